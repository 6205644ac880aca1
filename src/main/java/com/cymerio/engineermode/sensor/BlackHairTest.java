/*
 * Runs one black hair test off the main thread and shows its two results. A button click starts a
 * worker thread unless one is already running. The worker sends a command through
 * AppFeature.sendMessage and takes the text between the first and last double quote. It splits
 * that text on commas and posts message 0 so the main thread shows the first two fields as short
 * and long. onDestroy drops pending messages and clears the handler, so a result that arrives late
 * is not posted.
 */
package com.cymerio.engineermode.sensor;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;

/**
 * @description 黑发测试
 */

public class BlackHairTest extends Activity {
    private static String TAG = BlackHairTest.class.getSimpleName();
    private Button mBtStart;
    private TextView mTvShort;
    private TextView mTvLong;
    private String mShort;
    private String mLong;
    private Thread mThread;

    /**
     * Created on the main thread, so message 0 updates both views there, after the worker has
     * written mShort and mLong; other codes are ignored.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 0:
                    mTvShort.setText(mShort);
                    mTvLong.setText(mLong);
                    break;
                default:
                    break;
            }
        }
    };

    private Runnable mTestRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                String result = AppFeature.sendMessage("enter_black_hair_test");
                LogUtil.d(TAG, "result:" + result);
                // Example: for a reply like x "12,34" y, the text between the quotes is 12,34,
                // which gives short:12 and long:34. With no quote or only one, start equals end
                // and nothing is shown.
                int start = result.indexOf("\"");
                int end = result.lastIndexOf("\"");
                if (end > start) {
                    // With fewer than two fields splits[1] throws, and a null reply throws on
                    // indexOf; the catch below swallows both and the views keep their old text.
                    String[] splits = result.substring(start + 1, end).split(",");
                    mShort = "short:" + splits[0];
                    mLong = "long:" + splits[1];
                    // The handler is cleared in onDestroy, so this check stops a finished worker
                    // from posting to a destroyed screen.
                    if (mHandler != null) {
                        mHandler.sendEmptyMessage(0);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Clearing the field on every exit, success or failure, lets the next click start
                // a new run.
                mThread = null;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.black_hair_test_screen);
        mBtStart = (Button) findViewById(R.id.bt_start);
        mTvShort = (TextView) findViewById(R.id.tv_short);
        mTvLong = (TextView) findViewById(R.id.tv_long);

        mBtStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTest();
            }
        });
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        // Done before stopTest so the worker's null check sees no handler even if it keeps running
        // after the interrupt.
        mHandler = null;
        stopTest();
        super.onDestroy();
    }

    private void startTest() {
        // A thread is created only when the field is null, so repeated clicks during a run are
        // ignored.
        if (mThread == null) {
            mThread = new Thread(mTestRunnable);
            mThread.start();
        }
    }

    private void stopTest() {
        if (mThread != null && mThread.isAlive()) {
            mThread.interrupt();
        }
    }
}
