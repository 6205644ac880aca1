/*
 * Switches the system setting haptic_feedback_enabled through three exact messages: "feedback 0"
 * writes 0, "feedback 1" writes 1, and "feedback 2" replies "ok " followed by the current value.
 * Any other message, or an exception from the settings provider, replies "error".
 */
package com.cymerio.engineermode.socketcommand;

import android.content.Context;
import android.provider.Settings;

import com.cymerio.engineermode.utils.LogUtil;

public class Feedback{
    private static final String HAPTIC_FEEDBACK_ENABLED = "haptic_feedback_enabled";
    private Context mContext;
    private static final String LOGTAG = Feedback.class.getSimpleName();

    public Feedback(Context context) {
        mContext = context;
    }

    public String command(String msg) {
        String resp = "error";
        try{
            LogUtil.d(LOGTAG, "Feedback()");
            if ("feedback 0".equals(msg)) {              // off
                Settings.System.putInt(mContext.getContentResolver(), HAPTIC_FEEDBACK_ENABLED, 0);
                resp = "ok";
            } else if ("feedback 1".equals(msg)) {       // on
                Settings.System.putInt(mContext.getContentResolver(), HAPTIC_FEEDBACK_ENABLED, 1);
                resp = "ok";
            } else if ("feedback 2".equals(msg)) {       // get status
                // An unset setting reads as 0, giving "ok 0".
                int enable = Settings.System.getInt(mContext.getContentResolver(), HAPTIC_FEEDBACK_ENABLED, 0);
                resp = "ok " + enable;
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
         return resp;
    }
}
