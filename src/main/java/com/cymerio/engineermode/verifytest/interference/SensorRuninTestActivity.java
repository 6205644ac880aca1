/*
 * Runs a two-phase run-in test that cycles through reboots. Each cycle launches a sensor test
 * activity for a result, saves that result, then reboots the device; the next cycle starts when
 * the activity is relaunched with a reboot_start_type extra. The phase (1 or 2) comes from the
 * test_type extra or, when that extra is absent, from the value stored in preferences, so the
 * phase survives reboots. Phase 1 also steps a PaTestManager through a band list that is loaded
 * asynchronously, and it hands over to phase 2 once its configured hours have passed. Phase 2 ends
 * in ResultActivity after its own hours pass.
 */
package com.cymerio.engineermode.verifytest.interference;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.FileUtil;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.PropertiesUtil;
import com.cymerio.engineermode.utils.ScreenManagerUtil;
import com.cymerio.engineermode.utils.SystemDialog;

import java.util.ArrayList;
import java.util.List;

public class SensorRuninTestActivity extends Activity implements Handler.Callback {
    private static final String TAG = "SensorRuninTestActivity";
    Context mContext = null;
    PaTestManager mPaTestManager = null;
    /**
     * Band names delivered by resultCallBack; replaced wholesale on each callback and cleared on
     * destroy.
     */
    List<String> gData = new ArrayList<String>();
    private TextView messageView;
    private static final int MSG_REBOOT = 2;
    private static final int REQUEST_CODE_SENSOR = 1;
    protected Handler mHandler;
    /**
     * Attempts left to leave FTM before rebooting; startRebootTest resets it to 5 and
     * handleMessage decrements it on each failed exit.
     */
    private int exitFtmRetryTimes = 5;
    /**
     * 1 for phase A with band stepping, 2 for phase B without it.
     */
    private int mTestType;
    /**
     * Cleared when onCreate must wait for the band list, so that doTest is started from
     * resultCallBack instead of from onCreate.
     */
    private boolean isReady = true;
    /**
     * Accepts a null or empty list too: the empty list is still handed to mPaTestManager and
     * doTest still runs, and on a first run firstTest then stops with the no-bands dialog.
     */
    private BaseBandInfo.ResultCallBack resultCallBack = new BaseBandInfo.ResultCallBack() {

        @Override
        public void onResult(List<String> data) {
            gData.clear();
            if (data != null && data.size() != 0) {
                gData.addAll(data);
            }
            mPaTestManager.addBandAll(gData);
            doTest();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() == null) {
            finish();
        }
        mContext = getApplicationContext();
        mHandler = new Handler(getMainLooper(), this);
        mPaTestManager = PaTestManager.getInstance(mContext);
        initViews();
        initTestFlags();
        // An explicit test_type is persisted so that later launches without the extra resume the
        // same phase; without the extra, the stored value is read instead.
        mTestType = getIntent().getIntExtra("test_type", -1);
        LogUtil.d(TAG, "mTestType = " + mTestType);
        if (mTestType != -1) {
            FileUtil.setPrefsInt(mContext, "prefs_intf_current",
                    "sensor_rt_test_type", mTestType);
        } else {
            mTestType = FileUtil.getPrefsInt(mContext, "prefs_intf_current",
                    "sensor_rt_test_type");
        }
        writeCurrenBand(" ");
        writeCurrentModule(" ");
        // A phase 1 whose hours have passed switches to phase 2 and runs at once with isReady
        // still true; otherwise the band list is reloaded first.
        if (mTestType == 1) {
            if (isRfTestACompleted()) {
                LogUtil.d(TAG, "isRfTestACompleted true !");
                prepareSensorRfTestB();
            } else {
                // band list is loaded asynchronously; the test starts from the callback
                isReady = false;
                loadPAInfo();
            }
        } else if (mTestType == 2) {
            // A finished phase 2 ends the whole run; an unfinished phase 2 falls through to
            // doTest.
            if (isRfTestBCompleted()) {
                LogUtil.d(TAG, "isRfTestBCompleted true !");
                testComplete();
                return;
            }
        } else {
            LogUtil.d(TAG, "unknown test type !");
            return;
        }
        if (isReady) {
            writeCurrenBand("Normal");
            doTest();
        }
    }

    /**
     * A non-empty reboot_start_type means this launch follows a cycle's reboot. In that case phase
     * 1 restores its saved band index, a "reboot" type records a reboot result, and the next cycle
     * starts after 2 s. Without the extra, firstTest begins a new run.
     */
    public void doTest() {
        messageView.setText(R.string.test_running);
        String rebootType = getIntent().getStringExtra("reboot_start_type");
        if (!TextUtils.isEmpty(rebootType)) {
            if (mTestType == 1) {
                mPaTestManager.restoreCurrentBandIndex();
            }
            if ("reboot".equalsIgnoreCase(rebootType)) {
                saveRebootResult("");
            } else if ("unknown_reboot".equalsIgnoreCase(rebootType)) {
                LogUtil.d(TAG, "unknown_reboot");
            }
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    testNext();
                }
            }, 2 * 1000);
        } else {
            firstTest();
        }
    }

    /**
     * Persists type 2 so that later relaunches stay in phase 2, and starts the phase 2 clock.
     */
    private void prepareSensorRfTestB() {
        mTestType = 2;
        FileUtil.setPrefsInt(mContext, "prefs_intf_current",
                "sensor_rt_test_type", 2);
        AutoTestItemParameters.saveLongParameter("rf_b_testStartTime", System.currentTimeMillis());
    }

    /**
     * True once more than sensor_rf_a_hours (default 48, which is 172,800,000 ms) have passed
     * since rf_a_testStartTime. A start time of 0 means no run is recorded and gives false. When
     * true, the end time is saved.
     */
    private boolean isRfTestACompleted() {
        long curTime = System.currentTimeMillis();
        long testStartTime = AutoTestItemParameters.getLongParameter(
                "rf_a_testStartTime", 0);
        int hours = AutoTestItemParameters.getIntParameter("sensor_rf_a_hours", 48);
        if (testStartTime != 0 && (curTime - testStartTime) > hours * 60 * 60 * 1000) {
            AutoTestItemParameters.saveLongParameter("rf_a_testEndTime", curTime);
            LogUtil.d(TAG, "isRfTestACompleted curTime : " + curTime + ", true");
            return true;
        }
        LogUtil.d(TAG, "isRfTestACompleted curTime : " + curTime + ", false");
        return false;
    }

    /**
     * Same check for phase 2, using sensor_rf_b_hours and rf_b_testStartTime, and saving
     * rf_b_testEndTime when true.
     */
    private boolean isRfTestBCompleted() {
        long curTime = System.currentTimeMillis();
        LogUtil.d(TAG, "isRfTestBCompleted curTime : " + curTime);
        long testStartTime = AutoTestItemParameters.getLongParameter(
                "rf_b_testStartTime", 0);
        int hours = AutoTestItemParameters.getIntParameter("sensor_rf_b_hours", 48);
        if (testStartTime != 0 && (curTime - testStartTime) > hours * 60 * 60 * 1000) {
            AutoTestItemParameters.saveLongParameter("rf_b_testEndTime", curTime);
            return true;
        }
        return false;
    }

    /**
     * Starts a fresh run: it stores the phase start time and deletes earlier results; phase 1 then
     * begins at band index 0 with antenna 0 before the sensor test is launched.
     */
    private void firstTest() {
        AutoTestItemParameters.saveBoolParameter("intf_pause_when_fail_options", true);
        long startTestTime = System.currentTimeMillis();
        if (mTestType == 1) {
            // Returning here leaves no phase 1 start time saved, so isRfTestACompleted keeps
            // returning false.
            if (mPaTestManager.getBandList().size() == 0) {
                SystemDialog.show(this, getString(R.string.no_bands));
                return;
            }
            AutoTestItemParameters.saveLongParameter("rf_a_testStartTime", startTestTime);
        } else if (mTestType == 2) {
            AutoTestItemParameters.saveLongParameter("rf_b_testStartTime", startTestTime);
        }
        AutoTestItemParameters.deleteTestResult(mContext);
        if (mTestType == 1) {
            mPaTestManager.saveCurrentBandIndex(0);
            mPaTestManager.setAntenna(0);
            mPaTestManager.startTestCurBand();
        }
        AutoTestHelper.setRunningState(true);
        LogUtil.startAdbAndDumpLog(mContext);
        startSensorTest();
    }

    /**
     * Phase 1 moves on to the next band, or wraps back to index 0 once every band has been sent,
     * and then the sensor test is relaunched; phase 2 simply relaunches the test.
     */
    public void testNext() {
        if (mTestType == 1) {
            mPaTestManager.setAntenna(0);
            if (mPaTestManager.isBandSendOver()) {
                mPaTestManager.saveCurrentBandIndex(0);
                mPaTestManager.startTestCurBand();
            } else {
                mPaTestManager.nextTestBand();
            }
        }
        startSensorTest();
    }

    /**
     * In phase 1, FTM must be exited before rebooting. Each failed exit retries after 1 s until
     * exitFtmRetryTimes reaches 0. Starting from 5, that allows five failures, after which the
     * reboot is skipped and testNext runs the next cycle without rebooting.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_REBOOT:
                if (mTestType == 1) {
                    mPaTestManager.stopBandAndExitFtm(new PaTestManager.OnFtmExitCallBack() {

                        @Override
                        public void onResult(boolean settedSuccess) {
                            if (settedSuccess) {
                                rebootSystem();
                            } else {
                                LogUtil.d(TAG, "stop FTM failed, retried : " + exitFtmRetryTimes);
                                exitFtmRetryTimes--;
                                if (exitFtmRetryTimes == 0) {
                                    LogUtil.d(TAG, "stop FTM failed, retried 5 times!");
                                    testNext();
                                    return;
                                }
                                mHandler.sendEmptyMessageDelayed(MSG_REBOOT, 1000);
                            }
                        }
                    });
                } else {
                    rebootSystem();
                }
                break;
        }
        return true;
    }

    private void rebootSystem() {
        LogUtil.d(TAG, "rebootSystem : " + System.currentTimeMillis());
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Without a PowerManager nothing happens and the run stalls here.
        if (pm != null) {
            pm.reboot("sensor_rf_reboot");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.d(TAG, "onActivityResult requestCode:" + requestCode);
        // requestCode is not checked. RESULT_CODE_COMPLETE saves the result and reboots, and
        // RESULT_CODE_CANCEL cancels the run.
        if (AutoTestHelper.RESULT_CODE_COMPLETE == resultCode) {
            // A missing testResult still leads to the reboot; only the save is skipped.
            if (data != null && data.getParcelableExtra("testResult") != null) {
                TestResult testResult = data.getParcelableExtra("testResult");
                LogUtil.d(TAG, "onActivityResult saveCurrentTestResult : " + testResult.getBand()
                        + ",  " + testResult.getItemName());
                AutoTestItemParameters.saveTestResult(mContext, testResult);
            }
            startRebootTest();
        } else if (AutoTestHelper.RESULT_CODE_CANCEL == resultCode) {
            handleTestCancelled();
        } else {
            LogUtil.d(TAG, "unknown onActivityResult");
        }
    }

    /**
     * Flags the reboot in preferences, restores the full FTM retry budget and schedules MSG_REBOOT
     * after 500 ms.
     */
    private void startRebootTest() {
        FileUtil.setPrefsBool(mContext, "prefs_intf_current",
                "sensor_reboot_runing", true);
        writeCurrentModule("reboot");
        exitFtmRetryTimes = 5;
        mHandler.sendEmptyMessageDelayed(MSG_REBOOT, 500);
    }

    private void handleTestCancelled() {
        messageView.setText(R.string.test_cancelling);
        // Phase 1 waits for the FTM exit to report before tearing down, and tears down whether or
        // not the exit succeeded.
        if (mTestType == 1) {
            mPaTestManager.stopBandAndExitFtm(new PaTestManager.OnFtmExitCallBack() {

                @Override
                public void onResult(boolean settedSuccess) {
                    LogUtil.d(TAG, "handleTestCancelled stop FTM result : " + settedSuccess);
                    resetLastTest();
                }

            });
        } else {
            resetLastTest();
        }
    }

    private void resetLastTest() {
        // Drops any pending MSG_REBOOT or delayed testNext so that none of them fires after
        // finish.
        mHandler.removeCallbacksAndMessages(null);
        clearTestCache();
        AutoTestItemParameters.deleteCurrentPreference(mContext);
        writeCurrenBand(" ");
        writeCurrentModule(" ");
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ScreenManagerUtil.wakeup(SensorRuninTestActivity.this);
    }

    @Override
    protected void onDestroy() {
        if (gData != null) {
            gData.clear();
        }
        // Runs on every destroy, so the band list is emptied even when the run continues after a
        // reboot.
        mPaTestManager.clearBandList();
        writeCurrenBand(" ");
        writeCurrentModule(" ");
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        // Undoes the keyguard change made by initTestFlags.
        reenableKeyguard();
        super.onDestroy();
    }

    /**
     * Clears the timers and the stored type so that a later launch starts fresh, then opens
     * ResultActivity with FLAG_ACTIVITY_CLEAR_TOP.
     */
    public void testComplete() {
        LogUtil.d(TAG, "testComplete");
        clearTestCache();
        final Intent intent = new Intent(mContext, ResultActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Zeros all four phase timestamps; because the completion checks treat 0 as "not started", a
     * later run cannot skip ahead. Type -1 makes a relaunch without test_type idle.
     */
    private void clearTestCache() {
        mPaTestManager.clearBandList();
        AutoTestHelper.setRunningState(false);
        FileUtil.setPrefsInt(mContext, "prefs_intf_current",
                "sensor_rt_test_type", -1);
        AutoTestItemParameters.saveLongParameter("rf_a_testEndTime", 0);
        AutoTestItemParameters.saveLongParameter("rf_a_testStartTime", 0);
        AutoTestItemParameters.saveLongParameter("rf_b_testStartTime", 0);
        AutoTestItemParameters.saveLongParameter("rf_b_testEndTime", 0);
    }

    /**
     * Overwrites the bandinfo key on each call; a single space is written to blank it.
     */
    public static void writeCurrenBand(String band) {
        LogUtil.d(TAG, "writeCurrenBand :" + band);
        PropertiesUtil.getCommonInstance("/data/vendor/engineermode",
                "intf_test_band").writeString("bandinfo", band);
    }

    public static void writeCurrentModule(String module) {
        LogUtil.d(TAG, "writeCurrentModule: " + module);
        PropertiesUtil.getCommonInstance("/data/vendor/engineermode",
                "intf_test_module").writeString("testModule", module);
    }

    protected void disableKeyguard(Context context) {
        LogUtil.d(TAG, "call disableKeyguard");
        ScreenManagerUtil.wakeup(SensorRuninTestActivity.this);
        ScreenManagerUtil.disableKeyguard(SensorRuninTestActivity.this, false);
    }

    protected void reenableKeyguard() {
        LogUtil.d(TAG, "call reenableKeyguard");
        ScreenManagerUtil.enableKeyguard(SensorRuninTestActivity.this);
    }

    /**
     * Swallows Home and Back key-ups so that those keys do not leave the run; Home reaches this
     * method only because of the window flag set in initTestFlags.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        LogUtil.d(TAG, " onKeyUp keyCode=" + keyCode);
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_BACK:
                return true;
            default:
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    private void loadPAInfo() {
        PaFactory.createBandInfo(mContext).getBandInfo(resultCallBack);
    }

    private void initViews() {
        setContentView(R.layout.sensor_rt);
        messageView = (TextView) this.findViewById(R.id.sensor_rt_message);
    }

    /**
     * Keeps the screen on and asks the window to dispatch Home key events, using the
     * platform-specific flag on the named platform below SDK 23; it then disables the keyguard.
     */
    private void initTestFlags() {
        getWindow().setFlags(LayoutParams.FLAG_KEEP_SCREEN_ON,
                LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (AppFeature.getPlatform().equals("QCOM8976")
                && 23 > Integer.valueOf(Build.VERSION.SDK).intValue()) {
            getWindow().addPrivateFlags(AppFeature.FLAG_HOMEKEY_DISPATCHED_QCOM8976);
        } else {
            getWindow().addPrivateFlags(AppFeature.FLAG_HOMEKEY_DISPATCHED);
        }
        disableKeyguard(this);
    }

    /**
     * Launches IntfSensorTest by explicit class name; its result returns to onActivityResult.
     */
    public void startSensorTest() {
        LogUtil.d(TAG, "startSensorTest");
        writeCurrentModule("Sensor");
        Intent intent = new Intent();
        intent.setClassName("com.cymerio.engineermode",
                "com.cymerio.engineermode.verifytest.interference.IntfSensorTest");
        startActivityForResult(intent, REQUEST_CODE_SENSOR);
    }

    /**
     * An empty reason adds nothing, so the saved entry counts as a success; the band is the
     * current PA band in phase 1 and "Normal" otherwise.
     */
    private void saveRebootResult(String reason) {
        TestResult result = new TestResult();
        result.setItemName("intf_reboot");
        if (mTestType == 1) {
            String band = mPaTestManager.getCurrentBand();
            result.setBand(band);
        } else {
            result.setBand("Normal");
        }
        result.setPrefName("result_sensor");
        result.setReason(reason);
        AutoTestItemParameters.saveTestResult(mContext, result);
    }
}
