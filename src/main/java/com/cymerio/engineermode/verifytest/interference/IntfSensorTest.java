/*
 * Runs a timed sensor interference test as an activity and returns its outcome to the caller. One
 * second after onCreate it registers this activity for six sensor types, shows whether all of them
 * could be registered, and then takes a partial wake lock. For the configured number of minutes,
 * onSensorChanged timestamps each accelerometer, magnetic, orientation and light event, flags any
 * gap longer than the I2C timeout through displayI2cHang, shows the values and passes them to an
 * RfSensor shake check. When the duration ends, checkEngineerSensorTestResult runs one last gap
 * check per sensor, and doComplete reports mTestResult. Failures are kept both as reasons in
 * mTestResult and as NG text in the status views, and the final check reads that text back.
 */
package com.cymerio.engineermode.verifytest.interference;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.FileUtil;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.PropertiesUtil;
import com.cymerio.engineermode.utils.ScreenManagerUtil;
import com.cymerio.engineermode.utils.SystemUtil;

public class IntfSensorTest extends Activity implements SensorEventListener {
    private final String TAG = "IntfSensorTest";
    private TextView accDisplayText;
    private TextView accResultText;
    private TextView magDisplayText;
    private TextView lgtDisplayText;
    private TextView orientationDisplayText;
    private TextView magResultText;
    private TextView lgtResultText;
    private TextView orientationResultText;
    private TextView mountText;
    private TextView i2cHangText;
    private TextView lastResultText;
    private SensorManager sensorManager = null;
    /**
     * Wall-clock start of the test in milliseconds, set in onCreate. Each sensor's first event
     * measures its gap from here, and checkFinalGap uses it for a sensor that never reported.
     */
    private long countTimeStart = 0L;
    private float adcMaxLight = 0.0f;
    private float adcMinLight = -1.0f;
    private int lightCounts = 0;
    private float adcLightAll = 0.0f;
    /**
     * One RfSensor per checked sensor. Each gets its start time on that sensor's first event, the
     * current time on every event, and the x, y, z values for its shake check.
     */
    private RfSensor LightSensor = null;
    private RfSensor AccSensor = null;
    private RfSensor MagSensor = null;
    private RfSensor OrientationSensor = null;
    private PowerManager.WakeLock mWakeLock = null;
    /**
     * Collects failure reasons from every check and is sent back as the testResult extra in
     * startNextTest.
     */
    private TestResult mTestResult = new TestResult();
    /**
     * Bound to the thread that constructs the activity. It is used only to post the two delayed
     * runnables in onCreate, and onDestroy removes them.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
        }
    };

    /**
     * Both are set in onCreate. mI2cTimeOut is in seconds and is the largest allowed gap between
     * two events; mSensorTestDuration is the run time in minutes.
     */
    private int mI2cTimeOut;
    private int mSensorTestDuration;
    /**
     * Each Last/Cur pair holds the previous and latest event time of one sensor in milliseconds. A
     * Last of 0 means no event has been seen yet for that sensor.
     */
    private long accTimestampLast = 0;
    private long accTimestampCur = 0;
    private long magTimestampLast = 0;
    private long magTimestampCur = 0;
    private long lightTimestampLast = 0;
    private long lightTimestampCur = 0;
    private long orientationTimestampLast = 0;
    private long orientationTimestampCur = 0;
    /**
     * Per-sensor I2C lines shown by displayI2cHang. Each starts as PASS and is only ever changed
     * to NG, so a failure stays on screen until the end.
     */
    private String i2c_acc_result = "acc PASS";
    private String i2c_mag_result = "mag PASS";
    private String i2c_light_result = "light PASS";
    private String i2c_orientation_result = "orientation PASS";
    private IntfLinearLayout mIntfLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SystemUtil.getPlatform();
        // The sensor wrappers have to exist before any listener is registered, because
        // onSensorChanged uses them on the very first event.
        this.LightSensor = new RfSensor("lgt");
        this.AccSensor = new RfSensor("acc");
        this.MagSensor = new RfSensor("mag");
        this.OrientationSensor = new RfSensor("orientation");
        this.sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        setContentView(R.layout.intf_sensor_test);
        ScreenManagerUtil.wakeup(this);
        this.mIntfLayout = (IntfLinearLayout) findViewById(R.id.intf_sensor_intfLayout);
        this.mountText = (TextView) findViewById(R.id.id_mount_status);
        this.i2cHangText = (TextView) findViewById(R.id.id_iic_register_result);
        // Starts at PASS; only displayI2cHang changes it after this.
        this.i2cHangText.setText("PASS");
        // Green marks PASS and red marks NG throughout.
        this.i2cHangText.setTextColor(Color.GREEN);
        this.accDisplayText = (TextView) findViewById(R.id.id_acc_display);
        this.accResultText = (TextView) findViewById(R.id.id_acc_status);
        this.magDisplayText = (TextView) findViewById(R.id.id_mag_display);
        this.magResultText = (TextView) findViewById(R.id.id_mag_status);
        this.lgtDisplayText = (TextView) findViewById(R.id.id_light_display);
        this.lgtResultText = (TextView) findViewById(R.id.id_light_status);
        this.orientationDisplayText = (TextView) findViewById(R.id.id_orientation_display);
        this.orientationResultText = (TextView) findViewById(R.id.id_orientation_status);
        this.lastResultText = (TextView) findViewById(R.id.id_final_display);
        // The test type from preferences selects the parameter set. 1 and 2 each read their own
        // duration and I2C timeout keys. Any other value uses the intf_ keys and hides mIntfLayout.
        int testType = FileUtil.getPrefsInt(getApplicationContext(), "prefs_intf_current", "sensor_rt_test_type");
        if (testType == 1) {
            this.mSensorTestDuration = AutoTestItemParameters.getIntParameter("sensor_rf_a_duration", 30);
            this.mI2cTimeOut = AutoTestItemParameters.getIntParameter("sensor_rf_a_i2c_timeout", 20);
        } else if (testType == 2) {
            this.mSensorTestDuration = AutoTestItemParameters.getIntParameter("sensor_rf_b_duration", 2);
            this.mI2cTimeOut = AutoTestItemParameters.getIntParameter("sensor_rf_b_i2c_timeout", 20);
        } else {
            this.mSensorTestDuration = AutoTestItemParameters.getIntParameter("intf_sensor_duration", 30);
            this.mI2cTimeOut = AutoTestItemParameters.getIntParameter("intf_i2c_timeout", 10);
            this.mIntfLayout.setVisibility(View.GONE);
        }
        // The mount check runs one second later on the handler. Sensors are registered and the
        // wake lock is taken only then, so no sensor event can arrive before this runnable runs.
        this.mHandler.postDelayed(new Runnable() {
            public void run() {
                if (IntfSensorTest.this.checkSensorMounts()) {
                    IntfSensorTest.this.mountText.setText("PASS");
                    IntfSensorTest.this.mountText.setTextColor(Color.GREEN);
                } else {
                    // A failed mount leaves mountText at NG, which makes
                    // checkEngineerSensorTestResult return false before it runs its gap checks.
                    IntfSensorTest.this.mTestResult.setReason("sensor_mount_fail");
                    IntfSensorTest.this.mountText.setText("NG");
                    IntfSensorTest.this.mountText.setTextColor(Color.RED);
                }
                // The wake lock is taken whether or not the mount check passed.
                IntfSensorTest.this.acquireWakeLock(IntfSensorTest.this);
            }
        }, 1000);
        // Set before the mount runnable can run, so it is in place when the first sensor event
        // compares its gap against it.
        this.countTimeStart = System.currentTimeMillis();
        LogUtil.d(TAG, "onCreate  countTimeStart: " + this.countTimeStart);
        // Fires after the configured minutes. For example, a 30-minute duration gives 30 * 60 *
        // 1000 = 1,800,000 ms; the multiplication is done in int before the cast to long.
        this.mHandler.postDelayed(new Runnable() {
            public void run() {
                LogUtil.d(TAG, "check finish.");
                // Both outcomes lead to doComplete. The check matters for what it leaves behind:
                // checkFinalGap may add I2C reasons to mTestResult before doComplete asks
                // testSuccess().
                if (IntfSensorTest.this.checkEngineerSensorTestResult()) {
                    IntfSensorTest.this.doComplete();
                } else {
                    IntfSensorTest.this.doComplete();
                }
            }
        }, (long) ((this.mSensorTestDuration * 60) * 1000));
        // Build.VERSION.SDK is the API level as a string. On the QCOM8976 platform below API 23 a
        // different private home-key flag is used; home-key presses are handled in onKeyUp, which
        // shows the cancel dialog.
        if (AppFeature.getPlatform().equals("QCOM8976") && Integer.valueOf(Build.VERSION.SDK).intValue() < 23) {
            getWindow().addPrivateFlags(AppFeature.FLAG_HOMEKEY_DISPATCHED_QCOM8976);
        } else {
            getWindow().addPrivateFlags(AppFeature.FLAG_HOMEKEY_DISPATCHED);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Covers a test that is left early. Removing the callbacks stops a pending mount check or
        // final check from running after the activity is gone.
        releaseWakeLock();
        // Unregistering this listener drops its registrations for every sensor it was given in
        // registerSensors.
        this.sensorManager.unregisterListener(this);
        this.mHandler.removeCallbacksAndMessages(null);
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Ids are the Sensor.TYPE_* constants of acc, mag, orientation and light. Any other id
     * changes no slot but still refreshes the label. While any slot contains NG, all four lines
     * are shown in red; otherwise a single green PASS is shown.
     */
    public void displayI2cHang(int id, String result) {
        if (id == Sensor.TYPE_ACCELEROMETER) {
            this.i2c_acc_result = "acc " + result;
        } else if (id == Sensor.TYPE_MAGNETIC_FIELD) {
            this.i2c_mag_result = "mag " + result;
        } else if (id == Sensor.TYPE_LIGHT) {
            this.i2c_light_result = "light " + result;
        } else if (id == Sensor.TYPE_ORIENTATION) {
            this.i2c_orientation_result = "orientation " + result;
        }
        // The match is case-sensitive, so the lowercase sensor-name prefixes never match, while a
        // slot such as "mag NG" does.
        if (this.i2c_acc_result.contains("NG") || this.i2c_mag_result.contains("NG") || this.i2c_light_result.contains("NG") || this.i2c_orientation_result.contains("NG")) {
            // The lines are joined in the fixed order acc, mag, light, orientation, so the label
            // also lists sensors that are still at PASS.
            this.i2cHangText.setText(this.i2c_acc_result + "\n" + this.i2c_mag_result + "\n" + this.i2c_light_result + "\n" + this.i2c_orientation_result);
            this.i2cHangText.setTextColor(Color.RED);
            return;
        }
        this.i2cHangText.setText("PASS");
        this.i2cHangText.setTextColor(Color.GREEN);
    }

    // A gap between two events of one sensor longer than the I2C timeout marks that sensor's bus as hung.
    public void onSensorChanged(SensorEvent event) {
        LogUtil.d(TAG, "type: " + event.sensor.getType());
        // The lock is shared with the final gap checks, so those checks never read a timestamp
        // while an event is rewriting it.
        synchronized (this) {
            int type = event.sensor.getType();
            // Light, proximity and step-counter events pass through this chain untouched. Light is
            // handled by the separate check below, and the other two are only logged.
            if (type != Sensor.TYPE_ACCELEROMETER) {
                if (type != Sensor.TYPE_MAGNETIC_FIELD) {
                    if (type == Sensor.TYPE_ORIENTATION) {
                        // First orientation event: the gap is measured from countTimeStart, so it
                        // includes at least the one-second delay before registration.
                        if (this.orientationTimestampLast == 0) {
                            this.orientationTimestampLast = this.countTimeStart;
                            this.OrientationSensor.setStartTime(this.countTimeStart);
                        } else {
                            this.orientationTimestampLast = this.orientationTimestampCur;
                        }
                        this.orientationTimestampCur = System.currentTimeMillis();
                        // Example: with a 20 s timeout the limit is 20000 ms. A previous event
                        // finishing at 100000 and this one arriving at 120500 gives 20500, which
                        // marks NG; setReason is called again on each late event.
                        if (this.orientationTimestampCur - this.orientationTimestampLast > ((long) (this.mI2cTimeOut * 1000))) {
                            LogUtil.d(TAG, " orientation IIC failed, because orientationTimestampCur = " + this.orientationTimestampCur + ", orientationTimestampLast = " + this.orientationTimestampLast);
                            this.mTestResult.setReason("orientation_sensor_I2C_failed");
                            displayI2cHang(Sensor.TYPE_ORIENTATION, "NG");
                        }
                        this.OrientationSensor.setCurrentTime(this.orientationTimestampCur);
                        float x = event.values[0];
                        float y = event.values[1];
                        float z = event.values[2];
                        this.orientationDisplayText.setText("x:" + x + "\n" + "y:" + y + "\n" + "z:" + z);
                        // The values reach the RfSensor after the gap check. A shake failure needs
                        // checkTimeOut(10000) to be true, setShakeBaseValue() false and
                        // getTimes_per_ten() above 3, and its NG text is never cleared.
                        this.OrientationSensor.checkShakeValue(x, y, z);
                        if (this.OrientationSensor.checkTimeOut(10000) && !this.OrientationSensor.setShakeBaseValue() && this.OrientationSensor.getTimes_per_ten() > 3) {
                            LogUtil.d(TAG, "Orientation sensor checkShakeGroupsRange failed, testCount : " + this.OrientationSensor.getTimes_per_ten());
                            this.mTestResult.setReason("orientation_sensor_shake_failed");
                            this.orientationResultText.setText("NG\ntestCount:" + this.OrientationSensor.getTimes_per_ten());
                            this.orientationResultText.setTextColor(Color.RED);
                        }
                        // Cur is taken again after the processing, so the next event's gap counts
                        // from the end of this one and leaves out the time spent updating views.
                        this.orientationTimestampCur = System.currentTimeMillis();
                    }
                } else {
                    // The magnetic sensor follows the same steps as orientation, with its own
                    // timestamps, reason strings and views.
                    if (this.magTimestampLast == 0) {
                        this.magTimestampLast = this.countTimeStart;
                        this.MagSensor.setStartTime(this.countTimeStart);
                    } else {
                        this.magTimestampLast = this.magTimestampCur;
                    }
                    this.magTimestampCur = System.currentTimeMillis();
                    if (this.magTimestampCur - this.magTimestampLast > ((long) (this.mI2cTimeOut * 1000))) {
                        LogUtil.d(TAG, "mag sensor IIC failed, because magTimestampCur = " + this.magTimestampCur + ", magTimestampLast = " + this.magTimestampLast);
                        this.mTestResult.setReason("mag_sensor_I2C_failed");
                        displayI2cHang(Sensor.TYPE_MAGNETIC_FIELD, "NG");
                    }
                    this.MagSensor.setCurrentTime(this.magTimestampCur);
                    float x = event.values[0];
                    float y = event.values[1];
                    float z = event.values[2];
                    this.magDisplayText.setText("x:" + x + "\n" + "y:" + y + "\n" + "z:" + z);
                    this.MagSensor.checkShakeValue(x, y, z);
                    if (this.MagSensor.checkTimeOut(10000) && !this.MagSensor.setShakeBaseValue() && this.MagSensor.getTimes_per_ten() > 3) {
                        LogUtil.d(TAG, "Mag sensor checkShakeGroupsRange failed, testCount: " + this.MagSensor.getTimes_per_ten());
                        this.mTestResult.setReason("mag_sensor_shake_failed");
                        this.magResultText.setText("NG\ntestCount:" + this.MagSensor.getTimes_per_ten());
                        this.magResultText.setTextColor(Color.RED);
                    }
                    this.magTimestampCur = System.currentTimeMillis();
                }
            } else {
                // The accelerometer follows the same steps, gap first and then shake check, using
                // the acc fields.
                if (this.accTimestampLast == 0) {
                    this.accTimestampLast = this.countTimeStart;
                    this.AccSensor.setStartTime(this.countTimeStart);
                } else {
                    this.accTimestampLast = this.accTimestampCur;
                }
                this.accTimestampCur = System.currentTimeMillis();
                if (this.accTimestampCur - this.accTimestampLast > ((long) (this.mI2cTimeOut * 1000))) {
                    LogUtil.d(TAG, "acc sensor IIC failed, because accTimestampCur = " + this.accTimestampCur + ", accTimestampLast = " + this.accTimestampLast);
                    this.mTestResult.setReason("acc_sensor_I2C_failed");
                    displayI2cHang(Sensor.TYPE_ACCELEROMETER, "NG");
                }
                this.AccSensor.setCurrentTime(this.accTimestampCur);
                float x = event.values[0];
                float y = event.values[1];
                float z = event.values[2];
                this.accDisplayText.setText("x:" + x + "\n" + "y:" + y + "\n" + "z:" + z);
                this.AccSensor.checkShakeValue(x, y, z);
                if (this.AccSensor.checkTimeOut(10000) && !this.AccSensor.setShakeBaseValue() && this.AccSensor.getTimes_per_ten() > 3) {
                    LogUtil.d(TAG, "Acc sensor checkShakeGroupsRange failed, testCount : " + this.AccSensor.getTimes_per_ten());
                    this.mTestResult.setReason("acc_sensor_shake_failed");
                    this.accResultText.setText("NG\ntestCount:" + this.AccSensor.getTimes_per_ten());
                    this.accResultText.setTextColor(Color.RED);
                }
                this.accTimestampCur = System.currentTimeMillis();
            }
            // Light is tested apart from the chain above. Light events pass through every branch
            // there untouched, because their type matches none of the three.
            if (type == Sensor.TYPE_LIGHT) {
                if (this.lightTimestampLast == 0) {
                    this.lightTimestampLast = this.countTimeStart;
                    this.LightSensor.setStartTime(this.countTimeStart);
                } else {
                    this.lightTimestampLast = this.lightTimestampCur;
                }
                this.lightTimestampCur = System.currentTimeMillis();
                if (this.lightTimestampCur - this.lightTimestampLast > ((long) (this.mI2cTimeOut * 1000))) {
                    LogUtil.d(TAG, " light IIC failed, because lightTimestampCur = " + this.lightTimestampCur + ", lightTimestampLast = " + this.lightTimestampLast);
                    this.mTestResult.setReason("light_sensor_I2C_failed");
                    displayI2cHang(Sensor.TYPE_LIGHT, "NG");
                }
                this.LightSensor.setCurrentTime(this.lightTimestampCur);
                // Light readings are read, shown and checked as three values, in the same way as
                // the motion sensors.
                float x = event.values[0];
                float y = event.values[1];
                float z = event.values[2];
                this.lgtDisplayText.setText("x:" + x + "\n" + "y:" + y + "\n" + "z:" + z);
                LogUtil.d(TAG, "x:" + x + "\n" + "y:" + y + "\n" + "z:" + z);
                this.LightSensor.checkShakeValue(x, y, z);
                if (this.LightSensor.checkTimeOut(10000) && !this.LightSensor.setShakeBaseValue() && this.LightSensor.getTimes_per_ten() > 3) {
                    LogUtil.d(TAG, "Light sensor checkShakeGroupsRange failed, testCount: " + this.LightSensor.getTimes_per_ten());
                    this.mTestResult.setReason("light_sensor_shake_failed");
                    this.lgtResultText.setText("NG\ntestCount:" + this.LightSensor.getTimes_per_ten());
                    this.lgtResultText.setTextColor(Color.RED);
                }
                this.lightTimestampCur = System.currentTimeMillis();
            }
            LogUtil.d(TAG, "onSensorChanged synchronized block done ");
        }
    }

    private void doComplete() {
        // Pausing for the operator needs both a failed result and the intf_pause_when_fail_options
        // parameter, whose default is false. Otherwise the result is sent at once.
        if (!this.mTestResult.testSuccess() && AutoTestItemParameters.getBoolParameter("intf_pause_when_fail_options", false)) {
            showNextStepDialog();
        } else {
            startNextTest();
        }
    }

    private void startNextTest() {
        // The prefs name and item name label the result for the caller. The band is read from the
        // intf_test_band properties under the key bandinfo, with a single space passed as the
        // default.
        this.mTestResult.setPrefName("result_sensor");
        this.mTestResult.setItemName("intf_sensor");
        this.mTestResult.setBand(PropertiesUtil.getCommonInstance("/data/vendor/engineermode", "intf_test_band").readString("bandinfo", " "));
        Intent intent = new Intent();
        intent.putExtra("testResult", this.mTestResult);
        // RESULT_CODE_COMPLETE returns the result in the testResult extra. The cancel and abort
        // paths return RESULT_CODE_CANCEL with no data.
        setResult(AutoTestHelper.RESULT_CODE_COMPLETE, intent);
        // finish() delivers the result set above to the activity that started this one for a
        // result.
        finish();
    }

    /**
     * The order matters. A mount NG returns first; then the final gaps may turn i2cHangText to NG;
     * then the I2C label and the four shake labels are read. The result is true only when none of
     * them contains NG.
     */
    public boolean checkEngineerSensorTestResult() {
        if (this.mountText.getText().toString().contains("NG")) {
            return false;
        }
        synchronized (this) {
            checkFinalGap(this.accTimestampCur, Sensor.TYPE_ACCELEROMETER, "acc_sensor_I2C_failed");
            checkFinalGap(this.magTimestampCur, Sensor.TYPE_MAGNETIC_FIELD, "mag_sensor_I2C_failed");
            checkFinalGap(this.lightTimestampCur, Sensor.TYPE_LIGHT, "light_sensor_I2C_failed");
            checkFinalGap(this.orientationTimestampCur, Sensor.TYPE_ORIENTATION, "orientation_sensor_I2C_failed");
        }
        if (this.i2cHangText.getText().toString().contains("NG")) {
            return false;
        }
        if (this.accResultText.getText().toString().contains("NG") || this.magResultText.getText().toString().contains("NG") || this.orientationResultText.getText().toString().contains("NG") || this.lgtResultText.getText().toString().contains("NG")) {
            return false;
        }
        return true;
    }

    // A sensor silent for longer than the I2C timeout at the end of the test is marked as hung.
    private void checkFinalGap(long lastEventTime, int id, String reason) {
        // A sensor with no events is measured from countTimeStart. For example, at the end of a
        // 30-minute run with a 10 s timeout, the 1,800,000 ms since the start exceed 10000 and
        // mark that sensor NG.
        long last = lastEventTime == 0 ? this.countTimeStart : lastEventTime;
        long now = System.currentTimeMillis();
        if (now - last > ((long) (this.mI2cTimeOut * 1000))) {
            // The id logged here is the Sensor.TYPE_* integer, not a name.
            LogUtil.d(TAG, id + " sensor IIC failed at finish, now = " + now + ", last = " + last);
            this.mTestResult.setReason(reason);
            displayI2cHang(id, "NG");
        }
    }

    public boolean checkSensorMounts() {
        // Registration runs in this order and stops at the first failure. Sensors registered
        // before that point stay registered until onDestroy unregisters them. The step counter and
        // proximity sensors only have to be present; their events are not checked.
        if (!registerSensors(Sensor.TYPE_ACCELEROMETER) || !registerSensors(Sensor.TYPE_MAGNETIC_FIELD) || !registerSensors(Sensor.TYPE_LIGHT) || !registerSensors(Sensor.TYPE_ORIENTATION) || !registerSensors(Sensor.TYPE_STEP_COUNTER) || !registerSensors(Sensor.TYPE_PROXIMITY)) {
            return false;
        }
        return true;
    }

    public boolean registerSensors(int type) {
        LogUtil.d(TAG, "registerSensors type: " + type);
        // A missing sensor and a refused registration both return false; only the log tells them
        // apart.
        Sensor sensor = this.sensorManager.getDefaultSensor(type);
        if (sensor == null) {
            LogUtil.e(TAG, type + " getDefaultSensor failed");
            return false;
        } else if (this.sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL)) {
            return true;
        } else {
            LogUtil.e(TAG, type + " registerListener failed");
            return false;
        }
    }

    private void acquireWakeLock(Context context) {
        if (this.mWakeLock == null) {
            // PARTIAL_WAKE_LOCK keeps the CPU running through the long test while the screen may
            // turn off. The null check makes repeat calls do nothing.
            this.mWakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "IntfSensorTest");
            this.mWakeLock.acquire();
            LogUtil.d(TAG, "acquire wake lock");
        }
    }

    private void releaseWakeLock() {
        // Only a held lock is released and cleared. If it is not held the field is kept, so a
        // later acquireWakeLock would not create another lock.
        if (this.mWakeLock != null && this.mWakeLock.isHeld()) {
            this.mWakeLock.release();
            this.mWakeLock = null;
            LogUtil.d(TAG, "release wake lock");
        }
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        LogUtil.d(TAG, " onKeyUp keyCode=" + keyCode);
        // Home and back are consumed and ask for confirmation instead of leaving.
        if (keyCode != KeyEvent.KEYCODE_HOME && keyCode != KeyEvent.KEYCODE_BACK) {
            // All other keys keep the default handling.
            return super.onKeyUp(keyCode, event);
        }
        showCancelDialog();
        return true;
    }

    private void showCancelDialog() {
        // Confirming exits with RESULT_CODE_CANCEL and no result data, and onDestroy then removes
        // the pending final check.
        TwoButtonDialogUtils.showDialogCustom(this, R.string.dialog_exit, R.string.test_running, new TwoButtonDialogUtils.OnDialogClicked() {
            public void onPositiveClicked() {
                IntfSensorTest.this.setResult(AutoTestHelper.RESULT_CODE_CANCEL);
                IntfSensorTest.this.finish();
            }

            // Declining changes nothing, so the timers and sensor listeners keep running and the
            // test goes on.
            public void onNegativeClicked() {
            }
        });
    }

    private void showNextStepDialog() {
        // Reached only from doComplete after a failure. The positive choice reports the failing
        // result as complete; the negative choice discards it with a cancel.
        TwoButtonDialogUtils.showDialogCustom(this, R.string.ts_tips, R.string.test_fail_next_step, new TwoButtonDialogUtils.OnDialogClicked() {
            public void onPositiveClicked() {
                IntfSensorTest.this.startNextTest();
            }

            public void onNegativeClicked() {
                IntfSensorTest.this.setResult(AutoTestHelper.RESULT_CODE_CANCEL);
                IntfSensorTest.this.finish();
            }
        });
    }
}
