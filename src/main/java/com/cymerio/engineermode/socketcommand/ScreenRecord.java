package com.cymerio.engineermode.socketcommand;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.cymerio.engineermode.utils.LogUtil;

import java.util.regex.Pattern;

class ScreenRecord {
    private static final String TAG = "ScreenRecord";

    private Context mContext;
    Object mObject = new Object();
    String recordResult = "error";

    public ScreenRecord(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Expects "<cmd> <arg>", where arg is a digit string giving seconds to record, or "stop".
     */
    public String command(String substring) {
        String[] strings = substring.split(" ");
        String isNumeric = strings[1];
        if (isNumeric == null) {
            return "error";
        } else {
            Intent screenRecordIntent = new Intent();
            //set component
            ComponentName componentName = new ComponentName("com.vivo.smartshot", "com.vivo.smartshot.ui.service.MainFloatWindowService");
            screenRecordIntent.setComponent(componentName);
            Bundle bundle = new Bundle();
            bundle.putString("send_package_name_intent", "com.cymerio.engineermode");

            // Starts a background recording with no floating button that keeps going while the
            // screen is off.
            if (isNumeric(isNumeric)) {//开始录屏,后台录屏,不显示悬浮按钮
                LogUtil.d(TAG, "isNumeric");
                bundle.putString("action_intent", "launch_screen_record");
                bundle.putBoolean("hide_screen_record_button_intent", true);//不显示悬浮按钮
                bundle.putBoolean("keep_recording_when_screen_off", true);//后台录屏
                // The duration is capped at 3600 seconds, so "7200" records for one hour.
                if (Integer.parseInt(isNumeric) > 60 * 60) {//最多录一小时
                    bundle.putInt("set_screen_record_duration_intent", 60 * 60);
                } else {
                    bundle.putInt("set_screen_record_duration_intent", Integer.parseInt(isNumeric));
                }
            } else if (isNumeric.equals("stop")) {//停止录屏
                bundle.putString("action_intent", "stop_screen_record");
            } else {
                return "error";
            }
            //set bundle
            screenRecordIntent.putExtras(bundle);

            // The receiver is registered before the service starts, so a status sent at once is
            // not missed.
            IntentFilter mFilter = new IntentFilter("vivo.action.RECORD_STATUS");
            ScreenRecordBroadcastReceiver mReceiver = new ScreenRecordBroadcastReceiver();
            mContext.registerReceiver(mReceiver, mFilter);
            mContext.startService(screenRecordIntent);
            synchronized (mObject) {
                try {
                    LogUtil.d(TAG, "begin to wait for response");
                    // Waits at most 2000 ms. On timeout, whatever recordResult already holds is
                    // returned.
                    mObject.wait(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return recordResult;
        }
    }

    /**
     * True when every character is 0-9.
     */
    public static boolean isNumeric(String str) {
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();
    }

    class ScreenRecordBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String screenRecordAction = intent.getAction();
            LogUtil.d(TAG, "screenRecordAction: " + screenRecordAction);
            if ("vivo.action.RECORD_STATUS".equals(screenRecordAction)) {
                Bundle bundle = intent.getExtras();
                String result = bundle.getString("status");
                LogUtil.d(TAG, "status result: " + result);
                // A successful start and a successful stop both report "ok". Any other status,
                // including a missing one, reports "error".
                if ("record_start_successful".equals(result)||"record_stop_successful".equals(result)) {
                   recordResult="ok";
                } else {
                    recordResult="error";
                }
                // Wakes the thread waiting in command().
                synchronized (mObject) {
                    LogUtil.d(TAG, "recevie response from screen record");
                    mObject.notifyAll();
                }
            }
        }
    }
}
