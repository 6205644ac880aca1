/*
 * Runs a secure element OS update driven by the COSUpdate.xml asset. updateCos first copies that
 * asset into the app's files directory, refreshing the copy when it is short or its bytes differ.
 * It then hands the file, together with an OMAPISEMedia bound to the eSE reader prefix, to
 * COSUpdateManager. The manager is initialized, asked whether an update is available and, if so,
 * runs it; it is released whenever construction succeeded. The result is -1 on any exception, 0
 * when nothing needs updating, and otherwise whatever doUpdate returns.
 */
package com.vivo.ese.cosupdate;

import android.content.Context;

import com.valravel.handsetdev.lib.gtocosupdatemanager.COSUpdateManager;
import com.valravel.handsetdev.lib.gtocosupdatemanager.ICOSUpdateManagerSEMedia;
import com.vivo.ese.constant.SeConstants;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import vivo.util.VLog;

/**
 * cos升级工具类
 */
public class CosUpdateUtils {
    private static final String TAG = "CosUpdateUtils";

    /**
     * Returns -1 whenever an exception occurs before rc is assigned, including a failing doUpdate,
     * because the catch leaves the starting value in place.
     */
    public static int updateCos(Context context) {
        boolean initialized = false;
        int rc = -1;
        COSUpdateManager cosUManager = null;

        try {
            VLog.d(TAG, "initialize COSUpdateFile ...");

            File cosUpdateFile = getCOSUpdateFile(context, "COSUpdate.xml");
            if (cosUpdateFile == null) return rc;
            Map<String, String> extraParameters;
            extraParameters = new HashMap<String, String>();
            extraParameters.put("readerName", SeConstants._ESE_TERMINAL);

            ICOSUpdateManagerSEMedia sMedia = new OMAPISEMedia(context, extraParameters);


            Map<String, Object> cosUPriProperties = new HashMap<String, Object>();

            cosUPriProperties.put(COSUpdateManager.COS_UPDATE_MANAGER_PARAM_SECONTEXT_CONFIG,
                                  Integer.valueOf(2));

            VLog.e(TAG, "initialize COSUpdateManager ..");
            cosUManager = new COSUpdateManager(cosUPriProperties);

            // Set before initialize, so that an initialize which throws still leads to release in
            // the finally block.
            initialized = true;

            cosUManager.initialize(context, cosUpdateFile, sMedia);


            boolean available = cosUManager.isUpdateAvailable();
            if (available) {
                VLog.e(TAG, "One or more SE Update available  => do update ...");
                rc = cosUManager.doUpdate();
                VLog.e(TAG, "doUpdate() return " + rc);
            } else {
                VLog.e(TAG, "NO SE Update available");
                rc = 0;
            }

        } catch (Exception ie) {
            VLog.e(TAG, "Exception : " + ie.getMessage());

        } finally {
            // A failing release is only logged, so it never replaces the rc already computed.
            if (initialized) {

                try {
                    cosUManager.release();
                } catch (Exception e) {
                    VLog.e(TAG, "Exception : " + e.getMessage());
                }

            }
            VLog.e(TAG, "COSUpdateTask.run() terminated");

        }
        return rc;
    }

    /**
     * Returns the target path in the files directory even when the copy failed, and the caller
     * then passes that file on as it is.
     */
    private static File getCOSUpdateFile(Context context, String multiscriptName) {
        File multiscriptFile = null;

        copyAssetAndWrite(context, multiscriptName);
        multiscriptFile = new File(context.getFilesDir(), multiscriptName);
        VLog.i(TAG, "getCOSUpdateFile getAbsolutePath() : " + multiscriptFile.getAbsolutePath());

        return multiscriptFile;
    }

    /**
     * Copies the asset into the files directory under the same name unless an up-to-date copy is
     * already there. An IO error is printed and ends the copy early, and both streams are closed
     * in either case.
     */
    private static void copyAssetAndWrite(Context context, String fileName) {
        InputStream isStream = null;
        FileOutputStream fos = null;
        try {
            File cacheDir = context.getFilesDir();
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            File outFile = new File(cacheDir, fileName);
            // If the asset then fails to open, the file just created stays empty; because it is at
            // most 10 bytes long, the next call copies again.
            if (!outFile.exists()) {
                boolean res = outFile.createNewFile();
                if (!res) {
                    return;
                }
            } else {
                // An existing file longer than 10 bytes is kept while it holds the asset's content,
                // so a changed asset (an updated app) replaces it; without the asset it is kept.
                if (outFile.length() > 10 && sameAsAsset(context, fileName, outFile)) {
                    return;
                }
            }

            // FileOutputStream truncates an existing file, so a shorter asset leaves no old
            // trailing bytes behind.
            isStream = context.getAssets().open(fileName);
            fos = new FileOutputStream(outFile);
            byte[] buffer = new byte[1024];
            int byteCount = 0;
            while ((byteCount = isStream.read(buffer)) != -1) {
                fos.write(buffer, 0, byteCount);
            }
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        } finally {
            closeIO(isStream, fos);
        }
    }

    /**
     * Whether file holds the bytes of the asset fileName; IOException when the asset cannot be read.
     */
    private static boolean sameAsAsset(Context context, String fileName, File file) throws IOException {
        InputStream isStream = null;
        try {
            // Reads the whole asset into memory and the whole file with Files.readAllBytes, then
            // compares lengths and bytes in one Arrays.equals call.
            isStream = context.getAssets().open(fileName);
            ByteArrayOutputStream asset = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int byteCount = 0;
            while ((byteCount = isStream.read(buffer)) != -1) {
                asset.write(buffer, 0, byteCount);
            }
            return Arrays.equals(asset.toByteArray(), Files.readAllBytes(file.toPath()));
        } finally {
            closeIO(isStream);
        }
    }

    /**
     * Closes each non-null argument in order; a close that throws IOException is logged and the
     * loop goes on, so one bad stream does not keep the later ones open.
     */
    private static void closeIO(java.io.Closeable... closeables) {
        if (closeables == null || closeables.length <= 0) {
            return;
        }
        for (java.io.Closeable cb : closeables) {
            try {
                if (null == cb) {
                    continue;
                }
                cb.close();
            } catch (IOException e) {
                VLog.i(TAG, "closeIO: " + e.getMessage());
            }
        }
    }
}
