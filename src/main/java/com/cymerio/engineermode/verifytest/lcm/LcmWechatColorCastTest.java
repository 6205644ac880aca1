/*
 * Cycles the panel backlight through three fixed levels over a full-screen test image while the
 * activity is visible. A worker thread sends each level to AppFeature as a write request for a
 * backlight brightness path and holds each one for mWaitTime. onStop stops the thread, and onStart
 * starts a new one if the previous one was dropped. The loop runs only while the shared mRunning
 * flag is set and the thread is still the current mTestRunnable, so an old thread cannot keep
 * running alongside a new one.
 */
package com.cymerio.engineermode.verifytest.lcm;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;

public class LcmWechatColorCastTest extends Activity {
    public static final String TAG = LcmWechatColorCastTest.class.getSimpleName();
    public LinearLayout mLinearLayout = null;
    private TestRunnable mTestRunnable = null;
    private boolean mRunning = true;
    /**
     * Milliseconds each level is held; three levels make a 6 s cycle.
     */
    private int mWaitTime = 2000;
    /**
     * Sent inside the write request built in setLcmBrightnessNit.
     */
    String brightnessPath = "sys/class/backlight/panel0-backlight/brightness";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d(TAG, "onCreate...");
        initScreen();
        mTestRunnable = new TestRunnable();
        mTestRunnable.start();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs only after onStop has cleared mTestRunnable; on first launch onCreate has already
        // started the thread, so this does not start a second one.
        if (null == mTestRunnable) {
            mRunning = true;
            mTestRunnable = new TestRunnable();
            mTestRunnable.start();
        }
    }

    @Override
    protected void onResume() {
        LogUtil.d(TAG, "onResume...");
        super.onResume();
    }

    public void initScreen() {
        int uiflag = getWindow().getDecorView().getSystemUiVisibility(); // 隐藏导航栏|全屏
        uiflag |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        uiflag |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        uiflag |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        uiflag |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        uiflag |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        uiflag |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(uiflag);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // 1.0f sets the window's brightness override to full.
        attrs.screenBrightness = 1.0f;
        getWindow().setAttributes(attrs);
        mLinearLayout = new LinearLayout(this);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mLinearLayout.setLayoutParams(params);
        mLinearLayout.setBackgroundColor(Color.WHITE);
        // The drawable resource replaces the white color set on the line above as the background.
        mLinearLayout.setBackgroundResource(R.drawable.pd2049_wechat_lcm_color_cast_test);
        setContentView(mLinearLayout);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtil.d(TAG, "onStop...");
        // SystemClock.sleep does not return early on interrupt, so the thread exits only when it
        // next checks mRunning and mTestRunnable, up to 6 s later.
        mRunning = false;
        if (null != mTestRunnable) {
            mTestRunnable.interrupt();
            mTestRunnable = null;
        }

    }

    private class TestRunnable extends Thread {
        public void run() {
            try {
                // The mTestRunnable == this check makes a thread that onStart has replaced exit,
                // even though onStart set mRunning back to true.
                while (mRunning && mTestRunnable == this) {
                    setLcmBrightnessNit(10);
                    SystemClock.sleep(mWaitTime);
                    setLcmBrightnessNit(115);
                    SystemClock.sleep(mWaitTime);
                    setLcmBrightnessNit(350);
                    SystemClock.sleep(mWaitTime);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void setLcmBrightnessNit(int brightnessNit) {
        // The request format is write_policy_file:<value>:<path>, for example
        // write_policy_file:115:sys/class/backlight/panel0-backlight/brightness; the returned
        // string is only logged.
        String result = AppFeature.sendMessage("write_policy_file:" + brightnessNit + ":" + brightnessPath);
        LogUtil.d(TAG, "setLcmBrightnessNit...brightnessNit:" +
                brightnessNit + "; result:" + result);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "onDestroy...");
    }
}
