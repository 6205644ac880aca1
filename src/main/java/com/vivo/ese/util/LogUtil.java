/*
 * Sends SDK log messages to VLog under one fixed tag and prefixes the caller's title. It drops
 * messages matched by a suppressing filter and pretty-prints text that contains a brace. Debug
 * output appears only when the ese.log.level property reads 1.
 */
package com.vivo.ese.util;

import android.text.TextUtils;

import com.vivo.ese.log.LogFilter;
import com.vivo.ese.log.LogFormatTool;

import java.util.ArrayList;
import java.util.List;

import vivo.util.VLog;

public class LogUtil {
    private static final String PROPERTY_ESE_LOG = "ese.log.level";
    private static final String TAG = "ESE_SDK";
    private static List<LogFilter> mappingTags = new ArrayList<>();
    /**
     * Read once when the class loads, so a later change to the property has no effect on this
     * loaded class.
     */
    private static boolean logDebugEnable = isDebugLogEnable();

    /**
     * Level 0 logs info, 1 logs an error and -1 logs debug; any other level is dropped. For
     * example, loge("Ese", "x") writes Ese_x as an error under ESE_SDK.
     */
    private static void logContent(String tag, String content, int level) {
        if (!ValueUtil.isEmpty(content) && mappingTags != null && mappingTags.size() > 0) {
            for (LogFilter item : mappingTags) {
                // A filter matches when its tag appears anywhere in the content; a match with any
                // status other than 2 lets checking go on.
                if (content.indexOf(item.getLogFilterTag()) != -1) {
                    int status = item.getStatus();
                    // status 2 suppresses matching messages
                    if (status == 2) {
                        return;
                    }
                }
            }
        }
        String sep = "_";
        if (!TextUtils.isEmpty(tag)) {
            content = tag + sep + content;
        }
        // Turns null content into the text null, so the brace check below cannot throw.
        content = String.valueOf(content);
        tag = TAG;
        if(content.contains("{")) {
            content = LogFormatTool.getInstance().formatJson(content);
        }
        switch (level) {
            case 0:
                VLog.i(tag, content);
                return;
            case 1:
                VLog.e(tag, content);
                return;
            case -1:
                if (logDebugEnable) {
                    VLog.d(tag, content);
                    return;
                }
                return;
            default:
                return;
        }
    }

    private static boolean isDebugLogEnable() {
        String enable = PropertyUtils.get(PROPERTY_ESE_LOG, "");
        if ("1".equals(enable)) {
            return true;
        }
        return false;
    }

    /**
     * 写入日志
     *
     * @param content 日志内容
     */
    public static void log(String content) {
        logContent("", content, 0);
    }

    /**
     * 写入日志
     *
     * @param content 日志内容
     */
    public static void logd(String content) {
        logContent("", content, -1);
    }

    /**
     * 写入日志
     *
     * @param title   日志模块的标题
     * @param content 日志内容
     */
    public static void log(String title, String content) {
        logContent(title, content, 0);
    }

    /**
     * 写入错误日志
     *
     * @param title   日志模块的标题
     * @param content 日志内容
     */
    public static void loge(String title, String content) {
        logContent(title, content, 1);
    }
}
