package com.cymerio.engineermode.ringlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.CalibrationsTest2;
import com.cymerio.engineermode.EngineerTest4;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.TouchKeyRun;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The ring light's test and calibration, reached from the lists of a phone that has one. */
@Config(qualifiers = "w411dp-h2000dp")
public class RingLightScreensTest extends TouchKeyRun {
    private boolean ringLight;

    @Before
    public void ringLightPhone() {
        ringLight = AppFeature.BBK_RING_LIGHT_SUPPORT;
        AppFeature.BBK_RING_LIGHT_SUPPORT = true;
        EngineerTest4.initItemList(app);
        CalibrationsTest2.initItemList(app);
    }

    @After
    public void plainPhone() {
        AppFeature.BBK_RING_LIGHT_SUPPORT = ringLight;
        EngineerTest4.initItemList(app);
        CalibrationsTest2.initItemList(app);
    }

    @Test
    public void manualTestEndsAfterEveryColourAtBothLevels() {
        open(new Intent(app, EngineerTest4.class));
        Activity ring = tap(app.getString(R.string.ring_light_test));
        RadioButton high = ring.findViewById(R.id.id_radio1);
        RadioButton low = ring.findViewById(R.id.id_radio3);
        assertTrue(high.isChecked());
        key(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN,
                KeyEvent.KEYCODE_VOLUME_DOWN);
        assertFalse(ring.isFinishing());
        // past white it wraps to red at the low level
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertTrue(low.isChecked() && !high.isChecked());
        key(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertFalse(ring.isFinishing());
        // all eight shown: the next key ends the test
        key(KeyEvent.KEYCODE_VOLUME_UP);
        assertTrue(ring.isDestroyed());
    }

    @Test
    public void calibrationConfirmsOneParameterOfTheShownColour() {
        open(new Intent(app, CalibrationsTest2.class));
        Activity cali = tap(app.getString(R.string.ring_light_cali));
        RadioButton highWhite = cali.findViewById(R.id.id_radio_high_white);
        tap(app.getString(R.string.ring_light_cali_confirm));
        assertEquals(app.getString(R.string.ring_light_choose_match_parameter), ShadowToast.getTextOfLatestToast());
        tap(app.getString(R.string.ring_light_white_para) + 3);
        tap(app.getString(R.string.ring_light_white_para) + 12);
        // one choice at a time across the rows of the white group
        assertFalse(((RadioButton) cali.findViewById(R.id.id_radio_white3)).isChecked());
        tap(app.getString(R.string.ring_light_cali_confirm));
        assertEquals(Color.GREEN, highWhite.getCurrentTextColor());
        tap(app.getString(R.string.ring_light_white_para) + 0);
        tap(app.getString(R.string.ring_light_cali_confirm));
        assertEquals(Color.WHITE, highWhite.getCurrentTextColor());

        tap(app.getString(R.string.ring_light_low_red));
        assertFalse(highWhite.isChecked());
        assertEquals(View.INVISIBLE, cali.findViewById(R.id.id_group_white).getVisibility());
        assertEquals(View.VISIBLE, cali.findViewById(R.id.id_group_red).getVisibility());
        tap(app.getString(R.string.ring_light_red_para) + 2);
        tap(app.getString(R.string.ring_light_cali_confirm));
        assertEquals(Color.GREEN, ((RadioButton) cali.findViewById(R.id.id_radio_low_red)).getCurrentTextColor());
    }

    @Test
    public void calibrationWhoseTrimIsNotReadBackFails() throws Exception {
        open(new Intent(app, CalibrationsTest2.class));
        Activity cali = tap(app.getString(R.string.ring_light_cali));
        tap(app.getString(R.string.ring_light_cali_start));
        // the calibration runs on its own thread; the phone has no trim nodes to read back
        for (int i = 0; i < 100 && !cali.findViewById(R.id.id_btn_start).isClickable(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(app.getString(R.string.calibration_failure), ((TextView) cali.findViewById(R.id.id_text_state)).getText().toString());
    }
}
