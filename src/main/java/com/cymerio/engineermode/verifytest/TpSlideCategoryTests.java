/*
 * Lists the three touch-panel slide tests: vertical, horizontal and diagonal. onStart builds a
 * VerifyItem for each key with its display string and passes the array to the base class.
 */
package com.cymerio.engineermode.verifytest;

import com.cymerio.engineermode.utils.LogUtil;

public class TpSlideCategoryTests extends EngineerVerifyTestBase {

    public static final String TAG = "TpSlideCategoryTests";

    public static final String mTestItemString[] = {
            "quality_tp_vertical_slide_key",
            "quality_tp_horizontal_slide_key",
            "quality_tp_diagonal_slide_key"
    };

    /**
     * One slot per key; the entries are rebuilt as new objects on each onStart.
     */
    public VerifyItem mShowItem[] = new VerifyItem[TpSlideCategoryTests.mTestItemString.length];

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
