/*
 * Hides two verification test items in place by key, unless persist.sys.factory.mode is "yes";
 * other items are untouched, and null or empty arrays are ignored.
 */
package com.cymerio.engineermode.utils;

import com.cymerio.engineermode.verifytest.EngineerVerifyTestBase;

public class TestItemVisibilityHandler {
    private static final String TAG = "TestItemVisibilityHandler";

    private static final String[] VERIFY_TEST_ITEMS_HIDE_WHEN_EM_ON = {
            "quality_mit_test_key",
            "quality_sensor_runintest_key",
    };

    public static void handleHideVerifyTestItem(EngineerVerifyTestBase.VerifyItem[] arrayVerifyItems) {
        if (arrayVerifyItems == null || arrayVerifyItems.length == 0) {
            return;
        }
        if ("yes".equals(SystemUtil.getSystemProperty("persist.sys.factory.mode", "no"))) {
            return;
        }
        // Every item whose key matches is hidden, including duplicates.
        for (String pref_key : VERIFY_TEST_ITEMS_HIDE_WHEN_EM_ON) {
            for (EngineerVerifyTestBase.VerifyItem item : arrayVerifyItems) {
                if (pref_key.equals(item.getItemString())) {
                    item.setHide(true);
                }
            }
        }
    }
}
