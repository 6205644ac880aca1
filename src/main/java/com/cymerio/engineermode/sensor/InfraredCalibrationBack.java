/*
 * Runs a proximity (infrared) calibration screen that uses the "_b" property keys and the PROX_B_*
 * sensor test commands. While the activity is resumed, a runnable polls raw sensor data through
 * mHandler every 200 ms. Pressing the button starts a worker thread that runs a calibration test
 * and may read offset data. It passes the results to AppFeature.sendMessage and, if that reply is
 * accepted, writes the base value to the sensor and to system properties. The worker never touches
 * views: it posts MSG_* codes that the main-thread Handler turns into text, a pass/fail result and
 * a re-enabled button, while the static flagCali pauses polling during calibration or pause.
 */
package com.cymerio.engineermode.sensor;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.EngineerTestBase;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;
import com.quaveria.EngineerSensorTestResult;
import com.quaveria.EngineerVivoSensorTest;

/**
 * @memo 红外校准模块，实现红外校准功能。
 */
public class InfraredCalibrationBack extends Activity {

	private static final String TAG = "InfraredCalibrationBack";
	/**
	 * Every path of calibration() sends exactly one outcome code (NV_ERROR, CABLI_OK, CABLI_FAIL
	 * or WRITE_FAIL) followed by MSG_FLEASH_UI; only the polling runnable sends MSG_UPDATE_DATA.
	 */
	private static final int MSG_NV_ERROR = 0;
	private static final int MSG_CABLI_OK = 1;
	private static final int MSG_CABLI_FAIL = 2;
	private static final int MSG_WRITE_FAIL = 3;
	private static final int MSG_FLEASH_UI = 4;
	private static final int MSG_UPDATE_DATA = 5;

	public static final int GESTURE_CALI_TEST = 42;
	public static final int GESTURE_CALI_STATUS = 43;

	/**
	 * These keys are static but not final because onCreate replaces each with its "_b" name before
	 * any property is read or written.
	 */
	private static String BASE_THRESHOLD_SENSOR = "persist.sys.base_threshold_prox";
	private static String BASE_THRESHOLD_SENSOR_SHORT = "persist.sys.ps_cali_data_short";
	private static String TEMP_BASE_THRESHOLD_SENSOR = "persist.sys.tmp_base_thres_prox";
	private static String PS_CALI_FLAG = "persist.sys.ps_cali_flag";
	private TextView Infrared;
	private TextView Infrared_data;
	private TextView Infrared_result;
	private TextView Infrared_phone_color;
	private TextView Infrared_temp;
	private TextView gesture_cali_result;
	private Button button_calibration;
	/**
	 * Set by the worker thread and read by the Handler for display; min and max are the bounds the
	 * calibration test reports beside the value.
	 */
	private int ps_base_value = 0;// 默认红外校准值
	private int ps_base_value_short = 0;// 默认红外校准值
	private int ps_base_value_min = 0;
	private int ps_base_value_max = 0;

	private EngineerVivoSensorTest mEngineerVivoSensorTest = null;
	/**
	 * Three-slot output buffers reused by every getAllTestResult call in calibration(); TestVal,
	 * MinBase and MaxBase are zeroed before use, DefBase is not.
	 */
	private float TestVal[] = new float[3];
	private float DefBase[] = new float[3];
	private float MinBase[] = new float[3];
	private float MaxBase[] = new float[3];

	private boolean isDoubleInfrared = false;

	/**
	 * True while a calibration runs or the activity is paused; the MSG_UPDATE_DATA branch checks
	 * it to decide whether to repost the polling runnable.
	 */
	public static boolean flagCali = false;
	private Thread mThread = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infrared_calibration);

		// Lets this screen appear over the lock screen.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		{
			// Must run before the property reads below; because the fields are static, the "_b"
			// names also persist for any later instance.
			PS_CALI_FLAG = "persist.sys.ps_cali_flag_b";
			BASE_THRESHOLD_SENSOR = "persist.sys.base_threshold_prox_b";
			BASE_THRESHOLD_SENSOR_SHORT = "persist.sys.ps_cali_data_short_b";
			TEMP_BASE_THRESHOLD_SENSOR = "persist.sys.tmp_base_thres_prox_b";
		}

		Infrared = (TextView) findViewById(R.id.Infrared);
		Infrared_data = (TextView) findViewById(R.id.Infrared_data);
		Infrared_result = (TextView) findViewById(R.id.Infrared_result);
		button_calibration = (Button) findViewById(R.id.Infrared_calibration);
		Infrared_phone_color = (TextView) findViewById(R.id.Infrared_phone_color);
		Infrared_temp = (TextView) findViewById(R.id.Infrared_temp);
		gesture_cali_result = (TextView) findViewById(R.id.gesture_cali_result);
		gesture_cali_result.setVisibility(View.GONE);
		// " " is the fallback, so an unset property shows the label followed by a blank; with
		// isDoubleInfrared the short value is appended after a tab, e.g. "120\t80".
		String base_threshold_sensor = SystemProperties
				.get(BASE_THRESHOLD_SENSOR, " ");
		if (isDoubleInfrared) {
			String base_threshold_sensor_short = SystemProperties
					.get(BASE_THRESHOLD_SENSOR_SHORT, " ");
			base_threshold_sensor = base_threshold_sensor + "\t"
					+ base_threshold_sensor_short;
		}
		String temp_base_threshold_sensor = SystemProperties.get(
				TEMP_BASE_THRESHOLD_SENSOR, " ");

		String ps_cali_flag = SystemProperties.get(PS_CALI_FLAG, " ");

		LogUtil.d(TAG, "psCaliFlag:" + ps_cali_flag);
		Infrared.setText(getString(R.string.infrared_threshold)
				+ base_threshold_sensor);
		Infrared_data.setText(getString(R.string.infrared_data));
		Infrared_result.setText(" ");
		Infrared_phone_color.setText(" ");
		Infrared_temp.setText(getString(R.string.temp_infrared_threshold)
				+ temp_base_threshold_sensor);
		button_calibration.setOnClickListener(calibration_start);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clears the flag that onPause set, so MSG_UPDATE_DATA keeps reposting the poll.
		flagCali = false;
		mEngineerVivoSensorTest = EngineerVivoSensorTest.getInstance();
		// Without a sensor-test instance the screen closes before polling starts.
		if (null == mEngineerVivoSensorTest) {
			LogUtil.d(TAG, "mEngineerVivoSensorTest is null");
			finish();
			return;
		}
		// Starts the poll loop: the runnable posts MSG_UPDATE_DATA, whose handler reposts the
		// runnable after 200 ms.
		mHandler.post(runnable);

		LogUtil.d(TAG, "onResume");

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Setting the flag before removing callbacks makes any MSG_UPDATE_DATA still queued drop
		// the runnable instead of reposting it.
		flagCali = true;
		mHandler.removeCallbacks(runnable);
		LogUtil.d(TAG, "Remove callbacks, unregisterListener");

		if (mEngineerVivoSensorTest != null) {
			EngineerSensorTestResult mResult = new EngineerSensorTestResult();
			int mTestArg[] = new int[1];
			mTestArg[0] = 1;
			// Closes the sensor device; the result is read into throwaway arrays only so the
			// return code can be logged.
			mEngineerVivoSensorTest.engineerVivoSensorTest(EngineerVivoSensorTest.PS_CLOSE_DEVICE, mResult, mTestArg, 1);
			int ret = mResult.getAllTestResult(new float[3], new float[3], new float[3], new float[3]);
			LogUtil.d(TAG, "ret:" + ret);
		}
		LogUtil.d(TAG, "onPause");

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mThread != null) {
			mThread.interrupt();
			mThread = null;
		}

		LogUtil.d(TAG, "onDestroy");
	}

	private View.OnClickListener calibration_start = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The button stays disabled until MSG_FLEASH_UI, so only one calibration thread runs
			// at a time; flagCali stops the poll at its next update.
			button_calibration.setEnabled(false);
			flagCali = true;
			mThread = new CalibrationThread();
			mThread.start();

		}
	};


	/**
	 * @memo 校准线程
	 */
	private class CalibrationThread extends Thread{

		@Override
		public void run(){
			calibration();
		}
	}

	/**
	 * 读取校准值并保存;
	 */
	private void calibration() {
		EngineerSensorTestResult mResult = new EngineerSensorTestResult();
		int mTestArg[] = new int[1];
		mTestArg[0] = 1;
		// Default used only if the test fills nothing; it is overwritten from TestVal[2].
		int cali_type = 1;
		TestVal[0] = TestVal[1] = TestVal[2] = 0;
		MinBase[0] = MinBase[1] = MinBase[2] = 0;
		MaxBase[0] = MaxBase[1] = MaxBase[2] = 0;

		mEngineerVivoSensorTest.engineerVivoSensorTest(EngineerVivoSensorTest.PROX_B_CALI_TEST, mResult,
				mTestArg, 1);

		// A return of 1 means success; any other value takes the failure path below.
		int ret = mResult.getAllTestResult(TestVal, DefBase, MinBase, MaxBase);
		// Float results are truncated to int, e.g. 123.7 becomes 123; ps_base_value is set even
		// when the test then fails, so MSG_FLEASH_UI displays it.
		ps_base_value = (int) TestVal[0];
		if (isDoubleInfrared) {
			ps_base_value_short = (int) TestVal[1];
		}
		cali_type = (int) TestVal[2];
		ps_base_value_min = (int) MinBase[0];
		ps_base_value_max = (int) MaxBase[0];

		LogUtil.d(TAG, "PS_CALI_TEST ret=" + ret);

		if (ret != 1) {
			LogUtil.d(TAG, "failure");
			flagCali = false;
			// CABLI_FAIL shows the min/max bounds, and MSG_FLEASH_UI re-enables the button.
			mHandler.obtainMessage(MSG_CABLI_FAIL).sendToTarget();
			mHandler.obtainMessage(MSG_FLEASH_UI).sendToTarget();
			return;
		}

		LogUtil.d(TAG, "ps_base_value=" + ps_base_value
				+ "  ps_base_value_min:" + ps_base_value_min
				+ "  ps_base_value_max:" + ps_base_value_max);
		LogUtil.d(TAG, "TestVal=[" + TestVal[0] + "," + TestVal[1] + ","
				+ TestVal[2] + "] DefBase=[" + DefBase[0] + "," + DefBase[1]
				+ "," + DefBase[2] + "] " + "MinBase=[" + MinBase[0] + ","
				+ MinBase[1] + "," + MinBase[2] + "] MaxBase=[" + MaxBase[0]
				+ "," + MaxBase[1] + "," + MaxBase[2] + "]");
		LogUtil.d(TAG, "success");
		int ps_cali_offset = 0;
		int ps_cali_offset_data = 0;
		int ps_cali_offset_data1 = 0;
		TestVal[2] = TestVal[1] = TestVal[0] = 0;
		// A positive TestVal[0] from this check means offset data exists and must be fetched;
		// otherwise all three offset fields stay 0.
		ret = mEngineerVivoSensorTest.engineerVivoSensorTest(EngineerVivoSensorTest.PROX_B_CHECK_CALIBRATION_OFFSET, mResult,
				mTestArg, mTestArg.length);

		ret = mResult.getAllTestResult(TestVal, DefBase, MinBase, MaxBase);
		LogUtil.d(TAG, "PS_CHECK_CALIBRATION_OFFSET ret=" + ret + ",TestVal[0]="+TestVal[0]);

		if (TestVal[0] > 0) {
			TestVal[2] = TestVal[1] = TestVal[0] = 0;
			ret = mEngineerVivoSensorTest.engineerVivoSensorTest(EngineerVivoSensorTest.PROX_B_GET_CALI_OFFSET_DATA, mResult,
					mTestArg, mTestArg.length);

			ret = mResult.getAllTestResult(TestVal, DefBase, MinBase, MaxBase);
			LogUtil.d(TAG, "PS_GET_CALI_OFFSET_DATA ret=" + ret);

			if (ret != 1) {
				LogUtil.d(TAG, "failure");
				flagCali = false;
				mHandler.obtainMessage(MSG_CABLI_FAIL).sendToTarget();
				mHandler.obtainMessage(MSG_FLEASH_UI).sendToTarget();
				return;
			}

			// ps_cali_offset is 1 except on two product models with double infrared, where it
			// takes cali_type from the first test.
			if (AppFeature.getProductModel().contains("PD1710")
					|| AppFeature.getProductModel().contains("PD1721")) {
				if (isDoubleInfrared) {
					ps_cali_offset = cali_type;
				} else {
					ps_cali_offset = 1;
				}
			} else {
				ps_cali_offset = 1;
			}

			ps_cali_offset_data = (int) TestVal[1];
			ps_cali_offset_data1 = (int) TestVal[2];

			LogUtil.d(TAG, "ps_cali_offset=" + ps_cali_offset);
			LogUtil.d(TAG, "ps_cali_offset_data=" + ps_cali_offset_data);
			LogUtil.d(TAG, "ps_cali_offset_data1=" + ps_cali_offset_data1);

		}

		// E.g. base 120, short 0, offset 1, data 30 and 40 give "infrared_data 120 0 1 30 40
		// back:1"; with no offset data, "infrared_data 120 0 0 0 0 back:1".
		String sendMessage = "infrared_data " + ps_base_value + " "
				+ ps_base_value_short + " " + ps_cali_offset + " "
				+ ps_cali_offset_data + " " + ps_cali_offset_data1;

		sendMessage += " back:1";


		String mCameraStatus = AppFeature.sendMessage(sendMessage);

		// A null or "error" reply skips the sensor write entirely and reports MSG_NV_ERROR.
		if (mCameraStatus != null && !mCameraStatus.equals("error")) {
			int mTestArg2[] = new int[3];
			EngineerSensorTestResult mRes = new EngineerSensorTestResult();
			mTestArg2[0] = 0;
			mTestArg2[1] = 0;
			// The base value goes in the third argument slot; success is judged from
			// mRes.mSuccess, not from the returned ret.
			mTestArg2[2] = ps_base_value;
			ret = mEngineerVivoSensorTest.engineerVivoSensorTest(EngineerVivoSensorTest.PROX_B_SET_CALDATA, mRes,
					mTestArg2, mTestArg2.length);
			LogUtil.d(TAG, "PS_SET_CALDATA ret=" + ret);
			LogUtil.d(TAG, "mTestArg[2]=" + mTestArg2[2] + ",mSuccess="
					+ mRes.mSuccess + ",mInfo=" + mRes.mInfo);

			// E.g. bounds 50 and 200 give "<calibration_finish>:[50,200]\n", to which the Handler
			// appends the write outcome.
			String res = getString(R.string.calibration_finish) + ":["
					+ String.valueOf(ps_base_value_min) + ","
					+ String.valueOf(ps_base_value_max) + "]\n";
			if (mRes.mSuccess == 1) {

				// Properties change only after the sensor accepted the value; PS_CALI_FLAG is set
				// later by the Handler on MSG_CABLI_OK.
				SystemProperties.set(BASE_THRESHOLD_SENSOR, "" + ps_base_value);
				if (isDoubleInfrared) {
					SystemProperties.set(BASE_THRESHOLD_SENSOR_SHORT, ""
							+ ps_base_value_short);
				}

				Message msg = mHandler.obtainMessage(MSG_CABLI_OK);
				msg.obj = res;
				mHandler.sendMessage(msg);
			} else {
				flagCali = false;
				Message msg = mHandler.obtainMessage(MSG_WRITE_FAIL);
				msg.obj = res;
				mHandler.sendMessage(msg);
			}
			mHandler.obtainMessage(MSG_FLEASH_UI).sendToTarget();
		} else {
			flagCali = false;
			mHandler.obtainMessage(MSG_NV_ERROR).sendToTarget();
			mHandler.obtainMessage(MSG_FLEASH_UI).sendToTarget();
		}
	}

	/**
	 * Created during construction on the main thread, so messages from the worker run there and
	 * may update views.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_NV_ERROR) {
				Toast.makeText(InfraredCalibrationBack.this,
						R.string.save_nv_error, Toast.LENGTH_LONG).show();
				flagCali = false;
				EngineerTestBase.returnResult(InfraredCalibrationBack.this, false, false);
			} else if (msg.what == MSG_CABLI_OK) {
				Infrared_result.setText(msg.obj
						+ getString(R.string.write_success));
				// The only place the calibration flag property is written, and only on a full
				// success.
				SystemProperties.set(PS_CALI_FLAG, "" + 1);
				EngineerTestBase.returnResult(InfraredCalibrationBack.this, false, true);

			} else if (msg.what == MSG_CABLI_FAIL) {
				Infrared_result
						.setText(getString(R.string.calibration_failure) + ":["
								+ String.valueOf(ps_base_value_min) + ","
								+ String.valueOf(ps_base_value_max) + "]");
				flagCali = false;
				EngineerTestBase.returnResult(InfraredCalibrationBack.this, false, false);
			} else if (msg.what == MSG_WRITE_FAIL) {
				flagCali = false;
				Infrared_result.setText(msg.obj
						+ getString(R.string.write_fail));
				EngineerTestBase.returnResult(InfraredCalibrationBack.this, false, false);

			} else if (msg.what == MSG_FLEASH_UI) {
				button_calibration.setEnabled(true);
				// Clears the thread reference once the worker has reported; the label then shows
				// the latest base value.
				mThread = null;
				Infrared.setText(getString(R.string.infrared_threshold)
						+ String.valueOf(ps_base_value));
			} else if (msg.what == MSG_UPDATE_DATA) {

				// Reposting only while flagCali is false is what pauses polling during calibration
				// and after onPause.
				if (!flagCali) {
					if (isDoubleInfrared) {
						// Double mode shows arg1 (raw value) as Long and arg2 (default base) as
						// Short.
						String infrared = String.format("%s Long:%d Short:%d",
								getString(R.string.infrared_data), msg.arg1,
								msg.arg2);
						Infrared_data.setText(infrared);
					} else {
						Infrared_data.setText(getString(R.string.infrared_data)
								+ msg.arg1);
					}
					mHandler.postDelayed(runnable, 200);

					LogUtil.d(TAG, "Set UI the data:" + msg.arg1 + "\r\n");
				} else {
					mHandler.removeCallbacks(runnable);
					LogUtil.d(TAG, "Remove callbacks\r\n");
				}
			}
		}
	};

	/**
	 * Performs one raw-data read per run; if mSuccess is not 1, nothing is posted and the loop
	 * stops until the next onResume.
	 */
	Runnable runnable = new Runnable() {
		@Override
		public void run() {

			EngineerSensorTestResult res = new EngineerSensorTestResult();

			int mTestArg[] = new int[1];
			mTestArg[0] = 1;

			if (null != mEngineerVivoSensorTest)
				mEngineerVivoSensorTest.engineerVivoSensorTest(EngineerVivoSensorTest.PROX_B_RAWDATA_TEST, res,
						mTestArg, 1);
			if (res.mSuccess == 1) {

				Message msg = mHandler.obtainMessage();
				msg.what = MSG_UPDATE_DATA;
				msg.arg1 = (int) res.mTestVal[0];
				msg.arg2 = (int) res.mDefBase[0];
				mHandler.sendMessage(msg);
				LogUtil.d(TAG, "result.mTestVal[0]:" + msg.arg1);
			}

		}
	};

}
