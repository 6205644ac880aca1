/*
 * Runs a speaker distortion test by looping a fixed sound file at full music volume through the
 * speaker route chosen by a button. Each button click first calls setAudioStreamType, which goes
 * through initAudioManager and releasesResources and so tears down any running player, routing and
 * volume. It then gets a new AudioManager, applies an engineer_mode parameter, turns speakerphone
 * on and starts playback. The click handlers and releasesResources serialize on mLock. The music
 * volume read at create or restart is the value releasesResources writes back, and onStop runs
 * that cleanup.
 */
package com.cymerio.engineermode.audio;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SpeakerTHDTest extends Activity {
    private final String TAG = "SpeakerTHDTest";

    private Button mSpeakerBtn = null;
    private Button mUpSpeakerBtn = null;
    private Button mDownSpeakerBtn = null;

    /**
     * Null means released: releasesResources clears it and initAudioManager fetches it again and
     * requests focus.
     */
    private volatile AudioManager mAudioManager;

    private int max_vol_speaker;
    /**
     * Saved user music volume that releasesResources restores after the test forces the stream to
     * its maximum.
     */
    private int curr_vol_speaker;

    /**
     * If this file is absent, onCreate finishes the activity before any button is wired.
     */
    private final String mSoundPath = "/system/res/sound/SPK-thd.wav";

    private volatile MediaPlayer mSpeakerPlayer;
    /**
     * Shared by the three click handlers and releasesResources so a teardown cannot interleave
     * with route setup and playback.
     */
    private final Object mLock = new Object();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_speaker_thdtest);
        // Runs before the volume reads so the AudioManager they use exists; it also requests
        // transient focus.
        initAudioManager();
        max_vol_speaker = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        curr_vol_speaker = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        LogUtil.d(TAG, "max_vol_speaker = " + max_vol_speaker + ",curr_vol_speaker = " + curr_vol_speaker);
        if (!AppFeature.isFileExist(mSoundPath)) {
            Toast.makeText(this, "Not found source music!", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        initView();
    }

    private void initView() {
        mSpeakerBtn = (Button) findViewById(R.id.speaker_thd_btn);
        mUpSpeakerBtn = (Button) findViewById(R.id.up_speaker_thd_btn);
        mDownSpeakerBtn = (Button) findViewById(R.id.down_speaker_thd_btn);
        mSpeakerBtn.setOnClickListener(mSpeakerBtnClickListener);
        mUpSpeakerBtn.setOnClickListener(mUpSpeakerBtnClickListener);
        mDownSpeakerBtn.setOnClickListener(mDownSpeakerBtnClickListener);
        // The feature flag picks the layout: the separate up and down speaker buttons, or the
        // single combined speaker button.
        if (AppFeature.BBK_MULTI_SPEAKER_RECEIVER_SUPPORT) {
            mUpSpeakerBtn.setVisibility(View.VISIBLE);
            mDownSpeakerBtn.setVisibility(View.VISIBLE);
            mSpeakerBtn.setVisibility(View.GONE);
        } else {
            mUpSpeakerBtn.setVisibility(View.GONE);
            mDownSpeakerBtn.setVisibility(View.GONE);
            mSpeakerBtn.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Set Listener for speaker_thd_btn
     */
    private View.OnClickListener mSpeakerBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if (mAudioManager != null) {
                    synchronized (mLock) {
                        setAudioStreamType(true, "engineer_mode=normal");
                        LogUtil.d(TAG, "onClick:topActuatorSpeakerListener  mAudioManager.setParameters(\"engineer_mode=normal\")");
                        playAudioFile(mSoundPath);
                        LogUtil.d(TAG, "onClick: topActuatorSpeaker" + mSoundPath);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Set Listener for up_speaker_thd_btn
     */
    private View.OnClickListener mUpSpeakerBtnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {

                if (mAudioManager != null) {
                    synchronized (mLock) {
                        setAudioStreamType(true, "engineer_mode=top_speaker");
                        LogUtil.d(TAG, "onClick:topActuatorSpeakerListener  mAudioManager.setParameters(\"engineer_mode=top_speaker\")");
                        playAudioFile(mSoundPath);
                        LogUtil.d(TAG, "onClick: topActuatorSpeaker" + mSoundPath);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private View.OnClickListener mDownSpeakerBtnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                if (mAudioManager != null) {
                    synchronized (mLock) {
                        setAudioStreamType(true, "engineer_mode=bottom_speaker");
                        // Only the bottom path also forces media routing to the speaker;
                        // releasesResources undoes this with FORCE_NONE.
                        AudioSystem.setForceUse(AudioSystem.FOR_MEDIA, AudioSystem.FORCE_SPEAKER);
                        LogUtil.d(TAG, "onClick:bottomActuatorSpeakerListener " + "mAudioManager.setParameters(\"engineer_mode=bottom_speaker\")");
                        playAudioFile(mSoundPath);
                        LogUtil.d(TAG, "onClick: bottomActuatorSpeaker" + mSoundPath);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Locks on the activity instance, not mLock. From the click handlers the old player was
     * already released inside setAudioStreamType, so the first block only matters when this is
     * reached with a live player.
     */
    private synchronized void playAudioFile(String path) {
        LogUtil.d(TAG, "playAudioFile: "+path);
        try {
            if (mSpeakerPlayer != null) {
                mSpeakerPlayer.stop();
                mSpeakerPlayer.release();
                mSpeakerPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {

            mSpeakerPlayer = new MediaPlayer();
            mSpeakerPlayer.reset();
            // Plays on the voice-call stream with looping on, so the tone repeats until
            // releasesResources or the next click stops it.
            mSpeakerPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            mSpeakerPlayer.setDataSource(path);
            mSpeakerPlayer.setLooping(true);
            // Preparation is asynchronous, so playback begins later in mOnPreparedListener, not in
            // this method.
            mSpeakerPlayer.prepareAsync();
            mSpeakerPlayer.setOnPreparedListener(mOnPreparedListener);
            mSpeakerPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    LogUtil.d(TAG, "Play local sound onError: " + what + ", " + extra);
                    // Returning false reports the error as not handled to MediaPlayer.
                    return false;
                }
            });
        } catch (Exception e) {
            LogUtil.d(TAG, "playAudioFile: ",e);
        }
    }

    /**
     * Starts whatever player the field holds once preparation finishes.
     */
    private MediaPlayer.OnPreparedListener mOnPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            mSpeakerPlayer.start();
        }
    };

    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            LogUtil.d(TAG, "mAudioFocusListener,onAudioFocusChange(" + focusChange + ")");
            // Loss, transient loss and gain all abandon focus; other changes such as ducking are
            // only logged.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_GAIN:
                    mAudioManager.abandonAudioFocus(mAudioFocusListener);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Every call tears down player, routing and volume first. The manager is still set only on the
     * first call, since releasesResources nulls it, so each call ends with a new manager and a new
     * focus request.
     */
    private void initAudioManager() {
        releasesResources();
        if (mAudioManager == null) {
            mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            mAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
    }

    /**
     * Callers always pass true for type. resume is a key=value string handed straight to
     * setParameters. Because initAudioManager runs first, each call starts from the state that
     * releasesResources leaves.
     */
    public void setAudioStreamType(boolean type, String resume) {
        initAudioManager();

        mAudioManager.setParameters(resume);
        LogUtil.d(TAG, "before setAudioStreamType: isSpeakerphoneOn()="+mAudioManager.isSpeakerphoneOn());
        // Repeats every 100 ms until isSpeakerphoneOn reports type, for a bounded number of
        // attempts.
        int attempts = 0;
        do{
            mAudioManager.setSpeakerphoneOn(type);
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }while (mAudioManager.isSpeakerphoneOn() != type && ++attempts < 10);
        LogUtil.d(TAG, "after setAudioStreamType: isSpeakerphoneOn="+mAudioManager.isSpeakerphoneOn());
        // Mode is set back to normal after the speakerphone change, then the hardware volume keys
        // are bound to the music stream and it is set to its maximum.
        mAudioManager.setMode(AudioManager.MODE_NORMAL);
        LogUtil.d(TAG, "setAudioStreamType: mode="+mAudioManager.getMode());
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
    }

    /**
     * Reaches android.media.AudioSystem by reflection, with both lookups done once when the class
     * loads. If the class or method is not found, the Method stays null and calls do nothing.
     */
    public static class AudioSystem {
        public static final int FOR_MEDIA = 1;
        public static final int FORCE_NONE = 0;
        public static final int FORCE_SPEAKER = 1;
        private final static Method setForceUseMethod = getMethod(getClassForName("android.media.AudioSystem"), "setForceUse", int.class, int.class);
        private final static Method getForceUseMethod = getMethod(getClassForName("android.media.AudioSystem"), "getForceUse", int.class);

        public static void setForceUse(int usage, int config) {
            invoke(setForceUseMethod, null, usage, config);
        }

        public static int getForceUse(int usage) {
            Object o = invoke(getForceUseMethod, null, usage);
            // A null result, from a failed lookup or failed call, is reported as FORCE_NONE.
            return o != null ? (Integer) o : FORCE_NONE;
        }
    }

    /**
     * The null receiver is how the static AudioSystem methods are called. Access and target
     * exceptions are printed and give a null result.
     */
    private static Object invoke(Method method, Object receiver, Object... args) {
        Object ret = null;
        try {
            if (method != null) {
                ret = method.invoke(receiver, args);
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return ret;
    }

    private static Class<?> getClassForName(String className) {
        Class<?> clazz = null;
        try {
            clazz = Class.forName(className);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return clazz;
    }

    private static Method getMethod(Class<?> clazz, String method, Class<?>... parameterTypes) {
        Method m = null;
        try {
            if (clazz != null) {
                m = clazz.getMethod(method, parameterTypes);
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        return m;
    }
    /**
     * Order: stop and release the player, turn speakerphone off, reset engineer_mode and forced
     * routing, return to normal mode, restore the saved volume, drop focus, then null the manager.
     */
    private void releasesResources() {
        synchronized (mLock) {
            LogUtil.d(TAG, "releasesResources: ");
            try {
                if (mSpeakerPlayer != null) {
                    LogUtil.d(TAG, "mSpeakerPlayer.release()");
                    mSpeakerPlayer.stop();
                    mSpeakerPlayer.release();
                    mSpeakerPlayer = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (mAudioManager != null) {
                    // Retries without a pause until speakerphone reports off, for a bounded
                    // number of attempts.
                    int attempts = 0;
                    do {
                        mAudioManager.setSpeakerphoneOn(false);
                    } while (mAudioManager.isSpeakerphoneOn() && ++attempts < 10);
                    mAudioManager.setParameters("engineer_mode=normal");
                    AudioSystem.setForceUse(AudioSystem.FOR_MEDIA, AudioSystem.FORCE_NONE);
                    mAudioManager.setMode(AudioManager.MODE_NORMAL);
                    LogUtil.d(TAG, "releasesResources: curr_vol_speaker="+curr_vol_speaker);
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, curr_vol_speaker, 0);
                    mAudioManager.abandonAudioFocus(mAudioFocusListener);
                    // Clearing the manager makes the next initAudioManager fetch it again.
                    mAudioManager = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        // onStop released everything, so the manager is fetched again and the current volume
        // becomes the value to restore.
        initAudioManager();
        curr_vol_speaker = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onStop() {
        LogUtil.v(TAG, "onStop()");
        super.onStop();
        // Cleanup happens on every stop, so the sound and forced volume do not outlast the visible
        // activity.
        releasesResources();
    }
}
