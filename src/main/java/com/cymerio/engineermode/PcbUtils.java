/*
 * Returns the PCB id from AppFeature.sendMessage("get_pcbid"). The first accepted reply is cached
 * in a static field shared by every instance.
 */
package com.cymerio.engineermode;

import android.text.TextUtils;

public class PcbUtils {
    private static final String TAG = "PcbUtils";
    private static String mBarcode = null;

    public String getPcbId() {
        if (!TextUtils.isEmpty(mBarcode)) {
            return mBarcode;
        }

        String barcode = AppFeature.sendMessage("get_pcbid");
        // Replies that are empty or shorter than 10 characters return "null" and are not cached,
        // so they are queried again.
        if (TextUtils.isEmpty(barcode) || barcode.length() < 10
                || barcode.equals("")) {
            return "null";
        } else {
            mBarcode = barcode;
            return barcode;
        }
    }

}
