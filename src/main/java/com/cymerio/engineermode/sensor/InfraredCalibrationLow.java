/*
 * Calibrates the low proximity (infrared) sensor threshold and reports a pass or fail result.
 * While the screen is in the foreground, a Runnable reads one raw sample about every 200 ms and
 * shows it through the main-thread Handler. Pressing the button starts a worker thread that runs
 * the calibration test, optionally reads offset data, sends the values out for saving, and writes
 * the new threshold to the sensor. The worker thread never touches views; it only posts messages.
 * The static flagCali is shared by the poller, the worker and the lifecycle methods, and setting
 * it stops the polling loop.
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
 * 红外校准Activity
 */
public class InfraredCalibrationLow extends Activity {
    private static final String TAG = "InfraredCalibrationLow";
    /**
     * The three properties read here end in _low. BASE_THRESHOLD_SENSOR is shown on screen and is
     * overwritten after a successful write. TEMP_BASE_THRESHOLD_SENSOR is only displayed.
     * PS_CALI_FLAG is logged on create and set to "1" on success.
     */
    private static final String BASE_THRESHOLD_SENSOR = "persist.sys.base_threshold_prox_low";
    private static final String BASE_THRESHOLD_SENSOR_SHORT = "persist.sys.ps_cali_data_short_low";
    private static final String TEMP_BASE_THRESHOLD_SENSOR = "persist.sys.tmp_base_thres_prox_low";
    private static final String PS_CALI_FLAG = "persist.sys.ps_cali_flag_low";
    public static final int GESTURE_CALI_STATUS = 43;
    public static final int GESTURE_CALI_TEST = 42;
    /**
     * The worker thread writes these four fields and the main-thread handler reads them for
     * display, so they hold whatever the last test call returned, even after a failure.
     */
    private int ps_base_value = 0;
    private int ps_base_value_short = 0;
    private int ps_base_value_min = 0;
    private int ps_base_value_max = 0;
    private TextView Infrared;
    private TextView Infrared_data;
    private TextView Infrared_result;
    private TextView Infrared_phone_color;
    private TextView gesture_cali_result;
    private TextView Infrared_temp;
    private Button button_calibration; // 校准按钮

    /**
     * Static, so its value is shared by every instance. It is true while calibrating and after
     * onPause, which halts polling. Resume and every failure path reset it to false, but success
     * leaves it true.
     */
    public static boolean flagCali = false;

    private EngineerVivoSensorTest mEngineerVivoSensorTest = null;

    /**
     * These four arrays are reused by each sensor call in calibration(). Index 0 is the main value
     * and index 2 is the short value.
     */
    private float[] TestVal = new float[3];
    private float[] DefBase = new float[3];
    private float[] MinBase = new float[3];
    private float[] MaxBase = new float[3];

    private Thread mThread = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.infrared_calibration);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        Infrared = (TextView) findViewById(R.id.Infrared);
        Infrared_data = (TextView) findViewById(R.id.Infrared_data);
        Infrared_result = (TextView) findViewById(R.id.Infrared_result);
        button_calibration = (Button) findViewById(R.id.Infrared_calibration);
        Infrared_phone_color = (TextView) findViewById(R.id.Infrared_phone_color);
        Infrared_temp = (TextView) findViewById(R.id.Infrared_temp);
        gesture_cali_result = (TextView) findViewById(R.id.gesture_cali_result);
        gesture_cali_result.setVisibility(View.GONE);
        // When a property is unset, the default of a single space is shown after the label.
        final String infraredThreshold = SystemProperties.get(BASE_THRESHOLD_SENSOR, " ");
        final String temp_infraredThreshold = SystemProperties.get(TEMP_BASE_THRESHOLD_SENSOR, " ");
        final String psCaliFlag = SystemProperties.get(PS_CALI_FLAG, " ");
        LogUtil.d(TAG, "psCaliFlag:" + psCaliFlag);

        Infrared.setText(getString(R.string.infrared_threshold) + infraredThreshold);
        Infrared_data.setText(getString(R.string.infrared_data));
        Infrared_result.setText(" ");
        Infrared_phone_color.setText(" ");
        Infrared_temp.setText(getString(R.string.temp_infrared_threshold) + temp_infraredThreshold);
        button_calibration.setOnClickListener(calibration_start);
    }

    @Override
    protected void onResume() {
        super.onResume();
        flagCali = false;

        // With no test instance the activity finishes before polling starts. onPause still runs
        // afterwards, which is why it checks for null.
        mEngineerVivoSensorTest = EngineerVivoSensorTest.getInstance();
        if (mEngineerVivoSensorTest == null) {
            LogUtil.d(TAG, "mEngineerVivoSensorTest is null");
            finish();
            return;
        }
        EngineerSensorTestResult mRes = new EngineerSensorTestResult();
        // Sets integration time {2, 2, 2} for this session. onPause sets it back to {1, 1, 1}.
        int[] mTestArg = new int[] {2, 2, 2};
        mEngineerVivoSensorTest.engineerVivoSensorTest(EngineerVivoSensorTest.PS_SET_INTEGRATION_TIME, mRes, mTestArg, mTestArg.length);
        // Starts the polling loop. Each run of runnable posts MSG_UPDATE_DATA, and handling that
        // message reposts runnable 200 ms later while flagCali is false.
        mHandler.post(runnable);
        LogUtil.d(TAG, "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Set before the callbacks are removed, so an update message already in the queue takes
        // the else branch and does not repost the poller.
        flagCali = true;
        mHandler.removeCallbacks(runnable);
        LogUtil.d(TAG, "Remove callbacks, unregisterListener");
        if (mEngineerVivoSensorTest == null) {
            return;
        }
        EngineerSensorTestResult mRes = new EngineerSensorTestResult();
        int[] mTestArg = new int[] {1, 1, 1 };
        mEngineerVivoSensorTest.engineerVivoSensorTest(EngineerVivoSensorTest.PS_SET_INTEGRATION_TIME, mRes, mTestArg, mTestArg.length);

        mTestArg = new int[] { 1 };
        // The device is closed after the integration time is restored. The result is read only so
        // it can be logged.
        mEngineerVivoSensorTest.engineerVivoSensorTest(EngineerVivoSensorTest.PS_CLOSE_DEVICE, mRes, mTestArg, 1);

        int ret = mRes.getAllTestResult(new float[3], new float[3], new float[3], new float[3]);
        LogUtil.d(TAG, "ret:" + ret);
        LogUtil.d(TAG, "onPause");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mThread != null) {
            // Only interrupts the thread and drops the reference; calibration() itself has no
            // check for interruption.
            mThread.interrupt();
            mThread = null;
        }
        LogUtil.d(TAG, "onDestroy");
    }

    private View.OnClickListener calibration_start = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Disabling the button stops a second worker from starting. Only MSG_FLEASH_UI enables
            // it again, and every exit path of calibration() sends that message.
            button_calibration.setEnabled(false);
            // Makes the next update message stop the polling loop while calibration sends commands
            // to the sensor.
            flagCali = true;
            mThread = new CalibrationThread();
            mThread.start();
        }
    };

    private class CalibrationThread extends Thread {
        @Override
        public void run() {
            calibration();
        }
    }

    /**
     * Runs on CalibrationThread. The sequence is: calibration test, then offset check, then the
     * save message, then PS_SET_CALDATA. Any failure posts its outcome message plus MSG_FLEASH_UI
     * and returns early.
     */
    private void calibration() {
        int ret = 0;
        EngineerSensorTestResult mRes = new EngineerSensorTestResult();
        int[] mTestArg = new int[] { 1 };
        // The arrays are zeroed first, so any slot the call leaves unset reads as 0 and not as a
        // value from an earlier run.
        TestVal[2] = TestVal[1] = TestVal[0] = 0;
        MinBase[2] = MinBase[1] = MinBase[0] = 0;
        MaxBase[2] = MaxBase[1] = MaxBase[0] = 0;

        // PS_CALI_TEST
        mEngineerVivoSensorTest.engineerVivoSensorTest(EngineerVivoSensorTest.PS_CALI_TEST, mRes, mTestArg, 1);
        ret = mRes.getAllTestResult(TestVal, DefBase, MinBase, MaxBase);
        // These are assigned before ret is checked, so the failure text and the refreshed
        // threshold line show the values from this attempt.
        ps_base_value = (int)TestVal[0];// 阈值
        {
            ps_base_value_short = (int)TestVal[2];
        }
        ps_base_value_min = (int)MinBase[0];// 最小值
        ps_base_value_max = (int)MaxBase[0];// 最大值
        // 输出
        LogUtil.d(TAG, "PS_CALI_TEST ret=" + ret);
        // Only a return of 1 counts as success; any other value takes the failure path.
        if (ret != 1) {
            LogUtil.d(TAG, "failure");
            flagCali = false;
            mHandler.obtainMessage(MSG_CABLI_FAIL).sendToTarget();
            mHandler.obtainMessage(MSG_FLEASH_UI).sendToTarget();
            return;// 校准失败
        }
        LogUtil.d(TAG, "ps_base_value=" + ps_base_value + "  ps_base_value_min:" + ps_base_value_min + "  ps_base_value_max:" + ps_base_value_max);
        LogUtil.d(TAG, "TestVal=[" + TestVal[0] + "," + TestVal[1] + "," + TestVal[2] + "] DefBase=[" + DefBase[0] + "," + DefBase[1] + "," + DefBase[2] + "] MinBase=[" + MinBase[0]
            + "," + MinBase[1] + "," + MinBase[2] + "] MaxBase=[" + MaxBase[0] + "," + MaxBase[1] + "," + MaxBase[2] + "]");
        LogUtil.d(TAG, "success");
        int ps_cali_offset = 0;
        int ps_cali_offset_data = 0;
        int ps_cali_offset_data1 = 0;
        // 检查是否有进行偏差校准
        TestVal[2] = TestVal[1] = TestVal[0] = 0;
        mEngineerVivoSensorTest.engineerVivoSensorTest(EngineerVivoSensorTest.PS_CHECK_CALIBRATION_OFFSET, mRes, mTestArg, mTestArg.length);
        ret = mRes.getAllTestResult(TestVal, DefBase, MinBase, MaxBase);
        LogUtil.d(TAG, "PS_CHECK_CALIBRATION_OFFSET ret=" + ret + ",TestVal[0]=" + TestVal[0]);
        // The return value of the offset check is only logged. A positive TestVal[0] alone chooses
        // this branch; otherwise all three offset values stay 0.
        if (TestVal[0] > 0) {
            TestVal[2] = TestVal[1] = TestVal[0] = 0;
            // PS_GET_CALI_OFFSET_DATA
            mEngineerVivoSensorTest.engineerVivoSensorTest(EngineerVivoSensorTest.PS_GET_CALI_OFFSET_DATA, mRes, mTestArg, mTestArg.length);
            ret = mRes.getAllTestResult(TestVal, DefBase, MinBase, MaxBase);
            LogUtil.d(TAG, "PS_GET_CALI_OFFSET_DATA ret=" + ret);
            if (ret != 1) {
                LogUtil.d(TAG, "failure");
                flagCali = false;
                mHandler.obtainMessage(MSG_CABLI_FAIL).sendToTarget();
                mHandler.obtainMessage(MSG_FLEASH_UI).sendToTarget();
                return;// 校准失败
            }

            ps_cali_offset = 1;
            ps_cali_offset_data = (int)TestVal[1];
            ps_cali_offset_data1 = (int)TestVal[2];
            LogUtil.d(TAG, "ps_cali_offset=" + ps_cali_offset);
            LogUtil.d(TAG, "ps_cali_offset_data=" + ps_cali_offset_data);
            LogUtil.d(TAG, "ps_cali_offset_data1=" + ps_cali_offset_data1);
        }

        // 发送红外数据保存
        String message = "infrared_data " + ps_base_value + " " + ps_base_value_short + " " + ps_cali_offset + " " + ps_cali_offset_data + " " + ps_cali_offset_data1;
        String returnStr = AppFeature.sendMessage(message + " low");
        // A null reply or the reply "error" leads to the save-error path. Any other reply counts
        // as saved, and the threshold is then written to the sensor.
        if (returnStr == null || returnStr.equals("error")) {// 没有收到有效回复
            flagCali = false;
            mHandler.obtainMessage(MSG_NV_ERROR).sendToTarget();
            mHandler.obtainMessage(MSG_FLEASH_UI).sendToTarget();
            return;
        }

        // The threshold goes in slot 2 with zeros before it. A fresh result object means mSuccess
        // reflects only this call.
        mTestArg = new int[] { 0, 0, ps_base_value };
        mRes = new EngineerSensorTestResult();
        // PS_SET_CALDATA
        ret = mEngineerVivoSensorTest.engineerVivoSensorTest(EngineerVivoSensorTest.PS_SET_CALDATA, mRes, mTestArg, mTestArg.length);
        LogUtil.d(TAG, "PS_SET_CALDATA ret=" + ret);
        LogUtil.d(TAG, "mTestArg[2]=" + mTestArg[2] + ",mSuccess=" + mRes.mSuccess + ",mInfo=" + mRes.mInfo);
        // Example: a minimum of 50 and a maximum of 300 give the finish label followed by
        // ":[50,300]" and a newline.
        String calResult = getString(R.string.calibration_finish) + ":[" + String.valueOf(ps_base_value_min) + "," + String.valueOf(ps_base_value_max) + "]" + "\n";
        // Success is decided by mRes.mSuccess; the return value ret is only logged. The threshold
        // property is set here on the worker thread, while PS_CALI_FLAG is set later on the main
        // thread.
        if (mRes.mSuccess == 1) {
            SystemProperties.set(BASE_THRESHOLD_SENSOR, "" + ps_base_value);
            Message msg = mHandler.obtainMessage(MSG_CABLI_OK);
            msg.obj = calResult;
            mHandler.sendMessage(msg);
        } else {
            flagCali = false;
            Message msg = mHandler.obtainMessage(MSG_WRITE_FAIL);
            msg.obj = calResult;
            mHandler.sendMessage(msg);
        }
        // Sent after the outcome message from the same thread, so the result text is set before
        // the button is enabled again.
        mHandler.obtainMessage(MSG_FLEASH_UI).sendToTarget();
        return;
    }

    private static final int MSG_NV_ERROR = 0;
    private static final int MSG_CABLI_OK = 1;
    private static final int MSG_CABLI_FAIL = 2;
    private static final int MSG_WRITE_FAIL = 3;
    private static final int MSG_FLEASH_UI = 4;
    private static final int MSG_UPDATE_DATA = 5;

    /**
     * Created during construction of the activity, so handleMessage runs on the thread that built
     * it. All view updates from the worker thread go through here.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_NV_ERROR) {// 写入nv失败
                Toast.makeText(InfraredCalibrationLow.this, R.string.save_nv_error, Toast.LENGTH_LONG).show();
                flagCali = false;
                // The last argument carries the outcome: false on every failure branch, true only
                // for MSG_CABLI_OK.
                EngineerTestBase.returnResult(InfraredCalibrationLow.this, false, false);
            } else if (msg.what == MSG_CABLI_OK) {// 校准成功
                Infrared_result.setText(msg.obj + getString(R.string.write_success));
                SystemProperties.set(PS_CALI_FLAG, "1");
                EngineerTestBase.returnResult(InfraredCalibrationLow.this, false, true);
            } else if (msg.what == MSG_CABLI_FAIL) {// 校准失败
                // The range comes from the fields assigned before the ret check, so it shows the
                // test's minimum and maximum even on failure.
                Infrared_result.setText(getString(R.string.calibration_failure) + ":[" + String.valueOf(ps_base_value_min) + "," + String.valueOf(ps_base_value_max) + "]");
                flagCali = false;
                EngineerTestBase.returnResult(InfraredCalibrationLow.this, false, false);
            } else if (msg.what == MSG_WRITE_FAIL) {// 写入校准参数失败
                flagCali = false;
                Infrared_result.setText(msg.obj + getString(R.string.write_fail));
                EngineerTestBase.returnResult(InfraredCalibrationLow.this, false, false);
            } else if (msg.what == MSG_FLEASH_UI) {// FLEASH_UI 刷新显示
                button_calibration.setEnabled(true);
                mThread = null;
                // This shows the threshold from the latest test call, whether or not the write
                // succeeded.
                Infrared.setText(getString(R.string.infrared_threshold) + String.valueOf(ps_base_value));
            } else if (msg.what == MSG_UPDATE_DATA) {
                // A false flag keeps the loop going by reposting runnable. A true flag removes any
                // pending runnable, so polling stays stopped until onResume posts it again.
                if (!flagCali) {
                    Infrared_data.setText(getString(R.string.infrared_data) + msg.arg1);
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
     * Each run reads one raw sample. If mSuccess is not 1, no message is sent and so nothing
     * reposts the runnable, which ends the loop until the next onResume.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            EngineerSensorTestResult mRes = new EngineerSensorTestResult();
            int[] mTestArg = new int[] { 1 };
            if (null != mEngineerVivoSensorTest) {
                mEngineerVivoSensorTest.engineerVivoSensorTest(EngineerVivoSensorTest.PS_RAWDATA_TEST, mRes, mTestArg, 1);
            }
            if (mRes.mSuccess == 1) {
                Message msg = mHandler.obtainMessage();
                msg.what = MSG_UPDATE_DATA;
                // Only arg1 (the raw value, truncated to int) is shown by the handler.
                msg.arg1 = (int)mRes.mTestVal[0];
                msg.arg2 = (int)mRes.mDefBase[0];
                mHandler.sendMessage(msg);
                LogUtil.d(TAG, "result.mTestVal[0]:" + msg.arg1);
            }
        }
    };

}
