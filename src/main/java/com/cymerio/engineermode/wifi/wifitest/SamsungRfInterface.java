/*
 * Runs RF tests over AT commands sent through one ATcommand instance, guarded by the synchronized
 * sendAtCommand. WifiInit, WifiDeInit and WifiStopTx each send one fixed command and succeed only
 * when the reply contains "OK". WifiSendCommand sends a chain of setup commands built from the
 * WifiTestChannel before a final command, and RfgetSignal parses a reading from one long query.
 * RfInit and RfDeInit do nothing but return true.
 */
package com.cymerio.engineermode.wifi.wifitest;

import com.cymerio.engineermode.utils.ATcommand;
import com.cymerio.engineermode.utils.LogUtil;

public class SamsungRfInterface extends RfInterface {
    private static final String TAG = "SamsungRfInterface";
    private ATcommand mATcommand = null;

    public SamsungRfInterface() {
        mATcommand = new ATcommand();
    }

    public synchronized String sendAtCommand(String cmd){
        return mATcommand.send(cmd);
    }

    @Override
    public boolean WifiInit() {
        String rsp=sendAtCommand("AT+WIFIRF=0,1,1,0");
        if(rsp == null || !rsp.contains("OK")){
            LogUtil.e(TAG, "WifiInit(AT+WIFIRF=0,1,1,0) fail!");
            return false;
        }
        return true;
    }

    @Override
    public boolean WifiDeInit() {
       String rsp=sendAtCommand("AT+WIFIRF=0,1,0,0");
        if(rsp == null || !rsp.contains("OK")){
            LogUtil.e(TAG, "WifiDeInit(AT+WIFIRF=0,1,0,0) fail!");
            return false;
        }
        return true;
    }

    @Override
    public boolean WifiSendCommand(WifiTestChannel wifiTestChannel) {
        // Replies to every command before the last are ignored, so a failed setup step is only
        // noticed if the final command's reply lacks "OK".
        sendAtCommand("AT+WIFIRF=0,0,5,100");
        // freq is compared as text: a value starting with "5", such as "5180", sends parameter 2,
        // and anything else, such as "2412", sends 1.
        if(wifiTestChannel.freq.startsWith("5")){
            sendAtCommand("AT+WIFIRF=0,0,6,2");
        }else{
            sendAtCommand("AT+WIFIRF=0,0,6,1");
        }

        sendAtCommand("AT+WIFIRF=0,7,0,"+wifiTestChannel.antenna);
        sendAtCommand("AT+WIFIRF=0,0,4,1024");
        sendAtCommand("AT+WIFIRF=0,0,1,"+wifiTestChannel.rate);
        sendAtCommand("AT+WIFIRF=0,0,2,2");
        sendAtCommand("AT+WIFIRF=0,0,0," + wifiTestChannel.channel);
        sendAtCommand("AT+WIFIRF=0,0,7,1");

        String rsp=sendAtCommand("AT+WIFIRF=0,2,1,0");

        if(rsp == null || !rsp.contains("OK")){
            LogUtil.e(TAG, "WifiSendCommand(AT+WIFIRF=0,2,1,0) fail!");
            return false;
        }
        return true;
    }

    @Override
    public boolean WifiStopTx(WifiTestChannel wifiTestChannel) {
        String rsp=sendAtCommand("AT+WIFIRF=0,2,0,0");
        if(rsp == null || !rsp.contains("OK")){
            LogUtil.e(TAG, "WifiStopTx(AT+WIFIRF=0,2,0,0) fail!");
            return false;
        }
        return true;
    }

    @Override
    public boolean RfInit() {
        return true;
    }

    @Override
    public boolean RfDeInit() {
        return true;
    }

    @Override
    public float RfgetSignal() {
        float signal = 988f;
        try {
            // Waits 400 ms before querying; on no reply, no "RSSIS:" marker or a parse error, the
            // starting value 988 is returned.
            Thread.sleep(400);
            String rsp = sendAtCommand("AT+BK_RSSIS="
                    + "2,1,4,0,21100,21700,1,0,0,21400"
                    + ",1,3,1,18050,-230,3,50,0,0,0"
                    + ",1,21130,-230,3,50,0");
            if(rsp == null) return signal;
            if(rsp.contains("RSSIS:")){
                String[] rssi = rsp.substring(rsp.indexOf("RSSIS:")).split(":");
                if(rssi != null && rssi.length > 1){
                    // Takes the text between the first and second colon after the marker and
                    // divides as integers, so "RSSIS:-655" gives -65, truncated toward zero.
                    signal = (Integer.parseInt(rssi[1])/10);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return signal;
    }

}
