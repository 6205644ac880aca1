/*
 * Runs an ultrasound near/far test that passes once a "near" reading is followed by a "far"
 * reading. A start button runs a three-second on-screen countdown through mHandler. The handler
 * then switches the audio HAL into ultrasound test mode and registers a proximity listener. It
 * then starts mTestTask, which polls AppFeature for the current reading every 300 ms.
 * updateResultText turns each reading into the near and far flags and updates the screen, and the
 * BACK key reports pass or fail from those two flags.
 */
package com.cymerio.engineermode.audio;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.EngineerTestBase;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.SystemUtil;

public class UltraSoundTest extends Activity implements SensorEventListener {

    private static final String TAG = "UltraSoundTest";

    private TextView mMessageView;
    private RelativeLayout bgLayout;
    private TextView mTips;
    private Button mStartButton;

    private SensorManager mSensorManager = null;
    private Sensor mProximitySensor = null;
    /**
     * isNear and isFar only ever go from false to true, so once a reading has been seen it counts
     * until the activity is gone, even across repeated starts.
     */
    private boolean isNear = false;
    private boolean isFar = false ;
    /**
     * Set when the listener is registered and the ultrasound mode is switched on; onDestroy undoes
     * both only when it is true, and mTestTask reads values only while it is true.
     */
    private boolean isRegister = false;
    /**
     * These fields start as null and keep their last values when a parse is skipped; String.format
     * prints a null field as "null".
     */
    private String value1OfNv,value2OfNv,value1Now,value2Now;

    private static final int DELAY_START = 3;
    private int waitingTimeInSeconds = 0;
    private static final int WHAT_TEST = 0;
    private static final int WHAT_UPDATE_WAITING_TIME = 1;
    private int TYPE_PROXIMITY;
    private AudioManager mAudioManager = null;
    public static final int UNDER_INFRARED_TYPE = 66552;
    public static final int TOUCH_INFRARED_TYPE = 66555;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_ultra_sound);

        // Keeps the screen on and lets the test window show and wake the screen over the lock
        // screen, so the test can run without unlocking.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // The private flag depends on platform and API level: the QCOM8976 flag is used only below
        // API 23, and every other case gets the generic flag.
        if (AppFeature.getPlatform().equals("QCOM8976") && Integer.valueOf(Build.VERSION.SDK) < 23) {
            getWindow().addPrivateFlags(AppFeature.FLAG_HOMEKEY_DISPATCHED_QCOM8976);
        }else{
            getWindow().addPrivateFlags(AppFeature.FLAG_HOMEKEY_DISPATCHED);
        }
        mTips = (TextView) findViewById(R.id.ultrasound_tips);
        mMessageView = (TextView) findViewById(R.id.ultrasound_message);
        bgLayout = (RelativeLayout) findViewById(R.id.ultrasound_bg);
        mStartButton = (Button) findViewById(R.id.ultrasound_start);
        mStartButton.setText(R.string.test_start);
        mStartButton.setOnClickListener(onClickListener);
        TYPE_PROXIMITY = 8;
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // The listener registered later only logs values; the near/far decision comes from the
        // polled readings in mTestTask, not from sensor events.
        mProximitySensor = mSensorManager.getDefaultSensor(TYPE_PROXIMITY);
        
    }
    

    @Override
    protected void onPause() {
        super.onPause();
        // Removing every message and callback stops both a countdown in progress and the repeating
        // mTestTask poll; the button is re-enabled so the test can be started again.
        mHandler.removeCallbacksAndMessages(null);
        mStartButton.setEnabled(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    	// Only undoes the registration and ultrasound mode if WHAT_TEST actually ran.
    	if (isRegister) {
            mSensorManager.unregisterListener(this);
            mAudioManager.setParameters("audio_ultrasound_atmode=0");
            isRegister = false;
        }
    }

    private OnClickListener onClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {

            if (v.getId() == R.id.ultrasound_start) {
                // Disabling the button keeps a second click from starting a parallel countdown
                // chain.
                mStartButton.setEnabled(false);
                waitingTimeInSeconds = DELAY_START;
                mMessageView.setText(String.format(getResources().getString(
                        R.string.ultra_sound_test_start_message), waitingTimeInSeconds));
                mHandler.sendEmptyMessageDelayed(WHAT_UPDATE_WAITING_TIME, 1000);
            }
        }
    };

    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case WHAT_UPDATE_WAITING_TIME:
                    // Trace from DELAY_START = 3: the display shows 3, then 2 after one second,
                    // then 1 after two seconds, and at three seconds the count reaches 0 and
                    // WHAT_TEST is sent at once instead of showing 0.
                    waitingTimeInSeconds--;
                    if (0 == waitingTimeInSeconds) {
                        mHandler.sendEmptyMessage(WHAT_TEST);
                    } else {
                        mMessageView.setText(String.format(getResources().getString(
                                R.string.ultra_sound_test_start_message), waitingTimeInSeconds));
                        mHandler.sendEmptyMessageDelayed(WHAT_UPDATE_WAITING_TIME, 1000);
                    }
                    break;

                case WHAT_TEST:
                    mMessageView.setText(getResources().getString(R.string.near_far_state));
                    mMessageView.setTextColor(Color.WHITE);
                    bgLayout.setBackgroundColor(Color.BLACK);
                    // The mode value 2 is set here and reset to 0 in onDestroy.
                    mAudioManager.setParameters("audio_ultrasound_atmode=2");
                    mSensorManager.registerListener(UltraSoundTest.this, mProximitySensor,
                            SensorManager.SENSOR_DELAY_NORMAL);
					isRegister = true;
                    // The first poll comes 500 ms after test mode is entered, and mTestTask
                    // repeats every 300 ms after that.
                    mHandler.postDelayed(mTestTask, 500);
                    break;
                default:
                    break;
            }
        }
    };

    private Runnable mTestTask = new Runnable(){

        @Override
        public void run() {
			// The task reposts itself whether or not a reading was taken, so polling continues
			// until onPause clears the handler.
			if(isRegister){
				String result = AppFeature.sendMessage("read_ultrasound_value");
				LogUtil.d(TAG, " mTestTask result=" + result);
				updateResultText(result);
			}
			mHandler.postDelayed(mTestTask, 300);
        }
    };

    private void updateResultText(String result) {
        // A "far" reading ("2") counts only after a "near" reading ("1") has been seen. A "2"
        // before any "1", or any other reply, is only logged and changes nothing.
        if ("1".equals(result.trim())) {
            mMessageView.setText(getResources().getString(R.string.near_far_state) + " near");
            bgLayout.setBackgroundColor(Color.GREEN);
            isNear = true;
        } else if ("2".equals(result.trim()) && isNear) {
            mMessageView.setText(getResources().getString(R.string.near_far_state) + " far");
            bgLayout.setBackgroundColor(Color.BLACK);
            isFar = true;
            updateUltraSoundPowerDisplay();
        } else {
            LogUtil.d(TAG, " updateResultText result = " + result);
        }
    }

    private void updateUltraSoundPowerDisplay() {
        // The property is expected as two comma-separated values, for example "a,b", which give
        // value1OfNv = "a" and value2OfNv = "b".
        String powerOfNv = SystemUtil.getSystemProperty("persist.sys.ultra.nearfar", "");

        if(!TextUtils.isEmpty(powerOfNv)){
            String[] values = powerOfNv.split(",");
            // Any other number of parts leaves both fields at their previous values.
            if (values != null && values.length == 2) {
                value1OfNv = values[0];
                value2OfNv = values[1];
            }
        }else{
            value1OfNv = "null";
            value2OfNv = "null";
        }

        String power = mAudioManager.getParameters("audio_ultrasound_nearfar");
        LogUtil.d(TAG, " mTestTask power=" + power);

        if(!TextUtils.isEmpty(power)){
            // All '=' characters are removed and the rest is split on single spaces, and exactly
            // two tokens must remain. For example, "120.0 40.0" gives value1Now "120.0" and
            // value2Now "3.0000".
            String[] values = power.replace("=","").split(" ");
            if (values != null && values.length == 2) {
                float va1 = Float.parseFloat(values[0]);
                float va2 = Float.parseFloat(values[1]);

                value1Now = ""+va1;
                // When the second number is zero the ratio is skipped, and value2Now shows the raw
                // 0 as "0.0000".
                if(va2 != 0.0f){
                    va2 = va1/va2;
                }
                value2Now = String.format("%.4f", va2);
            }
        }else{
            value1Now = "null";
            value2Now = "null";
        }

        // The layout string takes four values in order: the two stored property values, then the
        // current value and the ratio.
        String powerMsg = String.format(getString(R.string.ultra_sound_power_message),
                value1OfNv,value2OfNv,value1Now,value2Now);
        mTips.setText(powerMsg);

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Readings are only logged; the test result does not depend on them.
        LogUtil.d(TAG, " onSensorChanged sensor value = " + event.values[0]);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LogUtil.d(TAG, "keyCode:" + keyCode);

        switch (keyCode) {
            // HOME is consumed without any action, so it neither ends the test nor reaches the
            // default handler.
            case KeyEvent.KEYCODE_HOME:
                break;
            case KeyEvent.KEYCODE_BACK:
                // BACK passes only when both near and far were seen during this activity's
                // lifetime; otherwise the third argument is false.
                if (isNear && isFar) {
                    EngineerTestBase.returnResult(this, true, true);
                } else {
                    EngineerTestBase.returnResult(this, true, false);
                }
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        return true;
    }
}
