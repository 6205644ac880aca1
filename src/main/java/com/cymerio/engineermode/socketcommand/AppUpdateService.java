/*
 * Foreground service that takes an update package path from the "msg" extra and hands that file to
 * RecoverySystem.installPackage. onStartCommand parses the path and promotes the service to the
 * foreground. It then posts the install runnable one second later through the shared mHandler.
 * onDestroy clears every pending callback on that handler, which also ends the error-toast loop.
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
import android.os.RecoverySystem;
import android.widget.Toast;

import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;

import java.io.File;

public class AppUpdateService extends Service {
    private static final String TAG = "AppUpdateService";
    private Handler mHandler = new Handler();
    private File mUpdateFile;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.i(TAG, "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.i(TAG, "onStartCommand");

        // Without a "msg" extra there is nothing to install, so the service stops itself and asks
        // not to be restarted.
        if (intent != null && intent.hasExtra("msg")) {
            startForegroundNotification();

            String msg = intent.getStringExtra("msg");
            LogUtil.i(TAG, "msg = " + msg);

            // Skips exactly the length of the "--update_package=" prefix without checking that it
            // is there, so msg must start with it; for example "--update_package=/data/a.zip"
            // gives "/data/a.zip", and each "|" becomes a newline.
            String packagePath = msg.substring("--update_package=".length())
                    .replace("|", "\n");
            LogUtil.d(TAG, "packagePath:" + packagePath);
            mUpdateFile = new File(packagePath);
            // mUpdateFile is read later by the runnable, so it has to be set before this post.
            mHandler.postDelayed(mRecoverySystemRunnable, 1000);
        } else {
            LogUtil.i(TAG, "intent null stopSelf");
            stopSelf();
            return Service.START_NOT_STICKY;
        }
        // If the process is killed before stopping, the system redelivers this same intent, so the
        // install request runs again.
        return Service.START_REDELIVER_INTENT;
    }

    private Runnable mRecoverySystemRunnable = new Runnable() {
        public void run() {
            LogUtil.d(TAG, "mUpdateFile:" + mUpdateFile);
            try {
                RecoverySystem.installPackage(AppUpdateService.this, mUpdateFile);
            } catch (Exception e) {
                e.printStackTrace();
                // On failure a toast runnable is posted that re-posts itself every 3 seconds; it
                // only stops when onDestroy removes all callbacks from mHandler.
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        Toast.makeText(AppUpdateService.this,
                                "OEM install error.", Toast.LENGTH_SHORT).show();
                        mHandler.postDelayed(this, 3000);
                    }
                }, 3000);
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.i(TAG, "onDestroy");
        if (mHandler != null) {
            // mHandler is set to null afterwards, so no runnable can be posted once the service is
            // destroyed.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }

    }

    // Runs the service in the foreground with a notification
    private void startForegroundNotification() {
        NotificationManager notiManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);

        NotificationChannel channel = new NotificationChannel("EngineerMode", "AppUpdateService",
                NotificationManager.IMPORTANCE_LOW);
        notiManager.createNotificationChannel(channel);

        Notification.Builder builder = new Notification.Builder(getApplicationContext(),
                "EngineerMode");
        builder.setContentTitle("EngineerMode")
                .setSmallIcon(R.drawable.icon).
                setContentText("EngineerMode Running").
                setWhen(System.currentTimeMillis());
        Notification notification = builder.build();

        // Notification id 1 on the "EngineerMode" channel created above keeps the service in the
        // foreground during the delayed install.
        startForeground(1, notification);

    }
}
