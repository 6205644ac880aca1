package com.cymerio.engineermode.restore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.Intent;

import com.android.internal.widget.LockscreenCredential;
import com.cymerio.engineermode.ClearLockActivity;
import com.cymerio.engineermode.EngineerTest3;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.socketcommand.AppUpdateService;
import com.cymerio.engineermode.socketcommand.SystemUpdateService;
import com.cymerio.engineermode.utils.SystemUpdateEngineer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

import standin.LockSettingsStandIn;
import standin.RecoveryStandIn;

/** The software update from storage: the update service, the item keys, the app update service. */
public class UpdateTest extends PhoneStorage {

    @Test
    public void theUpdateServiceFindsNoPackageOrTwoInOneStorage() throws Exception {
        updateService();
        assertFinal(R.string.sd_not_exist);

        updatePackage(sdcard, "A-update-full.zip");
        updatePackage(sdcard, "B_from_A.zip");
        write(sdcard, "apps.zip", "x");
        updateService();
        assertFinal(R.string.update_file_quantity_error);
    }

    @Test
    public void packagesOnTheOtgDriveAndInternalStorageAreOfferedForDeletion() throws Exception {
        File drive = tmp.newFolder("otg");
        System.setProperty("engineermode.otg", drive.getPath());
        File onDrive = updatePackage(drive, "A-update-full.zip");
        File appsOnDrive = write(drive, "apps.zip", "x");
        File inside = updatePackage(sdcard, "A-update-full.zip");
        write(sdcard, "apps.zip", "x");

        updateService();
        until(() -> dialogTexts().contains(app.getString(R.string.update_message)));
        tap("OK");
        assertFalse(onDrive.exists());
        assertFalse(appsOnDrive.exists());
        assertFalse(inside.exists());
    }

    @Test
    public void aLockedPhoneKeepsItsLockWhenThePackageFailsTheCheck() throws Exception {
        LockSettingsStandIn.setCredential(0, LockscreenCredential.createPin("1234"));
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        updatePackage(sdcard, "A-update-full.zip");
        write(sdcard, "apps.zip", "x");

        open(new Intent(app, EngineerTest3.class));
        Activity screen = tap(app.getString(R.string.update_sw_productline));
        assertEquals(ClearLockActivity.class, screen.getClass());
        assertEquals(2, screen.getIntent().getIntExtra(ClearLockActivity.EXTRA_KEY_INTENT_TYPE, 0));
        shadowOf(screen).receiveResult(otherApps.get(otherApps.size() - 1), Activity.RESULT_OK,
                new Intent().putExtra("password", LockscreenCredential.createPin("1234")));
        // This machine has no OTA certificates (/system/etc/security/otacerts.zip): the check fails.
        until(() -> dialogTexts().stream().anyMatch(
                t -> t.endsWith(app.getString(R.string.update_check_error))));
        assertFalse(LockSettingsStandIn.getCredential(0).isNone());
        assertNull(RecoveryStandIn.getBcb());
    }

    @Test
    public void theUpdateKeyTakesNoPackageForOtherHardwareAndNamesAnIllegalOne() throws Exception {
        signedZip(sdcard, "X-update-full.zip", "META-INF/com/google/android/updater-script",
                "assert(getprop(\"ro.vivo.hardware.version\") == \"OTHER_HW\");\n");
        zip(sdcard, "Y_from_X.zip", "system/a.img", "a");
        write(sdcard, "apps.zip", "x");

        open(new Intent(app, EngineerTest3.class));
        assertEquals(SystemUpdateEngineer.class, tap(app.getString(R.string.updatesw)).getClass());
        assertFinal(R.string.sd_not_exist);
        assertTrue(dialogTexts().contains(app.getString(R.string.update_file_illegal)
                + new File(sdcard, "Y_from_X.zip").getPath()));
    }

    @Test
    public void theAppUpdateServiceStopsWithoutAPackage() {
        Service service = Robolectric.buildService(AppUpdateService.class,
                new Intent(app, AppUpdateService.class)).create().get();
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(
                new Intent(app, AppUpdateService.class), 0, 1));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    private void updateService() {
        Robolectric.buildService(SystemUpdateService.class,
                new Intent(app, SystemUpdateService.class).putExtra("msg", "system_update"))
                .create().startCommand(0, 1);
        idle();
    }

    /** Waits for the final dialog (the one with OK) and checks its message. */
    private void assertFinal(int message) throws InterruptedException {
        String text = app.getString(message);
        until(() -> dialog() != null && texts(dialog().getWindow().getDecorView()).contains(text));
        assertTrue(texts(dialog().getWindow().getDecorView()).toString(),
                texts(dialog().getWindow().getDecorView()).contains(text));
    }
}
