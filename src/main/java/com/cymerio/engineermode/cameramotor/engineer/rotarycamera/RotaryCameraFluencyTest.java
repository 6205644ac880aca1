/*
 * Runs a motor fluency test for a rotary camera as soon as the screen resumes. onCreate returns a
 * result right away if isAllCalibrated fails. Otherwise onResume starts a worker thread that pops
 * the camera, sends three rotate commands through AppFeature.sendMessage and retracts the camera,
 * taking a getThreeBlockTime reading after the pop and after the retract. The worker then posts
 * MSG_JUDGE_RESULT to a handler made on the main thread, which checks both readings against their
 * scopes, combines every check into mIsTestSuccess, refreshes the screen and returns the result.
 * mIsTestRunning stops a second resume from starting another run until judging ends.
 */
package com.cymerio.engineermode.cameramotor.engineer.rotarycamera;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.EngineerTestBase;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.SystemUtil;

public class RotaryCameraFluencyTest extends RotaryCameraBaseActivity {
    private static final String TAG = RotaryCameraFluencyTest.class.getSimpleName();

    private TextView mTextPopFluency = null;
    private TextView mTextRetractFluency = null;
    private TextView mTextRotaryFluency = null;

    private TextView mTextScopePop= null;
    private TextView mTextScopeRetact = null;

    /**
     * The only message MyHandler handles.
     */
    private static final int MSG_JUDGE_RESULT = 1;

    /**
     * Held as text for display; MyHandler parses them back with Integer.valueOf, so they must hold
     * integer text by the time MSG_JUDGE_RESULT is handled.
     */
    private String mPopFluency = "";
    private String mRetractFluency = "";
    private String mRotaryFluency = "";

    private boolean mIsPopFluPass = false;
    private boolean mIsRetarctFluPass = false;
    private boolean mIsRotaryFluPass = false;
    private boolean mIsMaxNegFluPass = false;
    private boolean mIsMaxPosFluPass = false;
    private boolean mIsRotateBackFluPass = false;
    private MyHandler myHandler = null;
    /**
     * Set in onResume before the worker starts and cleared only at the end of judging, so a resume
     * during a run starts nothing.
     */
    private boolean mIsTestRunning = false;

    private double mCurAngle = 0;
    private double mLastAngle;

    private String msg = "";
    private int rotaryFluResult = 0;

    @Override
    protected void initOnCreate() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rotary_camera_fluency_test);

        // If the check fails, result code 3 is returned at once and the rest of setup is skipped.
        if (!isAllCalibrated()) {
            EngineerTestBase.returnResult(this, true, 3);
            return;
        }

        // Built on the main thread, so the worker's MSG_JUDGE_RESULT is judged and drawn on the UI
        // thread.
        myHandler = new MyHandler();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the first resume of a run starts the worker; MyHandler clears the flag after it
        // returns the result.
        if (mIsTestRunning) {
            return;
        }
        mIsTestRunning = true;
        // The worker writes its readings and flags straight into fields, which the main thread
        // reads only after MSG_JUDGE_RESULT is posted.
        new Thread(new Runnable() {
            @Override
            public void run() {
                startTest(null);
            }
        }).start();
    }

    @Override
    protected void initWidgets() {
        mTextPopFluency = findViewById(R.id.id_text_pop_fluency);
        mTextRetractFluency = findViewById(R.id.id_text_retract_fluency);
        mTextRotaryFluency = findViewById(R.id.id_txt_rotary_fluency_self_check_result);

        mTextScopePop = findViewById(R.id.id_scope_pop);
        mTextScopeRetact = findViewById(R.id.id_scope_retract);

        // Shows the ranges that MyHandler later checks the pop and retract readings against.
        mTextScopePop.setText(SystemUtil.formatStrWithMB(mRotaryCameraUtil.SCOPE_FLUENCY_POP));
        mTextScopeRetact.setText(SystemUtil.formatStrWithMB(mRotaryCameraUtil.SCOPE_FLUENCY_RETRACT));
    }

    @Override
    protected void updateScreen(String msg) {
        //设置弹出的流畅度score
        mTextPopFluency.setText(mPopFluency);
        // Red marks a failed or not yet judged value; initData clears every flag, so all fields
        // show red until judging finishes.
        if (!mIsPopFluPass) {
            mTextPopFluency.setTextColor(Color.RED);
        } else {
            mTextPopFluency.setTextColor(Color.WHITE);
        }
        //设置收回的流畅度score
        mTextRetractFluency.setText(mRetractFluency);
        if (!mIsRetarctFluPass) {
            mTextRetractFluency.setTextColor(Color.RED);
        } else {
            mTextRetractFluency.setTextColor(Color.WHITE);
        }
        //设置转动相机的检测状态
        if (mIsRotaryFluPass) {
            mTextRotaryFluency.setText("Pass");
            mTextRotaryFluency.setTextColor(Color.WHITE);
        } else {
            mTextRotaryFluency.setText("Fail");
            mTextRotaryFluency.setTextColor(Color.RED);
        }
    }

    @Override
    protected void startCalibration(String msg) {

    }

    /**
     * Resets every reading and pass flag before a run and queues a redraw, so values from the
     * previous run are not shown while this one runs; mIsCaliSuccess is left as it was.
     */
    public void initData(){
        mPopFluency = "";
        mRetractFluency = "";
        mRotaryFluency = "";

        mIsPopFluPass = false;
        mIsRetarctFluPass = false;
        mIsRotaryFluPass = false;
        mIsMaxNegFluPass = false;
        mIsMaxPosFluPass = false;
        mIsRotateBackFluPass = false;
        mIsTestSuccess = false;

        msg = "";
        rotaryFluResult = 0;

        mBaseHandler.sendEmptyMessage(MSG_UPDATE_SCREEN);
    }

    @Override
    protected void startTest(String msg) {
        initData();
        //检测弹起流畅度
        popCameraByTime(mRotaryCameraUtil.mMotorPopTime);
        // Taken right after the pop and stored as text, both for display and for the later
        // Integer.valueOf check.
        mPopFluency = String.valueOf(getThreeBlockTime());
        LogUtil.d(TAG, "mPopFluency = " + mPopFluency);

        //检测旋转马达流畅度
        msg = "camera_rotate_fluency_test negatively";
        // The reply is parsed as an integer and only 1 counts as a pass, so "0" or "2" fail; a
        // reply that is not integer text throws NumberFormatException on the worker thread.
        rotaryFluResult = Integer.valueOf(AppFeature.sendMessage(msg));
        if (rotaryFluResult == 1) {
            mIsMaxNegFluPass = true;
        } else {
            LogUtil.d(TAG, "error : msg = " + msg);
            mIsMaxNegFluPass = false;
        }

        msg = "camera_rotate_fluency_test positively";
        rotaryFluResult = Integer.valueOf(AppFeature.sendMessage(msg));
        if (rotaryFluResult == 1) {
            mIsMaxPosFluPass = true;
        } else {
            LogUtil.d(TAG, "error : msg = " + msg);
            mIsMaxPosFluPass = false;
        }

        msg = "camera_rotate_fluency_test max_pos_to_back_camera";
        rotaryFluResult = Integer.valueOf(AppFeature.sendMessage(msg));
        if (rotaryFluResult == 1) {
            mIsRotateBackFluPass = true;
        } else {
            LogUtil.d(TAG, "error : msg = " + msg);
            mIsRotateBackFluPass = false;
        }

        //检测收回流畅度
        retractCameraByTime(mRotaryCameraUtil.mMotorRetractTime);
        // The same reading as after the pop, taken here for the retract.
        mRetractFluency = String.valueOf(getThreeBlockTime());
        LogUtil.d(TAG, "mRetractFluency = " + mRetractFluency);

        // Judging is posted to myHandler so it runs on the main thread once the worker has
        // finished every step.
        myHandler.sendEmptyMessage(MSG_JUDGE_RESULT);
    }

    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_JUDGE_RESULT:
                    //检测旋转马达检测结果
                    if (mIsMaxNegFluPass && mIsMaxPosFluPass && mIsRotateBackFluPass)
                        mIsRotaryFluPass = true;

                    //判定弹出的检测结果
                    if (isInScope(Integer.valueOf(mPopFluency), mRotaryCameraUtil.SCOPE_FLUENCY_POP)) {
                        // These flags only change from false to true here; initData is the only
                        // place that resets them.
                        mIsPopFluPass = true;
                    }

                    //判定收回的检测结果
                    if (isInScope(Integer.valueOf(mRetractFluency), mRotaryCameraUtil.SCOPE_FLUENCY_RETRACT)) {
                        mIsRetarctFluPass = true;
                    }

                    // Every check must pass. For example, if the rotate steps pass and pop is in
                    // scope but retract is out of scope, mIsTestSuccess stays false.
                    if (mIsRotaryFluPass && mIsPopFluPass && mIsRetarctFluPass) {
                        mIsTestSuccess = true;
                    }

                    LogUtil.d(TAG, "mIsRotaryFluPass = " + mIsRotaryFluPass +
                            "mIsPopFluPass = " + mIsPopFluPass + " mIsRetarctFluPass = " + mIsRetarctFluPass);

                    // The redraw is only queued, so returnResult below runs before the judged
                    // values reach the screen.
                    mBaseHandler.sendEmptyMessage(MSG_UPDATE_SCREEN);
                    EngineerTestBase.returnResult(mBaseContext, false, mIsTestSuccess);
                    // Cleared last, so a later resume can start a fresh run.
                    mIsTestRunning = false;
                    break;
            }
        }
    }
}
