/*
 * Vibrates the device in a repeating pattern while this screen is in the foreground, starting in
 * onResume and stopping in onPause. When started with the is_aqc_testing extra, the screen becomes
 * one step of a test sequence. Volume down passes the step, but only after a two-second wait set
 * up in onCreate; volume up asks for the previous step; back or home asks for confirmation before
 * leaving. Each answer goes back to the caller as an aqc_result extra. Without that extra, keys
 * keep their default handling.
 */
package com.cymerio.engineermode.motor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.verifytest.aqc.AqcVerifyTest;
import com.cymerio.engineermode.verifytest.interference.TwoButtonDialogUtils;

public class MotorTestScreen extends Activity {

    private Vibrator mVibrator;

    /**
     * True from onCreate until mRunnable runs two seconds later; while it is true, volume down
     * only shows a wait message and does not finish the screen.
     */
    private boolean mWait = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same extra is read again in each key handler, so the launching intent fixes the AQC
        // behaviour, including the KEYCODE_HOME branch in onKeyUp.
        if (getIntent().getBooleanExtra("is_aqc_testing", false)) {
            // Applied only in AQC testing.
            getWindow().addPrivateFlags(AppFeature.FLAG_HOMEKEY_DISPATCHED);
        }
        // For after-sale runs, keeps the screen on, wakes it, and shows the window over the lock
        // screen, so the test can run on a dark or locked device.
        if (AppFeature.BBK_ENGINEER_AFTER_SALE_RUNNING) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
        setTitle(R.string.motor);
        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        Handler h = new Handler();
        mWait = true;
        // The Handler is created on the main thread, so mRunnable clears mWait on the same thread
        // that reads it in onKeyUp.
        h.postDelayed(mRunnable, 2000);
    }

    Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            mWait = false;
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // The pattern alternates off and on times in ms: 100 off, 2000 on, 1000 off, 2000 on, 1000
        // off. Repeat index 0 restarts from the first entry, so vibration continues until cancel()
        // in onPause.
        mVibrator.vibrate(new long[]{100, 2000, 1000, 2000, 1000}, 0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mVibrator != null) {
            mVibrator.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming volume down here stops the system volume change; the pass action itself runs
        // on key up.
        if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode && getIntent().getBooleanExtra(
                "is_aqc_testing", false)) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode) {
            if (getIntent().getBooleanExtra("is_aqc_testing", false)) {
                if (mWait) {
                    Toast.makeText(this, R.string.lcm_wait_alert, 500).show();
                } else {
                    Intent result = new Intent(this, AqcVerifyTest.class);
                    // The caller reads aqc_result to tell this step's pass apart from the
                    // "previous" request below.
                    result.putExtra("aqc_result", "MotorTestScreen");
                    setResult(RESULT_OK, result);
                    finish();
                }
                return true;
            }
        } else if (KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
            if (getIntent().getBooleanExtra("is_aqc_testing", false)) {
                Intent result = new Intent(this, AqcVerifyTest.class);
                result.putExtra("aqc_result", "previous");
                setResult(RESULT_OK, result);
                finish();
                return true;
            }
        } else if (KeyEvent.KEYCODE_HOME == keyCode || KeyEvent.KEYCODE_BACK == keyCode) {
            if (getIntent().getBooleanExtra("is_aqc_testing", false)) {
                // The positive button finishes without setting a result, and the negative button
                // does nothing.
                TwoButtonDialogUtils.showDialogCustom(this, R.string.dialog_exit,
                        R.string.test_running, new TwoButtonDialogUtils.OnDialogClicked() {
                            @Override
                            public void onPositiveClicked() {
                                finish();
                            }

                            @Override
                            public void onNegativeClicked() {
                            }
                        });
                return true;
            }
        }
        // Reached outside AQC mode, or for any other key.
        return super.onKeyUp(keyCode, event);
    }
}
