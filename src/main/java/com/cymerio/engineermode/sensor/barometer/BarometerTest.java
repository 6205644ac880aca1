/*
 * Shows live barometer readings every 500 ms without calibrating. The runnable runs test command
 * 1077 through SensorTestBaseUtil, copies the original and calibrated values, offset, jitter and
 * temperature out of the util's arrays, and signals the base handler with message -1. A result
 * other than 1 shows a failure toast, sets mIsTestSuccess to false and does not repost, so polling
 * stops at the first failed read. initWidgets shows a not-calibrated notice when the recovery
 * calibration check fails, and onPause reports mIsTestSuccess as the result.
 */
package com.cymerio.engineermode.sensor.barometer;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cymerio.engineermode.CaliTestBaseActivity;
import com.cymerio.engineermode.EngineerTestBase;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.SystemUtil;

import java.util.Locale;

public class BarometerTest extends CaliTestBaseActivity {
    private static final String TAG = BarometerTest.class.getSimpleName();
    private SensorTestBaseUtil mSensorUtil = null;

    // 第一行 -- val_x
    private TextView mTxtValOirinal = null;
    private TextView mTxtValCalied = null;

    // 第二行 -- delta_x
    private TextView mTxtValOffset = null;
    private TextView mTxtValJitter = null;

    private TextView mTxtValTemp = null;
    private TextView mTxtCaliedState = null;
    private double mValOriginal = 0;
    private double mValCalied = 0;
    private double mValOffset = 0;
    private double mValJitter = 0;
    private double mValTemp = 0;

    // Val Scopes: [min, max]
    private double[] mScopeOriginal = { 0, 99999 };
    private double[] mScopeCalied = { 0, 99999 };
    private double[] mScopeOffset = { 0, 99999 };
    private double[] mScopeJitter = { 0, 99999 };

    @Override
    protected void initOnCreate() {
        mSensorUtil = new SensorTestBaseUtil();
        setContentView(R.layout.barmeter_test);
    }

    @Override
    protected void initWidgets() {
        // text view
        mTxtValOirinal = (TextView) findViewById(R.id.id_txt_val_original);
        mTxtValCalied = (TextView) findViewById(R.id.id_txt_val_calied);
        mTxtValOffset = (TextView) findViewById(R.id.id_txt_val_offset);
        mTxtValJitter = (TextView) findViewById(R.id.id_txt_val_jitter);
        mTxtValTemp = (TextView) findViewById(R.id.id_txt_val_temp);
        mTxtCaliedState = (TextView) findViewById(R.id.id_txt_calied_state);

        SystemUtil.getSystemProperty("persist.sys.vivo.pressure_target_val", "0") ;
        // The not-calibrated notice is made visible only when isCaliedByRecovery returns false for
        // the "senor_barometer_cali" key.
        if (!SystemUtil.isCaliedByRecovery(TAG, "senor_barometer_cali")) {
            mTxtCaliedState.setVisibility(View.VISIBLE);
            mTxtCaliedState.setText(R.string.barometer_not_calied_yet);
        }

        // The first read comes 500 ms after the widgets are set up.
        startTest(null);
    }

    private Runnable mUpateDateRunnable = new Runnable() {
        @Override
        public void run() {
            mSensorUtil.mEngineerVivoSensorTest.vivoSensorTest(
                    1077,
                    mSensorUtil.mVivoSensorResult,
                    mSensorUtil.arg,
                    0);

            int ret = mSensorUtil.mVivoSensorResult.getAllTestResult(
                    mSensorUtil.TestVal,
                    mSensorUtil.DefBase,
                    mSensorUtil.MinBase,
                    mSensorUtil.MaxBase);

            LogUtil.d(TAG, "PRESSURE_DATA_TEST... sensor test ret  = " + ret);

            // Any value other than exactly 1 fails the test; the earlier readings stay on screen
            // and the runnable is not reposted.
            if (ret != 1) {
                // test fail
                Toast.makeText(BarometerTest.this, R.string.test_fail, Toast.LENGTH_SHORT).show();
                mIsTestSuccess = false;

            } else {
                // test success
                mIsTestSuccess = true;

                // First line (val_x)
                mValOriginal = (double) mSensorUtil.TestVal[0];
                // TestVal supplies the original, calibrated and temperature values at indices 0, 1
                // and 2, while DefBase supplies the offset and jitter at indices 0 and 1.
                mValCalied = (double) mSensorUtil.TestVal[1];

                // Second line (delta_x)
                mValOffset = (double) mSensorUtil.DefBase[0];
                mValJitter = (double) mSensorUtil.DefBase[1];

                // Temperature
                mValTemp = (double) mSensorUtil.TestVal[2];

                // update txt_view
                mBaseHandler.sendEmptyMessage(-1);
                // Reposted only on success, so a single failed read ends the loop until startTest
                // runs again.
                mBaseHandler.postDelayed(mUpateDateRunnable, 500);
            }
        } // end run()
    }; // end mUpateDateRunnable

    /**
     * str is ignored; all five values are formatted with two decimals in Locale.ENGLISH, so for
     * example 24.5 shows as "24.50".
     */
    @Override
    protected void updateScreen(String str) {
        // First line
        mTxtValOirinal.setText(String.format(Locale.ENGLISH, "%.2f", mValOriginal));
        mTxtValCalied.setText(String.format(Locale.ENGLISH, "%.2f", mValCalied));

        // Second line
        mTxtValOffset.setText(String.format(Locale.ENGLISH, "%.2f", mValOffset));
        mTxtValJitter.setText(String.format(Locale.ENGLISH, "%.2f", mValJitter));

        // Temperature
        mTxtValTemp.setText(String.format(Locale.ENGLISH, "%.2f", mValTemp));
    }

    @Override
    protected void startCalibration(String str) {
        // Used in Calibration Activity
    }

    @Override
    protected void startTest(String mTestItem) {
        mBaseHandler.postDelayed(mUpateDateRunnable, 500);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Reports the flag from the last runnable pass; if no read has finished yet, it keeps
        // whatever value the base class gave it.
        LogUtil.d(TAG, "mIsTestSuccess" + mIsTestSuccess);
        EngineerTestBase.returnResult(this, false, mIsTestSuccess);

    } // end onPause()

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending runnable so that no sensor read runs after destruction.
        if (mBaseHandler != null) mBaseHandler.removeCallbacksAndMessages(null);
    } // end onDestroy()
}
