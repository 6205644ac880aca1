/*
 * Builds the list of verification items shown on this screen. It starts from the fixed key array
 * and removes each key whose feature the device lacks, judged by display support, system
 * properties, AppFeature flags, the platform solution string, installed apps, the product model
 * and file paths. Each remaining key becomes a VerifyItem carrying its display label, and the
 * finished array goes to the base class through setmDefaultItemString. Surviving items keep their
 * relative order from the array.
 */
package com.cymerio.engineermode.verifytest;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.SystemUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EngineerVerifyTest2 extends EngineerVerifyTestBase {
    public static final String TAG = "EngineerVerifyTest2";

    /**
     * Item keys in display order. Each key is also the lookup key into mVerifyStringTable for the
     * label shown to the user.
     */
    public static final String[] mTestItemString = {
            "flash_read_write_test", "quality_lcm_tests_key",
            "quality_tp_tests_key", "quality_camera_tests_key",
            "quality_interference_test_key", "quality_sensor_runintest_key",
            "quality_sensor_tests_key", "quality_lcm_size_test_key",
            "quality_wifi_and_bt_key", "quality_ageing_test_key",
            "quality_hands_free_echo_key", "quality_nfc_test_key",
            "quality_root_integrity_checky", "quality_set_valid_sim_key",
            "quality_dpdt_switch_key",
            "quality_sidekey_verify_key",
            "quality_color_temperature_key",
            "quality_reduce_SAR_key",
            "quality_adb_wifi_key",
            "quality_reset_reserve_oem_key",
            "quality_key_hit_test_key",
            "quality_mit_test_key",
            "quality_rfRes_detect_key",
            "qaulity_engineermode_5g_test_key",
            "quality_hot_start_tests_key",
            "quality_SAR_aide_test_key",
            "qaulity_fingerprint_engineer",
            "quality_battery_capacity_limitation",
            "linear_motor_life_test_key",
            "bad_screen_current",
            "quality_fingerprint_payment_tests",
            "quality_cmapi_st_type_test",
    };

    @Override
    public void onStart() {
        super.onStart();
        LogUtil.d(TAG, "onStart");
        // The list is rebuilt on every start, so checks such as installed apps and system
        // properties are evaluated again each time.
        getShowItems();
    }

    void getShowItems() {
        // The keys are copied into an ArrayList because the list from Arrays.asList is fixed-size,
        // and remove on it would throw UnsupportedOperationException.
        List<String> tempList = new ArrayList<String>(Arrays.asList(mTestItemString));
        if (!SystemUtil.isSupportMultiDisplay(mActivity)) {
            tempList.remove("quality_engineermode_reversed");
        }

        // Only the exact value "yes" keeps the item. The default "false" and any other value
        // remove it.
        if (!SystemUtil.getSystemProperty("persist.sys.bbkem", "false").equals("yes")) {
            tempList.remove("lcm_test");
        }
        if (!AppFeature.BBK_SPEAKER_RESDETECT_SUPPORT) {
            tempList.remove("quality_rfRes_detect_key");
        }
        if (AppFeature.BBK_NOT_SUPPRT_NFC) {
            tempList.remove("quality_nfc_test_key");
        }
        // This key is removed on every device, whatever the flags say.
        tempList.remove("qaulity_engineermode_5g_test_key");
        // Items tied to a platform solution are kept only when AppFeature.getSolution() returns
        // the matching string.
        if (!"QCOM".equals(AppFeature.getSolution())) {
            tempList.remove("quality_set_valid_sim_key");
            tempList.remove("quality_adb_wifi_key");
        }
        if (!AppFeature.getSolution().equals("MTK")) {
            tempList.remove("quality_hot_start_tests_key");
        }
        if ("SAMSUNG".equals(AppFeature.getSolution())) {
            tempList.remove("quality_wifi_and_bt_key");
        }
        if (!SystemUtil.isAppInstalled(getActivity(), "com.ndt.sidekey")) {
            tempList.remove("quality_sidekey_verify_key");
        }
        // The item is kept only when the product model string contains the given model code.
        if ( !AppFeature.getProductModel().contains("PD2056")) {
            tempList.remove("quality_cmapi_st_type_test");
        }
        // The item stays if either path exists. It is removed only when both are absent.
        if (!AppFeature.isFileExist("/sys/touchscreen/at_sensor_test")
                && !AppFeature.isFileExist("/system/app/RawDataTest/RawDataTest.apk")) {
            tempList.remove("bad_screen_current");
        }
        // The array is sized after all removals. For example, 32 keys with 4 removed gives 28
        // entries, filled in list order.
        VerifyItem[] mShowItem = new VerifyItem[tempList.size()];

        for( int i = 0; i < tempList.size(); i++) {
            mShowItem[i] = new VerifyItem();
            mShowItem[i].itemString = tempList.get(i);
            mShowItem[i].itemShowName = mVerifyStringTable.get(tempList.get(i));
            mShowItem[i].isHide = false;
        }
        // The base class receives the filtered array as the items to display.
        setmDefaultItemString(mShowItem);
    }

}
