/*
 * Drives backlight tests from text commands such as "backlight 1"–"backlight 3", "backlight
 * percentage N" and "backlight 0". All state is static: the constructor stores the context, turns
 * off dimming and power saving, and wakes and unlocks the screen, so it must run before command().
 * The first non-"backlight 0" command saves the user's brightness mode and float brightness and
 * opens the ATLcmTest screen. "backlight 0" writes the saved values back, closes that screen and
 * clears the context.
 */
package com.cymerio.engineermode.socketcommand;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

import com.cymerio.engineermode.ATLcmTest;
import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.utils.FileUtil;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.ScreenManagerUtil;
import com.cymerio.engineermode.utils.SystemUtil;

import java.io.File;
import java.io.FileOutputStream;

public class BackLightTest {
    private static final String TAG = "BackLightTest";
    /**
     * -1 and -1.0f mean "nothing saved yet"; they are reset to these values after the original
     * settings are restored.
     */
    private static int mSystemMode = -1;
    private static float mSystemBlight = -1.0f;
    /**
     * Static, so every instance and the static command() share one context until "backlight 0"
     * sets it to null.
     */
    private static Context mContext = null;

    public BackLightTest(Context context) {
        // Only the first context is kept; later constructors reuse it until "backlight 0" clears
        // it.
        if (mContext == null) {
            mContext = context;
        }

        disableDimming();
        exitPowerSaveType(context);
        ScreenManagerUtil.wakeup(mContext);
        ScreenManagerUtil.disableKeyguard(mContext, false);
    }

    public static String command(String command) {
        String resp;

        if (!command.startsWith("backlight 0")) {
            // The original settings are captured only once per test session, so repeated level
            // changes never overwrite the user's values with test values.
            if (mSystemMode == -1 && mSystemBlight == -1.0f) {
                try {
                    createTopView();
                    mSystemMode = Settings.System.getInt(mContext.getContentResolver(),
                            Settings.System.SCREEN_BRIGHTNESS_MODE,
                            Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                    mSystemBlight = Settings.System.getFloat(mContext.getContentResolver(),
                            "screen_brightness_float", 0);
                    LogUtil.d(TAG, "command1 mSystemMode:" + mSystemMode + ", mSystemBlight:"
                            + mSystemBlight);

                } catch (Exception e) {
                    LogUtil.d(TAG, "get system setting Exception:" + e.getMessage());
                }
            }
        }

        if (command.startsWith("backlight 1")) {
            return setBrightness(1);
        } else if (command.startsWith("backlight 2")) {
            return setBrightness(2);
        } else if (command.startsWith("backlight 3")) {
            return setBrightness(3);
        } else if (command.startsWith("backlight 0")) {
            // Only the MTK6768 platform had dimming turned off in the constructor, so only it
            // turns dimming back on here.
            if ("MTK6768".equals(SystemUtil.getPlatform())) { // renable dimming after exit brightness test
                renableDimming();
            }
            try {
                // Restore original FLOAT
                if (mSystemMode != -1 && mSystemBlight != -1.0f) {
                    Settings.System.putInt(mContext.getContentResolver(),
                            Settings.System.SCREEN_BRIGHTNESS_MODE, mSystemMode);
                    Settings.System.putFloat(mContext.getContentResolver(),
                            "screen_brightness_float", mSystemBlight);
                    LogUtil.d(TAG, "command2 mSystemMode:" + mSystemMode + ", mSystemBlight:"
                            + mSystemBlight);
                    mSystemMode = -1;
                    mSystemBlight = -1.0f;
                    closeTopView();
                }
            } catch (Exception e) {
                LogUtil.d(TAG, "setBrightness Exception:" + e.getMessage());
                return "error";
            }
            // After this, a new BackLightTest must be constructed before the next command, because
            // every path reads mContext.
            mContext = null;
            return "ok";
        } else if (command.startsWith("backlight percentage")) {
            return setBrightnessPercentage(command);
        } else {
            resp = "error command!";
        }

        return resp;
    }

    /**
     * Type 1 uses the minimum brightness constraint, type 2 half the maximum (a maximum of 1.0
     * gives 0.5), and type 3 the full maximum.
     */
    private static String setBrightness(int type) {
        try {
            PowerManager mPM = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            float brightness = mPM.getBrightnessConstraint(PowerManager.BRIGHTNESS_CONSTRAINT_TYPE_MAXIMUM);
            if (type == 1) {
                brightness = mPM.getBrightnessConstraint(PowerManager.BRIGHTNESS_CONSTRAINT_TYPE_MINIMUM);
            } else if (type == 2) {
                brightness /= 2.0f;
            }

            // On PD1923 and PD1924, the maximum level is set through a message to the LCM instead
            // of the settings, and the reply decides "ok" or "error".
            if (AppFeature.getProductModel().contains("PD1923") || AppFeature.getProductModel().contains("PD1924")) {
                if (type == 3) {
                    String ret = AppFeature.sendMessage("set_lcm_brightness max");
                    if (!"ok".equals(ret)) {
                        return "error";
                    }
                    return "ok";
                }
            }
            // Brightness mode is forced to manual so that the float brightness written next is the
            // one applied.
            Settings.System.putInt(mContext.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            Settings.System.putFloat(mContext.getContentResolver(),
                    "screen_brightness_float", brightness);
            // The sleep delays the "ok" reply until the new brightness has had time to apply, with
            // a longer wait on MTK6768.
            if ("MTK6768".equals(SystemUtil.getPlatform())) {
                Thread.sleep(400);
            } else {
                Thread.sleep(200);
            }
        } catch (Exception e) {
            LogUtil.d(TAG, "setBrightness Exception:" + e.getMessage());
            return "error";
        }
        return "ok";
    }

    /**
     * Expects "backlight percentage N", with N taken from the third space-separated token; a
     * missing or non-numeric N returns "error".
     */
    private static String setBrightnessPercentage(String brightnessSet) {
        if (brightnessSet == null)
            return "error";
        try {
            int percent;
            String[] arrays = brightnessSet.split(" ");
            if (arrays == null || arrays.length < 3) {
                return "error";
            }
            percent = Integer.parseInt(arrays[2]);
            PowerManager mPM = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            float max = mPM.getBrightnessConstraint(PowerManager.BRIGHTNESS_CONSTRAINT_TYPE_MAXIMUM);
            float min = mPM.getBrightnessConstraint(PowerManager.BRIGHTNESS_CONSTRAINT_TYPE_MINIMUM);
            // Interpolates linearly between the constraints, for example min 0.1, max 0.9 and N=50
            // give 0.8*50/100+0.1 = 0.5; N is not clamped, so values outside 0–100 go beyond the
            // range.
            float brightness = (max - min) * percent / 100 + min;
            LogUtil.d(TAG, "percent:" + percent + ", brightness:" + brightness);
            Settings.System.putInt(mContext.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            Settings.System.putFloat(mContext.getContentResolver(),
                    "screen_brightness_float", brightness);
            Thread.sleep(200);
        } catch (Exception e) {
            e.printStackTrace();
            return "error";
        }
        return "ok";

    }

    private static void gotoHome(Context context) {
        Intent startMain = new Intent();

        startMain.setAction(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        context.startActivity(startMain);

    }

    /**
     * A power_save_type other than 1 (the default when the setting is absent) makes the
     * power-saving service start with command 1000.
     */
    private void exitPowerSaveType(Context context) {
        int currentType = Settings.System.getInt(context.getContentResolver(),
                "power_save_type", 1);
        LogUtil.d(TAG, "POWER_SAVE_TYPE" + " currentType:" + currentType);

        if (1 != currentType) {
            Intent intent = new Intent();
            intent.setAction("intent.action.POWER_MODE_CHANGE_SERVICE");
            intent.setPackage("com.cymerio.powersaving");
            intent.putExtra("command", 1000);
            context.startService(intent);
        }
    }

    /**
     * Starts ATLcmTest with lcm_color "W" unless it is already the top activity; the live instance
     * starts it when one exists, otherwise NEW_TASK is needed to start it from the stored context.
     */
    static void createTopView() {
        LogUtil.d(TAG, "createTopView...");
        if (SystemUtil.getTopActivity(mContext).equals("com.cymerio.engineermode.ATLcmTest")) {
            LogUtil.d(TAG, "ATLcmTest is top, don not need to create");
            return;
        }

        Intent myintent = new Intent();
        myintent.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.ATLcmTest");
        myintent.putExtra("lcm_color", "W");
        if (ATLcmTest.mInstance != null) {
            ATLcmTest.mInstance.startActivity(myintent);
        } else {
            myintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(myintent);
        }
    }

    /**
     * Finishes the live ATLcmTest or, with no instance but ATLcmTest on top, starts it again; it
     * then polls every 10 ms, up to 150 times (about 1.5 s), until mInstance becomes null.
     */
    static void closeTopView() {
        if (ATLcmTest.mInstance != null) {
            ATLcmTest.mInstance.finish();
        } else {
            LogUtil.d(TAG, "ATLcmTest.mInstance null");
            if (SystemUtil.getTopActivity(mContext).equals("com.cymerio.engineermode.ATLcmTest")) {
                Intent intent = new Intent();
                intent.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.ATLcmTest");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
        }

        int i = 150;
        while (i > 0) {
            try {
                Thread.sleep(10);
                if (ATLcmTest.mInstance != null)
                    i--;
                else {
                    break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                break;
            }
        }
        LogUtil.d(TAG, "closeTopView");
    }

    /**
     * Only MTK6768 writes to the dimming nodes; every other platform writes nothing.
     */
    private void disableDimming() {
        if ("MTK6768".equals(SystemUtil.getPlatform())) {
            writeToFile("lcm_debug:6", "/d/mtkfb");
            writeToFile("0", "/sys/lcm/dimming_speed");
        } else if ("QCOM".equals(AppFeature.getSolution())) {
        }
    }

    /**
     * Writes the opposite values to the same two nodes that disableDimming set.
     */
    private static void renableDimming() {
        writeToFile("lcm_debug:0", "/d/mtkfb");
        writeToFile("1", "/sys/lcm/dimming_speed");
    }

    /**
     * Overwrites the whole file with msg; a failure is only logged through printStackTrace, and
     * the stream is closed on every path.
     */
    public static void writeToFile(String msg, String path) {
        if(msg == null || path == null) {
            return;
        }

        FileOutputStream fos = null;
        try {
            File f = new File(path);
            fos = new FileOutputStream(f);
            fos.write(msg.getBytes());
            fos.flush();
            LogUtil.d(TAG, "writeToFile " + f.getName());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileUtil.closeQuietly(fos);
        }
    }
}
