/*
 * Reads the barometer every 500 ms through a SensorTestBaseUtil and lets the user calibrate it to
 * a typed target value. startTest posts a runnable that runs test command 1077, copies the
 * reading, the offset and the offset bounds out of the util's arrays, signals the base handler
 * with message -1 and reposts itself. updateScreen shows the values and colours the offset against
 * its bounds. A button click runs calibration command 1072 synchronously, stores the target as a
 * system property and through an AppFeature message, and sets mIsCaliSuccess only if both steps
 * succeed. onPause reports success only when calibration succeeded and the latest offset is in
 * scope.
 */
package com.cymerio.engineermode.sensor.barometer;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.CaliTestBaseActivity;
import com.cymerio.engineermode.EngineerTestBase;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.SystemUtil;

import java.util.Locale;

public class BarometerCalibration extends CaliTestBaseActivity {
    private static final String TAG = BarometerCalibration.class.getSimpleName();
    private SensorTestBaseUtil mSensorUtil = null;

    private EditText mEditValTarget = null;
    private TextView mTxtValOriginal = null;
    private TextView mTxtValOffset = null;

    private TextView mTxtScopOffset = null;
    private Button mBtStartCali = null;

    private String mValTarget = "1"; // pressurer target value
    private double mValOriginal = 0;
    private double mValOffset = 0;
    /**
     * Initial offset bounds, shown by initWidgets and used by onPause until a read with ret >= 0
     * replaces them with MinBase[2] and MaxBase[2].
     */
    private double[] mScopeOffset = {-300.00, 300.00};

    private boolean isValOffsetInScop = false;
    /**
     * Set for the duration of startCalibration and cleared in its finally block; the polling
     * runnable checks it before each read.
     */
    private boolean isCalibrating = false;

    @Override
    protected void initOnCreate() {
        mSensorUtil = new SensorTestBaseUtil();
        setContentView(R.layout.barmeter_calbrate);
    }

    @Override
    protected void initWidgets() {
        mEditValTarget = (EditText) findViewById(R.id.id_edit_val_target);
        mTxtValOriginal = (TextView) findViewById(R.id.id_txt_pressure_val_orig);
        mTxtValOffset = (TextView) findViewById(R.id.id_txt_pressure_val_offset);
        mTxtScopOffset = (TextView) findViewById(R.id.id_txt_pressure_scop_offset);
        mBtStartCali = (Button) findViewById(R.id.id_bt_start_cali);

        mTxtScopOffset.setText(formatStrWithMB(mScopeOffset));

        // Starts polling before the click listener exists; the first read comes 500 ms later.
        startTest(null);

        mBtStartCali.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calibration runs synchronously inside onClick, so the button becomes clickable
                // again as soon as startCalibration returns, whatever its outcome.
                mBtStartCali.setClickable(false);
                startCalibration(null);
                mBtStartCali.setClickable(true);
            } // end onClick()
        }); // mBtStartCali
    } // end initWidgets()

    private Runnable mUpateDateRunnable = new Runnable() {
        @Override
        public void run() {
            // If this runs while isCalibrating is true, it neither reads nor reposts itself, so
            // the 500 ms loop stops until startTest is called again.
            if (isCalibrating == false) {
                // Start Barometer test
                mSensorUtil.mEngineerVivoSensorTest.vivoSensorTest(
                        1077,
                        mSensorUtil.mVivoSensorResult,
                        mSensorUtil.arg,
                        0);

                // Fills the util's four arrays in place; only index 0 of TestVal and DefBase and
                // index 2 of MinBase and MaxBase are read here.
                int ret = mSensorUtil.mVivoSensorResult.getAllTestResult(
                        mSensorUtil.TestVal,
                        mSensorUtil.DefBase,
                        mSensorUtil.MinBase,
                        mSensorUtil.MaxBase);

                LogUtil.d(TAG, "PRESSURE_DATA_TEST... sensor test ret  = " + ret);

                // Only a failed read (a negative code) leaves the values as they were; a read
                // outside the driver's bounds (0) still shows and judges its values.
                if (ret >= 0) {
                mValOriginal = mSensorUtil.TestVal[0] ;
                mValOffset = mSensorUtil.DefBase[0] ;
                mScopeOffset[0] = mSensorUtil.MinBase[2] ;
                mScopeOffset[1] = mSensorUtil.MaxBase[2] ;
                }

                // update txt_view
                mBaseHandler.sendEmptyMessage(-1);
                // Reposted after every read whatever ret was, keeping a 500 ms cadence while not
                // calibrating.
                mBaseHandler.postDelayed(mUpateDateRunnable, 500);
            }
        } // end run()
    }; // end mUpateDateRunnable

    protected void updateScreen(String str) {
        // str is not used; Locale.ENGLISH keeps a dot as the decimal separator, so for example
        // 1013.256 shows as "1013.26".
        mTxtValOriginal.setText(String.format(Locale.ENGLISH, "%.2f", mValOriginal));

        mTxtValOffset.setText(String.format(Locale.ENGLISH, "%.2f", mValOffset));
        updateTextColofByScope(mTxtValOffset, mValOffset, mScopeOffset);
    }

    protected void startCalibration(String str) {
        // Cleared first so that a failed or aborted attempt reports failure even if an earlier
        // click succeeded.
        mIsCaliSuccess = false;
        isCalibrating = true;
        try {
            mValTarget = mEditValTarget.getText().toString();
            if ("".equals(mValTarget) || mValTarget == null) {
                Toast.makeText(this, "target value set error!!", Toast.LENGTH_SHORT).show();
            } else {
                // 将要校准的目标值保存
                SystemUtil.setSystemProperty("persist.sys.vivo.pressure_target_val", mValTarget);

                // Start Barometer calibration
                mSensorUtil.arg[0] = (int)Float.valueOf(mValTarget).floatValue();
                // arg[0] was just set to the target truncated toward zero, so "1013.8" becomes
                // 1013 and "-2.5" becomes -2. A non-numeric target throws NumberFormatException,
                // which is caught below after the property was already set. arg is the same array
                // the polling runnable passes, so arg[0] keeps this value for later reads.
                mSensorUtil.mEngineerVivoSensorTest.vivoSensorTest(
                        1072,
                        mSensorUtil.mVivoSensorResult,
                        mSensorUtil.arg,
                        0);

                int ret = mSensorUtil.mVivoSensorResult.getAllTestResult(
                        mSensorUtil.TestVal,
                        mSensorUtil.DefBase,
                        mSensorUtil.MinBase,
                        mSensorUtil.MaxBase);

                LogUtil.d(TAG, "PRESSURE_CALI_TEST... sensor test ret  = " + ret);
                // Only a return of exactly 1 counts as calibrated; any other value, including 0,
                // stops here with mIsCaliSuccess false.
                if (ret != 1) {
                    Toast.makeText(this, "cali error!!", Toast.LENGTH_SHORT).show();
                }else {
                    // Set success while sendMessage nv cmd successed.
                    String msg = AppFeature.sendMessage("operate_barometer save_target_val " + mValTarget);
                    LogUtil.d(TAG, "rsp = " + msg);

                    // A null, empty or "error" reply from AppFeature.sendMessage counts as a
                    // failed save.
                    if (msg == null || msg.equals("error")|| msg.equals("")) {
                        Toast.makeText(this, "save nv error!!", Toast.LENGTH_SHORT).show();
                    } else {
                        /** set true while do all the thing successed */
                        mIsCaliSuccess = true;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, such as an unparsable target, only prints a stack trace, and
            // mIsCaliSuccess stays false.
            e.printStackTrace();
        } finally {
            // Cleared on every path so that the polling runnable reads again the next time it
            // runs.
            isCalibrating = false;
        }
    }

    protected void startTest(String mTestItem) {
        mBaseHandler.postDelayed(mUpateDateRunnable, 500);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Judged from the last offset and bounds the runnable stored, not from a fresh read; for
        // example, 120.0 is checked against the initial [-300, 300] if no read has replaced those
        // bounds.
        mIsTestSuccess = isInScope(mValOffset, mScopeOffset, TAG);
        LogUtil.d(TAG, "mIsCaliSuccess = " + mIsCaliSuccess + "; mIsTestSuccess" + mIsTestSuccess);

        EngineerTestBase.returnResult(this, false, (mIsCaliSuccess && mIsTestSuccess));


    } // end onPause()

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the pending runnable so that polling stops with the activity.
        if (mBaseHandler != null) mBaseHandler.removeCallbacksAndMessages(null);
    } // end onDestroy()
}
