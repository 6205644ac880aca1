/*
 * Keeps the screen awake for engineering tests, later puts it back to fixed values, and reads or
 * requests display refresh rates. keepScreenOn writes properties and settings, wakes the device,
 * asks the system keyguard service to dismiss a non-secure lock screen, and takes a wake lock.
 * resetScreenOn does the reverse in reverse order: it releases the lock, re-enables the keyguard
 * and puts the device to sleep. All state is static and shared: the bound keyguard binder, the
 * pending lock request, the wake lock and a monitor. On that monitor a caller waits up to one
 * second while a worker thread retries the dismissal or an unlock broadcast arrives.
 */
package com.cymerio.engineermode.utils;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.ArraySet;
import android.view.Display;
import android.view.IWindowManager;
import android.view.WindowManager;

import com.android.internal.policy.IKeyguardService;
import com.cymerio.engineermode.RefreshRateRequester;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ScreenManagerUtil {
    private static final String TAG = "ScreenManagerUtil";
    /**
     * Screen-off timeout in milliseconds (30 seconds) that resetScreenOn writes back. It is a
     * fixed value, not whatever timeout was set before keepScreenOn.
     */
    public static final int SYSTEM_DEFAULT_SCREEN_OFF_TIMEOUT = 30000;
    public static final int ENGINEER_KEEP_SCREEN_ON_TIMEOUT = 900000; //15 minutes;

    /**
     * Can stay non-null after its timed acquire has expired, so acquireWakeLock and
     * releaseWakeLock test isHeld() and not just null.
     */
    private static PowerManager.WakeLock mWakeLock = null;
    /**
     * Set by disableKeyguard and cleared on service disconnect. enableKeyguard uses null here to
     * choose a direct lockNow over the keyguard service.
     */
    private static KeyguardManager mKeyguardManager = null;
    /**
     * Last request given to bindService. mLock true means show the keyguard and false means
     * dismiss it. onServiceConnected and the rebind path read these values again later.
     */
    private static boolean mIsWaitUnlock = false;
    private static boolean mLock = false;
    /**
     * Set by the USER_PRESENT receiver and cleared on every bindService. It ends the worker's
     * retry loop early.
     */
    private static boolean mUserPresent = false;
    /**
     * Guards replacement of mThread and the wait/notify handshake between bindService, the worker
     * runnable and the unlock receiver.
     */
    private static final Object mLockObject = new Object();
    /**
     * Null until onServiceConnected. It is reset to null on disconnect, or when a remote call
     * throws, so the next bindService binds again.
     */
    private static IKeyguardService mService = null;
    /**
     * Kept from the last bindService so the error path in hideKeyguardByFingerprint can rebind
     * without a caller-supplied context.
     */
    private static Context mContext;
    private static UnlockScreenBroadcastReceiver mUnlockScreenReceiver = null;
    /**
     * Starts as an unstarted thread so isAlive() and getId() work before the first worker is
     * created.
     */
    private static Thread mThread = new Thread();
    /**
     * Passed unchanged as the type argument of every hideKeyguardByFingerprint call.
     */
    private static final int KEYGUARD_DONE = 4;
    public static final String KEYGUARD_PACKAGE  = "com.android.systemui";
    public static final String KEYGUARD_CLASS = "com.android.systemui.keyguard.KeyguardService";

    /**
     * time is in milliseconds and serves as both the screen-off timeout and the wake-lock timeout.
     * With isBlight false no settings are touched: the device is only woken, the keyguard
     * dismissed, and a partial wake lock taken. The keyguard step may block the caller for up to
     * about one second.
     */
    public static void keepScreenOn(Context context, boolean isBlight, int time) {
        LogUtil.d(TAG, "keepScreenOn isBlight:" + isBlight + ", time:" + time);
        if (isBlight) {
            android.os.SystemProperties.set("persist.sys.keep.screenon", "1");
            android.os.SystemProperties.set("sys.factory.screen.timeout", "1");
            // Brightness mode is switched to manual first so the fixed full brightness written
            // next is the one that takes effect.
            Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            Settings.System.putFloat(context.getContentResolver(), "screen_brightness_float", 1.0f);
            Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, time);
            wakeupSetting(context);
        }
        wakeup(context);

        disableKeyguard(context, true);
        acquireWakeLock(context, isBlight, time);
    }

    /**
     * Writes three device-specific System settings. Any failure is only printed, so keepScreenOn
     * carries on.
     */
    private static void wakeupSetting(Context context) {
        try {
            Settings.System.putInt(context.getContentResolver(), "screen_off_remind", 0);
            Settings.System.putInt(context.getContentResolver(), "bbk_smart_wakeup", 1);
            Settings.System.putInt(context.getContentResolver(), "screen_charge_indication", 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Undoes keepScreenOn in reverse order. With isBlight, brightness and timeout go to fixed
     * values (0.0, automatic mode, 30 s), not to those saved earlier.
     */
    public static void resetScreenOn(Context context, boolean isBlight, int time) {
        LogUtil.d(TAG, "resetScreenOn isBlight:" + isBlight + ", time:" + time);
        if(isBlight) {
            android.os.SystemProperties.set("persist.sys.keep.screenon", "0");
            Settings.System.putFloat(context.getContentResolver(), "screen_brightness_float", 0.0f);
            Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
            Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, SYSTEM_DEFAULT_SCREEN_OFF_TIMEOUT);
        }

        releaseWakeLock();
        enableKeyguard(context);
        goToSleep(context);
    }

    public static void wakeup(Context context) {
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        LogUtil.d(TAG, "PowerManager lightupNow");

        // The event time uses uptimeMillis. A second wakeUp is sent only if the first has not yet
        // made the device interactive.
        pm.wakeUp(SystemClock.uptimeMillis());
        LogUtil.d(TAG, "isInterActive:" + pm.isInteractive());
        if(!pm.isInteractive()) {
            pm.wakeUp(SystemClock.uptimeMillis());
        }
    }

    public static void goToSleep(Context context) {
        LogUtil.d(TAG, "prepare goToSleep");
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        pm.goToSleep(SystemClock.uptimeMillis());
    }

    public static void disableKeyguard(Context context, boolean isWaitUnlock) {
        LogUtil.d(TAG, "prepare disableKeyguard");
        mKeyguardManager = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
        // A secure keyguard (PIN, pattern or password) is left in place and only logged. Otherwise
        // the keyguard service is bound with lockState false, which requests dismissal.
        if(mKeyguardManager.isKeyguardSecure()) {
            LogUtil.d(TAG, "Secure lock");
        } else {
            bindService(context, false, isWaitUnlock);
        }
    }

    public static void enableKeyguard(Context context) {
        LogUtil.d(TAG, "prepare enableKeyguard");
        // If disableKeyguard never ran, or the service disconnected, the screen is locked directly
        // through the window manager and a RemoteException is ignored. Otherwise the keyguard
        // service re-enables it.
        if(null == mKeyguardManager) {
            IBinder b = ServiceManager.getService(Context.WINDOW_SERVICE);
            IWindowManager iWm = IWindowManager.Stub.asInterface(b);
            try {
                LogUtil.d(TAG, "IWindowManager lockNow");
                iWm.lockNow(null);
            } catch(RemoteException e) {
            }
        } else {
            bindService(context, true, true);
        }
    }

    /**
     * When not yet bound, only an asynchronous bind starts here, and onServiceConnected later
     * applies the stored mLock. When bound, the state is applied at once, and a lock request
     * returns straight away. For a dismiss request, USER_PRESENT is listened for; with
     * isWaitUnlock the caller then blocks up to 1000 ms on mLockObject.
     */
    private static void bindService(Context context, boolean lockState, boolean isWaitUnlock) {
        mLock = lockState;
        mContext = context;
        mIsWaitUnlock = isWaitUnlock;
        // Cleared so a USER_PRESENT from an earlier request cannot end the new worker's loop
        // early.
        mUserPresent = false;
        if (mService == null) {
        Intent intent = new Intent();
            intent.setClassName(KEYGUARD_PACKAGE, KEYGUARD_CLASS);
        LogUtil.v(TAG, "BINDING SERVICE: " + KEYGUARD_CLASS);
        // On bind failure it returns before registering the receiver or waiting, and mService
        // stays null.
        if(!context.bindServiceAsUser(intent, mConnection,
                Context.BIND_AUTO_CREATE,
                UserHandle.OWNER)) {
            LogUtil.d(TAG, "FAILED TO BIND TO KEYGUARD!");
            return;
            }
            LogUtil.i(TAG, "bindServiceAsUser success.");
        } else {
            setKeyguardEnabled(lockState);
            if(lockState){
                return;
            }
        }
        if(!lockState){
            UnlockScreenRegisterListener(context);
        }
        if(isWaitUnlock) {
            // no need to wait when the keyguard is already unlocked
            try {
                synchronized (mLockObject) {
                    // If the keyguard is already unlocked there is nothing to wait for, so the
                    // receiver is removed and the method returns. A null manager is treated as
                    // locked.
                    if(mKeyguardManager == null || mKeyguardManager.isKeyguardLocked()) {
                        // Woken early either by the worker's notifyAll after its loop or by the
                        // receiver on USER_PRESENT; otherwise it times out after one second.
                        mLockObject.wait(1000);
                    } else {
                        LogUtil.d(TAG, "mKeyguardManager is false, do not need wait");
                        UnlockScreenUnregisterListener(context);
                        return;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // The receiver is removed whether the wait ended early or timed out, so it only
            // listens for one request.
            UnlockScreenUnregisterListener(context);
        }
    }

    /**
     * Requires mService to be bound; exceptions are only printed. true sets the property to "0"
     * and re-enables the keyguard. false sets it to "1", sends one hide request, and starts a
     * worker that keeps retrying for up to about 1.5 s.
     */
    private static void setKeyguardEnabled(boolean lockState) {
        try {
            LogUtil.d(TAG, "setKeyguardEnabled(" + lockState + ")");
            if (lockState) {
                android.os.SystemProperties.set("sys.fingerprint.keguard", "0");
                mService.setKeyguardEnabled(true);
            } else {
                android.os.SystemProperties.set("sys.fingerprint.keguard", "1");
                LogUtil.d(TAG, "setKeyguardEnabled");
                hideKeyguardByFingerprint(mService, KEYGUARD_DONE);
                synchronized (mLockObject) {
                    LogUtil.d(TAG, "mThread id: " + mThread.getId()
                            + "  ,mThread isAlive: " + mThread.isAlive());
                    // Interrupting the old worker makes its sleep throw, and it exits without
                    // notifyAll, so only the newest worker keeps retrying.
                    if (mThread.isAlive()) {//already start thread
                        mThread.interrupt();
                    }
                    mThread = new Thread(mRunnable);
                    LogUtil.d(TAG, "mThread: " + mThread.getId());
                    mThread.start();
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

   /**
    * The first request after a bind takes effect in onServiceConnected, through the stored mLock.
    * On disconnect both references are cleared: the next enableKeyguard then uses lockNow and the
    * next bindService binds again.
    */
   private static final ServiceConnection mConnection = new ServiceConnection() {
       @Override
       public void onServiceConnected(ComponentName className, IBinder service) {
           LogUtil.v(TAG, "onServiceConnected()");
           mService = IKeyguardService.Stub.asInterface((IBinder)service);
           setKeyguardEnabled(mLock);
       }

       @Override
       public void onServiceDisconnected(ComponentName className) {
           LogUtil.v(TAG, "onServiceDisconnected()");
           mService = null;
           mKeyguardManager = null;
       }
   };

    public static void acquireWakeLock(Context context, boolean isBlight, int time) {
        // Returns early if a lock is held, even if isBlight or time differ from the held lock.
        boolean held = mWakeLock != null ? mWakeLock.isHeld() : false;
        LogUtil.d(TAG, "lock held " + held);
        if(held){
            return;
        }
        LogUtil.d(TAG, "acquire WakeLock");
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        // A full wake lock keeps the screen on and bright; a partial one keeps only the CPU
        // running.
        if(isBlight) {
            mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "EngineerMode");
        } else {
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "EngineerMode");
        }
        // The timed acquire releases itself after time milliseconds, for example 900000 gives 15
        // minutes.
        mWakeLock.acquire(time);
    }

    public static void releaseWakeLock() {
        boolean held = mWakeLock != null ? mWakeLock.isHeld() : false;
        LogUtil.d(TAG, "lock held " + held);
        // After a timed lock has expired, isHeld() is false, so this returns and leaves mWakeLock
        // for acquireWakeLock to replace.
        if(!held){
            return;
        }
        LogUtil.d(TAG, "release WakeLock");
        mWakeLock.release();
        mWakeLock = null;
    }

/*
* get the refresh rates supported by the default display
*/
    public static float[] getSupportedRefreshRate(Context context) {
        WindowManager WM = (WindowManager)  context.getSystemService(Context.WINDOW_SERVICE);
        Display display = WM.getDefaultDisplay();
        // The set drops duplicate rates from modes that differ only in resolution. For example,
        // modes 1080p@60, 1440p@60 and 1440p@120 yield {60, 120}.
        ArraySet<Float> refreshRate = new ArraySet<>();
        Display.Mode[] array = display.getSupportedModes();
        for (int i = array.length - 1; i >= 0; i--) {
            refreshRate.add(array[i].getRefreshRate());
        }

        float[] mRefreshRateList = new float[refreshRate.size()];
        int index = 0;
        // The output follows the ArraySet's own order, which need not match mode order or be
        // ascending.
        for (Float data : refreshRate) {
            mRefreshRateList[index] = data;
            index++;
            LogUtil.d(TAG, "support refreshRate = " + data);
        }
        return mRefreshRateList;
    }

/*
* get the max refreshRate from the supportedRates
 */
    public static float getMaximumRate(Context context) {
        // Scans every value rather than taking the last, because the list order is not sorted. An
        // empty list throws ArrayIndexOutOfBoundsException at index 0.
        float[] mRefreshRateList = getSupportedRefreshRate(context);
        // Holds the running maximum. For {120, 60, 90} it stays 120.
        float sum = mRefreshRateList[0];
        for (int i = 0; i < mRefreshRateList.length; i++) {
            if (sum < mRefreshRateList[i]){
                sum = mRefreshRateList[i];
            }
        }
        LogUtil.d(TAG, "getMaximumRate = " + sum);
        return sum;
    }

/*
* get the current refreshRate of the default display
 */

    public static float getCurrentRate(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        final float mCurrentLcmRate = display.getRefreshRate();

        LogUtil.d(TAG, "getCurrentRate = " + mCurrentLcmRate);
        return mCurrentLcmRate;
    }

    public static void setCurrentRate(Context context, float rate) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        LogUtil.d(TAG, "setCurrentRate = " + rate);
        // The request goes through RefreshRateRequester with the caller's content resolver. It is
        // not checked against getSupportedRefreshRate first.
        RefreshRateRequester.setRefreshRate(context.getContentResolver(), rate);
    }

    /**
     * Worker started by setKeyguardEnabled(false). It polls every 100 ms, at most 15 times, and
     * calls notifyAll at the end to release a waiting bindService. If interrupted during sleep it
     * skips notifyAll, and the waiter instead times out.
     */
    private static Runnable mRunnable = new Runnable() {

        public void run() {
            try {
                for(int i = 0; i < 15; i++) {
                    Thread.sleep(100);
                    boolean islock = false;
                    if (mKeyguardManager != null) {
                        islock = mKeyguardManager.isKeyguardLocked();
                    }
                    LogUtil.d(TAG, "isKeyguardLocked():" + islock);
                    // While the keyguard is locked and no user-present event has arrived, the hide
                    // request is repeated. Otherwise one last request is sent and the loop stops.
                    // A null manager counts as unlocked. For example, if it is locked at poll 3
                    // and unlocked at poll 4, the loop ends after the fourth request.
                    if(islock && !mUserPresent) {
                        hideKeyguardByFingerprint(mService, KEYGUARD_DONE);
                    } else {
                        LogUtil.d(TAG, "setKeyguardEnabled(false)");
                        hideKeyguardByFingerprint(mService, KEYGUARD_DONE);
                        break;
                    }
                }
                synchronized (mLockObject) {
                mLockObject.notifyAll();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private static void hideKeyguardByFingerprint(IKeyguardService iService, int type) {
        try {
            // The method is looked up by name at run time, so if it is absent the
            // NoSuchMethodException is caught and only printed.
            Class<?> clazz = Class.forName("com.android.internal.policy.IKeyguardService");
            Method method = clazz.getMethod("hideKeyguardByFingerprint", int.class);
            method.invoke(iService, type);
            LogUtil.d(TAG, "method.invoke(iService, hide)");
        } catch (InvocationTargetException e) {
            LogUtil.d(TAG, "InvocationTargetException");
            Throwable target = e.getTargetException();
            if (mContext != null) {
                mService = null;
                bindService(mContext, mLock, mIsWaitUnlock);
            }
            if (mThread.isAlive()) {
                mThread.interrupt();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void UnlockScreenUnregisterListener(Context context) {
        try {
            // Clears the field only after a successful unregister. Errors, for example on a
            // different context, are printed and ignored.
            if (mUnlockScreenReceiver != null) {
                context.unregisterReceiver(mUnlockScreenReceiver);
                mUnlockScreenReceiver = null;
                LogUtil.d(TAG, "UnlockScreenUnregisterListener");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void UnlockScreenRegisterListener(Context context) {
        try {
            // The null check makes registration idempotent, so repeated dismiss requests keep a
            // single receiver.
            if (mUnlockScreenReceiver == null) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_USER_PRESENT);
                mUnlockScreenReceiver = new UnlockScreenBroadcastReceiver();
                context.registerReceiver(mUnlockScreenReceiver, filter);
                LogUtil.d(TAG, "UnlockScreenRegisterListener");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static class UnlockScreenBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;
            if (Intent.ACTION_USER_PRESENT.equals(action)) {
                LogUtil.d(TAG, "ACTION_USER_PRESENT");
                // mUserPresent is set and waiters are woken under the monitor, so both the wait in
                // bindService and the worker loop see the unlock.
                synchronized (mLockObject) {
                    mUserPresent = true;
                    mLockObject.notifyAll();
                }
            }
        }

    }
}
