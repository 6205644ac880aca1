package com.cymerio.engineermode.coollight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cymerio.engineermode.CalibrationsTest;
import com.cymerio.engineermode.EngineerTest1;
import com.cymerio.engineermode.EngineerTest2;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.camera.CameraTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/**
 * The cool light beside the pop-up camera. This machine has no LED node: the screens say so; the
 * camera pops up through the motor HAL stand-in.
 */
public class CoolLightScreensTest extends CameraTestBase {
    private static final String NO_LED = "this product not support cool light";

    private static void key(Activity screen, int code) {
        screen.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        idle();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void coolLightTellsAPhoneWithoutTheLed() {
        Activity screen = item(EngineerTest2.class, "cool_light");
        assertEquals(NO_LED, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        key(screen, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(NO_LED, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void coolLightInTheAqcRunGoesBackWithVolumeUp() {
        Activity screen = open(new Intent(app, CoolLightActivity.class).putExtra("is_aqc_testing", true));
        key(screen, KeyEvent.KEYCODE_VOLUME_UP);
        assertTrue(screen.isFinishing());
        assertEquals("previous", shadowOf(screen).getResultIntent().getStringExtra("aqc_result"));
    }

    @Test
    public void transparentBlockTestShowsTheDiaphragmAndWantsEveryColour() {
        prop("persist.sys.camera_pop_cali", "1");
        prop("persist.sys.theme.color", "gold");
        cached("mProductModel", "PD1829");
        Activity screen = item(EngineerTest1.class, "telescopic_camera_transparent_block_test");
        assertEquals(app.getString(R.string.pink_gold), text(screen, R.id.id_diaphragm_color));
        key(screen, KeyEvent.KEYCODE_BACK);
        assertEquals(app.getString(R.string.not_test_all_colors_yet), ShadowToast.getTextOfLatestToast());
        key(screen, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(NO_LED, ShadowToast.getTextOfLatestToast());
        // A second press within half a second is refused.
        key(screen, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(app.getString(R.string.operate_too_fast), ShadowToast.getTextOfLatestToast());
        screen.finish();
        follow();
    }

    @Test
    public void calibrationShowsTheGearColoursAndWantsThemConfirmed() {
        prop("persist.sys.camera_pop_cali", "1");
        Activity screen = item(CalibrationsTest.class, "teles_cmera_cool_light_cali");
        assertEquals("Left light: 0xffffff", text(screen, R.id.color_value_left));
        tap(app.getString(R.string.high_red));
        // The modes sit in two rows of one group: one is checked.
        assertFalse(((RadioButton) screen.findViewById(R.id.radio_high_white)).isChecked());
        tap(app.getString(R.string.cool_light_gear_two));
        assertEquals("Left light: 0xdf0000", text(screen, R.id.color_value_left));
        assertEquals("Right light: 0xff0000", text(screen, R.id.color_value_right));
        tap(app.getString(R.string.start_calibration));
        assertEquals(app.getString(R.string.please_confirm_first), ShadowToast.getTextOfLatestToast());
        // Back to bright red after another mode: the gear chosen for it comes back.
        tap(app.getString(R.string.low_blue));
        assertEquals("Left light: 0x0000ff", text(screen, R.id.color_value_left));
        tap(app.getString(R.string.high_red));
        assertEquals("Left light: 0xdf0000", text(screen, R.id.color_value_left));
        screen.finish();
        follow();
    }

    @Test
    public void aCalibrationWhoseTrimIsNotReadBackFails() {
        prop("persist.sys.camera_pop_cali", "1");
        Activity screen = item(CalibrationsTest.class, "teles_cmera_cool_light_cali");
        tap(app.getString(R.string.cool_light_confirm));
        tap(app.getString(R.string.start_calibration));
        assertEquals(app.getString(R.string.calibration_failure), text(screen, R.id.cali_result));
        assertTrue(screen.findViewById(R.id.button_start).isEnabled());
        screen.finish();
        follow();
    }

    @Test
    public void aReopenedCalibrationLightsTheLedsAgain() throws Exception {
        prop("persist.sys.camera_pop_cali", "1");
        File effect = File.createTempFile("effect", null);
        Object node = ReflectionHelpers.getStaticField(TelesCameraCoolLightCalibration.class, "LED_EFFECT_DEV");
        ReflectionHelpers.setStaticField(TelesCameraCoolLightCalibration.class, "LED_EFFECT_DEV", effect.getPath());
        try {
            for (int run = 0; run < 2; run++) {
                Activity screen = open(new Intent(app, TelesCameraCoolLightCalibration.class));
                assertEquals("1", new String(Files.readAllBytes(effect.toPath())));
                screen.finish();
                follow();
                assertEquals("0", new String(Files.readAllBytes(effect.toPath())));
            }
        } finally {
            ReflectionHelpers.setStaticField(TelesCameraCoolLightCalibration.class, "LED_EFFECT_DEV", node);
            effect.delete();
        }
    }
}
