/*
 * Runs a pass/fail gyroscope check in which each axis passes once its rate exceeds 600 degrees per
 * second in either direction, and the whole check passes when all three have. Events from the
 * platform gyroscope, registered in onResume and removed in onPause, are summed over NUM samples.
 * Each window is then converted from rad/s to degrees per second, shown as whole numbers, and
 * compared against THRESHOLD. Axis flags are never cleared, so a pass stays through pause and
 * resume for the life of the activity.
 */
package com.cymerio.engineermode.sensor;

import android.app.Activity;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.widget.TextView;

import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;

public class GyroscopeCheck3 extends Activity implements SensorEventListener{
    private final String TAG = "GyroscopeCheck3";
    private TextView dataX, dataY, dataZ;
    private TextView checkResultX, checkResultY, checkResultZ;
    private TextView checkResult;
    /**
     * Samples per averaging window; with 1, every event is shown and checked on its own.
     */
    private final int NUM = 1;
    private SensorManager sensorManager = null;
    private boolean checkFlagX = false;
    private boolean checkFlagY = false;
    private boolean checkFlagZ = false;
    private int delayCntDPS = 0;
    private float valuesXSum = 0;
    private float valuesYSum = 0;
    private float valuesZSum = 0;

    /**
     * In degrees per second; the comparisons are strict, so exactly 600 does not pass.
     */
    private final int THRESHOLD = 600;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
        setContentView(R.layout.gyroscope_check3);

        dataX = (TextView)findViewById(R.id.raw_dataX);
        dataY = (TextView)findViewById(R.id.raw_dataY);
        dataZ = (TextView)findViewById(R.id.raw_dataZ);
        dataX.setTextColor(Color.RED);
        dataY.setTextColor(Color.BLUE);
        dataZ.setTextColor(Color.YELLOW);

        checkResultX = (TextView)findViewById(R.id.x_check_result);
        checkResultY = (TextView)findViewById(R.id.y_check_result);
        checkResultZ = (TextView)findViewById(R.id.z_check_result);
        checkResultX.setTextColor(Color.WHITE);
        checkResultY.setTextColor(Color.WHITE);
        checkResultZ.setTextColor(Color.WHITE);

        checkResult = (TextView)findViewById(R.id.check_result);
        checkResult.setTextColor(Color.GREEN);
        LogUtil.d(TAG, "Create");
    }
    @Override
    protected void onResume() {
        super.onResume();
        sensorManager.registerListener(this,sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE),SensorManager.SENSOR_DELAY_NORMAL);
        LogUtil.d(TAG, "Resume");
    }
    @Override
    protected void onPause() {
        super.onPause();
        sensorManager.unregisterListener(this);
        LogUtil.d(TAG, "onPause");
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Guards the counter and sums that persist between events.
        synchronized (this) {
            if(event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
                float valuesX = event.values[0];
                float valuesY = event.values[1];
                float valuesZ = event.values[2];
                delayCntDPS++;
                LogUtil.d(TAG,"  delayCntDPS " + delayCntDPS);
                valuesXSum += valuesX;
                valuesYSum += valuesY;
                valuesZSum += valuesZ;
                if (delayCntDPS == NUM) {
                    // Averages, then converts rad/s to degrees: a summed 11 rad/s with NUM 1 gives
                    // about 630.3, a pass, while 10 rad/s gives about 573.0, not a pass.
                    float valuesXAvg = valuesXSum/NUM * 180f/3.1415925f;
                    float valuesYAvg = valuesYSum/NUM * 180f/3.1415925f;
                    float valuesZAvg = valuesZSum/NUM * 180f/3.1415925f;

                    // The casts truncate only the shown text; the threshold test uses the
                    // unrounded float.
                    dataX.setText("     GX :  " + (int)valuesXAvg);
                    dataY.setText("     GY :  " + (int)valuesYAvg);
                    dataZ.setText("     GZ :  " + (int)valuesZAvg);

                    // Sign does not matter, so turning either way about the axis counts.
                    if(valuesXAvg < -THRESHOLD || valuesXAvg > THRESHOLD){
                        checkFlagX = true;
                        checkResultX.setText(GyroscopeCheck3.this.getString(R.string.gyroscope_x_check_pass));
                    }
                    if(valuesYAvg < -THRESHOLD || valuesYAvg > THRESHOLD){
                        checkFlagY = true;
                        checkResultY.setText(GyroscopeCheck3.this.getString(R.string.gyroscope_y_check_pass));
                    }
                    if(valuesZAvg < -THRESHOLD || valuesZAvg > THRESHOLD){
                        checkFlagZ = true;
                        checkResultZ.setText(GyroscopeCheck3.this.getString(R.string.gyroscope_z_check_pass));
                    }

                    // Re-evaluated on every window, so the overall pass appears on the window
                    // where the last axis passes.
                    if (checkFlagX && checkFlagY && checkFlagZ){
                        checkResult.setText(GyroscopeCheck3.this.getString(R.string.gyroscope_check_pass));
                    }

                    // Starts a fresh window; without this the sums would keep growing and the
                    // counter would never equal NUM again.
                    delayCntDPS = 0;
                    valuesXSum = 0;
                    valuesYSum = 0;
                    valuesZSum = 0;
                }
            }
        }
    }
}
