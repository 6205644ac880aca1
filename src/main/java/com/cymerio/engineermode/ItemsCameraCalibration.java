/*
 * Lists the front main camera white balance and LCS write calibration items. getShowItemString
 * applies no device checks, so initItemList only swaps in an equal copy of the three-item array
 * that onCreate then shows.
 */
package com.cymerio.engineermode;

import android.content.Context;
import android.os.Bundle;

import com.cymerio.engineermode.utils.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ItemsCameraCalibration extends EngineerTestBase {
    public static final String TAG = "CalibrationsTest";
    public final static String[] mTestItemString = {
            "cam_f_main_awb_write_3100k_cali", // 前置主镜白平衡3100K写入校准
            "cam_f_main_awb_write_5100k_cali", // 前置主镜白平衡5100K写入校准
            "cam_f_main_lcs_write_5100k_cali", // 前置主镜LCS 5100K写入校准
        };
    /**
     * Static, and the same array as mTestItemString until initItemList replaces it.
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
     * Performs no filtering, so every device gets all three items in array order.
     */
    private static String[] getShowItemString(Context context) {
        List<String> tempList = Arrays.asList(mTestItemString);
        ArrayList<String> arrayList = new ArrayList<String>(tempList);


        LogUtil.d(TAG, "arrayList: " + arrayList);
        String[] itemString = arrayList.toArray(new String[arrayList.size()]);
        return itemString;
    }
}
