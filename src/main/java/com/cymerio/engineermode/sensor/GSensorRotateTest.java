/*
 * Runs a guided accelerometer rotation test in which the user rotates the phone about the X, then
 * Y, then Z axis, and each axis button is enabled only after the previous axis passes. Each
 * reading is converted to milli-g. An axis test first needs 10 throttled samples that all look
 * flat. It then has 10 seconds for that axis's reading to pass through five expected intervals in
 * order. Sensor callbacks and a Timer thread only post message codes to MyHandler, which updates
 * the UI, moves the sequence on or fails it, and ends the activity through
 * EngineerTestBase.returnResult.
 */
package com.cymerio.engineermode.sensor;

import android.app.Activity;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.cymerio.engineermode.EngineerTestBase;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GSensorRotateTest extends Activity
        implements SensorEventListener {
    private final String TAG = "GSensorRotateTest";
    /**
     * Taken only inside onSensorChanged, around the sample copy and the flat and rotation state
     * checks.
     */
    private final Object LOCK = new Object();

    private SensorManager mSensorManager = null;
    /**
     * Nanosecond timestamp of the last accepted event, used to throttle samples during the flat
     * check.
     */
    private long mTimestamp = 0;
    /**
     * Raw accelerometer values in m/s²; entries an event does not supply keep the previous
     * sample's values.
     */
    private float[] TestVal = new float[3];
    /**
     * Readings converted to integer milli-g, so about 1000 means 1 g along that axis.
     */
    private int[] mGsensorVal = new int[3];
    private TextView mGSensorX;
    private TextView mGSensorY;
    private TextView mGSensorZ;
    private TextView mTestTips;
    private Button mXAxisTest;
    private Button mYAxisTest;
    private Button mZAxisTest;
    private MyHandler mHandler;
    private Timer mTimer;

    /**
     * These ids are the values mCurrentTest takes; its default of 0 matches no switch case, so
     * checkEntryInterval returns false and the timer does nothing.
     */
    private static final int Z_AXIS_ROTATE_TEST = 3;
    private static final int Y_AXIS_ROTATE_TEST = 2;
    private static final int X_AXIS_ROTATE_TEST = 1;

    /**
     * Message codes handled by MyHandler; the sensor callback, the timer and updateGsensorRsult
     * post them.
     */
    private static final int CHECK_PHONE_FLAT_OK = 0;
    private static final int CHECK_PHONE_FLAT_FAIL = 1;
    private static final int CHECK_PHONE_ROTATE_OK = 2;
    private static final int CHECK_PHONE_ROTATE_FAIL = 3;
    private static final int TEST_PASS_AND_EXIT = 4;
    private static final int TEST_FAIL_AND_EXIT = 5;

    /**
     * Last index of each five-entry axis list; the rotation index stops here and the final match
     * at this index completes the axis.
     */
    private static final int TOTAL_INTERVAL_COUNT = 4;

    /**
     * Phase flags: the flat check runs first, and only its success turns on rotation tracking.
     */
    private boolean mIsCheckPhoneFlat;
    private boolean mIsCheckPhoneRotate;

    private int mCurrentTest;
    private int mCheckPhoneFlatCount = 0;
    /**
     * Index into the current axis list of the interval the next reading must fall into.
     */
    private int mCheckPhoneRotateIntervalCount = 0;

    /**
     * Inclusive milli-g range; the axis lists share the three instances built in initData, which
     * are never changed afterwards.
     */
    private class AxisInterval {
        public int mLeftIntervalVal;
        public int mRightIntervalVal;
    }
    /**
     * Up to 10 flat-check samples, each a copied {x, y, z} triple; MyHandler clears it after every
     * verdict.
     */
    private List<int[]> CheckPhoneFlatList = new ArrayList<int[]>();
    /**
     * Ordered interval sequences, one per axis, that the axis reading must visit in turn.
     */
    private List<AxisInterval> CheckXAxisList = new ArrayList<AxisInterval>();
    private List<AxisInterval> CheckYAxisList = new ArrayList<AxisInterval>();
    private List<AxisInterval> CheckZAxisList = new ArrayList<AxisInterval>();

    /**
     * Set by updateGsensorRsult and all read together by allTestsPass.
     */
    private boolean mIsXAxisRotatePassed;
    private boolean mIsYAxisRotatePassed;
    private boolean mIsZAxisRotatePassed;

    private boolean mIsXAxisRotateTested;
    private boolean mIsYAxisRotateTested;
    private boolean mIsZAxisRotateTested;

    /**
     * Views and data are set up before the listener is registered in onResume, so the buttons,
     * lists and mHandler already exist when the first sample arrives.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gsensor_rotate_test);
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        initViews();
        initData();
        mHandler = new MyHandler();
    }

    /**
     * Only the X button starts enabled; passing X enables Y, and passing Y enables Z.
     */
    private void initViews() {
        mXAxisTest = (Button) findViewById(R.id.btn_gsensor_rotate_x);
        mYAxisTest = (Button) findViewById(R.id.btn_gsensor_rotate_y);
        mZAxisTest = (Button) findViewById(R.id.btn_gsensor_rotate_z);
        mGSensorX = (TextView) findViewById(R.id.tv_gsensor_x_value);
        mGSensorY = (TextView) findViewById(R.id.tv_gsensor_y_value);
        mGSensorZ = (TextView) findViewById(R.id.tv_gsensor_z_value);
        mTestTips = (TextView) findViewById(R.id.tv_gsensor_test_tips);
        mXAxisTest.setText(R.string.gsensor_x_axis_rotate);
        mYAxisTest.setText(R.string.gsensor_y_axis_rotate);
        mZAxisTest.setText(R.string.gsensor_z_axis_rotate);
        mXAxisTest.setOnClickListener(mXAxisTestBtnClickListener);
        mYAxisTest.setOnClickListener(mYAxisTestBtnClickListener);
        mZAxisTest.setOnClickListener(mZAxisTestBtnClickListener);
        setButtonsEnable(true, false, false);
    }

    /**
     * Builds three intervals: near zero (±200), near +1 g (800..1200) and near −1 g (−1200..−800).
     * X must read 0, −1 g, 0, +1 g, 0 in that order. Y reads 0, +1 g, 0, −1 g, 0. Z starts and
     * ends at +1 g, the z range the flat check demands, with 0, −1 g, 0 in between. Readings in
     * the gaps, such as 500, match nothing and simply wait for a later sample.
     */
    private void initData() {
        AxisInterval axisInterval1 = new AxisInterval();
        axisInterval1.mLeftIntervalVal = -200;
        axisInterval1.mRightIntervalVal = 200;

        AxisInterval axisInterval2 = new AxisInterval();
        axisInterval2.mLeftIntervalVal = 800;
        axisInterval2.mRightIntervalVal = 1200;

        AxisInterval axisInterval3 = new AxisInterval();
        axisInterval3.mLeftIntervalVal = -1200;
        axisInterval3.mRightIntervalVal = -800;

        CheckXAxisList.add(axisInterval1);
        CheckXAxisList.add(axisInterval3);
        CheckXAxisList.add(axisInterval1);
        CheckXAxisList.add(axisInterval2);
        CheckXAxisList.add(axisInterval1);

        CheckYAxisList.add(axisInterval1);
        CheckYAxisList.add(axisInterval2);
        CheckYAxisList.add(axisInterval1);
        CheckYAxisList.add(axisInterval3);
        CheckYAxisList.add(axisInterval1);

        CheckZAxisList.add(axisInterval2);
        CheckZAxisList.add(axisInterval1);
        CheckZAxisList.add(axisInterval3);
        CheckZAxisList.add(axisInterval1);
        CheckZAxisList.add(axisInterval2);
    }

    /**
     * Registered at UI rate; unregistration happens in onDestroy.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_UI);
    }

    /**
     * Converts each accelerometer sample, shows it, then feeds either the flat-check collection or
     * the interval tracking for the current axis.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Throttling applies only in the flat phase: a sample less than 100 ms (1e8 ns) after
            // the last accepted one is dropped, so the 10 flat samples span at least about a
            // second. In other phases every sample is used and only refreshes the timestamp.
            if (mIsCheckPhoneFlat && (event.timestamp - mTimestamp) < 100000000) {
                LogUtil.d(TAG, "<100ms");
                return;
            }
            mTimestamp = event.timestamp;

            synchronized (LOCK) {
                // At most three components are copied, so longer value arrays never overflow
                // TestVal.
                if (event.values.length > 3) {
                    for (int i = 0; i < 3; i++) {
                        TestVal[i] = event.values[i];
                    }
                } else {
                    for (int i = 0; i < event.values.length; i++) {
                        TestVal[i] = event.values[i];
                    }
                }

                // Divides by standard gravity and truncates toward zero; for example 9.5 m/s²
                // gives 9500 / 9.80665 = 968.7, shown as 968.
                mGsensorVal[0] = (int) (TestVal[0] * 1000 / 9.80665f);
                mGsensorVal[1] = (int) (TestVal[1] * 1000 / 9.80665f);
                mGsensorVal[2] = (int) (TestVal[2] * 1000 / 9.80665f);
                mGSensorX.setText("X: " + mGsensorVal[0]);
                mGSensorY.setText("Y: " + mGsensorVal[1]);
                mGSensorZ.setText("Z: " + mGsensorVal[2]);

                LogUtil.d(TAG, "onSensorChanged x:" + mGsensorVal[0] + ", y:" + mGsensorVal[1]
                        + ", z:" + mGsensorVal[2]);

                //collect 10 samples before judging whether the phone lies flat
                if (mIsCheckPhoneFlat && (mCheckPhoneFlatCount < 10)) {
                    int[] SensorVal = {mGsensorVal[0], mGsensorVal[1], mGsensorVal[2]};
                    CheckPhoneFlatList.add(SensorVal);
                    mCheckPhoneFlatCount++;
                    // The verdict is posted once, on the tenth sample. The count then stays at 10,
                    // so no more samples are added while the message waits for the handler to
                    // reset the phase.
                    if (CheckPhoneFlatList.size() == 10) {
                        if (checkPhoneFlatStatus()) {
                            mHandler.sendEmptyMessage(CHECK_PHONE_FLAT_OK);
                        } else {
                            mHandler.sendEmptyMessage(CHECK_PHONE_FLAT_FAIL);
                        }
                    }
                }

                // Each sample that lands in the interval at the current index moves the index
                // forward; samples outside it are ignored rather than failing the test.
                if (mIsCheckPhoneRotate) {
                    LogUtil.d(TAG, "rotating");
                    if (checkEntryInterval(mGsensorVal)) {
                        LogUtil.d(TAG, "mCheckPhoneRotateIntervalCount = "
                                + mCheckPhoneRotateIntervalCount);
                        // The completion check comes before the increment so that a match at index
                        // 4 finishes the axis. The increment stops at 4, so checkEntryInterval
                        // never reads index 5. Clearing mIsCheckPhoneRotate stops further matches
                        // after completion.
                        if (mCheckPhoneRotateIntervalCount == TOTAL_INTERVAL_COUNT) {
                            mIsCheckPhoneRotate = false;
                            mHandler.sendEmptyMessage(CHECK_PHONE_ROTATE_OK);
                        }
                        if (mCheckPhoneRotateIntervalCount < TOTAL_INTERVAL_COUNT) {
                            mCheckPhoneRotateIntervalCount++;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Requires every collected sample to be flat, so one outlier among the 10 fails the check; an
     * empty list yields true.
     */
    private boolean checkPhoneFlatStatus() {
        for (int[] phoneValue : CheckPhoneFlatList) {
            if (!checkPhoneFlat(phoneValue)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Flat means x and y within ±200 milli-g and z within 800..1200, bounds inclusive; for example
     * (150, −90, 1010) passes and (250, 0, 1000) fails.
     */
    private boolean checkPhoneFlat(int[] phone_value) {
        if ((phone_value[0] >= -200 && phone_value[0] <= 200)
                && (phone_value[1] >= -200 && phone_value[1] <= 200)
                && (phone_value[2] >= 800 && phone_value[2] <= 1200)) {
            return true;
        }
        return false;
    }

    /**
     * Compares only the component of the axis under test with the interval at the current index of
     * that axis's list; the other two components are just logged. The index must be 0..4, which
     * onSensorChanged keeps.
     */
    private boolean checkEntryInterval(int[] value) {
        int leftValue;
        int rightValue;
        switch (mCurrentTest) {
            case Z_AXIS_ROTATE_TEST:
                leftValue = CheckZAxisList.get(mCheckPhoneRotateIntervalCount).mLeftIntervalVal;
                rightValue = CheckZAxisList.get(mCheckPhoneRotateIntervalCount).mRightIntervalVal;
                if (value[2] >= leftValue && value[2] <= rightValue) {
                    LogUtil.d(TAG, "Z axis checkEntryInterval: (" + value[0] + "," + value[1] + ","
                            + value[2] + ")");
                    return true;
                }
                break;
            case Y_AXIS_ROTATE_TEST:
                leftValue = CheckYAxisList.get(mCheckPhoneRotateIntervalCount).mLeftIntervalVal;
                rightValue = CheckYAxisList.get(mCheckPhoneRotateIntervalCount).mRightIntervalVal;
                if (value[1] >= leftValue && value[1] <= rightValue) {
                    LogUtil.d(TAG, "Y axis checkEntryInterval: (" + value[0] + "," + value[1]
                            + "," + value[2] + ")");
                    return true;
                }
                break;

            case X_AXIS_ROTATE_TEST:
                leftValue = CheckXAxisList.get(mCheckPhoneRotateIntervalCount).mLeftIntervalVal;
                rightValue = CheckXAxisList.get(mCheckPhoneRotateIntervalCount).mRightIntervalVal;

                if (value[0] >= leftValue && value[0] <= rightValue) {
                    LogUtil.d(TAG, "X axis checkEntryInterval: (" + value[0] + "," + value[1] + ","
                            + value[2] + ")");
                    return true;
                }
                break;
        }
        return false;
    }

    private void setButtonsEnable(boolean isXBtnEnable, boolean isYBtnEnable, boolean isZBtnEnable) {
        mXAxisTest.setEnabled(isXBtnEnable);
        mYAxisTest.setEnabled(isYBtnEnable);
        mZAxisTest.setEnabled(isZBtnEnable);
    }

    /**
     * After a failed flat check, re-enables just the current axis's button so the user can retry
     * that axis.
     */
    private void restoreButtonEnable() {
        switch (mCurrentTest) {
            case X_AXIS_ROTATE_TEST:
                mXAxisTest.setEnabled(true);
                break;
            case Y_AXIS_ROTATE_TEST:
                mYAxisTest.setEnabled(true);
                break;
            case Z_AXIS_ROTATE_TEST:
                mZAxisTest.setEnabled(true);
                break;
        }
    }

    /**
     * Yellow marks that the flat check passed and rotation is being tracked.
     */
    private void updateCheckFlatButton() {
        switch (mCurrentTest) {
            case X_AXIS_ROTATE_TEST:
                mXAxisTest.setBackgroundColor(Color.YELLOW);
                break;
            case Y_AXIS_ROTATE_TEST:
                mYAxisTest.setBackgroundColor(Color.YELLOW);
                break;
            case Z_AXIS_ROTATE_TEST:
                mZAxisTest.setBackgroundColor(Color.YELLOW);
                break;
        }
    }

    /**
     * Records the axis outcome. A pass enables only the next axis button, or after Z calls
     * allTestsPass. A fail shows a toast and posts TEST_FAIL_AND_EXIT after 200 ms.
     */
    private void updateGsensorRsult(boolean isResultPass) {
        switch (mCurrentTest) {
            case X_AXIS_ROTATE_TEST:
                mIsXAxisRotateTested = true;
                mIsXAxisRotatePassed = isResultPass;
                updateViewBackgroundColor(mXAxisTest, isResultPass);
                if (isResultPass) {
                    setButtonsEnable(false, true, false);
                } else {
                    Toast.makeText(GSensorRotateTest.this, "fail and exit", Toast.LENGTH_SHORT)
                            .show();
                    mHandler.sendEmptyMessageDelayed(TEST_FAIL_AND_EXIT, 200);
                }
                break;
            case Y_AXIS_ROTATE_TEST:
                mIsYAxisRotateTested = true;
                mIsYAxisRotatePassed = isResultPass;
                updateViewBackgroundColor(mYAxisTest, isResultPass);
                if (isResultPass) {
                    setButtonsEnable(false, false, true);
                } else {
                    Toast.makeText(GSensorRotateTest.this, "fail and exit", Toast.LENGTH_SHORT)
                            .show();
                    mHandler.sendEmptyMessageDelayed(TEST_FAIL_AND_EXIT, 200);
                }
                break;
            case Z_AXIS_ROTATE_TEST:
                mIsZAxisRotateTested = true;
                mIsZAxisRotatePassed = isResultPass;
                updateViewBackgroundColor(mZAxisTest, isResultPass);
                if (isResultPass) {
                    setButtonsEnable(false, false, false);
                    allTestsPass();
                } else {
                    Toast.makeText(GSensorRotateTest.this, "fail and exit", Toast.LENGTH_SHORT)
                            .show();
                    mHandler.sendEmptyMessageDelayed(TEST_FAIL_AND_EXIT, 200);
                }
                break;
        }
    }

    /**
     * Colours the axis button and the tip text together: green with the pass string, red with the
     * fail string.
     */
    private void updateViewBackgroundColor(Button btn, boolean result) {
        if (result) {
            btn.setBackgroundColor(Color.GREEN);
            mTestTips.setTextColor(Color.GREEN);
            mTestTips.setText(R.string.pass);
        } else {
            btn.setBackgroundColor(Color.RED);
            mTestTips.setTextColor(Color.RED);
            mTestTips.setText(R.string.fail);
        }
    }

    /**
     * Posts the pass exit after 1000 ms only when all three axes are both tested and passed.
     */
    private void allTestsPass() {
        if (mIsXAxisRotateTested && mIsYAxisRotateTested && mIsZAxisRotateTested
                && mIsXAxisRotatePassed && mIsYAxisRotatePassed && mIsZAxisRotatePassed) {
            Toast.makeText(GSensorRotateTest.this, "success and exit", Toast.LENGTH_SHORT).show();
            mHandler.sendEmptyMessageDelayed(TEST_PASS_AND_EXIT, 1000);
        }
    }

    /**
     * Schedules one 10 000 ms task per rotation phase. A Timer cannot accept tasks once cancelled,
     * and MyHandler nulls it after cancelling, so a new Timer is created here on the next phase.
     */
    private void startTiming() {
        if (mTimer == null) {
            mTimer = new Timer();
        }
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                LogUtil.d(TAG, "TimerTask");
                // Runs on the Timer thread and only posts a message. Whatever the axis, it posts a
                // fail only while the index is below 4; at 4 it posts nothing.
                switch (mCurrentTest) {
                    case X_AXIS_ROTATE_TEST:
                        if (mCheckPhoneRotateIntervalCount < TOTAL_INTERVAL_COUNT) {
                            mHandler.sendEmptyMessage(CHECK_PHONE_ROTATE_FAIL);
                        }
                        break;
                    case Y_AXIS_ROTATE_TEST:
                        if (mCheckPhoneRotateIntervalCount < TOTAL_INTERVAL_COUNT) {
                            mHandler.sendEmptyMessage(CHECK_PHONE_ROTATE_FAIL);
                        }
                        break;
                    case Z_AXIS_ROTATE_TEST:
                        if (mCheckPhoneRotateIntervalCount < TOTAL_INTERVAL_COUNT) {
                            mHandler.sendEmptyMessage(CHECK_PHONE_ROTATE_FAIL);
                        }
                        break;
                }
            }
        }, 10000);
    }

    /**
     * Each axis listener puts the activity in the flat phase for its axis. It resets both
     * counters, disables every button so no other test can start meanwhile, and swaps back the
     * selector background that a previous result colour replaced.
     */
    View.OnClickListener mXAxisTestBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mIsCheckPhoneFlat = true;
            mCurrentTest = X_AXIS_ROTATE_TEST;
            mCheckPhoneRotateIntervalCount = 0;
            mCheckPhoneFlatCount = 0;
            mIsCheckPhoneRotate = false;
            mXAxisTest.setBackgroundResource(R.drawable.gsensor_rotate_button_selector);
            setButtonsEnable(false, false, false);
            mTestTips.setTextColor(Color.YELLOW);
            mTestTips.setText(getResources().getString(R.string.gsensor_rotate_start_tip));
        }
    };

    View.OnClickListener mYAxisTestBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mIsCheckPhoneFlat = true;
            mCurrentTest = Y_AXIS_ROTATE_TEST;
            mCheckPhoneRotateIntervalCount = 0;
            mCheckPhoneFlatCount = 0;
            mIsCheckPhoneRotate = false;
            mYAxisTest.setBackgroundResource(R.drawable.gsensor_rotate_button_selector);
            setButtonsEnable(false, false, false);
            mTestTips.setTextColor(Color.YELLOW);
            mTestTips.setText(getResources().getString(R.string.gsensor_rotate_start_tip));
        }
    };

    View.OnClickListener mZAxisTestBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mIsCheckPhoneFlat = true;
            mCurrentTest = Z_AXIS_ROTATE_TEST;
            mCheckPhoneRotateIntervalCount = 0;
            mCheckPhoneFlatCount = 0;
            mIsCheckPhoneRotate = false;
            mZAxisTest.setBackgroundResource(R.drawable.gsensor_rotate_button_selector);
            setButtonsEnable(false, false, false);
            mTestTips.setTextColor(Color.YELLOW);
            mTestTips.setText(getResources().getString(R.string.gsensor_rotate_start_tip));
        }
    };

    /**
     * Created in onCreate on the main thread, so every message, including the one posted by the
     * Timer thread, is handled there, where views can be changed.
     */
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Moves from the flat phase to rotation: it clears the flat state, enables
                // interval tracking and starts the 10-second limit.
                case CHECK_PHONE_FLAT_OK:
                    mTestTips.setTextColor(Color.YELLOW);
                    mTestTips.setText(getResources().getString(R.string.gsensor_rotate_start));
                    updateCheckFlatButton();
                    mIsCheckPhoneFlat = false;
                    mCheckPhoneFlatCount = 0;
                    CheckPhoneFlatList.clear();
                    mIsCheckPhoneRotate = true;
                    startTiming();
                    break;
                // Returns to idle with the flat state cleared and the current axis button enabled
                // again; rotation tracking is never started.
                case CHECK_PHONE_FLAT_FAIL:
                    mTestTips.setTextColor(Color.RED);
                    mTestTips.setText(getResources().getString(R.string.gsensor_rotate_start_fail));
                    mIsCheckPhoneFlat = false;
                    mCheckPhoneFlatCount = 0;
                    CheckPhoneFlatList.clear();
                    restoreButtonEnable();
                    break;
                // Cancelling first keeps the pending timeout from posting a fail after the axis
                // has already passed.
                case CHECK_PHONE_ROTATE_OK:
                    if (mTimer != null) {
                        mTimer.cancel();
                        mTimer = null;
                    }
                    updateGsensorRsult(true);
                    break;
                case CHECK_PHONE_ROTATE_FAIL:
                    if (mTimer != null) {
                        mTimer.cancel();
                        mTimer = null;
                    }
                    updateGsensorRsult(false);
                    break;
                // Both exit codes make the same call and differ only in the last boolean, true
                // here and false for the fail exit.
                case TEST_PASS_AND_EXIT:
                    EngineerTestBase.returnResult(GSensorRotateTest.this, true, true);
                    break;
                case TEST_FAIL_AND_EXIT:
                    EngineerTestBase.returnResult(GSensorRotateTest.this, true, false);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Back is consumed and reported with the same arguments as the fail exit.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            EngineerTestBase.returnResult(this, true, false);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Drops the sensor listener and removes every pending message, including delayed exit
     * messages, so none is handled after the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }
}
