/*
 * Locates the sysfs host_mode control for the device's platform and reads or writes it to query or
 * switch USB OTG host mode. getOtgPath picks the path from the solution, a platform system
 * property and whether a file exists. getOtgState and setOtgState both go through getOtgPath, so
 * for a given device they read and write the same file. isTypeCMode tells callers whether to watch
 * the Type-C mode file instead of the host_mode-derived path when detecting an attached device.
 */
package com.cymerio.engineermode.socketcommand;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.SystemUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;

public class OtgUtils {
    private static final String TAG = "OtgUtils";
    /**
     * Per-platform host_mode paths; getOtgPath returns one of these or a FILE_ constant other than
     * FILE_OTG_TYPEC_MODE.
     */
    private static final String PATH_OTG_MODE_QCOM8937 = "/sys/devices/soc/78db000.usb/host_mode";
    private static final String PATH_OTG_MODE_QCOM8976 = "/sys/devices/soc.0/78db000.usb/host_mode";
    private static final String PATH_OTG_MODE_QCOM8996 = "/sys/devices/soc/6a00000.ssusb/host_mode";
    private static final String PATH_OTG_MODE_QCOM8939 = "/sys/devices/soc.0/78d9000.usb/host_mode";
    private static final String PATH_OTG_MODE_QCOM8953 = "/sys/devices/soc/7000000.ssusb/host_mode";
    private static final String PATH_OTG_MODE_MTK6750 = "/sys/devices/soc/11270000.usb3/musb-hdrc/host_mode";
    private static final String PATH_OTG_MODE_MTK = "sys/devices/platform/mt_usb/host_mode";
    private static final String PATH_OTG_MODE_SDM660 = "/sys/bus/platform/drivers/msm-dwc3/a800000.ssusb/host_mode";
    private static final String PATH_OTG_MODE_SM6152 = "/sys/devices/platform/soc/4e00000.ssusb/host_mode";
    private static final String PATH_OTG_MODE_SDM670 = "/sys/devices/platform/soc/a600000.ssusb/host_mode";
    private static final String PATH_OTG_6771 = "/sys/devices/platform/11200000.usb3/musb-hdrc/host_mode";
    private static final String PATH_OTG_6763 = "/sys/devices/platform/otg_iddig/host_mode";
    private static final String PATH_OTG_6762 = "/sys/devices/platform/mt_usb/host_mode";
    private static final String PATH_OTG_6875 = "/sys/devices/platform/extcon_usb/host_mode";
    private static final String FILE_OTG_6885 = "/sys/devices/platform/extcon_usb/host_mode";
    private static final String FILE_OTG_QCOM = "/sys/devices/virtual/dwc3_vusb/usb0/host_mode";
    private static final String FILE_OTG_SANSUNG = "sys/devices/platform/usb_notifier/host_mode";
    /**
     * Public because OtgUdrwTest reads it directly; it is the Type-C mode file rather than a
     * host_mode path, and getOtgPath never returns it.
     */
    public static final String FILE_OTG_TYPEC_MODE = "/sys/class/power_supply/usb/typec_mode";
    private static final String FILE_OTG_SM4250 = "/sys/devices/virtual/dwc3_vusb/usb0/host_mode";
    private static final String FILE_OTG_SDM439 = "/sys/devices/platform/soc/78db000.usb/host_mode";


    /**
     * True when the platform equals one of six names or the product model contains one of five
     * substrings; because the model check uses contains, longer model names holding those strings
     * also match.
     */
    public static boolean isTypeCMode() {
        String platform = AppFeature.getPlatform();
        String productmodel = AppFeature.getProductModel();
        return ("SDM845".equals(platform)
                || "SM8150".equals(platform)
                || "SAMSUNG".equals(platform)
                || platform.equals("SM8250")
                || platform.equals("SDM710")
                || platform.equals("SM7125")
                || productmodel.contains("PD1806")
                || productmodel.contains("PD1820")
                || productmodel.contains("PD1829")
                || productmodel.contains("TD1901")
                || productmodel.contains("PD2001"));
    }

    public static String getOtgPath() {
        String path = null;

        // Checked first: on a QCOM solution, an existing FILE_OTG_QCOM takes precedence over any
        // platform-specific path.
        if (AppFeature.getSolution().equals("QCOM")
                && AppFeature.isFileExist(FILE_OTG_QCOM)) {
            return FILE_OTG_QCOM;
        }

        // Falls back to "unknow" when the property is absent; that value matches no platform
        // below, so it reaches only the solution checks or the default.
        String platform = SystemUtil.getSystemProperty("ro.vivo.product.platform", "unknow");
        // The first match wins, so order matters. For example, "SM7150" yields
        // PATH_OTG_MODE_SDM670, and a SAMSUNG solution takes FILE_OTG_SANSUNG before the MTK6885,
        // SM4250 and SDM439 checks are reached.
        if (platform.equals("QCOM8939") || platform.equals("QCOM8916")) {
            path = PATH_OTG_MODE_QCOM8939;
        } else if (platform.equals("QCOM8976")) {
            path = PATH_OTG_MODE_QCOM8976;
        } else if (platform.equals("QCOM8996")) {
            path = PATH_OTG_MODE_QCOM8996;
        } else if (platform.equals("QCOM8937") || platform.equals("QCOM8917")) {
            path = PATH_OTG_MODE_QCOM8937;
        } else if (platform.equals("QCOM8953")) {
            path = PATH_OTG_MODE_QCOM8953;
        } else if (platform.equals("MTK6750")) {
            path = PATH_OTG_MODE_MTK6750;
        } else if (platform.equals("MTK6763") || platform.equals("MTK6779")) {
            path = PATH_OTG_6763;
        } else if (platform.equals("MTK6771")) {
            path = PATH_OTG_6771;
        } else if (platform.equals("SDM660")) {
            path = PATH_OTG_MODE_SDM660;
        } else if (platform.equals("SM6125")) {
            path = PATH_OTG_MODE_SM6152;
        } else if (platform.equals("SDM670") || platform.equals("SDM845")
                || platform.equals("SDM710") || platform.equals("SM7150")
                || platform.equals("SM6150") || platform.equals("SM8150")
                || platform.equals("SM7250") || platform.equals("SM8250")) {
            path = PATH_OTG_MODE_SDM670;
        } else if (platform.equals("MTK6762") || platform.equals("MTK6765")) {
            path = PATH_OTG_6762;
        } else if ("SAMSUNG".equals(AppFeature.getSolution())) {
            path = FILE_OTG_SANSUNG;
        } else if (platform.equals("MTK6885") || platform.equals("MTK6853")
                || platform.equals("MTK6891")) {
            path = FILE_OTG_6885;
        } else if (platform.equals("SM4250")) {
            path = FILE_OTG_SM4250;
        } else if (platform.equals("SDM439")) {
            path = FILE_OTG_SDM439;
        } else if (AppFeature.getSolution().equals("QCOM")) {
            path = FILE_OTG_QCOM;
        } else if (platform.equals("MTK6875")) {
            path = PATH_OTG_6875;
        } else {
            // Used for any platform that none of the checks above matched.
            path = PATH_OTG_MODE_MTK;
        }
        return path;
    }

    /**
     * Reads only the first line and reports enabled when it contains "enabled"; a missing file, a
     * read error or an empty file gives false.
     */
    public static boolean getOtgState() {
        try {
            FileReader fw = new FileReader(getOtgPath());
            BufferedReader bw = new BufferedReader(fw);
            String state = bw.readLine();
            LogUtil.d(TAG, "state:" + state);
            bw.close();
            fw.close();
            if (state != null && state.contains("enabled")) {
                return true;
            }
        } catch (Exception e) {
            LogUtil.d(TAG, "write file exception", e);
        }

        return false;
    }

    /**
     * Writes "enabled" or "disabled" to the same file that getOtgState reads; failures are only
     * logged, so callers cannot tell whether the write took effect.
     */
    public static void setOtgState(boolean status) {
        LogUtil.d(TAG, "status:" + status);
        try {
            FileWriter fw = new FileWriter(getOtgPath());
            BufferedWriter bw = new BufferedWriter(fw);
            bw.write(status ? "enabled" : "disabled");
            bw.flush();
            bw.close();
            fw.close();
        } catch (Exception e) {
            LogUtil.d(TAG, "write file exception", e);
        }
    }
}
