/*
 * Keeps the screen on while the service runs. onCreate posts a foreground notification, acquires a
 * bright-screen wake lock and sets sys.keep.screen.on to "opened". onDestroy releases the lock,
 * sets the property to "closed" and removes the notification, so the lock lives exactly as long as
 * the service.
 */
package com.cymerio.engineermode.verifytest;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemProperties;

import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;

public class KeepScreenOnService extends Service {
    String TAG = "KeepScreenOnService";
    private PowerManager mPowerManager;
    /**
     * Static but reassigned in every onCreate; onDestroy releases whichever lock the latest
     * onCreate created.
     */
    private static PowerManager.WakeLock sWakeLock = null;

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.d(TAG, "enable KeepScreenOnService");
        mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // SCREEN_BRIGHT_WAKE_LOCK keeps the display at full brightness, not just the CPU awake.
        sWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "myapp:mywakeuplock");
        String CHANNEL_ONE_ID = "com.cymerio.engineermode.keepbrighton";
        String CHANNEL_ONE_NAME = "keep bright on";
        Notification.Builder builder = new Notification.Builder( this.getApplicationContext());
        builder.setSmallIcon(R.drawable.icon)
                .setContentTitle(getString(R.string.screen_on_kept))
                .setWhen(System.currentTimeMillis());
        // From Android O on, a notification must name a channel, so the channel is created and
        // attached before build.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID, CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setShowBadge(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(notificationChannel);
            }
            builder.setChannelId(CHANNEL_ONE_ID);
        }
        Notification notification = builder.build();
        notification.defaults = Notification.DEFAULT_SOUND;
        // Running in the foreground with notification id 1 keeps the system from stopping the
        // service while it holds the wake lock.
        startForeground(1, notification);
        LogUtil.d(TAG, "start ForegroundNotification");
        sWakeLock.acquire();
        LogUtil.d(TAG, "wakelock is acquired");
        // Publishes the on/off state as a system property.
        SystemProperties.set("sys.keep.screen.on", "opened");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "disable KeepScreenOnService");
        sWakeLock.release();
        LogUtil.d(TAG, "wakelock is released");
        SystemProperties.set("sys.keep.screen.on", "closed");
        stopForeground(true);
        LogUtil.d(TAG, "disable ForegroundNotification");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound; a bind attempt throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
