/*
 * Shows accelerometer readings two ways and warns when the device is turned too far.
 * onSensorChanged accepts at most one event per 200 ms of sensor time and shows each axis in
 * milli-g. It then low-pass filters the vector, with a strength chosen from how close the
 * magnitude is to gravity and how tilted the device is, and turns the filtered x and y into an
 * angle that raises a toast beyond 60 degrees. Separately, onResume starts a worker thread that
 * fetches raw digit readings from the engineer sensor-test singleton and posts MSG_REFRESH 200 ms
 * later. The handler shows those readings and starts the next thread unless isPause is set, which
 * forms a refresh loop that onPause ends.
 */
package com.cymerio.engineermode.sensor;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;
import android.widget.Toast;

import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;
import com.quaveria.EngineerSensorTestResult;
import com.quaveria.EngineerVivoSensorTest;

public class GSensorCheck extends Activity implements SensorEventListener {
    private final String TAG = "GSensorCheck";
    /**
     * Filter state starts at zero, so early outputs are pulled toward zero; with a coefficient of
     * 1/2, the first filtered value is half the reading.
     */
    private float[] mFilteredVector = { 0, 0, 0 };
    /**
     * Multiplies radians into degrees, about 57.3 degrees per radian.
     */
    private static final float RADIANS_TO_DEGREES = (float) (180 / Math.PI);
    SensorManager sensorManager = null;
    private Toast mToast = null;
    private final Object LOCK = new Object();
    /**
     * Sensor timestamp in nanoseconds of the last accepted event; starting at 0 lets the first
     * event through.
     */
    private long mTimestamp = 0;
    TextView GX; 
    TextView GY; 
    TextView GZ;
    TextView dataX;
    TextView dataY;
    TextView dataZ;
    TextView GAngle; 
    TextView rawdataX; 
    TextView rawdataY; 
    TextView rawdataZ;  
    
    private final int MSG_REFRESH = 0x01;
    private MyHandler mHandler;

    private EngineerVivoSensorTest mEngineerVivoSensorTest = null;
    /**
     * Latest accelerometer values copied in onSensorChanged under LOCK.
     */
    private float[] TestVal = new float[3];
    /**
     * Filled by the worker thread in mRefreshRunnable and read by MyHandler on the main thread.
     */
    private float[] TestVal_digit = new float[3];
    private float[] DefBase_digit = new float[3];
    private float[] MinBase_digit = new float[3];
    private float[] MaxBase_digit = new float[3];
    /**
     * Checked by MyHandler before it starts another refresh thread.
     */
    private boolean isPause = false;
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        sensorManager = (SensorManager) this
                .getSystemService(Context.SENSOR_SERVICE);
        setContentView(R.layout.gsensor_check_screen);
        mHandler = new MyHandler();
        GX = (TextView)findViewById(R.id.GX);
        GY = (TextView)findViewById(R.id.GY);
        GZ = (TextView)findViewById(R.id.GZ);
        GX.setTextColor(0xff0000FF);
        GY.setTextColor(0xff0000FF);
        GZ.setTextColor(0xff0000FF);
        
        dataX = (TextView)findViewById(R.id.dataX);
        dataY = (TextView)findViewById(R.id.dataY);
        dataZ = (TextView)findViewById(R.id.dataZ);
        dataX.setTextColor(0xffFF0000);
        dataY.setTextColor(0xffFF0000);
        dataZ.setTextColor(0xffFF0000);

        rawdataX = (TextView)findViewById(R.id.rawdataX);
        rawdataY = (TextView)findViewById(R.id.rawdataY);
        rawdataZ = (TextView)findViewById(R.id.rawdataZ);
        rawdataX.setTextColor(0xff00FF00);
        rawdataY.setTextColor(0xff00FF00);
        rawdataZ.setTextColor(0xff00FF00);
        GAngle = (TextView)findViewById(R.id.GAngle);
    }

    @Override
    protected void onResume() {
        LogUtil.d(TAG, "onResume");
        // Cleared before the refresh thread starts so that its first MSG_REFRESH continues the
        // loop.
        isPause = false;
        super.onResume();
        sensorManager.registerListener(this,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);
        new Thread(mRefreshRunnable).start();
    }

    @Override
    protected void onPause() {
        LogUtil.d(TAG, "onPause");
        // Set first because a worker thread still running can post MSG_REFRESH after the queue is
        // cleared; the handler then shows that reading once and does not restart the loop.
        isPause = true;
        super.onPause();
        sensorManager.unregisterListener(this);
        if (mToast != null) {
            mToast.cancel();
        }

        if (mHandler != null) {
            // A null token removes every pending message and callback of this handler.
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    public void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "onDestroy");
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
    
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
            return;
        }

        // Timestamps are in nanoseconds, so 200 * 1000000 is 200 ms; this product fits in an int.
        if ((event.timestamp - mTimestamp) < (200 * 1000000)) {
            LogUtil.d(TAG, "<200ms");
            return;
        }
        mTimestamp = event.timestamp;
        float[] vector;
        synchronized (LOCK) {
            // At most three values are copied; a shorter array leaves the remaining entries from
            // the previous event.
            if (event.values.length > 3) {
                for (int i = 0; i < 3; ++i) {
                     TestVal[i] = event.values[i];
                }
            } else {
                for (int i = 0; i < event.values.length; ++i) {
                    TestVal[i] = event.values[i];
                }
            }

            // Converts m/s² to milli-g and truncates: a reading equal to
            // SensorManager.GRAVITY_EARTH shows 1000.
            GX.setText(getString(R.string.gyroscope_calibrated_data) + "\nGX     (mg): " + (int)(TestVal[0] * 1000 / SensorManager.GRAVITY_EARTH));
            GY.setText("GY     (mg): " + (int)(TestVal[1] * 1000 / SensorManager.GRAVITY_EARTH));
            GZ.setText("GZ     (mg): " + (int)(TestVal[2] * 1000 / SensorManager.GRAVITY_EARTH));

            float magnitude = vectorMagnitude(TestVal[0], TestVal[1], TestVal[2]);
            // How far the total acceleration is from 1 g; above 1 m/s² the device counts as being
            // moved.
            float diff = Math.abs(magnitude - SensorManager.GRAVITY_EARTH);
            // Angle between the vector and the x-y plane: upright with z = 0 gives 0, and lying
            // flat with z equal to the magnitude gives 90.
            float tiltAngle = tiltAngle(TestVal[2], magnitude);
            
            float coeff = 0.5f;
            // Above 65 degrees the event ends here, so the filter state, the angle view and the
            // toast are all left unchanged.
            if (tiltAngle > 65.0f) {
                // force the angle calculation to stop while lateral
                // acceleration is higher.
                // magnitude is taken as reliable.
                return;
            } if (diff > 1.0f) {
                // when not approaching gravity, heavily filter
                coeff = 1.0f / 26.0f;
            } else if (tiltAngle > 45.0f) {
                // when approaching gravity but still high lateral acceleration
                // heavily filter
                coeff = 1.0f / 4.0f;
            } else {
                // in normal situation, start trusting the new values more than
                // previous.
                coeff = 1.0f / 2.0f;
            }
            
            // Each axis moves toward the new reading by coeff; for example, input 8, average 4 and
            // coeff 0.5 give 6.
            mFilteredVector[0] = lowpassFilter(TestVal[0], mFilteredVector[0],
                    coeff);
            mFilteredVector[1] = lowpassFilter(TestVal[1], mFilteredVector[1],
                    coeff);
            mFilteredVector[2] = lowpassFilter(TestVal[2], mFilteredVector[2],
                    coeff);

            vector = mFilteredVector;
            float gX = vector[0];
            float gY = vector[1];
            // Angle of the filtered x-y vector from the y axis, in the range -180 to 180: x = 0
            // with y positive gives 0, and x = -9.8 with y = 0 gives 90.
            int argax = Math.round((float)Math.atan2(-gX, gY) * RADIANS_TO_DEGREES);
            GAngle.setText("angle:"+Integer.toString(argax));
            argax = Math.abs(argax);
            if (argax > 60) {
                // One toast is created and reused, so repeated events re-show it instead of
                // stacking new ones.
                if (mToast == null) {
                    mToast = Toast.makeText(this, R.string.g_check_hint,
                            Toast.LENGTH_SHORT);
                }
                mToast.show();
            }
        }
    }

    private float vectorMagnitude(float x, float y, float z) {
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

    private float tiltAngle(float z, float magnitude) {
        return Math.abs((float) Math.asin(z / magnitude) * RADIANS_TO_DEGREES);
    }

    private float lowpassFilter(float input, float average, float coeff) {
        return (coeff * input) + ((1.0f - coeff) * average);
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        LogUtil.d(TAG, "onSaveInstanceState");
    }

    /**
     * Constructed in onCreate on the main thread, so refresh messages are handled there and can
     * update the views.
     */
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_REFRESH) {
                rawdataX.setText(getString(R.string.gyroscope_original_data) + "\nORG_GX(digit): " + (int)TestVal_digit[0]);
                rawdataY.setText("ORG_GY(digit): " + (int)TestVal_digit[1]);
                rawdataZ.setText("ORG_GZ(digit): " + (int)TestVal_digit[2]);
                // Converts digits at 1024 per g into milli-g, truncated: 1024 gives 1000 and 512
                // gives 500.
                dataX.setText(getString(R.string.gyroscope_original_convert_data) + "\nORG_GX (mg): " + (int)(TestVal_digit[0]  * 1000 / 1024));
                dataY.setText("ORG_GY (mg): " + (int)(TestVal_digit[1] * 1000 / 1024));
                dataZ.setText("ORG_GZ (mg): " + (int)(TestVal_digit[2] * 1000 / 1024));
                if (!isPause) {
                    // Each refresh starts a new worker thread, so only one fetch is in flight at a
                    // time while the loop runs.
                    new Thread(mRefreshRunnable).start();
                }
            }
        }
    }

    /**
     * Runs off the main thread: it queries the sensor-test singleton, which fills TestVal_digit
     * through getAllTestResult, then asks the handler to show it.
     */
    private Runnable mRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            LogUtil.d(TAG, "mRefreshRunnable");
            EngineerSensorTestResult info = new EngineerSensorTestResult();
            int[] extra = new int[1];
            extra[0] = 1;
            mEngineerVivoSensorTest = EngineerVivoSensorTest.getInstance();
            mEngineerVivoSensorTest.engineerVivoSensorTest(EngineerVivoSensorTest.GS_DATA_TEST, info, extra, 1);
            int ret = info.getAllTestResult(TestVal_digit, DefBase_digit,
                    MinBase_digit, MaxBase_digit);
            LogUtil.d(TAG, "ret=" + ret);
            LogUtil.d(TAG, "rawdataX:" + TestVal_digit[0] + ", rawdataY:" + TestVal_digit[1]
                    + ", rawdataZ:" + TestVal_digit[2]);
            // The 200 ms delay, plus the query time, sets the refresh period of the raw-data
            // views.
            mHandler.sendEmptyMessageDelayed(MSG_REFRESH, 200);
        }
    };
}
