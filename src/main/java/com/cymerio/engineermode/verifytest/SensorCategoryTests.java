/*
 * Builds the sensor category's visible test list each time onStart runs. It copies the fixed keys,
 * drops the fingerprint key when a certain engineering package is not installed, and drops the
 * linear-motor key when that feature flag is off. It then maps each remaining key to its display
 * string resource and passes the array to the base class.
 */
package com.cymerio.engineermode.verifytest;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.utils.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SensorCategoryTests extends EngineerVerifyTestBase {
    public static final String TAG = "SensorCategory";

    public static final String mTestItemString[] = {
            "quality_gyroscope_shake_key",
            "quality_gsensor_lock_test_key",
            "quality_infrared_lamp_key",
            "quality_fingerprint_key",
            "linear_motor_consumption_key"
    };

    public void onStart() {
        super.onStart();
        LogUtil.d(TAG, "onStart");

        getShowItems();
    }

    void getShowItems() {
        // The list is copied into an ArrayList because Arrays.asList has a fixed size and its
        // remove would throw.
        List<String> tempList = new ArrayList<String>(Arrays.asList(mTestItemString));
        if (!hasFingerprintEngineerApp()) {
            tempList.remove("quality_fingerprint_key");
        }
        if (!AppFeature.BBK_LINEAR_MOTOR_SUPPORT) {
            tempList.remove("linear_motor_consumption_key");
        }
        // The array is sized after the removals; for example, 5 keys with both removed give 3
        // items.
        VerifyItem[] mShowItem = new VerifyItem[tempList.size()];
        for (int i = 0; i < tempList.size(); i++) {
            mShowItem[i] = new VerifyItem();
            mShowItem[i].itemString = tempList.get(i);
            // Every remaining key must have an entry in mVerifyStringTable, because a null result
            // would throw on intValue().
            mShowItem[i].itemShowName = mVerifyStringTable.get(
                    tempList.get(i)).intValue();
        }
        this.setmDefaultItemString(mShowItem);
    }

    /**
     * Returns true only when getPackageInfo succeeds. An absent package raises
     * NameNotFoundException, which the catch turns into false.
     */
    private boolean hasFingerprintEngineerApp() {
        try {
            if (getContext() == null) {
                LogUtil.d(TAG, "this.getContext()=null");
                return false;
            }

            PackageManager pm = getContext().getPackageManager();
            if (pm == null) {
                LogUtil.d(TAG, "this.getPackageManager()=null");
                return false;
            }

            PackageInfo info = pm.getPackageInfo("com.vivo.fingerprintengineer", 0);
            if (info != null) {
                LogUtil.d(TAG, "found com.vivo.fingerprintengineer");
                return true;
            }
            LogUtil.d(TAG, "not install com.vivo.fingerprintengineer");
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
