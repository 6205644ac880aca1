/*
 * Sends a miscellaneous command for one phone slot as a named parameter set and returns the string
 * response. The call goes through AndroidVersionControlUtils. A null reply or a
 * NullPointerException gives null, while other exceptions reach the caller.
 */
package com.cymerio.engineermode;

import com.android.internal.telephony.VivoTelephonyApiParams;
import com.cymerio.engineermode.utils.AndroidVersionControlUtils;
import com.cymerio.engineermode.utils.LogUtil;

public class VivoTelephonyApi {

    private static final String TAG = "DpdtDiversity";

    public static String sendMiscInfo(int phoneId, int commandId, String buffer) {
        String result = null;
        try {
            LogUtil.d(TAG, "sendMiscInfo phoneId:" + phoneId
                + ", commandId:" + commandId + ", buffer:" + buffer);
            VivoTelephonyApiParams params = new VivoTelephonyApiParams("API_TAG_sendMiscInfo");
            params.put ("phoneId", phoneId);
            params.put ("commandId", commandId);
            params.put ("buffer", buffer);
            params = AndroidVersionControlUtils.telephony_vivoTelephonyApi(params);
            if (params != null) {
                // The response entry is cast to String, so a value of another type throws
                // ClassCastException.
                result = (String) params.getAsObject("response");
            }
        } catch (NullPointerException e) {
            LogUtil.e(TAG, "sendMiscInfo catch NullPointerException!", e);
        }
        LogUtil.d(TAG, "sendMiscInfo result:" + result);
        return result;
    } 
}
