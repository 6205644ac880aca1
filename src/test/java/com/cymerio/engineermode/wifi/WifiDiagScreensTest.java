package com.cymerio.engineermode.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.widget.TextView;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.SystemAppTest;
import com.cymerio.engineermode.wifi.QrCode.BlackBackgroundQrcode;
import com.cymerio.engineermode.wifi.wifitest.WifiCouplingTestActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import vendor.factory.hardware.vivoem.V1_0.IVivoEm;

/**
 * Diag over Wi-Fi as the station drives it (AtcidSocketDiagActivity and the diag link), ADB over
 * Wi-Fi (AdbWifiActivity with AdbWifiService), the Wi-Fi coupling test and the black QR screen.
 */
public class WifiDiagScreensTest extends SystemAppTest {
    private ServiceController<AdbWifiService> adbWifi;
    private Object solutionBefore;
    private boolean solutionSet;

    @After
    public void stopServices() throws Exception {
        if (adbWifi != null) {
            adbWifi.destroy();
        }
        // The diag screen's poller and link end with the screen; its refresh timer, which the
        // screen leaves running, is stopped here so that it does not run on into other tests.
        for (Activity screen : screens) {
            if (screen instanceof AtcidSocketDiagActivity) {
                ((AtcidSocketDiagActivity) screen).onDestroy();
                java.lang.reflect.Field timer = AtcidSocketDiagActivity.class.getDeclaredField("runTimer");
                timer.setAccessible(true);
                ((java.util.Timer) timer.get(screen)).cancel();
            }
        }
        System.clearProperty("engineermode.diag.station");
        if (solutionSet) {
            cachedSolution().set(null, solutionBefore);
        }
    }

    private String text(int id) {
        return app.getString(id);
    }

    private static String shown(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void runUntil(BooleanSupplier done, StationWifi ap, long millis) throws InterruptedException {
        FactoryWifiLinkTest.runUntil(done, ap, millis);
    }

    private static java.lang.reflect.Field cachedSolution() throws Exception {
        java.lang.reflect.Field cached = AppFeature.class.getDeclaredField("mSolution");
        cached.setAccessible(true);
        return cached;
    }

    /**
     * The platform whose diag daemon the phone has. AppFeature reads it once per process, so the
     * value read before is put back after the test.
     */
    private void solution(String solution) throws Exception {
        solutionBefore = cachedSolution().get(null);
        solutionSet = true;
        SystemProperties.set("ro.vivo.product.solution", solution);
        cachedSolution().set(null, null);
    }

    private Activity diagScreen(String netInfo) {
        return open(new Intent().setClassName(app, AtcidSocketDiagActivity.class.getName())
                .putExtra("netInfo", netInfo));
    }

    @Test
    public void theStationCommandsThePhoneOverTheDiagLink() throws Exception {
        solution("QCOM");
        try (DiagStation station = new DiagStation()) {
            System.setProperty("engineermode.diag.station", station.address());
            Activity screen = diagScreen("start5GATM,127.0.0.1,2500");
            assertEquals(text(R.string.diag_socket_title_5g), screen.getTitle().toString());
            assertEquals("start:127.0.0.1 -c2 -p 2500", station.awaitRequest(60000));

            station.send("connected");
            String connected = text(R.string.atcid_socket_success) + "\nip:127.0.0.1[port:2500]";
            runUntil(() -> connected.equals(shown(screen, R.id.diag_socket1)), null, 60000);

            // The station's last command ends the test: the phone leaves FTM and reboots.
            station.send("test_ok");
            PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
            runUntil(() -> shadowOf(power).getRebootReasons().contains("engineermode-diag"), null, 60000);
        }
    }

    @Test
    public void aStationThatDoesNotAnswerIsReportedAndABadAddressOpensNoLink() throws Exception {
        solution("QCOM");
        DiagStation station = new DiagStation();
        String address = station.address();
        station.close();
        System.setProperty("engineermode.diag.station", address);
        Activity screen = diagScreen("startATM,127.0.0.1,2500");
        assertEquals(text(R.string.diag_socket_title), screen.getTitle().toString());
        String error = text(R.string.atcid_socket_error) + "\nip:127.0.0.1[port:2500]";
        runUntil(() -> error.equals(shown(screen, R.id.diag_socket1)), null, 60000);

        try (DiagStation listening = new DiagStation()) {
            System.setProperty("engineermode.diag.station", listening.address());
            diagScreen("startATM,station -p 1,2500");
            assertNull(listening.awaitRequest(1000));
        }
    }

    @Test
    public void quittingTheDiagScreenOnMtkPutsTheModemBackInNormalMode() throws Exception {
        solution("MTK");
        SystemProperties.set("persist.vendor.atm.mdmode", "meta");
        Activity screen = diagScreen("startATM,127.0.0.1,2500");
        tap(text(R.string.diag_quit));
        assertTrue(screen.isDestroyed());
        assertEquals("normal", SystemProperties.get("persist.vendor.atm.mdmode"));
    }

    @Test
    public void adbOverWifiTriesTheStationWifiOnlyWhileTheLightSensorIsDarkOrIgnored() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        shadowOf(sensors).addSensor(light);
        // The screen (verify entry quality_adb_wifi_key) starts the service and binds to it.
        Intent start = new Intent().setClassName(app, AdbWifiService.class.getName())
                .putExtra(AdbWifiService.EXTRA_ADB_WIFI_CMD, AdbWifiService.CMD_START_WIFI_DIAG);
        adbWifi = Robolectric.buildService(AdbWifiService.class, start).create().startCommand(0, 1);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AdbWifiService.class), adbWifi.get().onBind(start));
        Activity screen = open(new Intent().setClassName(app, AdbWifiActivity.class.getName()));

        StationWifi softAp = new StationWifi("SoftAP", "00:11:22:33:44:66", -40);
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(light).setValues(new float[] {100}).build());
        long end = System.currentTimeMillis() + 3000;
        runUntil(() -> System.currentTimeMillis() > end, softAp, 60000);
        assertEquals("SoftAP:-40", shown(screen, R.id.adb_wifi_text2));
        assertEquals(text(R.string.diag_socket_light) + "100" + text(R.string.diag_socket_range) + "20)",
                shown(screen, R.id.adb_wifi_text1));
        assertEquals(text(R.string.socket_wifi_match), shown(screen, R.id.adb_wifi_text3));

        // With the light check off the phone joins SoftAP; this machine has no static address
        // configuration for it, so the join fails and says so.
        tap(text(R.string.adb_wifi_light_switch));
        runUntil(() -> text(R.string.diag_socket_wifi_error).equals(shown(screen, R.id.adb_wifi_text3)),
                softAp, 60000);
    }

    @Test
    public void wifiCouplingTestWithoutItsChannelFileSaysSo() {
        Activity screen = open(new Intent().setClassName(app, WifiCouplingTestActivity.class.getName())
                .putExtra("init", "36,-600"));
        assertEquals(text(R.string.wifi_coupling_test_title), screen.getTitle().toString());
        assertEquals(text(R.string.wifi_dlchannel_title) + "36", shown(screen, R.id.wifi_dlchannel));
        assertEquals(text(R.string.load_wifi_file_fail), ShadowToast.getTextOfLatestToast());
        // The coupling test takes the Wi-Fi from the factory link.
        assertEquals(AtcidSocketService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void wifiCouplingStartsAChannelOnTheStationSignalNotOnAFailedSignalRead() throws Exception {
        File file = new File("/sdcard/wifi_self_test/last_wifi_test.xml");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ("<?xml version=\"1.0\"?>\n<wifiTestItems>\n"
                + "\t<wifiSetting timeout=\"1\" failContinue=\"true\" trigger=\"1\" scpcMode=\"false\" reboot=\"false\"/>\n"
                + "\t<wifiItem id=\"1\" name=\"2.4G main\" antenna=\"1\" wlanMode=\"0\" channel=\"1\" freq=\"2412\" rate=\"1\" power=\"15\" enable=\"true\"/>\n"
                + "\t<wifiItem id=\"2\" name=\"2.4G aux\" antenna=\"2\" wlanMode=\"0\" channel=\"1\" freq=\"2412\" rate=\"1\" power=\"15\" enable=\"true\"/>\n"
                + "</wifiTestItems>\n").getBytes(StandardCharsets.UTF_8));
        String[] testMode = {"AT+WIFIRF=0,1,1,0", "OK", "AT+WIFIRF=0,2,1,0", "OK", "AT+WIFIRF=0,2,0,0", "OK"};
        // The modem has no answer to the signal read yet: the screen shows the read's fallback.
        replies(testMode);
        Activity screen = open(new Intent().setClassName(app, WifiCouplingTestActivity.class.getName())
                .putExtra("init", "36,-600"));
        try {
            String noSignal = text(R.string.wifi_rxagc_title) + "988.0dbm";
            runUntil(() -> noSignal.equals(shown(screen, R.id.wifi_rxagc)), null, 60000);
            long end = System.currentTimeMillis() + 3000;
            runUntil(() -> System.currentTimeMillis() > end, null, 60000);
            TextView main = find(screen.getWindow().getDecorView(), "2.4G main");
            assertEquals(Color.BLUE, main.getCurrentTextColor());

            // The station's signal, -50 dBm, reaches the expected -60: the first channel is tested.
            String[] signal = Arrays.copyOf(testMode, testMode.length + 2);
            signal[testMode.length] = "AT+BK_RSSIS=2,1,4,0,21100,21700,1,0,0,21400,1,3,1,18050,-230,3,50,0,0,0,1,21130,-230,3,50,0";
            signal[testMode.length + 1] = "RSSIS:-500";
            replies(signal);
            runUntil(() -> find(screen.getWindow().getDecorView(), "2.4G main").getCurrentTextColor() == Color.GREEN,
                    null, 60000);
        } finally {
            screen.finish();
            follow();
            file.delete();
            file.getParentFile().delete();
            System.clearProperty(IVivoEm.REPLIES_PROPERTY);
        }
    }

    @Test
    public void theBlackQrScreenStaysOnlyWhileAsked() {
        Activity black = open(new Intent().setClassName(app, BlackBackgroundQrcode.class.getName())
                .putExtra("action", "start"));
        assertFalse(black.isFinishing());
        ((BlackBackgroundQrcode) black).onNewIntent(new Intent());
        assertTrue(black.isFinishing());
    }
}
