/*
 * Answers the configuration lookups that VgcSdkManager forwards. Every method ignores its key,
 * slot and subscription arguments. Each getter returns the caller's default reference unchanged,
 * so a null default comes back as null. getVersion takes no default and returns null.
 */
package com.vivo.vgc.impl;

import android.content.ContentValues;

import java.util.List;

public class VgcSdkManagerImpl {
    public String getString(String name, String defaultStr) {
        return defaultStr;
    }

    public boolean getBool(String name, boolean defaultBool) {
        return defaultBool;
    }

    public int getInt(String name, int defaultValue) {
        return defaultValue;
    }

    public List<String> getStringList(String name, List<String> defaultList) {
        return defaultList;
    }

    /**
     * Hands back the caller's own ContentValues, so changes made to the result also change the
     * object that was passed in.
     */
    public ContentValues getContentValues(String name, ContentValues mContentValues) {
        return mContentValues;
    }

    public String getFile(String name, String defaultStr) {
        return defaultStr;
    }

    public List<String> getFileList(String name, List<String> defaultList) {
        return defaultList;
    }

    public String getVersion() {
        return null;
    }

    /**
     * No cast happens here: the default object is returned, so its runtime type always matches T
     * at the call site.
     */
    public <T> T getValue(String name, T defaultValue) {
        return defaultValue;
    }

    public <T> T getValueBySubId(String name, int subId, T defaultValue) {
        return defaultValue;
    }

    public <T> T getValueBySlotId(String name, int slotId, T defaultValue) {
        return defaultValue;
    }

    public String getFileBySlotId(String name, int slotId, String defFilePath) {
        return defFilePath;
    }

    public String getFileBySubId(String name, int subId, String defFilePath) {
        return defFilePath;
    }

    public List<String> getFileListBySlotId(String name, int slotId, List<String> defaultList) {
        return defaultList;
    }

    public List<String> getFileListBySubId(String name, int subId, List<String> defaultList) {
        return defaultList;
    }
}
