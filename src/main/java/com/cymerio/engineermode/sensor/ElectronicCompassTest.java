/*
 * Shows live magnetometer readings and orientation angles and, when the button is pressed, judges
 * the compass from the last azimuth seen. The "testItem" intent extra picks the mode:
 * "electronic_compass" listens to the magnetic-field and orientation sensors, and
 * "electronic_compass_2" hides the orientation views and the button and listens only to sensor
 * type 66574. Any other value, including a missing extra, registers no sensor. Sensor callbacks
 * pack x;y;z;accuracy into a string and post it as a delayed message to mHandler, which parses it
 * and updates the views. Listeners are registered in onResume, and onPause unregisters them and
 * drops pending messages.
 */
package com.cymerio.engineermode.sensor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.Toast;

import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;

public class ElectronicCompassTest extends Activity implements
        SensorEventListener {
    private final String TAG = "ElectronicCompassTest";
    /**
     * Becomes true once the button is pressed, so the focus loss caused by the result dialog does
     * not close the activity in onWindowFocusChanged.
     */
    private boolean mStartTest = false;
    /**
     * Last azimuth written by updateoRientation on the handler. It stays 0 until the first
     * orientation message arrives, so pressing the button earlier always reports failure.
     */
    private float mAzimuthValue = 0.0f;

    /**
     * Both codes double as throttle keys: onSensorChanged posts a new message of a kind only when
     * none of that kind is pending.
     */
    private final int MSG_MAGNETIC = 0;
    private final int MSG_ORIENTATION = 1;
    /**
     * Overwritten in onCreate by the intent extra, which may be null; every comparison puts the
     * literal first, so null simply matches no mode.
     */
    private String mTestItem = "electronic_compass";

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setTitle(R.string.electronic_compass_check);
        setContentView(R.layout.electronic_compass_test);
        outputX = (TextView) findViewById(R.id.outputX);
        outputY = (TextView) findViewById(R.id.outputY);
        outputZ = (TextView) findViewById(R.id.outputZ);
        rawdataX = (TextView) findViewById(R.id.rawdataX);
        rawdataY = (TextView) findViewById(R.id.rawdataY);
        rawdataZ = (TextView) findViewById(R.id.rawdataZ);
        accuracy_magnetic = (TextView) findViewById(R.id.accuracy_magnetic);
        azimuth = (TextView) findViewById(R.id.azimuth);
        pitch = (TextView) findViewById(R.id.pitch);
        roll = (TextView) findViewById(R.id.roll);
        accuracy_orientation = (TextView) findViewById(R.id.accuracy_orientation);
        Button mButton = (Button) findViewById(R.id.electronic_compass_button);
        mTestItem = getIntent().getStringExtra("testItem");
        // In the second mode only the magnetic views remain, and with the button gone mStartTest
        // never becomes true.
        if ("electronic_compass_2".equals(mTestItem)) {
            azimuth.setVisibility(View.GONE);
            pitch.setVisibility(View.GONE);
            roll.setVisibility(View.GONE);
            accuracy_orientation.setVisibility(View.GONE);
            mButton.setVisibility(View.GONE);
        }
        sensorManager = (SensorManager) this
                .getSystemService(Context.SENSOR_SERVICE);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Must be set before the dialog is shown, because showing it takes window focus
                // away from the activity.
                mStartTest = true;
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        ElectronicCompassTest.this,
                        AlertDialog.THEME_TRADITIONAL);
                builder.setTitle(R.string.EC_hint);
                // Both bounds are exclusive: an azimuth of 270 passes, while 260 or 280 fails.
                if (mAzimuthValue < 280 && mAzimuthValue > 260) {
                    builder.setMessage(R.string.EC_hint_pass);
                } else {
                    builder.setMessage(R.string.EC_hint_fail);
                }
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // Only the positive button closes the activity; the dialog has no
                                // other button.
                                if (which == DialogInterface.BUTTON_POSITIVE) {

                                    ElectronicCompassTest.this.finish();
                                }
                            }
                        });
                builder.create().show();
            }
        });
        LogUtil.d(TAG, "onCreate, testItem:" + mTestItem);
    }

    public void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "onDestroy");
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        LogUtil.d(TAG, "hasFocus:" + hasFocus);
        // Leaving the screen, or any dialog taking focus before the test starts, ends the
        // activity.
        if (!hasFocus && !mStartTest) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration happens on every resume because onPause unregisters this listener from all
        // sensors.
        if ("electronic_compass".equals(mTestItem)) {
            Sensor magSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            // Without a magnetic-field sensor the page shows an error toast and closes instead of
            // registering anything.
            if (magSensor == null) {
                /* no magnetic sensor get , finish this test page */
                Toast.makeText(this, R.string.electronic_compass_error,
                        Toast.LENGTH_SHORT).show();
                LogUtil.d(TAG, "getDefaultSensor null");
                finish();
            } else {
                String mSensorName = magSensor.getName();
                LogUtil.d(TAG, "name： " + magSensor.getName() + " " + mSensorName.equals("akm8963-mag"));
                if (mSensorName.equals("akm8963-mag") || mSensorName.equals("hscdtd007a-mag")) {
                    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                            SensorManager.SENSOR_DELAY_GAME);
                } else {
                    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                            SensorManager.SENSOR_DELAY_GAME);
                }
                // The orientation sensor feeds the azimuth used by the pass check; both sensors
                // deliver to this same listener.
                sensorManager.registerListener(this,
                        sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
                        SensorManager.SENSOR_DELAY_GAME);
            }
        } else if ("electronic_compass_2".equals(mTestItem)) {
            // Sensor type 66574 is looked up by number; onSensorChanged matches the same number in
            // the second mode.
            Sensor geomagnetic = sensorManager.getDefaultSensor(66574);
            if (geomagnetic == null) {
                /* no magnetic sensor get , finish this test page */
                Toast.makeText(this, R.string.electronic_compass_error,
                        Toast.LENGTH_SHORT).show();
                LogUtil.d(TAG, "getDefaultSensor null");
                finish();
            } else {
                sensorManager.registerListener(this,
                        sensorManager.getDefaultSensor(66574),
                        SensorManager.SENSOR_DELAY_GAME);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        /* unregister listener */
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        LogUtil.d(TAG, "onPause");
        // Removing queued messages keeps a reading captured before the pause from being applied
        // afterwards.
        mHandler.removeMessages(MSG_MAGNETIC);
        mHandler.removeMessages(MSG_ORIENTATION);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        synchronized (this) {
            LogUtil.d(TAG, "onSensorChanged:" + event.sensor.getType());
            if ("electronic_compass".equals(mTestItem)) {
                switch (event.sensor.getType()) {
                case Sensor.TYPE_MAGNETIC_FIELD:
                    // Only the first event after a message of this kind is handled is posted, 200
                    // ms later. Events in between are dropped, so the views change at most about
                    // five times a second and show values up to 200 ms old.
                    if (!mHandler.hasMessages(MSG_MAGNETIC)) {
                        Message msg = mHandler.obtainMessage();
                        // Encoded as "x;y;z;accuracy", for example "12.5;-3.0;40.1;3", which
                        // updateoMagnetic splits back into four fields.
                        msg.obj = event.values[0] + ";" + event.values[1] + ";"
                                + event.values[2] + ";" + event.accuracy;
                        msg.what = MSG_MAGNETIC;
                        mHandler.sendMessageDelayed(msg, 200);
                    }
                    break;

                case Sensor.TYPE_ORIENTATION:
                    if (!mHandler.hasMessages(MSG_ORIENTATION)) {
                        Message msg = mHandler.obtainMessage();
                        msg.obj = event.values[0] + ";" + event.values[1] + ";"
                                + event.values[2] + ";" + event.accuracy;
                        msg.what = MSG_ORIENTATION;
                        mHandler.sendMessageDelayed(msg, 200);
                    }
                    break;
                }
            } else if ("electronic_compass_2".equals(mTestItem)) {
                switch (event.sensor.getType()) {
                // Events of type 66574 go through the magnetic message and fill the same x/y/z
                // views as the magnetic-field sensor in the first mode.
                case 66574:
                    if (!mHandler.hasMessages(MSG_MAGNETIC)) {
                        Message msg = mHandler.obtainMessage();
                        msg.obj = event.values[0] + ";" + event.values[1] + ";"
                                + event.values[2] + ";" + event.accuracy;
                        msg.what = MSG_MAGNETIC;
                        mHandler.sendMessageDelayed(msg, 200);
                    }
                    break;

                case Sensor.TYPE_ORIENTATION:
                    if (!mHandler.hasMessages(MSG_ORIENTATION)) {
                        Message msg = mHandler.obtainMessage();
                        msg.obj = event.values[0] + ";" + event.values[1] + ";"
                                + event.values[2] + ";" + event.accuracy;
                        msg.what = MSG_ORIENTATION;
                        mHandler.sendMessageDelayed(msg, 200);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Parses the four-field string posted by onSensorChanged, shows the values and accuracy, and
     * then shows each axis again multiplied by 17. A string with any other field count is ignored,
     * and a parse error is printed rather than thrown, leaving the views unchanged.
     */
    private void updateoMagnetic(String value) {
        if (value == null) {
            return;
        }
        try {
            String[] mValues = value.split(";");
            if (mValues == null || mValues.length != 4) {
                return;
            }
            float x = Float.valueOf(mValues[0]);
            float y = Float.valueOf(mValues[1]);
            float z = Float.valueOf(mValues[2]);
            LogUtil.d(TAG, "x:" + x + ", y:" + y + ", z:" + z);
            int status = Integer.parseInt(mValues[3]);
            outputX.setText("x: " + x);
            outputY.setText("y: " + y);
            outputZ.setText("z: " + z);
            accuracy_magnetic.setText("accuracy: " + status);
            // Scales only the copy shown in the rawdata views; for example, x = 10.0 is displayed
            // as rawdataX: 170.0.
            x *= 17;
            y *= 17;
            z *= 17;
            rawdataX.setText("rawdataX: " + x);
            rawdataY.setText("rawdataY: " + y);
            rawdataZ.setText("rawdataZ: " + z);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same parsing as updateoMagnetic, for orientation: the fields are azimuth, pitch, roll and
     * accuracy.
     */
    private void updateoRientation(String value) {
        if (value == null) {
            return;
        }
        try {
            String[] mValues = value.split(";");
            if (mValues == null || mValues.length != 4) {
                return;
            }
            float a = Float.valueOf(mValues[0]);
            float b = Float.valueOf(mValues[1]);
            float c = Float.valueOf(mValues[2]);
            // Stored before the views are updated; the button handler reads it for the pass
            // window.
            mAzimuthValue = a;
            LogUtil.d(TAG, "a:" + a + ", b:" + b + ", c:" + c);
            int status = Integer.parseInt(mValues[3]);
            azimuth.setText("azimuth: " + a);
            pitch.setText("pitch: " + b);
            roll.setText("roll: " + c);
            accuracy_orientation.setText("accuracy: " + status);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    TextView outputX;
    TextView outputY;
    TextView outputZ;
    TextView rawdataX;
    TextView rawdataY;
    TextView rawdataZ;
    TextView accuracy_magnetic;
    TextView azimuth;
    TextView pitch;
    TextView roll;
    TextView accuracy_orientation;

    SensorManager sensorManager = null;

    /**
     * Created while the activity's fields are initialized on the main thread, so this handler runs
     * on the main looper and may touch the views directly.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_MAGNETIC) {
                updateoMagnetic((String) msg.obj);
            } else if (msg.what == MSG_ORIENTATION) {
                updateoRientation((String) msg.obj);
            }
        };
    };
}
