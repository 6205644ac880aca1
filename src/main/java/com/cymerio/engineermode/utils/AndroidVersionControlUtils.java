/*
 * Calls three hidden framework methods by reflection: keyguardDone on a keyguard service object,
 * vivoTelephonyApi on the "phone" service, and forceHideNavBar on the window manager service.
 * Every method catches all exceptions and only prints the stack trace. Callers get no error
 * signal, apart from the telephony method returning null.
 */
package com.cymerio.engineermode.utils;

import android.os.IBinder;
import android.os.ServiceManager;
import android.view.IWindowManager;
import android.view.WindowManagerGlobal;

import com.android.internal.telephony.ITelephony;
import com.android.internal.telephony.VivoTelephonyApiParams;

import java.lang.reflect.Method;

/**
 * 通过反射调用隐藏接口的Util
 */
public class AndroidVersionControlUtils {
    /**
     * keyguardservice must implement IKeyguardService. Otherwise invoke throws
     * IllegalArgumentException, which is caught, and nothing happens.
     */
    public static void keyguardservice_keyguardDone(Object keyguardservice,
    		boolean authenticated,boolean wakeup) {
        try {
            Class keyguardserviceClass = Class.forName("com.android.internal.policy.IKeyguardService");
            Method keyguardDoneMethod = keyguardserviceClass.getDeclaredMethod("keyguardDone", boolean.class, boolean.class);
            keyguardDoneMethod.setAccessible(true);
            keyguardDoneMethod.invoke(keyguardservice,authenticated,wakeup);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps the "phone" binder in an ITelephony proxy and passes param through. If the service is
     * absent, asInterface gives null and invoke throws NullPointerException on the instance call.
     * That exception, like a missing method, ends in a null return.
     */
    public static VivoTelephonyApiParams telephony_vivoTelephonyApi(VivoTelephonyApiParams param){
        try {
            Method vivoTelephonyApiMethod = ITelephony.class.getDeclaredMethod("vivoTelephonyApi",VivoTelephonyApiParams.class);
            vivoTelephonyApiMethod.setAccessible(true);
            VivoTelephonyApiParams result = (VivoTelephonyApiParams) vivoTelephonyApiMethod.invoke(ITelephony.Stub.asInterface(
                    ServiceManager.getService("phone")),param);
            return result;
        }catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Looks up forceHideNavBar on the runtime class of the window manager service object and calls
     * it with a null IBinder and the hide flag. A missing method, or a null service, is caught and
     * the call does nothing.
     */
    public static void hideNavigationBar(boolean hide) {
        IWindowManager wms = WindowManagerGlobal.getWindowManagerService();
        try{
            Class localClass = wms.getClass();
            Method method = localClass.getDeclaredMethod("forceHideNavBar",IBinder.class,boolean.class);
            method.setAccessible(true);
            if (method != null){
                method.invoke(wms,null,hide);
            }
        }
        catch(Exception re){
            re.printStackTrace();
        }
    }
}
