/*
 * Toggles two system settings for a test session. "release_dsp 1" saves the current
 * screen_brightness_mode and the SMART_SCREEN_ON_SETTING value into the app's private
 * SharedPreferences, then forces manual brightness and sets the second setting to 0. "release_dsp
 * 0" writes the saved values back, and any other message or an exception yields "error".
 */
package com.cymerio.engineermode.socketcommand;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.cymerio.engineermode.utils.LogUtil;

public class ReleaseDSP {
    private Context mContext;
    private static final String AUTO_BACKLIGHT_SETTING = "screen_brightness_mode";
    private static final String SMART_SCREEN_ON_SETTING = "bbk_keep_screen_enable_setting";
    private final static String LOGTAG = ReleaseDSP.class.getSimpleName();

    public ReleaseDSP(Context context) {
        mContext = context;
    }

    public String command(String msg) {
        try {
            LogUtil.d(LOGTAG, "ReleaseDSP()");

            // Values that were never saved come back as 1 from getSettingsValue, so a restore
            // without a prior save writes 1 to both settings.
            if ("release_dsp 0".equals(msg)) {
                Settings.System.putInt(mContext.getContentResolver(),
                        AUTO_BACKLIGHT_SETTING, getSettingsValue(mContext, AUTO_BACKLIGHT_SETTING));
                Settings.System.putInt(mContext.getContentResolver(),
                        SMART_SCREEN_ON_SETTING, getSettingsValue(mContext, SMART_SCREEN_ON_SETTING));
                return "ok";
            } else if ("release_dsp 1".equals(msg)) {
                // Each value is saved before it is overwritten, and a missing system value is
                // saved as 1. Sending "release_dsp 1" twice saves the forced values, so a later
                // restore keeps brightness manual and the second setting at 0.
                setSettingsValue(mContext, AUTO_BACKLIGHT_SETTING,
                        Settings.System.getInt(mContext.getContentResolver(), AUTO_BACKLIGHT_SETTING, 1));
                Settings.System.putInt(mContext.getContentResolver(),
                                AUTO_BACKLIGHT_SETTING, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                setSettingsValue(mContext, SMART_SCREEN_ON_SETTING,
                        Settings.System.getInt(mContext.getContentResolver(), SMART_SCREEN_ON_SETTING, 1));
                Settings.System.putInt(mContext.getContentResolver(),
                        SMART_SCREEN_ON_SETTING, 0);
                return "ok";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "error";
    }

    public int getSettingsValue(Context c, String type) {
        SharedPreferences sharedPreferences = c.getSharedPreferences("com.cymerio.engineermode", Context.MODE_PRIVATE);
        int value = sharedPreferences.getInt(type, 1); // the default is 1
        return value;
    }

    public void setSettingsValue(Context c, String type, int value) {
        SharedPreferences sharedPreferences = c.getSharedPreferences("com.cymerio.engineermode",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // commit() writes synchronously, so the saved value is stored before command() changes the
        // system setting.
        editor.putInt(type,value).commit();
    }
}
