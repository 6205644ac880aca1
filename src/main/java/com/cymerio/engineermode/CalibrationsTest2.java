/*
 * Second calibration menu with a shorter master list of back-side, ring-light and TOF items. It is
 * filtered the same way: initItemList stores the filtered array in a static field, and onCreate
 * hands that field to the base class.
 */
package com.cymerio.engineermode;

import android.content.Context;
import android.os.Bundle;

import com.cymerio.engineermode.utils.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CalibrationsTest2 extends EngineerTestBase {
    public static final String TAG = "CalibrationsTest2";

    public static final String[] mTestItemString = {
            "light_sensor_cali_back",
            "infrared_calibration_back",
            "lcm_color_temp_cali_back",
            "ring_light_cali",
            "tof_linear_cali",
            "tof_linear_20cm_cali",
            "tof_planarity_cali",
            "tof_planarity_20cm_cali",
            "tof_rgbd_cali",
    };
    /**
     * Same array as the master list until initItemList replaces it.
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
    public void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "onDestory");
    }

    /**
     * Only the ring-light item and the five TOF items can be dropped; the three back-side items
     * are always shown.
     */
    private static String[] getShowItemString(Context context) {
        List<String> tempList = Arrays.asList(mTestItemString);
        List<String> arrayList = new ArrayList<String>(tempList);

        if (!AppFeature.BBK_RING_LIGHT_SUPPORT) {
            arrayList.remove("ring_light_cali");
        }

        // TOF items are gated by a camera TOF feature flag here, not by a per-camera support
        // query.
        if (!AppFeature.BBK_CAMERA_TOF_SUPPORT) {
            arrayList.remove("tof_linear_cali");
            arrayList.remove("tof_linear_20cm_cali");
            arrayList.remove("tof_planarity_cali");
            arrayList.remove("tof_planarity_20cm_cali");
            arrayList.remove("tof_rgbd_cali");
        }

        LogUtil.d(TAG, "arrayList: " + arrayList);
        String[] tempold = arrayList.toArray(new String[arrayList.size()]);
        return tempold;
    }
}
