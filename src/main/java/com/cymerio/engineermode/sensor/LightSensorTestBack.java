/*
 * Runs the same calibration-range test as the main light sensor screen, but on a second light
 * sensor type with its own calibration flag and threshold properties. onCreate points the static
 * flag and threshold key at those properties. onResume reads the threshold and registers the
 * listener. onSensorChanged converts each reading to a calibrated value. onPause unregisters and
 * reports pass when that value is in 400 to 600 on a calibrated device, fail otherwise.
 */
package com.cymerio.engineermode.sensor;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.SystemProperties;
import android.view.WindowManager;
import android.widget.TextView;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.EngineerTestBase;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;

public class LightSensorTestBack extends Activity implements SensorEventListener {

	private final String TAG = "LightSensorTestBack";
	/**
	 * Static, so the value is shared by all instances; onCreate replaces it with the second
	 * sensor's flag before onPause reads it.
	 */
	private static String mIsLightCalibration = SystemProperties.get(
            "persist.sys.als_cali_flag", "0");
	private int LIGHT_SENSOR_TYPE = 5;
	private SensorManager sensorManager = null;
	private TextView mTextLight;
	private TextView mTextLightValue;
	private TextView mLightRange = null;

	private int displayCalibrationValue = 0;
	private float lightCalibrationValue;

	private boolean is_dark_support = false;

	private String mCalibrationRange = "[400, 600]";
	/**
	 * Also static and reassigned in onCreate, which must run before onResume uses it to read the
	 * threshold.
	 */
	private static String LIGHT_SENSOR_THRESHOLD = "persist.sys.light_threshold";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (AppFeature.BBK_LCM_LIGHT_SENSOR) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		setContentView(R.layout.light_sensor_test_screen);
		mTextLight= (TextView)findViewById(R.id.id_light);
		mTextLightValue = (TextView)findViewById(R.id.id_light_value);
		mLightRange = (TextView)findViewById(R.id.id_light_range);
		// Fixed sensor type of the second light sensor; events of any other type are ignored.
		LIGHT_SENSOR_TYPE = 66551;
		mIsLightCalibration = SystemProperties.get("persist.sys.als_cali_flag_b", "0");
		LIGHT_SENSOR_THRESHOLD = "persist.sys.light_threshold_b";
		if(mIsLightCalibration.equals("1")) {
			mLightRange.setText(getString(R.string.light_calibration_range) + mCalibrationRange);
		} else {
			mLightRange.setText(R.string.light_not_calibration);
		}

		LogUtil.d(TAG, "mIsLightCalibration:" + mIsLightCalibration);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Read on every resume, defaulting to 500 so that the conversion below leaves readings
		// unchanged.
		lightCalibrationValue = Float.parseFloat(SystemProperties.get(LIGHT_SENSOR_THRESHOLD, "500"));
		LogUtil.d(TAG, "lightCalibrationValue:" + lightCalibrationValue);
		LogUtil.d(TAG, "registerListener LIGHT_SENSOR_TYPE:" + LIGHT_SENSOR_TYPE);
		sensorManager.registerListener(this,sensorManager.getDefaultSensor(LIGHT_SENSOR_TYPE), SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	protected void onPause() {
		sensorManager.unregisterListener(this);
		LogUtil.d(TAG, "displayCalibrationValue:" + displayCalibrationValue);
		if (mIsLightCalibration.equals("1")) {
			if (displayCalibrationValue <= 600 && displayCalibrationValue >= 400) {
				EngineerTestBase.returnResult(this, true, true);
			} else {
				EngineerTestBase.returnResult(this, true, false);
			}
		} else {
			LogUtil.d(TAG, "light sensor not Calibration!");
			EngineerTestBase.returnResult(this, true, false);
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
		synchronized (this) {
			if (event.sensor.getType() == LIGHT_SENSOR_TYPE) {
				float adcLight = event.values[0];
				float adcCCT = event.values[1];
				if (is_dark_support) {
					adcLight = event.values[1];
					adcCCT = event.values[0];
					// In this mode the two event values swap roles, and the calibrated value is
					// taken from the first value.
					displayCalibrationValue = (int) (adcCCT * 500/lightCalibrationValue);

				} else {
					// Inverse of the main screen's scaling, for example raw 440 with threshold 550
					// gives 440·500/550 = 400, just inside the passing range.
					displayCalibrationValue = (int) (adcLight * 500/lightCalibrationValue);
				}
				String sensorName =event.sensor.getName();
				LogUtil.d(TAG, "sensorName: " + sensorName);

				if (is_dark_support) {
					mTextLightValue.setText(getString(R.string.current_value) + Float.toString(adcLight) + "\n"
							+ getString(R.string.compensation_value) + Float.toString(adcCCT) + "\n"
							+ getString(R.string.calibration_value) + displayCalibrationValue + "\n"
							+ getString(R.string.final_value) + displayCalibrationValue);
				} else {
					mTextLightValue.setText(getString(R.string.current_value) + Float.toString(adcLight) + "\n"
							+ getString(R.string.calibration_value) + displayCalibrationValue + "\n"
							+ getString(R.string.final_value) + displayCalibrationValue);
				}
			}
		}
	}
}
