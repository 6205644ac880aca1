/*
 * Checks the two SBU readings that a kernel node reports against the ranges in the same line. A
 * worker thread polls the node and parses seven comma-separated fields: a type, two readings, then
 * a min and max for each reading. It shows the values through handler message 0 and retries a
 * failing reading up to six times. When Back is pressed, the result is reported to the caller and
 * a second thread saves or removes the raw line in the recovery cache.
 */
package com.cymerio.engineermode.charge;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.widget.TextView;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.EngineerTestBase;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.FileUtil;
import com.cymerio.engineermode.utils.LogUtil;

import java.io.File;

public class SbuVoltageTest extends Activity {
    private TextView mTvSbu1;
    private TextView mTvSbu2;
    private TextView mTvType;
    private Thread mThread;
    private static String TAG = SbuVoltageTest.class.getSimpleName();
    private Handler mHandler;
    /**
     * Loop flag for the worker; only the worker clears it, on a pass or after the last allowed
     * failure.
     */
    private boolean testRunning;
    private String mSbu1;
    private String mSbu2;
    private String mType;

    /**
     * Written by the worker thread and read on the main thread by onBackPressed and by the save
     * thread.
     */
    private boolean isSuccess;
    /**
     * Holds the last line that was not "unknown", even one that later fails to parse.
     */
    private String readResult;
    private static final String SBU_INFO_NODE = AppFeature.getStmDirPath() + "sbu_info";
    /**
     * Counts only readings that parsed but were out of range; "unknown" reads and pass results do
     * not count.
     */
    private static final int MAX_TEST_NUMBER = 6;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sbu_voltage_test);
        testRunning = true;
        isSuccess = false;
        readResult = "";
        // Runs on the main thread and redraws the three labels from the fields the worker filled
        // in just before sending message 0.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    mTvSbu1.setText(getString(R.string.sbu_voltage_sbu1) + mSbu1);
                    mTvSbu2.setText(getString(R.string.sbu_voltage_sbu2) + mSbu2);
                    mTvType.setText(getString(R.string.sbu_voltage_data_type) + mType);
                }
            }
        };
        mTvSbu1 = (TextView) findViewById(R.id.tv_sbu1);
        mTvSbu2 = (TextView) findViewById(R.id.tv_sbu2);
        mTvType = (TextView) findViewById(R.id.tv_type);
        startTest();
    }

    @Override
    public void onBackPressed() {
        LogUtil.d(TAG, "onBack");
        // The result is reported first, and the file write or delete then runs on its own thread.
        EngineerTestBase.returnResult(SbuVoltageTest.this, true, isSuccess);
        Thread mSaveResult = new Thread(saveResultThread);
        mSaveResult.start();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Clearing the handler makes the worker's null check skip its message once the screen is
        // gone.
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
        stopTest();
        super.onDestroy();
    }

    private Runnable mTestRunnable = new Runnable() {
        @Override
        public void run() {
            // The counter is local, so each new worker starts again from zero failures.
            int mTestNumber = 0;
            try {
                while (testRunning) {
                    String sbuInfo = AppFeature.readFileByLine(SBU_INFO_NODE);
                    LogUtil.d(TAG, "sbuInfo:" + sbuInfo);
                    // The node is not ready yet; wait one second and poll again without using a
                    // retry.
                    if ("unknown".equals(sbuInfo)) {
                        SystemClock.sleep(1000);
                    } else {
                        readResult = sbuInfo;
                        String[] splits = sbuInfo.split(",");
                        // Any field count other than seven stops the worker right away as a
                        // failure, and the labels are never updated.
                        if (splits.length != 7) {
                            LogUtil.d(TAG, "node error:");
                            isSuccess = false;
                            break;
                        }
                        mType = splits[0];
                        // Example line "T,120,80,100,150,50,100" gives mSbu1 "120[100,150]" and
                        // mSbu2 "80[50,100]". Both readings fall in their inclusive ranges, so it
                        // passes. A non-numeric field throws, and the outer catch ends the thread.
                        mSbu1 = splits[1] + "[" + splits[3] + "," + splits[4] + "]";
                        mSbu2 = splits[2] + "[" + splits[5] + "," + splits[6] + "]";
                        if (Integer.parseInt(splits[1]) >= Integer.parseInt(splits[3])
                                && Integer.parseInt(splits[1]) <= Integer.parseInt(splits[4])
                                && Integer.parseInt(splits[2]) >= Integer.parseInt(splits[5])
                                && Integer.parseInt(splits[2]) <= Integer.parseInt(splits[6])) {
                            isSuccess = true;
                        } else {
                            mTestNumber++;
                            isSuccess = false;
                        }
                        if (mHandler != null) {
                            mHandler.sendEmptyMessage(0);
                        }
                        // Stop on a pass or on the sixth failing reading; otherwise read again
                        // after 300 ms.
                        if (isSuccess || mTestNumber == MAX_TEST_NUMBER) {
                            testRunning = false;
                        } else {
                            SystemClock.sleep(300);
                        }
                    }
                }
                SystemClock.sleep(1000);
                LogUtil.d(TAG, "isSuccess:" + isSuccess);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Clearing the reference lets startTest create a new worker.
                mThread = null;
            }
        }
    };

    private Runnable saveResultThread = new Runnable() {
        @Override
        public void run() {
            LogUtil.d(TAG, "isSuccess:" + isSuccess);
            if (isSuccess) {
                // A pass stores the raw node line, and a fail deletes any earlier file, so that a
                // previous pass is not left behind.
                FileUtil.writeToFile(readResult, "/cache/recovery/last_test_sbu_result");
            } else {
                File readFile = new File("/cache/recovery/last_test_sbu_result");
                if(readFile.exists()){
                    readFile.delete();
                }
            }
        }
    };

    private void startTest() {
        // Prevents a second worker while one is still registered.
        if (null == mThread) {
            mThread = new Thread(mTestRunnable);
            mThread.start();
        }
    }

    private void stopTest() {
        if (null != mThread && mThread.isAlive()) {
            mThread.interrupt();
        }
    }
}
