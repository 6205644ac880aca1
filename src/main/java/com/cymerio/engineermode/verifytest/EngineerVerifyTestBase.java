/*
 * Holds a list of verification test entries and shows it in a recycler view. A subclass supplies
 * its full item array through setmDefaultItemString, and each onResume rebuilds the visible list
 * from that array, drops hidden entries, and refreshes the adapter. The visible list is static, so
 * every instance and subclass shares one list. The list object passed to the adapter is never
 * replaced, only cleared and refilled. When the instance is EngineerVerifyTest3, onResume also
 * sets checkbox states from system properties and sysfs nodes before notifying the adapter.
 */
package com.cymerio.engineermode.verifytest;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemProperties;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.TestItemVisibilityHandler;

import java.util.ArrayList;
import java.util.Hashtable;

public class EngineerVerifyTestBase extends Fragment {
    /**
     * Static, so it is shared by all instances and subclasses. It is the list object handed to
     * every adapter, and it changes only through clear and add in updateVerifyTestItems.
     */
    private static ArrayList<VerifyItem> verifyTestItems = new ArrayList<VerifyItem>();
    /**
     * Built once at class load by putVerifyHashTable. It maps item keys such as quality_cts_key to
     * string resource IDs.
     */
    public static final Hashtable<String, Integer> mVerifyStringTable = putVerifyHashTable();
    /**
     * Whether this node exists decides if onResume starts the adapter's OLED HBM thread.
     */
    public final static String HBM_PATH = "/sys/lcm/oled_hbm";
    /**
     * Read in onResume. Each debug port checkbox is checked when this value contains the matching
     * config string from AppFeature.
     */
    private static final String KEY_USB_CONFIG = "sys.usb.config";
    EngineerVerifyTestBaseAdapter mAdapter;
    RecyclerView recyclerView;
    private static String TAG = "EngineerVerifyTestBase";
    Activity mActivity;
    /**
     * Charge-protection sysfs nodes read by isHighTempProtected: two nodes for MTK, with the newer
     * one preferred, and one fixed temperature node for every other solution.
     */
    private final String MTK_BATTERY_HIGH_TEMP_PROTECT = "/sys/devices/platform/battery/CHR_WorkMode";
    private final String MTK_BATTERY_HIGH_TEMP_PROTECT_new = "/sys/devices/platform/battery/charge_protection";
    private final String QCOM_BATTERY_HIGH_TEMP_PROTECT = "/sys/class/power_supply/battery/fixed_temp";
    /**
     * Full item set for the page, including hidden items. It must be set through
     * setmDefaultItemString before onResume, because updateVerifyTestItems reads its length.
     */
    public VerifyItem[] mDefaultItem = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d(TAG, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Binds a fresh adapter to the static item list using the main looper. The list may still
        // be empty at this point, since it is filled in onResume.
        View view = inflater.inflate(R.layout.engineermode_layout, container, false);
        mActivity = getActivity();
        recyclerView = (RecyclerView) view.findViewById(R.id.engineermode_recyclerview);
        mAdapter = new EngineerVerifyTestBaseAdapter(getActivity(), verifyTestItems, Looper.getMainLooper());
        recyclerView.setAdapter(mAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(
                new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));

        SystemProperties.set("persist.vivo.menu.skip", "false");
        return view;
    }

    /**
     * Rebuilds the shared visible list from mDefaultItem in array order and skips entries whose
     * isHide is set. For example, items A, hidden B and C give the list A, C. The size check only
     * skips calling clear on a list that is already empty.
     */
    void updateVerifyTestItems(){
        if (verifyTestItems != null && verifyTestItems.size() > 0){
            verifyTestItems.clear();
        }
        for(int i = 0 ; i < mDefaultItem.length ; i++){
            if (!mDefaultItem[i].isHide){
                verifyTestItems.add(mDefaultItem[i]);
            }
        }
        for(VerifyItem verifyTestItem : verifyTestItems){
            LogUtil.d(TAG, "verifyTestItem: " + verifyTestItem.itemString);
        }
    }

    /**
     * The array goes through TestItemVisibilityHandler before it is stored. The stored reference
     * is the caller's own array, so later changes to its items appear in the next rebuild.
     */
    void setmDefaultItemString(VerifyItem[] item) {
        TestItemVisibilityHandler.handleHideVerifyTestItem(item);
        mDefaultItem = item;
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.d(TAG, "onResume");

        // The rebuild must come first. Every lookup and checkbox update below searches
        // verifyTestItems, so a page's items are not there until this runs.
        updateVerifyTestItems();
        // The lookup returns null when the item is hidden or not on this page, which is why it is
        // checked.
        VerifyItem verifytestItem = getItemFromtestString("quality_band_interference_test_key");
        if(verifytestItem != null){
            verifytestItem.viewUnClickable = false;
        }
        EngineerVerifyTestBaseAdapter.disableCameraTest(verifyTestItems, false);
        // Only the EngineerVerifyTest3 page syncs its switches with device state. Other pages go
        // straight to the adapter refresh.
        if (this instanceof EngineerVerifyTest3) {

            mAdapter.startHeadphoneliquidDetect(2);

            // Each setCheckedStatus call changes nothing when its key is not in the visible list.
            setCheckedStatus("quality_keep_screen_bright",
                    SystemProperties.get("sys.keep.screen.on", "").equals("opened"));

            setCheckedStatus("quality_high_usb_current_mode",
                    SystemProperties.get("persist.vendor.usb.highcurrentmode", "off").equals("on"));

            // Read once and reused for both debug port items.
            String usbconfig = SystemProperties.get(KEY_USB_CONFIG, "0");

            LogUtil.d(TAG, "sys.usb.config: " + usbconfig);
            setCheckedStatus("quality_debug_port_key",
                    usbconfig.contains(AppFeature.BBK_DEBUG_PORT_CONFIG));

            // The guard means the 5G debug port item is only touched on pages that show it.
            if (containsVerifyTestString("quality_5g_debug_port_key"))
                setCheckedStatus("quality_5g_debug_port_key",
                    usbconfig.contains(AppFeature.BBK_5G_DEBUG_PORT_CONFIG));

            // The auto test switch counts as on only for property values "1" or "11". Any other
            // value, including the default "0", leaves it off, and the summary text below follows
            // the same flag.
            boolean autoTestSet = "1".equals(SystemProperties.get("persist.sys.bspservice", "0"))
                    || "11".equals(SystemProperties.get("persist.sys.bspservice", "0"));
            LogUtil.d(TAG, "autoTest checked : " + autoTestSet);
            setCheckedStatus("quality_auto_test_key", autoTestSet);

            VerifyItem autoTestItem = getItemFromtestString("quality_auto_test_key");
            if (autoTestItem != null) {
                if(autoTestSet){
                    autoTestItem.setSummaryString(getString(R.string.auto_test_tips_on));
                }else {
                    autoTestItem.setSummaryString(getString(R.string.auto_test_tips_off));
                }
            }

            // This item turns protection off, so its checkbox is the inverse of the result: it is
            // checked when isHighTempProtected returns false.
            boolean batteryTempProtect = isHighTempProtected();
            if (batteryTempProtect) {
                LogUtil.d(TAG, "batteryTemp is protected, unchecked");
            } else {
                LogUtil.d(TAG, "batteryTemp is not protected, checked");
            }
            setCheckedStatus("quality_battery_temperature_protect_key", !batteryTempProtect);

            setCheckedStatus("quality_cts_key", SystemProperties.get("persist.vivo.cts.adb.enable", "no")
                    .equals("yes"));

            String cstCheck = SystemProperties.get("persist.vivo.cts.check.enable", "no");
            setCheckedStatus("quality_cts_check_key", cstCheck.equals("yes"));

            setCheckedStatus("quality_high_temperature_protect_key",
                    "1".equals(SystemProperties.get("sys.high.protect", "0")));

            for(VerifyItem verifyTestItem: verifyTestItems){
                LogUtil.d(TAG, "item: " + verifyTestItem.itemString +"  isChecked: "+verifyTestItem.isChecked);
            }

            // The HBM thread starts only on devices that expose HBM_PATH.
            if(AppFeature.isFileExist(HBM_PATH)){
                mAdapter.startOledHBMRunnnableThread(2);
            }
            mAdapter.startHeadphoneliquidDetect(2);
        }
        // This runs for every page, so the rebuilt list is shown even when no checkbox state
        // changed.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * One list row. itemShowName and itemString identify the row, isHide keeps it out of the
     * visible list, isChecked holds the checkbox state set in onResume, and viewUnClickable is
     * cleared for the band interference item on each resume.
     */
    static public class VerifyItem{
        int itemShowName;
        String itemString;
        boolean viewUnClickable;
        boolean needCheckBox;
        boolean isChecked;
        boolean isHide;

        String summaryString;

        public void setSummaryString(String value){
            this.summaryString = value;
        }

        public  String getSummaryString(){
            return summaryString;
        }

        public String getItemString(){
            return itemString;
        }

        public void setItemString(String key){
            itemString = key;
        }

        public boolean isHide() {
            return isHide;
        }

        public void setHide(boolean hide) {
            isHide = hide;
        }
    }

    /**
     * Sets isChecked on the first visible item whose key matches, then stops. A key that is hidden
     * or absent changes nothing. itemString must not be null, because equals is called on it.
     */
    public void setCheckedStatus(String itemString, boolean setChecked){
            LogUtil.d(TAG, "setCheckedStatus: " + setChecked);
        for (int i = 0; i < verifyTestItems.size(); i++) {

            if (itemString.equals(verifyTestItems.get(i).itemString)) {
                verifyTestItems.get(i).isChecked = setChecked;
                LogUtil.d(TAG, "verifyTestItems: " + verifyTestItems.get(i).itemString+"  isChecked: "+verifyTestItems.get(i).isChecked);
                break;
            }
        }
    }

    /**
     * Linear search of the visible list by key. It returns the first match, or null when there is
     * none, so hidden items are never returned.
     */
    public VerifyItem getItemFromtestString(String itemString){
        for (int i = 0; i < verifyTestItems.size(); i++) {

            if (itemString.equals(verifyTestItems.get(i).itemString)) {
                return verifyTestItems.get(i);
            }
        }
        return null;
    }

    /**
     * Same search as getItemFromtestString, reduced to a yes or no answer.
     */
    public boolean containsVerifyTestString(String itemString) {
        boolean isContain = false;
        for (int i = 0; i < verifyTestItems.size(); i++) {

            if (itemString.equals(verifyTestItems.get(i).itemString)) {
                isContain =  true;
                break;
            }
        }
        return  isContain;
    }

    // An unreadable protection node is reported as protected.
    private boolean isHighTempProtected() {
        // On MTK the newer node wins whenever it exists, and protection is reported off only when
        // it reads "1". Otherwise the older node reports protection off only for "0", so "1" there
        // means protected, the reverse of the newer node.
        String result;
        if (AppFeature.getSolution().equals("MTK")) {
            if (AppFeature.isFileExist(MTK_BATTERY_HIGH_TEMP_PROTECT_new)) {
                result = AppFeature.readFileByLine(MTK_BATTERY_HIGH_TEMP_PROTECT_new);
                return !"1".equals(result);
            }
            result = AppFeature.readFileByLine(MTK_BATTERY_HIGH_TEMP_PROTECT);
            if (result == null) {
                LogUtil.d(TAG, "mtk both null, not support!");
                return true;
            }
            return !"0".equals(result);
        } else {
            // Non-MTK solutions read the fixed temperature node. compareTo is a string comparison,
            // so "35" sorts below "40" and counts as protected, while "40" or "45" counts as not
            // protected.
            result = AppFeature.readFileByLine(QCOM_BATTERY_HIGH_TEMP_PROTECT);
            if (result == null) {
                LogUtil.d(TAG, "qcom null, not support!");
                return true;
            }
            return result.compareTo("40") < 0;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "onDestroy()");
    }

    /**
     * Builds the key-to-string-resource table. Several keys share one resource; for example,
     * qi_settings_key and sensor_settings_key both map to R.string.settings. Put order does not
     * matter, and a repeated key would keep the later value.
     */
    public static Hashtable<String, Integer> putVerifyHashTable() {
        Hashtable<String, Integer> hashtable = new Hashtable<String, Integer>();

        hashtable.put("quality_save_log_key", R.string.save_log);
        hashtable.put("quality_update_sw_key", R.string.update_sw);
        hashtable.put("quality_engineermode_reversed", R.string.engineer_test_reversed);
        hashtable.put("quality_full_dump", R.string.full_dump);
        hashtable.put("flash_read_write_test", R.string.flash_read_write_test);
        hashtable.put("quality_lcm_tests_key", R.string.lcm_tests);
        hashtable.put("quality_screen_lcm_key", R.string.lcm_light);
        hashtable.put("quality_lcm_syn_refesh_key", R.string.lcm_dyn_refesh_rate);
        hashtable.put("quality_lcm_syn_config_key", R.string.lcm_configure_rate);
        hashtable.put("quality_lcm_a_block_key", R.string.lcm_a_block);
        hashtable.put("quality_lcm_shadow_test_key", R.string.lcm_shadow_test);
        hashtable.put("quality_lcm_choose_test_key", R.string.lcm_choose_test);
        hashtable.put("quality_lcm_reload_flash_test_key", R.string.lcm_reload_flash_test);
        hashtable.put("quality_lcm_reload_dot_key", R.string.lcm_reload_dot);
        hashtable.put("quality_lcm_reload_pix_key", R.string.lcm_reload_pix);
        hashtable.put("lcm_mipi_clk", R.string.lcm_mipi_clk);
        hashtable.put("quality_oled_hbm_key", R.string.oled_hbm);
        hashtable.put("FpScreenInfraredWakeTest", R.string.fp_screen_infrared_wake_test);
        hashtable.put("lcmWechatColorCastTest", R.string.lcmWechatColorCastTest);
        hashtable.put("quality_touch_lcm_key", R.string.touch_lcm);
        hashtable.put("quality_lcm_splash_key", R.string.lcm_splash_test);
        hashtable.put("quality_lcm_mipi_test_key", R.string.lcm_mipi_test);
        hashtable.put("quality_tp_tests_key", R.string.tp_tests);
        hashtable.put("quality_touchpaint_test_key", R.string.touchscreen_test);
        hashtable.put("quality_screen_press_count_key", R.string.screen_press_count);
        hashtable.put("quality_multi_point_key", R.string.multi_point_touch);
        hashtable.put("quality_tp_rawdata_key", R.string.tp_rawdata_test);
        hashtable.put("quality_bandset_key", R.string.rf_bandset);
        hashtable.put("quality_tp_slide_key", R.string.touch_screen_slide);
        hashtable.put("quality_tp_vertical_slide_key", R.string.touch_screen_vertical_slide);
        hashtable.put("quality_tp_horizontal_slide_key", R.string.touch_screen_horizontal_slide);
        hashtable.put("quality_tp_diagonal_slide_key", R.string.touch_screen_diagonal_slide);
        hashtable.put("quality_camera_tests_key", R.string.camera_tests);
        hashtable.put("quality_flashlight_test_key", R.string.flashlight_test);
        hashtable.put("quality_main_cameralife_test_key", R.string.main_cameralife_test);
        hashtable.put("quality_sub_cameralife_test_key", R.string.sub_cameralife_test);

        hashtable.put("quality_focus_test_key", R.string.focus_test);
        hashtable.put("quality_camera_life_test", R.string.quality_camera_life_test);
        hashtable.put("quality_interference_test_key", R.string.band_interference);

        hashtable.put("quality_band_interference_test_key", R.string.band_interference_test);
        hashtable.put("qi_settings_key", R.string.settings);

        hashtable.put("quality_sensor_runintest_key", R.string.sensor_runintest);

        hashtable.put("sensor_rf_a_key", R.string.sensor_rf_a_test);
        hashtable.put("sensor_rf_b_key", R.string.sensor_rf_b_test);
        hashtable.put("sensor_settings_key", R.string.settings);

        hashtable.put("quality_sensor_tests_key", R.string.sensor_tests);
        hashtable.put("quality_gyroscope_shake_key", R.string.gyroscope_shake);
        hashtable.put("quality_gsensor_lock_test_key", R.string.gsensor_lock_test_title);
        hashtable.put("quality_infrared_lamp_key", R.string.infrared_lamp_flicker);
        hashtable.put("quality_fingerprint_key", R.string.fingerprint_engineermode);
        hashtable.put("linear_motor_consumption_key",
            R.string.linear_motor_power_consumption);

        hashtable.put("quality_lcm_size_test_key", R.string.lcm_size_test);

        hashtable.put("quality_wifi_and_bt_key", R.string.wifi_and_bt);
        hashtable.put("quality_ageing_test_key", R.string.ageing_test);
        hashtable.put("quality_mit_test_key", R.string.mit_test);

        hashtable.put("quality_rfRes_detect_key", R.string.speaker_rfRes_detect);

        hashtable.put("quality_camera_dump_log_switch", R.string.quality_camera_dump_log_switch);
        hashtable.put("quality_camera_polling_test", R.string.quality_camera_polling_test);

        hashtable.put("quality_hands_free_echo_key", R.string.hands_free_echo);
        hashtable.put("quality_nfc_test_key", R.string.nfc_test_tile);
        hashtable.put("quality_root_integrity_checky", R.string.root_integrity_check);
        hashtable.put("headphone_liquid_detect_key", R.string.headphone_liquid_detect);
        hashtable.put("quality_set_valid_sim_key", R.string.set_valid_sim_title);
        hashtable.put("quality_dpdt_switch_key", R.string.dpdt_test);
        hashtable.put("quality_sidekey_verify_key",
            R.string.sidekey_verify_test);
        hashtable.put("quality_color_temperature_key", R.string.color_temperature);

        hashtable.put("quality_SAR_aide_test_key",
            R.string.sar_title);
        hashtable.put("quality_reduce_SAR_key", R.string.reduce_sar_switch);

        hashtable.put("quality_adb_wifi_key", R.string.adb_wifi_title);
        hashtable.put("quality_cmapi_st_type_test",
            R.string.quality_cmapi_st_type_test);
        hashtable.put("quality_reset_reserve_oem_key",
            R.string.reset_reverse_oem);

        hashtable.put("quality_key_hit_test_key", R.string.key_hit_test);
        hashtable.put("qaulity_engineermode_5g_test_key",
            R.string.engineermode_5g_test);
        hashtable.put("quality_cts_key", R.string.ctsSetting_port);
        hashtable.put("quality_cts_check_key", R.string.cts_check_port);
        hashtable.put("quality_auto_test_key", R.string.auto_test);

        hashtable.put("quality_battery_debug_key", R.string.battery_debug);

        hashtable.put("quality_hot_start_tests_key", R.string.hot_start_test);
        hashtable.put("qaulity_fingerprint_engineer",
            R.string.fingerprint_engineer);

        hashtable.put("quality_battery_capacity_limitation", R.string.quality_battery_capacity_limitation);

        hashtable.put("bad_screen_current", R.string.bad_screen_current);

        hashtable.put("linear_motor_life_test_key", R.string.linear_motor_life_test);

        hashtable.put("quality_fingerprint_payment_tests", R.string.fingerprint_payment_tests);
        hashtable.put("quality_battery_temperature_protect_key", R.string.disable_battery_temperature_protect);
        hashtable.put("quality_high_temperature_protect_key", R.string.disable_high_temperature_protect);
        hashtable.put("quality_debug_port_key", R.string.debug_port);
        hashtable.put("quality_5g_debug_port_key", R.string.debug_port_5G);
        hashtable.put("quality_keep_screen_bright", R.string.keep_screen_bright);
        hashtable.put("quality_high_usb_current_mode", R.string.high_usb_current_mode);
        return hashtable;
    }

}
