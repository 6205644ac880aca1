package com.cymerio.engineermode;

import android.app.ActivityManager;
import android.app.IProcessObserver;

import com.cymerio.engineermode.utils.LogUtil;

/**
 * Tells a service when an app's activities come to the foreground or leave it, through the
 * activity manager's process observer. Subclasses override onForegroundActivitiesChanged.
 */
public abstract class ProcessObserver {
    private static final String TAG = "ProcessObserver";

    private final IProcessObserver.Stub mObserver = new IProcessObserver.Stub() {
        @Override
        public void onProcessStarted(int pid, int processUid, int packageUid, String packageName,
                String processName) {
        }

        @Override
        public void onForegroundActivitiesChanged(int pid, int uid, boolean foregroundActivities) {
            ProcessObserver.this.onForegroundActivitiesChanged(pid, uid, foregroundActivities);
        }

        @Override
        public void onForegroundServicesChanged(int pid, int uid, int serviceTypes) {
        }

        @Override
        public void onProcessDied(int pid, int uid) {
        }
    };

    public void onForegroundActivitiesChanged(int pid, int uid, boolean foregroundActivities) {
        LogUtil.d(TAG, "onForegroundActivitiesChanged pid=" + pid + " uid=" + uid + " fg=" + foregroundActivities);
    }

    public void register() {
        try {
            ActivityManager.getService().registerProcessObserver(mObserver);
        } catch (Exception e) {
            LogUtil.d(TAG, "registerProcessObserver failed", e);
        }
    }

    public void unregister() {
        try {
            ActivityManager.getService().unregisterProcessObserver(mObserver);
        } catch (Exception e) {
            LogUtil.d(TAG, "unregisterProcessObserver failed", e);
        }
    }
}
