/*
 * Shows two lux readings from a CCT light sensor while the screen is open, then saves and judges
 * the final reading when the screen is paused. startTest schedules a runnable that polls the
 * sensor every 200 ms and asks mBaseHandler to redraw. onPause stops that loop, checks both
 * readings against their ranges, saves the final value, and reports the outcome through
 * EngineerTestBase.
 */
package com.cymerio.engineermode.sensor.cct;

import android.widget.TextView;

import com.cymerio.engineermode.CaliTestBaseActivity;
import com.cymerio.engineermode.EngineerTestBase;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.SystemUtil;

import java.util.Locale;

public class CctAngleTest extends CaliTestBaseActivity {
    private static final String TAG = CctAngleTest.class.getSimpleName();

    private CctUtil mCctUtil = new CctUtil();

    private TextView mTxtLuxFinalVal;
    private TextView mTxtLuxFinalScope;
    private TextView mTxtLuxCurVal;
    private TextView mTxtLuxCurScope;

    private double mLuxFinalVal = 0.0;
    /**
     * The ranges are inclusive [min, max]; the upper bound of 99999 accepts almost any
     * non-negative reading.
     */
    private double mLuxFinalScope[] = {0.0, 99999};
    private double mLuxCurVal = 0.0;
    private double mLuxCurScope[] = {0.0, 99999};

    private boolean mIsInScopeFinalValLux = false;
    private boolean mIsInScopeCurValLux = false;

    @Override
    protected void initOnCreate() {
        LogUtil.d(TAG, "onCreate()");
        setContentView(R.layout.cct_angle_test);
    }

    @Override
    protected void initWidgets() {
        LogUtil.d(TAG, "initWidgets...");

        mTxtLuxFinalVal = (TextView) findViewById(R.id.id_txt_val_final);
        mTxtLuxFinalScope = (TextView) findViewById(R.id.id_txt_scope_final);
        mTxtLuxCurVal = (TextView) findViewById(R.id.id_txt_val_current);
        mTxtLuxCurScope = (TextView) findViewById(R.id.id_txt_scope_current);

        //设置指标值，根据单位传字符 设置字符值
        mTxtLuxFinalScope.setText(formatStrWithMB(mLuxFinalScope));
        mTxtLuxCurScope.setText(formatStrWithMB(mLuxCurScope));

        // Flags reset on every call, so a result left over from an earlier pause cannot carry into
        // a new run.
        mIsInScopeFinalValLux = false;
        mIsInScopeCurValLux = false;
        mIsTestSuccess = false;

        startTest("");
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.d(TAG, "onPause...");

        if (mBaseHandler != null) {
            // Passing null removes both the pending poll runnable and any queued redraw messages.
            // Without this the loop would keep reposting itself after the screen is paused.
            mBaseHandler.removeCallbacksAndMessages(null);
        }

        // Judges the values from the last poll before the screen left.
        judgeResult();

        EngineerTestBase.returnResult(this, true, mIsTestSuccess);
    }


    @Override
    protected void startCalibration(String msg) {
    }

    @Override
    protected void startTest(String msg) {
        // The first poll runs after 500 ms. Each later poll is posted by the runnable itself.
        mBaseHandler.postDelayed(mUpdateDataThead, 500);
    }

    private Runnable mUpdateDataThead = new Runnable() {
        @Override
        public void run() {
            // arg[0] is set again before each request, in case the previous call changed it.
            mCctUtil.arg[0] = 1;
            mCctUtil.mEngineerVivoSensorTest.engineerVivoSensorTest(
                    CctUtil.LIGHT_CCT_RAWDATA_TEST, mCctUtil.mVivoSensorResult, mCctUtil.arg, 0);
            int retHexVal = mCctUtil.mVivoSensorResult.getAllTestResult(
                    mCctUtil.TestVal, mCctUtil.DefBase, mCctUtil.MinBase, mCctUtil.MaxBase);

            //目前只需要Lux 数据
            mLuxFinalVal = mCctUtil.MinBase[0];
            // Both lux values come from MinBase: slot 0 is the final reading and slot 2 is the
            // current reading.
            mLuxCurVal = mCctUtil.MinBase[2];

            LogUtil.d(TAG, "LIGHT_CCT_GET_PARA... sensor test ret = "
                    + retHexVal + "; mCctFinalVal = "
                    + String.format(Locale.ENGLISH, "%.2f", mLuxFinalVal));

            mBaseHandler.sendEmptyMessage(CaliTestBaseActivity.MSG_UPDATE_SCREEN);
            // Reposts itself, so polling continues until its callbacks are removed.
            mBaseHandler.postDelayed(this, 200);
        }
    };

    private void judgeResult() {
        // Each check is inclusive at both ends. For example, 350.0 in [0.0, 99999] passes, while
        // -1.0 fails.
        mIsInScopeFinalValLux = isInScope(mLuxFinalVal, mLuxFinalScope, "mLuxFinalVal: ");
        mIsInScopeCurValLux = isInScope(mLuxCurVal, mLuxCurScope, "mLuxCurVal: ");

        // Locale.ENGLISH keeps a dot as the decimal separator, so 350.0 is sent as
        // "save_final_value 350.00".
        String operate = "operate_sensor_cct save_final_value "
                + String.format(Locale.ENGLISH, "%.2f", mLuxFinalVal);
        boolean save_nv_ok = SystemUtil.sendMsg(operate);

        // Passing requires both readings in range and a successful save; failing any one of them
        // fails the test.
        mIsTestSuccess = mIsInScopeFinalValLux
                && mIsInScopeCurValLux
                && save_nv_ok;
    }


    @Override
    protected void updateScreen(String msg) {
        /* Lux 单位为 lux */
        mTxtLuxFinalVal.setText(String.format(Locale.ENGLISH, "%.2f", mLuxFinalVal));
        mTxtLuxCurVal.setText(String.format(Locale.ENGLISH, "%.2f", mLuxCurVal));
        //颜色配置
        updateTextColofByScope(mTxtLuxFinalVal, mLuxFinalVal, mLuxFinalScope);
        updateTextColofByScope(mTxtLuxCurVal, mLuxCurVal, mLuxCurScope);
    }
}
