/*
 * Runs as a foreground, start-only service that begins a system update each time it is started.
 * onCreate posts a low-importance notification and enters the foreground once per instance, before
 * any start request is handled. Every start then either opens ClearLockActivity, when a secure
 * lock screen is set, or runs SystemUpdate.update directly.
 */
package com.cymerio.engineermode.socketcommand;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.cymerio.engineermode.ClearLockActivity;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.SystemUpdate;
import com.cymerio.engineermode.utils.SystemUtil;

public class SystemUpdateService extends Service {
    private final static String TAG = "SystemUpdateService";

    @Override
    public IBinder onBind(Intent intent) {
        // DO NOT SUPPORT BIND SERVICE
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.i(TAG, "onCreate");
        startForegroundNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String msg = intent.getStringExtra("msg");
            // The msg extra is only logged and does not affect what the update path does.
            LogUtil.i(TAG, "msg = " + msg);
        }
        // Runs even when intent is null, so a restart without an intent still triggers the update.
        startSystemUpdate();
        // If the process is killed after this returns, the system restarts the service and
        // redelivers the last intent, which runs the update path again.
        return START_REDELIVER_INTENT;
    }

    private void startSystemUpdate() {
        if (SystemUtil.isKeyguardSecure(this)) {
            Intent intent = new Intent(this, ClearLockActivity.class);
            intent.putExtra("intent_type", 2);
            // Needed because the activity is started from a service context, not from an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            SystemUpdate sw = new SystemUpdate(this);
            sw.update();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.i(TAG, "onDestroy");
    }

    private void startForegroundNotification() {
        NotificationManager notiManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel("EngineerMode", "SystemUpdateService",
                NotificationManager.IMPORTANCE_LOW);
        notiManager.createNotificationChannel(channel);
        Notification.Builder builder = new Notification.Builder(getApplicationContext(), "EngineerMode");
        builder.setContentTitle("EngineerMode").setSmallIcon(R.drawable.icon)
                .setContentText("EngineerMode Running").setWhen(System.currentTimeMillis());
        Notification notification = builder.build();
        this.startForeground(1, notification);
    }
}
