/*
 * Gets the supported hardware bands by starting a service with the command "getHwBands" and
 * waiting for a local broadcast that carries the reply string. The receiver is registered in the
 * constructor and unregistered on the first reply, so each instance handles one result. The reply
 * is a semicolon-separated list of sections with a technology prefix, and each entry becomes a
 * band name. A reply whose five parts are all "null" is replaced by the last reply saved in
 * preferences. Fixed NR and WiFi names are added, names missing from mSupportBandList are dropped,
 * and the list goes to the callback.
 */
package com.cymerio.engineermode.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.cymerio.engineermode.verifytest.interference.BaseBandInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BandInfoSamSung extends BaseBandInfo {
    private static final String TAG = "BandInfoSamSung";
    private static final String TAG_START_LTE = "LTE:";
    private static final String TAG_START_TDSCDMA = "TDSCDMA:";
    private static final String TAG_START_WCDMA = "WCDMA:";
    private static final String TAG_START_CDMA = "CDMA:";
    private static final String TAG_START_GSM = "GSM:";

    /**
     * Accumulates names across parses and is never cleared, which is consistent with the single
     * result per instance.
     */
    private List<String> bandList = new ArrayList<String>();
    private LocalBroadcastManager mLocalBroadcastMgr;
    private Context mContext;

    public BandInfoSamSung(Context context) {
        mContext = context;
        mLocalBroadcastMgr = LocalBroadcastManager.getInstance(context);
        // Registration happens before loadBandInfo can be called, so a completion broadcast cannot
        // arrive unheard.
        register();
    }

    @Override
    public void loadBandInfo() {
        Intent intent = new Intent();
        intent.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.OemExtService");
        intent.putExtra("command", "getHwBands");
        mContext.startService(intent);
    }

    private void register() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.cymerio.getHwBands.completed");
        mLocalBroadcastMgr.registerReceiver(mReceiver, intentFilter);
    }

    private void unregister() {
        mLocalBroadcastMgr.unregisterReceiver(mReceiver);
    }

    /**
     * Unregister errors are printed and do not stop parsing. A real reply is cached; an all-null
     * one is swapped for the cached reply, or for "" when none exists, which leaves only the fixed
     * names.
     */
    private void onResult(String result) {
        try {
            unregister();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        LogUtil.d(TAG, "onResult = " + result);
        if ("null;null;null;null;null".equals(result)) {
            result = restoreAllBands();
        } else {
            saveAllBands(result);
        }
        LogUtil.d(TAG, "reget onResult = " + result);
        setBandInfo(result);
        filterBandInfo();
    }

    /**
     * Example: "LTE:1,3;GSM:900" yields "LTE-B1", "LTE-B3" and "GSM900". Sections with an unknown
     * prefix are ignored.
     */
    private void setBandInfo(String result) {
        String[] indexsArray = result.split(";");
        for (String bandIndexs : indexsArray) {
            if (bandIndexs.startsWith(TAG_START_LTE)) {
                String lteIndexs = bandIndexs.substring(TAG_START_LTE.length());
                parseLteBandInfo(lteIndexs);
            } else if (bandIndexs.startsWith(TAG_START_TDSCDMA)) {
                String tdsIndexs = bandIndexs.substring(TAG_START_TDSCDMA.length());
                parseTdsBandInfo(tdsIndexs);
            } else if (bandIndexs.startsWith(TAG_START_WCDMA)) {
                String wcdmaIndexs = bandIndexs.substring(TAG_START_WCDMA.length());
                parseWcdmaBandInfo(wcdmaIndexs);
            } else if (bandIndexs.startsWith(TAG_START_CDMA)) {
                String cdmaIndexs = bandIndexs.substring(TAG_START_CDMA.length());
                parseCdmaBandInfo(cdmaIndexs);
            } else if (bandIndexs.startsWith(TAG_START_GSM)) {
                String gsmIndexs = bandIndexs.substring(TAG_START_GSM.length());
                parseGsmBandInfo(gsmIndexs);
            }
        }
        // These four names are always added, whatever the reply says, and are then filtered like
        // the others.
        addBand("DC_3-n41");
        addBand("DC_3-n78");
        addBand("2.4 G WiFi");
        addBand("5.8 G WiFi");
    }

    private void parseLteBandInfo(String indexs) {
        String[] indexArray = indexs.split(",");
        for (String bandIndex : indexArray) {
            addBand("LTE-B" + bandIndex);
        }
    }

    private void parseTdsBandInfo(String indexs) {
        String[] indexArray = indexs.split(",");
        for (String bandIndex : indexArray) {
            addBand("TD-SCDMA-B" + bandIndex);
        }
    }

    private void parseWcdmaBandInfo(String indexs) {
        String[] indexArray = indexs.split(",");
        for (String bandIndex : indexArray) {
            addBand("W-CDMA-B" + bandIndex);
        }
    }

    /**
     * CDMA entries are used as names without any prefix, so the reply must already spell them as
     * the supported list does.
     */
    private void parseCdmaBandInfo(String indexs) {
        String[] indexArray = indexs.split(",");
        for (String bandIndex : indexArray) {
            addBand(bandIndex);
        }
    }

    private void parseGsmBandInfo(String indexs) {
        String[] indexArray = indexs.split(",");
        for (String bandIndex : indexArray) {
            addBand("GSM" + bandIndex);
        }
    }

    private void addBand(String band){
        LogUtil.d(TAG, "addBand = " + band);
        bandList.add(band);
    }

    /**
     * Removes every name not in mSupportBandList, then passes the remaining list to the callback;
     * duplicates are kept.
     */
    public void filterBandInfo() {
        Iterator<String> it = bandList.iterator();
        while (it.hasNext()) {
            String band = it.next();
            if (!mSupportBandList.contains(band)) {
                it.remove();
            }
        }
        if (mResultCallBack != null) {
            mResultCallBack.onResult(bandList);
        }
    }

    private void saveAllBands(String bands){
         FileUtil.setPrefsString(mContext, "prefs_intf_bands", "bands_all", bands);
    }

    private String restoreAllBands(){
         String allBands = FileUtil.getPrefsString(mContext, "prefs_intf_bands", "bands_all");
         if (allBands == null) {
            allBands = "";
        }
        return allBands;
    }
	
    /**
     * Compares the action string again because onResult unregisters after the first matching
     * broadcast.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.cymerio.getHwBands.completed")) {
                onResult(intent.getStringExtra("supportHwBands"));
            }
        }
    };
}
