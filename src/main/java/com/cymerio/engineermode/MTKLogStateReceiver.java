/*
 * Copies a logger's on/off broadcast into the persist.sys.log.ctrl property that the log screen
 * reads. Only the LOG_STATE_CHANGED action is handled. A positive new state sets "yes"; zero or
 * below sets "yes" only if getMtklogState finds a pending recovery flag, and "no" otherwise.
 */
package com.cymerio.engineermode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemProperties;

import com.cymerio.engineermode.utils.LogUtil;

/**
 * This BroadcastReceiver listens for the MTK Log state when the switch is turned on or off.
 */
public class MTKLogStateReceiver extends BroadcastReceiver {

    private static final String MTK_LOG_SATE_ACTION = "com.mediatek.mtklogger.intent.action.LOG_STATE_CHANGED";

    private static final String AFFECTED_LOG_TYPE = "affected_log_type";
    
    private static final String LOG_NEWE_STATE = "log_new_state";

    private static final String VIVO_LOG_CTRL = "persist.sys.log.ctrl";
    
    private static final String TAG = "MTKLogStateReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.d(TAG, "MTKLogStateReceiver start");
        LogUtil.d(TAG, "persist.sys.log.ctrl: " + SystemProperties.get(VIVO_LOG_CTRL, "no"));
        if (intent.getAction().equals(MTK_LOG_SATE_ACTION)) {
            if (intent.hasExtra(AFFECTED_LOG_TYPE)) {
                // The affected log type is only logged and does not change the outcome.
                int affected_log_type = intent.getIntExtra(AFFECTED_LOG_TYPE, 0);
                LogUtil.d(TAG, "affected_log_type: " + affected_log_type);
            }
            if (intent.hasExtra(LOG_NEWE_STATE)) {
                // Without this extra the property is left unchanged; when the extra is present,
                // the default of 0 is never used.
                int log_new_state = intent.getIntExtra(LOG_NEWE_STATE, 0);
                LogUtil.d(TAG, "====log_new_state: " + log_new_state);
                if (log_new_state > 0) {
                    // update persist.sys.log.ctrl value to yes when new state is greater than 0.
                    SystemProperties.set("persist.sys.log.ctrl", "yes");                    
                } else {
                    // otherwise query log_settings.xml for whether recovery is needed or not.
                    if (getMtklogState()) {                     
                        SystemProperties.set("persist.sys.log.ctrl", "yes");                   
                    } else {
                        SystemProperties.set("persist.sys.log.ctrl", "no");
                    }
                }
                LogUtil.d(TAG, "persist.sys.log.ctrl: " + SystemProperties.get(VIVO_LOG_CTRL, "no"));
            }           
        }              
    }
    
    /**
     * Asks AppFeature.sendMessage to run cat on the logger's shared-preferences XML. It then
     * searches the reply for any of three need_recovery entries set to "true". A null reply or any
     * other exception is logged and returns false, which leads the caller to set "no".
     */
    private boolean getMtklogState() {
        
        try {
            String result = AppFeature
                    .sendMessage("executeCmd cat /data/data/com.mediatek.mtklogger/shared_prefs/log_settings.xml");
            LogUtil.d(TAG, "result:" + result);
            if (result.contains("name=\"need_recovery_network\" value=\"true\"")
                    || result.contains("name=\"need_recovery_mobile\" value=\"true\"")
                    || result.contains("name=\"need_recovery_modem\" value=\"true\"")) {
                return true;
            }
        } catch (Exception ex) {

            LogUtil.d(TAG, "Exception: " + ex.getMessage());
        }
        return false;
    }
}
