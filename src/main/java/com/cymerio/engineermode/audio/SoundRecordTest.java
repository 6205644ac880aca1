/*
 * Runs a timed microphone check: it records for about 5 s, plays the recording back for about 5 s,
 * and then finishes. onResume starts the recorder on an AsyncTask worker thread. MyHandler
 * receives message 0 on the main thread, stops the recorder, starts playback and schedules message
 * 1, which stops playback and finishes. The recorder, player, file and stream fields are shared
 * between the worker, the handler and the lifecycle callbacks. onPause cancels both pending
 * messages, releases everything, deletes the recording and finishes, so leaving the screen aborts
 * the run.
 */
package com.cymerio.engineermode.audio;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;

import java.io.File;
import java.io.FileInputStream;

public class SoundRecordTest extends Activity {
    private static String TAG = "SoundRecordTest";
    private MediaRecorder mMediaRecorder = null;
    private MediaPlayer m_mpSpeakerPlayer = null;
    /**
     * Created in onCreate on the main thread, so it is bound to the main looper. Messages posted
     * from the background task are therefore handled on the UI thread.
     */
    private MyHandler mHandler;
    /**
     * Opened when recording stops and closed in the PLAY_ID step. The player reads the recording
     * through this stream's descriptor in between.
     */
    private FileInputStream fis;
    private File myRecAudioFile;
    private AudioManager m_amAudioManager;
    /**
     * The literal 0 used with sendEmptyMessageDelayed and removeMessages has the same value as
     * this code.
     */
    private final int RECORDER_ID = 0;
    /**
     * The literal 1 used with sendEmptyMessageDelayed and removeMessages has the same value as
     * this code.
     */
    private final int PLAY_ID = 1;
    /**
     * The same file is used on every run and is deleted in onPause and onDestroy.
     */
    private final String RECODER_PATH = "/sdcard/factory_test.amr";

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setTitle(R.string.sound_recorder);
        m_amAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        LogUtil.d(TAG, "---requestAudioFocus--");
        m_amAudioManager.requestAudioFocus(mAudioFocusListener,
            AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        mHandler = new MyHandler();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keeps a second run from starting while a recorder or player from an earlier run still
        // exists.
        if (mMediaRecorder != null || m_mpSpeakerPlayer != null) {
            LogUtil.d(TAG, "mMediaRecorder is running! return!");
            return;
        }
        Toast.makeText(SoundRecordTest.this, R.string.record, Toast.LENGTH_LONG).show();
        // Recorder setup runs off the main thread, so mMediaRecorder is assigned from the worker
        // thread.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    myRecAudioFile = new File(RECODER_PATH);
                    // createNewFile just returns false when the file already exists, which is not
                    // treated as an error.
                    myRecAudioFile.createNewFile();
                    mMediaRecorder = new MediaRecorder();
                    // MediaRecorder needs this order: source, format, encoder, output file,
                    // prepare, then start. Calling them out of order throws IllegalStateException.
                    mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    mMediaRecorder.setOutputFormat(
                        MediaRecorder.OutputFormat.DEFAULT);
                    mMediaRecorder.setAudioEncoder(
                        MediaRecorder.AudioEncoder.DEFAULT);
                    mMediaRecorder.setOutputFile(myRecAudioFile.getAbsolutePath());
                    mMediaRecorder.prepare();
                    mMediaRecorder.start();
                    // Stopping is scheduled only after start succeeds. If setup fails, no message
                    // is posted and the screen stays up with the error toast.
                    mHandler.sendEmptyMessageDelayed(0, 5000);
                }
                catch (Exception e) {
                    LogUtil.d(TAG, "error: " + e.getMessage(), e);
                    // The error toast is posted to the UI thread because this code runs on the
                    // worker thread.
                    runOnUiThread(new Runnable() {

                        public void run() {
                            Toast.makeText(SoundRecordTest.this, "error!", Toast.LENGTH_LONG)
                                    .show();
                        }
                    });
                }
                return null;
            }

        }.execute();
    }

    private class MyHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case RECORDER_ID:
                LogUtil.d(TAG, "RECORDER_ID");
                // If stop fails, for example with too little recorded data, the error is only
                // logged and playback is still attempted on the file.
                try {
                    if (mMediaRecorder != null) {
                        mMediaRecorder.stop();
                        mMediaRecorder.release();
                        mMediaRecorder = null;
                    }
                }
                catch (Exception e) {
                    LogUtil.d(TAG, "error: " + e.getMessage(), e);
                }
                Toast.makeText(SoundRecordTest.this, R.string.play, Toast.LENGTH_LONG).show();
                try {
                    m_mpSpeakerPlayer = new MediaPlayer();
                    m_mpSpeakerPlayer.reset();
                    fis = new FileInputStream(myRecAudioFile);
                    // The player is given the descriptor of the open stream, so fis must stay open
                    // until the PLAY_ID step.
                    m_mpSpeakerPlayer.setDataSource(fis.getFD());
                    LogUtil.d(TAG, myRecAudioFile.getAbsolutePath());
                    m_mpSpeakerPlayer.prepare();
                    m_mpSpeakerPlayer.start();
                }
                catch (Exception e1) {
                    LogUtil.d(TAG, "error: " + e1.getMessage(), e1);
                }
                // PLAY_ID is scheduled even when playback setup failed, so the activity still
                // finishes 5 s later.
                mHandler.sendEmptyMessageDelayed(1, 5000);
                break;
            case PLAY_ID:
                LogUtil.d(TAG, "PLAY_ID");
                if (m_mpSpeakerPlayer != null) {
                    m_mpSpeakerPlayer.stop();
                    m_mpSpeakerPlayer.release();
                    m_mpSpeakerPlayer = null;
                }
                try {
                    // If opening the stream failed, fis is null. The resulting exception is caught
                    // and logged, so finish still runs.
                    fis.close();
                }
                catch (Exception e2) {
                    LogUtil.d(TAG, "fis.close error: " + e2.getMessage(), e2);
                }
                finish();
                break;
            }
        }

    }

    @Override
    protected void onPause() {
        LogUtil.v(TAG, "onPause()");
        super.onPause();
        // Focus is abandoned on every pause, whether or not it was already lost.
        m_amAudioManager.abandonAudioFocus(mAudioFocusListener);
        LogUtil.d(TAG, "---abandonAudioFocus--");
        // Cancelling both pending steps stops the timed sequence, so the handler cannot touch
        // objects released below or finish a second time.
        mHandler.removeMessages(0);
        mHandler.removeMessages(1);
        try {
            if (mMediaRecorder != null) {
                mMediaRecorder.stop();
                mMediaRecorder.release();
                mMediaRecorder = null;
            }
            if (m_mpSpeakerPlayer != null) {
                m_mpSpeakerPlayer.stop();
                m_mpSpeakerPlayer.release();
                m_mpSpeakerPlayer = null;
            }
            // Removing the recording means the next run starts from a fresh file.
            if(myRecAudioFile != null && myRecAudioFile.exists()){
                myRecAudioFile.delete();
                myRecAudioFile=null;
            }
            finish();
        }
        catch (Exception e) {
            LogUtil.d(TAG, "error: " + e.getMessage(), e);
        }
    }

    @Override
    protected void onDestroy() {
        // Repeats the cleanup for anything still set; after a normal onPause these fields are
        // usually already null.
        super.onDestroy();
        try {
            if (m_mpSpeakerPlayer != null) {
                m_mpSpeakerPlayer.stop();
                m_mpSpeakerPlayer.release();
                m_mpSpeakerPlayer = null;
            }
            if (mMediaRecorder != null) {
                mMediaRecorder.stop();
                mMediaRecorder.release();
                mMediaRecorder = null;
            }
            if(myRecAudioFile != null && myRecAudioFile.exists()){
                myRecAudioFile.delete();
                myRecAudioFile=null;
            }
        }
        catch (Exception e) {
            LogUtil.d(TAG, "error: " + e.getMessage(), e);
        }
    }

    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            LogUtil.d(TAG, "mAudioFocusListener,onAudioFocusChange(" + focusChange + ")");
                    // Only releases focus; the recorder and player keep running.
                    if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                            || focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                        m_amAudioManager.abandonAudioFocus(mAudioFocusListener);
                    }
        }
    };
}
