/*
 * Runs a hardware button test: each button enabled for this device is shown as a label and
 * disappears once it has been pressed. onCreate picks the enabled buttons from feature flags, the
 * product model and the buttonType intent extra, and stores a remaining-press count in each
 * label's tag. Key-ups and two broadcast actions call handlePressButton, which decrements that
 * count. When every enabled button reaches zero, the test reports its result at once; onStop
 * reports the other result if any button is left. onStart and onStop set a system property and
 * register or unregister the receivers as a pair.
 */
package com.cymerio.engineermode.keycode;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemProperties;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.EngineerTestBase;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;

import java.util.HashMap;

public class ButtonTestScreen extends Activity {

    private final String TAG = "ButtonTestScreen";

    /**
     * Maps key codes to true for the buttons that are hidden and not tested. A key with no entry
     * is tested.
     */
    private HashMap<Integer, Boolean> mDisableButton;

    private TextView btnCall;
    private TextView btnEndCall;
    private TextView btnBack;
    private TextView btnMenu;
    private TextView btnHome;
    private TextView btnVolumnUp;
    private TextView btnVolumnDown;
    private TextView btnPower;
    private TextView btnMute;
    private TextView btnAI;
    private TextView btnReset;

    private static BroadcastReceiver mReceiver = null;
    private static BroadcastReceiver mResetReceiver = null;

    /**
     * These key codes have no KeyEvent constant here, so they are declared locally and used both
     * in the disable map and in the key switches.
     */
    private static final int KEYCODE_AI = 308;
    private static final int KEYCODE_RESET = 699;
    /**
     * Presses needed per button. The count is kept in each label's tag, not in a field.
     */
    private final int PRESS_COUNT = 1;
    /**
     * Number of enabled buttons that still need pressing. setButton raises it, and it drops when a
     * button's tag reaches zero.
     */
    private int currentButtonCount = 0;

    private final String BUTTON_TEST_ENABLE_FLAG = "sys.engineermode.key_test";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.button_test_screen);

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (AppFeature.BBK_ENGINEER_AFTER_SALE_RUNNING) {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }

        // The private flag constant depends on the platform: QCOM8976 below SDK 23 uses its own
        // constant, and every other case uses the common one.
        if (AppFeature.getPlatform().equals("QCOM8976")
                && Integer.valueOf(Build.VERSION.SDK) < 23) {
            getWindow().addPrivateFlags(AppFeature.FLAG_HOMEKEY_DISPATCHED_QCOM8976);
        } else {
            getWindow().addPrivateFlags(AppFeature.FLAG_HOMEKEY_DISPATCHED);
        }

        // With no buttonType extra the value stays 1. Type 2 only changes the title and, when
        // BBK_BUTTON_2 is set, keeps the volume and power keys enabled.
        int buttonType = 1;
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("buttonType")) {
            buttonType = intent.getIntExtra("buttonType", 1);
        }
        if (buttonType == 2) {
            setTitle(getString(R.string.button2));
        }

        // The disable map must be built before showButtons, because setButton reads it for every
        // key.
        setDisableButtons(buttonType);
        showButtons();
    }

    private void setDisableButtons(int buttonType) {
        mDisableButton = new HashMap<Integer, Boolean>();
        // Call, end call, mute, back, menu and AI are disabled unconditionally, so only home,
        // volume up, volume down, power and reset can end up enabled.
        mDisableButton.put(KeyEvent.KEYCODE_CALL, true);
        mDisableButton.put(KeyEvent.KEYCODE_ENDCALL, true);
        if (AppFeature.BBK_BUTTON_2) {
            if (buttonType == 1) {
                mDisableButton.put(KeyEvent.KEYCODE_VOLUME_UP, true);
                mDisableButton.put(KeyEvent.KEYCODE_VOLUME_DOWN, true);
                mDisableButton.put(KeyEvent.KEYCODE_POWER, true);
            }
        } else {
            mDisableButton.put(KEYCODE_RESET, true);
        }
        
        if(AppFeature.getProductModel().contains("PD1913")){
            mDisableButton.put(KeyEvent.KEYCODE_POWER, true);
        }
        
        // mic mute key is not tested
        mDisableButton.put(KeyEvent.KEYCODE_MUTE, true);

        // if not support capacitive key.
        if (!AppFeature.isFileExist("/sys/touchscreen/virtual_key/key_devices")) {
            mDisableButton.put(KeyEvent.KEYCODE_HOME, true);
        }

        mDisableButton.put(KeyEvent.KEYCODE_BACK, true);
        mDisableButton.put(KeyEvent.KEYCODE_MENU, true);
        mDisableButton.put(KEYCODE_AI, true);
    }

    private void showButtons() {
        btnCall = setButton(KeyEvent.KEYCODE_CALL, R.id.btn_call);
        btnEndCall = setButton(KeyEvent.KEYCODE_ENDCALL, R.id.btn_endcall);
        btnBack = setButton(KeyEvent.KEYCODE_BACK, R.id.btn_back);
        btnMenu = setButton(KeyEvent.KEYCODE_MENU, R.id.btn_menu);
        btnHome = setButton(KeyEvent.KEYCODE_HOME, R.id.btn_home);
        btnVolumnUp = setButton(KeyEvent.KEYCODE_VOLUME_UP, R.id.btn_volumn_up);
        btnVolumnDown = setButton(KeyEvent.KEYCODE_VOLUME_DOWN,
                R.id.btn_volumn_down);
        btnPower = setButton(KeyEvent.KEYCODE_POWER, R.id.btn_power);
        btnMute = setButton(KeyEvent.KEYCODE_MUTE, R.id.btn_mute);
        btnAI = setButton(KEYCODE_AI, R.id.btn_ai);
        btnReset = setButton(KEYCODE_RESET, R.id.btn_reset);
    }

    /**
     * A disabled button is hidden (GONE) and tagged 0, so handlePressButton ignores it and it
     * never counts toward completion. An enabled button is tagged PRESS_COUNT and adds one to
     * currentButtonCount.
     */
    private TextView setButton(int keyCode, int resId) {
        TextView btn = (TextView) findViewById(resId);
        Boolean isDisable = mDisableButton.get(keyCode);
        if (isDisable != null && isDisable == true) {
            btn.setVisibility(View.GONE);
            btn.setTag(0);
        } else {
            btn.setTag(PRESS_COUNT);
            currentButtonCount++;
        }
        return btn;
    }

    @Override
    public void onAttachedToWindow() {
    }

    /**
     * The listed keys are consumed on key-down so their default actions do not run; the press is
     * counted on key-up instead. Any other key goes to Activity's default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LogUtil.d(TAG, " onKeyDown keyCode=" + keyCode);
        switch (keyCode) {
        case KeyEvent.KEYCODE_ENDCALL:
            return true;
        case KeyEvent.KEYCODE_BACK:
            return true;
        case KeyEvent.KEYCODE_MENU:
            return true;
        case KeyEvent.KEYCODE_HOME:
            return true;
        case KeyEvent.KEYCODE_MUTE:
            return true;
        case KeyEvent.KEYCODE_VOLUME_UP:
            return true;
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            return true;
        case KeyEvent.KEYCODE_POWER:
            return true;
        case KEYCODE_AI:
            return true;
        case KEYCODE_RESET:
            return true;
        default:
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        LogUtil.d(TAG, " onKeyUp keyCode=" + keyCode);
        switch (keyCode) {
        case KeyEvent.KEYCODE_CALL:
            handlePressButton(btnCall);
        case KeyEvent.KEYCODE_MENU:
            handlePressButton(btnMenu);
            return true;
        case KeyEvent.KEYCODE_ENDCALL:
            handlePressButton(btnEndCall);
            return true;
        case KeyEvent.KEYCODE_BACK:
            handlePressButton(btnBack);
            return true;
        case KeyEvent.KEYCODE_HOME:
            handlePressButton(btnHome);
            return true;
        case KeyEvent.KEYCODE_MUTE:
            handlePressButton(btnMute);
            return true;
        case KeyEvent.KEYCODE_VOLUME_UP:
            handlePressButton(btnVolumnUp);
            return true;
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            handlePressButton(btnVolumnDown);
            return true;
        case KeyEvent.KEYCODE_POWER:
            handlePressButton(btnPower);
            return true;
        case KEYCODE_AI:
            handlePressButton(btnAI);
            return true;
        case KEYCODE_RESET:
            handlePressButton(btnReset);
            return true;
        default:
            return super.onKeyUp(keyCode, event);
        }

    }

    /**
     * A null label or a tag already at zero is ignored, so a repeated press of a finished or
     * disabled button changes nothing. With PRESS_COUNT at 1, the first press takes the tag from 1
     * to 0 and goes straight to case 0. The gray shades only appear when a tag starts at 2 or
     * more.
     */
    private void handlePressButton(TextView btn) {
        LogUtil.d(TAG, "btn:" + btn);

        if (btn == null)
            return;

        int restPress = (Integer) btn.getTag();
        if (restPress <= 0) {
            return;
        }

        restPress--;
        btn.setTag(restPress);
        switch (restPress) {
        case 2:
            btn.setTextColor(Color.GRAY);
            break;
        case 1:
            btn.setTextColor(Color.LTGRAY);
            break;
        // The label becomes INVISIBLE rather than GONE, so the layout of the remaining buttons
        // does not shift.
        case 0:
            btn.setVisibility(View.INVISIBLE);
            currentButtonCount--;
            // The last enabled button to reach zero reports completion with true as the final
            // argument. With the example count of 3, this happens on the third distinct button
            // pressed.
            if (currentButtonCount <= 0) {
                EngineerTestBase.returnResult(ButtonTestScreen.this, true, true);
            }
            break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogUtil.d(TAG, "onStart ");
        // The property is set to 1 while the screen is visible and back to 0 in onStop.
        SystemProperties.set(BUTTON_TEST_ENABLE_FLAG, "1");
        registerPowerKey();
        if (AppFeature.BBK_BUTTON_2) {
            registerResetKey();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtil.d(TAG, "onStop ");
        SystemProperties.set(BUTTON_TEST_ENABLE_FLAG, "0");
        unregisterPowerKey();
        if (AppFeature.BBK_BUTTON_2) {
            unregisterResetKey();
        }

        // If the screen stops with buttons still pending, the result is reported with false as the
        // final argument. After completion the count is 0, and this is skipped.
        if (currentButtonCount > 0) {
            EngineerTestBase.returnResult(this, true, false);
        }
    }

    /**
     * The receiver field is static, so a second registration is skipped while one is still held.
     * Its broadcast action counts as a press of the reset button.
     */
    private void registerResetKey() {
        if (mResetReceiver == null) {
            mResetReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    LogUtil.d(TAG, "Action: " + intent.getAction());
                    if (intent.getAction().equals(
                            "vivo.intent.action.TOP_POWER_KEY_TEST")) {
                        handlePressButton(btnReset);
                    }
                }

            };
            IntentFilter mFilter = new IntentFilter();
            mFilter.addAction("vivo.intent.action.TOP_POWER_KEY_TEST");
            registerReceiver(mResetReceiver, mFilter);
        }
    }

    private void unregisterResetKey() {
        if (mResetReceiver != null) {
            unregisterReceiver(mResetReceiver);
            mResetReceiver = null;
        }
    }

    /**
     * The matching broadcast action counts as a power button press, in the same way as a power
     * key-up.
     */
    private void registerPowerKey() {
        if (mReceiver == null) {
            mReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    LogUtil.d(TAG, "Action: " + intent.getAction());
                    if (intent.getAction().equals(
                            "vivo.intent.action.POWER_KEY_AUTO_TEST")) {
                        handlePressButton(btnPower);
                    }
                }

            };
            IntentFilter mFilter = new IntentFilter();
            mFilter.addAction("vivo.intent.action.POWER_KEY_AUTO_TEST");
            registerReceiver(mReceiver, mFilter);
        }
    }

    /**
     * The field is nulled after unregistering so the next onStart can register the receiver again.
     */
    private void unregisterPowerKey() {
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }
}
