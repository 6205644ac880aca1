/*
 * Runs an NFC UICC check on a background thread each time the activity resumes and shows the
 * outcome as text. The activity finishes at once when the device has no NFC adapter. The check
 * command is only sent while NFC is off, so an enabled adapter is first disabled and given two
 * seconds to settle. The worker stores the outcome in status and posts message 0 to a handler
 * created on the main thread, which puts the text on screen.
 */
package com.cymerio.engineermode;

import android.app.Activity;
import android.content.Context;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.cymerio.engineermode.utils.LogUtil;

public class UICCTestActivity extends Activity {
    private TextView uiccNotice;  /* Show result item in main view */
    private static final String TAG = "UICCTestActivity";
    private NfcAdapter mNfcAdapter = null;
    private Context mContent;
    private Handler mHandler;
    /**
     * Written by the worker thread and read by the handler after message 0 arrives.
     */
    private String status = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.nfc_uicc_check);
        setContentView(R.layout.uicc_check);
        mContent = this;
        uiccNotice = (TextView) findViewById(R.id.uicc_check_id);
        mNfcAdapter = NfcAdapter.getDefaultAdapter(mContent);
        if (mNfcAdapter == null) {
            LogUtil.d(TAG, "mNfcAdapter is null");
            finish();
            // Returning here also skips creating mHandler, so onResume's worker never starts for a
            // device without NFC.
            return;
        }
        // Created in onCreate on the main thread, so handleMessage runs where the TextView may be
        // changed.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    uiccNotice.setText("" + status);
                    LogUtil.d(TAG, "Handler " + status);
                }
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new worker starts on every resume, so returning to the activity repeats the whole
        // check.
        new Thread(new Runnable() {
            @Override
            public void run() {
                LogUtil.d(TAG, "onStart test");
                if (!mNfcAdapter.isEnabled()) {
                    String result = AppFeature.sendMessage("uicc_check");
                    LogUtil.d(TAG, "mNfcAdapter enable: " + mNfcAdapter.isEnabled() + "," + result);
                    // A reply of "0" counts as success, and any other reply counts as failure.
                    if (result.equals("0")) {
                        status = getString(R.string.selftest_finish);
                    } else {
                        status = getString(R.string.selftest_failure);
                    }
                } else {
                    // Disable, then wait two seconds; if the adapter is still enabled after that,
                    // the check is not sent and the result is failure.
                    mNfcAdapter.disable();
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (!mNfcAdapter.isEnabled()) {
                        String result = AppFeature.sendMessage("uicc_check");
                        LogUtil.d(TAG, "mNfcAdapter enable1: " + mNfcAdapter.isEnabled() + "," + result);
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (result.equals("0")) {
                            status = getString(R.string.selftest_finish);
                        } else {
                            status = getString(R.string.selftest_failure);
                        }
                    } else {
                        status = getString(R.string.selftest_failure);
                    }
                }
                Message msg = new Message();
                msg.what = 0;
                // Message 0 is the only code the handler acts on.
                mHandler.sendMessage(msg);
            }
        }).start();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
