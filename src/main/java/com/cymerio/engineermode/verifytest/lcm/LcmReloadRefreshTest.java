/*
 * Runs an automatic display refresh test. A background thread posts a fixed ten-step sequence of
 * solid colors and generated dot and pixel patterns, one step per second. A Handler on the main
 * thread paints each step as the background of the full-screen layout. onCreate sets up an
 * immersive window that fills the cutout before it starts the thread, so every step covers the
 * whole panel. onResume turns a navigation gesture secure setting off and onPause restores it, and
 * onDestroy clears the loop flag so the thread stops at the end of its current cycle and frees the
 * last pattern bitmap.
 */
package com.cymerio.engineermode.verifytest.lcm;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.cymerio.engineermode.LcmTestScreen;
import com.cymerio.engineermode.utils.LogUtil;

public class LcmReloadRefreshTest extends Activity {

    private static String TAG = LcmReloadRefreshTest.class.getSimpleName();
    private MyHandler mHandler;
    private LinearLayout layout;
    private ViewGroup.LayoutParams params;
    /**
     * Message codes sent by FreshThread and dispatched in MyHandler; DOT_ID and PIX_ID select the
     * two generated bitmap patterns, and the rest are solid colors.
     */
    private final int RED_ID = 0;
    private final int GREEN_ID = 1;
    private final int BLUE_ID = 2;
    private final int BLACK_ID = 3;
    private final int WHITE_ID = 4;
    private final int DOT_ID = 5;
    private final int PIX_ID = 6;
    /**
     * Holds only the most recent pattern bitmap; createBitmap recycles it before building the next
     * one, so at most one full-screen pattern is held at a time.
     */
    private Bitmap mbitmap = null;
    private int mDefaultGesture;
    private static final int NAVIGATION_GESTURE_OFF = 0;
    private static final int NAVIGATION_GESTURE_ON = 1;
    private static final int NAVIGATION_GESTURE_TEMP_ON = 2;
    public static final int NAVIGATION_GESTURE_ON_HOME_INDICATOR = 3;
    /**
     * Secure-settings integer key; onResume saves its value (1 if absent) into mDefaultGesture and
     * writes NAVIGATION_GESTURE_OFF, and onPause writes the saved value back.
     */
    private static final String NAVIGATION_GESTURE = "navigation_gesture_on";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LcmTestScreen.immersive_mode_confirmations(this,true);
        int uiflag = getWindow().getDecorView().getSystemUiVisibility(); // 隐藏导航栏|全屏
        uiflag |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        uiflag |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        uiflag |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        uiflag |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        uiflag |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        uiflag |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(uiflag);
        // Keeps the panel lit for the whole unattended cycle, since no user input resets the
        // screen timeout.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
        // SHORT_EDGES lets the window draw into the display cutout area, so the patterns reach the
        // edges of the panel.
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        getWindow().setAttributes(lp);

        layout = new LinearLayout(this);
        params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(params);
        setContentView(layout);

        // The Handler is created here on the main thread, so its messages run there and may touch
        // views; it must exist before the thread starts because the thread's first send happens at
        // once.
        mHandler = new MyHandler();
        mFreshing = true;
        mFreshThread = new FreshThread();
        mFreshThread.start();
    }

    /**
     * Called from onDestroy and from the refresh thread as it exits; setting the field to null
     * after recycling makes the second call do nothing.
     */
    private void recycleBitmap() {
        try {
            if (mbitmap != null) {
                mbitmap.recycle();
                mbitmap = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a full-resolution pattern: getRealMetrics reports the whole physical display
     * including the system-bar areas, and LcmDotAndPixView supplies one ARGB value per pixel, so
     * the array must hold width*height entries. At 1080x2400 that is 2,592,000 pixels, about 10 MB
     * as ARGB_8888, and it is rebuilt on each of the five pattern steps per cycle.
     */
    private Bitmap createBitmap(boolean isDot) {

        if (mbitmap != null) {
            mbitmap.recycle();
            mbitmap = null;
        }

        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(metric);
        int width = metric.widthPixels;
        int height = metric.heightPixels;
        LcmDotAndPixView idp = new LcmDotAndPixView();
        int[] colors = idp.getColors(isDot, width, height);
        mbitmap = Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);

        return mbitmap;
    }

    /**
     * Removes any child views so that only the background shows; runs before every step.
     */
    private void resetLayout() {
        if (layout != null) {
            if (layout.getChildCount() > 0) {
                layout.removeAllViews();
            }
        }
    }

    /**
     * Loop flag for FreshThread; it is checked only at the top of each ten-second cycle, so
     * clearing it lets the current cycle finish first.
     */
    private boolean mFreshing = false;
    private FreshThread mFreshThread = null;

    private class MyHandler extends Handler {

        /**
         * An unknown code still clears the child views but keeps the previous background.
         */
        public void handleMessage(Message msg) {
            resetLayout();
            switch (msg.what) {
                case RED_ID:
                    layout.setBackgroundColor(Color.RED);
                    break;

                case GREEN_ID:
                    layout.setBackgroundColor(Color.GREEN);
                    break;

                case BLUE_ID:
                    layout.setBackgroundColor(Color.BLUE);
                    break;

                case BLACK_ID:
                    layout.setBackgroundColor(Color.BLACK);
                    break;

                case WHITE_ID:
                    layout.setBackgroundColor(Color.WHITE);
                    break;

                case DOT_ID:
                    // true selects the dot pattern from LcmDotAndPixView; the PIX_ID case below
                    // passes false.
                    BitmapDrawable bd = new BitmapDrawable(createBitmap(true));
                    layout.setBackground(bd);
                    break;

                case PIX_ID:
                    BitmapDrawable pixbd = new BitmapDrawable(createBitmap(false));
                    layout.setBackground(pixbd);
                    break;
            }
        }
    }

    /**
     * Each cycle shows red, dot, green, pixel, blue, dot, black, pixel, white, dot, each for about
     * one second, so a pass takes about 10 s and every solid color is followed by a pattern.
     */
    private class FreshThread extends Thread {
        public void run() {
            try {
                while (mFreshing) {
                    mHandler.sendEmptyMessage(RED_ID);
                    sleep(1000);
                    mHandler.sendEmptyMessage(DOT_ID);
                    sleep(1000);
                    mHandler.sendEmptyMessage(GREEN_ID);
                    sleep(1000);
                    mHandler.sendEmptyMessage(PIX_ID);
                    sleep(1000);
                    mHandler.sendEmptyMessage(BLUE_ID);
                    sleep(1000);
                    mHandler.sendEmptyMessage(DOT_ID);
                    sleep(1000);
                    mHandler.sendEmptyMessage(BLACK_ID);
                    sleep(1000);
                    mHandler.sendEmptyMessage(PIX_ID);
                    sleep(1000);
                    mHandler.sendEmptyMessage(WHITE_ID);
                    sleep(1000);
                    mHandler.sendEmptyMessage(DOT_ID);
                    sleep(1000);
                }
            } catch (Exception e) {
                LogUtil.d(TAG, "FreshThread exit:" + e.getMessage());
            }

            // Frees the last pattern once the loop stops, because the thread can run for up to one
            // cycle after onDestroy.
            recycleBitmap();

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            mDefaultGesture = Settings.Secure.getInt(getContentResolver(),NAVIGATION_GESTURE,1);
            LogUtil.d(TAG, "mDefaultGesture:" + mDefaultGesture);
            Settings.Secure.putInt(getContentResolver(), NAVIGATION_GESTURE,NAVIGATION_GESTURE_OFF);
        }catch (Exception e){
            e.printStackTrace();
        }
        LogUtil.d(TAG, "Resume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Restores the value saved in onResume; the two calls must stay paired, or the gesture
        // setting stays off after the test is left.
        Settings.Secure.putInt(getContentResolver(), NAVIGATION_GESTURE,mDefaultGesture);
        LogUtil.d(TAG, "onPause()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
		// Only signals the thread; it is not joined, so it stops at its next loop check.
		mFreshing = false;
        recycleBitmap();
    }
}
