/*
 * Builds the test menu for this engineer-mode screen from a master list of string keys. A static
 * filter then removes every key the current device cannot run. The filter checks AppFeature flags,
 * product model and platform strings, file existence, and the camera, fingerprint, USB, NFC and
 * touchscreen helpers. initItemList stores the filtered array in the shared static
 * mShowItemString. onCreate hands whatever that field holds at that moment to
 * setDefaultItemString. So initItemList must run before the activity is created, or the full
 * unfiltered list is shown.
 */
package com.cymerio.engineermode;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemProperties;

import com.cymerio.engineermode.camera.CameraUtil;
import com.cymerio.engineermode.fingerprint.FingerPrintUtil;
import com.cymerio.engineermode.nfc.NfcUtil;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.UsbUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Screen whose only own logic is choosing which item keys to hand to the base class; lifecycle
 * handling beyond that is delegated to EngineerTestBase.
 */
public class EngineerTest2 extends EngineerTestBase {

    public static final String TAG = "EngineerTest2";

    /**
     * Master list in display order: filtering only removes entries, and ArrayList keeps the
     * relative order of the survivors. The trailing numeric comments are zero-based indexes into
     * this unfiltered array; for example gyroscope follows ten entries, so it sits at index 10.
     * Those indexes no longer hold once entries are filtered out.
     */
    public static final String[] mTestItemString = {
            "calibrations_test",
            "items_camera",
            "sim1_btb_test",
            "sim2_btb_test",
            "tf_btb_test",
            "light_sensor",
            "light_sensor_leak",
            "dark_light_sensor",
            "bright_light_sensor",
            "gsensor",
            "gyroscope",//10
            "gyroscope_ois",
            "gyroscope_ois_b",
            "infrared",
            "touch_infrared",
            "under_infrared_test",
            "under_infrared_low_test",
            "electronic_compass",
            "electronic_compass_2",
            "double_under_infrared_high_test",
            "double_under_infrared_low_test",
            "sar_test",
            "gsensor_rotate",
            "senor_barometer_test",
            "bad_screen",
            "multi_rate_bad_screen",
            "fan_test",
            "virtual_key",
            "hand_write",
            "auto_hand_write_full_test",
            "back_light_setting",
            "high_rate_shadow_test",
            "wakeup",
            "lcm_noise",
            "lcm_color_temp_test",
            "music",
            "simulate_call",
            "simulate_call2",
            "fm",
            "hifi",
            "sound_recoder",
            "electric_sound",
            "main_echo",
            "sub_echo",
            "main_air_tightness_test",
            "sub_air_tightness_test",
            "third_air_tightness_test",
            "multi_mic_echo",// 47
            "double_speaker",
            "film",
            "ultra_sound_test",
            "ultra_sound_submic_test",
            "ultra_sound_shake_test",
            "camera_rear_macro_test",
            "camera_rear_tele_test",
            "camera_rear_toz_test",// 55
            "back_camera_sub_leak",
            "camera_ois_test",
            "double_flashlight",
            "camera_pop_fluency_test",// 59
            "camera_pop_test",// 60
            "camera_pop_rc_test",
            "front_camera_light_leak_test",
            "front_camera_sub_leak_test",
            "fingerprint_test",
            "fingerquality_test",
            "card_slot",
            "tfinout_test",
            "siminout_test",
            "esim_test",
            "otg_test",
            "typec_display_port",
            "ultrasonic_fp_test",
            "udfp_calibration",
            "udfp_spi",
            "udfp_snr",
            "electric_torch_test",
            "front_double_fill_light",
            "sidekey_self_check",
            "sidekey_test_right",
            "button",
            "button2",
            "cool_light",
            "nfc_uicc_check",// 83
            "nfc_cplc_check",// 84
            "nfc_lpcd_check",// 85
            "nfc_test",
            "AI_test",//87
            "lcm_refresh_rate_test", //88
            "tof_ir_brightness_test",// 89
            "tof_ir_resolution",// 90
            "tof_depth_test_near",
            "tof_depth_test_far",
            "tof_depth_linear_test",// 93
            "tof_preheat", // 94
            "tof_preheat_lock",
            "cct_test", // 96
            "laser_focus_10cm_precision_test_TMF8801",
            "laser_focus_60cm_precision_test_TMF8801",
            "laser_focus_10cm_precision_test_VL53L3",
            "laser_focus_60cm_precision_test_VL53L3",//100
            "f_double_camera",
            "b_double_camera",// 102
            "cam_r_main_tele_virt_test",
            "cam_r_wide_tele_test",//104
            "cam_r_main_rtb_virt_test",
            "cam_r_main_wide_virt_test",
            "cam_r_main_peri_virt_test",//107
            "cam_f_main_wide_virt_test",//108
            "cam_r_tele_peri_fuse_test",
            "cam_r_tele_toz_virt_test",
            "cam_f_main_awb_check_3100k",
            "cam_f_main_awb_check_5100k",
            "cam_f_main_lcs_check_5100k",
            "sbu_voltage_test",//114
            "ktv_sound",
            "left_speaker",
            "right_speaker",
            "smart_amplifier_mtp_restore",

    };

    /**
     * Starts out as the same array object as mTestItemString, so before initItemList runs, every
     * key in the master list is shown; initItemList replaces it with a newly built array.
     */
    public static String[] mShowItemString = mTestItemString;

    /**
     * Recomputes the filtered list on every call, so flags, files and helper results are read at
     * call time; the context is needed by the fingerprint checks.
     */
    public static void initItemList(Context context) {
        mShowItemString = getShowItemString(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtil.d(TAG, "onCreate");

        // Passes the list as it stands now; a later initItemList call does not change what this
        // instance already received.
        setDefaultItemString(mShowItemString);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Runs a fixed sequence of independent remove steps over a mutable copy of the master list.
     * Some later steps test contains() on keys an earlier step may already have removed, so moving
     * steps around can change the result. The method returns a new array and leaves
     * mTestItemString untouched.
     */
    private static String[] getShowItemString(Context context) {
        // Arrays.asList returns a fixed-size view backed by the master array, whose remove would
        // throw UnsupportedOperationException; copying into an ArrayList allows removal and keeps
        // the master array unchanged.
        List<String> tempList = Arrays.asList(mTestItemString);
        List<String> arrayList = new ArrayList<String>(tempList);

        if (!AppFeature.BBK_BARAMETER_SUPPORT) {
            // remove(Object) drops only the first matching entry and simply returns false when the
            // key is absent, so every removal here is harmless to repeat or to aim at a missing
            // key.
            arrayList.remove("senor_barometer_test");
        }
        // equals needs an exact model match, while the contains and startsWith checks further down
        // also match longer model strings that include the given text.
        if (!AppFeature.getProductModel().equals("EXP1933")) {
            arrayList.remove("cam_f_main_awb_check_3100k");
            arrayList.remove("cam_f_main_awb_check_5100k");
            arrayList.remove("cam_f_main_lcs_check_5100k");
        }
        if (!AppFeature.BBK_GYROSCOPE_SUPPORT) {
            arrayList.remove("gyroscope");
        }
        if (!AppFeature.getProductModel().equals("PD1829")) {
            arrayList.remove("charge_test");
        }
        // third_air_tightness_test survives only when both BBK_MULTI_MIC_ECHO_SUPPORT and
        // BBK_THIRD_MIC_ECHO_SUPPORT are set, and the next step still drops it for any model
        // containing PD2049.
        if (!AppFeature.BBK_MULTI_MIC_ECHO_SUPPORT) {
            arrayList.remove("third_air_tightness_test");
        } else if (!AppFeature.BBK_THIRD_MIC_ECHO_SUPPORT) {
            arrayList.remove("third_air_tightness_test");
        }
        if (arrayList.contains("third_air_tightness_test") && AppFeature.getProductModel().contains("PD2049")) {
            arrayList.remove("third_air_tightness_test");
        }
        arrayList.remove("black_hair");
        if (!AppFeature.BBK_ELECTRONIC_COMPASS_SUPPORT) {
            arrayList.remove("electronic_compass");
        }
        if (!AppFeature.BBK_ELECTRONIC_COMPASS_2_SUPPORT) {
            arrayList.remove("electronic_compass_2");
        }
        // bad_screen stays if either of the two files exists; it is dropped only when both are
        // absent.
        if (!AppFeature.isFileExist("/sys/touchscreen/at_sensor_test") &&
                !AppFeature.isFileExist("/system/app/RawDataTest/RawDataTest.apk")) {
            arrayList.remove("bad_screen");
        }
        if (!AppFeature.BBK_FAN_TEST_SUPPORT) {
            arrayList.remove("fan_test");
        }
        if (!AppFeature.isFileExist("/sys/touchscreen/virtual_key/key_sensor_test")) {
            arrayList.remove("virtual_key");
        }
        // cool_light is kept only on models whose name contains one of these three strings.
        if (!AppFeature.getProductModel().contains("PD1824") &&
                !AppFeature.getProductModel().contains("PD1916") &&
                !AppFeature.getProductModel().contains("PD1922")) {
            arrayList.remove("cool_light");
        }
        if (!AppFeature.BBK_BUTTON_2) {
            arrayList.remove("button2");
        }
        if (!AppFeature.BBK_TF_BTB_SUPPORT) {
            arrayList.remove("tf_btb_test");
        }
        // One flag governs three display items: the shadow test, the refresh-rate test and the
        // multi-rate bad-screen test.
        if (!AppFeature.BBK_SUPPORT_HIGH_RATE) {
            arrayList.remove("high_rate_shadow_test");
            arrayList.remove("lcm_refresh_rate_test");
            arrayList.remove("multi_rate_bad_screen");
        }
        if (!AppFeature.BBK_AI_KEY) {
            arrayList.remove("AI_test");
        }
        // lcm_color_temp_test stays when the flag is set or the model contains either listed
        // string.
        if (!AppFeature.BBK_DOUBLE_LCM &&
                !AppFeature.getProductModel().contains("PD2049") &&
                !AppFeature.getProductModel().contains("PD2056")) {
            arrayList.remove("lcm_color_temp_test");
        }
        if (!AppFeature.BBK_FM_SUPPORT) {
            arrayList.remove("fm");
        }
        if (!AppFeature.BBK_HIFI_SUPPORT) {
            arrayList.remove("hifi");
        }
        if (!AppFeature.BBK_SUBECHO_TEST) {
            arrayList.remove("sub_echo");
            arrayList.remove("sub_air_tightness_test");
        }
        if (!AppFeature.BBK_MULTI_MIC_ECHO_SUPPORT) {
            arrayList.remove("multi_mic_echo");
        }
        if (AppFeature.getProductModel().startsWith("PD2044") ||
            AppFeature.getProductModel().startsWith("PD2050")) {
            arrayList.remove("main_air_tightness_test");
        }
        if (!AppFeature.getProductModel().equals("PD1612") &&
                !AppFeature.getProductModel().equals("PD1616") &&
                !AppFeature.getProductModel().equals("PD1624")) {
            arrayList.remove("smart_amplifier_mtp_restore");
        }
        if (!AppFeature.BBK_LEFT_SPEAKER_SUPPORT) {
            arrayList.remove("left_speaker");
        }
        if (!AppFeature.BBK_RIGHT_SPEAKER_SUPPORT) {
            arrayList.remove("right_speaker");
        }
        if (!AppFeature.BBK_MULTI_SPEAKER_RECEIVER_SUPPORT) {
            arrayList.remove("simulate_call2");
        }
        if (!AppFeature.BBK_KTV_SOUND_SUPPORT) {
            arrayList.remove("ktv_sound");
        }
        if (!AppFeature.getProductModel().equals("PD1619")) {
            // for double speaker support
            arrayList.remove("double_speaker");
        }
        // isSupportCamera gets false for each rear-named key and true for the front-named keys
        // further down.
        if (!CameraUtil.isSupportCamera(false, "Wide")) {
            arrayList.remove("back_camera_sub_leak");
        }
        // The macro test stays when either a Macro camera or micro-distance support is reported.
        if (!CameraUtil.isSupportCamera(false, "Macro") &&
                !CameraUtil.isMicroDistanceSupport()) {
            arrayList.remove("camera_rear_macro_test");
        }
        if (!CameraUtil.isSupportCamera(false, "Tele")) {
            arrayList.remove("camera_rear_tele_test");
        }
        // Unlike camera_rear_tele_test just above, this virtual test can survive without a Tele
        // camera if CAM_REAR_MAIN_TELE_VIRT_SUPPORT is set.
        if (!CameraUtil.isSupportCamera(false, "Tele") &&
                !AppFeature.CAM_REAR_MAIN_TELE_VIRT_SUPPORT) {
            arrayList.remove("cam_r_main_tele_virt_test");
        }
        if (!CameraUtil.isSupportCamera(false, "TeleOpticalZoom")) {
            arrayList.remove("camera_rear_toz_test");
        }
        // The tele/optical-zoom virtual test needs both cameras, so losing either one removes it.
        if (!CameraUtil.isSupportCamera(false, "TeleOpticalZoom") ||
                !CameraUtil.isSupportCamera(false, "Tele")) {
            arrayList.remove("cam_r_tele_toz_virt_test");
        }
        // On models containing PD1931, when both the tele and the macro test remain, only the
        // macro test is kept.
        if (arrayList.contains("camera_rear_tele_test") && AppFeature.getProductModel().contains("PD1931")) {
            if (arrayList.contains("camera_rear_macro_test")) {
                arrayList.remove("camera_rear_tele_test");
            }
        }
        if (!CameraUtil.isSupportCamera(false, "Tele") ||
                !CameraUtil.isSupportCamera(false, "Periscope")) {
            arrayList.remove("cam_r_tele_peri_fuse_test");
        }
        // && binds tighter than ||, so this reads ((no RTBOnly and no Wide) or PD≥1955 or TD≥1909)
        // and model not exactly PD1730G. Example: with a Wide camera and isAboveEqualPD(1955)
        // true, b_double_camera is removed, unless the model is PD1730G.
        if ((!CameraUtil.isSupportCamera(false, "RTBOnly") &&
                !CameraUtil.isSupportCamera(false, "Wide") ||
                AppFeature.isAboveEqualPD(1955) ||
                AppFeature.isAboveEqualTD(1909)) && !AppFeature.getProductModel().equals("PD1730G")) {
            arrayList.remove("b_double_camera");
        }
        // Mirror of the step above: the test is kept only with a Wide camera and PD≥1955 or
        // TD≥1909. A Wide-camera device therefore gets b_double_camera on older boards and this
        // virtual test on newer ones, with PD1730G as the one case that can show both.
        if (!CameraUtil.isSupportCamera(false, "Wide") ||
                !AppFeature.isAboveEqualPD(1955) && !AppFeature.isAboveEqualTD(1909)) {
            arrayList.remove("cam_r_main_wide_virt_test");
        }
        // The newer-board test can still be switched off per device by this flag, even after
        // passing the camera and board checks.
        if (arrayList.contains("cam_r_main_wide_virt_test") && AppFeature.BBK_REAR_MAIN_WIDE_VIRT_UNSUPPORT) {
            arrayList.remove("cam_r_main_wide_virt_test");
        }
        // Kept only when isHardwareBoardVersion returns true for exactly these arguments.
        if (!AppFeature.isHardwareBoardVersion("PD2024", 0, "0")) {
            arrayList.remove("cam_r_main_peri_virt_test");
        }
        // Same newer-board pattern as the main/wide virtual test, but keyed on the RTBOnly camera,
        // with its own opt-out flag just below.
        if (!CameraUtil.isSupportCamera(false, "RTBOnly") ||
                !AppFeature.isAboveEqualPD(1955) && !AppFeature.isAboveEqualTD(1909)) {
            arrayList.remove("cam_r_main_rtb_virt_test");
        }
        if (arrayList.contains("cam_r_main_rtb_virt_test") && AppFeature.BBK_REAR_MAIN_RTB_VIRT_UNSUPPORT) {
            arrayList.remove("cam_r_main_rtb_virt_test");
        }
        // The wide/tele test needs both cameras and is then still excluded for the listed models
        // and platforms. The SM7250 exclusion is lifted only for models containing PD2005.
        if (!CameraUtil.isSupportCamera(false, "Wide") ||
                !CameraUtil.isSupportCamera(false, "Tele") ||
                AppFeature.getProductModel().contains("PD2024") ||
                (AppFeature.getPlatform().equals("SM7250") && !AppFeature.getProductModel().contains("PD2005")) ||
                AppFeature.getProductModel().contains("PD2006F_EX") ||
                AppFeature.getPlatform().equals("ERD9815") ||
                AppFeature.getProductModel().contains("PD2049") ||
                AppFeature.getProductModel().contains("PD2056")) {
            arrayList.remove("cam_r_wide_tele_test");
        }
        // This can remove back_camera_sub_leak even when a Wide camera kept it earlier.
        if (AppFeature.getProductModel().equals("TD1901") ||
                "SDM439".equals(AppFeature.getPlatform()) ||
                AppFeature.getProductModel().contains("PD1831") ||
                AppFeature.getProductModel().contains("PD1824")) {
            arrayList.remove("back_camera_sub_leak");
        }
        if (!AppFeature.getProductModel().contains("PD1820")) {
            arrayList.remove("back_camera_sub_light");
        }
        // The OIS test stays when either a Periscope camera is present or BBK_CAMERA_OIS_SUPPORT
        // is set.
        if (!CameraUtil.isSupportCamera(false, "Periscope") &&
                !AppFeature.BBK_CAMERA_OIS_SUPPORT) {
            arrayList.remove("camera_ois_test");
        }
        // front_camera_sub_leak_test needs both this flag and a front Wide camera, checked in the
        // next step.
        if (!AppFeature.BBK_FRONT_CAMERA_UNDER_SCREEN) {
            arrayList.remove("front_camera_light_leak_test");
            arrayList.remove("front_camera_sub_leak_test");
        }
        if (!CameraUtil.isSupportCamera(true, "Wide")) {
            arrayList.remove("front_camera_sub_leak_test");
        }
        if (!TouchScreenTest.isSupportTest("lcm_noise")) {
            arrayList.remove("lcm_noise");
        }
        // Exactly one of double_flashlight and electric_torch_test remains, chosen by this flag.
        if (!AppFeature.BBK_DOUBLE_FLASH_LIGHT) {
            arrayList.remove("double_flashlight");
        } else {
            arrayList.remove("electric_torch_test");
        }
        // All three pop-up camera tests share this single motor-type condition and are removed
        // together.
        if (CameraUtil.getCamMotorType() != 1) {
            arrayList.remove("camera_pop_fluency_test");
            arrayList.remove("camera_pop_test");
            arrayList.remove("camera_pop_rc_test");
        }
        if (!FingerPrintUtil.isSupportOpticalFp(context)) {
            arrayList.remove("udfp_calibration");
            arrayList.remove("udfp_snr");
            arrayList.remove("udfp_spi");
        }
        // fingerprint_test stays if a capacitive or a side sensor is reported. fingerquality_test
        // also needs getCapacitiveFpType to return "fpc", and that check runs even when only a
        // side sensor is present.
        if (!FingerPrintUtil.isSupportCapacitiveFp(context)
                && !FingerPrintUtil.isSupportSideFp(context)) {
            arrayList.remove("fingerprint_test");
            arrayList.remove("fingerquality_test");
        } else {
            if (!FingerPrintUtil.getCapacitiveFpType().equals("fpc")) {
                LogUtil.d(TAG, "getCapacitiveFpType");
                arrayList.remove("fingerquality_test");
            }
        }
        if (!AppFeature.BBK_ULTRA_FP_SUPPORT) {
            arrayList.remove("ultrasonic_fp_test");
        }
        // card_slot and siminout_test share this one file check, while tfinout_test depends on a
        // separate hotplug flag below.
        if (!AppFeature.isFileExist("/sys/devs_list/card_slot_inserted_check")) {
            arrayList.remove("card_slot");
            arrayList.remove("siminout_test");
        }
        if (!AppFeature.BBK_ESIM_SUPPORT) {
            arrayList.remove("esim_test");
        }
        if (!AppFeature.BBK_SDCARD_HOTPLUG_SUPPORT) {
            arrayList.remove("tfinout_test");
        }
        // otg_test is kept if USB OTG is reported, if the platform is SDM845, or if the model
        // contains both PD1928 and F_EX.
        if (!UsbUtil.haveUsbOtg()) {
            String product = AppFeature.getProductModel();
            if (!"SDM845".equals(AppFeature.getPlatform()) &&
                    !(product.contains("PD1928") && product.contains("F_EX"))) {
                arrayList.remove("otg_test");
            }
        }
        if (!AppFeature.BBK_DISPLAY_PORT_SUPPORT) {
            arrayList.remove("typec_display_port");
        }
        // nfc_uicc_check goes with nfc_test when NFC is unsupported, while nfc_cplc_check is
        // decided independently by isCplcSupport.
        if (!com.cymerio.engineermode.nfc.NfcUtil.isNfcSupport()) {
            arrayList.remove("nfc_test");
            arrayList.remove("nfc_uicc_check");
        }
        if (!com.cymerio.engineermode.nfc.NfcUtil.isCplcSupport()) {
            arrayList.remove("nfc_cplc_check");
        }
        // Both property names are read with an empty default, so an unset property never matches
        // the chip-type checks below.
        String chipTypeOld = SystemProperties.get("persist.vivo.nfc.chip.type", "");
        String chipTypeNew = SystemProperties.get("persist.vendor.vivo.nfc.chip.type", "");
        // The empty branch means keep: nfc_lpcd_check survives only when either property names an
        // SN100 or SN110 chip and NFC is supported; every other case removes it.
        if ((chipTypeOld.contains("SN100") || chipTypeNew.contains("SN100") ||
            chipTypeOld.contains("SN110") || chipTypeNew.contains("SN110")) &&
            com.cymerio.engineermode.nfc.NfcUtil.isNfcSupport()) {
        } else {
            arrayList.remove("nfc_lpcd_check");
        }

        // The device shows either the single light_sensor test or the dark/bright pair, never
        // both.
        if (!AppFeature.BBK_LCM_LIGHT_SENSOR) {
            arrayList.remove("dark_light_sensor");
            arrayList.remove("bright_light_sensor");
        } else {
            arrayList.remove("light_sensor");
        }
        if (!AppFeature.BBK_LIGHT_SENSOR_LEAK) {
            arrayList.remove("light_sensor_leak");
        }
        if (!AppFeature.BBK_INFRARED_NEAR) {
            arrayList.remove("infrared");
        }
        if (!AppFeature.BBK_UNDER_INFRARED) {
            arrayList.remove("under_infrared_test");
        }
        if (!AppFeature.BBK_UNDER_INFRARED_LOW) {
            arrayList.remove("under_infrared_low_test");
        }
        // The high and low double under-infrared tests are removed together under one flag.
        if (!AppFeature.BBK_DOUBLE_UNDER_INFRARED) {
            arrayList.remove("double_under_infrared_high_test");
            arrayList.remove("double_under_infrared_low_test");
        }
        if (!AppFeature.BBK_TOUCH_INFRARED) {
            arrayList.remove("touch_infrared");
        }
        arrayList.remove("top_light_sensor");

        // Both side-key tests depend on the presence of this one APK.
        if (!AppFeature.isFileExist("/system/app/ForceCaliTest/ForceCaliTest.apk")) {
            arrayList.remove("sidekey_test_right");
            arrayList.remove("sidekey_self_check");
        }

        // Without a Tof camera every ToF test is removed, including the preheat and preheat-lock
        // items.
        if (!CameraUtil.isSupportCamera(false, "Tof")) {
            arrayList.remove("tof_ir_brightness_test");
            arrayList.remove("tof_ir_resolution");
            arrayList.remove("tof_depth_test_near");
            arrayList.remove("tof_depth_test_far");
            arrayList.remove("tof_depth_linear_test");
            arrayList.remove("tof_preheat");
            arrayList.remove("tof_preheat_lock");
        }
        if (!AppFeature.BBK_ULTRA_SOUND_SUPPORT) {
            arrayList.remove("ultra_sound_test");
            arrayList.remove("ultra_sound_submic_test");
            arrayList.remove("ultra_sound_shake_test");
        }
        // On the SAMSUNG solution, at most ultra_sound_test remains, and only when
        // BBK_ULTRA_SOUND_SUPPORT kept it.
        if (AppFeature.getSolution().equals("SAMSUNG")) {
            arrayList.remove("ultra_sound_submic_test");
            arrayList.remove("ultra_sound_shake_test");
        }
        if (!AppFeature.BBK_SENSOR_SAR_REDUCE) {
            arrayList.remove("sar_test");
        }
        if (!AppFeature.BBK_SIM_TEST_SUPPORT) {
            arrayList.remove("sim1_btb_test");
            arrayList.remove("sim2_btb_test");
        }
        // Same precedence as the rear check: (no front RTBOnly and no front Wide) or PD≥1969 or
        // TD≥1910. Unlike the rear version, there is no model exception.
        if (!CameraUtil.isSupportCamera(true, "RTBOnly") &&
                !CameraUtil.isSupportCamera(true, "Wide") ||
                AppFeature.isAboveEqualPD(1969) ||
                AppFeature.isAboveEqualTD(1910)) {
            arrayList.remove("f_double_camera");
        }
        // Kept only with a front Wide camera on PD≥1969 or TD≥1910 boards, so for those devices it
        // takes the place of f_double_camera.
        if (!CameraUtil.isSupportCamera(true, "Wide") ||
                !AppFeature.isAboveEqualPD(1969) && !AppFeature.isAboveEqualTD(1910)) {
            arrayList.remove("cam_f_main_wide_virt_test");
        }
        if (arrayList.contains("cam_f_main_wide_virt_test") && AppFeature.BBK_FRONT_MAIN_WIDE_VIRT_UNSUPPORT) {
            arrayList.remove("cam_f_main_wide_virt_test");
        }
        if (!AppFeature.BBK_CCT_SUPPORT) {
            arrayList.remove("cct_test");
        }
        if (!AppFeature.BBK_LASER_VL53L3_SUPPORT) {
            arrayList.remove("laser_focus_10cm_precision_test_VL53L3");
            arrayList.remove("laser_focus_60cm_precision_test_VL53L3");
        }
        if (!AppFeature.BBK_LASER_TMF8801_SUPPORT) {
            arrayList.remove("laser_focus_10cm_precision_test_TMF8801");
            arrayList.remove("laser_focus_60cm_precision_test_TMF8801");
        }
        if (!AppFeature.BBK_SBU_VOLTAGE_TEST_SUPPORT) {
            arrayList.remove("sbu_voltage_test");
        }
        if (!AppFeature.BBK_GYROSCOPE_OIS_SUPPORT) {
            arrayList.remove("gyroscope_ois");
        }
        if (!AppFeature.BBK_GYROSCOPE_OIS_B_SUPPORT) {
            arrayList.remove("gyroscope_ois_b");
        }

        boolean bHideAtTestItem = AppFeature.BBK_HIDE_AT_TEST_ITEM;
        if(!AppFeature.BBK_DOUBLE_FRONT_FILL_LIGHT){
            arrayList.remove("front_double_fill_light");
        }
        // Logs the final filtered list, which shows which keys survived on the running device.
        LogUtil.d(TAG, "arrayList " + arrayList);
        // toArray fills the array sized to the list and returns it. The result is a new array, so
        // later changes to it do not touch mTestItemString.
        String[] mItemString = arrayList.toArray(new String[arrayList.size()]);

        return mItemString;
    }

}
