/*
 * Activity that runs a reverse wireless charging test. onCreate requests factory mode 3 through
 * AppFeature, starts a background thread that polls the transmit-online node, and parses the pass
 * range. Once the node reads online, the thread waits out the rest of a 10-second window, turns
 * the screen off and starts sampling the reverse current. Samples are taken once a second through
 * the Handler, 10 in total, and the maximum is kept. That maximum must lie strictly inside the
 * range to be saved to a cache file and reported as a pass. onDestroy stops the loops through
 * mDestroyed and writes factory mode 0.
 */
package com.cymerio.engineermode.charge;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.EngineerTestBase;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.ScreenManagerUtil;

import java.io.FileOutputStream;

public class ReverseWirelssChargerTest extends Activity {
    private static final String TAG = "ReverseWirelssChargerTest";
    TextView mChargerCheck = null;
    TextView mChargerValue = null;
    TextView mChargerFinalResult = null;
    LinearLayout mLayoutBackground = null;
    /**
     * Counts samples taken. It is read by the Handler to decide whether to schedule the next
     * sample.
     */
    private int updateTimes = 0;
    /**
     * Running maximum of the samples. It starts at 0, so a reading of 0 or below never replaces
     * it.
     */
    private int currentMax = 0;
    /**
     * Parsed in onCreate. If parsing fails both stay 0, and the strict range check then fails
     * every current.
     */
    private int rangeMax;
    private int rangeMin;
    Thread mThread = null;

    private static final int QUERY_STATUS = 1;
    private static final int SET_REVERSE_WIRELESS_MODE = 2;
    private static final int MSG_ID_FAIL = 3;
    private static final int MSG_CURRENT_VALUE = 4;
    private static final int MSG_READ_CURRENT_RANGE_FAILED = 5;
    private static final int MSG_SAVE_RESULT_FAILED = 6;
    private static final int MSG_RESULT_OUT_OF_RANGE = 7;

    private PowerManager.WakeLock mWakeLock = null;
    /**
     * Volatile so the polling thread sees the flag. It is also written under the activity lock, so
     * onDestroy cannot slip in between the destroyed check and the start of the sampling thread.
     */
    private volatile boolean mDestroyed = false;
    private static final String REVERSE_CHARGE_RESULT = "/cache/recovery/last_ChargeResult_reverseWirelessCharge";

    /**
     * Polls up to 10 times, one second apart. For example, if the node reads "1" on the third poll
     * the count is 7, and the second loop sleeps 7 more seconds, so sampling starts about 10
     * seconds in either way. If the node never reads "1", MSG_ID_FAIL is sent on the tenth poll.
     * If the activity is destroyed partway through, the thread exits without sending anything.
     */
    Runnable mCheckStatusRunnable = new Runnable() {
        @Override
        public void run() {
            int checkStatusCount = 10;
            boolean isReverseCharging = false;
            while (checkStatusCount > 0 && !mDestroyed) {
                checkStatusCount--;
                String chargeMode = AppFeature.readFileByLine(ChargerWorker.REVERSE_WIRELESS_CHARGE_MODE);
                if ("1".equals(chargeMode)) {
                    isReverseCharging = true;
                    break;
                } else if (checkStatusCount == 0) {     // 最后一次检测
                    mHandler.sendEmptyMessage(MSG_ID_FAIL);
                }
                SystemClock.sleep(1000);
            }

            if (isReverseCharging) {
                // wait out the remaining check time
                while (checkStatusCount > 0 && !mDestroyed) {
                    checkStatusCount--;
                    SystemClock.sleep(1000);
                }

                synchronized (ReverseWirelssChargerTest.this) {
                    if (mDestroyed) {
                        return;
                    }
                    ScreenManagerUtil.goToSleep(ReverseWirelssChargerTest.this);
                    // Only the first sample runs on this new thread. Each later sample runs on the
                    // main thread, posted by the MSG_CURRENT_VALUE handler.
                    mThread = new Thread(updateCurrentRunnable);
                    mThread.start();
                }
            }
        }
    };

    Runnable updateCurrentRunnable = new Runnable() {
        @Override
        public void run() {
            String current = AppFeature.readFileByLine(ChargerWorker.REVERSE_WIRELESS_CHARGE_CURRENT);
            int currentValue = Integer.parseInt(current);
            LogUtil.d(TAG, "updateTimes = " + updateTimes + ", current: " + currentValue + "[" + rangeMin + "," + rangeMax + "]");
            if (currentValue > currentMax) {
                currentMax = currentValue;
            }
            Message msg = new Message();
            msg.what = MSG_CURRENT_VALUE;
            msg.arg1 = currentMax;
            mHandler.sendMessage(msg);
            // Incremented after the message is sent; the Handler compares the same counter with 10
            // to decide whether to post the next sample.
            updateTimes++;
            if (updateTimes >= 10) {    // 测试结束
                LogUtil.d(TAG, "currentMax = " + currentMax );
                // The bounds are exclusive. With the range [500,1000], a maximum of 1000 fails and
                // 999 passes.
                if (currentMax > rangeMin && currentMax < rangeMax) {   // 结果正常
                    boolean succeed = saveChargeResultToFile(currentMax);
                    if (succeed) {
                        // The tenth sample arrives through postDelayed, so this view change runs
                        // on the main thread.
                        mLayoutBackground.setBackgroundColor(Color.GREEN);
                        // A pass is reported only after the result file has been written.
                        EngineerTestBase.returnResult(ReverseWirelssChargerTest.this, false, true);
                    } else {
                        mHandler.sendEmptyMessage(MSG_SAVE_RESULT_FAILED);
                    }
                } else {
                    mHandler.sendEmptyMessage(MSG_RESULT_OUT_OF_RANGE);
                }

                // 唤醒屏幕
                ScreenManagerUtil.wakeup(ReverseWirelssChargerTest.this);
                // 解锁
                ScreenManagerUtil.disableKeyguard(ReverseWirelssChargerTest.this, false);
            }
        }
    };

    /**
     * Created as a field initializer while the activity is built on the main thread, so the
     * no-argument constructor binds it to the main looper.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            LogUtil.d(TAG, "msg.what: " + msg.what);
            switch (msg.what) {

                // Sets the factory mode node to 3; onDestroy writes 0 back to the same node.
                case SET_REVERSE_WIRELESS_MODE:
                    AppFeature.sendMessage("executeCmd echo 3 > /sys/class/power_supply/cms/factory_mode_state");
                    break;

                case MSG_CURRENT_VALUE:
                    mChargerCheck.setVisibility(View.INVISIBLE);
                    mChargerValue.setVisibility(View.VISIBLE);
                    mChargerValue.setText(getString(R.string.reverse_charge_value) + msg.arg1 + "[" + rangeMin + "," + rangeMax + "]");
                    // Schedules the next sample one second later until 10 have been taken.
                    if (updateTimes < 10) {
                        mHandler.postDelayed(updateCurrentRunnable, 1000);
                    }
                    break;
                case MSG_ID_FAIL:
                    Toast.makeText(ReverseWirelssChargerTest.this, "进入反向无线充电测试模式失败", Toast.LENGTH_SHORT).show();
                    EngineerTestBase.returnResult(ReverseWirelssChargerTest.this, true, false);
                    break;

                case MSG_READ_CURRENT_RANGE_FAILED:
                    Toast.makeText(ReverseWirelssChargerTest.this, "读取反向充电测试电流范围失败", Toast.LENGTH_SHORT).show();
                    EngineerTestBase.returnResult(ReverseWirelssChargerTest.this, true, false);
                    break;

                case MSG_SAVE_RESULT_FAILED:
                    Toast.makeText(ReverseWirelssChargerTest.this, "保存反向充电测试结果失败", Toast.LENGTH_SHORT).show();
                    EngineerTestBase.returnResult(ReverseWirelssChargerTest.this, true, false);
                    break;

                case MSG_RESULT_OUT_OF_RANGE:
                    mLayoutBackground.setBackgroundColor(Color.RED);
                    Toast.makeText(ReverseWirelssChargerTest.this, "反向无线充电测试结果超出正常范围！", Toast.LENGTH_SHORT).show();
                    EngineerTestBase.returnResult(ReverseWirelssChargerTest.this, false, false);
                    break;

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d(TAG, "onCreate");

        setContentView(R.layout.reverse_charger_test);
        mChargerCheck = (TextView) findViewById(R.id.charge_check);
        mChargerValue = (TextView) findViewById(R.id.charge_value);
        mChargerFinalResult = (TextView) findViewById(R.id.charge_result);
        mLayoutBackground = (LinearLayout) findViewById(R.id.reverse_wireless_chargertest_background);
        // 初始化结果设置为--失败
        EngineerTestBase.returnResult(this, false, false);

        // wake lock
        acquireWakeLock(this, 30000);

        // Queued on the main handler, so the mode command runs only after onCreate returns. By
        // then the polling thread has started, and its first read may come before the command.
        mHandler.sendEmptyMessage(SET_REVERSE_WIRELESS_MODE);

        // check status
        new Thread(mCheckStatusRunnable).start();

        // get current range
        String s = AppFeature.readFileByLine(ChargerWorker.RESERVE_CHARGING_CURRENT_RANGE);
        // Expects text after "threshold:" with one wrapper character on each side of "min,max".
        // For example, "threshold:[500,1500]" gives min 500 and max 1500. A missing file or a
        // malformed line throws here and sends the range-failure message.
        try {
            String range = s.split("threshold:")[1];
            range = range.substring(1, range.length() - 1);
            LogUtil.d(TAG, "range: " + range);
            rangeMax = Integer.parseInt(range.split(",")[1]);
            rangeMin = Integer.parseInt(range.split(",")[0]);
        } catch (Exception e) {
            e.printStackTrace();
            mHandler.sendEmptyMessage(MSG_READ_CURRENT_RANGE_FAILED);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The flag is set under the same lock as the check in the polling thread, so that thread
        // either sees it or has already started sampling.
        synchronized (this) {
            mDestroyed = true;
        }
        LogUtil.d(TAG, "onDestroy");
        releaseWakeLock();
        // Removes pending posted samples so none runs after destroy.
        mHandler.removeCallbacks(updateCurrentRunnable);
        AppFeature.sendMessage("executeCmd echo 0 > /sys/class/power_supply/cms/factory_mode_state");
        try {
            // mThread is still null when sampling never started. The exception that follows is
            // caught below.
            if (mThread.isAlive()) {
                mThread.interrupt();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites the file with the current as decimal text, so 850 is written as "850". Returns
     * false on any exception and closes the stream either way.
     */
    private boolean saveChargeResultToFile(int current) {
        LogUtil.d(TAG, "save current: " + current);
        boolean flag = true;
        FileOutputStream fs = null;
        try {
            fs = new FileOutputStream(REVERSE_CHARGE_RESULT);
            fs.write(String.valueOf(current).getBytes());
            fs.flush();
        } catch (Exception e) {
            flag = false;
            e.printStackTrace();
        } finally {
            AppFeature.closeQuietly(fs);
        }
        LogUtil.d(TAG, "saveChargeResultToFile: " + flag);
        return flag;
    }

    /**
     * A partial wake lock with the timeout passed in by onCreate keeps the CPU running while the
     * screen is off. The timeout ends the lock even if release is never called. It is acquired at
     * most once per field lifetime.
     */
    private void acquireWakeLock(Context context, int milliseconds) {
        if (mWakeLock == null) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "reverseWirelssChargerTest");
            mWakeLock.acquire(milliseconds);
            LogUtil.d(TAG, "acquire wake lock");
        }
    }

    private void releaseWakeLock() {
        // Once the timeout has expired, isHeld is false and nothing is released, so the field
        // keeps its old lock.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
            mWakeLock = null;
            LogUtil.d(TAG, "release wake lock");
        }
    }
}
