/*
 * Parses the key=value lines of the file into the shared static QR-code settings, one hook per
 * key. initParms calls every hook on every line, and each hook ignores lines without its prefix.
 * Millimetres are multiplied by 10 to give tenths of a millimetre, and seconds by 1000 to give
 * milliseconds. A malformed number throws NumberFormatException, which ends the loop in initParms.
 */
package com.cymerio.engineermode.wifi.QrCode;

import com.cymerio.engineermode.utils.LogUtil;

public class WatQrCodeParameters extends QrCodeParameters {
    private static final String TAG = "WatQrCodeParameters";

    /**
     * Any value other than "1", including an empty one, disables the QR code.
     */
    protected void initState(String line) {
        String strValue = loadParameters(line, "qrcode_enable=");
        if (strValue == null) {
            return;
        }
        if ("1".equals(strValue)) {
            mQrCodeEnable = true;
            return;
        }
        mQrCodeEnable = false;
    }

    /**
     * Needs exactly two comma-separated parts, and split drops trailing empty parts, so "Lab,"
     * with an empty password changes nothing. A first part starting with SSID keeps only the text
     * after its first colon, so SSID:Lab,pw gives Lab and pw.
     */
    protected void initSSID(String line) {
        String strValue = loadParameters(line, "qrcode_ssid=");
        if (strValue == null) {
            return;
        }
        String[] strs = strValue.split(",");
        if (strs != null && strs.length == 2) {
            mQrCodeSSID = strs[0];
            if (mQrCodeSSID.startsWith("SSID")) {
                mQrCodeSSID = mQrCodeSSID.substring(mQrCodeSSID.indexOf(":") + 1);
            }
            mQrCodePassWord = strs[1];
        }
    }

    /**
     * Ignores the line and clears mQrCodeBSSID on every call, so any line processed by initParms
     * leaves no BSSID.
     */
    protected void initBSSID(String line) {
        LogUtil.d(TAG, "initBSSID");
        mQrCodeBSSID = null;
    }

    protected void initWifiLevel(String line) {
        String strValue = loadParameters(line, "qrcode_wifi_level=");
        if (strValue == null) {
            return;
        }
        String[] strs = strValue.split(",");
        if (strs != null && strs.length == 2) {
            mQrCodeWifiLevelMin = Integer.parseInt(strs[0]);
            mQrCodeWifiLevelMax = Integer.parseInt(strs[1]);
        }
    }

    /**
     * Seven parts: X, Y and Z min and max, then a timeout in seconds. For example,
     * -400,400,-400,400,-2000,2000,1200 gives a timeout of 1200000.
     */
    protected void initGsensorXYZ(String line) {
        String strValue = loadParameters(line, "qrcode_Gsensor=");
        if (strValue == null) {
            return;
        }
        String[] strs = strValue.split(",");
        if (strs != null && strs.length == 7) {
            mQrCodeGsensorXMin = Integer.parseInt(strs[0]);
            mQrCodeGsensorXMax = Integer.parseInt(strs[1]);
            mQrCodeGsensorYMin = Integer.parseInt(strs[2]);
            mQrCodeGsensorYMax = Integer.parseInt(strs[3]);
            mQrCodeGsensorZMin = Integer.parseInt(strs[4]);
            mQrCodeGsensorZMax = Integer.parseInt(strs[5]);
            mQrCodeGsensorTimeout = Integer.parseInt(strs[6]) * 1000; //sec
        }
    }

    /**
     * The first part is the backlight level and the second is the height in millimetres, so 50,18
     * gives backlight 50 and height 180.
     */
    protected void initQrCodeHeight(String line) {
        String strValue = loadParameters(line, "qrcode_size=");
        if (strValue == null) {
            return;
        }
        String[] strs = strValue.split(",");
        if (strs != null && strs.length == 2) {
            mQrCodeBacklightLevel = Integer.parseInt(strs[0]);
            mQrCodeHeight = Integer.parseInt(strs[1]) * 10; //mm
        }
    }

    /**
     * For example, 5,-3 gives offsets of 50 and -30 tenths of a millimetre.
     */
    protected void initQrCodeOffset(String line) {
        String strValue = loadParameters(line, "qrcode_offset=");
        if (strValue == null) {
            return;
        }
        String[] strs = strValue.split(",");
        if (strs != null && strs.length == 2) {
            mQrCodeOffsetX = Integer.parseInt(strs[0]) * 10; //mm
            mQrCodeOffsetY = Integer.parseInt(strs[1]) * 10; //mm
        }
    }

    /**
     * Appends to the list that initParms creates before its loop. Each matching line adds one item
     * and duplicates are kept.
     */
    protected void initQrCodeView(String line) {
        String strValue = loadParameters(line, "qrcode_view=");
        if (strValue == null) {
            return;
        }
        String[] strs = strValue.split(",");
        if (strs != null && strs.length == 3) {
            int offsetX = Integer.parseInt(strs[0]) * 10; //mm
            int offsetY = Integer.parseInt(strs[1]) * 10; //mm
            int height = Integer.parseInt(strs[2]) * 10; //mm
            mQrcodeList.add(new QrcodeItem(height, offsetX, offsetY));
        }
    }
}
