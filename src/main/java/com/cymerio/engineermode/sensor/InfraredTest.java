/*
 * Runs an interactive infrared proximity sensor test screen whose sensor type comes from the
 * "infrared_type" intent extra. onResume enables the engineer sensor test helper, registers for
 * platform sensor events, starts a 300 ms raw-data poll, forces manual brightness and shows stored
 * calibration values, and onPause undoes these steps. Near/far events flip the background colour
 * and count far-to-near transitions. For types 1 and 2 the back key reports pass or fail from that
 * count. The result and arg fields are shared by the type query in onResume and the polling task.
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
import com.cymerio.engineermode.EngineerTestBase;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;
import com.quaveria.EngineerSensorTestResult;
import com.quaveria.EngineerVivoSensorTest;

public class InfraredTest extends Activity implements SensorEventListener {
    private final String TAG = "InfraredTest";
    /**
     * Chosen once in onCreate; used both for the sensor lookup in onResume and to filter events in
     * onSensorChanged.
     */
    private int TYPE_PROXIMITY;
    private static final int PS_TEST_TYPE = 0x214;
    private static final int PS_RAWDATA_TEST = 33;
    public static final int UNDER_INFRARED_TYPE = 66552;
    public static final int TOUCH_INFRARED_TYPE = 66555;
    private static final String BLACK = "1", WHITE = "0";
    private static final String KEY_PHONECOLOR = "sys.bbk.phonecolor";
    private static final String BASE_THRESHOLD_SENSOR = "persist.sys.base_threshold_prox";
    private static final String IN_THRESHOLD_SENSOR = "persist.sys.in_threshold_prox";
    private static final String OUT_THRESHOLD_SENSOR = "persist.sys.out_threshold_prox";
    private static final String BASE_THRESHOLD_SENSOR_UNDER = "persist.sys.base_threshold_prox_under";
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
     * Output buffers filled by getAllTestResult after each helper call; the poll shows TestVal[0]
     * and DefBase[0], and the type query in onResume also overwrites DefBase, MinBase and MaxBase.
     */
    private float[] TestVal = new float[3];
    private float[] DefBase = new float[3];
    private float[] MinBase = new float[3];
    private float[] MaxBase = new float[3];
    /**
     * 1 selects the under-display sensor, 2 the touch sensor, any other value the standard path;
     * later methods branch on it.
     */
    private int mInfraredType = 0;
    private TextView mInfraredOriginalValueTV;
    /**
     * Counts far-to-near transitions only; repeated zero readings while already near do not add to
     * it.
     */
    private int mTrigerTimes = 0;
    /**
     * Brightness mode read in onResume and written back in onPause.
     */
    private int mOldAutomatic;
    /**
     * Set only when the type query returns exactly 1.0 in its first value; it hides the
     * original-value line in the poll.
     */
    private boolean supportDoubleUnderInfrared = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.infrared_test_screen);
        mTextView = (TextView) findViewById(R.id.Infrared);
        mTouchInfraredTipsTextView = (TextView) findViewById(R.id.touch_infrared_tips);
        mTouchInfraredStateTextView = (TextView) findViewById(R.id.touch_infrared_state);
        mCalibratedValueTextView = (TextView) findViewById(R.id.infrared_test_screen_calibrated_value);
        mNVCalibratedValueTextView = (TextView) findViewById(R.id.infrared_test_screen_nv_calibrated_value);
        mInfraredOriginalValueTV = (TextView) findViewById(R.id.infrared_test_original_value);
        mCalibratedValueTextView.setVisibility(View.VISIBLE);
        mNVCalibratedValueTextView.setVisibility(View.VISIBLE);

        // An absent extra yields 0, which takes the standard proximity branch.
        int intExtra = getIntent().getIntExtra("infrared_type", 0);
        mInfraredType = intExtra;
        if (1 == intExtra) {
            this.setTitle(R.string.under_infrared_test);
            TYPE_PROXIMITY = UNDER_INFRARED_TYPE;
        } else if (2 == intExtra) {
            this.setTitle(R.string.touch_infrared);
            TYPE_PROXIMITY = TOUCH_INFRARED_TYPE;
            mTouchInfraredTipsTextView.setVisibility(View.VISIBLE);
            mTouchInfraredStateTextView.setVisibility(View.VISIBLE);
        } else {
            this.setTitle(R.string.infrared);
            TYPE_PROXIMITY = Sensor.TYPE_PROXIMITY;
            // When this flag is on, the standard type is replaced, so the platform TYPE_PROXIMITY
            // is used only when it is off.
            if (AppFeature.BBK_DOUBLE_LCM) {
                TYPE_PROXIMITY = 66550;
            }

        }
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        /* 设置是否显示背景颜色 */
        RelativeLayout mianLayout = (RelativeLayout) this.findViewById(R.id.mianLayout);
        mianLayout.setBackgroundColor(Color.BLACK);

        // The single argument for the type query and every polling call; the arg field is
        // initialized at construction, so it exists here although it is declared at the end of the
        // class.
        arg[0] = 1;
        mEngineerVivoSensorTest = EngineerVivoSensorTest.getInstance();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mHandler is created only in onResume, so it can still be null here; removing all
        // callbacks ends the self-reposting poll.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The helper is enabled before the sensor lookup, so this runs even when the lookup then
        // fails and the activity finishes.
        registerPSListener(true);
        LogUtil.d(TAG, "TYPE_PROXIMITY:" + TYPE_PROXIMITY);
        mProximitySensor = mSensorManager.getDefaultSensor(TYPE_PROXIMITY);
        // With no sensor of the chosen type the caller gets RESULT_CANCELED with hasError=true,
        // and no poll, listener or brightness change is set up.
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
        // query whether double under-display infrared is supported
        float[] infraredType = new float[3];
        // Query with PS_TEST_TYPE; only the first returned value is checked.
        mEngineerVivoSensorTest
        .engineerVivoSensorTest(PS_TEST_TYPE, result, arg, 1);
        result.getAllTestResult(infraredType, DefBase, MinBase, MaxBase);
        LogUtil.d(TAG, "InfraredType[0] = " + infraredType[0]);
        if (infraredType[0] == 1.0f) {
            supportDoubleUnderInfrared = true;
        }
        // A new Handler on each resume; the first poll fires 300 ms later and then reposts itself.
        mHandler = new Handler();
        mHandler.postDelayed(mTestTask, 300);

        // If the setting is missing the exception is ignored and mOldAutomatic keeps its previous
        // value, 0 on the first resume, which equals the manual mode constant, so the switch below
        // is skipped.
        try {
            mOldAutomatic = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
            LogUtil.d(TAG, "mOldAutomatic: " + mOldAutomatic);
        } catch (Settings.SettingNotFoundException e) {
        }

        // Only a non-manual mode is overwritten; the saved value is restored in onPause, and the
        // read-back below is only logged.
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
        // Calibration text is refreshed on every resume, not only at creation.
        getCalibratedValue();
    }

    /**
     * Reads the persisted base threshold property, the under-display one for type 1 and the
     * standard one for types 0 and 2, plus the NV value from the same AppFeature.sendMessage
     * request in both branches; an unset property shows as a single space after the label.
     */
    private void getCalibratedValue() {
        String queryInfraredCalibratedValue = " ";
        String queryInfraredCalibratedValueNV = " ";
        if (1 == mInfraredType) {
            queryInfraredCalibratedValue = SystemProperties.get(BASE_THRESHOLD_SENSOR_UNDER, " ");
            queryInfraredCalibratedValueNV = AppFeature.sendMessage("get_nv_cali_val");
        } else {
            queryInfraredCalibratedValue = SystemProperties.get(BASE_THRESHOLD_SENSOR, " ");
            queryInfraredCalibratedValueNV = AppFeature.sendMessage("get_nv_cali_val");
        }
        mCalibratedValueTextView.setText(getResources().getString(R.string.calibrated_value) + queryInfraredCalibratedValue);
        mNVCalibratedValueTextView.setText(getResources().getString(R.string.nv_calibrated_value) + queryInfraredCalibratedValueNV);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Mirrors the early return in onResume: when the lookup failed there, the poll, brightness
        // change and listener below were never set up.
        if (mProximitySensor == null) {
            LogUtil.d(TAG, "mProximitySensor is null, return");
            return;
        }
        // Polling stops first so no later run reaches the helper after the device is closed at the
        // end; then brightness is restored, events are unregistered, the helper is disabled and
        // the device closed.
        mHandler.removeCallbacks(mTestTask);
        LogUtil.d(TAG, "mOldAutomatic onPause: " + mOldAutomatic);
        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, mOldAutomatic);
        mSensorManager.unregisterListener(this);
        registerPSListener(false);
        // Local result and arg shadow the fields; the close result is still copied into the shared
        // arrays, and its return code is only logged.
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
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Only types 1 and 2 take over the back key; type 0 falls through to the default back
            // handling with no result set here.
            if (1 == mInfraredType || 2 == mInfraredType) {
                // pass only after a non-zero, even number of triggers
                if (0 != mTrigerTimes && 0 == mTrigerTimes % 2) {
                    EngineerTestBase.returnResult(this, true, true);
                } else {
                    EngineerTestBase.returnResult(this, true, false);
                }
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs on the main thread: queries PS_RAWDATA_TEST, shows TestVal[0], and reposts itself every
     * 300 ms until onPause or onDestroy removes it.
     */
    private Runnable mTestTask = new Runnable() {
        public void run() {
            mEngineerVivoSensorTest.engineerVivoSensorTest(PS_RAWDATA_TEST,
                    result, arg, 1);
            result.getAllTestResult(TestVal, DefBase, MinBase, MaxBase);
            mTextView.setText(getResources().getString(R.string.test_calibrated_value) + TestVal[0]);

            // DefBase[0] is shown as the original value only when double under-display support was
            // not reported.
            if (!supportDoubleUnderInfrared) {
                mInfraredOriginalValueTV.setVisibility(View.VISIBLE);
                mInfraredOriginalValueTV.setText(getString(R.string.infrared_original_value) + ": " + DefBase[0]);
            }

            mHandler.postDelayed(mTestTask, 300);
        }
    };

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        synchronized (this) {
            // Only events of the chosen type count; a reading of 0 is treated as near and any
            // other value as far.
            if (TYPE_PROXIMITY == event.sensor.getType()) {
                float adc = event.values[0];
                float factor = TestVal[0];
                LogUtil.d(TAG, "adc: " + adc);
                RelativeLayout mianLayout = (RelativeLayout) this.findViewById(R.id.mianLayout);

                // isScreenOn holds the near/far state, so only changes act: readings 5, 0, 0, 5, 0
                // give no change, green, no change, black, green, leaving mTrigerTimes at 2, which
                // the back key accepts.
                if (isScreenOn && adc == 0) {
                    // The touch type stays black when near, so only the state text shows the
                    // change.
                    if (TYPE_PROXIMITY == TOUCH_INFRARED_TYPE) {
                        mianLayout.setBackgroundColor(Color.BLACK);
                    } else {
                        mianLayout.setBackgroundColor(Color.GREEN);
                    }
                    isScreenOn = false;
                    mTrigerTimes++;
                    LogUtil.d(TAG, "mTrigerTimes: " + mTrigerTimes);

                    if (2 == mInfraredType) {
                        mTouchInfraredStateTextView.setText("near");
                    }
                    LogUtil.d(TAG, "turn off lcm backlight." + adc);
                } else if (!isScreenOn && adc != 0) {
                    mianLayout.setBackgroundColor(Color.BLACK);
                    isScreenOn = true;

                    if (2 == mInfraredType) {
                        mTouchInfraredStateTextView.setText("far");
                    }

                    LogUtil.d(TAG, "turn on lcm backlight." + adc);
                }
            }
        }
        LogUtil.d(TAG, "SensorChanged");
    }

    /**
     * Sends a three-int argument through PS_SET_PARA_INDEX: 0x9, then 1 to enable or 0 to disable,
     * then 1; exceptions are printed and swallowed so the lifecycle method carries on.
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
     * Shared by the type query in onResume and the polling task; onPause uses its own local
     * instances.
     */
    private EngineerSensorTestResult result = new EngineerSensorTestResult();
    private int[] arg = new int[1];
    private Handler mHandler = null;
    /**
     * Null until onResume finds the sensor; onPause checks it before tearing anything down.
     */
    Sensor mProximitySensor = null;

}
