package com.cymerio.engineermode.socketcommand;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.multidisplay.MultiDisplayManager;
import android.os.IPowerManager;
import android.os.SystemProperties;
import android.provider.Settings;

import com.cymerio.engineermode.utils.SystemUtil;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicInteger;

/** The channel: the HAL's callback, the dispatcher's keys, the display switch, the default handler. */
public class CommandChannelTest extends FactoryToolRun {

    @Test
    public void eachCommandGoesToTheHandlerOfItsKey() {
        assertEquals("ok", send("feedback 1"));
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), "haptic_feedback_enabled", 0));
        assertEquals("ok 1", send("feedback 2"));
        assertEquals("error", send("feedback 7"));
    }

    @Test
    public void goToSleepWakeupIsNotTheWakeupTestsCommand() {
        assertEquals("ok", send("go_to_sleep wakeup"));
        assertEquals("ok", send("wakeup 3"));
        assertEquals("ok", send("wakeup 0"));
    }

    @Test
    public void theDisplayIdOfACommandMovesTheFocusFirst() {
        MultiDisplayManager displays = new MultiDisplayManager();
        shadowOf(app).setSystemService("multidisplay", displays);
        send("go_to_sleep wakeup,display_id:4096");
        assertEquals(SystemUtil.MODE_SECONDARY, displays.getFocusedDisplayId());
        send("go_to_sleep wakeup,display_id:0");
        assertEquals(SystemUtil.MODE_PRIMARY, displays.getFocusedDisplayId());
    }

    @Test
    public void aCommandOfNoKeyGoesToItsServiceOrIsAnError() {
        assertEquals("ok", send("system_restore 2"));
        assertService(SystemRestoreService.class, "system_restore 2");
        assertEquals("ok", send("--update_package=/sdcard/oem.zip"));
        assertService(AppUpdateService.class, "--update_package=/sdcard/oem.zip");
        assertEquals("ok", send("system_update"));
        assertService(SystemUpdateService.class, "system_update");
        assertEquals("error", send("system_erase"));
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    private void assertService(Class<?> service, String msg) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        assertEquals(msg, intent.getStringExtra("msg"));
    }

    @Test
    public void shutdownPowersThePhoneOff() throws InterruptedException {
        AtomicInteger shutdowns = new AtomicInteger();
        phoneService(Context.POWER_SERVICE, IPowerManager.class, (method, args) -> {
            if (method.equals("shutdown")) {
                shutdowns.incrementAndGet();
            }
            return null;
        });
        assertEquals("ok", send("shutdown"));
        until(() -> shutdowns.get() > 0);
        assertEquals(1, shutdowns.get());
    }

    @Test
    public void aHandlerThatFailsOrIsMissingAnswersError() {
        // screen_record without its argument throws in the handler.
        assertEquals("error", send("screen_record"));
        // The phone's NFC service is not on this machine.
        assertEquals("error", send("nfc_cali 1"));
        assertEquals("error", send("nfc_get_cali_val 1"));
    }

    @Test
    public void aCommandWhileUsbIsConnectedHidesTheQrCode() {
        SystemProperties.set("sys.qrcode.view", "1");
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_STATE).putExtra("connected", true));
        idle();
        send("feedback 2");
        assertEquals("0", SystemProperties.get("sys.qrcode.view"));
    }
}
