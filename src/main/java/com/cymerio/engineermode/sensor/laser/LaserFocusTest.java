/*
 * Runs a live distance-accuracy check of a laser ranging sensor at 10 cm or 60 cm, chosen by the
 * "distance" and "sensor_type" extras. initWidgets picks the pass ranges for that pair and calls
 * startTest("open"), which works only once the sensor's calibration properties all read "1". Open
 * then starts a polling loop in which updateDataRunnable calls startTest("updateData"), reading
 * distance and confidence through AppFeature.sendMessage, signalling the handler and reposting
 * itself. updateScreen judges readings against the ranges until five seconds after start and then
 * keeps only the live values changing. onPause stops the loop, onStop sends close, and with
 * "is_aqc_testing" set the result goes back to AqcVerifyTest through setResult instead of
 * returnResult.
 */
package com.cymerio.engineermode.sensor.laser;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.EngineerTestBase;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.CaliTestBaseActivity;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.SystemUtil;
import com.cymerio.engineermode.verifytest.aqc.AqcVerifyTest;
import com.cymerio.engineermode.verifytest.interference.TwoButtonDialogUtils;

public class LaserFocusTest extends CaliTestBaseActivity{

    private static final String TAG = LaserFocusTest.class.getSimpleName();

    //Screen widgets
    private TextView mTestResult;

    /**
     * The Test views hold the judged values, which stop changing once isTestOver is set;
     * mTxtDistanceVal and mTxtConfidence always show the latest reading.
     */
    private TextView mTxtDistanceValTest;
    private TextView mTxtDistanceScope;
    private TextView mTxtConfidenceValTest;
    private TextView mTxtConfidenceScope;

    private TextView mTxtDistanceVal;
    private TextView mTxtConfidence;

    /**
     * mStartTime is set in initWidgets and compared with mEndTime on each startTest call, to end
     * judging after 5000 ms.
     */
    private long mStartTime = 0;
    private long mEndTime = 0;
    private boolean isTestOver = false;

    private int mDistance = 0;
    private int mConfidence = 0;
    /**
     * The active {low, high} ranges; initWidgets points them at one of the tables below by
     * reference.
     */
    private int[] mDistanceScope = {0,0};
    private int[] mConfidenceScope = {0,0};

    /**
     * Limits per sensor and distance; for example, a 60 cm VL53L3 test uses distance {570, 630}
     * and confidence {0, 1}, while TMF8801 allows confidence {0, 63} at both distances.
     */
    private int[] mDistanceScope10cm_TMF8801 = {90,110};
    private int[] mConfidenceScope10cm_TMF8801 = {0,63};
    private int[] mDistanceScope60cm_TMF8801 = {570,630};
    private int[] mConfidenceScope60cm_TMF8801 = {0,63};

    private int[] mDistanceScope10cm_VL53L3 = {90,110};
    private int[] mConfidenceScope10cm_VL53L3 = {0,1};
    private int[] mDistanceScope60cm_VL53L3 = {570,630};
    private int[] mConfidenceScope60cm_VL53L3 = {0,1};

    private String mTestType = "";
    private String mTestSensor = "";
    private String mTestTitle = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initOnCreate() {
        setContentView(R.layout.laser_focus_test);

        // Nulls become "" so the equals checks in initWidgets and startTest cannot throw.
        mTestType = getIntent().getStringExtra("distance");
        mTestSensor = getIntent().getStringExtra("sensor_type");
        if (mTestType == null) {
            mTestType = "";
        }
        if (mTestSensor == null) {
            mTestSensor = "";
        }

        LogUtil.d(TAG, "mIntentFlag : " + mTestType + " mTestSensor : " + mTestSensor);
    }

    @Override
    protected void initWidgets() {

        LogUtil.d(TAG, "initWidgets()");


        mTestResult = (TextView) findViewById(R.id.id_txt_test_result);
        mTxtDistanceValTest = (TextView) findViewById(R.id.id_txt_distance_val_test);
        mTxtDistanceScope = (TextView) findViewById(R.id.id_txt_distance_scope);
        mTxtConfidenceValTest = (TextView) findViewById(R.id.id_confidence_val_test);
        mTxtConfidenceScope = (TextView) findViewById(R.id.id_txt_confidence_scope);
        mTxtDistanceVal = (TextView) findViewById(R.id.id_txt_distance_val_on_time);
        mTxtConfidence = (TextView) findViewById(R.id.id_confidence_val_on_time);

        // Accepts only distance "10cm" or "60cm" with sensor TMF8801 or VL53L3; in AQC mode the
        // activity finishes with its TAG as aqc_result, otherwise it reports code 3.
        if (!(mTestType.equals("10cm") || mTestType.equals("60cm")) ||
                !(mTestSensor.equals("TMF8801") || mTestSensor.equals("VL53L3"))) {
            Toast.makeText(this, "intent extra error!!", Toast.LENGTH_SHORT).show();
            if (getIntent().getBooleanExtra("is_aqc_testing", false)){
                Intent i = new Intent(this, AqcVerifyTest.class);
                i.putExtra("aqc_result", TAG);
                setResult(Activity.RESULT_OK, i);
                finish();
            } else {
                EngineerTestBase.returnResult(this, true, 3);
            }

        }

        // Any sensor other than TMF8801 uses the VL53L3 tables, and any distance other than "10cm"
        // uses the 60 cm ones.
        if (mTestType.equals("10cm")) {
            if (mTestSensor.equals("TMF8801")) {
                mDistanceScope = mDistanceScope10cm_TMF8801;
                mConfidenceScope = mConfidenceScope10cm_TMF8801;
                mTestTitle = getResources().getString(R.string.laser_focus_10cm_precision_test_TMF8801);
            } else {
                mDistanceScope = mDistanceScope10cm_VL53L3;
                mConfidenceScope = mConfidenceScope10cm_VL53L3;
                mTestTitle = getResources().getString(R.string.laser_focus_10cm_precision_test_VL53L3);
            }
        } else {
            if (mTestSensor.equals("TMF8801")) {
                mDistanceScope = mDistanceScope60cm_TMF8801;
                mConfidenceScope = mConfidenceScope60cm_TMF8801;
                mTestTitle = getResources().getString(R.string.laser_focus_60cm_precision_test_TMF8801);
            } else {
                mDistanceScope = mDistanceScope60cm_VL53L3;
                mConfidenceScope = mConfidenceScope60cm_VL53L3;
                mTestTitle = getResources().getString(R.string.laser_focus_60cm_precision_test_VL53L3);
            }
        }

        mTxtDistanceScope.setText(formatStrWithMB(mDistanceScope));
        mTxtConfidenceScope.setText(formatStrWithMB(mConfidenceScope));

        setTitle(mTestTitle);

        // Because the clock starts here, the five-second judging window includes the one-second
        // wait before the first poll.
        mStartTime = System.currentTimeMillis();

        startTest("open");
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.d(TAG, "onPause()");
        // Removing every callback ends the polling loop, because each poll is reposted only
        // through this handler.
        if (mBaseHandler != null){
            mBaseHandler.removeCallbacksAndMessages(null);
        }

        // In AQC mode nothing is reported here; the result leaves through setResult in the key
        // handlers or the early-exit paths.
        if (getIntent().getBooleanExtra("is_aqc_testing", false)){
            LogUtil.d(TAG, "onPause:aqc_testing");
        } else {
            EngineerTestBase.returnResult(this, false, mIsTestSuccess);
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtil.d(TAG, "onStop()");
        // Close also sets isTestOver, and it passes the same calibration check as every other
        // command.
        startTest("close");
    }

    @Override
    protected void updateScreen(String msg) {
        if (!isTestOver){
            mTxtDistanceValTest.setText(String.valueOf(mDistance));
            mTxtConfidenceValTest.setText(String.valueOf(mConfidence));

            // Pass needs both checks to return true; because && short-circuits, the confidence
            // check is skipped on any update where distance is out of range.
            if (isInScopeTextColor(TAG, mDistance, mDistanceScope,
                    mTxtDistanceValTest, Color.WHITE, Color.RED) && isInScopeTextColor(TAG, mConfidence, mConfidenceScope,
                    mTxtConfidenceValTest, Color.WHITE, Color.RED)) {
                mIsTestSuccess = true;
                mTestResult.setText("  Pass");
            } else {
                mIsTestSuccess = false;
                mTestResult.setText("  Fail");
            }
        }

        mTxtDistanceVal.setText(String.valueOf(mDistance));
        mTxtConfidence.setText(String.valueOf(mConfidence));
    }

    @Override
    protected void startCalibration(String msg) {

    }

    @Override
    protected void startTest(String msg) {
        // Runs on every call, including each poll and close: VL53L3 needs crosstalk and offset set
        // to "1", and TMF8801 needs crosstalk and clock set to "1".
        boolean isCalibrated = true;

        if (mTestSensor.equals("VL53L3")) {
            if (!"1".equals(SystemUtil.getSystemProperty(LaserFocusCali.PSIS_VL53L3_CROSSTALK, "")) ||
                    !"1".equals(SystemUtil.getSystemProperty(LaserFocusCali.PSIS_VL53L3_OFFSET, ""))) {
                isCalibrated = false;
            }
        } else {
            if (!"1".equals(SystemUtil.getSystemProperty(LaserFocusCali.PSIS_TMF8801_CROSSTALK, "")) ||
                    !"1".equals(SystemUtil.getSystemProperty(LaserFocusCali.PSIS_TMF8801_CLOCK, ""))) {
                isCalibrated = false;
            }
        }

        // An uncalibrated sensor ends the test the same way as invalid extras: AQC mode finishes
        // with TAG as aqc_result, otherwise code 3 is reported.
        if (!isCalibrated) {
            Toast.makeText(this, R.string.calibration_first, Toast.LENGTH_SHORT).show();
            if (getIntent().getBooleanExtra("is_aqc_testing", false)){
                Intent i = new Intent(this, AqcVerifyTest.class);
                i.putExtra("aqc_result", TAG);
                setResult(Activity.RESULT_OK, i);
                finish();
            } else {
                EngineerTestBase.returnResult(this, true, 3);
            }
            return;
        }

        mEndTime = System.currentTimeMillis();

        // Freezes the verdict; with polls near 1000, 1300 … 4900 ms, roughly the poll at 5200 ms
        // is the first to set isTestOver.
        if ((mEndTime - mStartTime) > 5000) {
            isTestOver = true;
        }

        LogUtil.d(TAG, "startTest: msg = " + msg);

        String msgFlag;
        if (mTestSensor.equals("TMF8801")) {
            msgFlag = "operate_laser_TMF8801 ";
        } else {
            msgFlag = "operate_laser_VL53L3 ";
        }

        if (msg.equals("open")) {
            // The first poll is scheduled only if open succeeds; otherwise no reading ever arrives
            // and mIsTestSuccess keeps whatever it already held.
            boolean isOpenSuccess = SystemUtil.sendMsg(this, TAG, msgFlag + msg);
            if (isOpenSuccess) {
                mBaseHandler.postDelayed(new updateDataRunnable(), 1000);
            }

        } else if (msg.equals("close")) {
            isTestOver = true;
            SystemUtil.sendMsg(this, TAG, msgFlag + msg);
        } else if (msg.equals("updateData")) {
            // The distance command is the test type itself, for example "operate_laser_TMF8801
            // 60cm", and its reply is parsed as an integer.
            String result = AppFeature.sendMessage(msgFlag + mTestType);
            LogUtil.d(TAG, "result : " + result);
            // A failed read shows a toast and returns without rescheduling, which ends polling for
            // the rest of the session.
            if (result == null || result.equals("error") || result.equals("")) {
                Toast.makeText(this, "test error!!", Toast.LENGTH_SHORT).show();
                return;
            }

            mDistance = Integer.valueOf(result);

            result = AppFeature.sendMessage(msgFlag + "confidence");
            LogUtil.d(TAG, "result : " + result);
            if (result == null || result.equals("error") || result.equals("")) {
                Toast.makeText(this, "test error!!", Toast.LENGTH_SHORT).show();
                return;
            }
            mConfidence = Integer.valueOf(result);

            // The screen refresh and the next poll are both queued 300 ms ahead, giving one
            // reading about every 300 ms plus the time the two commands take.
            mBaseHandler.sendEmptyMessageDelayed(-1, 300);
            mBaseHandler.postDelayed(new updateDataRunnable(), 300);
        } else {
            LogUtil.d(TAG, "msg error!! msg = " + msg);
        }
    }

    private class updateDataRunnable implements Runnable {
        @Override
        public void run() {
            startTest("updateData");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed on both down and up so they never reach the default handling;
        // outside AQC mode they do nothing else.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // In AQC mode, volume down returns TAG as aqc_result and volume up returns "previous",
            // each finishing the activity.
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){
                if (getIntent().getBooleanExtra("is_aqc_testing", false)){
                    Intent i = new Intent(this, AqcVerifyTest.class);
                    i.putExtra("aqc_result", TAG);
                    setResult(Activity.RESULT_OK, i);
                    finish();
                }
                return true;
            } else {
                if (getIntent().getBooleanExtra("is_aqc_testing", false)){
                    Intent i = new Intent(this, AqcVerifyTest.class);
                    i.putExtra("aqc_result", "previous");
                    setResult(Activity.RESULT_OK, i);
                    finish();
                }
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_BACK) {
            // In AQC mode Back and Home open a confirmation dialog; only the positive button
            // finishes, and the negative button leaves the test running.
            if (getIntent().getBooleanExtra("is_aqc_testing", false)){
                TwoButtonDialogUtils.showDialogCustom(this,R.string.dialog_exit, R.string.test_running, new TwoButtonDialogUtils.OnDialogClicked() {
                    @Override
                    public void onPositiveClicked() {
                        LaserFocusTest.this.finish();
                    }
                    @Override
                    public void onNegativeClicked() {
                    }
                });
                return true;
            } else {
                return super.onKeyUp(keyCode, event);
            }
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }
}
