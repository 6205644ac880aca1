/*
 * Reads a linear motor's test report and shows its impedance and F0 against their accepted ranges,
 * and lets the tester vibrate the motor at F0, F0 + 10 Hz or F0 - 10 Hz. initWidgets picks motor 1
 * or 2 from the "testItem" extra and derives every node path from that id. startTest parses the
 * report into the m* fields, sets the inherited mIsTestSuccess and posts message -1 to the base
 * handler, and updateScreen renders the fields. A background thread re-activates the motor once a
 * second while mActivating is true, and onPause reports the result.
 */
package com.cymerio.engineermode.motor;

import android.os.SystemClock;
import android.os.Vibrator;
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

public class LinearMotorTest extends CaliTestBaseActivity {
    public static final String TAG = "LinearMotorTest";
    private LinearLayout mLayoutImpendance;
    private TextView mTxtMotorType;
    private TextView mTxtValImpedance;
    private TextView mTxtScopImpedance;
    private TextView mTxtValFreqency;
    private TextView mTxtScopFreqency;
    private Button mBtStart;
    private Button mBtStartF0Hz;
    private Button mBtStartFi10Hz;
    private Button mBtStartFd10Hz;
    private Vibrator mVibrator = null;
    private boolean mHadClickButton = false;

    private float mValImp = 0;
    private float mScopeImp[] = {0, 999};
    private float mValFreq = 0;
    private float mScopeFreq[] = {0, 999};
    /**
     * Motor 1 is the default when the test item matches neither known value.
     */
    private int mMotorId = 1;
    private String mMotorF0Offset = "";
    private String mPathMotorTest = "";
    private String mPathMotorDuration = "";
    private String mPathMotorActivate = "";
    private String mTestItem = "";

    @Override
    protected void initOnCreate() {
        setContentView(R.layout.linear_motor_test);
    }

    @Override
    protected void initWidgets() {
        // Resource
        mLayoutImpendance = (LinearLayout) findViewById(R.id.id_layout_impendance);
        mTxtMotorType = (TextView) findViewById(R.id.id_txt_motor_type);
        mTxtValImpedance = (TextView) findViewById(R.id.id_txt_impedance_value);
        mTxtScopImpedance = (TextView) findViewById(R.id.id_txt_impedance_scope);
        mTxtValFreqency = (TextView) findViewById(R.id.id_txt_frequency_value);
        mTxtScopFreqency = (TextView) findViewById(R.id.id_txt_frequency_scope);
        mBtStart = (Button) findViewById(R.id.id_bt_start);
        mBtStartF0Hz = (Button) findViewById(R.id.id_bt_start_f0);
        mBtStartFi10Hz = (Button) findViewById(R.id.id_bt_start_fi10hz);
        mBtStartFd10Hz = (Button) findViewById(R.id.id_bt_start_fd10hz);

        // Event
        mBtStartF0Hz.setOnClickListener(VibrationClickListener);
        mBtStartFi10Hz.setOnClickListener(VibrationClickListener);
        mBtStartFd10Hz.setOnClickListener(VibrationClickListener);
        mBtStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTest(null);
            }
        });

        // pick the motor by test item
        mTestItem = getIntent().getStringExtra("testItem");
        if ("linear_motor_test".equals(mTestItem)) {
            mMotorId = 1;
        } else if ("linear_motor_2_test".equals(mTestItem)) {
            mMotorId = 2;
        }

        mMotorF0Offset = MotorUtil.getLinearMotorPath(mMotorId, 3);
        mPathMotorTest = MotorUtil.getLinearMotorPath(mMotorId, 2);
        mPathMotorDuration = MotorUtil.getLinearMotorPath(mMotorId, 5);
        mPathMotorActivate = MotorUtil.getLinearMotorPath(mMotorId, 6);
        mTxtMotorType.setText(MotorUtil.getMotorType(mMotorId));
        LogUtil.d(TAG, "mMotorId = " + mMotorId + "; mMotorF0Offset = " + mMotorF0Offset + "; mPathMotorTest = " + mPathMotorTest + "; mPathMotorDuration = " + mPathMotorDuration + "; mPathMotorActivate = " + mPathMotorActivate);

        // check file is exist
        if (!AppFeature.isFileExist(mMotorF0Offset)) {
            mBtStartF0Hz.setVisibility(View.GONE);
            mBtStartFi10Hz.setVisibility(View.GONE);
            mBtStartFd10Hz.setVisibility(View.GONE);
        }
    }

    @Override
    protected void updateScreen(String txt) {
        // Once hidden, the impedance row stays hidden, since nothing here makes it visible again.
        if (mValImp == 0) {
            mLayoutImpendance.setVisibility(View.GONE);
        }
        mTxtValImpedance.setText(String.valueOf(mValImp));
        mTxtScopImpedance.setText(formatStrWithMB(mScopeImp));
        mTxtValFreqency.setText(String.valueOf(mValFreq));
        mTxtScopFreqency.setText(formatStrWithMB(mScopeFreq));
        updateTextColofByScope(mTxtValImpedance, mValImp, mScopeImp);
        updateTextColofByScope(mTxtValFreqency, mValFreq, mScopeFreq);
    }

    @Override
    protected void startCalibration(String txt) {
    }

    @Override
    protected void startTest(String txt) {
        String ret = null;
        // A null or empty reply shows the "dev not exist" toast and fails the test.
        ret = AppFeature.sendMessage("read_policy_file " + mPathMotorTest);
        if ((ret != null) && (!"".equals(ret))) {
            try {
                String[] result = ret.split("\n");
                // The reply needs the impedance line at index 0 and the F0 line at index 1. Each
                // line is '#'-separated, with the status at index 1, the value at 2 and a
                // "low-high" range at 3. A short reply fails the test without posting the refresh
                // message.
                if ((result == null) || (result.length < 2)) {
                    Toast.makeText(LinearMotorTest.this, "test error, dev result error!!", Toast.LENGTH_SHORT).show();
                    mIsTestSuccess = false;
                    return;
                }

                String[] tmpRetImp = result[0].split("#");
                String[] tmpRetF0 = result[1].split("#");
                boolean isInscope = true;
                if (!"ok".equals(tmpRetImp[1])) {
                    isInscope = false;
                }

                /*
                 * If Calibration is supported, F0 must be in scope too.
                 * If not, only the impedance is checked.
                 */
                boolean is_Calibration_support = LinearMotorCalibration.is_support();
                if (is_Calibration_support) {
                    if (!"ok".equals(tmpRetF0[1])) {
                        isInscope = false;
                    }
                }

                mValImp = Float.valueOf(tmpRetImp[2]);
                String[] valScope = tmpRetImp[3].split("-");
                mScopeImp[0] = Float.valueOf(valScope[0]);
                mScopeImp[1] = Float.valueOf(valScope[1]);
                mValFreq = Float.valueOf(tmpRetF0[2]);
                valScope = tmpRetF0[3].split("-");
                mScopeFreq[0] = Float.valueOf(valScope[0]);
                mScopeFreq[1] = Float.valueOf(valScope[1]);

                /*
                 * If Calibration is not supported, an out-of-scope F0 is shown
                 * inside a scope widened around it
                 */
                if ((!is_Calibration_support) && ((mValFreq < mScopeFreq[0]) || (mValFreq > mScopeFreq[1]))) {
                    mScopeFreq[0] = mValFreq - 10;
                    mScopeFreq[1] = mValFreq + 10;
                }

                mIsTestSuccess = isInscope;

            } catch (Exception ex) {
                // A missing field or non-numeric value fails the test. Fields parsed before the
                // exception keep their new values and are still shown through the message posted
                // below.
                ex.printStackTrace();
                mIsTestSuccess = false;
            }

            mBaseHandler.sendEmptyMessage(-1);

        } else {
            Toast.makeText(LinearMotorTest.this, "cali error, dev not exist!!", Toast.LENGTH_SHORT).show();
            mIsTestSuccess = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (null != mBaseHandler) {
            mBaseHandler.removeCallbacksAndMessages(null);
        }
        stopVibration();
        // Stopping vibration here ends the activation loop, so the motor is switched off once the
        // activity leaves the foreground.
        EngineerTestBase.returnResult(this, true, mIsTestSuccess);
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopVibration();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /*
     * Toggles vibration at F0, F0 + 10Hz or F0 - 10Hz
     */
    private View.OnClickListener VibrationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A second click on the one enabled button stops the motor and re-enables all four
            // buttons. The first click starts vibration and leaves only the clicked button
            // enabled, so that button acts as the stop.
            if (mHadClickButton) {
                stopVibration();
                enableAllButton();
                mHadClickButton = false;
                return;
            }

            mHadClickButton = true;

            if (v.getId() == R.id.id_bt_start_f0) {
                disableAllButton();
                // The argument is the frequency offset written to the F0 offset node: 0 here, +10
                // and -10 below.
                startVibration(0);
                v.setEnabled(true);
            } else if (v.getId() == R.id.id_bt_start_fi10hz) {
                disableAllButton();
                startVibration(10);
                v.setEnabled(true);
            } else if (v.getId() == R.id.id_bt_start_fd10hz) {
                disableAllButton();
                startVibration(-10);
                v.setEnabled(true);
            }
        }
    };

    /**
     * Reruns the test
     */
    private Runnable mUpdateDataRunnable = new Runnable() {
        public void run() {
            startTest(null);
        }
    };

    /**
     * start vibration
     */
    private void startVibration(int frequency) {
        mActivating = true;
        // The offset and a duration of 500 are written before activation starts; the 200 ms pause
        // runs on the caller's thread, which is the UI thread when called from a click.
        AppFeature.sendMessage("write_policy_file:" + frequency + ":" + MotorUtil.getLinearMotorPath(mMotorId, 3));
        AppFeature.sendMessage("write_policy_file:" + 500 + ":" + MotorUtil.getLinearMotorPath(mMotorId, 5));
        SystemClock.sleep(200);
        new Thread(mMotorActivateRunnable).start();
    }

    /**
     * stops the activation loop, which then turns the motor off
     */
    private void stopVibration() {
        mActivating = false;
    }

    private void disableAllButton() {
        mBtStart.setEnabled(false);
        mBtStartF0Hz.setEnabled(false);
        mBtStartFi10Hz.setEnabled(false);
        mBtStartFd10Hz.setEnabled(false);
    }

    private void enableAllButton() {
        mBtStart.setEnabled(true);
        mBtStartF0Hz.setEnabled(true);
        mBtStartFi10Hz.setEnabled(true);
        mBtStartFd10Hz.setEnabled(true);
    }

    private boolean mActivating = true;
    // re-activates the motor every second until stopped
    private Runnable mMotorActivateRunnable = new Runnable() {
        public void run() {

            // The flag is checked only after each one-second sleep, so a stop can be followed by
            // one more activation before the final switch-off, up to about a second later.
            while (mActivating) {
                SystemClock.sleep(1 * 1000);
                MotorUtil.activateMotor(true, mMotorId);
            }

            MotorUtil.activateMotor(false, mMotorId);
        }
    };

}
