/*
 * Runs a factory test sequence that external intents drive and a chosen hardware key advances, on
 * a full-screen page that lists each item's state and shows a positioned QR code. A 'start' intent
 * supplies a comma-separated item list. Each press of the configured key runs a TestThread, which
 * calls startTest for the next item; startTest maps the item through getTestName and dispatches to
 * a camera socket command, a sensor command or a child activity. Outcomes reach setTestItemResult,
 * which saves the list to a file and to the engineer-mode results, then posts to mhander so update
 * redraws on the main thread. mTesting blocks a new start until update sees a pass or fail, and
 * onStop relaunches the page with a 'restart' extra unless a test or an exit is in progress.
 */
package com.cymerio.engineermode.keycode;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.EngineerTestBase;
import com.cymerio.engineermode.LcmTestScreen;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.camera.CameraSocketClient;
import com.cymerio.engineermode.camera.CameraUtil;
import com.cymerio.engineermode.sensor.LightSensorCalibration;
import com.cymerio.engineermode.sensor.LightSensorLeakCalibration;
import com.cymerio.engineermode.sensor.LightSensorTestLeak;
import com.cymerio.engineermode.socketcommand.InfraredFillLightForAT;
import com.cymerio.engineermode.utils.CalibrateTestRecovery;
import com.cymerio.engineermode.utils.FileUtil;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.ScreenManagerUtil;
import com.cymerio.engineermode.utils.SystemUtil;
import com.cymerio.engineermode.wifi.AtcidSocketService;
import com.cymerio.engineermode.wifi.QrCode.QrCodeParameters;
import com.zxing.encoding.EncodingHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * mTestList and mTestItem are shared between the main thread and the TestThread or flash-test
 * thread that runs an item; those threads write results back only through setTestItemResult.
 */
public class CameraModeTest extends Activity
{
    private static final String TAG = "CameraModeTest:";

    /**
     * Background colours for the page and text: red after a fail, green after a pass, yellow while
     * the rear flash calibration runs, white when idle or reset.
     */
    private static final int ColorFail = 0xffff0000; // red
    private static final int ColorPass = 0xff00ff00; // green
    private static final int ColorTesting = 0xffffff00; // yellow.
    private static final int ColorNull = 0xffffffff; // white.

    /**
     * Lock taken by startTest before it reads mTesting; it is static, so every instance shares it.
     */
    private static final Object mObject = new Object();
    /**
     * Serial number read once when the class loads; it forms the part after the comma in the QR
     * code text.
     */
    private static final String mBarcode = AppFeature.getSerailNumber();
    /**
     * Item states as stored in CAMERA_TEST_FILE and shown on screen as 'name:state'. saveTestList
     * maps them to different numbers for the engineer results (fail 2, pass 1, none 0).
     */
    private static final int TestFail = 0;
    private static final int TestPass = 1;
    private static final int TestNull = 2;
    /**
     * Set in onCreate and cleared by 'stop', the long Volume Up exit and onDestroy; testing()
     * reports whether it is set.
     */
    private static Context mContext = null;
    /**
     * Static, so registerAIKey keeps at most one receiver until unregisterAIKey clears it.
     */
    private static BroadcastReceiver mReceiver = null;
    private static final int KEYCODE_AI_KEY = 308;
    /**
     * Brightness mode read in onCreate before manual mode is forced, and written back in
     * onDestroy; it stays -1 if the read fails.
     */
    private static int mSystemMode = -1;

    private List<CamearItemInfo> mTestList = null;
    private boolean mTesting = false;
    private TextView mTextView = null;
    private ImageView mImageView = null;
    private Bitmap mBarcodeBitmap = null;
    /**
     * Index of the item running or last run. TestThread(true) starts mTestItem + 1, and every
     * result callback writes to this index.
     */
    private int mTestItem = 0;
    /**
     * True once leaving was asked for (long Volume Up, 'stop' or a 'clean' that returns true); it
     * keeps onStop from relaunching the page.
     */
    private boolean mLongPressKey = false;
    private PowerManager.WakeLock mWakeLock = null;
    private String mJoviKeyFunction = null;
    private String mJoviDoubleClickKeyFunction = null;
    private String mJoviKeyLongPressFunction = null;

    /**
     * Time of the first key down; after key up it holds the press duration in milliseconds, which
     * saveAndShowKeyInfo prints.
     */
    private long pressTime = 0;
    private boolean pressed = false;
    /**
     * Which key starts the next test: 'VOL-KEY', 'VOL+KEY' or 'AIKEY'. It is read from
     * CAMERA_MODE_KEY and falls back to 'VOL-KEY'.
     */
    private String startTestKey;
    private boolean mIsSupportMultiDisplay = false;
    private RelativeLayout mRelativeLayout;
    /**
     * Checked per item in saveTestList; names it knows get their value stored here instead of
     * being sent to EngineerTestBase.
     */
    private CalibrateTestRecovery mCalibrateTest = new CalibrateTestRecovery();

    //条码模式keycode存储文件
    private final String CAMERA_MODE_KEY = "/data/vendor/engineermode/camera_mode_key.txt";

    /**
     * One test entry: the item key as received in the 'start' list and its state (TestFail,
     * TestPass or TestNull).
     */
    private class CamearItemInfo {
        public String mItem = null;
        public int mState = TestNull;

        public CamearItemInfo(String key, int state) {
            mItem = key;
            mState = state;
        }
    };

    /**
     * Stored list in the form 'item:state;item:state;', written by saveTestList and parsed by
     * getTestList.
     */
    private static final String CAMERA_TEST_FILE = "/data/vendor/engineermode/camera_list.txt";

    /**
     * Log of key presses with timestamp and hold time; saveAndShowKeyInfo appends to it on each
     * redraw.
     */
    private static final String KEY_TEST_INFO_FILE = "/data/vendor/engineermode/camera_mode_test_info.txt";

    /**
     * Request code shared by the four MG light-sensor activities; onActivityResult reads
     * 'light_sensor_result' for it.
     */
    private static final int LIGHT_SENSOR_LEAK_TEST = 21;

    /**
     * Item keys as they arrive in the 'start' list; getTestName turns them into the names
     * startTest dispatches on.
     */
    private static final String FONT_DOUBLE_TEST = "f_double";
    private static final String BACK_DOUBLE_TEST = "b_double";
    private static final String FONT_FLASH_TEST = "f_flash";
    private static final String BACK_FLASH_TEST = "b_flash";
    private static final String PDAF_TEST = "pdaf";
    private static final String FONT_LIGHT_TEST = "f_light";

    private static final String BRIGHT_LIGHT_SENSOR_CALI = "UD_lightCal1";
    private static final String DARK_LIGHT_SENSOR_CALI = "UD_lightCal2";
    private static final String BRIGHT_LIGHT_SENSOR_TEST = "UD_lightTest1";
    private static final String DARK_LIGHT_SENSOR_TEST = "UD_lightTest2";
    private static final String WHITE_SQUARE_LIGHT_SENSOR_TEST  = "UD_lightTest3";
    private static final String CCM_SLTS_R_MAIN_FLASH_TEST = "CCM_SLTS_R_MAIN_Flash";

    // value items are not saved to engineer mode.
    private static final String LIGHT_SENSOR_VALUE1 = "lightvalue1";
    private static final String LIGHT_SENSOR_VALUE2 = "lightvalue2";
    private static final String LIGHT_SENSOR_VALUE3 = "lightvalue3";

    private static final String MG_LIGHT_CALI = "MG_light_Cal";
    private static final String MG_LIGHT_LEAK_CALI = "MG_light_LeakCal";
    private static final String MG_light_LEAK_TEST = "MG_light_LeakTest";
    private static final String MG_LIGHT_WHITE_SCREEN_LEAK_TEST = "MG_light_WhiteScreen_LeakTest";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d(TAG, "onCreate");

        LcmTestScreen.immersive_mode_confirmations(this, true);
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addPrivateFlags(AppFeature.FLAG_HOMEKEY_DISPATCHED);

        int flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // ORs the immersive flags into the current visibility, so flags already set on the decor
        // view are kept.
        flag = getWindow().getDecorView().getSystemUiVisibility() | flag;
        getWindow().getDecorView().setSystemUiVisibility(flag);

        setContentView(R.layout.camera_mode_layout);

        mRelativeLayout = (RelativeLayout) findViewById(R.id.camera_mode_bg);
        mTextView = (TextView) findViewById(R.id.camera_mode_state);
        mImageView = (ImageView) findViewById(R.id.camera_mode_barcode);
        mLinearLayout = (LinearLayout) findViewById(R.id.camera_mode_barcode_bg);

        mRelativeLayout.setBackgroundColor(ColorNull);
        mTextView.setBackgroundColor(ColorNull);
        mImageView.setBackgroundColor(ColorNull);
        mLinearLayout.setBackgroundColor(ColorNull);
        // The QR panel stays hidden until updataQrcodeView positions it and makes it visible.
        mLinearLayout.setVisibility(View.GONE);
        mImageView.bringToFront();

        // The start key comes from CAMERA_MODE_KEY; a missing or empty file gives 'VOL-KEY'.
        startTestKey = AppFeature.readFileByLine(CAMERA_MODE_KEY);
        if (startTestKey == null || startTestKey.length() == 0) {
            startTestKey = "VOL-KEY";
        }

        mContext = this;
        // The launching intent gets the same handling as later intents. This call must come after
        // the views are found, because the 'start' and 'restart' branches write to mTextView.
        onNewIntent(this.getIntent());

        try {
            // Saves the current brightness mode into mSystemMode, then forces manual mode; a
            // failure is only logged.
            mSystemMode = Settings.System.getInt(mContext.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE);
            Settings.System.putInt(mContext.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        } catch (Exception e) {
            LogUtil.d(TAG, "setBrightness Exception:" + e.getMessage());
        }

        // Partial wake lock for 5 * 60 * 1000 = 300000 ms, released in onDestroy.
        acquireWakeLock(this, 5 * 60 * 1000);
    }

    @Override
    public void onNewIntent(Intent intent) {
        LogUtil.d(TAG, "onNewIntent:" + intent);
        // 'start' carries a comma-separated item list: 'pdaf,f_flash' gives two items, shown as
        // 'pdaf:2' and 'f_flash:2'. It is ignored while a list exists, so a second start does not
        // reset progress.
        if (intent.hasExtra("start")) {
            if (mTestList != null) {
                LogUtil.d(TAG, "tesing");
                return;
            }

            String testList = intent.getStringExtra("start");
            LogUtil.d(TAG, "testList:" + testList);
            String[] mlist = testList.split(",");

            if (mTestList == null) {
                mTestList = new ArrayList<CamearItemInfo>();
            }
            mTestList.clear();

            mTextView.setText("");
            for (String name : mlist) {
                mTestList.add(new CamearItemInfo(name, TestNull));
                mTextView.append(name + ":" + TestNull + "\n");
            }

            updataQrcodeView();

            // Saving at once writes every item as TestNull to CAMERA_TEST_FILE and reports the
            // reset states to the engineer results.
            saveTestList();

            // On the listed models or platform, a policy-file write sets the press sensor's
            // factory mode to 1 here; 'stop' writes 0 again.
            if (AppFeature.getProductModel().contains("PD1923") || AppFeature.getProductModel().contains("PD1924")
                    || AppFeature.getPlatform().equals("SM8250")) {
                AppFeature.sendMessage("write_policy_file:" + 1 + ":" + "/sys/cs_press/cs_press/factory_mode");
            }

            SystemUtil.configStatusBar(this, 57081856);
        } else if (intent.hasExtra("stop")) {
            if (mTestList != null) {
                mTestList.clear();
                mTestList = null;
            }
            LogUtil.d(TAG, "finish");

            mLongPressKey = true;
            if (AppFeature.getProductModel().contains("PD1923") || AppFeature.getProductModel().contains("PD1924")
                    || AppFeature.getPlatform().equals("SM8250")) {
                AppFeature.sendMessage("write_policy_file:" + 0 + ":" + "/sys/cs_press/cs_press/factory_mode");
            }
            mContext = null;
            finish();
        } else if (intent.hasExtra("clean")) {
            if (cleanTestResult()) {
                mLongPressKey = true;
                mTestList = null;
                LogUtil.d(TAG, "finish");
            }
        } else if (intent.hasExtra("restart")) {
            if (mTestList == null) {
                LogUtil.d(TAG, "restart");
                getTestList();
                update();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtil.d(TAG, "Stop mTesting:" + mTesting + " mLongPressKey:" + mLongPressKey);
        // Unless a test is running or an exit was asked for, a new thread starts this page again
        // with the 'restart' extra as a new task.
        if (!mTesting && !mLongPressKey) {
            new Thread() {
                public void run() {
                    LogUtil.d(TAG, "Don't exit. restart");
                    Intent i = new Intent(Intent.ACTION_MAIN);
                    i.putExtra("restart", "1");
                    i.setClass(CameraModeTest.this, CameraModeTest.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                }
            }.start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ScreenManagerUtil.disableKeyguard(this, false);
        LogUtil.d(TAG, "Resume");
        // The AI-key broadcast receiver is used only when mIsSupportMultiDisplay is set; onPause
        // unregisters it under the same check.
        if (mIsSupportMultiDisplay) {
            registerAIKey();
        }

        // The AtcidSocketService floating view is hidden while this page is in front; onDestroy
        // starts it again.
        AtcidSocketService.stopFloatingView(this);
        // Writes the power manager's brightness constraint 1 as the float brightness setting,
        // alongside the manual mode set in onCreate.
        float brightness = ((PowerManager) getSystemService(Context.POWER_SERVICE))
                .getBrightnessConstraint(1);
        Settings.System.putFloat(getContentResolver(),
                "screen_brightness_float", brightness);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.d(TAG, "Pause");
        if (mIsSupportMultiDisplay) {
            unregisterAIKey();
        }
        LogUtil.d(TAG, "pause mTesting:" + mTesting + " mLongPressKey:" + mLongPressKey);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "onDestroy");

        // Restores the mode saved in onCreate; a failure is only logged.
        try {
            Settings.System.putInt(getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE, mSystemMode);
        } catch (Exception e) {
            LogUtil.d(TAG, "setBrightness Exception:" + e.getMessage());
        }

        releaseWakeLock();

        if (mTestList != null) {
            mTestList.clear();
            mTestList = null;
        }

        // Recycles the last QR bitmap built by updataQrcodeView.
        if (mBarcodeBitmap != null) {
            mBarcodeBitmap.recycle();
            mBarcodeBitmap = null;
        }
        mContext = null;
        // Sets the status bar configuration back to 0 after 'start' changed it, and restarts the
        // floating view hidden in onResume.
        SystemUtil.configStatusBar(this, 0);
        AtcidSocketService.startFloatingView(this);
    }

    /**
     * True between onCreate and the paths that clear mContext: 'stop', the long Volume Up exit and
     * onDestroy.
     */
    public static boolean testing() {
        return mContext != null;
    }

    /**
     * Registers once. On the AI-key auto-test broadcast the receiver starts the next test when the
     * start key is 'AIKEY', the same as pressing that key.
     */
    private void registerAIKey() {
        if (mReceiver == null) {
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    LogUtil.d(TAG, "Action: " + intent.getAction());
                    if (intent.getAction().equals("vivo.intent.action.AI_KEY_AUTO_TEST")) {
                        if ("AIKEY".equals(startTestKey)) {
                            new TestThread(true).start();
                        }
                    }
                }
            };
            IntentFilter mFilter = new IntentFilter();
            mFilter.addAction("vivo.intent.action.AI_KEY_AUTO_TEST");
            mContext.registerReceiver(mReceiver, mFilter);
        }
    }

    private void unregisterAIKey() {
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    /**
     * Consumes every key down. pressTime is stamped only on the first down of a press, because
     * repeats arrive with pressed already true. Each down clears mLongPressKey, and Volume Up held
     * past 30 repeats sets it again, which onKeyUp turns into an exit.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!pressed) {
            pressed = true;
            pressTime = System.currentTimeMillis();
        }
        LogUtil.d(TAG, "onKeyDown keyCode=" + keyCode + ",repeat="+event.getRepeatCount());
        mLongPressKey = false;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && event.getRepeatCount() > 30) {
            mLongPressKey = true;
        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        pressed = false;
        pressTime = (System.currentTimeMillis() - pressTime);
        LogUtil.d(TAG, "onKeyUp keyCode=" + keyCode + ",repeat=" + event.getRepeatCount());
        LogUtil.d(TAG, "startTestKey =" + startTestKey);
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if ("VOL-KEY".equals(startTestKey)) {
                new TestThread(true).start();
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if ("VOL+KEY".equals(startTestKey)) {
                new TestThread(true).start();
            }
        } else if (keyCode == KEYCODE_AI_KEY) {
            if ("AIKEY".equals(startTestKey)) {
                new TestThread(true).start();
            }
        } else if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
            if ("AIKEY".equals(startTestKey)) {
                // An unknown key (keyCode 0) is also handled as the AI key.
                new TestThread(true).start();
            }
        }
        // A long Volume Up exits: the list is dropped, the start-key file deleted so the next
        // launch uses Volume Down, and the page finished. If deletion fails, false is returned and
        // the page stays open.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && mLongPressKey) {
            if (mTestList != null) {
                mTestList.clear();
                mTestList = null;
            }

            File file = new File(CAMERA_MODE_KEY);
            if (file.exists()) {
                if (!file.delete()) {
                    LogUtil.d(TAG, "delete key file failed");
                    return false;
                }
            }

            mContext = null;
            finish();
        }

        return true;
    }

    /**
     * Maps an item key to the name that startTest dispatches on and saveTestList reports under;
     * unknown keys give null. The double-camera items give null when the project number is above
     * 1982. At or below it, the rear one takes the first camera mode CameraUtil reports (RTBOnly
     * before Wide) and otherwise 'b_double_camera'. The front fill-light item gives
     * 'infrared_fill_light' only when infrared fill light is supported and the model check does
     * not match.
     */
    String getTestName(String item) {
        String result = null;
        if (item.equals(FONT_FLASH_TEST)) {
            result = "front_flash_light_cali";
        } else if (item.equals(BACK_FLASH_TEST)) {
            result = "flash_light_cali";
        } else if (item.equals(PDAF_TEST)) {
            result = "camera_pdaf";
        } else if (item.equals(FONT_DOUBLE_TEST)) {
            int test = AppFeature.getProjectNum();
            if (test <= 1982) {
                result = "f_double_camera";
            } else {
                result = null;
            }
        } else if (item.equals("f_main_wide")) {
            result = "cam_f_main_wide_virt_test";
        } else if (item.equals("r_main_wide")) {
            result = "cam_r_main_wide_virt_test";
        } else if (item.equals("r_main_rtb")) {
            result = "cam_r_main_rtb_virt_test";
        } else if (item.equals("r_main_tele")) {
            result = "cam_r_main_tele_virt_test";
        } else if (item.equals(BACK_DOUBLE_TEST)) {
            int test = AppFeature.getProjectNum();
            if (test <= 1982) {
                //支持方案，使用cam_r_main_rtb_virt_test AT命令进入
                if (CameraUtil.isSupportCamera(false, "RTBOnly")) {
                    result = "cam_r_main_rtb_virt_test";
                } else if (CameraUtil.isSupportCamera(false, "Wide")) {
                    result = "cam_r_main_wide_virt_test";
                } else {
                    result = "b_double_camera";
                }
            } else {
                result = null;
            }
        } else if (item.equals(FONT_LIGHT_TEST)) {
            if (AppFeature.getProductModel().contains("PD1820")) {
                //PD1820使用补光灯AT命令
                result = "camera_fill_light";
            } else if (SystemUtil.isSupportInfraredFillLight(false)) {
                result = "infrared_fill_light";
            } else {
                result = "camera_fill_light";
            }
        } else if (item.equals(BRIGHT_LIGHT_SENSOR_CALI)) {
            result = "bright_light_sensor_cali";
        } else if (item.equals(DARK_LIGHT_SENSOR_CALI)) {
            result = "dark_light_sensor_cali";
        } else if (item.equals(BRIGHT_LIGHT_SENSOR_TEST)) {
            result = "bright_light_sensor";
        } else if (item.equals(DARK_LIGHT_SENSOR_TEST)) {
            result = "dark_light_sensor";
        } else if (item.equals(WHITE_SQUARE_LIGHT_SENSOR_TEST)) {
            result = "white_square_light_sensor";
        } else if (item.equals(LIGHT_SENSOR_VALUE1)) {
            result = "light_sensor_value1";
        } else if (item.equals(LIGHT_SENSOR_VALUE2)) {
            result = "light_sensor_value2";
        } else if (item.equals(LIGHT_SENSOR_VALUE3)) {
            result = "light_sensor_value3";
        } else if (item.equals(MG_LIGHT_CALI)) {
            result = "mg_light_sensor_cali";
        } else if (item.equals(MG_LIGHT_LEAK_CALI)) {
            result = "mg_light_sensor_leak_cali";
        } else if (item.equals(MG_light_LEAK_TEST)) {
            result = "mg_light_sensor_leak_test";
        } else if (item.equals(MG_LIGHT_WHITE_SCREEN_LEAK_TEST)) {
            result = "mg_light_sensor_white_screen_leak_test";
        } else if (item.equals(CCM_SLTS_R_MAIN_FLASH_TEST)) {
            result = "ccm_slts_r_main_flash_test";
        }
        return result;
    }

    /**
     * Items returning false are still written to CAMERA_TEST_FILE but skip engineer-mode reporting
     * in saveTestList: the white-square test and the three value reads.
     */
    boolean isSaveToEngineer(String item) {
        boolean result = true;
        if (item.equals(WHITE_SQUARE_LIGHT_SENSOR_TEST)) {
            result = false;
        } else if (item.equals(LIGHT_SENSOR_VALUE1)) {
            result = false;
        } else if (item.equals(LIGHT_SENSOR_VALUE2)) {
            result = false;
        } else if (item.equals(LIGHT_SENSOR_VALUE3)) {
            result = false;
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.d(TAG, "requestCode=" + requestCode + " resultCode=" + resultCode);
        // Request 7 comes from the fill-light camera activity. The result key depends on camera 2
        // support, and a missing intent or missing extras count as a fail.
        if (requestCode == 7) {
            boolean state = false;
            if (data != null && data.getExtras() != null) {
                if(SystemUtil.isSupportCamera2()) {
                    state = data.getExtras().getBoolean("eng_test_result");
                } else {
                    state = data.getExtras().getBoolean("result");
                }
                LogUtil.d(TAG, "mTestItem:" + mTestItem + ",state:" + state);
            } else {
                LogUtil.d(TAG, "data.getExtras() is null");
            }
            setTestItemResult(mTestItem, state ? TestPass : TestFail);
        } else if (requestCode == 5) {
            LogUtil.d(TAG, "back: need to processFlashLightCalibrationResult");
        } else if (requestCode == 6) {
            LogUtil.d(TAG, "front: need to processFlashLightCalibrationResult");
        } else if (requestCode == LIGHT_SENSOR_LEAK_TEST) {
            boolean testResult = data != null && data.getExtras() != null
                    && data.getExtras().getBoolean("light_sensor_result");
            LogUtil.d(TAG, "onActivityResult testResult = " + testResult);
            setTestItemResult(mTestItem, testResult ? TestPass : TestFail);
        }
    }

    /**
     * Runs on a TestThread. It starts nothing while mTesting is set, when there is no list, or
     * when item is past the end. If the first item is still TestNull (2), the index is forced to
     * 0, so the first press on a fresh list runs item 0 even though TestThread asked for mTestItem
     * + 1 = 1.
     */
    void startTest(int item) {
        synchronized (mObject) {
            if (mTesting) {
                LogUtil.d(TAG, "mTesting");
                return;
            }
        }

        if (mTestList == null) {
            LogUtil.d(TAG, "mTestList is null");
            return;
        }

        if (mTestList.get(0).mState == 2) {
            item = 0;
        }

        // Past the last item nothing starts and mTesting stays false. With 3 items, a press after
        // item 2 asks for item 3 and only logs the end.
        if (mTestList.size() <= item) {
            LogUtil.d(TAG, "test end");
            return;
        }

        mTestItem = item;
        // Set before dispatch; update clears it once the item's state becomes pass or fail.
        mTesting = true;
        // The mapped name is matched against the branches below. A null name, or one no branch
        // lists, starts nothing and is recorded as a fail.
        String name = getTestName(mTestList.get(item).mItem);
        LogUtil.d(TAG, "startTest item:" + item + ",name:" + name);
        if ("flash_light_cali".equals(name)) {
            // Turns the page yellow through mhander before the blocking rear flash calibration,
            // because startTest runs off the main thread.
            mhander.obtainMessage(3).sendToTarget();
            entryFlashLightCalibration(false);
        } else if("front_flash_light_cali".equals(name)) {
            entryFlashLightCalibration(true);
        } else if ("camera_pdaf".equals(name)) {
            enterPdaf();
        } else if ("f_double_camera".equals(name)) {
            enterFrontDoubleCamera();
        } else if ("b_double_camera".equals(name)) {
            enterBackDoubleCamera();
        } else if ("cam_f_main_wide_virt_test".equals(name)) {
            enterCamFMainWideVirtTest();
        } else if ("cam_r_main_wide_virt_test".equals(name)) {
            enterCamRMainWideVirtTest();
        } else if ("cam_r_main_rtb_virt_test".equals(name)) {
            enterCamRMainRtbVirtTest();
        } else if ("cam_r_main_tele_virt_test".equals(name)) {
            enterCamRMainTeleVirtTest();
        } else if ("camera_fill_light".equals(name)) {
            // The result arrives later in onActivityResult under request code 7.
            Intent intent = new Intent();
            if (SystemUtil.isSupportCamera2()) {
                //相机2.0, 进入工程测试模式
                intent.setAction("vivo.intent.action.camera.ENGINEER_MODE");
                SystemUtil.enterEnginCamForAction(intent);
                intent.putExtra("eng_test_index", 19 /*camera_fill_light*/);
            } else {
                intent.setAction(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
                intent.putExtra("ENGINEER_CAMERA_MODE", true);
                intent.putExtra("eng_front_flash_test", true);
                intent.putExtra("front_flash_test_automatic", true);
            }
            startActivityForResult(intent, 7);
        } else if("infrared_fill_light".equals(name)) {
            // Pass only when the command reply contains 'ok'.
            InfraredFillLightForAT fill_light = new InfraredFillLightForAT(this);
            String result = fill_light.command("infrared_fill_light 1");
            LogUtil.d(TAG, "infraredFillLightForAT result:" + result);
            setTestItemResult(mTestItem, result.contains("ok") ? TestPass : TestFail);
        } else if ("bright_light_sensor_cali".equals(name)) {
            // Bright items open BrightAndQuenchTest with 'enter', wait up to 2.5 s for it to reach
            // the top, send the sensor command, then send 'stop'. The dark and value items send
            // 'exit' instead and do not wait.
            setViewUDLightSensor("enter", "1");
            wait_for_bright_quench_up();
            enterUDLightSensor("ud_light_sensor bright_cali");
            setViewUDLightSensor("stop", "1");
        } else if ("dark_light_sensor_cali".equals(name)) {
            enterUDLightSensor("ud_light_sensor dark_cali");
        } else if ("bright_light_sensor".equals(name)) {
            setViewUDLightSensor("enter", "1");
            wait_for_bright_quench_up();
            enterUDLightSensor("ud_light_sensor bright_test");
            setViewUDLightSensor("stop", "1");
        } else if ("dark_light_sensor".equals(name)) {
            setViewUDLightSensor("exit", "1");
            enterUDLightSensor("ud_light_sensor dark_test");
            setViewUDLightSensor("stop", "1");
        } else if ("white_square_light_sensor".equals(name)) {
            // Sends two commands, and each records a result for the same item, so the second
            // command's result is the one that stays.
            setViewUDLightSensor("enter", "1");
            enterUDLightSensor("ud_light_sensor bright_test");
            setViewUDLightSensor("white", "1");
            enterUDLightSensor("ud_light_sensor white_square_test");
            setViewUDLightSensor("stop", "1");
        } else if ("light_sensor_value1".equals(name)) {
            setViewUDLightSensor("exit", "1");
            enterUDLightSensor("ud_light_sensor get_value1");
            setViewUDLightSensor("stop", "1");
        } else if ("light_sensor_value2".equals(name)) {
            setViewUDLightSensor("exit", "1");
            enterUDLightSensor("ud_light_sensor get_value2");
            setViewUDLightSensor("stop", "1");
        } else if ("light_sensor_value3".equals(name)) {
            setViewUDLightSensor("exit", "1");
            enterUDLightSensor("ud_light_sensor get_value3");
            setViewUDLightSensor("stop", "1");
        } else if ("mg_light_sensor_cali".equals(name)) {
            // These activities report back through onActivityResult with LIGHT_SENSOR_LEAK_TEST.
            Intent intent = new Intent();
            intent.putExtra("key", "dark");
            intent.putExtra("is_camera_mode_testing", true);
            intent.setClass(this, LightSensorCalibration.class);
            startActivityForResult(intent, LIGHT_SENSOR_LEAK_TEST);
        } else if ("mg_light_sensor_leak_cali".equals(name)) {
            Intent intent = new Intent();
            intent.putExtra("is_camera_mode_testing", true);
            intent.setClass(this, LightSensorLeakCalibration.class);
            startActivityForResult(intent, LIGHT_SENSOR_LEAK_TEST);
        } else if ("mg_light_sensor_leak_test".equals(name)) {
            Intent intent = new Intent();
            intent.putExtra("is_camera_mode_testing", true);
            intent.setClass(this, LightSensorTestLeak.class);
            startActivityForResult(intent, LIGHT_SENSOR_LEAK_TEST);
        } else if ("mg_light_sensor_white_screen_leak_test".equals(name)) {
            Intent intent = new Intent();
            intent.putExtra("is_camera_mode_testing", true);
            intent.putExtra("is_white_screen", true);
            intent.setClass(this, LightSensorTestLeak.class);
            startActivityForResult(intent, LIGHT_SENSOR_LEAK_TEST);
        } else if ("ccm_slts_r_main_flash_test".equals(name)) {
            // Runs on its own thread, which records the item's result itself.
            new Thread(enterCamRMainFlashTest).start();
        } else {
            setTestItemResult(mTestItem, TestFail);
        }
    }

    /**
     * Polls the top task every 100 ms until BrightAndQuenchTest is the top activity, giving up
     * after 5 * 500 = 2500 ms. A timeout is only logged and never fails the item. Only class names
     * containing 'engineermode' are compared.
     */
    private void wait_for_bright_quench_up() {
        synchronized (this) {
            long time1 = System.currentTimeMillis();
            long time2;
            do {
                ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
                for (ActivityManager.RunningTaskInfo info : list) {
                    if (info != null && info.topActivity.getClassName().contains("engineermode")) {
                        LogUtil.d(TAG, ".topActivity.getClassName():" + info.topActivity.getClassName());
                        if (info != null
                                && info.topActivity.getClassName()
                                .equals("com.cymerio.engineermode.sensor.BrightAndQuenchTest")) {
                            LogUtil.d(TAG, "bright_quench_up ok");
                            return;
                        }
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                time2 = System.currentTimeMillis();
            } while (time2 - time1 < 5 * 500);
            LogUtil.d(TAG, "StartActivity out Of Time:" + "time1:" + time1 + "time2:" + time2);
            return;
        }
    }

    private final String CS_PRESS = "/sys/cs_press/cs_press/factory_mode";

    /**
     * Opens the rear main camera over CameraSocketClient, turns the flash on and runs the flash
     * auto test; pass needs every reply to contain 'success'. Each step is followed by a 500 ms
     * pause. Whatever the outcome, after another 500 ms the flash mode is set back to auto and the
     * camera stopped.
     */
    private Runnable enterCamRMainFlashTest = new Runnable() {
        @Override
        public void run() {
            //后主摄open
            String openResult = CameraSocketClient.sendMessageToCamera("eng_AT_camera#rear#main#open#NULL#NULL", CameraModeTest.this);
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (openResult != null && openResult.contains("success")) {
                //do flash on
                String setFlashModeResult = CameraSocketClient.sendMessageToCamera("flash_mode#on", CameraModeTest.this);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                LogUtil.d(TAG, "setFlashModeResult=" + setFlashModeResult);
                if (setFlashModeResult != null && setFlashModeResult.contains("success")) {
                    //执行auto test
                    String result = CameraSocketClient.sendMessageToCamera("eng_AT_camera#rear#main#auto_test_execute#params FlashLight", CameraModeTest.this);
                    if (result != null && result.contains("success")) {
                        setTestItemResult(mTestItem, TestPass);
                    } else {
                        setTestItemResult(mTestItem, TestFail);
                    }
                } else {
                    setTestItemResult(mTestItem, TestFail);
                }
            } else {
                setTestItemResult(mTestItem, TestFail);
                LogUtil.d(TAG, "open rear main camera : openResult=" + openResult);
            }

            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            String restoreFlashModeResult = CameraSocketClient.sendMessageToCamera("flash_mode#auto", CameraModeTest.this);
            String closeResult = CameraSocketClient.sendMessageToCamera("eng_AT_camera#rear#main#stop#NULL#NULL", CameraModeTest.this);
            LogUtil.d(TAG, "close rear main camera : restoreFlashModeResult=" + restoreFlashModeResult + ";closeResult=" + closeResult);
        }
    };

    /**
     * Starts BrightAndQuenchTest as a new task with one string extra whose name is the instruction
     * ('enter', 'exit', 'white' or 'stop' as startTest uses them); a launch failure is only
     * logged.
     */
    private void setViewUDLightSensor(String ExtraName, String value) {
        try {
            Intent intent = new Intent();
            intent.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.sensor.BrightAndQuenchTest");
            intent.putExtra(ExtraName, value);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        } catch (Exception ex) {
            LogUtil.d(TAG, "setViewUDLightSensor", ex);
        }
    }

    /**
     * Pass only for an exact 'success' reply; null or any other text is a fail. The socket tests
     * down to enterPdaf follow the same rule with their own command.
     */
    private void enterCamFMainWideVirtTest() {
        String result = CameraSocketClient.sendMessageToCamera("eng_AT_camera#front#main&wide#virt_test#NULL#NULL", this);
        if ("success".equals(result)) {
            setTestItemResult(mTestItem, TestPass);
        } else {
            setTestItemResult(mTestItem, TestFail);
        }
    }

    private void enterCamRMainWideVirtTest() {
        String result = CameraSocketClient.sendMessageToCamera("eng_AT_camera#rear#main&wide#virt_test#NULL#NULL", this);
        if ("success".equals(result)) {
            setTestItemResult(mTestItem, TestPass);
        } else {
            setTestItemResult(mTestItem, TestFail);
        }
    }

    private void enterCamRMainRtbVirtTest() {
        String result = CameraSocketClient.sendMessageToCamera("eng_AT_camera#rear#main&rtb#virt_test#NULL#NULL", this);
        if ("success".equals(result)) {
            setTestItemResult(mTestItem, TestPass);
        } else {
            setTestItemResult(mTestItem, TestFail);
        }
    }

    private void enterCamRMainTeleVirtTest() {
        String result = CameraSocketClient.sendMessageToCamera("eng_AT_camera#rear#main&tele#virt_test#NULL#NULL", this);
        if ("success".equals(result)) {
            setTestItemResult(mTestItem, TestPass);
        } else {
            setTestItemResult(mTestItem, TestFail);
        }
    }

    private void enterBackDoubleCamera() {
        String result = CameraSocketClient.sendMessageToCamera("refocus_check", this);
        if ("success".equals(result)) {
            setTestItemResult(mTestItem, TestPass);
        } else {
            setTestItemResult(mTestItem, TestFail);
        }
    }

    private void enterFrontDoubleCamera() {
        String result = CameraSocketClient.sendMessageToCamera("front_refocus_check", this);
        if ("success".equals(result)) {
            setTestItemResult(mTestItem, TestPass);
        } else {
            setTestItemResult(mTestItem, TestFail);
        }
    }

    private void enterPdaf() {
        String result = CameraSocketClient.sendMessageToCamera("pdaf_test", this);
        if ("success".equals(result)) {
            setTestItemResult(mTestItem, TestPass);
        } else {
            setTestItemResult(mTestItem, TestFail);
        }
    }

    /**
     * Sets camera debug properties by solution and platform, then sends the flash check. The
     * space-separated reply needs an integer LED result at token 1 and floats at tokens 2 and 3;
     * the front check also needs integers at 4 and 5. These are forwarded as 'led_result ...', so
     * rear reply 'r 1 0.5 0.6' sends 'led_result 1 0.5 0.6'. Pass needs the answer 'ok' and an LED
     * result of at least 1; a parse error reaches the catch and fails.
     */
    private void entryFlashLightCalibration(boolean front) {
        try {
            if ("QCOM".equals(AppFeature.getSolution())) {
                SystemProperties.set("camera.qcom.awb", "1");
                SystemProperties.set("persist.camera.mobicat", "2");
            }
            if (!AppFeature.getPlatform().equals("QCOM8976") && !AppFeature.getPlatform().equals("QCOM8996")) {
                if (!AppFeature.getPlatform().equals("QCOM8953")
                        && !AppFeature.getPlatform().equals("QCOM8937")
                        && !AppFeature.getPlatform().equals("QCOM8937")) {
                    SystemProperties.set("persist.camera.stats.debug.mask", "3080207");
                } else {
                    SystemProperties.set("persist.camera.stats.debugexif", "4128768");
                    SystemProperties.set("persist.camera.global.debug", "1");
                }
            } else { // QCOM8976 / QCOM8996
                SystemProperties.set("persist.camera.stats.debugexif", "2555904");
                SystemProperties.set("persist.camera.global.debug", "1");
            }

            String recv_buf;
            if (front) {
                SystemProperties.set("camera.prop_calib_result2", "");
                recv_buf = CameraSocketClient.sendMessageToCamera("front_flash_check", this);
            } else {
                recv_buf = CameraSocketClient.sendMessageToCamera("flash_check", this);
            }
            // No reply from the camera socket is a fail without any parsing.
            if (recv_buf == null) {
                setTestItemResult(mTestItem, TestFail);
                return;
            }

            String msg;
            String[] result = recv_buf.split(" ");
            if (result != null && result.length >= 3) {
                int led_result = Integer.parseInt(result[1]);
                float led_result_rg = Float.parseFloat(result[2]);
                float led_result_bg = Float.parseFloat(result[3]);
                if (front) {
                    int led2_result_curr_luma = Integer.parseInt(result[4]);
                    int led2_result_exp_idx = Integer.parseInt(result[5]);
                    msg = "led_result " + led_result + " " + led_result_rg + " " + led_result_bg + " " +
                            led2_result_curr_luma + " " + led2_result_exp_idx;
                } else {
                    msg = "led_result " + led_result + " " + led_result_rg + " " + led_result_bg;
                }
                String rsp = AppFeature.sendMessage(msg);
                if ("ok".equals(rsp) && led_result >= 1) {
                    setTestItemResult(mTestItem, TestPass);
                } else {
                    setTestItemResult(mTestItem, TestFail);
                }
            } else {
                setTestItemResult(mTestItem, TestFail);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            setTestItemResult(mTestItem, TestFail);
        }
    }

    /**
     * Sends a sensor command; pass when there is a reply and it has no 'error'. An exception is
     * only printed, and then no result is recorded for the item.
     */
    private void enterUDLightSensor(String msg) {
        try {
            String result = AppFeature.sendMessage(msg);
            LogUtil.d(TAG, "result:" + result);
            if (result != null && !result.contains("error")) {
                setTestItemResult(mTestItem, TestPass);
            } else {
                setTestItemResult(mTestItem, TestFail);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets mTestItem to 0 and every state to TestNull, saves, clears mTesting and the colours,
     * hides the QR panel and redraws the list. Returns true when the list was not in memory and
     * had to be read from file, or when no list could be loaded.
     */
    boolean cleanTestResult() {
        boolean finish = false;
        mTestItem = 0;
        if (mTestList == null) {
            getTestList();
            finish = true;
        }

        if (mTestList != null) {
            for (CamearItemInfo key : mTestList) {
                key.mState = TestNull;
            }

            saveTestList();
            mTesting = false;
            mRelativeLayout.setBackgroundColor(ColorNull);
            mTextView.setBackgroundColor(ColorNull);
            mLinearLayout.setVisibility(View.GONE);

            mTextView.setText("");
            for (CamearItemInfo key : mTestList) {
                mTextView.append(key.mItem + ":" + key.mState + "\n");
            }
        } else {
            finish = true;
        }

        return finish;
    }
    /**
     * Runs startTest off the main thread, so the blocking socket and sensor calls inside it happen
     * there; next selects mTestItem + 1 instead of mTestItem.
     */
    class TestThread extends Thread {
        boolean mNext = false;

        public TestThread(boolean next) {
            mNext = next;
        }

        public void run() {
            if (mNext) {
                startTest(mTestItem + 1);
            } else {
                startTest(mTestItem);
            }
        }
    }

    /**
     * Appends the start key, a timestamp and the last hold time to KEY_TEST_INFO_FILE, then shows
     * the whole file text. The month gets +1 because Calendar months count from 0. The hold time
     * is cut to tenths: 1250 ms gives 1250 / 100 = 12, then 12 / 10.0 = 1.2 s.
     */
    private void saveAndShowKeyInfo() {// 保存并显示出按键的信息
        Calendar c = Calendar.getInstance();

        String keyTestInfo = AppFeature.readFileByMutilLine(KEY_TEST_INFO_FILE); // 读取
        keyTestInfo = keyTestInfo + startTestKey + "\n";
        keyTestInfo = keyTestInfo + c.get(Calendar.YEAR) + "." + (c.get(Calendar.MONTH) + 1)
                + "." + (c.get(Calendar.DAY_OF_MONTH)) + " " + c.get(Calendar.HOUR_OF_DAY) + ":"
                + c.get(Calendar.MINUTE) + ":" + c.get(Calendar.SECOND) + "\n";
        keyTestInfo = keyTestInfo + getString(R.string.press_time) + ": " + pressTime / 100 / 10.0 + "s\n";

        FileUtil.writeToFile(keyTestInfo, KEY_TEST_INFO_FILE); // 写入

        mTextView.append(keyTestInfo + "\n");
    }

    /**
     * Runs on the main thread through mhander message 2, and directly on 'restart'. It redraws
     * every 'item:state' line, logs the key press, and colours the page by the current item: green
     * or red also clear mTesting so the next press can start, while TestNull leaves mTesting
     * unchanged. Any exception, such as no list, is printed and the view is left as it is.
     */
    private void update() {
        try {
            int state = mTestList.get(mTestItem).mState;
            mTextView.setText("");
            for (CamearItemInfo key : mTestList) {
                mTextView.append(key.mItem + ":" + key.mState + "\n");
            }
            mTextView.append("\n---------------------\n\n");

            saveAndShowKeyInfo();

            if (state == TestPass) {
                mRelativeLayout.setBackgroundColor(ColorPass);
                mTextView.setBackgroundColor(ColorPass);
                // Only a pass hides the QR panel; after a fail the panel stays visible and is
                // rebuilt below.
                mLinearLayout.setVisibility(View.GONE);
                mTesting = false;
            } else if (state == TestFail) {
                mRelativeLayout.setBackgroundColor(ColorFail);
                mTextView.setBackgroundColor(ColorFail);
                mTesting = false;
            } else {
                mRelativeLayout.setBackgroundColor(ColorNull);
                mTextView.setBackgroundColor(ColorNull);
            }

            updataQrcodeView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Panel holding the QR image; updataQrcodeView moves it and controls its visibility.
     */
    private LinearLayout mLinearLayout;
    /**
     * Builds the QR text as IP, comma, serial number, then recycles the old bitmap and creates one
     * Height pixels tall. It places the panel at the screen centre, moved by the configured
     * offsets scaled by dpi / 254: with ydpi 400 and height 100, Height = 40000 / 254 = 157. On a
     * 1080 x 2400 screen with zero offsets, X = 540 - 78 = 462 and Y = 1200 - 78 = 1122. A
     * positive X offset moves it right; a positive Y offset moves it up.
     */
    private void updataQrcodeView() {
        try {
            final boolean mQrCodeConnected = QrCodeParameters.mQrCodeConnected;
            String code = QrCodeParameters.mQrCodeIp + "," + mBarcode;
            LogUtil.d(TAG, "updataQrcodeView:" + code);

            DisplayMetrics metric = new DisplayMetrics();
            WindowManager wm;
            wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getRealMetrics(metric);

            final int Height = (int) (metric.ydpi * QrCodeParameters.mQrCodeHeight / 254.0f);
            if (mBarcodeBitmap != null) {
                mBarcodeBitmap.recycle();
                mBarcodeBitmap = null;
            }
            mBarcodeBitmap = EncodingHandler.createQRImage(code, Height);
            mImageView.setBackground(new BitmapDrawable(getResources(), mBarcodeBitmap));

            final int X = (int) (metric.widthPixels / 2 + metric.xdpi * QrCodeParameters.mQrCodeOffsetX
                    / 254.0f - Height / 2);
            final int Y = (int) (metric.heightPixels / 2 - metric.ydpi * QrCodeParameters.mQrCodeOffsetY
                    / 254.0f - Height / 2);

            mLinearLayout.setX(X);
            mLinearLayout.setY(Y);
            mLinearLayout.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Created with the activity on the main thread, so its messages run there: 2 redraws through
     * update, and 3 turns the page yellow.
     */
    private Handler mhander = new Handler() {
        public void handleMessage(Message msg) {
                LogUtil.d(TAG, "msg.what:" + msg.what);
            if (msg.what == 2) {
                CameraModeTest.this.update();
            } else if (msg.what == 3) {
                mRelativeLayout.setBackgroundColor(ColorTesting);
                mTextView.setBackgroundColor(ColorTesting);
            }
        }
    };

    /**
     * Called from worker threads and from activity results. It stores the state, saves the whole
     * list and posts message 2 so update runs on the main thread. An invalid index or a missing
     * list is caught and only printed.
     */
    void setTestItemResult(int item, int state) {
        try {
            mTestList.get(item).mState = state;
            LogUtil.d(TAG, "item:" + mTestList.get(item).mItem + ",state:" + state);

            saveTestList();
            Message msg = mhander.obtainMessage();
            msg.what = 2;
            mhander.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static String getDefaultTestList() {
        return null;
    }

    /**
     * Reads at most 1024 bytes in a single read and splits them into 'item:state' pairs. mTestItem
     * is set one before the first TestNull or TestFail item, so the next TestThread(true) press
     * reruns that item: 'a:1;b:0;c:2' finds b at index 1 and sets mTestItem to 0. A read or parse
     * error is printed, and the items added so far remain.
     */
    void getTestList() {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(CAMERA_TEST_FILE);
            byte[] buffer = new byte[1024];
            int ret = fis.read(buffer, 0, buffer.length);
            String[] list = new String(buffer, 0, ret).split(";");

            if (mTestList == null) {
                mTestList = new ArrayList<CamearItemInfo>();
                mTestList.clear();
            }
            boolean findTestItem = false;
            for (int i = 0; i < list.length; i++) {
                String[] value = list[i].split(":");
                int state = Integer.parseInt(value[1]);
                mTestList.add(new CamearItemInfo(value[0], state));

                if (!findTestItem && (state == TestNull || state == TestFail)) {
                    mTestItem = i;
                    if (i > 0) {
                        mTestItem = i - 1;
                    }
                    findTestItem = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            AppFeature.closeQuietly(fis);
        }

    }

    /**
     * Rebuilds the whole file text from the list each time, such as 'a:1;b:0;', and overwrites
     * CAMERA_TEST_FILE. For reported items the state is mapped to fail 2, pass 1 or none 0. The
     * value goes to mCalibrateTest when it knows the name, and otherwise to EngineerTestBase. An
     * exception is only logged.
     */
    void saveTestList() {
        FileOutputStream outStream = null;
        try {
            LogUtil.d(TAG, "saveTestList()");
            String content = "";

            Iterator<CamearItemInfo> iterator = mTestList.iterator();
            while (iterator.hasNext()) {
                CamearItemInfo key = iterator.next();
                content += key.mItem + ":" + key.mState + ";";

                if (isSaveToEngineer(key.mItem)) {
                    String itemName = getTestName(key.mItem);
                    int result = 0;

                    if (key.mState == TestFail) {
                        result = 2;
                    } else if (key.mState == TestPass) {
                        result = 1;
                    }

                    if (mCalibrateTest.exist(itemName)) {
                        mCalibrateTest.setValue(itemName, result);
                    } else {
                        EngineerTestBase.returnResult(this, false, itemName, result);
                    }
                }
            }

            outStream = new FileOutputStream(CAMERA_TEST_FILE);
            outStream.write(content.getBytes());
            outStream.flush();
        } catch (Exception e) {
            LogUtil.d(TAG, "setCamerList Exception:" + e.getMessage());
        } finally {
            AppFeature.closeQuietly(outStream);
        }
    }

    /**
     * Creates and acquires a lock only when this instance holds none; the lock ends on its own
     * after the given milliseconds.
     */
    private void acquireWakeLock(Context context, int milliseconds) {
        if (mWakeLock == null) {
            mWakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, "BrightAndQuenchTest");
            mWakeLock.acquire(milliseconds);
            LogUtil.d(TAG, "acquire wake lock");
        }
    }

    /**
     * Releases only a lock that is still held; after the timeout isHeld is false and mWakeLock is
     * left set.
     */
    private void releaseWakeLock() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
            mWakeLock = null;
            LogUtil.d(TAG, "release wake lock");
        }
    }
}
