/*
 * Static fingerprint helpers. Support means both the system fingerprint feature and the engineer
 * package are installed. startFingerprintEngApk uses that check to either launch the engineer
 * activity by action, passing the test item, or show a toast. The sensor type is read by
 * reflection and cached in the static sFpType. The isSupport*Fp checks fill that cache on first
 * use, then compare it with the SENSOR_TYPE_* constants.
 */
package com.cymerio.engineermode.fingerprint;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.widget.Toast;

import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.AppUtil;
import com.cymerio.engineermode.utils.LogUtil;
import com.vivo.fingerprint.FingerprintConfig;

import java.lang.reflect.Method;

public class FingerPrintUtil {
    private static final String TAG = "FingerPrintUtil";

    public static final int SENSOR_TYPE_UNKNOWN = 0;
    public static final int SENSOR_TYPE_CAPACITIVE = 1;
    public static final int SENSOR_TYPE_OPTICAL = 2;
    public static final int SENSOR_TYPE_SIDE = 3;

    public static final String FINGERPRINT_ENGINEER_PACKAGE = "com.vivo.fingerprintengineer";
    public static final String FINGERPRINT_ENGINEER_ACTION = "com.vivo.fingerprintengineer.ENGINEER_ENTRY";
    public static final String TEST_ITEM_KEY = "testItem";

    /**
     * Stays SENSOR_TYPE_UNKNOWN when fingerprint is unsupported or the lookup fails. In that case
     * every isSupport*Fp call repeats the lookup.
     */
    public static int sFpType = SENSOR_TYPE_UNKNOWN;

    public static void startFingerprintEngApk(Activity activity, String item) {
        if (isSupportFingerPrint(activity)) {
            Intent intent = new Intent(FINGERPRINT_ENGINEER_ACTION);
            intent.putExtra(TEST_ITEM_KEY, item);
            // Request code 0x08 (8) is what the caller's onActivityResult receives back.
            activity.startActivityForResult(intent, 0x08);
        } else {
            Toast.makeText(activity, R.string.project_not_support_tips, Toast.LENGTH_SHORT).show();
        }
    }

    public static boolean isSupportFingerPrint(Context context) {
        boolean result = false;

        boolean hasFingerprintFeature
                = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);
        boolean hasFingerprintEngineerApp
                = AppUtil.isAppInstalled(context, FINGERPRINT_ENGINEER_PACKAGE);

        // Both checks must pass. For example, if the feature is present but the package is
        // missing, the result is false and both values are logged.
        if(hasFingerprintFeature && hasFingerprintEngineerApp) {
            result = true;
        } else {
            LogUtil.d(TAG, "hasFingerprintFeature:" + hasFingerprintFeature
                    + "; hasFingerprintEngineerApp=" + hasFingerprintEngineerApp);
        }

        return result;
    }

    public static int getFingerprintType(Context context) {
        try {
            if (!isSupportFingerPrint(context)) {
                // Unsupported devices get the cached value without a lookup; it is still unknown
                // unless an earlier lookup succeeded.
                return sFpType;
            }
            // Any failure in the reflective lookup is caught and printed, and sFpType keeps its
            // previous value. Failures include a missing method, a null manager, or a null or
            // non-Integer result.
            Class<?> mFpManagerCls = Class.forName("android.hardware.fingerprint.FingerprintManager");

            Method mGetFpType = mFpManagerCls.getMethod("getFingerprintSensorType");
            FingerprintManager mFingerprintManager = (android.hardware.fingerprint.FingerprintManager)
                    context.getSystemService(Context.FINGERPRINT_SERVICE);
            sFpType = (Integer)mGetFpType.invoke(mFingerprintManager);
            LogUtil.d(TAG, "sFpType = " + sFpType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sFpType;
    }

    public static String getCapacitiveFpType() {
        // Unlike the other queries, this takes no Context and runs no support check first.
        String fpType = FingerprintConfig.getModuleType();
        LogUtil.d(TAG,"fpType:" + fpType);
        return fpType;
    }

    public static boolean isSupportCapacitiveFp(Context context) {
        // Example: on the first call the cache is unknown, so a lookup runs. If it returns 1, this
        // returns true, and later calls skip the lookup.
        if (sFpType == SENSOR_TYPE_UNKNOWN) {
            getFingerprintType(context);
        }
        return SENSOR_TYPE_CAPACITIVE == sFpType;
    }

    public static boolean isSupportOpticalFp(Context context) {
        if (sFpType == SENSOR_TYPE_UNKNOWN) {
            getFingerprintType(context);
        }
        return SENSOR_TYPE_OPTICAL == sFpType;
    }
    public static boolean isSupportSideFp(Context context) {
        if (sFpType == SENSOR_TYPE_UNKNOWN) {
            getFingerprintType(context);
        }
        return SENSOR_TYPE_SIDE == sFpType;
    }
}
