/*
 * Works out which cellular radio bands the modem reports as supported, turns them into display
 * names such as "GSM900" or "LTE-B3", and hands the names that appear in the inherited
 * mSupportBandList to the result callback. The constructor builds mModeArray, a table that maps a
 * group index and bit position to a band name. loadBandInfo then sends AT commands through
 * NetworkUtils on a background thread, for CDMA and NR first where enabled and then the general
 * band query. Each parser sets mSupport on its table entries and appends the names of supported
 * bands to one of the str*Band fields. filterBandInfo reads those fields last, so it must run
 * after every parser.
 */
package com.cymerio.engineermode.utils;

import android.content.Context;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.VivoTelephonyApiParams;
import com.cymerio.engineermode.verifytest.interference.BaseBandInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BandInfoMtk extends BaseBandInfo {
    private final String LOG_TAG = "BandInfoMtk";
    /**
     * Both feature flags are read once per instance from system properties; only the exact value
     * "1" enables LTE or CDMA table entries.
     */
    private final boolean LTE_SUPPORT =
            "1".equals(SystemProperties.get("ro.vendor.mtk_lte_support"));
    private final boolean MTK_C2K_SUPPORT =
            "1".equals(SystemProperties.get("ro.vendor.mtk_c2k_support"));

    /**
     * Group indexes select which comma-separated number of the general query reply holds a
     * technology's bitmask, so they must stay below INDEX_BAND_MAX.
     */
    private static final int INDEX_GSM_BAND = 0;
    private static final int INDEX_TD_BAND = 1;
    private static final int INDEX_W_BAND = 2;
    private static final int INDEX_LTE_FDD_BAND = 3;
    private static final int INDEX_LTE_TDD_BAND = 4;
    private static final int INDEX_CDMA_BAND = 5;
    /**
     * NR uses an index outside the 0..5 range of the general reply, and setMode skips it so
     * modeValues[12] is never read.
     */
    private static final int INDEX_NR_BAND = 12;
    private static final int INDEX_BAND_MAX = 6;

    /**
     * Bit positions within the matching group's bitmask; the GSM bits are sparse, so only bits 1,
     * 3, 4 and 7 map to names.
     */
    private static final int GSM_EGSM900_BIT = 1;
    private static final int GSM_DCS1800_BIT = 3;
    private static final int GSM_PCS1900_BIT = 4;
    private static final int GSM_GSM850_BIT = 7;
    private static final int UMTS_BAND_I_BIT = 0;
    private static final int UMTS_BAND_II_BIT = 1;
    private static final int UMTS_BAND_III_BIT = 2;
    private static final int UMTS_BAND_IV_BIT = 3;
    private static final int UMTS_BAND_V_BIT = 4;
    private static final int UMTS_BAND_VI_BIT = 5;
    private static final int UMTS_BAND_VII_BIT = 6;
    private static final int UMTS_BAND_VIII_BIT = 7;
    private static final int UMTS_BAND_IX_BIT = 8;
    private static final int UMTS_BAND_X_BIT = 9;

    /**
     * Number of table entries generated per group; the bit positions 0..N-1 are tested, so for
     * example NR needs three 32-bit words.
     */
    private static final int LTE_FDD_BAND_NUM = 32;
    private static final int LTE_TDD_BAND_NUM = 12;
    // CDMA band classes
    private static final int CDMA_BAND_NUM = 16;
    // 5G New Radio Band
    private static final int NR_BAND_NUM = 96;

    /**
     * Reply prefixes are cut off by character count before parsing, so each must match the start
     * of the modem's reply line exactly.
     */
    private static final String SAME_COMMAND = "+VOSBD:";
    private static final String QUERY_SUPPORT_COMMAND = "AT+VOSBD=?";
    private final static String FK_MTK_93_SUPPORT = "ro.vendor.mtk_ril_mode";

    // CDMA
    private static final String SAME_COMMAND_CDMA = "+ECBANDCFG:";
    private static final String QUERY_CURRENT_COMMAND_CDMA = "AT+ECBANDCFG?";
    /**
     * mPhoneId stays -1 when the configured data phone id is outside the device's phone count.
     */
    public NetworkUtils mNU = null;
    public int mPhoneId = -1;

    // 5G New Radio
    private static final String SAME_NR_COMMAND = "+EPBSEH:";
    private static final String QUERY_SUPPORT_NR_COMMAND = "AT+EPBSEH=?";

    /**
     * Comma-terminated lists of supported band names, filled by the parsers and joined by
     * filterBandInfo; each parse only appends, it never clears them.
     */
    String strCdmaBand = "";
    String strGsmBand = "";
    String strLteBand = "";
    String strTdsBand = "";
    String strWcdmaBand = "";
    String strNrBand = "";
    private Context mContext;

    /**
     * One table row: group index plus bit position identify the band, and mSupport holds the
     * result of the last parse that covered this group.
     */
    private static class BandModeMap {
        public boolean mSupport;
        public int mIndex;
        public int mBit;
        public String mBandName;

        BandModeMap(boolean support, int index, int bit, String band) {
            mSupport = support;
            mIndex = index;
            mBit = bit;
            mBandName = band;
        }
    }

    /**
     * Entries are added in a fixed order (GSM, TD, W, LTE, CDMA, NR), which is also the order of
     * names within each str*Band field.
     */
    private ArrayList<BandModeMap> mModeArray = new ArrayList<BandModeMap>();

    public BandInfoMtk(Context context) {
        mContext = context;

        // The property holds a 1-based id with default 1, so subtracting 1 gives a 0-based phone
        // id, for example 1 becomes 0.
        mPhoneId = SystemProperties.getInt(NetworkUtils.DEFAULT_DATA_PHONE_ID_PROPERTY, 0 + 1) - 1;
        if (mPhoneId < 0 || mPhoneId >= TelephonyManager.getDefault().getPhoneCount()) {
            mPhoneId = -1;
        }

        mNU = NetworkUtils.getInstance(context);

        // TD and W entries reuse the UMTS bit constants, but each group tests its own number in
        // the reply.
        mModeArray.add(new BandModeMap(false, INDEX_GSM_BAND,
                GSM_EGSM900_BIT, "GSM900"));
        mModeArray.add(new BandModeMap(false, INDEX_GSM_BAND,
                GSM_DCS1800_BIT, "GSM1800"));
        mModeArray.add(new BandModeMap(false, INDEX_GSM_BAND,
                GSM_PCS1900_BIT, "GSM1900"));
        mModeArray.add(new BandModeMap(false, INDEX_GSM_BAND,
                GSM_GSM850_BIT, "GSM850"));
        mModeArray.add(new BandModeMap(false, INDEX_TD_BAND,
                UMTS_BAND_I_BIT, "TD-SCDMA-B34"));
        mModeArray.add(new BandModeMap(false, INDEX_TD_BAND,
                UMTS_BAND_II_BIT, "TD-SCDMA-B35"));
        mModeArray.add(new BandModeMap(false, INDEX_TD_BAND,
                UMTS_BAND_III_BIT, "TD-SCDMA-B36"));
        mModeArray.add(new BandModeMap(false, INDEX_TD_BAND,
                UMTS_BAND_IV_BIT, "TD-SCDMA-B37"));
        mModeArray.add(new BandModeMap(false, INDEX_TD_BAND,
                UMTS_BAND_V_BIT, "TD-SCDMA-B38"));
        mModeArray.add(new BandModeMap(false, INDEX_TD_BAND,
                UMTS_BAND_VI_BIT, "TD-SCDMA-B39"));
        mModeArray.add(new BandModeMap(false, INDEX_W_BAND,
                UMTS_BAND_I_BIT, "W-CDMA-IMT-2000"));
        mModeArray.add(new BandModeMap(false, INDEX_W_BAND,
                UMTS_BAND_II_BIT, "W-CDMA-PCS-1900"));
        mModeArray.add(new BandModeMap(false, INDEX_W_BAND,
                UMTS_BAND_III_BIT, "W-CDMA-DCS-1800"));
        mModeArray.add(new BandModeMap(false, INDEX_W_BAND,
                UMTS_BAND_IV_BIT, "W-CDMA-AWS-1700"));
        mModeArray.add(new BandModeMap(false, INDEX_W_BAND,
                UMTS_BAND_V_BIT, "W-CDMA-CLR-850"));
        mModeArray.add(new BandModeMap(false, INDEX_W_BAND,
                UMTS_BAND_VI_BIT, "W-CDMA-800"));
        mModeArray.add(new BandModeMap(false, INDEX_W_BAND,
                UMTS_BAND_VII_BIT, "W-CDMA-IMT-E-2600"));
        mModeArray.add(new BandModeMap(false, INDEX_W_BAND,
                UMTS_BAND_VIII_BIT, "W-CDMA-GSM-900"));
        mModeArray.add(new BandModeMap(false, INDEX_W_BAND,
                UMTS_BAND_IX_BIT, "W-CDMA-1800"));
        mModeArray.add(new BandModeMap(false, INDEX_W_BAND,
                UMTS_BAND_X_BIT, "W-CDMA-1700"));
        // FDD bits 0..31 map to LTE-B1..LTE-B32 and TDD bits 0..11 map to LTE-B33..LTE-B44, so TDD
        // bit 5 yields "LTE-B38".
        if (LTE_SUPPORT) {
            for (int i = 0; i < LTE_FDD_BAND_NUM; i++) {
                String bandName = "LTE-B" + (i + 1);
                mModeArray.add(new BandModeMap(false, INDEX_LTE_FDD_BAND,
                        i, bandName));
            }
            for (int i = 0; i < LTE_TDD_BAND_NUM; i++) {
                String bandName = "LTE-B" + (i + 33);
                mModeArray.add(new BandModeMap(false, INDEX_LTE_TDD_BAND,
                        i, bandName));
            }
        }
        if (MTK_C2K_SUPPORT) {
            initCdmaModeArray();
        }

        //If the chipset supports 5G NR, then initialize NR Mode Array.
        if (isSupportNR()) {
            initNRModeArray();
        }
    }

    private void initCdmaModeArray() {
        for (int i = 0; i < CDMA_BAND_NUM; i++) {
            String bandName = "BC" + i;
            mModeArray.add(new BandModeMap(false, INDEX_CDMA_BAND,
                    i, bandName));
        }
    }
    private void initNRModeArray() {
        for (int i = 0; i < NR_BAND_NUM; i++) {
            String bandName = "DC_3-n" + (i+1);
            mModeArray.add(new BandModeMap(false, INDEX_NR_BAND, i, bandName));
        }
    }

    /**
     * Parses the general band query reply: after the prefix come up to six comma-separated decimal
     * bitmasks, one per group index, and each non-CDMA, non-NR table entry is marked by testing
     * its bit.
     */
    private void setMode(String[] values) {
        long[] modeValues;

        if (null == values) {
            return;
        }

        for (String value : values) {
            LogUtil.d(LOG_TAG, "setMode value = " + value);

            if (value == null) {
                continue;
            }
            // A fresh array per reply line means missing or unparseable numbers count as 0, which
            // marks every band of that group unsupported.
            modeValues = new long[INDEX_BAND_MAX];
            String tempValue = value.substring(SAME_COMMAND.length());
            String[] getDigitalVal = tempValue.split(",");
            // Lines with fewer than two numbers are ignored and leave the earlier mSupport values
            // unchanged.
            if (null == getDigitalVal || getDigitalVal.length <= 1) {
                continue;
            }
            for (int i = 0; i < modeValues.length; i++) {
                if (getDigitalVal.length > i && getDigitalVal[i] != null) {
                    try {
                        modeValues[i] = Long.valueOf(getDigitalVal[i].trim());
                    } catch (Exception e) {
                        modeValues[i] = 0;
                    }
                } else {
                    modeValues[i] = 0;
                }
            }
            // Example: if the first number is 154 (binary 10011010), bits 1, 3, 4 and 7 are set,
            // so GSM900, GSM1800, GSM1900 and GSM850 are all appended to strGsmBand.
            for (BandModeMap m : mModeArray) {
                if (m.mIndex == INDEX_CDMA_BAND) {
                    continue;
                }
                if (m.mIndex == INDEX_NR_BAND) {
                    continue;
                }
                // Shifting 1L rather than 1 keeps the test in 64-bit arithmetic, matching the long
                // masks.
                if ((modeValues[m.mIndex] & (1L << m.mBit)) == 0) {
                    m.mSupport = false;
                } else {
                    m.mSupport = true;
                }
                switch (m.mIndex) {
                    case INDEX_LTE_FDD_BAND:
                    case INDEX_LTE_TDD_BAND:
                        if (m.mSupport) {
                            strLteBand += (m.mBandName + ",");
                        }
                        break;
                    case INDEX_TD_BAND:
                        if (m.mSupport) {
                            strTdsBand += (m.mBandName + ",");
                        }
                        break;
                    case INDEX_W_BAND:
                        if (m.mSupport) {
                            strWcdmaBand += (m.mBandName + ",");
                        }
                        break;
                    case INDEX_GSM_BAND:
                        if (m.mSupport) {
                            strGsmBand += (m.mBandName + ",");
                        }
                        break;
                    default:
                            break;
                }
                LogUtil.d(LOG_TAG, "setMode mBandName = " + m.mBandName + " mSupport = "
                        + m.mSupport);
            }
        }
    }

    /**
     * Each band field ends in a comma, so concatenating them and appending the two WiFi names
     * gives one comma-separated string for getBandList. Every name that mSupportBandList does not
     * contain is removed before the callback is invoked.
     */
    public void filterBandInfo() {
        String bandStr = strGsmBand + strTdsBand + strWcdmaBand + strLteBand + strCdmaBand
                + strNrBand + "2.4 G WiFi,5.8 G WiFi";
        List<String> bandList = getBandList(bandStr);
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

    @Override
    public void loadBandInfo() {
        // The queries run one after another on this new thread, and the callback from
        // filterBandInfo is also invoked on it.
        new Thread("support-band") {
            @Override
            public void run() {
                // Query CDMA support Band.
                if (MTK_C2K_SUPPORT){
                    queryCurrentModeCdma();
                }
                if (isSupportNR()) {
                    querySupportModeNR();
                }
                // The general query runs after the CDMA and NR queries, and filterBandInfo comes
                // last so that all string fields are filled. A null reply or a non-array response
                // skips parsing, but filtering still runs.
                VivoTelephonyApiParams apiParams = mNU.sendAtCommand(mPhoneId,
                        new String[] { QUERY_SUPPORT_COMMAND, SAME_COMMAND });
                if (apiParams != null) {
                    Object objRet = apiParams.getAsObject("response");
                    if (objRet != null && objRet instanceof String[]) {
                        String[] values = (String[]) objRet;
                        setMode(values);
                    }
                }
                filterBandInfo();
            }
        }.start();
    }

    /**
     * Parses the CDMA reply: the first field after the prefix is a hex bitmask written with a
     * two-character lead, such as "0x5". That value is 5, which sets bits 0 and 2 and marks BC0
     * and BC2.
     */
    private void setModeCdma(Object object){
        if (null != object && object instanceof String[]) {
            String[] getDigitalVal = null;
            String cur_bcfg = null;
            long modeValues = 0;

            String[] values = (String[]) object;
            for (String value : values) {
                if (value == null) {
                    continue;
                }
                modeValues = 0;
                String tempValue = value.substring(SAME_COMMAND_CDMA.length());
                getDigitalVal = tempValue.split(",");

                // Any parse failure, such as a field without the two-character lead, sets the mask
                // to 0, so every CDMA band is marked unsupported for that line.
                try {
                    if (getDigitalVal[0] != null) {
                        //cut the "0x", the rest is a HEX number.
                        cur_bcfg = getDigitalVal[0].substring(2);
                        //find cdma band bitmap by hex value.
                        modeValues = Integer.parseInt(cur_bcfg, 16);
                    }
                } catch (Exception e) {
                    modeValues = 0;
                    e.printStackTrace();
                }

                // Only CDMA entries are touched; other groups keep their current mSupport values.
                for (BandModeMap m : mModeArray) {
                    if (m.mIndex != INDEX_CDMA_BAND) {
                        continue;
                    }
                    if ((modeValues & (1L << m.mBit)) == 0) {
                        m.mSupport = false;
                    } else {
                        m.mSupport = true;
                        strCdmaBand += (m.mBandName + ",");
                    }
                    LogUtil.d(LOG_TAG, "setModeCdma mBandName = " + m.mBandName + " mSupport = "
                            + m.mSupport);
                }
            }
        }
    }

    /**
     * Parses the NR reply: the fourth comma field, with quotes removed, is a hex bitmap covering
     * up to 96 bands, split into three 32-bit words.
     */
    private void setModeNR(Object object){
        if (null != object && object instanceof String[]) {
            long[] modeValues;
            String[] getDigitalVal = null;
            String[] values = (String[]) object;

            for (String value : values) {
                // The words start at 0 for each line, so if parsing fails (for example a reply
                // with fewer than four fields) every NR band is marked unsupported.
                modeValues = new long[3];
                String tempValue = value.substring(SAME_NR_COMMAND.length());
                getDigitalVal = tempValue.split(",");
                try {
                    // Right padding keeps the text's first hex digits as the high bits of word 0.
                    // For example, "1" becomes "1" plus 23 zeros, so word 0 is 0x10000000, bit 28
                    // is set, and only "DC_3-n29" is supported.
                    String nr = getDigitalVal[3].replace("\"", "");
                    //pad the NR bitmap to 24 hex digits, then split into three 32-bit blocks
                    String block = addZeroForNum(nr, 24);
                    modeValues[0] = Long.parseLong(block.substring(0, 8), 16);
                    modeValues[1] = Long.parseLong(block.substring(8, 16), 16);
                    modeValues[2] = Long.parseLong(block.substring(16, 24), 16);
                } catch (Exception e) {
                    LogUtil.d(LOG_TAG, "NR parse failed," + e.getMessage());
                }
                setSupportedModeNR(modeValues);
            }
        }
    }

    /**
     * Word 0 holds bits for n1..n32, word 1 for n33..n64 and word 2 for n65..n96; the bit is
     * rebased into the selected word. For example, mBit 40 tests bit 8 of word 1, which is band
     * n41.
     */
    private void setSupportedModeNR(long[] modeValues){
        for (BandModeMap m : mModeArray) {
            if (m.mIndex != INDEX_NR_BAND) {
                continue;
            }
            if (m.mBit < 32) {//Band b1~b32
                if ((modeValues[0] & (1L << m.mBit)) == 0) {
                    m.mSupport = false;
                } else {
                    m.mSupport = true;
                }
            } else if (m.mBit < 64) {//Band b33~b64
                int temp = m.mBit - 32;
                if ((modeValues[1] & (1L << temp)) == 0) {
                    m.mSupport = false;
                } else {
                    m.mSupport = true;
                }
            } else {//Band b65~b96
                int temp = m.mBit - 64;
                if ((modeValues[2] & (1L << temp)) == 0) {
                    m.mSupport = false;
                } else {
                    m.mSupport = true;
                }
            }
            if (m.mSupport) {
                strNrBand += (m.mBandName + ",");
            }
            LogUtil.d(LOG_TAG,
                    "setSupportedModeNR mBandName = " + m.mBandName + " mSupport = " + m.mSupport);
        }
    }

    /**
     * True only when the mode property equals "c6m_1rild" exactly.
     */
    public static boolean is93Modem(){
        boolean is_support_93_md = "c6m_1rild"
                .equals(SystemProperties.get(FK_MTK_93_SUPPORT));
        return is_support_93_md;
    }

    /**
     * When is93Modem is true, only the command and reply prefix are sent and the third routing
     * element is dropped. The input must hold at least two elements.
     */
    public static String[] getCdmaCmdArr(String[] cmd){
        if(is93Modem()){
            return new String[]{cmd[0],cmd[1]};
        }else{
            return  cmd;
        }
    }

    /**
     * The command array carries the query text, the reply prefix, and a third element that
     * getCdmaCmdArr may remove.
     */
    private void queryCurrentModeCdma(){
        LogUtil.d(LOG_TAG, "queryCurrentModeCdma: ");
        String[] cmd = new String[]{QUERY_CURRENT_COMMAND_CDMA, SAME_COMMAND_CDMA,"DESTRILD:C2K"};
        String[] cmd_s = getCdmaCmdArr(cmd);
        VivoTelephonyApiParams apiParams = mNU.sendAtCommand(mPhoneId, cmd_s);
        if (apiParams != null) {
            Object objRet = apiParams.getAsObject("response");
            if (objRet != null && objRet instanceof String[]) {
                setModeCdma(objRet);
            }
        }
    }

    /**
     * Sends the NR support query and passes a String[] reply to setModeNR; a null or non-array
     * response leaves NR entries unchanged.
     */
    private void querySupportModeNR(){
        LogUtil.d(LOG_TAG, "querySupportModeNR: ");
        VivoTelephonyApiParams apiParams = mNU.sendAtCommand(mPhoneId,
                new String[] {
                        QUERY_SUPPORT_NR_COMMAND, SAME_NR_COMMAND});
        if (apiParams != null) {
            LogUtil.d(LOG_TAG, "sendAtCommand: " + apiParams);
            Object objRet = apiParams.getAsObject("response");
            if (objRet != null && objRet instanceof String[]) {
                LogUtil.d(LOG_TAG, "asObject: " + objRet);
                setModeNR(objRet);
            }
        }
    }

    // Appends "0" to the end of str until it is strLength long.
    public static String addZeroForNum(String str, int strLength) {
        // A string that is already strLength long or longer is returned unchanged, not cut.
        int strLen = str.length();
        while (strLen < strLength) {
            StringBuffer sb = new StringBuffer();
            sb.append(str);
            sb.append("0");
            str = sb.toString();
            strLen = str.length();
        }
        return str;
    }

    /**
     * The constructor and loadBandInfo both call this, and they must agree: NR table entries exist
     * only when it returns true, so the NR parser has nothing to mark otherwise.
     */
    private boolean isSupportNR(){
        return "MTK6885".equals(SystemUtil.getPlatform());
    }
}
