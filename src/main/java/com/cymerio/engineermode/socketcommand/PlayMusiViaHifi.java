/*
 * Plays a music file through the wired headset with enable_hifi set, and undoes this on a
 * "hifi_stop" command. play() checks for a headset, parses "x,volume,path", broadcasts a state-1
 * intent to a fixed package, sets enable_hifi=1, remembers the original music volume, applies the
 * requested percentage and starts asynchronous playback. stop() releases the player, broadcasts
 * state 0, clears enable_hifi and puts the saved volume back. The player and saved volume are
 * static, so a stop from any instance ends playback started by another.
 */
package com.cymerio.engineermode.socketcommand;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioSystem;
import android.media.MediaPlayer;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.utils.LogUtil;

public class PlayMusiViaHifi {
    private Context mContext;
    static final String TAG = "PlayMusiViaHifi";

    private static MediaPlayer mMediaPlayer = null;
    /**
     * -1 means no volume is saved. play() saves the music volume only while this is negative, so
     * repeated plays keep the original level; stop() restores it and sets -1 again.
     */
    private static int mCurrMusicVoice = -1;

    public PlayMusiViaHifi(Context context) {
        mContext = context;
    }

    /**
     * Any message without "hifi_stop" is treated as a play request.
     */
    public String command(String msg) {
        String ret;
        if (msg.contains("hifi_stop")) {
            ret = stop(msg, mContext);
        } else {
            ret = play(msg, mContext);
        }
        return ret;
    }

    private String play(String msg, Context context) {

        AudioManager mAudioManager = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);

        boolean headset_state = mAudioManager.isWiredHeadsetOn();
        LogUtil.d(TAG, "headset_state = " + headset_state);
        if (!headset_state) {
            return "no headset Plug in";
        }

        try {
            String[] elements = msg.split(",");
            // Exactly three comma-separated fields are required: the first is ignored, the second
            // is a volume percentage and the third is the path. A path containing a comma
            // therefore fails here.
            if (elements == null || elements.length != 3) {
                return "parameter error!";
            }

            int musicVoice = Integer.parseInt(elements[1]);
            String musicPath;
            LogUtil.d(TAG, "musicVoice:" + musicVoice);
            LogUtil.d(TAG, "elements[2]:" + elements[2]);
            // The path is lowercased only when it has no lowercase letter: "/SDCARD/A.MP3" becomes
            // "/sdcard/a.mp3", while "/sdcard/A.mp3" stays as is.
            if (elements[2].matches(".*[a-z].*")) {
                musicPath = elements[2];
            } else {
                musicPath = elements[2].toLowerCase();
            }

            LogUtil.d(TAG, "musicPath:" + musicPath);
            // A leading quote strips both the first and the last character.
            if (musicPath.startsWith("\"")) {
                musicPath = musicPath.substring(1, musicPath.length() - 1);
            }
            if (!AppFeature.isFileExist(musicPath)) {
                return "file not found!";
            }

            Intent i = new Intent("com.vivo.action.HIFI_APP_STATE_CHANGED");

            i.setPackage("com.vivo.audiofx");
            i.putExtra("state", 1);
            i.putExtra("android.media.extra.PACKAGE_NAME", "com.cymerio.engineermode");
            context.sendBroadcast(i);

            LogUtil.d(TAG, "enable_hifi=1");
            AudioSystem.setParameters("enable_hifi=1");
            if (mCurrMusicVoice < 0) {
                mCurrMusicVoice = mAudioManager.getStreamVolume(
                        AudioManager.STREAM_MUSIC);
            }
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
            // Integer arithmetic: with a maximum of 15 and a request of 50, the volume becomes 15
            // * 50 / 100 = 7.
            int transmitVoice = (mAudioManager
                    .getStreamMaxVolume(AudioManager.STREAM_MUSIC) * musicVoice)
                    / 100;
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                    transmitVoice, 0);

            if (mMediaPlayer == null) {
                mMediaPlayer = new MediaPlayer();
            } else if (mMediaPlayer.isPlaying()) {
                return "ok";
            }
            mMediaPlayer.reset();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setDataSource(musicPath);
            mMediaPlayer.setLooping(false);
            mMediaPlayer.setOnPreparedListener(mPreparedListener);
            // prepareAsync returns at once, so "ok" only means preparation began;
            // mPreparedListener starts playback.
            mMediaPlayer.prepareAsync();
            return "ok";
        } catch (Exception e) {
            e.printStackTrace();
            return "unknow error!";
        }
    }

    private String stop(String msg, Context context) {

        try {
            if (mMediaPlayer != null) {
                mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent i = new Intent("com.vivo.action.HIFI_APP_STATE_CHANGED");

        i.setPackage("com.vivo.audiofx");
        i.putExtra("state", 0);
        i.putExtra("android.media.extra.PACKAGE_NAME", "com.cymerio.engineermode");
        context.sendBroadcast(i);

        LogUtil.d(TAG, "enable_hifi=0");
        AudioSystem.setParameters("enable_hifi=0");

        AudioManager mAudioManager = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);
        // Volume and mode are restored only if play() saved a volume.
        if (mCurrMusicVoice >= 0) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                    mCurrMusicVoice, 0);
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
            mCurrMusicVoice = -1;
        }
        return "ok";
    }

    private MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            LogUtil.d(TAG, "onPrepared");
            mMediaPlayer.start();
        }
    };
}
