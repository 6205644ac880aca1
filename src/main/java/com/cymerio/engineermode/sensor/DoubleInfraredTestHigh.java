/*
 * Runs a factory test screen for two infrared proximity sensors after the high calibration. While
 * resumed, testRunnable polls a raw reading every 300 ms and onSensorChanged records near or far
 * for each sensor. Both paths only write int fields and post a message, and Myhandler, created on
 * the main thread in onResume, copies those fields into the views. The background turns green only
 * while both sensors report near. onResume enables the sensor parameter, sets integration time and
 * forces manual brightness; onPause stops polling, restores the saved brightness mode, disables
 * the parameter and closes the device.
 */
package com.cymerio.engineermode.sensor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.EngineerTestBase;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;
import com.quaveria.EngineerSensorTestResult;
import com.quaveria.EngineerVivoSensorTest;

public class DoubleInfraredTestHigh extends DoubleInfraredBaseActivity implements SensorEventListener{
    private static final String TAG = DoubleInfraredTestHigh.class.getSimpleName();
    private static final String DBL_IR_CALI_HIGH_FLAG = "persist.sys.double_ir_cali_high_flag";
    private static final String BASE_THRESHOLD_SENSOR = "persist.sys.base_threshold_prox";
    /**
     * Sensor type ids passed to getDefaultSensor and matched in onSensorChanged to tell left
     * events from right events.
     */
    private static final int LEFT_INFRARED_TYPE = 66550;
    private static final int RIGHT_INFRARED_TYPE = 66552;
    /**
     * Message codes for Myhandler: 1 repaints the two raw readings, 2 repaints the near/far labels
     * and the background.
     */
    private static final int UPDATE_CUR_VALUE = 1;
    private static final int UPDATE_CUR_STATE = 2;
    /**
     * Latest raw readings, written by testRunnable and shown on UPDATE_CUR_VALUE.
     */
    private int left_infrared_current_value = 0;
    private int right_infrared_current_value = 0;
    private TextView leftInfraredCurVal;
    private TextView RightInfraredCurVal;
    /**
     * 1 means near (event value 0) and 0 means far; set in onSensorChanged, read on
     * UPDATE_CUR_STATE, and starting at 0 so the first repaint shows far.
     */
    private int left_infrared_state = 0;
    private int right_infrared_state = 0;
    private TextView LeftInfraredState;
    private TextView RightInfraredState;
    /**
     * Mirrors the current background colour, so Myhandler calls setBackgroundColor only when the
     * combined state flips.
     */
    private boolean isBackgroundBlack = true;
    private LinearLayout layout;
    /**
     * Brightness mode read in onResume and written back in onPause; if the read fails it keeps its
     * earlier value, 0 before any successful read.
     */
    private int mOldAutomatic;
    private Sensor mProximitySensorLeft = null;
    private Sensor mProximitySensorRight = null;
    private Myhandler mHandler = null;
    private TextView leftNVCalibratedValue;
    private TextView rightNVCalibratedValue;
    private TextView mCalibratedValue;
    private TextView rightCalibratedValue;
    /**
     * mHandler is bound to the main looper, so each run happens on the UI thread. Each run issues
     * one raw-data command, posts a repaint and reposts itself, so sampling continues every 300 ms
     * until onPause removes the callback.
     */
    private Runnable testRunnable = new Runnable() {
        @Override
        public void run() {
            int[] arg = {1};
            //结果保存到SensorTestResult
            mEngineerVivoSensorTest.engineerVivoSensorTest(
                    PS_RAWDATA_TEST, mEngineerSensorTestResult, arg, 1);

            // Fills the inherited TestVal, DefBase, MinBase and MaxBase arrays; the numbers shown
            // below are read from the result object's own mTestVal and mDefBase fields instead.
            mEngineerSensorTestResult.getAllTestResult(
                    TestVal, DefBase, MinBase, MaxBase);

            //显示在界面
            left_infrared_current_value = (int)mEngineerSensorTestResult.mTestVal[0];
            // The right-hand number comes from the first default-base slot of the same raw-data
            // result, not from a second test call.
            right_infrared_current_value = (int)mEngineerSensorTestResult.mDefBase[0];
            mHandler.sendEmptyMessage(UPDATE_CUR_VALUE);
            mHandler.postDelayed(testRunnable, 300);
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d(TAG, "onCreate");
        setContentView(R.layout.double_under_infrared_test_high);

        layout = (LinearLayout) findViewById(R.id.double_infrared_cali_high_layout);
        leftInfraredCurVal = (TextView) findViewById(R.id.left_infrared_current_value);
        RightInfraredCurVal = (TextView) findViewById(R.id.right_infrared_current_value);
        LeftInfraredState = (TextView) findViewById(R.id.left_infrared_state);
        RightInfraredState = (TextView) findViewById(R.id.right_infrared_state);
        mCalibratedValue = (TextView) findViewById(R.id.double_under_infrared_high_calibrated_value);
        rightCalibratedValue = (TextView) findViewById(R.id.double_under_infrared_high_right_calibrated_value);
        leftNVCalibratedValue = (TextView) findViewById(R.id.double_under_infrared_high_left_nv_calibrated_value);
        rightNVCalibratedValue = (TextView) findViewById(R.id.double_under_infrared_high_right_nv_calibrated_value);

        layout.setBackgroundColor(Color.BLACK);

        // When isCalibratedHigh() reports false, a toast asks for calibration first and
        // returnResult is called with true and 3; onCreate does not return early here.
        if(!isCalibratedHigh()){
            Toast.makeText(DoubleInfraredTestHigh.this, R.string.calibration_first, Toast.LENGTH_SHORT).show();
            EngineerTestBase.returnResult(this, true , 3);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.d(TAG, "onResume");

        // A fresh result object on each resume; testRunnable reuses it for every poll.
        mEngineerSensorTestResult = new EngineerSensorTestResult();
        mEngineerVivoSensorTest = EngineerVivoSensorTest.getInstance();
        // Without the test singleton no sensor command can be sent, so the screen closes before
        // anything is registered or changed.
        if(mEngineerVivoSensorTest == null){
            LogUtil.d(TAG, "mEngineerVivoSensorTest is null");
            finish();
            return;
        }
        // Enables the sensor parameter through registerPSListener before the sensors are looked
        // up; onPause disables it again.
        registerPSListener(true);
        LogUtil.d(TAG, "LEFT_TYPE_PROXIMITY:"+LEFT_INFRARED_TYPE+"RIGHT_TYPE_PROXIMITY:"+RIGHT_INFRARED_TYPE);
        mProximitySensorLeft = mSensorManager.getDefaultSensor(LEFT_INFRARED_TYPE);
        mProximitySensorRight = mSensorManager.getDefaultSensor(RIGHT_INFRARED_TYPE);
        // Both sensors are required; if either is missing, the caller gets RESULT_CANCELED with
        // the hasError extra set to true.
        if(mProximitySensorLeft == null || mProximitySensorRight == null){
            LogUtil.d(TAG, "mProximitySensor is null, return");
            Toast.makeText(this, "Proximity sensor error", Toast.LENGTH_SHORT).show();

            /*返回测试结果给Engineer Mode*/
            Intent intent = new Intent();
            intent.putExtra("hasError", true);
            setResult(Activity.RESULT_CANCELED, intent);
            finish();
            return;
        }
        // Both sensors share this listener; onSensorChanged tells them apart by type.
        mSensorManager.registerListener(this, mProximitySensorLeft, SensorManager.SENSOR_DELAY_NORMAL);
        mSensorManager.registerListener(this, mProximitySensorRight, SensorManager.SENSOR_DELAY_NORMAL);

        // Integration-time command with three arguments, all set to 1; its result object is
        // discarded.
        EngineerSensorTestResult resultTemp = new EngineerSensorTestResult();
        int[] argTemp = new int[3];
        argTemp[0] = 1;
        argTemp[1] = 1;
        argTemp[2] = 1;
        mEngineerVivoSensorTest.engineerVivoSensorTest(
                EngineerVivoSensorTest.PS_SET_INTEGRATION_TIME,
                resultTemp, argTemp, 3);

        // Built without a Looper argument, the handler binds to the thread running onResume, the
        // main thread, which lets it update the views.
        mHandler = new Myhandler();
        mHandler.postDelayed(testRunnable, 300);
        // The first poll fires after 300 ms; this immediate state message paints both labels as
        // far and keeps the black background until the first event.
        mHandler.sendEmptyMessage(UPDATE_CUR_STATE);

        try {
            // The mode is saved so onPause can restore it. It is switched to manual only when it
            // is not already manual, and the re-read below serves only the log.
            mOldAutomatic = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
            LogUtil.d(TAG, "mOldAutomatic: "+mOldAutomatic);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        if(mOldAutomatic != Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
            Settings.System.putInt(getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

            int mNewAutomatic = -1;
            try {
                mNewAutomatic = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
                LogUtil.d(TAG, "mOldAutomatic: "+mOldAutomatic);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            LogUtil.d(TAG, "mNewAutomatic: "+ mNewAutomatic);
        }
        getCalibratedValue();
    }

    /**
     * Shows two calibration values from system properties, each a single space when unset, and two
     * NV values taken from one AppFeature reply.
     */
    private void getCalibratedValue() {
        String leftCalibratedValue = SystemProperties.get("persist.sys.ps_cali_data_short", " ");
        String rCalibratedValue = SystemProperties.get(BASE_THRESHOLD_SENSOR, " ");
        mCalibratedValue.setText(getResources().getString(R.string.calibrated_value) + leftCalibratedValue);
        rightCalibratedValue.setText(getResources().getString(R.string.calibrated_value) + rCalibratedValue);
        String nvCalibratedValue = AppFeature.sendMessage("get_double_ps_nv_cali_val");
        // Expects at least two comma-separated fields, left first: a reply of "120,135" shows 120
        // for left and 135 for right. With no comma, reading index 1 throws
        // ArrayIndexOutOfBoundsException.
        String[] nvCalibratedValues = nvCalibratedValue.split(",");
        String leftNvCalibratedValue = nvCalibratedValues[0];
        String rightNvCalibratedValue = nvCalibratedValues[1];
        leftNVCalibratedValue.setText(getResources().getString(R.string.nv_calibrated_value) + leftNvCalibratedValue);
        rightNVCalibratedValue.setText(getResources().getString(R.string.nv_calibrated_value) + rightNvCalibratedValue);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.d(TAG, "onPause");
        // mHandler is still null when onResume returned early, so the guard skips removeCallbacks
        // in that case.
        if(mHandler != null){
            mHandler.removeCallbacks(testRunnable);
        }
        LogUtil.d(TAG, "mOldAutomatic onPause: " + mOldAutomatic);
        Settings.System.putInt(getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE,
                mOldAutomatic);

        //unregister from listening to sensor event
        mSensorManager.unregisterListener(this);
        // registerPSListener catches any exception, so this disable call does not throw even when
        // the test singleton is null.
        registerPSListener(false);
        EngineerSensorTestResult resultTemp = new EngineerSensorTestResult();
        int[] argTemp = new int[1];
        argTemp[0] = 1;
        if (mEngineerVivoSensorTest != null) {
            mEngineerVivoSensorTest.engineerVivoSensorTest(
                    PS_CLOSE_DEVICE,
                    resultTemp, argTemp, argTemp.length);
        }

        // Return code from reading the close result; it is only logged.
        int ret = resultTemp.getAllTestResult(TestVal, DefBase, MinBase, MaxBase);
        LogUtil.d(TAG, "ret:" + ret);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "onDestroy");
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Locks on the activity while updating the two state fields, then posts one repaint per
        // event.
        synchronized (this){
            if ( LEFT_INFRARED_TYPE == event.sensor.getType()) {
                LogUtil.d(TAG, "LEFT_INFRARED_TYPE:"+LEFT_INFRARED_TYPE+", event.values[0]:"+event.values[0]);
                // Value 0 maps to near (1); any other value, for example 5.0, maps to far (0).
                if(event.values[0] == 0){
                    left_infrared_state = 1;
                }else{
                    left_infrared_state = 0;
                }
            }else if (RIGHT_INFRARED_TYPE == event.sensor.getType()) {
                LogUtil.d(TAG, "RIGHT_INFRARED_TYPE:"+RIGHT_INFRARED_TYPE+", event.values[0]:"+event.values[0]);
                if(event.values[0] == 0){
                    right_infrared_state = 1;
                }else{
                    right_infrared_state = 0;
                }
            }
            LogUtil.d(TAG, "UPDATE_CUR_STATE");
            mHandler.sendEmptyMessage(UPDATE_CUR_STATE);
        }
        LogUtil.d(TAG, "SensorChanged");
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
    /**
     * Sends a set-parameter command with arguments {9, 1 or 0, 1}. Only the middle slot changes: 1
     * to enable from onResume, 0 to disable from onPause.
     */
    private void registerPSListener(boolean isRegist) {
        LogUtil.d(TAG, "registerPSListener:" + isRegist);
        EngineerSensorTestResult mTempRes = new EngineerSensorTestResult();
        int[] mTempTestArg = new int[3];
        mTempTestArg[0] = 9;
        if (isRegist) {
            mTempTestArg[1] = 1;
        } else {
            mTempTestArg[1] = 0;
        }
        mTempTestArg[2] = 1;
        // Any exception from the command, including one from a null singleton, is printed and
        // dropped, so the lifecycle callback carries on.
        try {
            mEngineerVivoSensorTest.engineerVivoSensorTest(EngineerVivoSensorTest.PS_SET_PARA_INDEX,
                    mTempRes, mTempTestArg, mTempTestArg.length);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Runs on the main thread and turns the fields written by testRunnable and onSensorChanged
     * into label text and background colour.
     */
    private class Myhandler extends Handler {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_CUR_VALUE:
                    leftInfraredCurVal.setText((String.valueOf(left_infrared_current_value)));
                    RightInfraredCurVal.setText((String.valueOf(right_infrared_current_value)));
                    break;
                case UPDATE_CUR_STATE:
                    if(left_infrared_state == 1){
                        LeftInfraredState.setText("near");
                    }else{
                        LeftInfraredState.setText("far");
                    }
                    if(right_infrared_state == 1){
                        RightInfraredState.setText("near");
                    }else{
                        RightInfraredState.setText("far");
                    }
                    // Green only while both sensors read near; for example, left near and right
                    // far leaves or turns the background black.
                    if(left_infrared_state == 1 && right_infrared_state == 1){
                        if(isBackgroundBlack){
                            layout.setBackgroundColor(Color.GREEN);
                            isBackgroundBlack = false;
                        }
                    }else{
                        if(!isBackgroundBlack){
                            layout.setBackgroundColor(Color.BLACK);
                            isBackgroundBlack = true;
                        }
                    }
                    LogUtil.d(TAG, "LeftInfraredState="+String.valueOf(LeftInfraredState)
                        +"  RightInfraredState="+String.valueOf(RightInfraredState)+"  isBackgroundBlack="+isBackgroundBlack);
                    break;

            }

        }
    }
}
