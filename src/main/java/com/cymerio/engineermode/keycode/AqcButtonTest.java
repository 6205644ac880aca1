/*
 * Runs a hardware-key check in which each of eight labels stands for one key pressed once or
 * twice, and a label is hidden when its gesture is seen. Volume and AI key-ups arrive through
 * onKeyUp, while power presses (and AI presses on multi-display devices) arrive as broadcasts
 * handled by ObservedKey. Every source uses the same 500 ms scheme: a first press posts a delayed
 * single-press runnable, and a second press inside the window clears that runnable's flag and
 * counts as a double press. handlePressButton lowers the shared count of pending labels, and when
 * it reaches zero a background thread returns RESULT_OK to the caller. onResume sets the test
 * property and registers the receiver, and onPause undoes both, so the two must stay paired.
 */
package com.cymerio.engineermode.keycode;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemProperties;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.SystemUtil;
import com.cymerio.engineermode.verifytest.aqc.AqcVerifyTest;
import com.cymerio.engineermode.verifytest.interference.TwoButtonDialogUtils;

public class AqcButtonTest extends Activity {

    private final String TAG = "AqcButtonTest";

    /**
     * System property set to "1" while the screen is resumed and back to "0" in onPause.
     */
    private final String BUTTON_TEST_ENABLE_FLAG = "sys.engineermode.key_test";

    /**
     * How many detections a counted label needs before it is hidden; kept as the label's view tag.
     */
    private final int PRESS_COUNT = 1;

    /**
     * Labels still waiting to be hidden: setButton adds one per counted label, and
     * handlePressButton removes one per hit.
     */
    private int currentButtonCount = 0;
    /**
     * Read once in onCreate; it decides in onResume and onPause whether AI presses come by
     * broadcast or the AI key function is toggled.
     */
    private boolean mIsSupportMultiDisplay = false;

    private TextView mVolUpOnce;
    private TextView mVolUpTwice;
    private TextView mVolDownOnce;
    private TextView mVolDownTwice;
    private TextView mPowerOnce;
    private TextView mPowerTwice;
    private TextView mAIOnce;
    private TextView mAITwice;

    private Handler mHandler = new Handler();
    /**
     * Milliseconds that separate a single press from a double press, and also the delay before a
     * single-press runnable acts.
     */
    private static final long INTERVAL_TIME = 500;
    /**
     * Each flag is set by a first press and cleared by a second press inside the window; the
     * matching delayed runnable reads it.
     */
    private boolean mIsVolUpSingleClick = false;
    private boolean mIsVolDownSingleClick = false;
    private boolean mIsPowerSingleClick = false;
    private boolean mIsAISingleClick = false;

    /**
     * Time of the press that opened the current window; it starts at 0, so the first press always
     * opens a window.
     */
    private long mCurrentTimeVolUp;
    private long mCurrentTimeVolDown;
    private long mCurrentTimePower;
    private long mCurrentTimeAI;
    private static final int KEYCODE_AI = 308;

    /**
     * Started on its own thread by handlePressButton; it waits 500 ms, then sets RESULT_OK with an
     * aqc_result extra of "AqcButtonTest" and closes the screen.
     */
    Runnable mRunnable = new Runnable() {
        public void run() {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Intent tmpIntent = new Intent(AqcButtonTest.this, AqcVerifyTest.class);
            tmpIntent.putExtra("aqc_result", "AqcButtonTest");
            setResult(RESULT_OK, tmpIntent);
            finish();
        }
    };

    /**
     * Fires INTERVAL_TIME after a first press and marks the single-press label only if no second
     * press cleared the flag meanwhile.
     */
    Runnable mVolUpSingleClickRunnable = new Runnable() {
        public void run() {
            if (mIsVolUpSingleClick) {
                handlePressButton(mVolUpOnce);
            }
        }
    };

    Runnable mVolDownSingleClickRunnable = new Runnable() {
        public void run() {
            if (mIsVolDownSingleClick) {
                handlePressButton(mVolDownOnce);
            }
        }
    };

    Runnable mPowerSingleClickRunnable = new Runnable() {
        public void run() {
            if (mIsPowerSingleClick) {
                handlePressButton(mPowerOnce);
            }
        }
    };

    Runnable mAISingleClickRunnable = new Runnable() {
        public void run() {
            if (mIsAISingleClick) {
                handlePressButton(mAIOnce);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra("is_aqc_testing", false)) {
            // The private home-key flag is added only when the caller passes is_aqc_testing as
            // true.
            getWindow().addPrivateFlags(AppFeature.FLAG_HOMEKEY_DISPATCHED);
        }
        setContentView(R.layout.aqc_key_button);
        // Must follow setContentView, because setButton looks up the labels in this layout.
        showButtons();
        mIsSupportMultiDisplay = SystemUtil.isSupportMultiDisplay(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SystemProperties.set(BUTTON_TEST_ENABLE_FLAG, "1");
        mObservedKey = new ObservedKey();
        IntentFilter filter = new IntentFilter();
        // Power presses are always counted from this broadcast. The AI broadcast is added only on
        // multi-display devices; otherwise the AI key function is switched on here and off again
        // in onPause.
        filter.addAction("vivo.intent.action.POWER_KEY_AUTO_TEST");
        if (mIsSupportMultiDisplay) {
            filter.addAction("vivo.intent.action.AI_KEY_AUTO_TEST");
        } else {
            AIKeyUtil.setJoviKeyFunction(this, true);
        }

        registerReceiver(mObservedKey, filter);
    }

    @Override
    protected void onPause() {
        LogUtil.d(TAG, "onPause");
        SystemProperties.set(BUTTON_TEST_ENABLE_FLAG, "0");
        // The receiver is created anew on each resume and nulled here, so a second pause does not
        // unregister it twice.
        if(mObservedKey != null) {
            unregisterReceiver(mObservedKey);
            mObservedKey = null;
        }
        if (!mIsSupportMultiDisplay) {
            AIKeyUtil.setJoviKeyFunction(this, false);
        }
        super.onPause();
    }

    /**
     * Tags a label with PRESS_COUNT and counts it, or hides it with tag 0 so handlePressButton
     * ignores it and it never holds the test open. AI labels count only when AppFeature.BBK_AI_KEY
     * is on and the model check passes.
     */
    private TextView setButton(int buttonId) {
        TextView button = (TextView) findViewById(buttonId);

        if ((buttonId == R.id.aqc_key_btn_ai_once) ||
            (buttonId == R.id.aqc_key_btn_ai_twice)) {
            if (AppFeature.BBK_AI_KEY) {
                // PD1821 skips the AI key buttons
                if(AppFeature.getProductModel().contains("PD1821")) {
                    button.setVisibility(View.GONE);
                    button.setTag(0);
                } else {
                    button.setTag(PRESS_COUNT);
                    currentButtonCount ++;
                }
            } else {
                button.setVisibility(View.GONE);
                button.setTag(0);
            }
        } else {
            button.setTag(PRESS_COUNT);
            currentButtonCount ++;
        }

        return button;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Down events of the tested keys are consumed so they get no default handling; presses are
        // counted on key-up.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_POWER:
            case KEYCODE_AI:
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Home and Back ask for confirmation; only the positive button ends the test early,
            // without a result.
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_BACK:
                TwoButtonDialogUtils.showDialogCustom(AqcButtonTest.this,
                        R.string.dialog_exit, R.string.test_running,
                        new TwoButtonDialogUtils.OnDialogClicked() {
                            public void onPositiveClicked() {
                                finish();
                            }

                            public void onNegativeClicked() {
                            }
                        });
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                // Example: a press at t=1000 finds 1000-0 > 500, records 1000 and posts the
                // runnable. A press at t=1300 finds 300 ≤ 500, clears the flag and hides the twice
                // label. At t=1500 the runnable sees the flag false and leaves the once label.
                if ((System.currentTimeMillis() - mCurrentTimeVolUp) > INTERVAL_TIME) {
                    mCurrentTimeVolUp = System.currentTimeMillis();
                    mIsVolUpSingleClick = true;
                    mHandler.postDelayed(mVolUpSingleClickRunnable, INTERVAL_TIME);
                } else {
                    mIsVolUpSingleClick = false;
                    handlePressButton(mVolUpTwice);
                }
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if ((System.currentTimeMillis() - mCurrentTimeVolDown) > INTERVAL_TIME) {
                    mCurrentTimeVolDown = System.currentTimeMillis();
                    mIsVolDownSingleClick = true;
                    mHandler.postDelayed(mVolDownSingleClickRunnable, INTERVAL_TIME);
                } else {
                    mIsVolDownSingleClick = false;
                    handlePressButton(mVolDownTwice);
                }
                return true;
            case KEYCODE_AI:
                if ((System.currentTimeMillis() - mCurrentTimeAI) > INTERVAL_TIME) {
                    mCurrentTimeAI = System.currentTimeMillis();
                    mIsAISingleClick = true;
                    mHandler.postDelayed(mAISingleClickRunnable, INTERVAL_TIME);
                } else {
                    mIsAISingleClick = false;
                    handlePressButton(mAITwice);
                }
                return true;
            case KeyEvent.KEYCODE_POWER:
                // Power key-ups are consumed but not counted here; power presses are counted only
                // through the broadcast in ObservedKey.
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * Null labels and labels whose tag is already 0 are ignored, so each counted label lowers
     * currentButtonCount at most once. INVISIBLE keeps the label's space in the layout.
     */
    private void handlePressButton(TextView button) {
        LogUtil.d(TAG, "btn:" + button);
        if (button == null) return;

        int pressCount = (int)button.getTag();
        if (pressCount <= 0) return;

        pressCount -= 1;
        button.setTag(pressCount);
        button.setVisibility(View.INVISIBLE);

        currentButtonCount -= 1;
        // The count starts positive because the volume and power labels are always counted, so the
        // finishing thread starts when the last counted label is hidden.
        if (currentButtonCount <= 0) {
            new Thread(mRunnable).start();
        }
    }

    private void showButtons() {
        mVolUpOnce = setButton(R.id.aqc_key_btn_vol_up_once);
        mVolUpTwice = setButton(R.id.aqc_key_btn_vol_up_twice);

        mVolDownOnce = setButton(R.id.aqc_key_btn_vol_down_once);
        mVolDownTwice = setButton(R.id.aqc_key_btn_vol_down_twice);

        mPowerOnce = setButton(R.id.aqc_key_btn_power_once);
        mPowerTwice = setButton(R.id.aqc_key_btn_power_twice);

        mAIOnce = setButton(R.id.aqc_key_btn_ai_once);
        mAITwice = setButton(R.id.aqc_key_btn_ai_twice);
    }

    private ObservedKey mObservedKey;
    /**
     * Applies the same single/double timing to broadcast presses. Power uses its own timestamp,
     * while AI shares mCurrentTimeAI and its flag with the onKeyUp path.
     */
    public class ObservedKey extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "Action:" + intent.getAction());
            if (intent.getAction().equals("vivo.intent.action.POWER_KEY_AUTO_TEST")) {
                if ((System.currentTimeMillis() - mCurrentTimePower) > INTERVAL_TIME) {
                    mCurrentTimePower = System.currentTimeMillis();
                    mIsPowerSingleClick = true;
                    mHandler.postDelayed(mPowerSingleClickRunnable, INTERVAL_TIME);
                } else {
                    mIsPowerSingleClick = false;
                    handlePressButton(mPowerTwice);
                }
            } else if (intent.getAction().equals("vivo.intent.action.AI_KEY_AUTO_TEST")) {
                if ((System.currentTimeMillis() - mCurrentTimeAI) > INTERVAL_TIME) {
                    mCurrentTimeAI = System.currentTimeMillis();
                    mIsAISingleClick = true;
                    mHandler.postDelayed(mAISingleClickRunnable, INTERVAL_TIME);
                } else {
                    mIsAISingleClick = false;
                    handlePressButton(mAITwice);
                }
            }
        }
    }
}
