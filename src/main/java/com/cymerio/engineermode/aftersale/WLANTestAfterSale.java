/*
 * Runs an after-sale Wi-Fi check as a small state machine: mFlag holds the next step, and the
 * Runnable task, reposted on mHandler with a delay, carries it out. The test turns Wi-Fi on if
 * needed, polls about once a second until it is enabled, starts a scan and waits up to
 * WAIT_TIMEOUT_S seconds for results. WifiReceiver handles the results, lists every network found
 * and passes the test when any signal level is at least -80 dBm. A pass is reported through
 * timeout_exit and a failure through the TASK_WIFI_TEST_FAIL step. Progress text builds up in mSb
 * and is shown in mMainView.
 */
package com.cymerio.engineermode.aftersale;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.view.WindowManager;
import android.widget.TextView;

import com.cymerio.engineermode.EngineerTestBase;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;

import java.util.List;

public class WLANTestAfterSale extends Activity {
    public static final String TAG = "WLANTestAfterSale";
    /**
     * Step codes held in mFlag. Each run of task acts on the current code and usually sets the
     * next one before reposting itself.
     */
    private static final int TASK_WIFI_TEST_FAIL       = 0;
    private static final int TASK_WIFI_ENABLE          = 1;
    private static final int TASK_WIFI_ENABLE_WAITING  = 2;
    private static final int TASK_WIFI_SCAN            = 3;
    private static final int TASK_WIFI_SCAN_TIMEOUT    = 4;
    private final int RETRY = 3;

    private WifiManager mWifiManager;
    private boolean mWifiEnabled;
    private TextView mTV;
    WifiReceiver mReceiverWifi = null;
    StringBuilder mSb = new StringBuilder();
    /**
     * Used twice: as the number of one-second polls allowed for enabling Wi-Fi, and as the scan
     * wait in seconds (30 000 ms).
     */
    private final int WAIT_TIMEOUT_S = 30;
    private int mFlag = -1;
    private TextView mMainView;
    private String strEnableWifi = "";
    private String strScanningWifi = "";
    private String strSuccess = "";
    private String strFaild = "";
    private String cannotgetwifiservice = "";
    private String cannotgetwifistate = "";
    private String wifistateunknown = "";
    /**
     * Set only by WifiReceiver when a strong enough network is seen. Once it is true, later scan
     * broadcasts are ignored and timeout_exit reports a pass.
     */
    private boolean mTestResult = false;
    /**
     * Static, so it is shared by all instances; onCreate resets it to 0 before the first poll.
     */
    static int mCount = 0;
    List<ScanResult> mWifiList;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.wifi_after_sale);
        //Show the test over the lock screen
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        mTV = (TextView)findViewById(R.id.test);
        mMainView = (TextView) findViewById(R.id.testinfo);
        mMainView.setMovementMethod(ScrollingMovementMethod.getInstance());

        mFlag = -1;
        mCount = 0;

        strEnableWifi =  getString(R.string.wifi_enable_wifi).toString();
        strScanningWifi =  getString(R.string.wifi_scanning_wifi).toString();
        strSuccess =  getString(R.string.test_success).toString();
        strFaild =  getString(R.string.test_fail).toString();
        cannotgetwifiservice =  getString(R.string.cannotgetwifiservice).toString();
        cannotgetwifistate =  getString(R.string.cannotgetwifistate).toString();
        wifistateunknown =  getString(R.string.wifistateunknown).toString();

        mReceiverWifi = new WifiReceiver();
        IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // Registered before the test starts; broadcasts that arrive before the scan step are
        // dropped by the mFlag check in onReceive.
        registerReceiver(mReceiverWifi, filter);

        mWifiManager = null;
        try {
            mWifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
            mSb.append(strEnableWifi + " ... ");
            mMainView.setText(mSb);
            mFlag = TASK_WIFI_ENABLE;
            // The first step runs 200 ms later on the main thread; every later step is scheduled
            // from task itself.
            mHandler.postDelayed(task, 200);

        } catch (Exception e) {
            LogUtil.d(TAG, e.toString());
            // If the Wi-Fi service can't be obtained, the failure text stays on screen for 2
            // seconds before the failure result is returned.
            mMainView.setText(strFaild + ":" + cannotgetwifiservice);
            mFlag = TASK_WIFI_TEST_FAIL;
            mHandler.postDelayed(task, 2000);
        }
    }

    @Override
    protected void onDestroy() {
        // Pending task steps are cancelled and the receiver is unregistered, so no further step or
        // scan broadcast is handled after destruction.
        mHandler.removeCallbacks(task);
        if (mReceiverWifi != null) {
            this.unregisterReceiver(mReceiverWifi);
            mReceiverWifi = null;
        }
        super.onDestroy();
    }

    private Handler timeout_handler = new Handler();
    private Runnable timeout_exit = new Runnable() {
        @Override
        public void run() {
            // Removes any other pending copy of itself. A pass is reported with true as the last
            // argument to returnResult, where the failure step passes false.
            timeout_handler.removeCallbacks(timeout_exit);
            LogUtil.d(TAG, "run--now switch to judge page");
            if (mTestResult == true)
                EngineerTestBase.returnResult(WLANTestAfterSale.this, true, true);
        }
    };

    private Handler mHandler = new Handler();
    Runnable task = new Runnable() {
        @Override
        public void run() {
            LogUtil.d(TAG, "run");
            switch(mFlag) {
                case TASK_WIFI_TEST_FAIL:
                    // Every failure path reaches this step after a 1 or 2 second delay, so its
                    // message stays visible first.
                    EngineerTestBase.returnResult(WLANTestAfterSale.this, true, false);
                    break;

                case TASK_WIFI_ENABLE:
                    LogUtil.d(TAG, "enabling wifi");
                    int wifiState;
                    try {
                        wifiState = mWifiManager.getWifiState();
                    } catch (Exception e) {
                        LogUtil.d(TAG, e.toString());
                        mMainView.setText(strFaild + ":" + cannotgetwifistate);
                        mFlag = TASK_WIFI_TEST_FAIL;
                        mHandler.postDelayed(task, 2000);
                        // This break leaves the outer switch, so the state switch below never sees
                        // an unassigned wifiState.
                        break;
                    }
                    LogUtil.w(TAG, "getWifiState wifiState=" + wifiState);
                    // ENABLED goes straight to the scan. ENABLING, DISABLED and UNKNOWN go to the
                    // waiting step. Any other value, such as WIFI_STATE_DISABLING, also goes to
                    // the waiting step, without a call to setWifiEnabled.
                    switch (wifiState) {
                        case WifiManager.WIFI_STATE_ENABLED:
                            LogUtil.d(TAG, "WIFI is already enabled");
                            mWifiEnabled = true;
                            mFlag = TASK_WIFI_SCAN;
                            mHandler.postDelayed(task, 200);
                            break;

                        case WifiManager.WIFI_STATE_ENABLING:
                        case WifiManager.WIFI_STATE_DISABLED:
                        case WifiManager.WIFI_STATE_UNKNOWN:
                            LogUtil.d(TAG, "Turning wifi on...");
                            // only a disabled radio is switched on and then polled
                            if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
                                try {
                                    mWifiManager.setWifiEnabled(true);
                                } catch (Exception e) {
                                    LogUtil.d(TAG, e.toString());
                                    mMainView.setText(strEnableWifi + " ... " + strFaild + "\n");
                                    mFlag = TASK_WIFI_TEST_FAIL;
                                    mHandler.postDelayed(task, 2000);
                                    // This break leaves only the inner state switch, so mFlag
                                    // stays TASK_WIFI_TEST_FAIL and the waiting step below is not
                                    // scheduled.
                                    break;
                                }
                            }
                            mFlag = TASK_WIFI_ENABLE_WAITING;
                            mHandler.postDelayed(task, 1000);
                            break;

                        default:
                            LogUtil.d(TAG, "WIFI Service is unreachable");
                            mFlag = TASK_WIFI_ENABLE_WAITING;
                            mHandler.postDelayed(task, 1000);
                            break;
                    }
                    break;

                case TASK_WIFI_ENABLE_WAITING:
                    // The check allows WAIT_TIMEOUT_S - 1 polls. With 30, runs 1 to 29 read the
                    // state and the 30th run fails; the screen counts down from 29 to 1.
                    mCount++;
                    if (mCount < WAIT_TIMEOUT_S) {
                        try {
                            // Reuses the wifiState local declared in the enabling case; it is in
                            // scope for the whole switch but must be assigned again here.
                            wifiState = mWifiManager.getWifiState();
                        } catch (Exception e) {
                            LogUtil.d(TAG, e.toString());
                            mMainView.setText(strFaild + ":" + cannotgetwifistate);
                            mFlag = TASK_WIFI_TEST_FAIL;
                            mHandler.postDelayed(task, 2000);
                            break;
                        }
                        if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
                            LogUtil.w(TAG, "Turning wifi on Success.");
                            mWifiEnabled = true;
                            mFlag = TASK_WIFI_SCAN;
                            mHandler.postDelayed(task, 200);
                        } else {
                            LogUtil.w(TAG, "Turning wifi on failed.");
                            // The countdown replaces the text shown from mSb but is not added to
                            // it, so the next mSb display drops it.
                            mMainView.setText(strEnableWifi + " ... " + (WAIT_TIMEOUT_S - mCount));
                            mFlag = TASK_WIFI_ENABLE_WAITING;
                            mHandler.postDelayed(task, 1000);
                        }
                    } else {
                        mSb.append(strFaild + "\n");
                        mMainView.setText(mSb);
                        mFlag = TASK_WIFI_TEST_FAIL;
                        mHandler.postDelayed(task, 2000);
                    }
                    break;

                case TASK_WIFI_SCAN:
                    if (mWifiEnabled == true) {
                        mSb.append(strSuccess + "\n\n");
                        mSb.append(strScanningWifi  + " ... " + "\n");
                        mMainView.setText(mSb);
                        // Setting SCAN_TIMEOUT makes WifiReceiver accept the next results. The
                        // step posted 30 seconds later fails the test unless WifiReceiver removes
                        // it first.
                        mWifiManager.startScan();
                        mFlag = TASK_WIFI_SCAN_TIMEOUT;
                        mHandler.postDelayed(task, WAIT_TIMEOUT_S * 1000);
                    } else {
                        mSb.append(strFaild + "\n");
                        mMainView.setText(mSb);
                        mFlag = TASK_WIFI_TEST_FAIL;
                        mHandler.postDelayed(task, 1000);
                    }
                    break;

                case TASK_WIFI_SCAN_TIMEOUT:
                    // No scan results were accepted within WAIT_TIMEOUT_S seconds, so the timeout
                    // text is added and the failure follows one second later.
                    String strWifiScanTimeout =  getString(R.string.wifi_scan_timeout).toString();
                    mSb.append(strWifiScanTimeout + "\n\n");
                    mMainView.setText(mSb);
                    mFlag = TASK_WIFI_TEST_FAIL;
                    mHandler.postDelayed(task, 1000);
                    break;

                default:
                    break;
            }
        }
    };

    class WifiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            // Only results after this test's own scan count; they cancel the pending scan timeout.
            if (mFlag != TASK_WIFI_SCAN_TIMEOUT) {
                return;
            }
            mHandler.removeCallbacks(task);
            mWifiList = mWifiManager.getScanResults();
            if (mTestResult == true) {
                return;
            } else {
                 // Every network found is listed as number, SSID and level. The test passes when
                 // any level is at least -80; for example, -75 passes and -85 does not. Listing
                 // continues past the first match.
                 if ((mWifiList != null) && (mWifiList.size() >= 1)) {
                     ScanResult mScanResult = null;
                    for(int i = 0; i < mWifiList.size(); i++) {
                        mScanResult = mWifiList.get(i);
                        mSb.append((new Integer(i + 1)).toString() + ".");
                        mSb.append("SSID : ");
                        mSb.append(mScanResult.SSID.toString());
                        mSb.append(",  level : ");
                        mSb.append(mScanResult.level);
                        mSb.append("\n");
                        if (mScanResult.level >= -80) {
                            mTestResult = true;
                        }
                    }
                    if (mTestResult == true) {
                        mTV.setText("PASS");
                        // The result is returned a second later, so PASS and the list stay visible
                        // briefly.
                        timeout_handler.postDelayed(timeout_exit, 1000);
                    }

                    mMainView.setText(mSb);
                 } else {
                     // An empty or null list shows only the no-hotspot text, which replaces the
                     // log held in mSb on screen.
                     String strWifiScanNoHotspot =  getString(R.string.wifi_scan_no_hotspot).toString();
                     mMainView.setText(strWifiScanNoHotspot);
                 }
                 // Without a strong enough network, including when the list is empty, the failure
                 // step runs after 2 seconds; no second scan is made.
                 if (mTestResult == false) {
                     mFlag = TASK_WIFI_TEST_FAIL;
                     mHandler.postDelayed(task, 2000);
                 }
            }
        }
    }
}
