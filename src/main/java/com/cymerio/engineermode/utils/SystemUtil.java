/*
 * Static helpers that an engineering and factory test app uses to query and change device state.
 * Most of them read or write system properties through getSystemProperty and setSystemProperty,
 * which reach the hidden android.os.SystemProperties class by reflection. Others reach hidden
 * framework services the same way: power, status bar, multi-display and a daemon shell service.
 * Most failures are logged or printed rather than thrown. Daemon-backed reads and writes go
 * through AppFeature.sendMessage, where a reply of "error" or null means failure. The class keeps
 * shared static state: a cached factory-mode flag, a log-permission latch that
 * allowPrintUserSecret clears and never sets back, and a result flag written by the DRM probe
 * thread.
 */
package com.cymerio.engineermode.utils;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.hardware.input.InputManager;
import android.media.MediaDrm;
import android.multidisplay.MultiDisplayManager;
import android.os.IBinder;
import android.os.StatFs;
import android.os.SystemClock;
import android.os.UserHandle;
import android.provider.Settings;
import android.view.Display;
import android.view.KeyEvent;
import android.widget.Toast;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.R;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SystemUtil {

	private static final String TAG = "SystemUtil";
	/**
	 * Sensor type ids passed to getDefaultSensor with wakeUp=true in isSarASupport and
	 * isSarBSupport.
	 */
	public static final int SENSORTYPE_SAR_A = 66559;
	public static final int SENSORTYPE_SAR_B = 66560;
	/**
	 * Latch read by allowPrintUserSecret: it starts true, and once that method finds a sensitive
	 * marker it is set to false, so later non-factory calls are refused as well.
	 */
	public static boolean isAllowPrintLog = true;
	/**
	 * -1 means not read yet; is_factory_mode_func fills it once from persist.sys.factory.mode and
	 * reuses the cached value afterwards.
	 */
	public static int is_factory_mode = -1; // 1: factory_mode; 0: non-factory mode.
	/**
	 * allowPrintUserSecret checks each string against this value as a substring; a string
	 * containing it is refused and clears isAllowPrintLog.
	 */
	public static String mEmmcid = ""; // avoid emmc id log print.

	/**
	 * Compared with the focused display id in isPrimaryDisplayFocused.
	 */
	public static final int DISPLAY_ID_PRIMARY = 0;
	public static final int DISPLAY_ID_SECONDARY = 0x1000;

	/**
	 * Mode values that requestMultiDisplayState passes on to
	 * MultiDisplayManager.requestMultiDisplayState.
	 */
	public static final int MODE_PRIMARY = 0;
	public static final int MODE_SECONDARY = 1;

	/**
	 * The finally block runs even after a reflection failure, when value is still null. It maps
	 * null, "" and a single space to defValue and trims any other value, so " 1 " becomes "1" and
	 * the result is never null unless defValue is.
	 */
	public static String getSystemProperty(String key, String defValue) {
		String value = null;

		try {
			// The class is looked up by name because SystemProperties is hidden from the public
			// SDK; get is static, so Method.invoke ignores the Class object passed as its
			// receiver.
			Class clsSystemProperties = Class.forName("android.os.SystemProperties");
			Method methodGet = clsSystemProperties.getDeclaredMethod("get", String.class);
			value = (String) (methodGet.invoke(clsSystemProperties, key));
		} catch (Exception e) {
			LogUtil.d(TAG, "getSystemProperty exception", e);
		} finally {
			if (value == null || value.equals("") || value.equals(" ")) {
				value = defValue;
			} else {
				value = value.trim();
			}
		}

		LogUtil.d(TAG, "key = " + key + "; value = " + value);
		return value;
	}

	/**
	 * A null key or value returns before any call is made. A reflection or permission failure is
	 * only logged, so callers cannot tell whether the write took effect.
	 */
	public static void setSystemProperty(String key, String value) {
		if (key == null || value == null) {
			return;
		}
		LogUtil.d(TAG, "set property: " + key + "=" + value);

		try {
			Class clsSystemProperties = Class.forName("android.os.SystemProperties");
			Method methodSet = clsSystemProperties.getDeclaredMethod("set", String.class, String.class);
			methodSet.invoke(clsSystemProperties, key, value);
		} catch (Exception e) {
			LogUtil.d(TAG, "setSystemProperty exception", e);
		}
	}

	/**
	 * Returns false only when DEVICE_PROVISIONED reads 0; any other value, or a missing setting,
	 * counts as provisioned and returns true.
	 */
	public static boolean skipedWelcome(Context mContext) {
		try {
			int en = Settings.Global.getInt(mContext.getContentResolver(),
					Settings.Global.DEVICE_PROVISIONED);
			LogUtil.d(TAG, "isWellcom skiped:" + en);
			if (en == 0) {
				return false;
			}
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * An absent property yields the literal string "null", not a Java null.
	 */
	public static String getPlatform() {
		return getSystemProperty("ro.vivo.product.platform", "null");
	}

	/**
	 * Falls back to a second model property when the first is absent. Both use "null" as the
	 * not-found marker, so the result may be the string "null" but is never a Java null.
	 */
	public static String getProductModel() {
		String product = getSystemProperty("ro.vivo.product.model", "null");
		if ("null".equals(product)) {
			product = getSystemProperty("ro.product.model.bbk", "null");
		}

		return product;
	}

	/**
	 * Camera2 is reported unsupported for exactly one model returned by AppFeature.getProductModel
	 * and supported for every other model.
	 */
	public static boolean isSupportCamera2() {
		String mProductModel = AppFeature.getProductModel();
		if (mProductModel.equals("PD1730G")) {
			LogUtil.d(TAG, "ProductModel = PD1730G");
			return false;
		}else {
			return true;
		}
	}

	/**
	 * A reply of "error" or an empty reply counts as failure and shows a short Toast naming the
	 * message. The TAG parameter shadows the class TAG, so the result is logged under the caller's
	 * tag.
	 */
	public static boolean sendMsg(Context mContext, String TAG, String msg) {
		String result = AppFeature.sendMessage(msg);

		LogUtil.d(TAG, "result = " + result);
		if (result.equals("error") || result.equals("")) {
			Toast.makeText(mContext, "sendMsg: \"" + msg + "\" error!!", Toast.LENGTH_SHORT).show();
			return false;
		}

		return true;
	}

	/**
	 * The board-version default "000000" matches none of the accepted prefixes, so an absent
	 * property makes this false even on a matching model.
	 */
	public static boolean isFMSupportForInland() {
		String pdHere = getProductModel();
		String boardVersion = getSystemProperty("ro.vendor.vivo.board_version", "000000");
		if (boardVersion == null) {
			return false;
		}

		LogUtil.d(TAG, "boardVersion: " + boardVersion);
		// true for PD1818/PD1818G with one of the listed board versions.
		return ((pdHere.equals("PD1818") || pdHere.equals("PD1818G"))
				&& (boardVersion.startsWith("11110") || boardVersion.startsWith("11100")
					|| boardVersion.startsWith("11010")));
	}

	/**
	 * Asks the application context's PackageManager for FEATURE_NFC_ANY, so any NFC variant
	 * counts.
	 */
	public static boolean isSupportNfc(Context mContext) {
		return mContext.getApplicationContext().getPackageManager().
				hasSystemFeature(PackageManager.FEATURE_NFC_ANY);
	}

	// return true for phones which support infrared fill light.
	public static boolean isSupportInfraredFillLight(boolean isBack) {
		String pdHere = getProductModel();
		// For this model the answer depends on the fingerprint type property containing "udfp"; if
		// it does not, control falls through to the final return false.
		if (pdHere.contains("PD1728")) { //under screen fptype
			String mFpType = getSystemProperty("persist.sys.fptype", "0");
			if (mFpType.contains("udfp")) {
				return true;
			}
		} else if (pdHere.equals("PD1813") || pdHere.contains("PD1809") ||
				pdHere.contains("PD1814") || pdHere.equals("PD1816") ||
				pdHere.equals("PD1813C") || pdHere.contains("PD1820")) {
			return true;
		} else {
			return false;
		}

		return false;
	}

	// shutdown device
	public static void performShutdown() {
		LogUtil.d(TAG, "performShutdown");
		// Runs on a new thread so the caller returns at once. The reflection chain fetches the
		// power binder from ServiceManager, wraps it with IPowerManager.Stub.asInterface and
		// invokes shutdown with the arguments shown. Any failure, a missing permission included,
		// is only logged.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// get ServiceManager
					Class ServiceManager = Class.forName("android.os.ServiceManager");

					// get getService method
					Method getService = ServiceManager.getMethod("getService", String.class);

					// get the power service binder
					Object oRemoteService = getService.invoke(null, Context.POWER_SERVICE);

					// get IPowerManager$Stub
					Class cStub = Class.forName("android.os.IPowerManager$Stub");

					// get asInterface method
					Method asInterface = cStub.getMethod("asInterface", IBinder.class);

					// get android.os.IPowerManager object
					Object oIPowerManager = asInterface.invoke(null, oRemoteService);

					// get shutdown method
					Method shutdwon = oIPowerManager.getClass().getMethod("shutdown", boolean.class, String.class, boolean.class);

					// execute shutdown command
					LogUtil.d(TAG, "invoke shutdown");
					shutdwon.invoke(oIPowerManager, false, "shutdown", true);
				} catch (Exception e) {
					LogUtil.d(TAG, "error", e);
				}
			}
		}).start();
	}

	/**
	 * A new SimpleDateFormat is built on each call because the class is not thread-safe. It uses
	 * the default time zone and puts milliseconds after a colon; for example, 0 in UTC gives
	 * "1970-01-01 00:00:00:000".
	 */
	public static String timeMillisFomat(long timeMillis){
		SimpleDateFormat DataFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss:SSS",Locale.ENGLISH);
		return DataFormat.format(new Date(timeMillis));
	}

	// confirmed targetServiceName's status
	public static boolean isServiceWork(String targetServiceName, Context mContext) {
		ActivityManager mActivityManager = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Scans at most 200 running services, from the end of the list, and compares the full
		// component class name exactly; the first match returns true.
		List<ActivityManager.RunningServiceInfo> serviceList = mActivityManager
				.getRunningServices(200);

		if (serviceList == null) {
			LogUtil.v(TAG, "service list null");
			return false;
		}

		LogUtil.v(TAG, "List.size():" + serviceList.size());
		for (int i = serviceList.size() - 1; i >= 0; i--) {
			if (targetServiceName.equals((serviceList.get(i).service.getClassName()))) {
				LogUtil.v(TAG, "position:" + i);
				return true;
			}
		}

		return false;
	}

	/**
	 * Each running process name must equal packageName exactly, so a process named "pkg:remote"
	 * does not match "pkg".
	 */
	public static boolean isAppWork(Context context, String packageName) {
		ActivityManager myManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> runningProcess = myManager.getRunningAppProcesses();
		for (int i = 0; i < runningProcess.size(); i++) {
			if (runningProcess.get(i).processName.equals(packageName)) {
				LogUtil.d(TAG, String.format("the %s is running", packageName));
				return true;
			}
		}

		return false;
	}

	/**
	 * Force-stops only when isAppWork finds a process with that exact name. The hidden
	 * forceStopPackage is called by reflection, and the 500 ms sleep blocks the caller before it
	 * continues. Failures are printed, not thrown.
	 */
	public static void stopApp(Context mContext, String packageName) {
		if (isAppWork(mContext, packageName)) {
			try {
				ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
				Method forceStopPackage = am.getClass().getDeclaredMethod("forceStopPackage", String.class);
				forceStopPackage.setAccessible(true);
				forceStopPackage.invoke(am, packageName);
				SystemClock.sleep(500);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Maps the manufacturer enum reported by IDiskInfo to a localized string resource; any other
	 * value falls back to the unknown string.
	 */
	public static String getDiskManufacturer(Context mContext) {
		IDiskInfo idisk = new IDiskInfo();
		IDiskInfo.ManufactureInfo manufacture = idisk.getManufacturer();
		if (IDiskInfo.ManufactureInfo.Hynix == manufacture) {
			return mContext.getString(R.string.hynix);
		} else if (IDiskInfo.ManufactureInfo.Micron == manufacture) {
			return mContext.getString(R.string.micron);
		} else if (IDiskInfo.ManufactureInfo.Samsung == manufacture) {
			return mContext.getString(R.string.samsung);
		} else if (IDiskInfo.ManufactureInfo.Toshiba == manufacture) {
			return mContext.getString(R.string.toshiba);
		}
		return mContext.getString(R.string.unknown);
	}

	/**
	 * More than one display known to DisplayManager counts as multi-display; for example, a
	 * built-in panel plus one secondary panel gives length 2 and true.
	 */
	public static boolean isSupportMultiDisplay(Context mContext) {
		DisplayManager mdm = mContext.getSystemService(DisplayManager.class);
		Display[] displays = mdm.getDisplays();
		if (displays == null) {
			return false;
		}

		LogUtil.d(TAG, "displays length: " + displays.length);
		return displays.length > 1;
	}

	/**
	 * Looks up the package's uid to derive its UserHandle, then grants the permission for that
	 * user. A missing package or a denied grant is logged and swallowed.
	 */
	public static void grantRuntimePermission(Context mContext, String packageName, String permission) {
		LogUtil.d(TAG, "grantRuntimePermission " + permission + " for " + packageName);
		try {
			final PackageManager pm = mContext.getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			LogUtil.d(TAG, "uid: " + ai.uid);
			pm.grantRuntimePermission(packageName, permission, UserHandle.getUserHandleForUid(ai.uid));
		} catch (Exception e) {
			LogUtil.d(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Returns 0, the primary display id, when the multidisplay service is absent or throws, so
	 * callers cannot tell a failure from primary focus.
	 */
	public static int getFocusedDisplayId(Context mContext) {
		int id = 0;

		try {
			final MultiDisplayManager multiDisplay = (MultiDisplayManager) mContext.getSystemService("multidisplay");
			id = multiDisplay.getFocusedDisplayId();
		} catch (Exception e) {}

		return id;
	}

	/**
	 * Has no exception handling, so any failure in getting or calling the multidisplay service
	 * propagates to the caller.
	 */
	public static boolean isPrimaryDisplayFocused(Context mContext) {
		final MultiDisplayManager multiDisplayManager = (MultiDisplayManager) mContext
			.getSystemService("multidisplay");
		return multiDisplayManager.getFocusedDisplayId() == DISPLAY_ID_PRIMARY;
	}

	/**
	 * Maps the flag to MODE_SECONDARY (1) or MODE_PRIMARY (0); failures are swallowed.
	 */
	public static void requestMultiDisplayState(Context mContext, boolean isSecondary) {
		try {
			MultiDisplayManager multiDisplay = (MultiDisplayManager) mContext.getSystemService("multidisplay");
			int mode = isSecondary ? MODE_SECONDARY : MODE_PRIMARY;
			multiDisplay.requestMultiDisplayState(mode);
		} catch (Exception e) {}
	}

	/**
	 * Writes persist.camera.display.check only on multi-display devices in factory mode, and only
	 * when the value differs from the current one (default "true"), which avoids redundant
	 * property writes.
	 */
	public static void setCameraDisplayCheck(Context mContext, String value) {
		if (isSupportMultiDisplay(mContext) == false) {
			return;
		}

		if (!"yes".equals(getSystemProperty("persist.sys.factory.mode", "no"))) {
			return;
		}

		String sysProValue = getSystemProperty("persist.camera.display.check", "true");
		if (!value.equals(sysProValue)) {
			setSystemProperty("persist.camera.display.check", value);
		}
	}

	/**
	 * Removes every whitespace character; for example, "a b\n" becomes "ab". A null input yields
	 * an empty string rather than null.
	 */
	public static String replaceSpecialStr(String str) {
		String repl = "";

		if (null != str) {
			Pattern p = Pattern.compile("\\s*|\t|\r|\n");
			Matcher m = p.matcher(str);
			repl = m.replaceAll("");
		}

		return repl;
	}

	//vivo_daemon.service
	public static String execRunShellWithResult(String cmd, boolean isPrintLog) {
		// Gets the daemon binder from ServiceManager, wraps it with the proxy's static
		// asInterface, runs cmd there and returns the trimmed output. On any failure, including a
		// missing class or service, the initial empty value is returned.
		LogUtil.d(TAG, "shell cmd: " + cmd);
		String value = "";

		try {
			Class ServiceManager = Class.forName("android.os.ServiceManager");
			Method getService = ServiceManager.getMethod("getService", String.class);
			Class VivoDmServiceProxy = Class.forName("com.vivo.services.daemon.VivoDmServiceProxy");
			Method asInterface = VivoDmServiceProxy.getMethod("asInterface", IBinder.class);
			Method runShellWithResult = VivoDmServiceProxy.getMethod("runShellWithResult", String.class);
			Object daemonProxy = asInterface.invoke(VivoDmServiceProxy, getService.invoke(ServiceManager, "vivo_daemon.service"));

			value = (String) runShellWithResult.invoke(daemonProxy, cmd);
			value = value.trim();
			if (isPrintLog) {
				LogUtil.d(TAG, "runShellWithResult:\n" + value);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return value;
	}

	// return true for qualcomm device.
	public static boolean isQcomDevice () {
		// Reads ro.hardware directly rather than through getSystemProperty, so no trimming or
		// default applies; any failure leaves the result false.
		boolean flag = false;

		try {
			Class clsSystemProperties = Class.forName("android.os.SystemProperties");
			Method methodGet = clsSystemProperties.getDeclaredMethod("get", String.class);
			String hardware = (String) (methodGet.invoke(clsSystemProperties, "ro.hardware"));

			if (hardware.contains("qcom")) {
				flag = true;
			}
		} catch (Exception e) {
			LogUtil.d(TAG, "error", e);
		}

		return flag;
	}

	// never hidden in factory mode; otherwise follows ro.vivo.meid.hide.
	public static boolean needHideMeid() {
		String factory_mode = getSystemProperty("persist.sys.factory.mode", "no");
		if ("yes".equals(factory_mode)) {
			return false;
		}

		String meidHIde = getSystemProperty("ro.vivo.meid.hide", "false");
		if ("true".equals(meidHIde)) {
			return true;
		}

		return false;
	}

	public static boolean isKeyguardSecure(Context mContext) {
		KeyguardManager mKeyguardManager = (KeyguardManager) mContext
				.getSystemService(Context.KEYGUARD_SERVICE);

		return mKeyguardManager.isKeyguardSecure();
	}

	// return true for phones with EngineerCamera in it.
	public static boolean isEngieerCameraExist() {
		// The only test is whether the APK file exists at this fixed system path; no package
		// lookup is made.
		String path = "/system/app/EngineerCamera/EngineerCamera.apk";
		File file = new File(path);
		if (file.exists()) {
			return true;
		}

		return false;
	}

	// direct the engineer camera intent to EngineerCamera when it is installed in system/app.
	public static void enterEnginCamForAction(Intent sIntent) {
		LogUtil.d(TAG, "isEngieerCameraExist = " + isEngieerCameraExist()
				+ "  intent.action=" + sIntent.getAction());
		// Only the matching action is retargeted, and the given intent is changed in place; other
		// intents pass through unchanged.
		if (isEngieerCameraExist() && sIntent.getAction() != null
				&& sIntent.getAction().equals("vivo.intent.action.camera.ENGINEER_MODE")) {
			sIntent.setPackage("com.vivo.engineercamera");
		}
	}

	// return true while topActivity contains name.
	public static boolean isTopActivityContained(Context mContext, String name) {
		if (mContext == null) {
			return false;
		}

		ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		// getRunningTasks(1) returns at most the foreground task, so the loop inspects only that
		// task's top activity, and a substring match is enough.
		List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
		for (ActivityManager.RunningTaskInfo info : list) {
			if (info != null && info.topActivity.getClassName().contains(name)) {
				LogUtil.d(TAG, ".topActivity.getClassName():" + info.topActivity.getClassName());
				return true;
			}
		}

		return false;
	}

	// return topActivity.getClassName() while contains engineermode
	public static String getTopActivity(Context mContext) {
		if (mContext == null) {
			return "";
		}

		ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		// Uses the same one-task lookup as isTopActivityContained, but with a fixed filter, and
		// returns the full class name; no match yields "".
		List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
		for (ActivityManager.RunningTaskInfo info : list) {
			if (info != null && info.topActivity.getClassName().contains("engineermode")) {
				LogUtil.d(TAG, ".topActivity.getClassName():" + info.topActivity.getClassName());
				return info.topActivity.getClassName();
			}
		}

		return "";
	}

	/**
	 * Invokes StatusBarManager.disable(int) by reflection with the given bitmask. disableDownSlide
	 * passes 0x00010000 and enableDownSlide passes 0. A null context does nothing.
	 */
	public static void configStatusBar (Context context, int flagValue) {
		try {
			Class clsStatusBarManager = Class.forName("android.app.StatusBarManager");

			if (context != null) {
				Object statusBarManagerService = context.getSystemService(Context.STATUS_BAR_SERVICE);
				Method methodDisable = clsStatusBarManager.getMethod("disable", int.class);
				try {
					methodDisable.invoke(statusBarManagerService, flagValue);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Same as configStatusBar but calls disable2(int), a separate flag set; disableUpSlide passes
	 * 1 and enableUpSlide passes 0.
	 */
	public static void configStatusBar2 (Context context, int flagValue) {
		try {
			Class clsStatusBarManager = Class.forName("android.app.StatusBarManager");

			if (context != null) {
				Object statusBarManagerService = context.getSystemService(Context.STATUS_BAR_SERVICE);
				Method methodDisable = clsStatusBarManager.getMethod("disable2", int.class);
				try {
					methodDisable.invoke(statusBarManagerService, flagValue);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}

	}

	public static void setDefaultNavigation(Context mContext) {
		LogUtil.d(TAG, "setDefaultNavigation...");
		// disableNavigation writes 10 to the same secure key, so whichever of the two methods runs
		// last decides the stored value.
		Settings.Secure.putInt(mContext.getContentResolver(), "navigation_gesture_on", 0);
	}

	public static void disableNavigation(Context mContext) {
		LogUtil.d(TAG, "disableNavigation...");
		Settings.Secure.putInt(mContext.getContentResolver(), "navigation_gesture_on", 10);
	}

	public static void disableUpSlide(Context context) {
		LogUtil.d(TAG, "disableUpSlid...");
		configStatusBar2(context, 0x00000001);
	}

	public static void enableUpSlide(Context context) {
		LogUtil.d(TAG, "enableUpSlid...");
		configStatusBar2(context, 0x00000000);
	}


	public static void disableDownSlide(Context context) {
		LogUtil.d(TAG, "disableDownSlid...");
		configStatusBar(context, 0x00010000);
	}

	public static void enableDownSlide(Context context) {
		LogUtil.d(TAG, "enableDownSlid...");
		configStatusBar(context, 0x00000000);
	}

	/**
	 * Calls any public no-argument StatusBarManager method named by functionName. An unknown name
	 * ends in NoSuchMethodException, which is only printed.
	 */
	public static void manageStatusBar (Context context, String functionName) {
		try {
			Class clsStatusBarManager = Class.forName("android.app.StatusBarManager");

			if (context != null) {
				Object statusBarManagerService = context.getSystemService(Context.STATUS_BAR_SERVICE);
				Method methodDisable = clsStatusBarManager.getMethod(functionName);
				try {
					methodDisable.invoke(statusBarManagerService);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}

	}


	// read file from file path
	// return value is result or msg from daemon.
	public static String readPolicyFileOrigin(String filePath) {
		// Unlike sendMsg, an empty reply is returned as a successful read.
		String result = AppFeature.sendMessage("read_policy_file " + filePath);

		if (result == null || "error".equals(result)) {
			LogUtil.d(TAG, "readPolicyFileOrigin failed: filePath=" + filePath);
			return null;
		}

		return result;
	}

	// read failed while return null.
	public static String readPolicyFileFormat(String filePath) {
		String result = AppFeature.sendMessage("read_policy_file " + filePath);
		if (result == null || "error".equals(result)) {
			LogUtil.d(TAG, "readPolicyFileFormat failed: filePath=" + filePath);
			return null;
		}

		// Strips whitespace from the reply through replaceSpecialStr; for example, "1 0\n" becomes
		// "10".
		return replaceSpecialStr(result);
	}

	// return false while write failed.
	public static boolean writePolicyFile(String filePath, String strData) {
		// Data and path are joined with ':' separators; for example, data "1" and path "/x/y" give
		// "write_policy_file:1:/x/y".
		String result = AppFeature.sendMessage("write_policy_file:" + strData + ":" + filePath);
		if (result == null || "error".equals(result)) {
			LogUtil.d(TAG, "writePolicyFile failed : filaPath=" + filePath + " data=" + strData);
			return false;
		}

		return true;
	}

	// true for send msg to daemon successed.
	public static boolean sendMsg(String msg) {
		String result = AppFeature.sendMessage(msg);

		// The null check comes first, so a missing reply is a failure rather than an exception; an
		// empty reply also fails.
		if (result == null || result.equals("error") || result.equals("")) {
			LogUtil.d(TAG, "sendMsg failed: msg=" + msg + " rsp=" + result);
			return false;
		}

		return true;
	}

	public static void sleepMs(long millis) {
		// A zero or negative duration returns at once; an interrupt ends the sleep early and is
		// only printed.
		if (millis > 0) {
			try {
				Thread.sleep(millis);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	// return MB type format string
	public static String formatStrWithMB(int [] value) {
		// Uses only the first two elements, so {3, 5, 9} gives "[3, 5]", and an array shorter than
		// two throws ArrayIndexOutOfBoundsException.
		return "[" + value[0] + ", " + value[1] + "]";
	}

	public static String formatStrWithMB(double [] value) {
		// Formats each value with two decimals in the default locale; for example, {1.5, 2} gives
		// "[1.50, 2.00]".
		return "[" + String.format("%.2f", value[0])
				+ ", " + String.format("%.2f", value[1]) + "]";
	}

	// true while two array are all near.
	public static boolean isNearTarget(int[] value, int []targetValue, int deltaValue) {
		boolean flag = true;
		int lens = 0;

		if (value.length == targetValue.length) {
			lens = value.length;
			while (--lens >= 0) {
				if (Math.abs(value[lens] - targetValue[lens]) > deltaValue) {
					flag = false;
				}
			}
		} else {
			flag = false;
		}

		LogUtil.d(TAG,"isNearTarget() = " + flag);
		return flag;
	}

	private void sendEvent(int mKeyCode, int mAction) {
		// Down time and event time are both the current uptime; the event goes through the hidden
		// InputManager.getInstance() with the fixed constructor values shown.
		KeyEvent event = new KeyEvent(SystemClock.uptimeMillis(),
				SystemClock.uptimeMillis(),
				mAction, mKeyCode, 0, 0, -1, 0, 72, 257);
		InputManager.getInstance().injectInputEvent(event, 0);
	}

	/**
	 * Sends DOWN then UP for HOME so the system sees a complete press. This is an instance method,
	 * so it needs a SystemUtil object.
	 */
	public void emulatePressHomeKey() {
		LogUtil.d(TAG, "emulatePressHomeKey");
		sendEvent(KeyEvent.KEYCODE_HOME, KeyEvent.ACTION_DOWN);
		sendEvent(KeyEvent.KEYCODE_HOME, KeyEvent.ACTION_UP);
	}

	/**
	 * Identifies the DRM scheme that isSupportWidevine opens with MediaDrm.
	 */
	public static final UUID WIDEVINE_UUID = new UUID(-1301668207276963122L, -6645017420763422227L);
	/**
	 * Result slot that the probe thread writes and the caller reads after its wait; each call
	 * resets it to false first.
	 */
	private static boolean is_support_vine_flag = false;
	/**
	 * Opens MediaDrm on a worker thread and reads securityLevel; only the exact value "L1" gives
	 * true. The caller blocks on a shared lock until it is notified or times out. A probe that
	 * throws never notifies, so the call then lasts the full wait and returns false.
	 */
	public static boolean isSupportWidevine(String mimeType) {
		final Object object = new Object();
		is_support_vine_flag = false;

		new Thread(new Runnable() {
			String securityProperty = "";
			@Override
			public void run() {
				try {
					MediaDrm mediaDrm = new MediaDrm(WIDEVINE_UUID);
					securityProperty = mediaDrm.getPropertyString("securityLevel");
					LogUtil.d(TAG, "securityProperty = " + securityProperty);
					mediaDrm.close();
					is_support_vine_flag = "L1".equals(securityProperty);

					synchronized(object) {
						object.notifyAll();
					}
				} catch (Exception e) {
					e.printStackTrace();
					LogUtil.d(TAG, "ER_EG: exception!!");
				}
			}
		}).start();

		// wait at most 4.5s for the DRM query thread
		synchronized(object) {
			try {
			object.wait(4500);
			} catch(InterruptedException e) {
				e.printStackTrace();
			}
		}

		LogUtil.d(TAG, "is_support_vine_flag = " + is_support_vine_flag);
		return is_support_vine_flag;
	}

	public static boolean isAppInstalled(Context context, String packageName) {
		final PackageManager packageManager = context.getPackageManager();
		try {
			// Asks for the package with GET_ACTIVITIES; NameNotFoundException means the package is
			// absent and is printed before false is returned.
			packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Null and any unparsable text, such as "12a" or "3.5", give 0, which is also the result for
	 * "0", so 0 cannot signal an error.
	 */
	public static int string2Int  (String str) {
		if (str == null) {
			return 0;
		}

		try {
			return Integer.parseInt(str);
		} catch (Exception ex) {
			ex.printStackTrace();
			return 0;
		}
	}

	/**
	 * Null or empty text, and factory mode, are always allowed. Once isAllowPrintLog is false,
	 * every later non-factory call is refused. A string containing one of the listed markers or
	 * mEmmcid is refused and clears the latch; for example, "IMEI1=..." disables logging for all
	 * later calls.
	 */
	public static boolean allowPrintUserSecret(String str) {
		if (str == null || "".equals(str)) {
			return true;
		}

		if (is_factory_mode_func()) {
			return true;
		}

		if (!isAllowPrintLog) {
			return false;
		}

		if (str.contains("BARCODE") || str.contains("EGMR")
				|| str.contains("EMMC") || str.contains("MEID")
				|| str.contains("IMEI") || str.contains("PCB")) {
			isAllowPrintLog = false;
			return false;
		}

		if (str.contains(mEmmcid)) {
			isAllowPrintLog = false;
			return false;
		}

		return true;
	}

	/**
	 * Reads the property only on the first call and caches 1 or 0, so later property changes are
	 * not seen within the process; isUnderEngineerMode reads the property fresh every time.
	 */
	public static boolean is_factory_mode_func () {
		if (is_factory_mode == -1) {
			String factory_mode = getSystemProperty("persist.sys.factory.mode", "no");
			if ("yes".equals(factory_mode)) {
				is_factory_mode = 1;
			} else {
				is_factory_mode = 0;
			}
		}
		LogUtil.d(TAG, "is_factory_mode = " + is_factory_mode);
		return 1 == is_factory_mode ? true : false;
	}

	public static boolean isSarASupport(Context mContext) {
		SensorManager mSensorManager=(SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);
		// Asks only for the wake-up variant of this sensor type, so a device with only a
		// non-wake-up sensor of this type reports false.
		Sensor mSarSensor_A = mSensorManager.getDefaultSensor(SENSORTYPE_SAR_A,true);

		if(mSarSensor_A != null) {
			return true;
		}

		return false;
	}

	public static boolean isSarBSupport(Context mContext) {
		SensorManager mSensorManager=(SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);
		// Same wake-up-only lookup as isSarASupport, for SENSORTYPE_SAR_B.
		Sensor mSarSensor_B = mSensorManager.getDefaultSensor(SENSORTYPE_SAR_B,true);

		if(mSarSensor_B != null) {
			return true;
		}

		return false;
	}

	public static boolean isVos () {
		// An exact, case-sensitive match is required; the "default" fallback makes an absent
		// property false.
		String os_name = SystemUtil.getSystemProperty("ro.vivo.os.name","default");
		LogUtil.d(TAG,"osName: " + os_name);

		String vos = "vos";
		if (os_name.equals(vos)) {
			return true;
		}

		return false;
	}

	public static boolean isCaliedByRecovery (String TAG, String caliItem) {
		// Only an existing item whose stored value is exactly 1 counts as calibrated; any other
		// value or a missing item gives false. Logs under the caller's TAG.
		CalibrateTestRecovery mCalibrateTest = new CalibrateTestRecovery();
		if (mCalibrateTest.exist(caliItem)) {
			int state = mCalibrateTest.getValue(caliItem);
			LogUtil.d(TAG, ("caliItem = " + caliItem + "; state = " + state));
			return (state == 1);
		} else {
			LogUtil.d(TAG, ("caliItem = " + caliItem + "; not calied or not exist item!!"));
		}

		return false;
	}

	public static boolean isUnderEngineerMode () {
		String factory_mode = getSystemProperty("persist.sys.factory.mode", "no");
		return "yes".equals(factory_mode);
	}

	/**
	 * Used size is (total blocks minus available blocks) times block size, in decimal GB with two
	 * decimals. For example, 4096-byte blocks with 10,000,000 total and 4,000,000 available give
	 * 24,576,000,000 bytes, shown as "24.58". Available blocks exclude reserved space, so that
	 * space counts as used.
	 */
	public static String getDataUsedSize (Context mContext) {
		StatFs statFs = new StatFs("/data/");
		long blockSize = statFs.getBlockSizeLong();
		long availableCount = statFs.getAvailableBlocksLong();
		long totalCount = statFs.getBlockCountLong();

		DecimalFormat df = new DecimalFormat("0.00");
		return df.format(blockSize * 1.0 * (totalCount - availableCount) / 1000.0 / 1000.0 / 1000.0);
	}

	public static String getDataUsedSizeExceptSth (Context mContext) {
		String dataUsed = getDataUsedSize(mContext);
		double sdcardUsed = getDirSize(new File("/sdcard/")) * 1.0 / 1000.0 / 1000.0 / 1000.0;
		double appsSize = getDirSize(new File("/data/vivo-apps/")) * 1.0 / 1000.0 / 1000.0 / 1000.0;
		double zramFileSize = getDirSize(new File("/data/vendor/swap/zram")) * 1.0 / 1000.0 / 1000.0 / 1000.0;
		// Parses the formatted GB string back into a number, then subtracts the recursive sizes of
		// /sdcard/ and the apps directory, each divided by 1000³ the same way; for example, 24.58
		// - 3.10 - 1.25 gives "20.23".
		double result = new DecimalFormat("0.00").parse(dataUsed, new ParsePosition(0)).doubleValue()
				- sdcardUsed - appsSize;

		LogUtil.d(TAG, "dataUsed:" + dataUsed + "; sdcardUsed:" + sdcardUsed + "; appsSize:" + appsSize
				+ "; zramFileSize:" + zramFileSize + "; result:" + result);
		return String.format("%.2f", result);
	}

	/**
	 * Recursively sums file lengths plus each directory's own length entry. A null or missing path
	 * gives 0, and a directory that is empty or cannot be listed contributes only its own length.
	 */
	public static long getDirSize(File dir) {
		if (dir == null) {
			return 0;
		}

		if (!dir.exists()) {
			return 0;
		}

		if (dir.isFile()) {
			return dir.length();
		}

		File[] files = dir.listFiles();
		if (files == null || files.length == 0) {
			return dir.length();
		}

		long result = 0;
		for (File file : files) {
			result += getDirSize(file);
		}

		result += dir.length();
		return result;
	}
}
