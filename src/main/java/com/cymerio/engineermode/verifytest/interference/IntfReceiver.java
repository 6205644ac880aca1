/*
 * Relaunches the interference or sensor run-in test when a broadcast arrives; the action is only
 * logged and never checked. It uses flags saved in the prefs_intf_current preferences to pick the
 * activity. A pending interference or sensor reboot flag wins and is cleared before the launch.
 * Otherwise, if AutoTestHelper reports a running test, it picks the activity from the stored
 * sensor test type and adds a reboot reason.
 */
package com.cymerio.engineermode.verifytest.interference;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cymerio.engineermode.utils.FileUtil;
import com.cymerio.engineermode.utils.LogUtil;

public class IntfReceiver extends BroadcastReceiver {
    private static final String TAG = "IntfReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Context applicationContext = context.getApplicationContext();

        String action = intent.getAction();
        boolean isIntfReboot =
                FileUtil.getPrefsBool(applicationContext, "prefs_intf_current", "intf_reboot_runing");
        boolean isSensorReboot =
                FileUtil.getPrefsBool(applicationContext, "prefs_intf_current", "sensor_reboot_runing");
        boolean isInRunningState = AutoTestHelper.getRunningState();
        boolean isLowPowerReboot =
                FileUtil.getPrefsBool(applicationContext, "prefs_intf_current", "low_power_reboot_runing");
        LogUtil.d(TAG, "onReceive action = " + action + ", isIntfReboot = " + isIntfReboot
                + ", isTestRunning = " + isInRunningState
                + ", isSensorReboot = " + isSensorReboot);
        Intent i = new Intent();
        // The flag is cleared before the launch, so a later broadcast won't start the activity
        // again. Checking interference first means it wins when both reboot flags are set.
        if (isIntfReboot) {
            FileUtil.setPrefsBool(applicationContext, "prefs_intf_current", "intf_reboot_runing",
                    false);
            i.setClass(context, InterferenceActivity.class);
            i.putExtra("reboot_start_type", "reboot");
            // A receiver's context is not an activity, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } else if (isSensorReboot) {
            FileUtil.setPrefsBool(applicationContext, "prefs_intf_current", "sensor_reboot_runing",
                    false);
            i.setClass(context, SensorRuninTestActivity.class);
            i.putExtra("reboot_start_type", "reboot");
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } else if (isInRunningState) {
            int testType = FileUtil.getPrefsInt(context, "prefs_intf_current", "sensor_rt_test_type");
            // The sensor activity starts only for a nonzero type without the low-power flag; for
            // example, type 2 with the low-power flag set still opens InterferenceActivity.
            if (((testType != 0) && !isLowPowerReboot)) {
                i.setClass(context, SensorRuninTestActivity.class);
            } else {
                i.setClass(context, InterferenceActivity.class);
            }
            // The reason extra is low_power_reboot when the flag is set, otherwise unknown_reboot;
            // the flag itself is not reset here.
            if (isLowPowerReboot) {
                LogUtil.d(TAG, "isLowPowerReboot");
                i.putExtra("reboot_start_type", "low_power_reboot");
            } else {
                i.putExtra("reboot_start_type", "unknown_reboot");
            }
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }

}
