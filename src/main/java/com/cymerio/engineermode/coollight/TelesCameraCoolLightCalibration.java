/*
 * Drives an engineering screen that lets an operator pick one of six shades for each of eight
 * colors (four bright, four dim) and each of two LEDs, lights the LEDs live through sysfs, and
 * then writes the chosen shades into the driver through the trim_data and trim nodes. onCreate
 * raises the camera, but only when CameraPop.isCalibrated() holds, and builds the color matrix and
 * id tables; onResume restores the radio selections, which fires the listeners. The listeners
 * update the shared selection indices and post codes to MyHandler, which relights the LEDs,
 * refreshes the hex labels and marks confirmed colors on the main looper. Confirm copies the
 * current shades into mCaliColor, start writes the whole array and compares the trim read-back,
 * and onDestroy retracts the camera and turns the LEDs off.
 */
package com.cymerio.engineermode.coollight;

import android.content.Context;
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

import com.cymerio.engineermode.EngineerTestBase;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.cameramotor.engineer.popupcamera.CameraPop;
import com.cymerio.engineermode.cameramotor.system.popupcamera.PopupMotorHidlUtil;
import com.cymerio.engineermode.utils.FileUtil;
import com.cymerio.engineermode.utils.LogUtil;

import java.util.Hashtable;

/**
 *@Description: Telescopic camera cool light calibration
 * radioGroup排序：radioGroupHigh（0-白1-红2-绿3-蓝4-白暗5-红暗6-绿暗7-蓝暗）
 * 数组mCaliColor（0-121）：0-1前缀；2-13：亮 right_color（led0）；38-49：暗 right_color；62-73：亮 left_color（led1）；98-109：暗 left_color
 **/
public class TelesCameraCoolLightCalibration extends CameraPop {
    private static final String TAG = TelesCameraCoolLightCalibration.class.getSimpleName();
    /**
     * Message codes for MyHandler. They share one what space with CALI_SUCCESS and CALI_FAIL, so
     * all six codes must stay distinct.
     */
    private static final int UPDATE_CALI_RESULT = 1;
    private static final int UPDATE_COLOR_VALUE = 2;
    private static final int UPDATE_SELECTED_RADIOBUTTON_COLOR = 3;
    private static final int ENABLE_LIGHT_BRIGHT = 4;

    /**
     * CALI_FAIL works out to 0 - 0 - 1 = -1, so it cannot collide with the positive update codes.
     */
    private static final int CALI_SUCCESS = 0;
    private static final int CALI_FAIL = 0 - CALI_SUCCESS - 1;

    /**
     * Each node is written as a text command through FileUtil. enableLightBright uses effect, rgb,
     * cfg and imax; offLed uses effect and cfg; calibration uses trim_data and trim.
     */
    private static String LED_EFFECT_DEV = "/sys/class/leds/aw22xxx_led/effect";
    private static String LED_CFG_DEV = "/sys/class/leds/aw22xxx_led/cfg";
    private static String LED_BRIGHTNESS_DEV = "/sys/class/leds/aw22xxx_led/imax";
    private static String LED_RGB_DEV = "/sys/class/leds/aw22xxx_led/rgb";
    private static String LED_REG_DEV = "/sys/class/leds/aw22xxx_led/reg";
    private static String LED_TRIM_DATA_DEV = "/sys/class/leds/aw22xxx_led/trim_data";
    private static String LED_TRIM_DEV = "/sys/class/leds/aw22xxx_led/trim";
    private static String POP_CAMERA_DEV = "/sys/class/timed_output/motor/enable";

    // imax values written for the bright and the dim colors
    private static final int LED_BRIGHTNESS_HIGH = 7;
    private static final int LED_BRIGHTNESS_LOW = 3;
    /**
     * Static, so this write cache lives for the whole process, not per activity. A repeated call
     * with unchanged colors and brightness skips all sysfs writes; offLed clears the colors, so
     * the next call lights the LEDs again.
     */
    private static int last_led0color = 0;
    private static int last_led1color = 0;
    private static int last_brightness = LED_BRIGHTNESS_HIGH;

    /**
     * Filled by initHashMap. The first three tables map a selection index to its radio-button id
     * (colors 0-7, gears 0-5). The last two remember, per color index, the gear last picked on
     * each side, so switching back to a color restores it.
     */
    private static Hashtable<Integer, Integer> mTableLightHighLowBright = new Hashtable<>();
    private static Hashtable<Integer, Integer> mTableleftGear = new Hashtable<>();
    private static Hashtable<Integer, Integer> mTableRightGear = new Hashtable<>();
    private static Hashtable<Integer, Integer> mTableLeftlastGear = new Hashtable<>();
    private static Hashtable<Integer, Integer> mTableRightlastGear = new Hashtable<>();

    private MyRadioGroup radioGroupHighLow;
    private RadioGroup radioGroupGearLeft, radioGroupGearRight;
    private Button startButton, confirmButton;
    private RadioButton tempRadioButton;
    private TextView gearState, colorValueLeft, colorValueRight, caliResult;
    private MyHandler mHandler;
    private PopupMotorHidlUtil mPopupMotorUtil;
    /**
     * Text written to imax. enableLightBright also parses it back with Integer.valueOf, so it must
     * stay a single digit.
     */
    private String mBrightness = Integer.toHexString(LED_BRIGHTNESS_HIGH);
    private boolean isCameraPop = false;
    /**
     * Current selection: a color index 0-7, which is the row of LIGHT_COLOR (0-3 bright, 4-7 dim),
     * and a gear 0-5 for each side, which is the column.
     */
    private int radio_high_low_selected_num = 0, radio_left_selected_num = 0, radio_right_selected_num = 0;
    /**
     * isConfirmed gates both the start button and changeArray, and every radio change clears it.
     * isCalibrated and isCaliSuccess choose the text shown by UPDATE_CALI_RESULT.
     */
    private boolean isCalibrating = false, isCalibrated = false, isConfirmed = false, isCaliSuccess = false;
    private Context mContext;

    /**
     * An 8 × 6 color matrix and the 122 trim entries. Both are rebuilt by initLightMatrix on every
     * onCreate, so confirmed values do not carry over to a new activity.
     */
    private int[][] LIGHT_COLOR;
    private String[] mCaliColor;

    public RadioGroup.OnCheckedChangeListener radioGroupHighListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            synchronized (this) {
                LogUtil.d(TAG, "radioGroupHighListener");
                // An id outside the eight color buttons leaves the previous color index in place.
                switch (checkedId) {
                    case R.id.radio_high_white:
                        radio_high_low_selected_num = 0;
                        break;
                    case R.id.radio_high_red:
                        radio_high_low_selected_num = 1;
                        break;
                    case R.id.radio_high_green:
                        radio_high_low_selected_num = 2;
                        break;
                    case R.id.radio_high_blue:
                        radio_high_low_selected_num = 3;
                        break;

                    case R.id.radio_low_white:
                        radio_high_low_selected_num = 4;
                        break;
                    case R.id.radio_low_red:
                        radio_high_low_selected_num = 5;
                        break;
                    case R.id.radio_low_green:
                        radio_high_low_selected_num = 6;
                        break;
                    case R.id.radio_low_blue:
                        radio_high_low_selected_num = 7;
                        break;
                    default:
                        break;
                }
                // Restores the gear each side last used for this color. RadioGroup.check fires the
                // side listener only when the id changes; when it does not change, the side index
                // already holds that gear. A missing table entry unboxes null, and the exception
                // is caught here.
                try {
                    radioGroupGearLeft.check(mTableleftGear.get(mTableLeftlastGear.get(radio_high_low_selected_num)));
                    radioGroupGearRight.check(mTableRightGear.get(mTableRightlastGear.get(radio_high_low_selected_num)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Indices 0-3 use imax 7 and 4-7 use imax 3. For example, index 5 (dim red) at
                // gear 0 lights 0xff0000 with imax 3, the same color as index 1 but with a lower
                // imax.
                if (radio_high_low_selected_num <= 3) {
                    mBrightness = Integer.toHexString(LED_BRIGHTNESS_HIGH);
                } else {
                    mBrightness = Integer.toHexString(LED_BRIGHTNESS_LOW);
                }
                // Any change invalidates an earlier confirm, so start needs a fresh confirm before
                // it writes anything.
                isConfirmed = false;
                confirmButton.setTextColor(Color.BLACK);
                // These are posted rather than run inline. By the time MyHandler handles them, the
                // nested check() calls above have already updated the side indices, so the LEDs
                // and labels use the final selection.
                mHandler.sendEmptyMessage(ENABLE_LIGHT_BRIGHT);//跳转界面取色相应的亮起
                mHandler.sendEmptyMessage(UPDATE_COLOR_VALUE);
            }
        }
    };

    public RadioGroup.OnCheckedChangeListener radioGroupLeftListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            synchronized (this) {
                LogUtil.d(TAG, "radioGroupLeftListener");
                switch (checkedId) {
                    case R.id.color_gear_default_left:
                        radio_left_selected_num = 0;
                        break;
                    case R.id.color_gear_one_left:
                        radio_left_selected_num = 1;
                        break;
                    case R.id.color_gear_two_left:
                        radio_left_selected_num = 2;
                        break;
                    case R.id.color_gear_three_left:
                        radio_left_selected_num = 3;
                        break;
                    case R.id.color_gear_four_left:
                        radio_left_selected_num = 4;
                        break;
                    case R.id.color_gear_five_left:
                        radio_left_selected_num = 5;
                        break;
                    default:
                        break;
                }
                // Clears the confirm exactly as a color change does.
                isConfirmed = false;
                confirmButton.setTextColor(Color.BLACK);
                // Stored under the current color index, so returning to this color later restores
                // this gear through radioGroupHighListener.
                mTableLeftlastGear.put(radio_high_low_selected_num, radio_left_selected_num);
                mHandler.sendEmptyMessage(ENABLE_LIGHT_BRIGHT);//跳转界面取色相应的亮起
                mHandler.sendEmptyMessage(UPDATE_COLOR_VALUE);
                // With isConfirmed just cleared, this message leaves the color button's text color
                // as it was.
                mHandler.sendEmptyMessage(UPDATE_SELECTED_RADIOBUTTON_COLOR);
            }
        }
    };

    public RadioGroup.OnCheckedChangeListener radioGroupRightListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            synchronized (this) {
                LogUtil.d(TAG, "radioGroupRightListener");
                switch (checkedId) {
                    case R.id.color_gear_default_right:
                        radio_right_selected_num = 0;
                        break;
                    case R.id.color_gear_one_right:
                        radio_right_selected_num = 1;
                        break;
                    case R.id.color_gear_two_right:
                        radio_right_selected_num = 2;
                        break;
                    case R.id.color_gear_three_right:
                        radio_right_selected_num = 3;
                        break;
                    case R.id.color_gear_four_right:
                        radio_right_selected_num = 4;
                        break;
                    case R.id.color_gear_five_right:
                        radio_right_selected_num = 5;
                        break;
                    default:
                        break;
                }
                isConfirmed = false;
                confirmButton.setTextColor(Color.BLACK);
                // Same bookkeeping as the left side. The right gear feeds led0 and the right-LED
                // blocks of mCaliColor (slots 2-13 and 38-49).
                mTableRightlastGear.put(radio_high_low_selected_num, radio_right_selected_num);
                mHandler.sendEmptyMessage(ENABLE_LIGHT_BRIGHT);//跳转界面取色相应的亮起
                mHandler.sendEmptyMessage(UPDATE_COLOR_VALUE);
                mHandler.sendEmptyMessage(UPDATE_SELECTED_RADIOBUTTON_COLOR);
            }
        }
    };

    public View.OnClickListener startButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            synchronized (this) {
                LogUtil.d(TAG, "startButtonListener");
                // Without a confirm, only a toast appears. With one, the controls stay disabled
                // until MyHandler handles CALI_SUCCESS or CALI_FAIL.
                if (isConfirmed) {
                    isCalibrating = true;
                    startButton.setEnabled(false);
                    confirmButton.setEnabled(false);
                    radioGroupHighLow.setEnabled(false);
                    radioGroupGearLeft.setEnabled(false);
                    radioGroupGearRight.setEnabled(false);

                    // Runs on the main thread and blocks it for the 122 writes and a 200 ms sleep.
                    // The result message is handled only after this returns.
                    calibration();
                } else {
                    Toast.makeText(TelesCameraCoolLightCalibration.this, R.string.please_confirm_first, Toast.LENGTH_SHORT).show();
                }
            }
        }
    };
    public View.OnClickListener confirmButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            synchronized (this) {
                LogUtil.d(TAG, "confirmButtonListener");
                // Set before posting and before changeArray, because both act only when it is
                // true. Repeated confirms overwrite the same slots.
                isConfirmed = true;
                confirmButton.setTextColor(Color.GREEN);
                mHandler.sendEmptyMessage(UPDATE_SELECTED_RADIOBUTTON_COLOR);
                changeArray();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d(TAG, "onCreate");
        setContentView(R.layout.teles_camera_cool_light_calibration);

        // Without a prior camera calibration, this calls EngineerTestBase.returnResult and skips
        // all setup below, leaving the views, tables and popup util null.
        if (!CameraPop.isCalibrated()) {
            Toast.makeText(this, R.string.calibration_first, Toast.LENGTH_SHORT).show();
            EngineerTestBase.returnResult(this, true, 3);
        } else {
            mPopupMotorUtil = new PopupMotorHidlUtil(this);
            startButton = findViewById(R.id.button_start);
            confirmButton = findViewById(R.id.button_confirm);
            caliResult = findViewById(R.id.cali_result);
            gearState = findViewById(R.id.gear_state);
            colorValueLeft = findViewById(R.id.color_value_left);
            colorValueRight = findViewById(R.id.color_value_right);
            radioGroupHighLow = findViewById(R.id.radio_group_high_low);
            radioGroupGearLeft = findViewById(R.id.radio_group_gear_left);
            radioGroupGearRight = findViewById(R.id.radio_group_gear_right);
            // Both must run before onResume checks any radio button, because the listeners it
            // fires index LIGHT_COLOR and the id tables.
            initLightMatrix();
            initHashMap();

            mContext = this;
            radioGroupHighLow.setOnCheckedChangeListener(radioGroupHighListener);
            radioGroupGearLeft.setOnCheckedChangeListener(radioGroupLeftListener);
            radioGroupGearRight.setOnCheckedChangeListener(radioGroupRightListener);

            startButton.setOnClickListener(startButtonListener);
            confirmButton.setOnClickListener(confirmButtonListener);

            // Records whether the pop-up succeeded, so onDestroy retracts the camera only if it
            // was raised. The 500 ms sleep then blocks onCreate.
            isCameraPop = mPopupMotorUtil.boolPopupCamera(true);
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.d(TAG, "onResume");
        // A fresh handler for each resume. It must exist before the check() calls below, because
        // the listeners they fire post to mHandler.
        mHandler = new MyHandler();

        try {
            // Restores the saved color and its gears. A check on an id that is already checked
            // fires no listener, so ENABLE_LIGHT_BRIGHT is posted afterwards to light the LEDs in
            // either case.
            radioGroupHighLow.check(mTableLightHighLowBright.get(radio_high_low_selected_num));
            radioGroupGearLeft.check(mTableleftGear.get(mTableLeftlastGear.get(radio_high_low_selected_num)));
            radioGroupGearRight.check(mTableRightGear.get(mTableRightlastGear.get(radio_high_low_selected_num)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        mHandler.sendEmptyMessage(ENABLE_LIGHT_BRIGHT);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.d(TAG, "onPause");
    }

    @Override
    protected void onDestroy() {
        LogUtil.d(TAG, "onDestroy");
        // Starts MotorSwitchThread(1) and waits 500 ms before the camera is retracted.
        new MotorSwitchThread(1).start();
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // isCameraPop stays true only if the retract call returns false.
        if (isCameraPop) {
            isCameraPop = !mPopupMotorUtil.boolPopupCamera(false);
        }
        // Turns the LEDs off and resets the color cache before the util is released.
        offLed();
        // Null when onCreate took the uncalibrated branch.
        if (mPopupMotorUtil != null) {
            mPopupMotorUtil.destroy();
        }
        super.onDestroy();
    }

    /**
     * Bound to the looper of the thread that creates it, which is the main thread in onResume. All
     * label updates and LED writes requested by the listeners therefore run there, in posting
     * order.
     */
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Both results re-enable the controls and set the flags. They then post
                // UPDATE_CALI_RESULT rather than setting the text directly.
                case CALI_SUCCESS:
                    startButton.setEnabled(true);
                    confirmButton.setEnabled(true);
                    radioGroupHighLow.setEnabled(true);
                    radioGroupGearLeft.setEnabled(true);
                    radioGroupGearRight.setEnabled(true);

                    isCalibrating = false;
                    isCalibrated = true;
                    isCaliSuccess = true;
                    mHandler.sendEmptyMessage(UPDATE_CALI_RESULT);
                    break;
                case CALI_FAIL:
                    startButton.setEnabled(true);
                    confirmButton.setEnabled(true);
                    radioGroupHighLow.setEnabled(true);
                    radioGroupGearLeft.setEnabled(true);
                    radioGroupGearRight.setEnabled(true);

                    isCalibrating = false;
                    isCalibrated = true;
                    isCaliSuccess = false;
                    mHandler.sendEmptyMessage(UPDATE_CALI_RESULT);

                    break;
                // Before any calibration finishes, this shows the get-ready text.
                case UPDATE_CALI_RESULT:
                    if (isCalibrated) {
                        if (isCaliSuccess) {
                            caliResult.setText(R.string.calibration_success);
                        } else {
                            caliResult.setText(R.string.calibration_failure);
                        }
                    } else {
                        caliResult.setText(R.string.please_get_ready_to_cali);
                    }
                    break;
                case UPDATE_COLOR_VALUE:
                    // %06x keeps leading zeros, so 0x00ef00 is shown as 0x00ef00, not 0xef00.
                    colorValueLeft.setText(getResources().getString(R.string.left_light) +
                            "0x" + String.format("%06x", LIGHT_COLOR[radio_high_low_selected_num][radio_left_selected_num]));
                    colorValueRight.setText(getResources().getString(R.string.right_light) +
                            "0x" + String.format("%06x", LIGHT_COLOR[radio_high_low_selected_num][radio_right_selected_num]));
                    break;
                case UPDATE_SELECTED_RADIOBUTTON_COLOR:
                    // Turns the current color button green when confirmed with a non-default gear
                    // on either side, and black when confirmed with both sides at gear 0. When not
                    // confirmed, its color is left as it is.
                    tempRadioButton = findViewById(mTableLightHighLowBright.get(radio_high_low_selected_num));
                    if (isConfirmed && (radio_left_selected_num != 0 || radio_right_selected_num != 0)) {
                        tempRadioButton.setTextColor(Color.GREEN);
                    } else if (isConfirmed && radio_left_selected_num == 0 && radio_right_selected_num == 0) {
                        tempRadioButton.setTextColor(Color.BLACK);
                    }
                    break;
                case ENABLE_LIGHT_BRIGHT:
                    // The right gear drives led0 and the left gear drives led1, the same pairing
                    // changeArray uses in mCaliColor.
                    enableLightBright(LIGHT_COLOR[radio_high_low_selected_num][radio_right_selected_num], LIGHT_COLOR[radio_high_low_selected_num][radio_left_selected_num]);
                    LogUtil.d(TAG, "radio_high_low_selected_num=" + radio_high_low_selected_num + "   radio_left_selected_num=" + radio_left_selected_num
                            + "    radio_right_selected_num=" + radio_right_selected_num);
                    break;
            }
        }
    }

    /**
     * Splits each 24-bit color into three "0xNN" strings and stores them in the bright or dim
     * block of each LED; it does nothing unless confirmed. Example: color 1 (bright red) with
     * right gear 2 gives 0xdf0000, so slots 1·3+2 = 5, 6 and 7 get 0xdf, 0x00 and 0x00. Left gear
     * 0 gives 0xff0000 in slots 65, 66 and 67.
     */
    public void changeArray() {
        if (isConfirmed) {
            if (radio_high_low_selected_num <= 3) {
                // Bright colors 0-3 fill slots 2-13 for the right LED and 62-73 for the left,
                // three slots per color.
                mCaliColor[radio_high_low_selected_num * 3 + 2] = "0x" + String.format("%06x", LIGHT_COLOR[radio_high_low_selected_num][radio_right_selected_num]).substring(0, 2);
                mCaliColor[radio_high_low_selected_num * 3 + 3] = "0x" + String.format("%06x", LIGHT_COLOR[radio_high_low_selected_num][radio_right_selected_num]).substring(2, 4);
                mCaliColor[radio_high_low_selected_num * 3 + 4] = "0x" + String.format("%06x", LIGHT_COLOR[radio_high_low_selected_num][radio_right_selected_num]).substring(4, 6);

                LogUtil.d(TAG, "mCaliColor[radio_high_low_selected_num * 3 + 2]： " + mCaliColor[radio_high_low_selected_num * 3 + 2]);
                LogUtil.d(TAG, "mCaliColor[radio_high_low_selected_num * 3 + 3]： " + mCaliColor[radio_high_low_selected_num * 3 + 3]);
                LogUtil.d(TAG, "mCaliColor[radio_high_low_selected_num * 3 + 4]： " + mCaliColor[radio_high_low_selected_num * 3 + 4]);

                mCaliColor[radio_high_low_selected_num * 3 + 62] = "0x" + String.format("%06x", LIGHT_COLOR[radio_high_low_selected_num][radio_left_selected_num]).substring(0, 2);
                mCaliColor[radio_high_low_selected_num * 3 + 63] = "0x" + String.format("%06x", LIGHT_COLOR[radio_high_low_selected_num][radio_left_selected_num]).substring(2, 4);
                mCaliColor[radio_high_low_selected_num * 3 + 64] = "0x" + String.format("%06x", LIGHT_COLOR[radio_high_low_selected_num][radio_left_selected_num]).substring(4, 6);

                LogUtil.d(TAG, "mCaliColor[radio_high_low_selected_num * 3 + 62]： " + mCaliColor[radio_high_low_selected_num * 3 + 62]);
                LogUtil.d(TAG, "mCaliColor[radio_high_low_selected_num * 3 + 63]： " + mCaliColor[radio_high_low_selected_num * 3 + 63]);
                LogUtil.d(TAG, "mCaliColor[radio_high_low_selected_num * 3 + 64]： " + mCaliColor[radio_high_low_selected_num * 3 + 64]);
            } else {
                // Dim colors 4-7 are rebased to 0-3. For example, index 6 with right gear 3 gives
                // 0x00cf00, written to slots 2·3+38 = 44, 45 and 46 as 0x00, 0xcf and 0x00. The
                // left block starts at 98, so it covers 98-109.
                mCaliColor[(radio_high_low_selected_num - 4) * 3 + 38] = "0x" + String.format("%06x", LIGHT_COLOR[radio_high_low_selected_num][radio_right_selected_num]).substring(0, 2);
                mCaliColor[(radio_high_low_selected_num - 4) * 3 + 39] = "0x" + String.format("%06x", LIGHT_COLOR[radio_high_low_selected_num][radio_right_selected_num]).substring(2, 4);
                mCaliColor[(radio_high_low_selected_num - 4) * 3 + 40] = "0x" + String.format("%06x", LIGHT_COLOR[radio_high_low_selected_num][radio_right_selected_num]).substring(4, 6);

                LogUtil.d(TAG, "mCaliColor[(radio_high_low_selected_num-4) * 3 + 38]： " + mCaliColor[(radio_high_low_selected_num - 4) * 3 + 38]);
                LogUtil.d(TAG, "mCaliColor[(radio_high_low_selected_num-4) * 3 + 38]： " + mCaliColor[(radio_high_low_selected_num - 4) * 3 + 38]);
                LogUtil.d(TAG, "mCaliColor[(radio_high_low_selected_num-4) * 3 + 38]： " + mCaliColor[(radio_high_low_selected_num - 4) * 3 + 38]);
                mCaliColor[(radio_high_low_selected_num - 4) * 3 + 98] = "0x" + String.format("%06x", LIGHT_COLOR[radio_high_low_selected_num][radio_left_selected_num]).substring(0, 2);
                mCaliColor[(radio_high_low_selected_num - 4) * 3 + 99] = "0x" + String.format("%06x", LIGHT_COLOR[radio_high_low_selected_num][radio_left_selected_num]).substring(2, 4);
                mCaliColor[(radio_high_low_selected_num - 4) * 3 + 100] = "0x" + String.format("%06x", LIGHT_COLOR[radio_high_low_selected_num][radio_left_selected_num]).substring(4, 6);

                LogUtil.d(TAG, "mCaliColor[(radio_high_low_selected_num-4) * 3 + 98 " + mCaliColor[(radio_high_low_selected_num - 4) * 3 + 98]);
                LogUtil.d(TAG, "mCaliColor[(radio_high_low_selected_num-4) * 3 + 99]： " + mCaliColor[(radio_high_low_selected_num - 4) * 3 + 99]);
                LogUtil.d(TAG, "mCaliColor[(radio_high_low_selected_num-4) * 3 + 100]： " + mCaliColor[(radio_high_low_selected_num - 4) * 3 + 100]);
            }
        }
    }

    /**
     * Writes each entry to trim_data as "<hex index> <value>", so entry 10 goes out as "a "
     * followed by its value. It also joins all the values into caliColorString, each followed by a
     * comma, which is the form the read-back must match. Then it writes "1" to trim, and after 200
     * ms it reads trim itself back for the comparison below.
     */
    public void calibration() {
        LogUtil.d(TAG, "calibration()");
        String caliColorString = "";
        for (int i = 0; i < mCaliColor.length; i++) {
            FileUtil.writeToFile(Integer.toHexString(i) + " " + mCaliColor[i], LED_TRIM_DATA_DEV);
            caliColorString += mCaliColor[i] + ",";
        }
        FileUtil.writeToFile("1", LED_TRIM_DEV);

        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        int prefixLength = "aw22xxx_flash_orignal_data:".length();
        // Skips the 27-character "aw22xxx_flash_orignal_data:" prefix by length only; its text is
        // never checked. The expected string is 122 entries × 5 characters ("0xNN,") = 610, so the
        // 618-character window must hold exactly 8 line breaks to match. A shorter read-back is
        // taken as far as it goes; the empty text of a failed read fails the comparison.
        String trimData = FileUtil.readFileByMutilLine(LED_TRIM_DEV);
        String LED_TRIM_DEV_result =  trimData.substring(Math.min(prefixLength, trimData.length()), Math.min(prefixLength + 618, trimData.length())).replace("\n" , "");
        // Either result is posted to MyHandler, which re-enables the controls and shows the
        // outcome.
        if (LED_TRIM_DEV_result.equals(caliColorString)) {
            LogUtil.d(TAG, "calibrate success!!!");
            mHandler.sendEmptyMessage(CALI_SUCCESS);
        } else {
            LogUtil.d(TAG, "calibrate failed!!!");
            LogUtil.d(TAG, "caliColorString: " + caliColorString + "\nLED_TRIM_DEV_result: " + LED_TRIM_DEV_result + "LED_TRIM_DEV_result length: " + LED_TRIM_DEV_result.length());
            mHandler.sendEmptyMessage(CALI_FAIL);
        }
    }

    /**
     * Rewrites the LEDs only when a color or the brightness differs from the static cache. The
     * order is effect 1, then rgb "0x00 <hex>" for led0 and "0x01 <hex>" for led1, then cfg 2,
     * then imax 100 ms later. Colors are written without padding, so 0x00ef00 goes out as "ef00".
     */
    public void enableLightBright(int led0Color, int led1Color) {
        LogUtil.d(TAG, "enableLightBright(): led0Color=" + led0Color + "  led1Color=" + led1Color);
        // Integer.valueOf reads mBrightness as decimal. This matches the hex text only while both
        // brightness constants are single digits (7 and 3), so they must stay within 0-9.
        if (last_led0color != led0Color || last_led1color != led1Color || last_brightness != Integer.valueOf(mBrightness)) {
            last_led0color = led0Color;
            last_led1color = led1Color;
            last_brightness = Integer.valueOf(mBrightness);
            String strled0Color = Integer.toHexString(led0Color);
            String strled1Color = Integer.toHexString(led1Color);
            FileUtil.writeToFile("1", LED_EFFECT_DEV);
            FileUtil.writeToFile("0x00 " + strled0Color, LED_RGB_DEV);
            FileUtil.writeToFile("0x01 " + strled1Color, LED_RGB_DEV);
            FileUtil.writeToFile("2", LED_CFG_DEV);
            try {
                Thread.sleep(100);
                FileUtil.writeToFile(mBrightness, LED_BRIGHTNESS_DEV);
                LogUtil.d(TAG, "mBrightness:" + mBrightness);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes effect 0 and cfg 1. No LIGHT_COLOR entry is 0, so the reset colors guarantee that the
     * next enableLightBright call writes again, while last_brightness keeps its value.
     */
    private void offLed() {
        LogUtil.d(TAG, "offLed()");
        FileUtil.writeToFile("0", LED_EFFECT_DEV);
        FileUtil.writeToFile("1", LED_CFG_DEV);
        last_led0color = 0;
        last_led1color = 0;
    }

    /**
     * Runs on every onCreate. Because the tables are static, this resets the remembered gears of
     * all eight colors to 0 for each new activity, matching the instance gear indices, which also
     * start at 0.
     */
    public void initHashMap() {
        LogUtil.d(TAG, "initHashMap()");
        mTableLightHighLowBright.put(0, R.id.radio_high_white);
        mTableLightHighLowBright.put(1, R.id.radio_high_red);
        mTableLightHighLowBright.put(2, R.id.radio_high_green);
        mTableLightHighLowBright.put(3, R.id.radio_high_blue);
        mTableLightHighLowBright.put(4, R.id.radio_low_white);
        mTableLightHighLowBright.put(5, R.id.radio_low_red);
        mTableLightHighLowBright.put(6, R.id.radio_low_green);
        mTableLightHighLowBright.put(7, R.id.radio_low_blue);

        mTableleftGear.put(0, R.id.color_gear_default_left);
        mTableleftGear.put(1, R.id.color_gear_one_left);
        mTableleftGear.put(2, R.id.color_gear_two_left);
        mTableleftGear.put(3, R.id.color_gear_three_left);
        mTableleftGear.put(4, R.id.color_gear_four_left);
        mTableleftGear.put(5, R.id.color_gear_five_left);

        mTableRightGear.put(0, R.id.color_gear_default_right);
        mTableRightGear.put(1, R.id.color_gear_one_right);
        mTableRightGear.put(2, R.id.color_gear_two_right);
        mTableRightGear.put(3, R.id.color_gear_three_right);
        mTableRightGear.put(4, R.id.color_gear_four_right);
        mTableRightGear.put(5, R.id.color_gear_five_right);

        mTableLeftlastGear.put(0, 0);
        mTableLeftlastGear.put(1, 0);
        mTableLeftlastGear.put(2, 0);
        mTableLeftlastGear.put(3, 0);
        mTableLeftlastGear.put(4, 0);
        mTableLeftlastGear.put(5, 0);
        mTableLeftlastGear.put(6, 0);
        mTableLeftlastGear.put(7, 0);

        mTableRightlastGear.put(0, 0);
        mTableRightlastGear.put(1, 0);
        mTableRightlastGear.put(2, 0);
        mTableRightlastGear.put(3, 0);
        mTableRightlastGear.put(4, 0);
        mTableRightlastGear.put(5, 0);
        mTableRightlastGear.put(6, 0);
        mTableRightlastGear.put(7, 0);
    }

    /**
     * mCaliColor holds 122 entries (0-121). changeArray overwrites only slots 2-13, 38-49, 62-73
     * and 98-109; calibration writes every other slot exactly as listed here.
     */
    public void initLightMatrix(){
        LogUtil.d(TAG, "initLightMatrix()");
        mCaliColor = new String[]{
                "0x18", "0x29", "0xff", "0xff", "0xff", "0xff", "0x00", "0x00", "0x00", "0xff", //0-9
                "0x00", "0x00", "0x00", "0xff", "0xff", "0xff", "0xff", "0xff", "0x00", "0x00", //10-19
                "0x00", "0xff", "0x00", "0x00", "0x00", "0xff", "0xff", "0xff", "0xff", "0xff", //20-29
                "0x00", "0x00", "0x00", "0xff", "0x00", "0x00", "0x00", "0xff", "0xff", "0xff", //30-39
                "0xff", "0xff", "0x00", "0x00", "0x00", "0xff", "0x00", "0x00", "0x00", "0xff", //40-49
                "0xff", "0xff", "0xff", "0xff", "0x00", "0x00", "0x00", "0xff", "0x00", "0x00", //50-59
                "0x00", "0xff", "0xff", "0xff", "0xff", "0xff", "0x00", "0x00", "0x00", "0xff", //60-69
                "0x00", "0x00", "0x00", "0xff", "0xff", "0xff", "0xff", "0xff", "0x00", "0x00", //70-79
                "0x00", "0xff", "0x00", "0x00", "0x00", "0xff", "0xff", "0xff", "0xff", "0xff", //80-89
                "0x00", "0x00", "0x00", "0xff", "0x00", "0x00", "0x00", "0xff", "0xff", "0xff", //90-99
                "0xff", "0xff", "0x00", "0x00", "0x00", "0xff", "0x00", "0x00", "0x00", "0xff", //100-109
                "0xff", "0xff", "0xff", "0xff", "0x00", "0x00", "0x00", "0xff", "0x00", "0x00", //110-119
                "0x00", "0xff" //120-121
        };

        // Rows are color indices 0-7 and columns are gears 0-5. Each gear lowers every lit channel
        // by 0x10, from 0xff at gear 0 down to 0xaf at gear 5. Rows 4-7 repeat rows 0-3, so the
        // dim variants differ only in the imax value written.
        LIGHT_COLOR = new int[][]{
                {0xffffff, 0xefefef, 0xdfdfdf, 0xcfcfcf, 0xbfbfbf, 0xafafaf},
                {0xff0000, 0xef0000, 0xdf0000, 0xcf0000, 0xbf0000, 0xaf0000},
                {0x00ff00, 0x00ef00, 0x00df00, 0x00cf00, 0x00bf00, 0x00af00},
                {0x0000ff, 0x0000ef, 0x0000df, 0x0000cf, 0x0000bf, 0x0000af},
                {0xffffff, 0xefefef, 0xdfdfdf, 0xcfcfcf, 0xbfbfbf, 0xafafaf},
                {0xff0000, 0xef0000, 0xdf0000, 0xcf0000, 0xbf0000, 0xaf0000},
                {0x00ff00, 0x00ef00, 0x00df00, 0x00cf00, 0x00bf00, 0x00af00},
                {0x0000ff, 0x0000ef, 0x0000df, 0x0000cf, 0x0000bf, 0x0000af}
        };
    }
}
