/*
 * Builds a newline-separated text of "KEY: value" lines with the handset's IMEI numbers and MEID,
 * which ImageImeiInfo's ImeiThread parses and showImei shows in a dialog. The MEID comes from a
 * reflective call first and falls back to TelephonyManager.getMeid(0) when that gives nothing.
 */
package com.cymerio.engineermode;

import android.app.AlertDialog;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class ImeiUtils {
    private static final String TAG = "ImeiUtils";
    /**
     * Overwritten by each getImei call.
     */
    private String meid = null;
    private Context mContext = null;

    public ImeiUtils(Context context) {
        mContext = context;
    }

    public String getImei() {
        String message = null;
        TelephonyManager mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        meid = getMeidOfCdmaPhone();

        // getMeidOfCdmaPhone already turns empty into null, so this fallback runs whenever
        // reflection found no MEID.
        if (TextUtils.isEmpty(meid) || null == meid) {
            meid = mTelephonyManager.getMeid(0);
        }

        // Multi-SIM uses keys IMEI1 and IMEI2, a single SIM uses IMEI, and the MEID line is left
        // out when meid is null; e.g. "IMEI1: a\nIMEI2: b\nMEID: c".
        if (mTelephonyManager.isMultiSimEnabled()) {
            String imei_1 = mTelephonyManager.getImei(0);
            String imei_2 = mTelephonyManager.getImei(1);

            if (null == meid) {
                message = "IMEI1: " + imei_1 + "\n" + "IMEI2: " + imei_2;
            } else {
                message = "IMEI1: " + imei_1 + "\n" + "IMEI2: " + imei_2 + "\n" + "MEID: " + meid;
            }
        } else {
            String imei_1 = mTelephonyManager.getImei();
            if (null == meid) {
                message = "IMEI: " + imei_1;
            } else {
                message = "IMEI: " + imei_1 + "\n" + "MEID: " + meid;
            }
        }
        return message;
    }

    public void showImei() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, 1);
        builder.setTitle(R.string.imei_code);
        builder.setMessage(getImei());
        builder.setPositiveButton(android.R.string.ok, null);
        AlertDialog imeiInfo = builder.create();
        imeiInfo.show();
    }

    /**
     * Loads the adapter class by name, builds it with its no-arg constructor and calls getMeid on
     * it. An empty result becomes null; any failure, such as a missing class or method, prints the
     * trace and returns null.
     */
    private static String getMeidOfCdmaPhone() {
        String meid = null;
        try {
            Class<?> multiSimProxyClass = Class.forName("com.android.internal.telephony.FtTelephonyAdapterImpl");
            Constructor<?> ct = multiSimProxyClass.getConstructor();
            Object obj = ct.newInstance();
            Method method = multiSimProxyClass.getDeclaredMethod("getMeid");
            meid = (String) method.invoke(obj);
            if (null != meid && meid.isEmpty()) {
                meid = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return meid;
    }
}
