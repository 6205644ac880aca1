/*
 * Runs an engineering-mode factory restore: restore() gates on the monkey check,
 * startMasterClear() checks a chain of preconditions, and masterClear() performs its steps in a
 * fixed order ending with a master-clear command and a task that clears storage. The Context, the
 * OEM flag, the device policy service and the dialog are static, so each new instance replaces
 * them for all instances. Command failures are reported through a dialog with an OK button, while
 * progress shows in a non-cancelable spinner dialog that masterClear() later updates in place.
 */
package com.cymerio.engineermode.utils;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.os.UserManager;
import android.provider.Settings;
import android.service.persistentdata.PersistentDataBlockManager;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.ClearLockActivity;
import com.cymerio.engineermode.R;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.TimeZone;

public class SystemRestore {
    private static final String TAG = "SystemRestore";
    public static final String CLEAR_CONFIG_FILE = ".clear_sdcard.cfg";//one of these must exist in internal storage before a restore
    public static final String CLEAR_INI_FILE = ".clear_sdcard.ini";//one of these must exist in internal storage before a restore
    /**
     * Used by the static showDialog(); overwritten by every constructor call.
     */
    private static Context mContext = null;
    /**
     * The one dialog in use; showDialog() dismisses a showing one before replacing it, and
     * masterClear() relies on the first showDialog() call having created it.
     */
    private static AlertDialog mAlertDialog = null;
    private ClearLockActivity.ClearLockHandler mClearLockHandler;
    /**
     * Chooses between the two master-clear commands and is passed on to the storage-clearing task.
     */
    private static boolean mOemFlag = false;
    private static DevicePolicyManager mDevicePolicyManager;
    /**
     * Holds the overseas product property read in masterClear(), which defaults to "no" when
     * unset.
     */
    private String isOversea = null;

    public SystemRestore(Context context, boolean oemFlag) {
        mContext = context;
        mOemFlag = oemFlag;
        mDevicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    /**
     * The handler, when given, is asked to clear the lock before any other step of masterClear().
     */
    public SystemRestore(Context context, boolean oemFlag, ClearLockActivity.ClearLockHandler clearLockHandler) {
        this(context, oemFlag);
        mClearLockHandler = clearLockHandler;
    }

    public void restore() {
        // When the user is a monkey test will not be able to restore
        if (ActivityManager.isUserAMonkey()) {
            return;
        }

        startMasterClear();
    }

    private void startMasterClear() {
        // Checks run in this order and each failure stops the restore with its own message: the
        // property store must accept a write, a marker file must exist, the find-phone setting
        // must be off, and a restricted user must not be on a custom device type.
        if (!clearSetupwizard()) {
            LogUtil.d(TAG, "Secure lock");
            SystemDialog.show(mContext, mContext.getString(R.string.save_nv_error));
            return;
        }

        if (!checkConfigFile(mContext)) {
            return;
        }

        boolean isFindPhoneNeedOpend = isFindPhoneNeeded(mContext);
        LogUtil.i(TAG, "isFindPhoneNeeded=" + isFindPhoneNeedOpend);

        if (isFindPhoneNeedOpend) {
            Toast.makeText(mContext, R.string.find_phone_opened_not_allow_restore, Toast.LENGTH_LONG).show();
            return;
        }

        int mCustomType = getCustomType();
        LogUtil.d(TAG, "mCustomType=" + mCustomType);

        boolean hasUserRestrict = hasUserRestriction(mContext);
        LogUtil.d(TAG, "hasUserRestriction=" + hasUserRestrict);

        // Both conditions are required, and getCustomType() returns -1000 when its reflective call
        // fails, so a DISALLOW_FACTORY_RESET restriction alone does not block the restore.
        if (hasUserRestrict && mCustomType > 0) {
            Toast.makeText(mContext, R.string.custom_phone_forbid_restore, Toast.LENGTH_LONG).show();
            return;
        }

        masterClear(mContext);
    }

    //clear AngleLight Sensor setupwizard
    private boolean clearSetupwizard() {
        // Writes "default" to setupwizard and reads it back, returning true only when the value
        // survives the round trip, after which the key is removed; any exception or a different
        // read-back returns false. pcb_flag is read after its deletion only for the log.
        try {
            PropertiesUtil util = PropertiesUtil.getLastInstance();
            util.writeString("angle_light_sensor", "d");
            util.writeString("setupwizard", "default");
            util.deleteString("pcb_flag");
            String flag = util.readString("pcb_flag", "null");
            util.deleteString("quality_battery_temperature_protect_key");
            util.deleteString("quality_cts_key");
            util.deleteString("keepscreen");
            util.deleteString("dpdt_state");
            LogUtil.d(TAG, "pcb_flag: " + flag);
            flag = util.readString("setupwizard", "default");
	    
            if ("default".equals(flag)) {
                util.deleteString("setupwizard");
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Performs the restore steps in sequence; a failed DPDT or master-clear command swaps the
     * progress dialog for an error dialog and stops, with the earlier steps already done.
     */
    private void masterClear(Context context) {
        if (mClearLockHandler != null) {
            mClearLockHandler.doClearLock();
        }

        String mStrBuildDate = "ro.build.date.utc";
        showDialog(mContext.getString(R.string.restore_write_backup), false);
        long newTime;
        // ro.build.date.utc holds seconds, so it is multiplied by 1000 before use; an unset
        // property gives 0.
        long buildTime = SystemProperties.getLong(mStrBuildDate, 0);
        LogUtil.d(TAG, "buildTime: " + buildTime);

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(1000 * buildTime);

        int currentYear = c.get(Calendar.YEAR);
        int currentMonth = c.get(Calendar.MONTH) + 1;
        LogUtil.d(TAG, "currentYear:" + currentYear + " currentMonth:" + currentMonth);

        // Year and month come from the build time in the default zone, then the fields are
        // rewritten in GMT+08:00 to the start of that half-year: build month 1 to 6 gives month
        // index 0, day 2; month 7 to 12 gives month index 6, day 1; both at 00:00:00, with
        // milliseconds 0 since the build time is whole seconds.
        c.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));

        c.set(Calendar.YEAR, currentYear);
        if (currentMonth <= 6) {
            c.set(Calendar.MONTH, 0);
            c.set(Calendar.DAY_OF_MONTH, 2);
        } else {
            c.set(Calendar.MONTH, 6);
            c.set(Calendar.DAY_OF_MONTH, 1);
        }
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        newTime = c.getTimeInMillis();
        // The system clock moves to that computed instant before any command is sent.
        SystemClock.setCurrentTimeMillis(newTime);

        String strResult = null;

        // When DPDT support is on and the solution string matches, two commands are sent in order
        // and the restore stops at the first null or "error" reply.
        if (AppFeature.BBK_DPDT_TEST_SUPPORT && "QCOM".equals(AppFeature.getSolution())) {
            strResult = AppFeature.sendMessage("dpdt 6");
            if (strResult == null || strResult.equals("error")) {
                showDialog(context.getString(R.string.save_nv_error), true);
                return;
            }

            strResult = AppFeature.sendMessage("dpdt 1");
            if (strResult == null || strResult.equals("error")) {
                showDialog(context.getString(R.string.save_nv_error), true);
                return;
            }
        }
	
        if (AppFeature.BBK_DPDT_TEST_SUPPORT && "SAMSUNG".equals(AppFeature.getSolution())) {
            int rat_number = 0;
            // Sends five commands, for values 0 through 4, each with a second argument of 4; the
            // replies are only logged.
            for (rat_number = 0;rat_number <= 4;rat_number ++){
                String command = "AT+ANTSWSEL_REBOOT="+rat_number +",4"; 
                String ANTRes = new ATcommand().send(command);
                LogUtil.d(TAG, "ATcommand:"+command+">"+ANTRes);
            }
        }

        LogUtil.stopVivoLog(mContext);

        // Asks the log package to clear its test files; the broadcast is limited to that one
        // package.
        Intent cleraIntent = new Intent("android.flashOP.ClearTestFile");
        cleraIntent.setPackage("com.android.bbklog");
        context.sendBroadcast(cleraIntent);

        //wipe the persistent data block
        ClearPersistentDataBlock();

        CalibrateTestRecovery mCalibrateTest = new CalibrateTestRecovery();
        mCalibrateTest.reset();

        isOversea = SystemProperties.get("ro.vivo.product.overseas", "no");
        // Locale reset runs only when the overseas property is "no", which is also the value used
        // when it is unset.
        if (isOversea.equals("no")) {
            restLocale();
        }

        // The OEM flag selects which master-clear command is sent; a null or "error" reply ends
        // the restore with the error dialog.
        if (mOemFlag) {
            strResult = AppFeature.sendMessage("master_clear 15");
        } else {
            strResult = AppFeature.sendMessage("master_clear 13");
        }

        if (strResult == null || strResult.equals("error")) {
            showDialog(context.getString(R.string.save_nv_error), true);
        } else {
            // On success the existing progress dialog is reused with a new message and the
            // storage-clearing task is started, so masterClear() returns without waiting for it.
            mAlertDialog.setMessage(mContext.getString(R.string.restore_clear_file));
            ClearSdcardTask task = new ClearSdcardTask(context);
            task.setFlag(mOemFlag, true);
            task.execute();
        }

    }

    /**
     * Returns true when either marker file exists in the internal storage root; otherwise shows a
     * dialog explaining the requirement and returns false. An exception while building the paths
     * returns false with no dialog.
     */
    private boolean checkConfigFile(Context context) {
        try {
            String rootPath = StorageManagerHandler.getInternalStorageDirectory(mContext);
            File cfgFile = new File(rootPath + "/" + CLEAR_CONFIG_FILE);
            File iniFile = new File(rootPath + "/" + CLEAR_INI_FILE);

            if (cfgFile.exists() || iniFile.exists()) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context, 1);
        builder.setMessage(R.string.check_config_file);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }

        });
        AlertDialog d = builder.create();
        // The system-alert window type lets the dialog show above other application windows.
        d.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        d.setCanceledOnTouchOutside(false);
        d.show();
        return false;
    }


    /**
     * The find-phone setting counts as on only when it is exactly 1; an unset value reads as 0.
     */
    private boolean isFindPhoneNeeded(Context context) {
        return Settings.System.getInt(context.getContentResolver(),
                "isFindPhoneOpened", 0) == 1;
    }

    private boolean hasUserRestriction(Context context) {
        UserManager mUserManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        return mUserManager.hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET);
    }

    /**
     * Calls a hidden getCustomType method on DevicePolicyManager through reflection; -1000 remains
     * if the method is missing or the call fails.
     */
    private int getCustomType() {
        int mType = -1000;
        try {
            Class<?> classType = Class.forName("android.app.admin.DevicePolicyManager");
            Method getMethod = classType.getDeclaredMethod("getCustomType");
            mType = (int) getMethod.invoke(mDevicePolicyManager);
            LogUtil.d(TAG, "getCustomType: " + mType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mType;
    }

    /**
     * With comp true the dialog is final and has an OK button; with comp false it shows a spinner
     * instead. Either way it cannot be cancelled with back, keeps the screen on and is shown as a
     * system alert.
     */
    private static void showDialog(String message, boolean comp) {
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setCancelable(false);

        if (comp) {
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }

            });
        } else {
            builder.setView(new ProgressBar(mContext));
        }

        mAlertDialog = builder.create();
        mAlertDialog.getWindow().setType(
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        mAlertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mAlertDialog.setMessage(message);
        mAlertDialog.show();
    }

    /**
     * Wipes the persistent data block only when the service exists, OEM unlock is not enabled and
     * the device is provisioned. The wipe runs on a background thread and is not awaited, so the
     * restore continues while it runs.
     */
    private void ClearPersistentDataBlock() {
        final PersistentDataBlockManager pdbManager = (PersistentDataBlockManager)
                mContext.getSystemService(Context.PERSISTENT_DATA_BLOCK_SERVICE);

        if (pdbManager != null && !pdbManager.getOemUnlockEnabled() && Settings.Global.getInt(
                mContext.getContentResolver(), Settings.Global.DEVICE_PROVISIONED,
                0) != 0) {
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                @Override
                protected void onPreExecute() {
                }

                @Override
                protected Void doInBackground(Void... params) {
                    pdbManager.wipe();
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                }

            };
            task.execute();
        }
    }

    /**
     * Sets the SystemLocale field through the mount binder to ro.product.locale, or "zh-CN" if
     * that is unset.
     */
    private void restLocale() {
        IBinder service = ServiceManager.getService("mount");
        if (service == null) {
            LogUtil.d(TAG, "get mount service failed ");
            return;
        }

        String locale = SystemProperties.get("ro.product.locale", "zh-CN");

        try {
            Class<?> cStubIStorageManager =
                    Class.forName("android.os.storage.IStorageManager$Stub");

            Method asInterface = cStubIStorageManager.getMethod("asInterface",
                    IBinder.class);

            // asInterface is static, so it is invoked with a null target to wrap the binder.
            Object oIStorageManager = asInterface.invoke(null, service);

            Method setField = oIStorageManager.getClass().getMethod("setField",
                    String.class, String.class);

            setField.invoke(oIStorageManager, "SystemLocale", locale);

            Method getField = oIStorageManager.getClass().getMethod("getField",
                    String.class);

            // The field is read back only to log the value that was stored.
            LogUtil.d(TAG, "IStorageManager getField:" + (String) getField.invoke(oIStorageManager, "SystemLocale"));

        } catch (Exception e) {
            // Any failure with the IStorageManager stub falls back to the IMountService stub with
            // the same calls; a second failure is only logged.
            LogUtil.d(TAG, "Android O IStorageManager setField exception", e);
            try {
                Class<?> cStubIMountService =
                        Class.forName("android.os.storage.IMountService$Stub");

                Method asInterface = cStubIMountService.getMethod("asInterface",
                        IBinder.class);

                Object oIMountService = asInterface.invoke(null, service);

                Method setField = oIMountService.getClass().getMethod("setField",
                        String.class, String.class);

                setField.invoke(oIMountService, "SystemLocale", locale);
                Method getField = oIMountService.getClass().getMethod("getField",
                        String.class);

                LogUtil.d(TAG, "IMountService getField:" + (String) getField.invoke(oIMountService, "SystemLocale"));

            } catch (Exception ee) {
                LogUtil.d(TAG, "IMountService setField exception", ee);
            }
        }
    }
}
