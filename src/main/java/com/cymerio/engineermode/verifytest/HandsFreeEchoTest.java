/*
 * Runs a hands-free echo test: it calls the number in the tel: URI with speakerphone requested,
 * records the uplink voice for 8 seconds once the call connects, then hangs up so the button can
 * play the recording back. The phone-state receiver starts RecordThread on the first OFFHOOK
 * broadcast. The thread arms a delayed message that makes TouchHandler call endCall on the main
 * thread. onCreate saves the current voice and music volumes and raises both to maximum. endCall
 * restores the voice volume, and onDestroy restores the music volume, releases the recorder and
 * player, and deletes the recording.
 */
package com.cymerio.engineermode.verifytest;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;

import java.io.File;

public class HandsFreeEchoTest extends Activity {

    private final String TAG = "HandsFreeEchoTest";
    /**
     * The only message TouchHandler acts on; it is sent delayed after a successful start and
     * immediately after a failed one, so the call is ended either way.
     */
    private final int STOP_RECORDER_MSG = 0;
    /**
     * Shared by RecordThread (writes it), the play button (reads it) and onDestroy (deletes it),
     * so all three must agree on this one path.
     */
    private final String RECODER_PATH = "/sdcard/" + "factory_test_handfreeecho.amr";

    private AudioManager m_amAudioManager;
    private MediaRecorder mMediaRecorder = null;
    private MediaPlayer m_mpSpeakerPlayer = null;
    private Handler mTouchHandler;
    /**
     * Set once recording starts and cleared in endCall; while true, further phone-state broadcasts
     * are ignored so a second RecordThread is not started.
     */
    private boolean mRecording = false;
    private Button hands_free;
    private int max_voice;
    private int max_music;
    /**
     * curr_music and curr_voice hold the volumes read in onCreate so they can be put back after
     * being forced to maximum.
     */
    private int curr_music;
    private int curr_voice;

    private final static String ACTION_CALL_STATE_CHANGE = "android.intent.action.PHONE_STATE";

    private final static String EXTRA_CALL_STATE = "state";

    /**
     * Acts on the first OFFHOOK state only; other states such as ringing or idle are just logged.
     * After starting the recorder it unregisters itself and nulls the field, and onDestroy's null
     * check then skips a second unregister.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_CALL_STATE_CHANGE.equals(action)) {
                if (!mRecording) {
                    String state = intent.getStringExtra(EXTRA_CALL_STATE);
                    LogUtil.d(TAG, "call state changed to " + state);
                    if ("OFFHOOK".equals(state)) {
                        Thread t = new RecordThread();
                        t.start();
                        mRecording = true;
                        // The null check guards against a second broadcast already queued for
                        // delivery after unregistering.
                        if (mReceiver != null) {
                            unregisterReceiver(mReceiver);
                            mReceiver = null;
                        }
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.hands_free_echo);
        setContentView(R.layout.hands_free_echo);
        LogUtil.d(TAG, "onCreate()");

        m_amAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Each stream's current volume is read before it is raised, so the saved value is the
        // user's setting and not the maximum.
        max_voice = m_amAudioManager
                .getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        curr_voice = m_amAudioManager
                .getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        m_amAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                max_voice, 0);
        max_music = m_amAudioManager
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        curr_music = m_amAudioManager
                .getStreamVolume(AudioManager.STREAM_MUSIC);
        m_amAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max_music,
                0);
        // Registered before the call is placed so the OFFHOOK broadcast for this call cannot be
        // missed.
        IntentFilter filter = new IntentFilter(ACTION_CALL_STATE_CHANGE);
        registerReceiver(mReceiver, filter);
        mTouchHandler = new TouchHandler();
        final Intent intent = new Intent(Intent.ACTION_CALL_PRIVILEGED,
                Uri.parse("tel:" + "112"));
        // Asks telecom to start the call on the speakerphone, so the uplink recording captures the
        // loudspeaker sound.
        intent.putExtra("android.telecom.extra.START_CALL_WITH_SPEAKERPHONE",
                true);
        // NEW_TASK puts the dialer in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        hands_free = (Button) findViewById(R.id.hands_free);

        hands_free.setOnClickListener(hands_free_echo);
    }

    /**
     * Each teardown step is guarded so one failure does not stop the rest; the music volume
     * restore sits outside the try so it runs even if an earlier step throws.
     */
    @Override
    public void onDestroy() {
        LogUtil.d(TAG, "onDestroy()");
        // All cleanup shares one try block. MediaRecorder.stop() throws if recording never
        // produced data, so each stop() has its own try and the later steps still run.
        try {
            if (mMediaRecorder != null) {
                try {
                    mMediaRecorder.stop();
                } catch (Exception ex) {
                    LogUtil.e(TAG, "error: " + ex.getMessage(), ex);
                }
                mMediaRecorder.release();
                LogUtil.d(TAG, "release mMediaRecorder ");
                mMediaRecorder = null;
            }
            if (m_mpSpeakerPlayer != null) {
                try {
                    m_mpSpeakerPlayer.stop();
                } catch (Exception ex) {
                    LogUtil.e(TAG, "error: " + ex.getMessage(), ex);
                }
                m_mpSpeakerPlayer.release();
                m_mpSpeakerPlayer = null;
                LogUtil.d(TAG, "release m_mpSpeakerPlayer ");
            }
            // Drops a pending stop message so endCall does not run after the activity is gone.
            mTouchHandler.removeMessages(STOP_RECORDER_MSG);
            m_amAudioManager.abandonAudioFocus(mAudioFocusListener);
            File mFile = new File(RECODER_PATH);
            if (mFile.exists()) {
                mFile.delete();
            }
            if (mReceiver != null) {
                unregisterReceiver(mReceiver);
                mReceiver = null;
            }
        } catch (Exception ex) {
            LogUtil.e(TAG, "error: " + ex.getMessage(), ex);
        }
        m_amAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                curr_music, 0);
        super.onDestroy();
    }

    /**
     * Runs on the main thread via TouchHandler. stop, release and nulling share one try, so if
     * stop throws, the recorder is left non-null and onDestroy later releases it. mRecording is
     * cleared, but the receiver stays unregistered, so no new recording starts.
     */
    public void endCall() {
        try {
            if (mMediaRecorder != null) {
                mMediaRecorder.stop();
                mMediaRecorder.release();
                mMediaRecorder = null;
                LogUtil.d(TAG, "mMediaRecorder.release()");
            }
        } catch (Exception ex) {
            LogUtil.e(TAG, "error: " + ex.getMessage(), ex);
        }
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        tm.endCall();
        mRecording = false;
        // Only the voice stream is restored here; the music stream stays at maximum for playback
        // until onDestroy.
        m_amAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                    curr_voice, 0);

        LogUtil.d(TAG, "endCall");
    }

    /**
     * Builds and starts the recorder off the main thread. The setter order follows the
     * MediaRecorder state machine: source, then output format, then encoder and output file, then
     * prepare, then start.
     */
    class RecordThread extends Thread {
        public void run() {
            try {
                LogUtil.d(TAG, "start record......");
                mMediaRecorder = new MediaRecorder();
                mMediaRecorder
                        .setAudioSource(MediaRecorder.AudioSource.VOICE_UPLINK);
                mMediaRecorder
                        .setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
                mMediaRecorder
                        .setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
                mMediaRecorder.setOutputFile(RECODER_PATH);
                mMediaRecorder.prepare();
                mMediaRecorder.start();
                // 8000 ms gives an 8-second recording before endCall stops it and hangs up.
                mTouchHandler.sendEmptyMessageDelayed(STOP_RECORDER_MSG, 8000);
            } catch (Exception ex) {
                LogUtil.e(TAG, "error: " + ex.getMessage(), ex);
                mTouchHandler.sendEmptyMessage(STOP_RECORDER_MSG);
                // Toast needs a Looper thread, so it is posted to the UI thread instead of being
                // shown from this worker.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(HandsFreeEchoTest.this, "error!",
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Created in onCreate on the main thread, so handleMessage and endCall run there.
     */
    public class TouchHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case STOP_RECORDER_MSG:
                    endCall();
                    break;
                default:
                    break;
            }
        }
    }

    public View.OnClickListener hands_free_echo = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // A press during playback is ignored, so playback is not restarted over itself.
            if (m_mpSpeakerPlayer != null && m_mpSpeakerPlayer.isPlaying()) {
                LogUtil.d(TAG, "isPlaying()");
                return;
            }
            try {
                // Focus and maximum music volume are requested on each press; onDestroy abandons
                // the focus and restores curr_music.
                m_amAudioManager.requestAudioFocus(
                        mAudioFocusListener, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
                int mMaxVolume = m_amAudioManager
                        .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                m_amAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                        mMaxVolume, 0);
                // A fresh player is built on each press. Any exception from loading or starting
                // the file is only logged, so a press gives no sound.
                m_mpSpeakerPlayer = new MediaPlayer();
                m_mpSpeakerPlayer.reset();
                m_mpSpeakerPlayer.setDataSource(RECODER_PATH);
                m_mpSpeakerPlayer.prepare();
                m_mpSpeakerPlayer.start();
            } catch (Exception ex) {
                LogUtil.e(TAG, "error: " + ex.getMessage(), ex);
            }
        }

    };
    /**
     * On permanent or transient loss the focus is abandoned and never requested again until the
     * next button press.
     */
    public AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            LogUtil.d(TAG, "mAudioFocusListener,onAudioFocusChange(" + focusChange + ")");
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                    || focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                m_amAudioManager.abandonAudioFocus(mAudioFocusListener);
            }
        }
    };
}
