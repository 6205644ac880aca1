/*
 * Reads Wi-Fi QR test settings from a "key=value" parameter string into the shared fields of
 * QrCodeParameters. Each init method looks up one key through loadParameters and splits its value
 * on commas. When the key is missing or the part count is wrong, it returns and leaves the fields
 * as they were. Sizes and offsets are stored as ten times the given number, and the G-sensor
 * timeout as seconds times 1000.
 */
package com.cymerio.engineermode.wifi.QrCode;

import com.cymerio.engineermode.utils.LogUtil;

public class CnsQrCodeParameters extends QrCodeParameters {
	private static final String TAG = "CnsQrCodeParameters";

	@Override
	protected void initState(String parms){

        String iStateNumber = loadParameters(parms, "qrcode_enable=");
        if(null == iStateNumber){
			return;
        }

        // Only the exact text "1" turns the QR code on, and any other value found turns it off.
        if ("1".equals(iStateNumber)) {
            mQrCodeEnable = true;
        } else {
            mQrCodeEnable = false;
        }

	}

	@Override
	protected void initSSID(String parms){

        String rTemp = loadParameters(parms, "cns_ssid=");
        if(null == rTemp){
            return;
        }

        // Exactly two comma parts are needed, the SSID then the password, so an SSID or password
        // that contains a comma is rejected.
        String[] rArray = rTemp.split(",");
        if (rArray == null || rArray.length != 2) {
			return;
		}

       	mQrCodeSSID = rArray[0];
		// For example "SSID:Lab" becomes "Lab". If no colon follows, indexOf gives -1, so the
		// substring starts at 0 and the text is kept whole.
		if(mQrCodeSSID.startsWith("SSID")){
			mQrCodeSSID = mQrCodeSSID.substring(mQrCodeSSID.indexOf(":") + 1);
		}
		mQrCodePassWord = rArray[1];

	}

	@Override
	protected void initBSSID(String parms){

        String iBss = loadParameters(parms, "cns_bssid=");

        if(null == iBss){
            return;
        }

        // The literal text "null" clears the BSSID, which is different from a missing key, where
        // the old value stays.
        if ("null".equals(iBss)) {
			mQrCodeBSSID = null;
			return;
        }

		// An escaped colon in the value, such as aa\:bb, is turned into aa:bb.
		iBss = iBss.replace("\\:", ":");
		mQrCodeBSSID = iBss;
		LogUtil.d(TAG, "BSSID:" + mQrCodeBSSID);

	}

	@Override
	protected void initWifiLevel(String parms){

        String iTemp = loadParameters(parms, "cns_wifi_level=");
        if(null == iTemp){
            return;
        }

        String[] rArray = iTemp.split(",");
        if (rArray == null || rArray.length != 2) {
            return;
        }

        // A part that is not a number makes Integer.parseInt throw NumberFormatException, and this
        // method does not catch it.
        mQrCodeWifiLevelMin = Integer.parseInt(rArray[0]);
        mQrCodeWifiLevelMax = Integer.parseInt(rArray[1]);

	}

	@Override
	protected void initGsensorXYZ(String parms) {

        LogUtil.d(TAG, "initGsensorXYZ...");
		String iGsensorXYZ = loadParameters(parms, "cns_Gsensor=");
		if(null == iGsensorXYZ) {
            return;
		}

		String rIGsensorXYZ[] = iGsensorXYZ.split(",");//注意此处为正则匹配，不能写“.”
		// Seven values are required: X, Y and Z min/max pairs in that order, then the timeout. A
		// last value of 5 gives 5000.
		if(rIGsensorXYZ == null || rIGsensorXYZ.length != 7){
            return;
		}
		mQrCodeGsensorXMin = Integer.parseInt(rIGsensorXYZ[0]);
		mQrCodeGsensorXMax = Integer.parseInt(rIGsensorXYZ[1]);
		mQrCodeGsensorYMin = Integer.parseInt(rIGsensorXYZ[2]);
		mQrCodeGsensorYMax = Integer.parseInt(rIGsensorXYZ[3]);
		mQrCodeGsensorZMin = Integer.parseInt(rIGsensorXYZ[4]);
		mQrCodeGsensorZMax = Integer.parseInt(rIGsensorXYZ[5]);
		mQrCodeGsensorTimeout = Integer.parseInt(rIGsensorXYZ[6]) * 1000;

	}

	@Override
	protected void initQrCodeHeight(String parms) {

        String iHeight = loadParameters(parms, "cns_size=");

        if(null == iHeight){
            return;
        }

      	String rHeightPair[] = iHeight.split(",");
      	if(rHeightPair == null || rHeightPair.length != 2){
            return;
        }

        // The first number is the backlight level and the second is the height times 10, so
        // "200,50" gives level 200 and height 500.
        mQrCodeBacklightLevel = Integer.parseInt(rHeightPair[0]);
        mQrCodeHeight = Integer.parseInt(rHeightPair[1]) * 10;

	}

	@Override
	protected void initQrCodeOffset(String parms){

        String iPosition = loadParameters(parms, "qrcode_offset=");
        if(null == iPosition){
            return;
        }

		String rPositionPair[] = iPosition.split(",");
		if(rPositionPair == null || rPositionPair.length != 2){
            return;
        }

        mQrCodeOffsetX = Integer.parseInt(rPositionPair[0]) * 10;
        mQrCodeOffsetY = Integer.parseInt(rPositionPair[1]) * 10;

	}

	@Override
	protected void initQrCodeView(String parms) {

        String iText = loadParameters(parms, "qrcode_view=");
        if(null == iText){
            return;
        }

        String rTripleArray[] = iText.split(",");

        if (rTripleArray == null || rTripleArray.length != 3) {
            return;
		}

        int iOffsetX = Integer.parseInt(rTripleArray[0]) * 10;
        int iOffsetY = Integer.parseInt(rTripleArray[1]) * 10;
        int iHeight = Integer.parseInt(rTripleArray[2]) * 10;

        // Each qrcode_view value adds a new item, so repeated calls keep adding to the list and
        // nothing here clears it. For example "1,2,30" adds height 300 at offset (10, 20).
        mQrcodeList.add(new QrcodeItem(iHeight, iOffsetX, iOffsetY));

	}
}
