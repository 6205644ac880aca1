package com.vivo.ese.log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lays out the JSON part of a log message over several indented lines.
 */
public class LogFormatTool {
    private static LogFormatTool sInstance = null;

    public static synchronized LogFormatTool getInstance() {
        if (sInstance == null) {
            sInstance = new LogFormatTool();
        }
        return sInstance;
    }

    /**
     * The text from the first "{" or "[" to the last "}" or "]" is indented by two spaces a level;
     * the text before and after it stays. A message whose braces hold no valid JSON is returned
     * unchanged.
     */
    public String formatJson(String content) {
        int start = content.indexOf('{');
        int end = content.lastIndexOf('}');
        int arrayStart = content.indexOf('[');
        if (arrayStart >= 0 && (start < 0 || arrayStart < start)) {
            start = arrayStart;
            end = content.lastIndexOf(']');
        }
        if (start < 0 || end < start) {
            return content;
        }
        String json = content.substring(start, end + 1);
        try {
            String formatted = json.startsWith("[") ? new JSONArray(json).toString(2)
                    : new JSONObject(json).toString(2);
            return content.substring(0, start) + "\n" + formatted + content.substring(end + 1);
        } catch (JSONException e) {
            return content;
        }
    }
}
