/*
 * Backs the module and parameter calls of VgcSdkManager with fixed results: every method ignores
 * its arguments and returns false, 0 or null, or does nothing.
 */
package com.vivo.vgc.impl;

import android.os.Bundle;

public class VgcCbsManagerImpl {
    public boolean isModuleNeedChange(String moduleId) {
        return false;
    }

    public void moduleChangeComplete(String moduleId) {
    }

    public int getSimCardFlag() {
        return 0;
    }

    public void setParam(String moduleId, Bundle param) {
    }

    public Bundle getParam(String moduleId, Bundle param) {
        return null;
    }

    public boolean hasParam(String moduleId, Bundle param) {
        return false;
    }
}
