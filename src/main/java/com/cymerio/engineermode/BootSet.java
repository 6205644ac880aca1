/*
 * Boot-time entry point: init runs a fixed sequence of start-up tasks, each checking its own
 * condition before acting. It may switch the setup wizard language and always starts the socket
 * receiver service. It may also launch the fingerprint icon activity and the QR-code socket
 * service, and may keep the screen on. Last, it clears a keep-screen setting once the device is
 * provisioned.
 */
package com.cymerio.engineermode;

import android.content.Context;
import android.content.Intent;
import android.os.SystemProperties;
import android.provider.Settings;

import com.cymerio.engineermode.socketcommand.Setupwizard;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.PropertiesUtil;
import com.cymerio.engineermode.utils.ScreenManagerUtil;
import com.cymerio.engineermode.utils.SystemUtil;
import com.cymerio.engineermode.wifi.AtcidSocketService;
import com.cymerio.engineermode.wifi.QrCode.QrCodeParameters;
import com.cymerio.engineermode.wifi.SSIDList;

public class BootSet {

    private final static String TAG = "BootSet";

    public static void init(Context context) {
        setupwizard(context);
        startSocketReceiverService(context);
        startUdfFingericon(context);
        startAtcidSocket(context);
        keepScreen(context);

        // The provisioned flag is read through Settings.System; when it is 1, the keep-screen
        // setting is written as 0.
        if (Settings.System.getInt(context.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 0) == 1) {
            //set bbk_keep_screen_enable_setting false when device is provisioned
            Settings.System.putInt(context.getContentResolver(), "bbk_keep_screen_enable_setting", 0);
        }
    }

    public static void keepScreen(Context context) {
        // Either the property being "1" or a stored "yes" keeps the screen on, for 900000 ms (15
        // minutes).
        boolean flag = "1".equals(SystemProperties.get("persist.sys.keep.screenon", ""));
        String sourceInfo = PropertiesUtil.getLastInstance().readString("keepscreen", "no");
        if (flag || "yes".equals(sourceInfo)) {
            ScreenManagerUtil.keepScreenOn(context, true, 900000);
        }
    }

    private static void setupwizard(Context context) {
        Setupwizard mSetupwizard = new Setupwizard(context);
        // Acts only when isWellcom() is true. A stored flag of "ZH" or "EN" picks the command, and
        // any other value, including the default, does nothing.
        if (!mSetupwizard.isWellcom())
            return;

        String flag = PropertiesUtil.getLastInstance().readString("setupwizard", "default");
        LogUtil.d(TAG, "flag:" + flag);
        if ("ZH".equals(flag)) {
            mSetupwizard.command("setupwizard chinese");
        } else if ("EN".equals(flag)) {
            mSetupwizard.command("setupwizard english");
        }
    }

    private static void startSocketReceiverService(Context context) {
        Intent intent = new Intent();
        intent.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.socketcommand.SocketReceiverService");
        context.startService(intent);
    }

    private static void startUdfFingericon(Context context) {
        // Both checks must pass: the marker file exists and the wizard setup property is "1".
        if (!AppFeature.isFileExist("/cache/recovery/last_finger_icon"))
            return;

        if (!"1".equals(SystemProperties.get("persist.sys.wizard.setup", "0")))
            return;

        Intent intent = new Intent();
        intent.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.fingerprint.UdfIconActivity");
        // NEW_TASK is required when starting an activity from a non-Activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("action", "enter");
        context.startActivity(intent);
    }

    private static void startAtcidSocket(Context context) {
        String propertyValue = SystemProperties.get("sys.bsptest.finish", "unknown");
        // Once this property is "1" the service is skipped. Otherwise it needs the SSID list or
        // the QR parameters to be open, and the authorized property to be "yes".
        if ("1".equals(propertyValue)) {
            return;
        }

        if ((SSIDList.isOpen() || QrCodeParameters.isOpen())
                && SystemUtil.getSystemProperty("sys.engineermode.authorized", "no").equals("yes")) {
            Intent intent = null;
            intent = new Intent();
            intent.setClass(context, AtcidSocketService.class);
            intent.putExtra("socketAction", "startQrcode");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startService(intent);

        }
    }
}
