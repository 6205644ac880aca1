/*
 * Shows a white full-screen page for LCM colour temperature calibration and stores calibration
 * progress through CalibrateTestRecovery, driven by intent extras. onCreate hides the system bars,
 * sets the white layout, sends "battery_mode set 0" and passes the launch extras to
 * controlProcess. onNewIntent passes later extras to the same method. Key "exit" finishes the
 * activity. Key "enter" stores 1 for the chosen display, sets the multi-display state, keeps the
 * screen on, wakes it and calls disableKeyguard. Key "state" stores the pass or fail result and
 * then finishes. Every finish goes through message 0 on mHandler.
 */
package com.cymerio.engineermode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.cymerio.engineermode.socketcommand.BatteryMode;
import com.cymerio.engineermode.utils.CalibrateTestRecovery;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.ScreenManagerUtil;
import com.cymerio.engineermode.utils.SystemUtil;

public class LcmColorTempCalibration extends Activity {
    private final String TAG = "LcmColorTempCalibration";
    /**
     * Any message finishes the activity, so finishing happens on a later turn of the main loop
     * rather than inside controlProcess.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            LogUtil.d(TAG, "do finish()");
            finish();
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LcmTestScreen.immersive_mode_confirmations(this,true);
        int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
        int newUiOptions = uiOptions;
        newUiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(newUiOptions);

        LinearLayout ll = new LinearLayout(LcmColorTempCalibration.this);
        ViewGroup.LayoutParams wrapContent = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ll.setLayoutParams(wrapContent);
        ll.setBackgroundColor(Color.WHITE);
        setContentView(ll);

        BatteryMode mBatteryMode = new BatteryMode(this);
        mBatteryMode.command("battery_mode set 0");

        Bundle bundle = this.getIntent().getExtras();
        controlProcess(bundle);
    }

    @Override
    public void onNewIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        controlProcess(bundle);
    }

    /**
     * Keys are tested in the order exit, enter, state; only the first one present is handled, and
     * a bundle with none of them does nothing more than cancel a pending finish.
     */
    private synchronized void controlProcess(Bundle bundle) {
        if (bundle == null) {
            LogUtil.d(TAG, "do nothing.");
            return;
        }

        // Drops a finish that is still queued, so an "enter" arriving right after an "exit" keeps
        // the activity open.
        mHandler.removeMessages(0);
        if (bundle.containsKey("exit")) {
            LogUtil.d(TAG, "extras: exit");
            mHandler.sendEmptyMessage(0);
        } else if (bundle.containsKey("enter")) {
            // A missing display_id defaults to 0, which takes the front-display branch.
            int display_id = bundle.getInt("display_id", 0);
            LogUtil.d(TAG, "extras: enter display_id:" + display_id);
            CalibrateTestRecovery CalibrateTest = new CalibrateTestRecovery();
            // 4096 identifies the back display
            if (4096 == display_id) {
                CalibrateTest.setValue("lcm_color_temp_cali_back", 1);
                SystemUtil.requestMultiDisplayState(this, true);
            } else {
                CalibrateTest.setValue("lcm_color_temp_cali", 1);
                SystemUtil.requestMultiDisplayState(this, false);
            }
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            WindowManager.LayoutParams mLayoutParams = getWindow().getAttributes();
            mLayoutParams.screenBrightness = (float) 1.0;

            ScreenManagerUtil.wakeup(this);
            ScreenManagerUtil.disableKeyguard(this, false);
        } else if (bundle.containsKey("state")) {
            String state = bundle.getString("state", "fail");
            int display_id = bundle.getInt("display_id", 0);
            LogUtil.d(TAG, "extras: display_id:" + display_id + ",state:" + state);
            // Example: "pass" stores 1, while "fail", any other text, or no state value (which
            // defaults to "fail") stores 2.
            int pass = ("pass".equals(state)) ? 1 : 2;
            CalibrateTestRecovery CalibrateTest = new CalibrateTestRecovery();
            if (4096 == display_id) {
                CalibrateTest.setValue("lcm_color_temp_cali_back", pass);
            } else {
                CalibrateTest.setValue("lcm_color_temp_cali", pass);
            }
            mHandler.sendEmptyMessage(0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
