/*
 * Runs radio transmit tests for interference checks. openBand and closeBand route each request by
 * band name: any name containing "wifi" goes to WifiUtils, and every other name goes to AT command
 * sequences chosen by name prefix. Each request runs on a new background thread. That thread holds
 * isSending true while it works and then updates isOpened, so callers poll isBandOpened and
 * isSending instead of waiting. openBand stores the band in mCurrentBand, and the open and close
 * threads later read it. A successful open records the band under "bandinfo" in a properties
 * store, and a cellular close writes an empty string there.
 */
package com.cymerio.engineermode.verifytest.interference;

import android.content.Context;

import com.cymerio.engineermode.utils.ATcommand;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.PropertiesUtil;
import com.cymerio.engineermode.utils.SystemUtil;
import com.cymerio.engineermode.utils.WifiUtils;

public class PaSendSamsung extends BasePaSend {
    private static final String TAG = "PaSendSamsung";
    /**
     * Created on the first getInstance call and reused after that, so only the first caller's
     * Context is kept.
     */
    private static PaSendSamsung mInstance = null;
    /**
     * Set true by the open threads and false by the close threads. Worker threads write these
     * fields, and the public getters read them.
     */
    public boolean isOpened = false;
    public boolean isSending = false;
    /**
     * Only openBand assigns this. PaCloseThread reads it rather than the name passed to closeBand,
     * so a cellular close always stops the band that was last opened.
     */
    public String mCurrentBand = "";
    private Context mContext;

    /**
     * The worker threads test these prefixes with startsWith in the order CDMA, LTE, TDS, WCDMA,
     * GSM, 5G, and the first match wins. For example, "LTE-B3" matches PREFIX_NAME_LTE and
     * "GSM1800" matches PREFIX_NAME_GSM.
     */
    private static final String PREFIX_NAME_CDMA = "BC";
    private static final String PREFIX_NAME_LTE = "LTE-B";
    private static final String PREFIX_NAME_TDS = "TD-SCDMA-B";
    private static final String PREFIX_NAME_WCDMA = "W-CDMA-B";
    private static final String PREFIX_NAME_GSM = "GSM";
    private static final String PREFIX_NAME_5G = "DC_3";

    private WifiUtils wifiUtils = null;

    private PaSendSamsung(Context context) {
        mContext = context;
        wifiUtils = new WifiUtils();
    }

    /**
     * Double-checked creation. The outer null test skips locking once the instance exists, and the
     * inner test stops two threads that both saw null from each creating one.
     */
    public static PaSendSamsung getInstance(Context context) {
        if (mInstance == null) {
            synchronized (PaSendMtk.class) {
                if (mInstance == null) {
                    mInstance = new PaSendSamsung(context);
                }
            }
        }
        return mInstance;
    }

    /**
     * The argument is only logged and checked, case-insensitively, for "wifi". The cellular path
     * works from mCurrentBand. The method returns before the thread finishes.
     */
    public void closeBand(String string) {
        LogUtil.d(TAG, "closeBand  =  " + string);
        if (string.toLowerCase().contains("wifi")) {
            new WifiBandCloseThread().start();
        } else {
            new PaCloseThread().start();
        }
    }

    public boolean isBandOpened() {
        return isOpened;
    }

    public boolean isSending() {
        return isSending;
    }

    /**
     * mCurrentBand is assigned before the thread starts, so run() sees the new name. The method
     * returns at once; poll isSending to learn when the sequence is done.
     */
    public void openBand(String bandName) {
        LogUtil.d(TAG, "openBand  = " + bandName);
        mCurrentBand = bandName;
        if (bandName.toLowerCase().contains("wifi")) {
            new WifiBandOpenThread().start();
        } else {
            new PaOpenThread().start();
        }
    }

    /**
     * Returns true only for a non-null reply containing "OK". The open and close helpers ignore
     * this result, so their return values never depend on what the modem replies.
     */
    private boolean sendATcommand(String cmd) {
        String atResult = new ATcommand().send(cmd);
        LogUtil.d(TAG, "ATcommand:" + cmd + ">" + atResult);
        return atResult != null && atResult.contains("OK");
    }

    /**
     * Index 0 stores "up" and applies mode 0, and index 1 stores "down" and applies mode 1. Any
     * other index is only logged and changes nothing. The result of setAntentMode is discarded.
     */
    public void setAntenna(int idx) {
        LogUtil.d(TAG, "setAntenna  = " + idx);
        if (idx == 0) {
            SystemUtil.setSystemProperty("persist.sys.rfdpdt", "up");
            setAntentMode(0);
        } else if (idx == 1) {
            SystemUtil.setSystemProperty("persist.sys.rfdpdt", "down");
            setAntentMode(1);
        } else {
            LogUtil.e(TAG, "error dpdt status");
        }
    }

    // Applies the antenna switch mode to every RAT index 0..4; true if any succeeded.
    private boolean setAntentMode(int mode) {
        boolean antentMode = false;
        // Sends five commands, for indexes 0 through 4. A failed reply does not stop the loop.
        for (int rat_number = 0; rat_number <= 4; rat_number++) {
            String cm = "AT+ANTSWSEL_REBOOT=" + rat_number + "," + mode;
            String atResult = new ATcommand().send(cm);
            LogUtil.d(TAG, "ATcommand:" + cm + ">" + atResult);
            if (atResult != null){
                if (atResult.contains("OK")){
                    antentMode = true;
                }
            }
        }
       return antentMode;
    }

    /**
     * Only "BC0" is handled. It sends three commands 500 ms apart. Any other "BC" name returns
     * false, so PaOpenThread leaves isOpened as it was.
     */
    private boolean openCdmaBand(String bandMode) throws InterruptedException {
        if ("BC0".equals(bandMode)) {
            sendATcommand("AT+CDMATMSTART");
            Thread.sleep(500);
            sendATcommand("AT+CTXPERSTART=0,384");
            Thread.sleep(500);
            sendATcommand("AT+CSETPOWER=240");
            return true;
        }
        return false;
    }

    private boolean openLteBand(String bandMode) throws InterruptedException {
        // Removes the "LTE-B" prefix to get the band number; for example, "LTE-B41" becomes "41"
        // and the command is "AT+LRFFINALSTART=1,41". The start and mode commands go out before
        // the name is checked. An unlisted name such as "LTE-B66" still gets them, is logged as
        // unsupported, and the method still returns true.
        String band = bandMode.substring(PREFIX_NAME_LTE.length());
        sendATcommand("AT+LRFFINALSTART=1," + band);
        Thread.sleep(500);
        sendATcommand("AT+LMODETEST");
        Thread.sleep(500);
        if ("LTE-B1".equals(bandMode)) {
            sendATcommand("AT+LTXSENDREQ=0,2,1935000,1,0,0,2,1,23");
        } else if ("LTE-B2".equals(bandMode)) {
            sendATcommand("AT+LTXSENDREQ=0,2,1880000,1,0,0,2,1,23");
        } else if ("LTE-B3".equals(bandMode)) {
            sendATcommand("AT+LTXSENDREQ=0,2,1741200,1,0,0,2,1,23");
        } else if ("LTE-B4".equals(bandMode)) {
            sendATcommand("AT+LTXSENDREQ=0,2,1745000,1,0,0,2,1,23");
        } else if ("LTE-B5".equals(bandMode)) {
            sendATcommand("AT+LTXSENDREQ=0,2,835200,1,0,0,2,1,23");
        } else if ("LTE-B7".equals(bandMode)) {
            sendATcommand("AT+LTXSENDREQ=0,2,2566000,1,0,0,2,1,23");
        } else if ("LTE-B8".equals(bandMode)) {
            sendATcommand("AT+LTXSENDREQ=0,2,910000,1,0,0,2,1,23");
        } else if ("LTE-B12".equals(bandMode)) {
            sendATcommand("AT+LTXSENDREQ=0,2,707500,1,0,0,2,1,23");
        } else if ("LTE-B20".equals(bandMode)) {
            sendATcommand("AT+LTXSENDREQ=0,2,847000,1,0,0,2,1,23");
        } else if ("LTE-B26".equals(bandMode)) {
            sendATcommand("AT+LTXSENDREQ=0,2,831500,1,0,0,2,1,23");
        } else if ("LTE-B34".equals(bandMode)) {
            sendATcommand("AT+LTXSENDREQ=0,2,2017500,1,0,0,2,1,23");
        } else if ("LTE-B38".equals(bandMode)) {
            sendATcommand("AT+LTXSENDREQ=0,2,2595000,1,0,0,2,1,23");
        } else if ("LTE-B39".equals(bandMode)) {
            sendATcommand("AT+LTXSENDREQ=0,2,1900000,1,0,0,2,1,23");
        } else if ("LTE-B40".equals(bandMode)) {
            sendATcommand("AT+LTXSENDREQ=0,2,2350000,1,0,0,2,1,23");
        } else if ("LTE-B41".equals(bandMode)) {
            sendATcommand("AT+LTXSENDREQ=0,2,2596000,1,0,0,2,1,23");
        } else {
            LogUtil.d(TAG, "unsupport " + bandMode);
        }
        return true;
    }

    /**
     * The start and power commands are sent for every TD-SCDMA name. The sync and transmit
     * commands are sent only for B34 or B39. The method always returns true.
     */
    private boolean openTdsBand(String bandMode) throws InterruptedException {
        sendATcommand("AT+TDSCDMAFINALSTART");
        Thread.sleep(500);
        if ("TD-SCDMA-B34".equals(bandMode)) {
            sendATcommand("AT+TDLFINALCELLSYNC=10081");
            Thread.sleep(500);
            sendATcommand("AT+TTXPERSTART=10081");

        } else if ("TD-SCDMA-B39".equals(bandMode)){
            sendATcommand("AT+TDLFINALCELLSYNC=9500");
            Thread.sleep(500);
            sendATcommand("AT+TTXPERSTART=9500");
        }
        Thread.sleep(500);
        sendATcommand("AT+TSETTXPOWER=230");
        return true;
    }

    /**
     * Same shape as the TD-SCDMA path: start, then a sync and transmit pair for B1, B2, B5 or B8
     * only, then the power command. The method always returns true.
     */
    private boolean openWcdmaBand(String bandMode) throws InterruptedException {
        sendATcommand("AT+HSPATMSTART");
        Thread.sleep(500);
        if ("W-CDMA-B1".equals(bandMode)) {
            sendATcommand("AT+HDLSYNC=10700");
            Thread.sleep(500);
            sendATcommand("AT+HTXPERSTART=9750");
        } else if ("W-CDMA-B2".equals(bandMode)) {
            sendATcommand("AT+HDLSYNC=9800");
            Thread.sleep(500);
            sendATcommand("AT+HTXPERSTART=9400");
        } else if ("W-CDMA-B5".equals(bandMode)) {
            sendATcommand("AT+HDLSYNC=4400");
            Thread.sleep(500);
            sendATcommand("AT+HTXPERSTART=4175");
        } else if ("W-CDMA-B8".equals(bandMode)) {
            sendATcommand("AT+HDLSYNC=3013");
            Thread.sleep(500);
            sendATcommand("AT+HTXPERSTART=2788");
        }
        Thread.sleep(500);
        sendATcommand("AT+HSETMAXPOWER=230");
        return true;
    }

    /**
     * The stop and test-start commands go out before the name is checked. Only the four listed
     * names send a transmit command. The method always returns true.
     */
    private boolean openGsmBand(String bandMode) throws InterruptedException {
        sendATcommand("AT+HNSSTOP");
        Thread.sleep(500);
        sendATcommand("AT+TESTSTR");
        Thread.sleep(500);
        if ("GSM850".equals(bandMode)) {
            sendATcommand("AT+TXCODE=3,1,189,0,1");
        }else if ("GSM900".equals(bandMode)) {
            sendATcommand("AT+TXCODE=0,1,62,0,1");
        }else if ("GSM1800".equals(bandMode)) {
            sendATcommand("AT+TXCODE=1,1,698,0,1");
        }else if ("GSM1900".equals(bandMode)) {
            sendATcommand("AT+TXCODE=2,1,661,0,1");
        }
        return true;
    }

    /**
     * Only "DC_3-n41" and "DC_3-n78" send commands. Any other "DC_3" name sends nothing but still
     * returns true, so isOpened becomes true.
     */
    private boolean open5GBand(String bandMode) throws InterruptedException {
        if ("DC_3-n41".equals(bandMode)) {
            sendATcommand("AT+NRFFINALSTART=41");
            Thread.sleep(500);
            sendATcommand("AT+NTXSENDREQ=0,2595000,7,1,1,1,2,0,23");
            Thread.sleep(500);
            sendATcommand("AT+NTXPOWERTEST=0,2595000,7,1,1,1,2,0,23,0");
        } else if ("DC_3-n78".equals(bandMode)) {
            sendATcommand("AT+NRFFINALSTART=78");
            Thread.sleep(500);
            sendATcommand("AT+NTXSENDREQ=0,3549990,7,1,1,1,2,0,23");
            Thread.sleep(500);
            sendATcommand("AT+NTXPOWERTEST=0,3549990,7,1,1,1,2,0,23,0");
        }
        return true;
    }

    /**
     * Each close helper sends its end command, ignores the reply and returns true. Once a prefix
     * matches, PaCloseThread always clears isOpened.
     */
    private boolean closeCdmaBand(String str) {
        sendATcommand("AT+CDMATMEND");
        return true;
    }

    private boolean closeLteBand(String str) {
        sendATcommand("AT+LRFFINALFINISH");
        return true;
    }

    private boolean closeTdsBand(String bandMode) {
        sendATcommand("AT+TDSCDMAFINALEND");
        return true;
    }

    private boolean closeWcdmaBand(String bandMode) {
        sendATcommand("AT+HSPATMEND");
        return true;
    }

    /**
     * If the pause is interrupted, the exception is printed and the end command is still sent.
     */
    private boolean closeGsmBand(String str) {
        sendATcommand("AT+TESTRESET");
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        sendATcommand("AT+TESTEND");
        return true;
    }

    private boolean close5GBand(String str) {
        sendATcommand("AT+NRFFINALFINISH");
        return true;
    }

    private class PaOpenThread extends Thread {
        private PaOpenThread() {
        }

        public void run() {
            isSending = true;
            try {
                // isOpened is not reset first. If no prefix matches, or the CDMA helper returns
                // false, it keeps its earlier value.
                if (mCurrentBand.startsWith(PREFIX_NAME_CDMA)) {
                    if (openCdmaBand(mCurrentBand)) {
                        isOpened = true;
                    }
                } else if (mCurrentBand.startsWith(PREFIX_NAME_LTE)) {
                    if (openLteBand(mCurrentBand)) {
                        isOpened = true;
                    }
                } else if (mCurrentBand.startsWith(PREFIX_NAME_TDS)) {
                    if (openTdsBand(mCurrentBand)) {
                        isOpened = true;
                    }
                } else if (mCurrentBand.startsWith(PREFIX_NAME_WCDMA)) {
                    if (openWcdmaBand(mCurrentBand)) {
                        isOpened = true;
                    }
                } else if (mCurrentBand.startsWith(PREFIX_NAME_GSM)) {
                    if (openGsmBand(mCurrentBand)) {
                        isOpened = true;
                    }
                } else if (mCurrentBand.startsWith(PREFIX_NAME_5G)) {
                    if (open5GBand(mCurrentBand)) {
                        isOpened = true;
                    }
                }
                // This depends on isOpened, which may still be true from an earlier open. In that
                // case the band name is recorded even though this run opened nothing.
                if (isOpened) {
                    PropertiesUtil.getCommonInstance("/data/vendor/engineermode", "intf_test_band").writeString("bandinfo", mCurrentBand);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            isSending = false;
        }
    }

    private class PaCloseThread extends Thread {
        private PaCloseThread() {
        }

        public void run() {
            isSending = true;
            if (mCurrentBand.startsWith(PREFIX_NAME_CDMA)) {
                if (closeCdmaBand(mCurrentBand)) {
                    isOpened = false;
                }
            } else if (mCurrentBand.startsWith(PREFIX_NAME_LTE)) {
                if (closeLteBand(mCurrentBand)) {
                    isOpened = false;
                }
            } else if (mCurrentBand.startsWith(PREFIX_NAME_TDS)) {
                if (closeTdsBand(mCurrentBand)) {
                    isOpened = false;
                }
            } else if (mCurrentBand.startsWith(PREFIX_NAME_WCDMA)) {
                if (closeWcdmaBand(mCurrentBand)) {
                    isOpened = false;
                }
            } else if (mCurrentBand.startsWith(PREFIX_NAME_GSM)) {
                if (closeGsmBand(mCurrentBand)) {
                    isOpened = false;
                }
            } else if (mCurrentBand.startsWith(PREFIX_NAME_5G)) {
                if (close5GBand(mCurrentBand)) {
                    isOpened = false;
                }
            }
            // If no prefix matched and isOpened was already false, the record is still emptied.
            if (!isOpened) {
                PropertiesUtil.getCommonInstance("/data/vendor/engineermode", "intf_test_band").writeString("bandinfo", "");
            }
            isSending = false;
        }
    }

    private class WifiBandCloseThread extends Thread {
        private WifiBandCloseThread() {
        }

        @Override
        public void run() {
            isSending = true;
            // The stop and exit calls are spaced 500 ms apart, and an interrupt only shortens the
            // pause. Both flags are cleared whatever WifiUtils does. The "bandinfo" record is not
            // cleared on this path.
            wifiUtils.stopEmitPower();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            wifiUtils.exitEmitPower();
            isSending = false;
            isOpened = false;
        }
    }

    private class WifiBandOpenThread extends Thread {
        private WifiBandOpenThread() {
        }

        @Override
        public void run() {
            isSending = true;
            // The band is recorded before emission starts. isOpened is set true even when
            // emitPower returns false; the return value is only logged.
            PropertiesUtil.getCommonInstance("/data/vendor/engineermode", "intf_test_band").writeString("bandinfo", mCurrentBand);
            wifiUtils.initEmitPower();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            boolean ret = wifiUtils.emitPower(mCurrentBand);
            LogUtil.d(TAG, "WifiBandOpenThread ret = " + ret);
            isSending = false;
            isOpened = true;
        }
    }

}
