package com.cymerio.engineermode.verifytest.interference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;

import com.cymerio.engineermode.R;
import com.cymerio.engineermode.verifytest.EngineerVerifySkipActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.Arrays;

/** The sensor run-in tests of the verify list: sensor checks across reboots, A with the bands. */
public class SensorRuninScreensTest extends IntfRun {
    private SensorManager sensors;

    /** The phone's sensors that the check needs mounted. */
    @Before
    public void phoneSensors() {
        sensors = (SensorManager) app.getSystemService(Activity.SENSOR_SERVICE);
        for (int type : new int[] {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD,
                Sensor.TYPE_LIGHT, Sensor.TYPE_ORIENTATION, Sensor.TYPE_STEP_COUNTER, Sensor.TYPE_PROXIMITY}) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
        }
    }

    /** One event of each of these sensors. */
    private void report(int... types) {
        for (int type : types) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(type)).setValues(new float[] {1f, 2f, 9.8f})
                    .setTimestamp(System.nanoTime()).build());
        }
    }

    private static final int[] REPORTING = {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD,
            Sensor.TYPE_ORIENTATION, Sensor.TYPE_LIGHT};

    /** The sensors report each second of the phone's time until the phone reboots. */
    private void reportUntilReboot(int reboots) throws Exception {
        for (int i = 0; i < 400 && rebootReasons().size() < reboots; i++) {
            report(REPORTING);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(2);
            follow();
        }
        assertEquals(reboots, rebootReasons().size());
    }

    @Test
    public void runInATransmitsOnTheBandsThenBRunsAndBothEndAfterTheirHours() throws Exception {
        AutoTestItemParameters.saveStringParameter("sensor_rf_a_hours", "0");
        AutoTestItemParameters.saveStringParameter("sensor_rf_b_hours", "0");
        AutoTestItemParameters.saveStringParameter("sensor_rf_a_duration", "1");
        verifyCategory("sensor_running");
        tap("Sensor run-in test A");
        Activity check = top();
        assertEquals(IntfSensorTest.class, check.getClass());
        for (int i = 0; i < 3000 && !PaTestManager.getInstance(app).isBandOpened(); i++) {
            Thread.sleep(20);
        }
        reportUntilReboot(1);
        assertEquals("PASS", text(check, R.id.id_mount_status));
        assertEquals("PASS", text(check, R.id.id_iic_register_result));
        assertEquals("sensor_rf_reboot", rebootReasons().get(0));
        // The band is closed before the reboot.
        assertTrue(sent().containsAll(Arrays.asList("emit 1 11B_LONG_1_MBPS def normal", "emit_stop")));

        // A is over after its hours: the boot goes on with B, without bands.
        assertEquals(SensorRuninTestActivity.class, boot().getClass());
        until(() -> top() instanceof IntfSensorTest);
        reportUntilReboot(2);
        boot();
        until(() -> top() instanceof ResultActivity);
        assertEquals(Arrays.asList("Pass", "Sensor tests", "PASS"), shown().subList(0, 3));
        assertFalse(AutoTestHelper.getRunningState());
    }

    @Test
    public void aSensorThatStopsReportingFailsItsI2cCheckAndTheRunAsksWhetherToGoOn() throws Exception {
        AutoTestItemParameters.saveStringParameter("sensor_rf_b_i2c_timeout", "2");
        verifyCategory("sensor_running");
        tap("Sensor run-in test B");
        Activity check = top();
        for (int i = 0; i < 3; i++) {
            report(REPORTING);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // The accelerometer is silent for longer than the 2 s timeout.
        for (int i = 0; i < 25; i++) {
            report(Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ORIENTATION, Sensor.TYPE_LIGHT);
            Thread.sleep(100);
        }
        report(REPORTING);
        assertEquals("acc NG\nmag PASS\nlight PASS\norientation PASS", text(check, R.id.id_iic_register_result));

        for (int i = 0; i < 200 && dialog() == null; i++) {
            report(REPORTING);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertTrue(texts(dialog().getWindow().getDecorView()).contains(
                "The test failed. Go on with the next item?"));
        tap("Cancel");
        assertEquals(EngineerVerifySkipActivity.class, top().getClass());
        assertTrue(rebootReasons().isEmpty());
        assertFalse(AutoTestHelper.getRunningState());
    }

    @Test
    public void theSettingsShowTheRunInValuesInUse() throws Exception {
        verifyCategory("sensor_running");
        PreferenceActivity settings = (PreferenceActivity) tap("Settings");
        assertEquals("48", settings.findPreference("sensor_rf_a_hours").getSummary());
        assertEquals("2", settings.findPreference("sensor_rf_b_duration").getSummary());
        ((EditTextPreference) settings.findPreference("sensor_rf_b_hours")).setText("12");
        assertEquals("12", settings.findPreference("sensor_rf_b_hours").getSummary());
        assertEquals(12, AutoTestItemParameters.getIntParameter("sensor_rf_b_hours", 48));
    }
}
