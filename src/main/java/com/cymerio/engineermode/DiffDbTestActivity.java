/*
 * Plays a chosen test sound file through the top speaker, bottom speaker, main speaker or receiver
 * so its level can be measured. At creation it lists matching files from a sound folder into a
 * spinner, preselects a default, and records the current music and voice-call volumes. A click
 * picks the output by setting an AudioManager parameter and the speakerphone state, plus in-call
 * mode for the receiver, then prepares a fresh MediaPlayer asynchronously. The prepared listener
 * raises the matching stream to its maximum and starts playback. On completion and on destroy, the
 * routing, mode and both saved volumes are put back.
 */
package com.cymerio.engineermode;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.cymerio.engineermode.utils.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DiffDbTestActivity extends Activity{
    private final String TAG = "DiffDbTestActivity";
    /**
     * Relative path of the folder scanned for sound files; playAudio joins it with the chosen name
     * to build the data source.
     */
    private final String SOUND_FILES_PATH = "system/res/rs";
    /**
     * Output choices passed from onClick to playAudio; any value other than the first three is
     * handled as the receiver.
     */
    private final int UPPER_SPEAKER_TYPE = 0;
    private final int LOWER_SPEAKER_TYPE = 1;
    private final int SPEAKER_TYPE = 2;
    private final int RECEIVER_TYPE = 3;
    private int mInCallMode = AudioManager.MODE_IN_CALL;
    private int mSpeakerStream = AudioManager.STREAM_MUSIC;
    /**
     * Speaker output is set on the music stream and receiver output on the voice-call stream;
     * onPrepared picks between them by the speakerphone state.
     */
    private int mEarpieceStream = AudioManager.STREAM_VOICE_CALL;
    
    private Button upperSpeaker;
    private Button lowerSpeaker;
    private Button mSpeaker;
    private MediaPlayer mMediaPlayer;
    private Spinner mSpinner;
    private List<String> fileNameList;
    /**
     * Captured once in initData, before any playback raises them, and written back on completion
     * and on destroy.
     */
    private int mMaxVolSpeaker;
    private int mCurVolSpeaker;
    private int mMaxVol;
    private int mCurVol;
    private AudioManager mAudioManager;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diff_db_test);
        initView();
        initData();
    }
    
    private void initData() {
        fileNameList = getFilesNameList(SOUND_FILES_PATH);
        if (fileNameList != null) {
            ArrayAdapter<String> mArrayAdapter = new ArrayAdapter<String>(this, 
                    android.R.layout.simple_spinner_item, fileNameList);
            mArrayAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
            mSpinner.setAdapter(mArrayAdapter);
        }
        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        mMaxVolSpeaker = mAudioManager.getStreamMaxVolume(mSpeakerStream);
        mCurVolSpeaker = mAudioManager.getStreamVolume(mSpeakerStream);
        mMaxVol = mAudioManager.getStreamMaxVolume(mEarpieceStream);
        mCurVol = mAudioManager.getStreamVolume(mEarpieceStream);

        // Preselects the default file when it is present; otherwise the spinner keeps its own
        // first selection.
        int position = getDefaultIndex();
        if (position >= 0) {
            mSpinner.setSelection(position);
        }
    }

    private int getDefaultIndex() {
        for (int i = 0; i < fileNameList.size(); i++) {
            // An exact, case-sensitive match; with no such file the method returns -1.
            if ("qcom-hf-9.5dB.wav".equals(fileNameList.get(i))) {
                return i;
            }
        }
        return -1;
    }
    
    private void initView() {
        upperSpeaker = (Button) findViewById(R.id.speak_up);
        lowerSpeaker = (Button) findViewById(R.id.speak_low);
        mSpeaker = (Button) findViewById(R.id.speak_db);
        mSpinner = (Spinner) findViewById(R.id.db_file_choose);
        // Devices with the multi-speaker feature get separate top and bottom buttons; others get
        // one speaker button.
        if (AppFeature.BBK_MULTI_SPEAKER_RECEIVER_SUPPORT) {
            upperSpeaker.setVisibility(View.VISIBLE);
            lowerSpeaker.setVisibility(View.VISIBLE);
            mSpeaker.setVisibility(View.GONE);
        } else {
            upperSpeaker.setVisibility(View.GONE);
            lowerSpeaker.setVisibility(View.GONE);
            mSpeaker.setVisibility(View.VISIBLE);
        }
    }
    
    public void onClick(View view) {
        switch(view.getId()) {
        case R.id.speak_db:
            playAudio(SPEAKER_TYPE);
            break;
        case R.id.speak_up:
            playAudio(UPPER_SPEAKER_TYPE);
            break;
        case R.id.speak_low:
            playAudio(LOWER_SPEAKER_TYPE);
            break;
        case R.id.receiver_db:
            playAudio(RECEIVER_TYPE);
            break;
        }
    }
    
    private void playAudio(int type) {
        LogUtil.d(TAG, "type : " + type);
        // A negative position means nothing is selected, for example when no files matched, and
        // then nothing is played.
        int seletedItemIndex = mSpinner.getSelectedItemPosition();
        if (seletedItemIndex < 0) {
            return;
        }
        String fileName = fileNameList.get(seletedItemIndex);
        String sounFile = SOUND_FILES_PATH + "/" + fileName;
        LogUtil.d(TAG, "soundFile : " + sounFile);
        
        if (type == UPPER_SPEAKER_TYPE) {
            mAudioManager.setParameters("engineer_mode=top_speaker");
            mAudioManager.setSpeakerphoneOn(true);
        } else if (type == LOWER_SPEAKER_TYPE) {
            mAudioManager.setParameters("engineer_mode=bottom_speaker");
            mAudioManager.setSpeakerphoneOn(true);
        } else if (type == SPEAKER_TYPE){
            mAudioManager.setParameters("engineer_mode=normal");
            mAudioManager.setSpeakerphoneOn(true);
        } else {
            mAudioManager.setParameters("engineer_mode=normal");
            mAudioManager.setMode(mInCallMode);
            mAudioManager.setSpeakerphoneOn(false);
        }
        
        try {
            // Any earlier player is released before a new one is built, so repeated clicks do not
            // stack playback.
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
            }
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.reset();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            mMediaPlayer.setDataSource(sounFile);
            // Returns at once; playback starts in mPreparedListener, not here.
            mMediaPlayer.prepareAsync();
            mMediaPlayer.setOnPreparedListener(mPreparedListener);
            mMediaPlayer.setOnCompletionListener(mCompletionListener);
        } catch (Exception e) {
            LogUtil.e(TAG, "error: " + e.getMessage(), e);
        }
    }

    private MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {

        @Override
        public void onPrepared(MediaPlayer mp) {
            LogUtil.d(TAG, "onPrepared");
            // The routing set in playAudio decides which stream goes to maximum; the value read
            // back afterwards is only logged.
            if (mAudioManager.isSpeakerphoneOn()) {
                mAudioManager.setStreamVolume(
                        mSpeakerStream, 
                        mMaxVolSpeaker, 
                        0);
                int vol = mAudioManager.getStreamVolume(mSpeakerStream);
                LogUtil.i(TAG, "speaker mode vol:" + vol);
            } else {
                mAudioManager.setStreamVolume(
                        mEarpieceStream, 
                        mMaxVol, 
                        0);
                int vol = mAudioManager.getStreamVolume(mEarpieceStream);
                LogUtil.i(TAG, "earpiece mode vol:" + vol);
            }
            mp.start();
        }
        
    };
    
    private MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            LogUtil.d(TAG, "onCompletion: ------------");
            try {
                if (mMediaPlayer != null){
                    mMediaPlayer.stop();
                    mMediaPlayer.release();
                }
                if (mAudioManager != null) {
                    // setSpeakerphoneOn(false) is called up to 10 times until the state reads back
                    // as off: attempts counts 0 through 9 before the loop gives up.
                    int attempts = 0;
                    do {
                        mAudioManager.setSpeakerphoneOn(false);
                    }while(mAudioManager.isSpeakerphoneOn() && ++attempts < 10);
                    // Restores the parameter, normal mode and the volumes saved in initData,
                    // undoing what playAudio and onPrepared changed.
                    mAudioManager.setParameters("engineer_mode=normal");
                    mAudioManager.setMode(AudioManager.MODE_NORMAL);
                    LogUtil.d(TAG, "releasesResources: mCurVolSpeaker=" + mCurVolSpeaker);
                    mAudioManager.setStreamVolume(mEarpieceStream, mCurVol, 0);
                    mAudioManager.setStreamVolume(mSpeakerStream, mCurVolSpeaker, 0);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        
    };
    
    /**
     * Returns the sorted names of plain files in filesPath that start with qcom or HIFI or contain
     * kHz; if the path is not a directory the list is empty rather than null. Sorting is by String
     * order, so uppercase HIFI names come before lowercase qcom names.
     */
    private List getFilesNameList(String filesPath) {
        File soundFiles = new File(filesPath);
        List<String> filesName = new ArrayList<String>();
        if (soundFiles.isDirectory()) {
            File[] files = soundFiles.listFiles();
            for (File soundfile : files) {
                if (soundfile.isFile() && (soundfile.getName().startsWith("qcom") 
                        || soundfile.getName().startsWith("HIFI")
                        || soundfile.getName().contains("kHz"))) {
                    filesName.add(soundfile.getName());
                }
            }
            Collections.sort(filesName);
        }
        return filesName;
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        releasesResources();
    }
    
    /**
     * Performs the same restore as the completion listener, and also nulls the player and the
     * AudioManager; each part has its own try, so a failure while stopping the player still lets
     * the audio settings be restored.
     */
    private void releasesResources() {
        LogUtil.d(TAG, "releasesResources: ");
        try {
            if (mMediaPlayer != null) {
                mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            if (mAudioManager != null) {
                int attempts = 0;
                do {
                    mAudioManager.setSpeakerphoneOn(false);
                }while(mAudioManager.isSpeakerphoneOn() && ++attempts < 10);
                mAudioManager.setParameters("engineer_mode=normal");
                mAudioManager.setMode(AudioManager.MODE_NORMAL);
                LogUtil.d(TAG, "releasesResources: mCurVolSpeaker=" + mCurVolSpeaker);
                mAudioManager.setStreamVolume(mEarpieceStream, mCurVol, 0);
                mAudioManager.setStreamVolume(mSpeakerStream, mCurVolSpeaker, 0);
                mAudioManager = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
