/*
 * Runs a charging self-test on a background thread and reports each stage through a Handler on the
 * main thread. The worker checks the battery voltage, waits for the charge-enable flag to read
 * "1", turns the screen off and writes a 4500 current command, then samples the bus current ten
 * times, restores the screen and a 5000 command, and stores the average. Each stage posts a
 * message to mHandler, which either updates the text or ends the test through
 * EngineerTestBase.returnResult. onDestroy interrupts the worker and restores the screen if the
 * worker had turned it off.
 */
package com.cymerio.engineermode;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cymerio.engineermode.utils.LogUtil;

import java.io.FileOutputStream;

public class LowVoltageCharge extends Activity {
    private static final String TAG = "LowVoltageCharge";
    /**
     * The charge-enable flag polled before the test, the signed bus-current reading, and the
     * control file that setChargeCurrent writes commands into, all under the
     * AppFeature.getStmDirPath() directory.
     */
    private static final String stm32l011_CHARGE_STATE = AppFeature.getStmDirPath() + "chg_enable";
    private static final String stm32l011_CHARGE_CURRENT = AppFeature.getStmDirPath() + "ibus";
    private static final String stm32l011_BURN_CTL = AppFeature.getStmDirPath() + "burn_ctl";

    /**
     * Posted by mCheckRunnable and dispatched in mHandler; CHARGE_CHECK and CURRENT_CHECK only
     * update the text, and every other code ends the test with a result.
     */
    private static final int MSG_ID_CHARGE_CHECK = 1;
    private static final int MSG_ID_CURRENT_CHECK = 2;
    private static final int MSG_ID_FAIL = 3;
    private static final int MSG_ID_DONE = 4;
    private static final int MSG_ID_BATTERY_VOLT_HIGH = 5;
    private static final int MSG_ID_BATTERY_VOLT_LOW = 6;
    private static final int MSG_ID_CHARGE_DISABLE = 7;
    private static final int MSG_ID_SAVE_ERROR = 8;
    TextView mChargerCheck = null;
    TextView mChargerValue = null;
    private static final int GET_SAMPLE_TIMES = 10;
    /**
     * Counts down the remaining polls; the worker thread writes it and mHandler reads it for the
     * on-screen countdown.
     */
    private int mChargerCheckCount = GET_SAMPLE_TIMES;
    private int mChargerCurrentTotal = 0;
    /**
     * Set only once setBrightnessOff has put the device to sleep, so setBrightnessOn undoes a
     * turn-off at most once, whether the worker or onDestroy calls it first.
     */
    private boolean mTrunOnScerrn = false;
    private static final String BATTERY_VOLT_QCOM = "/sys/class/power_supply/battery/voltage_now";

    private Thread mCheckThread = null;
    private KeyguardManager.KeyguardLock mKeyguardLock = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.charger_test);
        /* init views */
        mChargerCheck = (TextView) findViewById(R.id.charge_check);
        mChargerValue = (TextView) findViewById(R.id.charge_value);

        mChargerCheck.setVisibility(View.GONE);
        mChargerValue.setVisibility(View.VISIBLE);
        mCheckThread = new Thread(mCheckRunnable);
        mCheckThread.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "onDestroy()");
        try {
            // The interrupt makes a pending Thread.sleep in the worker throw, which ends the run;
            // setBrightnessOn then wakes the screen if the worker left it off.
            mCheckThread.interrupt();
            setBrightnessOn();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Disables the keyguard, waits one second, puts the device to sleep and then writes the 4500
     * current command. If any step throws, the exception is only logged and mTrunOnScerrn stays
     * false, so later setBrightnessOn calls return at once.
     */
    private void setBrightnessOff() {
        try {
            KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            mKeyguardLock = km.newKeyguardLock("KeyguardLock");
            mKeyguardLock.disableKeyguard();
            LogUtil.d(TAG, "disableKeyguard");
            Thread.sleep(1000);
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            pm.goToSleep(SystemClock.uptimeMillis());
            LogUtil.d(TAG, "goToSleep");
            mTrunOnScerrn = true;
            setChargeCurrent(4500);
        } catch (Exception e) {
            LogUtil.d(TAG, "setBrightness Exception:" + e.getMessage());
        }
    }

    /**
     * Undoes setBrightnessOff in reverse order: the 5000 command, then the keyguard, then waking
     * the screen. The flag is cleared first so a second caller returns immediately.
     */
    private void setBrightnessOn() {
        if (!mTrunOnScerrn) {
            return;
        }
        mTrunOnScerrn = false;
        try {
            setChargeCurrent(5000);
            if (mKeyguardLock != null) {
                mKeyguardLock.reenableKeyguard();
            }
            mKeyguardLock = null;
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            pm.wakeUp(SystemClock.uptimeMillis());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes one five-byte command: the command byte, then the value as a 32-bit little-endian
     * integer. For 4500 (0x1194) the bytes are 0xc2, 0x94, 0x11, 0x00, 0x00. Returns false if
     * opening or writing the file throws.
     */
    private boolean setChargeCurrent(int current) {
        try {
            LogUtil.d(TAG, "setChargeCurrent(" + current + ")");
            // command byte followed by the current, low byte first
            byte byte5[] = new byte[5];
            byte5[0] = (byte) 0xc2;
            byte5[1] = (byte) (current & 0x000000ff);
            byte5[2] = (byte) ((current >> 8) & 0x000000ff);
            byte5[3] = (byte) ((current >> 16) & 0x000000ff);
            byte5[4] = (byte) ((current >> 24) & 0x000000ff);
            FileOutputStream out = new FileOutputStream(stm32l011_BURN_CTL);
            out.write(byte5);
            out.flush();
            out.close();
            return true;
        } catch (Exception e) {
            LogUtil.d(TAG, "setChargeCurrent Exception:" + e.getMessage());
            return false;
        }
    }
    /**
     * The first stage returns without posting anything if a read or parse throws. The second stage
     * posts MSG_ID_FAIL on any exception, including the interrupt sent from onDestroy.
     */
    Runnable mCheckRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // check battery volt
                float charge_volt = Integer.parseInt(AppFeature.readFileByLine(BATTERY_VOLT_QCOM));
                LogUtil.d(TAG, "charge_volt:" + charge_volt);
                // voltage_now is in microvolts, so a reading of 3900000 gives 3.9, which lies
                // inside the accepted range of at least 3.5 and below 4.1.
                float battery_volt = charge_volt / 1000000f;
                if (battery_volt >= 4.1) {
                    mHandler.obtainMessage(MSG_ID_BATTERY_VOLT_HIGH).sendToTarget();
                    return;
                } else if (battery_volt < 3.5) {
                    mHandler.obtainMessage(MSG_ID_BATTERY_VOLT_LOW).sendToTarget();
                    return;
                }
                // check chg_enable
                mChargerCheckCount = GET_SAMPLE_TIMES;
                // Polls up to ten times, one second apart. If the flag first starts with "1" on
                // the fourth read, the loop breaks with the count at 7. Otherwise the count
                // reaches 0 after about ten seconds and the test ends with CHARGE_DISABLE.
                while (mChargerCheckCount > 0) {
                    String enable = AppFeature.readFileByLine(stm32l011_CHARGE_STATE);
                    LogUtil.d(TAG, "enable:" + enable);
                    mHandler.obtainMessage(MSG_ID_CHARGE_CHECK, "enable:" + enable).sendToTarget();
                    if (enable.startsWith("1")) {
                        break;
                    }
                    mChargerCheckCount--;
                    Thread.sleep(1000);
                }
                if (mChargerCheckCount <= 0) {
                    mHandler.obtainMessage(MSG_ID_CHARGE_DISABLE).sendToTarget();
                    return;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return;
            }
            try {
                // turn the screen off and set the charge current to 4500
                setBrightnessOff();
                Thread.sleep(10000);
                // check usb current
                mChargerCheckCount = GET_SAMPLE_TIMES;
                mChargerCurrentTotal = 0;
                // Each sample is shown as an absolute value but added to the total with its sign,
                // so the sign is dropped only after averaging.
                while (mChargerCheckCount > 0) {
                    String current = AppFeature.readFileByLine(stm32l011_CHARGE_CURRENT);
                    int currentAbs = Math.abs(Integer.parseInt(current));
                    mHandler.obtainMessage(MSG_ID_CURRENT_CHECK, Integer.valueOf(currentAbs)).sendToTarget();
                    mChargerCurrentTotal += Integer.parseInt(current);

                    mChargerCheckCount--;
                    Thread.sleep(1000);
                }
                LogUtil.d(TAG, "mChargerCurrentTotal:" + mChargerCurrentTotal);
                // turn the screen back on and restore the charge current
                setBrightnessOn();
                // Integer division truncates before Math.abs. Ten readings of -3001 total -30010,
                // which gives 3001 and falls in the 2500 to 4800 pass range.
                int current_average = Math.abs(mChargerCurrentTotal / GET_SAMPLE_TIMES);
                // The range is checked only after the value has been saved and acknowledged; a
                // failed save reports MSG_ID_SAVE_ERROR instead.
                boolean result = saveChargeCurrentToFile(current_average);
                if (result) {
                    mHandler.obtainMessage(MSG_ID_CURRENT_CHECK, Integer.valueOf(current_average)).sendToTarget();
                    Thread.sleep(2000);
                    if (current_average >= 2500 && current_average <= 4800) {
                        mHandler.obtainMessage(MSG_ID_DONE).sendToTarget();
                    } else if (current_average >= -4800 && current_average <= -2500) {
                        mHandler.obtainMessage(MSG_ID_DONE).sendToTarget();
                    } else {
                        mHandler.obtainMessage(MSG_ID_FAIL).sendToTarget();
                    }
                } else {
                    mHandler.obtainMessage(MSG_ID_SAVE_ERROR, Integer.valueOf(current_average)).sendToTarget();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                mHandler.obtainMessage(MSG_ID_FAIL).sendToTarget();
            }
        }
    };
    /**
     * Created on the main thread while the activity is constructed, so it is bound to the main
     * looper, and every update or result the worker posts runs there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            LogUtil.d(TAG, "msg.what:" + msg.what);
            switch (msg.what) {
            case MSG_ID_CHARGE_CHECK:

                // Shows the remaining poll count as read at handling time, followed by the raw
                // enable line carried in msg.obj.
                mChargerValue.setText(getString(R.string.charge_check) + mChargerCheckCount + "\n" + msg.obj);
                break;

            case MSG_ID_CURRENT_CHECK:
                mChargerValue.setText(getString(R.string.low_voltage_current) + ":" + getString(R.string.charge_value)
                        + msg.obj + "mA");
                break;

            case MSG_ID_FAIL:
                Toast.makeText(LowVoltageCharge.this, getString(R.string.charge_error), Toast.LENGTH_LONG).show();
                EngineerTestBase.returnResult(LowVoltageCharge.this, true, false);
                break;

            case MSG_ID_DONE:
                EngineerTestBase.returnResult(LowVoltageCharge.this, true, true);
                break;

            case MSG_ID_BATTERY_VOLT_HIGH:
                Toast.makeText(LowVoltageCharge.this, getString(R.string.battery_volt_high), Toast.LENGTH_LONG).show();
                EngineerTestBase.returnResult(LowVoltageCharge.this, true, 3);
                break;

            case MSG_ID_BATTERY_VOLT_LOW:
                Toast.makeText(LowVoltageCharge.this, getString(R.string.battery_volt_low), Toast.LENGTH_LONG).show();
                EngineerTestBase.returnResult(LowVoltageCharge.this, true, false);
                break;

            case MSG_ID_CHARGE_DISABLE:
                Toast.makeText(LowVoltageCharge.this, getString(R.string.low_voltage_disable), Toast.LENGTH_LONG)
                        .show();
                EngineerTestBase.returnResult(LowVoltageCharge.this, true, false);
                break;
            case MSG_ID_SAVE_ERROR:
                Toast.makeText(LowVoltageCharge.this, "Save file error!", Toast.LENGTH_LONG).show();
                EngineerTestBase.returnResult(LowVoltageCharge.this, true, false);
                break;
            default:
                break;
            }
        }

    };

    /**
     * Writes the average as decimal text to the app-private file "LowVoltageCharge", replacing
     * earlier contents, then sends "low_charge_value <value>" through AppFeature.sendMessage.
     * Returns true only if the reply is exactly "ok"; an exception or any other reply gives false.
     */
    private boolean saveChargeCurrentToFile(int value) {
        try {
            LogUtil.d(TAG, "saveChargeCurrentToFile()");
            FileOutputStream out = openFileOutput("LowVoltageCharge", Context.MODE_PRIVATE);
            out.write(String.valueOf(value).getBytes());
            out.flush();
            out.close();
            String ret = AppFeature.sendMessage("low_charge_value " + value);
            if ("ok".equals(ret)) {
                return true;
            }
        } catch (Exception e) {
            LogUtil.d(TAG, "saveChargeCurrentToFile Exception:" + e.getMessage());
        }
        return false;
    }
}
