/*
 * Runs an accelerometer XY calibration screen. A button click shows a progress dialog that cannot
 * be cancelled and starts a background thread. That thread issues a calibration command through
 * EngineerVivoSensorTest, reads back three result values and, if the test reports success, sends
 * them as a "GSensorCalXYZ" message through AppFeature. The outcome is written to a persistent
 * system property and posted to MyHandler, which updates the result text, dismisses the dialog,
 * clears mThread and reports pass or fail through EngineerTestBase. mThread is shared by the click
 * listener and the handler and keeps a second run from starting while one is in progress.
 */
package com.cymerio.engineermode.sensor;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.EngineerTestBase;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;
import com.quaveria.EngineerSensorTestResult;
import com.quaveria.EngineerVivoSensorTest;

public class GSensorxyCalibration extends Activity implements SensorEventListener {

    private final String TAG = "GSensorxyCalibration";
    /**
     * Values of Message.what that the worker and the click listener send to MyHandler.
     */
    private final int SUCCESSED = 0;
    private final int FALURE = 1;
    private final int SAVE_NV_ERROR = 2;
    private final int CLEAN_LAST_RESULT = 3;
    /**
     * Single dialog id shared by showDialog, onCreateDialog and dismissDialog.
     */
    private static final int DIALOG_GSENSORXY_CALIBRATION = 1001;
    private int flag = -1;
    private String classPath = null;
    private Button button_xy;
    private TextView myTv;
    private MyHandler mHandler;
    private Thread mThread;
    /**
     * Set to 1 only after the calibration values are accepted, and never reset in this class.
     */
    public static int calibration_flag = 0;

    SensorManager sensorManager = null;
    /**
     * Gets "1" after a saved calibration and "2" when the test or the save fails; an exception
     * leaves it unchanged.
     */
    private final String GSENSOR_CALIBRATION_FLAG = "persist.sys.gs_cal_flag";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the calibration screen appear over the lock screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        setTitle(R.string.xy_coordinate_calibration);
        setContentView(R.layout.gsensor_xycalibration_screen);
        button_xy = (Button) findViewById(R.id.Button_xy);
        myTv = (TextView) findViewById(R.id.cali_result);
        mHandler = new MyHandler();
        mThread = null;

        button_xy.setOnClickListener(xycalibration_start);

        LogUtil.d(TAG, "onCreate");
        // The test instance must be set here before any click, because xyCalibration uses it
        // without a null check.
        mEngineerVivoSensorTest = EngineerVivoSensorTest.getInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is active only between onResume and onPause, and its callbacks are empty.
        sensorManager.registerListener(this, sensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);
        LogUtil.d(TAG, "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        sensorManager.unregisterListener(this);
        LogUtil.d(TAG, "onPause");
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void onSensorChanged(SensorEvent event) {
    }
    /**
     * Passed to a new Thread by the click listener so that the blocking calibration runs off the
     * UI thread.
     */
    public Runnable xyCalibration = new Runnable() {
            public void run() {
                xyCalibration();
            }
        };

    public void xyCalibration() {
        try {
            LogUtil.d(TAG, " xyCalibration() ");
            EngineerSensorTestResult GsensorXYCaliTest = new EngineerSensorTestResult();
            // Command code and its single argument are passed to the sensor test; argNumber
            // matches the length of arg.
            int GSENSOR_XY_CALIBRATION_COMMAND = 0x30;
            int  OPERATION_XY_TEST = 1;
            int ret;

            int[] arg = new int[1];
            arg[0] = OPERATION_XY_TEST;
            int argNumber = 1;
            mEngineerVivoSensorTest.engineerVivoSensorTest(GSENSOR_XY_CALIBRATION_COMMAND,
                    GsensorXYCaliTest, arg, argNumber);

            // Fills the four shared 3-element arrays and returns a status, and only 1 counts as
            // success.
            ret = GsensorXYCaliTest.getAllTestResult(TestVal, DefBase, MinBase, MaxBase);
            LogUtil.d(TAG, "ret=" + ret);

            if (ret == 1) {
                LogUtil.d(TAG, "success");
                int xCal, yCal, zCal;

                // The cast truncates toward zero, so 12.9f becomes 12 and -3.7f becomes -3.
                xCal = (int) (TestVal[0]);
                yCal = (int) (TestVal[1]);
                zCal = (int) (TestVal[2]);
                LogUtil.d(TAG, "xCal=" + xCal + " yCal=" + yCal + " zCal" + zCal);
                String Cali_x = Integer.toString(xCal);
                String Cali_y = Integer.toString(yCal);
                String Cali_z = Integer.toString(zCal);
                // For TestVal {12.9, -3.7, 0.0} this builds "GSensorCalXYZ  12 -3 0", with two
                // spaces after the keyword.
                String command = "GSensorCalXYZ  " + Cali_x + " " + Cali_y + " " + Cali_z;
                String rsp = AppFeature.sendMessage(command);
                // Only an exact "ok" reply counts as saved. A null reply throws here and is
                // reported as FALURE by the catch block.
                if (rsp.equals("ok")) {
                    calibration_flag = 1;
                    SystemProperties.set(GSENSOR_CALIBRATION_FLAG, "1");
                    mHandler.sendEmptyMessage(SUCCESSED);
                } else {

                    SystemProperties.set(GSENSOR_CALIBRATION_FLAG, "2");
                    mHandler.sendEmptyMessage(FALURE);
                }
            } else {
                SystemProperties.set(GSENSOR_CALIBRATION_FLAG, "2");
                mHandler.sendEmptyMessage(FALURE);
            }
            button_xy.setEnabled(true);
            // Runs after the result message is sent, so the values are logged for both outcomes.
            LogUtil.d(TAG, " TestVal=[" + TestVal[0] + "," + TestVal[1] + "," + TestVal[2]
                    + "] DefBase=[" + DefBase[0] + "," + DefBase[1] + "," + DefBase[2]
                    + "] MinBase=[" + MinBase[0] + "," + MinBase[1] + "," + MinBase[2]
                    + "] MaxBase=[" + MaxBase[0] + "," + MaxBase[1] + "," + MaxBase[2] + "]");
        } catch (Exception t) {
            // An exception is logged and reported as a failure, which dismisses the dialog and
            // clears mThread.
            LogUtil.d(TAG, "xyCalibration():" + t.getMessage());
            mHandler.sendEmptyMessage(FALURE);
        }
    }

    /**
     * Starts a run, then sends CLEAN_LAST_RESULT to blank the previous result text.
     */
    private View.OnClickListener xycalibration_start = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both this listener and MyHandler run on the main thread, so mThread is only read and
            // cleared there. The handler sets it back to null when an outcome arrives, which
            // accepts the next click.
            if (mThread == null) {
                showDialog(DIALOG_GSENSORXY_CALIBRATION);
                mThread = new Thread(xyCalibration);
                mThread.start();
                mHandler.sendEmptyMessage(CLEAN_LAST_RESULT);
            }
        }
    };

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        LogUtil.d(TAG, "onSaveInstanceState");
    }

    public void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "onDestroy");
    }

    private EngineerVivoSensorTest mEngineerVivoSensorTest = null;
    /**
     * Output arrays for x, y and z, reused across runs and overwritten by getAllTestResult.
     */
    private float[] TestVal = new float[3];
    private float[] DefBase = new float[3];
    private float[] MinBase = new float[3];
    private float[] MaxBase = new float[3];

    /**
     * Builds the progress dialog for DIALOG_GSENSORXY_CALIBRATION and returns null for any other
     * id.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_GSENSORXY_CALIBRATION:
            dialog = new ProgressDialog(this);
            ((ProgressDialog)dialog).setMessage(
                    getResources().getString(R.string.sensor_calibrating));
            // Because the dialog is not cancelable, only MyHandler's dismissDialog closes it.
            dialog.setCancelable(false);
            break;

        default:
            break;
        }
        return dialog;
    }

    /**
     * Created in onCreate on the main thread, so worker results reach the views and mThread
     * through this handler.
     */
    private class MyHandler extends Handler {
        public void handleMessage(final Message msg) {
            switch(msg.what) {
                case SUCCESSED:
                    myTv.setText(getResources().getText(R.string.calibration_finish));
                    // Clearing mThread lets the click guard accept another run.
                    if (mThread != null) {
                        mThread.interrupt();
                        mThread = null;
                    }
                    dismissDialog(DIALOG_GSENSORXY_CALIBRATION);
                    // Reports a pass to the test framework once the values are saved.
                    EngineerTestBase.returnResult(GSensorxyCalibration.this, true, true);
                    break;
                case FALURE:
                    myTv.setText(getResources().getText(R.string.calibration_failure));
                    if (mThread != null) {
                        mThread.interrupt();
                        mThread = null;
                    }
                     dismissDialog(DIALOG_GSENSORXY_CALIBRATION);
                     // Reports a failure for a bad test status, a rejected save or an exception.
                     EngineerTestBase.returnResult(GSensorxyCalibration.this, false, false);
                    break;
                case CLEAN_LAST_RESULT:
                    // Blanks the old result while a new run is in progress.
                    myTv.setText(" ");
                    break;
                default:
                    break;
            }
        }
    }


}
