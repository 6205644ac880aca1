/*
 * Runs a single gyroscope self-test as a child activity of a GyroscopeTestTab and shows pass or
 * failure. A button press disables the button, shows a dialog that cannot be cancelled, and runs
 * one GYRO_SELFTEST request on a background thread. The value getAllTestResult returns is posted
 * to mHandler, which restores the UI and reports the outcome. Unlike the OIS variant, there is no
 * polling and the message is sent even when the call throws. In AQC mode the home key is routed to
 * this activity, and onKeyUp hands home, back and volume-up to the parent tab.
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

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;
import com.quaveria.EngineerSensorTestResult;
import com.quaveria.EngineerVivoSensorTest;

public class GyroscopeSelfCheck extends Activity {
    private final String TAG = "GyroscopeSelfCheck";
    // Button
    private Button button_sc;
    private TextView selfcheck_result;
    private ProgressDialog mProgressDialog;
    private boolean isSelfChecking;
    private EngineerVivoSensorTest mEngineerVivoSensorTest = null;
    /**
     * getAllTestResult fills these on the worker thread, and they are only logged; each run
     * overwrites the previous values.
     */
    private float[] TestVal = new float[3];
    private float[] DefBase = new float[3];
    private float[] MinBase = new float[3];
    private float[] MaxBase = new float[3];

    /**
     * The worker puts getAllTestResult's raw return value into msg.what, so a pass depends on that
     * call returning the same value as MSG_SELFCHECK_PASSED.
     */
    private static final int MSG_SELFCHECK_FAILED = 0;
    private static final int MSG_SELFCHECK_PASSED = 1;
    private static final int MSG_SELFCHECK_START = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The parent is cast before any layout is set, so this activity must be hosted by a
        // GyroscopeTestTab. The flag is added only in AQC mode, so the home key reaches onKeyUp
        // and shows the exit dialog there.
        if (((GyroscopeTestTab) getParent()).getIntent().getBooleanExtra("is_aqc_testing", false)) {
            LogUtil.d(TAG, "GyroscopeSelfCheck aqc FLAG_HOMEKEY_DISPATCHED");
            // private window flag so the home key is dispatched to this activity
            getWindow().addPrivateFlags(AppFeature.FLAG_HOMEKEY_DISPATCHED);
        }
        setTitle(R.string.self_check);
        setContentView(R.layout.gyroscope_selfcheck);
        button_sc = (Button) findViewById(R.id.Button_sc);
        button_sc.setOnClickListener(selfcheck_start);
        selfcheck_result = (TextView) findViewById(R.id.selfcheck_result);
        selfcheck_result.setText(" ");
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
            mProgressDialog = new ProgressDialog(GyroscopeSelfCheck.this);
            mProgressDialog.setMessage(getString(R.string.gyroscope_selfcheck_tips));
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
            // getResultTask only serves as the Runnable of a new Thread, so each click runs its
            // run() afresh.
            new Thread(getResultTask).start();
        }
    };
    /**
     * handle message data
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the UI thread, because mHandler was created there along with the activity.
            button_sc.setEnabled(true);
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }

            // Only MSG_SELFCHECK_PASSED (1) counts as a pass; any other value, including the 0 used
            // when the call throws, is shown as a failure.
            if (msg.what == MSG_SELFCHECK_PASSED) {
                selfcheck_result.setText(getString(R.string.selftest_finish));
                ((GyroscopeTestTab) getParent()).aqcTest();
            } else {
                selfcheck_result.setText(getString(R.string.selftest_failure));
            }
        }
    };

    Thread getResultTask = new Thread() {
        public void run() {
            int ret = 0;
            try {
                EngineerSensorTestResult result = new EngineerSensorTestResult();
                int[] arg = {1};
                mEngineerVivoSensorTest = EngineerVivoSensorTest.getInstance();
                // A one-element argument of 1, the same shape the OIS check sends.
                mEngineerVivoSensorTest.engineerVivoSensorTest(EngineerVivoSensorTest.GYRO_SELFTEST, result, arg, 1);
                // The fields are passed in, so the logged values below are the ones from this run.
                ret = result.getAllTestResult(TestVal, DefBase, MinBase, MaxBase);

                LogUtil.d(TAG, "ret=" + ret);
                LogUtil.d(TAG, "TestVal=[" + TestVal[0] + "," + TestVal[1] + ","
                            + TestVal[2] + "] DefBase=[" + DefBase[0] + "," + DefBase[1] + ","
                            + DefBase[2] + "] MinBase=[" + MinBase[0] + "," + MinBase[1] + ","
                            + MinBase[2] + "] MaxBase=[" + MaxBase[0] + "," + MaxBase[1] + ","
                            + MaxBase[2] + "]");
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.d(TAG, " Exception: " + e.getMessage());
            }

            // Sent after the try block, so the button and dialog are restored whether or not the
            // request throws.
            Message msg = new Message();
            msg.what = ret;
            mHandler.sendMessage(msg);
        }
    };

    /**
     * The keys are consumed only when the parent's intent has is_aqc_testing set: volume-up
     * returns to the previous test, and home or back shows the parent's exit dialog. Otherwise the
     * default handling applies.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {// aqc offline test function
            if (((GyroscopeTestTab) getParent()).getIntent().getBooleanExtra("is_aqc_testing", false)) {
                LogUtil.d(TAG, "is_aqc_testing");
                ((GyroscopeTestTab) getParent()).aqcPreviousTest();
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_BACK) {
            if (((GyroscopeTestTab) getParent()).getIntent().getBooleanExtra("is_aqc_testing", false)) {
                LogUtil.d(TAG, "is_aqc_testing : " + keyCode);
                // aqc test, user click home key, show dialog to stop test item
                ((GyroscopeTestTab) getParent()).aqcShowDialog();
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }
}
