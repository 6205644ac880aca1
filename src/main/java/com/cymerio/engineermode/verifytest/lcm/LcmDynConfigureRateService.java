/*
 * Keeps the display at a chosen refresh rate and shows an ongoing notification while it does so.
 * Each start intent carrying a "currentRate" float replaces the worker thread. Every 5 seconds
 * that thread reapplies the rate through RefreshRateRequester and posts a message to the
 * main-thread handler. The handler removes the notification and rebuilds it a second later with
 * that rate. A running LcmRateShowService is stopped on start and has its notification brought
 * back on destroy, when the rate is also restored.
 */
package com.cymerio.engineermode.verifytest.lcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.cymerio.engineermode.LcmRateShowService;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.RefreshRateRequester;
import com.cymerio.engineermode.utils.LogUtil;

public class LcmDynConfigureRateService extends Service {

    private static final String TAG = "LcmDynConfigureRateService";

    private final int MSG_UPDATE_ICON = 0;// 图标更新Handler消息ID
    private static final int NOTIFY_ID = 2;// 通知消息ID
    private Notification mNotification = null;
    private NotificationManager mNotificationManager = null;
    private Context mContext = null;
    private int[] mCheckList = null;
    private float mCurrentRate;
    /**
     * Loop flag for DynConfigureRateTask, shared between the main thread and the worker; a task
     * sets it to true when it starts, and onDestroy sets it to false.
     */
    private boolean mRunning = false;
    /**
     * Records that a running LcmRateShowService was stopped here, so onDestroy can bring its
     * notification back.
     */
    private boolean needRestoreLcmShowService = false;
    private DynConfigureRateHandler mDynConfigureRateHandler = null;
    private DynConfigureRateTask mDynConfigureRateTask = null;

    public LcmDynConfigureRateService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        // Created on the main thread, so all notification work in handleMessage runs there rather
        // than on the worker thread.
        if (null == mDynConfigureRateHandler) {
            mDynConfigureRateHandler = new DynConfigureRateHandler();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.d(TAG, "onStartCommand:" + intent);
        if (intent != null && intent.hasExtra("currentRate")) {
            // A running LcmRateShowService is stopped before this service starts applying its own
            // rate.
            if (LcmRateShowService.mInstance != null) {
                LcmRateShowService.mInstance.stopSelf();
                needRestoreLcmShowService = true;
            }
            // hasExtra was checked above, so the default of 60 applies only when the extra is
            // present but is not a float.
            mCurrentRate = intent.getFloatExtra("currentRate", 60);
            LogUtil.d(TAG, "onStartCommand：mCurrentRate = " + mCurrentRate);

            // Interrupting the previous thread wakes it from its sleep with an exception that ends
            // its loop, before a new task starts with the new rate.
            if (mDynConfigureRateTask != null) {
                mDynConfigureRateTask.interrupt();
                mDynConfigureRateTask = null;
            }
            mDynConfigureRateTask = new DynConfigureRateTask();
            mDynConfigureRateTask.start();
            return super.onStartCommand(intent, flags, startId);
        } else {
            // A null intent, as the system passes when it restarts the service, or an intent
            // without the extra stops the service; START_NOT_STICKY keeps the system from
            // restarting it for this command.
            LogUtil.d(TAG, "stopSelf");
            stopSelf();
            return START_NOT_STICKY;
        }
    }

    @Override
    public void onDestroy() {
        LogUtil.d(TAG, "onDestroy()");
        mRunning = false;
        if (mDynConfigureRateTask != null) {
            mDynConfigureRateTask.interrupt();
            mDynConfigureRateTask = null;
        }
        // Clears queued updates, including a notifyShow still waiting out its one-second delay, so
        // the notification is not rebuilt after notifyClose below.
        mDynConfigureRateHandler.removeCallbacksAndMessages(null);
        notifyClose();
        RefreshRateRequester.restoreRefreshRate();
        if (needRestoreLcmShowService) {
            LcmRateShowService.updateLcmRateNotification(this);
        }
    }

    private void notifyShow(float rate) {
        // A built notification means one is showing; it is rebuilt only after notifyClose has set
        // mNotification back to null.
        if (mNotification != null) {
            return;
        } else {
            LogUtil.v(TAG, "notifyShow():" + rate);
        }
        // The channel ID is NOTIFY_ID as text, "2", so that notifyClose can delete the same
        // channel.
        String channelID = String.valueOf(NOTIFY_ID);
        String channelName = "lcm_configure_channel";
        NotificationChannel channel = new NotificationChannel(
                channelID, channelName, NotificationManager.IMPORTANCE_LOW);
        channel.enableLights(false);
        channel.setShowBadge(false);

        Notification.Builder mNotificationBuilder = new Notification.Builder(mContext);
        mNotificationBuilder.setSmallIcon(R.drawable.floating_default);
        String title = mContext.getText(R.string.lcm_configure_rate_tip) + ":" + rate + "HZ";
        mNotificationBuilder.setContentTitle(title);
        mNotificationBuilder.setChannelId(channelID);
        mNotificationBuilder.setAutoCancel(false);
        mNotificationBuilder.setWhen(System.currentTimeMillis());
        mNotificationBuilder.setOngoing(true);

        // Tapping the notification opens the configuration activity; FLAG_ACTIVITY_NEW_TASK is
        // needed because a service is not an activity context.
        Intent iIntent = new Intent(mContext, LcmDynConfigureRateActivity.class);
        iIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);// 设置Intent的启动模式
        PendingIntent iPendingIntent = PendingIntent.getActivity(mContext, 0, iIntent, 0);
        mNotificationBuilder.setContentIntent(iPendingIntent); // 设置PendingIntent
        mNotification = mNotificationBuilder.build();
        // The flags are set directly on the built notification, so the user cannot clear it from
        // the shade.
        mNotification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_FOREGROUND_SERVICE;
        mNotificationManager = (NotificationManager) mContext.getSystemService(NOTIFICATION_SERVICE);
        mNotificationManager.createNotificationChannel(channel);
        mNotificationManager.notify(NOTIFY_ID, mNotification);
    }

    private void notifyClose() {
        // The mNotification check makes a close before any show, or a second close, do nothing;
        // the manager reference is dropped together with the notification.
        if (null != mNotification) {
            mNotificationManager.deleteNotificationChannel(String.valueOf(NOTIFY_ID));
            mNotificationManager.cancel(NOTIFY_ID);
            mNotificationManager = null;
            mNotification = null;
        }
    }

    private class DynConfigureRateTask extends Thread {
        @Override
        public void run() {
            // An interrupt during the sleep throws InterruptedException, which lands in the catch
            // below and ends the thread; any other exception ends it the same way.
            try {
                mRunning = true;
                // Each pass reapplies mCurrentRate, read fresh every time, then posts
                // MSG_UPDATE_ICON with the rate in a bundle under "setRate", then waits 5 seconds.
                while (mRunning) {
                    RefreshRateRequester.setRefreshRate(mContext.getContentResolver(), mCurrentRate);
                    Message msg = mDynConfigureRateHandler.obtainMessage(MSG_UPDATE_ICON);
                    Bundle bundle = new Bundle();
                    bundle.putFloat("setRate", mCurrentRate);
                    msg.setData(bundle);
                    mDynConfigureRateHandler.sendMessage(msg);
                    Thread.sleep(5000L);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * On each tick, closes the notification, then shows it again a second later with the rate from
     * the message bundle, without holding the handler's thread meanwhile.
     */
    private class DynConfigureRateHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The rate is copied out of the bundle into a local before it is posted, because the
            // Looper recycles the message after handleMessage returns.
            if (msg.what == MSG_UPDATE_ICON) {
                notifyClose();
                float rate = msg.getData().getFloat("setRate");
                postDelayed(() -> notifyShow(rate), 1000L);
            }
        }
    }
}
