/*
 * Runs an ultrasound shake measurement. After a button press, a per-second countdown on the tips
 * view leads into setting audio_ultrasound_atmode=3 and then audio_ultrasound_enable=1. Five
 * seconds later audio_ultrasound_state is polled, with empty or zero readings retried every 500 ms
 * while the timeout budget lasts. The final reading is scaled, shown with two decimals and
 * appended with a timestamp to /cache/recovery/last_ultrasound_value. All steps are Handler
 * messages. The button is not re-enabled after a run, and waitingTime and timeout are never reset.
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

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;

import java.io.FileOutputStream;

public class UltraSoundShakeTest extends Activity {
    private static final String TAG = "UltraSoundShakeTest";
    private TextView mTips;
    private TextView mMessageView;
    private Button mStartButton;

    private AudioManager mAudioManager = null;

    private static final int WHAT_TEST_WAIT = 0;
    private static final int WHAT_TEST = 1;
    private static final int WHAT_CHECK_RESULT = 2;

    /**
     * Countdown start shown before the test. The tips show 2, 1 and 0, and the message that
     * displays 0 sends WHAT_TEST, so the test starts about two seconds after the click.
     */
    private int waitingTime = 2;

    /**
     * Milliseconds between enabling ultrasound and the first state read.
     */
    private static final long DELAY_CHECK_RESULT = 5000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_ultra_sound);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        mTips = (TextView) findViewById(R.id.ultrasound_tips);
        mMessageView = (TextView) findViewById(R.id.ultrasound_message);
        mStartButton = (Button) findViewById(R.id.ultrasound_start);
        mStartButton.setText(R.string.test_start);
        mStartButton.setOnClickListener(onClickListener);

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
        // Both ultrasound parameters are set back to 0 whether or not a test ran, so leaving the
        // screen mid-test stops the measurement.
        mAudioManager.setParameters("audio_ultrasound_enable=0");
        mAudioManager.setParameters("audio_ultrasound_atmode=0");
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.ultrasound_start) {
                mStartButton.setEnabled(false);
                mHandler.sendEmptyMessage(WHAT_TEST_WAIT);
            }
        }
    };

    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            LogUtil.d(TAG, "handleMessage msg = " + msg.what);
            switch (msg.what) {
            case WHAT_TEST_WAIT:
                mTips.setText(String.format(getResources().getString(R.string.ultra_sound_shake_tips), waitingTime));
                // The text is set before the check, so 0 is displayed. waitingTime is decremented
                // only after it has been shown.
                if (waitingTime == 0) {
                    mHandler.sendEmptyMessage(WHAT_TEST);
                } else {
                    waitingTime--;
                    mHandler.sendEmptyMessageDelayed(WHAT_TEST_WAIT, 1000);
                }
                break;
            case WHAT_TEST:
                // atmode is set before enable, so the measurement mode is in place when ultrasound
                // is switched on.
                mAudioManager.setParameters("audio_ultrasound_atmode=3");
                mAudioManager.setParameters("audio_ultrasound_enable=1");
                mTips.setText(R.string.ultra_sound_shake_running_tips);
                mHandler.sendEmptyMessageDelayed(WHAT_CHECK_RESULT, DELAY_CHECK_RESULT);
                break;

            case WHAT_CHECK_RESULT:
                String testRs = mAudioManager.getParameters("audio_ultrasound_state");
                LogUtil.d(TAG, "testRs = " + testRs);
                // needReadAgain consumes one unit of the shared timeout per retry. Once the budget
                // is spent, even an empty or zero reply falls through to the result branch.
                if (needReadAgain(testRs)) {
                    mHandler.sendEmptyMessageDelayed(WHAT_CHECK_RESULT, 500);
                } else {
                    float value = 0.0f;
                    // An empty reply after the retries are exhausted is reported as 0 rather than
                    // parsed.
                    if (TextUtils.isEmpty(testRs)) {
                        value = 0;
                    } else {
                        value = getValue(testRs);
                    }
                    mTips.setText(R.string.ultra_sound_shake_end_tips);
                    // Any remaining queued checks are dropped, so the result is computed and
                    // written once.
                    mHandler.removeCallbacksAndMessages(null);
                    calculateFinalValue(value);
                }
                break;
            }
        }
    };

    /**
     * Removes every "=" and trims whitespace before parsing, so a reply of "=12345" yields
     * 12345.0.
     */
    private float getValue(String resp) {
        String value = resp.replace("=", "").trim();
        return Float.parseFloat(value);
    }

    private void calculateFinalValue(float shakeValue) {
        // Raw shake value is scaled down by 10000
        float finalValue = shakeValue / 10000f;
        // For example, a raw 12345 becomes 1.2345 and is shown as "1.23".
        String valueStr = String.format("%.2f", finalValue);
        String resultStr = String.format(getResources().getString(R.string.ultra_sound_shake_result),
                valueStr);
        mMessageView.setText(resultStr);
        // Each record is the epoch time in milliseconds, a colon and the formatted result text,
        // followed by "\n\r".
        saveShakeValueToFile(System.currentTimeMillis() + ":" + resultStr + "\n\r");
    }

    /**
     * Remaining retries for an empty or zero reading. With 3, at most three extra reads follow the
     * first, 500 ms apart.
     */
    private int timeout = 3;

    private boolean needReadAgain(String value) {
        // The isEmpty check short-circuits, so getValue is never called on a null or empty reply.
        if (TextUtils.isEmpty(value) || getValue(value) == 0) {
            if (timeout > 0) {
                timeout--;
                return true;
            }
        }
        return false;
    }

    // Write shake value to file.
    private void saveShakeValueToFile(String value) {
        FileOutputStream fs = null;
        try {
            LogUtil.d(TAG, "saveShakeValueToFile()");
            // The stream opens in append mode, so each run adds a line instead of replacing
            // earlier results.
            fs = new FileOutputStream("/cache/recovery/last_ultrasound_value", true);
            fs.write(value.getBytes());
            fs.flush();
        } catch (Exception e) {
            LogUtil.d(TAG, "saveShakeValueToFile Exception:" + e.getMessage());
        } finally {
            // Closing happens in finally, so the stream is released whether the write succeeds or
            // throws.
            AppFeature.closeQuietly(fs);
        }
    }
}
