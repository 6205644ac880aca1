/*
 * Runs a one-shot proximity (infrared) sensor wave test and shows the maximum, minimum, average
 * and range it reports. onCreate sets up the views, gets the sensor test instance, starts a worker
 * thread and arms a 60-second auto-finish. The worker polls the left sensor and, on dual-sensor
 * builds, then the right one. It stores each result in fields and posts a message so the Handler
 * updates the views on the main thread. After the last result, closeSensor clears mRuning, which
 * re-arms the Start button.
 */
package com.cymerio.engineermode.sensor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;
import com.quaveria.EngineerSensorTestResult;
import com.quaveria.EngineerVivoSensorTest;

public class InfraredWaveTest extends Activity {
    private final String TAG = "InfraredWaveTest";
    private static final int MESSAGE_UPDATE_TEXTVIEW = 0;
    private static final int MESSAGE_EXIT = 1;
    private static final int MESSAGE_UPDATE_RIGHT_TEXTVIEW = 2;
    private TextView mTextMax = null;
    private TextView mTextMin = null;
    private TextView mTextAverage = null;
    private TextView mTextRange = null;
    private TextView mRightTextMax = null;
    private TextView mRightTextMin = null;
    private TextView mRightTextAverage = null;
    private TextView mRightTextRange = null;
    private TextView mTextCalibration = null;
    private Button mButtonStart = null;
    private Context mContext = null;
    private LinearLayout rightLayout = null;
    private sensorFreashTask msensorFreashTask = null;
    private boolean mRuning = true;
    /**
     * Written by the worker thread just before it posts an update message, then read by the
     * Handler when it fills the text views.
     */
    private int data_max = 0, data_min = 0, average = 0, data_range = 0;
    private int right_data_max = 0, right_data_min = 0, right_average = 0, right_data_range = 0;
    /**
     * Read once, when the activity is constructed. Only the value "1" selects the ps_wave_test
     * label; any other value, including the default "0", shows ps_not_calibration.
     */
    private final String mPsCalibration = SystemProperties.get(
            "persist.sys.ps_cali_flag", "0");
    private static final int LEFT_INFRARED_TYPE = 66550;
    private static final int RIGHT_INFRARED_TYPE = 66552;
    /**
     * Command codes passed as the first argument of engineerVivoSensorTest. PS_DATA_SHAKE feeds
     * the left-side views and PROX_B_DATA_SHAKE feeds the right-side views.
     */
    private static final int PS_DATA_SHAKE = 515;
    private static final int PROX_B_DATA_SHAKE = 832;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, so the fullscreen setup comes
        // first.
        if (AppFeature.BBK_LCM_LIGHT_SENSOR) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(R.layout.sensor_wave_test);
        mTextMax = (TextView) findViewById(R.id.wave_text1);
        mTextMin = (TextView) findViewById(R.id.wave_text2);
        mTextAverage = (TextView) findViewById(R.id.wave_text3);
        mTextRange = (TextView) findViewById(R.id.wave_text4);
        mTextCalibration = (TextView) findViewById(R.id.wave_text5);
        mButtonStart = (Button) findViewById(R.id.wave_button1);
        mButtonStart.setOnClickListener(wave_start);

        rightLayout = (LinearLayout) findViewById(R.id.wave_right);
        mRightTextMax = (TextView) findViewById(R.id.wave_text11);
        mRightTextMin = (TextView) findViewById(R.id.wave_text22);
        mRightTextAverage = (TextView) findViewById(R.id.wave_text33);
        mRightTextRange = (TextView) findViewById(R.id.wave_text44);
        if (!AppFeature.BBK_DOUBLE_UNDER_INFRARED) {
            rightLayout.setVisibility(View.GONE);
        }
        if (!mPsCalibration.equals("1")) {
            mTextCalibration.setText(R.string.ps_not_calibration);
        } else {
            mTextCalibration.setText(R.string.ps_wave_test);
        }
        mTextMax.setText(getString(R.string.sensor_value_max) + getString(R.string.sensor_value_geting));
        mTextMin.setText(getString(R.string.sensor_value_min) + getString(R.string.sensor_value_geting));
        mTextAverage.setText(getString(R.string.sensor_value_avg) + getString(R.string.sensor_value_geting));
        mTextRange.setText(getString(R.string.sensor_value_range) + getString(R.string.sensor_value_geting));
        LogUtil.d(TAG, "EngineerVivoSensorTest.getInstance()");
        mEngineerVivoSensorTest = EngineerVivoSensorTest.getInstance();
        // Setup continues either way. The error text only replaces the calibration label.
        if (mEngineerVivoSensorTest == null) {
            mTextCalibration.setText("EngineerVivoSensorTest.getInstance:ERROR");
        }

        mContext = InfraredWaveTest.this;

        // Runs the launch intent through the same "exit" check used for later intents, so a launch
        // carrying that extra finishes at once.
        onNewIntent(getIntent());
        mRuning = true;
        LogUtil.d(TAG, "sensorFreashTask()");
        msensorFreashTask = new sensorFreashTask();
        msensorFreashTask.start();
        // Finishes the activity one minute after start whether or not a result arrived.
        mHandler.sendEmptyMessageDelayed(MESSAGE_EXIT, 60000);
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent.hasExtra("action")) {
            String action = intent.getStringExtra("action");
            LogUtil.d(TAG, "action:" + action);
            // Any other action value is logged and ignored.
            if ("exit".equals(action)) {
                finish();
            }
        }
    }

    private class sensorFreashTask extends Thread {

        @Override
        public void run() {
            try {
                // With a starting value of 5, a zero reading sleeps and retries while the count is
                // 5 down to 0. That allows at most 7 calls and 6 sleeps of 200 ms (1.2 s) before
                // the last value is taken, even if it is still zero.
                wait_count = 5;
                // Poll until a non-zero reading arrives or the retries run out
                while (true) {
                    // Set again before each call so every attempt sends the same argument.
                    arg[1] = 20;
                    LogUtil.d(TAG, "PS_DATA_SHAKE");
                    mEngineerVivoSensorTest.engineerVivoSensorTest(PS_DATA_SHAKE, result, arg, 1);
                    LogUtil.d(TAG, "getAllTestResult");
                    // Fills all four arrays, but only index 0 of TestVal, MinBase and MaxBase is
                    // used.
                    result.getAllTestResult(TestVal, DefBase, MinBase, MaxBase);
                    LogUtil.d(TAG, "TestVal[0]:" + TestVal[0]);

                    if ((TestVal[0] == 0) && (wait_count >= 0)) {
                        Thread.sleep(200);
                        wait_count--;
                    } else {
                        break;
                    }
                }

                // The casts truncate toward zero, so 101.7 shows as 101. Range is max minus min,
                // for example 120 - 100 = 20.
                average = (int) TestVal[0];
                data_max = (int) MaxBase[0];
                data_min = (int) MinBase[0];
                data_range = data_max - data_min;
                // The views are updated by the Handler rather than here, because Android views may
                // only be touched on the main thread.
                mHandler.sendEmptyMessage(MESSAGE_UPDATE_TEXTVIEW);

                // The right pass reuses the same arrays and counter, which is why the left values
                // are copied into fields first.
                if (AppFeature.BBK_DOUBLE_UNDER_INFRARED) {
                    wait_count = 5;
                    while (true) {
                        arg[1] = 20;
                        LogUtil.d(TAG, "PROX_B_DATA_SHAKE");
                        mEngineerVivoSensorTest.engineerVivoSensorTest(PROX_B_DATA_SHAKE, result, arg, 1);
                        LogUtil.d(TAG, "getAllTestResult");
                        result.getAllTestResult(TestVal, DefBase, MinBase, MaxBase);
                        LogUtil.d(TAG, "TestVal[0]:" + TestVal[0]);

                        if ((TestVal[0] == 0) && (wait_count >= 0)) {
                            Thread.sleep(200);
                            wait_count--;
                        } else {
                            break;
                        }
                    }

                    right_average = (int) TestVal[0];
                    right_data_max = (int) MaxBase[0];
                    right_data_min = (int) MinBase[0];
                    right_data_range = right_data_max - right_data_min;
                    mHandler.sendEmptyMessage(MESSAGE_UPDATE_RIGHT_TEXTVIEW);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private View.OnClickListener wave_start = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            mTextMax.setText(getString(R.string.sensor_value_max) +
                    getString(R.string.sensor_value_geting));
            mTextMin.setText(getString(R.string.sensor_value_min) +
                    getString(R.string.sensor_value_geting));
            mTextAverage.setText(getString(R.string.sensor_value_avg) +
                    getString(R.string.sensor_value_geting));
            mTextRange.setText(getString(R.string.sensor_value_range) +
                    getString(R.string.sensor_value_geting));
            // mRuning is true while a task is in flight, so a press then only shows a toast.
            // Otherwise the press starts a new task.
            if (mRuning) {
                Toast.makeText(mContext, R.string.sensor_value_geting, Toast.LENGTH_SHORT).show();
            } else {
                mRuning = true;
                msensorFreashTask = new sensorFreashTask();
                msensorFreashTask.start();
                // Removing the old timer first means an earlier start cannot cut the new run
                // short.
                mHandler.removeMessages(MESSAGE_EXIT);
                mHandler.sendEmptyMessageDelayed(MESSAGE_EXIT, 60000);
            }

        }
    };

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen ends the test. onDestroy then stops the worker.
        finish();
    }

    @Override
    public void onDestroy() {
        LogUtil.d(TAG, "onDestroy");
        super.onDestroy();
        closeSensor();
    }

    private void closeSensor() {
        // Clearing the flag is what lets the next Start press launch a new task.
        mRuning = false;
        if (msensorFreashTask != null) {
            msensorFreashTask.interrupt();
            msensorFreashTask = null;
        }
    }

    /**
     * Created during construction on the main thread, so its messages run on the main looper.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_UPDATE_TEXTVIEW) {
                mTextMax.setText(getString(R.string.sensor_value_max) + data_max);
                mTextMin.setText(getString(R.string.sensor_value_min) + data_min);
                mTextAverage.setText(getString(R.string.sensor_value_avg) + average);
                mTextRange.setText(getString(R.string.sensor_value_range) + data_range);
                // On single-sensor builds, clearing mRuning here lets the next Start press launch
                // a new task. The worker is also interrupted, and an interrupted sleep throws into
                // the catch at the end of run. Dual-sensor builds do this on the right-side result.
                if (!AppFeature.BBK_DOUBLE_UNDER_INFRARED) {
                    closeSensor();
                }
            } else if (msg.what == MESSAGE_UPDATE_RIGHT_TEXTVIEW) {
                mRightTextMax.setText(getString(R.string.sensor_value_max)
                        + right_data_max);
                mRightTextMin.setText(getString(R.string.sensor_value_min)
                        + right_data_min);
                mRightTextAverage.setText(getString(R.string.sensor_value_avg)
                        + right_average);
                mRightTextRange.setText(getString(R.string.sensor_value_range)
                        + right_data_range);
                // On dual-sensor builds, the right-side result is the last step, so the sensor
                // work is closed here.
                closeSensor();
            } else if (msg.what == MESSAGE_EXIT) {
                ((Activity) mContext).finish();
            }
        }
    };

    private EngineerVivoSensorTest mEngineerVivoSensorTest = null;
    /**
     * Shared buffers reused by both passes and by every restarted task.
     */
    private EngineerSensorTestResult result = new EngineerSensorTestResult();
    private int arg[] = new int[3];
    /**
     * Also reset to 5 at the start of each pass inside run.
     */
    private int wait_count = 5;
    private float TestVal[] = new float[3];
    private float DefBase[] = new float[3];
    private float MinBase[] = new float[3];
    private float MaxBase[] = new float[3];

}
