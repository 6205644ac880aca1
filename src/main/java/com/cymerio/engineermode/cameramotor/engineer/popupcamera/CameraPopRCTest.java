/*
 * Measures how long the popup camera motor keeps running against its stop at a reduced speed,
 * shown as an RC discharge time. A button press starts a one-second ticker on the main thread and
 * a worker that multiplies the motor period by ten, pops the camera and measures the blocked time.
 * The worker then posts MSG_RESTORE, which stops the ticker display and starts a second thread to
 * write back the period, push the camera and undo the scaled pop time. mIsRunning blocks new
 * presses until that restore thread finishes.
 */
package com.cymerio.engineermode.cameramotor.engineer.popupcamera;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.EngineerTestBase;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;

/**
 * This is for popup camera RC discharge time test
 */

public class CameraPopRCTest extends CameraPop {
    private static String TAG = CameraPopRCTest.class.getSimpleName();

    private Button mButtonRCTest;
    private TextView mTextViewRCTime;
    /**
     * Once set, the ticker stops rescheduling and updateView stops changing the text.
     */
    private boolean mIsBlocked = false;
    private int mRCTestTime = 0;
    /**
     * Volatile because the button handler reads it on the main thread while the restore thread
     * clears it.
     */
    private volatile boolean mIsRunning = false;
    /**
     * Factor used both to slow the motor period and to scale the pop time, interval and timeout to
     * match.
     */
    private final int mPeriodMultiple = 10;
    private final int MSG_VIEW = 0;
    private final int MSG_RESTORE = 1;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_RESTORE) {
                mIsBlocked = true;
                // The restore runs whether or not the pop succeeded, since the worker sends
                // MSG_RESTORE unconditionally.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // restore motor speed
                        AppFeature.sendMessage("write_policy_file:" + mMotorRCPeriod
                                + ":/sys/class/timed_output/motor/period");
                        pushCamera();
                        // Undoes the multiplication in countPopCamera, so the next press starts
                        // from the original pop time.
                        mMotorPopTime /= mPeriodMultiple;
                        mIsRunning = false;
                    }
                }).start();
            } else if (msg.what == MSG_VIEW) {
                // Each tick adds one second before the next is scheduled through
                // mCurrentTimeRunnable.
                mRCTestTime += 1000;
                updateView();
                mCurrentTimeRunnable.run();
            } else {
                LogUtil.d(TAG, "unknown message : " + msg.what);
            }
        }
    };

    private Runnable mCurrentTimeRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mIsBlocked) {
                // A tick chain ends at the first run after mIsBlocked is set.
                mHandler.sendEmptyMessageDelayed(MSG_VIEW, 1000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_pop_rc_test);

        if (!isCalibrated()) {
            Toast.makeText(this, R.string.calibration_first,
                    Toast.LENGTH_SHORT).show();
            EngineerTestBase.returnResult(this, true, 3);
        } else {
            initViews();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateView();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "onDestroy()");
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    private void initViews() {
        mTextViewRCTime = (TextView) findViewById(R.id.id_pop_rc_discharge_time);
        mButtonRCTest = (Button) findViewById(R.id.id_pop_rc_discharge_time_test);
        mButtonRCTest.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mIsRunning) {
                    return;
                }
                mIsRunning = true;
                // Resets the counter and unblocks the ticker; the pending tick is removed first so
                // only one tick chain runs.
                mRCTestTime = 0;
                mIsBlocked = false;
                mHandler.removeMessages(MSG_VIEW);
                mHandler.post(mCurrentTimeRunnable);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // slow down motor speed
                        AppFeature.sendMessage("write_policy_file:"
                                + mMotorRCPeriod * mPeriodMultiple
                                + ":/sys/class/timed_output/motor/period");
                        countPopCamera();
                        mHandler.obtainMessage(MSG_RESTORE).sendToTarget();
                    }
                }).start();
            }
        });
    }

    private boolean countPopCamera() {
        // With a pop time of 100 and a multiple of 10, the camera is driven for 1000 to match the
        // slowed motor.
        mMotorPopTime *= mPeriodMultiple;

        boolean ret = popCamera();
        if (ret) {
            // Replaces the ticker's running count with the measured blocked time.
            mRCTestTime = getMotorBlockedTime(mInterval * mPeriodMultiple,
                    mTimeout * mPeriodMultiple);
            LogUtil.d(TAG, "mRCTestTime: " + mRCTestTime);
        }
        return ret;
    }

    private void updateView() {
        if (!mIsBlocked) {
            // Shows whole seconds: a value of 3500 ms displays as 3.
            mTextViewRCTime.setText(getString(R.string.camera_pop_rc_discharge_time)
                    + String.valueOf(mRCTestTime / 1000));
        }
    }
}
