/*
 * Runs a multi-band interference test. The user picks radio bands from a list that is filled
 * asynchronously, then the activity works through a queue of test items (camera, sensor,
 * touchscreen, reboot) once for each selected band. Control passes through a main-looper Handler:
 * INTENT_TEST_START dispatches the item at the current index. Each item reports back through
 * onActivityResult, the touchscreen listener or MSG_REBOOT, and testNext then advances the index,
 * moving to the next band through PaTestManager once the queue is exhausted. The item index and
 * the selected bands are kept in the "prefs_intf_current" preferences so that a relaunch after a
 * reboot can resume where the run stopped. A battery receiver holds the charge between two
 * thresholds and starts a reboot when the level gets too low.
 */
package com.cymerio.engineermode.verifytest.interference;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.FileUtil;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.PropertiesUtil;
import com.cymerio.engineermode.utils.ScreenManagerUtil;
import com.cymerio.engineermode.utils.SystemDialog;
import com.cymerio.engineermode.utils.SystemUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Handler.Callback so that every message posted to mHandler is handled in handleMessage
 * on the main looper.
 */
public class InterferenceActivity extends Activity implements Handler.Callback {

    private static final String TAG = "InterferenceActivity";

    /**
     * Created in initViews on the main looper with this activity as its callback, and set to null
     * in onDestroy.
     */
    protected Handler mHandler;
    /**
     * Handler message codes, dispatched in handleMessage; they only need to differ from one
     * another, not from the activity request codes below.
     */
    private static final int INTENT_TEST_START = 3;
    private static final int MSG_REBOOT = 4;
    private static final int MSG_SHOW_RESULT = 5;
    private static final int MSG_TOUCHSCREEN_TEST_FINISHED = 6;
    private static final int MSG_TEST_WAITING = 7;

    private ListView mListView;
    private ArrayAdapter<String> adapter;
    private CheckBox allCheckBox;
    private Button startBt;
    public TextView mEmptyView;
    private ChargingBroadcastReceiver mChargingBroadcastReceiver;
    /**
     * Battery levels in percent: 100 blocks the start button unless overridden, 40 and 55 bound
     * the charging band, and below 10 the running test reboots the device.
     */
    private static final int BATTERY_LEVEL_FULL = 100;
    private static final int CHARGE_LOWER_LIMIT = 40;
    private static final int CHARGE_UPPER_LIMIT = 55;
    private static final int CHARGE_LOW_POWER_REBOOT_LIMIT = 10;

    private PowerManager mPm;
    private Context mContext = null;
    /**
     * Singleton taken in initTestFlags; it holds the selected band list and the current band
     * index, and opens and stops the band under test.
     */
    PaTestManager mPaTestManager = null;

    /**
     * Request codes for startActivityForResult; onActivityResult looks only at the result code, so
     * these serve to tell the callers apart.
     */
    public static final int INTENT_CAMERA_RESULT = 1;
    public static final int INTENT_SENSOR_RESULT = 2;
    /**
     * Backs the list adapter. resultCallBack clears and refills this same instance so that the
     * ArrayAdapter built on it in initViews shows the new rows.
     */
    List<String> gData = new ArrayList<String>();

    /**
     * Attempts left to exit FTM before rebooting or showing results; it is reset to 5 before each
     * use and the attempts stop when it reaches 0.
     */
    private int exitFtmRetryTimes = 5;
    /**
     * Partial wake lock held from onCreate until onDestroy, so the CPU keeps running during long
     * waits while the screen is off.
     */
    private PowerManager.WakeLock mWakeLock = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.band_info);
        // Must run first: it sets mContext and mPaTestManager, which every later step uses.
        initTestFlags();
        // Creates mHandler and the adapter, both of which are needed by the reboot path and by the
        // band-loading callback below.
        initViews();

        // Asynchronous; the callback refreshes the list through runOnUiThread.
        loadBandInfos();

        // Writing a single space clears the band and module property files, so no stale value from
        // an earlier run stays visible.
        writeCurrenBand(" ");
        writeCurrentModule(" ");

        //handle it when init data after reboot(startType=reboot|unknown_reboot|low_power_reboot)
        if (getIntent() != null) {
            String startType = getIntent().getStringExtra("reboot_start_type");
            // A non-empty start type means this is a relaunch after a reboot, so the selected
            // bands, the queue and the band index are rebuilt from preferences.
            if (!TextUtils.isEmpty(startType)) {
                initDataAfterReboot();
                mPaTestManager.restoreCurrentBandIndex();
                // Resets the antenna to 0, as every returning item does, before the run carries
                // on.
                mPaTestManager.setAntenna(0);
                if ("reboot".equalsIgnoreCase(startType)) {
                    // A plain reboot counts as the result of the reboot item itself, recorded with
                    // an empty reason.
                    saveRebootResult("");
                } else if ("unknown_reboot".equalsIgnoreCase(startType)) {
                    LogUtil.d(TAG, "unknown_reboot");
                } else if ("low_power_reboot".equalsIgnoreCase(startType)) {
                    LogUtil.d(TAG, "low_power_reboot");
                    // After a low-power reboot the item is recorded as LOW_POWER and the run ends.
                    // Returning here skips the wake lock and the receiver registration, which is
                    // why onDestroy checks the receiver for null.
                    saveRebootResult("LOW_POWER");
                    testComplete();
                    return;
                }

                // Waits 500 ms and then advances past the reboot item; meanwhile the list and the
                // start button stay disabled because a run is in progress.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        testNextAfterReboot();
                    }
                }, 500);
                startBt.setEnabled(false);
                mListView.setEnabled(false);
            }
        }

        acquireWakeLock(this);
        mChargingBroadcastReceiver = new ChargingBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        registerReceiver(mChargingBroadcastReceiver, filter);
    }

    /**
     * Builds a TestResult for the item at the stored index, which after a reboot is still the
     * reboot item because the index is only advanced afterwards. The result is saved with the
     * current band and the given reason.
     */
    private void saveRebootResult(String reason) {
        int currentItemInded = getCurrentItemIndex();
        String itemName = AutoTestHelper.getItemFromIndex(currentItemInded);
        String resultPresName = AutoTestHelper.getItemResultKeyFromIndex(currentItemInded);
        String band = mPaTestManager.getCurrentBand();

        TestResult failResult = new TestResult();
        failResult.setItemName(itemName);
        failResult.setBand(band);
        failResult.setPrefName(resultPresName);
        failResult.setReason(reason);

        AutoTestItemParameters.saveTestResult(mContext, failResult);
    }

    public void initTestQueue() {
        LogUtil.d(TAG, "initTestQueue currentItemIndex: " + getCurrentItemIndex());
        // Builds the item queue; AutoTestHelper.getLastIndex reflects it only after this call.
        AutoTestItems.initQueue(mContext);
    }

    /**
     * Marks the run as active, starts log capture and schedules the first item 500 ms later.
     * Removing pending starts first keeps at most one INTENT_TEST_START queued.
     */
    private void test() {
        AutoTestHelper.setRunningState(true);
        LogUtil.startAdbAndDumpLog(mContext);
        mHandler.removeMessages(INTENT_TEST_START);
        mHandler.sendEmptyMessageDelayed(INTENT_TEST_START, 500);
    }

    /**
     * Runs the item at the stored index, or waits while the test is paused. Activity-based items
     * resume through onActivityResult, the touchscreen item through TpTestFinishedListener, and
     * the reboot item through MSG_REBOOT.
     */
    public void startItemTest() {
        boolean isPaused = AutoTestHelper.isTestPaused();
        if(isPaused) {
            // While paused, the band is stopped and the screen turned off; MSG_TEST_WAITING
            // reopens the band once the pause ends.
            if (mPaTestManager.isBandOpened()) {
                mPaTestManager.stopTestCurBand();
            }
            goToSleep();
            //check again in 60 seconds whether the test is still paused
            mHandler.sendEmptyMessageDelayed(MSG_TEST_WAITING, 60000);
         } else {
            String testTag = AutoTestHelper.getItemFromIndex(getCurrentItemIndex());
            LogUtil.d(TAG, " startItemTest tag :" + testTag);
            if (!TextUtils.isEmpty(testTag)) {
                if ("intf_camera".equalsIgnoreCase(testTag)) {
                    startIntfCameraTest();
                } else if ("intf_sensor".equalsIgnoreCase(testTag)) {
                    startIntfRfSensorTest();
                } else if ("intf_bad_screen".equalsIgnoreCase(testTag)) {
                    switchDpdt();
                    startIntfTouchScreenTest();
                } else if ("intf_reboot".equalsIgnoreCase(testTag)) {
                    // Marks the reboot as in progress in preferences; testComplete clears it
                    // again.
                    FileUtil.setPrefsBool(mContext, "prefs_intf_current",
                            "intf_reboot_runing", true);
                    writeCurrentModule("reboot");
                    // Gives MSG_REBOOT a fresh budget of 5 FTM exit attempts.
                    exitFtmRetryTimes = 5;
                    // Stops the floating status service before the device goes down.
                    setDisplayFloat(false);
                    mHandler.sendEmptyMessageDelayed(MSG_REBOOT, 500);
                }
            } else {
                LogUtil.d(TAG, " Can not found test tag:" + testTag);
                // An empty tag skips straight to the next item without the 30 s wait.
                testNext(true);
            }
         }

    }

    /**
     * With the "intf_dpdt_options" parameter set, the switch always moves to position 1; without
     * it, it moves to 0 only when no band is open.
     */
    private void switchDpdt() {
        boolean isDpdt = AutoTestItemParameters.getBoolParameter("intf_dpdt_options", false);
        if (isDpdt) {
            mPaTestManager.switchDpdt(1);
        } else {
            if (!mPaTestManager.isBandOpened()) {
                mPaTestManager.switchDpdt(0);
            }
        }
    }

    /**
     * Reached when the stored index is negative; it drops the current-run preferences without
     * scheduling anything.
     */
    protected void exit() {
        LogUtil.d(TAG, "exit!!!");
        AutoTestItemParameters.deleteCurrentPreference(mContext);
    }

    /**
     * Ends a finished run. It clears the reboot flag and the stored times, drops every pending
     * message and resets the index to 0, then posts MSG_SHOW_RESULT. Clearing the queue before
     * that post keeps the new message alive.
     */
    public void testComplete() {
        LogUtil.d(TAG, "testComplete");
        FileUtil.setPrefsBool(mContext, "prefs_intf_current",
                "intf_reboot_runing", false);
        AutoTestItemParameters.saveLongParameter("testStartTime", 0);
        AutoTestItemParameters.saveLongParameter("endStartTime", 0);
        mHandler.removeCallbacksAndMessages(null);
        setCurrentItemIndex(0);
        exitFtmRetryTimes = 5;
        setDisplayFloat(false);
        mHandler.sendEmptyMessageDelayed(MSG_SHOW_RESULT, 500);
    }

    /**
     * Stops the run at once, then stops the band and exits FTM. The band list, preferences,
     * property files and UI are reset in the callback whatever its outcome, so the user can start
     * again.
     */
    private void handleTestCancelled() {
        mHandler.removeCallbacksAndMessages(null);
        AutoTestHelper.setRunningState(false);

        AutoTestItemParameters.saveLongParameter("testStartTime", 0);
        AutoTestItemParameters.saveLongParameter("endStartTime", 0);

        mPaTestManager.stopBandAndExitFtm(new PaTestManager.OnFtmExitCallBack() {
            @Override
            public void onResult(boolean isSuccess) {
                LogUtil.d(TAG, "handleTestCancelled stop FTM result : " + isSuccess);
                mPaTestManager.clearBandList();
                AutoTestItemParameters.deleteCurrentPreference(mContext);
                writeCurrenBand(" ");
                writeCurrentModule(" ");
                isSelectAllItems(false);
                startBt.setEnabled(true);
                mListView.setEnabled(true);
            }
        });
    }

    /**
     * Advances the persisted index by one. Example: with last index 3 and stored index 3, the new
     * index 4 is past the end. If every band has been sent, the run completes; otherwise the index
     * goes back to 0, the next band starts, and item 0 is scheduled. With startRightNow false the
     * next item starts after 30 s, otherwise after 500 ms.
     */
    public void testNext(boolean startRightNow) {
        int currentItemIndex = getCurrentItemIndex() + 1;
        LogUtil.d(TAG, " testNext: start currentItemIndex: " + currentItemIndex);
        setCurrentItemIndex(currentItemIndex);

        if (currentItemIndex < 0) {
           exit();
           return;
        }

        if (currentItemIndex > AutoTestHelper.getLastIndex()) {
            LogUtil.d(TAG, " currentItemIndex : " + currentItemIndex + ", AutoTestHelper.getLastIndex(): "
                    + AutoTestHelper.getLastIndex());

            // The index reset must come before the band switch so that the next INTENT_TEST_START
            // runs the first item on the new band.
            if (mPaTestManager.isBandSendOver()) {
                testComplete();
                return;
            } else {
                setCurrentItemIndex(0);
                Toast.makeText(mContext, R.string.close_current_module, Toast.LENGTH_SHORT).show();
                mPaTestManager.stopTestCurStartNextBand();
            }
        }

        if (startRightNow) {
            // Removing pending starts first keeps a single INTENT_TEST_START in the queue even
            // when results arrive back to back.
            mHandler.removeMessages(INTENT_TEST_START);
            mHandler.sendEmptyMessageDelayed(INTENT_TEST_START, 500);
        } else {
            Toast.makeText(mContext, R.string.wait_to_switch_next_module, Toast.LENGTH_SHORT).show();
            mHandler.removeMessages(INTENT_TEST_START);
            mHandler.sendEmptyMessageDelayed(INTENT_TEST_START, 30 * 1000);
        }
    }

    /**
     * The index lives in preferences rather than a field so that it survives the process restart
     * after a reboot.
     */
    private void setCurrentItemIndex(int index) {
        FileUtil.setPrefsInt(mContext, "prefs_intf_current",
                "current_item_index", index);
    }

    private int getCurrentItemIndex() {
        return FileUtil.getPrefsInt(mContext, "prefs_intf_current",
                "current_item_index");
    }

    /**
     * Splits a comma-separated string into a new gData list; for example "B1,B3" gives ["B1",
     * "B3"], and an empty string gives one empty entry.
     */
    public List<String> getData(String bandinfo) {
        gData = new ArrayList<String>();
        String[] data = bandinfo.split(",");
        for (String band : data) {
            gData.add(band);
        }
        return gData;
    }

    /**
     * Checks or unchecks each row; it is used by the select-all box and, with false, after a
     * cancel.
     */
    public void isSelectAllItems(boolean ischecked) {
        for (int i = 0; i < gData.size(); i++) {
            mListView.setItemChecked(i, ischecked);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Hands the touchscreen result to the main thread through mHandler. A pending finish message
     * is removed first, so only the latest result is processed.
     */
    public class TpTestFinishedListener implements IntfTouchScreenTest.TestFinishedListener {
        @Override
        public void onTestFinished(TestResult result) {
            LogUtil.d(TAG, "onTestFinished");
            Message msg = mHandler.obtainMessage(MSG_TOUCHSCREEN_TEST_FINISHED);
            msg.obj = result;
            mHandler.removeMessages(MSG_TOUCHSCREEN_TEST_FINISHED);
            mHandler.sendMessage(msg);
        }
    }

    public void startIntfTouchScreenTest() {
        LogUtil.d(TAG, "startIntfTouchScreenTest");

        writeCurrentModule("TouchScreen");

        // The test is given this activity, and completion comes back only through the listener,
        // not through onActivityResult.
        IntfTouchScreenTest mIntfTouchScreenTest =
            new IntfTouchScreenTest(this, "RF_test", new TpTestFinishedListener());
        mIntfTouchScreenTest.entryTouchScreenTest();
    }

    public void startIntfCameraTest() {
        LogUtil.d(TAG, "startIntfCameraTest");

        writeCurrentModule("camera");
        Intent intent = new Intent();
        // Two camera activities exist; the one chosen depends on Camera2 support, and each
        // receives its own extras.
        if (SystemUtil.isSupportCamera2()) {
            intent.setClassName("com.cymerio.engineermode",
                    "com.cymerio.engineermode.verifytest.interference.camera2.CameraActivity");
            intent.putExtra("pop_push_count_limit", false);
            startActivityForResult(intent, INTENT_CAMERA_RESULT);
        } else {
            intent.setClassName("com.cymerio.engineermode",
                    "com.cymerio.engineermode.verifytest.interference.camera.CameraActivity");
            intent.putExtra("test_item", "default");
            intent.putExtra("picture_size", "default");
            intent.putExtra("preview_size", "default");
            startActivityForResult(intent, INTENT_CAMERA_RESULT);
        }
    }

    public void startIntfRfSensorTest() {
        LogUtil.d(TAG, "startIntfRfSensorTest");

        writeCurrentModule("Sensor");
        Intent intent = new Intent();
        intent.setClassName("com.cymerio.engineermode",
                "com.cymerio.engineermode.verifytest.interference.IntfSensorTest");
        startActivityForResult(intent, INTENT_SENSOR_RESULT);
    }

    /**
     * Always returns true, marking every message as handled.
     */
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case INTENT_TEST_START:
                startItemTest();
                break;
            case MSG_REBOOT:
                // Reboots only after FTM has exited. Each failure uses up one of the 5 attempts
                // and retries after 1 s; when the count goes from 1 to 0, the reboot item is
                // skipped with testNext(true).
                mPaTestManager.stopBandAndExitFtm(new PaTestManager.OnFtmExitCallBack() {
                    @Override
                    public void onResult(boolean isSuccess) {
                        if (isSuccess) {
                            LogUtil.d(TAG, "MSG_REBOOT stop FTM success, begin reboot");
                            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                            if (pm != null) {
                                pm.reboot("Int_RF_reboot");
                            }
                        } else {
                            LogUtil.d(TAG, "MSG_REBOOT stop FTM failed, retried : " + exitFtmRetryTimes);
                            exitFtmRetryTimes--;
                            if (exitFtmRetryTimes == 0) {
                                LogUtil.d(TAG, "stop FTM failed, retried 5 times!");
                                testNext(true);
                                return;
                            }
                            mHandler.sendEmptyMessageDelayed(MSG_REBOOT, 1000);
                        }
                    }
                });
                break;
            case MSG_SHOW_RESULT:
                // Uses the same retry loop as MSG_REBOOT, but the results are shown even after the
                // fifth failure.
                mPaTestManager.stopBandAndExitFtm(new PaTestManager.OnFtmExitCallBack() {
                    @Override
                    public void onResult(boolean isSuccess) {
                        if (isSuccess) {
                            LogUtil.d(TAG, "MSG_SHOW_RESULT stop FTM success");
                            showResult();
                        } else {
                            LogUtil.d(TAG, "MSG_SHOW_RESULT stop FTM failed, retried : " + exitFtmRetryTimes);
                            exitFtmRetryTimes--;
                            if (exitFtmRetryTimes == 0) {
                                LogUtil.d(TAG, "stop FTM failed, retried 5 times!");
                                showResult();
                                return;
                            }
                            mHandler.sendEmptyMessageDelayed(MSG_SHOW_RESULT, 1000);
                        }
                    }
                });
                break;
            case MSG_TOUCHSCREEN_TEST_FINISHED:
                // Saves the touchscreen result, resets the antenna, and waits 30 s before the next
                // item.
                TestResult result = (TestResult)msg.obj;
                AutoTestItemParameters.saveTestResult(mContext,result);
                mPaTestManager.setAntenna(0);
                testNext(false);
                break;
            case MSG_TEST_WAITING:
                // Polls every 60 s while paused. On resume it wakes the screen, reopens the band
                // if it was closed, and runs the current item at once.
                if (AutoTestHelper.isTestPaused()) {
                    mHandler.sendEmptyMessageDelayed(MSG_TEST_WAITING, 60000);
                } else {
                    wakeUp();
                    if (!mPaTestManager.isBandOpened()) {
                        mPaTestManager.startTestCurBand();
                    }
                    mHandler.sendEmptyMessage(INTENT_TEST_START);
                }
                break;
        }
        return true;
    }

    /**
     * Marks the run as inactive, opens the result screen with FLAG_ACTIVITY_CLEAR_TOP and finishes
     * this activity.
     */
    private void showResult() {
        AutoTestHelper.setRunningState(false);
        Intent intent = new Intent(mContext, ResultActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.d(TAG, "onActivityResult requestCode:" + requestCode);
        mPaTestManager.setAntenna(0);
        // The antenna is reset to 0 for every returning activity. RESULT_CODE_COMPLETE saves any
        // attached result and then moves on after the 30 s wait. RESULT_CODE_CANCEL cancels the
        // whole run.
        if (AutoTestHelper.RESULT_CODE_COMPLETE == resultCode) {
            // A complete result code advances even when the extra is missing; result codes other
            // than complete and cancel are ignored and do not advance.
            if(data != null) {
                if (data.getParcelableExtra("testResult") != null) {
                    TestResult result = (TestResult)data.getParcelableExtra("testResult");
                    LogUtil.d(TAG, "onActivityResult saveCurrentTestResult : " + result.getBand() + ",  " +
                            result.getItemName());
                    AutoTestItemParameters.saveTestResult(mContext, result);
                }
            }
            testNext(false);
        } else if (AutoTestHelper.RESULT_CODE_CANCEL == resultCode) {
            handleTestCancelled();
        }
    }

    /**
     * Each time the activity returns to the foreground, the screen is woken and the floating
     * status service restarted if it is not running.
     */
    protected void onResume() {
        super.onResume();
        ScreenManagerUtil.wakeup(this);
        setDisplayFloat(true);
    }

    protected void onDestroy() {
        LogUtil.d(TAG, "onDestroy");
        // The receiver can be null when onCreate returned early after a low-power reboot.
        if (mChargingBroadcastReceiver != null) {
            unregisterReceiver(mChargingBroadcastReceiver);
        }

        gData.clear();

        mPaTestManager.clearBandList();
        writeCurrenBand(" ");
        writeCurrentModule(" ");

        // Clearing callbacks before nulling the handler drops any pending item starts, retries or
        // pause polls.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }

        setDisplayFloat(false);
        reenableKeyguard();
        releaseWakeLock();
        super.onDestroy();
    }

    /**
     * Starts or stops the status service only when its running state differs from the requested
     * one, so repeated calls with the same value do nothing.
     */
    public void setDisplayFloat(boolean set) {
        Intent intent = new Intent();
        intent.setClassName("com.cymerio.engineermode",
                "com.cymerio.engineermode.verifytest.interference.intfTestService");
        boolean iswork = SystemUtil.isServiceWork(
                "com.cymerio.engineermode.verifytest.interference.intfTestService", mContext);
        LogUtil.d(TAG, "intfTestService running " + iswork + " , setDisplayFloat " + set);
        if (iswork && !set) {
            stopService(intent);
        }
        if (!iswork && set) {
            startService(intent);
        }
    }

    /**
     * Static, so it can be called without an instance; it stores the band string in the
     * "intf_test_band" property file, and " " clears it.
     */
    public static void writeCurrenBand(String bandinfo) {
        LogUtil.d(TAG, "writeCurrenBand :" + bandinfo);
        PropertiesUtil
                .getCommonInstance("/data/vendor/engineermode", "intf_test_band")
                .writeString("bandinfo", bandinfo);
    }

    /**
     * Stores the name of the running module in the "intf_test_module" property file; " " clears
     * it.
     */
    public static void writeCurrentModule(String module) {
        LogUtil.d(TAG, "writeCurrentModule: " + module);
        PropertiesUtil.getCommonInstance("/data/vendor/engineermode", "intf_test_module")
                .writeString("testModule", module);
    }

    /**
     * Wakes the screen and then disables the keyguard; onDestroy restores the keyguard through
     * reenableKeyguard.
     */
    protected void disableKeyguard(Context context) {
        LogUtil.d(TAG, "call disableKeyguard");
        ScreenManagerUtil.wakeup(this);
        ScreenManagerUtil.disableKeyguard(this, false);
    }

    protected void reenableKeyguard() {
        LogUtil.d(TAG, "call reenableKeyguard");
        ScreenManagerUtil.enableKeyguard(this);
    }

    /**
     * During a run, Home and Back open the cancel dialog and are consumed; at other times they
     * behave normally. Home key events reach the activity because of the private window flag set
     * in initTestFlags.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        LogUtil.d(TAG, " onKeyUp keyCode=" + keyCode + " time : " + System.currentTimeMillis());
        if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_BACK) {
            if (AutoTestHelper.getRunningState()) {
                showCancelDialog();
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * show the dialog asking to cancel the running test
     */
    private void showCancelDialog() {

        // The positive button cancels the whole run; the negative button leaves it running.
        TwoButtonDialogUtils.showDialogCustom(this,
            R.string.dialog_exit, R.string.test_running, new TwoButtonDialogUtils.OnDialogClicked() {
            @Override
            public void onPositiveClicked() {
                handleTestCancelled();
            }

            @Override
            public void onNegativeClicked() {
            }
        });
    }

    /**
     * Keeps the screen on and asks for Home key events. On the "QCOM8976" platform below SDK 23 a
     * platform-specific flag is used; otherwise the generic flag.
     */
    private void initTestFlags() {
        mContext = getApplicationContext();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (AppFeature.getPlatform().equals("QCOM8976") &&
               Integer.valueOf(android.os.Build.VERSION.SDK) < 23) {
            getWindow().addPrivateFlags(AppFeature.FLAG_HOMEKEY_DISPATCHED_QCOM8976);
        } else {
            getWindow().addPrivateFlags(AppFeature.FLAG_HOMEKEY_DISPATCHED);
        }
        disableKeyguard(mContext);

        mPaTestManager = PaTestManager.getInstance(mContext);
        mPm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
    }

    /**
     * Builds the handler, the select-all box, the start button and a multiple-choice list that
     * shows the empty view while gData has no rows.
     */
    private void initViews() {
        allCheckBox = (CheckBox) findViewById(R.id.all_select);
        startBt = (Button) findViewById(R.id.startTest);
        mHandler = new Handler(getMainLooper(), this);

        allCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isSelectAllItems(isChecked);
            }
        });

        startBt.setOnClickListener(mStartTestListener);

        mEmptyView = (TextView) findViewById(R.id.band_empty);
        mListView = (ListView) findViewById(R.id.band_select);
        mListView.setEmptyView(mEmptyView);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice,
                gData);
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mListView.setAdapter(adapter);
    }

    private void loadBandInfos () {
        // The band source comes from PaFactory, and its result reaches resultCallBack.
        PaFactory.createBandInfo(mContext).getBandInfo(resultCallBack);
    }

    /**
     * Restores the selected bands saved by saveSelectedBandList by adding each JSON value back to
     * PaTestManager. The queue is rebuilt even when the JSON fails to parse; when nothing was
     * saved, a dialog is shown instead.
     */
    private void initDataAfterReboot() {
        String bandsSelectedStr = FileUtil.getPrefsString(mContext,
                "prefs_intf_current", "bands_selected");
        if (bandsSelectedStr != null) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(bandsSelectedStr);
                Set<String> keys = jsonObject.keySet();
                for (String key : keys) {
                    mPaTestManager.addBand(jsonObject.getString(key));
                }
            } catch (JSONException e) {
                LogUtil.e(TAG, " initDataAfterReboot JSONException : " + e);
                e.printStackTrace();
            }

            AutoTestItems.initQueue(mContext);
        } else {
            SystemDialog.show(this, getString(R.string.no_bands));
        }
    }

    /**
     * Starts a run after several checks. A full battery blocks it unless
     * "intf_allow_full_power_switch" is set, and the run also needs at least one checked band and
     * a non-empty queue. Results from the previous run are deleted before the new queue is built.
     */
    private View.OnClickListener mStartTestListener = new View.OnClickListener() {
        @SuppressLint("NewApi")
        public void onClick(View v) {
            BatteryManager mBatteryManager = (BatteryManager) getSystemService(Context.BATTERY_SERVICE);
            int batteryLevel = mBatteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            LogUtil.d(TAG, "BatteryManager battery level:" + batteryLevel);
            if (batteryLevel == BATTERY_LEVEL_FULL
                    && !AutoTestItemParameters.getBoolParameter("intf_allow_full_power_switch", false)) {
                Toast.makeText(InterferenceActivity.this, R.string.intf_charge_full_tips, Toast.LENGTH_LONG).show();
                return;
            }

            saveSelectedBandList();

            LogUtil.d(TAG, "SuppotPaList.size: " + mPaTestManager.getBandList().size());
            if (mPaTestManager.getBandList().size() == 0) {
                SystemDialog.show(InterferenceActivity.this, getString(R.string.no_bands));
                return;
            }

            long startTestTime = System.currentTimeMillis();
            LogUtil.d(TAG, "startTestTime: " + startTestTime + ", time : " + (new Date(startTestTime)));
            AutoTestItemParameters.saveLongParameter("testStartTime", startTestTime);
            AutoTestItemParameters.deleteTestResult(mContext);
            for (String band : mPaTestManager.getBandList()) {
                LogUtil.d(TAG, "support band: " + band);
            }

            initTestQueue();
            if (AutoTestHelper.getLastIndex() < 0) {
                SystemDialog.show(InterferenceActivity.this, getString(R.string.no_items));
                return;
            }

            // From here on the run starts on band index 0, and the controls stay disabled until a
            // cancel re-enables them.
            mPaTestManager.saveCurrentBandIndex(0);
            startBt.setEnabled(false);
            mListView.setEnabled(false);

            String testTag = AutoTestHelper.getItemFromIndex(getCurrentItemIndex());
            // The band is opened up front for every first item except the touchscreen one, which
            // runs switchDpdt before its own test.
            if (!TextUtils.isEmpty(testTag) && !"intf_bad_screen".equalsIgnoreCase(testTag)) {
                mPaTestManager.setAntenna(0);
                mPaTestManager.startTestCurBand();
            }

            test();
        }
    };

    /**
     * Collects the checked rows into PaTestManager and stores them as JSON. Because
     * getCheckedItemPositions can also list unchecked positions with false, only true values
     * count. Keys use the loop counter, not the row position: for entries {0:true, 2:false,
     * 3:true} the JSON becomes {"0": row 0, "2": row 3}.
     */
    public void saveSelectedBandList() {
        SparseBooleanArray isChecked = mListView.getCheckedItemPositions();
        int key;
        boolean value;
        int listSize = isChecked.size();
        // A LinkedHashMap keeps the keys in insertion order in the saved string.
        JSONObject jsonObject = new JSONObject(new LinkedHashMap<String, String>());
        for (int i = 0; i < listSize; i++) {
            key = isChecked.keyAt(i);
            value = isChecked.valueAt(i);
            LogUtil.d(TAG, "button  " + i + " : key = " + key + ", value = " + value);
            if (value) {
                try {
                    jsonObject.put(i + "", gData.get(key));
                } catch (JSONException e) {
                    LogUtil.e(TAG, " mStartTestListener JSONException : " + e);
                    e.printStackTrace();
                }

                mPaTestManager.addBand(gData.get(key));
            }
        }

        FileUtil.setPrefsString(mContext, "prefs_intf_current",
                "bands_selected", jsonObject.toString());
    }

    /**
     * Acquires the lock only once, even if called again.
     */
    private void acquireWakeLock(Context context) {
        if (mWakeLock == null) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "IntfSensorTest");
            mWakeLock.acquire();
            LogUtil.d(TAG, "acquire wake lock");
        }
    }

    /**
     * Releases the lock only while it is held, and nulls it so that a later acquire call creates a
     * fresh one.
     */
    private void releaseWakeLock() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
            mWakeLock = null;
            LogUtil.d(TAG, "release wake lock");
        }
    }

    /**
     * Turns the screen off while the test is paused, using the current uptime as the event time;
     * wakeUp reverses it.
     */
    private void goToSleep() {
        mPm.goToSleep(SystemClock.uptimeMillis());
    }

    private void wakeUp() {
        mPm.wakeUp(SystemClock.uptimeMillis());
    }

    /**
     * Reboots with a low-power reason string; it runs on the worker thread started by the battery
     * receiver.
     */
    private void reboot(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            LogUtil.d(TAG, "intf_low_power_reboot");
            pm.reboot("intf_low_power_reboot");
        }
    }

    /**
     * Clears gData and refills it with the loaded bands; only the UI updates are posted with
     * runOnUiThread. An empty or null result leaves the list empty and shows the not-found text,
     * and the adapter is refreshed in both cases.
     */
    private BaseBandInfo.ResultCallBack resultCallBack = new BaseBandInfo.ResultCallBack() {

        @Override
        public void onResult(List<String> bans) {
            gData.clear();
            if (bans == null || bans.size() == 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mEmptyView.setText(R.string.rf_band_not_found);
                    }
                });
            } else {
                gData.addAll(bans);
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    };

    /**
     * Reacts to battery changes only during a run, while power connect and disconnect events
     * change the stored charge-controller switch.
     */
    private class ChargingBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isTestRunning = AutoTestHelper.getRunningState();
            LogUtil.d(TAG, "ChargingBroadcastReceiver : action = " + action
                    + ";isTestRunning = " + isTestRunning);
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                int level = intent.getIntExtra("level", 0);
                LogUtil.d(TAG, "ACTION_BATTERY_CHANGED : level = " + level);
                if (isTestRunning) {
                    if (AutoTestItemParameters.getBoolParameter(
                            "intf_charge_controller_switch", true)) {
                        // Charging is switched on below 40 and off above 55. Between those
                        // values nothing is sent, so the level drifts inside the band: at 45 the
                        // last command stays in force.
                        if (level < CHARGE_LOWER_LIMIT) {
                            AppFeature.sendMessage("set_disable_charging 0");
                        } else if (level > CHARGE_UPPER_LIMIT) {
                            AppFeature.sendMessage("set_disable_charging 1");
                        }
                    }
                    // Starts one low-power reboot when the level drops below 10, unless low power
                    // is allowed or a reboot is already in progress. It runs on its own thread
                    // because it sleeps while polling.
                    if (!AutoTestItemParameters.getBoolParameter(
                            "intf_allow_low_power_switch", false)
                            && !(FileUtil.getPrefsBool(
                                    context.getApplicationContext(),
                                    "prefs_intf_current" ,
                                    "low_power_reboot_runing"))
                            && level < CHARGE_LOW_POWER_REBOOT_LIMIT) {
                        new Thread(mLowPowerReboot).start();
                    }
                }
            } else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
                // Unplugging while idle turns the charge controller off for the next run.
                if (!isTestRunning) {
                    LogUtil.d(TAG, "ACTION_POWER_DISCONNECTED : disable charge controller");
                    AutoTestItemParameters.saveBoolParameter("intf_charge_controller_switch", false);
                }
            } else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
                // Plugging in turns the controller back on unless a full battery is allowed.
                if (!AutoTestItemParameters.getBoolParameter("intf_allow_full_power_switch", false)) {
                    LogUtil.d(TAG, "ACTION_POWER_CONNECTED : enable charge controller");
                    AutoTestItemParameters.saveBoolParameter("intf_charge_controller_switch", true);
                }
            }
        }
    }

    /**
     * Follows the same steps as testNext, but for the relaunch after a reboot. It opens the band
     * itself, since nothing reopened it after the restart, or moves to the next band with
     * nextTestBand. The next item always starts after 500 ms.
     */
    public void testNextAfterReboot() {
        int currentItemIndex = getCurrentItemIndex() + 1;
        LogUtil.d(TAG, " testNextAfterReboot: start currentItemIndex: " + currentItemIndex);
        setCurrentItemIndex(currentItemIndex);

        // Ends without scheduling anything when the advanced index is below zero, as in testNext.
        if (currentItemIndex < 0) {
           exit();
           return;
        }

        LogUtil.d(TAG, " currentItemIndex : " + currentItemIndex + ", AutoTestHelper.getLastIndex(): "
                + AutoTestHelper.getLastIndex());
        if (currentItemIndex > AutoTestHelper.getLastIndex()) {
            if (mPaTestManager.isBandSendOver()) {
                testComplete();
                return;
            } else {
                setCurrentItemIndex(0);
                mPaTestManager.nextTestBand();
            }
        } else {
            mPaTestManager.startTestCurBand();
        }

        mHandler.removeMessages(INTENT_TEST_START);
        mHandler.sendEmptyMessageDelayed(INTENT_TEST_START, 500);
    }

    /**
     * Sets the low-power flag first, so that further battery broadcasts do not start a second
     * thread. It then stops the band and checks every second until the band is closed before
     * rebooting.
     */
    private Runnable mLowPowerReboot = new Runnable() {
        public void run() {
            LogUtil.d(TAG, "do lowPowerReboot");
            FileUtil.setPrefsBool(mContext, "prefs_intf_current",
                    "low_power_reboot_runing", true);
            if (mPaTestManager.isBandOpened()) {
                mPaTestManager.stopTestCurBand();
            }

            while (mPaTestManager.isBandOpened()) {
                 try {
                     Thread.sleep(1000);
                 } catch (InterruptedException e) {
                     e.printStackTrace();
                 }
            }
            reboot(mContext);
        }
    };
}
