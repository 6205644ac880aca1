/*
 * Switches the display refresh rate according to per-rate flags in the start intent and shows the
 * current rate in an ongoing notification. With more than one flag set, a background thread cycles
 * through the flagged rates. It applies each one through RefreshRateRequester and sends its Hz
 * value to a main-thread handler, which replaces the notification. With a single flag, the rate is
 * applied once. The held notification object marks whether one is showing, so notifyClose must run
 * before notifyShow can post again. Stopping the service ends the cycle, removes the notification,
 * restores the refresh rate and refreshes LcmRateShowService's notification if that service was
 * stopped on start.
 */
package com.cymerio.engineermode.verifytest.lcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.cymerio.engineermode.LcmRateShowService;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.RefreshRateRequester;
import com.cymerio.engineermode.utils.LogUtil;

public class LcmDynRefeshRateService extends Service {
    private static final String TAG = "LcmDynRefeshRateService";
    private static final int NOTIFY_ID = 0;
    private Notification mNotification = null;
    private NotificationManager mNotificationManager = null;

    private Context mContext = null;
    /**
     * Selection flags indexed like mCheckListRate: 1 uses the rate at that index and 0 skips it;
     * taken from the "rate" extra, and at least four entries are read.
     */
    private int[] mCheckList = null;
    /**
     * Index-to-Hz table shared by the cycling thread and the single-rate path; setRateBydriver's
     * switch uses the same order.
     */
    private final int[] mCheckListRate = {60, 90, 120, 144};
    /**
     * Seconds each rate stays applied while cycling; from the "time" extra, default 5.
     */
    private int mTime = 5;

    private final int MSG_UPDATE_ICON = 0;

    private DynRefeshRateTask mDynRefeshRateTask = null;
    private DynRefeshRateHandler mDynRefeshRateHandler = null;
    /**
     * Loop condition of DynRefeshRateTask; the thread sets it true itself and onDestroy clears it.
     */
    private boolean mRefeshing = false;
    /**
     * Set when a running LcmRateShowService is stopped here, so that onDestroy brings its
     * notification back.
     */
    private boolean needRestoreLcmShowService = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        if (mDynRefeshRateHandler == null) {
            // Created in onCreate on the main thread, so icon updates and the delayed notifyShow
            // posts run on the main looper.
            mDynRefeshRateHandler = new DynRefeshRateHandler();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.d(TAG, "onStartCommand:" + intent);
        // A start without rate flags has nothing to apply, so the service stops and asks not to be
        // recreated.
        if (null == intent || !intent.hasExtra("rate")) {
            LogUtil.d(TAG, "stopSelf");
            stopSelf();
            return Service.START_NOT_STICKY;
        }

        if (LcmRateShowService.mInstance != null) {
            LcmRateShowService.mInstance.stopSelf();
            needRestoreLcmShowService = true;
        }

        mCheckList = intent.getIntArrayExtra("rate");
        mTime = intent.getIntExtra("time", 5);
        LogUtil.d(TAG, "mRate:" + mCheckList[0] + "," + mCheckList[1] + "," + mCheckList[2] + "," + mCheckList[3] + ",mTime:" + mTime);

        // A repeated start replaces a running cycle; the interrupt wakes the old thread from its
        // sleep and ends it through the caught exception.
        if (mDynRefeshRateTask != null) {
            mDynRefeshRateTask.interrupt();
            mDynRefeshRateTask = null;
        }

        // Flags are 0 or 1, so the sum counts the selected rates; {1,0,1,1} gives 3 and starts
        // cycling, while {0,1,0,0} gives 1 and takes the single-rate branch.
        int rateNum = mCheckList[0] + mCheckList[1] + mCheckList[2] + mCheckList[3];
        if (rateNum > 1) {
            mDynRefeshRateTask = new DynRefeshRateTask();
            mDynRefeshRateTask.start();
        } else {
            int rate60 = mCheckList[0];
            int rate90 = rate60 + mCheckList[1];
            int rate120 = rate90 + mCheckList[2];
            int fillNum = 0;
            // fillNum ends as the index of the first flag equal to 1; for {0,1,0,0} it stops at 1,
            // so 90 Hz is applied and shown.
            for (int flag : mCheckList) {
                if (flag == 1) {
                    break;
                }
                fillNum++;
            }
            setRateBydriver(fillNum);

            // notifyShow posts nothing while an earlier notification is still held in
            // mNotification.
            notifyShow(mCheckListRate[fillNum]);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        LogUtil.d(TAG, "onDestroy()");

        // Clearing the flag stops the loop at its next check, and the interrupt ends a thread that
        // is sleeping or about to sleep.
        mRefeshing = false;
        if (mDynRefeshRateTask != null) {
            mDynRefeshRateTask.interrupt();
            mDynRefeshRateTask = null;
        }

        // Drops pending icon updates and delayed notifyShow posts, so no notification reappears
        // after it is closed below.
        mDynRefeshRateHandler.removeCallbacksAndMessages(null);
        notifyClose();
        RefreshRateRequester.restoreRefreshRate();

        if (needRestoreLcmShowService) {
            LcmRateShowService.updateLcmRateNotification(this);
        }

    }

    private class DynRefeshRateTask extends Thread {
        @Override
        public void run() {

            int index = 0;
            try {
                mRefeshing = true;
                // Walks the flags as a ring, wrapping to 0 past the end and skipping zero flags
                // without sleeping; with {1,0,1,1} and mTime 5 the rate goes 60, 120, 144, 60 Hz
                // and so on, each held 5 seconds.
                while (mRefeshing) {
                    if (index >= mCheckList.length) {
                        index = 0;
                    }
                    if (mCheckList[index] == 0) {
                        index++;
                        continue;
                    }

                    setRateBydriver(index);

                    // The rate is applied from this thread, but the notification change is handed
                    // to the main-thread handler with the Hz value in arg1.
                    Message msg = mDynRefeshRateHandler.obtainMessage(MSG_UPDATE_ICON);
                    msg.arg1 = mCheckListRate[index];
                    mDynRefeshRateHandler.sendMessage(msg);
                    Thread.sleep(mTime * 1000);
                    index++;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Maps an index of mCheckListRate to the same rate in Hz and requests it; indexes outside 0 to
     * 3 change nothing.
     */
    private void setRateBydriver(int fillNum) {
        switch (fillNum) {
            case 0:
                RefreshRateRequester.setRefreshRate(mContext.getContentResolver(), 60.0f);
                break;
            case 1:
                RefreshRateRequester.setRefreshRate(mContext.getContentResolver(), 90.0f);
                break;
            case 2:
                RefreshRateRequester.setRefreshRate(mContext.getContentResolver(), 120.0f);
                break;
            case 3:
                RefreshRateRequester.setRefreshRate(mContext.getContentResolver(), 144.0f);
                break;
            default:
                break;
        }
    }

    private class DynRefeshRateHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_UPDATE_ICON) {
                // notifyShow does nothing while a notification exists, so the old one must be
                // closed first. The new one is posted a second later, without blocking the main
                // thread in between.
                notifyClose();
                final int hz = msg.arg1;
                postDelayed(() -> notifyShow(hz), 1000);
            }
        }
    }

    private void notifyShow(int hz) {

        int title, icon;
        if (mNotification != null) return;

        LogUtil.v(TAG, "notifyShow():" + hz);
        String mChannelID = "1";
        String mChannelName = "lcm_channel";
        // The channel is created again on each post because notifyClose deletes channel "1".
        NotificationChannel mNotificationChannel = new NotificationChannel(mChannelID, mChannelName, NotificationManager.IMPORTANCE_LOW);
        mNotificationChannel.enableLights(false);
        mNotificationChannel.setShowBadge(false);

        Notification.Builder mNotificationBuilder = new Notification.Builder(mContext);

        // Any Hz other than 60, 90 or 120 falls through to the 144 Hz title and icon.
        if (hz == 60) {
            title = R.string.lcm_dyn_refesh_rate_60;
            icon = R.drawable.ic_lcm_rate_60;
        } else if (hz == 90) {
            title = R.string.lcm_dyn_refesh_rate_90;
            icon = R.drawable.ic_lcm_rate_90;
        } else if (hz == 120) {
            title = R.string.lcm_dyn_refesh_rate_120;
            icon = R.drawable.ic_lcm_rate_120;
        } else {
            title = R.string.lcm_dyn_refesh_rate_144;
            icon = R.drawable.ic_lcm_rate_144;
        }
        mNotificationBuilder.setSmallIcon(icon);


        String noticontent = mContext.getText(R.string.lcm_dyn_refesh_rate) + ":" + mContext.getText(title);
        mNotificationBuilder.setContentTitle(noticontent);

        mNotificationBuilder.setChannelId(mChannelID);
        mNotificationBuilder.setAutoCancel(false);
        mNotificationBuilder.setWhen(System.currentTimeMillis());
        mNotificationBuilder.setOngoing(true);
        Intent iIntent = new Intent(mContext, LcmDynRefeshRateActivity.class);
        iIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent iPendingIntent = PendingIntent.getActivity(mContext, 0, iIntent, 0);
        mNotificationBuilder.setContentIntent(iPendingIntent);
        mNotification = mNotificationBuilder.build();
        // Replaces the builder's flags so the user cannot clear the notification.
        mNotification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_FOREGROUND_SERVICE;

        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.createNotificationChannel(mNotificationChannel);
        mNotificationManager.notify(NOTIFY_ID, mNotification);
    }

    private void notifyClose() {
        // Does nothing when no notification is held, so the calls from both the handler and
        // onDestroy can overlap.
        if (mNotification != null) {
            mNotificationManager.deleteNotificationChannel("1");
            mNotificationManager.cancel(NOTIFY_ID);
            mNotificationManager = null;
            mNotification = null;
        }
    }
}
