/*
 * Holds one SSID's connection values (service IP, password, static IP, BSSID) and min/max limits
 * for Wi-Fi level, light, proximity and three G-sensor axes. Each constructor first overwrites the
 * service IP, password and static IP from an XML config file, and every other field keeps its
 * default. The two toString methods render these fields as plain text or as HTML with <br> breaks.
 */
package com.cymerio.engineermode.wifi;

import com.cymerio.engineermode.utils.FeatureParser;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.SystemUtil;

public class SSIDItem {
    public String mSSID = "SoftAP";
    public String mBSSID = "0,0,0,0";
    public String mServiceIP = "";
    public String mPassword = "";
    public String mStaticIp = "";
    public boolean mAntennaTest = false;
    public boolean mTestIP = false;
    public int mWifiLevelCurrent = 0;
    public int mWifiLevelMin = -45;
    public int mWifiLevelMax = 0;
    public int mLightMin = 0;
    public int mLightMax = 10;
    public int mProximityMax = 2000;
    public int mProximityMin = 100;
    public int mGsensorXMin = -100;
    public int mGsensorXMax = 100;
    public int mGsensorYMin = -100;
    public int mGsensorYMax = 100;
    public int mGsensorZMin = 900;
    public int mGsensorZMax = 1100;

    /**
     * This keeps the name "SoftAP" but leaves mAntennaTest false, unlike passing "SoftAP" to the
     * other constructor.
     */
    public SSIDItem() {
        initParaFromConfigFile();
    }

    public SSIDItem(String ssid) {
        initParaFromConfigFile();
        // A null ssid keeps the default name and leaves antenna testing off.
        if (ssid == null) {
            return;
        }
        mSSID = ssid;
        // The match is case-sensitive, so "NSFT_5G" and "SoftAP" turn antenna testing on, while
        // "softap" does not.
        if (ssid.startsWith("NSFT") || ssid.equals("SoftAP") || ssid.equals("SoftAP-2.4G")) {
            mAntennaTest = true;
        }
    }

    private void initParaFromConfigFile() {
        try {
            String all_config;
            all_config = FeatureParser.getValueFromXml("/etc/engineer_mode_config.xml",
                    "SSIDItem");
            if (SystemUtil.is_factory_mode_func()) {
                LogUtil.d("SSIDItem", "AdbWifiActivity config = " + all_config);
            }
            // A missing or empty section leaves all three fields as empty strings.
            if (all_config == null || all_config.equals("")) {
                return;
            }
            // Each value is element [0] of its tag lookup. If a lookup or its index throws, the
            // catch skips the remaining assignments: fields already set keep their new values and
            // the later ones keep their defaults.
            mServiceIP = (FeatureParser.getTagValue(all_config, "mServiceIP")[0]);
            mPassword = (FeatureParser.getTagValue(all_config, "mPassword")[0]);
            mStaticIp = (FeatureParser.getTagValue(all_config, "mStaticIp")[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        String buff = mSSID + "[" + mServiceIP + "," + mPassword + "," + mStaticIp + "]" + "\n";
        buff += "Light[" + mLightMin + "," + mLightMax + "]";
        buff += "Proximity[" + mProximityMin + "," + mProximityMax + "]";
        buff += "Wifi[" + mWifiLevelMin + "," + mWifiLevelMax + "]" + mWifiLevelCurrent + "\n";
        buff += "Gsensor[" + mGsensorXMin + "," + mGsensorXMax + "]"
                + "[" + mGsensorYMin + "," + mGsensorYMax + "]"
                + "[" + mGsensorZMin + "," + mGsensorZMax + "]";
        return buff;
    }

    public String toStringHtml() {
        String buff = mSSID + "[" + mServiceIP + "]" + "[" + mWifiLevelMin + "," + mWifiLevelMax + "]" + mWifiLevelCurrent + "<br>";
        buff += "[" + mBSSID + "," + mPassword + "," + mStaticIp + "]<br>";
        buff += "Light[" + mLightMin + "," + mLightMax + "] Proximity[" + mProximityMin + "," + mProximityMax + "]<br>";
        buff += "G[" + mGsensorXMin + "," + mGsensorXMax + "]"
                + "[" + mGsensorYMin + "," + mGsensorYMax + "]"
                + "[" + mGsensorZMin + "," + mGsensorZMax + "]";
        return buff;
    }
}
