/*
 * Puts the device into a Bluetooth test mode and lets the user pick an antenna chain or a
 * high-power-mode setting. onCreate starts the test only when Wi-Fi and Bluetooth are both off. In
 * that case the startTest thread sends the enter command over SocketClient, judges success from a
 * system property, and posts the outcome to mHandler. The handler closes the progress dialog and
 * shows a toast. If a radio is on, a dialog asks the user to leave instead. Buttons built from a
 * string array send chain commands through AppFeature.sendMessage or set properties, and onDestroy
 * always sends the exit command.
 */
package com.cymerio.engineermode;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.SocketClient;

public class BTTestScreen extends Activity {
    private final String TAG = "BTTestScreen";
    private LinearLayout mLinearLayout;
    private ProgressDialog mProgressDialog;
    private WifiManager mWifiManager;
    private BluetoothAdapter sAdater;
    private boolean mstate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The display stays on while this window is shown, so it does not time out during the
        // test.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_bttest_screen);
        initView();
        mWifiManager = (WifiManager)this.getSystemService(WIFI_SERVICE);
        sAdater = BluetoothAdapter.getDefaultAdapter();
        // Without either service there is nothing to test; finish() ends the activity, and
        // onDestroy still runs and sends the exit command.
        if (mWifiManager == null || sAdater == null) {

            LogUtil.d(TAG,"getSystemService wifi or bt failed\n");
            finish();
            return;
        }
        // Bluetooth state is captured once here and decides whether the test can start.
        mstate = sAdater.isEnabled();

        LogUtil.d(TAG, "mstate:" + mstate);
        // Only WIFI_STATE_DISABLED counts as off; any other Wi-Fi state, or Bluetooth being on,
        // leads to the notice dialog instead.
        if (mWifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED && !mstate) {
            // The result message is handled on the main thread, which stays busy in onCreate until
            // the dialog below is shown, so the handler finds the dialog in place.
            startTest.start();
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(getString(R.string.hint_bt));
            // Not cancelable, so it stays up until mHandler dismisses it.
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.notice);
            // OK simply closes the activity, because no test was started on this path.
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        finish();
                    }
                }
            });
            // Enabling counts as on as well as enabled, and Wi-Fi takes priority over Bluetooth
            // when choosing the message.
            if (mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED || mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING) {
                LogUtil.d(TAG, "WIFI is Enable" + "\n");
                builder.setMessage(R.string.notice_wifi);
            }
            else if (mstate) {
                LogUtil.d(TAG, "BT is Enable" + "\n");
                builder.setMessage(R.string.notice_bt);
            }
            builder.show();
        }
    }

    /**
     * Adds one button per entry of bluetooth_chain_select, labelled with the settings string
     * followed by the entry. Each button gets its own listener holding that entry, which onClick
     * maps to an action.
     */
    private void initView() {
        String[] arrays = getResources().getStringArray(R.array.bluetooth_chain_select);
        mLinearLayout = (LinearLayout) findViewById(R.id.bt_test_container);
        for (int i = 0; i < arrays.length; i++) {
            LogUtil.d(TAG, "mConfigureRefreshRateList = " + arrays[i]);
            Button button = new Button(this);
            String StrTemp = getResources().getString(R.string.settings) + " " + arrays[i];
            button.setText(StrTemp);
            button.setOnClickListener(new ButtonOnClickListener(arrays[i]));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(20, 50, 20, 50);
            mLinearLayout.addView(button, params);
        }
    }

    /**
     * The socket exchange runs here rather than on the main thread. A socket exception is only
     * printed, and the property check below still runs.
     */
    Thread startTest = new Thread() {
        public void run() {
            try {
                final String COMMAND_SEND = "enter_bt_test_mode";
                SocketClient socketClient = new SocketClient();
                LogUtil.d(TAG, "sendMessage: " + COMMAND_SEND);
                socketClient.sendMessageReadByte(COMMAND_SEND);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Success is judged from this property, not from the socket reply. Any value other
            // than "true", including the default "false", is reported as failure with arg1 = 1.
            String state = SystemProperties.get("bluetooth.bdt.vivodut", "false");
            LogUtil.d(TAG,"BT is state:" + state);
            Message msg = mHandler.obtainMessage();
            msg.what = 0;
            if ("true".equals(state)) {
                msg.arg1 = 0;
            } else {
                msg.arg1 = 1;
            }
            mHandler.sendMessage(msg);
        }
    };

    /**
     * Created on the main thread, so handleMessage can dismiss the dialog and show toasts. arg1 0
     * means the test started, and any other value means it failed.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            if (msg.arg1 == 0) {
                Toast.makeText(BTTestScreen.this,"Start bdt test OK",Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(BTTestScreen.this,"Start bdt test fail",Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        // Bluetooth state is refreshed here only for the log line.
        mstate = sAdater != null && sAdater.isEnabled();
        LogUtil.d(TAG, "mstate=" + mstate);
        final String COMMAND_SEND = "exit_bt_test_mode";
        // The exit command goes out on every destroy, even when the test was never entered.
        AppFeature.sendMessage(COMMAND_SEND);

        Toast.makeText(BTTestScreen.this,"exit bdt test",Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a chain name to an action. "Dual" and "Default" both send choosechain 2, "chain1" sends
     * 1 and "chain0" sends 0. The two HPM entries set system properties directly, and unknown
     * names do nothing.
     */
    class ButtonOnClickListener implements View.OnClickListener {
        private String btChainName;

        public ButtonOnClickListener(String btChainName) {
            this.btChainName = btChainName;
        }

        @Override
        public void onClick(View v) {
            LogUtil.d(TAG, "mSetRefreshRate = " + btChainName);
            String SocketMsg = null;
            String Ret = null;
            switch (btChainName) {
                case "Dual":
                    SocketMsg = "executeCmd /system/bin/bdt choosechain 2";
                    Ret = AppFeature.sendMessage(SocketMsg);
                    LogUtil.d(TAG, "dualRet = " + Ret);
                    break;
                case "Default":
                    SocketMsg = "executeCmd /system/bin/bdt choosechain 2";
                    Ret = AppFeature.sendMessage(SocketMsg);
                    LogUtil.d(TAG, "defaultRet = " + Ret);
                    break;
                case "chain1":
                    SocketMsg = "executeCmd /system/bin/bdt choosechain 1";
                    Ret = AppFeature.sendMessage(SocketMsg);
                    LogUtil.d(TAG, "ch1Ret = " + Ret);
                    break;
                case "chain0":
                    SocketMsg = "executeCmd /system/bin/bdt choosechain 0";
                    Ret = AppFeature.sendMessage(SocketMsg);
                    LogUtil.d(TAG, "ch0Ret = " + Ret);
                    break;
                case "enter_hpm_mode":
                    // Entering HPM turns the always-on property off and sets level10;
                    // exit_hpm_mode writes the opposite pair.
                    SystemProperties.set("persist.bluetooth.soc.alwayson", "false");
                    SystemProperties.set("bluetooth.hpm.level", "level10");
                    Toast.makeText(BTTestScreen.this, "set success!!", Toast.LENGTH_SHORT).show();
                    break;
                case "exit_hpm_mode":
                    SystemProperties.set("persist.bluetooth.soc.alwayson", "true");
                    SystemProperties.set("bluetooth.hpm.level", "Default");
                    Toast.makeText(BTTestScreen.this, "set success!!", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    }
}
