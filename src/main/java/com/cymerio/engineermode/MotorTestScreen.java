/*
 * Checks the vibration motor by looping a fixed vibration pattern while the screen is in the
 * foreground and cancelling it on pause. When started with the is_aqc_testing extra, keys drive
 * the check: volume down returns this screen's name once a two-second wait has passed, volume up
 * returns "previous", and back or home first ask for confirmation. mWait is set in onCreate and
 * cleared by mRunnable on the main thread, and it is the state the timer and the key handling
 * share.
 */
package com.cymerio.engineermode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.cymerio.engineermode.verifytest.aqc.AqcVerifyTest;
import com.cymerio.engineermode.verifytest.interference.TwoButtonDialogUtils;

public class MotorTestScreen extends Activity {

    private Vibrator mVibrator;
    /**
     * True from onCreate until mRunnable runs two seconds later; while it is set, volume down
     * during a test run only shows a wait toast.
     */
    private boolean mWait = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getIntent().getBooleanExtra("is_aqc_testing", false)) {
            getWindow().addPrivateFlags(AppFeature.FLAG_HOMEKEY_DISPATCHED);
        }
        if (AppFeature.BBK_ENGINEER_AFTER_SALE_RUNNING) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
        setTitle(R.string.motor);

        mVibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);

        mWait = true;
        // The Handler is bound to the main thread here, so mRunnable clears mWait on the same
        // thread that reads it in onKeyUp.
        new Handler().postDelayed(mRunnable, 2000);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Vibrator pattern: wait 100 ms, vibrate 2000, pause 1000, vibrate 2000, pause 1000;
        // repeat index 0 loops the whole pattern until cancel() in onPause.
        long pattern[] = {100, 2000, 1000, 2000, 1000};
        mVibrator.vibrate(pattern, 0);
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
        boolean isAqcTesting = getIntent().getBooleanExtra("is_aqc_testing", false);
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (isAqcTesting) { // verification
                // Consumes the press so only the matching onKeyUp acts on volume down during a
                // test run.
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    Runnable mRunnable = new Runnable() {

        public void run() {
            mWait = false;
        }
    };

   @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (getIntent().getBooleanExtra("is_aqc_testing", false)) { // verification
                if (mWait) {
                    Toast.makeText(this, R.string.lcm_wait_alert, 500).show();
                    return true;
                }
                // Returns this screen's name as aqc_result to the calling activity with RESULT_OK.
                Intent i = new Intent(MotorTestScreen.this, AqcVerifyTest.class);
                i.putExtra("aqc_result", "MotorTestScreen");
                setResult(RESULT_OK, i);
                finish();
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (getIntent().getBooleanExtra("is_aqc_testing", false)) { // verification
                Intent i = new Intent(MotorTestScreen.this, AqcVerifyTest.class);
                // Reports "previous" instead, so the caller can tell the two volume keys apart.
                i.putExtra("aqc_result", "previous");
                setResult(RESULT_OK, i);
                finish();
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_HOME 
                || keyCode == KeyEvent.KEYCODE_BACK) {
            if(getIntent().getBooleanExtra("is_aqc_testing", false)) {
                // Leaving a running test needs a confirmed dialog; confirming finishes without
                // setting a result, and cancelling keeps the test open.
                TwoButtonDialogUtils.showDialogCustom(this, R.string.dialog_exit, R.string.test_running,
                        new TwoButtonDialogUtils.OnDialogClicked() {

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
        return super.onKeyUp(keyCode, event);
    }
}
