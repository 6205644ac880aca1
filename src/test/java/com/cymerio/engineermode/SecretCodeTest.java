package com.cymerio.engineermode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.cymerio.engineermode.aftersale.EngineerAfterSale;

import org.junit.Test;

import java.util.List;

/** The dialer's secret codes open the app's screens through StartupReceiver. */
public class SecretCodeTest extends SystemAppTest {

    @Test
    public void code558OpensTheMainMenu() {
        Activity screen = secretCode("iqoo_secret_code://558");
        assertEquals(EngineerMode.class, screen.getClass());
        List<String> menu = texts(screen.getWindow().getDecorView());
        assertTrue(menu.toString(), menu.contains(app.getString(R.string.engineer_test)));
        assertTrue(menu.toString(), menu.contains(app.getString(R.string.imei_query)));
    }

    @Test
    public void eachCodeOpensItsScreen() {
        assertEquals(VersionTestScreen.class, secretCode("iqoo_secret_code://225").getClass());
        assertEquals(ImageImeiInfo.class, secretCode("iqoo_secret_code://09").getClass());
        assertEquals(NVramScreen.class, secretCode("android_vivo_sec_code://001").getClass());
        // The after-sale screen opens and asks at once for the QR code of its server.
        secretCode("android_vivo_sec_code://5588");
        assertTrue(screens.stream().anyMatch(screen -> screen instanceof EngineerAfterSale));
    }

    @Test
    public void anUnknownCodeOrTheWrongSchemeOpensNothing() {
        assertNull(secretCode("iqoo_secret_code://1234"));
        assertNull(secretCode("android_vivo_sec_code://558"));
    }
}
