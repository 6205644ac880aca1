/*
 * Records which hardware keys are pressed during an automated key test and publishes the growing
 * result string under "key_test" through SocketDispatcher. Each handled key-up appends one letter,
 * and the three handled broadcasts append P, M or A; each append is followed by a put, so the
 * published value tracks every press. onCreate silences the ringer, clears the result, applies the
 * launch intent, registers the static receiver and shows AutoKeyTestDialog, whose key-ups are
 * forwarded back to this activity through mInstance. onDestroy reverses these steps. The Infare
 * extra switches the dialog between a dim black screen and a full-bright white one, or finishes
 * the activity.
 */
package com.cymerio.engineermode.keycode;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.cymerio.engineermode.ATLcmTest;
import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.socketcommand.SocketDispatcher;
import com.cymerio.engineermode.utils.LogUtil;

public class AutoKeyTest extends Activity {

    private static final String TAG = "AutoKeyTest";
    /**
     * Static so the static register and unregister helpers can use it; it is set in onCreate and
     * cleared in onDestroy.
     */
    private static Context mContext;

    private static final int KEYCODE_FINGERPRINT_KEY = 305;
    private static final int KEYCODE_AI_KEY = 308;

    private AudioManager mAudioManager;
    /**
     * Ringer mode saved before the test switches to silent; -1 until it is read.
     */
    private int mRingerMode = -1;
    /**
     * One letter per recorded key event, in arrival order; it is static so the static receiver can
     * append to it.
     */
    private static String mTestResult = "";

    private static BroadcastReceiver mReceiver = null;
    private static AutoKeyTestDialog mAutoKeyTestDialog = null;

    /**
     * The dialog's key listener forwards non-Back key-ups through this reference; it is null once
     * onDestroy has run.
     */
    public static AutoKeyTest mInstance;

    /**
     * Remembers an Infare "1" that came while no dialog existed, so showTopDialog applies the
     * black screen later and a following "0" finishes the activity instead of turning the screen
     * white.
     */
    private boolean mInfareDialog = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mInstance = this;
        mContext = this;
        getWindow().addPrivateFlags(AppFeature.FLAG_HOMEKEY_DISPATCHED_QCOM8976);
        getWindow().addPrivateFlags(AppFeature.FLAG_HOMEKEY_DISPATCHED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        // mAudioManager is null in every new instance, so the mode is saved and silenced once per
        // creation and restored in onDestroy.
        if (mAudioManager == null) {
            mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            mRingerMode = mAudioManager.getRingerMode();
            LogUtil.d(TAG, "getRingerMode:" + mRingerMode);
            mAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        }

        mTestResult = "";
        // Publishes the empty string so a result from an earlier run is replaced at once.
        SocketDispatcher.putMMICmdTestString(mContext, "key_test", mTestResult);
        LogUtil.d(TAG, "onCreate");

        // Applies the launch intent; if no dialog exists yet, a "1" only sets mInfareDialog, which
        // showTopDialog acts on.
        onNewIntent(getIntent());

        registerPowerKey();
        showTopDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.d(TAG, "onResume");
    }

    @Override
    public void onNewIntent(Intent intent) {

        // Only the values "1" and "0" act; any other Infare value is logged and ignored.
        if(intent != null && intent.hasExtra("Infare")) {
            String strOp = intent.getStringExtra("Infare");
            if(strOp == null) {
                LogUtil.d(TAG, "getStringExtra null");
                return;
            }

            LogUtil.d(TAG, "mInfareDialog Infare:" + strOp);
            if("1".equals(strOp)) {
                if(mAutoKeyTestDialog != null) {
                    LogUtil.d(TAG, "mInfareDialog BLACK");

                    mAutoKeyTestDialog.setBackgroundColor(Color.BLACK);
                    WindowManager.LayoutParams lp = mAutoKeyTestDialog.getWindow().getAttributes();
                    // 2/255 is about 0.008 of full brightness, near the dimmest value the window
                    // can request.
                    lp.screenBrightness = 2.0f / 255.0f;
                    mAutoKeyTestDialog.getWindow().setAttributes(lp);
                } else {
                    mInfareDialog = true;
                }
            } else if("0".equals(strOp)) {
                if(mInfareDialog) {
                    LogUtil.d(TAG, "mInfareDialog finish");
                    finish();
                } else {
                    if(mAutoKeyTestDialog != null) {
                        LogUtil.d(TAG, "mInfareDialog WHITE");
                        mAutoKeyTestDialog.setBackgroundColor(Color.WHITE);

                        WindowManager.LayoutParams lp = mAutoKeyTestDialog.getWindow().getAttributes();
                        lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
                        mAutoKeyTestDialog.getWindow().setAttributes(lp);
                    }

                }
            }
        } else {
            LogUtil.d(TAG, "not hasExtra");
        }
    }


    /**
     * Dismisses any earlier dialog before building a new one. The last constructor argument is
     * true only while ATLcmTest.mInstance is non-null. Exceptions are printed and not rethrown, so
     * a failure leaves the activity without its dialog.
     */
    private void showTopDialog() {
        try {
            LogUtil.d(TAG, "showTopDialog");
            if (mAutoKeyTestDialog != null) {
                mAutoKeyTestDialog.dismiss();
                mAutoKeyTestDialog = null;
            }
            if (null == ATLcmTest.mInstance) {
                mAutoKeyTestDialog = new AutoKeyTestDialog(mContext, R.string.mmi_key_test, false);
            } else {
                mAutoKeyTestDialog = new AutoKeyTestDialog(mContext, R.string.mmi_key_test, true);
            }
            mAutoKeyTestDialog.setCancelable(true);
            // Back on the dialog closes the activity; other key-ups go to this activity's onKeyUp
            // so they are recorded, and they are consumed once mInstance is null.
            mAutoKeyTestDialog.setKeyEventListener(new AutoKeyTestDialog.keyEventListener() {
                public boolean onKeyUp(int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        finish();
                        return true;
                    }

                    if (null != mInstance) {
                        return mInstance.onKeyUp(keyCode, event);
                    } else {
                        return true;
                    }
                }

                public boolean dispatchKeyEvent(KeyEvent event) {
                    return false;
                }
            });
            mAutoKeyTestDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            mAutoKeyTestDialog.show();

            // Applies a black-screen request that arrived before the dialog was shown.
            if(mInfareDialog) {
                LogUtil.d(TAG, "mInfareDialog BLACK2");
                mAutoKeyTestDialog.setBackgroundColor(Color.BLACK);

                WindowManager.LayoutParams lp = mAutoKeyTestDialog.getWindow().getAttributes();
                lp.screenBrightness = 2.0f / 255.0f;
                mAutoKeyTestDialog.getWindow().setAttributes(lp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void closeTopDialog() {
        try {
            if (null != mAutoKeyTestDialog) {
                LogUtil.d(TAG, "closeTopDialog");
                mAutoKeyTestDialog.dismiss();
                mAutoKeyTestDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "onDestroy");
        // Unregistering comes before mContext is cleared, because unregisterPowerKey calls through
        // mContext.
        unregisterPowerKey();
        closeTopDialog();
        if (mAudioManager != null) {
            mAudioManager.setRingerMode(mRingerMode);
        }
        mInstance = null;
        mContext = null;
    }

    @Override
    public void onWindowFocusChanged(boolean isOnFocus) {
        super.onWindowFocusChanged(isOnFocus);
        LogUtil.d(TAG, "onWindowFocusChanged isOnFocus:" + isOnFocus);
    }

    /**
     * Down events of these keys are consumed so they are only recorded, once each, on key-up.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LogUtil.d(TAG, "onKeyDown keyCode=" + keyCode);
        switch (keyCode) {
        case KeyEvent.KEYCODE_HOME:
        case KeyEvent.KEYCODE_BACK:
        case KeyEvent.KEYCODE_VOLUME_UP:
        case KeyEvent.KEYCODE_VOLUME_DOWN:
        case KeyEvent.KEYCODE_HEADSETHOOK:
        case KeyEvent.KEYCODE_MENU:
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        LogUtil.d(TAG, "onKeyUp keyCode=" + keyCode);
        switch (keyCode) {
        // Example: volume up, then headset hook, then the fingerprint key reaching this method
        // gives "+CT", published after each step.
        case KeyEvent.KEYCODE_BACK:
            mTestResult += "R";
            SocketDispatcher.putMMICmdTestString(mContext, "key_test", mTestResult);
            LogUtil.d(TAG, "mTestResult: " + mTestResult);
            return true;
        case KeyEvent.KEYCODE_VOLUME_UP:
            mTestResult += "+";
            SocketDispatcher.putMMICmdTestString(mContext, "key_test", mTestResult);
            LogUtil.d(TAG, "mTestResult: " + mTestResult);
            return true;
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            mTestResult += "-";
            SocketDispatcher.putMMICmdTestString(mContext, "key_test", mTestResult);
            LogUtil.d(TAG, "mTestResult: " + mTestResult);
            return true;
        case KeyEvent.KEYCODE_HEADSETHOOK:
            mTestResult += "C";
            SocketDispatcher.putMMICmdTestString(mContext, "key_test", mTestResult);
            LogUtil.d(TAG, "mTestResult: " + mTestResult);
            return true;
        case KEYCODE_FINGERPRINT_KEY:
            mTestResult += "T";
            SocketDispatcher.putMMICmdTestString(mContext, "key_test", mTestResult);
            LogUtil.d(TAG, "mTestResult: " + mTestResult);
            return true;
        case KEYCODE_AI_KEY:
            mTestResult += "A";
            SocketDispatcher.putMMICmdTestString(mContext, "key_test", mTestResult);
            LogUtil.d(TAG, "mTestResult: " + mTestResult);
            return true;
        case KeyEvent.KEYCODE_HOME:
            mTestResult += "H";
            SocketDispatcher.putMMICmdTestString(mContext, "key_test", mTestResult);
            LogUtil.d(TAG, "mTestResult: " + mTestResult);
            return true;
        case KeyEvent.KEYCODE_MENU:
            mTestResult += "M";
            SocketDispatcher.putMMICmdTestString(mContext, "key_test", mTestResult);
            LogUtil.d(TAG, "mTestResult: " + mTestResult);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Registers at most once while mReceiver is set, and registers on mContext, so it must run
     * after onCreate has assigned mContext. The filter allows only the three actions, so each
     * broadcast appends one letter before publishing.
     */
    private static void registerPowerKey() {
        if (mReceiver == null) {
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    LogUtil.d(TAG, "Action: " + intent.getAction());
                    if (intent.getAction().equals("vivo.intent.action.POWER_KEY_AUTO_TEST")) {
                        mTestResult += "P";
                    } else if (intent.getAction().equals("vivo.intent.action.MENU_KEY_AUTO_TEST")) {
                        mTestResult += "M";
                    } else if (intent.getAction().equals("vivo.intent.action.AI_KEY_AUTO_TEST")) {
                        mTestResult += "A";
                    }
                    LogUtil.d(TAG, "mTestResult: " + mTestResult);
                    SocketDispatcher.putMMICmdTestString(mContext, "key_test", mTestResult);
                }
            };

            IntentFilter mFilter = new IntentFilter();
            mFilter.addAction("vivo.intent.action.POWER_KEY_AUTO_TEST");
            mFilter.addAction("vivo.intent.action.MENU_KEY_AUTO_TEST");
            mFilter.addAction("vivo.intent.action.AI_KEY_AUTO_TEST");
            mContext.registerReceiver(mReceiver, mFilter);
        }
    }

    /**
     * Clears mReceiver so a later registerPowerKey call can register again.
     */
    private static void unregisterPowerKey() {
        if (null != mReceiver) {
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }
}
