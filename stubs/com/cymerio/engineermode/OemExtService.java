/*
 * Stand-in for the band service of the phones whose modem is the SAMSUNG solution, which
 * utils/BandInfoSamSung starts by name with the command "getHwBands" and which asks the modem's
 * OEM interface for its hardware bands. A device: the modem's answer is the file named by the Java
 * system property "engineermode.modem.bands", one line a section ("LTE:1,3", "TDSCDMA:34",
 * "WCDMA:1", "CDMA:BC0", "GSM:850,900"). It answers the five sections in that order, "null" for
 * each that the file lacks (all five without the file), in the local broadcast that
 * BandInfoSamSung waits for. The file is read at each command.
 */
package com.cymerio.engineermode;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.cymerio.engineermode.utils.LogUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class OemExtService extends Service {
    private static final String TAG = "OemExtService";
    private static final String BANDS_PROPERTY = "engineermode.modem.bands";
    private static final String[] SECTIONS = {"LTE:", "TDSCDMA:", "WCDMA:", "CDMA:", "GSM:"};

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
            reply.putExtra("supportHwBands", bands());
            LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private static String bands() {
        String[] answer = {"null", "null", "null", "null", "null"};
        String file = System.getProperty(BANDS_PROPERTY);
        if (file != null) {
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    for (int i = 0; i < SECTIONS.length; i++) {
                        if (line.trim().startsWith(SECTIONS[i])) {
                            answer[i] = line.trim();
                        }
                    }
                }
            } catch (IOException e) {
                LogUtil.d(TAG, "bands: " + e);
            }
        }
        return String.join(";", answer);
    }
}
