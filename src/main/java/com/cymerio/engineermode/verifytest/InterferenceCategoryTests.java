/*
 * Supplies the base verify-test screen with two items. On each start it pairs every key with a
 * display name from mVerifyStringTable and hands the resulting array to setmDefaultItemString.
 */
package com.cymerio.engineermode.verifytest;

import com.cymerio.engineermode.utils.LogUtil;

public class InterferenceCategoryTests extends EngineerVerifyTestBase {
    public static final String TAG = "InterferenceCategory";

    public static final String[] mTestItemString = new String[] {
        "quality_band_interference_test_key",
            "qi_settings_key",
    };

    /**
     * Sized from the key array, so adding a key adds an item.
     */
    public VerifyItem[] mShowItem = new VerifyItem[mTestItemString.length];

    @Override
    public void onStart() {
        super.onStart();
        LogUtil.d(TAG, "onStart");
        getShowItems();
        setmDefaultItemString(mShowItem);
}

    /**
     * Rebuilds every entry on each start; indices stay aligned with mTestItemString.
     */
    void getShowItems() {
        for (int i = 0; i < mTestItemString.length; i++) {
            mShowItem[i] = new VerifyItem();
            mShowItem[i].itemString = mTestItemString[i];
            mShowItem[i].itemShowName = mVerifyStringTable.get(mTestItemString[i]);
        }
    }
}
