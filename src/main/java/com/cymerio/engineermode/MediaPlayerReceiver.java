/*
 * Plays an audio file when a broadcast asks for it, and stops it again on a later broadcast.
 * onReceive copies the intent's action, path, output and volume extras into fields. A "start" runs
 * playerRunnable on a new thread, which reads those fields, routes audio by the output value, then
 * prepares the file asynchronously and starts it once prepared. A "stop" releases the player and
 * restores normal mode, speakerphone off and the saved music volume. The player, audio manager and
 * saved volume are static, so a stop in a later receiver instance reaches the player a start
 * created.
 */
package com.cymerio.engineermode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.SystemProperties;

import com.cymerio.engineermode.utils.LogUtil;

public class MediaPlayerReceiver extends BroadcastReceiver {

    private final String TAG = "MediaPlayerReceiver";
    private String mAction = null;

    private String mPatch = null;
    private String mOutput = null;
    /**
     * Percentage from the "volume" extra, used both to scale the music stream volume and as the
     * player's own gain.
     */
    private int mVolume = 100;
    private Context mContext = null;

    private static MediaPlayer mMediaPlayer = null;
    private static AudioManager mAudioManager = null;
    private static int mCurrentVol = 10;

    Runnable playerRunnable = new Runnable() {
        @Override
        public void run() {
            try
            {
                // Returns without any change to audio state when the path, output or context is
                // missing.
                if (mPatch == null || mOutput == null || mContext == null) {
                    return;
                }

                if (!AppFeature.isFileExist(mPatch))
                {
                    return;
                }

                // The broadcast with state 1 is sent only when this property reads "2"; the stop
                // branch sends the matching state 0 under the same check.
                if ("2".equals(SystemProperties.get("ro.config.hifi_config_state", null))) {
                    Intent intentHifi = new Intent("com.vivo.action.HIFI_APP_STATE_CHANGED");
                    intentHifi.putExtra("state", 1);
                    intentHifi.putExtra("android.media.extra.PACKAGE_NAME", "com.cymerio.engineermode");
                    mContext.sendBroadcast(intentHifi);

                    LogUtil.d(TAG, "open hifi");
                }

                // The manager is never cleared, so the music volume is captured only on the first
                // start in the process, and every later stop restores that value.
                if (mAudioManager == null) {
                    mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                    mCurrentVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                }

                // An existing player is reused; reset returns it to the idle state so
                // setDataSource can be called again.
                if (mMediaPlayer == null) {
                    mMediaPlayer = new MediaPlayer();
                } else {
                    if (mMediaPlayer.isPlaying()) {
                        mMediaPlayer.stop();
                    }
                }

                mMediaPlayer.reset();
                LogUtil.d(TAG, "setAudioStreamType()");
                // "speaker" and "receiver" differ only in speakerphone on or off. Both use the
                // voice-call stream in call mode. An unknown output value leaves mode and stream
                // untouched.
                if (mOutput.equals("speaker")) {
                    mAudioManager.setMode(AudioManager.MODE_IN_CALL);
                    mMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                    mAudioManager.setSpeakerphoneOn(true);
                }
                else if (mOutput.equals("receiver")) {
                    mAudioManager.setMode(AudioManager.MODE_IN_CALL);
                    mMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                    mAudioManager.setSpeakerphoneOn(false);
                } else if (mOutput.equals("both") || mOutput.equals("both_hifi")) {
                    mAudioManager.setMode(AudioManager.MODE_RINGTONE);
                    mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                    mAudioManager.setSpeakerphoneOn(true);
                } else if (mOutput.equals("normal"))  {
                    mAudioManager.setMode(AudioManager.MODE_NORMAL);
                    mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                    int mMax_vol = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    // Integer math truncates, e.g. a maximum of 15 at volume 60 gives 15*60/100 =
                    // 9, and volume 0 mutes the stream.
                    mMax_vol = mMax_vol*mVolume/100;
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mMax_vol, 0);
                }

                mMediaPlayer.setDataSource(mPatch);
                mMediaPlayer.setLooping(false);
                mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        LogUtil.d(TAG, "setStreamVolume()");
                        // Gain is the percentage as a fraction, e.g. 60 gives 0.6, applied for
                        // every output, not only "normal".
                        mMediaPlayer.setVolume((float)(mVolume/100.0), (float)(mVolume/100.0));
                        mMediaPlayer.start();
                    }
                });
                // Returns at once; playback begins only in the prepared listener above.
                mMediaPlayer.prepareAsync();
            }
            catch (Exception e)
            {
                // Failures such as an unreadable file are only logged, leaving any mode change
                // already made in place.
                LogUtil.d(TAG, "error: " + e.getMessage(), e);
            }
        }
    };


    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        try {
            mAction = intent.getStringExtra("action");
            mPatch = intent.getStringExtra("path");
            mOutput = intent.getStringExtra("output");
            // A missing volume extra means full volume, 100.
            mVolume = intent.getIntExtra("volume", 100);
        } catch (Exception e) {
            LogUtil.d(TAG, "error: " + e.getMessage(), e);
        }

        LogUtil.d(TAG, "mAction:" + mAction + ", mPatch:" + mPatch + ", mOutput:" + mOutput + ", mVolume:" + mVolume);

        if (mAction == null) {
            return;
        } else if (mAction.equals("start")) {
            // Playback setup runs off the thread that calls onReceive.
            new Thread(playerRunnable).start();
        } else if (mAction.equals("stop")) {
            // Without a player the release is skipped, but audio settings are still restored if a
            // manager was obtained.
            if (mMediaPlayer != null) {
                LogUtil.d(TAG, "mMediaPlayer.stop()");
                mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }

            if (mAudioManager != null) {
                if (mAudioManager.isSpeakerphoneOn()) {
                    mAudioManager.setSpeakerphoneOn(false);
                }

                mAudioManager.setMode(AudioManager.MODE_NORMAL);
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mCurrentVol, 0);
            }

            if ("2".equals(SystemProperties.get("ro.config.hifi_config_state", null))) {
                Intent intentHifi = new Intent("com.vivo.action.HIFI_APP_STATE_CHANGED");
                intentHifi.putExtra("state", 0);
                intentHifi.putExtra("android.media.extra.PACKAGE_NAME", "com.cymerio.engineermode");
                mContext.sendBroadcast(intentHifi);

                LogUtil.d(TAG, "close hifi");
            }
        }
    }
}
