/*
 * Runs a voice-wakeup test. It switches a wakeup mode on through AppFeature, puts the device to
 * sleep, and passes if the wakeup that follows is confirmed. onCreate shows a blocking progress
 * dialog and sends "voice_wakeup enter" on a worker thread. On "ok", it binds the system keyguard
 * service, whose connection callback disables the keyguard and puts the device to sleep. A
 * KEYCODE_WAKEUP key event then starts one "voice_wakeup check" and dismisses a lingering
 * keyguard. onDestroy re-enables the keyguard and unbinds.
 */
package com.cymerio.engineermode.audio;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.UserHandle;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.internal.policy.IKeyguardService;
import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.EngineerTestBase;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.AndroidVersionControlUtils;
import com.cymerio.engineermode.utils.LogUtil;

public class VoiceWakeup extends Activity {

    private final String TAG = "VoiceWakeup:";
    /**
     * Set only after "voice_wakeup enter" succeeds, and cleared on the first wakeup key, so the
     * check runs at most once.
     */
    private boolean is_open = false;
    private Context mContext = null;
    private ProgressDialog mProgressDialog;

    public static final String KEYGUARD_PACKAGE = "com.android.systemui";
    public static final String KEYGUARD_CLASS = "com.android.systemui.keyguard.KeyguardService";
    /**
     * Holds the keyguard binder from onServiceConnected until onServiceDisconnected; null means it
     * is not usable yet.
     */
    IKeyguardService mService = null;
    RemoteServiceConnection mConnection;
    private PowerManager powerManager = null;
    private KeyguardManager keyguardManager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d(TAG, "onCreate()");
        mContext = this;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.processing));
        mProgressDialog.setCancelable(false);
        // The dialog cannot be cancelled, so the user waits until mHandler dismisses it with
        // either result.
        mProgressDialog.show();
        new Thread(voiceWakeupEnter).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "onDestroy()");
        if (null != mProgressDialog && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        // Re-enabling the keyguard and unbinding happen only when the service has actually
        // connected.
        if (mConnection != null && mService != null) {
            try {
                LogUtil.d(TAG, "reenableKeyguard");
                mService.setKeyguardEnabled(true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            unbindService(mConnection);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        LogUtil.d(TAG, "dispatchKeyEvent keyCode:" + keyCode);

        if (keyCode == KeyEvent.KEYCODE_WAKEUP) {
            LogUtil.d(TAG, "KEYCODE_WAKEUP");
            // Clearing the flag first means repeated wakeup key events do not start more checks.
            if (is_open) {
                is_open = false;
                new Thread(voiceWakeupCheck).start();
            }
            LogUtil.d(TAG, "keyguardManager.isKeyguardLocked():" + keyguardManager.isKeyguardLocked());
            // If the device woke onto the lock screen, it is dismissed so the test screen stays
            // visible.
            if (keyguardManager.isKeyguardLocked() && mService != null) {
                LogUtil.d(TAG, "mService.keyguardDone(true,false)");
                keyguardDone(mService, true,false);
            }
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            EngineerTestBase.returnResult(mContext, true, false);
            return true;
        }

        // Other keys return false without calling super, so the activity's default key handling
        // does not run for them.
        return false;
    }
    private void bindService() {
        // The connection object is created once; later calls only log.
        if (mConnection == null) {
            mConnection = new RemoteServiceConnection();
            Intent intent = new Intent();

            intent.setClassName(KEYGUARD_PACKAGE, KEYGUARD_CLASS);

            LogUtil.v(TAG, "BINDING SERVICE: " + KEYGUARD_CLASS);
            if (!bindServiceAsUser(intent, mConnection, Context.BIND_AUTO_CREATE, UserHandle.OWNER)) {
                LogUtil.d(TAG, "FAILED TO BIND TO KEYGUARD!");
            } else {
                LogUtil.i(TAG, "bindServiceAsUser success.");
            }
        } else {
            LogUtil.v(TAG, "Service already bound");
        }
    }

    private void keyguardDone(Object keyguardservice, boolean authenticated, boolean wakeup){
        // At API level 26 and above this does nothing, so keyguard dismissal there depends only on
        // setKeyguardEnabled(false).
        if (Build.VERSION.SDK_INT < 26) {
            LogUtil.d(TAG, "mService.keyguardDone " + authenticated  + " " + wakeup);
            AndroidVersionControlUtils.keyguardservice_keyguardDone(keyguardservice, authenticated, wakeup);
        }
    }
    private class RemoteServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LogUtil.v(TAG, "onServiceConnected()");
            // The order matters: the keyguard is disabled before the device is sent to sleep, so
            // the wakeup that follows can return to this screen, and any keyguard still locked is
            // dismissed.
            mService = IKeyguardService.Stub.asInterface(service);
            try {
                LogUtil.d(TAG, "disableKeyguard()");
                mService.setKeyguardEnabled(false);
                LogUtil.d(TAG, "goToSleep()");
                powerManager.goToSleep(SystemClock.uptimeMillis());
                LogUtil.d(TAG, "keyguardManager.isKeyguardLocked():" + keyguardManager.isKeyguardLocked());
                if (keyguardManager.isKeyguardLocked()) {
                    LogUtil.d(TAG, "mService.keyguardDone(true,false)");
                    keyguardDone(mService, true,false);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            LogUtil.v(TAG, "onServiceDisconnected()");
            // Clearing the binder also stops onDestroy from calling into or unbinding the service.
            mService = null;
        }
    }
    /**
     * The handler is created with the activity, so its messages run on the main thread; this lets
     * the worker thread dismiss the dialog and show the Toast.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (null != mProgressDialog) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            // What 1 means the enter step failed; the test is ended as failed. What 0 only
            // dismisses the dialog.
            if (msg.what == 1) {
                Toast.makeText(mContext, "ERROR", Toast.LENGTH_SHORT).show();
                EngineerTestBase.returnResult(mContext, true, false);
            }
        }
    };

    Runnable voiceWakeupEnter = new Runnable() {
        @Override
        public void run() {
            try {
                String rsp = AppFeature.sendMessage("voice_wakeup enter");
                LogUtil.d(TAG, "enter:" + rsp);
                // Only the exact reply "ok" counts as success; any other reply or an exception
                // sends message 1.
                if ("ok".equals(rsp)) {
                    is_open = true;

                    bindService();

                    mHandler.sendEmptyMessage(0);
                } else {
                    mHandler.sendEmptyMessage(1);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                mHandler.sendEmptyMessage(1);
            }
        }
    };

    Runnable voiceWakeupCheck = new Runnable() {
        @Override
        public void run() {
            try {
                String rsp = AppFeature.sendMessage("voice_wakeup check");
                LogUtil.d(TAG, "check:" + rsp);
                // An "ok" reply passes the test and any other reply fails it. An exception is only
                // printed, and no result is reported.
                if ("ok".equals(rsp)) {
                    EngineerTestBase.returnResult(mContext, true, true);
                } else {
                    EngineerTestBase.returnResult(mContext, true, false);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };
}
