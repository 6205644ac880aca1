/*
 * Builds the after-sale test list for this device and provides a stepper over its camera items.
 * The static list starts as the full item array. initItemList replaces it with the filtered result
 * of getShowItemString, and onCreate hands whichever list is current to setDefaultItemString, so
 * initItemList has to run before the activity is created for the filtering to take effect.
 * getCamItemSale reruns the filter and keeps names containing "cam_". CamAfterSaleUtil walks that
 * list in order and maps each calibration item to its engine-mode index.
 */
package com.cymerio.engineermode;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import com.cymerio.engineermode.camera.CameraUtil;
import com.cymerio.engineermode.utils.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ItemsAfterSale extends EngineerTestBase {
    public static final String TAG = "CalibrationsTest";
    public final static String[] mTestItemString = {
        "camera_optimize",//更新前后置视频camera dat参数、medict文件及二维码相关文件
        "camera_one_click_sale",//一键校准参数优化
        "cam_r_main_rtb_cali_sale",//后置超广角RTB售后校准
        "cam_r_main_wide_cali_sale",//后置主摄RTB售后校准
        "cam_r_main_tele_cali_sale",//后置长焦RTB售后校准
        "cam_r_tele_peri_cali_sale",//后置长焦及潜望RTT售后校准
        "cam_r_wide_tele_cali_sale",//后置超广角及长焦RTT售后校准
        "multi_mic_test_after_sale",//多mic相关参数优化
        "cam_r_main_peri_cali_sale",//后置主摄及潜望RTT售后校准
        "cam_r_tele_toz_test_sale", // 后置长焦光学变焦对焦能力售后生产测试和调试
        };
    /**
     * Refers to the same array as mTestItemString until initItemList assigns a filtered copy;
     * being static, every instance of the activity sees the last assignment.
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
     * Copies the full array into a mutable list, then removes each item whose camera, feature
     * flag, project number, model or platform check fails; kept items stay in mTestItemString
     * order.
     */
    private static String[] getShowItemString(Context context) {
        List<String> tempList = Arrays.asList(mTestItemString);
        ArrayList<String> arrayList = new ArrayList<String>(tempList);
        int productNum = AppFeature.getProjectNum();

        if (!CameraUtil.isSupportCamera(false, "RTBOnly")) {
            arrayList.remove("cam_r_main_rtb_cali_sale");
        }
        // Example: with a rear Wide camera reported and project number 1932 the wide calibration
        // item is still dropped; with 1940 it stays unless BBK_REAR_MAIN_WIDE_VIRT_UNSUPPORT
        // removes it below.
        if (!CameraUtil.isSupportCamera(false, "Wide") || productNum == 1932 || productNum == 1936 || productNum == 1911 || productNum == 1931 || productNum == 1831) {
            arrayList.remove("cam_r_main_wide_cali_sale");
        }
        if (!CameraUtil.isSupportCamera(false, "Tele") && !AppFeature.CAM_REAR_MAIN_TELE_VIRT_SUPPORT) {
            arrayList.remove("cam_r_main_tele_test_analyze");
            arrayList.remove("cam_r_main_tele_cali_analyze");
            arrayList.remove("cam_r_main_tele_cali_sale");
        }
        if (!CameraUtil.isSupportCamera(false, "Tele") || !CameraUtil.isSupportCamera(false, "Periscope")) {
            arrayList.remove("cam_r_tele_peri_cali_sale");
        }
        if (!CameraUtil.isSupportCamera(false, "Tele") || !CameraUtil.isSupportCamera(false, "TeleOpticalZoom")) {
            arrayList.remove("cam_r_tele_toz_test_sale");
        }
        // Kept only when rear Wide and Tele are both reported, the project number is above 1950
        // and not 2001, and the model and platform match none of the listed strings; project 1950
        // drops it, while 1951 can keep it.
        if (!CameraUtil.isSupportCamera(false, "Wide") || !CameraUtil.isSupportCamera(false, "Tele") || productNum <= 1950 || productNum == 2001 || AppFeature.getProductModel().contains("PD2024") || AppFeature.getProductModel().contains("PD2006F_EX") ||  AppFeature.getPlatform().equals("ERD9815") || AppFeature.getProductModel().contains("PD2049")) {
            arrayList.remove("cam_r_wide_tele_cali_sale");
        }
        // The virtual-unsupported flags remove an item even when the matching camera type is
        // reported.
        if (arrayList.contains("cam_r_main_wide_cali_sale") && AppFeature.BBK_REAR_MAIN_WIDE_VIRT_UNSUPPORT) {
            arrayList.remove("cam_r_main_wide_cali_sale");
        }
        if (arrayList.contains("cam_r_main_rtb_cali_sale") && AppFeature.BBK_REAR_MAIN_RTB_VIRT_UNSUPPORT) {
            arrayList.remove("cam_r_main_rtb_cali_sale");
        }
        if (!AppFeature.BBK_MULTI_MIC_ECHO_SUPPORT) {
            arrayList.remove("multi_mic_test_after_sale");
        }
        // Kept only when isHardwareBoardVersion accepts these exact arguments.
        if (!AppFeature.isHardwareBoardVersion("PD2024", 0, "0")) {
            arrayList.remove("cam_r_main_peri_cali_sale");
        }
        // Project 1937 drops the one-click item; 1938 and above keep it.
        if (AppFeature.getProjectNum() < 1938) {
            arrayList.remove("camera_one_click_sale");
        }

        LogUtil.d(TAG, "arrayList: " + arrayList);
        String[] itemString = arrayList.toArray(new String[arrayList.size()]);
        return itemString;
    }

    /**
     * 返回当前支持的售后测试项中的摄像头项
     * */
    public static String[] getCamItemSale(Context context) {
        // Reruns the device filter instead of reading mShowItemString, so the result does not
        // depend on initItemList having been called.
        String[] itemSale = getShowItemString(context);
        ArrayList<String> camItemList = new ArrayList<String>(Arrays.asList(itemSale));
        Iterator<String> iterator = camItemList.iterator();
        while (iterator.hasNext()) {
            String name = iterator.next();
            // This is a substring test: "camera_optimize" and "camera_one_click_sale" lack "cam_"
            // and are dropped along with the microphone item, leaving the cam_r_* calibration
            // names.
            if (!name.contains("cam_")) {
                iterator.remove();
            }
        }
        String[] camItemArray = camItemList.toArray(new String[camItemList.size()]);
        LogUtil.d(TAG, "getCamItemSale...: " + camItemList.toString());
        return camItemArray;
    }
    /**
     * Holds a fixed name-to-index table for rear calibration items and a cursor, curTestId, into
     * the supported camera items computed at construction; for a non-empty list nextTest and
     * isTestOver keep the cursor between 0 and size-1.
     */
    public static class CamAfterSaleUtil {
        private String TAG = CamAfterSaleUtil.class.getSimpleName();
        /**
         * Engine-mode indexes returned by getEngTestIndex; a supported item missing here, such as
         * cam_r_tele_toz_test_sale, has no index.
         */
        private HashMap<String, Integer> mCamSaleIndexMap = new HashMap<>();
        private List<String> mSupportItem = null;
        private int curTestId = 0;
        public CamAfterSaleUtil(Context context) {
            mCamSaleIndexMap.put("cam_r_main_rtb_cali_sale", 30);
            mCamSaleIndexMap.put("cam_r_main_wide_cali_sale", 242);
            mCamSaleIndexMap.put("cam_r_main_tele_cali_sale", 234);
	    mCamSaleIndexMap.put("cam_r_tele_peri_cali_sale", 236);
            mCamSaleIndexMap.put("cam_r_wide_tele_cali_sale", 241);
            mCamSaleIndexMap.put("cam_r_main_peri_cali_sale", 258);
            // Fixed at construction; a later change in camera support shows up only in a new
            // instance.
            mSupportItem = Arrays.asList(getCamItemSale(context));
        }

        public boolean exsit(String testItem) {
            return mCamSaleIndexMap.containsKey(testItem);
        }

        public boolean support(String testItem) {
            return mSupportItem.contains(testItem);
        }

        /**
         * Throws Resources.NotFoundException for names outside the table, so callers should check
         * exsit first.
         */
        public int getEngTestIndex(String testItem) {
            if (!exsit(testItem)) {
                LogUtil.d(TAG, "not found testItem");
                throw new Resources.NotFoundException();
            }
            return mCamSaleIndexMap.get(testItem);
        }

        public int getCurTestId() {
            return curTestId;
        }

        /**
         * Throws IndexOutOfBoundsException when no camera item is supported, because an empty list
         * has no index 0.
         */
        public String getCurTestItem() {
            return mSupportItem.get(curTestId);
        }

        /**
         * True only while the cursor sits on the last item, and the same call rewinds it to 0;
         * with 3 items it is true at 2 and the cursor then reads 0. For an empty list size-1 is
         * -1, so this returns false.
         */
        public boolean isTestOver() {
            if (curTestId == mSupportItem.size() - 1) {
                curTestId = 0;
                return true;
            }
            return false;
        }

        /**
         * Wraps after the last item. With 3 items the sequence is 0, 1, 2, 0.
         */
        public void nextTest() {
            // For an empty list size-1 is -1, so the cursor stays at 0.
            if (curTestId >= mSupportItem.size() - 1) {
                curTestId = 0;
            } else {
                curTestId++;
            }
        }

    }
}
