/*
 * Handles "play_audio N" commands. Each recognised code maps to an audio stream, an audio mode, a
 * speakerphone choice and an "engineer_mode" parameter string, and then either plays a file whose
 * path is taken from the message or tears playback down. command() picks the case, and
 * configPlaymode() sends the parameter to the audio service before handing off to a new PlayUtils.
 * PlayUtils.play() and stop() share the static player, audio manager, headset receiver and
 * speaker/headset flags across all instances. For earpiece playback with a headset attached,
 * play() reports the headset as disconnected and waits on mLock for the unplug broadcast; stop(),
 * which also runs when the file finishes, undoes this.
 */
package com.cymerio.engineermode.socketcommand;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.AudioSystem;
import android.media.MediaPlayer;
import android.os.SystemClock;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.utils.LogUtil;

import java.lang.reflect.Method;

public class PlayAudio {
    private Context mContext;
    /**
     * Static, so it is shared by every instance and by PlayUtils; stop() sets it to null, and
     * later calls fetch the service again.
     */
    private static AudioManager mAudioManager;
    private final static String LOGTAG = PlayAudio.class.getSimpleName();
    /**
     * Monitor that serializes both stop() branches; registerHeadsetPlugReceiver() waits on it for
     * the receiver's notifyAll().
     */
    private static final Object mLock = new Object();
    private static MediaPlayer mMediaPlayer = null;
    /**
     * Set by registerHeadsetPlugReceiver() and cleared by unRegisterHeadsetPlugReceiver(); play()
     * counts a non-null value as a headset being present.
     */
    private static BroadcastReceiver mHeadsetPlugReceiver = null;
    /**
     * Recorded by play(); stop() and unRegisterHeadsetPlugReceiver() read these to decide whether
     * the headset state and the earpiece parameter must be undone.
     */
    private static boolean mHeadsetPlugIn = false;
    private static boolean mSpeakerOn = false;

    public PlayAudio(Context context) {
        mContext = context;
    }

    /**
     * Returns "ok" for a recognised code and "error" for null, unknown text or any exception.
     * Codes 0 and 6 must match exactly, while the others only need to appear somewhere in msg and
     * are tested in the order shown. Codes 2, 4, 5 and 7 use the voice-call stream in call mode
     * and 3 uses the music stream in normal mode. Codes 2, 3 and 7 turn the speakerphone on, 4 and
     * 5 leave it off, and 0, 6 and 10 stop.
     */
    public String command(String msg) {
        if (msg == null) {
            return "error";
        }
        try {
            // Fetched here because stop() clears the shared reference after each session.
            if (mAudioManager == null) {
                mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            }
            LogUtil.d(LOGTAG, "command start, msg = " + msg);
            if (msg.contains("play_audio 2")) {
                // With multi-mic echo support the parameter names a specific speaker instead of
                // the generic start value; stream and mode stay the same.
                if (!AppFeature.BBK_MULTI_MIC_ECHO_SUPPORT) {
                    configPlaymode(msg, true, AudioManager.STREAM_VOICE_CALL,
                            AudioManager.MODE_IN_CALL,
                            "engineer_mode=start", "2");
                } else {
                    configPlaymode(msg, true, AudioManager.STREAM_VOICE_CALL,
                            AudioManager.MODE_IN_CALL,
                            "engineer_mode=bottom_speaker", "2");
                }
                return "ok";
            } else if ("play_audio 0".equals(msg)) {
                configPlaymode(msg, false, 0, 0, "engineer_mode=stop", "stop");
                return "ok";
            } else if (msg.contains("play_audio 4")) {
                configPlaymode(msg, false, AudioManager.STREAM_VOICE_CALL,
                        AudioManager.MODE_IN_CALL,
                        "engineer_mode=start", "4");
                return "ok";
            } else if ("play_audio 6".equals(msg)) {
                configPlaymode(msg, false, 0, 0, "engineer_mode=stop", "stop");
                return "ok";
            } else if (msg.contains("play_audio 7")) {
                if (!AppFeature.BBK_MULTI_MIC_ECHO_SUPPORT) {
                    configPlaymode(msg, true, AudioManager.STREAM_VOICE_CALL,
                            AudioManager.MODE_IN_CALL,
                            "engineer_mode=start", "7");
                } else {
                    configPlaymode(msg, true, AudioManager.STREAM_VOICE_CALL,
                            AudioManager.MODE_IN_CALL,
                            "engineer_mode=top_speaker", "7");
                }
                return "ok";
            } else if (msg.contains("play_audio 10")) {
                configPlaymode(msg, true, AudioManager.STREAM_VOICE_CALL,
                        AudioManager.MODE_IN_CALL,
                        "engineer_mode=stop", "stop");
                return "ok";
            } else if (msg.contains("play_audio 5")) {
                if (!AppFeature.BBK_MULTI_MIC_ECHO_SUPPORT) {
                    configPlaymode(msg, false, AudioManager.STREAM_VOICE_CALL,
                            AudioManager.MODE_IN_CALL,
                            "engineer_mode=start", "5");
                } else {
                    configPlaymode(msg, false, AudioManager.STREAM_VOICE_CALL,
                            AudioManager.MODE_IN_CALL,
                            "engineer_mode=top_speaker", "5");
                }
                return "ok";
            } else if (msg.contains("play_audio 3")) {
                if (!AppFeature.BBK_MULTI_MIC_ECHO_SUPPORT) {
                    configPlaymode(msg, true, AudioManager.STREAM_MUSIC,
                            AudioManager.MODE_NORMAL,
                            "engineer_mode=start", "3");
                } else {
                    configPlaymode(msg, true, AudioManager.STREAM_MUSIC,
                            AudioManager.MODE_NORMAL,
                            "engineer_mode=top_speaker", "3");
                }
                return "ok";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "error";
    }

    /**
     * mode[0] is read unconditionally, so at least one mode must be passed. It holds either a
     * one-character code or "stop". The path is everything after the first occurrence of that
     * code: for "play_audio 7/sdcard/t.wav", indexOf("7") is 11, so s becomes "/sdcard/t.wav". Any
     * separator after the digit stays in the path, and the +1 skips exactly one character. For
     * "stop", s is computed but not used.
     */
    public void configPlaymode(String msg, boolean speakerOn, int streamType, int playMode,
                               String params, String... mode) {
        LogUtil.d(LOGTAG, "configPlaymode... speakerOn = " + speakerOn + "; streamType = "
                + streamType + "; playMode = " + playMode + "; params = " + params + ";state[0] = " + mode[0]);
        // The player and flags PlayUtils uses are static, so a stop sent through one instance ends
        // playback started by another.
        PlayUtils playUtils = new PlayUtils(mContext);
        String s = msg.substring(msg.indexOf(mode[0]) + 1);
        // Sent before play() or stop(); stop() sends engineer_mode=stop again during teardown.
        setEngineerModeParams(params);
        if (mode[0].equals("stop")) {
            playUtils.stop();
        } else {
            playUtils.play(s, speakerOn,
                    streamType, playMode);
        }
    }

    /**
     * Refetches the service when stop() has cleared the shared reference; both branches pass the
     * same key=value string to setParameters.
     */
    private void setEngineerModeParams(String params) {
        if (mAudioManager == null) {
            LogUtil.d(LOGTAG, "getService, set params: " + params);
            mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            mAudioManager.setParameters(params);
        } else {
            LogUtil.d(LOGTAG, "set params: " + params);
            mAudioManager.setParameters(params);
        }
    }

    public class PlayUtils{
        private Context mContext;

        public PlayUtils(Context context) {
            mContext = context;
        }

        /**
         * Returns "ok" once the player is prepared with the file at path. It returns "error" if
         * any step throws: the headset handling, setDataSource on a bad path, or the synchronous
         * prepare(). Playback itself starts in mPreparedListener. The headset is detached and the
         * receiver awaited before the speakerphone, stream, mode and maximum volume are set.
         */
        public String play(String path, boolean speakerOn, int streamType, int playMode) {
            LogUtil.d(LOGTAG, "play begin");
            mSpeakerOn = speakerOn;
            if (mAudioManager == null) {
                mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            }
            if (mMediaPlayer == null) {
                mMediaPlayer = new MediaPlayer();
            }
            // Returns a reused player to the idle state so setDataSource can be called again after
            // a session that was never released.
            mMediaPlayer.reset();

            try {
                // A receiver left registered by an earlier earpiece session counts as a headset
                // being present, whatever isWiredHeadsetOn() reports after that session changed
                // the wired state.
                mHeadsetPlugIn = mHeadsetPlugReceiver != null || mAudioManager.isWiredHeadsetOn();
                LogUtil.d(LOGTAG, "mHeadsetPlugIn:" + mHeadsetPlugIn);

                // Only earpiece playback detaches the headset; with the speakerphone on, the
                // headset state is left alone.
                if (mHeadsetPlugIn && !mSpeakerOn) {
                    setHeadsetPlugOut(true);
                    registerHeadsetPlugReceiver();
                }
                mAudioManager.setSpeakerphoneOn(speakerOn);
                mMediaPlayer.setAudioStreamType(streamType);
                mAudioManager.setMode(playMode);
                int musicMaxVolume = mAudioManager.getStreamMaxVolume(streamType);
                LogUtil.d(LOGTAG, "musicMaxVolume:" + musicMaxVolume);
                // Flag 0 sets the volume without showing the volume UI.
                mAudioManager.setStreamVolume(streamType, musicMaxVolume, 0);
                mMediaPlayer.setDataSource(path);
                mMediaPlayer.setLooping(false);
                mMediaPlayer.setOnPreparedListener(mPreparedListener);
                mMediaPlayer.setOnCompletionListener(mCompletionListener);
                // Synchronous prepare(): an unreadable file throws here, so the method returns
                // "error" instead of "ok".
                mMediaPlayer.prepare();
                LogUtil.d(LOGTAG, " play return ok ");
                return "ok";
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "error";
        }

        /**
         * Tears down a session under mLock. It releases the shared player and, for an earpiece
         * session or a live receiver, unregisters the receiver and restores the headset. It then
         * sends engineer_mode=stop, turns the speakerphone off, returns to normal mode and clears
         * mAudioManager so the next command fetches it again. It runs from configPlaymode and from
         * onCompletion when a file ends.
         */
        public void stop() {
            // This branch releases without MediaPlayer.stop() and without a try block around
            // release and unregister, and it skips closeReceiver() and the status polling.
            if (AppFeature.getSolution().equals("QCOM")) {
                synchronized (mLock) {
                    LogUtil.d(LOGTAG, "stop qcom");
                    if (mMediaPlayer != null) {
                        mMediaPlayer.release();
                        mMediaPlayer = null;
                    }
                    // An earpiece session, or a receiver still registered from one, needs the
                    // headset state undone.
                    if (!mSpeakerOn || mHeadsetPlugReceiver != null) {
                        unRegisterHeadsetPlugReceiver();
                    }
                    if (mAudioManager != null) {
                        setEngineerModeParams("engineer_mode=stop");
                        mAudioManager.setSpeakerphoneOn(false);
                        mAudioManager.setMode(AudioManager.MODE_NORMAL);
                        mAudioManager = null;
                    }
                    LogUtil.d(LOGTAG, "stop qcom end");
                }
            } else {
                synchronized (mLock) {
                    LogUtil.d(LOGTAG, "stop, not qcom");
                    try {
                        if (mMediaPlayer != null) {
                            mMediaPlayer.stop();
                            mMediaPlayer.release();
                            mMediaPlayer = null;
                        }
                        if (!mSpeakerOn || mHeadsetPlugReceiver != null) {
                            unRegisterHeadsetPlugReceiver();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Outside the try, so the earpiece parameter is reset even if release or
                    // unregister threw.
                    if (!mSpeakerOn) {
                        closeReceiver();
                    }
                    if (mAudioManager != null) {
                        setEngineerModeParams("engineer_mode=stop");
                        mAudioManager.setSpeakerphoneOn(false);
                        mAudioManager.setMode(AudioManager.MODE_NORMAL);
                        LogUtil.d(LOGTAG, "begin get SmartPAStatus...");
                        // Reads "SmartPAStatus" up to four times (i = 0..3) and sleeps 500 ms
                        // after each read that is not "SmartPAStatus=0", so stop() can block for
                        // about 2 s. This runs only when is_dsp is true and the product model
                        // contains the checked string.
                        if (is_dsp && AppFeature.getProductModel().contains("PD2002")) {
                            for(int i = 0;i <= 3;i++){
                                String is_stop = mAudioManager.getParameters("SmartPAStatus");
                                LogUtil.d(LOGTAG, "PlayUtils.stop...  is_stop = " + is_stop);
                                if("SmartPAStatus=0".equals(is_stop)){
                                    break;
                                }
                                SystemClock.sleep(500);
                            }
                        }
                        mAudioManager = null;
                    }
                }
            }
        }

        /**
         * Reports the wired headset as disconnected (plugOut true) or connected (false) through
         * setWiredDeviceConnectionState, looked up by reflection with the signature (int, int,
         * String, String). The device value depends on whether the Accdet_Driver state file reads
         * "2", and the state argument is 0 for plug-out and 1 for reconnect. The method does
         * nothing without an audio manager, and reflection or file errors propagate to the caller.
         */
        private void setHeadsetPlugOut(boolean plugOut) throws Exception {
            if (mAudioManager == null) {
                return;
            }

            String driverState = AppFeature.readFileByLine(
                                "/sys/bus/platform/drivers/Accdet_Driver/state");
            LogUtil.d(LOGTAG, "setHeadsetPlugOut:" + plugOut
                                                   + ", driverState = " + driverState);
            // On reconnect, a state of "0" is read again after one second; if it still reads "0",
            // no connect event is sent.
            if (!plugOut && "0".equals(driverState)) {
                Thread.sleep(1000);
                driverState = AppFeature.readFileByLine(
                                "/sys/bus/platform/drivers/Accdet_Driver/state");
                if ("0".equals(driverState)) {
                    LogUtil.d(LOGTAG, "Headset already PlugOut, don't setWiredDeviceConnectionState");
                    return;
                }
            }

            Class<?> cls = Class.forName("android.media.AudioManager");
            Method setState = cls.getDeclaredMethod("setWiredDeviceConnectionState", int.class, int.class,
                    String.class, String.class);

            if ("2".equals(driverState)) {
                setState.invoke(mAudioManager, 8, plugOut ? 0 : 1, "", "h2w");
            } else {
                setState.invoke(mAudioManager, 4, plugOut ? 0 : 1, "", "h2w");
            }

        }

        /**
         * Registers for ACTION_HEADSET_PLUG only once, but every call then blocks on mLock for up
         * to 2000 ms. The wait ends early when the receiver sees an unplug (state 0) and calls
         * notifyAll. wait() releases mLock in the meantime, and an interrupt simply ends the wait.
         */
        private void registerHeadsetPlugReceiver() {
            if (mHeadsetPlugReceiver == null) {
                LogUtil.d(LOGTAG, "HeadsetPlugBroadcastReceiver(0)");
                mHeadsetPlugReceiver = new HeadsetPlugBroadcastReceiver();

                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_HEADSET_PLUG);
                mContext.registerReceiver(mHeadsetPlugReceiver, filter);
            }
            synchronized (mLock) {
                try {
                    LogUtil.d(LOGTAG, "waitforHeadsetPlugOut");
                    mLock.wait(2000);
                } catch (InterruptedException e) {
                }
            }
        }

        /**
         * Unregisters and clears the receiver if there is one. Then, if play() found a headset, it
         * asks setHeadsetPlugOut(false) to report it connected again; a failure there is only
         * printed.
         */
        private void unRegisterHeadsetPlugReceiver() {
            if (mHeadsetPlugReceiver != null) {
                LogUtil.d(LOGTAG, "HeadsetPlugBroadcastReceiver(1)");
                mContext.unregisterReceiver(mHeadsetPlugReceiver);
                mHeadsetPlugReceiver = null;
            }
            try {
                if (mHeadsetPlugIn) {
                    setHeadsetPlugOut(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Wakes the thread waiting in registerHeadsetPlugReceiver() when a headset-plug broadcast
         * carries state 0; a missing "state" extra also reads as 0.
         */
        private class HeadsetPlugBroadcastReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    return;
                }
                String action = intent.getAction();
                if (action == null) {
                    return;
                }
                LogUtil.d(LOGTAG, "HeadsetPlugBroadcastReceiver: " + action);
                if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                    int state = intent.getIntExtra("state", 0);
                    LogUtil.d(LOGTAG, "headset plug state: " + state);
                    if (state == 0) {
                        synchronized (mLock) {
                            mLock.notifyAll();
                        }
                    }
                }
            }
        }

        /**
         * Starts the shared player once preparation finishes. On the solution that openReceiver()
         * accepts, and with the speaker off, it also sets the earpiece parameter, which
         * closeReceiver() in stop() resets.
         */
        private MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                LogUtil.d(LOGTAG, "onPrepared");
                mMediaPlayer.start();
                if (AppFeature.getSolution().equals("MTK")) {
                    if (!mSpeakerOn) {
                        openReceiver();
                    }
                }
            }
        };

        /**
         * When the file finishes, the full stop() teardown runs, so mode, speakerphone and headset
         * state are restored without a separate stop command.
         */
        private MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                LogUtil.d(LOGTAG, "onCompletion");
                stop();
            }
        };

        /**
         * Both helpers do nothing on other solutions; this one writes SET_AT_ACS=6 through
         * AudioSystem.setParameters, and closeReceiver writes SET_AT_ACS=0.
         */
        private void openReceiver() {
            if (!AppFeature.getSolution().equals("MTK")) {
                return;
            }
            LogUtil.d(LOGTAG, "SET_AT_ACS=6");
            AudioSystem.setParameters("SET_AT_ACS=6");
        }

        private void closeReceiver() {
            if (!AppFeature.getSolution().equals("MTK")) {
                return;
            }
            LogUtil.d(LOGTAG, "SET_AT_ACS=0");
            AudioSystem.setParameters("SET_AT_ACS=0");
        }
    }
    /**
     * Read by the non-first branch of stop(); while it is false, the status polling is skipped.
     */
    public static boolean is_dsp = false;
}
