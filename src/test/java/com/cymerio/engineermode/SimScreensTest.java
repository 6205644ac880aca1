package com.cymerio.engineermode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.telephony.RadioAccessFamily;

import com.android.internal.telephony.ITelephony;
import com.android.internal.telephony.RILConstants;
import com.cymerio.engineermode.socketcommand.SocketDispatcher;

import org.junit.Test;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/**
 * The SIM, card-tray and eSIM screens (keys of the engineer-test list; the list shows the SIM
 * and tray keys only where the phone has the tray detector), the PC tool's SIM command and the
 * GSM-only broadcast.
 */
public class SimScreensTest extends RadioTestBase {
    private static final String INSERTED = "read_policy_file /sys/devs_list/card_slot_inserted_check";
    private static final String REMOVED = "read_policy_file /sys/devs_list/card_slot_removed_check";

    /** The screen of an item key, opened as the list opens it. */
    private Activity item(String key, Class<? extends Activity> screen) {
        EngineerTestBase.setmTestItemName(key);
        return open(new Intent().setClassName(app, screen.getName()));
    }

    /** The phone's telephony service with cards in these slots (0, 1). */
    private void cards(Integer... slots) {
        List<Integer> in = Arrays.asList(slots);
        phoneService("phone", ITelephony.class,
                (method, args) -> method.equals("hasIccCardUsingSlotIndex") ? in.contains(args[0]) : null);
    }

    @Test
    public void aCardInTheTrayStopsTheSimTest() throws Exception {
        replies(INSERTED, "OK");
        assertNull(item("siminout_test", SimDetectActivity.class));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.sim_detect_alert)));
        assertEquals(EngineerTestBase.RESULT_FAIL, result("siminout_test"));
    }

    @Test
    public void insertingBothCardsThenRemovingThemPasses() throws Exception {
        replies(REMOVED, "OK");
        Activity screen = item("siminout_test", SimDetectActivity.class);
        cards(0);
        broadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
        assertTrue(shown(screen).contains(app.getString(R.string.sim1_ok)));
        cards(0, 1);
        broadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
        waitFor(screen::isFinishing);
        assertEquals(EngineerTestBase.RESULT_PASS, result("siminout_test"));
    }

    @Test
    public void cardTrayTestWaitsForTheTrayOutThenIn() throws Exception {
        replies(INSERTED, "no");
        Activity screen = item("card_slot", CardSlotDetectActivity.class);
        assertEquals(EngineerTestBase.RESULT_FAIL, result("card_slot"));
        replies(REMOVED, "OK");
        waitFor(() -> shown(screen).contains(app.getString(R.string.card_slot_detect_step2)));
        replies(INSERTED, "OK");
        waitFor(screen::isFinishing);
        assertEquals(EngineerTestBase.RESULT_PASS, result("card_slot"));
    }

    @Test
    public void esimScreenStaysClosedWithoutTheEngineerAuthorization() {
        assertNull(item("esim_test", ESimTestActivity.class));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.engineer_authorized_no)));
    }

    @Test
    public void simCardCommandNeedsTwoTestCards() {
        assertEquals("error1=Not found TEST SIM CARD",
                new SocketDispatcher().processRequest("sim_card_test 1", app));
    }

    @Test
    public void metaModeBroadcastSetsGsmOnlyOnTheDataSubscription() {
        long[] told = new long[2];
        phoneService("phone", ITelephony.class, (method, args) -> {
            if (method.equals("setAllowedNetworkTypesForReason")) {
                told[0] = (Integer) args[0];
                told[1] = (Long) args[2];
            }
            return null;
        });
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(2);
        broadcast(new Intent("com.cymerio.engineermode.meta.mode").setClassName(app, MetaWorldModeReceiver.class.getName()));
        assertEquals(2, told[0]);
        assertEquals(RadioAccessFamily.getRafFromNetworkType(RILConstants.NETWORK_MODE_GSM_ONLY), told[1]);
    }
}
