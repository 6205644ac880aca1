package com.cymerio.engineermode.restore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemProperties;

import com.android.internal.widget.LockscreenCredential;
import com.cymerio.engineermode.ClearLockActivity;
import com.cymerio.engineermode.EngineerTest3;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.socketcommand.SystemRestoreService;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.time.Duration;

import standin.LockSettingsStandIn;

/** The factory reset: the main menu's reset row, the item key, the restore service, the lock. */
public class RestoreTest extends PhoneStorage {
    private static final String FACTORY_RESET = "android.intent.action.FACTORY_RESET";

    @Test
    public void mainMenuResetWipesTheStorageButWhatTheConfigKeepsThenAsksForAFactoryReset()
            throws Exception {
        write(sdcard, ".clear_sdcard.cfg", "d keep\nf Music/a.mp3\n");
        File kept = write(sdcard, "keep/photo.jpg", "x");
        File song = write(sdcard, "Music/a.mp3", "x");
        File other = write(sdcard, "DCIM/b.jpg", "x");
        hal("master_clear 13\tok");

        secretCode("iqoo_secret_code://558");
        tap(app.getString(R.string.reset));
        tap("OK");

        assertTrue(kept.exists());
        assertTrue(song.exists());
        assertFalse(other.exists());
        assertTrue(new File(sdcard, ".clear_sdcard.cfg").exists());
        Intent reset = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> FACTORY_RESET.equals(i.getAction())).findFirst().get();
        assertEquals("android", reset.getPackage());
    }

    @Test
    public void theRestoreKeyStopsWithoutAConfigFileOrWhenTheHalRefuses() throws Exception {
        File photo = write(sdcard, "DCIM/b.jpg", "x");
        open(new Intent(app, EngineerTest3.class));
        tap(app.getString(R.string.restore));
        assertTrue(texts(dialog().getWindow().getDecorView())
                .contains(app.getString(R.string.check_config_file)));

        write(sdcard, ".clear_sdcard.cfg", "d keep\n");
        tap("OK");
        tap(app.getString(R.string.restore));
        assertTrue(texts(dialog().getWindow().getDecorView())
                .contains(app.getString(R.string.save_nv_error)));
        assertTrue(photo.exists());
        assertFalse(broadcasts().contains(FACTORY_RESET));
    }

    @Test
    public void theIniFileKeepsTheFilesOfTheOemSectionElseOfAllElseNothingIsWiped()
            throws Exception {
        hal("master_clear 13\tok");
        SystemProperties.set("ro.vivo.oem.name", "OEMX");
        write(sdcard, ".clear_sdcard.ini", "[ALL]\nsize=1\nfile1=b.txt\n[OEMX]\nsize = 2\n"
                + "file1 = a.txt\nfile2=Music/c.mp3\n");
        File a = write(sdcard, "a.txt", "x");
        File b = write(sdcard, "b.txt", "x");
        File c = write(sdcard, "Music/c.mp3", "x");
        restoreService("system_restore 1");
        assertTrue(a.exists());
        assertFalse(b.exists());
        assertTrue(c.exists());
        assertTrue(new File(sdcard, ".clear_sdcard.ini").exists());

        SystemProperties.set("ro.vivo.oem.name", "OTHER");
        b = write(sdcard, "b.txt", "x");
        restoreService("1");
        assertFalse(a.exists());
        assertTrue(b.exists());

        write(sdcard, ".clear_sdcard.ini", "[OEMX]\nsize=1\nfile1=b.txt\n");
        a = write(sdcard, "a.txt", "x");
        restoreService("system_restore 1");
        assertTrue(a.exists());
        assertEquals(3, broadcasts().stream().filter(FACTORY_RESET::equals).count());
    }

    @Test
    public void aLockedPhoneConfirmsTheLockClearsItThenResetsKeepingTheOemPackages()
            throws Exception {
        lock("1234");
        write(sdcard, ".clear_sdcard.cfg", "d keep\n");
        File oem = write(sdcard, "oem_x.zip", "x");
        File apps = write(sdcard, "apps.zip", "x");
        File other = write(sdcard, "DCIM/b.jpg", "x");
        hal("master_clear 15\tok");

        Activity screen = restoreService("system_restore 2");
        assertEquals(ClearLockActivity.class, screen.getClass());
        Intent confirm = otherApps.get(otherApps.size() - 1);
        assertEquals("com.android.settings", confirm.getComponent().getPackageName());
        shadowOf(screen).receiveResult(confirm, Activity.RESULT_OK,
                new Intent().putExtra("password", LockscreenCredential.createPin("1234")));
        idle();

        assertTrue(LockSettingsStandIn.getCredential(0).isNone());
        assertEquals(2, broadcasts().stream()
                .filter(ClearLockActivity.INTENT_SYSUI::equals).count());
        assertTrue(oem.exists());
        assertTrue(apps.exists());
        assertFalse(other.exists());
        assertTrue(broadcasts().contains(FACTORY_RESET));
    }

    @Test
    public void aCancelledLockConfirmationRunsNothing() throws Exception {
        lock("1234");
        write(sdcard, ".clear_sdcard.cfg", "d keep\n");
        File other = write(sdcard, "DCIM/b.jpg", "x");
        hal("master_clear 13\tok");

        Activity screen = restoreService("system_restore 1");
        shadowOf(screen).receiveResult(otherApps.get(otherApps.size() - 1),
                Activity.RESULT_CANCELED, null);
        idle();

        assertTrue(screen.isFinishing());
        assertFalse(LockSettingsStandIn.getCredential(0).isNone());
        assertTrue(other.exists());
        assertFalse(broadcasts().contains(FACTORY_RESET));
    }

    private void lock(String pin) {
        LockSettingsStandIn.setCredential(0, LockscreenCredential.createPin(pin));
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
    }

    /** Starts SystemRestoreService as the factory tool does, with its command in "msg". */
    private Activity restoreService(String msg) {
        Robolectric.buildService(SystemRestoreService.class,
                new Intent(app, SystemRestoreService.class).putExtra("msg", msg))
                .create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return follow();
    }
}
