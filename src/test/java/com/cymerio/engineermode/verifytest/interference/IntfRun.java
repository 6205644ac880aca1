package com.cymerio.engineermode.verifytest.interference;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.TextView;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.SystemAppTest;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import vendor.factory.hardware.vivoem.V1_0.IVivoEm;

/**
 * What the interference and run-in screens get from the phone: a new app process at each start
 * (the part keeps its run in singletons and in the preferences of the first app it saw), the
 * HAL's replies to the Wi-Fi transmitter commands, reboots, and time that passes.
 */
@Config(qualifiers = "w411dp-h891dp")
abstract class IntfRun extends SystemAppTest {
    static final String[] WIFI = {"wifi_init\tok", "emit 1 11B_LONG_1_MBPS def normal\tok",
            "emit 157 11A_6_MBPS DEF normal\tok", "emit_stop\tok", "exit_wifi_test\tok"};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Map<Field, Object> saved = new LinkedHashMap<>();

    @Override
    public void startApp() throws Exception {
        newProcess();
        hal(WIFI);
        super.startApp();
    }

    @After
    public void endProcess() throws Exception {
        for (Map.Entry<Field, Object> entry : saved.entrySet()) {
            entry.getKey().set(null, entry.getValue());
        }
        AutoTestHelper.resetItemsQueue();
        System.clearProperty(IVivoEm.REPLIES_PROPERTY);
    }

    /** The statics of a new process: no singletons, no item queue, the platform read again. */
    void newProcess() throws Exception {
        fresh(AutoTestItemParameters.class, "mPreferences");
        fresh(PaTestManager.class, "mPaTestManager");
        fresh(PaSendQcom.class, "mInstance");
        fresh(PaSendMtk.class, "mInstance");
        fresh(PaSendSamsung.class, "mInstance");
        fresh(AppFeature.class, "mSolution");
        AutoTestHelper.resetItemsQueue();
    }

    private void fresh(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        saved.putIfAbsent(field, field.get(null));
        field.set(null, null);
    }

    /** The phone reboots: its screens end, and the boot check of the app sends its broadcast. */
    Activity boot() throws Exception {
        for (Activity screen : new ArrayList<>(screens)) {
            screen.finish();
        }
        follow();
        newProcess();
        AutoTestItemParameters.initDefaultPreference(app);
        return broadcast(new Intent().setComponent(new ComponentName(app, IntfReceiver.class)));
    }

    /** The HAL's reply table, one "command\treply" a line. */
    void hal(String... lines) throws Exception {
        File table = tmp.newFile();
        Files.write(table.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
        System.setProperty(IVivoEm.REPLIES_PROPERTY, table.getPath());
    }

    /** The commands sent to the HAL so far, in order. */
    static List<String> sent() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppFeature")) {
            if (item.msg.startsWith("sendMessage... msg = ")) {
                out.add(item.msg.substring("sendMessage... msg = ".length()));
            }
        }
        return out;
    }

    /** The next start of this service of the app that the screens asked for. */
    Intent started(Class<?> service) {
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
                intent = shadowOf(app).getNextStartedService()) {
            if (intent.getComponent() != null
                    && service.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError("not started: " + service);
    }

    List<String> rebootReasons() {
        return shadowOf(app.getSystemService(PowerManager.class)).getRebootReasons();
    }

    /** Opens the category of the verify test that the row with this "from" opens. */
    Activity verifyCategory(String from) {
        return open(new Intent().setClassName(app,
                "com.cymerio.engineermode.verifytest.EngineerVerifySkipActivity").putExtra("from", from));
    }

    /**
     * Lets the phone's time pass, a second at a time, until the condition holds; while a
     * transmitter command is under way, its time passes as it takes it.
     */
    void until(BooleanSupplier condition) throws Exception {
        Field manager = PaTestManager.class.getDeclaredField("mPaTestManager");
        manager.setAccessible(true);
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            PaTestManager pa = (PaTestManager) manager.get(null);
            if (pa != null && pa.mPaSend.isSending()) {
                Thread.sleep(20);
                continue;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(2);
            follow();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("not reached; on top: " + top() + " " + shown());
        }
    }

    List<String> shown() {
        return top() == null ? new ArrayList<>() : texts(top().getWindow().getDecorView());
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
