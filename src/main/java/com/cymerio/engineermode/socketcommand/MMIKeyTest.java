/*
 * Controls the automatic key test activity for socket commands. "key_test 1" launches it if no
 * instance is recorded. "key_test 0" and "key_test 00" both finish it and return the stored
 * "key_test" result from SocketDispatcher; "00" reads the result before closing the activity, and
 * "0" reads it after. Any other message gets "error command!".
 */
package com.cymerio.engineermode.socketcommand;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.cymerio.engineermode.keycode.AutoKeyTest;
import com.cymerio.engineermode.utils.LogUtil;

public class MMIKeyTest {
    private static final String TAG = "MMIKeyTest";
    private Context mContext;

    public MMIKeyTest(Context context) {
        mContext = context;
    }

    public String command(String msg) {
        String ret = "ok";

        if (msg.equals("key_test 1")) {
            // The launch is skipped while the static instance is set, so a repeated start does not
            // open a second activity.
            if (AutoKeyTest.mInstance == null) {
                Intent in_keytest = new Intent();
                in_keytest.setComponent(new ComponentName("com.cymerio.engineermode",
                        "com.cymerio.engineermode.keycode.AutoKeyTest"));
                in_keytest.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(in_keytest);
            }
        } else if (msg.equals("key_test 00")) {
            ret = SocketDispatcher.getMMICmdTestString(mContext, "key_test");
            LogUtil.d(TAG, "resp: " + ret);
            // Clearing mInstance lets a later "key_test 1" launch the activity again.
            if (AutoKeyTest.mInstance != null) {
                AutoKeyTest.mInstance.finish();
                AutoKeyTest.mInstance = null;
            }
        } else if (msg.equals("key_test 0")) {
            if (AutoKeyTest.mInstance != null) {
                AutoKeyTest.mInstance.finish();
                AutoKeyTest.mInstance = null;
            }
            ret = SocketDispatcher.getMMICmdTestString(mContext, "key_test");
            LogUtil.d(TAG, "resp: " + ret);
        } else {
            ret = "error command!";
        }

        return ret;
    }
}
