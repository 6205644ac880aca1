/*
 * Runs a ring-light calibration screen. Radio groups pick a brightness level (high or low), a
 * colour channel and a candidate value. Each pick repaints the on-screen ring and, on a worker
 * thread, writes the matching colour, screen brightness and LED current to the sysfs nodes of two
 * LED devices. Confirm stores the chosen value index in mColorChoices and copies its three bytes
 * into the mCaliColor table. Start writes the whole table to both devices' trim_data nodes,
 * triggers trim, reads the result back and reports match or mismatch through MyHandler. The
 * selection fields are shared by the UI callbacks and the worker threads, and MSG_LIGHT_ON reads
 * whatever they hold at the moment it is handled.
 */
package com.cymerio.engineermode.ringlight;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.FileUtil;
import com.cymerio.engineermode.utils.LogUtil;

public class RingLightCalibrate extends Activity {
    private final String TAG = "RingLightCalibrate";
    /**
     * Paths come in A/B pairs, and every routine below writes the same value to both members of a
     * pair: effect, cfg, imax, rgb, trim_data and trim.
     */
    private static String LED_A_EFFECT_DEV = "/sys/class/leds/aw22xxx_led_a/effect";
    private static String LED_B_EFFECT_DEV = "/sys/class/leds/aw22xxx_led_b/effect";
    private static String LED_A_CFG_DEV = "/sys/class/leds/aw22xxx_led_a/cfg";
    private static String LED_B_CFG_DEV = "/sys/class/leds/aw22xxx_led_b/cfg";
    /**
     * Read once in onCreate to get the value restored in onDestroy, and overwritten with
     * VIEW_BRIGHTNESS_HIGH or VIEW_BRIGHTNESS_LOW as a decimal string each time a colour is lit.
     */
    private static String SCREEN_BRIGHTNESS = "/sys/class/backlight/panel1-backlight/brightness";
    /**
     * imax receives mLedBrightness, which is the hex string "7" for the high level or "3" for the
     * low level.
     */
    private static String LED_A_BRIGHTNESS_DEV = "/sys/class/leds/aw22xxx_led_a/imax";
    private static String LED_B_BRIGHTNESS_DEV = "/sys/class/leds/aw22xxx_led_b/imax";
    private static String LED_A_RGB_DEV = "/sys/class/leds/aw22xxx_led_a/rgb";
    private static String LED_B_RGB_DEV = "/sys/class/leds/aw22xxx_led_b/rgb";
    /**
     * trim_data takes one "hexIndex value" write per mCaliColor slot. trim is then written "1" and
     * read back to check that both devices hold the same table.
     */
    private static String LED_A_TRIM_DATA_DEV = "/sys/class/leds/aw22xxx_led_a/trim_data";
    private static String LED_B_TRIM_DATA_DEV = "/sys/class/leds/aw22xxx_led_b/trim_data";
    private static String LED_A_TRIM_DEV = "/sys/class/leds/aw22xxx_led_a/trim";
    private static String LED_B_TRIM_DEV = "/sys/class/leds/aw22xxx_led_b/trim";
    /**
     * mLedLightIndex is the LIGHT_COLOR row: 0 to 3 are high white, red, green and blue, and 4 to
     * 7 are the same colours at low. mLedColorIndex is the column inside that row. It is not reset
     * when the row changes, so it can point past the row's end (for example white 12 followed by
     * red, whose row holds 5). In that case MSG_LIGHT_ON skips lighting.
     */
    private int mLedLightIndex = 0;
    private int mLedColorIndex = 0;

    /**
     * Rows follow the mLedLightIndex order and have lengths 17, 5, 5, 5, 9, 5, 5, 5, so the low
     * level has only nine white values. Each entry is written in hex to the rgb nodes when lit,
     * and on Confirm it is split into three bytes for mCaliColor.
     */
    private final int[][] LIGHT_COLOR = new int[][]{
            {3793718, 4383542, 4121398, 3466038, 3203894, 3800886, 3798326, 3789110, 3784502, 4390710, 4126006, 3461430, 3194678, 4374326, 4116790, 3470646, 3211062},
            {2491648, 2230016, 2033664, 2295552, 2099200},
            {690176, 555523, 558595, 619267, 494851},
            {132416, 133154, 132897, 132893, 132636},
            {3570482, 3635264, 3633728, 3830336, 4026944, 4028480, 4030016, 3833408, 3636800},
            {3803136, 3475200, 3540736, 3802880, 3868416},
            {477442, 616705, 615937, 614913, 614145},
            {66605, 262468, 262466, 262463, 262462}
    };

    /**
     * mViewLightIndex is 0 for high and 1 for low. mViewColorIndex picks white, red, green or blue
     * from VIEW_COLOR for the RingView. Both rows hold the same four colours, so at this point the
     * level changes only the screen brightness, not the ring's colour.
     */
    private int mViewLightIndex = 0;
    private int mViewColorIndex = 0;
    private final int[][] VIEW_COLOR = new int[][]{
            {Color.WHITE, 0xFFFF0F00, 0xFF00F33E, 0xFF0049FF},
            {Color.WHITE, 0xFFFF0F00, 0xFF00F33E, 0xFF0049FF},
    };

    /**
     * Row 0 holds the high level and row 1 the low level. The columns are white, red, green and
     * blue, and each cell is the value index last confirmed for that pair. The cell is read back
     * as [mLedLightIndex / 4][mLedLightIndex % 4], so row 5 maps to [1][1].
     */
    private int[][] mColorChoices = new int[][] {
            {0, 0, 0, 0},
            {0, 0, 0, 0}
    };
    /**
     * Fifty byte strings, written in order to trim_data and joined into the string that the trim
     * read-back must equal. Confirm overwrites only slots 14 to 25 (three per high row 0 to 3) and
     * slots 38 to 49 (three per low row 4 to 7). No other slot changes in this class.
     */
    private String[] mCaliColor = {"0x18","0x06","0xff","0xff","0xff","0xff","0x0f","0x00","0x00","0xf7","0x32","0x00","0x49","0xff","0x3a","0xde","0x3c","0x21","0x08","0x00","0x08","0x80","0x03","0x02","0x07","0x1f","0xff","0xff","0xff","0xff","0x0f","0x00","0x00","0xf7","0x32","0x00","0x49","0xff","0x3a","0x78","0x40","0x38","0x07","0x00","0x09","0x64","0x01","0x04","0x01","0x41"};

    private RingView mRingView;
    private TextView mTextState;
    private Button mButtonStart;
    private Button mButtonConfirm;
    private RadioGroup mRadioGroupHigh;
    /**
     * Each array size must equal the number of buttons bound in onCreate, because those lengths
     * drive the labelling loop and every listener's search.
     */
    private RadioButton[] mRadioButtonHigh = new RadioButton[4];
    private RadioGroup mRadioGroupLow;
    private RadioButton[] mRadioButtonLow = new RadioButton[4];
    private LayoutRadioGroup mRadioGroupWhite;
    private RadioButton[] mRadioButtonWhite = new RadioButton[17];
    private RadioGroup mRadioGroupRed;
    private RadioButton[] mRadioButtonRed = new RadioButton[5];
    private RadioGroup mRadioGroupGreen;
    private RadioButton[] mRadioButtonGreen = new RadioButton[5];
    private RadioGroup mRadioGroupBlue;
    private RadioButton[] mRadioButtonBlue = new RadioButton[5];

    /**
     * MSG_LIGHT_ON is posted from UI callbacks. MSG_CALIBRATE_RESULT comes from the calibration
     * thread and carries a string resource id in arg1 and a text colour in arg2.
     */
    private final int MSG_LIGHT_ON = 0;
    private final int MSG_CALIBRATE_RESULT = 1;
    private String mDefaultBrightness;
    private MyHandler mHandler;
    /**
     * The LED levels go through Integer.toHexString before being written, so 7 becomes "7" and 3
     * becomes "3". The view levels are written as decimal to the screen backlight.
     */
    private final int LED_BRIGHTNESS_HIGH = 7;
    private final int LED_BRIGHTNESS_LOW = 3;
    private final int VIEW_BRIGHTNESS_HIGH = 85;
    private final int VIEW_BRIGHTNESS_LOW = 28;
    /**
     * These start at the high values because high white is checked at startup without any callback
     * running.
     */
    private int mViewBrightness = VIEW_BRIGHTNESS_HIGH;
    private String mLedBrightness = Integer.toHexString(LED_BRIGHTNESS_HIGH);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ringlight_calibrate);
        LogUtil.d(TAG, "onCreate");

        // New flags are ORed onto the current ones so existing bits survive. The layout flags lay
        // content out as if the bars were absent, and sticky immersive keeps them hidden until the
        // user swipes.
        int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
        int newUiOptions = uiOptions;
        newUiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        newUiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        newUiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        newUiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION; // hide navigation
        newUiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        newUiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(newUiOptions);

        mRingView = (RingView) findViewById(R.id.id_mv_ring);
        mTextState = (TextView) findViewById(R.id.id_text_state);
        mButtonStart = (Button) findViewById(R.id.id_btn_start);
        mButtonConfirm = (Button) findViewById(R.id.id_btn_confirm);
        mRadioGroupHigh =  (RadioGroup) findViewById(R.id.id_group_high);
        mRadioButtonHigh[0] = (RadioButton) findViewById(R.id.id_radio_high_white);
        mRadioButtonHigh[1] = (RadioButton) findViewById(R.id.id_radio_high_red);
        mRadioButtonHigh[2] = (RadioButton) findViewById(R.id.id_radio_high_green);
        mRadioButtonHigh[3] = (RadioButton) findViewById(R.id.id_radio_high_blue);
        // Checked before the listeners are attached, so no callback fires here. The index fields'
        // initial zeros already describe high white with value 0.
        mRadioButtonHigh[0].setChecked(true);
        mRadioGroupLow =  (RadioGroup) findViewById(R.id.id_group_low);
        mRadioButtonLow[0] = (RadioButton) findViewById(R.id.id_radio_low_white);
        mRadioButtonLow[1] = (RadioButton) findViewById(R.id.id_radio_low_red);
        mRadioButtonLow[2] = (RadioButton) findViewById(R.id.id_radio_low_green);
        mRadioButtonLow[3] = (RadioButton) findViewById(R.id.id_radio_low_blue);
        mRadioGroupWhite =  (LayoutRadioGroup) findViewById(R.id.id_group_white);
        mRadioButtonWhite[0] = (RadioButton) findViewById(R.id.id_radio_white0);
        mRadioButtonWhite[1] = (RadioButton) findViewById(R.id.id_radio_white1);
        mRadioButtonWhite[2] = (RadioButton) findViewById(R.id.id_radio_white2);
        mRadioButtonWhite[3] = (RadioButton) findViewById(R.id.id_radio_white3);
        mRadioButtonWhite[4] = (RadioButton) findViewById(R.id.id_radio_white4);
        mRadioButtonWhite[5] = (RadioButton) findViewById(R.id.id_radio_white5);
        mRadioButtonWhite[6] = (RadioButton) findViewById(R.id.id_radio_white6);
        mRadioButtonWhite[7] = (RadioButton) findViewById(R.id.id_radio_white7);
        mRadioButtonWhite[8] = (RadioButton) findViewById(R.id.id_radio_white8);
        mRadioButtonWhite[9] = (RadioButton) findViewById(R.id.id_radio_white9);
        mRadioButtonWhite[10] = (RadioButton) findViewById(R.id.id_radio_white10);
        mRadioButtonWhite[11] = (RadioButton) findViewById(R.id.id_radio_white11);
        mRadioButtonWhite[12] = (RadioButton) findViewById(R.id.id_radio_white12);
        mRadioButtonWhite[13] = (RadioButton) findViewById(R.id.id_radio_white13);
        mRadioButtonWhite[14] = (RadioButton) findViewById(R.id.id_radio_white14);
        mRadioButtonWhite[15] = (RadioButton) findViewById(R.id.id_radio_white15);
        mRadioButtonWhite[16] = (RadioButton) findViewById(R.id.id_radio_white16);
        mRadioGroupRed =  (RadioGroup) findViewById(R.id.id_group_red);
        mRadioButtonRed[0] = (RadioButton) findViewById(R.id.id_radio_red0);
        mRadioButtonRed[1] = (RadioButton) findViewById(R.id.id_radio_red1);
        mRadioButtonRed[2] = (RadioButton) findViewById(R.id.id_radio_red2);
        mRadioButtonRed[3] = (RadioButton) findViewById(R.id.id_radio_red3);
        mRadioButtonRed[4] = (RadioButton) findViewById(R.id.id_radio_red4);
        mRadioGroupGreen =  (RadioGroup) findViewById(R.id.id_group_green);
        mRadioButtonGreen[0] = (RadioButton) findViewById(R.id.id_radio_green0);
        mRadioButtonGreen[1] = (RadioButton) findViewById(R.id.id_radio_green1);
        mRadioButtonGreen[2] = (RadioButton) findViewById(R.id.id_radio_green2);
        mRadioButtonGreen[3] = (RadioButton) findViewById(R.id.id_radio_green3);
        mRadioButtonGreen[4] = (RadioButton) findViewById(R.id.id_radio_green4);
        mRadioGroupBlue =  (RadioGroup) findViewById(R.id.id_group_blue);
        mRadioButtonBlue[0] = (RadioButton) findViewById(R.id.id_radio_blue0);
        mRadioButtonBlue[1] = (RadioButton) findViewById(R.id.id_radio_blue1);
        mRadioButtonBlue[2] = (RadioButton) findViewById(R.id.id_radio_blue2);
        mRadioButtonBlue[3] = (RadioButton) findViewById(R.id.id_radio_blue3);
        mRadioButtonBlue[4] = (RadioButton) findViewById(R.id.id_radio_blue4);

        // Loops over the longest group (17 white buttons) and labels the shorter red, green and
        // blue groups only while i is within their length. Each label is the colour string
        // followed by the index, so red reads 0 to 4.
        for (int i = 0; i < mRadioButtonWhite.length; i++) {
            mRadioButtonWhite[i].setText(getString(R.string.ring_light_white_para) + i);
            if (i < mRadioButtonRed.length) {
                mRadioButtonRed[i].setText(getString(R.string.ring_light_red_para) + i);
            }
            if (i < mRadioButtonGreen.length) {
                mRadioButtonGreen[i].setText(getString(R.string.ring_light_green_para) + i);
            }
            if (i < mRadioButtonBlue.length) {
                mRadioButtonBlue[i].setText(getString(R.string.ring_light_blue_para) + i);
            }
        }

        // Listeners are attached only after every button array is filled, because each callback
        // searches those arrays.
        mButtonStart.setOnClickListener(mButtonListener);
        mButtonConfirm.setOnClickListener(mButtonListener);
        mRadioGroupHigh.setOnCheckedChangeListener(mRadioListener);
        mRadioGroupLow.setOnCheckedChangeListener(mRadioListener);
        mRadioGroupWhite.setOnCheckedChangeListener(mLayoutRadioListener);
        mRadioGroupRed.setOnCheckedChangeListener(mRadioListener);
        mRadioGroupGreen.setOnCheckedChangeListener(mRadioListener);
        mRadioGroupBlue.setOnCheckedChangeListener(mRadioListener);

        // Kept so that the RingLightRunnable turning the light off can restore the screen
        // brightness it had before this screen changed it.
        mDefaultBrightness = FileUtil.readFileByLine(SCREEN_BRIGHTNESS);

        // The no-argument Handler binds to the looper of the thread that creates it, here the UI
        // thread. Results posted from worker threads therefore update views on the UI thread. It
        // must exist before startTest posts to it.
        mHandler = new MyHandler();
        startTest(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogUtil.d(TAG, "onNewIntent");
        // A new intent re-lights the current selection in the same way as the first launch.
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
        // The off path restores the saved screen brightness and switches both LED devices off on a
        // new thread, which keeps running after the activity is gone.
        new Thread(new RingLightRunnable(false, 0)).start();
        LogUtil.d(TAG, "onDestroy()");
    }

    private void startTest(Intent intent ) {
        LogUtil.d(TAG, "startTest()");
        // Lighting goes through the handler, so it uses whatever indices are set when the message
        // is handled. At launch these are high white, value 0.
        mHandler.obtainMessage(MSG_LIGHT_ON).sendToTarget();
    }

    private View.OnClickListener mButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                // The button stays unclickable until MSG_CALIBRATE_RESULT arrives. Calibration
                // runs on its own thread because it writes files and sleeps.
                case R.id.id_btn_start:
                    mButtonStart.setText(getString(R.string.ring_light_cali_restart));
                    mButtonStart.setClickable(false);
                    mTextState.setText(getString(R.string.ring_light_cali_tips_calibrating));
                    mTextState.setTextColor(Color.GREEN);
                    new Thread(mCalibrateRunnable).start();
                    break;
                case R.id.id_btn_confirm:
                    // The else-if chain tests the high group first. The level listener clears the
                    // other group whenever one is picked, so at most one of high_checkId and
                    // low_checkId names a button.
                    boolean isChecked = false;
                    int high_checkId = mRadioGroupHigh.getCheckedRadioButtonId();
                    int low_checkId = mRadioGroupLow.getCheckedRadioButtonId();
                    // For the selected level and colour, finds the checked value button, stores
                    // its index in mColorChoices and colours the level label: white for index 0,
                    // green for any other index.
                    if (high_checkId == R.id.id_radio_high_white) {
                        for (int i = 0; i < mRadioButtonWhite.length; i++ ) {
                            if (mRadioButtonWhite[i].isChecked()) {
                                isChecked = true;
                                mColorChoices[0][0] = i;
                                if (i == 0) {
                                    mRadioButtonHigh[0].setTextColor(Color.WHITE);
                                } else {
                                    mRadioButtonHigh[0].setTextColor(Color.GREEN);
                                }
                                break;
                            }
                        }
                    } else if (high_checkId == R.id.id_radio_high_red) {
                        for (int i = 0; i < mRadioButtonRed.length; i++ ) {
                            if (mRadioButtonRed[i].isChecked()) {
                                isChecked = true;
                                mColorChoices[0][1] = i;
                                if (i == 0) {
                                    mRadioButtonHigh[1].setTextColor(Color.WHITE);
                                } else {
                                    mRadioButtonHigh[1].setTextColor(Color.GREEN);
                                }
                                break;
                            }
                        }
                    } else if (high_checkId == R.id.id_radio_high_green) {
                        for (int i = 0; i < mRadioButtonGreen.length; i++ ) {
                            if (mRadioButtonGreen[i].isChecked()) {
                                isChecked = true;
                                mColorChoices[0][2] = i;
                                if (i == 0) {
                                    mRadioButtonHigh[2].setTextColor(Color.WHITE);
                                } else {
                                    mRadioButtonHigh[2].setTextColor(Color.GREEN);
                                }
                                break;
                            }
                        }
                    } else if (high_checkId == R.id.id_radio_high_blue) {
                        for (int i = 0; i < mRadioButtonBlue.length; i++ ) {
                            if (mRadioButtonBlue[i].isChecked()) {
                                isChecked = true;
                                mColorChoices[0][3] = i;
                                if (i == 0) {
                                    mRadioButtonHigh[3].setTextColor(Color.WHITE);
                                } else {
                                    mRadioButtonHigh[3].setTextColor(Color.GREEN);
                                }
                                break;
                            }
                        }
                    } else if (low_checkId == R.id.id_radio_low_white) {
                        for (int i = 0; i < mRadioButtonWhite.length; i++ ) {
                            if (mRadioButtonWhite[i].isChecked() && i < LIGHT_COLOR[4].length) {
                                isChecked = true;
                                mColorChoices[1][0] = i;
                                if (i == 0) {
                                    mRadioButtonLow[0].setTextColor(Color.WHITE);
                                } else {
                                    mRadioButtonLow[0].setTextColor(Color.GREEN);
                                }
                                break;
                            }
                        }
                    } else if (low_checkId == R.id.id_radio_low_red) {
                        for (int i = 0; i < mRadioButtonRed.length; i++ ) {
                            if (mRadioButtonRed[i].isChecked()) {
                                isChecked = true;
                                mColorChoices[1][1] = i;
                                if (i == 0) {
                                    mRadioButtonLow[1].setTextColor(Color.WHITE);
                                } else {
                                    mRadioButtonLow[1].setTextColor(Color.GREEN);
                                }
                                break;
                            }
                        }
                    } else if (low_checkId == R.id.id_radio_low_green) {
                        for (int i = 0; i < mRadioButtonGreen.length; i++ ) {
                            if (mRadioButtonGreen[i].isChecked()) {
                                isChecked = true;
                                mColorChoices[1][2] = i;
                                if (i == 0) {
                                    mRadioButtonLow[2].setTextColor(Color.WHITE);
                                } else {
                                    mRadioButtonLow[2].setTextColor(Color.GREEN);
                                }
                                break;
                            }
                        }
                    } else if (low_checkId == R.id.id_radio_low_blue) {
                        for (int i = 0; i < mRadioButtonBlue.length; i++ ) {
                            if (mRadioButtonBlue[i].isChecked()) {
                                isChecked = true;
                                mColorChoices[1][3] = i;
                                if (i == 0) {
                                    mRadioButtonLow[3].setTextColor(Color.WHITE);
                                } else {
                                    mRadioButtonLow[3].setTextColor(Color.GREEN);
                                }
                                break;
                            }
                        }
                    }

                    // Reached when no level is selected, or when the visible value group has no
                    // checked button (or, for low white, no usable one).
                    if (!isChecked) {
                        Toast.makeText(RingLightCalibrate.this, getString(R.string.ring_light_choose_match_parameter), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The slot bytes come from mLedLightIndex and the value index just confirmed
                    // in mColorChoices, which is also lit.
                    mLedColorIndex = mColorChoices[mLedLightIndex / 4][mLedLightIndex % 4];
                    // Re-lights the LEDs so they show the value that was just confirmed.
                    mHandler.obtainMessage(MSG_LIGHT_ON).sendToTarget();
                    // "%06x" pads the colour to six hex digits, which are cut into three
                    // "0x"-prefixed bytes, so 0x123456 gives "0x12", "0x34", "0x56". High rows
                    // start at row*3+14: row 0 fills 14 to 16 and row 3 fills 23 to 25.
                    if (mLedLightIndex < 4) {
                        mCaliColor[mLedLightIndex*3+14] = "0x"+String.format("%06x", LIGHT_COLOR[mLedLightIndex][mLedColorIndex]).substring(0, 2);
                        mCaliColor[mLedLightIndex*3+15] = "0x"+String.format("%06x", LIGHT_COLOR[mLedLightIndex][mLedColorIndex]).substring(2, 4);
                        mCaliColor[mLedLightIndex*3+16] = "0x"+String.format("%06x", LIGHT_COLOR[mLedLightIndex][mLedColorIndex]).substring(4, 6);
                        LogUtil.d(TAG,"mCaliColor[mLedLightIndex * 3 + 14]： " +mCaliColor[mLedLightIndex*3+14]);
                        LogUtil.d(TAG,"mCaliColor[mLedLightIndex * 3 + 15]： " +mCaliColor[mLedLightIndex*3+15]);
                        LogUtil.d(TAG,"mCaliColor[mLedLightIndex * 3 + 16]： " +mCaliColor[mLedLightIndex*3+16]);
                    } else {
                        mCaliColor[mLedLightIndex*3+26] = "0x"+String.format("%06x", LIGHT_COLOR[mLedLightIndex][mLedColorIndex]).substring(0, 2);
                        mCaliColor[mLedLightIndex*3+27] = "0x"+String.format("%06x", LIGHT_COLOR[mLedLightIndex][mLedColorIndex]).substring(2, 4);
                        mCaliColor[mLedLightIndex*3+28] = "0x"+String.format("%06x", LIGHT_COLOR[mLedLightIndex][mLedColorIndex]).substring(4, 6);
                        LogUtil.d(TAG,"mCaliColor[mLedLightIndex * 3 + 26]： " +mCaliColor[mLedLightIndex*3+26]);
                        LogUtil.d(TAG,"mCaliColor[mLedLightIndex * 3 + 27]： " +mCaliColor[mLedLightIndex*3+27]);
                        LogUtil.d(TAG,"mCaliColor[mLedLightIndex * 3 + 28]： " +mCaliColor[mLedLightIndex*3+28]);

                    }
                    break;
            }
        }
    };

    /**
     * Handles the two level groups, which pick the LIGHT_COLOR row, and the red, green and blue
     * value groups, which pick the column.
     */
    private RadioGroup.OnCheckedChangeListener mRadioListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (group.getId()) {
                case R.id.id_group_high:
                    // The brightness fields are set before the button is checked, so they change
                    // even when the callback ends without lighting.
                    mLedBrightness = Integer.toHexString(LED_BRIGHTNESS_HIGH);
                    // The listener is detached while the other group is cleared. Otherwise
                    // clearCheck would run the low case with id -1, set the low brightness values,
                    // hit the unknown-id break and leave the high level wrong. The listener is
                    // reattached as this.
                    mRadioGroupLow.setOnCheckedChangeListener(null);
                    mRadioGroupLow.clearCheck();
                    mRadioGroupLow.setOnCheckedChangeListener(this);
                    mViewBrightness = VIEW_BRIGHTNESS_HIGH;
                    // Each colour sets the view indices and the LED row and shows only the
                    // matching value group, leaving the others invisible but in place.
                    if (checkedId == R.id.id_radio_high_white) {
						mViewLightIndex = 0;
						mViewColorIndex = 0;
						mLedLightIndex = 0;
						mRadioGroupWhite.setVisibility(View.VISIBLE);
						mRadioGroupRed.setVisibility(View.INVISIBLE);
						mRadioGroupGreen.setVisibility(View.INVISIBLE);
						mRadioGroupBlue.setVisibility(View.INVISIBLE);
					} else if (checkedId == R.id.id_radio_high_red) {
						mViewLightIndex = 0;
						mViewColorIndex = 1;
						mLedLightIndex = 1;
						mRadioGroupWhite.setVisibility(View.INVISIBLE);
						mRadioGroupRed.setVisibility(View.VISIBLE);
						mRadioGroupGreen.setVisibility(View.INVISIBLE);
						mRadioGroupBlue.setVisibility(View.INVISIBLE);
					} else if (checkedId == R.id.id_radio_high_green) {
						mViewLightIndex = 0;
						mViewColorIndex = 2;
						mLedLightIndex = 2;
						mRadioGroupWhite.setVisibility(View.INVISIBLE);
						mRadioGroupRed.setVisibility(View.INVISIBLE);
						mRadioGroupGreen.setVisibility(View.VISIBLE);
						mRadioGroupBlue.setVisibility(View.INVISIBLE);
					} else if (checkedId == R.id.id_radio_high_blue) {
						mViewLightIndex = 0;
						mViewColorIndex = 3;
						mLedLightIndex = 3;
						mRadioGroupWhite.setVisibility(View.INVISIBLE);
						mRadioGroupRed.setVisibility(View.INVISIBLE);
						mRadioGroupGreen.setVisibility(View.INVISIBLE);
						mRadioGroupBlue.setVisibility(View.VISIBLE);
					} else {
						// The break leaves the switch, so nothing is lit for an unknown id.
						LogUtil.d(TAG, "unknown high checkedId: " + checkedId);
						break;
					}
                    LogUtil.d(TAG, "checked1 high mViewLightIndex: "+mViewLightIndex+", mViewColorIndex: "+mViewColorIndex+", mLedLightIndex: "+mLedLightIndex);
                    mHandler.obtainMessage(MSG_LIGHT_ON).sendToTarget();
                    break;
                case R.id.id_group_low:
                    // Mirrors the high case: the high group is cleared with its listener detached,
                    // the view row is 1 and the LED rows are 4 to 7.
                    mLedBrightness = Integer.toHexString(LED_BRIGHTNESS_LOW);
                    mRadioGroupHigh.setOnCheckedChangeListener(null);
                    mRadioGroupHigh.clearCheck();
                    mRadioGroupHigh.setOnCheckedChangeListener(this);
                    mViewBrightness = VIEW_BRIGHTNESS_LOW;
                    if (checkedId == R.id.id_radio_low_white) {
						mViewLightIndex = 1;
						mViewColorIndex = 0;
						mLedLightIndex = 4;
						mRadioGroupWhite.setVisibility(View.VISIBLE);
						mRadioGroupRed.setVisibility(View.INVISIBLE);
						mRadioGroupGreen.setVisibility(View.INVISIBLE);
						mRadioGroupBlue.setVisibility(View.INVISIBLE);
					} else if (checkedId == R.id.id_radio_low_red) {
						mViewLightIndex = 1;
						mViewColorIndex = 1;
						mLedLightIndex = 5;
						mRadioGroupWhite.setVisibility(View.INVISIBLE);
						mRadioGroupRed.setVisibility(View.VISIBLE);
						mRadioGroupGreen.setVisibility(View.INVISIBLE);
						mRadioGroupBlue.setVisibility(View.INVISIBLE);
					} else if (checkedId == R.id.id_radio_low_green) {
						mViewLightIndex = 1;
						mViewColorIndex = 2;
						mLedLightIndex = 6;
						mRadioGroupWhite.setVisibility(View.INVISIBLE);
						mRadioGroupRed.setVisibility(View.INVISIBLE);
						mRadioGroupGreen.setVisibility(View.VISIBLE);
						mRadioGroupBlue.setVisibility(View.INVISIBLE);
					} else if (checkedId == R.id.id_radio_low_blue) {
						mViewLightIndex = 1;
						mViewColorIndex = 3;
						mLedLightIndex = 7;
						mRadioGroupWhite.setVisibility(View.INVISIBLE);
						mRadioGroupRed.setVisibility(View.INVISIBLE);
						mRadioGroupGreen.setVisibility(View.INVISIBLE);
						mRadioGroupBlue.setVisibility(View.VISIBLE);
					} else {
						LogUtil.d(TAG, "unknown low checkedId: " + checkedId);
						break;
					}
                    LogUtil.d(TAG, "checked1 low mViewLightIndex: "+mViewLightIndex+", mViewColorIndex: "+mViewColorIndex+", mLedLightIndex: "+mLedLightIndex);
                    mHandler.obtainMessage(MSG_LIGHT_ON).sendToTarget();
                    break;
                // mLedColorIndex changes on every pick, but lighting happens only while red is the
                // selected colour at either level. After red 2 is picked under the green level,
                // the next green event lights green column 2.
                case R.id.id_group_red:
                {
                    boolean isRedChecked = false;
                    if (R.id.id_radio_high_red == mRadioGroupHigh.getCheckedRadioButtonId() || R.id.id_radio_low_red == mRadioGroupLow.getCheckedRadioButtonId()) {
                        isRedChecked = true;
                    }
                    // An id of -1, or any id not in the array, matches no button and leaves
                    // mLedColorIndex unchanged.
                    for (int i = 0; i < mRadioButtonRed.length; i++) {
                        if (checkedId == mRadioButtonRed[i].getId()) {
                            mLedColorIndex = i;
                            LogUtil.d(TAG, "checked2 red mLedColorIndex: " + mLedColorIndex);
                            if (isRedChecked) {
                                mHandler.obtainMessage(MSG_LIGHT_ON).sendToTarget();
                            }
                            break;
                        }
                    }
                    break;
                }
                case R.id.id_group_green:
                {
                    boolean isGreenChecked = false;
                    if (R.id.id_radio_high_green == mRadioGroupHigh.getCheckedRadioButtonId() || R.id.id_radio_low_green == mRadioGroupLow.getCheckedRadioButtonId()) {
                        isGreenChecked = true;
                    }
                    for (int i = 0; i < mRadioButtonGreen.length; i++) {
                        if (checkedId == mRadioButtonGreen[i].getId()) {
                            mLedColorIndex = i;
                            LogUtil.d(TAG, "checked2 green mLedColorIndex: " + mLedColorIndex);
                            if (isGreenChecked) {
                                mHandler.obtainMessage(MSG_LIGHT_ON).sendToTarget();
                            }
                            break;
                        }
                    }
                    break;
                }
                case R.id.id_group_blue:
                {
                    boolean isBlueChecked = false;
                    if (R.id.id_radio_high_blue == mRadioGroupHigh.getCheckedRadioButtonId() || R.id.id_radio_low_blue == mRadioGroupLow.getCheckedRadioButtonId()) {
                        isBlueChecked = true;
                    }
                    for (int i = 0; i < mRadioButtonBlue.length; i++) {
                        if (checkedId == mRadioButtonBlue[i].getId()) {
                            mLedColorIndex = i;
                            LogUtil.d(TAG, "checked2 blue mLedColorIndex: " + mLedColorIndex);
                            if (isBlueChecked) {
                                mHandler.obtainMessage(MSG_LIGHT_ON).sendToTarget();
                            }
                            break;
                        }
                    }
                    break;
                }
            }
        }
    };

    /**
     * The white group is a LayoutRadioGroup with its own listener type, but it follows the red,
     * green and blue logic, with indices 0 to 16.
     */
    private LayoutRadioGroup.OnCheckedChangeListener mLayoutRadioListener = new LayoutRadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(LayoutRadioGroup group, int checkedId) {
            switch (group.getId()) {
                case R.id.id_group_white:
                    boolean isWhiteChecked = false;
                    if (R.id.id_radio_high_white == mRadioGroupHigh.getCheckedRadioButtonId() || R.id.id_radio_low_white == mRadioGroupLow.getCheckedRadioButtonId()) {
                        isWhiteChecked = true;
                    }
                    for (int i = 0; i < mRadioButtonWhite.length; i++) {
                        if (checkedId == mRadioButtonWhite[i].getId()) {
                            mLedColorIndex = i;
                            LogUtil.d(TAG, "checked white mLedColorIndex: " + mLedColorIndex);
                            if (isWhiteChecked) {
                                mHandler.obtainMessage(MSG_LIGHT_ON).sendToTarget();
                            }
                            break;
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Runs on the UI thread. It is the only place that both repaints the ring and starts LED
     * writes, and it is where the calibration result reaches the views.
     */
    private class MyHandler extends Handler {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LIGHT_ON:
                    // All four indices are bounds-checked against the current rows. With low white
                    // and mLedColorIndex 12, row 4 has length 9, so nothing is repainted or
                    // written.
                    if (mViewLightIndex < VIEW_COLOR.length &&
                            mViewColorIndex < VIEW_COLOR[mViewLightIndex].length &&
                            mLedLightIndex < LIGHT_COLOR.length &&
                            mLedColorIndex < LIGHT_COLOR[mLedLightIndex].length) {
                        LogUtil.d(TAG, "refresh color");
                        mRingView.setRingColor(0, VIEW_COLOR[mViewLightIndex][mViewColorIndex]);
                        // The colour is fixed when the runnable is built, but the brightness
                        // fields are read when the thread runs.
                        new Thread(new RingLightRunnable(true, LIGHT_COLOR[mLedLightIndex][mLedColorIndex])).start();
                    }
                    break;
                case MSG_CALIBRATE_RESULT:
                    // Re-enables the start button disabled on click and shows the result string
                    // and colour posted by the calibration thread.
                    mButtonStart.setClickable(true);
                    mTextState.setText(getString(msg.arg1));
                    mTextState.setTextColor(msg.arg2);
                    break;
            }
        }
    }
    /**
     * Turns on the effect on both devices, then writes "prefix colour" lines to each rgb node.
     * Each device gets each of the prefixes 0x00 to 0x07 once. cfg is then set to "2" on B and, 50
     * ms later, on A. strColor arrives as hex with no "0x" and no zero padding.
     */
    public static void startLed (String strColor) {
        FileUtil.writeToFile("1", LED_A_EFFECT_DEV);
        FileUtil.writeToFile("1", LED_B_EFFECT_DEV);
        FileUtil.writeToFile("0x00 " + strColor, LED_B_RGB_DEV);
        FileUtil.writeToFile("0x07 " + strColor, LED_A_RGB_DEV);
        FileUtil.writeToFile("0x00 " + strColor, LED_A_RGB_DEV);
        FileUtil.writeToFile("0x01 " + strColor, LED_A_RGB_DEV);
        FileUtil.writeToFile("0x01 " + strColor, LED_B_RGB_DEV);
        FileUtil.writeToFile("0x02 " + strColor, LED_A_RGB_DEV);
        FileUtil.writeToFile("0x02 " + strColor, LED_B_RGB_DEV);
        FileUtil.writeToFile("0x03 " + strColor, LED_A_RGB_DEV);
        FileUtil.writeToFile("0x03 " + strColor, LED_B_RGB_DEV);
        FileUtil.writeToFile("0x04 " + strColor, LED_A_RGB_DEV);
        FileUtil.writeToFile("0x04 " + strColor, LED_B_RGB_DEV);
        FileUtil.writeToFile("0x05 " + strColor, LED_A_RGB_DEV);
        FileUtil.writeToFile("0x05 " + strColor, LED_B_RGB_DEV);
        FileUtil.writeToFile("0x06 " + strColor, LED_A_RGB_DEV);
        FileUtil.writeToFile("0x06 " + strColor, LED_B_RGB_DEV);
        FileUtil.writeToFile("0x07 " + strColor, LED_B_RGB_DEV);
        FileUtil.writeToFile("2", LED_B_CFG_DEV);
        // An interrupted sleep is only printed, and A's cfg is still written straight afterwards.
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        FileUtil.writeToFile("2", LED_A_CFG_DEV);
    }

    /**
     * Turns the effect off on both devices, then writes cfg "1", to B first and to A after a 50 ms
     * pause, in the same order startLed uses.
     */
    private void offLed () {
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

    /**
     * true lights mLightColor at the current brightness fields. false restores the saved screen
     * brightness and calls offLed.
     */
    private class RingLightRunnable implements Runnable {
        private boolean mIsStart;
        private int mLightColor;

        public RingLightRunnable(boolean isStart, int lightColor) {
            mLightColor = lightColor;
            mIsStart = isStart;
        }

        @Override
        public void run() {
            if (mIsStart) {
                // The screen brightness is written first, then the colour. The imax writes follow
                // a 100 ms pause and sit inside the try, so an interrupt during the sleep skips
                // them.
                FileUtil.writeToFile(String.valueOf(mViewBrightness), SCREEN_BRIGHTNESS);
                startLed(Integer.toHexString(mLightColor));
                try {
                    Thread.sleep(100);
                    FileUtil.writeToFile(mLedBrightness, LED_A_BRIGHTNESS_DEV);
                    FileUtil.writeToFile(mLedBrightness, LED_B_BRIGHTNESS_DEV);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                FileUtil.writeToFile(mDefaultBrightness, SCREEN_BRIGHTNESS);
                offLed();
            }
        }
    }

    private Runnable mCalibrateRunnable = new Runnable() {
        @Override
        public void run() {
            // Each slot adds its byte string plus a comma, trailing comma included. Fifty
            // 4-character strings give 50 × 5 = 250 characters.
            String caliColorString = "";
            for (int i = 0; i < mCaliColor.length; i++) {
                // The slot index goes out in hex without padding, so slot 26 is written as "1a"
                // followed by a space and the byte string.
                FileUtil.writeToFile(Integer.toHexString(i) + " " + mCaliColor[i], LED_A_TRIM_DATA_DEV);
                FileUtil.writeToFile(Integer.toHexString(i) + " " + mCaliColor[i], LED_B_TRIM_DATA_DEV);
                caliColorString += mCaliColor[i] + ",";
            }
            // Writing "1" to trim starts the operation on both devices, and the 200 ms sleep comes
            // before the results are read back.
            FileUtil.writeToFile("1", LED_A_TRIM_DEV);
            FileUtil.writeToFile("1", LED_B_TRIM_DEV);
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            String LED_A_TRIM_DEV_result = FileUtil.readFileByMutilLine(LED_A_TRIM_DEV);
            String flashPre = "aw22xxx_flash_orignal_data:";
            // The read-back drops the length of the flashPre string and keeps up to 254
            // characters, which is 250 plus four, before newlines are removed. Math.min clamps
            // both ends, so a read shorter than the prefix gives an empty string instead of
            // throwing.
            int startIndex = flashPre.length();
            int endIndex = startIndex + 254;
            // 主要要去掉 \n 和截取有效字符串
            LED_A_TRIM_DEV_result = LED_A_TRIM_DEV_result.substring(Math.min(startIndex, LED_A_TRIM_DEV_result.length()),
                    Math.min(endIndex, LED_A_TRIM_DEV_result.length())).replace("\n", "");
            String LED_B_TRIM_DEV_result = FileUtil.readFileByMutilLine( LED_B_TRIM_DEV );
            // 主要要去掉 \n 和截取有效字符串
            LED_B_TRIM_DEV_result = LED_B_TRIM_DEV_result.substring(Math.min(startIndex, LED_B_TRIM_DEV_result.length()),
                    Math.min(endIndex, LED_B_TRIM_DEV_result.length())).replace("\n", "");
            // Success needs an exact match on both devices. Either way the result goes to the
            // handler, because this thread may not touch views.
            if (LED_A_TRIM_DEV_result.equals(caliColorString) &&
                    LED_B_TRIM_DEV_result.equals(caliColorString)) {
                LogUtil.d(TAG, "calibrate success!!!");
                mHandler.obtainMessage(MSG_CALIBRATE_RESULT, R.string.calibration_finish, Color.GREEN).sendToTarget();
            } else {
                LogUtil.d(TAG, "calibrate failed!!!");
                LogUtil.d(TAG, "caliColorString: " + caliColorString + "\nLED_A_TRIM_DEV_result: " +
                LED_A_TRIM_DEV_result + "\nLED_B_TRIM_DEV_result: " + LED_B_TRIM_DEV_result);
                mHandler.obtainMessage(MSG_CALIBRATE_RESULT, R.string.calibration_failure, Color.RED).sendToTarget();
            }
        }
    };

}
