/*
 * Builds the list of calibration items shown on a calibration menu screen, and handles the
 * hardware keys used when the screen runs under AQC testing. initItemList filters a fixed master
 * list once: it drops each key whose camera, feature-flag, file or product check fails, and stores
 * the result in a static field. onCreate passes that field to the base class. When the launching
 * intent carries is_aqc_testing, the volume keys end the activity with a result naming this screen
 * or "previous", and a two-second wait after creation blocks the volume-down advance.
 */
package com.cymerio.engineermode;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.Toast;

import com.cymerio.engineermode.camera.CameraUtil;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.verifytest.aqc.AqcVerifyTest;
import com.cymerio.engineermode.verifytest.interference.TwoButtonDialogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CalibrationsTest extends EngineerTestBase {
    public static final String TAG = "CalibrationsTest";

    /**
     * Master list in display order; filtering removes keys by value and never reorders them, so
     * the order written here is the order shown.
     */
    public static final String[] mTestItemString = {
            "items_camera_calibration",
            "light_sensor_cali",
            "dark_light_sensor_cali",
            "bright_light_sensor_cali",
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
            "cam_r_tele_peri_fuse_cali",
            "camera_pop_calibration",
            "rotary_camera_pop_cali",
            "rotary_camera_rotary_cali",
            "sidekey_cali_right",
            "smart_speaker_amplifier_cali",
            "smart_speaker_amplifier2_cali",
            "lcm_color_temp_cali",
            "tof_linear_cali",
            "tof_linear_20cm_cali",
            "tof_planarity_cali",
            "tof_planarity_20cm_cali",
            "tof_rgbd_cali",
            "double_under_infrared_high_cali",
            "double_under_infrared_low_cali",
            "teles_cmera_cool_light_cali",
            "linear_motor_cali",
            "linear_motor_2_cali",
            "cct_cali",
            "laser_focus_offset_cali_VL53L3",
            "laser_focus_crosstalk_cali_VL53L3",
            "laser_focus_clock_cali_TMF8801",
            "laser_focus_crosstalk_cali_TMF8801",
            "cam_r_wide_tele_cali",
            "cam_r_main_tele_virt_cali",
            "cam_r_main_rtb_virt_cali",
            "cam_r_main_wide_virt_cali",
            "cam_r_main_peri_virt_cali",
            "cam_r_tele_toz_virt_cali",
            "cam_f_main_wide_virt_cali",
            "senor_barometer_cali"
    };
    /**
     * Starts out as the very same array as the master list, so a screen created before
     * initItemList has run shows every item unfiltered.
     */
    public static String[] mShowItemString = mTestItemString;

    /**
     * Replaces the static reference rather than editing an array, so it must run before onCreate
     * for the filtered list to reach the screen.
     */
    public static void initItemList(Context context) {
        mShowItemString = getShowItemString(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtil.d(TAG, "onCreate");
        if (getIntent().getBooleanExtra("is_aqc_testing", false)) {
            // private window flag applied while running under AQC testing
            getWindow().addPrivateFlags(AppFeature.FLAG_HOMEKEY_DISPATCHED);
        }

        // Whatever array initItemList last stored is what the base class displays.
        setDefaultItemString(mShowItemString);

        // The flag is raised before the two-second Runnable is posted, so a volume-down release
        // during that window only shows a wait toast. The Handler binds to the main looper because
        // onCreate runs on the main thread.
        mWait = true;
        new Handler().postDelayed(mRunnable, 2000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "onDestory");
    }

    /**
     * Copies the master list into an ArrayList, because the list from Arrays.asList is fixed-size
     * and would throw on remove. It then applies independent checks, each removing by value;
     * removing an absent key changes nothing. Example: with no gyroscope flag and camera motor
     * type 1, gyroscope_calibration and both rotary items go, while camera_pop_calibration stays.
     */
    private static String[] getShowItemString(Context context) {
        List<String> tempList = Arrays.asList(mTestItemString);
        List<String> arrayList = new ArrayList<String>(tempList);

        if (!AppFeature.getProductModel().equals("EXP1933")) {
            arrayList.remove("items_camera_calibration");
        }
        if (!AppFeature.BBK_BARAMETER_SUPPORT) {
            arrayList.remove("senor_barometer_cali");
        }
        // The rear dual-camera item goes when the rear camera has neither RTBOnly nor Wide, or
        // when the project is at or above PD 1955 or TD 1909. The one exempted model string always
        // keeps it, since no other check removes this key.
        if (((!CameraUtil.isSupportCamera(false, "RTBOnly") && !CameraUtil.isSupportCamera(false, "Wide"))
                || AppFeature.isAboveEqualPD(1955) || AppFeature.isAboveEqualTD(1909))
                && !AppFeature.getProductModel().equals("PD1730G")) {
            arrayList.remove("b_double_camera_calibration");
        }
        if (!CameraUtil.isSupportCamera(false, "Tele") && !AppFeature.CAM_REAR_MAIN_TELE_VIRT_SUPPORT) {
            arrayList.remove("cam_r_main_tele_virt_cali");
        }
        if (!CameraUtil.isSupportCamera(false, "Tele") || !CameraUtil.isSupportCamera(false, "Periscope")) {
            arrayList.remove("cam_r_tele_peri_fuse_cali");
        }
        // The wide-tele item needs both rear Wide and Tele and a project number of at least 1955;
        // it is also dropped for several listed models and platforms.
        if (!CameraUtil.isSupportCamera(false, "Wide") || !CameraUtil.isSupportCamera(false, "Tele")
                || AppFeature.getProjectNum() < 1955 || AppFeature.getProductModel().contains("PD2024") || (AppFeature.getPlatform().equals("SM7250") && !AppFeature.getProductModel().contains("PD2005"))
                || AppFeature.getProductModel().contains("PD2006F_EX") || AppFeature.getPlatform().equals("ERD9815") || AppFeature.getProductModel().contains("PD2049") | AppFeature.getProductModel().contains("PD2056")) {
            arrayList.remove("cam_r_wide_tele_cali");
        }

        // Uses the opposite project threshold from the rear dual-camera check. On a project at or
        // above PD 1955 with a rear Wide camera, this virtual item stays while the dual-camera
        // item is removed, unless the model is exempt from that removal.
        if (!CameraUtil.isSupportCamera(false, "Wide") ||
                (!AppFeature.isAboveEqualPD(1955) && !AppFeature.isAboveEqualTD(1909))) {
            arrayList.remove("cam_r_main_wide_virt_cali");
        }

        // Front-camera counterpart of the rear pairing, with the threshold moved to PD 1969 or TD
        // 1910.
        if ((!CameraUtil.isSupportCamera(true, "RTBOnly") && !CameraUtil.isSupportCamera(true, "Wide")) ||
             AppFeature.isAboveEqualPD(1969) || AppFeature.isAboveEqualTD(1910)) {
            arrayList.remove("f_double_camera_calibration");
        }

        // Kept only with a front Wide camera on a project at or above that front threshold, so it
        // takes over where the front dual-camera item was removed for being too new.
        if ((!CameraUtil.isSupportCamera(true, "Wide") ||
                (!AppFeature.isAboveEqualPD(1969) && !AppFeature.isAboveEqualTD(1910)))) {
                arrayList.remove("cam_f_main_wide_virt_cali");
        }

        if (!CameraUtil.isSupportCamera(false, "RTBOnly") ||
                AppFeature.getProjectNum() < 1955) {
            arrayList.remove("cam_r_main_rtb_virt_cali");
        }
        if (!CameraUtil.isSupportCamera(false, "TeleOpticalZoom")) {
            arrayList.remove("cam_r_tele_toz_virt_cali");
        }
        // Runs after the RTBOnly and project check, so this flag can still drop the item on
        // hardware that supports it; the contains guard only skips a remove that would do nothing.
        if (arrayList.contains("cam_r_main_rtb_virt_cali") && AppFeature.BBK_REAR_MAIN_RTB_VIRT_UNSUPPORT) {
            arrayList.remove("cam_r_main_rtb_virt_cali");
        }
        if (arrayList.contains("cam_r_main_wide_virt_cali") && AppFeature.BBK_REAR_MAIN_WIDE_VIRT_UNSUPPORT) {
            arrayList.remove("cam_r_main_wide_virt_cali");
        }
        // Depends only on the hardware board version check, not on any camera support query.
        if (!AppFeature.isHardwareBoardVersion("PD2024", 0, "0")) {
            arrayList.remove("cam_r_main_peri_virt_cali");
        }
        if (!AppFeature.BBK_GYROSCOPE_SUPPORT) {
            arrayList.remove("gyroscope_calibration");
        }
        // Needs the OIS gyroscope flag and is also dropped for one listed model.
        if (!AppFeature.BBK_GYROSCOPE_OIS_SUPPORT || AppFeature.getProductModel().contains("PD2056")) {
            arrayList.remove("gyroscope_ois_calibration");
        }
        if (!AppFeature.BBK_FLASH_LIGHT_CALI_SUPPORT) {
            arrayList.remove("flash_light_cali");
        }

        // Needs the front flash flag; two listed models also lose it from Android 7.1 (N_MR1)
        // onward.
        if (!AppFeature.BBK_FRONT_FLASH_LIGHT_CALI_SUPPORT ||
                ((AppFeature.getProductModel().equals("PD1602") || AppFeature.getProductModel().equals("PD1603"))
                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)) {
            arrayList.remove("front_flash_light_cali");
        }

        if (!AppFeature.BBK_SMART_SPEAKER_AMPLIFIER_CAL) {
            arrayList.remove("smart_speaker_amplifier_cali");
        }

        if (!AppFeature.BBK_SUB_SMART_SPEAKER_AMPLIFIER_CAL) {
            arrayList.remove("smart_speaker_amplifier2_cali");
        }

        // The motor type chooses between pop-up variants. Value 2 keeps the two rotary items and
        // value 1 keeps the single pop item; any other value removes all three.
        if (CameraUtil.getCamMotorType() != 2) {
            arrayList.remove("rotary_camera_pop_cali");
            arrayList.remove("rotary_camera_rotary_cali");
        }
        // Either the dark/bright pair or the single light-sensor item remains, never both.
        if (!AppFeature.BBK_LCM_LIGHT_SENSOR) {
            arrayList.remove("dark_light_sensor_cali");
            arrayList.remove("bright_light_sensor_cali");
        } else {
            arrayList.remove("light_sensor_cali");
        }

        arrayList.remove("top_light_sensor_cali");

        if (CameraUtil.getCamMotorType() != 1) {
            arrayList.remove("camera_pop_calibration");
        }

        // Kept only when that APK exists on the system partition.
        if (!AppFeature.isFileExist("/system/app/ForceCaliTest/ForceCaliTest.apk")) {
            arrayList.remove("sidekey_cali_right");
        }

        if (!AppFeature.BBK_INFRARED_NEAR) {
            arrayList.remove("infrared_calibration");
        }

        if (!AppFeature.BBK_UNDER_INFRARED) {
            arrayList.remove("under_infrared_cali");
        }

        if (!AppFeature.BBK_UNDER_INFRARED_LOW) {
            arrayList.remove("under_infrared_low_cali");
        }

        if (!AppFeature.BBK_DOUBLE_UNDER_INFRARED) {
            arrayList.remove("double_under_infrared_high_cali");
            arrayList.remove("double_under_infrared_low_cali");
        }

        // Kept when the double-LCM flag is set or the model matches either listed string.
        if (!AppFeature.BBK_DOUBLE_LCM && !AppFeature.getProductModel().contains("PD2049") && !AppFeature.getProductModel().contains("PD2056")) {
            arrayList.remove("lcm_color_temp_cali");
        }

        // The five TOF items follow a rear Tof camera support query here, rather than a feature
        // flag.
        if (!CameraUtil.isSupportCamera(false, "Tof")) {
            arrayList.remove("tof_linear_cali");
            arrayList.remove("tof_linear_20cm_cali");
            arrayList.remove("tof_planarity_cali");
            arrayList.remove("tof_planarity_20cm_cali");
            arrayList.remove("tof_rgbd_cali");
        }

        if (!AppFeature.BBK_CCT_SUPPORT) {
            arrayList.remove("cct_cali");
        }

        if (!AppFeature.BBK_LASER_VL53L3_SUPPORT) {
            arrayList.remove("laser_focus_crosstalk_cali_VL53L3");
            arrayList.remove("laser_focus_offset_cali_VL53L3");
        }

        if (!AppFeature.BBK_LASER_TMF8801_SUPPORT) {
            arrayList.remove("laser_focus_crosstalk_cali_TMF8801");
            arrayList.remove("laser_focus_clock_cali_TMF8801");
        }

        if (!AppFeature.BBK_TELES_CAMERA_TRANSPARENT_BLOCK) {
            arrayList.remove("teles_cmera_cool_light_cali");
        }

        if (!AppFeature.BBK_LINEAR_MOTOR_SUPPORT) {
            arrayList.remove("linear_motor_cali");
        }
        if (!AppFeature.BBK_LINEAR_MOTOR_2_SUPPORT) {
            arrayList.remove("linear_motor_2_cali");
        }

        LogUtil.d(TAG, "arrayList: " + arrayList);
        // Because the target array has exactly the list's size, toArray fills and returns that
        // same array.
        String[] tempold = arrayList.toArray(new String[arrayList.size()]);
        return tempold;
    }

    /**
     * Under AQC testing the volume-down press is consumed, so its action happens only on release
     * in onKeyUp; all other presses reach the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN &&
                getIntent().getBooleanExtra("is_aqc_testing", false)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * True during the two-second window after onCreate. It is read and written only on the main
     * thread, since the Runnable is posted to a main-thread Handler.
     */
    private boolean mWait = false;
    Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            mWait = false;
        }
    };

    /**
     * Under AQC testing, volume-down and volume-up finish with result -1 (RESULT_OK) and an
     * aqc_result of this TAG or "previous", for the caller to act on. Home and back show a confirm
     * dialog instead. Outside AQC testing every key falls through to the base class.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (getIntent().getBooleanExtra("is_aqc_testing", false)) {
                if (mWait) {
                    // Consumes the key without finishing, so the screen stays until the wait flag
                    // clears.
                    Toast.makeText(this, R.string.lcm_wait_alert, 500).show();
                    return true;
                } else {
                    Intent intent = new Intent(this, AqcVerifyTest.class);
                    intent.putExtra("aqc_result", TAG);
                    this.setResult(-1, intent);
                    finish();
                    return true;
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (getIntent().getBooleanExtra("is_aqc_testing", false)) {
                Intent intent = new Intent(this, AqcVerifyTest.class);
                intent.putExtra("aqc_result", "previous");
                this.setResult(-1, intent);
                finish();
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_BACK) {
            if (getIntent().getBooleanExtra("is_aqc_testing", false)) {
                // Only the positive button finishes the activity; the negative callback does
                // nothing, so the test keeps running.
                TwoButtonDialogUtils.showDialogCustom(CalibrationsTest.this, R.string.dialog_exit,R.string.test_running, new TwoButtonDialogUtils.OnDialogClicked() {
                    @Override
                    public void onPositiveClicked() {
                        CalibrationsTest.this.finish();
                    }
                    @Override
                    public void onNegativeClicked() {
                    }
                });
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }
}
