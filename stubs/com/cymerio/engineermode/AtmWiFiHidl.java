/*
 * Stand-in for the device's ATM Wi-Fi HAL bridge, which wifi/AtmWiFiUtils loads by name and which
 * hands a command to the modem's META (ATM) tool. A device: it takes the two commands that
 * AtmWiFiUtils sends and accepts them; any other command is refused.
 */
package com.cymerio.engineermode;

import com.cymerio.engineermode.utils.LogUtil;

public class AtmWiFiHidl {
    private static final String TAG = "AtmWiFiHidl";

    public Boolean sendMessageToMETATst(String cmd) {
        boolean accepted = "ATM_SWITCH_META_TO_WIFI".equals(cmd)
                || "ATM_SWITCH_META_TO_USB".equals(cmd);
        LogUtil.d(TAG, "sendMessageToMETATst(" + cmd + "):" + accepted);
        return accepted;
    }
}
