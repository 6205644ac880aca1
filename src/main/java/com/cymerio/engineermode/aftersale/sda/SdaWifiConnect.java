package com.cymerio.engineermode.aftersale.sda;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.WifiAdmin;

import java.util.List;

/**
 * Joins the Wi-Fi network named in the after-sale QR code: turns Wi-Fi on, scans, looks for the
 * SSID, connects and reports each step to the callback with the SdaConnectCallback states
 * (connected, no network found, SSID not among them, connect failed).
 */
public class SdaWifiConnect {

    private static final String TAG = "SdaWifiConnect";
    private static final long CONNECT_TIME_OUT = 30 * 1000;

    private static SdaWifiConnect mInstance = null;

    private Context mContext;
    private WifiManager mWifiManager;
    private WifiAdmin mWifiAdmin;
    private SdaConnectCallback mCallBack;
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private String mSsid;
    private String mPassword;
    private boolean mConnecting = false;
    private boolean mReceiverRegistered = false;

    private SdaWifiConnect(Context context) {
        mContext = context.getApplicationContext();
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        mWifiAdmin = new WifiAdmin(mContext);
    }

    public static synchronized SdaWifiConnect getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new SdaWifiConnect(context);
        }
        return mInstance;
    }

    public void setConnectCallBack(SdaConnectCallback callBack) {
        mCallBack = callBack;
    }

    public void requestWifiConnect(String ssid, String password) {
        LogUtil.d(TAG, "requestWifiConnect ssid = " + ssid);
        stop();
        mSsid = ssid;
        mPassword = password;
        mConnecting = false;

        if (isConnectedTo(ssid)) {
            updateState(SdaConnectCallback.STATE_CONNECTED);
            return;
        }

        IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        mContext.registerReceiver(mWifiReceiver, filter);
        mReceiverRegistered = true;
        mHandler.postDelayed(mTimeOut, CONNECT_TIME_OUT);

        mWifiAdmin.openWifi();
        mWifiAdmin.startScan();
    }

    private BroadcastReceiver mWifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtil.d(TAG, "onReceive " + action);
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                if (!mConnecting) {
                    connectFromScanResults();
                }
            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (info != null && info.isConnected() && isConnectedTo(mSsid)) {
                    finish(SdaConnectCallback.STATE_CONNECTED);
                }
            }
        }
    };

    private void connectFromScanResults() {
        List<ScanResult> results = mWifiManager.getScanResults();
        if (results == null || results.isEmpty()) {
            finish(SdaConnectCallback.STATE_NO_WIFI_FOUND);
            return;
        }
        boolean matched = false;
        for (ScanResult result : results) {
            if (mSsid != null && mSsid.equals(result.SSID)) {
                matched = true;
                break;
            }
        }
        if (!matched) {
            finish(SdaConnectCallback.STATE_NO_WIFI_MATCHED);
            return;
        }
        mConnecting = true;
        int type = TextUtils.isEmpty(mPassword) ? WifiAdmin.WIFICIPHER_NOPASS : WifiAdmin.WIFICIPHER_WPA;
        if (!mWifiAdmin.connect(mSsid, null, mPassword, type, null)) {
            finish(SdaConnectCallback.STATE_CONNECTED_FAIL);
        }
    }

    private Runnable mTimeOut = new Runnable() {
        @Override
        public void run() {
            LogUtil.d(TAG, "connect time out, connecting = " + mConnecting);
            finish(mConnecting ? SdaConnectCallback.STATE_CONNECTED_FAIL
                    : SdaConnectCallback.STATE_NO_WIFI_FOUND);
        }
    };

    private boolean isConnectedTo(String ssid) {
        WifiInfo info = mWifiManager.getConnectionInfo();
        return info != null && ssid != null && ("\"" + ssid + "\"").equals(info.getSSID());
    }

    private void finish(int state) {
        stop();
        updateState(state);
    }

    private void stop() {
        mHandler.removeCallbacks(mTimeOut);
        if (mReceiverRegistered) {
            mContext.unregisterReceiver(mWifiReceiver);
            mReceiverRegistered = false;
        }
    }

    private void updateState(int state) {
        LogUtil.d(TAG, "updateState " + state);
        if (mCallBack != null) {
            mCallBack.updateState(state, mSsid);
        }
    }
}
