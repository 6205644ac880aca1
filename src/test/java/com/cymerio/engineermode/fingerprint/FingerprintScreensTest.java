package com.cymerio.engineermode.fingerprint;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.cymerio.engineermode.R;
import com.cymerio.engineermode.SystemAppTest;

import org.junit.Test;

import java.io.File;
import java.io.FileWriter;

/** The fingerprint payment screen of the verify list. */
public class FingerprintScreensTest extends SystemAppTest {

    @Test
    public void paymentScreenShowsTheProductionKeyBinding() throws Exception {
        File replies = File.createTempFile("hal", ".txt");
        try (FileWriter out = new FileWriter(replies)) {
            out.write("AT+BKSEBOOT=4\tOK\n");
        }
        System.setProperty("engineermode.hal.replies", replies.getPath());
        try {
            Activity screen = open(new Intent().setClassName(app,
                    "com.cymerio.engineermode.fingerprint.FingerprintPaymentTest"));
            for (int i = 0; i < 1200 && !texts(screen.getWindow().getDecorView())
                    .contains(app.getString(R.string.rpmb_production_key_binded)); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(texts(screen.getWindow().getDecorView())
                    .contains(app.getString(R.string.rpmb_production_key_binded)));
        } finally {
            System.clearProperty("engineermode.hal.replies");
            replies.delete();
        }
    }
}
