package com.cymerio.engineermode.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.os.SystemProperties;
import android.view.KeyEvent;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.CalibrationsTest;
import com.cymerio.engineermode.CalibrationsTest2;
import com.cymerio.engineermode.EngineerTest1;
import com.cymerio.engineermode.EngineerTest2;
import com.cymerio.engineermode.EngineerTest5;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.keycode.CameraModeTest;
import com.cymerio.engineermode.utils.CalibrateTestRecovery;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * The ambient light and colour (CCT) sensor screens, reached by their keys in the item lists and
 * by the camera-mode station's intents; values come from the phone's sensors and its sensor-test
 * driver (the stand-in's table), saves go to the HAL.
 */
public class LightSensorScreensTest extends SensorRun {

    /** The result the screen recorded for its item key: 1 pass, 2 fail, 3 not testable. */
    static int result(Context context, String key) {
        CalibrateTestRecovery calibrations = new CalibrateTestRecovery();
        return calibrations.exist(key) ? calibrations.getValue(key) : context.getSharedPreferences(
                AppFeature.EM_TEST_RESULT_FILE_NAME, Context.MODE_PRIVATE).getInt(key, 0);
    }

    /** A sensor of the phone, with its name (the screens read it). */
    void named(int type) {
        shadowOf(sensor(type)).setName("sensor-" + type);
    }

    void leave(Activity screen) {
        screen.finish();
        follow();
    }

    @Test
    public void lightSensorTestPassesOnACalibratedReadingInRange() {
        SystemProperties.set("persist.sys.als_cali_flag", "1");
        named(Sensor.TYPE_LIGHT);
        Activity screen = item(EngineerTest2.class, "Light sensor test");
        assertEquals("Calibration range: [400, 600]", text(screen, R.id.id_light_range));
        event(Sensor.TYPE_LIGHT, 450, 30);
        assertTrue(text(screen, R.id.id_light_value).endsWith("Final value: 450"));
        leave(screen);
        assertEquals(1, result(app, "light_sensor"));
    }

    @Test
    public void anUncalibratedLightSensorFails() {
        named(Sensor.TYPE_LIGHT);
        Activity screen = item(EngineerTest2.class, "Light sensor test");
        assertEquals("The light sensor is not calibrated", text(screen, R.id.id_light_range));
        event(Sensor.TYPE_LIGHT, 450, 30);
        leave(screen);
        assertEquals(2, result(app, "light_sensor"));
    }

    @Test
    public void theBrightAndLeakKeysJudgeTheirOwnRanges() throws Exception {
        SystemProperties.set("persist.sys.als_cali_flag", "1");
        named(Sensor.TYPE_LIGHT);
        feature("BBK_LCM_LIGHT_SENSOR", EngineerTest2.class);
        Activity bright = item(EngineerTest2.class, "Bright light sensor test");
        assertEquals("Calibration range: [-20, 20]", text(bright, R.id.id_light_range_hide));
        event(Sensor.TYPE_LIGHT, 10, 300);
        assertTrue(text(bright, R.id.id_light_value_hide).startsWith("Current value: 300.0\n"));
        leave(bright);
        assertEquals(1, result(app, "bright_light_sensor"));

        feature("BBK_LIGHT_SENSOR_LEAK", EngineerTest2.class);
        Activity leak = item(EngineerTest2.class, "Light sensor leak test");
        assertEquals("Calibration range: [0, 20]", text(leak, R.id.id_light_range_hide));
        event(Sensor.TYPE_LIGHT, 30, 0);
        leave(leak);
        assertEquals(2, result(app, "light_sensor_leak"));
    }

    @Test
    public void angleTestShowsTheReadingsStatisticsAfterASecond() throws Exception {
        named(Sensor.TYPE_LIGHT);
        feature("BBK_LIGHT_SENSOR_ANGLE", EngineerTest1.class);
        Activity screen = item(EngineerTest1.class, "Light sensor angle test");
        event(Sensor.TYPE_LIGHT, 100, 0);
        event(Sensor.TYPE_LIGHT, 300, 0);
        Thread.sleep(1100);
        event(Sensor.TYPE_LIGHT, 200, 0);
        assertEquals("Current value: 200.0\nMaximum: 300.0\nMinimum: 100.0\nAverage: 200.0\n"
                + "Calibration value: 200\nFinal value: 200", text(screen, R.id.id_light_value_hide));
    }

    @Test
    public void backLightSensorScalesByItsOwnThreshold() {
        SystemProperties.set("persist.sys.als_cali_flag_b", "1");
        SystemProperties.set("persist.sys.light_threshold_b", "250");
        named(66551);
        Activity screen = item(EngineerTest5.class, "Back light sensor test");
        event(66551, 250, 0);
        assertEquals("Current value: 250.0\nCalibration value: 500\nFinal value: 500",
                text(screen, R.id.id_light_value));
        leave(screen);
        assertEquals(1, result(app, "light_sensor_back"));
    }

    @Test
    public void calibrationSavesTheDriverValueThroughTheHal() throws Exception {
        driver("16\t480,470\t\t400\t600");
        Activity screen = item(CalibrationsTest.class, "Light sensor calibration");
        tap("Start test");
        until(() -> "Saving to NV failed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, result(app, "light_sensor_cali"));
        assertEquals("", SystemProperties.get("persist.sys.als_cali_flag"));

        hal("light_sensor_data 480\tok");
        tap("Start test");
        until(() -> "Calibration coefficient: 480\nRange: [400,600]".equals(text(screen, R.id.id_light_value)));
        assertEquals("1", SystemProperties.get("persist.sys.als_cali_flag"));
        assertEquals("480", SystemProperties.get("persist.sys.light_threshold"));
        assertEquals(1, result(app, "light_sensor_cali"));

        driver("16\t700\t\t400\t600");
        tap("Calibration finished");
        until(() -> text(screen, R.id.button_start_stop_cali).equals("Calibration failed"));
        assertEquals(2, result(app, "light_sensor_cali"));
    }

    @Test
    public void brightCalibrationStoresTheFullBrightnessValue() throws Exception {
        feature("BBK_LCM_LIGHT_SENSOR", CalibrationsTest.class);
        driver("23\t15\t\t-20\t20");
        hal("light_cct_sensor_data 15\tok");
        Activity screen = item(CalibrationsTest.class, "Bright light sensor calibration");
        tap("Start test");
        until(() -> "15".equals(SystemProperties.get("persist.sys.light_all_bright")));
        idle();
        assertEquals("", SystemProperties.get("persist.sys.light_threshold"));
        assertEquals(1, result(app, "bright_light_sensor_cali"));
        assertEquals(Color.WHITE, ((ColorDrawable) screen.findViewById(R.id.relativelayout).getBackground())
                .getColor());
    }

    @Test
    public void backCalibrationSavesUnderTheBackKeys() throws Exception {
        driver("913\t390\t\t300\t700");
        hal("light_sensor_data 390 back:1\tok");
        item(CalibrationsTest2.class, "Back light sensor calibration");
        tap("Start test");
        until(() -> "1".equals(SystemProperties.get("persist.sys.als_cali_flag_b")));
        assertEquals("390", SystemProperties.get("persist.sys.light_threshold_b"));
        assertEquals("", SystemProperties.get("persist.sys.als_cali_flag"));
    }

    @Test
    public void cameraModeStationRunsTheCalibrationAndTheLeakCalibration() throws Exception {
        driver("16\t480,470", "17\t4.5");
        hal("light_sensor_data 480\tok", "light_sensor_leak_data 22.5\tok");
        Activity mode = open(new Intent().setClassName(app, "com.cymerio.engineermode.keycode.CameraModeTest")
                .putExtra("start", "MG_light_Cal,MG_light_LeakCal"));
        volumeDown(mode);
        until(() -> follow() == mode && text(mode, R.id.camera_mode_state).startsWith("MG_light_Cal:1\n"));
        assertEquals("470", SystemProperties.get("persist.sys.lgt_sns_cal_cur_val"));
        assertEquals("480", SystemProperties.get("persist.sys.light_threshold"));

        volumeDown(mode);
        until(() -> follow() == mode && text(mode, R.id.camera_mode_state).contains("MG_light_LeakCal:1\n"));
        assertEquals("4.50", SystemProperties.get("persist.sys.light_sensor_leak_cur_val"));
        assertEquals("1", SystemProperties.get("persist.sys.light_sensor_leak_cali_flag"));
    }

    /** The station ends its camera-mode run: the app's floating windows may show again. */
    @After
    public void stopCameraMode() {
        for (Activity screen : screens) {
            if (screen instanceof CameraModeTest) {
                ((CameraModeTest) screen).onNewIntent(new Intent().putExtra("stop", "1"));
            }
        }
        follow();
    }

    private void volumeDown(Activity screen) {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
    }

    @Test
    public void brightAndQuenchScreenShowsTheColourAndStopsOnTheNextCommand() {
        Activity screen = open(new Intent().setClassName(app, "com.cymerio.engineermode.sensor.BrightAndQuenchTest")
                .putExtra("enter", "3"));
        assertEquals(2.0f / 255.0f, screen.getWindow().getAttributes().screenBrightness, 0.0001f);
        ((BrightAndQuenchTest) screen).onNewIntent(new Intent().putExtra("stop", "3000"));
        later(2900);
        assertFalse(screen.isFinishing());
        later(200);
        assertTrue(screen.isFinishing());
    }

    /** The CCT driver: targets, spec factors and the raw and calibrated channel readings. */
    private static final String CCT_TARGETS = "112\t8000,6000,7000\t5500,9000";
    private static final String CCT_FACTORS = "115\t0.8,1.2,0.9\t1.1,5000";
    private static final String CCT_RAW = "114\t8000,6000,7000\t5500,9000,4800\t0,5020";

    @Test
    public void cctTestNeedsACalibrationThenJudgesEveryChannel() throws Exception {
        feature("BBK_CCT_SUPPORT", EngineerTest2.class);
        assertTrue(item(EngineerTest2.class, "Colour temperature sensor") instanceof EngineerTest2);
        assertEquals("Please calibrate first", ShadowToast.getTextOfLatestToast());

        SystemProperties.set("persist.sys.cct_cali_flag", "1");
        for (String channel : new String[] {"c", "r", "g", "b", "w"}) {
            SystemProperties.set("persist.sys.cali.factor_" + channel, "1.05");
        }
        driver(CCT_TARGETS, CCT_FACTORS, CCT_RAW);
        Activity screen = tap("Colour temperature sensor");
        later(600);
        assertEquals("[6400.00, 9600.00]", text(screen, R.id.id_txt_scope_c_original));
        assertEquals("[4950.00, 5050.00]", text(screen, R.id.id_txt_scope_cali_cct));
        assertEquals("6300.00", text(screen, R.id.id_txt_val_cali_r));
        assertEquals("5020.00", text(screen, R.id.id_txt_val_cali_cct));
        leave(screen);
        assertEquals(1, result(app, "cct_test"));
    }

    @Test
    public void cctCalibrationSavesTheFactorsWhenEveryValueIsInScope() throws Exception {
        feature("BBK_CCT_SUPPORT", CalibrationsTest.class);
        driver(CCT_TARGETS, CCT_FACTORS, CCT_RAW, "113\t10000,6000,7000\t5500,9000", "118\t1");
        hal("operate_sensor_cct save_cali_factor 0.80 1.00 1.00 1.00 1.00\tok");
        Activity screen = item(CalibrationsTest.class, "Colour temperature sensor calibration");
        later(600);
        assertEquals("0.80", text(screen, R.id.id_txt_val_factor_c));
        assertEquals("[0.83, 1.25]", text(screen, R.id.id_txt_scope_factor_c));
        assertEquals(Color.RED, ((android.widget.TextView) screen.findViewById(R.id.id_txt_val_factor_c))
                .getCurrentTextColor());
        leave(screen);
        assertEquals(2, result(app, "cct_cali"));
        assertEquals("", SystemProperties.get("persist.sys.cct_cali_flag"));

        driver(CCT_TARGETS, CCT_FACTORS, CCT_RAW, "113\t8000,6000,7000\t5500,9000", "118\t1");
        hal("operate_sensor_cct save_cali_factor 1.00 1.00 1.00 1.00 1.00\tok");
        Activity again = tap("Colour temperature sensor calibration");
        later(600);
        leave(again);
        assertEquals("1", SystemProperties.get("persist.sys.cct_cali_flag"));
        assertEquals(1, result(app, "cct_cali"));
    }

    @Test
    public void cctAngleTestSavesTheFinalLux() throws Exception {
        feature("BBK_CCT_SUPPORT", EngineerTest1.class);
        driver("114\t500,0,500\t\t320,0,250");
        Activity screen = item(EngineerTest1.class, "Colour temperature sensor angle test");
        later(600);
        assertEquals("320.00", text(screen, R.id.id_txt_val_final));
        assertEquals("250.00", text(screen, R.id.id_txt_val_current));
        leave(screen);
        assertEquals(2, result(app, "cct_angle_test"));

        hal("operate_sensor_cct save_final_value 320.00\tok");
        Activity again = tap("Colour temperature sensor angle test");
        later(600);
        leave(again);
        assertEquals(1, result(app, "cct_angle_test"));
    }
}
