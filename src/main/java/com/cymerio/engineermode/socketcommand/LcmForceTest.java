/*
 * Handles the lcmforce socket commands for a side-key force calibration and a force test that run
 * in another package. Each of the two follows the same order of calls: start, then check, then
 * read. Start shows a transition activity, registers a one-shot receiver, launches a proxy
 * activity and waits up to three seconds for a "ready" broadcast or for the core activity to be on
 * top. Check and read poll LcmForceItem for the start flag, the finish tag and the result. The
 * static mResult carries the start outcome from the receiver callback to the waiting thread, and
 * mLock is the monitor both sides use to wait and wake.
 */
package com.cymerio.engineermode.socketcommand;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.text.TextUtils;

import com.cymerio.engineermode.utils.CalibrateTestRecovery;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.ScreenManagerUtil;

import java.util.List;

public class LcmForceTest {

    private static final String TAG = "LcmForceTest";

    private static final String CALIBRATE_NDT_ACTIVITY = "com.ndt.sidekey.calibration.core.CalibrateActivity";
    private static final String CALIBRATE_NDT_PROXY_ACTIVITY = "com.ndt.sidekey.calibration.proxy.CalibrateProxyActivity";

    private static final String NDT_PACKAGE_NAME = "com.ndt.sidekey";

    private static final String TEST_NDT_ACTIVITY = "com.ndt.sidekey.test.core.TestActivity";
    private static final String TEST_NDT_PROXY_ACTIVITY = "com.ndt.sidekey.test.proxy.TestProxyActivity";

    private static final String BROADCAST_ACTION_CALIBRATE = "com.ndt.msg.calibrate";
    private static final String BROADCAST_ACTION_WRITE_CALIBRATE = "com.ndt.msg.write.calibrate";
    private static final String BROADCAST_ACTION_TEST = "com.ndt.msg.test";

    private static final int CHANNEL_LEFT_NUMBER = 0;

    /**
     * Outcome of the latest start. It is set to an error text before each launch, then changed to
     * "ok" either by the receiver's ready broadcast or by the top-activity check after the wait.
     */
    private static String mResult = "timeout";

    /**
     * Only one receiver is held at a time. unregisterLcmReceiver sets it back to null, so a second
     * unregister is skipped.
     */
    private static BroadcastReceiver mBroadcastReceiver = null;

    private Context mContext;
    private final Object mLock = new Object();

    public LcmForceTest(Context context) {
        mContext = context;
    }

    /**
     * Wakes the screen and disables the keyguard first so the launched activities can show, then
     * dispatches on the message prefix. For commands that take a parameter, the parameter is
     * everything after the prefix, so "lcmforce:lcmforce_cali_startABC" passes "ABC". Any
     * exception thrown inside the dispatch is returned as "error".
     */
    public String command(String msg) {
        ScreenManagerUtil.wakeup(mContext);
        ScreenManagerUtil.disableKeyguard(mContext, false);

        String ret = null;
        String cmd = null;
        String para = null;
        try {
            if (null != msg) {
                LogUtil.d(TAG, "LcmForceTest()");
                if (msg.startsWith("lcmforce:lcmforce_cali_start")) {
                    // init ndt and start Cali
                    cmd = "lcmforce:lcmforce_cali_start";
                    para = msg.substring(cmd.length());
                    ret = caliStart(para);
                } else if (msg.startsWith("lcmforce:lcmforce_cali_check")) {
                    // check if Cali finished.
                    ret = caliCheck();
                } else if (msg.startsWith("lcmforce:lcmforce_cali_result_read")) {
                    // read calibration result.
                    cmd = "lcmforce:lcmforce_cali_result_read";
                    para = msg.substring(cmd.length());
                    ret = caliReadReult(para);
                } else if (msg.startsWith("lcmforce:lcmforce_test_start")) {
                    cmd = "lcmforce:lcmforce_test_start";
                    para = msg.substring(cmd.length());
                    ret = testStart(para);
                } else if (msg.startsWith("lcmforce:lcmforce_test_check")) {
                    ret = testCheck();
                } else if (msg.startsWith("lcmforce:lcmforce_test_result_read")) {
                    cmd = "lcmforce:lcmforce_test_result_read";
                    para = msg.substring(cmd.length());
                    ret = testReadReasult(para);
                } else {
                    ret = "error unknow cmd";
                }
            } else {
                ret = "cmd error";
            }
        } catch (Exception e) {
            ret = "error";
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns "ok" if the side-key package reported ready within three seconds, or if its core
     * calibration activity is on top after the wait. Otherwise it returns "start calibration
     * error", and it returns "error" at once for an empty parameter.
     */
    private String caliStart(String para) {
        if (TextUtils.isEmpty(para)) {
            return "error";
        }

        showTestTransitionActivity();

        // The receiver is registered before the launch, so a ready broadcast sent right after the
        // activity starts can still be caught.
        lcmForceReceiver(BROADCAST_ACTION_CALIBRATE, "caliStart");
        // Default outcome if neither the broadcast nor the top-activity check confirms the start.
        mResult = "start calibration error";

        startCaliActivty(para);

        LogUtil.d(TAG, "calibrate wait 3s");
        try {
            synchronized (mLock) {
                // Returns early when the receiver calls notifyAll on ready. Otherwise it times out
                // after 3000 ms and falls through to the top-activity check.
                mLock.wait(3000);
            }
        } catch (InterruptedException e) {
            LogUtil.e(TAG, "InterruptedException error!");
        }
        // Runs after the wait on every path, whether or not ready arrived.
        unregisterLcmReceiver();
        // Fallback check: the core activity being in front counts as started even without the
        // broadcast.
        if (isTopActivity(CALIBRATE_NDT_ACTIVITY)) {
            mResult = "ok";
        }
        LogUtil.d(TAG, "calibrate started");
        return mResult;
    }

    /**
     * Opens the proxy activity with the "ATcmd" marker and the caller's parameter.
     * FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity start it.
     */
    private void startCaliActivty(String para) {
        Intent intent = new Intent();
        intent.setClassName(NDT_PACKAGE_NAME, CALIBRATE_NDT_PROXY_ACTIVITY);
        intent.putExtra("calibrate", "ATcmd");
        intent.putExtra("calibrate_para", para);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * Returns "0" if calibration has not started, "1" once a non-empty finish tag exists, and "2"
     * while calibration is still running.
     */
    private String caliCheck() {
        // first check Activity start or not.
        if (!LcmForceItem.isStartCali()) {
            return "0";
        }

        // check finish tag.
        String para = LcmForceItem.readCaliFinishTag();
        if (!TextUtils.isEmpty(para)) {
            // finish all work.
            return "1";
        } else {
            // not finished.
            return "2";
        }
    }

    /**
     * Returns the stored result only when it is non-empty and the stored finish tag equals the
     * parameter. For example, tag "42" with command suffix "42" returns the result, while suffix
     * "43" returns "Not Test!".
     */
    private String caliReadReult(String para) {
        // read result.
        String ret = LcmForceItem.readCalibrateResult();
        if (TextUtils.isEmpty(ret)) {
            ret = "Not Test!";
        }

        String tag = LcmForceItem.readCaliFinishTag();
        if (TextUtils.isEmpty(tag) || !tag.equals(para)) {
            ret = "Not Test!";
        }

        new CalibrateTestRecovery();
        return ret;
    }

    /**
     * Builds an anonymous receiver that keeps the expected action and a log label in its own
     * fields, set through the chained setter. Only an intent with that action and a "ready" extra
     * sets mResult to "ok" and wakes the waiting start method.
     */
    private void lcmForceReceiver(String action, String item) {
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (null == intent) {
                    return;
                }

                final String action = intent.getAction();
                if (null == action) {
                    return;
                }

                // onReceive declares a local variable also named action, so this.action is the one
                // this receiver was built for.
                if (!action.equals(this.action)) {
                    return;
                }

                if (intent.hasExtra("ready")) {
                    mResult = "ok";
                    LogUtil.d(TAG, this.item + " receive ready");
                    // notifyAll must run while holding mLock, the same monitor the start methods
                    // wait on.
                    synchronized (mLock) {
                        mLock.notifyAll();
                    }
                }
            }

            private BroadcastReceiver setBraoadcastReceiver(String action, String item) {
                this.action = action;
                this.item = item;
                return this;
            }

            private String action;
            private String item;
        }.setBraoadcastReceiver(action, item);
        IntentFilter intentFilter = new IntentFilter(action);
        mContext.registerReceiver(mBroadcastReceiver, intentFilter);
    }

    private void unregisterLcmReceiver() {
        if (mBroadcastReceiver != null) {
            LogUtil.d(TAG, "unregisterReceiver");
            mContext.unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
    }

    /**
     * Launches the transition activity unless it is already resumed. It then polls the static
     * mOnResume flag every 200 ms, six times, which is about 1.2 s at most. On timeout it only
     * logs, and the caller continues.
     */
    private void showTestTransitionActivity() {
        if (mContext == null || SideKeyTransitionActivity.mOnResume) {
            return;
        }

        Intent intent = new Intent();
        intent.setClassName("com.cymerio.engineermode",
                "com.cymerio.engineermode.socketcommand.SideKeyTransitionActivity");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);

        // wait for the transition activity to resume.
        int count = 6;
        while (count > 0) {
            count--;
            SystemClock.sleep(200);
            if (SideKeyTransitionActivity.mOnResume) {
                return;
            }
        }
        LogUtil.d(TAG, "timeout!");
    }

    /**
     * Same flow as caliStart, but for the force test. Here the transition activity is shown before
     * the empty-parameter check returns "error".
     */
    private String testStart(String para) {
        showTestTransitionActivity();

        if (TextUtils.isEmpty(para)) {
            return "error";
        }

        lcmForceReceiver(BROADCAST_ACTION_TEST, "testStart");
        // startTestActivity sets mResult to "start Test error" before launching, so the default is
        // in place before the wait.
        startTestActivity(para);

        LogUtil.d(TAG, "Force touch Test wait 3s");
        try {
            synchronized (mLock) {
                mLock.wait(3000);
            }
        } catch (InterruptedException e) {
        }
        unregisterLcmReceiver();
        if (isTopActivity(TEST_NDT_ACTIVITY)) {
            mResult = "ok";
        }
        LogUtil.d(TAG, "Force touch test started");
        return mResult;
    }

    private void startTestActivity(String para) {
        Intent intent = new Intent();
        mResult = "start Test error";
        intent.setClassName(NDT_PACKAGE_NAME, TEST_NDT_PROXY_ACTIVITY);
        intent.putExtra("test", "ATcmd");
        intent.putExtra("test_para", para);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * Uses the same "0", "1" and "2" status codes as caliCheck, but with the test start flag and
     * the test finish tag.
     */
    private String testCheck() {
        if (!LcmForceItem.isStartTest()) {
            return "0";
        }

        // check finish tag.
        String para = LcmForceItem.readTestFinishTag();
        if (!TextUtils.isEmpty(para)) {
            // finish all work.
            return "1";
        } else {
            // not finished.
            return "2";
        }
    }

    /**
     * Same rule as caliReadReult: the result must be non-empty and the finish tag must equal the
     * parameter, otherwise the answer is "Not Test!".
     */
    private String testReadReasult(String para) {
        // read result.
        String ret = LcmForceItem.readTestResult();
        if (TextUtils.isEmpty(ret)) {
            return "Not Test!";
        }

        String tag = LcmForceItem.readTestFinishTag();
        if (TextUtils.isEmpty(tag) || !tag.equals(para)) {
            return "Not Test!";
        }

        return ret;
    }

    /**
     * Reads the top activity of the most recent running task and matches it by substring, so any
     * class name containing clsName also counts. A missing service, an empty task list or any
     * exception gives false.
     */
    private boolean isTopActivity(String clsName) {
         try {
             final ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
             if (activityManager == null) {
                 LogUtil.e(TAG, "ACTIVITY_SERVICE null");
                 return false;
             }

             final List<ActivityManager.RunningTaskInfo> rti = activityManager.getRunningTasks(1);

             if (rti == null || rti.size() < 1) {
                 LogUtil.e(TAG, "getRunningTasks null");
                 return false;
             }
             final String className = rti.get(0).topActivity.getClassName();
             LogUtil.d(TAG, "topActivity.className: " + className);

             return className != null && className.contains(clsName);
         } catch (Exception e) {
             e.printStackTrace();
         }
         return false;
    }
}
