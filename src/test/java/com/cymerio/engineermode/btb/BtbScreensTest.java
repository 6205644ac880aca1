package com.cymerio.engineermode.btb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemProperties;
import android.widget.TextView;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.SystemAppTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

/** Board-to-board detection: the full run, the BSP run the AT tool starts, the TF slot run. */
public class BtbScreensTest extends SystemAppTest {

    private Activity btb(String testItem) {
        return open(new Intent().setClassName(app, BtbDetectActivity.class.getName())
                .putExtra("test_item", testItem));
    }

    /** Lets the 15 s run and the probes' worker threads go to the end. */
    private static void runOut() throws InterruptedException {
        for (int second = 0; second < 20; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(50);
        }
    }

    private boolean started(String className) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && className.equals(intent.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void bspRunPassesAndHandsOnToTheBspTool() throws Exception {
        Activity screen = btb("at_for_btb_bsptest");
        assertEquals(app.getString(R.string.btb_check), screen.getTitle().toString());
        runOut();
        assertEquals(app.getString(R.string.text_complete), text(screen, R.id.id_notice));
        assertEquals(Color.GREEN, ((ColorDrawable) screen.findViewById(R.id.linearlayout).getBackground()).getColor());
        assertTrue(started("com.vivo.bsptest.BSPTestActivity"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void bspRunFailsOnAProximitySensorBreak() throws Exception {
        File values = File.createTempFile("sensor", ".txt");
        try (FileWriter out = new FileWriter(values)) {
            out.write("33\t-5\n17\t20\n");
        }
        System.setProperty("engineermode.sensortest.values", values.getPath());
        try {
            Activity screen = btb("at_for_btb_bsptest");
            runOut();
            assertEquals(app.getString(R.string.btb_test_fail), text(screen, R.id.id_notice));
            assertNotEquals(app.getString(R.string.btb_sensor_ps_test) + "0", text(screen, R.id.id_btb_sensor_ps));
            assertEquals(app.getString(R.string.btb_sensor_als_test) + "0", text(screen, R.id.id_btb_sensor_als));
            assertEquals(Color.RED, ((ColorDrawable) screen.findViewById(R.id.linearlayout).getBackground()).getColor());
            assertFalse(started("com.vivo.bsptest.BSPTestActivity"));
        } finally {
            System.clearProperty("engineermode.sensortest.values");
            values.delete();
        }
    }

    @Test
    public void vibrationRunNeedsTheSimCards() {
        assertNull(btb("manual_btb_vibrate"));
        assertEquals(app.getString(R.string.btb_sim_not_plug), ShadowToast.getTextOfLatestToast());
        assertEquals("0", SystemProperties.get("sys.btb.status"));
    }

    @Test
    public void tfSlotRunNeedsATfCard() {
        AppFeature.BBK_TF_BTB_SUPPORT = true;
        try {
            assertNull(open(new Intent().setClassName(app, TFBtb.class.getName())));
            assertEquals(app.getString(R.string.btb_tf_not_plug), ShadowToast.getTextOfLatestToast());
        } finally {
            AppFeature.BBK_TF_BTB_SUPPORT = false;
        }
    }
}
