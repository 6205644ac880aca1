/*
 * Runs a repeated capture test across the rear cameras the device reports. Each camera is sent a
 * command in turn through CameraSocketClient, and requests, successes and failures are counted per
 * camera. initList builds the camera list and its rows, and startTest launches mTestRunnable on a
 * worker thread. The worker posts file writes and MSG_UPDATE_SCREEN to Myhandler, so list and
 * adapter changes happen on the UI thread. Between rounds the worker waits on a system property;
 * the loop ends when stopTest sets isFinshed or on the first failed response. While the activity
 * lives, the screen stays on and brightness mode is forced to manual, and onDestroy undoes both.
 */
package com.cymerio.engineermode.verifytest.camera;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.camera.CameraSocketClient;
import com.cymerio.engineermode.camera.CameraUtil;
import com.cymerio.engineermode.utils.FileUtil;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.ScreenManagerUtil;
import com.cymerio.engineermode.utils.SystemUtil;

import java.io.File;
import java.util.ArrayList;

public class CameraPollingTest extends Activity {
    private static final String TAG = CameraPollingTest.class.getSimpleName();

    /**
     * Holds one entry per supported camera, in the fixed order rtb, macro, wide. The worker
     * indexes it by currentTestId and updates the counters from its own thread.
     */
    private ArrayList<CameraInfo> mCameraInfoList = new ArrayList<CameraInfo>();

    private ListView infoList;
    private Button btStop;
    private Context mContext;
    private ArrayAdapter<String> snAdapter;
    private ArrayList<String> mShowList = new ArrayList<String>();
    /**
     * Set by the stop button, Back/Home, a failure or onDestroy. The worker checks it between rounds and
     * every 500 ms while waiting.
     */
    private volatile boolean isFinshed = false;
    /**
     * Created in onCreate on the UI thread, so its messages and posted runnables run there.
     */
    private Myhandler myHander = null;
    private static final int MSG_UPDATE_SCREEN = 0;
    /**
     * Index of the camera to test next. It is kept in range by taking it modulo the list size each
     * round.
     */
    private int currentTestId = 0;
    /**
     * System property read as the camera service state. An unset property is read as "first_test"
     * by the check at the top of the loop, and the value "off" ends the wait between rounds.
     */
    private String serviceStatus = "sys.camera.socket_service";
    /**
     * Brightness mode read in keepScreenOn so that restoreSettings can put it back.
     */
    private int mOldBrightnessMode; // old brightness settings mode
    private PowerManager.WakeLock mWakeLock = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtil.d(TAG, "onCreate...");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quality_camera_polling_test);
        initFlags();
        infoList = (ListView) findViewById(R.id.list_camera_info);
        btStop = (Button) findViewById(R.id.id_bt_stop);

        currentTestId = 0;
        isFinshed = false;
        mContext = this;
        myHander = new Myhandler();
        initList();

        btStop.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                stopTest();
                return;
            }
        });

        // The test starts as soon as the activity is created. startTest starts no thread if no
        // camera was found.
        startTest();
    }
      
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Home and Back stop the worker before the default key handling runs.
        if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_BACK) {
            stopTest();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shows the activity over the lock screen and turns the screen on. The private window flag
     * depends on the platform string and SDK level: the QCOM8976 value is used only below SDK 23.
     */
    private void initFlags() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        if (AppFeature.getPlatform().equals("QCOM8976") && Integer.valueOf(Build.VERSION.SDK) < 23) {
            getWindow().addPrivateFlags(AppFeature.FLAG_HOMEKEY_DISPATCHED_QCOM8976);
        } else {
            getWindow().addPrivateFlags(AppFeature.FLAG_HOMEKEY_DISPATCHED);
        }
        keepScreenOn();
    }

    /**
     * Does nothing when the list is empty, which also keeps the worker's modulo from dividing by
     * zero.
     */
    private void startTest() {
        if (mCameraInfoList.size() == 0) {
            return;
        }

        currentTestId = 0;
        new Thread(mTestRunnable).start();
    }

    /**
     * Only sets the flag, so a socket request already in progress still completes before the
     * worker notices. Pending messages and posted runnables are dropped, so a result the handler
     * has not yet run is neither written to file nor shown. This must run on the UI thread because
     * it changes the button.
     */
    private void stopTest() {
        isFinshed = true;
        if (myHander != null) {
            myHander.removeCallbacksAndMessages(null);
        }

        btStop.setText(R.string.text_stoped);
        btStop.setEnabled(false);
    }

    public Runnable mTestRunnable = new Runnable() {
        @Override
        public void run() {

            while (!isFinshed) {
                // When the property is anything other than "first_test", the worker waits for the
                // previous capture and then steps to the next camera. While the property is unset
                // or "first_test", both the wait and the step are skipped, so the same camera is
                // tested again.
                if (!"first_test".equals(SystemUtil.getSystemProperty(serviceStatus, "first_test"))) {
                    long timeStart = System.currentTimeMillis();
                    long timeEnd = System.currentTimeMillis();
                    long timeUsed = timeEnd - timeStart;
                    // timeUsed starts at 0 and grows by about 500 ms per pass, giving about 12
                    // sleeps before the 6000 ms limit. Reading "off" breaks out early, and a stop
                    // request returns from the worker without sending another command.
                    while (timeUsed <= 6000) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        timeEnd = System.currentTimeMillis();
                        timeUsed = timeEnd - timeStart;

                        LogUtil.d(TAG, "serviceStatus = " + SystemUtil.getSystemProperty(serviceStatus, "on"));
                        // The property is read with default "on", so an unset property keeps the
                        // wait going until the time limit.
                        if ("off".equals(SystemUtil.getSystemProperty(serviceStatus, "on"))) {
                            break;
                        }
                        if (isFinshed) {
                            return;
                        }
                    }
                    LogUtil.d(TAG, "timeUsed = " + timeUsed);
                    currentTestId++;
                }
                // Wraps the index: with three cameras, 2 stepped to 3 gives 3 % 3 = 0, back to the
                // first camera.
                currentTestId = currentTestId % mCameraInfoList.size();
                String rsp = "";
                // Inside the anonymous class, this is the Runnable, so the lock is on the Runnable
                // rather than on the Activity.
                synchronized (this) {
                    rsp = CameraSocketClient.sendMessageToCamera(mCameraInfoList.get(currentTestId).message, mContext);
                    LogUtil.d(TAG, "rsp = " + rsp);
                }
                // The counters are changed on the worker thread and read on the UI thread by
                // updateScreen.
                mCameraInfoList.get(currentTestId).requestTimes++;
                // Any response containing "success" counts as a pass. Anything else, including an
                // empty string, counts as a failure and ends the test.
                if (rsp.contains("success")) {
                    mCameraInfoList.get(currentTestId).successTimes++;
                    final String test_info = SystemUtil.timeMillisFomat(System.currentTimeMillis()) + " " + rsp;
                    // The file append runs on the UI thread through the handler, and the screen
                    // refresh message is queued after it.
                    myHander.post(new Runnable() {
                        @Override
                        public void run() {
                            FileUtil.addToFile(test_info, new File("/sdcard/engineermode/camera_polling_test_info"));
                        }
                    });
                    myHander.sendEmptyMessage(MSG_UPDATE_SCREEN);

                    try {
                        // A 3.5 s pause before the next round begins its wait on the service
                        // property.
                        Thread.sleep(3500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    LogUtil.d(TAG, "error for camera polling test!!");
                    mCameraInfoList.get(currentTestId).failTimes++;
                    final String error_info = SystemUtil.timeMillisFomat(System.currentTimeMillis()) + " " + rsp;
                    // On failure, the response is appended to the error file, and the test is
                    // stopped and the counts refreshed on the UI thread; the worker then returns
                    // at once. stopTest clears the handler queue, but this runnable is already
                    // running, so updateScreen still happens.
                    myHander.post(new Runnable() {
                        @Override
                        public void run() {
                            FileUtil.addToFile(error_info, new File("/sdcard/engineermode/camera_polling_test_error_info"));
                            stopTest();
                            updateScreen();
                        }
                    });
                    LogUtil.d(TAG, "error detected stop polling test!!");
                    return;
                }
            }
        }
    };

    /**
     * Forces manual brightness, remembering the earlier mode, then takes a full wake lock and
     * calls ScreenManagerUtil.disableKeyguard. If the mode setting is missing, mOldBrightnessMode
     * stays 0, which is the manual value, so restoreSettings will not write it.
     */
    private void keepScreenOn() {

        try {
            mOldBrightnessMode = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
            if (mOldBrightnessMode != Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        acquireWakeLock(this);
        ScreenManagerUtil.disableKeyguard(this, false);
    }

    /**
     * Writes the old mode back only when it was not manual, the only case keepScreenOn changed. It
     * then releases the wake lock.
     */
    private void restoreSettings() {
        if(mOldBrightnessMode != Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, mOldBrightnessMode);
        }
        releaseWakeLock();
    }

    /**
     * Returns early when the field is already set, so repeated calls take at most one lock.
     */
    private void acquireWakeLock(Context context) {
        if (mWakeLock != null) {
            return;
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // FULL_WAKE_LOCK keeps the screen and keyboard backlight at full brightness.
        mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "CameraPollingTest");
        mWakeLock.acquire();
        LogUtil.d(TAG, "acquire wake lock");
    }

    private void releaseWakeLock() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
            mWakeLock = null;
            LogUtil.d(TAG, "release wake lock");
        }
    }

    @Override
    protected void onDestroy() {
        LogUtil.d(TAG, "onDestroy...");
        // Stops the worker before teardown. restoreSettings runs after super.onDestroy.
        stopTest();
        super.onDestroy();
        restoreSettings();
    }

    /**
     * Checks the three camera types in a fixed order and adds one CameraInfo for each supported
     * type. number tracks the next position, so add(number, ...) appends. It then builds one row
     * per camera with every counter at 0 and attaches the adapter.
     */
    void initList() {
        int number = 0;
        if (CameraUtil.isSupportCamera(false, "RTBOnly")) {
            mCameraInfoList.add(number, new CameraInfo(this, "rear_rtb", 0, 0, 0));
            number++;
        }

        if (CameraUtil.isSupportCamera(false, "Macro")) {
            mCameraInfoList.add(number, new CameraInfo(this, "rear_macro", 0, 0, 0));
            number++;
        }

        if (CameraUtil.isSupportCamera(false, "Wide")) {
            mCameraInfoList.add(number, new CameraInfo(this, "rear_wide", 0, 0, 0));
        }

        for (int i = 0; i < mCameraInfoList.size(); i++) {
            mShowList.add(i, mContext.getResources().getString(R.string.camera_type) + ": "
                    + mCameraInfoList.get(i).cameraTypeCh + "; "
                    + mContext.getResources().getString(R.string.request_times) + ": "
                    + mCameraInfoList.get(i).requestTimes + "; "
                    + mContext.getResources().getString(R.string.success_times) + ": "
                    + mCameraInfoList.get(i).successTimes + "; "
                    + mContext.getResources().getString(R.string.fail_times) + ": "
                    + mCameraInfoList.get(i).failTimes);

            LogUtil.d(TAG, "initList... + type:" + mCameraInfoList.get(i).cameraTypeCh + "; requestTimes = "
                    + mCameraInfoList.get(i).requestTimes
                    + "; successTimes = " + mCameraInfoList.get(i).successTimes
                    + "; failTimes = " + mCameraInfoList.get(i).failTimes);
        }

        snAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mShowList);
        infoList.setAdapter(snAdapter);

        return;
    }

    /**
     * Rebuilds every row from the current counters and notifies the adapter. It must run on the UI
     * thread, which the handler and the posted failure runnable provide.
     */
    void updateScreen() {
        LogUtil.d(TAG, "updateScreen...");
        mShowList.clear();
        for (int i = 0; i < mCameraInfoList.size(); i++) {
            mShowList.add(i, mContext.getResources().getString(R.string.camera_type) + ": "
                    + mCameraInfoList.get(i).cameraTypeCh + "; "
                    + mContext.getResources().getString(R.string.request_times) + ": "
                    + mCameraInfoList.get(i).requestTimes + "; "
                    + mContext.getResources().getString(R.string.success_times) + ": "
                    + mCameraInfoList.get(i).successTimes + "; "
                    + mContext.getResources().getString(R.string.fail_times) + ": "
                    + mCameraInfoList.get(i).failTimes);

            LogUtil.d(TAG, "initList... + type:" + mCameraInfoList.get(i).cameraTypeCh + "; requestTimes = "
                    + mCameraInfoList.get(i).requestTimes
                    + "; successTimes = " + mCameraInfoList.get(i).successTimes
                    + "; failTimes = " + mCameraInfoList.get(i).failTimes);
        }
        snAdapter.notifyDataSetChanged();

        return;
    }

    /**
     * Per-camera counters plus the command string sent for that camera. The constructor picks the
     * localized label and the '#'-separated message from cameraType; an unknown type leaves both
     * empty.
     */
    public class CameraInfo {
        public String cameraType = "";
        public String cameraTypeCh = "";
        public int requestTimes = 0;
        public int successTimes = 0;
        public int failTimes = 0;
        public String message = "";

        public CameraInfo(Context context, String cameraType, int requestTimes, int successTimes, int failTimes) {
            this.cameraType = cameraType;
            this.requestTimes = requestTimes;
            this.successTimes = successTimes;
            this.failTimes = failTimes;
            switch (cameraType) {
                case "rear_wide":
                    cameraTypeCh = context.getResources().getString(R.string.rear_wide);
                    message = "eng_apk_camera#rear#wide#open#eng_test_auto_capture true#NULL";
                    break;
                case "rear_macro":
                    cameraTypeCh = context.getResources().getString(R.string.rear_macro);
                    message = "eng_apk_camera#rear#macro#open#eng_test_auto_capture true#NULL";
                    break;
                case "rear_rtb":
                    cameraTypeCh = context.getResources().getString(R.string.rear_rtb);
                    message = "eng_apk_camera#rear#rtb#open#eng_test_auto_capture true#NULL";
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles only MSG_UPDATE_SCREEN. The posted file-write runnables run without passing through
     * handleMessage.
     */
    private class Myhandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_UPDATE_SCREEN) {
                updateScreen();
            }
        }
    }

}
