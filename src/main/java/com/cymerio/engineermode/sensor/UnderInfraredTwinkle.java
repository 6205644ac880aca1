/*
 * Runs a timed test screen for the sensor whose type is UNDER_INFRARED_TYPE. onCreate switches a
 * sensor test mode on through the engineer sensor test singleton, registers this activity as the
 * listener and starts an eight-second handler timer that finishes the activity. When the
 * panel-type property equals "Amoled", it also registers a display-state module, sends the screen
 * to sleep and requests display states before the layout is shown; onDestroy then requests another
 * state and wakes the screen. Sensor readings are only logged, and onPause sends the matching off
 * command.
 */
package com.cymerio.engineermode.sensor;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.display.VivoDisplayStateManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.ScreenManagerUtil;
import com.cymerio.engineermode.utils.SystemUtil;
import com.quaveria.EngineerSensorTestResult;
import com.quaveria.EngineerVivoSensorTest;

public class UnderInfraredTwinkle extends Activity implements SensorEventListener {
    private final String TAG = "UnderInfraredTwinkle";

    private TextView mTextView;
    private SensorManager mSensorManager = null;
    private Sensor mProximitySensor = null;
    private EngineerVivoSensorTest mEngineerVivoSensorTest = null;

    /**
     * Passed to getDefaultSensor as a raw type id and compared against each event's sensor type in
     * onSensorChanged.
     */
    private final int UNDER_INFRARED_TYPE = 66552;
    private final int MSG_START = 0;
    private final int MSG_FINISH = 1;

    private VivoDisplayStateManager mVivoDisplayStateManager = null;
    private final String WAKEUP_ACTION = "vivo.intent.action.UnderInfraredTwinkle.WAKEUP_ACTION";
    private final String MODULE_NAME = "FaceDozeIcon";
    /**
     * Static and only ever set to true in onCreate, so once one instance sees the "Amoled" panel,
     * later instances in the same process keep the display-state path.
     */
    private static boolean AOD_SUPPORT = false;
    /**
     * Id returned by registerModule; notifyContentState and every later requestDisplayState call
     * pass it back.
     */
    private int moduleId = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d(TAG, "onCreate");

        if ("Amoled".equals(SystemUtil.getSystemProperty("persist.vivo.phone.panel_type", ""))) {
            AOD_SUPPORT = true;
        }
        LogUtil.d(TAG, "panel_type: " + SystemUtil.getSystemProperty("persist.vivo.phone.panel_type", ""));
        // Runs before setContentView; SystemClock.sleep blocks the calling thread, here for one
        // second between the two display-state requests.
        if (AOD_SUPPORT) {
            mVivoDisplayStateManager = (VivoDisplayStateManager)getSystemService("vivo_display_state");
            moduleId = mVivoDisplayStateManager.registerModule(0, MODULE_NAME);
            mVivoDisplayStateManager.notifyContentState(0, moduleId, true);
            ScreenManagerUtil.goToSleep(this);
            mVivoDisplayStateManager.requestDisplayState(0, moduleId, 3, 0);
            SystemClock.sleep(1000L);
            mVivoDisplayStateManager.requestDisplayState(0, moduleId, 4, 0);
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility()
                  | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                  | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                  | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                  | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                  | View.SYSTEM_UI_FLAG_FULLSCREEN
                  | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        setContentView(R.layout.under_infrared_twinkle_screen);

        // sensor test on
        mEngineerVivoSensorTest = EngineerVivoSensorTest.getInstance();
        EngineerSensorTestResult result = new EngineerSensorTestResult();
        int[] arg = {2, 2, 2};
        // The same command with {1, 1, 1} in onPause switches this back off, so both calls
        // must keep the same id and length 3.
        mEngineerVivoSensorTest.engineerVivoSensorTest(EngineerVivoSensorTest.PS_SET_INTEGRATION_TIME, result, arg, 3);

        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mProximitySensor = mSensorManager.getDefaultSensor(UNDER_INFRARED_TYPE);
        // On a missing sensor the activity finishes with RESULT_CANCELED and a hasError extra, and
        // the handler timer below is never started.
        if (mProximitySensor == null) {
            LogUtil.d(TAG, "mProximitySensor is null, return");
            Toast.makeText(UnderInfraredTwinkle.this, "Proximity sensor error", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent();
            intent.putExtra("hasError", true);
            setResult(RESULT_CANCELED, intent);
            finish();
            return;
        }
        // The listener stays registered until onDestroy, so events keep reaching onSensorChanged
        // while the activity is paused.
        mSensorManager.registerListener(this, mProximitySensor, SensorManager.SENSOR_DELAY_NORMAL);

        // Only without the display-state path is this window's brightness raised, to the maximum
        // of 1.0F.
        if (!AOD_SUPPORT) {
            WindowManager.LayoutParams localLayoutParams = getWindow().getAttributes();
            localLayoutParams.screenBrightness = 1.0F;
            getWindow().setAttributes(localLayoutParams);
        }

        // Starts the timer: MSG_START schedules MSG_FINISH 8000 ms later, and MSG_FINISH finishes
        // the activity.
        mHandler.sendEmptyMessage(MSG_START);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.d(TAG, "onPause");

        // sensor test off
        EngineerSensorTestResult result = new EngineerSensorTestResult();
        int[] arg = {1, 1, 1};
        mEngineerVivoSensorTest.engineerVivoSensorTest(EngineerVivoSensorTest.PS_SET_INTEGRATION_TIME, result, arg, 3);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "onDestroy");
        if (mHandler != null) {
            // Drops a pending MSG_FINISH so finish() is not delivered after destruction.
            mHandler.removeCallbacksAndMessages(null);
        }
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
        // Reverses the onCreate display sequence: it requests state 2 for the same module, waits
        // one second on this thread, then wakes the screen and calls disableKeyguard with false.
        if (AOD_SUPPORT) {
            LogUtil.d(TAG, "STATE_ON");
            mVivoDisplayStateManager.requestDisplayState(0, moduleId, 2, 0);
            SystemClock.sleep(1000L);
            ScreenManagerUtil.wakeup(this);
            ScreenManagerUtil.disableKeyguard(this, false);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent searchSensorEvent) {
        // Synchronized on the activity; events of any other sensor type only produce the trailing
        // "SensorChanged" log.
        synchronized (this){
            if (UNDER_INFRARED_TYPE == searchSensorEvent.sensor.getType()) {
                float _infra_value = searchSensorEvent.values[0];
                LogUtil.d(TAG, "adc: " + _infra_value);
            }
        }
        LogUtil.d(TAG, "SensorChanged");
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        ;
    }

    /**
     * Created with the no-argument constructor during field initialisation, so it is bound to the
     * looper of the thread that constructs the activity.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START:
                {
                    LogUtil.d(TAG, "Delayed 8s");
                    // This is the only place MSG_FINISH is sent, so the screen stays up for 8 *
                    // 1000 = 8000 ms unless it is closed sooner.
                    mHandler.sendEmptyMessageDelayed(MSG_FINISH, 8 * 1000);
                } break;
                case MSG_FINISH:
                {
                    LogUtil.d(TAG, "MSG_FINISH");
                    finish();
                } break;
            }
        }
    };
}
