package com.cymerio.engineermode.sensor;

import static com.cymerio.engineermode.sensor.LightSensorScreensTest.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.os.SystemProperties;
import android.view.KeyEvent;
import android.view.View;

import com.cymerio.engineermode.CalibrationsTest;
import com.cymerio.engineermode.CalibrationsTest2;
import com.cymerio.engineermode.EngineerTest1;
import com.cymerio.engineermode.EngineerTest2;
import com.cymerio.engineermode.EngineerTest3;
import com.cymerio.engineermode.EngineerTest5;
import com.cymerio.engineermode.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * The proximity (infrared) screens: the standard, under-screen, touch, back and dual sensors,
 * their calibrations, the waveform and flicker pages and the black-hair test, reached by their
 * keys in the item lists.
 */
public class ProximityScreensTest extends SensorRun {

    static int background(Activity screen, int id) {
        return ((ColorDrawable) screen.findViewById(id).getBackground()).getColor();
    }

    void back(Activity screen) {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        follow();
    }

    @Test
    public void proximityTabShowsTheDriverValueAndTurnsGreenWhenNear() throws Exception {
        feature("BBK_INFRARED_NEAR", EngineerTest2.class);
        sensor(Sensor.TYPE_PROXIMITY);
        driver("33\t123\t45");
        Activity screen = tab(item(EngineerTest2.class, "Proximity sensor test"), "Test");
        later(300);
        assertEquals("Test value: 123.0", text(screen, R.id.Infrared));
        assertEquals("Original value: 45.0", text(screen, R.id.infrared_test_original_value));
        event(Sensor.TYPE_PROXIMITY, 0);
        assertEquals(Color.GREEN, background(screen, R.id.mianLayout));
        event(Sensor.TYPE_PROXIMITY, 5);
        assertEquals(Color.BLACK, background(screen, R.id.mianLayout));
    }

    @Test
    public void underScreenTestPassesOnBackAfterAnEvenNumberOfApproaches() throws Exception {
        feature("BBK_UNDER_INFRARED", EngineerTest2.class);
        sensor(66552);
        hal("get_nv_cali_val\t210");
        SystemProperties.set("persist.sys.base_threshold_prox_under", "200");
        Activity screen = item(EngineerTest2.class, "Under-screen proximity sensor test");
        assertEquals("Calibrated value: 200", text(screen, R.id.infrared_test_screen_calibrated_value));
        assertEquals("NV calibrated value: 210", text(screen, R.id.infrared_test_screen_nv_calibrated_value));
        event(66552, 0);
        event(66552, 0);
        back(screen);
        assertEquals(2, result(app, "under_infrared_test"));

        screen = tap("Under-screen proximity sensor test");
        for (float value : new float[] {0, 5, 0, 5}) {
            event(66552, value);
        }
        back(screen);
        assertEquals(1, result(app, "under_infrared_test"));
    }

    @Test
    public void touchProximityShowsNearAndFar() throws Exception {
        feature("BBK_TOUCH_INFRARED", EngineerTest2.class);
        sensor(66555);
        Activity screen = item(EngineerTest2.class, "Touch proximity sensor test");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.touch_infrared_tips).getVisibility());
        event(66555, 0);
        assertEquals("near", text(screen, R.id.touch_infrared_state));
        assertEquals(Color.BLACK, background(screen, R.id.mianLayout));
        event(66555, 3);
        assertEquals("far", text(screen, R.id.touch_infrared_state));
    }

    @Test
    public void lowTestFailsOnBackAfterOneApproach() throws Exception {
        feature("BBK_UNDER_INFRARED_LOW", EngineerTest2.class);
        sensor(66552);
        driver("33\t17");
        Activity screen = item(EngineerTest2.class, "Under-screen proximity sensor low test");
        later(300);
        assertEquals("17.0", text(screen, R.id.Infrared));
        event(66552, 0);
        assertEquals(Color.GREEN, background(screen, R.id.mianLayout));
        back(screen);
        assertEquals(2, result(app, "under_infrared_low_test"));
    }

    @Test
    public void backProximityPollsItsOwnCommand() throws Exception {
        assertTrue(item(EngineerTest5.class, "Back proximity sensor test") instanceof EngineerTest5);
        assertEquals("Proximity sensor error", ShadowToast.getTextOfLatestToast());

        sensor(66550);
        driver("818\t77", "33\t11");
        Activity screen = tap("Back proximity sensor test");
        later(300);
        assertEquals("77.0", text(screen, R.id.Infrared));
        event(66550, 0);
        assertEquals(Color.GREEN, background(screen, R.id.mianLayout));
    }

    @Test
    public void dualHighTestTurnsGreenOnlyWhileBothSidesAreNear() throws Exception {
        feature("BBK_DOUBLE_UNDER_INFRARED", EngineerTest2.class);
        sensor(66550);
        sensor(66552);
        SystemProperties.set("persist.sys.ps_cali_flag", "1");
        driver("33\t40\t50");
        hal("get_double_ps_nv_cali_val\t120,135");
        Activity screen = item(EngineerTest2.class, "Dual under-screen proximity high test");
        later(300);
        assertEquals("40", text(screen, R.id.left_infrared_current_value));
        assertEquals("50", text(screen, R.id.right_infrared_current_value));
        assertEquals("NV calibrated value: 135", text(screen, R.id.double_under_infrared_high_right_nv_calibrated_value));
        event(66550, 0);
        assertEquals("near", text(screen, R.id.left_infrared_state));
        assertEquals(Color.BLACK, background(screen, R.id.double_infrared_cali_high_layout));
        event(66552, 0);
        assertEquals(Color.GREEN, background(screen, R.id.double_infrared_cali_high_layout));
    }

    @Test
    public void dualLowTestNeedsTheLowCalibration() throws Exception {
        feature("BBK_DOUBLE_UNDER_INFRARED", EngineerTest2.class);
        sensor(66552);
        assertTrue(item(EngineerTest2.class, "Dual under-screen proximity low test") instanceof EngineerTest2);
        assertEquals("Please calibrate first", ShadowToast.getTextOfLatestToast());
        assertEquals(3, result(app, "double_under_infrared_low_test"));

        SystemProperties.set("persist.sys.ps_cali_flag_low", "1");
        hal("get_low_nv_cali_val\t99");
        Activity screen = tap("Dual under-screen proximity low test");
        event(66552, 0);
        assertEquals("near", text(screen, R.id.infrared_state));
        assertEquals("NV calibrated value: 99", text(screen, R.id.double_under_infrared_low_nv_calibrated_value));
    }

    @Test
    public void calibrationWritesTheKeysOfTheSensorItCalibrates() throws Exception {
        feature("BBK_UNDER_INFRARED", CalibrationsTest.class);
        feature("BBK_INFRARED_NEAR", CalibrationsTest.class);
        driver("33\t88\t0");
        Activity under = item(CalibrationsTest.class, "Under-screen proximity calibration");
        later(200);
        assertEquals("Proximity data: 88", text(under, R.id.Infrared_data));
        under.finish();
        follow();

        driver("32\t150,0,1\t\t100\t200", "521\t2", "34");
        hal("infrared_data 150 0 1 1 0 Type:0\tok");
        Activity main = tap("Proximity calibration");
        tap("Start calibration");
        until(() -> "1".equals(SystemProperties.get("persist.sys.ps_cali_flag")));
        idle();
        assertEquals("150", SystemProperties.get("persist.sys.base_threshold_prox"));
        assertEquals("", SystemProperties.get("persist.sys.base_threshold_prox_under"));
        assertEquals("Calibration finished:[100,200]\nWritten", text(main, R.id.Infrared_result));
        assertEquals(1, result(app, "infrared_calibration"));

        driver("32\t250,0,1\t\t100\t200");
        tap("Start calibration");
        until(() -> text(main, R.id.Infrared_result).startsWith("Calibration failed"));
        assertEquals("Calibration failed:[100,200]", text(main, R.id.Infrared_result));
        assertEquals(2, result(app, "infrared_calibration"));
    }

    @Test
    public void lowCalibrationSendsTheLowData() throws Exception {
        feature("BBK_UNDER_INFRARED_LOW", CalibrationsTest.class);
        driver("32\t60\t\t20\t90", "521\t0", "34");
        Activity screen = item(CalibrationsTest.class, "Under-screen proximity low calibration");
        tap("Start calibration");
        until(() -> "Saving to NV failed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, result(app, "under_infrared_low_cali"));

        hal("infrared_data 60 0 0 0 0 low\tok");
        tap("Start calibration");
        until(() -> "1".equals(SystemProperties.get("persist.sys.ps_cali_flag_low")));
        assertEquals("60", SystemProperties.get("persist.sys.base_threshold_prox_low"));
        idle();
        assertEquals("Proximity threshold: 60", text(screen, R.id.Infrared));
    }

    @Test
    public void backCalibrationUsesTheSecondSensorCommands() throws Exception {
        driver("817\t70\t\t50\t90", "835\t1", "836\t0,5,6", "819");
        hal("infrared_data 70 0 1 5 6 back:1\tok");
        item(CalibrationsTest2.class, "Back proximity calibration");
        tap("Start calibration");
        until(() -> "1".equals(SystemProperties.get("persist.sys.ps_cali_flag_b")));
        assertEquals("70", SystemProperties.get("persist.sys.base_threshold_prox_b"));
        assertEquals("", SystemProperties.get("persist.sys.ps_cali_flag"));
    }

    @Test
    public void dualHighCalibrationSavesBothSides() throws Exception {
        feature("BBK_DOUBLE_UNDER_INFRARED", CalibrationsTest.class);
        Activity screen = item(CalibrationsTest.class, "Dual under-screen proximity high calibration");
        later(500);
        assertEquals("Calibration failed", text(screen, R.id.calibration_success_failure_flag));

        driver("32\t150,120,5\t\t100,100\t200,200", "34", "819");
        hal("infrared_data 150 120 5\tok");
        tap("Start calibration");
        until(() -> "1".equals(SystemProperties.get("persist.sys.ps_cali_flag_b")));
        idle();
        assertEquals("120", SystemProperties.get("persist.sys.ps_cali_data_short"));
        assertEquals("150", SystemProperties.get("persist.sys.base_threshold_prox"));
        assertEquals("[ 100,200]", text(screen, R.id.cali_scope_infrared_first_value));
        assertEquals("Calibration succeeded", text(screen, R.id.calibration_success_failure_flag));
        assertEquals(1, result(app, "double_under_infrared_high_cali"));
    }

    @Test
    public void dualLowCalibrationSavesTheValueThroughTheHal() throws Exception {
        feature("BBK_DOUBLE_UNDER_INFRARED", CalibrationsTest.class);
        driver("32\t300,50\t\t100\t500", "34");
        Activity screen = item(CalibrationsTest.class, "Dual under-screen proximity low calibration");
        tap("Start calibration");
        until(() -> text(screen, R.id.writing_in_success_failure_result).equals(",Saving to NV failed"));
        assertEquals("[ 100,500]", text(screen, R.id.cali_scope_infrared_value));
        assertEquals("0", SystemProperties.get("persist.sys.ps_cali_flag_low"));
        assertEquals(2, result(app, "double_under_infrared_low_cali"));

        hal("infrared_data 300 50 0 0 0 low\tok");
        tap("Start calibration");
        until(() -> "1".equals(SystemProperties.get("persist.sys.ps_cali_flag_low")));
        assertEquals("300", SystemProperties.get("persist.sys.ps_cali_data_short_low"));
    }

    @Test
    public void dualLowCalibrationKeepsItsFlagWhenALiveReadFails() throws Exception {
        feature("BBK_DOUBLE_UNDER_INFRARED", CalibrationsTest.class);
        SystemProperties.set("persist.sys.ps_cali_flag_low", "1");
        int before = result(app, "double_under_infrared_low_cali");
        Activity screen = item(CalibrationsTest.class, "Dual under-screen proximity low calibration");
        later(500);
        assertEquals(" Reading the current value failed",
                text(screen, R.id.calibration_success_failure_result));
        assertEquals("1", SystemProperties.get("persist.sys.ps_cali_flag_low"));
        assertEquals(before, result(app, "double_under_infrared_low_cali"));
    }

    @Test
    public void lowCalibrationSavesTheShortValue() throws Exception {
        feature("BBK_UNDER_INFRARED_LOW", CalibrationsTest.class);
        driver("32\t60,0,7\t\t20\t90", "521\t0", "34");
        hal("infrared_data 60 7 0 0 0 low\tok");
        item(CalibrationsTest.class, "Under-screen proximity low calibration");
        tap("Start calibration");
        until(() -> "1".equals(SystemProperties.get("persist.sys.ps_cali_flag_low")));
        assertEquals(1, result(app, "under_infrared_low_cali"));
    }

    @Test
    public void waveTestShowsTheStatisticsOfEachSensor() throws Exception {
        feature("BBK_DOUBLE_UNDER_INFRARED", EngineerTest3.class);
        driver("515\t60\t\t50\t70", "832\t80\t\t75\t90");
        Activity screen = item(EngineerTest3.class, "Proximity sensor waveform");
        assertEquals("The proximity sensor is not calibrated", text(screen, R.id.wave_text5));
        until(() -> text(screen, R.id.wave_text33).equals("Average: 80"));
        assertEquals("Maximum: 70", text(screen, R.id.wave_text1));
        assertEquals("Range: 20", text(screen, R.id.wave_text4));
        assertEquals("Range: 15", text(screen, R.id.wave_text44));
    }

    @Test
    public void flickerPageDrivesTheDisplayStateAndClosesAfterEightSeconds() throws Exception {
        feature("BBK_UNDER_INFRARED", EngineerTest1.class);
        sensor(66552);
        SystemProperties.set("persist.vivo.phone.panel_type", "Amoled");
        Activity screen = item(EngineerTest1.class, "Under-screen infrared flicker test");
        later(7900);
        assertFalse(screen.isFinishing());
        later(200);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void blackHairTestShowsTheShortAndLongValues() throws Exception {
        hal("enter_black_hair_test\tdata \"12,34\"");
        Activity screen = open(new Intent().setClassName(app, "com.cymerio.engineermode.sensor.BlackHairTest"));
        tap("Start test");
        until(() -> text(screen, R.id.tv_long).equals("long:34"));
        assertEquals("short:12", text(screen, R.id.tv_short));
    }
}
