/*
 * Runs an ambient light sensor leak calibration on a full-screen black window at full brightness
 * and reports the outcome to the calling activity. onCreate sets up the window, then starts a
 * worker thread that takes five sensor readings and adds them up. The worker sends the sum through
 * AppFeature.sendMessage and posts one outcome code to MyHandler. On the main thread, the handler
 * stores the mean and the last reading in persistent system properties on success, sets a boolean
 * result extra and finishes. onDestroy closes the sensor device on a separate thread, using the
 * same static lock as the calibration.
 */
package com.cymerio.engineermode.sensor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.keycode.CameraModeTest;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.ScreenManagerUtil;
import com.quaveria.EngineerSensorTestResult;
import com.quaveria.EngineerVivoSensorTest;

import java.text.DecimalFormat;

public class LightSensorLeakCalibration extends Activity {
    private static final String TAG = "LightSensorLeakCalibration";
   /**
    * Set to "1" by the handler only after the sum has been sent and accepted.
    */
   private static String LIGHT_SENSOR_LEAK_CALI_FALG = "persist.sys.light_sensor_leak_cali_flag";
   /**
    * Holds the mean of the five readings with two decimals, e.g. a sum of 52.5 is stored as
    * "10.50".
    */
   private static String LIGHT_SENSOR_LEAK_CALI_CUR_VAL= "persist.sys.light_sensor_leak_cur_val";
    private LinearLayout layout;
    private Thread mThread;
    private MyHandler mHandler;
	/**
	 * SUCCESSED, FALURE and SAVE_NV_ERROR are message codes for MyHandler. The worker posts at
	 * most one per run, and none if it throws.
	 */
	private final int SUCCESSED=0;
	private final int FALURE=1;
	private final int SAVE_NV_ERROR=2;
	/**
	 * Written only by the worker thread and read by the handler after the worker posts its
	 * message. It is not reset inside this class.
	 */
	private float cur_value_sum;
	private float cur_value_mean;
	/**
	 * After the loop this holds the fifth reading, which is stored unaveraged under its own
	 * property.
	 */
	private float light_sensor_cur_value;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtil.d(TAG,"onCreate");
        super.onCreate(savedInstanceState);
        // OR-ing into the current flags keeps any visibility bits already set while adding the
        // immersive full-screen ones.
        int flag = getWindow().getDecorView().getSystemUiVisibility();
        flag |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(flag);
        layout = new LinearLayout(this);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(layoutParams);
        setContentView(layout);
        // Must run after the layout is created, because setEnv sets the layout's background
        // colour.
        setEnv();
        // A Handler built with no arguments binds to the current thread's looper, so handleMessage
        // runs on the UI thread.
        mHandler = new MyHandler();
        mEngineerVivoSensorTest = EngineerVivoSensorTest.getInstance();
        // Without the sensor test instance the activity finishes before any thread starts, so
        // mThread stays null.
        if(mEngineerVivoSensorTest == null){
            LogUtil.d(TAG, "mEngineerVivoSensorTest is null");
            finish();
            return;
        }
        mThread = new Thread(mALSCalibration);
        mThread.start();
    }
     private EngineerVivoSensorTest mEngineerVivoSensorTest = null;
     /**
      * Static, so calibration and device-close threads from any instance of this activity run one
      * at a time. The close waits until an ongoing calibration releases the lock.
      */
     private static final Object mLock = new Object();
     public Runnable mALSCalibration = new Runnable(){

public void run() {
    try {
        LogUtil.d(TAG, "mALSCalibration run ");
        synchronized (mLock) {
            // Exactly five readings are taken; the handler divides the sum by 5 to get the mean.
            for (int i = 0; i < 5; i++) {
                EngineerSensorTestResult alsResult = new EngineerSensorTestResult();
                int[] alsTestItem = new int[] {
                    1
                };
                LogUtil.d(TAG, "ALS_CALI_TEST");
                // 17: ALS calibration test
                mEngineerVivoSensorTest.engineerVivoSensorTest(17, alsResult, alsTestItem, alsTestItem.length);
                LogUtil.d(TAG, "ALS_CALI_TEST end");
                // Fills the four arrays. Any result other than 1 ends the run with FALURE, before
                // anything is sent or stored.
                int res = alsResult.getAllTestResult(lightTestVal, lightDefBase, lightMinBase, lightMaxBase);
                if (res != 1) {
                    mHandler.sendEmptyMessage(FALURE);
                    return;
                }
                LogUtil.d(TAG, "ALS_CALI_TEST end1");
                alsResult.showTestResult();
                // Only element 0 of each reading is used.
                light_sensor_cur_value=lightTestVal[0];    
              cur_value_sum+=lightTestVal[0]; 
            }
            String msg="";
                  String sum = Float.toString(cur_value_sum);
                 msg = "light_sensor_leak_data " + sum;
                 LogUtil.d(TAG, "write to nv msg =" + msg);
            // For example, a sum of 52.5 gives the message "light_sensor_leak_data 52.5". A null,
            // empty or "error" reply leads to SAVE_NV_ERROR instead of SUCCESSED.
            String atiResponse = AppFeature.sendMessage(msg+"");
                 LogUtil.d(TAG, "at svr rsp =" + atiResponse);
                 if (atiResponse != null && !"".equals(atiResponse)
                    && !atiResponse.equals("error")) {
                       mHandler.sendEmptyMessage(SUCCESSED);
                     }
                 else {
                       mHandler.sendEmptyMessage(SAVE_NV_ERROR);
                     }
            LogUtil.d(TAG, "light_sensor_cur_value="+light_sensor_cur_value + "  cur_value_sum:" + cur_value_sum);
        }
    } catch (Throwable t) {}
}
};
       /**
        * The four three-element arrays are filled by getAllTestResult and reused on every loop
        * pass; lightTestVal holds the reading.
        */
       private float[] lightTestVal = new float[3];
       private float[] lightDefBase = new float[3];
       private float[] lightMinBase = new float[3];
       private float[] lightMaxBase = new float[3];
        @Override
        protected void onDestroy() {
            super.onDestroy();
            LogUtil.d(TAG,"onDestory");
  // The close runs off the main thread and takes mLock, so it waits for an ongoing calibration to
  // finish. It sleeps inside the lock, so a newly started calibration waits at least 500 ms after
  // the close.
  new Thread(new Runnable() {
  
                    public void run() {
                          synchronized (mLock) {
                              LogUtil.d(TAG, "ALS_CLOSE_DEVICE start");
                              EngineerSensorTestResult alsResult = new EngineerSensorTestResult();
                              int alsTestItem[];
                              alsTestItem = new int[] {
                                  1
                              };
                              EngineerVivoSensorTest sensorTest = EngineerVivoSensorTest.getInstance();
                              if (sensorTest != null) {
                                  sensorTest.engineerVivoSensorTest(
                                          EngineerVivoSensorTest.ALS_CLOSE_DEVICE, alsResult, alsTestItem, alsTestItem.length);
                              }
                              LogUtil.d(TAG, "ALS_CLOSE_DEVICE end");
                              try {
                                  Thread.sleep(500);
                                  LogUtil.d(TAG, "sleep 500ms");
                              } catch (InterruptedException e) {
                                  e.printStackTrace();
                              }
                          }
                    }
                  }).start();
            // Drops any outcome message still queued, so handleMessage does not run against a
            // destroyed activity.
            if (mHandler != null) {
                mHandler.removeCallbacksAndMessages(null);
            }
        }
        /**
         * A black background at screen brightness 1.0 (the maximum) keeps the display's own light
         * output fixed during the readings. FLAG_KEEP_SCREEN_ON stops the screen from dimming or
         * turning off.
         */
        private void setEnv() {
            ScreenManagerUtil.wakeup(this);
            ScreenManagerUtil.disableKeyguard(this, false);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            WindowManager.LayoutParams mLayoutParams = getWindow().getAttributes();
            layout.setBackgroundColor(Color.BLACK);
            mLayoutParams.screenBrightness = 1.0f;
            getWindow().setAttributes(mLayoutParams);
        }

        private class MyHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Intent mIntent = null;
            switch (msg.what) {
                case SUCCESSED:{
                   // The ".00" pattern always prints two decimals, and a mean below 1 has no
                   // leading zero, e.g. 0.5 becomes ".50".
                   DecimalFormat df = new DecimalFormat(".00");
                      String mean=df.format(cur_value_sum/5);
                      SystemProperties.set(LIGHT_SENSOR_LEAK_CALI_FALG, "1");
                      SystemProperties.set(LIGHT_SENSOR_LEAK_CALI_CUR_VAL,mean);
                      SystemProperties.set("persist.sys.lgt_sns_leak_cal_cur_val",Float.toString(light_sensor_cur_value));
                      // By the time this message arrives the worker has left its loop.
                      // Interrupting it and clearing the field only drops the reference.
                      mThread.interrupt();
                    mThread = null;
                LogUtil.d(TAG,"testResult :SUCCESSED");
                 mIntent = new Intent(LightSensorLeakCalibration.this, CameraModeTest.class);
                    mIntent.putExtra("light_sensor_result", true);
                    // All three outcomes return RESULT_OK, so the caller must read the
                    // light_sensor_result extra to tell success from failure.
                    setResult(RESULT_OK, mIntent);
                    finish();
                }
                break;
                case FALURE:
                      // Reached when a single reading fails. No property is written, so earlier
                      // calibration values remain.
                      mThread.interrupt();
                    mThread = null;
                 LogUtil.d(TAG,"testResult :FALURE");
                mIntent = new Intent(LightSensorLeakCalibration.this, CameraModeTest.class);
                mIntent.putExtra("light_sensor_result", false);
                 setResult(RESULT_OK, mIntent);
                 finish();
                break;
                 case SAVE_NV_ERROR:
                        // The readings were taken but the sum was not accepted, so no property is
                        // written and the caller receives false.
                        Toast.makeText(LightSensorLeakCalibration.this,R.string.save_nv_error,Toast.LENGTH_LONG).show();
                 mThread.interrupt();
                    mThread = null;
                 LogUtil.d(TAG,"testResult :SAVE_NV_ERROR");
                mIntent = new Intent(LightSensorLeakCalibration.this, CameraModeTest.class);
                mIntent.putExtra("light_sensor_result", false);
                 setResult(RESULT_OK, mIntent);
                 finish();
                break;
            }
               }
        }
        
}
