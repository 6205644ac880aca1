/*
 * Engineering-mode screen for a motorised pop-up, rotating camera. It shows stored hall-sensor and
 * axis calibration values, polls live sensor readings, and lets the tester pop, retract or rotate
 * the camera using a typed-in time and speed. initOnCreate binds the views and creates myHandler.
 * initWidgets fills in the default fields and the calibration text, then starts polling. On
 * myHandler, updateRunnable reads the sensors into string fields and sends message -1, whose
 * handling copies those fields to the screen; the runnable then reposts itself every 300 ms until
 * onDestroy clears the handler's queue.
 */
package com.cymerio.engineermode.cameramotor.engineer.rotarycamera;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.SystemUtil;

public class RotaryCameraTest extends RotaryCameraBaseActivity implements View.OnClickListener {

    private static final String TAG = RotaryCameraTest.class.getSimpleName();

    private TextView mTextCurDataTop = null;
    private TextView mTextCurDataDown = null;
    private TextView mTextCaliDataTop = null;
    private TextView mTextCaliDataDown = null;
    private TextView mTextCurAngle = null;

    private TextView mTextCurDataX = null;
    private TextView mTextCurDataY = null;
    private TextView mTextCurDataZ = null;

    private TextView mTextCaliDataX = null;
    private TextView mTextCaliDataY = null;
    private TextView mTextCaliDataZ = null;

    private TextView mTextCaliAnglePos = null;
    private TextView mTextCaliAngleNeg = null;

    private TextView mTextRestAnglePos = null;
    private TextView mTextRestAngleNeg = null;

    private EditText mEditPopTime = null;
    private EditText mEditPopSpeed = null;

    private EditText mEditRotaryTime = null;
    private EditText mEditRotarySpeed = null;

    private String mCaliDataTop = "";
    private String mCaliDataDown = "";

    private String mCaliDataX = "";
    private String mCaliDataY = "";
    private String mCaliDataZ = "";

    private String mCaliAnglePos = "";
    private String mCaliAngleNeg = "";

    private String mCurDataTop = "";
    private String mCurDataDown = "";

    private String mCurDataX = "";
    private String mCurDataY = "";
    private String mCurDataZ = "";

    private String mCurAbsAngle = "";

    private String mRestAnglePos = "";
    private String mRestAngleNeg = "";

    private String mPopTime = "";
    private String mPopSpeed = "";

    private String mRetractTime = "";

    private String mRotaryTime = "";
    private String mRotarySpeed = "";

    private String tempStr = null;

    /**
     * Calibration tokens split from system properties. The pop and retract pairs hold the top then
     * bottom hall values. The 0 and 180 degree arrays hold x, y, z, then the angle in slot 3. A
     * slot with no matching token keeps its empty string.
     */
    private String[] mCaliArrayPop = new String[]{"", ""};
    private String[] mCaliArrayRetract = new String[]{"", ""};
    private String[] mCaliArrayDeg0 = new String[]{"", "", "", ""};
    private String[] mCaliArrayDeg180 = new String[]{"", "", "", ""};

    private Button mBtHalfPop = null;
    private Button mBtAllPop = null;
    private Button mBtAllRetract = null;
    private Button mBtPosRotary = null;
    private Button mBtNegRotary = null;
    private MyHandler myHandler = null;
    /**
     * Set by startTest so that repeated calls don't start a second polling loop, and cleared in
     * onDestroy.
     */
    private boolean mIsTesting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtil.d(TAG, "onCreate...");
        // The layout is set before the superclass onCreate runs, so any findViewById made during
        // that call can find this screen's views.
        setContentView(R.layout.rotary_camera_test);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        LogUtil.d(TAG, "onResume...");
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.d(TAG, "onPause...");
    }

    @Override
    protected void onDestroy() {
        LogUtil.d(TAG, "onDestroy...");
        super.onDestroy();
        // Removing callbacks and messages with a null token drops both the pending updateRunnable
        // and any queued refresh message, which ends the polling loop; the handler is then
        // released.
        if (myHandler != null) {
            myHandler.removeCallbacksAndMessages(null);
            myHandler = null;
        }
        mIsTesting = false;
    }

    @Override
    protected void initOnCreate() {
        mTextCaliDataTop = (TextView) findViewById(R.id.id_text_cali_top);
        mTextCaliDataDown = (TextView) findViewById(R.id.id_text_cali_bottom);
        mTextCurDataTop = (TextView) findViewById(R.id.id_text_on_time_top);
        mTextCurDataDown = (TextView) findViewById(R.id.id_text_on_time_bottom);

        mTextCaliDataX = (TextView) findViewById(R.id.id_text_cali_x);
        mTextCaliDataY = (TextView) findViewById(R.id.id_text_cali_y);
        mTextCaliDataZ = (TextView) findViewById(R.id.id_text_cali_z);

        mTextCurDataX = (TextView) findViewById(R.id.id_text_on_time_x);
        mTextCurDataY = (TextView) findViewById(R.id.id_text_on_time_y);
        mTextCurDataZ = (TextView) findViewById(R.id.id_text_on_time_z);

        mTextCaliAnglePos = (TextView) findViewById(R.id.id_text_cali_positive);
        mTextCaliAngleNeg = (TextView) findViewById(R.id.id_text_cali_negative);

        mTextRestAnglePos = (TextView) findViewById(R.id.id_text_result_positive);
        mTextRestAngleNeg = (TextView) findViewById(R.id.id_text_result_negative);

        mTextCurAngle = (TextView) findViewById(R.id.id_text_current_angle);

        mEditPopTime = (EditText) findViewById(R.id.id_motor_running_time_set);
        mEditPopSpeed = (EditText) findViewById(R.id.id_motor_running_speed_set);

        mEditRotaryTime = (EditText) findViewById(R.id.id_edit_rotary_time_set);
        mEditRotarySpeed = (EditText) findViewById(R.id.id_edit_rotary_speed_set);

        mBtHalfPop = (Button) findViewById(R.id.id_bt_fixed_length_pop);
        mBtAllPop = (Button) findViewById(R.id.id_bt_pop);
        mBtAllRetract = (Button) findViewById(R.id.id_bt_retract);
        mBtPosRotary = (Button) findViewById(R.id.id_bt_positive_rotary);
        mBtNegRotary = (Button) findViewById(R.id.id_bt_negative_rotary);

        mBtHalfPop.setOnClickListener(this);
        mBtAllPop.setOnClickListener(this);
        mBtAllRetract.setOnClickListener(this);
        mBtPosRotary.setOnClickListener(this);
        mBtNegRotary.setOnClickListener(this);

        // Built with no explicit looper, so it uses the looper of the thread running this hook.
        // The polling runnable and the refresh messages both run there.
        myHandler = new MyHandler();
    }

    @Override
    protected void initWidgets() {
        mEditPopTime.setText(String.valueOf(RotaryCameraUtil.mMotorPopTime));
        mEditPopSpeed.setText(getPopPeriod());

        // The speed field and the value passed to setRotateSpeed both start at 100. The time field
        // then shows what getRotaryTimeNeed returns for a 180-degree turn.
        mEditRotarySpeed.setText("100");
        setRotateSpeed(100);
        mEditRotaryTime.setText(String.valueOf(getRotaryTimeNeed(180.0)));

        // init cali data
        String strPop = SystemUtil.getSystemProperty("sys.rotary_camera.pop_hall_cali_data", "");
        // Tokens are copied by index, so the property "512 30" puts "512" in slot 0 and "30" in
        // slot 1. An empty property splits into a single empty token, so every slot stays empty.
        String[] popArr = strPop.split(" ");
        for (int i = popArr.length - 1; i >= 0; --i) {
            mCaliArrayPop[i] = popArr[i];
        }
        LogUtil.d(TAG, "HALL_POP_CALI_DATA: " + strPop);

        String strRetract = SystemUtil.getSystemProperty("sys.rotary_camera.retract_hall_cali_data", "");
        String[] retractArr = strRetract.split(" ");
        for (int i = retractArr.length - 1; i >= 0; --i) {
            mCaliArrayRetract[i] = retractArr[i];
        }
        LogUtil.d(TAG, "HALL_RETRACT_CALI_DATA: " + strRetract);

        String strDeg0 = SystemUtil.getSystemProperty("sys.rotary_camera.cali_deg0", "");
        String[] deg0Arr = strDeg0.split(" ");
        for (int i = deg0Arr.length - 1; i >= 0; --i) {
            mCaliArrayDeg0[i] = deg0Arr[i];
        }
        LogUtil.d(TAG, "ROTARY_CAMERA_CALI_DEG0: " + strDeg0);

        String strDeg180 = SystemUtil.getSystemProperty("sys.rotary_camera.cali_deg180", "");
        String[] deg180Arr = strDeg180.split(" ");
        for (int i = deg180Arr.length - 1; i >= 0; --i) {
            mCaliArrayDeg180[i] = deg180Arr[i];
        }
        LogUtil.d(TAG, "ROTARY_CAMERA_CALI_DEG180: " + strDeg180);

        // Each row pairs one hall's pop value with its retract value. For example, pop "512 30"
        // and retract "20 498" show the top row as [512; 20] and the bottom row as [30; 498].
        mTextCaliDataTop.setText("[" + mCaliArrayPop[0] + "; " + mCaliArrayRetract[0] + "]");
        mTextCaliDataDown.setText("[" + mCaliArrayPop[1] + "; " + mCaliArrayRetract[1] + "]");

        mTextCaliDataX.setText("[" + mCaliArrayDeg0[0] + "; " + mCaliArrayDeg180[0] + "]");
        mTextCaliDataY.setText("[" + mCaliArrayDeg0[1] + "; " + mCaliArrayDeg180[1] + "]");
        mTextCaliDataZ.setText("[" + mCaliArrayDeg0[2] + "; " + mCaliArrayDeg180[2] + "]");

        // Slot 3 of the 0 and 180 degree data is shown as the positive and negative calibration
        // angles.
        mTextCaliAnglePos.setText(mCaliArrayDeg0[3]);
        mTextCaliAngleNeg.setText(mCaliArrayDeg180[3]);

        // Polling starts only after the calibration text is in place.
        startTest(null);
    }

    @Override
    protected void updateScreen(String string) {
        // Copies the latest values cached by updateRunnable into the views; it runs from the -1
        // message on the handler's thread.
        mTextCurDataTop.setText(mCurDataTop);
        mTextCurDataDown.setText(mCurDataDown);

        mTextCurDataX.setText(mCurDataX);
        mTextCurDataY.setText(mCurDataY);
        mTextCurDataZ.setText(mCurDataZ);

        mTextCurAngle.setText(mCurAbsAngle);
    }

    @Override
    protected void startCalibration(String string) {
        // cali when test, not work
    }

    @Override
    protected void startTest(String string) {
        // Each run of updateRunnable reposts itself, so without this flag a second call would
        // start a parallel loop at the same 300 ms rate.
        if (!mIsTesting) {
            mIsTesting = true;
            myHandler.postDelayed(updateRunnable, 300);
        }
    }

    // polls the hall and axis sensors every 300 ms
    protected Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            // Both hall reads and the three axis reads run on the handler's thread inside this
            // runnable, before the refresh message is sent.
            mCurDataTop = readHallDataFormat("/sys/class/vivo_hall/up_hall/single_data");
            mCurDataDown = readHallDataFormat("/sys/class/vivo_hall/down_hall/single_data");

            mCurDataX = getCurAxisData("x");
            mCurDataY = getCurAxisData("y");
            mCurDataZ = getCurAxisData("z");

            // Formatted to two decimals in the default locale, so 179.456 becomes 179.46.
            mCurAbsAngle = String.format("%.2f", Double.valueOf(getCurAbsoluteAngle()));

            // The views are updated through the -1 message that MyHandler handles. The runnable
            // then schedules its next run 300 ms later.
            myHandler.sendEmptyMessage(-1);
            myHandler.postDelayed(updateRunnable, 300);
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.id_bt_fixed_length_pop: {
                // Half pop needs the calibration property to equal "1". Otherwise a toast asks for
                // calibration first and no command is sent.
                if (!"1".equals(SystemUtil.getSystemProperty("persist.sys.camera_pop_cali", ""))) {
                    Toast.makeText(mBaseContext, R.string.calibration_first, Toast.LENGTH_LONG).show();
                    break;
                }

                // The command carries the stored motor pop time, so a time of 800 gives
                // "execute_half_pop_calibration 800". A false return from sendMsg is logged and
                // shown as a toast.
                String cMsg = "execute_half_pop_calibration " + RotaryCameraUtil.mMotorPopTime;
                if (!SystemUtil.sendMsg(cMsg)) {
                    LogUtil.d(TAG, "execute_half_pop_calibration error");
                    Toast.makeText(mBaseContext, "pop error, please catch bbklog", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case R.id.id_bt_pop:
                // The time and speed fields must hold integers. Empty or non-numeric text is
                // logged and nothing is sent.
                if (mEditPopTime.getText() != null) {
                    mPopTime = mEditPopTime.getText().toString();
                }
                mPopSpeed = mEditPopSpeed.getText().toString();
                try {
                    // The time is parsed before the speed is applied, so a bad time leaves the pop
                    // period unchanged. A bad speed throws before popCameraByTime, so the camera
                    // doesn't move.
                    int popTime = Integer.valueOf(mPopTime);
                    if (mPopSpeed != null) {
                        setPopPeriod(Integer.valueOf(mPopSpeed));
                    }
                    popCameraByTime(popTime);
                } catch (NumberFormatException e) {
                    LogUtil.d(TAG, "invalid pop time or speed: " + e.getMessage());
                }
                break;
            // Retract reads the same time and speed fields as pop, in the same order, and fails
            // the same way on non-numeric text.
            case R.id.id_bt_retract:
                if (mEditPopTime.getText() != null) {
                    mPopTime = mEditPopTime.getText().toString();
                }
                mPopSpeed = mEditPopSpeed.getText().toString();
                try {
                    int retractTime = Integer.valueOf(mPopTime);
                    if (mPopSpeed != null) {
                        setPopPeriod(Integer.valueOf(mPopSpeed));
                    }
                    retractCameraByTime(retractTime);
                } catch (NumberFormatException e) {
                    LogUtil.d(TAG, "invalid retract time or speed: " + e.getMessage());
                }
                break;
            case R.id.id_bt_positive_rotary:
                mRotarySpeed = mEditRotarySpeed.getText().toString();
                mRotaryTime = mEditRotaryTime.getText().toString();
                try {
                    // On invalid input the catch breaks out early, so the positive result field
                    // keeps its previous text.
                    int rotaryTime = Integer.valueOf(mRotaryTime);
                    setRotateSpeed(Integer.valueOf(mRotarySpeed));
                    rotateCameraPosByTime(rotaryTime);
                } catch (NumberFormatException e) {
                    LogUtil.d(TAG, "invalid rotary time or speed: " + e.getMessage());
                    break;
                }
                // The result is the absolute angle read as soon as rotateCameraPosByTime returns,
                // shown to two decimals.
                mRestAnglePos = String.format("%.2f", Double.valueOf(getCurAbsoluteAngle()));
                mTextRestAnglePos.setText(mRestAnglePos);
                break;
            // Mirrors the positive case, but calls rotateCameraNegByTime and writes the negative
            // result field.
            case R.id.id_bt_negative_rotary:
                mRotarySpeed = mEditRotarySpeed.getText().toString();
                mRotaryTime = mEditRotaryTime.getText().toString();
                try {
                    int rotaryTime = Integer.valueOf(mRotaryTime);
                    setRotateSpeed(Integer.valueOf(mRotarySpeed));
                    rotateCameraNegByTime(rotaryTime);
                } catch (NumberFormatException e) {
                    LogUtil.d(TAG, "invalid rotary time or speed: " + e.getMessage());
                    break;
                }
                mRestAngleNeg = String.format("%.2f", Double.valueOf(getCurAbsoluteAngle()));
                mTextRestAngleNeg.setText(mRestAngleNeg);
                break;
        }
    }

    // message -1 refreshes the screen
    public class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Any other message code is ignored.
            if (msg.what == -1) {
                updateScreen(null);
            }
        }
    }
}
