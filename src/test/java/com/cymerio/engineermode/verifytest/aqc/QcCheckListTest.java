package com.cymerio.engineermode.verifytest.aqc;

import static com.cymerio.engineermode.verifytest.VerifyTestScreensTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cymerio.engineermode.CalibrationsTest;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.keycode.AqcButtonTest;
import com.cymerio.engineermode.restore.PhoneStorage;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The QC guide of the main menu, its FQC and OQC check-lists and the screens they run. */
@Config(qualifiers = "w411dp-h2000dp")
public class QcCheckListTest extends PhoneStorage {
    private static final String SLOT_IN = "read_policy_file /sys/devs_list/card_slot_inserted_check\tOK";

    private Activity checkList(String name) {
        secretCode("iqoo_secret_code://558");
        tap(app.getString(R.string.qc_test));
        tap(app.getString(R.string.start_test));
        return tap(name);
    }

    private static List<String> rows(Activity list) {
        return texts(list.findViewById(R.id.aqc_list_view));
    }

    /** Runs the row's test: the screen it opens is left at once (another app's too). */
    private void run(Activity list, String row) {
        int others = otherApps.size();
        Activity test = tap(row);
        if (test != list) {
            test.finish();
            follow();
        } else if (otherApps.size() > others) {
            shadowOf(list).receiveResult(otherApps.get(others), Activity.RESULT_CANCELED, null);
        }
    }

    private static boolean passIcon(Activity list, String row) {
        ListView view = list.findViewById(R.id.aqc_list_view);
        for (int i = 0; i < view.getChildCount(); i++) {
            View item = view.getChildAt(i);
            if (texts(item).contains(row)) {
                View icon = item.findViewById(R.id.item_icon);
                return icon.getVisibility() == View.VISIBLE;
            }
        }
        throw new AssertionError("no row " + row);
    }

    @Test
    public void theGuideOpensBothCheckListsWithTheItemsOfThisPhone() {
        secretCode("iqoo_secret_code://558");
        Activity guide = tap(app.getString(R.string.qc_test));
        assertEquals(QcVerifyTest.class, guide.getClass());
        assertNotNull(guide.findViewById(R.id.qc_qrcode).getBackground());
        tap(app.getString(R.string.start_test));
        Activity fqc = tap("FQC");
        assertEquals(FqcVerifyTest.class, fqc.getClass());
        assertTrue(rows(fqc).toString(), rows(fqc).contains("Brightness") && rows(fqc).contains("Other tests"));
        assertFalse(rows(fqc).contains("Music") || rows(fqc).contains("Side key"));
        fqc.finish();
        follow();
        Activity oqc = tap("OQC");
        assertEquals(OqcVerifyTest.class, oqc.getClass());
        assertEquals("[About phone, File manager, Bluetooth, Read IMEI, Factory reset]", rows(oqc).toString());
    }

    @Test
    public void eachItemKeepsTheResultTheTesterGivesAndTheResetWaitsForAllPasses() throws Exception {
        hal(SLOT_IN, "master_clear 13\tok");
        write(sdcard, ".clear_sdcard.cfg", "d keep\n");
        // The phone's file manager.
        ResolveInfo files = new ResolveInfo();
        files.activityInfo = new ActivityInfo();
        files.activityInfo.packageName = "com.android.filemanager";
        files.activityInfo.name = "com.android.filemanager.FileManagerActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(files.activityInfo.packageName), files);
        Activity oqc = checkList("OQC");
        run(oqc, "Bluetooth");
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("Bluetooth:is the result normal?"));
        tap(app.getString(R.string.wrong));
        assertEquals(2, app.getSharedPreferences("AQCTest", 0).getInt("aqc_blue_tooth", 0));
        tap("Factory reset");
        assertEquals(app.getString(R.string.oqc_restore_test_remind), ShadowToast.getTextOfLatestToast());
        for (String row : new String[] {"About phone", "File manager", "Bluetooth"}) {
            run(oqc, row);
            tap(app.getString(R.string.normal));
            assertTrue(passIcon(oqc, row));
        }
        run(oqc, "Read IMEI");
        tap(app.getString(R.string.normal));
        Activity reset = tap("Factory reset");
        assertEquals(OqcFactoryReset.class, reset.getClass());
        assertEquals("No SIM card", ((TextView) reset.findViewById(R.id.oqc_sim_tips)).getText().toString());
        assertTrue(reset.findViewById(R.id.oqc_factory_reset).isEnabled());
        tap(app.getString(R.string.oqc_factory_reset));
        tap("OK");
        assertTrue(broadcasts().contains("android.intent.action.FACTORY_RESET"));
    }

    @Test
    public void theFileManagerRowOnAPhoneWithoutAFileManagerKeepsTheList() {
        Activity oqc = checkList("OQC");
        tap("File manager");
        assertFalse(oqc.isFinishing());
        assertEquals(oqc, top());
    }

    @Test
    public void theImeiScreenShowsThePhonesImei() throws Exception {
        shadowOf(app.getSystemService(TelephonyManager.class)).setImei("861234567890123");
        Activity oqc = checkList("OQC");
        Activity imei = tap("Read IMEI");
        assertEquals(IMEIInfoActivity.class, imei.getClass());
        TextView text = imei.findViewById(R.id.imei_info);
        await(() -> text.getText().length() > 0);
        assertTrue(text.getText().toString(), text.getText().toString().contains("861234567890123"));
    }

    @Test
    public void theOtherTestsRunInTurnOnceEveryItemPassed() throws Exception {
        Activity fqc = checkList("FQC");
        tap("Other tests");
        assertEquals(app.getString(R.string.other_test_remind), ShadowToast.getTextOfLatestToast());
        for (String row : rows(fqc)) {
            if (!row.equals("Other tests")) {
                run(fqc, row);
                tap(app.getString(R.string.normal));
            }
        }
        Activity keys = tap("Other tests");
        assertEquals(AqcButtonTest.class, keys.getClass());
        assertTrue(keys.getIntent().getBooleanExtra("is_aqc_testing", false));
        keys.setResult(Activity.RESULT_OK, new Intent().putExtra("aqc_result", "AqcButtonTest"));
        keys.finish();
        Activity next = follow();
        assertEquals(CalibrationsTest.class, next.getClass());
        next.setResult(Activity.RESULT_OK, new Intent().putExtra("aqc_result", "previous"));
        next.finish();
        Activity back = follow();
        assertEquals(AqcButtonTest.class, back.getClass());
        back.setResult(Activity.RESULT_OK, new Intent().putExtra("aqc_result", "previous"));
        back.finish();
        assertEquals(fqc, follow());
        assertEquals("The first one", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theSimCheckPassesWithTheTrayInAndNoCard() throws Exception {
        hal(SLOT_IN);
        Activity sim = open(new Intent(app, PreventMissingPullOutSim.class).putExtra("is_aqc_testing", true));
        assertEquals("[No SIM card, Card tray in: test passed]", texts(sim.getWindow().getDecorView()).toString());
        await(sim::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(sim).getResultCode());
        assertEquals("PreventMissingPullOutSim", shadowOf(sim).getResultIntent().getStringExtra("aqc_result"));
    }

    @Test
    public void theCoolLightMustBeConfirmedRedGreenBlue() {
        Activity light = open(new Intent(app, AqcTelesCameraCoolLight.class).putExtra("is_aqc_testing", true));
        tap(app.getString(R.string.aqc_green));
        assertEquals(app.getString(R.string.aqc_camera_cool_light_tips), ShadowToast.getTextOfLatestToast());
        tap(app.getString(R.string.aqc_red));
        tap(app.getString(R.string.aqc_green));
        assertFalse(light.isFinishing());
        tap(app.getString(R.string.aqc_blue));
        assertEquals("AqcTelesCameraCoolLight", shadowOf(light).getResultIntent().getStringExtra("aqc_result"));
    }

    @Test
    public void duringARunTheBackKeyAsksBeforeLeavingAndVolumeUpStepsBack() {
        Activity pcb = open(new Intent(app, AqcPCBAndRestore.class).putExtra("is_aqc_testing", true));
        assertNotNull(pcb.findViewById(R.id.aqc_pcb_QRcode).getBackground());
        pcb.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(texts(dialog().getWindow().getDecorView()).contains(app.getString(R.string.dialog_exit)));
        tap(app.getString(R.string.cancel));
        assertFalse(pcb.isFinishing());
        pcb.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals("previous", shadowOf(pcb).getResultIntent().getStringExtra("aqc_result"));
        assertTrue(pcb.isFinishing());
    }
}
