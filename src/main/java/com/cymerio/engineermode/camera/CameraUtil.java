/*
 * Answers camera capability questions for test screens from system properties and the camera_type
 * entry of /etc/em_features.xml. isSupportCamera is the main check. For some models it reads
 * sensor properties instead, and it rejects some board versions. Otherwise it edits the configured
 * type list per board before matching the requested type in the front or back list.
 * configOldCameraItemName uses it to pick string resources. The other helpers read motor type and
 * macro support, and onOffBackMainFlashLight switches the rear flash by torch mode or by a
 * message, depending on solution and platform.
 */
package com.cymerio.engineermode.camera;

import android.content.Context;
import android.hardware.camera2.CameraManager;
import android.os.SystemProperties;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.FeatureParser;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.SystemUtil;

import java.util.Hashtable;

public class CameraUtil {

    private static final String TAG = CameraUtil.class.getSimpleName();

    /**
     * 从camera配置中，获取是否有对应类型的camera
     *
     * @param isFront         是否是前置摄像头
     * @param vivo_camera_type 需要判断的类型
     * @return 该类型是否支持
     */
    public static boolean isSupportCamera(boolean isFront, String vivo_camera_type) {
        try {
            // For the one model tested here, only Macro and Wide go to isSupportCameraType, which
            // reads sensor names instead of the XML. Other types continue below.
            if (AppFeature.getProductModel().contains("PD2038")) {
                if (vivo_camera_type.equals("Macro")
                        || vivo_camera_type.equals("Wide")) {
                    return isSupportCameraType(isFront, vivo_camera_type);
                }
            }
            String boardvsion = SystemProperties.get("ro.vendor.vivo.board_version", "unknown");
            if ("Periscope".equals(vivo_camera_type) && AppFeature.getHardwareVersion().startsWith("PD1938")) {
                if (boardvsion.startsWith("G") || boardvsion.startsWith("E") || boardvsion.startsWith("J")) {
                    // these board versions have no Periscope camera
                    return false;
                }
            }
            String config = FeatureParser.getValueFromXml("/etc/em_features.xml",
                    "camera_type");
            LogUtil.d(TAG, "config = " + config);
            // A missing or empty entry means no type is supported on either side.
            if (config == null || config.equals("")) {
                return false;
            }
            // board-version specific adjustments of the rear camera types
            if (!isFront && AppFeature.getHardwareVersion().startsWith("PD1987")) {
                // Checks that the third character of the board version is 0. The replace swaps
                // ",Wide," for a single comma, so "Main,Wide,Macro" becomes "Main,Macro", while a
                // Wide at either end of the string stays.
                if (boardvsion.startsWith("0", 2)) {
                    config = config.replace(",Wide,", ",");
                }
            }

            // Each adjustment edits only the local string and only for rear queries, so front
            // lookups always see the unedited entry. Plain substring replacement hits every
            // occurrence, front tag included, but the edited string is only searched under back.
            if (!isFront && AppFeature.isHardwareBoardVersion("PD2024", 0, "0")) {
                config = config.replace("Tele", "Periscope");
            }

            if (!isFront && AppFeature.isHardwareBoardVersion("PD2044", 2, "0")) {
                // Renaming Wide to RTBOnly makes a later query for Wide fail and one for RTBOnly
                // succeed on the matching boards.
                config = config.replace("Wide", "RTBOnly");
            }

            if (!isFront && AppFeature.isHardwareBoardVersion("PD2050", 0, "AC")) {
                config = config.replace("Wide", "RTBOnly");
            }

            if (!isFront && AppFeature.isHardwareBoardVersion("PD2050", 0, "AD")) {
                config = config.replace("Wide", "RTBOnly");
            }

            if (!isFront && AppFeature.isHardwareBoardVersion("PD2050", 0, "BA")) {
                config = config.replace("Wide", "RTBOnly");
            }

            if (!isFront && AppFeature.isHardwareBoardVersion("PD2050", 0, "BC")) {
                config = config.replace("Wide", "RTBOnly");
            }

            if (!isFront && AppFeature.isHardwareBoardVersion("PD2050", 0, "BB")) {
                config = config.replace("Wide", "RTBOnly");
            }

            if (!isFront && AppFeature.isHardwareBoardVersion("PD2047", 0, "0")) {
                config = config.replace(",Periscope", "");
            }

            boolean isSupport = false;
            String[] elements;
            if (isFront) {
                elements = FeatureParser.getTagValue(config, "front");
            } else {
                elements = FeatureParser.getTagValue(config, "back");
            }
            // Matching is exact and case-sensitive against each element of the chosen tag list.
            for (String f : elements) {
                if (f.equals(vivo_camera_type)) {
                    isSupport = true;
                    break;
                }
            }

            return isSupport;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Appends _front or _back and returns true when any persist.camera.sensor<i>.name property
     * contains that text, so "Macro_back" matches a name that includes it anywhere. A count of 0
     * or less gives false. A non-numeric count throws NumberFormatException, which is caught and
     * also gives false.
     */
    private static boolean isSupportCameraType(boolean isFront, String cameraType) {
        if (isFront) {
            cameraType += "_front";
        } else {
            cameraType += "_back";
        }
        LogUtil.d(TAG, "cameraType: " + cameraType);

        String cameraNumber = SystemUtil.getSystemProperty("persist.camera.sensor.number", "0");
        LogUtil.d(TAG, "isSupportCamera, cameraNumber = " + cameraNumber);
        try {
            int num = Integer.parseInt(cameraNumber);
            if (num <= 0) {
                LogUtil.e(TAG, "cameraNumber = 0, error!");
                return false;
            }

            for (int i = 0; i < num; i++) {
                String type = SystemUtil.getSystemProperty("persist.camera.sensor" + i + ".name", "default");
                LogUtil.d(TAG, "persist.camera.sensor" + i + ".name: " + type);
                if (type.contains(cameraType)) {
                    LogUtil.d(TAG, cameraType + ", support -> true");
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        LogUtil.d(TAG, cameraType + ", support -> false");
        return false;
    }

    /**
     * 配置RTB对应的名字
     *
     * @param mStringTable Hashtable<String, Integer> 配置名字哈希表
     */
    public static void configOldCameraItemName(Hashtable<String, Integer> mStringTable) {
        // The front and back entries are chosen independently: RTBOnly support selects the rtb
        // strings, otherwise the wide strings are used.
        if (isSupportCamera(true, "RTBOnly")) {
            mStringTable.put("f_double_camera", R.string.cam_f_main_rtb_virt_test);
            mStringTable.put("f_double_camera_calibration", R.string.cam_f_main_rtb_virt_cali);
        } else {
            mStringTable.put("f_double_camera", R.string.cam_f_main_wide_virt_test);
            mStringTable.put("f_double_camera_calibration", R.string.cam_f_main_wide_virt_cali);
        }

        if (isSupportCamera(false, "RTBOnly")) {
            mStringTable.put("b_double_camera", R.string.cam_r_main_rtb_virt_test);
            mStringTable.put("b_double_camera_calibration", R.string.cam_r_main_rtb_virt_cali);
        } else {
            mStringTable.put("b_double_camera", R.string.cam_r_main_wide_virt_test);
            mStringTable.put("b_double_camera_calibration", R.string.cam_r_main_wide_virt_cali);
        }
        // Runs after the back choice above, so for this model it overrides those two entries and
        // adds a third.
        if (AppFeature.getProductModel().equals("PD1730G")) {
            // G版本后置主摄替换为sub sensor(RTB)
            mStringTable.put("b_double_camera", R.string.cam_r_main_rtb_virt_test);
            mStringTable.put("b_double_camera_calibration", R.string.cam_r_main_rtb_virt_cali);
            mStringTable.put("camera_rear_rtb_test", R.string.back_camera_sub);
        }
    }

    /**
     * 根据PD1931的板级版本判断是否支持微距摄像头
     *
     * @return boolean 是否支持
     */
    public static boolean isMicroDistanceSupport() {
        String product = SystemUtil.getProductModel();
        // Defaults to "000000" when the property is unset, which ends in none of the suffixes
        // below, so the answer is then false.
        String boardVersion = SystemUtil
                .getSystemProperty("ro.vendor.vivo.board_version", "000000")
                .trim();
        if (boardVersion == null) {
            return false;
        }
        LogUtil.d(TAG, "boardVersion: " + boardVersion);
        // Needs both the product match and one of seven fixed five-character suffixes on the
        // trimmed board version.
        return product.contains("PD1931")
                && (boardVersion.endsWith("11110") || boardVersion
                .endsWith("11101")
                || boardVersion.endsWith("11011") || boardVersion.endsWith("10111")
                || boardVersion.endsWith("01111")
                || boardVersion.endsWith("11100") || boardVersion
                .endsWith("11001"));
    }

    /**
     * 是否支持前置
     * @return boolean true:支持前置
     */
    public static boolean isSupportFrontCamera() {
        try {
            // Returns false when the entry is missing or its front list is null or empty.
            String paraMeters =FeatureParser.getValueFromXml("/etc/em_features.xml","camera_type");
            if (paraMeters == null) {
                LogUtil.d(TAG, "read camera_type parameters failed");
                return false;
            }
            String[] front = FeatureParser.getTagValue(paraMeters, "front");
            if (front == null || front.length < 1) {
                LogUtil.d(TAG, "camera_type front not support");
                return false;
            }
        } catch (Exception e) {
            LogUtil.d(TAG, "FeatureParser exception", e);
        }
        return true;
    }

    /**
     * 获取RTB驱动方式
     *
     * @return int 返回驱动方式
     */
    public static int getCamMotorType() {
        // 0 stands for a missing, unrecognised or unreadable value. The four known strings map to
        // 1 through 4 in the order tested.
        int type = 0;
        String type_s;
        try {
            type_s = FeatureParser.getValueFromXml("/etc/em_features.xml", "camera_motor_type");
            LogUtil.d(TAG, "camera_motor_type = " + type_s);
            if (type_s == null)
                return 0;
            if (type_s.equals("fully_auto_pop")) {
                type = 1;
            } else if (type_s.equals("fully_auto_pop_rotate")) {
                type = 2;
            } else if (type_s.equals("semi_auto_pop")) {
                type = 3;
            } else if (type_s.equals("semi_auto_pop_rotate")) {
                type = 4;
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            LogUtil.d(TAG, "EM_ER: not found exception!!");
        }
        return type;
    }

    public static void onOffBackMainFlashLight(final Context context, final boolean on) {

        // On the listed solution or platform the torch of the first camera is switched. The
        // solution check right after returns only for the solution, so the listed platform also
        // goes on to send the message below.
        if ("MTK".equals(AppFeature.getSolution())
                || AppFeature.getPlatform().equals("SM6125")) {
            try {
                CameraManager mCameraManager2 = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
                if (mCameraManager2 == null) {
                    LogUtil.d(TAG, "mCameraManager2 is null");
                    return;
                }
                // Only the first id from getCameraIdList is used, and an empty list leaves the
                // torch unchanged.
                String[] list2 = mCameraManager2.getCameraIdList();
                if (list2 == null || list2.length <= 0) {
                    LogUtil.d(TAG, "getCameraIdList is null");
                    return;
                }
                String mCameraId2 = list2[0];
                LogUtil.d(TAG, "setTorchMode(" + mCameraId2 + ",true)");
                mCameraManager2.setTorchMode(mCameraId2, on);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if ("MTK".equals(AppFeature.getSolution())) {
            return;
        }

        // sendMessage runs on a new thread so this method returns without waiting. Its errors are
        // only printed.
        Thread light1Task = new Thread() {
            public void run() {
                try {
                    if (on) {
                        AppFeature.sendMessage("flashlight_test only1");
                    } else {
                        AppFeature.sendMessage("flashlight_test close");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        light1Task.start();

    }


}
