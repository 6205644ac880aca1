/*
 * Runs a full-screen panel color test in which the volume keys move an index through a list of
 * solid backgrounds, or through a shorter list that includes a gray-bordered white frame. A
 * Handler message paints each chosen item. onCreate records the brightness, fingerprint-unlock and
 * smart-wake settings, then forces manual maximum brightness, a bright wake lock and disabled wake
 * gestures. onDestroy releases the lock and writes the recorded values back. onResume turns the
 * navigation gesture setting off and onPause restores it. When launched with "is_aqc_testing", the
 * activity returns a navigation result to its caller instead of cycling freely, and it asks for
 * confirmation before exiting on Back or Home.
 */
package com.cymerio.engineermode.verifytest.lcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.LcmTestScreen;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.ScreenManagerUtil;
import com.cymerio.engineermode.verifytest.aqc.AqcVerifyTest;
import com.cymerio.engineermode.verifytest.interference.TwoButtonDialogUtils;

public class LcmChooseTest extends Activity {

    /**
     * Message codes sent to MyHandler as msg.what, and also the values curColor steps through;
     * what each code paints depends on which branch of handleMessage runs.
     */
    private final int RED_ID = 0;
    private final int BLACK_ID = 1;
    private final int WHITE_ID = 2;
    private final int BLACK64_ID = 3;
    private final int BLUE_ID = 4;
    private final int GREEN_ID = 5;
    /**
     * Highest index curColor may reach before wrapping: 5 covers all six codes, and onCreate
     * lowers it to 2 when a "TouchLcmTest" extra is present, so only codes 0 to 2 are used then.
     */
    private int TEST_ITEM_TOTAL = 5;

    private MyHandler mHandler;
    private LinearLayout layout;
    private DrawSimpleTestView mDrawSimpleTestView;

    private int mWidth;
    private int mHeight;

    private static final int NAVIGATION_GESTURE_ON = 1;
    private static final int NAVIGATION_GESTURE_OFF = 0;
    private static final int NAVIGATION_GESTURE_TEMP_ON = 2;
    public static final int NAVIGATION_GESTURE_ON_HOME_INDICATOR = 3;
    private static final String NAVIGATION_GESTURE = "navigation_gesture_on";
    /**
     * Navigation gesture value read in onResume (1 when the setting is absent) and written back in
     * onPause.
     */
    private int mDefaultGesture;

    /**
     * Holds the "TouchLcmTest" extra; only the exact value "simple" selects the framed-view branch
     * in MyHandler, while any other non-null value keeps the solid palette but limited to three
     * items.
     */
    private String simpleTest = null;
    private int curColor = RED_ID;
    /**
     * True for 2 seconds after each paint; key presses during that window only show the wait
     * toast, so items cannot be stepped through faster than the timer.
     */
    private boolean mWait = false;
    private Toast mToast = null;

    private ScreenStatusReceiver mScreenStatusReceiver;

    /**
     * -1 means not recorded; resumeCurrentSetting writes brightness back only when both fields
     * were read.
     */
    private int mSystemMode = -1;
    private float mSystemBlight = -1;
    public static final String FIELD_FP_UNLOCK_SWITCH = "finger_unlock_open";
    private int INT_FIELD_FP_UNLOCK_SWITCH = 0;
    private int WAKE_UP_SWITCH = 0;

    private PowerManager.WakeLock mWakeLock;

    private final String TAG = "LcmChooseTest";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LcmTestScreen.immersive_mode_confirmations(this, true);
        int decorVisibility = getWindow().getDecorView().getSystemUiVisibility();
        decorVisibility = decorVisibility | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(decorVisibility);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        getWindow().setAttributes(lp);

        boolean isAqcTesting = getIntent().getBooleanExtra("is_aqc_testing", false);
        if (isAqcTesting) {
            getWindow().addPrivateFlags(AppFeature.FLAG_HOMEKEY_DISPATCHED);
        }
        // An "exit" extra finishes and returns before the layout, receiver, wake lock and setting
        // overrides exist, so nothing is recorded or overridden for this launch.
        if (null != getIntent().getExtras()) {
            if (getIntent().getExtras().containsKey("exit")) {
                LogUtil.e(TAG, "exit");
                finish();
                return;
            } else if (getIntent().getExtras().containsKey("enter")) {
                ScreenManagerUtil.wakeup(this);
                ScreenManagerUtil.disableKeyguard(this, false);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                                         WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }

        // Real metrics include the system bar areas, so the frame bitmap spans the whole panel;
        // mWidth and mHeight must be set before DrawSimpleTestView is constructed below, because
        // its constructor reads them.
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(metric);
        mWidth = metric.widthPixels;
        mHeight = metric.heightPixels;
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        layout = new LinearLayout(this);
        layout.setLayoutParams(params);
        setContentView(layout);
        mHandler = new MyHandler();
        mDrawSimpleTestView = new DrawSimpleTestView(this);

        // Both branches post message 0, so the test always opens on the first item; the extra only
        // changes the wrap limit and which handler branch runs.
        if (null != getIntent().getStringExtra("TouchLcmTest")) {
            TEST_ITEM_TOTAL = 2;
            simpleTest = getIntent().getStringExtra("TouchLcmTest");
            LogUtil.d(TAG, "simpleTest: " + simpleTest);
            mHandler.sendEmptyMessage(0);
        } else {
            mHandler.sendEmptyMessage(0);
        }

        // recordCurrentSetting must run before the setters below overwrite brightness,
        // fingerprint-unlock and smart-wake values; otherwise onDestroy would write the forced
        // values back.
        recordCurrentSetting();
        registSreenStatusReceiver();
        setBacklightMaxBrightness();
        keepScreenOn();
        closeSmartWake();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Only "exit" is handled here; the new intent is not stored with setIntent, so later
        // is_aqc_testing checks still read the launching intent.
        Bundle bundle = intent.getExtras();
        if (null != bundle && bundle.containsKey("exit")) {
            LogUtil.e(TAG, "exit");
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            boolean isAqcTesting = getIntent().getBooleanExtra("is_aqc_testing", false);
            if (!isAqcTesting) {
                // Saves the current gesture value (1 when absent) for onPause, then writes
                // NAVIGATION_GESTURE_OFF for as long as the activity stays in front; AQC runs
                // leave the setting alone.
                mDefaultGesture = Settings.Secure.getInt(getContentResolver(),
                        NAVIGATION_GESTURE, 1);
                LogUtil.d(TAG, "mDefaultGesture:" + mDefaultGesture);
                Settings.Secure.putInt(getContentResolver(),
                        NAVIGATION_GESTURE, NAVIGATION_GESTURE_OFF);
            } else {
                LogUtil.d(TAG, "onResume:aqctest do nothing");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        LogUtil.d(TAG, "Resume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
        boolean isAqcTesting = getIntent().getBooleanExtra("is_aqc_testing", false);
        if (!isAqcTesting) {
            // Restores the value saved in onResume; because resume and pause pair up, each resume
            // re-reads the setting before overwriting it.
            Settings.Secure.putInt(getContentResolver(),
                    NAVIGATION_GESTURE, mDefaultGesture);
        } else {
            LogUtil.d(TAG, "onResume:aqctest do nothing");
        }
        LogUtil.d(TAG, "onPause()");
    }

    /**
     * Posted by MyHandler 2000 ms after each paint to reopen key input.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            mWait = false;
        }
    };

    private void showToast() {
        // A single Toast is created lazily and re-shown on each blocked press; onPause cancels it
        // and clears the field so the next press builds a new one.
        if (mToast == null) {
            mToast = Toast.makeText(this, R.string.lcm_wait_alert,
                    500);
        }
        mToast.show();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LogUtil.e(TAG, "keyCode = " + keyCode);
        // Volume up in AQC mode finishes at once with aqc_result "previous". Otherwise it steps
        // forward and wraps past TEST_ITEM_TOTAL to 0; for example, curColor 5 with a total of 5
        // becomes 0 (red).
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (getIntent().getBooleanExtra("is_aqc_testing", false)) {
                Intent sucExit = new Intent(this, AqcVerifyTest.class);
                sucExit.putExtra("aqc_result", "previous");
                setResult(Activity.RESULT_OK, sucExit);
                finish();
                return true;
            } else {
                if (mWait) {
                    showToast();
                    return true;
                }
                curColor++;
                if (curColor > TEST_ITEM_TOTAL) {
                    curColor = 0;
                }
                mHandler.sendEmptyMessage(curColor);
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // Volume down steps back, wrapping from 0 to TEST_ITEM_TOTAL. In AQC mode, reaching 0
            // ends the test with aqc_result "LcmTestScreen": from 1 a press reaches 0 and
            // finishes, while from the starting 0 it wraps to 5 and paints that item.
            if (mWait) {
                showToast();
                return true;
            }
            curColor--;
            if (curColor < 0) {
                curColor = TEST_ITEM_TOTAL;
            }
            if (getIntent().getBooleanExtra("is_aqc_testing", false)) {
                if (curColor == 0) {
                    Intent sucExit = new Intent(this, AqcVerifyTest.class);
                    sucExit.putExtra("aqc_result", "LcmTestScreen");
                    setResult(Activity.RESULT_OK, sucExit);
                    finish();
                } else {
                    mHandler.sendEmptyMessage(curColor);
                }
            } else {
                mHandler.sendEmptyMessage(curColor);
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_BACK) {
            if (getIntent().getBooleanExtra("is_aqc_testing", false)) {
                TwoButtonDialogUtils.showDialogCustom(LcmChooseTest.this, R.string.dialog_exit,
                        R.string.test_running, new TwoButtonDialogUtils.OnDialogClicked() {
                    @Override
                    public void onPositiveClicked() {
                        LcmChooseTest.this.finish();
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
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Paints the item for msg.what, then sets mWait and schedules mRunnable; codes without a case
     * return early, so they never start the wait.
     */
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Simple branch: 0 shows the framed bitmap view, 1 clears it and shows 0xff404040
            // gray, and 2 clears it and shows black. removeAllViews is needed because the frame
            // view covers the layout background.
            if (simpleTest != null && simpleTest.equals("simple")) {
                switch (msg.what) {
                    case RED_ID:
                        layout.removeAllViews();
                        layout.addView(mDrawSimpleTestView);
                        break;
                    case BLACK_ID:
                        layout.removeAllViews();
                        int black64_simple_background = 0xff404040;
                        layout.setBackgroundColor(black64_simple_background);
                        break;
                    case WHITE_ID:
                        layout.removeAllViews();
                        layout.setBackgroundColor(Color.BLACK);
                        break;
                    default:
                        return;
                }
            } else {
                // The full branch only sets the layout background and never adds the frame view,
                // so the background stays visible.
                switch (msg.what) {
                    case RED_ID:
                        layout.setBackgroundColor(Color.RED);
                        break;
                    case BLACK_ID:
                        layout.setBackgroundColor(Color.BLACK);
                        break;
                    case WHITE_ID:
                        layout.setBackgroundColor(Color.WHITE);
                        break;
                    case BLACK64_ID:
                        int black64_background = 0xff404040;
                        layout.setBackgroundColor(black64_background);
                        break;
                    case BLUE_ID:
                        layout.setBackgroundColor(Color.BLUE);
                        break;
                    case GREEN_ID:
                        layout.setBackgroundColor(Color.GREEN);
                        break;
                    default:
                        return;
                }
            }
            mWait = true;
            mHandler.postDelayed(mRunnable, 2000);
        }
    }

    /**
     * Pre-renders one full-screen bitmap in the constructor: a 0xff404040 border with top and
     * bottom strips of mHeight/50 and side strips of mWidth/40, filled white inside. For 1080x2400
     * the strips are 48 and 27 px and the white rect is (27,48)-(1053,2352); onDraw only copies
     * the bitmap to the screen.
     */
    public class DrawSimpleTestView extends View {
        private Bitmap mBitmap;
        private Canvas mCanvas;
        private Paint mBitmapPaint;
        private Paint mRectPaint;
        private Rect mRect;

        private int mTopAndBottomMargin;
        private int mSideMargin;
        private int color64 = 0xff404040;

        public DrawSimpleTestView(Context context) {
            super(context);

            mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mBitmap);
            mBitmapPaint = new Paint(Paint.DITHER_FLAG);
            mRectPaint = new Paint();

            mRectPaint.setStyle(Paint.Style.FILL);
            mRectPaint.setColor(color64);
            mTopAndBottomMargin = mHeight / 50;
            mRect = new Rect(0, 0, mWidth, mTopAndBottomMargin);
            mCanvas.drawRect(mRect, mRectPaint);

            mRectPaint.setColor(color64);
            // The integer expression evaluates left to right, so it equals mWidth / 40; for
            // example, 1080 becomes 5400, then 1080, then 27.
            mSideMargin = mWidth * 5 / 5 / 40;
            mRect = new Rect(0, 0, mSideMargin, mHeight);
            mCanvas.drawRect(mRect, mRectPaint);

            mRectPaint.setColor(color64);
            mTopAndBottomMargin = mHeight / 50;
            mRect = new Rect(0, mHeight - mTopAndBottomMargin, mWidth, mHeight);
            mCanvas.drawRect(mRect, mRectPaint);

            mRectPaint.setColor(color64);
            mSideMargin = mWidth * 5 / 5 / 40;
            mRect = new Rect(mWidth - mSideMargin, 0, mWidth, mHeight);
            mCanvas.drawRect(mRect, mRectPaint);

            // Drawn last, using the margins from the earlier steps, so exactly the border strips
            // stay gray.
            mRectPaint.setColor(Color.WHITE);
            mRect = new Rect(mSideMargin, mTopAndBottomMargin, mWidth - mSideMargin,
                    mHeight - mTopAndBottomMargin);
            mCanvas.drawRect(mRect, mRectPaint);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
        }

        /**
         * Called from onDestroy; once the bitmap is recycled, the view must not be drawn again.
         */
        private void recycleBitmap() {
            try {
                if (mBitmap != null) {
                    mBitmap.recycle();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void registSreenStatusReceiver() {
        // Screen on/off broadcasts go to ScreenStatusReceiver, which dismisses the keyguard again
        // on each screen-on.
        mScreenStatusReceiver = new ScreenStatusReceiver();
        IntentFilter screenStatusIF = new IntentFilter();
        screenStatusIF.addAction(Intent.ACTION_SCREEN_ON);
        screenStatusIF.addAction(Intent.ACTION_SCREEN_OFF);

        registerReceiver(mScreenStatusReceiver, screenStatusIF);
    }

    /**
     * Writes 0 to a set of wake-gesture System settings and to the fingerprint-unlock switch. Only
     * the fingerprint switch and "bbk_smart_wakeup" are recorded and restored later, so the others
     * remain 0 after the test.
     */
    private void closeSmartWake() {
        Settings.System.putInt(this.getContentResolver(), "bbk_screen_disable_to_unlock_setting", 0);
        Settings.System.putInt(this.getContentResolver(), "bbk_quick_open_camera_setting", 0);
        Settings.System.putInt(this.getContentResolver(), "bbk_screen_disable_wake_dial_setting", 0);
        Settings.System.putInt(this.getContentResolver(), "bbk_screen_disable_wake_music_setting", 0);
        Settings.System.putInt(this.getContentResolver(), "bbk_screen_disable_change_music_setting", 0);
        Settings.System.putInt(this.getContentResolver(), "bbk_screen_disable_wake_browser_setting", 0);
        Settings.System.putInt(this.getContentResolver(), "bbk_screen_disable_wake_qq_setting", 0);
        Settings.System.putInt(this.getContentResolver(), "bbk_screen_disable_wake_wechat_setting", 0);
        Settings.System.putInt(this.getContentResolver(), "bbk_screen_disable_wake_facebook_setting", 0);
        Settings.System.putInt(this.getContentResolver(), "bbk_screen_disable_wake_email_setting", 0);
        Settings.System.putInt(this.getContentResolver(), "bbk_smart_wakeup", 0);
        Settings.System.putInt(this.getContentResolver(), FIELD_FP_UNLOCK_SWITCH, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mDrawSimpleTestView != null) {
            mDrawSimpleTestView.recycleBitmap();
        }
        // Not registered when onCreate finished early on an "exit" request
        if (mScreenStatusReceiver != null) {
            unregisterReceiver(mScreenStatusReceiver);
        }
        boolean isAqcTesting = getIntent().getBooleanExtra("is_aqc_testing", false);
        if (isAqcTesting) {
            LogUtil.d(TAG, "is_aqc_testing");
        } else {
            // The keyguard is re-enabled only outside AQC runs, pairing with the disableKeyguard
            // calls from the "enter" extra and from screen-on broadcasts.
            ScreenManagerUtil.enableKeyguard(this);
        }

        // Null when onCreate returned early on "exit"; otherwise it was acquired in keepScreenOn
        // without a timeout and is held until here.
        if (mWakeLock != null) {
            mWakeLock.release();
        }
        // Skipped after an early "exit" finish, when the recorded fields still hold their
        // initial values.
        if (mScreenStatusReceiver != null) {
            resumeCurrentSetting();
        }
    }

    class ScreenStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each screen-on dismisses the keyguard again, so the test is visible after the panel
            // was switched off and back on.
            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                LogUtil.e(TAG, "ACTION_SCREEN_ON");
                ScreenManagerUtil.disableKeyguard(LcmChooseTest.this, false);
            } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                LogUtil.e(TAG, "ACTION_SCREEN_OFF");
            }
        }
    }

    private void keepScreenOn() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Acquired without a timeout, so the release in onDestroy is the only place it ends.
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
                "keepScreenOn");
        mWakeLock.acquire();
    }

    private void setBacklightMaxBrightness() {
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            float max = pm.getBrightnessConstraint(PowerManager.BRIGHTNESS_CONSTRAINT_TYPE_MAXIMUM);
            // Manual mode is set before the maximum from the brightness constraint is written as a
            // fixed float value; any exception is only logged.
            Settings.System.putInt(getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            Settings.System.putFloat(getContentResolver(),
                    "screen_brightness_float", max);
        } catch (Exception e) {
            LogUtil.e(TAG, "setBacklightMaxBrightness Exception:" + e.getMessage());
        }
    }

    /**
     * Fingerprint and smart-wake values default to 0 when absent. The brightness-mode read has no
     * default, so if it throws, mSystemMode and mSystemBlight stay -1 and resumeCurrentSetting
     * skips brightness, while the two switches read before it are still restored.
     */
    private void recordCurrentSetting() {
        try {
            INT_FIELD_FP_UNLOCK_SWITCH = Settings.System.getInt(this.getContentResolver(),
                    FIELD_FP_UNLOCK_SWITCH, 0);
            WAKE_UP_SWITCH = Settings.System.getInt(this.getContentResolver(),
                    "bbk_smart_wakeup", 0);
            mSystemMode = Settings.System.getInt(getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE);
            mSystemBlight = Settings.System.getFloat(getContentResolver(),
                    "screen_brightness_float", 0);
            LogUtil.d(TAG, "mSystemMode:" + mSystemMode + ", mSystemBlight:" + mSystemBlight);
        } catch (Exception e) {
            LogUtil.e(TAG, "recordCurrentSetting Exception:" + e.getMessage());
        }
    }

    private void resumeCurrentSetting() {
        try {
            Settings.System.putInt(this.getContentResolver(),
                    FIELD_FP_UNLOCK_SWITCH, INT_FIELD_FP_UNLOCK_SWITCH);
            Settings.System.putInt(this.getContentResolver(),
                    "bbk_smart_wakeup", WAKE_UP_SWITCH);
            // Both must differ from the -1 sentinel, since a partial read would leave one of them
            // unset.
            if (mSystemMode != -1 && mSystemBlight != -1) {
                Settings.System.putInt(getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS_MODE, mSystemMode);
                Settings.System.putFloat(getContentResolver(),
                        "screen_brightness_float", mSystemBlight);
                LogUtil.d(TAG, "mSystemMode:" + mSystemMode + ", mSystemBlight:" + mSystemBlight);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "resumeCurrentSetting Exception:" + e.getMessage());
        }
    }
}
