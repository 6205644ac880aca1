/*
 * Collects device identity properties into a JSON string and runs tests that need no user
 * interaction, storing their outcome through SdaStateManager. loadDeviceInfo and getImei feed both
 * the device report sent to the server and the IMEI query test. doBackgroundTest maps a test
 * item's title resource to a test, then converts that test's private result code into the 0, -1 or
 * 1 value passed to saveTestResult.
 */
package com.cymerio.engineermode.aftersale.sda;

import android.content.Context;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.FileUtil;

import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SdaBackgroudTest {

    private static final String TAG = "SdaBackgroudTest";

    /**
     * Internal codes only; doBackgroundTest turns OK into 0, FAIL into -1 and everything else,
     * including NOT_SUPPORT, into 1.
     */
    private static final int RESULT_FAIL = 0;
    private static final int RESULT_OK = 1;
    private static final int RESULT_NOT_SUPPORT = 2;

    /**
     * Missing properties become empty strings rather than absent keys. A JSONException is only
     * logged, so the caller still gets a string with whatever keys were put before it.
     */
    public static String loadDeviceInfo(Context context) {
        String brand = SystemProperties.get("ro.vivo.product.series", "");
        String customize = SystemProperties.get("ro.vivo.oem.name", "");
        String emmcId = FileUtil.getEmmcId();
        String hardware = SystemProperties.get("ro.vivo.product.solution", "");
        String imei = getImei(context);
        String model = SystemProperties.get("ro.product.model", "");
        String oem = SystemProperties.get("ro.vivo.oem.name", "");
        String product = SystemProperties.get("ro.vivo.product.model", "");
        String androidVersion = SystemProperties.get("ro.build.version.release", "");
        String softwareVersion = SystemProperties.get("ro.build.version.bbk", "");

        JSONObject devicejson = new JSONObject(new LinkedHashMap());
        try {
            devicejson.put("brand", brand);
            devicejson.put("customize", customize);
            devicejson.put("emmc_id", emmcId);
            devicejson.put("hardware", hardware);
            devicejson.put("imei", imei);
            devicejson.put("model", model);
            devicejson.put("oem_name", oem);
            devicejson.put("product", product);
            devicejson.put("version.android", androidVersion);
            devicejson.put("version.vivo", softwareVersion);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return devicejson.toString();
    }

    public static String getImei(Context context) {
        String imei = "";
        // On a QCOM solution the IMEI is parsed from the text reply to
        // AppFeature.sendMessage("get_imei"); otherwise TelephonyManager supplies it, using slot 0
        // on multi-SIM devices.
        if(SystemProperties.get("ro.vivo.product.solution", "").equalsIgnoreCase("QCOM")) {
            String mag = AppFeature.sendMessage("get_imei");
            if (mag != null && !mag.equals("error")) {
                int index = mag.indexOf("IMEI1");
                // The reply must contain "Barcode" and have "IMEI1" starting beyond index 10. The
                // IMEI is then the 15-character slice beginning 8 characters after that start,
                // trimmed; e.g. "IMEI1" at index 20 takes characters 28 to 42.
                if (index > 10 && mag.contains("Barcode")) {
                    imei = mag.substring(index + 8, index + 23).trim();
                }
            }
        }
        else {
            TelephonyManager mTelephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            if (mTelephonyManager.isMultiSimEnabled()) {
                imei = mTelephonyManager.getImei(0);
                mTelephonyManager.getImei(1);
            } else {
                imei = mTelephonyManager.getImei();
            }
        }

        // Stays empty when the QCOM reply is null, "error" or lacks the expected markers.
        return imei;
    }

    /**
     * Only the IMEI query item is handled; any other title resource falls to the default branch
     * and saves 1.
     */
    public static void doBackgroundTest(final Context context, final SdaTestItem item) {

        int testResult = -1;
        switch (item.getTitleResId()) {
            case R.string.imei_query:
                testResult = doImeiQueryTest(context);
                break;

            default:
                testResult = RESULT_NOT_SUPPORT;

                break;
        }

        if (testResult == RESULT_OK) {
            SdaStateManager.saveTestResult(0, "", "");
        } else if (testResult == RESULT_FAIL) {
            SdaStateManager.saveTestResult(-1, "", "");
        } else {
            SdaStateManager.saveTestResult(1, "", "");
        }

    }

    //imei号查询的背景测试模式
    private static int doImeiQueryTest(Context context) {
        // Passes only for a value longer than 9 characters that is none of the four listed
        // literals. An empty string from getImei therefore fails on the length check.
        String im = getImei(context);
        if (im != null && im.length() > 9 && !"865407010000009".equals(im)
            && !"865407010000017".equals(im) && !"A100003A5028D8".equals(im)&& !"123456789012345".equals(im)) {
            return RESULT_OK;
        }
        return RESULT_FAIL;
    }

}
