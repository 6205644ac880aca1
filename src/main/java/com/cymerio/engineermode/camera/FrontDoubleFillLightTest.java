/*
 * Test screen with two buttons, each toggling one front fill light by sending an AT command on a
 * worker thread. Both buttons are disabled while a command runs. mFlashHandler re-enables them on
 * the main thread and shows a toast when the reply is null or "error". Two flags record which
 * lights were switched on, so onPause can send the matching off commands before the screen
 * finishes.
 */
package com.cymerio.engineermode.camera;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.ATcommand;
import com.cymerio.engineermode.utils.LogUtil;

public class FrontDoubleFillLightTest extends Activity {
    private static final String TAG = "FrontDoubleFillLightTest";
    private static final int ENABLE_BUTTON_MSG = 1;
    private static final int SEND_MSG_ERROR_MSG = 2;

    private Button button_light1;

    private Button button_light2;

    /**
     * Flipped after every send, even when the reply reports an error, so the next tap sends the
     * other command. It is written on worker threads and read in onPause.
     */
    private boolean fill_light1_opened = false;

    private boolean fill_light2_opened = false;


    private View.OnClickListener light1_start = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	LogUtil.d(TAG, " light1_start onClick ");
            // Both buttons stay disabled until ENABLE_BUTTON_MSG arrives, so a second command
            // cannot start while this one is running.
            FrontDoubleFillLightTest.this.button_light1.setEnabled(false);
            FrontDoubleFillLightTest.this.button_light2.setEnabled(false);

            Thread light1_Task = new Thread() {
                public void run() {
                    String rsp1;
                    if (!fill_light1_opened) {
                        rsp1 = new ATcommand().send("AT+BKBGD=1");
                        fill_light1_opened = true;
                    } else {
                        rsp1 = new ATcommand().send("AT+BKBGD=0");
                        fill_light1_opened = false;
                    }
                    LogUtil.d(TAG, "rsp1:" + rsp1);
                    if (rsp1 == null || rsp1.equals("error")) {
                        // The error message is queued before the enable message, so the toast is
                        // handled first and the buttons come back in either case.
                        mFlashHandler.sendEmptyMessage(SEND_MSG_ERROR_MSG);
                    }
                    mFlashHandler.sendEmptyMessage(ENABLE_BUTTON_MSG);
                }
            };
            light1_Task.start();
        }
    };

    private View.OnClickListener light2_start = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FrontDoubleFillLightTest.this.button_light1.setEnabled(false);
            FrontDoubleFillLightTest.this.button_light2.setEnabled(false);

            Thread light2_Task = new Thread() {
                public void run() {
                    String rsp2;
                    if (!fill_light2_opened) {
                        rsp2 = new ATcommand().send("AT+BKBGD=2,1");
                        fill_light2_opened = true;
                    } else {
                        rsp2 = new ATcommand().send("AT+BKBGD=2,0");
                        fill_light2_opened = false;
                    }
                    LogUtil.d(TAG, "rsp2:" + rsp2);
                    if (rsp2 == null || rsp2.equals("error")) {
                        mFlashHandler.sendEmptyMessage(SEND_MSG_ERROR_MSG);
                    }
                    mFlashHandler.sendEmptyMessage(ENABLE_BUTTON_MSG);
                }
            };
            light2_Task.start();
        }
    };

    /**
     * Created during construction on the main thread, so handleMessage runs there and may touch
     * the buttons. Worker threads only post messages to it.
     */
    private Handler mFlashHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == ENABLE_BUTTON_MSG) {
                FrontDoubleFillLightTest.this.button_light1.setEnabled(true);
                FrontDoubleFillLightTest.this.button_light2.setEnabled(true);
            } else if (msg.what == SEND_MSG_ERROR_MSG) {
                Toast.makeText(FrontDoubleFillLightTest.this, R.string.save_nv_error,
                        Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.front_double_fill_light_screen);
        button_light1 = (Button) findViewById(R.id.Button_fill_light1);
        button_light1.setOnClickListener(light1_start);

        button_light2 = (Button) findViewById(R.id.Button_fill_light2);
        button_light2.setOnClickListener(light2_start);

    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.d(TAG, "onPause");

        // Each light whose flag is set gets its off command and has its flag cleared, on a new
        // thread as with the button tasks.
        Thread close_Task = new Thread() {
            public void run() {
                String rsp;
                if (fill_light1_opened) {
                    rsp = new ATcommand().send("AT+BKBGD=0");
                    fill_light1_opened = false;
                    LogUtil.d(TAG, "rsp:" + rsp);
                }
                if (fill_light2_opened) {
                    String rsp2 = new ATcommand().send("AT+BKBGD=2,0");
                    fill_light2_opened = false;
                    LogUtil.d(TAG, "rsp2:" + rsp2);
                }
            }
        };
        close_Task.start();
        // Finishing on pause means returning to this test always starts a new instance with both
        // flags false.
        finish();

    }
}
