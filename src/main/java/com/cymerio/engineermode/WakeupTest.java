/*
 * Tests waking the screen from sleep. onCreate shows a key-capturing dialog, saves and changes
 * wake-related system settings, then puts the device to sleep and waits for KEYCODE_WAKEUP. The
 * dialog forwards keys to the running activity through the static mInstance. dispatchKeyEvent
 * reports pass on wake-up and fail on Back: in mmi_command mode by writing a status string and
 * finishing, otherwise through EngineerTestBase.returnResult. In that mode, threads waiting on
 * mObject are woken once setup is done. onDestroy restores the settings, dismisses the dialog and
 * clears mInstance.
 */
package com.cymerio.engineermode;

import android.app.Activity;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.cymerio.engineermode.keycode.AutoKeyTestDialog;
import com.cymerio.engineermode.socketcommand.SocketDispatcher;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.ScreenManagerUtil;

public class WakeupTest extends Activity {

    private final String TAG = "WakeupTest";
    /**
     * Set in onCreate and cleared in onDestroy; while it is null, the dialog's listener drops
     * keys.
     */
    public static WakeupTest mInstance = null;
    private LinearLayout layout = null;
    
    /**
     * Monitor notified in onCreate in mmi_command mode, so any thread waiting on it resumes once
     * the test has started.
     */
    public static Object mObject = new Object();
    private Boolean mMMICommandTest = false;
    
    /**
     * Static, so a dialog left by an earlier instance is dismissed before a new one is shown.
     */
    private static AutoKeyTestDialog mAutoKeyTestDialog = null;
    /**
     * Saved setting values; -1 means the setting was absent or not read, and restore then leaves
     * it alone.
     */
    private int mAODState = -1;
    private int mSmartWake = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d(TAG, "onCreate");
        setTitle(R.string.wakeup);
        layout = new LinearLayout(this);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);
        layout.setLayoutParams(params);
        setContentView(layout);
        
        Bundle bundle = getIntent().getExtras();        
        if (null != bundle) {
            // An absent key reads as false, which keeps the returnResult path.
            mMMICommandTest = bundle.getBoolean("mmi_command");
            if (mMMICommandTest) {
                SocketDispatcher.putMMICmdTestString(WakeupTest.this, "double_click_to_light", "testing");
            }
        }  
        // Set before showTopDialog, so keys forwarded by the dialog reach this instance.
        mInstance = this;
        showTopDialog();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        
        if (mMMICommandTest) {
            synchronized(mObject) {
                mObject.notifyAll();
            }
        }
        wakeupSetting();
        ScreenManagerUtil.disableKeyguard(this, false);
        ScreenManagerUtil.goToSleep(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.d(TAG, "onResume");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "onDestroy");
        wakeupRestore();
        closeTopDialog();
        mInstance = null;
    }
    
    void wakeupSetting() {
        try {
            mAODState = Settings.System.getInt(getContentResolver(), "screen_off_remind", -1);
            LogUtil.d(TAG, "mAODState:" + mAODState);
            // Always-on display is turned off only if it was on (1); the saved value is written
            // back in wakeupRestore.
            if (mAODState == 1) {
                Settings.System.putInt(getContentResolver(), "screen_off_remind", 0); //disable AOD
            }
            mSmartWake = Settings.System.getInt(getContentResolver(), "bbk_smart_wakeup", -1);
            LogUtil.d(TAG, "mSmartWake:" + mSmartWake);
            // Only an explicit 0 becomes 1; a missing setting (-1) is neither changed nor
            // restored.
            if (mSmartWake == 0) {
                Settings.System.putInt(getContentResolver(), "bbk_smart_wakeup", 1); //enable smart wake up
            }
            // Set on every run, and wakeupRestore always writes 0, whatever the earlier value was.
            Settings.System.putInt(getContentResolver(), "screen_charge_indication", 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    void wakeupRestore() {
        try {
            if (mAODState != -1) {
                LogUtil.d(TAG, "restore mAODState");
                Settings.System.putInt(getContentResolver(), "screen_off_remind", mAODState);
            }
            if (mSmartWake != -1) {
                LogUtil.d(TAG, "restore bbk_smart_wakeup");
                Settings.System.putInt(getContentResolver(), "bbk_smart_wakeup", mSmartWake);
            }
            Settings.System.putInt(getContentResolver(), "screen_charge_indication", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        boolean isOnFocus = hasFocus;
        LogUtil.d(TAG, "onWindowFocusChanged isOnFocus:" + isOnFocus);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LogUtil.d(TAG, "onKeyDown keyCode:" + keyCode);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        LogUtil.d(TAG, "dispatchKeyEvent keyCode:" + keyCode);
        switch (keyCode) {
            case KeyEvent.KEYCODE_WAKEUP:
                ScreenManagerUtil.disableKeyguard(this, false);
                if (mMMICommandTest) {
                    SocketDispatcher.putMMICmdTestString(WakeupTest.this, "double_click_to_light", "ok");
                    finish();
                } else {
                    EngineerTestBase.returnResult(WakeupTest.this, true, true);
                }
                return true;
            case KeyEvent.KEYCODE_BACK:
                EngineerTestBase.returnResult(WakeupTest.this, true, false);
                return true;
            // Other keys return false without going to super, so they count as not handled.
            default:
        }
        return false;
    }
    
    private void showTopDialog() {
        try {
            LogUtil.d(TAG, "showTopDialog");
            if (null != mAutoKeyTestDialog) {
                mAutoKeyTestDialog.dismiss();
                mAutoKeyTestDialog = null;
            }
            mAutoKeyTestDialog = new AutoKeyTestDialog(WakeupTest.this, R.string.mmi_wakeup_test, false);
            // Key-up events are not consumed, while every dispatched key goes to the live
            // activity.
            mAutoKeyTestDialog.setKeyEventListener(new AutoKeyTestDialog.keyEventListener() {

                @Override
                public boolean onKeyUp(int keyCode, KeyEvent event) {
                    return false;
                }

                @Override
                public boolean dispatchKeyEvent(KeyEvent event) {
                    if (WakeupTest.mInstance != null) {
                        return WakeupTest.mInstance.dispatchKeyEvent(event);
                    } else {
                        return false;
                    }
                }
            });
            mAutoKeyTestDialog.show();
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

}
