/*
 * Switches the device's USB functions using the second colon-separated field of a socket command,
 * and answers "ok" or "error".
 */
package com.cymerio.engineermode.socketcommand;

import android.content.Context;
import android.hardware.usb.UsbManager;

import com.cymerio.engineermode.utils.LogUtil;

public class UsbCommand {
    private final static String LOGTAG = UsbCommand.class.getSimpleName();
    private Context mContext;

    public UsbCommand(Context context) {
        this.mContext = context;
    }

    public String command(String msg) {
        try {
            // For example, "usb:mtp,adb" gives funs[1] = "mtp,adb", which usbFunctionsFromString
            // turns into the function mask. Fields after the second are ignored, and any exception
            // from the service, including a refused change, yields "error".
            String[] funs = msg.split(":");
            if (funs == null || funs.length < 2) {
                LogUtil.d(LOGTAG, "erro command");
                return "error";
            }
            UsbManager usbMgr = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
            LogUtil.d(LOGTAG, "setCurrentFunctions:" + funs[1]);
            usbMgr.setCurrentFunctions(UsbManager.usbFunctionsFromString(funs[1]));
        } catch (Exception e) {
            LogUtil.d(LOGTAG, "Error with UsbManager: " + e);
            return "error";
        }
        return "ok";
    }
}
