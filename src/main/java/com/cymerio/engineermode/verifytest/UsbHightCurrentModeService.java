/*
 * Foreground service that holds the USB high-current mode on while it runs. onCreate posts a
 * notification, writes a current limit to the USB power-supply sysfs node and sets the persistent
 * vendor property to "on". onDestroy writes "0" to the same node, sets the property to "off" and
 * removes the notification, so the mode lasts as long as the service.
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
import android.os.SystemProperties;

import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.FileUtil;
import com.cymerio.engineermode.utils.LogUtil;

public class UsbHightCurrentModeService extends Service {

    String TAG = "UsbHightCurrentModeService";
    private Context mContext;

    public void onCreate() {
        super.onCreate();
        LogUtil.d(TAG, "enable UsbHightCurrentModeService");
        String CHANNEL_ONE_ID = "com.cymerio.engineermode";
        String CHANNEL_ONE_NAME = "UsbHightCurrentModeService";
        Notification notification = null;
        Notification.Builder builder = new Notification.Builder(
                this.getApplicationContext());
        builder.setSmallIcon(R.drawable.icon)
                .setContentTitle(
                        getString(R.string.high_usb_current_mode_opened))
                .setWhen(System.currentTimeMillis());
        // Android O and later require a notification channel; the builder is then tied to that
        // channel id.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    CHANNEL_ONE_ID,
                    CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setShowBadge(true);
            notificationChannel
                    .setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(notificationChannel);
            }
            builder.setChannelId(CHANNEL_ONE_ID);
        }
        notification = builder.build();
        // Replacing defaults makes the notification play the default sound.
        notification.defaults = Notification.DEFAULT_SOUND;
        // Runs as a foreground service with notification id 1; stopForeground(true) in onDestroy
        // removes it.
        startForeground(1, notification);

        mContext = getApplication();
        FileUtil.writeToFile("1400000", "/sys/class/power_supply/usb/force_usb_icl");
        // Switches to "on" only when the property is "off" or unset; any other value is left as it
        // is.
        if (SystemProperties.get("persist.vendor.usb.highcurrentmode","off").equals("off")) {
            SystemProperties.set("persist.vendor.usb.highcurrentmode","on");
        }
    }

    public void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "disable UsbHightCurrentModeService");
        FileUtil.writeToFile("0", "/sys/class/power_supply/usb/force_usb_icl");
        // Set to "off" unconditionally, whatever the property held before onCreate.
        SystemProperties.set("persist.vendor.usb.highcurrentmode","off");
        this.stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding throws, so the service can only be run through a start request.
        throw new UnsupportedOperationException("Not yet implemented");
    }

}
