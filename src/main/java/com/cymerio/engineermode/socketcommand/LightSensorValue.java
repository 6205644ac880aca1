/*
 * Reads the ambient light sensor for a socket command and formats the current, calibrated and
 * final values into one string. command registers a listener, then blocks on mLock for up to two
 * seconds. The listener fills mResult and wakes the caller, except in waitForZero mode, where it
 * keeps updating mResult but wakes the caller only once the current value is zero or below. The
 * listener is removed after the wait, and a null mResult is returned as "error".
 */
package com.cymerio.engineermode.socketcommand;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemProperties;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.utils.LogUtil;

public class LightSensorValue {

    private final Object mLock = new Object();
    SensorManager sensorManager = null;
    String mResult = null;
    private Context mContext;
    private SensorEventListener mSensorEventListener = null;
    private static final String LOGTAG = LightSensorValue.class.getSimpleName();
    /**
     * Static, so command resets it at the start of each call. It is set when the parameter
     * contains "waitForZero".
     */
    private static boolean waitForZero = false;

    public LightSensorValue(Context context) {
        mContext = context;
    }

    public String command(String para) {
        waitForZero = false;
        if (para != null && para.contains("waitForZero")) {
            waitForZero = true;
        }

        // The lock is held while registering; wait releases it so the listener can enter its own
        // synchronized block.
        synchronized (mLock) {
            mSensorEventListener = new SensorEventListener() {

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {

                }

                @Override
                public void onSensorChanged(SensorEvent event) {
                    if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
                        int l_num = 500;
                        // Scales the raw value by 500 divided by the threshold property, which
                        // defaults to 500. For example, raw 300 with threshold 600 gives 300 * 500
                        // / 600 = 250, and both scaled values use this same formula.
                        float f_num = Float.parseFloat(SystemProperties.get("persist.sys.light_threshold", "500"));
                        int current_value = (int) (event.values[0]);
                        int test_value = (int) (current_value * l_num / f_num);
                        int stand_value = (int) (current_value * l_num / f_num);

                        // LCM light sensor: current value in values[1], calibrated value in values[0]
                        if (AppFeature.BBK_LCM_LIGHT_SENSOR) {
                            current_value = (int) (event.values[1]);
                            test_value = (int) (event.values[0]);
                            stand_value = (int) (event.values[0]);
                        }
                        synchronized (mLock) {
                            mResult = "+Current:" + current_value;
                            mResult += ";+CalTest:" + test_value;
                            mResult += ";+Final:" + stand_value + ";";
                            LogUtil.d(LOGTAG, "mResult:" + mResult);
                            if (waitForZero) {
                                LogUtil.d(LOGTAG, "current_value:" + current_value);
                                // In waitForZero mode, a positive reading updates mResult but does
                                // not wake the caller. The two-second wait can then end holding
                                // the last non-zero reading.
                                if (current_value > 0) {
                                    return;
                                }
                            }
                            mLock.notifyAll();
                        }

                    }
                }
            };

            try {
                LogUtil.d(LOGTAG, "registerListener()");
                sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
                sensorManager.registerListener(mSensorEventListener,
                        sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT),
                        SensorManager.SENSOR_DELAY_NORMAL);
                LogUtil.i(LOGTAG, "wait(2000)");
                // Times out after 2000 ms if the listener never wakes the caller.
                mLock.wait(2 * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (sensorManager != null && mSensorEventListener != null) {
            LogUtil.d(LOGTAG, "unregisterListener()");
            sensorManager.unregisterListener(mSensorEventListener);
            mSensorEventListener = null;
        }

        LogUtil.i(LOGTAG, "mResult:" + mResult);
        // mResult is not cleared per command, so "error" appears only when no reading has arrived
        // since this object was created.
        if (mResult == null) {
            return "error";
        }
        return mResult;
    }

}
