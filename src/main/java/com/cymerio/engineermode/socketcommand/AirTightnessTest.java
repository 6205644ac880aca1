/*
 * Runs an air-tightness test chosen by a keyword in the command text and returns the result string
 * from TightnessUtil, or "error command!" when no keyword matches.
 */
package com.cymerio.engineermode.socketcommand;

import android.content.Context;

import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.TightnessUtil;

public class AirTightnessTest {

    private static final String TAG = AirTightnessTest.class.getSimpleName();

    private Context mContext = null;

    public AirTightnessTest(Context context) {
        mContext = context;
    }

    public String command(String command) {
        String value = "error command!";
        // "main-sub" must be tested first, because contains("main") and contains("sub") would also
        // match it and start the wrong test.
        if (command.contains("main-sub")) {
            value = new TightnessUtil(mContext).startTightnessTest("main-sub");
        } else if (command.contains("main")) {
            value = new TightnessUtil(mContext).startTightnessTest("main");
        } else if (command.contains("sub")) {
            value = new TightnessUtil(mContext).startTightnessTest("sub");
        } else if (command.contains("third")) {
            value = new TightnessUtil(mContext).startTightnessTest("third");
        }

        LogUtil.d(TAG, "command -- resp : " + value);
        return value;
    }
}
