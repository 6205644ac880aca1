package com.cymerio.engineermode.restore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemProperties;

import com.cymerio.engineermode.EngineerTest3;
import com.cymerio.engineermode.R;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import standin.RecoveryStandIn;

/** The OTG jobs of the third engineer-test list: software update, data copy, OEM package copy. */
public class OtgTest extends PhoneStorage {
    private File drive;

    @Before
    public void plugInADrive() throws Exception {
        SystemProperties.set("persist.vivo.phone.usb_otg", "yes");
        EngineerTest3.initItemList(app);
        drive = tmp.newFolder("otg");
        System.setProperty("engineermode.otg", drive.getPath());
    }

    @Test
    public void otgUpdateVerifiesThePackagesOnTheDriveThenRebootsIntoRecovery() throws Exception {
        updatePackage(drive, "PD-update-full.zip");
        signedZip(drive, "apps.zip", "app/a.apk", "a");
        PowerManager power = app.getSystemService(PowerManager.class);
        run(R.string.otg_update_sw, () -> !shadowOf(power).getRebootReasons().isEmpty());

        assertEquals(PowerManager.REBOOT_RECOVERY_UPDATE, shadowOf(power).getRebootReasons().get(0));
        assertTrue(RecoveryStandIn.getBcb(), RecoveryStandIn.getBcb().startsWith(
                "--update_package=/storage/otg/PD-update-full.zip/mode=update_with_app\n"));
        assertTrue(dialogTexts().contains(app.getString(R.string.update_check_succes)));
    }

    @Test
    public void otgUpdateRefusesAnAppsZipWhoseDigestDiffers() throws Exception {
        updatePackage(drive, "PD-update-full.zip");
        signedZip(drive, "apps.zip", "!app/a.apk", "a");
        String error = "apps.zip" + app.getString(R.string.update_check_error);
        run(R.string.otg_update_sw, () -> dialogTexts().contains(error));
        assertEquals(null, RecoveryStandIn.getBcb());
    }

    @Test
    public void otgDataCopyReplacesTheListedDataAndChecksEveryCopiedFile() throws Exception {
        write(drive, ".clear_sdcard.cfg", "d photo/new\nf data/test.txt\n");
        write(drive, "photo/new/1.jpg", "one");
        write(drive, "photo/new/sub/2.jpg", "two");
        write(drive, "data/test.txt", "text");
        write(sdcard, ".clear_sdcard.cfg", "d photo/old\n");
        File old = write(sdcard, "photo/old/0.jpg", "zero");

        run(R.string.otg_data_copy, () -> dialogTexts().contains(app.getString(R.string.otg_data_success)));
        assertFalse(old.exists());
        assertEquals("two", read(new File(sdcard, "photo/new/sub/2.jpg")));
        assertEquals("text", read(new File(sdcard, "data/test.txt")));
    }

    @Test
    public void otgDataCopyStopsWhenTheDriveLacksWhatItsConfigLists() throws Exception {
        write(drive, ".clear_sdcard.cfg", "d photo\nf data/test.txt\n");
        write(drive, "data/test.txt", "text");
        run(R.string.otg_data_copy, () -> dialogTexts().contains(app.getString(R.string.otg_data_error)));
        assertFalse(new File(sdcard, "data/test.txt").exists());
    }

    @Test
    public void otgOemCopyTakesTheVerifiedOemPackagesAndAppsZipInPlaceOfTheOldOnes() throws Exception {
        signedZip(drive, "oem_a.zip", "a.txt", "a");
        signedZip(drive, "oem_bad.zip", "!a.txt", "a");
        signedZip(drive, "apps.zip", "app/a.apk", "a");
        signedZip(drive, "other.zip", "a.txt", "a");
        File old = write(sdcard, "oem_old.zip", "x");

        String ok = String.format(app.getString(R.string.otg_oem_copy_ok), 2);
        run(R.string.otg_oem_copy, () -> dialogTexts().contains(ok));
        assertFalse(old.exists());
        assertTrue(new File(sdcard, "oem_a.zip").exists());
        assertTrue(new File(sdcard, "apps.zip").exists());
        assertFalse(new File(sdcard, "oem_bad.zip").exists());
        assertFalse(new File(sdcard, "other.zip").exists());
    }

    /** Taps the job's row in the third list, confirms, and waits for its worker. */
    private void run(int title, java.util.function.BooleanSupplier done) throws Exception {
        open(new Intent(app, EngineerTest3.class));
        tap(app.getString(title));
        tap("OK");
        until(done);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
