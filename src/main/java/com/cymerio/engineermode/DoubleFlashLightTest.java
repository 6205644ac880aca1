/*
 * Drives a flashlight test screen with three buttons that ask the device, through
 * AppFeature.sendMessage, to light one flash, the other, or both. Each click disables all three
 * buttons, then a worker thread sends a close command followed by the chosen command. The worker
 * reports back through mFlashHandler: first an error toast when the reply is null or "error", then
 * a message that re-enables the buttons. Pausing the screen sends close on another thread and
 * finishes the activity.
 */
package com.cymerio.engineermode;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.cymerio.engineermode.utils.LogUtil;

public class DoubleFlashLightTest extends Activity {

    private static final String TAG = "DoubleFlashLightTest";
    private Button button_light1;
    private Button button_light2;
    private Button button_dlight;
    /**
     * Message codes that the worker threads post and that mFlashHandler switches on.
     */
    private static final int ENABLE_BUTTON_MSG = 1;
    private static final int SEND_MSG_ERROR_MSG = 2;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.double_flashlight_test_screen);
        button_light1 = (Button) findViewById(R.id.Button_1);
        button_light1.setOnClickListener(light1_start);
        button_light2 = (Button) findViewById(R.id.Button_2);
        button_light2.setOnClickListener(light2_start);
        button_dlight = (Button) findViewById(R.id.Button_d);
        button_dlight.setOnClickListener(dlight_start);
    }

    /**
     * On models whose product string contains PD1806 the command names are swapped, so this button
     * sends only2 there and only1 elsewhere.
     */
    private View.OnClickListener light1_start = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LogUtil.d(TAG, " light1_start onClick ");
            // The buttons stay disabled until the worker posts ENABLE_BUTTON_MSG, so a second
            // command cannot start while one is in flight.
            button_light1.setEnabled(false);
            button_light2.setEnabled(false);
            button_dlight.setEnabled(false);
            Thread light1Task = new Thread() {
                @Override
                public void run() {
                    String cmd = "flashlight_test only1";
                    // Each press sends the close command before the chosen one, and both are sent
                    // from this worker thread rather than the UI thread.
                    AppFeature.sendMessage("flashlight_test close");
                    if (AppFeature.getProductModel().contains("PD1806")){
                        cmd = "flashlight_test only2";
                    }
                    String result = AppFeature.sendMessage(cmd);
                    // A null reply and the literal "error" both count as failure;
                    // ENABLE_BUTTON_MSG is posted either way, so the buttons come back even after
                    // an error.
                    if (result == null || result.equals("error")) {
                        mFlashHandler.sendEmptyMessage(SEND_MSG_ERROR_MSG);
                    }
                    mFlashHandler.sendEmptyMessage(ENABLE_BUTTON_MSG);
                }
            };
            light1Task.start();
        }
    };

    /**
     * Mirror of light1_start with the only1/only2 choice reversed, so on PD1806 models the two
     * buttons still reach opposite lights.
     */
    private View.OnClickListener light2_start = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            button_light1.setEnabled(false);
            button_light2.setEnabled(false);
            button_dlight.setEnabled(false);
            Thread light2Task = new Thread() {
                @Override
                public void run() {
                    button_light1.setEnabled(false);
                    button_light2.setEnabled(false);
                    button_dlight.setEnabled(false);
                    LogUtil.d(TAG, "light2_start onClick ");
                    String cmd = "flashlight_test only2";
                    if (AppFeature.getProductModel().contains("PD1806")){
                        cmd = "flashlight_test only1";
                    }
                    AppFeature.sendMessage("flashlight_test close");
                    String result = AppFeature.sendMessage(cmd);
                    if (result == null || result.equals("error")) {
                        mFlashHandler.sendEmptyMessage(SEND_MSG_ERROR_MSG);
                    }
                    mFlashHandler.sendEmptyMessage(ENABLE_BUTTON_MSG);
                }
            };
            light2Task.start();
        }
    };

    /**
     * Requests both flashes with the double command; no model check applies here.
     */
    private View.OnClickListener dlight_start = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            button_light1.setEnabled(false);
            button_light2.setEnabled(false);
            button_dlight.setEnabled(false);
            Thread lightdTask = new Thread() {
                @Override
                public void run() {
                    LogUtil.d(TAG, "dlight_start onClick ");
                    String cmd = "flashlight_test double";
                    AppFeature.sendMessage("flashlight_test close");
                    String result = AppFeature.sendMessage(cmd);
                    if (result == null || result.equals("error")) {
                        mFlashHandler.sendEmptyMessage(SEND_MSG_ERROR_MSG);
                    }
                    mFlashHandler.sendEmptyMessage(ENABLE_BUTTON_MSG);
                }
            };
            lightdTask.start();
        }
    };

    /**
     * Created while the activity is constructed on the main thread, so messages posted by the
     * workers are handled where the buttons and the toast may be touched.
     */
    private Handler mFlashHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == ENABLE_BUTTON_MSG) {
                button_light1.setEnabled(true);
                button_light2.setEnabled(true);
                button_dlight.setEnabled(true);
            } else if (msg.what == SEND_MSG_ERROR_MSG) {
                Toast.makeText(DoubleFlashLightTest.this, R.string.save_nv_error, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Leaving the screen always sends close and then finishes the activity, so the test is not
     * resumed when the user comes back.
     */
    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.d(TAG, "onPause");
        Thread closeTask = new Thread() {
            @Override
            public void run() {
                AppFeature.sendMessage("flashlight_test close");
            }
        };
        closeTask.start();
        finish();
    }
}
