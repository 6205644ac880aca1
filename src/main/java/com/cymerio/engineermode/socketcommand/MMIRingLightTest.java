/*
 * Handles text commands of the form "ring_light N [color]". Commands 1 to 4 start the ring light
 * test activity, passing a test index and a colour as extras; "ring_light 0" finishes the running
 * instance. The index depends on whether the system property "sys.ring_light.cali.para" is "1".
 * The method returns "ok" or an error string that the caller sends back as the reply.
 */
package com.cymerio.engineermode.socketcommand;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.cymerio.engineermode.ringlight.RingLightTest;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.SystemUtil;

public class MMIRingLightTest {
    private static final String TAG = "MMIRingLightTest";
    private Context mContext;

    public MMIRingLightTest(Context context) {
        mContext = context;
    }

    public String command(String msg) {
        String resp = "ok";
        int index = -1;

        // 去掉 ",display_id" 及其后面的多余参数
        if (msg.contains(",display_id")) {
            // Cuts off ",display_id" and everything after it, so "ring_light 1 R,display_id 0"
            // becomes "ring_light 1 R" before any matching.
            msg = msg.substring(0, msg.indexOf(",display_id"));
        }

        LogUtil.d(TAG, "valid msg: " + msg);

        // The prefix test also lets "ring_light 10 R" through; that case then fails below with
        // "parameter error!" because cmds[1] is "10". Splitting on a single space means a doubled
        // space gives more than 3 tokens and the command fails with "format error!".
        if (msg.startsWith("ring_light 1") || msg.startsWith("ring_light 2")) {
            String[] cmds = msg.split(" ");
            if ((cmds == null) || (cmds.length != 3)) {
                return "format error!";
            }

            // The colour must be exactly one of H, R, G or B, and the check is case-sensitive.
            if (!((cmds[2].equals("H")) || (cmds[2].equals("R")) || (cmds[2].equals("G")) || (cmds[2].equals("B")))) {
                return "parameter error!";
            }

            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.cymerio.engineermode", "com.cymerio.engineermode.ringlight.RingLightTest"));
            // Android requires this flag when startActivity is called from a Context that is not
            // an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // An unset property defaults to "0", which counts as not calibrated.
            boolean isCalibrated = "1".equals(SystemUtil.getSystemProperty("sys.ring_light.cali.para", "0"));

            // Each test number maps to an even index, plus one when calibrated: test 1 gives 0 or
            // 1, and test 2 gives 2 or 3. For example, "ring_light 2 G" with the property set to
            // "1" gives index 3.
            if (cmds[1].equals("1")) {
                index = isCalibrated ? 1 : 0;
            } else if (cmds[1].equals("2")) {
                index = isCalibrated ? 3 : 2;
            } else {
                return "parameter error!";
            }

            intent.putExtra("mmi_index", index);
            intent.putExtra("mmi_color", cmds[2]);

            mContext.startActivity(intent);
        } else if (msg.equals("ring_light 3") || msg.equals("ring_light 4")) {
            // 采用字符串分割方法解析字符串
            String[] cmds = msg.split(" ");
            if ((cmds == null) || (cmds.length != 2)) {
                return "format error!";
            }

            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.cymerio.engineermode", "com.cymerio.engineermode.ringlight.RingLightTest"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            boolean isCalibrated = "1".equals(SystemUtil.getSystemProperty("sys.ring_light.cali.para", "0"));

            if (cmds[1].equals("3")) {
                index = isCalibrated ? 5 : 4;
            } else if (cmds[1].equals("4")) {
                index = isCalibrated ? 7 : 6;
            } else {
                return "parameter error!";
            }

            intent.putExtra("mmi_index", index);
            intent.putExtra("mmi_color", "RGBH");

            mContext.startActivity(intent);
        } else if (msg.equals("ring_light 0")) {
            // Uses the activity's static instance reference to close it. Clearing the reference
            // makes a repeated "ring_light 0" a no-op that still replies "ok".
            if (RingLightTest.sInstance != null) {
                RingLightTest.sInstance.finish();
                RingLightTest.sInstance = null;
            }

            LogUtil.d(TAG, "resp: " + resp);
            return resp;
        } else {
            return "error command!";
        }
        return resp;
    }
}
