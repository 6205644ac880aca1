/*
 * Base for band lookups. getBandInfo stores the callback and fills the list of band names, then
 * hands off to the subclass's loadBandInfo, which can use both fields. It also supplies the two
 * WiFi band names and a helper that splits comma-separated band strings.
 */
package com.cymerio.engineermode.verifytest.interference;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseBandInfo {
    public static final String WIFI_2_4_G = "2.4 G WiFi";
    public static final String WIFI_5_8_G = "5.8 G WiFi";
    public static final String WIFI_STR = WIFI_2_4_G + "," + WIFI_5_8_G;

    protected List<String> mSupportBandList = new ArrayList<String>();
    protected ResultCallBack mResultCallBack;

    /**
     * The list is not cleared first, so each getBandInfo call appends all 28 names again.
     */
    private void initSupportBandList() {
        mSupportBandList.add("GSM850");
        mSupportBandList.add("GSM900");
        mSupportBandList.add("GSM1800");
        mSupportBandList.add("GSM1900");
        mSupportBandList.add("BC0");

        mSupportBandList.add("TD-SCDMA-B34");
        mSupportBandList.add("TD-SCDMA-B39");

        mSupportBandList.add("W-CDMA-B1");
        mSupportBandList.add("W-CDMA-B2");
        mSupportBandList.add("W-CDMA-B5");
        mSupportBandList.add("W-CDMA-B8");

        mSupportBandList.add("LTE-B1");
        mSupportBandList.add("LTE-B2");
        mSupportBandList.add("LTE-B3");
        mSupportBandList.add("LTE-B4");
        mSupportBandList.add("LTE-B5");
        mSupportBandList.add("LTE-B7");
        mSupportBandList.add("LTE-B8");
        mSupportBandList.add("LTE-B28");
        mSupportBandList.add("LTE-B34");
        mSupportBandList.add("LTE-B38");
        mSupportBandList.add("LTE-B39");
        mSupportBandList.add("LTE-B40");
        mSupportBandList.add("LTE-B41");

        mSupportBandList.add("DC_3-n41");
        mSupportBandList.add("DC_3-n78");

        mSupportBandList.add(WIFI_2_4_G);
        mSupportBandList.add(WIFI_5_8_G);
    }

    public void getBandInfo(ResultCallBack resultCallBack) {
        mResultCallBack = resultCallBack;
        initSupportBandList();
        loadBandInfo();
    }

    /**
     * Splits on commas without trimming, so WIFI_STR gives the two WiFi names; a null string
     * throws NullPointerException, and String.split drops trailing empty pieces.
     */
    public List<String> getBandList(String bandStr) {
        List<String> list = new ArrayList<String>();
        String[] arrayBands = bandStr.split(",");
        for (String band : arrayBands) {
            list.add(band);
        }
        return list;
    }

    public abstract void loadBandInfo();

    public interface ResultCallBack {
        public void onResult(List<String> selectedBands);
    }

}
