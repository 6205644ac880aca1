/*
 * Sends text commands to a vendor HIDL service and returns its reply as a string. Each call
 * fetches the service again, sends the message through command(), and strips one trailing newline.
 * SendHidlMessage and its three wrappers return "error" for a null message, a missing service, a
 * thrown call or a null reply. SendHidlMessageWithoutLog returns null in those cases instead. Only
 * two wrappers are synchronized, on this instance.
 */
package com.cymerio.engineermode.utils;

import vendor.factory.hardware.vivoem.V1_0.IVivoEm;

public class SocketClient {
    private static final String TAG = "SocketClient";

    /**
     * Overwritten on every call, including by methods that are not synchronized.
     */
    private IVivoEm mIVivoEm = null;

    public String SendHidlMessage(String message) {
        String rsp = "error";

        if (message == null) {
            return rsp;
        }

        try {
            mIVivoEm = IVivoEm.getService();

            if (mIVivoEm != null) {
                rsp = mIVivoEm.command(message);
                // Only one newline is removed: "OK\n" gives "OK" and "OK\n\n" gives "OK\n".
                if (rsp != null && rsp.endsWith("\n")) {
                    rsp = rsp.substring(0, rsp.length() - 1);
                }
            } else {
                LogUtil.d(TAG, "IVivoEm is null");
            }
        } catch (Exception e) {
            LogUtil.d(TAG, "SendHidlMessageException",e);
        }

        if (rsp == null) {
            rsp = "error";
        }

        return rsp;
    }

    public synchronized String sendMessage(String message) {
        return SendHidlMessage(message);
    }

    public String SendHidlMessageWithoutLog(String message) {
        String rsp = null;

        try {
            mIVivoEm = IVivoEm.getService();

            if (mIVivoEm != null) {
                rsp = mIVivoEm.command(message);
                if (rsp != null && rsp.endsWith("\n")) {
                    rsp = rsp.substring(0, rsp.length() - 1);
                }
            } else {
                LogUtil.d(TAG, "IVivoEm is null");
            }
        } catch (Exception e) {
            LogUtil.d(TAG, "SendHidlMessageException");
            e.printStackTrace();
        }

        return rsp;
    }

    /**
     * Not synchronized, so calls here are not serialized with the synchronized wrappers.
     */
    public String sendMessage(String message, boolean needState) {
        return SendHidlMessage(message);
    }

    public synchronized String sendMessageReadByte(String message) {
        return SendHidlMessage(message);
    }
}
