/*
 * Runs a two-phase hall-sensor calibration for a motorised pop-up camera. A button tap starts a
 * worker thread that extends the camera, reads the top and bottom hall values and saves them with
 * a command string, then retracts the camera and repeats. The worker never touches views: it
 * stores readings in shared fields and posts message codes to a handler, which shows the values,
 * checks each one against configured ranges and records pass flags. The handler processes the
 * worker's messages in the order they were sent, so each range check runs before the state and
 * result updates queued after it. A final result is reported when both phases finish or when any
 * motor move or save fails.
 */
package com.cymerio.engineermode.cameramotor.engineer.rotarycamera;

import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cymerio.engineermode.EngineerTestBase;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.SystemUtil;

public class RotaryCameraPopCali extends RotaryCameraBaseActivity {

    private static final String TAG = RotaryCameraPopCali.class.getSimpleName();

    private Button mBtCali;
    private TextView mTextStatePop;
    private TextView mTextStateRetract;
    private TextView mTextScopePopTop;
    private TextView mTextScopePopDown;
    private TextView mTextScopeRetractTop;
    private TextView mTextScopeRetractDown;
    private TextView mTextValPopTop;
    private TextView mTextValPopDown;
    private TextView mTextValRetractTop;
    private TextView mTextValRetractDown;
    /**
     * Latest top and bottom hall readings as strings. The same two fields carry the extended
     * readings and then the retracted ones; the worker thread writes them and the handler reads
     * them when it processes a value message.
     */
    private String mValTop = null;
    private String mValDown = null;
    /**
     * Phase states drive the status text: -1 means prepare, 0 means executing and 1 means
     * finished. A finished phase shows success or failure from its matching pass flag.
     */
    private int popCaliState = -1;
    private int retractCaliState = -1;

    private static final int MSG_UPDATE_INIT = 0;
    private static final int MSG_UPDATE_POP_VALUE = 2;
    private static final int MSG_UPDATE_RETRACT_VALUE = 3;
    private static final int MSG_UPDATE_CALI_RESULT = 4;
    private static final int MSG_UPDATE_CALI_STATE = 5;

    /**
     * Set by the handler's range checks and cleared by the worker when a save fails.
     * MSG_UPDATE_CALI_RESULT combines them only when its arg1 is 1.
     */
    boolean mIsPopCaliPass = false;
    boolean mIsRetractCaliPass = false;

    private MyHandler myHandler = null;
    /**
     * Scratch results for the top and bottom range checks, shared by the extended and retracted
     * cases. Each case assigns both before combining them, so nothing carries over between phases.
     */
    private boolean isInScope1 = false;
    private boolean isInScope3 = false;

    @Override
    protected void onPause() {
        super.onPause();
        // Drops every update still queued when the activity pauses. The worker thread is not
        // stopped and can still post messages afterwards.
        if (myHandler != null) {
            myHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void initOnCreate() {
        setContentView(R.layout.rotary_camera_pop_cali);

        // The no-argument Handler binds to the looper of the calling thread, so every view update
        // in handleMessage runs there rather than on the calibration worker.
        myHandler = new MyHandler();
    }

    @Override
    protected void initWidgets() {
        mTextStatePop = (TextView) findViewById(R.id.id_text_pop_exec_state);
        mTextStateRetract = (TextView) findViewById(R.id.id_text_retract_exec_state);
        mTextValPopTop = (TextView) findViewById(R.id.id_text_top_value_pop);
        mTextValPopDown = (TextView) findViewById(R.id.id_text_down_value_pop);
        mTextScopePopTop = (TextView) findViewById(R.id.id_text_pop_top_scope);
        mTextScopePopDown = (TextView) findViewById(R.id.id_text_down_pop_scope);
        mTextValRetractTop = (TextView) findViewById(R.id.id_text_top_value_retract);
        mTextValRetractDown = (TextView) findViewById(R.id.id_text_down_value_retract);
        mTextScopeRetractTop = (TextView) findViewById(R.id.id_text_top_retract_scope);
        mTextScopeRetractDown = (TextView) findViewById(R.id.id_text_down_retract_scope);
        mBtCali = (Button) findViewById(R.id.id_button_cali);

        // Fills the range labels and the initial prepare status before any calibration starts.
        myHandler.sendEmptyMessage(MSG_UPDATE_INIT);

        myHandler.sendEmptyMessage(MSG_UPDATE_CALI_STATE);
        mBtCali.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // 启动校准
                mBtCali.setClickable(false);
                // Motor moves and file reads run on a new thread rather than on the thread that
                // handles clicks.
                new Thread(new Runnable() {
                    public void run() {
                        startCalibration(null);
                    }
                }).start();
            }
        });
    }

    @Override
    protected void startCalibration(String hardwarePath) {
        // Resets all flags and queues messages that blank the values and show the prepare texts.
        // mIsCaliSuccess therefore stays false unless the final result message recomputes it.
        initData();

        // 伸出校准
        popCaliState = 0;
        myHandler.sendEmptyMessage(MSG_UPDATE_CALI_STATE);

        // If extension fails, the result message is sent with arg1 left at 0. The handler then
        // keeps the false mIsCaliSuccess set by initData and reports failure.
        if (!popCameraByTime(mRotaryCameraUtil.mMotorPopTime)) {
            LogUtil.d(TAG, "popCameraByTime error!!");
            myHandler.sendEmptyMessage(MSG_UPDATE_CALI_RESULT);
            return;
        }

        // 读取霍尔值
        getThreeBlockTime();
        // Reads the up and down hall sensor values from sysfs as strings; the handler later parses
        // them as integers.
        mValTop = readHallDataFormat("/sys/class/vivo_hall/up_hall/single_data");
        mValDown = readHallDataFormat("/sys/class/vivo_hall/down_hall/single_data");

        // The handler shows these values and computes mIsPopCaliPass from the SCOPE_POP ranges.
        myHandler.sendEmptyMessage(MSG_UPDATE_POP_VALUE);

        // For example, readings "120" and "340" give "set_ratary_camera_cali_data pop_cali_data
        // 120 340".
        final String msg = "set_ratary_camera_cali_data pop_cali_data " +
                mValTop + " " + mValDown;
        // A failed send ends the run as a failure before the retract phase begins.
        if (!SystemUtil.sendMsg(msg)) {
            LogUtil.d(TAG, "pop cali data : save nv error : msg = " + msg);
            mIsPopCaliPass = false;
            myHandler.sendEmptyMessage(MSG_UPDATE_CALI_RESULT);
            return;
        }

        // Marks the phase finished. The state message shows success or failure from
        // mIsPopCaliPass, which the value message queued earlier has already set.
        popCaliState = 1;
        myHandler.sendEmptyMessage(MSG_UPDATE_CALI_STATE);

        // 收回校准
        retractCaliState = 0;
        myHandler.sendEmptyMessage(MSG_UPDATE_CALI_STATE);

        // Retraction reuses the pop duration. A failure ends the run with the same result message,
        // with arg1 left at 0.
        if (!retractCameraByTime(mRotaryCameraUtil.mMotorPopTime)) {
            LogUtil.d(TAG, "retractCameraByTime error!!");
            myHandler.sendEmptyMessage(MSG_UPDATE_CALI_RESULT);
            return;
        }

        getThreeBlockTime();

        // 读取霍尔值
        mValTop = readHallDataFormat("/sys/class/vivo_hall/up_hall/single_data");
        mValDown = readHallDataFormat("/sys/class/vivo_hall/down_hall/single_data");

        myHandler.sendEmptyMessage(MSG_UPDATE_RETRACT_VALUE);

        // Uses the same format with retract_cali_data, for example "set_ratary_camera_cali_data
        // retract_cali_data 120 340".
        final String msg2 = "set_ratary_camera_cali_data retract_cali_data " +
                mValTop + " " + mValDown;
        if (!SystemUtil.sendMsg(msg2)) {
            LogUtil.d(TAG, "retract cali data : save nv error : msg = " + msg2);
            mIsRetractCaliPass = false;
            myHandler.sendEmptyMessage(MSG_UPDATE_CALI_RESULT);
            return;
        }

        retractCaliState = 1;
        myHandler.sendEmptyMessage(MSG_UPDATE_CALI_STATE);

        // Both flags are written only by the handler's range checks, so the handler decides the
        // overall result after the value messages queued ahead of this one.
        myHandler.obtainMessage(MSG_UPDATE_CALI_RESULT, 1, 0).sendToTarget();
    }

    @Override
    protected void startTest(String hardwarePath) {
    }

    @Override
    protected void updateScreen(String msg) {
    }

    /**
     * Called from the worker thread at the start of each run; it clears state directly and queues
     * four UI refreshes. With both values null, the value cases only blank the labels and skip the
     * range checks, which leaves both pass flags false.
     */
    public void initData() {
        mIsPopCaliPass = false;
        mIsRetractCaliPass = false;
        mIsCaliSuccess = false;
        mValTop = null;
        mValDown = null;
        popCaliState = -1;
        retractCaliState = -1;
        myHandler.sendEmptyMessage(MSG_UPDATE_INIT);
        myHandler.sendEmptyMessage(MSG_UPDATE_POP_VALUE);
        myHandler.sendEmptyMessage(MSG_UPDATE_RETRACT_VALUE);
        myHandler.sendEmptyMessage(MSG_UPDATE_CALI_STATE);
    }

    /**
     * Runs every view update and every range check on the handler's looper thread, reading the
     * fields the worker writes before it posts each message.
     */
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_INIT:
                    // Index 0 of each scope array holds the top sensor range and index 1 the
                    // bottom one, formatted for display by formatStrWithMB.
                    mTextScopePopTop.setText(SystemUtil.formatStrWithMB(mRotaryCameraUtil.SCOPE_POP[0]));
                    mTextScopePopDown.setText(SystemUtil.formatStrWithMB(mRotaryCameraUtil.SCOPE_POP[1]));
                    mTextScopeRetractTop.setText(SystemUtil.formatStrWithMB(mRotaryCameraUtil.SCOPE_RETRACT[0]));
                    mTextScopeRetractDown.setText(SystemUtil.formatStrWithMB(mRotaryCameraUtil.SCOPE_RETRACT[1]));
                    break;
                case MSG_UPDATE_POP_VALUE:
                    mTextValPopTop.setText(mValTop);
                    mTextValPopDown.setText(mValDown);
                    // Skips parsing after initData has cleared both values. Otherwise
                    // Integer.valueOf parses each decimal reading before isInScope compares it
                    // with its range.
                    if (null != mValTop || null != mValDown) {
                        if (isInScope(Integer.valueOf(mValTop), mRotaryCameraUtil.SCOPE_POP[0])) {
                            isInScope1 = true;
                            mTextValPopTop.setTextColor(Color.WHITE);
                        } else {
                            isInScope1 = false;
                            mTextValPopTop.setTextColor(Color.RED);
                        }
                        if (isInScope(Integer.valueOf(mValDown), mRotaryCameraUtil.SCOPE_POP[1])) {
                            isInScope3 = true;
                            mTextValPopDown.setTextColor(Color.WHITE);
                        } else {
                            isInScope3 = false;
                            mTextValPopDown.setTextColor(Color.RED);
                        }
                        LogUtil.d(TAG, " handle MSG_UPDATE_POP_VALUE:  " + isInScope1 + isInScope3);
                        // Both sensors must be in range: a top reading in range with a bottom
                        // reading out of range leaves mIsPopCaliPass false.
                        if (!isInScope1 || !isInScope3) {
                            mIsPopCaliPass = false;
                        } else {
                            mIsPopCaliPass = true;
                        }
                        LogUtil.d(TAG, "mIsPopCaliPass = " + mIsPopCaliPass);
                    }
                    break;
                case MSG_UPDATE_RETRACT_VALUE:
                    mTextValRetractTop.setText(mValTop);
                    mTextValRetractDown.setText(mValDown);
                    // Same check as the extended case, using the SCOPE_RETRACT ranges and setting
                    // mIsRetractCaliPass.
                    if (null != mValTop || null != mValDown) {
                        if (isInScope(Integer.valueOf(mValTop), mRotaryCameraUtil.SCOPE_RETRACT[0])) {
                            isInScope1 = true;
                            mTextValRetractTop.setTextColor(Color.WHITE);
                        } else {
                            isInScope1 = false;
                            mTextValRetractTop.setTextColor(Color.RED);
                        }
                        if (isInScope(Integer.valueOf(mValDown), mRotaryCameraUtil.SCOPE_RETRACT[1])) {
                            isInScope3 = true;
                            mTextValRetractDown.setTextColor(Color.WHITE);
                        } else {
                            isInScope3 = false;
                            mTextValRetractDown.setTextColor(Color.RED);
                        }
                        LogUtil.d(TAG, " handle MSG_UPDATE_RETRACT_VALUE:  " + isInScope1 + isInScope3);
                        if (!isInScope1 || !isInScope3) {
                            mIsRetractCaliPass = false;
                        } else {
                            mIsRetractCaliPass = true;
                        }
                        LogUtil.d(TAG, "mIsRetractCaliPass = " + mIsRetractCaliPass);
                    }
                    break;
                case MSG_UPDATE_CALI_RESULT:
                    // arg1 is 1 only on the message sent after both phases finish. Early-failure
                    // messages carry 0 and keep the false mIsCaliSuccess from initData.
                    if (msg.arg1 == 1) {
                        // Calibration succeeds only if both the pop and retract readings are in
                        // range.
                        if (mIsPopCaliPass && mIsRetractCaliPass) {
                            mIsCaliSuccess = true;
                        } else {
                            mIsCaliSuccess = false;
                        }
                    }
                    if (mIsCaliSuccess) {
                        mBtCali.setText(getResources().getString(R.string.calibration_success));
                    } else {
                        mBtCali.setText(getResources().getString(R.string.calibration_failed));
                        // On failure the persistent property camera_pop_cali is set to "0";
                        // success leaves the property unchanged.
                        SystemUtil.setSystemProperty("persist.sys.camera_pop_cali", "0");
                    }
                    mBtCali.setClickable(true);

                    // Passes the final outcome, with mBaseContext, to
                    // EngineerTestBase.returnResult once per run, whether the run finished or
                    // stopped early.
                    EngineerTestBase.returnResult(mBaseContext, false, mIsCaliSuccess);
                    LogUtil.d(TAG, "pop and retract cali is finished: mIsCaliSuccess = " + mIsCaliSuccess);
                    break;

                case MSG_UPDATE_CALI_STATE:
                    // Each phase maps -1, 0 and 1 to the prepare, executing and finished texts;
                    // any other value leaves the text unchanged.
                    if (popCaliState == -1) {
                        mTextStatePop.setText(R.string.pop_cali_prepare);
                    } else if (popCaliState == 0) {
                        mTextStatePop.setText(R.string.pop_cali_executing);
                    } else if (popCaliState == 1) {
                        if (mIsPopCaliPass) {
                            mTextStatePop.setText(R.string.pop_cali_success);
                        } else {
                            mTextStatePop.setText(R.string.pop_cali_failed);
                        }
                    }
                    if (retractCaliState == -1) {
                        mTextStateRetract.setText(R.string.retract_cali_prepare);
                    } else if (retractCaliState == 0) {
                        mTextStateRetract.setText(R.string.retract_cali_executing);
                    } else if (retractCaliState == 1) {
                        if (mIsRetractCaliPass) {
                            mTextStateRetract.setText(R.string.retract_cali_success);
                        } else {
                            mTextStateRetract.setText(R.string.retract_cali_failed);
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    }
}
