/*
 * Opens or closes the multi-display activity from a socket command of the form "<command> <time>".
 * A non-zero time starts the activity with that time as an extra, then waits on the activity's
 * shared monitor for up to 1.5 s plus a 0.5 s sleep. A zero time finishes any running instance and
 * pauses 300 ms. Malformed input returns "error"; everything else returns "ok".
 */
package com.cymerio.engineermode.socketcommand;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.cymerio.engineermode.MultiDisplayActivity;
import com.cymerio.engineermode.utils.LogUtil;

public class MMIMultiDisplay {
    private static final String TAG = "MMIMultiDisplay";
    private Context mContext;

    public MMIMultiDisplay(Context context) {
        mContext = context;
    }

    public String command(String msg) {
        String ret = "ok";
        int time = 0;
        String[] str = msg.split(" ");

        // expects "<command> <time>"
        if (2 == str.length) {
            try {
                time = Integer.parseInt(str[1]);
            } catch (NumberFormatException nfe) {
                LogUtil.d(TAG, "invalid number: " + str[1]);
                return "error";
            }
        } else {
            LogUtil.d(TAG, "parameters error!");
            return "error";
        }

        if (0 != time) {
            // Nothing is launched when an instance already exists, and "ok" is still returned.
            if (MultiDisplayActivity.sInstance == null) {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName("com.cymerio.engineermode",
                        "com.cymerio.engineermode.MultiDisplayActivity"));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("time", time);
                mContext.startActivity(intent);
                synchronized (MultiDisplayActivity.mObject) {
                    try {
                        // A notify on MultiDisplayActivity.mObject ends this wait early. The
                        // following 500 ms sleep runs in either case, while the monitor is still
                        // held.
                        MultiDisplayActivity.mObject.wait(1500);
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            if (MultiDisplayActivity.sInstance != null) {
                MultiDisplayActivity.sInstance.finish();
                try {
                    // Short pause after finish before replying "ok".
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        return ret;
    }
}
