/*
 * Runs an after-sale key test: each key that applies to the product and test type is shown as a
 * label, and the test passes once every shown label has been pressed down to zero.
 * setDisableButtons builds the set of keycodes to hide, and setButton turns it into a
 * remaining-press tag on each label plus the currentButtonCount total. Key releases from onKeyUp
 * and from two broadcast receivers (power and chip reset) all go to handlePressButton, which
 * decrements the tags. A system property is set to 1 while the screen is open and to 0 in
 * onDestroy, which also reports a fail if any label remains.
 */
package com.cymerio.engineermode.aftersale;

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

//电源键和复位键的按下由底层发送广播通知，需要注册接收处理
public class ButtonTestScreenAfterSale extends Activity
{
    private final String TAG = "ButtonTestScreenAfterSale";
    /**
     * Presses each shown key needs. With 1, a single release hides the label; the grey colour
     * steps in handlePressButton apply only to larger values.
     */
    private final int PRESS_COUNT = 1;

    private TextView btnCall;
    private TextView btnEndCall;
    private TextView btnBack;
    private TextView btnMenu;
    private TextView btnVolumnUp;
    private TextView btnVolumnDown;
    private TextView btnHome;
    private TextView btnMute;
    private TextView btnAI;
    private TextView btnPower;
    private TextView btnReset;//芯片复位键
    /**
     * Maps a keycode to true when its label is hidden; a keycode missing from the map is shown.
     */
    private HashMap<Integer, Boolean> mDisableButton;
    /**
     * Number of shown labels still waiting for presses: incremented in setButton and decremented
     * when a label's tag reaches zero.
     */
    private int currentButtonCount = 0;

    /* set sys.engineermode.key_test to 1 when test, to 0 when exit */
    private final String BUTTON_TEST_ENABLE_FLAG = "sys.engineermode.key_test";

    /**
     * Static, so they are shared across instances; null means not registered, and the register and
     * unregister methods check this.
     */
    private static BroadcastReceiver mReceiver = null;
    private static BroadcastReceiver mResetReceiver = null;

    /**
     * Custom keycodes that are not KeyEvent constants; they are tracked like the standard keys.
     */
    private static final int KEYCODE_AI = 308;  //AI键
    private static final int KEYCODE_RESET = 699;  //复位键

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.button_test_screen);
        // Keeps the screen on while the tester works through the keys.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        if (AppFeature.getPlatform().equals("QCOM8976") && Integer.valueOf(Build.VERSION.SDK) < 23) {
            getWindow().addPrivateFlags(AppFeature.FLAG_HOMEKEY_DISPATCHED_QCOM8976);
        } else {
            getWindow().addPrivateFlags(AppFeature.FLAG_HOMEKEY_DISPATCHED);
        }

        // Defaults to 1 when there is no intent or extra; 2 only changes the title, and
        // setDisableButtons treats type 1 specially on some models.
        int type = 1;
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("buttonType")) {
                type = intent.getIntExtra("buttonType", 1);
            }
        }

        if (type == 2) {
            setTitle(getString(R.string.button2));
        }
        setDisableButtons(type);
        showButtons();

        SystemProperties.set(BUTTON_TEST_ENABLE_FLAG, "1");

        registerPowerKey();
        // Only the two models whose reset label stays visible in setDisableButtons get the reset
        // receiver; every other model hides that label.
        if (AppFeature.getProductModel().contains("PD1923") || AppFeature.getProductModel().contains("PD1924")) {
            registerResetKey();
        }
    }

    /**
     * All values are true, so any key put here is hidden. On a model that matches no product check
     * and has the virtual-key node, only Home, volume up, volume down and power stay visible,
     * giving currentButtonCount 4. On the two reset-key models with type 1, only reset (and Home,
     * if the node exists) remains.
     */
    private void setDisableButtons(int type) {
        mDisableButton = new HashMap<Integer, Boolean>();
        mDisableButton.put(KeyEvent.KEYCODE_CALL, true);
        mDisableButton.put(KeyEvent.KEYCODE_ENDCALL, true);

        if (AppFeature.getProductModel().contains("PD1923")
                || AppFeature.getProductModel().contains("PD1924")) {
            if (type == 1) {
                mDisableButton.put(KeyEvent.KEYCODE_VOLUME_UP, true);
                mDisableButton.put(KeyEvent.KEYCODE_VOLUME_DOWN, true);
                mDisableButton.put(KeyEvent.KEYCODE_POWER, true);
            }
        } else {
            mDisableButton.put(KEYCODE_RESET, true);
        }

        if (AppFeature.getProductModel().contains("PD1913")
                || AppFeature.getProductModel().contains("PD1934")) {
            mDisableButton.put(KeyEvent.KEYCODE_POWER, true);
        }

        mDisableButton.put(KeyEvent.KEYCODE_MUTE, true);

        //没有虚拟按键节点时隐藏Home键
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
        btnVolumnDown = setButton(KeyEvent.KEYCODE_VOLUME_DOWN, R.id.btn_volumn_down);
        btnPower = setButton(KeyEvent.KEYCODE_POWER, R.id.btn_power);
        btnMute = setButton(KeyEvent.KEYCODE_MUTE, R.id.btn_mute);

        btnAI = setButton(KEYCODE_AI, R.id.btn_ai);

        btnReset = setButton(KEYCODE_RESET, R.id.btn_reset);
    }

    /**
     * Must run after setDisableButtons. Hidden labels get tag 0, which handlePressButton ignores;
     * shown labels get PRESS_COUNT and add one to the total.
     */
    private TextView setButton(int keycode, int viewId) {
        TextView button = (TextView) findViewById(viewId);
        Boolean disable = mDisableButton.get(keycode);

        if (disable != null && disable) {
            button.setVisibility(View.GONE);
            button.setTag(0);
        } else {
            button.setTag(PRESS_COUNT);
            currentButtonCount++;
        }
        return button;
    }

    /**
     * The empty body keeps the superclass onAttachedToWindow from being called.
     */
    @Override
    public void onAttachedToWindow() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LogUtil.d(TAG, " onKeyDown keyCode=" + keyCode);
        // Consumes key-down for the tested keys so their default handling does not run; presses
        // are counted only on key up.
        switch (keyCode) {
            case KeyEvent.KEYCODE_ENDCALL:
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_MUTE:
            case KeyEvent.KEYCODE_POWER:
            case KEYCODE_AI:
            case KEYCODE_RESET:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        LogUtil.d(TAG, " onKeyUp keyCode=" + keyCode);
        // Routes each release to its label; releases of hidden keys reach handlePressButton but
        // stop at the tag-0 check.
        switch (keyCode)
        {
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
            case KeyEvent.KEYCODE_VOLUME_UP:
                handlePressButton(btnVolumnUp);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                handlePressButton(btnVolumnDown);
                return true;
            case KeyEvent.KEYCODE_MUTE:
                handlePressButton(btnMute);
                return true;
            case KEYCODE_AI:
                handlePressButton(btnAI);
                return true;
            case KEYCODE_RESET:
                handlePressButton(btnReset);
                return true;
            case KeyEvent.KEYCODE_POWER:
                handlePressButton(btnPower);
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Decrements the remaining-press tag and restyles the label. With PRESS_COUNT 1, the tag goes
     * from 1 to 0: the label turns INVISIBLE (it keeps its layout space, unlike GONE) and the
     * total drops. A label counted from 3 would turn grey, then light grey, then disappear.
     */
    private void handlePressButton(TextView button) {
        LogUtil.d(TAG, "btn:" + button);
        if (button == null) {
            // should not come here
            return;
        }

        // The tag is always an Integer because setButton sets it on every label.
        int restPressCount = (Integer) button.getTag();
        if (restPressCount <= 0) {
            // should not come here too
            return;
        }

        restPressCount--;
        button.setTag(restPressCount);

        switch (restPressCount) {
            case 1:
                button.setTextColor(Color.LTGRAY);
                break;
            case 0:
                button.setVisibility(View.INVISIBLE);

                currentButtonCount--;
                // The last shown key reports a pass; currentButtonCount is then 0, so onDestroy
                // does not report a fail as well.
                if (currentButtonCount <= 0) {
                    EngineerTestBase.returnResult(ButtonTestScreenAfterSale.this, true, true);
                }
                break;
            case 2:
                button.setTextColor(Color.GRAY);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Resets the property that onCreate set to 1.
        SystemProperties.set(BUTTON_TEST_ENABLE_FLAG, "0");

        unregisterPowerKey();
        if (AppFeature.getProductModel().contains("PD1923") || AppFeature.getProductModel().contains("PD1924")) {
            unregisterResetKey(); //芯片复位按键
        }
        // Leaving with keys still untested reports a fail.
        if (currentButtonCount > 0) {
            EngineerTestBase.returnResult(ButtonTestScreenAfterSale.this, true, false);
        }
        super.onDestroy();
    }

    private void registerResetKey() {
        // The null check keeps a second call from registering the receiver twice.
        if (mResetReceiver == null) {
            mResetReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context paramContext, Intent intent) {
                    LogUtil.d(TAG, "Action: " + intent.getAction());
                    // This broadcast stands in for the reset key and is counted against the reset
                    // label.
                    if (intent.getAction().equals("vivo.intent.action.TOP_POWER_KEY_TEST")) {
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
            // Nulling the static field lets the next instance register again.
            unregisterReceiver(mResetReceiver);
            mResetReceiver = null;
        }
    }

    private void registerPowerKey() {
        // Power-key presses come in as this broadcast and are counted against the power label
        // through the same handlePressButton path as key events.
        if (mReceiver == null) {
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context paramContext, Intent intent) {
                    LogUtil.d(TAG, "Action: " + intent.getAction());
                    if (intent.getAction().equals("vivo.intent.action.POWER_KEY_AUTO_TEST")) {
                        handlePressButton(btnPower);
                    }
                }
            };
            IntentFilter mFilter = new IntentFilter();
            mFilter.addAction("vivo.intent.action.POWER_KEY_AUTO_TEST");
            registerReceiver(mReceiver, mFilter);
        }
    }

    private void unregisterPowerKey() {
        if (mReceiver != null) {
            // Unregisters the shared receiver and clears it so that registerPowerKey creates a
            // fresh one next time.
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }
}
