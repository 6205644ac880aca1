/*
 * Launches an external test app's home activity, first installing its APK from a system directory
 * when the package is absent. launchTest chooses the path: start the activity at once, or find the
 * APK, show a progress dialog and stream the file into a PackageInstaller session on a worker
 * thread. The commit result comes back as a broadcast to a receiver registered for a per-session
 * action. On success for the target package, the receiver unregisters itself and starts the
 * activity. The progress dialog is shared by the main thread, the worker's error path and the
 * receiver, and the receiver writes the callback fields while holding a lock that it then
 * notifies.
 */
package com.cymerio.engineermode.verifytest;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.SystemUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class MitTest {
    private final static String TAG = "MitTest";
    private Context mContext;
    private final static String ACTION_INSTALL_COMMIT = "com.cymerio.engineermode.INTENT_PACKAGE_INSTALL_COMMIT";
    private PackageManager mPackageManager;
    private PackageInstaller mPackageInstaller;
    /**
     * Set only by checkApkExist to the path of the matched file; launchTest calls installApk only
     * after that check succeeds, so installRunnable never runs before this is filled.
     */
    private String mitApkPath = null;
    private String targetScanDir = "/system/build-in-app/";
    private String targetApkName = "MIT.apk";
    private String targetPackageName = "com.vivo.apitest";
    private String targetClassName = "com.vivo.apitest.activity.HomeActivity";
    private PackageInstaller.Session mSession;
    private ProgressDialog mProgressDialog;
    /**
     * Guards the three callback fields below; the receiver writes them inside this lock and then
     * notifies it, so code waiting on the lock can read the status, the user-action intent and the
     * received flag together.
     */
    protected final Object mPackageInstallerTimeoutLock = new Object();
    protected Intent mCallbackIntent;
    protected boolean mCallbackReceived;
    protected int mCallbackStatus;
    /**
     * Default for a broadcast without EXTRA_STATUS; it is neither success nor pending-action, so
     * such a broadcast only sets mCallbackReceived.
     */
    protected static final int PACKAGE_INSTALLER_STATUS_UNDEFINED = -1000;

    public MitTest(Context context) {
        mContext = context;
        mPackageManager = context.getPackageManager();
        mPackageInstaller = mPackageManager.getPackageInstaller();
    }

    /**
     * Starts directly if installed; otherwise installs from the scanned APK, and the receiver
     * starts the test once the install succeeds; with no APK found a toast is shown.
     */
    public void launchTest() {
        boolean installed = checkIsInstall();
        if (installed) {
            startTest();
        } else {
            if (checkApkExist()) {
                installApk();
            } else {
                Toast.makeText(mContext, R.string.mit_test_apk_not_exist_tips, Toast.LENGTH_LONG)
                        .show();
            }
        }
    }

    private boolean checkIsInstall() {
        return SystemUtil.isAppInstalled(mContext, targetPackageName);
    }

    /**
     * Returns true for the first listed entry whose name equals MIT.apk ignoring case (so mit.APK
     * also matches) and records its path; a missing path, a non-directory or a null listing gives
     * false.
     */
    private boolean checkApkExist() {
        File installDir = new File(targetScanDir);
        if (!installDir.exists()) {
            LogUtil.d(TAG, installDir + " is not exists");
            return false;
        }

        if (!installDir.isDirectory()) {
            LogUtil.d(TAG, installDir + " is not a directory");
            return false;
        }

        File[] filelist = installDir.listFiles();
        if (null != filelist) {
            for (int i = 0; i < filelist.length; i++) {
                String fileName = filelist[i].getName();
                if (fileName.equalsIgnoreCase(targetApkName)) {
                    mitApkPath = filelist[i].getPath();
                    return true;
                }
            }
        }
        LogUtil.d(TAG, " not found !!");
        return false;
    }

    /**
     * Uses an explicit component; if the activity cannot be started the exception is caught and a
     * toast is shown instead of crashing.
     */
    private void startTest() {
        Intent intent = new Intent();
        try {
            intent.setClassName(targetPackageName, targetClassName);
            mContext.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(mContext, R.string.start_mit_test_fail_tips, Toast.LENGTH_LONG)
                    .show();
        }
    }

    private void installApk() {
        // The dialog is shown on the calling thread before the worker starts, because the
        // receiver, or the worker on an install error, dismisses it.
        showProgressDialog();
        Thread installThread = new Thread(installRunnable);
        installThread.start();
    }

    /**
     * Runs the blocking session I/O off the calling thread; any failure is posted to the main
     * looper, where the dialog is dismissed and a toast shown, because those UI calls belong on
     * the main thread.
     */
    private Runnable installRunnable = new Runnable() {
        public void run() {
            try {
                installPackage(mitApkPath, mBroadcastReceiver);
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.d(TAG, "installRunnable error : " + e.getMessage());
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        dismissProgressDialog();
                        Toast.makeText(mContext, R.string.start_mit_test_fail_tips,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        };
    };

    /**
     * Registered per session by getCommitCallback with no handler, so onReceive runs on the main
     * thread and may touch the dialog directly.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (mPackageInstallerTimeoutLock) {
                dismissProgressDialog();
                mCallbackStatus = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                        PACKAGE_INSTALLER_STATUS_UNDEFINED);
                LogUtil.d(TAG, "onReceive: mCallbackStatus =" + mCallbackStatus);
                if (mCallbackStatus == PackageInstaller.STATUS_SUCCESS) {
                    String installedPackage = intent
                            .getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME);
                    LogUtil.d(TAG, "onReceive: installed package =" + installedPackage);
                    // On success the receiver unregisters and launches only if the reported
                    // package is the target; for any other package it stays registered.
                    if (installedPackage.equals(targetPackageName)) {
                        mContext.unregisterReceiver(this);
                        startTest();
                    }
                } else if (mCallbackStatus == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    // The confirmation intent is only stored here, not started.
                    mCallbackIntent = (Intent) intent.getExtras().get(Intent.EXTRA_INTENT);
                }
                mCallbackReceived = true;
                mPackageInstallerTimeoutLock.notify();
            }
        }
    };

    /**
     * Creates a full-install session, copies the file into it in 64 KiB chunks and commits; the
     * call returns once the commit is queued, and the outcome arrives later as the receiver's
     * broadcast.
     */
    public void installPackage(String packageLocation, BroadcastReceiver receiver)
            throws Exception {
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.installFlags |= 0x100;
        int sessionId = mPackageInstaller.createSession(params);
        mSession = mPackageInstaller.openSession(sessionId);
        File file = new File(packageLocation);
        InputStream in = new FileInputStream(file);
        // The declared size is the file length, e.g. a 3,000,000-byte APK reserves exactly that
        // for the session entry named MitTestInstaller.
        OutputStream out = mSession.openWrite("MitTestInstaller", 0, file.length());
        byte[] buffer = new byte[65536];
        int c;
        while ((c = in.read(buffer)) != -1) {
            out.write(buffer, 0, c);
        }

        // Flushes the written bytes to disk before the stream is closed and the session committed.
        mSession.fsync(out);
        out.close();
        // getCommitCallback registers the receiver before the IntentSender reaches commit, so the
        // result broadcast already has a listener when it is sent.
        mSession.commit(getCommitCallback(sessionId, receiver));
        mSession.close();
        in.close();
    }

    /**
     * Each session gets its own action, e.g. session 42 gives
     * "com.cymerio.engineermode.INTENT_PACKAGE_INSTALL_COMMIT.42". Using sessionId as the request
     * code keeps pending intents of different sessions distinct.
     */
    private IntentSender getCommitCallback(int sessionId, BroadcastReceiver receiver) {
        String action = ACTION_INSTALL_COMMIT + "." + sessionId;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(action);
        mContext.registerReceiver(receiver, intentFilter);
        Intent broadcastIntent = new Intent(action);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, sessionId,
                broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent.getIntentSender();
    }

    private void showProgressDialog() {
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setMessage(mContext.getString(R.string.installing_tips));
        // Not cancelable, so it stays until the receiver or the worker's error path dismisses it.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            // Clearing the reference makes a second dismiss call a no-op.
            mProgressDialog = null;
        }
    }
}
