package com.cymerio.engineermode.socketcommand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.IPowerManager;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.provider.Settings;
import android.view.KeyEvent;

import com.cymerio.engineermode.ATLcmTest;
import com.cymerio.engineermode.WakeupTest;
import com.cymerio.engineermode.keycode.AutoKeyTest;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.concurrent.Future;

/**
 * The commands that open the app's test screens or another app's, and those that wait for what
 * the phone reports: a key, a broadcast, a sensor.
 */
public class ScreenCommandsTest extends FactoryToolRun {

    @Test
    public void keyTestOpensTheKeyScreenAndAnswersTheKeysPressed() {
        assertEquals("ok", send("key_test 1"));
        Activity keys = follow();
        assertEquals(AutoKeyTest.class, keys.getClass());
        press(KeyEvent.KEYCODE_VOLUME_UP);
        press(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals("+-", send("key_test 0"));
        assertTrue(keys.isFinishing());
        assertEquals("error command!", send("key_test 2"));
    }

    @Test
    public void wakeupOpensTheWakeupTestWhoseResultTheToolReads() throws Exception {
        assertEquals("ok", reply(sendLater("wakeup 1")));
        assertEquals(WakeupTest.class, top().getClass());
        assertTrue(top().getIntent().getBooleanExtra("mmi_command", false));
        press(KeyEvent.KEYCODE_WAKEUP);
        assertEquals("ok", send("wakeup 0"));
        // The tool saw no wake-up: the screen closes with a failure.
        reply(sendLater("wakeup 1"));
        Activity wakeup = top();
        assertEquals("ok", send("wakeup 2"));
        assertTrue(wakeup.isFinishing());
        assertEquals("error", send("wakeup 0"));
    }

    @Test
    public void backlightShowsTheWhiteScreenSetsTheBrightnessAndPutsItBack() throws Exception {
        // The phone's power service gives the brightness range.
        phoneService(Context.POWER_SERVICE, IPowerManager.class, (method, args) -> !method.equals("getBrightnessConstraint") ? null
                : (int) args[0] == PowerManager.BRIGHTNESS_CONSTRAINT_TYPE_MINIMUM ? 0.1f : 1f);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        Settings.System.putFloat(app.getContentResolver(), "screen_brightness_float", 0.4f);
        assertEquals("error command!", reply(sendLater("backlight 5")));
        Activity white = top();
        assertEquals(ATLcmTest.class, white.getClass());
        assertEquals("W", white.getIntent().getStringExtra("lcm_color"));
        assertEquals("ok", reply(sendLater("backlight 1")));
        assertEquals(0.1f, brightness(), 0);
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Settings.System.getInt(
                app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
        assertEquals("ok", reply(sendLater("backlight 2")));
        assertEquals(0.5f, brightness(), 0);
        assertEquals("ok", reply(sendLater("backlight percentage 50")));
        assertEquals(0.55f, brightness(), 0.0001);
        assertEquals("error", reply(sendLater("backlight percentage")));
        assertEquals("ok", reply(sendLater("backlight 0")));
        assertTrue(white.isFinishing());
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Settings.System.getInt(
                app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
        assertEquals(0.4f, brightness(), 0);
    }

    private float brightness() {
        return Settings.System.getFloat(app.getContentResolver(), "screen_brightness_float", -1);
    }

    @Test
    public void sideKeyCalibrationStartsTheSideKeyAppAndWaitsUntilItIsReady() throws Exception {
        Future<String> start = sendLater("sidekey:cali_right_start500");
        until(() -> otherApp("com.ndt.sidekey.calibration.core.CalibrateActivity") != null);
        assertEquals(SideKeyTransitionActivity.class, top().getClass());
        assertEquals(500, otherApp("com.ndt.sidekey.calibration.core.CalibrateActivity").getIntExtra("weight", 0));
        app.sendBroadcast(new Intent("com.ndt.msg.calibrate").putExtra("ready", true));
        assertEquals("ok", reply(start));
        // No result file of the side-key app on this machine.
        assertEquals("0", send("sidekey:cali_right_check"));
        assertEquals("0:not test", send("sidekey:cali_right_read"));
        assertEquals("0:not test", send("sidekey:test_left_read"));
        assertEquals("0:not test", send("sidekey:check_self_result"));
        assertEquals("error", send("sidekey:cali_left_startheavy"));
        assertEquals("error unknow cmd", send("sidekey:press"));
    }

    @Test
    public void lcmForceTestStartsTheForceTestAndWaitsUntilItIsReady() throws Exception {
        Future<String> start = sendLater("lcmforce:lcmforce_test_start3");
        until(() -> otherApp("com.ndt.sidekey.test.proxy.TestProxyActivity") != null);
        assertEquals("3", otherApp("com.ndt.sidekey.test.proxy.TestProxyActivity").getStringExtra("test_para"));
        app.sendBroadcast(new Intent("com.ndt.msg.test").putExtra("ready", true));
        assertEquals("ok", reply(start));
        assertEquals("0", send("lcmforce:lcmforce_test_check"));
        assertEquals("Not Test!", send("lcmforce:lcmforce_cali_result_read3"));
        assertEquals("error", send("lcmforce:lcmforce_cali_start"));
        assertEquals("error unknow cmd", send("lcmforce:lcmforce_press"));
    }

    @Test
    public void infraredFillLightRunsTheIrLedAppWithTheScreenDark() throws Exception {
        Settings.System.putFloat(app.getContentResolver(), "screen_brightness_float", 0.5f);
        Future<String> test = sendLater("infrared_fill_light 1");
        until(() -> otherApp("com.vivo.irledtest.IRActivity") != null);
        assertEquals(0f, brightness(), 0);
        app.sendBroadcast(new Intent("vivo.intent.action.IR_LED_TEST_FINISHED")
                .putExtra("finish", true).putExtra("ok", false).putExtra("msg", ":no light"));
        assertEquals("error:no light", reply(test));
        assertEquals(0.5f, brightness(), 0);

        otherApps.clear();
        test = sendLater("infrared_fill_light 1");
        until(() -> otherApp("com.vivo.irledtest.IRActivity") != null);
        app.sendBroadcast(new Intent("vivo.intent.action.IR_LED_TEST_FINISHED")
                .putExtra("finish", true).putExtra("ok", true));
        assertEquals("ok", reply(test));
        assertEquals("error command!", send("infrared_fill_light 0"));
    }

    @Test
    public void lightSensorValueAnswersTheNextReading() throws Exception {
        assertEquals("error", send("light_senor_value"));
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        SystemProperties.set("persist.sys.light_threshold", "250");
        Future<String> value = sendLater("light_senor_value");
        until(() -> !shadowOf(sensors).getListeners().isEmpty());
        light(sensors, 100);
        assertEquals("+Current:100;+CalTest:200;+Final:200;", reply(value));

        // Waiting for darkness, a lit reading does not answer.
        value = sendLater("light_senor_value waitForZero");
        until(() -> !shadowOf(sensors).getListeners().isEmpty());
        light(sensors, 30);
        Thread.sleep(200);
        assertFalse(value.isDone());
        light(sensors, 0);
        assertEquals("+Current:0;+CalTest:0;+Final:0;", reply(value));
    }

    private static void light(SensorManager sensors, float lux) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_LIGHT)).setValues(new float[] {lux})
                .setTimestamp(1).build());
    }

    @Test
    public void screenRecordStartsTheRecorderForAtMostAnHour() throws Exception {
        Future<String> record = sendLater("screen_record 7200");
        until(() -> shadowOf(app).peekNextStartedService() != null);
        Intent recorder = shadowOf(app).getNextStartedService();
        assertEquals("com.vivo.smartshot", recorder.getComponent().getPackageName());
        assertEquals("launch_screen_record", recorder.getStringExtra("action_intent"));
        assertEquals(3600, recorder.getIntExtra("set_screen_record_duration_intent", 0));
        app.sendBroadcast(new Intent("vivo.action.RECORD_STATUS").putExtra("status", "record_start_successful"));
        assertEquals("ok", reply(record));

        record = sendLater("screen_record stop");
        until(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals("stop_screen_record", shadowOf(app).getNextStartedService().getStringExtra("action_intent"));
        app.sendBroadcast(new Intent("vivo.action.RECORD_STATUS").putExtra("status", "record_stop_failed"));
        assertEquals("error", reply(record));
        assertEquals("error", send("screen_record soon"));
    }
}
