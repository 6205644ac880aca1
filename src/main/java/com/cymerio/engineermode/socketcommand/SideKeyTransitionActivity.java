/*
 * Shows a screen-on, low-profile activity that hides the Home and Recent keys and blocks status
 * bar expansion while it has focus. It finishes itself the second time it is resumed. The static
 * mOnResume flag links the lifecycle callbacks: onCreate and onDestroy clear it, and onResume
 * finishes the activity if it is already set. onDestroy restores the status bar by calling
 * disableStatusBar with DISABLE_NONE.
 */
package com.cymerio.engineermode.socketcommand;

import android.app.Activity;
import android.os.Bundle;

import com.cymerio.engineermode.utils.LogUtil;

import java.lang.reflect.Method;

public class SideKeyTransitionActivity extends Activity {
    /**
     * Static, so every instance of this activity in the process shares it. It is set after the
     * first onResume.
     */
    public static boolean mOnResume = false;

    private static final String TAG = "SideKeyTransitionActivity";
    public static final int DISABLE_NONE = 0;
    public static final int DISABLE_HOME = 0x0020_0000;
    public static final int DISABLE_RECENT = 0x0100_0000;
    public static final int DISABLE_EXPAND = 0x0001_0000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d(TAG, "onCreate");
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(
                 android.view.View.SYSTEM_UI_FLAG_LOW_PROFILE);
        mOnResume = false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Hide the Home and Recent keys and block status bar expansion.
        disableStatusBar(DISABLE_RECENT | DISABLE_EXPAND | DISABLE_HOME);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtil.d(TAG, "onStop");
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.d(TAG, "onResume");
        // A second resume closes the activity, for example when it comes back after another screen
        // covered it.
        if (mOnResume == true) {
            this.finish();
        }
        mOnResume = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "onDestroy");
        mOnResume = false;
        disableStatusBar(DISABLE_NONE);
    }

    /**
     * Calls StatusBarManager.disable(int) by reflection with the given flag mask. Any failure is
     * only logged, so the bars stay as they were.
     */
    public void disableStatusBar(int mode) {
        try {
            Object service = getSystemService("statusbar");
            Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
            Method setStatusBar = statusbarManager.getMethod("disable", int.class);
            setStatusBar.invoke(service, mode);
        } catch (Exception e) {
            LogUtil.d(TAG, "error:", e);
        }
    }
}
