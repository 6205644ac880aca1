package com.cymerio.engineermode.restore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.SystemAppTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import vendor.factory.hardware.vivoem.V1_0.IVivoEm;

/**
 * The phone's storage for the restore, update and OTG jobs: internal storage in a scratch folder,
 * the HAL's replies, and background tasks run at once.
 */
public abstract class PhoneStorage extends SystemAppTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected File sdcard;

    /** The intents that the app sent to other apps' screens. */
    protected final List<Intent> otherApps = new ArrayList<>();

    @Before
    public void internalStorage() throws IOException {
        sdcard = tmp.newFolder("emulated", "0");
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolume(
                "emulated;0", sdcard, sdcard, "internal", true, false, true, false, false, 0,
                UserHandle.SYSTEM, null, null, Environment.MEDIA_MOUNTED));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void unplug() {
        System.clearProperty(IVivoEm.REPLIES_PROPERTY);
        System.clearProperty("engineermode.otg");
    }

    @Override
    protected void otherApp(Intent intent) {
        otherApps.add(intent);
    }

    /** The HAL's reply table, one "command\treply" a line. */
    protected void hal(String... lines) throws IOException {
        File table = tmp.newFile();
        Files.write(table.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
        System.setProperty(IVivoEm.REPLIES_PROPERTY, table.getPath());
    }

    protected static File write(File dir, String name, String text) throws IOException {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** A zip with the given entries, name then content. */
    protected static File zip(File dir, String name, String... entries) throws IOException {
        File file = new File(dir, name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return file;
    }

    /**
     * A package as the factory signs it: META-INF/MANIFEST.MF lists each entry with its SHA-1
     * digest; an entry whose name starts with "!" is listed with a wrong digest.
     */
    protected static File signedZip(File dir, String name, String... entries) throws Exception {
        StringBuilder manifest = new StringBuilder("Manifest-Version: 1.0\n\n");
        String[] all = new String[entries.length + 2];
        for (int i = 0; i < entries.length; i += 2) {
            boolean wrong = entries[i].startsWith("!");
            all[i] = wrong ? entries[i].substring(1) : entries[i];
            all[i + 1] = entries[i + 1];
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(
                    (wrong ? "?" : entries[i + 1]).getBytes(StandardCharsets.UTF_8));
            manifest.append("Name: ").append(all[i]).append("\nSHA1-Digest: ")
                    .append(Base64.getEncoder().encodeToString(digest)).append("\n\n");
        }
        all[entries.length] = "META-INF/MANIFEST.MF";
        all[entries.length + 1] = manifest.toString();
        return zip(dir, name, all);
    }

    /** An update package for this phone's hardware, signed. */
    protected static File updatePackage(File dir, String name) throws Exception {
        return signedZip(dir, name, "META-INF/com/google/android/updater-script",
                "assert(getprop(\"ro.vivo.hardware.version\") == \""
                        + AppFeature.getHardwareVersion() + "\");\n", "system/a.img", "a");
    }

    /** The texts of the dialogs shown so far, the newest last. */
    protected static List<String> dialogTexts() {
        List<String> out = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            out.addAll(texts(dialog.getWindow().getDecorView()));
        }
        return out;
    }

    protected List<String> broadcasts() {
        return shadowOf(app).getBroadcastIntents().stream().map(Intent::getAction)
                .collect(Collectors.toList());
    }

    /** Runs the main looper until the condition holds (a worker thread posts to it), at most 15 s. */
    protected static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
