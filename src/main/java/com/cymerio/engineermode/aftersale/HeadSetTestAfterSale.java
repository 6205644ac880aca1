/*
 * Runs a wired-headset check as a small state machine: it waits for a plug event, loops a sound at
 * full music volume, asks for the hook button after three seconds, then asks for the headset to be
 * removed. The plug receiver moves INIT to PLAY, a delayed handler message moves PLAY to HOOK, and
 * the hook key moves HOOK to REMOVE; test() then shows the prompt for the current state.
 * Unplugging mid-test pauses the sound and cancels the pending advance. Removal in the last state,
 * or Back at any time, reports through EngineerTestBase.returnResult. The sound-effects setting is
 * turned off while testing and restored on destroy.
 */
package com.cymerio.engineermode.aftersale;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TextView;

import com.cymerio.engineermode.EngineerTestBase;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;

public class HeadSetTestAfterSale extends Activity {
    private static final String TAG = "HeadSetTestAfterSale";
    private IntentFilter intentFilter;
    private BroadcastReceiver broadcastReceiver;
    private MediaPlayer beepMediaPlayer;
    private boolean isHeadsetPlugged;
    private AudioManager audioManager;
    private int maxVol;
    private int mSilentMode;
    /** 当前状态 **/
    private int mState = STATE_INIT;
    /**
     * The values must stay consecutive because testNext advances by incrementing mState, so the
     * timed message turns PLAY (1) into HOOK (2).
     */
    private static final int STATE_INIT = 0;
    private static final int STATE_HEADSET_PLAY = 1;
    private static final int STATE_HEADSET_HOOK = 2;
    private static final int STATE_HEADSET_REMOVE = 3;

    private static final int MSG_NEXT_TEST = 1001;

    private TextView messageTextview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.headset);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        initViews();
        // A missing setting reads as -1, which onDestroy uses to skip restoring it; only a stored
        // 1 is switched to 0 here.
        mSilentMode = Settings.System.getInt(getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED, -1);
        if (mSilentMode == 1) {
            Settings.System.putInt(getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED, 0);
        }

        isHeadsetPlugged = false;
        audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        // Cached once and reused each time playback starts or restarts.
        maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        broadcastReceiver = new HeadSetPlugReceiver();
        intentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(broadcastReceiver, intentFilter);

        // Looping keeps the tone going through the hook step until pauseTest, Back or onDestroy
        // stops it.
        beepMediaPlayer = MediaPlayer.create(this, R.raw.speaker);
        beepMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        beepMediaPlayer.setVolume(1.0f, 1.0f);
        beepMediaPlayer.setLooping(true);
    }

    private void initViews() {
        messageTextview = (TextView) findViewById(R.id.headset_message);
        messageTextview.setText(R.string.headset_insert_wait);
    }

    private void test() {
        switch (mState) {
        case STATE_HEADSET_PLAY:
            messageTextview.setText(R.string.headset_sound);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVol, 0);
            beepMediaPlayer.start();
            // After 3000 ms the handler calls testNext, which shows the hook prompt while the
            // sound keeps looping.
            mHandler.sendEmptyMessageDelayed(MSG_NEXT_TEST, 3000);
            break;
        case STATE_HEADSET_HOOK:
            messageTextview.setText(R.string.headset_hook_waiting);
            break;
        case STATE_HEADSET_REMOVE:
            messageTextview.setText(R.string.headset_remove_wait);
            break;

        default:
            break;
        }
    }

    private void testNext() {
        mState++;
        test();
    }

    private class HeadSetPlugReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent mintent) {
            if (mintent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                // Uses the audio manager's current routing rather than the intent extras to decide
                // plugged or unplugged.
                isHeadsetPlugged = audioManager.isWiredHeadsetOn();
                if (isHeadsetPlugged) {
                    if (mState == STATE_INIT) {
                        mState = STATE_HEADSET_PLAY;
                        test();
                    } else {
                        // On a re-plug after the first, playback resumes if it was paused and
                        // test() repeats the current prompt; in the play state this posts a fresh
                        // three-second advance.
                        if (!beepMediaPlayer.isPlaying()) {
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVol, 0);
                            beepMediaPlayer.start();
                        }
                        test();
                    }
                } else {
                    // Unplugging only finishes the test in the removal state; an unplug before any
                    // plug in INIT is ignored.
                    if (mState == STATE_HEADSET_REMOVE) {
                        EngineerTestBase.returnResult(HeadSetTestAfterSale.this, true, true);
                    } else if (mState != STATE_INIT) {
                        // Any other mid-test unplug keeps mState unchanged, pauses the sound and
                        // drops the pending advance, so the test cannot move on while the headset
                        // is out.
                        messageTextview.setText(R.string.headset_remove_success);
                        pauseTest();
                        mHandler.removeCallbacksAndMessages(null);
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        clearMicMode();
        if (mSilentMode != -1) {
            Settings.System.putInt(getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED, mSilentMode);
        }
        // Pairs with the registration in onCreate.
        unregisterReceiver(broadcastReceiver);
    }

    private void clearMicMode() {
        if (beepMediaPlayer != null) {
            beepMediaPlayer.release();
        }
    }

    private void pauseTest() {
        if (beepMediaPlayer.isPlaying()) {
            beepMediaPlayer.pause();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            LogUtil.d(TAG, "onKeyDown : KEYCODE_BACK  ");
            if (beepMediaPlayer != null) {
                beepMediaPlayer.stop();
                beepMediaPlayer.release();
            }
            EngineerTestBase.returnResult(this, true, false);

        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            LogUtil.d(TAG, "onKeyDown : KEYCODE_VOLUME_DOWN  ");
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            LogUtil.d(TAG, "onKeyDown : KEYCODE_VOLUME_UP  ");
        } else if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
            LogUtil.d(TAG, "onKeyDown : KEYCODE_HEADSETHOOK  ");
            // Hook presses in any other state are ignored, so the step only passes after the
            // three-second play phase.
            if (mState == STATE_HEADSET_HOOK) {
                mState = STATE_HEADSET_REMOVE;
                messageTextview.setText(R.string.headset_hook_detected);
                // The sound is paused before test() replaces the text with the removal prompt.
                pauseTest();
                test();
            }
        }
        // Every key, including the handled ones, still reaches the default handling.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Created during field setup, so it uses the looper of the thread building the activity, and
     * its messages run on that thread alongside the receiver and key callbacks.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_NEXT_TEST) {
                testNext();
            }
        };
    };

}
