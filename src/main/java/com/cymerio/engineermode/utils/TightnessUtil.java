/*
 * Runs a factory microphone sealing test: it plays a stored test tone through the speaker or
 * earpiece while recording from the selected microphone or microphones, then reads a measured
 * value back through an audio parameter. startTightnessTest resets the result fields and calls
 * playAudio, which sets the routing and prepares the player asynchronously. The prepared callback
 * raises the volume to maximum and starts an AudioRecordThread; its onStartRecord starts playback,
 * and its loop records for as long as isPlaying stays true. When the completion listener clears
 * isPlaying, onRecordFinshed reads the values, starts ReleaseThread to restore the audio state,
 * sets isComplete and notifies mCompletedLcok, which the caller waits on for at most 5 seconds.
 * The raw PCM is then converted to a WAV whose name carries a code taken from the PCB ID.
 */
package com.cymerio.engineermode.utils;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaRecorder.AudioSource;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.PcbUtils;
import com.cymerio.engineermode.audio.AudioConvert;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

public class TightnessUtil {
	private final String TAG = TightnessUtil.class.getSimpleName();

	/**
	 * Fixed scratch PCM path shared by every mode; each run deletes it, rewrites it, and converts
	 * it to the WAV in mAudioEncodFileWAV.
	 */
	private static final String mAudioEncodFilePCM = "/sdcard/record.pcm";
	/**
	 * Overwritten by AudioRecordThread.run on every run, e.g. "/sdcard/mic_test/" + pcb +
	 * "_fac_main_mic_test.wav" for the "main" mode.
	 */
	private static String mAudioEncodFileWAV = "record.wav";
	private static final String RECOEDE_ROOT_PATH = "/sdcard/mic_test/";
	private static final String RECODER_PATH = "fac_mic_test.wav";
	private static final String RECODER_PATH_MAIN = "fac_main_mic_test.wav";
	private static final String RECODER_PATH_SUB = "fac_sub_mic_test.wav";
	private static final String RECODER_PATH_THIRD = "fac_third_mic_test.wav";
	/**
	 * Tone files that playAudio plays, one per test mode.
	 */
	private static String ROOT_PATH = "/system/res/mic";
	private static String testFilePath = ROOT_PATH + "/mic_test.wav";
	private static String mainTestFilePath = ROOT_PATH + "/main_mic_test.wav";
	private static String subTestFilePath = ROOT_PATH + "/sub_mic_test.wav";
	private static String thirdTestFilePath = ROOT_PATH + "/third_mic_test.wav";

	/**
	 * Capture runs at 48 kHz with 16-bit PCM, in stereo for "main-sub" and in mono for every other
	 * mode; pcm2wav receives the same values so the WAV header matches the data.
	 */
	private static final int sampleRateInHz = 48000;
	private static final int mChannelConfig = AudioFormat.CHANNEL_IN_STEREO;
	private static final int mSingleChannelConfig = AudioFormat.CHANNEL_IN_MONO;
	private static final int mAudioFormat = AudioFormat.ENCODING_PCM_16BIT;

	private Context mContext;
	private AudioManager mAudioManager;

	/**
	 * Both streams are STREAM_VOICE_CALL, so speaker and earpiece are told apart only by
	 * setSpeakerphoneOn (and in-call mode for "sub"), not by the stream.
	 */
	private int mSpeakerStream = AudioManager.STREAM_VOICE_CALL;
	private int mEarpieceStream = AudioManager.STREAM_VOICE_CALL;
	private int mInCallMode = AudioManager.MODE_IN_CALL;
	/**
	 * Captured in the constructor; releaseResource writes the current values back after the test
	 * has forced the maximum.
	 */
	private int mMaxVolSpeaker, mCurVolSpeaker;
	private int mMaxVol, mCurVol;

	private AudioRecord mAudioRecord;
	private MediaPlayer mMediaPlayer;
	private boolean isComplete = false;
	private boolean isHeadsetPlugIn = false;
	private boolean isPlaying = false;
	/**
	 * Shared by the waiting caller and the recording thread, which notifies it once results are
	 * stored.
	 */
	private Object mCompletedLcok = new Object();
	private boolean mRecordReleased = false;
	/**
	 * Static, but every constructor replaces it with a fresh getPcbCode result.
	 */
	private static String mPcb = "";

	public TightnessUtil(Context context) {
		mContext = context;
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		mMaxVolSpeaker = mAudioManager.getStreamMaxVolume(mSpeakerStream);
		mCurVolSpeaker = mAudioManager.getStreamVolume(mSpeakerStream);
		mMaxVol = mAudioManager.getStreamMaxVolume(mEarpieceStream);
		mCurVol = mAudioManager.getStreamVolume(mEarpieceStream);
		mPcb = getPcbCode();
	}

	private String testValue;
	private String mainValue;
	private String subValue;
	private String thirdValue;
	private String micType;

	/**
	 * mict picks the mode: "main-sub", "main" or "sub", and any other string is treated as the
	 * third mic. Blocks the calling thread for up to 5 s and returns the value, "main,sub" for
	 * both, "error" if a value is not numeric, or "error:not completed!" on timeout.
	 */
	public String startTightnessTest(String mict) {
		LogUtil.d(TAG, "startTightnessTest...");
		// Clears only the fields this mode will fill, so a stale value from an earlier run is not
		// returned.
		if (mict.equals("main-sub")) {
			mainValue = "";
			subValue = "";
		} else if (mict.equals("main")) {
			mainValue = "";
		} else if (mict.equals("sub")) {
			subValue = "";
		} else {
			thirdValue = "";
		}

		micType = mict;
		isComplete = false;
		playAudio(mict, mCompletedLcok, new OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				LogUtil.d(TAG, "onPrepared...");
				// playAudio has already set the speakerphone; this choice only selects which saved
				// maximum is applied.
				if (mAudioManager.isSpeakerphoneOn()) {
					mAudioManager.setStreamVolume(mSpeakerStream, mMaxVolSpeaker, 0);
					int curVolSpeaker = mAudioManager.getStreamVolume(mSpeakerStream);
					LogUtil.d(TAG, "speaker mode vol:" + curVolSpeaker);
				} else {
					mAudioManager.setStreamVolume(mEarpieceStream, mMaxVol, 0);
					int mReceiverVol = mAudioManager.getStreamVolume(mEarpieceStream);
					LogUtil.d(TAG, "earpiece mode vol:" + mReceiverVol);
				}
				// Recording starts only after the player is prepared, so that capture and playback
				// overlap.
				new AudioRecordThread() {
					@Override
					void onRecordFinshed() {
						// Storing the values and setting isComplete under the lock before
						// notifyAll means the woken caller sees them.
						synchronized (mCompletedLcok) {
							getTestValue(micType);
							// Restores routing and volumes on its own thread while this thread
							// goes on to the WAV conversion.
							new ReleaseThread().start();
							isComplete = true;
							mCompletedLcok.notifyAll();
						}
					}

					@Override
					void onStartRecord() {
						LogUtil.d(TAG, "onStartRecord...");
						// Must be true before run reaches its read loop, or the loop would exit at
						// once; onCompletion clears it.
						isPlaying = true;
						mMediaPlayer.start();
					}
				}.start();
			}
		}, new OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				LogUtil.d(TAG, "onCompletion...");
				isPlaying = false;
			}
		});

		try {
			LogUtil.d(TAG, "mCompletedLcok...wait!!");
			synchronized (mCompletedLcok) {
				// Returns early on notifyAll; after 5000 ms without one, isComplete is still false
				// and the method reports not completed.
				mCompletedLcok.wait(5000);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		LogUtil.d(TAG, "mCompletedLcok...finished!!");
		if (!isComplete) {
			return "error:not completed!";
		}
		
		// E.g. "main-sub" with mainValue "12.5" and subValue "13" returns "12.5,13".
		if (micType.equals("main-sub")) {
			if (isNumeric(mainValue) && isNumeric(subValue)) {
				return mainValue + "," + subValue;
			} else {
				return "error";
			}
		} else if (micType.equals("main")) {
			if (isNumeric(mainValue)) {
				return mainValue;
			} else {
				return "error";
			}
		} else if (micType.equals("sub")) {
			if (isNumeric(subValue)) {
				return subValue;
			} else {
				return "error";
			}
		} else {
			if (isNumeric(thirdValue)) {
				return thirdValue;
			} else {
				return "error";
			}
		}

	}

	/**
	 * Passes only digits and dots: "12.5" is true, "-3" and null are false.
	 */
	public boolean isNumeric(String str) {
		LogUtil.d(TAG, "isNumeric: " + str);
		if (str == null) {
			return false;
		}
		for (int i = 0; i < str.length(); i++) {
			if (!Character.isDigit(str.charAt(i)) && str.charAt(i) != '.') {
				return false;
			}
		}
		return true;
	}

	/**
	 * Undoes playAudio. It reports the headset connected again if one was plugged in, then stops
	 * and frees the player and recorder, and resets the mode, volumes and the
	 * factory_tightness_test parameter to "none".
	 */
	private void releaseResource() {
		LogUtil.d(TAG, "releaseResource begin");
		if (isHeadsetPlugIn) {
			try {
				setHeadsetPlugOut(mAudioManager, false);
			} catch (Exception e1) {
				e1.printStackTrace(); 
			}
		}

		if (mMediaPlayer != null) {
			LogUtil.d(TAG, "mMediaPlayer.stop...");
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		if (mAudioRecord != null) {
			LogUtil.d(TAG, "mAudioRecord.stop...");
			mAudioRecord.stop();
			mAudioRecord.release();
			mAudioRecord = null;
			mRecordReleased = true;
		}
		if (mAudioManager != null) {
			if (mAudioManager.isSpeakerphoneOn()) {
				mAudioManager.setSpeakerphoneOn(false);
			}
			mAudioManager.setMode(AudioManager.MODE_NORMAL);
			mAudioManager.setStreamVolume(mEarpieceStream, mCurVol, 0);
			mAudioManager.setStreamVolume(mSpeakerStream, mCurVolSpeaker, 0);
			mAudioManager.setParameters("factory_tightness_test=none");
		}
		LogUtil.d(TAG, "releaseResource end");
	}

	/**
	 * Frees the player and nulls it before releaseResource, so releaseResource skips stop() on a
	 * player that never reached a prepared state.
	 */
	private void releaseFailedPlayback() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		releaseResource();
	}

	private class ReleaseThread extends Thread {
		@Override
		public void run() {
			super.run();
			releaseResource();
		}
	}

	/**
	 * The "sub" mode uses in-call mode with the speakerphone off (the earpiece); every other mode
	 * uses the speakerphone. Each branch passes the mode to the audio layer through
	 * factory_tightness_test before preparing the matching tone file.
	 */
	private void playAudio(String micType, Object mCompletedLcok, OnPreparedListener onPreparedListener,
			OnCompletionListener onCompletionListener) {
		LogUtil.d(TAG, "playAudio... ");
		LogUtil.d(TAG, "micType: " + micType);
		
		// Remembered so that releaseResource reconnects the headset only if it was plugged in
		// here.
		isHeadsetPlugIn = mAudioManager.isWiredHeadsetOn();

		// Reports the wired headset as removed so the tone is not routed to it.
		if (isHeadsetPlugIn) {
			try {
				setHeadsetPlugOut(mAudioManager, true);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

		if (micType.equals("main-sub")) {
			mAudioManager.setParameters("factory_tightness_test=main-sub");
			mAudioManager.setSpeakerphoneOn(true);
			try {
				mMediaPlayer = new MediaPlayer();
				mMediaPlayer.reset();
				mMediaPlayer.setAudioStreamType(mSpeakerStream);
				mMediaPlayer.setDataSource(testFilePath);
				mMediaPlayer.setOnPreparedListener(onPreparedListener);
				mMediaPlayer.setOnCompletionListener(onCompletionListener);
				mMediaPlayer.prepareAsync();
			} catch (Exception e) {
				LogUtil.e(TAG, "error: " + e.getMessage(), e);
				releaseFailedPlayback();
			}
		} else if (micType.equals("main")) {
			mAudioManager.setParameters("factory_tightness_test=main");
			mAudioManager.setSpeakerphoneOn(true);
			try {
				mMediaPlayer = new MediaPlayer();
				mMediaPlayer.reset();
				mMediaPlayer.setAudioStreamType(mSpeakerStream);
				mMediaPlayer.setDataSource(mainTestFilePath);
				mMediaPlayer.setOnPreparedListener(onPreparedListener);
				mMediaPlayer.setOnCompletionListener(onCompletionListener);
				mMediaPlayer.prepareAsync();
			} catch (Exception e) {
				LogUtil.e(TAG, "error: " + e.getMessage(), e);
				releaseFailedPlayback();
			}

		} else if (micType.equals("sub")) {
			mAudioManager.setParameters("factory_tightness_test=sub");
			// Only the earpiece mode switches to in-call mode; releaseResource sets MODE_NORMAL
			// again.
			mAudioManager.setMode(mInCallMode);
			mAudioManager.setSpeakerphoneOn(false);
			try {
				mMediaPlayer = new MediaPlayer();
				mMediaPlayer.reset();
				mMediaPlayer.setAudioStreamType(mEarpieceStream);
				mMediaPlayer.setDataSource(subTestFilePath);
				mMediaPlayer.setOnPreparedListener(onPreparedListener);
				mMediaPlayer.setOnCompletionListener(onCompletionListener);
				mMediaPlayer.prepareAsync();
			} catch (Exception e) {
				LogUtil.e(TAG, "error: " + e.getMessage(), e);
				releaseFailedPlayback();
			}
		} else {
			mAudioManager.setParameters("factory_tightness_test=third");
			mAudioManager.setSpeakerphoneOn(true);
			try {
				mMediaPlayer = new MediaPlayer();
				mMediaPlayer.reset();
				mMediaPlayer.setAudioStreamType(mSpeakerStream);
				mMediaPlayer.setDataSource(thirdTestFilePath);
				mMediaPlayer.setOnPreparedListener(onPreparedListener);
				mMediaPlayer.setOnCompletionListener(onCompletionListener);
				mMediaPlayer.prepareAsync();
			} catch (Exception e) {
				LogUtil.e(TAG, "error: " + e.getMessage(), e);
				releaseFailedPlayback();
			}
		}

	}

	/**
	 * Parses a reply such as "factory_tightness_test=12.5 13": it takes the text after '=' and
	 * splits it on spaces, so "main-sub" gets main "12.5" and sub "13", while single modes take
	 * the first token.
	 */
	private void getTestValue(String micType) {

		LogUtil.d(TAG, "getTestValue-micType: " + micType);
		testValue = mAudioManager.getParameters("factory_tightness_test");
		LogUtil.d(TAG, "TestValue : " + testValue);
		String[] mTestValue = null;
		if (testValue != null) {
			mTestValue = testValue.split("=")[1].split(" ");
		}

		if (micType.equals("main-sub")) {
			mainValue = mTestValue[0];
			subValue = mTestValue[1];
		} else if (micType.equals("main")) {
			mainValue = mTestValue[0];
		} else if (micType.equals("sub")) {
			subValue = mTestValue[0];
		} else {
			thirdValue = mTestValue[0];
		}

		return;
	}

	private void startRecord(Object object) {
		LogUtil.d(TAG, "startRecord...");
	}

	/**
	 * Records from the microphone into the PCM file while isPlaying is true; the anonymous
	 * subclass supplies the start-playback and finished callbacks.
	 */
	abstract class AudioRecordThread extends Thread {
		abstract void onStartRecord();

		abstract void onRecordFinshed();

		Object mLock = null;

		@Override
		public void run() {
			LogUtil.d(TAG, "AudioRecordThread run...");

			// The PCB code is "null" when getPcbCode cannot derive one, giving e.g.
			// "/sdcard/mic_test/null_fac_mic_test.wav".
			if (micType.equals("main-sub")) {
				mAudioEncodFileWAV = RECOEDE_ROOT_PATH + mPcb + "_" + RECODER_PATH;
			} else if (micType.equals("main")) {
				mAudioEncodFileWAV = RECOEDE_ROOT_PATH + mPcb + "_" + RECODER_PATH_MAIN;
			} else if (micType.equals("sub")) {
				mAudioEncodFileWAV = RECOEDE_ROOT_PATH + mPcb + "_" + RECODER_PATH_SUB;
			} else {
				mAudioEncodFileWAV = RECOEDE_ROOT_PATH + mPcb + "_" + RECODER_PATH_THIRD;
			}

			FileOutputStream fos = null;
			LogUtil.d(TAG, "AudioRecordThread begin try...");
			try {
				int minBufferSize;
				if (micType.equals("main-sub")) {
					// The buffer uses the minimum size for the chosen channel layout; the same
					// size is used for each read below.
					minBufferSize = AudioRecord.getMinBufferSize(sampleRateInHz, mChannelConfig, mAudioFormat);
					// The solution string picks the UNPROCESSED source for one platform and the
					// plain MIC source otherwise.
					if (AppFeature.getSolution().equals("MTK")) {
						mAudioRecord = new AudioRecord(AudioSource.UNPROCESSED, sampleRateInHz,
								mChannelConfig, mAudioFormat, minBufferSize);
					} else {
						mAudioRecord = new AudioRecord(AudioSource.MIC, sampleRateInHz,
								mChannelConfig, mAudioFormat, minBufferSize);
					}
				} else {
					minBufferSize = AudioRecord.getMinBufferSize(sampleRateInHz, mSingleChannelConfig, mAudioFormat);
					if (AppFeature.getSolution().equals("MTK")) {
						mAudioRecord = new AudioRecord(AudioSource.UNPROCESSED, sampleRateInHz,
								mSingleChannelConfig, mAudioFormat, minBufferSize);
					} else {
						mAudioRecord = new AudioRecord(AudioSource.MIC, sampleRateInHz,
								mSingleChannelConfig, mAudioFormat, minBufferSize);
					}
				}
				
				LogUtil.d(TAG, "AudioRecordThread new File...");
				File iFile = new File(mAudioEncodFilePCM);
				if (iFile.exists()) {
					iFile.delete();
				}

				fos = new FileOutputStream(iFile);

				LogUtil.d(TAG, "AudioRecordThread onStartRecord...");
				// Playback starts and isPlaying becomes true before recording starts, so the loop
				// below runs while the tone plays.
				onStartRecord();

				mAudioRecord.startRecording();

				byte[] audioData = new byte[minBufferSize];
				// Ends after the read in progress when onCompletion clears isPlaying.
				while (isPlaying) {
					int readResult = mAudioRecord.read(audioData, 0, audioData.length);
					LogUtil.d(TAG, "bufferReadResult:" + readResult);
					fos.write(audioData, 0, readResult);
				}

			} catch (Exception e) {
				e.printStackTrace();

			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			// Results are stored and the caller is woken before the WAV conversion, so the
			// conversion adds nothing to the caller's wait.
			onRecordFinshed();
			if (micType.equals("main-sub")) {
				AudioConvert.pcm2wav(mAudioEncodFilePCM, mAudioEncodFileWAV, mChannelConfig, sampleRateInHz,
						(short) 16);
			} else {
				AudioConvert.pcm2wav(mAudioEncodFilePCM, mAudioEncodFileWAV, mSingleChannelConfig, sampleRateInHz,
						(short) 16);
			}

		}
	}

	/**
	 * For an ID longer than 15 characters, returns the 10 characters at indices 4 to 13; e.g. a
	 * 20-character ID gives substring(4, 14). Otherwise it returns "null".
	 */
	private String getPcbCode( ) {
		LogUtil.d(TAG, "getPcbCode...");
		String mPcbId = new PcbUtils().getPcbId( );
		String mPcb = "";

		if(mPcbId == null || "null".equals(mPcbId) || mPcbId.length( ) <= 15) {
			mPcb = "null";
		} else {
			mPcb = mPcbId.substring(4, 14);
		}
		LogUtil.d(TAG, "getPcbCode, pcb = " + mPcb);

		return mPcb;
	}

	/**
	 * Calls AudioManager.setWiredDeviceConnectionState by reflection to report a wired device as
	 * disconnected (out true, state 0) or connected (state 1). A reconnect is skipped when the
	 * driver state file reads "0" twice. The state value "2" selects one device-type argument, and
	 * any other value sends two others.
	 */
	public static void setHeadsetPlugOut(AudioManager audioManager, boolean out) throws Exception {
		if (audioManager == null) {
			return;
		}
		String headsetState = "/sys/bus/platform/drivers/Accdet_Driver/state";
		String state = AppFeature.readFileByLine(headsetState);
		String tag = "setHeadsetPlugOut";
		String info = "";
		LogUtil.d(tag, "setHeadsetPlugOut:" + out + ", driverState = " + state);
		/**
		 * state = "0" 表示耳机已拔
		 */
		if(!out && "0".equals(state)) {
			state = AppFeature.readFileByLine(headsetState);
			if("0".equals(state)) {
				LogUtil.d(tag, "Headset already PlugOut, don't setWiredDeviceConnectionState");
				return;
			}
		}
		// Looked up by reflection because this method is not in the public SDK.
		Class cls = Class.forName("android.media.AudioManager");
		Method method = cls.getDeclaredMethod("setWiredDeviceConnectionState", new Class[] {
				int.class, int.class, String.class, String.class });
		if("2".equals(state)) {
			method.invoke(audioManager, new Object[] { 8, out ? 0 : 1, info, "h2w" });
		} else {
			method.invoke(audioManager, new Object[] { 4, out ? 0 : 1, info, "h2w" });
			method.invoke(audioManager, new Object[] { -2147483632, out ? 0 : 1, info, "h2w" });
		}
	}
}
