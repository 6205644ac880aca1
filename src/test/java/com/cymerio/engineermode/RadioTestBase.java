package com.cymerio.engineermode;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.os.Binder;
import android.os.IInterface;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;

import vendor.factory.hardware.vivoem.V1_0.IVivoEm;

/**
 * Helpers of the radio tests (WLAN, Bluetooth, antenna, SIM, NFC): the engineer-mode HAL's reply
 * table and the commands the app sent it, the phone's system services, the screens' worker threads.
 */
@Config(qualifiers = "w411dp-h2000dp", shadows = RadioTestBase.HalLog.class,
        instrumentedPackages = "vendor.factory.hardware.vivoem.V1_0")
public abstract class RadioTestBase extends SystemAppTest {
    /** The commands the app sent the HAL, in order. */
    protected static final List<String> sent = new CopyOnWriteArrayList<>();

    private final Map<String, Object> replacedServices = new HashMap<>();

    @Before
    public void clearSent() {
        sent.clear();
    }

    @After
    public void putBack() {
        System.clearProperty(IVivoEm.REPLIES_PROPERTY);
        Map<String, Object> services = ReflectionHelpers.getStaticField(ShadowServiceManager.class, "binderServices");
        services.putAll(replacedServices);
        forgetTelephony();
    }

    /**
     * The phone's system service of this name, for this test: each call is answered by its
     * method name and arguments (null: the return type's default).
     */
    protected <T extends IInterface> void phoneService(String name, Class<T> type,
            BiFunction<String, Object[], Object> answer) {
        Map<String, Object> services = ReflectionHelpers.getStaticField(ShadowServiceManager.class, "binderServices");
        replacedServices.putIfAbsent(name, services.get(name));
        Binder binder = new Binder();
        ShadowServiceManager.addBinderService(name, type, type.cast(Proxy.newProxyInstance(type.getClassLoader(),
                new Class<?>[] {type}, (proxy, method, args) -> {
                    if (method.getName().equals("asBinder")) {
                        return binder;
                    }
                    Object value = answer.apply(method.getName(), args);
                    Class<?> result = method.getReturnType();
                    return value != null || !result.isPrimitive() || result == void.class ? value
                            : Array.get(Array.newInstance(result, 1), 0);
                })));
        forgetTelephony();
    }

    /** TelephonyManager keeps the telephony service it found: it looks it up again. */
    private static void forgetTelephony() {
        ReflectionHelpers.callStaticMethod(TelephonyManager.class, "resetServiceCache");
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

    /** The result that returnResult recorded for an item key (1 pass, 2 fail, 0 none). */
    protected int result(String key) {
        return app.getSharedPreferences(AppFeature.EM_TEST_RESULT_FILE_NAME, Context.MODE_PRIVATE)
                .getInt(key, 0);
    }

    /** The HAL stand-in, which also notes each command the app sends it. */
    @Implements(IVivoEm.class)
    public static class HalLog {
        @RealObject
        private IVivoEm real;

        @Implementation
        protected String command(String cmd) {
            sent.add(cmd);
            return reflector(Real.class, real).command(cmd);
        }

        @ForType(IVivoEm.class)
        interface Real {
            @Direct
            String command(String cmd);
        }
    }
}
