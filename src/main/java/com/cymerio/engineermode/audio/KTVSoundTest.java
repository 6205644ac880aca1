/*
 * Runs a two-mode audio loopback test through SoundTest: the elec mode, opened when the screen is
 * created, and the echo mode, with one button for each. Every start and exit runs on a worker
 * thread under the static lock mObject, and each switch closes the running mode before opening the
 * other. The main-thread handler dismisses the progress dialog when message 0 arrives, and on
 * message 1 it also finishes the activity. Ringer mode and three system sound settings are saved
 * and silenced before the first start, and exitTest puts them back and clears the shared
 * AppFeature.LOOPBACK_IS_OPENED flag. Whichever button is disabled marks the mode now running, and
 * exitTest reads that to choose what to close.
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
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Toast;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;

public class KTVSoundTest extends Activity{
    private final String TAG = "KTVSoundTest:";
    private AudioManager mAudioManager;
    private Handler mHandler;
    private Button mSendButton ;
    private Button mReceiveButton;
    private ProgressDialog mProgressDialog;
    private SoundTest soundTest ;
    private Thread mTestThread;

    /**
     * Written by saveSoundSetting on a worker thread and read by restoreSounSetting; a setting is
     * turned back on only if its saved value is 1.
     */
    private int mRingerMode;
    private int mOldDtmfTone;
    private int mOldSoundEffect;
    private int mOldLockScreenSound;
    private int mDtmfTone;

    /**
     * Static, so every instance of this screen locks on the same object, and starts and exits from
     * an old and a new instance cannot overlap inside SoundTest.
     */
    private static Object mObject = null;

    /**
     * True only when this instance set the global loopback flag. It is cleared before exitTest is
     * started, so onPause and Back together run exitTest at most once.
     */
    boolean loopback_need_close = false;

    public KTVSoundTest(){
        // A Handler built with no looper binds to the constructing thread, which is the main
        // thread for an activity, so the dialog and finish() are handled there.
        mHandler = new Handler(){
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
    }

    /**
     * Runs once from onCreate. Nothing is open yet, so it saves the sound settings and opens the
     * elec mode without closing anything first.
     */
    Runnable startSendTestFirst = new Runnable() {
        public void run() {
            synchronized(mObject) {
                saveSoundSetting();
                LogUtil.d(TAG, "startKTVElecTest() begin");
                soundTest.startKTVElecTest();
                LogUtil.d(TAG, "startKTVElecTest() end");
                mHandler.sendEmptyMessage(0);
            }
        }
    };

    /**
     * Closes echo before opening elec, so the two modes are never open at the same time.
     */
    Runnable startSendTest = new Runnable() {
        public void run() {
            synchronized(mObject) {
                LogUtil.d(TAG, "exitKTVEchoTest() begin");
                soundTest.exitKTVEchoTest();
                LogUtil.d(TAG, "exitKTVEchoTest() end");
                LogUtil.d(TAG, "startKTVElecTest() begin");
                soundTest.startKTVElecTest();
                LogUtil.d(TAG, "startKTVElecTest() end");
                mHandler.sendEmptyMessage(0);
            }
        }
    };

    Runnable startReceiveTest = new Runnable() {
        public void run() {
            synchronized(mObject) {
                LogUtil.d(TAG, "exitKTVElecTest() begin");
                soundTest.exitKTVElecTest();
                LogUtil.d(TAG, "exitKTVElecTest() end");
                LogUtil.d(TAG, "startKTVEchoTest() begin");
                soundTest.startKTVEchoTest();
                LogUtil.d(TAG, "startKTVEchoTest() end");
                mHandler.sendEmptyMessage(0);
            }
        }
    };

    Runnable exitTest = new Runnable() {
        public void run() {
            // Copied to a local so the null check and the join see the same thread. Joining makes
            // an in-flight start finish before the exit runs.
            Thread testThread = mTestThread;
            if (testThread != null) {
                try {
                    testThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            synchronized(mObject) {
            // A disabled send button means elec is running, and a disabled receive button means
            // echo is running.
            if (!mSendButton.isEnabled()) {
                LogUtil.d(TAG, "exitKTVElecTest() begin");
                soundTest.exitKTVElecTest();
                LogUtil.d(TAG, "exitKTVElecTest() end");
            } else if (!mReceiveButton.isEnabled()) {
                LogUtil.d(TAG, "exitKTVEchoTest() begin");
                soundTest.exitKTVEchoTest();
                LogUtil.d(TAG, "exitKTVEchoTest() end");
            }
            try {
                Thread.sleep(200);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The settings are restored only after the running mode has been closed and the pause
            // has passed, all while the lock is held.
            restoreSounSetting();
            AppFeature.LOOPBACK_IS_OPENED = false;
            // Message 1 dismisses the dialog and also finishes the activity.
            mHandler.sendEmptyMessage(1);
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ktv_test_activity);
        LogUtil.d(TAG, "onCreate()");
        // Created on first use and then kept for the process, because the field is static.
        if (mObject == null) {
            LogUtil.d(TAG, "create mObject");
            mObject = new Object();
        }

        mSendButton  = (Button)findViewById(R.id.ktv_elec_button);
        mSendButton.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                // Marks elec as running before the switch starts; mTestThread then points at the
                // new thread so exitTest can wait for it.
                mReceiveButton.setEnabled(true);
                mReceiveButton.setTextColor(Color.WHITE);
                mReceiveButton.setBackgroundColor(Color.DKGRAY);
                mSendButton.setEnabled(false);
                mSendButton.setTextColor(Color.WHITE);
                mSendButton.setBackgroundColor(Color.GRAY);
                showProgressDialog();
                mTestThread = new Thread(startSendTest);
                mTestThread.start();
            }
        });
        mReceiveButton = (Button)findViewById(R.id.ktv_echo_button);
        mReceiveButton.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                // Mirror of the send click: marks echo as running and starts startReceiveTest.
                mReceiveButton.setEnabled(false);
                mReceiveButton.setTextColor(Color.WHITE);
                mReceiveButton.setBackgroundColor(Color.GRAY);
                mSendButton.setEnabled(true);
                mSendButton.setTextColor(Color.WHITE);
                mSendButton.setBackgroundColor(Color.DKGRAY);
                showProgressDialog();
                mTestThread = new Thread(startReceiveTest);
                mTestThread.start();
            }
        });

        mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        soundTest = new SoundTest();
        // Finishing here comes before the flag is taken, so loopback_need_close stays false and no
        // exit is run.
        if (mAudioManager == null) {
            LogUtil.d(TAG,"mAudioManager is null");
            finish();
            return;
        }
        LogUtil.d(TAG, "startSendTestFirst().start()");
        // The initial button state matches startSendTestFirst, with elec shown as running.
        mReceiveButton.setEnabled(true);
        mReceiveButton.setTextColor(Color.WHITE);
        mReceiveButton.setBackgroundColor(Color.DKGRAY);
        mSendButton.setEnabled(false);
        mSendButton.setTextColor(Color.WHITE);
        mSendButton.setBackgroundColor(Color.GRAY);
        View mView = (View)findViewById(R.id.ktv_elec_view);
        mView.setBackgroundColor(Color.GRAY);

        showProgressDialog();
        // Another screen holds the loopback, so this one refuses and finishes. loopback_need_close
        // stays false, so onPause queues no exit, and onDestroy dismisses the dialog shown above.
        if (AppFeature.LOOPBACK_IS_OPENED) {
            LogUtil.i(TAG,"loopback is opening!");
            Toast.makeText(KTVSoundTest.this,
                    R.string.loopback_is_opening, Toast.LENGTH_LONG).show();
            finish();
        } else {
            AppFeature.LOOPBACK_IS_OPENED = true;
            loopback_need_close = true;
            mTestThread = new Thread(startSendTestFirst);
            mTestThread.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.d(TAG, "onPause()." + "loopback_need_close:" + loopback_need_close);
        // exitTest ends with message 1, so the activity finishes once the exit completes.
        if(loopback_need_close) {
            loopback_need_close = false;
            new Thread(exitTest).start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "onDestroy()");
        if(mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed so the volume stays fixed during the test.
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
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return true;
            // While the loopback is open, Back is consumed and exitTest finishes the screen
            // itself. Otherwise it falls through to the default and normal Back handling.
            case KeyEvent.KEYCODE_BACK:
                if (loopback_need_close) {
                    loopback_need_close = false;
                    LogUtil.d(TAG, "KeyEvent.KEYCODE_BACK");
                    showProgressDialog();
                    new Thread(exitTest).start();
                    return true;
                }
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    private void showProgressDialog() {
        // Each call makes a new non-cancelable dialog; the handler dismisses whichever one
        // mProgressDialog holds when its message arrives.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.processing));
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    /**
     * The ringer goes silent. Each of the three settings is read with a default of 0 and turned
     * off only if it reads 1. For example, with sound effects at 1 and dtmf at 0, only sound
     * effects are switched off, and only they are switched back on later.
     */
    private void saveSoundSetting() {
        LogUtil.d(TAG, "saveSoundSetting() begin");
        mRingerMode = mAudioManager.getRingerMode();
        mAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        mOldDtmfTone = Settings.System.getInt(getContentResolver(), "dtmf_tone", 0);
        mOldSoundEffect = Settings.System.getInt(getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED, 0);
        mOldLockScreenSound = Settings.System.getInt(getContentResolver(), Settings.System.LOCKSCREEN_SOUNDS_ENABLED, 0);

        if (mOldDtmfTone == 1) {
            Settings.System.putInt(getContentResolver(), "dtmf_tone", 0);
        }
        if (mOldSoundEffect == 1) {
            // Sound effects are unloaded along with the setting being turned off;
            // restoreSounSetting loads them again.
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
        // The ringer mode is restored unconditionally, using the value saved before the first
        // start.
        mAudioManager.setRingerMode(mRingerMode);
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
        LogUtil.d(TAG, "restoreSounSetting() end");
    }
}
