/*
 * Displays gyroscope readings three ways: raw counts and a scaled form polled from the
 * EngineerVivoSensorTest singleton, and calibrated platform sensor values converted to degrees per
 * second. Raw data moves through a chain. onResume starts a thread running mRefreshRunnable, which
 * fills TestVal and posts MSG_REFRESH 200 ms later. MyHandler then updates the raw views on the
 * main thread and, unless paused, starts the next thread. Calibrated data arrives separately
 * through onSensorChanged, and onPause unregisters the listener, sets isPause and drops queued
 * messages, which ends the polling chain.
 */
package com.cymerio.engineermode.sensor;

import android.app.Activity;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;
import com.quaveria.EngineerSensorTestResult;
import com.quaveria.EngineerVivoSensorTest;

public class GyroscopeCheck extends Activity implements SensorEventListener{
    private final String TAG = "GyroscopeCheck";
    TextView dataX, dataY, dataZ;
    TextView rawDataX,rawDataY,rawDataZ;
    TextView rawConvertDataX,rawConvertDataY,rawConvertDataZ;
    SensorManager sensorManager = null;
    private final Object LOCK = new Object();
    /**
     * Event timestamp, in nanoseconds, of the last calibrated sample shown; starting at 0 lets the
     * first event through.
     */
    private long mTimestamp = 0;
    private EngineerVivoSensorTest mEngineerVivoSensorTest = null;

    /**
     * Written by the polling thread through getAllTestResult and read by MyHandler on the main
     * thread; only TestVal is displayed, while the three base arrays are only logged.
     */
    private float TestVal[] = new float[3];
    private float DefBase[] = new float[3];
    private float MinBase[] = new float[3];
    private float MaxBase[] = new float[3];
    private final static int MSG_REFRESH = 1;
    private MyHandler mHandler;
    private boolean isPause = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
        setContentView(R.layout.gyroscope_check);
        mHandler = new MyHandler();

        rawDataX = (TextView)findViewById(R.id.raw_dataX);
        rawDataY = (TextView)findViewById(R.id.raw_dataY);
        rawDataZ = (TextView)findViewById(R.id.raw_dataZ);
        rawDataX.setTextColor(Color.BLUE);
        rawDataY.setTextColor(Color.BLUE);
        rawDataZ.setTextColor(Color.BLUE);

        rawConvertDataX = (TextView)findViewById(R.id.raw_convert_dataX);
        rawConvertDataY = (TextView)findViewById(R.id.raw_convert_dataY);
        rawConvertDataZ = (TextView)findViewById(R.id.raw_convert_dataZ);
        rawConvertDataX.setTextColor(Color.RED);
        rawConvertDataY.setTextColor(Color.RED);
        rawConvertDataZ.setTextColor(Color.RED);

        dataX = (TextView)findViewById(R.id.dataX);
        dataY = (TextView)findViewById(R.id.dataY);
        dataZ = (TextView)findViewById(R.id.dataZ);
        dataX.setTextColor(Color.GREEN);
        dataY.setTextColor(Color.GREEN);
        dataZ.setTextColor(Color.GREEN);
    }
    @Override
    protected void onResume() {
        super.onResume();
        sensorManager.registerListener(this,sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE),SensorManager.SENSOR_DELAY_NORMAL);
        isPause = false;
        // Starts one polling chain per resume; each link spawns the next from MyHandler.
        new Thread(mRefreshRunnable).start();
        LogUtil.d(TAG, "Resume");
    }
    @Override
    protected void onPause() {
        super.onPause();
        sensorManager.unregisterListener(this);
        isPause = true;
        if (mHandler != null) {
            // Drops a pending delayed MSG_REFRESH so it cannot start another poll after pausing.
            mHandler.removeCallbacksAndMessages(null);
        }
        LogUtil.d(TAG, "onPause");
    }

    /**
     * Created on the main thread in onCreate, so its messages run there and may touch the views.
     */
    private class MyHandler extends Handler {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH:
                    rawDataX.setText(GyroscopeCheck.this.getString(R.string.gyroscope_original_data)
                            + "\nORG_GX(digit): " + (int)TestVal[0]);

                    rawDataY.setText("ORG_GY(digit): " + (int)TestVal[1]);

                    rawDataZ.setText("ORG_GZ(digit): " + (int)TestVal[2]);

                    rawConvertDataX.setText(GyroscopeCheck.this.getString(R.string.gyroscope_original_convert_data)
                            + "\n     GX    (dps): " + (int)TestVal[0]*70/1000);

                    rawConvertDataY.setText("     GY    (dps): " + (int)TestVal[1]*70/1000);

                    rawConvertDataZ.setText("     GZ    (dps): " + (int)TestVal[2]*70/1000);
                    // Re-arms the poll only while resumed; otherwise the chain stops here.
                    if (!isPause)
                        new Thread(mRefreshRunnable).start();
                    break;
            }
        }
    }

    private Runnable mRefreshRunnable = new Runnable() {
        public void run() {
            LogUtil.d(TAG, "mRefreshRunnable");
            int arg[] = new int[1];
            arg[0] = 1;
            EngineerSensorTestResult testresult = new EngineerSensorTestResult();
            mEngineerVivoSensorTest = EngineerVivoSensorTest.getInstance();
            // Requests gyroscope data with arg {1}; results land in testresult and are copied into
            // the shared arrays below.
            mEngineerVivoSensorTest.engineerVivoSensorTest(EngineerVivoSensorTest.GYRO_DATA_TEST,testresult,arg,1);
            int ret = testresult.getAllTestResult(TestVal, DefBase, MinBase, MaxBase);
            LogUtil.d(TAG, "ret="+ret);
            LogUtil.d(TAG, "TestVal=["+TestVal[0]+","+TestVal[1]+","+TestVal[2]+"] "
                            +"DefBase=["+DefBase[0]+","+DefBase[1]+","+DefBase[2]+"] "
                            +"MinBase=["+MinBase[0]+","+MinBase[1]+","+MinBase[2]+"] "
                            +"MaxBase=["+MaxBase[0]+","+MaxBase[1]+","+MaxBase[2]+"]");
            // Hands display to the main thread after 200 ms, which also sets the poll rate, since
            // the next thread starts only from the handler.
            mHandler.sendEmptyMessageDelayed(MSG_REFRESH, 200);
        }
    };

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
    @Override
    public void onSensorChanged(SensorEvent event) {
        if(event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            // Timestamps are nanoseconds, so 200000000 drops events less than 200 ms after the
            // last shown one: an event 150 ms later is skipped and one 250 ms later is shown.
            if (event.timestamp - mTimestamp < 200000000) {
                LogUtil.d(TAG, "<200ms");
                return;
            }
            mTimestamp = event.timestamp;
            synchronized (LOCK) {
                float valX = event.values[0];
                float valY = event.values[1];
                float valZ = event.values[2];

                dataX.setText(GyroscopeCheck.this.getString(R.string.gyroscope_calibrated_data)
                        + "\n     GX    (dps): " + String.format("%8.2f",180.0f*valX/3.1415926f));
                dataY.setText("     GY    (dps): " + String.format("%8.2f",180.0f*valY/3.1415926f));
                dataZ.setText("     GZ    (dps): " + String.format("%8.2f",180.0f*valZ/3.1415926f) +"\n");
            }
        }
    }
}
