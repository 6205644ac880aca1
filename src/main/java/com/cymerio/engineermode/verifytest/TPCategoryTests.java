/*
 * Lists the six touch-panel test entries in fixed order. onStart builds a VerifyItem for each key,
 * takes its display string from mVerifyStringTable and passes the array to the base class.
 */
package com.cymerio.engineermode.verifytest;

import com.cymerio.engineermode.utils.LogUtil;

public class TPCategoryTests extends EngineerVerifyTestBase {

    public static final String TAG = "TPCategory";

    public static final String mTestItemString[] = {
            "quality_touchpaint_test_key",
            "quality_screen_press_count_key",
            "quality_multi_point_key",
            "quality_tp_rawdata_key",
            "quality_bandset_key",
            "quality_tp_slide_key"
    };

    /**
     * Sized from the key list; getShowItems overwrites every slot on each onStart.
     */
    public VerifyItem mShowItem[] = new VerifyItem[TPCategoryTests.mTestItemString.length];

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
