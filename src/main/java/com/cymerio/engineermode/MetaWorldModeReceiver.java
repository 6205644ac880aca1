/*
 * Forces the default data subscription's preferred network type to GSM only when a broadcast with
 * META_SEND_ACTION arrives. Any other action is ignored.
 */
package com.cymerio.engineermode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.RILConstants;
import com.cymerio.engineermode.utils.LogUtil;

public class MetaWorldModeReceiver extends BroadcastReceiver {

    private static final String TAG = "MetaWorldModeReceiver";
    private static final String META_SEND_ACTION = "com.cymerio.engineermode.meta.mode";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        try {
            if (META_SEND_ACTION.equals(intent.getAction())) {
                LogUtil.d(TAG, "setGsmOnly");
                int subId = SubscriptionManager.getDefaultDataSubscriptionId();
                LogUtil.d(TAG, "getDefaultDataSubId:" + subId);
                // A negative id, meaning no default data subscription was found, falls back to 1.
                if (subId < 0) {
                    subId = 1;
                    LogUtil.d(TAG, "set getDefaultDataSubId to " + subId);
                }
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                tm.setPreferredNetworkType(subId,
                        RILConstants.NETWORK_MODE_GSM_ONLY);
            }
        } catch (Exception ex) {
            // Any failure, such as a missing telephony permission, is logged and swallowed, so the
            // broadcast ends silently.
            LogUtil.d(TAG, "setGsmOnly Exception:");
            ex.printStackTrace();
        }
    }
}
