/*
 * Caps battery charging at 40 and shows whether the current capacity lies in [0, 40]. A worker
 * thread writes the cap (outside factory mode), reads the capacity once a second into
 * mCureentLevel, and posts a message so the main-thread handler shows the value as Pass or Fail.
 * Destroying the activity ends the loop, after which the thread restores a limit of 100. In
 * factory mode no cap is written, and onPause reports pass or fail from the last reading instead.
 */
package com.cymerio.engineermode.charge;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;
import android.widget.TextView;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.EngineerTestBase;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.SystemUtil;

import java.io.FileOutputStream;

public class BatteryLevelControl extends Activity {
    private static final String TAG = "BatteryLevelControl";
    private static final int MIN_LEVEL = 0;
    private static final int MAX_LEVEL = 40;
    private static final int MSG_ID_UPDATE_LEVEL = 0;

    TextView mTextViewRange = null;
    TextView mTextViewLevel = null;
    private Thread mCheckThread = null;
    private boolean mExit = false;
    /**
     * Written by the worker thread and read on the main thread; it is 0 before the first reading,
     * which counts as in range.
     */
    private int mCureentLevel = 0;
    /**
     * Read once when the activity object is built; factory mode skips the cap writes and turns on
     * result reporting.
     */
    private boolean mFactoryMode = "yes".equals(SystemUtil.getSystemProperty(
            "persist.sys.factory.mode", "no"));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.battery_level_control);

        mTextViewRange = (TextView) findViewById(R.id.battery_level_range);
        mTextViewLevel = (TextView) findViewById(R.id.battery_level_current);

        mTextViewRange.setText(getString(R.string.battery_level_range) + "[" + MIN_LEVEL + ","
                + MAX_LEVEL + "]");

        mExit = false;
        mCheckThread = new ChargerThread();
        mCheckThread.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtil.d(TAG, "onPause");
        // Reports on every pause, not only on exit; for example, level 40 passes and 41 fails.
        if (mFactoryMode) {
            if (mCureentLevel <= MAX_LEVEL && mCureentLevel >= MIN_LEVEL) {
                EngineerTestBase.returnResult(this, true, true);
            } else {
                EngineerTestBase.returnResult(this, true, false);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "onDestroy()");
        try {
            // Setting mExit and interrupting breaks the worker's sleep; the loop then sees mExit
            // and runs the restore step.
            mExit = true;
            if (mCheckThread != null) {
                mCheckThread.interrupt();
                mCheckThread = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setBatteryChargeLimit(String level) {
        // Uses charge device path index 5 from ChargerWorker and writes the level as text;
        // failures are only logged.
        String path = ChargerWorker.getChargeDev(5);
        FileOutputStream fs = null;
        try {
            LogUtil.d(TAG, "setBatteryChargeLimit(" + level + ")");
            fs = new FileOutputStream(path);
            fs.write(String.valueOf(level).getBytes());
            fs.flush();
        } catch (Exception e) {
            LogUtil.d(TAG, "setBatteryChargeLimit Exception:" + e.getMessage());
        } finally {
            AppFeature.closeQuietly(fs);
        }
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            LogUtil.d(TAG, "msg.what:" + msg.what);
            if (msg.what == MSG_ID_UPDATE_LEVEL) {
                mTextViewLevel.setText("" + mCureentLevel);
                if (mCureentLevel <= MAX_LEVEL && mCureentLevel >= MIN_LEVEL) {
                    mTextViewLevel.setTextColor(Color.GREEN);
                    mTextViewLevel.append("\nPass");
                } else {
                    mTextViewLevel.setTextColor(Color.RED);
                    mTextViewLevel.append("\nFail");
                }
            }
        }
    };

    class ChargerThread extends Thread {
        @Override
        public void run() {
            // Outside factory mode, sets the keep property and the cap of 40 before polling
            // starts.
            if (!mFactoryMode) {
                SystemUtil.setSystemProperty("sys.engineermode.keep_chg_soc", "1");
                setBatteryChargeLimit(String.valueOf(MAX_LEVEL));
            }
            while (!mExit) {
                try {
                    String capacity = AppFeature
                            .readFileByLine("/sys/class/power_supply/battery/capacity");
                    // A non-numeric capacity throws, the trace is printed, and the loop retries
                    // straight away without the one-second sleep.
                    mCureentLevel = Integer.parseInt(capacity);
                    mHandler.obtainMessage(MSG_ID_UPDATE_LEVEL).sendToTarget();
                    Thread.sleep(1000);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // Undoes the cap once the loop ends: the property goes back to 0 and the limit to 100.
            if (!mFactoryMode) {
                SystemUtil.setSystemProperty("sys.engineermode.keep_chg_soc", "0");
                setBatteryChargeLimit("100");
            }
        }

    }
}
