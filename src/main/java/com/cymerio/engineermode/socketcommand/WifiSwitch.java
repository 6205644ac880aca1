/*
 * Switches Wi-Fi on or off and sets a roam trigger from socket text commands, answering "ok" or
 * "error". The enable and disable paths request the change, then poll WifiManager until it reports
 * the target state or the retries run out. The roam trigger is set by looking up a
 * setRoamTrigger(int) method on WifiManager at run time.
 */
package com.cymerio.engineermode.socketcommand;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.cymerio.engineermode.utils.LogUtil;

import java.lang.reflect.Method;

public class WifiSwitch {
    private final static String TAG = "WifiSwitch";
    private WifiManager mWifiManager;

    public WifiSwitch(Context context) {
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    public String command(String msg) {
        LogUtil.d(TAG, "msg: " + msg);
        try {
            // Matching uses contains, so longer text that holds the keyword also matches. A false
            // result, no matching keyword, or any exception all fall through to "error".
            if (msg.contains("wifi_switch 1")) {
                if (enableWifi()) {
                    return "ok";
                }
            } else if (msg.contains("wifi_switch 0")) {
                if (disableWifi()) {
                    return "ok";
                }
            } else if (msg.contains("wifi_switch:setRoamTrigger:")) {
                // "wifi_switch:setRoamTrigger:-70" splits into three fields and passes -70; a
                // non-integer field throws NumberFormatException, which the catch turns into
                // "error".
                String[] mess = msg.split(":");
                if (mess.length != 3) {
                    LogUtil.d(TAG, "para error");
                    return "error";
                }

                int value = Integer.parseInt(mess[2]);
                if (setRoamTrigger(value)) {
                    LogUtil.d(TAG, "setRoamTrigger ok");
                    return "ok";
                } else {
                    LogUtil.d(TAG, "setRoamTrigger fail");
                    return "error";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "error";
    }

    public boolean enableWifi() {
        if (!mWifiManager.isWifiEnabled()) {
            mWifiManager.setWifiEnabled(true);
            // If Wi-Fi is already enabled, this returns true without a request. Otherwise the
            // request is repeated each round: the post-decrement allows five rounds of 300 ms,
            // about 1.5 s, before the last state read decides the result. An interrupt skips that
            // round's state read but still uses up the round.
            int retry = 5;
            int status = mWifiManager.getWifiState();
            while (status != WifiManager.WIFI_STATE_ENABLED && (retry--) > 0) {
                try {
                    LogUtil.d(TAG, "enable wifi state:" + status + ", retry");
                    mWifiManager.setWifiEnabled(true);
                    Thread.sleep(300);
                    status = mWifiManager.getWifiState();
                } catch (InterruptedException e) { }
            }
            return (status == WifiManager.WIFI_STATE_ENABLED);
        }
        return true;
    }

    public boolean disableWifi() {
        if (mWifiManager.isWifiEnabled()) {
            mWifiManager.setWifiEnabled(false);
            int retry = 5;
            int status = mWifiManager.getWifiState();
            // Mirrors enableWifi with the disabled state as the target, using the same five rounds
            // of 300 ms.
            while (status != WifiManager.WIFI_STATE_DISABLED && (retry--) > 0) {
                try {
                    LogUtil.d(TAG, "disable wifi state:" + status + ", retry");
                    mWifiManager.setWifiEnabled(false);
                    Thread.sleep(300);
                    status = mWifiManager.getWifiState();
                } catch (InterruptedException e) { }
            }
            return (status == WifiManager.WIFI_STATE_DISABLED);
        }
        return true;
    }

    public boolean setRoamTrigger(int value) {
        try {
            LogUtil.d(TAG, "setRoamTrigger:" + value);
            // Succeeds only if the device's WifiManager has a public setRoamTrigger(int) returning
            // a boolean. A missing method, an access failure or a non-boolean result all end in
            // the catch and return false.
            Class<?> wifiManagerClass = Class.forName("android.net.wifi.WifiManager");
            Method method = wifiManagerClass.getMethod("setRoamTrigger", Integer.TYPE);
            boolean state = (boolean) method.invoke(mWifiManager, value);
            return state;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
