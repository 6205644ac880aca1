/*
 * Serves ultrasound text commands by turning each keyword into audio HAL parameters that it sets
 * or reads through AudioManager, plus a proximity sensor listener. command() runs the handler for
 * the first keyword found in the message and returns that handler's reply string. Calibration
 * starts with one parameter write. Stopping reads the calibration parameter and then switches
 * calibration off. Enabling changes the voice setup through SoundTest, sets the ultrasound mode
 * parameter and registers the shared static listener; disabling undoes these steps in reverse
 * order.
 */
package com.cymerio.engineermode.socketcommand;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.text.TextUtils;

import com.cymerio.engineermode.audio.SoundTest;
import com.cymerio.engineermode.utils.LogUtil;

public class UltraSoundCommand {
    private final static String TAG = "UltraSoundCommand";

    private Context mContext;
    private AudioManager mAudioManager = null;
    private SensorManager mSensorManager = null;
    private Sensor mProximitySensor = null;

    public UltraSoundCommand(Context context) {
        this.mContext = context;
        mAudioManager = (AudioManager) mContext
                .getSystemService(Context.AUDIO_SERVICE);

        mSensorManager = (SensorManager) mContext
                .getSystemService(Context.SENSOR_SERVICE);
        mProximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
    }

    /**
     * Matching uses contains, so text around a keyword is ignored. Enable and disable always
     * answer "ok", even when their handler catches an exception, because their return strings are
     * not assigned to result.
     */
    public String command(String msg) {
        String result = "ok";
        if (msg.contains("ultra_sound_calibrate_start")) {
            result = startCalibrate();
        } else if (msg.contains("ultra_sound_calibrate_stop")) {
            result = stopCalibrate();
        } else if (msg.contains("ultra_sound_get_calibrate_result")) {
            result = getCalibrateResult();
        } else if (msg.contains("ultra_sound_enable")) {
            registerSensor();
        } else if (msg.contains("ultra_sound_disable")) {
            unregisterSensor();
        } else if (msg.contains("ultra_sound_get_state")) {
            result = getState();
        } else {
            result = "error command!";
        }
        return result;
    }

    private String startCalibrate() {
        mAudioManager.setParameters("audio_ultrasound_calib=1");
        return "ok";
    }

    private String stopCalibrate() {
        String retStr = null;
        // The value is read before the next line writes 0, so the reply carries what the HAL
        // reports while calibration is still on; a null or empty reply becomes "fail".
        retStr = mAudioManager.getParameters("audio_ultrasound_calib");
        mAudioManager.setParameters("audio_ultrasound_calib=0");
        if (TextUtils.isEmpty(retStr)) {
            retStr = "fail";
        }
        return retStr;
    }

    private String getCalibrateResult() {
        String retStr = null;
        // Same rule as stopCalibrate: a null or empty HAL reply is answered as "fail", and
        // anything else is passed back unchanged.
        retStr = mAudioManager.getParameters("audio_ultrasound_calib_get");
        LogUtil.d(TAG, "getCalibrateResult = " + retStr);
        if (TextUtils.isEmpty(retStr)) {
            retStr = "fail";
        }
        return retStr;
    }

    private String registerSensor() {
        LogUtil.d(TAG, "registerSensor ");
        try {
            // The voice setup is changed before the mode parameter is set and the listener is
            // registered; unregisterSensor undoes them in the opposite order. Any exception is
            // printed and turned into an error string.
            SoundTest.setDefaultVoice(mContext);
            mAudioManager.setParameters("audio_ultrasound_atmode=2");
            mSensorManager.registerListener(eventListener, mProximitySensor,
                    SensorManager.SENSOR_DELAY_NORMAL);
            // A value of -1 means no proximity reading has arrived since this enable.
            eventValue = -1;
            return "ok";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "registerSensor error";
    }

    private String unregisterSensor() {
        LogUtil.d(TAG, "unregisterSensor ");
        try {
            mSensorManager.unregisterListener(eventListener);
            mAudioManager.setParameters("audio_ultrasound_atmode=0");
            SoundTest.restoreDefaultVoice(mContext);
            eventValue = -1;
            return "ok";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "unregisterSensor error";
    }

    /**
     * Static, so all instances share one reading and one listener. The listener stores values[0]
     * only for proximity events.
     */
    private static float eventValue = -1;
    private static SensorEventListener eventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (Sensor.TYPE_PROXIMITY == event.sensor.getType()) {
                eventValue = event.values[0];
                LogUtil.d(TAG, "onSensorChanged eventValue = " + eventValue);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) { }
    };

    private String getState() {
        String value = null;
        String[] values = null;
        float near_value = 0f;
        float far_value = -1f;
        float distance = -1f;

        // After every '=' is removed, the reply must split on single spaces into exactly two
        // numbers, near then far. For "8 2" the method returns "8.0,4.0000", the ratio printed
        // with four decimals. A far value of 0 returns near and far unchanged, e.g. "8.0,0.0". An
        // empty reply or any other shape returns "0,0", and a non-numeric token throws
        // NumberFormatException out of command.
        value = mAudioManager.getParameters("audio_ultrasound_nearfar");
        LogUtil.d(TAG, "getState value : " + value);
        if (!TextUtils.isEmpty(value)) {
            value = value.replace("=", "");
            values = value.split(" ");
            if (values != null && values.length == 2) {
                near_value = Float.parseFloat(values[0]);
                far_value = Float.parseFloat(values[1]);

                if (far_value != 0) {
                    distance = (near_value / far_value);
                    return near_value + ","
                            + String.format("%.4f",distance);
                }
                return near_value + ","
                        + far_value;
            }
        }
        return "0,0";
    }
}
