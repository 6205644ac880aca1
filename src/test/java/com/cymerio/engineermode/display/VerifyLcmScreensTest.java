package com.cymerio.engineermode.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemProperties;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cymerio.engineermode.R;
import com.cymerio.engineermode.TouchKeyRun;
import com.cymerio.engineermode.verifytest.EngineerVerifySkipActivity;
import com.cymerio.engineermode.verifytest.LcmChooseManager;
import com.cymerio.engineermode.verifytest.lcm.LcmChooseTest;
import com.cymerio.engineermode.verifytest.lcm.TouchLcmTest;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.function.BooleanSupplier;
import java.io.FileWriter;
import java.util.List;

/** The verify menu's LCM category and the LCM rows of its quality tab. */
@Config(qualifiers = "w411dp-h2000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VerifyLcmScreensTest extends TouchKeyRun {

    @After
    public void clearTables() {
        System.clearProperty("engineermode.sensortest.values");
    }

    /** Opens the row of the verify LCM category. */
    private Activity lcm(int row) {
        open(new Intent(app, EngineerVerifySkipActivity.class).putExtra("from", "lcm"));
        return tap(app.getString(row));
    }

    /** Runs the main thread until the condition holds (worker threads post to it), up to a minute. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(30);
            later(30);
            follow();
        }
        assertTrue(condition.getAsBoolean());
    }

    private Drawable background() {
        return ((ViewGroup) top().findViewById(android.R.id.content)).getChildAt(0).getBackground();
    }

    private int colour() {
        Drawable background = background();
        return background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : 0;
    }

    private int gesture() {
        return Settings.Secure.getInt(app.getContentResolver(), "navigation_gesture_on", -1);
    }

    @Test
    public void refreshTestCyclesThePrimaryColours() throws Exception {
        Settings.Secure.putInt(app.getContentResolver(), "navigation_gesture_on", 1);
        Activity refresh = lcm(R.string.lcm_light);
        assertEquals(0, gesture());
        await(() -> colour() == 0xFFFF0000);
        await(() -> colour() == 0xFF00FF00);
        await(() -> colour() == 0xFF0000FF);
        refresh.finish();
        follow();
        assertEquals(1, gesture());
    }

    @Test
    public void shadowPatternsStepByVolumeKeys() {
        lcm(R.string.lcm_shadow_test);
        assertEquals(0xFFFF0000, colour());
        key(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(0xFF00FF00, colour());
        key(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
        // the selection picture of the phone's system image (missing here), then the 127 grey
        assertTrue(background() instanceof BitmapDrawable);
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(0xFF7F7F7F, colour());
    }

    @Test
    public void colourTestWaitsBetweenColoursAndEndsAnAqcStep() throws Exception {
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
        Settings.System.putFloat(app.getContentResolver(), "screen_brightness_float", 0.2f);
        Activity colours = lcm(R.string.lcm_choose_test);
        assertEquals(0xFFFF0000, colour());
        // the maximum brightness, set by hand
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
        key(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(app.getString(R.string.lcm_wait_alert), ShadowToast.getTextOfLatestToast());
        assertEquals(0xFFFF0000, colour());
        later(2000);
        key(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(0xFF000000, colour());
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(colours.isDestroyed());
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
        assertEquals(0.2f, Settings.System.getFloat(app.getContentResolver(), "screen_brightness_float", 0), 0);

        Activity aqc = open(new Intent(app, LcmChooseTest.class).putExtra("is_aqc_testing", true));
        key(KeyEvent.KEYCODE_VOLUME_UP);
        assertTrue(aqc.isFinishing());
        assertEquals("previous", shadowOf(aqc).getResultIntent().getStringExtra("aqc_result"));
    }

    @Test
    public void anExitRequestLeavesTheUnlockSettingsAlone() {
        Settings.System.putInt(app.getContentResolver(), LcmChooseTest.FIELD_FP_UNLOCK_SWITCH, 1);
        Settings.System.putInt(app.getContentResolver(), "bbk_smart_wakeup", 1);
        Activity exit = open(new Intent(app, LcmChooseTest.class).putExtra("exit", true));
        follow();
        assertTrue(exit == null || exit.isDestroyed());
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), LcmChooseTest.FIELD_FP_UNLOCK_SWITCH, -1));
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), "bbk_smart_wakeup", -1));
    }

    @Test
    public void reloadScreensShowPixelCheckersAndCycleThem() throws Exception {
        lcm(R.string.lcm_reload_dot);
        Bitmap dot = ((BitmapDrawable) background()).getBitmap();
        assertEquals(0xFFFFFFFF, dot.getPixel(0, 0));
        assertEquals(0xFF000000, dot.getPixel(1, 0));
        assertEquals(0xFF000000, dot.getPixel(0, 1));
        key(KeyEvent.KEYCODE_BACK);
        lcm(R.string.lcm_reload_pix);
        assertEquals(0xFF000000, ((BitmapDrawable) background()).getBitmap().getPixel(0, 0));
        key(KeyEvent.KEYCODE_BACK);
        Activity cycle = lcm(R.string.lcm_reload_flash_test);
        await(() -> colour() == 0xFFFF0000);
        await(() -> background() instanceof BitmapDrawable);
        await(() -> colour() == 0xFF00FF00);
        cycle.finish();
        follow();
    }

    @Test
    public void aBlockButtonsWriteThePanelRegisters() {
        lcm(R.string.lcm_a_block);
        tap(app.getString(R.string.lcm_ablock_on));
        assertEquals("set block on success", ShadowToast.getTextOfLatestToast());
        assertTrue(LcmScreensTest.sent().contains(
                "executeCmd echo 0xD9 04 00 80 > /sys/devices/platform/161c0000.dsim/ddi_write"));
        tap(app.getString(R.string.lcm_ablock_off));
        assertTrue(LcmScreensTest.sent().contains(
                "executeCmd echo 0xD9 14 00 00 > /sys/devices/platform/161c0000.dsim/ddi_write"));
    }

    @Test
    public void mipiTimingIsEditedOnlyWhenEnabledAndSavedOnlyWhenRunning() {
        Activity mipi = lcm(R.string.lcm_mipi_clk);
        tap("Hsync Pulse Width");
        assertEquals(app.getString(R.string.enable_first), ShadowToast.getTextOfLatestToast());
        tap(app.getString(R.string.lcm_mipi_enabled));
        assertTrue(LcmScreensTest.sent().contains("executeCmd echo 1 > /sys/lcm/dynamic_mipi_clk_enable"));
        tap("Hsync Pulse Width");
        findEdit(dialog().getWindow().getDecorView()).setText("12");
        tap("ok");
        tap(app.getString(R.string.lcm_mipi_save));
        assertEquals(app.getString(R.string.run_first), ShadowToast.getTextOfLatestToast());
        tap(app.getString(R.string.lcm_mipi_run));
        tap(app.getString(R.string.lcm_mipi_save));
        assertEquals(app.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
        assertTrue(LcmScreensTest.sent().contains("executeCmd echo 12 > /sys/lcm/h_pulse_width"));
        mipi.finish();
        follow();
        assertEquals("executeCmd chmod 444 /sys/lcm/dynamic_mipi_clk_enable",
                LcmScreensTest.sent().get(LcmScreensTest.sent().size() - 1));
    }

    private static EditText findEdit(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEdit(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void mipiSwitchTestNamesAMissingPanelNode() {
        lcm(R.string.lcm_mipi_test);
        assertTrue(texts(top().getWindow().getDecorView()).contains("Unknow Device!!!!!"));
    }

    @Test
    public void chatColourCastStepsTheBacklight() throws Exception {
        Activity cast = lcm(R.string.lcmWechatColorCastTest);
        assertTrue(background() instanceof BitmapDrawable);
        await(() -> LcmScreensTest.sent().contains("write_policy_file:350:sys/class/backlight/panel0-backlight/brightness"));
        assertTrue(LcmScreensTest.sent().contains("write_policy_file:10:sys/class/backlight/panel0-backlight/brightness"));
        cast.finish();
        follow();
    }

    @Test
    public void chatColourCastStepsTheBacklightAgainAfterTheUserComesBack() throws Exception {
        Activity cast = lcm(R.string.lcmWechatColorCastTest);
        // The user leaves the screen (home key): its thread ends.
        Thread stepping = ReflectionHelpers.getField(cast, "mTestRunnable");
        Instrumentation instrumentation = new Instrumentation();
        instrumentation.callActivityOnPause(cast);
        instrumentation.callActivityOnStop(cast);
        stepping.join();
        int before = LcmScreensTest.sent().size();
        instrumentation.callActivityOnRestart(cast);
        instrumentation.callActivityOnStart(cast);
        instrumentation.callActivityOnResume(cast);
        await(() -> {
            List<String> sent = LcmScreensTest.sent();
            return sent.subList(before, sent.size())
                    .contains("write_policy_file:10:sys/class/backlight/panel0-backlight/brightness");
        });
        cast.finish();
        follow();
    }

    @Test
    public void infraredWakeShakesTheProximitySensorUnderTheImage() throws Exception {
        File values = File.createTempFile("display", ".txt");
        values.deleteOnExit();
        try (FileWriter writer = new FileWriter(values)) {
            writer.write("515\t37\n");
        }
        System.setProperty("engineermode.sensortest.values", values.getPath());
        Activity wake = lcm(R.string.fp_screen_infrared_wake_test);
        assertTrue(background() instanceof BitmapDrawable);
        await(() -> ShadowLog.getLogsForTag("FpScreenInfraredWakeTest").stream()
                .anyMatch(item -> item.msg.equals("PS_DATA_SHAKE...TestVal[0]:37.0")));
        wake.finish();
        follow();
        assertEquals(0.5f, Settings.System.getFloat(app.getContentResolver(), "screen_brightness_float", 0), 0);
    }

    @Test
    public void qualityTabShowsThePanelSizeAndSwitchesTheColourTemperature() {
        secretCode("iqoo_secret_code://558");
        tap(app.getString(R.string.engineer_verify_test));
        tap(app.getString(R.string.verify_tab_2));
        Activity size = tap(app.getString(R.string.lcm_size_test));
        android.util.DisplayMetrics metrics = new android.util.DisplayMetrics();
        size.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        assertTrue(texts(size.getWindow().getDecorView()).get(0).startsWith(app.getString(R.string.lcm_size_pixel)
                + metrics.widthPixels + " x " + metrics.heightPixels + "\n"));
        key(KeyEvent.KEYCODE_BACK);
        tap(app.getString(R.string.color_temperature));
        String label = app.getString(R.string.color_temperature_value);
        assertTrue(texts(top().getWindow().getDecorView()).contains(label + ": D78"));
        tap(app.getString(R.string.color_temperature_switch));
        assertTrue(texts(top().getWindow().getDecorView()).contains(label + ": D65"));
        assertTrue(LcmScreensTest.sent().contains("executeCmd echo 1 > /sys/lcm/color_temperature"));
    }

    @Test
    public void colourTestComesBackOnScreenOnWhileTheFactorySwitchIsOn() {
        String factorySwitch = SystemProperties.get("persist.sys.em.lcm_choose", "");
        SystemProperties.set("persist.sys.em.lcm_choose", "1");
        new LcmChooseManager(app).registerScreenEvent();
        follow();
        assertTrue(top() instanceof LcmChooseTest);
        key(KeyEvent.KEYCODE_BACK);
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(top() instanceof LcmChooseTest);
        key(KeyEvent.KEYCODE_BACK);
        SystemProperties.set("persist.sys.em.lcm_choose", "0");
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertFalse(top() instanceof LcmChooseTest);
        SystemProperties.set("persist.sys.em.lcm_choose", factorySwitch);
    }

    @Test
    public void touchLcmEntryRunsTheShortColourTest() {
        open(new Intent(app, TouchLcmTest.class));
        Activity simple = tap(app.getString(R.string.lcm_simple_test));
        assertEquals("simple", simple.getIntent().getStringExtra("TouchLcmTest"));
        later(2000);
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        // the short cycle wraps from its framed picture to black (three screens)
        assertEquals(0xFF000000, colour());
    }
}
