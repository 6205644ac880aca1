package com.cymerio.engineermode.btb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.EngineerTestBase;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.fingerprint.FingerPrintCommon;
import com.cymerio.engineermode.fingerprint.FingerPrintUtil;
import com.cymerio.engineermode.utils.FeatureParser;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.PropertiesUtil;
import com.cymerio.engineermode.utils.ScreenManagerUtil;
import com.cymerio.engineermode.utils.SystemUtil;
import com.cymerio.engineermode.wifi.QrCode.QrCodeParameters;
import com.quaveria.EngineerSensorTestResult;
import com.quaveria.EngineerVivoSensorTest;
import com.zxing.encoding.EncodingHandler;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Also listens to the accelerometer to confirm the stress motion; fingerprintmanager,
 * mFingerprintTestCallback, sendFingerprintCmd and exitFingerprintTest are not declared here, so
 * they come from the FingerPrintCommon superclass chain.
 */
public class BtbDetectActivity extends FingerPrintCommon implements SensorEventListener {
    private static final String TAG = "BtbDetectActivity";

    /**
     * Passed to StatusBarManager.disable by reflection each time the window gains focus;
     * NORMAL_MODE_FLAG, 0, lifts the restriction again in onPause and onDestroy.
     */
    private static final int SCREENPINNING_MODE_FLAG = 0x3670000;
    private static final int NORMAL_MODE_FLAG = 0; // StatusBarManager.DISABLE_NONE
    /**
     * Message codes for mUIHandler. The probe codes have two uses: as their own message they mean
     * "poll again", and as arg1 of MSG_ERROR they tell the handler which loop to restart after it
     * repaints every row.
     */
    private final int MSG_COUNTING = 2;
    private final int MSG_FINISHED = 4;
    private final int MSG_EXCEPTION_VIEW = 5;
    private final int MSG_TP_TEST = 6;
    private final int MSG_FP_TEST = 8;
    private final int MSG_SIM_TEST = 9;
    private final int MSG_TF_TEST = 10;
    private final int MSG_SENSOR_PS_TEST = 11;
    private final int MSG_SENSOR_ALS_TEST = 12;
    private final int MSG_TOF_TEST = 13;
    private final int MSG_MIPI_TEST = 14;
    private final int SIM_MSG_ERROR = 15;
    private final int SIM_MSG_FINISHED = 16;
    private final int MSG_LASER_TEST = 17;
    private final int MSG_CCT_TEST = 18;
    /**
     * Unlike the other codes these two are protected static, so they are visible to subclasses and
     * to the rest of the package, not only inside this class.
     */
    protected static final int MSG_ERROR = 3;
    protected static final int MSG_CCM_TEST = 7;
    /**
     * One failure counter per probe. Most are raised on a pool or sensor thread and read on the UI
     * thread. mTfBtbErrorTimes is instead overwritten with the kernel's break count on every poll,
     * and the SIM counters are raised by the broadcast receiver.
     */
    private int mTpBtbErrorTimes = 0;
    private int mFpBtbErrorTimes = 0;
    private int mSim1BtbErrorTimes = 0;
    private int mSim2BtbErrorTimes = 0;
    private int mTfBtbErrorTimes = 0;
    private int mSensorPSBtbErrorTimes = 0;
    private int mSensorALSBtbErrorTimes = 0;
    private int mTofErrorTimes = 0;
    private int mMipiBtbErrorTimes = 0;
    private int mLaserModuleBtbErrorTimes = 0;
    private int mCctBtbErrorTimes = 0;
    /**
     * Per-item enable flags. startTest clears most of them when the matching node is absent, and
     * checkSlotState and the SIM entry paths rewrite the SIM and TF ones. MSG_ERROR repaints only
     * enabled rows, and testFinish uses the flags to pick its teardown writes.
     */
    private boolean mIsTofBtbSupport = true;
    private boolean mIsTpBtbSupport = true;
    private boolean mIsTfBtbSupport = false;
    private boolean mIsSim1BtbSupport = true;
    private boolean mIsSim2BtbSupport = true;
    /**
     * Set by getSlotState when the TF card shares a tray with SIM1 or SIM2; checkSlotState then
     * accepts either card of that pair.
     */
    private boolean mIsTfSim1OneSlot = false;
    private boolean mIsTfSim2OneSlot = false;
    private boolean mIsFpBtbSupport = true;
    private boolean mIsSensorPSBtbSupport = true;
    private boolean mIsSensorALSBtbSupport = true;
    private boolean mIsMipiBtbSupport = true;
    private boolean mIsLaserModuleBtbSupport = true;
    private boolean mIsCctBtbSupport = true;
    /**
     * Nodes read by the probes; whether a node exists when startTest runs decides whether its
     * probe starts at all.
     */
    private final String MIPI_DAT0_PATH = "/sys/lcm/lcm_esd_node";
    private final String TOUCHSCREEN_FIRMWARE_PATH = "/sys/touchscreen/firmware_version";
    private final String TF_PLUG_EMMC_PATH = "/sys/block/mmcblk1";
    private final String TF_PLUG_UFS_PATH = "/sys/block/mmcblk0";
    /**
     * Not final: isTfCardPlugIn replaces both with the node pair for the detected storage layout.
     * These defaults stay in use only when that check never ran or matched nothing.
     */
    private String TF_BREAK_COUNT_PATH = "/sys/kernel/debug/mmc1/int_count";
    private String TF_BREAK_ENABLE_PATH = "/sys/kernel/debug/mmc1/int_count_enable";
    private final String TF_BREAK_COUNT_PATH_EMMC = "/sys/kernel/debug/mmc1/int_cnt";
    private final String TF_BREAK_ENABLE_PATH_EMMC = "/sys/kernel/debug/mmc1/int_cnt_enable";
    private final String TF_BREAK_COUNT_PATH_UFS = "/sys/kernel/debug/mmc0/int_cnt";
    private final String TF_BREAK_ENABLE_PATH_UFS = "/sys/kernel/debug/mmc0/int_cnt_enable";
    private final String TOF_FILE_PATH = "/sys/addi9036/tof_detect";
    private final String LASER_APP0_CTRL_REG_PATH = "/sys/bus/platform/devices/soc:tof8801_ams/app0/app0_ctrl_reg";
    private int mSupportSimCounts = 0;
    private TextView mTextNotice;
    private Button mButtonTest;
    private TextView mTextBtbTP;
    private TextView mTextBtbTof;
    private TextView mTextBtbFP;
    private TextView mTextBtbCCMBack;
    private TextView mTextBtbCCMFront;
    private TextView mTextBtbCCMSubBack;
    private TextView mTextBtbCCMSub2Back;
    private TextView mTextBtbCCMSub3Back;
    private TextView mTextBtbCCMSubFront;
    private TextView mTextBtbSim1;
    private TextView mTextBtbSim2;
    private TextView mTextBtbTF;
    private TextView mTextBtbSensorPS;
    private TextView mTextBtbSensorALS;
    private TextView mTextTime;
    private LinearLayout mQRCodeLayout;
    private TextView mTextBtbMipiDate0;
    private TextView mTextBtbLaserModule;
    private TextView mTextBtbCct;
    /**
     * Created only when a SIM slot is watched. testFinish unregisters it and nulls it, so a second
     * teardown does not unregister it again.
     */
    private BroadcastReceiver mSimStateBroadcastReceiver = null;
    /**
     * Background looper for SensorRunnable, which keeps the blocking sensor test calls off the UI
     * thread. testFinish nulls mSensorHandler, which is why every post to it is null-checked.
     */
    private HandlerThread mHandlerThread;
    private Handler mSensorHandler;
    /**
     * Command codes passed to the sensor test interface; SensorRunnable switches between these
     * two.
     */
    private final int PS_RAWDATA_TEST = 0x00000021;
    private final int ALS_RAWDATA_TEST = 0x00000011;
    /**
     * Constant switch read by BtbLog; while it is true every BtbLog call reaches LogUtil.
     */
    private final boolean BTB_DEBUG_LOG_SWITCH = true;
    /**
     * True means no motion confirmation is required. detectEnvironment sets it false when the
     * check is enabled for a vibrate or fall item, and only onSensorChanged sets it back to true.
     */
    private boolean mIsBtbEnvironment = true;
    /**
     * Defaults for the stress check; detectEnvironment replaces each one with the property of the
     * same key when that property is set. X and Z become the countdown length in ticks of about
     * one second for vibrate and fall, and the Y values are passed to the detectors' constructors.
     */
    private int mBtbVibrateTimeX = 15;
    private int mBtbFallTimeZ = 15;
    private int mBtbFallIntervalErrorY1 = 80;
    private int mBtbFallAgravityErrorY2 = 500;
    private int mBtbVibrateFrequencyY1 = 25;
    private int mBtbVibrateAmplitudeY2 = 8;
    private int mBtbVibrateDetectMinTimeY3 = 1500;
    /**
     * detectEnvironment builds only the detector for the active item, and onSensorChanged picks by
     * the same item key, so the other detector stays null and is never called.
     */
    private MicrodropDetector mFallDetector;
    private VibrationDetector mVibrateDetector;
    /**
     * Countdown ticks left. mCountTime lowers it once a second, and onSensorChanged stops feeding
     * the detectors once it is no longer positive.
     */
    private int mTestTime = 15;
    /**
     * Sampling period in microseconds for registerListener: 10000 µs gives about 100 accelerometer
     * samples per second.
     */
    private final int SENSOR_DELAY_BTB = 10000;
    private SensorManager mEnvironmentSensorManager = null;
    /**
     * 0 while the run is going, 1 on pass, 2 on fail. It is passed to
     * EngineerTestBase.returnResult and decides the green or red background in returnResult.
     */
    private int mTestState = 0;
    private LinearLayout mLinearLayout;
    /**
     * Atomic because pool threads, the sensor thread and the UI thread all read it. Each probe
     * checks it before working, so setting it ends every loop at its next turn; onResume and
     * onPause also use it to decide whether to touch the keyguard.
     */
    private AtomicBoolean mIsStop = new AtomicBoolean(false);
    /**
     * Target passed to AppFeature.takeScreenShot when a run fails.
     */
    private final String mScreenPath = "/sdcard/BTBDetect";
    private ImageView mQRCodeView = null;
    private Bitmap mQrCodeBitmap = null;
    /**
     * mTestMode comes from the intent and picks how returnResult reports. mTestModeType is set
     * only by startsimTest, to 1, 2 or 3, and makes the countdown end with SIM_MSG_FINISHED
     * instead of MSG_FINISHED. Both reuse the MODE_* values.
     */
    private int mTestMode = 0;
    private int mTestModeType = 0;
    private final int MODE_MANUAL = 0;
    private final int MODE_AT_TOOL = 1;
    private final int MODE_AT_AUTODEVICE = 2;
    private final int MODE_AT_FOR_BSPTEST = 3;

    /**
     * Item key set by onNewIntent; it chooses the start path in onCreate and the detector in
     * detectEnvironment and onSensorChanged. The two BSP values are only passed on by
     * startBSPTest.
     */
    private String mTestItem;
    private int mBSPTestConfig;
    private int mBSPTestDefault;

    /**
     * Static, so its value outlives an activity instance; initParameter resets it to -1 at
     * creation, and each camera round moves it forward before starting the next camera.
     */
    protected static int mCameraIdIndex = -1;

    private EngineerVivoSensorTest mEngineerVivoSensorTest;

    /**
     * A single SensorRunnable is reused for both sensors; its type is switched before each post to
     * mSensorHandler.
     */
    private SensorRunnable mSensorBtbDetect;
    /**
     * Cached pool created in onCreate. Each execute first checks isShutdown, because testFinish
     * shuts the pool down while delayed handler messages can still arrive.
     */
    private ExecutorService mThreadPool;
    /**
     * CameraApi2Btb or CameraApi1Btb, chosen in onCreate; it is given mUIHandler and keeps its own
     * per-camera error counts, which the rows and the verdict read back.
     */
    private CameraBtb mCameraBtb;
    /**
     * Created with no looper argument during construction, so it binds to the main thread and all
     * view updates happen here. Workers post results to it, and testFinish nulls the field, which
     * is why workers null-check it before each post.
     */
    private Handler mUIHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Raw codes 0 and 1 belong to the fingerprint loop: 0 shares the MSG_FP_TEST
                // restart, and 1 first counts a fingerprint failure and updates that row.
                case 0:
                case MSG_FP_TEST: {
                    // restartFingerprintSpiTest sleeps 400 ms on the calling thread, so each
                    // fingerprint restart briefly blocks this handler.
                    restartFingerprintSpiTest();
                }
                break;
                case 1: {
                    mFpBtbErrorTimes++;
                    BtbLog("fp btb error " + mFpBtbErrorTimes);
                    mTextBtbFP.setText(getString(R.string.btb_fingerprint_test) + String.valueOf(mFpBtbErrorTimes));
                    restartFingerprintSpiTest();
                }
                break;
                // The countdown has ended. Setting mIsStop before the verdict makes every probe
                // loop quit at its next check instead of queuing more rounds.
                case MSG_FINISHED: {
                    mIsStop.set(true);
                    // False only when motion confirmation was enabled and never seen; the counters
                    // are then ignored and the run fails as an environment error.
                    if (mIsBtbEnvironment) {
                        // Pass needs every listed counter at zero, with the cameras checked
                        // through the no-argument getErrorTime(). Example: a single SIM1 drop
                        // leaves mSim1BtbErrorTimes at 1, so the run goes to MSG_EXCEPTION_VIEW
                        // with the fail text.
                        if (mTpBtbErrorTimes == 0 && mFpBtbErrorTimes == 0 &&
                                mCameraBtb.getErrorTime() == 0 && mSim1BtbErrorTimes == 0 && mSim2BtbErrorTimes == 0 &&
                                mTfBtbErrorTimes == 0 && mSensorPSBtbErrorTimes == 0 && mSensorALSBtbErrorTimes == 0 &&
                                (mMipiBtbErrorTimes == 0) && (mLaserModuleBtbErrorTimes == 0) && (mCctBtbErrorTimes == 0)) {
                            mTextNotice.setText(getString(R.string.text_complete));
                            mTestState = 1;
                            returnResult();
                        } else {
                            BtbLog("mTpBtbErrorTimes = " + mTpBtbErrorTimes);
                            BtbLog("mFpBtbErrorTimes = " + mFpBtbErrorTimes);
                            BtbLog("mBackCCMBtbErrorTimes = " + mCameraBtb.getErrorTime(true, 0));
                            BtbLog("mSubBackCCMBtbErrorTimes = " + mCameraBtb.getErrorTime(true, 1));
                            BtbLog("mSub2BackCCMBtbErrorTimes = " + mCameraBtb.getErrorTime(true, 2));
                            BtbLog("mSub3BackCCMBtbErrorTimes = " + mCameraBtb.getErrorTime(true, 3));
                            BtbLog("mFrontCCMBtbErrorTimes = " + mCameraBtb.getErrorTime(false, 0));
                            BtbLog("mSubFrontCCMBtbErrorTimes = " + mCameraBtb.getErrorTime(false, 1));
                            BtbLog("mSim1BtbErrorTimes = " + mSim1BtbErrorTimes);
                            BtbLog("mSim2BtbErrorTimes = " + mSim2BtbErrorTimes);
                            BtbLog("mTfBtbErrorTimes = " + mTfBtbErrorTimes);
                            BtbLog("mSensorPSBtbErrorTimes = " + mSensorPSBtbErrorTimes);
                            BtbLog("mSensorALSBtbErrorTimes = " + mSensorALSBtbErrorTimes);
                            // Failures go through MSG_EXCEPTION_VIEW instead of being reported
                            // here, so every failing path shares the same screenshot-then-report
                            // sequence.
                            obtainMessage(MSG_EXCEPTION_VIEW, getString(R.string.btb_test_fail)).sendToTarget();
                        }
                    } else {
                        BtbLog("btb environment exception");
                        obtainMessage(MSG_EXCEPTION_VIEW, getString(R.string.btb_test_env_exception)).sendToTarget();
                    }
                }
                break;
                // Shows the ticks left from arg1 and calls mCountTime inline; mCountTime schedules
                // the next MSG_COUNTING, so the two together form the one-second loop.
                case MSG_COUNTING: {
                    mTextNotice.setText(getString(R.string.test_running));
                    mTextTime.setText(String.valueOf(msg.arg1));
                    mCountTime.run();
                }
                break;
                // A probe reported a failure. The background turns red and stays red, and every
                // enabled row is repainted from the current counters; the sender has already
                // updated its own counter before posting.
                case MSG_ERROR: {
                    mLinearLayout.setBackgroundColor(Color.RED);
                    if (mIsTpBtbSupport) {
                        mTextBtbTP.setText(getString(R.string.btb_tp_test) + String.valueOf(mTpBtbErrorTimes));
                    }
                    if (mIsFpBtbSupport) {
                        mTextBtbFP.setText(getString(R.string.btb_fingerprint_test) + String.valueOf(mFpBtbErrorTimes));
                    }
                    // Back camera rows take their label from the camera's Type when
                    // setBackErrorText recognises it, and otherwise from their position.
                    CameraItem item;
                    if (mCameraBtb.getCameraNumber(true) > 0) {
                        item = mCameraBtb.getCameraItem(true, 0);
                        if (!setBackErrorText(item, mTextBtbCCMBack)) {
                            mTextBtbCCMBack.setText(getString(R.string.btb_back_camera_test) + mCameraBtb.getErrorTime(true, 0));
                        }
                    }
                    if (mCameraBtb.getCameraNumber(true) > 1) {
                        item = mCameraBtb.getCameraItem(true, 1);
                        if (!setBackErrorText(item, mTextBtbCCMSubBack)) {
                            mTextBtbCCMSubBack.setText(getString(R.string.btb_sub_back_camera_test) + mCameraBtb.getErrorTime(true, 1));
                        }
                    }
                    if (mCameraBtb.getCameraNumber(true) > 2) {
                        item = mCameraBtb.getCameraItem(true, 2);
                        if (!setBackErrorText(item, mTextBtbCCMSub2Back)) {
                            mTextBtbCCMSub2Back.setText(getString(R.string.btb_sub2_back_camera_test) + mCameraBtb.getErrorTime(true, 2));
                        }
                    }
                    if (mCameraBtb.getCameraNumber(true) > 3) {
                        item = mCameraBtb.getCameraItem(true, 3);
                        if (!setBackErrorText(item, mTextBtbCCMSub3Back)) {
                            mTextBtbCCMSub3Back.setText(getString(R.string.btb_sub3_back_camera_test) + mCameraBtb.getErrorTime(true, 3));
                        }
                    }
                    if (mCameraBtb.getCameraNumber(false) > 0) {
                        mTextBtbCCMFront.setText(getString(R.string.btb_front_camera_test) + mCameraBtb.getErrorTime(false, 0));
                    }
                    if (mCameraBtb.getCameraNumber(false) > 1) {
                        mTextBtbCCMSubFront.setText(getString(R.string.btb_sub_front_camera_test) + mCameraBtb.getErrorTime(false, 1));
                    }
                    if (mIsSim1BtbSupport) {
                        mTextBtbSim1.setText(getString(R.string.btb_sim1_test) + String.valueOf(mSim1BtbErrorTimes));
                    }
                    if (mIsSim2BtbSupport) {
                        mTextBtbSim2.setText(getString(R.string.btb_sim2_test) + String.valueOf(mSim2BtbErrorTimes));
                    }
                    if (mIsTfBtbSupport) {
                        mTextBtbTF.setText(getString(R.string.btb_tf_test) + String.valueOf(mTfBtbErrorTimes));
                    }
                    if (mIsSensorPSBtbSupport) {
                        mTextBtbSensorPS.setText(getString(R.string.btb_sensor_ps_test) + String.valueOf(mSensorPSBtbErrorTimes));
                    }
                    if (mIsSensorALSBtbSupport) {
                        mTextBtbSensorALS.setText(getString(R.string.btb_sensor_als_test) + String.valueOf(mSensorALSBtbErrorTimes));
                    }
                    if (mIsTofBtbSupport) {
                        mTextBtbTof.setText(getString(R.string.btb_tof_test) + String.valueOf(mTofErrorTimes));
                    }
                    if (mIsMipiBtbSupport) {
                        mTextBtbMipiDate0.setText(getString(R.string.btb_mipi_data0_test) + String.valueOf(mMipiBtbErrorTimes));
                    }
                    if (mIsLaserModuleBtbSupport) {
                        mTextBtbLaserModule.setText(getString(R.string.btb_laser_module_test) + String.valueOf(mLaserModuleBtbErrorTimes));
                    }
                    if (mIsCctBtbSupport) {
                        mTextBtbCct.setText(getString(R.string.btb_cct_test) + String.valueOf(mCctBtbErrorTimes));
                    }
                    // Restarts the loop named by arg1. Any wait before the retry is the delay the
                    // sender put on its MSG_ERROR, so TF failures and a missing touch node retry
                    // with no pause at all.
                    if (msg.arg1 == MSG_TP_TEST) {
                        if (!mThreadPool.isShutdown()) {
                            mThreadPool.execute(mTpBtbDetect);
                        }
                    } else if (msg.arg1 == MSG_FP_TEST) {
                        restartFingerprintSpiTest();
                    } else if (msg.arg1 == MSG_CCM_TEST) {
                        // Same camera rotation as MSG_CCM_TEST: the index moves forward and wraps
                        // to 0 at the list size, so with three cameras it runs 0, 1, 2, 0.
                        mCameraIdIndex++;
                        if (mCameraIdIndex == mCameraBtb.mCameraList.size()) {
                            mCameraIdIndex = 0;
                        }
                        mCameraBtb.startTest();
                    } else if (msg.arg1 == MSG_TF_TEST) {
                        if (!mThreadPool.isShutdown()) {
                            mThreadPool.execute(mTfBtbDetect);
                        }
                    } else if (msg.arg1 == MSG_SIM_TEST) {
                        // SIM errors are reported by the broadcast receiver, nothing to restart
                    } else if (msg.arg1 == MSG_SENSOR_PS_TEST) {
                        // The sender chose arg1 as the other sensor's code, so after a failure PS
                        // and ALS keep alternating just as they do after a pass.
                        mSensorBtbDetect.setmSensorType(PS_RAWDATA_TEST);
                        if (mSensorHandler != null) {
                            mSensorHandler.post(mSensorBtbDetect);
                        }
                    } else if (msg.arg1 == MSG_SENSOR_ALS_TEST) {
                        mSensorBtbDetect.setmSensorType(ALS_RAWDATA_TEST);
                        if (mSensorHandler != null) {
                            mSensorHandler.post(mSensorBtbDetect);
                        }
                    } else if (msg.arg1 == MSG_TOF_TEST) {
                        if (!mThreadPool.isShutdown()) {
                            mThreadPool.execute(mTofDetect);
                        }
                    } else if (msg.arg1 == MSG_MIPI_TEST) {
                        if (!mThreadPool.isShutdown()) {
                            mThreadPool.execute(mMipiBtbDetect);
                        }
                    } else if (msg.arg1 == MSG_LASER_TEST) {
                        if (!mThreadPool.isShutdown()) {
                            mThreadPool.execute(mLaserModuleBtbDetect);
                        }
                    } else if (msg.arg1 == MSG_CCT_TEST) {
                        if (!mThreadPool.isShutdown()) {
                            mThreadPool.execute(mCctBtbDetect);
                        }
                    }
                }
                break;
                // Success path of a probe loop: run the probe again. The early return once the
                // pool is shut down is what lets these loops stop after testFinish.
                case MSG_MIPI_TEST: {
                    if (mThreadPool.isShutdown()) {
                        return;
                    }
                    mThreadPool.execute(mMipiBtbDetect);
                }
                break;
                case MSG_TOF_TEST: {
                    if (mThreadPool.isShutdown()) {
                        return;
                    }
                    mThreadPool.execute(mTofDetect);
                }
                break;
                case MSG_SENSOR_PS_TEST: {
                    mSensorBtbDetect.setmSensorType(PS_RAWDATA_TEST);
                    if (mSensorHandler != null) {
                        mSensorHandler.post(mSensorBtbDetect);
                    }
                }
                break;
                case MSG_SENSOR_ALS_TEST: {
                    mSensorBtbDetect.setmSensorType(ALS_RAWDATA_TEST);
                    if (mSensorHandler != null) {
                        mSensorHandler.post(mSensorBtbDetect);
                    }
                }
                break;
                case MSG_TF_TEST: {
                    if (mThreadPool.isShutdown()) {
                        return;
                    }
                    mThreadPool.execute(mTfBtbDetect);
                }
                break;
                // Skipped once this activity or the camera helper has stopped. Since
                // mCameraIdIndex starts at -1, the first message selects camera 0, and the index
                // wraps back to 0 after the last entry of mCameraList.
                case MSG_CCM_TEST: {
                    if (mIsStop.get() || mCameraBtb.ismIsStop()) {
                        return;
                    }
                    BtbLog("handleMessage MSG_CCM_TEST");
                    mCameraIdIndex++;
                    if (mCameraIdIndex == mCameraBtb.mCameraList.size()) {
                        mCameraIdIndex = 0;
                    }
                    mCameraBtb.startTest();
                }
                break;
                case MSG_TP_TEST: {
                    if (mThreadPool.isShutdown()) {
                        return;
                    }
                    mThreadPool.execute(mTpBtbDetect);
                }
                break;
                // Final failure path. Clearing the queue first cancels the countdown and all
                // pending retries; the screenshot runnable is posted afterwards, so it survives
                // that clear. Two seconds later the state becomes 2 even if the screenshot failed.
                case MSG_EXCEPTION_VIEW: {
                    removeCallbacksAndMessages(null);
                    LogUtil.d(TAG, "MSG_EXCEPTION_VIEW msg: " + msg.obj);
                    mTextNotice.setText((String) msg.obj);
                    Toast.makeText(BtbDetectActivity.this,
                            getString(R.string.btb_is_taking_screenshot), Toast.LENGTH_SHORT).show();
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!AppFeature.takeScreenShot(mScreenPath)) {
                                LogUtil.d(TAG, "take screenshot failed");
                            }
                            mTestState = 2;
                            returnResult();
                        }
                    }, 2000);
                }
                break;
                case MSG_LASER_TEST: {
                    if (mThreadPool.isShutdown()) {
                        return;
                    }
                    mThreadPool.execute(mLaserModuleBtbDetect);
                }
                break;
                case MSG_CCT_TEST: {
                    if (mThreadPool.isShutdown()) {
                        return;
                    }
                    mThreadPool.execute(mCctBtbDetect);
                }
                break;
                // SIM error from a startsimTest run. The receiver has already raised the counter;
                // only the SIM rows are repainted and nothing is restarted, because SIM errors
                // arrive as broadcasts, not from polling.
                case SIM_MSG_ERROR: {
                    mLinearLayout.setBackgroundColor(Color.RED);
                    int whatMessage = msg.arg1;
                    if (mIsSim1BtbSupport) {
                        mTextBtbSim1.setText(getString(R.string.btb_sim1_test) + String.valueOf(mSim1BtbErrorTimes));
                    }
                    if (mIsSim2BtbSupport) {
                        mTextBtbSim2.setText(getString(R.string.btb_sim2_test) + String.valueOf(mSim2BtbErrorTimes));
                    }
                }
                break;
                // Verdict for runs started by startsimTest. A mode-1 run fails on any SIM1 error
                // and a mode-2 run on any SIM2 error; when the checked counter is zero the run
                // passes with state 1. mTestMode stays MODE_MANUAL for these items, so
                // returnResult reports the manual way.
                case SIM_MSG_FINISHED: {
                    mIsStop.set(true);
                    BtbLog("jsmith mSim1BtbErrorTimes = " + mSim1BtbErrorTimes);
                    if (mIsBtbEnvironment) {
                        if (mSim1BtbErrorTimes != 0 && mTestModeType == MODE_AT_TOOL) {
                            BtbLog("mSim1BtbErrorTimes = " + mSim1BtbErrorTimes);
                            obtainMessage(MSG_EXCEPTION_VIEW, getString(R.string.btb_test_fail)).sendToTarget();
                        } else if (mSim2BtbErrorTimes != 0 && mTestModeType == MODE_AT_AUTODEVICE) {
                            BtbLog("mSim2BtbErrorTimes = " + mSim2BtbErrorTimes);
                            obtainMessage(MSG_EXCEPTION_VIEW, getString(R.string.btb_test_fail)).sendToTarget();
                        } else if ((mSim1BtbErrorTimes != 0 || mSim1BtbErrorTimes != 0) && mTestModeType == MODE_AT_FOR_BSPTEST) {
                            BtbLog("mSim2BtbErrorTimes = " + mSim2BtbErrorTimes);
                            BtbLog("mSim1BtbErrorTimes = " + mSim1BtbErrorTimes);
                            obtainMessage(MSG_EXCEPTION_VIEW, getString(R.string.btb_test_fail)).sendToTarget();
                        } else {
                            BtbLog("mSim1BtbErrorTimes = " + mSim1BtbErrorTimes);
                            mTextNotice.setText(getString(R.string.text_complete));
                            mTestState = 1;
                            returnResult();
                        }
                    } else {
                        BtbLog("btb environment exception");
                        obtainMessage(MSG_EXCEPTION_VIEW, getString(R.string.btb_test_env_exception)).sendToTarget();
                    }
                }
                break;
                default: {

                }
                break;

            }
        }
    };

    /**
     * Order matters: views are bound before anything writes to them, onNewIntent sets mTestItem
     * and the mode before the branch below reads them, and the sensor thread, camera helper and
     * pool exist before startTest posts or runs work on them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d(TAG, "onCreate");
        // Keeps the display on while this screen is up, so the countdown and rows stay visible
        // throughout the run.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.btb_screen);
        initTextView(0);
        initParameter();
        onNewIntent(getIntent());
        mHandlerThread = new HandlerThread("SensorBtbDetectHT");
        mHandlerThread.start();
        mSensorHandler = new Handler(mHandlerThread.getLooper());
        // Without fingerprint support the manager stays null, and startTest reads null as "skip
        // the fingerprint item".
        if (FingerPrintUtil.isSupportFingerPrint(this)) {
            LogUtil.d(TAG, "support FingerPrint");
            fingerprintmanager = getFingerprintManager(mUIHandler);
        } else {
            LogUtil.d(TAG, "skip FingerPrint");
            fingerprintmanager = null;
            mIsFpBtbSupport = false;
        }
        // One product model always skips the fingerprint item, whatever the hardware check
        // returned.
        if(AppFeature.getProductModel().contains("TD1909")){
            fingerprintmanager = null;
            mIsFpBtbSupport = false;
        }
        // Picks the camera helper by SystemUtil.isSupportCamera2(); both variants are given this
        // activity and mUIHandler.
        if (SystemUtil.isSupportCamera2()) {
            mCameraBtb = new CameraApi2Btb(this, mUIHandler);
        } else {
            mCameraBtb = new CameraApi1Btb(this, mUIHandler);
        }

        mEngineerVivoSensorTest = EngineerVivoSensorTest.getInstance();
        // Starts as a proximity read; startTest posts this instance first, so PS runs before ALS.
        mSensorBtbDetect = new SensorRunnable(PS_RAWDATA_TEST);
        mThreadPool = Executors.newCachedThreadPool();
        // BSP handoff run: no motion confirmation and no TF or SIM items. detectEnvironment is
        // skipped, so the countdown keeps its default of 15 ticks.
        if ("btb_bsptest".equals(mTestItem)) {
            mIsBtbEnvironment = true;
            mIsTfBtbSupport = false;
            mIsSim1BtbSupport = false;
            mIsSim2BtbSupport = false;
            startTest();
        } else if ("sim1_btb_test".equals(mTestItem)) {
            if (isEnteredVirtualSim()) {
                LogUtil.d(TAG, "virtual SIM");
                try {
                    // Removes the flag file from shared storage before leaving; the delete result
                    // is only logged and any exception is printed.
                    File VirtualSIMFlagFile = new File("/sdcard/VirtualSIMFlag");
                    if (VirtualSIMFlagFile.exists()) {
                        LogUtil.d(TAG, "delete:" + VirtualSIMFlagFile.delete());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Toast.makeText(getApplication(), getString(R.string.btb_virtual_sim_exit), Toast.LENGTH_LONG).show();
                SystemUtil.setSystemProperty("sys.btb.status", "2");
                finish();
                return;
            }
            if (isSimExist(0) && isSimExist(1)) {
                Toast.makeText(getApplication(), getString(R.string.btb_sim1_plug), Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            // For a SIM item detectEnvironment only reloads the thresholds: mIsBtbEnvironment
            // stays true, the countdown keeps its default and no accelerometer listener is
            // registered. startsimTest(1) then watches slot 0 alone.
            if (mIsSim1BtbSupport && isSimExist(0)) {
                detectEnvironment();
                startsimTest(1);
            } else {
                Toast.makeText(getApplication(), getString(R.string.btb_sim1_plug), Toast.LENGTH_LONG).show();
                SystemUtil.setSystemProperty("sys.btb.status", "0");
                finish();
                return;
            }
        } else if ("sim2_btb_test".equals(mTestItem)) {
            // Same sequence as the SIM1 path, but for slot 1, ending in startsimTest(2).
            if (isEnteredVirtualSim()) {
                LogUtil.d(TAG, "virtual SIM");
                try {
                    File VirtualSIMFlagFile = new File("/sdcard/VirtualSIMFlag");
                    if (VirtualSIMFlagFile.exists()) {
                        LogUtil.d(TAG, "delete:" + VirtualSIMFlagFile.delete());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Toast.makeText(getApplication(), getString(R.string.btb_virtual_sim_exit), Toast.LENGTH_LONG).show();
                SystemUtil.setSystemProperty("sys.btb.status", "2");
                finish();
                return;
            }
            if (isSimExist(0) && isSimExist(1)) {
                Toast.makeText(getApplication(), getString(R.string.btb_sim2_plug), Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            if (mIsSim2BtbSupport && isSimExist(1)) {
                detectEnvironment();
                startsimTest(2);
            } else {
                Toast.makeText(getApplication(), getString(R.string.btb_sim2_plug), Toast.LENGTH_LONG).show();
                SystemUtil.setSystemProperty("sys.btb.status", "0");
                finish();
                return;
            }
        } else {
            // Default path for the vibrate and fall items. The slot check can disable TF or a SIM
            // and also selects the TF node paths, so it must finish before startTest reads them.
            if (!checkSlotState()) {
                finish();
                return;
            }
            detectEnvironment();
            startTest();
        }
    }


    /**
     * Applies the status bar lock again on every focus change, including when focus returns after
     * a dialog or toast; failures are printed and ignored.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        try {
            disableStatusBar(SCREENPINNING_MODE_FLAG);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Looks up StatusBarManager.disable(int) by reflection and calls it on the "statusbar" system
     * service with the given flag. The caught lookup and invoke errors are printed, and the bar
     * keeps its previous state.
     */
    private void disableStatusBar(int modeFlag) {
        Class<?> clsStatusBarManager;
        Method methodDisable;
        Object statusBarManagerService;
        try {
            clsStatusBarManager = Class.forName("android.app.StatusBarManager");
            statusBarManagerService = getSystemService("statusbar");
            methodDisable = clsStatusBarManager.getMethod("disable", int.class);
            try {
                methodDisable.invoke(statusBarManagerService, modeFlag);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the test_item extra to an item key, a title and a reporting mode; each vibrate or fall
     * variant differs only in mode. A null intent, a missing extra or an unknown value finishes
     * the activity. Example: "at_tool_btb_fall" gives mTestItem "btb_fall_test" and MODE_AT_TOOL.
     * A later intent changes only these fields and does not restart any loop.
     */
    @Override
    public void onNewIntent(Intent intent) {
        LogUtil.d(TAG, "onNewIntent");
        if (intent == null) {
            BtbLog("invalid intent null!");
            finish();
            return;
        }
        String diffMode;
        try {
            diffMode = intent.getStringExtra("test_item");
            if (diffMode == null) {
                BtbLog("test_item null!");
                finish();
                return;
            }
        } catch (Exception e) {
            BtbLog("get intent fail");
            finish();
            return;
        }
        BtbLog("diffMode test_item: " + diffMode);
        if ("manual_btb_vibrate".equals(diffMode)) {
            mTestItem = "btb_vibrate_test";
            setTitle(R.string.btb_vibrate_test);
            mTestMode = MODE_MANUAL;
        } else if ("manual_btb_fall".equals(diffMode)) {
            mTestItem = "btb_fall_test";
            setTitle(R.string.btb_fall_test);
            mTestMode = MODE_MANUAL;
        } else if ("at_tool_btb_vibrate".equals(diffMode)) {
            mTestItem = "btb_vibrate_test";
            setTitle(R.string.btb_vibrate_test);
            mTestMode = MODE_AT_TOOL;
        } else if ("at_tool_btb_fall".equals(diffMode)) {
            mTestItem = "btb_fall_test";
            setTitle(R.string.btb_fall_test);
            mTestMode = MODE_AT_TOOL;
        } else if ("at_autodevice_btb_vibrate".equals(diffMode)) {
            mTestItem = "btb_vibrate_test";
            setTitle(R.string.btb_vibrate_test);
            mTestMode = MODE_AT_AUTODEVICE;
        } else if ("at_autodevice_btb_fall".equals(diffMode)) {
            mTestItem = "btb_fall_test";
            setTitle(R.string.btb_fall_test);
            mTestMode = MODE_AT_AUTODEVICE;
        } else if ("at_for_btb_bsptest".equals(diffMode)) {
            mTestItem = "btb_bsptest";
            setTitle(R.string.btb_check);
            mTestMode = MODE_AT_FOR_BSPTEST;
            // Only the BSP item reads these two ints; both default to 0 and are passed on
            // unchanged by startBSPTest.
            mBSPTestConfig = intent.getIntExtra("test_config", 0);
            mBSPTestDefault = intent.getIntExtra("test_default", 0);
        } else if ("sim1_btb_fall".equals(diffMode)) {
            mTestItem = "sim1_btb_test";
            setTitle(R.string.sim1_btb_fall_test);
            mTestMode = MODE_MANUAL;
        } else if ("sim2_btb_fall".equals(diffMode)) {
            mTestItem = "sim2_btb_test";
            setTitle(R.string.sim2_btb_fall_test);
            mTestMode = MODE_MANUAL;
        } else {
            BtbLog("test_item unknown!");
            finish();
            return;
        }
    }

    /**
     * The keyguard is disabled only while the run is live, so a finished screen can lock normally.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.d(TAG, "Resume");
        SystemUtil.disableUpSlide(this);
        if (!mIsStop.get()) {
            ScreenManagerUtil.disableKeyguard(this, false);
        }
    }

    /**
     * Lifts the status bar lock; the keyguard is restored only if the run is still live, the same
     * condition onResume used to disable it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        disableStatusBar(NORMAL_MODE_FLAG);
        if (!mIsStop.get()) {
            ScreenManagerUtil.enableKeyguard(this);
        }
    }

    /**
     * Undoes the disableUpSlide call made in onResume.
     */
    @Override
    protected void onStop() {
        super.onStop();
        SystemUtil.enableUpSlide(this);
    }

    /**
     * returnResult may already have run testFinish. Its null checks and the isShutdown guard make
     * most of a second call do nothing. The QR bitmap is recycled here because the auto-device
     * result keeps it on screen until the activity ends.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "onDestroy");
        testFinish();
        if (mQrCodeBitmap != null) {
            mQrCodeBitmap.recycle();
            mQrCodeBitmap = null;
        }

        disableStatusBar(NORMAL_MODE_FLAG); // restore status bar
        BtbLog("have destroyed tests");
    }


    /**
     * In MODE_AT_AUTODEVICE every key press is consumed so the fixture run cannot be interrupted.
     * Holding volume up until the repeat count passes 60 reports the current mTestState through
     * the same call that manual mode uses.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LogUtil.d(TAG, "onKeyDown keyCode=" +  keyCode + ",repeat=" + event.getRepeatCount());
        if (mTestMode == MODE_AT_AUTODEVICE) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && event.getRepeatCount() > 60) {
                LogUtil.d(TAG, "manual press 3 seconds, exit test!");
                EngineerTestBase.returnResult(this, true, mTestItem, mTestState);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Consumes key releases in the auto-device mode as well, so neither half of a key event
     * reaches the system.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        LogUtil.d(TAG, "onKeyUp keyCode=" +  keyCode + ",repeat=" + event.getRepeatCount());
        if (mTestMode == MODE_AT_AUTODEVICE) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Mode 0 binds the views once in onCreate and hides the QR area; it must run before any other
     * mode or row update, or the fields are still null. Mode 1 hides the notice, button, timer and
     * item rows so the QR code stands out after an auto-device result. Mode 2 only shows the test
     * button.
     */
    private void initTextView(int mode) {


        if (mode == 0) {
            mLinearLayout = (LinearLayout) findViewById(R.id.linearlayout);
            mTextNotice = (TextView) findViewById(R.id.id_notice);
            mButtonTest = (Button) findViewById(R.id.id_button_test);
            mTextBtbTP = (TextView) findViewById(R.id.id_btb_tp);
            mTextBtbTof = (TextView) findViewById(R.id.id_btb_tof);
            mTextBtbFP = (TextView) findViewById(R.id.id_btb_fingerprint);
            mTextBtbCCMBack = (TextView) findViewById(R.id.id_btb_camera_back);
            mTextBtbCCMFront = (TextView) findViewById(R.id.id_btb_camera_front);
            mTextBtbCCMSubBack = (TextView) findViewById(R.id.id_btb_camera_sub_back);
            mTextBtbCCMSub2Back = (TextView) findViewById(R.id.id_btb_camera_sub2_back);
            mTextBtbCCMSub3Back = (TextView) findViewById(R.id.id_btb_camera_sub3_back);
            mTextBtbCCMSubFront = (TextView) findViewById(R.id.id_btb_camera_sub_front);
            mTextBtbSim1 = (TextView) findViewById(R.id.id_btb_sim1);
            mTextBtbSim2 = (TextView) findViewById(R.id.id_btb_sim2);
            mTextBtbTF = (TextView) findViewById(R.id.id_btb_tf);
            mTextBtbSensorPS = (TextView) findViewById(R.id.id_btb_sensor_ps);
            mTextBtbSensorALS = (TextView) findViewById(R.id.id_btb_sensor_als);
            mTextTime = (TextView) findViewById(R.id.id_time);
            mTextBtbMipiDate0 = (TextView) findViewById(R.id.id_mipi_data0);
            mTextBtbLaserModule = (TextView) findViewById(R.id.id_btb_laser_module);
            mTextBtbCct = (TextView) findViewById(R.id.id_btb_cct);
            mQRCodeLayout = (LinearLayout) findViewById(R.id.id_QR_code_bg);
            mQRCodeView = (ImageView) findViewById(R.id.id_QR_code);
            mQRCodeLayout.setVisibility(View.GONE);
        } else if (1 == mode) {
            mTextNotice.setVisibility(View.GONE);
            mButtonTest.setVisibility(View.GONE);
            mTextBtbTP.setVisibility(View.GONE);
            mTextBtbTof.setVisibility(View.GONE);
            mTextBtbFP.setVisibility(View.GONE);
            mTextBtbCCMBack.setVisibility(View.GONE);
            mTextBtbCCMFront.setVisibility(View.GONE);
            mTextBtbCCMSubBack.setVisibility(View.GONE);
            mTextBtbCCMSub2Back.setVisibility(View.GONE);
            mTextBtbCCMSub3Back.setVisibility(View.GONE);
            mTextBtbCCMSubFront.setVisibility(View.GONE);
            mTextBtbSim1.setVisibility(View.GONE);
            mTextBtbSim2.setVisibility(View.GONE);
            mTextBtbTF.setVisibility(View.GONE);
            mTextBtbSensorPS.setVisibility(View.GONE);
            mTextBtbSensorALS.setVisibility(View.GONE);

            mTextTime.setVisibility(View.GONE);
        } else if (2 == mode) {
            mButtonTest.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets the static camera index, which would otherwise carry the last value from an earlier
     * instance into this run.
     */
    private void initParameter() {
        mCameraIdIndex = -1;
    }

    /**
     * Stops everything so that work still running ends quietly. mIsStop is set first, so probes
     * return at their next check. The queues and the sensor thread are then dropped and mUIHandler
     * is nulled, so workers still in flight skip their post. The listener, receiver and sensor
     * devices are released, and the pool is shut down last; shutdown does not interrupt tasks
     * already running.
     */
    private void testFinish() {
        mIsStop.set(true);
        if (null != mCameraBtb) {
            mCameraBtb.exitTest();
        }
        if (mSensorHandler != null) {
            mSensorHandler.removeCallbacksAndMessages(null);
            mSensorHandler = null;
        }
        if (mHandlerThread != null) {
            // quitSafely lets a SensorRunnable already inside run() finish, while messages
            // scheduled for later are dropped.
            mHandlerThread.quitSafely();
            mHandlerThread = null;
        }
        if (null != mUIHandler) {
            mUIHandler.removeCallbacksAndMessages(null);
            mUIHandler = null;
        }
        if (null != mEnvironmentSensorManager) {
            mEnvironmentSensorManager.unregisterListener(this);
        }
        if (mIsTpBtbSupport) {
            AppFeature.sendMessage("write_policy_file:0:" + TF_BREAK_ENABLE_PATH);
        }
        if (mIsFpBtbSupport) {
            AppFeature.sendMessage("write_policy_file:1001:/sys/touchscreen/device_reset");
        }
        // The receiver exists only if a SIM item ran; nulling it stops a repeated teardown from
        // unregistering it again.
        if ((mIsSim1BtbSupport || mIsSim2BtbSupport) && null != mSimStateBroadcastReceiver) {
            unregisterReceiver(mSimStateBroadcastReceiver);
            mSimStateBroadcastReceiver = null;
        }
        if (null != mSensorBtbDetect) {
            // Sends the sensor test close command so the proximity and light test devices are
            // released.
            mSensorBtbDetect.closeDevice();
        }
        if (mThreadPool != null && !mThreadPool.isShutdown()) {
            mThreadPool.shutdown();
        }
    }

    /**
     * While the countdown is still positive, passes only the z axis to the active detector. A
     * return of 2 from the vibration detector or 4 from the drop detector means the motion was
     * seen; mIsBtbEnvironment then stays true for the rest of the run. Any other return only logs
     * the detector's state.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        synchronized (this) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // The drop detector receives wall-clock milliseconds taken here, not the sensor
                // event's own timestamp.
                long timeStamp = System.currentTimeMillis();
                float x = event.values[0];
                float y = event.values[1];
                float z = event.values[2];
                LogUtil.d("BTB_DEBUG", x + "\t\t\t\t" + y + "\t\t\t\t" + z);
                if (mTestTime > 0) {
                    if ("btb_vibrate_test".equals(mTestItem)) {
                        if (2 == mVibrateDetector.write(z)) {
                            LogUtil.d("BTB_DEBUG", "BTB vibrate environment detected");
                            mIsBtbEnvironment = true;
                        } else {
                            LogUtil.d("BTB_DEBUG", "vibrate state:" + mVibrateDetector.read());
                        }
                    } else if ("btb_fall_test".equals(mTestItem)) {
                        if (4 == mFallDetector.write(timeStamp, z)) {
                            LogUtil.d("BTB_DEBUG", "BTB fall environment detected");
                            mIsBtbEnvironment = true;
                        } else {
                            LogUtil.d("BTB_DEBUG", "fall state:" + mFallDetector.read());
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
     * Labels a back camera row by the camera's reported Type, compared without case, instead of by
     * position. A null item or an unknown Type returns false, and the caller then writes the
     * positional label. Example: a "Wide" item at index 0 shows the sub-back label, with its own
     * ErrorTimes, on the main back row.
     */
    private boolean setBackErrorText(CameraItem item, TextView tv) {
        if (null == item) {
            return false;
        }
        if ("RTBOnly".equalsIgnoreCase(item.Type)) {
            tv.setText(getString(R.string.btb_sub2_back_camera_test) + item.ErrorTimes);
        } else if ("Master".equalsIgnoreCase(item.Type)) {
            tv.setText(getString(R.string.btb_back_camera_test) + item.ErrorTimes);
        } else if ("Wide".equalsIgnoreCase(item.Type)) {
            tv.setText(getString(R.string.btb_sub_back_camera_test) + item.ErrorTimes);
        } else if ("Macro".equalsIgnoreCase(item.Type)) {
            tv.setText(getString(R.string.btb_sub3_back_camera_test) + item.ErrorTimes);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Starts the countdown and a SIM-state watch. An index of 1 selects slot 0 and mTestModeType
     * 1, 2 selects slot 1 and type 2, and any other value selects both slots and type 3. Its
     * receiver reports through SIM_MSG_ERROR, which repaints only the SIM rows.
     */
    private void startsimTest(int simIndex) {
        if (null != mUIHandler) {
            mUIHandler.post(mCountTime);
        }
        if (1 == simIndex) { //sim1
            mIsSim1BtbSupport = true;
            mIsSim2BtbSupport = false;
            mTestModeType = MODE_AT_TOOL;
        } else if (2 == simIndex) { //sim2
            mIsSim1BtbSupport = false;
            mIsSim2BtbSupport = true;
            mTestModeType = MODE_AT_AUTODEVICE;
        } else { //sim1 and sim2
            mIsSim1BtbSupport = true;
            mIsSim2BtbSupport = true;
            mTestModeType = MODE_AT_FOR_BSPTEST;
        }

        if (mIsSim1BtbSupport || mIsSim2BtbSupport) {
            mSimStateBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context conmText, Intent intent) {
                    String action = intent.getAction();
                    BtbLog("action" + action);
                    // Only a change that leaves the slot without a card counts. Phone ids other
                    // than 0 and 1, including the -1 default when the extra is missing, change
                    // nothing.
                    if (action.equals("android.intent.action.SIM_STATE_CHANGED")) {
                        int phoneId = intent.getIntExtra("phone", -1);
                        BtbLog("phoneId " + phoneId);
                        if (!isSimExist(phoneId)) {
                            if (phoneId == 0) {
                                mSim1BtbErrorTimes++;
                                BtbLog("sim1 btb error " + mSim1BtbErrorTimes);
                                if (mUIHandler != null) {
                                    mUIHandler.sendMessage(mUIHandler.obtainMessage(SIM_MSG_ERROR, MSG_SIM_TEST, -1));
                                }
                            } else if (phoneId == 1) {
                                mSim2BtbErrorTimes++;
                                BtbLog("sim2 btb error " + mSim2BtbErrorTimes);
                                if (mUIHandler != null) {
                                    mUIHandler.sendMessage(mUIHandler.obtainMessage(SIM_MSG_ERROR, MSG_SIM_TEST, -1));
                                }
                            }
                        }
                    }
                }
            };

            if (mIsSim1BtbSupport) {
                mTextBtbSim1.setText(getString(R.string.btb_sim1_test) + String.valueOf(mSim1BtbErrorTimes));
            } else {
                mTextBtbSim1.setVisibility(View.GONE);
            }
            if (mIsSim2BtbSupport) {
                mTextBtbSim2.setText(getString(R.string.btb_sim2_test) + String.valueOf(mSim2BtbErrorTimes));
            } else {
                mTextBtbSim2.setVisibility(View.GONE);
            }
            // Registered without a handler, so onReceive runs on the main thread, the same thread
            // that reads these counters in mUIHandler.
            IntentFilter filter = new IntentFilter("android.intent.action.SIM_STATE_CHANGED");
            registerReceiver(mSimStateBroadcastReceiver, filter);
        } else {
            mTextBtbSim1.setVisibility(View.GONE);
            mTextBtbSim2.setVisibility(View.GONE);
        }
    }

    /**
     * Starts the countdown, then handles each item in turn: it either fills the row and starts the
     * probe loop, or, when the node is absent or the item is off, clears the flag and hides the
     * row. Most probes start at once on the pool, the PS/ALS loop waits 1500 ms, and cameras start
     * through the helper's initSurfaceLayout.
     */
    private void startTest() {
        if (null != mUIHandler) {
            mUIHandler.post(mCountTime);
        }
        if (AppFeature.isFileExist(TOUCHSCREEN_FIRMWARE_PATH)) {
            mTextBtbTP.setText(getString(R.string.btb_tp_test) + String.valueOf(mTpBtbErrorTimes));
            if (!mThreadPool.isShutdown()) {
                mThreadPool.execute(mTpBtbDetect);
            }
        } else {
            mIsTpBtbSupport = false;
            mTextBtbTP.setVisibility(View.GONE);
        }
        if (AppFeature.isFileExist(TOF_FILE_PATH)) {
            mTextBtbTof.setText(getString(R.string.btb_tof_test) + String.valueOf(mTofErrorTimes));
            if (!mThreadPool.isShutdown()) {
                mThreadPool.execute(mTofDetect);
            }
        } else {
            mIsTofBtbSupport = false;
            mTextBtbTof.setVisibility(View.GONE);
        }

        if (mIsTfBtbSupport) {
            // Writes 1 to the kernel's TF break-counter enable node through AppFeature.sendMessage
            // before polling the counter; testFinish later writes 0 to the same path.
            if (AppFeature.isFileExist(TF_BREAK_ENABLE_PATH)) {
                mTextBtbTF.setText(getString(R.string.btb_tf_test) + String.valueOf(mTfBtbErrorTimes));
                AppFeature.sendMessage("write_policy_file:1:" + TF_BREAK_ENABLE_PATH);
                if (!mThreadPool.isShutdown()) {
                    mThreadPool.execute(mTfBtbDetect);
                }
            } else {
                mIsTfBtbSupport = false;
                // Unlike the other items, the TF row stays visible here with a not-supported note
                // instead of being hidden.
                mTextBtbTF.setText("TF break detect not support");
            }
        } else {
            mTextBtbTF.setVisibility(View.GONE);
        }
        if (mIsSim1BtbSupport || mIsSim2BtbSupport) {
            // Same SIM watch as in startsimTest, but failures are sent as MSG_ERROR with arg1
            // MSG_SIM_TEST, so every row is repainted and the SIM branch restarts nothing.
            mSimStateBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context conmText, Intent intent) {
                    String action = intent.getAction();
                    BtbLog("action" + action);
                    if (action.equals("android.intent.action.SIM_STATE_CHANGED")) {
                        int phoneId = intent.getIntExtra("phone", -1);
                        BtbLog("phoneId " + phoneId);
                        if (!isSimExist(phoneId)) {
                            if (phoneId == 0) {
                                mSim1BtbErrorTimes++;
                                BtbLog("sim1 btb error " + mSim1BtbErrorTimes);
                                if (mUIHandler != null) {
                                    mUIHandler.sendMessage(mUIHandler.obtainMessage(MSG_ERROR, MSG_SIM_TEST, -1));
                                }
                            } else if (phoneId == 1) {
                                mSim2BtbErrorTimes++;
                                BtbLog("sim2 btb error " + mSim2BtbErrorTimes);
                                if (mUIHandler != null) {
                                    mUIHandler.sendMessage(mUIHandler.obtainMessage(MSG_ERROR, MSG_SIM_TEST, -1));
                                }
                            }
                        }
                    }
                }
            };

            if (mIsSim1BtbSupport) {
                mTextBtbSim1.setText(getString(R.string.btb_sim1_test) + String.valueOf(mSim1BtbErrorTimes));
            } else {
                mTextBtbSim1.setVisibility(View.GONE);
            }
            if (mIsSim2BtbSupport) {
                mTextBtbSim2.setText(getString(R.string.btb_sim2_test) + String.valueOf(mSim2BtbErrorTimes));
            } else {
                mTextBtbSim2.setVisibility(View.GONE);
            }
            IntentFilter filter = new IntentFilter("android.intent.action.SIM_STATE_CHANGED");
            registerReceiver(mSimStateBroadcastReceiver, filter);
        } else {
            mTextBtbSim1.setVisibility(View.GONE);
            mTextBtbSim2.setVisibility(View.GONE);
        }
        // A null manager, from missing support or the excluded model, turns the fingerprint item
        // off; otherwise its probe starts on the pool.
        if (null != fingerprintmanager) {
            mTextBtbFP.setText(getString(R.string.btb_fingerprint_test) + String.valueOf(mFpBtbErrorTimes));
            if (!mThreadPool.isShutdown()) {
                mThreadPool.execute(mFpBtbDetect);
            }
        } else {
            mIsFpBtbSupport = false;
            mTextBtbFP.setVisibility(View.GONE);
        }

        // When a camera device is reachable, each row is shown only if that many cameras exist on
        // that side. Example: with two back cameras the sub2 and sub3 back rows are hidden.
        if (mCameraBtb.checkCameraDeviceConnect()) {

            CameraItem item;
            if (mCameraBtb.getCameraNumber(true) > 0) { // Back Camera
                item = mCameraBtb.getCameraItem(true, 0);
                if (!setBackErrorText(item, mTextBtbCCMBack)) {
                    mTextBtbCCMBack.setText(getString(R.string.btb_back_camera_test) + mCameraBtb.getErrorTime(true, 0));
                }
            } else {
                mTextBtbCCMBack.setVisibility(View.GONE);
            }
            if (mCameraBtb.getCameraNumber(true) > 1) { // Sub Back Camera
                item = mCameraBtb.getCameraItem(true, 1);
                if (!setBackErrorText(item, mTextBtbCCMSubBack)) {
                    mTextBtbCCMSubBack.setText(getString(R.string.btb_sub_back_camera_test) + mCameraBtb.getErrorTime(true, 1));
                }
            } else {
                mTextBtbCCMSubBack.setVisibility(View.GONE);
            }
            if (mCameraBtb.getCameraNumber(true) > 2) { // Sub2 Back Camera
                item = mCameraBtb.getCameraItem(true, 2);
                if (!setBackErrorText(item, mTextBtbCCMSub2Back)) {
                    mTextBtbCCMSub2Back.setText(getString(R.string.btb_sub2_back_camera_test) + mCameraBtb.getErrorTime(true, 2));
                }
            } else {
                mTextBtbCCMSub2Back.setVisibility(View.GONE);
            }
            if (mCameraBtb.getCameraNumber(true) > 3) { // Sub3 Back Camera
                item = mCameraBtb.getCameraItem(true, 3);
                if (!setBackErrorText(item, mTextBtbCCMSub3Back)) {
                    mTextBtbCCMSub3Back.setText(getString(R.string.btb_sub3_back_camera_test) + mCameraBtb.getErrorTime(true, 3));
                }
            } else {
                mTextBtbCCMSub3Back.setVisibility(View.GONE);
            }
            if (mCameraBtb.getCameraNumber(false) > 0) { // Front Camera
                mTextBtbCCMFront.setText(getString(R.string.btb_front_camera_test) + mCameraBtb.getErrorTime(false, 0));
            } else {
                mTextBtbCCMFront.setVisibility(View.GONE);
            }
            if (mCameraBtb.getCameraNumber(false) > 1) { // Sub Front Camera
                mTextBtbCCMSubFront.setText(getString(R.string.btb_sub_front_camera_test) + mCameraBtb.getErrorTime(false, 1));
            } else {
                mTextBtbCCMSubFront.setVisibility(View.GONE);
            }
            LogUtil.d(TAG, "mCameraList.size:" + mCameraBtb.mCameraList.size());
            // Camera testing is started only after the rows are set, so the first MSG_ERROR
            // repaint finds every camera row in place.
            mCameraBtb.initSurfaceLayout();
        } else {
            mTextBtbCCMBack.setVisibility(View.GONE);
            mTextBtbCCMFront.setVisibility(View.GONE);
            mTextBtbCCMSubBack.setVisibility(View.GONE);
            mTextBtbCCMSub2Back.setVisibility(View.GONE);
            mTextBtbCCMSub3Back.setVisibility(View.GONE);
            mTextBtbCCMSubFront.setVisibility(View.GONE);
        }

        if (mIsSensorPSBtbSupport || mIsSensorALSBtbSupport) {
            mTextBtbSensorPS.setText(getString(R.string.btb_sensor_ps_test) + String.valueOf(mSensorPSBtbErrorTimes));
            mTextBtbSensorALS.setText(getString(R.string.btb_sensor_als_test) + String.valueOf(mSensorALSBtbErrorTimes));
            if (mSensorHandler != null) {
                // The 1500 ms delay starts the PS/ALS alternation after the other probes have
                // launched.
                mSensorHandler.postDelayed(mSensorBtbDetect, 1500);
            }
        } else {
            mTextBtbSensorPS.setVisibility(View.GONE);
            mTextBtbSensorALS.setVisibility(View.GONE);
        }

        if (AppFeature.isFileExist(MIPI_DAT0_PATH)) {
            mTextBtbMipiDate0.setText(getString(R.string.btb_mipi_data0_test) + String.valueOf(mMipiBtbErrorTimes));
            if (!mThreadPool.isShutdown()) {
                mThreadPool.execute(mMipiBtbDetect);
            }
        } else {
            mIsMipiBtbSupport = false;
            mTextBtbMipiDate0.setVisibility(View.GONE);
        }

        if (AppFeature.isFileExist(LASER_APP0_CTRL_REG_PATH)) {
            mTextBtbLaserModule.setText(getString(R.string.btb_laser_module_test) + String.valueOf(mLaserModuleBtbErrorTimes));
            if (!mThreadPool.isShutdown()) {
                mThreadPool.execute(mLaserModuleBtbDetect);
            }
        } else {
            mIsLaserModuleBtbSupport = false;
            mTextBtbLaserModule.setVisibility(View.GONE);
        }

        // The colour temperature item is enabled by a build feature flag instead of a node check.
        if (AppFeature.BBK_CCT_SUPPORT) {
            mTextBtbCct.setText(getString(R.string.btb_cct_test) + String.valueOf(mCctBtbErrorTimes));
            if (!mThreadPool.isShutdown()) {
                mThreadPool.execute(mCctBtbDetect);
            }
        } else {
            mIsCctBtbSupport = false;
            mTextBtbCct.setVisibility(View.GONE);
        }
    }

    /**
     * get slot state from em_features.xml and check
     */
    private boolean checkSlotState() {
        // An active virtual SIM session deletes the flag file and ends the run with sys.btb.status
        // set to 2.
        if (isEnteredVirtualSim()) {
            LogUtil.d(TAG, "virtual SIM");
            try {
                File VirtualSIMFlagFile = new File("/sdcard/VirtualSIMFlag");
                if (VirtualSIMFlagFile.exists()) {
                    LogUtil.d(TAG, "delete:" + VirtualSIMFlagFile.delete());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Toast.makeText(getApplication(), getString(R.string.btb_virtual_sim_exit), Toast.LENGTH_LONG).show();
            SystemUtil.setSystemProperty("sys.btb.status", "2");
            return false;
        }
        // Before this call SIM1 and SIM2 are enabled and TF is off. getSlotState can only switch
        // flags on, so both SIMs stay required unless a shared-tray entry relaxes one of them.
        getSlotState();
        boolean tfExist = false;
        boolean sim1Exist = false;
        boolean sim2Exist = false;

        if (mIsTfBtbSupport) {
            tfExist = isTfCardPlugIn();
        }
        if (mIsSim1BtbSupport) {
            sim1Exist = isSimExist(0);
        }
        if (mIsSim2BtbSupport) {
            sim2Exist = isSimExist(1);
        }

        LogUtil.d(TAG, "mIsTfBtbSupport=" + mIsTfBtbSupport + "  tfExist=" + tfExist);
        LogUtil.d(TAG, "mIsSim1BtbSupport=" + mIsSim1BtbSupport + "  sim1Exist=" + sim1Exist);
        LogUtil.d(TAG, "mIsSim2BtbSupport=" + mIsSim2BtbSupport + "  sim2Exist=" + sim2Exist);
        LogUtil.d(TAG, "mIsTfSim1OneSlot=" + mIsTfSim1OneSlot + "  mIsTfSim2OneSlot=" + mIsTfSim2OneSlot);

        // In a shared tray either card of the pair is enough, and the missing one is dropped.
        // Example: "SIM1/TF" with only a SIM1 card sets mIsTfBtbSupport false and keeps SIM1, so
        // the TF check below passes.
        if (mIsTfSim1OneSlot) { //TF and SIM1 one slot
            if (!tfExist && !sim1Exist) {
                LogUtil.d(TAG, "TF not plugged!");
                SystemUtil.setSystemProperty("sys.btb.status", "0");
                Toast.makeText(getApplication(), getString(R.string.btb_tf_not_plug), Toast.LENGTH_LONG).show();
                return false;
            }
            mIsTfBtbSupport = tfExist;
            mIsSim1BtbSupport = sim1Exist;
        }
        if (mIsTfSim2OneSlot) { //TF and SIM2 one slot
            if (!tfExist && !sim2Exist) {
                LogUtil.d(TAG, "TF not plugged!");
                SystemUtil.setSystemProperty("sys.btb.status", "0");
                Toast.makeText(getApplication(), getString(R.string.btb_tf_not_plug), Toast.LENGTH_LONG).show();
                return false;
            }
            mIsTfBtbSupport = tfExist;
            mIsSim2BtbSupport = sim2Exist;
        }
        // Each slot still enabled must hold a card. A missing card writes sys.btb.status 0 and
        // returns false, and onCreate then finishes.
        if (mIsTfBtbSupport && !tfExist) {
            LogUtil.d(TAG, "TF not plugged!");
            SystemUtil.setSystemProperty("sys.btb.status", "0");
            Toast.makeText(getApplication(), getString(R.string.btb_tf_not_plug), Toast.LENGTH_LONG).show();
            return false;
        }
        if (mIsSim1BtbSupport && !sim1Exist) {
            LogUtil.d(TAG, "sim1 not plugged!");
            SystemUtil.setSystemProperty("sys.btb.status", "0");
            Toast.makeText(getApplication(), getString(R.string.btb_sim_not_plug), Toast.LENGTH_LONG).show();
            return false;
        }
        if (mIsSim2BtbSupport && !sim2Exist) {
            LogUtil.d(TAG, "sim2 not plugged!");
            SystemUtil.setSystemProperty("sys.btb.status", "0");
            Toast.makeText(getApplication(), getString(R.string.btb_sim_not_plug), Toast.LENGTH_LONG).show();
            return false;
        }
        // Every required slot holds a card, so the status property is set to 1 before the run
        // starts.
        SystemUtil.setSystemProperty("sys.btb.status", "1");
        return true;
    }

    /**
     * Loads each threshold from PropertiesUtil, with the field's current value as fallback. Motion
     * confirmation is required only when btb_fall_environment is "enable" and the item is vibrate
     * or fall. For those two items it also sets the countdown length, builds the detector and
     * registers the accelerometer; other items keep mTestTime and get no listener.
     */
    private void detectEnvironment() {
        mBtbVibrateTimeX = PropertiesUtil.getLastInstance().readInt("btb_vibrate_timeX", mBtbVibrateTimeX);
        mBtbFallTimeZ = PropertiesUtil.getLastInstance().readInt("btb_fall_timeZ", mBtbFallTimeZ);
        mBtbFallIntervalErrorY1 = PropertiesUtil.getLastInstance().readInt("btb_fall_interval_error_Y1", mBtbFallIntervalErrorY1);
        mBtbFallAgravityErrorY2 = PropertiesUtil.getLastInstance().readInt("btb_fall_agravity_error_Y2", mBtbFallAgravityErrorY2);
        mBtbVibrateFrequencyY1 = PropertiesUtil.getLastInstance().readInt("btb_vibrate_frequency_Y1", mBtbVibrateFrequencyY1);
        mBtbVibrateAmplitudeY2 = PropertiesUtil.getLastInstance().readInt("btb_vibrate_amplitude_Y2", mBtbVibrateAmplitudeY2);
        mBtbVibrateDetectMinTimeY3 = PropertiesUtil.getLastInstance().readInt("btb_vibrate_detect_min_time_Y3", mBtbVibrateDetectMinTimeY3);
        String environment = PropertiesUtil.getLastInstance().readString("btb_fall_environment", "disable"); // enable disable
        // Because && binds tighter than ?:, this reads as (enabled and vibrate-or-fall) ? false :
        // true.
        mIsBtbEnvironment = "enable".equals(environment)
                && ("btb_vibrate_test".equals(mTestItem) || "btb_fall_test".equals(mTestItem)) ? false : true;
        BtbLog("mBtbVibrateTimeX:" + mBtbVibrateTimeX);
        BtbLog("mBtbFallTimeZ:" + mBtbFallTimeZ);
        BtbLog("mBtbFallIntervalErrorY1:" + mBtbFallIntervalErrorY1);
        BtbLog("mBtbFallAgravityErrorY2:" + mBtbFallAgravityErrorY2);
        BtbLog("mBtbVibrateFrequencyY1:" + mBtbVibrateFrequencyY1);
        BtbLog("mBtbVibrateAmplitudeY2:" + mBtbVibrateAmplitudeY2);
        BtbLog("mBtbVibrateDetectMinTimeY3:" + mBtbVibrateDetectMinTimeY3);
        BtbLog("mIsBtbEnvironment:" + mIsBtbEnvironment);
        if ("btb_vibrate_test".equals(mTestItem)) {
            mTestTime = mBtbVibrateTimeX;
            mVibrateDetector = new VibrationDetector(100,
                    mBtbVibrateFrequencyY1,
                    mBtbVibrateAmplitudeY2,
                    mBtbVibrateDetectMinTimeY3);
            mEnvironmentSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            // Registered at SENSOR_DELAY_BTB; testFinish unregisters it through
            // mEnvironmentSensorManager.
            mEnvironmentSensorManager.registerListener(this, mEnvironmentSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SENSOR_DELAY_BTB);
        } else if ("btb_fall_test".equals(mTestItem)) {
            mTestTime = mBtbFallTimeZ;
            mFallDetector = new MicrodropDetector(100,
                    150,
                    1700,
                    mBtbFallIntervalErrorY1,
                    mBtbFallAgravityErrorY2);
            mEnvironmentSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            mEnvironmentSensorManager.registerListener(this, mEnvironmentSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SENSOR_DELAY_BTB);
        }
    }

    /**
     * Performs one raw-data read on the sensor HandlerThread and schedules the other sensor about
     * a second later, so PS and ALS alternate. The result arrays are reused between runs, and
     * arg[0] is set once to 1 for every call.
     */
    private class SensorRunnable implements Runnable {

        private int mSensorType;
        private EngineerSensorTestResult mResult;

        private float TestVal[] = new float[3];
        private float DefBase[] = new float[3];
        private float MinBase[] = new float[3];
        private float MaxBase[] = new float[3];
        private int arg[] = new int[1];

        public SensorRunnable(int type) {
            mSensorType = type;
            arg[0] = 1;
            mResult = new EngineerSensorTestResult();
        }

        public void setmSensorType(int mSensorType) {
            this.mSensorType = mSensorType;
        }

        private void closeDevice() {
            // 38: close the sensor test devices
            mEngineerVivoSensorTest.engineerVivoSensorTest(38, mResult, arg, arg.length);
            // Only the return code of the close read is logged; the arrays are overwritten and not
            // used afterwards.
            int ret = mResult.getAllTestResult(TestVal, DefBase, MinBase, MaxBase);
            LogUtil.d(TAG, "ret: " + ret);
        }

        @Override
        public void run() {
            if (mIsStop.get()) {
                return;
            }

            // Blocking call into the sensor test interface; it runs on the HandlerThread so the UI
            // thread stays free.
            mEngineerVivoSensorTest.engineerVivoSensorTest(mSensorType, mResult, arg, arg.length);

            mResult.getAllTestResult(TestVal, DefBase, MinBase, MaxBase);

            // PS and ALS are read alternately
            if (null != mUIHandler) {
                if (PS_RAWDATA_TEST == mSensorType) {
                    LogUtil.d(TAG, "sensor PS_RAWDATA_TEST TestVal[0]: " + TestVal[0]);
                    // A value below -1e-6 counts as a failure, so 0 and tiny rounding noise pass:
                    // -1.0 fails and 0.0 passes. On failure, MSG_ERROR carries the other sensor's
                    // code, so the alternation continues after the repaint.
                    if (TestVal[0] < -1.0e-6) {
                        mSensorPSBtbErrorTimes++;
                        BtbLog("sensor PS btb error2 " + mSensorPSBtbErrorTimes);
                        mUIHandler.sendMessageDelayed(mUIHandler.obtainMessage(MSG_ERROR, MSG_SENSOR_ALS_TEST, -1), 1000);
                    } else {
                        mUIHandler.sendEmptyMessageDelayed(MSG_SENSOR_ALS_TEST, 1000);
                    }
                } else if (ALS_RAWDATA_TEST == mSensorType) {
                    LogUtil.d(TAG, "sensor ALS_RAWDATA_TEST TestVal[0]: " + TestVal[0]);
                    if (TestVal[0] < -1.0e-6) {
                        mSensorALSBtbErrorTimes++;
                        BtbLog("sensor ALS btb error2 " + mSensorALSBtbErrorTimes);
                        mUIHandler.sendMessageDelayed(mUIHandler.obtainMessage(MSG_ERROR, MSG_SENSOR_PS_TEST, -1), 1000);
                    } else {
                        mUIHandler.sendEmptyMessageDelayed(MSG_SENSOR_PS_TEST, 1000);
                    }
                }
            }
        }
    }

    /**
     * Switches slot flags on from the comma-separated btb_slot entry of /etc/em_features.xml.
     * Tokens must match exactly and are not trimmed: "SIM1,TF" enables both, but "SIM1, TF"
     * enables only SIM1. Unknown tokens are ignored, and a missing entry or any exception leaves
     * the flags as they were.
     */
    private void getSlotState() {
        try {
            String parameters = FeatureParser.getValueFromXml("/etc/em_features.xml", "btb_slot");
            if (null == parameters) {
                LogUtil.d(TAG, "read camera_type parameters failed");
                return;
            } else {
                LogUtil.d(TAG, "btb_slot:" + parameters);
            }
            String[] elements = parameters.split(",");
            if (null == elements || elements.length < 1) {
                LogUtil.d(TAG, "camera_type parameters error");
                return;
            }
            for (String ele : elements) {
                if ("SIM1".equals(ele)) {
                    mIsSim1BtbSupport = true;
                    continue;
                }
                if ("SIM2".equals(ele)) {
                    mIsSim2BtbSupport = true;
                    continue;
                }
                if ("TF".equals(ele)) {
                    mIsTfBtbSupport = true;
                    continue;
                }
                if ("SIM1/TF".equals(ele) || "TF/SIM1".equals(ele)) { //sim and tf one slot
                    mIsTfSim1OneSlot = true;
                    mIsTfBtbSupport = true;
                    mIsSim1BtbSupport = true;
                    continue;
                }
                if ("SIM2/TF".equals(ele) || "TF/SIM2".equals(ele)) { //sim and tf one slot
                    mIsTfSim2OneSlot = true;
                    mIsTfBtbSupport = true;
                    mIsSim2BtbSupport = true;
                    continue;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Detects a TF card from the storage layout and, as a side effect, points TF_BREAK_COUNT_PATH
     * and TF_BREAK_ENABLE_PATH at that card's counter nodes. When the ufsid node exists, the card
     * is looked for as mmc0, class node first and debugfs second; otherwise as mmcblk1, with the
     * debugfs mmc1 nodes. If nothing matches it returns false and leaves the paths unchanged.
     */
    private boolean isTfCardPlugIn() {
        if(AppFeature.isFileExist("sys/ufs/ufsid")){
            if(AppFeature.isFileExist("/sys/class/mmc_host/mmc0/int_cnt_enable")) {
                TF_BREAK_COUNT_PATH = "/sys/class/mmc_host/mmc0/int_cnt";
                TF_BREAK_ENABLE_PATH = "/sys/class/mmc_host/mmc0/int_cnt_enable";
                return true;
            }else if(AppFeature.isFileExist("/sys/block/mmcblk0")) {
                TF_BREAK_COUNT_PATH = "/sys/kernel/debug/mmc0/int_cnt";
                TF_BREAK_ENABLE_PATH = "/sys/kernel/debug/mmc0/int_cnt_enable";
                return true;
            }
        } else if (AppFeature.isFileExist(TF_PLUG_EMMC_PATH)) {
            TF_BREAK_COUNT_PATH = TF_BREAK_COUNT_PATH_EMMC;
            TF_BREAK_ENABLE_PATH = TF_BREAK_ENABLE_PATH_EMMC;
            return true;
        }
        return false;
    }

    /**
     * Calls TelephonyManager.hasIccCard(int) by reflection for the given slot. Any failure in the
     * lookup or the call is printed and read as "no card", so a device without that method looks
     * empty in every slot.
     */
    private boolean isSimExist(int phoneId) {
        try {
            TelephonyManager mTelephonyManager = TelephonyManager.getDefault();
            Class<?> clsTelephonyManager = Class.forName("android.telephony.TelephonyManager");
            Method methodHasIccCard = clsTelephonyManager.getDeclaredMethod("hasIccCard", int.class);
            boolean state = (Boolean) methodHasIccCard.invoke(mTelephonyManager, phoneId);
            BtbLog("phoneId=" + phoneId + "  state=" + state);
            return state;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private boolean isEnteredVirtualSim() {
        // An unset property reads as the default "9"; any other value counts as an active virtual
        // SIM session.
        String virtualSimEntered = SystemUtil.getSystemProperty("sys.vivo.factory.virtualsim", "9");
        LogUtil.d(TAG, "virtualSimEntered: " + virtualSimEntered);
        return "9".equals(virtualSimEntered) ? false : true;
    }

    private boolean isVirtualSim() {
        try {
            Object SubscriptionManager = getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            Method methodSimSlotIndex = SubscriptionManager.getClass().getMethod("getActiveSubscriptionInfoForSimSlotIndex", int.class);
            Object SubscriptionInfo = methodSimSlotIndex.invoke(SubscriptionManager, 0);
            if (null != SubscriptionInfo) {
                Method methodgetIccId = SubscriptionInfo.getClass().getMethod("getIccId");
                String iccId = (String) methodgetIccId.invoke(SubscriptionInfo);
                if (null != iccId && "89860000000000000001".equals(iccId)) {
                    return true;
                }
            } else {
                throw new Exception("SubscriptionInfo not support");
            }
        } catch (Exception e) {
            LogUtil.d(TAG, "isVirtualSim Exception", e);
        }
        return false;
    }

    /**
     * Stops the running fingerprint test, waits 400 ms on the calling thread and queues a new
     * probe. Any exception, including an interrupted sleep, is printed, and the fingerprint loop
     * is then not re-queued.
     */
    private void restartFingerprintSpiTest() {
        try {
            exitFingerprintTest();
            Thread.sleep(400);
            if (!mThreadPool.isShutdown()) {
                mThreadPool.execute(mFpBtbDetect);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Probe for the fingerprint loop: it clears the callback's check flag and sends the start
     * command. On success this method posts nothing; the next round is driven by handler codes 0,
     * 1 and MSG_FP_TEST. Missing hardware counts as an error at once.
     */
    private Runnable mFpBtbDetect = new Runnable() {
        @Override
        public void run() {
            if (mIsStop.get()) {
                return;
            }
            mFingerprintTestCallback.setmCheck(false);
            if (fingerprintmanager.isHardwareDetected()) {
                // start the fingerprint test command
                sendFingerprintCmd(0x7F25, 0);
            } else {
                mFpBtbErrorTimes++;
                if (mUIHandler != null) {
                    mUIHandler.sendMessage(mUIHandler.obtainMessage(MSG_ERROR, MSG_FP_TEST, -1));
                }
            }
        }
    };

    /**
     * There are two ways to fail. If the firmware node is missing entirely, the retry comes at
     * once; if the node exists but reads as null, the retry comes after 100 ms. A readable version
     * polls again after 200 ms.
     */
    private Runnable mTpBtbDetect = new Runnable() {
        @Override
        public void run() {
            if (mIsStop.get()) {
                return;
            }
            if (!AppFeature.isFileExist(TOUCHSCREEN_FIRMWARE_PATH)) {
                mTpBtbErrorTimes++;
                BtbLog("tp btb error1 " + mTpBtbErrorTimes);
                if (mUIHandler != null) {
                    mUIHandler.sendMessage(mUIHandler.obtainMessage(MSG_ERROR, MSG_TP_TEST, -1));
                }
                return;
            }
            String firmwareVersion = AppFeature.readFileByLine(TOUCHSCREEN_FIRMWARE_PATH);
            if (mUIHandler != null) {
                if (firmwareVersion != null) {
                    BtbLog("tp btb firmwareVersion: " + firmwareVersion);
                    mUIHandler.sendEmptyMessageDelayed(MSG_TP_TEST, 200);
                } else {
                    mTpBtbErrorTimes++;
                    BtbLog("tp btb error2 " + mTpBtbErrorTimes);
                    mUIHandler.sendMessageDelayed(mUIHandler.obtainMessage(MSG_ERROR, MSG_TP_TEST, -1), 100);
                }
            }
        }
    };

    /**
     * Reads the TOF detect node through the AppFeature.sendMessage policy channel. Only the exact
     * reply "0" is healthy; any other reply, or null, counts an error. Both outcomes come back
     * after 300 ms.
     */
    private Runnable mTofDetect = new Runnable() {
        @Override
        public void run() {
            if (mIsStop.get()) {
                return;
            }
            String tofReadData = AppFeature.sendMessage("read_policy_file " + TOF_FILE_PATH);
            if (mUIHandler != null) {
                if (tofReadData != null && tofReadData.equals("0")) {
                    mUIHandler.sendEmptyMessageDelayed(MSG_TOF_TEST, 300);
                } else {
                    mTofErrorTimes++;
                    BtbLog("tof error " + mTofErrorTimes);
                    mUIHandler.sendMessageDelayed(mUIHandler.obtainMessage(MSG_ERROR, MSG_TOF_TEST, -1), 300);
                }
            }
        }
    };

    private Runnable mTfBtbDetect = new Runnable() {
        @Override
        public void run() {
            if (mIsStop.get()) {
                return;
            }
            String breakCounts = AppFeature.readFileByLine(TF_BREAK_COUNT_PATH);
            // The kernel counter is itself the error count, so the field is replaced, not
            // incremented, and an unreadable node reads as 0. Zero polls again after 200 ms; a
            // nonzero count goes to MSG_ERROR, which runs this probe again with no delay.
            mTfBtbErrorTimes = breakCounts == null ? 0 : Integer.valueOf(breakCounts);
            if (mUIHandler != null) {
                if (mTfBtbErrorTimes == 0) {
                    mUIHandler.sendEmptyMessageDelayed(MSG_TF_TEST, 200);
                } else {
                    mUIHandler.sendMessage(mUIHandler.obtainMessage(MSG_ERROR, MSG_TF_TEST, -1));
                }
            }
        }
    };

    /**
     * One countdown tick: it lowers the count first, then either schedules the next MSG_COUNTING
     * one second later or ends the run. Example: starting from 15 it shows 14 down to 0 and ends
     * on the tick after 0, about 15 s after the start.
     */
    private Runnable mCountTime = new Runnable() {
        @Override
        public void run() {
            --mTestTime;
            if (mUIHandler != null) {

                if (mTestTime < 0) {
                    // Only startsimTest sets mTestModeType to 1, 2 or 3, so SIM runs end with
                    // SIM_MSG_FINISHED and every other run with MSG_FINISHED.
                    if (mTestModeType > 0 && mTestModeType < MODE_AT_FOR_BSPTEST+1) {
                        mUIHandler.obtainMessage(SIM_MSG_FINISHED).sendToTarget();
                    } else {
                        mUIHandler.obtainMessage(MSG_FINISHED).sendToTarget();
                    }
                } else {
                    mUIHandler.sendMessageDelayed(mUIHandler.obtainMessage(MSG_COUNTING, mTestTime, 1), 1000);
                }
            }

        }
    };

    /**
     * Performs one colour-temperature raw-data read about once a second on the pool. mSuccess
     * equal to -1 counts an error, and any other value passes. The local mTestItem hides the
     * activity field of the same name, so the field is left as it was; the shared sensor test
     * field, by contrast, is refreshed from getInstance each round.
     */
    private Runnable mCctBtbDetect = new Runnable() {
        @Override
        public void run() {
            if (mIsStop.get()) {
                return;
            }

            EngineerSensorTestResult baseResult = new EngineerSensorTestResult();
            int mTestItem = 0;
            final int LIGHT_CCT_RAWDATA_TEST = 0x00000072;
            int[] arg = new int[1];
            float[] TestVal = new float[3];
            float[] DefBase = new float[3];
            float[] MinBase = new float[3];
            float[] MaxBase = new float[3];

            mTestItem = LIGHT_CCT_RAWDATA_TEST;
            arg[0] = 1;
            mEngineerVivoSensorTest = EngineerVivoSensorTest.getInstance();
            int is_support = mEngineerVivoSensorTest.engineerVivoSensorTest(
                    mTestItem, baseResult, arg, arg.length);
            BtbLog("CCT is_support result = " + is_support);
            int ret = baseResult.getAllTestResult(TestVal, DefBase, MinBase, MaxBase);
            BtbLog("LIGHT_CCT_RAWDATA_TEST ret : " + ret + ";"
                    + "result.mSuccess = " + baseResult.mSuccess);
            baseResult.showTestResult();
            if (mUIHandler != null) {
                if (baseResult.mSuccess == -1) {
                    mCctBtbErrorTimes++;
                    BtbLog("CCT error " + mCctBtbErrorTimes);
                    mUIHandler.sendMessageDelayed(mUIHandler.obtainMessage(MSG_ERROR, MSG_CCT_TEST, -1), 1000);
                } else {
                    mUIHandler.sendEmptyMessageDelayed(MSG_CCT_TEST, 1000);
                }
            }
        }
    };

    /**
     * Here the exact reply "0" is the failure, and any other reply, null included, is healthy, the
     * opposite of the TOF rule. Both outcomes come back after 300 ms.
     */
    private Runnable mMipiBtbDetect = new Runnable() {
        @Override
        public void run() {
            if (mIsStop.get()) {
                return;
            }
            String mipiData0 = AppFeature.sendMessage("read_policy_file " + MIPI_DAT0_PATH);
            LogUtil.d(TAG, "mipiData0 = " + mipiData0);
            if (mUIHandler != null) {
                if (mipiData0 != null && mipiData0.equals("0")) {
                    mMipiBtbErrorTimes++;
                    BtbLog("MIPI error " + mMipiBtbErrorTimes);
                    mUIHandler.sendMessageDelayed(mUIHandler.obtainMessage(MSG_ERROR, MSG_MIPI_TEST, -1), 300);
                } else {
                    mUIHandler.sendEmptyMessageDelayed(MSG_MIPI_TEST, 300);
                }
            }
        }
    };

    /**
     * Only the exact reply "-1" from the app0 control register node counts as a failure; a null
     * reply passes. Polls are 300 ms apart either way.
     */
    private Runnable mLaserModuleBtbDetect = new Runnable() {
        @Override
        public void run() {
            if (mIsStop.get()) {
                return;
            }
            String laserReadData = AppFeature.sendMessage("read_policy_file " + LASER_APP0_CTRL_REG_PATH);
            LogUtil.d(TAG, "laserReadData = " + laserReadData);
            if (mUIHandler != null) {
                if (laserReadData != null && laserReadData.equals("-1")) {
                    mLaserModuleBtbErrorTimes++;
                    BtbLog("Laser Module error " + mLaserModuleBtbErrorTimes);
                    mUIHandler.sendMessageDelayed(mUIHandler.obtainMessage(MSG_ERROR, MSG_LASER_TEST, -1), 300);
                } else {
                    mUIHandler.sendEmptyMessageDelayed(MSG_LASER_TEST, 300);
                }
            }
        }

    };

    /**
     * Draws a QR code holding the QR IP parameter and the serial number, sized and placed from
     * physical measures so it lands in the same spot at any screen density. Any exception is
     * printed, and the QR area then stays hidden as initTextView(0) left it.
     */
    private void showQRCodeView() {
        try {
            String mQRCodeString = QrCodeParameters.mQrCodeIp + "," + AppFeature.getSerailNumber();
            LogUtil.d(TAG, "updataQrcodeView:" + mQRCodeString);
            DisplayMetrics mQrCodeSize = new DisplayMetrics();
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getRealMetrics(mQrCodeSize);

            // size and offsets are given in tenths of a millimetre
            int mQrcodeImgWidth = (int) (mQrCodeSize.ydpi * QrCodeParameters.mQrCodeHeight / 254.0f);
            // The previous bitmap is recycled before being replaced, so repeated calls do not keep
            // old pixel buffers alive.
            if (mQrCodeBitmap != null) {
                mQrCodeBitmap.recycle();
                mQrCodeBitmap = null;
            }
            mQrCodeBitmap = EncodingHandler.createQRImage(mQRCodeString, mQrcodeImgWidth);

            mQRCodeView.setBackground(new BitmapDrawable(getResources(), mQrCodeBitmap));

            // Screen centre, moved by the converted offsets, minus half the code size. X adds its
            // offset while Y subtracts it, so a positive Y offset moves the code up. Example:
            // width 1080, offset 0 and a 400 px code give X = 540 − 200 = 340.
            int X = (int) (mQrCodeSize.widthPixels / 2 + mQrCodeSize.xdpi * QrCodeParameters.mQrCodeOffsetX / 254.0f - mQrcodeImgWidth / 2);
            int Y = (int) (mQrCodeSize.heightPixels / 2 - mQrCodeSize.ydpi * QrCodeParameters.mQrCodeOffsetY / 254.0f - mQrcodeImgWidth / 2);
            mQRCodeLayout.setX(X);
            mQRCodeLayout.setY(Y);

            mQRCodeLayout.setBackgroundColor(Color.WHITE);
            mQRCodeLayout.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Debug logging through LogUtil, gated by the constant BTB_DEBUG_LOG_SWITCH.
     */
    private void BtbLog(String message) {
        if (BTB_DEBUG_LOG_SWITCH) {
            LogUtil.d(TAG, message);
        }
    }

    /**
     * Reports mTestState in the way mTestMode selects. Manual and AT tool runs hand off to
     * EngineerTestBase with the flag set to true. Auto-device runs report with it false, then tear
     * down, colour the screen, go fullscreen and show the QR code. BSP runs tear down, and launch
     * the follow-up test only on pass.
     */
    private void returnResult() {
        switch (mTestMode) {
            case MODE_MANUAL:
            case MODE_AT_TOOL:
                EngineerTestBase.returnResult(this, true, mTestItem, mTestState);
                break;
            case MODE_AT_AUTODEVICE:
                EngineerTestBase.returnResult(this, false, mTestItem, mTestState);
                // Teardown comes before the UI changes, so no probe can repaint rows after the
                // result colour is set.
                testFinish();
                if (1 == mTestState) {
                    mLinearLayout.setBackgroundColor(Color.GREEN);
                } else {
                    mLinearLayout.setBackgroundColor(Color.RED);
                }
                View decorView = getWindow().getDecorView();
                int uiOptions = decorView.getSystemUiVisibility();
                // Sticky immersive mode keeps the system bars hidden even after a swipe, so they
                // do not cover the QR code.
                uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                decorView.setSystemUiVisibility(uiOptions);
                // Hides the notice, timer and item rows so the coloured background and the QR code
                // are what remains on screen.
                initTextView(1);
                showQRCodeView();
                break;
            case MODE_AT_FOR_BSPTEST:
                testFinish();
                if (1 == mTestState) {
                    mLinearLayout.setBackgroundColor(Color.GREEN);
                    startBSPTest();
                } else {
                    mLinearLayout.setBackgroundColor(Color.RED);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Launches the BSP test activity by its explicit class name, passing the two ints from the
     * original intent and start_from "atcid", then closes this screen.
     */
    private void startBSPTest() {
        Intent intent = new Intent();
        intent.putExtra("start_from", "atcid");
        intent.putExtra("test_config", mBSPTestConfig);
        intent.putExtra("test_default", mBSPTestDefault);
        intent.setClassName("com.vivo.bsptest", "com.vivo.bsptest.BSPTestActivity");
        startActivity(intent);
        finish();
    }

}
