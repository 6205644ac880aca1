/*
 * Wakes the screen and opens the dialer's keypad activity on launch display 4096, on creation and
 * again on each new intent. sInstance exposes the first live instance until it is destroyed.
 * mObject is a lock on which notifyAll is called after every launch attempt. So threads waiting on
 * it resume whether the launch worked or not.
 */
package com.cymerio.engineermode;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.ScreenManagerUtil;
import com.cymerio.engineermode.utils.SystemUtil;

public class MultiDisplayActivity extends Activity {

    private final String TAG = "MultiDisplayActivity";
    public static MultiDisplayActivity sInstance = null;
    public static Object mObject = new Object();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Creation goes through onNewIntent so the first launch and later ones follow one path.
        onNewIntent(intent);
    }

    @Override
    public void onNewIntent(Intent intent) {

        // Keeps the first instance; onDestroy clears it so a new one can register.
        if (null == sInstance) {
            sInstance = this;
        }

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        getWindow().setAttributes(lp);

        SystemUtil.requestMultiDisplayState(this, false);
        ScreenManagerUtil.wakeup(this);

        Intent i = new Intent();
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setClassName("com.android.dialer", "com.android.dialer.TwelveKeyDialer");
        ActivityOptions options = ActivityOptions.makeBasic();
        options.setLaunchDisplayId(4096);

        try {
            startActivity(i, options.toBundle());
        } catch (SecurityException e) {
            e.printStackTrace();
            finish();
        } finally {
            synchronized (MultiDisplayActivity.mObject) {
                LogUtil.d(TAG, "notifyAll");
                MultiDisplayActivity.mObject.notifyAll();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.d(TAG, "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.d(TAG, "onPause");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "onDestroy");
        sInstance = null;
    }
}
