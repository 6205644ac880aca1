package com.cymerio.engineermode;

import android.content.ContentResolver;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.provider.Settings;
import android.view.Display;

/**
 * Asks the display for a refresh rate through the peak and minimum refresh rate settings, and
 * puts back the settings found before the first request.
 */
public class RefreshRateRequester {
    private static final String PEAK_REFRESH_RATE = "peak_refresh_rate";
    private static final String MIN_REFRESH_RATE = "min_refresh_rate";

    private static ContentResolver sResolver;
    private static String sSavedPeak;
    private static String sSavedMin;

    public static synchronized void setRefreshRate(ContentResolver resolver, float rate) {
        if (sResolver == null) {
            sResolver = resolver;
            sSavedPeak = Settings.System.getString(resolver, PEAK_REFRESH_RATE);
            sSavedMin = Settings.System.getString(resolver, MIN_REFRESH_RATE);
        }
        Settings.System.putFloat(resolver, PEAK_REFRESH_RATE, rate);
        Settings.System.putFloat(resolver, MIN_REFRESH_RATE, rate);
    }

    /** The rate that the default display runs at now. */
    public static float getRefreshRate(Context context) {
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        return displayManager.getDisplay(Display.DEFAULT_DISPLAY).getRefreshRate();
    }

    public static synchronized void restoreRefreshRate() {
        if (sResolver == null) {
            return;
        }
        Settings.System.putString(sResolver, PEAK_REFRESH_RATE, sSavedPeak);
        Settings.System.putString(sResolver, MIN_REFRESH_RATE, sSavedMin);
        sResolver = null;
    }
}
