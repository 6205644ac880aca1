/*
 * Plays a looping test tone through the earpiece or the loudspeaker to simulate a call for audio
 * hardware checks, with optional buttons that raise and lower a pop-up camera motor on some
 * models. onCreate picks the sound files, saves the current volumes, requests audio focus and
 * starts the first playback; playAudio builds a new MediaPlayer for the chosen route, and
 * mPreparedListener raises the volume and sends an engineer_mode parameter before starting it. The
 * hands-free button and the headset-plug receiver switch routes through playAudio. onStop retracts
 * a raised camera, calls releasesResources to restore the mode and saved volumes, and finishes the
 * activity.
 */
package com.cymerio.engineermode.audio;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.cameramotor.engineer.popupcamera.CameraPop;
import com.cymerio.engineermode.cameramotor.system.popupcamera.PopupMotorHidlUtil;
import com.cymerio.engineermode.utils.LogUtil;

public class SimulateCallTest extends Activity {
    private final String TAG = "SimulateCallTest";
    private boolean mIsSimulateTest;
    /**
     * Static, so the paths chosen by the last onCreate are shared by every instance; ringpath is
     * the earpiece file and ringpath_hf the hands-free file.
     */
    private static String ringpath;
    private static String ringpath_hf;
    private MediaPlayer m_mpSpeakerPlayer;
    private AudioManager m_amAudioManager;
    /**
     * max_vol and curr_vol refer to STREAM_VOICE_CALL; curr_vol is the value written back by
     * releasesResources, and onKeyDown refreshes it.
     */
    private int max_vol;
    private int curr_vol;
    /**
     * The same pair as max_vol and curr_vol, but for mSpeakerStream, which onCreate may switch to
     * STREAM_MUSIC.
     */
    private int mMax_vol_speaker;
    private int mCurr_vol_speaker;
    private boolean mIsHeadsetPlugged;
    private Button hands_free;
    private Button pop_camera;
    private Button push_camera;
    private final BroadcastReceiver mMediaButtonReceiver = new MediaButtonBroadcastReceiver();
    private final BroadcastReceiver mReceiver = new MyBroadcastReceiver();
    private IntentFilter mFilter;
    private static String DEFAULT_RINGTONE="ro.config.ringtone";
    private static String mProductName = AppFeature.getProductModel();
    private PopupMotorHidlUtil mPopupMotorUtil;
    private static String PATH = "/system/media/audio/ringtones/";
    /**
     * Stream and mode used for the loudspeaker route; onCreate changes both for two product names.
     */
    private int mSpeakerStream = AudioManager.STREAM_VOICE_CALL;
    private int mSpeakerMode = AudioManager.MODE_IN_CALL;
    /**
     * Set only by the pop button, so onStop knows whether the camera must be retracted.
     */
    private boolean mIsCameraPop = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.simulate_call);
        setContentView(R.layout.simulate_call_test_screen);

        // Only after-sale builds wake the screen, show over the lock screen and keep it on.
        if (AppFeature.BBK_ENGINEER_AFTER_SALE_RUNNING) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON 
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        LogUtil.v(TAG, "onCreate ");
        // The earpiece file must exist or the test ends. The hands-free path starts as the
        // earpiece file and is then overridden in order: generic hf file, then product-specific hf
        // file. For example, product "PD1900" with both files present ends on qcom-hf_PD1900.ogg.
        // The PD2024 board check runs last and replaces both paths.
        if (AppFeature.isFileExist("/system/res/sound/qcom-rcv.ogg")) {
            ringpath = "/system/res/sound/qcom-rcv.ogg";
            ringpath_hf = "/system/res/sound/qcom-rcv.ogg";
            if (AppFeature.isFileExist("/system/res/sound/qcom-hf.ogg")) {
                ringpath_hf = "/system/res/sound/qcom-hf.ogg";
            } 
            if (AppFeature.isFileExist("/system/res/sound/qcom-hf_"+mProductName+".ogg")) {
                ringpath_hf = "/system/res/sound/qcom-hf_"+mProductName+".ogg";
            }
            if (AppFeature.isHardwareBoardVersion("PD2024", 0, "0")) {
                ringpath = "/system/res/sound/qcom-rcv_" + "PD2025" + ".ogg";
                ringpath_hf = "/system/res/sound/qcom-hf_" + "PD2025" + ".ogg";
            }
        } else {
            // The return stops the rest of onCreate, so no buttons are wired and no playback
            // starts after finish().
            Toast.makeText(this, "Not found source music!", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        LogUtil.d(TAG, "ringpath: " + ringpath);
        LogUtil.d(TAG, "ringpath_hf:" + ringpath_hf);

        // These two products play the loudspeaker tone as media in normal mode instead of in-call.
        if(mProductName.equals("PD1415D") || mProductName.equals("PD1505F_EX")) {
            mSpeakerStream = AudioManager.STREAM_MUSIC;
            mSpeakerMode = AudioManager.MODE_NORMAL;
        }
        LogUtil.d(TAG, "mSpeakerMode: " + mSpeakerMode);
        m_amAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        LogUtil.d(TAG, "---requestAudioFocus--");

        // Focus is given back in releasesResources, or earlier by mAudioFocusListener when focus
        // is lost.
        m_amAudioManager.requestAudioFocus(mAudioFocusListener,
				AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        // Volumes are read before any playback changes them, so releasesResources can put them
        // back.
        mMax_vol_speaker = m_amAudioManager.getStreamMaxVolume(mSpeakerStream);
        mCurr_vol_speaker = m_amAudioManager.getStreamVolume(mSpeakerStream);
        max_vol = m_amAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        curr_vol = m_amAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        LogUtil.i(TAG, "max_vol" + String.valueOf(max_vol));
        LogUtil.i(TAG, "curr_vol" + String.valueOf(curr_vol));
        
        // Defaults to true, which means loudspeaker playback when no headset is present; false
        // starts on the earpiece.
        mIsSimulateTest = getIntent().getBooleanExtra("simulate_call", true);
        LogUtil.d(TAG, "mIsSimulateTest: " + mIsSimulateTest);
        hands_free = (Button) findViewById(R.id.hands_free);
        hands_free.setOnClickListener(hands_free_switch);
        
        pop_camera = (Button) findViewById(R.id.id_bt_pop_camera);
        pop_camera.setOnClickListener(pop_camera_switch);
        
        push_camera = (Button) findViewById(R.id.id_bt_push_camera);
        push_camera.setOnClickListener(push_camera_switch);
        
        mPopupMotorUtil = new PopupMotorHidlUtil(this);
        // The camera buttons stay visible only for models containing PD1836, PD1923 or PD1924.
        if (!AppFeature.getProductModel().contains("PD1836") 
                && !AppFeature.getProductModel().contains("PD1923")
                && !AppFeature.getProductModel().contains("PD1924")) {
            pop_camera.setVisibility(View.GONE);
            push_camera.setVisibility(View.GONE);
        }
        // With a wired headset the tone starts on the earpiece route. Hands-free is disabled only
        // when the loudspeaker route uses STREAM_MUSIC.
        if (m_amAudioManager.isWiredHeadsetOn()) {
            playAudio(false);
            if (mSpeakerStream == AudioManager.STREAM_MUSIC) {
                hands_free.setEnabled(false);
            }
        } else {
            if (!mIsSimulateTest) {
                /** mPopupMotorUtil must not be null; **/
                if (AppFeature.getProductModel().contains("PD1805") || AppFeature.getProductModel().contains("PD1806")) {
                    mPopupMotorUtil.popUpCamMotor(false);
                }
            }
            playAudio(mIsSimulateTest);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter mediaButtonIntentFilter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
        // Priority 2 places this receiver ahead of lower-priority receivers of the ordered
        // media-button broadcast, so it can abort the headset-hook event.
        mediaButtonIntentFilter.setPriority(2);
        registerReceiver(mMediaButtonReceiver, mediaButtonIntentFilter);
        
        mFilter = new IntentFilter();
        mFilter.addAction(android.content.Intent.ACTION_HEADSET_PLUG);
        // The loopback action ends the test through releasesResources and finish.
        mFilter.addAction("bkk.intent.action.AT_SOUND_LOOPBACK");
        registerReceiver(mReceiver, mFilter);
    }

    /**
     * Synchronized with playAudio so the player is not replaced while it is being released.
     * Setting m_amAudioManager to null makes a second call skip the restore and unregister block.
     * This lets both the loopback receiver and onStop call it without unregistering the receivers
     * twice. Each step has its own catch, so a player failure still lets the audio state be
     * restored.
     */
    private synchronized void releasesResources() {
        LogUtil.v(TAG, "releasesResources");
        try {
            if (m_mpSpeakerPlayer != null) {
                LogUtil.d(TAG, "m_mpSpeakerPlayer.release()");
                m_mpSpeakerPlayer.stop();
                m_mpSpeakerPlayer.release();
                m_mpSpeakerPlayer = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            if (m_amAudioManager != null) {
                if (m_amAudioManager.isSpeakerphoneOn()) 
                    m_amAudioManager.setSpeakerphoneOn(false);
                // The mode goes back to normal and the hardware test parameter is cleared before
                // both saved stream volumes are written back.
                m_amAudioManager.setMode(AudioManager.MODE_NORMAL);
                m_amAudioManager.setParameters("engineer_mode=stop");
                LogUtil.d(TAG, "setparameter:engineer_mode=stop");
                m_amAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, curr_vol, 0);
                m_amAudioManager.setStreamVolume(mSpeakerStream, mCurr_vol_speaker, 0);
                LogUtil.d(TAG, "abandonAudioFocus()");
                m_amAudioManager.abandonAudioFocus(mAudioFocusListener);
                m_amAudioManager = null;
                unregisterReceiver(mMediaButtonReceiver);
                unregisterReceiver(mReceiver);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        LogUtil.v(TAG, "onStop()");
        super.onStop();
        // The camera is retracted before mPopupMotorUtil.destroy(), which runs right after.
        if (mIsCameraPop) {
            mPopupMotorUtil.popUpCamMotor(false);
            mIsCameraPop = false;
        }
        releasesResources();
        mPopupMotorUtil.destroy();
        // Leaving the screen always ends the test; it is never resumed.
        finish();
    }

    /**
     * Stops and releases any previous player, then creates a new one for the route. true selects
     * speakerphone on, mSpeakerStream and ringpath_hf; false selects speakerphone off,
     * STREAM_VOICE_CALL and ringpath. Both routes set mSpeakerMode. Playback does not start here:
     * prepareAsync hands the start to mPreparedListener.
     */
    private synchronized void playAudio(boolean isSpeaker) {
        LogUtil.d(TAG, "isSpeaker: " + isSpeaker);
        try {
            if (m_mpSpeakerPlayer != null) {
                m_mpSpeakerPlayer.stop();
                m_mpSpeakerPlayer.release();
            }
        } catch (Exception e) {
            LogUtil.d(TAG, "error: " + e.getMessage(), e);
        }
        if (isSpeaker) {
            // The hardware volume keys then adjust the stream the tone is playing on.
            setVolumeControlStream(mSpeakerStream);
            m_amAudioManager.setMode(mSpeakerMode);
            m_amAudioManager.setSpeakerphoneOn(true);
            try {
                m_mpSpeakerPlayer = new MediaPlayer();
                m_mpSpeakerPlayer.reset();
                m_mpSpeakerPlayer.setAudioStreamType(mSpeakerStream);
                m_mpSpeakerPlayer.setDataSource(ringpath_hf);
                m_mpSpeakerPlayer.setLooping(true);
                m_mpSpeakerPlayer.prepareAsync();
                m_mpSpeakerPlayer.setOnPreparedListener(mPreparedListener);
            } catch (Exception e) {
                LogUtil.d(TAG, "error: " + e.getMessage(), e);
            }
        } else {
            m_amAudioManager.setSpeakerphoneOn(false);
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
            m_amAudioManager.setMode(mSpeakerMode);
            try {
                m_mpSpeakerPlayer = new MediaPlayer();
                m_mpSpeakerPlayer.reset();
                m_mpSpeakerPlayer
                        .setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                m_mpSpeakerPlayer.setDataSource(ringpath);
                m_mpSpeakerPlayer.setLooping(true);
                m_mpSpeakerPlayer.prepareAsync();
                m_mpSpeakerPlayer.setOnPreparedListener(mPreparedListener);
            } catch (Exception e) {
                LogUtil.d(TAG, "error: " + e.getMessage(), e);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys change STREAM_VOICE_CALL, so the value the user sets becomes the one
        // restored on exit.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            curr_vol = m_amAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
            LogUtil.i(TAG, "onKeyDown curr_vol" + String.valueOf(curr_vol));
        }
        // The headset hook key silences the tone without leaving the screen.
        if ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK)) {
            m_mpSpeakerPlayer.stop();
        }
        return super.onKeyDown(keyCode, event);
    }

    private View.OnClickListener hands_free_switch = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if (m_amAudioManager != null) {
                    // The current speakerphone state picks the opposite route. If it is on, the
                    // tone moves to the earpiece; otherwise it moves to the loudspeaker.
                    playAudio(!m_amAudioManager.isSpeakerphoneOn());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    private View.OnClickListener pop_camera_switch = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both camera buttons refuse to move the motor until CameraPop reports it as
            // calibrated.
            if (!CameraPop.isCalibrated()) {
                Toast.makeText(SimulateCallTest.this, R.string.calibration_first, Toast.LENGTH_SHORT).show();
                return;
            }
            mPopupMotorUtil.popUpCamMotor(true);
            mIsCameraPop = true;
        }
    };
    
    private View.OnClickListener push_camera_switch = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!CameraPop.isCalibrated()) {
                Toast.makeText(SimulateCallTest.this, R.string.calibration_first, Toast.LENGTH_SHORT).show();
                return;
            }
            mPopupMotorUtil.popUpCamMotor(false);
            mIsCameraPop = false;
        }
    };

    private class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                LogUtil.d(TAG, "action: " + action);
                // A "state" extra of 1 means a headset was plugged in; a missing extra counts as
                // unplugged.
                mIsHeadsetPlugged = (intent.getIntExtra("state", 0) == 1) ? true
                        : false;
                LogUtil.d(TAG, "mIsHeadsetPlugge*" + mIsHeadsetPlugged);
                if (mIsHeadsetPlugged) {
                    // Plugging in while on the loudspeaker moves the tone to the earpiece; an
                    // earpiece tone keeps playing.
                    if (m_amAudioManager.isSpeakerphoneOn()) {
                        playAudio(false);
                    }
                    if (mSpeakerStream == AudioManager.STREAM_MUSIC) {
                        hands_free.setEnabled(false);
                    }
                } else {
                    // Unplugging only re-enables the button and does not change the route.
                    hands_free.setEnabled(true);
                }
                abortBroadcast();
            } else if ("bkk.intent.action.AT_SOUND_LOOPBACK".equals(action)) {
                LogUtil.i(TAG, "AT_SOUND_LOOPBACK");
                // Releases audio state before finish so the volume and mode are restored at once.
                releasesResources();
                finish();
            }
        }
    }

    private class MediaButtonBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                // Only the headset hook key is handled and consumed; other media keys pass on to
                // lower-priority receivers.
                if (event != null) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK) {
                        m_mpSpeakerPlayer.stop();
                        abortBroadcast();
                    }
                }
        }
    }
    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            LogUtil.d(TAG, "mAudioFocusListener,onAudioFocusChange(" + focusChange + ")");
            switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS:
                // On any loss focus is abandoned, but the tone is not stopped.
                m_amAudioManager.abandonAudioFocus(mAudioFocusListener);
                break;
            default:
                break;
            }
        }
    };
    
    private MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaplayer) {
            LogUtil.d(TAG, "onPrepared");
            // playAudio may have replaced the player before an earlier one finished preparing;
            // callbacks from such a released player are ignored.
            if (mediaplayer != m_mpSpeakerPlayer) return;
            // Speakerphone state tells which route playAudio chose. The loudspeaker route raises
            // mSpeakerStream to its saved maximum and sends bottom_speaker on multi-speaker
            // builds, else start. The earpiece route raises STREAM_VOICE_CALL to max_vol and sends
            // start.
            if (m_amAudioManager.isSpeakerphoneOn()) {
                m_amAudioManager.setStreamVolume(mSpeakerStream, mMax_vol_speaker, 0);
                int vol = m_amAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                LogUtil.i(TAG, "vol:" + vol);

                if (AppFeature.BBK_MULTI_SPEAKER_RECEIVER_SUPPORT) {
                    m_amAudioManager.setParameters("engineer_mode=bottom_speaker");
                    LogUtil.d(TAG, "setparameter:engineer_mode=bottom_speaker");
                } else {
                    m_amAudioManager.setParameters("engineer_mode=start");
                    LogUtil.d(TAG, "setparameter:engineer_mode=start");
                }
            } else {
                m_amAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, max_vol, 0);
                m_amAudioManager.setParameters("engineer_mode=start");
                LogUtil.d(TAG, "setparameter:engineer_mode=start");

                int vol = m_amAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                LogUtil.i(TAG, "vol:" + vol);
            }
            // Starting only here keeps the tone silent until the volume and engineer_mode
            // parameter are set.
            m_mpSpeakerPlayer.start();
        }
    };
}
