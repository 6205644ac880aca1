package com.cymerio.engineermode.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cymerio.engineermode.ATLcmTest;
import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.ButtonLightTestScreen;
import com.cymerio.engineermode.EngineerTest1;
import com.cymerio.engineermode.EngineerTest2;
import com.cymerio.engineermode.EngineerTest3;
import com.cymerio.engineermode.EngineerTestBase;
import com.cymerio.engineermode.LcmColorTempCalibration;
import com.cymerio.engineermode.LcmDisplayMode;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.TouchKeyRun;
import com.cymerio.engineermode.utils.CalibrateTestRecovery;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The LCM screens of the engineer-test lists and the screens the PC tool drives by extras. */
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LcmScreensTest extends TouchKeyRun {

    /** The commands sent to the HAL through AppFeature.sendMessage so far. */
    static List<String> sent() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppFeature")) {
            if (item.msg.startsWith("sendMessage... msg = ")) {
                out.add(item.msg.substring("sendMessage... msg = ".length()));
            }
        }
        return out;
    }

    private int backgroundOf(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    private View content() {
        return ((ViewGroup) top().findViewById(android.R.id.content)).getChildAt(0);
    }

    private float setting(String name) {
        return Settings.System.getFloat(app.getContentResolver(), name, -1);
    }

    @Test
    public void threeBaseColoursStepByVolumeKeysToTheVerdict() {
        open(new Intent(app, EngineerTest1.class));
        tap(app.getString(R.string.lcm_three_base_color));
        assertEquals(0xFFFF0000, backgroundOf(content()));
        // red, black, white (the half-brightness white only on two models), grey, blue, green
        int[] colours = {0xFF000000, 0xFFFFFFFF, 0xFF404040, 0xFF0000FF, 0xFF00FF00};
        for (int colour : colours) {
            key(KeyEvent.KEYCODE_VOLUME_UP);
            assertEquals(colour, backgroundOf(content()));
        }
        key(KeyEvent.KEYCODE_VOLUME_UP);
        assertTrue(texts(content()).contains(app.getString(R.string.fail_result)));
        tap(app.getString(R.string.confirm_result));
        assertEquals(EngineerTestBase.RESULT_FAIL, result("lcm_three_base_color"));

        tap(app.getString(R.string.lcm_three_base_color));
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(0xFF00FF00, backgroundOf(content()));
        key(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_UP);
        assertTrue(texts(content()).contains(app.getString(R.string.pass_result)));
        tap(app.getString(R.string.confirm_result));
        assertEquals(EngineerTestBase.RESULT_PASS, result("lcm_three_base_color"));
    }

    @Test
    public void lowBrightnessHoldsTheMinimumWhileShown() {
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
        Settings.System.putFloat(app.getContentResolver(), "screen_brightness_float", 0.7f);
        open(new Intent(app, EngineerTest1.class));
        Activity low = tap(app.getString(R.string.lcm_low_brightness));
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
        assertTrue(setting("screen_brightness_float") < 0.7f);
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(low.isDestroyed());
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
        assertEquals(0.7f, setting("screen_brightness_float"), 0);
    }

    @Test
    public void watermarkEndsOnlyWhenAllEightButtonsAreTapped() {
        Settings.Secure.putInt(app.getContentResolver(), "navigation_gesture_on", 1);
        open(new Intent(app, EngineerTest1.class));
        Activity watermark = tap(app.getString(R.string.lcm_watermark_test));
        assertEquals(0, Settings.Secure.getInt(app.getContentResolver(), "navigation_gesture_on", -1));
        key(KeyEvent.KEYCODE_BACK);
        for (int i = 0; i < 7; i++) {
            tap(app.getString(R.string.lcm_watermark_tap));
        }
        assertFalse(watermark.isFinishing());
        tap(app.getString(R.string.lcm_watermark_tap));
        assertTrue(watermark.isDestroyed());
        assertEquals(1, Settings.Secure.getInt(app.getContentResolver(), "navigation_gesture_on", -1));
    }

    @Test
    public void backlightSettingStepsThroughItsLevelsThenRestores() {
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
        Settings.System.putFloat(app.getContentResolver(), "screen_brightness_float", 0.3f);
        open(new Intent(app, EngineerTest2.class));
        Activity backlight = tap(app.getString(R.string.back_light_setting));
        float max = setting("screen_brightness_float");
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(app.getString(R.string.back_light_setting_tip), ShadowToast.getTextOfLatestToast());
        tap(app.getString(R.string.back_light_setting_all));
        assertEquals(max / 2, setting("screen_brightness_float"), 0.001f);
        tap(app.getString(R.string.back_light_setting_half));
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
        tap(app.getString(R.string.back_light_setting_auto));
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
        tap(app.getString(R.string.back_light_setting_black));
        assertEquals(max, setting("screen_brightness_float"), 0);
        assertFalse(backlight.isFinishing());
        tap(app.getString(R.string.back_light_setting_all));
        assertTrue(backlight.isDestroyed());
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
        assertEquals(0.3f, setting("screen_brightness_float"), 0);
    }

    @Test
    public void verifyPatternsStepBothWaysAndWrap() {
        open(new Intent(app, EngineerTest3.class));
        tap(app.getString(R.string.lcm_verify_test));
        assertEquals("PaintWindowView", content().getClass().getSimpleName());
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals("PaintBoxView", content().getClass().getSimpleName());
        key(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals("PaintGrayLevelView", content().getClass().getSimpleName());
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(top() instanceof EngineerTest3);
    }

    @Test
    public void displayModesNeedTheHbmNode() {
        open(new Intent(app, EngineerTest3.class));
        assertFalse(texts(top().getWindow().getDecorView()).contains(app.getString(R.string.lcm_display_mode_test)));
        open(new Intent(app, LcmDisplayMode.class));
        assertEquals("this product not support HBM", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals("this product not support HBM", ShadowToast.getTextOfLatestToast());
        assertTrue(texts(top().getWindow().getDecorView()).contains("Normal"));
    }

    @Test
    public void colourTemperatureCalibrationRecordsTheToolsVerdict() {
        Activity white = open(new Intent(app, LcmColorTempCalibration.class).putExtra("enter", true));
        assertEquals(0xFFFFFFFF, backgroundOf(content()));
        assertEquals(1, new CalibrateTestRecovery().getValue("lcm_color_temp_cali"));
        assertFalse(white.isFinishing());
        white.finish();
        assertFalse(open(new Intent(app, LcmColorTempCalibration.class)
                .putExtra("state", "fail").putExtra("display_id", 4096)) instanceof LcmColorTempCalibration);
        assertEquals(2, new CalibrateTestRecovery().getValue("lcm_color_temp_cali_back"));
        assertFalse(open(new Intent(app, LcmColorTempCalibration.class).putExtra("exit", true))
                instanceof LcmColorTempCalibration);
    }

    @Test
    public void colourTemperatureTestShowsWhiteUntilTheToolSaysExit() {
        open(new Intent(app, EngineerTest2.class));
        // listed only with two panels or on two models
        assertFalse(texts(top().getWindow().getDecorView()).contains(app.getString(R.string.lcm_color_temp_test)));
        Activity white = open(new Intent().setClassName(app, "com.cymerio.engineermode.LcmColorTempTest")
                .putExtra("state", "pass"));
        assertEquals(0xFFFFFFFF, backgroundOf(content()));
        assertFalse(white.isFinishing());
        white.finish();
        assertFalse(open(new Intent().setClassName(app, "com.cymerio.engineermode.LcmColorTempTest")
                .putExtra("exit", true)).getClass().getSimpleName().equals("LcmColorTempTest"));
    }

    @Test
    public void atToolColoursFillTheScreen() {
        Activity lcm = open(new Intent(app, ATLcmTest.class).putExtra("lcm_color", "G"));
        View dialogContent = ((ViewGroup) dialog().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(0xFF00FF00, backgroundOf(dialogContent));
        assertEquals(lcm, ATLcmTest.mInstance);
        Activity grey = open(new Intent(app, ATLcmTest.class).putExtra("lcm_color", "128"));
        dialogContent = ((ViewGroup) dialog().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(0xFF808080, backgroundOf(dialogContent));
        grey.finish();
        lcm.finish();
        follow();
        assertEquals(null, open(new Intent(app, ATLcmTest.class)));
    }

    @Test
    public void atToolColoursStartedTwiceRestoreTheGestureSetting() {
        Settings.Secure.putInt(app.getContentResolver(), "navigation_gesture_on", 0);
        Activity lcm = open(new Intent(app, ATLcmTest.class).putExtra("lcm_color", "G"));
        assertEquals(lcm, open(new Intent(app, ATLcmTest.class).putExtra("lcm_color", "128")));
        assertEquals(1, Settings.Secure.getInt(app.getContentResolver(), "navigation_gesture_on", -1));
        lcm.finish();
        follow();
        assertEquals(0, Settings.Secure.getInt(app.getContentResolver(), "navigation_gesture_on", -1));
    }

    @Test
    public void buttonLightAsksForTheKeyLightOnLowBattery() {
        Activity light = open(new Intent(app, ButtonLightTestScreen.class));
        assertEquals(app.getString(R.string.button_light), light.getTitle().toString());
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 5));
        idle();
        assertTrue(sent().contains("button_light start"));
        // the tool's backlight screen ends the test as failed
        EngineerTestBase.setmTestItemName("button_light");
        Activity lcm = open(new Intent(app, ATLcmTest.class).putExtra("lcm_color", "W"));
        assertTrue(light.isDestroyed());
        assertTrue(sent().contains("button_light stop"));
        assertEquals(EngineerTestBase.RESULT_FAIL, result("button_light"));
        // Its timeout thread runs until onDestroy.
        lcm.finish();
        follow();
    }

    @Test
    public void highRateShadowPagerSwipesThroughFivePages() {
        boolean highRate = AppFeature.BBK_SUPPORT_HIGH_RATE;
        AppFeature.BBK_SUPPORT_HIGH_RATE = true;
        EngineerTest2.initItemList(app);
        try {
            open(new Intent(app, EngineerTest2.class));
            Activity shadow = tap(app.getString(R.string.high_rate_shadow_test));
            ViewPager pager = shadow.findViewById(R.id.container);
            assertEquals(5, pager.getAdapter().getCount());
            pager.setCurrentItem(4, false);
            idle();
            assertEquals(4, pager.getCurrentItem());
            assertTrue(pager.getChildCount() > 0);
        } finally {
            AppFeature.BBK_SUPPORT_HIGH_RATE = highRate;
            EngineerTest2.initItemList(app);
        }
    }

    @Test
    public void colourTemperaturePictureIsWhiteWithARedCircle() {
        open(new Intent().setClassName(app, "com.cymerio.engineermode.LcmColorTempPciture"));
        assertEquals(0xFFFFFFFF, backgroundOf(content()));
        View circle = ((ViewGroup) content()).getChildAt(0);
        android.graphics.Bitmap drawn = android.graphics.Bitmap.createBitmap(circle.getWidth(), circle.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888);
        circle.draw(new android.graphics.Canvas(drawn));
        android.util.DisplayMetrics metrics = new android.util.DisplayMetrics();
        top().getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        int radius = (int) (metrics.xdpi * 100 / 254);
        assertEquals(0xFFFF0000, drawn.getPixel(metrics.widthPixels / 2 + radius, metrics.heightPixels / 2));
    }

    /** An image file of this width (and height) for FillImageActivity. */
    private static File image(int width) throws Exception {
        File jpg = File.createTempFile("display", ".png");
        jpg.deleteOnExit();
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(width, width, android.graphics.Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(jpg)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        return jpg;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void fillImageShowsTheFileAndResetsTheBrightness() throws Exception {
        File jpg = image(4);
        Activity fill = open(new Intent(app, FillImageActivity.class).putExtra("action", "start")
                .putExtra("res_type", "JpgFile").putExtra("JpgFile", jpg.getPath()));
        ImageView image = (ImageView) ((ViewGroup) content()).getChildAt(0);
        assertEquals(4, image.getDrawable().getIntrinsicWidth());
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
        fill.finish();
        follow();
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
        assertEquals(0.5f, setting("screen_brightness_float"), 0);
        assertEquals(null, open(new Intent(app, FillImageActivity.class).putExtra("action", "stop")));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void fillImageShowsTheImageThatTheToolSendsNext() throws Exception {
        Activity fill = open(new Intent(app, FillImageActivity.class).putExtra("action", "start")
                .putExtra("res_type", "JpgFile").putExtra("JpgFile", image(4).getPath()));
        assertEquals(fill, open(new Intent(app, FillImageActivity.class).putExtra("action", "start")
                .putExtra("res_type", "JpgFile").putExtra("JpgFile", image(6).getPath())));
        ImageView image = (ImageView) ((ViewGroup) content()).getChildAt(0);
        assertEquals(6, image.getDrawable().getIntrinsicWidth());
    }

    @Test
    public void fillImageWithoutAResourceTypeShowsTheWhiteScreen() {
        Activity fill = open(new Intent(app, FillImageActivity.class).putExtra("action", "start")
                .putExtra("brightness", 51));
        assertEquals(FillImageActivity.class, fill.getClass());
        assertEquals(0, ((ViewGroup) content()).getChildCount());
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
        assertEquals(0.2f, setting("screen_brightness_float"), 0.001);
    }
}
