/*
 * Runs a speaker leak check. A button press disables the button and starts a worker that turns off
 * the speaker audio effect if it is on, plays a pink-noise clip at full volume for two seconds,
 * then sends an AT command and trims the reply. The reply, or the exception message, is posted to
 * mHandler, which stops the player, re-enables the button and shows the text. onDestroy interrupts
 * the worker, releases the player and turns the effect back on if it is still switched off.
 */
package com.cymerio.engineermode.verifytest;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cymerio.engineermode.R;
import com.cymerio.engineermode.audio.VafxspSwitch;
import com.cymerio.engineermode.utils.ATcommand;
import com.cymerio.engineermode.utils.LogUtil;

public class SpeakerLeakDetect extends Activity {

    private static final String TAG = "SpeakerLeakDetect";

    private Button mButton;
    private TextView mTextView;
    private Context mContext;
    private MediaPlayer m_mpSpeakerPlayer;
    private Thread mThread;

    /**
     * True while this screen has switched the effect off, so it is switched back on exactly once,
     * either by the worker or by onDestroy.
     */
    private boolean isSPAudioFXEnabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.speaker_fres_detect);
        mContext = this;

        mTextView = (TextView) this
                .findViewById(R.id.speaker_fres_detect_textview);
        mButton = (Button) this
                .findViewById(R.id.speaker_fres_detect_button);
        mButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mButton.setEnabled(false);
                mTextView.setText(getString(R.string.speaker_rfRes_detecting));
                // getResultTask is used only as a Runnable for a new Thread. Disabling the button
                // keeps two runs from overlapping.
                mThread = new Thread(getResultTask);
                mThread.start();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if ((mThread != null) && (mThread.isAlive())) {
            // Interrupting the worker breaks its sleep with InterruptedException; the catch then
            // posts that exception's message.
            mThread.interrupt();
        }
        if (m_mpSpeakerPlayer != null) {
            m_mpSpeakerPlayer.stop();
            m_mpSpeakerPlayer.release();
            m_mpSpeakerPlayer = null;
        }
        if (isSPAudioFXEnabled) {
            isSPAudioFXEnabled = false;
            VafxspSwitch vafxspSwitch = new VafxspSwitch(mContext);
            vafxspSwitch.enableSPAudioFX(true);
        }
    }

    Thread getResultTask = new Thread() {
        public void run() {
            String resultString = null;
            try {
                VafxspSwitch vafxspSwitch = new VafxspSwitch(mContext);
                // The OR keeps the flag true if an earlier run has already switched the effect
                // off.
                isSPAudioFXEnabled = isSPAudioFXEnabled || vafxspSwitch.isSPAudioFXEnabled();
                LogUtil.d(TAG, "isSPAudioFXEnabled:" + isSPAudioFXEnabled);
                if (isSPAudioFXEnabled) {
                    vafxspSwitch.enableSPAudioFX(false);
                }
                m_mpSpeakerPlayer = MediaPlayer.create(mContext,R.raw.pink_noise_pd1410l);
                m_mpSpeakerPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                m_mpSpeakerPlayer.setVolume(1, 1);
                m_mpSpeakerPlayer.start();
                LogUtil.d(TAG, "m_mpSpeakerPlayer.start()");
                // Lets the noise play for 2000 ms before the measurement is requested.
                this.sleep(2000);
                resultString = new ATcommand().send("AT+BKSPKLK=apk");
                if (resultString != null
                        && resultString.startsWith("AT+BKSPKLK=apk")) {
                    // The echoed command is 14 characters long, so substring(15) also drops the
                    // character after it; for example, "AT+BKSPKLK=apk:PASS" becomes "PASS".
                    resultString = resultString.substring(15);
                }
                if (isSPAudioFXEnabled) {
                    isSPAudioFXEnabled = false;
                    vafxspSwitch.enableSPAudioFX(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
                resultString = e.getMessage();
            }
            // mHandler was created on the main thread, so the result is shown and the player
            // released there.
            Message msg = new Message();
            msg.obj = resultString;
            mHandler.sendMessage(msg);

        }
    };

    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            mButton.setEnabled(true);
            if (m_mpSpeakerPlayer != null) {
                m_mpSpeakerPlayer.stop();
                m_mpSpeakerPlayer.release();
                m_mpSpeakerPlayer = null;
            }

            // The empty-string prefix turns a null result into the text "null".
            mTextView.setText("" + (String) msg.obj);
        }
    };
}
