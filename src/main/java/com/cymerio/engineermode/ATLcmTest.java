/*
 * Runs a display test in which an intent extra names a color or pattern and a full-screen
 * BackLightTestDialog shows it. Each onResume forces the navigation-gesture setting on, then
 * process() reads the extra, shows or reuses the dialog and posts a message that MyHandler turns
 * into a solid color, a gray level or a generated bitmap. Showing black also starts a timer thread
 * that finishes the activity after about three minutes, and a numeric color can also light the
 * button LEDs. onDestroy restores the gesture setting and the status bar, and frees the bitmap and
 * the dialog.
 */
package com.cymerio.engineermode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.Display;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.cymerio.engineermode.socketcommand.BackLightTestDialog;
import com.cymerio.engineermode.utils.LogUtil;

import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ATLcmTest extends Activity {

    /**
     * Set in onCreate and cleared in onDestroy; the timer in mRunnable keeps looping only while
     * this is non-null, so clearing it ends the timer.
     */
    public static ATLcmTest mInstance;

    /**
     * Starts as an unstarted Thread, which reports isAlive() false, so the first black message can
     * start the timer without a null check.
     */
    private Thread testThread;
    /**
     * Seconds counted by mRunnable on its own thread; MyHandler resets it to 0 on each black
     * message, which restarts the countdown.
     */
    private long startTime;

    //hide statusbar var
    public static final int DISABLE_NONE = 0x00000000;
    /**
     * ORed together in onWindowFocusChanged to give 0x01210000, which blocks expanding the status
     * bar and the home and recent keys; DISABLE_NONE lifts every block.
     */
    public static final int DISABLE_EXPAND = 0x00010000;
    public static final int DISABLE_HOME = 0x00200000;
    public static final int DISABLE_RECENT = 0x01000000;
    private BackLightTestDialog mBackLightTestDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d(TAG, "onCreate...");
        mInstance = ATLcmTest.this;

        // When the button-light test screen is still open, its result is reported and its
        // reference cleared, and isNeedLight makes a later numeric color also switch the button
        // LEDs on.
        if (ButtonLightTestScreen.mInstance != null) {
            EngineerTestBase.returnResult(ButtonLightTestScreen.mInstance, true, false);
            ButtonLightTestScreen.mInstance = null;
            isNeedLight = true;
        }

        LinearLayout lyout = new LinearLayout(this);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        lyout.setLayoutParams(lp);
        setContentView(lyout);

        mHandler = new MyHandler();
        // The handler is created on the main thread, so its messages run there after process()
        // returns.
        testThread = new Thread();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogUtil.d(TAG, "onNewIntent...");
        // Replacing the stored intent lets the onResume that follows a relaunch read the new
        // lcm_color extra instead of the old one.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.d(TAG, "Resume");
        // Runs on every resume; closeGestrue saves the user's original value only once, so later
        // resumes do not overwrite it with the forced value.
        closeGestrue();
        process();
    }

    /**
     * Finishes the activity when the intent, its extras or the lcm_color value is missing or
     * empty; otherwise the dialog exists before any color message is handled.
     */
    private void process() {
        Intent mIntent = getIntent();
        if (mIntent == null) {
            LogUtil.d(TAG, "process...error for intent is null");
            finish();
            return;
        }

        Bundle extras = mIntent.getExtras();
        if (extras == null) {
            LogUtil.e(TAG, "process...intent.getExtras()==null");
            finish();
            return;
        }

        String color = extras.getString(LCM_COLOR);
        if (color == null || color.length() == 0) {
            LogUtil.d(TAG, "process...color is null");
            finish();
            return;
        }

        LogUtil.e(TAG, "process...color=" + color);
        showTopDialog();
        setMessage(color);
    }

    /**
     * Matches exact strings such as "GYS" and "AC"; an unmatched non-numeric string posts nothing,
     * so the dialog keeps its current background.
     */
    private void setMessage(String color) {
        if (color.equals("R")) {
            mHandler.sendEmptyMessage(RED_ID);
        } else if (color.equals("G")) {
            mHandler.sendEmptyMessage(GREEN_ID);
        } else if (color.equals("B")) {
            mHandler.sendEmptyMessage(BLUE_ID);
        } else if (color.equals("H")) {
            mHandler.sendEmptyMessage(BLACK_ID);
        } else if (color.equals("W")) {
            mHandler.sendEmptyMessage(WHITE_ID);
        } else if (color.equals("GY")) {
            mHandler.sendEmptyMessage(GY_ID);
        } else if (color.equals("GYS")) {
            mHandler.sendEmptyMessage(GYS_ID);
        } else if (color.equals("AC")) {
            mHandler.sendEmptyMessage(AC_ID);
        } else if (isNumeric(color)) {
            // Example: "128" sets arg1 to 128, which MyHandler turns into the gray 0xFF808080.
            Message msg = new Message();
            msg.what = USER_DEFINED_ID;
            msg.arg1 = Integer.parseInt(color);
            mHandler.sendMessage(msg);
            // isNeedLight is set only in onCreate and cleared by the runnable, so the LEDs are
            // switched on at most once per activity instance.
            if (isNeedLight) {
                new Thread(buttonLightOnRunnable).start();
            }
        }
    }

    private boolean isNumeric(String str) {
        if (str == null || str.isEmpty()) {
            return false;
        }

        // "[0-9]*" would also match an empty string, which is why the empty check above returns
        // false first.
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(str);
        if (!isNum.matches()) {
            return false;
        }

        return true;
    }

    // called when window focus changes
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on every focus change, so the block is applied again whenever the window regains
        // focus.
        disableStatusBar(DISABLE_NONE | DISABLE_EXPAND | DISABLE_HOME | DISABLE_RECENT);
    }

    public void disableStatusBar(int opt) {
        try {
            // StatusBarManager.disable is reached through reflection on the "statusbar" service;
            // any failure, such as a missing method or a refused permission, is only logged.
            Object service = getSystemService("statusbar");
            Class<?> cls = Class.forName("android.app.StatusBarManager");
            Method m = cls.getMethod("disable", int.class);
            m.invoke(service, new Object[] {opt});
        } catch (Exception e) {
            LogUtil.e(TAG, "error:", e);
        }
    }

    private final String TAG = "ATLcmTest";

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.d(TAG, "onPause()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "onDestroy()");
        // Restoring the gesture setting and clearing mInstance here lets the timer thread stop
        // after its current one-second sleep.
        restoreGestrue();
        mInstance = null;
        if (mbitmap != null) {
            mbitmap.recycle();
            mbitmap = null;
        }

        closeTopDialog();
        // Passing DISABLE_NONE lifts the status-bar block set in onWindowFocusChanged.
        disableStatusBar(DISABLE_NONE);
    }

    private Bitmap mbitmap = null;

    /**
     * A color of 0 builds the four gray columns and any other value builds the eight-color grid;
     * the previous bitmap is recycled before the new one replaces it as the dialog background.
     */
    private void setLayoutBackground(int color) {
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        LogUtil.d(TAG, "width: " + width + ", height: " + height);
        int[] argbsColor;
        if (color == 0) {
            argbsColor = getGYSColors(width, height);
        } else {
            argbsColor = getACColors(width, height);
        }
        try {
            if (mbitmap != null) {
                mbitmap.recycle();
                mbitmap = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        mbitmap = Bitmap.createBitmap(argbsColor, width, height, Bitmap.Config.ARGB_8888);
        BitmapDrawable bd = new BitmapDrawable(mbitmap);
        mBackLightTestDialog.setBackground(bd);
    }

    /**
     * Splits the screen into four horizontal bands, each with a left-half and a right-half color,
     * so all eight colors are used.
     */
    private int[] getACColors(int width, int height) {
        final int[] AC = new int[]{
                0xFF0000FF,//BLUE
                0xFFFFFF00,//YELLOW
                0xFF00FF00,//GREEN
                0xFFFF00FF,//PINK
                0xFFFF0000,//RED
                0xFF00FFFF,//TEAL
                0xFFFFFFFF,//WHITE
                0xFF000000 //BLACK
        };
        int[] pixels = new int[width * height];
        LogUtil.d(TAG, "width:" + width + ", height:" + height);
        // The +1 keeps the band count at four: with a height of 2400 the bands are 601 rows, so k
        // is 0, 2, 4 and 6 at rows 0, 601, 1202 and 1803, and AC[k + 1] reaches index 7 at most.
        int pixels_vertical = (height / 4) + 1;
        int k = -2;
        for (int y = 0; y < height; ++y) {
            if (y % pixels_vertical == 0) {
                k += 2;
            }
            for (int x = 0; x < width; ++x) {
                // With a width of 1080, columns 0 to 539 take AC[k] and columns 540 to 1079 take
                // AC[k + 1].
                if (x < width / 2) {
                    pixels[y * width + x] = AC[k];
                } else {
                    pixels[y * width + x] = AC[k + 1];
                }
            }
        }
        return pixels;
    }

    /**
     * Fills the screen with four vertical gray columns, from darkest at the left to lightest at
     * the right.
     */
    private int[] getGYSColors(int width, int height) {
        final int[] GYS = new int[]{
                0xFF323232,//BLACK
                0xFF646464,//DARK GRAY
                0xFF969696,//LIGHT GRAY
                0xFFC8C8C8 //WHITE
        };
        int[] pixels = new int[width * height];
        LogUtil.d(TAG, "width:" + width + ", height:" + height);
        // With a width of 1080 the columns are 271 pixels wide, so k becomes 0, 1, 2 and 3 at x =
        // 0, 271, 542 and 813, and the +1 keeps k below 4.
        int pixels_width = (width / GYS.length) + 1;
        int k = -1;
        for (int x = 0; x < width; ++x) {
            if (x % pixels_width == 0) {
                k += 1;
            }
            for (int y = 0; y < height; ++y) {
                pixels[y * width + x] = GYS[k];
            }
        }
        return pixels;
    }

    private void showTopDialog() {
        try {
            LogUtil.d(TAG, "showTopDialog");
            // An existing dialog is shown again if it is hidden and is never rebuilt, so its
            // background persists between resumes.
            if (mBackLightTestDialog != null) {
                LogUtil.d(TAG, "already exist!");
                if (!mBackLightTestDialog.isShowing()) {
                    mBackLightTestDialog.show();
                    LogUtil.d(TAG, "already exist but not show!");
                }
                return;
            }
            mBackLightTestDialog = new BackLightTestDialog(this, 2010);
            mBackLightTestDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Copies the activity window's attributes with short-edges cutout mode into the
            // dialog, so the test colors can extend into the display cutout area.
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            mBackLightTestDialog.getWindow().setAttributes(lp);
            mBackLightTestDialog.setCancelable(true);
            mBackLightTestDialog
                    .setLcmKeyEventListener(new BackLightTestDialog.LcmKeyEventListener() {
                        @Override
                        public boolean onKeyDown(int keyCode, KeyEvent event) {
                            boolean ret = false;
                            // Back finishes the activity but returns false, so the event is not
                            // consumed; the headset hook key returns true, which consumes it.
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                ATLcmTest.this.finish();
                                ret = false;
                            } else if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
                                LogUtil.d(TAG, "Do not launch bbkmusic");
                                ret = true;
                            }
                            return ret;
                        }
                    });
            mBackLightTestDialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
            LogUtil.d(TAG, "exception for showTopDialog");
        }
    }

    /**
     * Dismisses the dialog and clears the field, so a later showTopDialog builds a new one.
     */
    private void closeTopDialog() {
        try {
            if (mBackLightTestDialog != null) {
                LogUtil.d(TAG, "closeTopDialog");
                mBackLightTestDialog.dismiss();
                mBackLightTestDialog = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private MyHandler mHandler;

    /**
     * Ticks once per second; after more than 180 ticks it resets the count and finishes the
     * activity.
     */
    Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            while (mInstance != null) {
                try {
                    Thread.sleep(1000);
                    startTime++;
                    LogUtil.d(TAG, "startTime: " + startTime);
                    if (startTime > 180) {
                        startTime = 0;
                        finish();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Message codes that setMessage picks from the lcm_color extra and MyHandler switches on.
     */
    private final int RED_ID = 0;
    private final int GREEN_ID = 1;
    private final int BLUE_ID = 2;
    private final int BLACK_ID = 3;
    private final int WHITE_ID = 4;
    private final int GY_ID = 5;
    private final int GYS_ID = 6;
    private final int AC_ID = 7;
    private final int USER_DEFINED_ID = 8;
    private final String LCM_COLOR = "lcm_color";


    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Does nothing when showTopDialog failed and left the dialog null.
            if (mBackLightTestDialog == null) {
                LogUtil.d(TAG, "error: mBackLightTestDialog is null");
                return;
            }
            switch (msg.what) {
                case RED_ID:
                    mBackLightTestDialog.setBackgroundColor(0xffff0000);
                    break;
                case GREEN_ID:
                    mBackLightTestDialog.setBackgroundColor(0xff00ff00);
                    break;
                case BLUE_ID:
                    mBackLightTestDialog.setBackgroundColor(0xff0000ff);
                    break;
                case BLACK_ID:
                    mBackLightTestDialog.setBackgroundColor(0xff000000);
                    // Every black message restarts the count, but a new timer thread starts only
                    // if none is running.
                    startTime = 0;
                    if (!testThread.isAlive()) {
                        testThread = new Thread(mRunnable);
                        testThread.start();
                        LogUtil.d(TAG, "testThread: " + testThread.toString());
                    }
                    break;
                case WHITE_ID:
                    mBackLightTestDialog.setBackgroundColor(0xffffffff);
                    break;
                case GY_ID:
                    mBackLightTestDialog.setBackgroundColor(0xffb9b9b9);
                    break;
                case GYS_ID:
                    setLayoutBackground(0);
                    break;
                case AC_ID:
                    setLayoutBackground(1);
                    break;
                case USER_DEFINED_ID:
                    // arg1 is copied into the red, green and blue bytes; for values from 0 to 255
                    // this gives a gray of that level.
                    int color = 0xff000000 | (msg.arg1 << 16) | (msg.arg1 << 8) | msg.arg1;
                    mBackLightTestDialog.setBackgroundColor(color);
                    break;
                default:
                    break;
            }
        }
    }

    private boolean isNeedLight = false;
    /**
     * Sleeps 300 ms before writing full brightness to the button LED nodes: two nodes when
     * AppFeature reports the matching platform string, one shared node otherwise.
     */
    private Runnable buttonLightOnRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (AppFeature.getPlatform().equals("SDM660")) {
                AppFeature.sendMessage("executeCmd echo 255 > /sys/class/leds/button_light_l/brightness");
                AppFeature.sendMessage("executeCmd echo 255 > /sys/class/leds/button_light_r/brightness");
            } else {
                AppFeature.sendMessage("executeCmd echo 255 > /sys/class/leds/button-backlight/brightness");
            }
            isNeedLight = false;
        }
    };

    /**
     * Holds the gesture setting read before it was forced on; -1 means the setting was absent.
     */
    private int mDefaultGesture = 1;
    /**
     * Guards the save in closeGestrue so that only the first read, made before any write, is kept.
     */
    private boolean mGestureSaved = false;
    private final String NAVIGATION_GESTURE = "navigation_gesture_on";
    private final int NAVIGATION_GESTURE_NULL = -1;
    private final int NAVIGATION_GESTURE_OFF = 0;
    private final int NAVIGATION_GESTURE_ON = 1;
    private final int NAVIGATION_GESTURE_TEMP_ON = 2;
    public final int NAVIGATION_GESTURE_ON_HOME_INDICATOR = 3;

    private void closeGestrue() {
        try {
            if (!mGestureSaved) {
                mDefaultGesture = Settings.Secure.getInt(getContentResolver(), NAVIGATION_GESTURE, NAVIGATION_GESTURE_NULL);
                mGestureSaved = true;
            }
            LogUtil.d(TAG, "mDefaultGesture:" + mDefaultGesture);
            // Forces the gesture setting to on while the test runs; errors such as a refused write
            // are only printed.
            Settings.Secure.putInt(getContentResolver(), NAVIGATION_GESTURE,
                    NAVIGATION_GESTURE_ON);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void restoreGestrue() {
        try {
            // When the setting was absent, nothing is written back, so the forced value stays.
            if (mDefaultGesture != NAVIGATION_GESTURE_NULL) {
                LogUtil.d(TAG, "restoreGestrue(): mDefaultGesture = " + mDefaultGesture);
                Settings.Secure.putInt(getContentResolver(), NAVIGATION_GESTURE, mDefaultGesture);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
