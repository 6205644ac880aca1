/*
 * Runs a channel-by-channel Wi-Fi transmit test that is paced by a received signal level. The
 * launching intent supplies a downlink channel and an expected power. onCreate loads the channel
 * list and test settings from XML, picks an RF interface by platform, and starts two threads that
 * share the volatile flag mIsCondition. RxagcThread polls the signal and raises the flag once
 * readings stay at or above the expected power long enough. WifiTestThread waits on that flag
 * before each enabled channel's transmit and again before stopping it, and reports results through
 * WifiHandler on the UI thread; onDestroy ends both threads.
 */
package com.cymerio.engineermode.wifi.wifitest;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.ScreenManagerUtil;
import com.cymerio.engineermode.wifi.QrCode.QrCodeParameters;

import java.util.List;

/**
 * 多频点指导WIFI入网测试
 */

public class WifiCouplingTestActivity extends Activity {
    private static final String TAG = "WifiCouplingTest:";

    /**
     * Message codes for WifiHandler; WIFI_CHANNEL_TEST_FAIL and WIFI_CHANNEL_TEST_SUCCESS are also
     * written into a channel's state field, so the adapter sees these same values.
     */
    private static final int WIFI_TEST_SUCCESS = 1;
    private static final int WIFI_INIT_FAIL = -3;
    private static final int WIFI_CLOSE_FAIL = -2;
    private static final int WIFI_CHANNEL_TEST_FAIL = -1;
    private static final int WIFI_CHANNEL_TEST_SUCCESS = 0;
    private static final int UPDATE_RXAGC = 2;
    // RfgetSignal's fallback when there is no reading (988, 987 on QCOM), not a signal.
    private static final float NO_SIGNAL = 987f;

    private WifiTestAdapter wifiTestAdapter;
    private WifiTestUtil mWifiTestUtil;
    private ListView wifiListView;
    private List<WifiTestChannel> mWifiTestChannelList = null;
    private WifiHandler mWifiHandler = new WifiHandler();
    private Thread mWifiTestThread = null;
    private Thread mRxagcThread = null;
    /**
     * Cleared in onDestroy to end RxagcThread's polling loop.
     */
    private boolean isRxagcRunning = true;
    private RfInterface mRfInterface = null;
    private int mDlchannel;
    /**
     * Holds a tenth of the second "init" value and is the lower bound that RxagcThread compares
     * each signal reading against.
     */
    private int mExpectedPowerValue;
    /**
     * Set by RxagcThread and reset by waitForCondition on the test thread; volatile so each thread
     * sees the other's write.
     */
    private volatile boolean mIsCondition;

    private ProgressDialog progressDialog;
    private TextView mWifiRxagcTv;
    private TextView mWifiDlchannelTv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_coupling_test);
        setTitle(getString(R.string.wifi_coupling_test_title));
        // Must run before initView, which shows mDlchannel in its label.
        parseParms(getIntent());
        ScreenManagerUtil.wakeup(this);
        ScreenManagerUtil.disableKeyguard(this, false);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initView();
        startTest();
    }

    /**
     * A later "init" intent changes mExpectedPowerValue for the running RxagcThread, but the
     * channel label set in initView keeps the old value.
     */
    public void onNewIntent(Intent intent) {
        LogUtil.d(TAG, "onNewIntent:" + intent);
        parseParms(intent);
    }

    private void parseParms(Intent intent) {
        if (null == intent) {
            return;
        }

        // "stop" wins over "init" when both extras are present.
        if (intent.hasExtra("stop")) {
            finish();
        } else if (intent.hasExtra("init")) {
            stopAtcidSocket();
            try {
                String parmsStr = intent.getStringExtra("init");
                LogUtil.d(TAG, "parms:" + parmsStr);
                String[] parmsStrs = parmsStr.split(",");
                // Example: "36,-655" gives mDlchannel 36 and expected power -65, since integer
                // division truncates toward zero; any other field count leaves both values
                // unchanged, and a bad second number leaves mDlchannel already updated.
                if (null != parmsStrs && parmsStrs.length == 2) {
                    mDlchannel = Integer.parseInt(parmsStrs[0]);
                    mExpectedPowerValue = Integer.parseInt(parmsStrs[1]) / 10;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Closes the QR-code parameter source and stops AtcidSocketService before the new test
     * parameters are taken.
     */
    private void stopAtcidSocket() {
        QrCodeParameters.close();
        Intent intent = new Intent();
        intent.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.wifi.AtcidSocketService");
        stopService(intent);
    }

    /**
     * Reboots only when the diag command to exit FTM does not answer "error"; otherwise it just
     * logs.
     */
    private void reboot() {
        if (!"error".equals(AppFeature.sendMessage("diag_socket_log ExitFTM"))) {
            LogUtil.d(TAG, "reboot.");
            PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
            powerManager.reboot("wifi-self");
        } else {
            LogUtil.d(TAG, "diag_socket_log ExitFTM error!");
        }
    }

    private void initView() {
        mWifiRxagcTv = (TextView) findViewById(R.id.wifi_rxagc);
        mWifiDlchannelTv = (TextView) findViewById(R.id.wifi_dlchannel);
        wifiListView = (ListView) findViewById(R.id.wifi_channel_lv);
        mWifiDlchannelTv.setText(getString(R.string.wifi_dlchannel_title) + mDlchannel);
        mWifiTestUtil = new WifiTestUtil();
        // A null list means the XML failed to load; the adapter is then never set and startTest
        // stops at its own null check.
        mWifiTestChannelList = mWifiTestUtil.getWifiTestFromXml();
        if (null == mWifiTestChannelList) {
            LogUtil.e(TAG, "getWifiTestFromXml fail");
            Toast.makeText(this, R.string.load_wifi_file_fail, Toast.LENGTH_LONG).show();
            return;
        }
        wifiTestAdapter = new WifiTestAdapter(this, mWifiTestChannelList);
        wifiListView.setAdapter(wifiTestAdapter);
    }

    private void startTest() {
        LogUtil.d(TAG, "start wifi ...");
        if (mWifiTestChannelList == null) {
            LogUtil.d(TAG, "load file fail");
            Toast.makeText(this, R.string.load_wifi_file_fail, Toast.LENGTH_LONG).show();
            return;
        }

        // The spinner is dismissed by WifiHandler on a channel failure or on overall success.
        showLoading();
        if (mWifiTestUtil == null) {
            LogUtil.d(TAG, "load file fail");
            Toast.makeText(this, R.string.load_wifi_file_fail, Toast.LENGTH_LONG).show();
            return;
        }

        WifiTestSetting wifiTestSetting = mWifiTestUtil.getWifiTestSettingForXml();

        if (wifiTestSetting == null) {
            LogUtil.e(TAG, "getWifiTestSettingForXml fail");
            Toast.makeText(this, R.string.load_wifi_file_fail, Toast.LENGTH_LONG).show();
            return;
        }

        // Any solution string other than "MTK" or "QCOM" gets the Samsung interface.
        if (AppFeature.getSolution().equals("MTK")) {
            mRfInterface = new MtkRfInterface();
        } else if (AppFeature.getSolution().equals("QCOM")) {
            mRfInterface = new QcomRfInterface();
        } else {
            mRfInterface = new SamsungRfInterface();
        }

        // The polling thread starts first so it can raise mIsCondition while the test thread is
        // still initialising Wi-Fi.
        mRxagcThread = new RxagcThread(wifiTestSetting.trigger);
        mRxagcThread.start();
        mWifiTestThread = new WifiTestThread(wifiTestSetting.timeout, wifiTestSetting.failCoutinue, wifiTestSetting.reboot);
        mWifiTestThread.start();
    }

    /**
     * Checks the flag every 500 ms until timeout ms pass, clearing it on success so each call
     * needs a fresh trigger; e.g. 5000 gives about ten checks. With persist.sys.wifitest.debug set
     * to "1", a timeout also counts as success. Interruption surfaces as InterruptedException from
     * the sleep.
     */
    private boolean waitForCondition(int timeout) throws Exception {
        long startTime = System.currentTimeMillis();
        LogUtil.e(TAG, "waitForCondition(" + timeout + ")");

        while (System.currentTimeMillis() < startTime + timeout) {
            if (mIsCondition) {
                mIsCondition = false;
                return true;
            }
            Thread.sleep(500);
        }
        LogUtil.e(TAG, "waitForCondition timeout");
        if ("1".equals(SystemProperties.get("persist.sys.wifitest.debug", "0"))) {
            return true;
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Writes the channel list back to XML only when the adapter reports a change to its data.
        if (wifiTestAdapter != null && wifiTestAdapter.isDataUpdate()) {
            if (mWifiTestUtil != null) {
                mWifiTestUtil.saveWifiTestForXml(mWifiTestChannelList);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LogUtil.d(TAG, "onDestroy");
        // Drops queued thread reports so the handler does not touch views after destruction.
        mWifiHandler.removeCallbacksAndMessages(null);
        if (mRfInterface != null) {
            mRfInterface.RfDeInit();
        }
        // Ends the RxagcThread loop, which then calls RfDeInit a second time on its way out.
        isRxagcRunning = false;

        try {
            if (mWifiTestThread != null) {
                mWifiTestThread.interrupt();
                mWifiTestThread = null;
            }
            if (mRxagcThread != null) {
                mRxagcThread.interrupt();
                mRxagcThread = null;
            }
        } catch (Exception e) {
            LogUtil.d(TAG, e.getMessage());
        }
    }

    /**
     * Reuses an existing dialog; hideLoading nulls the field, so the next call builds a new one.
     */
    public void showLoading() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(WifiCouplingTestActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
        progressDialog.setMessage(getString(R.string.wifi_test_loading));
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    public void hideLoading() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private class WifiTestThread extends Thread {
        private int mTimeout;
        private boolean mFailContinue;
        private boolean mReboot;
        /**
         * Cleared by any init, send or stop failure; decides between the success message and the
         * extra wait at the end of run.
         */
        private boolean isWifiTestPass = true;

        public WifiTestThread(int timeout, boolean failContinue, boolean reboot) {
            mTimeout = timeout;
            mFailContinue = failContinue;
            mReboot = reboot;
        }

        public void run() {
            if (null == mWifiTestChannelList) {
                LogUtil.d(TAG, "mWifiTestChannelList null");
                return;
            }

            try {
                Message msg;
                LogUtil.d(TAG, "init wifi ...");
                if (!mRfInterface.WifiInit()) {
                    LogUtil.d(TAG, "WifiInit() fail");
                    isWifiTestPass = false;
                    mWifiHandler.sendEmptyMessage(WIFI_INIT_FAIL);
                    return;
                }

                boolean isCondition;

                for (int i = 0; i < mWifiTestChannelList.size(); i++) {
                    WifiTestChannel wifiTestChannel = mWifiTestChannelList.get(i);

                    if (wifiTestChannel.enable) {

                        // Repeats 5-second waits until the signal condition holds, so the loop
                        // ends only on a trigger or an interrupt; an interrupt here goes to the
                        // outer catch, which returns without WifiDeInit.
                        while (!waitForCondition(5000)) {}

                        // 防止等待时用户切换开关
                        if (!wifiTestChannel.enable) {
                            continue;
                        }

                        // Each channel gets two reports under index i, one after the send and one
                        // after the stop, and the second overwrites the state set by the first.
                        boolean rsp = mRfInterface.WifiSendCommand(wifiTestChannel);
                        msg = mWifiHandler.obtainMessage();
                        if (!rsp) {
                            LogUtil.d(TAG, "wifiSendCommand(index=" + i + "):fail");
                            isWifiTestPass = false;
                            msg.what = WIFI_CHANNEL_TEST_FAIL;
                            msg.arg1 = i;
                            mWifiHandler.sendMessage(msg);
                        } else {
                            msg.what = WIFI_CHANNEL_TEST_SUCCESS;
                            msg.arg1 = i;
                            mWifiHandler.sendMessage(msg);
                        }

                        try {
                            // Waits up to the configured timeout in seconds; an interrupt here
                            // stops the transmit and shuts Wi-Fi down before returning.
                            isCondition = waitForCondition(mTimeout * 1000);
                        } catch (InterruptedException e) {
                            mRfInterface.WifiStopTx(wifiTestChannel);
                            mRfInterface.WifiDeInit();
                            return;
                        }

                        rsp = mRfInterface.WifiStopTx(wifiTestChannel);
                        msg = mWifiHandler.obtainMessage();
                        if (!rsp) {
                            LogUtil.d(TAG, "wifiStopSendCommand(index=" + i + "):fail");
                            isWifiTestPass = false;
                            msg.what = WIFI_CHANNEL_TEST_FAIL;
                            msg.arg1 = i;
                            mWifiHandler.sendMessage(msg);
                        } else {
                            msg.what = WIFI_CHANNEL_TEST_SUCCESS;
                            msg.arg1 = i;
                            mWifiHandler.sendMessage(msg);
                        }

                        // A channel whose signal condition was not met in time ends the whole
                        // activity unless failCoutinue is set in the settings.
                        if (!isCondition && !mFailContinue) {
                            LogUtil.d(TAG, "isCondition:fail, not continue!!");
                            finish();
                            return;
                        }
                    }
                }
                if (isWifiTestPass) {
                    mWifiHandler.sendEmptyMessage(WIFI_TEST_SUCCESS);
                } else {
                    // On any failure, waits one more timeout instead of reporting success, then
                    // falls through to the optional reboot.
                    sleep(mTimeout * 1000);
                }
                // The reboot happens whether the test passed or failed, as long as the setting
                // asks for it.
                if (mReboot) {
                    reboot();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class RxagcThread extends Thread {
        private int mTriggerCount;

        public RxagcThread(int triggerCount) {
            mTriggerCount = triggerCount;
        }

        public void run() {
            try {
                float mRxagc = 0;
                int triggerIndex = 0;

                // Counts consecutive readings at or above the expected power; a lower reading or a
                // reading of NO_SIGNAL or above resets the count. Example: trigger 3, expected
                // -65, readings -60, -60, -70, -60, -60, -60 give counts 1, 2, 0, 1, 2, 3, so the
                // flag is raised at the sixth. The count keeps growing past the trigger, so the
                // flag is raised again only after a reset.
                mRfInterface.RfInit();
                while (isRxagcRunning) {
                    mRxagc = (float) mRfInterface.RfgetSignal();

                    if (mRxagc < mExpectedPowerValue || mRxagc >= NO_SIGNAL) {
                        triggerIndex = 0;
                        LogUtil.d(TAG, "rxagc:" + mRxagc + "/" + mExpectedPowerValue);
                    } else {
                        if (++triggerIndex == mTriggerCount) {
                            mIsCondition = true;
                            LogUtil.i(TAG, "rxagc:" + mRxagc + "/" + mExpectedPowerValue + " mIsCondition:" + mIsCondition);
                        }
                    }
                    // Every reading, as a Float, goes to the UI about every 100 ms.
                    mWifiHandler.obtainMessage(UPDATE_RXAGC, mRxagc).sendToTarget();
                    sleep(100);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs after the loop ends or an exception escapes it.
            mRfInterface.RfDeInit();
        }
    }

    /**
     * Built during activity construction on the main thread, so it handles the reports from both
     * worker threads there.
     */
    private class WifiHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case WIFI_INIT_FAIL:
                Toast.makeText(WifiCouplingTestActivity.this, R.string.wifi_init_fail, Toast.LENGTH_LONG).show();
                break;

            case WIFI_CLOSE_FAIL:
                Toast.makeText(WifiCouplingTestActivity.this, R.string.wifi_close_fail, Toast.LENGTH_LONG).show();
                break;

            case WIFI_CHANNEL_TEST_FAIL:
                hideLoading();
                LogUtil.d(TAG, "wifi channel test fail:" + msg.arg1);
                // arg1 is the index into mWifiTestChannelList, and the modulo keeps the scroll
                // target below the list's item count.
                mWifiTestChannelList.get(msg.arg1).state = WIFI_CHANNEL_TEST_FAIL;
                wifiListView.smoothScrollToPosition(msg.arg1 % wifiListView.getCount());
                wifiTestAdapter.notifyDataSetChanged();
                break;

            case WIFI_CHANNEL_TEST_SUCCESS:
                mWifiTestChannelList.get(msg.arg1).state = WIFI_CHANNEL_TEST_SUCCESS;
                wifiListView.smoothScrollToPosition(msg.arg1 % wifiListView.getCount());
                wifiTestAdapter.notifyDataSetChanged();
                break;

            case WIFI_TEST_SUCCESS:
                hideLoading();
                LogUtil.d(TAG, "wifi test success");
                Toast.makeText(WifiCouplingTestActivity.this, R.string.wifi_test_success, Toast.LENGTH_LONG).show();
                break;

            case UPDATE_RXAGC:
                // msg.obj is the Float from RxagcThread, shown as, e.g., "-62.0dbm".
                mWifiRxagcTv.setText(getString(R.string.wifi_rxagc_title) + msg.obj + "dbm");
                break;
            }
        }
    }
}
