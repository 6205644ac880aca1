/*
 * Runs a factory test screen for one infrared proximity sensor after the low calibration. While
 * resumed, testRunnable polls a raw reading every 300 ms and onSensorChanged records near or far.
 * Both only write fields and post to Myhandler, which runs on the main thread, updates the views
 * and turns the background green while the sensor reads near. onResume enables the sensor
 * parameter, sets every integration-time argument to 2 and forces manual brightness. onPause stops
 * polling, sets the integration arguments back to 1, restores brightness, disables the parameter
 * and closes the device.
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

public class DoubleInfraredTestLow extends DoubleInfraredBaseActivity implements SensorEventListener{
    private static final String TAG = DoubleInfraredTestLow.class.getSimpleName();
    private static final String BASE_THRESHOLD_SENSOR = "persist.sys.base_threshold_prox_low";
    /**
     * Sensor type id used both to look up the sensor and to filter events in onSensorChanged.
     */
    private static final int TYPE_PROXIMITY = 66552;
    private static final int UPDATE_CUR_VALUE = 1;
    private static final int UPDATE_CUR_STATE = 2;
    /**
     * Latest raw reading, written by testRunnable and shown on UPDATE_CUR_VALUE.
     */
    private int current_infrared_value = 0;
    private TextView currentInfraredValue;
    /**
     * 1 for near, 0 for far; it starts at 0, so the first repaint shows far.
     */
    private int current_infrared_state = 0;
    private TextView currentInfraredState;
    /**
     * Tracks the background colour so setBackgroundColor runs only when the state flips.
     */
    private boolean isBackgroundBlack = true;
    private LinearLayout layout;
    /**
     * Brightness mode saved in onResume and written back in onPause; it stays 0 if the read never
     * succeeds.
     */
    private int mOldAutomatic;
    private Sensor mProximitySensor = null;
    private Myhandler mHandler = null;
    private TextView mNVCalibratedValue;
    private TextView mCalibratedValue;
    /**
     * Each run issues one raw-data command, copies the first test value, posts a repaint and
     * reposts itself 300 ms later. Because the handler uses the main looper, the loop runs on the
     * UI thread until onPause removes it.
     */
    private Runnable testRunnable = new Runnable() {
        @Override
        public void run() {
            int[] arg = {1};
            //结果保存到SensorTestResult
            mEngineerVivoSensorTest.engineerVivoSensorTest(
                    PS_RAWDATA_TEST, mEngineerSensorTestResult, arg, 1);

            // Fills the inherited TestVal, DefBase, MinBase and MaxBase arrays; the value shown is
            // read from the result's mTestVal field.
            mEngineerSensorTestResult.getAllTestResult(
                    TestVal, DefBase, MinBase, MaxBase);

            //显示在界面
            current_infrared_value = (int)mEngineerSensorTestResult.mTestVal[0];
            mHandler.sendEmptyMessage(UPDATE_CUR_VALUE);
            mHandler.postDelayed(testRunnable, 300);
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d(TAG, "onCreate");
        setContentView(R.layout.double_under_infrared_test_low);

        layout = (LinearLayout) findViewById(R.id.double_infrared_cali_low_layout);
        currentInfraredValue = (TextView) findViewById(R.id.infrared_current_value);
        currentInfraredState = (TextView) findViewById(R.id.infrared_state);
        mCalibratedValue = (TextView) findViewById(R.id.double_under_infrared_low_calibrated_value);
        mNVCalibratedValue = (TextView) findViewById(R.id.double_under_infrared_low_nv_calibrated_value);

        // 测试过程中背景默认为黑色
        layout.setBackgroundColor(Color.BLACK);
        // When isCalibratedLow() reports false, a toast asks for calibration first and
        // returnResult is called with true and 3; onCreate carries on without returning.
        if (!isCalibratedLow()) {
            Toast.makeText(DoubleInfraredTestLow.this, R.string.calibration_first, Toast.LENGTH_SHORT).show();
            EngineerTestBase.returnResult(this, true, 3);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.d(TAG, "onResume");
        // A new result object on each resume, shared by every poll and by the integration reset in
        // onPause.
        mEngineerSensorTestResult = new EngineerSensorTestResult();
        mEngineerVivoSensorTest = EngineerVivoSensorTest.getInstance();
        // Finishing here comes before any listener, integration time or brightness change, which
        // is why onPause can return early on a null singleton.
        if(mEngineerVivoSensorTest == null){
            LogUtil.d(TAG, "mEngineerVivoSensorTest is null");
            finish();
            return;
        }

        registerPSListener(true);

        LogUtil.d(TAG, "TYPE_PROXIMITY:"+TYPE_PROXIMITY);
        mProximitySensor = mSensorManager.getDefaultSensor(TYPE_PROXIMITY);
        // A missing sensor ends the test with RESULT_CANCELED and the hasError extra set to true.
        if(mProximitySensor == null){
            LogUtil.d(TAG, "mProximitySensor is null, return");
            Toast.makeText(this, "Proximity sensor error", Toast.LENGTH_SHORT).show();

            /*返回测试结果给Engineer Mode*/
            Intent intent = new Intent();
            intent.putExtra("hasError", true);
            setResult(Activity.RESULT_CANCELED, intent);
            finish();
            return;
        }
        mSensorManager.registerListener(this, mProximitySensor, SensorManager.SENSOR_DELAY_NORMAL);

        // Integration-time arguments 2, 2, 2 for this low test; onPause sends 1, 1, 1 before
        // releasing the sensor.
        EngineerSensorTestResult resultTemp = new EngineerSensorTestResult();
        int[] argTemp = new int[3];
        argTemp[0] = 2;
        argTemp[1] = 2;
        argTemp[2] = 2;
        mEngineerVivoSensorTest.engineerVivoSensorTest(
                EngineerVivoSensorTest.PS_SET_INTEGRATION_TIME,
                resultTemp, argTemp, 3);

        // Built without a Looper argument, the handler binds to the main thread. The first poll
        // runs after 300 ms, while the state message paints far at once.
        mHandler = new Myhandler();
        mHandler.postDelayed(testRunnable, 300);
        mHandler.sendEmptyMessage(UPDATE_CUR_STATE);

        // Read so onPause can restore it. Manual mode is written only when it differs, and the
        // re-read serves only the log.
        try {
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
     * Shows the low base threshold property, a single space when unset, and the whole NV reply
     * from AppFeature without splitting it.
     */
    private void getCalibratedValue() {
        String calibratedValue = SystemProperties.get(BASE_THRESHOLD_SENSOR, " ");
        String nvCalibratedValue = AppFeature.sendMessage("get_low_nv_cali_val");
        mCalibratedValue.setText(getResources().getString(R.string.calibrated_value) + calibratedValue);
        mNVCalibratedValue.setText(getResources().getString(R.string.nv_calibrated_value) + nvCalibratedValue);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.d(TAG, "onPause");
        if(mHandler != null){
            mHandler.removeCallbacks(testRunnable);
        }
        // A null singleton means onResume returned before it changed integration time, brightness
        // or listeners, so nothing below needs undoing.
        if(mEngineerVivoSensorTest == null){
            return;
        }
        // Resets integration time before the brightness and listener teardown. It reuses the
        // polling loop's result object, which is safe to do because the loop has already been
        // removed above.
        int[] argTemp = new int[3];
        argTemp[0] = 1;
        argTemp[1] = 1;
        argTemp[2] = 1;
        mEngineerVivoSensorTest.engineerVivoSensorTest(
                EngineerVivoSensorTest.PS_SET_INTEGRATION_TIME,
                mEngineerSensorTestResult, argTemp, 3);
        LogUtil.d(TAG, "mOldAutomatic onPause: " + mOldAutomatic);
        Settings.System.putInt(getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE,
                mOldAutomatic);

        //unregister from listening to sensor event
        mSensorManager.unregisterListener(this);
        // Disables the sensor parameter that onResume enabled.
        registerPSListener(false);

        // The close command gets its own result object; the return code from reading it is only
        // logged.
        EngineerSensorTestResult resultTemp2= new EngineerSensorTestResult();
        int[] argTemp2 = new int[1];
        argTemp2[0] = 1;
        mEngineerVivoSensorTest.engineerVivoSensorTest(
                PS_CLOSE_DEVICE,
                resultTemp2, argTemp2, argTemp2.length);

        int ret = resultTemp2.getAllTestResult(TestVal, DefBase, MinBase, MaxBase);
        LogUtil.d(TAG, "ret:" + ret);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "onDestroy");
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Locks on the activity while setting the state, then posts one repaint per event.
        synchronized (this){
            if (TYPE_PROXIMITY == event.sensor.getType()) {
                LogUtil.d(TAG, "TYPE_PROXIMITY:"+TYPE_PROXIMITY+", event.values[0]:"+event.values[0]);
                // Value 0 maps to near (1); any other value maps to far (0).
                if(event.values[0] == 0){
                    current_infrared_state = 1;
                }else{
                    current_infrared_state = 0;
                }
            }
            mHandler.sendEmptyMessage(UPDATE_CUR_STATE);
        }
        LogUtil.d(TAG, "SensorChanged");
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
    /**
     * Sends a set-parameter command with {9, 1 or 0, 1}. Only the middle slot changes, 1 from
     * onResume and 0 from onPause, and any exception, including one from a null singleton, is
     * printed and swallowed.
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
        try {
            mEngineerVivoSensorTest.engineerVivoSensorTest(EngineerVivoSensorTest.PS_SET_PARA_INDEX,
                    mTempRes, mTempTestArg, mTempTestArg.length);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Runs on the main thread, turning the fields written by testRunnable and onSensorChanged into
     * label text and background colour.
     */
    private class Myhandler extends Handler {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_CUR_VALUE:
                    currentInfraredValue.setText(String.valueOf(current_infrared_value));
                    break;
                case UPDATE_CUR_STATE:
                    if(current_infrared_state == 1){
                        currentInfraredState.setText("near");
                    }else{
                        currentInfraredState.setText("far");
                    }
                    // Green while near, black while far; for example, event values 0 then 5.0 give
                    // green then black.
                    if(current_infrared_state == 1){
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
                    LogUtil.d(TAG,"current_infrared_state="+current_infrared_state+"  isBackgroundBlack="+isBackgroundBlack);
                    break;

            }

        }
    }
}
