/*
 * Steps a LED device under sysfs through three effect values, one for each colour button, as one
 * screen of the AQC sequence. The counter mCurrentId picks the step. Each step is posted as a
 * Handler message; the handler calls popCamera from CameraPop until that succeeds, then starts a
 * worker thread that writes the step's effect value to sysfs. onClick accepts red, green and blue
 * only in that order, and the blue tap returns an "aqc_result" naming this screen with RESULT_OK.
 * onDestroy calls pushCamera if popCamera had succeeded, then drops pending messages.
 */
package com.cymerio.engineermode.verifytest.aqc;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.cameramotor.engineer.popupcamera.CameraPop;
import com.cymerio.engineermode.utils.FileUtil;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.verifytest.interference.TwoButtonDialogUtils;

import java.util.HashMap;

public class AqcTelesCameraCoolLight extends CameraPop implements View.OnClickListener {
    private final String TAG = "AqcTelesCameraCoolLight";

    private Button mRedButton;
    private Button mGreenButton;
    private Button mBlueButton;
    private boolean mIsRedLightBtnOK = false;
    private boolean mIsGreenLightBtnOK = false;
    private boolean mIsBlueLightBtnOK = false;
    /**
     * The step now shown, which is also the index into mTypeMap: 0 is red, 1 green, 2 blue. It
     * only grows, by one for each accepted red or green tap, so it never passes 2.
     */
    private int mCurrentId = 0;
    private Handler mHandler;
    private static final int CURRENT_LIGHT_RED = 0;
    private static final int CURRENT_LIGHT_GREEN = 1;
    private static final int CURRENT_LIGHT_BLUE = 2;
    /**
     * Maps each step to the text written to the effect file. Its size, 3, bounds the message
     * values the handler acts on.
     */
    private HashMap<Integer, String> mTypeMap = new HashMap<Integer, String>();
    private static final String LED_EFFECT_PATH = "/sys/class/leds/aw22xxx_led/effect";
    private static final String LED_CFG_PATH = "/sys/class/leds/aw22xxx_led/cfg";
    /**
     * Becomes true once popCamera succeeds. It stops the handler from calling popCamera again on
     * later steps and tells onDestroy whether to call pushCamera.
     */
    private boolean isCameraPop = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
        int newUiOptions = uiOptions | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
        boolean isAqcTesting = getIntent().getBooleanExtra("is_aqc_testing", false);
        if (isAqcTesting) {
            getWindow().addPrivateFlags(AppFeature.FLAG_HOMEKEY_DISPATCHED);
        }
        setContentView(R.layout.aqc_teles_camera_cool_light);
        mRedButton = (Button) findViewById(R.id.aqc_cool_light_red);
        mGreenButton = (Button) findViewById(R.id.aqc_cool_light_green);
        mBlueButton = (Button) findViewById(R.id.aqc_cool_light_blue);
        // initData must run before the first message is handled, because handleMessage compares
        // msg.what with mTypeMap.size(). With an empty map, no step would run.
        initData();

        // The Handler is created on the main thread inside onCreate, so handleMessage, popCamera
        // and the toasts run there. Only the file writes go to a worker thread.
        mHandler = new MyHandler();
        // Posts step 0 so the first effect starts without a tap.
        mHandler.sendEmptyMessage(mCurrentId);

        mRedButton.setOnClickListener(this);
        mGreenButton.setOnClickListener(this);
        mBlueButton.setOnClickListener(this);

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(isCameraPop) {
            // The flag becomes the opposite of pushCamera's result, so it stays true only when
            // that call returns false.
            isCameraPop = !pushCamera();
        }
        if (mHandler != null) {
            // Removing all callbacks and messages drops any step still queued, so handleMessage
            // cannot start a worker thread after destroy.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.aqc_cool_light_red:
                // Example: at step 0 a red tap sets mCurrentId to 1 and posts message 1, so the
                // handler writes "31" to the effect file. Any other button at that step only shows
                // the tip.
                if (mCurrentId == CURRENT_LIGHT_RED) {
                    mIsRedLightBtnOK = true;
                    mCurrentId = mCurrentId + 1;
                    mHandler.sendEmptyMessage(mCurrentId);
                } else {
                    Toast.makeText(this,
                            getResources().getString(R.string.aqc_camera_cool_light_tips), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.aqc_cool_light_green:
                if (mCurrentId == CURRENT_LIGHT_GREEN) {
                    mIsGreenLightBtnOK = true;
                    mCurrentId = mCurrentId + 1;
                    mHandler.sendEmptyMessage(mCurrentId);

                } else {
                    Toast.makeText(this,
                            getResources().getString(R.string.aqc_camera_cool_light_tips), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.aqc_cool_light_blue:
                if (mCurrentId == CURRENT_LIGHT_BLUE) {
                    mIsBlueLightBtnOK = true;
                    // Step 2 can only be reached through accepted red and green taps, so both
                    // flags are already true when blue is accepted here.
                    boolean result = mIsRedLightBtnOK && mIsGreenLightBtnOK;
                    if (result) {
                        Intent i = new Intent(AqcTelesCameraCoolLight.this, AqcVerifyTest.class);
                        i.putExtra("aqc_result", "AqcTelesCameraCoolLight");
                        setResult(RESULT_OK, i);
                        finish();
                    }
                } else {
                    Toast.makeText(this,
                            getResources().getString(R.string.aqc_camera_cool_light_tips), Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            LogUtil.d(TAG, "currentId:" + msg.what);
            // Only the values 0, 1 and 2 are ever posted, so with three map entries this check
            // accepts every posted step.
            if (msg.what < mTypeMap.size()) {
                if (isSupportCoolLight()) {
                    // popCamera is retried on each step until it succeeds. While it keeps failing,
                    // no effect is written and no message is shown, yet taps still advance
                    // mCurrentId.
                    if(!isCameraPop)
                        isCameraPop = popCamera();
                    if(isCameraPop){
                        // A new thread for each step keeps the file writes and the 50 ms sleep in
                        // startLed off the main thread.
                        Thread mThread = new ledRunnnable(msg.what);
                        mThread.start();
                    }
                } else {
                    Toast.makeText(AqcTelesCameraCoolLight.this, "this product not support cool light", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    class ledRunnnable extends Thread {
        int cmd = 0;
        ledRunnnable(int cmdi) {
            cmd = cmdi;
        }

        @Override
        public void run() {
            try {
                LogUtil.d(TAG, "ledRunnnable cmd:" + cmd);
                // Exceptions from startLed are printed and the thread ends. The step is not
                // retried.
                startLed(mTypeMap.get(cmd));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void startLed(String mode) {
        LogUtil.d(TAG, "startLed mode: " + mode);

        // The effect value is always written before "1" goes to the cfg file. The 50 ms sleep that
        // follows holds only this worker thread, not the UI.
        FileUtil.writeToFile(mode, LED_EFFECT_PATH);
        FileUtil.writeToFile("1", LED_CFG_PATH);
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private boolean isSupportCoolLight() {
        // This is checked on every step, so a device without the effect file shows the unsupported
        // toast once for each message.
        boolean result = AppFeature.isFileExist(LED_EFFECT_PATH) && AppFeature.isFileExist(LED_EFFECT_PATH);
        return result;
    }

    private void initData() {
        // Keys are step numbers. The values are written to the effect file as text, unchanged.
        mTypeMap.put(0, "30");
        mTypeMap.put(1, "31");
        mTypeMap.put(2, "32");
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_POWER:
                // power button
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // volume down
                break;
            // Volume up returns "previous" to the AQC caller and consumes the key. onDestroy still
            // calls pushCamera if needed.
            case KeyEvent.KEYCODE_VOLUME_UP:
                // volume up
                if (getIntent().getBooleanExtra("is_aqc_testing", false)) {
                    Intent i = new Intent(AqcTelesCameraCoolLight.this, AqcVerifyTest.class);
                    i.putExtra("aqc_result", "previous");
                    setResult(RESULT_OK, i);
                    finish();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_HOME:
            // Exiting through the dialog finishes without setResult, so the caller gets
            // RESULT_CANCELED.
            case KeyEvent.KEYCODE_BACK:
                if (getIntent().getBooleanExtra("is_aqc_testing", false)) {
                    TwoButtonDialogUtils.showDialogCustom(AqcTelesCameraCoolLight.this,
                            R.string.dialog_exit, R.string.test_running, new TwoButtonDialogUtils.OnDialogClicked() {

                                @Override
                                public void onPositiveClicked() {
                                    finish();
                                }

                                @Override
                                public void onNegativeClicked() {
                                }
                            });
                    return true;
                }
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

}
