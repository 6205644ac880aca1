package com.cymerio.engineermode.socketcommand;

import android.content.Context;
import android.content.Intent;

import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.SystemUtil;

/**
 * The command dispatcher's default handler, and the power-off that the PN screen, its service and
 * ShutDownService share.
 */
public class ProcessCommonCmd {
    private static final String TAG = "ProcessCommonCmd";
    private Context mContext;

    public ProcessCommonCmd(Context context) {
        mContext = context;
    }

    /**
     * The commands that no key of the dispatcher names. "system_restore 1" (2 also clears the OEM
     * data), "system_update" and "--update_package=<path>" go to their services, which read the
     * command from the "msg" extra; "shutdown" powers the phone off. Anything else is "error".
     */
    public String command(String msg) {
        LogUtil.d(TAG, "msg: " + msg);
        Class<?> service;
        if (msg.startsWith("system_restore")) {
            service = SystemRestoreService.class;
        } else if (msg.startsWith("system_update")) {
            service = SystemUpdateService.class;
        } else if (msg.startsWith("--update_package=")) {
            service = AppUpdateService.class;
        } else if ("shutdown".equals(msg)) {
            callShutdown();
            return SocketDispatcher.OK;
        } else {
            return SocketDispatcher.ERROR;
        }
        Intent intent = new Intent(mContext, service);
        intent.putExtra("msg", msg);
        mContext.startForegroundService(intent);
        return SocketDispatcher.OK;
    }

    public static void callShutdown() {
        SystemUtil.performShutdown();
    }
}
