/*
 * Runs a timed ultrasound calibration and reports pass or fail. A button press starts a
 * three-second on-screen countdown, then sets audio_ultrasound_calib=1, counts the calibration
 * down once per second, and finally reads the same parameter back. Every step runs as a message on
 * one Handler, and the two countdown fields are the only state shared between the click listener
 * and the message cases. calibrationFinished reports the result, clears the queue, switches
 * calibration off and re-enables the button for another run. onDestroy also clears the queue and
 * switches calibration off.
 */
package com.cymerio.engineermode.audio;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.cymerio.engineermode.EngineerTestBase;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;

public class UltraSoundCalibration extends Activity {

    private static final String TAG = "UltraSoundCalibration";

    /**
     * Seconds the calibration runs before the result is read: WHAT_UPDATE_CALI_TIME ticks once per
     * second from this value down to zero, so with 10 the check comes about ten seconds after
     * calibration starts.
     */
    public static final int CALIBRATION_DURATION = 10;

    private AudioManager mAudioManager;

    private TextView mTips;
    private TextView mMessageView;
    private Button mStartButton;

    private static final int WHAT_CALIBRATE = 0;
    private static final int WHAT_UPDATE_WAITING_TIME = 1;
    private static final int WHAT_UPDATE_CALI_TIME = 2;
    private static final int WHAT_CHECK_RESULT = 3;

    /**
     * Seconds of countdown before calibration starts: with 3 the screen shows 3, then 2, then 1,
     * and the third tick sends WHAT_CALIBRATE.
     */
    private static final int DELAY_START = 3;

    /**
     * Countdown counters. Each is set to its start value when its phase begins and zeroed again in
     * calibrationFinished.
     */
    private int waitingTimeInSeconds = 0;
    private int wastedTimeInSeconds = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_ultra_sound);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        mTips = (TextView) findViewById(R.id.ultrasound_tips);
        mTips.setText(R.string.ultra_sound_cali_tips);
        mMessageView = (TextView) findViewById(R.id.ultrasound_message);
        mStartButton = (Button) findViewById(R.id.ultrasound_start);
        mStartButton.setOnClickListener(onClickListener);

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending ticks are removed before calibration is switched off, so a queued WHAT_CALIBRATE
        // cannot switch it back on after the activity is gone.
        mHandler.removeCallbacksAndMessages(null);
        mAudioManager.setParameters("audio_ultrasound_calib=0");
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.ultrasound_start) {
                // The button is disabled so a second click cannot start a parallel countdown
                // chain. Only calibrationFinished re-enables it.
                mStartButton.setEnabled(false);
                waitingTimeInSeconds = DELAY_START;
                mMessageView.setText(String.format(getResources()
                        .getString(R.string.ultra_sound_cali_start_message),
                        waitingTimeInSeconds));
                // The text already shows the full delay, so the first decrement comes one second
                // later.
                mHandler.sendEmptyMessageDelayed(WHAT_UPDATE_WAITING_TIME, 1000);
            }
        }
    };

    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            LogUtil.d(TAG, "handleMessage msg = " + msg.what);
            switch (msg.what) {
            case WHAT_CALIBRATE:
                mAudioManager.setParameters("audio_ultrasound_calib=1");
                wastedTimeInSeconds = CALIBRATION_DURATION;
                mMessageView.setText(String.format(getResources()
                        .getString(R.string.ultra_sound_cali_test_message),
                        wastedTimeInSeconds));
                mHandler.sendEmptyMessageDelayed(WHAT_UPDATE_CALI_TIME, 1000);
                break;

            case WHAT_UPDATE_WAITING_TIME:
                // The counter is decremented before the zero check. Starting from 3, the ticks
                // show 2 and 1, and the third tick reaches 0 and sends WHAT_CALIBRATE at once
                // without updating the text.
                waitingTimeInSeconds--;
                if (waitingTimeInSeconds == 0) {
                    mHandler.sendEmptyMessage(WHAT_CALIBRATE);
                } else {
                    mMessageView.setText(String.format(getResources()
                            .getString(R.string.ultra_sound_cali_start_message),
                            waitingTimeInSeconds));
                    mHandler.sendEmptyMessageDelayed(WHAT_UPDATE_WAITING_TIME, 1000);
                }
                break;
            case WHAT_UPDATE_CALI_TIME:
                // Here the text is updated before the zero check, so 0 is displayed. From 10, the
                // tenth tick shows 0 and sends WHAT_CHECK_RESULT without a further delay.
                wastedTimeInSeconds--;
                mMessageView.setText(String.format(getResources()
                        .getString(R.string.ultra_sound_cali_test_message),
                        wastedTimeInSeconds));
                if (wastedTimeInSeconds == 0) {
                    mHandler.sendEmptyMessage(WHAT_CHECK_RESULT);
                } else {
                    mHandler.sendEmptyMessageDelayed(WHAT_UPDATE_CALI_TIME, 1000);
                }
                break;

            case WHAT_CHECK_RESULT:
                // The raw reply is shown on screen as it is. The "" + concatenation prints a null
                // reply as the text "null".
                String calibrateRs = mAudioManager.getParameters("audio_ultrasound_calib");
                mMessageView.setText(String.format(getResources()
                        .getString(R.string.ultra_sound_cali_return_message), "" + calibrateRs));
                LogUtil.d(TAG, "getParameters audio_ultrasound_calib return : " + calibrateRs);

                // A run passes only when the reply is non-empty and contains "success" anywhere in
                // it. A null reply, an empty reply or any other text counts as a failure.
                if (!TextUtils.isEmpty(calibrateRs) && calibrateRs.contains("success")) {
                    calibrationFinished(true);
                } else {
                    calibrationFinished(false);
                }
                break;
            }
        }
    };

    /**
     * Ends a run, whatever its outcome. It reports the result first, then removes any queued
     * ticks, turns calibration off and restores the button and counters, so the next click starts
     * from a clean state.
     */
    private void calibrationFinished(boolean result) {
        EngineerTestBase.returnResult(this, false, result);
        mHandler.removeCallbacksAndMessages(null);
        mAudioManager.setParameters("audio_ultrasound_calib=0");
        mStartButton.setEnabled(true);
        waitingTimeInSeconds = 0;
        wastedTimeInSeconds = 0;
    }
}
