/*
 * Shows a fast-charge dialog as a system-dialog window while the service runs and dismisses it
 * when the service stops; onStart schedules that stop after a number of seconds taken from the
 * intent.
 */
package com.cymerio.engineermode.charge;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.view.WindowManager;

import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;

public class AlertService extends Service {
    private String TAG = "AlertService";
    private AlertDialog doneAlert = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        doneAlert = new AlertDialog.Builder(this).create();
        // The window type is set before show(); the content layout is applied after show() to the
        // window that now exists.
        doneAlert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_DIALOG);
        doneAlert.show();
        doneAlert.getWindow().setContentView(R.layout.fastcharge_dialog);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // show_time is in seconds with a default of 3 (a 3000 ms sleep); each start spawns its own
        // timer, and the first to finish stops the service.
        final int time = intent.getIntExtra("show_time", 3);
        LogUtil.d(TAG, "onStart dismiss after " + time + " seconds");

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(time * 1000);
                    LogUtil.d(TAG, "onStart stopSelf");
                    AlertService.this.stopSelf();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "onDestroy");
        if (doneAlert != null) {
            doneAlert.dismiss();
            doneAlert.cancel();
        }
    }
}
