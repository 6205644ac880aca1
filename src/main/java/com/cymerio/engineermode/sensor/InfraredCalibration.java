/*
 * Runs the proximity (infrared) sensor calibration screen for either the main or the under sensor,
 * picked by the "infrared_type" extra. onCreate picks the system-property keys and shows the
 * stored thresholds. onResume starts a main-thread polling loop that shows raw readings every 200
 * ms until flagCali is set. The button runs calibration() on a CalibrationThread. That method runs
 * the sensor commands in order, sends the results through AppFeature.sendMessage and
 * PS_SET_CALDATA, and reports back only through mHandler messages. The worker writes the shared
 * ps_base_value fields, and the handler reads them.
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

public class InfraredCalibration extends Activity {
    private static final String TAG = "InfraredCalibration";

    /**
     * These keys are static, and onCreate sets them for the sensor the screen calibrates.
     */
    private static String BASE_THRESHOLD_SENSOR = "persist.sys.base_threshold_prox";

    /**
     * Key for the short-range base threshold; it is read and written only when isDoubleInfrared is
     * true.
     */
    private static String BASE_THRESHOLD_SENSOR_SHORT = "persist.sys.ps_cali_data_short";

    /**
     * Key for the temporary threshold; this screen only reads and displays it.
     */
    private static String TEMP_BASE_THRESHOLD_SENSOR = "persist.sys.tmp_base_thres_prox";

    /**
     * Set to "1" by the handler after a successful calibration; onCreate only logs its current
     * value.
     */
    private static String PS_CALI_FLAG = "persist.sys.ps_cali_flag";

    /**
     * Message codes for mHandler; the worker thread sends codes 0 to 4, and the polling runnable
     * sends 5.
     */
    private static final int MSG_NV_ERROR = 0;
    private static final int MSG_CABLI_OK = 1;
    private static final int MSG_CABLI_FAIL = 2;
    private static final int MSG_WRITE_FAIL = 3;
    private static final int MSG_FLEASH_UI = 4;
    private static final int MSG_UPDATE_DATA = 5;
    /**
     * While true, the next MSG_UPDATE_DATA removes the runnable instead of reposting it, so
     * polling stops. Because the field is static, it is shared by every instance of this screen.
     */
    public static boolean flagCali = false;
    private TextView Infrared;
    private TextView Infrared_temp;
    private TextView gesture_cali_result;
    private TextView Infrared_data;
    private TextView Infrared_result;
    private TextView Infrared_phone_color;
    private Button button_calibration;
    public static final int GESTURE_CALI_TEST = 42;
    public static final int GESTURE_CALI_STATUS = 43;
    /**
     * Written by the calibration thread and read by the handler when MSG_FLEASH_UI or
     * MSG_CABLI_FAIL arrives.
     */
    private int ps_base_value = 0;
    private int ps_base_value_short = 0;
    /**
     * Taken from MinBase[0] and MaxBase[0] of the first PS_CALI_TEST result. Later commands reuse
     * the arrays but do not change these fields.
     */
    private int ps_base_value_min = 0;
    private int ps_base_value_max = 0;
    private EngineerVivoSensorTest mEngineerVivoSensorTest = null;

    /**
     * Reused output buffers for getAllTestResult, so each sensor command overwrites what the
     * previous one left.
     */
    private float[] TestVal = new float[3]; // 测量值
    private float[] DefBase = new float[3]; // 默认值
    private float[] MinBase = new float[3]; // 最小值
    private float[] MaxBase = new float[3];

    private boolean isDoubleInfrared = false;

    private int mInfraredType = 0; // 0:Main, 1:Under

    private Thread mThread = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.infrared_calibration);

        if (AppFeature.BBK_ENGINEER_AFTER_SALE_RUNNING) {
            // 保持屏幕常亮
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }

        // Any value other than 1, including a missing extra (default 0), selects the main sensor
        // keys.
        mInfraredType = getIntent().getIntExtra("infrared_type", 0);

        // The keys are static, so the instance that most recently ran onCreate decides the keys
        // used by every instance.
        if (1 == mInfraredType) { // under
            setTitle(R.string.under_infrared_cali);
            PS_CALI_FLAG = "persist.sys.ps_cali_flag_under";
            BASE_THRESHOLD_SENSOR = "persist.sys.base_threshold_prox_under";
            BASE_THRESHOLD_SENSOR_SHORT = "persist.sys.ps_cali_data_short_under";
            TEMP_BASE_THRESHOLD_SENSOR = "persist.sys.tmp_base_thres_prox_under";
        } else {
            setTitle(R.string.infrared_calibration);
            PS_CALI_FLAG = "persist.sys.ps_cali_flag";
            BASE_THRESHOLD_SENSOR = "persist.sys.base_threshold_prox";
            BASE_THRESHOLD_SENSOR_SHORT = "persist.sys.ps_cali_data_short";
            TEMP_BASE_THRESHOLD_SENSOR = "persist.sys.tmp_base_thres_prox";
        }

        Infrared = (TextView) findViewById(R.id.Infrared);
        Infrared_data = (TextView) findViewById(R.id.Infrared_data);
        Infrared_result = (TextView) findViewById(R.id.Infrared_result);
        button_calibration = (Button) findViewById(R.id.Infrared_calibration);
        Infrared_phone_color = (TextView) findViewById(R.id.Infrared_phone_color);
        Infrared_temp = (TextView) findViewById(R.id.Infrared_temp);

        gesture_cali_result = (TextView) findViewById(R.id.gesture_cali_result);
        gesture_cali_result.setVisibility(View.GONE);

        // A single space is shown when the property is not set.
        String base_threshold = SystemProperties.get(BASE_THRESHOLD_SENSOR, " ");

        // With two sensors, the long and short thresholds appear tab-separated on one line.
        if (isDoubleInfrared) {
            String base_threshold_short = SystemProperties.get(
                    BASE_THRESHOLD_SENSOR_SHORT, " ");
            base_threshold += ("\t" + base_threshold_short);
        }

        String tmp_base_threshold = SystemProperties.get(
                TEMP_BASE_THRESHOLD_SENSOR, " ");
        String ps_cali_flag = SystemProperties.get(PS_CALI_FLAG, " ");
        LogUtil.d(TAG, "psCaliFlag:" + ps_cali_flag);
        Infrared.setText(getString(R.string.infrared_threshold) + base_threshold);
        Infrared_data.setText(getString(R.string.infrared_data));
        Infrared_result.setText(" ");
        Infrared_phone_color.setText(" ");
        Infrared_temp.setText(getString(R.string.temp_infrared_threshold)
                + tmp_base_threshold);

        button_calibration.setOnClickListener(calibration_start);
    }

    @Override
    protected void onResume() {
        super.onResume();
        flagCali = false;

        // Without the sensor service the screen closes; the return skips posting the polling
        // runnable.
        mEngineerVivoSensorTest = EngineerVivoSensorTest.getInstance();
        if (null == mEngineerVivoSensorTest) {
            LogUtil.d(TAG, "mEngineerVivoSensorTest is null");
            this.finish();
            return;
        }

        // Posting right away gives the first reading without waiting; each later read is scheduled
        // by the handler.
        mHandler.post(runnable);

        LogUtil.d(TAG, "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops the polling loop even if a reading is already queued, since the handler checks the
        // flag before reposting.
        flagCali = true;

        mHandler.removeCallbacks(runnable);
        LogUtil.d(TAG, "Remove callbacks, unregisterListener");

        // 停止校准
        EngineerSensorTestResult mRes = new EngineerSensorTestResult();
        // The same one-element device argument is used for the rawdata, calibration-check and
        // close commands.
        int[] devType = { 1 };
        if (mEngineerVivoSensorTest != null) {
            mEngineerVivoSensorTest.engineerVivoSensorTest(EngineerVivoSensorTest.PS_CLOSE_DEVICE, mRes, devType, 1);
        }
        // The returned arrays are thrown away; only the return code is logged.
        int ret = mRes.getAllTestResult(new float[3], new float[3], new float[3], new float[3]);

        LogUtil.d(TAG, "ret:" + ret);

        LogUtil.d(TAG, "onPause");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clears the worker reference so a finished screen does not keep the thread.
        if (null != mThread) {
            mThread.interrupt();
            mThread = null;
        }

        LogUtil.d(TAG, "onDestroy");
    }

    private View.OnClickListener calibration_start = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Disabling the button prevents a second CalibrationThread. Each return path of
            // calibration() sends MSG_FLEASH_UI, which enables it again.
            button_calibration.setEnabled(false);
            // Stops the raw-data polling so its reads do not run between the calibration commands.
            flagCali = true;

            mThread = new CalibrationThread();
            mThread.start();
        }

    };

    /**
     * Created on the main thread when the activity is built, so every branch below runs on the UI
     * thread and may touch views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if (msg.what == MSG_NV_ERROR) {
                Toast.makeText(InfraredCalibration.this, R.string.save_nv_error,
                        Toast.LENGTH_LONG).show();
                // Clearing flagCali does not restart polling by itself, because the runnable was
                // already removed. Only onResume posts it again.
                flagCali = false;
                EngineerTestBase.returnResult(InfraredCalibration.this, false,
                        false);
            } else if (msg.what == MSG_CABLI_OK) {
                // msg.obj is the caliResult text built in calibration(), which includes the
                // min/max range.
                Infrared_result.setText(msg.obj
                        + getString(R.string.write_success));

                // flagCali stays true on this path, so polling stays stopped until the next
                // onResume.
                SystemProperties.set(PS_CALI_FLAG, "1");
                EngineerTestBase.returnResult(InfraredCalibration.this, false,
                        true);
            } else if (msg.what == MSG_CABLI_FAIL) {
                // Shows the accepted range from the first calibration command; for example, min
                // 100 and max 800 gives ":[100,800]".
                Infrared_result.setText(getString(R.string.calibration_failure)
                        + ":[" + String.valueOf(ps_base_value_min) + ","
                        + String.valueOf(ps_base_value_max) + "]");

                flagCali = false;
                EngineerTestBase.returnResult(InfraredCalibration.this, false,
                        false);
            } else if (msg.what == MSG_WRITE_FAIL) {
                flagCali = false;
                Infrared_result.setText(msg.obj
                        + getString(R.string.write_fail));
                EngineerTestBase.returnResult(InfraredCalibration.this, false,
                        false);
            } else if (msg.what == MSG_FLEASH_UI) {
                // Always the last message each calibration run sends, so it arrives after the
                // result message and unlocks the button only then.
                button_calibration.setEnabled(true);
                mThread = null;

                // On a failed run this shows the value from the failed PS_CALI_TEST, not the
                // stored property.
                Infrared.setText(getString(R.string.infrared_threshold)
                        + String.valueOf(ps_base_value));
            } else if (msg.what == MSG_UPDATE_DATA) {
                if (!flagCali) {
                    if (isDoubleInfrared) {
                        // arg1 holds mTestVal[0] and arg2 holds mDefBase[0], as packed by the
                        // runnable.
                        String data = String.format("%s Long:%d Short:%d",
                                getString(R.string.infrared_data), msg.arg1,
                                msg.arg2);
                        Infrared_data.setText(data);
                    } else {
                        Infrared_data.setText(getString(R.string.infrared_data)
                                + msg.arg1);
                    }
                    // Reposting after each shown reading keeps one read in flight at a time,
                    // spaced by 200 ms plus the read time.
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
     * Runs on the main thread because it is posted to mHandler. If a read does not report success,
     * no message is sent and no repost happens, so polling stops until onResume.
     */
    Runnable runnable = new Runnable() {

        @Override
        public void run() {
            EngineerSensorTestResult mRes = new EngineerSensorTestResult();
            int[] devType = { 1 };

            if (mEngineerVivoSensorTest != null) {
                mEngineerVivoSensorTest.engineerVivoSensorTest(EngineerVivoSensorTest.PS_RAWDATA_TEST, mRes,
                        devType, 1);
            }

            if (1 == mRes.mSuccess) {
                Message msg = mHandler.obtainMessage();
                msg.what = MSG_UPDATE_DATA;
                // The float-to-int casts drop the fraction, so a reading of 123.9 shows as 123.
                msg.arg1 = (int) mRes.mTestVal[0];
                msg.arg2 = (int) mRes.mDefBase[0];
                mHandler.sendMessage(msg);
                LogUtil.d(TAG, "result.mTestVal[0]:" + msg.arg1);
            }
        }
    };

    /**
     * Runs on CalibrationThread, off the main thread, and all UI changes go through mHandler
     * messages. It fills the TestVal, DefBase, MinBase and MaxBase arrays.
     */
    private void calibration() {
        EngineerSensorTestResult mRes = new EngineerSensorTestResult();
        int[] devType = { 1 };
        // Clears the previous run's values before the first command fills the buffers.
        TestVal[1] = TestVal[2] = TestVal[0] = 0;
        MinBase[1] = MinBase[2] = MinBase[0] = 0;
        MaxBase[1] = MaxBase[2] = MaxBase[0] = 0;

        // 启动校准
        mEngineerVivoSensorTest.engineerVivoSensorTest(EngineerVivoSensorTest.PS_CALI_TEST, mRes, devType, 1);
        // Only a return of 1 counts as success, as the check below shows.
        int ret = mRes.getAllTestResult(TestVal, DefBase, MinBase, MaxBase);
        ps_base_value = (int) TestVal[0]; // ps基本值
        if (isDoubleInfrared) {
            ps_base_value_short = (int) TestVal[1]; // ps基本值
        }

        // Saved before the arrays are reused, because the offset steps below overwrite TestVal.
        int cali_type = (int) TestVal[2];
        ps_base_value_min = (int) MinBase[0];
        ps_base_value_max = (int) MaxBase[0];

        String rt = "";
        LogUtil.d(TAG, "PS_CALI_TEST ret=" + ret);

        // The failure message is queued before MSG_FLEASH_UI, so the error text is shown before
        // the button is enabled again.
        if (ret != 1) {
            LogUtil.d(TAG, "failure");
            flagCali = false;
            mHandler.obtainMessage(MSG_CABLI_FAIL).sendToTarget();
            mHandler.obtainMessage(MSG_FLEASH_UI).sendToTarget();
            return;
        }

        LogUtil.d(TAG, "ps_base_value=" + ps_base_value
                + "  ps_base_value_min:" + ps_base_value_min
                + "  ps_base_value_max:" + ps_base_value_max);
        LogUtil.d(TAG, "TestVal=[" + TestVal[0] + "," + TestVal[1] + ","
                + TestVal[2] + "] DefBase=[" + DefBase[0] + "," + DefBase[1]
                + "," + DefBase[2] + "] MinBase=[" + MinBase[0] + ","
                + MinBase[1] + "," + MinBase[2] + "] MaxBase=[" + MaxBase[0]
                + "," + MaxBase[1] + "," + MaxBase[2] + "]");

        LogUtil.d(TAG, "success");

        // These defaults apply when the offset check returns a code other than 1, 2 or 3: autocal
        // becomes cali_type and both offsets become 0.
        int autocal = cali_type;
        int ps_cali_offset = 0;
        int ps_cali_offset_data1 = 0;

        int ttt;

        // ---------------------------offset calibration -------------------------------------
        TestVal[2] = TestVal[1] = TestVal[0] = 0;
        mEngineerVivoSensorTest.engineerVivoSensorTest(
                EngineerVivoSensorTest.PS_CHECK_CALIBRATION_OFFSET, mRes, devType, devType.length);
        ret = mRes.getAllTestResult(TestVal, DefBase, MinBase, MaxBase);
        LogUtil.d(TAG, "PS_CHECK_CALIBRATION_OFFSET ret=" + ret + ",TestVal[0]="
                + TestVal[0]);

        // 开始偏移校准
        if (TestVal[0] == 1) { // is need calibration
            TestVal[2] = TestVal[1] = TestVal[0] = 0;
            mEngineerVivoSensorTest.engineerVivoSensorTest(
                    EngineerVivoSensorTest.PS_GET_CALI_OFFSET_DATA, mRes, devType, devType.length);
            ret = mRes.getAllTestResult(TestVal, DefBase, MinBase, MaxBase);

            LogUtil.d(TAG, "PS_GET_CALI_OFFSET_DATA ret=" + ret);

            if (ret != 1) {
                LogUtil.d(TAG, "failure");
                flagCali = false;
                mHandler.obtainMessage(MSG_CABLI_FAIL).sendToTarget();
                mHandler.obtainMessage(MSG_FLEASH_UI).sendToTarget();
                return;
            }

            // autocal keeps cali_type only on the listed models with two sensors; in every other
            // case it is forced to 1.
            if (AppFeature.getProductModel().contains("PD1710")
                    || AppFeature.getProductModel().contains("PD1721")) {
                if (isDoubleInfrared) {
                    autocal = cali_type;
                } else {
                    autocal = 1;
                }
            } else {// other project
                autocal = 1;
            }

            // The offset fields come from TestVal[1] and TestVal[2] of PS_GET_CALI_OFFSET_DATA.
            ps_cali_offset = (int) TestVal[1];
            ps_cali_offset_data1 = (int) TestVal[2];

            LogUtil.d(TAG, "ps_cali_offset=" + autocal);
            LogUtil.d(TAG, "ps_cali_offset_data=" + ps_cali_offset);
            LogUtil.d(TAG, "ps_cali_offset_data1=" + ps_cali_offset_data1);
        } else if (TestVal[0] == 2) {
            ps_cali_offset = cali_type;
        } else if (TestVal[0] == 3) {
            ttt = cali_type;
            autocal = ttt;
            ps_cali_offset = ttt;
        }

        // Space-separated fields in a fixed order. For example, base 350, short 0, autocal 1,
        // offset 20 and data1 5 gives "infrared_data 350 0 1 20 5", and " Type:0" is appended
        // before sending.
        rt = "infrared_data " + ps_base_value + " " + ps_base_value_short
                + " " + autocal + " " + ps_cali_offset + " "
                + ps_cali_offset_data1;
        String resp = AppFeature.sendMessage(rt + " Type:" + mInfraredType);

        // 写节点了
        if ((resp == null) || resp.equals("error")) {
            flagCali = false;
            mHandler.obtainMessage(MSG_NV_ERROR).sendToTarget();
            mHandler.obtainMessage(MSG_FLEASH_UI).sendToTarget();
            return;
        }

        // 设置校准数据
        int mTestArg[] = new int[3];
        EngineerSensorTestResult mRes1 = new EngineerSensorTestResult();
        mTestArg[0] = 0;
        mTestArg[1] = 0;
        mTestArg[2] = ps_base_value;
        // The return code is only logged; success is judged by mRes1.mSuccess below.
        ret = mEngineerVivoSensorTest.engineerVivoSensorTest(EngineerVivoSensorTest.PS_SET_CALDATA, mRes1,
                mTestArg, mTestArg.length);
        LogUtil.d(TAG, "PS_SET_CALDATA ret=" + ret);
        LogUtil.d(TAG, "mTestArg[2]=" + mTestArg[2] + ",mSuccess="
                + mRes1.mSuccess + ",mInfo=" + mRes1.mInfo);

        // The same text is used as msg.obj for both the success and the write-failure message.
        String caliResult = getString(R.string.calibration_finish) + ":["
                + String.valueOf(ps_base_value_min) + ","
                + String.valueOf(ps_base_value_max) + "]" + "\n";

        Message msg;

        // The properties are updated only when PS_SET_CALDATA succeeds; by then the sendMessage
        // step has already run.
        if (mRes1.mSuccess == 1) {
            SystemProperties.set(BASE_THRESHOLD_SENSOR, "" + ps_base_value);

            if (isDoubleInfrared) {
                SystemProperties.set(BASE_THRESHOLD_SENSOR_SHORT, ""
                        + ps_base_value_short);
            }

            msg = mHandler.obtainMessage(MSG_CABLI_OK);
            msg.obj = caliResult;
            mHandler.sendMessage(msg);
        } else {
            flagCali = false;
            msg = mHandler.obtainMessage(MSG_WRITE_FAIL);
            msg.obj = caliResult;
            mHandler.sendMessage(msg);
        }

        // Sent on the normal path as well, after the result message, so the button and the
        // threshold text always refresh at the end.
        mHandler.obtainMessage(MSG_FLEASH_UI).sendToTarget();
    }

    /**
     * Runs calibration() once, off the main thread, so the sensor commands do not block the UI.
     */
    private class CalibrationThread extends Thread {
        @Override
        public void run() {
            calibration();
        }
    }
}
