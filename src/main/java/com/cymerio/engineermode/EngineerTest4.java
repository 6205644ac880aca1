/*
 * Supplies the item keys for the fourth engineer-test tab, dropping the ring light test when
 * BBK_RING_LIGHT_SUPPORT is false. As with the other tabs, initItemList must store the filtered
 * array in the static mShowItemString before onCreate passes it to the base class; otherwise all
 * three items are shown. onPause and onStop only log.
 */
package com.cymerio.engineermode;

import android.content.Context;
import android.os.Bundle;

import com.cymerio.engineermode.utils.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EngineerTest4 extends EngineerTestBase {
    public static final String TAG = "EngineerTest4";
    public static final String[] mTestItemString = new String[]{"ring_light_test","receiver_simulate_call_back"
            ,"lcm_three_base_color_back"};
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

    private static String[] getShowItemString(Context context) {
        List<String> tempList = Arrays.asList(mTestItemString);
        // Copied into an ArrayList because the Arrays.asList view is fixed-size and rejects
        // remove.
        List<String> arrayList = new ArrayList<String>(tempList);
        if (!AppFeature.BBK_RING_LIGHT_SUPPORT) {
            arrayList.remove("ring_light_test");
        }
        LogUtil.d(TAG, "arrayList " + arrayList);

        String[] itemString = arrayList.toArray(new String[arrayList.size()]);
        return itemString;
    }
}
