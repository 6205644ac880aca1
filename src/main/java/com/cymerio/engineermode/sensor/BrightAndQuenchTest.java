/*
 * A full-screen, immersive activity that intent extras drive, showing solid colours or a small
 * white square at a chosen window brightness and closing itself on a timer. onCreate and
 * onNewIntent both hand the extras to controlProcess. controlProcess acts on the first key found
 * among exit, enter, white, stop and lcm_color. Every call with extras first cancels any pending
 * message 0, so only the latest timer decides when the activity finishes. The handler calls finish
 * for any message it receives.
 */
package com.cymerio.engineermode.sensor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.ScreenManagerUtil;

public class BrightAndQuenchTest extends Activity{
    private static final String TAG = "BrightAndQuenchTest";
    private static final String KEY_PEM_BRIGHT = "brightness_for_pem";
    private LinearLayout layout;

    /**
     * Finishing through delayed messages lets each command pick its own display time.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            LogUtil.d(TAG, "do finish()");
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtil.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Hides the status and navigation bars, and with sticky immersive mode a swipe shows them
        // only for a short time.
        int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
        int newUiOptions = uiOptions
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Lets the coloured layout extend into the display cutout area on the short edges.
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        getWindow().setAttributes(lp);
        // Writing a Settings.Secure value needs the WRITE_SECURE_SETTINGS permission, and without
        // it this throws a SecurityException.
        Settings.Secure.putInt(getContentResolver(), "immersive_mode_confirmations", 3);

        // Shared with controlProcess, which changes its background and children for each command.
        layout = new LinearLayout(this);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(params);
        setContentView(layout);

        Bundle bundle = this.getIntent().getExtras();
        controlProcess(bundle);
    }


    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.d(TAG, "Resume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.d(TAG, "Pause");
    }

    @Override
    public void onNewIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        controlProcess(bundle);
    }

    private synchronized void controlProcess(Bundle bundle) {
        // Without extras, timers and the screen are left as they are.
        if (bundle == null) {
            LogUtil.d(TAG, "do nothing.");
            return;
        }
        // Cancels any earlier finish, so a new command restarts the display time rather than being
        // cut short.
        mHandler.removeMessages(0);

        if (bundle.containsKey("exit")) {
            LogUtil.d(TAG, "extras: exit");
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // Turns the screen off using the current uptime as the event time, then finishes 10 ms
            // later.
            pm.goToSleep(SystemClock.uptimeMillis());

            mHandler.sendEmptyMessageDelayed(0, 10);
        } else if (bundle.containsKey("enter")) {
            int pem_bright = Settings.System.getInt(getContentResolver(), KEY_PEM_BRIGHT, 0);
            // A nonzero value in this system setting is reset to 0 before the screen is lit.
            if (pem_bright != 0) {
                LogUtil.d(TAG, "pem_bright: " + pem_bright);
                Settings.System.putInt(getContentResolver(), KEY_PEM_BRIGHT, 0);
            }
            
            String enter = bundle.getString("enter", "1");
            // A missing value defaults to 1. A non-numeric value throws a NumberFormatException,
            // which is not caught here.
            int value = Integer.parseInt(enter);
            LogUtil.d(TAG, "extras: enter " + value);
			ScreenManagerUtil.wakeup(this);
            ScreenManagerUtil.disableKeyguard(this, false);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            WindowManager.LayoutParams mWindowParams = getWindow().getAttributes();
            // A window brightness of 1 is full brightness for this window only; it overrides the
            // system level while the window is shown.
            mWindowParams.screenBrightness = 1;
            // 1 gives white, 2 gives the colour #FFE000, and 3 gives black at 2/255, about 0.0078
            // brightness. Any other value keeps the current background at full brightness, and
            // each of these closes after 5 s.
            if (1 == value) {
                layout.setBackgroundColor(Color.WHITE);
            } else if (2 == value) {
                layout.setBackgroundColor(Color.parseColor("#FFE000"));
            } else if (3 == value) {
                layout.setBackgroundColor(Color.BLACK);
                mWindowParams.screenBrightness = 2.0f / 255.0f;
            } else if (4 == value) {
                layout.setBackgroundColor(Color.BLACK);
                mWindowParams.screenBrightness = 1;
                getWindow().setAttributes(mWindowParams);
                // Value 4 returns before the timer, so the black screen stays until a later intent
                // changes or closes it.
                return;
            }
            getWindow().setAttributes(mWindowParams);
            //5s disappear
            mHandler.sendEmptyMessageDelayed(0, 5000);
            LogUtil.d(TAG, "5s auto destory");
        } else if (bundle.containsKey("white")) {
            LogUtil.d(TAG, "extras: white ");
			ScreenManagerUtil.wakeup(this);
            ScreenManagerUtil.disableKeyguard(this, false);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            WindowManager.LayoutParams mWindowParams = getWindow().getAttributes();
            mWindowParams.screenBrightness = 1;
            getWindow().setAttributes(mWindowParams);
            layout.setBackgroundColor(Color.BLACK);

            //White point
            View mView = new View(this);
            // Clearing first stops repeated white commands from stacking squares; after addView
            // the child holds default LinearLayout params, so getLayoutParams is not null.
            layout.removeAllViews();
            layout.addView(mView);
            ViewGroup.LayoutParams paramsIcon = mView.getLayoutParams();
            // The square sits 515 px from the left and 26 px from the top, and it is 31 px on each
            // side.
            mView.setX((float) (500 + 15));
            mView.setY((float) (20 + 6));
            paramsIcon.height = 31;
            paramsIcon.width = 31;
            mView.setLayoutParams(paramsIcon);
            mView.setBackgroundColor(Color.WHITE);
            //4s disappear
            mHandler.sendEmptyMessageDelayed(0, 4000);
        } else if (bundle.containsKey("stop")) {
            ScreenManagerUtil.wakeup(this);
            ScreenManagerUtil.disableKeyguard(this, false);
            String stop = bundle.getString("stop", "1");
            int value = Integer.parseInt(stop);
            LogUtil.d(TAG, "extras: stop " + value);
            // The value is a delay in milliseconds, except that 1 means 10 ms. For example, 3000
            // closes the screen after 3 s.
            if (1 == value) {
                mHandler.sendEmptyMessageDelayed(0, 10);
            } else {
                mHandler.sendEmptyMessageDelayed(0, value);
            }
        } else if (bundle.containsKey("lcm_color")) {
            // Only the key is checked and the value is logged; the screen goes white at full
            // brightness with no timer.
            LogUtil.d(TAG, "extras:  " + bundle.toString());
            ScreenManagerUtil.wakeup(this);
            ScreenManagerUtil.disableKeyguard(this, false);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            WindowManager.LayoutParams mWindowParams = getWindow().getAttributes();
            layout.setBackgroundColor(Color.WHITE);
            mWindowParams.screenBrightness = 1;
            getWindow().setAttributes(mWindowParams);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHandler != null) {
            // Drops a pending finish so the handler does not call finish after the activity is
            // destroyed.
            mHandler.removeMessages(0);
        }
    }
}
