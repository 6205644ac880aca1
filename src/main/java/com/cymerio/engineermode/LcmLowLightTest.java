/*
 * Drops the screen to the lowest brightness the platform allows for a low-light display check, and
 * restores the earlier brightness when the activity stops. onCreate saves the current brightness
 * mode and float brightness before setBrightness overwrites them. onStop writes both back only
 * when both were read. Volume keys and a few system keys are consumed on release, so their key-up
 * does not reach the default handling.
 */
package com.cymerio.engineermode;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.cymerio.engineermode.utils.LogUtil;

public class LcmLowLightTest extends Activity {
    private static final String TAG = "LcmLowLightTest";
    private static final int STATE_MIN = 1;
    private static final int STATE_AUTO = 0;
    /**
     * -1 means not read; onStop skips restoring when either saved value is still -1, which happens
     * when the mode read throws.
     */
    private int mSystemMode = -1;
    private float mSystemBlight = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            mSystemMode = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
            // Falls back to 0.0 when the float setting is absent, so after a successful mode read
            // mSystemBlight is never -1.
            mSystemBlight = Settings.System.getFloat(getContentResolver(), "screen_brightness_float", 0.0f);
            LogUtil.d(TAG, "mSystemMode:" +mSystemMode + ", mSystemBlight:" + mSystemBlight);
        } catch (Exception e) {
            LogUtil.e(TAG, "get system setting Exception:" + e.getMessage());
        }

        setBrightness(STATE_MIN);

        LogUtil.d(TAG, "onCreate");
        // The window feature and fullscreen flag are set before super.onCreate and before any
        // content is added, as requestWindowFeature requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStop() {
        super.onStop();

        try {
            if (mSystemMode != -1 && mSystemBlight != -1) {
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, mSystemMode);
                Settings.System.putFloat(getContentResolver(), "screen_brightness_float", mSystemBlight);
                LogUtil.d(TAG, "mSystemMode:" + mSystemMode + ", mSystemBlight:" + mSystemBlight);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "setBrightness Exception:" + e.getMessage());
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        LogUtil.d(TAG, " onKeyUp keyCode=" + keyCode);
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return true;
            // Home, call and menu break out of the switch and reach return true, so their key-up
            // is consumed here just like the volume keys.
            case KeyEvent.KEYCODE_HOME:
                break;
            case KeyEvent.KEYCODE_CALL:
                break;
            case KeyEvent.KEYCODE_MENU:
                break;
            default:
                return super.onKeyUp(keyCode, event);
        }
        return true;
    }

    /**
     * STATE_AUTO only switches to automatic mode. Any other state queries the platform minimum
     * brightness, switches to manual mode, waits 50 ms, then writes that minimum as the float
     * brightness. An exception stops the remaining writes and is only logged.
     */
    private void setBrightness(int state) {
        try {
            if (state == STATE_AUTO) {
                Settings.System.putInt(getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
            } else {
                PowerManager mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                float value = mPowerManager.getBrightnessConstraint(PowerManager.BRIGHTNESS_CONSTRAINT_TYPE_MINIMUM);
                LogUtil.d(TAG, "setBrightness : " + value);
                Settings.System.putInt(getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                LogUtil.d(TAG, "Thread.sleep 50");
                Thread.sleep(50);
                Settings.System.putFloat(getContentResolver(),
                        "screen_brightness_float", value);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "setBrightness Exception:" + e.getMessage());
        }
    }
}
