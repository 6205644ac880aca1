package com.cymerio.engineermode.camera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.os.SystemProperties;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.EngineerTestBase;
import com.cymerio.engineermode.SystemAppTest;

import org.junit.After;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import vendor.factory.hardware.vivoem.V1_0.IVivoEm;

/**
 * Helpers of the camera, motor, flash and cool-light tests: the HAL stand-in's reply table, the
 * phone's properties and cached product values (put back after each test), an item of a list.
 */
@Config(shadows = CameraTestBase.PhoneSleep.class)
public abstract class CameraTestBase extends SystemAppTest {
    /** SystemClock.sleep waits as on the phone (the screens' threads pace their steps by it). */
    @Implements(SystemClock.class)
    public static class PhoneSleep extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private final Map<String, String> mProps = new HashMap<>();
    private final Map<String, Object> mCached = new HashMap<>();

    @After
    public void restore() {
        System.clearProperty(IVivoEm.REPLIES_PROPERTY);
        mProps.forEach(SystemProperties::set);
        mCached.forEach((name, value) -> ReflectionHelpers.setStaticField(AppFeature.class, name, value));
    }

    protected void prop(String key, String value) {
        mProps.putIfAbsent(key, SystemProperties.get(key, ""));
        SystemProperties.set(key, value);
    }

    /** A product value that AppFeature reads once (mProductModel, mPlatform, mSolution). */
    protected void cached(String field, String value) {
        mCached.putIfAbsent(field, ReflectionHelpers.getStaticField(AppFeature.class, field));
        ReflectionHelpers.setStaticField(AppFeature.class, field, value);
    }

    /** Opens the list and taps the item of the key, as a phone whose list shows it. */
    protected Activity item(Class<? extends EngineerTestBase> list, String key) {
        EngineerTestBase screen = (EngineerTestBase) open(new Intent(app, list));
        screen.setDefaultItemString(new String[] {key});
        idle();
        return tap(app.getString(app.getResources().getIdentifier(key, "string", app.getPackageName())));
    }

    /** Runs the main looper, its delayed messages included, until the condition holds (10 s). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** The result that returnResult recorded for an item key (1 pass, 2 fail, 3 not testable). */
    protected int result(String key) {
        return app.getSharedPreferences(AppFeature.EM_TEST_RESULT_FILE_NAME, Context.MODE_PRIVATE)
                .getInt(key, 0);
    }
}
