/*
 * Runs a touch-screen test once for each supported display refresh rate and reports pass only if
 * every rate passed. onCreate either starts at once in factory mode, or binds the PEM service
 * while a background thread waits for its binder and calls noteStart(0, ...) before the first
 * test. MyHandler drives the sequence on the UI thread. MSG_START_TEST sets the rate and launches
 * a test activity chosen from the factory_key file. onActivityResult records the outcome at
 * mCurrentTestIndex and then either schedules the next rate or restores the environment and
 * finishes. The shared index ties together the list, the views, the results array and the
 * broadcast receiver.
 */
package com.cymerio.engineermode;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cymerio.engineermode.utils.FileUtil;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.SystemUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MultipleRateTouchScreen extends Activity {
    private static final String TAG = "MultipleRateTouchScreen";
    private static final int MSG_START_TEST = 0;
    private static final int MSG_FINISH_TEST = 1;
    private static final int MSG_UPDATE_TIPS = 2;
    private static final int MSG_RESET_ENV = 3;

    private TextView mTips;
    private LinearLayout mLinearLayout;

    /**
     * Holds the rates in the reverse of the order getSupportedRefreshRate returns them; positions
     * match mRateTextViews and mTestResults.
     */
    private ArrayList<Float> mSupportedRate = new ArrayList<>();
    private ArrayList<TextView> mRateTextViews = new ArrayList<>();
    /**
     * Rate in effect when the screen opened; resetLcmRate restores it after the last test.
     */
    private float mCurrentLcmRate;
    /**
     * Rate under test; only onActivityResult advances it, and every result path writes at this
     * position.
     */
    private int mCurrentTestIndex = 0;
    private boolean mIsSmartRefreshClosed = false; //是否成功关闭智能帧率
    private MyHandler mHandler;
    /**
     * Starts all false, so a rate whose test never reports a result counts as a fail.
     */
    private boolean[] mTestResults;

    /* PEM switch controller */
    private static IBinder mRemote = null;
    private BroadcastReceiver mTpCheckReceiver = null;

    /**
     * Each line of this file describes one test entry; the bad_screen entry uses the six-field
     * form shown in newTouchScreenTest.
     */
    private final static String FACTORY_KEY = "/sys/touchscreen/factory_key";
    private final static int INTENT_AUTO_RESULT = 1;
    /**
     * One Intent is reused for every rate; setClass or setComponent overwrites its target each
     * time.
     */
    private Intent mIntent = new Intent();
    /**
     * The connection callback sets mRemote, and mNoteStartRunnable polls that field from its own
     * thread.
     */
    private ServiceConnection conn = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtil.d(TAG, "onServiceConnected name = " + name.toString());
            mRemote = service;

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtil.d(TAG, "onServiceDisconnected name = " + name.toString());
            mRemote = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multiple_rate_touch_screen);
        mHandler = new MyHandler();
        // Captured before any rate change so the original can be put back at the end.
        mCurrentLcmRate = RefreshRateRequester.getRefreshRate(this);
        LogUtil.d(TAG, "mCurrentLcmRate = " + mCurrentLcmRate);
        // initData must run before initView, because initView builds one label per entry in
        // mSupportedRate.
        initData();
        initView();
        // Factory mode never binds the service, so noteStart and unbinding are skipped here and
        // again in MSG_RESET_ENV.
        if (SystemUtil.is_factory_mode_func()) {
            LogUtil.d(TAG, "Do not care PemService in  factory mode");
            mHandler.sendEmptyMessage(MSG_UPDATE_TIPS);
            mHandler.sendEmptyMessageDelayed(MSG_START_TEST, 1000);
        } else {
            connectPEM();
            new Thread(mNoteStartRunnable).start();
        }
    }

    private void initView() {
        mTips = (TextView) findViewById(R.id.mult_rate_touch_screen_title);
        mLinearLayout = (LinearLayout) findViewById(R.id.mult_rate_touch_screen_container);

        for (int i = 0; i < mSupportedRate.size(); i++) {
            LogUtil.d(TAG, "initView = " + mSupportedRate.get(i));
            TextView textView = new TextView(this);
            textView.setTextAppearance(android.R.style.TextAppearance_Large);
            // Float concatenation gives labels such as "120.0HZ" followed by the bad-screen text.
            textView.setText(mSupportedRate.get(i) + "HZ" + getString(R.string.bad_screen) + ":");
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(20, 20, 20, 20);
            mLinearLayout.addView(textView, lp);
            mRateTextViews.add(textView);
        }
    }

    private void initData() {
        float[] temp = LcmRefreshRateActivity.getSupportedRefreshRate(this);
        for (float f : temp) {
            mSupportedRate.add(f);
        }
        // For example, [60.0, 90.0, 120.0] becomes [120.0, 90.0, 60.0], so the last listed rate is
        // tested first.
        Collections.reverse(mSupportedRate);

        // Sized from the same array as mSupportedRate, so indexes stay in step.
        mTestResults = new boolean[temp.length];
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.d(TAG, "onActivityResult: requestCode = " + requestCode
                +";resultCode = "+resultCode
                +";data = " + data);
        LogUtil.d(TAG, "onActivityResult: mCurrentTestIndex = " + mCurrentTestIndex);
        // Any result with this request code advances the sequence, even without the result extra;
        // the entry then keeps its prior value, which is false or whatever the broadcast receiver
        // set.
        if (requestCode == INTENT_AUTO_RESULT) {
            if (data != null && data.hasExtra("multiRateBadScreen_result")) {
                if (data.getBooleanExtra("multiRateBadScreen_result", false)) {

                    mTestResults[mCurrentTestIndex] = true;

                    mRateTextViews.get(mCurrentTestIndex).setText(mSupportedRate.get(mCurrentTestIndex) + "HZ" + getString(R.string.bad_screen) + " : OK");
                    mRateTextViews.get(mCurrentTestIndex).setTextColor(Color.GREEN);
                } else {

                    mTestResults[mCurrentTestIndex] = false;

                    mRateTextViews.get(mCurrentTestIndex).setText(mSupportedRate.get(mCurrentTestIndex) + "HZ" + getString(R.string.bad_screen) + " : Fail");
                    mRateTextViews.get(mCurrentTestIndex).setTextColor(Color.RED);
                }
            }

            mCurrentTestIndex++;
            LogUtil.d(TAG, "onActivityResult: mCurrentTestIndex++ = " + mCurrentTestIndex);
            // With three rates, the index becomes 1 and then 2 and schedules the next test each
            // time; at 3 it moves to reset and finish.
            if (mCurrentTestIndex < mSupportedRate.size()) {
                mHandler.sendEmptyMessage(MSG_UPDATE_TIPS);
                mHandler.sendEmptyMessageDelayed(MSG_START_TEST, 1000);
            } else {
                // Reset runs first so the original rate is back before the result is returned one
                // second later.
                mHandler.sendEmptyMessage(MSG_RESET_ENV);
                mHandler.sendEmptyMessageDelayed(MSG_FINISH_TEST, 1000);
            }
        }
    }

    /**
     * Logical AND over all results; it stops at the first false, and an empty array yields true.
     */
    private boolean getFinalTestResult() {
        for (boolean ret : mTestResults) {
            LogUtil.d(TAG, "getFinalTestResult: ret = " + ret);
            if (!ret) {
                return false;
            }
        }
        return true;
    }

    /**
     * Created in onCreate without a looper argument, so it handles messages on the main thread;
     * the background thread posts here for all UI work.
     */
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            LogUtil.d(TAG, "handleMessage : " + msg.what);
            if (msg.what ==  MSG_START_TEST) {
                entryTouchScreenTest();
            } else if (msg.what == MSG_FINISH_TEST) {
                boolean ret = getFinalTestResult();
                EngineerTestBase.returnResult(MultipleRateTouchScreen.this, true, ret);
            } else if (msg.what == MSG_UPDATE_TIPS) {
                // Reads mSupportedRate at the current index, so it is sent only while the index is
                // below the list size.
                mTips.setText(getString(R.string.multi_rate_bad_screen_tip_start)
                        +" " + mSupportedRate.get(mCurrentTestIndex)  +"HZ"+getString(R.string.bad_screen));
            } else if (msg.what == MSG_RESET_ENV) {
                mTips.setText(R.string.multi_rate_bad_screen_tip_finish);
                if (!SystemUtil.is_factory_mode_func()) {
                    noteStart(1, "com.cymerio.engineermode");
                    disconnectPEM();
                }
                resetLcmRate();
            }
        }
    }

    /**
     * bindService returns before the connection exists; mRemote is set later in
     * onServiceConnected, which is why a polling thread follows.
     */
    private void connectPEM() {
        try {
            Intent intent = new Intent("com.vivo.pem.PemService");
            intent.setPackage("com.vivo.pem");
            boolean ret = bindService(intent, conn, Context.BIND_AUTO_CREATE);
            mTips.setText(R.string.multi_rate_bad_screen_tip_close_service);
            LogUtil.d(TAG, "connectPEM result = " + ret);
        } catch (Exception E) {
            LogUtil.d(TAG, "bindService:", E);
        }
    }

    public void disconnectPEM() {
        try {
            unbindService(conn);
            mRemote = null;
        } catch (Exception E) {
            LogUtil.d(TAG, "unbindService:", E);
        }
    }

    /**
     * Sends start and pkgName in a parcel through transact code 7 and returns true when the reply
     * integer is non-zero. It is called with 0 before the first test and with 1 in MSG_RESET_ENV.
     * If mRemote is null, the resulting exception is caught, a toast is shown and false is
     * returned.
     */
    public boolean noteStart(int start, String pkgName) {
        LogUtil.d(TAG, "start = " + start + ",pkgName = " + pkgName);
        boolean retRet = false;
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
            int val = _reply.readInt();
            if (val == 0) {
                retRet = false;
            } else {
                retRet = true;
            }
        } catch (Exception e) {
            // The first call runs on mNoteStartRunnable's thread, which has no looper for a toast.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MultipleRateTouchScreen.this, "noteStart error", Toast.LENGTH_SHORT).show();
                }
            });
            LogUtil.d(TAG, "Exception:" + e.toString());
        } finally {
            // The finally block recycles both parcels on success and on failure.
            _reply.recycle();
            _data.recycle();
        }
        return retRet;
    }

    private Runnable mNoteStartRunnable = new Runnable() {
        @Override
        public void run() {
            // count-- > 0 allows at most 6 checks, with a 200 ms sleep after each miss. That gives
            // about 1.2 s for onServiceConnected to set mRemote. On timeout no test is started and
            // the screen returns its result, a fail as no rate has passed.
            int count = 6;
            while (count-- > 0) {
                LogUtil.d(TAG, "mNoteStartRunnable count = " + count);
                if (mRemote == null) {
                    try {
                        Thread.sleep(200);
                    } catch (Exception e) {
                        LogUtil.d(TAG, "mNoteStartRunnable Exception  = " + e.toString());
                    }
                } else {
                    break;
                }
            }

            if (mRemote != null) {
                boolean ret = noteStart(0, "com.cymerio.engineermode");
                LogUtil.d(TAG, "entryTouchScreenTest ret = " + ret);
                mIsSmartRefreshClosed = true;
                mHandler.sendEmptyMessage(MSG_UPDATE_TIPS);
                mHandler.sendEmptyMessageDelayed(MSG_START_TEST, 1000);
            } else {
                LogUtil.d(TAG, "mRemote = " + mRemote + "  ServiceConnection time out");
                mHandler.sendEmptyMessage(MSG_FINISH_TEST);
            }
        }
    };

    /**
     * Writes back the rate saved in onCreate through the content resolver.
     */
    private void resetLcmRate() {
        LogUtil.d(TAG, "resetLcmRate mCurrentLcmRate = " + mCurrentLcmRate);
        RefreshRateRequester.setRefreshRate(getContentResolver(), mCurrentLcmRate);
    }

    /**
     * Sets the current rate, then launches the bad_screen test named in the factory key file. If
     * the file is missing, has fewer than two lines or has no bad_screen line, it only shows a
     * toast. No activity starts in those cases, so onActivityResult never fires and the sequence
     * stops at this rate.
     */
    public void entryTouchScreenTest() {
        RefreshRateRequester.setRefreshRate(getContentResolver(), mSupportedRate.get(mCurrentTestIndex));
        LogUtil.d(TAG, "mSupportedRate: " + mSupportedRate.get(mCurrentTestIndex) + " current: " + RefreshRateRequester.getRefreshRate(this));
        ArrayList list = new ArrayList();

        if (FileUtil.isFileExist(FACTORY_KEY)) {
            String factoryValue;
            factoryValue = FileUtil.readFileByMutilLine(FACTORY_KEY);
            LogUtil.d(TAG, "factoryValue: " + factoryValue);
            String[] temp = factoryValue.split("\n");
            List<String> tpApkList = Arrays.asList(temp);
            if (tpApkList == null || tpApkList.size() < 2) {
                Toast.makeText(this, R.string.tp_factory_key_invalid, Toast.LENGTH_LONG).show();
                return;
            }
            for (int i = 0; i < tpApkList.size(); i++) {
                String apkInfo = tpApkList.get(i);
                // The first line starting with bad_screen wins; later matches are ignored.
                if (apkInfo.startsWith("bad_screen")) {
                    // An all-null entry selects the built-in BadTouchScreenDetect activity instead
                    // of an external package.
                    if (apkInfo.equals("bad_screen:null:null:null:null:null")) {//不支持贴膜下测试
                        mIntent.setClass(MultipleRateTouchScreen.this, BadTouchScreenDetect.class);
                        startActivityForResult(mIntent, INTENT_AUTO_RESULT);
                    } else {
                        newTouchScreenTest(mIntent, apkInfo);
                    }
                    return;
                }
            }
            Toast.makeText(this, R.string.tp_test_item_mismatch, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, "no touchscreen factory key!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Splits the entry into six colon-separated fields; any other count only shows a toast. For
     * example, "bad_screen:p.q:Act:x.DONE:1:res" launches component p.q/p.q.Act and listens for
     * x.DONE, passing when its "res" extra equals "1".
     */
    private void newTouchScreenTest(Intent intent, String apkInfo) {
        if (apkInfo == null) {
            return;
        }
        String[] temp = apkInfo.split(":"); //bad_screen:包名:类名:动作:成功时的值:结果键。不支持贴膜下测试，全部为null
        if (temp != null && temp.length == 6) {
            String itemString = temp[0];
            String packageName = temp[1];
            String className = temp[2];
            String actionName = temp[3];


            String successFlag = temp[4];
            String resultKey = temp[5];
            LogUtil.d(TAG, "itemString: " + itemString
                    + ", packageName: " + packageName
                    + ", className: " + className
                    + ", actionName: " + actionName
                    + ", successFlag: " + successFlag
                    + ", " + resultKey);

            SystemUtil.grantRuntimePermission(this, packageName, Manifest.permission.READ_EXTERNAL_STORAGE);
            SystemUtil.grantRuntimePermission(this, packageName, Manifest.permission.WRITE_EXTERNAL_STORAGE);


            // The literal "null" means the external test sends no broadcast, so its result arrives
            // only through onActivityResult.
            if (!("null".equals(actionName))) {
                registerTpCheck(itemString, resultKey, successFlag, actionName);
            }

            ComponentName componetName;

            // The class field is relative; the package name is prefixed to form the full class
            // name.
            componetName = new ComponentName(packageName, packageName + "." + className);
            intent.setComponent(componetName);
            startActivityForResult(intent, INTENT_AUTO_RESULT);
        } else {
            Toast.makeText(this, R.string.tp_factory_key_exception, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Passes only on an exact string match, and a null on either side fails. The result goes into
     * the current index, and onActivityResult may later overwrite it if its own extra is present.
     */
    void newBroadcastReturnResult(String value, String  successFlag) {
        if (value != null && successFlag != null && value.equals(successFlag)) {

            mRateTextViews.get(mCurrentTestIndex).setText(mSupportedRate.get(mCurrentTestIndex) + "HZ" + getString(R.string.bad_screen) + " : OK");
            mRateTextViews.get(mCurrentTestIndex).setTextColor(Color.GREEN);

            mTestResults[mCurrentTestIndex] = true;
        } else {
            mRateTextViews.get(mCurrentTestIndex).setText(mSupportedRate.get(mCurrentTestIndex) + "HZ" + getString(R.string.bad_screen) + " : Fail");
            mRateTextViews.get(mCurrentTestIndex).setTextColor(Color.RED);

            mTestResults[mCurrentTestIndex] = false;
        }
    }

    /**
     * The receiver is built once and reused. Each call registers it with a new filter of the given
     * non-null actions, and it unregisters itself after its first broadcast, so each registration
     * yields at most one result.
     */
    private void registerTpCheck(final String itemString, final String resultKey, final String  successFlag, String... actions) {
        if (mTpCheckReceiver == null) {
            mTpCheckReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    LogUtil.d(TAG, itemString + " action: " + intent.getAction());

                    LogUtil.d("AAAAA", itemString + " action: " + intent.getAction());
                    // Without the result key, only the extras are logged and the stored result is
                    // unchanged.
                    if (intent.hasExtra(resultKey)) {
                        String value = intent.getStringExtra(resultKey);
                        LogUtil.d(TAG, "value: " + value);
                        newBroadcastReturnResult(value, successFlag);
                    } else {
                        Bundle bundle = intent.getExtras();
                        LogUtil.d(TAG, "value: " + String.valueOf(bundle));
                    }
                    unregisterTpCheck();
                }
            };
        }
        IntentFilter intentFilter = new IntentFilter();
        if (actions != null) {
            for (String action : actions) {
                if (action != null) {
                    LogUtil.d(TAG, "registerTpCheck action:" + action);
                    intentFilter.addAction(action);
                }
            }
        }
        registerReceiver(mTpCheckReceiver, intentFilter);
        LogUtil.d(TAG, "registerTpCheck");
    }

    /**
     * Clearing the field makes repeat calls do nothing.
     */
    private void unregisterTpCheck() {
        if (mTpCheckReceiver != null) {
            unregisterReceiver(mTpCheckReceiver);
            mTpCheckReceiver = null;
        }
    }
}
