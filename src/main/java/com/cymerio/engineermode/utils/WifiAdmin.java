/*
 * Wraps the Android WifiManager for an engineering-mode app: switching Wi-Fi on and off, reading
 * the current connection, throttled scanning, and joining a network built from an SSID, password
 * and cipher type. connect() runs createWifiInfo() to build a WifiConfiguration, setStaticIp() to
 * optionally add a static address read from an XML config file, then adds, saves and enables the
 * network. Each instance keeps the time of its last accepted scan, so throttling only covers scans
 * started through the same object. The bulk network helpers act on every configured network and
 * log, rather than rethrow, any failure.
 */
package com.cymerio.engineermode.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.IpConfiguration;
import android.net.LinkAddress;
import android.net.NetworkInfo;
import android.net.StaticIpConfiguration;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.cymerio.engineermode.charge.ChargerTestScreenNew;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class WifiAdmin {
    private static final String TAG = "WifiAdmin";
    /**
     * Cipher codes accepted by connect(); createWifiInfo() switches on them, so WEP is 0, WPA is 1
     * and open is 2.
     */
    public static final int WIFICIPHER_NOPASS = 0x00000002;
    public static final int WIFICIPHER_WEP = 0x00000000;
    public static final int WIFICIPHER_WPA = 0x00000001;
    private Context mContext = null;
    private WifiManager mWifiManager = null;
    /**
     * Time in ms of the last scan that startScan() let through; 0 means none yet, which disables
     * the interval check.
     */
    private long lastWifiScanTimes = 0;

    public WifiAdmin(Context context) {
        mContext = context;
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    public void openWifi() {
        if (!mWifiManager.isWifiEnabled()) {
            mWifiManager.setWifiEnabled(true);
        }
    }

    public boolean isEnable(){
	return mWifiManager.isWifiEnabled();
    }
    /**
     * A state of 1 is WifiManager.WIFI_STATE_DISABLED, so disabling is only requested when the
     * radio is not already off.
     */
    public void closeWifi() {
	if(mWifiManager.getWifiState()!=1)
	mWifiManager.setWifiEnabled(false);
    }
    /**
     * Static so callers can turn Wi-Fi off with only a Context and no instance.
     */
    public static void beSureCloseWifi(Context context){
	WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	if (wifiManager != null) {
	    wifiManager.setWifiEnabled(false);
	}
    }

    public String getSSID() {
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        return wifiInfo.getSSID();
    }

    public String getMacAddress() {
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        return wifiInfo.getBSSID();
    }

    /**
     * The int from WifiInfo holds the address in little-endian byte order, so the lowest byte is
     * the first octet; for example 0x0100A8C0 becomes 192.168.0.1.
     */
    public String getIPAddress() {
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        int ipAddress = wifiInfo.getIpAddress();
        return ((ipAddress & 0xff) + "." + ((ipAddress >> 8) & 0xff)
                + "." + ((ipAddress >> 16) & 0xff) + "." + ((ipAddress >> 24) & 0xff));

    }

    /**
     * Returns the results of the previous scan and then asks for a new one, so the list is one
     * scan behind and depends on startScan() throttling; null on any exception.
     */
    public List<ScanResult> getScanResults() {
        try {
            List<ScanResult> list = mWifiManager.getScanResults();
            startScan();
            return list;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public void startScan() {
	// Scans are suppressed while the charger test screen reports it is running.
	if (ChargerTestScreenNew.running) {
            LogUtil.d(TAG, "ChargerTestScreenNew running, do not scan wifi");
            return;
        }
	long current = System.currentTimeMillis();
	// Requests within 2000 ms of the last accepted scan are dropped without updating the
	// timestamp; with a last scan at 10000 ms, a call at 11500 is skipped and one at 12000 goes
	// ahead.
	if (lastWifiScanTimes != 0 && (current - lastWifiScanTimes) < 2 * 1000) {
            LogUtil.d(TAG, "startScan internal time is lower than 1s, skip this request");
            return;
        }
        lastWifiScanTimes = current;
        try {
            mWifiManager.startScan();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * With isExistsCurrent true, the current connection is put first as a synthetic ScanResult
     * built from WifiInfo, followed by the scan entries whose BSSID differs from it; a null scan
     * list then yields just that one entry.
     */
    public List<ScanResult> getScanResults(boolean isExistsCurrent) {
        try {
            List<ScanResult> list = mWifiManager.getScanResults();
            if (isExistsCurrent){
                WifiInfo iWifiInfo=mWifiManager.getConnectionInfo();
		
                // WifiInfo wraps a UTF-8 SSID in double quotes, while scan results hold it bare,
                // so the quotes are stripped to match.
                String connectedSSID = iWifiInfo.getSSID().replace("\"", "");
		
                LogUtil.i(TAG, "getConnectionInfo:" +
                  connectedSSID+","+ iWifiInfo.getBSSID()
                  +","+iWifiInfo.getRssi());
                ScanResult iSR = new ScanResult();
                iSR.BSSID = iWifiInfo.getBSSID();
                iSR.SSID = connectedSSID;
                iSR.level = iWifiInfo.getRssi();
                List<ScanResult> iList=new ArrayList<ScanResult>();
                iList.add(iSR);
                if(list!=null)
                for (ScanResult isr : list) {
                    if(iSR.BSSID != null && iSR.BSSID.equals(isr.BSSID))
                        continue;
                    iList.add(isr);
                }
                Thread.sleep(100);
                return iList;
            }
            return list;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Returns false without touching WifiManager if the Type code is unknown or the static IP
     * setup fails; otherwise the result is that of enableNetwork, which also disables the other
     * saved networks because its second argument is true.
     */
    public boolean connect(String SSID, String BSSID, String Password, int Type, String staticIp) {

        WifiConfiguration wifiConfig = createWifiInfo(SSID, BSSID, Password, Type);
        if (wifiConfig == null) {
            LogUtil.d(TAG, "createWifiInfo error!");
            return false;
        }
        if(!setStaticIp(staticIp, wifiConfig)) {
            return false;
        }

        int netID = mWifiManager.addNetwork(wifiConfig);
        LogUtil.d(TAG, "netID: " + netID + " wifiConfig: " + wifiConfig.toString());
        mWifiManager.saveConfiguration();
        boolean ret = mWifiManager.enableNetwork(netID, true);
        LogUtil.d(TAG, "ret: " + ret);
        return ret;
    }

    /**
     * Disconnects only when Wi-Fi is connected, then removes the saved networks whatever the
     * connection state.
     */
    public void disconnectWifi() {
        ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (mWifi.isConnected()) {
            mWifiManager.disconnect();
        }
        removeAllNetworks();
    }

    private WifiConfiguration isExsits(String SSID) {

        List<WifiConfiguration> existingConfigs = mWifiManager.getConfiguredNetworks();
        if (existingConfigs != null) {
            for (WifiConfiguration existingConfig : existingConfigs) {
                // Saved configurations store the SSID in quotes, so the bare SSID is quoted before
                // comparing; the first match is returned.
                if (existingConfig.SSID.equals("\"" + SSID + "\"")) {
                    return existingConfig;
                }
            }
        }
        return null;
    }

    /**
     * Returns null for any Type other than the three WIFICIPHER codes, which connect() treats as
     * failure.
     */
    private WifiConfiguration createWifiInfo(String SSID, String BSSID,
                                             String Password, int Type) {
        LogUtil.d(TAG, "SSID: " + SSID + " BSSID: " + BSSID + " Type: " + Type);

        WifiConfiguration config = new WifiConfiguration();
	config.allowedAuthAlgorithms.clear();
	config.allowedGroupCiphers.clear();
	config.allowedKeyManagement.clear();
	config.allowedPairwiseCiphers.clear();
        config.allowedProtocols.clear();
        // Quoting marks the SSID, and below the WEP key and pre-shared key, as ASCII strings
        // rather than hex, following the WifiConfiguration convention.
        config.SSID = "\"" + SSID + "\"";
        if (BSSID != null){
            config.BSSID = BSSID;
        }

        switch (Type) {

            case WIFICIPHER_WEP:
                config.wepKeys[0] = "\"" + Password + "\"";
                // Marking the SSID hidden makes the supplicant probe for it by name, so networks
                // that do not broadcast their SSID can still be joined.
                config.hiddenSSID = true;
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                config.allowedGroupCiphers
                        .set(WifiConfiguration.GroupCipher.WEP40);
                config.allowedGroupCiphers
                        .set(WifiConfiguration.GroupCipher.WEP104);
                config.allowedKeyManagement
                        .set(WifiConfiguration.KeyMgmt.NONE);
                config.wepTxKeyIndex = 0;
                break;
            case WIFICIPHER_WPA:
                config.preSharedKey = "\"" + Password + "\"";

                config.hiddenSSID = true;
                config.allowedKeyManagement
                        .set(WifiConfiguration.KeyMgmt.WPA_PSK);

                config.allowedAuthAlgorithms
                        .set(WifiConfiguration.AuthAlgorithm.OPEN);

                config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

                config.allowedPairwiseCiphers
                        .set(WifiConfiguration.PairwiseCipher.TKIP);
                config.allowedPairwiseCiphers
                        .set(WifiConfiguration.PairwiseCipher.CCMP);

                config.allowedGroupCiphers
                        .set(WifiConfiguration.GroupCipher.TKIP);
                config.allowedGroupCiphers
                        .set(WifiConfiguration.GroupCipher.CCMP);

                config.status = WifiConfiguration.Status.ENABLED;

                break;

            case WIFICIPHER_NOPASS:

                config.allowedKeyManagement
                        .set(WifiConfiguration.KeyMgmt.NONE);
                break;

            default:
                return null;
        }

        return config;
    }

    private void disableAllNetworks() {
        LogUtil.d(TAG, "disableAllNetworks");
        try {
            List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
            // A null list from getConfiguredNetworks() throws here and is caught and logged like
            // any other failure.
            for (WifiConfiguration config : configs) {
                if(config!=null && config.status!= WifiConfiguration.Status.DISABLED){
                    LogUtil.d(TAG, "NFC_WiFiDirect disable networkid = " + config.networkId);
                    mWifiManager.disableNetwork(config.networkId);
                }
            }
        } catch (Exception ex) {
            LogUtil.d(TAG, "Exception:" + ex.getMessage());
        }
    }

    public void removeAllNetworks() {
        LogUtil.d(TAG, "removeAllNetworks");
        try {
            List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
            for (WifiConfiguration config : configs) {
                // Only networks whose status is not DISABLED are removed, and the change is saved
                // afterwards.
                if(config!=null && config.status!= WifiConfiguration.Status.DISABLED){
                    LogUtil.d(TAG, "removeNetwork=" + config.networkId);
                    mWifiManager.removeNetwork(config.networkId);
                }
            }
            mWifiManager.saveConfiguration();
        } catch (Exception ex) {
            LogUtil.d(TAG, "Exception:" + ex.getMessage());
        }
    }

    private void enableAllNetworks() {
        LogUtil.d(TAG, "enableAllNetworks");
        try {
            List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
            for (WifiConfiguration config : configs) {
                if(config!=null && config.status== WifiConfiguration.Status.DISABLED){
                    LogUtil.d(TAG, "NFC_WiFiDirect enable networkid = " + config.networkId);
                    // Second argument false re-enables each network without disabling the others.
                    mWifiManager.enableNetwork(config.networkId, false);
                }
            }
        } catch (Exception ex) {
            LogUtil.d(TAG, "Exception:" + ex.getMessage());
        }
    }

    private boolean setStaticIp(String ip, WifiConfiguration wifiConfig){
        try {
            LogUtil.i(TAG, "setStaticIp:" + ip);
            // A null ip keeps the default IP assignment and counts as success.
            if(null == ip) {
                return  true;
            }
            StaticIpConfiguration staticConfig = new StaticIpConfiguration();
            staticConfig.ipAddress = new LinkAddress(InetAddress.getByName(ip), 24);

            String ad1_temp = "";
            String ad2_temp = "";
            String ad3_temp = "";
            String ad4_temp = "";
            try{
		 String all_config = FeatureParser.getValueFromXml("/etc/engineer_mode_config.xml", "WifiAdmin");
                if(SystemUtil.is_factory_mode_func()){
                    LogUtil.d(TAG, "config = " + all_config);
                }
                if (all_config == null || all_config.equals("")){
                    LogUtil.d(TAG, "can't find config");
                    // Without the WifiAdmin entry in the XML file no static IP is set and
                    // connect() aborts.
                    return false;
                }
                // Each tag's first value is used; if reading fails, the values stay empty strings
                // and the substring below throws, which the outer catch turns into false.
                ad1_temp = FeatureParser.getTagValue(all_config, "ad1_temp")[0];
		ad2_temp = FeatureParser.getTagValue(all_config, "ad2_temp")[0];
		ad3_temp = FeatureParser.getTagValue(all_config, "ad3_temp")[0];
		ad4_temp = FeatureParser.getTagValue(all_config, "ad4_temp")[0];
            }catch(Exception e) {
                e.printStackTrace();
            }
            // An ip containing the first 10 characters of ad1_temp uses ad2_temp as gateway and as
            // both DNS servers; any other ip uses ad3_temp as gateway and ad3_temp and ad4_temp as
            // DNS servers.
            if(ip.contains(ad1_temp.substring(0, 10))) {
                LogUtil.i(TAG, "gateway:" + ad2_temp);
                staticConfig.gateway = InetAddress.getByName(ad2_temp);
                staticConfig.dnsServers.add(InetAddress.getByName(ad2_temp));
                staticConfig.dnsServers.add(InetAddress.getByName(ad2_temp));
            } else {
                LogUtil.i(TAG, "gateway:" + ad3_temp);
                staticConfig.gateway = InetAddress.getByName(ad3_temp);
                staticConfig.dnsServers.add(InetAddress.getByName(ad3_temp));
                staticConfig.dnsServers.add(InetAddress.getByName(ad4_temp));
            }

            IpConfiguration ipConfiguration = wifiConfig.getIpConfiguration();
            ipConfiguration.setIpAssignment(IpConfiguration.IpAssignment.STATIC);
            ipConfiguration.setStaticIpConfiguration(staticConfig);
            wifiConfig.setIpConfiguration(ipConfiguration);
            LogUtil.i(TAG, "setStaticIp success");
            return true;
        } catch(Exception e) {
            e.printStackTrace();
            LogUtil.i(TAG, "setStaticIp fail");
        }
        return false;
    }

    /**
     * The method is looked up by name at runtime through reflection; a missing method, an
     * invocation error or any other exception returns false.
     */
    public boolean setRoamTrigger(int value) {
        Method method = null;
        try {
            LogUtil.d(TAG, "setRoamTrigger:" + value);
            Class<?> wifiManagerClass = Class.forName("android.net.wifi.WifiManager");
            method = wifiManagerClass.getMethod("setRoamTrigger", int.class);
            return (boolean)method.invoke(mWifiManager, value);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
