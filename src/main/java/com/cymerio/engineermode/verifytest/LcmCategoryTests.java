/*
 * Supplies the base verify-test screen with the display-panel test items. Each key in
 * mTestItemString becomes a VerifyItem whose shown name comes from mVerifyStringTable, and the
 * array is handed to setmDefaultItemString on every start.
 */
package com.cymerio.engineermode.verifytest;

import com.cymerio.engineermode.utils.LogUtil;

public class LcmCategoryTests extends EngineerVerifyTestBase {
    public static final String TAG = "LcmCategory";

    /**
     * Order here is the order of the items passed to setmDefaultItemString; each key is looked up
     * in mVerifyStringTable.
     */
    public static final String[] mTestItemString = new String[] {
        "quality_screen_lcm_key",
        "quality_lcm_shadow_test_key",
        "quality_lcm_choose_test_key",
        "quality_lcm_reload_flash_test_key",
        "quality_lcm_reload_dot_key",
        "quality_lcm_reload_pix_key",
        "lcm_mipi_clk",
        "quality_touch_lcm_key",
        "quality_lcm_splash_key",
        "quality_lcm_mipi_test_key",
        "quality_lcm_syn_refesh_key",
        "quality_lcm_syn_config_key",
        "quality_lcm_a_block_key",
        "FpScreenInfraredWakeTest",
        "lcmWechatColorCastTest",
    };

    /**
     * One slot per key, filled by getShowItems.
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
     * Rebuilds every entry on each start, keeping index i of both arrays matched.
     */
    void getShowItems() {
        for (int i = 0; i < mTestItemString.length; i++) {
            mShowItem[i] = new VerifyItem();
            mShowItem[i].itemString = mTestItemString[i];
            mShowItem[i].itemShowName = mVerifyStringTable.get(mTestItemString[i]);
        }
    }
}
