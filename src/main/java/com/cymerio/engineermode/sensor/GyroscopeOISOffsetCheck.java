/*
 * Shows gyroscope OIS offset readings polled every INTERVAL ms from the EngineerVivoSensorTest
 * singleton, reusing the gyroscope_check3 layout. onCreate picks the test id from the testItem
 * extra. onResume starts one background thread that loops calling getOISData, which stores three
 * values in the mOffsetData fields, then messages MyHandler to show them on the main thread. The
 * loop runs from the first onResume until onDestroy sets isPause and interrupts the thread.
 */
package com.cymerio.engineermode.sensor;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;
import com.quaveria.EngineerSensorTestResult;
import com.quaveria.EngineerVivoSensorTest;

public class GyroscopeOISOffsetCheck extends Activity{
    /**
     * Milliseconds slept between polls.
     */
    public static final int INTERVAL = 200;

    private final String TAG = "GyroscopeOISOffsetCheck";
    private TextView dataX, dataY, dataZ;
    private EngineerVivoSensorTest mEngineerVivoSensorTest;
    private MyHandler mHandler;
    private float mOffsetDataX, mOffsetDataY, mOffsetDataZ;
    private String mTestItem = "";
    /**
     * Test id passed to engineerVivoSensorTest; onCreate replaces it with GYRO_OIS_B_DATA_TEST for
     * the B item.
     */
    private int GYRO_OIS_DATA_TEST = 103;
    private int GYRO_OIS_B_DATA_TEST = 1081;
    private final int MSG_UPDATE_UI = 1;
    private boolean isPause = false;
    private Thread testThread = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d(TAG, "Create");
        setContentView(R.layout.gyroscope_check3);

        dataX = (TextView)findViewById(R.id.raw_dataX);
        dataY = (TextView)findViewById(R.id.raw_dataY);
        dataZ = (TextView)findViewById(R.id.raw_dataZ);
        dataX.setTextColor(Color.RED);
        dataY.setTextColor(Color.BLUE);
        dataZ.setTextColor(Color.YELLOW);
        mHandler = new MyHandler();

        mTestItem = getIntent().getStringExtra("testItem");
        LogUtil.d(TAG,"mTestItem:" + mTestItem);
        // Calling equals on the literal keeps a missing extra, which yields null, on the default
        // id.
        if("gyroscope_ois_b".equals(mTestItem)) {
            GYRO_OIS_DATA_TEST = GYRO_OIS_B_DATA_TEST;
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.d(TAG,"onResume");
        isPause = false;
        // testThread is cleared only in onDestroy, so later resumes reuse the running thread
        // instead of starting another.
        if (testThread == null) {
            testThread = new Thread(mBackRunnable);
            testThread.start();
        }
    }

    private class MyHandler extends Handler {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_UI:
                    dataX.setText("     GX :  " + mOffsetDataX);
                    dataY.setText("     GY :  " + mOffsetDataY);
                    dataZ.setText("     GZ :  " + mOffsetDataZ);
                    break;
            }
        }
    }

    private Runnable mBackRunnable = new Runnable() {
        public void run() {
            while(!isPause) {
                try {
                    getOISData();
                    mHandler.sendEmptyMessage(MSG_UPDATE_UI);
                    // An interrupt here skips the sleep, and the catch falls through to the
                    // isPause check.
                    Thread.sleep(INTERVAL);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private void getOISData() {
        EngineerSensorTestResult testresult = new EngineerSensorTestResult();
        int arg[] = new int[1];
        // Fresh arrays are made on each call; only TestVal is used, copied into the fields the
        // handler reads.
        float TestVal[] = new float[3];
        float DefBase[] = new float[3];
        float MinBase[] = new float[3];
        float MaxBase[] = new float[3];
        arg[0] = 1;

        mEngineerVivoSensorTest = EngineerVivoSensorTest.getInstance();
        mEngineerVivoSensorTest.engineerVivoSensorTest(GYRO_OIS_DATA_TEST,testresult,arg,1);
        int ret = testresult.getAllTestResult(TestVal, DefBase, MinBase, MaxBase);
        LogUtil.d(TAG, "GYRO_OIS_DATA_TEST ret : " + ret);
        testresult.showTestResult();

        mOffsetDataX = TestVal[0];
        mOffsetDataY = TestVal[1];
        mOffsetDataZ = TestVal[2];
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "onDestroy");
        // Set before the interrupt so the woken loop sees it and exits.
        isPause = true;
        if (testThread != null ) {
            testThread.interrupt();
            testThread = null;
        }
        if(mHandler != null) {
            // Drops any queued MSG_UPDATE_UI so no view update runs after destruction.
            mHandler.removeCallbacksAndMessages(null);
        }
    }
}
