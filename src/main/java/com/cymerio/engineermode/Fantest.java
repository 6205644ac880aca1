/*
 * Runs a fan test screen that sends duty and speed commands through AppFeature.sendMessage and
 * shows the returned speed count. A duty percent is chosen from a dialog or with the volume keys,
 * and only while no test is running. Start sends the duty on a new thread and schedules a polling
 * loop on a background HandlerThread. Stop sends duty 0 and removes the queued poll. onDestroy
 * clears the poll and quits that thread.
 */
package com.cymerio.engineermode;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.cymerio.engineermode.utils.LogUtil;

public class Fantest extends Activity {
    private static final String TAG = "Fantest";

    private Button startTestBt, stopTestBt;
    private TextView dutySetTt, currentCountTv;

    /**
     * Set by the start and stop click handlers on the UI thread. While true, the duty dialog and
     * the volume keys refuse changes and show a toast.
     */
    private boolean isTesting;
    private Handler mHandler;
    private HandlerThread mPollThread;
    private Thread mStartThread, mStopThread;

    /**
     * Both paths are placed verbatim into command strings. countPath is written and then read in
     * each polling cycle.
     */
    private static final String countPath = "sys/class/timed_output/micro_fan/speed";
    private static final String dutyPath = "sys/class/timed_output/micro_fan/duty";

    /**
     * Kept between 0 and 100. The dialog gives one of its listed values, and the volume keys step
     * by 25 with clamping, so 30 plus one press gives 55, which is not a listed value.
     */
    private int dutyPercent = 0;
    Runnable mStartRunnable = new Runnable() {

        @Override
        public void run() {
            // With dutyPercent 50, the command is
            // "write_policy_file:50:sys/class/timed_output/micro_fan/duty".
            AppFeature.sendMessage("write_policy_file:" + dutyPercent + ":" + dutyPath);
            // mHandler was created on mPollThread in onCreate, so the count polling runs on that
            // background looper and results are passed to the UI thread with runOnUiThread.
            mHandler.postDelayed(mUpdateCurrentCountRunnable, 1 * 1000);
        }

    };

    Runnable mStopRunnable = new Runnable() {

        @Override
        public void run() {
            AppFeature.sendMessage("write_policy_file:" + 0 + ":" + dutyPath);
            mHandler.removeCallbacks(mUpdateCurrentCountRunnable);
        }
    };

    Runnable mUpdateCurrentCountRunnable = new Runnable() {

        @Override
        public void run() {
            // Each cycle sends a write of 1 to countPath, sleeps one second on the poll thread,
            // then sends a space-separated read command. With the one-second repost delay, one
            // cycle takes about two seconds plus command time.
            final String count;
            try {
                AppFeature.sendMessage("write_policy_file:" + 1 + ":" + countPath);
                Thread.sleep(1 * 1000);
                count = AppFeature.sendMessage("read_policy_file " + countPath);
                // The TextView may only be touched on the UI thread, so the read result is posted
                // there.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        currentCountTv.setText(count);
                    }
                });

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Reposting itself keeps the poll running until mStopRunnable or onDestroy removes the
            // pending callback.
            mHandler.postDelayed(mUpdateCurrentCountRunnable, 1 * 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d(TAG, "onCreate");
        setContentView(R.layout.activity_fantest);

        startTestBt = (Button) findViewById(R.id.fan_start);
        stopTestBt = (Button) findViewById(R.id.fan_stop);
        dutySetTt = (TextView) findViewById(R.id.fan_test_duty_set);
        currentCountTv = (TextView) findViewById(R.id.fan_test_count);

        // The thread must be started before getLooper can return its looper, which mHandler then
        // uses.
        mPollThread = new HandlerThread(TAG);
        mPollThread.start();
        mHandler = new Handler(mPollThread.getLooper());

        dutySetTt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(isTesting){
                    Toast.makeText(Fantest.this, R.string.stop_test_first, Toast.LENGTH_SHORT).show();
                    return;
                }
                final String[] percentSelect = {
                        "0", "25", "30", "50", "75", "100"
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(Fantest.this, AlertDialog.THEME_HOLO_LIGHT);
                builder.setTitle(getString(R.string.duty_set));
                builder.setItems(percentSelect, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The selected label is parsed back to an int, so "25" becomes 25.
                        dutyPercent = Integer.parseInt(percentSelect[which]);
                        updteDutyPercent();
                    }
                });
                builder.setCancelable(true);
                builder.create().show();
            }
        });

        startTestBt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startTestBt.setBackgroundColor(getColor(R.color.green));
                // Each press starts a fresh thread, so sendMessage calls do not run on the UI
                // thread.
                mStartThread = new Thread(mStartRunnable);
                mStartThread.start();
                isTesting = true;
            }
        });

        stopTestBt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startTestBt.setBackgroundColor(getColor(R.color.white));
                mStopThread = new Thread(mStopRunnable);
                mStopThread.start();
                isTesting = false;
            }
        });

    }

    void updteDutyPercent() {
        // runOnUiThread runs the update at once when called from the UI thread and posts it
        // otherwise.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                dutySetTt.setText("" + dutyPercent);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Removing the pending poll before quitting stops a queued cycle from being dispatched.
        // quit then discards any remaining messages.
        mHandler.removeCallbacks(mUpdateCurrentCountRunnable);
        mPollThread.quit();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LogUtil.d(TAG, "onKeyDown keyCode=" + keyCode);
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        LogUtil.d(TAG, "onKeyDown keyCode=" + keyCode);
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (isTesting) {
                    Toast.makeText(this, R.string.stop_test_first, Toast.LENGTH_SHORT).show();
                    return true;
                }
                // Starting from 100, one press gives 125, which is clamped back to 100.
                dutyPercent += 25;
                if (dutyPercent > 100) {
                    dutyPercent = 100;
                }
                updteDutyPercent();
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (isTesting) {
                    Toast.makeText(this, R.string.stop_test_first, Toast.LENGTH_SHORT).show();
                    return true;
                }
                // Starting from 0, one press gives -25, which is clamped back to 0.
                dutyPercent -= 25;
                if (dutyPercent < 0) {
                    dutyPercent = 0;
                }
                updteDutyPercent();
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }

}
