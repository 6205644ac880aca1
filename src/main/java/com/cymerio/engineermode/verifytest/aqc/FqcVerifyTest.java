/*
 * Builds the item list for a verification screen from two groups, each kept as a pair of parallel
 * lists: string keys and the matching string resource IDs. initData copies the fixed arrays into
 * mutable lists. It then drops entries the device cannot run, judged by installed apps, feature
 * flags, sysfs files, product model and platform. Finally it passes the four lists to
 * initArrayListData, inherited from AqcVerifyTest. The lifecycle overrides call through to the
 * superclass and only add logging.
 */
package com.cymerio.engineermode.verifytest.aqc;

import android.content.Intent;
import android.content.res.Configuration;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.SystemUtil;
import com.cymerio.engineermode.utils.UsbUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FqcVerifyTest extends AqcVerifyTest {
    private static final String TAG = "FqcVerifyTest";
    /**
     * Keys for the first group. Index i must line up with index i of mItemNameArray, since each
     * removal below takes a key and its resource ID out together.
     */
    private String[] mItemStringArray = new String[]{"aqc_brightness",
            "aqc_about_phone", "aqc_phone", "aqc_file_manager",
            "aqc_music", "aqc_video", "aqc_radio", "aqc_compass", "aqc_camera",
            "aqc_blue_tooth", "aqc_wifi", "aqc_fingerprint", "aqc_side_key", "aqc_flash_light", "aqc_nfc", "cct_test", "aqc_other"};

    /**
     * Keys for the second group, paired by index with mItemNameEmArray. A key and its name need
     * not match: aqc_gyroscope2 pairs with aqc_ois_gyroscope, and aqc_restore pairs with reset.
     */
    private String[] mItemStringEmArray = new String[]{"aqc_key_button",
            "aqc_cool_light", "aqc_indicator_light", "aqc_front_camera_light",
            "aqc_calibrations_check", "aqc_laser_test_TMF8801",
            "aqc_laser_test_VL53L3", "aqc_battery_test", "aqc_lcm_three_base_color",
            "aqc_tp_test", "aqc_otg_test", "aqc_motor_test", "aqc_gyroscope", "aqc_gyroscope2",
            "aqc_echo", "aqc_multi_mic", "aqc_electric_sound", "aqc_sim_hotplug", "aqc_restore"};

    private int[] mItemNameArray = new int[]{R.string.aqc_brightness,
            R.string.aqc_about_phone, R.string.aqc_phone,
            R.string.aqc_file_manager, R.string.aqc_music,
            R.string.aqc_video, R.string.aqc_radio, R.string.aqc_compass,
            R.string.aqc_camera, R.string.aqc_blue_tooth, R.string.aqc_wifi, R.string.aqc_fingerprint, R.string.aqc_side_key,
            R.string.aqc_flash_light, R.string.aqc_nfc, R.string.cct_test, R.string.aqc_other};

    /**
     * Resource IDs for mItemStringEmArray in the same order, so a new item must go at the same
     * position in both arrays.
     */
    private int[] mItemNameEmArray = new int[]{R.string.aqc_key_button,
            R.string.aqc_cool_light, R.string.aqc_indicator_light, R.string.aqc_front_camera_light,
            R.string.aqc_calibrations_check,
            R.string.aqc_laser_focus_10cm_precision_test_TMF8801,
            R.string.aqc_laser_focus_10cm_precision_test_VL53L3,
            R.string.aqc_battery_test, R.string.aqc_lcm_three_base_color, R.string.aqc_tp_test,
            R.string.aqc_otg_test, R.string.aqc_motor_test, R.string.aqc_gyroscope, R.string.aqc_ois_gyroscope, R.string.aqc_echo, R.string.aqc_multi_mic,
            R.string.aqc_electric_sound, R.string.aqc_sim_hotplug, R.string.reset};

    @Override
    protected void initData() {
        LogUtil.d(TAG, "initData");
        List<String> tempSysAppStringList = Arrays.asList(mItemStringArray);
        // Arrays.asList gives a fixed-size list whose remove throws, so it is copied into an
        // ArrayList before entries are pruned.
        List<String> sysAppStringArrayList = new ArrayList<>(tempSysAppStringList);
        List<String> tempStringList = Arrays.asList(mItemStringEmArray);
        List<String> stringArrayList = new ArrayList<>(tempStringList);
        // Boxed copies of the ID arrays, so IDs can be removed by value.
        List<Integer> sysAppNameArrayList = new ArrayList<>();
        for (int id : mItemNameArray) {
            sysAppNameArrayList.add(id);
        }
        List<Integer> nameArrayList = new ArrayList<>();
        for (int id : mItemNameEmArray) {
            nameArrayList.add(id);
        }

        // Every removal goes by value, so the order of these checks doesn't matter, and removing
        // an item that is already gone does nothing.
        if (!SystemUtil.isVos()) {
            sysAppStringArrayList.remove("aqc_file_manager");
            // Integer.valueOf selects List.remove(Object); a raw int would call remove(int index)
            // and drop whatever sits at that position, or throw.
            sysAppNameArrayList.remove(Integer.valueOf(R.string.aqc_file_manager));
        }

        // Items that open another app are kept only when that app's package is installed.
        if (!checkAppInstalled(FqcVerifyTest.this,
                "com.vivo.FMRadio")) {
            sysAppStringArrayList.remove("aqc_radio");
            sysAppNameArrayList.remove(Integer.valueOf(R.string.aqc_radio));
        }

        if (!checkAppInstalled(FqcVerifyTest.this,
                "com.android.bbkmusic")) {
            sysAppStringArrayList.remove("aqc_music");
            sysAppNameArrayList.remove(Integer.valueOf(R.string.aqc_music));
        }
        if (!checkAppInstalled(FqcVerifyTest.this,
                "com.android.VideoPlayer")) {
            sysAppStringArrayList.remove("aqc_video");
            sysAppNameArrayList.remove(Integer.valueOf(R.string.aqc_video));
        }

        if (!checkAppInstalled(FqcVerifyTest.this,
                "com.ndt.sidekey")) {
            sysAppStringArrayList.remove("aqc_side_key");
            sysAppNameArrayList.remove(Integer.valueOf(R.string.aqc_side_key));
        }

        // for indicator light
        if (AppFeature.isFileExist("/sys/class/leds/green/brightness")
                || AppFeature.isFileExist("/sys/class/leds/red/brightness")) {
        } else {
            // Dropped when neither the green nor the red LED brightness node exists.
            stringArrayList.remove("aqc_indicator_light");
            nameArrayList.remove(Integer.valueOf(R.string.aqc_indicator_light));
        }

        // for cool light
        // PD1824, PD1916, PD1922 support cool light
        if (AppFeature.getProductModel().contains("PD1824") || AppFeature.getProductModel().contains("PD1916") || AppFeature.getProductModel().contains("PD1922")) {
        } else {
            // Kept only when the model contains one of the three listed strings; contains also
            // matches longer model names that include them.
            stringArrayList.remove("aqc_cool_light");
            nameArrayList.remove(Integer.valueOf(R.string.aqc_cool_light));
        }

        // for led light
        if (AppFeature.BBK_LED_SUPPORT) {
        } else {
            // Also removes the indicator light when LED support is off; if the sysfs check already
            // removed it, this is a no-op.
            stringArrayList.remove("aqc_indicator_light");
            nameArrayList.remove(Integer.valueOf(R.string.aqc_indicator_light));
        }

        // for front camera light
        if (AppFeature.BBK_TELES_CAMERA_TRANSPARENT_BLOCK) {
        } else {
            stringArrayList.remove("aqc_front_camera_light");
            nameArrayList.remove(Integer.valueOf(R.string.aqc_front_camera_light));
        }

        // for otg periphereral
        if (UsbUtil.haveUsbOtg() || ("SDM845".equals(AppFeature.getPlatform())) || ("PD1928F_EX".equals(AppFeature.getProductModel()))) {
        } else {
            // Kept if USB OTG is present, the platform is SDM845, or the model equals PD1928F_EX
            // exactly.
            stringArrayList.remove("aqc_otg_test");
            nameArrayList.remove(Integer.valueOf(R.string.aqc_otg_test));
        }
        // for motor
        if (AppFeature.getProductModel().equals("TD1608")) {
            stringArrayList.remove("aqc_motor_test");
            nameArrayList.remove(Integer.valueOf(R.string.aqc_motor_test));
        }

        // for gyroscope
        if (AppFeature.BBK_GYROSCOPE_SUPPORT) {
        } else {
            stringArrayList.remove("aqc_gyroscope");
            nameArrayList.remove(Integer.valueOf(R.string.aqc_gyroscope));
        }

        // for nfc
        if (AppFeature.BBK_NOT_SUPPRT_NFC) {
            // This flag marks NFC as absent, so the item goes when it is true, the reverse of the
            // other flags.
            sysAppStringArrayList.remove("aqc_nfc");
            sysAppNameArrayList.remove(Integer.valueOf(R.string.aqc_nfc));
        }

        // for cct
        if (AppFeature.BBK_CCT_SUPPORT) {
        } else {
            sysAppStringArrayList.remove("cct_test");
            sysAppNameArrayList.remove(Integer.valueOf(R.string.cct_test));
        }

        // for multi mic
        if (AppFeature.BBK_MULTI_MIC_ECHO_SUPPORT) {
        } else {
            stringArrayList.remove("aqc_multi_mic");
            nameArrayList.remove(Integer.valueOf(R.string.aqc_multi_mic));
        }

        // The OIS gyroscope pair uses key aqc_gyroscope2 but resource aqc_ois_gyroscope; both
        // names are needed to keep the lists in step.
        if (AppFeature.BBK_GYROSCOPE_OIS_SUPPORT) {
        } else {
            stringArrayList.remove("aqc_gyroscope2");
            nameArrayList.remove(Integer.valueOf(R.string.aqc_ois_gyroscope));
        }

        // Each laser item depends on its own sensor flag, so a device may keep one, both or
        // neither.
        if (AppFeature.BBK_LASER_VL53L3_SUPPORT) {
        } else {
            stringArrayList.remove("aqc_laser_test_VL53L3");
            nameArrayList.remove(Integer.valueOf(R.string.aqc_laser_focus_10cm_precision_test_VL53L3));
        }

        if (AppFeature.BBK_LASER_TMF8801_SUPPORT) {
        } else {
            stringArrayList.remove("aqc_laser_test_TMF8801");
            nameArrayList.remove(Integer.valueOf(R.string.aqc_laser_focus_10cm_precision_test_TMF8801));
        }
        // Passes the pruned lists in group order: first-group keys and names, then second-group
        // keys and names.
        initArrayListData(sysAppStringArrayList, sysAppNameArrayList,
                stringArrayList, nameArrayList);
    }

    /**
     * These overrides only log; all behaviour comes from AqcVerifyTest.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LogUtil.d(TAG, "onConfigurationChanged = " + newConfig);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.d(TAG, "onPause");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogUtil.d(TAG, "intent = " + intent);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtil.d(TAG, "onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "onDestroy");
    }
}
