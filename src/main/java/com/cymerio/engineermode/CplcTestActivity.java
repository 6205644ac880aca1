/*
 * Reads the CPLC string through NfcCPLC on a worker thread each time the screen resumes, checks
 * its framing with checkCplc, and shows pass or fail with the data in one TextView. The worker
 * writes its message into display and posts displayRunable to the main thread. A second post 100
 * ms after resume shows the testing text if the read has not yet finished.
 */
package com.cymerio.engineermode;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.cymerio.engineermode.nfc.NfcCPLC;
import com.cymerio.engineermode.utils.LogUtil;

public class CplcTestActivity extends Activity {
    private static final String TAG = "CplcTestActivity";
    /**
     * A valid response is cplcHead, then cplc_length characters of data, then cplcEnd: 6 + 84 + 4
     * = 94 characters in all.
     */
    private static final String cplcHead = "9F7F2A";
    private static final int cplc_length = 84;
    private static final String cplcEnd = "9000";
    private String resp = "";
    private String display = "";
    private Context mContent;
    private TextView cplcNotice;
    private final Object mLock = new Object();
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle(R.string.nfc_cplc_check);
        setContentView(R.layout.cplc_check);
        mContent = this;
        cplcNotice = (TextView) findViewById(R.id.cplc_check_id);
    }

    @Override
    protected void onResume() {
        super.onResume();
        cplcNotice.setText(getString(R.string.test_start));
        // Cleared so that displayRunable shows the testing text until the new worker sets a
        // result, and a result from an earlier resume is not reused.
        display = null;
        synchronized (mLock) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The NfcCPLC read runs here on the worker thread, off the main thread.
                    NfcCPLC nfcCplc = new NfcCPLC(mContent);
                    resp = nfcCplc.getCPLC();
                    if (!checkCplc(resp)) {
                        LogUtil.d(TAG, R.string.test_fail + "\n" + R.string.nfc_cplc_data + "\n" + resp);
                        display = getString(R.string.test_fail) + "\n" + getString(R.string.nfc_cplc_data) + "\n" + resp;
                    } else {
                        // Only the 84 characters between head and end are shown, which is indices
                        // 6 to 90 of a 94-character response.
                        display = getString(R.string.test_success) + "\n"
                                + getString(R.string.nfc_cplc_data) + "\n"
                                + resp.substring(cplcHead.length(), cplcHead.length() + cplc_length);
                    }

                    // The main thread shows the result as soon as it is read.
                    synchronized (mLock) {
                        mHandler.post(displayRunable);
                    }
                }
            }).start();
        }
        // If the read is still running after 100 ms this shows the testing text; if it has already
        // finished, it shows the same result again.
        mHandler.postDelayed(displayRunable, 100);
    }

    /**
     * Runs on the main thread through mHandler, posted both by the worker and by the delayed post
     * in onResume.
     */
    Runnable displayRunable = new Runnable() {
        @Override
        public void run() {
            synchronized (mLock) {
                // Testing until the read has set its result.
                cplcNotice.setText(display == null ? getString(R.string.text_testing) : display);
            }
        }
    };

    /**
     * Returns true only when data is exactly 94 characters, starts with 9F7F2A and has 9000 at
     * indices 90 to 94; each failed check logs why and returns false. For example, a 92-character
     * reply fails on length before its head is examined.
     */
    public boolean checkCplc(String data) {
        if (data == null) {
            LogUtil.d(TAG, "cplc is null");
            return false;
        }
        if (data.length() != (cplcHead.length() + cplc_length + cplcEnd.length())) {
            LogUtil.d(TAG, "cplc length:" + data.length());
            return false;
        }
        if (!data.substring(0, cplcHead.length()).equals(cplcHead)) {
            LogUtil.d(TAG, "cplc head:" + data.substring(0, cplcHead.length()) + " is not " + cplcHead);
            return false;
        }
        if (!data.substring(cplcHead.length() + cplc_length, cplcHead.length() + cplc_length + cplcEnd.length()).equals(cplcEnd)) {
            LogUtil.d(TAG, "cplc end:" + data.substring(cplcHead.length() + cplc_length, cplcHead.length() + cplc_length + cplcEnd.length())
                    + " is not " + cplcEnd);
            return false;
        }
        return true;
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
