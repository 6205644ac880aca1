package com.cymerio.engineermode.utils;

import java.util.Locale;

/**
 * Formats the time a test has been running for the floating status views.
 */
public class TimeUtils {

    /**
     * Milliseconds as hours:minutes:seconds, e.g. 90000 gives "00:01:30". Hours go on past a
     * day, so a 48-hour run-in shows "48:00:00".
     */
    public static String getDisplayTime(long millis) {
        long seconds = millis / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60,
                seconds % 60);
    }
}
