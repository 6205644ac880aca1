package com.cymerio.engineermode.audio;

import com.cymerio.engineermode.AudioHalShadow;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemProperties;
import android.provider.MediaStore;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.view.KeyEvent;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.EngineerTestList;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.SystemAppTest;

import org.junit.After;
import org.junit.Before;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import vendor.factory.hardware.vivoem.V1_0.IVivoEm;

/** The audio screens run with the phone's audio HAL parameters (AudioHalShadow). */
@Config(qualifiers = "w411dp-h2000dp")
public abstract class AudioRun extends SystemAppTest {
    private final Map<String, Boolean> features = new HashMap<>();

    protected AudioManager audio;

    /** The intents that the app sent to other apps' screens. */
    protected final List<Intent> otherApps = new ArrayList<>();

    @Before
    public void phoneAudio() {
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The engineer-mode AT channel is up, as on a phone that ran a test before.
        SystemProperties.set("persist.sys.bbkem", "1");
    }

    @After
    public void restorePhone() {
        features.forEach((name, value) -> ReflectionHelpers.setStaticField(AppFeature.class, name, value));
        AppFeature.LOOPBACK_IS_OPENED = false;
        ReflectionHelpers.setStaticField(AppFeature.class, "mProductModel", null);
        System.clearProperty(IVivoEm.REPLIES_PROPERTY);
        System.clearProperty(AudioHalShadow.REPLIES_PROPERTY);
    }

    /**
     * The phone has these features (AppFeature flags, as its feature file gives them), and its
     * item lists are built for them as at the app's start.
     */
    protected void features(String... names) {
        for (String name : names) {
            features.putIfAbsent(name, ReflectionHelpers.getStaticField(AppFeature.class, name));
            ReflectionHelpers.setStaticField(AppFeature.class, name, true);
        }
        lists();
    }

    /** The phone's model, as its build properties give it, and its item lists. */
    protected void model(String model) {
        ReflectionHelpers.setStaticField(AppFeature.class, "mProductModel", model);
        lists();
    }

    private void lists() {
        EngineerTestList.AllEngTestListInit(app);
    }

    /** The engineer-mode HAL's reply table: one line a command, "command\treply". */
    protected static void hal(String... lines) throws IOException {
        table(IVivoEm.REPLIES_PROPERTY, lines);
    }

    /** What the audio HAL answers to getParameters: one line a key, "key\tanswer". */
    protected static void audioHal(String... lines) throws IOException {
        table(AudioHalShadow.REPLIES_PROPERTY, lines);
    }

    private static void table(String property, String... lines) throws IOException {
        File file = File.createTempFile("audio", ".txt");
        file.deleteOnExit();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(String.join("\n", lines) + "\n");
        }
        System.setProperty(property, file.getPath());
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
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    @Override
    protected void otherApp(Intent intent) {
        otherApps.add(intent);
    }

    /**
     * A media file on the phone, in the media provider's table (audio or video) as an app that
     * saved it there: the provider names the file, the app writes it.
     */
    protected File media(Uri table, String folder, String name) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
        Uri uri = app.getContentResolver().insert(table, values);
        File file;
        try (Cursor row = app.getContentResolver().query(uri, null, null, null, null)) {
            row.moveToFirst();
            file = new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
        }
        file.getParentFile().mkdirs();
        try (InputStream in = app.getResources().openRawResource(R.raw.speaker);
                FileOutputStream out = new FileOutputStream(file)) {
            in.transferTo(out);
        }
        return file;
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
