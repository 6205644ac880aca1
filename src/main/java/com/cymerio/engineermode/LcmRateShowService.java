/*
 * Keeps a foreground notification showing the display's current refresh rate and refreshes it when
 * the peak refresh rate setting changes. onStartCommand stores the running instance in mInstance,
 * reads the rate, posts the notification and registers a settings observer tied to mHandler. An
 * UPDATE message on that handler calls updateLcmRateNotification, which rereads the rate on the
 * live instance or starts the service if none exists. onDestroy unregisters the observer and
 * clears mInstance.
 */
package com.cymerio.engineermode;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Display;
import android.view.WindowManager;

import com.cymerio.engineermode.utils.EngineerModeSettingsObserver;
import com.cymerio.engineermode.utils.LogUtil;

public class LcmRateShowService extends Service {
    private static final String TAG = "LcmRateShowService";
    private static final int NOTIFY_ID = 123;
    private Notification mNotification = null;
    private NotificationManager mNotificationManager = null;
    private Notification.Builder mBuilder = null;
    private float lcmRate = 0.0f;

    /**
     * Set in onStartCommand and cleared in onDestroy; updateLcmRateNotification checks it for null
     * to decide between refreshing the notification and starting the service.
     */
    public static LcmRateShowService mInstance = null;
    EngineerModeSettingsObserver engineerModeSettingsObserver;
    public static final int UPDATE = 1;
    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == UPDATE) {
                LogUtil.d(TAG, "UPDATE");
                updateLcmRateNotification(mInstance);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent){
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.d(TAG, "onStartCommand");
        mInstance = this;
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
        // The rate is read here for the first notification text; e.g. 120.0 gives the
        // lcm_rate_current string followed by 120.0HZ.
        lcmRate = display.getRefreshRate();
        mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        // The channel is created before the builder references its id.
        NotificationChannel channel = new NotificationChannel("lcm_rate", "lcm_rate_service", importance);
        mNotificationManager.createNotificationChannel(channel);
        mBuilder = new Notification.Builder(this, "lcm_rate")
                .setContentTitle("")
                .setSmallIcon(R.drawable.floating_default)
                .setWhen(System.currentTimeMillis())
                .setContentText(getString(R.string.lcm_rate_current) + lcmRate + "HZ");

        mNotification = mBuilder.build();
        // Starts in the foreground under NOTIFY_ID; later updates reuse the same id, so the
        // notification is replaced rather than duplicated.
        startForeground(NOTIFY_ID, mNotification);

        engineerModeSettingsObserver = new EngineerModeSettingsObserver(this, mHandler);
        Uri peakRefreshRateUri = Settings.System.getUriFor(Settings.System.PEAK_REFRESH_RATE);
        LogUtil.d(TAG, "peak_refresh_rate uri: " + peakRefreshRateUri.toString());
        // Only this exact URI is watched, with descendants excluded.
        getContentResolver().registerContentObserver(peakRefreshRateUri,false,engineerModeSettingsObserver);
        return super.onStartCommand(intent, flags, startId);
    }

    private void notifyLcmRateChanged() {
        // mNotification is set in onStartCommand after display, so this check also guarantees
        // display is available. The 500 ms sleep delays the reread so that the text reflects the
        // rate after that wait, and it blocks the calling thread for that time.
        if(mNotification != null){
            SystemClock.sleep(500);
            lcmRate = display.getRefreshRate();
            LogUtil.d(TAG, "notifyLcmRateChanged: " + lcmRate);
            mBuilder.setContentText(getString(R.string.lcm_rate_current) + lcmRate + "HZ");
            mNotification = mBuilder.build();
            startForeground(NOTIFY_ID, mNotification);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "onDestroy");
        getContentResolver().unregisterContentObserver(engineerModeSettingsObserver);
        // Drops any UPDATE still queued so that no refresh runs after the service has been
        // destroyed.
        mHandler.removeMessages(UPDATE);
        mNotificationManager.cancel(NOTIFY_ID);
        mInstance = null;
    }

    private WindowManager windowManager;
    private Display display;
    /**
     * With no live instance, starting the service makes onStartCommand build a fresh notification
     * with the current rate.
     */
    public static void updateLcmRateNotification(Context context){
       LcmRateShowService instance = mInstance;
       if(instance != null){
           instance.notifyLcmRateChanged();
       } else {
           Intent intent = new Intent(context, LcmRateShowService.class);
           context.startService(intent);
       }
    }
}
