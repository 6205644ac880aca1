/*
 * Runs a one-button calibration of the pop-up camera's hall sensors on top of the base motor and
 * hall helpers. A click starts mTestRunnable on a worker thread, which pops the camera, records
 * the blocked time and checks both hall readings against HALL_POP_SCOPE, then stops the motor,
 * waits, pushes it and checks against HALL_PUSH_SCOPE. If the readings pass and the pop magnitudes
 * differ enough, the four values are saved with a camera_pop_cali command. The worker reports
 * through mHandler, which sets the calibration property, updates the screen and test result, and
 * re-enables the button. reset turns the halls off, restores the motor period and pushes the
 * camera back in.
 */
package com.cymerio.engineermode.cameramotor.engineer.popupcamera;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.EngineerTestBase;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.SystemUtil;

public class CameraPopCalibration extends CameraPop {

    private static String TAG = CameraPopCalibration.class.getSimpleName();

    private int DELAY_TIME = 1300;

    private Button mButtonStart;
    private TextView mTextHall1Parameters;
    private TextView mTextHall2Parameters;
    private TextView mTextMotorTime;
    private TextView mTextCaliResult;

    /**
     * Codes the worker posts to mHandler for the three outcomes.
     */
    private final int MSG_NV_ERROR = 0;
    private final int MSG_SUCCESS = 1;
    private final int MSG_FAIL = 2;

    /**
     * Blocked times from getMotorBlockedTime, -1 when that query failed; shown after a successful
     * run.
     */
    private int mPushTime = 0;
    private int mPopTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.camera_pop_calibration);
        super.onCreate(savedInstanceState);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        // Runs after super.onCreate, so the ranges and times it shows are those already loaded
        // from the XML parameters.
        initView();

        mButtonStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calibration waits on command replies and sleeps, so it runs off the main thread;
                // the button stays disabled until mHandler re-enables it.
                new Thread(mTestRunnable).start();
                mButtonStart.setText(getString(R.string.calibrating));
                mButtonStart.setClickable(false);
                mTextCaliResult.setText("");
            }
        });

        if (AppFeature.getPlatform().equals("MTK6771")) {
            DELAY_TIME = 600;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // reset runs on the main thread here and sleeps about one second before pushing the
        // camera.
        reset();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "onDestroy()");
    }

    /**
     * Order: turn both hall inputs off on a thread, wait 500 ms, write mMotorRCPeriod to the
     * period file, wait 500 ms, then push the camera in. No reply is checked.
     */
    protected void reset() {
        new MotorSwitchThread(0).start();
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        LogUtil.d(TAG, "onStop: push Camera");
        AppFeature.sendMessage("write_policy_file:" + mMotorRCPeriod + ":" + CCM_HALL_MOTOR_PERIOD);
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        pushCamera();
    }

    private void initView() {
        mButtonStart = (Button) findViewById(R.id.id_start_cali);
        mTextHall1Parameters = (TextView) findViewById(R.id.hall1_cali_parameters);
        mTextHall2Parameters = (TextView) findViewById(R.id.hall2_cali_parameters);
        mTextMotorTime = (TextView) findViewById(R.id.hall_motor_time);
        mTextCaliResult = (TextView) findViewById(R.id.hall_cali_result);

        // With the default scopes this reads "Hall1:[-180,-400]Hall2:[-2,-35]".
        String up = "Hall1:[" + HALL_POP_SCOPE[0][0] + "," + HALL_POP_SCOPE[0][1] + "]";
        up = up + "Hall2:[" + HALL_POP_SCOPE[1][0] + "," + HALL_POP_SCOPE[1][1] + "]";
        mTextHall1Parameters.setText(getString(R.string.camera_pop_range) + "\n" + up);

        String down = "Hall1:[" + HALL_PUSH_SCOPE[0][0] + "," + HALL_PUSH_SCOPE[0][1] + "]";
        down = down + "Hall2:[" + HALL_PUSH_SCOPE[1][0] + "," + HALL_PUSH_SCOPE[1][1] + "]";
        mTextHall2Parameters.setText(getString(R.string.camera_push_range) + "\n" + down);

        String maxTime = getString(R.string.camera_pop_maxtime) + mMotorPopTime + "\n";
        maxTime = maxTime + getString(R.string.camera_push_maxtime) + mMotorPushTime + "\n";
        mTextMotorTime.setText(maxTime);
    }

    private Runnable mTestRunnable = new Runnable() {
        @Override
        public void run() {
            // Pop phase: on success the motor is stopped; on failure the failure is reported and
            // the camera is pulled back in.
            if (getPopCameraCaliData()) {
                stopCamera();
            } else {
                mHandler.obtainMessage(MSG_FAIL).sendToTarget();
                reset();
                return;
            }

            try {
                // Pause between stopping the motor and starting the push.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // A failed push posts MSG_FAIL without calling reset here; mHandler calls reset for
            // every MSG_FAIL.
            if (!getPushCameraCaliData()) {
                mHandler.obtainMessage(MSG_FAIL).sendToTarget();
                return;
            }

            // The saved order is hall1 pop, hall2 pop, hall1 push, hall2 push.
            String msg = "camera_pop_cali " + mHall1PopCaliValue + " " + mHall2PopCaliValue + " "
                    + mHall1PushCaliValue + " " + mHall2PushCaliValue;

            // Rejects pop readings whose magnitudes lie within 50 of each other, checked before
            // anything is saved. For example, -250 and -10 differ by 240 and pass, while -60 and
            // -20 differ by 40 and fail.
            if (Math.abs(Math.abs(mHall1PopCaliValue) - Math.abs(mHall2PopCaliValue)) < 50) {
                mHandler.obtainMessage(MSG_FAIL).sendToTarget();
                return;
            }
            String rsp = AppFeature.sendMessage(msg);
            // A null reply or exactly "error" means the values were not stored.
            if (rsp == null || rsp.equals("error")) {
                mHandler.obtainMessage(MSG_NV_ERROR).sendToTarget();
            } else {
                mHandler.obtainMessage(MSG_SUCCESS).sendToTarget();
            }
        }
    };

    /**
     * Returns false when the pop command gets no reply or the readings are out of range. The
     * blocked time is recorded whenever the command was sent and does not affect the result.
     */
    protected boolean getPopCameraCaliData() {
        boolean ret = popCamera();
        if (ret) {
            mPopTime = getMotorBlockedTime(mInterval, mTimeout);
            LogUtil.d(TAG, "popCaliTime: " + mPopTime);
            ret = readCalibrationData(true);
        }
        return ret;
    }

    /**
     * Same steps for the push direction, filling the push fields.
     */
    protected boolean getPushCameraCaliData() {
        boolean ret = pushCamera();
        if (ret) {
            mPushTime = getMotorBlockedTime(mInterval, mTimeout);
            LogUtil.d(TAG, "pushCaliTime: " + mPushTime);
            ret = readCalibrationData(false);
        }
        return ret;
    }

    /**
     * Stores both readings into the pop or push fields before checking them, so those fields hold
     * the latest values even when the check fails.
     */
    private boolean readCalibrationData(boolean isPop) {
        String input1 = readHallInput(CCM_HALL_INPUT1_DATA);
        String input2 = readHallInput(CCM_HALL_INPUT2_DATA);

        boolean result = false;
        if (isPop) {
            mHall1PopCaliValue = Integer.valueOf(input1);
            mHall2PopCaliValue = Integer.valueOf(input2);
            LogUtil.d(TAG, "mHall1PopCaliValue: " + mHall1PopCaliValue);
            LogUtil.d(TAG, "mHall2PopCaliValue: " + mHall2PopCaliValue);

            // On the platform named here, pop passes if hall1 lies in its signed range (e.g. -250
            // in [-400,-180]), with hall2 unchecked. It also passes if both readings are positive
            // and within the absolute ranges, e.g. hall1 250 and hall2 10.
            if (AppFeature.getPlatform().equals("MTK6771")) {
                if ((mHall1PopCaliValue <= HALL_POP_SCOPE[0][0] && mHall1PopCaliValue >= HALL_POP_SCOPE[0][1])
                    || (mHall1PopCaliValue >= Math.abs(HALL_POP_SCOPE[0][0])
                    && mHall1PopCaliValue <= Math.abs(HALL_POP_SCOPE[0][1])
                    && mHall2PopCaliValue >= Math.abs(HALL_POP_SCOPE[1][0])
                    && mHall2PopCaliValue <= Math.abs(HALL_POP_SCOPE[1][1]))) {
                    result = true;
                }
            } else {
                // Elsewhere hall1 is compared by magnitude, so -250 and 250 both pass, while hall2
                // must be negative within its signed range, e.g. -10 passes and 10 fails.
                if ((Math.abs(mHall1PopCaliValue) >= Math.abs(HALL_POP_SCOPE[0][0]) && Math.abs(mHall1PopCaliValue) <= Math.abs(HALL_POP_SCOPE[0][1])) &&
                    (mHall2PopCaliValue <= HALL_POP_SCOPE[1][0] && mHall2PopCaliValue >= HALL_POP_SCOPE[1][1])) {
                    LogUtil.d(TAG, "hall pop ok");
                    result = true;
                }
            }
            if (!result) {
                LogUtil.d(TAG, "hall pop value beyond scope");
            }
        } else {
            mHall1PushCaliValue = Integer.valueOf(input1);
            mHall2PushCaliValue = Integer.valueOf(input2);
            LogUtil.d(TAG, "mHall1PushCaliValue: " + mHall1PushCaliValue);
            LogUtil.d(TAG, "mHall2PushCaliValue: " + mHall2PushCaliValue);

            // Mirror of the pop check with the halls swapped: hall2 is the one far from zero and
            // hall1 the one near zero.
            if (AppFeature.getPlatform().equals("MTK6771")) {
                if ((mHall2PushCaliValue <= HALL_PUSH_SCOPE[1][0] && mHall2PushCaliValue >= HALL_PUSH_SCOPE[1][1])
                        || (mHall2PushCaliValue >= Math.abs(HALL_PUSH_SCOPE[1][0])
                        && mHall2PushCaliValue <= Math.abs(HALL_PUSH_SCOPE[1][1])
                        && mHall1PushCaliValue >= Math.abs(HALL_PUSH_SCOPE[0][0])
                        && mHall1PushCaliValue <= Math.abs(HALL_PUSH_SCOPE[0][1]))) {
                    result = true;
                }
            } else {
                // By default hall2's magnitude must lie in 180..400 and hall1 must lie in -35..-2.
                if ((Math.abs(mHall2PushCaliValue) >= Math.abs(HALL_PUSH_SCOPE[1][0]) && Math.abs(mHall2PushCaliValue) <= Math.abs(HALL_PUSH_SCOPE[1][1])) &&
                        (mHall1PushCaliValue <= HALL_PUSH_SCOPE[0][0] && mHall1PushCaliValue >= HALL_PUSH_SCOPE[0][1])) {
                    result = true;
                }
            }
            if (!result) {
                LogUtil.d(TAG, "hall push value beyond scope");
            }
        }

        return result;
    }

    /**
     * Created with no Looper argument while the activity is constructed, so it handles messages on
     * the main thread and can update views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_SUCCESS) {
                // Success marks the device calibrated for isCalibrated and returns a passing
                // result; both failure codes clear the flag and return a failing one.
                SystemUtil.setSystemProperty(CCM_HALL_CALIBRATION_FLAG, "1");
                mTextCaliResult.setText(getString(R.string.calibration_finish) + "\n");
                mTextCaliResult.append(getString(R.string.motor_pop_time) + mPopTime + "\n");
                mTextCaliResult.append(getString(R.string.motor_push_time) + mPushTime + "\n");
                EngineerTestBase.returnResult(CameraPopCalibration.this, false, true);
            } else if (msg.what == MSG_FAIL) {
                SystemUtil.setSystemProperty(CCM_HALL_CALIBRATION_FLAG, "0");
                Toast.makeText(CameraPopCalibration.this, R.string.calibration_failure,
                        Toast.LENGTH_SHORT).show();
                // MSG_FAIL pulls the camera in; MSG_NV_ERROR does not call reset.
                reset();
                EngineerTestBase.returnResult(CameraPopCalibration.this, false, false);
            } else if (msg.what == MSG_NV_ERROR) {
                SystemUtil.setSystemProperty(CCM_HALL_CALIBRATION_FLAG, "0");
                Toast.makeText(CameraPopCalibration.this, R.string.save_nv_error,
                        Toast.LENGTH_SHORT).show();
                EngineerTestBase.returnResult(CameraPopCalibration.this, false, false);
            } else {
                LogUtil.d(TAG, "unknown message : " + msg.what);
            }

            // Every outcome, including an unknown code, restores the button text and re-enables
            // it.
            mButtonStart.setText(getString(R.string.start_calibration));
            mButtonStart.setClickable(true);
        }
    };
}
