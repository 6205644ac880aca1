/*
 * Drives a five-channel (C, R, G, B, W) light sensor calibration screen. After CctUtil loads
 * target values and acceptance ranges, a runnable repeatedly runs two sensor tests, a raw-data
 * read and then a calibration read, and computes one factor per channel as target divided by the
 * calibration reading. The CctUtil instance is shared state: it holds the targets, ranges and
 * factors, plus the result arrays that every test call overwrites, so each reading is copied into
 * fields before the next call. The runnable reposts itself on the base handler unless a test
 * fails. In onDestroy the last values are judged against their ranges; only when every check
 * passes are the factors saved, the driver flag sent and a persistent property written, and the
 * outcome goes to EngineerTestBase.returnResult.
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

public class CctCali extends CaliTestBaseActivity {
    private static final String TAG = CctCali.class.getSimpleName();
    /**
     * Owns the sensor test object, the result arrays, the targets, the ranges and the computed
     * factors that every method here reads or writes.
     */
    private CctUtil mCctUtil = new CctUtil();

    private TextView mTxtTargetVal_C = null;
    private TextView mTxtTargetVal_R = null;
    private TextView mTxtTargetVal_G = null;
    private TextView mTxtTargetVal_B = null;
    private TextView mTxtTargetVal_W = null;

    private TextView mTxtOriginalVal_C = null;
    private TextView mTxtOriginalVal_R = null;
    private TextView mTxtOriginalVal_G = null;
    private TextView mTxtOriginalVal_B = null;
    private TextView mTxtOriginalVal_W = null;

    /**
     * Latest channel readings from the raw-data test, overwritten on every pass of the runnable
     * and judged against the original-value ranges in judgeResult.
     */
    private double mValOriginal_C = 0.0;
    private double mValOriginal_R = 0.0;
    private double mValOriginal_G = 0.0;
    private double mValOriginal_B = 0.0;
    private double mValOriginal_W = 0.0;

    private TextView mTxtOiriginalScope_C = null;
    private TextView mTxtOriginalScope_R = null;
    private TextView mTxtOriginalScope_G = null;
    private TextView mTxtOriginalScope_B = null;
    private TextView mTxtOriginalScope_W = null;

    private boolean mInScopeOirgn_C = false;
    private boolean mInScopeOirgn_R = false;
    private boolean mInScopeOirgn_G = false;
    private boolean mInScopeOirgn_B = false;
    private boolean mInScopeOirgn_W = false;

    private TextView mTxtCaliFactor_C = null;
    private TextView mTxtCaliFactor_R = null;
    private TextView mTxtCaliFactor_G = null;
    private TextView mTxtCaliFactor_B = null;
    private TextView mTxtCaliFactor_W = null;

    private TextView mTxtFactorScope_C = null;
    private TextView mTxtFactorScope_R = null;
    private TextView mTxtFactorScope_G = null;
    private TextView mTxtFactorScope_B = null;
    private TextView mTxtFactorScope_W = null;

    private boolean mIsInScopeFactor_C = false;
    private boolean mIsInScopeFactor_R = false;
    private boolean mIsInScopeFactor_G = false;
    private boolean mIsInScopeFactor_B = false;
    private boolean mIsInScopeFactor_W = false;

    /**
     * Latest readings from the calibration test, used as divisors in calCaliFactor. They are
     * assigned before calCaliFactor is first called, so the 1.0 start value never reaches a
     * factor.
     */
    private double mValCali_C = 1.0;
    private double mValCali_R = 1.0;
    private double mValCali_G = 1.0;
    private double mValCali_B = 1.0;
    private double mValCali_W = 1.0;

    //cct value;
    private TextView mTxtOriginal_CCT = null;
    private TextView mTxtCali_CCT = null;
    /**
     * Both CCT values come from the raw-data test, not the calibration test. Only mValCali_CCT is
     * range-checked; the original value is shown on screen but never judged.
     */
    private double mValOriginal_CCT = 0.0;
    private double mValCali_CCT = 0.0;

    //calibed cct's value scope;
    private TextView mTxtCaliScopeCCT = null;
    private boolean mIsInScopeCaliCCT = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d(TAG, "onCreate()");
        setContentView(R.layout.cct_cali);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.d(TAG, "onResume()");
        // Cleared on each resume so a result from an earlier run cannot carry into this one.
        mIsCaliSuccess = false;
        startCalibration(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.d(TAG, "onPause()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "onDestroy()");
        // Clears the pending runnable so no sensor test runs during or after judging, and the
        // judged values stay the last ones read.
        if (mBaseHandler != null) {
            mBaseHandler.removeCallbacksAndMessages(null);
        }
        // Without the sensor test object nothing was read, so nothing is judged or saved.
        if (mCctUtil.mEngineerVivoSensorTest == null) {
            return;
        }

        // Judging happens here rather than after each poll, so the result rests on whichever
        // readings arrived last before the screen closed.
        judgeResult();

        LogUtil.d(TAG, "mIsCaliSuccess = " + mIsCaliSuccess);
        // The false argument differs from the true passed on the failure paths in startCalibration
        // and the runnable.
        EngineerTestBase.returnResult(this, false, mIsCaliSuccess);
    }

    @Override
    protected void initOnCreate() {

    }

    @Override
    protected void initWidgets() {
        mTxtTargetVal_C = (TextView) findViewById(R.id.id_txt_val_target_c);
        mTxtTargetVal_R = (TextView) findViewById(R.id.id_txt_val_target_r);
        mTxtTargetVal_G = (TextView) findViewById(R.id.id_txt_val_target_g);
        mTxtTargetVal_B = (TextView) findViewById(R.id.id_txt_val_target_b);
        mTxtTargetVal_W = (TextView) findViewById(R.id.id_txt_val_target_w);

        mTxtOriginalVal_C = (TextView) findViewById(R.id.id_txt_val_original_c);
        mTxtOriginalVal_R = (TextView) findViewById(R.id.id_txt_val_original_r);
        mTxtOriginalVal_G = (TextView) findViewById(R.id.id_txt_val_original_g);
        mTxtOriginalVal_B = (TextView) findViewById(R.id.id_txt_val_original_b);
        mTxtOriginalVal_W = (TextView) findViewById(R.id.id_txt_val_original_w);

        mTxtOiriginalScope_C = (TextView) findViewById(R.id.id_txt_scope_original_c);
        mTxtOriginalScope_R = (TextView) findViewById(R.id.id_txt_scope_original_r);
        mTxtOriginalScope_G = (TextView) findViewById(R.id.id_txt_scope_original_g);
        mTxtOriginalScope_B = (TextView) findViewById(R.id.id_txt_scope_original_b);
        mTxtOriginalScope_W = (TextView) findViewById(R.id.id_txt_scope_original_w);

        mTxtCaliFactor_C = (TextView) findViewById(R.id.id_txt_val_factor_c);
        mTxtCaliFactor_R = (TextView) findViewById(R.id.id_txt_val_factor_r);
        mTxtCaliFactor_G = (TextView) findViewById(R.id.id_txt_val_factor_g);
        mTxtCaliFactor_B = (TextView) findViewById(R.id.id_txt_val_factor_b);
        mTxtCaliFactor_W = (TextView) findViewById(R.id.id_txt_val_factor_w);

        mTxtFactorScope_C = (TextView) findViewById(R.id.id_txt_scope_factor_c);
        mTxtFactorScope_R = (TextView) findViewById(R.id.id_txt_scope_factor_r);
        mTxtFactorScope_G = (TextView) findViewById(R.id.id_txt_scope_factor_g);
        mTxtFactorScope_B = (TextView) findViewById(R.id.id_txt_scope_factor_b);
        mTxtFactorScope_W = (TextView) findViewById(R.id.id_txt_scope_factor_w);

        mTxtOriginal_CCT = (TextView) findViewById(R.id.id_txt_val_original_cct);
        mTxtCali_CCT = (TextView) findViewById(R.id.id_txt_val_cali_cct);
        mTxtCaliScopeCCT = (TextView) findViewById(R.id.id_txt_cali_scope_cct);
    }

    @Override
    protected void updateScreen(String str) {
        // Values are formatted with Locale.ENGLISH so the decimal separator is always a period,
        // whatever the device locale.
        mTxtOriginalVal_C.setText(String.format(Locale.ENGLISH, "%.2f", mValOriginal_C));
        mTxtOriginalVal_R.setText(String.format(Locale.ENGLISH, "%.2f", mValOriginal_R));
        mTxtOriginalVal_G.setText(String.format(Locale.ENGLISH, "%.2f", mValOriginal_G));
        mTxtOriginalVal_B.setText(String.format(Locale.ENGLISH, "%.2f", mValOriginal_B));
        mTxtOriginalVal_W.setText(String.format(Locale.ENGLISH, "%.2f", mValOriginal_W));
        // Each value is passed to the base helper together with its range from CctUtil; the
        // factors and the calibrated CCT below follow the same pattern.
        updateTextColofByScope(mTxtOriginalVal_C, mValOriginal_C, mCctUtil.mScopeOriginal_C);
        updateTextColofByScope(mTxtOriginalVal_R, mValOriginal_R, mCctUtil.mScopeOriginal_R);
        updateTextColofByScope(mTxtOriginalVal_G, mValOriginal_G, mCctUtil.mScopeOriginal_G);
        updateTextColofByScope(mTxtOriginalVal_B, mValOriginal_B, mCctUtil.mScopeOriginal_B);
        updateTextColofByScope(mTxtOriginalVal_W, mValOriginal_W, mCctUtil.mScopeOriginal_W);

        mTxtCaliFactor_C.setText(String.format(Locale.ENGLISH, "%.2f", mCctUtil.mValCaliFactor_C));
        mTxtCaliFactor_R.setText(String.format(Locale.ENGLISH, "%.2f", mCctUtil.mValCaliFactor_R));
        mTxtCaliFactor_G.setText(String.format(Locale.ENGLISH, "%.2f", mCctUtil.mValCaliFactor_G));
        mTxtCaliFactor_B.setText(String.format(Locale.ENGLISH, "%.2f", mCctUtil.mValCaliFactor_B));
        mTxtCaliFactor_W.setText(String.format(Locale.ENGLISH, "%.2f", mCctUtil.mValCaliFactor_W));
        updateTextColofByScope(mTxtCaliFactor_C, mCctUtil.mValCaliFactor_C, mCctUtil.mScopeCaliFactor_C);
        updateTextColofByScope(mTxtCaliFactor_R, mCctUtil.mValCaliFactor_R, mCctUtil.mScopeCaliFactor_R);
        updateTextColofByScope(mTxtCaliFactor_G, mCctUtil.mValCaliFactor_G, mCctUtil.mScopeCaliFactor_G);
        updateTextColofByScope(mTxtCaliFactor_B, mCctUtil.mValCaliFactor_B, mCctUtil.mScopeCaliFactor_B);
        updateTextColofByScope(mTxtCaliFactor_W, mCctUtil.mValCaliFactor_W, mCctUtil.mScopeCaliFactor_W);

        mTxtOriginal_CCT.setText(String.format(Locale.ENGLISH, "%.2f", mValOriginal_CCT));
        mTxtCali_CCT.setText(String.format(Locale.ENGLISH, "%.2f", mValCali_CCT));
        // The original CCT gets text but no range-based styling, matching judgeResult, which does
        // not check it.
        updateTextColofByScope(mTxtCali_CCT, mValCali_CCT, mCctUtil.mScopeCalied_CCT);
    }

    @Override
    protected void startCalibration(String str) {
        // Without a sensor test object the activity reports at once, using an integer code instead
        // of the boolean used elsewhere, and never starts polling.
        if (mCctUtil.mEngineerVivoSensorTest == null) {
            LogUtil.d(TAG, "null pointer...exit");
            EngineerTestBase.returnResult(this, true, 3);
            return;
        }

        // initPara must succeed before any target or range is read; on failure the screen reports
        // false and nothing is scheduled.
        if (!mCctUtil.initPara()) {
            LogUtil.d(TAG, "initPara... error!!");
            Toast.makeText(this, "init scope error!!", Toast.LENGTH_SHORT).show();
            EngineerTestBase.returnResult(mBaseContext, true, false);
            return;
        }

        // Targets are fixed for the run, so they are written once here, while readings and factors
        // are refreshed through updateScreen.
        mTxtTargetVal_C.setText(String.format(Locale.ENGLISH, "%.2f", mCctUtil.mValTarget_C));
        mTxtTargetVal_R.setText(String.format(Locale.ENGLISH, "%.2f", mCctUtil.mValTarget_R));
        mTxtTargetVal_G.setText(String.format(Locale.ENGLISH, "%.2f", mCctUtil.mValTarget_G));
        mTxtTargetVal_B.setText(String.format(Locale.ENGLISH, "%.2f", mCctUtil.mValTarget_B));
        mTxtTargetVal_W.setText(String.format(Locale.ENGLISH, "%.2f", mCctUtil.mValTarget_W));

        // Ranges are static text rendered by the base helper formatStrWithMB; the same range
        // objects later drive isInScope in judgeResult.
        mTxtOiriginalScope_C.setText(formatStrWithMB(mCctUtil.mScopeOriginal_C));
        mTxtOriginalScope_R.setText(formatStrWithMB(mCctUtil.mScopeOriginal_R));
        mTxtOriginalScope_G.setText(formatStrWithMB(mCctUtil.mScopeOriginal_G));
        mTxtOriginalScope_B.setText(formatStrWithMB(mCctUtil.mScopeOriginal_B));
        mTxtOriginalScope_W.setText(formatStrWithMB(mCctUtil.mScopeOriginal_W));

        mTxtFactorScope_C.setText(formatStrWithMB(mCctUtil.mScopeCaliFactor_C));
        mTxtFactorScope_R.setText(formatStrWithMB(mCctUtil.mScopeCaliFactor_R));
        mTxtFactorScope_G.setText(formatStrWithMB(mCctUtil.mScopeCaliFactor_G));
        mTxtFactorScope_B.setText(formatStrWithMB(mCctUtil.mScopeCaliFactor_B));
        mTxtFactorScope_W.setText(formatStrWithMB(mCctUtil.mScopeCaliFactor_W));

        mTxtCaliScopeCCT.setText(formatStrWithMB(mCctUtil.mScopeCalied_CCT));


        // The first poll waits 500 ms; later polls are rescheduled by the runnable itself every
        // 200 ms.
        mBaseHandler.postDelayed(mUpdateDataThead, 500);
    }

    @Override
    protected void startTest(String str) {

    }

    /**
     * Each factor is target divided by calibration reading; for example a target of 100.0 and a
     * reading of 80.0 give 100.0 / 80.0 = 1.25, logged and later saved as "1.25".
     */
    private void calCaliFactor() {
        mCctUtil.mValCaliFactor_C = (mCctUtil.mValTarget_C ) / (mValCali_C);
        mCctUtil.mValCaliFactor_R = (mCctUtil.mValTarget_R ) / (mValCali_R);
        mCctUtil.mValCaliFactor_G = (mCctUtil.mValTarget_G ) / (mValCali_G);
        mCctUtil.mValCaliFactor_B = (mCctUtil.mValTarget_B ) / (mValCali_B);
        mCctUtil.mValCaliFactor_W = (mCctUtil.mValTarget_W ) / (mValCali_W);

        LogUtil.d(TAG, "mValCaliFactor_C = " + String.format(Locale.ENGLISH, "%.2f", mCctUtil.mValCaliFactor_C) +
                "; mValCaliFactor_R = " + String.format(Locale.ENGLISH, "%.2f", mCctUtil.mValCaliFactor_R) +
                "; mValCaliFactor_G = " + String.format(Locale.ENGLISH, "%.2f", mCctUtil.mValCaliFactor_G) +
                "; mValCaliFactor_B = " + String.format(Locale.ENGLISH, "%.2f", mCctUtil.mValCaliFactor_B) +
                "; mValCaliFactor_W = " + String.format(Locale.ENGLISH, "%.2f", mCctUtil.mValCaliFactor_W));
    }

    /**
     * Each pass runs the raw-data test, then the calibration test, then recomputes the factors,
     * signals the handler and reschedules itself. A failing test returns early, so the loop does
     * not reschedule after a failure.
     */
    private Runnable mUpdateDataThead = new Runnable() {
        @Override
        public void run() {
            // The test writes into mVivoSensorResult, and getAllTestResult copies its values into
            // the four shared arrays, which the next test call overwrites.
            mCctUtil.mEngineerVivoSensorTest.engineerVivoSensorTest(CctUtil.LIGHT_CCT_RAWDATA_TEST, mCctUtil.mVivoSensorResult, mCctUtil.arg, 0);
            int ret = mCctUtil.mVivoSensorResult.getAllTestResult(mCctUtil.TestVal, mCctUtil.DefBase, mCctUtil.MinBase, mCctUtil.MaxBase);
            LogUtil.d(TAG, "LIGHT_CCT_RAWDATA_TEST... sensor test ret = " + ret);
            // Any result other than 1 counts as failure: the activity reports false immediately
            // and polling stops.
            if (ret != 1) {
                mIsCaliSuccess = false;
                EngineerTestBase.returnResult(mBaseContext, true, mIsCaliSuccess);
                return;
            }

            // The first three channels come from TestVal[0..2].
            mValOriginal_C = mCctUtil.TestVal[0];
            mValOriginal_R = mCctUtil.TestVal[1];
            mValOriginal_G = mCctUtil.TestVal[2];

            // B and W come from DefBase[0] and DefBase[1], not from TestVal.
            mValOriginal_B = mCctUtil.DefBase[0];
            mValOriginal_W = mCctUtil.DefBase[1];

            // DefBase[2] and MinBase[1] are taken here because the calibration test below
            // overwrites the same arrays.
            mValOriginal_CCT = mCctUtil.DefBase[2];
            mValCali_CCT = mCctUtil.MinBase[1];
            LogUtil.d(TAG, "mValOriginal_C = " + String.format(Locale.ENGLISH, "%.2f", mValOriginal_C) +
                    "; mValOriginal_R = " + String.format(Locale.ENGLISH, "%.2f", mValOriginal_R) +
                    "; mValOriginal_G = " + String.format(Locale.ENGLISH, "%.2f", mValOriginal_G) +
                    "; mValOriginal_B = " + String.format(Locale.ENGLISH, "%.2f", mValOriginal_B) +
                    "; mValOriginal_CCT = " + String.format(Locale.ENGLISH, "%.2f", mValOriginal_CCT) +
                    "; mValCali_CCT = " + String.format(Locale.ENGLISH, "%.2f", mValCali_CCT));

            // Reuses the same result object and arrays, replacing every value read by the raw-data
            // test above.
            mCctUtil.mEngineerVivoSensorTest.engineerVivoSensorTest(CctUtil.LIGHT_CCT_CALI_TEST, mCctUtil.mVivoSensorResult, mCctUtil.arg, 0);
            ret = mCctUtil.mVivoSensorResult.getAllTestResult(mCctUtil.TestVal, mCctUtil.DefBase, mCctUtil.MinBase, mCctUtil.MaxBase);
            LogUtil.d(TAG, "LIGHT_CCT_CALI_TEST... sensor test ret = " + ret);
            if (ret != 1) {
                mIsCaliSuccess = false;
                EngineerTestBase.returnResult(mBaseContext, true, mIsCaliSuccess);
                return;
            }

            // Same index layout as the raw-data read: C, R and G from TestVal, B and W from
            // DefBase.
            mValCali_C = mCctUtil.TestVal[0];
            mValCali_R = mCctUtil.TestVal[1];
            mValCali_G = mCctUtil.TestVal[2];
            mValCali_B = mCctUtil.DefBase[0];
            mValCali_W = mCctUtil.DefBase[1];

            LogUtil.d(TAG, "mValCali_C = " + String.format(Locale.ENGLISH, "%.2f", mValCali_C) +
                    "; mValCali_R = " + String.format(Locale.ENGLISH, "%.2f", mValCali_R) +
                    "; mValCali_G = " + String.format(Locale.ENGLISH, "%.2f", mValCali_G) +
                    "; mValCali_B = " + String.format(Locale.ENGLISH, "%.2f", mValCali_B) +
                    "; mValCali_W = " + String.format(Locale.ENGLISH, "%.2f", mValCali_W));

            // Factors are computed only after both tests succeed in the same pass, so a factor
            // never mixes readings from two passes.
            calCaliFactor();
            // An empty message with what = -1 goes to the base handler.
            mBaseHandler.sendEmptyMessage(-1);
            // Reschedules this runnable; repeated posts keep the readings current until onDestroy
            // clears the handler's callbacks.
            mBaseHandler.postDelayed(mUpdateDataThead, 200);
        }
    };

    /**
     * Called only from onDestroy. It sets mIsCaliSuccess and, on success, persists the factors,
     * which makes it the point where the calibration is committed.
     */
    private void judgeResult() {
        // Each isInScope call checks one value against its CctUtil range, and the label string
        // tags its log output.
        mInScopeOirgn_C = isInScope(mValOriginal_C, mCctUtil.mScopeOriginal_C, "mInScopeOirgn_C: ");
        mInScopeOirgn_R = isInScope(mValOriginal_R, mCctUtil.mScopeOriginal_R, "mInScopeOirgn_R: ");
        mInScopeOirgn_G = isInScope(mValOriginal_G, mCctUtil.mScopeOriginal_G, "mInScopeOirgn_G: ");
        mInScopeOirgn_B = isInScope(mValOriginal_B, mCctUtil.mScopeOriginal_B, "mInScopeOirgn_B: ");
        mInScopeOirgn_W = isInScope(mValOriginal_W, mCctUtil.mScopeOriginal_W, "mInScopeOirgn_W: ");

        mIsInScopeFactor_B = isInScope(mCctUtil.mValCaliFactor_B, mCctUtil.mScopeCaliFactor_B, "mIsInScopeFactor_B: ");
        mIsInScopeFactor_C = isInScope(mCctUtil.mValCaliFactor_C, mCctUtil.mScopeCaliFactor_C, "mIsInScopeFactor_C: ");
        mIsInScopeFactor_R = isInScope(mCctUtil.mValCaliFactor_R, mCctUtil.mScopeCaliFactor_R, "mIsInScopeFactor_R: ");
        mIsInScopeFactor_G = isInScope(mCctUtil.mValCaliFactor_G, mCctUtil.mScopeCaliFactor_G, "mIsInScopeFactor_G: ");
        mIsInScopeFactor_W = isInScope(mCctUtil.mValCaliFactor_W, mCctUtil.mScopeCaliFactor_W, "mIsInScopeFactor_W: ");

        // The calibrated CCT is the only CCT value with a pass/fail check.
        mIsInScopeCaliCCT = isInScope(mValCali_CCT, mCctUtil.mScopeCalied_CCT, "mIsInScopeCaliCCT: ");

        // All eleven checks must pass (five originals, five factors and the calibrated CCT); one
        // failure skips saving entirely.
        mIsCaliSuccess = mInScopeOirgn_C && mInScopeOirgn_R && mInScopeOirgn_G && mInScopeOirgn_B
                && mInScopeOirgn_W && mIsInScopeFactor_B && mIsInScopeFactor_C && mIsInScopeFactor_R
                && mIsInScopeFactor_G && mIsInScopeFactor_W && mIsInScopeCaliCCT;
        if (mIsCaliSuccess) {
            // Builds a space-separated save command with the factors in C, R, G, B, W order, each
            // rounded to two decimals; a factor of 1.256 is sent as "1.26".
            String str = "operate_sensor_cct save_cali_factor "
                    + String.format(Locale.ENGLISH, "%.2f", mCctUtil.mValCaliFactor_C) + " "
                    + String.format(Locale.ENGLISH, "%.2f", mCctUtil.mValCaliFactor_R) + " "
                    + String.format(Locale.ENGLISH, "%.2f", mCctUtil.mValCaliFactor_G) + " "
                    + String.format(Locale.ENGLISH, "%.2f", mCctUtil.mValCaliFactor_B) + " "
                    + String.format(Locale.ENGLISH, "%.2f", mCctUtil.mValCaliFactor_W);

            // The save command goes out through SystemUtil.sendMsg, and its boolean result decides
            // whether calibration continues.
            boolean mIsSaveNvOk = SystemUtil.sendMsg(str);
            LogUtil.d(TAG, "mIsSaveNvOk = " + mIsSaveNvOk);
            // A failed save ends the commit early, so the driver flag and the system property are
            // never set.
            if (!mIsSaveNvOk) {
                Toast.makeText(this, R.string.save_nv_error, Toast.LENGTH_SHORT).show();
                LogUtil.d(TAG, "save nv error!!");
                mIsCaliSuccess = false;
                return;
            }

            // mIsCaliSuccess and mIsSaveNvOk are both true at this point, so the value stays true.
            mIsCaliSuccess = mIsCaliSuccess && mIsSaveNvOk;
            if (mIsCaliSuccess) {
                // The driver call can reset mIsCaliSuccess to false, which the check below relies
                // on.
                send_msg_to_driver();
            }

            if (mIsCaliSuccess) {
                // The property is written last, only after the save and the driver step have both
                // succeeded.
                SystemUtil.setSystemProperty("persist.sys.cct_cali_flag", "1");
            }
        } else {
            // No factors are saved when any value is out of range.
            Toast.makeText(this, "out of scope!!", Toast.LENGTH_SHORT).show();
            LogUtil.d(TAG, "out of scope, don't save nv data");
            mIsCaliSuccess = false;
        }
    }

    /**
     * Sends the calibration flag command to the sensor through the same test interface and shared
     * result arrays used for polling.
     */
    private void send_msg_to_driver() {
        // Passes a fresh three-element argument array with count 3 rather than mCctUtil.arg.
        mCctUtil.mEngineerVivoSensorTest.engineerVivoSensorTest(CctUtil.LIGHT_CCT_SET_CALI_FLAG, mCctUtil.mVivoSensorResult, new int[]{1,1,1}, 3);
        int ret = mCctUtil.mVivoSensorResult.getAllTestResult(mCctUtil.TestVal, mCctUtil.DefBase, mCctUtil.MinBase, mCctUtil.MaxBase);
        LogUtil.d(TAG, "LIGHT_CCT_SET_CALI_FLAG... sensor test ret = " + ret);
        // Uses the same success code as the polling tests; a mismatch only clears mIsCaliSuccess,
        // and the factors already saved are left as they are.
        if (ret != 1) {
            mIsCaliSuccess = false;
            LogUtil.d(TAG, "error for send_msg_to_driver");
        }
    }
}
