/*
 * Base class for charger tests. It picks which sysfs nodes to read for the charger check, charger
 * current, battery voltage and charging voltage, and loads pass limits from debug parameter files.
 * The constructor chooses nodes from the solution string, a charge version system property and the
 * platform name. It then reads the current range and the wired test parameters; the two-argument
 * constructor also loads the wireless ones. All of these fields are static, so each new worker
 * overwrites what earlier workers set. Subclasses implement chargerTest and use the screen
 * helpers, the reflective property setter and getChargeDev.
 */
package com.cymerio.engineermode.charge;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.SystemProperties;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.utils.FileUtil;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.ScreenManagerUtil;
import com.cymerio.engineermode.utils.SystemUtil;

import java.lang.reflect.Method;

public abstract class ChargerWorker {
    private static final String TAG = "ChargerWorker";
    protected static final int GET_SAMPLE_TIMES = 10;
    protected static String PROP_FAST_CHARGE_RESULT = "persist.sys.fast_charge";
    protected static String PROP_NORMAL_CHARGE_RESULT = "persist.sys.normal_charge";
    protected static String PROP_WIRELESS_CHARGE_RESULT = "persist.sys.wireless_charge";
    /**
     * Defaults to the fast-charge key. Every constructor resets it to that key and the wireless
     * constructor then switches it, so the last worker created decides the key.
     */
    protected static String PROP_CHARGE_TEST_RESULT = PROP_FAST_CHARGE_RESULT;

    protected static final String BATTERY_VOLT_MTK = "/sys/devices/platform/battery/vbat";
    protected static final String BATTERY_VOLT_QCOM = "/sys/class/power_supply/battery/voltage_now";
    protected static final String CHARGER_CURRENT_MTK = "sys/devices/platform/battery/large_current_now";
    protected static final String CHARGER_CHECK_MTK = "sys/devices/platform/battery/fastchg_state";
    protected static final String CHARGING_VOLT_MTK = "/sys/devices/platform/battery/charger_voltage";

    protected static final String CHARGING_VOLT_QCOM = "/sys/class/power_supply/battery/chg_voltage";
    protected static final String CHARGING_VOLT_QCOM_SM8350 = "/sys/class/power_supply/usb/voltage_now";

    /**
     * Resolved once, when the class loads, through getChargeDev, so the platform name seen at that
     * moment decides the path. The DEV_TYPE codes are compile-time constants, so they can be used
     * here even though they are declared further down.
     */
    protected static final String CHARGER_CHECK_QCOM = getChargeDev(ChargerWorker.DEV_TYPE_fastchg_is_ok);

    public static final int WIRED_FAST_CHARGER_TYPE = 10;
    public static final int WIRELESS_FAST_CHARGER_TYPE = 11;
    protected static final String FAST_CHARGING_VOLT_MAX_TOTAL = "/sys/class/power_supply/battery/current_spec_max";
    protected static final String FAST_CHARGING_VOLT_MAX_TOTAL_ERD9815 = "/sys/class/cms_class/current_spec_max";
    protected static final String CHARGER_CURRENT_QCOM = getChargeDev(ChargerWorker.DEV_TYPE_fastchg_current_now);
    protected static final String FAST_CHARGING_VOLT_MIN_TOTAL = "/sys/class/power_supply/battery/current_spec_min";
    protected static final String FAST_CHARGING_VOLT_MIN_TOTAL_ERD9815 = "/sys/class/cms_class/current_spec_min";
    /**
     * The wired parameter line is read from this file in the AppFeature debug directory and parsed
     * by getChargerTestParameters.
     */
    protected static final String CHARGING_VOLT_TOTAL = AppFeature.getCmsDebugDirPath() + "charge_test_param";

    // wireless fast charging
    protected static final String REVERSE_WIRELESS_CHARGE_MODE = "/sys/class/power_supply/wpc/wpc_tx_online";
    protected static final String REVERSE_WIRELESS_CHARGE_CURRENT = "/sys/class/power_supply/wpc/wpc_trx_iin";
    protected static final String WIRELESS_CHARGING_VOLT_TOTAL = AppFeature.getCmsDebugDirPath() + "wpc_charge_test_param";
    /**
     * Holds the reverse-charging current range that ReverseWirelssChargerTest parses in its
     * onCreate.
     */
    protected static final String RESERVE_CHARGING_CURRENT_RANGE = AppFeature.getCmsDebugDirPath() + "wpc_trx_iin_range";

    /**
     * Type codes for getChargeDev. Each code selects one node, and the platforms SM8350, SM4350
     * and ERD9815 get an alternate path.
     */
    public static final int DEV_TYPE_battery_status = 0;
    public static final int DEV_TYPE_cms_enable = 1;
    public static final int DEV_TYPE_charging_technology = 2;
    public static final int DEV_TYPE_factory_mode_state = 3;
    public static final int DEV_TYPE_health_status = 4;
    public static final int DEV_TYPE_keep_chg_soc = 5;
    public static final int DEV_TYPE_fastchg_current_now = 6;
    public static final int DEV_TYPE_fastchg_is_ok = 7;
    public static final int DEV_TYPE_supported_adapter = 8;

    /**
     * Start with the MTK nodes, except the current node, which starts on the QCOM path. The
     * constructor may switch them, and because they are static the switch applies to every worker.
     */
    protected static String CHARGER_CHECK = CHARGER_CHECK_MTK;
    protected static String CHARGER_CURRENT = CHARGER_CURRENT_QCOM;
    protected static String BATTERY_VOLT = BATTERY_VOLT_MTK;
    protected static String CHARGING_VOLT = CHARGING_VOLT_MTK;

    /**
     * Both stay 0 when the range files can't be read or parsed, and on SM8350 and SM4350, where
     * the read is skipped.
     */
    protected static int CHANGING_CURRENT_MIN = 0;
    protected static int CHANGING_CURRENT_MAX = 0;
    static {
        chargerTestParaArray = new double[]{0d, 0d, 0d, 0d, 0d, 0d, 0d, 0d, 0d, 0d, 0d};
    }
    /**
     * Shared by all workers. A later parameter load overwrites only the slots it parses, so slots
     * past its value count keep the earlier values.
     */
    static double[] chargerTestParaArray;

    protected Context mContext;
    protected boolean mFactoryModeState = false;
    protected String mProductModel = null;
    protected String mPlatform = null;

    public ChargerWorker(Context context) {
        mContext = context;
        mProductModel = SystemUtil.getProductModel();

        // Stays -1 when the property is missing or not numeric, which leaves the MTK nodes in
        // place unless the solution is QCOM or SAMSUNG.
        int chargeVersion = -1 ;
        mPlatform = AppFeature.getSolution();
        try{
            chargeVersion = Integer.parseInt(SystemProperties.get("persist.vivo.charge.version", "-1"));
        }catch (Exception e) {
            e.printStackTrace();
        }
        // The QCOM-style nodes are chosen for QCOM, for SAMSUNG, or for any solution whose charge
        // version is 1 or higher; an MTK device with version 1 therefore also takes this branch.
        if (mPlatform.equals("QCOM") || mPlatform.equals("SAMSUNG") || (chargeVersion >=1) ) {
            CHARGER_CHECK = CHARGER_CHECK_QCOM;
            CHARGER_CURRENT = CHARGER_CURRENT_QCOM;
            BATTERY_VOLT = BATTERY_VOLT_QCOM;
            // On these three platforms the charging voltage is read from the usb voltage_now node
            // instead of chg_voltage.
            if (AppFeature.getPlatform().equals("SM8350") || AppFeature.getPlatform().equals("SM4350") || AppFeature.getPlatform().equals("ERD9815")) {
                CHARGING_VOLT = CHARGING_VOLT_QCOM_SM8350;
                LogUtil.d(TAG, "CHARGING_VOLT = CHARGING_VOLT_QCOM_SM835");
            } else {
                CHARGING_VOLT = CHARGING_VOLT_QCOM;
            }
        }

        // This model check forces the QCOM current and battery nodes whatever the branch above
        // chose. The charger check and charging voltage nodes are left as they were.
        if (mProductModel.contains("PD2014F_EX")) {
            CHARGER_CURRENT = CHARGER_CURRENT_QCOM;
            BATTERY_VOLT = BATTERY_VOLT_QCOM;
        }

        // get charger current range
        getChargerCurrentRange();
        // Wired parameters load on every construction. If the file is missing or malformed, the
        // array keeps whatever an earlier worker stored.
        getChargerTestParameters(WIRED_FAST_CHARGER_TYPE);
        PROP_CHARGE_TEST_RESULT = PROP_FAST_CHARGE_RESULT;
    }

    public ChargerWorker(Context context, int type) {
        this(context);
        // This runs after this(context) has already loaded the wired values. The wireless values
        // then overwrite the first N slots, where N is the wireless value count, capped at 11.
        if (type == WIRELESS_FAST_CHARGER_TYPE) {
            getChargerTestParameters(WIRELESS_FAST_CHARGER_TYPE);
            PROP_CHARGE_TEST_RESULT = PROP_WIRELESS_CHARGE_RESULT;
        }
    }

    /**
     * The minimum is parsed before the maximum. If the minimum fails to parse, neither value
     * changes; if only the maximum fails, the new minimum is kept next to the old maximum.
     */
    private void getChargerCurrentRange() {
        if (AppFeature.getPlatform().equals("SM8350") || AppFeature.getPlatform().equals("SM4350")) {
            LogUtil.d (TAG, "sm8350, just return!!");
            return;
        }
        String fast_colt_max_path;
        String fast_colt_min_path;
        if (AppFeature.getPlatform().equals("ERD9815")) {
             fast_colt_max_path = FAST_CHARGING_VOLT_MAX_TOTAL_ERD9815;
             fast_colt_min_path = FAST_CHARGING_VOLT_MIN_TOTAL_ERD9815;
        } else {
            fast_colt_max_path = FAST_CHARGING_VOLT_MAX_TOTAL;
            fast_colt_min_path = FAST_CHARGING_VOLT_MIN_TOTAL;
        }

        try {
            String currentMax = AppFeature.readFileByLine(fast_colt_max_path);
            String currentMin = AppFeature.readFileByLine(fast_colt_min_path);
            CHANGING_CURRENT_MIN = Integer.parseInt(currentMin);
            CHANGING_CURRENT_MAX = Integer.parseInt(currentMax);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Expects one line of the form "label:v0,v1,...". Only the text between the first and second
     * colon is split on commas, and fewer than 8 values rejects the whole line. For example,
     * "x:1,2,3,4,5,6,7,8,9" writes 1.0 to 9.0 into slots 0 to 8 and leaves slots 9 and 10
     * unchanged. A non-numeric value stops parsing at its index, and the slots written before it
     * keep their new values.
     */
    private void getChargerTestParameters(int type) {
        String para;
        String paraPath = CHARGING_VOLT_TOTAL;
        if (type == WIRED_FAST_CHARGER_TYPE) {
            paraPath = CHARGING_VOLT_TOTAL;
        } else {
            paraPath = WIRELESS_CHARGING_VOLT_TOTAL;

        }
        para = AppFeature.readFileByLine(paraPath);
        LogUtil.d(TAG, "getChargerTestTotalRange: " + para);
        if (para == null) {
            return;
        }

        String[] paraArray;
        try {
            String temp = para.split(":")[1];
            paraArray = temp.split(",");
            if (paraArray.length < 8) {
                LogUtil.d(TAG, "para error!!");
                return;
            }
            for (int i = 0; (i < paraArray.length) && (i < chargerTestParaArray.length); i++) {
                chargerTestParaArray[i] = Double.parseDouble(paraArray[i]);
            }
        } catch (Exception e) {
            LogUtil.d(TAG, "getChargerTestTotalRange exception");
            e.printStackTrace();
        }
    }

    /**
     * Synchronized on the worker, so two callers cannot both send the factory-mode reset. The flag
     * is cleared before the property is parsed. A non-numeric property therefore throws into the
     * outer catch with the flag already false, and neither the reset nor the wakeup happens.
     */
    protected void setBrightnessOn() {
        try {
            synchronized (this) {
                if (mFactoryModeState == true) {
                    mFactoryModeState = false;
                    // stop factory mode state
                    int chargeVersion = -1 ;

                    chargeVersion = Integer.parseInt(SystemProperties.get("persist.vivo.charge.version", "-1"));

                    // The reset is written as a policy-file message on MTK with a charge version
                    // below 1, and as an echo command to the getChargeDev node everywhere else.
                    if (AppFeature.getSolution().equals("MTK") && (chargeVersion < 1)) {
                        AppFeature.sendMessage("write_policy_file:0:/sys/devices/platform/battery/charge_protection");
                    } else {
                        AppFeature.sendMessage("executeCmd echo 0 > " + getChargeDev(DEV_TYPE_factory_mode_state));
                    }
                }
                ScreenManagerUtil.wakeup(mContext);

                ScreenManagerUtil.disableKeyguard(mContext, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The keyguard is disabled and the code waits one second before putting the device to sleep,
     * with the current uptime as the event time. InterruptedException and any other failure
     * propagate to the caller.
     */
    protected void setBrightnessOff() throws Exception {
               ScreenManagerUtil.disableKeyguard(mContext, false);
                LogUtil.d(TAG, "disableKeyguard");
                Thread.sleep(1000);

                PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
                powerManager.goToSleep(SystemClock.uptimeMillis());
                LogUtil.d(TAG, "goToSleep");
    }

    // 停止保活服务
    protected boolean stopAtcidSocketService() {
        // The service is addressed by explicit component name. The extra and the flag play no part
        // in how stopService matches the service. The method returns true whether or not stopping
        // threw.
        try {
            Intent i = new Intent();
            i.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.wifi.AtcidSocketService");
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("socketAction", "stopService");
            mContext.stopService(i);
        } catch (Exception e) {
            LogUtil.e(TAG, "makeSureScreenOff Exception:" + e.getMessage());
        }
        return true;
    }

    /**
     * SystemProperties.set is static, so the Class object passed as the receiver to invoke is
     * ignored. Any failure is only logged, and the caller gets no signal of it.
     */
    protected void setSystemProperty(String key, String value) {
        try {
            LogUtil.d(TAG, "setSystemProperty key:" + key + " value:" + value);
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method m = c.getDeclaredMethod("set", new Class[]{String.class, String.class});
            m.invoke(c, new Object[]{key, value});
        } catch (Exception e) {
            LogUtil.d(TAG, "setSystemProperty Exception", e);
        }
    }

    protected abstract void chargerTest() throws Exception;

    /**
     * Returns the node path for a type code, or the empty string for an unknown code. A missing
     * file is only logged and its path is still returned, so callers must cope with reads that
     * fail.
     */
    public static String getChargeDev(int type) {
        String path = "";
        String platform = AppFeature.getPlatform();

        switch (type) {
            case DEV_TYPE_battery_status:
                path = "/sys/class/power_supply/battery/status_ex";
                if ("SM8350".equals(platform) || "SM4350".equals(platform) || "ERD9815".equals(platform)) {
                   path = "/sys/class/power_supply/battery/status";
                }
                break;
            case DEV_TYPE_cms_enable:
                path = "/sys/class/power_supply/cms/present";
                if ("SM8350".equals(platform) || "SM4350".equals(platform) || "ERD9815".equals(platform)) {
                    path = "/sys/class/cms_class/cms_enable";
                }
                break;
            case DEV_TYPE_charging_technology :
                path = "/sys/class/power_supply/cms/charging_technology";
                if ("SM8350".equals(platform) || "SM4350".equals(platform) || "ERD9815".equals(platform)) {
                    path = "/sys/class/cms_class/charging_technology";
                }
                break;
            case DEV_TYPE_factory_mode_state:
                path =  " /sys/class/power_supply/cms/factory_mode_state";
                if ("SM8350".equals(platform) || "SM4350".equals(platform) || "ERD9815".equals(platform)) {
                    path = "/sys/class/cms_class/factory_mode_state";
                }
                break;
            case DEV_TYPE_health_status:
                path = "/sys/class/power_supply/cms/power_avg";
                if ("SM8350".equals(platform) || "SM4350".equals(platform) || "ERD9815".equals(platform)) {
                    path = "/sys/class/cms_class/health_status";
                }
                break;
            case DEV_TYPE_keep_chg_soc:
                path = "/sys/class/power_supply/battery/keep_chg_soc";
                if ("SM8350".equals(platform) || "SM4350".equals(platform) || "ERD9815".equals(platform)) {
                    path = "/sys/class/cms_class/keep_chg_soc";
                }
                break;
            case DEV_TYPE_fastchg_current_now:
                path = "/sys/class/power_supply/cms/current_ac_avg_now";
                if ("SM8350".equals(platform) || "SM4350".equals(platform) || "ERD9815".equals(platform)) {
                    path = "/sys/class/cms_class/fastchg_current_now";
                }
                break;
            case DEV_TYPE_fastchg_is_ok:
                path = "/sys/class/power_supply/cms/hi_power";
                if ("SM8350".equals(platform) || "SM4350".equals(platform) || "ERD9815".equals(platform)) {
                    path = "/sys/class/cms_class/fastchg_is_ok";
                }
                break;
            case DEV_TYPE_supported_adapter:
                path = "/sys/class/power_supply/battery/supported_adapter";
                if ("SM8350".equals(platform) || "SM4350".equals(platform) || "ERD9815".equals(platform)) {
                    path = "/sys/class/cms_class/supported_adapter";
                }
                break;
        }
        if (!FileUtil.isFileExist(path)) {
            LogUtil.d(TAG, "charge file: " + path + " not exist!!");
        }
        return path;
    }
}
