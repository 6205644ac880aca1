/*
 * Runs RF tests by sending text commands through AppFeature.sendMessage and reading one value from
 * system properties. WifiSendCommand and WifiStopTx build their command from a WifiTestChannel,
 * using a longer flag set on the SM8250 platform that adds the phy index, a mode flag from
 * getTestMode and fixed address flags from getTestMacAddress. A reply counts as success when it is
 * non-null and does not contain "error". RfDeInit only sets a system property, and RfgetSignal
 * decodes a hex property into a float.
 */
package com.cymerio.engineermode.wifi.wifitest;

import android.os.SystemProperties;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.utils.LogUtil;

import java.math.BigInteger;

public class QcomRfInterface extends RfInterface {
    private static final String TAG = "QcomRfInterface";

    @Override
    public boolean WifiInit() {
        String rsp = AppFeature.sendMessage("wifi_init");
        if (rsp == null || rsp.contains("error")) {
            LogUtil.e(TAG, "WifiInit error!");
            return false;
        }
        return true;
    }

    @Override
    public boolean WifiDeInit() {
        return true;
    }

    @Override
    public boolean WifiSendCommand(WifiTestChannel wifiTestChannel) {
        String wifiTxCommand = "emit myftm";
        // On SM8250 the command also carries -J, -I with the phy and the address flags, and ends
        // with -t 3; elsewhere wlanMode goes to -M directly with no range mapping.
        if (AppFeature.getPlatform().equals("SM8250")) {
            wifiTxCommand += " -J -I " + wifiTestChannel.phy;
            wifiTxCommand += getTestMode(wifiTestChannel.wlanMode);
            wifiTxCommand += " -r " + wifiTestChannel.rate;
            wifiTxCommand += " -f " + wifiTestChannel.freq;
            wifiTxCommand += " -c 0 -p " + wifiTestChannel.power;
            wifiTxCommand += " -a " + wifiTestChannel.antenna;
            wifiTxCommand += getTestMacAddress(wifiTestChannel.phy);
            wifiTxCommand += " -t 3";
        } else {
            wifiTxCommand += " -M " + wifiTestChannel.wlanMode;
            wifiTxCommand += " -a " + wifiTestChannel.antenna;
            wifiTxCommand += " -r " + wifiTestChannel.rate;
            wifiTxCommand += " -c 0 -p " + wifiTestChannel.power;
            wifiTxCommand += " -f " + wifiTestChannel.freq + " -t 3";
        }
        String rsp = AppFeature.sendMessage(wifiTxCommand);
        if (rsp == null || rsp.contains("error")) {
            LogUtil.e(TAG, "wifiSendCommand(" + wifiTxCommand + ") error!");
            return false;
        }
        return true;
    }

    @Override
    public boolean WifiStopTx(WifiTestChannel wifiTestChannel) {
        // Outside SM8250 the bare "emit_stop" is sent; on SM8250 the parameters used to start are
        // repeated with -t 0 in place of -t 3.
        String wifiTxCommand = "emit_stop";
        if (AppFeature.getPlatform().equals("SM8250")) {
            wifiTxCommand += " myftm -J -I " + wifiTestChannel.phy;
            wifiTxCommand += getTestMode(wifiTestChannel.wlanMode);
            wifiTxCommand += " -r " + wifiTestChannel.rate;
            wifiTxCommand += " -f " + wifiTestChannel.freq;
            wifiTxCommand += " -c 0 -p " + wifiTestChannel.power;
            wifiTxCommand += " -a " + wifiTestChannel.antenna;
            wifiTxCommand += getTestMacAddress(wifiTestChannel.phy);
            wifiTxCommand += " -t 0";
        }
        String rsp = AppFeature.sendMessage(wifiTxCommand);
        if (rsp == null || rsp.contains("error")) {
            LogUtil.e(TAG, "WifiStopTx(" + wifiTxCommand + ") error!");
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
        SystemProperties.set("sys.wifi.test","StopRxM");
        return true;
    }

    @Override
    public float RfgetSignal() {
        float siganl = 987f;
        // The value is hex text with an optional leading "0x", scaled down by ten, e.g. "0x1F4"
        // becomes "1F4", then 500, then 50.0; an empty or non-hex value makes BigInteger throw,
        // and 987 is returned.
        String rxagcStr = SystemProperties.get("persist.sys.rxagc", "");
        if(rxagcStr == null) return siganl;
        if(rxagcStr.contains("0x")){
            rxagcStr = rxagcStr.substring(2);
        }

        try {
            BigInteger bigInteger = new BigInteger(rxagcStr, 16);
            // intValue keeps only the low 32 bits, so wider hex values wrap.
            siganl = (float) (bigInteger.intValue()/10f);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return siganl;
    }

    private String getTestMacAddress(int phy) {
        // phy 0 gets one fixed set of -X, -Y and -N addresses; every other phy value gets the
        // other set.
        String testMacAddress = " -X 00:03:7F:44:55:69 -Y 00:03:7F:44:55:68 -N 00:03:7F:44:55:70";
        if (phy == 0) {
            testMacAddress = " -X 00:03:7F:44:55:72 -Y 00:03:7F:44:55:71 -N 00:03:7F:44:55:73";
        }
        return testMacAddress;
    }

    private String getTestMode(int wlanMode) {
        // Modes 0 to 8 pass straight through as -M; any other value, negatives included, becomes a
        // --rateBw value one lower, e.g. 10 gives --rateBw 9.
        if (wlanMode >= 0 && wlanMode <= 8) {
            return " -M " + wlanMode;
        }
        return " --gI 2 --nss 1 --rateBw " + (wlanMode - 1);
    }
}
