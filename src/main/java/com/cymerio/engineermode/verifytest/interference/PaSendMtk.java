/*
 * Starts and stops radio transmission on a chosen band and tracks progress through the isOpened
 * and isSending flags. Names containing "wifi" go to worker threads that call WifiUtils, names
 * starting with "DC_3" become AT commands sent on a background thread, and every other name is
 * looked up in a preset table whose PaConfigMtk string is broadcast to an external
 * engineering-mode receiver. That receiver replies with a result broadcast, which
 * mBroadcastReceiver turns into flag changes and the "bandinfo" value under
 * /data/vendor/engineermode. All paths read the shared mCurrentBand, so openBand must set it
 * before any thread, AT reply or result broadcast uses it.
 */
package com.cymerio.engineermode.verifytest.interference;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemProperties;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.VivoTelephonyApiParams;
import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.NetworkUtils;
import com.cymerio.engineermode.utils.PropertiesUtil;
import com.cymerio.engineermode.utils.SystemUtil;
import com.cymerio.engineermode.utils.WifiUtils;

import java.util.HashMap;

/**
 * 非高通平台对外设信号发送处理
 */
public class PaSendMtk extends BasePaSend {

    public static final String TAG = "PaSendMtk";
    private static final String PACKAGE_NAME = "com.mediatek.engineermode";
    /**
     * Start and stop broadcasts name this component explicitly, so they reach only this receiver
     * class in that package.
     */
    private static final String RECEIVER_NAME = "com.mediatek.engineermode.rfdesense.RfDesenseBroadcastReceiver";

    /**
     * Extra key under which openBand places the PaConfigMtk string for the selected band.
     */
    private static final String ARGUMENTS = "argument";
    private static final String ACTION_START_TX = "com.mediatek.engineermode.rfdesenseServiceStart";
    private static final String ACTION_STOP_TX = "com.mediatek.engineermode.rfdesenseServiceStop";
    /**
     * The only action the constructor registers for; every start or stop reply comes back through
     * it.
     */
    private static final String ACTION_RESULT_TX = "com.mediatek.engineermode.rfdesenseServiceResult";

    /**
     * Band names with this prefix bypass the broadcast path and are handled by open5GBand and
     * close5GBand instead.
     */
    private static final String PREFIX_NAME_5G = "DC_3";

    //rfdesense输出返回消息宏定义
    private static final int NORMAL_ARGUMENT = 1000;
    /**
     * mBroadcastReceiver reacts to TEST_FINISHED, TEST_STOPPED, TEST_ERROR, TEST_STARTED_OK,
     * TEST_RUNNING and TEST_STATE_NORMAL; any other code, including NORMAL_ARGUMENT and
     * INVALID_ARGUMENT, only clears isSending and is logged.
     */
    private static final int INVALID_ARGUMENT = 1001;
    private static final int TEST_RUNNING = 1002;
    private static final int TEST_STATE_NORMAL = 1003;
    private static final int TEST_FINISHED = 2000;
    private static final int TEST_STARTED_OK = 2001;
    private static final int TEST_ERROR = 2002;
    private static final int TEST_STOPPED = 2003;

    private Context mContext;
    /**
     * Written only by openBand; closeBand's 5G branch tests this field rather than its own
     * argument.
     */
    public String mCurrentBand = "";
    /**
     * Keyed by the band name that callers pass to openBand and closeBand.
     */
    private HashMap<String, PaConfigMtk> mRfdesenseDefaultData = new HashMap<>();
    private static PaSendMtk mInstance = null;
    private WifiUtils wifiUtils = null;
    /**
     * Both flags are written from the caller's thread, the Wi-Fi worker threads and the broadcast
     * callback.
     */
    public boolean isOpened = false;
    public boolean isSending = false;

    /**
     * Registers the result receiver on the given context as part of construction, so results are
     * handled from the moment the first instance exists.
     */
    private PaSendMtk(Context context) {
        mContext = context;
        wifiUtils = new WifiUtils();
        initDefaultSupportMtkRatData();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_RESULT_TX);
        mContext.registerReceiver(mBroadcastReceiver, filter);
    }


    /**
     * Double-checked creation; the context only matters on the first call, and later calls return
     * the existing instance whatever context they pass.
     */
    public static PaSendMtk getInstance(Context context) {
        if (null == mInstance) {
            synchronized (PaSendMtk.class) {
                if (null == mInstance) {
                    mInstance = new PaSendMtk(context);
                }
            }
        }
        return mInstance;
    }

    /**
     * Writes the global setting and then broadcasts the change so listeners learn that airplane
     * mode is now off.
     */
    private void exitAirplaneMode() {
        Settings.Global.putInt(mContext.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        intent.putExtra("state", "off");
        mContext.sendBroadcast(intent);
    }

    /**
     * 初始化Mtk平台下默认支持的RAT发射配置
     */
    private void initDefaultSupportMtkRatData() {
        //------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------//
        //                      |---------------------------name------------------------|-----------modulation------------|---------------band----------------|---------arfcn---------|-----------------power------------------|-----------expected_rssi--------------|
        //------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------//
        mRfdesenseDefaultData.put("GSM850", new PaConfigMtk("GSM", "850", 190, 5, 60));
        // Each entry's toString becomes the broadcast argument; for example "GSM850" maps to
        // modulation "GSM", band "850", arfcn 190, power 5 and expected rssi 60.
        mRfdesenseDefaultData.put("GSM900", new PaConfigMtk("GSM", "900", 62, 5, 60));
        mRfdesenseDefaultData.put("GSM1800", new PaConfigMtk("GSM", "1800", 700, 0, 60));
        mRfdesenseDefaultData.put("GSM1900", new PaConfigMtk("GSM", "1900", 661, 0, 60));

        mRfdesenseDefaultData.put("BC0", new PaConfigMtk("CDMA(1X)", "BC0", 384, 83, 60));

        mRfdesenseDefaultData.put("TD-SCDMA-B34", new PaConfigMtk("TDSCDMA", "BAND34", 10087, 23, 60));
        mRfdesenseDefaultData.put("TD-SCDMA-B39", new PaConfigMtk("TDSCDMA", "BAND39", 9500, 23, 60));

        mRfdesenseDefaultData.put("W-CDMA-B1", new PaConfigMtk("WCDMA", "BAND1", 9750, 23, 60));
        mRfdesenseDefaultData.put("W-CDMA-B2", new PaConfigMtk("WCDMA", "BAND2", 9400, 23, 60));
        mRfdesenseDefaultData.put("W-CDMA-B5", new PaConfigMtk("WCDMA", "BAND5", 4182, 23, 60));
        mRfdesenseDefaultData.put("W-CDMA-B8", new PaConfigMtk("WCDMA", "BAND8", 2787, 23, 60));

        mRfdesenseDefaultData.put("LTE-B1", new PaConfigMtk("LTE(FDD)", "BAND1", 19500, 24, 60));
        mRfdesenseDefaultData.put("LTE-B2", new PaConfigMtk("LTE(FDD)", "BAND2", 18800, 24, 60));
        mRfdesenseDefaultData.put("LTE-B3", new PaConfigMtk("LTE(FDD)", "BAND3", 17475, 24, 60));
        mRfdesenseDefaultData.put("LTE-B4", new PaConfigMtk("LTE(FDD)", "BAND4", 17325, 24, 60));
        mRfdesenseDefaultData.put("LTE-B5", new PaConfigMtk("LTE(FDD)", "BAND5", 8365, 24, 60));
        mRfdesenseDefaultData.put("LTE-B7", new PaConfigMtk("LTE(FDD)", "BAND7", 25350, 24, 60));
        mRfdesenseDefaultData.put("LTE-B8", new PaConfigMtk("LTE(FDD)", "BAND8", 8975, 24, 60));
        mRfdesenseDefaultData.put("LTE-B28", new PaConfigMtk("LTE(FDD)", "BAND28", 7255, 24, 60));
        mRfdesenseDefaultData.put("LTE-B34", new PaConfigMtk("LTE(TDD)", "BAND34", 20175, 24, 60));
        mRfdesenseDefaultData.put("LTE-B38", new PaConfigMtk("LTE(TDD)", "BAND38", 25950, 24, 60));
        mRfdesenseDefaultData.put("LTE-B39", new PaConfigMtk("LTE(TDD)", "BAND39", 19000, 24, 60));
        mRfdesenseDefaultData.put("LTE-B40", new PaConfigMtk("LTE(TDD)", "BAND40", 23500, 24, 60));
        mRfdesenseDefaultData.put("LTE-B41", new PaConfigMtk("LTE(TDD)", "BAND41", 25930, 24, 60));

        //5G
        mRfdesenseDefaultData.put("DC_3-n41", new PaConfigMtk("NR", "n41", 2593000, 23, 60));
        mRfdesenseDefaultData.put("DC_3-n78", new PaConfigMtk("NR", "n78", 3500000, 23, 60));
    }

    @Override
    public void openBand(String bandName) {
        // Set before branching because WifiBandOpenThread, the AT thread and the result receiver
        // all read this field later.
        mCurrentBand = bandName;
        LogUtil.d(TAG, "openBand bandName = " + mCurrentBand);

        // The case-insensitive Wi-Fi test comes first, so a Wi-Fi name is never treated as a 5G or
        // broadcast band.
        if (bandName.toLowerCase().contains("wifi")) {
            new WifiBandOpenThread().start();
        } else if (mCurrentBand.startsWith(PREFIX_NAME_5G)) {
            isSending = true;
            // open5GBand always returns true once the AT thread has started, so isOpened becomes
            // true before the modem has answered.
            if (open5GBand(mCurrentBand)) {
                isOpened = true;
            }
            isSending = false;
        } else {
            //非5G RAT采用广播开启发射
            PaConfigMtk rfData = mRfdesenseDefaultData.get(bandName);
            LogUtil.d(TAG, "match rfData = " + rfData);
            Intent intent = new Intent();
            intent.setAction(ACTION_START_TX);
            intent.setClassName(PACKAGE_NAME, RECEIVER_NAME);
            intent.putExtra(ARGUMENTS, rfData.toString());
            mContext.sendBroadcast(intent);
            isSending = true;
        }
    }

    @Override
    public void closeBand(String bandName) {
        LogUtil.d(TAG, "closeBand bandName = " + bandName);
        if (bandName.toLowerCase().contains("wifi")) {
            new WifiBandCloseThread().start();
        } else if (mCurrentBand.startsWith(PREFIX_NAME_5G)) {
            isSending = true;
            if (close5GBand(mCurrentBand)) {
                isOpened = false;
            }
            isSending = false;
        } else {
            PaConfigMtk rfData = mRfdesenseDefaultData.get(bandName);
            LogUtil.d(TAG, "match rfData = " + bandName);
            Intent intent = new Intent();
            intent.setAction(ACTION_STOP_TX);
            intent.setClassName(PACKAGE_NAME, RECEIVER_NAME);
            mContext.sendBroadcast(intent);
            // Airplane mode is switched off right after the stop broadcast, whether or not it was
            // on.
            exitAirplaneMode();
            // The flag is then cleared by whichever result broadcast answers the stop request.
            isSending = true;
        }

    }

    @Override
    public boolean isBandOpened() {
        return isOpened;
    }

    @Override
    public boolean isSending() {
        return isSending;
    }

    @Override
    public void setAntenna(int frontId) {
        LogUtil.d(TAG, "setAntenna = " + frontId);
        // The switch runs on its own thread, so this method returns before the property and
        // message have been sent.
        Thread thread = new DpdtSwitchThread(frontId);
        thread.start();
    }

    private class WifiBandOpenThread extends Thread {
        public void run() {
            isSending = true;
            // Records the band as active before emission begins.
            PropertiesUtil.getCommonInstance("/data/vendor/engineermode", "intf_test_band")
                    .writeString("bandinfo", mCurrentBand);
            wifiUtils.initEmitPower();
            try {
                // Waits 500 ms between initEmitPower and emitPower; an interrupt is only printed
                // and the thread carries on.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            boolean ret = wifiUtils.emitPower(mCurrentBand);
            LogUtil.d(TAG, "WifiBandOpenThread ret = " + ret);
            isSending = false;
            // isOpened becomes true even when emitPower returned false; ret is only logged.
            isOpened = true;
        }
    }

    private class WifiBandCloseThread extends Thread {
        public void run() {
            isSending = true;
            // Stops emission, pauses 500 ms, then exits emit mode, mirroring the open sequence in
            // reverse.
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

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_RESULT_TX.equals(action)) {
                // A missing result_id yields -1, which matches no case, so only isSending is
                // cleared.
                int result_id = intent.getIntExtra("result_id", -1);
                String result_info = intent.getStringExtra("result_info");
                String msg = "errorCodeKey = " + result_id + "," + result_info;
                LogUtil.d(TAG, msg);
                // Any result ends the in-flight state, whatever it reports.
                isSending = false;
                switch (result_id) {
                    case TEST_FINISHED:
                    case TEST_STOPPED:
                    case TEST_ERROR:
                        // Finished, stopped and error results all mean nothing is transmitting, so
                        // the recorded band is emptied.
                        PropertiesUtil.getCommonInstance("/data/vendor/engineermode", "intf_test_band")
                                .writeString("bandinfo", "");
                        isOpened = false;
                        break;
                    case TEST_STARTED_OK:
                    case TEST_RUNNING:
                        // Started or running results re-record mCurrentBand, so the property
                        // follows the receiver's view of the test.
                        PropertiesUtil.getCommonInstance("/data/vendor/engineermode", "intf_test_band")
                                .writeString("bandinfo", mCurrentBand);
                        isOpened = true;
                        break;
                    case TEST_STATE_NORMAL:
                        LogUtil.d(TAG, "TEST_STATE_NORMAL");
                        break;
                }
            }
        }

    };

    private boolean open5GBand(String bandName) {
        // Only the two exact names send a command; any other "DC_3" name sends nothing but still
        // reports success.
        if ("DC_3-n41".equals(bandName)) {
            //------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------//
            //                                                    |---mode-|---type---|--cellidx-|---Band---|----ULADC---|---DLADC---|-CondId--|--Power--|--RB--|--RB-Offset--|--Operate--|--ForceIdx---|
            //------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------//
            sendATcommand("AT+EGMC=1,\"NrAntSwAging\",2,41,50000,2595000,0,270,2,1,23,1,1,0");
        } else if ("DC_3-n78".equals(bandName)) {
            //------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------//
            //                                                    |---mode-|---type---|--cellidx-|---Band---|----ULADC---|---DLADC---|-CondId--|--Power--|--RB--|--RB-Offset--|--Operate--|--ForceIdx---|
            //------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------//
            sendATcommand("AT+EGMC=1,\"NrAntSwAging\",2,78,50000,3549990,0,270,2,1,23,1,1,0");
        }
        return true;
    }

    private boolean close5GBand(String bandName) {
        // One stop command serves every 5G band, and the band record is emptied at once instead of
        // waiting for the modem's reply.
        String cmd = "AT+EGMC=0,\"NrFetchTxPwr\"";
        sendATcommand(cmd);
        PropertiesUtil.getCommonInstance("/data/vendor/engineermode", "intf_test_band")
                .writeString("bandinfo", "");
        return true;
    }

    private boolean sendATcommand(String command) {
        LogUtil.d(TAG, "ATcommand:" + command);
        Thread thread = new Thread() {
            public void run() {
                // The property holds a 1-based phone id with default 1; a value of 2 on a two-slot
                // device gives 1, while 0 or anything above the phone count gives -1.
                int phoneId = SystemProperties.getInt(NetworkUtils.DEFAULT_DATA_PHONE_ID_PROPERTY, 1) - 1;
                if (phoneId < 0 || phoneId >= TelephonyManager.getDefault().getPhoneCount()) {
                    phoneId = -1;
                }
                // The second element is the response prefix expected back from the modem for these
                // commands.
                String[] cmd = new String[]{command, "+EGMC:"};
                VivoTelephonyApiParams ret = NetworkUtils.getInstance(mContext).sendAtCommand(phoneId, cmd);
                if (null != ret) {
                    // Success is judged only by a non-null "response" entry; its content is
                    // logged, not parsed.
                    Object result = ret.getAsObject("response");
                    if (null != result) {
                        // Runs for every non-null response except the stop command's, whose band
                        // close5GBand already cleared.
                        if (!command.startsWith("AT+EGMC=0")) {
                            PropertiesUtil.getCommonInstance("/data/vendor/engineermode", "intf_test_band")
                                    .writeString("bandinfo", mCurrentBand);
                        }
                        LogUtil.d(TAG, command + " OK : " + result);
                    } else {
                        LogUtil.d(TAG, command + " ERROR");
                    }
                } else {
                    LogUtil.d(TAG, command + " ERROR");
                }
            }
        };

        thread.start();
        // Returns as soon as the thread starts, so callers never see the modem's answer.
        return true;
    }

    private class DpdtSwitchThread extends Thread {
        private int frontId = 0;

        public DpdtSwitchThread(int frontId) {
            this.frontId = frontId;
        }

        public void run() {
            String dpdtStatus = null;
            // frontId 0 sets the property to "up" and sends "dpdt 6", 1 sets "down" and sends
            // "dpdt 7", and any other value only logs a null status.
            if (frontId == 0) {
                SystemUtil.setSystemProperty("persist.sys.rfdpdt", "up");
                dpdtStatus = AppFeature.sendMessage("dpdt 6");
            } else if (frontId == 1) {
                SystemUtil.setSystemProperty("persist.sys.rfdpdt", "down");
                dpdtStatus = AppFeature.sendMessage("dpdt 7");
            }
            LogUtil.d(TAG, "dpdtStatus = " + dpdtStatus);
        }
    }
}
