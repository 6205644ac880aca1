/*
 * Receives secret-code broadcasts and maps each code to something to launch: one of this app's
 * screens, a component in another package, or a settings action. Codes are compared against the
 * full data URI, scheme included. Some codes are honoured only when ro.build.gn.support is, or is
 * not, "1", and unknown codes are logged and ignored.
 */
package com.cymerio.engineermode;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemProperties;

import com.cymerio.engineermode.aftersale.EngineerAfterSale;
import com.cymerio.engineermode.utils.LogUtil;

public class StartupReceiver extends BroadcastReceiver {

    private final String TAG = "StartupReceiver";
    private final String SECRET_CODE_ACTION ="android.provider.Telephony.SECRET_CODE";
    private final String SECRET_CODE_ACTION_VIVO = "android.provider.Telephony.VIVO_SECRET_CODE";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Defaults to "0", so on a device without the property, codes that need "1" return and
        // codes that forbid it go ahead.
        String gn_support = SystemProperties.get("ro.build.gn.support", "0");

        if (intent == null) {
            LogUtil.e(TAG, "Error: intent is null.");
            return;
        }

        String action = intent.getAction();
        if (action == null) {
            LogUtil.e(TAG, "Error: intent action is null.");
            return;
        }

        // Both actions carry the code in the data URI and are handled the same way.
        if (action.equals(SECRET_CODE_ACTION_VIVO) || action.equals(SECRET_CODE_ACTION)) {
            String code = intent.getDataString();
            if (code == null) {
                LogUtil.e(TAG, "Error: intent code is null.");
                return;
            }
            LogUtil.d(TAG, "code: " + code);

            Intent i = new Intent(Intent.ACTION_MAIN);

            // This code opens EngineerMode only when gn support is off; the 5589527 code opens the
            // same screen only when it is on.
            if (code.equals("iqoo_secret_code://558")) {
                if ("1".equals(gn_support)) {
                    return;
                }
                i.setClass(context, EngineerMode.class);
            } else if (code.equals("iqoo_secret_code://4766")) {
                // This code opens an external engineering app and is skipped for one solution
                // value.
                if (AppFeature.getSolution().equals("QCOM")) {
                    return;
                }
                i.setComponent(new ComponentName("com.mediatek.engineermode", "com.mediatek.engineermode.EngineerMode"));
            } else if (code.equals("iqoo_secret_code://225")) {
                i.setClass(context, VersionTestScreen.class);
            } else if (code.equals("iqoo_secret_code://09")) {
                i.setClass(context, ImageImeiInfo.class);
            } else if (code.equals("android_vivo_sec_code://2674424")) {
                if (!"1".equals(gn_support)) {
                    return;
                }
                // Uses an implicit settings action instead of a class, with an extra marking the
                // request as coming from the factory flow.
                i.setAction("android.settings.MASTERCLEAR_SETTINGS");
                i.putExtra("intent_from_factory", true);
            } else if (code.equals("android_vivo_sec_code://001")) {
                i.setClass(context, NVramScreen.class);
            } else if (code.equals("android_vivo_sec_code://112")) {
                // The log viewer depends on the solution value: one package for this value,
                // another for all others.
                if (AppFeature.getSolution().equals("MTK")) {
                    i.setComponent(new ComponentName("com.mediatek.mtklogger", "com.mediatek.mtklogger.MainActivity"));
                } else {
                    i.setClassName("com.android.bbklog","com.android.bbklog.BbkLogActivity");
                }
            } else if (code.equals("android_vivo_sec_code://5589527")) {
                if (!"1".equals(gn_support)) {
                    return;
                }
                i.setClass(context, EngineerMode.class);
            } else if (code.equals("android_vivo_sec_code://5588")) {
                i.setClass(context, EngineerAfterSale.class);
            } else {
                LogUtil.d(TAG, "Error: unknown code.");
                return;
            }

            // startActivity is called from a receiver's Context, which is not an Activity, so a
            // new task is needed or the launch can throw.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }

    }
}
