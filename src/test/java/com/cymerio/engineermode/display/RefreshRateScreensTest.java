package com.cymerio.engineermode.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.provider.Settings;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.EngineerTest2;
import com.cymerio.engineermode.EngineerTest3;
import com.cymerio.engineermode.LcmRateShowService;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.RefreshRateRequester;
import com.cymerio.engineermode.TouchKeyRun;
import com.cymerio.engineermode.verifytest.EngineerVerifySkipActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/** The refresh-rate screens of the lists and of the verify LCM category, with their services. */
@Config(qualifiers = "w411dp-h2000dp")
public class RefreshRateScreensTest extends TouchKeyRun {
    private boolean highRate;

    @Before
    public void highRatePanel() {
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
                new Display.Mode(1, 1080, 2400, 60f), new Display.Mode(2, 1080, 2400, 90f),
                new Display.Mode(3, 1080, 2400, 120f));
        highRate = AppFeature.BBK_SUPPORT_HIGH_RATE;
        AppFeature.BBK_SUPPORT_HIGH_RATE = true;
        // a screen of an earlier test may have left its request open
        RefreshRateRequester.restoreRefreshRate();
        Settings.System.putString(app.getContentResolver(), "peak_refresh_rate", "120.0");
        Settings.System.putString(app.getContentResolver(), "min_refresh_rate", "60.0");
        EngineerTest2.initItemList(app);
        EngineerTest3.initItemList(app);
    }

    @After
    public void plainPanel() {
        RefreshRateRequester.restoreRefreshRate();
        AppFeature.BBK_SUPPORT_HIGH_RATE = highRate;
        EngineerTest2.initItemList(app);
        EngineerTest3.initItemList(app);
    }

    private String setting(String name) {
        return Settings.System.getString(app.getContentResolver(), name);
    }

    /** Runs the service that the screen on top started last, as the system does. */
    private ServiceController<? extends Service> startedService() throws Exception {
        Intent intent = shadowOf(app).getNextStartedService();
        ServiceController<? extends Service> service = Robolectric.buildService(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent);
        service.create().startCommand(0, 1);
        return service;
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

    /** Waits for a worker thread without running the main thread, up to a minute. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(30);
        }
        assertTrue(condition.getAsBoolean());
    }

    private CharSequence notificationTitle(int id) {
        Notification notification = shadowOf((NotificationManager) app.getSystemService(
                Context.NOTIFICATION_SERVICE)).getNotification(id);
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TITLE);
    }

    @Test
    public void refreshRateCycleRunsOverTheGreyScale() throws Exception {
        open(new Intent(app, EngineerTest2.class));
        Activity cycle = tap(app.getString(R.string.lcm_refresh_rate_test));
        EditText seconds = cycle.findViewById(R.id.lcm_refresh_rate_time);
        seconds.setText("6");
        tap(app.getString(R.string.start_test));
        assertEquals("input 1-5", ShadowToast.getTextOfLatestToast());
        seconds.setText("1");
        tap(app.getString(R.string.start_test));
        View back = cycle.findViewById(R.id.lcm_refresh_rate_black_back);
        assertEquals(View.VISIBLE, cycle.findViewById(R.id.lcm_refresh_rate_container_black).getVisibility());
        assertFalse(back.isEnabled());
        waitFor(() -> "120.0".equals(setting("peak_refresh_rate")));
        key(KeyEvent.KEYCODE_BACK);
        assertFalse(cycle.isFinishing());
        // the back button comes back once the last rate of the cycle, 60 Hz, was asked for
        waitFor(() -> "60.0".equals(setting("min_refresh_rate")));
        await(back::isEnabled);
        assertTrue(back.isEnabled());
        tap(app.getString(R.string.lcm_refresh_rate_back));
        assertEquals(View.VISIBLE, cycle.findViewById(R.id.lcm_refresh_rate_container).getVisibility());
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(cycle.isDestroyed());
        assertEquals("60.0", setting("peak_refresh_rate"));
    }

    @Test
    public void configuredRateIsAskedForAndTheSettingsPutBack() {
        open(new Intent(app, EngineerTest3.class));
        Activity rates = tap(app.getString(R.string.lcm_configure_rate_test));
        later(600);
        assertTrue(texts(rates.getWindow().getDecorView()).contains(app.getString(R.string.lcm_rate_on_time) + "60.0HZ"));
        tap(app.getString(R.string.lcm_configure_rate_tip) + "90.00HZ");
        assertEquals("90.0", setting("peak_refresh_rate"));
        assertEquals("90.0", setting("min_refresh_rate"));
        tap(app.getString(R.string.lcm_configure_rate_tip) + "60.00HZ");
        key(KeyEvent.KEYCODE_BACK);
        assertEquals("120.0", setting("peak_refresh_rate"));
        assertEquals("60.0", setting("min_refresh_rate"));
    }

    @Test
    public void dynamicRefreshHoldsOneRateOrCyclesSeveral() throws Exception {
        open(new Intent(app, EngineerVerifySkipActivity.class).putExtra("from", "lcm"));
        Activity dyn = tap(app.getString(R.string.lcm_dyn_refesh_rate));
        for (int box : new int[] {R.id.check_box_60, R.id.check_box_90, R.id.check_box_120, R.id.check_box_144}) {
            ((CheckBox) dyn.findViewById(box)).setChecked(false);
        }
        assertFalse(dyn.findViewById(R.id.button_start).isEnabled());
        tap("90Hz");
        tap(app.getString(R.string.lcm_dyn_refesh_start));
        assertEquals("Time error!", ShadowToast.getTextOfLatestToast());
        ((EditText) dyn.findViewById(R.id.check_box_auto_time)).setText("1");
        tap(app.getString(R.string.lcm_dyn_refesh_start));
        ServiceController<? extends Service> one = startedService();
        assertEquals("90.0", setting("peak_refresh_rate"));
        assertEquals(app.getString(R.string.lcm_dyn_refesh_rate) + ":90Hz", notificationTitle(0).toString());
        tap(app.getString(R.string.lcm_dyn_refesh_stop));
        one.destroy();
        assertNull(notificationTitle(0));
        assertEquals("120.0", setting("peak_refresh_rate"));

        tap("60Hz");
        ((EditText) dyn.findViewById(R.id.check_box_auto_time)).setText("3");
        tap(app.getString(R.string.lcm_dyn_refesh_start));
        ServiceController<? extends Service> two = startedService();
        // the cycle's worker asks for each rate in turn; the main thread shows it a second later
        // without being held meanwhile
        Handler icon = ReflectionHelpers.getField(two.get(), "mDynRefeshRateHandler");
        waitFor(() -> icon.hasMessages(0));
        assertEquals("60.0", setting("peak_refresh_rate"));
        idle();
        assertNull(notificationTitle(0));
        later(1000);
        assertEquals(app.getString(R.string.lcm_dyn_refesh_rate) + ":60Hz", notificationTitle(0).toString());
        waitFor(() -> icon.hasMessages(0));
        assertEquals("90.0", setting("peak_refresh_rate"));
        idle();
        two.destroy();
        later(1000);
        assertNull(notificationTitle(0));
        assertEquals("120.0", setting("peak_refresh_rate"));
    }

    @Test
    public void dynamicConfiguredRateIsHeldUntilStopped() throws Exception {
        open(new Intent(app, EngineerVerifySkipActivity.class).putExtra("from", "lcm"));
        tap(app.getString(R.string.lcm_configure_rate));
        tap(app.getString(R.string.lcm_configure_rate_tip) + "90.00HZ");
        ServiceController<? extends Service> held = startedService();
        Handler icon = ReflectionHelpers.getField(held.get(), "mDynConfigureRateHandler");
        waitFor(() -> icon.hasMessages(0));
        assertEquals("90.0", setting("min_refresh_rate"));
        // the main thread shows the held rate a second later without being held meanwhile
        idle();
        assertNull(notificationTitle(2));
        later(1000);
        assertEquals(app.getString(R.string.lcm_configure_rate_tip) + ":90.0HZ", notificationTitle(2).toString());
        tap(app.getString(R.string.lcm_configure_rate_stop));
        held.destroy();
        assertNull(notificationTitle(2));
        assertEquals("60.0", setting("min_refresh_rate"));
        assertEquals("120.0", setting("peak_refresh_rate"));
    }

    @Test
    public void rateNotificationFollowsThePeakRate() {
        ServiceController<LcmRateShowService> show = Robolectric.buildService(LcmRateShowService.class).create()
                .startCommand(0, 1);
        Notification shown = shadowOf(show.get()).getLastForegroundNotification();
        assertEquals(app.getString(R.string.lcm_rate_current) + "60.0HZ",
                shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // the panel that the service watches now runs at the rate asked for
        shadowOf((Display) ReflectionHelpers.getField(show.get(), "display")).setRefreshRate(90f);
        Settings.System.putString(app.getContentResolver(), "peak_refresh_rate", "90.0");
        idle();
        shown = shadowOf(show.get()).getLastForegroundNotification();
        assertEquals(app.getString(R.string.lcm_rate_current) + "90.0HZ",
                shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        show.destroy();
        assertNull(LcmRateShowService.mInstance);
    }
}
