/*
 * Stand-in for the vendor's feature table (android.util.FtFeature), which only the vendor's
 * phones have. getFeatureAttribute gives the attribute of a feature, here read from the system
 * property "<feature>.<attribute>", and the default when it is not set.
 */
package android.util;

import android.os.SystemProperties;

public class FtFeature {

    public static String getFeatureAttribute(String feature, String attribute, String defValue) {
        return SystemProperties.get(feature + "." + attribute, defValue);
    }
}
