/*
 * Controls an external logging service and routes this app's log output. Start, stop and size
 * commands go out as broadcasts to the log package. isNewVivoLogVersion picks the intent format
 * from that package's versionCode. Logging state is read back from system properties through
 * SystemUtil. The d, e, i, w and v methods send each message either to VEngLog or to
 * android.util.Log, depending on the shared enableVlog flag set by setEnableVlog.
 */
package com.cymerio.engineermode.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.util.Log;

public class LogUtil {
    private static final String TAG = "LogUtil";
    /*vivo logtype, for more log type please refer to vivo log app code. */
    public static final long TYPE_ADB_LOG = 0x00000001;
    /**
     * These flags and TYPE_ADB_LOG above are OR-ed into the logtype extra, and they hold the same
     * values as the matching constants in LogManager.
     */
    private static final long TYPE_POWER_OFF_CHARGE_LOG = 0x00000002;
    private static final long TYPE_MODEM_LOG = 0x00000004;
    private static final long TYPE_FULL_DUMP = 0x0000200;
    private static final long TYPE_SSR_DUMP = 0x0000400;
    private static final long TYPE_SENSOR_LOG = 0x00000020;  // 32

    private static final String VIVO_LOG_CTRL = "persist.sys.log.ctrl";
    public static final String PSYS_VIVO_LOG_STATE ="persist.sys.vivolog.state";
    /**
     * Size unit for setLogSize, which logs sizes in MB, so 1 * GB sends 1024.
     */
    private static final long GB = 1024;
    /**
     * Read on every log call; because it is public and static, one setting applies to the whole
     * process.
     */
    public static boolean enableVlog = false;

    /**
     * A null context counts as the new format. A versionCode of 600 or higher is also new, while a
     * missing package or any other lookup error counts as old.
     */
    public static boolean isNewVivoLogVersion(Context context) {
        if (context == null) {
            return true;
        }
        boolean isNewVersion = false;
        try {
            PackageInfo packInfo = context.getPackageManager().getPackageInfo("com.android.bbklog",0);
            if (packInfo.versionCode >= 600) {
                isNewVersion = true;
            }
        } catch (Exception e) {
            isNewVersion = false;
        }
        return isNewVersion;       
    }

    public static void stopVivoLog(Context context) {
        if (context == null) {
            return;
        }
        // The new format uses the controllog action with cmd_name and from extras. The old format
        // uses a different action with a string logtype of 0. On the old path, when the product
        // solution property matches the checked value, a separate stop broadcast is sent first.
        if (isNewVivoLogVersion(context)) {
            Intent intentLog = new Intent("com.vivolog.controllog");
            intentLog.setPackage("com.android.bbklog");
            intentLog.putExtra("cmd_name", "stop");
            intentLog.putExtra("from", "com.cymerio.engineermode");
            context.sendBroadcast(intentLog);
            d(TAG, "new version stop vivolog");
        } else {
            if ("MTK".equals(SystemUtil.getSystemProperty("ro.vivo.product.solution", "unknown"))) {
                Intent mtklog = new Intent("com.mediatek.mtklogger.ADB_CMD");
                mtklog.putExtra("cmd_name", "stop");
                mtklog.putExtra("cmd_target", 0xFF);
                context.sendBroadcast(mtklog);
                d(TAG, "stop mtklogger");
            }
            Intent intentLog = new Intent("android.vivolog.action.controllog");
            intentLog.setPackage("com.android.bbklog");
            intentLog.putExtra("logtype", "0");
            intentLog.putExtra("logfrom", "com.cymerio.engineermode");
            context.sendBroadcast(intentLog);
            d(TAG, "stop vivolog");
        }
    }

    public static void startVivoLog(Context context, long type) {
        // Only the new format is handled; with an older log package no broadcast is sent and the
        // call does nothing.
        if (isNewVivoLogVersion(context)) {
            Intent intentLog = new Intent("com.vivolog.controllog");
            intentLog.setPackage("com.android.bbklog");
            intentLog.putExtra("cmd_name", "start");
            intentLog.putExtra("from", "com.cymerio.engineermode");
            intentLog.putExtra("logtype", type);
            context.sendBroadcast(intentLog);
            d(TAG, "new version start vivolog");
        }
    }
    
    public static void startVivoLogWithoutDiag(Context context) {
        // Starts logging with the ADB flag alone, mask 1.
        startVivoLog(context, TYPE_ADB_LOG);
    }
    
    public static long getVivoLogType() {
        String logType = SystemUtil.getSystemProperty("persist.sys.vivolog.logtype", "0");
        d(TAG, "logType: " + logType);
        // An unset property gives 0, while a non-numeric value makes parseLong throw
        // NumberFormatException, which is not caught here.
        return Long.parseLong(logType);             
    }

    public static boolean isVivoLogRunning() {
        String logSwitch = SystemUtil.getSystemProperty(VIVO_LOG_CTRL, "no");
        d(TAG, "logSwitch: " + logSwitch);
        // Only the exact string yes counts as running; an unset property reads as no.
        if ("yes".equals(logSwitch)) {
            return true;
        }
        return false;       
    }

    public static void startAdbAndDumpLog(Context context) {
        // Nothing is changed while logging already runs, so the current session keeps its types
        // and sizes.
        if (LogUtil.isVivoLogRunning()) {
            return;
        }

        // When SystemUtil.isQcomDevice reports true, the start mask is 0x1 | 0x2 | 0x200 | 0x400 =
        // 0x603, or 1539. Otherwise both ADB and modem sizes are set, and the mask is 0x1 | 0x2 =
        // 3.
        if (SystemUtil.isQcomDevice()) {
            LogUtil.setLogSize(context, TYPE_ADB_LOG, 1 * GB);
            LogUtil.startVivoLog(context, TYPE_ADB_LOG | TYPE_POWER_OFF_CHARGE_LOG | TYPE_FULL_DUMP | TYPE_SSR_DUMP);
        } else {
            LogUtil.setLogSize(context, TYPE_ADB_LOG, 1 * GB);
            LogUtil.setLogSize(context, TYPE_MODEM_LOG, 1 * GB);
            LogUtil.startVivoLog(context, TYPE_ADB_LOG | TYPE_POWER_OFF_CHARGE_LOG);
        }       
    }

    public static void setLogSize(Context context, long logType, long logSize) {
        d(TAG, "setLogSize, logType: " + logType + ", logType: " + logSize + "MB");
        Intent intent = new Intent();
        intent.setAction("com.vivolog.controllog");
        intent.putExtra("from", "com.cymerio.engineermode");
        intent.putExtra("cmd_name", "set_log_size");
        intent.putExtra("logtype", logType);
        intent.putExtra("size", logSize);
        intent.setPackage("com.android.bbklog");
        // Nothing waits for or confirms the change after this broadcast.
        context.sendBroadcast(intent);
    }

    /**
     * Polls up to 30 times one second apart, about 30 seconds in all; an unset state reads as
     * unknown and keeps waiting, and a timeout only logs.
     */
    private static void waitVivoLogClosed() {
        LogUtil.d(TAG, "waitVivoLogClosed");
        for (int i = 0; i < 30; i++) {
            if (SystemUtil.getSystemProperty(PSYS_VIVO_LOG_STATE, "unknown").equals("off")) {
                return;
            }
            SystemClock.sleep(1000);
        }

        LogUtil.d(TAG, "vivoLog close timeout!");
    }

    /**
     * Uses the same polling as waitVivoLogClosed but waits for the state on.
     */
    private static void waitVivoLogOpened() {
        LogUtil.d(TAG, "waitVivoLogOpened");
        for (int i = 0; i < 30; i++) {
            if (SystemUtil.getSystemProperty(PSYS_VIVO_LOG_STATE, "unknown").equals("on")) {
                return;
            }
            SystemClock.sleep(1000);
        }

        LogUtil.d(TAG, "vivoLog open timeout!");
    }

    /**
    * set whether to enable vlog.
    * when setEnableVlog(true), VEngLog will be used instead of android.util.Log
    */
    public static void setEnableVlog(boolean enable) {
        enableVlog = enable;
    }

    /**
     * Each call picks its output by reading enableVlog at that moment.
     */
    public static void d(String subTAG,String msg) {
        if (enableVlog) {
            VEngLog.d(subTAG, msg);
        } else {
            Log.d(subTAG, msg);
        }
    }
    public static void e(String subTAG,String msg) {
        if (enableVlog) {
            VEngLog.e(subTAG, msg);
        } else {
            Log.e(subTAG, msg);
        }
    }
    public static void i(String subTAG,String msg) {
        if (enableVlog) {
            VEngLog.i(subTAG, msg);
        } else {
            Log.i(subTAG, msg);
        }
    }
    public static void w(String subTAG,String msg) {
        if (enableVlog) {
            VEngLog.w(subTAG, msg);
        } else {
            Log.w(subTAG, msg);
        }
    }
    public static void v(String subTAG,String msg) {
        if (enableVlog) {
            VEngLog.v(subTAG, msg);
        } else {
            Log.v(subTAG, msg);
        }
    }

    /**
     * Prints the exception's stack trace to standard error first, then logs only the message, so
     * the trace never goes through VEngLog or Log; with a null exception, only the message is
     * logged.
     */
    public static void d(String subTAG,String msg,Exception e) {
        if (e != null) {
            e.printStackTrace();
        }
        if (enableVlog) {
            VEngLog.d(subTAG, msg);
        } else {
            Log.d(subTAG, msg);
        }
    }
    public static void e(String subTAG,String msg,Exception e) {
        if (e != null) {
            e.printStackTrace();
        }
        if (enableVlog) {
            VEngLog.e(subTAG, msg);
        } else {
            Log.e(subTAG, msg);
        }
    }
    public static void i(String subTAG,String msg,Exception e) {
        if (e != null) {
            e.printStackTrace();
        }
        if (enableVlog) {
            VEngLog.i(subTAG, msg);
        } else {
            Log.i(subTAG, msg);
        }
    }
    public static void w(String subTAG,String msg,Exception e) {
        if (e != null) {
            e.printStackTrace();
        }
        if (enableVlog) {
            VEngLog.w(subTAG, msg);
        } else {
            Log.w(subTAG, msg);
        }
    }
    public static void v(String subTAG,String msg,Exception e) {
        if (e != null) {
            e.printStackTrace();
        }
        if (enableVlog) {
            VEngLog.v(subTAG, msg);
        } else {
            Log.v(subTAG, msg);
        }
    }
}
