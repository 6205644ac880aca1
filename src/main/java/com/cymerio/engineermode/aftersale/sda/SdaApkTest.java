/*
 * Launches external test apps for the touch-screen, side-key and fingerprint checks and records
 * their outcomes through SdaStateManager.saveTestResult. The touch-screen path reads a
 * colon-separated descriptor from the factory_key sysfs file and builds an explicit intent from
 * it. When the descriptor names a result action, it registers a one-shot receiver that compares
 * the returned extra with the expected success flag. The side-key path starts a fixed activity and
 * listens once for the self-check broadcast. Each receiver is held in a field, created once,
 * reused on the next registration and unregistered by its own onReceive.
 */
package com.cymerio.engineermode.aftersale.sda;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.cymerio.engineermode.aftersale.EngineerAfterSale;
import com.cymerio.engineermode.utils.FileUtil;
import com.cymerio.engineermode.utils.LogUtil;

import java.util.Arrays;
import java.util.List;

public class SdaApkTest {

    private static final String TAG = "SdaApkTest";

    /**
     * Action the side-key app broadcasts back with its "result" extra; the receiver registered
     * after launch filters on it.
     */
    private static final String BROADCAST_ACTION_SELFCHECK = "com.ndt.msg.selfCheck";
    private static final String FACTORY_KEY = "/sys/touchscreen/factory_key";

    public static final int APK_SIDE_KEY = 0;
    public static final int APK_TOUCH_SCREEN = 1;

    /**
     * A null field means no receiver of that kind is registered; each is reset to null right after
     * unregistering.
     */
    private BroadcastReceiver mTpCheckReceiver = null;
    private BroadcastReceiver mSideKeyCheckReceiver = null;

    /**
     * Used for both registering and unregistering the receivers, since Android requires the same
     * context for both calls; activities are started from EngineerAfterSale.mInstance instead.
     */
    private Context mContext;

    public SdaApkTest(Context cxt) {
        mContext = cxt;
    }

    /**
     * If no usable descriptor is found, or the target activity does not exist, the touch-screen
     * result is saved as "Not Support" instead of launching anything.
     */
    public void badScreenTest() {

        Intent intent = findTouchScreenTest();
        if (intent != null) {

            try {
                EngineerAfterSale.mInstance.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                SdaStateManager.saveTestResult(APK_TOUCH_SCREEN, "Not Support", "");
            }

        } else {
            SdaStateManager.saveTestResult(APK_TOUCH_SCREEN, "Not Support", "");
        }
    }

    /**
     * Returns an explicit intent for the first line starting with "bad_screen", or null. Such a
     * line has six colon fields: item, package, class, action, success flag, result key. For
     * example "bad_screen:pkg.a:Test:act.done:pass:res" targets pkg.a/pkg.a.Test and waits for
     * act.done carrying extra "res" equal to "pass".
     */
    private Intent findTouchScreenTest() {

        Intent intent = new Intent();
        if (FileUtil.isFileExist(FACTORY_KEY)) {
            String key = FileUtil.readFileByMutilLine(FACTORY_KEY);
            String[] temp = key.split("\n");
            List<String> tpApkList = Arrays.asList(temp);
            // A file without at least two newline-separated lines is rejected as invalid, even if
            // its single line is a well-formed descriptor.
            if (tpApkList == null || tpApkList.size() < 2) {
                LogUtil.d(TAG, "findTouchScreenTest  : tp_factory_key_invalid");
                return null;
            }

            for (int i = 0; i < tpApkList.size(); i++) {
                String apkInfo = tpApkList.get(i);
                if (apkInfo.startsWith("bad_screen")) {
                    // A descriptor whose fields are all the literal "null" marks the bad-screen
                    // test as absent on this device.
                    if (apkInfo.equals("bad_screen:null:null:null:null:null")) {
                        LogUtil.d(TAG, "findTouchScreenTest  : bad_screen:null:null:null:null:null");
                        return null;
                    } else {
                        temp = apkInfo.split(":");
                        // A matching line without exactly six fields ends the search at once;
                        // later lines are not tried.
                        if (temp != null && temp.length == 6) {
                            final String itemString = temp[0];
                            String packageName = temp[1];
                            String className = temp[2];
                            String actionName = temp[3];
                            final String successFlag = temp[4];
                            final String resultKey = temp[5];

                            LogUtil.d(TAG, "itemString: " + itemString + ", packageName: " + packageName + ", className: "
                                    + className + ", actionName: " + actionName + ", successFlag: " + successFlag + ", " + resultKey);

                            // The literal "null" action means no result broadcast is expected, so
                            // only the activity is launched. Otherwise the receiver is registered
                            // before the intent is returned and started, so a broadcast sent after
                            // launch is caught.
                            if (!"null".equals(actionName)) {
                                registerTpCheck(itemString, resultKey, successFlag, actionName);
                            }

                            // The class field is relative to the package: package "a.b" and class
                            // "Test" give component a.b/a.b.Test.
                            ComponentName componetName = new ComponentName(packageName, packageName + "." + className);
                            intent.setComponent(componetName);

                            return intent;
                        } else {
                            LogUtil.d(TAG, "findTouchScreenTest  : tp_factory_key_exception");
                            return null;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * The anonymous receiver captures the item, result key and success flag of the call that
     * created it. While it stays registered, a later call reuses it with those original values and
     * only a new filter.
     */
    private void registerTpCheck(final String itemString, final String resultKey, final String successFlag, String... actions) {
        if (mTpCheckReceiver == null) {
            mTpCheckReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    LogUtil.d(TAG, itemString + " action: " + intent.getAction());

                    // Without the result key, the extras are only logged and no result is saved,
                    // but the receiver is still unregistered below.
                    if (intent.hasExtra(resultKey)) {
                        String value = intent.getStringExtra(resultKey);
                        LogUtil.d(TAG, "value: " + value);
                        newBroadcastReturnResult(value, successFlag);
                    } else {
                        Bundle bundle = intent.getExtras();
                        LogUtil.d(TAG, "value: " + bundle);
                    }

                    // Unregistering after the first broadcast makes the receiver one-shot; a later
                    // test needs a new registerTpCheck call.
                    unregisterTpCheck();
                }
            };
        }

        IntentFilter intentFilter = new IntentFilter();
        // Null actions are skipped; if none remain, the filter matches nothing and the receiver
        // never fires.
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

    /**
     * Saves 0 only when value equals successFlag exactly, e.g. "pass" with flag "pass". A
     * different case such as "PASS", or a null on either side, saves -1.
     */
    void newBroadcastReturnResult(String value, String successFlag) {
        if (value == null || successFlag == null || !value.equals(successFlag)) {
            SdaStateManager.saveTestResult(-1, "", "");
        } else {
            SdaStateManager.saveTestResult(0, "", "");
        }
    }

    private void unregisterTpCheck() {
        if (mTpCheckReceiver != null) {
            mContext.unregisterReceiver(mTpCheckReceiver);
            mTpCheckReceiver = null;
        }
    }

    /**
     * The receiver is registered only after startActivity returns, so a failed launch leaves
     * nothing registered. The failure is then saved as "Not Support".
     */
    public void sideKeySelfCheck() {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClassName("com.ndt.sidekey", "com.ndt.sidekey.hwtest.core.HwTestActivity");
        intent.putExtra("selfCheck", "ATcmd");
        try {
            EngineerAfterSale.mInstance.startActivity(intent);

            registerSideKeyCheck();

        } catch (ActivityNotFoundException e) {
            LogUtil.d(TAG, "error : " + e.getMessage());
            e.printStackTrace();
            SdaStateManager.saveTestResult(1, "Not Support", "");
        }

    }

    private void registerSideKeyCheck() {
        if (mSideKeyCheckReceiver == null) {
            mSideKeyCheckReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The "result" extra is saved as sent, including null when the broadcast lacks
                    // it.
                    String result = intent.getStringExtra("result");
                    SdaStateManager.saveTestResult(APK_SIDE_KEY, result, "");

                    unregisterSideKeyCheck();
                }
            };
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BROADCAST_ACTION_SELFCHECK);
        mContext.registerReceiver(mSideKeyCheckReceiver, intentFilter);
    }

    private void unregisterSideKeyCheck() {
        if (mSideKeyCheckReceiver != null) {
            mContext.unregisterReceiver(mSideKeyCheckReceiver);
            mSideKeyCheckReceiver = null;
        }
    }

    /**
     * The activity is resolved through the implicit entry action with the testItem extra. Its
     * result returns to EngineerAfterSale.mInstance under request code 4. A missing handler saves
     * "Not Support".
     */
    public void sdaFingerprintTest(String testItem) {

        LogUtil.d(TAG, "sdaFingerprintTest: testItem = " + testItem);

        Intent intent = new Intent("com.vivo.fingerprintengineer.ENGINEER_ENTRY");
        intent.putExtra("testItem", testItem);

        try {
            EngineerAfterSale.mInstance.startActivityForResult(intent, 4);
        } catch (ActivityNotFoundException e) {
            LogUtil.d(TAG, "error : " + e.getMessage());
            e.printStackTrace();
            SdaStateManager.saveTestResult(1, "Not Support", "");
        }
    }

}
