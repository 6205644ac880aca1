package com.cymerio.engineermode;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;

import java.util.function.BooleanSupplier;

/**
 * What the touch and key screens get from the phone: key presses and touch strokes handed to the window
 * on top, and frames drawn after a change.
 */
public abstract class TouchKeyRun extends SystemAppTest {

    @Before
    public void showHome() {
        follow();
    }

    /** Presses and releases each key, 600 ms apart (single presses). */
    protected void key(int... codes) {
        for (int code : codes) {
            press(code, false);
            later(600);
        }
    }

    /**
     * A single press: the key, then 600 ms on both clocks (the key tests time press pairs with
     * System.currentTimeMillis, which Robolectric leaves running in real time).
     */
    protected void single(int code) throws InterruptedException {
        press(code, false);
        pause(600);
    }

    /** Two presses of the key within 100 ms. */
    protected void doublePress(int code) throws InterruptedException {
        press(code, false);
        later(50);
        press(code, false);
        pause(600);
    }

    protected static void pause(long millis) throws InterruptedException {
        Thread.sleep(millis);
        later(millis);
    }

    /** A down, 31 repeats when held, and an up, handed to the dialog on top, else the screen. */
    protected void press(int code, boolean held) {
        long now = SystemClock.uptimeMillis();
        KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0);
        deliver(down);
        for (int repeat = 1; held && repeat <= 31; repeat++) {
            later(50);
            deliver(KeyEvent.changeTimeRepeat(down, SystemClock.uptimeMillis(), repeat));
        }
        later(50);
        deliver(new KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
        follow();
    }

    protected void deliver(KeyEvent event) {
        Dialog dialog = dialog();
        if (dialog != null) {
            dialog.dispatchKeyEvent(event);
        } else {
            top().dispatchKeyEvent(event);
        }
        idle();
    }

    /** One finger through the points (x, y pairs), a move every 10 px, then lifted. */
    protected void stroke(float... xy) {
        long downTime = SystemClock.uptimeMillis();
        touch(downTime, MotionEvent.ACTION_DOWN, xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2) {
            float x0 = xy[i - 2];
            float y0 = xy[i - 1];
            int steps = Math.max(1, (int) Math.ceil(Math.hypot(xy[i] - x0, xy[i + 1] - y0) / 10));
            for (int step = 1; step <= steps; step++) {
                touch(downTime, MotionEvent.ACTION_MOVE, x0 + (xy[i] - x0) * step / steps,
                        y0 + (xy[i + 1] - y0) * step / steps);
            }
        }
        touch(downTime, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
    }

    protected void touch(long downTime, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        top().dispatchTouchEvent(event);
        event.recycle();
        later(8);
    }

    /** Draws the screen on top as the display does, into a bitmap that is returned. */
    protected Bitmap frame() {
        View decor = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        idle();
        follow();
        return bitmap;
    }

    /** Runs the main looper and follows the screens until the condition holds (workers post). */
    protected void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(30);
            later(100);
            follow();
        }
    }

    /** The result the item lists show for a key: 1 pass, 2 fail, 0 none. */
    protected int result(String key) {
        return app.getSharedPreferences(AppFeature.EM_TEST_RESULT_FILE_NAME, 0).getInt(key, 0);
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
