/*
 * Runs a repeated stress test of a pop-up rotating camera: checkboxes pick the steps and edit
 * boxes hold the timings, and each cycle pops, rotates, turns back and retracts the camera as
 * chosen. Starting reads and checks the inputs, captures the starting angle and posts the first
 * MSG_NEXT_TIME to MyHandler. The handler starts one cycleRunnable thread per cycle, and that
 * thread sleeps between steps and posts the next MSG_NEXT_TIME when it ends, so cycles run one
 * after another. The handler counts down cycles and rounds, and MSG_FINISH ends the chain and
 * unlocks the controls. Hall sensor readings taken around full pops and retracts are compared to
 * count errors.
 */
package com.cymerio.engineermode.cameramotor.engineer.rotarycamera;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.SystemUtil;

public class RotaryCameraBsp extends RotaryCameraBaseActivity {

    private static final String TAG = RotaryCameraBsp.class.getSimpleName();

    private static final int MSG_NEXT_TIME = 1;
    private static final int MSG_FINISH = 2;
    private static final int MSG_ERROR = 3;
    /**
     * Each checkbox enables one step of a cycle; cycleRunnable reads them while it runs on its own
     * thread, so the start button makes them unclickable until MSG_FINISH.
     */
    private CheckBox mCheckAllPop, mCheckFirstPop, mCheckSecondPop, mCheckRotate,
            mCheckPosRotate, mCheckNegRotate, mCheckAllRetract, mCheckFirstRetract;
    private CheckBoxListener listener;

    private EditText mEditAllPop, mEditFirstPop, mEditSecondPop, mEditIntervalPop, mEditRotate,
            mEditPosRotate, mEditNegRotate,
            mEditIntervalRotate, mEditAllRetract, mEditFirstRetract, mEditIntervalReract,
            mEditTimes, mEditRounds, mEditIntervalRounds;
    private TextView mTextTestedTimes, mTextErrorTimes;
    /**
     * Defaults shown in the edit boxes; the three minimums are all 900 because each initializer
     * reuses the one before it. Pop, retract and interval values are durations passed on or given
     * to sleepMs, while rotate values are speeds that are divided into 360000 or 180000 to get a
     * duration.
     */
    private Integer mFirstPop = 450, mSecondPop = 200, mAllPop = 800, mIntervalPop = 900,
            mRotate = 100, mPosRotate = 100, mNegRotate = 100, mRotateTime = 0,
            mPosRotateTime = 0, mNegRotateTime = 0, mIntervalRotate = 1500,
            mAllRetract = 800, mFirstRetract = 300, mIntervalReract = 900, mTimes = 100,
            mRounds = 100, mIntervalRounds = 60 * 1000, mAllPopMinTime = 900,
            mAllPopMinInterval = mAllPopMinTime, mHalfPopMinInterval = mAllPopMinInterval;
    /**
     * Scratch values for CheckBoxListener: the shortest rotate interval the current speed allows,
     * and the slower of the two half-turn speeds.
     */
    private Integer time_required = 0;
    private int minimum_angle_speed = 0;
    /**
     * Absolute angle read when a test starts; each cycle turns back to it before retracting.
     */
    private double beginAngle = 0;
    private Button mBtStart, mBtStop;
    /**
     * Cycles finished in the current run, shown by updateScreen and reset by initData.
     */
    private int mTestedTimes = 0;
    /**
     * Set by MSG_FINISH; while it is true, MSG_NEXT_TIME is ignored, so a cycle still running when
     * the user stops does not start another.
     */
    private boolean isStop = false;
    private MyHandler myHandler = new MyHandler();
    private Thread testThread;
    /**
     * Count of failed hall checks; initData does not reset it, so it adds up across runs in the
     * same activity.
     */
    private int mErrorTimes = 0;
    /**
     * Incremented on each start and carried in arg1 of every MSG_NEXT_TIME, so the handler can
     * drop messages from an earlier run, such as one posted by a cycle thread that outlived a stop
     * and a restart.
     */
    private int mRunId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isAllCalibrated();
        SystemUtil.setSystemProperty("persist.sys.rotary_camera_rotary_cali", "1");
        SystemUtil.setSystemProperty("persist.sys.camera_pop_cali", "1");
        setContentView(R.layout.rotary_camera_bsp);
        listener = new CheckBoxListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Sets isStop and clears pending and delayed messages, so no further cycle thread is
        // started for this activity.
        myHandler.sendEmptyMessage(MSG_FINISH);
    }

    @Override
    protected void startCalibration(String failReason) {
    }

    @Override
    protected void startTest(String failReason) {
        LogUtil.d(TAG, "startTest() entered");
        try {
            // Parses every edit box; an empty or non-numeric box throws, and the MSG_FINISH below
            // unlocks the controls that the start button locked.
            getDataFromEdit();
        } catch (NumberFormatException e) {
            Toast.makeText(mBaseContext, R.string.data_set_error, Toast.LENGTH_SHORT).show();
            myHandler.sendEmptyMessage(MSG_FINISH);
            return;
        }
        // Starts a new run id before any message of this run is posted.
        initData();

        // Rejects speeds that would make the divisions below fail and full moves shorter than
        // their first part.
        if (mAllPop < mFirstPop || mAllPop < mFirstPop || mAllRetract < mFirstRetract
                || mRotate == 0 || mPosRotate == 0 || mNegRotate == 0) {
            Toast.makeText(mBaseContext, R.string.data_set_error, Toast.LENGTH_SHORT).show();
            myHandler.sendEmptyMessage(MSG_FINISH);
            return;
        }

        // Speeds become durations: a full turn uses 360000 and a half turn 180000, so the default
        // speed 100 gives 3600 and 1800. Integer division drops the remainder, e.g. 360000 / 7
        // gives 51428.
        mRotateTime = (int) (360000 / mRotate);
        mPosRotateTime = (int) (180000 / mPosRotate);
        mNegRotateTime = (int) (180000 / mNegRotate);
        // Read once per run, before any cycle has moved the camera.
        beginAngle = getCurAbsoluteAngle();
        LogUtil.d(TAG, "beginAngle:" + beginAngle);

        // Only full rotation sets its speed here; the half-turn steps set their own speed inside
        // each cycle.
        if (mCheckRotate.isChecked()) {
            setRotateSpeed(mRotate);
        }

        // With zero cycles per round the run ends at once, whatever the round count is.
        if (mTimes != 0) {
            myHandler.obtainMessage(MSG_NEXT_TIME, mRunId, 0).sendToTarget();
        } else {
            myHandler.sendEmptyMessage(MSG_FINISH);
        }
    }

    /**
     * Resets per-run state; mErrorTimes is left as it was.
     */
    private void initData() {

        beginAngle = 0;
        mTestedTimes = 0;
        isStop = false;
        mRunId++;
    }

    @Override
    protected void initOnCreate() {
    }

    @Override
    protected void initWidgets() {

        mCheckAllPop = (CheckBox) findViewById(R.id.id_check_all_pop);
        mCheckFirstPop = (CheckBox) findViewById(R.id.id_check_first_pop);
        mCheckSecondPop = (CheckBox) findViewById(R.id.id_check_second_pop);
        mCheckRotate = (CheckBox) findViewById(R.id.id_check_rotate);
        mCheckPosRotate = (CheckBox) findViewById(R.id.id_check_pos_rotate);
        mCheckNegRotate = (CheckBox) findViewById(R.id.id_check_neg_rotate);
        mCheckAllRetract = (CheckBox) findViewById(R.id.id_check_all_retract);
        mCheckFirstRetract = (CheckBox) findViewById(R.id.id_check_first_retract);

        mCheckAllPop.setOnCheckedChangeListener(listener);
        mCheckFirstPop.setOnCheckedChangeListener(listener);
        mCheckSecondPop.setOnCheckedChangeListener(listener);
        mCheckRotate.setOnCheckedChangeListener(listener);
        mCheckPosRotate.setOnCheckedChangeListener(listener);
        mCheckNegRotate.setOnCheckedChangeListener(listener);
        mCheckAllRetract.setOnCheckedChangeListener(listener);
        mCheckFirstRetract.setOnCheckedChangeListener(listener);

        mEditAllPop = (EditText) findViewById(R.id.id_edit_all_pop);
        mEditFirstPop = (EditText) findViewById(R.id.id_edit_first_pop);
        mEditSecondPop = (EditText) findViewById(R.id.id_edit_second_pop);
        mEditIntervalPop = (EditText) findViewById(R.id.id_edit_interval_pop);
        mEditRotate = (EditText) findViewById(R.id.id_edit_rotate);
        mEditPosRotate = (EditText) findViewById(R.id.id_edit_pos_rotate);
        mEditNegRotate = (EditText) findViewById(R.id.id_edit_neg_rotate);
        mEditIntervalRotate = (EditText) findViewById(R.id.id_edit_interval_rotate);
        mEditAllRetract = (EditText) findViewById(R.id.id_edit_all_retract);
        mEditFirstRetract = (EditText) findViewById(R.id.id_edit_first_retract);
        mEditIntervalReract = (EditText) findViewById(R.id.id_edit_interval_retract);
        mEditTimes = (EditText) findViewById(R.id.id_edit_times_each_round);
        mEditRounds = (EditText) findViewById(R.id.id_edit_number_rounds);
        mEditIntervalRounds = (EditText) findViewById(R.id.id_edit_interval_each_round);

        mTextTestedTimes = (TextView) findViewById(R.id.id_text_tested_times);
        mTextErrorTimes = (TextView) findViewById(R.id.id_text_error_times);
        mBtStart = (Button) findViewById(R.id.id_bt_start);
        mBtStop = (Button) findViewById(R.id.id_bt_stop);

        // Locks the step choice for the run; MSG_FINISH, sent on stop, on bad input or at the end
        // of the run, unlocks it.
        mBtStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCheckAllPop.setClickable(false);
                mCheckFirstPop.setClickable(false);
                mCheckSecondPop.setClickable(false);
                mCheckRotate.setClickable(false);
                mCheckPosRotate.setClickable(false);
                mCheckNegRotate.setClickable(false);
                mCheckAllRetract.setClickable(false);
                mCheckFirstRetract.setClickable(false);
                mBtStart.setClickable(false);
                startTest(null);
            }
        });

        mBtStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myHandler.sendEmptyMessage(MSG_FINISH);
            }
        });

        // Fills the boxes with the field defaults; the test uses the values parsed back from these
        // boxes, not these fields.
        mEditAllPop.setText(mAllPop.toString());
        mEditFirstPop.setText(mFirstPop.toString());
        mEditSecondPop.setText(mSecondPop.toString());
        mEditIntervalPop.setText(mIntervalPop.toString());
        mEditRotate.setText(mRotate.toString());
        mEditPosRotate.setText(mPosRotate.toString());
        mEditNegRotate.setText(mNegRotate.toString());
        mEditIntervalRotate.setText(mIntervalRotate.toString());
        mEditAllRetract.setText(mAllRetract.toString());
        mEditFirstRetract.setText(mFirstRetract.toString());
        mEditIntervalReract.setText(mIntervalReract.toString());
        mEditTimes.setText(mTimes.toString());
        mEditRounds.setText(mRounds.toString());
        mEditIntervalRounds.setText(mIntervalRounds.toString());
    }

    /**
     * Fields are assigned in order, so if one box fails to parse, the boxes before it have already
     * updated their fields and the rest keep their old values.
     */
    public void getDataFromEdit() {
        mAllPop = Integer.valueOf(mEditAllPop.getText().toString());
        mFirstPop = Integer.valueOf(mEditFirstPop.getText().toString());
        mSecondPop = Integer.valueOf(mEditSecondPop.getText().toString());
        mIntervalPop = Integer.valueOf(mEditIntervalPop.getText().toString());

        mRotate = Integer.valueOf(mEditRotate.getText().toString());
        mPosRotate = Integer.valueOf(mEditPosRotate.getText().toString());
        mNegRotate = Integer.valueOf(mEditNegRotate.getText().toString());
        mIntervalRotate = Integer.valueOf(mEditIntervalRotate.getText().toString());

        mAllRetract = Integer.valueOf(mEditAllRetract.getText().toString());
        mFirstRetract = Integer.valueOf(mEditFirstRetract.getText().toString());
        mIntervalReract = Integer.valueOf(mEditIntervalReract.getText().toString());
        mTimes = Integer.valueOf(mEditTimes.getText().toString());
        mRounds = Integer.valueOf(mEditRounds.getText().toString());
        mIntervalRounds = Integer.valueOf(mEditIntervalRounds.getText().toString());
    }

    @Override
    protected void updateScreen(String failReason) {
        mTextTestedTimes.setText(String.valueOf(mTestedTimes));
    }

    /**
     * Raises timings to what a newly checked step needs and writes them back into the edit boxes,
     * because startTest parses the boxes again. It acts only when a box becomes checked;
     * unchecking, including the setChecked(false) calls below, does nothing.
     */
    public class CheckBoxListener implements CheckBox.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                try {
                    getDataFromEdit();
                } catch (NumberFormatException e) {
                    Toast.makeText(mBaseContext, R.string.data_set_error,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                switch (buttonView.getId()) {
                    case R.id.id_check_all_pop:
                        // When the smaller pops also run, the full pop is lengthened so all pops
                        // together reach mAllPopMinTime: with first 450, second 200 and full 100
                        // the sum 750 is under 900, so full becomes 900 - 450 - 200 = 250. The
                        // defaults sum to 1450 and stay.
                        if (mCheckFirstPop.isChecked()) {
                            if (mCheckSecondPop.isChecked()) {
                                if ((mAllPop + mFirstPop + mSecondPop) < mAllPopMinTime) {
                                    mAllPop = mAllPopMinTime - mFirstPop - mSecondPop;
                                }
                            } else {
                                if ((mAllPop + mFirstPop) < mAllPopMinTime) {
                                    mAllPop = mAllPopMinTime - mFirstPop;
                                }
                            }
                        }
                        mEditAllPop.setText(mAllPop.toString());
                        // A full pop needs a pop interval of at least mAllPopMinInterval, 900.
                        if (mIntervalPop < mAllPopMinInterval) {
                            mIntervalPop = mAllPopMinInterval;
                            mEditIntervalPop.setText(mIntervalPop.toString());
                        }
                        break;
                    case R.id.id_check_first_pop:
                        // mHalfPopMinInterval is also 900, so either partial pop raises the
                        // interval to the same floor.
                        if (mIntervalPop < mHalfPopMinInterval) {
                            mIntervalPop = mHalfPopMinInterval;
                            mEditIntervalPop.setText(mIntervalPop.toString());
                        }
                        break;
                    case R.id.id_check_second_pop:
                        if (mIntervalPop < mHalfPopMinInterval) {
                            mIntervalPop = mHalfPopMinInterval;
                            mEditIntervalPop.setText(mIntervalPop.toString());
                        }
                        break;
                    case R.id.id_check_rotate:
                        LogUtil.d(TAG, "id_check_rotate");
                        // Full rotation and the half-turn pair exclude each other; these calls
                        // re-enter the listener, which ignores unchecking.
                        mCheckPosRotate.setChecked(false);
                        mCheckNegRotate.setChecked(false);
                        if (mRotate == 0) {
                            break;
                        }
                        // The interval must cover a full turn: speed 100 needs 3600, so the
                        // default interval 1500 is raised to 3600.
                        time_required = 360000 / mRotate;
                        if (mIntervalRotate < time_required) {
                            mIntervalRotate = time_required;
                            mEditIntervalRotate.setText(time_required.toString());
                        }
                        break;
                    case R.id.id_check_pos_rotate:
                        mCheckRotate.setChecked(false);
                        // The two half-turns are always checked together; setChecked(true) on the
                        // partner re-enters this listener for that box, which runs the same
                        // interval check again.
                        mCheckNegRotate.setChecked(true);
                        // The slower speed sets the floor: with 100 and 50 it is 180000 / 50 =
                        // 3600.
                        minimum_angle_speed = mPosRotate < mNegRotate ? mPosRotate : mNegRotate;
                        if (minimum_angle_speed == 0) {
                            break;
                        }
                        time_required = 180000 / minimum_angle_speed;
                        if (mIntervalRotate < time_required) {
                            mIntervalRotate = time_required;
                            mEditIntervalRotate.setText(time_required.toString());
                        }
                        break;
                    case R.id.id_check_neg_rotate:
                        mCheckRotate.setChecked(false);
                        mCheckPosRotate.setChecked(true);
                        minimum_angle_speed = mPosRotate < mNegRotate ? mPosRotate : mNegRotate;
                        if (minimum_angle_speed == 0) {
                            break;
                        }
                        time_required = 180000 / minimum_angle_speed;
                        if (mIntervalRotate < time_required) {
                            mIntervalRotate = time_required;
                            mEditIntervalRotate.setText(time_required.toString());
                        }
                        break;
                    case R.id.id_check_all_retract:
                        // As with the full pop, first and full retract together must reach
                        // mAllPopMinTime: first 300 and full 500 sum to 800, so full becomes 600;
                        // the defaults 300 and 800 stay.
                        if (mCheckFirstRetract.isChecked()) {
                            if ((mAllRetract + mFirstRetract) < mAllPopMinTime) {
                                mAllRetract = mAllPopMinTime - mFirstRetract;
                            }
                        }
                        mEditAllRetract.setText(mAllRetract.toString());
                        if (mIntervalReract < mAllPopMinInterval) {
                            mIntervalReract = mAllPopMinInterval;
                            mEditIntervalReract.setText(mIntervalReract.toString());
                        }
                        break;
                    case R.id.id_check_first_retract:
                        // A partial retract uses the same 900 floor as a partial pop.
                        if (mIntervalReract < mHalfPopMinInterval) {
                            mIntervalReract = mHalfPopMinInterval;
                            mEditIntervalReract.setText(mIntervalReract.toString());
                        }
                        break;
                }
            }
        }
    }

    /**
     * Reads both hall sensors in the popped state and keeps up minus down plus 500 in data1; when
     * comparing, the same value from the retracted readings goes in data2. A difference under 10
     * means the readings barely changed between states and counts one error: up 300 and down 100
     * give 700, retracted 295 and 100 give 695, and 5 counts. A null reading skips the check.
     */
    private void judgePopError(boolean isCheckAllItems) {
        LogUtil.d(TAG, "judgePopError: flag=" + isCheckAllItems);
        mStrHallUpPop = readHallDataFormat("/sys/class/vivo_hall/up_hall/single_data");
        mStrHallDownPop = readHallDataFormat("/sys/class/vivo_hall/down_hall/single_data");
        if (mStrHallUpPop != null && mStrHallDownPop != null) {
            data1 = Integer.valueOf(mStrHallUpPop).intValue()
                    - Integer.valueOf(mStrHallDownPop).intValue() + 500;
            LogUtil.d(TAG, "judgePopError: data1=" + data1);
            if (isCheckAllItems && mStrHallUpRetract != null && mStrHallDownRetract != null) {
                data2 = Integer.valueOf(mStrHallUpRetract).intValue()
                        - Integer.valueOf(mStrHallDownRetract).intValue() + 500;
                LogUtil.d(TAG, "judgePopError: data2=" + data2);
                if (Math.abs(data1 - data2) < 10) {
                    myHandler.sendEmptyMessage(MSG_ERROR);
                }
            }
        }
    }

    /**
     * Popped-state readings, kept as the reference for judgeRetractError; data1 is scratch shared
     * by both checks.
     */
    private String mStrHallUpPop, mStrHallDownPop;
    private int data1;

    /**
     * Mirror of judgePopError: called with false before a full pop to record the retracted
     * reference, and with true after a full retract to compare against the popped readings.
     */
    private void judgeRetractError(boolean isCheckAllItems) {
        LogUtil.d(TAG, "judgeRetractError: flag=" + isCheckAllItems);
        mStrHallUpRetract = readHallDataFormat("/sys/class/vivo_hall/up_hall/single_data");
        mStrHallDownRetract =
                readHallDataFormat("/sys/class/vivo_hall/down_hall/single_data");
        if (mStrHallUpRetract != null && mStrHallDownRetract != null) {
            data1 = Integer.valueOf(mStrHallUpRetract).intValue()
                    - Integer.valueOf(mStrHallDownRetract).intValue() + 500;
            LogUtil.d(TAG, "judgeRetractError: data1=" + data1);
            if (isCheckAllItems && mStrHallUpPop != null && mStrHallDownPop != null) {
                data2 = Integer.valueOf(mStrHallUpPop).intValue()
                        - Integer.valueOf(mStrHallDownPop).intValue() + 500;
                LogUtil.d(TAG, "judgeRetractError: data2=" + data2);
                if (Math.abs(data1 - data2) < 10) {
                    myHandler.sendEmptyMessage(MSG_ERROR);
                }
            }
        }
    }

    /**
     * Retracted-state readings kept for judgePopError, which compares only while both are
     * non-null.
     */
    private String mStrHallUpRetract, mStrHallDownRetract;
    private int data2;

    /**
     * Created with the activity on the main thread, so it may touch views; all counting of cycles
     * and rounds happens here while motion runs on worker threads.
     */
    private class MyHandler extends Handler {

        @Override
        public void handleMessage(final Message msg) {
            LogUtil.d(TAG, "mRounds=" + String.valueOf(mRounds) + "  mTimes=" + String.valueOf(
                    mTimes) + "  mTestedTimes=" + mTestedTimes);
            switch (msg.what) {
                case MSG_NEXT_TIME:
                    // Together these checks drop a message from a stopped or superseded run.
                    if (!isStop && msg.arg1 == mRunId) {
                        if (mTimes >= 1) {
                            mTimes--;
                            // The cycle gets its own thread because it sleeps between steps; it
                            // posts the next MSG_NEXT_TIME itself when done, so one cycle per run
                            // is in flight at a time.
                            Thread testThread = new Thread(new cycleRunnable());
                            testThread.start();

                        } else if (mTimes == 0) {
                            // When mRounds and mTimes both reach 0, MSG_FINISH ends the chain.
                            // With defaults this runs 100 + 100 * 100 cycles.
                            if (mRounds >= 1) {
                                // The wait between rounds is a delay on the queued next cycle, so
                                // the handler's thread is not blocked.
                                mRounds--;
                                // The new round refills the cycle count from the edit box, since
                                // mTimes was counted down to zero.
                                mTimes = Integer.valueOf(mEditTimes.getText().toString());
                                myHandler.sendMessageDelayed(
                                        myHandler.obtainMessage(MSG_NEXT_TIME, mRunId, 0),
                                        mIntervalRounds);
                            } else {
                                myHandler.sendEmptyMessage(MSG_FINISH);
                            }
                        } else {
                            // A negative cycle count ends the run.
                            myHandler.sendEmptyMessage(MSG_FINISH);
                        }
                    }
                    break;
                case MSG_FINISH:
                    isStop = true;
                    mBtStart.setClickable(true);
                    mCheckAllPop.setClickable(true);
                    mCheckFirstPop.setClickable(true);
                    mCheckSecondPop.setClickable(true);
                    mCheckRotate.setClickable(true);
                    mCheckPosRotate.setClickable(true);
                    mCheckNegRotate.setClickable(true);
                    mCheckAllRetract.setClickable(true);
                    mCheckFirstRetract.setClickable(true);
                    if (myHandler != null) {
                        // Drops queued and delayed messages, such as a pending round start; a
                        // cycle thread already running still finishes its steps, and its closing
                        // MSG_NEXT_TIME is ignored because isStop is set.
                        myHandler.removeCallbacksAndMessages(null);
                    }
                    break;
                case MSG_ERROR:
                    mErrorTimes++;
                    LogUtil.d(TAG, "mErrorTimes = " + mErrorTimes);
                    mTextErrorTimes.setText(String.valueOf(mErrorTimes));
                    break;
            }
        }
    }


    /**
     * One test cycle on a worker thread, in the order first pop, second pop, full pop, rotation,
     * return to the start angle, first retract and full retract, each followed by its interval
     * sleep.
     */
    public class cycleRunnable implements Runnable {

        /**
         * Field initializers run when the handler constructs the runnable, so this holds the run
         * id current at that moment, and the closing message is tagged with it.
         */
        private final int mRunIdAtStart = mRunId;

        @Override
        public void run() {

            synchronized (this) {
                if (mCheckFirstPop.isChecked()) {
                    LogUtil.d(TAG, "mFirstPop=" + String.valueOf(mFirstPop));
                    popCameraByTime(mFirstPop);
                    SystemUtil.sleepMs(mIntervalPop);
                }

                if (mCheckSecondPop.isChecked()) {
                    LogUtil.d(TAG, "mSecondPop=" + String.valueOf(mSecondPop));
                    popCameraByTime(mSecondPop);
                    SystemUtil.sleepMs(mIntervalPop);
                }

                // The hall checks bracket the full pop: the retracted state is read first, and the
                // popped state is compared with it after the interval.
                if (mCheckAllPop.isChecked()) {
                    LogUtil.d(TAG, "mAllPop=" + String.valueOf(mAllPop));
                    judgeRetractError(false);
                    popCameraByTime(mAllPop);
                    SystemUtil.sleepMs(mIntervalPop);
                    judgePopError(true);
                }

                // Full rotation turns positive then negative for mRotateTime each, at the speed
                // set in startTest.
                if (mCheckRotate.isChecked()) {
                    LogUtil.d(TAG, "mRotateTime=" + String.valueOf(mRotateTime));
                    rotateCameraPosByTime(mRotateTime);
                    SystemUtil.sleepMs(mIntervalRotate);
                    rotateCameraNegByTime(mRotateTime);
                    SystemUtil.sleepMs(mIntervalRotate);

                } else {
                    // Half turns set their own speed each cycle and wait 200 before moving.
                    if (mCheckPosRotate.isChecked()) {
                        LogUtil.d(TAG, "rotateToFrontCamera");
                        setRotateSpeed(mPosRotate);
                        SystemUtil.sleepMs(200);
                        rotateToFrontCamera();
                        SystemUtil.sleepMs(mIntervalRotate);
                    }
                    if (mCheckNegRotate.isChecked()) {
                        LogUtil.d(TAG, "rotateToBackCamera");
                        setRotateSpeed(mNegRotate);
                        SystemUtil.sleepMs(200);
                        rotateToBackCamera();
                        SystemUtil.sleepMs(mIntervalRotate);
                    }
                }

                // Before a retract the camera turns back to beginAngle; this exact double
                // comparison skips that only when the angle read equals it exactly.
                if ((mCheckFirstRetract.isChecked() || mCheckAllRetract.isChecked())
                        && getCurAbsoluteAngle() != beginAngle) {
                    LogUtil.d(TAG,
                            "rotate to beginAngle=" + String.format("%.2f", beginAngle));
                    rotateByAbsoluteAngle(beginAngle);
                    SystemUtil.sleepMs(mIntervalReract);
                }
                if (mCheckFirstRetract.isChecked()) {
                    LogUtil.d(TAG, "mFirstRetract=" + String.valueOf(mFirstRetract));
                    retractCameraByTime(mFirstRetract);
                    SystemUtil.sleepMs(mIntervalReract);
                }
                if (mCheckAllRetract.isChecked()) {
                    LogUtil.d(TAG, "mAllRetract=" + String.valueOf(mAllRetract));
                    // The popped reference is refreshed just before the retract, and
                    // judgeRetractError(true) compares against it once the retract interval has
                    // passed.
                    judgePopError(false);
                    retractCameraByTime(mAllRetract);
                    SystemUtil.sleepMs(mIntervalReract);
                    judgeRetractError(true);
                }
                // Queues the next cycle before counting this one, tagged with the run id this
                // cycle started under.
                myHandler.obtainMessage(MSG_NEXT_TIME, mRunIdAtStart, 0).sendToTarget();
                mTestedTimes++;
                mBaseHandler.sendEmptyMessage(-1);
            }
        }
    }
}
