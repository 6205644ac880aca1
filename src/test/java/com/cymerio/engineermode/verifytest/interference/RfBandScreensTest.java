package com.cymerio.engineermode.verifytest.interference;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemProperties;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.OemExtService;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.BandInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/** The RF band setting of the touch-panel verify list, and the band lists of the modems. */
public class RfBandScreensTest extends IntfRun {

    private Activity bandSetting() {
        verifyCategory("tp");
        return tap("RF band setting");
    }

    private static List<String> bands(Activity screen) {
        ListAdapter adapter = ((ListView) screen.findViewById(R.id.bandset_bandList)).getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            out.add((String) adapter.getItem(i));
        }
        return out;
    }

    @Test
    public void aBandIsSentOnTheChosenAntennaUntilItIsStopped() throws Exception {
        Activity bandSet = bandSetting();
        assertEquals(RfBandSetActivity.class, bandSet.getClass());
        tap("2.4 G WiFi");
        tap("Use the lower antenna");
        tap("Start test");
        Button start = bandSet.findViewById(R.id.bandSet_start);
        until(() -> start.isEnabled() && "Stop test".contentEquals(start.getText()));

        // The floating view of the band state.
        Intent state = started(RfBandStateService.class);
        ServiceController<RfBandStateService> overlay =
                Robolectric.buildService(RfBandStateService.class, state).create().startCommand(0, 1);
        assertEquals(Arrays.asList("Antenna: lower", "2.4 G WiFi"), texts(overlay.get().mFloatLayout));
        overlay.destroy();

        // The phone lists the state view among its running services while the band is sent.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, RfBandStateService.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        tap("Stop test");
        until(() -> start.isEnabled() && "Start test".contentEquals(start.getText()));
        assertEquals(Arrays.asList("wifi_init", "emit 1 11B_LONG_1_MBPS def normal", "emit_stop",
                "exit_wifi_test"), sent().stream().filter(c -> !c.startsWith("dpdt"))
                .collect(Collectors.toList()));
        assertEquals("down", SystemProperties.get("persist.sys.rfdpdt"));
    }

    @Test
    public void theModemsBandMasksGiveTheBandsOfTheList() {
        // The modem's answer to the band request: 100 bytes as hex. The LTE masks (65633, 6828)
        // hold bands 1 and 3, the TD-SCDMA masks (68468, 67311) band 39, the GSM/W-CDMA masks
        // (1877, 441_946_2954 of both subscriptions) DCS 1800, GSM 850 and W-CDMA band 1.
        byte[] reply = new byte[100];
        reply[0] = 0x7e;
        reply[1] = 0x7d;
        reply[2] = 0x05;
        reply[26] = 0x05;
        reply[10] = 0x20;
        reply[18] = 0x20;
        for (int nv : new int[] {34, 42, 66}) {
            reply[nv] = (byte) 0x80;
            reply[nv + 2] = 0x48;
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : reply) {
            hex.append(String.format("%02X", b));
        }
        List<String> bands = new ArrayList<>();
        new BandInfo(app) {
            @Override
            public String sendMiscInfo(int phoneId, int commandId, String buffer) {
                return commandId == MISC_INFO_BAND_INFO_REQUEST ? hex.toString() : null;
            }
        }.getBandInfo(bands::addAll);
        assertEquals(Arrays.asList("GSM1800", "GSM850", "TD-SCDMA-B39", "W-CDMA-B1", "LTE-B1",
                "LTE-B3", "2.4 G WiFi", "5.8 G WiFi"), bands);
    }

    @Test
    public void onASamsungModemTheBandServiceGivesTheBandsAndAtCommandsSendThem() throws Exception {
        ReflectionHelpers.setStaticField(AppFeature.class, "mSolution", "SAMSUNG");
        // The bands that the band service reported at an earlier start; the phone's AT daemon runs.
        app.getSharedPreferences("prefs_intf_bands", Context.MODE_PRIVATE).edit()
                .putString("bands_all", "LTE:1,3;TDSCDMA:34;WCDMA:1,9;CDMA:BC0;GSM:850,900").commit();
        SystemProperties.set("persist.sys.bbkem", "1");
        Activity bandSet = bandSetting();
        Intent ask = started(OemExtService.class);
        assertEquals("getHwBands", ask.getStringExtra("command"));
        Robolectric.buildService(OemExtService.class, ask).create().startCommand(0, 1);
        idle();
        // W-CDMA band 9 is none of the bands the test sends.
        assertEquals(Arrays.asList("LTE-B1", "LTE-B3", "TD-SCDMA-B34", "W-CDMA-B1", "BC0", "GSM850",
                "GSM900", "DC_3-n41", "DC_3-n78", "2.4 G WiFi", "5.8 G WiFi"), bands(bandSet));

        tap("LTE-B3");
        tap("Start test");
        Button start = bandSet.findViewById(R.id.bandSet_start);
        until(() -> start.isEnabled() && "Stop test".contentEquals(start.getText()));
        List<String> at = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PaSendSamsung")) {
            if (item.msg.startsWith("ATcommand:")) {
                at.add(item.msg.substring("ATcommand:".length(), item.msg.indexOf('>')));
            }
        }
        assertEquals(Arrays.asList("AT+ANTSWSEL_REBOOT=0,0", "AT+ANTSWSEL_REBOOT=1,0",
                "AT+ANTSWSEL_REBOOT=2,0", "AT+ANTSWSEL_REBOOT=3,0", "AT+ANTSWSEL_REBOOT=4,0",
                "AT+LRFFINALSTART=1,3", "AT+LMODETEST", "AT+LTXSENDREQ=0,2,1741200,1,0,0,2,1,23"), at);
    }
}
