/*
 * Runs a rotary camera calibration on a worker thread and reports its progress and pass/fail
 * checks on screen through a handler. A button click starts startCalibration on a new thread. It
 * averages four Hall sensor and angle samples, pops the camera, sends the rotate commands for the
 * negative and positive maximum angles and reads the angle after each. It then records readings at
 * the starting end and at the end 180 degrees away, sending each result as a text command through
 * SystemUtil.sendMsg. Between steps the worker fills shared fields and posts MyHandler messages,
 * which copy those fields into the views, range-check them against the limits in mRotaryCameraUtil
 * and set the pass flags. Every return path of startCalibration posts MSG_UPDATE_RESULT, which
 * shows the outcome and re-enables the button.
 */
package com.cymerio.engineermode.cameramotor.engineer.rotarycamera;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cymerio.engineermode.EngineerTestBase;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.SystemUtil;

import java.util.Locale;

/**
 * Most fields below are written by the worker thread in startCalibration and read by MyHandler on
 * the handler's looper; the order between writer and reader comes from the message queue alone.
 */
public class RotaryCameraRotaryCali extends RotaryCameraBaseActivity {

    private static final String TAG = RotaryCameraRotaryCali.class.getSimpleName();

    /**
     * Message codes for MyHandler. Each code only refreshes views or flags from fields the worker
     * has already filled, so a field must be assigned before its message is sent.
     */
    private static final int MSG_UPDATE_INIT = 0;
    private static final int MSG_UPDATE_DEGO = 1;
    private static final int MSG_UPDATE_DEG180 = 2;
    private static final int MSG_UPDATE_RESULT = 3;
    private static final int MSG_UPDATA_STATE = 4;
    private static final int MSG_UPDATA_POS_MAX = 5;
    private static final int MSG_UPDATA_NEG_MAX = 6;

    private TextView mTextValPosMaxAngle;
    private TextView mTextValNegMaxAngle;
    private TextView mTextValMaxRotatedAngle;
    private TextView mTextScopeMaxRotatedAngle;

    private Button mBtCali;

    private TextView mTextValueDeg0_x;
    private TextView mTextValueDeg0_y;
    private TextView mTextValueDeg0_z;
    private TextView mTextValueAngleDeg0;

    private TextView mTextValueDeg180_x;
    private TextView mTextValueDeg180_y;
    private TextView mTextValueDeg180_z;
    private TextView mTextValueAngleDeg180;

    private TextView mTextScopeDeg0_x;
    private TextView mTextScopeDeg0_y;
    private TextView mTextScopeDeg0_z;
    private TextView mTextScopeAngleDeg0;

    private TextView mTextScopeDeg180_x;
    private TextView mTextScopeDeg180_y;
    private TextView mTextScopeDeg180_z;
    private TextView mTextScopeAngleDeg180;

    private TextView mTextDeg0CaliState;
    private TextView mTextDeg180CaliState;

    /**
     * Preformatted strings that the handler puts into the views as they are; after initData they
     * are null, which a TextView shows as empty text.
     */
    private String mStrMaxPosAngle = null;
    private String mStrMaxNegAngle = null;
    private String mStrMaxRotatedAngle = null;

    /**
     * Hall values are truncated toward zero to int before being turned into strings; the angles
     * are formatted with two decimals in Locale.ENGLISH.
     */
    private String mHallValDeg0_x = null;
    private String mHallValDeg0_y = null;
    private String mHallValDeg0_z = null;
    private String mAngleDeg0 = null;

    private String mHallValDeg180_x = null;
    private String mHallValDeg180_y = null;
    private String mHallValDeg180_z = null;
    private String mAngleDeg180 = null;

    /**
     * Set by the handler's range checks and combined into mIsCaliSuccess by the runnable posted at
     * the end of startCalibration.
     */
    private boolean mIsCaliMaxAnglePass = false;
    private boolean mIsCaliDeg0Pass = false;
    private boolean mIsCaliDeg180Pass = false;

    /**
     * Means of four samples each. The handler range-checks whatever values these hold when its
     * message runs, so they must still hold the readings of the end being displayed.
     */
    private double x_axis_avr = 0;
    private double y_axis_avr = 0;
    private double z_axis_avr = 0;
    private double angle_avr = 0;
    private double mMaxPosAngle = 0;
    private double mMaxNegAngle = 0;
    /**
     * Derived in step five from the two limit angles and sent to the motor side.
     */
    private double mUnreachedAngle = 0;

    private double mMaxRotatedAngle = 0;
    /**
     * This class only ever assigns -1 and 1 to these two states; 0 is mapped to a string by the
     * handler but is never set here.
     */
    private int mStateDeg0Cali = -1; // -1: ready ; 0:executing ; 1: finished.
    private int mStateDeg180Cali = -1; // -1: ready ; 0:executing ; 1: finished.

    /**
     * True when the start position lies less than 180 degrees from the negative limit. It decides
     * which slot (0 or 180) gets the first reading, the sign of the 180-degree turn in step six,
     * and whether step nine pops and turns the camera back.
     */
    private boolean mIsStartStateBack = true;

    /**
     * Created in initOnCreate; initWidgets and initData post through it, so initOnCreate must run
     * before either of them.
     */
    private MyHandler myHandler = null;

    private String msg = null;
    /**
     * Scratch results of the four checks, shared by the 0 and 180 degree cases; only the handler
     * reads or writes them.
     */
    private boolean isInScope1 = false;
    private boolean isInScope2 = false;
    private boolean isInScope3 = false;
    private boolean isInScope4 = false;


    @Override
    protected void onPause() {
        super.onPause();
        if (null != myHandler) {
            // Drops queued view updates, the success runnable and any pending MSG_UPDATE_RESULT.
            // The worker thread is not stopped, and anything it posts after this is queued as
            // usual.
            myHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * creates it in initOnCreate; every view change on this screen goes through it.
     */
    protected class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_INIT:
                    // Shows the allowed ranges; index 0, 1 and 2 of each axis scope array feed the
                    // x, y and z views.
                    mTextScopeMaxRotatedAngle.setText(SystemUtil.formatStrWithMB(
                            mRotaryCameraUtil.MAX_ROTARY_ANGLE));
                    mTextScopeDeg0_x.setText(SystemUtil.formatStrWithMB(
                            mRotaryCameraUtil.AXIS_SCOPE_DEG_0[0]));
                    mTextScopeDeg0_y.setText(SystemUtil.formatStrWithMB(
                            mRotaryCameraUtil.AXIS_SCOPE_DEG_0[1]));
                    mTextScopeDeg0_z.setText(SystemUtil.formatStrWithMB(
                            mRotaryCameraUtil.AXIS_SCOPE_DEG_0[2]));
                    mTextScopeAngleDeg0.setText(SystemUtil.formatStrWithMB(
                            mRotaryCameraUtil.ANGLE_SCOPE_DEG_0));

                    mTextScopeDeg180_x.setText(SystemUtil.formatStrWithMB(
                            mRotaryCameraUtil.AXIS_SCOPE_DEG_180[0]));
                    mTextScopeDeg180_y.setText(SystemUtil.formatStrWithMB(
                            mRotaryCameraUtil.AXIS_SCOPE_DEG_180[1]));
                    mTextScopeDeg180_z.setText(SystemUtil.formatStrWithMB(
                            mRotaryCameraUtil.AXIS_SCOPE_DEG_180[2]));
                    mTextScopeAngleDeg180.setText(SystemUtil.formatStrWithMB(
                            mRotaryCameraUtil.ANGLE_SCOPE_DEG_180));
                    break;
                case MSG_UPDATA_STATE:
                    // Maps each state code to its string; a value other than -1, 0 or 1 leaves the
                    // text as it was.
                    if (mStateDeg0Cali == -1) {
                        mTextDeg0CaliState.setText(R.string.deg_0_cali_prepare);
                    } else if (mStateDeg0Cali == 0) {
                        mTextDeg0CaliState.setText(R.string.deg_0_cali_executing);
                    } else if (mStateDeg0Cali == 1) {
                        if (mIsCaliDeg0Pass) {
                            mTextDeg0CaliState.setText(R.string.deg_0_cali_success);
                        } else {
                            mTextDeg0CaliState.setText(R.string.deg_0_cali_failed);
                        }
                    }

                    if (mStateDeg180Cali == -1) {
                        mTextDeg180CaliState.setText(R.string.deg_180_cali_prepare);
                    } else if (mStateDeg180Cali == 0) {
                        mTextDeg180CaliState.setText(R.string.deg_180_cali_executing);
                    } else if (mStateDeg180Cali == 1) {
                        if (mIsCaliDeg180Pass) {
                            mTextDeg180CaliState.setText(R.string.deg_180_cali_success);
                        } else {
                            mTextDeg180CaliState.setText(R.string.deg_180_cali_failed);
                        }
                    }
                    break;
                case MSG_UPDATA_POS_MAX:
                    mTextValPosMaxAngle.setText(mStrMaxPosAngle);
                    // Span between the two limits, computed here from the values the worker stored
                    // before posting; initData also posts this code, so the span is then computed
                    // from two zeros.
                    mMaxRotatedAngle = calRotatedAngle(mMaxNegAngle, mMaxPosAngle, true);
                    mTextValMaxRotatedAngle.setText(
                            String.format("%.2f", mMaxRotatedAngle));
                    if (isInScope(mMaxRotatedAngle, mRotaryCameraUtil.MAX_ROTARY_ANGLE)) {
                        mIsCaliMaxAnglePass = true;
                        // Colors are ARGB: 0xffffffff is opaque white for in range, 0xffff0000
                        // opaque red for out of range.
                        mTextValMaxRotatedAngle.setTextColor(0xffffffff);
                    } else {
                        mIsCaliMaxAnglePass = false;
                        mTextValMaxRotatedAngle.setTextColor(0xffff0000);
                    }
                    LogUtil.d(TAG, "max rotary angle cali is finished: mIsCaliMaxAnglePass = " + mIsCaliMaxAnglePass);
                    break;
                case MSG_UPDATA_NEG_MAX:
                    mTextValNegMaxAngle.setText(mStrMaxNegAngle);
                    break;
                case MSG_UPDATE_DEGO:
                    mTextValueDeg0_x.setText(mHallValDeg0_x);
                    mTextValueDeg0_y.setText(mHallValDeg0_y);
                    mTextValueDeg0_z.setText(mHallValDeg0_z);
                    mTextValueAngleDeg0.setText(mAngleDeg0);

                    // Each average is cast to int, truncating like the displayed string, so the
                    // check uses the same number the user sees (101.75 is checked and shown as
                    // 101); the angle is checked as a double.
                    if (isInScope((int) x_axis_avr, mRotaryCameraUtil.AXIS_SCOPE_DEG_0[0])) {
                        isInScope1 = true;
                        mTextValueDeg0_x.setTextColor(0xffffffff);
                    } else {
                        isInScope1 = false;
                        mTextValueDeg0_x.setTextColor(0xffff0000);
                    }
                    if (isInScope((int) y_axis_avr, mRotaryCameraUtil.AXIS_SCOPE_DEG_0[1])) {
                        isInScope2 = true;
                        mTextValueDeg0_y.setTextColor(0xffffffff);
                    } else {
                        isInScope2 = false;
                        mTextValueDeg0_y.setTextColor(0xffff0000);
                    }
                    if (isInScope((int) z_axis_avr, mRotaryCameraUtil.AXIS_SCOPE_DEG_0[2])) {
                        isInScope3 = true;
                        mTextValueDeg0_z.setTextColor(0xffffffff);
                    } else {
                        isInScope3 = false;
                        mTextValueDeg0_z.setTextColor(0xffff0000);
                    }
                    if (isInScope(angle_avr, mRotaryCameraUtil.ANGLE_SCOPE_DEG_0)) {
                        isInScope4 = true;
                        mTextValueAngleDeg0.setTextColor(0xffffffff);
                    } else {
                        isInScope4 = false;
                        mTextValueAngleDeg0.setTextColor(0xffff0000);
                    }
                    // All four checks must pass; a single value out of range fails the whole 0
                    // degree check.
                    if (isInScope1 && isInScope2 && isInScope3 && isInScope4) {
                        mIsCaliDeg0Pass = true;
                    } else {
                        mIsCaliDeg0Pass = false;
                    }
                    LogUtil.d(TAG, "rotary cali of 0 degrees is finished: mIsCaliDeg0Pass = " + mIsCaliDeg0Pass);
                    break;

                case MSG_UPDATE_DEG180:
                    mTextValueDeg180_x.setText(mHallValDeg180_x);
                    mTextValueDeg180_y.setText(mHallValDeg180_y);
                    mTextValueDeg180_z.setText(mHallValDeg180_z);
                    mTextValueAngleDeg180.setText(mAngleDeg180);

                    // Same checks as the 0 degree case, against AXIS_SCOPE_DEG_180 and
                    // ANGLE_SCOPE_DEG_180.
                    if (isInScope((int) x_axis_avr, mRotaryCameraUtil.AXIS_SCOPE_DEG_180[0])) {
                        isInScope1 = true;
                        mTextValueDeg180_x.setTextColor(0xffffffff);
                    } else {
                        isInScope1 = false;
                        mTextValueDeg180_x.setTextColor(0xffff0000);
                    }
                    if (isInScope((int) y_axis_avr, mRotaryCameraUtil.AXIS_SCOPE_DEG_180[1])) {
                        isInScope2 = true;
                        mTextValueDeg180_y.setTextColor(0xffffffff);
                    } else {
                        isInScope2 = false;
                        mTextValueDeg180_y.setTextColor(0xffff0000);
                    }
                    if (isInScope((int) z_axis_avr, mRotaryCameraUtil.AXIS_SCOPE_DEG_180[2])) {
                        isInScope3 = true;
                        mTextValueDeg180_z.setTextColor(0xffffffff);
                    } else {
                        isInScope3 = false;
                        mTextValueDeg180_z.setTextColor(0xffff0000);
                    }
                    if (isInScope(angle_avr, mRotaryCameraUtil.ANGLE_SCOPE_DEG_180)) {
                        isInScope4 = true;
                        mTextValueAngleDeg180.setTextColor(0xffffffff);
                    } else {
                        isInScope4 = false;
                        mTextValueAngleDeg180.setTextColor(0xffff0000);
                    }

                    // All four checks must pass for the 180 degree check to pass.
                    if (isInScope1 && isInScope2 && isInScope3 && isInScope4) {
                        mIsCaliDeg180Pass = true;
                    } else {
                        mIsCaliDeg180Pass = false;
                    }
                    LogUtil.d(TAG, "rotary cali of 180 degrees is finished: mIsCaliDeg180Pass = " + mIsCaliDeg180Pass);
                    break;

                case MSG_UPDATE_RESULT:
                    // In this class mIsCaliSuccess becomes true only in the runnable posted at the
                    // end of startCalibration, and initData resets it to false, so any early exit
                    // reports failure.
                    if (mIsCaliSuccess) {
                        mBtCali.setText(getResources().getString(R.string.calibration_success));
                    } else {
                        mBtCali.setText(getResources().getString(R.string.calibration_failed));
                        // The property is written only on failure; nothing here writes it on
                        // success.
                        SystemUtil.setSystemProperty("persist.sys.rotary_camera_rotary_cali", "0");
                    }
                    // Re-enables the button disabled in onClick so another run can start.
                    mBtCali.setClickable(true);
                    EngineerTestBase.returnResult(mBaseContext, false, mIsCaliSuccess);
                    LogUtil.d(TAG, "rotary cali is finished: mIsCaliSuccess = " + mIsCaliSuccess);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void initOnCreate() {
        setContentView(R.layout.rotary_camera_rotary_cali);
        myHandler = new MyHandler();
    }

    @Override
    protected void initWidgets() {
        mTextDeg0CaliState = (TextView) findViewById(R.id.id_text_deg0_exec_state);
        mTextDeg180CaliState = (TextView) findViewById(R.id.id_text_deg180_exec_state);
        mBtCali = (Button) findViewById(R.id.id_button_cali);
        mTextValPosMaxAngle = (TextView) findViewById(R.id.id_text_val_pos_max_angle);
        mTextValNegMaxAngle = (TextView) findViewById(R.id.id_text_val_neg_max_angle);

        mTextValMaxRotatedAngle = (TextView) findViewById(R.id.id_text_val_max_rotary_angle);
        mTextScopeMaxRotatedAngle = (TextView) findViewById(R.id.id_text_scope_max_rotary_angle);

        mTextValueDeg0_x = (TextView) findViewById(R.id.id_text_deg0_x_value);
        mTextScopeDeg0_x = (TextView) findViewById(R.id.id_text_deg0_x_scope);

        mTextValueDeg0_y = (TextView) findViewById(R.id.id_text_deg0_y_value);
        mTextScopeDeg0_y = (TextView) findViewById(R.id.id_text_deg0_y_scope);

        mTextValueDeg0_z = (TextView) findViewById(R.id.id_text_deg0_z_value);
        mTextScopeDeg0_z = (TextView) findViewById(R.id.id_text_deg0_z_scope);

        mTextValueAngleDeg0 = (TextView) findViewById(R.id.id_text_deg0_angle_value);
        mTextScopeAngleDeg0 = (TextView) findViewById(R.id.id_text_deg0_angle_scope);

        mTextValueDeg180_x = (TextView) findViewById(R.id.id_text_deg180_x_value);
        mTextScopeDeg180_x = (TextView) findViewById(R.id.id_text_deg180_x_scope);

        mTextValueDeg180_y = (TextView) findViewById(R.id.id_text_deg180_y_value);
        mTextScopeDeg180_y = (TextView) findViewById(R.id.id_text_deg180_y_scope);

        mTextValueDeg180_z = (TextView) findViewById(R.id.id_text_deg180_z_value);
        mTextScopeDeg180_z = (TextView) findViewById(R.id.id_text_deg180_z_scope);

        mTextValueAngleDeg180 = (TextView) findViewById(R.id.id_text_deg180_angle_value);
        mTextScopeAngleDeg180 = (TextView) findViewById(R.id.id_text_deg180_angle_scope);

        // Queued so the scope texts and the ready states appear once the looper processes them,
        // after all views have been looked up.
        myHandler.sendEmptyMessage(MSG_UPDATE_INIT);
        myHandler.sendEmptyMessage(MSG_UPDATA_STATE);

        mBtCali.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays disabled until MSG_UPDATE_RESULT, so a second click cannot start another
                // thread that would share the same fields.
                mBtCali.setClickable(false);
                // startCalibration calls SystemUtil.sleepMs and waits on each step in turn, so it
                // runs on its own thread and touches views only through myHandler.
                new Thread(new Runnable() { //因为sleep降低卡顿
                    @Override
                    public void run() {
                        startCalibration(null);
                    }
                }).start();
            }
        });
    }


    @Override
    protected void startCalibration(String msg) {
        LogUtil.d(TAG, "startCalibration!!");
        // Holds the rotation period read in step three so step ten can restore it.
        int init_period = 0;
        double negRotRange = 0; //向负角度旋转的角度范围

        // Clears values and flags from any earlier run and posts refreshes that empty the views.
        initData();
        LogUtil.d(TAG, "yk_debug step 1 begin!!");
        //第一步：获取霍尔值 角度值的均值
        for (int count = 0; count <= 3; count++) {
            // Four passes with weight 0.25 give the mean: x readings 100, 102, 98, 104 add up to
            // 25 + 25.5 + 24.5 + 26 = 101.0. getCurAxisData must return a decimal integer string,
            // or Integer.valueOf throws NumberFormatException, which nothing here catches.
            x_axis_avr = x_axis_avr + Integer.valueOf(getCurAxisData("x")) * 0.25;
            y_axis_avr = y_axis_avr + Integer.valueOf(getCurAxisData("y")) * 0.25;
            z_axis_avr = z_axis_avr + Integer.valueOf(getCurAxisData("z")) * 0.25;

            angle_avr = angle_avr + getCurAbsoluteAngle() * 0.25;
        }
        LogUtil.d(TAG, "step 1 END!!");


        //第二步：弹出摄像头
        if (!popCameraByTime(mRotaryCameraUtil.mMotorPopTime)) {
            LogUtil.d(TAG, "popCameraByTime error!!");
            // mIsCaliSuccess is still false from initData, so the result shows failure.
            myHandler.sendEmptyMessage(MSG_UPDATE_RESULT);
            return;
        }
        LogUtil.d(TAG, "step 2 END!!");


        //第三步：保存旋转周期，并把旋转周期修改为快速旋转，之后使摄像头向负向最大角旋转
        init_period = getRotaryPeriod();
        setRotateSpeed(150);
        msg = "rotate_to_maximum_angles negatively";
        if (!SystemUtil.sendMsg(msg)) {
            LogUtil.d(TAG, "sendMsg error : msg = " + msg);
            myHandler.sendEmptyMessage(MSG_UPDATE_RESULT);
            return;
        }

        // The angle is read only after sendMsg returns true; Locale.ENGLISH keeps a '.' separator
        // in the string whatever the device locale.
        mMaxNegAngle = getCurAbsoluteAngleAvr();
        mStrMaxNegAngle = String.format(Locale.ENGLISH, "%.2f", mMaxNegAngle);
        myHandler.sendEmptyMessage(MSG_UPDATA_NEG_MAX);
        LogUtil.d(TAG, "(step 3: rotate_to_maximum_angles negatively ) END: mStrMaxNegAngle = " + mStrMaxNegAngle);



        //第四步：判断摄像头在哪个位置，根据不同的位置进行校准
        negRotRange = calRotatedAngle(angle_avr, mMaxNegAngle, false);
        LogUtil.d(TAG, "negRotatedAngle = " + String.format(Locale.ENGLISH, "%.2f", negRotRange));


        // Example: a turn of 90 marks the start as the 0 degree reference and leads to a +180 turn
        // in step six; a turn of 250 marks it as the 180 degree reference and leads to a -180
        // turn.
        if (negRotRange < 180) {
            mIsStartStateBack = true;
            mHallValDeg0_x = String.valueOf((int) x_axis_avr);
            mHallValDeg0_y = String.valueOf((int) y_axis_avr);
            mHallValDeg0_z = String.valueOf((int) z_axis_avr);
            mAngleDeg0 = String.format(Locale.ENGLISH, "%.2f", angle_avr);

            // Posted before the state change so the handler range-checks the values and sets
            // mIsCaliDeg0Pass before the state text reads them.
            myHandler.sendEmptyMessage(MSG_UPDATE_DEGO);
            mStateDeg0Cali = 1;
            myHandler.sendEmptyMessage(MSG_UPDATA_STATE);
            // Command format is the keyword, then x, y, z and the angle, separated by single
            // spaces.
            msg = "set_ratary_camera_cali_data deg0_cali " + mHallValDeg0_x + " " + mHallValDeg0_y + " " + mHallValDeg0_z + " " + mAngleDeg0;
            if (!SystemUtil.sendMsg(msg)) {
                LogUtil.d(TAG, "sendMsg error : msg = " + msg);
                mIsCaliDeg0Pass = false;
                myHandler.sendEmptyMessage(MSG_UPDATE_RESULT);
                return;
            }
        } else {
            mIsStartStateBack = false;
            mHallValDeg180_x = String.valueOf((int) x_axis_avr);
            mHallValDeg180_y = String.valueOf((int) y_axis_avr);
            mHallValDeg180_z = String.valueOf((int) z_axis_avr);
            mAngleDeg180 = String.format(Locale.ENGLISH, "%.2f", angle_avr);

            // Same as the other branch, with the start readings stored in the 180 degree slot.
            myHandler.sendEmptyMessage(MSG_UPDATE_DEG180);
            mStateDeg180Cali = 1;
            myHandler.sendEmptyMessage(MSG_UPDATA_STATE);
            msg = "set_ratary_camera_cali_data deg180_cali " + mHallValDeg180_x + " " + mHallValDeg180_y + " " + mHallValDeg180_z + " " + mAngleDeg180;
            if (!SystemUtil.sendMsg(msg)) {
                LogUtil.d(TAG, "sendMsg error: msg = " + msg);
                mIsCaliDeg180Pass = false;
                myHandler.sendEmptyMessage(MSG_UPDATE_RESULT);
                return;
            }
        }
        LogUtil.d(TAG, "step 4 END!!");


        //第五步：使摄像头向正向最大角旋转，记录其最大正向角(mMaxPosAngle)，并根据mMaxNegAngle和mMaxPosAngle计算不可达位角mUnreachedAngle
        msg = "rotate_to_maximum_angles positively";
        if (!SystemUtil.sendMsg(msg)) {
            LogUtil.d(TAG, "sendMsg error : msg = " + msg);
            myHandler.sendEmptyMessage(MSG_UPDATE_RESULT);
            return;
        }
        // The positive limit is read only after the rotate command succeeds; the string uses the
        // default locale and is only displayed.
        mMaxPosAngle = getCurAbsoluteAngleAvr();
        mStrMaxPosAngle = String.format("%.2f", mMaxPosAngle);
        myHandler.sendEmptyMessage(MSG_UPDATA_POS_MAX);
        LogUtil.d(TAG, "( rotate_to_maximum_angles positively ) finished: positively maximum angle is : " + mStrMaxPosAngle);

        // Both border angles go in one command, negative limit first, in Locale.ENGLISH format.
        msg = "set_ratary_camera_cali_data set_border_angle " + String.format(Locale.ENGLISH, "%.2f", mMaxNegAngle) + " " + String.format(Locale.ENGLISH, "%.2f", mMaxPosAngle);
        if (!SystemUtil.sendMsg(msg)) {
            LogUtil.d(TAG, "sendMsg error: msg = " + msg);
            myHandler.sendEmptyMessage(MSG_UPDATE_RESULT);
            return;
        }


        // Midpoint of the two limits, moved 180 degrees when the limits are 180 or more apart,
        // then shifted by 360 if not positive. Example: limits 10 and 350 give 180, the span of
        // 340 moves it to 0, and 0 becomes 360. Limits 200 and 100 give 150 with a span of 100,
        // which stays 150.
        mUnreachedAngle = 0.5 * mMaxNegAngle + 0.5 * mMaxPosAngle;
        if (Math.abs(mMaxPosAngle - mMaxNegAngle) >= 180) {
            mUnreachedAngle = mUnreachedAngle - 180;
        }
        if (mUnreachedAngle <= 0) {
            mUnreachedAngle = mUnreachedAngle + 360;
        }
        LogUtil.d(TAG, "mUnreachedAngle = " + String.format(Locale.ENGLISH, "%.2f", mUnreachedAngle));
        msg = "set_ratary_camera_cali_data set_unreached_angle " + String.format(Locale.ENGLISH, "%.2f", mUnreachedAngle);
        if (!SystemUtil.sendMsg(msg)) {
            LogUtil.d(TAG, "sendMsg error : msg = " + msg);
            myHandler.sendEmptyMessage(MSG_UPDATE_RESULT);
            return;
        }
        LogUtil.d(TAG, "step 5 END!!");



        //第六步：从当前位置旋转180度。
        int time;
        // The reference angle is parsed back from the string stored in step four, which works
        // because it was formatted with Locale.ENGLISH; a negative return value is treated as
        // failure.
        if (mIsStartStateBack) {
            time = rotateToRelativeAngle(180, Double.valueOf(mAngleDeg0));
        } else {
            time = rotateToRelativeAngle(-180, Double.valueOf(mAngleDeg180));
        }
        if (time < 0) {
            LogUtil.d(TAG, "mIsStartStateBack = " + mIsStartStateBack + "  rotateToFrontCamera/rotateToBackCamera error!!");
            myHandler.sendEmptyMessage(MSG_UPDATE_RESULT);
            return;
        }
        SystemUtil.sleepMs(1000);
        LogUtil.d(TAG, "step 6 END!!");


        //第七步：收回摄像头
        if (!retractCameraByTime(mRotaryCameraUtil.mMotorRetractTime)) {
            LogUtil.d(TAG, "retractCameraByTime error！！");
            myHandler.sendEmptyMessage(MSG_UPDATE_RESULT);
            return;
        }

        //第八步：重新获取霍尔值 角度值的均值
        x_axis_avr = 0;
        y_axis_avr = 0;
        z_axis_avr = 0;
        angle_avr = 0;
        for (int count = 0; count <= 3; count++) {
            x_axis_avr = x_axis_avr + Integer.valueOf(getCurAxisData("x")) * 0.25;
            y_axis_avr = y_axis_avr + Integer.valueOf(getCurAxisData("y")) * 0.25;
            z_axis_avr = z_axis_avr + Integer.valueOf(getCurAxisData("z")) * 0.25;

            angle_avr = angle_avr + getCurAbsoluteAngle() * 0.25;
        }

        // After the 180-degree turn the camera sits at the other reference, so these readings fill
        // the slot that step four left empty.
        if (mIsStartStateBack) { //此分支是当前摄像头的校准信息的角度是大于180°
            mHallValDeg180_x = String.valueOf((int) x_axis_avr);
            mHallValDeg180_y = String.valueOf((int) y_axis_avr);
            mHallValDeg180_z = String.valueOf((int) z_axis_avr);
            mAngleDeg180 = String.format(Locale.ENGLISH, "%.2f", angle_avr);
            mStateDeg180Cali = 1;
            myHandler.sendEmptyMessage(MSG_UPDATA_STATE);
            //先发送校准数据再显示
            msg = "set_ratary_camera_cali_data deg180_cali " + mHallValDeg180_x + " " + mHallValDeg180_y + " " + mHallValDeg180_z + " " + mAngleDeg180;
            if (!SystemUtil.sendMsg(msg)) {
                LogUtil.d(TAG, "sendMsg error: msg = " + msg);
                mIsCaliDeg180Pass = false;
                myHandler.sendEmptyMessage(MSG_UPDATE_RESULT);
                return;
            }
            myHandler.sendEmptyMessage(MSG_UPDATE_DEG180);

        } else { //此分支是当前摄像头的校准信息的角度是小于180
            mHallValDeg0_x = String.valueOf((int) x_axis_avr);
            mHallValDeg0_y = String.valueOf((int) y_axis_avr);
            mHallValDeg0_z = String.valueOf((int) z_axis_avr);
            mAngleDeg0 = String.format(Locale.ENGLISH, "%.2f", angle_avr);
            mStateDeg0Cali = 1;
            myHandler.sendEmptyMessage(MSG_UPDATA_STATE);
            //先发送校准数据再显示
            msg = "set_ratary_camera_cali_data deg0_cali " + mHallValDeg0_x + " " + mHallValDeg0_y + " " + mHallValDeg0_z + " " + mAngleDeg0;
            if (!SystemUtil.sendMsg(msg)) {
                LogUtil.d(TAG, "sendMsg error : msg = " + msg);
                mIsCaliDeg0Pass = false;
                myHandler.sendEmptyMessage(MSG_UPDATE_RESULT);
                return;
            }
            myHandler.sendEmptyMessage(MSG_UPDATE_DEGO);
        }
        LogUtil.d(TAG, "step 7 END!!");
        //第九步：恢复摄像头。
        if (mIsStartStateBack) {
            if (!popCameraByTime(mRotaryCameraUtil.mMotorPopTime)) {
                LogUtil.d(TAG, "restore : popCameraByTime error!!");
                myHandler.sendEmptyMessage(MSG_UPDATE_RESULT);
                return;
            }
            if (rotateToBackCamera() < 0) {
                LogUtil.d(TAG, "restore : rotateToBackCamera error");
                myHandler.sendEmptyMessage(MSG_UPDATE_RESULT);
                return;
            }
            if (!retractCameraByTime(mRotaryCameraUtil.mMotorPopTime)) {
                LogUtil.d(TAG, "restore : retractCameraByTime error");
                myHandler.sendEmptyMessage(MSG_UPDATE_RESULT);
                return;
            }
        }
        // This extra angle reading serves only the log line.
        LogUtil.d(TAG, "step 8 : restore finished: current Angles=" + String.format("%.2f", getCurAbsoluteAngleAvr()));
        //第十步：恢复旋转周期。根据数据判断结果，输出结果信息。
        setRotaryPeriod(init_period);

        // The three pass flags are written only by the handler, when it processes MSG_UPDATE_DEGO,
        // MSG_UPDATE_DEG180 and MSG_UPDATA_POS_MAX. The check is posted to the handler so it runs
        // after those messages and before MSG_UPDATE_RESULT.
        myHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mIsCaliDeg0Pass && mIsCaliDeg180Pass && mIsCaliMaxAnglePass) {
                    mIsCaliSuccess = true;
                } else {
                    mIsCaliSuccess = false;
                }
            }
        });
        LogUtil.d(TAG, "step 9: ALL steps END!!");
        // Queued after the runnable above, so the handler computes mIsCaliSuccess before showing
        // the result.
        myHandler.sendEmptyMessage(MSG_UPDATE_RESULT);
    }


    /**
     * Both are left empty; this screen is driven only by startCalibration and its handler
     * messages.
     */
    @Override
    protected void updateScreen(String results) {
    }

    @Override
    protected void startTest(String results) {
    }

    /**
     * Called on the worker thread at the start of each run. It clears every reading, limit and
     * flag, sets both states to ready and posts one refresh per display code. The views then show
     * empty text, and the handler recomputes the pass flags from the zeroed averages.
     */
    public void initData() {
        mStrMaxPosAngle = null;
        mStrMaxNegAngle = null;
        mStrMaxRotatedAngle = null;

        mHallValDeg0_x = null;
        mHallValDeg0_y = null;
        mHallValDeg0_z = null;
        mAngleDeg0 = null;

        mHallValDeg180_x = null;
        mHallValDeg180_y = null;
        mHallValDeg180_z = null;
        mAngleDeg180 = null;

        mMaxNegAngle = 0;
        mMaxPosAngle = 0;
        mMaxRotatedAngle = 0;

        x_axis_avr = 0;
        y_axis_avr = 0;
        z_axis_avr = 0;
        angle_avr = 0;
        mMaxPosAngle = 0;
        mMaxNegAngle = 0;
        mUnreachedAngle = 0;

        mIsCaliMaxAnglePass = false;
        mIsCaliDeg0Pass = false;
        mIsCaliDeg180Pass = false;

        mIsCaliSuccess = false;

        mStateDeg0Cali = -1;
        mStateDeg180Cali = -1;
        myHandler.sendEmptyMessage(MSG_UPDATA_STATE);

        myHandler.sendEmptyMessage(MSG_UPDATE_DEGO);
        myHandler.sendEmptyMessage(MSG_UPDATE_DEG180);
        myHandler.sendEmptyMessage(MSG_UPDATA_POS_MAX);
        myHandler.sendEmptyMessage(MSG_UPDATA_NEG_MAX);

    }
}
