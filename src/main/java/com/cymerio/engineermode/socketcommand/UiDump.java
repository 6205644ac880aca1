package com.cymerio.engineermode.socketcommand;

import android.content.Context;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.utils.LogUtil;

/**
 * Serves "uidump [path]": the window hierarchy of the screen on top is dumped to an XML file by
 * "uiautomator dump", which the engineer-mode HAL runs for the app. The reply is the HAL's.
 */
public class UiDump {
    private static final String TAG = "UiDump";
    private static final String DUMP_FILE = "/sdcard/window_dump.xml";

    public UiDump(Context context) {
    }

    public String command(String msg) {
        String[] args = msg.split(" ");
        String path = args.length > 1 ? args[1] : DUMP_FILE;
        String resp = AppFeature.sendMessage("executeCmd uiautomator dump " + path);
        LogUtil.d(TAG, "resp: " + resp);
        return resp;
    }
}
