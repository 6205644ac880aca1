/*
 * Supplies the camera category list to the shared verify-test base. On each onStart it builds one
 * VerifyItem per key in mTestItemString, takes each display name from the inherited
 * mVerifyStringTable, and passes the array to setmDefaultItemString, so the items keep the key
 * order.
 */
package com.cymerio.engineermode.verifytest;

import com.cymerio.engineermode.utils.LogUtil;

public class CameraCategoryTests extends EngineerVerifyTestBase{
    public static final String TAG = "CameraCategory";
    public static final String[] mTestItemString = new String[]{
			"quality_flashlight_test_key",
			"quality_main_cameralife_test_key",
			"quality_sub_cameralife_test_key",
			"quality_focus_test_key",
			"quality_camera_dump_log_switch",
			"quality_camera_polling_test",
			"quality_camera_life_test"
    };
    public VerifyItem[] mShowItem = new VerifyItem[mTestItemString.length];

    @Override
    public void onStart() {
        super.onStart();
        LogUtil.d(TAG, "onStart");
        getShowItems();
        setmDefaultItemString(mShowItem);
    }

    /**
     * Fresh VerifyItem objects replace the old ones on every call.
     */
    void getShowItems() {
        for (int i = 0; i < mTestItemString.length; i++) {
            mShowItem[i] = new VerifyItem();
            mShowItem[i].itemString = mTestItemString[i];
            mShowItem[i].itemShowName = mVerifyStringTable.get(mTestItemString[i]);
        }
    }
}
