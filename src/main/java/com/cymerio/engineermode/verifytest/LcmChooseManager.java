/*
 * Relaunches the panel choose test each time the screen turns on, for as long as
 * persist.sys.em.lcm_choose is "1". registerScreenEvent starts listening and launches the test
 * once. The receiver stops listening by itself when the property is anything else, and
 * unregisterScreenEvent restores the keyguard.
 */
package com.cymerio.engineermode.verifytest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemProperties;

import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.ScreenManagerUtil;

public class LcmChooseManager {
    private Context mContext;
    private static final String TAG = "lcmChooseManager";

    public LcmChooseManager(Context context) {
        mContext = context;
    }

    /**
     * The keyguard is disabled first so the test shows over the lock screen. NEW_TASK is needed
     * because mContext may not be an activity.
     */
    private void statrtLcmTest() {
        ScreenManagerUtil.disableKeyguard(mContext, false);
        Intent lcmIntent = new Intent();
        lcmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        lcmIntent.setClassName("com.cymerio.engineermode",
                "com.cymerio.engineermode.verifytest.lcm.LcmChooseTest");
        mContext.startActivity(lcmIntent);
    }

    public void registerScreenEvent() {
        LogUtil.d(TAG, "registerScreenEvent()");
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        mContext.registerReceiver(mConnecteReceiver, filter);
        // Launches once immediately, without waiting for the next screen-on.
        statrtLcmTest();
    }

    public void unregisterScreenEvent() {
        LogUtil.d(TAG, "unregisterScreenEvent()");
        // Any exception from re-enabling the keyguard or unregistering, such as a repeated call,
        // is caught and logged.
        try {
            ScreenManagerUtil.enableKeyguard(mContext);
            mContext.unregisterReceiver(mConnecteReceiver);
            mConnecteReceiver = null;
        } catch (Exception ex) {
            LogUtil.d(TAG, "unRegisterNetworkEvent():" + ex.getMessage());
        }
    }

    private BroadcastReceiver mConnecteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String act = intent.getAction();
            LogUtil.d(TAG, "act:" + act);
            // The property is checked on every broadcast, so turning it off stops the relaunches
            // at the next screen-on.
            if (!"1".equals(SystemProperties.get("persist.sys.em.lcm_choose",
                    "0"))) {
                unregisterScreenEvent();
                return;
            }
            if (act.equals(Intent.ACTION_SCREEN_ON)) {
                statrtLcmTest();
            }
        }
    };
}
