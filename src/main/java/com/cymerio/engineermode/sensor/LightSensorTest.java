/*
 * Runs a factory light-sensor test screen whose mode comes from the optional "key" intent extra:
 * dark, bright, top, leak or angle, with no extra giving the plain test. onCreate picks the
 * layout, screen brightness and pass range for the mode. onStart registers for sensor events, and
 * in angle mode also starts a thread that fetches a lower limit into angleRange. onSensorChanged
 * keeps the latest reading in displayCalibrationValue and updates running statistics. onPause
 * reports pass or fail from that reading; in angle mode SaveDataThread also stores a summary and
 * reports once through checkFinalValue.
 */
package com.cymerio.engineermode.sensor;

import android.app.Activity;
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
import com.cymerio.engineermode.utils.SystemUtil;
import com.quaveria.EngineerSensorTestResult;
import com.quaveria.EngineerVivoSensorTest;

public class LightSensorTest extends Activity implements SensorEventListener {

	private final String TAG = "LightSensorTest";
	/**
	 * Starts as 5, Android's light sensor type constant; onCreate switches it to another type on
	 * double-LCM builds when a mode extra is given.
	 */
	private int LIGHT_SENSOR_TYPE = 5;
	private SensorManager sensorManager = null;
	private TextView mTextLight;
	private TextView mTextLightValue;
	private TextView mLightRange = null;
	private LinearLayout lightLayout;
	private LinearLayout cctLayout;
	private LinearLayout lightLayoutHide;

	/**
	 * Latest raw values[0] reading, truncated to int; onPause and SaveDataThread judge pass or
	 * fail from it.
	 */
	private int displayCalibrationValue = 0;
	/**
	 * Threshold read from a system property in onStart (default 500); readings are scaled by
	 * threshold/500.
	 */
	private float lightCalibrationValue;	

	/**
	 * Set only for the dark and bright modes, which swap which event value is shown as the current
	 * value and which as compensation.
	 */
	private boolean is_dark_support = false;
	private boolean is_UnderDisplayLight = "1".equals(FtFeature.getFeatureAttribute(
                "vivo.hardware.sensorconfig", "UnderDisplayLight", "0"));

	private final String mIsLightCalibration = SystemProperties.get(
            "persist.sys.als_cali_flag", "0");
	private final String mIsCCTCalibration = SystemProperties.get(
            "persist.sys.cct_cali_flag", "0");
	private final String LIGHT_SENSOR_THRESHOLD ="persist.sys.light_threshold";
	private final String CCT_SENSOR_COEFFICIENT ="persist.sys.cct_coefficient";

	/**
	 * Text shown beside the calibration label only; the checks in onPause use their own literal
	 * bounds.
	 */
	private String mCalibrationRange = "[400, 600]";
	/**
	 * Lower limit for the angle check, filled in by the thread started in onStart; 0 means it has
	 * not arrived yet.
	 */
	private float angleRange = 0;
	/**
	 * Upper bound for the leak mode, raised to 40 on two product models in onCreate and used both
	 * for display and in onPause.
	 */
	private int maximum_leak_value = 20;
	private int minimum_leak_value = 0;

	/**
	 * Set when the listener is registered; onSensorChanged compares event times against it to
	 * delay the angle display by 1 s and the save by 2 s.
	 */
	private long countTimeStart = 0;
	private long countTimeEnd = 0;

	private boolean angleTestShow = false;
	private float adcMaxLight = 0;
	/**
	 * -1 marks that no sample has been seen yet, so the first sample becomes the minimum.
	 */
	private float adcMinLight = -1;
	private int lightCounts = 0;
	private float adcLightAll = 0;
	private boolean isWait = false;

	private EngineerVivoSensorTest mEngineerVivoSensorTest = null;
	private Thread mThread;
	private Object mObject;
	private RelativeLayout mContentLayout;
	private String testStr;
	/**
	 * Stops the angle summary being saved again on later events while a save is pending;
	 * SaveDataThread clears it when done.
	 */
	private boolean isFinished = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.d(TAG, "onCreate add LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES");
		// On builds with the light sensor under the LCD, the window goes full screen with
		// immersive flags so the whole panel is lit uniformly.
		if (AppFeature.BBK_LCM_LIGHT_SENSOR) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			int uiFlags = getWindow().getDecorView().getSystemUiVisibility();
			uiFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
							View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
							View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
	                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
							View.SYSTEM_UI_FLAG_FULLSCREEN |
							View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
							View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			getWindow().getDecorView().setSystemUiVisibility(uiFlags);
		}
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		setContentView(R.layout.light_sensor_test_screen);
		mContentLayout = (RelativeLayout) findViewById(R.id.light_layout_root);
		lightLayout = (LinearLayout) findViewById(R.id.id_layout_light);
		cctLayout = (LinearLayout) findViewById(R.id.id_layout_cct);
		lightLayoutHide = (LinearLayout) findViewById(R.id.id_layout_light_hide);
		 mTextLight= (TextView)findViewById(R.id.id_light);
		 mTextLightValue = (TextView)findViewById(R.id.id_light_value);
		 mLightRange = (TextView)findViewById(R.id.id_light_range);
		Intent intent = getIntent();
		testStr = intent.getStringExtra("key");
		LogUtil.d(TAG, "is_UnderDisplayLight is "+is_UnderDisplayLight +",testStr = "+testStr);
		// With a mode extra the visible layouts are hidden and the three text fields are re-bound
		// to the hidden-layout views, so every later setText goes there.
		if (testStr != null) {
             lightLayout.setVisibility(View.INVISIBLE);
             cctLayout.setVisibility(View.INVISIBLE);
			 lightLayoutHide.setVisibility(View.VISIBLE);
			 mTextLight= (TextView)findViewById(R.id.id_light_hide);
		         mTextLightValue = (TextView)findViewById(R.id.id_light_value_hide);
		         mLightRange = (TextView)findViewById(R.id.id_light_range_hide);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
					 WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
			android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
			// Brightness 0 is the default for all modes; bright, leak and angle raise it to 1.0
			// below.
			lp.screenBrightness = 0.0f;
			getWindow().setAttributes(lp);
			if (testStr.equals("dark")) {
				mTextLight.setText(getText(R.string.dark_light_sensor) + "\n\n");
				lp.screenBrightness = 0.0f;
				getWindow().setAttributes(lp);
				mCalibrationRange = "[400, 600]";
				is_dark_support = true;
			} else if (testStr.equals("bright")) {
				mTextLight.setText(getText(R.string.bright_light_sensor) + "\n\n");
				lp.screenBrightness = 1.0f;
				getWindow().setAttributes(lp);
				findViewById(R.id.light_layout_root).setBackgroundColor(Color.WHITE);
				mTextLight.setTextColor(Color.BLACK);
				mTextLightValue.setTextColor(Color.BLACK);
				mLightRange.setTextColor(Color.BLACK);
				// Only a label; onPause applies the same -20 to 20 bounds for this mode.
				mCalibrationRange = "[-20, 20]";
				mContentLayout.setBackgroundColor(Color.WHITE);
				is_dark_support = true;
			} else if (testStr.equals("top")) {
				 lp.screenBrightness = 0.0f;
				getWindow().setAttributes(lp);
				 mTextLight.setText(getText(R.string.top_light_sensor) + "\n\n");
				 mCalibrationRange = "[400, 600]";
			} else if (testStr.equals("leak")) {
                 lp.screenBrightness = 1.0f;
				getWindow().setAttributes(lp);
				mTextLight.setText(getText(R.string.light_sensor_leak) + "\n\n");
				// Leak limit example: on these models a reading of 30 passes (0 ≤ 30 ≤ 40); on
				// others the upper bound stays 20 and it fails.
				if (AppFeature.getProductModel().contains("PD1813D") || AppFeature.getProductModel().contains("PD1813B")) {
					maximum_leak_value = 40;
				}
                mCalibrationRange = "["+minimum_leak_value+", "+maximum_leak_value+"]";
			} else if (testStr.equals("angle")) {
                 lp.screenBrightness = 1.0f;
				getWindow().setAttributes(lp);
				 mTextLight.setText(getText(R.string.light_sensor_angle));
                 mLightRange.setVisibility(View.GONE);
			}
			if (AppFeature.BBK_DOUBLE_LCM) {
                LIGHT_SENSOR_TYPE = 66553;
			}
		}

         mObject =new Object();
		 // The property is "1" only on calibrated devices; otherwise the range is replaced by a
		 // not-calibrated note.
		 if(mIsLightCalibration.equals("1")) {
				mLightRange.setText(getString(R.string.light_calibration_range) + mCalibrationRange);
		} else {
			mLightRange.setText(R.string.light_not_calibration);
		}

		LogUtil.d(TAG, "mIsLightCalibration:" + mIsLightCalibration + " mIsCCTCalibration:" + mIsCCTCalibration);
	}

	@Override
	protected void onStart() {
		super.onStart();
		LogUtil.d(TAG, "onStart");

		// Re-read each time the activity starts, so a threshold changed while the screen was
		// stopped takes effect.
		lightCalibrationValue = Float.parseFloat(SystemProperties.get(LIGHT_SENSOR_THRESHOLD, "500"));

		LogUtil.d(TAG, "lightCalibrationValue:" + lightCalibrationValue);
		LogUtil.d(TAG, "registerListener LIGHT_SENSOR_TYPE:" + LIGHT_SENSOR_TYPE);

		boolean res = sensorManager.registerListener(this,
				sensorManager.getDefaultSensor(LIGHT_SENSOR_TYPE), SensorManager.SENSOR_DELAY_NORMAL);
		LogUtil.d(TAG, "register result:" + res);
		countTimeStart = System.currentTimeMillis();
		// The angle limit comes from a blocking call, so it is fetched off the UI thread;
		// checkFinalValue waits for it.
		if ("angle".equals(testStr)) {
			 mThread = new Thread(new Runnable() {
				@Override
				public void run() {
					mEngineerVivoSensorTest = EngineerVivoSensorTest.getInstance();
					if (mEngineerVivoSensorTest == null) {
						LogUtil.d(TAG, "mEngineerVivoSensorTest is null");
						// Without the test helper the activity closes from this worker thread.
						finish();
						return;
					}
				EngineerSensorTestResult mDetailsResultLight = new EngineerSensorTestResult();
				int[] lightTestFlag = {1};
				float[] lightTestVal = new float[3];
				float[] lightDefBase = new float[3];
				float[] lightMinBase = new float[3];
				float[] lightMaxBase = new float[3];
				mEngineerVivoSensorTest.engineerVivoSensorTest(
												EngineerVivoSensorTest.ALS_GET_ANGLE_LIGHT_PARA,
												mDetailsResultLight,
												lightTestFlag,
												1);
				mDetailsResultLight.getAllTestResult(lightTestVal, lightDefBase, lightMinBase, lightMaxBase);
				// Only the first test value is used, as the lower limit for the final reading.
				angleRange = lightTestVal[0];
				LogUtil.d(TAG, "angleRange: " + angleRange);
				}
			});
			mThread.start();
		}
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
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogUtil.d(TAG, "onDestroy");
	}

	@Override
	protected void onPause() {
		// Listener is dropped before judging, so displayCalibrationValue no longer changes while
		// the result is reported.
		sensorManager.unregisterListener(this);
		LogUtil.d(TAG, "onPause");
		LogUtil.d(TAG, "displayCalibrationValue:" + displayCalibrationValue);
		// Uncalibrated devices always report failure, whatever the reading.
		if (!mIsLightCalibration.equals("1")) {
			LogUtil.d(TAG, "light sensor not Calibration!");
			EngineerTestBase.returnResult(this, true, false);
		} else {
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
				// Dark, top, angle and the no-extra case all use 400 to 600, for example 450
				// passes and 380 fails.
				if (displayCalibrationValue <= 600 && displayCalibrationValue >= 400) {
					EngineerTestBase.returnResult(this, true, true);
				} else {
					EngineerTestBase.returnResult(this, true, false);
				}
			}
		}
		super.onPause();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		/* 当传感器的精度发生改变时 */
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		LogUtil.d(TAG, "type: " + event.sensor.getType());
		// Sensor callbacks and the statistics fields are guarded by the activity lock.
		synchronized (this) {
			if (event.sensor.getType() == LIGHT_SENSOR_TYPE) {
				lightCounts ++;
				countTimeEnd = System.currentTimeMillis();
				float adcCCT = event.values[1];
				float adcLight = event.values[0];
				// Scaling example: threshold 550 and raw 400 give 550·400/500 = 440; the default
				// 500 leaves the value unchanged.
				adcLight = lightCalibrationValue * adcLight / 500;
				displayCalibrationValue = (int) event.values[0];
				// On under-display sensors the angle statistics use the second event value instead
				// of the scaled first value.
				if (testStr != null && testStr.equals("angle") && is_UnderDisplayLight) {
					adcLight = adcCCT;
				}
				adcLightAll += adcLight;
				if (adcMinLight == -1) {
					adcMinLight = adcLight;
				}
				if (adcLight > adcMaxLight) {
					adcMaxLight = adcLight;
				}
				if (adcLight < adcMinLight) {
					adcMinLight = adcLight;
				}
				// From here adcLight is only the value shown; the min, max and sum above have
				// already been updated.
				if (testStr != null && testStr.equals("top")) {
					adcLight = event.values[1];
				}
				if (is_dark_support) {
					adcCCT = lightCalibrationValue * event.values[0] / 500;
					adcLight = event.values[1];
				}
				String sensorName =event.sensor.getName();
				LogUtil.d(TAG, "sensorName: " + sensorName);
				// For sensors whose name has this prefix the final value is rescaled, for example
				// current 100 with threshold 500 shows 100·500·1.29/500 = 129.
				if (sensorName.startsWith("APDS9920")) {
                	mTextLightValue.setText(getString(R.string.current_value) + Float.toString(adcLight) + "\n"
							+ getString(R.string.calibration_value) + displayCalibrationValue + "\n"
							+ getString(R.string.final_value) + (int)(adcLight * 500 * 1.29f / lightCalibrationValue));
				} else {
					if (is_dark_support) {
						mTextLightValue.setText(getString(R.string.current_value) + Float.toString(adcLight) + "\n"
								+ getString(R.string.compensation_value) + Float.toString(adcCCT) + "\n"
								+ getString(R.string.calibration_value) + displayCalibrationValue + "\n"
								+ getString(R.string.final_value) + displayCalibrationValue);
					} else if (testStr != null && testStr.equals("angle")) {
						// Readings in the first second after registration are counted but not
						// shown, so the statistics settle first.
						if (countTimeEnd - countTimeStart > 1000) {
							mTextLightValue.setText(getString(R.string.current_value) + Float.toString(adcLight) + "\n"
									+ getString(R.string.current_value_max) + Float.toString(adcMaxLight) + "\n"
									+ getString(R.string.current_value_min) + Float.toString(adcMinLight) + "\n"
									+ getString(R.string.current_value_average) + Float.toString(adcLightAll / lightCounts) + "\n"
									+ getString(R.string.calibration_value) + displayCalibrationValue + "\n"
									+ getString(R.string.final_value) + displayCalibrationValue);
							String engleText = "Max" + ":" + Float.toString(adcMaxLight) + ";"
									+ "Min" + ":" + Float.toString(adcMinLight) + ";"
									+ "Ave" + ":" + Float.toString(adcLightAll / lightCounts) + ";"
									+ "Cur" + ":" + Float.toString(adcLight) + ";"
									+ "Cal" + ":" + displayCalibrationValue + ";"
									+ "Final" + ":" + displayCalibrationValue + ";";
							// The summary is saved once, on the first event after 2 s, on a
							// separate thread so file and property writes stay off the sensor
							// callback.
							if (countTimeEnd - countTimeStart > 2000 && !isFinished) {
								new SaveDataThread(engleText).start();
								isFinished = true;
							}
						}
					} else {
						mTextLightValue.setText(getString(R.string.current_value) + Float.toString(adcLight) + "\n"
								+ getString(R.string.calibration_value) + displayCalibrationValue + "\n"
								+ getString(R.string.final_value) + displayCalibrationValue);
					}
				}
			}
		}
	}

	/* 检查最终值是否达到对应平台/机型的下限 */
	private boolean checkFinalValue(int adcFinally)
	{
		String modelStr = AppFeature.getProductModel();
		String platform = AppFeature.getPlatform();
		boolean result = true;
        if (platform.equals("SM6150") || platform.equals("MTK6765") || modelStr.contains("PD1824")
            || platform.equals("MTK6768") || modelStr.contains("PD1914") || modelStr.contains("PD1921")
            || platform.equals("SM7150")) {
            if (adcFinally < 100) {
                result = false;
            }
        } else if (modelStr.contains("PD1936") || modelStr.startsWith("PD1938")) {
			if (adcFinally < 112) {
				result = false;
			}
		} else {
			// Waits up to three times 500 ms for the background fetch; if angleRange is still 0
			// any non-negative reading passes.
			int retry = 3;
			while(retry > 0 && angleRange == 0) {
				retry--;
				SystemClock.sleep(500);
			}
			LogUtil.d(TAG, "angleRange final: " + angleRange);
			if (adcFinally < angleRange) {
				result = false;
			}
		}
        return result;
	}

	/**
	 * Writes the angle summary to two property stores and reports the test result from it.
	 */
	private class SaveDataThread extends Thread {
		private String _value;
		public SaveDataThread(String value) {
			_value = value;
		}

		public void run() {
		    PropertiesUtil mProperties = PropertiesUtil.getCommonInstance("/data/vendor/engineermode", "light_sensor");
			mProperties.writeString("angle_key", _value);
			LogUtil.d(TAG, "engleText:" + _value + "," + "Final" + displayCalibrationValue);
			PropertiesUtil.getLastInstance().writeString("angle_light_sensor", _value);
			// Reading the value back confirms the write; only then is the status property set to
			// "1" and the final reading checked against its limit.
			if (mProperties.readString("angle_key", "").equals(_value)) {
				SystemUtil.setSystemProperty("persist.sys.lgt_sns_angle_status", "1");
				EngineerTestBase.returnResult(LightSensorTest.this, true, checkFinalValue(displayCalibrationValue));
			} else {
				SystemUtil.setSystemProperty("persist.sys.lgt_sns_angle_status", "0");
				EngineerTestBase.returnResult(LightSensorTest.this, true, false);
			}
			// Clears the guard once both result and status have been written.
			isFinished = false;
			LogUtil.d(TAG, "isFinished:" + isFinished);
		}
    }
}
