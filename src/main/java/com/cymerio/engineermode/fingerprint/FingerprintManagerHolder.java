package com.cymerio.engineermode.fingerprint;

import android.hardware.fingerprint.FingerprintManager;

public class FingerprintManagerHolder {

    public static abstract class FactoryTestCallbackHolder {
        /**
         * Package-private abstract, so only subclasses in this package can implement it.
         */
        abstract void onTestResult(int testType, int subTestItem, int status, String result);
    }

    public static int sendFactoryTestRequire(FingerprintManager fpMgr, int testType, int subTestItem) {
        return -1;
    }

    public static void setFactoryTestCallback(FingerprintManager fpMgr, FactoryTestCallbackHolder callback) {

    }

}
