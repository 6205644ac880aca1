/*
 * Reads the text file at SOKCET_FILE as key=value lines to build a list of SSIDItem test targets,
 * each with its own acceptance ranges, then checks scan and sensor readings against the first
 * target. The constructor reads the file twice. The first pass collects names from ssid_list. The
 * second pass adds an optional test_ip target, reads the timeouts, and fills the wifi, light,
 * proximity and g-sensor ranges of items already in the list. Every parse step catches and logs
 * its own exception, so a missing file or a bad line leaves defaults in place.
 */
package com.cymerio.engineermode.wifi;

import com.cymerio.engineermode.utils.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SSIDList {

    private static final String TAG = "SSIDList";

    /**
     * Path of the config file read by isOpen and by both constructor passes.
     */
    private static String SOKCET_FILE = "/cache/recovery/last_at_socket";

    /**
     * Targets in file order: ssid_list names come before any test_ip entry, and findSSID only ever
     * uses index 0.
     */
    public List<SSIDItem> mSSIDItem = null;
    /**
     * When set, findSSID rejects scans for any other SSID and switches to the looser
     * connected-mode signal range.
     */
    public String mConnectedSSID = null;
    /**
     * When set, findSSID rejects scans from any other access point.
     */
    public String mConnectedBSSID = null;
    /**
     * Milliseconds; a connected_timeout line given in seconds replaces this.
     */
    public int mConnectedTimeout = 10*60*1000;//600s
    /**
     * Milliseconds, and 0 unless a wifi_close_time line sets it; for example, 30 in the file
     * becomes 30000.
     */
    public int mWifiCloseTime = 0;

    public SSIDList() {
        mSSIDItem = new ArrayList<SSIDItem>();
        // The SSID pass has to run first because the range setters in the second pass only update
        // items already in the list, so the names must exist before their wifi_level, light_value,
        // infrared_value or gsensor_value lines are applied.
        parseSSIDList();
        parseSocketFile();

        for (SSIDItem ssidItem : mSSIDItem) {
            LogUtil.d(TAG, ssidItem.toString());
        }
    }

    /**
     * Returns true as soon as a line starts with atcid_socket=1; a missing file, no such line or a
     * read error all give false. It is static, so it can be checked without building the list.
     */
    public static boolean isOpen() {
        BufferedReader br = null;
        try {
            File f = new File(SOKCET_FILE);
            if (f.exists()) {
                br = new BufferedReader(new FileReader(f));
                String line = "";
                while ((line = br.readLine()) != null) {
                    if(line.startsWith("atcid_socket=1")){
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Hands every line to each loader, and each loader ignores lines without its own key, so a
     * line only affects the setting named by its prefix. Lines are applied in file order, so a
     * later line for the same key overwrites an earlier one.
     */
    private void parseSocketFile() {
        BufferedReader br = null;
        try {
            File f = new File(SOKCET_FILE);
            // There is no exists check here: a missing file throws, the exception is caught below,
            // and all fields keep their defaults.
            br = new BufferedReader(new FileReader(f));
            String line = "";
            while ((line = br.readLine()) != null) {
                LoadTestIP(line);
                LoadWifiCloseTimeout(line);
                LoadConnectedTimeout(line);
                LoadWifiLevel(line);
                LoadLightValue(line);
                LoadInfraredVaule(line);
                LoadGsensorXYZ(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only collects ssid_list names. A missing file leaves the list empty, and findSSID then
     * returns null unless a test_ip line adds a target.
     */
    private void parseSSIDList() {
        BufferedReader br = null;
        try {
            File f = new File(SOKCET_FILE);
            br = new BufferedReader(new FileReader(f));
            String line = "";
            while ((line = br.readLine()) != null) {
                LoadSSIDList(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each comma-separated name, with double quotes removed, becomes a new item; for example,
     * ssid_list="AP1","AP2" gives items AP1 and AP2. Repeated names and repeated ssid_list lines
     * add more items rather than replacing existing ones.
     */
    private void LoadSSIDList(String line) {
        try {
            if (line != null && line.startsWith("ssid_list=")) {
                String listline = line.substring("ssid_list=".length());
                LogUtil.d(TAG, "ssid_list:" + listline);
                if (listline != null) {
                    String[] list = listline.split(",");
                    if (list != null) {
                        for (String ssid : list) {
                            ssid = ssid.replace("\"", "");
                            SSIDItem ssidItem = new SSIDItem(ssid);
                            mSSIDItem.add(ssidItem);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects ip,ssid,password with an optional fourth field; a value with fewer than three fields
     * adds no item. The raw value is written to a file before the field count is checked.
     */
    private void LoadTestIP(String line) {
        try {
            if (line != null) {
                if (line.startsWith("test_ip=")) {
                    String listline = line.substring("test_ip=".length());
                    LogUtil.d(TAG, "test_ip:" + listline);
                    if (listline != null) {
                        setTestIPToFile(listline);
                        String[] list = listline.split(",");
                        if (list != null && list.length >= 3) {
                            SSIDItem ssidItem = new SSIDItem();
                            ssidItem.mServiceIP = list[0];
                            ssidItem.mSSID = list[1];
                            ssidItem.mPassword = list[2];
                            ssidItem.mStaticIp = null;
                            // Fixed light and proximity bounds for this target; a later
                            // light_value or infrared_value line naming the same SSID can
                            // overwrite them.
                            ssidItem.mLightMax = 5000;
                            ssidItem.mLightMin = -1;
                            ssidItem.mProximityMin = 50;
                            ssidItem.mProximityMax = 20000;
                            ssidItem.mTestIP = true;
                            if (list.length > 3) {
                                ssidItem.mAntennaTest = true;
                            }
                            mSSIDItem.add(ssidItem);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the raw test_ip value, replacing the file's previous contents; a failure is only
     * logged.
     */
    private void setTestIPToFile(String ip) {
        FileOutputStream fs = null;
        try {
            fs = new FileOutputStream("data/engineermode/diag_socket_ip");
            fs.write(ip.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fs != null) {
                    fs.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * The file gives seconds and the field stores milliseconds. A non-numeric value throws in
     * parseInt, the exception is caught, and the previous value is kept.
     */
    private void LoadWifiCloseTimeout(String line) {
        try {
            if (line != null && line.startsWith("wifi_close_time=")) {
                String timeoutLine = line.substring("wifi_close_time=".length());
                LogUtil.d(TAG, "wifi_close_time:" + timeoutLine);
                if (timeoutLine != null) {
                    int timeout = Integer.parseInt(timeoutLine);
                    mWifiCloseTime = timeout * 1000;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same seconds-to-milliseconds rule as wifi_close_time, so connected_timeout=300
     * stores 300000.
     */
    private void LoadConnectedTimeout(String line) {
        try {
            if (line != null && line.startsWith("connected_timeout=")) {
                String timeoutLine = line.substring("connected_timeout=".length());
                LogUtil.d(TAG, "connected_timeout:" + timeoutLine);
                if (timeoutLine != null) {
                    int timeout = Integer.parseInt(timeoutLine);
                    mConnectedTimeout = timeout * 1000;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void LoadWifiLevel(String line) {
        try {
            if (line != null) {
                if (line.startsWith("wifi_level=") || line.startsWith("rssi_wifi_level=")) {
                    String levelLine = line.substring("wifi_level=".length());
                    LogUtil.d(TAG, "wifi_level:" + levelLine);
                    if (levelLine == null) return;
                    // Entries are grouped by double quotes, so "AP1,-80,-20""AP2,-70,-10" splits
                    // into "", "AP1,-80,-20", "" and "AP2,-70,-10". Pieces that do not have
                    // exactly three comma fields, such as the empty ones, are skipped.
                    String[] wifisLevel = levelLine.split("\"");
                    if (wifisLevel == null) return;
                    for (String wifiLevel : wifisLevel) {
                        String[] item = wifiLevel.split(",");
                        if (item != null) {
                            if (item.length == 3) {
                                setSSIDWifiLevel(item[0], item[1], item[2]);
                                continue;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets min and max on every item whose SSID matches, so duplicate names all get the same
     * range. Min is assigned before max is parsed, so a bad max leaves a new min with the old max,
     * and the exception stops updates to later items.
     */
    private void setSSIDWifiLevel(String ssid, String levelMin, String levelMax) {
        if (ssid == null || levelMin == null || levelMax == null || mSSIDItem == null
                || mSSIDItem.size() <= 0) return;

        try {
            for (SSIDItem ssidItem : mSSIDItem) {
                if (ssidItem.mSSID.equals(ssid)) {
                    ssidItem.mWifiLevelMin = Integer.parseInt(levelMin);
                    ssidItem.mWifiLevelMax = Integer.parseInt(levelMax);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same quoted ssid,min,max format as wifi_level, here for the light bounds checked in
     * findSSID.
     */
    private void LoadLightValue(String line) {
        try {
            if (line != null && line.startsWith("light_value=")) {
                String levelLine = line.substring("light_value=".length());
                if (levelLine == null) return;
                LogUtil.d(TAG, "light_value:" + levelLine);
                String[] lightsValue = levelLine.split("\"");
                if (lightsValue == null) return;
                for (String lightValue : lightsValue) {
                    String[] item = lightValue.split(",");
                    if (item != null) {
                        if (item.length == 3) {
                            setSSIDLightValue(item[0], item[1], item[2]);
                            continue;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setSSIDLightValue(String ssid, String lightMin, String lightMax) {
        if (ssid == null || lightMin == null || lightMax == null || mSSIDItem == null
                || mSSIDItem.size() <= 0) return;

        try {
            for (SSIDItem ssidItem : mSSIDItem) {
                if (ssidItem.mSSID.equals(ssid)) {
                    ssidItem.mLightMin = Integer.parseInt(lightMin);
                    ssidItem.mLightMax = Integer.parseInt(lightMax);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same quoted ssid,min,max format, filling the proximity bounds that findSSID checks
     * unless proximity is ignored.
     */
    private void LoadInfraredVaule(String line) {
        try {
            if (line != null && line.startsWith("infrared_value=")) {
                String levelLine = line.substring("infrared_value=".length());
                if (levelLine == null) return;
                LogUtil.d(TAG, "infrared_value:" + levelLine);
                String[] infrareds = levelLine.split("\"");
                if (infrareds == null) return;
                for (String infrared : infrareds) {
                    String[] item = infrared.split(",");
                    if (item != null) {
                        if (item.length == 3) {
                            setSSIDProximityrValuee(item[0], item[1], item[2]);
                            continue;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setSSIDProximityrValuee(String ssid, String proximityrMin,
                                         String proximityrMax) {
        if (ssid == null || proximityrMin == null || proximityrMax == null || mSSIDItem == null
                || mSSIDItem.size() <= 0) return;

        try {
            for (SSIDItem ssidItem : mSSIDItem) {
                if (ssidItem.mSSID.equals(ssid)) {
                    ssidItem.mProximityMin = Integer.parseInt(proximityrMin);
                    ssidItem.mProximityMax = Integer.parseInt(proximityrMax);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each quoted entry needs exactly seven fields: the SSID, then min and max for X, Y and Z, as
     * in "AP1,-2,2,-2,2,8,11".
     */
    private void LoadGsensorXYZ(String line) {
        try {
            if (line != null && line.startsWith("gsensor_value=")) {
                String levelLine = line.substring("gsensor_value=".length());
                LogUtil.d(TAG, "gsensor_value:" + levelLine);
                if (levelLine == null) return;
                String[] Gsensors = levelLine.split("\"");
                if (Gsensors == null) return;
                for (String Gsensor : Gsensors) {
                    String[] item = Gsensor.split(",");
                    if (item != null) {
                        if (item.length == 7) {
                            setSSIDGsensorXYZ(item[0], item[1], item[2], item[3], item[4], item[5], item[6]);
                            continue;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fields arrive as X min, X max, Y min, Y max, Z min, Z max. As with the other setters, a
     * parse failure stops partway with the earlier fields already written.
     */
    private void setSSIDGsensorXYZ(String ssid, String item0, String item1, String item2,
                                   String item3, String item4, String item5) {
        if (ssid == null || item0 == null || item1 == null || item2 == null || item3 == null
                || item4 == null || item5 == null || mSSIDItem == null || mSSIDItem.size() <= 0)
            return;

        try {
            for (SSIDItem ssidItem : mSSIDItem) {
                if (ssidItem.mSSID.equals(ssid)) {
                    ssidItem.mGsensorXMin = Integer.parseInt(item0);
                    ssidItem.mGsensorXMax = Integer.parseInt(item1);
                    ssidItem.mGsensorYMin = Integer.parseInt(item2);
                    ssidItem.mGsensorYMax = Integer.parseInt(item3);
                    ssidItem.mGsensorZMin = Integer.parseInt(item4);
                    ssidItem.mGsensorZMax = Integer.parseInt(item5);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the recorded current level of every item to the same fixed value, so the next
     * unconnected findSSID scan that beats it records a new BSSID.
     */
    public void clearWifiLevel() {
        if (mSSIDItem == null || mSSIDItem.size() == 0) return;
        for (SSIDItem ssidItem : mSSIDItem) {
            ssidItem.mWifiLevelCurrent = -12345;
        }
    }

    /**
     * Returns the first item's SSID only when the scan matches it and every sensor reading falls
     * within that item's inclusive ranges; otherwise it logs the failing range and returns null.
     * Checks run in this order: connection filter, wifi level, light, proximity, then X, Y and Z.
     */
    public String findSSID(String ssid, String bssid, int wifiLevel, int Light, int infrared, int Gsensorx, int Gsensory, int Gsensorz) {
        if (mSSIDItem == null || mSSIDItem.size() == 0) return null;
        SSIDItem ssidItem = mSSIDItem.get(0);

        // Only the first configured SSID is matched
        if (!ssidItem.mSSID.equals(ssid)) return null;

        if (mConnectedSSID != null && !mConnectedSSID.equals(ssid)) return null;
        if (mConnectedBSSID != null && !mConnectedBSSID.equals(bssid)) return null;

        // Not connected: keeps the BSSID with the highest level seen so far, even for scans the
        // range check then rejects, and accepts only levels within [min, max].
        if (mConnectedSSID == null) {
            if (wifiLevel > ssidItem.mWifiLevelCurrent) {
                ssidItem.mBSSID = bssid;
                ssidItem.mWifiLevelCurrent = wifiLevel;
            }
            if (wifiLevel < ssidItem.mWifiLevelMin
                    || wifiLevel > ssidItem.mWifiLevelMax) {
                LogUtil.d(TAG, "match_ssid1:" + ssid + "," + bssid + ",wifiLevel[" +
                        ssidItem.mWifiLevelMin + "," + ssidItem.mWifiLevelMax + "]" + wifiLevel);
                return null;
            }
        } else {
            // Connected: always records this scan's BSSID and level. With min -70 and max -20, a
            // level of -78 passes because the floor is -80, while -81 is rejected.
            ssidItem.mBSSID = bssid;
            ssidItem.mWifiLevelCurrent = wifiLevel;
            // Once connected, the signal may drop up to 10 below the minimum
            if (wifiLevel < (ssidItem.mWifiLevelMin - 10)
                    || wifiLevel > ssidItem.mWifiLevelMax) {
                LogUtil.d(TAG, "match_ssid unavailable:" + ssid + "," + bssid + ",wifiLevel[" +
                        (ssidItem.mWifiLevelMin - 10) + "," + ssidItem.mWifiLevelMax + "]" + wifiLevel);
                return null;
            }
        }


        if (Light > ssidItem.mLightMax || Light < ssidItem.mLightMin) {
            LogUtil.d(TAG, "match_ssid:" + ssid + ",Light["
                    + ssidItem.mLightMin + "," + ssidItem.mLightMax + "]" + Light);
            return null;
        }
        // The proximity check is skipped entirely when the service-wide mIgnorePS flag is set.
        if (!AtcidSocketService.mIgnorePS) {
            if (infrared > ssidItem.mProximityMax || infrared < ssidItem.mProximityMin) {
                LogUtil.d(TAG, "match_ssid:" + ssid + ",Proximity["
                        + ssidItem.mProximityMin + "," + ssidItem.mProximityMax + "]" + infrared);
                return null;
            }
        }

        if (Gsensorx < ssidItem.mGsensorXMin || Gsensorx > ssidItem.mGsensorXMax) {
            LogUtil.d(TAG, "match_ssid:" + ssid + ",gsensorX["
                    + ssidItem.mGsensorXMin + "," + ssidItem.mGsensorXMax + "]" + Gsensorx);
            return null;
        }
        if (Gsensory < ssidItem.mGsensorYMin || Gsensory > ssidItem.mGsensorYMax) {
            LogUtil.d(TAG, "match_ssid:" + ssid + ",gsensorY["
                    + ssidItem.mGsensorYMin + "," + ssidItem.mGsensorYMax + "]" + Gsensory);
            return null;
        }
        if (Gsensorz < ssidItem.mGsensorZMin || Gsensorz > ssidItem.mGsensorZMax) {
            LogUtil.d(TAG, "match_ssid:" + ssid + ",gsensorZ["
                    + ssidItem.mGsensorZMin + "," + ssidItem.mGsensorZMax + "]" + Gsensorz);
            return null;
        }

        return ssidItem.mSSID;
    }

    /**
     * Returns the first item with this SSID, or null for a null name or no match.
     */
    public SSIDItem getItem(String mSSID) {
        if (mSSID == null) return null;
        for (SSIDItem ssidItem : mSSIDItem) {
            if (ssidItem.mSSID.equals(mSSID)) return ssidItem;
        }
        return null;
    }

    /**
     * Reports the antenna flag of the first item with this SSID, and false for a null or unknown
     * name.
     */
    public boolean isAntennaTest(String mSSID) {
        if (mSSID == null) return false;
        for (SSIDItem ssidItem : mSSIDItem) {
            if (ssidItem.mSSID.equals(mSSID)) return ssidItem.mAntennaTest;
        }
        return false;
    }
}
