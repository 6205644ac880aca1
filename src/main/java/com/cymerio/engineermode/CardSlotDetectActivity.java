/*
 * Guides the operator through removing and then reinserting a card slot, polling on a background
 * thread and reporting through EngineerTestBase.returnResult. onCreate first reports with both
 * flags false. If the slot already reads as removed, it shows a warning and reports again with the
 * first flag true. The thread waits for removal, switches the prompt text, waits for insertion and
 * reports success unless onDestroy has stopped it.
 */
package com.cymerio.engineermode;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.cymerio.engineermode.utils.LogUtil;

public class CardSlotDetectActivity extends Activity {
    private int mStep = 1;
    private static final String TAG = "CardSlotDetectActivity";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.card_slot_detect_screen);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        EngineerTestBase.returnResult(this, false, false);

        if (SimDetectActivity.isSlotInRemoved()) {
            Toast.makeText(this, R.string.card_slot_detect_alert,
                    Toast.LENGTH_LONG).show();
            EngineerTestBase.returnResult(this, true, false);
        }

        mTextView = (TextView) this.findViewById(R.id.card_slot_detect_textview);
        mThread.start();
    }

    protected void onDestroy() {
        super.onDestroy();
        if (mThread != null) {
            mThread.interrupt();
        }
        LogUtil.d(TAG, "onDestroy");
    }


    private TextView mTextView;
    private MyThread mThread = new MyThread();

    /**
     * isStop is volatile because onDestroy sets it on the main thread while run polls it. The
     * loops check it every 500 ms, so stopping works even if the sleep ignores the interrupt.
     */
    class MyThread extends Thread {
        private volatile boolean isStop = false;

        @Override
        public void interrupt() {
            isStop = true;
            super.interrupt();
        }

        @Override
        public void run() {
            while (isStop == false) {
                if (SimDetectActivity.isSlotInRemoved()) {
                    break;
                }
                AppFeature.sleep(500);
            }

            // Reached after either a detected removal or a stop. The text change is posted to the
            // UI thread because views may only be touched there.
            runOnUiThread(new Runnable() {
                public void run() {
                    mTextView.setText(R.string.card_slot_detect_step2);
                }
            });

            while (isStop == false) {
                if (SimDetectActivity.isSlotInserted()) {
                    break;
                }
                AppFeature.sleep(500);
            }

            // Success is reported only when the insertion loop ended on detection, not on a stop.
            if (!isStop) {
                EngineerTestBase.returnResult(CardSlotDetectActivity.this, true, true);
            }
        }
    }

}
