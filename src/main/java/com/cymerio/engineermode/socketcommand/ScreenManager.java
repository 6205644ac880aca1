package com.cymerio.engineermode.socketcommand;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.view.IWindowManager;

import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.ScreenManagerUtil;

public class ScreenManager {
    private static final String TAG = "ScreenManager";
    private Context mContext;
    private PowerManager.WakeLock mWakeLock = null;
    private float mLcmRate;
    private float[] mAllLcmRate;

    public ScreenManager(Context context) {
        mContext = context;
    }

    /**
     * Commands are matched by substring and the first matching branch wins. Any text that matches
     * no branch still returns "ok".
     */
    public String command(String substring) {
        LogUtil.d(TAG, "command msg = " + substring);
        String resp = "ok";
        if (substring.contains("keep_screen_on 1")) {
            // 30000 ms is 30 seconds; the "3" variant passes 15 minutes instead.
            ScreenManagerUtil.keepScreenOn(mContext,true, 30000);
        } else if (substring.contains("keep_screen_on 0")) {
            ScreenManagerUtil.resetScreenOn(mContext,false, 30000);
        } else if (substring.equals("keep_screen_on 2")) {
        } else if (substring.contains("keep_screen_on 3")) {
            ScreenManagerUtil.keepScreenOn(mContext,true, 900000);//15 min
        } else if (substring.contains("keep_screen_on 4")) {
            ScreenManagerUtil.resetScreenOn(mContext,true, 30000);
        } else if (substring.contains("keep_screen_on 5")) {
            sendLockScreenBroadcast(mContext);
        } else if (substring.contains("get_lcm_refreshrate")) {
            StringBuffer sb = new StringBuffer();
            // Exactly two space-separated tokens are accepted, e.g. "get_lcm_refreshrate all". Any
            // extra space fails the length check.
            String[] substrings = substring.split(" ");
            if(substrings == null || substrings.length != 2) {
                return "format error!";
            }
            if(substrings[1].equals("current")) {
                mLcmRate = ScreenManagerUtil.getCurrentRate(mContext);
                sb.append(String.valueOf(mLcmRate));
            } else if(substrings[1].equals("max")) {
                mLcmRate = ScreenManagerUtil.getMaximumRate(mContext);
                sb.append(String.valueOf(mLcmRate));
            } else if(substrings[1].equals("all")) {
                mAllLcmRate = ScreenManagerUtil.getSupportedRefreshRate(mContext);
                // Each rate is followed by a space, so two rates give "60.0 120.0 " with a
                // trailing space.
                for(float tmp : mAllLcmRate) {
                    sb.append(String.valueOf(tmp));
                    sb.append(" ");
                }
            } else {
                return "parameter error!";
            }
            resp = sb.toString();
        } else if(substring.contains("set_lcm_refreshrate")) {
            String[] substrings = substring.split(" ");
            if(substrings == null || substrings.length != 2) {
                return "format error!";
            }
            // The second token must parse as a float, e.g. "set_lcm_refreshrate 90" sets 90.0.
            mLcmRate = Float.parseFloat(substrings[1]);
            ScreenManagerUtil.setCurrentRate(mContext, mLcmRate);
        }
        LogUtil.d(TAG, "resp = " + resp);
        return resp;
    }

    /**
     * 发送锁屏广播
     * @param mContext
     */
    public void sendLockScreenBroadcast(Context mContext) {
        IBinder b = ServiceManager.getService(Context.WINDOW_SERVICE);
        IWindowManager mWmService = IWindowManager.Stub.asInterface(b);
        Bundle bundle = new Bundle();
        // A RemoteException is only printed, so the lock broadcast below is still sent.
        try {
            mWmService.lockNow(bundle);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent("com.android.action.BBK_LOCK_SCREEN");

        mContext.sendBroadcast(intent);
    }

}
