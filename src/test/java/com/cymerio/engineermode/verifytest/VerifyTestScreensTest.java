package com.cymerio.engineermode.verifytest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cymerio.engineermode.R;
import com.cymerio.engineermode.restore.PhoneStorage;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The verify-test screen of the main menu: its three tabs, their rows, switches and screens. */
@Config(qualifiers = "w411dp-h2000dp")
public class VerifyTestScreensTest extends PhoneStorage {

    private Activity verifyTab(String tab) {
        secretCode("iqoo_secret_code://558");
        tap(app.getString(R.string.engineer_verify_test));
        return tap(tab);
    }

    private List<String> shown() {
        return texts(top().getWindow().getDecorView());
    }

    /** The check box of the row that shows the text. */
    private MyCheckBox box(String text) {
        ViewGroup list = top().findViewById(R.id.engineermode_recyclerview);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i).findViewById(R.id.verify_checkbox);
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Lets the screen's worker threads and its delayed messages run until the condition holds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void eachTabListsTheRowsThisPhoneSupports() {
        Activity screen = verifyTab(app.getString(R.string.verify_tab_1));
        assertEquals(EngineerVerifyTest.class, screen.getClass());
        List<String> rows = shown();
        assertTrue(rows.toString(), rows.contains("Save log") && rows.contains("Update software"));
        assertFalse(rows.contains("Full dump"));
        tap(app.getString(R.string.verify_tab_2));
        rows = shown();
        assertTrue(rows.toString(), rows.contains("Flash read/write test") && rows.contains("Root integrity check"));
        assertFalse(rows.contains("5G test") || rows.contains("MIT test") || rows.contains("Sensor run-in tests"));
        tap(app.getString(R.string.verify_tab_3));
        rows = shown();
        assertTrue(rows.toString(), rows.contains("Auto test") && rows.contains("Keep the screen on"));
        assertFalse(rows.contains("High USB current mode") || rows.contains("OLED high brightness mode"));
    }

    @Test
    public void factoryModeShowsTheFactoryRows() {
        SystemProperties.set("persist.sys.factory.mode", "yes");
        verifyTab(app.getString(R.string.verify_tab_1));
        assertTrue(shown().contains("Full dump"));
        tap(app.getString(R.string.verify_tab_2));
        assertTrue(shown().contains("MIT test"));
        assertTrue(shown().contains("Sensor run-in tests"));
    }
    @Test
    public void saveLogOpensTheLogApp() {
        verifyTab(app.getString(R.string.verify_tab_1));
        tap("Save log");
        assertEquals("com.android.bbklog", otherApps.get(0).getComponent().getPackageName());
    }

    @Test
    public void fullDumpInstallsTheDumpPackageFoundInStorage() throws Exception {
        SystemProperties.set("persist.sys.factory.mode", "yes");
        verifyTab(app.getString(R.string.verify_tab_1));
        tap("Full dump");
        tap("OK");
        assertEquals(app.getString(R.string.full_dump_not_exist), ShadowToast.getTextOfLatestToast());
        new File(Environment.getExternalStorageDirectory(), "dp-info.zip").createNewFile();
        tap("Full dump");
        tap("OK");
        // The package goes to recovery, which the phone reboots into.
        assertEquals("recovery-update", shadowOf(app.getSystemService(PowerManager.class)).getRebootReasons().get(0));
    }

    @Test
    public void aRowOpensItsScreenAndACategoryRowItsList() {
        verifyTab(app.getString(R.string.verify_tab_2));
        assertEquals(FlashReadWriteTest.class, tap("Flash read/write test").getClass());
        top().finish();
        follow();
        Activity lcm = tap("LCM tests");
        assertEquals(EngineerVerifySkipActivity.class, lcm.getClass());
        assertEquals("LCM tests", lcm.getTitle().toString());
        assertTrue(shown().contains("LCM refresh test"));
        lcm.finish();
        follow();
        tap("Touch panel tests");
        assertEquals("Touch screen slide tests", tap("Touch screen slide tests").getTitle().toString());
        assertTrue(shown().toString(), shown().contains("Vertical slide"));
    }

    @Test
    public void flashTestDoesNotCountACopyOfATestFileThatCouldNotBeMade() throws Exception {
        // The test file's name is taken by a folder, so the cleanup cannot make the file.
        File source = new File("/sdcard/engcore/test.doc");
        source.delete();
        new File(source, "notes").getParentFile().mkdirs();
        new File(source, "notes").createNewFile();
        // Room for three 1 MB files.
        ShadowStatFs.registerStats("/sdcard/engcore", 768, 768, 768);
        try {
            verifyTab(app.getString(R.string.verify_tab_2));
            Activity screen = tap("Flash read/write test");
            TextView text = screen.findViewById(R.id.text_test);
            await(() -> "cleanning complete....".equals(text.getText().toString()));
            tap("/sdcard/engcore");
            tap("10");
            tap(app.getString(R.string.start_test));
            String firstCopy = app.getString(R.string.text_testing) + "1/10( copying 1/3)";
            await(() -> firstCopy.equals(text.getText().toString()));
            long end = System.currentTimeMillis() + 2000;
            await(() -> System.currentTimeMillis() > end);
            assertEquals(firstCopy, text.getText().toString());
            screen.finish();
            follow();
        } finally {
            new File(source, "notes").delete();
            source.delete();
            new File("/sdcard/engcore/test_copy1.doc").delete();
            source.getParentFile().delete();
        }
    }

    @Test
    public void theSwitchesStartAndStopTheirServices() {
        verifyTab(app.getString(R.string.verify_tab_3));
        box("Keep the screen on").performClick();
        assertEquals(KeepScreenOnService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        box("Keep the screen on").performClick();
        assertEquals(KeepScreenOnService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void highTemperatureProtectionIsToldAndRemembered() {
        verifyTab(app.getString(R.string.verify_tab_3));
        box("Disable high temperature protection").performClick();
        Intent sent = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("android.engineMode.closehighprotect.action", sent.getAction());
        assertTrue(sent.getBooleanExtra("highprotect", false));
        assertEquals("1", SystemProperties.get("sys.high.protect"));
        tap(app.getString(R.string.verify_tab_3));
        assertTrue(box("Disable high temperature protection").isChecked());
    }

    @Test
    public void theDebugPortSwitchSetsTheUsbConfig() {
        verifyTab(app.getString(R.string.verify_tab_3));
        box("Debug port").performClick();
        assertEquals("diag,serial_cdev,serial_tty,rmnet_ipa,mass_storage,adb", SystemProperties.get("sys.usb.config"));
        assertEquals("1", SystemProperties.get("persist.sys.bbkem"));
        box("Debug port").performClick();
        assertEquals("charging", SystemProperties.get("sys.usb.config"));
        assertEquals("0", SystemProperties.get("persist.sys.bbkem"));
    }

    @Test
    public void headphoneLiquidDetectionShowsTheStoredState() throws Exception {
        hal("headset_liquid_enable 1\tok");
        verifyTab(app.getString(R.string.verify_tab_3));
        box("Headphone liquid detection").performClick();
        assertTrue(dialog() != null);
        await(() -> dialog() == null);
        assertEquals("1", SystemProperties.get("persist.sys.hpld.flag"));
        assertTrue(box("Headphone liquid detection").isChecked());
    }

    @Test
    public void autoTestAsksForThePasswordAndRefusesAWrongOne() {
        verifyTab(app.getString(R.string.verify_tab_3));
        box("Auto test").performClick();
        assertTrue(dialog() instanceof SelfDialog);
        tap("OK");
        assertEquals(app.getString(R.string.password_error), ShadowToast.getTextOfLatestToast());
        assertEquals("", SystemProperties.get("persist.sys.bspservice"));
        tap(app.getString(R.string.verify_tab_3));
        assertFalse(box("Auto test").isChecked());
    }

    @Test
    public void rootIntegrityCheckShowsTheReport() throws Exception {
        verifyTab(app.getString(R.string.verify_tab_2));
        Activity check = tap("Root integrity check");
        TextView text = check.findViewById(R.id.root_integrity_check_text);
        View button = check.findViewById(R.id.root_integrity_check_button);
        tap("Check");
        await(button::isEnabled);
        assertEquals("start error!", text.getText().toString());
        // The code reads the report at a relative path ("data/...", under "/" on the phone).
        File report = new File("data/engineermode/rooIntegityCheck.txt");
        hal("RootIntegrityCheck\tok");
        try {
            tap("Check");
            await(() -> text.getText().toString().startsWith("checking."));
            write(report.getParentFile(), report.getName(), "system: verified\nSUCCESS!!\n");
            await(button::isEnabled);
            assertEquals("system: verified\nSUCCESS!!\n", text.getText().toString());
        } finally {
            report.delete();
            report.getParentFile().delete();
            report.getParentFile().getParentFile().delete();
        }
    }

    @Test
    public void mitTestSaysWhenItsAppIsMissing() {
        SystemProperties.set("persist.sys.factory.mode", "yes");
        verifyTab(app.getString(R.string.verify_tab_2));
        tap("MIT test");
        assertEquals(app.getString(R.string.mit_test_apk_not_exist_tips), ShadowToast.getTextOfLatestToast());
        assertEquals(EngineerVerifyTest.class, top().getClass());
    }

    @Test
    public void storageSpeedShowsWhatEachBenchmarkRunReported() throws Exception {
        FileSystemSpeedTest screen = (FileSystemSpeedTest) open(new Intent().setClassName(app, FileSystemSpeedTest.class.getName()));
        TextView result = screen.findViewById(R.id.sdcard_result);
        tap("Internal storage speed");
        await(() -> screen.findViewById(R.id.sdcard0_read).isEnabled());
        // No benchmark log on this machine: each of the two runs reports an error.
        assertEquals("Internal storage speed:\nERROR\n\nERROR\n", result.getText().toString());
        assertEquals("Random:\nRead: 20.0 MB/s\nWrite: 10.0 MB/s",
                screen.parserSpeedIozone("kB reclen write rewrite random read random write freread\n"
                        + "  65536 4 51200 52224 20480 10240\n"));
    }
}
