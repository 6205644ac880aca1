/*
 * Runs a two-mode audio loopback test, switching between a send test and a receive test driven by
 * SoundTest. While a test runs, the phone's ringer, dial tones, sound effects and lock-screen
 * sounds are silenced, and they are restored afterwards. Button clicks and lifecycle callbacks
 * hand Runnables to a cached thread pool. Each Runnable holds the static mObject lock, so audio
 * steps run one at a time even across instances, then posts to mHandler. On the main thread,
 * mHandler dismisses the progress dialog and, for message 1, finishes the activity.
 */
package com.cymerio.engineermode.audio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Toast;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.verifytest.aqc.AqcVerifyTest;
import com.cymerio.engineermode.verifytest.interference.TwoButtonDialogUtils;
import com.cymerio.engineermode.verifytest.interference.TwoButtonDialogUtils.OnDialogClicked;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ElectricSoundTest extends Activity
{

    /**
     * Background executor for all SoundTest calls, so the UI thread never blocks on audio setup or
     * teardown.
     */
    private ExecutorService threadPool;

	private final String TAG = "ElectricSoundTest:";

	private Button mSendButton;
	private Button mReceiveButton;
	private AudioManager mAudioManager;
	private SoundTest soundTest;
	
	/**
	 * Static lock shared by every instance, so a new instance's start cannot interleave with an
	 * old instance's exit.
	 */
	private static Object mObject = null;
	/**
	 * Static flag, set after any start and cleared by exitTest; onDestroy reads it to decide
	 * whether teardown is still pending.
	 */
	private static boolean isTesting = false;
	/**
	 * Values read by saveSoundSetting and written back by restoreSounSetting; a setting is
	 * restored only if it was 1 when saved.
	 */
	private int mRingerMode;
	private int mOldDtmfTone;
	private int mOldSoundEffect;
	private int mOldLockScreenSound;
	
	private int mDtmfTone;
	private ProgressDialog mProgressDialog;
	/**
	 * Marks that exitTest has not yet been scheduled; onPause and the back key clear it first, so
	 * teardown is queued once.
	 */
	boolean loopback_need_close = false;
	/**
	 * True only in the instance that claimed AppFeature.LOOPBACK_IS_OPENED, so a rejected second
	 * instance never runs exitTest.
	 */
	private boolean mOwnsLoopback = false;
	/**
	 * Created during construction on the main thread, so handleMessage runs there; what 0 only
	 * dismisses the dialog, while what 1 also finishes.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if(mProgressDialog != null) {
				LogUtil.d(TAG, "mProgressDialog.dismiss()");
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			if(msg.what == 1) {
				LogUtil.d(TAG, "finish()");
				finish();
			}
		};
	};
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

               // In AQC mode, this flag lets the Home key reach onKeyUp, where it opens the exit
               // dialog.
               if (getIntent().getBooleanExtra("is_aqc_testing", false)) {
                       getWindow().addPrivateFlags(AppFeature.FLAG_HOMEKEY_DISPATCHED);
               }

        setContentView(R.layout.electric_sound_test_activity);
        LogUtil.d(TAG, "onCreate()");
        // The lock is created once per process and kept for later instances.
        if(mObject == null) {
        	LogUtil.d(TAG, "create mObject");
        	mObject = new Object(); 
        }
        threadPool = Executors.newCachedThreadPool();

        mSendButton = (Button) findViewById(R.id.electric_sound_send_button);
		mSendButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				// Enabled state records the running test: a disabled button means its test is
				// active. exitTest relies on this to choose which test to stop.
				mReceiveButton.setEnabled(true);
				mReceiveButton.setTextColor(Color.WHITE);
				mReceiveButton.setBackgroundColor(Color.DKGRAY);
				mSendButton.setEnabled(false);
				mSendButton.setTextColor(Color.WHITE);
				mSendButton.setBackgroundColor(Color.GRAY);
				showProgressDialog();
				threadPool.execute(startSendTest);
			}
		});

        mReceiveButton = (Button) findViewById(R.id.electric_sound_receive_button);
		mReceiveButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The receive test needs a wired headset; without one, a toast is shown and the
				// buttons and test stay unchanged.
				if(!mAudioManager.isWiredHeadsetOn()) {
					Toast.makeText(ElectricSoundTest.this, R.string.hifi_plug_headset, Toast.LENGTH_SHORT).show();
				}else {

					mReceiveButton.setEnabled(false);
					mReceiveButton.setTextColor(Color.WHITE);
					mReceiveButton.setBackgroundColor(Color.GRAY);
					mSendButton.setEnabled(true);
					mSendButton.setTextColor(Color.WHITE);
					mSendButton.setBackgroundColor(Color.DKGRAY);
					showProgressDialog();
					threadPool.execute(startReceiveTest);
				}
				
			}
		});

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        soundTest = new SoundTest();

        // This check runs after the listeners are set, but they can only fire once onCreate has
        // returned.
        if (mAudioManager == null) {
        	LogUtil.d(TAG, "mAudioManager is null");
    		finish();
    		return;
        }else {
        	LogUtil.d(TAG, "startSendTestFirst().start()");
        }

		// Initial state: send is disabled because startSendTestFirst is about to start the send
		// test.
		mReceiveButton.setEnabled(true);
		mReceiveButton.setTextColor(Color.WHITE);
		mReceiveButton.setBackgroundColor(Color.DKGRAY);
		mSendButton.setEnabled(false);
		mSendButton.setTextColor(Color.WHITE);
		mSendButton.setBackgroundColor(Color.GRAY);
        View mView = findViewById(R.id.electric_sound_view);
        mView.setBackgroundColor(Color.GRAY);
		showProgressDialog();
        
        // Process-wide guard: if another instance holds the loopback, this one finishes without
        // touching audio or settings.
        if (AppFeature.LOOPBACK_IS_OPENED) {
            LogUtil.i(TAG, "loopback is opening!");
            Toast.makeText(this, R.string.loopback_is_opening, Toast.LENGTH_LONG).show();
            finish();
        } else {
            AppFeature.LOOPBACK_IS_OPENED = true;
            loopback_need_close = true;
            mOwnsLoopback = true;
            threadPool.execute(startSendTestFirst);
        }
    }
    
    @Override
    protected void onPause()
    {
    	super.onPause();
    	LogUtil.d(TAG, "onPause().loopback_need_close:" + loopback_need_close);
    	// Leaving the activity ends the test, and exitTest finishes it once teardown completes.
    	if (loopback_need_close) {
    		loopback_need_close = false;
    		threadPool.execute(exitTest);
    	}
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        LogUtil.d(TAG, "onDestroy()");
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    	// onPause normally schedules teardown, so this runs exitTest again only if a test still
    	// reports running for the owning instance.
    	if(isTesting && mOwnsLoopback) {
    		threadPool.execute(exitTest);
    	}
        // shutdown still lets already-queued tasks such as exitTest run; it only rejects new ones.
        threadPool.shutdown();
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are swallowed so they cannot change levels during the test; onKeyUp gives
        // them their AQC meaning.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ) {
            // In AQC mode, volume down reports this test by class name, and volume up reports
            // "previous"; both return RESULT_OK and finish.
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                if (getIntent().getBooleanExtra("is_aqc_testing", false)) {
                    Intent intent = new Intent(this, AqcVerifyTest.class);
                    intent.putExtra("aqc_result", this.getClass().getSimpleName());
                    setResult(RESULT_OK, intent);
                    finish();
                }
            } else {
                if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                    if (getIntent().getBooleanExtra("is_aqc_testing", false)) {
                        Intent intent = new Intent(this, AqcVerifyTest.class);
                        intent.putExtra("aqc_result", "previous");
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            // In AQC mode, Back and Home ask for confirmation; finishing then goes through
            // onPause, which stops the test.
            if (getIntent().getBooleanExtra("is_aqc_testing", false)) {
				TwoButtonDialogUtils.showDialogCustom(ElectricSoundTest.this,
						R.string.dialog_exit, R.string.test_running,
						new OnDialogClicked() {
							public void onPositiveClicked() {
								finish();
							}

							public void onNegativeClicked() {
							}
						});
                return true;
            } else {
                // Outside AQC mode, Back first schedules teardown behind a progress dialog;
                // exitTest then finishes the activity through message 1.
                if (keyCode == KeyEvent.KEYCODE_BACK && loopback_need_close) {
                    loopback_need_close = false;
                    LogUtil.d(TAG, "KeyEvent.KEYCODE_BACK");
                    showProgressDialog();
                    threadPool.execute(exitTest);
                    return true;
                }
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Each call creates a new dialog and overwrites the field; only the latest one is dismissed by
     * mHandler or onDestroy.
     */
    private void showProgressDialog() {
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getString(R.string.processing));
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}
    
    /**
     * Records the ringer mode and forces silent mode. Each of three settings is read with 0 as
     * default and switched off only if it was 1, so the test audio is not mixed with system
     * sounds.
     */
    private void saveSoundSetting() {
    	LogUtil.d(TAG, "saveSoundSetting() begin");
    	mRingerMode = mAudioManager.getRingerMode();
    	mAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
    	
    	mOldDtmfTone = Settings.System.getInt(getContentResolver(),
                Settings.System.DTMF_TONE_WHEN_DIALING, 0);
    	mOldSoundEffect = Settings.System.getInt(getContentResolver(),
                Settings.System.SOUND_EFFECTS_ENABLED, 0);
    	mOldLockScreenSound = Settings.System.getInt(getContentResolver(),
                Settings.System.LOCKSCREEN_SOUNDS_ENABLED, 0);
    	
		if(mOldDtmfTone == 1) {
			Settings.System.putInt(getContentResolver(),
	                Settings.System.DTMF_TONE_WHEN_DIALING, 0);
		}
		if(mOldSoundEffect == 1) {
			mAudioManager.unloadSoundEffects();
			Settings.System.putInt(getContentResolver(),
	                Settings.System.SOUND_EFFECTS_ENABLED, 0);
		}
		if(mOldLockScreenSound == 1) {
			Settings.System.putInt(getContentResolver(),
	                Settings.System.LOCKSCREEN_SOUNDS_ENABLED, 0);
		}
		LogUtil.d(TAG, "saveSoundSetting() end");
    }
    
    /**
     * Sets back the saved ringer mode and re-enables only the settings saved as 1. For example,
     * dial tones saved as 0 stay untouched.
     */
    private void restoreSounSetting() {
    	LogUtil.d(TAG, "restoreSounSetting() begin");
    	mAudioManager.setRingerMode(mRingerMode);
		if(mOldDtmfTone == 1) {
			Settings.System.putInt(getContentResolver(),
	                Settings.System.DTMF_TONE_WHEN_DIALING, 1);
		}
		if(mOldSoundEffect == 1) {
			mAudioManager.loadSoundEffects();
			Settings.System.putInt(getContentResolver(),
	                Settings.System.SOUND_EFFECTS_ENABLED, 1);
		}
		if(mOldLockScreenSound == 1) {
			Settings.System.putInt(getContentResolver(),
	                Settings.System.LOCKSCREEN_SOUNDS_ENABLED, 1);
		}
		LogUtil.d(TAG, "restoreSounSetting() end");
    }

    /**
     * First start from onCreate: saves and mutes sound settings once, then starts the send test.
     * The later toggles skip the save, so only one saved state exists.
     */
    Runnable startSendTestFirst = new Runnable() {
		public void run() {
			synchronized (mObject) {
				saveSoundSetting();
				LogUtil.d(TAG, "startSendTest() begin");
				soundTest.startSendTest();
				isTesting = true;
				LogUtil.d(TAG, "startSendTest() end");
				mHandler.sendEmptyMessage(0);
			}
		}
	};

	/**
	 * Switches from receive to send: the receive test stops before the send test starts, under the
	 * same lock.
	 */
	Runnable startSendTest = new Runnable() {
		public void run() {
				synchronized (mObject) {
				LogUtil.d(TAG, "exitReceiveTest() begin");
				soundTest.exitReceiveTest();
				LogUtil.d(TAG, "exitReceiveTest() end");
				LogUtil.d(TAG, "startSendTest() begin");
				soundTest.startSendTest();
				isTesting = true;
				LogUtil.d(TAG, "startSendTest() end");
				mHandler.sendEmptyMessage(0);
			}
		}
	};
	
	/**
	 * Mirror of startSendTest, stopping the send test before starting the receive test.
	 */
	Runnable startReceiveTest = new Runnable() {
		public void run() {
			synchronized (mObject) {
				LogUtil.d(TAG, "exitSendTest() begin");
				soundTest.exitSendTest();
				LogUtil.d(TAG, "exitSendTest() end");
				LogUtil.d(TAG, "startReceiveTest() begin");
				soundTest.startReceiveTest();
				isTesting = true;
				LogUtil.d(TAG, "startReceiveTest() end");
				mHandler.sendEmptyMessage(0);
			}
		}
	};
	
	/**
	 * Teardown shared by onPause, the back key and onDestroy. It stops whichever test the button
	 * states mark as running, clears isTesting, waits 200 ms, restores settings, releases the
	 * loopback flag and asks mHandler to finish.
	 */
	Runnable exitTest = new Runnable() {
		public void run() {
			synchronized (mObject) {
				// With send disabled (the state after onCreate or a send click), exitSendTest
				// runs; with receive disabled, exitReceiveTest runs.
				if(!mSendButton.isEnabled()) {
					LogUtil.d(TAG, "exitSendTest() begin");
					soundTest.exitSendTest();
					LogUtil.d(TAG, "exitSendTest() end");
				}else if(!mReceiveButton.isEnabled()){
					LogUtil.d(TAG, "exitReceiveTest() begin");
					soundTest.exitReceiveTest();
					LogUtil.d(TAG, "exitReceiveTest() end");
				}
				isTesting = false;
				try {
					Thread.sleep(200);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				restoreSounSetting();
            // Releasing the flag inside the lock lets a later instance claim the loopback only
            // after settings are restored.
            AppFeature.LOOPBACK_IS_OPENED = false;
				mHandler.sendEmptyMessage(1);
			}
		}
	};
}
