/*
 * Activity for the button backlight test. On resume it forces button light mode 2 through a
 * PowerManager method found by reflection and starts watching the battery level. On pause it
 * restores the mode that onCreate read from system settings. Receivers are registered in onResume
 * and removed in onPause, so they are live only while the screen is in the foreground. A system
 * property is set to "true" while the screen is visible and back to "false" on pause. A receiver
 * for a recent-key test action only logs the broadcasts it gets.
 */
package com.cymerio.engineermode;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.provider.Settings;
import android.view.WindowManager;

import com.cymerio.engineermode.utils.LogUtil;

import java.lang.reflect.Method;

public class ButtonLightTestScreen extends Activity {
    private final String TAG = "ButtonLightTestScreen";
    /**
     * Static reference to the most recently created instance, set in onCreate.
     */
    public static ButtonLightTestScreen mInstance = null;
    private Context mContext = null;
    /**
     * Static and null-checked, so registerRecentKey registers at most one receiver until
     * unregisterRecentKey clears it.
     */
    private static BroadcastReceiver mReceiver = null;
    /**
     * Mode to restore on pause; 0 when the setting is absent.
     */
    private int buttonLightControlMode = 0;

    private final String BUTTON_LIGHT_KEY = "key_button_light_control_mode";
    private final int BUTTON_LIGHT_ON = 2;

    private BroadcastReceiver mBatteryLevelReceiver = null;

    /**
     * Starts at 100 so the stop message is not sent in onPause if no battery broadcast has arrived
     * yet.
     */
    private int mBatteryLevel = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.button_light);
        mContext = this;
        mInstance = this;

        // Shows the screen over the lock screen, turns the display on and keeps it on while this
        // window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        buttonLightControlMode = Settings.System.getInt(mContext.getContentResolver(), BUTTON_LIGHT_KEY, 0);
        LogUtil.d(TAG, "buttonLightControlMode:" + buttonLightControlMode);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Paired with the reset to "false" in onPause.
        SystemProperties.set("persist.vivo.menu.skip", "true");

        registerRecentKey();

        registerBatteryLevel();
    }

    @Override
    protected void onPause() {
        super.onPause();

        SystemProperties.set("persist.vivo.menu.skip", "false");

        unregisterRecentKey();

        unregisterBatteryLevel();
    }

    private void registerRecentKey() {
        if (mReceiver == null) {
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    LogUtil.d(TAG, "Action: " + intent.getAction());
                }
            };

            LogUtil.d(TAG, "register receiver");
            registerReceiver(mReceiver, new IntentFilter("vivo.intent.action.RECENT_KEY_TEST"));
        }
    }

    private void unregisterRecentKey() {
        if (mReceiver != null) {
            LogUtil.d(TAG, "unregister receiver");

            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    private void registerBatteryLevel() {
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            Class powerManagerClz = Class.forName("android.os.PowerManager");

            // If the method is missing or the call fails, the exception is only printed and the
            // battery receiver is still registered.
            Method setButtonLight = powerManagerClz.getDeclaredMethod("setButtonLightMode", Integer.TYPE);
            setButtonLight.invoke(pm, BUTTON_LIGHT_ON);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        mBatteryLevelReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mBatteryLevel = intent.getIntExtra("level", -1);
                LogUtil.d(TAG, "mBatteryLevel:" + mBatteryLevel);

                // A missing "level" extra yields -1, which also counts as low. Example: level 8
                // sends "button_light start".
                if (mBatteryLevel <= 10) {
                    AppFeature.sendMessage("button_light start");
                }
            }
        };
        this.registerReceiver(mBatteryLevelReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    private void unregisterBatteryLevel() {
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            Class powerManagerClz = Class.forName("android.os.PowerManager");

            Method setButtonLight = powerManagerClz.getDeclaredMethod("setButtonLightMode", Integer.TYPE);
            // Restores the mode saved in onCreate, undoing the forced BUTTON_LIGHT_ON.
            setButtonLight.invoke(pm, buttonLightControlMode);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (mBatteryLevelReceiver != null) {
            this.unregisterReceiver(mBatteryLevelReceiver);
            mBatteryLevelReceiver = null;

            // Uses the last level seen, so "stop" is sent only when the receiver could have sent
            // "start".
            if (mBatteryLevel <= 10) {
                AppFeature.sendMessage("button_light stop");
            }
        }
    }
}
