/*
 * Plays a test sound at maximum music volume for speaker checks and later puts the audio settings
 * back. Commands containing "speakerld 1", "speakerld 2" or "speakerld 3" start playback in one of
 * three audio setups; any other command stops it. The dispatcher builds a new instance per
 * command, so the player, saved volume and effect flag are static, letting a later stop command
 * undo what an earlier start did.
 */
package com.cymerio.engineermode.socketcommand;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.cymerio.engineermode.R;
import com.cymerio.engineermode.audio.VafxspSwitch;
import com.cymerio.engineermode.utils.LogUtil;

public class SpeakerLeakTest {
    private static final String TAG = SpeakerLeakTest.class.getSimpleName();
    private Context mContext;
    /**
     * Non-null while a test plays; start commands are ignored while it is set, so a second start
     * cannot overwrite the saved volume.
     */
    private static MediaPlayer mMediaPlayer = null;
    /**
     * -1 means no volume is saved; the restore block runs only for values of 0 or more.
     */
    private static int mCurrentVol = -1;
    /**
     * Remembers whether the SP audio effect was on before mode 1 turned it off, so the stop path
     * re-enables it only in that case.
     */
    private static boolean isSPAudioFXEnabled = false;

    public SpeakerLeakTest(Context context) {
        this.mContext = context;
    }

    /**
     * Matching uses contains, so "speakerld 10" counts as mode 1 and "speakerld 0" takes the stop
     * branch. OK is returned even when a start was ignored.
     */
    public String command(String cmd) {
        try {
            if (cmd.contains("speakerld 1")) {
                if (mMediaPlayer == null) {
                    VafxspSwitch mVafxspSwitch = new VafxspSwitch(mContext);
                    // Only mode 1 turns the effect off and records its prior state.
                    isSPAudioFXEnabled = mVafxspSwitch.isSPAudioFXEnabled();

                    LogUtil.d(TAG, "isSPAudioFXEnabled:" + isSPAudioFXEnabled);
                    if (isSPAudioFXEnabled) {
                        mVafxspSwitch.enableSPAudioFX(false);
                    }

                    AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

                    am.setSpeakerphoneOn(true);
                    am.setMode(AudioManager.MODE_NORMAL);

                    int maxVol = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    // Saved before forcing the maximum: with volume 7 of 15, the stream is set to
                    // 15 and the stop path sets it back to 7.
                    mCurrentVol = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, maxVol, 0);

                    mMediaPlayer = MediaPlayer.create(mContext, R.raw.pink_noise_pd1410l);
                    mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mMediaPlayer.setVolume(1.0f, 1.0f);
                    mMediaPlayer.start();
                }

            } else if (cmd.contains("speakerld 2")) {//receiver mode
                // Receiver mode: communication mode with speakerphone on, playing Mute.ogg from
                // the system sound directory.
                AudioManager am;

                if (mMediaPlayer == null) {
                    am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                    am.setSpeakerphoneOn(true);
                    am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    int maxVol = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    mCurrentVol = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, maxVol, 0);
                    Uri uri = Uri.parse("file:///system/res/sound/Mute" + ".ogg");
                    mMediaPlayer = MediaPlayer.create(mContext, uri);
                    mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mMediaPlayer.setVolume(1.0f, 1.0f);
                    mMediaPlayer.start();
                    LogUtil.d(TAG, "startplay:" + uri.getPath());
                }
            } else if (cmd.contains("speakerld 3")) {// side tone
                // Side tone differs from mode 2 only in leaving the speakerphone setting
                // untouched.
                if (mMediaPlayer == null) {
                    AudioManager am;
                    am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                    am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    int maxVol = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    mCurrentVol = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, maxVol, 0);
                    Uri uri = Uri.parse("file:///system/res/sound/Mute" + ".ogg");
                    mMediaPlayer = MediaPlayer.create(mContext, uri);
                    mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mMediaPlayer.setVolume(1.0f, 1.0f);
                    mMediaPlayer.start();
                    LogUtil.d(TAG, "startplay:" + uri.getPath());
                }
            } else {
                AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

                if (mMediaPlayer != null) {
                    // The audio parameter is sent before the player is stopped and released.
                    am.setParameters("engineer_mode=stop_media_player");
                    mMediaPlayer.stop();
                    mMediaPlayer.release();
                    // Cleared so that the next start command can create a new player.
                    mMediaPlayer = null;

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Volume and mode are restored only when a start saved a volume, so a stop with
                // nothing playing leaves them alone.
                if (mCurrentVol >= 0) {
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, mCurrentVol, 0);
                    mCurrentVol = -1;

                    if (am.isSpeakerphoneOn()) {
                        am.setSpeakerphoneOn(false);
                    }

                    am.setMode(AudioManager.MODE_NORMAL);
                }
                if (isSPAudioFXEnabled) {
                    isSPAudioFXEnabled = false;
                    VafxspSwitch mVafxspSwitch = new VafxspSwitch(mContext);
                    mVafxspSwitch.enableSPAudioFX(true);
                }
            }
        } catch (Exception e) {
            // On failure, speakerphone and mode are reset, but the saved volume and static fields
            // are left as they were.
            e.printStackTrace();
            AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            am.setSpeakerphoneOn(false);
            am.setMode(AudioManager.MODE_NORMAL);
            return "error";
        }
        return SocketDispatcher.OK;
    }
}
