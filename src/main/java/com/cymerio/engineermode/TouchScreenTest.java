/*
 * Runs one touch panel factory test item for an activity: it reads the test entries from
 * /sys/touchscreen/factory_key, finds the line for the given item key and launches the activity it
 * names, or the built-in BadTouchScreenDetect activity when all its other fields are null. Before
 * launching it may raise the display refresh rate to its maximum, outside factory mode binding a
 * remote service and waiting up to three seconds for it, then polls the rate. A broadcast receiver
 * registered for the entry's action reports pass or fail by comparing a result extra with the
 * entry's success flag, restores the previous rate, releases the service and unregisters itself.
 */
package com.cymerio.engineermode;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Parcel;
import android.os.SystemProperties;
import android.widget.Toast;

import com.cymerio.engineermode.utils.FileUtil;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.ScreenManagerUtil;
import com.cymerio.engineermode.utils.SystemUtil;
import com.cymerio.engineermode.verifytest.lcm.TouchLcmTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TouchScreenTest {
    private static final String RAW_DATA_TEST = "/system/app/RawDataTest/RawDataTest.apk";
    private static final String CONF_MULTIPLE = "/system/etc/Conf_MultipleTest.ini";
    private static final String FACTORY_KEY = "/sys/touchscreen/factory_key";
    private static final String TP_DEVICES = "/sys/touchscreen/touchpanel_devices";
    public static final String RAWDATA_TEST = "rawdata_test";
    public static final String LCM_NOISE = "lcm_noise";
    public static final String DELTA_DIFF_TEST = "/system/app/VivoDeltaDiff/VivoDeltaDiff.apk";
    private Activity mContext;
    private static final String TAG = "TouchScreenTest";
    
    private Intent mIntent;
    private String mItemString;
    private String fromTouchLcmTest = "";
    private BroadcastReceiver mTpCheckReceiver = null;
    private boolean isTouchLcmTest = false;
    
    /**
     * Binder of the connected service, static so all instances share it; noteStart uses it, and it
     * is cleared on unbind or disconnect.
     */
    private static IBinder mRemote = null;
	private float[] mRefreshRateList;
	private float mCurrentLcmRate;
	private float mCheckLcmRate;
	private float mMaxLcmRate;
	String setRate;
	/**
	 * Lock that makes entryTouchScreenTest wait for onServiceConnected, which notifies it after
	 * switching the rate.
	 */
	private Object mObject = new Object();
	private HandlerThread mPemThread;
    /**
     * Number of rate polls left; it counts down across calls on the same instance and is never
     * restored.
     */
    private int mLcmCheckCount = 3;

    public TouchScreenTest(Activity context, Intent intent, String itemString) {
        mContext = context;
        mIntent = intent;
        mItemString = itemString;
    }

    public void entryTouchScreenTest() {
		mRefreshRateList = LcmRefreshRateActivity.getSupportedRefreshRate(mContext);
		LogUtil.d(TAG, "mRefreshRateList.length " + mRefreshRateList.length);
		setRate = mIntent.getStringExtra("lcm_rate_set");
		// The rate is changed only when the caller did not ask to keep the current rate and more
		// than one refresh rate is supported; the receiver uses the same test to decide whether to
		// restore it.
		if (!"current".equals(setRate) && mRefreshRateList.length != 1) {
			mCurrentLcmRate = ScreenManagerUtil.getCurrentRate(mContext);
			mMaxLcmRate = ScreenManagerUtil.getMaximumRate(mContext);
			ScreenManagerUtil.setCurrentRate(mContext, mMaxLcmRate);

			LogUtil.d(TAG, "mCurrentLcmRate = " + mCurrentLcmRate + " mMaxLcmRate = " + mMaxLcmRate);
			if (SystemProperties.get("persist.sys.factory.mode", "no").equals("no")) {
				Toast.makeText(mContext, R.string.touchscreen_switch_rate_tips, Toast.LENGTH_SHORT).show();
				// Binding inside the lock means a notify from onServiceConnected cannot arrive
				// before wait starts; the wait gives up after 3000 ms if no connection arrives.
				synchronized (mObject) {
					connectPEM(); //bind pem
					try {
						mObject.wait(3000L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			// Polls the rate up to mLcmCheckCount times, 500 ms apart, until it equals the
			// maximum; if it never matches, the test still goes on.
			while (mLcmCheckCount > 0) {
				mCheckLcmRate = ScreenManagerUtil.getCurrentRate(mContext);
				LogUtil.d(TAG, "mCheckLcmRate:" + mCheckLcmRate);
				if (mCheckLcmRate == mMaxLcmRate) {
					break;
				}
				mLcmCheckCount--;
				LogUtil.d(TAG, "sleep 500ms");
				AppFeature.sleep(500L);
			}
		}

		fromTouchLcmTest = mIntent.getStringExtra("TouchLcmTest");
        // When started from TouchLcmTest, the result is stored in TouchLcmTest.touchLcmTestResult
        // instead of being returned to the activity.
        if ("getResultCode".equals(fromTouchLcmTest)) {
        	isTouchLcmTest = true;
        }
		List<String> tpApkList = new ArrayList<String>();
        if(FileUtil.isFileExist(FACTORY_KEY)){
			String factoryValue = FileUtil.readFileByMutilLine(FACTORY_KEY);     //读取TP工厂测试的列表
			LogUtil.d(TAG,"factoryValue: " + factoryValue);
			// Each line is one entry of colon-separated fields starting with the item key; fewer
			// than two lines counts as an invalid key file.
			String[] resultV = factoryValue.split("\n");
			tpApkList = Arrays.asList(resultV);
			
			if(tpApkList == null || tpApkList.size() < 2){
				Toast.makeText(mContext, R.string.tp_factory_key_invalid,Toast.LENGTH_LONG).show();
				return ;
			}

//与Items的item_key比较
			for(int i = 0; i < tpApkList.size(); i++){
				String apkInfo = tpApkList.get(i);
				// Matching is by prefix, so the first line that starts with the item key is used
				// even when that line's key is longer.
				if(apkInfo.startsWith(mItemString)){
					// An entry whose five remaining fields are all null names no external test
					// app, so the built-in detect activity is started instead.
					if (apkInfo.equals(mItemString+":null:null:null:null:null")) {
						mIntent.setClass(mContext, BadTouchScreenDetect.class);
						mContext.startActivityForResult(mIntent, 3);
					} else {
						newTouchScreenTest(mIntent, apkInfo);
					}
					return;
				}
			}
			Toast.makeText(mContext, R.string.tp_test_item_mismatch,Toast.LENGTH_LONG).show();			
		}else{
			Toast.makeText(mContext, "no touchscreen factory key!",Toast.LENGTH_LONG).show();
		}
    }

	private void newTouchScreenTest(Intent intent, String apkInfo) {
		
		if (apkInfo == null) {
			return;
		}
//按照:切割出固定数目的6项
		String[] temp = apkInfo.split(":");

		// Exactly six fields are required, and split drops trailing empty strings, so an entry
		// ending in empty fields is rejected too. Example: tp:pkg:Cls:act:1:res gives package pkg,
		// activity pkg.Cls, action act, success flag 1 and result extra key res.
		if(temp == null || (temp.length != 6)){
			Toast.makeText(mContext, R.string.tp_factory_key_exception, Toast.LENGTH_LONG).show();
			return;
		}
		String itemString = temp[0];
		String packageName = temp[1];
		String className = temp[2];
		String actionName = temp[3];
		String successFlag = temp[4];
		String resultKey = temp[5];
		LogUtil.d(TAG, "itemString: " + itemString + ", packageName: "
				+ packageName + ", className: " + className + ", actionName: "
				+ actionName + ", successFlag: " + successFlag + ", " + resultKey);
		
		// Granted before launch so the test app already holds these permissions when it starts.
		SystemUtil.grantRuntimePermission(mContext, packageName, "android.permission.READ_EXTERNAL_STORAGE");
		SystemUtil.grantRuntimePermission(mContext, packageName, "android.permission.WRITE_EXTERNAL_STORAGE");
		// The action text null means no broadcast result is expected, so no receiver is registered
		// and the rate is not restored through it.
		if (!"null".equals(actionName)) {
			registerTpCheck(itemString, resultKey, successFlag, actionName);
		}
		
		// The class field is resolved relative to the package, so the entry must give only the
		// simple class name.
		ComponentName componetName = new ComponentName(packageName, packageName
				+ "." + className);
		intent.setComponent(componetName);
		mContext.startActivityForResult(intent, 3);
	}

	/**
	 * Pass needs a non-null value exactly equal to the success flag; a missing value or flag
	 * counts as fail.
	 */
	void newBroadcastReturnResult(String value, String successFlag) {
		if (isTouchLcmTest) {
			if ((value != null) && (successFlag != null) && value.equals(successFlag)) {
				TouchLcmTest.touchLcmTestResult = "pass";
			} else {
				TouchLcmTest.touchLcmTestResult = "fail";
			}
		} else {
			if ((value != null) && (successFlag != null) && value.equals(successFlag)) {
				EngineerTestBase.returnResult(mContext, false, true);
			} else {
				EngineerTestBase.returnResult(mContext, false, false);
			}
		}
	}
	
	private void registerTpCheck(final String itemString, final String resultKey, final String successFlag, String... actions) {
		// The receiver is created once and kept until unregisterTpCheck clears it, so its captured
		// key and flag come from the registration that created it.
		if (mTpCheckReceiver == null) {
			mTpCheckReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {

					LogUtil.d(TAG, itemString + " action: " + intent.getAction());
					LogUtil.d("AAAAA", itemString + " action: " + intent.getAction());
					// A broadcast without the result extra only logs its extras and reports
					// nothing, but still restores the rate and unregisters below.
					if (intent.hasExtra(resultKey)) {
						String value = intent.getStringExtra(resultKey);
						LogUtil.d(TAG, "value: " + value);
						newBroadcastReturnResult(value, successFlag);
					}else {
						Bundle bundle = intent.getExtras();
						LogUtil.d(TAG, "value: " + bundle);
					}

					if (!"current".equals(setRate) && mRefreshRateList.length != 1) {
						//恢复刷新率                        
						resetLcmRate();
						if (SystemProperties.get("persist.sys.factory.mode","no").equals("no")) {
							// disconnect pem
							LogUtil.d(TAG, "will reset unbindservice reset Lcm Rate");
							// Sends noteStart with 1 before unbinding, while onServiceConnected
							// sent it with 0.
							noteStart(1, "com.cymerio.engineermode");
							disconnectPEM();
						}
					}

					unregisterTpCheck();
				}

			};
		}

		IntentFilter intentFilter = new IntentFilter();
		// Null actions are skipped; if none remain, the filter matches no broadcast.
		if (actions != null) {
			for (String action : actions) {
				if (action != null) {
					LogUtil.d(TAG, "registerTpCheck action:" + action);
					intentFilter.addAction(action);
				}
			}
		}

		mContext.registerReceiver(mTpCheckReceiver, intentFilter);

		LogUtil.d(TAG, "registerTpCheck");
	}

	private void unregisterTpCheck() {
		if (mTpCheckReceiver != null) {
			mContext.unregisterReceiver(mTpCheckReceiver);
			mTpCheckReceiver = null;
		}
	}

    /**
     * Reports support when some line starting with the type has a second field other than the text
     * null, e.g. tp:pkg:... is supported and tp:null:... is not.
     */
    public static boolean isSupportTest(String type) {
        if(!AppFeature.isFileExist(FACTORY_KEY))
            return false;
        String subStr = FileUtil.readFileByMutilLine(FACTORY_KEY);
		String[] disStr = subStr.split("\n");
		
		for(String str : disStr){
			if(str.startsWith(type)){	
				String[] info = str.split(":");
				if(info.length > 1 && !info[1].equals("null")){
					return true;
				}
			}	
		}
        return false;
    }
    
    /**
     * Callbacks arrive on the handler thread from Q on, or on the main thread before that; on
     * connect it sends noteStart with 0, sets the maximum rate again and wakes the waiting
     * entryTouchScreenTest.
     */
    private ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			LogUtil.d(TAG, "onServiceConnected name = " + name.toString());
			mRemote = service;
			boolean ret = noteStart(0, "com.cymerio.engineermode");
			LogUtil.d(TAG, "entryTouchScreenTest ret = " + ret);
			mMaxLcmRate = ScreenManagerUtil.getMaximumRate(mContext);
			ScreenManagerUtil.setCurrentRate(mContext, mMaxLcmRate);
			synchronized (mObject) {
				mObject.notify();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			LogUtil.d(TAG, "onServiceDisconnected name = " + name.toString() );
			mRemote = null;
		}
	};
	
	private void connectPEM() {
		try {
			Intent intent = new Intent("com.vivo.pem.PemService");
			intent.setPackage("com.vivo.pem");
			boolean result;
			// From Q on, bindService with an executor delivers callbacks on a dedicated
			// HandlerThread, created once and reused until disconnectPEM quits it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				if (mPemThread == null) {
					mPemThread = new HandlerThread(TAG);
					mPemThread.start();
				}
				result = mContext.getApplicationContext().bindService(intent, Context.BIND_AUTO_CREATE,
						new Handler(mPemThread.getLooper())::post, conn);
			} else {
				result = mContext.getApplicationContext().bindService(intent, conn, Context.BIND_AUTO_CREATE);
			}
			LogUtil.d(TAG, "connectPEM result = " + result);
		} catch (Exception e) {
			LogUtil.d(TAG, "bindService:", e);
		}
	}
	
	/**
	 * Unbinding a connection that is not bound throws IllegalArgumentException, which is caught
	 * here and only logged.
	 */
	public void disconnectPEM() {
		try {

			mContext.getApplicationContext().unbindService(conn);
			mRemote = null;
			if (mPemThread != null) {
				mPemThread.quitSafely();
				mPemThread = null;
			}
		} catch (Exception e) {
			LogUtil.d(TAG, "unbindService:", e);
		}
	}
	
	/**
	 * Sends a raw binder transaction carrying the interface token, an int code, the start flag,
	 * the package name and a fixed key, and returns true when the reply int is non-zero. With no
	 * service connected mRemote is null, so the exception path shows a toast and returns false;
	 * both parcels are always recycled.
	 */
	public boolean noteStart(int start, String pkgName) {
		LogUtil.d(TAG, "start = " + start + ",pkgName = " + pkgName );

		boolean result = false;
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken("com.vivo.pem.IPemr");
			_data.writeInt(133);
			_data.writeInt(start);
			_data.writeString(pkgName);
			_data.writeString("panel_fps");
			mRemote.transact(7, _data, _reply, 0);
			_reply.readException();
			result = (0 != _reply.readInt());
		} catch ( Exception e ) {
			Toast.makeText(mContext, "noteStart error", Toast.LENGTH_SHORT).show();
			LogUtil.d(TAG, "Exception:" + e.toString());
		} finally {
			_reply.recycle();
			_data.recycle();
		}
		return result;
	}
	
	/**
	 * Restores the rate saved in entryTouchScreenTest; it is still 0 if that method never saved
	 * one.
	 */
	public void resetLcmRate() {//恢复刷新率
		LogUtil.d(TAG,"resetLcmRate mCurrentLcmRate = " + mCurrentLcmRate);
		ScreenManagerUtil.setCurrentRate(mContext, mCurrentLcmRate);
	}
}
