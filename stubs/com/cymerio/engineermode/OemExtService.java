/*
 * Stand-in for the band service of the phones whose modem is the SAMSUNG solution, which
 * utils/BandInfoSamSung starts by name with the command "getHwBands" and which asks the modem's
 * OEM interface for its hardware bands. A device: there is no modem here, so it answers as a modem
 * that reports none ("null" for each of the five sections), in the local broadcast that
 * BandInfoSamSung waits for.
 */
package com.cymerio.engineermode;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.cymerio.engineermode.utils.LogUtil;

public class OemExtService extends Service {
    private static final String TAG = "OemExtService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String command = intent == null ? null : intent.getStringExtra("command");
        LogUtil.d(TAG, "command: " + command);
        if ("getHwBands".equals(command)) {
            Intent reply = new Intent("com.cymerio.getHwBands.completed");
            reply.putExtra("supportHwBands", "null;null;null;null;null");
            LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
