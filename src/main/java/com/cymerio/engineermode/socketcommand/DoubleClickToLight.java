/*
 * Drives a double-tap wake test in steps chosen by the message prefix: "wakeup 1" starts the
 * WakeupTest activity, "wakeup 2" wakes the screen and closes it, "wakeup 3" records a pass, and
 * "wakeup 0" reads back the result stored under double_click_to_light through SocketDispatcher.
 * WakeupTest.mObject and WakeupTest.mInstance are the shared state linking this handler to the
 * running activity.
 */
package com.cymerio.engineermode.socketcommand;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;

import com.cymerio.engineermode.WakeupTest;
import com.cymerio.engineermode.utils.LogUtil;

public class DoubleClickToLight{
    private Context mContext;
    private static final String TAG = "DoubleClickToLight";

    public DoubleClickToLight(Context context) {
        mContext = context;
    }

    public String command(String msg) {
        String resp = "ok";
        // startsWith means a message such as "wakeup 10" also takes this branch.
        if (msg.startsWith("wakeup 1")) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.cymerio.engineermode", "com.cymerio.engineermode.WakeupTest"));
            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a context that is not
            // an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("mmi_command", true);
            mContext.startActivity(intent);
            // Blocks this thread for at most 1500 ms, returning early if WakeupTest notifies
            // mObject; the 100 ms sleep follows either way, and the reply is "ok" even after a
            // timeout.
            synchronized (WakeupTest.mObject) {
                try {
                    WakeupTest.mObject.wait(1500);
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } else if (msg.startsWith("wakeup 0")) {
            LogUtil.d(TAG, "wakeup 0");
            resp = SocketDispatcher.getMMICmdTestString(mContext, "double_click_to_light");
        } else if (msg.startsWith("wakeup 2")) {
            LogUtil.d(TAG, "wakeup 2");
            // Acts only while the test activity is alive; it then stores "error", so a pass needs
            // a "wakeup 3" sent after this, since an earlier one would be overwritten here.
            if (WakeupTest.mInstance != null) {
                PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
                powerManager.wakeUp(SystemClock.uptimeMillis());
                WakeupTest.mInstance.finish();
                SocketDispatcher.putMMICmdTestString(mContext, "double_click_to_light", "error");
                try {
                    // Holds the reply for 500 ms after finish is requested.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                LogUtil.d(TAG, "finish wakeup");
            }
            resp = "ok";
        } else if (msg.startsWith("wakeup 3")) {
            LogUtil.d(TAG, "wakeup 3");
            SocketDispatcher.putMMICmdTestString(mContext, "double_click_to_light", "ok");
            resp = "ok";
            LogUtil.d(TAG, "wakeup ok");
        } else {
            resp = "error command!";
        }
        LogUtil.d(TAG, "resp: " + resp);
        return resp;
    }
}
