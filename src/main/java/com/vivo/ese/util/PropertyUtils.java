package com.vivo.ese.util;

import android.os.SystemProperties;

public class PropertyUtils {
    /**
     * The system property, or def when it is not set.
     */
    public static String get(String key, String def) {
        return SystemProperties.get(key, def);
    }
}
