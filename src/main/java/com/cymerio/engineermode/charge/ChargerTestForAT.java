/*
 * Runs a timed factory fast-charge check from a text command and publishes the outcome as a
 * "code,current" pair in PROP_FAST_CHARGE_RESULT. command parses a delay and an alert duration,
 * then on a background thread sleeps, runs chargerTest and then alertTestFinish. chargerTest
 * checks battery voltage, waits for charger voltage above 7 V and for CHARGER_CHECK to read 1,
 * enables fast charging, then averages current samples taken with the screen off. alertTestFinish
 * wakes the device, lights the torch and starts AlertService, and after the alert time sets a
 * finish property.
 */
package com.cymerio.engineermode.charge;

import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.SystemProperties;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.camera.CameraUtil;
import com.cymerio.engineermode.utils.LogUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class ChargerTestForAT extends ChargerWorker {

    private static final String TAG = "ChargerTestForAT";

    /**
     * Shared countdown for every polling loop in chargerTest, reset to 10 before each one; a value
     * above zero after a loop means it broke out on success, because the break comes before the
     * decrement.
     */
    private int mChargerCheckCount = 10;
    /**
     * Sum and count of current samples taken while CHARGER_CHECK reads 1; their integer quotient
     * is the reported average.
     */
    private int mChargerCurrentTotal = 0;
    private int mChargerCurrentCount = 0;

    private CameraManager mCameraManager2 = null;
    private String mCameraId2 = null;

    /**
     * Same Context handed to the superclass; used by the flashlight helpers.
     */
    private Context context;

    public ChargerTestForAT(Context context) {
        super(context);
        this.context = context;
    }

    public String command(String msg) {
        try {
            // Needs exactly three space-separated tokens, e.g. "x 5 30": the first is not read,
            // the second is the delay in seconds before testing and the third is the alert time in
            // seconds.
            String str[] = msg.split(" ");
            if (3 != str.length) {
                return "error";
            }
            final int test_wait = Integer.valueOf(str[1]);
			final int alert_last = Integer.valueOf(str[2]);

            // The delay plus the test can exceed 40 seconds, so the work runs on its own thread;
            // the returned "ok" only acknowledges the request and the result arrives through the
            // property.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        LogUtil.d(TAG, String.format("wait %d seconds", test_wait));
                        Thread.sleep(test_wait * 1000);

                        chargerTest();

                        alertTestFinish(alert_last);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            }).start();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "ok";
    }

    protected void chargerTest() {
        int current_average = 0;
        try {
            // Accepts microvolts or millivolts: 3900000 becomes 3.9 and 3900 also becomes 3.9.
            float battery_volt = Integer.parseInt(AppFeature.readFileByLine(BATTERY_VOLT));
            LogUtil.d(TAG, "battery_volt:" + battery_volt);
            if (battery_volt > 1000000) {
                battery_volt = battery_volt / 1000000;
            } else {
                battery_volt = battery_volt / 1000;
            }
            // Only a battery voltage in [3.5, 4.1) continues; otherwise the result is "-2,0".
            if (battery_volt >= 4.1 || battery_volt < 3.5) {
                setSystemProperty(PROP_FAST_CHARGE_RESULT, "-2,0");
                LogUtil.d(TAG, "error_re, battery_volt is not in 3.5~4.1 ");
                return;
            }

            mChargerCheckCount = 10;
            while (mChargerCheckCount > 0) {
                String result = AppFeature.readFileByLine(CHARGING_VOLT);
                if (result != null && !"error".equals(result) && !"".equals(result)) {
                    float charge_volt = Float.parseFloat(result);
                    LogUtil.d(TAG, "charge_volt:" + charge_volt);
                    // Two scaling steps normalise to volts, e.g. 9000000 becomes 9000 and then
                    // 9.0; a reading of 9000 becomes 9.0 directly.
                    if (charge_volt > 1000000) {
                        charge_volt = charge_volt / 1000;
                    }
                    if (charge_volt > 1000) {
                        charge_volt = charge_volt / 1000;
                    }
                    if (charge_volt > 7.0) break;
                } else {
                    LogUtil.d(TAG, "get charge_volt Exception");
                    throw new Exception();
                }
                mChargerCheckCount--;
                Thread.sleep(1000);
            }
            // Reaching zero means ten one-second polls never saw more than 7 V, giving "-3,0".
            if (mChargerCheckCount > 0) {
            } else {
                setSystemProperty(PROP_FAST_CHARGE_RESULT, "-3,0");
                LogUtil.d(TAG, "error_re, charge volt is below 7.0v");
                return;
            }
        } catch (Exception ex) {
            // Exceptions in the voltage stage are only logged, and the test still goes on to the
            // fast-charge stage.
            ex.printStackTrace();
        }

        try {
            mChargerCheckCount = 10;
            while (mChargerCheckCount > 0) {
                String charge_check = AppFeature.readFileByLine(CHARGER_CHECK);
                LogUtil.d(TAG, CHARGER_CHECK + ":" + charge_check);
                // A null reading throws here and ends up in the outer catch as "-1,0".
                if (charge_check.equals("1")) {
                    break;
                }
                mChargerCheckCount--;
                Thread.sleep(1000);
            }
            // Ten polls without CHARGER_CHECK reading 1 give "-4,0".
            if (mChargerCheckCount > 0) {
            } else {
                setSystemProperty(PROP_FAST_CHARGE_RESULT, "-4,0");
                LogUtil.d(TAG, "error_re, not enter fast charge");
                return;
            }


            // start fast charge immediately
            LogUtil.d(TAG, "enable fast charge immediately");

            // The flag is set before writing 1 to charge device 3, which starts fast charging.
            mFactoryModeState = true;
            /* prep: echo 1 for fast charge */
            AppFeature.sendMessage("executeCmd echo 1 > " + getChargeDev(3));

            // The screen stays off during the 10-second settle and the 10-second sampling, and
            // comes back on before the verdict.
            setBrightnessOff();
            Thread.sleep(10000);
            mChargerCheckCount = 10;
            mChargerCurrentCount = 0;
            mChargerCurrentTotal = 0;
            while (mChargerCheckCount > 0) {
                String charge_check = AppFeature.readFileByLine(CHARGER_CHECK);
                // Seconds where the check is not 1 are skipped, so fewer than ten samples may be
                // averaged.
                if (charge_check.equals("1")) {
                    String charge_current = AppFeature.readFileByLine(CHARGER_CURRENT);
                    int charge_current_int = Math.abs(Integer.parseInt(charge_current));
                    // Large readings are divided by ten, e.g. 45000 becomes 4500.
                    if (charge_current_int > 10000) {
                        charge_current_int = charge_current_int / 10;
                    }
                    mChargerCurrentTotal += charge_current_int;
                    mChargerCurrentCount++;
                }
                mChargerCheckCount--;
                Thread.sleep(1000);
            }
            LogUtil.d(TAG, "mChargerCurrentCount:" + mChargerCurrentCount + ", mChargerCurrentTotal:" + mChargerCurrentTotal);
            setBrightnessOn();
            if (mChargerCurrentCount > 0) {
                // Example: samples 4000 and 4200 give 8200 / 2 = 4100.
                current_average = Math.abs(mChargerCurrentTotal / mChargerCurrentCount);
                LogUtil.d(TAG, "current_average:" + current_average);

                // if single_fast_charge:1, any average current of at least 1800 passes
                Thread.sleep(2000);
                String single = SystemProperties.get("persist.vivo.single_fast_charge", "0"); // 1 or 0
                LogUtil.d(TAG, "single_fast_charge:" + single);
                // With the single-charge property set to 1, any average of at least 1800 passes
                // regardless of the range checks below.
                if ("1".equals(single) && current_average >= 1800) {
                    setSystemProperty(PROP_FAST_CHARGE_RESULT, "1," + current_average);
                    LogUtil.d(TAG, "test_over");
                    return;
                }

                LogUtil.d(TAG, "CHANGING_RANGE:[" + CHANGING_CURRENT_MIN + "," + CHANGING_CURRENT_MAX + "]");
                // Configured bounds are used only when both are nonzero; a pass writes "1,avg" and
                // a failure writes "2,avg".
                if (CHANGING_CURRENT_MIN != 0 && CHANGING_CURRENT_MAX != 0) {
                    if (current_average >= CHANGING_CURRENT_MIN && current_average <= CHANGING_CURRENT_MAX
                            || current_average >= -CHANGING_CURRENT_MAX &&
                            current_average <= -CHANGING_CURRENT_MIN) {
                        setSystemProperty(PROP_FAST_CHARGE_RESULT, "1," + current_average);
                        LogUtil.d(TAG, "test_over 1");
                    } else {
                        setSystemProperty(PROP_FAST_CHARGE_RESULT, "2," + current_average);
                        LogUtil.d(TAG, "error_re, current_average is no int scope!!");
                    }
                } else if (mProductModel.contains("PD1805")
                        || mProductModel.contains("PD1806")
						|| mProductModel.contains("PD1809")
                        || mProductModel.contains("PD1820")
						|| mProductModel.contains("PD1821")) {
                    // Reached only when a configured bound is zero; these models need 3500 to
                    // 4600, so 4100 passes and 3000 fails.
                    if (current_average >= 3500 && current_average <= 4600
                            || current_average >= -4600 && current_average <= -3500) {
                        setSystemProperty(PROP_FAST_CHARGE_RESULT, "1," + current_average);
                        LogUtil.d(TAG, "test_over 2");
                    } else {
                        setSystemProperty(PROP_FAST_CHARGE_RESULT, "2," + current_average);
                        LogUtil.d(TAG, "error_re, current_average is no int scope!!");
                    }
                } else {
                    // All other models accept 2100 to 4600.
                    if (current_average >= 2100 && current_average <= 4600
                            || current_average >= -4600 && current_average <= -2100) {
                        setSystemProperty(PROP_FAST_CHARGE_RESULT, "1," + current_average);
                        LogUtil.d(TAG, "test_over 3");
                    } else {
                        setSystemProperty(PROP_FAST_CHARGE_RESULT, "2," + current_average);
                        LogUtil.d(TAG, "error_re, current_average is no int scope!!");
                    }
                }
                // Returning here keeps the fallback failure below from overwriting the verdict.
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any exception in the fast-charge stage, including an unparsable current, reports
            // "-1,0".
            setSystemProperty(PROP_FAST_CHARGE_RESULT, "-1,0");
            LogUtil.d(TAG, "error_re, exception !!");
            return;
        }
        // Reached only when no sample saw CHARGER_CHECK read 1, so current_average is still 0 and
        // this writes "2,0".
        setSystemProperty(PROP_FAST_CHARGE_RESULT, "2," + current_average);
        LogUtil.d(TAG, "error_re, current_average is no int scope!!");
    }

    private void alertTestFinish(final int time) throws InterruptedException {

        // Waking the device makes the alert visible even if the screen is off.
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        pm.wakeUp(SystemClock.uptimeMillis());

        // turn on torch light
        openFlashlight();

        // AlertService receives the same duration through the "show_time" extra.
        Intent it = new Intent(mContext, AlertService.class);
        it.putExtra("show_time", time);
        mContext.startService(it);

        new Thread(new Runnable() {
            public void run() {
                try {
                    LogUtil.d(TAG, String.format("turn off torch light after %d seconds", time));
                    // The torch stays on for the alert time; sleeping on a separate thread lets
                    // the caller's thread finish.
                    Thread.sleep(time * 1000);

                    closeFlashlight();

                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    // In finally, so the finish property and the NTC save request are sent even if
                    // the sleep is interrupted.
                    setSystemProperty("persist.sys.fast_charge.test_finish", "1");
                    AppFeature.sendMessage("save_NTC_value");
                }
            }
        }).start();
    }

    @Deprecated
    private void torchLight(int state) {
        try {
            // Reflective route: builds android.hardware.Flashlight with the Context and calls
            // setFlashlightState(int); any failure is logged and swallowed.
            Class<?> c = Class.forName("android.hardware.Flashlight");
            Constructor<?> ct = c.getConstructor(new Class[]{Context.class});
            Object obj = ct.newInstance(mContext);
            Method m = c.getDeclaredMethod("setFlashlightState", int.class);
            m.invoke(obj, state);
        } catch (Exception e) {
            LogUtil.d(TAG, "reflect torchLight Exception", e);
        }
    }

    private void openFlashlight() {
        // Both helpers switch the rear main flash through CameraUtil.
        CameraUtil.onOffBackMainFlashLight(context, true);
    }

    private void closeFlashlight() {
        CameraUtil.onOffBackMainFlashLight(context, false);
    }
}
