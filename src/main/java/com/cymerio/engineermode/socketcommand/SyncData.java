/*
 * Handles the two sync commands by exact string match: "sync_test_result" copies results through
 * EngineerTestBase.copyFile2Recovery and "sync_clear_test_result" clears them, while any other
 * text containing "sync" gets ERROR.
 */
package com.cymerio.engineermode.socketcommand;

import android.content.Context;

import com.cymerio.engineermode.EngineerTestBase;
import com.cymerio.engineermode.utils.LogUtil;

public class SyncData {
    private static final String TAG = "SyncData";
    private Context mContext;
    public SyncData(Context context) {
        mContext = context;
    }

    /**
     * Uses equals, so a command with extra text or trailing spaces returns ERROR.
     */
    public String command(String cmd) {
        LogUtil.i(TAG, "msg = " + cmd);
        if ("sync_test_result".equals(cmd)) {
            EngineerTestBase.copyFile2Recovery();
            return SocketDispatcher.OK;
        } else if ("sync_clear_test_result".equals(cmd)) {
            clearTestResult();
            return SocketDispatcher.OK;
        }
        return SocketDispatcher.ERROR;
    }

    /**
     * Exceptions are logged and swallowed, so the caller still receives OK.
     */
    private void clearTestResult() {
        LogUtil.d(TAG, "clearTestResult()");
        try {
            EngineerTestBase.ClearTestResult();
        } catch (Exception e) {
            LogUtil.d(TAG, "ClearTestResult Exception", e);
        }
    }
}
