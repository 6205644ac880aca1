/*
 * Runs a sub-microphone echo loopback test while the activity is in the foreground. It claims a
 * global loopback flag, then on a worker thread records the ringer mode and three sound settings,
 * silences them and starts the test. A handler message then dismisses the progress dialog. onPause
 * runs the matching exit on another thread, which restores only what was changed. Both runnables
 * lock one static object, and a skip counter lets an exit that wins the race cancel the start that
 * follows it.
 */
package com.cymerio.engineermode.audio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.Toast;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;

public class SubEchoTest extends Activity {
    private final String TAG = "SubEchoTest:";

    private SoundTest soundTest;
    private AudioManager mAudioManager;
    private ProgressDialog mProgressDialog;

    /**
     * The value -1 means not yet recorded; the restore step skips the ringer mode while it is
     * still -1.
     */
    private int mRingerMode = -1;
    private int mOldDtmfTone = -1;
    private int mOldSoundEffect = -1;
    private int mOldLockScreenSound = -1;
    /**
     * True only when this instance claimed the global loopback flag, so only that instance runs
     * the exit.
     */
    boolean loopback_need_close = false;
    /**
     * Counts exits that ran before their start. Each count makes one later start return at once,
     * having changed nothing.
     */
    private int mSkippedStarts = 0;
    private boolean mEchoStarted = false;
    /**
     * Static, so every instance and both runnables share one lock; the first onCreate creates it.
     */
    private static Object mObject = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.sub_echo);
        LogUtil.d(TAG, "onCreate()");
        if (mObject == null) {
                LogUtil.d(TAG, "create mObject");
                mObject = new Object();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.d(TAG, "onResume()");
        // 获取 AudioManager 和 soundTest 实例
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        soundTest = new SoundTest();
        if ((soundTest == null) || (mAudioManager == null)) {
            // 不支持该项
            LogUtil.d(TAG, "soundTest or mAudioManager is null");
            finish();
        }

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.processing));
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();

        // The global flag allows one loopback at a time. If it is already set, the activity shows
        // a toast and finishes without starting.
        if (AppFeature.LOOPBACK_IS_OPENED) {
            LogUtil.i(TAG, "loopback is opening!");
            Toast.makeText(this, R.string.loopback_is_opening, Toast.LENGTH_LONG).show();
            finish();
        } else {
            AppFeature.LOOPBACK_IS_OPENED = true;
            loopback_need_close = true;
            // The start runs off the main thread; the handler message it sends dismisses the
            // dialog on the main thread.
            new Thread(startSubEchoTest).start();
        }

    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        }
    };

    Runnable startSubEchoTest = new Runnable() {

        @SuppressLint("NewApi")
        @Override
        public void run() {
            synchronized (mObject) {
                // The matching exit already ran and released the flag, so the test is not started
                // and only the dialog is dismissed.
                if (mSkippedStarts > 0) {
                    mSkippedStarts--;
                    mHandler.sendEmptyMessage(0);
                    return;
                }
                mEchoStarted = true;
                // 记录原来的 mRingerMode
                mRingerMode = mAudioManager.getRingerMode();
                // 把 mAudioManager 设置为静音
                mAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);

                // 取得原来的系统设置
                mOldDtmfTone = Settings.System.getInt(getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING, 0);
                mOldSoundEffect = Settings.System.getInt(getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED, 0);
                mOldLockScreenSound = Settings.System.getInt(getContentResolver(), "lockscreen_sounds_enabled", 0);

                // 屏弊掉这几项系统设置
                if (mOldDtmfTone == 1) {
                    Settings.System.putInt(getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING, 0);
                }
                if (mOldSoundEffect == 1) {
                    mAudioManager.unloadSoundEffects();
                    Settings.System.putInt(getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED, 0);
                }
                if (mOldLockScreenSound == 1) {
                    Settings.System.putInt(getContentResolver(), "lockscreen_sounds_enabled", 0);
                }
                LogUtil.d(TAG, "startSubEchoTest() begin");
                soundTest.startSubEchoTest();
                LogUtil.d(TAG, "startSubEchoTest() end");

                mHandler.sendEmptyMessage(0);
            }
        }
    };

    Runnable exitSubEchoTest = new Runnable() {

        @SuppressLint("NewApi")
        @Override
        public void run() {
            synchronized (mObject) {
                if (soundTest != null && mAudioManager != null) {
                    // The exit won the race. It records one skip so the pending start aborts,
                    // releases the flag and leaves the settings untouched because nothing was
                    // changed.
                    if (!mEchoStarted) {
                        mSkippedStarts++;
                        AppFeature.LOOPBACK_IS_OPENED = false;
                        return;
                    }
                    mEchoStarted = false;
                    LogUtil.d(TAG, "exitSubEchoTest() begin");
                    soundTest.exitSubEchoTest();
                    LogUtil.d(TAG, "exitSubEchoTest() end");

                    // 恢复设置
                    if (mRingerMode != -1) {
                        mAudioManager.setRingerMode(mRingerMode);
                    }
                    if (mOldDtmfTone == 1) {
                        Settings.System.putInt(getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING, 1);
                    }
                    if (mOldSoundEffect == 1) {
                        mAudioManager.loadSoundEffects();
                        Settings.System.putInt(getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED, 1);
                    }
                    if (mOldLockScreenSound == 1) {
                        Settings.System.putInt(getContentResolver(), "lockscreen_sounds_enabled", 1);
                    }
                    // Releases the loopback flag so a later test can claim it.
                    AppFeature.LOOPBACK_IS_OPENED = false;
                }
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.d(TAG, "onPause()");
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        // The flag is cleared first so repeated pauses start the exit only once per claim.
        if (loopback_need_close) {
            loopback_need_close = false;
            new Thread(exitSubEchoTest).start();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed on both down and up so they cannot change volume during the
        // test.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // 屏弊按键
                return true;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // 屏弊按键
                return true;
            default:
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

}
