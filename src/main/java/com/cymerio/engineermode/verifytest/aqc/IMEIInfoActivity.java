/*
 * Shows the device IMEI text. onCreate starts a worker thread that reads the IMEI through
 * ImeiUtils. On success the worker signals mHandler, which puts the text into the TextView on the
 * main thread. A null or "error" result shows a toast instead and leaves the view unchanged.
 */
package com.cymerio.engineermode.verifytest.aqc;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;
import android.widget.Toast;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.ImeiUtils;
import com.cymerio.engineermode.R;

public class IMEIInfoActivity extends Activity {
    private static final String TAG = "IMEIInfoActivity";

    private static int MSG_SHOW_IMEI = 101;
    private TextView mImeiInfo;
    private String mMessage;

    /**
     * Created during construction on the main thread, so handleMessage runs there and may touch
     * the view.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_SHOW_IMEI) {
                showImeiInfo();
            }
        }

    };

    private Runnable mRunnnable = new Runnable() {

        @Override
        public void run() {
            // mMessage is written here on the worker thread and read later by showImeiInfo on the
            // main thread.
            mMessage = new ImeiUtils(IMEIInfoActivity.this).getImei();
            if (mMessage == null || mMessage.equals("error")) {
                // toasts must be shown from the UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(IMEIInfoActivity.this, R.string.save_nv_error, Toast.LENGTH_LONG).show();
                    }
                });
                return;
            }
            if (mHandler != null) {
                // Clearing any pending message first keeps at most one display request queued.
                mHandler.removeMessages(MSG_SHOW_IMEI);
                mHandler.sendEmptyMessage(MSG_SHOW_IMEI);
            }
        }
    };

    public String getImei() {
        // The get_imei reply is cut to start at IMEI1 when that marker appears after the first
        // character; if the marker is absent, the whole reply is returned.
        String message = AppFeature.sendMessage("get_imei");
        int pos = message.indexOf("IMEI1");
        if (pos > 0) {
            message = message.substring(pos);
        }
        return message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.oqc_imei);
        mImeiInfo = (TextView) findViewById(R.id.imei_info);
        new Thread(mRunnnable).start();
    }

    private void showImeiInfo() {
        mImeiInfo.setText(mMessage);
    }

    @Override
    protected void onResume() {
        super.onResume();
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
