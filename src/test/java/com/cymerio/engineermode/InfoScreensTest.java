package com.cymerio.engineermode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

/** The info screens (version, IMEI, test record, privacy), the tools and the receivers. */
@Config(qualifiers = "w411dp-h891dp")
public class InfoScreensTest extends SystemAppTest {

    private final List<Intent> otherApps = new ArrayList<>();

    @Override
    protected void otherApp(Intent intent) {
        otherApps.add(intent);
    }

    @After
    public void noHal() {
        System.clearProperty("engineermode.hal.replies");
    }

    private static void hal(String... lines) throws Exception {
        File table = File.createTempFile("hal", ".txt");
        table.deleteOnExit();
        try (FileWriter out = new FileWriter(table)) {
            for (String line : lines) {
                out.write(line + "\n");
            }
        }
        System.setProperty("engineermode.hal.replies", table.getPath());
    }

    private List<String> shown() {
        return texts(top().getWindow().getDecorView());
    }

    private Activity open(Class<? extends Activity> screen) {
        return open(new Intent(app, screen));
    }

    @Test
    public void versionScreenListsTheSoftwareVersion() {
        SystemProperties.set("ro.build.version.bbk", "PD2049_A_1.2.3");
        secretCode("iqoo_secret_code://225");
        List<String> rows = shown();
        int row = rows.indexOf("Software version");
        assertTrue(rows.toString(), row >= 0);
        assertEquals("PD2049_A_1.2.3", rows.get(row + 2));
    }

    @Test
    public void imeiScreenShowsTheImeiWithItsQrCode() {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setImei("864000000000017");
        Activity screen = secretCode("iqoo_secret_code://09");
        for (int i = 0; i < 50 && !shown().contains("IMEI: 864000000000017"); i++) {
            Thread.yield();
            idle();
        }
        assertTrue(shown().toString(), shown().contains("IMEI: 864000000000017"));
        assertNotNull(screen.findViewById(R.id.imei_barcode).getBackground());
    }

    @Test
    public void nvScreenShowsItsBackupItemsAndClosesWhenLeft() {
        Activity screen = secretCode("android_vivo_sec_code://001");
        assertTrue(shown().contains("Backup NV items"));
        new Instrumentation().callActivityOnPause(screen);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void testRecordShowsThePcbCodeInFactoryMode() {
        SystemProperties.set("persist.sys.factory.mode", "yes");
        secretCode("iqoo_secret_code://558");
        assertEquals(TestRecordActivity.class, tap("Test record").getClass());
        assertTrue(shown().toString(), shown().contains("AT log"));
        assertTrue(shown().toString(), shown().stream().anyMatch(text -> text.startsWith("PCB:")));
    }

    @Test
    public void testRecordListsAStationHoldingAFileWithoutUnderscore() throws Exception {
        SystemProperties.set("persist.sys.factory.mode", "yes");
        File station = new File("/sdcard/testreport/MMI");
        station.mkdirs();
        try {
            new FileWriter(new File(station, "MMI_PASS_20240102")).close();
            new FileWriter(new File(station, "readme")).close();
            secretCode("iqoo_secret_code://558");
            assertEquals(TestRecordActivity.class, tap("Test record").getClass());
            assertTrue(shown().toString(), shown().contains("AT log"));
        } finally {
            for (File file : station.listFiles()) {
                file.delete();
            }
            station.delete();
            station.getParentFile().delete();
        }
    }

    @Test
    public void withdrawingConsentClosesTheMainMenu() {
        app.getSharedPreferences("private_state", 0).edit().putBoolean("agree", true).commit();
        SystemProperties.set("ro.product.country.region", "DE");
        secretCode("iqoo_secret_code://558");
        assertEquals(AboutPrivacy.class, tap("About").getClass());
        assertTrue(shown().toString().contains("The records are stored in Germany."));
        tap("Withdraw consent");
        tap("Agree");
        assertFalse(app.getSharedPreferences("private_state", 0).contains("agree"));
        Intent menu = top().getIntent();
        assertEquals(EngineerMode.class.getName(), menu.getComponent().getClassName());
        assertTrue(menu.getBooleanExtra("finish", false));
    }

    @Test
    public void kernelDebuggingNeedsAnExistingConfigFile() throws Exception {
        hal("kernel_debug /nonexistent.conf 1\tok");
        Activity screen = open(KernelDebuggingActivity.class);
        assertFalse(shown().contains("Browse"));
        tap("Custom config file");
        assertTrue(shown().contains("Browse"));
        tap("Open log");
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("not found!"));
        assertTrue(shown().contains("Open log"));
        assertNotNull(screen);
    }

    @Test
    public void lcmRateForUefiShowsTheRateAndSetsOnlyAListedOne() throws Exception {
        hal("lcm_rate get\t90");
        open(com.cymerio.engineermode.engineerdebug.LcmRateForUefi.class);
        assertTrue(shown().contains("Current UEFI refresh rate: 90HZ"));
        ((EditText) top().findViewById(R.id.id_edit_input)).setText("6");
        tap("Set");
        assertEquals("set error", ShadowToast.getTextOfLatestToast());
        ((EditText) top().findViewById(R.id.id_edit_input)).setText("120");
        tap("Set");
        assertEquals("set success", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void switchScreensSetTheirProperties() {
        open(MtbfTest.class);
        tap("MTBF test");
        assertEquals("1", SystemProperties.get("persist.sys.mtbf.test"));

        open(MTKLogSreen.class);
        tap("Bluetooth HCI snoop log");
        assertEquals(1, android.provider.Settings.Secure.getInt(app.getContentResolver(), "bluetooth_hci_log", 0));
    }

    @Test
    public void receiversFollowTheTestAppAndTheLogger() {
        broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.comcat.activity")));
        assertEquals("1", SystemProperties.get("persist.sys.mtbf.test"));
        broadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.comcat.activity")));
        assertEquals("0", SystemProperties.get("persist.sys.mtbf.test"));

        broadcast(new Intent("com.mediatek.mtklogger.intent.action.LOG_STATE_CHANGED")
                .putExtra("log_new_state", 1));
        assertEquals("yes", SystemProperties.get("persist.sys.log.ctrl"));
    }

    @Test
    public void reportViewerRefusesAFileOutsideTheReportFolder() {
        assertEquals(null, open(new Intent(app, FailforHtmlActivity.class).putExtra("file", "../x_1.html")));
        assertTrue(otherApps.isEmpty());
    }
}
