/*
 * Stand-in for the phone's logging class (part of the vendor framework, not served by any
 * registry): each call writes to android.util.Log with the same tag and message.
 */
package vivo.util;

import android.util.Log;

public class VLog {
    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
