/*
 * Runs a two-step ultrasound sub-mic test that compares an audio_ultrasound_state reading taken
 * before and after the step prompted by the tips text. The first press sets
 * audio_ultrasound_atmode=2 and audio_ultrasound_enable=1 and reads three seconds later. The
 * second press leaves ultrasound enabled and reads after two seconds. mNextTest, the two stored
 * values and the timeout retry budget are shared by the click listener, the Handler and
 * testFailed, which resets them all to restart from the first step. When both readings exist,
 * showResult reports 20·log10(before/after) in dB, appends it to a file and reports a pass.
 */
package com.cymerio.engineermode.audio;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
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
import com.cymerio.engineermode.EngineerTestBase;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;

import java.io.FileOutputStream;

public class UltraSoundSubMicTest extends Activity{

    private static final String TAG = "UltraSoundSubMicTest";

    private TextView mTips;
    private TextView mMessageView;
    private Button mStartButton;

    private AudioManager mAudioManager = null;

    /**
     * Selects which reading the next WHAT_TEST takes. It moves from BEFORE to AFTER only after a
     * non-zero first reading, and back only in testFailed.
     */
    private static final int TEST_SUBMIC_BEFORE = 1;
    private static final int TEST_SUBMIC_AFTER = 2;

    private static final int WHAT_TEST = 0;
    private static final int WHAT_CHECK_RESULT = 1;

    private int mNextTest = TEST_SUBMIC_BEFORE;
    /**
     * -1 marks a reading not yet taken. showResult computes the ratio only when neither value is
     * -1.
     */
    private int value_before = -1;
    private int value_after = -1;

    /**
     * Retry budget shared by both steps and restored only in testFailed. With 5, up to five extra
     * reads in total, each 200 ms after the last.
     */
    private int timeout = 5;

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
        mTips.setTextColor(Color.RED);
        mTips.setText(R.string.ultra_sound_submic_test_before_tips);
        mStartButton = (Button) findViewById(R.id.ultrasound_start);
        mStartButton.setText(R.string.test_start);
        mStartButton.setOnClickListener(onClickListener);

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
        mAudioManager.setParameters("audio_ultrasound_enable=0");
        mAudioManager.setParameters("audio_ultrasound_atmode=0");
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.ultrasound_start) {
                mStartButton.setEnabled(false);
                mHandler.sendEmptyMessage(WHAT_TEST);
                // Clears the previous step's values or error text while the new reading is
                // pending.
                mMessageView.setText("");
            }
        }
    };

    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            LogUtil.d(TAG, "handleMessage msg = " + msg.what);
            switch (msg.what) {
            case WHAT_TEST:
                // Only the first step switches ultrasound on. The second step relies on it still
                // being enabled, since only testFailed, testFinished and onDestroy set it back to
                // 0.
                if (mNextTest == TEST_SUBMIC_BEFORE) {
                    mAudioManager.setParameters("audio_ultrasound_atmode=2");
                    mAudioManager.setParameters("audio_ultrasound_enable=1");
                    mHandler.sendEmptyMessageDelayed(WHAT_CHECK_RESULT, 3000);
                } else { // TEST_SUBMIC_AFTER
                    mHandler.sendEmptyMessageDelayed(WHAT_CHECK_RESULT, 2000);
                }
                break;

            case WHAT_CHECK_RESULT:
                String testRs = mAudioManager.getParameters("audio_ultrasound_state");
                if (needReadAgain(testRs)) {
                    LogUtil.d(TAG, "needReadAgain true");
                    mHandler.sendEmptyMessageDelayed(WHAT_CHECK_RESULT, 200);
                } else {
                    // Reached only when retries are exhausted. An empty reply fails the run and
                    // resets everything to the first step.
                    if (TextUtils.isEmpty(testRs)) {
                        mMessageView.setText(R.string.ultra_sound_submic_value_empty);
                        testFailed();
                    } else {
                        int value = getValue(testRs);
                        // A zero reading after the retries also fails the run and restarts from
                        // the first step.
                        if (value == 0) {
                            mMessageView.setText(R.string.ultra_sound_submic_zero_value);
                            testFailed();
                        } else {
                            // After the first reading, the value is kept and the button is
                            // re-enabled as "continue" so the user can prompt the second reading.
                            if (mNextTest == TEST_SUBMIC_BEFORE) {
                                value_before = value;
                                mNextTest = TEST_SUBMIC_AFTER;
                                mTips.setText(R.string.ultra_sound_submic_test_after_tips);
                                mStartButton.setText(R.string.continues);
                                mStartButton.setEnabled(true); // Continue test
                            } else {
                                value_after = value;
                                LogUtil.d(
                                        TAG,
                                        "value_before = " + value_before+
                                        ", value_after = " + value_after +
                                        ", diff value = " + (value_before / value_after * 20));

                                // The button is hidden after the second reading, so no further
                                // step can be started on this screen.
                                mStartButton.setVisibility(View.GONE); // Hide button
                            }
                            // This is called after both steps. After the first, value_after is
                            // still -1, so only the two value lines appear, with -1 for the
                            // second, and no ratio is computed.
                            showResult();
                        }
                    }
                }
                break;
            }
        }
    };

    private void showResult() {
        StringBuilder result = new StringBuilder();
        result.append(String.format(getResources().getString(R.string.ultra_sound_submic_before_value), value_before));
        result.append("\n");
        result.append(String.format(getResources().getString(R.string.ultra_sound_submic_after_value), value_after));
        result.append("\n");

        // The ratio is computed only when both readings exist and the divisor is non-zero.
        if (value_before != -1 && value_after != -1 && value_after != 0) {
            // Ratio of the two values in dB
            double value = (float) value_before / value_after;
            double valueByDb = 20 * Math.log10(value);
            String valueStr = String.format("%.2f", valueByDb);
            result.append(String.format(getResources().getString(R.string.ultra_sound_submic_final_value), valueStr));

            saveMicValueToFile(System.currentTimeMillis() + ": ratio = " + valueStr + "\n\r");

            mTips.setTextColor(Color.BLUE);
            mTips.setText(getResources().getString(R.string.end) + ": PASS");
            // This is the only path that reports a result. Failures go through testFailed, which
            // resets the screen but never calls returnResult.
            testFinished(true);
        }
        mMessageView.setText(result.toString());
    }

    /**
     * Removes every "=" and trims whitespace, then parses an int. For example, "=1500" becomes
     * 1500.
     */
    private int getValue(String resp) {
        String value = resp.replace("=", "").trim();
        return Integer.parseInt(value);
    }

    /**
     * Reports the result, drops queued checks and switches both ultrasound parameters off, in that
     * order.
     */
    private void testFinished(boolean result) {
        EngineerTestBase.returnResult(this, false, result);
        mHandler.removeCallbacksAndMessages(null);
        mAudioManager.setParameters("audio_ultrasound_enable=0");
        mAudioManager.setParameters("audio_ultrasound_atmode=0");
    }

    private boolean needReadAgain(String value) {
        // The isEmpty check short-circuits, so getValue never receives a null or empty reply.
        if (TextUtils.isEmpty(value) || getValue(value) == 0) {
            if (timeout > 0) {
                timeout--;
                return true;
            }
        }
        return false;
    }

    /**
     * Stops ultrasound and restores every piece of step state to its initial value, including the
     * retry budget, so the next press starts a complete first step.
     */
    private void testFailed() {
        mHandler.removeCallbacksAndMessages(null);
        mAudioManager.setParameters("audio_ultrasound_enable=0");
        mAudioManager.setParameters("audio_ultrasound_atmode=0");

        mNextTest = TEST_SUBMIC_BEFORE;
        timeout = 5;
        value_before = -1;
        value_after = -1;
        mTips.setText(R.string.ultra_sound_submic_test_before_tips);
        mStartButton.setText(R.string.test_start);
        mStartButton.setEnabled(true);
    }

    // Write mic value and system time to file.
    private void saveMicValueToFile(String value) {
        FileOutputStream fs = null;
        try {
            LogUtil.d(TAG, "saveMicValueToFile()");
            // The file opens in append mode, so each passing run adds its own timestamped ratio
            // line.
            fs = new FileOutputStream("/cache/recovery/last_ultrasound_value", true);
            fs.write(value.getBytes());
            fs.flush();
        } catch (Exception e) {
            LogUtil.d(TAG, "saveMicValueToFile Exception:" + e.getMessage());
        } finally {
            AppFeature.closeQuietly(fs);
        }
    }
}
