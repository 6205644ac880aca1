/*
 * Picks the band-info and PA-send implementations from the solution string that AppFeature
 * reports. Both methods use the same three-way choice.
 */
package com.cymerio.engineermode.verifytest.interference;

import android.content.Context;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.utils.BandInfo;
import com.cymerio.engineermode.utils.BandInfoMtk;
import com.cymerio.engineermode.utils.BandInfoSamSung;

public class PaFactory {
    /**
     * Builds a new band-info object on every call, with BandInfo as the fallback for any
     * unrecognized solution string.
     */
    public static BaseBandInfo createBandInfo(Context context){
        BaseBandInfo baseBandInfo = null;
        if (AppFeature.getSolution().equals("MTK")) {
            baseBandInfo = new BandInfoMtk(context);
        } else if (AppFeature.getSolution().equals("SAMSUNG")) {
            baseBandInfo = new BandInfoSamSung(context);
        } else {
            baseBandInfo = new BandInfo(context);
        }
        return baseBandInfo;
    }

    /**
     * Unlike createBandInfo, each branch gets its sender through the class's getInstance method
     * rather than a constructor.
     */
    public static BasePaSend createPaSend(Context context) {
        BasePaSend basePaSend = null;
        if (AppFeature.getSolution().equals("MTK")) {
            basePaSend = PaSendMtk.getInstance(context);
        } else if (AppFeature.getSolution().equals("SAMSUNG")) {
            basePaSend = PaSendSamsung.getInstance(context);
        } else {
            basePaSend = PaSendQcom.getInstance(context);
        }
        return basePaSend;
    }
}
