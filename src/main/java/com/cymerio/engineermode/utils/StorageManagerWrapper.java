package com.cymerio.engineermode.utils;

import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

/**
 * The storage volumes of StorageManager by path: the primary emulated volume is the internal
 * storage, every other mounted volume external.
 */
public class StorageManagerWrapper {
    public enum StorageType {
        InternalStorage,
        ExternalStorage
    }

    private final StorageManager mStorageManager;

    private StorageManagerWrapper(StorageManager storageManager) {
        mStorageManager = storageManager;
    }

    public static StorageManagerWrapper getInstance(StorageManager storageManager) {
        return new StorageManagerWrapper(storageManager);
    }

    public String[] getVolumePaths() {
        return mStorageManager.getVolumePaths();
    }

    public StorageType getStorageType(String path) {
        for (StorageVolume volume : mStorageManager.getVolumeList()) {
            if (path.equals(volume.getPath()) && volume.isPrimary() && volume.isEmulated()) {
                return StorageType.InternalStorage;
            }
        }
        return StorageType.ExternalStorage;
    }
}
