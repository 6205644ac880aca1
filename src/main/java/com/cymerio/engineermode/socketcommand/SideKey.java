/*
 * Turns text commands for the side keys into work done by separate calibration and test apps, and
 * answers each command with a short status string. The start commands share one pattern. Each
 * shows a local transition activity and registers a one-off receiver in a static field. It then
 * launches an external activity or service and blocks the calling thread on mLock until the
 * receiver sets mResult and notifies, or until a timeout. The check and read commands instead load
 * stored result lists through SideKeyItem. They sort the entries into a left group (channel at or
 * below 0) and a right group, whose expected size comes from the product model. mResult and
 * mBroadcastReceiver are static, so every instance and every command writes the same two slots.
 */
package com.cymerio.engineermode.socketcommand;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;

import com.cymerio.engineermode.utils.CalibrateTestRecovery;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.ScreenManagerUtil;
import com.cymerio.engineermode.utils.SystemUtil;

import java.util.List;

public class SideKey {
    private static final String TAG = "SideKey";
    /**
     * Any entry whose channel parses to this value or lower is counted as left, including negative
     * channels.
     */
    private static final int CHANNEL_LEFT_NUMBER = 0;
    /**
     * Number of right-channel entries a complete right-side result must contain, worked out once
     * per instance from the model prefix. Static fields are set up before instance fields, so
     * isHalfBrige already holds its value here. For example, a model starting "PD1824" gives 4,
     * and an unknown model gives 0, which lets any number of right entries pass the count test.
     */
    private final int CHANNEL_RIGHT_NUMBER = getRightSidekeyChannels(SystemUtil.getProductModel());
    private static final String BROADCAST_ACTION_CALIBRATE =
            "com.ndt.msg.calibrate";
    private static final String BROADCAST_ACTION_SELFCHECK =
            "com.ndt.msg.selfCheck";
    private static final String BROADCAST_ACTION_WRITE_CALIBRATE =
            "com.ndt.msg.write.calibrate";
    private static final String BROADCAST_ACTION_TEST =
            "com.ndt.msg.test";
    private static final String BROADCAST_ACTION_SELFCHECK_BACKGROUD =
           "com.ndt.msg.selfCheckbg";
    private Context mContext;
    private final Object mLock = new Object();
    /**
     * Written by the receiver callbacks and read by the blocked caller. Each start method first
     * resets it to its own failure text, so that text is returned when no matching broadcast
     * arrives.
     */
    private static String mResult = "timeout";
    /**
     * Holds whichever receiver the current start method registered, and is set to null after
     * unregistering.
     */
    private static BroadcastReceiver mBroadcastReceiver = null;
/**
 * Read once when the class loads. It is true only when the property equals "yes" exactly. It picks
 * the alternative right-side activity classes and, for two model prefixes, lowers the right
 * channel count from 4 to 2.
 */
public static final boolean isHalfBrige = SystemUtil.getSystemProperty("persist.sys.half_bridge", " ").equals(
                    "yes");
    public SideKey(Context context) {
        this.mContext = context;
    }

    /**
     * The screen is woken and the keyguard disabled before the command is examined, so this also
     * happens for a null or unknown command. The four whole-word commands are matched with equals,
     * and all the others by prefix. Any exception thrown by a handler, such as a channel that does
     * not parse as an integer, is caught and turned into "error".
     */
    public String command(String cmd) {

        ScreenManagerUtil.wakeup(mContext);
        ScreenManagerUtil.disableKeyguard(mContext,false);
        try {
            if (cmd == null) {
                return "cmd error";
            }
            LogUtil.d(TAG, "SideKey()");
            if ("sidekey:check_self".equals(cmd)) {
                return selfCheck();
            } else if ("sidekey:write_raw_data".equals(cmd)) {
                return WriteDefCaliStart();
            } else if ("sidekey:check_self_backgroud".equals(cmd)) {
                return selfCheckBackgroud();
            } else if ("sidekey:check_self_result".equals(cmd)) {
                return CheckResult();
            } else if (cmd.startsWith("sidekey:test_left_start")) {
                // Whatever follows the prefix, with no separator, becomes the weight text. For
                // example, "sidekey:test_left_start500" passes "500".
                return TestStart(true, cmd.substring(
                        "sidekey:test_left_start".length()));
            } else if (cmd.startsWith("sidekey:test_left_check")) {
                return TestCheck(true);
            } else if (cmd.startsWith("sidekey:test_left_read")) {
                return TestResult(true);
            } else if (cmd.startsWith("sidekey:test_right_start")) {
                return TestStart(false, cmd.substring(
                        "sidekey:test_right_start".length()));
            } else if (cmd.startsWith("sidekey:test_right_check")) {
                return TestCheck(false);
            } else if (cmd.startsWith("sidekey:test_right_read")) {
                return TestResult(false);
            } else if (cmd.startsWith("sidekey:cali_left_start")) {
                                return CaliStart(true, cmd.substring(
                                        "sidekey:cali_left_start".length()));
            } else if (cmd.startsWith("sidekey:cali_left_check")) {
                return CaliCheck(true);
            } else if (cmd.startsWith("sidekey:cali_left_read")) {
                return CaliResult(true);
            } else if (cmd.startsWith("sidekey:cali_right_start")) {
                                return CaliStart(false, cmd.substring(
                                        "sidekey:cali_right_start".length()));
            } else if (cmd.startsWith("sidekey:cali_right_check")) {
                return CaliCheck(false);
            } else if (cmd.startsWith("sidekey:cali_right_read")) {
                return CaliResult(false);
            } else if (cmd.startsWith("sidekey:stop_app")) {
                // Stops the external side-key app and reports "ok" without checking whether it was
                // running.
                SystemUtil.stopApp(mContext, "com.ndt.sidekey");
                return "ok";
            }
            return "error unknow cmd";
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "error";
    }

    /**
     * Returns the "result" string extra of the self-check broadcast, or "timeout" if none arrives
     * within 25 seconds. The value is null if the broadcast carries no such extra.
     */
    private String selfCheck() {
        // 1.start self-check Activity;
        // 2.regedit receiver;
        // 3.wait up to 25 seconds for the result broadcast;
        // 4.unregisterReceiver;
        showTestTransitionActivity();
        mBroadcastReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    return;
                }
                String action = intent.getAction();
                if (action == null) {
                    return;
                }
                LogUtil.d(TAG, "selfCheck receive result");
                if (BROADCAST_ACTION_SELFCHECK.equals(action)) {
                    // mResult is set before notifyAll. If the broadcast lands before the caller
                    // reaches wait, the notify is lost, but the caller still returns this value
                    // once the 25 s timeout ends.
                    mResult = intent.getStringExtra("result");
                    synchronized (mLock) {
                        mLock.notifyAll();
                    }
                }
            }
        };

        // Reset after the receiver is built but before registration, so a value left by an earlier
        // command cannot be returned.
        mResult = "timeout";
        IntentFilter filter = new IntentFilter(BROADCAST_ACTION_SELFCHECK);
        mContext.registerReceiver(mBroadcastReceiver, filter);
        Intent intent = new Intent();

        // isHalfBrige selects which of the two self-check activities is launched.
        if(isHalfBrige){
        intent.setClassName("com.ndt.sidekey",
                    "com.ndt.sidekey.hwtest.core.HwTest2Activity");
        } else {
        intent.setClassName("com.ndt.sidekey",
                            "com.ndt.sidekey.hwtest.core.HwTestActivity");
        }
        intent.putExtra("selfCheck", "ATcmd");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);

        LogUtil.d(TAG, "selfCheck wait 25s");
        try {
            synchronized (mLock) {
                // wait ends on notifyAll or after 25000 ms. An interrupt is swallowed and only
                // ends the wait early.
                mLock.wait(25 * 1000);
            }
        } catch (InterruptedException ie) {
        }
        LogUtil.d(TAG, "selfCheck end");

        // The receiver is unregistered whatever the outcome, so a late broadcast no longer changes
        // mResult.
        mContext.unregisterReceiver(mBroadcastReceiver);
        mBroadcastReceiver = null;
        return mResult;

    }

    /**
     * Starts the self-check as a background service and returns "ok" at once, without waiting for
     * a result. If the service is still running from an earlier call, it refuses with "err:check
     * result first". CheckResult reads the results and stops that service. On API levels below 26
     * nothing is started, but "ok" is still returned.
     */
    private String selfCheckBackgroud() {
        if (SystemUtil.isServiceWork("com.ndt.sidekey.hwtest.core.HwTestService", mContext)) {
            return "err:check result first";
        }

        LogUtil.d(TAG, "selfCheck backgroud begin");
        Intent intent = new Intent();
        intent.setClassName("com.ndt.sidekey",
                "com.ndt.sidekey.hwtest.core.HwTestService");
        intent.putExtra("selfCheck", "ATcmd");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
                mContext.startForegroundService(intent);
            }
        LogUtil.d(TAG, "selfCheck backgroud end");
        return "ok";
    }

    /**
     * Asks the restore-calibration service to write default calibration data and waits up to 3 s.
     * The writeCali extra is mapped 0 to "0", 1 to "1" and 2 to "2". Any other value leaves "-1"
     * but still wakes the caller. "-1" is also returned when no broadcast arrives.
     */
    private String WriteDefCaliStart() {
        mBroadcastReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    return;
                }
                String action = intent.getAction();
                if (action == null) {
                    return;
                }
                if (!BROADCAST_ACTION_WRITE_CALIBRATE.equals(action)) {
                    return;
                }
                if (intent.hasExtra("writeCali")) {
                    int value =
                            intent.getIntExtra("writeCali", 0);
                    LogUtil.d(TAG, "writeCali:" + value);
                    if (value == 0) {
                        mResult = "0";
                        LogUtil.d(TAG, "AT write default Cali ok");
                    } else if (value == 1) {
                        mResult = "1";
                        LogUtil.d(TAG, "AT open i2c err");
                    } else if (value == 2) {
                        mResult = "2";
                        LogUtil.d(TAG, "AT write default Cali err");
                    }
                    synchronized (mLock) {
                        mLock.notifyAll();
                    }
                }
            }
        };
        IntentFilter filter =
                new IntentFilter(BROADCAST_ACTION_WRITE_CALIBRATE);
        mContext.registerReceiver(mBroadcastReceiver, filter);
        Intent intent = new Intent();
        // Set after registering the receiver but before the service is started, so that only this
        // call's broadcast can replace it.
        mResult = "-1";

        intent.setClassName("com.ndt.sidekey",
                "com.ndt.sidekey.calibration.core.RestoreCalibrateService");
        intent.putExtra("WriteCali", "ATcmd");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                     mContext.startForegroundService(intent);
                 }

        // wait up to 3 seconds for the write result broadcast
        LogUtil.d(TAG, "calibrate wait 3s");
        try {
            synchronized (mLock) {
                mLock.wait(3 * 1000);
            }
        } catch (InterruptedException ie) {
        }
        //stop service
        if (SystemUtil.isServiceWork("com.ndt.sidekey.calibration.core.RestoreCalibrateService", mContext)) {
            LogUtil.d(TAG, "stop RestoreCalibrateService");
            Intent stopIntent = new Intent();
            stopIntent.setClassName("com.ndt.sidekey",
                "com.ndt.sidekey.calibration.core.RestoreCalibrateService");
            stopIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.stopService(stopIntent);
        }
        if (mBroadcastReceiver != null) {
            LogUtil.d(TAG, "unregisterReceiver");
            mContext.unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }

        LogUtil.d(TAG, "AT write default calibration data" );
        return mResult;
    }

    /**
     * Parses the weight before anything is shown or launched. A null, empty or non-numeric value
     * such as "abc" returns "error" with no side effects. "ok" comes either from the ready
     * broadcast or from the top-activity check after the wait. Otherwise the result is "start
     * calibration error".
     */
    private String CaliStart(boolean bleft, String val) {
        if (val == null) {
            return "error";
        }
        int weight = 0;
        try {
            weight = Integer.parseInt(val);
        } catch (Exception ex) {
            return "error";
        }
        showTestTransitionActivity();
        // 1.regedit BROADCAST_ACTION_CALIBRATE receiver;
        // 2.start calibrate Activity;
        // 3.Then checked "ready", report OK immediately; otherwise, report fail ;

        mBroadcastReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    return;
                }
                String action = intent.getAction();
                if (action == null) {
                    return;
                }
                if (!BROADCAST_ACTION_CALIBRATE.equals(action)) {
                    return;
                }
                // Only the presence of the "ready" extra matters; its value is never read.
                if (intent.hasExtra("ready")) {
                    mResult = "ok";
                    LogUtil.d(TAG, "CaliStart receive ready");
                    synchronized (mLock) {
                        mLock.notifyAll();
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter(BROADCAST_ACTION_CALIBRATE);
        mContext.registerReceiver(mBroadcastReceiver, filter);

        Intent intent = new Intent();
        mResult = "start calibration error";

        // The left side goes to a different package. The right side uses isHalfBrige to choose
        // between two calibration activities.
        if(bleft){
            intent.setClassName("com.ndt.edgesensor",
                    "com.ndt.edgesensor.calibration.core.LeftCalibrateActivity");
        }else{
            if(isHalfBrige){
                intent.setClassName("com.ndt.sidekey",
                        "com.ndt.sidekey.calibration.core.Calibrate2Activity");
            }else{
                intent.setClassName("com.ndt.sidekey",
                        "com.ndt.sidekey.calibration.core.CalibrateActivity");
            }
        }
        intent.putExtra("calibrate", "ATcmd");
        // The parsed weight is sent as an int extra next to the marker extra.
        intent.putExtra("weight", weight);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);

        // Then checked "ready", report OK immediately; otherwise, report fail ;
        LogUtil.d(TAG, "calibrate wait 3s");
        try {
            synchronized (mLock) {
                mLock.wait(3 * 1000);
            }
        } catch (InterruptedException ie) {
        }
        //finished unregisterReceiver:
        if (mBroadcastReceiver != null) {
            LogUtil.d(TAG, "unregisterReceiver");
            mContext.unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
        // A right-side calibration activity already in front counts as started even without a
        // broadcast. The left activity's class name does not contain this string, so the left side
        // relies on the broadcast alone.
        if (isTopActivity("com.ndt.sidekey.calibration.core")) {
            mResult = "ok";
        }
        LogUtil.d(TAG, "calibrate started");

        return mResult;

    }

    /**
     * Answers "0" when no calibration results are stored, "1" when the requested side is
     * incomplete or has any failure, and "2" otherwise. Despite their names, the bsuccess flags
     * become true when an entry fails. For example, with 7 right channels expected, 6 passing
     * right entries give "1", and 7 passing entries give "2".
     */
    private String CaliCheck(boolean bleft) {
        List<SideKeyItem.CalibrateResult> lsCalibrateResult = null;

        lsCalibrateResult = SideKeyItem.readCalibrateResult();
        if (lsCalibrateResult == null || lsCalibrateResult.size() == 0) {
            return "0"; //not test
        } else {
            LogUtil.d(TAG, "CalibrateResult.size():" + lsCalibrateResult.size() + ", channel:" + CHANNEL_RIGHT_NUMBER);
            int number_left = 0;
            int number_right = 0;
            boolean bsuccess_left = false, bsuccess_right = false;
            for (SideKeyItem.CalibrateResult iResult : lsCalibrateResult) {
                int chann = Integer.parseInt(iResult.channel);
                if (chann <= CHANNEL_LEFT_NUMBER) {
                    number_left++;
                    if (!SideKeyItem.success(iResult.result)) {
                        bsuccess_left = true;
                    }
                } else {
                    number_right++;
                    if (!SideKeyItem.success(iResult.result)) {
                        bsuccess_right = true;
                    }
                }
            }
            if (bleft) {
                if (number_left == 0 || bsuccess_left) {
                    return "1"; //not finished or error
                }
            } else {
                // The right side needs at least CHANNEL_RIGHT_NUMBER entries, while the left side
                // needs only one.
                if (number_right < CHANNEL_RIGHT_NUMBER || bsuccess_right) {
                    return "1";
                }
            }
            return "2"; //OK
        }
    }

    /**
     * Builds "1;" or "0;" followed by that side's entries joined with ";". For example, passing
     * left entries a and b accumulate "a;b;", and the trailing ";" is removed to give "1;a;b". It
     * also records the outcome through CalibrateTestRecovery: 1 for pass, 2 for fail. Nothing is
     * recorded when the side has no entries.
     */
    private String CaliResult(boolean bleft) {
        List<SideKeyItem.CalibrateResult> lsCalibrateResult = null;

        String val_left = "";
        String val_right = "";
        boolean bsuccess_left = true, bsuccess_right = true;
        lsCalibrateResult = SideKeyItem.readCalibrateResult();
        for (SideKeyItem.CalibrateResult iResult : lsCalibrateResult) {
            int chann = Integer.parseInt(iResult.channel);
            if (chann <= CHANNEL_LEFT_NUMBER) {
                if (!SideKeyItem.success(iResult.result)) {
                    bsuccess_left = false;
                }

                val_left += iResult.toString() + ";";
            } else {
                if (!SideKeyItem.success(iResult.result)) {
                    LogUtil.d(TAG, "fail result: " + iResult.result + ", channel: " + iResult.channel);
                    bsuccess_right = false;
                }
                val_right += iResult.toString() + ";";
            }
        }
        if (bleft) {
            // A side with no entries leaves an empty string here and reports "0:not test".
            if (val_left.length() < 2) {
                return "0:not test";
            }

            CalibrateTestRecovery CalibrateTest = new CalibrateTestRecovery();
            if (bsuccess_left == false) {
                CalibrateTest.setValue("sidekey_cali_left", 2);
            }
            else {
                CalibrateTest.setValue("sidekey_cali_left", 1);
            }
            LogUtil.d(TAG, "CaliResult:" + val_left);
            return (bsuccess_left ? "1" : "0") + ";" + val_left.substring(0, val_left.length() - 1);
        } else {
            if (val_right.length() < 2) {
                return "0:not test";
            }

            CalibrateTestRecovery CalibrateTest = new CalibrateTestRecovery();
            if (bsuccess_right == false) {
                CalibrateTest.setValue("sidekey_cali_right", 2);
            }
            else {
                CalibrateTest.setValue("sidekey_cali_right", 1);
            }

            LogUtil.d(TAG, "CaliResult:" + val_right);
            return (bsuccess_right ? "1" : "0") + ";" + val_right.substring(0, val_right.length() - 1);
        }
    }

    /**
     * Brings up this app's transition activity unless its resumed flag is already set. It then
     * polls that flag every 200 ms for up to six rounds, blocking the caller. On timeout it only
     * logs, and the caller goes on anyway.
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

        //Wait up to 1.2 seconds for the transition activity to resume
        int timeCnt = 6;

        while (timeCnt > 0) {
            timeCnt--;
            SystemClock.sleep(200);
            if (SideKeyTransitionActivity.mOnResume) {
                return;
            }
        }
        LogUtil.d(TAG, "timeout!");
    }

    /**
     * Follows the same pattern as CaliStart, but the transition activity is shown before the
     * weight is validated, so a bad weight still brings it up before "error" is returned.
     */
    private String TestStart(boolean bleft, String val) {

        showTestTransitionActivity();

        if (val == null) {
            return "error";
        }

        int weight = 0;
        try {
            weight = Integer.parseInt(val);
        } catch (Exception ex) {
            return "error";
        }
        mBroadcastReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    return;
                }
                String action = intent.getAction();
                if (action == null) {
                    return;
                }
                if (!BROADCAST_ACTION_TEST.equals(action)) {
                    return;
                }
                if (intent.hasExtra("ready")) {
                    mResult = "ok";
                    LogUtil.d(TAG, "sidekeyTest receive ready");
                    synchronized (mLock) {
                        mLock.notifyAll();
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter(BROADCAST_ACTION_TEST);
        mContext.registerReceiver(mBroadcastReceiver, filter);

        Intent intent = new Intent();
        mResult = "start Test error";

        if (bleft) {
            intent.setClassName("com.ndt.edgesensor",
                    "com.ndt.edgesensor.calibration.core.LeftTestActivity");
        } else {
            if(isHalfBrige){
            intent.setClassName("com.ndt.sidekey",
                    "com.ndt.sidekey.test.core.Test2Activity");
            } else {
            intent.setClassName("com.ndt.sidekey",
                    "com.ndt.sidekey.test.core.TestActivity");
            }
        }
        intent.putExtra("test", "ATcmd");
        intent.putExtra("weight", weight);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);

        // Then checked "ready", report OK immediately; otherwise, report fail ;
        LogUtil.d(TAG, "sidekeyTest wait 3s");
        try {
            synchronized (mLock) {
                mLock.wait(3 * 1000);
            }
        } catch (InterruptedException ie) {
        }
        //finished unregisterReceiver:
        if (mBroadcastReceiver != null) {
            LogUtil.d(TAG, "unregisterReceiver");
            mContext.unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
        //check top activity
        if (isTopActivity("com.ndt.sidekey.test.core")) {
            mResult = "ok";
        }

        LogUtil.d(TAG, "sidekeyTest started");

        return mResult;
    }

    /**
     * Uses the same "0"/"1"/"2" scheme as CaliCheck, with one extra right-side rule for two model
     * prefixes when isHalfBrige is false.
     */
    private String TestCheck(boolean bleft) {
        List<SideKeyItem.TestResult> lsTestResult = null;

        lsTestResult = SideKeyItem.readTestResult();
        if (lsTestResult == null || lsTestResult.size() == 0) {
            return "0"; //not test
        } else {
            LogUtil.d(TAG, "TestResult.size():" + lsTestResult.size() + ", channel:" + CHANNEL_RIGHT_NUMBER);
            int number_left = 0;
            int number_right = 0;
            boolean bsuccess_left = false, bsuccess_right = false;
            for (SideKeyItem.TestResult iResult : lsTestResult) {
                int chann = Integer.parseInt(iResult.channel);
                if (chann <= CHANNEL_LEFT_NUMBER) {
                    number_left++;
                    if (!SideKeyItem.success(iResult.result)) {
                        bsuccess_left = true;
                    }
                } else {
                    number_right++;
                    if (!SideKeyItem.success(iResult.result)) {
                        bsuccess_right = true;
                    }
                }
            }
            if (bleft) {
                if (number_left == 0 || bsuccess_left) {
                    return "1"; //not finished or error
                }
            } else {
                // For those models, CHANNEL_RIGHT_NUMBER is 4, so exactly 2 right entries, or any
                // failure, gives "1". With 3 entries, the general count check below also gives
                // "1".
                if ((SystemUtil.getProductModel().startsWith("PD1916") ||  SystemUtil.getProductModel().startsWith("PD1922")) &&  !isHalfBrige
                        && (number_right == CHANNEL_RIGHT_NUMBER - 2 || bsuccess_right)) {
                return "1";
                }
                if (number_right < CHANNEL_RIGHT_NUMBER || bsuccess_right) {
                    return "1";
                }
            }
            return "2"; //OK
        }
    }

    /**
     * Uses the same string format as CaliResult, but handles a null list as "0:not test" and
     * writes nothing to CalibrateTestRecovery.
     */
    private String TestResult(boolean bleft) {
        List<SideKeyItem.TestResult> lsTestResult = null;

        String val_left = "";
        String val_right = "";
        boolean bsuccess_left = true, bsuccess_right = true;
        lsTestResult = SideKeyItem.readTestResult();

        if (lsTestResult == null) {
            LogUtil.d(TAG, "TestResult is null");
             return "0:not test";
        }

        for (SideKeyItem.TestResult iResult : lsTestResult) {
            int chann = Integer.parseInt(iResult.channel);
            if (chann <= CHANNEL_LEFT_NUMBER) {
                if (!SideKeyItem.success(iResult.result)) {
                    bsuccess_left = false;
                }

                val_left += iResult.toString() + ";";
            } else {
                if (!SideKeyItem.success(iResult.result)) {
                    bsuccess_right = false;
                }
                val_right += iResult.toString() + ";";
            }
        }
        if (bleft) {
            if (val_left.length() < 2) {
                return "0:not test";
            }
            LogUtil.d(TAG, "TestResult:" + val_left);
            return (bsuccess_left ? "1" : "0") + ";" + val_left.substring(0, val_left.length() - 1);
        } else {
            if (val_right.length() < 2) {
                return "0:not test";
            }
            LogUtil.d(TAG, "TestResult:" + val_right);
            return (bsuccess_right ? "1" : "0") + ";" + val_right.substring(0, val_right.length() - 1);
        }
    }

    /**
     * Joins every stored self-check entry with no separator and drops the final character of the
     * result. It then stops the background self-check service if it is running, which lets
     * selfCheckBackgroud start a new run. The service is stopped before the empty check, so it is
     * stopped even when "0:not test" is returned.
     */
    private String CheckResult() {
        String val_right = "";
        List<SideKeyItem.CheckResult> lsCheckResult = null;
        lsCheckResult = SideKeyItem.readCheckResult();
        for (SideKeyItem.CheckResult iResult : lsCheckResult) {
            val_right += iResult.toString();
        }
        if (SystemUtil.isServiceWork("com.ndt.sidekey.hwtest.core.HwTestService", mContext)) {
            Intent stopIntent = new Intent();

            stopIntent.setClassName("com.ndt.sidekey",
                "com.ndt.sidekey.hwtest.core.HwTestService");
            stopIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.stopService(stopIntent);
            LogUtil.d(TAG, "CheckResult stop HwTestService");
        }

        if (val_right.length() < 2) {
            return "0:not test";
        }

        LogUtil.d(TAG, "CheckResult:" + val_right);
        return val_right.substring(0, val_right.length() - 1);
    }

    /**
     * Called from an instance field initializer with the product model. The prefixes map to 4, 2
     * or 4 depending on isHalfBrige, 7 or 8. Anything else gives 0.
     */
    private int getRightSidekeyChannels(String mProductModel){
        if (mProductModel.startsWith("PD1824")) {
            return 4;
        } else if (mProductModel.startsWith("PD1916") || mProductModel.startsWith("PD1922")) {
                  if(isHalfBrige){
            return 2;
        }else{
            return 4;
        }
        } else if (mProductModel.startsWith("PD1923") ||
                   mProductModel.startsWith("PD1924") ||
                   mProductModel.startsWith("PD1950") ||
                   mProductModel.startsWith("EXP1933")) {
            return 7;
        } else if (mProductModel.startsWith("PD1955") ||
                   mProductModel.startsWith("PD1964") ||
                   mProductModel.startsWith("PD1975")) {
            return 8;
        }
        return 0;
    }


    /**
     * Looks only at the front task's top activity and tests whether its class name contains the
     * given text. A missing service, an empty task list or any exception yields false.
     */
    private boolean isTopActivity(String className) {
        try {
            ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) {
                LogUtil.d(TAG, "ACTIVITY_SERVICE null");
                return false;
            }
            List<ActivityManager.RunningTaskInfo> rti = am.getRunningTasks(1);
            if (rti == null || rti.size() < 1) {
                LogUtil.d(TAG, "getRunningTasks null");
                return false;
            }
            String tClassName = rti.get(0).topActivity.getClassName();
            LogUtil.d(TAG, "topActivity.className: " + tClassName);
            if (tClassName != null && tClassName.contains(className)) {
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }
}
