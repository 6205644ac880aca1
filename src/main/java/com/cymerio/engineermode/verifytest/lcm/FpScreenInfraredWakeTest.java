/*
 * Shows a full-screen image at full window brightness while a background thread runs a sensor test
 * every 500 ms and logs the first reading. onCreate builds the screen and starts the polling
 * thread. onStop clears mRunning, interrupts the thread and nulls the field, and onStart starts a
 * fresh thread only when that field is null, so polling runs only while the activity is visible.
 * The thread checks both mRunning and that it is still the current task, so an old thread exits
 * even if a newer one has already set mRunning back to true. onDestroy writes system brightness
 * settings.
 */
package com.cymerio.engineermode.verifytest.lcm;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.DisplayUtil;
import com.cymerio.engineermode.utils.LogUtil;
import com.quaveria.EngineerSensorTestResult;
import com.quaveria.EngineerVivoSensorTest;

public class FpScreenInfraredWakeTest extends Activity{
    public static final String TAG = FpScreenInfraredWakeTest.class.getSimpleName();
    public LinearLayout mLinearLayout = null;
    /**
     * The current polling thread. It is null between onStop and the next onStart, which is what
     * onStart tests.
     */
    private InfraredSensorFreashTask mInfraredSensorFreashTask = null;
    private boolean mRunning = true;
    
    private EngineerVivoSensorTest mEngineerVivoSensorTest = EngineerVivoSensorTest.getInstance();
    /**
     * These buffers are shared with the polling thread and reused on every pass, and
     * getAllTestResult fills the four float arrays from result.
     */
    private EngineerSensorTestResult result = new EngineerSensorTestResult();
    private int[] arg= new int[3];
    private float[] TestVal = new float[3];
    private float[] DefBase = new float[3];  
    private float[] MinBase = new float[3];  
    private float[] MaxBase = new float[3];
    
    private static final int PS_DATA_SHAKE = 0x203;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtil.d(TAG, "onCreate...");
        initScreen();

        mInfraredSensorFreashTask = new InfraredSensorFreashTask();
        mInfraredSensorFreashTask.start();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // After onCreate the task already exists, so this branch runs only when the activity
        // restarts after onStop.
        if (mInfraredSensorFreashTask == null) {
            mRunning = true;
            mInfraredSensorFreashTask = new InfraredSensorFreashTask();
            mInfraredSensorFreashTask.start();
        }
    }

    @Override
    protected void onResume() {
        LogUtil.d(TAG, "onResume...");
        super.onResume();
    }
    
    public void initScreen() {
        // Hides the status and navigation bars and lays the content out behind them; immersive
        // sticky hides the bars again after a swipe.
        int opt = getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(opt);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        WindowManager.LayoutParams windowManagerParams = getWindow().getAttributes();
        // Sets brightness for this window only, 1.0 being the maximum; system settings are not
        // changed here.
        windowManagerParams.screenBrightness = 1.0f;
        getWindow().setAttributes(windowManagerParams);

        mLinearLayout = new LinearLayout(this);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mLinearLayout.setLayoutParams(params);
        mLinearLayout.setBackgroundColor(Color.WHITE);
        mLinearLayout.setBackgroundResource(R.drawable.pd2056_fp_infrared_wate_test);
        setContentView(mLinearLayout);
    } 

    public void fillImg() {
        getWindow().setBackgroundDrawableResource(R.drawable.pd2056_fp_infrared_wate_test);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtil.d(TAG, "onStop...");
        // The loop sees the cleared flag and the nulled field at its next check, up to one 500 ms
        // sleep later, because SystemClock.sleep does not return early on interrupt.
        mRunning = false;
        if (mInfraredSensorFreashTask != null) {
            mInfraredSensorFreashTask.interrupt();
            mInfraredSensorFreashTask = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "onDestroy...");

        resetScreen();
    }
    
    public void resetScreen() {
        LogUtil.d(TAG, "resetScreen...");
        float defaultScreenBrightness = 0.5f;
        // Half of the maximum from DisplayUtil; it is used only in the log line below.
        int maxScreenBrightness = (int)(DisplayUtil.getSettingsMaxBrightness() * 0.5);
        // Writes persistent system settings rather than window attributes, so the change outlives
        // this activity, and it needs permission to write system settings.
        Settings.System.putFloat(getContentResolver(),
                "screen_brightness_float", defaultScreenBrightness);
        Settings.System.putInt(getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        LogUtil.d(TAG, "setScreenMode : " + "manual_mode" + ";" + " setScreenBrightness : "
                + maxScreenBrightness);
    }

    private class InfraredSensorFreashTask extends Thread {
        @Override
        public void run() {
            try {
                // Exits once the activity stops or a newer task replaces this one as the current
                // task.
                while (mRunning && mInfraredSensorFreashTask == this) {
                    // Only arg[1] is set; the other two entries stay 0.
                    arg[1] = 20;
                    mEngineerVivoSensorTest.engineerVivoSensorTest(PS_DATA_SHAKE,result,arg,1);
                    result.getAllTestResult(TestVal,DefBase,MinBase,MaxBase);
                    LogUtil.d(TAG, "PS_DATA_SHAKE...TestVal[0]:"+TestVal[0]);
                    SystemClock.sleep(500);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
