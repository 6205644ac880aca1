/*
 * Static helpers fall into four groups: typed reads and writes of SharedPreferences, where item
 * names the preference file and key names the entry; file checks, creation, overwrite, append and
 * line reads; RAM and storage size queries; and Base64-plus-RSA decryption using the embedded
 * public key. The methods share no mutable state, only constants such as TAG, PUBLIC_KEY and
 * MAX_DECRYPT_BLOCK. addToFile relies on createFile(File, File) to make a missing file, and
 * getRomTotalSize builds on getTotalSizeMB, which builds on getTotalSizeBytes.
 */
package com.cymerio.engineermode.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Debug;
import android.os.StatFs;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Base64;

import com.cymerio.engineermode.AppFeature;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

public class FileUtil {
    private static final String TAG = "FileUtil";

    /**
     * Writes synchronously with commit(), so the value is on disk when this returns. A null
     * context, item or key makes the call a silent no-op.
     */
    public static void setLongSharedPreferences(final Context context, final String item, final String key, final long value) {
        if (context != null && item != null && key != null) {
            SharedPreferences sp = context.getSharedPreferences(item, Context.MODE_PRIVATE);
            sp.edit().putLong(key, value).commit();
        }
    }

    /**
     * Returns 0 both for null arguments and for a missing key, so callers cannot tell a stored 0
     * from an absent entry.
     */
    public static long getLongSharedPreferences(final Context context, final String item, final String key) {
        if (context == null || item == null || key == null) {
            return 0L;
        }

        final SharedPreferences preferences = context.getSharedPreferences(item, Context.MODE_PRIVATE);
        if (preferences.contains(key)) {
            return preferences.getLong(key, 0L);
        }
        return 0L;
    }

    /**
     * Follows the same contract as the long getter: null arguments or an absent key yield 0.
     */
    public static int getPrefsInt(final Context context, final String item, final String key) {
        if (context == null || item == null || key == null) {
            return 0;
        }
        final SharedPreferences preferences = context.getSharedPreferences(item, Context.MODE_PRIVATE);
        if (preferences.contains(key)) {
            return preferences.getInt(key, 0);
        }
        return 0;
    }

    public static void setPrefsInt(final Context context, final String item, final String key, final int value) {
        if (context != null && item != null && key != null) {
            SharedPreferences preferences = context.getSharedPreferences(item, Context.MODE_PRIVATE);
            preferences.edit().putInt(key, value).commit();
        }
    }

    /**
     * Returns false for null arguments, for an absent key and for a stored false alike.
     */
    public static boolean getPrefsBool(final Context context, final String item, final String key) {
        if (context == null || item == null || key == null) {
            return false;
        }
        final SharedPreferences preferences = context.getSharedPreferences(item, Context.MODE_PRIVATE);
        if (preferences.contains(key)) {
            return preferences.getBoolean(key, false);
        }
        return false;
    }

    public static void setPrefsBool(final Context context, final String item, final String key, final boolean value) {
        if (context != null && item != null && key != null) {
            SharedPreferences preferences = context.getSharedPreferences(item, Context.MODE_PRIVATE);
            preferences.edit().putBoolean(key, value).commit();
        }
    }

    /**
     * Returns null for null arguments and for an absent key, so callers must handle null even when
     * the preference file exists.
     */
    public static String getPrefsString(final Context context, final String item, final String key) {
        if (context == null || item == null || key == null) {
            return null;
        }
        final SharedPreferences preferences = context.getSharedPreferences(item, Context.MODE_PRIVATE);
        if (preferences.contains(key)) {
            return preferences.getString(key, null);
        }
        return null;
    }

    public static void setPrefsString(final Context context, final String item, final String key, final String value) {
        if (context != null && item != null && key != null) {
            SharedPreferences preferences = context.getSharedPreferences(item, Context.MODE_PRIVATE);
            preferences.edit().putString(key, value).commit();
        }
    }

    /**
     * Returns the preference file's full map from getAll(), or null when the context is null or
     * the name is null or empty. Callers should treat the map as read-only.
     */
    public static Map<String, Object> loadAllFromPrefs(final Context context, final String itemPrefs) {
        if (context != null && itemPrefs != null && !itemPrefs.isEmpty()) {
            final SharedPreferences preferences = context.getSharedPreferences(itemPrefs, Context.MODE_PRIVATE);
            final Map<String, Object> maps = (Map<String, Object>) preferences.getAll();
            return maps;
        }
        return null;
    }

    /**
     * Logs the outcome either way. The catch turns exceptions from building or probing the File,
     * such as a null name, into a false result.
     */
    public static boolean isFileExist(String file_name) {
        try {
            File f =new File(file_name);
            if(f.exists()){
                LogUtil.d(TAG, "File " + file_name + " exist!");
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        LogUtil.d(TAG, "File " + file_name + " doesn't exist!");

        return false;
    }

    /**
     * Quiet variant with no logging; a null path returns false before any File is built.
     */
    public static boolean isFileExists(String path) {
        if (path == null) return false;
        File f = new File(path);
        return f.exists();
    }

    /**
     * Swallows any exception from close(), so it can be used in finally blocks without masking an
     * earlier error.
     */
    public static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Replaces the whole file content with result encoded as UTF-8, because FileOutputStream opens
     * in overwrite mode. Errors are logged, not thrown, and the parent directory must already
     * exist.
     */
    public static void writeToFile(String result, String file_name) {
        FileOutputStream fos = null;
        if (result == null || file_name == null) {
            return;
        }

        try {
            File file = new File(file_name);
            if (!file.exists()) {
                file.createNewFile();
            }

            fos = new FileOutputStream(file);
            fos.write(result.getBytes("UTF-8"));
            fos.flush();

            LogUtil.d(TAG, "writeToFile " + file.getName());
        } catch (Exception e) {
            LogUtil.d(TAG, "writeToFile exception");
            e.printStackTrace();
        } finally {
            closeQuietly(fos);
        }
    }

    /**
     * Returns only the first line, without its terminator. Null comes back when the file cannot be
     * read or is empty.
     */
    public static String readFileByLine(String file_name) {
        File file = null;
        BufferedReader br = null;
        String line = null;
        try {
            file = new File(file_name);
            br = new BufferedReader(new FileReader(file));
            line = br.readLine();
            LogUtil.d(TAG, "read: " + line);
        } catch (IOException e) {
            LogUtil.d(TAG, "read file " + file_name + " error");
        } finally {
            closeQuietly(br);
        }

        return line;
    }

    /**
     * Each line is re-terminated with "\n", so "a\r\nb" becomes "a\nb\n". An unreadable file
     * yields "" rather than null.
     */
    public static String readFileByMutilLine(String file_name) {
        String content = "";
        File file = null;
        try {
            file = new File(file_name);
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line = "";
            while ((line = br.readLine()) != null) {
                content += line + "\n";
            }
            br.close();
            LogUtil.d(TAG, "read: " + content);
        } catch (IOException e) {
            LogUtil.d(TAG, "read file " + file_name + " error");
        }
        return content;
    }

    /**
     * True only for a non-empty string of ASCII digits: "0123" passes, while "-1", "1.5" and ""
     * fail.
     */
    public static boolean isNumbers(String str) {
        if (str == null || str.isEmpty()) return false;
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(str);
        if (!isNum.matches()) {
            return false;
        }
        return true;
    }

    /**
     * Picks the storage node by whether the UFS id node exists, and returns whatever
     * AppFeature.sendMessage answers for a read request naming that node.
     */
    public static String getEmmcId() {
        String emmcid = "";
        if (AppFeature.isFileExist("sys/ufs/ufsid")) {
            // UFS, read ID
            emmcid = AppFeature.sendMessage("read_policy_file sys/ufs/ufsid");
        } else {
            // EMMC, read ID
            emmcid = AppFeature.sendMessage("read_policy_file /sys/block/mmcblk0/device/cid");
        }
        return emmcid;
    }

    public static int getRamTotalSize() {
        long[] infos = new long[16];
        int size = 0;
        // Disk reads are permitted for the duration of the call; the old policy is restored on
        // both the early return and the fallback path.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
        String sizestr = AppFeature.sendMessage("read_policy_file /sys/kernel/meminfo/dram_size");
        LogUtil.i(TAG,"sizestr: "+sizestr);
        // A usable answer from the dram_size node is taken as the size directly. The answers
        // "error", "" or "0" fall through to Debug.getMemInfo.
        if(sizestr!=null && !sizestr.equals("error") && !sizestr.equals("") && !sizestr.equals("0"))
        {
            StrictMode.setThreadPolicy(oldPolicy);
            return Integer.valueOf(sizestr);
        }
        try {
            Debug.getMemInfo(infos);
            long totalRamValue = infos[0];
            // Divides the first meminfo entry by 1024*1024 and rounds up, so 3,900,000 gives
            // ceil(3.72) = 4. Any failure leaves size at 0.
            size = (int) Math.ceil((float)Long.valueOf(totalRamValue) / (1024 * 1024));
            LogUtil.d(TAG, "ram totalRamValue: " + totalRamValue + ", size: " + size);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
        return size;
    }

    /**
     * Rounds the measured capacity up to the next power-of-two bucket between 4 and 512. For
     * example, 112 exceeds 64 but not 128, so it reports 128; anything up to 4, including a failed
     * 0, reports 4.
     */
    public static int getRomTotalSize(String path) {
        // rom size calculate
        int size = 0;
        // getTotalSizeMB divided by 1024 gives the capacity in GB as a float, so 114,688 MB gives
        // 112.0.
        float totalSize = (float) getTotalSizeMB(path)/1024;
        if(totalSize > 256) {
            size = 512;
        } else if(totalSize > 128) {
            size = 256;
        } else if(totalSize > 64) {
            size = 128;
        } else if(totalSize > 32) {
            size = 64;
        } else if(totalSize > 16) {
            size = 32;
        } else if(totalSize > 8) {
            size = 16;
        } else if(totalSize > 4) {
            size = 8;
        } else {
            size = 4;
        }
        return size;
    }

    public static long getTotalSizeMB(String path) {
        // Divides the bytes by 1024 twice and truncates to a whole MB, so 120,259,084,288 bytes
        // gives 114,688.
        return (long)((float)getTotalSizeBytes(path)/1024/1024);
    }

    public static long getTotalSizeBytes(String path) {
        long totalBlocks  = 0;
        long blockSize = 0;
        long totalSize = 0;
        try {
            // StatFs failures, such as a missing path, are logged and turn into 0, which the size
            // helpers above then treat as an empty volume.
            StatFs fs = new StatFs(path);
            totalBlocks = fs.getBlockCountLong();
            blockSize = fs.getBlockSizeLong();
            // Capacity is block count times block size: 29,360,128 blocks of 4096 bytes is
            // 120,259,084,288 bytes.
            totalSize = totalBlocks * blockSize;
            LogUtil.d(TAG, "rom blockCount: " + totalBlocks + ", blockSize: " + blockSize + ", totalSize: " + totalSize);
        } catch (Exception e) {
            LogUtil.d(TAG, e.getMessage());
            return 0;
        }
        return totalSize;
    }

    private static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDfBi9eCw32nH9QvQxG3rA8YP5FqepYNbcoDoqGP+I87MPNp5W2s0B43wh9hTARzXdsY/BWd3JHqtkebmC5B0QG+lOPU1MNBNKUz+fH7+g/sajZ/o6SZbWVwlCxi1ClJ4JKT1yvvVjHltgXPY0ddwMqCLXtxkklj1fmBrQvm+0nzwIDAQAB";
    /**
     * Base64-decodes an X.509-encoded public key and builds an RSA key from it. Malformed input
     * surfaces as an exception to the caller.
     */
    public static PublicKey loadPublicKey(String publicKeyStr) throws Exception{
        byte[] buffer = Base64.decode(publicKeyStr.getBytes(),Base64.DEFAULT);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(buffer);
        return (RSAPublicKey) keyFactory.generatePublic(keySpec);
    }

    /**
     * Length of each ciphertext chunk handed to one doFinal call; the loop assumes every chunk
     * except the last is exactly this long.
     */
    private static final int MAX_DECRYPT_BLOCK = 128;
    // decrypt data that was encrypted with the matching private key
    public static byte[] decryptByPublicKeyInBlock(byte[] encryptedData) throws Exception {
        // The input is Base64 text, so it is decoded before splitting. The embedded key is
        // re-parsed on every call.
        byte[] mEncryptedData = Base64.decode(encryptedData,Base64.DEFAULT);
        PublicKey publicKey = loadPublicKey(PUBLIC_KEY);
        Cipher cipher = Cipher.getInstance("RSA/None/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, publicKey);
        int inputLen = mEncryptedData.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int offSet = 0;
        byte[] cache;
        int i = 0;
        // block decryption
        while (inputLen - offSet > 0) {
            if (inputLen - offSet > MAX_DECRYPT_BLOCK) {
                cache = cipher.doFinal(mEncryptedData, offSet, MAX_DECRYPT_BLOCK);
            } else {
                cache = cipher.doFinal(mEncryptedData, offSet, inputLen - offSet);
            }
            out.write(cache, 0, cache.length);
            i++;
            // The offset is recomputed from the pass count rather than incremented, giving 0, 128,
            // 256 and so on.
            offSet = i * MAX_DECRYPT_BLOCK;
        }
        byte[] decryptedData = out.toByteArray();
        out.close();
        return decryptedData;
    }

    /**
     * Appends result plus "\n". A missing file is first created along with its parent directories;
     * if creation fails, the write is skipped and a log line is written instead.
     */
    public static void addToFile(String result, File file) {
        if (result == null || file == null) {
            return;
        }

        if (!file.exists()) {
            createFile(file.getParentFile(), file);
        }

        BufferedWriter bw = null;
        try {
            if (file.exists()) {
                bw = new BufferedWriter(new FileWriter(file, true));
                bw.write(result + "\n");
            } else {
                LogUtil.d(TAG, "addToFile " + file.getAbsolutePath() + " not exists");
            }
        } catch (IOException e) {
            LogUtil.d(TAG, "addToFile " + file.getAbsolutePath() + " IOException");
            e.printStackTrace();
        } finally {
            closeQuietly(bw);
        }
    }

    /**
     * Creates an empty file at filePath, making parent directories and deleting any existing file
     * first, so old content is always discarded. Returns the result of createNewFile, or false on
     * IOException.
     */
    public static boolean createFile(String filePath) {
        if (TextUtils.isEmpty(filePath)) return false;
        File file = new File(filePath);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        if (file.exists()) {
            file.delete();
        }
        try {
            return file.createNewFile();
        } catch (IOException e) {
            LogUtil.d(TAG, e.getMessage(), e);
        }
        return false;
    }

    /**
     * Same idea with an explicit directory: dir is created if needed and an existing file is
     * deleted. Returns true only when a fresh file was made.
     */
    public static boolean createFile(File dir, File file) {
        if (dir == null || file == null) return false;
        if (!dir.exists()) {
            dir.mkdirs();
        }
        try {
            if (dir.exists()) {
                if (file.exists()) file.delete();
                if (file.createNewFile()) {
                    LogUtil.d(TAG, "createFile success");
                    return true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        LogUtil.d(TAG, "createNewFile failed");
        return false;
    }
}
