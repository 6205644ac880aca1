/*
 * Runs an after-sale microphone check: picking one of three radio buttons switches that microphone
 * on through AT commands, after first switching off whichever one was opened last. The commands
 * run on worker threads started from the radio listener and from onPause. Both threads take the
 * static lock mObject, so they run one at a time, and both report to mHandler on the main thread,
 * which dismisses the progress dialog. onCreate silences the ringer and system sounds; the exit
 * path restores them and then finishes the activity, so leaving the screen ends the test.
 */
package com.cymerio.engineermode.aftersale;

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
import android.widget.RadioGroup;
import android.widget.Toast;

import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.ATcommand;
import com.cymerio.engineermode.utils.LogUtil;

public class MultiMicTestAfterSale extends Activity {
    private static final String TAG = MultiMicTestAfterSale.class.getSimpleName();
    /**
     * Static, so every instance of this activity shares one lock, and an exitTest thread still
     * running from an earlier instance finishes before a later instance's startTest can send
     * commands. It is created on the first onCreate and never cleared.
     */
    private static Object mObject = null;
    /**
     * Message codes sent from the worker threads to mHandler: OK only closes the dialog, EXIT also
     * finishes the activity, and ERROR also shows a toast.
     */
    private final int MSG_ID_OK = 0;
    private final int MSG_ID_EXIT = 1;
    private final int MSG_ID_ERROR = 2;

    private int mDtmfTone;

    private ProgressDialog mProgressDialog;
    private AudioManager mAudioManager;
    /**
     * Values read in saveSoundSetting before they are changed, and written back by
     * restoreSounSetting.
     */
    private int mRingerMode;
    private int mOldDtmfTone;
    private int mOldSoundEffect;
    private int mOldLockScreenSound;
    /**
     * mMic is the microphone (1 to 3) last chosen in the radio group, or 0 before any choice.
     * mLastMic is the one currently switched on, which the next startTest or exitTest switches off
     * first.
     */
    private int mMic = 0;
    private int mLastMic = 0;
    private RadioGroup mRadioGroup = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.multi_mic_activity);
        LogUtil.d(TAG, "onCreate()");

        if (mObject == null) {
            LogUtil.d(TAG, "create mObject");
            mObject = new Object();
        }

        // Must run before any exitTest can start, because restoreSounSetting uses mAudioManager
        // and the values saved here.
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
                // Only a change to one of the three known buttons starts a test. The progress
                // dialog is modal and not cancelable, which keeps further choices out until
                // mHandler dismisses it after the worker reports.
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
        // Every pause switches off the open microphone, restores the sound settings and finishes
        // the activity via MSG_ID_EXIT. The work runs on a worker thread under mObject, so it
        // waits for any startTest still in progress.
        new Thread(exitTest).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "onDestroy()");

        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume key presses and releases are consumed, so they neither change the volume nor
        // reach the default handling during the test.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        // Runs on the main thread; the dialog is dismissed for every message code before the code
        // is acted on.
        public void handleMessage(Message msg) {
            LogUtil.d(TAG, "msg.what:" + msg.what);
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            if (msg.what == MSG_ID_EXIT) {
                finish();
            } else if (msg.what == MSG_ID_ERROR) {
                Toast.makeText(MultiMicTestAfterSale.this, "ERROR", Toast.LENGTH_SHORT).show();
            }
        }
    };

    Runnable startTest = new Runnable() {
        @Override
        public void run() {
            synchronized (mObject) {
                String rsp = null;
                LogUtil.d(TAG, "last multi_mic(" + mLastMic + ") close begin");
                // Switch off the previously opened microphone (the command ending in 0) before
                // opening the new one. mLastMic is 0 on the first choice, so nothing is closed
                // then.
                switch (mLastMic) {
                    case 1:
                        rsp = new ATcommand().send("AT+BK_AUD_MIC=1,0");
                        break;
                    case 2:
                        rsp = new ATcommand().send("AT+BK_AUD_MIC=2,0");
                        break;
                    case 3:
                        rsp = new ATcommand().send("AT+BK_AUD_MIC=3,0");
                        break;

                    default:
                        break;
                }
                LogUtil.d(TAG, "last multi_mic(" + mLastMic + ")  close end");
                LogUtil.d(TAG, "multi_mic(" + mMic + ") open begin");
                // Recorded before the open command is sent, so a later close targets this
                // microphone even if opening it fails.
                mLastMic = mMic;
                switch (mMic) {
                    case 1:
                        rsp = new ATcommand().send("AT+BK_AUD_MIC=1,1");
                        break;
                    case 2:
                        rsp = new ATcommand().send("AT+BK_AUD_MIC=2,1");
                        break;
                    case 3:
                        rsp = new ATcommand().send("AT+BK_AUD_MIC=3,1");
                        break;

                    default:
                        break;
                }
                LogUtil.d(TAG, "multi_mic(" + mMic + ") open end");
                LogUtil.d(TAG, "multi_mic open rsp = " + rsp);
                // Here rsp holds only the open command's answer, because the close answer is
                // overwritten. For example, a response containing OK gives MSG_ID_OK, while null
                // or any other text gives MSG_ID_ERROR.
                if((rsp != null) && (rsp.contains("OK"))) {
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
                LogUtil.d(TAG, "last multi_mic(" + mLastMic + ") close begin");
                switch (mLastMic) {
                    case 1:
                        new ATcommand().send("AT+BK_AUD_MIC=1,0");
                        break;
                    case 2:
                        new ATcommand().send("AT+BK_AUD_MIC=2,0");
                        break;
                    case 3:
                        new ATcommand().send("AT+BK_AUD_MIC=3,0");
                        break;

                    default:
                        break;
                }
                LogUtil.d(TAG, "last multi_mic(" + mLastMic + ")  close end");
                // Reset so that nothing is left marked as open once the microphone has been
                // switched off.
                mLastMic = 0;
                restoreSounSetting();
                mHandler.sendEmptyMessage(MSG_ID_EXIT);
            }
        }
    };

    private void showProgressDialog() {
        // Not cancelable, so only mHandler or onDestroy closes it.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.processing));
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    private void saveSoundSetting() {
        LogUtil.d(TAG, "saveSoundSetting() begin");
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The ringer mode is saved first, then forced to silent. Each setting is read with a
        // default of 0, so a missing key counts as off and is neither changed here nor turned on
        // later.
        mRingerMode = mAudioManager.getRingerMode();
        mAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        mOldDtmfTone = Settings.System.getInt(getContentResolver(),
                "dtmf_tone", 0);
        mOldSoundEffect = Settings.System.getInt(getContentResolver(),
                "sound_effects_enabled", 0);
        mOldLockScreenSound = Settings.System.getInt(getContentResolver(),
                "lockscreen_sounds_enabled", 0);
        if (mOldDtmfTone == 1) {
            Settings.System.putInt(getContentResolver(), "dtmf_tone", 0);
        }
        if (mOldSoundEffect == 1) {
            // Sound effects are unloaded as well as disabled; loadSoundEffects reverses this on
            // restore.
            mAudioManager.unloadSoundEffects();
            Settings.System.putInt(getContentResolver(), "sound_effects_enabled", 0);
        }
        if (mOldLockScreenSound == 1) {
            Settings.System.putInt(getContentResolver(),
                    "lockscreen_sounds_enabled", 0);
        }
        LogUtil.d(TAG, "saveSoundSetting() end");
    }

    private void restoreSounSetting(){
        LogUtil.d(TAG, "restoreSounSetting() begin");
        // Only settings that were 1 when saved are switched back on; those that were 0 are left as
        // they are now.
        mAudioManager.setRingerMode(mRingerMode);
        if (mOldDtmfTone == 1) {
            Settings.System.putInt(getContentResolver(), "dtmf_tone", 1);
        }
        if (mOldSoundEffect == 1) {
            mAudioManager.loadSoundEffects();
            Settings.System.putInt(getContentResolver(), "sound_effects_enabled", 1);
        }
        if (mOldLockScreenSound == 1) {
            Settings.System.putInt(getContentResolver(),
                    "lockscreen_sounds_enabled", 1);
        }
        LogUtil.d(TAG, "restoreSounSetting() end");
    }
}
