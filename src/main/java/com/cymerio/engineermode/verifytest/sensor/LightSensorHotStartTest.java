package com.cymerio.engineermode.verifytest.sensor;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.cymerio.engineermode.R;
import com.quaveria.EngineerSensorTestResult;
import com.quaveria.EngineerVivoSensorTest;

/**
 * The light sensor counterpart of InfraredHotStartTest: while resumed, polls the sensor test
 * library with ALS_RAWDATA_TEST every 300 ms and shows the first returned value.
 */
public class LightSensorHotStartTest extends Activity {
    private static final String TAG = "LightSensorHotStartTest";
    private static final int ALS_RAWDATA_TEST = 0x11;
    private EngineerSensorTestResult result = new EngineerSensorTestResult();

    private float[] TestVal = new float[3];
    private float[] DefBase = new float[3];
    private float[] MinBase = new float[3];
    private float[] MaxBase = new float[3];
    private int[] arg = new int[1];

    private EngineerVivoSensorTest mEngineerVivoSensorTest;
    private TextView mTextView;
    private Handler mHandler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hot_start_light_sensor_test_screen);

        mTextView = (TextView) findViewById(R.id.hot_start_light_sensor_cur_val);
        arg[0] = 1;
        mEngineerVivoSensorTest = EngineerVivoSensorTest.getInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mHandler = new Handler();
        mHandler.postDelayed(mTestTask, 300);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mHandler.removeCallbacks(mTestTask);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    private Runnable mTestTask = new Runnable() {
        @Override
        public void run() {
            mEngineerVivoSensorTest.engineerVivoSensorTest(
                ALS_RAWDATA_TEST, result,
                arg, 1);
            result.getAllTestResult(TestVal, DefBase, MinBase, MaxBase);
            mTextView.setText(
                getResources().getString(R.string.current_value) + TestVal[0]);
            mHandler.postDelayed(mTestTask, 300);
        }
    };
}
