/*
 * Runs a gyroscope or gyroscope OIS calibration, chosen by the "key" intent extra, which selects
 * both the command code and the property flag. A click disables the button, shows a progress
 * dialog and starts a thread. That thread waits a second, runs the calibration through
 * EngineerVivoSensorTest and, on success, sends the truncated x, y and z values together with the
 * key in a "GyrosCalXYZ" message through AppFeature. The thread records the outcome in strId and
 * the chosen property, then posts a delayed task to mHandler. That task shows the result,
 * re-enables the button, dismisses the dialog and reports through EngineerTestBase.
 */
package com.cymerio.engineermode.sensor;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemProperties;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.EngineerTestBase;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;
import com.quaveria.EngineerSensorTestResult;
import com.quaveria.EngineerVivoSensorTest;

public class GyroscopeCalibration extends Activity {

    private final String TAG = "GyroscopeCalibration";
    /**
     * Dialog id shared by showDialog, onCreateDialog and dismissDialog.
     */
    private static final int DIALOG_GYROSCOPE_CALIBRATION = 1001;
    private static final int DIALOG_GYROSCOPE_OIS_CALIBRATION = 1002;
    private final int CALIBRATION_ID = 0;
    private String classPath = null;
    private Button mButton;

    private TextView dataX;
    private TextView dataY;
    private TextView dataZ;
    private boolean calibration = false;

    private long count = 0;
    private double outX = 0;
    private double outY = 0;
    private double outZ = 0;
    /**
     * Set in onCreate only for the keys "gyroscope" and "gyroscope_ois". It stays 0 when the extra
     * is absent or has any other value.
     */
    private int CalibrationCommand;
    /**
     * Property key chosen with the command. It stays null for a missing or unrecognised key.
     */
    private String CalibrationFlag;

    /**
     * Kept after onCreate because it is also embedded in the message sent to AppFeature.
     */
    private String testStr;
    private final String GYROSCOPE_CALIBRATION_FLAG = "persist.sys.gyroscope_cal_flag";
    private final String GYROSCOPE_OIS_CALIBRATION_FLAG = "persist.sys.gyroscope_ois_cal_flag";

    private TextView calibration_result;

    SensorManager sensorManager = null;

    private float[] TestVal = new float[3];
    private float[] DefBase = new float[3];
    private float[] MinBase = new float[3];
    private float[] MaxBase = new float[3];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gyroscope_calibration);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        dataX = (TextView) findViewById(R.id.dataX);
        dataY = (TextView) findViewById(R.id.dataY);
        dataZ = (TextView) findViewById(R.id.dataZ);
        // Shows the three data fields in opaque red ARGB.
        dataX.setTextColor(0xffff0000);
        dataY.setTextColor(0xffff0000);
        dataZ.setTextColor(0xffff0000);
        mButton = (Button) findViewById(R.id.Button_cali);
        mButton.setOnClickListener(calibration_start);
        calibration_result = (TextView) findViewById(R.id.calibration_result);

        calibration_result.setText(" ");

        // The key picks a command/flag pair: "gyroscope" gives 0x50 with the gyroscope flag, and
        // "gyroscope_ois" gives 0x6c with the OIS flag.
        Intent intent = getIntent();
        testStr = intent.getStringExtra("key");
        if (testStr != null) {
           if (testStr.equals("gyroscope")) {
                 CalibrationFlag = GYROSCOPE_CALIBRATION_FLAG;
                 CalibrationCommand = 0x50;
                 setTitle(R.string.gyroscope_calibration);
           } else if (testStr.equals("gyroscope_ois")) {
                 CalibrationFlag = GYROSCOPE_OIS_CALIBRATION_FLAG;
                 CalibrationCommand = 0x6c;
                 setTitle(R.string.gyroscope_ois_calibration);
           }
        }

        LogUtil.d(TAG, "Create ");
    }

    /**
     * Written by the worker thread and read by the posted task on the main thread. It holds -1
     * until a run finishes.
     */
    private int strId = -1;
    private EngineerVivoSensorTest  mEngineerVivoSensorTest = null;
    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, so
     * tasks posted to it run on the main thread.
     */
    Handler mHandler = new Handler();
    private View.OnClickListener
        calibration_start = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getApplicationContext(),
                        R.string.gyroscope_calibration_tips, Toast.LENGTH_SHORT).show();
                // Keeps the button disabled so that no second run can overlap this one until the
                // posted task enables it again.
                mButton.setEnabled(false);
                showDialog(DIALOG_GYROSCOPE_CALIBRATION);
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            // Waits one second before calibrating and ignores any interruption.
                            Thread.sleep(1000);
                        } catch(Exception e) {
                        }
                        EngineerSensorTestResult GyrosCaliTest = new EngineerSensorTestResult();
                        int  OPERATION_CALIBRATION_TEST = 1;
                        int ret;

                        int[] arg = new int[1];
                        arg[0] = OPERATION_CALIBRATION_TEST;
                        int argNumber = 1;
                        // Fetches the test instance on every run, so the field is null until the
                        // first click.
                        mEngineerVivoSensorTest = EngineerVivoSensorTest.getInstance();
                        mEngineerVivoSensorTest.engineerVivoSensorTest(CalibrationCommand, GyrosCaliTest, arg, argNumber);

                        // Fills the four 3-element arrays and returns a status, and only 1 counts
                        // as success.
                        ret = GyrosCaliTest.getAllTestResult(TestVal, DefBase, MinBase, MaxBase);
                        LogUtil.d(TAG, "ret=" + ret);
                        LogUtil.d(TAG, "TestVal=[" + TestVal[0] + "," + TestVal[1] + "," + TestVal[2] + "] DefBase=[" + DefBase[0] + "," + DefBase[1] + "," + DefBase[2] + "] MinBase=[" + MinBase[0] + "," + MinBase[1] + "," + MinBase[2] + "] MaxBase=[" + MaxBase[0] + "," + MaxBase[1] + "," + MaxBase[2] + "]");

                        if (ret == 1) {
                            LogUtil.d(TAG, "success");
                            int xCal, yCal, zCal;
                            // The cast truncates toward zero, so -0.2f becomes 0 and 5.6f becomes
                            // 5.
                            xCal = (int) (TestVal[0]);
                            yCal = (int) (TestVal[1]);
                            zCal = (int) (TestVal[2]);
                            LogUtil.d(TAG, "xCal=" + xCal + " yCal=" + yCal + " zCal" + zCal);
                            String Cali_x = Integer.toString(xCal);
                            String Cali_y = Integer.toString(yCal);
                            String Cali_z = Integer.toString(zCal);
                            // For key "gyroscope" and TestVal {5.6, -0.2, 1.0} this builds
                            // "GyrosCalXYZ  gyroscope 5 0 1".
                            String command = "GyrosCalXYZ  " + testStr + " " + Cali_x + " " + Cali_y + " " + Cali_z;
                            String rsp = AppFeature.sendMessage(command);
                            // Only an exact "ok" reply marks the calibration as finished.
                            if (rsp.equals("ok")) {
                                strId = R.string.calibration_finish;
                                SystemProperties.set(CalibrationFlag, "1");
                            } else {
                                // The flag update and the save-error toast run on the UI thread,
                                // because a Toast needs a looper thread. strId is set to failure
                                // without waiting for them.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        SystemProperties.set(CalibrationFlag, "2");
                                        Toast.makeText(GyroscopeCalibration.this, R.string.save_nv_error, Toast.LENGTH_LONG).show();
                                    }
                                });
                                strId = R.string.calibration_failure;
                            }
                        } else {
                            strId = R.string.calibration_failure;
                            SystemProperties.set(CalibrationFlag, "2");
                        }
                        // After a one-second delay the result is applied on the main thread, where
                        // views and dialogs may be touched.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                calibration_result.setText(getString(strId));
                                mButton.setEnabled(true);
                                dismissDialog(DIALOG_GYROSCOPE_CALIBRATION);
                                // Reports a pass only when strId holds the finish string, and
                                // reports a fail for every other outcome.
                                if (strId == R.string.calibration_finish) {
                                    EngineerTestBase.returnResult(GyroscopeCalibration.this, true, true);
                                } else {
                                    EngineerTestBase.returnResult(GyroscopeCalibration.this, false, false);
                                }
                            }
                        }, 1000);
                    }
                }).start();

           }
    };

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_GYROSCOPE_CALIBRATION:
            dialog = new ProgressDialog(this);
            ((ProgressDialog)dialog).setMessage(
                    getResources().getString(R.string.sensor_calibrating));
            // Because the dialog is not cancelable, only the posted result task dismisses it.
            dialog.setCancelable(false);
            break;

        default:
            break;
        }

        return dialog;
    }
}
