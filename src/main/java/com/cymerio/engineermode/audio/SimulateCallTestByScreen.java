/*
 * Runs a screen-driven earpiece and loudspeaker test in which each of four buttons sets up audio
 * routing for a simulated call and plays a looping sound file on the voice-call stream. onCreate
 * chooses the sound files, records the starting voice-call volume and wires the buttons, and it
 * finishes at once if the earpiece file is missing. A click holds mLock and calls
 * setAudioStreamType. That method first undoes the previous test's routing through
 * initAudioManager and releasesResources, then sends a vendor parameter and sets speakerphone,
 * in-call mode and full volume. playAudioFile then replaces the player. onStop undoes the routing
 * and restores the volume, and the nested AudioSystem reaches the hidden platform class by
 * reflection.
 */
package com.cymerio.engineermode.audio;

import android.app.Activity;
import android.content.Context;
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

public class SimulateCallTestByScreen extends Activity {

    private Button top_actuator_receiver;
    private Button top_actuator_speaker;
    private Button bottom_actuator_receiver;
    private Button bottom_actuator_speaker;

    /**
     * Earpiece sound file, assigned only in onCreate; it is static, so it holds the last path
     * chosen by any instance.
     */
    private static String ringpath;
    /**
     * Sound for the speaker buttons: it starts as the earpiece file, then qcom-hf.ogg replaces it,
     * then a model-specific file replaces that, each only when the file exists.
     */
    private static String ringpath_hf;

    /**
     * Read once when the class loads and used only to build the model-specific file name.
     */
    private static String mProductName = AppFeature.getProductModel();

    /**
     * The player for the current button; it is replaced on each click and set to null by
     * releasesResources.
     */
    private volatile MediaPlayer mSpeakerPlayer;
    /**
     * Null whenever the routing has been torn down: releasesResources clears it and
     * initAudioManager fetches it again, so each click starts from a freshly obtained manager.
     */
    private volatile AudioManager mAudioManager;
    private final String TAG = "SimulateCallTestByScreen";
    /**
     * Held by the click handlers and by releasesResources. Java monitors are re-entrant, so
     * releasesResources can take it again when a click reaches it through setAudioStreamType.
     */
    private final Object mLock = new Object();

    private int max_vol_speaker;
    private int max_vol_receiver;

    private int curr_vol_speaker;
    /**
     * Voice-call volume captured in onCreate, before any click raises it to the maximum;
     * releasesResources writes this value back.
     */
    private int curr_vol_receiver;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.simulate_call_by_screen_title);
        setContentView(R.layout.simulate_call_by_screen);
        // Only in after-sale mode does the test show over the lock screen, wake the display and
        // keep it on.
        if (AppFeature.BBK_ENGINEER_AFTER_SALE_RUNNING) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        LogUtil.v(TAG, "onCreate ");
        // The manager must exist before the volume reads below; at this point releasesResources
        // finds no manager yet, so it can only clear a player.
        initAudioManager();

        // The earpiece file is required, and without it the activity closes before any button is
        // wired.
        if (AppFeature.isFileExist("/system/res/sound/qcom-rcv.ogg")) {
            ringpath = "/system/res/sound/qcom-rcv.ogg";
            ringpath_hf = "/system/res/sound/qcom-rcv.ogg";
            if (AppFeature.isFileExist("/system/res/sound/qcom-hf.ogg")) {
                ringpath_hf = "/system/res/sound/qcom-hf.ogg";
            }
            // For a model string X the name checked is qcom-hf_X.ogg, and because it is tested
            // after qcom-hf.ogg it wins when both exist.
            if (AppFeature.isFileExist("/system/res/sound/qcom-hf_" +
                    mProductName + ".ogg")) {
                ringpath_hf = "/system/res/sound/qcom-hf_" +
                        mProductName + ".ogg";
            }
        } else {
            Toast.makeText(SimulateCallTestByScreen.this,
                    "Not found source music!", Toast.LENGTH_SHORT).show();
            // The return is needed because finish() does not end onCreate, and the button setup
            // below would otherwise still run.
            finish();
            return;
        }
        LogUtil.d(TAG, "ringpath: " + ringpath);
        LogUtil.d(TAG, "ringpath_hf:" + ringpath_hf);
        max_vol_speaker = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        curr_vol_speaker = mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);

        max_vol_receiver = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        // curr_vol_receiver is the value restored on teardown; both reads use the voice-call
        // stream.
        curr_vol_receiver = mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);

        LogUtil.i(TAG, "max_vol_speaker" + max_vol_speaker);
        LogUtil.i(TAG, "curr_vol_speaker" + curr_vol_speaker);

        top_actuator_receiver = (Button) findViewById(R.id.top_actuator_receiver);
        top_actuator_receiver.setOnClickListener(topActuatorReceiverListener);

        top_actuator_speaker = (Button) findViewById(R.id.top_actuator_speaker);
        top_actuator_speaker.setOnClickListener(topActuatorSpeakerListener);

        bottom_actuator_receiver = (Button) findViewById(R.id.bottom_actuator_receiver);
        bottom_actuator_receiver.setOnClickListener(bottomActuatorReceiverListener);

        bottom_actuator_speaker = (Button) findViewById(R.id.bottom_actuator_speaker);
        bottom_actuator_speaker.setOnClickListener(bottomActuatorSpeakerListener);

        // The match uses contains, so any model string that includes one of these codes hides the
        // bottom earpiece button.
        if (AppFeature.getProductModel().contains("PD1986") || AppFeature.getProductModel().contains("PD1981") || AppFeature.getProductModel().contains("PD2002")) {
            bottom_actuator_receiver.setVisibility(View.GONE);
        }
    }

    /**
     * Restores any earlier routing first; releasesResources normally leaves mAudioManager null, so
     * the service is fetched again and transient focus is requested anew on every click.
     */
    private void initAudioManager() {
        releasesResources();
        if (mAudioManager == null) {

            mAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);

            mAudioManager.requestAudioFocus(mAudioFocusListener,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

        }

    }

    /**
     * Returns null when the class is absent, so the helpers below do nothing instead of throwing.
     */
    static private Class<?> getClassForName(String className) {
        Class<?> clazz = null;
        try {
            clazz = Class.forName(className);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return clazz;
    }

    /**
     * Yields null when the class is null or has no public method with these parameter types.
     */
    private static Method getMethod(Class<?> targetClazz, String name, Class<?>... parameterTypes) {
        Method method = null;
        if (targetClazz != null) {
            try {
                method = targetClazz.getMethod(name, parameterTypes);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
        return method;
    }

    /**
     * A null target invokes a static method; the result is null when the method is null or the
     * call throws, and exceptions are only printed.
     */
    private static Object invoke(Method method, Object target, Object... args) {
        Object result = null;
        if (method != null) {
            try {
                result = method.invoke(target, args);
            } catch (IllegalAccessException | InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Wraps static methods of the hidden android.media.AudioSystem, looked up once at class
     * initialization; the constants are passed straight through, so they must equal the platform's
     * values.
     */
    public static class AudioSystem {
        public static final int FORCE_NONE = 0;
        public static final int FORCE_SPEAKER = 1;

        public static final int FOR_MEDIA = 1;

        private static final Method setForceUseMethod;
        private static final Method getForceUseMethod;

        static {
            Class<?> audioSystemClazz = getClassForName("android.media.AudioSystem");
            setForceUseMethod = getMethod(audioSystemClazz, "setForceUse", int.class, int.class);
            getForceUseMethod = getMethod(audioSystemClazz, "getForceUse", int.class);
        }

        public static void setForceUse(int usage, int config) {
            invoke(setForceUseMethod, null, usage, config);
        }

        public static int getForceUse(int usage) {
            Object ret = invoke(getForceUseMethod, null, usage);
            // Falls back to 0, which is FORCE_NONE, when the hidden method could not be called.
            return ret != null ? ((Integer) ret).intValue() : 0;
        }
    }

    /**
     * Starts playback once prepareAsync completes, and it starts the field rather than mp, so it
     * acts on whichever player is current.
     */
    private MediaPlayer.OnPreparedListener mOnPreparedListener = new MediaPlayer.OnPreparedListener() {
        public void onPrepared(MediaPlayer mp) {
            mSpeakerPlayer.start();
        }
    };

    /**
     * Gives focus up on any loss and also on a regain, so focus requested in initAudioManager is
     * abandoned when one of these changes arrives.
     */
    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            LogUtil.d(TAG, "mAudioFocusListener,onAudioFocusChange(" + focusChange + ")");
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_GAIN:
                    mAudioManager.abandonAudioFocus(mAudioFocusListener);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Earpiece test: speakerphone off with the start parameter while media use is forced to the
     * speaker, playing the earpiece file.
     */
    private View.OnClickListener topActuatorReceiverListener = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                if (mAudioManager != null) {
                    synchronized (mLock) {
                        setAudioStreamType(false, "engineer_mode=start");
                        LogUtil.d(TAG, "setparameter:engineer_mode=start");
                        AudioSystem.setForceUse(AudioSystem.FOR_MEDIA, AudioSystem.FORCE_SPEAKER);
                        LogUtil.d(TAG,
                                "onClick:topActuatorReceiverListener  mAudioManager.setParameters(\"engineer_mode=top_speaker\")");
                        playAudioFile(ringpath);
                        LogUtil.d(TAG, "onClick: topActuatorReceiver" + ringpath);
                        mLock.notifyAll();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    };

    /**
     * Top speaker test: speakerphone on with the top_speaker parameter and no forced use, playing
     * the speaker file.
     */
    private View.OnClickListener topActuatorSpeakerListener = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                if (mAudioManager != null) {
                    synchronized (mLock) {
                        setAudioStreamType(true, "engineer_mode=top_speaker");
                        LogUtil.d(TAG, "setparameter:engineer_mode=top_speaker");
                        LogUtil.d(
                                TAG,
                                "onClick:topActuatorSpeakerListener  mAudioManager.setParameters(\"engineer_mode=top_speaker\")");

                        playAudioFile(ringpath_hf);

                        LogUtil.d(TAG, "onClick: topActuatorSpeaker" + ringpath_hf);

                        mLock.notifyAll();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Runs the same steps with the same file as the top earpiece button; only the log text
     * differs.
     */
    private View.OnClickListener bottomActuatorReceiverListener = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                if (mAudioManager != null) {
                    synchronized (mLock) {
                        setAudioStreamType(false, "engineer_mode=start");
                        LogUtil.d(TAG, "setparameter:engineer_mode=start");
                        AudioSystem.setForceUse(AudioSystem.FOR_MEDIA, AudioSystem.FORCE_SPEAKER);
                        LogUtil.d(TAG,
                                "onClick:bottomActuatorSpeakerListener mAudioManager.setParameters(\"engineer_mode=bottom_speaker\")");
                        playAudioFile(ringpath);

                        LogUtil.d(TAG, "onClick: bottomActuatorSpeaker" + ringpath);

                        mLock.notifyAll();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Bottom speaker test: speakerphone on with the bottom_speaker parameter and media forced to
     * the speaker, playing the speaker file.
     */
    private View.OnClickListener bottomActuatorSpeakerListener = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                if (mAudioManager != null) {
                    synchronized (mLock) {
                        setAudioStreamType(true, "engineer_mode=bottom_speaker");
                        LogUtil.d(TAG, "setparameter:engineer_mode=bottom_speaker");
                        AudioSystem.setForceUse(AudioSystem.FOR_MEDIA, AudioSystem.FORCE_SPEAKER);
                        LogUtil.d(
                                TAG,
                                "onClick:bottomActuatorSpeakerListener mAudioManager.setParameters(\"engineer_mode=bottom_speaker\")");

                        playAudioFile(ringpath_hf);

                        LogUtil.d(TAG, "onClick: bottomActuatorSpeaker" + ringpath_hf);

                        mLock.notifyAll();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * The order matters: initAudioManager restores the previous test's state first, so the
     * parameter, speakerphone state, mode and volume set here are not undone afterwards. It runs
     * on the UI thread from the click handlers and blocks it during the retry loop.
     */
    public void setAudioStreamType(boolean isSpeaker, String parameters) {
        initAudioManager();
        mAudioManager.setParameters(parameters);
        LogUtil.d(TAG, "before setAudioStreamType: isSpeakerphoneOn()="
                + mAudioManager.isSpeakerphoneOn());
        // Retry until the speakerphone state has taken effect, for a bounded number of attempts
        int attempts = 0;
        // If the state never matches, the body runs 10 times, about one second of sleeping in all;
        // if it matches after the first call, the loop exits after 100 ms.
        do {
            mAudioManager.setSpeakerphoneOn(isSpeaker);
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } while (mAudioManager.isSpeakerphoneOn() != isSpeaker && ++attempts < 10);
        LogUtil.d(TAG, "after setAudioStreamType: isSpeakerphoneOn=" + mAudioManager.isSpeakerphoneOn());

        // In-call mode together with the player's voice-call stream makes playback follow call
        // routing.
        mAudioManager.setMode(AudioManager.MODE_IN_CALL);
        LogUtil.d(TAG, "setAudioStreamType: mode=" + mAudioManager.getMode());
        // Hardware volume keys on this screen then adjust the voice-call stream.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        // Sets full volume with flags 0, so no volume panel appears; releasesResources later puts
        // curr_vol_receiver back.
        mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
    }

    /**
     * Locks on the activity itself, not on mLock, and releases any previous player before building
     * a new one, so only one player exists at a time.
     */
    private synchronized void playAudioFile(String file) {
        LogUtil.d(TAG, "playAudioFile: " + file);
        try {
            if (mSpeakerPlayer != null) {
                mSpeakerPlayer.stop();
                mSpeakerPlayer.release();
                mSpeakerPlayer = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            mSpeakerPlayer = new MediaPlayer();
            mSpeakerPlayer.reset();
            // The voice-call stream makes playback use the in-call routing and the volume set in
            // setAudioStreamType.
            mSpeakerPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            mSpeakerPlayer.setDataSource(file);
            // Looping keeps the sound going until the next click or releasesResources.
            mSpeakerPlayer.setLooping(true);
            // Returns before the player is ready, and playback begins in mOnPreparedListener.
            mSpeakerPlayer.prepareAsync();
            mSpeakerPlayer.setOnPreparedListener(mOnPreparedListener);
            mSpeakerPlayer
                    .setOnErrorListener(new MediaPlayer.OnErrorListener() {

                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            LogUtil.d(TAG, "Play local sound onError: " + what + ", " + extra);
                            return false;
                        }
                    });

        } catch (Exception e) {
            // A bad path or a setup failure is only logged, and the screen then stays silent.
            LogUtil.d(TAG, "playAudioFile: ", e);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        LogUtil.v(TAG, "onStop()");
        super.onStop();
        // Leaving the screen restores routing and volume, and finish closes the activity, so
        // coming back starts again at onCreate.
        releasesResources();

        finish();
        // Only a hint to the runtime.
        System.gc();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Teardown order is to stop the player, turn speakerphone off, send engineer_mode=stop, clear
     * the forced media use, return to normal mode, restore the saved volume and drop focus. Each
     * half has its own try, so a player failure does not skip the routing reset.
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
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                if (mAudioManager != null) {
                    // Spins with no delay until speakerphone reports off, for at most ten tries.
                    int attempts = 0;
                    do {
                        mAudioManager.setSpeakerphoneOn(false);
                    } while (mAudioManager.isSpeakerphoneOn() && ++attempts < 10);
                    mAudioManager.setParameters("engineer_mode=stop");
                    LogUtil.d(TAG, "setparameter:engineer_mode=stop");
                    AudioSystem.setForceUse(AudioSystem.FOR_MEDIA, AudioSystem.FORCE_NONE);
                    mAudioManager.setMode(AudioManager.MODE_NORMAL);
                    LogUtil.d(TAG, "releasesResources: curr_vol_speaker=" + curr_vol_receiver);
                    mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, curr_vol_receiver, 0);
                    mAudioManager.abandonAudioFocus(mAudioFocusListener);
                    // Setting the manager to null marks the routing as torn down, so a second call
                    // skips this block and initAudioManager fetches a new manager.
                    mAudioManager = null;
                    mLock.notifyAll();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }

}
