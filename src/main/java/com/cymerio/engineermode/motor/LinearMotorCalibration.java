/*
 * Reads a linear motor's calibration report from a device node and shows the impedance, F0 and F0
 * offset against their accepted ranges, and stores the offset when every check passes. initWidgets
 * picks the node paths for motor 1 or 2 from the "testItem" extra. The start button runs
 * startCalibration, which parses the reply into the m* fields and posts message -1 to the base
 * handler, and updateScreen renders those fields. The inherited mIsCaliSuccess is reported back in
 * onPause. The static is_support check is also called by LinearMotorTest.
 */
package com.cymerio.engineermode.motor;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.CaliTestBaseActivity;
import com.cymerio.engineermode.EngineerTestBase;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;

public class LinearMotorCalibration extends CaliTestBaseActivity {
    public static final String TAG = "LinearMotorCalibration";

    private LinearLayout mLayoutImpendance;
    private TextView mTxtMotorType;
    private TextView mTxtValImpedance;
    private TextView mTxtScopImpedance;
    private TextView mTxtValFreqency;
    private TextView mTxtScopFreqency;
    private TextView mTxtValF0Offset;
    private Button mBtStart;

    /**
     * Values start at 0 and ranges at {0, 999} until startCalibration parses a reply; an impedance
     * still at 0 makes updateScreen hide its row.
     */
    private float mValImp = 0;
    private float mScopeImp[] = {0, 999};
    private float mValFreq = 0;
    private float mScopeFreq[] = {0, 999};
    private float mValF0Offset = 0;

    private String mPathMotorCali = "";
    private String mPathMotorIsNeedCali = "";
    private String mTestItem = "";


    @Override
    protected void initOnCreate() {
        setContentView(R.layout.linear_motor_cali);
    }


    @Override
    protected void initWidgets() {
        // Resource
        mLayoutImpendance = (LinearLayout)findViewById(R.id.id_layout_impendance);
        mTxtMotorType = (TextView)findViewById(R.id.id_txt_motor_type);
        mTxtValImpedance = (TextView)findViewById(R.id.id_txt_impedance_value);
        mTxtScopImpedance = (TextView)findViewById(R.id.id_txt_impedance_scope);
        mTxtValFreqency = (TextView)findViewById(R.id.id_txt_frequency_value);
        mTxtScopFreqency = (TextView)findViewById(R.id.id_txt_frequency_scope);
        mTxtValF0Offset = (TextView)findViewById(R.id.id_txt_f0_offset_value);
        mBtStart = (Button)findViewById(R.id.id_bt_start);

        // Event
        mBtStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCalibration(null);
            }
        });

        // pick the motor nodes by test item
        mTestItem = getIntent().getStringExtra("testItem");
        if ("linear_motor_cali".equals(mTestItem)) {
            mPathMotorCali = MotorUtil.getLinearMotorPath(1, 0);
            mPathMotorIsNeedCali = MotorUtil.getLinearMotorPath(1, 1);
            mTxtMotorType.setText(MotorUtil.getMotorType(1));
        } else if ("linear_motor_2_cali".equals(mTestItem)) {
            mPathMotorCali = MotorUtil.getLinearMotorPath(2, 0);
            mPathMotorIsNeedCali = MotorUtil.getLinearMotorPath(2, 1);
            mTxtMotorType.setText(MotorUtil.getMotorType(2));
        }
        LogUtil.d(TAG, "mPathMotorCali = " + mPathMotorCali + "; mPathMotorIsNeedCali = " + mPathMotorIsNeedCali);
    }


    @Override
    protected void updateScreen(String txt) {
        // Once hidden, the impedance row stays hidden for the rest of the activity, since nothing
        // here makes it visible again.
        if (mValImp == 0) {
            mLayoutImpendance.setVisibility(View.GONE);
        }
        mTxtValImpedance.setText(String.valueOf(mValImp));
        mTxtScopImpedance.setText(formatStrWithMB(mScopeImp));
        mTxtValFreqency.setText(String.valueOf(mValFreq));
        mTxtScopFreqency.setText(formatStrWithMB(mScopeFreq));
        mTxtValF0Offset.setText(String.valueOf(mValF0Offset));
        // For motor 2 the impedance is still shown but is not coloured by its range.
        if (!"linear_motor_2_cali".equals(mTestItem)) {
            updateTextColofByScope(mTxtValImpedance, mValImp, mScopeImp);
        }
        updateTextColofByScope(mTxtValFreqency, mValFreq, mScopeFreq);
    }

    @Override
    protected void startCalibration(String txt) {
        // The button stays unclickable while the read runs; the finally block re-enables it on
        // every path through the try, including the early returns.
        mBtStart.setClickable(false);
        String ret = null;

        ret = AppFeature.sendMessage("read_policy_file " + mPathMotorCali);
        if ((ret != null) && (!"".equals(ret))) {
            try {
                // The reply holds one record per line, and each record has '#'-separated fields: a
                // status at index 1, the value at index 2 and a "low-high" range at index 3. For
                // example "x#ok#7.5#6.0-9.0" gives value 7.5 and range {6.0, 9.0}.
                String[] result = ret.split("\n");
                LogUtil.d(TAG, "debug... ret.length() = " + result.length + "; + ret[0] = " + result[0] + "; ret[1] = " + result[1] + ";  ret[2] = " + result[2]);
                LogUtil.d(TAG, "debug... ret[0].length() = " + result[0].length() + "; ret[1].length() = " + result[1].length() + "; + ret[2] = " + result[2].length());

                if ((result != null) && (result.length >= 3)) {
                    String[] tmpRetImp = result[0].split("#");
                    String[] tmpRetF0 = result[1].split("#");
                    // Only the impedance and F0 statuses decide success; the third record's status
                    // only decides whether the offset is saved.
                    boolean isInscope = "ok".equals(tmpRetImp[1]) && "ok".equals(tmpRetF0[1]);

                    String[] tmpRetFo = result[2].split("#");
                    mValImp = Float.valueOf(tmpRetImp[2]);
                    String[] valScope = tmpRetImp[3].split("-");
                    mScopeImp[0] = Float.valueOf(valScope[0]);
                    mScopeImp[1] = Float.valueOf(valScope[1]);
                    mValFreq = Float.valueOf(tmpRetF0[2]);
                    valScope = tmpRetF0[3].split("-");
                    mScopeFreq[0] = Float.valueOf(valScope[0]);
                    mScopeFreq[1] = Float.valueOf(valScope[1]);
                    mValF0Offset = Float.valueOf(tmpRetFo[2]);

                    // The message is posted once every field is parsed, so whatever the base
                    // handler does with message -1 sees a complete set of values even if the save
                    // below fails.
                    mBaseHandler.sendEmptyMessage(-1);

                    // save F0_offset to nv
                    if (isInscope && "ok".equals(tmpRetFo[1])) {
                        txt = "operate_linear_motor save_offset " + String.valueOf(mValF0Offset);
                        ret = AppFeature.sendMessage(txt);
                        LogUtil.d(TAG, "rsp = " + ret);
                        // The save runs only when all three records report "ok". Any reply other
                        // than exactly "ok" returns with a toast, leaving mIsCaliSuccess unchanged
                        // and skipping the success toast.
                        if (!"ok".equals(ret)) {
                            Toast.makeText(LinearMotorCalibration.this, R.string.save_nv_error, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } else {
                        LogUtil.d(TAG, "cali fail or no need to save fo_offset");
                    }

                    mIsCaliSuccess = isInscope;

                } else {
                    Toast.makeText(LinearMotorCalibration.this, "cali error, dev result error!!", Toast.LENGTH_SHORT).show();
                    return;
                }

            } catch (Exception ex) {
                // A missing field or non-numeric value fails the calibration; fields parsed before
                // the exception keep their new values.
                ex.printStackTrace();
                mIsCaliSuccess = false;
            } finally {
                mBtStart.setClickable(true);
            }

            if (mIsCaliSuccess) {
                Toast.makeText(this, R.string.calibration_success, Toast.LENGTH_SHORT).show();
            }

        } else {
            // A null or empty reply is reported as a missing device.
            Toast.makeText(LinearMotorCalibration.this, "cali error, dev not exist!!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void startTest(String txt) {
        // empty
    }


    @Override
    protected void onPause() {
        super.onPause();
        if (null != mBaseHandler) {
            mBaseHandler.removeCallbacksAndMessages(null);
        }
        // Pending handler messages are dropped first, so no queued update runs after the result
        // has been reported.
        EngineerTestBase.returnResult(this, true, mIsCaliSuccess);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 判断是否支持线性马达校准
     *
     * @return true为支持，false为不支持
     */
    public static boolean is_support() {
        try {
            // This always queries motor 2's node at index 1, whichever motor is under test, and
            // returns true only if the reply contains Require:"1". A null reply throws inside the
            // try and, like any other exception, yields false.
            String is_need_cali = AppFeature.sendMessage("read_policy_file " + MotorUtil.getLinearMotorPath(2, 1));
            LogUtil.d("LinearMotorUtils", is_need_cali);
            if (is_need_cali.contains("Require:\"1\"")) {//线性马达是否需要校准
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }
}
