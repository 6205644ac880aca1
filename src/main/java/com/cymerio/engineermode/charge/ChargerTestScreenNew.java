/*
 * Runs a charger self-test screen that checks battery and charger voltage, samples charging
 * current and shows a pass or fail report built from result files. onCreate starts ChargerThread,
 * which lifts the charge limit, runs CheckFastCharger.chargerTest on that background thread, may
 * wait for the battery to reach a stored limit, and then restores the limit. The worker thread
 * never touches views. It posts MSG_ID_* messages to mHandler, which updates the UI and reports
 * through EngineerTestBase.returnResult on the main thread. The worker loops and the handler share
 * mChargerCheckCount, and the outcome is also published as "code,current" in the
 * PROP_CHARGE_TEST_RESULT system property.
 */
package com.cymerio.engineermode.charge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.EngineerTestBase;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.ScreenManagerUtil;
import com.cymerio.engineermode.utils.SystemUtil;
import com.cymerio.engineermode.wifi.AtcidSocketService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;

/**
 * Started with the extra "from" set to "at", it runs in AT mode: it wakes the screen at start and
 * finishes itself once a result has been posted.
 */
public class ChargerTestScreenNew extends Activity {
    private static final String TAG = "ChargerTestScreenNew";

    private final static int MSG_ID_CHARGE_CHECK        = 1;
    private final static int MSG_ID_CURRENT_CHECK       = 2;
    private final static int MSG_ID_FAIL                = 3;

    private final static int MSG_ID_BATTERY_VOLT_HIGH     = 5;
    private final static int MSG_ID_BATTERY_VOLT_LOW      = 6;
    private final static int MSG_ID_CHARGE_VOLT_LOW      = 7;
    private final static int MSG_ID_SAVE_ERROR          = 8;

    private final static int MSG_ID_CHARGE_FINISH       = 9;

    private final static int MSG_ID_FAST_NOT_SUPPORT        = 10;
    private final static int MSG_ID_SHOW_RESULT_PASS        = 11;
    private final static int MSG_ID_SHOW_RESULT_FAIL        = 12;
    private final static int MSG_ID_AT_FINISH        = 13;

    /**
     * Each charge type has its own result file. chargerTest deletes all three first, so
     * readTestResult only ever sees files written by the current run.
     */
    private final static String FAST_CHARGE_RESULT = "/cache/recovery/last_ChargeResult_fastCharge"; // 充电结果记录文件
    private final static String NORMAL_CHARGE_RESULT = "/cache/recovery/last_ChargeResult_normalCharge"; // 充电结果记录文件
    private final static String BYPASS_CHARGE_RESULT = "/cache/recovery/last_ChargeResult_bypassCharge"; // 旁路充电结果记录文件
    /**
     * The number of one-second samples taken by each polling loop below. A loop that runs its
     * count down to zero is treated as a failure.
     */
    private final static int GET_SAMPLE_TIMES = 10; // 取样次数
    private final static int FAST_CHARGER_TYPE = 1; // 超快充类型
    private final static int NORMAL_TYPE = 0; // 普通类型
    private final static int BYPASS_TYPE = 2; // 旁路类型
    /**
     * Resolved once, when the class loads. isSupportFastCharger reads this node and treats "1" to
     * "5" as fast-charge capable.
     */
    private final static String POWER_TYPE =
            ChargerWorker.getChargeDev(8); // 超快充支持
    /**
     * Static and shared by every instance. isSupportFastCharger fills it from
     * chargerTestParaArray[0] and [1], and reserveTestResult prints it as the "V/A" charge type
     * line.
     */
    private final static double[] DECLARED_FAST_CHARGER =
            new double[2]; // 存放超快充额定充电电压/电流
    /**
     * True from onCreate until onDestroy ends, so other code can tell whether the test screen is
     * active.
     */
    public static boolean running = false;
    private float fastChargeBatteryVolt;
    private float normalChargeBatteryVolt;
    private float byPassChargeBatteryVolt;
    private boolean fastChargerSupport; // 超快充是否支持标志
    TextView mChargerCheck = null;
    TextView mChargerValue = null;
    TextView mChargerFinalResult = null;

    /**
     * Written by the worker loops and read by mHandler when it formats MSG_ID_CHARGE_CHECK and
     * MSG_ID_CHARGE_VOLT_LOW text, so the screen shows how many samples remain.
     */
    private int mChargerCheckCount = GET_SAMPLE_TIMES;

    private boolean bypassChargerSupport = false; // 旁路充电是否支持标志
    /**
     * Running sum and count of the current samples taken in testFastCharger. They are reset at the
     * start of every call and used to compute an integer average.
     */
    private int mChargerCurrentTotal = 0;
    private int mChargerCurrentCount = 0;

    private CheckFastCharger mCheckFastCharger = null;
    private Thread mCheckThread = null;
    /**
     * Holds the POWER_TYPE reading once fast charge is detected. The value "5" makes
     * readTestResult drop the Vbattt/Vbatt lines from the NTC list and print them under an "ADC:"
     * heading instead.
     */
    private String mFastChargeSupportType = "0";
    /**
     * Set in onCreate when the launch intent's "from" extra is "at". It makes chargerTest post
     * MSG_ID_AT_FINISH, which closes the screen once the result has been shown.
     */
    boolean isATTest = false;
    boolean needRestartWirelessAT = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        /* 初始化 UI */
        super.onCreate(savedInstanceState);
        setContentView(R.layout.charger_test);

        mChargerCheck = (TextView) findViewById(R.id.charge_check);
        mChargerValue = (TextView) findViewById(R.id.charge_value);
        mChargerFinalResult = (TextView) findViewById(R.id.charge_result);
        mChargerCheck.setVisibility(View.GONE);
        mChargerValue.setVisibility(View.VISIBLE);

        // The worker is created before the thread starts because ChargerThread.run calls straight
        // into mCheckFastCharger.
        mCheckFastCharger = new CheckFastCharger(this);
        mCheckThread = new ChargerThread();
        mCheckThread.start();

        // Reports a not-passed result before any test runs, so leaving the screen early still
        // leaves a failing result. Only a later returnResult(..., true) marks a pass.
        EngineerTestBase.returnResult(this, false, false);
        running = true;
        String from = getIntent().getStringExtra("from");
        LogUtil.d(TAG, "from: " + from);
        if ("at".equals(from)) {
            isATTest = true;
            ScreenManagerUtil.wakeup(this);
            ScreenManagerUtil.disableKeyguard(this, false);
        }
    }

    /**
     * Writes the raw result text for one charge type. Any type other than FAST_CHARGER_TYPE or
     * BYPASS_TYPE goes to the normal file. It returns false on any exception, and testFastCharger
     * then reports MSG_ID_SAVE_ERROR.
     */
    private boolean saveChargeResultToFile(String result, int type) {
        boolean flag = true;
        FileOutputStream fs = null;
        try {
            LogUtil.d(TAG, "saveChargeResultToFile");
            String recoverFile = NORMAL_CHARGE_RESULT;
            if (type == FAST_CHARGER_TYPE) {
                recoverFile = FAST_CHARGE_RESULT;
            } else if (type == BYPASS_TYPE) {
                recoverFile = BYPASS_CHARGE_RESULT;
            }
            fs = new FileOutputStream(recoverFile);
            fs.write(result.getBytes());
            fs.flush();
        } catch (Exception e) {
            flag = false;
            LogUtil.d(TAG, "saveChargeResultToFile Exception:" + e.getMessage());
        } finally {
            AppFeature.closeQuietly(fs);
        }
        LogUtil.d(TAG, "saveChargeResultToFile: " + flag);
        return flag;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "onDestroy()");

        // Turns backlight brightness back on in case the activity is destroyed during
        // testFastCharger, which switches it off. Interrupting the thread wakes its Thread.sleep
        // in waitForChargerToLimit, which throws and leaves the loop through its catch.
        try {
            if (mCheckFastCharger != null) {
                mCheckFastCharger.setBrightnessOn();
            }
            if (mCheckThread != null) {
                mCheckThread.interrupt();
                mCheckThread = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Writes the same "40" limit that ChargerThread writes after a normal run. It also runs
        // here because an interrupted thread may never get there.
        setBatteryChargeLimit("40");
        SystemUtil.configStatusBar(this, 0);

        SystemUtil.setSystemProperty("sys.chargertest.status", "done");

        if (needRestartWirelessAT && isATTest) {
            Intent i = new Intent(this, AtcidSocketService.class);
            i.putExtra("socketAction", "startQrcode");
            startService(i);
        }
        running = false;
    }
    /**
     * Sends a "write_policy_file:<percentage>:<path>" request through AppFeature.sendMessage, with
     * the path from ChargerWorker.getChargeDev(5). It does nothing unless
     * sys.engineermode.authorized is exactly "yes", and it logs and swallows any exception.
     */
    private void setBatteryChargeLimit(String percentage) {
        try {
            String authorized = SystemUtil.getSystemProperty("sys.engineermode.authorized", "0");
            if (!"yes".equals(authorized)) {
                return ;
            }

            LogUtil.d(TAG, "setBatteryChargeLimit(" + percentage + ")");
            String path = ChargerWorker.getChargeDev(5);

            StringBuilder cmd = new StringBuilder();
            cmd.append("write_policy_file").append(":").append(percentage).append(":").append(path);

            AppFeature.sendMessage(cmd.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when authorized and persist.sys.sys.battery.limit parses to a value from 1
     * to 100. The default "0", a value such as 150, or a non-numeric string (whose
     * NumberFormatException is caught) all return false.
     */
    private boolean needChargetoLimit() {
        try {
            String authorized = SystemUtil.getSystemProperty("sys.engineermode.authorized", "0");
            if (!"yes".equals(authorized)) {
                return false;
            }

            String percentage = SystemUtil.getSystemProperty("persist.sys.sys.battery.limit", "0");
            int limitlevel = Integer.parseInt(percentage);

            if (limitlevel > 0 && limitlevel <= 100) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Runs on the worker thread after the test and blocks until the battery capacity reaches the
     * stored limit. It starts polling only if the device is authorized, the test-result property
     * starts with "1" (a pass), and the limit is from 1 to 100.
     */
    private void waitForChargerToLimit() {
        try {
            String authorized = SystemUtil.getSystemProperty("sys.engineermode.authorized", "0");
            if (!"yes".equals(authorized)) {
                return ;
            }

            // PROP_CHARGE_TEST_RESULT is read through the class name, so it is static. The normal
            // and bypass tests point it at PROP_NORMAL_CHARGE_RESULT, so here it names whichever
            // property the last test step wrote.
            String TestPass = SystemUtil.getSystemProperty(CheckFastCharger.PROP_CHARGE_TEST_RESULT, "0");
            if (TestPass == null || !TestPass.startsWith("1")) {
                return ;
            }

            String percentage = SystemUtil.getSystemProperty("persist.sys.sys.battery.limit", "0");
            int limitlevel = Integer.parseInt(percentage);
            if (limitlevel > 0 && limitlevel <= 100) {
                ;
            } else {
                return ;
            }
            // Sends the "recovery-fast-charge" policy to the charge_test node under the debug
            // directory, then turns the screen off while charging continues.
            Thread.sleep(3000);
            StringBuilder cmd = new StringBuilder();
            cmd.append("write_policy_file").append(":").append("recovery-fast-charge").append(":").append(AppFeature.getCmsDebugDirPath()).append("charge_test");
            AppFeature.sendMessage(cmd.toString());

            ScreenManagerUtil.goToSleep(this);
            // Polls the capacity node every five seconds with no timeout. For example, with a
            // limit of 80, readings of 76, 79 and 80 leave the loop on the third poll. A
            // non-numeric reading throws, and the catch ends the wait without posting
            // MSG_ID_CHARGE_FINISH.
            while (true) {
                Thread.sleep(5000);
                String capacity = AppFeature.readFileByLine("/sys/class/power_supply/battery/capacity");
                int cureentLevel = Integer.parseInt(capacity);

                if (cureentLevel >= limitlevel) {
                    break;
                }
            }
            // The pass report is completed here, and not in MSG_ID_SHOW_RESULT_PASS, whenever a
            // charge limit applies.
            mHandler.obtainMessage(MSG_ID_CHARGE_FINISH).sendToTarget();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Created with the no-argument constructor while the activity is being constructed, so it
     * handles messages on the main thread. Messages posted by the worker run in the order they
     * were sent, so a result shown just before MSG_ID_AT_FINISH is shown before the screen closes.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            LogUtil.d(TAG, "msg.what:" + msg.what);
            switch (msg.what) {
            // msg.obj is the combined report from showAllSuccessTestResult. The finish properties
            // are set whatever happens next.
            case MSG_ID_SHOW_RESULT_PASS:
                mChargerValue.setVisibility(View.GONE);
                mChargerCheck.setVisibility(View.GONE);
                mChargerFinalResult.setVisibility(View.VISIBLE);
                mChargerFinalResult.setText("" + msg.obj);
                SystemUtil.setSystemProperty("persist.sys.fast_charge.test_finish", "1");
                SystemUtil.setSystemProperty("sys.chargertest.status", "done");
                // When a charge limit applies, the green background and the passing returnResult
                // are left to MSG_ID_CHARGE_FINISH, which waitForChargerToLimit posts once the
                // capacity reaches the limit.
                if (needChargetoLimit()) {
                    SystemUtil.configStatusBar(ChargerTestScreenNew.this, 57081856);
                    String percentage = SystemUtil.getSystemProperty("persist.sys.sys.battery.limit", "0");
                    mChargerValue.setText("Wait for charge to " + percentage + "...");
                    mChargerValue.setTextColor(Color.RED);
                    mChargerValue.setVisibility(View.VISIBLE);
                } else {
                    mChargerFinalResult.setBackgroundColor(Color.GREEN);
                    /* 返回结果 */
                    EngineerTestBase.returnResult(ChargerTestScreenNew.this, false, true);
                }
                break;

            // msg.obj is the readTestResult text for the step that failed, shown under the fail
            // heading. No returnResult call is made here, so the earlier failing result reported
            // by the step's own message stands.
            case MSG_ID_SHOW_RESULT_FAIL:
                mChargerValue.setVisibility(View.GONE);
                mChargerCheck.setVisibility(View.GONE);
                mChargerFinalResult.setVisibility(View.VISIBLE);
                mChargerFinalResult.setBackgroundColor(Color.RED);
                mChargerFinalResult.setText("\n" + getString(R.string.fail) + "!!\n");
                mChargerFinalResult.append("\n" + msg.obj);
                SystemUtil.setSystemProperty("persist.sys.fast_charge.test_finish", "1");
                SystemUtil.setSystemProperty("sys.chargertest.status", "done");
                break;

            case MSG_ID_AT_FINISH:
                finish();
                break;

            // Posted when fast-charge state never reaches "1" and when the average current falls
            // outside its range. The failing result is reported here.
            case MSG_ID_FAIL:
                Toast.makeText(ChargerTestScreenNew.this, getString(R.string.charge_error),
                        Toast.LENGTH_LONG).show();
                /* 返回结果 */
                EngineerTestBase.returnResult(ChargerTestScreenNew.this, false, false);
                break;
            case MSG_ID_BATTERY_VOLT_HIGH:
                Toast.makeText(ChargerTestScreenNew.this, getString(R.string.battery_volt_high),
                        Toast.LENGTH_LONG).show();
                EngineerTestBase.returnResult(ChargerTestScreenNew.this, true, 3);
                break;
            case MSG_ID_BATTERY_VOLT_LOW:
                Toast.makeText(ChargerTestScreenNew.this, getString(R.string.battery_volt_low),
                        Toast.LENGTH_LONG).show();
                EngineerTestBase.returnResult(ChargerTestScreenNew.this, true, false);
                break;
            // Reads mChargerCheckCount as the worker left it, which is zero when the voltage loop
            // has run out.
            case MSG_ID_CHARGE_VOLT_LOW:
                mChargerValue.setText(getString(R.string.charge_check) + mChargerCheckCount + "\n"
                        + getString(R.string.Charge_volt_low) + msg.obj);
                Toast.makeText(ChargerTestScreenNew.this, getString(R.string.Charge_volt_low),
                        Toast.LENGTH_LONG).show();
                /* 返回结果 */
                EngineerTestBase.returnResult(ChargerTestScreenNew.this, true, false);
                break;
            // Progress text during the polling loops. msg.obj is the raw "charge_volt:" or
            // "fastchg_state:" string built by the worker.
            case MSG_ID_CHARGE_CHECK:
                mChargerValue.setText(getString(R.string.charge_check) + mChargerCheckCount + "\n"
                        + getString(R.string.fastchg_state) + msg.obj);
                break;
            // msg.obj is either one current sample or the final average in mA. The fast-charge
            // state is always shown as "1" because samples are only taken in that state, or for
            // the normal type.
            case MSG_ID_CURRENT_CHECK:
                mChargerValue.setText(getString(R.string.fastchg_state) + "1" + "\n"
                        + getString(R.string.charge_value) + msg.obj + "mA");
                break;
            case MSG_ID_SAVE_ERROR:
                Toast.makeText(ChargerTestScreenNew.this, "Save file error!", Toast.LENGTH_LONG)
                        .show();
                /* 返回结果 */
                EngineerTestBase.returnResult(ChargerTestScreenNew.this, false, false);
                break;
            // Wakes the screen that waitForChargerToLimit turned off, undoes the status-bar
            // setting made in MSG_ID_SHOW_RESULT_PASS, and only now reports the pass.
            case MSG_ID_CHARGE_FINISH:
                ScreenManagerUtil.wakeup(ChargerTestScreenNew.this);
                ScreenManagerUtil.disableKeyguard(ChargerTestScreenNew.this, false);
                SystemUtil.configStatusBar(ChargerTestScreenNew.this, 0);
                mChargerValue.setVisibility(View.GONE);
                mChargerFinalResult.setBackgroundColor(Color.GREEN);
                /* 返回结果 */
                EngineerTestBase.returnResult(ChargerTestScreenNew.this, false, true);
                break;
            // Posted when chargerTestParaArray[2] and [3] are both zero. The screen closes right
            // after the toast.
            case MSG_ID_FAST_NOT_SUPPORT:
                Toast.makeText(ChargerTestScreenNew.this, getString(R.string.wireless_charge_not_support),
                        Toast.LENGTH_LONG).show();
                finish();
                break;

            default:
                break;
            }
        };
    };

    /**
     * The order matters: the limit is raised to "100" before the test, the optional wait runs only
     * after the result property is set, and "40" is written last. Any exception ends the sequence
     * before the final write, which is why onDestroy writes "40" again.
     */
    class ChargerThread extends Thread {

        @Override
        public void run() {
            try {
                // setBatteryChargeLimit, needChargetoLimit and waitForChargerToLimit all do
                // nothing unless sys.engineermode.authorized is "yes".
                setBatteryChargeLimit("100");
                mCheckFastCharger.chargerTest();
                waitForChargerToLimit();
                setBatteryChargeLimit("40");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Runs the test steps on ChargerThread. It reads the limits in chargerTestParaArray and the
     * node paths BATTERY_VOLT, CHARGING_VOLT, CHARGER_CHECK and CHARGER_CURRENT from
     * ChargerWorker. Index 0 and 1 hold the rated voltage and current, 2 and 3 the battery voltage
     * window, and 4 to 9 the current ranges for normal, fast and bypass charging.
     */
    class CheckFastCharger extends ChargerWorker {
        public CheckFastCharger(Context context) {
            super(context);
        }

        @Override
        protected void chargerTest() throws Exception {
            // Stale result files must be gone first, or a step that fails before saving would show
            // the previous run's numbers.
            deleteTestResult();

            /* 开机时是否支持超快充 */
            AppFeature.sendMessage("executeCmd echo 1 > " + ChargerWorker.getChargeDev(3));
            // With fast charge, the order is fast, then bypass (only if bypassChargerSupport),
            // then normal 5V/2A. Each step runs only if the one before it passed, and the first
            // failure shows that step's own result file. Without fast charge, only the normal step
            // runs.
            fastChargerSupport = isSupportFastCharger();
            LogUtil.d(TAG, "fastChargerSupport = " + fastChargerSupport);
            if (fastChargerSupport) {
                // 先进行超快充测试
                boolean is11V5AtestOK = false;
                boolean testOK = startFastChargerTest();
                if(testOK) {
                    if(bypassChargerSupport == true) {
                        // 然后进行旁路充电测试
                        is11V5AtestOK = start11V5ABypassChargerTest();
                        if(is11V5AtestOK == false) {
                            // In AT mode a bypass failure posts MSG_ID_AT_FINISH before the fail
                            // result. Both go to the same queue, so the screen may close almost as
                            // soon as the result appears.
                            if (isATTest) {
                                mHandler.obtainMessage(MSG_ID_AT_FINISH).sendToTarget();
                            }
                            showfailTestResult(BYPASS_TYPE);
                            return ;
                        }
                    }
                    // 再进行普通充电测试
                    boolean is5V2AtestOK = start5V2AChargerTest();
                    if(is5V2AtestOK) {
                        showAllSuccessTestResult();
                    } else {
                        showfailTestResult(NORMAL_TYPE);
                    }
                } else {
                    showfailTestResult(FAST_CHARGER_TYPE);
                }
            } else {
                // 先进行普通充电测试
                boolean is5V2AtestOK = start5V2AChargerTest();
                if(is5V2AtestOK) {
                    showAllSuccessTestResult();
                } else {
                    showfailTestResult(NORMAL_TYPE);
                }
            }
            // Reached after every path except the early bypass-failure return, which has already
            // posted its own MSG_ID_AT_FINISH.
            if(isATTest) {
                mHandler.obtainMessage(MSG_ID_AT_FINISH).sendToTarget();
            }
        }

        /* 删除上次测试结果 */
        private void deleteTestResult() {
            File fastChargeFile = new File(FAST_CHARGE_RESULT);
            File normalChargeFile = new File(NORMAL_CHARGE_RESULT);
            File bypassChargeFile = new File(BYPASS_CHARGE_RESULT);
            if(fastChargeFile.exists()) {
                fastChargeFile.delete();
            }
            if(normalChargeFile.exists()) {
                normalChargeFile.delete();
            }
            if(bypassChargeFile.exists()) {
                bypassChargeFile.delete();
            }
        }

        /* 开机时是否支持超快充 */
        private boolean isSupportFastCharger() {
            // Any value other than "1" to "5", including an empty or null read, means no fast
            // charge. In that case DECLARED_FAST_CHARGER and bypassChargerSupport keep their
            // previous values.
            String result = AppFeature.readFileByLine(POWER_TYPE);
            LogUtil.d(TAG, "result = " + result);
            if ("1".equals(result) ||
                "2".equals(result) ||
                "3".equals(result) ||
                "4".equals(result) ||
                "5".equals(result)) {
                mFastChargeSupportType = result;

                for(int i = 0; i < DECLARED_FAST_CHARGER.length; i ++ ) { // 获取额定充电电压/电流
                    DECLARED_FAST_CHARGER[i] = chargerTestParaArray[i];
                }
                if (AppFeature.BBK_DOUBLE_BATTERY) {
                    bypassChargerSupport = true;
                }

                return true;
            }
            return false;
        }

        /* 开始超快充测试 */
        private boolean startFastChargerTest() throws Exception {
            // Both battery-window limits being zero means the device has no fast-charge settings.
            // MSG_ID_FAST_NOT_SUPPORT closes the screen instead of reporting a failure.
            if ((chargerTestParaArray[3] == 0) && (chargerTestParaArray[2] == 0)) {
                mHandler.obtainMessage(MSG_ID_FAST_NOT_SUPPORT).sendToTarget();
                return false;
            }
            // The fast step checks battery voltage, charger voltage above 7 V, fast-charge state
            // "1" and then the current. Each check posts its own message and result property
            // before it returns false.
            if(!isBatteryVoltageOK(chargerTestParaArray[3] / 1000, chargerTestParaArray[2] / 1000,
                    FAST_CHARGER_TYPE)) {
                return false;
            }

            if(!isChargeVoltageOK()) {
                return false;
            }

            if(!isFastChargerStateOK()) {
                return false;
            }

            // add cmd,enable fast charger
            boolean fastChargerResult = testFastCharger(FAST_CHARGER_TYPE);
            LogUtil.d(TAG, "fastChargerResult = " + fastChargerResult);
            if(fastChargerResult == false) {
                return false;
            }
            return true;
        }

        /* 开始普通充电测试 */
        private boolean start5V2AChargerTest() throws Exception {
            boolean normalResult = false;
            // Asks the charge_test node to disable fast charge. Any reply other than "ok" fails
            // the step without changing any property, and a four-second wait lets charging settle
            // before measuring.
            String rsp = AppFeature.sendMessage("executeCmd echo disable-fast-charge > " + AppFeature.getCmsDebugDirPath()
                    + "charge_test");
            if (!"ok".equals(rsp)) {
                LogUtil.d(TAG, "switch to 5V2A charger failed, rsp: " + rsp);
                return false;
            } else {
                android.os.SystemClock.sleep(4000);
            }
            // After this step, both the result property and waitForChargerToLimit use the
            // normal-charge property.
            PROP_CHARGE_TEST_RESULT = PROP_NORMAL_CHARGE_RESULT;

            // The upper battery limit is 0.2 V higher than in the fast step, because this step
            // runs after the battery has already been charging.
            if(!isBatteryVoltageOK(chargerTestParaArray[3] / 1000 + 0.2, chargerTestParaArray[2] / 1000,
                    NORMAL_TYPE)) {
                return false;
            }

            normalResult = testFastCharger(NORMAL_TYPE);
            LogUtil.d(TAG, "normalResult = " + normalResult);
            if (normalResult == false) {
                return false;
            }
            return true;
        }

        /* 开始旁路充电测试 */
        private boolean start11V5ABypassChargerTest() throws Exception {
            boolean normalResult = false;

            // Switches to bypass charging through a policy write to the charge_test node, then
            // waits four seconds. The step uses the same raised voltage ceiling and the same
            // normal-charge result property as the 5V/2A step.
            String rsp = AppFeature.sendMessage("write_policy_file:bypass-to-dchg:" + AppFeature.getCmsDebugDirPath()
                    + "charge_test");
            if (!"ok".equals(rsp)) {
                LogUtil.d(TAG, "switch to 5V2A charger failed, rsp: " + rsp);
                return false;
            } else {
                Thread.sleep(4000);
            }
            PROP_CHARGE_TEST_RESULT = PROP_NORMAL_CHARGE_RESULT;

            if(!isBatteryVoltageOK(chargerTestParaArray[3] / 1000 + 0.2, chargerTestParaArray[2] / 1000,
                    BYPASS_TYPE)) {
                return false;
            }

            normalResult = testFastCharger(BYPASS_TYPE);
            LogUtil.d(TAG, "normalResult = " + normalResult);
            if (normalResult == false) {
                return false;
            }
            return true;
        }

        /* 充电失败，显示失败结果 */
        private void showfailTestResult(int type) {
            // Reads only the failing type's file, so the fail screen never shows the report of a
            // step that passed before it.
            String result = readTestResult(type);
            Message msg = mHandler.obtainMessage(MSG_ID_SHOW_RESULT_FAIL);
            msg.obj = result;
            mHandler.sendMessage(msg);
        }

        /* 充电成功，显示成功结果 */
        private void showAllSuccessTestResult() {
            // Joins reports with blank lines in the order fast, bypass, normal. All of these steps
            // passed, because chargerTest reaches here only when none failed.
            LogUtil.d(TAG, "showAllSuccessTestResult");
            String result = "";
            if(fastChargerSupport) {
                result += readTestResult(FAST_CHARGER_TYPE) + "\n\n";
            }
            if(bypassChargerSupport) {
                result += readTestResult(BYPASS_TYPE) + "\n\n";
            }
            result += readTestResult(NORMAL_TYPE);
            Message msg = mHandler.obtainMessage(MSG_ID_SHOW_RESULT_PASS);
            msg.obj = result;
            mHandler.sendMessage(msg);
        }

        /* 读取测试结果 */
        private String readTestResult(int type) {
            // Turns a result file into display text. Each line is keyed by the text before its
            // first ':', and a later line with the same key replaces an earlier one.
            String result = "";
            if(type == FAST_CHARGER_TYPE) {
                result = AppFeature.readFileByMutilLine(FAST_CHARGE_RESULT);
            } else if(type == BYPASS_TYPE) {
                result = AppFeature.readFileByMutilLine(BYPASS_CHARGE_RESULT);
            } else {
                result = AppFeature.readFileByMutilLine(NORMAL_CHARGE_RESULT);
            }
            // Fewer than six lines means the save never finished, so the raw text is returned with
            // a "save result error!" prefix.
            String[] resultArrange = result.split("\n");     //存放结果的数组

            HashMap<String, String> map = new HashMap<>();
            if(resultArrange.length < 6) {
                result = "save result error!\n" + result;
                return result;
            } else {
                // Because of the overwrite rule, the second "charge_current:" line written by
                // reserveTestResult, the one without a range, is the one that gets displayed.
                for (int i = 0; i < resultArrange.length; i++) {
                    if(resultArrange[i].split(":")[0]!=null) {
                        map.put(resultArrange[i].split(":")[0], resultArrange[i]);
                    }
                }
            }

            String showResult = "";
            // The bypass report shows only the type, current and the main and sub bus currents,
            // and returns before the NTC section.
            if(type == BYPASS_TYPE) {
                showResult += (String) map.get("charge_type") + "\n";
                showResult += (String) map.get("charge_current") + "\n";
                showResult += (String) map.get("M_ibus") + "\n";
                showResult += (String) map.get("S_ibus") + "\n";

                showResult = showResult.replace("charge_type:", "");
                showResult = showResult.replace("charge_current:", getString(R.string.dchg_current));
                showResult = showResult.replace("M_ibus:", getString(R.string.main_ibus));
                showResult = showResult.replace("S_ibus:", getString(R.string.sub_ibus));

                return showResult;
            }

            // Battery voltage and cable resistance appear only in the first report of a run: the
            // fast report when fast charge is supported, otherwise the normal report.
            if((fastChargerSupport && type == FAST_CHARGER_TYPE
                    || !fastChargerSupport && type == NORMAL_TYPE)) {
                showResult += (String) map.get("battery_volt") + "\n";
                showResult += (String) map.get("cableR") + "\n\n";
            }

            showResult += (String) map.get("charge_type") + "\n";
            showResult += (String) map.get("charge_current") + "\n";

            // 充电方式为超快充的时候，获取主副充电的电流值
            if(type == FAST_CHARGER_TYPE) {
                showResult += (String) map.get("M_ibus") + "\n";
                showResult += (String) map.get("S_ibus") + "\n";
            }

            // Every key not listed below is treated as an NTC value. The list follows HashMap
            // iteration order, not file order.
            showResult += "NTC:\n";
                // add ntc values.
            Set<String> keySet = map.keySet();
            ArrayList<String> keyItems = new ArrayList<>(keySet);
            // For type "5" fast reports, these two keys are kept out of the NTC list and printed
            // under "ADC:" at the end instead.
            if(mFastChargeSupportType.equals("5") && type == FAST_CHARGER_TYPE) {
                keyItems.remove("Vbattt");
                keyItems.remove("Vbatt");
            }
            try {
                keyItems.remove("charge_type");
                keyItems.remove("charge_current");
                keyItems.remove("M_ibus");
                keyItems.remove("S_ibus");
                keyItems.remove("battery_volt");
                keyItems.remove("cableR");
                // Entries containing "NULL" are skipped, and the rest are cut before '['. For
                // example, "ntc1:25[0,60]" becomes "ntc1:25". An entry with no '[' throws, and the
                // catch ends the NTC list at that point.
                for (int i = 0; i < keyItems.size(); i++) {
                    if(!map.get(keyItems.get(i)).contains("NULL")) {
                        showResult += map.get(keyItems.get(i)).substring(0, map.get(keyItems.get(i)).indexOf("[")) + "\n";
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Labels are replaced only after all lines are joined, so every "key:" prefix in the
            // text gets the localized label.
            showResult = showResult.replace("charge_type:", "");
            showResult = showResult.replace("charge_current:", getString(R.string.dchg_current));
            showResult = showResult.replace("battery_volt:", getString(R.string.battery_volt));
            showResult = showResult.replace("cableR:", getString(R.string.cable_resistance));
            showResult = showResult.replace("M_ibus:", getString(R.string.main_ibus));
            showResult = showResult.replace("S_ibus:", getString(R.string.sub_ibus));
            if(mFastChargeSupportType.equals("5") && type == FAST_CHARGER_TYPE) {
                showResult += "\nADC:\n";
                showResult += (String) map.get("Vbattt") + "\n";
                showResult += (String) map.get("Vbatt") + "\n";
            }
            return showResult;
        }

        /* 保存测试结果到文件中 */
        private boolean reserveTestResult(int current, int type) {
            // Builds the file that readTestResult parses. It holds the type line, the battery
            // voltage saved by isBatteryVoltageOK, and the average current with its allowed range,
            // then a bare current line, then the charge_test node contents.
            String result = "";
            if(type == FAST_CHARGER_TYPE) {
                result = "charge_type:" + DECLARED_FAST_CHARGER[0]
                        + "V/" + DECLARED_FAST_CHARGER[1] + "A\n";
                result += "battery_volt:" + fastChargeBatteryVolt + "\n";
                result += "charge_current:" + current + "[" + chargerTestParaArray[6]
                        + "," + chargerTestParaArray[7] + "]\n";
            } else if(type == BYPASS_TYPE) {
                result = "charge_type:11V/5A\n";
                result += "battery_volt:" + byPassChargeBatteryVolt + "\n";
                result += "charge_current:" + current + "[" + chargerTestParaArray[8]
                        + "," + chargerTestParaArray[9] + "]\n";
            } else {
                result = "charge_type:5V/2A\n";
                result += "battery_volt:" + normalChargeBatteryVolt + "\n";
                result += "charge_current:" + current + "[" + chargerTestParaArray[4] + "," + chargerTestParaArray[5] + "]\n";
            }

            result += "charge_current:" + current + "\n";
            String charge_test = AppFeature.readFileByMutilLine(AppFeature.getCmsDebugDirPath() + "charge_test");
            // The charge_test node returns comma-joined entries. Splitting after each "]," or
            // "NULL," puts one entry per line so readTestResult can key them.
            charge_test = charge_test.replace("],", "]\n");     // 分隔每个温控数值
            charge_test = charge_test.replace("NULL,", "NULL\n");     // 分隔配置不存在的数值
            result += charge_test;

            LogUtil.d(TAG, "reserveTestResult, result: " + result);
            return saveChargeResultToFile(result, type);
        }

        /* 检测电池电压是否正常 */
        private boolean isBatteryVoltageOK(double maxVolt, double minVolt, int type) {
            // The reading is converted to volts. Values above 1,000,000 are treated as microvolts
            // and others as millivolts, so 4350000 and 4350 both become 4.35. A non-numeric read
            // throws out of chargerTest.
            float battery_volt = Integer.parseInt(AppFeature.readFileByLine(BATTERY_VOLT));
            LogUtil.d(TAG, "battery_volt:" + battery_volt);
            if(battery_volt > 1000000) {  // 读数可能为微伏
                battery_volt = (float)(battery_volt / 1000000);
            } else {
                battery_volt = (float)(battery_volt / 1000);
            }
            // The window is half-open: a voltage equal to maxVolt fails as too high, while one
            // equal to minVolt passes. Either failure writes "-2,0".
            if (battery_volt >= maxVolt) {               /* 判断电池电压是否超过上限 */
                SystemUtil.setSystemProperty(PROP_CHARGE_TEST_RESULT, "-2,0");
                mHandler.obtainMessage(MSG_ID_BATTERY_VOLT_HIGH).sendToTarget();
                return false;
            } else if (battery_volt < minVolt) {
                SystemUtil.setSystemProperty(PROP_CHARGE_TEST_RESULT, "-2,0");
                mHandler.obtainMessage(MSG_ID_BATTERY_VOLT_LOW).sendToTarget();
                return false;
            }
            // Stored per type so that reserveTestResult can print the voltage measured right
            // before that type's current test.
            if(type == FAST_CHARGER_TYPE) {
                fastChargeBatteryVolt = battery_volt;
            } else if(type == BYPASS_TYPE) {
                byPassChargeBatteryVolt = battery_volt;
            } else {
                normalChargeBatteryVolt = battery_volt;
            }
            return true;
        }

        /* 检测充电器电压是否正常 */
        private boolean isChargeVoltageOK() throws Exception {
            // Takes up to ten readings one second apart and stops at the first one above 7 V. A
            // count of zero after the loop means no reading ever passed, which writes "-3,0".
            mChargerCheckCount = GET_SAMPLE_TIMES;
            while (mChargerCheckCount > 0) {
                float charge_volt = Integer.parseInt(AppFeature.readFileByLine(CHARGING_VOLT));
                LogUtil.d(TAG, "charge_volt:" + charge_volt);
                // Converts the reading to volts in up to two divisions: 9000000 becomes 9000 and
                // then 9.0, 9000 becomes 9.0, and 9 stays 9.
                if(charge_volt > 1000000) {
                    charge_volt = (float)(charge_volt / 1000);
                }
                if(charge_volt > 1000) { // 部分出货平台会通过此节点读出毫伏数据
                    charge_volt = (float)(charge_volt / 1000);
                }
                if(charge_volt > 7.0) { // 如果充电电压正常
                    break;
                }

                mHandler.obtainMessage(MSG_ID_CHARGE_CHECK, "charge_volt:" + charge_volt)
                        .sendToTarget();

                mChargerCheckCount--;
                SystemClock.sleep(1000);
            }

            if (mChargerCheckCount <= 0) { // 10次循环结束，如果充电器电压检测失败
                SystemUtil.setSystemProperty(PROP_CHARGE_TEST_RESULT, "-3,0");
                mHandler.obtainMessage(MSG_ID_CHARGE_VOLT_LOW).sendToTarget();
                return false;
            }
            return true;
        }

        /* 检测超快充状态是否正常 */
        private boolean isFastChargerStateOK() throws Exception {
            // Polls CHARGER_CHECK up to ten times for "1". Every reading is shown on screen, and
            // running out writes "-4,0" and posts MSG_ID_FAIL.
            mChargerCheckCount = GET_SAMPLE_TIMES;

            while (mChargerCheckCount > 0) {
                String charge_check = AppFeature.readFileByLine(CHARGER_CHECK);

                mHandler.obtainMessage(MSG_ID_CHARGE_CHECK, "fastchg_state:" + charge_check)
                        .sendToTarget();

                if (charge_check.equals("1")) { // 如果超快充状态正常
                    break;
                }
                mChargerCheckCount--;
                SystemClock.sleep(1000);
            }

            if (mChargerCheckCount <= 0) { // 10次循环结束，如果state非1，则检测充电器是否为超快充充电器不正常
                SystemUtil.setSystemProperty(PROP_CHARGE_TEST_RESULT, "-4,0");
                mHandler.obtainMessage(MSG_ID_FAIL).sendToTarget();
                return false;
            }
            return true;
        }

        /* 检测充电电流是否正常 */
        private boolean testFastCharger(int type) throws Exception {
            // Measures the current for one charge type with the backlight off, after a ten-second
            // settle, then judges the integer average against that type's range.
            LogUtil.d(TAG, "enable fast charge immediately, type: " + type);
            mFactoryModeState = true;
            SystemUtil.isServiceWork("com.cymerio.engineermode.wifi.AtcidSocketService",
                    ChargerTestScreenNew.this); // 判断服务是否正常运行
            // Brightness is set back on after sampling, and also in onDestroy if the screen closes
            // while it is off.
            setBrightnessOff(); // 背光亮度设置为关闭
            SystemClock.sleep(10000);
            mChargerCheckCount = GET_SAMPLE_TIMES;
            mChargerCurrentCount = 0;
            mChargerCurrentTotal = 0;

            while (mChargerCheckCount > 0) {
                String charge_check = AppFeature.readFileByLine(CHARGER_CHECK);

                // For the normal type (0), current is sampled whatever the fast-charge state. Fast
                // and bypass sampling count only readings taken while the state is "1".
                if (!"1".equals(charge_check) && type != 0) {
                    mHandler.obtainMessage(MSG_ID_CHARGE_CHECK, "fastchg_state:" + charge_check)
                            .sendToTarget();
                } else {
                    String charge_current = AppFeature.readFileByLine(CHARGER_CURRENT);
                    int charge_current_int = Math.abs(Integer.parseInt(charge_current));

                    mHandler.obtainMessage(MSG_ID_CURRENT_CHECK, Integer.valueOf(charge_current_int))
                            .sendToTarget();

                    mChargerCurrentTotal += charge_current_int;
                    mChargerCurrentCount++;
                }

                mChargerCheckCount--;
                SystemClock.sleep(1000);
            }
            LogUtil.d(TAG, "mChargerCurrentCount:" + mChargerCurrentCount
                    + ", mChargerCurrentTotal:" + mChargerCurrentTotal);
            setBrightnessOn(); // 恢复背光亮度

            int current_average = 0;
            if (mChargerCurrentCount > 0) {
                // Integer average of the counted samples. For example, 4510+4490+4500 gives
                // 13500/3 = 4500. If no samples were counted, the average stays 0 and the method
                // falls through to "2,0".
                current_average = Math.abs(mChargerCurrentTotal / mChargerCurrentCount);
                // The "save_NTC_value" request is sent before reserveTestResult reads the
                // charge_test node.
                AppFeature.sendMessage("save_NTC_value");
                if (!reserveTestResult(current_average, type)) {
                    setSystemProperty(PROP_CHARGE_TEST_RESULT, "-1," + current_average);
                    mHandler.obtainMessage(MSG_ID_SAVE_ERROR, Integer.valueOf(current_average))
                            .sendToTarget();
                    return false;
                }
                mHandler.obtainMessage(MSG_ID_CURRENT_CHECK, Integer.valueOf(current_average)).sendToTarget();

                SystemClock.sleep(2000);
                // With persist.vivo.single_fast_charge set to "1", any average of at least 1800 mA
                // passes without the range check.
                String single = SystemUtil.getSystemProperty("persist.vivo.single_fast_charge", "0");
                LogUtil.d(TAG, "single_fast_charge:" + single);
                if("1".equals(single) && current_average >= 1800) {
                    setSystemProperty(PROP_CHARGE_TEST_RESULT, "1," + current_average);
                    return true;
                }

                LogUtil.d(TAG, "range: " + Arrays.toString(chargerTestParaArray));
                double rangeMin;
                double rangeMax;
                // Range indices are 6/7 for fast, 8/9 for bypass and 4/5 for normal. A zero bound
                // always fails, and the range is inclusive: with a range of [4000,6000], 4500
                // passes and writes "1,4500".
                if (FAST_CHARGER_TYPE == type) { // 超快充
                    rangeMin = chargerTestParaArray[6];
                    rangeMax = chargerTestParaArray[7];
                } else if (BYPASS_TYPE == type) {
                    rangeMin = chargerTestParaArray[8];
                    rangeMax = chargerTestParaArray[9];
                } else { // 普通充电
                    rangeMin = chargerTestParaArray[4];
                    rangeMax = chargerTestParaArray[5];
                }
                LogUtil.d(TAG, "CHANGING_RANGE:[" + rangeMin + "," + rangeMax
                        + "] type:" + type);
                if ((rangeMin != 0) && (rangeMax != 0)
                        && ((current_average >= rangeMin && current_average <= rangeMax)
                        || (current_average >= -rangeMax && current_average <= -rangeMin))) { // 判断电流是否正常
                    setSystemProperty(PROP_CHARGE_TEST_RESULT, "1," + current_average);
                    return true;
                }
            }
            // Result code 2 means the current was measured but was out of range or never sampled.
            // The average is kept after the comma, for example "2,3200".
            SystemUtil.setSystemProperty(PROP_CHARGE_TEST_RESULT, "2," + current_average);
            mHandler.obtainMessage(MSG_ID_FAIL).sendToTarget();
            return false;
        }
    }
}
