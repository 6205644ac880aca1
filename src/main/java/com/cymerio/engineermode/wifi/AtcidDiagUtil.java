/*
 * Starts and stops the diagnostic data link for engineering tests, with the steps chosen by
 * chipset platform. On QCOM, start and stop are text commands over a socket helper, and success
 * means the reply is exactly "ok". On MTK, they are writes to persistent system properties. Other
 * platforms do neither. Opening the QCOM link also sets the sys.diag.socket property that the diag
 * screen polls for later states.
 */
package com.cymerio.engineermode.wifi;

import android.content.Context;
import android.content.Intent;
import android.os.SystemProperties;
import android.util.Patterns;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.SocketClient;

public class AtcidDiagUtil {
    private static final String TAG = "AtcidDiagUtil";

    private static final String META_CONNECT_TYPE = "persist.vendor.meta.connecttype";
    private static final String ATM_MD_MODE = "persist.vendor.atm.mdmode";
    private static final String ATM_IP_ADDRESS = "persist.vendor.atm.ipaddress";

    public enum Platform { QCOM, MTK, SAMSUNG };

    /**
     * Any solution string other than QCOM or MTK, null included, falls through to SAMSUNG; the
     * literal-first equals calls keep a null result from throwing.
     */
    private static Platform getPlatform() {
        if ("QCOM".equals(AppFeature.getSolution())) {
            return Platform.QCOM;
        } else if ("MTK".equals(AppFeature.getSolution())) {
            return Platform.MTK;
        } else {
            return Platform.SAMSUNG;
        }
    }

    /**
     * Sends an explicit broadcast addressed by package and class name, so only that receiver gets
     * it; it is sent on every platform.
     */
    public static void setWorldMode(Context iContext) {
        Intent intent = new Intent("com.cymerio.engineermode.meta.mode");

        intent.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.MetaWorldModeReceiver");
        iContext.sendBroadcast(intent);
    }
    public static void setGsmOnly(Context iContext) {
        LogUtil.d(TAG, "setGsmOnly");
        setWorldMode(iContext);
    }

    /**
     * exit qcom diag
     */
    public static void QcomExitFtm() {
        // Non-QCOM platforms return before any message is sent; the reply from sendMessage is not
        // checked.
        if (getPlatform() != Platform.QCOM) {
            return;
        }
        String message = "diag_socket_log ExitFTM";
        AppFeature.sendMessage(message);
    }

    /**
     * start qcom diag socket to the given server
     */
    public static boolean openQcomDiagSocket(String ip, int port, boolean is5gDiag) {
        // The address is checked first, so a malformed host returns false without touching the
        // sys.diag.socket property.
        if (!isHostAddress(ip)) {
            LogUtil.d(TAG, "invalid server address");
            return false;
        }
        try {
            String message;
            if (is5gDiag || AppFeature.BBK_4G_DIAG_ALONG_WITH_5G_DIAG) {
                message = new StringBuilder("diag_socket_log start:")
                        .append(ip).append(" -c2").append(" -p ").append(port)
                        .toString();
            } else if (AppFeature.BBK_5G_DIAG_SOCKET_SUPPORT
                    || AppFeature.getProductModel().equals("PD1922")
                    || AppFeature.getProductModel().contains("PD1923")
                    || AppFeature.getProductModel().equals("PD1936")) {
                message = new StringBuilder("diag_socket_log start:")
                        .append(ip).append(" -c1").append(" -p ").append(port)
                        .toString();
            } else {
                message = new StringBuilder("diag_socket_log start:")
                        .append(ip).append(" -p ").append(port)
                        .toString();
            }
            SocketClient socketClient = new SocketClient();
            LogUtil.d(TAG, "sendMessage: " + message);
            // Marks the link as opening before the request goes out; the diag screen polls this
            // property for later states.
            SystemProperties.set("sys.diag.socket", "enter");
            String rps = socketClient.sendMessageReadByte(message);
            LogUtil.d(TAG, "rps:" + rps);
            if ("ok".equals(rps)) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private static boolean isHostAddress(String host) {
        if (host == null || host.isEmpty()) {
            return false;
        }
        if (Patterns.DOMAIN_NAME.matcher(host).matches()) {
            return true;
        }
        return host.indexOf(':') >= 0 && host.matches("[0-9A-Fa-f:.]+");
    }

    /**
     * stop qcom diag socket
     */

    public static boolean closeQcomDiagSocket() {
        try {
            String message = "diag_socket_log stop";
            String rps = AppFeature.sendMessage(message);
            LogUtil.d(TAG, "rps:" + rps);
            if ("ok".equals(rps)) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns true on every platform, whatever happens: the QCOM open result is dropped, and MTK
     * only records the phone address and a wifi connect type.
     */
    public static boolean openDiagSocket(String phoneIp, String ServerIp, int ServerPort, boolean is5gDiag) {
        if (getPlatform() == Platform.MTK) {
            SystemProperties.set(ATM_IP_ADDRESS, phoneIp);
            SystemProperties.set(META_CONNECT_TYPE, "wifi");
            LogUtil.d(TAG, "set persist.meta.connecttype to wifi");
        } else if (getPlatform() == Platform.QCOM) {
            openQcomDiagSocket(ServerIp, ServerPort, is5gDiag);
        }
        return true;
    }
    public static boolean closeDiagSocket() {
        if (getPlatform() == Platform.MTK) {
            // An unset property reads as "meta", so in that case it is written to "normal" as
            // well.
            String atm_mdmode = SystemProperties.get(ATM_MD_MODE, "meta");
            // Writes "normal" unless the mode already reads "normal".
            if (!"normal".equals(atm_mdmode)) {
                SystemProperties.set(ATM_MD_MODE, "normal");
            }
        } else if (getPlatform() == Platform.QCOM) {
            closeQcomDiagSocket();
        }
        LogUtil.d(TAG, "closeDiagSocket()");

        return true;
    }
}
