/*
 * Drives an RF test session over AT commands. Each method builds a fixed or channel-derived
 * command and passes it through the synchronized sendAtCommand to the single ATcommand created in
 * the constructor. The Wi-Fi methods succeed only when the reply is non-null and contains "OK".
 * RfInit and RfDeInit ignore replies, and RfgetSignal parses a number out of its reply.
 */
package com.cymerio.engineermode.wifi.wifitest;

import com.cymerio.engineermode.utils.ATcommand;
import com.cymerio.engineermode.utils.LogUtil;

public class MtkRfInterface extends RfInterface {
    private static final String TAG = "MtkRfInterface";
    private ATcommand mATcommand = null;

    public MtkRfInterface() {
        mATcommand = new ATcommand();
    }

    /**
     * Synchronized on this object so calls from different threads never interleave on the shared
     * ATcommand; callers here treat a null reply as failure.
     */
    public synchronized String sendAtCommand(String cmd){
        return mATcommand.send(cmd);
    }

    @Override
    public boolean WifiInit() {
        String rspInit=sendAtCommand("AT+BKWLAN=1");
        if(rspInit == null || !rspInit.contains("OK")){
            return false;
        }
        return true;
    }

    @Override
    public boolean WifiDeInit() {
        String rspInit=sendAtCommand("AT+BKWLAN=9");
        if(rspInit == null || !rspInit.contains("OK")){
            LogUtil.e(TAG, "WifiDeInit(AT+BKWLAN=9) fail!");
            return false;
        }
        return true;
    }

    @Override
    public boolean WifiSendCommand(WifiTestChannel ch) {
        // The channel's freq, rate and power are joined with commas after the mode field, e.g.
        // freq 2412, rate 6 and power 15 give "AT+BKWLAN=2,2412,6,15".
        String wifiTxCommand="AT+BKWLAN=2," + ch.freq + "," + ch.rate + "," + ch.power;
        String rsp=sendAtCommand(wifiTxCommand);
        if(rsp == null || !rsp.contains("OK")){
            LogUtil.e(TAG, "wifiSendCommand("+wifiTxCommand+") error!");
            return false;
        }
        return true;
    }

    @Override
    public boolean WifiStopTx(WifiTestChannel ch){
        String rspInit=sendAtCommand("AT+BKWLAN=7");
        if(rspInit == null || !rspInit.contains("OK")){
            LogUtil.e(TAG, "WifiDeInit(AT+BKWLAN=7) fail!");
            return false;
        }
        return true;
    }

    @Override
    public boolean RfInit(){
        // Replies to both commands are discarded, so this always reports true.
        sendAtCommand("AT+BKURC=1");
        sendAtCommand("AT+EFUN=0");

        return true;
    }

    @Override
    public boolean RfDeInit(){

        try {
            sendAtCommand("AT+EFUN=1");
            sendAtCommand("AT+EFUN=3");

            sendAtCommand("AT+BKURC=0");

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public float RfgetSignal() {
        // Starting value, returned unchanged when there is no reply, no "+ERXRSSI:" marker, or
        // parsing throws.
        float siganl = 988f;

        try {
            Thread.sleep(200);
            String rsp = sendAtCommand("AT+ERFTX=7,1,100");

            if(rsp == null) return siganl;

            if(rsp.contains("+ERXRSSI:")){
                // Skips the marker plus one more character, then keeps the text up to the first
                // comma, e.g. "+ERXRSSI: -62,3" gives "-62", read as -62.0.
                String[] rssi = rsp.substring(rsp.indexOf("+ERXRSSI:") + "+ERXRSSI:".length() + 1).split(",");
                if(rssi != null){
                    siganl = Integer.parseInt(rssi[0]);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return siganl;
    }
}
