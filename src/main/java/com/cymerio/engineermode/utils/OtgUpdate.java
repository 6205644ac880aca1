/*
 * Runs a software update from a USB OTG drive. After the user confirms, a worker thread checks the
 * battery, switches OTG on if needed, and polls for the USB storage path. It then picks exactly
 * one update package plus apps.zip from the drive's top level, verifies both, and hands the
 * package to RecoverySystem.installPackage. The worker never touches views directly; it posts
 * messages through mHandler, which updates or replaces the single mAlertDialog on the thread that
 * built this object. So the object must be constructed on a thread with a Looper, and update()
 * must create the progress dialog before the worker posts anything.
 */
package com.cymerio.engineermode.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.os.RecoverySystem;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.socketcommand.OtgUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class OtgUpdate {
    private static final String TAG = "OtgUpdate";
    /**
     * Set together by checkInstallPack, and only when both files are found; verifyUpdateFile later
     * replaces mUpdateFile with the path that is passed to installPackage.
     */
    File mUpdateFile = null;
    File mAppsFile = null;

    private Context mContext = null;
    private Thread mUpdateThread = null;
    private AlertDialog mAlertDialog = null;

    private static final String BATTERY_CAPACITY = "/sys/class/power_supply/battery/capacity";

    public OtgUpdate(Context context) {
        mContext = context;
    }

    /**
     * Nothing starts until the user presses OK; Cancel only closes the dialog.
     */
    public void confirmDialog() {
        new AlertDialog.Builder(mContext).setTitle(R.string.otg_update_sw)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        update();
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    /**
     * The progress dialog is created first, on the calling thread, because the handler calls
     * setMessage and cancel on mAlertDialog as soon as the worker reports progress.
     */
    public void update() {
        showDialog("Wait...", false);
        mUpdateThread = new Thread(mRunnnable);
        mUpdateThread.start();
    }

    /**
     * If the battery is at or below the threshold, the run ends with a final dialog; otherwise the
     * search and install sequence runs on this thread, keeping its sleeps and file I/O off the UI
     * thread.
     */
    private Runnable mRunnnable = new Runnable() {
        @Override
        public void run() {
            setDialogMessgae(mContext.getString(R.string.update_check_battery), false);
            if (checkBattery()) {
                // 1000 / 2 is a 500 ms pause that leaves the battery message visible before it is
                // replaced.
                AppFeature.sleep(1000 / 2);
                setDialogMessgae(mContext.getString(R.string.update_search_file), false);
                updateEntry();
            } else {
                setDialogMessgae(mContext.getString(R.string.update_sw_vol_notenough), true);
            }
        }
    };

    private void updateEntry() {
        String path = null;

        LogUtil.i(TAG, "seach otg.");

        // OTG is switched on only if it is off, and then there is a 1 s wait before polling for
        // the storage.
        if (!OtgUtils.getOtgState()) {
            LogUtil.i(TAG, "openOtg()");
            OtgUtils.setOtgState(true);
            try {
                Thread.sleep(1000 * 1);
            } catch (Exception e) {
            }
        }

        // Polls up to 20 times, one second apart while no path is found, so the search gives up
        // after about 20 s; an iteration that throws still counts down.
        int counter = 20;
        while (counter > 0) {
            try {
                path = StorageManagerHandler.getUsbStorageDirectory(mContext);
                if (path != null) {
                    // After the path first appears, a further 2 s pass before the directory is
                    // listed.
                    Thread.sleep(1000 * 2);
                    break;
                }
                Thread.sleep(1000 * 1);
            } catch (Exception e) {
            }
            counter--;
        }

        if (path != null) {
            File externalPath = new File(path);
            int res = checkInstallPack(externalPath);
            // -1 covers an unlistable directory as well as a missing apps.zip or update package,
            // and all of these are reported with the same message.
            if (res == -2) {
                setDialogMessgae(mContext.getString(R.string.update_file_quantity_error), true);
                return;
            } else if (res == -1) {
                setDialogMessgae(mContext.getString(R.string.sd_not_exist), true);
                return;
            } else {
                // verifyUpdateFile posts its own final error dialog, so this branch only returns.
                if (!verifyUpdateFile()) {
                    return;
                }
                
                try {
                    // installPackage reboots into recovery on success, so no completion message is
                    // posted here.
                    RecoverySystem.installPackage(mContext, mUpdateFile);
                } catch (IOException e) {
                    setDialogMessgae("installPackage failed: " + e, true);
                    e.printStackTrace();
                }
            }
        } else {
            setDialogMessgae(mContext.getString(R.string.otg_not_found), true);
        }
    }

    // Returns 0 when apps.zip and exactly one matching update package are found,
    // -2 when more than one update package matches, -1 otherwise.
    private int checkInstallPack(File externalPath) {
        String path;
        File appFile = null;
        File updateFile = null;

        if (externalPath == null) {
            return -1;
        }

        File[] filelist = externalPath.listFiles();
        if (filelist == null) {
            return -1;
        }

        for (int i = 0; i < filelist.length; i++) {
            path = filelist[i].getName();
            LogUtil.d(TAG, "path=" + path);
            // A file qualifies by name if it ends with update-full.zip, or if it is a .zip whose
            // name contains update and also patch or from, for example update_from_a.zip. It must
            // then also pass AssertZipFile; the name test runs first, so files whose names do not
            // match are never opened.
            if ((path.endsWith("update-full.zip") || (path.endsWith(".zip")
                    && path.contains("update")
                    && (path.contains("patch") || path.contains("from"))))
                    && AssertZipFile(filelist[i].getPath())) {
                // A second qualifying package aborts the scan at once with -2, even if apps.zip
                // has not been seen yet.
                if (updateFile != null) {
                    return -2;
                }
                updateFile = filelist[i];
            } else if (path.equals("apps.zip")) {
                appFile = filelist[i];
            }
        }

        // The fields are assigned only on success, so a failed scan leaves any earlier values in
        // place.
        if (appFile == null || updateFile == null) {
            return -1;
        }
        mAppsFile = appFile;
        mUpdateFile = updateFile;
        return 0;
    }

    /**
     * Checks apps.zip first and then the update package with Sha.checkJarFile, updating the dialog
     * before each check. Any exception from either check ends in one error dialog that names
     * whichever file was being checked, and the method returns false.
     */
    private boolean verifyUpdateFile() {
        String file = null;
        try {
            if (mAppsFile != null) {
                file = mAppsFile.getName();
                setDialogMessgae(mContext.getString(R.string.update_check_file)
                        + mAppsFile.getName(), false);
                Sha.checkJarFile(mAppsFile.getPath());
            }
            if (mUpdateFile != null) {
                file = mUpdateFile.getName();
                setDialogMessgae(mContext.getString(R.string.update_check_file)
                        + mUpdateFile.getName(), false);
                Sha.checkJarFile(mUpdateFile.getPath());
                // Once its check passes, the update file is replaced by a path built from
                // /storage/otg, the file name and a mode=update_with_app suffix; updateEntry
                // passes this path, not the scanned file, to installPackage.
                mUpdateFile = new File("/storage/otg/" + mUpdateFile.getName() +
                        "/mode=update_with_app");
                LogUtil.d(TAG, "mUpdateFile:" + mUpdateFile);
            }
            setDialogMessgae(mContext.getString(R.string.update_check_succes), false);
            return true;
        } catch (ShaCheckException e) {
            setDialogMessgae(file + mContext.getString(R.string.update_check_error), true);
            e.printStackTrace();
        } catch (ZipException e) {
            setDialogMessgae(file + mContext.getString(R.string.update_check_error), true);
            e.printStackTrace();
        } catch (IOException e) {
            setDialogMessgae(file + mContext.getString(R.string.update_check_error), true);
            e.printStackTrace();
        } catch (Exception e) {
            setDialogMessgae(file + mContext.getString(R.string.update_check_error), true);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Accepts a zip only if its updater-script has a line that names one of the two version
     * properties, contains ==, and contains the value from AppFeature.getHardwareVersion. A
     * missing script posts a final error dialog and returns false; any other exception, including
     * an unreadable archive, is only logged and also yields false.
     */
    public boolean AssertZipFile(String updatefile) {
        List<ZipEntry> entries = new ArrayList<ZipEntry>();
        final String ciphertext = AppFeature.getHardwareVersion();
        ZipFile zf = null;
        InputStream in = null;
        String line = null;
        boolean isUpdateFile = false;
        try {
            zf = new ZipFile(new File(updatefile));
            ZipEntry in_script_zip_entry = zf.getEntry("META-INF/com/google/android/updater-script");
            if (in_script_zip_entry == null) {
                LogUtil.d(TAG, "Error: not found META-INF/com/google/android/updater-script in " + updatefile);
                setDialogMessgae(mContext.getString(R.string.update_file_illegal) + updatefile, true);
                return false;
            }
            in = zf.getInputStream(in_script_zip_entry);
            Reader reader = new InputStreamReader(in);
            BufferedReader br = new BufferedReader(reader);
            while ((line = br.readLine()) != null) {
                // Lines without == are skipped even if they mention a property; the loop stops at
                // the first full match.
                if ((line.contains("ro.vivo.hardware.version") || line.contains("ro.hardware.bbk"))  && line.contains("==")) {
                    LogUtil.d(TAG, "line: " + line);
                    if (line.contains(ciphertext)) {
                        isUpdateFile = true;
                        break;
                    }
                }
            }
            in.close();
            br.close();
            zf.close();
        } catch (Exception e) {
            LogUtil.d(TAG, "AssertZipFile: " + e.getMessage());
        }
        return isUpdateFile;
    }

    /**
     * Reads the first space-separated token of the capacity file. The limit is inclusive, so "15"
     * fails and "16" passes. If the read returns null, the check passes.
     */
    private boolean checkBattery() {                                
        String capacity_result = AppFeature.readFileByLine(BATTERY_CAPACITY);
        LogUtil.d(TAG, "checkBattery capacity: " + capacity_result);
        if (capacity_result != null){
        String [] temp = capacity_result.split(" ");
        int capacity = Integer.parseInt(temp[0]);
        LogUtil.d(TAG, "capacity_data:" + capacity);
            if(capacity <= 15){
                LogUtil.d(TAG, "showDialog: " + "UPDATE_SW_VOL_NOTENOUGH_ID");
                return false;
            }
        }
                                                                        return true;
    }

    /**
     * The dialog can never be dismissed by back or an outside touch; the flag only chooses between
     * an OK button for final messages and a spinner for progress.
     */
    private void showDialog(String message, boolean cancelable) {
        AlertDialog.Builder b = new AlertDialog.Builder(mContext,
                                                        AlertDialog.THEME_TRADITIONAL);
        b.setCancelable(false);
        if (cancelable) {
            b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
        } else {
            b.setView(new ProgressBar(mContext));
        }
        mAlertDialog = b.create();
        // TYPE_SYSTEM_ALERT shows the dialog as a system alert window above other apps, and
        // FLAG_KEEP_SCREEN_ON keeps the display awake through the long polling and checks.
        mAlertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        mAlertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mAlertDialog.setMessage(message);
        mAlertDialog.show();
    }

    /**
     * Called from the worker thread. what 0 carries the text, and arg1 1 marks a final message
     * that swaps the progress dialog for one with an OK button.
     */
    void setDialogMessgae(String msg, boolean done) {
        Message message = new Message();
        message.what = 0;
        message.arg1 = done ? 1 : 0;
        message.obj = msg;
        mHandler.sendMessage(message);
    }

    /**
     * what 1 makes the handler show msg as a long toast.
     */
    void toastShowMessage(String msg) {
        Message message = new Message();
        message.what = 1;
        message.obj = msg;
        mHandler.sendMessage(message);
    }

    /**
     * Built with the no-argument Handler constructor inside a field initializer, so it runs on the
     * Looper of the thread that constructs OtgUpdate, and every dialog change happens there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                // A final message cancels the current dialog and opens a new one that mAlertDialog
                // then points to, so any later progress message updates that new dialog.
                if (msg.arg1 == 1) {
                    mAlertDialog.cancel();
                    showDialog("" + msg.obj, true);
                } else {
                    mAlertDialog.setMessage("" + msg.obj);
                }
                break;
            case 1:
                Toast.makeText(mContext, "" + msg.obj, Toast.LENGTH_LONG).show();
                break;
            }
        }
    };
}
