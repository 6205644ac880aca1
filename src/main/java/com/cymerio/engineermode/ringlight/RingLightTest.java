/*
 * Activity that exercises a ring light made of two LED controllers and the panel backlight,
 * showing the same color on a RingView. An intent's mmi_index picks a row of the color tables and
 * a screen brightness, and mmi_color picks the color. refreshView turns that choice into a message
 * for MyHandler, which repaints the view and starts a RingLightRunnable thread that writes the
 * brightness and effect code to sysfs. Without mmi_color, the volume keys step through white, red,
 * green and blue on two rows, and mTestAll records which have been shown. onDestroy restores the
 * saved brightness and switches the LEDs off.
 */
package com.cymerio.engineermode.ringlight;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.FileUtil;
import com.cymerio.engineermode.utils.LogUtil;

public class RingLightTest extends Activity {

    private final String TAG = "RingLightTest";

    /**
     * Each controller gets an effect code, then a write of "1" to its cfg node; startLed and
     * offLed keep that order.
     */
    private static String LED_A_EFFECT_DEV = "/sys/class/leds/aw22xxx_led_a/effect";
    private static String LED_B_EFFECT_DEV = "/sys/class/leds/aw22xxx_led_b/effect";
    private static String LED_A_CFG_DEV = "/sys/class/leds/aw22xxx_led_a/cfg";
    private static String LED_B_CFG_DEV = "/sys/class/leds/aw22xxx_led_b/cfg";

    /**
     * Read once in onCreate to save the current level, and written back in onDestroy.
     */
    private static String SCREEN_BRIGHTNESS = "/sys/class/backlight/panel1-backlight/brightness";

    /**
     * Negative so it never collides with the color ids 0 to 4 that share the message what field.
     */
    private final int MSG_FINISH = -1;

    private final int RED_ID = 0;
    private final int GREEN_ID = 1;
    private final int BLUE_ID = 2;
    private final int WHITE_ID = 3;
    private final int MANUAL_COLOR_TOTAL = 3;

    private final int MULTI_RGBH_ID = 4;
    /**
     * True while the manual test walks the high-brightness row; it selects which half of mTestAll
     * a shown color sets and is flipped by switchKeyState.
     */
    private boolean mIsCurrentHigh = true;
    /**
     * Row of LIGHT_COLOR and VIEW_COLOR in use, set by selectedLight from mmi_index (default 1).
     */
    private int mColorIndex = 1;
    // rows 0-3: white, red, green, blue effect; rows 4-7: multi-color effect
    private final int[][] LIGHT_COLOR = {
            {0x1E, 0x1D, 0x1C, 0x1B},
            {0x16, 0x15, 0x14, 0x13},
            {0x1A, 0x19, 0x18, 0x17},
            {0x12, 0x11, 0x10, 0x0F},
            {0x31},
            {0x2F},
            {0x32},
            {0x30}
    };

    // per row: white, red, green, blue
    private final int[][] VIEW_COLOR = {
            {
                    0xFFFFFFFF,
                    0xFFFF0000,
                    0xFF00FF00,
                    0xFF0000FF
            },
            {
                    0xFFFFFFFF,
                    0xFFFF0F00,
                    0xFF00F33E,
                    0xFF0049FF
            },
            {
                    0xFFFFFFFF,
                    0xFFFF0000,
                    0xFF00FF00,
                    0xFF0000FF
            },
            {
                    0xFFFFFFFF,
                    0xFFFF0F00,
                    0xFF00F33E,
                    0xFF0049FF
            },
            {
                    0xFFFFFFFF,
                    0xFFFF0000,
                    0xFF00FF00,
                    0xFF0000FF
            },
            {
                    0xFFFFFFFF,
                    0xFFFF0F00,
                    0xFF00F33E,
                    0xFF0049FF
            },
            {
                    0xFFFFFFFF,
                    0xFFFF0000,
                    0xFF00FF00,
                    0xFF0000FF
            },
            {
                    0xFFFFFFFF,
                    0xFFFF0F00,
                    0xFF00F33E,
                    0xFF0049FF
            }
    };

    private TextView mTextTips;

    private RingView mRingView;

    private RadioGroup mRadioGroup = null;
    private RadioButton mRadioButton0;
    private RadioButton mRadioButton1;
    private RadioButton mRadioButton2;
    private RadioButton mRadioButton3;

    /**
     * Color column 0 to 3 sent as the handler message; moved by the volume keys.
     */
    private int mCurrentColorId = RED_ID;
    /**
     * Bit mask of colors shown: 0x01 red, 0x02 green, 0x04 blue and 0x08 white on the high row,
     * the same shifted by four on the low row; 0xFF, all eight, lets the next volume key finish.
     */
    private int mTestAll = 0;
    private String mDefaultBrightness;

    /**
     * Set by the first instance that reaches startTest and cleared in onDestroy.
     */
    public static RingLightTest sInstance = null;
    private MyHandler mHandler;
    private boolean mIsMMITest = false;
    private final int VIEW_BRIGHTNESS_HIGH = 0x55;  //85
    private final int VIEW_BRIGHTNESS_LOW = 0x1C;   //28
    /**
     * Written to the backlight node as a decimal string each time a color starts, e.g. 0x55
     * becomes "85".
     */
    private int mViewBrightness = VIEW_BRIGHTNESS_HIGH;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ringlight_test);
        LogUtil.d(TAG, "onCreate");
        getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        mTextTips = (TextView) findViewById(R.id.id_text);
        mRingView = (RingView) findViewById(R.id.mv_ring);

        mRadioGroup = (RadioGroup) findViewById(R.id.multi_color_group);
        mRadioButton0 = (RadioButton) findViewById(R.id.id_radio0);
        mRadioButton1 = (RadioButton) findViewById(R.id.id_radio1);
        mRadioButton2 = (RadioButton) findViewById(R.id.id_radio2);
        mRadioButton3 = (RadioButton) findViewById(R.id.id_radio3);
        // Buttons 1 and 3 show the active row; they cannot be tapped and change only through
        // switchKeyState.
        mRadioButton1.setClickable(false);
        mRadioButton3.setClickable(false);

        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

            }
        });

        // Saved before any test write so onDestroy can put it back.
        mDefaultBrightness = FileUtil.readFileByLine(SCREEN_BRIGHTNESS);
        mHandler = new MyHandler();
        startTest(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogUtil.d(TAG, "onNewIntent");
        // A repeated launch delivered to this activity applies the new extras the same way
        // onCreate does.
        startTest(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.d(TAG, "onResume()");

    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.d(TAG, "onPause()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs on a new thread like every sysfs write here, restoring mDefaultBrightness and
        // writing effect 0 to both controllers.
        new Thread(new RingLightRunnable(false, 0)).start();
        sInstance = null;
        LogUtil.d(TAG, "onDestroy()");
    }

    private void startTest(Intent intent) {
        LogUtil.d(TAG, "startTest()");
        // Only the first instance registers itself; later calls keep the existing reference.
        if (sInstance == null) {
            sInstance = this;
        }
        int cmdColor = intent.getIntExtra("mmi_index", 1);
        String cmdState = intent.getStringExtra("mmi_color");

        LogUtil.d(TAG, "receive index:" + cmdColor + ", color: " + cmdState);
        selectedLight(cmdColor);
        // No mmi_color means manual mode: keys are handled and the test starts on red. With a
        // color, the tips and radio group are hidden and onKeyDown passes keys on.
        if (null == cmdState) {
            mIsMMITest = false;
            refreshView("R");
        } else {
            mIsMMITest = true;
            mRadioGroup.setVisibility(View.INVISIBLE);
            mTextTips.setVisibility(View.INVISIBLE);
            refreshView(cmdState);
        }
    }

    /**
     * Sets the table row and picks the brightness: rows 0, 1, 4 and 5 get 0x55 (85), rows 2, 3, 6
     * and 7 get 0x1C (28); any other value changes the row but leaves the brightness as it was.
     */
    private void selectedLight(int cmdColor) {
        mColorIndex = cmdColor;
        switch (mColorIndex) {
            case 0:
            case 1:
            case 4:
            case 5:
                mViewBrightness = VIEW_BRIGHTNESS_HIGH;
                break;
            case 2:
            case 3:
            case 6:
            case 7:
                mViewBrightness = VIEW_BRIGHTNESS_LOW;
                break;
            default:

                break;

        }

    }

    /**
     * Writes the same effect code to both controllers, then "1" to B's cfg before A's. Called from
     * RingLightRunnable threads, so the 50 ms sleep stays off the main thread.
     */
    public void startLed(String effect) {
        LogUtil.d(TAG, "startLed mode: " + effect);
        FileUtil.writeToFile(effect, LED_A_EFFECT_DEV);
        FileUtil.writeToFile(effect, LED_B_EFFECT_DEV);

        FileUtil.writeToFile("1", LED_B_CFG_DEV);
        //延时两个灯同步闪烁
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        FileUtil.writeToFile("1", LED_A_CFG_DEV);

    }

    /**
     * Same sequence as startLed, with effect "0".
     */
    private void offLed() {
        FileUtil.writeToFile("0", LED_A_EFFECT_DEV);
        FileUtil.writeToFile("0", LED_B_EFFECT_DEV);

        FileUtil.writeToFile("1", LED_B_CFG_DEV);
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        FileUtil.writeToFile("1", LED_A_CFG_DEV);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LogUtil.d(TAG, "keyCode: " + keyCode + ", mIsMMITest: " + mIsMMITest);
        // Only manual mode consumes keys; Back is swallowed so the test cannot be left that way.
        if (!mIsMMITest) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    return true;
                case KeyEvent.KEYCODE_VOLUME_UP:
                    // Once all eight bits are set, either volume key ends the test instead of
                    // changing color.
                    if (mTestAll == 0xFF) {
                        mHandler.sendEmptyMessage(MSG_FINISH);
                    } else {
                        // Up steps backward; from red (0) it wraps to white (3) and flips to the
                        // other row.
                        mCurrentColorId--;
                        if (mCurrentColorId < 0) {
                            mCurrentColorId = WHITE_ID;
                            switchKeyState();
                        }
                        mHandler.sendEmptyMessage(mCurrentColorId);
                    }
                    return true;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    if (mTestAll == 0xFF) {
                        mHandler.sendEmptyMessage(MSG_FINISH);
                    } else {
                        // Down steps forward. Trace from the default row 1 on red: green, blue and
                        // white set 0x02, 0x04 and 0x08. The next press wraps to red on row 3 at
                        // low brightness and sets 0x10, and after white again mTestAll is 0xFF.
                        mCurrentColorId++;
                        if (mCurrentColorId > WHITE_ID) {
                            mCurrentColorId = 0;
                            switchKeyState();
                        }
                        mHandler.sendEmptyMessage(mCurrentColorId);
                    }
                    return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Toggles between row 1 (high) and row 3 (low), updating both indicator buttons, the
     * brightness and mIsCurrentHigh. It is called at the wrap before the new color's message is
     * sent, so that color already uses the new row and mask half.
     */
    private void switchKeyState() {
        if (mIsCurrentHigh) {
            mRadioButton1.setChecked(false);
            mRadioButton3.setChecked(true);
            selectedLight(3);
            mIsCurrentHigh = false;
        } else {
            mRadioButton1.setChecked(true);
            mRadioButton3.setChecked(false);
            selectedLight(1);
            mIsCurrentHigh = true;
        }
    }

    /**
     * Maps a color letter to its message: "H" is white and "RGBH" is the multi-color ring;
     * anything else only logs.
     */
    public void refreshView(String cmdState) {
        if (cmdState.equals("H")) {
            mHandler.sendEmptyMessage(WHITE_ID);
        } else if (cmdState.equals("R")) {
            mHandler.sendEmptyMessage(RED_ID);
        } else if (cmdState.equals("G")) {
            mHandler.sendEmptyMessage(GREEN_ID);
        } else if (cmdState.equals("B")) {
            mHandler.sendEmptyMessage(BLUE_ID);
        } else if (cmdState.equals("RGBH")) {
            mHandler.sendEmptyMessage(MULTI_RGBH_ID);
        } else {
            LogUtil.d(TAG, "unknown color2");
        }
    }

    /**
     * Created in onCreate with no looper argument, so it handles messages on that thread's looper
     * while LED writes go to separate threads.
     */
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case MSG_FINISH:
                    finish();
                    break;

                case RED_ID:
                    LogUtil.d(TAG, "red light");
                    // Column 1 of both tables is red and mColorIndex picks the row, e.g. row 0
                    // gives view color 0xFFFF0000 and effect 0x1D, written as "1d".
                    mRingView.setRingColor(0, VIEW_COLOR[mColorIndex][1]);
                    new Thread(new RingLightRunnable(true, LIGHT_COLOR[mColorIndex][1])).start();
                    if (mIsCurrentHigh) {
                        mTestAll = mTestAll | 0x01;
                    } else {
                        mTestAll = mTestAll | 0x10;
                    }
                    break;

                case GREEN_ID:
                    LogUtil.d(TAG, "green light");
                    mRingView.setRingColor(0, VIEW_COLOR[mColorIndex][2]);
                    new Thread(new RingLightRunnable(true, LIGHT_COLOR[mColorIndex][2])).start();
                    if (mIsCurrentHigh) {
                        mTestAll = mTestAll | 0x02;
                    } else {
                        mTestAll = mTestAll | 0x20;
                    }
                    break;

                case BLUE_ID:
                    LogUtil.d(TAG, "blue light");
                    mRingView.setRingColor(0, VIEW_COLOR[mColorIndex][3]);
                    new Thread(new RingLightRunnable(true, LIGHT_COLOR[mColorIndex][3])).start();
                    if (mIsCurrentHigh) {
                        mTestAll = mTestAll | 0x04;
                    } else {
                        mTestAll = mTestAll | 0x40;
                    }
                    break;

                case WHITE_ID:
                    LogUtil.d(TAG, "white light");
                    mRingView.setRingColor(0, VIEW_COLOR[mColorIndex][0]);
                    new Thread(new RingLightRunnable(true, LIGHT_COLOR[mColorIndex][0])).start();
                    if (mIsCurrentHigh) {
                        mTestAll = mTestAll | 0x08;
                    } else {
                        mTestAll = mTestAll | 0x80;
                    }
                    break;

                // Rows 4 to 7 of LIGHT_COLOR hold one code, read from column 0, while the view
                // gets the whole VIEW_COLOR row to draw four sectors; the blue bit 0x04 is set
                // whatever the row.
                case MULTI_RGBH_ID:
                    LogUtil.d(TAG, "multi RGBH light");
                    mRingView.setRingMultiColor(1, VIEW_COLOR[mColorIndex]);
                    new Thread(new RingLightRunnable(true, LIGHT_COLOR[mColorIndex][0])).start();
                    mTestAll = mTestAll | 0x04;
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * One-shot worker: started with true, it writes mViewBrightness and the hex effect code;
     * started with false, it restores the saved brightness and turns the LEDs off. It reads
     * mViewBrightness when it runs, not when it is created.
     */
    private class RingLightRunnable implements Runnable {
        private boolean mIsStart = false;
        private int mLightColor = 0;

        public RingLightRunnable(boolean isStart, int lightColor) {
            mLightColor = lightColor;
            mIsStart = isStart;
        }

        @Override
        public void run() {
            if (mIsStart) {
                FileUtil.writeToFile(String.valueOf(mViewBrightness), SCREEN_BRIGHTNESS);
                startLed(Integer.toHexString(mLightColor));
            } else {
                FileUtil.writeToFile(mDefaultBrightness, SCREEN_BRIGHTNESS);
                offLed();
            }
        }
    }
}
