/*
 * Puts the screen to sleep for "go_to_sleep" through PowerManager.goToSleep, or wakes it for
 * "go_to_sleep wakeup" through ScreenManagerUtil.
 */
package com.cymerio.engineermode.socketcommand;

import android.content.Context;
import android.os.PowerManager;
import android.os.SystemClock;

import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.ScreenManagerUtil;

public class GoToSleep{
    private Context mContext;
    private static final String LOGTAG = GoToSleep.class.getSimpleName();

    public GoToSleep(Context context) {
        mContext = context;
    }

    public String command(String msg) {
        if (msg == null) {
            return "error";
        }
        // Matching is exact; any other non-null message does nothing and still replies "ok".
        if ("go_to_sleep".equals(msg)) {
            LogUtil.d(LOGTAG, "goToSleep()");
            PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            // goToSleep is a hidden PowerManager method taking an uptime-based event time.
            pm.goToSleep(SystemClock.uptimeMillis());
        } else if ("go_to_sleep wakeup".equals(msg)) {
            ScreenManagerUtil.wakeup(mContext);
        }
        return "ok";
    }
}
