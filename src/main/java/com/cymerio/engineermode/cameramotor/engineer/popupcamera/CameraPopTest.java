/*
 * Debug screen for the popup camera: it polls and shows both hall sensor readings, shows their
 * calibration values, and drives the motor by hand. While the activity is resumed,
 * mCurrentDataRunnable reposts itself every 100 ms to refresh the live hall readings. When the
 * base class reports calibration data through onInitCaliDataCallBack, a delayed message makes
 * CameraPopHandler redraw all four calibration values. The buttons read a duration from their edit
 * field, then pop or push the camera on a new thread. The pop-and-shutdown button is hidden unless
 * the factory mode property is "yes".
 */
package com.cymerio.engineermode.cameramotor.engineer.popupcamera;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cymerio.engineermode.EngineerTestBase;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.SystemUtil;

/**
 * This is for popup camera debug
 */

public class CameraPopTest extends CameraPop {
    private static String TAG = CameraPopTest.class.getSimpleName();

    /**
     * Every message gets the same handling, a calibration redraw, so its what value does not
     * matter.
     */
    private Handler mHandler = new CameraPopHandler();
    /**
     * Set in onPause and cleared in onResume to stop and restart the polling loop.
     */
    private boolean mStopUpdate = false;

    private Button mButtonPop;
    private Button mButtonPush;
    private Button mButtonPopShutdown;
    private EditText mEditTextPopTime;
    private EditText mEditTextPushTime;
    private TextView mTextViewPopCali;
    private TextView mTextViewPushCali;
    private TextView mTextViewHall1Curr;
    private TextView mTextViewHall2Curr;

    private Runnable mCurrentDataRunnable = new Runnable() {
        @Override
        public void run() {
            String hall1Data = readHallInput(CCM_HALL_INPUT1_DATA);
            mTextViewHall1Curr.setText(getString(R.string.hall1_curr_data)
                    + hall1Data);

            String hall2Data = readHallInput(CCM_HALL_INPUT2_DATA);
            mTextViewHall2Curr.setText(getString(R.string.hall2_curr_data)
                    + hall2Data);

            // The flag is checked after the readings are drawn, so one last update can happen
            // after a pause.
            if (mStopUpdate) {
                return;
            }
            mHandler.postDelayed(mCurrentDataRunnable, 100);
        }
    };

    private class CameraPopHandler extends Handler {
        public CameraPopHandler() {
            super();
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                // If the calibration check fails, initViews never runs and these stay null, so the
                // message is dropped.
                if (mTextViewPopCali == null || mTextViewPushCali == null) {
                    LogUtil.d(TAG, "TextView not init");
                    return;
                }
                mTextViewPopCali.setText("Hall1" + getString(R.string.pop_cali_data)
                        + mHall1PopCaliValue + "\n");
                mTextViewPopCali.append("Hall1" + getString(R.string.push_cali_data)
                        + mHall1PushCaliValue);
                mTextViewPushCali.setText("Hall2" + getString(R.string.pop_cali_data)
                        + mHall2PopCaliValue + "\n");
                mTextViewPushCali.append("Hall2" + getString(R.string.push_cali_data)
                        + mHall2PushCaliValue);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_pop_test);

        if (!isCalibrated()) {
            Toast.makeText(this, R.string.calibration_first,
                    Toast.LENGTH_SHORT).show();
            EngineerTestBase.returnResult(this, true, 3);
        } else {
            initViews();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mStopUpdate = false;
        updateViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mStopUpdate = true;
    }

    private void initViews() {
        mTextViewPopCali = (TextView) findViewById(R.id.id_pop_cali_data);
        mTextViewPushCali = (TextView) findViewById(R.id.id_push_cali_data);
        mTextViewHall1Curr = (TextView) findViewById(R.id.id_hall1_curr_data);
        mTextViewHall2Curr = (TextView) findViewById(R.id.id_hall2_curr_data);
        mEditTextPopTime = (EditText) findViewById(R.id.id_motor_pop_time_edit);
        mButtonPop = (Button) findViewById(R.id.id_btn_pop);
        mEditTextPushTime = (EditText) findViewById(R.id.id_motor_push_time_edit);
        mButtonPush = (Button) findViewById(R.id.id_btn_push);
        mButtonPopShutdown = (Button) findViewById(R.id.id_btn_pop_shutdown);

        // The edit fields start from the inherited pop and push times.
        mEditTextPopTime.setText(String.valueOf(mMotorPopTime));
        mEditTextPushTime.setText(String.valueOf(mMotorPushTime));
        mButtonPop.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The field must hold a decimal number; a press with empty or non-numeric text
                // does nothing.
                try {
                    mMotorPopTime = Long.parseLong(mEditTextPopTime.getText().toString());
                } catch (NumberFormatException e) {
                    return;
                }
                // Caps the time at 0xffff (65535); an entry of 70000 is sent as 65535.
                if (mMotorPopTime > 0xffff) {
                    mMotorPopTime = 0xffff;
                }
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        popCamera();
                    }
                }).start();
            }
        });
        mButtonPush.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The same rule applies here: empty or non-numeric text leaves the push time
                // unchanged and does nothing.
                try {
                    mMotorPushTime = Long.parseLong(mEditTextPushTime.getText().toString());
                } catch (NumberFormatException e) {
                    return;
                }
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        pushCamera();
                    }
                }).start();
            }
        });
        mButtonPopShutdown.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // Uses the same pop time field and the same 65535 cap as the plain pop button.
                    mMotorPopTime = Long.parseLong(mEditTextPopTime.getText().toString());
                } catch (NumberFormatException e) {
                    return;
                }
                if (mMotorPopTime > 0xffff) {
                    mMotorPopTime = 0xffff;
                }
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        popCamera();
                        // The shutdown is posted to the main-thread handler and runs 1800 ms after
                        // popCamera returns on the worker thread.
                        mHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                SystemUtil.performShutdown();
                            }
                        }, 1800);
                    }
                }).start();
            }
        });
        // An unset property counts as "no"; INVISIBLE hides the button but keeps its space in the
        // layout.
        if (!"yes".equals(SystemUtil.getSystemProperty("persist.sys.factory.mode", "no"))) {
            mButtonPopShutdown.setVisibility(View.INVISIBLE);
        }
    }

    private void updateViews() {
        // Starts the 100 ms polling loop; onResume calls this after clearing mStopUpdate.
        mHandler.post(mCurrentDataRunnable);
    }

    @Override
    protected void onInitCaliDataCallBack() {
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage();
            // Sends an empty message that the handler turns into a full calibration redraw 150 ms
            // later.
            mHandler.sendMessageDelayed(msg, 150);
        }
    }
}
