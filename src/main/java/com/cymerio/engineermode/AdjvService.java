/*
 * Runs as a foreground service that shows an ongoing notification reading "Scheduler Test running"
 * and does not support binding. onStartCommand creates a high-importance notification channel
 * where the API level requires one, posts the notification through startForeground and returns
 * START_STICKY.
 */
package com.cymerio.engineermode;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;

import com.cymerio.engineermode.utils.LogUtil;

public class AdjvService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String CHANNEL_ONE_ID = "AdjvService_CHANNEL_ONE_ID";
        String CHANNEL_ONE_NAME = "Channel One";
        Notification.Builder builder;
        // From API 26 onward a notification needs an existing channel, so the channel is
        // registered first and its ID is set on the builder below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID,
                    CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setShowBadge(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager manager = (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(notificationChannel);
        }
        builder = new Notification.Builder(getApplicationContext()).setContentTitle("AdjvService")
                .setSmallIcon(R.drawable.icon)
                .setContentText("Scheduler Test running").setWhen(System.currentTimeMillis());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(CHANNEL_ONE_ID);
        }

        Notification notification = builder.build();
        // FLAG_ONGOING_EVENT keeps the user from swiping the notification away while the service
        // runs.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        startForeground(1, notification);
        LogUtil.e(TAG, " start AdjvService");
        // START_STICKY asks the system to restart the service after it is killed, calling
        // onStartCommand again, which posts the notification again.
        return START_STICKY;
    }

    private static String TAG = "AdjvService";
}
