/*
 * Runs a light sensor calibration screen. It dims this window, and on a button press starts a
 * worker thread that asks the sensor-test singleton for a calibration reading while holding a
 * shared static lock. The worker judges pass or fail from the returned code, forwards the reading
 * through AppFeature.sendMessage, and posts an outcome code to a main-thread handler. The handler
 * updates the text, reports the result through EngineerTestBase, stores the value in system
 * properties on success, and clears mThread so another run can start. Destroying the activity
 * queues a device-close call on a separate thread behind the same lock.
 */
package com.cymerio.engineermode.sensor;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.EngineerTestBase;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;
import com.quaveria.EngineerSensorTestResult;
import com.quaveria.EngineerVivoSensorTest;

public class LightSensorCalibrationBack extends Activity {
    private final static String TAG = "LightSensorCalibrationBack";
    /**
     * These property keys are static and non-final; onCreate swaps each one for its _b variant,
     * and because they are static the swap lasts for the rest of the process, so later instances
     * of this activity also see the _b keys.
     */
    private static String LIGHT_SENSOR_THRESHOLD = "persist.sys.light_threshold";
    private static String LIGHT_SENSOR_THRESHOLD_ALL_BRIGHT = "persist.sys.light_all_bright";
    private static String ALS_CALI_FLAG = "persist.sys.als_cali_flag";

    private static String CCT_SENSOR_CALI_X1 = "persist.sys.cali.cct_x1";
    /**
     * A static lock shared by the calibration worker and the close-device thread started in
     * onDestroy, so a close never runs during a calibration call, even across activity instances.
     */
    private static final Object mLock = new Object();

    private TextView mTextNotice;
    private TextView mTextLight;
    private TextView mTextLightValue;

    private TextView mTextCCT;
    private TextView mTextCCTValue;
    private LinearLayout lightLayout;
    private LinearLayout cctLayout;
    private LinearLayout lightLayoutHide;

    private Button mStartButton;
    /**
     * These calibration results are written by the worker thread and read on the main thread by
     * MyHandler once the outcome message arrives.
     */
    private int als_base_value = 0;
    private int als_base_value_min = 0;
    private int als_base_value_max = 0;

    /**
     * Non-null while a calibration is running; onClick uses it as its start guard, and MyHandler
     * sets it back to null after a result message.
     */
    private Thread mThread;
    private MyHandler mHandler;

    private int cct_x1 = 0;
    private String testStr;
    private float cct_cali_coefficient = 0;

    private int cct_base_value = 0;
    private int cct_base_value_min = 0;
    private int cct_base_value_max = 0;

    private EngineerVivoSensorTest mEngineerVivoSensorTest = null;

    /**
     * Output buffers filled by getAllTestResult; only index 0 of the test, min and max arrays
     * feeds the displayed and stored values.
     */
    private float[] lightTestVal = new float[3];
    private float[] lightDefBase = new float[3];
    private float[] lightMinBase = new float[3];
    private float[] lightMaxBase = new float[3];

    private float[] cctTestVal = new float[3];
    private float[] cctDefBase = new float[3];
    private float[] cctMinBase = new float[3];
    private float[] cctMaxBase = new float[3];

    /**
     * Message codes for MyHandler: the worker sends the first three, and onClick sends
     * CLEAN_LAST_RESULT.
     */
    private final int SUCCESSED = 0;
    private final int FALURE = 1;
    private final int SAVE_NV_ERROR = 2;
    private final int CLEAN_LAST_RESULT = 3;
    private final int DELAY_3S = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setScreenBrightnessDark();
        // When the feature flag is set, the window is made fullscreen with immersive sticky flags;
        // requestWindowFeature has to come before setContentView, or the framework throws.
        if (AppFeature.BBK_LCM_LIGHT_SENSOR) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    
            getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
        
        setContentView(R.layout.lightsensor_test);
        mTextNotice = (TextView) findViewById(R.id.id_notice);
        mTextLight = (TextView) findViewById(R.id.id_light);
        mTextLightValue = (TextView) findViewById(R.id.id_light_value);
        mTextCCT = (TextView) findViewById(R.id.id_cct);
        mTextCCTValue = (TextView) findViewById(R.id.id_cct_value);
        mStartButton = (Button) findViewById(R.id.button_start_stop_cali);
        lightLayout = (LinearLayout) findViewById(R.id.id_layout_light);
        cctLayout = (LinearLayout) findViewById(R.id.id_layout_cct);
        lightLayoutHide = (LinearLayout) findViewById(R.id.id_layout_light_hide);

        mTextNotice.setText(getString(R.string.lightsensor_text));
        // This reads the threshold key before the reassignment below, so the coefficient shown at
        // start comes from the non-_b key; if the property is missing, a single space is shown.
        mTextLightValue.setText(getString(R.string.calibration_coefficient)
                + SystemProperties.get(LIGHT_SENSOR_THRESHOLD, " "));
        mStartButton.setOnClickListener(mButtonStart);
        // From here on, every property write in MyHandler goes to the _b keys.
        LIGHT_SENSOR_THRESHOLD = "persist.sys.light_threshold_b";
        LIGHT_SENSOR_THRESHOLD_ALL_BRIGHT = "persist.sys.light_all_bright_b";
        ALS_CALI_FLAG = "persist.sys.als_cali_flag_b";
        CCT_SENSOR_CALI_X1 = "persist.sys.cali.cct_x1_b";
        // The handler is created on the main thread, so it uses the main looper and handleMessage
        // runs where views may be touched.
        mHandler = new MyHandler();
        mThread = null;
        mTextCCT.setVisibility(View.INVISIBLE);
        mTextCCTValue.setVisibility(View.INVISIBLE);
    }

    // turn the screen brightness down to zero during calibration
    private void setScreenBrightnessDark() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.CUPCAKE) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // BRIGHTNESS_OVERRIDE_OFF overrides the brightness for this window only and leaves the
            // system brightness setting unchanged.
            lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF;
            getWindow().setAttributes(lp);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The worker calls this field without a null check, so finishing here keeps the start
        // button from running with no test instance.
        mEngineerVivoSensorTest = EngineerVivoSensorTest.getInstance();
        if (mEngineerVivoSensorTest == null) {
            LogUtil.d(TAG, "mEngineerVivoSensorTest is null");
            finish();
            return;
        }
        LogUtil.d(TAG, "onResume");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "onDestory");
        // The close call runs on its own thread, so onDestroy does not block the main thread while
        // it waits on mLock for a calibration that is still running.
        Thread mCloseLight = new Thread(new Runnable(){
            @Override
            public void run() {
                synchronized (mLock) {
                    LogUtil.d(TAG, "ALS_CLOSE_DEVICE start");
                    EngineerSensorTestResult result = new EngineerSensorTestResult();
                    int[] testArg = { 1 };
                    // 18: ALS_CLOSE_DEVICE
                    EngineerVivoSensorTest sensorTest = EngineerVivoSensorTest.getInstance();
                    if (sensorTest != null) {
                        sensorTest.engineerVivoSensorTest(
                            EngineerVivoSensorTest.ALS_CLOSE_DEVICE, result, testArg, 1);
                    }
                    LogUtil.d(TAG, "ALS_CLOSE_DEVICE end");
                    try {
                        // The 500 ms sleep happens while mLock is held, so a calibration started
                        // right after the close waits at least that long.
                        Thread.sleep(500);
                        LogUtil.d(TAG, "sleep 500ms");
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        mCloseLight.start();
    }

      private View.OnClickListener mButtonStart = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Clicks are ignored while a run is in progress; the button also stays disabled until
            // MyHandler re-enables it.
            if (mThread == null) {
                mStartButton.setEnabled(false);
                // White is passed in here, but BrightSetVisibility changes colors only in bright
                // mode.
                BrightSetVisibility(0xFFFFFFFF);
                mThread = new Thread(mALSCalibration);
                mThread.start();
                // Clears the previous value text; this message and the worker's outcome message go
                // to the same main-thread queue.
                mHandler.sendEmptyMessage(CLEAN_LAST_RESULT);
            }
        }
    };  


    public Runnable mALSCalibration = new Runnable() {

        @Override
        public void run() {
            try {
                int ret1;
                LogUtil.d(TAG, "mALSCalibration run ");

                // The whole test, including posting the outcome, runs under mLock, so it cannot
                // overlap the close-device call from onDestroy.
                synchronized (mLock) {

                    EngineerSensorTestResult resultLight = new EngineerSensorTestResult();
                    int[] testArg = {(int)1 };
                    LogUtil.d(TAG, "testStr:" + testStr);
                    LogUtil.d(TAG, "ALS_B_CALI_TEST");
                    mEngineerVivoSensorTest.engineerVivoSensorTest(
                            EngineerVivoSensorTest.ALS_B_CALI_TEST, resultLight, testArg, 1);
                    LogUtil.d(TAG, "ALS_CALI_TEST end");
                    // A return value of 1 is treated as a pass below; any other value is a
                    // failure.
                    ret1 = resultLight.getAllTestResult(lightTestVal, lightDefBase, lightMinBase, lightMaxBase);

                    LogUtil.d(TAG, "ALS_CALI_TEST end1");

                    resultLight.showTestResult();

                    LogUtil.d(TAG, "ALS_CALI_TEST end3");
                    // The cast truncates toward zero, so a reading of 245.7 becomes 245; min and
                    // max come from index 0 of their arrays in the same way.
                    als_base_value = (int) lightTestVal[0];	            
                    als_base_value_min = (int) lightMinBase[0];
                    als_base_value_max = (int) lightMaxBase[0];  
                    LogUtil.d(TAG, "ALS_CALI_TEST end4");
                    String lightDate =Integer.toString(als_base_value);
                    LogUtil.d(TAG, "ALS_CALI_TEST end5");
                    String msg = "light_sensor_data " + lightDate;
                    LogUtil.d(TAG, "ret1=" + ret1);
                    if(ret1 == 1) {
                       LogUtil.d(TAG, "ok, write to nv");
                       // For a reading of 245, the message sent is "light_sensor_data 245 back:1".
                       msg += " back:1";
                       String result = AppFeature.sendMessage(msg);
                       // A null reply or the literal "error" counts as a save failure; any other
                       // reply counts as success.
                       if (result == null || result.equals("error")) {
                           mHandler.sendEmptyMessage(SAVE_NV_ERROR);
                       } else {
                           mHandler.sendEmptyMessage(SUCCESSED);
                       }
                    } else {
                       mHandler.sendEmptyMessage(FALURE);
                    }
                    LogUtil.d(TAG, "als_base_value=" + als_base_value + "  als_base_value_min:" 
                            + als_base_value_min + "  als_base_value_max:" + als_base_value_max);

                    LogUtil.d(TAG, " lightTestVal=[" + lightTestVal[0] + "," + lightTestVal[1] + "," + lightTestVal[2] 
                            + "] lightDefBase=[" + lightDefBase[0] + "," + lightDefBase[1] + "," + lightDefBase[2]
                            + "] lightMinBase=[" + lightMinBase[0] + "," + lightMinBase[1] + "," + lightMinBase[2]
                            + "] lightMaxBase=[" + lightMaxBase[0] + "," + lightMaxBase[1] + "," + lightMaxBase[2] + "]");

                    LogUtil.d(TAG, "cct_base_value=" + cct_base_value + "  cct_base_value_min:" 
                            + cct_base_value_min + "  cct_base_value_max:" + cct_base_value_max);

                    LogUtil.d(TAG, " cctTestVal=[" + cctTestVal[0] + "," + cctTestVal[1] + "," + cctTestVal[2] 
                            + "] cctDefBase=[" + cctDefBase[0] + "," + cctDefBase[1] + "," + cctDefBase[2]
                            + "] cctMinBase=[" + cctMinBase[0] + "," + cctMinBase[1] + "," + cctMinBase[2]
                            + "] cctMaxBase=[" + cctMaxBase[0] + "," + cctMaxBase[1] + "," + cctMaxBase[2] + "]");
                }
            } catch (Throwable t) {
            }
        }
    };

    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // The notice text is hidden on every message, CLEAN_LAST_RESULT included.
            mTextNotice.setVisibility(View.INVISIBLE);
            switch (msg.what) {
            case SUCCESSED:
                mTextLightValue.setText(getString(R.string.calibration_coefficient)
                        + als_base_value + "\n" + getString(R.string.calibration_scope) + "[" + als_base_value_min
                        + "," + als_base_value_max + "]");
                mStartButton.setText(R.string.calibration_finish);
                EngineerTestBase.returnResult(LightSensorCalibrationBack.this, false, true);
		        // In bright mode the value goes to the all-bright key, otherwise to the threshold
		        // key; after onCreate, both are the _b keys.
		        if (testStr != null && testStr.equals("bright")) {
                    SystemProperties.set(LIGHT_SENSOR_THRESHOLD_ALL_BRIGHT, String.valueOf(als_base_value));
                } else {
                    SystemProperties.set(LIGHT_SENSOR_THRESHOLD, String.valueOf(als_base_value));
                }
                // The calibration flag is set only on this success path.
                SystemProperties.set(ALS_CALI_FLAG, "1");
                mThread.interrupt();
                // Clearing mThread lets the next click start a new run.
                mThread = null;
                break;
            case FALURE:
                EngineerTestBase.returnResult(LightSensorCalibrationBack.this, false, false);
                mStartButton.setText(R.string.calibration_failure);
                mTextLightValue.setText(getString(R.string.calibration_coefficient)
                        + als_base_value + "\n" + getString(R.string.calibration_scope) + "[" + als_base_value_min
                        + "," + als_base_value_max + "]");
                mThread.interrupt();
                mThread = null;
                break;
            // The worker's sendMessage failed, so the result is reported as failed and no property
            // is written.
            case SAVE_NV_ERROR:
                Toast.makeText(LightSensorCalibrationBack.this,
                        R.string.save_nv_error, Toast.LENGTH_LONG).show();
                EngineerTestBase.returnResult(LightSensorCalibrationBack.this, false, false);
                mThread.interrupt();
                mThread = null;
                break;
            case CLEAN_LAST_RESULT:
                mTextLightValue.setText("light_sensor_data ");
                break;
            case DELAY_3S:
                Toast.makeText(LightSensorCalibrationBack.this, "Delay 3s", Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
            }
            // Every code except CLEAN_LAST_RESULT, including DELAY_3S and unknown codes,
            // re-enables the button and restores black text.
            if(msg.what != CLEAN_LAST_RESULT){
                mStartButton.setEnabled(true);
                BrightSetVisibility(0xFF000000);
            }
        }
    }

    /**
     * Acts only in bright mode, when testStr equals "bright"; otherwise the colors stay as the
     * layout set them. The value is an ARGB color int: 0xFFFFFFFF is opaque white and 0xFF000000
     * is opaque black.
     */
    private void BrightSetVisibility(int value) {
        if (testStr != null && testStr.equals("bright")) {
            mTextLight.setTextColor(value);
            mTextLightValue.setTextColor(value);
            mTextCCT.setTextColor(value);
            mTextCCTValue.setTextColor(value);
            mStartButton.setTextColor(value);
            // The white value also fills the button background; any other value restores the
            // button_white drawable.
            if(value == 0xFFFFFFFF){
                mStartButton.setBackgroundColor(value);
            } else {
                mStartButton.setBackgroundResource(R.drawable.button_white);
            }
        }
    }
}
