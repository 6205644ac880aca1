/*
 * Builds and launches RF power-amplifier test commands for a set of cellular bands and Wi-Fi,
 * through one shared instance. openBand looks up the band's PaConfig and turns its type and band
 * into numeric codes through parallel lookup tables. It then formats a command line for one of two
 * diagnostic tools, chosen by platform, and hands it to a background thread; closeBand does the
 * same with a shorter stop command. The worker threads report the command, record or clear the
 * active band in a properties file, then poll a system property for up to five seconds before
 * updating the isOpened and isSending flags. Wi-Fi bands skip the command path and go through
 * WifiUtils, and setAntenna changes the -p argument used by later open commands.
 */
package com.cymerio.engineermode.verifytest.interference;

import android.content.Context;
import android.os.SystemProperties;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.PropertiesUtil;
import com.cymerio.engineermode.utils.SystemUtil;
import com.cymerio.engineermode.utils.WifiUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class PaSendQcom extends BasePaSend {

    public final static String TAG = "PaSendQcom";
    private Context mContext;

    private static final String ENCRYPTED_DIAG_DCI_SAMPLE1_STRING =
        "BB8YycQTCBI18AAJaikwtm3le5LXJSqAbhZVo7k7I5nxFBMSMfcQLMFzMMYJDSX/e80pKNO11EDFr+KKm7dhg+rCGj+LN6Mc5Ml1t9v4HaTsCbm0jS62gNmRpBHuK+CGn594MM4Thi/he/U2Qg+iAtro9Iii19TAds1a3N3e1kI0Wclpbp4UVjr+96WJZblBrss+k4i0bfbGCxHk4QMHFJaSrO0DfCP/gFRWcVgbh4oUaCnFHzpHBtNJMjbTeplr82FB8si9tsxsGOSBjbvfnGlAWYYRDFpfupl+yfx/oZWD993YWdPpQWv3mxQ9/yHEAO2GGorjU2mU7NM6hOrIvw==";
    private static final String ENCRYPTED_DIAG_DCI_SAMPLE2_STRING =
        "iAicqj/LWFR0wNjLW2O/f/YO3t+kU4V7cTB07Q0x/PMUB2xHORXLX17dgJG8PqDoczLRnPmK5AXXKzpwxgfGLJLhd9hZewdkNSRrPbbFBDdhCZz6rIZpNC8DcxmaZC0jO/0MBguLCtw1NIlhGLuGLxQEu80hub8r3ddhG26tdSnVBKnOoBE2FciitDM+DyGDlQXrxdUEiC/yEC5E0aXbUfSfs62daoEEXQT31pOL7hvsmiOjH6vZ1BC78nLvWAaq5X2f1kJBvJ5AP3HwFOQhb2jDY8TXp40OV+SIQaC7DzLmP04cFRL0HCPwq82xQ5W14ud6s/2Fw/Lv/xXRUWr2rg==";

    /**
     * Rows follow MODEM_TYPE order, and within a row the values follow the band-name array of that
     * type, so BAND_VALUE[t][b] is the code for band b of type t. For example, row 0 maps GSM850,
     * GSM900, GSM1800 and GSM1900 to 5, 8, 3 and 2. A new band must go into both its name array
     * and this row at the same position.
     */
    private final int[/*type*/][/*band*/] BAND_VALUE = { { 5, 8, 3, 2 }, //GSM
            { 0 }, //CDMA
            { 34, 39 }, //TD-SCDMA
            { 1, 2, 5, 8 }, //W-CDMA
            { 1, 2, 3, 4, 5, 7, 8, 28, 34, 38, 39, 40, 41 }, //LTE
            { 41, 78 },//N41 N78
            { 0, 0 }, //WIFI
    };

    private final String[] CDMA_BAND = {
            "BC0"
    };

    private final String[] GSM_BAND = {
            "GSM850", "GSM900", "GSM1800", "GSM1900"
    };

    private final String[] LTE_BAND = {
            "LTE-B1", "LTE-B2", "LTE-B3", "LTE-B4", "LTE-B5",
            "LTE-B7", "LTE-B8", "LTE-B28", "LTE-B34", "LTE-B38",
            "LTE-B39", "LTE-B40", "LTE-B41"
    };

    private final String[] DC_BAND = {
            "DC_3-n41", "DC_3-n78"
    };

    /**
     * A type's position here is the index used in BAND_VALUE, TYPE_VALUE and TYPE_VALUE_SAMPLE, so
     * all four must keep the same length and order.
     */
    private final String[] MODEM_TYPE = {
            "GSM", "CDMA", "TD-SCDMA", "W-CDMA", "LTE", "DC", "WIFI"
    };

    /**
     * Type codes used by diag_dci_pa_test and by close commands off the 4250 platform; for
     * example, LTE at index 4 sends 3.
     */
    private final int[] TYPE_VALUE = {
            2, 0, 4, 1, 3, 6, 7
    };

    /**
     * Type codes used by diag_dci_sample on 4250 platforms; for example, LTE at index 4 sends 5.
     */
    private final int[] TYPE_VALUE_SAMPLE = {
            1, 2, 3, 4, 5, 6, 7
    };
    /**
     * Indexed by the config's state value: state 0 sends "1", 1 sends "0", 2 sends "2" and 3 sends
     * "3"; a state outside 0 to 3 has no entry.
     */
    private final String[] PA_STATE_VALUE = {
            "1", "0", "2", "3"
    };

    private static final String RF_PARAMETERS_DOWN = "-p 1";
    private static final String RF_PARAMETERS_UP = "-p 0";
    /**
     * Antenna argument appended at the end of every open command; it starts as "-p 0" and is
     * changed only by setAntenna.
     */
    private String RF_PARAMETERS = RF_PARAMETERS_UP;

    private final String[] TDSCDMA_BAND = {
            "TD-SCDMA-B34", "TD-SCDMA-B39"
    };

    private final String[] WCDMA_BAND = {
            "W-CDMA-B1", "W-CDMA-B2", "W-CDMA-B5", "W-CDMA-B8"
    };

    private final String[] WIFI_BAND = {
            "2.4 G WiFi", "5.8 G WiFi"
    };

    /**
     * Holds one entry per band name; openBand and closeBand search it by band name to get the
     * type, state and rgi.
     */
    private List<PaConfig> mPaList = new ArrayList<>(); //PaConfig List
    /**
     * Maps each type name to its band-name list, so a band's position in that list can index its
     * BAND_VALUE row.
     */
    private HashMap<String, List<String>> mTypeBandMap = new HashMap<>();

    private static PaSendQcom mInstance = null;

    public boolean isOpened = false;
    public boolean isSending = false;

    /**
     * Set by openBand before the Wi-Fi check, because both the Wi-Fi and command threads read it
     * when they record the band; closeBand leaves it unchanged.
     */
    public String mCurrentBand = "";

    public WifiUtils wifiUtils = null;

    /**
     * Fills mPaList and mTypeBandMap once, so every lookup after construction sees the fixed
     * tables.
     */
    private PaSendQcom(Context context) {
        mContext = context;
        wifiUtils = new WifiUtils();
        initDefaultSupportPaConfig();
        initMap();
    }

    /**
     * The context from the first call is kept; later calls return the same instance and ignore
     * their argument.
     */
    public static PaSendQcom getInstance(Context context) {
        if (mInstance == null) {
            synchronized (PaSendQcom.class) {
                if (mInstance == null) {
                    mInstance = new PaSendQcom(context);
                }
            }
        }
        return mInstance;
    }

    /******************************** Help Func ********************************/
    /**
     * get band index
     */
    private int getBandIndex(String type, String band) {
        // Returns -1 if the type has no list or the band is not in it, otherwise the band's
        // position. For example, ("W-CDMA", "W-CDMA-B5") gives 2, which selects BAND_VALUE[3][2] =
        // 5.
        List<String> strings = mTypeBandMap.get(type);

        if (strings == null || strings.size() == 0) {
            return -1;
        } else {
            return strings.indexOf(band);
        }
    }

    /**
     * get type index
     */
    private int getTypeIndex(String type) {
        // Linear search that stays at -1 when the type is not in MODEM_TYPE.
        int typeIndex = -1;
        for (int i = 0; i < MODEM_TYPE.length; i++) {
            if (MODEM_TYPE[i].equals(type)) {
                typeIndex = i;
                break;
            }
        }
        return typeIndex;
    }

    /**
     * Default PA configuration for each supported band
     */
    private void initDefaultSupportPaConfig() {
        // Band names here must match the strings in the band arrays, because openBand finds the
        // config by name and then looks the same name up in mTypeBandMap.
        mPaList.add(new PaConfig("GSM", "GSM850", 23, 10, 0));
        mPaList.add(new PaConfig("GSM", "GSM900", 33, 10, 0));
        mPaList.add(new PaConfig("GSM", "GSM1800", 30, 10, 0));
        mPaList.add(new PaConfig("GSM", "GSM1900", 23, 10, 0));

        mPaList.add(new PaConfig("CDMA", "BC0", 24, 10, 0));

        mPaList.add(new PaConfig("TD-SCDMA", "TD-SCDMA-B34", 24, 10, 0));
        mPaList.add(new PaConfig("TD-SCDMA", "TD-SCDMA-B39", 24, 10, 0));

        mPaList.add(new PaConfig("W-CDMA", "W-CDMA-B1", 23, 10, 0));
        mPaList.add(new PaConfig("W-CDMA", "W-CDMA-B2", 23, 10, 0));
        mPaList.add(new PaConfig("W-CDMA", "W-CDMA-B5", 23, 10, 0));
        mPaList.add(new PaConfig("W-CDMA", "W-CDMA-B8", 23, 10, 0));

        mPaList.add(new PaConfig("LTE", "LTE-B1", 24, 10, 0));
        mPaList.add(new PaConfig("LTE", "LTE-B2", 24, 10, 0));
        mPaList.add(new PaConfig("LTE", "LTE-B3", 24, 10, 0));
        mPaList.add(new PaConfig("LTE", "LTE-B4", 24, 10, 0));
        mPaList.add(new PaConfig("LTE", "LTE-B5", 24, 10, 0));
        mPaList.add(new PaConfig("LTE", "LTE-B7", 24, 10, 0));
        mPaList.add(new PaConfig("LTE", "LTE-B8", 24, 10, 0));
        mPaList.add(new PaConfig("LTE", "LTE-B28", 24, 10, 0));
        mPaList.add(new PaConfig("LTE", "LTE-B34", 24, 10, 0));
        mPaList.add(new PaConfig("LTE", "LTE-B38", 24, 10, 0));
        mPaList.add(new PaConfig("LTE", "LTE-B39", 24, 10, 0));
        mPaList.add(new PaConfig("LTE", "LTE-B40", 24, 10, 0));
        mPaList.add(new PaConfig("LTE", "LTE-B41", 24, 10, 0));

        mPaList.add(new PaConfig("DC", "DC_3-n41", 23, 10, 2));
        mPaList.add(new PaConfig("DC", "DC_3-n78", 23, 10, 2));

        mPaList.add(new PaConfig("WIFI", "2.4 G WiFi", 0, 0, 0));
        mPaList.add(new PaConfig("WIFI", "5.8 G WiFi", 0, 0, 0));
    }

    private void initMap() {
        mTypeBandMap.put("GSM", Arrays.asList(GSM_BAND));
        mTypeBandMap.put("CDMA", Arrays.asList(CDMA_BAND));
        mTypeBandMap.put("TD-SCDMA", Arrays.asList(TDSCDMA_BAND));
        mTypeBandMap.put("W-CDMA", Arrays.asList(WCDMA_BAND));
        mTypeBandMap.put("LTE", Arrays.asList(LTE_BAND));
        mTypeBandMap.put("DC", Arrays.asList(DC_BAND));
        mTypeBandMap.put("WIFI", Arrays.asList(WIFI_BAND));
    }

    /**
     * Returns the live list, so changes a caller makes are seen by later openBand and closeBand
     * calls.
     */
    public List<PaConfig> getDefaultSupportPaConfigList() {
        return mPaList;
    }

    @Override
    public boolean isBandOpened() {
        return isOpened;
    }

    @Override
    public boolean isSending() {
        return isSending;
    }

    /**
     * Always returns false, so openBand and closeBand take the plain command-line branch.
     */
    public static boolean isCmdEncrypted() {

        return false;
    }

    /******************************** Control Func ********************************/
    /**
     * @param band send command for open
     */
    @Override
    public void openBand(String band) {
        PaConfig paConfig = null;

        StringBuilder cmd = new StringBuilder();

        mCurrentBand = band;

        LogUtil.d(TAG, "openBand bandName = " + band);

        // Any band whose name contains "wifi", in any letter case, goes to WifiUtils and builds no
        // command.
        if (band.toLowerCase().contains("wifi")) {
            new WifiBandOpenThread().start();
            return;
        }

        // The loop has no break, so with duplicate names the last match wins; the band must match
        // a configured name for the type lookups that follow.
        for (PaConfig config : mPaList) {
            if (config.getmBand().equals(band)) {
                paConfig = config;
            }
        }

        LogUtil.d(TAG, "match PaConfig = " + paConfig);

        int typeIndex = getTypeIndex(paConfig.getmType());
        int bandIndex = getBandIndex(paConfig.getmType(), band);

        if (isCmdEncrypted()) {
            if (AppFeature.getPlatform().contains("4250")) {
                cmd.append(ENCRYPTED_DIAG_DCI_SAMPLE1_STRING).append("?");
            } else {
                cmd.append("QJ5mSM3v1HAXQ3tqfTpjKVBWxtkgpQUkJmVM/47XXHiEOYpef5UZN91uAF9P3OkrDAaJSTfmhNd9OdwOGUEUo1Ojj22McrArsxrBLIqexw4vaeO9eQnabOAnJBqXxEjS63jta6qBUfSZc0Wv4M0qwFhK5hhLhcxM6K8BjatZ0h3fNGATAy6OGfsYEnrXBmKeSpZK7LXa+euS05oIdE88ktOWvX0IR4iMZJecCZyh9Qs9Z25a8ekG6BxI/2MjLunLnkoExIZ9h0M2DYyxhOOpgLR4Jaeeo2x1UDr2pgww1BlIKmLaVfSBSbGXVCjl17z1bIM9Ftw0FE2luM7vcU6wOg==");
            }
            cmd.append(TYPE_VALUE[typeIndex]).append("?");
            cmd.append(BAND_VALUE[typeIndex][bandIndex]).append("?");
            cmd.append(PA_STATE_VALUE[paConfig.getmState()]).append("?");
            cmd.append(paConfig.getmRgi()).append("?");
            cmd.append("0").append("?");
            cmd.append(RF_PARAMETERS);
        } else {
            // For example, LTE-B3 on a 4250 platform has type index 4 and band index 2, giving
            // "/vendor/bin/diag_dci_sample 5 3 " followed by the state code, the rgi, "0 " and the
            // antenna argument.
            if (AppFeature.getPlatform().contains("4250")) {
                cmd.append("/vendor/bin/diag_dci_sample").append(" ");
                cmd.append(TYPE_VALUE_SAMPLE[typeIndex] + " ");
                cmd.append(BAND_VALUE[typeIndex][bandIndex] + " ");
                cmd.append(PA_STATE_VALUE[paConfig.getmState()] + " ");
                cmd.append(paConfig.getmRgi() + " ");
                cmd.append("0 ");
                cmd.append(RF_PARAMETERS);
            } else {
                // The same inputs on other platforms give "/system/bin/diag_dci_pa_test -t 3 -b 3
                // -s ...", where flags name each field instead of fixed positions.
                cmd.append("/system/bin/diag_dci_pa_test").append(" ");
                cmd.append("-t " + TYPE_VALUE[typeIndex] + " ");
                cmd.append("-b " + BAND_VALUE[typeIndex][bandIndex] + " ");
                cmd.append("-s " + PA_STATE_VALUE[paConfig.getmState()] + " ");
                cmd.append("-r " + paConfig.getmRgi() + " ");
                cmd.append("-m 0 ");
                cmd.append(RF_PARAMETERS);
            }
        }

        // Runs on its own thread because the completion poll can take up to five seconds.
        new PaOpenThread(cmd.toString()).start();
    }


    @Override
    public void closeBand(String band) {
        PaConfig paConfig = null;

        StringBuilder cmd = new StringBuilder();

        LogUtil.d(TAG, "closeBand bandName = " + band);

        if (band.toLowerCase().contains("wifi")) {
            new WifiBandCloseThread().start();
            return;
        }

        for (PaConfig config : mPaList) {
            if (config.getmBand().equals(band)) {
                paConfig = config;
            }
        }

        // Only the type is needed to stop; band and state are not part of the close command.
        int typeIndex = getTypeIndex(paConfig.getmType());

        int type = TYPE_VALUE[typeIndex];

        if (isCmdEncrypted()) {
            if (AppFeature.getPlatform().contains("4250")) {
                cmd.append(ENCRYPTED_DIAG_DCI_SAMPLE2_STRING).append("?");
            } else {
                cmd.append("lM8CIInmGjIqAEgRelL3w8suHeQMmOSqn/WmsLVrA+beCBKcmsNXBAqPP2NL4l6OO+6GWn8JO3TDlbbiDop+a9MJqHXk6z3+T7eTbkk9bsl6Zmgxw6MzG5gR10kovMD8TPwjO31a4nMr07khZ6JQ4IjA7ZhEAy2/HZk+71JM9ZO5HL2Z1awXo10u1550v5+isH8LVw9MxfOgX/qQ4mCyrFrL4mu7KcwOhqCB21jRExaEthym6tqv6pnDTmUrnHRGsc6pP6rT5IJW9LPdDIp1MxeP3a8oPRu2T6fIYSOOuyg8UNdHJZPTw/pdT3SJcRxW93wQtIWN7RZjPqcI8j9J1A==");
            }
            cmd.append(type);
            cmd.append("?100");
        } else {
            // For example, LTE gives "/vendor/bin/diag_dci_sample 5 100" here and
            // "/system/bin/diag_dci_pa_test 3 100" in the other branch.
            if (AppFeature.getPlatform().contains("4250")) {
                cmd.append("/vendor/bin/diag_dci_sample").append(" ");
                int type_value_sample = TYPE_VALUE_SAMPLE[typeIndex];
                cmd.append(type_value_sample + " ");
                cmd.append("100");
            } else {
                cmd.append("/system/bin/diag_dci_pa_test").append(" ");
                cmd.append(type + " ");
                cmd.append("100");
            }
        }

        new PaCloseThread(cmd.toString()).start();
    }

    /**
     * Holds one prebuilt command; isSending stays true from the start of run until the poll ends.
     */
    private class PaOpenThread extends Thread {
        private String mCmd;

        public PaOpenThread(String cmd) {
            mCmd = cmd;
        }

        @Override
        public void run() {
            isSending = true;

            LogUtil.d(TAG, "executeCmd " + mCmd);

            // The command text is passed on as an "executeCmd " message; this thread does not run
            // it itself.
            AppFeature.sendMessage("executeCmd " + mCmd);

            // Records the band under test as bandinfo; the close thread clears it again.
            PropertiesUtil.getCommonInstance("/data/vendor/engineermode", "intf_test_band")
                    .writeString("bandinfo", mCurrentBand);

            // Waits for persist.sys.patest to read "pa_finish", checking the elapsed time on each
            // pass and giving up after 5000 ms. The flags below are set whether the poll succeeds
            // or times out.
            String paStatus = SystemProperties.get("persist.sys.patest", "");
            long currentTimeMillis = System.currentTimeMillis();
            while (!paStatus.equals("pa_finish")) {
                if (System.currentTimeMillis() - currentTimeMillis > 5 * 1000) {
                    LogUtil.d(TAG, "check open state time out pa_status = " + paStatus);
                    break;
                }
                paStatus = SystemProperties.get("persist.sys.patest");
            }

            LogUtil.d(TAG, "check open state finished pa status = " + paStatus);

            //发送指令成功，就默认打开指令生效
            isOpened = true;
            isSending = false;
        }
    }

    private class PaCloseThread extends Thread {
        private String mCmd;

        public PaCloseThread(String cmd) {
            mCmd = cmd;
        }

        @Override
        public void run() {
            isSending = true;

            LogUtil.d(TAG, "executeCmd " + mCmd);

            AppFeature.sendMessage("executeCmd " + mCmd);

            // Clears bandinfo to an empty string to show that no band is active.
            PropertiesUtil.getCommonInstance("/data/vendor/engineermode", "intf_test_band")
                    .writeString("bandinfo", "");

            String paStatus = SystemProperties.get("persist.sys.patest", "");
            long currentTimeMillis = System.currentTimeMillis();
            // Uses the same 5000 ms poll, but waits for the property to return to "init".
            while (!paStatus.equals("init")) {
                if (System.currentTimeMillis() - currentTimeMillis > 5 * 1000) {
                    LogUtil.d(TAG, "check close state time out pa_status = " + paStatus);
                    break;
                }
                paStatus = SystemProperties.get("persist.sys.patest");
            }

            LogUtil.d(TAG, "check close state finished pa status = " + paStatus);
            //发送指令成功，就默认关闭指令生效
            isOpened = false;
            isSending = false;
        }
    }

    private class WifiBandOpenThread extends Thread {
        @Override
        public void run() {
            isSending = true;

            PropertiesUtil.getCommonInstance("/data/vendor/engineermode", "intf_test_band")
                    .writeString("bandinfo", mCurrentBand);

            // Prepares the Wi-Fi emitter, then waits 500 ms before starting emission on the band
            // named by mCurrentBand.
            wifiUtils.initEmitPower();

            try {
                sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // The result is only logged; isOpened is set to true even if emission returned false.
            boolean ret = wifiUtils.emitPower(mCurrentBand);

            LogUtil.d(TAG, "WifiBandOpenThread ret = " + ret);

            isSending = false;
            isOpened = true;
        }
    }

    private class WifiBandCloseThread extends Thread {
        @Override
        public void run() {
            isSending = true;

            // Stops emission, waits 500 ms, then leaves emit mode, reversing the open sequence.
            wifiUtils.stopEmitPower();

            try {
                sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            wifiUtils.exitEmitPower();

            isSending = false;
            isOpened = false;
        }
    }

    @Override
    public void setAntenna(int ant) {
        // 0 selects "-p 0" and sets persist.sys.rfdpdt to "up"; 1 selects "-p 1" and "down"; any
        // other value changes nothing. The new argument applies only to open commands built after
        // this call.
        if(ant == 0) {
            RF_PARAMETERS = RF_PARAMETERS_UP;
            SystemUtil.setSystemProperty("persist.sys.rfdpdt", "up");
        }else if(ant == 1) {
            RF_PARAMETERS = RF_PARAMETERS_DOWN;
            SystemUtil.setSystemProperty("persist.sys.rfdpdt", "down");
        }
    }
}
