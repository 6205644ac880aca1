/*
 * Runs a factory air-tightness check for one microphone, chosen by the "micType" extra as "main",
 * "sub", or any other value, which counts as the third mic. Each run plays a fixed tone through
 * the speaker or earpiece while a background thread records the mic to a raw file. When playback
 * ends, the measured level is read back from the AudioManager parameter "factory_tightness_test".
 * The blocked run's completion compares its level with the stored unblocked level, which is still
 * "0" if no unblocked run has finished, against a per-mic threshold and sets the pass flag.
 * onDestroy restores routing and volumes, deletes the recordings and reports that flag.
 */
package com.cymerio.engineermode;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cymerio.engineermode.audio.AudioConvert;
import com.cymerio.engineermode.utils.FeatureParser;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.TightnessUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;

public class AirTightnessActivity extends Activity implements
        MediaPlayer.OnCompletionListener {

    private static final String TAG = "AirTightnessActivity";
    /**
     * Tone files are read from this directory; the three source paths below are built from it.
     */
    private static final String ROOT_PATH = "/system/res/mic";
    private static String mainTestFilePath = ROOT_PATH + "/main_mic_test.wav";
    private static String subTestFilePath = ROOT_PATH + "/sub_mic_test.wav";
    private static String thirdTestFilePath = ROOT_PATH + "/third_mic_test.wav";
    /**
     * Set in onCreate from the intent and read by most methods; only "main" and "sub" are matched,
     * and every other value takes the third-mic branch.
     */
    private static String micType;
    /**
     * Static, so it outlives the dialog callback that sets it; startRecord, getTestValue and
     * onCompletion all branch on it, and showTestValue clears it.
     */
    private static boolean isBlockingTest = false;
    /**
     * Minimum dB drop from the unblocked to the blocked reading needed to pass. They are kept as
     * strings, may be replaced in onCreate, and are parsed only at comparison time by
     * getTestValueFloat.
     */
    private static String THRESHOLD_MAIN = "12";
    private static String THRESHOLD_SUB = "12";
    private static String THRESHOLD_THIRD = "5";
    /**
     * Output WAV paths, one per mic and run kind; startRecord copies one into mAudioEncodFileWAV,
     * and deleteTestFiles removes the pair for the current mic.
     */
    private static final String RECODER_PATH_MAIN = "/sdcard/fac_main_mic_test.wav";
    private static final String BLOCKING_RECODER_PATH_MAIN = "/sdcard/fac_main_mic_blocking_test.wav";
    private static final String RECODER_PATH_SUB = "/sdcard/fac_sub_mic_test.wav";
    private static final String BLOCKING_RECODER_PATH_SUB = "/sdcard/fac_sub_mic_blocking_test.wav";
    private static final String RECODER_PATH_THIRD = "/sdcard/fac_third_mic_test.wav";
    private static final String BLOCKING_RECODER_PATH_THIRD = "/sdcard/fac_third_mic_blocking_test.wav";
    /**
     * Both routes use STREAM_VOICE_CALL; keeping two names lets onPrepared and releasesResources
     * handle speaker and earpiece volumes separately.
     */
    private int mSpeakerStream = AudioManager.STREAM_VOICE_CALL;
    private int mEarpieceStream = AudioManager.STREAM_VOICE_CALL;
    private int mMaxVolSpeaker;
    private int mCurVolSpeaker;
    private int mMaxVol;
    private int mCurVol;
    private LinearLayout mLinearLayout;
    private TextView mTvNoBlock;
    private TextView mTvBlock;
    private TextView mTvDifference;
    private TextView mTvThreshold;
    private TextView mTvTestResult;
    /**
     * Static, so onResume clears it for each session; showTestValue sets it and onDestroy reports
     * it.
     */
    private static boolean testResult = false;
    private MediaPlayer mMediaPlayer;
    /**
     * Static and checked for null, so only one receiver is registered until
     * unRegisterHeadsetPlugReceiver clears it.
     */
    private static BroadcastReceiver mHeadsetPlugReceiver = null;
    private String testValue;

    /**
     * Scratch file for raw samples, rewritten on every run and then converted into whichever WAV
     * path startRecord picked.
     */
    private static final String mAudioEncodFilePCM = "/sdcard/record.pcm";
    private String mAudioEncodFileWAV = "/sdcard/record.wav";
    private static final int mAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * These values match the 48000 Hz sample rate passed to pcm2wav in AudioRecordThread.
     */
    private static final int sampleRateInHz = 48000;
    private static final int mChannelConfig = AudioFormat.CHANNEL_IN_STEREO;
    private static final int mSingleChannelConfig = AudioFormat.CHANNEL_IN_MONO;
    private AudioRecord mAudioRecord;
    /**
     * Set on the main thread before the recording thread starts and cleared in onCompletion or
     * releasesResources. It must stay volatile, or the read loop may never see the stop.
     */
    private volatile boolean isRecording;
    private AudioRecordThread mRecordThread;

    private AudioManager mAudioManager;
    /**
     * Used only by the sub-mic route; releasesResources sets MODE_NORMAL back.
     */
    private int mInCallMode = AudioManager.MODE_IN_CALL;
    /**
     * True only when a wired headset was already connected in onCreate; it tells releasesResources
     * to call setHeadsetPlugOut(false).
     */
    private boolean isHeadsetPlugIn = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.air_tightness_test);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                             WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        micType = getIntent().getStringExtra("micType");
        if (micType.equals("main")) {
            setTitle(R.string.main_air_tightness_test);
        } else if (micType.equals("sub")) {
            setTitle(R.string.sub_air_tightness_test);
        } else {
            setTitle(R.string.third_air_tightness_test);
        }

        mLinearLayout = (LinearLayout) findViewById(R.id.ll_test_value);
        mTvNoBlock = (TextView) findViewById(R.id.tv_no_block_test);
        mTvBlock = (TextView) findViewById(R.id.tv_block_test);
        mTvDifference = (TextView) findViewById(R.id.tv_difference);
        mTvThreshold = (TextView) findViewById(R.id.tv_threshold);
        mTvTestResult = (TextView) findViewById(R.id.tv_result);

        try {
            // The config value is comma-separated as main,sub,third. For example, "10,8,4" gives
            // thresholds "10", "8" and "4". With "10,8", main and sub are set, index 2 throws and
            // is caught, and third keeps "5". A null or empty value keeps all defaults.
            String tightness = FeatureParser.getValueFromXml("/etc/em_features.xml", "tightness");
            if (tightness != null && !"".equals(tightness)) {
                String[] tightnessForMicTypes = tightness.split(",");
                THRESHOLD_MAIN = tightnessForMicTypes[0];
                THRESHOLD_SUB = tightnessForMicTypes[1];
                THRESHOLD_THIRD = tightnessForMicTypes[2];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 获取系统Audio服务
        mAudioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        // Max volume
        mMaxVolSpeaker = mAudioManager.getStreamMaxVolume(mSpeakerStream);
        // Current volume
        mCurVolSpeaker = mAudioManager.getStreamVolume(mSpeakerStream);
        // Saved before any test changes them: onPrepared raises each stream to its maximum, and
        // releasesResources writes the current values back.
        mMaxVol = mAudioManager.getStreamMaxVolume(mEarpieceStream);
        mCurVol = mAudioManager.getStreamVolume(mEarpieceStream);
        // 注册耳机插拔广播接收
        registerHeadsetPlugReceiver();
        // A headset already connected at start is handled here and remembered; later connections
        // are handled by HeadsetPlugBroadcastReceiver.
        if (mAudioManager.isWiredHeadsetOn()) {
            isHeadsetPlugIn = true;
            try {
                TightnessUtil.setHeadsetPlugOut(mAudioManager, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Because testResult is static, clearing it here means a session reports fail unless a
        // blocked run passes during it.
        testResult = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // releasesResources joins the recording thread first, so the WAV conversion is finished
        // before deleteTestFiles removes the files; the result is reported last.
        releasesResources();
        deleteTestFiles();
        unRegisterHeadsetPlugReceiver();
        EngineerTestBase.returnResult(this, false, testResult);
    }

    /**
     * Removes the scratch PCM file and both WAV files belonging to the current mic only.
     */
    private void deleteTestFiles() {
        // 删除存储音频文件
        File file = new File(mAudioEncodFilePCM);
        if (file.exists()) {
            file.delete();
        }
        if (micType.equals("main")) {
            file = new File(RECODER_PATH_MAIN);
            if (file.exists()) {
                file.delete();
            }
            file = new File(BLOCKING_RECODER_PATH_MAIN);
            if (file.exists()) {
                file.delete();
            }
        } else if (micType.equals("sub")) {
            file = new File(RECODER_PATH_SUB);
            if (file.exists()) {
                file.delete();
            }
            file = new File(BLOCKING_RECODER_PATH_SUB);
            if (file.exists()) {
                file.delete();
            }
        } else {
            file = new File(RECODER_PATH_THIRD);
            if (file.exists()) {
                file.delete();
            }
            file = new File(BLOCKING_RECODER_PATH_THIRD);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    public void startNoBlockTest(View view) {
        // Refuses to start while the player is still playing, so a second player and recording
        // thread are not started on top of a running one; isBlockingTest is left unchanged.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            Toast.makeText(AirTightnessActivity.this, R.string.during_media_play,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        playAudio(micType);
    }

    public void startBlockTest(View view) {
        // Same guard as startNoBlockTest; the blocked run starts only after the dialog's OK button
        // is pressed.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            Toast.makeText(AirTightnessActivity.this, R.string.during_media_play,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // Set when the dialog is confirmed, so startRecord picks the blocking file name and
        // onCompletion stores into the blocked slot.
        AlertDialog.Builder builder = new AlertDialog.Builder(
                AirTightnessActivity.this, AlertDialog.THEME_TRADITIONAL);
        builder.setTitle(R.string.blocking_test);
        if (micType.equals("main")) {
            builder.setMessage(R.string.main_blocking_test_dialog);
        } else if (micType.equals("sub")) {
            builder.setMessage(R.string.sub_blocking_test_dialog);
        } else {
            builder.setMessage(R.string.third_blocking_test_dialog);
        }
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        isBlockingTest = true;
                        playAudio(micType);
                    }
                });
        builder.create().show();
    }

    /**
     * Releases any previous player, sets "factory_tightness_test" to the mic name and selects the
     * output route, then prepares the tone asynchronously. Control continues in mPreparedListener
     * and ends in onCompletion.
     */
    private void playAudio(String micType) {
        LogUtil.d(TAG, "play start ");
        LogUtil.d(TAG, "micType: " + micType);
        try {
            if (mMediaPlayer != null) {
                mMediaPlayer.stop();
                mMediaPlayer.release();
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "error: " + e.getMessage(), e);
        }
        if (micType.equals("main")) {
            // Main mic: the tone goes through the loudspeaker on the speaker stream.
            mAudioManager.setParameters("factory_tightness_test=main");
            setVolumeControlStream(mSpeakerStream);
            mAudioManager.setSpeakerphoneOn(true);
            try {
                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.reset();
                mMediaPlayer.setAudioStreamType(mSpeakerStream);
                mMediaPlayer.setDataSource(mainTestFilePath);
                mMediaPlayer.prepareAsync();
                mMediaPlayer.setOnPreparedListener(mPreparedListener);
                mMediaPlayer.setOnCompletionListener(this);
            } catch (Exception e) {
                LogUtil.e(TAG, "error: " + e.getMessage(), e);
            }
        } else if (micType.equals("sub")) {
            // Sub mic: call mode with speakerphone off sends the tone to the earpiece, which also
            // makes onPrepared pick the earpiece volume branch.
            mAudioManager.setParameters("factory_tightness_test=sub");
            setVolumeControlStream(mEarpieceStream);
            mAudioManager.setMode(mInCallMode);
            mAudioManager.setSpeakerphoneOn(false);
            try {
                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.reset();
                mMediaPlayer.setAudioStreamType(mEarpieceStream);
                mMediaPlayer.setDataSource(subTestFilePath);
                mMediaPlayer.prepareAsync();
                mMediaPlayer.setOnPreparedListener(mPreparedListener);
                mMediaPlayer.setOnCompletionListener(this);
            } catch (Exception e) {
                LogUtil.e(TAG, "error: " + e.getMessage(), e);
            }
        } else {
            // Third mic: same speaker route as main, but with its own tone file.
            mAudioManager.setParameters("factory_tightness_test=third");
            setVolumeControlStream(mSpeakerStream);
            mAudioManager.setSpeakerphoneOn(true);
            try {
                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.reset();
                mMediaPlayer.setAudioStreamType(mSpeakerStream);
                mMediaPlayer.setDataSource(thirdTestFilePath);
                mMediaPlayer.prepareAsync();
                mMediaPlayer.setOnPreparedListener(mPreparedListener);
                mMediaPlayer.setOnCompletionListener(this);
            } catch (Exception e) {
                LogUtil.e(TAG, "error: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Runs once the tone is prepared: it maximises volume, starts recording, then starts playback.
     */
    private MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer
            .OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaplayer) {
            LogUtil.d(TAG, "onPrepared");
            // 播放前将当前输出通道的音量调到最大
            if (mAudioManager.isSpeakerphoneOn()) {
                mAudioManager.setStreamVolume(mSpeakerStream, mMaxVolSpeaker, 0);
                int speakerVol = mAudioManager.getStreamVolume(mSpeakerStream);
                LogUtil.i(TAG, "speaker mode vol:" + speakerVol);
            } else {
                mAudioManager.setStreamVolume(mEarpieceStream, mMaxVol, 0);
                int earpieceVol = mAudioManager.getStreamVolume(mEarpieceStream);
                LogUtil.i(TAG, "earpiece mode vol:" + earpieceVol);
            }
            // The flag is raised before the thread starts, otherwise its read loop would exit at
            // once. The thread is started before playback so the recording covers the start of the
            // tone.
            isRecording = true;
            mRecordThread = new AudioRecordThread();
            mRecordThread.start();
            mMediaPlayer.start();
        }
    };

    /**
     * One thread per run; it ends when isRecording is cleared by onCompletion or
     * releasesResources.
     */
    private class AudioRecordThread extends Thread {
        @Override
        public void run() {
            startRecord();
            // Runs only after startRecord returns, that is after the loop ends and the PCM file is
            // closed, and uses the WAV path startRecord chose.
            AudioConvert.pcm2wav(mAudioEncodFilePCM, mAudioEncodFileWAV, 16, 48000, (short) 16);
        }
    }

    /**
     * Each step has its own try block, so a failure in one step does not skip the restoring or
     * stopping done by the others.
     */
    private void releasesResources() {
        LogUtil.v(TAG, "releasesResources");
        try {
            // Reverses the setHeadsetPlugOut(true) made in onCreate for a headset that was
            // connected at start.
            if (isHeadsetPlugIn) {
                TightnessUtil.setHeadsetPlugOut(mAudioManager, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (mMediaPlayer != null) {
                mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // 恢复先前状态
            if (mAudioManager != null) {
                if (mAudioManager.isSpeakerphoneOn()) {
                    mAudioManager.setSpeakerphoneOn(false);
                }
                // Restores normal mode, the volumes saved in onCreate and the "none" test
                // parameter. Nulling mAudioManager makes any repeat call skip this block.
                mAudioManager.setMode(AudioManager.MODE_NORMAL);
                mAudioManager.setStreamVolume(mEarpieceStream, mCurVol, 0);
                mAudioManager.setStreamVolume(mSpeakerStream, mCurVolSpeaker, 0);
                mAudioManager.setParameters("factory_tightness_test=none");
                mAudioManager = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The flag is cleared before join so the read loop can finish; join then also waits
            // for the WAV conversion.
            isRecording = false;
            if (mRecordThread != null) {
                mRecordThread.join();
                mRecordThread = null;
            }
            // startRecord's finally block normally releases and nulls the recorder itself; this
            // block handles one that is still held here.
            if (mAudioRecord != null) {
                mAudioRecord.stop();
                mAudioRecord.release();
                mAudioRecord = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clearing the flag lets the recording thread finish on its own. The level is stored for
     * either run kind, but results are shown only after the blocked run.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        LogUtil.d(TAG, "onCompletion: ------------");
        isRecording = false;
        getTestValue(micType);
        if (isBlockingTest) {
            showTestValue();
        }
    }

    /**
     * Measured levels as returned by the audio parameter; each stays "0" until a run of that kind
     * stores a reading.
     */
    private String mainValue = "0";
    private String mainValueBlock = "0";
    private String subValue = "0";
    private String subValueBlock = "0";
    private String thirdValue = "0";
    private String thirdValueBlock = "0";

    private void showTestValue() {
        if (micType.equals("main")) {
            mTvNoBlock.setText(getResources().getString(R.string.tv_no_block_test_value) + mainValue + "dB");
            mTvBlock.setText(getResources().getString(R.string.tv_block_test_value) + mainValueBlock + "dB");
            // Example: mainValue "30.5" and mainValueBlock "15.2" give a difference of 15.3, which
            // is at least "12", so the run passes. A reading that does not parse counts as 0.
            float difference = getTestValueFloat(mainValue) - getTestValueFloat(mainValueBlock);
            mTvDifference.setText(getResources().getString(R.string.tightness_difference) + getFloatString(difference) + "dB");
            mTvThreshold.setText(getResources().getString(R.string.tightness_threshold) + THRESHOLD_MAIN + "dB");
            if (difference >= getTestValueFloat(THRESHOLD_MAIN)) {
                mTvTestResult.setText("pass");
                testResult = true;
            } else {
                mTvTestResult.setText("fail");
                testResult = false;
            }
        } else if (micType.equals("sub")) {
            mTvNoBlock.setText(getResources().getString(R.string.tv_no_block_test_value) + subValue + "dB");
            mTvBlock.setText(getResources().getString(R.string.tv_block_test_value) + subValueBlock + "dB");
            float difference = getTestValueFloat(subValue) - getTestValueFloat(subValueBlock);
            mTvDifference.setText(getResources().getString(R.string.tightness_difference) + getFloatString(difference) + "dB");
            mTvThreshold.setText(getResources().getString(R.string.tightness_threshold) + THRESHOLD_SUB + "dB");
            if (difference >= getTestValueFloat(THRESHOLD_SUB)) {
                mTvTestResult.setText("pass");
                testResult = true;
            } else {
                mTvTestResult.setText("fail");
                testResult = false;
            }
        } else {
            mTvNoBlock.setText(getResources().getString(R.string.tv_no_block_test_value) + thirdValue + "dB");
            mTvBlock.setText(getResources().getString(R.string.tv_block_test_value) + thirdValueBlock + "dB");
            float difference = getTestValueFloat(thirdValue) - getTestValueFloat(thirdValueBlock);
            mTvDifference.setText(getResources().getString(R.string.tightness_difference) + getFloatString(difference) + "dB");
            mTvThreshold.setText(getResources().getString(R.string.tightness_threshold) + THRESHOLD_THIRD + "dB");
            if (difference >= getTestValueFloat(THRESHOLD_THIRD)) {
                mTvTestResult.setText("pass");
                testResult = true;
            } else {
                mTvTestResult.setText("fail");
                testResult = false;
            }
        }
        // Shows the result panel and clears isBlockingTest, so the next run counts as unblocked
        // again.
        mLinearLayout.setVisibility(View.VISIBLE);
        isBlockingTest = false;
    }

    private String getFloatString(float value) {
        // Keeps one decimal place; for example, 15.34 is shown as "15.3".
        DecimalFormat df = new DecimalFormat("0.0");
        return df.format(value);
    }

    private float getTestValueFloat(String value) {
        // Any parse failure, including null, yields 0, so a missing reading or threshold still
        // gives a comparable number.
        try {
            return Float.parseFloat(value);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Parses the reply by splitting on "=" and then on spaces and keeping the first token. For
     * example, "factory_tightness_test=31.2 0.5" stores "31.2". A null reply, or one without "=",
     * leaves the stored value unchanged.
     */
    private void getTestValue(String micType) {
        testValue = mAudioManager.getParameters("factory_tightness_test");
        LogUtil.d(TAG, "TestValue : " + testValue);
        if (testValue == null) {
            return;
        }
        String[] values = testValue.split("=");
        if (values == null || values.length < 2) {
            return;
        }
        String[] testValues = values[1].split(" ");
        if(testValues == null) {
            return;
        }
        // Unlike showTestValue, this does not clear isBlockingTest, because showTestValue runs
        // after it and needs the flag.
        if (isBlockingTest) {
            if (micType.equals("main")) {
                mainValueBlock = testValues[0];
            } else if (micType.equals("sub")){
                subValueBlock = testValues[0];
            } else {
                thirdValueBlock = testValues[0];
            }
        } else {
            if (micType.equals("main")) {
                mainValue = testValues[0];
            } else if (micType.equals("sub")) {
                subValue = testValues[0];
            } else {
                thirdValue = testValues[0];
            }
        }
    }

    /**
     * Returns true only when Character.isDigit holds for every character; for example, "-1" and
     * "1.5" both give false.
     */
    public static boolean isNumeric(String str) {
        if (str == null) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isDigit(str.charAt(i))) {
            return false ;
            }
        }
        return true;
    }

    /**
     * Runs on AudioRecordThread: it picks the WAV target, opens a mono 16-bit 48000 Hz recorder,
     * and copies samples into the PCM file until isRecording turns false.
     */
    private void startRecord() {
        FileOutputStream fos = null;
        if (micType.equals("main")) {
            if (isBlockingTest) {
                mAudioEncodFileWAV = BLOCKING_RECODER_PATH_MAIN;
            } else {
                mAudioEncodFileWAV = RECODER_PATH_MAIN;
            }
        } else if (micType.equals("sub")){
            if (isBlockingTest) {
                mAudioEncodFileWAV = BLOCKING_RECODER_PATH_SUB;
            } else {
                mAudioEncodFileWAV = RECODER_PATH_SUB;
            }
        } else {
            if (isBlockingTest) {
                mAudioEncodFileWAV = BLOCKING_RECODER_PATH_THIRD;
            } else {
                mAudioEncodFileWAV = RECODER_PATH_THIRD;
            }
        }
        try {
            //根据定义好的几个配置，来获取合适的缓冲大小
            int bufferSize = AudioRecord.getMinBufferSize(sampleRateInHz,
                    mSingleChannelConfig, mAudioFormat);
            // Uses the UNPROCESSED source only when AppFeature.getSolution() equals the checked
            // string; otherwise it uses the plain MIC source.
            if (AppFeature.getSolution().equals("MTK")) {
                mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.UNPROCESSED, sampleRateInHz,
                        mSingleChannelConfig, mAudioFormat, bufferSize);
            } else {
                mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRateInHz,
                        mSingleChannelConfig, mAudioFormat, bufferSize);
            }
            // Deleting the old file means each run's PCM data starts empty rather than containing
            // the previous run.
            File iFile = new File(mAudioEncodFilePCM);
            if (iFile.exists()) {
                iFile.delete();
            }
            fos = new FileOutputStream(iFile);// 建立一个可存取字节的文件
            //开始录制音频
            mAudioRecord.startRecording();
            //定义缓冲
            byte[] buffer = new byte[bufferSize];
            //循环读取数据，写到所创建的文件中
            while (isRecording) {
                //只要还在录制状态，就获取这个时刻，缓冲区中的数据
                int bufferReadResult = mAudioRecord.read(buffer, 0, buffer.length);
                LogUtil.d(TAG, "bufferReadResult:" + bufferReadResult);
                // Writes only the count of bytes that read returned, not the whole buffer.
                fos.write(buffer, 0, bufferReadResult);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Stops and releases the recorder and closes the file whether the loop ended normally
            // or threw, so the converter then reads a closed file.
            try {
                if (mAudioRecord != null) {
                    mAudioRecord.stop();
                    mAudioRecord.release();
                    mAudioRecord = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Registers the receiver for ACTION_HEADSET_PLUG only once, then stores it in the static
     * field.
     */
    private void registerHeadsetPlugReceiver() {
        if (mHeadsetPlugReceiver == null) {
            mHeadsetPlugReceiver = new HeadsetPlugBroadcastReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
            registerReceiver(mHeadsetPlugReceiver, intentFilter);
        }
    }

    private void unRegisterHeadsetPlugReceiver() {
        if (mHeadsetPlugReceiver != null) {
            unregisterReceiver(mHeadsetPlugReceiver);
            mHeadsetPlugReceiver = null;
        }
    }

    /**
     * Only a plug event with a "state" extra of 1 triggers setHeadsetPlugOut(true); any other
     * state, action or a null intent is ignored.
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
            if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                int state = intent.getIntExtra("state", 0);
                LogUtil.d(TAG, "headset plug state: " + state);
                if (state == 1) {
                    try {
                        TightnessUtil.setHeadsetPlugOut(mAudioManager, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
