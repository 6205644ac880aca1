package com.cymerio.engineermode.motor;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.widget.EditText;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.CalibrationsTest;
import com.cymerio.engineermode.ChargeMotorTestBase;
import com.cymerio.engineermode.EngineerTest1;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.verifytest.EngineerVerifyTest;
import com.cymerio.engineermode.verifytest.KeepScreenOnService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The vibrator and linear-motor jobs; the motor's nodes are read through the HAL stand-in. */
// A tall screen, so that every row of the long lists is laid out.
@Config(qualifiers = "w411dp-h3000dp")
public class MotorScreensTest extends ChargeMotorTestBase {
    private static final String IMPEDANCE_AND_F0 = "imp#ok#7.5#6-9\\nf0#ok#170#150-160";

    private final boolean linearMotor = AppFeature.BBK_LINEAR_MOTOR_SUPPORT;

    @After
    public void resetFeatures() {
        AppFeature.BBK_LINEAR_MOTOR_SUPPORT = linearMotor;
    }

    private Activity motorItem(int title) {
        open(new Intent(app, EngineerTest1.class));
        tap(app.getString(R.string.items_motor));
        return tap(app.getString(title));
    }

    @Test
    public void vibratorTestVibratesWhileShown() {
        Activity screen = motorItem(R.string.motor);
        assertTrue(screen instanceof MotorTestScreen);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        screen.finish();
        follow();
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void vibratorAqcStepWaitsTwoSecondsBeforeVolumeDownPasses() {
        Activity screen = open(new Intent(app, MotorTestScreen.class).putExtra("is_aqc_testing", true));
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN);
        screen.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, down);
        assertEquals(app.getString(R.string.lcm_wait_alert), ShadowToast.getTextOfLatestToast());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        screen.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, down);
        assertEquals("MotorTestScreen", shadowOf(screen).getResultIntent().getStringExtra("aqc_result"));
    }

    @Test
    public void linearMotorTestShowsImpedanceAndWidensF0WithoutCalibration() throws Exception {
        AppFeature.BBK_LINEAR_MOTOR_SUPPORT = true;
        ItemsMotor.initItemList(app);
        replies("read_policy_file ", IMPEDANCE_AND_F0);
        Activity screen = motorItem(R.string.linear_motor_test);
        tap(app.getString(R.string.start_test));
        String text = shown(screen);
        assertTrue(text, text.contains("7.5") && text.contains("[6.00, 9.00]"));
        assertTrue(text, text.contains("170.0") && text.contains("[160.00, 180.00]"));
        screen.finish();
        follow();
        assertEquals(1, result("linear_motor_test"));
    }

    @Test
    public void linearMotorCalibrationSavesTheF0Offset() throws Exception {
        AppFeature.BBK_LINEAR_MOTOR_SUPPORT = true;
        CalibrationsTest.initItemList(app);
        replies("read_policy_file ", IMPEDANCE_AND_F0 + "\\noffset#ok#1.5#0-3",
                "operate_linear_motor save_offset 1.5", "ok");
        open(new Intent(app, CalibrationsTest.class));
        Activity screen = tap(app.getString(R.string.linear_motor_cali));
        tap(app.getString(R.string.linear_motor_cali_start));
        assertEquals(app.getString(R.string.calibration_success), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(screen).contains("1.5"));
        replies("read_policy_file ", IMPEDANCE_AND_F0 + "\\noffset#ok#1.5#0-3");
        tap(app.getString(R.string.linear_motor_cali_start));
        assertEquals(app.getString(R.string.save_nv_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lifeTestKeepsTheScreenOnAndShowsTheRollsPlayed() throws Exception {
        replies("read_policy_file /sys/class/leds/vibrator/play_roll", "37");
        open(new Intent(app, EngineerVerifyTest.class));
        top().findViewById(R.id.verify_view_2).performClick();
        idle();
        Activity screen = tap(app.getString(R.string.linear_motor_life_test));
        ((EditText) screen.findViewById(R.id.circle_times_data)).setText("100");
        tap(app.getString(R.string.start_test));
        assertEquals(KeepScreenOnService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        waitFor(() -> shown(screen).contains("37"));
        screen.finish();
        follow();
    }
}
