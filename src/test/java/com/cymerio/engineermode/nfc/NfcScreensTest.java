package com.cymerio.engineermode.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemProperties;

import com.cymerio.engineermode.CplcTestActivity;
import com.cymerio.engineermode.EngineerTest2;
import com.cymerio.engineermode.EngineerTestBase;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.RadioTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

import standin.SecureElementStandIn;

/** The NFC screens of the engineer-test list and the quality tests, and the wallet apps' service. */
public class NfcScreensTest extends RadioTestBase {

    /** A phone with an SN100 NFC controller, as the engineer-test list reads it at start. */
    @Override
    public void startApp() throws Exception {
        SystemProperties.set("vendor.vivo.nfc.boot", "1");
        SystemProperties.set("persist.vendor.vivo.nfc.chip.type", "SN100");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC, true);
        super.startApp();
    }

    /** An item of the second engineer-test list (the list a tab of "Engineer test" shows). */
    private Activity engineerTest2(String item) {
        open(new Intent(app, EngineerTest2.class));
        return tap(item);
    }

    /** The NFC service hands a tag to the screen that asked for tags (foreground dispatch). */
    private void tag(byte... id) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(app);
        Intent intent = new Intent(shadowOf(shadowOf(adapter).getIntent()).getSavedIntent())
                .setAction(NfcAdapter.ACTION_TAG_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, Tag.createMockTag(id, new int[] {1}, new Bundle[] {new Bundle()}, 0L));
        new Instrumentation().callActivityOnNewIntent(shadowOf(adapter).getEnabledActivity(), intent);
        idle();
    }

    @Test
    public void nfcTestPassesOnATagAndTheCardField() {
        Activity screen = engineerTest2(app.getString(R.string.nfc_test));
        assertEquals(NfcNormalTest.class, screen.getClass());
        broadcast(new Intent(NfcNormalTest.ACTION_RF_FIELD_ON_DETECTED));
        assertTrue(shown(screen).contains(" Pass."));
        assertFalse(screen.isFinishing());
        tag((byte) 0x04, (byte) 0xa1);
        assertTrue(shown(screen).contains(" Pass.Id:04a1"));
        follow();
        assertEquals(EngineerTestBase.RESULT_PASS, result("nfc_test"));
    }

    @Test
    public void readerTestPassesOnTheFirstTag() {
        Activity screen = open(new Intent(app, NfcReaderTest.class));
        assertFalse(texts(screen.getWindow().getDecorView()).contains(app.getString(R.string.nfc_card_mode)));
        tag((byte) 0x5e);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void withoutAnNfcControllerTheTestCloses() {
        ShadowNfcAdapter.setNfcHardwareExists(false);
        try {
            assertNull(open(new Intent(app, NfcNormalTest.class)));
            assertTrue(ShadowToast.showedToast("NfcAdapter getDefaultAdapter is null"));
        } finally {
            ShadowNfcAdapter.setNfcHardwareExists(true);
        }
    }

    @Test
    public void hardwareTestSetsReadOnlyAndResetsOnClose() throws Exception {
        replies("nfc_read_only", "ok", "nfc_reset", "ok");
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(false);
        secretCode("iqoo_secret_code://558");
        tap(app.getString(R.string.engineer_verify_test));
        tap(app.getString(R.string.verify_tab_2));
        Activity screen = tap(app.getString(R.string.nfc_test_tile));
        assertEquals(NfcHardwareTest.class, screen.getClass());
        tap(app.getString(R.string.nfc_read_only));
        assertEquals(app.getString(R.string.nfc_set_ok), ShadowToast.getTextOfLatestToast());
        tap(app.getString(R.string.nfc_card_emulator));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.nfc_set_fail)));
        assertEquals(R.id.nfc_read_only, ((android.widget.RadioGroup) screen.findViewById(R.id.group)).getCheckedRadioButtonId());
        screen.finish();
        follow();
        assertEquals("nfc_reset", sent.get(sent.size() - 1));
    }

    @Test
    public void hardwareTestAsksToTurnNfcOff() {
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        open(new Intent(app, NfcHardwareTest.class));
        assertTrue(texts(dialog().getWindow().getDecorView()).contains(app.getString(R.string.nfc_close_request)));
        assertNull(tap(app.getString(android.R.string.cancel)));
    }

    @Test
    public void uiccCheckTurnsNfcOffAndRunsTheCheck() throws Exception {
        replies("uicc_check", "0");
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        Activity screen = engineerTest2(app.getString(R.string.nfc_uicc_check));
        waitFor(() -> shown(screen).contains(app.getString(R.string.selftest_finish)));
        assertFalse(NfcAdapter.getDefaultAdapter(app).isEnabled());
    }

    @Test
    public void cplcCheckFailsWithoutAnEseAndChecksTheFormat() throws Exception {
        // This phone's secure element service does not answer: no eSE reader.
        shadowOf(app).declareComponentUnbindable(new ComponentName("com.android.se", "com.android.se.SecureElementService"));
        CplcTestActivity screen = (CplcTestActivity) engineerTest2(app.getString(R.string.nfc_cplc_check));
        waitFor(() -> shown(screen).contains(app.getString(R.string.test_fail) + "\n"
                + app.getString(R.string.nfc_cplc_data) + "\nerror"));
        String data = "4790" + "0".repeat(80);
        assertTrue(screen.checkCplc("9F7F2A" + data + "9000"));
        assertFalse(screen.checkCplc("9F7F2A" + data + "6A82"));
        assertFalse(screen.checkCplc("9F7F00" + data + "9000"));
        assertFalse(screen.checkCplc("9F7F2A" + data.substring(2) + "9000"));
    }

    @Test
    public void cplcCheckShowsTheDataAsSoonAsTheEseGivesIt() throws Exception {
        String data = "4790" + "0".repeat(80);
        File table = File.createTempFile("ese", ".txt");
        table.deleteOnExit();
        try (FileWriter out = new FileWriter(table)) {
            out.write("00A4040008A000000151000000\t9000\n80CA9F7F00\t9F7F2A" + data + "9000\n");
        }
        System.setProperty(SecureElementStandIn.APDUS_PROPERTY, table.getPath());
        // Each run is a new process: NfcCPLC keeps its OMAPI service for the process.
        ReflectionHelpers.setStaticField(NfcCPLC.class, "_service", null);
        try {
            long start = System.currentTimeMillis();
            CplcTestActivity screen = (CplcTestActivity) engineerTest2(app.getString(R.string.nfc_cplc_check));
            waitFor(() -> shown(screen).contains(app.getString(R.string.test_success) + "\n"
                    + app.getString(R.string.nfc_cplc_data) + "\n" + data));
            // The screen's main thread never waited for the read (its 15 s limit).
            assertTrue(System.currentTimeMillis() - start < 15000);
        } finally {
            System.clearProperty(SecureElementStandIn.APDUS_PROPERTY);
            ReflectionHelpers.setStaticField(NfcCPLC.class, "_service", null);
        }
    }

    @Test
    public void lpcdPassesOnceNoCardWakesTheControllerFor10Seconds() {
        Activity screen = engineerTest2(app.getString(R.string.nfc_lpcd_check));
        broadcast(new Intent("com.android.nfc_extras.action.SN100_LPCD_WAKE_UP_EVENT"));
        assertTrue(shown(screen).contains("WAKE_UP:1"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertFalse(screen.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shown(screen).startsWith("PASS"));
        follow();
        assertEquals(EngineerTestBase.RESULT_PASS, result("nfc_lpcd_check"));
    }

    @Test
    public void eseServiceAnswersOnlyTheWalletApps() throws Exception {
        replies("nfc_ese_nv set,1", "ok", "nfc_ese_nv get", "1");
        IBinder service = Robolectric.buildService(NfcEseRemoteService.class).create().get().onBind(new Intent());
        shadowOf(app.getPackageManager()).setPackagesForUid(10123, "com.vivo.wallet");
        shadowOf(app.getPackageManager()).setPackagesForUid(10124, "com.example.other");
        ShadowBinder.setCallingUid(10123);
        assertEquals(0, call(service, IBinder.FIRST_CALL_TRANSACTION, 1));
        assertEquals(-1, call(service, IBinder.FIRST_CALL_TRANSACTION, 2));
        assertEquals(1, call(service, IBinder.FIRST_CALL_TRANSACTION + 1, null));
        assertEquals("[nfc_ese_nv set,1, nfc_ese_nv get]", sent.toString());
        ShadowBinder.setCallingUid(10124);
        assertEquals(Integer.MIN_VALUE, call(service, IBinder.FIRST_CALL_TRANSACTION + 1, null));
    }

    /** A call of a wallet app through the binder: the int answer, MIN_VALUE if refused. */
    private static int call(IBinder service, int code, Integer arg) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.cymerio.engineermode.nfc.NfcEseInterface");
            if (arg != null) {
                data.writeInt(arg);
            }
            if (!service.transact(code, data, reply, 0)) {
                return Integer.MIN_VALUE;
            }
            reply.readException();
            return reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
