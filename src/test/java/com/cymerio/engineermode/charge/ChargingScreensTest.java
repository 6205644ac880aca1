package com.cymerio.engineermode.charge;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemProperties;
import android.provider.Settings;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.BatteryTestScreen;
import com.cymerio.engineermode.ChargeMotorTestBase;
import com.cymerio.engineermode.DualChargingLightsTest;
import com.cymerio.engineermode.EngineerTest1;
import com.cymerio.engineermode.EngineerTest2;
import com.cymerio.engineermode.EngineerTest3;
import com.cymerio.engineermode.ItemsAnalyze;
import com.cymerio.engineermode.OtgTest;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.batterydebug.BatteryDebug;
import com.cymerio.engineermode.batterydebug.BatteryDebugService;
import com.cymerio.engineermode.verifytest.EngineerVerifyTest;
import com.cymerio.engineermode.verifytest.KeepScreenOnService;
import com.cymerio.engineermode.verifytest.UsbHightCurrentModeService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import vendor.factory.hardware.vivoem.V1_0.IEmCallback;
import vendor.factory.hardware.vivoem.V1_0.IVivoEm;

/**
 * Charging, battery, USB/Type-C, OTG, fan and charging-light jobs. No battery or charger node
 * exists on this machine, so the node-driven screens take their "node not there" paths; the
 * HAL stand-in's reply table answers the commands.
 */
// A tall screen, so that every row of the long lists is laid out.
@Config(qualifiers = "w411dp-h3000dp")
public class ChargingScreensTest extends ChargeMotorTestBase {

    private final boolean[] features = {AppFeature.BBK_CHARGER_TEST_SUPPORT,
            AppFeature.BBK_WIRELESS_CHARGER_TEST_SUPPORT, AppFeature.BBK_FAN_TEST_SUPPORT,
            AppFeature.BBK_DISPLAY_PORT_SUPPORT, AppFeature.BBK_SBU_VOLTAGE_TEST_SUPPORT,
            AppFeature.BBK_DOUBLE_BATTERY};

    @Override
    public void startApp() throws Exception {
        // The phone's feature file: the item lists are filtered by these flags at start.
        AppFeature.BBK_CHARGER_TEST_SUPPORT = true;
        AppFeature.BBK_WIRELESS_CHARGER_TEST_SUPPORT = true;
        AppFeature.BBK_FAN_TEST_SUPPORT = true;
        AppFeature.BBK_DISPLAY_PORT_SUPPORT = true;
        AppFeature.BBK_SBU_VOLTAGE_TEST_SUPPORT = true;
        AppFeature.BBK_DOUBLE_BATTERY = true;
        super.startApp();
    }

    @After
    public void resetFeatures() {
        AppFeature.BBK_CHARGER_TEST_SUPPORT = features[0];
        AppFeature.BBK_WIRELESS_CHARGER_TEST_SUPPORT = features[1];
        AppFeature.BBK_FAN_TEST_SUPPORT = features[2];
        AppFeature.BBK_DISPLAY_PORT_SUPPORT = features[3];
        AppFeature.BBK_SBU_VOLTAGE_TEST_SUPPORT = features[4];
        AppFeature.BBK_DOUBLE_BATTERY = features[5];
        // Its screen stays open (Robolectric destroys none): its flag would stop later Wi-Fi scans.
        ChargerTestScreenNew.running = false;
    }

    private Activity item(Class<? extends Activity> list, int title) {
        open(new Intent(app, list));
        return tap(app.getString(title));
    }

    private static void key(Activity screen, int keyCode) {
        screen.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void voltCurrentShowsTheBatteryNodes() {
        Activity screen = item(EngineerTest3.class, R.string.volt_current);
        assertTrue(screen instanceof BatteryTestScreen);
        String text = shown(screen);
        assertTrue(text, text.contains(app.getString(R.string.battery_percent) + ": null%"));
        assertTrue(text, text.contains(app.getString(R.string.charging_status) + ": null"));
    }

    @Test
    public void batteryAqcStepWaitsTwoSecondsBeforeVolumeDownPasses() {
        Activity screen = open(new Intent(app, BatteryTestScreen.class).putExtra("is_aqc_testing", true));
        key(screen, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(app.getString(R.string.lcm_wait_alert), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        key(screen, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertTrue(screen.isFinishing());
        assertEquals("BatteryTestScreen", shadowOf(screen).getResultIntent().getStringExtra("aqc_result"));
    }

    @Test
    public void chargeTestFailsWhenTheFastChargeNodeCannotBeRead() throws Exception {
        item(EngineerTest1.class, R.string.charge_test);
        waitFor(() -> follow() instanceof EngineerTest1);
        assertEquals("-1,0", SystemProperties.get("persist.sys.fast_charge"));
        assertEquals(app.getString(R.string.charge_error), ShadowToast.getTextOfLatestToast());
        assertEquals(2, result("charge_test"));
    }

    @Test
    public void chargeTestNewShowsFailureWhenTheChargerCannotSwitchTo5V2A() throws Exception {
        Activity screen = item(EngineerTest1.class, R.string.charge_test_new);
        assertTrue(screen instanceof ChargerTestScreenNew);
        waitFor(() -> shown(screen).contains(app.getString(R.string.fail) + "!!"));
        assertTrue(shown(screen).contains("save result error!"));
        assertEquals("done", SystemProperties.get("sys.chargertest.status"));
    }

    @Test
    public void wirelessChargeTestShowsUsbHintAndFailure() throws Exception {
        Activity screen = item(EngineerTest1.class, R.string.wireless_charge_test);
        assertTrue(screen instanceof WirelessChargerTest);
        broadcast(new Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", true));
        waitFor(() -> shown(screen).contains(app.getString(R.string.fail) + "!!"));
        assertTrue(shown(screen).contains(app.getString(R.string.wireless_charge_usb_in)));
    }

    @Test
    public void reverseWirelessChargeFailsWithoutCurrentRange() throws Exception {
        item(EngineerTest1.class, R.string.reverse_wireless_charge_test);
        waitFor(() -> follow() instanceof EngineerTest1);
        assertEquals(2, result("reverse_wireless_charge_test"));
    }

    @Test
    public void fastChargeCommandRunsTheTestAndShowsTheAlert() throws Exception {
        Robolectric.buildService(Class.forName("com.cymerio.engineermode.socketcommand"
                + ".SocketReceiverService").asSubclass(Service.class)).create();
        idle();
        IEmCallback tool = IVivoEm.getService().getServerCallback();
        assertEquals("error", tool.callbackEngineerMode("fast_charge 3"));
        assertEquals("ok", tool.callbackEngineerMode("fast_charge 0 1"));
        waitFor(() -> "1".equals(SystemProperties.get("persist.sys.fast_charge.test_finish")));
        assertEquals("-1,0", SystemProperties.get("persist.sys.fast_charge"));
        Intent alert;
        do {
            alert = shadowOf(app).getNextStartedService();
        } while (!AlertService.class.getName().equals(alert.getComponent().getClassName()));
        assertEquals(1, alert.getIntExtra("show_time", 3));
        Robolectric.buildService(AlertService.class, alert).create();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(app.getString(R.string.fast_charge_done)));
    }

    @Test
    public void chargerIcResetShowsTheHalReplyOnce() throws Exception {
        replies("write_policy_file:1324:/sys/class/power_supply/bq_bms/fg_reset", "ok");
        Activity screen = item(ItemsAnalyze.class, R.string.charger_ic_reset);
        tap(app.getString(R.string.reset));
        assertTrue(shown(screen).contains("OK"));
        assertFalse(screen.findViewById(R.id.btn_ic_reset).isEnabled());
    }

    @Test
    public void sbuVoltageRecordsFailureWithoutReading() {
        Activity screen = item(EngineerTest2.class, R.string.sbu_voltage_test);
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertEquals(2, result("sbu_voltage_test"));
    }

    @Test
    public void displayPortPollsDpcdUntilTheScreenCloses() throws Exception {
        Activity screen = item(EngineerTest2.class, R.string.typec_display_port);
        waitFor(() -> shown(screen).contains("dpcd0x413"));
        Thread poller = null;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().endsWith("DisplayPortThread")) {
                poller = thread;
            }
        }
        screen.finish();
        follow();
        poller.join(5000);
        assertFalse(poller.isAlive());
    }

    @Test
    public void displayPortVideoClosesOnStopExtra() {
        Intent play = new Intent().setClassName(app, TypecDisplayPortAcitivity.class.getName());
        TypecDisplayPortAcitivity video = (TypecDisplayPortAcitivity) open(play);
        video.onNewIntent(new Intent(play));
        assertFalse(video.isFinishing());
        video.onNewIntent(new Intent(play).putExtra("stop", "1"));
        assertTrue(video.isFinishing());
    }

    @Test
    public void otgAqcStepPassesOnlyOnAMouseClick() {
        Activity screen = open(new Intent(app, OtgTest.class).putExtra("is_aqc_testing", true));
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0);
        touch.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        screen.onTouchEvent(touch);
        assertFalse(screen.isFinishing());
        touch.setSource(InputDevice.SOURCE_MOUSE);
        screen.onTouchEvent(touch);
        assertTrue(screen.isFinishing());
        assertEquals("OtgTest", shadowOf(screen).getResultIntent().getStringExtra("aqc_result"));
        follow();
    }

    @Test
    public void fanTestWritesTheDutyAndShowsTheSpeed() throws Exception {
        replies("read_policy_file sys/class/timed_output/micro_fan/speed", "3200");
        Activity screen = item(EngineerTest2.class, R.string.fan_test);
        key(screen, KeyEvent.KEYCODE_VOLUME_UP);
        tap(app.getString(R.string.start_test));
        waitFor(() -> shown(screen).contains("3200"));
        key(screen, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(app.getString(R.string.stop_test_first), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(screen).contains("25"));
        tap(app.getString(R.string.stop_test));
    }

    @Test
    public void chargingLightsDimTheScreenAndReportAHalError() throws Exception {
        Settings.System.putInt(app.getContentResolver(), "screen_brightness_mode", 1);
        open(new Intent(app, DualChargingLightsTest.class));
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), "screen_brightness_mode"));
        assertEquals(app.getString(R.string.save_nv_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void batteryCapacityLimitationShowsTheHalReply() throws Exception {
        replies("executeCmd echo 40 > /sys/class/power_supply/battery/keep_chg_soc", "ok");
        open(new Intent(app, EngineerVerifyTest.class));
        top().findViewById(R.id.verify_view_2).performClick();
        idle();
        tap(app.getString(R.string.quality_battery_capacity_limitation));
        tap(app.getString(R.string.limitation_to_40));
        assertEquals(app.getString(R.string.nfc_set_ok), ShadowToast.getTextOfLatestToast());
        tap(app.getString(R.string.limitation_to_100));
        assertEquals(app.getString(R.string.nfc_set_fail), ShadowToast.getTextOfLatestToast());
    }

    private void verifyTab3() {
        open(new Intent(app, EngineerVerifyTest.class));
        top().findViewById(R.id.verify_view_3).performClick();
        idle();
    }

    @Test
    public void keepScreenBrightHoldsAWakeLockUntilUnchecked() {
        verifyTab3();
        check(R.string.keep_screen_bright);
        ServiceController<KeepScreenOnService> service = Robolectric.buildService(
                KeepScreenOnService.class, shadowOf(app).getNextStartedService()).create();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("opened", SystemProperties.get("sys.keep.screen.on"));
        check(R.string.keep_screen_bright);
        assertEquals(KeepScreenOnService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("closed", SystemProperties.get("sys.keep.screen.on"));
    }

    @Test
    public void highUsbCurrentModeIsOnWhileTheServiceRuns() {
        // Its verify row shows only on an authorized phone; the row and FloatingService start
        // the service with this intent.
        ServiceController<UsbHightCurrentModeService> service = Robolectric.buildService(
                UsbHightCurrentModeService.class, new Intent(app, UsbHightCurrentModeService.class))
                .create();
        assertEquals("on", SystemProperties.get("persist.vendor.usb.highcurrentmode"));
        service.destroy();
        assertEquals("off", SystemProperties.get("persist.vendor.usb.highcurrentmode"));
    }

    @Test
    public void batteryDebugPanelNeedsADirectChargeAdapter() {
        verifyTab3();
        check(R.string.battery_debug);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BatteryDebugService.class.getName(), started.getComponent().getClassName());
        BatteryDebugService service = Robolectric.buildService(BatteryDebugService.class, started)
                .create().startCommand(0, 1).get();
        assertNull(service.mTitle);
    }

    @Test
    public void batteryDebugSelectsAFirmwareFile() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        storage.mkdirs();
        new File(storage, "mcu.bin").createNewFile();
        new File(storage, "notes.txt").createNewFile();
        Activity chooser = open(new Intent(app, BatteryDebug.class));
        assertTrue(BatteryDebug.getCreateState());
        assertFalse(texts(dialog().getWindow().getDecorView()).contains("notes.txt"));
        tap("mcu.bin");
        assertTrue(chooser.isFinishing());
        Field choice = BatteryDebugService.class.getDeclaredField("mChoose");
        choice.setAccessible(true);
        assertEquals(new File(storage, "mcu.bin").getPath(), choice.get(null));
        choice.set(null, null);
    }
}
