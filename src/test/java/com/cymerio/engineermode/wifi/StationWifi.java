/*
 * Stand-in for the factory station's Wi-Fi access point as the phone's Wi-Fi radio sees it
 * (Robolectric's Wi-Fi and connectivity services). serve() puts the access point in the scan
 * results and, while Wi-Fi is on and the phone has asked to join a saved network of its SSID,
 * connects the phone: the Wi-Fi network is connected and the connection info holds the access
 * point's SSID, BSSID and signal and the phone's address on this machine (127.0.0.1). When the
 * phone drops that network, it is disconnected again.
 */
package com.cymerio.engineermode.wifi;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Pair;

import com.cymerio.engineermode.wifi.QrCode.QrCodeParameters;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.net.InetAddress;
import java.util.Collections;

public class StationWifi {
    private final String mSsid;
    private final String mBssid;
    private final int mLevel;
    private boolean mJoined;

    public StationWifi(String ssid, String bssid, int level) {
        mSsid = ssid;
        mBssid = bssid;
        mLevel = level;
    }

    /** SSID/BSSID/level, e.g. "SoftAP/00:11:22:33:44:66/-40"; no SSID: the QR pairing's. */
    public static StationWifi parse(String spec) {
        String[] f = spec.split("/");
        return new StationWifi(f[0].isEmpty() ? QrCodeParameters.mQrCodeSSID : f[0], f[1],
                Integer.parseInt(f[2]));
    }

    public boolean joined() {
        return mJoined;
    }

    public void serve(Context context) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        ShadowWifiManager radio = shadowOf(wifi);
        ScanResult ap = new ScanResult();
        ap.SSID = mSsid;
        ap.BSSID = mBssid;
        ap.level = mLevel;
        ap.frequency = 2437;
        ap.capabilities = "[WPA2-PSK-CCMP][ESS]";
        radio.setScanResults(Collections.singletonList(ap));

        Pair<Integer, Boolean> asked = radio.getLastEnabledNetwork();
        WifiConfiguration network = asked == null ? null : radio.getWifiConfiguration(asked.first);
        boolean join = wifi.isWifiEnabled() && network != null
                && ("\"" + mSsid + "\"").equals(network.SSID);
        if (join == mJoined) {
            return;
        }
        mJoined = join;
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (join) {
            shadowOf(info).setSSID(mSsid);
            shadowOf(info).setBSSID(mBssid);
            shadowOf(info).setRssi(mLevel);
            shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
        }
        radio.setConnectionInfo(info);
        ConnectivityManager connectivity =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(join ? NetworkInfo.DetailedState.CONNECTED
                                : NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true,
                        join ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }
}
