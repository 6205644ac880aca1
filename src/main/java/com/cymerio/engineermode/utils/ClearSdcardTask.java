/*
 * Wipes the internal shared storage on a background thread and then, when allowed, broadcasts a
 * factory-reset request. doInBackground first waits for logging to stop. It then builds
 * mReserveMap from the root's .clear_sdcard.cfg and .clear_sdcard.ini, plus a fixed .nomedia
 * entry. If neither parse cleared delFlag, it deletes the root's contents, other users' and
 * double-app storage, and two recovery files. onPostExecute then uses mMasterClear, mOemFlag, a
 * leftover apps.zip and a debug property to decide whether to send the reset broadcast. Call
 * setFlag before execute() so that both phases see its flags.
 */
package com.cymerio.engineermode.utils;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemProperties;
import android.os.UserManager;

import com.cymerio.engineermode.AppFeature;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;

public class ClearSdcardTask extends AsyncTask<Void, Void, Void> {
    private static final String TAG = "ClearSdcardTask";

    /**
     * Values stored in mReserveMap. deleteFiles only checks whether a key is present, so the type
     * itself does not change what is kept.
     */
    public static final int TYPE_DIR = 1;
    public static final int TYPE_FILE = 2;

    private Context mContext;
    /**
     * Cleared when either config file fails to parse or the ini has no usable section. While it is
     * false, doInBackground deletes nothing, but onPostExecute still runs its reset checks.
     */
    private boolean delFlag = true;

    /**
     * Keys are paths relative to the storage root, such as Download or Android/data/.nomedia, that
     * deleteFiles must leave in place.
     */
    private HashMap<String, Integer> mReserveMap = new HashMap<String, Integer>();

    private String mInternalStorageDirectory = null;

    /**
     * Length of the root's absolute path plus one for the separator. substring(mPosition) uses it
     * to turn a child path into the relative form used as a reserve key.
     */
    private int mPosition = -1;

    private boolean mIsLogOff = false;

    private boolean mOemFlag = false;//oem flag
    private boolean mMasterClear = true;//master clear flag

    public ClearSdcardTask(Context context) {
        mContext = context;
        // Resolved once here. Both config files, the deletion root and the root-protection check
        // in deleteFiles all use this path.
        mInternalStorageDirectory = StorageManagerHandler.getInternalStorageDirectory(mContext);
    }

    /**
     * mOemFlag keeps OEM, vgc and apps zip files during deletion and skips the leftover apps.zip
     * check. A masterClear of false stops onPostExecute before any reset broadcast.
     */
    public void setFlag(boolean oemFlag, boolean masterClear) {
        mOemFlag = oemFlag;
        mMasterClear = masterClear;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... params) {
        LogUtil.d(TAG, "doInBackground");
        //wait or timeout for stopping vivo log
        int retry = 20;
        while (retry > 0) {
            if (LogUtil.isVivoLogRunning()) {
                retry--;
                LogUtil.d(TAG, "vivo log is still running, retry: " + retry);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            } else {
                LogUtil.d(TAG, "vivo log is off now.");
                mIsLogOff = true;
                break;
            }
        }

        // parse clear_sdcard.cfg
        parseConfigFile();
        // Order matters here: when the ini has a usable section, its parse clears the entries the
        // .cfg parse added.
        parseIniFile();
        // keep the .nomedia file under Android/data/
        parseNomediaFile();
        //reset bsptest_volume to zero before master clear
        if (PropertiesUtil.getLastInstance().readInt("bsptest_volume", 0) != 0) {
            PropertiesUtil.getLastInstance().writeInt("bsptest_volume", 0);
        }

        if (delFlag) {
            //start to clear sdcard
            File rootFile = new File(mInternalStorageDirectory);


            // For a root of /storage/emulated/0 (19 characters), mPosition is 20, and
            // /storage/emulated/0/DCIM/a.jpg maps to the key DCIM/a.jpg.
            mPosition = rootFile.getAbsolutePath().length() + 1;
            deleteFiles(rootFile);
            //delete sub user files
            String doubleAppPath = mInternalStorageDirectory.replace("0",
                    String.valueOf(getDoubleAppUserIdRef(mContext)));
            LogUtil.d(TAG, "doubleAppPath: " + doubleAppPath);

            deleteAllFiles(new File(doubleAppPath));
            // Both calls walk the parent of the storage root, where each user's storage sits in a
            // directory named by its numeric id.
            deleteAlluser(rootFile.getParent());
            deleteUserAllSwitch(mContext, rootFile.getParent());
            //delete some special files which is not in the directory /sdcard
            deleteSpecifiedFiles("/cache/recovery/last_test_result.xml");
            deleteSpecifiedFiles("/cache/recovery/last_ChargeCurrent");
            //reset touch_test to "error" after clearing
            PropertiesUtil.getLastInstance().writeString("touch_test", "error");
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        LogUtil.d(TAG, "onPostExecute");
        super.onPostExecute(result);
        if (mMasterClear == false) {
            return;
        }
        // Without the OEM flag, a remaining /sdcard/apps.zip means deletion did not finish, so
        // logging is restarted and no reset is sent.
        if (mOemFlag == false) {
            File appFile = new File("/sdcard/apps.zip");
            if (appFile.exists()) {
                LogUtil.d(TAG, "delete file fail, not execute MASTER_CLEAR");
                LogUtil.startVivoLog(mContext, 1L);
                return;
            }
        }
        // The result is only logged and does not affect whether the reset is sent.
        int isExistUpdateFullRet = SystemUpdateEngineer.isExistUpdateFull(mContext);
        LogUtil.d(TAG, "isExistUpdateFullRet = " + isExistUpdateFullRet);
        //stop to master clear when Android debug mode
        String rfstDebugMode = SystemUtil.getSystemProperty("persist.sys.vivo_em_debug_rfst", "0");
        if ("1".equalsIgnoreCase(rfstDebugMode)) {
            LogUtil.d(TAG, "stop to debug...");
            return;
        }

        // Below API 26 the older MASTER_CLEAR action is broadcast. From 26 on, FACTORY_RESET is
        // sent to the "android" package with a reason extra.
        if (Build.VERSION.SDK_INT < 26) {
            mContext.sendBroadcast(new Intent("android.intent.action.MASTER_CLEAR"));
        } else {
            final Intent intent = new Intent("android.intent.action.FACTORY_RESET");
            intent.setPackage("android");
            intent.putExtra("android.intent.extra.REASON", "engineermode_APK");
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * Deletes directories named 999, 1000, 1001 and so on under path, in order, and stops at the
     * first id that does not exist, so a gap in the ids ends the walk.
     */
    public void deleteAlluser(String path) {
        try {
            //双开
            int userId = 999;
            String userPath = path;

            while (true) {
                File iFile = new File(userPath + "/" + userId);
                if (iFile.exists() == false) {
                    LogUtil.i(TAG, "Not Found " + iFile.getPath());
                    return;
                }
                LogUtil.i(TAG, "Delete:" + iFile.getPath());
                deleteAllFiles(iFile);
                userId++;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Gets all users through UserManager's reflected getUsers method and, for each user except id
     * 0, deletes path/<id> if it exists. The id comes from each entry's public id field. A null
     * entry ends the loop, and any reflection failure is logged and swallowed.
     */
    public void deleteUserAllSwitch(Context context, String path) {
        try {
            String switchPath = path;

            UserManager umg = (UserManager) context.getSystemService(Context.USER_SERVICE);
            if (umg == null) return;
            Class<?> className = Class.forName("android.os.UserManager");
            if (className == null) return;
            Method targetMethod = className.getDeclaredMethod("getUsers");
            if (targetMethod == null) return;

            @SuppressWarnings("unchecked")
            List<Object> userList = (List<Object>) targetMethod.invoke(umg);
            if (userList == null || userList.isEmpty()) return;

            for (Object userInfo : userList) {
                if (userInfo == null) return;
                Field field = userInfo.getClass().getField("id");
                int switchId = (int) field.getInt(userInfo);

                if (switchId == 0) {
                    LogUtil.i(TAG, "reserve primary switch " + switchId);
                    continue;
                }
                LogUtil.d(TAG, "getUsers switchId: " + switchId);

                File iFile = new File(switchPath + "/" + switchId);
                if (iFile.exists() == false) {
                    LogUtil.i(TAG, "Not Found " + iFile.getPath());
                    continue;
                }
                LogUtil.i(TAG, "Delete:" + iFile.getPath());
                deleteAllFiles(iFile);
            }
        } catch (Exception e) {
            LogUtil.d(TAG, "deleteUserAllSwitch Exception", e);
            e.printStackTrace();
        }
    }

    /**
     * Recursively deletes dir's contents except entries whose relative path is a key of
     * mReserveMap. A reserved directory is skipped whole. An unreserved directory is emptied and
     * then removed, but that removal fails while it still holds a reserved file, which is how
     * parents such as Android/data survive.
     */
    public void deleteFiles(File dir) {
        File[] fileList = dir.listFiles();
        if (fileList == null) {
            return;
        }
        for (File file : fileList) {
            String filePath = file.getPath();
            filePath = filePath.substring(mPosition);

            if (file.isDirectory()) {
                if (mReserveMap.get(filePath) != null) {
                    LogUtil.d(TAG, "reserve dir: " + filePath);
                } else {
                    deleteFiles(file);
                }
            } else {
                if (mReserveMap.get(filePath) != null) {
                    LogUtil.d(TAG, "reserve file: " + filePath);
                } else {
                    // The patterns are tested against the whole relative path, so apps.zip is kept
                    // only when it sits directly under the root.
                    if (mOemFlag == true && (
                        (filePath.startsWith("oem_") && filePath.endsWith(".zip"))
                            || filePath.equals("apps.zip")
                            || (filePath.startsWith("vgc_") && filePath.endsWith(".zip")))) {
                        LogUtil.d(TAG, "reserve oem & apps: " + filePath);
                        continue;
                    }

                    if (file.delete() == false) {
                        LogUtil.d(TAG, "fail delete file: " + filePath);
                    }
                }
            }
        }
        //delete self, the internal storage root is not deleted
        if (!dir.getPath().equals(mInternalStorageDirectory)) {
            if (dir.delete() == false) {
                LogUtil.d(TAG, "fail delete dir: " + dir.getPath());
            }
        }
    }

    /**
     * Deletes one file by absolute path; a missing file or a failed delete is only logged.
     */
    void deleteSpecifiedFiles(String path) {
        File file = new File(path);
        if (!file.exists()) {
            LogUtil.d(TAG, path + " doesn't exist");
            return;
        }
        if (file.delete()) {
            LogUtil.d(TAG, "delete file: " + path);
        } else {
            LogUtil.d(TAG, "failed to delete file: " + path);
        }
    }

    private void parseNomediaFile() {
        mReserveMap.put("Android/data/.nomedia", TYPE_FILE);
    }

    /**
     * Reads .clear_sdcard.cfg line by line, counting only lines that start with "f " or "d ". The
     * trimmed rest of the line becomes the key, so "d Download" reserves the Download directory.
     * Any read error clears delFlag, so nothing is deleted.
     */
    private void parseConfigFile() {
        BufferedReader br = null;
        try {
            String mCfgPath = mInternalStorageDirectory + "/.clear_sdcard.cfg";
            File cfgFile = new File(mCfgPath);
            if (cfgFile.exists()) {
                br = new BufferedReader(new FileReader(cfgFile));
                String line;
                while ((line = br.readLine()) != null) {
                    if (line.startsWith("f ") || line.startsWith("d ")) {
                        String type = line.substring(0, 1);
                        String path = line.substring(2).trim();
                        LogUtil.d(TAG, "type=" + type + ", path=" + path);
                        if (type.equalsIgnoreCase("d")) {
                            mReserveMap.put(path, TYPE_DIR);
                        } else if (type.equalsIgnoreCase("f")) {
                            mReserveMap.put(path, TYPE_FILE);
                        }
                    }
                }
                // Keeps the config file itself; since it sits at the root, its name is also its
                // key.
                if (!mReserveMap.containsKey(cfgFile.getName())) {
                    mReserveMap.put(cfgFile.getName(), TYPE_FILE);
                }
            } else {
                LogUtil.d(TAG, "not found " + mCfgPath);
            }
        } catch (Exception e) {
            e.printStackTrace();
            delFlag = false;
            LogUtil.d(TAG, "FileNotFoundException");
        } finally {
            AppFeature.closeQuietly(br);
        }
    }


    /**
     * Reads the .clear_sdcard.ini section named by an OEM-name system property (default "null"),
     * falling back to section ALL. The section's size key gives a count N, and keys file1 to fileN
     * give the reserved paths. A missing section, an unparsable size or any other exception clears
     * delFlag.
     */
    private void parseIniFile() {
        try {
            String mCfgPath = mInternalStorageDirectory + "/.clear_sdcard.ini";
            File cfgFile = new File(mCfgPath);
            if (cfgFile.exists()) {
                INIParser ini = new INIParser();
                ini.LoadFile(mCfgPath);
                String section = SystemProperties.get("ro.vivo.oem.name", "null");

                String size = ini.getValue(section, "size");
                if (size == null) {
                    LogUtil.d(TAG, "Not Found [" + section + "] form " + mCfgPath);
                    section = "ALL";
                    size = ini.getValue(section, "size");
                }
                if (size == null) {
                    delFlag = false;
                    LogUtil.d(TAG, "Not Found [ALL] form " + mCfgPath);
                    return;
                }
                LogUtil.d(TAG, "Found [" + section + "] size=" + size);
                mReserveMap.clear();
                int fileNumber = Integer.parseInt(size);
                // Keys run from file1 to fileN inclusive, so a size of 3 reads file1, file2 and
                // file3.
                for (int ii = 1; ii <= fileNumber; ii++) {
                    String name = ini.getValue(section, "file" + ii);
                    LogUtil.d(TAG, "file" + ii + "=" + name);
                    mReserveMap.put(name, TYPE_FILE);
                }
                if (!mReserveMap.containsKey(cfgFile.getName())) {
                    mReserveMap.put(cfgFile.getName(), TYPE_FILE);
                }
            } else {
                LogUtil.d(TAG, "not found " + mCfgPath);
            }
        } catch (Exception e) {
            e.printStackTrace();
            delFlag = false;
            LogUtil.d(TAG, "FileNotFoundException");
        }
    }

    /**
     * Recursively removes dir and everything under it, with no reserve list. Returns true for a
     * null or missing path. For a file or a non-empty directory, it returns the result of the last
     * delete and ignores failures of children.
     */
    public boolean deleteAllFiles(File dir) {
        if (dir == null) {
            return true;
        }
        if (!dir.exists()) {
            return true;
        }
        if (dir.isFile()) {
            return dir.delete();
        }
        File[] files = dir.listFiles();
        if (files == null || files.length == 0) {
            return true;
        }
        for (int i = 0; i < files.length; i++) {
            deleteAllFiles(files[i]);
        }
        LogUtil.d(TAG, "delete path: " + dir.getAbsolutePath());
        return dir.delete();
    }

    /**
     * Finds getDoubleAppUserId among UserManager's declared methods by name and invokes it on the
     * system service, converting the result through its string form. Returns -10000 when the
     * method, the service or the call is unavailable.
     */
    private int getDoubleAppUserIdRef(Context context) {
        int doubleAppUserId = -10000;
        Method targetMethod = null;
        try {
            Class<?> className = Class.forName("android.os.UserManager");
            if (className != null) {
                Method[] methods_declared = className.getDeclaredMethods();
                for (Method method : methods_declared) {
                    if ("getDoubleAppUserId".equals(method.getName())) {
                        targetMethod = method;
                        break;
                    }
                }
            }
            if (targetMethod != null) {
                UserManager umg = (UserManager) context.getSystemService(Context.USER_SERVICE);
                if (umg != null) {
                    doubleAppUserId = Integer.valueOf(String.valueOf(targetMethod.invoke(umg)));
                }
            }
        } catch (Exception e) {
            LogUtil.d(TAG, "getDoubleAppUserIdRef-e = " + e);
            e.printStackTrace();
        }
        LogUtil.d(TAG, "getDoubleAppUserIdRef-doubleAppUserId = " + doubleAppUserId);
        return doubleAppUserId;
    }
}
