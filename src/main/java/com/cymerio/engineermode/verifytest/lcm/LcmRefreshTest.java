/*
 * Shows a full-screen layout whose background steps through red, green, blue, black and white,
 * then repeats. onCreate hides the system bars, keeps the screen on and lets the window reach into
 * the display cutout. It then schedules a TimerTask that posts colour ids to MyHandler, which
 * repaints on the main thread. onResume saves the navigation_gesture_on secure setting and forces
 * it off, and onPause writes the saved value back.
 */
package com.cymerio.engineermode.verifytest.lcm;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IPowerManager;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.LcmTestScreen;
import com.cymerio.engineermode.utils.LogUtil;

import java.util.Timer;
import java.util.TimerTask;

public class LcmRefreshTest extends Activity {
    private static String TAG = "LcmRefreshTest";
    private LinearLayout layout;
    private Timer runTimer;
    private IPowerManager power = null;
    private MyHandler mHandler;
    private int mDefaultGesture;
    private int mBrightness;
    private static final String NAVIGATION_GESTURE = "navigation_gesture_on";
    private static final int NAVIGATION_GESTURE_OFF = 0;
    private static final int NAVIGATION_GESTURE_ON = 1;
    private static final int NAVIGATION_GESTURE_TEMP_ON = 2;
    public static final int NAVIGATION_GESTURE_ON_HOME_INDICATOR = 3;

    /**
     * Message what codes read by MyHandler, listed in the order the task sends them.
     */
    private final int RED_ID = 0;
    private final int GREEN_ID = 1;
    private final int BLUE_ID = 2;
    private final int BLACK_ID = 3;
    private final int WHITE_ID = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LcmTestScreen.immersive_mode_confirmations(this, true);
        getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView()
                .getSystemUiVisibility() | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // SHORT_EDGES lets the layout extend under a cutout on the short screen edges, so the
        // colour fills those pixels too.
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        getWindow().setAttributes(lp);

        layout = new LinearLayout(this);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(params);
        setContentView(layout);

        runTimer = new Timer();
        // Created here on the main thread so its messages are handled there, though the sends come
        // from the Timer's own thread.
        mHandler = new MyHandler();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                mHandler.sendEmptyMessage(RED_ID);
                // The task blocks the Timer thread between sends, so one run lasts about four
                // seconds and leaves white on screen until the next run begins.
                AppFeature.sleep(1000L);
                mHandler.sendEmptyMessage(GREEN_ID);
                AppFeature.sleep(1000L);
                mHandler.sendEmptyMessage(BLUE_ID);
                AppFeature.sleep(1000L);
                mHandler.sendEmptyMessage(BLACK_ID);
                AppFeature.sleep(1000L);
                mHandler.sendEmptyMessage(WHITE_ID);
            }
        };
        // Fixed-delay scheduling: each run starts 5000 ms after the previous one actually started,
        // so after the four 1000 ms waits white shows for about a second before red returns; a run
        // that overran would push the next one back.
        runTimer.schedule(task, 0L, 5000L);
    }

    protected void onResume() {
        super.onResume();
        try {
            // Reads the current value, falling back to 1 when unset, before forcing 0; the catch
            // keeps the screen running if the write is refused.
            mDefaultGesture = Settings.Secure.getInt(getContentResolver(), NAVIGATION_GESTURE,
                NAVIGATION_GESTURE_ON);
            LogUtil.d(TAG, "mDefaultGesture:" + mDefaultGesture);
            Settings.Secure.putInt(getContentResolver(), NAVIGATION_GESTURE,
                NAVIGATION_GESTURE_OFF);
        } catch (Exception e) {
            e.printStackTrace();
        }

        LogUtil.d(TAG, "Resume");
    }

    protected void onPause() {
        super.onPause();
        // Restores the value read by the latest onResume.
        Settings.Secure.putInt(getContentResolver(), NAVIGATION_GESTURE, mDefaultGesture);
        LogUtil.d(TAG, "onPause()");
    }
    protected void onDestroy() {
        super.onDestroy();
        // cancel drops all further scheduled runs; a run already in progress is not interrupted.
        if (runTimer != null) {
                runTimer.cancel();
        }
    }

    private class MyHandler extends Handler {
        /**
         * Any what outside the five colour ids is ignored.
         */
        public void handleMessage(Message msg) {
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
                default:
                    break;
            }
        }
    }
}
