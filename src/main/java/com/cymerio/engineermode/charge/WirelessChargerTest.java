/*
 * Runs a factory wireless-charging test on a background thread. The thread runs a fast-charge
 * stage when the hardware reports one, then a 5V/2A stage, or only the 5V/2A stage otherwise. Each
 * stage checks battery voltage and samples charge current. It writes a status pair to a system
 * property and a key:value report to a file under /cache/recovery. The worker posts progress and
 * verdicts to mHandler on the UI thread. When the worker finishes, it reads the report files back
 * and shows them on a red or green panel. A USB-state receiver marks the run as interrupted if a
 * cable is plugged in.
 */
package com.cymerio.engineermode.charge;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.cymerio.engineermode.utils.SystemUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;

public class WirelessChargerTest extends Activity {
    private static final String TAG = "WirelessChargerTest";
    /**
     * Report files, one per stage, written by saveChargeResultToFile and parsed back by
     * readTestResult; both are deleted at the start of each run.
     */
    private static final String NORMAL_CHARGE_RESULT = "/cache/recovery/last_ChargeResult_wirelessNormalCharge";
    private static final String FAST_CHARGE_RESULT = "/cache/recovery/last_ChargeResult_wirelessFastCharge";
    private static final String POWER_TYPE = ChargerWorker.getChargeDev(8);
    /**
     * Declared fast-charge volts and amps, copied from chargerTestParaArray[0] and [1] once fast
     * charging is detected, and printed in the report as "V/A", for example 9.0V/2.0A. Being
     * static, the values persist across instances of this activity.
     */
    private static final double[] DECLARED_FAST_CHARGER = new double[2];
    /**
     * Message ids handled by mHandler; the worker thread posts them so that all view and toast
     * work happens on the UI thread.
     */
    private static final int MSG_ID_CHARGE_CHECK = 1;
    private static final int MSG_ID_CURRENT_CHECK = 2;
    private static final int MSG_ID_FAIL = 3;
    private static final int MSG_ID_DONE = 4;
    private static final int MSG_ID_BATTERY_VOLT_HIGH = 5;
    private static final int MSG_ID_BATTERY_VOLT_LOW = 6;
    private static final int MSG_ID_CHARGE_VOLT_LOW = 7;
    private static final int MSG_ID_SAVE_ERROR = 8;
    private static final int MSG_ID_FAST_CHARGE_DONE = 9;
    private static final int MSG_ID_FAST_NOT_SUPPORT = 10;
    private static final int MSG_ID_USB_CONNECTED = 11;
    private static final int NORMAL_TYPE = 0;
    private static final int FAST_CHARGER_TYPE = 1;
    /**
     * Number of one-second polls used by the charge-voltage, charger-state and current sampling
     * loops.
     */
    private static final int GET_SAMPLE_TIMES = 10;
    TextView mChargerCheck = null;
    TextView mChargerValue = null;
    TextView mChargerFinalResult = null;
    TextView mCloseWirelessChargeTv = null;
    /**
     * Remaining polls of whichever loop is running. The worker thread writes it and the
     * MSG_ID_CHARGE_CHECK branch reads it to show the countdown.
     */
    private int mChargerCheckCount = GET_SAMPLE_TIMES;
    private int mChargerCurrentTotal = 0;
    private int mChargerCurrentCount = 0;
    /**
     * Worker that carries out the whole test; it is created in onCreate and run by mCheckThread.
     */
    private CheckFastCharger  mCheckFastCharger = null;
    private Thread mCheckThread = null;

    /**
     * Raw fast-charger type string read from POWER_TYPE; "5" adds ADC lines to the fast report.
     */
    private String mFastChargeSupportType = "0";
    private boolean fastChargerSupport;
    private float fastChargeBatteryVolt;
    private float normalChargeBatteryVolt;

    /**
     * Set by the USB-state receiver; checked each time a current sample is shown so a wired
     * connection during the test marks it as interrupted.
     */
    private boolean isUsbConnected = false;
    private final String ACTION_USB_STATE = "android.hardware.usb.action.USB_STATE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.charger_test);
        mChargerCheck = (TextView) this.findViewById(R.id.charge_check);
        mChargerValue = (TextView) this.findViewById(R.id.charge_value);
        mChargerFinalResult = (TextView) this.findViewById(R.id.charge_result);
        mCloseWirelessChargeTv = (TextView) this.findViewById(R.id.usb_in);
        // Only the value line is shown while the test runs; the final-result panel is revealed by
        // the show* methods when the worker ends.
        mChargerCheck.setVisibility(View.GONE);
        mChargerValue.setVisibility(View.VISIBLE);
        mCheckFastCharger = new CheckFastCharger(this, 11);
        mCheckThread = new Thread(mCheckRunnable);
        // The test blocks on sleeps of up to several seconds, so it runs off the UI thread and
        // reports back only through mHandler and runOnUiThread.
        mCheckThread.start();
        // A not-passed result is reported up front, before any stage has run; a later passing
        // 5V/2A stage reports again through MSG_ID_DONE.
        EngineerTestBase.returnResult(this, false, false);
        IntentFilter filter = new IntentFilter(ACTION_USB_STATE);
        registerReceiver(mUSBStateReceiver, filter);
    }

    Runnable mCheckRunnable = new Runnable() {
        @Override
        public void run() {
            mCheckFastCharger.chargerTest();
        }
    };

    /**
     * Created during field initialisation on the thread that builds the activity, so its messages
     * are processed on the UI thread that owns the views.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            LogUtil.d(TAG, "msg.what:" + msg.what);
            switch (msg.what) {
                case MSG_ID_CHARGE_CHECK:
                    // Shows the remaining poll count together with whatever value the worker
                    // attached, either a charge voltage or the raw charger-state string.
                    mChargerValue.setText(getString(R.string.charge_check)
                            + mChargerCheckCount + "\n" + getString(R.string.fastchg_state)
                            + msg.obj);
                    break;
                case MSG_ID_CURRENT_CHECK:
                    mChargerValue.setText(getString(R.string.fastchg_state) + "1\n"
                                + getString(R.string.charge_value) + msg.obj + "mA");
                    // A current sample arriving while USB is reported connected means the reading
                    // may not be pure wireless charging, so the run is reported as failed.
                    if (isUsbConnected) {
                        Toast.makeText(WirelessChargerTest.this, getString(R.string.wireless_charge_interrupted),
                                   Toast.LENGTH_LONG).show();
                        EngineerTestBase.returnResult(WirelessChargerTest.this, false, false);
                    }
                    break;
                case MSG_ID_FAIL:
                    Toast.makeText(WirelessChargerTest.this, getString(R.string.charge_error),
                            Toast.LENGTH_LONG).show();
                    EngineerTestBase.returnResult(WirelessChargerTest.this, false, false);
                    break;
                case MSG_ID_DONE:
                    // Only the 5V/2A stage posts MSG_ID_DONE, and it is always the last stage, so
                    // this marks the whole test as finished and passed.
                    SystemUtil.setSystemProperty("persist.sys.wirelsee_charge.test_finish", "1");
                    EngineerTestBase.returnResult(WirelessChargerTest.this, false, true);
                    break;
                case MSG_ID_BATTERY_VOLT_HIGH:
                    Toast.makeText(WirelessChargerTest.this,
                            getString(R.string.battery_volt_high), Toast.LENGTH_LONG).show();
                    // Unlike the other failure branches, this one passes an int rather than a
                    // boolean to returnResult.
                    EngineerTestBase.returnResult(WirelessChargerTest.this, true, 3);
                    break;
                case MSG_ID_BATTERY_VOLT_LOW:
                    Toast.makeText(WirelessChargerTest.this,
                            getString(R.string.battery_volt_low), Toast.LENGTH_LONG).show();
                    EngineerTestBase.returnResult(WirelessChargerTest.this, true, false);
                    break;
                case MSG_ID_CHARGE_VOLT_LOW:
                    Toast.makeText(WirelessChargerTest.this, getString(R.string.Charge_volt_low),
                            Toast.LENGTH_LONG).show();
                    EngineerTestBase.returnResult(WirelessChargerTest.this, true, false);
                    break;
                case MSG_ID_SAVE_ERROR:
                    Toast.makeText(WirelessChargerTest.this, "Save file error!",
                            Toast.LENGTH_LONG).show();
                    EngineerTestBase.returnResult(WirelessChargerTest.this, false, false);
                    break;
                case MSG_ID_FAST_CHARGE_DONE:
                    // A passed fast-charge stage needs no UI action; the run goes straight on to
                    // the 5V/2A stage.
                    break;
                case MSG_ID_FAST_NOT_SUPPORT:
                    Toast.makeText(WirelessChargerTest.this, getString(R.string.wireless_charge_not_support),
                                Toast.LENGTH_LONG).show();
                    // Posted when both battery-voltage bounds in the parameter array are zero; the
                    // activity closes without showing a result panel.
                    WirelessChargerTest.this.finish();
                    break;
                case MSG_ID_USB_CONNECTED:
                    mCloseWirelessChargeTv.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Writes one stage's report, replacing any previous file content. It returns false on any
     * exception, such as an unwritable path, and testFastCharger turns that into a save-error
     * failure. The stream is closed in every case.
     */
    private boolean saveChargeResultToFile(String str, int chargeType) {
        boolean result = true;
        FileOutputStream fos = null;

        try {
            LogUtil.d(TAG, "saveChargeResultToFile");
            String mFile = null;
            if(chargeType == FAST_CHARGER_TYPE)
                mFile = FAST_CHARGE_RESULT;
            else
                mFile = NORMAL_CHARGE_RESULT;
            fos = new FileOutputStream(mFile);

            fos.write(str.getBytes());
            fos.flush();
        } catch (Exception e) {
            result = false;
            LogUtil.d(TAG, "saveChargeResultToFile Exception:" + e.getMessage());
        } finally {
            AppFeature.closeQuietly(fos);
        }

        LogUtil.d(TAG, "saveChargeResultToFile: " + result);
        return result;
    }

    class CheckFastCharger extends ChargerWorker {
        public CheckFastCharger(Context context, int msgID) {
            super(context, msgID);
        }

        @Override
        protected void chargerTest() {
            // Removes reports from an earlier run so the results shown can only come from this
            // run's saves.
            deleteTestResult();

            // Writes 2 to a charger device node before the detection read. The node's meaning is
            // defined in ChargerWorker.
            AppFeature.sendMessage("executeCmd echo 2 > " + ChargerWorker.getChargeDev(3));
            fastChargerSupport = isSupportFastCharger();
            LogUtil.d(TAG, "fastChargerSupport = " + fastChargerSupport);
            if (fastChargerSupport) {
                boolean result = startFastChargerTest();
                if (result) {
                    boolean normalResult = start5V2AChargerTest();
                    if (normalResult)
                        showAllSuccessTestResult();
                    else
                        showfailTestResult(NORMAL_TYPE);
                } else {
                    showfailTestResult(FAST_CHARGER_TYPE);
                }
            } else {
                boolean normalResult = start5V2AChargerTest();
                if (normalResult)
                    showAllSuccessTestResult();
                else
                    showfailTestResult(NORMAL_TYPE);
            }
        }

        private void deleteTestResult(){
            File fastFile = new File(FAST_CHARGE_RESULT);
            File normalFile = new File(NORMAL_CHARGE_RESULT);
            if(fastFile.exists()){
                fastFile.delete();
            }
            if(normalFile.exists()){
                normalFile.delete();
            }
        }

        /**
         * Fast charging counts as supported only when the POWER_TYPE node reads exactly "1" to
         * "5". Any other text, including an empty string, selects the 5V/2A-only path. On success
         * it records the type and copies the declared volts and amps used by reserveTestResult.
         */
        private boolean isSupportFastCharger() {
            boolean fastChargerSupport = true;
            String fastChargerType = AppFeature.readFileByLine(POWER_TYPE);
            LogUtil.d(TAG, "result = " + fastChargerType);
            if("1".equals(fastChargerType) || "2".equals(fastChargerType) || "3".equals(fastChargerType)
                       || "4".equals(fastChargerType) || "5".equals(fastChargerType)){
                fastChargerSupport = true;
                mFastChargeSupportType = fastChargerType;
                for(int i = 0; i < DECLARED_FAST_CHARGER.length; i++){
                    DECLARED_FAST_CHARGER[i] = ChargerWorker.chargerTestParaArray[i];
                }
            }else{
                fastChargerSupport = false;
            }
            return fastChargerSupport;
        }

        private boolean startFastChargerTest(){
            // Indices 3 and 2 hold the battery high and low limits in thousandths of a volt. Both
            // being zero is taken as "no wireless fast-charge parameters".
            if (chargerTestParaArray[3] == 0 && chargerTestParaArray[2] == 0) {
                mHandler.obtainMessage(MSG_ID_FAST_NOT_SUPPORT).sendToTarget();
                return false;
            }

            // For example, [3]=4400 and [2]=3600 give an accepted battery range of 3.6 V up to,
            // but not including, 4.4 V.
            if (!isBatteryVoltageOK(chargerTestParaArray[3] / 1000.0,chargerTestParaArray[2] / 1000.0, FAST_CHARGER_TYPE))
                return false;

            // The three gate checks run in order and each one stops the stage on failure. Each
            // failing check has already posted its own message and property, so this method only
            // returns false.
            if (!isChargeVoltageOK())
                return false;

            if (!isFastChargerStateOK())
                return false;

            boolean fastChargerResult = testFastCharger(1);
            LogUtil.d(TAG, "fastChargerResult = " + fastChargerResult);
            if (!fastChargerResult)
                return false;
            else
                return true;

        }

        /**
         * Switches the charger to 5V/2A by writing to the debug charge_test node. It then
         * re-checks battery voltage and samples current with the normal-type limits. It skips the
         * charge-voltage and charger-state checks used by the fast stage.
         */
        private boolean start5V2AChargerTest(){
            String rsp = AppFeature.sendMessage("executeCmd echo disable-fast-charge > "
                            + AppFeature.getCmsDebugDirPath() + "charge_test");
            // If the switch command is not acknowledged with "ok", the stage fails without posting
            // a message or setting a property; only the red panel reports it.
            if(!"ok".equals(rsp)){
                LogUtil.d(TAG, "switch to 5V2A charger failed, rsp: " + rsp);
                return false;
            }
            // Gives the charger time to change mode before any reading is taken.
            SystemClock.sleep(2000);
            // From here on, every property write in this worker targets the normal-stage result
            // property instead of the fast-stage one.
            PROP_CHARGE_TEST_RESULT = PROP_NORMAL_CHARGE_RESULT;
            if (!isBatteryVoltageOK(chargerTestParaArray[3] / 1000.0,chargerTestParaArray[2] / 1000.0, NORMAL_TYPE)){
                return false;
            }
            boolean normalResult = testFastCharger(NORMAL_TYPE);
            LogUtil.d(TAG, "normalResult = " + normalResult);
            if(!normalResult)
                return false;
            else
                return true;
        }

        private void showfailTestResult(int chargeType){
            // The report is read on the worker thread and captured by the UI runnable; a stage
            // that never saved shows whatever the empty or missing file yields.
            String result = readTestResult(chargeType);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mChargerValue.setVisibility(View.GONE);
                    mChargerCheck.setVisibility(View.GONE);
                    mChargerFinalResult.setVisibility(View.VISIBLE);
                    mChargerFinalResult.setBackgroundColor(Color.RED);
                    mChargerFinalResult.setText("\n" + getString(R.string.fail) + "!!\n");
                    mChargerFinalResult.append("\n" + result);
                }
            });
        }

        private void showAllSuccessTestResult(){
            LogUtil.d(TAG, "showAllSuccessTestResult");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mChargerValue.setVisibility(View.GONE);
                    mChargerCheck.setVisibility(View.GONE);
                    mChargerFinalResult.setVisibility(View.VISIBLE);
                    mChargerFinalResult.setBackgroundColor(Color.GREEN);
                    // When fast charging is not supported, setText is never called, so the normal
                    // report is appended to the panel's existing text.
                    if (fastChargerSupport) {
                        String fast_result = readTestResult(FAST_CHARGER_TYPE);
                        mChargerFinalResult.setText(fast_result + "\n\n");
                    }
                    String normal_result = readTestResult(NORMAL_TYPE);
                    mChargerFinalResult.append(normal_result);
                }
            });
        }

        /**
         * Parses a report into a map from the text before the first ':' to the whole line; a
         * repeated key keeps its last line. It then rebuilds a display string in a fixed order.
         * Any key not present prints as "null" through string concatenation.
         */
        private String readTestResult(int chargeType){
            String result = "";
            if(chargeType == FAST_CHARGER_TYPE){
                result = AppFeature.readFileByMutilLine(FAST_CHARGE_RESULT);
            }else{
                result = AppFeature.readFileByMutilLine(NORMAL_CHARGE_RESULT);
            }
            String[] resultArrange = result.split("\n");
            HashMap<String, String> map = new HashMap<String, String>();
            for(int i = 0; i < resultArrange.length; i++){
                if(resultArrange[i].split(":")[0] == null)
                    continue;
                map.put(resultArrange[i].split(":")[0], resultArrange[i]);
            }
            result = "";
            // Battery voltage and cable resistance are printed only for the first stage run, fast
            // if supported and normal otherwise.
            if((fastChargerSupport && chargeType == FAST_CHARGER_TYPE)
                        || (!fastChargerSupport && chargeType == NORMAL_TYPE)){
                result += map.get("battery_volt") + "\n";
                result += map.get("cableR") + "\n\n";
            }
            result += map.get("charge_type") + "\n";
            result += map.get("charge_current") + "\n";
            if(chargeType == FAST_CHARGER_TYPE){
                result += (map.get("M_ibus") + "\n");
                result += (map.get("S_ibus") + "\n");
            }
            result += "NTC:\n";
            // NTC lines come out in HashMap key order, which is not fixed. Entries containing
            // "NULL" are skipped. Each kept line is cut before its first '[', so every such line
            // is expected to contain one.
            Set<String> set = map.keySet();
            ArrayList<String> list = new ArrayList<String>(set);
            for(int i = 0; i < list.size();i++){
                if(list.get(i).contains("NTC") && !map.get(list.get(i)).contains("NULL"))
                    result += (map.get(list.get(i)).substring(0, map.get(list.get(i)).indexOf("[")) + "\n");
            }
            // The label replacements apply only to text built so far. The ADC lines added below
            // keep their raw Vbattt and Vbatt keys.
            result = result.replace("charge_type:", "");
            result = result.replace("charge_current:", getString(R.string.dchg_current));
            result = result.replace("battery_volt:", getString(R.string.battery_volt));
            result = result.replace("cableR:", getString(R.string.cable_resistance));
            result = result.replace("M_ibus:", getString(R.string.main_ibus));
            result = result.replace("S_ibus:", getString(R.string.sub_ibus));
            if(mFastChargeSupportType.equals("5") && chargeType == FAST_CHARGER_TYPE){
                result += "\nADC:\n";
                result += (map.get("Vbattt") + "\n");
                result += (map.get("Vbatt") + "\n");
            }
            return result;
        }

        /**
         * Builds the report that readTestResult parses: charge_type, battery_volt and
         * charge_current lines, followed by the debug charge_test dump. It returns the save
         * result.
         */
        private boolean reserveTestResult(int currentResult, int chargeType){
            String result = "";
            if (chargeType == FAST_CHARGER_TYPE) {
                result += "charge_type:" + DECLARED_FAST_CHARGER[0] + "V/"
                                + DECLARED_FAST_CHARGER[1] + "A\n";
                result += "battery_volt:" + fastChargeBatteryVolt + "\n";
            }else{
                result += "charge_type:5V/2A\n";
                result += "battery_volt:" + normalChargeBatteryVolt + "\n";
            }
            result += "charge_current:" + currentResult + "\n";
            String charge_test = AppFeature.readFileByMutilLine(AppFeature.getCmsDebugDirPath() +
                            "charge_test");
            // The dump is a comma-separated list. Breaking it after each "]," and "NULL," puts one
            // entry per line so the key:value parse can pick out NTC and current entries.
            charge_test = charge_test.replace("],", "]\n");
            charge_test = charge_test.replace("NULL,", "NULL\n");
            result += charge_test;
            LogUtil.d(TAG, "reserveTestResult, result: " + result);
            return saveChargeResultToFile(result, chargeType);
        }

        /**
         * Reads the battery voltage and normalises it to volts. Values above 1,000,000 are treated
         * as microvolts and the rest as millivolts, so 3,950,000 and 3950 both become 3.95. A
         * value at or above voltage_high fails as too high, and one below voltage_low fails as too
         * low. Both failures write "-2,0". The value must parse as an int.
         */
        private boolean isBatteryVoltageOK(double voltage_high, double voltage_low, int type) {
            String result = "";

            result = AppFeature.readFileByLine(BATTERY_VOLT);
            float batteryVolt = Integer.parseInt(result);
            LogUtil.d(TAG, "battery_volt:" + batteryVolt);
            if(batteryVolt > 1000000){
                batteryVolt = batteryVolt / 1000000;
            }else{
                batteryVolt = batteryVolt / 1000;
            }
            if (batteryVolt >= voltage_high) {
                SystemUtil.setSystemProperty(PROP_CHARGE_TEST_RESULT,"-2,0");
                mHandler.obtainMessage(MSG_ID_BATTERY_VOLT_HIGH).sendToTarget();
                return false;
            } else if (batteryVolt < voltage_low) {
                SystemUtil.setSystemProperty(PROP_CHARGE_TEST_RESULT,"-2,0");
                mHandler.obtainMessage(MSG_ID_BATTERY_VOLT_LOW).sendToTarget();
                return false;
            }else{
                // The accepted voltage is kept per stage so reserveTestResult can print it in that
                // stage's report.
                if(type == FAST_CHARGER_TYPE)
                    fastChargeBatteryVolt = batteryVolt;
                else
                    normalChargeBatteryVolt = batteryVolt;
            }
            return true;
        }

        /**
         * Polls the charging input up to ten times, one second apart, and passes as soon as it
         * exceeds 7.0 V. Success is judged from the count left over, so a pass on the tenth poll
         * still leaves the count at 1.
         */
        private boolean isChargeVoltageOK() {
            mChargerCheckCount = GET_SAMPLE_TIMES;
            while (mChargerCheckCount > 0) {
                String result = "";
                result = AppFeature.readFileByLine(CHARGING_VOLT);
                float chargeVolt = Integer.parseInt(result);
                LogUtil.d(TAG, "charge_volt:" + chargeVolt);
                // Two-step scaling to volts: 9,000,000 becomes 9000 and then 9.0, while 9000
                // becomes 9.0. A reading of 5000 becomes 5.0 and fails the 7.0 V test.
                if(chargeVolt > 1000000){
                    chargeVolt = chargeVolt / 1000;
                }
                if(chargeVolt > 1000){
                    chargeVolt = chargeVolt / 1000;
                }
                if (chargeVolt > 7.0) {

                    break;
                }

                mHandler.obtainMessage(MSG_ID_CHARGE_CHECK, chargeVolt + " ").sendToTarget();
                mChargerCheckCount--;
                SystemClock.sleep(1000);
            }

            if (mChargerCheckCount <= 0) {
                // All ten polls stayed at or below 7.0 V; "-3,0" marks a low charging input.
                SystemUtil.setSystemProperty(PROP_CHARGE_TEST_RESULT, "-3,0");
                mHandler.obtainMessage(MSG_ID_CHARGE_VOLT_LOW).sendToTarget();
                return false;
            }
            return true;
        }

        /**
         * Polls the charger-check node up to ten times, one second apart, and needs it to read
         * exactly "1"; each reading is shown as it is taken.
         */
        private boolean isFastChargerStateOK() {
            mChargerCheckCount = GET_SAMPLE_TIMES;
            while (mChargerCheckCount > 0) {
                String result = "";
                result = AppFeature.readFileByLine(CHARGER_CHECK);
                mHandler.obtainMessage(MSG_ID_CHARGE_CHECK, result).sendToTarget();
                if (result.equals("1")) {
                    break;
                }

                mChargerCheckCount--;
                SystemClock.sleep(1000);
            }

            if (mChargerCheckCount <= 0) {
                // The charger never reported the fast state; "-4,0" marks this failure.
                SystemUtil.setSystemProperty(PROP_CHARGE_TEST_RESULT,"-4,0");
                mHandler.obtainMessage(MSG_ID_FAIL).sendToTarget();
                return false;
            }
            return true;

        }

        /**
         * The parameter is the stage type: FAST_CHARGER_TYPE or NORMAL_TYPE. The screen is turned
         * off and the method waits 10 s for the current to settle. It then takes ten one-second
         * samples, averages them and compares the average with that stage's limits from
         * chargerTestParaArray.
         */
        private boolean testFastCharger(int result){
        		LogUtil.d(TAG, "enable fast charge immediately, type: "+result);
            int current_average = 0;
            String charger_check = "";
            String charger_current = null;
            int charger_current_int = 0;

            mFactoryModeState = true;
            try{
                // Failure to dim the screen is logged and the test continues.
                setBrightnessOff();
            }catch(Exception e){
                e.printStackTrace();
            }
            SystemClock.sleep(10000);

            mChargerCheckCount = 10;
            mChargerCurrentCount = 0;
            mChargerCurrentTotal = 0;

            while (mChargerCheckCount > 0) {

                charger_check = AppFeature.readFileByLine(CHARGER_CHECK);

                // In the fast stage, a sample counts only while the charger check reads "1"; in
                // the normal stage every poll counts.
                if ("1".equals(charger_check) || (result == NORMAL_TYPE)) {
                    charger_current = AppFeature.readFileByLine(CHARGER_CURRENT);
                    // Samples are stored as absolute values, so a discharge-signed reading such as
                    // -2000 counts as 2000.
                    charger_current_int = Math.abs(Integer.parseInt(charger_current));
                    mHandler.obtainMessage(MSG_ID_CURRENT_CHECK, charger_current_int).sendToTarget();
                    mChargerCurrentTotal += charger_current_int;
                    mChargerCurrentCount++;
                } else {
                    mHandler.obtainMessage(MSG_ID_CHARGE_CHECK, charger_check).sendToTarget();
                }

                mChargerCheckCount--;
                SystemClock.sleep(1000);
            }

            LogUtil.d(TAG, "mChargerCurrentCount:" + mChargerCurrentCount
                    + ", mChargerCurrentTotal:" + mChargerCurrentTotal);

            // Restores the screen before any verdict is posted.
            setBrightnessOn();

            if (mChargerCurrentCount > 0) {
                // Integer average over counted samples only, for example (2010 + 1990 + 2000) / 3
                // = 2000. With no counted samples the method skips to the failure path with an
                // average of 0.
                current_average = Math.abs(mChargerCurrentTotal / mChargerCurrentCount);

                // Sent before the debug charge_test node is read into the report.
                AppFeature.sendMessage("save_NTC_value");

                boolean reserveResult = reserveTestResult(current_average,result);
                if(!reserveResult){
                    // "-1,<average>" marks a report that could not be written; the stage fails
                    // even if the current was good.
                    setSystemProperty(PROP_CHARGE_TEST_RESULT, "-1,"+ current_average);
                    mHandler.obtainMessage(MSG_ID_SAVE_ERROR, current_average).sendToTarget();
                    return false;
                }

                mHandler.obtainMessage(MSG_ID_CURRENT_CHECK, current_average).sendToTarget();
                // Leaves the averaged current on screen for two seconds before the verdict.
                SystemClock.sleep(2000);

                final String single_fast_charge_enable = "1";
                String single_fast_charge = SystemUtil.getSystemProperty(
                        "persist.vivo.single_fast_charge", "0");
                LogUtil.d(TAG, "single_fast_charge:" + single_fast_charge);
                // When persist.vivo.single_fast_charge is "1", any average of at least 1800 mA
                // passes without looking at the configured range.
                if (single_fast_charge_enable.equals(single_fast_charge)
                        && current_average >= 1800) {
                    setSystemProperty(PROP_CHARGE_TEST_RESULT,"1," + current_average);
                    if (FAST_CHARGER_TYPE == result)
                        mHandler.obtainMessage(MSG_ID_FAST_CHARGE_DONE).sendToTarget();
                    else
                        mHandler.obtainMessage(MSG_ID_DONE).sendToTarget();
                    return true;
                }

                LogUtil.d(TAG, "range: " + Arrays.toString(ChargerWorker.chargerTestParaArray));
                double low = 0;
                double high = 0;
                // Indices 6 and 7 hold the fast-stage current limits and indices 4 and 5 the
                // normal-stage ones, in the same units as the averaged reading.
                if(FAST_CHARGER_TYPE == result){
                    low = chargerTestParaArray[6];
                    high = chargerTestParaArray[7];
                }else{
                    low = chargerTestParaArray[4];
                    high = chargerTestParaArray[5];
                }
                LogUtil.d(TAG, "CHANGING_RANGE:[" + low + "," + high + "]");
                // A zero bound means no range is configured, so the stage fails. For example, low
                // 1500 and high 2500 accept an average of 2000.
                if (low != 0 && high != 0 &&
                    (((current_average >= low) && (current_average <= high))
                    || ((current_average >= -high) && (current_average <= -low)))) {
                    setSystemProperty(PROP_CHARGE_TEST_RESULT,"1," + current_average);
                    if (FAST_CHARGER_TYPE == result)
                        mHandler.obtainMessage(MSG_ID_FAST_CHARGE_DONE).sendToTarget();
                    else
                        mHandler.obtainMessage(MSG_ID_DONE).sendToTarget();
                    return true;
                }
            }
            // "2,<average>" marks a current outside the limits or no usable samples.
            SystemUtil.setSystemProperty(PROP_CHARGE_TEST_RESULT,"2," + current_average);
            mHandler.obtainMessage(MSG_ID_FAIL).sendToTarget();
            return false;

        }

    }

    /**
     * Tracks the "connected" extra of USB-state broadcasts. A broadcast with no extras is ignored.
     * Connecting reveals the notice view, which this code never hides again.
     */
    private BroadcastReceiver mUSBStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtil.d(TAG, "action: " + action);

            if (ACTION_USB_STATE.equals(action)) {
                final Bundle mBundle = intent.getExtras();
                if (mBundle == null) {
                    LogUtil.i(TAG, "mBundle null");
                    return;
                }
                isUsbConnected = mBundle.getBoolean("connected", false);
                LogUtil.d(TAG, "isUsbConnected: " + isUsbConnected);
                if (isUsbConnected) {
                    mHandler.obtainMessage(MSG_ID_USB_CONNECTED).sendToTarget();
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "onDestroy()");
        // The receiver was registered in onCreate, so it is removed here to pair with it.
        unregisterReceiver(mUSBStateReceiver);
        try{
            if(mCheckFastCharger != null){
                // Turns the screen back on in case the activity ends while testFastCharger has it
                // off.
                mCheckFastCharger.setBrightnessOn();
            }
        } catch(Exception e){
            e.printStackTrace();
        }
    }


}
