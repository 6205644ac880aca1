/*
 * Runs a fast-charger factory test: a background thread checks the battery voltage, waits for a
 * high charging voltage and a fast-charge flag, then averages ten current samples and grades the
 * average against a current range. Each step reports to the UI-thread handler through message IDs,
 * and the handler updates the text view or ends the screen through EngineerTestBase.returnResult.
 * The worker thread also writes an outcome code such as "1,3800" or "-3,0" into the result
 * property before posting its final message. The sample counters are fields, so the worker writes
 * them and the handler reads them for display.
 */
package com.cymerio.engineermode.charge;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.EngineerTestBase;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;

import java.io.FileOutputStream;

public class ChargerTestScreen extends Activity {
    private static final String TAG = "ChargerTestScreen";
    /**
     * Every polling loop takes up to this many samples, one per second, so each wait phase lasts
     * at most about ten seconds.
     */
    private static final int GET_SAMPLE_TIMES = 10;
    /**
     * Message IDs sent from the worker thread to mHandler; IDs 3 to 9 each end the test with a
     * toast and a result, and 4 is the only pass.
     */
    private static final int MSG_ID_CHARGE_CHECK = 1;
    private static final int MSG_ID_CURRENT_CHECK = 2;
    private static final int MSG_ID_FAIL = 3;
    private static final int MSG_ID_DONE = 4;
    private static final int MSG_ID_BATTERY_VOLT_HIGH = 5;
    private static final int MSG_ID_BATTERY_VOLT_LOW = 6;
    private static final int MSG_ID_CHARGE_VOLT_LOW= 7;
    private static final int MSG_ID_SAVE_ERROR = 8;
    private static final int MSG_ID_SAVE_NTC_VAL_ERROR = 9;

    TextView mChargerCheck = null;
    TextView mChargerValue = null;

    /**
     * Remaining samples in the current loop; the handler shows it in charge-check messages, and a
     * value above zero after a loop means the loop ended early on success.
     */
    private int mChargerCheckCount = 10;
    /**
     * Sum and count of current samples, in mA, from the final phase; the average is total divided
     * by count.
     */
    private int mChargerCurrentTotal = 0;
    private int mChargerCurrentCount = 0;

    private CheckFastCharger mCheckFastCharger = null;
    private Thread mCheckThread = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.charger_test);
        mChargerCheck = (TextView) this.findViewById(R.id.charge_check);
        mChargerValue = (TextView) this.findViewById(R.id.charge_value);

        mChargerCheck.setVisibility(View.GONE);
        mChargerValue.setVisibility(View.VISIBLE);

        // The worker must exist before the thread starts, because ChargerThread.run calls it
        // directly.
        mCheckFastCharger = new CheckFastCharger(this);
        mCheckThread = new ChargerThread();
        mCheckThread.start();
    }

    @Override
    public void onBackPressed() {
        LogUtil.d(TAG, "onBack");
        // Leaving with Back reports the test as not run rather than failed.
        EngineerTestBase.returnResult(this, false, false);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        LogUtil.d(TAG, "onDestroy()");
        try {
            // Brightness is restored here as well, since the worker dims the screen during
            // sampling and may still be running.
            if (mCheckFastCharger != null) mCheckFastCharger.setBrightnessOn();
            if (mCheckThread != null) {
                // The interrupt wakes the worker from Thread.sleep; in the first phase it just
                // returns, but later it lands in the generic catch, which posts a failure.
                mCheckThread.interrupt();
                mCheckThread = null;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites the file with the decimal text of the current, e.g. 3800 becomes "3800"; returns
     * false if opening or writing throws, and the stream is closed in every case.
     */
    private boolean saveChargeCurrentToFile(int current) {
        FileOutputStream fs = null;
        boolean ret = true;
        try {
            LogUtil.d(TAG, "saveChargeCurrentToFile()");
            fs = new FileOutputStream("/cache/recovery/last_ChargeCurrent");
            fs.write(String.valueOf(current).getBytes());
            fs.flush();
        } catch(Exception e) {
            ret = false;
            LogUtil.d(TAG, "saveChargeCurrentToFile Exception:" + e.getMessage());
        } finally {
            AppFeature.closeQuietly(fs);
        }
        return ret;
    }

    /**
     * Created during construction on the UI thread, so with no looper given it handles messages
     * there and may touch views.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            LogUtil.d(TAG, "msg.what:" + msg.what);
            switch(msg.what) {
                case MSG_ID_CHARGE_CHECK:
                    // Shows the remaining sample count and the value the worker passed, which is a
                    // voltage in the first loop and the raw charger-check text later.
                    mChargerValue.setText(getString(R.string.charge_check) + mChargerCheckCount + "\n" + getString(R.string.fastchg_state) + msg.obj);
                    break;
                case MSG_ID_CURRENT_CHECK:
                    // The fast-charge state is printed as a fixed "1" because this message is only
                    // sent once the check reads "1".
                    mChargerValue.setText(getString(R.string.fastchg_state) + "1\n" + getString(R.string.charge_value) + msg.obj + "mA");
                    break;
                case MSG_ID_FAIL:
                    Toast.makeText(ChargerTestScreen.this, getString(R.string.charge_error), Toast.LENGTH_LONG).show();
                    EngineerTestBase.returnResult(ChargerTestScreen.this, true, false);
                    break;
                case MSG_ID_DONE:
                    // Sets the finish flag only on a pass, before handing the result back.
                    SystemProperties.set("persist.sys.fast_charge.test_finish", "1");
                    EngineerTestBase.returnResult(ChargerTestScreen.this, true, true);
                    break;
                case MSG_ID_BATTERY_VOLT_HIGH:
                    Toast.makeText(ChargerTestScreen.this, getString(R.string.battery_volt_high), Toast.LENGTH_LONG).show();
                    // Passes 3 as the last argument, unlike the other failures, which pass false.
                    EngineerTestBase.returnResult(ChargerTestScreen.this, true, 3);
                    break;
                case MSG_ID_BATTERY_VOLT_LOW:
                    Toast.makeText(ChargerTestScreen.this, getString(R.string.battery_volt_low), Toast.LENGTH_LONG).show();
                    EngineerTestBase.returnResult(ChargerTestScreen.this, true, false);
                    break;
                case MSG_ID_CHARGE_VOLT_LOW:
                    Toast.makeText(ChargerTestScreen.this, getString(R.string.Charge_volt_low), Toast.LENGTH_LONG).show();
                    EngineerTestBase.returnResult(ChargerTestScreen.this, true, false);
                    break;
                case MSG_ID_SAVE_ERROR:
                    Toast.makeText(ChargerTestScreen.this, "Save file error!", Toast.LENGTH_LONG).show();
                    EngineerTestBase.returnResult(ChargerTestScreen.this, true, false);
                    break;
                case MSG_ID_SAVE_NTC_VAL_ERROR:
                    Toast.makeText(ChargerTestScreen.this,
                            R.string.save_ntc_val_error, Toast.LENGTH_SHORT).show();
                    EngineerTestBase.returnResult(ChargerTestScreen.this, true, false);
                    break;
            }
        }
    };

    class ChargerThread extends Thread {
        public void run() {
            try {
                mCheckFastCharger.chargerTest();

            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    class CheckFastCharger extends ChargerWorker {
        public CheckFastCharger(Context context) {
            super(context);
        }

        /**
         * Runs in three phases, with each return ending the test: battery and charging-voltage
         * gating, waiting for the charger check to read "1", then sampling and grading the
         * current. Every exit posts exactly one message and, except for the NTC error, sets the
         * result property.
         */
        protected void chargerTest() throws Exception {
            int chargerCurrentAve = 0;
            float chargingvolt;
            float batteryvolt;
            float chargerStop = 7.0f;
            float volt_min = 3.5f;
            float volt_max = 4.1f;

            // Writes 1 to charge device 3 through the command channel before any reading is taken.
            AppFeature.sendMessage("executeCmd echo 1 > " + getChargeDev(3));
            try {
                // Clears any stored current to 0 first, so a later failure does not leave an
                // earlier run's value in the file.
                if(!saveChargeCurrentToFile(0)) {
                    LogUtil.d(TAG, "set last_ChargeCurrent 0 failed");
                }

                batteryvolt = Integer.parseInt(AppFeature.readFileByLine(BATTERY_VOLT));
                LogUtil.d(TAG, "battery_volt:" + batteryvolt);
                // the node reports either microvolts or millivolts
                if(batteryvolt > 1000000f) {
                    batteryvolt = batteryvolt / 1000000f;
                } else {
                    batteryvolt = batteryvolt / 1000;
                }
                // The default 3.5 to 4.1 V window is replaced only when both limits are non-zero;
                // e.g. 3600 and 4200 give 3.6 to 4.2 V.
                if (chargerTestParaArray[2] != 0 && chargerTestParaArray[3] != 0) {
                    volt_min = (float)(chargerTestParaArray[2] / 1000.0);
                    volt_max = (float)(chargerTestParaArray[3] / 1000.0);
                }
                // The battery must sit in [volt_min, volt_max); at or above the upper limit, or
                // below the lower one, the test stops with code "-2,0".
                if(batteryvolt >= volt_max) {
                    LogUtil.e(TAG, "battery_volt_limit_max:" + batteryvolt + ">" + volt_max);
                    setSystemProperty(PROP_FAST_CHARGE_RESULT, "-2,0");
                    mHandler.obtainMessage(MSG_ID_BATTERY_VOLT_HIGH).sendToTarget();
                    return;
                }
                if(batteryvolt < volt_min) {
                    LogUtil.d(TAG, "battery_volt_limit_min:" + batteryvolt + "<" + volt_min);
                    setSystemProperty(PROP_FAST_CHARGE_RESULT, "-2,0");
                    mHandler.obtainMessage(MSG_ID_BATTERY_VOLT_LOW).sendToTarget();
                    return;
                }

                mChargerCheckCount = GET_SAMPLE_TIMES;
                for(; mChargerCheckCount > 0;) {
                    chargingvolt = Integer.parseInt(AppFeature.readFileByLine(CHARGING_VOLT));
                    LogUtil.d(TAG, "charge_volt:" + chargingvolt);
                    // The value is scaled down in two steps: 9000000 becomes 9000 and then 9.0 V,
                    // which is above 7.0 and ends the wait; 5000 becomes 5.0 V and keeps polling.
                    if(chargingvolt > 1000000f) {
                        chargingvolt = chargingvolt / 1000;
                    }
                    if(chargingvolt > 1000) {
                        chargingvolt = chargingvolt / 1000;
                    }
                    if(chargingvolt > chargerStop) {
                        break;
                    }
                    mHandler.obtainMessage(MSG_ID_CHARGE_CHECK, chargingvolt + " ").sendToTarget();
                    mChargerCheckCount--;
                    Thread.sleep(1000);
                }
                // The counter reaches zero only if all ten samples stayed at or below 7 V.
                if(mChargerCheckCount <= 0) {
                    setSystemProperty(PROP_FAST_CHARGE_RESULT, "-3,0");
                    mHandler.obtainMessage(MSG_ID_CHARGE_VOLT_LOW).sendToTarget();
                    return;
                }
            } catch (InterruptedException iex) {
                iex.printStackTrace();
                return;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                mChargerCheckCount = GET_SAMPLE_TIMES;
                for (; mChargerCheckCount > 0;) {
                    String chargerCheck = AppFeature.readFileByLine(CHARGER_CHECK);
                    mHandler.obtainMessage(MSG_ID_CHARGE_CHECK, chargerCheck).sendToTarget();
                    // A value of "1" ends the wait; after ten other values the test fails with
                    // "-4,0".
                    if (chargerCheck.equals("1")) {
                        break;
                    }
                    mChargerCheckCount--;
                    Thread.sleep(1000);
                }
                if (mChargerCheckCount <= 0) {
                    setSystemProperty(PROP_FAST_CHARGE_RESULT, "-4,0");
                    mHandler.obtainMessage(MSG_ID_FAIL).sendToTarget();
                    return;
                }
                LogUtil.d(TAG, "enable fast charge immediately");
                mFactoryModeState = true;
                // Marks fast charge active and dims the screen, then waits 10 seconds before the
                // first current sample.
                setBrightnessOff();
                Thread.sleep(10000);
                mChargerCheckCount = GET_SAMPLE_TIMES;
                mChargerCurrentCount = 0;
                mChargerCurrentTotal = 0;
                int tempcurrent;
                for (; mChargerCheckCount > 0;) {
                    String chargerCheck = AppFeature.readFileByLine(CHARGER_CHECK);
                    // Only samples taken while the check still reads "1" are summed, so the count
                    // can be anywhere from 0 to 10.
                    if ("1".equals(chargerCheck)) {
                        String chargerCurrent = AppFeature.readFileByLine(CHARGER_CURRENT);
                        tempcurrent = Math.abs(Integer.parseInt(chargerCurrent));
                        // On that solution, large readings are scaled down by ten, e.g. 45000
                        // becomes 4500; the absolute value is taken first, so every sample is
                        // non-negative.
                        if (tempcurrent > 10000 && "MTK".equals(AppFeature.getSolution())) {
                            tempcurrent = tempcurrent / 10;
                        }
                        mHandler.obtainMessage(MSG_ID_CURRENT_CHECK, tempcurrent).sendToTarget();
                        mChargerCurrentTotal += tempcurrent;
                        mChargerCurrentCount++;
                    } else {
                        mHandler.obtainMessage(MSG_ID_CHARGE_CHECK, chargerCheck).sendToTarget();
                    }
                    mChargerCheckCount--;
                    Thread.sleep(1000);
                }
                LogUtil.d(TAG, "mChargerCurrentCount:" + mChargerCurrentCount +
                        ", mChargerCurrentTotal:" + mChargerCurrentTotal);
                // Brightness comes back before grading, whatever the outcome.
                setBrightnessOn();
                if (mChargerCurrentCount > 0) {
                    // For example, a total of 38000 over 10 samples gives 3800; integer division
                    // drops any remainder.
                    chargerCurrentAve = Math.abs(mChargerCurrentTotal / mChargerCurrentCount);
                   boolean ret = saveChargeCurrentToFile(chargerCurrentAve);
                   if(!ret) {
                       setSystemProperty(PROP_FAST_CHARGE_RESULT, "-1," + chargerCurrentAve);
                       mHandler.obtainMessage(MSG_ID_SAVE_ERROR, chargerCurrentAve).sendToTarget();
                       return;
                   }
                   // A reply of "0" means the NTC value was not saved, and the test ends with that
                   // error.
                   String tmp = AppFeature.sendMessage("save_NTC_value");
                   if(tmp.equals("0")){
                       mHandler.obtainMessage(MSG_ID_SAVE_NTC_VAL_ERROR).sendToTarget();
                       return;
                   }
                    mHandler.obtainMessage(MSG_ID_CURRENT_CHECK, chargerCurrentAve).sendToTarget();
                    Thread.sleep(2000);
                    String single = SystemProperties.get("persist.vivo.single_fast_charge", "0");
                    LogUtil.d(TAG, "single_fast_charge:" + single);
                    // With the single-fast-charge property set to "1", an average of at least 1800
                    // passes without any range check.
                    if("1".equals(single) && chargerCurrentAve >=1800) {
                        setSystemProperty(PROP_FAST_CHARGE_RESULT, "1," + chargerCurrentAve);
                        mHandler.obtainMessage(MSG_ID_DONE).sendToTarget();
                        return;
                    }

                    LogUtil.d(TAG, "CHANGING_RANGE:[" + CHANGING_CURRENT_MIN + "," + CHANGING_CURRENT_MAX + "]");
                    // A configured range is used only when both bounds are non-zero; otherwise the
                    // listed model strings pick a fixed range, e.g. 3800 passes on the first model
                    // group (3500 to 4600).
                    if (CHANGING_CURRENT_MIN != 0 && CHANGING_CURRENT_MAX != 0) {
                        if (chargerCurrentAve >= CHANGING_CURRENT_MIN && chargerCurrentAve <= CHANGING_CURRENT_MAX
                                || chargerCurrentAve >= -CHANGING_CURRENT_MAX && chargerCurrentAve <= -CHANGING_CURRENT_MIN) {
                            setSystemProperty(PROP_FAST_CHARGE_RESULT, "1," + chargerCurrentAve);
                            mHandler.obtainMessage(MSG_ID_DONE).sendToTarget();
                            return;
                        }
                    } else if (mProductModel.contains("PD1805") || mProductModel.contains("PD1806") ||
                        mProductModel.contains("PD1809") || mProductModel.contains("PD1820") || mProductModel.contains("PD1821")) {
                        if (chargerCurrentAve >= 3500 && chargerCurrentAve <= 4600
                                || chargerCurrentAve >= -4600 && chargerCurrentAve <= -3500) {
                            setSystemProperty(PROP_FAST_CHARGE_RESULT, "1," + chargerCurrentAve);
                            mHandler.obtainMessage(MSG_ID_DONE).sendToTarget();
                            return;
                        }
                    } else if(mProductModel.contains("PD1901")) {
                        if (chargerCurrentAve >= 2600 && chargerCurrentAve <= 3900
                                || chargerCurrentAve >= -3900 && chargerCurrentAve <= -2600) {
                            setSystemProperty(PROP_FAST_CHARGE_RESULT, "1," + chargerCurrentAve);
                            mHandler.obtainMessage(MSG_ID_DONE).sendToTarget();
                            return;
                        }
                    } else {
                        // The fallback range for other models is 2100 to 4600 mA, so an average of
                        // 2000 fails here.
                        if (chargerCurrentAve >= 2100 && chargerCurrentAve <= 4600
                                || chargerCurrentAve >= -4600 && chargerCurrentAve <= -2100) {
                            setSystemProperty(PROP_FAST_CHARGE_RESULT, "1," + chargerCurrentAve);
                            mHandler.obtainMessage(MSG_ID_DONE).sendToTarget();
                            return;
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // Any exception in the later phases, including an interrupt during a sleep, is
                // recorded as "-1,0" and reported as a failure.
                setSystemProperty(PROP_FAST_CHARGE_RESULT, "-1,0");
                mHandler.obtainMessage(MSG_ID_FAIL).sendToTarget();
                return;
            }
            // Reached when the average is outside the chosen range, or when no sample read "1",
            // which gives "2,0".
            setSystemProperty(PROP_FAST_CHARGE_RESULT, "2," + chargerCurrentAve);
            mHandler.obtainMessage(MSG_ID_FAIL).sendToTarget();
        }
    }
}
