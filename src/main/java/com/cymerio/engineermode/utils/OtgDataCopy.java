/*
 * Copies the files and directories listed in a config file at the root of USB (OTG) storage onto
 * internal storage, then checks the copy with SHA-256 hashes. confirmDialog asks the user, shows a
 * progress dialog and starts copy() on a new thread. copy() finds the mounted OTG path, parses and
 * checks the OTG config, deletes the entries named in the internal storage's own config, copies
 * each entry, then compares the hashes taken while copying with hashes recomputed from the copies.
 * The worker never touches views itself: it posts text to mHandler through setDialogMessgae, which
 * updates or replaces the dialog on the handler's thread.
 */
package com.cymerio.engineermode.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.cymerio.engineermode.R;
import com.cymerio.engineermode.socketcommand.OtgUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * How to copy data from OTG to main storage.
 *
 */
public class OtgDataCopy {
    private static final String TAG = "OtgDataCopy";
    private Context mContext = null;
    private AlertDialog mAlertDialog = null;
    private static final int TYPE_DIR = 1;
    private static final int TYPE_FILE = 2;

    private List<String> mCapFileList = new ArrayList<String>();
    /**
     * Hashes recorded by copyFile for each file read from OTG, keyed by the path relative to
     * mOtgPath; filled during copyOtg2Sdcard.
     */
    List<TfdataHash> mOtglistHash = new ArrayList<TfdataHash>();;
    /**
     * Hashes recomputed by getSdcardHash from the copies, keyed by the path relative to mScardpath
     * so that keys match those in mOtglistHash.
     */
    List<TfdataHash> mSdcardlistHash = new ArrayList<TfdataHash>();;

    /**
     * Runs copy() off the dialog's thread, because copy() sleeps and does file I/O.
     */
    private Runnable mRunnnable = new Runnable() {
        public void run() {
            copy();
        }
    };

    /**
     * Bound to the looper of the thread that creates this object. For message what 0, obj carries
     * the dialog text: arg1 1 replaces the progress dialog with a new one that has an OK button (a
     * final result), and arg1 0 only changes the text of the current dialog. For what 1, obj is
     * shown as a long toast.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch(msg.what) {
                case 0:
                if (msg.arg1 == 1) {
                    // mAlertDialog is set by showDialog in confirmDialog before the worker starts,
                    // so it exists by the time any message arrives.
                    mAlertDialog.cancel();
                    showDialog(""+msg.obj, true);
                }
                else {
                    mAlertDialog.setMessage(""+msg.obj);
                }
                break;
                case 1:
                Toast.makeText(mContext, ""+msg.obj, Toast.LENGTH_LONG).show();
                break;
            }
        }
    };

    private String mOtgPath;
    private String mScardpath;
    public OtgDataCopy(Context context) {
        mContext = context;
    }

    /**
     * On OK, the progress dialog is shown before the thread starts, so the handler always has a
     * dialog to update or cancel.
     */
    public void confirmDialog() {
        new AlertDialog.Builder(mContext)
            .setTitle(R.string.otg_data_copy)
            .setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showDialog(mContext.getString(R.string.otg_storage_check), false);
                        new Thread(mRunnnable).start();
                    }
                })
            .setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
            .show();
    }

    public void copy() {
        mOtgPath = getOtgPatch();
        if (mOtgPath == null) {
            setDialogMessgae(mContext.getString(R.string.otg_not_found), true);
            return;
        }
        // parseConfigFile returns null when the OTG has no config or reading it fails. An empty
        // list passes through: nothing is checked, deleted or copied, both hash lists stay empty
        // and the run reports success.
        List<Tfdata> mListOtg = parseConfigFile(mOtgPath);
        if (mListOtg == null) {
            setDialogMessgae(mContext.getString(R.string.otg_data_not_found), true);
            return;
        }
        // Every listed entry must exist on OTG with the declared kind, and each listed directory
        // must be non-empty, before anything on internal storage is removed.
        if (false == checkData(mListOtg, mOtgPath)) {
            setDialogMessgae(mContext.getString(R.string.otg_data_error), true);
            return;
        }

        // mScardpath must be set before the copy and hash steps, which build destination paths
        // from it and strip it from paths as a prefix.
        mScardpath = StorageManagerHandler.getInternalStorageDirectory(mContext);
        setDialogMessgae(mContext.getString(R.string.otg_data_delete), false);
        // The config on internal storage, if present, lists the entries to delete before copying.
        // When it is absent nothing is deleted, and copied files overwrite existing ones in place.
        List<Tfdata> mListSdcard = parseConfigFile(mScardpath);
        if (mListSdcard != null) {
            if (false == deleteData(mListSdcard, mScardpath)) {
                setDialogMessgae(mContext.getString(R.string.otg_data_delete_error), true);
                return;
            }
        }

        setDialogMessgae(mContext.getString(R.string.otg_data_copy_phone), false);
        if (false == copyOtg2Sdcard(mListOtg)) {
            setDialogMessgae(mContext.getString(R.string.otg_data_fail), true);
            return;
        }

        setDialogMessgae(mContext.getString(R.string.otg_data_copy_check), false);
        // If hashing throws partway through, mSdcardlistHash is left short, and the size check
        // below reports failure.
        getSdcardHash(mListOtg, mScardpath);
        boolean checkhash = true;
        // Entries are compared by position after both lists are sorted by path, since the two
        // file systems may list directory entries in different orders. The lists must be the
        // same size.
        Comparator<TfdataHash> byPath = new Comparator<TfdataHash>() {
            public int compare(TfdataHash a, TfdataHash b) {
                return a.mPath.compareTo(b.mPath);
            }
        };
        Collections.sort(mOtglistHash, byPath);
        Collections.sort(mSdcardlistHash, byPath);
        if (mOtglistHash.size() != mSdcardlistHash.size()) {
            setDialogMessgae(mContext.getString(R.string.otg_data_fail), true);
            checkhash = false;
        }
        // Example: OTG hashes [/a.txt:x, /d/b:y] against copy hashes [/a.txt:x, /d/b:z] differ at
        // index 1, so the failure message is posted and both lists are logged.
        for (int ii=0;checkhash && ii<mOtglistHash.size(); ii++) {
            if (!mOtglistHash.get(ii).mPath.equals(mSdcardlistHash.get(ii).mPath)
                || !mOtglistHash.get(ii).mHash.equals(mSdcardlistHash.get(ii).mHash)) {
                setDialogMessgae(mContext.getString(R.string.otg_data_fail), true);
                LogUtil.d(TAG, "otghash: "+mOtglistHash.toString());
                LogUtil.d(TAG, "mSdcardHash: "+mSdcardlistHash.toString());
                checkhash = false;
                break;
            }
        }
        mOtglistHash.clear();
        mOtglistHash=null;
        mSdcardlistHash.clear();
        mSdcardlistHash=null;
        // Only a run with every pair matching posts success; each failure path has already posted
        // its own final message.
        if (checkhash) {
            setDialogMessgae(mContext.getString(R.string.otg_data_success), true);
        }
    }

    /**
     * Walks the same config entries under dir: a directory is hashed recursively through
     * getDirHash and a file directly. Each path is stored relative to mScardpath, e.g. root
     * /storage/x and file /storage/x/data/t.txt give /data/t.txt, the same key copyFile builds on
     * the OTG side. Returns false at the first exception.
     */
    public boolean getSdcardHash(List<Tfdata> list, String dir) {
        try {
            mSdcardlistHash.clear();
            for (Tfdata data: list) {
                File file = new File(dir+"/"+data.mPath);
                if (file.isDirectory()) {
                    getDirHash(file);
                }
                else {
                    String hash = Sha.EncodeHash(file.getPath());
                    mSdcardlistHash.add(new TfdataHash(file.getPath().substring(
                        mScardpath.length()), hash));
                }
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Recursive part of getSdcardHash. A directory whose listing is null adds nothing.
     */
    public void getDirHash(File dir) throws Exception {
        File[] filelist = dir.listFiles();
        if (filelist == null) return;
        for (File file : filelist) {
            if (file.isDirectory()) {
                getDirHash(file);
            } else {
                String hash = Sha.EncodeHash(file.getPath());
                mSdcardlistHash.add(new TfdataHash(file.getPath().substring(
                    mScardpath.length()), hash));
            }
        }
    }

    /**
     * Copies each entry from mOtgPath to the same relative path under mScardpath and stops at the
     * first failure. Every file copied also appends its source hash to mOtglistHash.
     */
    boolean copyOtg2Sdcard(List<Tfdata> list) {
        mOtglistHash.clear();
        for (Tfdata data: list) {
            // Rejects entries such as ../x that resolve outside internal storage. parseConfigFile
            // only checked paths against the OTG root, and the two roots differ.
            if (!isInsideDir(mScardpath, data.mPath)) {
                LogUtil.d(TAG, "invalid path: "+data.mPath);
                return false;
            }
            File file = new File(mOtgPath+"/"+data.mPath);
            if (file.isDirectory()) {
                // the current sub-dir is OTG dir.
                boolean ret = copyFolder(file.getPath(), mScardpath+"/"+data.mPath);
                if (!ret) {
                    LogUtil.d(TAG, "delete file fail: "+file.getPath());
                    return false;
                }
            }
            else {
                // Parent directories of a nested entry such as data/test.txt must exist before
                // FileOutputStream can create the file. If a parent cannot be made, copyFile then
                // fails and ends the run.
                checkDirPatch(mScardpath+"/"+data.mPath);
                boolean ret = copyFile(file.getPath(), mScardpath+"/"+data.mPath);
                if (!ret) {
                    LogUtil.d(TAG, "delete file fail: "+file.getPath());
                    return false;
                }
            }
        }
        return true;
    }

    // to check if the dst dir is exist.
    boolean checkDirPatch(String path) {
        try {
            // Creates each parent of path one prefix at a time, skipping the last part. Example:
            // /s/data/t.txt splits into "", s, data, t.txt and builds "/", "//s", "//s/data";
            // java.io.File collapses the doubled slash.
            String[] dirs = path.split("/");
            // A path without any '/' has no parent to create.
            if (dirs==null || dirs.length<2) return true;
            String dir = "";
            for (int d=0;d<dirs.length-1;d++) {
                dir+="/"+dirs[d];
                File desDir = new File(dir);
                if (!desDir.exists()) {
                    boolean mkdir = desDir.mkdirs();
                    LogUtil.d(TAG, "mkdir: "+dir+" "+mkdir);
                    if (!mkdir) {
                        return false;
                    }
                }
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Copies in 4096-byte chunks and feeds the same bytes to a SHA-256 digest, so the source is
     * read only once. The hex digest is stored under src's path relative to mOtgPath; both callers
     * pass src under mOtgPath, which this substring needs. Any exception returns false.
     */
    public boolean copyFile(String src, String des) {
        LogUtil.d(TAG, "copyFile:"+src+" to "+des);
        try {
            InputStream inStream = new FileInputStream(src);
            FileOutputStream fs = new FileOutputStream(des);
            int byteread = 0;
            byte[] buffer = new byte[4096];
            String hash;
            MessageDigest mdInst = MessageDigest.getInstance("SHA-256");
            while ( (byteread = inStream.read(buffer)) != -1)  {
                fs.write(buffer, 0, byteread);
                mdInst.update(buffer, 0, byteread);
            }
            inStream.close();
            fs.flush();
            fs.close();
            hash = bytes2String(mdInst.digest());
            mOtglistHash.add(new TfdataHash(src.substring(mOtgPath.length()), hash));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Two lowercase hex digits per byte, e.g. bytes 0x0a and 0xff give "0aff", so a 32-byte
     * SHA-256 digest yields 64 characters. A null array gives an empty string.
     */
    private String bytes2String(byte[] data) {
        String str="";
        if (data != null) {
            for (byte d: data) {
                str+=String.format("%02x", d);

            }
        }
        return str;
    }

    /**
     * Recursively mirrors src into des. Files go through copyFile, so each one gets its hash
     * recorded. Entries that are neither directories nor regular files are skipped. A null listing
     * makes the loop throw inside the try, which returns false.
     */
    public boolean copyFolder(String src, String des) {
        LogUtil.d(TAG, "copyFolder:"+src+" to "+des);
        try {
            // make the dst dir first, even the src dir is emtpy on OTG.
            File desDir = new File(des);
            desDir.mkdirs();
            // to travel the src dir.
            File srcDir = new File(src);
            File[] filelist = srcDir.listFiles();
            for (File file: filelist) {
                if (file.isDirectory()) {
                    boolean ret = copyFolder(file.getPath(), des+"/"+file.getName());
                    if (!ret) {
                        LogUtil.d(TAG, "copy file fail: "+file.getPath());
                        return false;
                    }
                    continue;
                }
                if (file.isFile()) {
                    boolean ret = copyFile(file.getPath(), des+"/"+file.getName());
                    if (!ret) {
                        LogUtil.d(TAG, "copy file fail: "+file.getPath());
                        return false;
                    }
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // check the config and data struction.
    boolean checkData(List<Tfdata> list, String dir) {
        // An entry passes only if its kind on disk matches its config letter, a directory has at
        // least one child, and a file exists. The first mismatch returns false; e.g. "d photo"
        // fails when photo is a file or an empty directory.
        for (Tfdata data: list) {
            File file = new File(dir+"/"+data.mPath);
            if (file.isDirectory() != data.mDir) {
                return false;
            }
            if (data.mDir) {
                File[] filelist = file.listFiles();
                if (filelist==null || filelist.length<1) {
                    return false;
                }
            }
            else {
                if (!file.exists()) {
                    return false;
                }
            }
        }
        return true;
    }

    // delete the dir & file.
    boolean deleteFileDir(File dir) {
        // Deletes depth-first, children before the directory itself, because File.delete cannot
        // remove a non-empty directory. Stops at the first failed delete. A null listing returns
        // true without deleting dir.
        File[] filelist = dir.listFiles();
        if (filelist==null) return true;
        for (File file: filelist) {
            if (!file.isDirectory()) {
                if (!file.delete()) {
                    return false;
                }
                continue;
            }
            if (!deleteFileDir(file)) {
                return false;
            }
        }
        return dir.delete();
    }

    /**
     * An entry absent on internal storage is skipped rather than counted as a failure. Any failed
     * delete aborts and returns false.
     */
    boolean deleteData(List<Tfdata> list, String dir) {
        for (Tfdata data: list) {
            File file = new File(dir+"/"+data.mPath);
            if (!file.exists()) {
                LogUtil.d(TAG, "not exists: "+file.getPath());
                continue;
            }
            LogUtil.d(TAG, "delete file: "+file.getPath());
            if (file.isDirectory()) {
                if (!deleteFileDir(file)) {
                    LogUtil.d(TAG, "delete file fail: "+file.getPath());
                    return false;
                }
                continue;
            }
            if (!file.delete()) {
                LogUtil.d(TAG, "delete file fail: "+file.getPath());
                return false;
            }
        }
        return true;
    }

    /**
     * judge if the otg is exist, if the otg already mount, return the otg dir, or return null.
    */
    private String getOtgPatch() {
        // Calls OtgUtils.setOtgState(true) when getOtgState is false and waits one second. It then
        // polls StorageManagerHandler for a USB storage path once a second, for up to 20 tries,
        // and waits two more seconds after a path appears. It returns null after about 20 seconds
        // without one. Exceptions, including interrupted sleeps, are swallowed and count as a try.
        String file = null;
        LogUtil.i(TAG, "seach otg.");

        if (OtgUtils.getOtgState() == false) {
            LogUtil.i(TAG, "openOtg()");
            OtgUtils.setOtgState(true);
            try {
                Thread.sleep(1000);
            } catch (Exception ex) {
            }
        }

        int timeout = 20; // up to 20 attempts.
        while (timeout > 0) {
            try {
                file = StorageManagerHandler.getUsbStorageDirectory(mContext);
                if (file != null) {
                    Thread.sleep(2000);
                    return file;
                }
                Thread.sleep(1000);
            } catch (Exception ex) {
            }
            timeout --;
        }

        return file;
    }

    /* config file. 1 Byte "d" directory, "f" file. 2 Byte" "(blank), 3 Byte The right patch of the data.
     * e.g.  d photo, means the otg root dir have a "photo" dir.
     *              f data/test.txt, means the otg root dir have "data/test.txt"
     */
    private List<Tfdata> parseConfigFile(String file) {
        // Reads .clear_sdcard.cfg in the given root. A line needs more than 3 characters:
        // character 0 is the type, and everything from index 2 on is the path. So "f
        // data/test.txt" is a file and "d a" is skipped as too short. Other type letters and paths
        // that escape the root are dropped. Returns null if the file is missing or reading throws.
        try {
            LogUtil.d(TAG, "parseConfigFile:"+file);
            File cfgFile = new File(file+"/.clear_sdcard.cfg");
            LogUtil.d(TAG, "parseConfigFile:"+cfgFile.getPath());
            if (!cfgFile.exists()) {
                LogUtil.d(TAG, "not found:"+cfgFile.getPath());
                return null;
            }
            List<Tfdata> list = new ArrayList<Tfdata>();
            BufferedReader br = new BufferedReader(new FileReader(cfgFile));
            String line;
            while ((line = br.readLine())!= null) {
                LogUtil.d(TAG, "line"+line);
                if (line.length()<=3) continue;
                String type = line.substring(0,1);
                String path = line.substring(2);
                if (!isInsideDir(file, path)) {
                    LogUtil.d(TAG, "invalid path: "+path);
                    continue;
                }
                if (type.equalsIgnoreCase("d")) {
                    list.add(new Tfdata(path, true));
                }
                else if (type.equalsIgnoreCase("f")) {
                    list.add(new Tfdata(path, false));
                }
            }
            br.close();
            return list;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    private boolean isInsideDir(String base, String path) {
        try {
            // Both paths are resolved canonically (following .. and symlinks), and the target must
            // lie strictly below base. The appended separator keeps /sdcard2 from matching base
            // /sdcard, and "." resolves to base itself and fails. An IOException counts as
            // outside.
            String baseDir = new File(base).getCanonicalPath();
            String target = new File(base, path).getCanonicalPath();
            String prefix = baseDir.endsWith(File.separator) ? baseDir : baseDir + File.separator;
            return target.startsWith(prefix);
        } catch (IOException ex) {
            return false;
        }
    }

    void setDialogMessgae(String text, boolean withCancelButtion) {
        // Packs the text and the final-result flag into a what-0 message, so the handler does all
        // dialog work.
        Message msg = new Message();
        msg.what = 0;
        msg.arg1 = withCancelButtion ? 1 : 0;
        msg.obj = text;
        mHandler.sendMessage(msg);
    }

    private void showDialog(String message, boolean withCancelButtion) {
        // Builds a non-cancelable dialog: it has an OK button for a final result and a ProgressBar
        // otherwise. TYPE_SYSTEM_ALERT shows it as a system alert window, and FLAG_KEEP_SCREEN_ON
        // keeps the screen lit while it is up. The new dialog replaces mAlertDialog, which the
        // handler later updates or cancels.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext,
            AlertDialog.THEME_TRADITIONAL);
        builder.setCancelable(false);
        if (withCancelButtion) {
            builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        }
        else {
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
     * One config entry: the path relative to the storage root, and whether the config marked it as
     * a directory.
     */
    class Tfdata {
        String mPath;
        boolean mDir;
        public Tfdata(String path, boolean dir) {
            mPath = path;
            mDir = dir;
        }
    }

    /**
     * A file path relative to its storage root, starting with '/', and its hash string. toString
     * formats it for the mismatch log.
     */
    class TfdataHash {
        String mPath;
        String mHash;
        public TfdataHash(String path, String hash) {
            mPath = path;
            mHash = hash;
        }

        public String toString() {
            return mPath+":"+mHash;
        }
    }

}
