/*
 * Drives an external logging service through broadcasts, then polls a system property to learn
 * when logging has really started or stopped. One lazily created instance owns a background
 * HandlerThread. openNonSignalingLog queues a stop, resize and start sequence on that thread, so
 * its blocking waits run off the caller's thread. Each command is an intent sent to one package
 * with a cmd_name extra. The service reports its state through persist.sys.vivolog.state, which
 * waitLogOpened and waitLogClosed poll once a second for up to 30 tries.
 */
package com.cymerio.engineermode.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.os.SystemProperties;

public class LogManager {
    private static final String TAG = "LogManager";

    /**
     * Log type bit flags that callers OR into one logtype mask; for example, ADB_LOG | NET_LOG is
     * 0x81, or 129.
     */
    public static final long NET_LOG = 0x00000080;  // 128
    public static final long WLAN_LOG = 0x00000040;  // 64  
    public static final long ADB_LOG = 0x00000001;
    public static final long POWER_OFF_CHARGE_LOG = 0x00000002;
    public static final long MODEM_LOG = 0x00000004;
    public static final long FULL_DUMP = 0x0000200;
    public static final long SSR_DUMP = 0x0000400;  // 1024
    public static final long TOUCH_PANEL_LOG = 0x00080000;  // 512 * 1024
    public static final long CAMERA_LOG = 0x00040000; // 256 * 1024
    public static final long SENSOR_LOG = 0x00000020;  // 32
    public static final long POWER_LOG = 0x00000800;
    public static final long FINGERPRINT_LOG = 0x00008000;

    /**
     * Size unit passed to setLogSize, which logs sizes in MB, so 1 * GB sends 1024.
     */
    private static final long GB = 1024;

    private static volatile LogManager sLogManager = null;
    private Context mContext;
    private HandlerThread mHandlerThread;
    private Handler mLogHandler;

    /**
     * Double-checked locking on the volatile field creates one shared instance; the context from
     * the first call is kept, and later contexts are ignored.
     */
    public static LogManager get(Context context) {
        if (sLogManager == null) {
            synchronized (LogManager.class) {
                if (sLogManager == null) {
                    sLogManager = new LogManager(context);
                }
            }
        }

        return sLogManager;
    }

    private LogManager(Context context) {
        if (context == null) {
            return;
        }
        mContext = context.getApplicationContext();

        // The thread must be started before getLooper, which waits for the looper to exist.
        mHandlerThread = new HandlerThread(TAG);
        mHandlerThread.start();
        mLogHandler = new Handler(mHandlerThread.getLooper());
    }

    public void openNonSignalingLog() {
        LogUtil.d(TAG, "openNonSignalingLog");
        // This runs on the background thread because each wait can sleep for up to 30 seconds. The
        // order matters: logging is stopped and confirmed off before the size is set and the ADB
        // plus network mask, 129, is started.
        mLogHandler.post(new Runnable() {
            @Override
            public void run() {
                closeLog(true);
                setLogSize(ADB_LOG, 1 * GB);
                openLog(ADB_LOG | NET_LOG);
            }
        });
    }

    public void openLog(long logType) {
        LogUtil.d(TAG, "openLog, logType: " + logType);
        Intent intent = new Intent();
        intent.setAction("com.vivolog.controllog");
        intent.putExtra("from", "bsptest");
        intent.putExtra("cmd_name", "start");
        intent.putExtra("logtype", logType);
        intent.setPackage("com.android.bbklog");
        mContext.sendBroadcast(intent);
        // Blocks whichever thread calls openLog until the state reads on or the wait gives up.
        waitLogOpened();
    }

    public void closeLog(boolean waitLogClosed) {
        LogUtil.d(TAG, "closeLog");
        // Skips the stop when the state already reads off; an unset property returns the default
        // null, so the stop is still sent.
        if (SystemProperties.get("persist.sys.vivolog.state", "null").equals("off")) {
            return;
        }

        Intent intent = new Intent();
        intent.setAction("com.vivolog.controllog");
        intent.putExtra("from", "bsptest");
        intent.putExtra("cmd_name", "stop");
        intent.setPackage("com.android.bbklog");
        mContext.sendBroadcast(intent);
        
        if (waitLogClosed) {
            waitLogClosed();
        }
    }

    private void waitLogOpened() {
        LogUtil.d(TAG, "waitLogOpened");
        for (int i = 0; i < 30; i++) {
            if (SystemProperties.get("persist.sys.vivolog.state", "null").equals("on")) {
                return;
            }
            SystemClock.sleep(1000);
        }

        // On timeout only a log line is written and the method returns normally, so callers cannot
        // tell success from timeout.
        LogUtil.d(TAG, "log open timeout!");
    }

    private void waitLogClosed() {
        LogUtil.d(TAG, "waitLogClosed");
        for (int i = 0; i < 30; i++) {
            if (SystemProperties.get("persist.sys.vivolog.state", "null").equals("off")) {
                return;
            }
            SystemClock.sleep(1000);
        }

        LogUtil.d(TAG, "log close timeout!");
    }

    public void setLogSize(long logType, long logSize) {
        LogUtil.d(TAG, "setLogSize, logType: " + logType + ", logType: " + logSize + "MB");
        Intent intent = new Intent();
        intent.setAction("com.vivolog.controllog");
        intent.putExtra("from", "bsptest");
        intent.putExtra("cmd_name", "set_log_size");
        intent.putExtra("logtype", logType);
        intent.putExtra("size", logSize);
        intent.setPackage("com.android.bbklog");
        mContext.sendBroadcast(intent);
    }
}
