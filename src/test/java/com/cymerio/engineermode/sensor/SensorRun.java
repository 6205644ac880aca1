package com.cymerio.engineermode.sensor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.TextView;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.SystemAppTest;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * What the sensor screens get from the phone: the sensor-test driver's values (the stand-in's
 * table), the HAL's replies and framework sensor events.
 */
abstract class SensorRun extends SystemAppTest {
    private final Map<Field, Boolean> features = new HashMap<>();
    private long clock = 1000;

    /** The phone's sensors (the second compass, type 66574, only where a test adds it). */
    @Before
    public void addSensors() {
        for (int type : new int[] {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD,
                Sensor.TYPE_ORIENTATION, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_STEP_COUNTER}) {
            sensor(type);
        }
        shadowOf(sensor(Sensor.TYPE_MAGNETIC_FIELD)).setName("mag");
    }

    @After
    public void clearInputs() {
        System.clearProperty("engineermode.sensortest.values");
        System.clearProperty("engineermode.hal.replies");
    }

    /** The driver table: one line a command, "command\ttest\tdef\tmin\tmax". */
    static void driver(String... lines) throws IOException {
        System.setProperty("engineermode.sensortest.values", table(lines));
    }

    /** The HAL reply table: one line a command, "command\treply". */
    static void hal(String... lines) throws IOException {
        System.setProperty("engineermode.hal.replies", table(lines));
    }

    private static String table(String... lines) throws IOException {
        File file = File.createTempFile("sensors", ".txt");
        file.deleteOnExit();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(String.join("\n", lines) + "\n");
        }
        return file.getPath();
    }

    /** A sensor of this type on the phone. */
    Sensor sensor(int type) {
        SensorManager manager = (SensorManager) app.getSystemService(Activity.SENSOR_SERVICE);
        Sensor sensor = manager.getDefaultSensor(type);
        if (sensor == null) {
            sensor = ShadowSensor.newInstance(type);
            shadowOf(manager).addSensor(sensor);
        }
        return sensor;
    }

    /** Delivers one event, 250 ms after the previous one, and lets the screen show it. */
    void event(int type, float... values) {
        clock += 250;
        SensorManager manager = (SensorManager) app.getSystemService(Activity.SENSOR_SERVICE);
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor(type)).setValues(values).setTimestamp(clock * 1000000L).build());
        later(250);
    }

    /** Runs the main looper until the condition holds (worker threads post to it). */
    static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 2500 && !condition.getAsBoolean(); i++) {
            later(100);
            Thread.sleep(20);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    Activity start(Class<?> screen, String... extras) {
        Intent intent = new Intent(app, screen);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return open(intent);
    }

    /** Opens the tab of a tab screen and returns the screen it shows. */
    static Activity tab(Activity tabs, String tag) {
        ((TabActivity) tabs).getTabHost().setCurrentTabByTag(tag);
        idle();
        return ((TabActivity) tabs).getLocalActivityManager().getActivity(tag);
    }

    /**
     * Turns on a feature of the phone (AppFeature fills these flags from its feature list) for
     * this test and filters the item list again.
     */
    void feature(String flag, Class<?> list) throws Exception {
        Field field = AppFeature.class.getField(flag);
        features.putIfAbsent(field, field.getBoolean(null));
        field.setBoolean(null, true);
        list.getMethod("initItemList", Context.class).invoke(null, app);
    }

    @After
    public void restoreFeatures() throws Exception {
        for (Map.Entry<Field, Boolean> entry : features.entrySet()) {
            entry.getKey().setBoolean(null, entry.getValue());
        }
    }

    /** Opens an item list and taps an item's title, as the engineer does. */
    Activity item(Class<? extends Activity> list, String title) {
        open(new Intent(app, list));
        return tap(title);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
