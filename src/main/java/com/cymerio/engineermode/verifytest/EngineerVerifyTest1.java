/*
 * Supplies the first verify tab's item list to the shared base. onStart builds one VerifyItem per
 * key, with its display name from mVerifyStringTable, marks some items hidden by device checks,
 * and passes the array to setmDefaultItemString.
 */
package com.cymerio.engineermode.verifytest;

import com.cymerio.engineermode.utils.FileUtils;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.SystemUtil;

public class EngineerVerifyTest1 extends EngineerVerifyTestBase {
    public static final String TAG = "EngineerVerifyTest1";
    public static final String[] mTestItemString = new String[]{
			"quality_save_log_key",
			"quality_update_sw_key",
			"quality_engineermode_reversed",
			"quality_full_dump",
    };
    public VerifyItem[] mShowItem = new VerifyItem[mTestItemString.length];

    @Override
    public void onStart() {
        super.onStart();
        LogUtil.d(TAG, "onStart");
        getShowItems();
        setmDefaultItemString(mShowItem);
    }

    void getShowItems() {
        for (int i = 0; i < mTestItemString.length; i++) {
            mShowItem[i] = new VerifyItem();
            mShowItem[i].itemString = mTestItemString[i];
            mShowItem[i].itemShowName = mVerifyStringTable.get(mTestItemString[i]);
            // isHide is reset to false first, so each rule below can only hide an item: reversed
            // when multi-display is not supported, save log on a GDPR project, and full dump
            // unless the property reads "yes", with "no" used when it is unset.
            mShowItem[i].isHide=false;
            if("quality_engineermode_reversed".equals(mShowItem[i].itemString) && (!SystemUtil.isSupportMultiDisplay(mActivity))){
                mShowItem[i].isHide=true;
            }
            if("quality_save_log_key".equals(mShowItem[i].itemString) && FileUtils.isGDPRProject()){
                mShowItem[i].isHide=true;
            }
            // full dump is only offered in factory mode
            if("quality_full_dump".equals(mShowItem[i].itemString)
                    && !SystemUtil.getSystemProperty("persist.sys.factory.mode", "no").equals("yes")){
                mShowItem[i].isHide=true;
            }
        }
    }
}
