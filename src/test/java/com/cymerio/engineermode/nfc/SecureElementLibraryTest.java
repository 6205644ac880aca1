package com.cymerio.engineermode.nfc;

import static com.cymerio.engineermode.nfc.SecureElementCommandsTest.CPLC;
import static com.cymerio.engineermode.nfc.SecureElementCommandsTest.GET_CPLC;
import static com.cymerio.engineermode.nfc.SecureElementCommandsTest.SELECT_ISD;
import static com.cymerio.engineermode.nfc.SecureElementCommandsTest.ese;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemProperties;

import com.cymerio.engineermode.SystemAppTest;
import com.vivo.ese.EseFormat;
import com.vivo.ese.gp.handler.CalculatorSdCount;
import com.vivo.ese.gp.handler.EseDirtyHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import standin.SecureElementStandIn;

/**
 * The eSE library as the app's commands and screens call it: the format scripts, the checks of
 * the chip's security domains, the SDK's rules; the phone-lock field.
 */
@Config(qualifiers = "w411dp-h891dp")
public class SecureElementLibraryTest extends SystemAppTest {
    private static final String NXP_CPLC = "4790" + "0".repeat(74) + "545633";
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @Before
    public void sdk() {
        SeCardSdk.release();
        EseFormat.init(app);
    }

    @After
    public void noTable() {
        worker.shutdownNow();
        System.clearProperty(SecureElementStandIn.APDUS_PROPERTY);
    }

    private static String file(String suffix, String text) throws Exception {
        File file = File.createTempFile("ese", suffix);
        file.deleteOnExit();
        try (FileWriter out = new FileWriter(file)) {
            out.write(text);
        }
        return file.getPath();
    }

    /** A call that the SDK refuses on the main thread, while the main thread runs. */
    private <T> T offMain(Callable<T> call) throws Exception {
        Future<T> result = worker.submit(call);
        for (int i = 0; i < 3000 && !result.isDone(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return result.get();
    }

    private static String sent() {
        return String.join(",", SecureElementStandIn.sent());
    }

    @Test
    public void formatScriptRunsTheApdusOfTheEsesChip() throws Exception {
        String script = file(".xml", "<script>"
                + "<chip regext=\"^4250.*\"><apdu cmd=\"80E40000\"/></chip>"
                + "<chip regext=\"^4790.*\"><apdu cmd=\"" + SELECT_ISD + "\"/>"
                + "<apdu cmd=\"80E400000A4F08A000000151000001\"/><apdu cmd=\"80E2900000\"/></chip>"
                + "</script>");
        ese(SELECT_ISD, "9000", GET_CPLC, "9F7F2A" + CPLC + "9000",
                "80E400000A4F08A000000151000001", "009000", "80E2900000", "9000");
        assertEquals(0, (int) offMain(() -> EseFormat.executeByScript(app, script, 1)));
        assertEquals(SELECT_ISD + "," + GET_CPLC + "," + SELECT_ISD + ",80E400000A4F08A000000151000001,80E2900000", sent());
    }

    @Test
    public void formatStopsAtTheFirstRefusedApduAndNeedsTheCplc() throws Exception {
        String script = file(".xml", "<script><apdu cmd=\"" + SELECT_ISD + "\"/>"
                + "<apdu cmd=\"80E400000A4F08A000000151000001\"/><apdu cmd=\"80E2900000\"/></script>");
        ese(SELECT_ISD, "9000", GET_CPLC, "9F7F2A" + CPLC + "9000", "80E400000A4F08A000000151000001", "6A80");
        assertEquals(ErrCode.EXCEPTION_ERROR, (int) offMain(() -> EseFormat.executeByScript(app, script, 1)));
        assertFalse(sent().contains("80E2900000"));

        ese(SELECT_ISD, "9000", GET_CPLC, "6A88");
        assertTrue(offMain(() -> EseFormat.executeByScript(app, script, 1)) != 0);
        assertEquals(GET_CPLC, SecureElementStandIn.sent().get(SecureElementStandIn.sent().size() - 1));
    }

    @Test
    public void secureChannelScriptSendsTheActionsCommandsToItsApplet() throws Exception {
        String plain = file(".xml", "<actions><action id=\"1\" description=\"read\">"
                + "<select buildsc=\"false\" targetAID=\"A0000003330053440121561126241000\"/>"
                + "<apdu cmd=\"80CA00C100\"/><apdu cmd=\"80CA00FE00\"/></action></actions>");
        String amsd = "00A4040010A0000003330053440121561126241000";
        ese(SELECT_ISD, "9000", GET_CPLC, "9F7F2A" + CPLC + "9000", amsd, "9000",
                "80CA00C100", "C1020003" + "9000", "80CA00FE00", "FE0101" + "9000");
        assertEquals(0, (int) offMain(() -> EseFormat.executeByScript(app, plain, 2)));
        assertTrue(sent(), sent().endsWith(amsd + ",80CA00C100,80CA00FE00"));

        // A secure channel needs the card to take the host's challenge (INITIALIZE UPDATE).
        String secure = file(".xml", "<actions><action id=\"2\" description=\"delete\">"
                + "<select buildsc=\"true\" targetAID=\"A0000003330053440121561126241000\"/>"
                + "<key encryption=\"2\" keyver=\"30\" value=\"404142434445464748494A4B4C4D4E4F-"
                + "404142434445464748494A4B4C4D4E4F-404142434445464748494A4B4C4D4E4F\"/>"
                + "<apdu cmd=\"80E400000A4F08A000000151000001\"/></action></actions>");
        assertEquals(-1, (int) offMain(() -> EseFormat.executeByScript(app, secure, 2)));
        List<String> sent = SecureElementStandIn.sent();
        assertEquals(amsd, sent.get(sent.size() - 2));
        assertTrue(sent.get(sent.size() - 1), sent.get(sent.size() - 1).matches("8050300008[0-9A-F]{16}"));
    }

    @Test
    public void secureChannelScriptFailsWhenACommandDoesNotSucceed() throws Exception {
        String script = file(".xml", "<actions><action id=\"1\" description=\"read\">"
                + "<select buildsc=\"false\" targetAID=\"A0000003330053440121561126241000\"/>"
                + "<apdu cmd=\"80CA00C100\"/></action></actions>");
        String amsd = "00A4040010A0000003330053440121561126241000";
        // 9101 passes the card layer but is no success for the script.
        ese(SELECT_ISD, "9000", GET_CPLC, "9F7F2A" + CPLC + "9000", amsd, "9000", "80CA00C100", "9101");
        assertEquals(-1, (int) offMain(() -> EseFormat.executeByScript(app, script, 2)));
    }

    @Test
    public void secureChannelScriptFailsWhenItsAppletDoesNotOpen() throws Exception {
        String script = file(".xml", "<actions><action id=\"1\" description=\"read\">"
                + "<select buildsc=\"false\" targetAID=\"A0000003330053440121561126241000\"/>"
                + "<apdu cmd=\"80CA00C100\"/></action></actions>");
        String amsd = "00A4040010A0000003330053440121561126241000";
        // The eSE refuses the SELECT (the channel fails with an IOException), then has no such applet.
        ese(SELECT_ISD, "9000", GET_CPLC, "9F7F2A" + CPLC + "9000", amsd, "6985", amsd, "6A82");
        assertEquals(-1, (int) offMain(() -> EseFormat.executeByScript(app, script, 2)));
        assertEquals(-1, (int) offMain(() -> EseFormat.executeByScript(app, script, 2)));
        assertFalse(sent().contains("80CA00C100"));
    }

    @Test
    public void anUnreadSdCountIsNotClean() throws Exception {
        // An Sn110t chip whose SD count cannot be read and without the format marker applet.
        ese(SELECT_ISD, "9000", "80CAFF2100", "6A88");
        assertEquals(EseDirtyHandler.ESESTATUS_DIRTY, (int) offMain(() -> new EseDirtyHandler()
                .check("4790" + "0".repeat(74) + "355834", ApduHandler.get())));
    }

    @Test
    public void securityDomainCountsTellACleanEse() throws Exception {
        String count19 = "FF2108810300" + "13" + "00000000" + "9000";
        String count15 = "FF2108810300" + "0F" + "00000000" + "9000";
        ese(SELECT_ISD, "9000", "80CAFF2100", count19, "80CAFF2100", count15);
        assertEquals(19, (int) offMain(CalculatorSdCount::exec));
        EseDirtyHandler handler = new EseDirtyHandler();
        assertEquals(EseDirtyHandler.ESESTATUS_DIRTY, (int) offMain(() -> handler.check(NXP_CPLC, ApduHandler.get())));
        ese(SELECT_ISD, "9000", "80CAFF2100", count19);
        assertEquals(EseDirtyHandler.ESESTATUS_CLEAN, (int) offMain(() -> handler.check(NXP_CPLC, ApduHandler.get())));
        int sentBefore = SecureElementStandIn.sent().size();
        assertEquals(EseDirtyHandler.ESESTATUS_UNKNOW, (int) offMain(() -> handler.check("1234" + NXP_CPLC.substring(4, 78) + "000000", ApduHandler.get())));
        assertEquals(sentBefore, SecureElementStandIn.sent().size());
    }

    @Test
    public void sdkChecksEachResponseAndRefusesTheMainThread() throws Exception {
        ese(SELECT_ISD, "9000", "80CA00C100", "6A88", "FFFFFFFFFF", "0102", "80CA00FE00", "6A80");
        Content content = new Content();
        content.addCommand(SELECT_ISD);
        content.addCommand("80CA00C100", ".*6A88");
        content.addCommand("FFFFFFFFFF");
        assertEquals(0, offMain(() -> SeCardSdk.apduTransmit(content)).getResult_code());
        assertTrue(content.isSucceed());
        assertEquals("0102", content.quickResult());

        Content refused = new Content(Arrays.asList(SELECT_ISD, "80CA00FE00", "80CA00C100"));
        SeResult<Content> result = offMain(() -> SeCardSdk.apduTransmitKeep(refused));
        assertFalse(result.isSuc());
        assertFalse(refused.isSucceed());
        assertEquals(0, refused.getProgress());
        assertNull(refused.quickResult());

        try {
            SeCardSdk.getCplc();
            throw new AssertionError("read on the main thread");
        } catch (IllegalThreadStateException expected) {
        }
    }

    @Test
    public void versionScreenLeavesOutTheUnsetPhoneLockField() {
        SystemProperties.set("ro.product.upgrade.level", "2.0");
        SystemProperties.set("ro.product.country.region", "IN-EN");
        SystemProperties.set("ro.vgc.cust.name", "open");
        SystemProperties.set("ro.product.customize.comercial", "retail");
        secretCode("iqoo_secret_code://225");
        List<String> rows = texts(top().getWindow().getDecorView());
        int row = rows.indexOf(app.getString(com.cymerio.engineermode.R.string.cust_type));
        assertTrue(rows.toString(), row >= 0);
        assertEquals("IN-EN,open,retail", rows.get(row + 2));
    }
}
