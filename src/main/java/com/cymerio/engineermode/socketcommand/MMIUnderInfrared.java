/*
 * Switches two sensors on and off by text command; the sensors are looked up by numeric type, and
 * their readings are only written to the log. "under_infrared 1" wakes the screen, disables the
 * keyguard, fetches the SensorManager and both sensors, and registers one logging listener per
 * sensor. "under_infrared 0" unregisters those listeners. The manager, sensors and listeners are
 * static, so they are shared across every instance of this class, and a later instance can stop
 * what an earlier one started.
 */
package com.cymerio.engineermode.socketcommand;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.ScreenManagerUtil;

public class MMIUnderInfrared {
    private final String TAG = "MMIUnderInfrared";
    private Context mContext;
    /**
     * These sensor type numbers are passed to getDefaultSensor and compared with
     * event.sensor.getType().
     */
    static final private int UNDER_INFRARED_TYPE = 66552;
    static final private int TOUCH_INFRARED_TYPE = 66555;

    /**
     * This field is static and is created lazily on the first "on" request.
     */
    static private SensorManager mSensorManager = null;
    private static Sensor mUnderInfraredSensor = null;
    private static SensorEventListener mUnderInfraredListener = null;
    private static Sensor mTouchInfraredSensor = null;
    private static SensorEventListener mTouchInfraredListener = null;

    public MMIUnderInfrared(Context context) {
        mContext = context;
    }

    public String command(String msg) {
        LogUtil.d(TAG, "command msg: " + msg);

        // Matching uses contains, so this check runs before the "1" check: a message containing
        // both strings is treated as "off". Setting a sensor field to null marks that sensor as
        // stopped, while its listener field keeps its old value.
        if (msg.contains("under_infrared 0")) {
            if (mUnderInfraredSensor != null && mSensorManager != null && mUnderInfraredListener != null) {
                LogUtil.d(TAG, "unregisterListener mUnderInfraredListener");
                mSensorManager.unregisterListener(mUnderInfraredListener);
                mUnderInfraredSensor = null;
            }

            if (mTouchInfraredSensor != null && mSensorManager != null && mTouchInfraredListener != null) {
                LogUtil.d(TAG, "unregisterListener mTouchInfraredListener");
                mSensorManager.unregisterListener(mTouchInfraredListener);
                mTouchInfraredSensor = null;
            }

            return "ok";
        }

        if (msg.contains("under_infrared 1")) {
            // When both sensors are already held, the method replies "ok" without registering a
            // second pair of listeners.
            if (mUnderInfraredSensor != null && mTouchInfraredSensor != null) {
                return "ok";
            }

            ScreenManagerUtil.wakeup(mContext);
            ScreenManagerUtil.disableKeyguard(mContext, false);

            // The manager is fetched only once and then reused; if the service lookup still
            // returns null, the reply is "error".
            if (mSensorManager == null) {
                mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
            }
            if (mSensorManager == null) {
                LogUtil.d(TAG, "mSensorManager is still null");
                return "error";
            }

            // If only one sensor is found, the method returns "error" below. The found sensor
            // stays cached and is reused on the next "on" request.
            if (mUnderInfraredSensor == null) {
                mUnderInfraredSensor = mSensorManager.getDefaultSensor(UNDER_INFRARED_TYPE);
            }
            if (mTouchInfraredSensor == null) {
                mTouchInfraredSensor = mSensorManager.getDefaultSensor(TOUCH_INFRARED_TYPE);
            }
            if (mUnderInfraredSensor == null || mTouchInfraredSensor == null) {
                LogUtil.d(TAG, "Sensors is still null");
                return "error";
            }

            // A new listener object is created on each successful start; it logs only the first
            // value of each event.
            mUnderInfraredListener = new SensorEventListener() {
                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                }

                @Override
                public void onSensorChanged(SensorEvent event) {
                    if (event != null) {
                        if (UNDER_INFRARED_TYPE == event.sensor.getType()) {
                            LogUtil.d(TAG, "UNDER_INFRARED_TYPE values[0]:" + event.values[0]);
                        }
                    } else {
                        LogUtil.d(TAG, "SensorEvent is null!");
                    }
                }
            };
            // Registration happens only after both sensors are confirmed, so a failed lookup
            // leaves nothing registered.
            mSensorManager.registerListener(mUnderInfraredListener, mUnderInfraredSensor, SensorManager.SENSOR_DELAY_NORMAL);

            mTouchInfraredListener = new SensorEventListener() {
                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                }

                @Override
                public void onSensorChanged(SensorEvent event) {
                    if (event != null) {
                        if (TOUCH_INFRARED_TYPE == event.sensor.getType()) {
                            LogUtil.d(TAG, "TOUCH_INFRARED_TYPE values[0]:" + event.values[0]);
                        }
                    } else {
                        LogUtil.d(TAG, "SensorEvent is null!");
                    }
                }
            };
            mSensorManager.registerListener(mTouchInfraredListener, mTouchInfraredSensor, SensorManager.SENSOR_DELAY_NORMAL);

            return "ok";
        } else {
            // Any message without either substring gets "error".
            return "error";
        }
    }
}
