/*
 * Sends one vendor sensor test command and shows the first returned test value, repeating every
 * 300 ms while the screen is in the foreground.
 */
package com.cymerio.engineermode.verifytest.sensor;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.cymerio.engineermode.R;
import com.quaveria.EngineerSensorTestResult;
import com.quaveria.EngineerVivoSensorTest;

public class InfraredHotStartTest extends Activity {
    private static final String TAG = "InfraredHotStartTest";
    private static final int PS_RAWDATA_TEST = 0x21;
    private EngineerSensorTestResult result = new EngineerSensorTestResult();

    private float[] TestVal = new float[3];
    private float[] DefBase = new float[3];
    private float[] MinBase = new float[3];
    private float[] MaxBase = new float[3];
    /**
     * Single argument, set to 1 in onCreate and passed with every command.
     */
    private int[] arg = new int[1];

    private EngineerVivoSensorTest mEngineerVivoSensorTest;
    private TextView mTextView;
    private Handler mHandler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hot_start_infrared_test_screen);

        mTextView = (TextView) findViewById(R.id.hot_start_infrared_cur_val);
        arg[0] = 1;
        mEngineerVivoSensorTest = EngineerVivoSensorTest.getInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new Handler on the main thread each time the screen resumes starts the 300 ms polling
        // loop; onPause removes the pending run, so polling stops while the screen is hidden.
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

    /**
     * Each run sends the command, copies the result into the four arrays, shows TestVal[0] and
     * reposts itself, so the loop continues until its callbacks are removed.
     */
    private Runnable mTestTask = new Runnable() {
        @Override
        public void run() {
            mEngineerVivoSensorTest.engineerVivoSensorTest(
                PS_RAWDATA_TEST, result,
                arg, 1);
            result.getAllTestResult(TestVal, DefBase, MinBase, MaxBase);
            mTextView.setText(
                getResources().getString(R.string.current_value) + TestVal[0]);
            mHandler.postDelayed(mTestTask, 300);
        }
    };
}
