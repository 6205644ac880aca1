/*
 * Background service that drives a connection from a scanned QR code. It parses Wi-Fi credentials
 * and a server address, joins the network, and then opens the server connection once Wi-Fi reports
 * connected. Progress from both helpers arrives on callbacks, is posted to the main thread and
 * rebroadcast locally with its state code and message. After the socket succeeds, a worker thread
 * sends the device info JSON. SdaStateManager's connect state is 1 while the socket is up and 0
 * after failure, disconnect or destroy.
 */
package com.cymerio.engineermode.aftersale.sda;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.cymerio.engineermode.aftersale.EngineerAfterSale;
import com.cymerio.engineermode.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class SdaConnectService extends Service {

    private static final String TAG = "SdaConnectService";

    private static final String BROADCAST_ACTION_SELFCHECK = "com.ndt.msg.selfCheck";

    /**
     * Filled by parseQrCode and read later by both connect requests, so parsing must finish before
     * requestWifiConnect runs.
     */
    private String needConnectedSSID = null;
    private String needConnectedPassword = null;

    private String needConnectedServerIp = null;
    private int needConnectedServerPort = 0;

    private SdaWifiConnect wifiConnect = null;
    private SdaServerConnect sdaServerConnect;
    private Handler mainHandler = null;

    @Override
    public void onCreate() {
        LogUtil.d(TAG, "onCreate");
        super.onCreate();
        // Helper callbacks may arrive on worker threads; posting them through this handler runs
        // all state handling on the main thread.
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        LogUtil.d(TAG, "onStartCommand");

        try {
            // A redelivered start with no intent has nothing to connect to, so the service stops
            // itself.
            if (intent == null) {
                LogUtil.d(TAG, "onStartCommand intent is null");
                stopSelf();
            } else {
                String qrCode = intent.getStringExtra("qrCodeInfo");
                boolean parRet = parseQrCode(qrCode);

                if (parRet) {
                    requestWifiConnect();
                } else {
                    LogUtil.d(TAG, "parse server info error");
                    return super.onStartCommand(intent, flags, startId);
                }
            }

        } catch (Exception e) {
            // Any unexpected failure returns START_NOT_STICKY, so the system does not recreate the
            // service for this start.
            LogUtil.d(TAG, "get intent fail");
            return Service.START_NOT_STICKY;
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        LogUtil.d(TAG, "onDestroy...");

        // sdaServerConnect is still null when Wi-Fi never reached the connected state.
        if (sdaServerConnect != null) {
            sdaServerConnect.exit();
        }
        SdaStateManager.setConnectState(0);

        super.onDestroy();
    }

    private void requestWifiConnect() {
        // Both helpers are singletons bound to EngineerAfterSale.mInstance; setting the callback
        // on each request routes their reports to this service instance.
        wifiConnect = SdaWifiConnect.getInstance(EngineerAfterSale.mInstance);
        wifiConnect.setConnectCallBack(wifiConnectCallBack);
        wifiConnect.requestWifiConnect(needConnectedSSID, needConnectedPassword);
    }

     private void requestServerConnect() {
        sdaServerConnect =  SdaServerConnect.getInstance(EngineerAfterSale.mInstance);
        sdaServerConnect.setConnectCallBack(serverConnectCallBack);
        sdaServerConnect.requestServerConnect(needConnectedServerIp, needConnectedServerPort);
     }

    private SdaConnectCallback wifiConnectCallBack = new SdaConnectCallback() {

        @Override
        public void updateState(final int state, final String info) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateWifiConnectState(state, info);
                }
            });
        }
    };

    private SdaConnectCallback serverConnectCallBack = new SdaConnectCallback() {

        @Override
        public void updateState(final int state, final String info) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    upadteServerConnectState(state, info);
                }
            });
        }
    };

    private void updateWifiConnectState(int state, String info) {

        LogUtil.d(TAG, "updateWifiConnectState  state = " + state + ", info = " + info);

        updateState(state, info);

        // Only STATE_CONNECTED starts the server step; every other Wi-Fi state is just broadcast.
        if (state == SdaConnectCallback.STATE_CONNECTED) {
            requestServerConnect();
        }
    }

    private void upadteServerConnectState(int state, String info) {

        LogUtil.d(TAG, "upadteServerConnectState  state = " + state + ", info = " + info);
        updateState(state, info);

        // On socket success the device info is gathered and sent on a separate thread, because
        // loadDeviceInfo reads properties and queries the IMEI. A disconnect also closes the
        // socket through exit, while a socket failure only resets the state.
        if (state == SdaConnectCallback.STATE_SOCKET_SUCCESS) {
            SdaStateManager.setConnectState(1);
            LoadDeviceInfoThread loadThread = new LoadDeviceInfoThread();
            loadThread.start();
        } else if (state == SdaConnectCallback.STATE_SOCKET_DISCONNECTED) {
            SdaStateManager.setConnectState(0);
            sdaServerConnect.exit();
        } else if (state == SdaConnectCallback.STATE_SOCKET_FAIL) {
            SdaStateManager.setConnectState(0);
        }
    }

    /**
     * Every state from both helpers goes out through LocalBroadcastManager, so only receivers in
     * this process see it.
     */
    private void updateState(int state, String info) {
        Intent intent = new Intent("com.cymerio.action.sda.update.state");
        intent.putExtra("_extra_state", state);
        intent.putExtra("_extra_msg", info);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private boolean parseQrCode(String qrJson) {

        LogUtil.d(TAG, "parseQrCode");
        try {
            JSONObject jObject = new JSONObject(qrJson);
            needConnectedSSID = jObject.getString("SSID");
            needConnectedPassword = jObject.getString("PASSWORD");
            needConnectedServerIp = jObject.getString("IP");
            needConnectedServerPort = jObject.getInt("PORT");

            LogUtil.d(TAG, "ssid = " + needConnectedSSID +
                    ", ip = " + needConnectedServerIp + ", port = " + needConnectedServerPort);
        } catch (JSONException e) {
            LogUtil.d(TAG, " JSONException : " + e);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Started only after STATE_SOCKET_SUCCESS, so sdaServerConnect is already set when run reads
     * it.
     */
    private class LoadDeviceInfoThread extends Thread {

        @Override
        public void run() {

            String deviceInfos = SdaBackgroudTest.loadDeviceInfo(EngineerAfterSale.mInstance);
            sdaServerConnect.sendMessage(deviceInfos);
        }
    }
}
