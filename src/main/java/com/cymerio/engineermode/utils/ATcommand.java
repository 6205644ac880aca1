/*
 * Sends one AT command string to the IVivoEm hardware service and returns its reply. Null input, a
 * missing service, a null reply or any exception all give "error".
 */
package com.cymerio.engineermode.utils;

import android.os.SystemProperties;

import vendor.factory.hardware.vivoem.V1_0.IVivoEm;

public class ATcommand {
    private static final String TAG = "ATcommand/atcid";
    private IVivoEm mIVivoEm = null;

    public String send(String cmd) {
        String rsp = "error";
        if (cmd == null) return rsp;
        try {
            // If persist.sys.bbkem is not already "1", the method sets it and sleeps 1200 ms
            // before fetching the service, so the first call can block the caller for over a
            // second.
            String atcid_work = SystemProperties.get("persist.sys.bbkem", "0");
            if (!"1".equals(atcid_work)) {
                SystemProperties.set("persist.sys.bbkem", "1");
                Thread.sleep(1200);
            }
            // The service is looked up again on every call, and the result overwrites mIVivoEm.
            mIVivoEm = IVivoEm.getService();
            if (mIVivoEm != null) {
                rsp = mIVivoEm.commandAT(cmd);
                // Only one trailing "\n" is removed; for example, "OK\r\n" becomes "OK\r".
                if (rsp != null && rsp.endsWith("\n")) {
                    rsp = rsp.substring(0, rsp.length() - 1);
                }
            } else {
                LogUtil.d(TAG, "IVivoEm is null");
            }
        } catch (Exception e) {
            LogUtil.d(TAG, "sendException", e);
        }

        // A null reply is turned into "error", so callers cannot tell it apart from a failure.
        if (rsp == null) rsp = "error";
        return rsp;
    }
}
