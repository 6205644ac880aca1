/*
 * Holds the command codes for the fingerprint factory tests and reads the persist.sys.fptype
 * system property to tell which sensor scheme and display color apply. Each command is a fixed
 * offset from one private base, and FingerprintTestCallback switches on these codes when a result
 * arrives. Each of the three static queries reads the property again on every call and logs what
 * it read, so nothing is cached.
 */
package com.cymerio.engineermode.fingerprint;

import android.os.SystemProperties;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.utils.LogUtil;

public class FingerprintConstants {

    /**
     * 本地指纹相关的测试命令，均以 CMD_BASE 为基准偏移
     * */
    private static final int CMD_BASE = 0x7F00;//32512
    /**
     * Offsets are hex, so 0x1E adds 30 to the base; the trailing decimal is the code the test is
     * sent and reported with.
     */
    public static final int CMD_TEST_CAPTURE_IMAGE = CMD_BASE + 0x1E;//32542
    public static final int CMD_TEST_PIXEL_DETECTION = CMD_BASE + 0x1F;//32543
    public static final int CMD_TEST_CANCEL_IDENTIFY = CMD_BASE + 0x21;//32545
    public static final int CMD_TEST_COVERAGE = CMD_BASE + 0x23;//32547
    public static final int CMD_TEST_SELFTEST_SPI = CMD_BASE + 0x25;//32549

    public static final int CMD_TEST_CALIBRATION = CMD_BASE + 0x29;//32553

    public static final int CMD_TEST_USE_SCREEN_CHART = CMD_BASE + 0x30;//32560
    /**
     * This line is out of numeric order, since 0x2F sits just below the 0x30 above. No two codes
     * here share a value.
     */
    public static final int CMD_TEST_NOT_WRITE_FLASH = CMD_BASE + 0x2F;//32559
    public static final int CMD_TEST_SELFTEST_SPI_CAPACITY = CMD_BASE + 0x31;//32561
    public static final int CMD_TEST_FINGERPRINT_SN = CMD_BASE + 0x32;//32562
    public static final int CMD_TEST_GET_ID_AND_DATA_PATH = CMD_BASE + 0x64;//32612

    private static final String TAG = "FingerPrintCmd";

    /**
     * Tested by isGoodixUfdp; since it begins with "udfp", any type that passes that test also
     * passes isUfdp.
     */
    private static final String GOODIX = "udfp_goodix";

    /**
     * 判断是否是光学指纹的方案
     *
     * @return 是否是光学指纹的方案
     */
    public static boolean isUfdp() {
        // An unset property yields the text "null", which fails the prefix test and gives false.
        String fingerPrintType = SystemProperties.get("persist.sys.fptype", "null");
        LogUtil.i(TAG, "fingerPrintType = " + fingerPrintType);
        return fingerPrintType.startsWith("udfp");
    }
    
    public static boolean isGoodixUfdp() {
        String fingerPrintType = SystemProperties.get("persist.sys.fptype", "null");
        LogUtil.i(TAG, "fingerPrintType = " + fingerPrintType);
        return fingerPrintType.startsWith(GOODIX);
    }


    /**
     * 根据机型和指纹方案返回显示颜色
     *
     * @return ARGB 颜色值
     */
    public static int getColor() {
        // The type is read and logged here, but below it is only compared with one exact value.
        String fingerPrintType = SystemProperties.get("persist.sys.fptype", "null");
        LogUtil.i(TAG, "fingerPrintType = " + fingerPrintType);
        String project = AppFeature.getProductModel();
        // The model check comes first, so on these two models the color stays green even for the
        // sensor type tested next.
        if ((project.contains("PD1923") || project.contains("PD1924"))) {
            return 0xff00ff00;  //荧光绿
        }

        if (fingerPrintType.equals("udfp_goodix2_gf9518")) {
            return 0xff00ffff; //荧光蓝
        }

        /**
         * 默认都是使用荧光绿的调色
         */
        return 0xff00ff00;  //荧光绿
    }
}
