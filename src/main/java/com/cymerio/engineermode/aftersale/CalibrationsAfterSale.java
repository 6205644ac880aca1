/*
 * Builds the list of after-sale calibration items that the screen shows. It copies a fixed master
 * array and drops each entry whose hardware feature flag, platform, model, installed package or
 * authorization says it does not apply. Items are only removed, so the shown list keeps the master
 * order. initItemList stores the filtered result in a static field, and onCreate hands that field
 * to the base class through setDefaultItemString. If initItemList has not run, onCreate passes the
 * full master array.
 */
package com.cymerio.engineermode.aftersale;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.EngineerTestBase;
import com.cymerio.engineermode.utils.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CalibrationsAfterSale extends EngineerTestBase {
    public static final String TAG = "CalibrationsTest";

    /**
     * Master list, and the display order follows it.
     */
    public static final String[] mTestItemString = {
            "light_sensor_cali",
            "dark_light_sensor_cali",
            "bright_light_sensor_cali",
            "top_light_sensor_cali",
            "infrared_calibration",
            "under_infrared_cali",
            "under_infrared_low_cali",
            "gsensor_calibration",
            "gyroscope_calibration",
            "gyroscope_ois_calibration",
            "flash_light_cali",
            "front_flash_light_cali",
            "f_double_camera_calibration",
            "b_double_camera_calibration",
            "camera_pop_calibration",
            "sidekey_cali_right",
            "smart_speaker_amplifier_cali",
            "smart_speaker_amplifier2_cali",
            "lcm_color_temp_cali",
            "udfp_calibration",

            "ccm_easy_refocus_cali",

            "tof_rgbd_simple_cali_aftermarket",
            "tof_linear_cali",
            "tof_linear_20cm_cali",
            "tof_planarity_cali",
            "tof_planarity_20cm_cali",
            "tof_rgbd_cali",

            "double_under_infrared_high_cali",
            "double_under_infrared_low_cali",
            "teles_cmera_cool_light_cali",

            "linear_motor_cali",
    };

    /**
     * Refers to the master array itself until initItemList replaces it, and it is static, so one
     * filtered list serves every instance.
     */
    public static String[] mShowItemString = mTestItemString;

    /**
     * Rebuilds the list from scratch on each call, so calling it again after mIsEMAuthorized or a
     * feature flag changes brings the tof entries back or drops them.
     */
    public static void initItemList(Context context) {
        mShowItemString = getShowItemString(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        LogUtil.d(TAG, "onCreate");

        setDefaultItemString(mShowItemString);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "onDestory");
    }

    /**
     * Copies into an ArrayList because the list from Arrays.asList has a fixed size and cannot
     * remove. List.remove(Object) drops the first match and does nothing when the value is absent,
     * so two branches removing the same entry (under_infrared_cali at both the single and the
     * double infrared steps) does no harm.
     */
    private static String[] getShowItemString(Context context) {
        List<String> arrayList = new ArrayList<>(Arrays.asList(mTestItemString));
        if (!AppFeature.BBK_DOUBLE_CAMERA){
            arrayList.remove("b_double_camera_calibration");
        }
        if (!AppFeature.BBK_FRONT_DOUBLE_CAMERA) {
            arrayList.remove("f_double_camera_calibration");
        }
        if (!AppFeature.BBK_GYROSCOPE_SUPPORT) {
            arrayList.remove("gyroscope_calibration");
        }
        if (!AppFeature.BBK_GYROSCOPE_OIS_SUPPORT) {
            arrayList.remove("gyroscope_ois_calibration");
        }
        if (!AppFeature.BBK_FLASH_LIGHT_CALI_SUPPORT) {
            arrayList.remove("flash_light_cali");
        }
        // Because && binds tighter than ||, the model and SDK test applies even when the flag is
        // on. On either listed model at API 25 (N_MR1) or later, the front flash item is dropped
        // regardless of the flag.
        if (!AppFeature.BBK_FRONT_FLASH_LIGHT_CALI_SUPPORT
                || (AppFeature.getProductModel().equals("PD1602") || AppFeature.getProductModel().equals("PD1603")) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 ) {
            arrayList.remove("front_flash_light_cali");
        }
        if(!AppFeature.BBK_SMART_SPEAKER_AMPLIFIER_CAL){
            arrayList.remove("smart_speaker_amplifier_cali");
        }
        if(!AppFeature.BBK_SUB_SMART_SPEAKER_AMPLIFIER_CAL){
            arrayList.remove("smart_speaker_amplifier2_cali");
        }

            // With an LCM light sensor, the dark/bright pair replaces light_sensor_cali.
            if (!AppFeature.BBK_LCM_LIGHT_SENSOR) {
                arrayList.remove("dark_light_sensor_cali");
                arrayList.remove("bright_light_sensor_cali");
            } else {
                arrayList.remove("light_sensor_cali");
            }
            // Runs outside any condition, so top_light_sensor_cali is never shown.
            arrayList.remove("top_light_sensor_cali");

        if (!AppFeature.BBK_CAMERA_POP_CLIB) {
            arrayList.remove("camera_pop_calibration");
        }

        if (!AppFeature.isFileExist("/system/app/ForceCaliTest/ForceCaliTest.apk")){
            arrayList.remove("sidekey_cali_right");
        }

        // After this step exactly one of infrared_calibration and under_infrared_cali can remain.
        if (AppFeature.BBK_UNDER_INFRARED) {
            arrayList.remove("infrared_calibration");
        } else {
            arrayList.remove("under_infrared_cali");
        }

        // A later step may drop under_infrared_low_cali again, which the no-op remove tolerates.
        if (AppFeature.BBK_DOUBLE_UNDER_INFRARED) {
            arrayList.remove("under_infrared_cali");
            arrayList.remove("under_infrared_low_cali");
        } else {
            arrayList.remove("double_under_infrared_high_cali");
            arrayList.remove("double_under_infrared_low_cali");
        }

        // On single-screen devices lcm_color_temp_cali always goes. The inner branches differ only
        // in that devices outside the listed platform and models also lose
        // under_infrared_low_cali.
        if (AppFeature.BBK_DOUBLE_LCM) {
            //double screen devices keep the lcm colour temperature calibration
        } else {
            if(AppFeature.getPlatform().equals("SM6150") || AppFeature.getProductModel().contains("PD1829") || AppFeature.getProductModel().contains("PD1836")) {
                arrayList.remove("lcm_color_temp_cali");
            } else {
                arrayList.remove("lcm_color_temp_cali");
                arrayList.remove("under_infrared_low_cali");
            }
        }

        // Only these five tof items depend on support and authorization;
        // tof_rgbd_simple_cali_aftermarket and ccm_easy_refocus_cali are never filtered by this
        // method.
        if(!AppFeature.BBK_CAMERA_TOF_SUPPORT || !mIsEMAuthorized) {
            arrayList.remove("tof_linear_cali");
            arrayList.remove("tof_linear_20cm_cali");
            arrayList.remove("tof_planarity_cali");
            arrayList.remove("tof_planarity_20cm_cali");
            arrayList.remove("tof_rgbd_cali");
        }

        if (!AppFeature.BBK_TELES_CAMERA_TRANSPARENT_BLOCK) {
            arrayList.remove("teles_cmera_cool_light_cali");
        }

        if (!AppFeature.BBK_LINEAR_MOTOR_SUPPORT) {
            arrayList.remove("linear_motor_cali");
        }

        LogUtil.d(TAG, "arrayList: " + arrayList);
        // The array is sized exactly to the remaining count, so toArray fills it rather than
        // allocating another.
        String[] itemString = arrayList.toArray(new String[arrayList.size()]);
        return itemString;
    }

}
