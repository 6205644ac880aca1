/*
 * Builds a Wi‑Fi and Bluetooth engineering test screen: a RecyclerView of test entries, shown
 * behind a numeric-code dialog. onCreate shows the code dialog, attaches an adapter to the shared
 * mItems list, and then fills that list in initTestItems. Each tap reaches onClickCallBack.
 * Depending on the entry, it launches another screen by class name, toggles a system property, or
 * opens a choice dialog through updateSummaryByDialog. Choices are written to system properties,
 * sent as command strings through AppFeature.sendMessage, or both. Bluetooth test modes are sent
 * from a background thread by sendMsg.
 */
package com.cymerio.engineermode;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.method.DialerKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.SystemUtil;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class WlanAndBtTestScreen extends Activity {
    private final String TAG="WlanAndBtTestScreen";
    private EditText mEditText;
    /**
     * One Intent is reused for every launch. Each setClassName call replaces the previous target
     * component before startActivity.
     */
    private Intent mIntent = new Intent();
    RecyclerView recyclerView;
    /**
     * The adapter keeps this same list, and entries are appended after it is attached. So every
     * change must be followed by notifyDataSetChanged for the list to redraw.
     */
    ArrayList<CommonItem> mItems = new ArrayList();
    wlanBtApapter mAdapter;
    private CommonItem wlanTestWCN;
    private CommonItem wlanTestQCA;
    private CommonItem wlanPowerSave;
    private CommonItem btTest;
    private CommonItem BluetoothChain;//bluetooth_chain
    private CommonItem wlanChain;//wlan_chain
    private CommonItem btTxContinuous;//bt_tx_continuous
    private CommonItem ble1MTxTest;//bt_le_1m_tx_test
    private CommonItem ble1MRxTest;//bt_le_1m_rx_test
    private CommonItem ble2MTxTest;//bt_le_2m_tx_test
    private CommonItem ble2MRxTest;//bt_le_2m_rx_test
    /**
     * initTestItems reads this key to restore the checkbox, and the power-save toggle writes "0"
     * or "1" to it.
     */
    private static String DSYS_WLAN_NO_PS = "debug.wlan.nopowersave";
    /**
     * initTestItems reads this key to build the chain summary, and the dialog title shows its
     * value. The wlan_chain choice writes the selected display string to it.
     */
    private static String PSIS_CHAIN_SELECT = "persist.sys.wlan.chain";
    /**
     * Written with the entry of bt_channel_select_values at the index the user picked in a
     * Bluetooth test dialog.
     */
    private static String PSIS_BT_CHANNEL_SELECT = "persist.sys.bt.channel";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The code dialog is created before the layout is set, and it floats over the list. A
        // wrong code or a cancel ends the activity.
        passwordInput();
        // Asks the window manager to turn the screen on when this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.engineermode_layout);
        recyclerView = (RecyclerView) findViewById(R.id.engineermode_recyclerview);
        mAdapter = new wlanBtApapter(this,mItems);
        recyclerView.setAdapter(mAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        // Must run after mAdapter is assigned, because initTestItems ends with
        // mAdapter.notifyDataSetChanged(). Moving it earlier would throw on a null adapter.
        initTestItems();
    }

    private class wlanBtApapter extends CommonAdapter {
        public wlanBtApapter(Context context, ArrayList<CommonItem> list) {
            super(context, list);
        }

        @Override
        public void onClickCallBack(CommonItem curItem){
            LogUtil.d(TAG,"onClickCallBack... selected item = " +getResources().getString(curItem.getItemShowName()));
            int itemId = curItem.getItemShowName();

            switch (itemId){
                case (R.string.wlan_nopowersave):{
                    String powerSavetip;
                    // Picks the tip text and toast length from the platform property. The two
                    // listed platform values get a short toast with their own string. Any other
                    // value, including an empty or absent property, gets the general tip as a long
                    // toast.
                    String platform = SystemProperties.get("ro.vivo.product.platform", "");
                    if (!TextUtils.isEmpty(platform)) {
                        if ("SM8250".equals(platform) || "SM8350".equals(platform)) {
                            powerSavetip = getResources().getString(R.string.wlan_nopowersave_sm8250_tip);
                            Toast.makeText(WlanAndBtTestScreen.this, powerSavetip, Toast.LENGTH_SHORT).show();
                        }else{
                            powerSavetip = getResources().getString(R.string.wlan_nopowersave_tip);
                            Toast.makeText(WlanAndBtTestScreen.this, powerSavetip, Toast.LENGTH_LONG).show();
                        }
                    }else{
                        powerSavetip = getResources().getString(R.string.wlan_nopowersave_tip);
                        Toast.makeText(WlanAndBtTestScreen.this, powerSavetip, Toast.LENGTH_LONG).show();
                    }
                    // Flips the checkbox and writes the matching property value. This mirrors
                    // initTestItems, which treats only "1" as checked.
                    if (wlanPowerSave.isChecked) {
                        wlanPowerSave.setChecked(false);
                        SystemProperties.set(DSYS_WLAN_NO_PS, "0");
                    } else {
                        wlanPowerSave.setChecked(true);
                        SystemProperties.set(DSYS_WLAN_NO_PS, "1");
                    }
                    // After the property changes, a driver-reload command is sent so the setting
                    // is applied. Unlike sendMsg, this call runs on the UI thread.
                    String command = "reload_wlan_driver";
                    AppFeature.sendMessage(command);
                    mAdapter.notifyDataSetChanged();
                    break;
                }
                // These three entries open activities in the same package by fully qualified class
                // name, with no extras.
                case (R.string.wlan_test_qca):{
                    mIntent.setClassName("com.cymerio.engineermode",
                            "com.cymerio.engineermode.WLANTestScreenQCA");
                    startActivity(mIntent);
                    break;
                }
                case (R.string.wlan_test_wcn):{
                    mIntent.setClassName("com.cymerio.engineermode",
                            "com.cymerio.engineermode.WLANTestScreen");
                    startActivity(mIntent);
                    break;
                }
                case (R.string.bt_test):{
                    mIntent.setClassName("com.cymerio.engineermode",
                            "com.cymerio.engineermode.BTTestScreen");
                    startActivity(mIntent);
                    break;
                }
                case (R.string.bluetooth_chain):{
                    updateSummaryByDialog(curItem,R.string.bluetooth_chain,R.string.pls_select,R.array.bluetooth_chain_select);
                    break;
                }
                case (R.string.wlan_chain):{
                    // Only the one platform value checked here gets its own tip; every other
                    // platform gets the general chain tip. The same chain dialog follows in both
                    // cases.
                    String platform = SystemProperties.get("ro.vivo.product.platform", "");
                    if (!TextUtils.isEmpty(platform) && "MTK6885".equals(platform)) {
                        Toast.makeText(WlanAndBtTestScreen.this, R.string.mtk_wlan_chain_tip, Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(WlanAndBtTestScreen.this, R.string.wlan_chain_tip, Toast.LENGTH_SHORT).show();
                    }
                    updateSummaryByDialog(curItem,R.string.wlan_chain,R.string.pls_select,R.array.chain_select);
                    break;
                }
                case (R.string.wifi_engineer_mode):{
                    // Uses an implicit action with a new-task flag. If no activity handles the
                    // action, the exception is only logged and the screen stays as it is.
                    try {
                        Intent intent = new Intent("android.wifi.WIFI_ENGINEER_MODE");
                        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }catch (Exception e){
                        LogUtil.e(TAG,"start WIFI_ENGINEER_MODE error " + e);
                    }
                    break;
                }
                // All five Bluetooth test entries share the dialog path. Only the displayed array
                // differs: the continuous TX item uses channels, and the LE items use
                // bt_le_test_mode.
                case (R.string.bt_tx_continuous):{
                    updateSummaryByDialog(curItem,R.string.bt_tx_continuous,R.string.pls_select,R.array.bt_channel_select);
                    break;
                }
                case (R.string.bt_le_1m_tx_test):{
                    updateSummaryByDialog(curItem,R.string.bt_le_1m_tx_test,R.string.pls_select,R.array.bt_le_test_mode);
                    break;
                }
                case (R.string.bt_le_1m_rx_test):{
                    updateSummaryByDialog(curItem,R.string.bt_le_1m_rx_test,R.string.pls_select,R.array.bt_le_test_mode);
                    break;
                }
                case (R.string.bt_le_2m_tx_test):{
                    updateSummaryByDialog(curItem,R.string.bt_le_2m_tx_test,R.string.pls_select,R.array.bt_le_test_mode);
                    break;
                }
                case (R.string.bt_le_2m_rx_test):{
                    updateSummaryByDialog(curItem,R.string.bt_le_2m_rx_test,R.string.pls_select,R.array.bt_le_test_mode);
                    break;
                }
            }
        }

        /**
         * Shows a list dialog built from arrayId. The clicked index `which` is used to index both
         * the displayed array and, per item, a parallel values array. Those resource arrays must
         * therefore keep the same length and order. For wlan_chain the title also shows the
         * current property value, with "MIMO" when the property is unset.
         */
        private void updateSummaryByDialog(CommonItem commonItem,final int itemId,final int title,final int arrayId) {
            LogUtil.d(TAG,"updateSummaryByDialog... itemId = " +getResources().getString(itemId));
            AlertDialog.Builder builder = new AlertDialog.Builder(WlanAndBtTestScreen.this);
            String curProtValue = "";
            // Example: if the chain property holds "chain0", the title reads as the pls_select
            // text followed by ", current: chain0".
            if(itemId == R.string.wlan_chain) {
                curProtValue = ", current: " + SystemUtil.getSystemProperty(PSIS_CHAIN_SELECT, "MIMO");
            }
            builder.setTitle(getResources().getString(title)
                    + curProtValue)
                    .setItems(arrayId, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String [] selected = getResources().getStringArray(arrayId);
                            LogUtil.d(TAG,"selected = " + selected[which]);

                            if (which >= selected.length || which < 0) {
                                Toast.makeText(getApplicationContext(), "Invalid select : " + which,
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                LogUtil.d(TAG,"cur_item = "+getResources().getString(itemId));
                                switch(itemId){
                                    case(R.string.bluetooth_chain):{
                                        // Maps the chosen index to a value string, then to a code
                                        // from 0 to 3. "ch0" and "ch1" send choosechain 0 and 1,
                                        // and the two remaining listed values both send
                                        // choosechain 2. An unmatched value gives -1, which sends
                                        // nothing.
                                        String bt_chain[] = getResources().getStringArray(R.array.bluetooth_chain_select_values);
                                        String mBluetoothChain = (String)bt_chain[which];
                                        int stringType = 0;
                                        switch (mBluetoothChain) {
                                            case "ch0":{
                                                stringType = 0;
                                                break;
                                            }
                                            case "ch1":{
                                                stringType = 1;
                                                break;
                                            }
                                            case "asd":{
                                                stringType = 2;
                                                break;
                                            }
                                            case "default":{
                                                stringType = 3;
                                                break;
                                            }
                                            default:{
                                                stringType = -1;
                                                break;
                                            }
                                        }
                                        switch (stringType) {
                                            case 0:{
                                                String command = "executeCmd /system/bin/bdt choosechain 0";
                                                String ret = AppFeature.sendMessage(command);
                                                LogUtil.d(TAG,"ch0Ret = " + ret);
                                                break;
                                            }
                                            case 1:{
                                                String command = "executeCmd /system/bin/bdt choosechain 1";
                                                String ret = AppFeature.sendMessage(command);
                                                LogUtil.d(TAG,"ch1Ret = " + ret);
                                                break;
                                            }
                                            case 2:{
                                                String command = "executeCmd /system/bin/bdt choosechain 2";
                                                String ret = AppFeature.sendMessage(command);
                                                LogUtil.d(TAG,"dualRet = " + ret);
                                                break;
                                            }
                                            case 3:{
                                                String command = "executeCmd /system/bin/bdt choosechain 2";
                                                String ret = AppFeature.sendMessage(command);
                                                LogUtil.d(TAG,"defaultRet = " + ret);
                                                break;
                                            }
                                            default:{
                                                break;
                                            }
                                        }
                                        // The summary is updated whatever the command returned,
                                        // even when the value matched nothing; the reply is only
                                        // logged.
                                        commonItem.setSummary(selected[which]);
                                        break;
                                    }
                                    case(R.string.wlan_chain):{
                                        // On the one checked platform, Wi‑Fi is switched off and
                                        // back on, so the new chain takes effect without a reboot.
                                        // On every other platform the property is written and the
                                        // device is rebooted. The stored value is the display
                                        // string itself, which initTestItems later compares
                                        // against "chain0" and "chain1".
                                        String platform = SystemProperties.get("ro.vivo.product.platform", "");
                                        if (!TextUtils.isEmpty(platform) && "MTK6885".equals(platform)) {
                                            SystemProperties.set(PSIS_CHAIN_SELECT, selected[which]);
                                            LogUtil.d(TAG,"set chain mode to " + selected[which] + " on platform:" + platform);

                                            // Restart Wi-Fi so the new chain mode takes effect without a reboot
                                            Thread t = new Thread() {

                                                @Override
                                                public void run() {
                                                    try {
                                                        WifiManager wifimanager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
                                                        wifimanager.setWifiEnabled(false);
                                                        // Waits 2000 ms between disabling and enabling
                                                        // Wi‑Fi. The sleep runs on the worker thread, not
                                                        // the UI thread, and any exception is swallowed.
                                                        Thread.sleep(2000);
                                                        wifimanager.setWifiEnabled(true);
                                                    } catch (Exception e) {
                                                    }
                                                }
                                            };
                                            t.start();
                                            mAdapter.notifyDataSetChanged();
                                        }else{
                                            SystemProperties.set(PSIS_CHAIN_SELECT, selected[which]);
                                            PowerManager powermanager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                                            powermanager.reboot("reboot");
                                            mAdapter.notifyDataSetChanged();
                                        }
                                        // Returns early, skipping the shared notifyDataSetChanged
                                        // below, because both branches above already notify.
                                        return;
                                    }
                                    case (R.string.bt_le_1m_tx_test):
                                    case(R.string.bt_le_1m_rx_test):
                                    case(R.string.bt_le_2m_tx_test):
                                    case(R.string.bt_le_2m_rx_test):
                                    case(R.string.bt_tx_continuous):{
                                        // A new test mode starts only when the item is idle
                                        // (summary null, empty or "stop") or when the user picks
                                        // "stop". Example: a running item whose summary is a
                                        // channel, given a different non-stop choice, shows the
                                        // error toast and keeps its state.
                                        if(commonItem.getSummary() == null || commonItem.getSummary().equals("") || commonItem.getSummary().equals("stop") || selected[which].equals("stop") ){
                                            String channel[] = getResources().getStringArray(R.array.bt_channel_select_values);
                                            commonItem.setSummary(selected[which]);
                                            // The channel property takes the value at the same
                                            // index from bt_channel_select_values, whichever array
                                            // was displayed.
                                            SystemProperties.set(PSIS_BT_CHANNEL_SELECT, channel[which]);
                                            // sendMsg reads the summary set just above, so
                                            // setSummary must come first, or the stop/start
                                            // decision would use the old value.
                                            sendMsg(itemId,commonItem);
                                        }else{
                                            Toast.makeText(WlanAndBtTestScreen.this, R.string.bt_tx_flag_error, Toast.LENGTH_SHORT).show();
                                            mAdapter.notifyDataSetChanged();
                                            return;
                                        }
                                        break;
                                    }

                                    default:
                                        break;
                                }
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    })
                    .create();
            builder.show();
        }
        /**
         * Chooses a command string from the item id and sends it on a new thread, so
         * AppFeature.sendMessage never runs on the UI thread. For continuous TX, a "stop" summary
         * sends the exit command and anything else sends enter. Each LE item maps to one fixed
         * enter command, whatever its summary.
         */
        private void sendMsg(final int itemId, final CommonItem commonItem) {
            LogUtil.d(TAG,"sendMsg... itemId = " +getResources().getString(itemId));
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String msg;
                    // Compares resource ids. An id not listed here logs an error and sends
                    // nothing.
                    if (R.string.bt_tx_continuous == itemId) {
                        if(commonItem.getSummary().equals("stop")){
                            msg = "exit_bt_test_mode";
                        }else{
                            msg = "enter_bt_tx_continuous";
                        }
                    } else if (R.string.bt_le_1m_tx_test == itemId) {
                        msg = "enter_bt_le_tx_mode";
                    } else if (R.string.bt_le_1m_rx_test == itemId) {
                        msg = "enter_bt_le_rx_mode";
                    } else if (R.string.bt_le_2m_tx_test == itemId) {
                        msg = "enter_bt_2m_le_tx_mode";
                    } else if (R.string.bt_le_2m_rx_test == itemId) {
                        msg = "enter_bt_2m_le_rx_mode";
                    }else{
                        LogUtil.e(TAG,"sendMsg error ,return");
                        return;
                    }
                    AppFeature.sendMessage(msg);
                }
            }).start();
        }
    }

    private void initTestItems(){
        // The main group of entries is added only when SystemUtil.isQcomDevice() returns true.
        // wifi_engineer_mode and wlan_chain are added on every device, after that group. The order
        // of add calls is the display order.
        if (SystemUtil.isQcomDevice()) {
            SystemProperties.get("ro.vivo.product.platform", "");
            wlanTestWCN = new CommonItem("wlan_test_wcn", R.string.wlan_test_wcn);
            mItems.add(wlanTestWCN);
            wlanTestQCA = new CommonItem("wlan_test_qca", R.string.wlan_test_qca);
            mItems.add(wlanTestQCA);

            wlanPowerSave = new CommonItem("wlan_nopowersave", R.string.wlan_nopowersave);
            wlanPowerSave.setNeedCheckBox(true);
            // Restores the checkbox from the property, so the toggle survives relaunch. Any value
            // other than "1", including the default "0", leaves it unchecked.
            if ("1".equals(SystemUtil.getSystemProperty(DSYS_WLAN_NO_PS, "0"))) {
                wlanPowerSave.setChecked(true);
            }
            mItems.add(wlanPowerSave);
            btTest = new CommonItem("bt_test", R.string.bt_test);
            mItems.add(btTest);
            btTxContinuous = new CommonItem("bt_tx_continuous", R.string.bt_tx_continuous);
            mItems.add(btTxContinuous);
            ble1MTxTest = new CommonItem("bt_le_1m_tx_test", R.string.bt_le_1m_tx_test);
            mItems.add(ble1MTxTest);
            ble1MRxTest = new CommonItem("bt_le_1m_rx_test", R.string.bt_le_1m_rx_test);
            mItems.add(ble1MRxTest);
            ble2MTxTest = new CommonItem("bt_le_2m_tx_test", R.string.bt_le_2m_tx_test);
            mItems.add(ble2MTxTest);
            ble2MRxTest = new CommonItem("bt_le_2m_rx_test", R.string.bt_le_2m_rx_test);
            mItems.add(ble2MRxTest);
            BluetoothChain = new CommonItem("bluetooth_chain", R.string.bluetooth_chain);
            mItems.add(BluetoothChain);
        }
        CommonItem wlan_engineer_mode= new CommonItem("wifi_engineer_mode", R.string.wifi_engineer_mode);
        mItems.add(wlan_engineer_mode);
        wlanChain = new CommonItem("wlan_chain", R.string.wlan_chain);
        LogUtil.d(TAG,"onResume initializing wlanChainPref");
        // Turns the stored chain mode into a short label: "chain0" gives "1", "chain1" gives "2",
        // and anything else, including the default "MIMO", gives "3".
        String chainType = SystemProperties.get(PSIS_CHAIN_SELECT, "MIMO");
        LogUtil.d(TAG,"chain select is :" + chainType);
        String chainSummary = "3";
        if ("chain0".equals(chainType)) {
            chainSummary = "1";
        } else if ("chain1".equals(chainType)) {
            chainSummary = "2";
        }
        wlanChain.setItemString(chainSummary);
        mItems.add(wlanChain);
        // The items were appended after the adapter was attached, so it must be told to redraw.
        mAdapter.notifyDataSetChanged();
    }
    /**
     * Builds a dialog with masked input limited by DialerKeyListener to dialer characters. OK
     * keeps the screen open only when the text matches exactly. A mismatch, the Cancel button, or
     * cancelling by back or outside touch all call finish().
     */
    private void passwordInput() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        mEditText = new EditText(this);
        mEditText.setKeyListener(DialerKeyListener.getInstance());
        mEditText.setTransformationMethod(PasswordTransformationMethod
                .getInstance());
        builder.setTitle(R.string.enter_password);
        builder.setView(mEditText);
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String strPWD = mEditText.getText().toString();
                        // Compares against a fixed code with exact, case-sensitive equality. Any
                        // other text, including empty, ends the activity.
                        if (strPWD.equals("1234")) {
                            LogUtil.d(TAG, "PSD OK:");
                        } else {
                            finish();
                        }
                    }
                });

        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        AlertDialog altDlg = builder.create();
        // Dismiss the activity when the dialog is cancelled
        altDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        // The dialog is shown before the timer is scheduled, so the edit text is on screen when
        // the keyboard toggle fires.
        altDlg.show();
        // use timer to make pwdEdit auto toggle soft input method
        togSoftInputAuto();
    }

    /**
     * Schedules one run after 200 ms on a non-daemon Timer thread. It toggles the soft keyboard
     * through the input method service, so the keyboard opens for the code field without a tap.
     */
    private void togSoftInputAuto() {
        Timer timer = new Timer(false);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                InputMethodManager mInputMgr = (InputMethodManager) mEditText
                        .getContext().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                mInputMgr.toggleSoftInput(0,
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }, 200);
    }
}
