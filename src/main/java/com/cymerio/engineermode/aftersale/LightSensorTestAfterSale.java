/*
 * Runs an after-sale ambient light sensor test whose mode comes from the "key" intent extra (dark,
 * bright, top, leak, angle, or none), setting screen brightness, colours and the shown pass range
 * for that mode. onStart registers for light sensor events. Each event is scaled by 500 over a
 * threshold system property into displayCalibrationValue and shown next to the raw readings. In
 * angle mode a worker thread fetches an angle floor from the vendor sensor test service, and after
 * two seconds of events a SaveDataThread stores a summary string and reports a result against that
 * floor. onStop unregisters and reports pass or fail from the last calibration value against the
 * mode's bounds, and a back press makes later events be ignored.
 */
package com.cymerio.engineermode.aftersale;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.util.FtFeature;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.EngineerTestBase;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.PropertiesUtil;
import com.quaveria.EngineerSensorTestResult;
import com.quaveria.EngineerVivoSensorTest;

public class LightSensorTestAfterSale extends Activity implements SensorEventListener {
	private final String TAG = "LightSensorTestAfterSale";
	/**
	 * Selects both the sensor registered in onStart and the events accepted in onSensorChanged;
	 * onCreate swaps it to 66553 only in keyed modes when BBK_DOUBLE_LCM is set.
	 */
	private int LIGHT_SENSOR_TYPE = Sensor.TYPE_LIGHT;
	private SensorManager sensorManager = null;
	private TextView mTextLight;
	private TextView mTextLightValue;
	private TextView mLightRange = null;
	private LinearLayout cctLayout;
	private LinearLayout lightLayout;
	private LinearLayout lightLayoutHide;
	private RelativeLayout mContentLayout;
	/**
	 * Divisor for every calibration value, parsed in onStart from persist.sys.light_threshold with
	 * default 500, so a reading equal to the threshold maps to 500.
	 */
	private float lightCalibrationValue;
	/**
	 * Last value computed in onSensorChanged; onStop and checkFinalValue judge it, so it stays 0
	 * if no event arrived.
	 */
	private int displayCalibrationValue = 0;
	private String testStr;
	/**
	 * Set only for dark and bright modes; it makes onSensorChanged swap the roles of the two
	 * sensor channels.
	 */
	private boolean is_dark_support = false;
	/**
	 * When the feature attribute is "1", angle mode tracks the second sensor channel instead of
	 * the first.
	 */
	private boolean is_UnderDisplayLight = "1".equals(FtFeature.getFeatureAttribute("vivo.hardware.sensorconfig",
            "UnderDisplayLight", "0"));

	/**
	 * Only "1" counts as calibrated; any other value makes onStop report a failure whatever the
	 * readings.
	 */
	private final String mIsLightCalibration = SystemProperties
			.get("persist.sys.als_cali_flag", "0");// light sensor calibration identification
	private final String mIsCCTCalibration = SystemProperties
			.get("persist.sys.cct_cali_flag", "0");// cct calibration identification
	private final String LIGHT_SENSOR_THRESHOLD = "persist.sys.light_threshold";
	private final String CCT_SENSOR_COEFFICIENT = "persist.sys.cct_coefficient";// cct sensor coefficient
	private Object mObject;
	/**
	 * Display text only: onStop checks hard-coded bounds that match these strings, so changing a
	 * range here needs the matching change there.
	 */
	private String mCalibrationRange = "[400, 600]";
	/**
	 * Written by the angle worker thread and stays 0 until it arrives; checkFinalValue polls it
	 * for up to 1.5 s.
	 */
	private float angleRange = 0;
    /**
     * Leak bounds drive both the shown range and the onStop check; the maximum becomes 40 for two
     * product models.
     */
    private int maximum_leak_value = 20;
	private int minimum_leak_value = 0;
    private long countTimeStart = 0;
    private long countTimeEnd = 0;
    private boolean angleTestShow = false;
	/**
	 * Running angle statistics; adcMinLight uses -1 as a "no sample yet" marker so the first
	 * reading seeds it.
	 */
	private float adcMaxLight=0;
	private float adcMinLight=-1;
	private int lightCounts=0; 
	private float adcLightAll=0;
    private boolean isWait = false;
    private EngineerVivoSensorTest mEngineerVivoSensorTest = null;
    private Thread mThread;
    /**
     * Keeps a second SaveDataThread from starting while one runs; SaveDataThread resets it at the
     * end, so a later angle event past two seconds starts another save.
     */
    private boolean isFinished = false;
    /**
     * Set by a back press so that onSensorChanged drops every later event.
     */
    private boolean isNeedStop = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.d(TAG, "onCreate");

		// Fullscreen with extra system UI visibility bits ORed onto the current ones, only on
		// devices with the LCM light sensor feature.
		if (AppFeature.BBK_LCM_LIGHT_SENSOR) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().getDecorView().setSystemUiVisibility(getWindow()
					.getDecorView()
					.getSystemUiVisibility() | 2 | 4 | 256 | 512 | 1024 | 4096);
		}
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		
		// instance
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

		// resource reference
		setContentView(R.layout.light_sensor_test_screen);
		mContentLayout = (RelativeLayout) findViewById(R.id.light_layout_root);
		lightLayout = (LinearLayout) findViewById(R.id.id_layout_light);
		cctLayout = (LinearLayout) findViewById(R.id.id_layout_cct);
		lightLayoutHide = (LinearLayout) findViewById(R.id.id_layout_light_hide);
		mTextLight = (TextView) findViewById(R.id.id_light);
		mTextLightValue = (TextView) findViewById(R.id.id_light_value);
		mLightRange = (TextView) findViewById(R.id.id_light_range);

		Intent intent = getIntent();
		testStr = intent.getStringExtra("key");
        LogUtil.d(TAG, "is_UnderDisplayLight is "+is_UnderDisplayLight);
		// With no key extra the default layout and views stay, the standard light sensor is used
		// and the range text stays "[400, 600]".
		if (testStr != null) {
			lightLayout.setVisibility(View.INVISIBLE);
			cctLayout.setVisibility(View.INVISIBLE);
			lightLayoutHide.setVisibility(View.VISIBLE);

			// Rebinds the three text views to the copies in the hidden layout, so every later
			// setText lands in the layout made visible above.
			mTextLight = (TextView) findViewById(R.id.id_light_hide);
			mTextLightValue = (TextView) findViewById(R.id.id_light_value_hide);
			mLightRange = (TextView) findViewById(R.id.id_light_range_hide);

			getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			// Brightness 0 is the default for every keyed mode; bright, leak and angle raise it to
			// full. An unknown key keeps brightness 0 and the default range.
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.screenBrightness = 0.0F;
			getWindow().setAttributes(lp);

			if (testStr.equals("dark")) {
				mTextLight.setText(getText(R.string.dark_light_sensor)
						+ "\n\n");
				lp.screenBrightness = 0.0F;
				getWindow().setAttributes(lp);
                mCalibrationRange = "[400, 600]";
				is_dark_support = true;
			} else if (testStr.equals("bright")) {
				mTextLight.setText(getText(R.string.bright_light_sensor)
						+ "\n\n");
				lp.screenBrightness = 1.0F;
				getWindow().setAttributes(lp);
				findViewById(R.id.light_layout_root).setBackgroundColor(
						Color.WHITE);
				mTextLight.setTextColor(Color.BLACK);
				mTextLightValue.setTextColor(Color.BLACK);
				mLightRange.setTextColor(Color.BLACK);
                mCalibrationRange = "[-20, 20]";
				mContentLayout.setBackgroundColor(Color.WHITE);
				is_dark_support = true;
			} else if (testStr.equals("top")) {
				lp.screenBrightness = 0.0F;
				getWindow().setAttributes(lp);
				mTextLight.setText(getText(R.string.top_light_sensor)
						+ "\n\n");
                mCalibrationRange = "[400, 600]";
			} else if (testStr.equals("leak")) {
				lp.screenBrightness = 1.0F;
				getWindow().setAttributes(lp);
				mTextLight.setText(getText(R.string.light_sensor_leak)
						+ "\n\n");
                if (AppFeature.getProductModel().contains("PD1813D") || AppFeature.getProductModel().contains("PD1813B")) {
                	maximum_leak_value = 40;
                }
                // Produces "[0, 20]", or "[0, 40]" on the two listed models.
                mCalibrationRange = "[" + minimum_leak_value + ", " + maximum_leak_value + "]";
			} else if (testStr.equals("angle")) {
				lp.screenBrightness = 1.0F;
				getWindow().setAttributes(lp);
				mTextLight.setText(getText(R.string.light_sensor_angle));
				mLightRange.setVisibility(View.GONE);
            }

			if (AppFeature.BBK_DOUBLE_LCM) {
				LIGHT_SENSOR_TYPE = 66553;
			}
		}
		mObject = new Object();
		// The pass range is shown only on a calibrated device; otherwise a not-calibrated message
		// replaces it.
		if (mIsLightCalibration.equals("1")) {
			mLightRange.setText(getString(R.string.light_calibration_range) + mCalibrationRange);
		} else {
			mLightRange.setText(R.string.light_not_calibration);
		}

		LogUtil.d(TAG, "mIsLightCalibration:" + mIsLightCalibration
				+ " mIsCCTCalibration:" + mIsCCTCalibration);
	}

	@Override
	protected void onStart() {
		super.onStart();
		LogUtil.d(TAG, "onStart");

		// Re-read on every start; a non-numeric property value makes Float.parseFloat throw
		// NumberFormatException.
		lightCalibrationValue = Float.parseFloat(SystemProperties.get(
				LIGHT_SENSOR_THRESHOLD, "500"));
		LogUtil.d(TAG, "lightCalibrationValue:" + lightCalibrationValue);

		LogUtil.d(TAG, "registerListener LIGHT_SENSOR_TYPE:" + LIGHT_SENSOR_TYPE);
		// The registration result is only logged; the test goes on even if no sensor of this type
		// exists.
		boolean registerResult = sensorManager.registerListener(this, sensorManager
				.getDefaultSensor(LIGHT_SENSOR_TYPE),
				SensorManager.SENSOR_DELAY_NORMAL);
		LogUtil.d(TAG, "register result:" + registerResult);
        // Reset on every start, so angle mode's one- and two-second gates count from the latest
        // onStart.
        countTimeStart = System.currentTimeMillis();
        if ("angle".equals(testStr)) {
            // Queries the vendor test service on a separate thread and stores the first test value
            // as angleRange. If no service instance exists, the activity finishes.
            mThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    mEngineerVivoSensorTest = EngineerVivoSensorTest.getInstance();
                    if (mEngineerVivoSensorTest == null) {
                        LogUtil.d(TAG, "mEngineerVivoSensorTest is null");
                        finish();
                        return;
                    }
                    EngineerSensorTestResult resultLight = new EngineerSensorTestResult();
                    int[] arg1 = {1};
                    float[] lightTestVal = new float[3];
                    float[] lightDefBase = new float[3];
                    float[] lightMinBase = new float[3];
                    float[] lightMaxBase = new float[3];

                    mEngineerVivoSensorTest.engineerVivoSensorTest(EngineerVivoSensorTest.ALS_GET_ANGLE_LIGHT_PARA, resultLight, arg1, 1);

                    resultLight.getAllTestResult(lightTestVal, lightDefBase, lightMinBase, lightMaxBase);
                    angleRange = lightTestVal[0];
                    LogUtil.d(TAG, "angleRange: " + angleRange);
                }

            });
            mThread.start();
        }

	}

	@Override
	protected void onPause() {
		super.onPause();
		LogUtil.d(TAG, "onPause");
	}

	@Override
	protected void onResume() {
		super.onResume();
		LogUtil.d(TAG, "onResume");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogUtil.d(TAG, "onDestroy");
	}

	@Override
	protected void onStop() {
		// Unregistering first stops further events from changing displayCalibrationValue while it
		// is judged.
		sensorManager.unregisterListener(this);
		LogUtil.d(TAG, "onStop");

		LogUtil.d(TAG, "displayCalibrationValue:" + displayCalibrationValue);

		// Bright passes in [-20, 20] and leak in [minimum, maximum]; every other mode, including
		// none, passes in [400, 600]. Example: a reading of 480 with threshold 500 gives 480,
		// which passes.
		if (mIsLightCalibration.equals("1")) {
			if (testStr != null && testStr.equals("bright")) {
				if (displayCalibrationValue <= 20 && displayCalibrationValue >= -20) {
					EngineerTestBase.returnResult(this, true, true);
				} else {
					EngineerTestBase.returnResult(this, true, false);
				}
			} else if (testStr != null && testStr.equals("leak")) {
                if (displayCalibrationValue <= maximum_leak_value && displayCalibrationValue >= minimum_leak_value) {
					EngineerTestBase.returnResult(this, true, true);
				} else {
					EngineerTestBase.returnResult(this, true, false);
				}
            } else {
                if (displayCalibrationValue <= 600 && displayCalibrationValue >= 400) {
                    EngineerTestBase.returnResult(this, true, true);
                } else {
                    EngineerTestBase.returnResult(this, true, false);
                }
            }
		} else {
			LogUtil.d(TAG, "light sensor not Calibration!");
			EngineerTestBase.returnResult(this, true, false);
		}
		super.onStop();
	}
	/**
	 * Writes the angle summary to two property stores, reads the first back to confirm it and
	 * reports the result from this background thread.
	 */
	private class SaveDataThread extends Thread {
		private String _value;

		public SaveDataThread(String value) {
			_value = value;
		}

		@Override
		public void run() {
			PropertiesUtil util = PropertiesUtil.getCommonInstance("/data/vendor/engineermode", "light_sensor");
				util.writeString("angle_key", _value);
			LogUtil.d(TAG, "engleText:" + _value +",Final"+displayCalibrationValue);
            PropertiesUtil.getLastInstance().writeString("angle_light_sensor", _value);

			// A read-back that differs from what was written reports failure without checking the
			// value.
			if (util.readString("angle_key", "").equals(_value)) {
				// checkFinalValue may sleep up to 1.5 s, which happens on this thread rather than
				// the UI thread.
				EngineerTestBase.returnResult(LightSensorTestAfterSale.this, true, checkFinalValue(displayCalibrationValue));
			} else {
				EngineerTestBase.returnResult(LightSensorTestAfterSale.this, true, false);
			}
            isFinished = false;
            LogUtil.d(TAG, "isFinished:" + isFinished);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
        if (isNeedStop) {
            return;
        }
        String sensorTypeLight = event.sensor.getType() + "";
        LogUtil.d(TAG, "type: " + sensorTypeLight);
		// Serializes event handling on the activity's monitor.
		synchronized (LightSensorTestAfterSale.this) {
			float adcLight = 0f;
			float adcCCT = 0f;
			if (event.sensor.getType() == LIGHT_SENSOR_TYPE) {
            	lightCounts = lightCounts+1;
                countTimeEnd = System.currentTimeMillis();
                // Both values[0] and values[1] are read for every event, so the sensor must
                // deliver at least two values.
                adcLight = event.values[0];// adc_light
                adcCCT = event.values[1];// adc_cct
                if (testStr != null && testStr.equals("angle") && is_UnderDisplayLight) {
                    adcLight = adcCCT;
                }
            	/*for AngleTest*/
            	adcLightAll = adcLightAll + adcLight;
            	// Min and max are taken here, before top, dark or bright modes switch adcLight to
            	// the second channel.
            	if(adcMinLight == -1){
            		 adcMinLight = adcLight;
            	}
            	if(adcLight > adcMaxLight){
            		adcMaxLight = adcLight;
            	}
            	if(adcLight < adcMinLight){
            		adcMinLight = adcLight;
            	}
                // In top mode both the shown reading and the calibration value use the second
                // channel.
                if (testStr != null && testStr.equals("top")) {
					adcLight = event.values[1];// cct
				}
				if (is_dark_support) {
					adcLight = event.values[1];// cct
					adcCCT = event.values[0];// light 
					// Dark and bright show the second channel but calibrate from the first.
					// Example: values[0]=480, threshold 400 gives 480*500/400 = 600; the int cast
					// truncates toward zero.
					displayCalibrationValue = (int) (adcCCT * 500 / lightCalibrationValue);
				} else {
                    displayCalibrationValue = (int) (adcLight * 500 / lightCalibrationValue);
                }
                    String sensorName = event.sensor.getName();
				LogUtil.d(TAG, "sensorName: " + sensorName);
                // This branch is checked before the dark/bright one, so it wins even in those
                // modes. Its final value adds a 1.29 factor for display only. Example: reading 400
                // with threshold 500 shows calibration 400 and final 516.
                if (sensorName.startsWith("APDS9920")) {
                    mTextLightValue.setText(getString(R.string.current_value) + Float.toString(adcLight)
                    + "\n" + getString(R.string.calibration_value) + displayCalibrationValue
                    + "\n" + getString(R.string.final_value) + (int) ((adcLight * 500 * 1.29F) / lightCalibrationValue));
                } else if (is_dark_support) {
                    mTextLightValue.setText(getString(R.string.current_value) + Float.toString(adcLight)
                            + "\n" + getString(R.string.compensation_value) + Float.toString(adcCCT)
                            + "\n" + getString(R.string.calibration_value) + displayCalibrationValue
                            + "\n" + getString(R.string.final_value) + displayCalibrationValue);
                } else if (testStr != null && testStr.equals("angle")) {
                    // Angle mode shows stats only after one second of events and saves after two;
                    // lightCounts is at least 1 here, so the average never divides by zero.
                    if (countTimeEnd - countTimeStart > 1000) {
                        mTextLightValue.setText( getString(R.string.current_value) + Float.toString(adcLight)
                                + "\n" + getString(R.string.current_value_max) + Float.toString(adcMaxLight)
                                + "\n" + getString(R.string.current_value_min) + Float.toString(adcMinLight)
                                + "\n" + getString(R.string.current_value_average) + Float.toString(adcLightAll / lightCounts)
                                + "\n" + getString(R.string.calibration_value) + displayCalibrationValue
                                + "\n" + getString(R.string.final_value) + displayCalibrationValue);
                        // Semicolon-separated key:value summary; Cal and Final always hold the
                        // same number.
                        String engleText = "Max:" + Float.toString(adcMaxLight) + ";Min:" + Float.toString(adcMinLight) + ";Ave:"
                                + Float.toString(adcLightAll / lightCounts)  + ";Cur:" + Float.toString(adcLight) + ";Cal:" + displayCalibrationValue + ";Final:" + displayCalibrationValue + ";";
                        if (countTimeEnd - countTimeStart > 2000) {
                            if (!isFinished) {
                                new SaveDataThread(engleText).start();
                                isFinished = true;
                            }
                        }
                    }
                } else {
                    // Default display for modes with no special branch, including no key.
                    mTextLightValue.setText(getString(R.string.current_value) + Float.toString(adcLight)
                            + "\n" + getString(R.string.calibration_value) + displayCalibrationValue
                            + "\n" + getString(R.string.final_value) + displayCalibrationValue);
                }
			}
		}

	}

    /**
     * The pass floor depends on platform and model: 100 for the first group, 112 for the second,
     * and otherwise the angleRange from the worker thread. If angleRange is still 0 after the
     * wait, any value of 0 or more passes.
     */
    private boolean checkFinalValue(int finalValue) {
        String product_model = AppFeature.getProductModel();
        String platForm = AppFeature.getPlatform();
        boolean testResult = true;
        if (platForm.equals("SM6150") || platForm.equals("MTK6765") || product_model.contains("PD1824") || platForm.equals("MTK6768")
                || product_model.contains("PD1914") || product_model.contains("PD1921") || platForm.equals("SM7150")) {
            if (finalValue < 100) {
                testResult = false;
            }
        } else if (platForm.equals("SM6125") || product_model.contains("PD1936") || product_model.startsWith("PD1938")) {
            if (finalValue < 112) {
                testResult = false;
            }
        } else {
            // wait up to 1.5 s for the angle range from the sensor test thread
            int i = 3;
            while (i > 0 && angleRange == 0) {
                i--;
                SystemClock.sleep(500);
            }
            LogUtil.d(TAG, "angleRange final: " + angleRange);
            // Example: angleRange 85.5 with final value 90 passes; 80 fails.
            if (finalValue < angleRange) {
                testResult = false;
            }
        }
        return testResult;
    }

    @Override
    public void onBackPressed() {
        // The flag is set before the activity starts finishing, so events that arrive meanwhile
        // are dropped.
        isNeedStop = true;
        super.onBackPressed();
    }
}
