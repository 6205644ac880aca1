/*
 * Reacts to package install and removal broadcasts by switching a persistent MTBF-test system
 * property on or off, but only for one fixed package name. On install, if the flag is "0", it sets
 * the flag to "1", then stores the current boot count and a false boot flag in shared preferences.
 * On removal, if the flag is "1", it sets it back to "0". The flag is read before acting, so a
 * repeated install or removal leaves it unchanged.
 */
package com.cymerio.engineermode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemProperties;

import com.cymerio.engineermode.utils.LogUtil;

public class AppInstallReceiver extends BroadcastReceiver {
    private final String TAG = "AppInstallReceiver";
    private static final String MTBF_FLAG = "persist.sys.mtbf.test";
    private static final String BOOTUP_FLAG = "persist.sys.bootup";
    /**
     * Reopened in multi-process mode on each broadcast, so other processes reading the same file
     * see the saved values.
     */
    private SharedPreferences isBootCompleted = null;
    private int bootup = -1;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            LogUtil.e(TAG, "Error: intent is null.");
            return;
        }
        Uri dataUri = intent.getData();
        if (dataUri == null) {
            LogUtil.e(TAG, "Error: intent dataUri is null.");
            return;
        }
        String mtbfFlag = SystemProperties.get(MTBF_FLAG, "0");
        // For package broadcasts the data URI has the form package:<name>, so the scheme-specific
        // part is the bare package name.
        String packageName = dataUri.getSchemeSpecificPart();

        isBootCompleted = context.getSharedPreferences("com.cymerio.engineermode", Context.MODE_MULTI_PROCESS);
        // An unset boot property yields -1, and that value is what gets stored as boot_times.
        bootup = Integer.parseInt(SystemProperties.get(BOOTUP_FLAG,"-1"));
        //Receive installed application broadcast
        if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
            LogUtil.d(TAG, "Receive broadcast " + Intent.ACTION_PACKAGE_ADDED);
            //set mtbf flag
            if (mtbfFlag.equals("0") && packageName.equals("com.comcat.activity")) {
                SystemProperties.set(MTBF_FLAG, "1");
                LogUtil.d(TAG, MTBF_FLAG + " is " + SystemProperties.get(MTBF_FLAG, "0"));
                // Each value is its own edit committed synchronously, so both are on disk before
                // onReceive returns.
                isBootCompleted.edit().putInt("boot_times", bootup).commit();
                isBootCompleted.edit().putBoolean("boot_flag", false).commit();
            }
        } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
            LogUtil.d(TAG, "Receive broadcast " + Intent.ACTION_PACKAGE_REMOVED);
            //clear mtbf flag
            if (mtbfFlag.equals("1") && packageName.equals("com.comcat.activity")) {
                SystemProperties.set(MTBF_FLAG, "0");
            }
        }
    }

}
