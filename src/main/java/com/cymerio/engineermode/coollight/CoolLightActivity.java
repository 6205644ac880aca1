/*
 * Runs an LED effect test through sysfs. Each volume key press steps an index through five effect
 * codes. A background thread writes the code and a config trigger to the LED files, and a UI
 * handler then shows the matching colour name. The shared index links mTypeMap, which holds the
 * code written, and LED_EFFECT_VALUE, which holds the label shown, so both tables must keep the
 * same order. On PD1829 models the pop-up camera must be raised before any LED write, and
 * onDestroy lowers it before sending the last index. When the activity is launched with
 * is_aqc_testing, the keys also return a result to AqcVerifyTest.
 */
package com.cymerio.engineermode.coollight;

import android.content.Context;
import android.content.Intent;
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
import com.cymerio.engineermode.LcmTestScreen;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.cameramotor.engineer.popupcamera.CameraPop;
import com.cymerio.engineermode.cameramotor.system.popupcamera.PopupMotorHidlUtil;
import com.cymerio.engineermode.utils.FileUtil;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.verifytest.aqc.AqcVerifyTest;
import com.cymerio.engineermode.verifytest.interference.TwoButtonDialogUtils;

import java.util.HashMap;

/**
 * 检测状态灯的实现: 输入命令来实现
 *
 */
public class CoolLightActivity extends CameraPop {

    private static final String LED_EFFECT_PATH = "/sys/class/leds/aw22xxx_led/effect";
    private static final String LED_CFG_PATH = "/sys/class/leds/aw22xxx_led/cfg";
    private static final String NAVIGATION_GESTURE = "navigation_gesture_on";
    private static final int NAVIGATION_GESTURE_OFF = 0;
    private static final int NAVIGATION_GESTURE_ON = 1;
    public static final int NAVIGATION_GESTURE_ON_HOME_INDICATOR = 3;

    private Context mContent;
    private TextView modeText, colorText;

    private MyHandler mHandler;
    private UIUpdateHandler mUIHandler;
    private PopupMotorHidlUtil mPopupMotorUtil;

    private int mDefaultGesture;
    private final int SIZE = 2;
    /**
     * Index into mTypeMap and LED_EFFECT_VALUE. The volume keys advance it modulo the map size,
     * and it is sent again on every resume.
     */
    private int currentId = 0;
    private final String TAG = "CoolLightActivity";
    /**
     * isCameraPop records whether the camera is currently raised. isTestOver is set in onDestroy
     * so that the final message still passes the camera gate in MyHandler after the camera has
     * been lowered.
     */
    private Boolean isCameraPop = false;
    private Boolean isTestOver = false;
    /**
     * initMap fills this with keys 0 to 4. The last key is the one onDestroy sends at teardown,
     * and it lines up with the "off" label in LED_EFFECT_VALUE.
     */
    private HashMap<Integer, String> mTypeMap = new HashMap<Integer, String>();
    private String[] LED_EFFECT_VALUE = {"white", "red", "green", "blue", "off"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LcmTestScreen.immersive_mode_confirmations(this, true);
        int uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView()
                .getSystemUiVisibility() | uiFlags);
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(metric);

        mPopupMotorUtil = new PopupMotorHidlUtil(this);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = 1f;
        getWindow().setAttributes(lp);
        if (getIntent().getBooleanExtra("is_aqc_testing", false)) {
            // Added only in AQC mode, the same case in which onKeyDown answers HOME with an exit
            // dialog.
            getWindow().addPrivateFlags(AppFeature.FLAG_HOMEKEY_DISPATCHED);
        }

        setContentView(R.layout.cool_light_display);
        modeText = (TextView) this.findViewById(R.id.cur_led_color);
        colorText = (TextView) this.findViewById(R.id.cur_led_color);
        mContent = this;

        initMap();
        mHandler = new MyHandler();
        // Both handlers are created here on the main thread, so their messages run on the main
        // looper. This lets UIUpdateHandler change the TextView even when the LED thread is the
        // sender.
        mUIHandler = new UIUpdateHandler();
    }

    private void initMap() {
        mTypeMap.put(0, "2f");
        mTypeMap.put(1, "30");
        mTypeMap.put(2, "31");
        mTypeMap.put(3, "32");
        mTypeMap.put(4, "0");
    }

    /**
     * Writes the effect code first, then "1" to the cfg file, then sleeps 50 ms. Because this
     * blocks the caller, MyHandler runs it on a ledRunnnable thread so the main thread does not
     * wait.
     */
    public void startLed(String mode) {
        LogUtil.d(TAG, "startLed mode: " + mode);
        FileUtil.writeToFile(mode, LED_EFFECT_PATH);
        FileUtil.writeToFile("1", LED_CFG_PATH);
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            //get and set default gesture values
            mDefaultGesture = Settings.Secure.getInt(getContentResolver(), NAVIGATION_GESTURE,
                    NAVIGATION_GESTURE_ON);
            Settings.Secure.putInt(getContentResolver(), NAVIGATION_GESTURE, NAVIGATION_GESTURE_OFF);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reapplies the current effect, for example after returning from another screen.
        mHandler.sendEmptyMessage(currentId);
        LogUtil.d(TAG, "Resume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Sends index 0, which writes the first code in mTypeMap, the one paired with the "white"
        // label.
        mHandler.sendEmptyMessage(0);
        //set default gesture values
        Settings.Secure.putInt(getContentResolver(), NAVIGATION_GESTURE, mDefaultGesture);
        LogUtil.d(TAG, "onPause()");
    }

    @Override
    protected void onDestroy() {
        LogUtil.d(TAG, "onDestroy");
        new MotorSwitchThread(1).start();
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (isCameraPop && AppFeature.getProductModel().contains("PD1829")) {
            isCameraPop = !mPopupMotorUtil.boolPopupCamera(false);
            // Setting isTestOver before the message below lets MyHandler write the LED even though
            // isCameraPop is now false.
            isTestOver = true;
            new MotorSwitchThread(0).start();
        }
        // size() - 1 is 4, the last key, so this writes the final code and shows "off".
        mHandler.sendEmptyMessage(mTypeMap.size() - 1);
        mPopupMotorUtil.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_BACK:
                // In AQC mode both HOME and BACK only open a confirm dialog, and the activity
                // finishes only on the positive button. Outside AQC mode, BACK moves the task back
                // and finishes, while HOME falls through to the default handling.
                if (getIntent().getBooleanExtra("is_aqc_testing", false)) {
                    TwoButtonDialogUtils.showDialogCustom(this, R.string.dialog_exit, R.string.test_running, new TwoButtonDialogUtils.OnDialogClicked() {
                        @Override
                        public void onPositiveClicked() {
                            finish();
                        }

                        @Override
                        public void onNegativeClicked() {
                        }
                    });
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                    moveTaskToBack(false);
                    finish();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                // In AQC mode this reports "previous" to the caller and calls finish. finish only
                // schedules the close, so the method keeps running and still advances the index
                // below.
                if (getIntent().getBooleanExtra("is_aqc_testing", false)) {
                    Intent intent = new Intent(this, AqcVerifyTest.class);
                    intent.putExtra("aqc_result", "previous");
                    setResult(RESULT_OK, intent);
                    finish();
                }
                if (!isSupportCoolLight()) {
                    Toast.makeText(mContent, "this product not support cool light", Toast.LENGTH_SHORT).show();
                    return true;
                }
                // Wraps with the map size: from 4 the next index is (4 + 1) % 5 = 0.
                currentId = (currentId + 1) % mTypeMap.size();
                mHandler.sendEmptyMessage(currentId);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (!isSupportCoolLight()) {
                    Toast.makeText(mContent, "this product not support cool light", Toast.LENGTH_SHORT).show();
                    return true;
                }
                currentId = (currentId + 1) % mTypeMap.size();
                // In AQC mode the cycle ends when the index wraps. For example, from index 4 the
                // next press gives 0, so the activity returns "CoolLightActivity" as aqc_result
                // and finishes instead of sending index 0.
                if (getIntent().getBooleanExtra("is_aqc_testing", false) && currentId == 0) {
                    Intent intent = new Intent(this, AqcVerifyTest.class);
                    intent.putExtra("aqc_result", "CoolLightActivity");
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    mHandler.sendEmptyMessage(currentId);
                }
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private boolean isSupportCoolLight() {
        return AppFeature.isFileExist(LED_EFFECT_PATH) && AppFeature.isFileExist(LED_EFFECT_PATH);
    }

    private class MyHandler extends Handler {
        @Override
        public void handleMessage(android.os.Message msg) {
            LogUtil.d(TAG, "currentId:" + msg.what);
            if (msg.what < mTypeMap.size()) {
                if (isSupportCoolLight()) {
                    if ((AppFeature.getProductModel().contains("PD1829"))) {
                        // On PD1829 models the LED is driven only after isCalibrated() returns
                        // true and the camera is up. boolPopupCamera(true) is tried on each
                        // message until it reports success, and its result is kept in isCameraPop.
                        if (isCalibrated()) {
                            if (!isCameraPop && !isTestOver) {
                                isCameraPop = mPopupMotorUtil.boolPopupCamera(true);
                            }
                            if (isCameraPop || isTestOver) {
                                Thread ledThread = new ledRunnnable(msg.what);
                                ledThread.start();
                            }
                        } else {
                            Toast.makeText(CoolLightActivity.this,
                                    R.string.camera_not_calibration_yet, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Thread ledThread = new ledRunnnable(msg.what);
                        ledThread.start();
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

        @Override
        public void run() {
            try {
                LogUtil.d(TAG, "ledRunnnable cmd:" + cmd);
                // mTypeMap.get(cmd) is the code string for this index. cmd is then passed on to
                // mUIHandler so the label shown matches what was written.
                startLed(mTypeMap.get(cmd));
                mUIHandler.sendEmptyMessage(cmd);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class UIUpdateHandler extends Handler {
        @Override
        public void handleMessage(android.os.Message msg) {
            // The bound check keeps an out-of-range index from reading past the five labels.
            if (msg.what < LED_EFFECT_VALUE.length) {
                colorText.setText(LED_EFFECT_VALUE[msg.what]);
                LogUtil.d(TAG, "colorText = " + LED_EFFECT_VALUE[msg.what]);
            }
        }
    }
}
