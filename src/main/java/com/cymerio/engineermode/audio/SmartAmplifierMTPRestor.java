/*
 * Restores a smart amplifier from a single button while pink noise plays. A worker thread starts
 * the noise, picks the tool name from the solution, and sends the s, r and c tool commands through
 * readSocket in that order. The reply to c goes to mHandler on the UI thread, which stops the
 * noise, re-enables the button and shows the text. A reply containing ok is followed one second
 * later by a reboot command, and any exception sends its message to mHandler instead.
 */
package com.cymerio.engineermode.audio;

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

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.SocketClient;

public class SmartAmplifierMTPRestor extends Activity {
    private static final String TAG = "SmartAmplifierMTPRestor";
    private static final String QCOM_TOOL = "nxptool";
    private static final String MTK_TOOL = "tfa9890_test";

    private TextView mTextView;
    private Button mButton;

    private Context mContext;
    private Thread mThread;
    private MediaPlayer m_mpSpeakerPlayer;
    /**
     * Set on each run: QCOM selects nxptool, and any other solution selects tfa9890_test.
     */
    private String TOOL = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.speaker_fres_detect);

        mContext = this;

        mTextView = (TextView) findViewById(R.id.speaker_fres_detect_textview);
        mTextView.setText(getString(R.string.smart_amplifier_mtp_tip));

        mButton = (Button) findViewById(R.id.speaker_fres_detect_button);
        mButton.setText(R.string.smart_amplifier_mtp_restore);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mButton.setEnabled(false);
                // getResultTask serves only as a Runnable, so its run method executes on this new
                // thread, and each click creates a new thread.
                mThread = new Thread(getResultTask);
                mThread.start();
            }
        });
    }

    Thread getResultTask = new Thread() {
        @Override
        public void run() {
            try {
                // MediaPlayer.create returns null on failure; the next call then throws, and the
                // catch block shows that exception's text.
                m_mpSpeakerPlayer = MediaPlayer.create(mContext, R.raw.pink_noise_pd1410l);
                m_mpSpeakerPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                m_mpSpeakerPlayer.setVolume(0.5f, 0.5f);
                m_mpSpeakerPlayer.start();
                LogUtil.d(TAG, "m_mpSpeakerPlayer.start()");
                // The noise plays for half a second before the tool commands run.
                sleep(500);
                if ("QCOM".equals(AppFeature.getSolution())) {
                    TOOL = QCOM_TOOL;
                } else {
                    TOOL = MTK_TOOL;
                }
                readSocket("executeCmd " + TOOL + " s");
                readSocket("executeCmd " + TOOL + " r");
                // Only the reply to c decides the outcome; a socket failure returns error, which
                // contains no ok, so no reboot follows.
                String resultStr = readSocket("executeCmd " + TOOL + " c");
                Message mMessageResult = new Message();
                mMessageResult.obj = resultStr;
                mHandler.sendMessage(mMessageResult);
                if (resultStr.contains("ok")) {
                    sleep(1000);
                    // Sent one second after the result has been posted to the handler.
                    readSocket("executeCmd reboot");
                } else {
                    getString(R.string.smart_amplifier_mtp_restart);
                }
            } catch (Exception e) {
                e.printStackTrace();
                String result = e.getMessage() != null ? e.getMessage() : e.toString();
                Message mMessageResult = new Message();
                mMessageResult.obj = result;
                mHandler.sendMessage(mMessageResult);
            }
        }
    };

    /**
     * Bound to the thread that constructs the activity, the UI thread, so it can touch views and
     * the player. Both the success path and the exception path post a String in obj.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mButton.setEnabled(true);
            if (m_mpSpeakerPlayer != null) {
                m_mpSpeakerPlayer.stop();
                m_mpSpeakerPlayer.release();
                m_mpSpeakerPlayer = null;
            }
            mTextView.setText("" + msg.obj.toString());
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The interrupt ends a pending sleep early through the catch block, and the player is
        // released here in case the handler has not done so.
        if (mThread != null && mThread.isAlive()) {
            mThread.interrupt();
        }
        if (m_mpSpeakerPlayer != null) {
            m_mpSpeakerPlayer.stop();
            m_mpSpeakerPlayer.release();
            m_mpSpeakerPlayer = null;
        }
    }

    /**
     * Creates a new SocketClient for each command and returns error if sending throws; otherwise
     * it returns whatever sendMessage gives back.
     */
    private String readSocket(String cmd) {
        String rsp = "error";
        SocketClient socketClient = new SocketClient();
        LogUtil.d(TAG, "SendMsg:" + cmd);
        try {
            rsp = socketClient.sendMessage(cmd, false);

        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.d(TAG, "Send Message fail");
        }
        return rsp;
    }
}
