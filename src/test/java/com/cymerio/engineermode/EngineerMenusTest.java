package com.cymerio.engineermode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.os.SystemProperties;
import android.widget.ListView;

import com.cymerio.engineermode.utils.CalibrateTestRecovery;
import com.cymerio.engineermode.verifytest.aqc.QcVerifyTest;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

/** The main menu, the engineer-test tabs and the item lists with their results. */
@Config(qualifiers = "w411dp-h891dp")
public class EngineerMenusTest extends SystemAppTest {
    private final List<Intent> otherApps = new ArrayList<>();

    @Override
    protected void otherApp(Intent intent) {
        otherApps.add(intent);
    }

    private List<String> shown() {
        return texts(top().getWindow().getDecorView());
    }

    /** The rows of a list screen, whether laid out or not. */
    private static List<String> rows(Activity list) {
        ListView view = (ListView) list.findViewById(R.id.engineer_test_listview);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            out.addAll(texts(view.getAdapter().getView(i, null, view)));
        }
        return out;
    }

    private Activity openList(Class<? extends Activity> list) {
        return open(new Intent(app, list));
    }

    @Test
    public void engineerTestOpensThreeTabsOfLists() {
        secretCode("iqoo_secret_code://558");
        Activity tabs = tap("Engineer test");
        assertEquals(EngineerTestTabActivity.class, tabs.getClass());
        assertTrue(shown().containsAll(List.of("Engineer test1", "Engineer test2", "Engineer test3")));
        tap("Engineer test2");
        Activity page = ((TabActivity) tabs).getLocalActivityManager().getActivity("Engineer test2");
        assertTrue(rows(page).toString(), rows(page).containsAll(List.of("Calibrations", "G-sensor test")));
        assertEquals(CalibrationsTest.class, tap("Calibrations").getClass());
    }

    @Test
    public void reversedTabsShowTheSecondDisplayPages() {
        open(new Intent(app, EngineerTestTabActivity.class).putExtra("is_reversed", true));
        assertTrue(shown().containsAll(List.of("Engineer test4", "Engineer test5")));
        assertFalse(shown().contains("Engineer test1"));
    }

    @Test
    public void onlyASecondDisplayOffersTheReversedEngineerTest() {
        secretCode("iqoo_secret_code://558");
        tap("Verify test");
        assertFalse(shown().contains("Engineer test (reversed display)"));
        org.robolectric.shadows.ShadowDisplayManager.addDisplay("w411dp-h891dp");
        secretCode("iqoo_secret_code://558");
        tap("Verify test");
        tap("Engineer test (reversed display)");
        assertTrue(shown().containsAll(List.of("Engineer test4", "Engineer test5")));
    }

    @Test
    public void qrButtonShowsOnlyInFactoryModeAndStartsThePairing() {
        open(new Intent(app, EngineerTestTabActivity.class));
        assertFalse(shown().contains("QR"));
        SystemProperties.set("persist.sys.factory.mode", "yes");
        open(new Intent(app, EngineerTestTabActivity.class));
        tap("QR");
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals("com.cymerio.engineermode.wifi.AtcidSocketService", service.getComponent().getClassName());
        assertEquals("startQrcode", service.getStringExtra("socketAction"));
    }

    @Test
    public void aKeyOpensItsScreenWithTheExtrasItReads() {
        Activity calibrations = openList(CalibrationsTest.class);
        assertTrue(rows(calibrations).contains("Light sensor calibration"));
        tap("Light sensor calibration");
        Intent started = screens.size() > 1 ? top().getIntent() : otherApps.get(0);
        assertEquals("com.cymerio.engineermode.sensor.LightSensorCalibration", started.getComponent().getClassName());

        openList(EngineerTest2.class);
        tap("Camera video recording tests");
        assertEquals(ItemsCamera.class, top().getClass());
        assertEquals(2, top().getIntent().getIntExtra("testPage", 0));
        assertTrue(rows(top()).contains("Rear main camera video recording"));
    }

    @Test
    public void aScreenResultIsRecordedUnderItsKeyAndShownInTheList() {
        Activity list = openList(EngineerTest3.class);
        tap("Language");
        Activity screen = top();
        assertEquals(SetLanguageActivity.class, screen.getClass());
        EngineerTestBase.returnResult(screen, true, false);
        assertTrue(screen.isFinishing());
        follow();
        assertEquals(list, top());
        assertTrue(rows(list).toString(), rows(list).contains("Fail"));

        tap("Kernel debugging");
        EngineerTestBase.returnResult(top(), false, 3);
        assertFalse(top().isFinishing());
        top().setResult(Activity.RESULT_OK, new Intent().putExtra("result", true));
        top().finish();
        follow();
        List<String> rows = rows(list);
        assertTrue(rows.toString(), rows.contains("Pass"));
        assertEquals(1, app.getSharedPreferences("TestResult", 0).getInt("engineer_debug", 0));
        assertEquals(2, app.getSharedPreferences("TestResult", 0).getInt("set_language", 0));

        EngineerTestBase.ClearTestResult();
        assertFalse(rows(list).contains("Pass"));
    }

    @Test
    public void aScreenCancelledWithAnErrorIsRecordedAsFail() {
        Activity list = openList(EngineerTest5.class);
        tap("Back proximity sensor test");
        assertEquals(list, top());
        assertTrue(rows(list).toString(), rows(list).contains("Fail"));
        assertEquals(2, app.getSharedPreferences("TestResult", 0).getInt("infrared_back", 0));
    }

    @Test
    public void anotherAppsTestOpensThatAppsIntent() {
        openList(EngineerTest1.class);
        tap("Rear main camera test");
        Intent camera = otherApps.get(0);
        assertEquals("vivo.intent.action.camera.ENGINEER_MODE", camera.getAction());
        assertEquals(11, camera.getIntExtra("eng_test_index", -1));
    }

    @Test
    public void aKeyWithoutScreenOrCameraIndexSaysSo() {
        openList(EngineerTest1.class);
        tap("Camera PDAF test");
        assertEquals(app.getString(R.string.project_not_support_tips), ShadowToast.getTextOfLatestToast());
        assertTrue(otherApps.isEmpty());

        Activity list = openList(EngineerTest3.class);
        ShadowToast.reset();
        assertEquals(list, tap("Light sensor waveform"));
        assertEquals(app.getString(R.string.project_not_support_tips), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theMenuHidesAndShowsItsItemsByTheDevice() {
        SystemProperties.set("ro.vivo.op.entry", "CMCC");
        SystemProperties.set("ro.product.country.region", "DE");
        secretCode("iqoo_secret_code://558");
        List<String> menu = shown();
        assertTrue(menu.toString(), menu.containsAll(List.of("MTBF test", "MTBF test off", "About")));
        assertFalse(menu.contains("Test record"));

        // The privacy statement asks first: Agree only once it is read.
        AlertDialog statement = (AlertDialog) dialog();
        assertFalse(statement.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        tap("I have read the privacy statement");
        tap("Agree");
        assertNull(dialog());

        tap("MTBF test");
        assertEquals("1", SystemProperties.get("persist.sys.mtbf.test"));
        assertTrue(shown().contains("MTBF test on, takes effect after a reboot"));
    }

    @Test
    public void menuItemsOpenTheirScreens() {
        secretCode("iqoo_secret_code://558");
        assertEquals(IqooSoftwareInfo.class, tap("Software information").getClass());
        assertTrue(shown().contains(app.getString(R.string.software_production_name)));
        top().finish();
        follow();

        tap("IMEI query");
        assertTrue(texts(dialog().getWindow().getDecorView()).toString().contains("IMEI"));
        tap("OK");

        assertEquals(QcVerifyTest.class, tap("QC test").getClass());
    }

    @Test
    public void aDoneCalibrationRunsAgainOnlyWhereAllowed() {
        AppFeature.BBK_ENGINEER_AFTER_SALE_RUNNING = false;
        SystemProperties.set("persist.sys.cali.allow", "0");
        CalibrateTestRecovery recovery = new CalibrateTestRecovery();
        recovery.command("BKEGMCDK_dark light_sensor_cali 1");
        try {
            openList(CalibrationsTest.class);
            tap("Light sensor calibration");
            assertEquals(app.getString(R.string.calibration_locked), ShadowToast.getTextOfLatestToast());
            assertEquals(1, screens.size() + otherApps.size());

            SystemProperties.set("persist.sys.cali.allow", "1");
            tap("Light sensor calibration");
            assertEquals(2, screens.size() + otherApps.size());
        } finally {
            recovery.command("BKEGMCDK_dark light_sensor_cali 0");
        }
    }

    @Test
    public void aDeviceActionKeyAsksTheHal() throws Exception {
        openList(EngineerTest3.class);
        tap("Virtual SIM1");
        assertEquals(app.getString(R.string.save_nv_error), ShadowToast.getTextOfLatestToast());

        File table = File.createTempFile("hal", ".txt");
        table.deleteOnExit();
        try (FileWriter out = new FileWriter(table)) {
            out.write("virtual_sim1\tok\n");
        }
        System.setProperty("engineermode.hal.replies", table.getPath());
        try {
            tap("Virtual SIM1");
            assertEquals(app.getString(R.string.write_success), ShadowToast.getTextOfLatestToast());
        } finally {
            System.clearProperty("engineermode.hal.replies");
        }
    }
}
