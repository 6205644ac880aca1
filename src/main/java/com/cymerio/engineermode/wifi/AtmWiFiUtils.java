/*
 * Sends a META switch command to a class loaded by name at runtime and reports success as a
 * boolean. Both switch methods pass a fixed command string to invokeAtmWiFiHidlFunc, which creates
 * a new instance on each call and invokes its single-String method reflectively.
 */
package com.cymerio.engineermode.wifi;

import com.cymerio.engineermode.utils.LogUtil;

import java.lang.reflect.Method;

public class AtmWiFiUtils {
    private static final String TAG = "AtmWiFiUtils";
    private static final String ATM_CMD_SWITCH_META_TO_USB = "ATM_SWITCH_META_TO_USB";
    private static final String ATM_CMD_SWITCH_META_TO_WIFI = "ATM_SWITCH_META_TO_WIFI";

    public static boolean invokeAtmWiFiHidlFunc(String cmd) {

        try {
            Class<?> atmWiFiHidlClass = Class.forName("com.cymerio.engineermode.AtmWiFiHidl");
            Object olb = atmWiFiHidlClass.newInstance();
            Method mSendMessageToMETA = atmWiFiHidlClass.getMethod("sendMessageToMETATst", String.class);
            Object myresult = mSendMessageToMETA.invoke(olb, cmd);
            LogUtil.d(TAG, "invokeAtmWiFiHidlFunc : " + myresult);
            // A null result or a false Boolean returns false, and so does any exception, including
            // a class or method that cannot be found or a non-Boolean result failing this cast.
            if (null != myresult && (Boolean) myresult) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, e.getMessage(), e);
        }
        return false;
    }


    public static boolean switchMetaToUsb() {

        return invokeAtmWiFiHidlFunc(ATM_CMD_SWITCH_META_TO_USB);
    }

    public static boolean switchMetaToWiFi() {

        return invokeAtmWiFiHidlFunc(ATM_CMD_SWITCH_META_TO_WIFI);
    }
}
