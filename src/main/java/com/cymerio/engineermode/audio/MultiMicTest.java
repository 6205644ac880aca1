/*
 * Lets the user pick one of three microphones with radio buttons and sends "multi_mic N" commands
 * through AppFeature.sendMessage on worker threads, always sending "multi_mic 0" first. A
 * non-cancelable progress dialog covers each command until mHandler, on the main thread, dismisses
 * it and either shows an error toast or finishes the activity. onCreate silences the ringer, DTMF,
 * sound-effect and lock-screen sounds. Each onPause starts exitTest, which turns the microphone
 * selection off, restores those settings and finishes. Both runnables lock one static object, so
 * start and exit commands never overlap, even across activity instances. When launched with
 * "is_aqc_testing", the volume, back and home keys drive the AQC verify flow.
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
import android.view.KeyEvent;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.verifytest.aqc.AqcVerifyTest;
import com.cymerio.engineermode.verifytest.interference.TwoButtonDialogUtils;

public class MultiMicTest extends Activity {
    private final String TAG = "MultiMicTest:";

    private AudioManager mAudioManager;
    /**
     * Ringer mode captured before forcing silent; restoreSounSetting puts it back.
     */
    private int mRingerMode;

    private int mDtmfTone;
    /**
     * Each old value defaults to 0 when the setting is absent, and only a value of exactly 1 is
     * turned off and later turned back on.
     */
    private int mOldDtmfTone;
    private int mOldSoundEffect;
    private int mOldLockScreenSound;

    /**
     * Static, so it outlives any one activity instance and serializes startTest and exitTest from
     * every instance.
     */
    private static Object mObject = null;
    private ProgressDialog mProgressDialog;
    /**
     * Codes posted from the worker threads to mHandler.
     */
    private final int MSG_ID_OK = 0;
    private final int MSG_ID_EXIT = 1;
    private final int MSG_ID_ERROR = 2;
    /**
     * 0 means no microphone selected. The radio listener sets it on the UI thread, startTest reads
     * it and exitTest resets it.
     */
    private int mMic = 0;
    private RadioGroup mRadioGroup = null;

    /**
     * Every message first closes the progress dialog. MSG_ID_OK does nothing more, MSG_ID_EXIT
     * finishes and MSG_ID_ERROR shows a toast.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            LogUtil.d(TAG, "msg.what:" + msg.what);
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            if (msg.what == MSG_ID_EXIT) {
                finish();
            } else if (msg.what == MSG_ID_ERROR) {
                Toast.makeText(MultiMicTest.this, "ERROR", Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.multi_mic_activity);
        LogUtil.d(TAG, "onCreate()");

        // Created only once, so later instances reuse the same lock.
        if (mObject == null) {
            LogUtil.d(TAG, "create mObject");
            mObject = new Object();
        }

        // Runs before any test command so the originals are captured for the restore in exitTest.
        saveSoundSetting();

        mRadioGroup = (RadioGroup) findViewById(R.id.multi_mic_group);
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.multi_mic1) {
                    mMic = 1;
                } else if (checkedId == R.id.multi_mic2) {
                    mMic = 2;
                } else if (checkedId == R.id.multi_mic3) {
                    mMic = 3;
                }

                // For example, checking the second button sets mMic to 2, and the thread then
                // sends "multi_mic 0" followed by "multi_mic 2".
                if (mMic != 0) {
                    showProgressDialog();
                    new Thread(startTest).start();
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.d(TAG, "onPause()");
        // Runs on every pause and ends by posting MSG_ID_EXIT, so the activity finishes whenever
        // it leaves the foreground.
        new Thread(exitTest).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "onDestroy()");

        // Closes a dialog still showing because the worker's message has not yet been handled.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed on key-down so they do not change the volume; their action
        // happens in onKeyUp.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                // In AQC mode, volume down returns "MultiMicTest" as aqc_result and volume up
                // returns "previous". Outside AQC mode, both keys are simply consumed.
                if (getIntent().getBooleanExtra("is_aqc_testing", false)) {
                    Intent returnIt = new Intent(this, AqcVerifyTest.class);
                    returnIt.putExtra("aqc_result", "MultiMicTest");
                    setResult(RESULT_OK, returnIt);
                    finish();
                }
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                if (getIntent().getBooleanExtra("is_aqc_testing", false)) {
                    Intent returnIt = new Intent(this, AqcVerifyTest.class);
                    returnIt.putExtra("aqc_result", "previous");
                    setResult(RESULT_OK, returnIt);
                    finish();
                }
                return true;
            }
        } else if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME)) {
            // In AQC mode, Back or Home asks for confirmation. Positive finishes, negative leaves
            // the test running. Outside AQC mode, the key falls through to the final super call.
            if (getIntent().getBooleanExtra("is_aqc_testing", false)) {
                TwoButtonDialogUtils.showDialogCustom(MultiMicTest.this,
                        R.string.dialog_exit, R.string.test_running,
                        new TwoButtonDialogUtils.OnDialogClicked() {
                            @Override
                            public void onPositiveClicked() {
                                finish();
                            }

                            @Override
                            public void onNegativeClicked() {
                            }
                        });
                return true;
            }
        } else {
            return super.onKeyUp(keyCode, event);
        }
        return super.onKeyUp(keyCode, event);
    }

    Runnable startTest = new Runnable() {
        @Override
        public void run() {
            // Holding the shared lock keeps a start command from interleaving with an exit
            // command.
            synchronized (mObject) {
                LogUtil.d(TAG, "multi_mic(0) begin");
                AppFeature.sendMessage("multi_mic 0");
                LogUtil.d(TAG, "multi_mic(0) end");

                LogUtil.d(TAG, "multi_mic(" + mMic + ") begin");
                String ret = AppFeature.sendMessage("multi_mic " + mMic);
                LogUtil.d(TAG, "multi_mic(" + mMic + ") end");

                // Only the exact reply "ok" counts as success; null or any other text posts
                // MSG_ID_ERROR.
                if ("ok".equals(ret)) {
                    mHandler.sendEmptyMessage(MSG_ID_OK);
                } else {
                    mHandler.sendEmptyMessage(MSG_ID_ERROR);
                }
            }
        }
    };

    Runnable exitTest = new Runnable() {
        @Override
        public void run() {
            synchronized (mObject) {
                LogUtil.d(TAG, "multi_mic(0) begin");
                AppFeature.sendMessage("multi_mic 0");
                LogUtil.d(TAG, "multi_mic(0) end");

                // Resets the selection and restores the settings on this worker thread before
                // asking the main thread to finish.
                mMic = 0;
                restoreSounSetting();
                mHandler.sendEmptyMessage(MSG_ID_EXIT);
            }
        }
    };

    private void showProgressDialog() {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.processing));
        // Non-cancelable, so only mHandler or onDestroy closes it.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    // Silences the ringer and system sounds during the test, remembering the previous values
    private void saveSoundSetting() {

        LogUtil.d(TAG, "saveSoundSetting() begin");

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mRingerMode = mAudioManager.getRingerMode();
        mAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);

        mOldDtmfTone = android.provider.Settings.System.getInt(getContentResolver(),
                android.provider.Settings.System.DTMF_TONE_WHEN_DIALING, 0);
        mOldSoundEffect = android.provider.Settings.System.getInt(getContentResolver(),
                android.provider.Settings.System.SOUND_EFFECTS_ENABLED, 0);
        mOldLockScreenSound = android.provider.Settings.System.getInt(getContentResolver(),
                "lockscreen_sounds_enabled", 0);

        if (mOldDtmfTone == 1) {
            android.provider.Settings.System.putInt(getContentResolver(),
                    android.provider.Settings.System.DTMF_TONE_WHEN_DIALING, 0);
        }

        // Sound effects are unloaded before the setting is switched off.
        if (mOldSoundEffect == 1) {
            mAudioManager.unloadSoundEffects();
            android.provider.Settings.System.putInt(getContentResolver(),
                    android.provider.Settings.System.SOUND_EFFECTS_ENABLED, 0);
        }

        if (mOldLockScreenSound == 1) {
            android.provider.Settings.System.putInt(getContentResolver(),
                    "lockscreen_sounds_enabled", 0);
        }

        LogUtil.d(TAG, "saveSoundSetting() end");
    }

    /**
     * Mirrors saveSoundSetting. The ringer mode is always restored, but each other setting is
     * written back to 1 only if it was 1 when saved. Sound effects are reloaded before being
     * re-enabled.
     */
    private void restoreSounSetting() {

        LogUtil.d(TAG, "restoreSounSetting() begin");

        mAudioManager.setRingerMode(mRingerMode);
        if (mOldDtmfTone == 1) {
            android.provider.Settings.System.putInt(getContentResolver(),
                    android.provider.Settings.System.DTMF_TONE_WHEN_DIALING, 1);
        }

        if (mOldSoundEffect == 1) {
            mAudioManager.loadSoundEffects();
            android.provider.Settings.System.putInt(getContentResolver(),
                    android.provider.Settings.System.SOUND_EFFECTS_ENABLED, 1);
        }

        if (mOldLockScreenSound == 1) {
            android.provider.Settings.System.putInt(getContentResolver(),
                    "lockscreen_sounds_enabled", 1);
        }

        LogUtil.d(TAG, "restoreSounSetting() end");
    }
}
