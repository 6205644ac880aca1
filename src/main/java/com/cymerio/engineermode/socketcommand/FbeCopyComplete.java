/*
 * Asks the media provider to rescan the folders holding files listed in an ini file on shared
 * storage. getIniFileDirList reads section ALL, takes key size as a count N, reads keys file1 to
 * fileN and collects each distinct parent directory; fbeCopyComplete then sends one
 * ACTION_MEDIA_SCANNER_SCAN_FILE broadcast per directory, addressed to
 * com.android.providers.media. Only the exact message fbe_copy_complete does this work; any other
 * non-null message replies "ok".
 */
package com.cymerio.engineermode.socketcommand;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.cymerio.engineermode.utils.INIParser;
import com.cymerio.engineermode.utils.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FbeCopyComplete {
    private static final String TAG = "FbeCopyComplete";
    private Context mContext;

    public FbeCopyComplete(Context context) {
        mContext = context;
    }

    public String command(String msg) {
        if (msg == null) {
            return "error";
        }
        if ("fbe_copy_complete".equals(msg)) {
            return fbeCopyComplete(mContext);
        } else {
            return "ok";
        }
    }

    private String fbeCopyComplete(Context iContext) {
        try {
            // Ask MediaProvider to scan each directory listed in the ini file
            File file = null;
            List<String> dirList = getIniFileDirList();
            // A missing file, missing or unparsable size, zero or negative count, or entries with
            // no directory part all end here as "error".
            if (dirList == null || dirList.size() < 1) {
                LogUtil.d(TAG, "dirList null");
                return "error";
            }
            // Example: file1=DCIM/a.jpg and file2=DCIM/b.jpg give the single entry DCIM, scanned
            // as /storage/emulated/0/DCIM.
            for (String path : dirList) {
                file = new File("/storage/emulated/0/" + path);
                Intent intent = new Intent(
                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(Uri.fromFile(file));
                // set Package Name
                intent.setPackage("com.android.providers.media");
                LogUtil.d(TAG, "SCANNER_SCAN_FILE:" + file.getPath());
                iContext.sendBroadcast(intent);
            }
        } catch (Exception ex) {
            // A failure while broadcasting is only printed; the reply is still "ok".
            ex.printStackTrace();
        }
        return "ok";
    }

    private List<String> getIniFileDirList() {
        try {
            INIParser ini = new INIParser();
            String mCfgPath = "/storage/emulated/0//.clear_sdcard.ini";
            File cfgFile = new File(mCfgPath);
            if (!cfgFile.exists()) {
                LogUtil.d(TAG, "not found " + mCfgPath);
                return null;
            }
            ini.LoadFile(mCfgPath);
            String size = ini.getValue("ALL", "size");
            if (size == null) {
                LogUtil.d(TAG, "not found size");
                return null;
            }
            LogUtil.d(TAG, "Found [ALL] size=" + size);
            File iFile;
            List<String> dirList = new ArrayList<String>();
            dirList.clear();
            // A non-numeric size throws NumberFormatException, caught below and returned as null.
            int fileNumber = Integer.parseInt(size);
            for (int ii = 1; ii <= fileNumber; ii++) {
                String name = ini.getValue("ALL", "file" + ii);
                // Keys missing within 1 to N are skipped, and a bare file name has a null parent
                // and adds nothing.
                if (name != null) {
                    iFile = new File(name);
                    String parent = iFile.getParent();
                    // The contains check keeps directories unique while keeping first-seen order.
                    if (parent != null && !dirList.contains(parent)) {
                        LogUtil.d(TAG, "addParent=" + parent);
                        dirList.add(parent);
                    }
                }
            }
            return dirList;
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.d(TAG, "FileNotFoundException");
            return null;
        }
    }
}
