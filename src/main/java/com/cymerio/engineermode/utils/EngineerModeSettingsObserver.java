/*
 * Content observer that reacts to changes in two settings. A peak refresh rate change is forwarded
 * to the owner's Handler as message 1. A navigation gesture change is recorded in the nav_gesture
 * preferences, together with the package of the top running task. The Handler passed to the
 * constructor is both the observer's callback handler and the message target.
 */
package com.cymerio.engineermode.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;

public class EngineerModeSettingsObserver extends ContentObserver {
    private static final String TAG = "EngineerModeSettingsObserver";
    private static final String REFLASH_RATE = "peak_refresh_rate";

    private static final String NAVIGATION_GESTURE = "navigation_gesture_on";

    private Context mContext;
    Handler mHandler;

    public EngineerModeSettingsObserver(Context context, Handler handler) {
        super(handler);
        LogUtil.d(TAG, "constructor");
        mContext = context;
        mHandler = handler;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        LogUtil.d(TAG, "onChange");
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange, uri);
        String uriStr = uri.toString();
        LogUtil.d(TAG, "onChange uri: " + uriStr);
        if (uriStr.contains(REFLASH_RATE)) {
            Message message = new Message();
            message.what = 1;
            mHandler.sendMessage(message);
        } else if (uriStr.contains(NAVIGATION_GESTURE)) {
            LogUtil.d(TAG, "navigation_gesture_on changed");
            // The stored status is -1 when the setting is absent.
            int navagitionGesture = Settings.Secure.getInt(mContext.getContentResolver(),
                                                            NAVIGATION_GESTURE, -1);

            ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);

            // Takes the first, most recent running task to name what was in front when the setting
            // changed.
            String topActivity = (activityManager.getRunningTasks(1).get(0)).topActivity.getPackageName();
            LogUtil.d(TAG, "topActivity getPackageName: " + topActivity);

            SharedPreferences sharedPreferences = mContext.getSharedPreferences("nav_gesture", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(NAVIGATION_GESTURE, "status: " + navagitionGesture + ", topActivity: " + topActivity);
            // commit writes synchronously, so the entry is persisted when onChange returns.
            editor.commit();
        }
    }

    @Override
    public boolean deliverSelfNotifications() {
        LogUtil.d(TAG, "deliverSelfNotifications");
        return super.deliverSelfNotifications();
    }

}
