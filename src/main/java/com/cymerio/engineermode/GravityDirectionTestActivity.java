/*
 * Reads the accelerometer while the activity is resumed, converts each sampled reading to milli-g
 * and shows it, and on a button press judges the latest values after a one-second delay. The
 * sensor listener and the button both post messages to one Handler, so the shared mGx, mGy and mGz
 * fields are written by update and read by checkValue on the main thread. At most one sample is
 * queued at a time, delivered 100 ms after it was taken. The verdict is shown on screen and passed
 * to EngineerTestBase.returnResult.
 */
package com.cymerio.engineermode;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cymerio.engineermode.utils.LogUtil;

public class GravityDirectionTestActivity extends Activity {

    private static final String TAG = "GravityDirectionTestActivity";
    private int MSG_ACCELEROMETER = 0;
    private int MSG_CHECK = 1;

    private SensorManager mSensorManager;
    private Button mTestBtn;

    private TextView mGxTv;
    private TextView mGyTv;
    private TextView mGzTv;
    private TextView mTestResultTv;

    private int mGx = 0;
    private int mGy = 0;
    private int mGz = 0;
    private GravitySensorEventListener mGravitySensorEventListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gravity_direction_test);

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mGravitySensorEventListener = new GravitySensorEventListener();

        mGxTv = (TextView) findViewById(R.id.tv_x);
        mGyTv = (TextView) findViewById(R.id.tv_y);
        mGzTv = (TextView) findViewById(R.id.tv_z);
        mTestResultTv = (TextView) findViewById(R.id.tv_result);

        mTestBtn = (Button) findViewById(R.id.btn_test);
        mTestBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mTestBtn.setEnabled(false);
                mTestResultTv.setText("");
                // The one-second delay lets fresh samples arrive before checkValue reads the
                // fields; the button stays disabled until checkValue re-enables it.
                mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_CHECK), 1000);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.d(TAG, "resume");
        mSensorManager.registerListener(mGravitySensorEventListener,
                mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.d(TAG, "pause");

        // Removing queued messages stops a pending update or check from touching the views after
        // the activity is paused.
        mSensorManager.unregisterListener(mGravitySensorEventListener);
        mHandler.removeMessages(MSG_ACCELEROMETER);
        mHandler.removeMessages(MSG_CHECK);
    }

    /**
     * check value and update ui
     */
    private void checkValue() {
        String result = null;
        // check gravity
        if (mGx < 300 || mGx > 700) {
            result = getResources().getString(R.string.gravity_x_axis_abnormality);
        }
        if (mGy < 300 || mGy > 700) {
            if (result != null) {
                result += "\n";
            } else {
                result = "";
            }
            result += getResources().getString(R.string.gravity_y_axis_abnormality);
        }
        if (mGz <= 0) {
            if (result != null) {
                result += "\n";
            } else {
                result = "";
            }
            result += getResources().getString(R.string.gravity_z_axis_abnormality);
        }

        // Only a null result, meaning no axis failed, reports success.
        if (result == null) {
            result = getResources().getString(R.string.gravity_qualification);
            EngineerTestBase.returnResult(GravityDirectionTestActivity.this, false, true);
        } else {
            EngineerTestBase.returnResult(GravityDirectionTestActivity.this, false, false);
        }
        mTestResultTv.setText(getResources().getString(R.string.gravity_direction_self_check)
                + "\n" + result);
        mTestBtn.setEnabled(true);

    }

    /**
     * update value to ui.
     * 
     * @param data
     */
    private void update(String data) {
        if (data == null) {
            return;
        }

        try {
            String[] value = data.split(";");

            if (value == null || value.length != 3) {
                return;
            }

            // Float.valueOf throws on malformed text; the catch below drops that sample and leaves
            // the previous values on screen.
            float x = Float.valueOf(value[0]);
            float y = Float.valueOf(value[1]);
            float z = Float.valueOf(value[2]);
            // Dividing by standard gravity turns m/s² into milli-g, and the int cast truncates:
            // 4.9 m/s² gives 4900 / 9.80665 ≈ 499.7, stored as 499, which passes the X/Y check.
            mGx = (int) (x * 1000 / 9.80665f);
            mGy = (int) (y * 1000 / 9.80665f);
            mGz = (int) (z * 1000 / 9.80665f);
            LogUtil.d(TAG, "mGx:" + mGx + "mGy:" + mGy + ", mGz:" + mGz);

            mGxTv.setText("GX(mg): " + mGx);
            mGyTv.setText("GY(mg): " + mGy);
            mGzTv.setText("GZ(mg): " + mGz);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_ACCELEROMETER) { // read value
                update((String) msg.obj);
            } else if (msg.what == MSG_CHECK) { // check value
                checkValue();
            }
        }
    };

    private final class GravitySensorEventListener implements SensorEventListener {

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        public void onSensorChanged(SensorEvent event) {
            LogUtil.d(TAG, "sensorType:" + event.sensor.getType());
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // Skips the event while a sample is still queued, so intermediate readings are
                // dropped rather than piling up in the Handler.
                if (mHandler.hasMessages(MSG_ACCELEROMETER)) {
                    return;
                }

                Message msg = mHandler.obtainMessage();
                // Packs the three axis values into one semicolon-separated string, which update
                // splits back into exactly three parts.
                msg.obj = event.values[0] + ";" + event.values[1] + ";" + event.values[2];
                msg.what = MSG_ACCELEROMETER;
                mHandler.sendMessageDelayed(msg, 100);
            }
        }
    }
}
