/*
 * Shows three fixed sensor test entries in key order. onStart fills mShowItem with each key and
 * its display string, then passes the array to the base class.
 */
package com.cymerio.engineermode.verifytest;

import com.cymerio.engineermode.utils.LogUtil;

public class SensorRunningCategoryTests extends EngineerVerifyTestBase {

    public static final String TAG = "SensorRunningCategory";

    public static final String mTestItemString[] = {
            "sensor_rf_a_key",
            "sensor_rf_b_key",
            "sensor_settings_key"
    };

    /**
     * Sized from the key list. Each onStart replaces every entry with a new VerifyItem, so an
     * earlier isChecked state is not carried over.
     */
    public VerifyItem mShowItem[] =
            new VerifyItem[SensorRunningCategoryTests.mTestItemString.length];

    @Override
    public void onStart() {
        super.onStart();
        LogUtil.d(TAG, "onStart");

        getShowItems();

        this.setmDefaultItemString(mShowItem);
    }

    void getShowItems() {
        for (int i = 0; i < mTestItemString.length; i++) {
            mShowItem[i] = new VerifyItem();
            mShowItem[i].itemString = mTestItemString[i];
            mShowItem[i].itemShowName = mVerifyStringTable.get(
                    mTestItemString[i]).intValue();
        }
    }
}
