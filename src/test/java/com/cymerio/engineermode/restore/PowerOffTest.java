package com.cymerio.engineermode.restore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.usb.UsbManager;
import android.os.IPowerManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.widget.ImageView;
import android.widget.TextView;

import com.cymerio.engineermode.PnActivity;
import com.cymerio.engineermode.PnService;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.socketcommand.ShutDownService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/** Power-off: the PN screen's countdown and sensors, PnService's alarm, ShutDownService. */
public class PowerOffTest extends PhoneStorage {
    private final AtomicInteger shutdowns = new AtomicInteger();

    /** The power manager counts the shutdowns asked of it. */
    @Before
    public void powerManager() {
        ShadowServiceManager.addBinderService(Context.POWER_SERVICE, IPowerManager.class,
                (IPowerManager) Proxy.newProxyInstance(IPowerManager.class.getClassLoader(),
                        new Class<?>[] {IPowerManager.class}, (proxy, method, args) -> {
                            if (method.getName().equals("shutdown")) {
                                shutdowns.incrementAndGet();
                            }
                            return method.getReturnType() == boolean.class ? false : null;
                        }));
    }

    /** Pauses the PN screens, which stops their proximity polling threads. */
    @After
    public void leaveThePnScreens() {
        for (Activity screen : screens) {
            new Instrumentation().callActivityOnPause(screen);
        }
    }

    @Test
    public void thePnScreenShowsTheCodeAndAnUnknownRequestClosesIt() {
        Activity screen = open(new Intent(app, PnActivity.class).putExtra("pn", "SN0001,180"));
        assertEquals("SN0001", ((TextView) screen.findViewById(R.id.pn_textview0)).getText().toString());
        assertTrue(((ImageView) screen.findViewById(R.id.pn_barcode_view)).getBackground() != null);

        // A request with none of its extras reaches the open screen (singleTask), which closes.
        open(new Intent(app, PnActivity.class).putExtra("colour", "red"));
        assertTrue(screen.isDestroyed());
        assertTrue(screens.isEmpty());
    }

    @Test
    public void aSecondRequestWithAPointMovesTheCodeOfTheOpenPnScreen() {
        Activity screen = open(new Intent(app, PnActivity.class).putExtra("pn", "PD2056A12345,300,300"));
        float y = screen.findViewById(R.id.pn_barcode_layout).getY();

        assertSame(screen, open(new Intent(app, PnActivity.class).putExtra("point", "100,200")));
        later(400);
        assertEquals(y + 200, screen.findViewById(R.id.pn_barcode_layout).getY(), 0.5f);
    }

    @Test
    public void thePnCountdownWipesTheDataKeepingTheOemPackagesThenPowersOff() throws Exception {
        File apps = write(sdcard, "apps.zip", "x");
        File photo = write(sdcard, "DCIM/a.jpg", "x");
        Activity screen = open(new Intent(app, PnActivity.class).putExtra("time", 3));
        assertEquals(app.getString(R.string.pn_at_shutdown_timeout) + 2,
                ((TextView) screen.findViewById(R.id.pn_textview1)).getText().toString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitForShutdown();
        assertTrue(apps.exists());
        assertFalse(photo.exists());
        assertFalse(broadcasts().contains("android.intent.action.FACTORY_RESET"));
    }

    @Test
    public void aDarkCoveredPhoneSoundsTheAlarmThenPowersOffUnlessUncovered() throws Exception {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(sensors).addSensor(light);
        shadowOf(sensors).addSensor(proximity);
        Activity screen = open(new Intent(app, PnActivity.class).putExtra("pn", "SN0001"));
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(light, new float[] {5}).build(), light);
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(proximity, new float[] {0}).build(), proximity);

        TextView countdown = screen.findViewById(R.id.pn_textview4);
        until(() -> countdown.getText().length() > 0);
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(proximity, new float[] {5}).build(), proximity);
        until(() -> countdown.getText().length() == 0);
        assertEquals(0, shutdowns.get());

        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(proximity, new float[] {0}).build(), proximity);
        until(() -> countdown.getText().length() > 0);
        for (int second = 0; second < 30; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        waitForShutdown();
    }

    @Test
    public void darkCoveredMomentsThatAreNotHeldSoundNoAlarm() throws Exception {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(sensors).addSensor(light);
        shadowOf(sensors).addSensor(proximity);
        Activity screen = open(new Intent(app, PnActivity.class).putExtra("pn", "SN0001"));
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(light, new float[] {5}).build(), light);

        // Covered for 3 s at a time (the polling ticks every 500 ms), uncovered for 1 s between.
        TextView countdown = screen.findViewById(R.id.pn_textview4);
        for (int moment = 0; moment < 3; moment++) {
            shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(proximity, new float[] {0}).build(), proximity);
            pass(3000);
            assertEquals("", countdown.getText().toString());
            shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(proximity, new float[] {5}).build(), proximity);
            pass(1000);
        }
    }

    @Test
    public void pnServiceArmsThePowerOffAfterTheTimePlus20sAndItsAlarmPowersOff() throws Exception {
        ServiceController<PnService> service = Robolectric.buildService(PnService.class,
                new Intent(app, PnService.class).putExtra("time", 10)).create().startCommand(0, 1);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(SystemClock.elapsedRealtime() + 30_000, alarm.getTriggerAtMs());

        alarms.fireAlarm(alarm);
        idle();
        waitForShutdown();

        service.startCommand(0, 2);
        service.destroy();
        assertEquals(null, alarms.peekNextScheduledAlarm());
    }

    @Test
    public void shutDownServicePowersOffWhenTheUsbCableIsPulled() throws Exception {
        Robolectric.buildService(ShutDownService.class).create().startCommand(0, 1);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_STATE).putExtra(UsbManager.USB_CONNECTED, true));
        idle();
        Thread.sleep(200);
        assertEquals(0, shutdowns.get());

        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        idle();
        assertEquals("charging", SystemProperties.get("persist.sys.usb.config"));
        assertEquals("0", SystemProperties.get("persist.sys.bbkem"));

        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_STATE).putExtra(UsbManager.USB_CONNECTED, false));
        idle();
        waitForShutdown();
    }

    /** Lets this much real time pass, the main looper handling what the polling thread posts. */
    private static void pass(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void waitForShutdown() throws InterruptedException {
        until(() -> shutdowns.get() > 0);
        assertEquals(1, shutdowns.get());
    }
}
