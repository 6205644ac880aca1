package com.cymerio.engineermode.aftersale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.SystemAppTest;
import com.cymerio.engineermode.aftersale.sda.SdaConnectService;
import com.cymerio.engineermode.aftersale.sda.SdaServerConnect;
import com.cymerio.engineermode.aftersale.sda.SdaSocketDispatcher;
import com.cymerio.engineermode.aftersale.sda.SdaStateManager;
import com.cymerio.engineermode.aftersale.sda.SdaWifiConnect;
import com.zxing.activity.CaptureActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

/** After-sale mode (code 5588): the QR scan, the station's Wi-Fi and server, the test ids. */
public class AfterSaleModeTest extends SystemAppTest {
    private static final String CODE = "android_vivo_sec_code://5588";

    @Before
    public void freshLinks() {
        // one per process on the phone; each test here has an application of its own
        ReflectionHelpers.setStaticField(SdaWifiConnect.class, "mInstance", null);
        ReflectionHelpers.setStaticField(SdaServerConnect.class, "mInstance", null);
    }

    private EngineerAfterSale afterSale() {
        return (EngineerAfterSale) screens.get(0);
    }

    private String state() {
        return ((TextView) afterSale().findViewById(R.id.current_state)).getText().toString();
    }

    /** Scans the station's QR code and runs the connect service the screen starts. */
    private void scan(SdaStation station) throws Exception {
        assertTrue(top() instanceof CaptureActivity);
        station.showQrCode(top());
        idle();
        follow();
        Robolectric.buildService(SdaConnectService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
    }

    private void pump() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        follow();
    }

    @Test
    public void serverRunsTheTestsItAsksForById() throws Exception {
        shadowOf(app.getSystemService(TelephonyManager.class)).setImei("866123456789012");
        secretCode(CODE);
        SdaStation station = new SdaStation(app, "station", Arrays.asList("103", "921", "999"), System.out);
        scan(station);
        station.run(this::pump);

        JSONObject device = new JSONObject(station.answers().get(0));
        assertEquals("866123456789012", device.getString("imei"));
        JSONObject imei = result(station, "103");
        assertEquals(0, imei.getInt("state"));
        assertEquals(0, result(station, "921").getInt("state"));
        JSONObject unknown = result(station, "999");
        assertEquals(1, unknown.getInt("state"));
        assertEquals("Not Support", unknown.getString("content"));
        JSONObject end = new JSONObject(station.answers().get(station.answers().size() - 1));
        assertEquals(0, end.getInt("checkend"));
        assertTrue(end.has("messageid"));
        assertEquals(app.getString(R.string.state_test_over), state());
    }

    @Test
    public void stateArrivingAfterTheExitIsConfirmedIsShown() {
        secretCode(CODE);
        EngineerAfterSale screen = afterSale();
        // What the exit dialog's OK does; the screen closes later.
        EngineerAfterSale.mInstance = null;
        screen.finish();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(EngineerAfterSale.ACTION_UPDATE_STATE)
                .putExtra(EngineerAfterSale.EXTRA_STATE, 0));
        idle();
        assertTrue(screen.isFinishing());
        assertEquals(app.getString(R.string.state_wifi_disconnect), state());
    }

    private static JSONObject result(SdaStation station, String id) throws Exception {
        for (String answer : station.answers()) {
            if (answer != null && answer.contains("\"id\":\"" + id + "\"")) {
                return new JSONObject(answer);
            }
        }
        throw new AssertionError("no result for " + id + " in " + station.answers());
    }

    @Test
    public void stationWifiOutOfRangeIsShown() throws Exception {
        secretCode(CODE);
        SdaStation station = new SdaStation(app, "station", Collections.<String>emptyList(), System.out);
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(
                Collections.singletonList(new ScanResult()));
        scan(station);
        idle();
        assertEquals(app.getString(R.string.state_no_wifi_matched), state());
    }

    @Test
    public void qrCodeWithoutServerIsRefused() throws Exception {
        secretCode(CODE);
        shadowOf(afterSale()).receiveResult(new Intent(app, CaptureActivity.class), Activity.RESULT_OK,
                new Intent().putExtra("qrCodeInfo", "{\"SSID\":\"station\",\"PASSWORD\":\"1\",\"IP\":\"x\"}"));
        assertEquals("can not found PORT from QR code", state());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void scannerTimeOutIsShown() {
        secretCode(CODE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        follow();
        assertEquals(app.getString(R.string.scan_time_out), state());
    }

    @Test
    public void manualTestAsksTheUserForTheVerdict() {
        secretCode(CODE);
        SdaSocketDispatcher dispatcher = new SdaSocketDispatcher();
        Handler handler = new Handler(Looper.getMainLooper());
        dispatcher.processCmd("check?id=930&messageid=4", handler);
        assertEquals(3, SdaStateManager.getTestState());
        Intent test = shadowOf(afterSale()).getNextStartedActivityForResult().intent;
        assertEquals(HeadSetTestAfterSale.class.getName(), test.getComponent().getClassName());

        shadowOf(afterSale()).receiveResult(test, Activity.RESULT_CANCELED, null);
        tap(app.getString(R.string.wrong));
        assertEquals(-1, SdaStateManager.getTestResult("930").getState());
        assertEquals("{\"status\":5,\"messageid\":\"5\"}",
                dispatcher.processCmd("check_state?id=930&messageid=5", handler));
        assertEquals("{\"status\":6,\"messageid\":\"6\"}",
                dispatcher.processCmd("check_state?id=931&messageid=6", handler));
    }

    @Test
    public void commandsOutsideTheProtocolGetNoAnswer() {
        secretCode(CODE);
        SdaSocketDispatcher dispatcher = new SdaSocketDispatcher();
        Handler handler = new Handler(Looper.getMainLooper());
        assertNull(dispatcher.processCmd("check?id=&messageid=1", handler));
        assertNull(dispatcher.processCmd("check?id=902?x&messageid=1", handler));
        assertNull(dispatcher.processCmd("hello", handler));
        assertNull(dispatcher.processCmd("checkbegin?messageid=2", handler));
        assertEquals(1, SdaStateManager.getTestState());
        assertNull(dispatcher.processCmd("check_result?id=911&messageid=3", handler));
    }

    @Test
    public void popUpCameraCalibrationOpensItsScreen() {
        AppFeature.BBK_CAMERA_POP_CLIB = true;
        try {
            secretCode(CODE);
            new SdaSocketDispatcher().processCmd("check?id=924&messageid=1", new Handler(Looper.getMainLooper()));
            assertEquals("com.cymerio.engineermode.cameramotor.engineer.popupcamera.CameraPopCalibration",
                    shadowOf(afterSale()).getNextStartedActivityForResult().intent.getComponent().getClassName());
        } finally {
            AppFeature.BBK_CAMERA_POP_CLIB = false;
        }
    }
}
