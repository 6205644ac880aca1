/*
 * Shows one of three camera test pages chosen by the launching intent and resolves how each camera
 * test item is driven. onCreate filters the chosen page by the front and rear camera types
 * CameraUtil reports and hands the result to setDefaultItemString. The static maps, filled once by
 * initCameraTestParam, separate items that carry a '#'-separated message from items run by an
 * engine-mode index. getCamInterfaceType fills the maps itself, while getCameraTestIndex and
 * getCameraTestMsg need them filled beforehand.
 */
package com.cymerio.engineermode;

import android.os.Bundle;

import com.cymerio.engineermode.camera.CameraUtil;
import com.cymerio.engineermode.utils.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * 当mShowItemString配置引擎模式索引值时:索引值号可调用此类中getCameraTestIndex(String testItem)！！！<br>
 * 当mShowItemString配置以"eng_apk"头的测试项时:不需要调用此类！！！<br>
 */
public class ItemsCamera extends EngineerTestBase {
    public static final String TAG = "CalibrationsTest";

    public static final int TEST_PAGE_ENGINEERTEST_1 = 1;
    public static final int TEST_PAGE_ENGINEERTEST_2 = 2;
    public static final int TEST_PAGE_ENGINEERTEST_3 = 3;

    public static final String[] mItemsTestPaget1 = {
    };

    //摄像头视频录制测试
    public static final String[] mItemsTestPaget2 = {
        "camera_rear_main_video_record", // 后置主摄视频录制测试(apk测试项)
        "camera_rear_wide_video_record", // 后置宽角视频录制测试(apk测试项)
        "camera_rear_macro_video_record", // 后置近摄/微距视频录制测试(apk测试项)
        "camera_rear_tele_video_record", // 后置长焦视频录制测试(apk测试项)
        "camera_rear_peri_video_record", // 后置潜望视频录制测试(apk测试项)
        "camera_front_main_video_record", // 前置主摄视频录制测试(apk测试项)
        "camera_front_wide_video_record", // 前置宽角视频录制测试(apk测试项)
        "camera_front_macro_video_record", // 前置近摄/微距视频录制测试(apk测试项)
        "camera_front_tele_video_record", // 前置长焦视频录制测试(apk测试项)
        "camera_front_peri_video_record", // 前置潜望视频录制测试(apk测试项)
    };
    public static final String[] mItemsTestPaget3 = {
    };
    /**
     * Replaced by the filtered page in onCreate; the initial 2048-slot array holds only nulls.
     */
    public static String[] mShowItemString = new String[2048];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d(TAG, "onCreate");

        // A missing extra selects page 1. Pages 1 and 3 are empty arrays and yield empty lists;
        // any value other than 1 to 3 leaves the static array as the previous call set it, or the
        // null-filled initial one.
        int testPage = getIntent().getIntExtra("testPage", TEST_PAGE_ENGINEERTEST_1);
        if (TEST_PAGE_ENGINEERTEST_1 == testPage) {
            mShowItemString = getShowItemString(mItemsTestPaget1);
        } else if (TEST_PAGE_ENGINEERTEST_2 == testPage) {
            mShowItemString = getShowItemString(mItemsTestPaget2);
        } else if (TEST_PAGE_ENGINEERTEST_3 == testPage) {
            mShowItemString = getShowItemString(mItemsTestPaget3);
        }
        setDefaultItemString(mShowItemString);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "onDestory");
    }

    /**
     * Works on a copy, so the page constants stay unchanged. The main video record items have no
     * check and stay whenever the page lists them; removing names a page lacks, as on pages 1 and
     * 3, changes nothing.
     */
    private static String[] getShowItemString(String[] items) {
        List<String> tempList = Arrays.asList(items);
        ArrayList<String> arrayList = new ArrayList<String>(tempList);

        // 后置视频录制测试项目
        if (!CameraUtil.isSupportCamera(false, "Wide")) {
            arrayList.remove("camera_rear_wide_video_record");
        }
        if (!CameraUtil.isSupportCamera(false, "Tele")) {
            arrayList.remove("camera_rear_tele_video_record");
        }
        if (!CameraUtil.isSupportCamera(false, "Periscope")) {
            arrayList.remove("camera_rear_peri_video_record");
        }
        if (!CameraUtil.isSupportCamera(false, "Macro")) {
            arrayList.remove("camera_rear_macro_video_record");
        }
        // 前置视频录制测试项目
        if (!CameraUtil.isSupportCamera(true, "Wide")) {
            arrayList.remove("camera_front_wide_video_record");
        }
        if (!CameraUtil.isSupportCamera(true, "Tele")) {
            arrayList.remove("camera_front_tele_video_record");
        }
        if (!CameraUtil.isSupportCamera(true, "Periscope")) {
            arrayList.remove("camera_front_peri_video_record");
        }
        if (!CameraUtil.isSupportCamera(true, "Macro")) {
            arrayList.remove("camera_front_macro_video_record");
        }

        LogUtil.d(TAG, "arrayList: " + arrayList);
        String[] itemString = arrayList.toArray(new String[arrayList.size()]);
        return itemString;
    }
    // =======================测试项界面接口类型========================
    public static final int TEST_CAM_INTERFACE_TYPE_UNKNOWN = -1;
    /**
     * Values returned by getCamInterfaceType.
     */
    public static final int TEST_CAM_INTERFACE_TYPE_MSG     = 0;
    public static final int TEST_CAM_INTERFACE_TYPE_INDEX   = 1;
    // =======================引擎模式参数========================
    public static HashMap<String, Integer> sCameraTestIndexMap = null;
    /** 非引擎模式的传参信息(要求格式:模块名#正反面#类型#测试项名#属性名#初始值)*/
    public static HashMap<String, String> sCameraTestMsgMap = null;
    /**
     * 返回测试项在sCameraTestIndexMap中配置的引擎模式索引值，未配置时返回-1
     * */
    public static int getCameraTestIndex(String testItem) {
        // Throws NullPointerException if initCameraTestParam has not yet created the map. Example:
        // "camera_fill_light" gives 19, while a video record item gives -1.
        int index = -1;
        if (sCameraTestIndexMap.containsKey(testItem)) {
            index = sCameraTestIndexMap.get(testItem).intValue();
        }

        LogUtil.d(TAG, "testItem = " + testItem + "; index = " + index);
        return index;
    }
    /** 非引擎模式的传参信息(要求格式:模块名#正反面#类型#测试项名#属性名#初始值)*/
    public static String getCameraTestMsg(String testItem) {
        // Unknown items yield the text "NULL", not a null reference, matching the NULL
        // placeholders inside the messages; like the index lookup it throws NullPointerException
        // before initialisation.
        String msg = "NULL";
        if (sCameraTestMsgMap.containsKey(testItem)) {
            msg = sCameraTestMsgMap.get(testItem);
        }

        LogUtil.d(TAG, "testItem = " + testItem + "; msg = " + msg);
        return msg;
    }
    /** 非引擎模式的传参信息初始化 */
    public static void initCameraTestParam() {
        // Each map is created only once. The index map holds the engine-mode indexes that the
        // other callers of the engineer camera use for the same tests.
        if (sCameraTestIndexMap == null) {
            sCameraTestIndexMap = new HashMap<String, Integer>();
            sCameraTestIndexMap.put("camera_rear_main_test", 11);
            sCameraTestIndexMap.put("camera_front_main_test", 12);
            sCameraTestIndexMap.put("camera_rear_rtb_test", 13);
            sCameraTestIndexMap.put("camera_fill_light", 19);
        }
        if (sCameraTestMsgMap == null) {
            sCameraTestMsgMap = new HashMap<String, String>();

            // 不使用外部引擎模式传递信息,自行初始化
            sCameraTestMsgMap.put("camera_rear_main_video_record", "eng_apk_camera#rear#main#video_record#record_time 0#NULL");
            sCameraTestMsgMap.put("camera_rear_wide_video_record", "eng_apk_camera#rear#wide#video_record#record_time 0#NULL");
            sCameraTestMsgMap.put("camera_rear_tele_video_record", "eng_apk_camera#rear#tele#video_record#record_time 0#NULL");
            sCameraTestMsgMap.put("camera_rear_peri_video_record", "eng_apk_camera#rear#peri#video_record#record_time 0#NULL");
            sCameraTestMsgMap.put("camera_rear_macro_video_record", "eng_apk_camera#rear#macro#video_record#record_time 0#NULL");

            sCameraTestMsgMap.put("camera_front_main_video_record", "eng_apk_camera#front#main#video_record#record_time 0#NULL");
            sCameraTestMsgMap.put("camera_front_wide_video_record", "eng_apk_camera#front#wide#video_record#record_time 0#NULL");
            sCameraTestMsgMap.put("camera_front_tele_video_record", "eng_apk_camera#front#tele#video_record#record_time 0#NULL");
            sCameraTestMsgMap.put("camera_front_peri_video_record", "eng_apk_camera#front#peri#video_record#record_time 0#NULL");
            sCameraTestMsgMap.put("camera_front_macro_video_record", "eng_apk_camera#front#macro#video_record#record_time 0#NULL");

            // The eng_AT_camera entries join two cameras in the type field with '&', e.g.
            // main&wide, and use NULL for both attribute and initial value.
            sCameraTestMsgMap.put("cam_f_main_wide_virt_test", "eng_AT_camera#front#main&wide#virt_test#NULL#NULL");
            sCameraTestMsgMap.put("cam_r_main_wide_virt_test", "eng_AT_camera#rear#main&wide#virt_test#NULL#NULL");
            sCameraTestMsgMap.put("cam_r_main_rtb_virt_test", "eng_AT_camera#rear#main&rtb#virt_test#NULL#NULL");
            sCameraTestMsgMap.put("cam_r_main_tele_virt_test", "eng_AT_camera#rear#main&tele#virt_test#NULL#NULL");
        }
    }

    /**
     * 测试项的接口<br>
     * 0 伪测试<br>
     * 1 引擎模式<br>
     * -1 未知类型<br>
     */
    public static int getCamInterfaceType(String testItem) {
        // Fills the maps on first use, so this method works without any earlier initialisation
        // call.
        initCameraTestParam();

        // The message map is checked first, so an item in both maps would report
        // TEST_CAM_INTERFACE_TYPE_MSG. Every page 2 item has a message entry and returns 0,
        // "camera_rear_main_test" returns 1, and an unlisted name returns -1.
        if (sCameraTestMsgMap.containsKey(testItem)) {
            return TEST_CAM_INTERFACE_TYPE_MSG;
        } else if (sCameraTestIndexMap.containsKey(testItem)) {
            return TEST_CAM_INTERFACE_TYPE_INDEX;
        } else {
            return TEST_CAM_INTERFACE_TYPE_UNKNOWN;
        }
    }
}
