/*
 * Starts a factory-reset flow from a start intent. onStartCommand puts the service in the
 * foreground, reads the "msg" extra, and one second later on the main thread chooses a non-OEM
 * restore for "1" or an OEM restore for "2". If the lock screen is secure, the choice goes to
 * ClearLockActivity; otherwise SystemRestore runs directly.
 */
package com.cymerio.engineermode.socketcommand;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.cymerio.engineermode.ClearLockActivity;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.SystemRestore;
import com.cymerio.engineermode.utils.SystemUtil;

public class SystemRestoreService extends Service {
    private static final String TAG = "SystemRestoreService";
    /**
     * Built at construction with no looper argument, so posted work runs on the thread that
     * created the service.
     */
    private Handler mHandler = new Handler();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.i(TAG, "onStartCommand");

        // Goes foreground before anything else, ahead of the delayed work.
        startForegroundNotification();

        // A null intent or a missing extra falls back to "1", which means a non-OEM restore.
        String msg = "1";
        if (intent != null && intent.hasExtra("msg")) {
            msg = intent.getStringExtra("msg");
        }
        LogUtil.i(TAG, "msg = " + msg);
        final String cmd = msg;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Any other value does nothing, and the service stays in the foreground.
                if ("system_restore 1".equals(cmd) || "1".equals(cmd)) {
                    startMasterClear(false);
                } else if ("system_restore 2".equals(cmd) || "2".equals(cmd)) {
                    startMasterClear(true);
                }
            }
        }, 1000);
        // If the process is killed before the service stops, the system restarts it and redelivers
        // the same intent, scheduling the restore again.
        return START_REDELIVER_INTENT;
    }

    private void startMasterClear(boolean isOemFlag) {
        if (SystemUtil.isKeyguardSecure(this)) {
            final Intent i = new Intent(this, ClearLockActivity.class);
            i.putExtra("intent_type", 1);
            i.putExtra("oem_flag",isOemFlag);
            // NEW_TASK is required to start an activity from a service context.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } else {
            SystemRestore sr = new SystemRestore(this, isOemFlag);
            sr.restore();
        }
    }

    private void startForegroundNotification() {
        final NotificationManager notiManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String id = "EngineerMode";
        String description = "SystemRestoreService";
        int importance 
            = NotificationManager.IMPORTANCE_LOW;  
        NotificationChannel mChannel 
            = new NotificationChannel(id, description, importance);
        // Runs on every start with the same id; creating an existing channel again does not add a
        // duplicate.
        notiManager.createNotificationChannel(mChannel);
        Notification.Builder builder = new Notification.Builder(getApplicationContext(), id);
        builder.setContentTitle(id)  
            .setSmallIcon(R.drawable.icon)  
            .setContentText("EngineerMode Running")  
            .setWhen(System.currentTimeMillis());  
        Notification notification = builder.build();
        // Uses notification id 1, so repeated starts replace the same notification.
        startForeground(1, notification);
    }
}
