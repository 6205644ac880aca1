/*
 * Runs the main echo loopback test through SoundTest while the activity is in the foreground.
 * onResume takes the shared AppFeature.LOOPBACK_IS_OPENED flag and queues a start, and onPause
 * queues the matching exit. Both run on one single-thread executor under the static lock mObject,
 * so a start after a quick pause and resume waits for the earlier exit. The start saves and
 * silences the ringer and three sound settings, and the exit puts them back and then has the main
 * thread clear the flag once no start is left. When launched for AQC testing, the volume keys send
 * a result to AqcVerifyTest, and Back or Home ask before leaving.
 */
package com.cymerio.engineermode.audio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.verifytest.aqc.AqcVerifyTest;
import com.cymerio.engineermode.verifytest.interference.TwoButtonDialogUtils;

public class MainEchoTest extends Activity {
    private final String TAG = "MainEchoTestScreen:";
    /**
     * -1 means nothing has been saved yet; the exit leaves the ringer alone in that case.
     */
    private int mRingerMode = -1;
    private int mOldDtmfTone = -1;
    private int mOldSoundEffect = -1;
    private int mOldLockScreenSound = -1;
    private Handler mHandler;
    private AudioManager mAudioManager;
    private ProgressDialog mProgressDialog;
    private SoundTest soundTest;

    private static Object mObject = null;
    /**
     * Runs start and exit one after another, in the order they were asked for.
     */
    private static final ExecutorService sEchoExecutor = Executors.newSingleThreadExecutor();
    /**
     * Starts whose exit has not yet given the flag back; main thread only. While it is above 0 the
     * set flag is this screen's own, and the queued exit runs before a new start.
     */
    private static int sOpenCount = 0;
    boolean loopback_need_close = false;

    public MainEchoTest(){
        // Bound to the main thread; any message only dismisses the progress dialog.
        mHandler = new Handler(){
            public void handleMessage(Message msg){
                if(mProgressDialog != null){
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
            }
        };
    }

    Runnable startMainEchoTest = new Runnable() {
        public void run() {
            // Saving settings and starting the test both happen under the lock, so a queued exit
            // sees saved values that are complete.
            synchronized(mObject) {
                mRingerMode = mAudioManager.getRingerMode();
                mAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                mOldDtmfTone = Settings.System.getInt(getContentResolver(), "dtmf_tone", 0);
                mOldSoundEffect = Settings.System.getInt(getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED, 0);
                mOldLockScreenSound = Settings.System.getInt(getContentResolver(), Settings.System.LOCKSCREEN_SOUNDS_ENABLED, 0);
                if (mOldDtmfTone == 1) {
                    Settings.System.putInt(getContentResolver(), "dtmf_tone", 0);
                }
                if (mOldSoundEffect == 1) {
                    mAudioManager.unloadSoundEffects();
                    Settings.System.putInt(getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED, 0);
                }
                if (mOldLockScreenSound == 1) {
                    Settings.System.putInt(getContentResolver(), Settings.System.LOCKSCREEN_SOUNDS_ENABLED, 0);
                }
                LogUtil.d(TAG, "startMainEchoTest() begin");
                soundTest.startMainEchoTest();
                LogUtil.d(TAG, "startMainEchoTest() end");
                // Dismisses the dialog once the start has returned.
                mHandler.sendEmptyMessage(0);
            }
        }
    };

    Runnable exitMainEchoTest = new Runnable() {
        public void run() {
            synchronized(mObject) {
                // Runs only if onResume created both objects. The flag is given back only after
                // the restore.
                if (soundTest != null  && mAudioManager != null) {
                    LogUtil.d(TAG, "exitMainEchoTest() begin");
                    soundTest.exitMainEchoTest();
                    LogUtil.d(TAG, "exitMainEchoTest() end");
                    if (mRingerMode != -1) {
                        mAudioManager.setRingerMode(mRingerMode);
                    }
                    if (mOldDtmfTone == 1) {
                        Settings.System.putInt(getContentResolver(), "dtmf_tone", 1);
                    }
                    if (mOldSoundEffect == 1) {
                        mAudioManager.loadSoundEffects();
                        Settings.System.putInt(getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED, 1);
                    }
                    if (mOldLockScreenSound == 1) {
                        Settings.System.putInt(getContentResolver(), Settings.System.LOCKSCREEN_SOUNDS_ENABLED, 1);
                    }
                    // Posting keeps every change to sOpenCount on the main thread instead of this
                    // executor thread.
                    mHandler.post(releaseLoopback);
                }
            }
        }
    };

    Runnable releaseLoopback = new Runnable() {
        public void run() {
            // Example: resume sets the count to 1, pause queues an exit, and a fast resume makes
            // it 2. That exit brings the count to 1 and leaves the flag set for the new start, and
            // the next exit brings it to 0 and clears it.
            if (--sOpenCount == 0) {
                AppFeature.LOOPBACK_IS_OPENED = false;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.main_echo);
        LogUtil.d(TAG, "onCreate()");
        if (getIntent().getBooleanExtra("is_aqc_testing",false)) {
            // private window flag applied while running under AQC testing
            getWindow().addPrivateFlags(AppFeature.FLAG_HOMEKEY_DISPATCHED);
        }
        // Lets the test screen show over the lock screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        if (mObject == null) {
            LogUtil.d(TAG, "create mObject");
            mObject = new Object();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.d(TAG, "onResume()");
        mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        soundTest = new SoundTest();
        if (soundTest == null  || mAudioManager == null) {
            LogUtil.d(TAG,"soundTest or mAudioManager is null");
            finish();
        }
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.processing));
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();

        // If the flag is set while the count is 0, another screen holds the loopback, so this one
        // shows a toast and finishes. loopback_need_close stays false, so onPause queues no exit.
        if (AppFeature.LOOPBACK_IS_OPENED && sOpenCount == 0) {
            LogUtil.i(TAG,"loopback is opening!");
            Toast.makeText(MainEchoTest.this,
                    R.string.loopback_is_opening, Toast.LENGTH_LONG).show();
            finish();
        } else {
            AppFeature.LOOPBACK_IS_OPENED = true;
            sOpenCount++;
            loopback_need_close = true;
            sEchoExecutor.execute(startMainEchoTest);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.d(TAG, "onPause()");
        // The dialog may be dismissed before the start returns, and the handler's later message
        // then finds null and does nothing.
        if(mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        if (loopback_need_close) {
            loopback_need_close = false;
            // Queued behind any pending start, so the exit never runs before the start it undoes.
            sEchoExecutor.execute(exitMainEchoTest);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed on key-down; any action for them happens on key-up.
        switch(keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch(keyCode) {
            // Under AQC testing, volume down returns the result "MainEchoTest" and volume up
            // returns "previous", both with RESULT_OK. Outside AQC testing, both keys are consumed
            // with no action.
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (getIntent().getBooleanExtra("is_aqc_testing",false)) {
                    Intent intent = new Intent(this, AqcVerifyTest.class);
                    intent.putExtra("aqc_result", "MainEchoTest");
                    this.setResult(RESULT_OK, intent);
                    this.finish();
                }
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (getIntent().getBooleanExtra("is_aqc_testing",false)) {
                    Intent intent = new Intent(this, AqcVerifyTest.class);
                    intent.putExtra("aqc_result", "previous");
                    this.setResult(RESULT_OK, intent);
                    this.finish();
                }
                return true;
            // Under AQC testing, Home and Back are consumed and open an exit dialog; only the
            // positive button finishes the screen. Otherwise they fall through to the default
            // handling.
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_BACK:
                if (getIntent().getBooleanExtra("is_aqc_testing", false)) {
                    TwoButtonDialogUtils.showDialogCustom(this, R.string.dialog_exit, R.string.test_running, new TwoButtonDialogUtils.OnDialogClicked() {
                        @Override
                        public void onPositiveClicked() {
                            MainEchoTest.this.finish();
                        }
                        @Override
                        public void onNegativeClicked() {
                        }
                    });
                    return true;
                }
            default:
                return super.onKeyUp(keyCode, event);
        }
    }
}
