package com.cymerio.engineermode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.WifiAdmin;

public class ConnWifiReceiver extends BroadcastReceiver{
    private static final String TAG = "ConnWifiReceiver";
    
    private final String ACTION_CONNWIFI = "bbk.intent.action.CONNWIFI" ;
    private final String ACTION_DISCONNWIFI = "bbk.intent.action.DISCONNWIFI";
    
    private Context mContext;
    /**
     * Static, so the last MAC and IP values are shared by every instance of this receiver.
     */
    private static String mMacAddr = null;
    private static String mIpAddr = null;
    private WifiAdmin wifiAdmin = null;
    /**
     * Loop flag for the polling worker; it becomes false after the first assigned address is seen.
     */
    private Boolean stopBoolean = true;
    private String ssid, pwd;
    
    
    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.d(TAG, "enter ConnWifiReceiver......");
        String action = intent.getAction();
        LogUtil.d(TAG, "action = " + action);
        mContext = context;
        if (action.equals(ACTION_CONNWIFI)) {
            ssid = intent.getStringExtra("ssid");
            pwd  = intent.getStringExtra("pwd");
            // Connecting and polling run off the main thread so that onReceive returns quickly.
            // The thread reads ssid, pwd and mContext from the fields set just above.
            new Thread(mRunnable).start();
        } else if (action.equals(ACTION_DISCONNWIFI)){
            wifiAdmin = new WifiAdmin(mContext);
            if(wifiAdmin != null){
                wifiAdmin.disconnectWifi();
                wifiAdmin.closeWifi();
            }else{
                LogUtil.d(TAG, "wifiAdmin is null");
            }
        }
    }
    
    Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            wifiAdmin = new WifiAdmin(mContext);
            wifiAdmin.connect(ssid, null, pwd, 1, null);
            mMacAddr = wifiAdmin.getMacAddress();
            // poll until an IP address has been assigned
            while(stopBoolean){
                mIpAddr = wifiAdmin.getIPAddress();
                // Each miss sleeps 100 ms before asking again, and the loop has no timeout of its
                // own.
                if(mIpAddr.equals("0.0.0.0")){
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {                      
                    }
                }else{
                    stopBoolean = false;
                    break;
                }
            }
        };
    }; 

}
