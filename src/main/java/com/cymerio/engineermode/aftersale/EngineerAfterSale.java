/*
 * Runs an after-sale test session. It scans a QR code with CaptureActivity, checks that the JSON
 * holds SSID, PASSWORD, IP and PORT, then starts SdaConnectService with the raw text. From then on
 * it shows progress that arrives as local ACTION_UPDATE_STATE broadcasts, turning state codes into
 * strings through mSdaStateInfo. Any activity result other than the scan is treated as a test
 * result: it waits up to 3 s for SdaSocketDispatcher to report the test started, then records pass
 * (0) or fail (-1) through SdaStateManager.saveTestResult. The static mInstance and
 * AppFeature.BBK_ENGINEER_AFTER_SALE_RUNNING are set in onCreate and cleared in onDestroy. Home is
 * swallowed, and exit needs two back presses within a second plus a confirmation.
 */
package com.cymerio.engineermode.aftersale;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.aftersale.sda.SdaBackgroudTest;
import com.cymerio.engineermode.aftersale.sda.SdaConnectService;
import com.cymerio.engineermode.aftersale.sda.SdaSocketDispatcher;
import com.cymerio.engineermode.aftersale.sda.SdaStateManager;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.SystemUtil;
import com.cymerio.engineermode.verifytest.interference.TwoButtonDialogUtils;
import com.zxing.activity.CaptureActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EngineerAfterSale extends Activity implements DialogInterface.OnClickListener {

    private final String TAG = "EngineerAfterSale";

    /**
     * The only request code that onActivityResult handles as a scan; every other code goes to
     * beginCheckResult.
     */
    private static final int REQUEST_CODE_GET_SERVER_INFO = 1;

    public static final int REQUEST_CODE_MANUAL_TEST = 2;
    public static final int REQUEST_CODE_AUTO_TEST = 3;
    public static final int REQUEST_CODE_FINGERPRINT_TEST = 4;
    /**
     * A scan result code apart from RESULT_OK that shows the scan time-out text; any other non-OK
     * code leaves the state text unchanged.
     */
    public static final int RESULT_CODE_SCAN_TIME_OUT = 11;

    private static final int FEEDBACK_DIALOG_ID = 1;


    private static final int WHAT_UPDATE_IMEI = 1;
    private static final int WHAT_CHECK_TEST_START = 2;

    public static final String ACTION_UPDATE_STATE = "com.cymerio.action.sda.update.state";
    public static final String EXTRA_STATE = "_extra_state";
    public static final String EXTRA_MSG = "_extra_msg";

    /**
     * Set in onCreate and cleared on confirmed exit and in onDestroy; mBackRunnable uses it as the
     * Context for reading the IMEI.
     */
    public static EngineerAfterSale mInstance = null;

    private TextView imeiInfoView;
    private TextView swVersionInfoView;
    private TextView connectWifiInfoView;
    private TextView serverInfoView;
    private TextView currentTestInfoView;
    private TextView currentTestStateView;

    private Button rescanCodeBtn;

    /**
     * msgReceiver listens through LocalBroadcastManager for state updates, while mReceiver is
     * registered with the system for shutdown and reboot. Each needs its own matching unregister
     * call.
     */
    private AfterSaleReceiver msgReceiver = null;
    private AfterSaleReceiver mReceiver = null;

    /**
     * Milliseconds of the last back key-up; starting at 0 makes the first interval huge, so a
     * single press never opens the exit dialog.
     */
    private long lastPressTime = 0;

    /**
     * A missing EXTRA_STATE yields -1 and so the unknown string. Codes 14 and 16 also carry
     * EXTRA_MSG text, which the receiver displays.
     */
    Map<Integer, Integer> mSdaStateInfo = new HashMap<Integer, Integer>() {
        {
            put(-1, R.string.unknown);
            put(0,
                    R.string.state_wifi_disconnect);
            put(1,
                    R.string.state_wifi_connect_fail);
            put(2,
                    R.string.state_no_wifi_found);
            put(3,
                    R.string.state_no_wifi_matched);
            put(4,
                    R.string.state_wifi_connected);
            put(10,
                    R.string.state_server_available);
            put(11,
                    R.string.state_server_unavailable);
            put(12,
                    R.string.state_socket_fail);

            put(14, R.string.state_socket_cmd);

            put(13,R.string.state_socket_connected);
            put(15,R.string.state_socket_disconnected);
            put(16, R.string.state_test_on_result);
            put(17, R.string.state_test_over);
        }
    };

    /**
     * Runs on the thread that initViews starts. It reads the IMEI off the main thread and hands it
     * to mHandler, because views may only be touched on the main thread.
     */
    private Runnable mBackRunnable = new Runnable() {

        @Override
        public void run() {
            String imie = SdaBackgroudTest.getImei(mInstance);
            Message msg = mHandler.obtainMessage(WHAT_UPDATE_IMEI);
            msg.obj = imie;
            mHandler.sendMessage(msg);

        }
    };

    private View.OnClickListener rescanCodeListner = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            stopConnectService();
            reScanCode();
        }
    };

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case WHAT_UPDATE_IMEI:
                imeiInfoView.setText(": " + (String) msg.obj);
                String value = SystemProperties.get("ro.build.version.bbk", "");
                swVersionInfoView.setText(": " + value);
                break;
            //由于测试项目较多，sode可能丢失测试启动结果。此处最多等待3秒，如果在此期间，确认测试启动，则不显示确认去界面。
            case WHAT_CHECK_TEST_START:
                // Polls every 100 ms until the dispatcher flag is set or 3000 ms have passed since
                // beginCheckResult. For example, if the flag never arrives, about 30 reposts occur
                // and checkResult runs at roughly 3 s.
                if (SdaSocketDispatcher.isTestStarted || (System.currentTimeMillis() - testStartedCheckTime) >= 3000){
                    testStartedCheckTime = 0;
                    int requestCode = msg.arg1;
                    Intent intent = (Intent) msg.getData().getParcelable("intent");
                    if (intent != null){
                        checkResult(requestCode, intent);
                    }else {
                        LogUtil.d(TAG, "Parcelable error intent is null");
                    }
                }else {
                    // Sends a copy because the Handler recycles the original message once
                    // handleMessage returns, and an in-use message cannot be sent again.
                    mHandler.sendMessageDelayed(Message.obtain(msg),100);
                }
                break;
            }
        }
    };

    /**
     * Start of the current wait in beginCheckResult, reset to 0 when the wait ends.
     */
    private long testStartedCheckTime = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtil.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.engineer_after_sale);
        mInstance = this;
        AppFeature.BBK_ENGINEER_AFTER_SALE_RUNNING = true;

        // Views must exist before requestScan writes the state text, and SdaStateManager.init
        // comes before requestScan because needScan reads the connect state.
        initViews();

        initFlags();

        SdaStateManager.init(this);

        registerReceiver();

        requestScan();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        LogUtil.d(TAG, " onKeyUp keyCode=" + keyCode);
        switch (keyCode){
            case KeyEvent.KEYCODE_HOME:
                LogUtil.d(TAG, "ignore home key");
                return true;
            case KeyEvent.KEYCODE_BACK:
                doubleClickCheck();
                return true;
            default:
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onNewIntent(Intent intent) {
        LogUtil.d(TAG, "onNewIntent");
    }

    @Override
    protected void onDestroy() {
        LogUtil.d(TAG, "onDestroy");
        super.onDestroy();
        // Stopping the service ends the socket session whenever this screen is destroyed.
        stopConnectService();
        unregisterReceiver();
        AppFeature.BBK_ENGINEER_AFTER_SALE_RUNNING = false;
        mInstance = null;
    }

    private void unregisterReceiver() {
        if (msgReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(
                    msgReceiver);
        }
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
    }

    /**
     * Example: presses at 5000 ms and 5600 ms give an interval of 600, so the dialog opens; a next
     * press at 7000 ms gives 1400 and does nothing.
     */
    private void doubleClickCheck() {
        long clickedIntervalTime = System.currentTimeMillis() - lastPressTime;
        lastPressTime = System.currentTimeMillis();
        if (clickedIntervalTime < 1000) {
            showCancelDialog();
        }
    }

    /**
     * Scanning is skipped only when SdaConnectService is running and its connect state is 1; the
     * screen then just shows the socket as connected.
     */
    private void requestScan() {
        if (needScan()) {
            reScanCode();
        } else {
            currentTestStateView.setText(R.string.state_socket_connected);
        }
    }

    private void reScanCode() {
        Intent mIntent = new Intent(this, CaptureActivity.class);
        mIntent.putExtra("type", "get_server_info");
        mIntent.putExtra("disableKey", true);
        startActivityForResult(mIntent, REQUEST_CODE_GET_SERVER_INFO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.d(TAG, "onActivityResult: requestCode=" + requestCode
                + " ; resultCode=" + resultCode + " ; data=" + data);

        if (requestCode == REQUEST_CODE_GET_SERVER_INFO) {
            if (resultCode == RESULT_OK) {
                // Assumes a RESULT_OK scan always returns a data intent.
                String qrCodeInfo = data.getStringExtra("qrCodeInfo");
                if (TextUtils.isEmpty(qrCodeInfo)) {
                    currentTestStateView.setText(R.string.invalid_qr_code);
                } else {
                    LogUtil.d(TAG, "onActivityResuWlt = " + qrCodeInfo);
                    // isQrCodeCorrect writes its own error text on failure, so nothing more is
                    // shown here.
                    if (isQrCodeCorrect(qrCodeInfo)) {
                        currentTestStateView.setText(R.string.state_wifi_disconnect);
                        startConnectService(qrCodeInfo);
                    }
                }
            } else if (resultCode == RESULT_CODE_SCAN_TIME_OUT ) {
                currentTestStateView.setText(R.string.scan_time_out);
            }
        } else {
            // Cancelled results come here too, and then data may be null.
            beginCheckResult(requestCode, data);
        }
    }

    /**
     * When the test is not yet known to be started, the intent is parked in the message bundle
     * with the request code in arg1. A null intent comes back null later, so the poll only logs
     * and records nothing.
     */
    private void beginCheckResult(int requestCode, Intent data){
        if (!SdaSocketDispatcher.isTestStarted){
            testStartedCheckTime = System.currentTimeMillis();
            Message msg = mHandler.obtainMessage(WHAT_CHECK_TEST_START);
            Bundle bundle = new Bundle();
            bundle.putParcelable("intent",data);
            msg.setData(bundle);
            msg.arg1 = requestCode;
            mHandler.sendMessageDelayed(msg, 100);
        }else {
            checkResult(requestCode, data);
        }
    }

    /**
     * A test state of 5 returns without recording anything. A manual test asks the user, and the
     * answer is saved in onClick. A fingerprint test passes if testResult contains "ok" anywhere.
     * REQUEST_CODE_AUTO_TEST has no branch, so nothing is recorded for it.
     */
    private void checkResult(int requestCode, Intent data){
        boolean state = false;
        int testState = SdaStateManager.getTestState();
        LogUtil.d(TAG, "checkResult testState = "+testState);
        if (testState == 5)
            return;
        if (requestCode == REQUEST_CODE_MANUAL_TEST) {
            showDialogCustom(FEEDBACK_DIALOG_ID);
        } else if (requestCode == REQUEST_CODE_FINGERPRINT_TEST) {

            if (data != null && data.hasExtra("testResult")) {
                String testResult = data.getStringExtra("testResult");
                if (testResult != null && testResult.contains("ok")) {
                    state = true;
                }
                LogUtil.d(TAG,"REQUEST_CODE_FINGERPRINT_TEST state="+state);
                if (state) {
                    SdaStateManager.saveTestResult(0, "", "");
                } else {
                    SdaStateManager.saveTestResult(-1, "", "");
                }
            } else {
                LogUtil.d(TAG,"com.vivo.fingerprintui testResult is null");
                SdaStateManager.saveTestResult(-1, "", "");
            }
        }
    }

    /**
     * The labels change only after all four keys are found, so a failed scan leaves the previous
     * SSID and server text in place. getString coerces non-string values, so a numeric PORT of
     * 8080 shows as "8080".
     */
    private boolean isQrCodeCorrect(String qrCodeInfo) {
        StringBuilder wifiInfo = new StringBuilder();
        StringBuilder serverInfo = new StringBuilder();
        JSONObject result;
        try {
            result = new JSONObject(qrCodeInfo);

            if (!checkItem(result, "SSID") || !checkItem(result, "PASSWORD")) {
                return false;
            }
            wifiInfo.append("SSID : " + result.getString("SSID"));
            if (!checkItem(result, "IP") || !checkItem(result, "PORT")) {
                return false;
            }
            serverInfo.append("IP : " + result.getString("IP"));
            serverInfo.append(" PORT : " + result.getString("PORT"));
        } catch (JSONException e) {
            currentTestStateView.setText("error qrCodeInfo formatter");
            LogUtil.d(TAG, " JSONException : " + e);
            e.printStackTrace();
            return false;
        }
        connectWifiInfoView.setText(wifiInfo.toString());
        serverInfoView.setText(serverInfo.toString());
        return true;
    }

    /**
     * Tests presence only; a key mapped to an empty string or JSON null still passes.
     */
    private boolean checkItem(JSONObject jsonObj, String tag) {
        if (!jsonObj.has(tag)) {
            currentTestStateView.setText("can not found " + tag
                    + " from QR code");
            return false;
        }

        return true;
    }

    private boolean needScan() {
        boolean isRun = SystemUtil.isServiceWork(
                "com.cymerio.engineermode.aftersale.sda.SdaConnectService", this);
        if (isRun) {
            int connectState = SdaStateManager.getConnectState();
            if (connectState == 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * The raw QR JSON text is forwarded, not the parsed fields.
     */
    private void startConnectService(String extra) {
        Intent sdaService = new Intent(this, SdaConnectService.class);
        sdaService.putExtra("qrCodeInfo", extra);
        startService(sdaService);
    }

    /**
     * Also called before a rescan, so a new QR code always starts a fresh service.
     */
    private void stopConnectService() {
        boolean isRun = SystemUtil.isServiceWork(
                "com.cymerio.engineermode.aftersale.sda.SdaConnectService", this);
        if (isRun) {
            Intent sdaService = new Intent(this, SdaConnectService.class);
            stopService(sdaService);
        }
    }

    private void initFlags() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        // Build.VERSION.SDK is a string and is parsed here to compare API levels; which home-key
        // flag is used depends on that level and the platform.
        if (AppFeature.getPlatform().equals("QCOM8976")
                && Integer.valueOf(Build.VERSION.SDK) < Build.VERSION_CODES.M) {
            getWindow().addPrivateFlags(
                    AppFeature.FLAG_HOMEKEY_DISPATCHED_QCOM8976);
        } else {
            getWindow()
                    .addPrivateFlags(
                            AppFeature.FLAG_HOMEKEY_DISPATCHED);
        }
    }

    /**
     * Both registrations use AfterSaleReceiver; the action in each intent decides the branch.
     */
    private void registerReceiver() {
        msgReceiver = new AfterSaleReceiver();
        IntentFilter msgFilter = new IntentFilter(ACTION_UPDATE_STATE);
        LocalBroadcastManager.getInstance(this).registerReceiver(msgReceiver,
                msgFilter);

        mReceiver = new AfterSaleReceiver();
        IntentFilter mFilter = new IntentFilter(Intent.ACTION_SHUTDOWN);
        mFilter.addAction(Intent.ACTION_REBOOT);
        registerReceiver(mReceiver, mFilter);
    }

    private class AfterSaleReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtil.d(TAG, "onReceive action = " + action);
            if (ACTION_UPDATE_STATE.equals(intent.getAction())) {
                int state = intent.getIntExtra(EXTRA_STATE, -1);
                LogUtil.d(TAG, "onReceive state = " + state);
                String msg = EngineerAfterSale.this
                        .getString(mSdaStateInfo.get(state));
                currentTestStateView.setText(msg);
                // For state 14 EXTRA_MSG names the item under test and goes to its own view; for
                // 16 it is appended to the state text already set above.
                if (state == 14) {
                    String testItem = intent.getStringExtra(EXTRA_MSG);
                    currentTestInfoView.setText(testItem);
                } else if (state == 16){
                    currentTestStateView.setText(msg + intent.getStringExtra(EXTRA_MSG));
                }
            } else if (Intent.ACTION_SHUTDOWN.equals(action)
                    || Intent.ACTION_REBOOT.equals(action)) {
                // Finishing runs onDestroy, which stops the service and unregisters both receivers
                // before the device goes down.
                EngineerAfterSale.this.finish();
            }
        }

    }

    private void showCancelDialog() {
        TwoButtonDialogUtils.showDialogCustom(this,
                R.string.dialog_exit,
                -1,
                new TwoButtonDialogUtils.OnDialogClicked() {
                    @Override
                    public void onPositiveClicked() {
                        // Cleared here as well as in onDestroy, so code reading mInstance sees
                        // null as soon as exit is confirmed.
                        mInstance = null;
                        EngineerAfterSale.this.finish();
                    }

                    @Override
                    public void onNegativeClicked() {

                    }
                });
    }

    private void showDialogCustom(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (id) {
        case FEEDBACK_DIALOG_ID:
            builder.setTitle(R.string.select_result);
            builder.setMessage(R.string.is_test_result_normal);
            builder.setPositiveButton(R.string.normal, this);
            builder.setNegativeButton(R.string.wrong, this);
            break;
        default:
            break;
        }
        AlertDialog mAlertDialog = builder.create();
        // Not cancelable, so the user must pick normal or wrong and onClick always records a
        // result.
        mAlertDialog.setCancelable(false);
        mAlertDialog.show();
        // Example: 1080 px wide gives 972 px; the layout is set after show because the dialog
        // window is only ready then.
        int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.9);
        mAlertDialog.getWindow().setLayout(width,
                WindowManager.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onClick(DialogInterface dialog, int buid) {
        switch (buid) {
        case DialogInterface.BUTTON_POSITIVE:
            SdaStateManager.saveTestResult(0, "", "");
            LogUtil.d(TAG, "pass");
            break;
        case DialogInterface.BUTTON_NEGATIVE:
            SdaStateManager.saveTestResult(-1, "", "");
            LogUtil.d(TAG, "fail");
            break;
        default:
            break;
        }
    }

    private void initViews() {
        imeiInfoView = (TextView) this.findViewById(R.id.imei_info);
        swVersionInfoView = (TextView) this.findViewById(R.id.sw_version_info);
        connectWifiInfoView = (TextView) this
                .findViewById(R.id.connect_wifi_info);
        serverInfoView = (TextView) this.findViewById(R.id.server_info);
        currentTestInfoView = (TextView) this.findViewById(R.id.testing_item);
        currentTestStateView = (TextView) this.findViewById(R.id.current_state);
        rescanCodeBtn = (Button) this.findViewById(R.id.rescan_code);
        rescanCodeBtn.setOnClickListener(rescanCodeListner);

        // The IMEI lookup thread starts here, after the views it will fill have been found.
        Thread mThread = new Thread(mBackRunnable);
        mThread.start();
    }

}
