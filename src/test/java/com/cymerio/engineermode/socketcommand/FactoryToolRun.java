package com.cymerio.engineermode.socketcommand;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.IInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.cymerio.engineermode.SystemAppTest;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BiFunction;

import vendor.factory.hardware.vivoem.V1_0.IVivoEm;

/**
 * The PC-side factory tool: SocketReceiverService is started as BootSet starts it, and each
 * command goes to the callback it registered with the engineer-mode HAL, as the HAL hands it on.
 */
public abstract class FactoryToolRun extends SystemAppTest {
    private final ExecutorService halThread = Executors.newSingleThreadExecutor();

    private final Map<String, Object> replacedServices = new HashMap<>();

    /** The screens of other apps that the handlers started. */
    protected final List<Intent> otherApps = new CopyOnWriteArrayList<>();

    @Before
    public void startChannel() {
        // What the earlier tests' app left in static fields: the dispatcher's preferences, the
        // side-key screen that no test closed.
        SocketDispatcher.mSharedPref = null;
        SocketDispatcher.mEditor = null;
        SideKeyTransitionActivity.mOnResume = false;
        Robolectric.buildService(SocketReceiverService.class).create();
        idle();
        // The phone's task list always has a screen on top (here the launcher).
        follow();
    }

    @After
    public void endChannel() {
        halThread.shutdownNow();
        System.clearProperty(IVivoEm.REPLIES_PROPERTY);
        Map<String, Object> services = ReflectionHelpers.getStaticField(ShadowServiceManager.class, "binderServices");
        services.putAll(replacedServices);
    }

    /**
     * The phone's system service of this name, for this test: each call is answered by its
     * method name and arguments (null: the return type's default).
     */
    protected <T extends IInterface> void phoneService(String name, Class<T> type,
            BiFunction<String, Object[], Object> answer) {
        Map<String, Object> services = ReflectionHelpers.getStaticField(ShadowServiceManager.class, "binderServices");
        replacedServices.putIfAbsent(name, services.get(name));
        ShadowServiceManager.addBinderService(name, type, type.cast(Proxy.newProxyInstance(type.getClassLoader(),
                new Class<?>[] {type}, (proxy, method, args) -> {
                    Object value = answer.apply(method.getName(), args);
                    Class<?> result = method.getReturnType();
                    return value != null || !result.isPrimitive() || result == void.class ? value
                            : Array.get(Array.newInstance(result, 1), 0);
                })));
    }

    /** The tool's command, answered at once. */
    protected String send(String command) {
        String reply = IVivoEm.getService().getServerCallback().callbackEngineerMode(command);
        idle();
        return reply;
    }

    /**
     * A command whose handler waits for the phone (a screen, a broadcast, a sensor): the HAL's
     * thread hands it on while the phone's main thread runs; the reply comes with {@link #reply}.
     */
    protected Future<String> sendLater(String command) {
        return halThread.submit(() -> IVivoEm.getService().getServerCallback().callbackEngineerMode(command));
    }

    /** Runs the main thread until the handler has answered. */
    protected String reply(Future<String> reply) throws Exception {
        for (int i = 0; i < 300 && !reply.isDone(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            follow();
        }
        return reply.get();
    }

    /** Runs the main thread until the condition holds (the handler has started what it waits for). */
    protected void until(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(30);
            idle();
            follow();
        }
    }

    @Override
    protected void otherApp(Intent intent) {
        otherApps.add(intent);
    }

    /** The other app's screen of this class, once a handler started it. */
    protected Intent otherApp(String cls) {
        return otherApps.stream().filter(intent -> intent.getComponent() != null
                && cls.equals(intent.getComponent().getClassName())).findFirst().orElse(null);
    }

    /** A key press, to the dialog on top, else the screen on top. */
    protected void press(int code) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent event = new KeyEvent(now, now, action, code, 0);
            if (dialog() != null) {
                dialog().dispatchKeyEvent(event);
            } else {
                top().dispatchKeyEvent(event);
            }
        }
        idle();
    }

    /** The HAL's reply table, a line a command: "command\treply". */
    protected static void halReplies(String... lines) throws IOException {
        System.setProperty(IVivoEm.REPLIES_PROPERTY, file("hal", String.join("\n", lines) + "\n").getPath());
    }

    protected static File file(String name, String text) throws IOException {
        File file = File.createTempFile("command-" + name, ".txt");
        file.deleteOnExit();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
        return file;
    }
}
