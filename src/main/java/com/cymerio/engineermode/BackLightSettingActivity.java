/*
 * Steps the screen backlight through max, half, auto and minimum on successive button presses,
 * then finishes. onCreate saves the current brightness mode and float brightness, then applies the
 * max state. onDestroy writes the saved pair back, but only if both were read. setBrightness and
 * setButtonText share the same 0–3 state index. Several hardware key releases are swallowed in
 * onKeyUp, and back shows a tip instead of closing the screen.
 */
package com.cymerio.engineermode;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.cymerio.engineermode.utils.LogUtil;

public class BackLightSettingActivity extends Activity {
    private static final String TAG = "BackLightSettingActivity";

    private Button mButton ;
    private static final int STATE_MAX = 0;
    private static final int STATE_HALF = 1;
    private static final int STATE_AUTO = 2;
    private static final int STATE_MIN = 3;
    /**
     * Counts button presses; mState % 4 gives the STATE_ constant to apply, and going past 4
     * finishes the activity.
     */
    private int mState = STATE_MAX;

    private int mSystemMode = -1;
    private float mSystemBlight = -1;

    public BackLightSettingActivity(){
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.black_light_setting_screen);
        mButton = (Button) findViewById(R.id.black_light_setting_button);
        // Trace: presses take mState to 1, 2, 3 and 4, showing half, auto, min and then max again
        // (4 % 4 = 0). The fifth press makes it 5 and finishes.
        mButton.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                mState++;
                if (mState > 4){
                    finish();
                }else{
                    setBrightness(mState%4);
                    setButtonText(mState%4);
                }
            }
        });

        // If either read throws, the unread value stays -1 and onDestroy skips the restore.
        try {
            mSystemMode = Settings.System.getInt(getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE);
            mSystemBlight = Settings.System.getFloat(getContentResolver(),
                    "screen_brightness_float", 0);

            LogUtil.d(TAG, "mSystemMode:" + mSystemMode + ", mSystemBlight:" + mSystemBlight);
        } catch (Exception rte) {
            LogUtil.e(TAG, "get system setting Exception:" + rte.getMessage());
        }
        // Max brightness is applied at start, but the button text is only set after the first
        // press, so the layout's own text shows until then.
        setBrightness(mState);
        LogUtil.d(TAG, "onCreate");
    }

    private void setButtonText(int state){
        switch(state){
            case STATE_MAX:
                mButton.setText(R.string.back_light_setting_all);
                break;
            case STATE_HALF:
                mButton.setText(R.string.back_light_setting_half);
                break;
            case STATE_AUTO:
                mButton.setText(R.string.back_light_setting_auto);
                break;
            case STATE_MIN:
                mButton.setText(R.string.back_light_setting_black);
                break;
            default:
                break;
        }
    }

    /**
     * State 2 only switches the mode to automatic and leaves the float value alone. Other states
     * force manual mode and write a float: with a maximum constraint of 1.0, half writes 0.5, and
     * min writes the minimum constraint.
     */
    private void setBrightness(int state){
        try {
            if ( state == 2 ) {
                Settings.System.putInt(getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
            }
            else {
                PowerManager mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                float brightness = mPowerManager.getBrightnessConstraint(PowerManager.BRIGHTNESS_CONSTRAINT_TYPE_MAXIMUM);

                if (state == 1) {
                    brightness = brightness / 2;
                }
                else if (state == 3) {
                    brightness = mPowerManager.getBrightnessConstraint(PowerManager.BRIGHTNESS_CONSTRAINT_TYPE_MINIMUM);
                }
                LogUtil.d(TAG, "setBrightness : " + brightness);
                Settings.System.putInt(getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                LogUtil.d(TAG, "Thread.sleep(50)");
                // Runs on the main thread, so each press blocks the UI for 50 ms between the mode
                // write and the brightness write.
                Thread.sleep(50);
                Settings.System.putFloat(getContentResolver(),
                        "screen_brightness_float", brightness);
            }
        } catch (Exception rte) {
            LogUtil.e(TAG, "setBrightness Exception:" + rte.getMessage());
        }
    }

    @Override
    public boolean onKeyUp(int keyCode,KeyEvent event) {
        LogUtil.d(TAG, " onKeyUp keyCode=" + keyCode);

        switch(keyCode){
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                return true;
            case KeyEvent.KEYCODE_HOME:
                return true;
            case KeyEvent.KEYCODE_MENU:
                return true;
            case KeyEvent.KEYCODE_BACK:
                Toast.makeText(this, R.string.back_light_setting_tip, Toast.LENGTH_SHORT).show();
                return true;
            case KeyEvent.KEYCODE_CALL:
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // -1 marks a value that was not read, so the restore needs both reads in onCreate to
            // have succeeded.
            if ( mSystemMode != -1 && mSystemBlight != -1) {
                Settings.System.putInt(getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS_MODE,
                        mSystemMode);
                Settings.System.putFloat(getContentResolver(),
                        "screen_brightness_float", mSystemBlight);
                LogUtil.d(TAG, "mSystemMode:" + mSystemMode + ", mSystemBlight:" + mSystemBlight);
            }
        } catch (Exception rte) {
            LogUtil.e(TAG, "setBrightness Exception:" + rte.getMessage());
        }
    }
}
