package com.cymerio.engineermode.wifi;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.keycode.CameraModeTest;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.ScreenManagerUtil;
import com.cymerio.engineermode.utils.SystemUtil;

/**
 * Full-screen overlay window that shows diagnostic status lines for AtcidSocketService. init
 * inflates the view and creates AtcidHandler, which binds to the calling thread's Looper. Callers
 * then pass numbered updates through handleMessage, which are dropped until init has run. Show and
 * hide messages add or remove the window, and they start the BackgroundScreen activity. Sliding
 * the quit control removes the overlay and stops the service.
 */
public class AtcidSocketFloatingView {
    private static final String TAG = "AtcidSocketFloatingView";
    private TextView mTextViewState = null;
    private TextView mTextViewCardSlotTip = null;
    private TextView mTextViewWifi = null;
    private TextView mTextViewLight = null;
    private TextView mTextViewProximity = null;
    private TextView mTextViewGsensor = null;
    private SlideView mButtonQuit = null;
    /**
     * True only while mFloatingView is attached; showFloatingView and removeFloatingView use it to
     * pair adds with removes, and init refuses to run while it is set.
     */
    private boolean mShowing = false;
    private Context mContext = null;
    private WindowManager mWindowManager = null;
    private View mFloatingView = null;
    private AtcidHandler mHandler = null;

    public final static int MSG_UPDATE_SIGNAL = 0;
    public final static int MSG_SHOW_VIEW = 10001;
    public final static int MSG_HIDE_VIEW = 10002;

    /**
     * Written "0" each time the overlay is removed.
     */
    public static final String VIEW_PROPER = "sys.atcid.view";

    public AtcidSocketFloatingView(Context iContext) {
        mContext = iContext;
    }

    /**
     * Must run on a thread with a Looper, because AtcidHandler's no-argument constructor binds to
     * the current thread. Calling it again while hidden inflates a fresh view and handler.
     */
    public void init() {
        if (mShowing) {
            LogUtil.e(TAG, "not alow init");
            return;
        }

        mWindowManager = (WindowManager) mContext
                .getSystemService(Context.WINDOW_SERVICE);

        mFloatingView = LayoutInflater.from(mContext).inflate(R.layout.diag_socket_activity, null);

        // When the light-sensor feature is off, the daig_socket0 group is hidden; mTextViewLight
        // is still looked up and can still be updated.
        if (!AppFeature.BBK_LCM_LIGHT_SENSOR) {
            mFloatingView.findViewById(R.id.daig_socket0).setVisibility(View.GONE);
        }
        mTextViewLight = (TextView) mFloatingView.findViewById(R.id.daig_socket2);
        mTextViewProximity = (TextView) mFloatingView.findViewById(R.id.daig_socket3);
        mTextViewGsensor = (TextView) mFloatingView.findViewById(R.id.daig_socket4);
        mTextViewWifi = (TextView) mFloatingView.findViewById(R.id.daig_socket5);
        mTextViewWifi.setTextSize(14);
        mTextViewState = (TextView) mFloatingView.findViewById(R.id.daig_socket6);
        mTextViewCardSlotTip = (TextView) mFloatingView.findViewById(R.id.daig_socket7);

        mButtonQuit = (SlideView) mFloatingView.findViewById(R.id.daig_button1);
        mButtonQuit.setButtonText(R.string.qrcod_ssid_quit);

        // Removes the overlay first, so the window is gone before the service is asked to stop.
        mButtonQuit.setonUnlock(new SlideView.CallBack() {
            @Override
            public void onUnlock() {
                LogUtil.d(TAG, "mButtonQuit");
                removeFloatingView();
                Intent intent = new Intent();
                intent.setClassName("com.cymerio.engineermode",
                        "com.cymerio.engineermode.wifi.AtcidSocketService");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("socketAction", "stopService");
                mContext.stopService(intent);
            }
        });

        mHandler = new AtcidHandler();
    }

    /**
     * Depends on init having run, since it uses mHandler directly; it also hides the overlay if
     * shown.
     */
    public void deInit() {
        mHandler.removeCallbacks(null);
        removeFloatingView();
    }

    /**
     * Codes: 0 status, 1 Wi-Fi HTML, 2 sensor line picked by arg1 (0 light, 1 proximity, 2
     * g-sensor), 7 card-slot tip, 10001 show, 10002 hide. E.g. (2, 1, "5cm") sets the proximity
     * line to "5cm".
     */
    public void handleMessage(int what, int arg1, String obj) {
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage(what);
            msg.arg1 = arg1;
            if (obj != null) {
                msg.obj = obj;
            }
            mHandler.sendMessage(msg);
        }
    }

    class AtcidHandler extends Handler {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_SIGNAL:
                    // A null obj is shown as the text "null", because "" + null builds that
                    // string.
                    mTextViewState.setText("" + msg.obj);
                    break;

                case 1:
                    mTextViewWifi.setText(Html.fromHtml("" + msg.obj));
                    break;

                // arg1 values other than 0, 1 or 2 update nothing.
                case 2:
                    if (msg.arg1 == 0) {
                        mTextViewLight.setText("" + msg.obj);
                    }
                    if (msg.arg1 == 1) {
                        mTextViewProximity.setText("" + msg.obj);
                    }
                    if (msg.arg1 == 2) {
                        mTextViewGsensor.setText("" + msg.obj);
                    }
                    break;

                case 7:
                    mTextViewCardSlotTip.setText("" + msg.obj);
                    break;

                case MSG_SHOW_VIEW:
                    // A set hide flag on the service suppresses showing, though the message is
                    // still consumed.
                    if (AtcidSocketService.mHideFloatingView) {
                        LogUtil.d(TAG, "mHideFloatingView");
                    } else {
                        showFloatingView();
                    }
                    break;

                case MSG_HIDE_VIEW:
                    removeFloatingView();
                    break;
            }
        };
    }

    private void removeFloatingView() {
        try {
            if (!mShowing || mFloatingView == null)
                return;

            // The flag is cleared before removeView, so if removal throws, the overlay counts as
            // hidden and the property write and closeBackground are skipped.
            mShowing = false;
            LogUtil.i(TAG, "removeFloatingView");

            mWindowManager.removeView(mFloatingView);
            SystemProperties.set(VIEW_PROPER, "0");

            closeBackground();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void showFloatingView() {
        try {
            if (mShowing || mFloatingView == null)
                return;

            // Showing is skipped while a camera mode test runs or while the named package has the
            // top activity; a later show message can try again.
            if (CameraModeTest.testing()
                    || SystemUtil.isTopActivityContained(mContext, "com.ndt.sidekey")) {
                LogUtil.i(TAG, "CameraModeTest or sidekey testing");
                return;
            }

            LogUtil.i(TAG, "showFloatingView");
            // Set before addView; if addView throws, the flag stays true and later show calls
            // return early until a remove runs.
            mShowing = true;

            ScreenManagerUtil.wakeup(mContext);
            ScreenManagerUtil.disableKeyguard(mContext, false);

            // BackgroundScreen is started before the overlay window is added.
            showBackground();
            // A full-screen system error-type window. FLAG_NOT_FOCUSABLE keeps key input away from
            // it, and MATCH_PARENT makes it cover the screen, so touches land on the overlay's own
            // views.
            WindowManager.LayoutParams iLayoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
                            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS,
                    PixelFormat.TRANSPARENT);
            mWindowManager.addView(mFloatingView, iLayoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showBackground() {
        LogUtil.d(TAG, "showBackground...BackgroundScreen:");
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClassName("com.cymerio.engineermode",
                "com.cymerio.engineermode.wifi.BackgroundScreen");
        intent.putExtra("action", "start");
        mContext.startActivity(intent);
    }

    /**
     * Differs from showBackground only in leaving out the "action" extra.
     */
    private void closeBackground() {
        LogUtil.d(TAG, "closeBackground...BackgroundScreen:");
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClassName("com.cymerio.engineermode",
                "com.cymerio.engineermode.wifi.BackgroundScreen");
        mContext.startActivity(intent);
    }
}
