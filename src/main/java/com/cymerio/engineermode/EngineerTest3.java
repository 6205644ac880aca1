/*
 * Builds the list of test item keys shown on the third engineer-test tab. initItemList copies the
 * fixed master array and strips items the device cannot run, judged by platform solution, USB OTG
 * support, a display sysfs node, camera motor type, ToF camera support, feature flags and the
 * persist.sys.factory.mode property. The result replaces the static mShowItemString, which
 * onCreate hands to the base class and EngineerTestList also reads when building its combined
 * list. Until initItemList runs, mShowItemString is the full unfiltered array.
 */
package com.cymerio.engineermode;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemProperties;

import com.cymerio.engineermode.camera.CameraUtil;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.SystemUtil;
import com.cymerio.engineermode.utils.UsbUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EngineerTest3 extends EngineerTestBase {
    public final static String TAG = "EngineerTest3";
    /**
     * Master order of item keys; filtering only removes entries, so shown items keep this relative
     * order.
     */
    public static final String[] mTestItemString = new String[]{"show_test_record", "go_back_home","debug_log_switch",
            "Quick_sampling", "virtual_sim1", "diag_socket","diag_socket_5g" ,"startQrcode_bssid","lcm_configure_rate_test", "updatesw",
            "update_sw_productline", "otg_update_sw", "otg_data_copy", "otg_oem_copy", "restore","virtual_sim2","lcm_color_temp_picture","imei",
            "set_language","volt_current", "ps_wave_test", "als_wave_test","speaker_thd_test","diff_db_sound_test", "gravity_direction_test",
            "lcm_verify_test", "lcm_display_mode_test", "engineer_debug", "tof_depth_data_collect_near",
            "tof_depth_data_collect_far", "tof_rgbd_angle_test", "tof_rgbd_simple_cali_aftermarket", "tof_reset_check_aftermarket",
            "camera_material_code", "rotary_camera_test", "items_analyze", "items_after_sale", "open_camera_eeprom_permission",
            "close_camera_eeprom_permission", "items_engineer_debug"};
    public static String[] mShowItemString = mTestItemString;

    /**
     * Must run before onCreate for filtering to take effect, since onCreate only reads the static
     * field.
     */
    public static void initItemList(Context context) {
        mShowItemString = getShowItemString(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d(TAG, "onCreate");
        // Passes whichever array the static field holds when the page is created, filtered or not.
        setDefaultItemString(mShowItemString);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private static String[] getShowItemString(Context context) {
        String productModel = SystemUtil.getProductModel();
        List<String> tempList = Arrays.asList(mTestItemString);
        // Arrays.asList returns a fixed-size view whose remove throws
        // UnsupportedOperationException, so the keys are copied into an ArrayList first;
        // List.remove(Object) drops the first equal element and leaves the list unchanged when the
        // key is absent.
        List<String> arrayList = new ArrayList<String>(tempList);
        // MTK 平台没有的功能
        if ("MTK".equals(AppFeature.getSolution())) {
            arrayList.remove("virtual_sim1");
            arrayList.remove("virtual_sim2");
            arrayList.remove("engineer_debug");
        }
        // 不显示 atcid_socket 功能
        arrayList.remove("atcid_socket");

        if (!UsbUtil.haveUsbOtg()) {
            arrayList.remove("otg_update_sw");
            arrayList.remove("otg_data_copy");
            arrayList.remove("otg_oem_copy");
        }
        // Substring match, so any model string containing either code keeps the item.
        if (!(productModel.contains("PD1814") || productModel.contains("PD1813"))) {
            arrayList.remove("camera_remosaic_test");
        }
        // 当前手机支持显示模式
        if (!AppFeature.isFileExist("/sys/lcm/oled_hbm")) {
            arrayList.remove("lcm_display_mode_test");
        }
        // Only motor type 2 keeps the rotary camera test; every other value returned removes it.
        if (CameraUtil.getCamMotorType() != 2) {
            arrayList.remove("rotary_camera_test");
        }

        if (!CameraUtil.isSupportCamera(false, "Tof")) {
            arrayList.remove("tof_depth_data_collect_near");
            arrayList.remove("tof_depth_data_collect_far");
            arrayList.remove("tof_rgbd_angle_test");
            arrayList.remove("tof_rgbd_simple_cali_aftermarket");
            arrayList.remove("tof_reset_check_aftermarket");
        }
        // The item stays when either the double-LCM flag is true or the model contains PD2056.
        if(!AppFeature.BBK_DOUBLE_LCM && !AppFeature.getProductModel().contains("PD2056")){
            arrayList.remove("lcm_color_temp_picture");
        }
        // Together with the check further down, diag_socket_5g survives only when 5G diag socket
        // support is on and the 4G-along-with-5G flag is off.
        if(!AppFeature.BBK_5G_DIAG_SOCKET_SUPPORT) {
            arrayList.remove("diag_socket_5g");
        }
        // The property defaults to "no" when unset, so show_test_record appears only when factory
        // mode is set to some other value.
        if ("no".equals(SystemProperties.get("persist.sys.factory.mode", "no"))) {
            arrayList.remove("show_test_record");
        }
        if(AppFeature.BBK_4G_DIAG_ALONG_WITH_5G_DIAG){
            arrayList.remove("diag_socket_5g");
        }
        if ("no".equals(SystemProperties.get("persist.sys.factory.mode", "no"))) {
            arrayList.remove("show_test_record");
        }
        // One flag gates two items: without high-rate support both the rate test and the
        // engineer-debug item list are hidden.
        if(!AppFeature.BBK_SUPPORT_HIGH_RATE){
            arrayList.remove("lcm_configure_rate_test");
            arrayList.remove("items_engineer_debug");
        }
        LogUtil.d(TAG, "arrayList " + arrayList);

        String[] itemString = arrayList.toArray(new String[arrayList.size()]);
        return itemString;
    }
}
