/*
 * Base activity for fingerprint sensor tests; the FP_* result codes and protected fields are meant
 * for subclasses. A subclass calls getFingerprintManager with its Handler to register a
 * factory-test callback. It then calls sendFingerprintCmd, which sends each numbered request to
 * FingerprintManagerHolder on a new background thread. Both onPause and onDestroy send a cancel
 * request through exitFingerprintTest. An activity that pauses and is then destroyed therefore
 * sends it twice.
 */
package com.cymerio.engineermode.fingerprint;

import android.app.Activity;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.Handler;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.utils.LogUtil;

public class FingerPrintCommon extends Activity {

    /** Fingerprint not support */
    public static final int FP_NOT_SUPPORT   = -1;
    /** fingerprint sensor test failed */
    public static final int FP_FAIL          = 1;
    /** fingerprint sensor test passed */
    public static final int FP_PASS          = 0;
    private final String TAG = "FingerPrintCommon";

    protected FingerprintManager fingerprintmanager;
    protected FingerprintTestCallback mFingerprintTestCallback;
    protected boolean mCheck = false;
    protected int requireId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addPrivateFlags(AppFeature.FLAG_HOMEKEY_DISPATCHED);
        LogUtil.d(TAG, "onCreate");
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.d(TAG, "onResume");
    }

    /**
     * The manager is fetched only once and cached. Every call builds a new FingerprintTestCallback
     * bound to h and registers it. Returns null when the device has no fingerprint service.
     */
    protected FingerprintManager getFingerprintManager(Handler h) {
        if (fingerprintmanager == null) {
            fingerprintmanager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
        }
        if (fingerprintmanager != null) {
            LogUtil.d(TAG, "FingerPrintTest fingerprintmanager set callback");
            mFingerprintTestCallback = new FingerprintTestCallback(this, h);
            mFingerprintTestCallback.setmCheck(false);
            FingerprintManagerHolder.setFactoryTestCallback(fingerprintmanager,
                    mFingerprintTestCallback);
        } else {
            LogUtil.d(TAG, "FingerPrintTest fingerprintmanager is null");
        }
        return fingerprintmanager;
    }

    public void sendFingerprintCmd(int require, int extras) {
        LogUtil.d(TAG, "sendFingerprintCmd: " + require + ", arg: " + (fingerprintmanager != null));
        // Does nothing if getFingerprintManager was never called or returned null.
        if (fingerprintmanager != null) {
            // Each request gets its own thread. Its return code is only logged and never reaches
            // the caller.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    int ret = FingerprintManagerHolder.sendFactoryTestRequire(
                            fingerprintmanager, require, extras);
                    LogUtil.d(TAG, "ret: " + ret);
                }
            }).start();
        }
    }

    public void exitFingerprintTest() {
        LogUtil.d(TAG,
                "sendFingerprintCmd CMD_TEST_CANCEL_IDENTIFY," + "arg: " + (fingerprintmanager != null));
        if (fingerprintmanager != null) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    // CMD_TEST_CANCEL_IDENTIFY
                    int cmd = 32545;
                    int ret = FingerprintManagerHolder.sendFactoryTestRequire(
                            fingerprintmanager, cmd, 0);
                    LogUtil.d(TAG, "ret: " + ret);
                }
            }).start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.d(TAG, "onPause");
        // Cancelling on pause stops a running test whenever the screen leaves the foreground.
        exitFingerprintTest();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "onDestory()");
        exitFingerprintTest();
    }

}
