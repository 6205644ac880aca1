/*
 * Runs a one-shot engineering update flow when the activity starts. A worker thread checks battery
 * level, then scans external, USB and internal storage for a matching full package plus apps.zip
 * and an optional vgc_ zip. It verifies their signatures, asks a helper to back up data, removes
 * secondary users and hands the package to RecoverySystem.installPackage. The worker never touches
 * views directly: it posts messages through setDialogMessgae to MyHandler on the main thread,
 * which updates or replaces the single mAlertDialog. checkInstallPack fills appList,
 * updateFileList and vgcPackageList, and later steps read them, so scanning must finish first.
 */
package com.cymerio.engineermode.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.UserInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RecoverySystem;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.os.UserManager;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class SystemUpdateEngineer extends Activity {

    private static final String TAG = "SystemUpdateEngineer";

    /**
     * Filled only by isExistUpdateFull, with absolute paths of found update-full.zip and apps.zip
     * files, each mapped to UPDATE_FULL_ZIP_MULTIPLE; being static, entries accumulate across
     * calls and nothing here removes them.
     */
    public static HashMap<String, Integer> mSysUpdateZipMap = new HashMap<String, Integer>();

    /** No update-full file exist */
    public static final int UPDATE_FULL_ZIP_NOT_EXIST = 0;

    /** One update-full file exist */
    public static final int UPDATE_FULL_ZIP_ONE = 1;
    
    /** Two or more update-full file exist */
    public static final int UPDATE_FULL_ZIP_MULTIPLE = 2;

    /** Unknown error */
    public static final int UPDATE_FULL_ZIP_UNKNOWN_ERROR = 3;
    
    /**
     * Read by checkBattery; only the first space-separated token of the value is parsed as a
     * percentage.
     */
    private static final String BATTERY_CAPACITY = "/sys/class/power_supply/battery/capacity";

    /**
     * Each root that passes checkInstallPack adds one file to both lists, so their sizes stay
     * equal; a size above one means packages were found on more than one storage root.
     */
    List<File> appList = null;
    List<File> updateFileList = null;
    /**
     * Two system properties joined by "_", each defaulting to "xxx"; a vgc_ zip is accepted only
     * if its name contains this whole string.
     */
    private final String VGC_TAG = SystemProperties.get("ro.vgc.cust.name","xxx") + "_" + SystemProperties.get("ro.vivo.system.hardware.version","xxx");
    /**
     * Holds a single file despite its name; it is not reset between storage roots, so a second
     * matching vgc_ zip on any later root also yields -3.
     */
    private File vgcPackageList = null;

    private Context mContext = null;
    private Thread mUpdateThread = null;
    private AlertDialog mAlertDialog = null;
    /**
     * Replaced by the "update_reason" extra; "engineermode_AT" (any case) selects the AT mode
     * suffix in updateEntry.
     */
    private String updateReason = "engineermode_apk";
    /**
     * Switched to "target_foreign" by backupTfData when the package name contains "F_EX", and
     * never switched back for this instance.
     */
    private String targetRegion = "target_domestic";
    /**
     * Defaults to "N" when the property is unset; may be replaced by the "AT_target_oem" extra.
     */
    private String targetOem =SystemUtil.getSystemProperty("ro.product.customize.bbk", "N");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        updateFileList = new ArrayList<File>();
        appList =new ArrayList<File>();
        // Created on the main thread before update() starts the worker, so the no-argument Handler
        // binds to the main looper and the worker's first posted message has a receiver.
        mHandler = new MyHandler();
        String reason = getIntent().getStringExtra("update_reason");
        if (reason != null && !reason.equals("")) {
            updateReason = reason;
        }
        String at_oem = getIntent().getStringExtra("AT_target_oem");
        if (at_oem != null && !at_oem.equals("")) {
            // targetOem is appended into the command string sent by backupTfData, so only letters,
            // digits, "_", "." and "-" are accepted; e.g. "PD12_A" is used, while "a b" is logged
            // and the property value is kept.
            if (at_oem.matches("[A-Za-z0-9_.-]+")) {
                targetOem = at_oem;
            } else {
                LogUtil.d(TAG, "ignore AT_target_oem: " + at_oem);
            }
        }

        LogUtil.d(TAG, "updateReason = " + updateReason
                + "; targetOem = " + targetOem);
        // Wake the screen and disable the keyguard so the progress dialog is visible while the
        // update runs unattended.
        ScreenManagerUtil.wakeup(mContext);
        ScreenManagerUtil.disableKeyguard(mContext, false);
        update();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void update() {
        // The progress dialog must exist before the worker starts, because MyHandler case 0 calls
        // setMessage on mAlertDialog.
        showDialog("Wait...", false);

        mUpdateThread = new Thread(mRunnnable);
        mUpdateThread.start();
    }

    private Handler mHandler = null;

    /**
     * Body of mUpdateThread; a battery at or below the threshold ends the flow with a final
     * message, otherwise it pauses 500 ms and runs updateEntry on this same background thread.
     */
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
        // Scans the three roots in a fixed order; -2 or -3 from any root aborts at once with a
        // final message, while -1 just moves on to the next root. Exactly one package pair is
        // required to continue; then it verifies, backs up, resets a setting, removes users and
        // installs.
        LogUtil.d(TAG, "updateEntry");
        String path = StorageManagerHandler.getExternalStorageDirectory(mContext);
        if (path != null) {
            File externalPath = new File(path);
            int retExternal = checkInstallPack(externalPath);
            LogUtil.d(TAG, "retExternal:" + retExternal);
            if (retExternal == -2) {
                setDialogMessgae(mContext.getString(R.string.update_file_quantity_error), true);
                return;
            } else if(retExternal == -3){
                setDialogMessgae(mContext.getString(R.string.update_file_vgc_multiple), true);
                return;
            }
        }

        path = StorageManagerHandler.getUsbStorageDirectory(mContext);
        if (path != null) {
            File usbPath = new File(path);
            int retUsb = checkInstallPack(usbPath);
            LogUtil.d(TAG, "retUsb:" + retUsb);
            if (retUsb == -2) {
                setDialogMessgae(mContext.getString(R.string.update_file_quantity_error), true);
                return;
            } else if(retUsb == -3){
                setDialogMessgae(mContext.getString(R.string.update_file_vgc_multiple), true);
                return;
            }
        }

        path = StorageManagerHandler.getInternalStorageDirectory(mContext);
        if (path != null) {
            File internalPath = new File(path);
            int retInternal = checkInstallPack(internalPath);
            LogUtil.d(TAG, "retInternal:" + retInternal);
            if (retInternal == -2) {
                setDialogMessgae(mContext.getString(R.string.update_file_quantity_error), true);
                return;
            } else if(retInternal == -3){
                setDialogMessgae(mContext.getString(R.string.update_file_vgc_multiple), true);
                return;
            }
        }

        for(File f:appList){
            LogUtil.d(TAG, "appList:" + f.getAbsolutePath());
        }
        for(File f:updateFileList){
            LogUtil.d(TAG, "updateFileList:" + f.getAbsolutePath());
        }

        if (updateFileList.size() == 0) {
            setDialogMessgae(mContext.getString(R.string.sd_not_exist), true);
            return;
        } else if (updateFileList.size() > 1) {
            // more than one package found: ask whether to delete them
            Message msg = new Message();
            // Code 2 makes MyHandler cancel the progress dialog and show showDeleteDialog.
            msg.what = 2;
            mHandler.sendMessage(msg);
            return;
        }

        // verifyUpdateFile has already posted its own final error message, so nothing more is
        // shown here.
        if (!verifyUpdateFile()) {
            return;
        }
        if (!backupTfData()) {
            setDialogMessgae(mContext.getString(R.string.backup_tfdata_error_note), true);
            return;
        }

        // When this property is "1", the flow halts after verification and backup without a final
        // message, leaving the progress dialog showing the backup text.
        if ("1".equalsIgnoreCase(SystemUtil
                .getSystemProperty("persist.sys.vivo_em_debug_update_engineer",
                        "0"))) {
            LogUtil.d(TAG, "stop to debug...");
            return;
        }

        try {
            // Clears a persisted bsptest_volume value before install, writing only when it is not
            // already 0.
            if (PropertiesUtil.getLastInstance().readInt("bsptest_volume", 0) != 0) {
                PropertiesUtil.getLastInstance().writeInt("bsptest_volume", 0);
            }
            File mUpdateFile;
            // The mode is appended as a path segment to the package path, e.g.
            // ".../update-full.zip/mode=update_engineermode_app", and that combined File is what
            // installPackage receives.
            if (updateReason.equalsIgnoreCase("engineermode_AT")) {
                mUpdateFile = new File(updateFileList.get(0)
                        + "/mode=update_engineermode_AT");
            } else {
                mUpdateFile = new File(updateFileList.get(0)
                        + "/mode=update_engineermode_app");
            }

            LogUtil.d(TAG, "mUpdateFile:" + mUpdateFile);
            // Secondary users are removed before install; failures there are swallowed so the
            // install still proceeds.
            recycleAlluser();
            RecoverySystem.installPackage(mContext, mUpdateFile);
        } catch (Exception e) {
            // Any failure from the setting reset, user removal or installPackage ends the flow
            // with the exception text as a final message.
            LogUtil.d(TAG, "installPackageException", e);
            setDialogMessgae("installPackage failed: " + e, true);
        }
    }

    private boolean backupTfData() {
        // Sends a command through AppFeature.sendMessage, e.g. "update_sw_cmd backup_tf_data
        // target_domestic N" for a package without "F_EX"; only an exact "ok" reply counts as
        // success, and a null reply fails.
        setDialogMessgae(mContext.getString(R.string.backuping_tfdata), false);
        String command = "update_sw_cmd backup_tf_data";
        // get(0) relies on updateEntry having confirmed exactly one entry.
        if (updateFileList.get(0).getName().contains("F_EX")) {
            targetRegion = "target_foreign";
        }
        String result = AppFeature.sendMessage(command + " " + targetRegion
                + " " + targetOem);
        if ("ok".equals(result)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 
     * @param mContext
     * @return @see
     * @ UPDATE_FULL_ZIP_NOT_EXIST
     * @ UPDATE_FULL_ZIP_ONE
     * @ UPDATE_FULL_ZIP_MULTIPLE
     * @ UPDATE_FULL_ZIP_UNKNOWN_ERROR
     */
    public static int isExistUpdateFull(Context mContext) {
        // Standalone probe that needs no activity instance. It counts files ending in
        // "update-full.zip" across the three roots without opening them and without requiring
        // apps.zip. A second match anywhere returns UPDATE_FULL_ZIP_MULTIPLE. A root whose listing
        // is null returns UPDATE_FULL_ZIP_NOT_EXIST at once and skips later roots, even after an
        // earlier match. Reaching the last root decides between ONE and NOT_EXIST.
        File updateFile = null;
        String[] dirs = new String[]{null, null, null};
        dirs[0] = StorageManagerHandler.getExternalStorageDirectory(mContext);
        dirs[1] = StorageManagerHandler.getUsbStorageDirectory(mContext);
        dirs[2] = StorageManagerHandler.getInternalStorageDirectory(mContext);

        for (int i=0; i<=2; i++) {
            if (dirs[i] != null) {
                LogUtil.d(TAG, "isExistUpdateFull... check path = " + dirs[i]);
                File pathFile = new File(dirs[i]);
                File[] filelist = pathFile.listFiles();
                if (filelist == null) {
                    LogUtil.d(TAG, "filelist == null");
                    return UPDATE_FULL_ZIP_NOT_EXIST;
                }
                    
                for (File subFile : filelist) {
                    String subPath = subFile.getName();
                    if (subPath.endsWith("update-full.zip")) {
                        if (updateFile != null) {
                            LogUtil.d(TAG, "error : find one more update-full.zip");
                            return UPDATE_FULL_ZIP_MULTIPLE;
                        }
                        
                        updateFile = subFile;
                        mSysUpdateZipMap.put(subFile.getAbsolutePath(), UPDATE_FULL_ZIP_MULTIPLE);
                        LogUtil.d(TAG, "find update_full: " + subFile.getAbsolutePath());
                    } else if (subPath.equals("apps.zip")) {
                        mSysUpdateZipMap.put(subFile.getAbsolutePath(), UPDATE_FULL_ZIP_MULTIPLE);
                        LogUtil.d(TAG, "find apps_file: " + subFile.getAbsolutePath());
                    }
                }
            }
            if (i == 2) {
                if (updateFile == null) {
                    return UPDATE_FULL_ZIP_NOT_EXIST;
                } else {
                    return UPDATE_FULL_ZIP_ONE;
                }
            }
        }
        return UPDATE_FULL_ZIP_UNKNOWN_ERROR;
    }

    /** -1：未找到升级包，-2:升级包存在多个，-3:vgc包存在多个，0为找到OK.
     * @param rootDir 父目录
     * @return -1：未找到升级包，-2:升级包存在多个，-3:vgc包存在多个，0为找到OK.
     */
    private int checkInstallPack(File rootDir) {
        // Returns -1 for a null or unlistable root, -2 for a second full package in the same root,
        // -3 for a second vgc_ match, and 0 only when both apps.zip and one full package are
        // present. Only in the 0 case does it add the pair to appList and updateFileList. A vgc_
        // match is kept in vgcPackageList even when the root then returns -1.
        LogUtil.d(TAG,"checkInstallPack");
        File appfile = null;
        File fullfile = null;
        if(rootDir==null){
            return -1;
        }
        File[] filelist = rootDir.listFiles();
        if(filelist==null){
            return -1;
        }

        for(int i=0;i<filelist.length;i++){
            String path = filelist[i].getName();
            LogUtil.d(TAG,"path="+path);
            // A candidate is a name ending "update-full.zip", or any ".zip" whose name contains
            // "patch" or "from", e.g. "x_from_y.zip". Because of short-circuit &&, AssertZipFile
            // opens only name-matched files, and a candidate whose updater-script lacks this
            // device's hardware version is skipped rather than counted.
            if((path.endsWith("update-full.zip")||(path.endsWith(".zip")&& (path.contains("patch")||path.contains("from"))))
                    &&AssertZipFile(filelist[i].getPath())){
                if(fullfile!=null){
                    LogUtil.d(TAG,"error : find one more update-full.zip");
                    return -2;
                }
                fullfile = filelist[i];
                LogUtil.d(TAG,"filelist["+i+"]="+filelist[i].getAbsolutePath());
            }
            else if (path.equals("apps.zip")) {
                // apps.zip matches by exact name; since a directory listing cannot repeat a name,
                // at most one is found per root.
                appfile = filelist[i];
            }
            else if (path.startsWith("vgc_") && path.endsWith(".zip")){
                // decide update cloud package by TAG
                if(path.contains(VGC_TAG)){
                    if(vgcPackageList != null){
                        LogUtil.d(TAG,"error : find one more vgc package: VGC_TAG = " + VGC_TAG);
                        return -3;
                    }
                    vgcPackageList = filelist[i];
                }
            }
        }

        // A root with only one of the two files contributes nothing and reports -1, the same as an
        // empty root.
        if(appfile!=null&&fullfile!=null){
            appList.add(appfile);
            updateFileList.add(fullfile);
        }else{
            return -1;
        }
        return 0;
    }

    /******************
     * deal jar check***********************************/
    public static boolean verifyJarFile(File file) throws Exception,
            ShaCheckException {
        // Checks the package signature with RecoverySystem.verifyPackage, passing no progress
        // listener and no explicit certificate file. GeneralSecurityException and IOException are
        // turned into ShaCheckException naming the path; other exceptions propagate unchanged, and
        // success returns true.
        LogUtil.d(TAG, "verifyJarFile: " + file.getPath());
        try {
            RecoverySystem.verifyPackage(file, null, null);
        } catch (GeneralSecurityException e1) {
            LogUtil.e(TAG,
                    "verifyJarFile: GeneralSecurityException [" + e1.toString()
                            + "]");
            throw new ShaCheckException("GeneralSecurityException for ["
                    + file.getPath() + "]");
        } catch (IOException e2) {
            LogUtil.e(TAG, "verifyJarFile: IOException [" + e2.toString() + "]");
            throw new ShaCheckException("IOException for [" + file.getPath()
                    + "]");
        }
        return true;
    }

    private boolean verifyUpdateFile() {
        // Uses RecoverySystem signature checking when the system otacerts.zip contains the named
        // certificate entry, and Sha.checkJarFile otherwise. It checks apps.zip, then the full
        // package, then the vgc_ zip if one was found. fileName tracks the file being checked so
        // that any failure message names it; it starts as "otacerts.zip", so a failure to open
        // that archive is reported under that name.
        String fileName = null;
        boolean verifyJarFileEnabled = false;

        try {
            fileName = "otacerts.zip";
            ZipFile sepreateZipFile = new ZipFile(new File(
                    "/system/etc/security/otacerts.zip"));
            ZipEntry entry = sepreateZipFile.getEntry("vivo_ota.x509.pem");
            if (null != entry) {
                verifyJarFileEnabled = true;
            }
            sepreateZipFile.close();
            LogUtil.d(TAG, "verifyJarFileEnabled = [" + verifyJarFileEnabled + "]");

            File zipFile = appList.get(0);
            fileName = zipFile.getName();
            setDialogMessgae(mContext.getString(R.string.update_check_file)+fileName, false);
            if (verifyJarFileEnabled) {
                verifyJarFile(zipFile);
            } else {
                Sha.checkJarFile(zipFile.getPath());
            }
            zipFile = updateFileList.get(0);
            fileName = zipFile.getName();
            setDialogMessgae(mContext.getString(R.string.update_check_file)+fileName, false);
            if (verifyJarFileEnabled) {
                verifyJarFile(zipFile);
            } else {
                Sha.checkJarFile(zipFile.getPath());
            }
            if(vgcPackageList != null){
                zipFile = vgcPackageList;
                fileName = zipFile.getName();
                setDialogMessgae(mContext.getString(R.string.update_check_file)+fileName, false);
                if (verifyJarFileEnabled) {
                    verifyJarFile(zipFile);
                } else {
                    Sha.checkJarFile(zipFile.getPath());
                }
            }
            // Every path that fails posts a final message and returns false, so callers only need
            // to stop.
            setDialogMessgae(mContext.getString(R.string.update_check_succes), false);
            return true;
        } catch (ShaCheckException e) {
            setDialogMessgae(fileName
                    + mContext.getString(R.string.update_check_error), true);
            e.printStackTrace();
            return false;
        } catch (ZipException e) {
            setDialogMessgae(fileName
                    + mContext.getString(R.string.update_check_error), true);
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            setDialogMessgae(fileName
                    + mContext.getString(R.string.update_check_error), true);
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            setDialogMessgae(fileName
                    + mContext.getString(R.string.update_check_error), true);
            e.printStackTrace();
            return false;
        }
    }

    /***********
     * deal original assert*******************************************/

    /**
     * Checks whether the updater-script of the package asserts this device's hardware version.
     */
    public boolean AssertZipFile(String updatefile) {
        ZipFile zipFile = null;
        InputStream in = null;
        BufferedReader br = null;
        String line;
        // Scans the package's updater-script line by line. A line counts only if it names either
        // hardware property and contains "=="; the first such line that also contains this
        // device's hardware version as a substring returns true. A missing script posts a final
        // "illegal file" message, replacing the progress dialog, and returns false. Any exception,
        // or reaching the end without a match, also returns false.
        String hardwareName = AppFeature.getHardwareVersion();

        try {
            zipFile = new ZipFile(new File(updatefile));
            ZipEntry entry = zipFile.getEntry("META-INF/com/google/android/updater-script");
            if (entry == null) {
                LogUtil.e(TAG, "Error: not found " + "META-INF/com/google/android/updater-script" + " in " + updatefile);
                setDialogMessgae(mContext.getString(R.string.update_file_illegal) + updatefile, true);
                return false;
            }
            in = zipFile.getInputStream(entry);
            br = new BufferedReader(new InputStreamReader(in));
            while ((line = br.readLine()) != null) {
                if (line.contains("ro.vivo.hardware.version") || line.contains("ro.hardware.bbk")) {
                    if(line.contains("==")) {
                        LogUtil.d(TAG, "line: " + line);
                        if (line.contains(hardwareName)) {
                            return true;
                        }
                    }
                }
            }

        } catch (Exception e) {
            LogUtil.e(TAG, "AssertZipFile: " + e.getMessage());

            return false;
        } finally {
            // close stream quietly even when exception occurs
            AppFeature.closeQuietly(in);
            AppFeature.closeQuietly(br);
            AppFeature.closeQuietly(zipFile);
        }
        return false;
    }

    private boolean checkBattery() {
        // A null read (file absent) passes the check. Otherwise the first token is parsed, and 15
        // or below fails, e.g. "15" fails and "16" passes. A non-numeric token makes parseInt
        // throw, and that exception is not caught here.
        String capacity = AppFeature.readFileByLine(BATTERY_CAPACITY);
        LogUtil.d(TAG, "checkBattery capacity: " + capacity);
        if (capacity != null) {
            int capacity_data = Integer.parseInt(capacity.split(" ")[0]);
            LogUtil.d(TAG, "capacity_data:" + capacity_data);
            if (capacity_data <= 15) {
                LogUtil.d(TAG, "showDialog: UPDATE_SW_VOL_NOTENOUGH_ID");
                return false;
            }
        }
        return true;
    }

    private void showDialog(String message, boolean isLastMessage) {

        // Builds a new non-cancelable dialog each call and overwrites mAlertDialog, so the caller
        // must cancel the previous one, as MyHandler case 0 does. A final message gets an OK
        // button, otherwise a spinner. The system-alert window type and keep-screen-on flag keep
        // it visible during the unattended run.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext,
                AlertDialog.THEME_TRADITIONAL);
        builder.setCancelable(false);

        if (isLastMessage) {
            builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        } else {
            builder.setView(new ProgressBar(mContext));
        }
        mAlertDialog = builder.create();
        mAlertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        mAlertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mAlertDialog.setMessage(message);
        mAlertDialog.show();
    }

    void setDialogMessgae(String message, boolean isLastMessage) {
        // Safe to call from the worker thread because it only posts code 0, with arg1 1 for a
        // final message. A final message replaces the spinner dialog with an OK dialog; any later
        // non-final message only changes that OK dialog's text.
        Message msg = new Message();
        msg.what = 0;
        msg.arg1 = isLastMessage ? 1 : 0;
        msg.obj = message;
        mHandler.sendMessage(msg);
    }

    void toastShowMessage(String message) {
        // Code 1 makes MyHandler show a long toast with the message text.
        Message msg = new Message();
        msg.what = 1;
        msg.obj = message;

        mHandler.sendMessage(msg);
    }

    private class MyHandler extends Handler {
        public MyHandler() {
            super();
        }

        public MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            // Code 0 updates or replaces the dialog, code 1 shows a toast, and code 2 swaps the
            // progress dialog for the delete prompt; other codes are ignored.
            switch (msg.what) {
            case 0:
                if (msg.arg1 == 1) {
                    mAlertDialog.cancel();
                    showDialog("" + msg.obj, true);
                } else {
                    mAlertDialog.setMessage("" + msg.obj);
                }
                
                break;
            case 1:
                Toast.makeText(mContext, "" + msg.obj,Toast.LENGTH_LONG).show();
                
                break;
            case 2:
                mAlertDialog.cancel();
                showDeleteDialog();
                
                break;
            default:
                break;
            }
        }
    }

    private void showDeleteDialog() {
        // Shown when packages were found on more than one root. OK deletes every listed full
        // package and apps.zip, but not the vgc_ zip, and leaves both lists unchanged; both
        // buttons only dismiss the prompt. No further update step follows, and unlike showDialog
        // this dialog keeps the builder's default cancelability.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.ts_tips);
        builder.setMessage(R.string.update_message);

        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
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
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        mAlertDialog.dismiss();
                    }
                });

        mAlertDialog = builder.create();
        mAlertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        mAlertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mAlertDialog.show();
    }

    private void recycleAlluser() {
        try {
            // Removes every user whose id differs from UserHandle.USER_OWNER; any exception is
            // printed and ignored, so installation continues with whatever users remain.
            UserManager um = (UserManager) mContext.getSystemService(Context.USER_SERVICE);
            List<UserInfo> list = um.getUsers();
            for (UserInfo user : list) {
                if (user.id == UserHandle.USER_OWNER) {
                } else {
                    LogUtil.d(TAG, "removeUser:" + user.id);
                    um.removeUser(user.id);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
