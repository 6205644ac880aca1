/*
 * Provides telephony helpers through one lazily created shared instance: a lookup of the phone
 * service binder, an AT command sent through AndroidVersionControlUtils, and the ICCID of the
 * active subscription in a SIM slot. The context given at first creation is kept and used for
 * every later call.
 */
package com.cymerio.engineermode.utils;

import android.content.Context;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import com.android.internal.telephony.ITelephony;
import com.android.internal.telephony.VivoTelephonyApiParams;

import java.util.ArrayList;

public class NetworkUtils {
    private static final String TAG = "networkstate"; 
    private static NetworkUtils mInstance = null;
    public static String DEFAULT_DATA_PHONE_ID_PROPERTY = "persist.radio.simswitch";
    
    private Context mContext = null;
    
    private NetworkUtils(Context context) {
        mContext = context;
    }

    /**
     * Later calls return the first instance and ignore their context argument.
     */
    public static NetworkUtils getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new NetworkUtils(context);
        }
        return mInstance;
    }
    
    public ITelephony getITelephony() {
        // asInterface returns null when the phone service is not registered.
        return ITelephony.Stub.asInterface(ServiceManager.getService("phone"));
    }
    
    public VivoTelephonyApiParams sendAtCommand(int phoneId, String[] atcmd) {
        VivoTelephonyApiParams ret = null;
        try {
            VivoTelephonyApiParams param = new VivoTelephonyApiParams("API_TAG_sendAtCommand");
            ArrayList<String> atStrAry = new ArrayList<String>();
            // Only the first two entries are sent. An array shorter than two throws, and the catch
            // below turns that into a null result, as it does for any other failure.
            atStrAry.add(atcmd[0]);
            atStrAry.add(atcmd[1]);

            param.put("phoneId", Integer.valueOf(phoneId));
            param.putStringArrayList("atStrAry", atStrAry);
            ret = AndroidVersionControlUtils.telephony_vivoTelephonyApi(param);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public String getIccidBySlot(int slot) {
        SubscriptionManager mSubManager = (SubscriptionManager)mContext.getSystemService(
                Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        SubscriptionInfo subRecord = null;
        if (mSubManager != null) {
            subRecord = mSubManager.getActiveSubscriptionInfoForSimSlotIndex(slot);
        }
        // Returns null when the subscription service is missing or no active subscription uses the
        // slot.
        if (subRecord == null) {
            return null;
        }
        return subRecord.getIccId();
    }
}
