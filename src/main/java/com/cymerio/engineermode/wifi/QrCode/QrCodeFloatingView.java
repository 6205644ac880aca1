/*
 * Shows a full-screen overlay window with Wi-Fi test status and QR codes made from the device IP
 * and serial number, and updates it from messages. Callers run init once to inflate the layout and
 * create the handler, then post codes through handleMessage. QrCodeHandler shows, hides or
 * refreshes the overlay on the thread that ran init. The displayed values come from static fields
 * in QrCodeParameters, read again on each refresh. The AtcidSocketService.mHideFloatingView flag,
 * set by either slide control, makes later show requests remove the overlay instead. deInit clears
 * pending messages, removes the window and recycles the QR views.
 */
package com.cymerio.engineermode.wifi.QrCode;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.keycode.CameraModeTest;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.ScreenManagerUtil;
import com.cymerio.engineermode.utils.SystemUtil;
import com.cymerio.engineermode.wifi.AtcidSocketService;
import com.cymerio.engineermode.wifi.SlideView;

import java.util.ArrayList;
import java.util.List;

public class QrCodeFloatingView {

    /**
     * Read once when the class loads. It is the second half of every QR code's content, after the
     * IP.
     */
    private static final String mBarcode = AppFeature.getSerailNumber();

    private static final String TAG = "QrCodeFloatingView";

    public static final String VIEW_PROPER = "sys.qrcode.view";

    /**
     * The handler switch acts on MSG_SHOW_VIEW, MSG_HIDE_VIEW and the literal 6 only. Any other
     * code is delivered but does nothing.
     */
    public  static final int MSG_UPDATE_SIGNAL = 0;
    public  static final int MSG_SHOW_VIEW = 1001;
    public  static final int MSG_HIDE_VIEW = 1002;
    private boolean mIsFixedBSSID;
	
    private SlideView mButtonEnginnerMode = null;
    private SlideView mButtonQuit = null;

    private TextView mTextViewSSID = null;
    private TextView mTextViewSignal = null;
    private TextView mTextViewIp = null;
    private TextView mTextViewWifiState = null;
    private TextView mTextViewMac = null;
    private TextView mTextViewGsensor = null;
    private TextView mTextViewBssid = null;
    private QrcodeArrowView mQrcodeArrowView = null;
    private List<QrcodeArrowView> mQrcodeArrowViewList = null;

    private QrCodeHandler mHandler = null;

    /**
     * True only while the view is added to the WindowManager. showFloatingView and
     * removeFloatingView check it, so addView and removeView are not repeated.
     */
    public boolean mShowing = false;
    private Context mContext = null;

    private WindowManager mWindowManager = null;
    private View mFloatingView = null;

    public QrCodeFloatingView(Context iContext) {
        mContext = iContext;
    }

    /**
     * Refused while the overlay is showing. A call while hidden inflates new views and makes a new
     * handler, replacing the old ones.
     */
    public void init(boolean isFixedBSSID) {
        if (mShowing) {
            LogUtil.e(TAG, "not alow init");
            return;
        }
        mIsFixedBSSID = isFixedBSSID;
        mWindowManager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);

        mFloatingView = LayoutInflater.from(mContext).inflate(R.layout.qrcode_activity, null);

        int statusBarHeight = getStateBarHeight(mContext);
        LogUtil.d(TAG, "statusBarHeight:" + statusBarHeight);
        View statusView = mFloatingView.findViewById(R.id.status_bar_bg);
        ViewGroup.LayoutParams iLayoutParams = statusView.getLayoutParams();
        // The status bar background is made twice the system status bar height, so a 24 px bar
        // gives 48 px.
        iLayoutParams.height = statusBarHeight * 2;
        statusView.setLayoutParams(iLayoutParams);

        mButtonEnginnerMode = (SlideView) mFloatingView.findViewById(R.id.dqrcod_button1);
        mButtonQuit = (SlideView) mFloatingView.findViewById(R.id.dqrcod_button2);
        mTextViewSSID = (TextView) mFloatingView.findViewById(R.id.dqrcod_textview1);
        mTextViewSignal = (TextView) mFloatingView.findViewById(R.id.dqrcod_textview2);
        mTextViewIp = (TextView) mFloatingView.findViewById(R.id.dqrcod_textview3);
        mTextViewWifiState = (TextView) mFloatingView.findViewById(R.id.dqrcod_textview4);
        mTextViewMac = (TextView) mFloatingView.findViewById(R.id.dqrcod_textview5);
        mTextViewGsensor = (TextView) mFloatingView.findViewById(R.id.dqrcod_textview6);
        mTextViewBssid = (TextView) mFloatingView.findViewById(R.id.dqrcod_textview7);
        mQrcodeArrowView = (QrcodeArrowView) mFloatingView.findViewById(R.id.qrcode_arrow_view);
        // The main code starts with null content and is hidden. updataQrcodeView fills it in and
        // shows it once Wi-Fi is connected.
        mQrcodeArrowView.setBackground(null, QrCodeParameters.mQrCodeHeight, QrCodeParameters.mQrCodeOffsetX, QrCodeParameters.mQrCodeOffsetY, true);
        mQrcodeArrowView.setQrcodeVisibility(8 /*View.GONE*/);

        if (mIsFixedBSSID) {
            mTextViewBssid.setText(mContext.getString(R.string.qrcod_bssid_state) + mContext.getString(R.string.qrcod_bssid_yes));
        } else {
            mTextViewBssid.setText(mContext.getString(R.string.qrcod_bssid_state) + mContext.getString(R.string.qrcod_bssid_no));
        }

        mButtonEnginnerMode.setButtonText(R.string.qrcod_ssid_engineermode);
        mButtonEnginnerMode.setonUnlock(new SlideView.CallBack() {  
            @Override
            public void onUnlock() {  
                LogUtil.d(TAG, "mButtonEnginnerMode");

                removeFloatingView();
                // The flag is set before the service stops, so a MSG_SHOW_VIEW still queued
                // removes the overlay instead of showing it again.
                AtcidSocketService.mHideFloatingView = true;
                stopAtcidSocket();

                Intent iIntent = new Intent();
                iIntent.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.EngineerTestTabActivity");
                iIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(iIntent);
            }  
        });

        mButtonQuit.setButtonText(R.string.qrcod_ssid_quit);
        mButtonQuit.setonUnlock(new SlideView.CallBack() {  
            @Override
            public void onUnlock() {  
                LogUtil.d(TAG, "mButtonQuit");

                removeFloatingView();
                AtcidSocketService.mHideFloatingView = true;
                stopAtcidSocket();

                Intent iHome = new Intent();
                iHome.setAction("android.intent.action.MAIN");
                iHome.addCategory("android.intent.category.HOME");
                iHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(iHome);
            }  
        });

        mHandler = new QrCodeHandler();
    }

    /**
     * Closes QrCodeParameters and then stops AtcidSocketService by its explicit class name.
     */
    private void stopAtcidSocket(){
        QrCodeParameters.close();
        Intent iIntent = new Intent();
        iIntent.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.wifi.AtcidSocketService");
        mContext.stopService(iIntent);
    }

    public void deInit() {
        // mHandler is created only in init, so init must have run before deInit.
        mHandler.removeCallbacksAndMessages(null);
        removeFloatingView();

        if(null != mQrcodeArrowView){
            mQrcodeArrowView.recycle();
	        mQrcodeArrowView = null; 
        }

        if(null != mQrcodeArrowViewList){
			for(QrcodeArrowView iVew : mQrcodeArrowViewList){
				iVew.recycle();
			}
			mQrcodeArrowViewList.clear();
			mQrcodeArrowViewList = null;
        }
    }

    /**
     * Before init this does nothing. obj is attached only when it is not null, and the message
     * runs later on the handler's thread.
     */
    public void handleMessage(int what, String obj) {
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage(what);
            if (obj != null) {
                msg.obj = obj;
            }
            mHandler.sendMessage(msg);
        }
    }


    private void removeFloatingView() {
        try {
            if(!mShowing || (null == mFloatingView)){
                return;
            }
            // mShowing is cleared before removeView. An exception is printed and swallowed, and
            // the status bar is restored with 0 only when removal succeeds.
            mShowing = false;
            LogUtil.i(TAG, "removeFloatingView");
            mWindowManager.removeView(mFloatingView);
			// re-enable all status bar functions
			SystemUtil.configStatusBar(mContext, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void showFloatingView() {
        try {
            if(mShowing || (null == mFloatingView)){
                return;
            }
            LogUtil.i(TAG, "showFloatingView");
            // mShowing is set before the window is added. The catch block resets it and restores
            // the status bar, so a later MSG_SHOW_VIEW can try again.
            mShowing = true;
	        // disable expand, notification icons/alerts, home, back, recent and search
	        SystemUtil.configStatusBar(mContext, 57081856);

            ScreenManagerUtil.wakeup(mContext);
            ScreenManagerUtil.disableKeyguard(mContext, false);

            // The window covers the whole screen as a system dialog. FLAG_NOT_FOCUSABLE keeps key
            // input away from it, and FLAG_KEEP_SCREEN_ON holds the display on while it is
            // attached.
            WindowManager.LayoutParams iLayoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_DIALOG,
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_FULLSCREEN | android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSPARENT);

            // The level is scaled from 0-255 to the 0-1 window brightness, so 128 gives about 0.50
            // and 255 gives 1.0.
            iLayoutParams.screenBrightness = (float)(QrCodeParameters.mQrCodeBacklightLevel / 255.0);
            iLayoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;

            // For two specific product models the brightness is fixed at 0.6, whatever the
            // configured level.
            if (AppFeature.getProductModel().equals("TD2007")||AppFeature.getProductModel().contains("PD2054")) {
                iLayoutParams.screenBrightness = 0.6f;
            }
            mWindowManager.addView(mFloatingView, iLayoutParams);
        } catch(Exception e) {
            e.printStackTrace();
            mShowing = false;
            // re-enable all status bar functions
            SystemUtil.configStatusBar(mContext, 0);
        }
    }


    /**
     * Does nothing unless the overlay is showing, so it must run after showFloatingView.
     */
    private void refleshSignal() {
		if((!mShowing) || (null == mFloatingView)){
            return;
        }
        mTextViewSSID.setText(mContext.getString(R.string.qrcod_ssid_name) + QrCodeParameters.mQrCodeSSID);
        // The signal line is the label, then "(min,max)", then the current signal, so limits -70
        // and -30 with signal -55 give "(-70,-30)-55".
        mTextViewSignal.setText(mContext.getString(R.string.qrcod_ssid_signal) + "(" + QrCodeParameters.mQrCodeWifiLevelMin + "," + QrCodeParameters.mQrCodeWifiLevelMax + ")" + QrCodeParameters.mQrCodeWifiSignal);
        mTextViewIp.setText(mContext.getString(R.string.qrcod_ssid_ip) + QrCodeParameters.mQrCodeIp);
        if (QrCodeParameters.mQrCodeConnected) {
            mTextViewWifiState.setText(mContext.getString(R.string.qrcod_ssid_state) + mContext.getString(R.string.qrcod_ssid_state_connected));
        } else {
            mTextViewWifiState.setText(mContext.getString(R.string.qrcod_ssid_state) + mContext.getString(R.string.qrcod_ssid_state_unconnected));
        }
        mTextViewWifiState.append("," + QrCodeParameters.mQrCodeWifiChannel);
        mTextViewWifiState.append("," + QrCodeParameters.getGHzWifi(QrCodeParameters.mQrCodeWifiChannel));
        mTextViewMac.setText(mContext.getString(R.string.qrcod_ssid_mac) + QrCodeParameters.mQrCodeBSSID);
        PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
        // If the screen has gone non-interactive, each refresh wakes it and disables the keyguard
        // again.
        if (!pm.isInteractive()) {
            LogUtil.d(TAG, "keep screen on");
            ScreenManagerUtil.wakeup(mContext);
            ScreenManagerUtil.disableKeyguard(mContext, false);
        }
    }

    private void updataQrcodeView() {

        try {
    	    // When Wi-Fi is disconnected, the main code and all four extra views are hidden, so no
    	    // stale IP stays on screen.
    	    if(!QrCodeParameters.mQrCodeConnected){
                mQrcodeArrowView.setQrcodeVisibility(8 /*View.GONE*/);
				((QrcodeArrowView)mFloatingView.findViewById(R.id.dqrcod_img2)).setVisibility(8 /*View.GONE*/);
				((QrcodeArrowView)mFloatingView.findViewById(R.id.dqrcod_img3)).setVisibility(8 /*View.GONE*/);
				((QrcodeArrowView)mFloatingView.findViewById(R.id.dqrcod_img4)).setVisibility(8 /*View.GONE*/);
				((QrcodeArrowView)mFloatingView.findViewById(R.id.dqrcod_img5)).setVisibility(8 /*View.GONE*/);
                return;
            }

            // The QR content is "IP,serial" and is shared by the main code and every extra code.
            String rContext = QrCodeParameters.mQrCodeIp + "," + mBarcode;

			//main qrcode
            LogUtil.d(TAG, "updataQrcodeView:");
            mQrcodeArrowView.setBackground(rContext, QrCodeParameters.mQrCodeHeight, QrCodeParameters.mQrCodeOffsetX, QrCodeParameters.mQrCodeOffsetY, true);
            mQrcodeArrowView.setQrcodeVisibility(0 /*View.VISIBLE*/);

			// An empty item list leaves only the main code, and the extra views keep their current
			// state.
			if(QrCodeParameters.mQrcodeList.size() < 1){

                return;
			}


			final int[] ImageView_ID = {
				R.id.dqrcod_img2, R.id.dqrcod_img3, R.id.dqrcod_img4, R.id.dqrcod_img5
			};

			// Views from the previous pass are recycled before the list is rebuilt, because each
			// MSG_SHOW_VIEW runs this again.
			if(null != mQrcodeArrowViewList){
				for(QrcodeArrowView iVew : mQrcodeArrowViewList){
					iVew.recycle();
				}
				mQrcodeArrowViewList.clear();
				mQrcodeArrowViewList = null;
			}

			//many qrcode
            mQrcodeArrowViewList = new ArrayList<QrcodeArrowView>(); 
			mQrcodeArrowViewList.clear();

			// There are at most four extra codes, one for each fixed view id, so with six list
			// items only the first four are shown.
			for(int ii = 0; (ii < QrCodeParameters.mQrcodeList.size()) && (ii < ImageView_ID.length); ii++){
			    QrCodeParameters.QrcodeItem iQrcodeItem = QrCodeParameters.mQrcodeList.get(ii);
			    
				QrcodeArrowView iQrCodeImageView = (QrcodeArrowView)mFloatingView.findViewById(ImageView_ID[ii]);

				// A zero height hides that slot and leaves it out of the list, so deInit will not
				// recycle it.
				if(iQrcodeItem.mHeight == 0){
				    iQrCodeImageView.setVisibility(8 /*View.GONE*/);
					continue;
				}

				mQrcodeArrowViewList.add(iQrCodeImageView);

                iQrCodeImageView.setBackground(rContext, iQrcodeItem.mHeight, iQrcodeItem.mOffsetX, iQrcodeItem.mOffsetY, false);
                iQrCodeImageView.setVisibility(0 /*View.VISIBLE*/);

			}
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }


	/**
	 * Returns the platform status_bar_height dimension in pixels, or 0 when the resource is not
	 * found.
	 */
	private int getStateBarHeight(Context context){
        int Height = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if(resourceId > 0){
            Height = context.getResources().getDimensionPixelSize(resourceId);
        }
        return Height;
	}


	/**
	 * Returns true when the camera mode test is running or the top activity of the foreground task
	 * is on the testing lists. It returns false for a null context or on any exception.
	 */
	public static boolean isEngineerModeApkTesting(Context context){
	    if( context == null){
		    return false;
		}

	    if(CameraModeTest.testing()){	    	
		    LogUtil.d(TAG, "CameraModeTest testing");
			return true;
        }
	    // Each list is one concatenated string, and a top name matches when it appears anywhere
	    // inside it. The boundaries between the joined names are not checked.
	    String testingPackages = "com.ndt.side" + "key" + "com.vivo.engineer" + "camera" + "com.android.camera";
		String testingClasses = "com.detection.ts.touch_detection" + ".MainActivity" +
								"com.cymerio.engineermode" + ".ATLcm" + "Test" + "com.cymerio.engineermode" + ".keycode" + "." + "CameraModeTest" +
								"com.cymerio.engineermode" + ".sensor" + ".LightSensorTest" +
								"Leak" + "com.cymerio.engineermode" + ".sensor" + ".LightSensorCalibration" +
								"com.cymerio.engineermode" + ".sensor" + ".LightSensorLeak" +
								"Calibration" + "com.cymerio.engineermode" + ".sensor" + ".BrightAndQuenchTest";
		
		try{
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		    // Asking for one task gives at most the most recent running task, so the loop checks
		    // only that task's top activity.
		    List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
		    for (ActivityManager.RunningTaskInfo runningTaskInfo : list) {
		        if (runningTaskInfo != null) {
		            String topPackageName = runningTaskInfo.topActivity.getPackageName();
		            String topClassName = runningTaskInfo.topActivity.getClassName();

		            LogUtil.d(TAG, "isEngineerModeApkTesting... topPackageName=" + topPackageName + "; topClassName=" + topClassName);

		            if(testingPackages.contains(topPackageName) || testingClasses.contains(topClassName)){
		                return true;
					}
		        }
		    }
          } catch(Exception e){
            e.printStackTrace();
          }
		
	    return false;
    }


	/**
	 * Made in init with the no-argument Handler constructor, so it runs on the Looper of the
	 * thread that called init. All view changes happen there.
	 */
	class QrCodeHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
		    int what = msg.what;
			switch (what) {
				case QrCodeFloatingView.MSG_SHOW_VIEW:

                    // The hide flag comes before everything else, so once a slide control is used,
                    // show requests only remove the view.
                    if(AtcidSocketService.mHideFloatingView){
						LogUtil.d(TAG, "mHideFloatingView");
                        QrCodeFloatingView.this.removeFloatingView();
                        break;
					}

                    // While a test activity is in front, the show request posts itself again every
                    // 5000 ms until the test ends or the hide flag is set.
                    if(QrCodeFloatingView.isEngineerModeApkTesting(mContext)){
						LogUtil.d(TAG, "isEngineerModeApkTesting... just return and send msg delayed");
						QrCodeFloatingView.this.mHandler.sendEmptyMessageDelayed(QrCodeFloatingView.MSG_SHOW_VIEW, 5000);
                        break;
					}

		            // showFloatingView has to run first, because refleshSignal does nothing unless
		            // mShowing is true.
		            QrCodeFloatingView.this.showFloatingView();
		            QrCodeFloatingView.this.updataQrcodeView();
		            QrCodeFloatingView.this.refleshSignal();
					break;
				case QrCodeFloatingView.MSG_HIDE_VIEW:
		                QrCodeFloatingView.this.removeFloatingView();
					break;
			        case 6: // g-sensor state report
		                // obj must be a String, since the cast fails otherwise. Its text after
		                // "6." is shown as HTML, and a null obj shows "6.null".
		                QrCodeFloatingView.this.mTextViewGsensor.setText(Html.fromHtml("6." + (String)msg.obj));
	                        QrCodeFloatingView.this.refleshSignal();
			            break;
			}
		}
	}
}
