/*
 * Shows a live battery and charger diagnostics page, rebuilt from sysfs nodes and system
 * properties about once a second while the activity is in the foreground. onCreate picks a
 * platform layout from a charge-version property and probes direct-charge support, which also sets
 * adapterType. It then renders once and starts a two-second wait. onResume and onPause start and
 * stop batteryInfoRunnable, which calls updateBatteryInfo and reposts itself; each update rebuilds
 * the whole text and stores the charging status in mChargeState. When launched with the
 * is_aqc_testing extra, the volume keys pass or step back through a test sequence by finishing
 * with a result, gated by that wait and the charging status.
 */
package com.cymerio.engineermode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemProperties;
import android.view.KeyEvent;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.cymerio.engineermode.charge.ChargerWorker;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.SystemUtil;
import com.cymerio.engineermode.verifytest.aqc.AqcVerifyTest;
import com.cymerio.engineermode.verifytest.interference.TwoButtonDialogUtils;

/**
 * All state lives in instance fields shared by the refresh loop and the key handlers, while every
 * sysfs path is a constant fixed when the class is initialised.
 */
public class BatteryTestScreen extends Activity {
    private final String TAG = "BatteryTestScreen";
    /**
     * The only public path; both layouts of updateBatteryInfo read the charge percentage from it.
     */
    public static final String BATTERY_CAPACITY =
            "/sys/class/power_supply/battery/capacity";
    private static final String BATTERY_CAPACITY_MTK =
            "/sys/class/power_supply/battery/capacity";
    private static final String BATTERY_VOLT =
            "/sys/class/power_supply/battery/voltage_now";
    /**
     * Read by the first layout, where the value may arrive in either of two scales;
     * updateBatteryInfo normalises it before display.
     */
    private static final String BATTERY_VOLT_MTK =
            "/sys/class/power_supply/battery/voltage";
    private static final String CHARGING_VOLT =
            "/sys/class/power_supply/battery/charge_now";
    private static final String CHARGING_VOLT_MTK =
            "/sys/class/power_supply/battery/charger_voltage";
    /**
     * Charger voltage node chosen instead of CHARGING_VOLT_MTK when batteryMtkTransformQcom is
     * set.
     */
    private static final String CHARGING_VOLT_MTK_TRANSFORM_QCOM =
            "/sys/class/power_supply/battery/chg_voltage";
    private static final String BATT_FLOAT_VOLTAGE =
            "/sys/class/power_supply/battery/voltage_max";
    private static final String CHARGING_CURRENT =
            "/sys/class/power_supply/battery/current_now";
    private static final String CHARGING_CURRENT_MTK =
            "/sys/devices/platform/battery/fg_current";
    private static final String CHARGING_TYPE_MTK =
            "/sys/class/power_supply/battery/charger_type";
    private static final String CHARGING_DUMP_MTK =
            "/sys/devices/platform/swithing_charging/reg_access";
    private static final String BATTERY_TEMP =
            "/sys/class/power_supply/battery/temp";
    private static final String BATTERY_TEMP_MTK =
            "/sys/class/power_supply/battery/temperature";
    private static final String BATTERY_STATUS =
            "/sys/class/power_supply/battery/status";
    private static final String BATTERY_STATUS_MTK =
            "/sys/class/power_supply/battery/status";
    private static final String BATTERY_VEND_MTK =
            "/sys/devices/platform/battery_id/id_info";
    private static final String BATTERY_OCV =
            "/sys/class/power_supply/battery/voltage_ocv";
    private static final String BOARD_TEMP =
            "/sys/class/power_supply/battery/board_temp";
    private static final String PRIMARY_BOARD_TEMP =
            "/sys/class/power_supply/battery/primary_board_temp";
    private static final String BQ_BMS_INFO =
            "/sys/class/power_supply/bq_bms/fg_info";
    private static final String WPC_DEBUG_INFO =
            "/sys/class/power_supply/wpc/debug_info";
    private static final String BATTERY_DEBUG_INFO =
            "/sys/class/power_supply/battery/debug_info";
    private static final String SOC_COUNT =
            "/sys/class/power_supply/battery/soc_count";
    private static final String FG_CYCLE_COUNT =
            "/sys/class/power_supply/battery/cycle_count";
    private static final String MCU_DEBUG_INFO =
            "/sys/class/power_supply/mcu/debug_info";
    private static final String BMS_CHARGE_FULL =
        "/sys/class/power_supply/bms/charge_full";
    private static final String BMS_CHARGE_FULL_DESIGN =
        "/sys/class/power_supply/bms/charge_full_design";
    private static final String BQ_BMS_CHARGE_FULL =
        "/sys/class/power_supply/bq_bms/charge_full";
    private static final String BQ_BMS_CHARGE_FULL_DESIGN =
        "/sys/class/power_supply/bq_bms/charge_full_design";
    /**
     * Refresh period in milliseconds between batteryInfoRunnable runs, and also the delay before
     * the first run after onResume.
     */
    private static final int DELAY = 1000;
    private static final String BOARD_VERSION =
        "/sys/devs_list/board_version";
    /**
     * Codes read from the BATTERY_ADAPTER node into adapterType; updateBatteryInfo compares
     * against TYPE_HALF_VOLTAGE_ADAPTER_10V_4000MA, so codes 4, 5 or any higher value add master
     * and slave readings.
     */
    private static final int TYPE_COMMON_ADAPTER = 0;
    private static final int TYPE_LOW_VOLTAGE_ADAPTER = 1;
    private static final int TYPE_HALF_VOLTAGE_ADAPTER_10V_2250MA = 2;
    private static final int TYPE_LARGE_CURRENT_ADAPTER = 3;
    private static final int TYPE_HALF_VOLTAGE_ADAPTER_10V_4000MA = 4;
    private static final int TYPE_HALF_VOLTAGE_ADAPTER_20V_6000MA = 5;
    /**
     * Node path obtained from ChargerWorker once when the class is initialised; vivoDchgSupported
     * reads the adapter code from it.
     */
    private static final String BATTERY_ADAPTER = ChargerWorker.getChargeDev(8);
    /**
     * The direct-charge controller nodes share the directory returned by
     * AppFeature.getStmDirPath(), evaluated once at class initialisation; they are only read when
     * isVivoDchgSupported is true.
     */
    private static final String stm32l011_CHARGE_CURRENT = AppFeature.getStmDirPath() + "ibus";
    private static final String stm32l011_MASTER_CHARGE_CURRENT = AppFeature.getStmDirPath() + "master_ibus";
    private static final String stm32l011_SLAVE_CHARGE_CURRENT = AppFeature.getStmDirPath() + "slave_ibus";
    private static final String stm32l011_CHARGE_VOLT = AppFeature.getStmDirPath() + "vbus";
    private static final String stm32l011_CHARGE_STATE = AppFeature.getStmDirPath() + "chg_enable";
    private static final String stm32l011_MASTER_CHARGE_STATE = AppFeature.getStmDirPath() + "master_chg_enable";
    private static final String stm32l011_SLAVE_CHARGE_STATE = AppFeature.getStmDirPath() + "slave_chg_enable";
    private static final String stm32l011_BATT_VOLT = AppFeature.getStmDirPath() + "vbat";
    private static final String stm32l011_CABLE_MOHM = AppFeature.getStmDirPath() + "cable_mohm";
    private static final String stm32l011_BATT_TEMP = AppFeature.getStmDirPath() + "bat_temp";
    private static final String stm32l011_BATT_CONN_TEMP = AppFeature.getStmDirPath() + "bat_conn_temp";
    private static final String stm32l011_MASTER_BATT_CONN_TEMP = AppFeature.getStmDirPath() + "master_bat_conn_temp";
    private static final String stm32l011_PCB_CONN_TEMP = AppFeature.getStmDirPath() + "pcb_conn_temp";
    private static final String stm32l011_USB_CONN_TEMP = AppFeature.getStmDirPath() + "usb_conn_temp";
    private static final String stm32l011_ADAPTER_TEMP = AppFeature.getStmDirPath() + "adapter_temp";
    private static final String stm32l011_ADAPTER_CONN_TEMP = AppFeature.getStmDirPath() + "adapter_conn_temp";
    private static final String stm32l011_DP = AppFeature.getStmDirPath() + "dp";
    private static final String stm32l011_DM = AppFeature.getStmDirPath() + "dm";
    private static final String stm32l011_CABLE_MATCHED = AppFeature.getStmDirPath() + "cable_matched";
    private static final String stm32l011_ANALOG_I2C_READ_COUNT = AppFeature.getStmDirPath() + "analog_i2c_read_count";
    private static final String stm32l011_ANALOG_I2C_WRITE_COUNT = AppFeature.getStmDirPath() + "analog_i2c_write_count";
    private static final String stm32l011_UART_TX_COUNT = AppFeature.getStmDirPath() + "uart_tx_count";
    private static final String stm32l011_UART_RX_COUNT = AppFeature.getStmDirPath() + "uart_rx_count";
    private static final String stm32l011_AP_I2C_READ_COUNT = AppFeature.getStmDirPath() + "ap_i2c_read_count";
    private static final String stm32l011_AP_I2C_WRITE_COUNT = AppFeature.getStmDirPath() + "ap_i2c_write_count";
    private static final String stm32l011_ADAPTER_I2C_READ_COUNT = AppFeature.getStmDirPath() + "adapter_i2c_read_count";
    private static final String stm32l011_ADAPTER_I2C_WRITE_COUNT = AppFeature.getStmDirPath() + "adapter_i2c_write_count";
    private static final String stm32l011_ADAPTER_UART_TX_COUNT = AppFeature.getStmDirPath() + "adapter_uart_tx_count";
    private static final String stm32l011_ADAPTER_UART_RX_COUNT = AppFeature.getStmDirPath() + "adapter_uart_rx_count";
    private static final String stm32l011_ADAPTER_STATUS_MONITOR = AppFeature.getStmDirPath() + "adapter_status_monitor";
    /**
     * Unlike its neighbours, this node uses a fixed absolute path rather than the controller
     * directory.
     */
    private static final String stm32l011_LCM_TEMP = "/sys/class/power_supply/cms/lcm_temp";
    private static final String stm32l011_IN_VERSION = AppFeature.getStmDirPath() + "in_version";
    private static final String stm32l011_OUT_VERSION = AppFeature.getStmDirPath() + "out_version";

    /**
     * Read once per activity instance; "1" adds the last fast-charge current line to the first
     * layout.
     */
    private String mFastCharge = SystemProperties.get("persist.vivo.check_fast_charge", "0");
    /**
     * "1" shows the cycle and capacity block in the second layout, as does an eng build.
     */
    private String mBattCycleDebug = SystemProperties.get("persist.vivo.batt_cycle_debug", "0");
    /**
     * Static, so it is read once per process when the class loads.
     */
    private static final String mBuildType = SystemProperties.get("ro.build.type", "");
    private TextView mTextView;
    /**
     * Last status text read by updateBatteryInfo; onKeyUp compares it to "Discharging" to decide
     * whether the AQC step may pass. Empty until the first refresh.
     */
    private String mChargeState = "";

    private Handler mHandler = new Handler();
    /**
     * Result of vivoDchgSupported, computed once in onCreate; gates the whole direct-charge block
     * of the second layout.
     */
    private boolean isVivoDchgSupported = false;
    /**
     * Adapter code from the BATTERY_ADAPTER node; stays TYPE_COMMON_ADAPTER for the listed models
     * in vivoDchgSupported and when the node read returns null.
     */
    private int adapterType = TYPE_COMMON_ADAPTER;
    /**
     * True for the first two seconds after onCreate; while set, the AQC volume-down pass is
     * refused with a toast.
     */
    private boolean mWait = false;

    /**
     * Set in onCreate from persist.vivo.charge.version; when true, updateBatteryInfo uses the
     * second layout even on a solution other than QCOM or SAMSUNG.
     */
    private boolean batteryMtkTransformQcom = false;

    /**
     * Posted once from onCreate, 2000 ms later, to end the wait period.
     */
    Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // Clearing this lets the next volume-down release in AQC mode get past the wait check.
            mWait = false;
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Same extra the key handlers check; only AQC runs get this extra window flag.
        if (intent.getBooleanExtra("is_aqc_testing", false)) {
            getWindow().addPrivateFlags(AppFeature.FLAG_HOMEKEY_DISPATCHED);
        }

        // charge version 1 or above: MTK platform exposing QCOM-style battery nodes
        try {
            // The default "-1" gives false, and a non-numeric value throws into the catch and also
            // leaves the flag false. Example: "1" or "2" selects the second layout.
            int chargeVersion = Integer.parseInt(SystemProperties.get("persist.vivo.charge.version", "-1"));
            batteryMtkTransformQcom = (chargeVersion >= 1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A single TextView wrapped in a ScrollView holds the whole report, so long debug dumps
        // can be scrolled.
        mTextView = new TextView(this);
        ScrollView mScrollView = new ScrollView(this);
        mScrollView.addView(mTextView);
        setContentView(mScrollView);
        // Must run before the first updateBatteryInfo, since it also sets adapterType, which
        // selects single or master/slave readings.
        isVivoDchgSupported = vivoDchgSupported();
        // Renders once right away rather than waiting DELAY for the first scheduled refresh.
        updateBatteryInfo();
        // Starts the two-second wait that blocks the AQC pass key until mRunnable clears it.
        mWait = true;
        mHandler.postDelayed(mRunnable, 2000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the refresh loop; each run reposts itself, so the page keeps updating about once
        // per DELAY while resumed.
        mHandler.postDelayed(batteryInfoRunnable, DELAY);
        LogUtil.d(TAG, "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes any pending refresh so no reads or UI updates happen while paused; onResume
        // starts the loop again.
        mHandler.removeCallbacks(batteryInfoRunnable);
        LogUtil.d(TAG, "onPause");
    }

    /**
     * Self-reposting refresh task run through mHandler, which was created on the activity's main
     * thread, so updateBatteryInfo may set the TextView directly.
     */
    Runnable batteryInfoRunnable = new Runnable() {
        @Override
        public void run() {
            LogUtil.d(TAG, "Update battery information.");
            updateBatteryInfo();
            // Reposted after the update finishes, so refreshes are spaced DELAY apart plus the
            // time the reads take.
            mHandler.postDelayed(batteryInfoRunnable, DELAY);
        }
    };
    /**
     * Rebuilds the full report string from scratch on each call and replaces the TextView text, so
     * no line carries over between refreshes. The first layout is used unless the solution is QCOM
     * or SAMSUNG or batteryMtkTransformQcom is set; the second adds optional blocks for direct
     * charging, wireless debug info and cycle data.
     */
    public void updateBatteryInfo() {
        String batteryInfo = null;
        if (!AppFeature.getSolution().equals("QCOM")
            && !AppFeature.getSolution().equals("SAMSUNG")
            && !batteryMtkTransformQcom) {
            // Shown as read with no parsing, so this line is always present.
            String battery_capacity = AppFeature.readFileByLine(BATTERY_CAPACITY);
            batteryInfo = getString(R.string.battery_percent) + ": " + battery_capacity + "%\n";
            try {
                float battery_volt = 0.0f;
                if(batteryMtkTransformQcom) {
                    String battery_volt_str = AppFeature.readFileByLine(BATTERY_VOLT);
                    battery_volt = Float.parseFloat(battery_volt_str) / 1000000.0f;
                } else {
                    // Values above 1000000 are scaled down by 1000 first. Example: 3850000 becomes
                    // 3850, then 3850 / 1000.0 gives 3.85; a reading of 3850 goes straight to
                    // 3.85.
                    int batteryVuseMv = Integer.parseInt(AppFeature.readFileByLine(BATTERY_VOLT_MTK));
                    if (batteryVuseMv > 1000000) {
                        batteryVuseMv = batteryVuseMv / 1000;
                    }
                    battery_volt = (float)batteryVuseMv / 1000.0f;
                }
                batteryInfo += getString(R.string.battery_volt) + ": " + battery_volt + "\n";
            } catch (Exception e) {
                batteryInfo += getString(R.string.battery_volt) + ": NULL\n";
            }
            // Stays 0 when the read or parse fails, so the line then shows 0.0 rather than being
            // omitted.
            float battery_temp = 0.0f;
            try {
                String battery_temp_str = null;
                if(batteryMtkTransformQcom) {
                    battery_temp_str = AppFeature.readFileByLine(BATTERY_TEMP);
                } else {
                    battery_temp_str = AppFeature.readFileByLine(BATTERY_TEMP_MTK);
                }
                battery_temp = Float.parseFloat(battery_temp_str);
            } catch(Exception ex) {
                LogUtil.e(TAG, "Exception:" + ex.getMessage());
            }
            // The node value is in tenths: 305 is shown as 30.5.
            batteryInfo += getString(R.string.battery_temp) + ": " + battery_temp / 10.0f + "\n";

            // Saved in a field for onKeyUp's charging check as well as displayed.
            mChargeState = AppFeature.readFileByLine(BATTERY_STATUS);
            batteryInfo += getString(R.string.charging_status) + ": " + mChargeState + "\n";
            try {
                float battery_charge_volt = 0.0f;
                String battery_charge_volt_str = null;
                if(batteryMtkTransformQcom) {
                    battery_charge_volt_str = AppFeature.readFileByLine(CHARGING_VOLT_MTK_TRANSFORM_QCOM);
                } else {
                    battery_charge_volt_str = AppFeature.readFileByLine(CHARGING_VOLT_MTK);
                }
                // Divided by 1000.0, so 5000 is shown as 5.0; a failure prints NULL instead.
                battery_charge_volt = Float.parseFloat(battery_charge_volt_str) / 1000.0f;
                batteryInfo += getString(R.string.charging_volt) + ": " + battery_charge_volt + "\n";
            } catch (Exception e) {
                batteryInfo += getString(R.string.charging_volt) + ": NULL\n";
            }
            // Stays 0 on failure, so the line then shows 0.
            int battery_current = 0;
            try {
                String battery_current_str = null;
                if(batteryMtkTransformQcom) {
                    battery_current_str = AppFeature.readFileByLine(CHARGING_CURRENT);
                } else {
                    battery_current_str = AppFeature.readFileByLine(CHARGING_CURRENT_MTK);
                }
                battery_current = Integer.parseInt(battery_current_str);
            } catch(Exception ex) {
                LogUtil.e(TAG, "Exception:" + ex.getMessage());
            }
            // Integer division drops the last digit: 12345 is shown as 1234.
            batteryInfo += getString(R.string.current) + ": " + battery_current / 10 + "\n";
            // The property selects which label array maps the charger type code; "1" selects
            // usb_charge_type_new, anything else the older array.
            String charge_type_support = SystemUtil.getSystemProperty("persist.vivo.charge_type.map_scheme", "");
            String[] ChargeType;
            if (charge_type_support.equals("1")) {
                ChargeType = getResources().getStringArray(
                        R.array.usb_charge_type_new);
            }
            else {
                ChargeType = getResources().getStringArray(
                        R.array.usb_charge_type);
            }
            // Defaults to 0 if the node can't be parsed, so the first label of the array is shown.
            int charge_type = 0;
            String charge_type_path = CHARGING_TYPE_MTK;
            try {
                charge_type = Integer.parseInt(AppFeature.readFileByLine(charge_type_path));
            } catch(Exception ex) {
                LogUtil.e(TAG, "Exception:" + ex.getMessage());
            }
            // The code read from the node is used directly as the array index.
            batteryInfo += getString(R.string.charging_type) + ": " + ChargeType[charge_type] + "\n";
            if(mFastCharge.equals("1")) {
                // Only read when persist.vivo.check_fast_charge is "1"; the value follows the
                // label with no separator.
                String fast_charge_current = "/cache/recovery/last_ChargeCurrent";
                String current = AppFeature.readFileByLine(fast_charge_current);
                batteryInfo += getString(R.string.charge_value) + current + "\n";
            }
            String battery_id = AppFeature.readFileByLine(BATTERY_VEND_MTK);
            batteryInfo += getString(R.string.battery_id) + ": " + battery_id + "\n";
            // Register dump read as multiple lines and shown as is.
            String dump = AppFeature.readFileByMutilLine(CHARGING_DUMP_MTK);
            batteryInfo += "DUMP: " + dump + "\n";
        } else {
            String battery_capacity = AppFeature.readFileByLine(BATTERY_CAPACITY);
            batteryInfo = getString(R.string.battery_percent) + ": " + battery_capacity + "%\n";
            try {
                // The node value is divided by 1000000.0: 3850000 is shown as 3.85.
                float battery_volt = Integer.parseInt(AppFeature.readFileByLine(BATTERY_VOLT)) / 1000000.0f;
                batteryInfo += getString(R.string.battery_volt) + ": " + battery_volt + "\n";
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            try {
                // The line only appears when the node exists; the value is divided by 1000.0, so
                // 3700 is shown as 3.7.
                if(AppFeature.isFileExist(BATTERY_OCV)) {
                    float ocv_voltage = Integer.parseInt(AppFeature.readFileByLine(BATTERY_OCV)) / 1000.0f;
                    batteryInfo += getString(R.string.ocv_voltage) + ocv_voltage + "\n";
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            try {
                // Tenths again: 305 is shown as 30.5.
                float battery_temp = Integer.parseInt(AppFeature.readFileByLine(BATTERY_TEMP)) / 10.0f;
                batteryInfo += getString(R.string.battery_temp) + ": " + battery_temp + "\n";
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            mChargeState = AppFeature.readFileByLine(BATTERY_STATUS);
            batteryInfo += getString(R.string.charging_status) + ": " + mChargeState + "\n";
            try {
                // Divided by 1000.0: 1500 is shown as 1.5.
                float current = Integer.parseInt(AppFeature.readFileByLine(CHARGING_CURRENT)) / 1000.0f;
                batteryInfo += getString(R.string.current) + ": " + current + "\n";
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // QCOM8996 uses the board_temp node, other platforms primary_board_temp; either line
            // is skipped when the read returns null, and the value is in tenths.
            if (AppFeature.getPlatform().equals("QCOM8996")) {
                String board_temp = AppFeature.readFileByLine(BOARD_TEMP);
                if (board_temp != null) {
                    batteryInfo += getString(R.string.board_temp) + ": " + Float.parseFloat(board_temp) / 10.0f + "\n";
                }
            } else {
                String board_temp = AppFeature.readFileByLine(PRIMARY_BOARD_TEMP);
                if (board_temp != null) {
                    batteryInfo += getString(R.string.board_temp) + ": " + Float.parseFloat(board_temp) / 10.0f + "\n";
                }
            }
            // Each multi-line debug block is appended only when its read returns non-null.
            String fg_info = AppFeature.readFileByMutilLine(BQ_BMS_INFO);
            if(fg_info != null) {
                batteryInfo += fg_info + "\n";
            }

            String battery_debug_info = AppFeature.readFileByMutilLine(BATTERY_DEBUG_INFO);
            if(battery_debug_info != null) {
                batteryInfo += battery_debug_info + "\n";
            }

            // Direct-charge block, shown only when vivoDchgSupported returned true in onCreate.
            if(isVivoDchgSupported) {
                //add DC path info
                batteryInfo += getString(R.string.low_voltage_current) + ":"
                + AppFeature.readFileByLine(getFilesDir() + "/LowVoltageCharge") + "\n";
                //stm32l011 direct  Charge
                batteryInfo += "\n" + getString(R.string.stm32l011_direct_charge_info) + "\n";
                // adapterType 4 or above appends master and slave readings in brackets after the
                // combined value; lower types show only the combined value. The same test is
                // repeated for charge state and connector temperature.
                if (TYPE_HALF_VOLTAGE_ADAPTER_10V_4000MA <= adapterType) {
                    batteryInfo += getString(R.string.stm32l011_direct_charge_current) + ": " + AppFeature.readFileByLine(stm32l011_CHARGE_CURRENT) + " [M:" + AppFeature.readFileByLine(stm32l011_MASTER_CHARGE_CURRENT) + "  S:" + AppFeature.readFileByLine(stm32l011_SLAVE_CHARGE_CURRENT) + "]\n";
                } else {
                    batteryInfo += getString(R.string.stm32l011_direct_charge_current) + ": " + AppFeature.readFileByLine(stm32l011_CHARGE_CURRENT) + "\n";
                }
                batteryInfo += getString(R.string.stm32l011_direct_charge_volt) + ": " + AppFeature.readFileByLine(stm32l011_CHARGE_VOLT) + "\n";
                if (TYPE_HALF_VOLTAGE_ADAPTER_10V_4000MA <= adapterType) {
                    batteryInfo += getString(R.string.stm32l011_direct_charge_state) + ": " + AppFeature.readFileByLine(stm32l011_CHARGE_STATE) +" [M:" + AppFeature.readFileByLine(stm32l011_MASTER_CHARGE_STATE) + "  S:" + AppFeature.readFileByLine(stm32l011_SLAVE_CHARGE_STATE) + "]\n";
                } else {
                    batteryInfo += getString(R.string.stm32l011_direct_charge_state) + ": " + AppFeature.readFileByLine(stm32l011_CHARGE_STATE) + "\n";
                }
                batteryInfo += getString(R.string.stm32l011_direct_battery_voltage) + ": " + AppFeature.readFileByLine(stm32l011_BATT_VOLT) + "\n";
                batteryInfo += getString(R.string.stm32l011_direct_cable_mohm) + ": " + AppFeature.readFileByLine(stm32l011_CABLE_MOHM) + "\n";

                // Skipped entirely when the read returns null; otherwise the value is in tenths,
                // so 412 shows as 41.2.
                String stm_bat_temp_s = AppFeature.readFileByLine(stm32l011_BATT_TEMP);
                if(stm_bat_temp_s != null) {
                    try {
                        float stm_bat_temp = Integer.parseInt(stm_bat_temp_s) / 10.0f;
                        batteryInfo += getString(R.string.stm32l011_direct_battery_temp) + ": " + stm_bat_temp + "\n";
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                // Both connector temperatures start at 0.0, so a null read shows 0.0; a bad number
                // in either node drops the whole connector line because both parses share one try.
                String stm_bat_conn_temp_s;
                String stm_master_bat_conn_temp_s;
                float stm_bat_conn_temp = .0f;
                float stm_master_bat_conn_temp = .0f;
                try {
                    stm_bat_conn_temp_s = AppFeature.readFileByLine(stm32l011_BATT_CONN_TEMP);
                    stm_master_bat_conn_temp_s = AppFeature.readFileByLine(stm32l011_MASTER_BATT_CONN_TEMP);
                    if(stm_bat_conn_temp_s != null) {
                        stm_bat_conn_temp = Integer.parseInt(stm_bat_conn_temp_s) / 10.0f;
                    }
                    if(stm_master_bat_conn_temp_s != null) {
                        stm_master_bat_conn_temp = Integer.parseInt(stm_master_bat_conn_temp_s) / 10.0f;
                    }
                    if (TYPE_HALF_VOLTAGE_ADAPTER_10V_4000MA <= adapterType) {
                        batteryInfo += getString(R.string.stm32l011_direct_battery_conn_temp) + ": M:" + stm_master_bat_conn_temp + "  S:" + stm_bat_conn_temp + "\n";
                    } else {
                        batteryInfo += getString(R.string.stm32l011_direct_battery_conn_temp) + ": " + stm_bat_conn_temp + "\n";
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                // Each of these temperatures has its own try, so one unparsable node drops only
                // its own line; values are in tenths.
                try {
                    float stm_pcb_conn_temp = Integer.parseInt(AppFeature.readFileByLine(stm32l011_PCB_CONN_TEMP)) / 10.0f;
                    batteryInfo += getString(R.string.stm32l011_direct_pcb_conn_temp) + ": " + stm_pcb_conn_temp + "\n";
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                try {
                    float stm_usb_conn_temp = Integer.parseInt(AppFeature.readFileByLine(stm32l011_USB_CONN_TEMP)) / 10.0f;
                    batteryInfo += getString(R.string.stm32l011_direct_usb_conn_temp) + ": " + stm_usb_conn_temp + "\n";
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                try {
                    float stm_adapter_temp = Integer.parseInt(AppFeature.readFileByLine(stm32l011_ADAPTER_TEMP)) / 10.0f;
                    batteryInfo += getString(R.string.stm32l011_direct_adapter_temp) + ": " + stm_adapter_temp + "\n";
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                try {
                    float stm_adapter_conn_temp = Integer.parseInt(AppFeature.readFileByLine(stm32l011_ADAPTER_CONN_TEMP)) / 10.0f;
                    batteryInfo += getString(R.string.stm32l011_direct_adapter_conn_temp) + ": " + stm_adapter_conn_temp + "\n";
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                // The remaining controller values are shown as read, with no parsing, so these
                // lines are always present.
                batteryInfo += getString(R.string.stm32l011_direct_dp) + ": " + AppFeature.readFileByLine(stm32l011_DP) + "\n";
                batteryInfo += getString(R.string.stm32l011_direct_dm) + ": " + AppFeature.readFileByLine(stm32l011_DM) + "\n";
                batteryInfo += getString(R.string.stm32l011_direct_cable_matched) + ": " + AppFeature.readFileByLine(stm32l011_CABLE_MATCHED) + "\n";
                batteryInfo += getString(R.string.stm32l011_direct_lcm_temp) + ": " + AppFeature.readFileByLine(stm32l011_LCM_TEMP) + "\n";
                batteryInfo += getString(R.string.stm32l011_direct_analog_i2c_read_count) + ": " + AppFeature.readFileByLine(stm32l011_ANALOG_I2C_READ_COUNT) + "\n";
                batteryInfo += getString(R.string.stm32l011_direct_analog_i2c_write_count) + ": " + AppFeature.readFileByLine(stm32l011_ANALOG_I2C_WRITE_COUNT) + "\n";
                batteryInfo += getString(R.string.stm32l011_direct_uart_tx_count) + ": " + AppFeature.readFileByLine(stm32l011_UART_TX_COUNT) + "\n";
                batteryInfo += getString(R.string.stm32l011_direct_uart_rx_count) + ": " + AppFeature.readFileByLine(stm32l011_UART_RX_COUNT) + "\n";
                batteryInfo += getString(R.string.stm32l011_direct_ap_i2c_read_count) + ": " + AppFeature.readFileByLine(stm32l011_AP_I2C_READ_COUNT) + "\n";
                batteryInfo += getString(R.string.stm32l011_direct_ap_i2c_write_count) + ": " + AppFeature.readFileByLine(stm32l011_AP_I2C_WRITE_COUNT) + "\n";
                batteryInfo += getString(R.string.stm32l011_direct_adapter_i2c_read_count) + ": " + AppFeature.readFileByLine(stm32l011_ADAPTER_I2C_READ_COUNT) + "\n";
                batteryInfo += getString(R.string.stm32l011_direct_adapter_i2c_write_count) + ": " + AppFeature.readFileByLine(stm32l011_ADAPTER_I2C_WRITE_COUNT) + "\n";
                batteryInfo += getString(R.string.stm32l011_direct_adapter_uart_tx_count) + ": " + AppFeature.readFileByLine(stm32l011_ADAPTER_UART_TX_COUNT) + "\n";
                batteryInfo += getString(R.string.stm32l011_direct_adapter_uart_rx_count) + ": " + AppFeature.readFileByLine(stm32l011_ADAPTER_UART_RX_COUNT) + "\n";
                batteryInfo += getString(R.string.stm32l011_direct_adapter_status_monitor) + ": " + AppFeature.readFileByLine(stm32l011_ADAPTER_STATUS_MONITOR) + "\n";
                batteryInfo += getString(R.string.stm32l011_in_version) + ": " + AppFeature.readFileByLine(stm32l011_IN_VERSION) + "\n";
                batteryInfo += getString(R.string.stm32l011_out_version) + ": " + AppFeature.readFileByLine(stm32l011_OUT_VERSION) + "\n";
                // The board version is read only inside the direct-charge block.
                String board_id = AppFeature.readFileByLine(BOARD_VERSION);
                batteryInfo += getString(R.string.board_id) + ": " + board_id + "\n";
                String mcu_debug_info = AppFeature.readFileByMutilLine(MCU_DEBUG_INFO);
                if(mcu_debug_info != null) {
                    batteryInfo += mcu_debug_info + "\n";
                }
            }
            // Wireless-charging debug text is appended for any device in the second layout when
            // the node read returns non-null.
            String wpc_debug_info = AppFeature.readFileByMutilLine(WPC_DEBUG_INFO);
            if(wpc_debug_info != null) {
                batteryInfo += wpc_debug_info + "\n";
            }
            // The cycle block appears when persist.vivo.batt_cycle_debug is "1" or the build type
            // is eng.
            if(mBattCycleDebug.equals("1") || mBuildType.equals("eng")) {
                batteryInfo += "\n";
                String fg_cycle_count = AppFeature.readFileByLine(FG_CYCLE_COUNT);
                batteryInfo += "fg_count : " + fg_cycle_count + "\n";
                String soc_count = AppFeature.readFileByLine(SOC_COUNT);
                // Stays -1 when the node read returns null.
                int soc_count_value = -1;
                if(soc_count != null) {
                    soc_count_value = Integer.parseInt(soc_count);
                }

                // The last two digits become the decimal part: 12345 prints as 123.45.
                batteryInfo += "soc_count : " + (soc_count_value / 100) + "." + (soc_count_value % 100) + "\n";
                String batt_float_voltage = AppFeature.readFileByLine(BATT_FLOAT_VOLTAGE);
                batteryInfo += "BATT_Float_Voltage : " + batt_float_voltage + "\n";
                String bq_bms_charge_full = AppFeature.readFileByLine(BQ_BMS_CHARGE_FULL);
                String bq_bms_charge_full_design = AppFeature.readFileByLine(BQ_BMS_CHARGE_FULL_DESIGN);
                String bms_charge_full = AppFeature.readFileByLine(BMS_CHARGE_FULL);
                String bms_charge_full_design = AppFeature.readFileByLine(BMS_CHARGE_FULL_DESIGN);
                // Shows the bq_bms full and design capacities, then the bms ones, each as read.
                batteryInfo += "FG_charge_full(design) : " + bq_bms_charge_full + "(" + bq_bms_charge_full_design +") | " + bms_charge_full + "(" + bms_charge_full_design + ")\n";
            }
        }
        // Replaces the previous report in one call.
        mTextView.setText(batteryInfo);
    }

    /**
     * Returns true for a fixed list of product models without touching adapterType. Any other
     * model reads the adapter code, returns true for codes 1, 2, 4 and 5, and stores the parsed
     * code in adapterType whatever it is. Example: "3" leaves support false but sets adapterType
     * to 3; "5" gives true and adapterType 5, so master/slave readings are shown. A null read
     * leaves both at their defaults.
     */
    boolean vivoDchgSupported() {
        boolean vivoDcSupported = false;
        String lodProject = AppFeature.getProductModel();
        if (lodProject.equals("PD1617") || lodProject.equals("PD1619")
              || lodProject.equals("PD1710") || lodProject.equals("PD1710F_EX")
            || lodProject.equals("PD1721") || lodProject.equals("TD1703")
            || lodProject.equals("TD1703ZXP") || lodProject.equals("TD1704")) {
                vivoDcSupported = true;
        } else {
            String supported_adapter = AppFeature.readFileByLine(BATTERY_ADAPTER);
            if (supported_adapter != null) {
                LogUtil.d(TAG, "supported_adapter:" + supported_adapter);
                if ("1".equals(supported_adapter) || "2".equals(supported_adapter)
                    || "4".equals(supported_adapter) || "5".equals(supported_adapter)) {
                    vivoDcSupported = true;
                }
                adapterType = Integer.parseInt(supported_adapter);
            }
        }
        return vivoDcSupported;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In AQC mode the volume-down press is consumed here, so only onKeyUp acts on it.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if(getIntent().getBooleanExtra("is_aqc_testing", false)) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Volume down passes the step, volume up goes back, and home or back asks to exit; outside
        // AQC mode every key goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if(getIntent().getBooleanExtra("is_aqc_testing", false)) {
                // Checks run in order: the two-second wait, then the charging status; either one
                // shows a toast and keeps the screen open.
                if(mWait) {
                    Toast.makeText(this, R.string.lcm_wait_alert, 500).show();
                    return true;
                }
                // Only a status of exactly "Discharging" blocks the pass; a null or empty status
                // does not.
                if ("Discharging".equals(mChargeState)) {
                    Toast.makeText(this, R.string.fqc_next_charging, 500).show();
                    return true;
                }
                Intent mAqcIntent = new Intent(this,
                        AqcVerifyTest.class);
                // Returns aqc_result "BatteryTestScreen" with RESULT_OK to the caller through
                // setResult before finishing.
                mAqcIntent.putExtra("aqc_result", "BatteryTestScreen");
                setResult(RESULT_OK, mAqcIntent);
                finish();
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // Volume up needs no wait or charging check; it returns "previous" as the result.
            if(getIntent().getBooleanExtra("is_aqc_testing", false)) {
                Intent mAqcIntent = new Intent(this,
                        AqcVerifyTest.class);
                mAqcIntent.putExtra("aqc_result", "previous");
                setResult(RESULT_OK, mAqcIntent);
                finish();
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_BACK){
            // Home or back in AQC mode asks for confirmation; confirming finishes without setting
            // a result here, and declining keeps the test open.
            if(getIntent().getBooleanExtra("is_aqc_testing", false)) {
                TwoButtonDialogUtils.showDialogCustom(this,
                    R.string.dialog_exit, R.string.test_running,
                    new TwoButtonDialogUtils.OnDialogClicked() {
                        @Override
                        public void onPositiveClicked() {
                            finish();
                        }

                        @Override
                        public void onNegativeClicked() {
                        }
                    });
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }
}
