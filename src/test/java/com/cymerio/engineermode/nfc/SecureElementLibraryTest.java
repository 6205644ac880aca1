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
import com.vivo.ese.exception.GPError;
import com.vivo.ese.gp.GP;
import com.vivo.ese.gp.card.Card;
import com.vivo.ese.gp.card.RPDU;
import com.vivo.ese.gp.handler.CalculatorSdCount;
import com.vivo.ese.gp.handler.EseDirtyHandler;
import com.vivo.ese.gp.util.SCP03Util;
import com.vivo.ese.util.ByteUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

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

    /**
     * A card with one SCP03 key for ENC, MAC and DEK: it answers INITIALIZE UPDATE, checks the
     * chained C-MAC of each command that carries one, decrypts the data at security level 03, and
     * keeps the header and data of each command after EXTERNAL AUTHENTICATE.
     */
    private static class Scp03Card extends Card {
        static final String KEY = "404142434445464748494A4B4C4D4E4F";
        private static final String CARD_CHALLENGE = "0102030405060708";
        final List<String> received = new ArrayList<>();
        private String sEnc;
        private String sMac;
        private String chain = "0".repeat(32);
        private boolean encrypted;
        private int counter;

        @Override
        public RPDU send(String apdu, String regex) throws GPError {
            if (apdu.startsWith("8050")) {
                String context = apdu.substring(10) + CARD_CHALLENGE;
                sEnc = SCP03Util.calKdf(KEY, "04", context, 128);
                sMac = SCP03Util.calKdf(KEY, "06", context, 128);
                return new RPDU("00".repeat(10) + "300370" + CARD_CHALLENGE
                        + SCP03Util.calKdf(sMac, "00", context, 64) + "9000", regex);
            }
            String command = apdu;
            if (apdu.startsWith("84")) {
                command = apdu.substring(0, apdu.length() - 16);
                chain = SCP03Util.calAesMac(sMac, command, chain);
                if (!apdu.endsWith(chain.substring(0, 16))) {
                    return new RPDU("6982", regex);
                }
                if (apdu.startsWith("8482")) {
                    encrypted = apdu.startsWith("848203");
                    return new RPDU("9000", regex);
                }
                String data = command.substring(10);
                if (encrypted) {
                    counter++;
                }
                if (encrypted && !data.isEmpty()) {
                    try {
                        SecretKeySpec key = new SecretKeySpec(ByteUtil.toByteArray(sEnc), "AES");
                        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
                        aes.init(Cipher.ENCRYPT_MODE, key);
                        byte[] icv = aes.doFinal(ByteUtil.toByteArray(String.format("%032X", counter)));
                        aes = Cipher.getInstance("AES/CBC/NoPadding");
                        aes.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(icv));
                        data = ByteUtil.toHexString(aes.doFinal(ByteUtil.toByteArray(data))).replaceFirst("80(00)*$", "");
                    } catch (Exception e) {
                        return new RPDU("6982", regex);
                    }
                }
                command = command.substring(0, 8) + data;
            }
            received.add(command);
            return new RPDU("9000", regex);
        }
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
    public void securityLevel03SendsTheDataEncryptedAsScp03Does() throws Exception {
        Scp03Card card = new Scp03Card();
        GP gp = new GP(Scp03Card.KEY, Scp03Card.KEY, Scp03Card.KEY, "30", "03", card);
        assertTrue(gp.auth());
        assertTrue(gp.send("80E400000A4F08A000000151000001").status);
        assertTrue(gp.send("80F22000024F00").status);
        assertEquals(Arrays.asList("84E400004F08A000000151000001", "84F220004F00"), card.received);
    }

    @Test
    public void securityLevel00SendsTheCommandAsItIs() throws Exception {
        Scp03Card card = new Scp03Card();
        GP gp = new GP(Scp03Card.KEY, Scp03Card.KEY, Scp03Card.KEY, "30", "00", card);
        assertTrue(gp.auth());
        assertTrue(gp.send("80CA00FE00").status);
        assertEquals(Arrays.asList("80CA00FE00"), card.received);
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
