/*
 * Detects which test hardware and features the device has when the application process starts, and
 * keeps the results in public static flags and cached system-property strings that the rest of the
 * app reads. onCreate fills the flags in a fixed order: field defaults, then the sensor list, a
 * sysfs node and the fingerprint property, then /etc/em_features.xml, then overrides from runtime
 * checks and model or board values, so each later step can overwrite an earlier one. It then
 * either restores the saved test-result preferences file from a recovery copy or deletes it,
 * registers a settings observer and initializes the test lists. The rest of the class is static
 * helpers for file reads, socket and root-shell commands, screenshots, lazily cached property
 * lookups, project-number checks and platform-specific sysfs directories.
 */
package com.cymerio.engineermode;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.cymerio.engineermode.utils.EngineerModeSettingsObserver;
import com.cymerio.engineermode.utils.FeatureParser;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.SocketClient;
import com.cymerio.engineermode.utils.SystemUtil;
import com.cymerio.engineermode.verifytest.interference.AutoTestItemParameters;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Flags and caches are static, so one set exists for the whole process. Only onCreate writes the
 * flags, and only when the process runs as the system uid.
 */
public class AppFeature extends Application {
    private static final String TAG = "AppFeature";
    private static final boolean DEBUG = true;
    public static final String BUTTON_LIGHT_PATH = "/sys/class/leds/button-backlight/brightness";
    public static final String SLOT_REMOVED_PATH = "/sys/devs_list/card_slot_removed_check";
    public static final String SLOT_INSERTED_PATH = "/sys/devs_list/card_slot_inserted_check";
    public static final String VIVO_MEMINFO_PATH = "/sys/kernel/meminfo/dram_size";
    public static final String UFS_ID_PATH = "sys/ufs/ufsid";
    public static final String EMMC_ID_PATH = "/sys/block/mmcblk0/device/cid";
    /**
     * These initializers are the values every flag keeps when onCreate returns early for a
     * non-system uid, or when the feature XML cannot be read.
     */
    public static boolean BBK_GYROSCOPE_SUPPORT = false;
    public static boolean BBK_HIFI_SUPPORT = true;
    public static boolean BBK_ELECTRONIC_COMPASS_SUPPORT = false;
    public static boolean BBK_ELECTRONIC_COMPASS_2_SUPPORT = false;
    public static boolean BBK_FM_SUPPORT = true;
    public static boolean BBK_BUTTON_LIGHT = false;
    public static boolean BBK_SUBECHO_TEST = true;
    public static boolean BBK_MULTI_MIC_ECHO_SUPPORT = false;
    public static boolean BBK_THIRD_MIC_ECHO_SUPPORT = false;
    public static boolean BBK_DOUBLE_HIFI_SUPPORT = false;
    public static boolean BBK_RIGHT_SPEAKER_SUPPORT = false;
    public static boolean BBK_LEFT_SPEAKER_SUPPORT = false;
    public static boolean BBK_FINGERPRINT_SUPPORT = false;
    public static boolean BBK_SMART_SPEAKER_AMPLIFIER_CAL = false;
    public static boolean BBK_SUB_SMART_SPEAKER_AMPLIFIER_CAL = false;
    public static boolean BBK_SPEAKER_RESDETECT_SUPPORT = false;
    public static boolean BBK_MULTI_SPEAKER_RECEIVER_SUPPORT = false;
    public static boolean BBK_RECEIVER_SIMU_CALL_SUPPORT = false;
    public static boolean BBK_FLASH_LIGHT_CALI_SUPPORT = false;
    public static boolean BBK_KTV_SOUND_SUPPORT = false;
    public static boolean BBK_CHARGER_TEST_SUPPORT = false;
    public static boolean BBK_DOUBLE_BATTERY = false;
    public static boolean BBK_WIRELESS_CHARGER_TEST_SUPPORT = false;
    public static boolean BBK_WIRED_CHARGER_TEST_SUPPORT = false;
    public static boolean BBK_MEID_SUPPORT = false;
    public static boolean BBK_DPDT_TEST_SUPPORT = false;
    public static boolean BBK_CAMERA_PDAF_SUPPORT = false;
    public static boolean BBK_F_CAMERA_PDAF_SUPPORT = false;
    public static boolean BBK_FRONT_FLASH_LIGHT_CALI_SUPPORT = false;
    public static boolean BBK_CAMERA_FILL_LIGHT_SUPPORT = false;
    public static boolean BBK_SDCARD_HOTPLUG_SUPPORT = false;
    public static boolean BBK_DOUBLE_CAMERA = false;
    public static boolean BBK_FRONT_DOUBLE_CAMERA = false;
    public static boolean BBK_DIAG_SOCKET = false;
    public static boolean BBK_LED_SUPPORT = false;
    public static boolean BBK_DOUBLE_FLASH_LIGHT = false;
    public static boolean BBK_DOUBLE_FRONT_FILL_LIGHT = false;
    public static boolean BBK_LOW_VOLTAGE_CHARGE = false;
    public static boolean BBK_LCM_LIGHT_SENSOR = false;
    public static boolean BBK_LIGHT_SENSOR_LEAK = false;
    public static boolean BBK_LIGHT_SENSOR_ANGLE = false;
    public static boolean BBK_CAMERA_POP_CLIB = false;
    public static boolean BBK_UNDER_INFRARED = false;
    public static boolean BBK_INFRARED_NEAR = false;
    public static boolean BBK_UNDER_INFRARED_LOW = false;
    public static boolean BBK_TOUCH_INFRARED = false;
    public static boolean BBK_AI_KEY = false;
    public static boolean BBK_BUTTON_2 = false;
    public static boolean BBK_DOUBLE_LCM = false;
    public static boolean BBK_CAMERA_REAR_FILL_LIGHT = false;
    public static boolean BBK_RING_LIGHT_SUPPORT = false;
    public static boolean BBK_CAMERA_TOF_SUPPORT = false;
    public static boolean BBK_VOICE_WAKEUP = false;
    public static boolean BBK_THREE_CAMERA_BACK = false;
    public static boolean BBK_DOUBLE_UNDER_INFRARED = false;
    public static boolean BBK_TELES_CAMERA_TRANSPARENT_BLOCK = false;
    public static boolean BBK_ENGINEER_AFTER_SALE_RUNNING = false;
    public static boolean BBK_FRONT_CAMERA_UNDER_SCREEN = false;
    public static boolean BBK_FRONT_CAMERA_ANALYZE = false;
    public static boolean BBK_SENSOR_SAR_REDUCE = false;
    /**
     * Starts as true, but is replaced by a runtime SAR check once the feature XML has been parsed
     * successfully. No XML key sets it.
     */
    public static boolean BBK_SAR_B_SUPPORT = true;
    public static boolean BBK_IS_SUPPRT_SIDEKEY = false;
    public static boolean BBK_NOT_SUPPRT_NFC = false;
    public static boolean BBK_FAN_TEST_SUPPORT = false;
    public static boolean MULTI_RATE_SELF_CHECK = false;
    public static boolean BBK_SIM_TEST_SUPPORT = false;
    public static boolean BBK_ESIM_SUPPORT = false;
    public static boolean BBK_SBU_VOLTAGE_TEST_SUPPORT = false;
    public static boolean BBK_MOTOR_2_SUPPORT = false;
    public static boolean BBK_LINEAR_MOTOR_SUPPORT = false;
    public static boolean BBK_LINEAR_MOTOR_2_SUPPORT = false;
    public static boolean BBK_NORMAL_MOTOR_2_SUPPORT = false;
    public static boolean BBK_CCT_SUPPORT = false;
    public static boolean BBK_LASER_VL53L3_SUPPORT = false;
    public static boolean BBK_LASER_TMF8801_SUPPORT = false;
    public static boolean BBK_NFC_UICC_CHECK = false;
    public static boolean BBK_BACK_CAMERA_SUB_MICRO_NEAR = false;
    public static boolean BBK_REAR_MAIN_WIDE_VIRT_UNSUPPORT = false;
    public static boolean BBK_REAR_MAIN_RTB_VIRT_UNSUPPORT = false;
    public static boolean BBK_FRONT_MAIN_WIDE_VIRT_UNSUPPORT = false;
    public static boolean BBK_REAR_WIDE_TYPE_FF = false;
    /**
     * Stays "unknown" until onCreate picks a USB function list from the solution and platform
     * properties.
     */
    public static String BBK_DEBUG_PORT_CONFIG = "unknown";
    public static String BBK_5G_DEBUG_PORT_CONFIG = "unknown";
    public static boolean BBK_5G_SUPPORT = false;
    public static boolean BBK_5G_DIAG_SOCKET_SUPPORT = false;
    public static boolean BBK_4G_DIAG_ALONG_WITH_5G_DIAG = false;
    public static boolean BBK_ULTRA_SOUND_SUPPORT = false;
    public static boolean BBK_TF_BTB_SUPPORT = false;
    public static boolean BBK_SUPPORT_HIGH_RATE = false;
    public static boolean BBK_ULTRA_FP_SUPPORT = false;
    public static boolean BBK_GYROSCOPE_OIS_SUPPORT = false;
    public static boolean BBK_GYROSCOPE_OIS_B_SUPPORT = false;
    public static boolean BBK_DISPLAY_PORT_SUPPORT = false;
    public static boolean BBK_CAMERA_OIS_SUPPORT = false;
    public static boolean BBK_BARAMETER_SUPPORT = false;
    public static boolean BBK_HIDE_AT_TEST_ITEM = true;
    public static int TABWIDGET_TEXT_SIZE = 20;

    /**
     * Null until onCreate runs as the system uid. It then holds the absolute path of the
     * TestResult preferences XML, which the recovery and clear steps use.
     */
    public static String EM_ABSOLUTE_TEST_RESULT;
    public static final String EM_TEST_RESULT_FILE_NAME = "TestResult";
    public static boolean LOOPBACK_IS_OPENED = false;
    
    public static final int FLAG_HOMEKEY_DISPATCHED = 0x20000000;
    public static final int FLAG_HOMEKEY_DISPATCHED_QCOM8976 = 0x10000000;
    /**
     * Lazily filled caches for the getters below. Null means the property has not been read yet,
     * and once filled a cache is never reset for the life of the process.
     */
    private static String mSolution = null;
    private static String mPlatform = null;
    private static String mProductModel = null;
    private static String mHardwareVersion = null;
    public static final String ENGINEERMODE_PATH = "/data/vendor/engineermode";
    public static final String TEST_RECORD_DIR = "/sdcard/testreport";
    /**
     * Serial number cache. A null or empty value counts as not yet read, so the lookup is retried
     * on every call until it returns text.
     */
    private static String mBarcode = null;

    public static boolean CAM_REAR_MAIN_TELE_VIRT_SUPPORT = false;

    /**
     * Holds the parsed feature XML only while onCreate runs. It is cleared and set to null once
     * the flags are copied out.
     */
    private HashMap<String, Object> mMap = null;

    /**
     * Runs once when the process starts, before any activity. Everything below the uid check
     * depends on running as the system uid.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.d(TAG, "onCreate()");
        String path;

        // Any uid other than SYSTEM_UID returns here. All flags then keep their defaults,
        // EM_ABSOLUTE_TEST_RESULT stays null, and no observer or test list is set up.
        int pid = android.os.Process.myUid();
        if (pid != android.os.Process.SYSTEM_UID) {
            LogUtil.d(TAG, "not SYSTEM_UID = " + pid);
            return;
        }

        // Points at the file that SharedPreferences named "TestResult" uses under the app's data
        // directory. Test results can therefore be restored or deleted as one plain file.
        path = getDataDir().getPath() + "/shared_prefs/" + EM_TEST_RESULT_FILE_NAME + ".xml";
        EM_ABSOLUTE_TEST_RESULT = path;

        SensorManager mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        try {
            // Scans every sensor once. Only three sensor types change flags, and the XML loop
            // below can still overwrite the gyroscope flag either way.
            List<Sensor> sensorList = mSensorManager.getSensorList(Sensor.TYPE_ALL);
            for (Sensor sensor : sensorList) {
                switch (sensor.getType()) {
                    case Sensor.TYPE_GYROSCOPE: {
                        String sensor_name = sensor.getName();
                        LogUtil.d(TAG, "Sensor.TYPE_GYROSCOPE: " + sensor_name);
                        // A gyroscope whose name contains "pseudo" (case-sensitive) is ignored.
                        // For example, a sensor named "virtual pseudo gyro" leaves the gyroscope
                        // flag false.
                        if (!sensor_name.contains("pseudo")) {
                            AppFeature.BBK_GYROSCOPE_SUPPORT = true;
                        }
                        break;
                    }
                    // Any magnetic field sensor marks the first compass as present. Several such
                    // sensors set the same flag again.
                    case Sensor.TYPE_MAGNETIC_FIELD:
                        BBK_ELECTRONIC_COMPASS_SUPPORT = true;
                        break;
                    case 66574: // vendor-defined sensor type of the second compass
                        BBK_ELECTRONIC_COMPASS_2_SUPPORT = true;
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The button light counts as present when its sysfs brightness node exists. The XML key
        // button_light can later overwrite this.
        if (AppFeature.isFileExist(BUTTON_LIGHT_PATH)) {
            AppFeature.BBK_BUTTON_LIGHT = true;
        }
        // fingerPrint Support
        if (getApplicationContext().getPackageManager().hasSystemFeature("android.hardware.fingerprint")
                && !(SystemProperties.get("persist.sys.fptype", "0").equals("0") || SystemProperties
                        .get("persist.sys.fptype", "0").startsWith("default"))) {
            // Needs both the platform fingerprint feature and a persist.sys.fptype value that is
            // neither "0" nor begins with "default". An unset property reads as "0", so it gives
            // false, and "default_x" also gives false.
            AppFeature.BBK_FINGERPRINT_SUPPORT = true;
        }

        FileInputStream fin = null;
        try {
            // If the file is missing or unreadable, this throws into the catch below. That skips
            // the XML flags and also the runtime and board overrides that follow inside this try
            // block.
            fin = new FileInputStream(new File("/etc/em_features.xml"));
            // Each value is cast to Boolean per key. A known key holding a non-Boolean value
            // throws ClassCastException, and a null value throws NullPointerException when
            // unboxed. Either one stops the loop, so the remaining keys and the overrides after it
            // are not applied.
            mMap = FeatureParser.getMapFromFeatureXml(fin);
            if (mMap != null) {
                Set<Map.Entry<String, Object>> entrys = mMap.entrySet();

                for (Map.Entry<String, Object> entry : entrys) {
                    String key = entry.getKey();
                    LogUtil.i(TAG, key + "--" + entry.getValue());

                    // Null or empty keys are skipped. Any key not matched below is ignored without
                    // error.
                    if (key == null || key.isEmpty()) {
                        continue;
                    }

                    // Keys match exactly and are case-sensitive. Each key sets a different flag,
                    // so the unspecified order of the HashMap does not change the outcome.
                    if (key.equals("hifi_support")) {
                        BBK_HIFI_SUPPORT = (Boolean) entry.getValue();
                    } else if (key.equals("fm_support")) {
                        BBK_FM_SUPPORT = (Boolean) entry.getValue();
                    } else if (key.equals("sub_echo_support")) {
                        BBK_SUBECHO_TEST = (Boolean) entry.getValue();
                    } else if (key.equals("multi_mic_echo_support")) {
                        BBK_MULTI_MIC_ECHO_SUPPORT = (Boolean) entry.getValue();
                    } else if (key.equals("third_air_tightness_test")) {
                        BBK_THIRD_MIC_ECHO_SUPPORT = (Boolean) entry.getValue();
                    } else if (key.equals("double_hifi_support")) {
                        BBK_DOUBLE_HIFI_SUPPORT = (Boolean) entry.getValue();
                    } else if (key.equals("right_speaker_support")) {
                        BBK_RIGHT_SPEAKER_SUPPORT = (Boolean) entry.getValue();
                    } else if (key.equals("left_speaker_support")) {
                        BBK_LEFT_SPEAKER_SUPPORT = (Boolean) entry.getValue();
                    } else if (key.equals("smart_spearker_amplifier_cali_support")) {
                        BBK_SMART_SPEAKER_AMPLIFIER_CAL = (Boolean) entry.getValue();
                    } else if (key.equals("sub_smart_spearker_amplifier_cali_support")) {
                        BBK_SUB_SMART_SPEAKER_AMPLIFIER_CAL = (Boolean) entry.getValue();
                    } else if (key.equals("speaker_resdetect_support")) {
                        BBK_SPEAKER_RESDETECT_SUPPORT = (Boolean) entry.getValue();
                    } else if (key.equals("multi_speaker_receiver_support")) {
                        BBK_MULTI_SPEAKER_RECEIVER_SUPPORT = (Boolean) entry.getValue();
                    } else if (key.equals("receiver_simu_call_support")) {
                        BBK_RECEIVER_SIMU_CALL_SUPPORT = (Boolean) entry.getValue();
                    } else if (key.equals("flash_light_cali_support")) {
                        BBK_FLASH_LIGHT_CALI_SUPPORT = (Boolean) entry.getValue();
                    } else if (key.equals("ktv_sound_support")) {
                        BBK_KTV_SOUND_SUPPORT = (Boolean) entry.getValue();
                    } else if (key.equals("meid_support")) {
                        BBK_MEID_SUPPORT = (Boolean) entry.getValue();
                    } else if (key.equals("camera_pdaf")) {
                        BBK_CAMERA_PDAF_SUPPORT = (Boolean) entry.getValue();
                    } else if (key.equals("front_flash_light_cali_support")) {
                        BBK_FRONT_FLASH_LIGHT_CALI_SUPPORT = (Boolean) entry.getValue();
                    } else if (key.equals("camera_fill_light")) {
                        BBK_CAMERA_FILL_LIGHT_SUPPORT = (Boolean) entry.getValue();
                    } else if (key.equals("dpdt_test")) {
                        BBK_DPDT_TEST_SUPPORT = (Boolean) entry.getValue();
                    } else if (key.equals("tf_hotplug")) {
                        BBK_SDCARD_HOTPLUG_SUPPORT = (Boolean) entry.getValue();
                    } else if (key.equals("gyroscope_support")) {
                        // Replaces the value found by the sensor scan, so the XML can turn a
                        // detected gyroscope off or an undetected one on.
                        BBK_GYROSCOPE_SUPPORT = (Boolean) entry.getValue();
                    } else if (key.equals("button_light")) {
                        // Replaces the result of the sysfs node check made earlier in onCreate.
                        BBK_BUTTON_LIGHT = (Boolean) entry.getValue();
                    } else if (key.equals("double_camera")) {
                        BBK_DOUBLE_CAMERA = (Boolean) entry.getValue();
                    } else if (key.equals("front_double_camera")) {
                        BBK_FRONT_DOUBLE_CAMERA = (Boolean) entry.getValue();
                    } else if (key.equals("diag_socket")) {
                        BBK_DIAG_SOCKET = (Boolean) entry.getValue();
                    } else if (key.equals("leds_support")) {
                        BBK_LED_SUPPORT = (Boolean) entry.getValue();
                    } else if (key.equals("doule_flash_light")) {
                        BBK_DOUBLE_FLASH_LIGHT = (Boolean) entry.getValue();
                    } else if (key.equals("low_voltage_charge")) {
                        BBK_LOW_VOLTAGE_CHARGE = (Boolean) entry.getValue();
                    } else if (key.equals("lcm_light_sensor")) {
                        BBK_LCM_LIGHT_SENSOR = (Boolean) entry.getValue();
                    } else if (key.equals("camera_pop_calibration")) {
                        BBK_CAMERA_POP_CLIB = (Boolean) entry.getValue();
                    } else if (key.equals("light_sensor_leak")) {
                        BBK_LIGHT_SENSOR_LEAK = (Boolean) entry.getValue();
                    } else if (key.equals("light_sensor_angle")) {
                        BBK_LIGHT_SENSOR_ANGLE = (Boolean) entry.getValue();
                    } else if (key.equals("under_infrared_support")) {
                        BBK_UNDER_INFRARED = (Boolean) entry.getValue();
                    } else if (key.equals("under_infrared_low")) {
                        BBK_UNDER_INFRARED_LOW = (Boolean) entry.getValue();
                    } else if (key.equals("touch_infrared_support")) {
                        BBK_TOUCH_INFRARED = (Boolean) entry.getValue();
                    } else if (key.equals("ai_key_support")) {
                        BBK_AI_KEY = (Boolean) entry.getValue();
                    } else if (key.equals("button_2_support")) {
                        BBK_BUTTON_2 = (Boolean) entry.getValue();
                    } else if (key.equals("infrared_near_support")) {
                        BBK_INFRARED_NEAR = (Boolean) entry.getValue();
                    } else if (key.equals("double_lcm_support")) {
                        BBK_DOUBLE_LCM = (Boolean) entry.getValue();
                    } else if (key.equals("camera_rear_fill_light_test")) {
                        BBK_CAMERA_REAR_FILL_LIGHT = (Boolean) entry.getValue();
                    } else if (key.equals("ring_light_support")) {
                        BBK_RING_LIGHT_SUPPORT = (Boolean) entry.getValue();
                    } else if (key.equals("camera_tof_support")) {
                        BBK_CAMERA_TOF_SUPPORT = (Boolean) entry.getValue();
                    } else if (key.equals("voice_wakeup")) {
                        BBK_VOICE_WAKEUP = (Boolean) entry.getValue();
                    } else if (key.equals("three_camera_back")) {
                        BBK_THREE_CAMERA_BACK = (Boolean) entry.getValue();
                    } else if (key.equals("double_under_infrared")) {
                        BBK_DOUBLE_UNDER_INFRARED = (Boolean) entry.getValue();
                    } else if (key.equals("teles_camera_transparent_block")) {
                        BBK_TELES_CAMERA_TRANSPARENT_BLOCK = (Boolean) entry.getValue();
                    } else if (key.equals("front_camera_under_screen")) {
                        BBK_FRONT_CAMERA_UNDER_SCREEN = (Boolean) entry.getValue();
                    } else if (key.equals("front_camera_analyze")) {
                        BBK_FRONT_CAMERA_ANALYZE = (Boolean) entry.getValue();
                    } else if (key.equals("reduce_sar_test")) {
                        BBK_SENSOR_SAR_REDUCE = (Boolean) entry.getValue();
                    } else if (key.equals("sidekey_test")) {
                        BBK_IS_SUPPRT_SIDEKEY = (Boolean) entry.getValue();
                    } else if (key.equals("nfc_not_support")) {
                        BBK_NOT_SUPPRT_NFC = (Boolean) entry.getValue();
                    } else if (key.equals("fan_test_support")) {
                        BBK_FAN_TEST_SUPPORT = (Boolean) entry.getValue();
                    } else if (key.equals("multi_rate_self_check")) {
                        MULTI_RATE_SELF_CHECK = (Boolean) entry.getValue();
                    } else if (key.equals("sim_test_support")) {
                        BBK_SIM_TEST_SUPPORT = (Boolean) entry.getValue();
                    } else if (key.equals("motor_2_support")) {
                        BBK_MOTOR_2_SUPPORT = (Boolean) entry.getValue();
                    } else if (key.equals("esim_support")) {
                        BBK_ESIM_SUPPORT = (Boolean) entry.getValue();
                    } else if (key.equals("linear_motor_support")) {
                        BBK_LINEAR_MOTOR_SUPPORT = (Boolean) entry.getValue();
                    } else if (key.equals("linear_motor_2_support")) {
                        BBK_LINEAR_MOTOR_2_SUPPORT = (Boolean) entry.getValue();
                    } else if (key.equals("normal_motor_2_support")) {
                        BBK_NORMAL_MOTOR_2_SUPPORT = (Boolean) entry.getValue();
                    } else if (key.equals("cct_support")) {
                        BBK_CCT_SUPPORT = (Boolean) entry.getValue();
                    } else if (key.equals("laser_VL53L3_support")) {
                        BBK_LASER_VL53L3_SUPPORT = (Boolean) entry.getValue();
                    } else if (key.equals("laser_TMF8801_support")) {
                        BBK_LASER_TMF8801_SUPPORT = (Boolean) entry.getValue();
                    } else if (key.equals("nfc_uicc_check")) {
                        BBK_NFC_UICC_CHECK = (Boolean) entry.getValue();
                    } else if (key.equals("back_camera_sub_micro_near")) {
                        BBK_BACK_CAMERA_SUB_MICRO_NEAR = (Boolean) entry.getValue();
                    } else if (key.equals("ultra_sound")) {
                        BBK_ULTRA_SOUND_SUPPORT = (Boolean) entry.getValue();
                    } else if (key.equals("support_5g")) {
                        BBK_5G_SUPPORT = (Boolean) entry.getValue();
                    } else if (key.equals("rear_main_wide_virt_unsupport")) {
                        BBK_REAR_MAIN_WIDE_VIRT_UNSUPPORT = (Boolean) entry.getValue();
                    } else if (key.equals("rear_main_rtb_virt_unsupport")) {
                        BBK_REAR_MAIN_RTB_VIRT_UNSUPPORT = (Boolean) entry.getValue();
                    } else if (key.equals("front_main_wide_virt_unsupport")) {
                        BBK_FRONT_MAIN_WIDE_VIRT_UNSUPPORT = (Boolean) entry.getValue();
                    } else if (key.equals("rear_wide_type_ff")) {
                        BBK_REAR_WIDE_TYPE_FF = (Boolean) entry.getValue();
                    } else if (key.equals("tf_btb_support")) {
                        BBK_TF_BTB_SUPPORT = (Boolean) entry.getValue();
                    } else if (key.equals("high_rate_shadow_support")) {
                        BBK_SUPPORT_HIGH_RATE = (Boolean) entry.getValue();
                    } else if (key.equals("wireless_charge_test_support")) {
                        BBK_WIRELESS_CHARGER_TEST_SUPPORT = (Boolean) entry.getValue();
                    } else if (key.equals("charge_test_support")) {
                        BBK_CHARGER_TEST_SUPPORT = (Boolean) entry.getValue();
                    } else if (key.equals("double_battery")) {
                        BBK_DOUBLE_BATTERY = (Boolean) entry.getValue();
                    } else if (key.equals("wired_charge_test_support")) {
                        BBK_WIRED_CHARGER_TEST_SUPPORT = (Boolean) entry.getValue();
                    } else if (key.equals("sbu_voltage_check_support")) {
                        BBK_SBU_VOLTAGE_TEST_SUPPORT = (Boolean) entry.getValue();
                    } else if (key.equals("ultra_fp_support")) {
                        BBK_ULTRA_FP_SUPPORT = (Boolean) entry.getValue();
                    } else if (key.equals("gyroscope_ois_support")) {
                        BBK_GYROSCOPE_OIS_SUPPORT = (Boolean) entry.getValue();
                    } else if (key.equals("camera_ois_test")) {
                        BBK_CAMERA_OIS_SUPPORT = (Boolean) entry.getValue();
                    } else if (key.equals("front_main_pdaf_test")) {
                        BBK_F_CAMERA_PDAF_SUPPORT = (Boolean) entry.getValue();
                    } else if (key.equals("display_port_support")) {
                        BBK_DISPLAY_PORT_SUPPORT = (Boolean) entry.getValue();
                    } else if (key.equals("barameter_support")) {
                        BBK_BARAMETER_SUPPORT = (Boolean) entry.getValue();
                    } else if (key.equals("gyroscope_ois_b_support")) {
                        BBK_GYROSCOPE_OIS_B_SUPPORT = (Boolean) entry.getValue();
                    }else if (key.equals("cam_r_main_tele_virt_support")) {
                        CAM_REAR_MAIN_TELE_VIRT_SUPPORT = (Boolean) entry.getValue();
                    } else if (key.equals("front_double_fill_light")) {
                        BBK_DOUBLE_FRONT_FILL_LIGHT = (Boolean) entry.getValue();
                    }
                }
            } else {
                // A null map is turned into an exception so that it takes the same catch path as a
                // missing file. The overrides below are skipped in that case.
                throw new Exception("em_features.xml not exists");
            }

            // FM support is only ever forced on here, never off. A model string without "F_EX" on
            // a device that SystemUtil reports as supporting inland FM gets FM even when the XML
            // said false.
            if (!AppFeature.getProductModel().contains("F_EX") && SystemUtil.isFMSupportForInland()) {
                AppFeature.BBK_FM_SUPPORT = true;
            }

            // Recomputed from a runtime NFC check, which replaces any value the nfc_not_support
            // key set in the loop.
            BBK_NOT_SUPPRT_NFC = !SystemUtil.isSupportNfc(this);

            // The runtime SAR check always replaces the field default here.
            BBK_SAR_B_SUPPORT = SystemUtil.isSarBSupport(this);

            // True when the hardware version property starts with "PD2024" and the board version
            // has "0" at offset 0. These assignments run after the XML loop, so they win over the
            // XML.
            if (isHardwareBoardVersion("PD2024", 0, "0")) {
                AppFeature.BBK_GYROSCOPE_OIS_SUPPORT = true;
                AppFeature.CAM_REAR_MAIN_TELE_VIRT_SUPPORT = true;
                AppFeature.BBK_CAMERA_OIS_SUPPORT = true;
            }
            // On a hardware version starting with "PD2047" with board "0" at offset 0, these two
            // flags are forced off whatever the XML said.
            if (isHardwareBoardVersion("PD2047", 0, "0")) {
                AppFeature.BBK_LASER_TMF8801_SUPPORT = false;
                AppFeature.BBK_HIFI_SUPPORT = false;
            }

            // The map is no longer needed once its values are copied into the static flags. This
            // runs only on the success path.
            mMap.clear();
            mMap = null;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Safe to call when the open failed, because closeQuietly ignores a null stream.
            closeQuietly(fin);
        }

        // Two specific solution strings each get their own USB function list. Any other value,
        // including the default "unknown", gets the longer diag list.
        if (getSolution().equals("MTK")) {
            BBK_DEBUG_PORT_CONFIG = "mtp,adb,acm";
        } else if (getSolution().equals("SAMSUNG")) {
            BBK_DEBUG_PORT_CONFIG = "dm,acm,adb";
        } else {
            BBK_DEBUG_PORT_CONFIG = "diag,serial_cdev,serial_tty,rmnet_ipa,mass_storage,adb";
        }
        // The 5G list starts as a copy of the list just chosen and is only replaced for the models
        // and platform below.
        BBK_5G_DEBUG_PORT_CONFIG = BBK_DEBUG_PORT_CONFIG;
        // TD1903 and PD1916 must match exactly, but PD1924 only has to appear in the model string
        // (for example "PD1924F" matches). Any platform string containing SM8250 also matches.
        if (getProductModel().equals("TD1903") || getProductModel().equals("PD1916")
                || getProductModel().contains("PD1924") || getPlatform().contains("SM8250")) {
            BBK_5G_DEBUG_PORT_CONFIG = "diag,diag_mdm,serial_cdev,serial_cdev_mdm,nmea,rmnet,mass_storage,adb";
            BBK_5G_DIAG_SOCKET_SUPPORT = true;
        }
        // SM8250 ends up with three settings: the 5G port list, the 5G diag socket flag and this
        // 4G-with-5G flag.
        if (getPlatform().contains("SM8250")) {
            AppFeature.BBK_4G_DIAG_ALONG_WITH_5G_DIAG = true;
        }

        // recover the test result xml saved before a reset
        if (AppFeature.isFileExist("/cache/recovery/last_test_result.xml")) {
            // When a recovery copy exists, results are restored, unless a preferences file is
            // already present (see recoveryTestResult). Otherwise any existing result file is
            // deleted, so results from an earlier run are kept only through the recovery copy.
            recoveryTestResult();
        } else {
            clearTestResult();
        }

        // The Handler is created on the thread running onCreate, so observer callbacks arrive on
        // that thread's looper. The observer is registered before the test lists are built.
        engineerObserverInit(this, new Handler());
        // initialize different lists
        EngineerTestList.Init(this);
        // Uses the application context so the stored defaults are not tied to any activity.
        AutoTestItemParameters.initDefaultPreference(getApplicationContext());
    }

    /**
     * Watches only the exact URI of the secure setting navigation_gesture_on, because
     * notifyForDescendants is false. The registration lasts for the life of the process.
     */
    private void engineerObserverInit(Context context, Handler handler) {
        EngineerModeSettingsObserver mContentObserver = new EngineerModeSettingsObserver(context, handler);
        Uri uri = Settings.Secure.getUriFor("navigation_gesture_on");
        LogUtil.d(TAG, "peak_refresh_rate uri: " + uri.toString());
        this.getContentResolver().registerContentObserver(uri, false, mContentObserver);
    }

    /**
     * judge the file is exist.
     * 
     * @param filename
     * @return true meaning:exist; false:not exists
     */
    public static boolean isFileExist(String filename) {
        // Returns true only when File.exists() succeeds. A SecurityException or other error is
        // printed and reported as "doesn't exist". A relative name is resolved against the process
        // working directory.
        boolean isFileEist = false;
        try {
            File file = new File(filename);
            if (file.exists()) {
                isFileEist = true;
                if (DEBUG)
                    LogUtil.d(TAG, "File " + filename + " exist!");
                return isFileEist;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (DEBUG)
            LogUtil.d(TAG, "File " + filename + " doesn't exist!");
        return isFileEist;
    }

    /**
     * Accepts null and ignores any failure from close(), so it can be called in finally blocks
     * without masking the original exception.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Returns only the first line, without its line terminator, which suits single-value sysfs
     * nodes. Returns null for an empty file or any read error, and the reader is closed in every
     * case.
     */
    public static String readFileByLine(String file_name) {
        String string = null;
        File file;
        BufferedReader br = null;
        try {
            file = new File(file_name);
            br = new BufferedReader(new FileReader(file));// 构造一个BufferedReader类来读取文件
            string = br.readLine();// 读取一行
            LogUtil.d(TAG, "read file" + file_name + ":" + string);
        } catch (Exception e) {
            LogUtil.d(TAG, "read file " + file_name + " error", e);
        } finally {
            closeQuietly(br);
        }
        return string;
    }

    /**
     * Adds "\n" after every line, so "a\nb" with no final newline comes back as "a\nb\n". Returns
     * an empty string for an empty or unreadable file, which callers cannot tell apart. Lines read
     * before an error are kept.
     */
    public static String readFileByMutilLine(String file_name) {

        String string = "";

        try {
            File file = new File(file_name);
            BufferedReader br = new BufferedReader(new FileReader(file));// 构造一个BufferedReader类来读取文件

            String line;
            while ((line = br.readLine()) != null) {// 使用readLine方法，一次读一行
                string = string + line + "\n";
            }
            br.close();
        } catch (Exception e) {
            LogUtil.d(TAG, "read file " + file_name + " error:" + e.getMessage());
        }

        return string;
    }

    /**
     * Opens a new SocketClient for each call and returns its reply unchanged. The request and the
     * reply are both logged at verbose level.
     */
    public static String sendMessage(String msg) {
        LogUtil.v(TAG, "sendMessage... msg = " + msg);
        SocketClient socketClient = new SocketClient();
        String resp = socketClient.sendMessage(msg);
        LogUtil.v(TAG, "sendMessage... resp = " + resp);
        return resp;
    }

    /**
     * Makes the same single request and reply as the one-argument form, but does not log.
     */
    public static String sendMessage(String msg, boolean needState) {
        SocketClient socketClient = new SocketClient();
        String resp = socketClient.sendMessage(msg);
        return resp;
    }

    /**
     * Runs cmd in a root shell (su reads it from its input) and returns what the shell printed, a
     * "\n" after each line, or "error" when su cannot be run. Blocks until the shell exits.
     */
    public static String execRootCmd(String cmd) {
        String result = "";
        try {
            // Merging stderr into stdout puts su's error text into the result. It also means only
            // one pipe has to be drained, so the process cannot stall on a full stderr buffer.
            Process p = new ProcessBuilder("su").redirectErrorStream(true).start();
            OutputStream out = p.getOutputStream();
            out.write((cmd + "\n").getBytes());
            // Closing stdin sends end-of-input, so the shell exits after the one command. Without
            // it, the read loop below would wait forever.
            out.close();
            BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            while ((line = br.readLine()) != null) {
                result = result + line + "\n";
            }
            br.close();
            // Waits only after the output has been fully drained. The exit status is not used, so
            // a failing command still returns its output rather than "error".
            p.waitFor();
        } catch (Exception e) {
            LogUtil.d(TAG, "execRootCmd " + cmd + " error", e);
            result = "error";
        }
        return result;
    }

    /**
     * Copies the recovery copy of the test results into the preferences path. It does nothing when
     * a preferences file already exists, so existing results are never overwritten.
     */
    private void recoveryTestResult() {
        String dataFile = EM_ABSOLUTE_TEST_RESULT;
        String dataPath = getDataDir().getPath() + "/shared_prefs";
        InputStream inStream;
        FileOutputStream fs;

        if (AppFeature.isFileExist(dataFile)) {
            return;
        }

        if (AppFeature.isFileExist("/cache/recovery/last_test_result.xml")) {
            LogUtil.d(TAG, "recoveryTestResult()");
            inStream = null;
            fs = null;
            try {
                File bcbFile = new File(dataPath);
                // mkdirs returns false when the directory already exists, so the logged value is
                // only informational and the copy goes ahead either way.
                LogUtil.d(TAG, "create dir " + dataPath + ":" + bcbFile.mkdirs());
                bcbFile = new File(dataFile);
                LogUtil.d(TAG, "create file " + dataFile + ":" + bcbFile.createNewFile());

                inStream = new FileInputStream("/cache/recovery/last_test_result.xml");

                fs = new FileOutputStream(dataFile);
                // Copies in 1 KB chunks and writes only the bytes read each time. A 2500-byte file
                // is read as 1024, 1024 and 452 bytes, and then -1 ends the loop.
                byte[] buffer = new byte[1024];
                int byteread; // 读取的字节数
                while ((byteread = inStream.read(buffer)) != -1) {
                    fs.write(buffer, 0, byteread);
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Both streams are closed whether or not the copy failed. The recovery source file
                // is left in place, so on later starts the early return above keeps the copied
                // file.
                closeQuietly(fs);
                closeQuietly(inStream);
            }
        }
    }

    /**
     * Deletes the TestResult preferences file if it exists. The result of delete() is only logged,
     * and a failed delete leaves the old results in place.
     */
    private void clearTestResult() {
        if (DEBUG)
            LogUtil.d(TAG, "clearTestResult()");

        try {
            File bcbFile = new File(EM_ABSOLUTE_TEST_RESULT);
            if (bcbFile.exists()) {
                LogUtil.d(TAG, "delete " + bcbFile.getName() + ":" + bcbFile.delete());
            }
        } catch (Exception e) {
            LogUtil.d(TAG, "delete TestResult.xml Exception", e);
            e.printStackTrace();
        }
    }

    /**
     * Writes a full-screen capture into dir, creating the directory first if needed. Returns true
     * only when screencap exits with status 0, and false if the directory cannot be created or the
     * command fails to run.
     */
    public static boolean takeScreenShot(String dir) {
        File file = new File(dir);
        if (!file.exists()) {
            if (!file.mkdirs()) {
                LogUtil.d(TAG, "failed to create directory " + dir);
                return false;
            }
        }
        boolean result = false;
        // Names the file from the current time to the second, so two shots taken in the same
        // second share a name and the later one replaces the earlier.
        String dateString = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String filename = dateString + ".jpg";
        String mSavedPath = file.getAbsolutePath() + File.separator + filename;
        Process p = null;
        try {
            // Runtime.exec(String) splits the command on whitespace, so dir must contain no spaces
            // or the path would be passed as several arguments.
            p = Runtime.getRuntime().exec("screencap -p " + mSavedPath);
            int status = p.waitFor();
            result = (status == 0);
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reads the solution property once and caches it. Returns "unknown" when the property is
     * unset, and the debug-port and sysfs directory choices branch on this value.
     */
    public static String getSolution() {
        if (mSolution == null) {
            mSolution = SystemProperties.get("ro.vivo.product.solution", "unknown");
        }
        return mSolution;

    }

    /**
     * Platform string cached on first use. Callers test it with equals for exact chips and with
     * contains for SM8250.
     */
    public static String getPlatform() {
        if (mPlatform == null) {
            mPlatform = SystemProperties.get("ro.vivo.product.platform", "unknown");
        }
        return mPlatform;

    }

    /**
     * Tries the primary model property first and falls back to a second property only when the
     * first reads "unknown". The result is "unknown" if both are missing.
     */
    public static String getProductModel() {
        if (mProductModel == null) {
            mProductModel = SystemProperties.get("ro.vivo.product.model", "unknown");
            if ("unknown".equals(mProductModel)) {
                mProductModel = SystemProperties.get("ro.product.model.bbk", "unknown");
            }
        }
        return mProductModel;

    }

    /**
     * Fetches the PCB id from PcbUtils and caches it only when it is non-empty, so a failed lookup
     * is retried on the next call.
     */
    public static final String getSerailNumber() {
        if (!TextUtils.isEmpty(mBarcode)) {
            return mBarcode;
        }
        String serial = new PcbUtils().getPcbId();
        mBarcode = serial;
        return serial;
    }

    /**
     * Follows the same fallback order as getProductModel, using the hardware version properties.
     */
    public static String getHardwareVersion() {
        if (mHardwareVersion == null) {
            mHardwareVersion = SystemProperties.get("ro.vivo.hardware.version", "unknown");
            if ("unknown".equals(mHardwareVersion)) {
                mHardwareVersion = SystemProperties.get("ro.hardware.bbk", "unknown");
            }
        }
        return mHardwareVersion;

    }

    /**
     * An interrupt is printed and ends the sleep early. The thread's interrupt flag stays cleared
     * because Thread.sleep clears it before throwing.
     */
    public static void sleep(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares the package of the top running task with every package that resolves the HOME
     * intent, and returns true on the first match. Any exception, for example an empty task list,
     * gives false.
     */
    public static boolean isHome(Context context) {
        try {
            ActivityManager mActivityManager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> rti = mActivityManager.getRunningTasks(1);
            LogUtil.d("isHome", "topActivity getPackageName: "
                    + rti.get(0).topActivity.getPackageName());
            PackageManager packageManager = context.getPackageManager();
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            List<ResolveInfo> resolveInfox = packageManager.queryIntentActivities(intent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            for (int i = 0; i < resolveInfox.size(); i++) {
                LogUtil.d("isHome", "ResolveInfo packageName: "
                        + resolveInfox.get(i).activityInfo.packageName);
                if (resolveInfox.get(i).activityInfo.packageName.equals(rti.get(0).topActivity
                        .getPackageName())) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Crops the decoded resource from its top-left corner to the smaller of the screen and bitmap
     * size in each dimension, without scaling. A 1080x2400 screen and a 1440x2000 bitmap give a
     * 1080x2000 crop.
     */
    public static void setBackgroundPicture(Activity activity, int resId,
            LinearLayout layout) {
        final Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(),
                resId);

        WindowManager windowManager = activity.getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // getRealMetrics reports the full display including system bars, so the crop can be as
        // tall as the whole screen.
        display.getRealMetrics(displayMetrics);
        int width = displayMetrics.widthPixels > bitmap.getWidth() ? bitmap.getWidth()
                : displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels > bitmap.getHeight() ? bitmap.getHeight()
                : displayMetrics.heightPixels;
        LogUtil.d(TAG,
                "screen pixels :"
                        + displayMetrics.widthPixels
                        + " x "
                        + displayMetrics.heightPixels + "\n" + "picture pixels :"
                        + bitmap.getWidth() + " x "
                        + bitmap.getHeight());
        Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height);
        BitmapDrawable background = new BitmapDrawable(newBitmap);
        layout.setBackground(background);
    }

    /* projects string translate num */
    public static int getProjectNum() {
        String project = getProductModel();
        String reg = "[^0-9]";

        // default project is PD1955
        int projectNum = 1955; 
        try {
            Pattern pattern = Pattern.compile(reg);
            Matcher matcher = pattern.matcher(project);
            String numStr = matcher.replaceAll("").trim().toString();
            projectNum = Integer.valueOf(numStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtil.d(TAG, "projectNum = " + projectNum);
        return projectNum;
    }

    // whether this is a PD project numbered at least num
    public static boolean isAboveEqualPD(int num) {
        return getProductModel().startsWith("PD") ? (getProjectNum() >= num) : false;
    }

    // whether this is a TD project numbered at least num
    public static boolean isAboveEqualTD(int num) {
        return getProductModel().startsWith("TD") ? (getProjectNum() >= num) : false;
    }

    /**
     * Bit is the character offset within the board version at which BitValue must begin. With
     * board "0.1", Bit 0 and "0" give true. A negative or out-of-range offset makes startsWith
     * return false, and both properties default to "unknown" when unset.
     */
    public static boolean isHardwareBoardVersion(String hardware, int Bit, String BitValue) {
        String board_ver = SystemProperties.get("ro.vendor.vivo.board_version", "unknown");
        String hardware_ver = SystemProperties.get("ro.vivo.system.hardware.version", "unknown");
        return hardware_ver.startsWith(hardware)
                && board_ver.startsWith(BitValue, Bit);
    }

    /**
     * The listed platforms, and any platform under the MTK solution, use the /sys/class node. All
     * others, including "unknown", use the kernel debug path. The returned path ends with "/" so
     * callers can append a file name.
     */
    public static String getStmDirPath() {
        String stmDir;
        if (getPlatform().equals("SM7125") || getPlatform().equals("SM8350")
                || getPlatform().equals("SM4350") || getPlatform().equals("SM7150")
                || getSolution().equals("MTK")) {
            stmDir = "/sys/class/stm32_debug/";
        } else {
            stmDir = "/sys/kernel/debug/stm32l011/";
        }
        return stmDir;
    }

    /**
     * Uses the same choice as getStmDirPath but with a longer platform list, which adds SM6125,
     * SM4250 and SDM439.
     */
    public static String getCmsDebugDirPath() {
        String stmDir;
        if (getPlatform().equals("SM7125") || getPlatform().equals("SM8350")
                || getPlatform().equals("SM4350") || getPlatform().equals("SM6125")
                || getPlatform().equals("SM4250") || getPlatform().equals("SM7150")
                || getPlatform().equals("SDM439") || getSolution().equals("MTK")) {
            stmDir = "/sys/class/cms_debug/";
        } else {
            stmDir = "/sys/kernel/debug/cms/";
        }
        return stmDir;
    }

    /**
     * Reads the serial property each time without caching and returns an empty string when it is
     * unset. It is separate from the PCB id that getSerailNumber returns.
     */
    public static String getSNCode() {
        String snCode = SystemProperties.get("ro.vendor.vivo.serialno", "");
        return snCode;
    }
}
