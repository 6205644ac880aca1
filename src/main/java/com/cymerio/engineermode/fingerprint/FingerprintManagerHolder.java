package com.cymerio.engineermode.fingerprint;

import android.hardware.fingerprint.FingerprintManager;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Hands the factory tests on to the fingerprint manager's calls of the vendor framework, found by
 * reflection. Where the framework lacks them the request answers -1 and the callback is not set.
 */
public class FingerprintManagerHolder {

    public static abstract class FactoryTestCallbackHolder {
        /**
         * Package-private abstract, so only subclasses in this package can implement it.
         */
        abstract void onTestResult(int testType, int subTestItem, int status, String result);
    }

    public static int sendFactoryTestRequire(FingerprintManager fpMgr, int testType, int subTestItem) {
        try {
            Method sendMethod = FingerprintManager.class.getDeclaredMethod("sendFactoryTestRequire", int.class, int.class);
            sendMethod.setAccessible(true);
            return (Integer) sendMethod.invoke(fpMgr, testType, subTestItem);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * The framework's callback is the parameter type of its setFactoryTestCallback, taken as an
     * interface: a proxy of it hands onTestResult on to callback.
     */
    public static void setFactoryTestCallback(FingerprintManager fpMgr, FactoryTestCallbackHolder callback) {
        try {
            for (Method setMethod : FingerprintManager.class.getDeclaredMethods()) {
                if ("setFactoryTestCallback".equals(setMethod.getName()) && setMethod.getParameterCount() == 1) {
                    Class<?> type = setMethod.getParameterTypes()[0];
                    setMethod.setAccessible(true);
                    setMethod.invoke(fpMgr, Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                            (proxy, method, args) -> {
                                if (method.getDeclaringClass() == Object.class) {
                                    return method.invoke(callback, args);
                                }
                                if ("onTestResult".equals(method.getName())) {
                                    callback.onTestResult((Integer) args[0], (Integer) args[1], (Integer) args[2], (String) args[3]);
                                }
                                return null;
                            }));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
