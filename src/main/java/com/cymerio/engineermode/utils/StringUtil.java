/*
 * Offers two ways to cut out the text between a start marker and an end marker, one built on
 * regular expressions and one on a plain character scan. They pick different occurrences and
 * report failure differently: the regex version gives null or a partly trimmed string, the scan
 * version gives an empty string.
 */
package com.cymerio.engineermode.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {
    public static final String TAG = "StringUtil";

    /**
     * @param originalStr: The source string
     * @param startStr: The comparison string used at the intercepted at the string
     * @param endStr: similar to startStr
     * @return string intercepted
     */
    public static String subStringNoAppened(String originalStr, String startStr, String endStr) {
        LogUtil.d(TAG, "originalStr = " + originalStr + "; startStr = " + startStr + "; endStr = " + endStr);
        String result = null;
        Pattern pattern;
        Matcher matcher;
        // startStr is compiled as a regular expression, so metacharacters in it are not matched
        // literally; originalStr must be non-null because contains is called on it, and an empty
        // startStr leaves result null.
        if (startStr != null && originalStr.contains(startStr)) {
            if (!"".equalsIgnoreCase(startStr)) {
                pattern = Pattern.compile(startStr + ".*");
                matcher = pattern.matcher(originalStr);
                // Each pass matches from the first startStr to the end of that line, drops the
                // marker and searches again in the rest, so the loop ends after the last
                // occurrence: "a=1;b=2;" with start "=" gives "1;b=2;", then "2;".
                while (matcher.find()) {
                    result = matcher.group(0);
                    result = result.substring(startStr.length(), result.length());
                    matcher = pattern.matcher(result);
                }
            }
        }
        if (startStr != null && result != null && result.contains(endStr)) {
            if (!"".equalsIgnoreCase(endStr)) {
                pattern = Pattern.compile(".*" + endStr);
                matcher = pattern.matcher(result);
                // The greedy ".*" reaches the last endStr, which is cut off before searching
                // again, so the loop stops before the first endStr: "2;x;" with end ";" becomes
                // "2;x", then "2". Without endStr the tail comes back untrimmed.
                while (matcher.find()) {
                    result = matcher.group(0);
                    result = result.substring(0, result.length() - endStr.length());
                    matcher = pattern.matcher(result);
                }
            }
        }
        LogUtil.d(TAG, "result = " + result);

        return result;
    }

    /**
     * Intercepts the string without using regular expressions
     * @param originalStr The source string
     * @param startStr Comparison string
     * @param endStr refer to startStr
     * @return string intercepted
     */
    public static String subStringNoAppendModify(String originalStr, String startStr, String endStr) {

        String result = "";
        if (originalStr == null || startStr == null || endStr == null) {
            LogUtil.d(TAG, "null pointer error!");
            return  result;
        }
        int beginMark = 0;
        int endMark =0;
        int endLength = endStr.length();
        int startLength = startStr.length();
        int originalLength = originalStr.length();
        if (!(originalStr.contains(startStr) && originalStr.contains(endStr))) {
            LogUtil.d(TAG, "contain check error");
            return  result;
        }

        boolean jud = false;
        int num = originalLength - startLength;
        StringBuilder temp;
        // While jud is false the loop looks for the first startStr; once found it moves i past the
        // marker and resets the bound to fit an endStr window, so the first endStr at or after
        // beginMark ends the cut. For "a=1;b=2;" with "=" and ";", beginMark is 2, endMark is 3,
        // giving "1".
        for (int i = 0; i <= num; ++i) {
            if (!jud) {
                temp = new StringBuilder(originalStr.substring(i, startLength + i));
                if (!temp.toString().equals(startStr))
                    continue;
                beginMark = startLength + i;
                jud = true;
                i += startLength - 1;
                num = originalLength - endLength;
            } else {
                temp = new StringBuilder(originalStr.substring(i, endLength + i));
                if (temp.toString().equals(endStr)) {
                    endMark = i;
                    result = originalStr.substring(beginMark, endMark);
                    break;
                }
            }
        }
        LogUtil.d(TAG, "result:" + result + "; originalStr:" + originalStr + "; the startStr:" + startStr + "; endStr:" + endStr);
        return  result;
    }

}
