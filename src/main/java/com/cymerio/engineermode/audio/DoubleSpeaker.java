/*
 * Runs a two-speaker playback test. onCreate claims the shared AppFeature.LOOPBACK_IS_OPENED flag,
 * or finishes at once if another test holds it, and then starts a worker that silences sound
 * settings and plays a file on the left speaker. The up and down buttons switch playback between
 * left and right, stopping the other side first. The back key or onPause starts exitTest, which
 * stops the playing side, restores the settings, releases the flag and finishes. Every worker
 * locks the static mObject so commands run one at a time, and mHandler brings results back to the
 * UI thread.
 */
package com.cymerio.engineermode.audio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;

public class DoubleSpeaker extends Activity {
    private final String TAG = "DoubleSpeaker:";
    private Button mUpSpeakerButton, mDownSpeakerButton;
    /**
     * This lock is static and is created only on the first onCreate, so workers from an old
     * instance and a new instance of this activity share it and never overlap.
     */
    private static Object mObject = null;
    /**
     * True only while this instance owns the loopback flag. Each path clears it before starting
     * exitTest, so the back key and onPause together start exitTest at most once.
     */
    boolean loopback_need_close = false;
    // Both are read and written only while holding mObject.
    private boolean mSoundSettingSaved = false;
    private boolean mTestExited = false;
    /**
     * These hold the values captured by saveSoundSetting and written back by restoreSounSetting.
     */
    private int mRingerMode, mOldDtmfTone, mDtmfTone;
    private int mOldSoundEffect, mOldLockScreenSound;
    private AudioManager mAudioManager;
    private ProgressDialog mProgressDialog;
    private String ringpath_hf = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.double_speaker_activity);
        LogUtil.d(TAG, "onCreate()");
        if (mObject == null) {
            LogUtil.d(TAG, "create mObject");
            mObject = new Object();
        }

        mUpSpeakerButton = (Button) findViewById(R.id.up_speakser_button);
        // The disabled button marks which speaker is playing (up means left), and exitTest reads
        // that state to choose the stop command. The command itself runs on a worker thread rather
        // than the UI thread.
        mUpSpeakerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mDownSpeakerButton.setEnabled(true);
                mDownSpeakerButton.setTextColor(Color.WHITE);
                mDownSpeakerButton.setBackgroundColor(Color.DKGRAY);
                mUpSpeakerButton.setEnabled(false);
                mUpSpeakerButton.setTextColor(Color.WHITE);
                mUpSpeakerButton.setBackgroundColor(Color.GRAY);
                showProgressDialog();
                new Thread(startUpSpeakerTest).start();
            }
        });

        mDownSpeakerButton = (Button) findViewById(R.id.down_speaker_button);
        // Mirrors the up button: it disables itself, re-enables up and switches playback to the
        // right speaker.
        mDownSpeakerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mDownSpeakerButton.setEnabled(false);
                mDownSpeakerButton.setTextColor(Color.WHITE);
                mDownSpeakerButton.setBackgroundColor(Color.GRAY);
                mUpSpeakerButton.setEnabled(true);
                mUpSpeakerButton.setTextColor(Color.WHITE);
                mUpSpeakerButton.setBackgroundColor(Color.DKGRAY);
                showProgressDialog();
                new Thread(startDownSpeakerTest).start();
            }
        });

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Finishing here happens before the flag is claimed, so loopback_need_close stays false
        // and onPause starts no exitTest.
        if (mAudioManager == null) {
            LogUtil.d(TAG, "mAudioManager is null");
            finish();
            return;
        }

        LogUtil.d(TAG, "startSendTestFirst().start()");
        // The initial button state matches startUpSpeakerFirst, which starts the left speaker, so
        // up begins disabled.
        mDownSpeakerButton.setEnabled(true);
        mDownSpeakerButton.setTextColor(Color.WHITE);
        mDownSpeakerButton.setBackgroundColor(Color.DKGRAY);
        mUpSpeakerButton.setEnabled(false);
        mUpSpeakerButton.setTextColor(Color.WHITE);
        mUpSpeakerButton.setBackgroundColor(Color.GRAY);
        View mView = (View) findViewById(R.id.gray_view);
        mView.setBackgroundColor(Color.GRAY);

        ringpath_hf = "/system/res/sound/double-speaker.wav";
        // In the busy branch this dialog is never dismissed by the handler; only onDestroy
        // dismisses it.
        showProgressDialog();
        // If another test holds the flag, this instance sends no commands and leaves
        // loopback_need_close false, so its own pause does not release the other test's flag.
        if (AppFeature.LOOPBACK_IS_OPENED) {
            LogUtil.i(TAG, "loopback is opening!");
            Toast.makeText(this, R.string.loopback_is_opening, Toast.LENGTH_LONG).show();
            finish();
        } else {
            AppFeature.LOOPBACK_IS_OPENED = true;
            loopback_need_close = true;
            new Thread(startUpSpeakerFirst).start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.d(TAG, "onPause().loopback_need_close:" + loopback_need_close);
        if (loopback_need_close) {
            loopback_need_close = false;
            new Thread(exitTest).start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "onDestroy()");
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Volume keys are swallowed in both down and up events, so the volume cannot change during the
     * test.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed while the test owns the loopback, so the activity finishes only
            // when exitTest posts message 1. A later back press, with the flag already cleared,
            // falls through to the default handling.
            if (loopback_need_close) {
                loopback_need_close = false;
                LogUtil.d(TAG, "KeyEvent.KEYCODE_BACK");
                showProgressDialog();
                new Thread(exitTest).start();
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    private void showProgressDialog() {
        // The dialog cannot be cancelled, so it stays up until mHandler or onDestroy dismisses it.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.processing));
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    /**
     * Message 0 only dismisses the progress dialog, while message 1 also finishes the activity;
     * exitTest alone sends 1.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mProgressDialog != null) {
                LogUtil.d(TAG, "mProgressDialog.dismiss()");
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            if (msg.what == 1) {
                LogUtil.d(TAG, "finish()");
                finish();
            }
        }
    };

    Runnable startUpSpeakerFirst = new Runnable() {
        @Override
        public void run() {
            synchronized (mObject) {
                // If exitTest has already taken the lock first, for example when the activity was
                // paused at once, this worker returns. That keeps it from saving settings after
                // they were restored or from starting playback after the stop.
                if (mTestExited) {
                    return;
                }
                saveSoundSetting();
                // Set together with the save so that exitTest restores only settings that were
                // actually captured.
                mSoundSettingSaved = true;
                LogUtil.d(TAG, "left() begin");
                // The command is "double_speaker left 100 " followed by the file path; the right
                // side uses the same form.
                AppFeature.sendMessage(
                        "double_speaker left " + 100 + " " + ringpath_hf);
                LogUtil.d(TAG, "left() end");
                mHandler.sendEmptyMessage(0);
            }
        }
    };

    Runnable startUpSpeakerTest = new Runnable() {
        @Override
        public void run() {
            synchronized (mObject) {
                LogUtil.d(TAG, "right_stop() begin");
                // The opposite speaker is stopped before the chosen one starts, so only one side
                // plays at a time.
                AppFeature.sendMessage("double_speaker right_stop");
                LogUtil.d(TAG, "right_stop() end");

                LogUtil.d(TAG, "left() begin");
                AppFeature.sendMessage(
                        "double_speaker left " + 100 + " " + ringpath_hf);
                LogUtil.d(TAG, "left() end");

                mHandler.sendEmptyMessage(0);
            }
        }
    };

    Runnable startDownSpeakerTest = new Runnable() {
        @Override
        public void run() {
            synchronized (mObject) {
                LogUtil.d(TAG, "left_stop() begin");
                AppFeature.sendMessage("double_speaker left_stop");
                LogUtil.d(TAG, "left_stop() end");

                LogUtil.d(TAG, "right() begin");
                AppFeature.sendMessage(
                        "double_speaker right " + 100 + " " + ringpath_hf);
                LogUtil.d(TAG, "right() end");

                mHandler.sendEmptyMessage(0);
            }
        }
    };

    Runnable exitTest = new Runnable() {
        @Override
        public void run() {
            synchronized (mObject) {
                // At most one stop command is sent, for the speaker whose button is disabled (up
                // plays left, down plays right). If both buttons are enabled, nothing is stopped.
                if (!mUpSpeakerButton.isEnabled()) {
                    LogUtil.d(TAG, "left_stop() begin");
                    AppFeature.sendMessage("double_speaker left_stop");
                    LogUtil.d(TAG, "left_stop() end");
                } else if (!mDownSpeakerButton.isEnabled()) {
                    LogUtil.d(TAG, "right_stop() begin");
                    AppFeature.sendMessage("double_speaker right_stop");
                    LogUtil.d(TAG, "right_stop() end");
                }
                try {
                    // The thread waits 200 ms after the stop command, while still holding the
                    // lock, before the settings are restored and the flag released.
                    Thread.sleep(200);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (mSoundSettingSaved) {
                    restoreSounSetting();
                }
                // Setting this makes any startUpSpeakerFirst that has not yet run return without
                // acting.
                mTestExited = true;
                // Releasing the shared flag lets the next test instance start.
                AppFeature.LOOPBACK_IS_OPENED = false;
                mHandler.sendEmptyMessage(1);
            }
        }
    };

    private void saveSoundSetting() {
        LogUtil.d(TAG, "saveSoundSetting() begin");
        // The ringer mode is always saved and silenced. Each of the three toggles is turned off
        // and later turned back on only if it read as 1; a missing setting reads as 0 and is left
        // alone.
        mRingerMode = mAudioManager.getRingerMode();
        mAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);

        mOldDtmfTone = Settings.System.getInt(getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING, 0);
        mOldSoundEffect = Settings.System.getInt(getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED, 0);
        mOldLockScreenSound = Settings.System.getInt(getContentResolver(),
                Settings.System.LOCKSCREEN_SOUNDS_ENABLED, 0);
        if (mOldDtmfTone == 1) {
            Settings.System.putInt(getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING, 0);
        }
        if (mOldSoundEffect == 1) {
            // Sound effects are unloaded before the setting is turned off, and restoreSounSetting
            // reloads them before turning it back on.
            mAudioManager.unloadSoundEffects();
            Settings.System.putInt(getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED, 0);
        }
        if (mOldLockScreenSound == 1) {
            Settings.System.putInt(getContentResolver(), Settings.System.LOCKSCREEN_SOUNDS_ENABLED, 0);
        }
        LogUtil.d(TAG, "saveSoundSetting() end");
    }

    private void restoreSounSetting() {
        LogUtil.d(TAG, "restoreSounSetting() begin");
        // The ringer mode is restored without a condition, since saveSoundSetting always changed
        // it.
        mAudioManager.setRingerMode(mRingerMode);
        if (mOldDtmfTone == 1) {
            Settings.System.putInt(getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING, 1);
        }
        if (mOldSoundEffect == 1) {
            mAudioManager.loadSoundEffects();
            Settings.System.putInt(getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED, 1);
        }
        if (mOldLockScreenSound == 1) {
            Settings.System.putInt(getContentResolver(), Settings.System.LOCKSCREEN_SOUNDS_ENABLED, 1);
        }
        LogUtil.d(TAG, "restoreSounSetting() end");
    }
}
