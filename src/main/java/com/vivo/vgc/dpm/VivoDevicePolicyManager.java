package com.vivo.vgc.dpm;

import android.content.ComponentName;
import android.os.Bundle;

import java.util.List;

/**
 * Device policies of the operator configuration: the EMM packages, the device admin, restriction
 * policies and lists, and device transactions. The forms without userId act for the calling user.
 */
public interface VivoDevicePolicyManager {
    int getCustomType();

    void setEmmPackage(String pkg, Bundle extra_args, boolean add, int userId);

    List<String> getEmmPackage(int userId);

    boolean setVivoAdmin(ComponentName who, boolean enabled, int userId);

    boolean setVivoAdmin(ComponentName who, boolean enabled);

    ComponentName getVivoAdmin(int userHandle);

    ComponentName getVivoAdmin();

    boolean setRestrictionPolicy(ComponentName who, int policyId, int policyVal, int userId);

    boolean setRestrictionPolicy(ComponentName who, int policyId, int policyVal);

    int getRestrictionPolicy(ComponentName who, int policyId, int userId);

    int getRestrictionPolicy(ComponentName who, int policyId);

    boolean setRestrictionInfoList(ComponentName who, int infoId, List<String> list, boolean changed, int userId);

    boolean setRestrictionInfoList(ComponentName who, int infoId, List<String> list, boolean changed);

    List<String> getRestrictionInfoList(ComponentName who, int infoId, int userId);

    List<String> getRestrictionInfoList(ComponentName who, int infoId);

    boolean invokeDeviceTransaction(ComponentName who, int transitionId, Bundle data, int userId);

    boolean invokeDeviceTransaction(ComponentName who, int transitionId, Bundle data);

    Bundle getInfoDeviceTransaction(ComponentName who, int transitionId, Bundle data, int userId);

    Bundle getInfoDeviceTransaction(ComponentName who, int transitionId, Bundle data);

    void reportExceptionInfo(int infoId, Bundle extra_args, int userId);

    void reportExceptionInfo(int infoId, Bundle extra_args);
}
