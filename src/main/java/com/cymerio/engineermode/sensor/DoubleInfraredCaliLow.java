/*
 * Runs a low-level calibration of a sensor through EngineerVivoSensorTest, shows live raw readings
 * while idle, and saves a calibration value that falls inside the returned range. onResume sets
 * the integration time and starts a polling loop in which getRealTimeValueRunnable reads one raw
 * value and sends message 2. The MyHandler case for message 2 shows that value and posts the
 * runnable again. Pressing the button sets caliFlag to 1, which ends the loop, and starts a
 * CalibrationRunnable thread. That thread reports each stage back to MyHandler with message codes,
 * and codes 0 and -1 end the run and store or clear persistent properties.
 */
package com.cymerio.engineermode.sensor;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.EngineerTestBase;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;
import com.quaveria.EngineerSensorTestResult;
import com.quaveria.EngineerVivoSensorTest;

public class DoubleInfraredCaliLow extends DoubleInfraredBaseActivity {
    private static final String TAG = DoubleInfraredCaliLow.class.getSimpleName();
    private TextView realTimeValue;
    private TextView temporaryCaliValue;
    private TextView caliValue;
    private Button startButton;
    /**
     * The latest raw reading, stored by getRealTimeValueRunnable just before it sends message 2.
     */
    private int real_time_value = 0;
    private int temporary_cali_value = 0;
    /**
     * Written on the calibration thread before messages 1 or 0 are sent, so the handler reads the
     * new value when it processes them.
     */
    private int cali_value = 0;
    private TextView caliResult;
    /**
     * Inclusive bounds for a valid calibration value, taken from the min and max base of the
     * calibration result and shown by message 3.
     */
    private Integer scope_ir_minimum = 0;
    private Integer scope_ir_maximum = 0;
    private TextView caliScope;
    private TextView writingInResult;
    private MyHandler mHandler = null;
    private CalibrationRunnable mRunnable = null;

    /**
     * Runs on the thread that created it in onResume, the UI thread, so all view updates from the
     * calibration thread go through these message codes.
     */
    public class MyHandler extends Handler {

        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Success: the same calibration value is stored as both the low base threshold and the
            // low short calibration data, and the low flag is set to "1" before the result is
            // returned.
            case 0:
                startButton.setEnabled(true);
                caliResult.setText(R.string.calibration_success);
                caliFlag = 0;
                SystemProperties.set("persist.sys.ps_cali_flag_low", "1");
                SystemProperties.set("persist.sys.base_threshold_prox_low", String.valueOf(cali_value));
                SystemProperties.set("persist.sys.ps_cali_data_short_low", String.valueOf(cali_value));
                EngineerTestBase.returnResult(DoubleInfraredCaliLow.this, false, true);
                break;
            // Failure from any stage: the button is enabled again and the low calibration flag is
            // set to "0", but the threshold properties keep their previous values.
            case -1:
                startButton.setEnabled(true);
                caliResult.setText(R.string.calibration_failure);
                caliFlag = 0;
                SystemProperties.set("persist.sys.ps_cali_flag_low", "0");
                EngineerTestBase.returnResult(DoubleInfraredCaliLow.this, false, false);
                break;
            case 1:
                caliValue.setText(String.valueOf(cali_value));
                break;
            // Each raw reading sends this message once. Re-posting the runnable here keeps the
            // polling going. With caliFlag at 1 nothing is posted, so polling stops and starts
            // again only in the next onResume.
            case 2:
                if (caliFlag == 1) {
                    mHandler.removeCallbacks(getRealTimeValueRunnable);
                } else {
                    realTimeValue.setText(String.valueOf(real_time_value));
                    mHandler.post(getRealTimeValueRunnable);
                }
                break;
            case 3:
                caliScope.setText("[ " + String.valueOf(scope_ir_minimum) + ","
                        + String.valueOf(scope_ir_maximum) + "]");
                break;
            // Chooses the text from the isWritingInSuccess value held by the base class.
            case 4:
                if (isWritingInSuccess == 1) {
                    writingInResult.setText(R.string.writing_in_success);
                } else {
                    writingInResult.setText(R.string.writing_in_failure);
                }

                break;

            // Appends to, rather than replaces, the write-in text so that any earlier result stays
            // visible.
            case 5:
                writingInResult.append("," + getResources().getString(R.string.save_nv_error));
                break;

            // Sent before message -1, which rewrites caliResult once it is processed.
            case 6:
                caliResult.setText(getResources().getString(R.string.calibration_failure) + ","
                        + getResources().getString(R.string.out_of_scope));
                break;

            default:
                break;
            }
        } // handleMessage
    } // class MyHandler

    private View.OnClickListener calibration_start = new View.OnClickListener() {
        public void onClick(View v) {
            // Disabled so that only one calibration thread runs at a time. Messages 0 and -1
            // enable it again.
            startButton.setEnabled(false);
            // Makes the next message 2 end the polling loop, so raw reads do not run alongside the
            // calibration call.
            caliFlag = 1;
            mRunnable = new CalibrationRunnable();
            mRunnable.start();
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d(TAG, "onCreate");
        setContentView(R.layout.double_under_infrared_cali_low);
        realTimeValue = (TextView) findViewById(R.id.infrared_real_time_value);
        temporaryCaliValue = (TextView) findViewById(R.id.temporary_calibration_value);
        caliValue = (TextView) findViewById(R.id.calibration_value);
        startButton = (Button) findViewById(R.id.dbl_ir_cali_low_button);
        caliResult = (TextView) findViewById(R.id.calibration_success_failure_result);
        writingInResult = (TextView) findViewById(R.id.writing_in_success_failure_result);
        caliScope = (TextView) findViewById(R.id.cali_scope_infrared_value);
        startButton.setOnClickListener(calibration_start);
    }

    /**
     * Called each time the activity returns. It finishes the activity at once if no sensor test
     * instance is available.
     */
    protected void onResume() {
        super.onResume();
        LogUtil.d(TAG, "onResume");

        mEngineerVivoSensorTest = EngineerVivoSensorTest.getInstance();
        if (mEngineerVivoSensorTest == null) {
            LogUtil.d(TAG, "mEngineerVivoSensorTest is null");
            finish();
            return;
        }

        // Three parameters of 2 are passed to PS_SET_INTEGRATION_TIME. onPause sets them back to 1
        // with the same call.
        int[] PsPara = new int[3];
        PsPara[0] = 2;
        PsPara[1] = 2;
        PsPara[2] = 2;
        EngineerSensorTestResult OtpRst = new EngineerSensorTestResult();
        mEngineerVivoSensorTest.engineerVivoSensorTest(EngineerVivoSensorTest.PS_SET_INTEGRATION_TIME, OtpRst, PsPara, 3);

        mEngineerSensorTestResult = new EngineerSensorTestResult();
        mHandler = new MyHandler();

        // Cleared before the first post so that message 2 keeps re-posting the runnable.
        caliFlag = 0;
        // start to get infrared_data in real-time by mHandler
        mHandler.post(getRealTimeValueRunnable);
    }

    protected void onPause() {
        super.onPause();
        LogUtil.d(TAG, "onPause");
        // Set before the null check so that a pending message 2 cannot restart polling, even when
        // the early return is taken.
        caliFlag = 1;
        if (mHandler == null || mEngineerVivoSensorTest == null) {
            return;
        }
        mHandler.removeCallbacks(getRealTimeValueRunnable);

        int[] parms = new int[]{1, 1, 1};
        mEngineerVivoSensorTest.engineerVivoSensorTest(EngineerVivoSensorTest.PS_SET_INTEGRATION_TIME, mEngineerSensorTestResult, parms, 3);
        EngineerSensorTestResult OtpRst = new EngineerSensorTestResult();
        int err_val[] = new int[1];
        err_val[0] = 1;
        // The device is closed only after the integration time has been reset. The result is read
        // back only for logging.
        mEngineerVivoSensorTest.engineerVivoSensorTest(PS_CLOSE_DEVICE, OtpRst, err_val, 1);

        int ret;
        ret = OtpRst.getAllTestResult(new float[3], new float[3], new float[3], new float[3]);
        LogUtil.d(TAG, "ret:" + ret);

    }

    protected void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "onDestroy");
        // Interrupts the calibration thread if one is still held. Its run method does not check
        // for interruption.
        if (mRunnable != null) {
            mRunnable.interrupt();
            mRunnable = null;
        }
    }

    /**
     * Runs on the UI thread through mHandler. It takes one raw reading from PS_RAWDATA_TEST, and
     * only a successful read sends message 2 and continues the loop.
     */
    public Runnable getRealTimeValueRunnable = new Runnable() {
        @Override
        public void run() {
            EngineerSensorTestResult OtpRst = new EngineerSensorTestResult();
            int[] PsPara = new int[1];
            PsPara[0] = 1;
            if (mEngineerVivoSensorTest != null) {
                mEngineerVivoSensorTest.engineerVivoSensorTest(PS_RAWDATA_TEST, OtpRst, PsPara, 1);
            }
            if (OtpRst.mSuccess == 1) {
                mHandler.obtainMessage();
                real_time_value = (int) OtpRst.mTestVal[0];
                mHandler.sendEmptyMessage(2);
                LogUtil.d(TAG, "result.mTestVal[0]:" + real_time_value);
            } else {
                // A failed read sends no message 2, so polling stops after the failure text is
                // appended.
                caliResult.append(getResources().getString(R.string.getCurrentValFail));
            }
        }
    };

    /**
     * Runs the blocking calibration off the UI thread and reports back only through mHandler
     * messages, ending with either 0 or -1.
     */
    public class CalibrationRunnable extends Thread {
        @Override
        public void run() {
            int[] psPara = new int[1];

            mEngineerVivoSensorTest.engineerVivoSensorTest(PS_CALI_TEST, mEngineerSensorTestResult, psPara, 1);
            int ret;
            // Fills the base-class arrays TestVal, DefBase, MinBase and MaxBase. Any return value
            // other than 1 counts as failure.
            ret = mEngineerSensorTestResult.getAllTestResult(TestVal, DefBase, MinBase, MaxBase);

            LogUtil.d(TAG, "PS_CALI_TEST ret=" + ret);
            if (ret != 1) {
                LogUtil.d(TAG, "failure");
                mHandler.sendEmptyMessage(-1);
                return;
            }

            cali_value = (int) mEngineerSensorTestResult.mTestVal[0];
            scope_ir_maximum = (int) mEngineerSensorTestResult.mMaxBase[0];
            scope_ir_minimum = (int) mEngineerSensorTestResult.mMinBase[0];

            LogUtil.d(TAG, "TestVal=[" + TestVal[0] + "," + TestVal[1] + "," + TestVal[2] + "] DefBase=[" + DefBase[0]
                    + "," + DefBase[1] + "," + DefBase[2] + "]  MinBase=[" + MinBase[0] + "," + MinBase[1] + ","
                    + MinBase[2] + "] MaxBase=[" + MaxBase[0] + "," + MaxBase[1] + "," + MaxBase[2] + "]");
            // Both ends of the range are inclusive. For example, with a range of [100,1000], a
            // value of 1000 passes and a value of 1001 takes the out-of-scope branch.
            if (cali_value <= scope_ir_maximum && cali_value >= scope_ir_minimum) {
                mHandler.sendEmptyMessage(1);
                mHandler.sendEmptyMessage(3);

                String strRecvData;
                // With cali_value 500 and TestVal[1] 30, the string sent is "infrared_data 500 30
                // 0 0 0 low".
                String strSendData = "infrared_data " + cali_value + " " + (int) TestVal[1] + " 0 0 0";
                strSendData = strSendData + " low";
                strRecvData = AppFeature.sendMessage(strSendData);

                // A null reply and the literal reply "error" are both treated as a failed save.
                if (strRecvData != null && !strRecvData.equals("error")) {
                    int[] temp_infrared_caldata = {0, 0, 0};
                    EngineerSensorTestResult tempEngineerSensorTestResult = new EngineerSensorTestResult();
                    // Only the third slot carries the calibration value. The first two are sent as
                    // 0.
                    temp_infrared_caldata[2] = cali_value;
                    int tempFlag = mEngineerVivoSensorTest.engineerVivoSensorTest(EngineerVivoSensorTest.PS_SET_CALDATA,
                            tempEngineerSensorTestResult, temp_infrared_caldata, 3);
                    // Any nonzero return from PS_SET_CALDATA counts as a failed write.
                    if (tempFlag != 0) {
                        mHandler.sendEmptyMessage(-1);
                        LogUtil.d(TAG, "save the cali_data into firmware error");
                        return;
                    }
                    LogUtil.d(TAG, "CALI SUCCESSS");
                    mHandler.sendEmptyMessage(0);

                } else {
                    mHandler.sendEmptyMessage(5);
                    LogUtil.d(TAG, "SAVE NV ERROR");
                    mHandler.sendEmptyMessage(-1);
                }
            } else {
                // The value and range are still shown through messages 1 and 3 before failure
                // message -1 ends the run.
                mHandler.sendEmptyMessage(6);
                LogUtil.d(TAG, "cali_value is out of cali_scope");
                mHandler.sendEmptyMessage(1);
                mHandler.sendEmptyMessage(3);
                mHandler.sendEmptyMessage(-1);
            }
        } // end of run()
    } // end of class CalibrationRunnable

}
