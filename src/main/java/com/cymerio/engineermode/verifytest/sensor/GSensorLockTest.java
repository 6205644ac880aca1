/*
 * Counts how often the accelerometer gets stuck near full scale on each axis. While sensing is
 * switched on, each reading is converted to milli-g, shown on screen and compared with the
 * previous reading. A run of identical readings beyond a per-axis threshold that lasts more than
 * two seconds adds one to that axis and direction's counter. The six counters live in the inner
 * listener, are loaded from shared preferences at creation, and are redisplayed and written back
 * after every sample, so they survive restarts until the zero button clears them. A partial wake
 * lock is held from creation to destruction, and the listener is registered only while the switch
 * button is in its open state.
 */
package com.cymerio.engineermode.verifytest.sensor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cymerio.engineermode.AdjvService;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;
import com.quaveria.EngineerVivoSensorTest;

public class GSensorLockTest extends Activity {
    private static final String TAG = "GSensorLockTest";
    private static final String GSENSOR_RAW_DATA = "/sys/bus/platform/drivers/gsensor/raw_data";
    private GSensorEventListener eventListener;
    private TextView gsensor_x,gsensor_y,gsensor_z;
    private TextView gsensor_positive_x,gsensor_positive_y,gsensor_positive_z;
    private TextView gsensor_negative_x,gsensor_negative_y,gsensor_negative_z;
    private Button button_switch,button_zero;
    private SensorManager mSensorManager;
    /**
     * Preferences file shared with the listener, whose constructor copies this reference.
     */
    private SharedPreferences lockCount = null;
    private PowerManager.WakeLock wakeLock = null;
    private EngineerVivoSensorTest mEngineerVivoSensorTest = null;
    /**
     * True while eventListener is registered; the switch button uses it to choose between opening
     * and closing, and onDestroy uses it to unregister only a listener that was registered.
     */
    private boolean openFlag = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtil.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gsensor_lock_test);
        // The service is started here and stopped in onDestroy, so it runs for the whole life of
        // this screen.
        Intent intent = new Intent(this, AdjvService.class);
        startService(intent);
        gsensor_x = (TextView) findViewById(R.id.gsensor_x);
        gsensor_y = (TextView) findViewById(R.id.gsensor_y);
        gsensor_z = (TextView) findViewById(R.id.gsensor_z);
        gsensor_positive_x = (TextView) findViewById(R.id.gsensor_positive_x);
        gsensor_positive_y = (TextView) findViewById(R.id.gsensor_positive_y);
        gsensor_positive_z = (TextView) findViewById(R.id.gsensor_positive_z);
        gsensor_negative_x = (TextView) findViewById(R.id.gsensor_negative_x);
        gsensor_negative_y = (TextView) findViewById(R.id.gsensor_negative_y);
        gsensor_negative_z = (TextView) findViewById(R.id.gsensor_negative_z);
        button_switch = (Button) findViewById(R.id.button_switch);
        button_zero = (Button) findViewById(R.id.button_zero);
        button_switch.setOnClickListener(switchListener);
        button_zero.setOnClickListener(zeroListener);
        // Must be assigned before the listener is built below, because the GSensorEventListener
        // constructor copies this field; building the listener first would leave mLockCount null,
        // and readLockCount would then throw.
        lockCount = getSharedPreferences("com.cymerio.engineermode", MODE_PRIVATE);
        mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
        eventListener = new GSensorEventListener();
        // Loads the saved counters and shows them through refreshLockCount, which needs the count
        // TextViews found above.
        eventListener.readLockCount();
        mEngineerVivoSensorTest = EngineerVivoSensorTest.getInstance();
        // Held until onDestroy, so the CPU keeps running even if the screen turns off.
        acquireWakeLock(this);
    }

    @Override
    protected void onDestroy() {
        LogUtil.d(TAG, "onDestory");
        Intent intent = new Intent(this, AdjvService.class);
        stopService(intent);
        if(openFlag){
            mSensorManager.unregisterListener(eventListener);
        }
        releaseWakeLock();
        super.onDestroy();
    }
    private View.OnClickListener switchListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opening registers for the default accelerometer at normal rate. Closing unregisters
            // and resets only the raw x/y/z readout, leaving the counters and their saved values
            // as they are.
            if(!openFlag) {
                mSensorManager.registerListener(eventListener,
                    mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
                button_switch.setText(getString(R.string.close_gsensor));
                openFlag = true;
                LogUtil.d(TAG, "open gsensor");
            } else {
                mSensorManager.unregisterListener(eventListener);
                ClearData();
                button_switch.setText(getString(R.string.open_gsensor));
                openFlag = false;
                LogUtil.d(TAG, "close gsensor");
            }
        }
    };
    private View.OnClickListener zeroListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Zeroes and persists all six counters but leaves the per-axis run flags alone, so a
            // stuck run that was already counted is not counted again after zeroing.
            eventListener.clearLockCount();
            LogUtil.d(TAG, "clear gsensor lock data");
        }
    };
    /**
     * For each axis and direction this keeps a small state machine. The start flag is true while
     * no stuck run is in progress, the last time holds when the current run began, and the count
     * flag lets each run add to its counter only once.
     */
    private class GSensorEventListener implements SensorEventListener {
        /**
         * Thresholds are in milli-g, the unit getAccData produces; z uses a lower limit than x and
         * y.
         */
        private static final  int POSITIVE_X_THRESHOLD = 1848;
        private static final  int POSITIVE_Y_THRESHOLD = 1848;
        private static final  int POSITIVE_Z_THRESHOLD = 1748;
        private static final  int NEGATIVE_X_THRESHOLD = -1848;
        private static final  int NEGATIVE_Y_THRESHOLD = -1848;
        private static final  int NEGATIVE_Z_THRESHOLD = -1748;
        /**
         * Current and previous readings in milli-g; a stuck run needs the current value to equal
         * the previous one exactly.
         */
        private int acc_x = 0,acc_y = 0,acc_z = 0;
        private int last_acc_x = 0,last_acc_y = 0,last_acc_z = 0;
        private long current_time,
                last_x_positive_time,
                last_y_positive_time,
                last_z_positive_time,
                last_x_negative_time,
                last_y_negative_time,
                last_z_negative_time;
        private boolean start_x_positive_flag = true,start_y_positive_flag = true,start_z_positive_flag = true,
                start_x_negative_flag = true,start_y_negative_flag = true,start_z_negative_flag = true,
                start_x_positive_count_flag = true,start_y_positive_count_flag = true,start_z_positive_count_flag = true,
                start_x_negative_count_flag = true,start_y_negative_count_flag = true,start_z_negative_count_flag = true;
        private int x_positive_count = 0,y_positive_count = 0,z_positive_count = 0,
                x_negative_count = 0,y_negative_count = 0,z_negative_count = 0;

        private float[] TestVal = new float[3];
        private float[] DefBase = new float[3];
        private float[] MinBase = new float[3];
        private float[] MaxBase = new float[3];
        private float[] TestVal_digit = new float[3];
        private float[] DefBase_digit = new float[3];
        private float[] MinBase_digit = new float[3];
        private float[] MaxBase_digit = new float[3];
        private boolean flag = true;

        private SharedPreferences mLockCount= null;

        GSensorEventListener() {
            mLockCount = lockCount;
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            //do nothing
        }

        @Override
        public void onSensorChanged(SensorEvent event) {

            // The event timestamp is in nanoseconds, so dividing by 1000000 gives milliseconds.
            // The order matters: both count passes compare acc_* with last_acc_*, so
            // getLastAccData must run only after them.
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    if (!getAccData(event.values)) {
                        return;
                    }

                    //get current time
                    current_time = event.timestamp/1000000;
                    //get positive count

                    getPositiveCount();
                    //get negative count
                    getNegativeCount();
                    //refresh sharepreferences
                    refreshLockCount();
                    // update last data
                    getLastAccData();
            }

        }
        /**
         * Converts m/s² to whole milli-g by truncation; for example, 18.5 * 1000 / 9.80665 gives
         * 1886, which is above the x threshold. Returns false and leaves the fields untouched when
         * values is null or has fewer than three entries.
         */
        private boolean getAccData(float[] values) {
            if (null == values) {
                LogUtil.d(TAG, "event length null exception");
                return false;
            } else if (values.length < 3) {
                LogUtil.d(TAG, "event length exception:" + values.length);
                return false;
            }

            acc_x = (int)(values[0]*1000/SensorManager.GRAVITY_EARTH);
            acc_y = (int)(values[1]*1000/SensorManager.GRAVITY_EARTH);
            acc_z = (int)(values[2]*1000/SensorManager.GRAVITY_EARTH);

            gsensor_x.setText(Integer.toString(acc_x));
            gsensor_y.setText(Integer.toString(acc_y));
            gsensor_z.setText(Integer.toString(acc_z));

            LogUtil.d(TAG, "raw_x: " + acc_x + " raw_y: " + acc_y + " raw_z: " + acc_z);

            return true;
        }

        /**
         * Example for x, starting from a previous reading of 1850. A reading of 1900 at 1000 ms
         * differs, so the run start moves to 1000. A reading of 1900 at 1200 ms is equal and above
         * 1848, so a run starts at 1200 and counting is armed. Another 1900 at 3300 ms gives a gap
         * of 2100 > 2000, so x_positive_count rises by one and counting is disarmed. Any reading
         * that breaks the run sets its start to now, so the elapsed check cannot fire for it.
         */
        private void getPositiveCount() {
            if(acc_x > POSITIVE_X_THRESHOLD && acc_x == last_acc_x){
                if(start_x_positive_flag){
                    last_x_positive_time = current_time;
                    start_x_positive_flag = false;
                    start_x_positive_count_flag = true;
                }
            }else{
                last_x_positive_time = current_time;
                start_x_positive_flag = true;
            }
            if(acc_y > POSITIVE_Y_THRESHOLD && acc_y == last_acc_y){
                if(start_y_positive_flag){
                    last_y_positive_time = current_time;
                    start_y_positive_flag = false;
                    start_y_positive_count_flag = true;
                }
            }else{
                last_y_positive_time = current_time;
                start_y_positive_flag = true;
            }
            if(acc_z > POSITIVE_Z_THRESHOLD && acc_z == last_acc_z){
                if(start_z_positive_flag){
                    last_z_positive_time = current_time;
                    start_z_positive_flag = false;
                    start_z_positive_count_flag = true;
                }
            }else{
                last_z_positive_time = current_time;
                start_z_positive_flag = true;
            }
            // Elapsed time is measured from the run's first identical reading, so the count fires
            // on the first sample more than 2000 ms after it.
            if(current_time-last_x_positive_time > 2000 && start_x_positive_count_flag){
                x_positive_count += 1;
                start_x_positive_count_flag = false;
            }
            if(current_time-last_y_positive_time > 2000 && start_y_positive_count_flag){
                y_positive_count += 1;
                start_y_positive_count_flag = false;
            }
            if(current_time-last_z_positive_time > 2000 && start_z_positive_count_flag){
                z_positive_count += 1;
                start_z_positive_count_flag = false;
            }

        }

        /**
         * Same state machine as getPositiveCount, mirrored for readings below the negative
         * thresholds. It uses its own timestamps and flags, so positive and negative runs on one
         * axis are tracked independently.
         */
        private void getNegativeCount() {
            if(acc_x < NEGATIVE_X_THRESHOLD && acc_x == last_acc_x){
                if(start_x_negative_flag){
                    last_x_negative_time = current_time;
                    start_x_negative_flag = false;
                    start_x_negative_count_flag = true;
                }
            }else{
                last_x_negative_time = current_time;
                start_x_negative_flag = true;
            }
            if(acc_y < NEGATIVE_Y_THRESHOLD && acc_y == last_acc_y){
                if(start_y_negative_flag){
                    last_y_negative_time = current_time;
                    start_y_negative_flag = false;
                    start_y_negative_count_flag = true;
                }
            }else{
                last_y_negative_time = current_time;
                start_y_negative_flag = true;
            }
            if(acc_z < NEGATIVE_Z_THRESHOLD && acc_z == last_acc_z){
                if(start_z_negative_flag){
                    last_z_negative_time = current_time;
                    start_z_negative_flag = false;
                    start_z_negative_count_flag = true;
                }
            }else{
                last_z_negative_time = current_time;
                start_z_negative_flag = true;
            }
            if(current_time-last_x_negative_time > 2000 && start_x_negative_count_flag){
                x_negative_count += 1;
                start_x_negative_count_flag = false;
            }
            if(current_time-last_y_negative_time > 2000 && start_y_negative_count_flag){
                y_negative_count += 1;
                start_y_negative_count_flag = false;
            }
            if(current_time-last_z_negative_time > 2000 && start_z_negative_count_flag){
                z_negative_count += 1;
                start_z_negative_count_flag = false;
            }

        }

        /**
         * Missing keys read as 0, so a fresh install starts from zero; the refresh then writes the
         * loaded values straight back.
         */
        private void readLockCount(){
            x_positive_count = mLockCount.getInt("positive_x",0);
            y_positive_count = mLockCount.getInt("positive_y",0);
            z_positive_count = mLockCount.getInt("positive_z",0);
            x_negative_count = mLockCount.getInt("negative_x",0);
            y_negative_count = mLockCount.getInt("negative_y",0);
            z_negative_count = mLockCount.getInt("negative_z",0);
            refreshLockCount();
        }

        public void clearLockCount(){
            x_positive_count = 0;
            y_positive_count = 0;
            z_positive_count = 0;
            x_negative_count = 0;
            y_negative_count = 0;
            z_negative_count = 0;
            refreshLockCount();
        }

        /**
         * Must be called after both count passes for the sample, since they compare against the
         * values stored here.
         */
        public void getLastAccData() {
            last_acc_x = acc_x;
            last_acc_y = acc_y;
            last_acc_z = acc_z;
        }

        /**
         * Runs for every accepted sample, so each event rewrites the six TextViews and all six
         * preference keys.
         */
        private void refreshLockCount() {
            gsensor_positive_x.setText( Integer.toString(x_positive_count));
            gsensor_positive_y.setText( Integer.toString(y_positive_count));
            gsensor_positive_z.setText( Integer.toString(z_positive_count));
            LogUtil.d(TAG,"x_positive_count: " + x_positive_count + " y_positive_count: " + y_positive_count + " z_positive_count: " + z_positive_count);
            writeLockCount(Axis.POSITIVE_X, x_positive_count);
            writeLockCount(Axis.POSITIVE_Y, y_positive_count);
            writeLockCount(Axis.POSITIVE_Z, z_positive_count);

            gsensor_negative_x.setText( Integer.toString(x_negative_count));
            gsensor_negative_y.setText( Integer.toString(y_negative_count));
            gsensor_negative_z.setText( Integer.toString(z_negative_count));
            LogUtil.d(TAG,"x_negative_count: " + x_negative_count + " y_negative_count: " + y_negative_count + " z_negative_count: " + z_negative_count);
            writeLockCount(Axis.NEGATIVE_X, x_negative_count);
            writeLockCount(Axis.NEGATIVE_Y, y_negative_count);
            writeLockCount(Axis.NEGATIVE_Z, z_negative_count);
        }
        /**
         * Each value is put and committed with its own editor, so one refresh makes six separate
         * synchronous commits; these keys are the same ones readLockCount loads.
         */
        private void writeLockCount(Axis axis, int value) {
            LogUtil.d(TAG, "write lock count : " + axis + ", value " + value);
            switch (axis) {
                case POSITIVE_X:
                    mLockCount.edit().putInt("positive_x", value).commit();
                    break;
                case POSITIVE_Y:
                    mLockCount.edit().putInt("positive_y", value).commit();
                    break;
                case POSITIVE_Z:
                    mLockCount.edit().putInt("positive_z", value).commit();
                    break;
                case NEGATIVE_X:
                    mLockCount.edit().putInt("negative_x", value).commit();
                    break;
                case NEGATIVE_Y:
                    mLockCount.edit().putInt("negative_y", value).commit();
                    break;
                case NEGATIVE_Z:
                    mLockCount.edit().putInt("negative_z", value).commit();
                    break;
                default:
                    break;
            }
        }
    }
    /**
     * Resets only the raw x/y/z readouts; the counters stay on screen.
     */
    private void ClearData(){
        gsensor_x.setText("0");
        gsensor_y.setText("0");
        gsensor_z.setText("0");
        LogUtil.d(TAG, "clear UI data");
    }

    /**
     * Selects which preference key writeLockCount writes.
     */
    private static enum Axis {
        POSITIVE_X, POSITIVE_Y, POSITIVE_Z, NEGATIVE_X, NEGATIVE_Y, NEGATIVE_Z
    }
    /**
     * Creates and acquires a lock only while the field is null, so repeated calls do not stack
     * acquisitions.
     */
    private void acquireWakeLock(Context context) {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) context
                    .getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            wakeLock.acquire();
            LogUtil.d(TAG, "acquire wake lock");
        }
    }

    /**
     * Clears the field after release so acquireWakeLock can create a new lock; does nothing if the
     * lock is missing or no longer held.
     */
    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
            LogUtil.d(TAG, "release wake lock");
        }
    }
}
