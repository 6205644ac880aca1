/*
 * Builds command lines for a "myftm" Wi-Fi test tool from spinner choices and sends each one, with
 * a verb prefix, through AppFeature.sendMessage. At startup the activity reads platform and model
 * system properties and checks the Wi-Fi state. Then initView wires seven spinners, whose
 * listeners turn positions into the numeric fields kept on the instance, and four buttons. The
 * emit and receive handlers read those shared fields when pressed, so the command reflects the
 * latest selections. emit_stop reuses the last emit command; receive_stop reads a packet result
 * from a system property. Two platform strings select a longer "-J" command syntax, and the
 * private helpers fill in its parts.
 */
package com.cymerio.engineermode;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cymerio.engineermode.utils.LogUtil;

/**
 * Start and stop handlers grey out the opposite buttons while a test runs and enable them again on
 * stop.
 */
public class WLANTestScreenQCA extends Activity {
    private final String TAG = "WLANTestScreenQCA";
    private final String RESULT_FILE_PATH = "/data/wifi_test_result";
    private WifiManager mWifiManager;
    private String isNet = null;
    private String isOversea = null;
    private String isNetEntryTest = null;
    private String mProductName = null;
    private String mProductPlatform = null;
    //wifi selections
    private Spinner WifiEmitModeSetting = null;
    private Spinner WifiAntennaSetting = null;
    private Spinner WifiFrequenceSetting = null;
    private Spinner WifiDataRateSetting = null;
    private Spinner WifiWlanModeSetting = null;
    private Spinner WifiTxPowerSetting = null;
    private Spinner WifiTPCSetting = null;
    ArrayAdapter<CharSequence> adapter_wifi_emit_mode = null;
    ArrayAdapter<CharSequence> adapter_wifi_antenna = null;
    ArrayAdapter<CharSequence> adapter_wifi_frequence = null;
    ArrayAdapter<CharSequence> adapter_wifi_data_rate = null;
    ArrayAdapter<CharSequence> adapter_wifi_wlan_mode = null;
    ArrayAdapter<CharSequence> adapter_wifi_tx_power = null;
    ArrayAdapter<CharSequence> adapter_wifi_TPC = null;

    // button
    private Button btn_emit = null;
    private Button btn_emit_stop = null;
    private Button btn_receive = null;
    private Button btn_receive_stop = null;
    private TextView receive_text = null;
    // wifi config
    private int mWifiEmitMode = 0;    // 0: continuous emit, otherwise burst emit
    /**
     * One-based antenna number, set to spinner position + 1; stays -1 until the antenna spinner
     * reports a selection.
     */
    private int mWifiAntenna = -1;
    /**
     * Frequency in MHz as text, looked up from the table in getWifiFrequence; null until a
     * selection arrives, which the frequency helpers treat as a parse failure.
     */
    private String mWifiFrequence = null;
    /**
     * Rate code produced from the spinner position by getWifiDataRate's remapping, not the raw
     * position.
     */
    private int mWifiDataRate = -1;
    /**
     * Mode code produced by getWlanMode's remapping; getTestMode turns it into either a "-M" flag
     * or a rate/bandwidth flag.
     */
    private int mWifiWlanMode = -1;
    private int mWifiTxPower = -1;
    private int mWifiTPC = -1;
    // commands for myftm
    private String mWifiTxCommand = null;
    private String mWifiRxCommand = null;

    /**
     * Built in onCreate but only shown when Wi-Fi is not disabled; its OK button closes the
     * activity through mWifiCheckListener.
     */
    private AlertDialog.Builder mBuilder;


    /**
     * Only the positive button finishes the activity; dismissing the dialog any other way leaves
     * the test screen open.
     */
    private DialogInterface.OnClickListener mWifiCheckListener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        finish();
                    }
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wlan_test_screen_qca);
        // Keeps the display on so a long transmit or receive run is not cut off by screen timeout.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mWifiManager = (WifiManager) getSystemService(WIFI_SERVICE);


        isNet = SystemProperties.get("ro.product.net.entry.bbk", "no");
        isOversea = SystemProperties.get("ro.vivo.product.overseas", "no");
        mProductName = AppFeature.getProductModel();
        isNetEntryTest = SystemProperties.get("ro.vivo.net.entry", "no");
        // Empty when the property is unset, which makes every platform check fall through to the
        // generic command format.
        mProductPlatform = SystemProperties.get("ro.vivo.product.platform", "");
        LogUtil.d(TAG, "product_platform: " + mProductPlatform);
        // Without a WifiManager the state check below cannot run, so the activity closes before
        // any view is set up.
        if (mWifiManager == null) {
            LogUtil.d(TAG, "getSystemService wifi or bt fail\n");
            finish();
            return;
        }

        mBuilder = new AlertDialog.Builder(WLANTestScreenQCA.this);
        mBuilder.setTitle(R.string.notice);
        mBuilder.setMessage(R.string.notice_wifi);
        mBuilder.setPositiveButton(android.R.string.ok, mWifiCheckListener);
        // popup notice dialog for WIFI state
        if (mWifiManager.getWifiState() != WifiManager.WIFI_STATE_DISABLED) {
            // Wi-Fi must be disabled for the test to run; in any other state (enabled, enabling,
            // disabling, unknown) the dialog asks the user to leave.
            mBuilder.show();
        } else {
            //toast: WiFi
            Toast.makeText(WLANTestScreenQCA.this, R.string.hint_wifi, Toast.LENGTH_LONG).show();
            // The init message is sent off the main thread; onCreate does not wait for it, so
            // initView runs at once.
            new Thread(new Runnable() {
                public void run() {
                    String msg = "wifi_init";
                    AppFeature.sendMessage(msg);
                }
            }).start();
        }
        // Runs in both branches, so the views are wired even while the notice dialog is showing.
        initView();

    }


    /**
     * Must run after setContentView, since every findViewById here relies on the inflated layout.
     * Each spinner gets an adapter built from a string-array resource, and a listener is attached
     * after its adapter.
     */
    private void initView() {
        //wifi emit mode
        WifiEmitModeSetting = findViewById(R.id.emit_mode);
        adapter_wifi_emit_mode = ArrayAdapter.createFromResource(this,
                R.array.emit_mode, android.R.layout.simple_spinner_item);
        adapter_wifi_emit_mode
                .setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        WifiEmitModeSetting.setAdapter(adapter_wifi_emit_mode);

        //wifi antenna
        WifiAntennaSetting = findViewById(R.id.wifi_antenna);
        adapter_wifi_antenna = ArrayAdapter.createFromResource(this,
                R.array.adapter_wifi_antenna, android.R.layout.simple_spinner_item);
        adapter_wifi_antenna
                .setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        WifiAntennaSetting.setAdapter(adapter_wifi_antenna);
        //wifi frequency
        WifiFrequenceSetting = findViewById(R.id.wifi_frequence);
        adapter_wifi_frequence = ArrayAdapter.createFromResource(this,
                R.array.adapter_wifi_frequence, android.R.layout.simple_spinner_item);
        adapter_wifi_frequence
                .setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        WifiFrequenceSetting.setAdapter(adapter_wifi_frequence);
        //wifi data rate
        WifiDataRateSetting = findViewById(R.id.wifi_data_rate);
        adapter_wifi_data_rate = ArrayAdapter.createFromResource(this,
                R.array.adapter_wifi_data_rate, android.R.layout.simple_spinner_item);
        adapter_wifi_data_rate
                .setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        WifiDataRateSetting.setAdapter(adapter_wifi_data_rate);
        //wlan mode
        WifiWlanModeSetting = findViewById(R.id.wifi_wlan_mode);
        adapter_wifi_wlan_mode = ArrayAdapter.createFromResource(this,
                R.array.adapter_wifi_wlan_mode, android.R.layout.simple_spinner_item);
        adapter_wifi_wlan_mode
                .setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        WifiWlanModeSetting.setAdapter(adapter_wifi_wlan_mode);
        //wifi tx power
        WifiTxPowerSetting = findViewById(R.id.wifi_tx_power);
        adapter_wifi_tx_power = ArrayAdapter.createFromResource(this,
                R.array.adapter_wifi_tx_power, android.R.layout.simple_spinner_item);
        adapter_wifi_tx_power
                .setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        WifiTxPowerSetting.setAdapter(adapter_wifi_tx_power);
        //wifi TPC
        WifiTPCSetting = findViewById(R.id.wifi_TPC);
        adapter_wifi_TPC = ArrayAdapter.createFromResource(this,
                R.array.adapter_wifi_TPC, android.R.layout.simple_spinner_item);
        adapter_wifi_TPC
                .setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        WifiTPCSetting.setAdapter(adapter_wifi_TPC);
        //tx parameters
        WifiEmitModeSetting.setOnItemSelectedListener(getWifiEmitMode);
        // Listeners write straight into the m* fields; the buttons never read the spinners
        // themselves.
        WifiAntennaSetting.setOnItemSelectedListener(getWifiAntenna);
        WifiFrequenceSetting.setOnItemSelectedListener(getWifiFrequence);
        WifiDataRateSetting.setOnItemSelectedListener(getWifiDataRate);
        WifiWlanModeSetting.setOnItemSelectedListener(getWlanMode);
        WifiTxPowerSetting.setOnItemSelectedListener(getWifiTxPower);
        WifiTPCSetting.setOnItemSelectedListener(getWifiTPC);
        //button
        btn_emit = findViewById(R.id.btn_emit);
        btn_emit_stop = findViewById(R.id.btn_emit_stop);
        btn_receive = findViewById(R.id.btn_receive);
        btn_receive_stop = findViewById(R.id.btn_receive_stop);
        receive_text = findViewById(R.id.receive_text);
        // Buttons are wired last, after the spinners, so the fields they read already have their
        // listeners.
        btn_emit.setOnClickListener(emit_start);
        btn_emit_stop.setOnClickListener(emit_stop);
        btn_receive.setOnClickListener(receive_start);
        btn_receive_stop.setOnClickListener(receive_stop);
    }

    //======================View OnClick===================
    private View.OnClickListener emit_start = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            receive_text.setText(" ");
            // Platforms matched here take the "-J" format with phy id, aggregation and MAC flags;
            // any other or empty platform uses the plain "-M" form below.
            if (!(TextUtils.isEmpty(mProductPlatform)) && ("SM8250".equals(mProductPlatform) || "SM8350".equals(mProductPlatform))) {
                LogUtil.d(TAG, "SM8250/SM8350 emit_start wifi_antenna is " + mWifiAntenna + " wifi_wlan_mode is " + mWifiWlanMode + " wifi_frequence is " + mWifiFrequence +
                        " wifi_tx_power is " + mWifiTxPower + " wifi_data_rate is " + mWifiDataRate + " wifi_TPC is " + mWifiTPC);
                if (mWifiEmitMode == 0) {   //continue emit -t 3
                    // Phy id, mode flag and aggregation are derived from the current frequency,
                    // mode and rate. The other values are copied into the command unchanged.
                    String phyid = getPhyid(mWifiFrequence);
                    String testMode = getTestMode(mWifiWlanMode);
                    String aggregation = getAggregation(mWifiDataRate);
                    int dataRate = mWifiDataRate;
                    String frequence = mWifiFrequence;
                    int tpc = mWifiTPC;
                    int txPower = mWifiTxPower;
                    int antenna = mWifiAntenna;
                    // Example: frequency "2437", mode 2, rate 1, TPC 0, power 20, antenna 1 gives
                    // "myftm -J -I 1 -M 2 -k 0 -r 1 -f 2437 -c 0 -p 20 -a 1" plus the 2.4 GHz MAC
                    // flags and " -t 3".
                    mWifiTxCommand = "myftm -J -I " + phyid + testMode + aggregation
                            + " -r " + dataRate + " -f " + frequence
                            + " -c " + tpc + " -p " + txPower + " -a " + antenna
                            + getTestMacAddress(mWifiFrequence) + " -t 3";

                } else {   //burst emit -t 1
                    // Same command as the continuous branch except for the final "-t 1".
                    String phyid = getPhyid(mWifiFrequence);
                    String testMode = getTestMode(mWifiWlanMode);
                    String aggregation = getAggregation(mWifiDataRate);
                    int dataRate = mWifiDataRate;
                    String frequence = mWifiFrequence;
                    int tpc = mWifiTPC;
                    int txPower = mWifiTxPower;
                    int antenna = mWifiAntenna;
                    mWifiTxCommand = "myftm -J -I " + phyid + testMode + aggregation
                            + " -r " + dataRate + " -f " + frequence
                            + " -c " + tpc + " -p " + txPower + " -a " + antenna
                            + getTestMacAddress(mWifiFrequence) + " -t 1";

                }
            } else {  //other platform
                LogUtil.d(TAG, "emit_start wifi_antenna is " + mWifiAntenna + " wifi_wlan_mode is " + mWifiWlanMode + " wifi_frequence is " + mWifiFrequence +
                        " wifi_tx_power is " + mWifiTxPower + " wifi_data_rate is " + mWifiDataRate + " wifi_TPC is " + mWifiTPC);
                // command : myftm -M 6 -a 1 -r 100 -c 0 -f 2437 -p 20 -t 3 (or 1)
                if (mWifiEmitMode == 0) {   //continue emit -t 3
                    // Continuous emit on other platforms passes every setting, with the mode as a
                    // plain "-M" number and no phy id or MAC flags.
                    mWifiTxCommand = "myftm -M " + mWifiWlanMode + " -a " + mWifiAntenna + " -r " + mWifiDataRate + " -c " + mWifiTPC +
                            " -p " + mWifiTxPower + " -f " + mWifiFrequence + " -t 3";
                } else {   //burst emit -t 1
                    // Burst emit on other platforms sends only antenna and frequency, with mode
                    // forced to 0; rate, TPC and power are left out.
                    mWifiTxCommand = "myftm -M 0 -a " + mWifiAntenna + " -f " + mWifiFrequence + " -t 1";
                }
            }
            //emit_start
            LogUtil.d(TAG, "mWifiTxCommand is " + mWifiTxCommand);
            // The "emit " prefix tells the receiver of sendMessage what to do with the command
            // that follows.
            String emit_cmd = "emit " + mWifiTxCommand;
            AppFeature.sendMessage(emit_cmd);
            // Leaves only the emit-stop button usable until emit_stop runs.
            btn_emit.setEnabled(false);
            btn_receive.setEnabled(false);
            btn_receive_stop.setEnabled(false);
        }
    };


    private View.OnClickListener emit_stop = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clears any packet count left from an earlier receive run.
            receive_text.setText(" ");
            btn_emit.setEnabled(true);
            btn_receive.setEnabled(true);
            btn_receive_stop.setEnabled(true);
            String msg = "emit_stop";
            // For the "-J" platforms the stop message carries a full command; on others the bare
            // "emit_stop" word is sent.
            if (!(TextUtils.isEmpty(mProductPlatform)) && ("SM8250".equals(mProductPlatform) || "SM8350".equals(mProductPlatform))) {
                if (!(TextUtils.isEmpty(mWifiTxCommand))) {
                    // Turns the start command into its stop form by swapping the last digit, e.g.
                    // "... -t 3" becomes "... -t 0". The field keeps the rewritten text, so a
                    // second stop sends the same string again.
                    mWifiTxCommand = mWifiTxCommand.substring(0, mWifiTxCommand.length() - 1);
                    mWifiTxCommand = mWifiTxCommand + "0";
                    msg = "emit_stop " + mWifiTxCommand;
                } else {
                    // No emit has been built yet, so a minimal stop command is made from the phy
                    // id alone, e.g. "-I 0" when no frequency is chosen yet.
                    msg = "emit_stop myftm -J -I " + getPhyid(mWifiFrequence) + " -t 0";
                }
            }
            LogUtil.d(TAG, "emit_stop msg=" + msg);
            //emit_stop
            AppFeature.sendMessage(msg);
        }
    };

    private View.OnClickListener receive_start = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            receive_text.setText(" ");
            LogUtil.d(TAG, "receive_start");
            // Leaves only the receive-stop button usable while the receiver runs.
            btn_emit.setEnabled(false);
            btn_receive.setEnabled(false);
            btn_emit_stop.setEnabled(false);
            if (!(TextUtils.isEmpty(mProductPlatform)) && ("SM8250".equals(mProductPlatform) || "SM8350".equals(mProductPlatform))) {
                // Both formats send mode, rate, frequency and antenna with "-x 1"; the only
                // difference is the "-J" flag. Example: "myftm -M 2 -r 1 -f 2437 -a 1 -x 1".
                mWifiRxCommand = "myftm -J -M " + mWifiWlanMode + " -r " + mWifiDataRate + " -f " + mWifiFrequence + " -a " + mWifiAntenna + " -x 1";
            } else {
                mWifiRxCommand = "myftm -M " + mWifiWlanMode + " -r " + mWifiDataRate + " -f " + mWifiFrequence + " -a " + mWifiAntenna + " -x 1";
            }
            LogUtil.d(TAG, "mWifiRxCommand is " + mWifiRxCommand);
            String receive_cmd = "receive " + mWifiRxCommand;
            //receive_start
            AppFeature.sendMessage(receive_cmd);
        }
    };

    private View.OnClickListener receive_stop = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            btn_emit.setEnabled(true);
            btn_receive.setEnabled(true);
            btn_emit_stop.setEnabled(true);
            String msg = "receive_stop";
            //receive_stop
            AppFeature.sendMessage(msg);
            // Waits one second on the calling thread before reading the result property; an
            // interrupt only logs and then reads at once.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                //receive stop
                LogUtil.d(TAG, "receive_stop");
            }
            // The count comes from a system property, not from a reply to sendMessage. "0" is
            // shown when the property is unset.
            String receive_result = SystemProperties.get("persist.sys.wifipck", "0");
            LogUtil.d(TAG, "receive_result:" + receive_result);
            //set the result to the receive_text view
            receive_text.setText(receive_result);
            LogUtil.d(TAG, "receive stop:");

        }
    };

    public AdapterView.OnItemSelectedListener getWifiEmitMode = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            LogUtil.d(TAG, "wifi emit mode is " + (position + 1));
            // Stores the raw position, so position 0 selects continuous emit and any other selects
            // burst.
            mWifiEmitMode = position;
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    public AdapterView.OnItemSelectedListener getWifiAntenna = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            LogUtil.d(TAG, "wifi antenna is " + (position + 1));
            // Converts the zero-based position to a one-based antenna number, e.g. position 0
            // gives antenna 1.
            mWifiAntenna = position + 1;
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    public AdapterView.OnItemSelectedListener getWifiFrequence = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Position indexes this 53-entry table directly, so the spinner's array resource must
            // list the same channels in the same order. A position past the end throws
            // ArrayIndexOutOfBoundsException.
            String[] wifi_frequence_data = {"2412", "2417", "2422", "2427", "2432", "2437",
                    "2442", "2447", "2452", "2457", "2462", "2467", "2472", "2484",
                    "4920", "4940", "4960", "4980", "5040", "5060", "5080",
                    "5180", "5190", "5200", "5210", "5220", "5240", "5260", "5280", "5290",
                    "5300", "5310", "5320", "5500", "5520", "5530", "5540", "5560",
                    "5580", "5600", "5620", "5640", "5660", "5680", "5700",
                    "5745", "5755", "5765", "5775", "5785", "5795", "5805", "5825"};
            LogUtil.d(TAG, "wifi frequence is " + wifi_frequence_data[position]);
            mWifiFrequence = wifi_frequence_data[position];
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    public AdapterView.OnItemSelectedListener getWifiDataRate = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Remaps positions to rate codes, skipping codes 9 and 11: positions 0–7 give 1–8,
            // position 8 gives 10, and position 9 onward gives position + 3, e.g. 9 gives 12.
            if ((position >= 0) && (position <= 7)) {
                mWifiDataRate = position + 1;
            } else if (position == 8) {
                mWifiDataRate = position + 2;
            } else {
                mWifiDataRate = position + 3;
            }
            LogUtil.d(TAG, "wifi data rate is " + mWifiDataRate);
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    public AdapterView.OnItemSelectedListener getWlanMode = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            LogUtil.d(TAG, "wlan mode index is " + position);
            // Positions 0–2 keep their value, 3–5 shift up by one (to 4–6), 6–9 shift up by two
            // (to 8–11), and 10 onward pass through unchanged.
            if (position >= 3 && position <= 5) {
                mWifiWlanMode = position + 1;
            } else if (position >= 6 && position <= 9) {
                mWifiWlanMode = position + 2;
            } else {
                mWifiWlanMode = position;
            }
            LogUtil.d(TAG, "real wlan mode is " + mWifiWlanMode);
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    public AdapterView.OnItemSelectedListener getWifiTxPower = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            LogUtil.d(TAG, "wifi tx power is " + position);
            // Power is the raw spinner position, passed as "-p" without scaling.
            mWifiTxPower = position;
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    public AdapterView.OnItemSelectedListener getWifiTPC = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            LogUtil.d(TAG, "wifi TPC is " + position);
            // TPC is the raw spinner position, passed as "-c".
            mWifiTPC = position;
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

        LogUtil.d(TAG, "onDestroy()");
        // Sent on a fresh thread so the exit message does not run on the main thread during
        // teardown.
        new Thread(new Runnable() {
            public void run() {
                String msg = "exit_wifi_test";
                AppFeature.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Returns "1" for frequencies 2412–2484 MHz and "0" for anything else. A null or non-numeric
     * string is caught and also gives "0".
     */
    private String getPhyid(String freqString) {
        String phyid = "0";
        try {
            int freq = Integer.parseInt(freqString);
            // Bounds are inclusive, so channel 14 at 2484 counts as 2.4 GHz.
            if (freq >= 2412 && freq <= 2484) {
                //2G
                phyid = "1";    //"1":2.4G; "0":5G;
            } else {
                //5G
                phyid = "0";    //"1":2.4G; "0":5G;
            }

        } catch (Exception e) {
            // Catching Exception covers NumberFormatException, including the null passed before
            // any frequency is chosen.
            LogUtil.e(TAG, "failed to parse freq for " + e);
        }
        return phyid;
    }

    private String getTestMacAddress(String freqString) {

        // The 2.4 GHz set is the default, so a null or unparsable frequency gets it. Only a parsed
        // value outside 2412–2484 switches to the 5 GHz set.
        String testMacAddress = " -X 00:03:7F:44:55:69 -Y 00:03:7F:44:55:68 -N 00:03:7F:44:55:70";
        try {
            int freq = Integer.parseInt(freqString);
            if (freq >= 2412 && freq <= 2484) {
                //2G
                testMacAddress = " -X 00:03:7F:44:55:69 -Y 00:03:7F:44:55:68 -N 00:03:7F:44:55:70";
            } else {
                //5G
                testMacAddress = " -X 00:03:7F:44:55:72 -Y 00:03:7F:44:55:71 -N 00:03:7F:44:55:73";
            }

        } catch (Exception e) {
            LogUtil.e(TAG, "failed to parse freq for " + e);
        }
        return testMacAddress;
    }

    /**
     * Maps the mode code to a flag string; the result starts with a space so it can be joined
     * directly after the phy id.
     */
    private String getTestMode(int wlanMode) {
        String testMode = " -M 0";
        // Codes 0–8 give " -M <code>", except code 4, which gives " -M 0".
        if (wlanMode >= 0 && wlanMode <= 8) {
            if (wlanMode == 4) {
                testMode = " -M 0";
            } else {
                testMode = " -M " + wlanMode;
            }
        } else {
            // Codes outside 0–8, including the initial -1, give a rate/bandwidth flag of code
            // minus one, e.g. mode 10 gives " --gI 2 --nss 1 --rateBw 9".
            testMode = " --gI 2 --nss 1 --rateBw " + (wlanMode - 1);
        }
        return testMode;
    }

    /**
     * Returns " -k 0" for rate codes 1, 2, 3 and 6, and " -k 1" for every other code, including 0
     * and the initial -1.
     */
    private String getAggregation(int dataRate) {
        String aggregation = " -k 1";
        //get aggregation
        switch (dataRate) {
            case 0:
                aggregation = " -k 1";
                break;
            case 1:
                aggregation = " -k 0";
                break;
            case 2:
                aggregation = " -k 0";
                break;
            case 3:
                aggregation = " -k 0";
                break;
            case 6:
                aggregation = " -k 0";
                break;
            default:
                break;
        }
        return aggregation;
    }
}
