package com.cymerio.engineermode.socketcommand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.UserHandle;
import android.os.storage.StorageManager;

import com.cymerio.engineermode.AppFeature;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The commands that check the phone's apps, packages, files, OTG port and fingerprint sensor. */
public class CheckCommandsTest extends FactoryToolRun {

    private void install(String name, String sourceDir) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.versionName = "2.1";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.sourceDir = sourceDir;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void appCheckComparesTheInstalledAppsWithTheList() throws Exception {
        install("com.shop", "/data/app/com.shop-1/base.apk");
        File list = file("apps", "/data/app/com.shop-1/base.apk shop preload\n"
                + "/data/app/com.m1.mym1-1/base.apk m1 preload\n");
        assertEquals("com.shop(t)(preload)(2.1)\r\n", send("app_check 2 " + list));
        // The app of the ignore list may be missing.
        assertEquals("ok", send("app_check 1 " + list));
        install("com.game", "/data/app/com.game-1/base.apk");
        assertEquals("error", send("app_check 1 " + list));
        assertEquals("error", send("app_check 1 " + list + ".none"));
    }

    @Test
    public void packageCheckReadsTheSecureIniOfThePackages() throws Exception {
        File vgc = zip("vgc", "info/other.ini", "");
        File oem = zip("oem", "info/secure.ini", "lock=1");
        assertEquals("lock=1", send("PackageCheck:getSecureIni:" + vgc + ":" + oem));
        assertEquals("not found", send("PackageCheck:getSecureIni:" + vgc + ":" + oem + ".none"));
        assertEquals("error", send("PackageCheck:getSecureIni:" + vgc));
        // The packages to check are on the phone's storage, which this machine lacks.
        assertEquals("0:apps.zip Not exists!", send("PackageCheck:EX:PD2001"));
        assertEquals("error", send("PackageCheck:EX"));
    }

    private static File zip(String name, String entry, String text) throws Exception {
        File file = File.createTempFile("command-" + name, ".zip");
        file.deleteOnExit();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(text.getBytes());
        }
        return file;
    }

    @Test
    public void syncClearsTheSavedTestResults() {
        SharedPreferences results = app.getSharedPreferences(AppFeature.EM_TEST_RESULT_FILE_NAME, 0);
        results.edit().putInt("key_test", 1).commit();
        assertTrue(new File(AppFeature.EM_ABSOLUTE_TEST_RESULT).exists());
        assertEquals("ok", send("sync_clear_test_result"));
        assertFalse(new File(AppFeature.EM_ABSOLUTE_TEST_RESULT).exists());
        assertEquals("ok", send("sync_test_result"));
        assertEquals("error", send("sync_results"));
    }

    @Test
    public void fbeCopyCompleteNeedsTheListOfCopiedFiles() {
        // The list is on the phone's storage, which this machine lacks.
        assertEquals("error", send("fbe_copy_complete"));
    }

    @Test
    public void otgTestWaitsForAHostDeviceAndAnswersTheResult() {
        assertEquals("error", send("otg_test 1"));
        assertEquals("error", send("otg_test 1 soon"));
        assertEquals("ok", send("otg_test 1 1"));
        // No device on this machine's OTG port: the result stays the failure set at the start.
        assertEquals("error", send("otg_test 0"));
        assertEquals("ok", send("otg_test enable"));
        assertEquals("error command!", send("otg_test 2"));
    }

    @Test
    public void otgUdiskTestStartsAndFindsTheRemovableVolume() {
        assertEquals("ok", send("otg_udrw_test 0"));
        assertEquals("otg:0,udisk:0", send("otg_udrw_test 1"));
        assertEquals("error", send("otg_udrw_test get_external_storage_path"));
        StorageManager storage = (StorageManager) app.getSystemService(Context.STORAGE_SERVICE);
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("usb", new File("/mnt/media_rw/1234-ABCD"),
                "USB", UserHandle.SYSTEM, "mounted").setIsRemovable(true).build());
        assertEquals("/mnt/media_rw/1234-ABCD", send("otg_udrw_test get_external_storage_path"));
        shadowOf(storage).resetStorageVolumeList();
    }

    @Test
    public void touchScreenSelfCheckWithoutSecondsIsNotLeftTesting() {
        assertEquals("error", send("touchscreen_selfcheck 1"));
        assertEquals("error", send("touchscreen_selfcheck 0"));
    }

    @Test
    public void touchScreenSelfCheckStartsAfterTheGivenSeconds() throws InterruptedException {
        assertEquals("error", send("touchscreen_selfcheck 1 soon"));
        assertEquals("ok", send("touchscreen_selfcheck 1 0,display_id:4096"));
        // The check waits for the touch tool's result; with none, its time-out ends it.
        for (int i = 0; i < 1200 && shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero(); i++) {
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
    }

    @Test
    public void fingerprintTestsNeedTheSensor() {
        assertEquals("not support", send("check_board"));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        install("com.vivo.fingerprintengineer", "/system/app/FingerprintEngineer.apk");
        assertEquals("error", send("check_board"));
        ((ShadowFingerprintManager) Shadow.extract(app.getSystemService(Context.FINGERPRINT_SERVICE)))
                .setIsHardwareDetected(true);
        // The fingerprint service of this machine runs no factory test.
        assertEquals("error", send("fingerprint_coverage"));
        assertEquals("error command!", send("fingerprint_colour"));
    }

    @Test
    public void uiDumpHasTheHalDumpTheScreen() throws Exception {
        halReplies("executeCmd uiautomator dump /sdcard/window_dump.xml\tok");
        assertEquals("ok", send("uidump"));
        assertEquals("error", send("uidump /sdcard/ui.xml"));
    }
}
