/*
 * Supplies the item keys for the fifth engineer-test tab: back-side display, sensor and ToF
 * checks. initItemList filters the master array into the static mShowItemString, which onCreate
 * hands to the base class; pause and stop only log.
 */
package com.cymerio.engineermode;

import android.content.Context;
import android.os.Bundle;

import com.cymerio.engineermode.utils.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EngineerTest5 extends EngineerTestBase {
    public static final String TAG = "EngineerTest5";
    public static final String[] mTestItemString = new String[]{"calibrations_test_back","infrared_back"
            ,"light_sensor_back", "back_light_setting_back","wakeup_back", "bad_screen_back","lcm_noise_back","hand_write_back"
            ,"lcm_color_temp_test_back", "tof_ir_brightness_test", "tof_ir_resolution","tof_depth_test_near", "tof_depth_test_far"
            , "tof_depth_linear_test","tof_preheat","tof_preheat_lock","tof_rgbd_check"};

    /**
     * Holds the full array until initItemList replaces it with the filtered copy.
     */
    public static String[] mShowItemString = mTestItemString;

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
    public void onResume() {
        super.onResume();
    }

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

    private static String[] getShowItemString(Context context) {
        List<String> tempList = Arrays.asList(mTestItemString);
        List<String> arrayList = new ArrayList<String>(tempList);
        // TOF 测试项仅在支持 TOF 且已授权时显示
        if (!AppFeature.BBK_CAMERA_TOF_SUPPORT || !mIsEMAuthorized) {
            arrayList.remove("tof_ir_brightness_test");
            arrayList.remove("tof_ir_resolution");
            arrayList.remove("tof_depth_test_near");
            arrayList.remove("tof_depth_test_far");
            arrayList.remove("tof_depth_linear_test");
            arrayList.remove("tof_preheat");
            arrayList.remove("tof_preheat_lock");
            arrayList.remove("tof_rgbd_check");
        }
        LogUtil.d(TAG, "arrayList " + arrayList);

        // toArray with a presized array fills that array directly instead of allocating another.
        String[] itemString = arrayList.toArray(new String[arrayList.size()]);
        return itemString;
    }
}
