/*
 * Reports which of two SIM slots hold a card as two quoted fields joined by a comma, for example
 * "SIM1","" when only slot 0 has one. It first asks TelephonyManager.hasIccCard for slots 0 and 1
 * through reflection. If that throws, it falls back to the gsm.sim.state system property. The
 * constructor ignores its context.
 */
package com.cymerio.engineermode.socketcommand;

import android.content.Context;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;

import com.cymerio.engineermode.utils.LogUtil;

import java.lang.reflect.Method;

public class SimState {

    private static final String LOGTAG = SimState.class.getSimpleName();

    public SimState(Context context) {

    }

    public String command(String cmdLine) {

        String strSimstate = null;
        boolean simstate1;
        boolean simstate2;
        try {
            TelephonyManager mTelephonyManager = TelephonyManager.getDefault();
            Class<?> c = Class.forName("android.telephony.TelephonyManager");
            Method m = c.getDeclaredMethod("hasIccCard", int.class);
            // Slot indexes 0 and 1 become SIM1 and SIM2 in the reply.
            simstate1 = (Boolean) m.invoke(mTelephonyManager, 0);
            LogUtil.d(LOGTAG, "simstate1:" + simstate1);
            simstate2 = (Boolean) m.invoke(mTelephonyManager, 1);
            LogUtil.d(LOGTAG, "simstate2:" + simstate2);
            if (simstate1) {
                strSimstate = "\"SIM1\"";
            } else {
                strSimstate = "\"\"";
            }
            if (simstate2) {
                strSimstate = strSimstate + ",\"SIM2\"";
            } else {
                strSimstate = strSimstate + ",\"\"";
            }
            return strSimstate;
        } catch (Exception e) {
            LogUtil.d(LOGTAG, "simstateE1:" + e.getMessage());
            e.printStackTrace();
        }

        try {
            // The property is read as a comma list, and only its start and end are tested:
            // "READY,ABSENT" gives "SIM1","". When the property is unset, the default yields
            // "","".
            String propState = SystemProperties.get("gsm.sim.state", "ABSENT,ABSENT");
            if (propState.startsWith("ABSENT")) {
                strSimstate = "\"\"";
            } else {
                strSimstate = "\"SIM1\"";
            }
            if (propState.endsWith("ABSENT")) {
                strSimstate = strSimstate + ",\"\"";
            } else {
                strSimstate = strSimstate + ",\"SIM2\"";
            }
        } catch (Exception e) {
            LogUtil.d(LOGTAG, "simstateE2:" + e.getMessage());
            e.printStackTrace();
            return "\"\",\"\"";
        }
        return strSimstate;

    }

}
