/*
 * Implements VivoDevicePolicyManager with fixed results and serves one shared instance through
 * getInstance. Every setter and invoke method returns false without recording anything. The
 * getters return 0 or null, and the void methods do nothing, so no state links one call to
 * another. Most operations come in pairs, one with an explicit userId and one without. In this
 * class both forms of each pair behave the same.
 */
package com.vivo.vgc.impl;

import android.content.ComponentName;
import android.os.Bundle;
import android.util.Singleton;

import com.vivo.vgc.dpm.VivoDevicePolicyManager;

import java.util.List;

public class VivoDevicePolicyManagerImpl implements VivoDevicePolicyManager {

    /**
     * Typed as the interface, so getInstance callers see only VivoDevicePolicyManager. The
     * Singleton creates the object on the first get() and reuses it afterwards.
     */
    private static Singleton<VivoDevicePolicyManager> sDefaultVivoDevicePolicyManager = new Singleton<VivoDevicePolicyManager>() {
        @Override
        protected VivoDevicePolicyManager create() {
            return new VivoDevicePolicyManagerImpl();
        }
    };

    public static VivoDevicePolicyManager getInstance() {
        return sDefaultVivoDevicePolicyManager.get();
    }

    @Override
    public int getCustomType() {
        // 0 for any device, since nothing is read.
        return 0;
    }

    @Override
    public void setEmmPackage(String pkg, Bundle extra_args, boolean add, int userId) {

    }

    @Override
    public List<String> getEmmPackage(int userId) {
        // Returns null rather than an empty list, so callers that iterate must check for null
        // first.
        return null;
    }

    @Override
    public boolean setVivoAdmin(ComponentName who, boolean enabled, int userId) {
        return false;
    }

    @Override
    public boolean setVivoAdmin(ComponentName who, boolean enabled) {
        return false;
    }

    @Override
    public ComponentName getVivoAdmin(int userHandle) {
        // null means no admin component is reported for any user.
        return null;
    }

    @Override
    public ComponentName getVivoAdmin() {
        return null;
    }

    @Override
    public boolean setRestrictionPolicy(ComponentName who, int policyId, int policyVal, int userId) {
        return false;
    }

    @Override
    public boolean setRestrictionPolicy(ComponentName who, int policyId, int policyVal) {
        return false;
    }

    @Override
    public int getRestrictionPolicy(ComponentName who, int policyId, int userId) {
        // 0 for any policyId, whatever setRestrictionPolicy was called with, since that setter
        // stores nothing.
        return 0;
    }

    @Override
    public int getRestrictionPolicy(ComponentName who, int policyId) {
        return 0;
    }

    @Override
    public boolean setRestrictionInfoList(ComponentName who, int infoId, List<String> list, boolean changed, int userId) {
        return false;
    }

    @Override
    public boolean setRestrictionInfoList(ComponentName who, int infoId, List<String> list, boolean changed) {
        return false;
    }

    @Override
    public List<String> getRestrictionInfoList(ComponentName who, int infoId, int userId) {
        return null;
    }

    @Override
    public List<String> getRestrictionInfoList(ComponentName who, int infoId) {
        return null;
    }

    @Override
    public boolean invokeDeviceTransaction(ComponentName who, int transitionId, Bundle data, int userId) {
        return false;
    }

    @Override
    public boolean invokeDeviceTransaction(ComponentName who, int transitionId, Bundle data) {
        return false;
    }

    @Override
    public Bundle getInfoDeviceTransaction(ComponentName who, int transitionId, Bundle data, int userId) {
        // A null Bundle, not an empty one, comes back for any transitionId.
        return null;
    }

    @Override
    public Bundle getInfoDeviceTransaction(ComponentName who, int transitionId, Bundle data) {
        return null;
    }

    @Override
    public void reportExceptionInfo(int infoId, Bundle extra_args, int userId) {

    }

    @Override
    public void reportExceptionInfo(int infoId, Bundle extra_args) {

    }
}
