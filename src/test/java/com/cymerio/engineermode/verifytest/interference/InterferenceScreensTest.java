package com.cymerio.engineermode.verifytest.interference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemProperties;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import com.cymerio.engineermode.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/** The interference test of the verify list: its runs, across reboots, its settings. */
public class InterferenceScreensTest extends IntfRun {

    private Activity bandTest() {
        verifyCategory("interference");
        return tap("Band interference test");
    }

    private static List<String> wifiCommands() {
        return sent().stream().filter(c -> c.startsWith("emit") || c.contains("wifi"))
                .collect(Collectors.toList());
    }

    @Test
    public void aRunOnABandGoesThroughItsItemsAndEndsOnTheResults() throws Exception {
        AutoTestItemParameters.saveStringParameter("intf_sensor_duration", "1");
        Activity run = bandTest();
        assertEquals(InterferenceActivity.class, run.getClass());
        // The modem reports no cellular band here: the phone's two Wi-Fi bands.
        assertTrue(shown().containsAll(Arrays.asList("2.4 G WiFi", "5.8 G WiFi")));
        tap("2.4 G WiFi");
        tap("Start test");
        assertFalse(run.findViewById(R.id.startTest).isEnabled());
        // The floating status view shows the antenna the run chose.
        ServiceController<intfTestService> overlay = Robolectric.buildService(intfTestService.class).create();
        for (int i = 0; i < 3000 && !texts(overlay.get().mFloatLayout).contains("Antenna: upper"); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(texts(overlay.get().mFloatLayout).contains("Antenna: upper"));
        overlay.destroy();

        until(() -> top() instanceof ResultActivity);
        assertEquals(Arrays.asList("wifi_init", "emit 1 11B_LONG_1_MBPS def normal", "emit_stop",
                "exit_wifi_test"), wifiCommands());
        List<String> results = shown();
        assertEquals("Fail", results.get(0));
        // No camera is listed for the test in this phone's features; no sensor is mounted; the
        // touch panel has no factory key.
        assertTrue(results.toString(), results.containsAll(Arrays.asList("Camera tests", "PASS")));
        int sensor = results.indexOf("Sensor tests");
        assertTrue(results.toString(), results.get(sensor + 2).endsWith(":sensor_mount_fail"));
        int touch = results.indexOf("Touch panel tests");
        assertTrue(results.get(touch + 2).endsWith(":no touchscreen factory key"));
        assertFalse(AutoTestHelper.getRunningState());

        Activity result = top();
        tap("Exit");
        assertEquals("Exit the test?", texts(dialog().getWindow().getDecorView()).get(0));
        tap("OK");
        assertTrue(result.isDestroyed());
        assertFalse(screens.contains(result));
        assertTrue(app.getSharedPreferences("prefs_intf_current", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void aRunNeedsABandAnItemAndABatteryThatIsNotFull() throws Exception {
        Activity run = bandTest();
        tap("Start test");
        assertEquals("No band is selected.", texts(dialog().getWindow().getDecorView()).get(0));
        tap("OK");

        tap("2.4 G WiFi");
        shadowOf(app.getSystemService(BatteryManager.class)).setIntProperty(
                BatteryManager.BATTERY_PROPERTY_CAPACITY, 100);
        tap("Start test");
        assertEquals(app.getString(R.string.intf_charge_full_tips), ShadowToast.getTextOfLatestToast());

        AutoTestItemParameters.saveBoolParameter("intf_allow_full_power_switch", true);
        for (String item : new String[] {"intf_camera_switch_key", "int_sensor_switch_key",
                "intf_bad_screen_switch", "intf_reboot_switch"}) {
            AutoTestItemParameters.saveBoolParameter(item, false);
        }
        tap("Start test");
        assertEquals("No test item is switched on in the settings.",
                texts(dialog().getWindow().getDecorView()).get(0));
        assertTrue(run.findViewById(R.id.startTest).isEnabled());
        assertFalse(AutoTestHelper.getRunningState());
        assertTrue(wifiCommands().isEmpty());
    }

    @Test
    public void backDuringARunCancelsItAndClosesTheBand() throws Exception {
        Activity run = bandTest();
        tap("2.4 G WiFi");
        tap("Start test");
        for (int i = 0; i < 3000 && !PaTestManager.getInstance(app).isBandOpened(); i++) {
            Thread.sleep(20);
        }
        run.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        run.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        tap("OK");
        Button start = run.findViewById(R.id.startTest);
        until(start::isEnabled);
        assertEquals(run, top());
        assertFalse(AutoTestHelper.getRunningState());
        assertFalse(PaTestManager.getInstance(app).isBandOpened());
        assertEquals(Arrays.asList("wifi_init", "emit 1 11B_LONG_1_MBPS def normal", "emit_stop",
                "exit_wifi_test"), wifiCommands());
    }

    @Test
    public void theRebootItemRebootsOnEachBandAndTheRunGoesOnAfterTheBoot() throws Exception {
        for (String item : new String[] {"intf_camera_switch_key", "int_sensor_switch_key",
                "intf_bad_screen_switch"}) {
            AutoTestItemParameters.saveBoolParameter(item, false);
        }
        AutoTestItemParameters.saveBoolParameter("intf_reboot_switch", true);
        bandTest();
        tap("2.4 G WiFi");
        tap("5.8 G WiFi");
        tap("Start test");
        until(() -> rebootReasons().size() == 1);
        assertEquals("Int_RF_reboot", rebootReasons().get(0));

        assertEquals(InterferenceActivity.class, boot().getClass());
        until(() -> rebootReasons().size() == 2);
        until(() -> wifiCommands().contains("emit 157 11A_6_MBPS DEF normal"));

        boot();
        until(() -> top() instanceof ResultActivity);
        assertEquals(Arrays.asList("Pass", "Reboot", "PASS"), shown().subList(0, 3));
    }

    @Test
    public void aCellularBandIsSentToTheModemAsTheDiagPaCommand() throws Exception {
        // A run on a Wi-Fi band and LTE band 28 rebooted on the first band, as its reboot item
        // does.
        AutoTestItemParameters.saveBoolParameter("intf_camera_switch_key", false);
        AutoTestItemParameters.saveBoolParameter("int_sensor_switch_key", false);
        AutoTestItemParameters.saveBoolParameter("intf_bad_screen_switch", false);
        AutoTestItemParameters.saveBoolParameter("intf_reboot_switch", true);
        app.getSharedPreferences("prefs_intf_current", Context.MODE_PRIVATE).edit()
                .putString("bands_selected", "{\"0\":\"2.4 G WiFi\",\"1\":\"LTE-B28\"}")
                .putInt("current_band_index", 0).putInt("current_item_index", 0)
                .putBoolean("intf_reboot_runing", true).commit();
        AutoTestHelper.setRunningState(true);
        // The phone's diag tool reports the transmitter open.
        SystemProperties.set("persist.sys.patest", "pa_finish");
        boot();
        until(() -> PaTestManager.getInstance(app).isBandOpened());
        SystemProperties.set("persist.sys.patest", "init");
        until(() -> rebootReasons().size() == 1);
        assertEquals(Arrays.asList("executeCmd /system/bin/diag_dci_pa_test -t 3 -b 28 -s 1 -r 24 -m 0 -p 0",
                "executeCmd /system/bin/diag_dci_pa_test 3 100"),
                sent().stream().filter(c -> c.startsWith("executeCmd")).collect(Collectors.toList()));
        String results = app.getSharedPreferences("prefs_intf_result", Context.MODE_PRIVATE)
                .getString("result_reboot", "");
        assertTrue(results, results.contains("\"band\":\"2.4 G WiFi\""));
    }

    @Test
    public void duringARunTheChargeControllerChargesALowBatteryAndStopsAFullOne() throws Exception {
        bandTest();
        AutoTestHelper.setRunningState(true);
        broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 30));
        broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 60));
        assertEquals(Arrays.asList("set_disable_charging 0", "set_disable_charging 1"),
                sent().stream().filter(c -> c.startsWith("set_disable_charging")).collect(Collectors.toList()));
    }

    @Test
    public void theFirstModelsCameraLoadShowsTheBandOpenFromTheMainThread() throws Exception {
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(id, info);
        }
        try {
            // The band is still being sent when the camera screen opens.
            PaSendQcom pa = (PaSendQcom) PaTestManager.getInstance(app).mPaSend;
            pa.isSending = true;
            Activity camera = open(new Intent(app,
                    com.cymerio.engineermode.verifytest.interference.camera.CameraActivity.class)
                    .putExtra("test_item", "default").putExtra("picture_size", "default")
                    .putExtra("preview_size", "default"));
            TextView state = camera.findViewById(R.id.cur_exec_times);
            assertEquals(app.getString(R.string.rf_send_begin), state.getText().toString());
            List<Thread> writers = new CopyOnWriteArrayList<>();
            state.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    writers.add(Thread.currentThread());
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            pa.isSending = false;
            until(() -> state.getText().toString().equals(app.getString(R.string.rf_send_end)));
            assertEquals(Arrays.asList(Looper.getMainLooper().getThread()), writers);
        } finally {
            ShadowCamera.clearCameraInfo();
        }
    }

    @Test
    public void theSettingsShowTheValuesInUseAndKeepTheChargeSwitchesOpposite() throws Exception {
        verifyCategory("interference");
        PreferenceActivity settings = (PreferenceActivity) tap("Settings");
        assertEquals("10", settings.findPreference("intf_photo_preview_duration").getSummary());
        assertEquals("0.66", settings.findPreference("intf_bad_screen_threshold_per").getSummary());
        ((EditTextPreference) settings.findPreference("intf_sensor_duration")).setText("5");
        assertEquals("5", settings.findPreference("intf_sensor_duration").getSummary());
        assertEquals(5, AutoTestItemParameters.getIntParameter("intf_sensor_duration", 30));

        CheckBoxPreference charge = (CheckBoxPreference) settings.findPreference("intf_charge_controller_switch");
        CheckBoxPreference fullBattery = (CheckBoxPreference) settings.findPreference("intf_allow_full_power_switch");
        assertTrue(charge.isChecked());
        assertFalse(fullBattery.isChecked());
        tap("Charge control (40 to 55 %)");
        assertFalse(charge.isChecked());
        assertTrue(fullBattery.isChecked());
        assertTrue(AutoTestItemParameters.getBoolParameter("intf_allow_full_power_switch", false));

        tap("Battery high-temperature protection");
        // Without the battery node (none here) the protection counts as on: the tap turns it off.
        until(() -> sent().contains("executeCmd echo 40 > /sys/class/power_supply/battery/fixed_temp"));
    }
}
