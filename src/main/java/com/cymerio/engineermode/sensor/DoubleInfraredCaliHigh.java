/*
 * Drives a two-channel infrared proximity sensor calibration screen. While the screen is resumed,
 * a runnable on the main-thread handler reads raw data, shows both channels and re-posts itself
 * through message 2 until caliFlag becomes 1. The start button sets caliFlag to 1 and runs
 * CalibrationRunnable on its own thread. That thread requests a calibration, checks both values
 * against the returned ranges, sends them through AppFeature.sendMessage, then writes per-channel
 * data to the sensor. Each outcome reaches the UI only as MyHandler message codes, and codes 0 and
 * -1 set system properties and report through EngineerTestBase.returnResult.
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

public class DoubleInfraredCaliHigh extends DoubleInfraredBaseActivity {

    private TextView realTimeValueLeft;
    private TextView realTimeValueRight;
    private TextView caliScopeLeft;
    private TextView caliScopeRight;
    private TextView temporaryCaliValueLeft;
    private TextView temporaryCaliValueRight;
    private TextView caliValueLeft;
    private TextView caliValueRight;
    private Button startButton;
    private static final String TAG = DoubleInfraredCaliHigh.class.getSimpleName();
    private TextView caliResult;
    private TextView writingInResult;
    /**
     * Latest raw readings from the polling runnable: left comes from mTestVal[0] and right from
     * mDefBase[0]. Both are written just before message 2 is sent, so the handler shows the pair
     * that one read produced.
     */
    private int real_time_value_left = 0;
    private int real_time_value_right = 0;
    @SuppressWarnings("unused")
    private int temporary_cali_value_left = 0;
    @SuppressWarnings("unused")
    private int temporary_cali_value_right = 0;
    /**
     * Calibration results from PS_CALI_TEST, with swapped indices: left is mTestVal[1], right is
     * mTestVal[0] and offset is mTestVal[2]. They are kept as fields because handler messages 0
     * and 1 read them after the worker thread sets them.
     */
    private int cali_value_left = 0;
    private int cali_value_right = 0;
    private int cali_value_offset = 0;
    /**
     * Accepted range per channel, inclusive at both ends. Right uses index 0 of mMinBase/mMaxBase
     * and left uses index 1, matching the calibration value indices. The boxed values unbox in the
     * range comparison.
     */
    private Integer scope_ir_left_minimum = 0;
    private Integer scope_ir_left_maximum = 0;
    private Integer scope_ir_right_minimum = 0;
    private Integer scope_ir_right_maximum = 0;
    /**
     * Created in onResume on the main thread, so it dispatches on the main looper. Both the
     * polling runnable and all UI updates run there.
     */
    private MyHandler mHandler = null;
    /**
     * Worker thread for the latest calibration. A new one is made on each button press, and
     * onDestroy interrupts it.
     */
    private CalibrationRunnable mRunnable = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d(TAG, "onCreate");
        setContentView(R.layout.double_under_infrared_cali_high);
        realTimeValueLeft = (TextView) findViewById(R.id.real_time_value_left);
        realTimeValueRight = (TextView) findViewById(R.id.real_time_value_right);
        temporaryCaliValueLeft = (TextView) findViewById(R.id.temporary_calibration_value_left);
        temporaryCaliValueRight = (TextView) findViewById(R.id.temporary_calibration_value_right);
        caliValueLeft = (TextView) findViewById(R.id.calibration_value_left);
        caliValueRight = (TextView) findViewById(R.id.calibration_value_right);
        startButton = (Button) findViewById(R.id.dbl_ir_cali_high_button);
        caliResult = (TextView) findViewById(R.id.calibration_success_failure_flag);
        writingInResult = (TextView) findViewById(R.id.writing_in_success_failure_flag);
        caliScopeLeft = (TextView) findViewById(R.id.cali_scope_infrared_first_value);
        caliScopeRight = (TextView) findViewById(R.id.cali_scope_infrared_second_value);
        startButton.setOnClickListener(calibration_start);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.d(TAG, "onResume");
        // Without a sensor instance the activity finishes here and no polling starts.
        mEngineerVivoSensorTest = EngineerVivoSensorTest.getInstance();
        if (mEngineerVivoSensorTest == null) {
            LogUtil.d(TAG, "mEngineerVivoSensorTest is null");
            this.finish();
            return ;
        }
        mEngineerSensorTestResult = new EngineerSensorTestResult();
        mHandler = new MyHandler();
        // Resetting caliFlag to 0 lets message 2 keep re-posting the polling runnable. onPause and
        // the start button set it to 1 to stop the loop.
        caliFlag = 0;
        mHandler.post(getRealTimeValueRunnable);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.d(TAG, "onPause");
        // Setting caliFlag before removing callbacks also stops a message 2 that is already queued
        // from re-posting the runnable.
        caliFlag = 1;
        if (mHandler != null) {
            mHandler.removeCallbacks(getRealTimeValueRunnable);
        }
        // onResume finishes early without a sensor instance
        if (mEngineerVivoSensorTest == null) {
            return;
        }
        // Closes the sensor with PS_CLOSE_DEVICE. The result is read into throwaway arrays only to
        // log the return code.
        EngineerSensorTestResult tempEngineerSensorTestResult = new EngineerSensorTestResult();
        int arg[] = {1};
        mEngineerVivoSensorTest.engineerVivoSensorTest(PS_CLOSE_DEVICE, tempEngineerSensorTestResult, arg, 1);
        int ret = tempEngineerSensorTestResult.getAllTestResult(new float[3], new float[3], new float[3], new float[3]);
        LogUtil.d(TAG, "ret:" + ret);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "onDestroy");
        if (mRunnable != null){
            // Interrupts the calibration thread when the activity is destroyed and drops the
            // reference.
            mRunnable.interrupt();
            mRunnable = null;
        }
    }

    private View.OnClickListener calibration_start = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Stays disabled until handler message 0, -1 or 3 re-enables it.
            startButton.setEnabled(false);
            // With caliFlag at 1, the next message 2 drops the polling runnable instead of
            // re-posting it, so raw reads stop while calibration runs.
            caliFlag = 1;
            mRunnable = new CalibrationRunnable();
            mRunnable.start();
        }
    };

    public Runnable getRealTimeValueRunnable = new Runnable() {
        @Override
        public void run() {
            EngineerSensorTestResult tempEngineerSensorTestResult = new EngineerSensorTestResult();
            // Single-element argument array passed with count 1 to the raw data request.
            int tempTimeOut[] = {1};
            if (mEngineerVivoSensorTest != null) {
                mEngineerVivoSensorTest.engineerVivoSensorTest(PS_RAWDATA_TEST, tempEngineerSensorTestResult, tempTimeOut, 1);
            }
            // On success the runnable does not re-post itself; handler message 2 does, giving one
            // read per pass through the message queue. On failure nothing re-posts it, so polling
            // ends and message -1 arrives 500 ms later, marking the calibration failed.
            if (tempEngineerSensorTestResult.mSuccess == 1) {
                Message msg = mHandler.obtainMessage();
                msg.what = 2;
                real_time_value_left = (int) tempEngineerSensorTestResult.mTestVal[0];
                real_time_value_right = (int) tempEngineerSensorTestResult.mDefBase[0];
                mHandler.sendMessage(msg);
                LogUtil.d(TAG, "result.mTestVal[0]:" + real_time_value_left + " result.mDefBase[0]:" + real_time_value_right);
            } else {
                caliResult.append(getResources().getString(R.string.getCurrentValFail));
                LogUtil.d(TAG, "get current infrared data failure");
                mHandler.sendEmptyMessageDelayed(-1, 500);
            }
        }
    };

    public class CalibrationRunnable extends Thread {
        @Override
        public void run() {

            int arg[] = new int[1];
            mEngineerVivoSensorTest.engineerVivoSensorTest(PS_CALI_TEST, mEngineerSensorTestResult, arg, 1);
            // getAllTestResult fills the arrays TestVal, DefBase, MinBase and MaxBase. Only a
            // return of 1 leads on to the range check.
            int ret = mEngineerSensorTestResult.getAllTestResult(TestVal, DefBase, MinBase, MaxBase);
            LogUtil.d(TAG, "PS_CALI_TEST ret=" + ret);
            if (ret == 1) {
                cali_value_left = (int) mEngineerSensorTestResult.mTestVal[1];
                cali_value_right = (int) mEngineerSensorTestResult.mTestVal[0];
                cali_value_offset = (int) mEngineerSensorTestResult.mTestVal[2];
                scope_ir_right_maximum = (int) mEngineerSensorTestResult.mMaxBase[0];
                scope_ir_right_minimum = (int) mEngineerSensorTestResult.mMinBase[0];
                scope_ir_left_maximum = (int) mEngineerSensorTestResult.mMaxBase[1];
                scope_ir_left_minimum = (int) mEngineerSensorTestResult.mMinBase[1];
                LogUtil.d(TAG, "TestVal=[" + TestVal[0] + "," + TestVal[1] + "," + TestVal[2] + "]" + " DefBase=[" + DefBase[0] + "," + DefBase[1] + "," + DefBase[2] + "] " + " MinBase=[" + MinBase[0] + "," + MinBase[1] + "," + MinBase[2] + "]" + " MaxBase=[" + MaxBase[0] + "," + MaxBase[1] + "," + MaxBase[2] + "]");
                // Both channels must be in range. For example, left 150 in [100,200] with right 80
                // in [60,120] passes, but right 130 fails the whole check and takes the
                // out-of-scope branch.
                if ((cali_value_left <= scope_ir_left_maximum)
                        && (cali_value_left >= scope_ir_left_minimum)
                        && (cali_value_right <= scope_ir_right_maximum)
                        && (cali_value_right >= scope_ir_right_minimum)) {
                    // Messages 1 and 3 show the values and ranges and re-enable the button before
                    // the save steps run.
                    mHandler.sendEmptyMessage(1);
                    mHandler.sendEmptyMessage(3);
                    // The right value comes first: right 350, left 420 and offset 15 give
                    // "infrared_data 350 420 15". A null reply or "error" counts as a failed save.
                    String msg = "infrared_data" + " " + cali_value_right + " " + cali_value_left + " " + cali_value_offset;
                    String rsp = AppFeature.sendMessage(msg);
                    if ((rsp != null) && (!rsp.equals("error"))) {
                        // Only index 2 of the three-element array carries data. Channel A gets
                        // TestVal[0] through PS_SET_CALDATA, and any nonzero return stops with
                        // message -1 before channel B is written.
                        int caldataA[] = {0,0,0};
                        EngineerSensorTestResult resultA = new EngineerSensorTestResult();
                        caldataA[2] = (int) TestVal[0];
                        int retA = mEngineerVivoSensorTest.engineerVivoSensorTest(EngineerVivoSensorTest.PS_SET_CALDATA, resultA, caldataA, 3);
                        if(retA != 0){
                            LogUtil.d(TAG, "save infrared_cali data into firmware error");
                            mHandler.sendEmptyMessage(-1);
                            return;
                        }else {
                            LogUtil.d(TAG, "tempFlag_1=" + retA);
                        }
                        // Channel B is written only after A succeeds, using TestVal[1] through
                        // PROX_B_SET_CALDATA. If both succeed, message 0 follows.
                        int caldataB[] = {0,0,0};
                        EngineerSensorTestResult resultB = new EngineerSensorTestResult();
                        caldataB[2] = (int) TestVal[1];
                        int retB = mEngineerVivoSensorTest.engineerVivoSensorTest(EngineerVivoSensorTest.PROX_B_SET_CALDATA, resultB, caldataB, 3);
                        if(retB != 0){
                            LogUtil.d(TAG, "save infrared_cali data into firmware error");
                            mHandler.sendEmptyMessage(-1);
                            return;
                        }else {
                            LogUtil.d(TAG, "tempFlag_2=" + retB);
                        }
                        LogUtil.d(TAG, "cali success");
                        mHandler.sendEmptyMessage(0);
                    } else {
                        // Message 5 appends the save error to the write-result line, then -1 marks
                        // the calibration failed.
                        mHandler.sendEmptyMessage(5);
                        LogUtil.d(TAG, "save nv error");
                        mHandler.sendEmptyMessage(-1);
                    }
                } else {
                    // These messages are handled in this order on the main thread, so -1, handled
                    // last, sets the final result text and reports failure.
                    mHandler.sendEmptyMessage(6);
                    LogUtil.d(TAG, "cali_value is out of cali_scope");
                    mHandler.sendEmptyMessage(1);
                    mHandler.sendEmptyMessage(3);
                    mHandler.sendEmptyMessage(-1);
                }
            } else {
                LogUtil.d(TAG, "get caliVaule failure");
                mHandler.sendEmptyMessage(-1);
            }
        }
    }

    /**
     * Message codes: 0 success, -1 failure, 1 calibration values, 2 real-time values, 3 ranges, 5
     * save error, 6 out of range.
     */
    public class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                startButton.setEnabled(true);
                caliResult.setText(R.string.calibration_success);
                caliFlag = 0;
				// On success both channel flags become "1" and the left and right calibration
				// values are stored as strings. caliFlag returns to 0, but polling is not
				// restarted here.
				SystemProperties.set("persist.sys.ps_cali_flag", "1");
                SystemProperties.set("persist.sys.ps_cali_flag_b", "1");
                SystemProperties.set("persist.sys.ps_cali_data_short", String.valueOf(cali_value_left));
                SystemProperties.set("persist.sys.base_threshold_prox", String.valueOf(cali_value_right));
                EngineerTestBase.returnResult(DoubleInfraredCaliHigh.this, false, true);
                break;
            case 1:
                caliValueLeft.setText(String.valueOf(cali_value_left));
                caliValueRight.setText(String.valueOf(cali_value_right));
                break;
            case -1:
                startButton.setEnabled(true);
                caliResult.setText(R.string.calibration_failure);
                caliFlag = 0;
                // Only the first channel's flag is set to "0" on failure; ps_cali_flag_b and the
                // stored values keep their previous contents.
                SystemProperties.set("persist.sys.ps_cali_flag", "0");
                EngineerTestBase.returnResult(DoubleInfraredCaliHigh.this, false, false);
                break;
            case 2:
                // caliFlag 1 means a calibration or a pause has begun, so the loop stops here
                // instead of re-posting.
                if (caliFlag == 1) {
                    mHandler.removeCallbacks(getRealTimeValueRunnable);
                } else {
                    realTimeValueLeft.setText(String.valueOf(real_time_value_left));
                    realTimeValueRight.setText(String.valueOf(real_time_value_right));
                    mHandler.post(getRealTimeValueRunnable);
                }
                break;
            case 3:
                startButton.setEnabled(true);
                // Ranges are shown as "[ min,max]", for example "[ 100,200]".
                caliScopeLeft.setText("[ " + String.valueOf(scope_ir_left_minimum) + "," + String.valueOf(scope_ir_left_maximum) + "]");
                caliScopeRight.setText("[ " + String.valueOf(scope_ir_right_minimum) + "," + String.valueOf(scope_ir_right_maximum) + "]");
                break;
            case 4:
                if (isWritingInSuccess == 1) {
                    writingInResult.setText(R.string.writing_in_success);
                } else {
                    writingInResult.setText(R.string.writing_in_failure);
                }
                break;
            case 5:
                writingInResult.append("," + getResources().getString(R.string.save_nv_error));
                break;
            case 6:
                caliResult.setText(getResources().getString(R.string.calibration_failure) + "," + getResources().getString(R.string.out_of_scope));
                break;
            }
        }
    }
}
