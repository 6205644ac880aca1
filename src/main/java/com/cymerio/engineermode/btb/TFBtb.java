/*
 * Runs a timed TF card break test as an Activity. onCreate picks the mmc0 or mmc1 debug nodes,
 * quits unless the slot is supported and a card is present, loads limits, feeds the accelerometer
 * into a MicrodropDetector, enables the kernel interrupt counter and starts two loops: a pool
 * thread that rereads the counter and reschedules itself through mHandler, and a one-second
 * countdown on mHandler. At the end the test passes only if the environment flag is set and the
 * counter read zero; otherwise a red failure screen, a screenshot and a fail state follow.
 * testFinish disables the counter and releases the sensor listener and pool.
 */
package com.cymerio.engineermode.btb;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.EngineerTestBase;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.FeatureParser;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.PropertiesUtil;
import com.cymerio.engineermode.utils.SystemUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class TFBtb extends Activity implements SensorEventListener {
    private final static String TAG	= "TFBtb";

    /**
     * The existence of these block nodes counts as a present card; mmcblk0 is checked on UFS
     * devices and mmcblk1 otherwise.
     */
    private static final String TF_PLUG_EMMC_PATH = "/sys/block/mmcblk1";
    private static final String TF_PLUG_UFS_PATH = "/sys/block/mmcblk0";
    private final String TF_BREAK_COUNT_PATH_EMMC = "/sys/kernel/debug/mmc1/int_cnt";
    private final String TF_BREAK_ENABLE_PATH_EMMC = "/sys/kernel/debug/mmc1/int_cnt_enable";
    private final String TF_BREAK_COUNT_PATH_UFS = "/sys/kernel/debug/mmc0/int_cnt";
    private final String TF_BREAK_ENABLE_PATH_UFS = "/sys/kernel/debug/mmc0/int_cnt_enable";
    /**
     * Chosen in onCreate from the UFS or eMMC constants above; read by the polling thread,
     * startTFBtbTest and testFinish.
     */
    private String TF_BREAK_COUNT_PATH;
    private String TF_BREAK_ENABLE_PATH;

    private final int MSG_COUNTING = 2;
    private final int MSG_FINISHED = 4;
    private final int MSG_EXCEPTION_VIEW = 5;
    private final int MSG_BREAK_DETECT_NOT_SUPPORT = 6;
    private final int MSG_TF_TEST = 10;

    private TextView mStatusTextView;// tip info
    private TextView mConditionTextView;// detect condition
    private TextView mCountdownTextView;// countdown
    private TextView mFailTimesTextView;// TF Break points

    private ExecutorService mThreadPool;

    /**
     * Set only by getSlotState; it also decides whether testFinish writes the disable request.
     */
    private boolean mIsTfBtbSupport = false;

    private boolean mIsBtbEnvironment   = false;
    /**
     * Defaults, overridden from properties in detectEnvironment; Y1 becomes the detector's zero-g
     * tolerance and Y2 its interval tolerance, both in ms.
     */
    private int mBtbVibrateTimeX    = 15;
    private int mBtbFallTimeZ       = 15;
    private int mBtbFallIntervalErrorY1 = 80;
    private int mBtbFallAgravityErrorY2 = 500;
    /**
     * Countdown seconds left; sensor samples reach the detector only while it is above 0.
     */
    private int mTestTime           = mBtbFallTimeZ;
    private RelativeLayout      mRelativeLayout = null;

    private MicrodropDetector   mFallDetector   = null;
    private SensorManager mEnvironmentSensorManager = null;
    /**
     * Requested sensor period in microseconds, 10 ms, matching the 100 Hz rate given to the
     * detector.
     */
    private final int SENSOR_DELAY_BTB = 10000;

    private String mTestItem = "tf_btb_test";
    private int mTestState = 0;
    /**
     * Last value read from the counter node by the polling thread; shown on screen and checked
     * when the countdown ends.
     */
    private int mTfBtbErrorTimes;//TF break error times

    private AtomicBoolean mIsStop=new AtomicBoolean(false);
    private final String mScreenPath = "/sdcard/BTBDetect";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tfbtb);
        initView();
        mThreadPool = Executors.newCachedThreadPool();
        // Paths are set before checkSlotState because a failed check finishes the activity, and
        // testFinish may then write the disable request to TF_BREAK_ENABLE_PATH.
        if (AppFeature.isFileExist("sys/ufs/ufsid")) {
            TF_BREAK_COUNT_PATH = TF_BREAK_COUNT_PATH_UFS;
            TF_BREAK_ENABLE_PATH = TF_BREAK_ENABLE_PATH_UFS;
        } else {
            TF_BREAK_COUNT_PATH = TF_BREAK_COUNT_PATH_EMMC;
            TF_BREAK_ENABLE_PATH = TF_BREAK_ENABLE_PATH_EMMC;
        }
        LogUtil.d(TAG, "TF break path : " + TF_BREAK_ENABLE_PATH + ";" + TF_BREAK_COUNT_PATH);

        if(!checkSlotState()) {
            finish();
            return;
        }

        // Must run before startTFBtbTest, since it sets mTestTime, which the countdown consumes.
        detectEnvironment();

        startTFBtbTest();
    }

    // thread:tf detect
    private Runnable mTfBtbDetect = new Runnable() {
        @Override
        public void run() {
            // Checked first so a run already queued by a message ends once the test is stopped.
            if (mIsStop.get())
                return;
            String errorTime = AppFeature.readFileByLine(TF_BREAK_COUNT_PATH);
            // The node's first line must parse as an int; a null read counts as zero breaks.
            mTfBtbErrorTimes = errorTime == null ? 0 : Integer.valueOf(errorTime);

            if(null != mHandler){
                // Zero polls again in 200 ms via MSG_TF_TEST; nonzero goes through MSG_ERROR,
                // which updates the screen and polls again at once, so the loop runs until mIsStop
                // is set.
                if (mTfBtbErrorTimes == 0) {
                    mHandler.sendEmptyMessageDelayed(MSG_TF_TEST, 200);
                } else {//break points error
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_ERROR, MSG_TF_TEST, -1));
                }
            }
        }
    };

    private void startTFBtbTest() {
        // Without the enable node the counter cannot be armed, so the test fails at once through
        // MSG_BREAK_DETECT_NOT_SUPPORT.
        if (!AppFeature.isFileExist(TF_BREAK_ENABLE_PATH)) {
            mStatusTextView.setText("TF break detect not support");
            mHandler.sendEmptyMessage(MSG_BREAK_DETECT_NOT_SUPPORT);
        } else {
            mFailTimesTextView.setText(getString(R.string.btb_tf_test)+mTfBtbErrorTimes);
            // Asks AppFeature to write 1 to the enable node; testFinish writes 0 to the same path.
            AppFeature.sendMessage("write_policy_file:1:" + TF_BREAK_ENABLE_PATH);
            mConditionTextView.setText(R.string.sd_card_detect_in);
            mConditionTextView.setTextColor(Color.GREEN);
            // tf test
            if(!mThreadPool.isShutdown()){
                mThreadPool.execute(mTfBtbDetect);
            }
            //countdown
            if(null != mHandler){
                mHandler.post(mCountTime);
            }
        }
    }

    /**
     * init view
     */
    private void initView() {
        mStatusTextView = (TextView) findViewById(R.id.tf_btb_test_status);
        mConditionTextView = (TextView) findViewById(R.id.tf_btb_condition);
        mFailTimesTextView = (TextView) findViewById(R.id.tf_btb_error_times);
        mCountdownTextView = (TextView) findViewById(R.id.tf_btb_countdown);
        mRelativeLayout = (RelativeLayout) this.findViewById(R.id.tf_btb_test_bg);
    }

    /**
     * init env
     */
    private void detectEnvironment() {
        mBtbVibrateTimeX	= PropertiesUtil.getLastInstance().readInt("btb_vibrate_timeX",
                mBtbVibrateTimeX);
        mBtbFallTimeZ	 	= PropertiesUtil.getLastInstance().readInt("btb_fall_timeZ",
                mBtbFallTimeZ);
        mBtbFallIntervalErrorY1 = PropertiesUtil.getLastInstance().readInt(
                "btb_fall_interval_error_Y1", mBtbFallIntervalErrorY1);
        mBtbFallAgravityErrorY2 = PropertiesUtil.getLastInstance().readInt(
                "btb_fall_agravity_error_Y2", mBtbFallAgravityErrorY2);
        String environment = PropertiesUtil.getLastInstance()
                .readString("btb_fall_environment", "disable");
        // Only the value enable makes the fall a requirement, with the flag starting false until
        // the detector sets it; any other value, including the default, starts it true.
        mIsBtbEnvironment	= !"enable".equals(environment);
        mTestTime			= mBtbFallTimeZ;

        // With the default limits, the zero-g window is 7 to 23 samples and the interval window
        // 120 to 220.
        mFallDetector = new MicrodropDetector(100, 150, 1700,
                mBtbFallIntervalErrorY1, mBtbFallAgravityErrorY2);
        mEnvironmentSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        Sensor esensor = mEnvironmentSensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mEnvironmentSensorManager.registerListener(this, esensor, SENSOR_DELAY_BTB);
    }

    /**
     * Check slot state
     */
    private boolean checkSlotState() {
        // Fills mIsTfBtbSupport; sys.btb.status is set to 1 or 0 only when support is found, and
        // the unsupported path leaves it unchanged.
        getSlotState();

        if (mIsTfBtbSupport) {
            boolean plug = isTfCardPlugIn();
            if (mIsTfBtbSupport && !plug) {
                LogUtil.d(TAG, "TF not plugged!");
                SystemUtil.setSystemProperty("sys.btb.status", "0");
                Toast.makeText(this.getApplication(),
                        getString(R.string.btb_tf_not_plug), Toast.LENGTH_LONG).show();
                return false;
            } else {
                SystemUtil.setSystemProperty("sys.btb.status", "1");
                return true;
            }
        } else {
            LogUtil.d(TAG, "Not support TF card");
            Toast.makeText(TFBtb.this.getApplication(), "Not support TF card",
                    Toast.LENGTH_LONG).show();
            return false;
        }
    }

    private void getSlotState() {
        try {
            // The build flag wins; otherwise btb_slot is a comma list, and any token TF, SIM1/TF,
            // TF/SIM1, SIM2/TF or TF/SIM2 marks support, so SIM1,SIM2/TF passes.
            if (AppFeature.BBK_TF_BTB_SUPPORT) {
                mIsTfBtbSupport = true;
            } else {
                String parameters = FeatureParser.getValueFromXml(
                        "/etc/em_features.xml",
                        "btb_slot");
                if (parameters == null) {
                    LogUtil.d(TAG, "read TF parameters failed");
                    return;
                }
                LogUtil.d(TAG, "btb_slot:" + parameters);
                String[] params = parameters.split(",");
                if (params == null || params.length < 1) {
                    LogUtil.d(TAG, "TF parameters error");
                    return;
                } else {
                    for (String param : params) {
                        if ("TF".equals(param)) {
                            mIsTfBtbSupport = true;
                        } else if ("SIM1/TF".equals(param) || "TF/SIM1".equals(param)) {
                            mIsTfBtbSupport = true;
                        } else if ("SIM2/TF".equals(param) || "TF/SIM2".equals(param)) {
                            mIsTfBtbSupport = true;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // An exception while reading the XML leaves support false, so checkSlotState ends the
            // test.
            ex.printStackTrace();
        }
    }

    private boolean isTfCardPlugIn() {
        boolean exist = false;
        if (AppFeature.isFileExist("sys/ufs/ufsid")) {//UFS
            if (AppFeature.isFileExist(TF_PLUG_UFS_PATH)) {
                exist = true;
            }
        } else {//emmc
            if (AppFeature.isFileExist(TF_PLUG_EMMC_PATH)) {
                exist = true;
            }
        }
        return exist;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases everything whether the test passed, failed or was left early.
        testFinish();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        synchronized (this) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // Wall-clock milliseconds, matching the millisecond units the detector resamples
                // in.
                final long	timeStamp	= System.currentTimeMillis();
                final float	x			= event.values[0];
                final float	y			= event.values[1];
                final float	z			= event.values[2];
                LogUtil.d("BTB_DEBUG", x + "\t\t\t\t" + y + "\t\t\t\t" + z);

                // Only the z axis is fed, and one detection keeps the environment flag true for
                // the rest of the test.
                if (mTestTime > 0) {
                    if (MicrodropDetector.MICRODROP_DETECTED == mFallDetector
                            .write(timeStamp, z)) {

                        LogUtil.d(TAG, "BTB fall environment detected");
                        mIsBtbEnvironment = true;
                    } else {
                        LogUtil.d(TAG, "fall state:" + mFallDetector.read());
                    }
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * arg1 names the check that failed; the only sender here passes MSG_TF_TEST.
     */
    protected static final int MSG_ERROR = 3; // test fail
    /**
     * With 15 s, the first run sets 14 and sends COUNTING(14) one second later; each COUNTING
     * shows its arg1 and runs this again, so the screen counts 14 down to 0, and the run after 0
     * drops mTestTime to -1 and sends MSG_FINISHED about 15 s after the start.
     */
    private Runnable	mCountTime	= new Runnable() {
        public void run() {
            mTestTime--;
            if (null != mHandler) {
                if (mTestTime < 0) {
                    mHandler.obtainMessage(MSG_FINISHED).sendToTarget();
                } else {//countdown
                    mHandler.sendMessageDelayed(
                            mHandler.obtainMessage(MSG_COUNTING, mTestTime, 1), 1000);
                }
            }
        }
    };

    /**
     * Bound to the activity's thread, so each case runs there; the pool thread only posts to it,
     * and testFinish clears and nulls it, which the runnables check before posting.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case MSG_ERROR:
                    mRelativeLayout.setBackgroundColor(Color.RED);
                    if(mIsTfBtbSupport){
                        mFailTimesTextView.setText(getString(R.string.btb_tf_test)+String.valueOf(mTfBtbErrorTimes));
                    }
                    // Polls again at once, without the 200 ms delay used when the count is zero.
                    if (msg.arg1 == MSG_TF_TEST) {
                        if (!mThreadPool.isShutdown()) {
                            mThreadPool.execute(mTfBtbDetect);
                        }
                    } 
                    break;
                case MSG_COUNTING:
                    mStatusTextView.setText(getString(R.string.test_running));
                    mCountdownTextView.setText(String.valueOf(msg.arg1));
                    mCountTime.run();
                    break;
                case MSG_FINISHED:
                    // Polling stops first; the verdict uses the count from the last completed
                    // read.
                    mIsStop.set(true);
                    if(mIsBtbEnvironment){
                        if (mTfBtbErrorTimes != 0) {
                            LogUtil.d(TAG, "mTfBtbErrorTimes = " + mTfBtbErrorTimes);
                            obtainMessage(MSG_EXCEPTION_VIEW,
                                    getString(R.string.btb_test_fail)).sendToTarget();
                        } else {
                            mStatusTextView.setText(getString(R.string.text_complete));
                            mTestState = 1; // pass
                            returnResult();
                        }
                    }else{
                        LogUtil.d(TAG, "btb environment exception");
                        obtainMessage(MSG_EXCEPTION_VIEW,
                                getString(R.string.btb_test_env_exception)).sendToTarget();
                    }
                    break;
                case MSG_EXCEPTION_VIEW:
                    // Pending polling and countdown messages are dropped before the delayed
                    // screenshot is posted, so the screenshot itself survives.
                    removeCallbacksAndMessages(null);
                    LogUtil.d(TAG, "MSG_EXCEPTION_VIEW msg: " + msg.obj);
                    mStatusTextView.setText((String) msg.obj);
                    mRelativeLayout.setBackgroundColor(Color.RED);
                    Toast.makeText(TFBtb.this,
                            getString(R.string.btb_is_taking_screenshot),
                            Toast.LENGTH_SHORT).show();
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The fail result is returned even if the capture fails.
                            if (!AppFeature.takeScreenShot(mScreenPath)) {
                                LogUtil.d(TAG, "take screenshot failed");
                            }
                            mTestState = 2; // fail
                            returnResult();
                        }
                    }, 2000);
                    break;
                case MSG_BREAK_DETECT_NOT_SUPPORT:
                    mTestState = 2; // fail
                    EngineerTestBase.returnResult(TFBtb.this, false, mTestItem, mTestState);
                    break;
                case MSG_TF_TEST:
                    if(!mThreadPool.isShutdown()){
                        mThreadPool.execute(mTfBtbDetect);
                    }
                    break;
            }
        }
    };

    private void returnResult() {
        EngineerTestBase.returnResult(this, true, mTestItem, mTestState);
    }

    private void testFinish() {
        mIsStop.set(true);
        if (null != mHandler) {
            mHandler.removeCallbacksAndMessages(null);
            // Nulling makes later posts from the pool thread and from mCountTime skip, since both
            // check for null.
            mHandler = null;
        }
        if (mIsTfBtbSupport) {
            // Undoes the enable write of startTFBtbTest; it is sent whenever support was found,
            // even if the test ended before enabling.
            AppFeature.sendMessage("write_policy_file:0:" + TF_BREAK_ENABLE_PATH);
        }
        if (mEnvironmentSensorManager != null) {
            mEnvironmentSensorManager.unregisterListener(this);
        }
        if (mThreadPool != null && !mThreadPool.isShutdown()) {
            // shutdown lets a running poll finish, and mIsStop and the null handler keep it from
            // rescheduling.
            mThreadPool.shutdown();
        }
    }
}
