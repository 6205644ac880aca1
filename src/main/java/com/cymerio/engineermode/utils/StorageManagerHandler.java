/*
 * Finds mount paths for three kinds of storage and logs each result. The internal path comes from
 * a wrapper over the platform StorageManager that lists volume paths and classifies each one. The
 * SD card and USB paths come from hidden StorageManager, VolumeInfo and DiskInfo methods called
 * through reflection, checking the disk behind each volume. Every method is static, uses the
 * Context only to reach the storage service, and returns null when nothing matches.
 */
package com.cymerio.engineermode.utils;

import android.content.Context;
import android.os.storage.StorageManager;

import java.lang.reflect.Method;
import java.util.List;

public class StorageManagerHandler {
    private static final String TAG = "StorageManagerHandler";

    public StorageManagerHandler() {
    }

    /**
     * Returns the first volume path the wrapper classifies as internal storage, or null if none
     * is, stopping the scan at that first match.
     */
    public static String getInternalStorageDirectory(Context context) {
        String internalStorage = null;

        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        StorageManagerWrapper smw = StorageManagerWrapper.getInstance(sm);
        String [] list = smw.getVolumePaths();
        for (String string : list) {
            if (smw.getStorageType(string) ==  StorageManagerWrapper.StorageType.InternalStorage){
                internalStorage = string;
                break;
            }
        }

        LogUtil.d(TAG, "getInternalStorageDirectory: " + internalStorage);

        return internalStorage;
    }

    public static String getExternalStorageDirectory(Context context) {
        String mpath = null;
        StorageManager storageManager = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);

        // Any reflection failure, such as a hidden class or method being absent, is caught and
        // logged, so the method then returns whatever path was found before the failure, or null.
        try {
            Class<?> diskIndoClass = Class.forName("android.os.storage.DiskInfo");
            diskIndoClass.getMethod("isUsb");
            Method isSd = diskIndoClass.getMethod("isSd");

            Class<?> volumeClass =Class.forName("android.os.storage.VolumeInfo");
            Method volumeDisk = volumeClass.getMethod("getDisk");
            Method getPath = volumeClass.getMethod("getPath");

            Method getVolumes = StorageManager.class.getDeclaredMethod("getVolumes");
            List<?> volumeInfoList = (List<?>) getVolumes.invoke(storageManager);

            // The scan does not stop on a match, so when several volumes sit on SD disks the last
            // one in the list is returned; volumes whose getDisk result is null take the logging
            // branch.
            for (int i = 0; i < volumeInfoList.size(); i++) {
                if(volumeDisk.invoke(volumeInfoList.get(i)) != null
                        && (Boolean) isSd.invoke(volumeDisk.invoke(volumeInfoList.get(i)))){
                    // Concatenating with an empty string turns the reflective result into text,
                    // giving the text "null" rather than a null reference if getPath returns null.
                    mpath = "" + getPath.invoke(volumeInfoList.get(i));
                }else{
                    LogUtil.e(TAG, "other:"+getPath.invoke(volumeInfoList.get(i)));
                }
            }

        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage());
            e.printStackTrace();
        }

        LogUtil.d(TAG, "getExternalStorageDirectory: " + mpath);

        return mpath;
    }

    public static String getUsbStorageDirectory(Context context) {
        String usbPath = null;
        StorageManager storageManager = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);
        try {
            Class<?> diskIndoClass = Class.forName("android.os.storage.DiskInfo");
            Method isUsb = diskIndoClass.getMethod("isUsb");
            diskIndoClass.getMethod("isSd");

            Class<?> volumeClass =Class.forName("android.os.storage.VolumeInfo");
            Method volumeDisk = volumeClass.getMethod("getDisk");
            Method getPath = volumeClass.getMethod("getPath");

            Method getVolumes = StorageManager.class.getDeclaredMethod("getVolumes");
            List<?> volumeInfoList = (List<?>) getVolumes.invoke(storageManager);

            // Same scan as the SD lookup but testing isUsb on each volume's disk, so again the
            // last matching USB volume is the one returned.
            for (int i = 0; i < volumeInfoList.size(); i++) {
                if(volumeDisk.invoke(volumeInfoList.get(i)) != null
                        && (Boolean) isUsb.invoke(volumeDisk.invoke(volumeInfoList.get(i)))){
                    usbPath = "" + getPath.invoke(volumeInfoList.get(i));
                }else{
                    LogUtil.e(TAG, "other: "+getPath.invoke(volumeInfoList.get(i)));
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage());
            e.printStackTrace();
        }

        LogUtil.d(TAG, "getUsbStorageDirectory: " + usbPath);

        return usbPath;
    }
}
