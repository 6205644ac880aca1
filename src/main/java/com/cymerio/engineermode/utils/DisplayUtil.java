/*
 * Wraps the context's display metrics to report screen size in pixels, density, dots per inch and
 * physical inches.
 */
package com.cymerio.engineermode.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayUtil {

    public Context mContext = null;
    public DisplayMetrics mDisplayMetrics = null;

    public DisplayUtil(Context context) {
        mContext = context;
        mDisplayMetrics = context.getResources().getDisplayMetrics();
    }

    public int getWidthPixels() {
        return mDisplayMetrics.widthPixels;
    }

    public int getHeightPixels() {
        return mDisplayMetrics.heightPixels;
    }

    public float getXDpi() {
        return mDisplayMetrics.xdpi;
    }

    public float getYDpi() {
        return mDisplayMetrics.ydpi;
    }

    public float getDensity() {
        return mDisplayMetrics.density;
    }

    /**
     * Physical width is pixels divided by horizontal dpi, e.g. 1080 / 400 = 2.7 inches.
     */
    public float getXInch() {
        return mDisplayMetrics.widthPixels / mDisplayMetrics.xdpi;
    }

    public float getYInch() {
        return mDisplayMetrics.heightPixels / mDisplayMetrics.ydpi;
    }

    /**
     * A fixed upper bound of 255, the same on every device.
     */
    public static int getSettingsMaxBrightness() {
        return 255;
    }

}
