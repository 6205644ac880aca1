package com.cymerio.engineermode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;

import com.cymerio.engineermode.verifytest.CmapiStTypeTest;
import com.cymerio.engineermode.verifytest.EngineerMode5GTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/** The antenna (DPDT) screens of the quality tests, their floating window, the 5G and CMAPI screens. */
public class AntennaScreensTest extends RadioTestBase {

    private Activity dpdtEntry() {
        secretCode("iqoo_secret_code://558");
        tap(app.getString(R.string.engineer_verify_test));
        tap(app.getString(R.string.verify_tab_2));
        return tap(app.getString(R.string.dpdt_test));
    }

    /** The check box of the list row that shows this title. */
    private View box(int title) {
        ViewGroup list = top().findViewById(R.id.engineermode_recyclerview);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(app.getString(title))) {
                return list.getChildAt(i).findViewById(R.id.verify_checkbox);
            }
        }
        throw new AssertionError("no row " + app.getString(title));
    }

    @Test
    public void dpdtScreenShowsTheAntennasAndSwitchesTheDefault() throws Exception {
        replies("dpdt 4", "ok 0", "dpdt 8", "ok 5", "dpdt 6", "ok", "dpdt 0", "ok");
        Activity screen = dpdtEntry();
        assertEquals(DpdtTest.class, screen.getClass());
        // 5: default antenna bits 01 (lower), switching bits 01 (on)
        waitFor(() -> shown(screen).contains(app.getString(R.string.antenna_down)));
        assertTrue(shown(screen).contains("On"));
        tap(app.getString(R.string.antenna_default));
        assertTrue(sent.contains("dpdt 6"));
        waitFor(() -> shown(screen).contains(app.getString(R.string.antenna_up)));

        box(R.string.antenna_on).performClick();
        assertTrue(sent.contains("dpdt 0"));
        waitFor(() -> shown(screen).contains("Off"));
        box(R.string.dpdt_switch).performClick();
        assertEquals(DpdtService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(app.getSharedPreferences(app.getPackageName(), 0).getBoolean("dpdt_floating", false));
    }

    @Test
    public void aFailedQueryShowsErrorAndTheRowSendsNothing() throws Exception {
        replies("dpdt 4", "ok 0");
        Activity screen = dpdtEntry();
        waitFor(() -> shown(screen).contains("error"));
        sent.clear();
        tap(app.getString(R.string.antenna_default));
        assertTrue(sent.isEmpty());
    }

    @Test
    public void fourAntennaScreenShowsTheNsaLocksAndSetsTheDefault() throws Exception {
        Object platform = ReflectionHelpers.getStaticField(AppFeature.class, "mPlatform");
        ReflectionHelpers.setStaticField(AppFeature.class, "mPlatform", "SM8250");
        try {
            replies("dpdt 159", "ok 219", "dpdt 8", "ok 36", "dpdt 131", "ok 0", "dpdt 6", "ok");
            Activity screen = dpdtEntry();
            assertEquals(DpdtTestFourAntenna.class, screen.getClass());
            // 219 = 0xDB: LTE lock config 1, NR lock config 2; 36: locked, bits 2-3 = 1 (lower)
            waitFor(() -> shown(screen).contains("2/3/4G:" + app.getString(R.string.antenna_down_lock)
                    + "\nNSA:" + app.getString(R.string.lte_lock_config1_nr_lock_config2)));
            assertEquals("nsa_nr_lock_config2", app.getSharedPreferences(app.getPackageName(), 0)
                    .getString("nsa_nr_selected_key", null));
            tap(app.getString(R.string.antenna_default));
            tap(app.getString(R.string.antenna_up_lock));
            assertTrue(sent.contains("dpdt 6"));
        } finally {
            ReflectionHelpers.setStaticField(AppFeature.class, "mPlatform", platform);
        }
    }

    @Test
    public void fourAntennaScreenShowsErrorForAReplyWithoutNumber() throws Exception {
        Object platform = ReflectionHelpers.getStaticField(AppFeature.class, "mPlatform");
        ReflectionHelpers.setStaticField(AppFeature.class, "mPlatform", "SM8250");
        try {
            replies("dpdt 159", "ok", "dpdt 8", "ok 36", "dpdt 131", "ok 0");
            Activity screen = dpdtEntry();
            assertEquals(DpdtTestFourAntenna.class, screen.getClass());
            waitFor(() -> shown(screen).contains("On"));
            assertTrue(shown(screen).contains("error"));
            assertFalse(screen.isFinishing());
            assertEquals("error", DpdtUtils.setSummaryFor234G("ok", app));
            assertEquals("error", DpdtUtils.setSummaryFor234G("ok x", app));
        } finally {
            ReflectionHelpers.setStaticField(AppFeature.class, "mPlatform", platform);
        }
    }

    @Test
    public void dpdtScreenShowsErrorForAReplyWithoutNumber() throws Exception {
        replies("dpdt 4", "ok 0", "dpdt 8", "ok");
        Activity screen = dpdtEntry();
        assertEquals(DpdtTest.class, screen.getClass());
        waitFor(() -> shown(screen).contains("error"));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void nsaSettingsSendTheFlagOfBothChoices() {
        Activity screen = open(new Intent(app, DpdtNsaSettings.class));
        tap("OK");
        assertEquals("pls choose more than two items", ShadowToast.getTextOfLatestToast());
        tap(app.getString(R.string.lte_lock_config1));
        tap(app.getString(R.string.nr_lock_config2));
        tap("OK");
        assertTrue(sent.contains("dpdt 149"));
        assertEquals("nsa_lte_lock_config1", app.getSharedPreferences(app.getPackageName(), 0)
                .getString("nsa_lte_selected_key", null));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void antennaCodesReadAsTheirLockOrSwitchMode() {
        assertEquals("2/3/4G:" + app.getString(R.string.antenna_switch_on), DpdtUtils.setSummaryFor234G("ok 100", app));
        assertEquals("2/3/4G:" + app.getString(R.string.antenna_up_lock), DpdtUtils.setSummaryFor234G("ok 32", app));
        assertEquals("2/3/4G:" + app.getString(R.string.antenna_down_lock), DpdtUtils.setSummaryFor234G("ok 44", app));
        assertEquals("2/3/4G:" + app.getString(R.string.antenna_config3), DpdtUtils.setSummaryFor234G("ok 16", app));
        assertEquals("2/3/4G:" + app.getString(R.string.antenna_config2), DpdtUtils.setSummaryFor234G("ok 0", app));
        assertEquals("error", DpdtUtils.setSummaryFor234G("error", app));
        assertEquals("NSA:" + app.getString(R.string.lte_lock_config3_nr_free), DpdtUtils.getSummaryForNSA(0x70, app));
        assertEquals("NSA:null", DpdtUtils.getSummaryForNSA(0x86, app));
    }

    @Test
    public void floatingWindowShowsTheAntennaOnTheHomeScreen() throws Exception {
        replies("dpdt 4", "ok 1", "dpdt 8", "ok 5", "dpdt 159", "ok 0", "dpdt 131", "ok 0");
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.android.launcher";
        home.activityInfo.name = "Home";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        ServiceController<DpdtService> service = Robolectric.buildService(DpdtService.class).create();
        try {
            ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
            View window = windows.getViews().get(0);
            // The platform's queries: the NSA locks, else the antenna in use.
            String status = DpdtService.NSA_SOLUTION ? "NSA:" + app.getString(R.string.lte_free_nr_free)
                    : app.getString(R.string.antenna_down);
            waitFor(() -> String.join("\n", texts(window)).contains(status));
            assertTrue(texts(window).contains("On"));
        } finally {
            service.destroy();
        }
    }

    @Test
    public void nrReceiveAntennaIsSentOnOk() {
        open(new Intent(app, EngineerMode5GTest.class));
        tap(app.getString(R.string.nr_receive));
        tap("N3");
        tap("DRxMIMO");
        tap("OK");
        assertEquals("[antenna_5g_select 4]", sent.toString());
    }

    @Test
    public void nrSendDoesNotRepeatTheLastReceiveAntenna() {
        open(new Intent(app, EngineerMode5GTest.class));
        tap(app.getString(R.string.nr_receive));
        tap("N3");
        tap("DRxMIMO");
        tap("OK");
        tap(app.getString(R.string.nr_send));
        tap("N3");
        tap("TX1 To PRx");
        tap("OK");
        assertEquals("[antenna_5g_select 4]", sent.toString());
    }

    @Test
    public void cmapiTypeIsSetAndReadThroughTheHal() throws Exception {
        replies("cmapi_st_staus:set:2", "ok", "cmapi_st_staus:get", "2");
        Activity screen = open(new Intent(app, CmapiStTypeTest.class));
        tap(app.getString(R.string.cmapi_st_disable));
        assertEquals(app.getString(R.string.enable_success), ShadowToast.getTextOfLatestToast());
        tap(app.getString(R.string.cmapi_st_peak_exposure));
        assertEquals(app.getString(R.string.enable_failed), ShadowToast.getTextOfLatestToast());
        tap(app.getString(R.string.cmapi_st_get));
        assertTrue(texts(screen.getWindow().getDecorView()).contains("2"));
    }
}
