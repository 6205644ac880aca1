package com.cymerio.engineermode.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.os.SystemProperties;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cymerio.engineermode.CalibrationsTest;
import com.cymerio.engineermode.EngineerTest2;
import com.cymerio.engineermode.EngineerTest3;
import com.cymerio.engineermode.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** G-sensor, gyroscope and compass screens, reached as the item lists and AQC start them. */
public class MotionSensorScreensTest extends SensorRun {

    @Test
    public void gsensorCheckShowsMilliGAndDriverDigits() throws Exception {
        driver("49\t512,-1024,0");
        Activity check = tab(item(EngineerTest2.class, "G-sensor test"), "Check");
        event(Sensor.TYPE_ACCELEROMETER, 0f, 9.80665f, 4.9f);
        assertTrue(text(check, R.id.GY).endsWith("GY     (mg): 1000"));
        assertTrue(text(check, R.id.GZ).endsWith("(mg): 499"));
        until(() -> text(check, R.id.rawdataY).contains("-1024"));
        assertTrue(text(check, R.id.dataX).endsWith("ORG_GX (mg): 500"));
    }

    @Test
    public void gsensorSelfCheckPassesOnlyWithinTheDriverBounds() throws Exception {
        Activity self = tab(start(GSensorTestTab.class), "Self-check");
        driver("51\t1\t\t0\t2");
        self.findViewById(R.id.Button_sc).performClick();
        until(() -> text(self, R.id.G_self_check).endsWith("Test passed"));
        driver("51\t5\t\t0\t2");
        self.findViewById(R.id.Button_sc).performClick();
        until(() -> text(self, R.id.G_self_check).endsWith("Test failed"));
        assertEquals("G-sensor self-check: Test failed", text(self, R.id.G_self_check));
    }

    @Test
    public void rotateTestNeedsTheFlatStartThenTheTurnAroundX() throws Exception {
        Activity rotate = item(EngineerTest2.class, "G-sensor rotation test");
        tap("X axis");
        for (int i = 0; i < 10; i++) {
            event(Sensor.TYPE_ACCELEROMETER, 5f, 0f, 9.8f);
        }
        assertEquals(getString(R.string.gsensor_rotate_start_fail), text(rotate, R.id.tv_gsensor_test_tips));
        assertTrue(rotate.findViewById(R.id.btn_gsensor_rotate_x).isEnabled());

        tap("X axis");
        for (int i = 0; i < 10; i++) {
            event(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.8f);
        }
        assertEquals(getString(R.string.gsensor_rotate_start), text(rotate, R.id.tv_gsensor_test_tips));
        for (float x : new float[] {0f, -9.8f, 0f, 9.8f, 0f}) {
            event(Sensor.TYPE_ACCELEROMETER, x, 0f, 9.8f - Math.abs(x));
        }
        assertEquals("Pass", text(rotate, R.id.tv_gsensor_test_tips));
        assertTrue(rotate.findViewById(R.id.btn_gsensor_rotate_y).isEnabled());
        assertFalse(rotate.findViewById(R.id.btn_gsensor_rotate_x).isEnabled());
    }

    @Test
    public void gravityDirectionChecksEachAxis() throws Exception {
        Activity gravity = item(EngineerTest3.class, "Gravity direction test");
        event(Sensor.TYPE_ACCELEROMETER, 4.9f, 4.9f, 2f);
        tap("Test");
        later(1000);
        assertEquals("Gravity direction check\nPass", text(gravity, R.id.tv_result));
        event(Sensor.TYPE_ACCELEROMETER, 0f, 4.9f, -1f);
        tap("Test");
        later(1000);
        assertEquals("Gravity direction check\nX axis abnormal\nZ axis abnormal",
                text(gravity, R.id.tv_result));
    }

    @Test
    public void gsensorXyCalibrationSavesTheDriverOffsets() throws Exception {
        Activity cali = item(CalibrationsTest.class, "G-sensor calibration");
        driver("48\t80,0,0\t\t-50,-50,-50\t50,50,50");
        tap("Calibrate");
        until(() -> text(cali, R.id.cali_result).equals("Calibration failed"));
        assertEquals("2", SystemProperties.get("persist.sys.gs_cal_flag"));

        driver("48\t12.7,-3.9,0\t\t-50,-50,-50\t50,50,50");
        hal("GSensorCalXYZ  12 -3 0\tok");
        tap("Calibrate");
        until(cali::isFinishing);
        assertEquals("Calibration finished", text(cali, R.id.cali_result));
        assertEquals("1", SystemProperties.get("persist.sys.gs_cal_flag"));
    }

    @Test
    public void stepCounterCountsFromTheFirstTotalAndClears() throws Exception {
        Activity steps = start(GSensorStepCounter.class);
        event(Sensor.TYPE_STEP_COUNTER, 1200f);
        event(Sensor.TYPE_STEP_COUNTER, 1215f);
        assertEquals("Steps: 15", text(steps, R.id.text_step));
        tap("Clear");
        event(Sensor.TYPE_STEP_COUNTER, 1220f);
        event(Sensor.TYPE_STEP_COUNTER, 1223f);
        assertEquals("Steps: 3", text(steps, R.id.text_step));
        // Its counting thread runs until onDestroy.
        steps.finish();
        follow();
    }

    @Test
    public void gyroscopeSelfCheckPassReturnsToAqc() throws Exception {
        driver("83\t1\t\t0\t2");
        feature("BBK_GYROSCOPE_SUPPORT", EngineerTest2.class);
        Activity tabs = item(EngineerTest2.class, "Gyroscope test");
        Activity self = tab(tabs, "Self-check");
        self.findViewById(R.id.Button_sc).performClick();
        until(() -> text(self, R.id.selfcheck_result).equals("Self-test passed"));
        assertFalse(tabs.isFinishing());

        Activity aqc = open(new Intent(app, GyroscopeTestTab.class)
                .putExtra("is_aqc_testing", true));
        Activity aqcSelf = tab(aqc, "Self-check");
        aqcSelf.findViewById(R.id.Button_sc).performClick();
        until(aqc::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(aqc).getResultCode());
        assertEquals("GyroscopeTestTab", shadowOf(aqc).getResultIntent().getStringExtra("aqc_result"));
    }

    @Test
    public void gyroscopeTestOneShowsDigitsDpsAndCalibratedRate() throws Exception {
        driver("81\t1000,-2000,300");
        Activity check = tab(start(GyroscopeTestTab.class), "Test 1");
        until(() -> text(check, R.id.raw_dataY).equals("ORG_GY(digit): -2000"));
        assertTrue(text(check, R.id.raw_convert_dataX).endsWith("\n     GX    (dps): 70"));
        event(Sensor.TYPE_GYROSCOPE, (float) (Math.PI / 2), 0f, 0f);
        assertTrue(text(check, R.id.dataX).endsWith("GX    (dps):    90.00"));
    }

    @Test
    public void gyroscopeTestThreePassesWhenEveryAxisExceeds600Dps() throws Exception {
        Activity check = tab(start(GyroscopeTestTab.class), "Test 3");
        event(Sensor.TYPE_GYROSCOPE, 11f, 0f, 0f);
        event(Sensor.TYPE_GYROSCOPE, 0f, -11f, 0f);
        assertEquals("", text(check, R.id.check_result));
        event(Sensor.TYPE_GYROSCOPE, 0f, 0f, 11f);
        assertEquals("Gyroscope check passed", text(check, R.id.check_result));
    }

    @Test
    public void gyroscopeTestTwoOpensTheAxisChecks() throws Exception {
        Activity test2 = tab(start(GyroscopeTestTab.class), "Test 2");
        ListView entries = ((PreferenceActivity) test2).getListView();
        entries.performItemClick(null, 0, 0);
        Activity xCheck = follow();
        assertTrue(xCheck instanceof GyroscopeXCheck);
        tap("Start test");
        for (int i = 0; i < 200; i++) {
            event(Sensor.TYPE_GYROSCOPE, i < 100 ? 0f : 1.5708f, 0f, 0f);
        }
        assertTrue(text(xCheck, R.id.Gyroscope_result).startsWith("Test passed\n90.0"));
    }

    @Test
    public void oisTabUsesTheSecondSensorsCommands() throws Exception {
        driver("1089\t1\t\t0\t2", "1081\t3,4,5");
        feature("BBK_GYROSCOPE_OIS_B_SUPPORT", EngineerTest2.class);
        Activity tabs = item(EngineerTest2.class, "OIS gyroscope B test");
        Activity self = tab(tabs, "Self-check");
        self.findViewById(R.id.Button_sc).performClick();
        until(() -> text(self, R.id.selfcheck_result).equals("Self-test passed"));
        assertEquals("Self-test passed", text(self, R.id.selfcheck_result));
        Activity offset = tab(tabs, "Test");
        until(() -> text(offset, R.id.raw_dataZ).equals("     GZ :  5.0"));
        assertEquals("     GZ :  5.0", text(offset, R.id.raw_dataZ));
        // The offset tab polls until onDestroy.
        tabs.finish();
        follow();
    }

    @Test
    public void gyroscopeCalibrationSavesOrReportsTheNvError() throws Exception {
        feature("BBK_GYROSCOPE_SUPPORT", CalibrationsTest.class);
        Activity cali = item(CalibrationsTest.class, "Gyroscope calibration");
        driver("80\t12.7,-3.9,0");
        tap("Calibrate");
        until(() -> text(cali, R.id.calibration_result).equals("Calibration failed"));
        assertEquals("2", SystemProperties.get("persist.sys.gyroscope_cal_flag"));
        assertEquals("Saving to NV failed", ShadowToast.getTextOfLatestToast());

        hal("GyrosCalXYZ  gyroscope 12 -3 0\tok");
        tap("Calibrate");
        until(cali::isFinishing);
        assertEquals("Calibration finished", text(cali, R.id.calibration_result));
        assertEquals("1", SystemProperties.get("persist.sys.gyroscope_cal_flag"));
    }

    @Test
    public void shakeTestJudgesDeviationAndRangeOf2000Samples() throws Exception {
        Activity shake = start(GyroscopeShakeTest.class);
        tap("Start test");
        until(() -> !shadowOf((android.hardware.SensorManager) app.getSystemService(
                Activity.SENSOR_SERVICE)).getListeners().isEmpty());
        for (int i = 0; i < 2000; i++) {
            event(Sensor.TYPE_GYROSCOPE, i % 2 == 0 ? 0f : 0.01f, 0f, 0f);
        }
        until(() -> text(shake, R.id.tv_gx_std).endsWith(" mdps"));
        TextView gxStd = shake.findViewById(R.id.tv_gx_std);
        assertEquals("GX:286.49 mdps", gxStd.getText().toString());
        assertEquals(app.getColor(R.color.red), gxStd.getCurrentTextColor());
        TextView gxShake = shake.findViewById(R.id.tv_gx_shake);
        assertEquals("GX:572.97 mdps", gxShake.getText().toString());
        assertEquals(app.getColor(R.color.green), gxShake.getCurrentTextColor());
        assertEquals("GY:0.00 mdps", text(shake, R.id.tv_gy_std));
    }

    @Test
    public void compassShowsFieldAndJudgesTheHeading() throws Exception {
        feature("BBK_ELECTRONIC_COMPASS_SUPPORT", EngineerTest2.class);
        Activity compass = item(EngineerTest2.class, "Electronic compass test");
        event(Sensor.TYPE_MAGNETIC_FIELD, 30f, 0f, -40f);
        event(Sensor.TYPE_ORIENTATION, 270f, 1f, 2f);
        assertEquals("x: 30.0", text(compass, R.id.outputX));
        assertEquals("rawdataX: 510.0", text(compass, R.id.rawdataX));
        tap("Check");
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("Pass: the heading is west (260 to 280 degrees)"));

        Activity second = Robolectric.buildActivity(ElectronicCompassTest.class, new Intent(app,
                ElectronicCompassTest.class).putExtra("testItem", "electronic_compass_2")).setup().get();
        assertTrue(second.isFinishing());
        assertEquals("No magnetic sensor found", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, second.findViewById(R.id.azimuth).getVisibility());
    }

    private String getString(int id) {
        return app.getString(id);
    }
}
