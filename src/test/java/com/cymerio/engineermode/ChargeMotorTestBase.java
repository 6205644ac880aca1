package com.cymerio.engineermode;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import vendor.factory.hardware.vivoem.V1_0.IVivoEm;

/**
 * Helpers of the charging, battery, USB and motor tests: the HAL stand-in's reply table, waiting
 * for a test thread's result and the result a screen recorded.
 */
public abstract class ChargeMotorTestBase extends SystemAppTest {

    @After
    public void clearReplies() {
        System.clearProperty(IVivoEm.REPLIES_PROPERTY);
    }

    /** Runs the main looper, its delayed messages included, until the condition holds (60 s). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** The result that returnResult recorded for an item key (1 pass, 2 fail, 0 none). */
    protected int result(String key) {
        return app.getSharedPreferences(AppFeature.EM_TEST_RESULT_FILE_NAME, Context.MODE_PRIVATE)
                .getInt(key, 0);
    }

    /** Taps the check box of the verify list row that shows this title. */
    protected void check(int title) {
        TextView name = find(top().getWindow().getDecorView(), app.getString(title));
        View row = name;
        while (row.findViewById(R.id.verify_checkbox) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.verify_checkbox).performClick();
        idle();
    }
}
