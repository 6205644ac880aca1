package com.cymerio.engineermode.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;

import com.cymerio.engineermode.socketcommand.FactoryToolRun;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import standin.SecureElementStandIn;

/**
 * The PC-side tool's eSE commands (nfc_test cplc, nfc_test card, nfc_ese), answered by the eSE
 * through the phone's secure element service.
 */
public class SecureElementCommandsTest extends FactoryToolRun {
    static final String SELECT_ISD = "00A4040008A000000151000000";
    static final String GET_CPLC = "80CA9F7F00";
    static final String CPLC = "4790" + "5167" + "0".repeat(16) + "112233445566" + "0".repeat(48);
    static final String SELECT_AMSD = "00A404000EA0000003B0414D53442053425400";

    @Before
    public void phoneWithEse() {
        SystemProperties.set("vendor.vivo.nfc.boot", "1");
        SystemProperties.set("persist.vendor.vivo.support.ese", "true");
        // The SDK keeps its connection to the SE service for the process: start each test anew.
        SeCardSdk.release();
    }

    @After
    public void noTable() {
        System.clearProperty(SecureElementStandIn.APDUS_PROPERTY);
    }

    /** The eSE's table: "command", "response", ... */
    static void ese(String... pairs) throws Exception {
        StringBuilder table = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            table.append(pairs[i]).append('\t').append(pairs[i + 1]).append('\n');
        }
        System.setProperty(SecureElementStandIn.APDUS_PROPERTY, file("ese", table.toString()).getPath());
    }

    @Test
    public void cplcCommandAnswersTheCplcData() throws Exception {
        ese(SELECT_ISD, "9000", GET_CPLC, "9F7F2A" + CPLC + "9000");
        assertEquals(CPLC, reply(sendLater("nfc_test cplc")));
        assertEquals(SELECT_ISD + "," + GET_CPLC, String.join(",", SecureElementStandIn.sent()));
    }

    @Test
    public void cplcCommandNeedsTheEseAndItsAnswer() throws Exception {
        ese(SELECT_ISD, "9000", GET_CPLC, "6A88");
        assertEquals("error", reply(sendLater("nfc_test cplc")));
        SystemProperties.set("persist.vendor.vivo.support.ese", "false");
        assertEquals("not support", reply(sendLater("nfc_test cplc")));
        SystemProperties.set("vendor.vivo.nfc.boot", "0");
        assertEquals("not support", reply(sendLater("nfc_test card")));
    }

    @Test
    public void cardCommandTellsTheCardManagersState() throws Exception {
        ese(SELECT_AMSD, "6F10840EA0000003B0414D534420534254009000", SELECT_AMSD, "6999", SELECT_AMSD, "6985",
                SELECT_AMSD, "6A82", SELECT_AMSD, "6A80");
        assertEquals("5", reply(sendLater("nfc_test card")));
        assertEquals("3", reply(sendLater("nfc_test card")));
        assertEquals("4", reply(sendLater("nfc_test card")));
        assertEquals("0", reply(sendLater("nfc_test card")));
        // A SELECT refused with another status word: the eSE was reached.
        assertEquals("0", reply(sendLater("nfc_test card")));
    }

    @Test
    public void eseFormatCommandRunsTheFormatScriptOfThePhone() throws Exception {
        ese(SELECT_ISD, "9000", GET_CPLC, "9F7F2A" + CPLC + "9000");
        assertEquals("ok", reply(sendLater("nfc_ese")));
        // The phone keeps the script at /cache/recovery/last_eseformat; this machine has none.
        for (int i = 0; i < 2000 && ShadowLog.getLogsForTag("NfcEseCommand").stream().noneMatch(log -> log.msg.contains("ret ")); i++) {
            Thread.sleep(30);
            idle();
        }
        assertTrue(ShadowLog.getLogsForTag("NfcEseCommand").stream()
                .anyMatch(log -> log.msg.endsWith("ret " + ErrCode.ERR_APDU_EMPTY)));
        assertEquals(SELECT_ISD + "," + GET_CPLC, String.join(",", SecureElementStandIn.sent()));
    }
}
