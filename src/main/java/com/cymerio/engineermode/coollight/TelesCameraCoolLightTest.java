/*
 * Runs an LED colour test on a pop-up camera module. The volume keys step an index through a
 * per-model list of effects. MyHandler receives that index, pops the camera out if it is not
 * already up, and starts an ledRunnnable thread, which writes the effect code to sysfs, records
 * the colour as tested and asks UIUpdateHandler to show its name. The Back key only closes the
 * screen once every colour in LED_COLOR_NEED_TEST has been shown. Gesture navigation is switched
 * off while the screen is resumed and restored on pause, and onDestroy retracts the camera and
 * sends the last index, the "off" effect.
 */
package com.cymerio.engineermode.coollight;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.EngineerTestBase;
import com.cymerio.engineermode.LcmTestScreen;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.cameramotor.engineer.popupcamera.CameraPop;
import com.cymerio.engineermode.cameramotor.system.popupcamera.PopupMotorHidlUtil;
import com.cymerio.engineermode.utils.FileUtil;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.SystemUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class TelesCameraCoolLightTest extends CameraPop {
    private final String TAG = "TelesCameraTranspBlockTest";

    private static final int NAVIGATION_GESTURE_ON = 1; //手势导航打开
    private static final int NAVIGATION_GESTURE_OFF = 0; //手势导航关闭
    public static final int NAVIGATION_GESTURE_ON_HOME_INDICATOR = 3;  //手势导航 隐藏Home 键条

    private static final String NAVIGATION_GESTURE = "navigation_gesture_on";

    /**
     * Time of the last accepted volume key press, shared by volume up and down so that the 500 ms
     * debounce applies across both keys.
     */
    private long mLastOperateTime = 0;
    private long mCurrentOperateTime = 0;

    /**
     * Index of the current effect into mTypeMap and LED_EFFECT_VALUE; the volume keys wrap it
     * within 0..mTypeMap.size()-1.
     */
    private int currentId = 0;
    private int mDefaultGesture;

    private Handler mUIHandler;
    private Handler mHandler;

    private TextView mTextLightColor;
    private TextView mTextDiaphragmColor;

    private Context mContent;

    private static final String LED_CFG_PATH = "/sys/class/leds/aw22xxx_led/cfg";
    private static final String LED_EFFECT_PATH = "/sys/class/leds/aw22xxx_led/effect";

    /**
     * Becomes true once the pop-up succeeds, so later messages light the LED without moving the
     * motor again.
     */
    private Boolean isCameraPop = false;
    /**
     * Set in onDestroy after retraction so the final "off" message can still be written while the
     * camera is down.
     */
    private Boolean isTestOver = false;

    /**
     * Effect names shown so far; worker threads append to it and the Back key compares it against
     * LED_COLOR_NEED_TEST.
     */
    private ArrayList<String> mTestedColorList = new ArrayList<>();
    private ArrayList<String> LED_EFFECT_VALUE = new ArrayList<>();
    private HashMap<String, Integer> mLedEffectEnToTChinese = new HashMap<>();
    private ArrayList<String> LED_COLOR_NEED_TEST = new ArrayList<>();
    private HashMap<Integer, String> mTypeMap = new HashMap<>();

    private PopupMotorHidlUtil mPopupMotorUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.camera_teles_transp_block_test);
        // Without calibration the activity reports a result and returns before the handlers exist,
        // which is why later lifecycle methods null-check mHandler and mPopupMotorUtil.
        if (!CameraPop.isCalibrated()) {
            Toast.makeText(this, R.string.calibration_first, Toast.LENGTH_SHORT).show();
            EngineerTestBase.returnResult(this, true, 3);
            return;
        }
        mPopupMotorUtil = new PopupMotorHidlUtil(this);

        LcmTestScreen.immersive_mode_confirmations(this, true);
        getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(metric);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // A brightness of 1 is the maximum window brightness.
        params.screenBrightness = 1;
        getWindow().setAttributes(params);

        mTextLightColor = (TextView) findViewById(R.id.id_cool_light_color);
        mTextDiaphragmColor = (TextView) findViewById(R.id.id_diaphragm_color);
        mContent = this;
        // The lists must be filled before the handlers are created, because the first message sent
        // from onResume indexes into them.
        initData();
        mHandler = new MyHandler();
        mUIHandler = new UIUpdateHandler();
    }

    private class UIUpdateHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // msg.what is an effect index; the bounds check skips indices the name list does not
            // have, and the name is mapped to a string resource id for display.
            if (msg.what < LED_EFFECT_VALUE.size()) {
                mTextLightColor.setText(mLedEffectEnToTChinese.get(LED_EFFECT_VALUE.get(msg.what)));
                LogUtil.d(TAG, "color = " + LED_EFFECT_VALUE.get(msg.what));
            }
        }
    }

    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            LogUtil.d(TAG, "currentId:" + msg.what);
            // Indices at or beyond the number of configured effects are ignored. The pop-up is
            // attempted only while the camera is down and the test has not ended; if
            // boolPopupCamera returns false, nothing is lit and the next message tries again.
            if (msg.what < mTypeMap.size()) {
                if (isSupportCoolLight()) {
                    /*判断CameraPop模组是否处于弹出状态，
                     * 若未弹出，则弹出
                     * */
                    if (!isCameraPop) {
                        if (!isTestOver) {
                            isCameraPop = mPopupMotorUtil.boolPopupCamera(true);
                        }
                    }
                    //只有弹出状态或测试结束后才能点亮
                    if (isCameraPop || isTestOver) {
                        // The sysfs writes and the 50 ms pause run on a separate thread so the
                        // handler's thread is not blocked.
                        Thread mThread = new ledRunnnable(msg.what);
                        mThread.start();
                    }
                } else {
                    Toast.makeText(mContent, "this product not support cool light", Toast.LENGTH_SHORT).show();
                }
            }

        }
    }

    class ledRunnnable extends Thread {
        int cmd = 0;

        ledRunnnable(int mode) {
            cmd = mode;
        }

        public void run() {
            try {
                LogUtil.d(TAG, "ledRunnnable cmd:" + cmd);
                // Order matters here: the LED is written first, then the colour is marked as
                // tested, and only after that is the label updated on the UI handler.
                startLed(mTypeMap.get(cmd));
                addTestedColor(cmd);
                mUIHandler.sendEmptyMessage(cmd);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void startLed(String mode) {
        LogUtil.d(TAG, "startLed mode: " + mode);
        // The effect code is written before "1" is written to the cfg node; each write goes
        // through FileUtil with the node path as the target.
        FileUtil.writeToFile(mode, LED_EFFECT_PATH);
        FileUtil.writeToFile("1", LED_CFG_PATH);
        try {
            // The 50 ms pause runs on the worker thread and delays the tested-colour record and
            // the label update.
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Saves the current gesture setting, with 1 used when it is unset, so that onPause can
            // write it back after it is forced to 0 here.
            mDefaultGesture = Settings.Secure.getInt(
                    this.getContentResolver(), NAVIGATION_GESTURE, NAVIGATION_GESTURE_ON);
            Settings.Secure.putInt(this.getContentResolver(),
                    NAVIGATION_GESTURE, NAVIGATION_GESTURE_OFF);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mHandler != null) {
            // Re-lights the effect that was selected before the screen was paused.
            mHandler.sendEmptyMessage(currentId);
        }

        // The property default is "null". Any value other than "blue" or "gold", including that
        // default, shows the null_color text.
        String diaphragmColor = SystemUtil.getSystemProperty("persist.sys.theme.color", "null");
        LogUtil.d(TAG, "diaphragmColor: " + diaphragmColor);
        if ("blue".equals(diaphragmColor)) {
            mTextDiaphragmColor.setText(R.string.fine_blue);
        } else if ("gold".equals(diaphragmColor)) {
            mTextDiaphragmColor.setText(R.string.pink_gold);
        } else {
            mTextDiaphragmColor.setText(R.string.null_color);
        }
        LogUtil.d(TAG, "Resume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mHandler != null) {
            // Sends index 0, which is the first effect in both model lists, so it is lit and
            // recorded as tested on every pause.
            mHandler.sendEmptyMessage(0);
        }
        Settings.Secure.putInt(this.getContentResolver(),
                NAVIGATION_GESTURE, mDefaultGesture);
        LogUtil.d(TAG, "onPause()");
    }

    @Override
    protected void onDestroy() {
        LogUtil.d(TAG, "onDestroy");
        // Starts MotorSwitchThread with 1, waits 500 ms before retracting the camera, and then
        // starts another one with 0 once retraction has been attempted.
        MotorSwitchThread mMotorSwitchThread = new MotorSwitchThread(1);
        mMotorSwitchThread.start();
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (isCameraPop) {
            // isCameraPop becomes false only when the retract call reports success; isTestOver is
            // set either way, which lets the final message below light the LED without popping the
            // camera.
            isCameraPop = !mPopupMotorUtil.boolPopupCamera(false);
            isTestOver = true;
        }
        mMotorSwitchThread = new MotorSwitchThread(0);
        mMotorSwitchThread.start();
        if (mHandler != null) {
            // The last index is "off" in both models, e.g. 8 for PD1829, so leaving the screen
            // turns the LED off.
            mHandler.sendEmptyMessage(mTypeMap.size() - 1);
        }
        if (mPopupMotorUtil != null) {
            mPopupMotorUtil.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                mCurrentOperateTime = System.currentTimeMillis();
                // Debounce: with a press accepted at 1000 ms and another at 1300 ms, the gap of
                // 300 is below 500, so a toast is shown and the press is dropped. mLastOperateTime
                // keeps 1000, so a press at 1600 is accepted.
                if (mLastOperateTime != 0 &&
                        Math.abs(mLastOperateTime - mCurrentOperateTime) < 500) {
                    Toast.makeText(mContent, R.string.operate_too_fast, Toast.LENGTH_SHORT).show();
                    return true;
                }
                mLastOperateTime = mCurrentOperateTime;

                if (!isSupportCoolLight() || mTypeMap.isEmpty()) {
                    Toast.makeText(mContent, "this product not support cool light", Toast.LENGTH_SHORT).show();
                    return true;
                }
                // Steps forward and wraps: for PD1829, which has 9 entries, index 8 goes to 0.
                currentId = (currentId + 1) % mTypeMap.size();
                mHandler.sendEmptyMessage(currentId);
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                mCurrentOperateTime = System.currentTimeMillis();
                if (mLastOperateTime != 0 &&
                        Math.abs(mLastOperateTime - mCurrentOperateTime) < 500) {
                    Toast.makeText(mContent, R.string.operate_too_fast, Toast.LENGTH_SHORT).show();
                    return true;
                }
                mLastOperateTime = mCurrentOperateTime;

                if (!isSupportCoolLight()) {
                    Toast.makeText(mContent, "this product not support cool light", Toast.LENGTH_SHORT).show();
                    return true;
                }
                // Steps backward: index 3 goes to 2, and index 0 wraps to mTypeMap.size()-1, e.g.
                // 14 for PD1836.
                if (currentId >= 1) {
                    currentId = (currentId - 1) % mTypeMap.size();
                } else if (currentId == 0) {
                    currentId = mTypeMap.size() - 1;
                }
                mHandler.sendEmptyMessage(currentId);
                break;
            case KeyEvent.KEYCODE_BACK:
                // Leaving is refused with a toast until every required colour has been shown;
                // "off" is not required.
                if (isAllColorsTested()) {
                    moveTaskToBack(false);
                    this.finish();
                } else {
                    Toast.makeText(mContent, R.string.not_test_all_colors_yet, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }

        return true;
    }

    /**
     * Cool-light support is decided by checking that the effect sysfs node exists.
     */
    private boolean isSupportCoolLight() {
        return (AppFeature.isFileExist(LED_EFFECT_PATH)
                && AppFeature.isFileExist(LED_EFFECT_PATH));
    }

    private void addTestedColor(int Id) {
        if (Id >= 0) {
            // The index is reduced modulo the map size before the lookup, and a name is added only
            // once, so repeated visits to the same effect do not grow the list.
            int index = Id % mTypeMap.size();
            if (!mTestedColorList.contains(LED_EFFECT_VALUE.get(index))) {
                mTestedColorList.add(LED_EFFECT_VALUE.get(index));
            }
        } else {
            LogUtil.d(TAG, "addTestedColor(): error: Id = " + Id);
        }
    }

    private boolean isAllColorsTested() {
        // Returns false on the first required colour that has not been shown yet, and true when
        // the required list is empty.
        for (String color : LED_COLOR_NEED_TEST) {
            if (!mTestedColorList.contains(color)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The lists are filled in parallel: index i names effect LED_EFFECT_VALUE[i], and mTypeMap[i]
     * is the code written for it. The last index is "off" and is left out of LED_COLOR_NEED_TEST.
     * For any other model everything stays empty: isAllColorsTested() then returns true, and volume
     * down only shows the unsupported toast.
     */
    private void initData() {
        // The model is matched by substring, so any model string containing "PD1829" gets this
        // 9-entry table.
        if (AppFeature.getProductModel().contains("PD1829")) {
            List<String> localization = Arrays.asList("high_white", "high_red", "high_green", "high_blue",
                    "low_white",
                    "low_red", "low_green", "low_blue",
                    "off");
            LED_EFFECT_VALUE.addAll(localization);
            List<String> LED_COLOR_NEED_TEST_new = Arrays.asList("high_white", "high_red", "high_green", "high_blue",
                    "low_white",
                    "low_red", "low_green", "low_blue");
            LED_COLOR_NEED_TEST.addAll(LED_COLOR_NEED_TEST_new);
            mTypeMap.put(0, "2f");
            mTypeMap.put(1, "30");
            mTypeMap.put(2, "31");
            mTypeMap.put(3, "32");
            mTypeMap.put(4, "33");
            mTypeMap.put(5, "34");
            mTypeMap.put(6, "35");
            mTypeMap.put(7, "36");
            // Index 8 writes "0", the off code, and pairs with "off" at the end of
            // LED_EFFECT_VALUE.
            mTypeMap.put(8, "0");
            mLedEffectEnToTChinese.put("high_white", R.string.high_white);
            mLedEffectEnToTChinese.put("high_red", R.string.high_red);
            mLedEffectEnToTChinese.put("high_green", R.string.high_green);
            mLedEffectEnToTChinese.put("high_blue", R.string.high_blue);
            mLedEffectEnToTChinese.put("low_white", R.string.low_white);
            mLedEffectEnToTChinese.put("low_red", R.string.low_red);
            mLedEffectEnToTChinese.put("low_green", R.string.low_green);
            mLedEffectEnToTChinese.put("low_blue", R.string.low_blue);
            mLedEffectEnToTChinese.put("off", R.string.trun_off);
        } else if (AppFeature.getProductModel().contains("PD1836")) {
            List<String> localization = Arrays.asList("high_white", "high_red", "high_green", "high_blue",
                    "high_light_blue", "high_golden", "high_pink",
                    "low_white", "low_red", "low_green", "low_blue",
                    "low_light_blue", "low_golden", "low_pink",
                    "off");
            LED_EFFECT_VALUE.addAll(localization);
            List<String> LED_COLOR_NEED_TEST_new = Arrays.asList("high_white", "high_red", "high_green", "high_blue",
                    "high_light_blue", "high_golden", "high_pink",
                    "low_white", "low_red", "low_green", "low_blue",
                    "low_light_blue", "low_golden", "low_pink");
            LED_COLOR_NEED_TEST.addAll(LED_COLOR_NEED_TEST_new);
            mTypeMap.put(0, "2f");
            mTypeMap.put(1, "30");
            mTypeMap.put(2, "31");
            mTypeMap.put(3, "32");
            mTypeMap.put(4, "33");
            mTypeMap.put(5, "34");
            mTypeMap.put(6, "35");
            mTypeMap.put(7, "39");
            mTypeMap.put(8, "3a");
            mTypeMap.put(9, "3b");
            mTypeMap.put(10, "3c");
            mTypeMap.put(11, "3d");
            mTypeMap.put(12, "3e");
            mTypeMap.put(13, "3f");
            // Index 14 writes "0" and pairs with the final "off" name, which is the index
            // onDestroy sends.
            mTypeMap.put(14, "0");
            mLedEffectEnToTChinese.put("high_white", R.string.high_white);
            mLedEffectEnToTChinese.put("high_red", R.string.high_red);
            mLedEffectEnToTChinese.put("high_green", R.string.high_green);
            mLedEffectEnToTChinese.put("high_blue", R.string.high_blue);
            mLedEffectEnToTChinese.put("high_light_blue", R.string.high_light_blue);
            mLedEffectEnToTChinese.put("high_golden", R.string.high_golden);
            mLedEffectEnToTChinese.put("high_pink", R.string.high_pink);
            mLedEffectEnToTChinese.put("low_white", R.string.low_white);
            mLedEffectEnToTChinese.put("low_red", R.string.low_red);
            mLedEffectEnToTChinese.put("low_green", R.string.low_green);
            mLedEffectEnToTChinese.put("low_blue", R.string.low_blue);
            mLedEffectEnToTChinese.put("low_light_blue", R.string.low_light_blue);
            mLedEffectEnToTChinese.put("low_golden", R.string.low_golden);
            mLedEffectEnToTChinese.put("low_pink", R.string.low_pink);
            mLedEffectEnToTChinese.put("off", R.string.trun_off);
        }
    }
}
