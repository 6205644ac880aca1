package com.cymerio.engineermode.audio;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemProperties;
import android.view.KeyEvent;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.EngineerTestList;
import com.cymerio.engineermode.SystemAppTest;

import org.junit.After;
import org.junit.Before;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import vendor.factory.hardware.vivoem.V1_0.IVivoEm;

/** The audio screens run with the phone's audio HAL parameters (AudioHalShadow). */
@Config(shadows = AudioHalShadow.class)
public abstract class AudioRun extends SystemAppTest {
    private final boolean[] features = new boolean[6];

    protected AudioManager audio;

    @Before
    public void phoneAudio() {
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The engineer-mode AT channel is up, as on a phone that ran a test before.
        SystemProperties.set("persist.sys.bbkem", "1");
        features[0] = AppFeature.BBK_MULTI_MIC_ECHO_SUPPORT;
        features[1] = AppFeature.BBK_KTV_SOUND_SUPPORT;
        features[2] = AppFeature.BBK_LEFT_SPEAKER_SUPPORT;
        features[3] = AppFeature.BBK_ULTRA_SOUND_SUPPORT;
        features[4] = AppFeature.BBK_MULTI_SPEAKER_RECEIVER_SUPPORT;
        features[5] = AppFeature.BBK_RIGHT_SPEAKER_SUPPORT;
    }

    @After
    public void restorePhone() {
        AppFeature.BBK_MULTI_MIC_ECHO_SUPPORT = features[0];
        AppFeature.BBK_KTV_SOUND_SUPPORT = features[1];
        AppFeature.BBK_LEFT_SPEAKER_SUPPORT = features[2];
        AppFeature.BBK_ULTRA_SOUND_SUPPORT = features[3];
        AppFeature.BBK_MULTI_SPEAKER_RECEIVER_SUPPORT = features[4];
        AppFeature.BBK_RIGHT_SPEAKER_SUPPORT = features[5];
        AppFeature.LOOPBACK_IS_OPENED = false;
        ReflectionHelpers.setStaticField(AppFeature.class, "mProductModel", null);
        System.clearProperty(IVivoEm.REPLIES_PROPERTY);
    }

    /** The phone's model, as its build properties give it. */
    protected static void model(String model) {
        ReflectionHelpers.setStaticField(AppFeature.class, "mProductModel", model);
    }

    /** The item lists as the app builds them at its start, for the features set. */
    protected void lists() {
        EngineerTestList.AllEngTestListInit(app);
    }

    /** The engineer-mode HAL's reply table: one line a command, "command\treply". */
    protected static void hal(String... lines) throws IOException {
        File file = File.createTempFile("p09", ".txt");
        file.deleteOnExit();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(String.join("\n", lines) + "\n");
        }
        System.setProperty(IVivoEm.REPLIES_PROPERTY, file.getPath());
    }

    /** The commands sent to the HAL through AppFeature.sendMessage so far, in order. */
    protected static List<String> sent() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppFeature")) {
            if (item.msg.startsWith("sendMessage... msg = ")) {
                out.add(item.msg.substring("sendMessage... msg = ".length()));
            }
        }
        return out;
    }

    /** Runs the main looper until the condition holds (the screens' worker threads post to it). */
    protected static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Opens an item list and taps the row with this title. */
    protected Activity item(Class<? extends Activity> list, String title) {
        open(new Intent(app, list));
        return tap(title);
    }

    protected static void key(Activity screen, int code) {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle();
    }
}
