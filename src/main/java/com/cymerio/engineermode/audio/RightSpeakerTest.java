/*
 * Each time the activity resumes, it sets the music stream to its maximum volume, routes audio to
 * the speakerphone and starts a new looping MediaPlayer on a fixed file path. onPause stops and
 * releases that player. The volume keys only re-read the current volume for logging, while Back
 * and the headset hook stop playback.
 */
package com.cymerio.engineermode.audio;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;

import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;

/**
 * Plays a looping right-channel sound through the speaker at maximum music volume.
 */
public class RightSpeakerTest extends Activity {
    private final String TAG = "RightSpeakerTest";
    private MediaPlayer m_mpSpeakerPlayer;
    private AudioManager m_amAudioManager;
    /**
     * curr_vol is read only to be logged.
     */
    private int max_vol, curr_vol;
    private final String RIGHT_SOUND_SOURCE_PATH = "system/res/sound/Right.ogg";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.right_channel_test);
        LogUtil.d(TAG, "Create");
    }

    @Override
    protected void onResume() {

        super.onResume();

        m_amAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        max_vol = m_amAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        curr_vol = m_amAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        LogUtil.i(TAG, "max_vol" + String.valueOf(max_vol));
        LogUtil.i(TAG, "curr_vol" + String.valueOf(curr_vol));

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        m_amAudioManager
                .setStreamVolume(AudioManager.STREAM_MUSIC, max_vol, 0);
        playMusic(RIGHT_SOUND_SOURCE_PATH);
        LogUtil.d(TAG, "Play Music");
        LogUtil.d(TAG, "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Releases the player that onResume created through playMusic, so each resume is paired
        // with one release.
        m_mpSpeakerPlayer.stop();
        m_mpSpeakerPlayer.release();
        LogUtil.d(TAG, "Stop Play Music");
    }

    //play music
    public void playMusic(String ringpath) {
        // A new player is built on every call. Any exception is only logged, leaving playback
        // unstarted, and the speakerphone is still turned on afterwards.
        try {
            m_mpSpeakerPlayer = new MediaPlayer();
            m_mpSpeakerPlayer.reset();
            m_mpSpeakerPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            m_mpSpeakerPlayer.setDataSource(ringpath);
            m_mpSpeakerPlayer.setLooping(true);
            // prepare is synchronous, so the call blocks until the file is ready. With looping on,
            // playback continues until stop is called.
            m_mpSpeakerPlayer.prepare();
            m_mpSpeakerPlayer.start();
        } catch (Exception e) {
            LogUtil.d(TAG, "error: " + e.getMessage(), e);
        }
        m_amAudioManager.setSpeakerphoneOn(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back stops playback and finishes, and the event is still passed to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (m_mpSpeakerPlayer != null) {
                m_mpSpeakerPlayer.stop();
            }
            finish();
        }

        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            curr_vol = m_amAudioManager
                    .getStreamVolume(AudioManager.STREAM_MUSIC);
            LogUtil.i(TAG, "onKeyDown curr_vol" + String.valueOf(curr_vol));
        }

        // The headset hook stops playback but does not finish the activity.
        if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK) {
            if (m_mpSpeakerPlayer != null) {
                m_mpSpeakerPlayer.stop();
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
