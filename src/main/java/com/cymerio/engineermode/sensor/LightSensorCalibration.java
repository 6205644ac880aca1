/*
 * Runs the ambient light sensor calibration screen and, on supported models, a colour temperature
 * (CCT) calibration before it. onCreate sets the window's brightness and background from the
 * optional "key" extra. A run then starts from the button, or at once when launched for
 * camera-mode testing. The worker thread calls the sensor test engine while holding a shared lock
 * and copies the results into the als_* and cct_* fields. It sends a command carrying the base
 * value, then posts one result code to MyHandler. MyHandler, on the UI thread, updates the text,
 * writes system properties, reports the outcome and clears mThread so another run can start.
 * onDestroy closes the sensor device on its own thread under the same lock.
 */
package com.cymerio.engineermode.sensor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.EngineerTestBase;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.keycode.CameraModeTest;
import com.cymerio.engineermode.utils.CalibrateTestRecovery;
import com.cymerio.engineermode.utils.LogUtil;
import com.quaveria.EngineerSensorTestResult;
import com.quaveria.EngineerVivoSensorTest;

public class LightSensorCalibration extends Activity {
    private static final String TAG = "LightSensorCalibration";
    private TextView mTextNotice;
    private TextView mTextLight;
    private TextView mTextLightValue;
    private TextView mTextCCT;
    private TextView mTextCCTValue;
    private Button mStartButton;
    private LinearLayout lightLayout;
    private LinearLayout cctLayout;
    private LinearLayout lightLayoutHide;
    /**
     * Constructed in onCreate on the UI thread, so its messages are handled on the main looper and
     * may touch views that the worker thread must not.
     */
    private MyHandler mHandler;

    /**
     * Non-null while a run is in progress. The start button only launches a run when this is null,
     * and each result message clears it again.
     */
    private Thread mThread;

    /**
     * Written by the worker from lightTestVal[0], then read by the handler both for display and to
     * store as a system property.
     */
    private int als_base_value = 0;
    private int als_base_value_min = 0;
    private int als_base_value_max = 0;

    /**
     * Taken from lightTestVal[1]; only persisted on a successful camera-mode run.
     */
    private int als_cur_value = 0;

    /**
     * Set in onCreate only for the two product models it checks. When false, the CCT test is
     * skipped and the CCT text stays hidden.
     */
    private boolean is_cct_support = false;
    private int cct_x1 = 0;
    /**
     * Ratio cct_x1 / cct_base_value, for example 600 / 400 = 1.5. It stays 0 for as long as the
     * measured base is 0.
     */
    private float cct_cali_coefficient = 0;
    private int cct_base_value = 0;
    private int cct_base_value_min = 0;
    private int cct_base_value_max = 0;

    private EngineerVivoSensorTest mEngineerVivoSensorTest = null;

    /**
     * Stored threshold, shown when the screen opens. A successful run writes it in every mode
     * except "bright", which writes the all-bright key instead.
     */
    private static String LIGHT_SENSOR_THRESHOLD = "persist.sys.light_threshold";
    private static String LIGHT_SENSOR_THRESHOLD_ALL_BRIGHT = "persist.sys.light_all_bright";
    private static String ALS_CALI_FLAG = "persist.sys.als_cali_flag";
    private static String CCT_SENSOR_CALI_X1 = "persist.sys.cali.cct_x1";

    /**
     * Static, so it is shared by all instances. It serialises a calibration run with the
     * device-close call from onDestroy, including one from an earlier instance.
     */
    private static final Object mLock = new Object();
    /**
     * Filled by getAllTestResult. The logging reads indices 0 to 2, so each array must keep at
     * least three slots.
     */
    private float lightTestVal[] = new float[3];
    private float lightDefBase[] = new float[3];
    private float lightMinBase[] = new float[3];
    private float lightMaxBase[] = new float[3];

    private float cctTestVal[] = new float[3];
    private float cctDefBase[] = new float[3];
    private float cctMinBase[] = new float[3];
    private float cctMaxBase[] = new float[3];

    /**
     * Values used as msg.what for MyHandler. CLEAN_LAST_RESULT opens a run; SUCCESSED, FALURE and
     * SAVE_NV_ERROR each end one.
     */
    private final int SUCCESSED = 0;
    private final int FALURE = 1;
    private final int SAVE_NV_ERROR = 2;
    private final int CLEAN_LAST_RESULT = 3;
    private final int DELAY_3S = 4;
    /**
     * The "key" extra. When null, the normal layout is used. "dark", "bright", "MicroGap" and
     * "top" pick the window look and which test command the worker issues.
     */
    private String testStr;
    private boolean mIsCameraModeTest = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setScreenBrightnessDark();
        // requestWindowFeature must come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView()
                .setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility()
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        setContentView(R.layout.lightsensor_test);
        mTextNotice = (TextView) findViewById(R.id.id_notice);
        mTextLight = (TextView) findViewById(R.id.id_light);
        mTextLightValue = (TextView) findViewById(R.id.id_light_value);
        mTextCCT = (TextView) findViewById(R.id.id_cct);
        mTextCCTValue = (TextView) findViewById(R.id.id_cct_value);
        mStartButton = (Button) findViewById(R.id.button_start_stop_cali);
        lightLayout = (LinearLayout) findViewById(R.id.id_layout_light);
        cctLayout = (LinearLayout) findViewById(R.id.id_layout_cct);
        lightLayoutHide = (LinearLayout) findViewById(R.id.id_layout_light_hide);

        mTextNotice.setText(getString(R.string.lightsensor_text));
        // Shows the stored threshold before any run; a single space appears when the property is
        // unset.
        mTextLightValue
                .setText(getString(R.string.calibration_coefficient)
                        + SystemProperties.get(LIGHT_SENSOR_THRESHOLD, " "));
        mStartButton.setOnClickListener(mButtonStart);
        testStr = getIntent().getStringExtra("key");
        // With a mode key, the hidden layout is shown and mTextLight and mTextLightValue are
        // repointed at its views. Later updates from the handler and BrightSetVisibility then land
        // there.
        if (testStr != null) {
            lightLayout.setVisibility(View.INVISIBLE);
            cctLayout.setVisibility(View.INVISIBLE);
            lightLayoutHide.setVisibility(View.VISIBLE);
            mTextLight = (TextView) findViewById(R.id.id_light_hide);
            mTextLightValue = (TextView) findViewById(R.id.id_light_value_hide);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            // Lets the content extend into a display cutout on the short edges.
            layoutParams.layoutInDisplayCutoutMode
                    = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            // screenBrightness runs from 0 to 1. Each branch below sets it again: 1 for "bright",
            // 0 for the others.
            layoutParams.screenBrightness = 0;
            getWindow().setAttributes(layoutParams);
            View mLayout = findViewById(R.id.relativelayout);
            if (testStr.equals("dark")) {
                mTextLight.setText(getText(R.string.dark_light_sensor_cali) + "\n" + "\n");

                layoutParams.screenBrightness = 0;
                getWindow().setAttributes(layoutParams);
                mLayout.setBackgroundColor(Color.BLACK);
                mTextNotice.setVisibility(View.GONE);
                // The notice is hidden, but its text is still set to match the mode.
                mTextNotice.setText(R.string.dark_light_sensor_cali);
            } else if (testStr.equals("bright")) {
                mTextLight
                        .setText(getText(R.string.bright_light_sensor_cali) + "\n" + "\n");

                layoutParams.screenBrightness = 1;
                getWindow().setAttributes(layoutParams);

                mLayout.setBackgroundColor(Color.WHITE);
                mTextLight.setTextColor(Color.BLACK);
                mTextLightValue.setTextColor(Color.BLACK);
                mTextNotice.setVisibility(View.GONE);
                mTextNotice.setText(R.string.bright_light_sensor_cali);
            } else if (testStr.equals("MicroGap")) {
                mTextLight.setText(getText(R.string.light_calibration) + "\n" + "\n");
                layoutParams.screenBrightness = 0;
                getWindow().setAttributes(layoutParams);
                mLayout.setBackgroundColor(Color.BLACK);
                mTextNotice.setVisibility(View.GONE);
                mTextNotice.setText(R.string.light_calibration);
            } else {
                layoutParams.screenBrightness = 0;
                getWindow().setAttributes(layoutParams);
                mTextLight.setText(getText(R.string.top_light_sensor_cali) + "\n" + "\n");
                mLayout.setBackgroundColor(Color.BLACK);
            }
        }
        // Lets the screen appear over the lock screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        mHandler = new MyHandler();
        mThread = null;
        String model = AppFeature.getProductModel();
        if (model.equals("PD1635") || model.equals("PD1636")) {
            is_cct_support = true;
            // The property must hold a decimal integer, since parseInt throws on anything else. A
            // missing property gives 0.
            cct_x1 = Integer.parseInt(SystemProperties.get(CCT_SENSOR_CALI_X1, "0"));
            // The guard keeps the coefficient at 0 until a run has measured a non-zero base.
            if (cct_base_value != 0) {
                cct_cali_coefficient = (float) cct_x1 / (float) cct_base_value;
            }
            mTextCCTValue.setText(getString(R.string.calibration_coefficient)
                    + cct_x1 + " / "
                    + cct_base_value + "\n\t = "
                    + cct_cali_coefficient + "\n"
                    + getString(R.string.calibration_scope)
                    + "[" + cct_base_value_min + "," + cct_base_value_max + "]");
        } else {
            // On models without CCT support, the CCT label and value are hidden.
            mTextCCT.setVisibility(View.INVISIBLE);
            mTextCCTValue.setVisibility(View.INVISIBLE);
        }

        // Camera-mode launches skip the button and start a run right away, using the same steps as
        // the click listener.
        mIsCameraModeTest = getIntent().getBooleanExtra("is_camera_mode_testing", false);
        if (mIsCameraModeTest) {
            mEngineerVivoSensorTest = EngineerVivoSensorTest.getInstance();
            // Without the test instance no run can work, so the activity closes before any thread
            // starts.
            if (mEngineerVivoSensorTest == null) {
                LogUtil.d(TAG, "mEngineerVivoSensorTest is null");
                finish();
                return;
            }
            mStartButton.setEnabled(false);
            BrightSetVisibility(Color.WHITE);
            mHandler.sendEmptyMessage(CLEAN_LAST_RESULT);
            mThread = new Thread(mALSCalibration);
            mThread.start();
        }
    }

    /**
     * Dims only this window to minimum, as soon as the activity is created and before the layout
     * is inflated.
     */
    private void setScreenBrightnessDark() {
        if (Build.VERSION.SDK_INT >= 3) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.screenBrightness = 0;
            getWindow().setAttributes(lp);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // In normal mode the test instance is fetched on each resume; camera mode already fetched
        // it in onCreate. A null instance closes the screen.
        if (!mIsCameraModeTest) {
            mEngineerVivoSensorTest = EngineerVivoSensorTest.getInstance();
            if (mEngineerVivoSensorTest == null) {
                LogUtil.d(TAG, "mEngineerVivoSensorTest is null");
                finish();
                return;
            }
        }
        LogUtil.d(TAG, "onResume");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "onDestory");
        // Runs on a new thread because it must take mLock, which a calibration run may hold for
        // its whole test. Waiting on the UI thread would block it.
        new Thread(new Runnable() {
            public void run() {
                synchronized (mLock) {
                    EngineerVivoSensorTest sensorTest = EngineerVivoSensorTest.getInstance();
                    if (sensorTest == null) {
                        LogUtil.d(TAG, "mEngineerVivoSensorTest is null");
                        return;
                    }
                    LogUtil.d(TAG, "ALS_CLOSE_DEVICE start");
                    EngineerSensorTestResult _engineerSensorTestResult = new EngineerSensorTestResult();
                    int[] testID = new int[1];
                    // The same single-entry id array, holding 1, that the calibration calls pass.
                    testID[0] = 1;
                    sensorTest.engineerVivoSensorTest(EngineerVivoSensorTest.ALS_CLOSE_DEVICE, _engineerSensorTestResult, testID, testID.length);
                    LogUtil.d(TAG, "ALS_CLOSE_DEVICE end");
                    try{
                        // The sleep happens inside the lock, so a run waiting on mLock cannot
                        // start until at least 500 ms after the device is closed.
                        Thread.sleep(500);
                        LogUtil.d(TAG, "sleep 500ms");
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    private class MyHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // Every message hides the notice. When CCT is supported, it also rebuilds the CCT text
            // from the cct_* fields the worker wrote before posting.
            mTextNotice.setVisibility(View.INVISIBLE);
            if (is_cct_support) {
                if (cct_base_value != 0) {
                    cct_cali_coefficient = (float) cct_x1 / (float) cct_base_value;
                }
                mTextCCTValue.setText(getString(R.string.calibration_coefficient)
                        + cct_x1 + " / "
                        + cct_base_value + "\n\t = "
                        + cct_cali_coefficient + "\n"
                        + getString(R.string.calibration_scope)
                        + "[" + cct_base_value_min + "," + cct_base_value_max + "]");
            }
            switch (msg.what) {
            case CLEAN_LAST_RESULT:
                // Placeholder text shown while a new run is in progress.
                mTextLightValue.setText("light_sensor_data ");
                break;
            // Shows the base and its allowed range, then reports a pass. In camera mode it writes
            // 1 into the recovery record; otherwise it goes through returnResult.
            case SUCCESSED:
                mTextLightValue.setText(getString(R.string.calibration_coefficient)
                        + als_base_value + "\n"
                        + getString(R.string.calibration_scope)
                        + "[" + als_base_value_min + "," + als_base_value_max + "]");
                mStartButton.setText(R.string.calibration_finish);

                if (mIsCameraModeTest) {
                    CalibrateTestRecovery mCameraModeTest = new CalibrateTestRecovery();
                    if (mCameraModeTest.exist("light_sensor_cali")) {
                        LogUtil.d(TAG, "SUCCESSED");
                        mCameraModeTest.setValue("light_sensor_cali", 1);
                    }
                } else {
                    EngineerTestBase.returnResult(LightSensorCalibration.this, false, true);
                }

                // Only the "bright" mode stores its base under the all-bright key; null and every
                // other mode use the threshold key.
                if (testStr != null && testStr.equals("bright")) {
                    SystemProperties.set(LIGHT_SENSOR_THRESHOLD_ALL_BRIGHT,
                            String.valueOf(als_base_value));
                } else {
                    SystemProperties.set(LIGHT_SENSOR_THRESHOLD,
                            String.valueOf(als_base_value));
                }
                SystemProperties.set(ALS_CALI_FLAG, "1");
                // Clearing mThread is what lets the next button click start a run.
                mThread.interrupt();
                mThread = null;

                // Camera-mode runs also store the current value, return RESULT_OK with a true
                // "light_sensor_result" and close the screen.
                if (mIsCameraModeTest) {
                    LogUtil.d(TAG, "testResult :SUCCESSED");
                    SystemProperties.set("persist.sys.lgt_sns_cal_cur_val",
                            String.valueOf(als_cur_value));
                    Intent i = new Intent(LightSensorCalibration.this, CameraModeTest.class);
                    i.putExtra("light_sensor_result", true);
                    LightSensorCalibration.this.setResult(Activity.RESULT_OK, i);
                    LightSensorCalibration.this.finish();
                }
                break;

            // A pass code other than 1 lands here. It records 2 in camera mode or returns a fail
            // result, then shows whatever values the run produced.
            case FALURE:
                if (mIsCameraModeTest) {
                    CalibrateTestRecovery mCameraModeTest = new CalibrateTestRecovery();
                    if (mCameraModeTest.exist("light_sensor_cali")) {
                        LogUtil.d(TAG, "FALURE");
                        mCameraModeTest.setValue("light_sensor_cali", 2);
                    }
                } else {
                    EngineerTestBase.returnResult(LightSensorCalibration.this, false, false);
                }

                mStartButton.setText(R.string.calibration_failure);
                mTextLightValue.setText(getString(R.string.calibration_coefficient)
                        + als_base_value + "\n"
                        + getString(R.string.calibration_scope)
                        + "[" + als_base_value_min + "," + als_base_value_max + "]");
                mThread.interrupt();
                mThread = null;

                if (mIsCameraModeTest) {
                    LogUtil.d(TAG, "testResult :FALURE");
                    Intent i = new Intent(LightSensorCalibration.this, CameraModeTest.class);
                    i.putExtra("light_sensor_result", false);
                    LightSensorCalibration.this.setResult(Activity.RESULT_OK, i);
                    LightSensorCalibration.this.finish();
                }
                break;

            // The test passed, but sending the value failed. The user sees a toast, the outcome
            // counts as a failure, and the value text is not updated.
            case SAVE_NV_ERROR:
                Toast.makeText(LightSensorCalibration.this,
                        R.string.save_nv_error, Toast.LENGTH_LONG).show();

                if (mIsCameraModeTest) {
                    CalibrateTestRecovery mCameraModeTest = new CalibrateTestRecovery();
                    if (mCameraModeTest.exist("light_sensor_cali")) {
                        LogUtil.d(TAG, "SAVE_NV_ERROR");
                        mCameraModeTest.setValue("light_sensor_cali", 2);
                    }
                } else {
                    EngineerTestBase.returnResult(LightSensorCalibration.this, false, false);
                }

                mThread.interrupt();
                mThread = null;

                if (mIsCameraModeTest) {
                    LogUtil.d(TAG, "testResult :SAVE_NV_ERROR");
                    Intent i = new Intent(LightSensorCalibration.this, CameraModeTest.class);
                    i.putExtra("light_sensor_result", false);
                    LightSensorCalibration.this.setResult(Activity.RESULT_OK, i);
                    LightSensorCalibration.this.finish();
                }
                break;

            // Only shows a short toast; the button is still re-enabled below.
            case DELAY_3S:
                Toast.makeText(LightSensorCalibration.this,
                        "Delay 3s", Toast.LENGTH_SHORT).show();
                break;
            }

            // CLEAN_LAST_RESULT is posted as a run starts, ahead of its result, so it must leave the button
            // disabled. Every other message ends a run and restores the button and text colours.
            if (msg.what != CLEAN_LAST_RESULT) {
                mStartButton.setEnabled(true);
                BrightSetVisibility(Color.BLACK);
            }
        }
    }

    /**
     * Clicks made while a run is active are ignored. The button stays disabled until a result
     * message re-enables it.
     */
    private View.OnClickListener mButtonStart = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mThread == null) {
                mStartButton.setEnabled(false);
                BrightSetVisibility(Color.WHITE);
                // Posting the clean message before the thread starts means it reaches the queue
                // ahead of any result the run posts.
                mHandler.sendEmptyMessage(CLEAN_LAST_RESULT);
                mThread = new Thread(mALSCalibration);
                mThread.start();
            }
        }
    };

    /**
     * Runs on the worker thread and holds mLock for the whole run, so it cannot overlap a device
     * close or another run. Results reach the UI only through mHandler.
     */
    public Runnable mALSCalibration = new Runnable() {

        @Override
        public void run() {
            try {
                LogUtil.d(TAG, "mALSCalibration run ");
                synchronized (mLock) {
                    // The CCT test runs first. Its values go into the cct_* fields, which the
                    // handler reads when any later message arrives.
                    if (is_cct_support) {
                        EngineerSensorTestResult _engineerSensorTestResult = new EngineerSensorTestResult();
                        int[] testID = new int[1];
                        testID[0] = 1;
                        mEngineerVivoSensorTest.engineerVivoSensorTest(EngineerVivoSensorTest.CCT_CALI_TEST, _engineerSensorTestResult, testID, testID.length);
                        _engineerSensorTestResult.getAllTestResult(cctTestVal, cctDefBase, cctMinBase, cctMaxBase);
                        // The cast truncates toward zero, so 412.9 becomes 412.
                        cct_base_value = (int) cctTestVal[0];
                        cct_base_value_min = (int) cctMinBase[0];
                        cct_base_value_max = (int) cctMaxBase[0];
                    }

                    EngineerSensorTestResult _engineerSensorTestResult = new EngineerSensorTestResult();
                    int[] testID = new int[1];
                    testID[0] = 1;
                    int ret1;
                    LogUtil.d(TAG, "testStr:" + testStr);
                    // "dark", "MicroGap" and a null key use ALS_CALI_TEST. "bright" and "top"
                    // issue command 23. "bright" first sleeps 1500 ms, still holding the lock.
                    if (testStr != null) {
                        if (testStr.equals("dark")) {
                            mEngineerVivoSensorTest.engineerVivoSensorTest(EngineerVivoSensorTest.ALS_CALI_TEST,
                                    _engineerSensorTestResult, testID, testID.length);
                        } else if (testStr.equals("bright")) {
                            Thread.sleep(1500);
                            mEngineerVivoSensorTest.engineerVivoSensorTest(23,
                                    _engineerSensorTestResult, testID, testID.length);
                        } else if (testStr.equals("top")) {
                            mEngineerVivoSensorTest.engineerVivoSensorTest(23,
                                    _engineerSensorTestResult, testID, testID.length);
                        } else if (testStr.equals("MicroGap")) {
                            LogUtil.d(TAG, "ALS_CALI_TEST");
                            mEngineerVivoSensorTest.engineerVivoSensorTest(EngineerVivoSensorTest.ALS_CALI_TEST,
                                    _engineerSensorTestResult, testID, testID.length);
                        }
                    } else {
                        LogUtil.d(TAG, "ALS_CALI_TEST");
                        mEngineerVivoSensorTest.engineerVivoSensorTest(EngineerVivoSensorTest.ALS_CALI_TEST,
                                _engineerSensorTestResult, testID, testID.length);
                    }
                    LogUtil.d(TAG, "ALS_CALI_TEST end");
                    // The return code decides the outcome below: 1 counts as a pass and any other
                    // value as a failure.
                    ret1 = _engineerSensorTestResult.getAllTestResult(lightTestVal, lightDefBase, lightMinBase, lightMaxBase);
                    LogUtil.d(TAG, "ALS_CALI_TEST end1");
                    _engineerSensorTestResult.showTestResult();
                    LogUtil.d(TAG, "ALS_CALI_TEST end3");
                    // These fields are written before any result message is posted, so the handler
                    // sees this run's values.
                    als_base_value = (int) lightTestVal[0];
                    als_base_value_min = (int) lightMinBase[0];
                    als_base_value_max = (int) lightMaxBase[0];

                    als_cur_value = (int) lightTestVal[1];
                    LogUtil.d(TAG, "ALS_CALI_TEST end4");
                    String cali_value = Integer.toString(als_base_value);
                    LogUtil.d(TAG, "ALS_CALI_TEST end5");
                    String send_cmd;
                    // With the BBK_LCM_LIGHT_SENSOR flag and a mode key, only "dark" keeps the
                    // light_sensor_data prefix. For example, base 412 in "bright" mode sends
                    // "light_cct_sensor_data 412".
                    if (AppFeature.BBK_LCM_LIGHT_SENSOR && testStr != null) {
                        if (testStr.equals("dark")) {
                            send_cmd = "light_sensor_data " + cali_value;
                        } else {
                            send_cmd = "light_cct_sensor_data " + cali_value;
                        }
                    } else {
                        send_cmd = "light_sensor_data " + cali_value;
                    }
                    LogUtil.d(TAG, "ret1=" + ret1);
                    if (ret1 == 1) {
                        LogUtil.d(TAG, "ok, write to nv");
                        // A null reply or the literal "error" becomes SAVE_NV_ERROR; any other
                        // reply counts as success.
                        String send_rsp = AppFeature.sendMessage(send_cmd);
                        if (send_rsp == null || send_rsp.equals("error")) {
                            mHandler.sendEmptyMessage(SAVE_NV_ERROR);
                        } else {
                            mHandler.sendEmptyMessage(SUCCESSED);
                        }
                    } else {
                        mHandler.sendEmptyMessage(FALURE);
                    }
                    // The logging runs after the result is posted, so the handler may already be
                    // showing the outcome.
                    LogUtil.d(TAG, "als_base_value=" + als_base_value
                            + "  als_base_value_min:" + als_base_value_min
                            + "  als_base_value_max:" + als_base_value_max);
                    LogUtil.d(TAG, " lightTestVal=[" + lightTestVal[0] + "," + lightTestVal[1] + "," + lightTestVal[2] + "]"
                            + " lightDefBase=[" + lightDefBase[0] + "," + lightDefBase[1] + "," + lightDefBase[2] + "]"
                            + " lightMinBase=[" + lightMinBase[0] + "," + lightMinBase[1] + "," + lightMinBase[2] + "]"
                            + " lightMaxBase=[" + lightMaxBase[0] + "," + lightMaxBase[1] + "," + lightMaxBase[2] + "]"
                    );

                    LogUtil.d(TAG, "cct_base_value=" + cct_base_value
                            + "  cct_base_value_min:" + cct_base_value_min
                            + "  cct_base_value_max:" + cct_base_value_max);
                    LogUtil.d(TAG, " cctTestVal=[" + cctTestVal[0] + "," + cctTestVal[1] + "," + cctTestVal[2] + "]"
                            + " cctDefBase=[" + cctDefBase[0] + "," + cctDefBase[1] + "," + cctDefBase[2] + "]"
                            + " cctMinBase=[" + cctMinBase[0] + "," + cctMinBase[1] + "," + cctMinBase[2] + "]"
                            + " cctMaxBase=[" + cctMaxBase[0] + "," + cctMaxBase[1] + "," + cctMaxBase[2] + "]"
                    );
                }
            } catch (Throwable ex) {
            }
        }
    };

    /**
     * Acts only in "bright" mode, whose background is white. White text and a white button hide
     * the text while a run is in progress; black text and the button_white drawable restore it
     * afterwards.
     */
    private void BrightSetVisibility(int color) {
        if (testStr != null && testStr.equals("bright")) {
            mTextLight.setTextColor(color);
            mTextLightValue.setTextColor(color);
            mTextCCT.setTextColor(color);
            mTextCCTValue.setTextColor(color);
            mStartButton.setTextColor(color);
            if (color == Color.WHITE) {
                mStartButton.setBackgroundColor(color);
            } else {
                mStartButton.setBackgroundResource(R.drawable.button_white);
            }
        }
    }

}
