/*
 * Runs a loopback audio test. voip_record_start plays a given file on the loudspeaker while a
 * worker thread records the microphone into a raw PCM file, and voip_play_start later plays the
 * WAV made from that recording. Both start paths save the current music volume once, set a
 * percentage of the maximum volume, and prepare a MediaPlayer asynchronously. The player's
 * prepared listener starts playback (and, for recording, the recorder), and its completion
 * listener calls stopAll. stopAll is the single teardown: it ends the record loop through
 * mRecording, drops the headset receiver, releases the player and restores any saved volume. The
 * player, audio manager, saved volumes and record flag are static, so all instances share them.
 */
package com.cymerio.engineermode.socketcommand;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioSystem;
import android.media.MediaPlayer;
import android.media.MediaRecorder;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.audio.AudioConvert;
import com.cymerio.engineermode.utils.LogUtil;

import java.io.File;
import java.io.FileOutputStream;

public class VoipTest {
    static final String TAG = "VoipTest";

    /**
     * Music volume saved by playMusic and restored by stopAll; -1 means nothing is saved.
     */
    private static int mCurrMusicVoice = -1;
    /**
     * Music volume saved by playVoip, kept in its own slot. stopAll restores it after
     * mCurrMusicVoice, so it is the one left in place when both are set.
     */
    private static int mCurrCallVoice = -1;
    private static int transmitVoice = 0;
    /**
     * The recorder and the PCM-to-WAV conversion share this capture format: 48 kHz, stereo, 16-bit
     * PCM.
     */
    private static final int sampleRateInHz = 48000;
    private static final int mChannelConfig = AudioFormat.CHANNEL_IN_STEREO;
    private static final int mAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private static AudioManager mAudioManager = null;
    private Context mContext;
    private static MediaPlayer mMediaPlayer = null;

    private static boolean mHeadsetPlugIn = false;
    private final Object mLock = new Object();
    private static BroadcastReceiver mHeadsetPlugReceiver = null;

    /**
     * These are relative paths, so File resolves them against the process working directory.
     */
    private static final String mAudioEncodFilePCM = "sdcard/record.pcm";
    private static final String mAudioEncodFileWAV = "sdcard/record.wav";

    /**
     * The record loop runs while this is true. startRecord sets it once capture begins, and
     * stopAll clears it, which makes the worker close the file and convert it.
     */
    private static boolean mRecording = false;

    /**
     * The worker blocks in startRecord until stopAll clears mRecording, then converts the PCM file
     * to WAV with the same format, so the WAV is written only after a record session ends.
     */
    private class AudioRecordThread extends Thread {
        @Override
        public void run() {
            startRecord();
            AudioConvert.pcm2wav(mAudioEncodFilePCM, mAudioEncodFileWAV, mChannelConfig, sampleRateInHz, (short) 16);
        }
    }

    public VoipTest(Context context) {
        mContext = context;
    }

    public String command(String msg) {
        String result = "ok";
        // Matching uses contains, and both stop keywords lead to the same full teardown.
        if (msg.contains("voip_record_start")) {
            result = playVoip(msg, mContext);
        } else if (msg.contains("voip_record_stop")) {
            result = stopAll();
        } else if (msg.contains("voip_play_start")) {
            result = playMusic(msg, mContext);
        } else if (msg.contains("voip_play_stop")) {
            result = stopAll();
        } else {
            result = "error command!";
        }
        return result;
    }

    private String playVoip(String msg, Context context) {
        try {
            // Expects exactly three comma fields: keyword, volume percent and file path, e.g.
            // "voip_record_start,60,/sdcard/a.wav". Any other field count returns "parameter
            // error!". A non-integer percent reaches the catch, which tears down and returns
            // "error!".
            String[] elements = msg.split(",");

            if (elements != null && elements.length == 3) {
                int musicVoice = Integer.parseInt(elements[1]);
                LogUtil.d(TAG, "musicVoice:" + musicVoice);

                String musicPath = elements[2];
                LogUtil.d(TAG, "elements[2]:" + elements[2]);
                // A path with no lowercase letter is lowercased whole, so "/SDCARD/A.WAV" becomes
                // "/sdcard/a.wav"; mixed-case paths are left as they are.
                if (!musicPath.matches(".*[a-z].*")) {
                    musicPath = elements[2].toLowerCase();
                }
                LogUtil.d(TAG, "musicPath:" + musicPath);

                // A leading quote is treated as one of a pair, so the first and last characters
                // are both dropped: "\"/sdcard/a.wav\"" becomes /sdcard/a.wav.
                if (musicPath.startsWith("\"")) {
                    musicPath = musicPath.substring(1, musicPath.length() - 1);
                }
                if (!AppFeature.isFileExist(musicPath)) {
                    return "file not found!";
                }

                mAudioManager = (AudioManager) context
                        .getSystemService(Context.AUDIO_SERVICE);
                // The plug state read here is kept for stopAll, which closes the speaker route
                // only when a headset was present at start.
                mHeadsetPlugIn = mAudioManager.isWiredHeadsetOn();
                LogUtil.d(TAG, "mHeadsetPlugIn:" + mHeadsetPlugIn);
                if (mHeadsetPlugIn) {
                    registerHeadsetPlugReceiver();
                }

                int mMaxCallVoice = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // The volume is saved only when nothing is saved yet, so repeated starts without a
                // stop keep the volume found before the first start.
                if (mCurrCallVoice < 0) {
                    mCurrCallVoice = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                }

                LogUtil.i(TAG, "mMaxCallVoice:" + mMaxCallVoice);
                // Integer arithmetic: a maximum of 15 at 60 percent gives 15*60/100 = 9. The
                // percentage is not clamped here.
                transmitVoice = mMaxCallVoice * musicVoice / 100;
                LogUtil.i(TAG, "transmitVoice:" + transmitVoice);
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, transmitVoice, 0);

                LogUtil.i(TAG, "MODE_NORMAL");
                mAudioManager.setMode(AudioManager.MODE_NORMAL);
                mAudioManager.setSpeakerphoneOn(true);

                // Preparation is asynchronous, so the "ok" reply only means the player was set up;
                // playback and recording begin later in mRecordPreparedListener.
                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.reset();
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mMediaPlayer.setDataSource(musicPath);
                mMediaPlayer.setLooping(false);
                mMediaPlayer.setOnPreparedListener(mRecordPreparedListener);
                mMediaPlayer.prepareAsync();
                mMediaPlayer.setOnCompletionListener(mRecordCompletionListener);
                return "ok";
            } else {
                return "parameter error!";
            }
        } catch (Exception e) {
            e.printStackTrace();
            stopAll();
            return "error!";
        }
    }

    /**
     * Playback starts first, then the MTK speaker route, then a new record thread, so recording
     * begins while the file already plays. Each prepared player starts exactly one recorder.
     * Exceptions are printed and leave the player as it is.
     */
    private MediaPlayer.OnPreparedListener mRecordPreparedListener = new MediaPlayer.OnPreparedListener() {
        public void onPrepared(MediaPlayer mediaplayer) {
            LogUtil.d(TAG, "onPrepared");
            try {
                mMediaPlayer.start();
                openSpeaker();
                LogUtil.d(TAG, "start AudioRecord");
                AudioRecordThread aRecordThread = new AudioRecordThread();
                aRecordThread.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * When the played file ends, stopAll also ends the recording, so the recording lasts about as
     * long as the file.
     */
    private MediaPlayer.OnCompletionListener mRecordCompletionListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mp) {
            LogUtil.d(TAG, "onCompletion");
            stopAll();
        }
    };

    /**
     * On non-QCOM solutions this returns with no receiver and no wait. Otherwise it registers the
     * shared receiver once, then blocks the caller for up to 2000 ms on mLock until the receiver
     * reports an unplug; either way, playback setup then continues.
     */
    private void registerHeadsetPlugReceiver() {
        if (!AppFeature.getSolution().equals("QCOM")) {
            return;
        }
        if (mHeadsetPlugReceiver == null) {
            LogUtil.d(TAG, "HeadsetPlugBroadcastReceiver(0)");
            mHeadsetPlugReceiver = new HeadsetPlugBroadcastReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
            mContext.registerReceiver(mHeadsetPlugReceiver, intentFilter);
        }
        synchronized (mLock) {
            try {
                LogUtil.d(TAG, "waitforHeadsetPlugOut");
                mLock.wait(2000);
            } catch (InterruptedException e) { }
        }
    }

    /**
     * The shared receiver is unregistered and nulled so the next start can register it again.
     * closeSpeaker runs only if a headset was detected at the last start, and its exceptions are
     * only printed.
     */
    private void unRegisterHeadsetPlugReceiver() {
        if (mHeadsetPlugReceiver != null) {
            LogUtil.d(TAG, "HeadsetPlugBroadcastReceiver(1)");
            mContext.unregisterReceiver(mHeadsetPlugReceiver);
            mHeadsetPlugReceiver = null;
        }
        try {
            if (mHeadsetPlugIn) {
                closeSpeaker();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The flag is cleared first so the record thread leaves its loop, then the receiver, the
     * player and the volumes are handled in turn. Each of these steps has its own catch, so a
     * player failure does not skip the volume restore. Repeated calls do nothing more because each
     * part is null-checked or reset to -1, and the reply is always "ok".
     */
    private String stopAll() {
        mRecording = false;
        unRegisterHeadsetPlugReceiver();
        try {
            if (mMediaPlayer != null) {
                mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
                LogUtil.d(TAG, "release mMediaPlayer ");
            }
        } catch (Exception e) {
            LogUtil.d(TAG, "error: " + e.getMessage(), e);
        }
        try {
            // Both saved volumes are restored in turn and reset to -1; when both are set,
            // mCurrCallVoice is written last and stays.
            if (mCurrMusicVoice >= 0 && mAudioManager != null) {
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mCurrMusicVoice, 0);
                mAudioManager.setMode(AudioManager.MODE_NORMAL);
                mCurrMusicVoice = -1;
            }
            if (mCurrCallVoice >= 0 && mAudioManager != null) {
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mCurrCallVoice, 0);
                mAudioManager.setMode(AudioManager.MODE_NORMAL);
                mCurrCallVoice = -1;
            }
        } catch (Exception e) {
            LogUtil.d(TAG, "error: " + e.getMessage(), e);
        }
        return "ok";
    }

    /**
     * Runs on the worker thread. The minimum buffer size for the format sets both the recorder
     * buffer and the read buffer. The old PCM file is deleted first, so each file holds only one
     * session.
     */
    private void startRecord() {
        int minbuffersize;
        AudioRecord mAudioRecord = null;
        FileOutputStream fos = null;
        try {
            minbuffersize = AudioRecord.getMinBufferSize(sampleRateInHz, mChannelConfig, mAudioFormat);
            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRateInHz, mChannelConfig, mAudioFormat, minbuffersize);

            File iFile = new File(mAudioEncodFilePCM);
            if (iFile.exists() == true)
                iFile.delete();
            fos = new FileOutputStream(iFile);

            mAudioRecord.startRecording();//开始

            mRecording = true;
            byte[] buffer = new byte[minbuffersize];
            // Each pass writes as many bytes as read returned. A negative error code makes write
            // throw, which leaves the loop through the catch.
            while (mRecording) {
                int bufferReadResult = mAudioRecord.read(buffer, 0, buffer.length);
                LogUtil.d(TAG, "bufferReadResult:" + bufferReadResult);
                fos.write(buffer, 0, bufferReadResult);
            }

            mAudioRecord.stop(); // 停止录音
            mAudioRecord.release();//释放资源
            mAudioRecord = null;

            fos.close();// 关闭写入流
            fos = null;// 清空流
        } catch (Exception e) {
            e.printStackTrace();
        }
        // On a normal exit the recorder and stream are already released and nulled, so these
        // cleanups run only after an exception.
        if (mAudioRecord != null) {
            try {
                mAudioRecord.stop(); // 停止录音
                mAudioRecord.release();//释放资源
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (fos != null) {
            try {
                fos.close();// 关闭写入流
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Wakes the thread waiting in registerHeadsetPlugReceiver when the headset is reported
     * unplugged (state 0); plug-in events and other actions are ignored.
     */
    private class HeadsetPlugBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null)
                return;
            String action = intent.getAction();
            if (action == null)
                return;
            LogUtil.d(TAG, "HeadsetPlugBroadcastReceiver: " + action);
            if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                int state = intent.getIntExtra("state", 0); //state=0 is headset plug out
                LogUtil.d(TAG, "headset plug state: " + state);
                if (state == 0) {
                    synchronized (mLock) {
                        mLock.notifyAll();
                    }
                }
            }
        }
    }

    private String playMusic(String msg, Context context) {
        try {
            String[] elements = msg.split(",");
            // Expects only the keyword and a percent, e.g. "voip_play_start,80". It always plays
            // the fixed WAV from the last recording, and unlike playVoip it makes no existence
            // check before setDataSource.
            if (elements != null && elements.length == 2) {
                int musicVoice = Integer.parseInt(elements[1]);
                LogUtil.d(TAG, "musicVoice:" + musicVoice);

                mAudioManager = (AudioManager) context
                        .getSystemService(Context.AUDIO_SERVICE);
                int mMaxMusicVoice = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                if (mCurrMusicVoice < 0) {
                    mCurrMusicVoice = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                }
                mAudioManager.setMode(AudioManager.MODE_NORMAL);
                // This local shadows the static transmitVoice and uses the same integer percent
                // math: a maximum of 15 at 80 percent gives 12.
                int transmitVoice = mMaxMusicVoice * musicVoice / 100;
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, transmitVoice, 0);
                mAudioManager.setSpeakerphoneOn(true);

                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.reset();
                mMediaPlayer.setDataSource(mAudioEncodFileWAV);
                mMediaPlayer.setOnPreparedListener(mPlayPreparedListener);
                mMediaPlayer.setOnCompletionListener(mPlayCompletionListener);
                mMediaPlayer.prepareAsync();
                return "ok";
            } else {
                return "parameter error!";
            }
        } catch (Exception e) {
            e.printStackTrace();
            stopAll();
            return "error!";
        }
    }

    /**
     * Starts playback only; this path sets no recorder and no MTK speaker route.
     */
    private MediaPlayer.OnPreparedListener mPlayPreparedListener = new MediaPlayer.OnPreparedListener() {
        public void onPrepared(MediaPlayer mediaplayer) {
            LogUtil.d(TAG, "onPrepared");
            mMediaPlayer.start();
        }
    };

    private MediaPlayer.OnCompletionListener mPlayCompletionListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mp) {
            LogUtil.d(TAG, "onCompletion");
            stopAll();
        }
    };

    /**
     * Only for the MTK solution: it waits 200 ms after playback starts, then sets SET_AT_ACS=7
     * through AudioSystem; closeSpeaker sets it back to 0 at teardown when a headset was present.
     */
    private void openSpeaker() {
        if (!AppFeature.getSolution().equals("MTK")) {
            return;
        }

        // sleep
        try {
            Thread.sleep(200);
        } catch (Exception e) {
        }

        LogUtil.d(TAG, "SET_AT_ACS=7");
        AudioSystem.setParameters("SET_AT_ACS=7");
    }

    private void closeSpeaker() {
        if (!AppFeature.getSolution().equals("MTK")) {
            return;
        }

        LogUtil.d(TAG, "SET_AT_ACS=0");
        AudioSystem.setParameters("SET_AT_ACS=0");
    }
}
