package com.cymerio.engineermode.cameramotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemProperties;
import android.view.View;
import android.widget.TextView;

import com.cymerio.engineermode.CalibrationsTest;
import com.cymerio.engineermode.EngineerTest2;
import com.cymerio.engineermode.EngineerTest3;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.camera.CameraTestBase;
import com.cymerio.engineermode.cameramotor.engineer.popupcamera.CameraPopCalibration;
import com.cymerio.engineermode.cameramotor.engineer.popupcamera.CameraPopFluencyTest;
import com.cymerio.engineermode.cameramotor.engineer.rotarycamera.RotaryCameraBaseActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The pop-up and rotary camera screens: the motor through its HAL, the halls through the engineer
 * HAL.
 */
public class PopupCameraScreensTest extends CameraTestBase {
    private static final String CALIBRATED = "persist.sys.camera_pop_cali";
    private static final String HALLS = "/sys/class/vivo_hall/";

    private void halls(String up, String down, String... more) throws Exception {
        String[] pairs = {"read_policy_file " + HALLS + "up_hall/enable", "1",
                "read_policy_file " + HALLS + "down_hall/enable", "1",
                "read_policy_file " + HALLS + "up_hall/data", up,
                "read_policy_file " + HALLS + "down_hall/data", down};
        String[] all = new String[pairs.length + more.length];
        System.arraycopy(pairs, 0, all, 0, pairs.length);
        System.arraycopy(more, 0, all, pairs.length, more.length);
        replies(all);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void fluencyTestTimesTwoRoundsOfPopUpAndPushBack() throws Exception {
        prop(CALIBRATED, "1");
        Activity screen = item(EngineerTest2.class, "camera_pop_fluency_test");
        assertTrue(screen instanceof CameraPopFluencyTest);
        assertEquals("Standard time (ms) (350, 650)", text(screen, R.id.id_time_standard));
        waitFor(() -> !text(screen, R.id.id_second_push_time).isEmpty());
        for (int id : new int[] {R.id.id_first_pop_time, R.id.id_first_push_time,
                R.id.id_second_pop_time, R.id.id_second_push_time}) {
            int time = Integer.parseInt(text(screen, id));
            assertTrue(String.valueOf(time), time >= 500 && time < 2000);
        }
        screen.finish();
        follow();
    }

    @Test
    public void motorScreensWantTheCalibrationFirst() {
        prop(CALIBRATED, "0");
        item(EngineerTest2.class, "camera_pop_fluency_test");
        assertEquals(app.getString(R.string.calibration_first), ShadowToast.getTextOfLatestToast());
        assertTrue(top() instanceof EngineerTest2);
        assertEquals(3, result("camera_pop_fluency_test"));
    }

    @Test
    public void calibrationStoresTheFourHallValues() throws Exception {
        cached("mPlatform", "MTK6771");
        halls("-250", "-190", "motor_blocked_time 15 2200", "640",
                "camera_pop_cali -250 -190 -250 -190", "ok");
        prop(CALIBRATED, "0");
        Activity screen = item(CalibrationsTest.class, "camera_pop_calibration");
        assertTrue(screen instanceof CameraPopCalibration);
        tap(app.getString(R.string.start_calibration));
        waitFor(() -> text(screen, R.id.hall_cali_result).contains(app.getString(R.string.calibration_finish)));
        assertTrue(text(screen, R.id.hall_cali_result).contains("640"));
        assertEquals("1", SystemProperties.get(CALIBRATED));
    }

    @Test
    public void calibrationFailsWhenAHallIsOutOfItsRange() throws Exception {
        // Off the MTK6771 platform the popped-up down hall must lie within [-35, -2].
        cached("mPlatform", "SM8250");
        halls("-250", "-190", "motor_blocked_time 15 2200", "640");
        Activity screen = item(CalibrationsTest.class, "camera_pop_calibration");
        tap(app.getString(R.string.start_calibration));
        waitFor(() -> app.getString(R.string.calibration_failure).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("0", SystemProperties.get(CALIBRATED));
        assertEquals(app.getString(R.string.start_calibration), text(screen, R.id.id_start_cali));
    }

    @Test
    public void debugScreenShowsTheCalibrationAndTheHallsNow() throws Exception {
        prop(CALIBRATED, "1");
        halls("-240", "-12", "read_policy_file /sys/class/timed_output/motor/cali_data", "-250,-20,-19,-260");
        Activity screen = item(EngineerTest2.class, "camera_pop_test");
        waitFor(() -> text(screen, R.id.id_hall1_curr_data).endsWith("-240")
                && text(screen, R.id.id_pop_cali_data).contains("-250"));
        assertEquals("Hall 2 now: -12", text(screen, R.id.id_hall2_curr_data));
        assertEquals("Hall2 popped-up calibration: -19\nHall2 pushed-back calibration: -260",
                text(screen, R.id.id_push_cali_data));
        // Shutting the phone down after a pop-up is for factory mode only.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.id_btn_pop_shutdown).getVisibility());
        screen.finish();
        follow();
    }

    @Test
    public void rcTestCountsTheSecondsUntilTheMotorBlocks() throws Exception {
        prop(CALIBRATED, "1");
        replies("motor_blocked_time 150 22000", "3000");
        Activity screen = item(EngineerTest2.class, "camera_pop_rc_test");
        tap(app.getString(R.string.start_test));
        waitFor(() -> text(screen, R.id.id_pop_rc_discharge_time).equals("RC discharge time (s): 0"));
        screen.finish();
        follow();
    }

    @Test
    public void rotaryCameraScreensWantTheirHallAndMotorNodes() {
        // This machine has no /sys/class/vivo_hall nodes: the screen says which and closes.
        item(EngineerTest3.class, "rotary_camera_test");
        assertEquals("up hall not exist!!", ShadowToast.getTextOfLatestToast());
        assertTrue(top() instanceof EngineerTest3);
        assertEquals(3, result("rotary_camera_test"));
        // The engineer HAL answers the rotation with "error": no time, -1.
        RotaryCameraBaseActivity screen = ReflectionHelpers.getStaticField(RotaryCameraBaseActivity.class, "mBaseContext");
        assertEquals(-1, screen.rotateByAbsoluteAngle(90));
    }
}
