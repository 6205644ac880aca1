package com.cymerio.engineermode;

import android.app.Activity;
import android.content.Context;

/**
 * The list screen that the item lists extend. (Skeleton: the entry part P02 gives it its
 * working form: rows for the keys, the key-to-screen table, the result store.)
 */
public class EngineerTestBase extends Activity {
    public static boolean mIsEMAuthorized = false;

    public void setDefaultItemString(String[] items) {
    }

    public static void returnResult(Context context, boolean isTest, boolean result) {
    }

    public static void returnResult(Context context, boolean isTest, int result) {
    }

    public static void returnResult(Context context, boolean isTest, String itemName, int result) {
    }

    public static void setmTestItemName(String name) {
    }

    public static void copyFile2Recovery() {
    }

    public static void ClearTestResult() {
    }
}
