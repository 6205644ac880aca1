package com.cymerio.engineermode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Binder;
import android.os.Parcel;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.cymerio.engineermode.utils.SystemUtil;
import com.cymerio.engineermode.verifytest.tp.TouchPaintTest;
import com.cymerio.engineermode.verifytest.tp.TouchScreenSlide;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;

/** The touch panel tests, reached as the item lists, the verify menu and the AT tool start them. */
public class TouchPanelScreensTest extends TouchKeyRun {

    @After
    public void clearReplies() {
        System.clearProperty("engineermode.hal.replies");
    }

    private DisplayMetrics screen() {
        DisplayMetrics metrics = new DisplayMetrics();
        top().getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }

    @Test
    public void handwritingFromTheListPassesOnlyWhenEdgesAndDiagonalsAreTouched() throws Exception {
        open(new Intent(app, EngineerTest2.class));
        tap(app.getString(R.string.hand_write));
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(EngineerTestBase.RESULT_FAIL, result("hand_write"));

        Activity fingers = tap(app.getString(R.string.hand_write));
        float w = screen().widthPixels;
        float h = screen().heightPixels;
        float cw = w / 13;
        float ch = h / 24;
        float step = (w - 2 * cw) / 43;
        stroke(0, ch / 2, w, ch / 2);
        stroke(0, h - ch / 4, w, h - ch / 4);
        stroke(cw / 4, 0, cw / 4, h);
        stroke(w - cw / 4, 0, w - cw / 4, h);
        stroke(cw, 1.25f * ch, cw + 43 * step, 22.75f * ch);
        Thread.sleep(300);
        frame();
        assertFalse(fingers.isFinishing());
        stroke(w - cw, 1.25f * ch, w - cw - 43 * step, 22.75f * ch);
        until(() -> frame() != null && fingers.isFinishing());
        assertEquals(EngineerTestBase.RESULT_PASS, result("hand_write"));
    }

    @Test
    public void fullScreenHandwritingForTheAtToolPassesWhenTheGridIsCovered() {
        Activity grid = open(new Intent(app, ATFingerTouchFullTestActivity.class).putExtra("face", "open"));
        float w = screen().widthPixels;
        float h = screen().heightPixels;
        for (float y = 2; y < h; y += 15) {
            stroke(0, y, w / 2, y);
        }
        frame();
        assertFalse(grid.isFinishing());
        for (float y = 2; y < h; y += 15) {
            stroke(w / 2, y, w - 1, y);
        }
        frame();
        assertTrue(grid.isFinishing());
        assertEquals(EngineerTestBase.RESULT_PASS, result("auto_hand_write_full_test"));
    }

    @Test
    public void fullScreenHandwritingStartedTwiceRestoresTheShortcutSetting() {
        android.provider.Settings.System.putInt(app.getContentResolver(), "smartkey_shot_switch", 1);
        Activity grid = open(new Intent(app, ATFingerTouchFullTestActivity.class).putExtra("face", "open"));
        assertEquals(grid, open(new Intent(app, ATFingerTouchFullTestActivity.class).putExtra("face", "open")));
        assertEquals(0, android.provider.Settings.System.getInt(app.getContentResolver(), "smartkey_shot_switch", -1));
        grid.finish();
        follow();
        assertEquals(1, android.provider.Settings.System.getInt(app.getContentResolver(), "smartkey_shot_switch", -1));
    }

    @Test
    public void panelSelfTestsShowFailedWithoutTheirDeviceNodes() throws Exception {
        File replies = File.createTempFile("touch", ".txt");
        replies.deleteOnExit();
        try (FileWriter writer = new FileWriter(replies)) {
            writer.write("read_policy_file /sys/touchscreen/at_sensor_test\tPass\n");
        }
        System.setProperty("engineermode.hal.replies", replies.getPath());
        Activity list = open(new Intent(app, EngineerTest2.class));
        // The list's own entry first reads the panel's factory key, which this machine lacks.
        new TouchScreenTest(list, new Intent(), "bad_screen").entryTouchScreenTest();
        assertEquals("no touchscreen factory key!", ShadowToast.getTextOfLatestToast());

        EngineerTestBase.setmTestItemName("bad_screen");
        Activity bad = open(new Intent(app, BadTouchScreenDetect.class));
        until(() -> text(bad, R.id.test_result).startsWith("Failed"));
        assertEquals("Failed\nPass ", text(bad, R.id.test_result));
        assertEquals(Color.RED, ((ColorDrawable) bad.findViewById(R.id.bad_screen_layout).getBackground()).getColor());
        later(5000);
        assertTrue(bad.isFinishing());
        assertEquals(EngineerTestBase.RESULT_FAIL, result("bad_screen"));

        Activity rate = open(new Intent(app, BadTouchScreenDetect.class).putExtra("IsMultiRateBadScreenTest", true));
        until(() -> rate.isFinishing());
        assertFalse(shadowOf(rate).getResultIntent().getBooleanExtra("multiRateBadScreen_result", true));

        EngineerTestBase.setmTestItemName("virtual_key");
        Activity keys = open(new Intent(app, VirtualKeyDetect.class));
        until(() -> keys.isFinishing());
        assertEquals(EngineerTestBase.RESULT_FAIL, result("virtual_key"));
    }

    @Test
    public void multiRateTestFailsWithoutTheDisplayPolicyServiceOutsideFactoryMode() throws Exception {
        // Each run is a new process: the app reads the factory mode once per process.
        SystemProperties.set("persist.sys.factory.mode", "no");
        SystemUtil.is_factory_mode = -1;
        EngineerTestBase.setmTestItemName("multi_rate_bad_screen");
        Activity rates = open(new Intent(app, MultipleRateTouchScreen.class));
        // the service does not connect within its 1.2 s: the screen returns a fail
        until(rates::isFinishing);
        assertTrue(rates.isFinishing());
        assertEquals(EngineerTestBase.RESULT_FAIL, result("multi_rate_bad_screen"));
        assertEquals(app.getString(R.string.multi_rate_bad_screen_tip_close_service),
                text(rates, R.id.mult_rate_touch_screen_title));
        assertTrue(texts(rates.findViewById(R.id.mult_rate_touch_screen_container))
                .contains("60.0HZ" + app.getString(R.string.bad_screen) + ":"));

        SystemProperties.set("persist.sys.factory.mode", "yes");
        SystemUtil.is_factory_mode = -1;
        rates = open(new Intent(app, MultipleRateTouchScreen.class));
        later(1000);
        assertEquals(app.getString(R.string.multi_rate_bad_screen_tip_start) + " 60.0HZ"
                + app.getString(R.string.bad_screen), text(rates, R.id.mult_rate_touch_screen_title));
        assertEquals("no touchscreen factory key!", ShadowToast.getTextOfLatestToast());
        SystemUtil.is_factory_mode = -1;
    }

    @Test
    public void multiRateTestGoesOnWhenTheDisplayPolicyServiceRefusesTheCall() throws Exception {
        SystemProperties.set("persist.sys.factory.mode", "no");
        SystemUtil.is_factory_mode = -1;
        // The phone has the PEM app; its service refuses the call that turns the smart rate off.
        Intent pem = new Intent("com.vivo.pem.PemService").setPackage("com.vivo.pem");
        ShadowInstrumentation instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        instrumentation.getUnbindableActions().remove(pem.getAction());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(pem,
                new ComponentName("com.vivo.pem", "com.vivo.pem.PemService"), new Binder() {
                    @Override
                    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                        reply.writeException(new SecurityException("not allowed"));
                        return true;
                    }
                });
        try {
            Activity rates = open(new Intent(app, MultipleRateTouchScreen.class));
            until(() -> ShadowToast.showedToast("noteStart error"));
            later(1000);
            assertTrue(ShadowToast.showedToast("noteStart error"));
            assertEquals(app.getString(R.string.multi_rate_bad_screen_tip_start) + " 60.0HZ"
                    + app.getString(R.string.bad_screen), text(rates, R.id.mult_rate_touch_screen_title));
        } finally {
            // The screen keeps the service's binder for the process.
            ReflectionHelpers.setStaticField(MultipleRateTouchScreen.class, "mRemote", null);
            SystemUtil.is_factory_mode = -1;
        }
    }

    @Test
    public void doubleTouchCheckFollowsTheCheckbox() {
        open(new Intent(app, TpPreferenceActivity.class));
        tap(app.getString(R.string.tp_double_touch_check));
        assertEquals("1", SystemProperties.get("persist.sys.tp_dbcc"));
        tap(app.getString(R.string.tp_double_touch_check));
        assertEquals("0", SystemProperties.get("persist.sys.tp_dbcc"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void touchPaintDrawsTheStrokeInRed() {
        Activity paint = open(new Intent().setClassName(app, TouchPaintTest.class.getName()));
        stroke(40, 200, 240, 200);
        Bitmap shown = frame();
        assertEquals(Color.RED, shown.getPixel(140, 200) | 0xff000000);
        assertTrue(Color.red(shown.getPixel(140, 260)) < 255 || Color.blue(shown.getPixel(140, 260)) > 0);
        assertFalse(paint.isFinishing());
    }

    @Test
    public void slideTestCountsEachExtraFinger() {
        Activity slide = open(new Intent().setClassName(app, TouchScreenSlide.class.getName())
                .putExtra("slide_type", "vertical"));
        tap(app.getString(R.string.start_test));
        assertEquals("Please input the speed and repeat", ShadowToast.getTextOfLatestToast());
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, 100, 300);
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(),
                new MotionEvent.PointerProperties()};
        fingers[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].x = 100;
        at[0].y = 320;
        at[1].x = 200;
        at[1].y = 300;
        slide.dispatchTouchEvent(MotionEvent.obtain(down, down + 50,
                MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
        assertEquals("(100.0,300.0)", text(slide, R.id.tp_slide_title));
        assertEquals("Fail: 1", text(slide, R.id.tp_slide_fail_count));

        // A slide type it does not know closes the screen at once.
        assertEquals(slide, open(new Intent().setClassName(app, TouchScreenSlide.class.getName())
                .putExtra("slide_type", "circle")));
    }
}
