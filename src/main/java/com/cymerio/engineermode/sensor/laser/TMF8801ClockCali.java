/*
 * Runs the TMF8801 clock calibration three seconds after the screen is set up. startCalibration
 * sends an enable command and, only if that reply is neither "" nor "error", a get-result command,
 * signalling the base handler after each step. updateScreen shows an enable failure before
 * anything else, otherwise success or failure of the result. onDestroy reports mIsCaliSuccess
 * through EngineerTestBase.returnResult.
 */
package com.cymerio.engineermode.sensor.laser;

import android.widget.TextView;
import android.widget.Toast;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.EngineerTestBase;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.CaliTestBaseActivity;
import com.cymerio.engineermode.utils.LogUtil;

public class TMF8801ClockCali extends CaliTestBaseActivity {

    private static final String TAG = TMF8801ClockCali.class.getSimpleName();
    // Screen widget
    private TextView mTxtCaliInfo;

    // whether the clock calibration could be enabled
    private boolean mEnableFlag = false;

    @Override
    protected void initOnCreate() {
        setContentView(R.layout.tmf8801_clock_cali);
    }

    @Override
    protected void initWidgets() {

        mTxtCaliInfo = (TextView) findViewById(R.id.id_txt_cali_info);

        Toast.makeText(this, "begin calibrating after 3s!!", Toast.LENGTH_SHORT).show();
        mTxtCaliInfo.setText(R.string.calibrating);
        mBaseHandler.postDelayed(mCaliRunnable, 3000);
    }

    private Runnable mCaliRunnable = new Runnable() {
        @Override
        public void run() {
            startCalibration(null);
        }
    };

    @Override
    protected void updateScreen(String msg) {

        // Checked first because startCalibration clears both flags up front, so an enable failure
        // must win over the result flag.
        if (!mEnableFlag) {
            mTxtCaliInfo.setText(R.string.enable_failed);
            return;
        }

        if (mIsCaliSuccess) {
            mTxtCaliInfo.setText(R.string.calibration_success);
        } else {
            mTxtCaliInfo.setText(R.string.calibration_failed);
        }
    }

    @Override
    protected void startCalibration(String msg) {
        LogUtil.d(TAG, "startCalibration: msg = " + msg);

        // Both flags are reset before any command, so a repeat run never shows an earlier success.
        mIsCaliSuccess = false;
        mEnableFlag = false;
        String rsp = AppFeature.sendMessage("operate_laser_TMF8801 cali_clock_enable");
        LogUtil.d(TAG, "rsp = " + rsp);

        if (rsp.equals("error") || rsp.equals("")) {
            mEnableFlag = false;
        } else {
            mEnableFlag = true;
        }

        // The first signal lets an enable failure show at once; on success, the result query
        // follows and a second signal updates the text again.
        mBaseHandler.sendEmptyMessage(-1);

        if (!mEnableFlag) {
            return;
        }

        rsp = AppFeature.sendMessage("operate_laser_TMF8801 cali_clock_get_result");
        LogUtil.d(TAG, "rsp = " + rsp);

        if (rsp.equals("error") || rsp.equals("")) {
            mIsCaliSuccess = false;
        } else {
            mIsCaliSuccess = true;
        }

        mBaseHandler.sendEmptyMessage(-1);
    }

    @Override
    protected void startTest(String msg){
        
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The result is reported only when the activity is destroyed, not when it pauses.
        EngineerTestBase.returnResult(this, true, mIsCaliSuccess);
    }
}
