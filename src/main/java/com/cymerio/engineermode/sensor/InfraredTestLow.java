/*
 * Runs a proximity (infrared) sensor test screen that reacts to near and far readings and shows a
 * raw reading alongside two stored calibration values. onResume registers a listener for sensor
 * type TYPE_PROXIMITY, raises the integration time, starts a 300 ms polling task and forces manual
 * brightness. onPause undoes each of these and closes the device. While the test runs,
 * onSensorChanged turns the background green or black and counts triggers. The back key reports
 * pass or fail from that count.
 */
package com.cymerio.engineermode.sensor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemProperties;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.EngineerTestBase;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;
import com.quaveria.EngineerSensorTestResult;
import com.quaveria.EngineerVivoSensorTest;

public class InfraredTestLow extends Activity implements SensorEventListener {
    private final String TAG = "InfraredTestLow";
    private SensorManager mSensorManager = null;

    private TextView mTextView;
    private TextView mTouchInfraredTipsTextView;
    private TextView mTouchInfraredStateTextView;
    private TextView mCalibratedValueTextView;
    private TextView mNVCalibratedValueTextView;
    private static final String BLACK = "1";
    private static final String WHITE = "0";
    private static final String KEY_PHONECOLOR = "sys.bbk.phonecolor";
    private static String colorValue;
    private static String mProductName;
    /**
     * True while the screen shows the far (black) state. It starts true, so the first zero reading
     * counts as a trigger.
     */
    private boolean isScreenOn = true;
    private String touchID = null;
    private int TYPE_PROXIMITY;
    private boolean calibration = true;
    private static final String BASE_THRESHOLD_SENSOR = "persist.sys.base_threshold_prox";
    private static final String BASE_THRESHOLD_SENSOR_LOW = "persist.sys.base_threshold_prox_low";
    private static final String IN_THRESHOLD_SENSOR = "persist.sys.in_threshold_prox";
    private static final String OUT_THRESHOLD_SENSOR = "persist.sys.out_threshold_prox";
    private int count = 0;

    private EngineerVivoSensorTest mEngineerVivoSensorTest = null;
    /**
     * Filled by getAllTestResult after each command. Only TestVal[0] is ever displayed.
     */
    private float TestVal[] = new float[3];
    private float DefBase[] = new float[3];
    private float MinBase[] = new float[3];
    private float MaxBase[] = new float[3];
    /**
     * Incremented only on far-to-near transitions, not when the reading returns to far.
     */
    private int mTrigerTimes = 0;
    private EngineerSensorTestResult result = new EngineerSensorTestResult();
    /**
     * Single-element argument for the raw-data command, set to 1 in onCreate before any polling
     * starts.
     */
    private int arg[] = new int[1];
    /**
     * Brightness mode read in onResume and written back in onPause. If the read throws, it keeps
     * its previous value, which is 0 on first use, so no switch happens.
     */
    private int mOldAutomatic;
    /**
     * Created in onResume and null until then, which is why onDestroy checks it.
     */
    private Handler mHandler = null;

    private float away = 0;
    private float near = 0;

    Sensor mProximitySensor = null;

    private final static int PS_RAWDATA_TEST = 33;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.infrared_test_screen);
        mTextView = (TextView) findViewById(R.id.Infrared);
        mTouchInfraredTipsTextView = (TextView) findViewById(R.id.touch_infrared_tips);
        mTouchInfraredStateTextView = (TextView) findViewById(R.id.touch_infrared_state);
        mCalibratedValueTextView = (TextView) findViewById(R.id.infrared_test_screen_calibrated_value);
        mNVCalibratedValueTextView = (TextView) findViewById(R.id.infrared_test_screen_nv_calibrated_value);
        mCalibratedValueTextView.setVisibility(View.VISIBLE);
        mNVCalibratedValueTextView.setVisibility(View.VISIBLE);
        // vendor-specific proximity sensor type
        TYPE_PROXIMITY = 66552;
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.mianLayout);
        mainLayout.setBackgroundColor(Color.BLACK);

        arg[0] = 1;
        mEngineerVivoSensorTest = EngineerVivoSensorTest.getInstance();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    // polls the raw proximity data every 300 ms
    private Runnable mTestTask = new Runnable() {

        @Override
        public void run() {
            // Each tick issues the raw-data command and then copies its results. The task
            // reschedules itself, so it stops only when onPause or onDestroy removes it.
            mEngineerVivoSensorTest.engineerVivoSensorTest(PS_RAWDATA_TEST, result, arg, 1);
            result.getAllTestResult(TestVal, DefBase, MinBase, MaxBase);
            mTextView.setText("" + TestVal[0]);
            mHandler.postDelayed(mTestTask, 300);
        }

    };

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.d(TAG, "TYPE_PROXIMITY:" + TYPE_PROXIMITY);
        // With no sensor, the activity finishes with RESULT_CANCELED and a hasError extra.
        // mHandler is then never created, and onPause skips cleanup through its null check.
        mProximitySensor = mSensorManager.getDefaultSensor(TYPE_PROXIMITY);
        if (mProximitySensor == null) {
            LogUtil.d(TAG, "mProximitySensor is null, return");
            Toast.makeText(InfraredTestLow.this, "Proximity sensor error", Toast.LENGTH_SHORT).show();
            Intent replyIntent = new Intent();
            replyIntent.putExtra("hasError", true);
            InfraredTestLow.this.setResult(Activity.RESULT_CANCELED, replyIntent);
            InfraredTestLow.this.finish();
            return;
        } else
            mSensorManager.registerListener(this, mProximitySensor, SensorManager.SENSOR_DELAY_NORMAL);

        // Sets integration time to 2 on all three channels before polling. onPause sets it back to
        // 1.
        mEngineerVivoSensorTest.engineerVivoSensorTest(EngineerVivoSensorTest.PS_SET_INTEGRATION_TIME, result, new int[] {2, 2, 2}, 3);
        // A new Handler on every resume. The previous one's callbacks were already removed in
        // onPause.
        mHandler = new Handler();
        mHandler.postDelayed(mTestTask, 300);

        try {
            // A missing setting is swallowed, and mOldAutomatic keeps its last value.
            mOldAutomatic = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
            LogUtil.d(TAG, "mOldAutomatic: " + mOldAutomatic);
        } catch (SettingNotFoundException snfe) {
        }

        // switch to manual brightness during the test
        if (mOldAutomatic != 0) {
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0);

            int mNewAutomatic = -1;

            try {
                mNewAutomatic = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
                LogUtil.d(TAG, "mOldAutomatic: " + mOldAutomatic);
            } catch (SettingNotFoundException snfe) {

            }

            LogUtil.d(TAG, "mNewAutomatic: " + mNewAutomatic);
        }

        LogUtil.d(TAG, "Resume");
        getCalibratedValue();
    }

    private void getCalibratedValue() {
        // Shows a single space when the property is unset.
        String sCalibratedValue = SystemProperties.get(BASE_THRESHOLD_SENSOR_LOW, " ");
        String sNVCalibratedValue = AppFeature.sendMessage("get_nv_cali_val");
        mCalibratedValueTextView.setText(getResources().getString(R.string.calibrated_value) + sCalibratedValue);
        mNVCalibratedValueTextView
                .setText(getResources().getString(R.string.nv_calibrated_value) + sNVCalibratedValue);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Mirrors the early return in onResume. Without it, mHandler could be null below.
        if (mProximitySensor == null) {
            LogUtil.d(TAG, "mProximitySensor is null, return");
            return;
        }

        mHandler.removeCallbacks(mTestTask);
        LogUtil.d(TAG, "mOldAutomatic onPause: " + mOldAutomatic);
        // Written back unconditionally, even when onResume changed nothing.
        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, mOldAutomatic);

        mSensorManager.unregisterListener(this);

        // The local result and arg shadow the fields, so the close command leaves the polling
        // argument untouched. TestVal and the other arrays are still overwritten.
        EngineerSensorTestResult result = new EngineerSensorTestResult();
        mEngineerVivoSensorTest.engineerVivoSensorTest(EngineerVivoSensorTest.PS_SET_INTEGRATION_TIME, result, new int[] {1, 1, 1}, 3);
        int[] arg = new int[1];
        arg[0] = 1;
        mEngineerVivoSensorTest.engineerVivoSensorTest(EngineerVivoSensorTest.PS_CLOSE_DEVICE, result, arg, 1);
        int ret = result.getAllTestResult(TestVal, DefBase, MinBase, MaxBase);
        LogUtil.d(TAG, "ret: " + ret);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LogUtil.d(TAG, "keyCode:" + keyCode);
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // passed only after a non-zero, even number of triggers
                if (mTrigerTimes == 0 || mTrigerTimes % 2 != 0) {
                    EngineerTestBase.returnResult(InfraredTestLow.this, true, false);
                } else {
                    EngineerTestBase.returnResult(InfraredTestLow.this, true, true);
                }
                return true;
        }
        // Keys other than back get the default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        synchronized (this) {
            if (TYPE_PROXIMITY == event.sensor.getType()) {
                float value = event.values[0];
                float r = TestVal[0];
                LogUtil.d(TAG, "adc: " + value);
                RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.mianLayout);
                // Two-state toggle. A zero reading while far turns the background green and counts
                // a trigger. A non-zero reading while near turns it black. Repeated readings of
                // the same state change nothing.
                if (isScreenOn && (value == 0)) {

                    mainLayout.setBackgroundColor(Color.GREEN);
                    isScreenOn = false;
                    mTrigerTimes++;
                    LogUtil.d(TAG, "mTrigerTimes: " + mTrigerTimes);
                    LogUtil.d(TAG, "turn off lcm backlight." + value);
                } else if (!isScreenOn && (value != 0)) {
                    mainLayout.setBackgroundColor(Color.BLACK);
                    isScreenOn = true;
                    LogUtil.d(TAG, "turn on lcm backlight." + value);
                }
            }
        }
        LogUtil.d(TAG, "SensorChanged");
    }

}
