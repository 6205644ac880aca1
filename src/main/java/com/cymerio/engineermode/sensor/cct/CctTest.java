/*
 * Runs a factory check of the light sensor's color-temperature readings, provided a system
 * property shows the sensor has already been calibrated. On resume, startTest loads the allowed
 * ranges through CctUtil, shows them, and starts a runnable on the inherited handler that reads
 * the raw channels every 200 ms, derives calibrated values, and signals the handler. The activity
 * fields hold the latest reading between ticks. On pause the loop is cancelled and judgeTestResult
 * checks the last stored values against their ranges, and the pass or fail result is returned
 * through EngineerTestBase.
 */
package com.cymerio.engineermode.sensor.cct;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.cymerio.engineermode.CaliTestBaseActivity;
import com.cymerio.engineermode.EngineerTestBase;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.SystemUtil;

import java.util.Locale;

/**
 * mBaseHandler, mBaseContext, mIsTestSuccess, mIsCaliSuccess, isInScope, formatStrWithMB and
 * updateTextColofByScope are inherited from CaliTestBaseActivity.
 */
public class CctTest extends CaliTestBaseActivity {
    private static final String TAG = CctTest.class.getSimpleName();

    /**
     * Shared holder for the sensor test handle, the arg array, the four result arrays, the
     * per-channel scopes and the calibration factors that every method here reads.
     */
    private CctUtil mCctUtil = new CctUtil();
    private double mScopeFactorChan_max = 1.0;
    private double mScopeFactorChan_min = 0.00;

    private TextView mTxtOriginalVal_C = null;
    private TextView mTxtOriginalVal_R = null;
    private TextView mTxtOriginalVal_G = null;
    private TextView mTxtOriginalVal_B = null;
    private TextView mTxtOriginalVal_W = null;
    /**
     * Last raw channel readings, written by the runnable on each successful tick; they stay 0.00
     * if no reading ever succeeds, and judgeTestResult then judges those zeros.
     */
    private double mValOriginal_C = 0.00;
    private double mValOriginal_R = 0.00;
    private double mValOriginal_G = 0.00;
    private double mValOriginal_B = 0.00;
    private double mValOriginal_W = 0.00;

    private TextView mTxtOiriginalScope_C = null;
    private TextView mTxtOriginalScope_R = null;
    private TextView mTxtOriginalScope_G = null;
    private TextView mTxtOriginalScope_B = null;
    private TextView mTxtOriginalScope_W = null;
    /**
     * Set only in judgeTestResult, from the values held at pause time.
     */
    private boolean mInScopeOirgn_C = false;
    private boolean mInScopeOirgn_R = false;
    private boolean mInScopeOirgn_G = false;
    private boolean mInScopeOirgn_B = false;
    private boolean mInScopeOirgn_W = false;

    private TextView mTxtCaliedVal_C = null;
    private TextView mTxtCaliedVal_R = null;
    private TextView mTxtCaliedVal_G = null;
    private TextView mTxtCaliedVal_B = null;
    private TextView mTxtCaliedVal_W = null;
    /**
     * Each is the matching raw value times its CctUtil calibration factor, recomputed on every
     * tick.
     */
    private double mValCalied_C = 0.00;
    private double mValCalied_R = 0.00;
    private double mValCalied_G = 0.00;
    private double mValCalied_B = 0.00;
    private double mValCalied_W = 0.00;

    private TextView mTxtCaliedScope_C = null;
    private TextView mTxtCaliedScope_R = null;
    private TextView mTxtCaliedScope_G = null;
    private TextView mTxtCaliedScope_B = null;
    private TextView mTxtCaliedScope_W = null;
    private boolean mIsInScopeCalied_C = false;
    private boolean mIsInScopeCalied_R = false;
    private boolean mIsInScopeCalied_G = false;
    private boolean mIsInScopeCalied_B = false;
    private boolean mIsInScopeCalied_W = false;

    private TextView mTxtOriginal_CCT = null;
    private TextView mTxtCalied_CCT = null;
    /**
     * Both CCT values come straight from the result arrays, not from a factor; only the calibrated
     * one has a scope and is judged.
     */
    private double mValOriginal_CCT = 0.00;
    private double mValCalied_CCT = 0.00;
    private TextView mTxtCaliedScopeCCT = null;

    private boolean mIsInScopeCaliedCCT = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d(TAG, "onCreate()");

        // The ids looked up in initWidgets only resolve once cct_test is the content view.
        setContentView(R.layout.cct_test);
    }
    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.d(TAG, "onResume()");
        // Cleared on every resume, so a calibration flag never carries over from an earlier visit.
        mIsCaliSuccess = false;

        // The default "0" means a missing property counts as not calibrated, so the test ends with
        // result code 3 instead of starting.
        String is_cali_flag = SystemUtil.getSystemProperty("persist.sys.cct_cali_flag", "0");
        if(!("1".equals(is_cali_flag))) {
            Toast.makeText(this, R.string.calibration_first, Toast.LENGTH_SHORT).show();
            EngineerTestBase.returnResult(this, true, 3);
            return;

        }

        // The msg argument is not read by startTest, so null is passed.
        startTest(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.d(TAG, "onPause()");

        // Removing every callback and message stops the 200 ms polling loop and drops any queued
        // -1 message, so no read or screen update runs after pause.
        if (mBaseHandler != null) {
            mBaseHandler.removeCallbacksAndMessages(null);
        }

        // The verdict uses whatever values the last successful tick stored, and is reported on
        // every pause, including after an early exit in onResume.
        judgeTestResult();
        LogUtil.d(TAG, "mIsTestSuccess = " + mIsTestSuccess);
        EngineerTestBase.returnResult(this, true, mIsTestSuccess);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "onDestroy()");
    }

    @Override
    protected void initOnCreate() {
        // The test starts as failed until judgeTestResult proves every range is met.
        mIsTestSuccess = false;
    }

    @Override
    protected void initWidgets() {
        mTxtOriginalVal_C = (TextView) findViewById(R.id.id_txt_val_c_original);
        mTxtOriginalVal_R = (TextView) findViewById(R.id.id_txt_val_r_original);
        mTxtOriginalVal_G = (TextView) findViewById(R.id.id_txt_val_g_original);
        mTxtOriginalVal_B = (TextView) findViewById(R.id.id_txt_val_b_original);
        mTxtOriginalVal_W = (TextView) findViewById(R.id.id_txt_val_w_original);

        mTxtOiriginalScope_C = (TextView) findViewById(R.id.id_txt_scope_c_original);
        mTxtOriginalScope_R = (TextView) findViewById(R.id.id_txt_scope_r_original);
        mTxtOriginalScope_G = (TextView) findViewById(R.id.id_txt_scope_g_original);
        mTxtOriginalScope_B = (TextView) findViewById(R.id.id_txt_scope_b_original);
        mTxtOriginalScope_W = (TextView) findViewById(R.id.id_txt_scope_w_original);

        mTxtCaliedVal_C = (TextView) findViewById(R.id.id_txt_val_cali_c);
        mTxtCaliedVal_R = (TextView) findViewById(R.id.id_txt_val_cali_r);
        mTxtCaliedVal_G = (TextView) findViewById(R.id.id_txt_val_cali_g);
        mTxtCaliedVal_B = (TextView) findViewById(R.id.id_txt_val_cali_b);
        mTxtCaliedVal_W = (TextView) findViewById(R.id.id_txt_val_cali_w);

        mTxtCaliedScope_C = (TextView) findViewById(R.id.id_txt_scope_cali_c);
        mTxtCaliedScope_R = (TextView) findViewById(R.id.id_txt_scope_cali_r);
        mTxtCaliedScope_G = (TextView) findViewById(R.id.id_txt_scope_cali_g);
        mTxtCaliedScope_B = (TextView) findViewById(R.id.id_txt_scope_cali_b);
        mTxtCaliedScope_W = (TextView) findViewById(R.id.id_txt_scope_cali_w);

        mTxtOriginal_CCT = (TextView) findViewById(R.id.id_txt_val_cct_original);
        mTxtCalied_CCT = (TextView) findViewById(R.id.id_txt_val_cali_cct);
        mTxtCaliedScopeCCT = (TextView) findViewById(R.id.id_txt_scope_cali_cct);
    }

    @Override
    protected void updateScreen(String msg) {
        // Locale.ENGLISH forces a '.' decimal separator, so 210.0 always shows as "210.00"
        // whatever the device language.
        mTxtOriginalVal_C.setText(String.format(Locale.ENGLISH, "%.2f", mValOriginal_C));
        mTxtOriginalVal_R.setText(String.format(Locale.ENGLISH, "%.2f", mValOriginal_R));
        mTxtOriginalVal_G.setText(String.format(Locale.ENGLISH, "%.2f", mValOriginal_G));
        mTxtOriginalVal_B.setText(String.format(Locale.ENGLISH, "%.2f", mValOriginal_B));
        mTxtOriginalVal_W.setText(String.format(Locale.ENGLISH, "%.2f", mValOriginal_W));

        updateTextColofByScope(mTxtOriginalVal_C, mValOriginal_C, mCctUtil.mScopeOriginal_C);
        updateTextColofByScope(mTxtOriginalVal_R, mValOriginal_R, mCctUtil.mScopeOriginal_R);
        updateTextColofByScope(mTxtOriginalVal_G, mValOriginal_G, mCctUtil.mScopeOriginal_G);
        updateTextColofByScope(mTxtOriginalVal_B, mValOriginal_B, mCctUtil.mScopeOriginal_B);
        updateTextColofByScope(mTxtOriginalVal_W, mValOriginal_W, mCctUtil.mScopeOriginal_W);

        mTxtCaliedVal_C.setText(String.format(Locale.ENGLISH, "%.2f", mValCalied_C));
        mTxtCaliedVal_R.setText(String.format(Locale.ENGLISH, "%.2f", mValCalied_R));
        mTxtCaliedVal_G.setText(String.format(Locale.ENGLISH, "%.2f", mValCalied_G));
        mTxtCaliedVal_B.setText(String.format(Locale.ENGLISH, "%.2f", mValCalied_B));
        mTxtCaliedVal_W.setText(String.format(Locale.ENGLISH, "%.2f", mValCalied_W));

        updateTextColofByScope(mTxtCaliedVal_C, mValCalied_C, mCctUtil.mScopeCalied_C);
        updateTextColofByScope(mTxtCaliedVal_R, mValCalied_R, mCctUtil.mScopeCalied_R);
        updateTextColofByScope(mTxtCaliedVal_G, mValCalied_G, mCctUtil.mScopeCalied_G);
        updateTextColofByScope(mTxtCaliedVal_B, mValCalied_B, mCctUtil.mScopeCalied_B);
        updateTextColofByScope(mTxtCaliedVal_W, mValCalied_W, mCctUtil.mScopeCalied_W);

        // The original CCT is shown but not coloured, since it has no scope; only the calibrated
        // CCT is checked.
        mTxtOriginal_CCT.setText(String.format(Locale.ENGLISH, "%.2f", mValOriginal_CCT));
        mTxtCalied_CCT.setText(String.format(Locale.ENGLISH, "%.2f", mValCalied_CCT));
        updateTextColofByScope(mTxtCalied_CCT, mValCalied_CCT, mCctUtil.mScopeCalied_CCT);
    }

    @Override
    protected void startCalibration(String msg) {
    }

    @Override
    protected void startTest(String msg) {
        // Without a sensor test handle nothing can be read, so the activity returns result code 3
        // at once.
        if (mCctUtil.mEngineerVivoSensorTest == null) {
            LogUtil.d(TAG, "null pointer...exit");
            EngineerTestBase.returnResult(this, true, 3);
            return;
        }
        // initPara fills the scopes and factors used below; if it fails, there is nothing to judge
        // against, so the test is reported as failed.
        boolean ret = mCctUtil.initPara();
        if (!ret) {
            LogUtil.d(TAG, "initPara .. error!!");
            Toast.makeText(this, "init scope error!!", Toast.LENGTH_SHORT).show();
            EngineerTestBase.returnResult(mBaseContext, true, false);
            return;
        }

        // The range labels are written once here, not on each tick.
        mTxtOiriginalScope_C.setText(formatStrWithMB(mCctUtil.mScopeOriginal_C));
        mTxtOriginalScope_R.setText(formatStrWithMB(mCctUtil.mScopeOriginal_R));
        mTxtOriginalScope_G.setText(formatStrWithMB(mCctUtil.mScopeOriginal_G));
        mTxtOriginalScope_B.setText(formatStrWithMB(mCctUtil.mScopeOriginal_B));
        mTxtOriginalScope_W.setText(formatStrWithMB(mCctUtil.mScopeOriginal_W));
        mTxtCaliedScope_C.setText(formatStrWithMB(mCctUtil.mScopeCalied_C));
        mTxtCaliedScope_R.setText(formatStrWithMB(mCctUtil.mScopeCalied_R));
        mTxtCaliedScope_G.setText(formatStrWithMB(mCctUtil.mScopeCalied_G));
        mTxtCaliedScope_B.setText(formatStrWithMB(mCctUtil.mScopeCalied_B));
        mTxtCaliedScope_W.setText(formatStrWithMB(mCctUtil.mScopeCalied_W));
        mTxtCaliedScopeCCT.setText(formatStrWithMB(mCctUtil.mScopeCalied_CCT));
        // The first read waits 500 ms; after that the runnable reschedules itself.
        mBaseHandler.postDelayed(mUpdateDataThead, 500L);
    }

    private Runnable mUpdateDataThead = new Runnable() {
        @Override
        public void run() {
            // arg[0] is set to 1 before every call, so each request goes out with the same
            // argument whatever the previous call left in the array.
            mCctUtil.arg[0] = 1;
            mCctUtil.mEngineerVivoSensorTest.engineerVivoSensorTest(
                    CctUtil.LIGHT_CCT_RAWDATA_TEST, mCctUtil.mVivoSensorResult, mCctUtil.arg, 0);
            // getAllTestResult fills TestVal, DefBase, MinBase and MaxBase from the result of the
            // call just made.
            int ret = mCctUtil.mVivoSensorResult.getAllTestResult(mCctUtil.TestVal,
                    mCctUtil.DefBase, mCctUtil.MinBase, mCctUtil.MaxBase);
            // ret : TRUE = 1
            LogUtil.d(TAG, "sensor test result... LIGHT_CCT_RAWDATA_TEST = " + ret);
            // On a failed read the runnable does not repost, so polling stops here and false is
            // returned; the fields keep the previous tick's values.
            if(ret != 1) {
                mIsTestSuccess = false;
                EngineerTestBase.returnResult(mBaseContext, true, mIsTestSuccess);
                return;
            }

            // Original Value
            mValOriginal_C = mCctUtil.TestVal[0];
            // Channels are spread over two arrays: C, R and G come from TestVal[0..2], while B, W
            // and the original CCT come from DefBase[0..2].
            mValOriginal_R = mCctUtil.TestVal[1];
            mValOriginal_G = mCctUtil.TestVal[2];
            mValOriginal_B = mCctUtil.DefBase[0];
            mValOriginal_W = mCctUtil.DefBase[1];
            mValOriginal_CCT = mCctUtil.DefBase[2];
            // The calibrated CCT is taken from MinBase[1], not computed from a factor.
            mValCalied_CCT = mCctUtil.MinBase[1];
            // for test
            LogUtil.d(TAG, "mValOriginal_C = "
                + String.format(Locale.ENGLISH, "%.2f", mValOriginal_C)
                + "; mValOriginal_R = " + String.format(Locale.ENGLISH, "%.2f", mValOriginal_R)
                + "; mValOriginal_G = " + String.format(Locale.ENGLISH, "%.2f", mValOriginal_G)
                + "; mValOriginal_B = " + String.format(Locale.ENGLISH, "%.2f", mValOriginal_B)
                + "; mValOriginal_W = " + String.format(Locale.ENGLISH, "%.2f", mValOriginal_W)
                + "; mValOriginal_CCT = " + String.format(Locale.ENGLISH, "%.2f", mValOriginal_CCT)
                + "; mValCali_CCT = " + String.format(Locale.ENGLISH, "%.2f", mValCalied_CCT));
            // Cali Value
            mValCalied_C = mCctUtil.mValCaliFactor_C * mValOriginal_C;
            // Example: a factor of 1.05 and a raw R of 200.00 gives a calibrated R of 210.00.
            mValCalied_R = mCctUtil.mValCaliFactor_R * mValOriginal_R;
            mValCalied_G = mCctUtil.mValCaliFactor_G * mValOriginal_G;
            mValCalied_B = mCctUtil.mValCaliFactor_B * mValOriginal_B;
            mValCalied_W = mCctUtil.mValCaliFactor_W * mValOriginal_W;
            // for test
            LogUtil.d(TAG, "mValCali_C = "
                + String.format(Locale.ENGLISH, "%.2f", mValCalied_C)
                + "; mValCali_R = " + String.format(Locale.ENGLISH, "%.2f", mValCalied_R)
                + "; mValCali_G = " + String.format(Locale.ENGLISH, "%.2f", mValCalied_G)
                + "; mValCali_B = " + String.format(Locale.ENGLISH, "%.2f", mValCalied_B)
                + "; mValCali_W = " + String.format(Locale.ENGLISH, "%.2f", mValCalied_W));
            // The -1 message goes to the inherited handler, and the runnable then schedules the
            // next read 200 ms later, so polling continues until onPause removes it or a read
            // fails.
            mBaseHandler.sendEmptyMessage(-1);
            mBaseHandler.postDelayed(mUpdateDataThead, 200L);
        }
    };

    /**
     * Runs eleven range checks: five raw channels, five calibrated channels and the calibrated
     * CCT; the raw CCT is not checked.
     */
    private void judgeTestResult() {
        // The third argument is a label string for each check; each flag is stored in its field
        // before the result is combined.
        mInScopeOirgn_C = isInScope(mValOriginal_C, mCctUtil.mScopeOriginal_C, "mInScopeOirgn_C: ");
        mInScopeOirgn_R = isInScope(mValOriginal_R, mCctUtil.mScopeOriginal_R, "mInScopeOirgn_R: ");
        mInScopeOirgn_G = isInScope(mValOriginal_G, mCctUtil.mScopeOriginal_G, "mInScopeOirgn_G: ");
        mInScopeOirgn_B = isInScope(mValOriginal_B, mCctUtil.mScopeOriginal_B, "mInScopeOirgn_B: ");
        mInScopeOirgn_W = isInScope(mValOriginal_W, mCctUtil.mScopeOriginal_W, "mInScopeOirgn_W: ");

        mIsInScopeCalied_C = isInScope(mValCalied_C, mCctUtil.mScopeCalied_C, "mIsInScopeCali_C: ");
        mIsInScopeCalied_R = isInScope(mValCalied_R, mCctUtil.mScopeCalied_R, "mIsInScopeCali_R: ");
        mIsInScopeCalied_G = isInScope(mValCalied_G, mCctUtil.mScopeCalied_G, "mIsInScopeCali_G: ");
        mIsInScopeCalied_B = isInScope(mValCalied_B, mCctUtil.mScopeCalied_B, "mIsInScopeCali_B: ");
        mIsInScopeCalied_W = isInScope(mValCalied_W, mCctUtil.mScopeCalied_W, "mIsInScopeCali_W: ");

        mIsInScopeCaliedCCT = isInScope(mValCalied_CCT, mCctUtil.mScopeCalied_CCT, "mIsInScopeCaliCCT: ");

        // Every flag is already computed above, so the short-circuit && skips no check; the test
        // passes only if all eleven values are in range.
        mIsTestSuccess = mInScopeOirgn_C && mInScopeOirgn_R && mInScopeOirgn_G && mInScopeOirgn_B
                && mInScopeOirgn_W && mIsInScopeCalied_B && mIsInScopeCalied_C && mIsInScopeCalied_R
                && mIsInScopeCalied_G && mIsInScopeCalied_W && mIsInScopeCaliedCCT;
    }
}
