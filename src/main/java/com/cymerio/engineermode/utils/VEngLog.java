/*
 * Static logging facade that passes each tag and message on to VLog, giving callers one logging
 * entry point.
 */
package com.cymerio.engineermode.utils;

import vivo.util.VLog;

public class VEngLog {
    public static void v(String tag, String msg){
        VLog.v(tag,msg);
    }

    public static void d(String tag, String msg){
        VLog.d(tag,msg);
    }

    public static void i(String tag, String msg){
        VLog.i(tag,msg);
    }

    public static void w(String tag, String msg){
        VLog.w(tag,msg);
    }

    public static void e(String tag, String msg){
        VLog.d(tag,msg);
    }
}
