/*
 * Builds the analysis test list, covering fingerprint bound-display items, a second charger IC
 * check, and front and rear camera calibration and debug analysis, trimmed to what the device
 * reports. The static list is the full array until initItemList stores the filtered copy from
 * getShowItemString, and onCreate passes the current list to setDefaultItemString, so initItemList
 * must run first for the filtering to show.
 */
package com.cymerio.engineermode;

import android.content.Context;
import android.os.Bundle;

import com.cymerio.engineermode.camera.CameraUtil;
import com.cymerio.engineermode.fingerprint.FingerPrintUtil;
import com.cymerio.engineermode.utils.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ItemsAnalyze extends EngineerTestBase {
    public static final String TAG = "CalibrationsTest";
    public final static String[] mTestItemString = {
            "ultrasonic_rubber_head_bound_show", // 超声指纹测试分析
            "udfp_rubber_head_bound_show", "udfp_3d_rubber_head_bound_show", // 屏幕指纹测试分析 ,商显3d屏幕指纹
            "charger_ic_reset", // 第二路充电IC检测

            "camera_front_test_analyze", // 前摄光补校准分析
            "cam_f_main_rtb_test_analyze", // 前置超广角RTB调试分析
            "cam_f_main_wide_test_analyze", // 前置主摄RTB调试分析
            "cam_f_main_wide_cali_analyze", // 前置主摄RTB校准分析
            "cam_r_main_rtb_test_analyze", // 后置超广角RTB调试分析
            "cam_r_main_wide_test_analyze", // 后置主摄RTB调试分析
            "cam_r_main_tele_test_analyze", // 后置长焦RTB调试分析
            "cam_r_tele_peri_test_analyze", // 后置长焦及潜望RTT调试分析
            "cam_r_main_rtb_cali_analyze", // 后置超广角RTB校准分析
            "cam_r_main_wide_cali_analyze", // 后置主摄RTB校准分析
            "cam_r_main_tele_cali_analyze", // 后置长焦RTB校准分析
            "cam_r_tele_peri_cali_analyze", // 后置长焦及潜望RTT校准分析
            "cam_r_main_peri_cali_analyze", //后置主摄及潜望RTT量产校准及分析
            "cam_r_main_peri_test_analyze", //后置主摄及潜望RTT调试分析
            };
    /**
     * Static and shared; onCreate shows the full unfiltered array if initItemList has not run.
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
     * Each check removes from a mutable copy the items tied to a missing camera type, fingerprint
     * module, board version or feature flag; kept items keep their order from mTestItemString.
     */
    private static String[] getShowItemString(Context context) {
        List<String> tempList = Arrays.asList(mTestItemString);
        ArrayList<String> arrayList = new ArrayList<String>(tempList);

        // 光学指纹模块
        if (!FingerPrintUtil.isSupportOpticalFp(context)) {
            arrayList.remove("udfp_rubber_head_bound_show");
            arrayList.remove("udfp_3d_rubber_head_bound_show");
        }
        // 前置校准检测项目
        if (!CameraUtil.isSupportCamera(true, "RTBOnly")) {
            arrayList.remove("cam_f_main_rtb_test_analyze");
        }
        // 前置校准检测项目
        if (!CameraUtil.isSupportCamera(true, "Wide")) {
            arrayList.remove("cam_f_main_wide_test_analyze");
            arrayList.remove("cam_f_main_wide_cali_analyze");
        }
        // 后置校准检测项目
        if (!CameraUtil.isSupportCamera(false, "RTBOnly")) {
            arrayList.remove("cam_r_main_rtb_test_analyze");
            arrayList.remove("cam_r_main_rtb_cali_analyze");
        }
        // The virtual-unsupported flag removes the RTB items even when an RTBOnly rear camera is
        // reported.
        if (arrayList.contains("cam_r_main_rtb_test_analyze") && AppFeature.BBK_REAR_MAIN_RTB_VIRT_UNSUPPORT) {
            arrayList.remove("cam_r_main_rtb_test_analyze");
        }
        if (arrayList.contains("cam_r_main_rtb_cali_analyze") && AppFeature.BBK_REAR_MAIN_RTB_VIRT_UNSUPPORT) {
            arrayList.remove("cam_r_main_rtb_cali_analyze");
        }
        if (!CameraUtil.isSupportCamera(false, "Wide")) {
            arrayList.remove("cam_r_main_wide_test_analyze");
            arrayList.remove("cam_r_main_wide_cali_analyze");
        }
        // The tele items survive a missing Tele camera when CAM_REAR_MAIN_TELE_VIRT_SUPPORT is
        // set.
        if (!CameraUtil.isSupportCamera(false, "Tele") && !AppFeature.CAM_REAR_MAIN_TELE_VIRT_SUPPORT) {
            arrayList.remove("cam_r_main_tele_test_analyze");
            arrayList.remove("cam_r_main_tele_cali_analyze");
        }
        // Models containing PD1931 lose only the tele calibration analysis; the tele debug
        // analysis item can remain.
        if (AppFeature.getProductModel().contains("PD1931")){
            arrayList.remove("cam_r_main_tele_cali_analyze");
        }
        if (!CameraUtil.isSupportCamera(false, "Tele") || !CameraUtil.isSupportCamera(false, "Periscope")) {
            arrayList.remove("cam_r_tele_peri_test_analyze");
            arrayList.remove("cam_r_tele_peri_cali_analyze");
        }
        // Both wide items go together, triggered only when the debug item survived the Wide check
        // and the flag is set.
        if (arrayList.contains("cam_r_main_wide_test_analyze") && AppFeature.BBK_REAR_MAIN_WIDE_VIRT_UNSUPPORT) {
            arrayList.remove("cam_r_main_wide_test_analyze");
            arrayList.remove("cam_r_main_wide_cali_analyze");
        }
        // Kept only when isHardwareBoardVersion accepts these exact arguments.
        if(!AppFeature.isHardwareBoardVersion("PD2024",0,"0")){
            arrayList.remove("cam_r_main_peri_cali_analyze");
            arrayList.remove("cam_r_main_peri_test_analyze");
        }
        // The charger IC and ultrasonic items depend only on their feature flags, not on any
        // camera check.
        if(!AppFeature.BBK_DOUBLE_BATTERY){
            arrayList.remove("charger_ic_reset");
        }

        if (!AppFeature.BBK_ULTRA_FP_SUPPORT) {
            arrayList.remove("ultrasonic_rubber_head_bound_show");
        }

        LogUtil.d(TAG, "arrayList: " + arrayList);
        String[] itemString = arrayList.toArray(new String[arrayList.size()]);
        return itemString;
    }
}
