/*
 * Runs a timed low-power card detection wake-up test. A broadcast receiver is registered only
 * while the screen is resumed; it counts wake-up broadcasts from the NFC stack and passes each
 * one, with its time, to a main-thread handler. Two 10-second messages are queued at start: every
 * wake-up restarts the pass message, while the timeout message only sets a flag. The handler shows
 * red wake-up text or green pass text. When a result is due, it queues a finish message that
 * reports the pass flag through EngineerTestBase.
 */
package com.cymerio.engineermode.nfc;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.cymerio.engineermode.EngineerTestBase;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LPCDTestActivity extends Activity {

    private static final String TAG = "LPCDTestActivity";

    private static final int MSG_WAKE_UP = 0;
    private static final int MSG_TIME_OUT = 1;
    private static final int MSG_PASS = 2;
    private static final int MSG_FINISH = 3;
    private static final String SN100_LPCD_WAKE_UP_EVENT =
            "com.android.nfc_extras.action.SN100_LPCD_WAKE_UP_EVENT";
    /**
     * Delay in milliseconds, shared by the pass message and the timeout message.
     */
    private static final int MSG_PASS_TIME = 10 * 1000;

    private BroadcastReceiver mLPCDReceiver = null;
    private TextView mTextViewLPCNotice = null;
    /**
     * Number of wake-up broadcasts received since creation; it is only shown and logged.
     */
    private int lpcd_count = 0;
    /**
     * Set by MSG_PASS and reported by MSG_FINISH; a wake-up that arrives after the timeout clears
     * it.
     */
    private boolean mTestPass = false;
    /**
     * Set once, when MSG_TIME_OUT fires; until then, wake-ups only update the text.
     */
    private boolean mTimeout = false;
    /**
     * Time of the latest wake-up in HH:mm:ss; the initial placeholder is shown if the pass fires
     * before any wake-up.
     */
    private String mLastTime = "0:0:0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nfc_lpcd_activity);

        mTextViewLPCNotice = (TextView) findViewById(R.id.nfc_lpcd_state);
        // Reports a result with both flags false up front; MSG_FINISH later reports again with
        // true and the pass flag.
        EngineerTestBase.returnResult(this, false, false);

        // Both timers start together, so with no wake-ups the pass text appears after 10 s. Each
        // wake-up pushes back only MSG_PASS: wake-ups at 3 s and 8 s move the pass to 18 s, while
        // the timeout still fires at 10 s.
        mHandler.sendEmptyMessageDelayed(MSG_PASS, MSG_PASS_TIME);
        mHandler.sendEmptyMessageDelayed(MSG_TIME_OUT, MSG_PASS_TIME);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerNfcLPCD();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterNfcLPCD();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending timers so the handler does not touch the views or report a result after
        // the activity is gone.
        mHandler.removeMessages(MSG_PASS);
        mHandler.removeMessages(MSG_TIME_OUT);
        mHandler.removeMessages(MSG_WAKE_UP);
    }

    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == MSG_TIME_OUT) {
                mTimeout = true;
                return;

            } else if (msg.what == MSG_WAKE_UP) {
                mTextViewLPCNotice.setTextColor(Color.RED);
                mTextViewLPCNotice.setText("WAKE_UP:" + lpcd_count + "\n");
                mTextViewLPCNotice.append("Last time:" + (String) (msg.obj));
                LogUtil.d(TAG, "Handler " + lpcd_count + ",time:" + (String) (msg.obj));

                // Before the timeout, a wake-up is only displayed and the result is left to the
                // pass timer.
                if  (!mTimeout) {
                    return;
                }

                if (mTestPass) {
                    mTestPass = false;
                }
                mHandler.sendEmptyMessageAtTime(MSG_FINISH, 1000);

            } else if (msg.what == MSG_PASS) {
                mTextViewLPCNotice.setTextColor(Color.GREEN);
                mTextViewLPCNotice.setText("PASS\n");
                mTextViewLPCNotice.append("Last time:" + mLastTime);
                LogUtil.d(TAG, "Handler " + lpcd_count + ",time:" + mLastTime);
                mTestPass = true;
                mHandler.sendEmptyMessageAtTime(MSG_FINISH, 1000);

            } else if (msg.what == MSG_FINISH) {
                LogUtil.d(TAG, "MSG_FINISH ,mTestPass:" + mTestPass);
                // This second returnResult call carries the final pass flag.
                EngineerTestBase.returnResult(LPCDTestActivity.this, true, mTestPass);
            }
        }
    };

    private String getCurrentTime() {
        // Formats the current wall-clock time in 24-hour form, for example 14:05:09.
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
        return simpleDateFormat.format(date);
    }

    private void registerNfcLPCD() {
        // The receiver object is built on the first resume after each pause, because
        // unregisterNfcLPCD drops it.
        if (mLPCDReceiver == null) {
            mLPCDReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent == null) {
                        LogUtil.d(TAG,"intent null");
                        return;
                    }

                    LogUtil.d(TAG,"action: " + intent.getAction());
                    // Count and time are updated before the message is sent, so the handler shows
                    // the latest values.
                    lpcd_count++;
                    Message msg = mHandler.obtainMessage(MSG_WAKE_UP);
                    mLastTime = getCurrentTime();
                    msg.obj = mLastTime;
                    mHandler.sendMessage(msg);
                    // Restarting the pass timer means the test passes only after 10 s with no
                    // further wake-up.
                    mHandler.removeMessages(MSG_PASS);
                    mHandler.sendEmptyMessageDelayed(MSG_PASS, MSG_PASS_TIME);
                }
            };
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(SN100_LPCD_WAKE_UP_EVENT);
        // Registered in onResume and unregistered in onPause, so broadcasts sent while paused are
        // not counted.
        registerReceiver(mLPCDReceiver, filter);
        LogUtil.d(TAG, "registerNfcLPCD");
    }

    private void unregisterNfcLPCD() {
        LogUtil.d(TAG, "unregisterNfcLPCD");
        if (mLPCDReceiver != null) {
            unregisterReceiver(mLPCDReceiver);
            // Cleared so that the next registerNfcLPCD creates a fresh receiver.
            mLPCDReceiver = null;
        }
    }
}
