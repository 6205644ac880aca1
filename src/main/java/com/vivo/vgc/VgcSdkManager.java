/*
 * Serves one shared manager whose configuration lookups go to a VgcSdkManagerImpl and whose module
 * and parameter calls go to a VgcCbsManagerImpl, both built once in the constructor. Callers reach
 * it through getInstance, which creates it on first use. Each lookup takes a key plus a default.
 * With the impl classes shown, every lookup returns that default, getVersion returns null, and the
 * module and parameter calls return false, 0 or null, or do nothing. isVgcActivated reads a system
 * property and touches neither delegate.
 */
package com.vivo.vgc;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.SystemProperties;
import android.util.Singleton;

import com.vivo.vgc.impl.VgcCbsManagerImpl;
import com.vivo.vgc.impl.VgcSdkManagerImpl;

import java.util.List;

public class VgcSdkManager {
    public static final String ACTION_CBS_UPDATE_RES = "vivo.intent.action.CBS_UPDATE_RES";
    /**
     * The carrier flags are bit masks: SIM1 is bit 0 (1) and SIM2 is bit 4 (16), so
     * FLAG_BOTH_CARRIER is 17 and each SIM can be tested with &. FLAG_NONE_CARRIER is 0.
     */
    public static final int FLAG_NONE_CARRIER = 0 << 0;
    public static final int FLAG_SIM1_CARRIER = 1 << 0;
    public static final int FLAG_SIM2_CARRIER = 1 << 4;
    public static final int FLAG_BOTH_CARRIER = FLAG_SIM1_CARRIER | FLAG_SIM2_CARRIER;

    /**
     * android.util.Singleton builds the manager on the first get() and hands back that same object
     * on every later call.
     */
    private static Singleton<VgcSdkManager> sDefaultVivoVgcSdkManager = new Singleton<VgcSdkManager>() {
        @Override
        protected VgcSdkManager create() {
            return new VgcSdkManager();
        }
    };

    public static VgcSdkManager getInstance() {
        return sDefaultVivoVgcSdkManager.get();
    }

    private VgcSdkManagerImpl mVgcSdkManagerImpl;
    private VgcCbsManagerImpl mVgcCbsManagerImpl;

    /**
     * Protected, so a subclass can build its own manager outside the singleton, and each manager
     * still gets its own pair of delegates.
     */
    protected VgcSdkManager() {
        mVgcSdkManagerImpl = new VgcSdkManagerImpl();
        mVgcCbsManagerImpl = new VgcCbsManagerImpl();
    }

    public String getString(String name, String defaultStr) {
        return mVgcSdkManagerImpl.getString(name, defaultStr);
    }

    public boolean getBool(String name, boolean defaultBool) {
        return mVgcSdkManagerImpl.getBool(name, defaultBool);
    }

    public int getInt(String name, int defaultValue) {
        return mVgcSdkManagerImpl.getInt(name, defaultValue);
    }

    public List<String> getStringList(String name, List<String> defaultList) {
        return mVgcSdkManagerImpl.getStringList(name, defaultList);
    }

    /**
     * The shown impl returns the ContentValues object the caller passed, not a copy, so editing
     * the result edits that default.
     */
    public ContentValues getContentValues(String name, ContentValues mContentValues) {
        return mVgcSdkManagerImpl.getContentValues(name, mContentValues);
    }

    public String getFile(String name, String defaultStr) {
        return mVgcSdkManagerImpl.getFile(name, defaultStr);
    }

    /**
     * Get the list of file path.
     * @param name The key for the file node
     * @return The list of file path.
     */
    public List<String> getFileList(String name, List<String> defaultList) {
        return mVgcSdkManagerImpl.getFileList(name, defaultList);
    }

    public String getVersion() {
        return mVgcSdkManagerImpl.getVersion();
    }

    /**
     * With the shown impl, this is false for any moduleId, and moduleChangeComplete does nothing
     * with the id.
     */
    public boolean isModuleNeedChange(String moduleId) {
        return mVgcCbsManagerImpl.isModuleNeedChange(moduleId);
    }

    public void moduleChangeComplete(String moduleId) {
        mVgcCbsManagerImpl.moduleChangeComplete(moduleId);
    }

    /**
     * Compare the result against the FLAG_ masks. The shown impl returns 0, which equals
     * FLAG_NONE_CARRIER.
     */
    public int getSimCardFlag() {
        return mVgcCbsManagerImpl.getSimCardFlag();
    }

    /**
     * Static, so it works before getInstance. An unset or unparsable property falls back to false.
     */
    public static boolean isVgcActivated() {
        return SystemProperties.getBoolean("ro.vivo.vgc.activate", false);
    }

    /**
     * T is inferred from the default. Because the shown impl returns that object, a null default
     * yields null.
     */
    public <T> T getValue(String name, T defaultValue) {
        return mVgcSdkManagerImpl.getValue(name, defaultValue);
    }

    /**
     * The subId and slotId variants key the lookup by subscription or by SIM slot. The shown impl
     * ignores both and returns the default.
     */
    public <T> T getValueBySubId(String name, int subId, T defaultValue) {
        return mVgcSdkManagerImpl.getValueBySubId(name, subId, defaultValue);
    }

    public <T> T getValueBySlotId(String name, int slotId, T defaultValue) {
        return mVgcSdkManagerImpl.getValueBySlotId(name, slotId, defaultValue);
    }

    public String getFileBySlotId(String name, int slotId, String defFilePath) {
        return mVgcSdkManagerImpl.getFileBySlotId(name, slotId, defFilePath);
    }

    public String getFileBySubId(String name, int subId, String defFilePath) {
        return mVgcSdkManagerImpl.getFileBySubId(name, subId, defFilePath);
    }

    public List<String> getFileListBySlotId(String name, int slotId, List<String> defaultList) {
        return mVgcSdkManagerImpl.getFileListBySlotId(name, slotId, defaultList);
    }

    public List<String> getFileListBySubId(String name, int subId, List<String> defaultList) {
        return mVgcSdkManagerImpl.getFileListBySubId(name, subId, defaultList);
    }

    public void setParam(String name, Bundle param) {
        mVgcCbsManagerImpl.setParam(name, param);
    }

    /**
     * The shown impl returns null for any name and extParam, and setParam stores nothing, so
     * hasParam stays false.
     */
    public Bundle getParam(String name, Bundle extParam) {
        return mVgcCbsManagerImpl.getParam(name, extParam);
    }

    public boolean hasParam(String name, Bundle extParam) {
        return mVgcCbsManagerImpl.hasParam(name, extParam);
    }
}
