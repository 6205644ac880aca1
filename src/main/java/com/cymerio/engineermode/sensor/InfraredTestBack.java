/*
 * Runs an infrared proximity test for the fixed sensor type 66550, polling raw data with
 * PROX_B_RAWDATA_TEST. onResume enables the engineer sensor test helper, registers for events,
 * starts a 300 ms poll, forces manual brightness and shows calibration values, and onPause
 * reverses these in order. Sensor events turn the background green on near and black on far and
 * count far-to-near transitions, but the count is only logged and the back key keeps its default
 * behaviour.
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
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;
import com.quaveria.EngineerSensorTestResult;
import com.quaveria.EngineerVivoSensorTest;

public class InfraredTestBack extends Activity implements SensorEventListener {
    private final String TAG = "InfraredTestBack";
    /**
     * Fixed in onCreate; used for the sensor lookup and to filter events.
     */
    private int TYPE_PROXIMITY;
    private static final int PS_RAWDATA_TEST = 33;
    public static final int TOUCH_INFRARED_TYPE = 66555;
    private static final String BLACK = "1", WHITE = "0";
    private static final String KEY_PHONECOLOR = "sys.bbk.phonecolor";
    private static final String BASE_THRESHOLD_SENSOR = "persist.sys.base_threshold_prox";
    public static final int UNDER_INFRARED_TYPE = 66552;
    private static final String IN_THRESHOLD_SENSOR = "persist.sys.in_threshold_prox";
    private static final String OUT_THRESHOLD_SENSOR = "persist.sys.out_threshold_prox";
    private static final String BASE_THRESHOLD_SENSOR_BACK = "persist.sys.base_threshold_prox_b";
    private static String colorValue;
    private static String mProductName;

    private TextView mTextView;
    private TextView mTouchInfraredTipsTextView;
    private TextView mTouchInfraredStateTextView;
    private SensorManager mSensorManager = null;
    private boolean isScreenOn = true;
    private String touchID = null;
    private float near;
    private float away;
    private boolean calibration = true;
    private int count = 0;
    private TextView mCalibratedValueTextView;
    private TextView mNVCalibratedValueTextView;
    private EngineerVivoSensorTest mEngineerVivoSensorTest = null;
    /**
     * Filled by getAllTestResult on each poll and on the close call; TestVal[0] is the value
     * shown.
     */
    private float[] TestVal = new float[3];
    private float[] DefBase = new float[3];
    private float[] MinBase = new float[3];
    private float[] MaxBase = new float[3];
    /**
     * Incremented on each far-to-near transition; it is only logged.
     */
    private int mTrigerTimes = 0;
    /**
     * Brightness mode saved on resume and restored on pause.
     */
    private int mOldAutomatic;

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

        // No intent extra is read; this type is always used.
        TYPE_PROXIMITY = 66550;
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        /* 设置是否显示背景颜色 */
        RelativeLayout mianLayout = (RelativeLayout) this.findViewById(R.id.mianLayout);
        mianLayout.setBackgroundColor(Color.BLACK);

        // Single argument for every polling call; the arg field is initialized at construction
        // although it is declared at the end of the class.
        arg[0] = 1;
        mEngineerVivoSensorTest = EngineerVivoSensorTest.getInstance();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mHandler exists only after a successful resume; removing everything ends the reposting
        // loop.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Enabling happens before the lookup, so it runs even if the activity then finishes for
        // lack of the sensor.
        registerPSListener(true);
        LogUtil.d(TAG, "TYPE_PROXIMITY:" + TYPE_PROXIMITY);
        mProximitySensor = mSensorManager.getDefaultSensor(TYPE_PROXIMITY);
        // A missing sensor returns RESULT_CANCELED with hasError=true, and no poll, listener or
        // brightness change is set up.
        if (mProximitySensor == null) {
            LogUtil.d(TAG, "mProximitySensor is null, return");
            Toast.makeText(this, "Proximity sensor error", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent();
            intent.putExtra("hasError", true);
            setResult(Activity.RESULT_CANCELED, intent);
            finish();
            return;
        }
        mSensorManager.registerListener(this, mProximitySensor,
                                        SensorManager.SENSOR_DELAY_NORMAL);
        // A fresh handler on each resume; the first poll fires 300 ms later.
        mHandler = new Handler();
        mHandler.postDelayed(mTestTask, 300);

        // A missing setting leaves mOldAutomatic at its previous value, 0 on the first resume,
        // which equals the manual constant and skips the switch below.
        try {
            mOldAutomatic = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
            LogUtil.d(TAG, "mOldAutomatic: " + mOldAutomatic);
        } catch (Settings.SettingNotFoundException e) {
        }

        // A non-manual mode is switched to manual and restored in onPause; the read-back is only
        // logged.
        if (mOldAutomatic != Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            int newAutomatic = -1;
            try {
                newAutomatic = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
                LogUtil.d(TAG, "mOldAutomatic: " + mOldAutomatic);
            } catch (Settings.SettingNotFoundException e) {
            }
            LogUtil.d(TAG, "mNewAutomatic: " + newAutomatic);
        }

        LogUtil.d(TAG, "Resume");
        getCalibratedValue();
    }

    /**
     * Shows the persisted threshold property for this sensor, a single space when unset, and the
     * NV value returned by AppFeature.sendMessage.
     */
    private void getCalibratedValue() {
        String queryInfraredCalibratedValue = SystemProperties.get(BASE_THRESHOLD_SENSOR_BACK, " ");
        String queryInfraredCalibratedValueNV = AppFeature.sendMessage("get_nv_cali_val");
        mCalibratedValueTextView.setText(getResources().getString(R.string.calibrated_value) + queryInfraredCalibratedValue);
        mNVCalibratedValueTextView.setText(getResources().getString(R.string.nv_calibrated_value) + queryInfraredCalibratedValueNV);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // A failed lookup in onResume means the poll, brightness change and listener below were
        // never set up.
        if (mProximitySensor == null) {
            LogUtil.d(TAG, "mProximitySensor is null, return");
            return;
        }
        // Polling stops first so no later run calls the helper after the device is closed at the
        // end.
        mHandler.removeCallbacks(mTestTask);
        LogUtil.d(TAG, "mOldAutomatic onPause: " + mOldAutomatic);
        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, mOldAutomatic);
        mSensorManager.unregisterListener(this);
        registerPSListener(false);
        // Local result and arg shadow the fields; the shared arrays are still overwritten, and the
        // return code is only logged.
        EngineerSensorTestResult result = new EngineerSensorTestResult();
        int[] arg = new int[1];
        arg[0] = 1;
        mEngineerVivoSensorTest.engineerVivoSensorTest(EngineerVivoSensorTest.PS_CLOSE_DEVICE, result, arg, 1);
        int ret = result.getAllTestResult(TestVal, DefBase, MinBase, MaxBase);
        LogUtil.d(TAG, "ret: "+ ret);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LogUtil.d(TAG, "keyCode:" + keyCode);
        // The back key is only logged; no pass or fail result is set here, whatever mTrigerTimes
        // holds.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Polls PROX_B_RAWDATA_TEST on the main thread every 300 ms, shows TestVal[0] without a label,
     * and reposts itself until onPause or onDestroy removes it.
     */
    private Runnable mTestTask = new Runnable() {
        public void run() {
            mEngineerVivoSensorTest.engineerVivoSensorTest(EngineerVivoSensorTest.PROX_B_RAWDATA_TEST,
                    result, arg, 1);
            result.getAllTestResult(TestVal, DefBase, MinBase, MaxBase);
            mTextView.setText("" + TestVal[0]);
            mHandler.postDelayed(mTestTask, 300);
        }
    };

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        synchronized (this) {
            // Only events of the fixed type count; 0 is treated as near and anything else as far.
            if (TYPE_PROXIMITY == event.sensor.getType()) {
                float adc = event.values[0];
                float factor = TestVal[0];
                LogUtil.d(TAG, "adc: " + adc);
                RelativeLayout mianLayout = (RelativeLayout) this.findViewById(R.id.mianLayout);

                // isScreenOn holds the near/far state, so only changes act: readings 3, 0, 0, 3
                // give no change, green with mTrigerTimes at 1, no change, then black.
                if (isScreenOn && adc == 0) {
                    mianLayout.setBackgroundColor(Color.GREEN);
                    isScreenOn = false;
                    mTrigerTimes++;
                    LogUtil.d(TAG, "mTrigerTimes: " + mTrigerTimes);

                    LogUtil.d(TAG, "turn off lcm backlight." + adc);
                } else if (!isScreenOn && adc != 0) {
                    mianLayout.setBackgroundColor(Color.BLACK);
                    isScreenOn = true;

                    LogUtil.d(TAG, "turn on lcm backlight." + adc);
                }
            }
        }
        LogUtil.d(TAG, "SensorChanged");
    }

    /**
     * Sends {0x9, 1 or 0, 1} through PS_SET_PARA_INDEX to enable or disable; exceptions are
     * printed and swallowed so the lifecycle method carries on.
     */
    private void  registerPSListener(boolean bEnable) {
        LogUtil.d(TAG, "registerPSListener:" + bEnable);
        EngineerSensorTestResult mTempRes = new EngineerSensorTestResult();
        int[] mTempTestArg = new int[3];
        mTempTestArg[0] = 0x9;
        if (bEnable) {
            mTempTestArg[1] = 1;
        } else {
            mTempTestArg[1] = 0;
        }
        mTempTestArg[2] = 1;

        try {
            mEngineerVivoSensorTest.engineerVivoSensorTest(EngineerVivoSensorTest.PS_SET_PARA_INDEX,
                    mTempRes, mTempTestArg, mTempTestArg.length);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Used by the polling task; onPause uses its own local instances.
     */
    private EngineerSensorTestResult result = new EngineerSensorTestResult();
    private int[] arg = new int[1];
    private Handler mHandler = null;
    /**
     * Null until onResume finds the sensor; onPause uses it as its guard.
     */
    Sensor mProximitySensor = null;

}
