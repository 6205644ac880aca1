/*
 * Runs an automated timing test of the popup camera motor and shows the results: two rounds, each
 * measuring one pop and one push. After the calibration check passes, onCreate binds the views and
 * starts mTestRunnable on a worker thread. That thread calls countPopCamera and countPushCamera,
 * which query PopupMotorHidlUtil and store the time in the field for the current round, then post
 * a message. The main-thread handler reads isFirst and the matching field to fill in the right
 * TextView. isFirst and the four time fields are therefore shared between the worker and the UI
 * thread.
 */
package com.cymerio.engineermode.cameramotor.engineer.popupcamera;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.widget.TextView;
import android.widget.Toast;

import com.cymerio.engineermode.EngineerTestBase;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.cameramotor.system.popupcamera.PopupMotorHidlUtil;
import com.cymerio.engineermode.utils.LogUtil;

/**
 * popup camera fluency test class
 */
public class CameraPopFluencyTest extends CameraPop {
    private static String TAG = CameraPopFluencyTest.class.getSimpleName();

    /**
     * True during the first round and false during the second; it picks both the field written and
     * the TextView updated.
     */
    private boolean isFirst = true;
    private TextView mTimeStandardText;
    private TextView mFirstPopText;
    private TextView mFirstPushText;
    private TextView mSecondPopText;
    private TextView mSecondPushText;
    private PopupMotorHidlUtil mPopupMotorUtil;

    /**
     * Latest raw reading from the motor helper; the per-round fields below keep copies of it.
     */
    private int mCurrentTestTime = 0;
    private int mFirstPopTestTime = 0;
    private int mSecondPopTestTime = 0;
    private int mFirstPushTestTime = 0;
    private int mSecondPushTestTime = 0;

    private final int DELAY_TIME = 1300;
    private final int DELAY_INTERVAL = 20;

    private final int MSG_POP = 0;
    private final int MSG_PUSH = 1;
    private final int MSG_FINISH = 2;

    private Runnable mTestRunnable = new Runnable() {
        @Override
        public void run() {
            // two groups test
            for (int times = 0; times < 2; ++times) {
                // pop camera
                if (countPopCamera()) {
                    mHandler.obtainMessage(MSG_POP).sendToTarget();
                } else {
                    // A failed reading (-1) ends the test early: no display message for that step
                    // and no MSG_FINISH.
                    return;
                }
                // The handler reads isFirst only when it runs, so the flag is toggled only after
                // both steps and their pauses.
                SystemClock.sleep(500);

                if (countPushCamera()) {
                    mHandler.obtainMessage(MSG_PUSH).sendToTarget();
                } else {
                    return;
                }
                SystemClock.sleep(500);

                // After two toggles the flag is true again when the loop ends.
                isFirst = !isFirst;
            }
            mHandler.obtainMessage(MSG_FINISH).sendToTarget();
        }
    };

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the main thread, showing the stored millisecond value for the round chosen
            // by isFirst.
            if (msg.what == MSG_POP) {
                if (isFirst) {
                    mFirstPopText.setText(String.valueOf(mFirstPopTestTime));
                } else {
                    mSecondPopText.setText(String.valueOf(mSecondPopTestTime));
                }
            } else if (msg.what == MSG_PUSH) {
                if (isFirst) {
                    mFirstPushText.setText(String.valueOf(mFirstPushTestTime));
                } else {
                    mSecondPushText.setText(String.valueOf(mSecondPushTestTime));
                }
            } else if (msg.what == MSG_FINISH) {
                LogUtil.d(TAG, "test finish");
            } else {
                LogUtil.d(TAG, "unknown message : " + msg.what);
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.camera_pop_fluency_test);

        super.onCreate(savedInstanceState);

        mPopupMotorUtil = new PopupMotorHidlUtil(this);
        if (!isCalibrated()) {
            Toast.makeText(this, R.string.calibration_first,
                    Toast.LENGTH_SHORT).show();
            // Without calibration the worker thread is never started and the views are never
            // bound.
            EngineerTestBase.returnResult(this, true, 3);
        } else {
            initView();

            new Thread(mTestRunnable).start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the motor helper created in onCreate.
        mPopupMotorUtil.destroy();
        LogUtil.d(TAG, "onDestroy()");
        if (mHandler != null) {
            // Drops queued display messages so none reach the views after the activity is gone.
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    private void initView() {
        mFirstPopText = (TextView) findViewById(R.id.id_first_pop_time);
        mFirstPushText = (TextView) findViewById(R.id.id_first_push_time);
        mSecondPopText = (TextView) findViewById(R.id.id_second_pop_time);
        mSecondPushText = (TextView) findViewById(R.id.id_second_push_time);
        mTimeStandardText = (TextView) findViewById(R.id.id_time_standard);
        // Appends the inherited TIME_STANDARD to the label text from the layout.
        mTimeStandardText
                .setText(mTimeStandardText.getText() + TIME_STANDARD);
    }

    /**
     * Stores the pop time even when it is -1, but returns false then, so the caller neither shows
     * it nor goes on.
     */
    private boolean countPopCamera() {
        mCurrentTestTime = mPopupMotorUtil.getMotorPopupTime(true);

        if (isFirst) {
            mFirstPopTestTime = mCurrentTestTime;
        } else {
            mSecondPopTestTime = mCurrentTestTime;
        }

        if (mCurrentTestTime == -1) {
            return false;
        }
        return true;
    }

    /**
     * Same as countPopCamera but for the push direction (argument false).
     */
    private boolean countPushCamera() {
        mCurrentTestTime = mPopupMotorUtil.getMotorPopupTime(false);

        if (isFirst) {
            mFirstPushTestTime = mCurrentTestTime;
        } else {
            mSecondPushTestTime = mCurrentTestTime;
        }

        if (mCurrentTestTime != -1) {
            return true;
        }
        return false;
    }
}
