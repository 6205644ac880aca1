/*
 * Arms an exact wake-up alarm that later broadcasts a private power-off action to this service's
 * own receiver, which then runs a ClearSdcardTask and calls ProcessCommonCmd.callShutdown.
 * onCreate registers the receiver, each onStartCommand re-arms the alarm using the optional time
 * extra, and onDestroy cancels the alarm and unregisters. The receiver also writes two persistent
 * properties when the system broadcasts its own shutdown.
 */
package com.cymerio.engineermode;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.SystemClock;
import android.os.SystemProperties;

import com.cymerio.engineermode.socketcommand.ProcessCommonCmd;
import com.cymerio.engineermode.utils.ClearSdcardTask;
import com.cymerio.engineermode.utils.LogUtil;

public class PnService extends Service {

    public static final int DEFAULT_TIME = 120;// seconds
    private Context mContext = null;

    /**
     * Kept across starts, so a start without a time extra reuses the value stored earlier.
     */
    private int mShutDownTime = DEFAULT_TIME;
    private static final String ACTION_POWER_OFF = "bbk.action.shutdown.atcmd";

    private static String TAG = "PnService";

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.i(TAG, "create PnService");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SHUTDOWN);
        filter.addAction(ACTION_POWER_OFF);
        // Not exported, which is why getPendingIntent sets this app's package on the alarm
        // broadcast.
        registerReceiver(usBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        mContext = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.i(TAG, "start PnService");
        if (intent != null && intent.hasExtra("time")) {
            mShutDownTime = intent.getIntExtra("time", DEFAULT_TIME);
            LogUtil.i(TAG, "power off after " + mShutDownTime);
        }
        setAlarmManager();
        // Sticky services may be recreated with a null intent; the new instance then arms the
        // alarm from DEFAULT_TIME.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        super.onDestroy();
        cancelAlarmManager();
        unregisterReceiver(usBroadcastReceiver);
    }

    final BroadcastReceiver usBroadcastReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent == null){
                return;
            }

            String action = intent.getAction();
            if(action == null){
                return;
            }
            LogUtil.i(TAG, "action:" + action);

            if(action.equals(Intent.ACTION_SHUTDOWN)){
                LogUtil.d(TAG, "set usb.config charging");
                SystemProperties.set("persist.sys.usb.config", "charging");
                SystemProperties.set("persist.sys.bbkem", "0");
            }else if(action.equals(ACTION_POWER_OFF)){
                ClearSdcardTask clearTask = new ClearSdcardTask(mContext);
                clearTask.setFlag(true,false);
                clearTask.execute();
                ProcessCommonCmd.callShutdown();
            }
        }

    };

    private void setAlarmManager() {
        // The field itself grows by 20 on each call. For example, 120 becomes 140.
        mShutDownTime += 20;// extra 20 seconds before shutdown
        LogUtil.d(TAG, "setAlarmManager(" + mShutDownTime + ")");
        try {
            AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            // For example, 140 s gives a trigger time 140000 ms after the current elapsed time,
            // counted even while the device sleeps.
            long triggertime = SystemClock.elapsedRealtime() + mShutDownTime *1000;
            am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggertime, getPendingIntent());
        }catch(Exception ex){
            LogUtil.d(TAG, "setAlarmManager():" + ex.getMessage());
        }
    }

    private void cancelAlarmManager() {
        LogUtil.d(TAG, "cancelAlarmManager()");
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        am.cancel(getPendingIntent());
    }

    private PendingIntent getPendingIntent() {
        Intent intent = new Intent(ACTION_POWER_OFF);
        intent.setPackage(mContext.getPackageName());
        // The same action, package and request code 0 are used every time, so cancel matches the
        // alarm set earlier and setting it again replaces that alarm.
        PendingIntent pintent  = PendingIntent.getBroadcast(mContext , 0, intent, 0);
        return pintent;
    }

}
