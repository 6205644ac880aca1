/*
 * Answers text commands about the curved-screen feature tied to the package in
 * VIVO_NAIL_PACKAGE_NAME: whether it is installed, switching the system setting nail_switch on or
 * off, and reporting status. Status is judged by whether a process with that package's name is
 * running, found through ActivityManager, and switching off also force-stops that package. Checks
 * reply "1" or "0" and writes reply "ok", carried in the resp field except for the install check.
 */
package com.cymerio.engineermode.socketcommand;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.cymerio.engineermode.utils.LogUtil;

import java.util.List;

public class CurvedScreenTest {
    private static String TAG = "CurvedScreenTest";
    private Context mContext;
    /**
     * Starts null and is only assigned by a branch that completes, so its value is what the
     * command returns for every branch except the install check.
     */
    String resp = null;
    ActivityManager mActivityManager;
    public static final String VIVO_NAIL_PACKAGE_NAME = "com.vivo.nail";

    public CurvedScreenTest(Context context) {
        mContext = context;
        mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    public String command(String msg) {
        // Matching uses contains, so branch order decides which branch runs when a message holds
        // several keywords. An installed package replies "1" directly, without setting resp.
        if (msg.contains("curved_screen isInstalled")){
            boolean ii = isIntalled(mContext, VIVO_NAIL_PACKAGE_NAME);
            if (!ii){
                return "0";
            }
            return "1";
        }
        else if (msg.contains("curved_screen open")) {
            boolean isOpen = Settings.System.putInt(mContext.getContentResolver(), "nail_switch", 1);
            if (isOpen){
                resp = "ok";
            }
        }
        else if (msg.contains("curved_screen status")){
            try {
                // -1 means no running process has the package's name.
                int pid = getVivoNailPid();
                LogUtil.d(TAG, "pid :" + pid);
                // Throws when the switch has never been set, leaving resp unchanged
                Settings.System.getInt(mContext.getContentResolver(), "nail_switch");
                // The reply depends only on the process check; the value read from nail_switch is
                // not compared, only required to exist.
                if (pid != -1) {
                    resp = "1";
                } else {
                    resp = "0";
                }
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        }
        else if (msg.contains("curved_screen close")){
            boolean isClose = Settings.System.putInt(mContext.getContentResolver(), "nail_switch", 0);
            // The package is force-stopped whether or not the settings write succeeded; only resp
            // depends on isClose.
            killApplication(VIVO_NAIL_PACKAGE_NAME);
            if (isClose){
                resp = "ok";
            }
        }
        return resp;
    }
    /**
     * Uses getPackageInfo with no flags; a NameNotFoundException leaves packageInfo null, which is
     * reported as not installed.
     */
    private boolean isIntalled(Context context, String pkgName) {
        boolean installed = false;
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if(packageInfo!=null){
            installed = true;
        }else{
            installed = false;
        }
        LogUtil.d(CurvedScreenTest.class.getSimpleName(), pkgName + " is installed: " + installed);
        return installed;
    }

    private void killApplication(String packageName) {
        LogUtil.i(TAG, "kill application: " + packageName);
        // forceStopPackage is a hidden framework method of ActivityManager, available only to
        // system-level callers.
        mActivityManager.forceStopPackage(packageName);
    }

    /**
     * Matches on processName, so only a process named exactly after the package is found, and the
     * first match's pid is returned.
     */
    private int getVivoNailPid() {
        List<ActivityManager.RunningAppProcessInfo> runTasks = mActivityManager.getRunningAppProcesses();
        for(ActivityManager.RunningAppProcessInfo runAppInfo:runTasks) {
            if (runAppInfo != null && VIVO_NAIL_PACKAGE_NAME.equals(runAppInfo.processName)) {
                LogUtil.d(TAG, "get vivo nail pid = " + runAppInfo.pid + ", processName = " + runAppInfo.processName);
                return runAppInfo.pid;
            }
        }
        return -1;
    }

}
