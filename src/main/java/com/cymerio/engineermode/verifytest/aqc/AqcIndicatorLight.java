/*
 * Runs the indicator-light step of the AQC check: the screen lights each LED that has a brightness
 * file under sysfs, one at a time, and the operator taps the button of the colour shown. onCreate
 * builds the list of present LEDs and lights the first. onClick moves through that list, and once
 * the last LED is confirmed it turns them all off and returns to the caller an "aqc_result" naming
 * this screen, with RESULT_OK. onKeyUp lets volume up step back and makes back or home ask before
 * leaving, both only when the intent carries is_aqc_testing.
 */
package com.cymerio.engineermode.verifytest.aqc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.verifytest.interference.TwoButtonDialogUtils;

import java.util.ArrayList;

public class AqcIndicatorLight extends Activity implements View.OnClickListener {
    private final String TAG = "AqcIndicatorLight";

    private Button mRedButton;
    private Button mGreenButton;
    private Button mBlueButton;
    /**
     * Holds the names of the LEDs whose brightness file exists, always in the order red then
     * green. Its size decides whether one tap or two finish the test, and indexes 0 and 1 are the
     * LEDs lit first and second.
     */
    private ArrayList<String> mLights;
    private boolean mIsRedLightBtnOK = false;
    private boolean mIsGreenLightBtnOK = false;
    private boolean mIsBlueLightBtnOK = false;
    private int mCurrentId = 0;
    private static final int CURRENT_LIGHT_RED = 0;
    private static final int CURRENT_LIGHT_GREEN = 1;
    private static final int CURRENT_LIGHT_BLUE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // OR-ing onto the current flags keeps any that are already set. IMMERSIVE_STICKY with
        // HIDE_NAVIGATION and FULLSCREEN hides the system bars, and a swipe only shows them for a
        // moment.
        int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
        int newUiOptions = uiOptions | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
        // onKeyUp reads the same is_aqc_testing extra again, so volume up, back and home behave
        // differently only inside the AQC sequence.
        boolean isAqcTesting = getIntent().getBooleanExtra("is_aqc_testing", false);
        if (isAqcTesting) {
            getWindow().addPrivateFlags(AppFeature.FLAG_HOMEKEY_DISPATCHED);
        }
        setContentView(R.layout.aqc_indicator_light_screen);
        mRedButton = (Button) findViewById(R.id.aqc_indicator_light_red);
        mGreenButton = (Button) findViewById(R.id.aqc_indicator_light_green);
        mBlueButton = (Button) findViewById(R.id.aqc_indicator_light_blue);
        mLights = new ArrayList<String>();
        // A button is made visible only when its LED file exists, so the operator is offered only
        // colours the hardware has. Blue is never probed here.
        if (AppFeature.isFileExist("/sys/class/leds/red/brightness")) {
            mLights.add("red");
            mRedButton.setVisibility(Button.VISIBLE);
        }
        if (AppFeature.isFileExist("/sys/class/leds/green/brightness")) {
            mLights.add("green");
            mGreenButton.setVisibility(Button.VISIBLE);
        }

        // With no LED file present, nothing is lit and red or green taps do nothing, because both
        // onClick cases first check mLights.contains.
        if (!mLights.isEmpty()) {
            // Example: with both files present, mLights is [red, green] and this sends
            // "set_brightness red".
            String cmd = "set_brightness " + mLights.get(0);
            AppFeature.sendMessage(cmd);
            LogUtil.d(TAG, "cmd : " + cmd);
        }

        mRedButton.setOnClickListener(this);
        mGreenButton.setOnClickListener(this);
        mBlueButton.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.aqc_indicator_light_red:
                if (mLights.contains("red")) {
                    // When red is the only LED, one red tap ends the test. With two LEDs, the red
                    // tap moves the light to mLights.get(1), which can only be green.
                    if (mLights.size() > 1) {
                        // After the first accepted red tap, further red taps only show the tip and
                        // do not resend the command.
                        if (mIsRedLightBtnOK) {
                            Toast.makeText(this,
                                    getResources().getString(R.string.aqc_indicator_light_tips), Toast.LENGTH_SHORT).show();
                        } else {
                            mIsRedLightBtnOK = true;
                            String cmd = "set_brightness " + mLights.get(1);
                            AppFeature.sendMessage(cmd);
                        }
                    } else {
                        // The LED is turned off before finish(), and onDestroy sends the same
                        // command again.
                        AppFeature.sendMessage("set_brightness none");
                        Intent i = new Intent(AqcIndicatorLight.this, AqcVerifyTest.class);
                        i.putExtra("aqc_result", "AqcIndicatorLight");
                        setResult(RESULT_OK, i);
                        finish();
                    }
                }

                break;
            case R.id.aqc_indicator_light_green:
                if (mLights.contains("green")) {
                    if (mLights.size() > 1) {
                        // Green is accepted only after red was confirmed, which enforces the
                        // order. Continuing the example, red then green sends "set_brightness
                        // none" and returns RESULT_OK, while pressing green first only shows the
                        // tip.
                        if (mIsRedLightBtnOK) {
                            mIsGreenLightBtnOK = true;
                            AppFeature.sendMessage("set_brightness none");
                            Intent i = new Intent(AqcIndicatorLight.this, AqcVerifyTest.class);
                            i.putExtra("aqc_result", "AqcIndicatorLight");
                            setResult(RESULT_OK, i);
                            finish();
                        } else {
                            Toast.makeText(this,
                                    getResources().getString(R.string.aqc_indicator_light_tips), Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        // This is the single-LED case: green is the only LED present, so one green
                        // tap finishes the test.
                        AppFeature.sendMessage("set_brightness none");
                        Intent i = new Intent(AqcIndicatorLight.this, AqcVerifyTest.class);
                        i.putExtra("aqc_result", "AqcIndicatorLight");
                        setResult(RESULT_OK, i);
                        finish();
                    }
                }

                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_POWER:
                // power button
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // volume down
                break;
            // Returning "previous" lets the AQC caller step back one test. Returning true consumes
            // the key, so super does not handle it as well.
            case KeyEvent.KEYCODE_VOLUME_UP:
                // volume up
                if (getIntent().getBooleanExtra("is_aqc_testing", false)) {
                    Intent i = new Intent(AqcIndicatorLight.this, AqcVerifyTest.class);
                    i.putExtra("aqc_result", "previous");
                    setResult(RESULT_OK, i);
                    finish();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_BACK:
                // Choosing exit in the dialog finishes without setResult, so the caller gets
                // RESULT_CANCELED with no data, unlike the volume-up and success paths.
                if (getIntent().getBooleanExtra("is_aqc_testing", false)) {
                    TwoButtonDialogUtils.showDialogCustom(AqcIndicatorLight.this,
                            R.string.dialog_exit, R.string.test_running, new TwoButtonDialogUtils.OnDialogClicked() {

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
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // This runs on every way out of the screen, including the dialog exit and volume up, so no
        // LED stays lit after the screen is gone.
        AppFeature.sendMessage("set_brightness none");

    }

}
