/*
 * Preference screen that switches several debug logs on and off, each backed by a system property,
 * a secure setting or a marker file. onResume reads that backing state into the checkboxes, and
 * the click callbacks write the new checked state back out. One entry asks AppFeature.sendMessage
 * to open a smart amplifier log on a background thread. Toggling input logging sets a persistent
 * property and then reboots the device.
 */
package com.cymerio.engineermode;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.widget.Toast;

import com.cymerio.engineermode.utils.LogUtil;

import java.io.File;
import java.io.IOException;

public class MTKLogSreen extends PreferenceActivity implements Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener {
    private final String LOG_KEY = "log_key";
    private final String VIVO_LOG_CTRL = "persist.sys.log.ctrl";

    private final String TAG = "MTK_LOG";
    private final String WIFI_KEY = "button_wifi_key";
    private final String BT_HCI_SNOOP_LOG = "bt_hci_snoop_log";
    private final String SMART_AMPLIFIER_KEY = "smart_amplifier_key";
    private final String SAVE_INPUT_KEY = "button_save_input_key";
    private CheckBoxPreference LogCheckBox;
    private CheckBoxPreference wifiLog;
    private CheckBoxPreference mBtHciSnoopLog;
    private Preference smartAmplifierLog;
    private CheckBoxPreference saveInputLog;
    Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The general log checkbox gets its listener and summary and is then removed from the
        // screen; it stays referenced, so onResume still sets its checked state.
        addPreferencesFromResource(R.xml.mtk_log_screen);
        LogCheckBox = (CheckBoxPreference) this.findPreference(LOG_KEY);
        LogCheckBox.setOnPreferenceChangeListener(this);
        LogCheckBox.setSummary(R.string.log_out_info);
        getPreferenceScreen().removePreference(LogCheckBox);
        wifiLog = (CheckBoxPreference) this.findPreference(WIFI_KEY);
        wifiLog.setOnPreferenceClickListener(this);
        mBtHciSnoopLog = (CheckBoxPreference) this.findPreference(BT_HCI_SNOOP_LOG);
        mBtHciSnoopLog.setOnPreferenceClickListener(this);
        smartAmplifierLog = findPreference(SMART_AMPLIFIER_KEY);
        smartAmplifierLog.setOnPreferenceClickListener(this);
        saveInputLog = (CheckBoxPreference) findPreference(SAVE_INPUT_KEY);
        saveInputLog.setOnPreferenceClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the exact value "yes" counts as on; an unset property defaults to "no".
        boolean isScreenUnlock = SystemProperties.get(VIVO_LOG_CTRL, "no").equals("yes");
        LogCheckBox.setChecked(isScreenUnlock);
        refreshWifiLog();
        mBtHciSnoopLog.setChecked(Settings.Secure.getInt(getContentResolver(), "bluetooth_hci_log", 0) != 0);
        if (smartAmplifierLog != null) {
            smartAmplifierLog.setSummary(R.string.smart_amplifier_log);
        }
        refreshInputLog();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * A checkbox calls its change listener before it takes the new value, which is why this reads
     * newValue rather than isChecked.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference == this.LogCheckBox) {
            if ((Boolean) newValue) {
                SystemProperties.set(VIVO_LOG_CTRL, "yes");
            } else {
                SystemProperties.set(VIVO_LOG_CTRL, "no");
            }
        } else if (preference == wifiLog) {
            LogUtil.d(TAG, "WifiLogOnOff  select " + preference);
            WifiLogOnOff();
        }

        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference == wifiLog) {
            WifiLogOnOff();
        } else if (preference == mBtHciSnoopLog) {
            writeBtHciSnoopLogOptions();
        } else if (preference == smartAmplifierLog) {
            openSmartAmplifierLog();
        } else if (preference == saveInputLog) {
            saveInputLogChange();
        }
        return false;
    }

    /**
     * Turning on sets net.wifi.debug, broadcasts the change and creates /data/wifidebug.conf;
     * turning off reverses all three. refreshWifiLog decides the shown state from that file's
     * presence, not from the property. A failed createNewFile is only logged.
     */
    private void WifiLogOnOff() {
        boolean DiagEnabled = wifiLog.isChecked();
        LogUtil.d(TAG, "WifiLogOnOff  on=" + DiagEnabled);

        if (DiagEnabled) {
            SystemProperties.set("net.wifi.debug", "true");
            setwifiLog(true);
            File mWifiLogDir = new File("/data");
            File mWifiLogFile = new File("/data/wifidebug.conf");
            LogUtil.d(TAG, "mWifiDir exists " + mWifiLogDir.exists());
            if (!mWifiLogDir.exists()) {
                mWifiLogDir.mkdir();
            }
            LogUtil.d(TAG, "mWifiLogFile exists " + mWifiLogFile.exists());
            if (!mWifiLogFile.exists()) {
                try {
                    mWifiLogFile.createNewFile();
                    LogUtil.d(TAG, "create mWifiLogFile");
                } catch (IOException e) {
                    LogUtil.d(TAG, "mWifiLogFile " + e);
                }
            }
        } else {
            setwifiLog(false);
            SystemProperties.set("net.wifi.debug", "false");
            File mWifiLogFile = new File("/data/wifidebug.conf");
            if (mWifiLogFile.exists()) {
                mWifiLogFile.delete();
            }
        }
    }

    private void refreshWifiLog() {
        File mWifiFile = new File("/data/wifidebug.conf");
        if (mWifiFile.exists()) {
            LogUtil.d(TAG, "file exists");
            wifiLog.setChecked(true);
        } else {
            LogUtil.d(TAG, "file not exists");
            wifiLog.setChecked(false);
        }
    }

    /**
     * Broadcasts the new state in the "isOpen" extra to any receiver registered for this action.
     */
    private void setwifiLog(boolean isOpen) {
        Intent intent = new Intent("android.vivo.bbklog.wifilog.action.CHANGED");
        intent.putExtra("isOpen", isOpen);
        sendBroadcast(intent);
    }

    /**
     * Stores 1 or 0 under the secure setting "bluetooth_hci_log", the same key onResume reads with
     * a default of 0.
     */
    private void writeBtHciSnoopLogOptions() {
        BluetoothAdapter.getDefaultAdapter();
        Settings.Secure.putInt(this.getContentResolver(),
                "bluetooth_hci_log", this.mBtHciSnoopLog.isChecked() ? 1 : 0);
    }

    private void openSmartAmplifierLog() {
        new Thread(smart_amplifier).start();
    }

    /**
     * Prepares a looper on this background thread so the Toast can be created and shown off the
     * main thread; the sendMessage call also runs here rather than on the UI thread.
     */
    Runnable smart_amplifier = new Runnable() {
        @Override
        public void run() {
            Looper.prepare();
            String name = "smart_amplifier_log";

            String ret = AppFeature.sendMessage(name);
            Toast.makeText(MTKLogSreen.this, "open smart amplifier log " + ret, Toast.LENGTH_LONG).show();
            Looper.loop();
        }
    };

    /**
     * Only "yes" checks the box; an unset property defaults to "no".
     */
    private void refreshInputLog() {
        String inputLogMode = SystemProperties.get("persist.sys.input.log", "no");
        LogUtil.d(TAG, "refreshInputLog : inputLogMode = " + inputLogMode);
        if (inputLogMode.equals("yes")) {
            saveInputLog.setChecked(true);
        } else {
            saveInputLog.setChecked(false);
        }
    }

    /**
     * Every click, whether on or off, writes the persistent property, posts a non-cancelable
     * progress dialog to the main thread and reboots from a new thread. Because the property is
     * persistent, its value carries over the reboot.
     */
    private void saveInputLogChange() {
        if (saveInputLog.isChecked()) {
            LogUtil.d(TAG, "set persist.sys.input.log yes");
            SystemProperties.set("persist.sys.input.log", "yes");
        } else {
            LogUtil.d(TAG, "set persist.sys.input.log no");
            SystemProperties.set("persist.sys.input.log", "no");
        }
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                ProgressDialog mProgressDialog = new ProgressDialog(MTKLogSreen.this);
                mProgressDialog.setTitle("Reboot");
                mProgressDialog.setMessage("reboot...");
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();

            }

        });

        new Thread(new Runnable() {
            public void run() {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                pm.reboot("user choose");
            }
        }).start();
    }
}
