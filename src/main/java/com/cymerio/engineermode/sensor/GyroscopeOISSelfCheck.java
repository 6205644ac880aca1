/*
 * Runs a gyroscope OIS self-test as a child activity of a GyroscopeOISTestTab. A button press
 * disables the button, shows a progress dialog that cannot be cancelled, and starts a background
 * worker. The worker sends a start command, then polls for the result five times, 500 ms apart. It
 * posts the last polled value to mHandler, which restores the UI and shows pass or failure.
 * onCreate chooses the command codes from the "testItem" extra. A pass, and the volume-up, home
 * and back keys during AQC testing, are handed to the parent tab, so the parent must be that tab
 * class.
 */
package com.cymerio.engineermode.sensor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;
import com.quaveria.EngineerSensorTestResult;
import com.quaveria.EngineerVivoSensorTest;

public class GyroscopeOISSelfCheck extends Activity {
    private final String TAG = "GyroscopeOISSelfCheck";
    // Button
    private Button button_sc;
    private TextView selfcheck_result;
    private ProgressDialog mProgressDialog;
    /**
     * Command code passed as the test type when starting the self-test; it is not final because
     * onCreate may swap in the B variant.
     */
    private int GYRO_OIS_START_SELFTEST = 104;
    private int GYRO_OIS_GET_SELFTEST = 105;
    /**
     * B-variant codes, copied over the two defaults only when testItem equals "gyroscope_ois_b".
     */
    private int GYRO_OIS_B_START_SELFTEST = 1088;
    private int GYRO_OIS_B_GET_SELFTEST = 1089;
    private String mTestItem = "";
    private EngineerVivoSensorTest mEngineerVivoSensorTest = null;
    private float[] TestVal = new float[3];
    private float[] DefBase = new float[3];
    private float[] MinBase = new float[3];
    private float[] MaxBase = new float[3];


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d(TAG, "Create");
        setTitle(R.string.self_check);
        setContentView(R.layout.gyroscope_selfcheck);
        button_sc = (Button) findViewById(R.id.Button_sc);
        button_sc.setOnClickListener(selfcheck_start);
        selfcheck_result = (TextView) findViewById(R.id.selfcheck_result);
        selfcheck_result.setText(" ");
        // The extra may be null; the check below calls equals on the literal, so null or any other
        // value just keeps the default codes.
        mTestItem = getIntent().getStringExtra("testItem");
        LogUtil.d(TAG, "mTestItem:" + mTestItem);
        if ("gyroscope_ois_b".equals(mTestItem)) {
            GYRO_OIS_START_SELFTEST = GYRO_OIS_B_START_SELFTEST;
            GYRO_OIS_GET_SELFTEST = GYRO_OIS_B_GET_SELFTEST;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "onDestroy");
    }

    // set listener to button_sc;
    private View.OnClickListener selfcheck_start = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LogUtil.d(TAG, " onClick() ");
            // here let the button can't click for continuousness;
            button_sc.setEnabled(false);
            selfcheck_result.setText(getString(R.string.gyroscope_selfcheck_tips));
            mProgressDialog = new ProgressDialog(GyroscopeOISSelfCheck.this);
            mProgressDialog.setMessage(getString(R.string.gyroscope_selfcheck_tips));
            // Not cancellable, so the dialog stays up until handleMessage dismisses it.
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
            // startSelfCheckTask is never started itself; it only serves as the Runnable of a new
            // Thread, so each click runs its run() on a fresh thread.
            new Thread(startSelfCheckTask).start();
        }
    };

    Thread startSelfCheckTask = new Thread() {
        public void run() {
            int selfCheckRet = 0;
            try {
                // The start command's return value is only logged; pass or fail comes from the
                // polling below.
                int ret = startSelfCheck(GYRO_OIS_START_SELFTEST);
                LogUtil.d(TAG, "startSelfCheck ret = " + ret);
                // Each poll overwrites selfCheckRet, so only the fifth poll counts; polls
                // returning 1,1,1,1,0 end with 0 and show failure. With the 500 ms sleep after
                // every poll, including the last, the loop takes at least 2.5 s.
                int count = 5;
                while (count > 0) {
                    selfCheckRet = getSelfCheckResult(GYRO_OIS_GET_SELFTEST);
                    count--;
                    LogUtil.d(TAG, "while  selfCheckRet = " + selfCheckRet);
                    Thread.sleep(500);
                }
                LogUtil.d(TAG, "will send the result to updataUI  selfCheckRet");
                Message msg = new Message();
                // The raw poll value becomes msg.what, which handleMessage treats as a pass only
                // when it is 1.
                msg.what = selfCheckRet;
                // mHandler was created with the activity on the UI thread, so handleMessage runs
                // there and can touch the views.
                mHandler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.d(TAG, " Exception: " + e.getMessage());
            }
        }
    };

    /**
     * handle message data
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            button_sc.setEnabled(true);
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            // Only 1 counts as a pass; on a pass the parent tab is also told, and it finishes with
            // a result only when it is in AQC testing.
            if (msg.what == 1) {
                selfcheck_result.setText(getString(R.string.selftest_finish));
                ((GyroscopeOISTestTab) getParent()).aqcTest();
            } else {
                selfcheck_result.setText(getString(R.string.selftest_failure));
            }
        }
    };

    /**
     * Sends the command with a one-element argument of 1 and returns getAllTestResult's int; the
     * values it writes go into local arrays and are dropped.
     */
    private int startSelfCheck(int type) {
        EngineerSensorTestResult result = new EngineerSensorTestResult();
        int[] arg = new int[1];
        float[] TestVal = new float[3];
        float[] DefBase = new float[3];
        float[] MinBase = new float[3];
        float[] MaxBase = new float[3];
        arg[0] = 1;

        // The instance is fetched again on every call and stored in the field.
        mEngineerVivoSensorTest = EngineerVivoSensorTest.getInstance();
        mEngineerVivoSensorTest.engineerVivoSensorTest(type, result, arg, 1);
        int ret = result.getAllTestResult(TestVal, DefBase, MinBase, MaxBase);
        return ret;
    }

    /**
     * Sends the same kind of request as startSelfCheck, but returns result.mSuccess;
     * getAllTestResult's return value is only logged here.
     */
    private int getSelfCheckResult(int type) {
        EngineerSensorTestResult result = new EngineerSensorTestResult();
        int[] arg = new int[1];
        float[] TestVal = new float[3];
        float[] DefBase = new float[3];
        float[] MinBase = new float[3];
        float[] MaxBase = new float[3];
        arg[0] = 1;

        mEngineerVivoSensorTest = EngineerVivoSensorTest.getInstance();
        mEngineerVivoSensorTest.engineerVivoSensorTest(type, result, arg, 1);
        int ret = result.getAllTestResult(TestVal, DefBase, MinBase, MaxBase);
        result.showTestResult();
        LogUtil.d(TAG, "getSelfCheckResult ret = " + ret + ", result.mSuccess = " + result.mSuccess);
        return result.mSuccess;
    }

    /**
     * The keys are consumed only when the parent's intent has is_aqc_testing set: volume-up goes
     * back to the previous test, and home or back asks the parent to show the exit dialog. Any
     * other key or mode falls through to the default handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {// aqc offline test function
            if (((GyroscopeOISTestTab) getParent()).getIntent().getBooleanExtra("is_aqc_testing", false)) {
                LogUtil.d(TAG, "is_aqc_testing");
                ((GyroscopeOISTestTab) getParent()).aqcPreviousTest();
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_BACK) {
            if (((GyroscopeOISTestTab) getParent()).getIntent().getBooleanExtra("is_aqc_testing", false)) {
                LogUtil.d(TAG, "is_aqc_testing : " + keyCode);
                // aqc test, user click home key, show dialog to stop test item
                ((GyroscopeOISTestTab) getParent()).aqcShowDialog();
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }
}
