/*
 * Runs a Wi-Fi diagnostic session: a start command puts the service in the foreground, stops a
 * separate socket service, and launches two polling threads over parameters read from a config XML
 * at creation and optionally overridden by a socket file. WifiSignalTask turns Wi-Fi on, scans
 * roughly every 400 ms and feeds triggerConnect. triggerConnect keeps a hysteresis counter that
 * starts or cancels WifiConnectThread; that thread joins the access point and asks a socket helper
 * to start diag logging to the server IP. CheckTestResultTask polls the sys.diag.socket property,
 * which this class and an outside party write, and maps its values to status codes; a pass stops
 * the service and reboots. Bound clients read state through AdbWifiBinder and receive IUpdateUI
 * callbacks from the worker threads.
 */
package com.cymerio.engineermode.wifi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.provider.Settings;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.FeatureParser;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.ScreenManagerUtil;
import com.cymerio.engineermode.utils.SocketClient;
import com.cymerio.engineermode.utils.SystemUtil;
import com.cymerio.engineermode.utils.WifiAdmin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.List;

// start-diag-by-adb-wifi
public class AdbWifiService extends Service {
    private static final String TAG = "AdbWifiService";

    public static final String EXTRA_ADB_WIFI_CMD = "extra_adb_wifi_cmd";
    public static final int CMD_START_WIFI_DIAG = 0;

    /**
     * Sentinel level meaning no scan result matched mSSID; triggerConnect resets mWifiLevel to it
     * at the start of every scan pass.
     */
    public static final int WIFI_NO_SIGNAL = -1234;
    /**
     * Connection parameters; only LoadTestIP replaces mSSID, while the config file can set
     * mServiceIP, mPassword and mStaticIp.
     */
    private String mSSID = "SoftAP";
    private String mServiceIP = "";
    /**
     * BSSID of the strongest matching scan result seen so far; stays null until some scan matches
     * mSSID.
     */
    private String mBSSID = null;
    private String mPassword = "";
    private String mStaticIp = "";
    /**
     * Strongest level of a matching access point in the latest scan pass, or WIFI_NO_SIGNAL.
     */
    private int mWifiLevel = WIFI_NO_SIGNAL;


    private static final String NOTIFY_CHANNEL_ID = "AdbWifiService_CHANNEL_ID";
    private static final String NOTIFY_CHANNEL_NAME = "AdbWifiService_CHANNEL_NAME";
    private static final int NOTIFY_ID = 112;


    ConnectivityManager mConnectivityManager = null;
    private WifiAdmin wifiAdmin = null;
    private Thread mWifiSignalTask = null;
    private Thread mWifiConnectTask = null;
    private CheckTestResultTask mCheckTestResultTask = null;
    /**
     * Hysteresis counter, kept within 0..TRIGGER_TIME by triggerConnect; reaching either end
     * starts or cancels the connect thread.
     */
    private int mTriggerTime = 0;

    private static final int TRIGGER_TIME = 5;
    private SensorManager mSensorManager = null;
    /**
     * Last light reading, truncated to int, and the threshold above which getCondition blocks
     * connecting; LoadTestIP raises the threshold from 20 to 1000.
     */
    private int mLightSensorValue = 10;
    private int mLightSensorMax = 20;

    /**
     * Screen settings saved by setBackLight; -1 in all three means nothing is saved yet.
     */
    private int mSystemMode = -1;
    private float mSystemBlight =  -1;
    private int mSystemTimeout = -1;

    /**
     * Loop condition for both polling threads; onDestroy clears it so they leave their loops.
     */
    private boolean mRuning = true;
    /**
     * Set only by a "test_ok" result and read in onDestroy to reboot after teardown.
     */
    private boolean mNeedReboot = false;
    /**
     * When true, a bright light reading prevents connecting; the binder toggles it.
     */
    private boolean mSwitchLightOn = true;

    /////////////////update ui
    private int mStatus = -1;
    /**
     * Matches the initial value of mStatus, reported before any update.
     */
    public static final int STATUS_UNKNOWN = -1;

    /**
     * Status codes passed to updateStatusUi and IUpdateUI.updateStatus; the numeric values are
     * what getStatus returns to clients.
     */
    public static final int STATUS_DIAG_WIFI_ERROR = 0;
    public static final int STATUS_DIAG_CONNECTING = 1;
    public static final int STATUS_ADB_PORT_FAILED = 2;

    public static final int STATUS_WIFI_MATCHING = 3;
    public static final int STATUS_WIFI_OPEN_ERROR = 4;
    public static final int STATUS_WIFI_OPENING = 5;

    public static final int STATUC_WIFI_CONNECTING = 6;
    public static final int STATUC_SOCKET_CONNECTING = 7;
    public static final int STATUC_SOCKET_CONNECTED = 8;
    public static final int STATUC_SOCKET_ERROR = 9;

    public static final int STATUC_TEST_PASS = 10;
    public static final int STATUC_TEST_NG = 11;

    /**
     * Callbacks are invoked from the service's worker threads, not from the main thread.
     * updateStatus fires on every status change, updateWiFiUI after each scan pass.
     */
    public interface IUpdateUI {
        public void updateStatus(int status);
        public void updateWiFiUI();
    }

    private IUpdateUI mUpdateUIObj = null;

    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.d(TAG, "onBind");
        return new AdbWifiBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogUtil.d(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.d(TAG, "onCreate");

        initParaFromConfigFile();
        registerSensor();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.d(TAG, "onStartCommand");
        if (intent != null) {
            try {
                if (intent.getIntExtra(EXTRA_ADB_WIFI_CMD, -1) != -1) {
                    int cmd = intent.getIntExtra(EXTRA_ADB_WIFI_CMD, -1);
                    switch (cmd) {
                        case CMD_START_WIFI_DIAG:
                            startAdbWifiForegroudService();
                            startWifiDiag();
                            break;
                        default:
                            break;
                    }
                }
            } catch (Exception ex) {
                LogUtil.d(TAG, "get intent fail");
                return START_NOT_STICKY;
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        LogUtil.d(TAG, "onDestroy");
        super.onDestroy();

        // Teardown order: stop sensor updates, end the polling loops, restore screen settings,
        // stop diag logging, interrupt the threads and switch Wi-Fi off, then drop the
        // notification. Any reboot comes last, after cleanup.
        unregisterSensor();
        mRuning = false;
        recoveryBackLight();
        closeAdbWifi();
        destoryWifi();
        stopAdbWifiForegroudService();
        if (mNeedReboot) {
            LogUtil.d(TAG, "reboot.");
            PowerManager powerManager = (PowerManager) getApplicationContext()
                    .getSystemService(Context.POWER_SERVICE);
            powerManager.reboot("engineermode-daig");
        }
    }

    /**
     * Reads the AdbWifiActivity section and takes the first value of each tag. An exception stops
     * parsing and leaves any field not yet assigned at its default; an empty or null section
     * changes nothing.
     */
    private void initParaFromConfigFile() {
        try {
            String[] aValue = null;

            String all_config = FeatureParser.getValueFromXml("/etc/engineer_mode_config.xml",
                    "AdbWifiActivity");
            if (SystemUtil.is_factory_mode_func()) {
                LogUtil.d(TAG, "AdbWifiActivity config = " + all_config);
            }

            if (all_config != null && !all_config.equals("")) {
                aValue = FeatureParser.getTagValue(all_config, "mServiceIP");
                mServiceIP = aValue[0];

                aValue = FeatureParser.getTagValue(all_config, "mPassword");
                mPassword = aValue[0];

                aValue = FeatureParser.getTagValue(all_config, "mStaticIp");
                mStaticIp = aValue[0];
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The channel is created on each call before posting. The notification is tied to NOTIFY_ID,
     * which stopAdbWifiForegroudService cancels, and tapping it opens AdbWifiActivity.
     */
    private void startAdbWifiForegroudService() {
        LogUtil.d(TAG, "startAdbWifiForegroudService");

        NotificationChannel notificationChannel = new NotificationChannel(NOTIFY_CHANNEL_ID, NOTIFY_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
        Intent intent = new Intent();
        intent.setClassName("com.cymerio.engineermode",
                "com.cymerio.engineermode.wifi.AdbWifiActivity");
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(notificationChannel);
        Notification notification = new Notification.Builder(this, NOTIFY_CHANNEL_ID)
                .setContentTitle("")
                .setSmallIcon(R.drawable.floating_default)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .setContentText(getString(R.string.adb_wifi_running))
                .build();
        startForeground(NOTIFY_ID, notification);
    }

    private void stopAdbWifiForegroudService() {
        LogUtil.d(TAG, "stopAdbWifiForegroudService");
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(NOTIFY_ID);
    }

    /**
     * The other socket service is stopped before Wi-Fi setup begins.
     */
    private void startWifiDiag() {
        stopAtcidSocket();
        createWifi();
    }

    private void stopAtcidSocket() {
        LogUtil.d(TAG, "stop AtcidSocketService()");
        Intent intent =new Intent();
        intent.setClassName("com.cymerio.engineermode",
                "com.cymerio.engineermode.wifi.AtcidSocketService");
        stopService(intent);
    }

    /**
     * Each line of the socket file goes through LoadTestIP, so the last valid test_ip line wins.
     * If the file is missing or unreadable, the exception is printed and the config-file values
     * stay.
     */
    private void parseSocketFile() {
        BufferedReader br = null;
        try {
            File file = new File("/cache/recovery/last_at_socket");
            br = new BufferedReader(new FileReader(file));
            String data = null;
            while ((data = br.readLine()) != null) {
                LoadTestIP(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    private void LoadTestIP(String line) {
        try {
            if (line == null || !line.startsWith("test_ip=")) {
                return;
            }
            String data = line.substring("test_ip=".length());
            LogUtil.d(TAG, "test_ip:" + data);
            if (data != null) {
                String lines[] = data.split(",");
                if (lines != null && lines.length >= 3) {
                    mServiceIP = lines[0];
                    mSSID = lines[1];
                    mPassword = lines[2];
                    mStaticIp = null;
                    mLightSensorMax = 1000;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void createWifi() {
        // The property is reset before CheckTestResultTask starts. That thread acts on the first
        // value it reads, so a leftover "test_ok" from an earlier run would otherwise end the
        // session immediately.
        SystemProperties.set("sys.diag.socket", "null");
        parseSocketFile();
        if (wifiAdmin == null) {
            wifiAdmin = new WifiAdmin(this);
        }
        // Must be assigned before WifiSignalTask starts, because that thread reads it on every
        // pass.
        mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        mWifiSignalTask = new WifiSignalTask();
        mWifiSignalTask.start();

        mCheckTestResultTask = new CheckTestResultTask();
        mCheckTestResultTask.start();
    }

    /**
     * Each step has its own try, so a failure in one still lets the others run. interrupt wakes
     * threads blocked in sleep, which then exit through their catch blocks.
     */
    private void destoryWifi() {
        try {
            if (mWifiConnectTask != null) {
                mWifiConnectTask.interrupt();
                mWifiConnectTask = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            if (mWifiSignalTask != null) {
                mWifiSignalTask.interrupt();
                mWifiSignalTask = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            if (mCheckTestResultTask != null) {
                mCheckTestResultTask.interrupt();
                mCheckTestResultTask = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            if (wifiAdmin != null) {
                wifiAdmin.removeAllNetworks();
                wifiAdmin.closeWifi();
                wifiAdmin = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stops diag logging and drops the association but leaves Wi-Fi enabled, so WifiSignalTask
     * keeps scanning.
     */
    private void disconnectWifi() {
        try {
            closeAdbWifi();
            wifiAdmin.disconnectWifi();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * With the switch off, the scan result alone decides. With it on, a bright reading overrides
     * it. Example: threshold 20 with reading 25 gives false even when the AP is visible; reading
     * 15 passes the scan result through.
     */
    private boolean getCondition(boolean condition) {
        if (mSwitchLightOn == false) {
            return condition ? true : false;
        } else {
            if (mLightSensorValue > mLightSensorMax) {
                return false;
            }
        }
        return condition;
    }

    /**
     * Picks the strongest result whose SSID equals mSSID, then moves the counter one step. Example
     * from 0: five consecutive passes with the AP reach 5 and start WifiConnectThread. A single
     * miss only drops the counter to 4; five misses in a row are needed to reach 0 and cancel.
     * This damps flicker in scan results.
     */
    private void triggerConnect(List<ScanResult> iScanResult) {
        if (iScanResult == null) {
            return;
        }
        boolean condition = false;
        mWifiLevel = WIFI_NO_SIGNAL;
        for (int ss = 0; ss < iScanResult.size(); ss++) {
            ScanResult scanResult = iScanResult.get(ss);
            if (mSSID.equals(scanResult.SSID)) {
                // Strict comparison: among equal levels, the first matching BSSID is kept.
                if (mWifiLevel < scanResult.level) {
                    mBSSID = scanResult.BSSID;
                    condition = true;
                    mWifiLevel = scanResult.level;
                }
            }
        }

        if (getCondition(condition)) {
            mTriggerTime++;
            if (mTriggerTime > TRIGGER_TIME) {
                mTriggerTime = TRIGGER_TIME;
            }
        } else {
            LogUtil.d(TAG, "mWifiLevel:" + mWifiLevel + ", mLightSensorValue:" + mLightSensorValue);
            mTriggerTime--;
            if (mTriggerTime < 0) {
                mTriggerTime = 0;
            }
        }

        if (mUpdateUIObj != null) {
            mUpdateUIObj.updateWiFiUI();
        }

        if (mTriggerTime >= TRIGGER_TIME) {
            // The null check prevents a second connect thread. The field is not cleared when the
            // thread finishes on its own, so a new attempt only happens after the counter has
            // fallen to 0 and back up.
            if (mWifiConnectTask == null) {
                LogUtil.d(TAG, "start WifiConnectThread()");
                mWifiConnectTask = new WifiConnectThread();
                mWifiConnectTask.start();
            }
        } else if (mTriggerTime <= 0) {
            // Cancelling resets the UI to matching and drops the association, so the next rise of
            // the counter starts a fresh connect attempt.
            if (mWifiConnectTask != null) {
                LogUtil.d(TAG, "stop WifiConnectThread()");
                mWifiConnectTask.interrupt();
                mWifiConnectTask = null;
                updateStatusUi(STATUS_WIFI_MATCHING);
                disconnectWifi();
            }
        }
    }

    /**
     * Sets adb's TCP port and cycles sys.usb.config through "none" before applying the full
     * function list, then reads the port back to confirm it took. Returns true only when the
     * socket helper replies "ok".
     */
    private boolean openAdbWifi(String ip) {
        SystemProperties.set("service.adb.tcp.port", "5555");
        SystemProperties.set("sys.usb.config", "none");
        SystemProperties.set("sys.usb.config", "diag,serial_cdev,serial_tty,rmnet_ipa,mass_storage,adb");

        LogUtil.d(TAG, "openAdbWifi()");

        String port = SystemProperties.get("service.adb.tcp.port", "null");
        if (!"5555".equals(port)) {
            updateStatusUi(STATUS_ADB_PORT_FAILED);
            return false;
        }

        try {
            String conn = "";
            // Feature flags and product model only choose which channel argument, if any, is
            // appended to the start command.
            if (AppFeature.BBK_4G_DIAG_ALONG_WITH_5G_DIAG) {
                conn = "diag_socket_log start:" + ip + " -c 2";
            } else if (AppFeature.BBK_5G_DIAG_SOCKET_SUPPORT ||
                    AppFeature.getProductModel().equals("PD1922") ||
                    AppFeature.getProductModel().equals("PD1923")) {
                conn = "diag_socket_log start:" + ip + " -c 1";
            } else {
                conn = "diag_socket_log start:" + ip;
            }

            SocketClient socketClient = new SocketClient();
            LogUtil.d(TAG, "sendMessage: " + conn);

            // Writing "enter" before sending guarantees that CheckTestResultTask sees a change.
            // For example, a later "connected" still registers even if the previous session also
            // ended at "connected".
            SystemProperties.set("sys.diag.socket", "enter");

            String rps = socketClient.sendMessageReadByte(conn);
            LogUtil.d(TAG, "rps:" + rps);

            if ("ok".equals(rps)) {
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Clears the diag property first, so the checker thread sees a change, then sends the stop
     * command. The result is true whatever the reply or exception.
     */
    private boolean closeAdbWifi() {
        LogUtil.d(TAG, "closeAdbWifi()");
        try {
            SystemProperties.set("sys.diag.socket", "null");
            String rps = AppFeature.sendMessage("diag_socket_log stop");
            LogUtil.d(TAG, "rps:" + rps);

            if ("ok".equals(rps)) {
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }

    /**
     * Saves the user's settings only on the first call, while all three fields are -1. It then
     * forces manual brightness, full brightness 1.0 and a screen timeout of 1000*60*144 =
     * 8,640,000 ms (144 minutes), and disables the keyguard. Only the binder's setBackLights calls
     * it.
     */
    private void setBackLight() {
        if (mSystemMode == -1 && mSystemBlight == -1 && mSystemTimeout == -1) {
            try {
                mSystemMode = Settings.System.getInt(
                        getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
                mSystemBlight = Settings.System.getFloat(
                        getContentResolver(), "screen_brightness_float", 0.0f);
                mSystemTimeout = Settings.System.getInt(
                        getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
                LogUtil.d(TAG, "mSystemMode:" + mSystemMode + ", mSystemBlight:" + mSystemBlight);
                Settings.System.putInt(
                        getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
                Settings.System.putFloat(
                        getContentResolver(), "screen_brightness_float", 1.0f);
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT,
                        1000 * 60 * 144);
            } catch (Exception ex) {
                LogUtil.e(TAG, "get system setting Exception:" + ex.getMessage());
            }
            ScreenManagerUtil.disableKeyguard(this, false);
        }
    }

    /**
     * Writes back only when all three saved values are present, then marks mode and brightness as
     * unsaved.
     */
    private void recoveryBackLight() {
        try {
            if (mSystemMode != -1 && mSystemBlight != -1 && mSystemTimeout != -1) {
                Settings.System.putInt(
                        getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                        mSystemMode);
                Settings.System.putFloat(
                        getContentResolver(), "screen_brightness_float",
                        mSystemBlight);
                Settings.System.putInt(
                        getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT,
                        mSystemTimeout);
                LogUtil.d(TAG, "mSystemMode:" + mSystemMode + ", mSystemBlight:" + mSystemBlight);
                mSystemMode = -1;
                mSystemBlight = -1;
            }
        } catch (Exception ex) {
            LogUtil.e(TAG, "setBrightness Exception:" + ex.getMessage());
        }
    }

    /**
     * Listens at normal delay for the whole service lifetime; unregisterSensor in onDestroy
     * removes the same listener instance.
     */
    void registerSensor() {
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mSensorManager.registerListener(lightSensorLister,
                mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT), SensorManager.SENSOR_DELAY_NORMAL);
        LogUtil.d(TAG, "registerSensor()");
    }

    void unregisterSensor() {
        try {
            mSensorManager.unregisterListener(lightSensorLister);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private final SensorEventListener lightSensorLister = new SensorEventListener() {
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        // The reading is truncated, e.g. 12.7 becomes 12, before getCondition compares it with
        // mLightSensorMax.
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
                mLightSensorValue = (int) event.values[0];
            }
        }
    };

    /**
     * Stores the status for getStatus and pushes it to the callback if one is set.
     */
    private void updateStatusUi(int status) {
        mStatus = status;
        if (mUpdateUIObj != null) {
            mUpdateUIObj.updateStatus(mStatus);
        }
    }

    /**
     * Joins the chosen access point, waits for the Wi-Fi network to report connected, then starts
     * diag logging. A literal "null" password, as config text may hold, is treated as an open
     * network.
     */
    private class WifiConnectThread extends Thread {
        @Override
        public void run() {
            try {
                LogUtil.d(TAG, "WifiConnectThread()");
                updateStatusUi(STATUC_WIFI_CONNECTING);
                // cipher type passed to WifiAdmin.connect: 1 with password, 2 without
                int type = 1;
                if (mPassword == null || mPassword.equals("null")) {
                    mPassword = null;
                    type = 2;
                }
                boolean rps = wifiAdmin.connect(mSSID, mBSSID,
                        mPassword, type, mStaticIp);
                if (!rps) {
                    LogUtil.e(TAG, "WifiConnectThread.connect fail");
                    updateStatusUi(STATUS_DIAG_WIFI_ERROR);
                    return;
                }

                ConnectivityManager conMann = (ConnectivityManager) getSystemService(
                        Context.CONNECTIVITY_SERVICE);
                // Polls every 200 ms, at most 100 times (about 20 s), leaving early once
                // connected.
                for (int w = 0; w < 100; w++) {
                    Thread.sleep(200);
                    boolean isConnected = conMann.getNetworkInfo(
                            ConnectivityManager.TYPE_WIFI)
                            .isConnected();
                    LogUtil.d(TAG, "WifiConnectThread.isConnected:" + isConnected);
                    if (isConnected) {
                        break;
                    }
                }

                // Re-checked after the loop so the timeout path and the early-break path share one
                // decision.
                boolean isConnected = conMann.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
                        .isConnected();
                if (isConnected) {
                    // Later states (connected, error, pass, fail) arrive through sys.diag.socket
                    // and are reported by CheckTestResultTask.
                    updateStatusUi(STATUC_SOCKET_CONNECTING);
                    openAdbWifi(mServiceIP);
                } else {
                    updateStatusUi(STATUS_DIAG_WIFI_ERROR);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Polls sys.diag.socket every 200 ms and reacts only when the value differs from the last one
     * seen, so each state fires once. flushState forgets the last value so the current one fires
     * again.
     */
    private class CheckTestResultTask extends Thread {
        private String stateOld = null;

        public void flushState() {
            stateOld = null;
        }

        @Override
        public void run() {
            try {
                stateOld = null;
                while (mRuning) {
                    Thread.sleep(200);
                    String state = SystemProperties.get("sys.diag.socket", "null");
                    if (stateOld == null || !stateOld.equals(state)) {
                        stateOld = state;
                        if ("test_ok".equals(state)) {
                            LogUtil.d(TAG, "CheckTestResultTask:" + state);
                            updateStatusUi(STATUC_TEST_PASS);
                            // The flag is set before stopSelf so that onDestroy reboots after
                            // teardown.
                            mNeedReboot = true;
                            stopSelf();
                        } else if ("test_fail".equals(state)) {
                            LogUtil.d(TAG, "CheckTestResultTask:" + state);
                            updateStatusUi(STATUC_TEST_NG);
                        } else if ("connected".equals(state)) {
                            LogUtil.d(TAG, "CheckTestResultTask:" + state);
                            updateStatusUi(STATUC_SOCKET_CONNECTED);
                        } else if ("diag error".equals(state)) {
                            LogUtil.d(TAG, "CheckTestResultTask:" + state);
                            updateStatusUi(STATUC_SOCKET_ERROR);
                            // After a diag error, the association is dropped while scanning
                            // continues.
                            disconnectWifi();
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Each pass first makes sure Wi-Fi is on. Enabling is polled for up to 50 × 200 ms (10 s); a
     * failure reports an open error and ends this thread for good, while success wipes saved
     * networks. The pass then scans, feeds triggerConnect and sleeps 400 ms.
     */
    private class WifiSignalTask extends Thread {
        @Override
        public void run() {
            try {
                while (mRuning) {
                    if (!wifiAdmin.isEnable()) {
                        LogUtil.d(TAG, "openWifi()");
                        updateStatusUi(STATUS_WIFI_OPENING);
                        wifiAdmin.openWifi();
                        for (int w = 0; w < 50; w++) {
                            Thread.sleep(200);
                            boolean isEnable = wifiAdmin.isEnable();
                            LogUtil.d(TAG, "wifi isEnable:" + isEnable);
                            if (isEnable) {
                                break;
                            }
                        }
                        if (!wifiAdmin.isEnable()) {
                            LogUtil.e(TAG, "openWifi fail.");
                            updateStatusUi(STATUS_WIFI_OPEN_ERROR);
                            return;
                        } else {
                            wifiAdmin.removeAllNetworks();
                            LogUtil.d(TAG, "openWifi success.");
                            updateStatusUi(STATUS_WIFI_MATCHING);
                        }
                    }
                    NetworkInfo wifiNetworkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    boolean isConnected = wifiNetworkInfo.isConnected();
                    List<ScanResult> iScanResult = wifiAdmin.getScanResults(isConnected);
                    triggerConnect(iScanResult);
                    Thread.sleep(400);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Client-facing accessors over the shared service state. The MAC and IP getters return "NULL"
     * while no WifiAdmin exists, that is before a diag start or after teardown.
     */
    public class AdbWifiBinder extends Binder {
        public void setBackLights() {
            setBackLight();
        }

        public int getLightSensorValue() {
            return mLightSensorValue;
        }

        public int getMaxLightSensorValue() {
            return mLightSensorMax;
        }

        public void setLightSwitchOn(boolean isChecked) {
            mSwitchLightOn = isChecked;
        }

        public int getWifiLevel() {
            return mWifiLevel;
        }

        public boolean getLightSwitch() {
            return mSwitchLightOn;
        }

        public String getWiFiSSID() {
            return mSSID;
        }

        public String getMacAddress() {
            if (wifiAdmin != null) {
                return wifiAdmin.getMacAddress();
            }
            return "NULL";
        }

        public int getStatus() {
            return mStatus;
        }

        public String getIpAddress() {
            if (wifiAdmin != null) {
                return wifiAdmin.getIPAddress();
            }
            return "NULL";
        }

        /**
         * Replaces any earlier callback; passing null stops UI notifications.
         */
        public void setUpdateUIObj(IUpdateUI iUpdateUI) {
            mUpdateUIObj = iUpdateUI;
        }
    }
}
