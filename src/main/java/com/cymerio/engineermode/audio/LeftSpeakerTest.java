/*
 * Plays a looping sound file through the speaker on the music stream, at that stream's maximum
 * volume, while the activity is in the foreground. onResume raises the volume, creates a new
 * MediaPlayer through playMusic and turns speakerphone on, and onPause stops and releases that
 * player, so each resume and pause pair works with its own player.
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
 * This class is for left speaker testing. It loops a voice announcing "left" on the speaker
 * at maximum music volume while it is resumed.
 */
public class LeftSpeakerTest extends Activity{
    private final String TAG = "LeftSpeakerTest";
    private MediaPlayer m_mpSpeakerPlayer;
    private AudioManager m_amAudioManager;
    /**
     * Read and logged only; it is not used to set the volume.
     */
    private int curr_vol;
    private int max_vol;
    private final String RIGHT_SOUND_SOURCE_PATH = "system/res/sound/Left.ogg";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.left_channel_test);
        LogUtil.d(TAG,"Create");
    }

    @Override
    protected void onResume() {
        super.onResume();
        m_amAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        max_vol = m_amAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        curr_vol = m_amAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        LogUtil.i(TAG, "max_vol" + String.valueOf(max_vol));
        LogUtil.i(TAG, "curr_vol" + String.valueOf(curr_vol));
        // Routes the volume keys to the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Flags 0 set the volume without showing the system volume UI.
        m_amAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max_vol, 0);
        playMusic(RIGHT_SOUND_SOURCE_PATH);
        LogUtil.d(TAG,"Play Music");
        LogUtil.d(TAG, "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        m_mpSpeakerPlayer.stop();
        m_mpSpeakerPlayer.release();
        LogUtil.d(TAG,"Stop Play Music");
    }

    /**
     * Builds a new player on every call. Exceptions from setDataSource or prepare are only logged,
     * and speakerphone is turned on either way.
     */
    public void playMusic(String ringpath){
        try{
            m_mpSpeakerPlayer = new MediaPlayer();
            m_mpSpeakerPlayer.reset();
            m_mpSpeakerPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            m_mpSpeakerPlayer.setDataSource(ringpath);
            m_mpSpeakerPlayer.setLooping(true);
            m_mpSpeakerPlayer.prepare();
            m_mpSpeakerPlayer.start();
        }catch(Exception e){
            LogUtil.d(TAG,"error: " + e.getMessage(), e);
        }
        m_amAudioManager.setSpeakerphoneOn(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Stops playback before finishing; onPause then stops and releases the player.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(m_mpSpeakerPlayer != null){
                m_mpSpeakerPlayer.stop();
            }
            LeftSpeakerTest.this.finish();
        }
        if(keyCode == KeyEvent.KEYCODE_VOLUME_UP||keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){
            curr_vol = m_amAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            LogUtil.i(TAG,"onKeyDown curr_vol" +String.valueOf(curr_vol));
        }
        // The play/pause key stops playback, and the key still passes on to the default handling
        // below.
        if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            if (m_mpSpeakerPlayer != null) {
                m_mpSpeakerPlayer.stop();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

}
