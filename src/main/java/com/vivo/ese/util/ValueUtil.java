/*
 * Treats a string as empty when it is null or holds only whitespace, so callers can reject blank
 * responses and blank log text.
 */
package com.vivo.ese.util;

public class ValueUtil {
    /**
     * 去除空格后是否未空
     *
     * @param temp 待判断字符串
     * @return 判断结果
     */
    public static boolean isEmpty(String temp) {
        if (temp == null || "".equals(temp.trim())) {
            return true;
        }
        temp = temp.replaceAll(" ", "");
        if (temp == null || "".equals(temp.trim())) {
            return true;
        }
        return false;
    }
}
