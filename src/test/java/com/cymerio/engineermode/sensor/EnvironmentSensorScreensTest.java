package com.cymerio.engineermode.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.media.AudioManager;
import android.os.SystemProperties;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cymerio.engineermode.CalibrationsTest;
import com.cymerio.engineermode.EngineerTest2;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.verifytest.SarAideTestService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

/**
 * Barometer, laser focus and SAR screens and the verify sensor checks, reached as the item lists
 * and the verify entries start them.
 */
public class EnvironmentSensorScreensTest extends SensorRun {

    private Activity verifyEntry(String screen) {
        return open(new Intent().setClassName(app.getPackageName(), screen));
    }

    @Test
    public void barometerShowsTheDriverReadingsUntilAReadFails() throws Exception {
        feature("BBK_BARAMETER_SUPPORT", EngineerTest2.class);
        driver("1077\t1013.25,1012.5,25.3\t0.75,0.1");
        Activity barometer = item(EngineerTest2.class, "Barometer test");
        later(500);
        assertEquals("1012.50", text(barometer, R.id.id_txt_val_calied));
        assertEquals("0.10", text(barometer, R.id.id_txt_val_jitter));
        assertEquals("25.30", text(barometer, R.id.id_txt_val_temp));
        assertEquals("The barometer is not calibrated yet", text(barometer, R.id.id_txt_calied_state));

        driver("1077\t1013.25,1012.5,25.3\t0.75,0.1\t0,0,30\t2000,2000,40");
        later(500);
        assertEquals("Test failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void barometerCalibrationStoresTheTypedTarget() throws Exception {
        feature("BBK_BARAMETER_SUPPORT", CalibrationsTest.class);
        driver("1077\t1013.2\t5.5\t0,0,-300\t2000,2000,300", "1072\t1");
        Activity cali = item(CalibrationsTest.class, "Barometer calibration");
        later(500);
        assertEquals("5.50", text(cali, R.id.id_txt_pressure_val_offset));
        tap("Calibrate");
        assertEquals("target value set error!!", ShadowToast.getTextOfLatestToast());

        ((EditText) cali.findViewById(R.id.id_edit_val_target)).setText("1013");
        tap("Calibrate");
        assertEquals("1013", SystemProperties.get("persist.sys.vivo.pressure_target_val"));
        assertEquals("save nv error!!", ShadowToast.getTextOfLatestToast());
        hal("operate_barometer save_target_val 1013\tok");
        int toasts = shadowOf(app).getShownToasts().size();
        tap("Calibrate");
        assertEquals(toasts, shadowOf(app).getShownToasts().size());
    }

    @Test
    public void laserPrecisionTestJudgesDistanceAndConfidence() throws Exception {
        feature("BBK_LASER_TMF8801_SUPPORT", EngineerTest2.class);
        assertTrue(item(EngineerTest2.class, "Laser focus 10 cm precision test (TMF8801)")
                instanceof EngineerTest2);
        assertEquals("Please calibrate first", ShadowToast.getTextOfLatestToast());

        SystemProperties.set("persist.sys.cali.TMF8801.crosstalk", "1");
        SystemProperties.set("persist.sys.cali.TMF8801.clock", "1");
        hal("operate_laser_TMF8801 open\tok", "operate_laser_TMF8801 10cm\t100",
                "operate_laser_TMF8801 confidence\t10");
        Activity laser = tap("Laser focus 10 cm precision test (TMF8801)");
        later(1300);
        assertEquals("[90, 110]", text(laser, R.id.id_txt_distance_scope));
        assertEquals("  Pass", text(laser, R.id.id_txt_test_result));
        hal("operate_laser_TMF8801 open\tok", "operate_laser_TMF8801 10cm\t150",
                "operate_laser_TMF8801 confidence\t10");
        later(600);
        assertEquals("150", text(laser, R.id.id_txt_distance_val_test));
        assertEquals("  Fail", text(laser, R.id.id_txt_test_result));
    }

    @Test
    public void laserOffsetCalibrationNeedsCrosstalkFirst() throws Exception {
        feature("BBK_LASER_VL53L3_SUPPORT", CalibrationsTest.class);
        assertTrue(item(CalibrationsTest.class, "Laser focus offset calibration (VL53L3)")
                instanceof CalibrationsTest);
        assertEquals("calibrate crosstalk first!!", ShadowToast.getTextOfLatestToast());

        SystemProperties.set("persist.sys.cali.VL53L3.corsstalk", "1");
        hal("operate_laser_VL53L3 cali_offset\tinner[12] outer[34]");
        Activity cali = tap("Laser focus offset calibration (VL53L3)");
        later(3000);
        assertEquals("46", text(cali, R.id.id_txt_cali_val_1));
        assertEquals("  Success!!", text(cali, R.id.id_txt_cali_result));
    }

    @Test
    public void laserOffsetCalibrationTakesAReplyWithoutValues() throws Exception {
        feature("BBK_LASER_VL53L3_SUPPORT", CalibrationsTest.class);
        SystemProperties.set("persist.sys.cali.VL53L3.corsstalk", "1");
        hal("operate_laser_VL53L3 cali_offset\tok");
        Activity cali = item(CalibrationsTest.class, "Laser focus offset calibration (VL53L3)");
        later(3000);
        assertEquals("  Success!!", text(cali, R.id.id_txt_cali_result));
    }

    @Test
    public void clockCalibrationNeedsTheEnableStep() throws Exception {
        feature("BBK_LASER_TMF8801_SUPPORT", CalibrationsTest.class);
        Activity cali = item(CalibrationsTest.class, "Laser focus clock calibration TMF8801");
        later(3000);
        assertEquals("Enabling failed", text(cali, R.id.id_txt_cali_info));
        cali.finish();
        follow();

        hal("operate_laser_TMF8801 cali_clock_enable\tok", "operate_laser_TMF8801 cali_clock_get_result\tok");
        Activity again = tap("Laser focus clock calibration TMF8801");
        later(3000);
        assertEquals("Calibration succeeded", text(again, R.id.id_txt_cali_info));
    }

    @Test
    public void sarTestShowsFiveChannelsStateAndSetsTheDsi() throws Exception {
        feature("BBK_SENSOR_SAR_REDUCE", EngineerTest2.class);
        driver("1024\t10,11,12\t20,21,22\t0,262144,30\t40,50,60", "1028\t0\t1",
                "1033\t1,2,3\t4,5,6", "1037\t0\t5");
        Activity sar = item(EngineerTest2.class, "SAR sensor test");
        until(() -> text(sar, R.id.id_txt_sar_a_diff_cs4).equals("CS4: 50"));
        assertEquals("CS3: 30", text(sar, R.id.id_txt_sar_a_diff_cs3));
        assertEquals("CS4: 60", text(sar, R.id.id_txt_sar_a_offset_cs4));
        assertEquals("SAR sensor: enabled", text(sar, R.id.id_txt_sar_state));
        assertEquals("SAR NV: upper", text(sar, R.id.id_txt_sar_nv_state));
        assertEquals("CS2: 6", text(sar, R.id.id_txt_sar_b_diff_cs2));

        tap("Set DSI");
        editFields(dialog().getWindow().getDecorView()).get(0).setText("99999999999");
        tap("Confirm");
        assertEquals("The DSI value is invalid", ShadowToast.getTextOfLatestToast());
        tap("Set DSI");
        editFields(dialog().getWindow().getDecorView()).get(0).setText("12");
        tap("Confirm");
        assertEquals("12", SystemProperties.get("persist.sys.vivo.fixeddsi"));
        // It polls the driver until it pauses.
        sar.finish();
        follow();
    }

    @Test
    public void reduceSarSwitchSetsThePowerProperty() {
        Activity sw = verifyEntry("com.cymerio.engineermode.verifytest.ReduceSarSwitch");
        assertEquals("SAR power reduction: off", text(sw, R.id.reduce_sar_state_text));
        tap("Switch SAR power reduction on");
        assertEquals("Have_sarpower", SystemProperties.get("persist.vivo.phone.sarpower"));
        assertEquals("SAR power reduction: on", text(sw, R.id.reduce_sar_state_text));
        tap("Switch SAR power reduction off");
        assertEquals("No_sarpower", SystemProperties.get("persist.vivo.phone.sarpower"));
    }

    @Test
    public void sarAideShowsChannelsCalibratesAndOpensTheWindow() throws Exception {
        feature("BBK_SENSOR_SAR_REDUCE", EngineerTest2.class);
        driver("1024\t10,11,12\t20,21,22\t0,0,1", "1030\t1", "1031\t1", "1028\t0\t1",
                "1037\t0\t5");
        Activity aide = verifyEntry("com.cymerio.engineermode.verifytest.SarAideTest");
        until(() -> text(aide, R.id.sar_aide_sensor_status_cs2).equals("DIFF CS2: 22"));
        TextView cs0 = aide.findViewById(R.id.sar_aide_sensor_status_cs0);
        TextView cs2 = aide.findViewById(R.id.sar_aide_sensor_status_cs2);
        assertEquals(0xFF00FF00, cs0.getCurrentTextColor());
        assertEquals(0xFFFF0000, cs2.getCurrentTextColor());
        assertEquals("OFFSET CS1: 11", text(aide, R.id.sar_aide_sensor_status_offset_cs1));

        aide.findViewById(R.id.sar_aide_sensor_status_cali).performClick();
        assertEquals("SAR cali success", ShadowToast.getTextOfLatestToast());
        later(1000);
        assertEquals("Calibration succeeded", text(aide, R.id.sar_aide_sensor_status_cali_ret));

        aide.findViewById(R.id.sar_aide_window_switch).performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SarAideTestService.class.getName(), started.getComponent().getClassName());
        ServiceController<SarAideTestService> service =
                Robolectric.buildService(SarAideTestService.class, started).create();
        TextView type = null;
        for (View window : addedWindows()) {
            type = type != null ? type : window.findViewById(R.id.saraide_type_value);
        }
        TextView sarType = type;
        until(() -> "A".contentEquals(sarType.getText()));
        assertEquals("A", sarType.getText().toString());
        service.destroy();
        aide.finish();
        follow();
    }

    @Test
    public void sarAideGivesTheRingerModeBackWhenLeft() throws Exception {
        driver("1024\t10,11,12\t20,21,22\t0,0,1", "1030\t1", "1031\t1", "1028\t0\t1",
                "1037\t0\t5");
        AudioManager audio = app.getSystemService(AudioManager.class);
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        Activity aide = verifyEntry("com.cymerio.engineermode.verifytest.SarAideTest");
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        aide.finish();
        follow();
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
    }

    @Test
    public void hotStartShowsTheRawValueOfEachSensor() throws Exception {
        driver("17\t321", "33\t45");
        verifyEntry("com.cymerio.engineermode.verifytest.sensor.HotStartTest");
        until(() -> dialog() == null);
        Activity light = tap("Light sensor hot start");
        later(300);
        assertTrue(text(light, R.id.hot_start_light_sensor_cur_val).endsWith("321.0"));
        light.finish();
        follow();
        Activity infrared = tap("Proximity sensor hot start");
        later(300);
        assertTrue(text(infrared, R.id.hot_start_infrared_cur_val).endsWith("45.0"));
    }

    @Test
    public void gsensorLockCountsReadingsStuckBeyondTheThresholdOver2s() throws Exception {
        Activity lock = verifyEntry("com.cymerio.engineermode.verifytest.sensor.GSensorLockTest");
        tap("Open G-sensor");
        for (int i = 0; i < 8; i++) {
            event(Sensor.TYPE_ACCELEROMETER, 18.2f, 0f, -18.2f);
        }
        assertEquals("1855", text(lock, R.id.gsensor_x));
        assertEquals("0", text(lock, R.id.gsensor_positive_x));
        for (int i = 0; i < 4; i++) {
            event(Sensor.TYPE_ACCELEROMETER, 18.2f, 0f, -18.2f);
        }
        assertEquals("1", text(lock, R.id.gsensor_positive_x));
        assertEquals("1", text(lock, R.id.gsensor_negative_z));
        assertEquals("0", text(lock, R.id.gsensor_positive_z));
        tap("Clear");
        assertEquals("0", text(lock, R.id.gsensor_negative_z));
        tap("Close G-sensor");
        assertEquals("0", text(lock, R.id.gsensor_x));
    }
}
