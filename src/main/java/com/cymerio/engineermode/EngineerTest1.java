/*
 * Defines the first engineer-mode test screen as a subclass of EngineerTestBase. It keeps a master
 * list of test item keys and a filtered list that the screen actually shows. initItemList builds
 * the filtered list through getShowItemString, which copies the master list and drops each key
 * whose feature flag, camera query, sysfs file or product model check fails. onCreate hands the
 * current filtered array to the base class through setDefaultItemString. initItemList must
 * therefore run before the activity is created, or the unfiltered master array is shown. The other
 * lifecycle overrides only forward to the superclass and log.
 */
package com.cymerio.engineermode;

import android.content.Context;
import android.os.Bundle;

import com.cymerio.engineermode.camera.CameraUtil;
import com.cymerio.engineermode.fingerprint.FingerPrintUtil;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.SystemUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EngineerTest1 extends EngineerTestBase {
    
    public static final String TAG = "EngineerTest1";

    /**
     * Master set of item keys in display order. The filter works on a copy, so shown items keep
     * this order, except items appended by the board version check, which come last.
     */
    public static final String[] mTestItemString = {
        "btb_vibrate_test",
        "btb_fall_test",
        "pop_camera_noise_test_2",
        "rotary_camera_bsp",
        "rotary_camera_fluency_test",
        "items_motor",
        "voice_wakeup",
        "AI_test",
        "tof_rgbd_check",
        "charge_test",
        "low_voltage_charge",
        "charge_test_new",
        "wireless_charge_test",
        "reverse_wireless_charge_test",
	    "light_sensor_angle",

        "lcm_three_base_color",
        "lcm_low_brightness",
        "lcm_watermark_test",
        "lcm_screen_appearance_detection",

        /* Cameras */
        "camera_front_main_test",
        "camera_rear_main_test",
        "camera_front_main_pdaf_test",
        "camera_pdaf",
        "camera_rear_tele_pdaf_test",
        "camera_rear_peri_pdaf_test",
        "camera_rear_wide_pdaf_test",

        // open the interface of fill light
        "camera_fill_light",
        "camera_rear_fill_light_test",

        "camera_rear_rtb_test",
        "camera_rear_wide_test",
        "camera_rear_peri_test",
        "camera_front_wide_test",

        "camera_rear_wide_micro_distance_test",
        "camera_rear_wide_near_focus_test",

        "camera_distortion_rectifying",
        "camera_noise",

        // open the interface of infrared fill light
        "infrared_fill_light",

        "cool_light",

        "fingercoverage_test",

        "dual_lights",
        "button_light",
        "receiver_simulate_call",

        "nfc_read_test",

        // telescopic_camera_transparent_block_test
        "telescopic_camera_transparent_block_test",

        // under the infrared tube flicker
        "under_infrared_twinkle",

        // camera_temperature
        "camera_temperature",

        "cct_angle_test"
    };

    /**
     * Starts as the same array object as the master list and changes only when initItemList
     * assigns it. Because it is static, the new value applies to every later instance of the
     * screen.
     */
    public static String[] mShowItemString = mTestItemString;

    /**
     * Recomputes the shown items from the device's current features. The result is read by the
     * next onCreate, not by a screen that has already been created.
     */
    public static void initItemList(Context context) {
        mShowItemString = getShowItemString(context);
    }

    /*default constructor*/
    public EngineerTest1() {}

    /***
        * Called when the activvity is first created.
        ***/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d(TAG, "onCreate");
        // Passes whatever mShowItemString holds at this moment, which is the full master array if
        // initItemList has not been called.
        setDefaultItemString(mShowItemString);
    }

    /***
        * Called when the activity create or back from other activity
        ***/

    @Override
    public void onResume() {
        super.onResume();
    }

    /***
        * if user press home key or screen off, this Activity will be called
        ***/
    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.d(TAG, "onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtil.d(TAG, "onStop");
    }

    /***
        * To find out the hidden test items and remove them from display items
        ***/
    private static String[] getShowItemString(Context context) {
        // Arrays.asList returns a fixed-size view that throws UnsupportedOperationException on
        // remove, so the keys are copied into a resizable ArrayList before filtering.
        List<String> tempList = Arrays.asList(mTestItemString);
        List<String> arrayList = new ArrayList<String>(tempList);
        // Each check below removes items by value. List.remove(Object) drops the first match and
        // does nothing when the key is already gone, so a key tested twice, such as dual_lights,
        // is simply removed once.
        if (!AppFeature.BBK_F_CAMERA_PDAF_SUPPORT) {
            arrayList.remove("camera_front_main_pdaf_test");
        }
        if (!CameraUtil.isSupportCamera(false, "RTBOnly")) {
            arrayList.remove("camera_rear_rtb_test");
        }
        if (!CameraUtil.isSupportCamera(false, "Wide")) {
            arrayList.remove("camera_rear_wide_test");
        }
        // Model checks here use contains, so any model string that includes PD2056, with or
        // without a suffix, drops this item.
        if(AppFeature.getProductModel().contains("PD2056")){
            arrayList.remove("lcm_screen_appearance_detection");
        }  
		if (!AppFeature.BBK_CAMERA_POP_CLIB) {
            arrayList.remove("pop_camera_noise_test_2");
        }
        if (AppFeature.getProductModel().contains("PD1821")) {
            arrayList.remove("camera_front_main_test");
        }
        if (!CameraUtil.isSupportCamera(false, "Wide")) {
            arrayList.remove("camera_rear_wide_micro_distance_test");
            arrayList.remove("camera_rear_wide_near_focus_test");
        }
        // Together with the check above, the two close-range wide items survive only when a rear
        // Wide camera is supported and BBK_REAR_WIDE_TYPE_FF is false.
        if (arrayList.contains("camera_rear_wide_micro_distance_test") && AppFeature.BBK_REAR_WIDE_TYPE_FF) {
            arrayList.remove("camera_rear_wide_micro_distance_test");
            arrayList.remove("camera_rear_wide_near_focus_test");
        }

        if ((!AppFeature.BBK_TELES_CAMERA_TRANSPARENT_BLOCK)) {
            arrayList.remove("telescopic_camera_transparent_block_test");
        }
        if (!AppFeature.BBK_CCT_SUPPORT) {
            arrayList.remove("cct_angle_test");
        }
        if (!AppFeature.BBK_VOICE_WAKEUP) {
            arrayList.remove("voice_wakeup");
        }
        // AI_test is kept only on PD1821 models, the same models that lose camera_front_main_test
        // above.
        if (!AppFeature.getProductModel().contains("PD1821")) {
            arrayList.remove("AI_test");
        }
        if (!CameraUtil.isSupportCamera(false, "Tof")) {
            arrayList.remove("tof_rgbd_check");
        }
       if(!AppFeature.BBK_CHARGER_TEST_SUPPORT){
            arrayList.remove("charge_test");
       }
        if(!AppFeature.BBK_WIRELESS_CHARGER_TEST_SUPPORT){
            arrayList.remove("wireless_charge_test");
            arrayList.remove("reverse_wireless_charge_test");
        }

        // Both rotary items are kept only when getCamMotorType returns exactly 2; any other value
        // removes them.
        if (CameraUtil.getCamMotorType() != 2) {
            arrayList.remove("rotary_camera_bsp");
            arrayList.remove("rotary_camera_fluency_test");
        } 
		// With BBK_LOW_VOLTAGE_CHARGE set, low_voltage_charge stays and charge_test goes, even if
		// BBK_CHARGER_TEST_SUPPORT kept it. With the flag unset, low_voltage_charge goes and
		// charge_test depends only on the earlier flag.
		if (!AppFeature.BBK_LOW_VOLTAGE_CHARGE) {
            arrayList.remove("low_voltage_charge");
        } else {
            arrayList.remove("charge_test");
        }
        if (!CameraUtil.isSupportCamera(false, "Periscope")) {
            arrayList.remove("camera_rear_peri_pdaf_test");
        }
        if ((!CameraUtil.isSupportCamera(false, "Wide")) || AppFeature.BBK_REAR_WIDE_TYPE_FF) {
            arrayList.remove("camera_rear_wide_pdaf_test");
        }
        if(!SystemUtil.isSupportInfraredFillLight(false)){
            arrayList.remove("infrared_fill_light");
        }
		if (!FingerPrintUtil.isSupportCapacitiveFp(context)) {
            arrayList.remove("fingercoverage_test");
        }
        // dual_lights needs at least one of the green or red LED brightness files and also
        // BBK_LED_SUPPORT, checked next; failing either removes it.
        if (!AppFeature.isFileExist("/sys/class/leds/green/brightness")
            && !AppFeature.isFileExist("/sys/class/leds/red/brightness")) {
            arrayList.remove("dual_lights");
        }
        if (!AppFeature.BBK_LED_SUPPORT) {
            arrayList.remove("dual_lights");
        }
        if (!AppFeature.isFileExist("/sys/class/leds/button-backlight/brightness")) {
            arrayList.remove("button_light");
        }

        if (!AppFeature.BBK_CAMERA_FILL_LIGHT_SUPPORT) {
            arrayList.remove("camera_fill_light");
        }
        if (!AppFeature.BBK_DOUBLE_LCM) {
            arrayList.remove("camera_rear_fill_light_test");
        }
        if (!AppFeature.getProductModel().contains("PD1809") &&
            !AppFeature.getProductModel().contains("PD1832F_EX")) {
            arrayList.remove("camera_distortion_rectifying");
        }
		if (!AppFeature.BBK_CAMERA_POP_CLIB) {
            arrayList.remove("camera_noise");
        }
        if (!AppFeature.getProductModel().contains("PD1821")) {
            arrayList.remove("back_camera_sub_light");
        }
        // receiver_simulate_call is kept only if the model contains one of the listed identifiers,
        // unless the board version check at the end appends it.
        if (!AppFeature.getProductModel().contains("PD1805") &&
            !AppFeature.getProductModel().contains("PD1806") &&
            !AppFeature.getProductModel().contains("TD1903") &&
            !AppFeature.getProductModel().contains("PD1911") &&
            !AppFeature.getProductModel().contains("PD1919") &&
            !AppFeature.getProductModel().contains("PD1981") &&
            !AppFeature.getProductModel().contains("PD1990") &&
            !AppFeature.getProductModel().contains("PD2044") &&
            !AppFeature.getProductModel().contains("PD2050") &&
            !AppFeature.getProductModel().contains("PD2001") &&
            !AppFeature.getProductModel().contains("PD2006F_EX") &&
            !AppFeature.getProductModel().contains("TD2004") &&
            !AppFeature.getProductModel().contains("PD2039") &&
            !AppFeature.getProductModel().contains("PD2046") &&
            !AppFeature.getProductModel().contains("PD2049") &&
            !AppFeature.getProductModel().contains("PD2068")) {
            arrayList.remove("receiver_simulate_call");
        }
        // nfc_read_test survives only when BBK_NOT_SUPPRT_NFC is false and the model contains
        // PD1955.
        if (AppFeature.BBK_NOT_SUPPRT_NFC ||
            !AppFeature.getProductModel().contains("PD1955")) {
            arrayList.remove("nfc_read_test");
        }
        if(!AppFeature.BBK_UNDER_INFRARED){
            arrayList.remove("under_infrared_twinkle");
        }
        if (!AppFeature.getProductModel().contains("PD1836")) {
            arrayList.remove("camera_temperature");
        }
        if(!AppFeature.BBK_LIGHT_SENSOR_ANGLE){
            arrayList.remove("light_sensor_angle");
        }
        // Unlike the contains-based model checks, this one uses equals, so only these exact model
        // strings drop the tele PDAF item.
        if ((!CameraUtil.isSupportCamera(false, "Tele")) || AppFeature.getProductModel().equals("PD1931BF_EX") ||
                                                            AppFeature.getProductModel().equals("PD1931DF_EX")) {
            arrayList.remove("camera_rear_tele_pdaf_test");
        }

        // This is the only camera query that passes true, and it is used for the front wide item.
        if (!CameraUtil.isSupportCamera(true, "Wide")) {
            arrayList.remove("camera_front_wide_test");
        }
        if (!CameraUtil.isSupportCamera(false, "Periscope")) {
            arrayList.remove("camera_rear_peri_test");
        }
        if (!CameraUtil.isSupportCamera(false, "Portrait")) {
            arrayList.remove("camera_rear_port_test");
        }
        // cool_light stays only on models containing PD1824, PD1916 or PD1922.
        if (!(AppFeature.getProductModel().contains("PD1824")
               || AppFeature.getProductModel().contains("PD1916")
               || AppFeature.getProductModel().contains("PD1922"))) {
            arrayList.remove("cool_light");
        }
        // Runs after all removals, so on matching boards these two items are appended at the end
        // of the list, whatever the voice wakeup flag and model checks above decided, rather than
        // at their master positions.
        if (AppFeature.isHardwareBoardVersion("PD2024", 0, "0")) {
            arrayList.add("voice_wakeup");
            arrayList.add("receiver_simulate_call");
        }

        LogUtil.d(TAG, "arrayList " + arrayList);
        // The array is created at the list's size, so toArray fills it and returns it directly.
        String[] itemString = arrayList.toArray(new String[arrayList.size()]);
        return itemString;
    }

}
