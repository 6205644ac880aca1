/*
 * Runs a factory radio test as a started and bound Android service. It watches Wi-Fi scan results
 * and sensor readings, joins a configured or QR-code-described access point once it has matched
 * for enough passes, and then opens a diagnostic link. WifiSignalTask is the main loop: it
 * switches Wi-Fi on, scans, and passes each result list to triggerConnect and then
 * ConnectQrcodeSSID, which use counters to start WifiConnectThread or QrCodeConnectThread.
 * CheckTestResultTask polls the sys.diag.socket property and posts outcomes to mHandler, which
 * updates the floating views, disconnects or reboots. Sensor listeners and a polling thread write
 * the latest light, proximity and accelerometer values into fields that those loops read, and
 * every loop stops once mRuning is cleared.
 */
package com.cymerio.engineermode.wifi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.android.internal.telephony.VivoTelephonyApiParams;
import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.FeatureParser;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.NetworkUtils;
import com.cymerio.engineermode.utils.ScreenManagerUtil;
import com.cymerio.engineermode.utils.SocketClient;
import com.cymerio.engineermode.utils.SystemUtil;
import com.cymerio.engineermode.utils.WifiAdmin;
import com.cymerio.engineermode.wifi.QrCode.CnsQrCodeParameters;
import com.cymerio.engineermode.wifi.QrCode.QrCodeFloatingView;
import com.cymerio.engineermode.wifi.QrCode.QrCodeParameters;
import com.cymerio.engineermode.wifi.QrCode.WatQrCodeParameters;
import com.quaveria.EngineerSensorTestResult;
import com.quaveria.EngineerVivoSensorTest;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Random;

public class AtcidSocketService extends Service {

	private static final String TAG = "AtcidSocketService";

	/**
	 * openDiagSocket writes "wifi" here for an antenna-test network when forceSwitch is not set.
	 */
	private static final String META_CONNECT_TYPE = "persist.vendor.meta.connecttype";
	/**
	 * closeDiagSocket resets this to "normal" whenever it holds anything else, including when it
	 * is unset (read as "meta").
	 */
	private static final String ATM_MD_MODE = "persist.vendor.atm.mdmode";
	/**
	 * Receives the static IP of an antenna-test item before connecting, or the DHCP address after
	 * connecting when the item has mTestIP set.
	 */
	private static final String ATM_IP_ADDRESS = "persist.vendor.atm.ipaddress";
	private Context mContext;

	/**
	 * SSID that matched in the previous scan pass. triggerConnect compares each pass against it to
	 * count consecutive matches, and mHandler shows the matching list entry in green.
	 */
	private String mSSID = null;
	private int mWifiLevel = -123456;
	private WifiAdmin wifiAdmin = null;
	private ConnectivityManager mConnectivityManager = null;
	private Thread mWifiSignalTask = null;
	private Thread mWifiConnectTask = null;
	private CheckTestResultTask mCheckTestResultTask = null;
	private QrCodeConnectThread mQrCodeConnectThread = null;
	/**
	 * Configured test networks plus the SSID and BSSID now being joined. createWifi builds it
	 * once, and every worker thread and mHandler read it afterwards.
	 */
	private SSIDList mSSIDList = null;
	/**
	 * Counter for triggerConnect. It rises by one per matching pass up to 4 and falls by one per
	 * other pass down to -UNTRIGGER_TIME.
	 */
	private int mTriggerTime = 0;
	private int mTriggerTimeConnected = 0;
	/**
	 * QR-code counter. It rises to 4 while the signal and the accelerometer are both in range and
	 * falls to -QRCODE_GSENSOR_UNTRIGGER_TIME otherwise; gsensorDetect, registerSensor and motion
	 * events reset it.
	 */
	private int mQrCodeTriggerTime = 0;
	/**
	 * Falls by one per pass while the QR signal is outside its level range and returns to 0 once
	 * it is in range; at -UNTRIGGER_TIME_WIFI a connected QR session is closed.
	 */
	private int mQrcodeCodeWifiConditionTime = 0;

	/**
	 * Set once at class load from AppFeature.getSolution(). At most one of mATM and mDiagSocket is
	 * true, and both are false for any other solution value, in which case no diagnostic link is
	 * opened or closed.
	 */
	private static final boolean mATM = "MTK".equals(AppFeature.getSolution());
	private static final boolean mDiagSocket = "QCOM".equals(AppFeature.getSolution());
	/**
	 * Number of consecutive matching passes needed before a connect thread starts; each pass ends
	 * with a 200 ms sleep on top of the scan.
	 */
	private static final int TRIGGER_TIME = 4;
	/**
	 * Lower clamp for mTriggerTime. A running WifiConnectThread is torn down only when the counter
	 * gets this low.
	 */
	private static final int UNTRIGGER_TIME = 12;
	/**
	 * Number of consecutive out-of-range QR signal passes that closes a connected QR session.
	 */
	private static final int UNTRIGGER_TIME_WIFI = 18;
	/**
	 * Lower clamp for mQrCodeTriggerTime. Reaching it closes the QR view.
	 */
	private static final int QRCODE_GSENSOR_UNTRIGGER_TIME = 120;
	private static final int NOTIFY_ID = 0;
	private PowerManager.WakeLock mWakeLock = null;
	private SensorManager mSensorManager = null;
	/**
	 * Sensor type id resolved in registerSensor: first by reflection, then by a numeric fallback.
	 */
	private int mTypeMotionDetect = 0;
	/**
	 * Cleared when the motion close timer fires. While it is false, WifiSignalTask only sleeps in
	 * 1 s steps. A motion event with any value other than 1, or a call to unregisterSensor, sets
	 * it back to true.
	 */
	private boolean mMotionDetectMove = true;
	/**
	 * When true, registerSensor skips the proximity listener and polling thread, and
	 * unregisterSensor skips the sensor-test close call.
	 */
	public static final boolean mIgnorePS = AppFeature.BBK_UNDER_INFRARED;
	public static final int TPYE_SENSOR_LIGHT = 0;
	public static final int TPYE_SENSOR_PROXIMITY = 1;
	public static final int TPYE_SENSOR_GSENSOR = 2;
	/**
	 * Set when the QR view is closed by a counter limit. While it is true, WifiSignalTask only
	 * calls gsensorDetect every 250 ms, leaving Wi-Fi off, until the accelerometer has stayed in
	 * range long enough.
	 */
	private boolean mGsensorOutOfRange = false;
	private Thread msensorFreashTask = null;

	/**
	 * Acceleration per axis in thousandths of g, so a device lying flat reads about 0,0,1000.
	 */
	private int mGsensorX = 0;
	private int mGsensorY = 0;
	private int mGsensorZ = 0;
	/**
	 * Both keep their start value of 10 until the first reading arrives.
	 */
	private int mLightSensorValue = 10;
	private int mProximityValue = 10;

	public static final int MESSAGE_UPDATE_TEXTVIEW = 0;
	public static final int MESSAGE_UPDATE_WIFI = 1;
	public static final int MESSAGE_UPDATE_SENSOR = 2;
	public static final int MESSAGE_TEST_RESULT = 3;
	public static final int MESSAGE_CONNECT_TIMEOUT = 4;
	public static final int MESSAGE_WIFI_CLOSE_TIME = 5;
	public static final int MESSAGE_QRCODE_SENSOR = 6;
	public static final int MESSAGE_UPDATE_CARD_SLOT = 7;

	/**
	 * Loop flag for every worker thread. It is never set back to true in this class, so once it is
	 * cleared the loops cannot restart in this instance.
	 */
	private boolean mRuning = true;
	private Notification mNotification = null;
	private NotificationManager mNotificationManager = null;
	/**
	 * Static flag written by the static helpers and by handlerAction. This class writes it but
	 * never reads it.
	 */
	public static boolean mHideFloatingView = false;
	/**
	 * Set when the diag state becomes "connected". closeQcomDiagSocket posts a success result only
	 * if this is true.
	 */
	private boolean isDiagConnected = false;
	/**
	 * Chosen by the startATM or start5GATM action. When true, openQcomDiagSocket uses the "-c 2"
	 * form.
	 */
	private boolean is5gDiag = false;

	private QrCodeParameters mQrCodeParameters = null;
	private AtcidSocketInterfaceCallBack mAtcidSocketInterface = null;
	private QrCodeFloatingView mQrCodeFloatingView = null;
	private AtcidSocketFloatingView mAtcidSocketFloatingView = null;
	private EngineerVivoSensorTest mEngineerVivoSensorTest = null;

	/**
	 * Returns the AIDL stub mBinder, not an AtcidSocketBinder.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		LogUtil.d(TAG, "onBind:" + intent);
		return mBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		LogUtil.d(TAG, "onCreate");
		mContext = this;
	}

	/**
	 * With START_STICKY the system may restart the service with a null intent, which handlerAction
	 * ignores.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogUtil.d(TAG, "onStartCommand:" + intent);
		handlerAction(intent);
		return START_STICKY;
	}

	/**
	 * Clearing mRuning lets each polling loop exit at its next check. closeDiagSocket can post
	 * MESSAGE_TEST_RESULT with arg1 0 when the diag link was connected, and mHandler handles that
	 * by rebooting.
	 */
	@Override
	public void onDestroy() {
		LogUtil.d(TAG, "onDestroy()");
		closeBackground();
		mRuning = false;
		if (mAtcidSocketInterface != null) {
			mAtcidSocketInterface = null;
		}
		// The QR flags are static, so they are cleared here to keep a later instance from starting
		// in a connected or enabled state.
		QrCodeParameters.mQrCodeConnected = false;
		QrCodeParameters.mQrCodeEnable = false;
		notifyClose();
		unregisterSensor();
		closeDiagSocket();
		restoreRomaBssid();
		destoryWifi();
		if (mQrCodeParameters != null) {
			mQrCodeParameters.destoryQrcodeView();
		}
		destorySocketView();
	}

	/**
	 * Acts only when sys.engineermode.authorized is "yes". It writes 1 to the factory bssid vendor
	 * property unless that property already holds 1, and it logs and ignores any exception from
	 * the read or write.
	 */
	private void setRomaBssid() {
		if (SystemUtil.getSystemProperty("sys.engineermode.authorized", "no")
				.equals("yes")) {
			try {
				String vendor_bssid = SystemProperties.get(
						"vendor.vivo.factory.bssid", "null");
				if (!"1".equals(vendor_bssid)) {
					LogUtil.i(TAG, "set vendor.vivo.factory.bssid 1");
					SystemProperties.set("vendor.vivo.factory.bssid", "1");
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {
			LogUtil.i(TAG,
					"authorized is null ,skip set vendor.vivo.factory.bssid");
		}
	}

	/**
	 * Undoes setRomaBssid: under the same authorization check it writes 0, but only when the
	 * property currently holds 1.
	 */
	private void restoreRomaBssid() {
		if (SystemUtil.getSystemProperty("sys.engineermode.authorized", "no")
				.equals("yes")) {
			String vendor_bssid = SystemProperties.get(
					"vendor.vivo.factory.bssid", "null");
			if ("1".equals(vendor_bssid)) {
				SystemProperties.set("vendor.vivo.factory.bssid", "0");
			}
		}
		else {
			LogUtil.i(TAG,
					"authorized is null ,skip restore vendor.vivo.factory.bssid");
		}
	}

	/**
	 * On system shutdown it stops the loops and switches Wi-Fi off before the device powers down.
	 */
	final BroadcastReceiver ShutDownReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null)
				return;
			String action = intent.getAction();
			if (action == null)
				return;
			LogUtil.i(TAG, "action:" + action);
			if (action.equals(Intent.ACTION_SHUTDOWN)) {
				mRuning = false;
				destoryWifi();
			}
		}
	};

	/**
	 * createWifi registers this receiver and destoryWifi unregisters it. unregisterReceiver throws
	 * if the receiver is not registered, which the catch absorbs.
	 */
	void registerShutdown() {
		IntentFilter mFilter = new IntentFilter(Intent.ACTION_SHUTDOWN);
		registerReceiver(ShutDownReceiver, mFilter);
	}

	void unregisterShutdown() {
		try {
			unregisterReceiver(ShutDownReceiver);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * On a network state change, this only logs, and only when the stored connected BSSID differs
	 * from wifiAdmin.getMacAddress().
	 */
	final BroadcastReceiver updateWifiInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null)
				return;
			String action = intent.getAction();
			if (action == null)
				return;
			LogUtil.i(TAG, "action:" + action);

			if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				if (mSSIDList.mConnectedBSSID != null && !mSSIDList.mConnectedBSSID.equals(wifiAdmin.getMacAddress())) {
					LogUtil.i(TAG, "NETWORK_STATE_CHANGED_ACTION");
				}
			}
		}
	};

	/**
	 * Registered by WifiConnectThread after each successful join.
	 */
	void registerUpdateWifiInfo() {
		IntentFilter mFilter = new IntentFilter(
				WifiManager.NETWORK_STATE_CHANGED_ACTION);
		registerReceiver(updateWifiInfoReceiver, mFilter);
	}

	/**
	 * Called from destoryWifi even when the receiver was never registered; the exception that
	 * causes is swallowed.
	 */
	void unregisterUpdateWifiInfo() {
		try {
			unregisterReceiver(updateWifiInfoReceiver);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Created on the thread that constructs the service, so messages from worker threads are
	 * handled on that thread's looper. The first chain handles control messages whether or not any
	 * view exists; the second chain only forwards display text to the socket floating view.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				if (msg.what == MESSAGE_UPDATE_TEXTVIEW) {

				}
				else if (msg.what == MESSAGE_TEST_RESULT && msg.arg1 == 0) {
					// Success result, from test_ok or closeQcomDiagSocket. It stops the loops,
					// waits 3.5 s, switches Wi-Fi off, waits 0.5 s and reboots; the sleeps run on
					// the handler's thread, so nothing else is processed meanwhile.
					mRuning = false;
					AppFeature.sleep(3500);
					destoryWifi();
					AppFeature.sleep(500);
					LogUtil.d(TAG, "reboot.");
					PowerManager pm = (PowerManager) getApplicationContext()
							.getSystemService(POWER_SERVICE);
					pm.reboot("engineermode-daig");
				}
				else if (msg.what == MESSAGE_CONNECT_TIMEOUT) {
					try {
						// Armed by WifiConnectThread with mSSIDList.mConnectedTimeout as the
						// delay. It only drops the association and leaves the thread references as
						// they are.
						LogUtil.d(TAG, "MESSAGE_CONNECT_TIMEOUT");
						if (wifiAdmin != null) {
							wifiAdmin.disconnectWifi();
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
				else if (msg.what == MESSAGE_WIFI_CLOSE_TIME) {
					try {
						// Posted with a delay by the motion listener for value 1. It pauses
						// WifiSignalTask, closes the QR session and Wi-Fi, stops any configured
						// connect, and shows a toast.
						LogUtil.d(TAG,
								"MotionEventListener MESSAGE_WIFI_CLOSE_TIME");

						mMotionDetectMove = false;
						Thread.sleep(200);
						mSSID = null;
						closeQrcodeView();
						Toast.makeText(
								mContext,
								mContext.getText(R.string.qrcod_ssid_still_time),
								Toast.LENGTH_LONG).show();
						if (mWifiConnectTask != null) {
							LogUtil.d(TAG, "stop WifiConnectThread()");
							mWifiConnectTask.interrupt();
							mWifiConnectTask = null;
							mSSIDList.mConnectedSSID = null;
							mSSIDList.mConnectedBSSID = null;
							mHandler.removeMessages(MESSAGE_CONNECT_TIMEOUT);
						}
						if (wifiAdmin != null) {
							wifiAdmin.disconnectWifi();
							wifiAdmin.closeWifi();
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}

				// Until createSocketView has run, display messages are dropped here after the
				// control branches above have run.
				if(mAtcidSocketFloatingView == null){
					return;
				}
				if (msg.what == MESSAGE_UPDATE_TEXTVIEW) {
					mAtcidSocketFloatingView.handleMessage(msg.what, 0,(String) msg.obj);
				}
				else if (msg.what == MESSAGE_UPDATE_SENSOR) {
					mAtcidSocketFloatingView.handleMessage(msg.what, 0,
							"" + mContext.getText(R.string.diag_socket_light)
									+ mLightSensorValue);
					mAtcidSocketFloatingView.handleMessage(msg.what, 1,
							"" + mContext.getText(R.string.diag_socket_proximit)
									+ mProximityValue);
					mAtcidSocketFloatingView.handleMessage(msg.what, 2, mContext
							.getString(R.string.qrcod_ssid_gsensor_title)
							+ mGsensorX + "," + mGsensorY + "," + mGsensorZ);
				}
				else if (msg.what == MESSAGE_TEST_RESULT) {
					// arg1 carries 0 for success or 1 for failure; the failure case reaches only
					// this branch.
					mAtcidSocketFloatingView.handleMessage(msg.what,msg.arg1, (String)msg.obj);
				}
				else if (msg.what == MESSAGE_UPDATE_WIFI) {
					// Builds an HTML list in which the matched SSID is green and the other entries
					// alternate between blue and black, separated by <br> with none after the
					// last. Example: items A, B, C with mSSID B give A blue, B green, C black,
					// because only the non-matching entries flip the colour.
					String message = "";
					boolean color = false;
					for (int ss = 0; ss < mSSIDList.mSSIDItem.size(); ss++) {
						SSIDItem ssid = mSSIDList.mSSIDItem.get(ss);
						if (ssid.mSSID.equals(mSSID)) {
							message += "<font color='#00FF00'>" + ssid.toStringHtml() + "</font>";
						}
						else {
							if (color) {
								message += "<font color='#000000'>" + ssid.toStringHtml() + "</font>";
							}
							else {
								message += "<font color='#0000FF'>" + ssid.toStringHtml() + "</font>";
							}
							color = !color;
						}
						if (ss < mSSIDList.mSSIDItem.size() - 1) {
							message += "<br>";
						}
					}
					mAtcidSocketFloatingView.handleMessage(msg.what, 0, message);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Polls sys.diag.socket every 200 ms and acts only when the value differs from the last one
	 * seen. flushState forgets the last value so that the current state is handled again on the
	 * next poll.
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
					String state = SystemProperties.get("sys.diag.socket",
							"null");
					// A repeated value is skipped, so each state is handled once until it changes
					// or flushState is called.
					if (stateOld != null && stateOld.equals(state))
						continue;
					stateOld = state;
					// Posts the success result, which leads to a reboot in mHandler, and also
					// sends ExitFTM directly.
					if ("test_ok".equals(state)) {
						LogUtil.d(TAG, "CheckTestResultTask:" + state);
						Message msg = mHandler.obtainMessage();
						msg.what = MESSAGE_TEST_RESULT;
						msg.arg1 = 0;
						mHandler.sendMessage(msg);
						AppFeature.sendMessage("diag_socket_log ExitFTM");
					}
					else if ("SoftAP-2.4G".equals(state)) {
						// After a 500 ms pause, under mATM it arms forceSwitch for the next
						// openDiagSocket; otherwise it stops the diag log. It then renames the
						// first configured item to this state's name and tears down the current
						// connection, so later scan passes match that SSID.
						SystemClock.sleep(500);
						if (mATM) {
							forceSwitch = true;
							LogUtil.d(TAG,
									"MTK switch wifi to SoftAP-2.4G ---");
						}
						else {
							String rps = AppFeature
									.sendMessage("diag_socket_log stop");
							LogUtil.d(TAG, "SoftAP-2.4G, rps:" + rps);
						}
						if (mSSIDList.mSSIDItem.size() > 0) {
							SSIDItem iSSIDItem = mSSIDList.mSSIDItem.get(0);
							iSSIDItem.mSSID = "SoftAP-2.4G";

							if (mWifiConnectTask != null) {
								LogUtil.d(TAG, "stop WifiConnectThread()");
								mWifiConnectTask.interrupt();
								mWifiConnectTask = null;
								wifiAdmin.disconnectWifi();
								mSSIDList.mConnectedSSID = null;
								mSSIDList.mConnectedBSSID = null;
								mHandler.removeMessages(MESSAGE_CONNECT_TIMEOUT);
							}
							else {
								LogUtil.e(TAG, "error!");
							}
						}
					}
					else if ("SoftAP".equals(state)) {
						// Same handling as the SoftAP-2.4G branch, with "SoftAP" as the new name
						// of the first item.
						SystemClock.sleep(500);
						if (mATM) {
							forceSwitch = true;
							LogUtil.d(TAG, "MTK switch wifi to SoftAP ---");
						}
						else {
							String rps = AppFeature
									.sendMessage("diag_socket_log stop");
							LogUtil.d(TAG, "SoftAP, rps:" + rps);
						}
						if (mSSIDList.mSSIDItem.size() > 0) {
							SSIDItem iSSIDItem = mSSIDList.mSSIDItem.get(0);
							iSSIDItem.mSSID = "SoftAP";

							if (mWifiConnectTask != null) {
								LogUtil.d(TAG, "stop WifiConnectThread()");
								mWifiConnectTask.interrupt();
								mWifiConnectTask = null;
								wifiAdmin.disconnectWifi();
								mSSIDList.mConnectedSSID = null;
								mSSIDList.mConnectedBSSID = null;
								mHandler.removeMessages(MESSAGE_CONNECT_TIMEOUT);
							}
							else {
								LogUtil.e(TAG, "error!");
							}
						}
					}
					else if ("test_fail".equals(state)) {
						// arg1 1 keeps mHandler off the reboot path; the result text only goes to
						// the socket view.
						LogUtil.d(TAG, "CheckTestResultTask:" + state);
						Message msg = mHandler.obtainMessage();
						msg.what = MESSAGE_TEST_RESULT;
						msg.arg1 = 1;
						mHandler.sendMessage(msg);
					}
					else if ("connected".equals(state)) {
						// Shows success together with the joined SSID and
						// wifiAdmin.getMacAddress(), and records that the diag link came up.
						isDiagConnected = true;
						LogUtil.d(TAG, "CheckTestResultTask:" + state);
						Message msg = mHandler.obtainMessage();
						msg.what = MESSAGE_UPDATE_TEXTVIEW;
						msg.obj = mContext
								.getText(R.string.atcid_socket_success)
								+ "\n"
								+ mSSIDList.mConnectedSSID
								+ "["
								+ wifiAdmin.getMacAddress() + "]";
						mHandler.sendMessage(msg);
					}
					else if ("diag error".equals(state)) {
						// Shows the error and then disconnects. disconnectWifi resets the property
						// to "null", which matches none of the branches on the next poll.
						LogUtil.d(TAG, "CheckTestResultTask:" + state);
						Message msg = mHandler.obtainMessage();
						msg.what = MESSAGE_UPDATE_TEXTVIEW;
						msg.obj = mContext.getText(R.string.atcid_socket_error)
								+ "\n"
								+ mSSIDList.mConnectedSSID
								+ "["
								+ wifiAdmin.getMacAddress() + "]";
						mHandler.sendMessage(msg);
						disconnectWifi();
					}
					else if ("test_fatal".equals(state)) {
						// Like "diag error", except the message carries no SSID or address.
						LogUtil.d(TAG, "CheckTestResultTask:" + state);
						Message msg = mHandler.obtainMessage();
						msg.what = MESSAGE_UPDATE_TEXTVIEW;
						msg.obj = mContext.getText(R.string.atcid_socket_error);
						mHandler.sendMessage(msg);
						disconnectWifi();
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Main loop. It stays paused while motion has stopped, only checks the accelerometer while the
	 * QR session is closed, and otherwise ensures Wi-Fi is on, then runs one scan pass through the
	 * trigger, QR and state checks.
	 */
	private class WifiSignalTask extends Thread {
		public void run() {
			try {
				while (mRuning) {
					// The motion close timer cleared this flag; the loop idles until a motion
					// event sets it again.
					if (mMotionDetectMove == false) {
						Thread.sleep(1000);
						continue;
					}
					// After closeQrcodeView has switched Wi-Fi off, the loop stays here until
					// gsensorDetect clears the flag, so Wi-Fi is not switched back on in the
					// meantime.
					if (mGsensorOutOfRange) {
						Thread.sleep(250);
						gsensorDetect();
						continue;
					}
					// Refreshes the sensor readout once per pass.
					mHandler.sendEmptyMessage(MESSAGE_UPDATE_SENSOR);
					boolean isenable = wifiAdmin.isEnable();
					// Switches Wi-Fi on and polls up to 50 times at 200 ms, about 10 s. If it is
					// still off, the thread returns and no further passes run in this instance.
					if (!isenable) {
						LogUtil.d(TAG, "openWifi()");
						HandlerUpdateUi(mContext
								.getText(R.string.socket_wifi_open));
						wifiAdmin.openWifi();
						for (int w = 0; w < 50; w++) {
							Thread.sleep(200);
							isenable = wifiAdmin.isEnable();
							LogUtil.d(TAG, "wifi isEnable:" + isenable);
							if (isenable)
								break;
						}
						if (!wifiAdmin.isEnable()) {
							LogUtil.e(TAG, "openWifi fail.");
							HandlerUpdateUi(mContext
									.getText(R.string.socket_wifi_open_error));
							return;
						}
						// set wifi roam, only for qcom.
						if (AtcidSocketService.mDiagSocket) {
							// The roam trigger is applied only under mDiagSocket and only when
							// persist.sys.wifi_roam_trigger parses to a non-zero int; an
							// unparsable value is logged and skipped.
							String wifi_roam = SystemProperties.get("persist.sys.wifi_roam_trigger","0");
							try {
								int roam_value = Integer.parseInt(wifi_roam);
								if (roam_value != 0) {
									boolean iRet = wifiAdmin.setRoamTrigger(roam_value);
									LogUtil.d(TAG, "setRoamTrigger:" + iRet);
								}
							}
							catch (NumberFormatException e) {
								e.printStackTrace();
							}
						}
						// Saved networks are removed once, just after Wi-Fi is switched on. This
						// does not run when Wi-Fi was already on.
						wifiAdmin.removeAllNetworks();
						HandlerUpdateUi(mContext.getText(R.string.socket_wifi_match));
						LogUtil.d(TAG, "openWifi success.");
					}
					NetworkInfo networkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					boolean connected = networkInfo.isConnected();
					// The connected flag is passed to getScanResults and then reused by
					// checkWifiState in the same pass.
					List<ScanResult> iScanResult = wifiAdmin.getScanResults(connected);
					// triggerConnect runs first. Once it has started WifiConnectThread,
					// ConnectQrcodeSSID returns early, so a configured network takes precedence
					// over the QR network in the same pass.
					triggerConnect(iScanResult);
					ConnectQrcodeSSID(iScanResult);
					checkWifiState(connected);
					Thread.sleep(200);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Joins the QR network as a secured network and waits for it. On success it stores the link
	 * details in the static QrCodeParameters fields and switches the views to QR mode.
	 */
	private class QrCodeConnectThread extends Thread {
		ScanResult mScanResult = null;

		public QrCodeConnectThread(ScanResult iScanResult) {
			mScanResult = iScanResult;
		}

		@Override
		public void run() {
			try {
				LogUtil.d(TAG, "ConnectQrcodeSSID:" + mScanResult.SSID);
				// Connection type 1 means secured here. The SSID, BSSID and password come from the
				// static QR parameters, not from the scan result.
				boolean connected = wifiAdmin.connect(QrCodeParameters.mQrCodeSSID, QrCodeParameters.mQrCodeBSSID,
						QrCodeParameters.mQrCodePassWord, 1, null);
				// Clearing its own reference lets a later scan pass start a new attempt.
				if (!connected) {
					LogUtil.d(TAG, "ConnectQrcodeSSID.connect:" + connected);
					mQrCodeConnectThread = null;
					return;
				}
				ScreenManagerUtil.wakeup(mContext);
				// Waits up to 100 × 200 ms, about 20 s, and stops early when the service is
				// stopping.
				for (int w = 0; w < 100 && mRuning; w++) {
					Thread.sleep(200);
					NetworkInfo networkInfo = mConnectivityManager
							.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					connected = networkInfo.isConnected();
					LogUtil.d(TAG, "ConnectQrcodeSSID.isConnected:" + connected);
					if (connected)
						break;
				}
				NetworkInfo networkInfo = mConnectivityManager
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				// mRuning is checked again so that a service stopping during the wait does not
				// publish a connection.
				if (networkInfo.isConnected() && mRuning) {
					LogUtil.d(TAG, "ConnectQrcodeSSID.QrCodeActivity");

					QrCodeParameters.mQrCodeConnected = true;
					// The tracked BSSID becomes the current wifiAdmin.getMacAddress() value.
					// ConnectQrcodeSSID then matches scan results by this BSSID while the QR
					// session is connected.
					QrCodeParameters.mQrCodeBSSID = wifiAdmin.getMacAddress();
					QrCodeParameters.mQrCodeIp = wifiAdmin.getIPAddress();
					QrCodeParameters.mQrCodeWifiChannel = mScanResult.frequency;
					QrCodeParameters.mQrCodeWificapabilities = mScanResult.capabilities;

					// Publishes the obtained IP in sys.qrcode.ip, then sends message code 10002 to
					// the socket view and 1001 to the QR view.
					SystemProperties.set("sys.qrcode.ip", QrCodeParameters.mQrCodeIp);
					mAtcidSocketFloatingView.handleMessage(10002, 0, null);
					mHideFloatingView = false;
					mQrCodeFloatingView.handleMessage(1001, null);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Joins the configured network chosen by triggerConnect. It fills in addresses from the XML
	 * config, prepares the radio for antenna tests, connects, waits for the link and then opens
	 * the diag link.
	 */
	private class WifiConnectThread extends Thread {
		@Override
		public void run() {
			String mStaticIp_temp = "";
			String mPassword_temp = "";
			String mServiceIP_temp = "";

			String MTK_mServiceIP_temp = "";
			String MTK_mStaticIp_temp = "";
			try {
				// Each tag contributes its first value. Any parse failure is logged and leaves the
				// remaining values as empty strings.
				String config = FeatureParser.getValueFromXml("/etc/engineer_mode_config.xml",
								"SSIDItem");
				if (SystemUtil.is_factory_mode_func()) {
					LogUtil.d(TAG, "config = " + config);
				}
				// A missing or empty config ends the thread before any timeout is armed or any
				// connect is attempted.
				if (config == null || config.equals("")) {
					return;
				}
				mStaticIp_temp = FeatureParser.getTagValue(config, "mStaticIp")[0];
				mPassword_temp = FeatureParser.getTagValue(config, "mPassword")[0];
				mServiceIP_temp = FeatureParser.getTagValue(config, "mServiceIP")[0];

				MTK_mServiceIP_temp = FeatureParser.getTagValue(config, "MTK_mServiceIP")[0];
				MTK_mStaticIp_temp  = FeatureParser.getTagValue(config,"MTK_mStaticIp")[0];

			}
			catch (Exception e) {
				e.printStackTrace();
			}
			try {
				LogUtil.d(TAG, "WifiConnectThread()");
				// Any QR connect in progress is interrupted and dropped first, with a 100 ms pause
				// before continuing.
				if (mQrCodeConnectThread != null) {
					mQrCodeConnectThread.interrupt();
					mQrCodeConnectThread = null;
					Thread.sleep(100);
				}
				ScreenManagerUtil.wakeup(mContext);

				LogUtil.d(TAG, "set MESSAGE_CONNECT_TIMEOUT "
						+ mSSIDList.mConnectedTimeout);
				// Removing queued MESSAGE_TEST_RESULT messages also cancels a pending success
				// reboot. The new timeout makes mHandler disconnect after mConnectedTimeout ms.
				mHandler.removeMessages(MESSAGE_CONNECT_TIMEOUT);
				mHandler.removeMessages(MESSAGE_TEST_RESULT);
				mHandler.sendEmptyMessageDelayed(MESSAGE_CONNECT_TIMEOUT,
						mSSIDList.mConnectedTimeout);

				// Looks up the item by the SSID that triggerConnect stored. No match shows the
				// Wi-Fi error and ends the thread.
				SSIDItem iSSIDItem = mSSIDList
						.getItem(mSSIDList.mConnectedSSID);
				if (iSSIDItem == null) {
					HandlerUpdateUi(mContext
							.getText(R.string.diag_socket_wifi_error));
					return;
				}

				// Items without mTestIP take their addresses from the config. Under the same
				// solution test as mATM the password is left as it is; otherwise it is overwritten
				// too.
				if (iSSIDItem.mTestIP == false) {
					if (AppFeature.getSolution().equals("MTK")) {
						iSSIDItem.mStaticIp = MTK_mStaticIp_temp;
						iSSIDItem.mServiceIP = MTK_mServiceIP_temp;
					}
					else {
						iSSIDItem.mStaticIp = mStaticIp_temp;
						iSSIDItem.mServiceIP = mServiceIP_temp;
						iSSIDItem.mPassword = mPassword_temp;
					}
				}
				// The mATM antenna test publishes the static IP and broadcasts the world-mode
				// request, then requires persist.sys.atm.flag to read "1" immediately; any other
				// value aborts with the meta-mode failure text.
				if (mATM && iSSIDItem.mTestIP == false && iSSIDItem.mAntennaTest) {
					SystemProperties.set(ATM_IP_ADDRESS, iSSIDItem.mStaticIp);
					setWorldMode(mContext);
					if (!("1".equals(SystemProperties.get(
							"persist.sys.atm.flag", "0")))) {
						HandlerUpdateUi(mContext
								.getText(R.string.meta_mode_fail));
						return;
					}
				}
				if (mDiagSocket && !iSSIDItem.mTestIP && iSSIDItem.mAntennaTest) {
					setGsmOnly(mContext);
					if (iSSIDItem.mStaticIp != null) {
						String staticIp = iSSIDItem.mStaticIp;
						String startIp = staticIp.substring(0, staticIp.lastIndexOf(".") + 1);
						Random random = new Random();
						// nextInt(252) returns 0 to 251, and adding 2 shifts that to 2 to 253.
						int lastIpSegment = random.nextInt(252) + 2;
						iSSIDItem.mStaticIp = startIp + lastIpSegment;
					}
				}
				// Antenna tests need airplane mode off. The code writes the global setting and
				// broadcasts the change to all users.
				if (iSSIDItem.mAntennaTest
						&& Settings.Global.getInt(mContext.getContentResolver(),
								Settings.Global.AIRPLANE_MODE_ON, 0) == 1) {
					LogUtil.d(TAG, "WifiConnectThread turn off the AIRPLANE_MODE");
					Settings.Global.putInt(mContext.getContentResolver(),
							Settings.Global.AIRPLANE_MODE_ON, 0);
					Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
					intent.putExtra("state", 0);
					mContext.sendBroadcastAsUser(intent, UserHandle.ALL);
				}
				if (mATM && iSSIDItem.mAntennaTest) {
					enableEfun();
				}
				// For test or antenna items, it hides the QR view, shows the socket view and
				// resets sys.diag.socket to "null", so CheckTestResultTask starts from a state
				// that matches none of its branches.
				if (iSSIDItem.mTestIP || iSSIDItem.mAntennaTest) {
					if (mQrCodeFloatingView != null) {
						mQrCodeFloatingView.handleMessage(1002, "0");
					}
					mHideFloatingView = false;
					mAtcidSocketFloatingView.handleMessage(10001, 0, null);
					SystemProperties.set("sys.diag.socket", "null");
				}
				// 1: secured network, 2: open network
				int type = 1;
				// A null password, or the literal string "null", selects the open-network type.
				if (iSSIDItem.mPassword == null || iSSIDItem.mPassword.equals("null")) {
					type = 2;
				}
				// Items with mTestIP use DHCP. The static IP is cleared before connecting and
				// replaced below by the address actually obtained.
				if (iSSIDItem.mTestIP) {
					iSSIDItem.mStaticIp = null;
				}
				LogUtil.d(TAG, "WifiConnectThread.connect:type:" + type);
				boolean connected = wifiAdmin.connect(iSSIDItem.mSSID,
						iSSIDItem.mBSSID, iSSIDItem.mPassword, type,
						iSSIDItem.mStaticIp);
				if (!connected) {
					LogUtil.e(TAG, "WifiConnectThread.connect fail");
					HandlerUpdateUi(mContext
							.getText(R.string.diag_socket_wifi_error));
					return;
				}
				// Waits up to 100 × 200 ms, about 20 s, waking the screen after each failed poll.
				// On connect it runs one ping through AppFeature and only logs the reply.
				for (int w = 0; w < 100; w++) {
					Thread.sleep(200);
					NetworkInfo networkInfo = mConnectivityManager
							.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					connected = networkInfo.isConnected();
					LogUtil.d(TAG, "WifiConnectThread.isConnected:" + connected);
					if (connected) {
						String result = AppFeature
								.sendMessage("executeCmd ping 192.168.137.1");
						LogUtil.d(TAG, "result:" + result);
						break;
					}
					ScreenManagerUtil.wakeup(mContext);
				}
				NetworkInfo networkInfo = mConnectivityManager
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				// The link state is read again after the loop, so a connect on the last poll still
				// counts.
				if (networkInfo.isConnected()) {
					registerUpdateWifiInfo();
					// mConnectedBSSID is overwritten with wifiAdmin.getMacAddress(), which
					// updateWifiInfoReceiver compares against later.
					mSSIDList.mConnectedBSSID = wifiAdmin.getMacAddress();
					HandlerUpdateUi(mContext
							.getText(R.string.atcid_socket_connect)
							+ "\n"
							+ mSSIDList.mConnectedSSID
							+ "["
							+ mSSIDList.mConnectedBSSID + "]");
					if (iSSIDItem.mTestIP) {
						String ip = wifiAdmin.getIPAddress();
						iSSIDItem.mStaticIp = ip;
						if (mATM && iSSIDItem.mAntennaTest) {
							SystemProperties.set(ATM_IP_ADDRESS, ip);
							LogUtil.d(TAG, "WifiConnectThread.ip:" + ip);
						}
					}
					// The diag link is opened with the item's service IP; openDiagSocket does
					// nothing for non-antenna networks.
					openDiagSocket(iSSIDItem.mServiceIP);
				}
				else {
					// Failing to connect within the wait shows the error and then closes the diag
					// link and disconnects.
					HandlerUpdateUi(mContext
							.getText(R.string.diag_socket_wifi_error));
					disconnectWifi();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Local binder that returns the service instance; onBind hands out mBinder instead.
	 */
	public class AtcidSocketBinder extends Binder {
		public AtcidSocketService getService() {
			LogUtil.d(TAG, "getService");
			return AtcidSocketService.this;
		}
	}

	private AtcidSocketInterface.Stub mBinder = new AtcidSocketInterface.Stub() {

		// Holds a single listener, so a new registration replaces the previous one. Registering
		// also re-posts the matching text and makes CheckTestResultTask handle the current state
		// again.
		@Override
		public void registerListener(AtcidSocketInterfaceCallBack mDemoCallBack) {
			mAtcidSocketInterface = mDemoCallBack;
			try {
				LogUtil.d(TAG, "registerListener:" + mAtcidSocketInterface);
				HandlerUpdateUi(mContext.getText(R.string.socket_wifi_match));
				if (mCheckTestResultTask != null) {
					mCheckTestResultTask.flushState();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void unregisterListener(
				AtcidSocketInterfaceCallBack mDemoCallBack) {
			mAtcidSocketInterface = null;
			LogUtil.d(TAG, "unregisterListener");
		}
	};

	/**
	 * Safe to call from any worker thread, because the text goes through mHandler as
	 * MESSAGE_UPDATE_TEXTVIEW.
	 */
	private void HandlerUpdateUi(CharSequence text) {
		Message msg = new Message();
		msg.what = MESSAGE_UPDATE_TEXTVIEW;
		msg.obj = text;
		mHandler.sendMessage(msg);
	}

	/**
	 * Sends an explicit broadcast to MetaWorldModeReceiver in this package. It does not wait for
	 * the receiver to finish.
	 */
	public static void setWorldMode(Context iContext) {
		Intent intent = new Intent("com.cymerio.engineermode.meta.mode");
		intent.setClassName("com.cymerio.engineermode","com.cymerio.engineermode.MetaWorldModeReceiver");
		iContext.sendBroadcast(intent);
	}

	/**
	 * Only logs and then sends the same broadcast as setWorldMode.
	 */
	public static void setGsmOnly(Context iContext) {
		LogUtil.d(TAG, "setGsmOnly");
		setWorldMode(iContext);
	}

	/**
	 * Chooses the start command form: "-c 2" for 5G diag, or when the 4G-alongside-5G flag is set;
	 * "-c 1" for the 5G support flag or a listed set of product models and platforms; no option
	 * otherwise. It sets sys.diag.socket to "enter" before sending and returns true only when the
	 * reply is "ok".
	 */
	private boolean openQcomDiagSocket(String ip) {
		try {
			String cmd = null;
			if (is5gDiag || AppFeature.BBK_4G_DIAG_ALONG_WITH_5G_DIAG) {
				cmd = "diag_socket_log start:" + ip + " -c 2";
			}
			else if (AppFeature.BBK_5G_DIAG_SOCKET_SUPPORT
					|| AppFeature.getProductModel().equals("PD1922")
					|| AppFeature.getProductModel().equals("PD1923")
					|| AppFeature.getPlatform().equals("SM8350")
					|| AppFeature.getPlatform().equals("SM7125")
					|| AppFeature.getPlatform().equals("SM4350")
					|| AppFeature.getPlatform().equals("SDM439")) {
				cmd = "diag_socket_log start:" + ip + " -c 1";
			}
			else {
				cmd = "diag_socket_log start:" + ip;
			}
			SocketClient socketClient = new SocketClient();
			LogUtil.d(TAG, "sendMessage: " + cmd);
			SystemProperties.set("sys.diag.socket", "enter");
			String rps = socketClient.sendMessageReadByte(cmd);
			LogUtil.d(TAG, "rps:" + rps);
			if ("ok".equals(rps))
				return true;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Sends ExitFTM first. A reply of "1" while the diag link was connected posts the success
	 * result, which leads to a reboot. It then sends stop and returns true only when that reply is
	 * "ok".
	 */
	private boolean closeQcomDiagSocket() {
		try {
			String cmd = "diag_socket_log ExitFTM";
			String rps = AppFeature.sendMessage(cmd);
			if (isDiagConnected && "1".equals(rps)) {
				Message msg = mHandler.obtainMessage();
				msg.what = MESSAGE_TEST_RESULT;
				msg.arg1 = 0;
				mHandler.sendMessage(msg);
			}
			cmd = "diag_socket_log stop";
			rps = AppFeature.sendMessage(cmd);
			LogUtil.d(TAG, "rps:" + rps);
			if ("ok".equals(rps))
				return true;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Armed by CheckTestResultTask on a SoftAP state under mATM, and used once by the next
	 * openDiagSocket.
	 */
	private boolean forceSwitch = false;
	/**
	 * Acts only when the connected SSID is an antenna-test network: under mATM it switches the
	 * meta link to Wi-Fi, under mDiagSocket it starts the diag log. The result is true in every
	 * case.
	 */
	private boolean openDiagSocket(String ip) {
		if (mSSIDList.isAntennaTest(mSSIDList.mConnectedSSID)) {
			if (mATM) {
				if (forceSwitch) {
					AtmWiFiUtils.switchMetaToWiFi();
					forceSwitch = false;
				}
				else {
					SystemProperties.set(META_CONNECT_TYPE, "wifi");
					LogUtil.d(TAG, "set persist.meta.connecttype to wifi");
				}
			}
			else {
				if (mDiagSocket) {
					openQcomDiagSocket(ip);
				}
			}
		}
		else {
			LogUtil.d(TAG, "openDiagSocket()");
		}
		return true;
	}

	/**
	 * Under mATM it restores the modem mode property; under mDiagSocket it runs the ExitFTM and
	 * stop commands. The result is true in every case.
	 */
	private boolean closeDiagSocket() {
		if (mATM) {
			if (!"normal".equals(SystemProperties.get(ATM_MD_MODE, "meta"))) {
				SystemProperties.set(ATM_MD_MODE, "normal");
			}
		}
		else {
			if (mDiagSocket) {
				closeQcomDiagSocket();
			}
		}
		LogUtil.d(TAG, "closeDiagSocket()");
		if ("0".equals(SystemProperties.get("sys.bbkem.socket", "0"))) {
		}
		return true;
	}

	/**
	 * Reads a static int field of android.hardware.Sensor by name; for a static field the argument
	 * to getInt is ignored. A missing field or any other failure returns defaultType.
	 */
	private int getSensorType(String senType, int defaultType) {
		try {
			Class SensorCls = Class.forName("android.hardware.Sensor");
			Field TYPE_SENSOR = SensorCls.getDeclaredField(senType);
			return TYPE_SENSOR.getInt(SensorCls);
		}
		catch (Exception e) {
			LogUtil.e(TAG, "getSensorType: " + e.getMessage());
			return defaultType;
		}
	}

	/**
	 * Does nothing while a SensorManager is already held. Otherwise it resets the QR counters and
	 * out-of-range flag, registers light, optional proximity, accelerometer and motion listeners,
	 * and starts proximity polling.
	 */
	void registerSensor() {
		if (mSensorManager != null)
			return;
		mGsensorOutOfRange = false;
		mQrCodeTriggerTime = 0;
		mQrcodeCodeWifiConditionTime = 0;
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mSensorManager.registerListener(lightSensorLister, mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT),
				SensorManager.SENSOR_DELAY_UI);
		if (!mIgnorePS) {
			mSensorManager.registerListener(proximityLister,
					mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),SensorManager.SENSOR_DELAY_NORMAL);
		}
		mSensorManager.registerListener(gSensorLister, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
		LogUtil.d(TAG, "registerSensor()");

		String typeName = "TYPE_VIVOMOTION_DETECT";
		int defaultType = 66540;
		mTypeMotionDetect = getSensorType(typeName, defaultType);
		// registerListener returns false when the default sensor of that type is null. In that
		// case registration is tried once more with the second type id, and that result is not
		// checked.
		if (!mSensorManager.registerListener(mMotionEventListener, mSensorManager.
				getDefaultSensor(mTypeMotionDetect, true),SensorManager.SENSOR_DELAY_NORMAL, new Handler())) {
			LogUtil.e(TAG, "register TypeMotionDetect " + mTypeMotionDetect + " Try to register SENSOR_TYPE_AMD 33171006");
			mTypeMotionDetect = 33171006;
			mSensorManager.registerListener(mMotionEventListener,
					mSensorManager.getDefaultSensor(mTypeMotionDetect, true),
					SensorManager.SENSOR_DELAY_NORMAL, new Handler());
		}
		// Proximity comes from polling the sensor test object, not from proximityLister.
		if (!mIgnorePS) {
			mEngineerVivoSensorTest = EngineerVivoSensorTest.getInstance();
			msensorFreashTask = new sensorFreashTask();
			msensorFreashTask.start();
		}
	}

	/**
	 * Reverses registerSensor. It also sets mMotionDetectMove back to true so that WifiSignalTask
	 * does not stay paused, and clears mSensorManager last so that registerSensor can run again.
	 */
	void unregisterSensor() {
		if (mSensorManager == null)
			return;
		LogUtil.d(TAG, "unregisterSensor()");
		mMotionDetectMove = true;
		try {
			if (msensorFreashTask != null) {
				msensorFreashTask.interrupt();
				msensorFreashTask = null;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		try {
			mSensorManager.unregisterListener(lightSensorLister);
			if (!mIgnorePS) {
				mSensorManager.unregisterListener(proximityLister);
			}
			mSensorManager.unregisterListener(gSensorLister);
			mSensorManager.unregisterListener(mMotionEventListener);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		// Sends the proximity close test code with argument 1 to the same sensor test object that
		// the polling thread used.
		try {
			if (!mIgnorePS) {
				EngineerSensorTestResult result = new EngineerSensorTestResult();
				int[] arg = new int[1];
				arg[0] = 1;
				mEngineerVivoSensorTest.engineerVivoSensorTest(EngineerVivoSensorTest.PS_CLOSE_DEVICE, result, arg, 1);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		mSensorManager = null;
	}

	/**
	 * Resets sys.diag.socket on every call, but the rest runs only once per instance, guarded by
	 * mSSIDList. The Wi-Fi helpers and connectivity manager are set before the threads that use
	 * them start.
	 */
	private void createWifi() {
		SystemProperties.set("sys.diag.socket", "null");
		if (mSSIDList != null)
			return;
		mSSIDList = new SSIDList();
		if (wifiAdmin == null) {
			wifiAdmin = new WifiAdmin(mContext);
		}
		mConnectivityManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		mWifiSignalTask = new WifiSignalTask();
		setRomaBssid();
		mWifiSignalTask.start();
		mCheckTestResultTask = new CheckTestResultTask();
		mCheckTestResultTask.start();
		registerShutdown();
	}

	/**
	 * Interrupting the threads ends them: each loop sleeps inside a try, so the interrupt exits
	 * run. mSSIDList stays set, so a later createWifi returns early and no threads are restarted.
	 */
	private void destoryWifi() {
		try {
			if (mWifiConnectTask != null) {
				mWifiConnectTask.interrupt();
				mWifiConnectTask = null;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (mWifiSignalTask != null) {
				mWifiSignalTask.interrupt();
				mWifiSignalTask = null;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (mCheckTestResultTask != null) {
				mCheckTestResultTask.interrupt();
				mCheckTestResultTask = null;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (wifiAdmin != null) {
				wifiAdmin.disconnectWifi();
				wifiAdmin.closeWifi();
				wifiAdmin = null;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// Drops pending timeout and close-timer messages, so neither acts after Wi-Fi has been
		// torn down.
		mHandler.removeMessages(MESSAGE_CONNECT_TIMEOUT);
		mHandler.removeMessages(MESSAGE_WIFI_CLOSE_TIME);
		unregisterShutdown();
		unregisterUpdateWifiInfo();
	}

	/**
	 * Closes the diag link before dropping Wi-Fi and resets the state property, so a stale value
	 * is not handled again. Any exception is logged and ignored.
	 */
	private void disconnectWifi() {
		try {
			closeDiagSocket();
			SystemProperties.set("sys.diag.socket", "null");
			wifiAdmin.disconnectWifi();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only sets the shared static flag; the context argument is not used.
	 */
	public static void stopFloatingView(Context context) {
		mHideFloatingView = true;
		LogUtil.d(TAG, "stopFloatingView");
	}

	/**
	 * Also sets sys.qrcode.view to "1". ConnectQrcodeSSID handles that on its next pass by showing
	 * the QR view, then resets the property to "n".
	 */
	public static void startFloatingView(Context context) {
		mHideFloatingView = false;
		SystemProperties.set("sys.qrcode.view", "1");
		LogUtil.d(TAG, "startFloatingView");
	}

	/**
	 * Dispatches start intents. A socketAction extra picks a mode, a Period extra is refused, and
	 * an intent with neither starts QR mode with the default parameters, but only once per
	 * instance.
	 */
	private void handlerAction(Intent intent) {
		if (intent == null)
			return;
		if (intent.hasExtra("Period")) {
			LogUtil.d(TAG, "not support!");
		}
		else if (intent.hasExtra("socketAction")) {
			String action = intent.getStringExtra("socketAction");
			LogUtil.d(TAG, "action:" + action);
			// Message codes 1002 and 1001 to the QR view are used throughout to hide and show it;
			// this action uses "1" with 1002.
			if ("hideQrcodeView".equals(action)) {
				if (mQrCodeFloatingView != null) {
					mQrCodeFloatingView.handleMessage(1002, "1");
				}
			}
			else if ("showQrcodeView".equals(action)) {
				if (mQrCodeFloatingView != null) {
					mQrCodeFloatingView.handleMessage(1001, null);
				}
			}
			else if ("registerSensor".equals(action)) {
				registerSensor();
				mHideFloatingView = false;
				if (mQrCodeFloatingView != null) {
					mQrCodeFloatingView.handleMessage(1001, null);
				}
			}
			else if ("unregisterSensor".equals(action)) {
				unregisterSensor();
				mHideFloatingView = true;
				if (mQrCodeFloatingView != null) {
					mQrCodeFloatingView.handleMessage(1002, "1");
				}
			}
			else if ("startATM".equals(action) || "start5GATM".equals(action)) {
				// The first start builds the notification, socket view, Wi-Fi threads and sensors.
				// Later starts only re-register the sensors, which also resets the QR counters.
				is5gDiag = "start5GATM".equals(action);
				if (mAtcidSocketFloatingView == null) {
					notifyShow();
					createSocketView();
					createWifi();
					registerSensor();
				}
				else {
					unregisterSensor();
					registerSensor();
				}
				mHideFloatingView = false;
				if (mQrCodeFloatingView != null) {
					mQrCodeFloatingView.handleMessage(1002, "1");
				}
				// Sends message code 10001 to the socket view, the same code WifiConnectThread
				// uses for test networks.
				mAtcidSocketFloatingView.handleMessage(10001, 0, null);
			}
			else if ("startQrcode".equals(action) || "startQrcode_bssid".equals(action)) {
				// startQrcode follows the strongest QR SSID with any BSSID. startQrcode_bssid
				// keeps the BSSID fixed, and then triggerConnect returns early, so configured
				// networks are not joined automatically.
				if ("startQrcode".equals(action)) {
					mIsFixedBssid = false;
					QrCodeParameters.mQrCodeBSSID = null;
					mQrCodeParameters = new WatQrCodeParameters();
				}
				else {
					mIsFixedBssid = true;
					mQrCodeParameters = new CnsQrCodeParameters();
				}

				// Setup runs only while no QR view exists, and the view is created only if
				// QrCodeParameters.Open() enabled QR mode.
				if (mQrCodeFloatingView == null && mQrCodeParameters != null) {
					notifyShow();
					createSocketView();
					mQrCodeParameters.initParms();
					QrCodeParameters.Open();
					if (QrCodeParameters.mQrCodeEnable) {
						SystemProperties.set("sys.bbkem.socket", "1");
						mQrCodeFloatingView = mQrCodeParameters.createQrcodeView(mContext);
					}
					createWifi();
					registerSensor();
				}
				else {
					unregisterSensor();
					registerSensor();
				}
				mHideFloatingView = false;
				if (mAtcidSocketFloatingView != null) {
					mAtcidSocketFloatingView.handleMessage(10002, 0, null);
				}
				if (mQrCodeFloatingView != null) {
					mQrCodeFloatingView.handleMessage(1001, null);
				}
			}
			else if ("stopService".equalsIgnoreCase(action)) {
				stopSelf();
			}
			else if ("rebootCloseWifi".equals(action)) {
				// Same shutdown-and-reboot sequence as the success result in mHandler, with a
				// shorter first wait.
				mRuning = false;
				AppFeature.sleep(500);
				destoryWifi();
				AppFeature.sleep(500);
				LogUtil.d(TAG, "reboot");
				PowerManager pm = (PowerManager) getApplicationContext()
						.getSystemService(POWER_SERVICE);
				pm.reboot("engineermode-daig");
			}
			else if ("exitCloseWifi".equals(action)) {
				stopSelf();
			}
		}
		else {
			// A non-null mWifiSignalTask means the service is already running, so a repeated plain
			// start does nothing.
			if (mWifiSignalTask == null) {
				mHideFloatingView = false;
				notifyShow();
				createSocketView();
				if (mQrCodeParameters == null) {
					mQrCodeParameters = new WatQrCodeParameters();
					mQrCodeParameters.initParms();
				}
				// QR mode is forced on here, so the check on the next line always passes.
				QrCodeParameters.mQrCodeEnable = true;
				if (QrCodeParameters.mQrCodeEnable) {
					SystemProperties.set("sys.bbkem.socket", "1");
					mQrCodeFloatingView = mQrCodeParameters.createQrcodeView(mContext);
				}
				createWifi();
				registerSensor();
			}
		}
	}

	/**
	 * Idempotent; the view is built and initialised only once per instance.
	 */
	private void createSocketView() {
		if (mAtcidSocketFloatingView == null) {
			mAtcidSocketFloatingView = new AtcidSocketFloatingView(mContext);
			mAtcidSocketFloatingView.init();
		}
	}

	private void destorySocketView() {
		if (mAtcidSocketFloatingView != null) {
			mAtcidSocketFloatingView.deInit();
			mAtcidSocketFloatingView = null;
		}
	}

	/**
	 * Stops any QR connect and switches Wi-Fi off, then closes the QR view and sends message code
	 * 10002 to the socket view. Callers also set mGsensorOutOfRange or clear mMotionDetectMove,
	 * which keeps WifiSignalTask from switching Wi-Fi back on.
	 */
	private void closeQrcodeView() {
		LogUtil.d(TAG, "ConnectQrcodeSSID.disconnectWifi");
		if (mQrCodeConnectThread != null) {
			mQrCodeConnectThread.interrupt();
			mQrCodeConnectThread = null;
		}
		wifiAdmin.disconnectWifi();
		wifiAdmin.closeWifi();
		if (mQrCodeParameters != null) {
			mQrCodeParameters.closeQrcodeView();
		}
		if (mAtcidSocketFloatingView != null) {
			mAtcidSocketFloatingView.handleMessage(10002, 0, null);
		}
	}

	/**
	 * Set by startQrcode_bssid. It locks QR matching to the given BSSID and turns off
	 * triggerConnect.
	 */
	private boolean mIsFixedBssid = false;

	/**
	 * One QR pass: pick the QR access point, update the signal and accelerometer counters, close
	 * the session when a limit is hit, and start QrCodeConnectThread after four good passes. It
	 * returns false when QR mode is off, there are no scan results, a configured connect runs, the
	 * session was closed, or no access point was found.
	 */
	private boolean ConnectQrcodeSSID(List<ScanResult> iScanResult) {
		if (QrCodeParameters.mQrCodeEnable && iScanResult != null) {
			// A running configured connect overrides QR mode and clears its state and counters.
			if (mWifiConnectTask != null) {
				QrCodeParameters.mQrCodeConnected = false;
				mQrCodeTriggerTime = 0;
				mQrcodeCodeWifiConditionTime = 0;
				return false;
			}

			// sys.qrcode.view acts as a one-shot command: "1" shows the QR view, the first branch
			// hides it, and both reset it to "n".
			String tempShow = SystemProperties.get("sys.qrcode.view", "n");
			if ("0".endsWith(tempShow)) {
				mQrCodeFloatingView.handleMessage(1002, "1");
				SystemProperties.set("sys.qrcode.view", "n");
			}
			else if ("1".equals(tempShow)) {
				mQrCodeFloatingView.handleMessage(1001, null);
				SystemProperties.set("sys.qrcode.view", "n");
			}

			// Unless the BSSID is fixed, the tracked BSSID of a connected session follows
			// wifiAdmin.getMacAddress().
			if (QrCodeParameters.mQrCodeConnected) {
				if (QrCodeParameters.mQrCodeBSSID != null
						&& !QrCodeParameters.mQrCodeBSSID.equals(wifiAdmin.getMacAddress()) && !mIsFixedBssid) {
					LogUtil.d(TAG, "ConnectQrcodeSSID.MacAddress change ");
					QrCodeParameters.mQrCodeBSSID = wifiAdmin.getMacAddress();
				}
			}
			ScanResult mScanResult = null;
			// Starts at -10000, so any real level beats it. If nothing is found the signal stays
			// at -10000 for the range check below.
			QrCodeParameters.mQrCodeWifiSignal = -10000;
			for (ScanResult scanResult : iScanResult) {
				if (QrCodeParameters.mQrCodeConnected) {
					if (scanResult.BSSID.equals(QrCodeParameters.mQrCodeBSSID)) {
						mScanResult = scanResult;
						QrCodeParameters.mQrCodeWifiSignal = scanResult.level;
					}
				}
				else {
					if (QrCodeParameters.mQrCodeSSID.equals(scanResult.SSID)) {
						// While not connected, the strongest result with the QR SSID wins. In
						// fixed mode with a known BSSID, only that BSSID (case-insensitive) is
						// eligible.
						if (scanResult.level > QrCodeParameters.mQrCodeWifiSignal
								&& ((!mIsFixedBssid
										|| QrCodeParameters.mQrCodeBSSID == null
										|| scanResult.BSSID
												.equalsIgnoreCase(QrCodeParameters.mQrCodeBSSID)))) {
							mScanResult = scanResult;
							QrCodeParameters.mQrCodeWifiSignal = scanResult.level;
						}
					}
				}
			}
			// Optional override in the form "min,max" with quotes stripped. For example, "-70,-30"
			// sets the level range to -70 through -30.
			String qrcode_wifi_level = SystemUtil.getSystemProperty("sys.wifi.qrcode_wifi_level", "");
			if (!"".equals(qrcode_wifi_level)) {
				qrcode_wifi_level = qrcode_wifi_level.replace("\"", "");
				String[] wifi_level = qrcode_wifi_level.split(",");
				String levelMin = wifi_level[0];
				String levelMax = wifi_level[1];
				LogUtil.d(TAG, "update QrCodeParameters, levelMin = " + levelMin + ", levelMax = " + levelMax);
				QrCodeParameters.mQrCodeWifiLevelMin = Integer.valueOf(levelMin);
				QrCodeParameters.mQrCodeWifiLevelMax = Integer.valueOf(levelMax);
			}
			// Both ranges are inclusive, and every axis must lie within its own bounds.
			boolean wifiCondition = true;
			if ((QrCodeParameters.mQrCodeWifiSignal < QrCodeParameters.mQrCodeWifiLevelMin)
					|| (QrCodeParameters.mQrCodeWifiSignal > QrCodeParameters.mQrCodeWifiLevelMax))
				wifiCondition = false;
			boolean GsengorCondition = true;
			if ((mGsensorX < QrCodeParameters.mQrCodeGsensorXMin) ||
					(mGsensorX > QrCodeParameters.mQrCodeGsensorXMax))
				GsengorCondition = false;
			if ((mGsensorY < QrCodeParameters.mQrCodeGsensorYMin) ||
					(mGsensorY > QrCodeParameters.mQrCodeGsensorYMax))
				GsengorCondition = false;
			if ((mGsensorZ < QrCodeParameters.mQrCodeGsensorZMin) ||
					(mGsensorZ > QrCodeParameters.mQrCodeGsensorZMax))
				GsengorCondition = false;
			if (wifiCondition == false || GsengorCondition == false)
				LogUtil.d(TAG, "wifi_level = " + QrCodeParameters.mQrCodeWifiSignal
						+ "; mGsensorX = " + mGsensorX
						+ "; mGsensorY = " + mGsensorY
						+ "; mGsensorZ = " + mGsensorZ);

			try {
				// The QR view gets the configured bounds and the current readings under message
				// code 6, with the readings green when in range.
				String ssidGsensor = mContext
						.getString(R.string.qrcod_ssid_gsensor_title);
				ssidGsensor += "[" + QrCodeParameters.mQrCodeGsensorXMin + ","
						+ QrCodeParameters.mQrCodeGsensorXMax + "]";
				ssidGsensor += "[" + QrCodeParameters.mQrCodeGsensorYMin + ","
						+ QrCodeParameters.mQrCodeGsensorYMax + "]";
				ssidGsensor += "[" + QrCodeParameters.mQrCodeGsensorZMin + ","
						+ QrCodeParameters.mQrCodeGsensorZMax + "]";
				String ssidGsensorValue = "" + mGsensorX + "," + mGsensorY + ","
						+ mGsensorZ;
				if (GsengorCondition) {
					ssidGsensor += "<font color='#00FF00'>" + ssidGsensorValue
							+ "</font>";
				}
				else {
					ssidGsensor += "<font color='#000000'>" + ssidGsensorValue
							+ "</font>";
				}
				mQrCodeFloatingView.handleMessage(6, ssidGsensor);
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			// When both conditions hold, one pass lifts a negative count to 0, then each pass adds
			// one up to 4. Example: from -50, the first good pass gives 0, and four more passes
			// reach 4.
			if (wifiCondition && GsengorCondition) {
				if (++mQrCodeTriggerTime > 4) {
					mQrCodeTriggerTime = 4;
				}
				else {
					LogUtil.d(TAG, "ConnectQrcodeSSID.mQrCodeTriggerTime:"
							+ mQrCodeTriggerTime);
				}
				if (mQrCodeTriggerTime < 0) {
					mQrCodeTriggerTime = 0;
				}
			}
			else {
				// When either condition fails, the counter falls by one per pass and is clamped at
				// -120.
				if (--mQrCodeTriggerTime < -QRCODE_GSENSOR_UNTRIGGER_TIME) {
					mQrCodeTriggerTime = -QRCODE_GSENSOR_UNTRIGGER_TIME;
				}
				else {
					LogUtil.d(TAG, "ConnectQrcodeSSID.mQrCodeTriggerTime:"
							+ mQrCodeTriggerTime);
				}
			}

			// Only the signal condition drives this counter; accelerometer changes do not affect
			// it.
			if (wifiCondition) {
				mQrcodeCodeWifiConditionTime = 0;
			}
			else {
				mQrcodeCodeWifiConditionTime--;
				LogUtil.d(TAG, "mQrcodeCodeWifiConditionTime = " + mQrcodeCodeWifiConditionTime);
			}

			try {
				// Three ways to close: the accelerometer is out of range with the counter at -120;
				// a connected session has the counter at -120 for any reason; or a connected
				// session has had 18 passes of bad signal. Each path switches WifiSignalTask into
				// accelerometer-only checks.
				if (GsengorCondition == false
						&& mQrCodeTriggerTime <= -QRCODE_GSENSOR_UNTRIGGER_TIME) {
					mGsensorOutOfRange = true;
					closeQrcodeView();
					return false;
				}
				else if (QrCodeParameters.mQrCodeConnected
						&& mQrCodeTriggerTime <= -QRCODE_GSENSOR_UNTRIGGER_TIME) {
					mGsensorOutOfRange = true;
					closeQrcodeView();
					return false;
				}
				else if (QrCodeParameters.mQrCodeConnected
						&& mQrcodeCodeWifiConditionTime <= -UNTRIGGER_TIME_WIFI) {
					mGsensorOutOfRange = true;
					closeQrcodeView();
					return false;
				}
				// A connected session, or fewer than four good passes, ends the pass without
				// connecting.
				if (QrCodeParameters.mQrCodeConnected
						|| mQrCodeTriggerTime < 4)
					return true;

				if (mScanResult == null) {
					LogUtil.d(TAG,
							"ConnectQrcodeSSID.notFound:"
									+ QrCodeParameters.mQrCodeSSID);
					return false;
				}
				// At most one QR connect thread runs at a time; a new one is started only after
				// the previous one clears its reference.
				if (mQrCodeConnectThread == null) {
					mQrCodeConnectThread = new QrCodeConnectThread(mScanResult);
					mQrCodeConnectThread.start();
					if (mWifiConnectTask != null) {
						mWifiConnectTask.interrupt();
						mWifiConnectTask = null;
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}
		return false;
	}

	/**
	 * Keeps the association consistent with the threads. When disconnected, it ends a QR session
	 * and rescans; when connected, it drops any link to the QR or configured SSID that no active
	 * session or thread accounts for.
	 */
	private void checkWifiState(boolean connected) {
		if (connected == false) {
			// A QR session that lost its link is marked unconnected and the QR view is shown
			// again, so the trigger count can rebuild.
			if (QrCodeParameters.mQrCodeConnected) {
				LogUtil.e(TAG, "lost wifi : " + QrCodeParameters.mQrCodeSSID);
				if (mQrCodeConnectThread != null) {
					mQrCodeConnectThread.interrupt();
					mQrCodeConnectThread = null;
				}
				QrCodeParameters.mQrCodeConnected = false;
				if (mQrCodeFloatingView != null) {
					mQrCodeFloatingView.handleMessage(1001, null);
				}
			}
			// Scans are requested on every disconnected pass, which keeps the scan results fresh
			// for the trigger checks.
			wifiAdmin.startScan();
			return;
		}
		try {
			String SSID = wifiAdmin.getSSID();
			if (SSID == null) {
				LogUtil.e(TAG, "wifiAdmin.getSSID() return null");
				return;
			}
			// The SSID may be reported inside quotes, so they are stripped before comparing with
			// the stored names.
			SSID = SSID.replace("\"", "");
			boolean needDisconnect = false;
			if (SSID.equals(QrCodeParameters.mQrCodeSSID)) {
				if (QrCodeParameters.mQrCodeConnected == false) {
					needDisconnect = true;
					LogUtil.d(TAG,
							"QrCode not show!, need disconnect wifi!");
				}
				// While the QR view is showing, scans continue so the signal level keeps updating.
				if (mQrCodeFloatingView.mShowing) {
					wifiAdmin.startScan();
				}
			}
			// Being on the configured SSID with no connect thread running also forces a
			// disconnect.
			if (SSID.equals(mSSIDList.mConnectedSSID)) {
				if (mWifiConnectTask == null) {
					needDisconnect = true;
					LogUtil.d(TAG,
							"SoftAP not show!, need disconnect wifi!");
				}
			}
			// Both threads are stopped along with the disconnect, and the 200 ms pause comes
			// before the next scan pass.
			if (needDisconnect) {
				wifiAdmin.disconnectWifi();
				if (mQrCodeConnectThread != null) {
					mQrCodeConnectThread.interrupt();
					mQrCodeConnectThread = null;
				}
				if (mWifiConnectTask != null) {
					mWifiConnectTask.interrupt();
					mWifiConnectTask = null;
				}
				Thread.sleep(200);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Finds the first scan result that mSSIDList accepts and counts how many passes in a row it
	 * has matched. It starts WifiConnectThread at TRIGGER_TIME and tears it down at
	 * -UNTRIGGER_TIME.
	 */
	private void triggerConnect(List<ScanResult> iScanResult) {
		if (iScanResult == null || mIsFixedBssid)
			return;
		String iSSID = null;
		String iBSSID = null;
		// Signal levels are cleared before findSSID is called for each result in this pass.
		mSSIDList.clearWifiLevel();
		for (int ss = 0; ss < iScanResult.size(); ss++) {
			ScanResult scanResult = iScanResult.get(ss);
			// findSSID also receives the current light, proximity and accelerometer readings; the
			// first accepted result and its BSSID win.
			iSSID = mSSIDList.findSSID(scanResult.SSID, scanResult.BSSID,
					scanResult.level, mLightSensorValue, mProximityValue,
					mGsensorX, mGsensorY, mGsensorZ);
			if (iSSID != null) {
				iBSSID = scanResult.BSSID;
				break;
			}
		}
		// Example: SSID X seen from the first pass gives -1 (X is new), then 1, 2, 3 and 4, so the
		// thread starts on the fifth pass.
		if (iSSID != null && iSSID.equals(mSSID)) {
			// A negative count is lifted to 0 before incrementing, so one repeated match cancels
			// any earlier misses.
			if (mTriggerTime < 0)
				mTriggerTime = 0;
			if (++mTriggerTime > 4) {
				mTriggerTime = 4;
			}
			else {
				LogUtil.d(TAG, "triggerConnect: " + mTriggerTime + "," + iSSID);
			}
		}
		else {
			// A miss or a different SSID costs one and becomes the new candidate. From 4, sixteen
			// passes without a match reach -12.
			if (--mTriggerTime < -UNTRIGGER_TIME) {
				mTriggerTime = -UNTRIGGER_TIME;
			}
			mSSID = iSSID;
		}
		// The SSID list is redrawn on every pass, whatever the counter does.
		mHandler.sendEmptyMessage(MESSAGE_UPDATE_WIFI);
		if (mTriggerTime >= TRIGGER_TIME) {
			// The SSID and BSSID are recorded before the thread starts, because WifiConnectThread
			// looks up its item by mConnectedSSID.
			if (mWifiConnectTask == null) {
				LogUtil.d(TAG, "start WifiConnectThread()");
				mSSIDList.mConnectedSSID = mSSID;
				mSSIDList.mConnectedBSSID = iBSSID;
				HandlerUpdateUi(mContext
						.getText(R.string.diag_socket_wifi_connect)
						+ ":" + mSSID);
				mWifiConnectTask = new WifiConnectThread();
				mWifiConnectTask.start();
				mTriggerTimeConnected = 0;
			}
		}
		else if (mTriggerTime <= -UNTRIGGER_TIME) {
			// Teardown also closes the diag link and cancels the pending connect timeout.
			if (mWifiConnectTask != null) {
				LogUtil.d(TAG, "stop WifiConnectThread()");
				mWifiConnectTask.interrupt();
				mWifiConnectTask = null;
				HandlerUpdateUi(mContext
						.getText(R.string.socket_wifi_match));
				disconnectWifi();
				mSSIDList.mConnectedSSID = null;
				mSSIDList.mConnectedBSSID = null;
				mHandler.removeMessages(MESSAGE_CONNECT_TIMEOUT);
			}
		}
	}

	/**
	 * Runs while the QR session is closed. Any axis out of range resets the counter to 0; in-range
	 * checks count up, and once the count exceeds 4 the counter becomes 2 and normal passes
	 * resume. Example: from 0, five in-range checks at 250 ms restart passes, and two more good QR
	 * passes then reach 4.
	 */
	private void gsensorDetect() {
		if (mGsensorOutOfRange) {
			if ((mGsensorX < QrCodeParameters.mQrCodeGsensorXMin)
					|| (mGsensorX > QrCodeParameters.mQrCodeGsensorXMax)) {
				mQrCodeTriggerTime = 0;
				return;
			}
			else if ((mGsensorY < QrCodeParameters.mQrCodeGsensorYMin)
					|| (mGsensorY > QrCodeParameters.mQrCodeGsensorYMax)) {
				mQrCodeTriggerTime = 0;
				return;
			}
			else if ((mGsensorZ < QrCodeParameters.mQrCodeGsensorZMin)
					|| (mGsensorZ > QrCodeParameters.mQrCodeGsensorZMax)) {
				mQrCodeTriggerTime = 0;
				return;
			}
			// The counter is not reset on entry, so after a close at -120 it climbs from there
			// unless an out-of-range reading first sets it to 0.
			if (++mQrCodeTriggerTime > TRIGGER_TIME) {
				mQrCodeTriggerTime = TRIGGER_TIME / 2;
				mGsensorOutOfRange = false;
			}
		}
	}

	/**
	 * Events arrive on the Handler created in registerSensor. Value 1 schedules the close timer;
	 * any other value cancels it and clears the pause and QR counters.
	 */
	private SensorEventListener mMotionEventListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			if (event == null) {
				return;
			}
			if (event.sensor.getType() == mTypeMotionDetect) {
				float value = Float.valueOf(event.values[0]);
				int motion = (int) value;
				LogUtil.i(TAG, "MotionEventListener:" + motion + ",value:" + value);
				// Each value-1 event queues its own delayed close, after mQrCodeGsensorTimeout ms.
				if (motion == 1) {
					LogUtil.i(TAG,
							"MotionEventListener WifiCloseTime:"+ QrCodeParameters.mQrCodeGsensorTimeout);
					mHandler.sendEmptyMessageDelayed(MESSAGE_WIFI_CLOSE_TIME,
									QrCodeParameters.mQrCodeGsensorTimeout);
				}
				else {
					mMotionDetectMove = true;
					mGsensorOutOfRange = false;
					mQrCodeTriggerTime = 0;
					mQrcodeCodeWifiConditionTime = 0;
					mHandler.removeMessages(MESSAGE_WIFI_CLOSE_TIME);
				}
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	private final SensorEventListener gSensorLister = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				// Converts m/s² to thousandths of g, truncating. For example, 4.9 gives
				// 4900/9.80665 ≈ 499.7, stored as 499.
				mGsensorX = (int) ((event.values[SensorManager.DATA_X] * 1000F) / SensorManager.GRAVITY_EARTH);
				mGsensorY = (int) ((event.values[SensorManager.DATA_Y] * 1000F) / SensorManager.GRAVITY_EARTH);
				mGsensorZ = (int) ((event.values[SensorManager.DATA_Z] * 1000F) / SensorManager.GRAVITY_EARTH);
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	private final SensorEventListener lightSensorLister = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
				// Lux is truncated to an int; the QR passes and triggerConnect read it.
				mLightSensorValue = (int) event.values[0];
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	// proximity values are polled by sensorFreashTask instead
	private final SensorEventListener proximityLister = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	/**
	 * Polls raw proximity data every 200 ms through the sensor test object and stores the first
	 * test value. An interrupt during the sleep ends the thread.
	 */
	private class sensorFreashTask extends Thread {
		private static final int PS_RAWDATA_TEST = 33;
		private EngineerSensorTestResult result = new EngineerSensorTestResult();
		private int[] arg = new int[1];
		private float[] TestVal = new float[3];
		private float[] DefBase = new float[3];
		private float[] MinBase = new float[3];
		private float[] MaxBase = new float[3];

		public void run() {
			try {
				arg[0] = 1;
				while (mRuning) {
					if(mEngineerVivoSensorTest != null) {
						mEngineerVivoSensorTest.engineerVivoSensorTest(PS_RAWDATA_TEST, result, arg, 1);
						result.getAllTestResult(TestVal, DefBase, MinBase, MaxBase);
						// Only the first of the three test values is used, truncated to an int.
						mProximityValue = (int) TestVal[0];
					}
					Thread.sleep(200);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Runs once per instance. It posts an ongoing notification on low-importance channel "1" with
	 * notify, not startForeground, and takes a partial wake lock with no timeout that notifyClose
	 * releases.
	 */
	private void notifyShow() {
		if (mNotification != null)
			return;
		LogUtil.v(TAG, "notifyShow()");
		String channelId = "1";
		String channelName = "atcid_channel";
		NotificationChannel channel = new NotificationChannel(channelId,channelName, NotificationManager.IMPORTANCE_LOW);
		channel.enableLights(false);
		channel.setShowBadge(false);

		Notification.Builder builder = new Notification.Builder(mContext);
		builder.setSmallIcon(R.drawable.socket_at);
		builder.setContentTitle(mContext.getText(R.string.atcid_socket_title));
		builder.setChannelId(channelId);
		builder.setAutoCancel(false);
		builder.setWhen(System.currentTimeMillis());
		builder.setOngoing(true);
		mNotification = builder.build();
		// The flags are set after build(), so they replace whatever flags the builder had set.
		mNotification.flags = Notification.FLAG_FOREGROUND_SERVICE | Notification.FLAG_NO_CLEAR;
		mNotificationManager = (NotificationManager) mContext.getSystemService(NOTIFICATION_SERVICE);
		mNotificationManager.createNotificationChannel(channel);
		mNotificationManager.notify(NOTIFY_ID, mNotification);
		PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "atcmd_socket_service");
		mWakeLock.acquire();
	}

	/**
	 * Deletes the channel, cancels the notification and releases the wake lock. Each step is
	 * skipped when notifyShow never ran.
	 */
	private void notifyClose() {
		if (mNotification != null) {
			mNotificationManager.deleteNotificationChannel("1");
			mNotificationManager.cancel(NOTIFY_ID);
			mNotificationManager = null;
			mNotification = null;
		}
		if (mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}
	}

	/**
	 * On a background thread, sends AT+EFUN=3 with +EFUN as the expected reply prefix. It logs OK
	 * only when a non-null response object comes back.
	 */
	private void enableEfun() {
		new Thread() {
			public void run() {
				// The property holds a 1-based phone id, so 1 maps to index 0; an unset property
				// also defaults to 1.
				int defaultDataSubId = SystemProperties.getInt(
						NetworkUtils.DEFAULT_DATA_PHONE_ID_PROPERTY, 1) - 1;
				// An index outside 0 to getPhoneCount()-1 becomes -1. For example, a property of 0
				// gives -1, and -1 is passed on unchanged.
				if (defaultDataSubId < 0
						|| defaultDataSubId >= TelephonyManager.getDefault()
								.getPhoneCount()) {
					defaultDataSubId = -1;
				}
				String mNrActCommand[] = new String[2];
				mNrActCommand[0] = "AT+EFUN=3";
				mNrActCommand[1] = "+EFUN";
				VivoTelephonyApiParams vivoApiParams = NetworkUtils
						.getInstance(mContext)
						.sendAtCommand(defaultDataSubId, mNrActCommand);
				if (vivoApiParams != null) {
					Object result = vivoApiParams
							.getAsObject("response");
					if (result != null) {
						LogUtil.d(TAG, "AT+EFUN=3 OK");
					}
					else {
						LogUtil.d(TAG, "AT+EFUN=3 ERROR");
					}
				}
				else {
					LogUtil.d(TAG, "AT+EFUN=3 ERROR");
				}
			}
		}.start();
	}

	/**
	 * Starts the BackgroundScreen activity from the service. FLAG_ACTIVITY_NEW_TASK is needed when
	 * starting an activity from a non-activity context.
	 */
	private void closeBackground() {
		LogUtil.d(TAG, "closeBackground...BackgroundScreen:");
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setClassName("com.cymerio.engineermode",
				"com.cymerio.engineermode.wifi.BackgroundScreen");
		mContext.startActivity(intent);
	}
}
