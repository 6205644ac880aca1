/*
 * Routes a text command to a handler class chosen by substring match and returns that handler's
 * string reply. processRequest may first switch the multi-display state, then scans the keyword
 * map. The first key found inside the command names a class that is loaded by reflection, built
 * with a Context constructor and called through command(String). If no key matches,
 * ProcessCommonCmd handles the command, and a null reply becomes ERROR. The static helpers keep
 * MMI test results in one shared SharedPreferences file, except touch_test, which is stored
 * through PropertiesUtil.
 */
package com.cymerio.engineermode.socketcommand;

import android.content.Context;
import android.content.SharedPreferences;

import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.PropertiesUtil;
import com.cymerio.engineermode.utils.SystemUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class SocketDispatcher {

    private static final String TAG = "SocketDispatcher";
    /**
     * Prefix for most map values; handlers outside this package, such as CalibrateTestRecovery and
     * ChargerTestForAT, spell out their full class name instead.
     */
    private static final String PACKAGE_NAME = SocketDispatcher.class.getPackage().getName();
    public static final String OK = "ok";
    public static final String ERROR = "error";
    public static final String TESTING = "testing";

    public static final String TEST_RESULT_FILE = "MMITestResult";
    /**
     * Static, so every dispatcher instance and both static helpers share one pair;
     * initSharedPreferences creates them once and nothing here resets them.
     */
    public static SharedPreferences mSharedPref = null;
    public static SharedPreferences.Editor mEditor = null;
    public static final String MMI_COMMAND = "mmi_command";
    public static final String MMI_KEY_TEST = "key_test";
    public static final String MMI_TOUCH_TEST = "touch_test";
    public static final String MMI_OTG_TEST = "otg_test";
    public static final String MMI_WAKEUP = "double_click_to_light";

    public static final String MMI_FACE_UNLOCK_TEST = "infrared_fill_light";

    // Maps a command keyword to the class that handles it
    Map<String, String> mHashMap = new HashMap<String, String>() {
        {
            // Every value must name a class with a public constructor taking a Context and a
            // public command(String) returning a String; otherwise processRequest catches the
            // failure and the reply becomes ERROR.
            put(MMI_KEY_TEST, PACKAGE_NAME + ".MMIKeyTest");
            put("check_board", PACKAGE_NAME + ".FingerPrintTest");
            put("fingerprint_", PACKAGE_NAME + ".FingerPrintTest");
            put("hifi", PACKAGE_NAME + ".PlayMusiViaHifi");
            put("voip",PACKAGE_NAME + ".VoipTest");
            put("fmradio", PACKAGE_NAME + ".FmLauncher");
            put("touchscreen_selfcheck", PACKAGE_NAME + ".TouchScreenSelfCheck");
            put("backlight",PACKAGE_NAME + ".BackLightTest");
            // "wakeup " with its space: "go_to_sleep wakeup" belongs to GoToSleep
            put("wakeup ", PACKAGE_NAME + ".DoubleClickToLight");
            put(MMI_OTG_TEST, PACKAGE_NAME + ".MMIOtgTest");
            put("nfc_test", PACKAGE_NAME + ".MMINfcTest");
            put("nfc_cali", PACKAGE_NAME + ".IVivoNfcAdapterService");
            put("nfc_get_cali_val", PACKAGE_NAME + ".IVivoNfcAdapterService");
            put("keep_screen_on", PACKAGE_NAME + ".ScreenManager");
            put("get_lcm_refreshrate", PACKAGE_NAME + ".ScreenManager");
            put("set_lcm_refreshrate", PACKAGE_NAME + ".ScreenManager");
            put("app_check", PACKAGE_NAME + ".ThirdPartyAppsCheck");
            put("uidump", PACKAGE_NAME + ".UiDump");
            put("go_to_sleep", PACKAGE_NAME + ".GoToSleep");
            put("feedback", PACKAGE_NAME + ".Feedback");
            put("nail_switch", PACKAGE_NAME + ".NailSwitch");
            put("speakerld", PACKAGE_NAME + ".SpeakerLeakTest");
            put("sim_state", PACKAGE_NAME + ".SimState");
            put("wifi_switch", PACKAGE_NAME + ".WifiSwitch");
            put("battery_mode", PACKAGE_NAME + ".BatteryMode");
            put("mbhc_status", PACKAGE_NAME + ".WiredHeadsetStatus");
            put("BKEGMCDK", "com.cymerio.engineermode" + ".utils.CalibrateTestRecovery");
            put("setupwizard", PACKAGE_NAME + ".Setupwizard");
            put("SystemCommand", PACKAGE_NAME + ".SystemCommand");
            put("PackageCheck", PACKAGE_NAME + ".PackageCheck");
            put("release_dsp", PACKAGE_NAME + ".ReleaseDSP");
            put("play_audio", PACKAGE_NAME + ".PlayAudio");
            put("fast_charge", "com.cymerio.engineermode" + ".charge" + ".ChargerTestForAT");
            put("sim_card_test", PACKAGE_NAME + ".SimCardTest");
            put("curved_screen",PACKAGE_NAME + ".CurvedScreenTest");
            put(MMI_FACE_UNLOCK_TEST, PACKAGE_NAME + ".InfraredFillLightForAT");
            put("light_senor_value",PACKAGE_NAME + ".LightSensorValue");
            put("trace_information", PACKAGE_NAME + ".TraceInformation");
            put("screen_record", PACKAGE_NAME + ".ScreenRecord");
            put("sidekey:", PACKAGE_NAME + ".SideKey");
            put("sync", PACKAGE_NAME + ".SyncData");
            put("CameraConnect", PACKAGE_NAME + ".CameraConnect");
            put("under_infrared", PACKAGE_NAME + ".MMIUnderInfrared");
            put("ring_light", PACKAGE_NAME + ".MMIRingLightTest");
            put("multi_display", PACKAGE_NAME + ".MMIMultiDisplay");
            put("UsbCommand", PACKAGE_NAME + ".UsbCommand");
            put("ultra_sound", PACKAGE_NAME + ".UltraSoundCommand");
            put("nfc_ese", PACKAGE_NAME + ".NfcEseCommand");
            put("otg_udrw_test", PACKAGE_NAME + ".OtgUdrwTest");
            put("fbe_copy_complete", PACKAGE_NAME + ".FbeCopyComplete");
            put("tightness", PACKAGE_NAME + ".AirTightnessTest");
            put("lcmforce",PACKAGE_NAME + ".LcmForceTest");
        }
    };

    /**
     * cmd must be non-null, since contains is called on it directly. The whole command is handed
     * to the handler unchanged, e.g. "speakerld 1" matches key "speakerld" and
     * SpeakerLeakTest.command receives "speakerld 1".
     */
    public String processRequest(String cmd, Context ctx) {
        // Fails only if the preferences pair could not be created, and then no handler runs at
        // all.
        if (!initSharedPreferences(ctx)) {
            return ERROR;
        }

        String response = null;

        int i = 0;
        boolean hasResult = false;
        // A display_id token can ride along with any command keyword: 4096 requests the secondary
        // display mode (true), 0 the primary one; this runs before and independent of the
        // dispatch.
        if (cmd.contains("display_id:4096")) {
            LogUtil.d(TAG, "requestMultiDisplayState MODE_SECONDARY");
            SystemUtil.requestMultiDisplayState(ctx, true);
        } else if (cmd.contains("display_id:0")) {
            LogUtil.d(TAG, "requestMultiDisplayState MODE_PRIMARY");
            SystemUtil.requestMultiDisplayState(ctx, false);
        }

        // HashMap iteration order is not insertion order, so when a command contains several keys,
        // the key the map yields first wins; keys must not occur inside other commands.
        for (Map.Entry<String, String> entry : mHashMap.entrySet()) {
            if (!cmd.contains(entry.getKey())) {
                i++;
                continue;
            }
            LogUtil.d(TAG, "key: " + entry.getKey() + ", value: " + entry.getValue());

            try {
                // A new handler instance is built for every request, so any state a handler keeps
                // between commands has to be static.
                Class<?> processClass = Class.forName(entry.getValue());
                Constructor<?> ct = processClass.getConstructor(Context.class);
                Object obj = ct.newInstance(ctx);
                Method command = processClass.getMethod("command", String.class);
                response = (String) command.invoke(obj, cmd);
            } catch (Exception e) {
                LogUtil.d(TAG, "catch exception");
                e.printStackTrace();
            }
            // Set even when reflection or the handler threw, so a matched command never falls back
            // to ProcessCommonCmd; its response stays null and becomes ERROR below.
            hasResult = true;
            break;
        }

        if (!hasResult) {
            LogUtil.d(TAG, "Try default process class.");
            try {
                Class<?> processClass = Class.forName("com.cymerio.engineermode.socketcommand.ProcessCommonCmd");
                Constructor<?> c = processClass.getConstructor(Context.class);
                Object obj = c.newInstance(ctx);
                Method command = processClass.getMethod("command", String.class);
                response = (String) command.invoke(obj, cmd);
            } catch (Exception ee) {
                LogUtil.d(TAG, "ProcessCommonCmd command exception", ee);
            }
        }

        // Covers handler failures, a missing fallback and handlers that themselves return null.
        if (response == null) {
            LogUtil.d(TAG, "response == null");
            response = ERROR;
        }
        return response;
    }

    /**
     * Null key or value is ignored silently. Other keys are written with commit(), so the value
     * has been written out when the method returns.
     */
    public static void putMMICmdTestString(Context context, String key, String value) {
        if (key == null || value == null) {
            return;
        }

        LogUtil.d(TAG, "put key=" + key + " value=" + value);
        if (MMI_TOUCH_TEST.equals(key)) {
            PropertiesUtil propertiesUtil = PropertiesUtil.getLastInstance();
            propertiesUtil.writeString(key, value);
        } else {
            if (mSharedPref == null && mEditor == null) {
                mSharedPref = context.getSharedPreferences(TEST_RESULT_FILE, 0);
                mEditor = mSharedPref.edit();
            }
            if (!initSharedPreferences(context)) {
                return;
            }
            mEditor.putString(key, value);
            mEditor.commit();
        }
    }

    /**
     * Returns ERROR for a null key or a missing touch_test entry, "" for any other missing key,
     * and the literal string "null" if the preferences cannot be set up.
     */
    public static String getMMICmdTestString(Context context, String key) {
        String value = "null";

        if (key == null) {
            return ERROR;
        }

        LogUtil.d(TAG, "get key=" + key);
        if (MMI_TOUCH_TEST.equals(key)) {
            PropertiesUtil propertiesUtil = PropertiesUtil.getLastInstance();
            value = propertiesUtil.readString(key, ERROR);
        } else {
            if (!initSharedPreferences(context)) {
                return value;
            }
            value = mSharedPref.getString(key, "");
        }
        return value;
    }

    /**
     * Creates the shared pair lazily on first use; mode 0 is Context.MODE_PRIVATE. Returns true
     * once both exist.
     */
    private static boolean initSharedPreferences(Context context) {
        if (mSharedPref == null && mEditor == null) {
            mSharedPref = context.getSharedPreferences(TEST_RESULT_FILE, 0);
            mEditor = mSharedPref.edit();
        }

        if (mEditor == null || mSharedPref == null) {
            LogUtil.d(TAG, "mEditor is null");
            return false;
        }
        return true;
    }

}
