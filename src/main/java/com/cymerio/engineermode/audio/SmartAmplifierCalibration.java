/*
 * Runs a speaker amplifier calibration from a single button. A click disables the button and
 * starts a thread that sends speakerld 2 through SpeakerLeakTest, sends AT+ZNGF=apk, then sends
 * speakerld 0. The reply is shown on the UI thread, and pass or fail is reported through
 * EngineerTestBase.returnResult. The subSpeaker extra changes only the title.
 */
package com.cymerio.engineermode.audio;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.cymerio.engineermode.EngineerTestBase;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.socketcommand.SpeakerLeakTest;
import com.cymerio.engineermode.utils.ATcommand;
import com.cymerio.engineermode.utils.LogUtil;

public class SmartAmplifierCalibration extends Activity {
    private final String TAG = "SmartAmplifierCalibration";
    private Button mCalibrateButton;
    private TextView mResult;
    /**
     * Read from the intent's subSpeaker extra, false by default, and used only to pick the title.
     */
    boolean isSubSpeakerTest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isSubSpeakerTest = getIntent().getBooleanExtra("subSpeaker", false);

        if (isSubSpeakerTest) {
            setTitle(R.string.Sub_Smart_Speaker_Amplifier_Cali);
        } else {
            setTitle(R.string.Smart_Speaker_Amplifier_Cali);
        }
        setContentView(R.layout.smart_speakeramplifier_cal);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        mResult = (TextView) findViewById(R.id.cal_data);
        mCalibrateButton = (Button) findViewById(R.id.start_calibration);
        mCalibrateButton.setOnClickListener(calibration_start);
    }

    private View.OnClickListener calibration_start = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            LogUtil.d(TAG, "calibration_start");

            // Stays disabled until the reply is shown, so a second calibration cannot start while
            // one is running.
            mCalibrateButton.setEnabled(false);
            new Thread() {
                @Override
                public void run() {
                    String response = null;
                    final SpeakerLeakTest iSpeakerLeakTest = new SpeakerLeakTest(SmartAmplifierCalibration.this);
                    String rsp = iSpeakerLeakTest.command("speakerld 2");
                    LogUtil.d(TAG, "rsp:" + rsp);
                    ATcommand atcommand = new ATcommand();
                    // A null or very short reply is shown as Error! below.
                    response = atcommand.send("AT+ZNGF=apk");
                    iSpeakerLeakTest.command("speakerld 0");
                    // Copied into a final local so the UI runnable can read it.
                    final String result = response;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A reply shorter than 2 characters, including an empty one, counts as
                            // an error.
                            if (result == null
                                    || result.length() < 2) {
                                mResult.setText("Error!");
                            } else {
                                String sub1 = "AT+ZNGF=apk";
                                String ss = result;
                                if (ss.startsWith(sub1)) {
                                    // 11 is the length of AT+ZNGF=apk, so an echoed command is cut
                                    // off: AT+ZNGF=apk impedance ok becomes a leading space
                                    // followed by impedance ok.
                                    ss = ss.substring(11);
                                }
                                mResult.setText(ss);
                            }
                            mCalibrateButton.setEnabled(true);
                        }
                    });
                    // A pass needs the raw reply to contain impedance ok, and null or any other
                    // reply reports failure; this runs on the worker thread, separately from the
                    // UI update.
                    String compare = "impedance ok";
                    if (response != null && response.contains(compare)) {
                        EngineerTestBase.returnResult(
                                SmartAmplifierCalibration.this, false, true);
                    } else {
                        EngineerTestBase.returnResult(
                                SmartAmplifierCalibration.this, false, false);
                    }
                }
            }.start();
        }
    };
}
