/*
 * Screen that sets an LCM refresh rate by sending AT commands. The Start button checks the typed
 * value against SUPPORT_LCM_RATE and sends "AT+BK_LCM_CURRENT=1,<rate>". Restore sends rate 0, and
 * the clean button sends a separate debug AT command. After each send, and on every resume, a
 * message to the handler queries the current rate through AppFeature.sendMessage and shows it in
 * Hz, or -1 when there is no usable reply. The handler is created first in onCreate, because the
 * click listeners and onResume post to it.
 */
package com.cymerio.engineermode.engineerdebug;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.ATcommand;
import com.cymerio.engineermode.utils.LogUtil;

public class LcmRateForUefi extends Activity {
    private static final String TAG = LcmRateForUefi.class.getSimpleName();
    /**
     * split(" ") turns this into the strings "60", "90" and "120". Input must match one of them
     * exactly, so "060", " 90" or an empty field are rejected.
     */
    public static final String SUPPORT_LCM_RATE = "60 90 120";
    public static final int MSG_UPDATE_CUR_RATE = 0;
    private EditText mEditInput = null;
    private TextView mTxtCurRate = null;
    private Button mBtStart = null;
    private Button mBtRestore = null;
    private Button mBtCleanUefiFlag = null;
    /**
     * Created with no Looper argument in onCreate, so it runs on the main thread and the rate
     * query runs there too.
     */
    private MyHanlder myHandler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        myHandler = new MyHanlder();
        setContentView(R.layout.lcm_rate_for_uefi);
        mEditInput= (EditText) findViewById(R.id.id_edit_input);
        mTxtCurRate = (TextView) findViewById(R.id.id_txt_cur_rate);
        mBtStart = (Button) findViewById(R.id.id_bt_start);
        mBtRestore = (Button) findViewById(R.id.id_bt_restore);
        mBtCleanUefiFlag = (Button) findViewById(R.id.id_bt_clean_uefi_flag);
        mBtStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String set_value = mEditInput.getText().toString();
                // Example: "90" passes and sends the 90 command. "100" only shows "set error", and
                // nothing is sent and no refresh is queued.
                if(!java.util.Arrays.asList(SUPPORT_LCM_RATE.split(" ")).contains(set_value)) {
                    Toast.makeText(LcmRateForUefi.this,"set error",Toast.LENGTH_SHORT).show();
                    return;
                }
                // The success toast appears right after the send and does not depend on any result
                // from it.
                setLcmRateForUefi(set_value);
                Toast.makeText(LcmRateForUefi.this,"set success",Toast.LENGTH_SHORT).show();
            }
        });

        mBtRestore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLcmRateForUefi("0");
                Toast.makeText(LcmRateForUefi.this,"set success",Toast.LENGTH_SHORT).show();
            }
        });

        mBtCleanUefiFlag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A refresh follows so the label shows the rate read after the flag is cleared.
                new ATcommand().send("AT+BK_VIVO_DEBUG=0,0");
                initScreen();
                Toast.makeText(LcmRateForUefi.this,"clean success",Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        initScreen();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void setLcmRateForUefi(String new_rate) {
        // Only these four strings send anything. Any other value sends no command but still queues
        // a refresh.
        switch (new_rate){
            case "0":
                new ATcommand().send("AT+BK_LCM_CURRENT=1,0");
                break;
            case "60":
                new ATcommand().send("AT+BK_LCM_CURRENT=1,60");
                break;
            case "90":
                new ATcommand().send("AT+BK_LCM_CURRENT=1,90");
                break;
            case "120":
                new ATcommand().send("AT+BK_LCM_CURRENT=1,120");
                break;
        }

        // The refresh is queued rather than run inline, so the label updates after the click
        // handler has returned.
        myHandler.sendEmptyMessage(MSG_UPDATE_CUR_RATE);
    }

    private int getCurLcmRate() {
        // -1 stays the result when the reply is null, empty or "error", and it is shown as "-1HZ".
        int cur_rate = -1;
        String result = AppFeature.sendMessage("lcm_rate get");
        if (null != result && !"".equals(result) && !"error".equals(result)) {
            // A reply that is not a plain integer makes Integer.valueOf throw
            // NumberFormatException.
            cur_rate = Integer.valueOf(result);
            LogUtil.d(TAG, "cur_rate = " + cur_rate);
        }
        return cur_rate;
    }

    private void initScreen() {
        myHandler.sendEmptyMessage(MSG_UPDATE_CUR_RATE);
    }

    class MyHanlder extends Handler {
        MyHanlder() {}

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_UPDATE_CUR_RATE) {
                int cur_rate = getCurLcmRate();
                // Example: a reply of "90" shows the label text followed by "90HZ".
                String info = getResources().getString(R.string.current_lcm_rate_for_uefi) +
                        String.valueOf(cur_rate) + "HZ";
                mTxtCurRate.setText(info);
            }
        }
    }
}
