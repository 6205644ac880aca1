/*
 * Reads camera thermal sensors while each supported camera is running, and lists the readings on
 * screen. A handler walks camera ids from 0 up to mCameraNum - 1. For an id in
 * mListSupportCameraId, it starts the camera app with that id's index from mExtraMap and waits;
 * other ids are skipped. When the camera returns, onActivityResult queues a read of that id's
 * sysfs file and then the step to the next id. Past the last id, the collected text is shown. Only
 * PD1836 gets a table, so on other models the walk ends at once with empty text.
 */
package com.cymerio.engineermode.camera.others;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.EngineerTestBase;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;

public class CameraTemperatureTest extends Activity{

    private static final String TAG = CameraTemperatureTest.class.getSimpleName();
    private static final int MSG_UPDATE_SCREEN = 1;
    private static final int MSG_NEXT_TEST = 2;
    public static final String INTENT_CAMERA2_ACTION = "vivo.intent.action.camera.ENGINEER_MODE";
    public static final String INTENT_CAMERA2_EXTRA = "eng_test_index";
    public static final String INTENT_CAMERA2_EXTRA_DELAY = "eng_test_index_delay";
    private static final int LAST_CAMERA_QUIT = 10;
    public static final int mTimeDelay = 6000;
    private Context mContext;
    private MyHandler myHandler;
    private Intent intent;
    private HashMap<Integer, Integer> mExtraMap = new HashMap<>();
    private String mStrTemperature = "";
    private TextView mTxtTemperature = null;
    private int mCameraNum = 0;
    /**
     * Starts at -1 because each MSG_NEXT_TEST increments it before use, so the first id tried is
     * 0.
     */
    private int mCameraId = -1;
    private HashMap<Integer, String> mMapPath = new HashMap<Integer, String>();
    private ArrayList<Integer> mListSupportCameraId = new ArrayList<Integer>();
    private String mBasePath = "/sys/cam_thermal/cam_thermal_sensor";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_temperature_test);
        initWidgets();
        initData();
        myHandler.sendEmptyMessage(MSG_NEXT_TEST);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (myHandler != null) {
            myHandler.removeCallbacks(null);
        }
        // Reports result 1 on every close, whether or not any readings were collected.
        EngineerTestBase.returnResult(this, true, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.d(TAG, "onActivityResult()");

        if (requestCode == LAST_CAMERA_QUIT) {
            // The read is posted before the next-step message on the same handler, so it runs
            // first and still sees the id of the camera that just returned. Neither runs until the
            // 500 ms sleep and this method have finished.
            myHandler.post(mTestRunnable);
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            myHandler.sendEmptyMessage(MSG_NEXT_TEST);
        }
    }

    /**
     * Returns 0 when the path is null, the file is missing, or the first line is absent or not an
     * integer, since each of these falls through to the default. A real reading of 0 looks the
     * same and is dropped by mTestRunnable.
     */
    private int getCameraTemperature(String path) {
        LogUtil.d(TAG, "camera temperature path : " + path);
        int temperature = 0;
        BufferedReader br = null;
        try {
            if (path != null) {
                File file = new File(path);
                if (file.exists()) {
                    br = new BufferedReader(new FileReader(file));
                    String str = br.readLine();
                    temperature = Integer.valueOf(str);
                }
             }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        LogUtil.d(TAG, "temperature = " + temperature);
        return temperature;
    }

    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_NEXT_TEST:
                    mCameraId++;
                    // On PD1836, with mCameraNum 4, ids 0, 2 and 3 are skipped and id 1 starts the
                    // camera with index 12. The increment to 4 ends the walk and shows the text.
                    if (mCameraId > mCameraNum - 1) {
                        myHandler.sendEmptyMessage(MSG_UPDATE_SCREEN);
                    } else {
                        if (mListSupportCameraId.contains(mCameraId)) {
                            intent.putExtra(INTENT_CAMERA2_EXTRA, mExtraMap.get(mCameraId));
                            // The same Intent is reused for every launch, so the delay extra set
                            // in initData stays and only the index extra is replaced.
                            startActivityForResult(intent, LAST_CAMERA_QUIT, null);
                        } else {
                            LogUtil.d(TAG, "not support current camera Id:" + mCameraId);
                            myHandler.sendEmptyMessage(MSG_NEXT_TEST);
                        }
                    }
                    break;
                case MSG_UPDATE_SCREEN:
                    mTxtTemperature.setText(mStrTemperature);
                    break;
                default:
                    break;
            }
        }
    }

    private Runnable mTestRunnable = new Runnable() {
        @Override
        public void run() {
            int temperature = getCameraTemperature(mMapPath.get(mCameraId));
            if (temperature != 0){
                // Each nonzero reading adds one line, for example "sensor 1 : 45".
                mStrTemperature += "sensor " + mCameraId + " : " + temperature +"\n";
            }
        }
    };

    private void initWidgets() {
        mTxtTemperature = (TextView)findViewById(R.id.id_txt_camera_temperature);
    }

    private void initData() {
        myHandler = new MyHandler();
        mContext = this;
        intent = new Intent();
        intent.setAction(INTENT_CAMERA2_ACTION);
        intent.putExtra(INTENT_CAMERA2_EXTRA_DELAY, mTimeDelay);
        if (AppFeature.getProductModel().equals("PD1836")) {
            mCameraNum = 4;

            mListSupportCameraId.add(1);

            mExtraMap.put(1, 12);
        }
        if (mListSupportCameraId.size() != 0) {
            for (Integer supportCameraId : mListSupportCameraId) {
                // The sensor file name is the base path with the camera id appended, for example
                // cam_thermal_sensor1 for id 1.
                String path = mBasePath + supportCameraId;
                mMapPath.put(supportCameraId, path);
            }
        }
    }
}
