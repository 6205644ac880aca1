/*
 * Reads and switches between normal mode, low-battery mode and eye mode for remote "battery_mode"
 * commands. Low-battery mode is the "power_save_type" system setting, where 2 means on. Eye mode
 * goes through an FtColorManager that is obtained by reflection on a background thread. The
 * calling thread waits on mLock for up to 1.5 s for that manager.
 */
package com.cymerio.engineermode.socketcommand;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.SystemProperties;
import android.provider.Settings;

import com.cymerio.engineermode.utils.LogUtil;

import java.lang.reflect.Method;

import vivo.common.FtColorManager;

/**
 * Provide a command for remote network.
 *
 */
public class BatteryMode {
    private static final String TAG = "BatteryMode";

    private Context mContext = null;
    private FtColorManager mColorManager = null;

    public BatteryMode(Context context) {
        mContext = context;
    }

    /**
     * Commands must match exactly; a failed switch or an unknown command returns "error".
     */
    public String command(String command) {
        String value = "error";

        // Mode 0 turns off both low-battery and eye mode and replies "ok" even if a switch fails.
        if ("battery_mode set 0".equals(command)) {
            if (isLowBatMode()) {
                setLowBatMode(false);
            }
            if (isEyeMode()) {
                setEyeMode(false);
            }
            return "ok";
        } else if ("battery_mode set 1".equals(command)) {
            //open low battery mode
            if (isLowBatMode())
                return "ok";
            if (setLowBatMode(true)) {
                return "ok";
            }
        } else if ("battery_mode set 2".equals(command)) {
            if (isLowBatMode()) {
                setLowBatMode(false);
            }
            if (isEyeMode()) {
                return "ok";
            }
            if (setEyeMode(true)) {
                return "ok";
            }
        } else if ("battery_mode get".equals(command)) {
            //get battery save mode switch status
            if (isLowBatMode()) {
                return "1";
            } else if (isEyeMode()) {
                return "2";
            } else {
                return "0";
            }
        }

        return value;
    }

    /**
     * Check the status of super power savings mode
     *
     * @return true on: open,false:close
     */
    private boolean isSuperPowerMode() {
        String super_power_save_state = SystemProperties.get("sys.super_power_save", "off");
        if ("on".equals(super_power_save_state)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Set super power savings mode
     *
     * @param open true:open
     * @return true success
     */
    private boolean setSuperPowerMode(boolean open) {
        Settings.Secure.putInt(mContext.getContentResolver(), "super_remind",
                open ? 1 : 0);
        Intent intentSuper = new Intent("intent.action.super_power_save");
        intentSuper.putExtra("sps_action", open ? "start" : "stop");
        mContext.sendBroadcast(intentSuper);

        Intent intent = new Intent("intent.action.SUPER_POWER_SAVE_SERVICE");
        intent.putExtra("service_action", open ? "start" : "stop");
        intent.setPackage("com.bbk.SuperPowerSave");
        mContext.startService(intent);
        return true;
    }

    /**
     * Check low battery mode status
     *
     * @return true on-open,false-close
     */
    private boolean isLowBatMode() {
        // A missing setting reads as 1, which counts as normal mode, and any value other than 2
        // counts as off.
        int power_save_type = Settings.System.getInt(
                mContext.getContentResolver(), "power_save_type", 1);
        LogUtil.i(TAG, "power_save_type = " + power_save_type);
        if (2 == power_save_type)
            return true;
        if (1 == power_save_type) {
            LogUtil.i(TAG, "normal mode");
        }
        return false;
    }

    /**
     * Set low battery mode status
     *
     * @return true if low battery mode is on afterwards
     */
    private boolean setLowBatMode(boolean open) {
        // Writes 2 for on or 1 for off, then reads the setting back; the return value reports
        // whether low-battery mode is on afterwards, not whether the write matched the request.
        Settings.System.putInt(mContext.getContentResolver(),
                "power_save_type", open ? 2 : 1);

        if (isLowBatMode())
            return true;
        return false;
    }

    /**
     * Returns at once if a manager is already held; otherwise it starts a thread that calls
     * getInstanceWithCallBack and blocks for up to 1500 ms. The callback or an exception wakes it
     * early, and a callback that arrives after the timeout still sets mColorManager for the next
     * call.
     */
    private void getFtColorManager() {
        final String cls = "vivo.common.FtColorManager";
        if (mColorManager != null) {
            return;
        }


        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Class<?> clazz = Class.forName(cls);
                    Method initColorManagerMethod = clazz.getDeclaredMethod(
                            "getInstanceWithCallBack", Context.class, Application.class,
                            FtColorManager.CallBack.class);
                    LogUtil.i(TAG, "invoke.getInstanceWithCallBack()");
                    initColorManagerMethod.invoke(null, mContext,
                            (Application) mContext.getApplicationContext(),
                            new FtColorManager.CallBack() {
                                @Override
                                public void onCallBack(FtColorManager ftColorManager) {
                                    LogUtil.i(TAG, "onCallBack = " + ftColorManager);
                                    mColorManager = ftColorManager;
                                    synchronized (mLock) {
                                        mLock.notifyAll();
                                    }
                                }
                            });
                } catch (Exception ex) {
                    ex.printStackTrace();
                    synchronized (mLock) {
                        mLock.notifyAll();
                    }
                }
            }
        }).start();
        try {
            synchronized (mLock) {
                mLock.wait(1500);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Monitor shared by getFtColorManager's waiting thread and the callback or error path that
     * wakes it.
     */
    final Object mLock = new Object();



    /**
     * Check eye mode status
     * 
     * @return true:open, false:close
     */
    private boolean isEyeMode() {
        try {
            getFtColorManager();
            if (mColorManager == null) {
                LogUtil.i(TAG, "colorManager = null");
                return false;
            }
            // Active mode 1 is treated as eye mode being on.
            int mode = mColorManager.getActiveMode();
            if (mode == 1) {
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Set eye mode status
     * 
     * @return true on success
     */
    private boolean setEyeMode(boolean open) {
        // Active mode 1 turns eye mode on and 0 turns it off.
        int mode = open ? 1 : 0;
        try {
            getFtColorManager();
            if (mColorManager == null) {
                LogUtil.i(TAG, "colorManager = null");
                return false;
            }
            int ret = mColorManager.setActiveModeWithAm(mode);
            // A return of 0 from setActiveModeWithAm counts as success; only then is the default
            // mode saved and the change broadcast.
            if (ret == 0) {
                mColorManager.setDefaultMode(mode);
                Intent eyeIntent = new Intent("com.vivo.night.mode.change.intent");
                mContext.sendBroadcast(eyeIntent);
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }
}
