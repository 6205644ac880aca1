/*
 * Reads and writes the "nail_switch" system setting in response to text commands. "nail_switch 0"
 * stores 0 and then force-stops a fixed package. "nail_switch 1" stores 1. "nail_switch 2" replies
 * "ok" followed by the stored value. Any other message, or any exception, gives "error".
 */
package com.cymerio.engineermode.socketcommand;

import android.app.ActivityManager;
import android.content.Context;
import android.provider.Settings;

import com.cymerio.engineermode.utils.LogUtil;

import java.lang.reflect.Method;

public class NailSwitch {
    private static final String LOGTAG = NailSwitch.class.getSimpleName();
    private static final String FT_NAIL_SWITCH = "nail_switch";

    private Context mContext;

    public NailSwitch(Context context) {
        mContext = context;
    }

    public String command(String msg) {
        try {
            LogUtil.d(LOGTAG, "NailSwitch()");
            if ("nail_switch 0".equals(msg)) {
                Settings.System.putInt(mContext.getContentResolver(),
                        FT_NAIL_SWITCH, 0);
                ActivityManager mActivityManager = (ActivityManager) mContext
                        .getSystemService(Context.ACTIVITY_SERVICE);
                // forceStopPackage is found and called through reflection. If that fails (for
                // example, the method is missing or permission is denied), the exception is caught
                // below and the reply is "error", even though the setting has already been
                // written.
                Class<?> mActivityManagerClass = Class
                        .forName("android.app.ActivityManager");
                Method m = mActivityManagerClass.getMethod("forceStopPackage",
                        new Class<?>[]{String.class});
                m.invoke(mActivityManager, new Object[]{"com.vivo.nail"});
                return "ok";
            } else if ("nail_switch 1".equals(msg)) {
                Settings.System.putInt(mContext.getContentResolver(),
                        FT_NAIL_SWITCH, 1);
                return "ok";
            } else if ("nail_switch 2".equals(msg)) {
                // Returns 0 if the setting was never written, so the reply is then "ok 0".
                int enable = Settings.System.getInt(
                        mContext.getContentResolver(), FT_NAIL_SWITCH, 0);
                return "ok " + enable;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "error";
    }
}
