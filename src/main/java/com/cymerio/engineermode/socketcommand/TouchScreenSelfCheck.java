/*
 * Runs a touchscreen self-test driven by socket commands. The start command wakes the screen,
 * records "testing", and spawns a worker thread. That thread counts down a delay, raises the panel
 * to its maximum refresh rate, launches the test activity named in a sysfs key file, and waits on
 * a shared lock. A broadcast receiver releases the lock by storing "ok" or "error" from the test's
 * result extra, or an 8-second main-thread timeout releases it, and isNotified lets only the first
 * of the two notify. Outside factory mode the worker also binds the PEM service and sends it start
 * and release notes around the test, and the stop command only reads back the stored status.
 */
package com.cymerio.engineermode.socketcommand;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.SystemProperties;
import android.widget.Toast;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.utils.FileUtil;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.ScreenManagerUtil;
import com.cymerio.engineermode.utils.SystemUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TouchScreenSelfCheck {
    private static final String TAG = "TouchScreenSelfCheck";
    /**
     * Sysfs file with one test entry per line; entryTouchScreenTest picks the line that starts
     * with the requested item name.
     */
    private static final String FACTORY_KEY = "/sys/touchscreen/factory_key";
    private static final String PERMISSION_WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private static final String PERMISSION_READ_EXTERNAL_STORAGE = "android.permission.READ_EXTERNAL_STORAGE";
    private Context mContext;
    /**
     * Static monitor shared by every instance: the worker thread waits on it, and both the timeout
     * runnable and the result receiver notify it.
     */
    private static final Object mLock = new Object();
    /**
     * Static countdown of seconds before the test starts, so it is shared between instances; the
     * worker thread decrements it once per second.
     */
    private static int mSeconds = -1;
    private BroadcastReceiver mTpCheckReceiver = null;
    /**
     * Status returned by the stop command; it stays empty until a stop command has read the stored
     * value.
     */
    private String resp = "";
    private Handler mHandler = null;
    private static final String RAW_DATA_TEST = "/system/app/RawDataTest/RawDataTest.apk";
    private static final String DELTA_DIFF_TEST = "/system/app/VivoDeltaDiff/VivoDeltaDiff.apk";
    private static final String CONF_MULTIPLE = "/system/etc/Conf_MultipleTest.ini";
    /**
     * Set once the waiting worker has been woken, so a late timeout or a second broadcast does not
     * notify again; it is reset to false before each test.
     */
    private boolean isNotified = false;

    public TouchScreenSelfCheck(Context context) {
        mContext = context;
    }

    /**
     * A "touchscreen_selfcheck 1 <seconds>" message starts the test asynchronously and returns
     * "ok" at once. It returns "error" if the seconds argument is missing or not an integer. A
     * "touchscreen_selfcheck 0" message returns the status stored under "touch_test", and any
     * other message returns the previous resp value.
     */
    public String command(String msg) {
        if (msg.contains("touchscreen_selfcheck 1")) {
            ScreenManagerUtil.wakeup(mContext);
            ScreenManagerUtil.disableKeyguard(mContext, false);
            // Handler on the main looper, so the timeout runs on the main thread and the receiver
            // can cancel it through the same handler.
            mHandler = new Handler(mContext.getMainLooper());
            // The status is stored before parsing, so a non-numeric seconds argument returns
            // "error" but leaves "testing" stored; only a missing argument stores "error".
            SocketDispatcher.putMMICmdTestString(mContext, "touch_test", "testing");
            if (msg.contains(",display_id")) {
                // Strips the display suffix, e.g. "touchscreen_selfcheck 1 5,display_id:4096"
                // becomes "touchscreen_selfcheck 1 5", so the third token is the bare number.
                msg = msg.substring(0, msg.indexOf(",display_id"));
                LogUtil.d(TAG, "To do for display: " + msg);
            }
            String[] str = msg.split(" ");
            // Splitting "touchscreen_selfcheck 1 5" on spaces gives three tokens; fewer than three
            // means the delay argument is absent.
            if (str.length < 3 || str[2] == null) {
                LogUtil.d(TAG, "parameters error!");
                SocketDispatcher.putMMICmdTestString(mContext, "touch_test", "error");
                return "error";
            } else {
                try {
                    LogUtil.d(TAG, "str[2]: " + str[2]);
                    // Zero or a negative value makes the countdown loop below exit immediately.
                    mSeconds = Integer.parseInt(str[2]);
                } catch (NumberFormatException e) {
                    LogUtil.d(TAG, "invalid number");
                    return "error";
                }
            }

            new Thread(new Runnable() {
                public void run() {
                    while (mSeconds > 0) {
                        LogUtil.d(TAG, "sleep 1000ms");
                        AppFeature.sleep(1000);
                        mSeconds--;
                    }
                    // The lock is held through the rate change, launch and wait; mLock.wait
                    // releases it so the receiver and the timeout can enter and notify.
                    synchronized (mLock) {
                        // The rate before the change is kept so resetLcmRate can restore it later.
                        mCurrentLcmRate = ScreenManagerUtil.getCurrentRate(mContext);
                        mMaxLcmRate = ScreenManagerUtil
                                .getMaximumRate(mContext);
                        ScreenManagerUtil
                                .setCurrentRate(mContext, mMaxLcmRate);
                        LogUtil.d(TAG, "mCurrentLcmRate = " + mCurrentLcmRate + " mMaxLcmRate = " + mMaxLcmRate);
                    // Outside factory mode (property missing or "no"), the PEM service is bound. A
                    // separate thread then waits for the binder and sends the start note, and this
                    // thread does not wait for it.
                    if (SystemProperties.get("persist.sys.factory.mode","no").equals("no")) {
                        connectPEM();
                        new Thread(mNoteStartRunnable).start();
                    }
                        // Polls the rate up to mLcmCheckCount times, 500 ms apart, until it equals
                        // the maximum; with the default of 3 this adds at most about 1.5 s. The
                        // count is an instance field decremented here, so it carries over between
                        // runs on the same instance.
                        while (mLcmCheckCount > 0) {
                            mCheckLcmRate = ScreenManagerUtil.getCurrentRate(mContext);
                                LogUtil.d(TAG, "mCheckLcmRate:" + mCheckLcmRate);
                            if (mCheckLcmRate != mMaxLcmRate) {
                                mLcmCheckCount--;
                                LogUtil.d(TAG, "sleep 500ms");
                                AppFeature.sleep(500);
                            } else {
                                break;
                            }
                        }
                        LogUtil.d(TAG, "start test");
                        // Reset before the timeout is posted, so the first notifier of this run
                        // wins.
                        isNotified = false;
                        // If no result broadcast arrives within 8 seconds, the timeout wakes the
                        // wait and the stored status remains "testing".
                        mHandler.postDelayed(mTimeoutRunnable, 8000);
                        LogUtil.d(TAG, "wait...");
                        // If the key file is missing or has no "bad_screen" line, nothing is
                        // launched and only the timeout ends the wait.
                        entryTouchScreenTest("bad_screen");
                        closeNfc();
                        try {
                            // Blocks until notified; an InterruptedException is swallowed and the
                            // thread carries on as if woken.
                            mLock.wait();
                        } catch (InterruptedException e) {
                        }
                    // Sends the release note and unbinds under the same property check that
                    // guarded the bind.
                    if (SystemProperties.get("persist.sys.factory.mode","no").equals("no")) {
                        LogUtil.d(TAG, "AT cmd : will reset unbindservice reset Lcm Rate");
                        noteStart(1, "com.cymerio.engineermode");
                        disconnectPEM();
                    }
                        LogUtil.d(TAG, "finish");
                    }
                }
            }).start();
            return "ok";
        } else if (msg.contains("touchscreen_selfcheck 0")) {
            if (msg.contains(",display_id:4096")) {
                LogUtil.d(TAG, "To do for display back");
            }

            resp = SocketDispatcher.getMMICmdTestString(mContext, "touch_test");
        }
        return resp;
    }

    /**
     * Grants both external-storage runtime permissions to the test package before its activity is
     * launched; the null check looks at this app's package name, not the argument.
     */
    private void grantPermission(String PackageName) {
        if (mContext.getPackageName() != null) {
            SystemUtil.grantRuntimePermission(mContext, PackageName,
                    PERMISSION_WRITE_EXTERNAL_STORAGE);
            SystemUtil.grantRuntimePermission(mContext, PackageName,
                    PERMISSION_READ_EXTERNAL_STORAGE);
        }
    }

    /**
     * Reads the key file and splits it into lines, then hands the first line starting with
     * itemString to newTouchScreenTest. A missing file does nothing, and a file with fewer than
     * two lines is rejected.
     */
    private void entryTouchScreenTest(String itemString) {
        List<String> tpApkList = new ArrayList<String>();
        if (FileUtil.isFileExist(FACTORY_KEY)) {
            String factoryValue = FileUtil.readFileByMutilLine(FACTORY_KEY);
            LogUtil.d(TAG, "factoryValue: " + factoryValue);
            String[] strings = factoryValue.split("\n");
            tpApkList = Arrays.asList(strings);
            if (tpApkList == null || tpApkList.size() < 2) {
                LogUtil.d(TAG, "tp_factory_key_invalid");
                return;
            }
            for (int i = 0; i < tpApkList.size(); ++i) {
                String apkInfo = tpApkList.get(i);
                if (apkInfo.startsWith(itemString)) {
                    newTouchScreenTest(apkInfo);
                    return;
                }
            }
            LogUtil.d(TAG, "tp_test_item_mismatch");
        }
    }

    /**
     * An entry has six colon-separated fields: item, package, class suffix, broadcast action,
     * success value and result extra key. For example, "bad_screen:p.q:Main:p.q.DONE:pass:result"
     * launches p.q/p.q.Main and listens for p.q.DONE. Any other field count is rejected.
     */
    private void newTouchScreenTest(String apkInfo) {
        if (apkInfo == null) {
            return;
        }
        String[] temp = apkInfo.split(":");
        if (temp == null || temp.length != 6) {
            LogUtil.d(TAG, "tp_factory_key_exception");
            return;
        }
        String itemString = temp[0];
        String packageName = temp[1];
        String className = temp[2];
        String actionName = temp[3];
        String successFlag = temp[4];
        String resultKey = temp[5];
        grantPermission(packageName);
        LogUtil.d(TAG, "itemString: " + itemString + ", packageName: "
                + packageName + ", className: " + className + ", actionName: "
                + actionName + ", successFlag: " + successFlag + ", "
                + resultKey);
        // The literal text "null" in the action field means no result receiver is registered, so
        // only the timeout can end the wait.
        if (!"null".equals(actionName)) {
            registerTpCheck(itemString, resultKey, successFlag, actionName);
        }
        // The class field is relative: the full class name is the package, a dot, and that field.
        ComponentName componetName = new ComponentName(packageName, packageName
                + "." + className);
        Intent intent = new Intent();
        intent.setComponent(componetName);
        // NEW_TASK is needed because the context used to start the activity is not necessarily an
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * Runs on the main thread 8 s after the test starts and wakes the worker once. It neither
     * changes the stored status nor unregisters the receiver.
     */
    Runnable mTimeoutRunnable = new Runnable() {
        public void run() {
            LogUtil.d(TAG, "Time out, force to wakeup!");
            try {
                synchronized (mLock) {
                    if(!isNotified) {
                        isNotified = true;
                        mLock.notifyAll();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * A new receiver is created only when none is held, and the values it captures come from that
     * call. The given actions all go into one filter, with null entries skipped.
     */
    private void registerTpCheck(final String itemString,
                                  final String resultKey, final String successFlag,
                                  final String... actions) {
        if (mTpCheckReceiver == null) {
            mTpCheckReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    LogUtil.d(TAG, itemString + " action: " + intent.getAction());
                    LogUtil.d("AAAAA", itemString + " action: " + intent.getAction());
                    // Cancels the pending timeout, then stores "ok" only when the result extra
                    // equals the success flag exactly. Any other value stores "error", and an
                    // intent without the extra leaves the status unchanged and just logs the
                    // bundle.
                    synchronized (mLock) {
                        mHandler.removeCallbacks(mTimeoutRunnable);
                        if (intent.hasExtra(resultKey)) {
                            String value = intent.getStringExtra(resultKey);
                            LogUtil.d(TAG, "value: " + value);
                            if (null != value && null != successFlag
                                    && value.equals(successFlag)) {
                                SocketDispatcher.putMMICmdTestString(mContext, "touch_test", "ok");
                            } else {
                                SocketDispatcher.putMMICmdTestString(mContext, "touch_test", "error");
                            }
                        } else {
                            Bundle bundle = intent.getExtras();
                            LogUtil.d(TAG, "value: " + bundle);
                        }
                    }
                    // Unregisters before notifying, so one broadcast completes the test and later
                    // ones are not received.
                    unregisterTpCheck();
                    try {
                        synchronized (mLock) {
                            if(!isNotified) {
                                isNotified = true;
                                mLock.notifyAll();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        }
        IntentFilter intentFilter = new IntentFilter();
        if (actions != null) {
            for (String action : actions) {
                if (action != null) {
                    LogUtil.d(TAG, "registerTpCheck action:" + action);
                    intentFilter.addAction(action);
                }
            }
        }
        mContext.registerReceiver(mTpCheckReceiver, intentFilter);
        LogUtil.d(TAG, "registerTpCheck");
    }

    private void unregisterTpCheck() {
        if (mTpCheckReceiver != null) {
            mContext.unregisterReceiver(mTpCheckReceiver);
            mTpCheckReceiver = null;
        }
    }

    /**
     * Turns NFC off when an adapter exists and is enabled; a device without an adapter returns
     * early, and any exception is only printed.
     */
    private void closeNfc() {
        try {
            NfcAdapter mNfcAdapter = NfcAdapter.getDefaultAdapter(mContext);
            if (mNfcAdapter == null) {
                return;
            }
            if (mNfcAdapter.isEnabled()) {
                LogUtil.d(TAG, "mNfcAdapter.disable");
                mNfcAdapter.disable();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counterpart of closeNfc that turns NFC on when an adapter exists and is off.
     */
    private void enableNfc() {
        try {
            NfcAdapter mNfcAdapter = NfcAdapter.getDefaultAdapter(mContext);
            if (mNfcAdapter == null) {
                return;
            }
            if (!mNfcAdapter.isEnabled()) {
                LogUtil.d(TAG, "mNfcAdapter.enable");
                mNfcAdapter.enable();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binder of the PEM service, set and cleared by the connection callbacks; static, so it is
     * shared across instances and null until connected.
     */
    private static IBinder mRemote = null;
    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtil.d(TAG, "onServiceConnected name = " + name.toString());
            mRemote = service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtil.d(TAG, "onServiceDisconnected name = " + name);
            mRemote = null;
        }
    };

    /**
     * Binds through the application context with BIND_AUTO_CREATE; the binder arrives later in
     * onServiceConnected, which is why mNoteStartRunnable polls for it.
     */
    private void connectPEM() {
        try {
            Intent intent = new Intent("com.vivo.pem.PemService");
            intent.setPackage("com.vivo.pem");
            boolean result = mContext
                    .getApplicationContext().bindService(intent, conn, Context.BIND_AUTO_CREATE);
            LogUtil.d(TAG, "connectPEM result = " + result);
        } catch (Exception e) {
            LogUtil.d(TAG, "bindService:", e);
        }
    }

    /**
     * Unbinds through the same application context used to bind; unbinding a connection that was
     * never bound throws IllegalArgumentException, which is caught and logged here.
     */
    public void disconnectPEM() {
        try {
            mContext
                    .getApplicationContext().unbindService(conn);
            mRemote = null;
        } catch (Exception e) {
            LogUtil.d(TAG, "unbindService:", e);
        }
    }

    //args1 0 is start pkgName, 1 is release pkgName
    //args2 appName, speak out your package name
    public boolean noteStart(int start, String pkgName) {
        // Builds a raw binder call from the interface token, a fixed code, the start flag, the
        // caller package and "panel_fps", then sends transaction 7. A nonzero reply int means
        // success. If mRemote is null, the call throws NullPointerException, which lands in the
        // catch, shows a toast on the main thread and returns false.
        LogUtil.d(TAG, "start = " + start + ",pkgName = " + pkgName);

        boolean result = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
            data.writeInterfaceToken("com.vivo.pem.IPemr");
            data.writeInt(133);
            data.writeInt(start);//args1
            data.writeString(pkgName);//args2 appName, speak out your package name
            data.writeString("panel_fps");
            mRemote.transact(7, data, reply, 0);
            // readException rethrows any exception the service reported, before the result int is
            // read.
            reply.readException();
            result = reply.readInt() != 0;
        } catch (Exception e) {
            new Handler(mContext.getMainLooper()).post(new Runnable() {
                public void run() {
                    Toast.makeText(mContext, "noteStart error", Toast.LENGTH_SHORT).show();
                }
            });
            LogUtil.d(TAG, "Exception:" + e.toString());
        } finally {
            // Both parcels return to the pool whether or not the call succeeded.
            reply.recycle();
            data.recycle();
        }
        return result;
    }

    /**
     * Restores the rate saved by the worker before it switched to the maximum; before any test has
     * run, the saved value is 0.0.
     */
    public void resetLcmRate() {
        LogUtil.d(TAG, "resetLcmRate mCurrentLcmRate = " + mCurrentLcmRate);
        ScreenManagerUtil.setCurrentRate(mContext, mCurrentLcmRate);
    }
    private float mCurrentLcmRate;
    private float mCheckLcmRate;
    private float mMaxLcmRate;
    /**
     * Remaining retries of the worker's rate poll; decremented only when a poll sees a rate other
     * than the maximum.
     */
    private int mLcmCheckCount = 3;

    /**
     * Once the binder is present, sends the start note and then applies the maximum rate again; if
     * no binder arrived in time, it only logs.
     */
    private Runnable mNoteStartRunnable = new Runnable() {
        public void run() {
            // The count is checked before it is decremented, so the loop runs at most six times
            // and logs 5 down to 0.
            int i = 6;
            // wait up to 6 * 200ms for the service connection
            while (i-- > 0) {
                LogUtil.d(TAG, "mNoteStartRunnable count = " + i);
                if (mRemote != null) {
                    break;
                }
                try {
                    Thread.sleep(200);
                } catch(Exception e) {
                    LogUtil.d(TAG, "mNoteStartRunnable Exception  = " + e.toString());
                }
            }

            if (mRemote != null) {
                boolean ret = noteStart(0, "com.cymerio.engineermode");
                LogUtil.d(TAG, "entryTouchScreenTest ret = " + ret);
                mMaxLcmRate = ScreenManagerUtil
                        .getMaximumRate(mContext);
                ScreenManagerUtil
                        .setCurrentRate(mContext, mMaxLcmRate);
            } else {
                LogUtil.d(TAG, "mRemote = " + mRemote + "  ServiceConnection time out");
            }

        }

    };
}
