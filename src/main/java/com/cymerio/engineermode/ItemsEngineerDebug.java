/*
 * Shows a single-item engineer debug page. getShowItemString copies the item without any device
 * check, initItemList stores that copy in the static list, and onCreate hands the current list to
 * setDefaultItemString. The other lifecycle overrides call the base class and log, except
 * onResume, which only calls the base class.
 */
package com.cymerio.engineermode;

import android.content.Context;
import android.os.Bundle;

import com.cymerio.engineermode.utils.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ItemsEngineerDebug extends EngineerTestBase {
    public static final String TAG = "EngineerTest1";

    public final static String  []mTestItemString  = {
        "lcm_rate_for_uefi",       //读写lcm配置刷新率到uefi
        };
    public static String[] mShowItemString = mTestItemString;

    public static void initItemList(Context context) {
        mShowItemString = getShowItemString(context);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d(TAG, "onCreate");
        setDefaultItemString(mShowItemString);
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override  
    protected void onPause() {
        super.onPause();
        LogUtil.d(TAG, "onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtil.d(TAG, "onStop");
    }

    /**
     * With no checks the result always equals mTestItemString in content, so initItemList changes
     * only which array object is shown.
     */
    private static String[] getShowItemString(Context context) {
        List<String> tempList = Arrays.asList(mTestItemString);
        ArrayList<String> arrayList = new ArrayList<String>(tempList);

        LogUtil.d(TAG, "arrayList " + arrayList);
        String[] itemString = arrayList.toArray(new String[arrayList.size()]);
        return itemString;
    }
}
