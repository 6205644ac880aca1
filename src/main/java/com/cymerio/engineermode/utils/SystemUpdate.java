/*
 * Runs an on-device system update from packages found on external, USB or internal storage,
 * showing progress in a system-alert dialog. update() shows a waiting dialog and starts a worker
 * thread that checks the battery, scans each storage root with checkInstallPack, verifies the
 * chosen files and finally hands the package to RecoverySystem.installPackage. The worker never
 * touches the dialog directly: setDialogMessgae and toastShowMessage post messages to mHandler,
 * which changes mAlertDialog on the handler's thread. The lists and vgcPackageList are filled
 * across the three scans and are never cleared, so each instance is meant for a single update
 * attempt.
 */
package com.cymerio.engineermode.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.UserInfo;
import android.os.Handler;
import android.os.Message;
import android.os.RecoverySystem;
import android.os.SystemProperties;
import android.os.UserManager;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.ClearLockActivity;
import com.cymerio.engineermode.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class SystemUpdate {
    private static final String TAG = "SystemUpdate";

    /**
     * Holds each apps.zip accepted by checkInstallPack, in the same order as updateFileList, so
     * index 0 of both lists belongs to the same directory.
     */
    List<File> appList = null;
    /**
     * Holds one update package per directory that had both a package and apps.zip; more than one
     * entry means several storages hold packages.
     */
    List<File> updateFileList = null;
    /**
     * Joins two system properties with "_", each defaulting to "xxx"; for example "abc" and "1.0"
     * give "abc_1.0", so a file named "vgc_abc_1.0.zip" is accepted as the vgc package.
     */
    private final String VGC_TAG = SystemProperties.get(
            "ro.vgc.cust.name", "xxx") + "_"
            + SystemProperties.get("ro.vivo.system.hardware.version",
            "xxx");
    /**
     * Set by the first matching vgc zip in any scanned directory and kept across later scans, so a
     * second match anywhere makes checkInstallPack return -3.
     */
    private File vgcPackageList = null;

    private static final String BATTERY_CAPACITY = "/sys/class/power_supply/battery/capacity";

    private Context mContext = null;
    private Thread mUpdateThread = null;
    private AlertDialog mAlertDialog = null;
    /**
     * Optional; when present, doClearLock runs after the files are verified and before the install
     * begins.
     */
    private ClearLockActivity.ClearLockHandler mClearLockHandler;

    public SystemUpdate(Context context) {
        mContext = context;
        updateFileList = new ArrayList<File>();
        appList = new ArrayList<File>();
    }

    public SystemUpdate(Context context, ClearLockActivity.ClearLockHandler handler) {
        this(context);
        mClearLockHandler = handler;
    }

    /**
     * Shows the dialog before starting the thread because the handler's message paths assume
     * mAlertDialog already exists.
     */
    public void update() {
        showDialog("Wait...", false);
        mUpdateThread = new Thread(mRunnnable);
        mUpdateThread.start();
    }

    private Runnable mRunnnable = new Runnable() {

        @Override
        public void run() {
            setDialogMessgae(mContext.getString(R.string.update_check_battery), false);
            if (checkBattery()) {
                AppFeature.sleep(500);
                setDialogMessgae(mContext.getString(R.string.update_search_file), false);
                updateEntry();
            } else {
                setDialogMessgae(mContext.getString(R.string.update_sw_vol_notenough), true);
            }
        }

    };

    private void updateEntry() {
        LogUtil.d(TAG, "updateEntry");

        // -1 means "nothing usable" and is also the value when a storage root is absent, so the
        // path rewriting below only applies to a storage whose scan returned 0.
        int retExternal = -1;
        int retUsb = -1;
        int retInternal;
        File externalPath = null;
        File usbPath = null;
        // Scans external, then USB, then internal storage; a duplicate-package (-2) or
        // duplicate-vgc (-3) result from any of them stops the whole update with a final dialog.
        String file = StorageManagerHandler.getExternalStorageDirectory(mContext);
        if (file != null) {
            externalPath = new File(file);
            retExternal = checkInstallPack(externalPath);
            LogUtil.d(TAG, "retExternal:" + retExternal);
            if (retExternal == -2) {
                setDialogMessgae(mContext
                        .getString(R.string.update_file_quantity_error), true);
                return;
            }
            if (retExternal == -3) {
                setDialogMessgae(mContext.getString(
                        R.string.update_file_vgc_multiple), true);
                return;
            }
        }

        file = StorageManagerHandler.getUsbStorageDirectory(mContext);
        if (file != null) {
            usbPath = new File(file);
            retUsb = checkInstallPack(usbPath);
            LogUtil.d(TAG, "retUsb:" + retUsb);
            if (retUsb == -2) {
                setDialogMessgae(mContext
                        .getString(R.string.update_file_quantity_error), true);
                return;
            }
            if (retUsb == -3) {
                setDialogMessgae(mContext.getString(
                        R.string.update_file_vgc_multiple), true);
                return;
            }
        }

        file = StorageManagerHandler.getInternalStorageDirectory(mContext);
        if (file != null) {
            File internalPath = new File(file);
            retInternal = checkInstallPack(internalPath);
            LogUtil.d(TAG, "retInternal:" + retInternal);
            if (retInternal == -2) {
                setDialogMessgae(mContext
                        .getString(R.string.update_file_quantity_error), true);
                return;
            }
            if (retInternal == -3) {
                setDialogMessgae(mContext.getString(
                        R.string.update_file_vgc_multiple), true);
                return;
            }
        }

        for (File file2 : appList) {
            LogUtil.d(TAG, "appList:" + file2.getAbsolutePath());
        }
        for (File file2 : updateFileList) {
            LogUtil.d(TAG, "updateFileList:" + file2.getAbsolutePath());
        }

        // Zero packages means nothing to install; more than one means several storages each had a
        // complete set, and the user is offered to delete them instead of guessing which to use.
        if (updateFileList.size() == 0) {
            setDialogMessgae(mContext.getString(R.string.sd_not_exist), true);
            return;
        } else if (updateFileList.size() > 1) {
            Message msg = new Message();
            msg.what = UPDATE_SHOW_DELETE;
            mHandler.sendMessage(msg);
            return;
        } else {
            if (!verifyUpdateFile()) {
                return;
            }
        }

        // Runs only after verification succeeds, so a failed check leaves the lock state
        // untouched.
        if (mClearLockHandler != null) {
            mClearLockHandler.doClearLock();
        }

        try {
            // reset bsptest_volume before installing the update
            int nGeusStatus = PropertiesUtil.getLastInstance().readInt(
                    "bsptest_volume", 0);
            if (nGeusStatus != 0) {
                PropertiesUtil.getLastInstance().writeInt(
                        "bsptest_volume", 0);
            }
            if (updateFileList == null) {
                LogUtil.d(TAG, "updateFileList is null");
                return;
            }
            String mOldPath = updateFileList.get(0).getAbsolutePath();
            LogUtil.d(TAG, "mOldPath:" + mOldPath);
            String mModifyPath = mOldPath;
            // Rewrites the storage directory name into the name recovery expects; for example
            // "/storage/ABCD-1234/u.zip" on external storage becomes "/storage/sdcard1/u.zip".
            // External takes priority over USB when both scans returned 0.
            if (retExternal == 0) {
                mModifyPath = mOldPath.replace(externalPath.getName(),
                        "sdcard1");
            } else if (retUsb == 0) {
                mModifyPath = mOldPath.replace(usbPath.getName(), "otg");
            } else {
                LogUtil.d(TAG, "no need to change");
            }
            LogUtil.d(TAG, "mModifyPath:" + mModifyPath);

            File mUpdateFile = new File(mModifyPath
                    + "/mode=update_with_app");
            // With a vgc package the path text carries extra lines; installPackage places the path
            // after "--update_package=" in the recovery command, so each embedded line becomes a
            // further recovery argument.
            if (vgcPackageList != null) {
                String mVgcOldPath =  vgcPackageList.getPath();
                LogUtil.d(TAG, "mVgcOldPath:" + mVgcOldPath);
                String mModifyVgcPath = mVgcOldPath;
                if (retExternal == 0) {
                    mModifyVgcPath = mVgcOldPath.replace(externalPath.getName(),
                            "sdcard1");
                } else if (retUsb == 0) {
                    mModifyVgcPath = mVgcOldPath.replace(usbPath.getName(), "otg");
                } else {
                    LogUtil.d(TAG, "vgc no need to change");
                }
                LogUtil.d(TAG, "mModifyVgcPath:" + mModifyVgcPath);
                mUpdateFile = new File(mModifyPath
                        + "\n--mode=update_with_app"
                        + "\n--extend_package=" + mModifyVgcPath);
            }

            // Removes secondary users right before the install call, so it runs only when every
            // check has passed.
            recycleAlluser();

            // On an exception the progress dialog is replaced by a final one with an OK button.
            RecoverySystem.installPackage(mContext, mUpdateFile);
        } catch (Exception e) {
            LogUtil.d(TAG, "installPackageException", e);
            setDialogMessgae("installPackage failed: " + e, true);
        }
    }

    /**
     * Looks for an update package, apps.zip and a vgc package in the given directory.
     *
     * @return 0 if an update package and apps.zip were found, -1 if not,
     *         -2 if there is more than one update package, -3 if there is more than one vgc package
     */
    private int checkInstallPack(File file) {
        // Each matching file is taken at most once per category; finding a second update package
        // or any second vgc package aborts at once with -2 or -3. Only when both an update package
        // and apps.zip are present are they appended to the shared lists, giving 0.
        LogUtil.d(TAG, "checkInstallPack");
        File appFile = null;
        File updateFile = null;

        String path;
        if (file == null) {
            return -1;
        }

        File[] filelist = file.listFiles();
        if (filelist == null) {
            return -1;
        }

        for (int i = 0; i < filelist.length; i++) {
            path = filelist[i].getName();
            LogUtil.d(TAG, "path=" + path);
            // Accepts names ending in "update-full.zip" or any ".zip" containing "patch" or
            // "from", e.g. "a_from_b.zip", but only if AssertZipFile confirms it targets this
            // hardware; a name that fails this check is then tried against the apps.zip and vgc
            // rules.
            if ((path.endsWith("update-full.zip")
                    || (path.endsWith(".zip") && ((path.contains("patch") || path
                    .contains("from")))))
                    && AssertZipFile(filelist[i].getPath())) {
                if (updateFile != null) {
                    return -2;
                }
                updateFile = filelist[i];
                LogUtil.d(TAG, "filelist[" + i + "]=" + filelist[i].getAbsolutePath());
            } else if (path.equals("apps.zip")) {
                appFile = filelist[i];
            } else if (path.startsWith("vgc_") && path.endsWith(".zip") && path.contains(VGC_TAG)) {
                if (vgcPackageList != null) {
                    return -3;
                }
                vgcPackageList = filelist[i];
                continue;
            } else {
                continue;
            }

        }

        if (appFile != null && updateFile != null) {
            appList.add(appFile);
            updateFileList.add(updateFile);
            return 0;
        }
        return -1;
    }

    /**
     * Delegates to RecoverySystem.verifyPackage with no progress listener and the default
     * certificate store, and turns either failure type into a ShaCheckException naming the file;
     * reaching the end means the signature was accepted.
     */
    public static boolean verifyJarFile(File jarFile) throws Exception,
            ShaCheckException {
        LogUtil.d(TAG, "verifyJarFile: " + jarFile.getPath());
        try {
            RecoverySystem.verifyPackage(jarFile, null, null);
        } catch (GeneralSecurityException e) {
            LogUtil.d(TAG,
                    "verifyJarFile: GeneralSecurityException ["
                            + e.toString() + "]");
            throw new ShaCheckException("GeneralSecurityException for ["
                    + jarFile.getPath() + "]");
        } catch (IOException e) {
            LogUtil.d(TAG,
                    "verifyJarFile: IOException [" + e.toString() + "]");
            throw new ShaCheckException("IOException for [" + jarFile.getPath()
                    + "]");
        }
        return true;
    }

    private boolean verifyUpdateFile() {
        // The presence of a specific certificate entry in this zip decides which checker is used
        // for all files: RecoverySystem signature verification if present, otherwise
        // Sha.checkJarFile.
        final String OTA_PATH = "/system/etc/security/otacerts.zip";
        // Updated before each check so the error dialog names the file that was being checked when
        // the failure occurred.
        String fileName = "";

        File update_zip;
        boolean verifyJarFileEnabled = false;
        try {
            ZipFile ota_zip = new ZipFile(new File(
                    OTA_PATH));
            ZipEntry ota = ota_zip.getEntry("vivo_ota.x509.pem");
            verifyJarFileEnabled = (ota != null);
            ota_zip.close();
            LogUtil.d(TAG, "verifyJarFileEnabled = ["
                    + verifyJarFileEnabled + "]");

            // Checks apps.zip first, then the update package, then the vgc package if one was
            // found; the first failure stops the sequence and returns false after showing a final
            // dialog.
            update_zip = appList.get(0);
            fileName = update_zip.getName();
            setDialogMessgae(mContext.getString(R.string.update_check_file)
                    + update_zip.getName(), false);

            if (verifyJarFileEnabled) {
                SystemUpdate.verifyJarFile(update_zip);
            } else {
                Sha.checkJarFile(update_zip.getPath());
            }

            update_zip = updateFileList.get(0);
            fileName = update_zip.getName();
            setDialogMessgae(mContext.getString(R.string.update_check_file)
                    + update_zip.getName(), false);

            if (verifyJarFileEnabled) {
                SystemUpdate.verifyJarFile(update_zip);
            } else {
                Sha.checkJarFile(update_zip.getPath());
            }
            if (vgcPackageList != null) {
                fileName = vgcPackageList.getName();
                setDialogMessgae(mContext.getString(R.string.update_check_file)
                        + vgcPackageList.getName(), false);
                if (verifyJarFileEnabled) {
                    SystemUpdate.verifyJarFile(vgcPackageList);
                } else {
                    Sha.checkJarFile(vgcPackageList.getPath());
                }
            }
            setDialogMessgae(mContext.getString(R.string.update_check_succes), false);
            return true;
        } catch (ShaCheckException e) {
            setDialogMessgae(fileName
                    + mContext.getString(R.string.update_check_error), true);
            e.printStackTrace();
        } catch (ZipException e) {
            setDialogMessgae(fileName
                    + mContext.getString(R.string.update_check_error), true);
            e.printStackTrace();
        } catch (IOException e) {
            setDialogMessgae(fileName
                    + mContext.getString(R.string.update_check_error), true);
            e.printStackTrace();
        } catch (Exception e) {
            setDialogMessgae(fileName
                    + mContext.getString(R.string.update_check_error), true);
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Opens the package's updater-script and accepts it only if some line mentions one of the two
     * hardware property names, contains "==" and contains the current hardware version string. A
     * missing script also shows a final error dialog; any exception, such as a file that is not a
     * zip, just yields false.
     */
    public boolean AssertZipFile(String updatefile) {

        boolean verify_flag = false;
        ZipFile zipfile = null;
        InputStream input = null;
        BufferedReader br = null;
        String line = "";
        // get the info of the current hardware environment
        String hardwareName = AppFeature.getHardwareVersion();
        String strEntryName = "META-INF/com/google/android/updater-script";

        try {
            zipfile = new ZipFile(new File(updatefile));

            // Get the entry and its input stream.
            ZipEntry entry = zipfile.getEntry(strEntryName);
            // Sanity check the zip entry.
            if (entry == null) {
                LogUtil.d(TAG, "Error: not found " + strEntryName + " in "
                        + updatefile);
                setDialogMessgae(mContext.getString(R.string.update_file_illegal)
                        + updatefile, true);
                return false;
            }
            input = zipfile.getInputStream(entry);
            br = new BufferedReader(new InputStreamReader(input));
            while ((line = br.readLine()) != null) {
                if ((line.contains("ro.vivo.hardware.version") || line
                        .contains("ro.hardware.bbk")) && line.contains("==")) {
                    LogUtil.d(TAG, "line: " + line);
                    if (line.contains(hardwareName)) {
                        verify_flag = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            verify_flag = false;
            LogUtil.d(TAG, "AssertZipFile: " + e.getMessage());
        } finally {
            // Closes the stream, reader and zip in the finally block so they are released on every
            // path, including the early return for a missing script.
            AppFeature.closeQuietly(input);
            AppFeature.closeQuietly(br);
            AppFeature.closeQuietly(zipfile);
        }

        // return on the verify result
        return verify_flag;
    }


    /**
     *  Read the capacity value
     */
    private boolean checkBattery() {
        // Uses the first space-separated token of the capacity file as a percentage; 15 or less
        // fails (15 → false, 16 → true), and an unreadable file lets the update continue.
        String capacity = AppFeature.readFileByLine(BATTERY_CAPACITY);
        LogUtil.d(TAG, "checkBattery capacity: " + capacity);

        int capacity_data;
        if (capacity != null) {
            capacity_data = Integer.parseInt(capacity.split(" ")[0]);
            LogUtil.d(TAG, "capacity_data:" + capacity_data);
            if (capacity_data <= 15) {
                LogUtil.d(TAG, "showDialog: UPDATE_SW_VOL_NOTENOUGH_ID");
                return false;
            }
        }
        return true;

    }

    /**
     * Builds a non-cancelable dialog that is either a progress spinner or a final message with an
     * OK button; the system-alert window type lets it appear without an activity window, and
     * keep-screen-on holds the display awake while it is shown.
     */
    private void showDialog(String msg, boolean needCancel) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                mContext, AlertDialog.THEME_TRADITIONAL);
        alertDialogBuilder.setCancelable(false);

        if (needCancel) {
            alertDialogBuilder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        } else {
            ProgressBar progressBar = new ProgressBar(mContext);
            alertDialogBuilder.setView(progressBar);
        }

        mAlertDialog = alertDialogBuilder.create();
        mAlertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        mAlertDialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mAlertDialog.setMessage(msg);
        mAlertDialog.show();
    }

    /**
     * Message codes understood by mHandler: update the dialog text, show a toast, or switch to the
     * delete prompt.
     */
    private final int IF_NEED_CANCEL_UPDATE_BUTTION = 0;
    private final int UPDATE_SHOW_TOAST = 1;
    private final int UPDATE_SHOW_DELETE = 2;

    /**
     * arg1 carries needCancel: 1 makes the handler replace the progress dialog with a final one
     * that has an OK button, 0 only updates the text of the current dialog.
     */
    void setDialogMessgae(String msg, boolean needCancel) {
        Message message = new Message();
        message.what = IF_NEED_CANCEL_UPDATE_BUTTION;
        message.arg1 = needCancel ? 1 : 0;
        message.obj = msg;
        mHandler.sendMessage(message);
    }

    void toastShowMessage(String msg) {
        Message message = new Message();
        message.what = UPDATE_SHOW_TOAST;
        message.obj = msg;
        mHandler.sendMessage(message);
    }

    /**
     * Created with the no-argument constructor, so it binds to the looper of the thread that
     * constructs SystemUpdate; that thread must have a looper, and all dialog changes run there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case IF_NEED_CANCEL_UPDATE_BUTTION:
                    if (msg.arg1 == 1) {
                        mAlertDialog.cancel();
                        showDialog("" + msg.obj, true);
                    } else {
                        mAlertDialog.setMessage("" + msg.obj);
                    }
                    break;
                case UPDATE_SHOW_TOAST:
                    Toast.makeText(mContext, "" + msg.obj, Toast.LENGTH_LONG).show();
                    break;
                case UPDATE_SHOW_DELETE:
                    // Cancels the progress dialog before the prompt replaces it, since
                    // mAlertDialog is reassigned to the new dialog.
                    mAlertDialog.cancel();
                    showDeleteDialog();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Asks whether to delete the packages found; OK deletes every collected update package and
     * apps.zip, and either button then closes the prompt.
     */
    private void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.ts_tips);
        builder.setMessage(R.string.update_message);
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        for (File file : updateFileList) {
                            file.delete();
                        }
                        for (File file : appList) {
                            file.delete();
                        }
                        if (updateFileList.size() == 0) {
                            LogUtil.d(TAG, "all deleted!");
                        }
                        mAlertDialog.dismiss();
                    }
                });
        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mAlertDialog.dismiss();
                    }
                });

        mAlertDialog = builder.create();
        mAlertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        mAlertDialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mAlertDialog.show();
    }

    /**
     * Removes every user except id 0; any failure from the user service is only printed, so the
     * install still proceeds.
     */
    private void recycleAlluser() {
        try {
            UserManager um = (UserManager) mContext.getSystemService(Context.USER_SERVICE);
            List<UserInfo> list = um.getUsers();

            for (UserInfo user : list) {
                if (user.id != 0) {
                    LogUtil.d(TAG, "removeUser:" + user.id);
                    um.removeUser(user.id);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
