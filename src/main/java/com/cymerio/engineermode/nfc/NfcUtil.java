/*
 * Static checks that read system properties through SystemUtil to decide NFC, CPLC and eSE
 * support; every call reads the properties again.
 */
package com.cymerio.engineermode.nfc;

import com.cymerio.engineermode.utils.SystemUtil;

public class NfcUtil {

    public static final String TAG = "NfcUtil";

    /**
     * Returns the chip type property, or default when it is unset.
     */
    public static String getSysChipType() {
        return SystemUtil.getSystemProperty("persist.vendor.vivo.nfc.chip.type", "default");
	}

    public static String getSysNfcBoot() {
        return SystemUtil.getSystemProperty("vendor.vivo.nfc.boot", "0");
	}

    /**
     * Support needs the trimmed boot property to be 1 or 2; the unset default of 0 means
     * unsupported.
     */
    public static boolean isNfcSupport() {
        if (getSysNfcBoot().trim().equals("1") || getSysNfcBoot().trim().equals("2")) {
            return true;
        }
        return false;
    }

    /**
     * CPLC needs the boot value 1, so a value of 2 means NFC without CPLC.
     */
    public static boolean isCplcSupport() {
        if (getSysNfcBoot().trim().equals("1")){
            return true;
        }
        return false;
    }

    /**
     * Only the exact trimmed text true counts; TRUE or an unset property gives false.
     */
    public static boolean isVivoMoneyPacketSupport() {
        String ESE_VIVO_SUPPORT_PROP = "persist.vendor.vivo.support.ese";
        String vivoSupportStr = SystemUtil.getSystemProperty(ESE_VIVO_SUPPORT_PROP, "false");
        if (vivoSupportStr.trim().equals("true")){
            return true;
        }
        return false;
    }

    /**
     * eSE needs both the boot value 1 and the eSE property set to true.
     */
    public static boolean isEseSupport(){
        if (getSysNfcBoot().trim().equals("1") && isVivoMoneyPacketSupport()){
            return true;
        }
        return false;
    }

}
