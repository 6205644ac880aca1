/*
 * Runs a scripted series of camera preview and video recording items as an interference test, one
 * item at a time, while a second background thread trims the saved picture and video folders.
 * onCreate reads the camera layout type, sets the sub camera ids and builds the item list from the
 * intent or from per-type defaults. It then starts a thread that waits for PaTestManager to stop
 * band sending before it posts the first item code to the main-thread handler. handleMessage
 * adjusts the sub preview and starts a worker thread for the item; each worker opens its camera or
 * cameras, holds for a fixed time, closes them and calls switchToNextItem, which posts the next
 * code or, after the last item, releases all cameras and posts MSG_FINISHED. An exception in any
 * worker posts MSG_ERROR, which ends the activity.
 */
package com.cymerio.engineermode.verifytest.interference.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.util.Size;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.ScreenManagerUtil;
import com.cymerio.engineermode.utils.SystemUtil;
import com.cymerio.engineermode.verifytest.interference.PaTestManager;

import java.io.File;
import java.util.List;

/**
 * Serves as its own Handler.Callback, so item codes, MSG_ERROR and MSG_FINISHED all reach
 * handleMessage on the main looper, even when worker threads send them.
 */
public class CameraActivity extends Activity implements Handler.Callback {
    private final String TAG = "CameraActivity";
    private TextView mCurBandInfo;
    private TextView mCurExecTimes;

    private FrameLayout mFrameLayout;
    private CameraPreview mMainSurfaceView;
    private CameraPreview mSubSurfaceView;

    protected Handler mHandler;
    /**
     * Indexed directly by camera id, so each id chosen in initCameraId, such as 2 or 3 for a sub
     * camera, must be a valid index into the array that getAllCameras returns.
     */
    private CameraDevice[] mCameras;
    private CameraHolder mCameraHolder;

    /**
     * Read once in onCreate, with a single space as the default; exact and substring matches
     * against it pick the per-model photo and dual-camera paths.
     */
    private String mProductModel;

    /**
     * 摄像头id可配
     */
    private int CAMERA_BACK_MAIN = 0;
    /**
     * -1 means the layout has no such sub camera; initCameraId overwrites it for layout types 1 to
     * 3, e.g. type 3 gives back sub 2 and front sub 3.
     */
    private int CAMERA_BACK_SUB = -1;

    private int CAMERA_FRONT_MAIN = 1;
    private int CAMERA_FRONT_SUB = -1;
    /**
     * Holds handler message codes in run order; mTestItemIndex points at the item in progress and
     * only advances in switchToNextItem.
     */
    private int[] mTestItem;
    private int mTestItemIndex = 0;

    // 上个执行的item
    private int mLastTestItem = -1;
    /**
     * The message obj holds an error text, which is logged before the activity finishes.
     */
    public static final int MSG_ERROR = 0x01;
    private int mCurrentCycle = 1;

    /**
     * Stays null unless the intent gives a size other than "default"; when null,
     * singleCameraTakePicture leaves the camera's own size unchanged.
     */
    private Size mPictureSize;
    private Size mPreviewSize;

    /**
     * Orientation arguments for the dual-camera methods; handleMessage passes the literals 1 for
     * the back pair and 0 for the front pair, which match these values.
     */
    private final int DUAL_FRONT = 0;
    private final int DUAL_BACK = 1;
    protected static final int MSG_FINISHED = 0x02;

    //这里保留用于定时删除文件
    private final int FILE_NUMBER_RESERVERD = 100;// 保留的文件数
    private final int FILE_DELETE_INTERVAL = 480 * 1000;// 删除间隔 8分钟
    private final int PHOTO_TAKEN_TIMES = 3; // 连续拍三张
    private final int PHOTO_TAKEN_INTERVAI = 10 * 1000; // 一次和下一次间隔10秒
    // 拍摄单次动作的时长
    private final int VIDEO_RECORD_TIME = 10 * 1000; // 录制视频时长
    /**
     * Codes 3 to 14 are the values accepted in the test_item extra and used in the default lists;
     * starting at 3 keeps them apart from MSG_ERROR (1) and MSG_FINISHED (2) on the same handler.
     * For example, 3 is main back photo, 5 is main back record, 9 is dual back photo and 14 is sub
     * front record.
     */
    private final int MSG_MAIN_BACK_CAMERA_PHOTO = (0x01 + 2);// 从3开始
    private final int MSG_MAIN_FRONT_CAMERA_PHOTO = (0x01 + 3);// 从3开始
    private final int MSG_MAIN_BACK_CAMERA_RECORD = (0x01 + 4);// 从3开始
    private final int MSG_MAIN_FRONT_CAMERA_RECORD = (0x01 + 5);// 从3开始
    private final int MSG_SUB_BACK_CAMERA_PHOTO = (0x01 + 6);// 从3开始
    private final int MSG_SUB_FRONT_CAMERA_PHOTO = (0x01 + 7);// 从3开始
    private final int MSG_DUAL_BACK_CAMERA_PHOTO = (0x01 + 8);// 从3开始
    private final int MSG_DUAL_FRONT_CAMERA_PHOTO = (0x01 + 9);// 从3开始
    private final int MSG_DISPLAY_PHOTO_MODE = (0x01 + 10);
    private final int MSG_UPDATE_CYCLE = (0x01 + 11);
    private final int MSG_SUB_BACK_CAMERA_RECORD = (0x01 + 12);
    private final int MSG_SUB_FRONT_CAMERA_RECORD = (0x01 + 13);
    /**
     * mDelete keeps the cleanup loop running; mTestExit, set in onDestroy, stops item chaining and
     * makes later setThreadSleepTime calls return without sleeping.
     */
    private boolean mDelete = true;
    private boolean mTestExit = false;

    private final String[] mFocusValue = {"0","25","Far"};

    /**
     * Every item case calls controlSubSurfaceView first, so the sub preview is attached only for
     * dual items, and then starts a worker thread for the item. The method returns true for every
     * code, so a code with no case is consumed without effect.
     */
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_ERROR:
                LogUtil.d(TAG, (String) msg.obj);
                finish();
                break;
            case MSG_FINISHED:
                LogUtil.d(TAG, "Test finished");
                finish();
                break;
            case MSG_MAIN_BACK_CAMERA_PHOTO:
                LogUtil.d(TAG, "MSG_MAIN_BACK_CAMERA_PHOTO");
                Toast.makeText(this, getString(R.string.main_back_camera_photo), Toast.LENGTH_SHORT)
                        .show();
                controlSubSurfaceView();
                // A substring match, so any model string that contains this code takes the fixed
                // 4:3 path, which ignores the intent's sizes.
                if (mProductModel.contains("PD1710")) {
                    singleCameraTakePictureForPD1710(CAMERA_BACK_MAIN);
                } else {
                    singleCameraTakePicture(CAMERA_BACK_MAIN);
                }
                break;
            case MSG_MAIN_FRONT_CAMERA_PHOTO:
                LogUtil.d(TAG, "MSG_MAIN_FRONT_CAMERA_PHOTO");
                Toast.makeText(this, getString(R.string.main_front_camera_photo), Toast.LENGTH_SHORT)
                        .show();
                controlSubSurfaceView();
                if (mProductModel.contains("PD1710")) {
                    singleCameraTakePictureForPD1710(CAMERA_FRONT_MAIN);
                } else {
                    singleCameraTakePicture(CAMERA_FRONT_MAIN);
                }
                break;
            case MSG_MAIN_BACK_CAMERA_RECORD:
                LogUtil.d(TAG, "MAIN_BACK_CAMERA_RECORD");
                Toast.makeText(this, getString(R.string.main_back_camera_record), Toast.LENGTH_SHORT)
                        .show();
                controlSubSurfaceView();
                recordVideo(CAMERA_BACK_MAIN);
                break;
            case MSG_MAIN_FRONT_CAMERA_RECORD:
                LogUtil.d(TAG, "MAIN_FRONT_CAMERA_RECORD");
                Toast.makeText(this, getString(R.string.main_front_camera_record), Toast.LENGTH_SHORT)
                        .show();
                controlSubSurfaceView();
                recordVideo(CAMERA_FRONT_MAIN);
                break;
            case MSG_SUB_BACK_CAMERA_PHOTO:
                LogUtil.d(TAG, "MSG_SUB_BACK_CAMERA_PHOTO");
                Toast.makeText(this, getString(R.string.sub_back_camera_photo), Toast.LENGTH_SHORT)
                        .show();
                controlSubSurfaceView();
                singleCameraTakePicture(CAMERA_BACK_SUB);
                break;
            case MSG_SUB_FRONT_CAMERA_PHOTO:
                LogUtil.d(TAG, "MSG_SUB_FRONT_CAMERA_PHOTO");
                Toast.makeText(this, getString(R.string.sub_front_camera_photo), Toast.LENGTH_SHORT)
                        .show();
                controlSubSurfaceView();
                singleCameraTakePicture(CAMERA_FRONT_SUB);
                break;
            case MSG_DUAL_BACK_CAMERA_PHOTO:
                LogUtil.d(TAG, "DUAL_BACK_CAMERA_PHOTO");
                Toast.makeText(this, getString(R.string.dual_back_camera_photo), Toast.LENGTH_SHORT)
                        .show();
                controlSubSurfaceView();
                // The literal 1 equals DUAL_BACK, so the back main and back sub pair is used; the
                // front case below passes 0 (DUAL_FRONT).
                dualCameraTakePicture(1);
                break;
            case MSG_DUAL_FRONT_CAMERA_PHOTO:
                LogUtil.d(TAG, "DUAL_FRONT_CAMERA_PHOTO");
                Toast.makeText(this, getString(R.string.dual_front_camera_photo), Toast.LENGTH_SHORT)
                        .show();
                controlSubSurfaceView();
                dualCameraTakePicture(0);
                break;
            case MSG_SUB_BACK_CAMERA_RECORD:
                LogUtil.d(TAG, "MSG_SUB_BACK_CAMERA_RECORD");
                Toast.makeText(this, getString(R.string.sub_back_camera_record), Toast.LENGTH_SHORT)
                        .show();
                controlSubSurfaceView();
                recordVideo(CAMERA_BACK_SUB);
                break;
            case MSG_SUB_FRONT_CAMERA_RECORD:
                LogUtil.d(TAG, "MSG_SUB_FRONT_CAMERA_PHOTO");
                Toast.makeText(this, getString(R.string.sub_front_camera_record), Toast.LENGTH_SHORT)
                        .show();
                controlSubSurfaceView();
                recordVideo(CAMERA_FRONT_SUB);
                break;
            case MSG_DISPLAY_PHOTO_MODE:
                String mode = (String) msg.obj;
                Toast.makeText(this, mode, Toast.LENGTH_SHORT).show();
                break;
            // This case only logs the cycle counter.
            case MSG_UPDATE_CYCLE:
                LogUtil.d(TAG, "Current recycle: " + mCurrentCycle);
                break;
        }
        return true;
    }

    /**
     * Compares the current item with the previous one so the sub view is added once when a run of
     * dual items begins and removed once when it ends. Example: items {9, 9, 3} add the view at
     * the first 9 (last is -1), do nothing at the second 9, since adding a view that already has a
     * parent would throw, and remove it at 3.
     */
    private void controlSubSurfaceView() {
        // 双摄项目时显示副摄预览,其他项目时移除
        if (MSG_DUAL_BACK_CAMERA_PHOTO == mTestItem[mTestItemIndex]
                || MSG_DUAL_FRONT_CAMERA_PHOTO == mTestItem[mTestItemIndex]) {
            if (!(MSG_DUAL_BACK_CAMERA_PHOTO == mLastTestItem || MSG_DUAL_FRONT_CAMERA_PHOTO == mLastTestItem)) {
                mFrameLayout.addView(mSubSurfaceView);
            }
        } else {
            if (MSG_DUAL_BACK_CAMERA_PHOTO == mLastTestItem
                    || MSG_DUAL_FRONT_CAMERA_PHOTO == mLastTestItem) {
                mFrameLayout.removeView(mSubSurfaceView);
            }
        }

    }

    /**
     * "default" picks the per-type list; any other value is split on single spaces and each piece
     * parsed as an int code, e.g. "3 5 7" gives {3, 5, 7}. A double space leaves an empty piece,
     * and parseInt then throws NumberFormatException.
     */
    private void parseTestItem() {
        String testItems = getIntent().getStringExtra("test_item");
        if ("default".equals(testItems)) {
            LogUtil.d(TAG, "Default test");
            initDefaultTestItem();
        } else {
            LogUtil.d(TAG, "Customize test, test item: " + testItems);
            String[] items = testItems.split(" ");
            mTestItem = new int[items.length];
            for (int i = 0; i < items.length; i++) {
                mTestItem[i] = Integer.parseInt(items[i].trim());
            }
        }
    }

    /**
     * Size.parseSize accepts forms such as "1920x1080"; "default" leaves the field null so the
     * camera keeps its own size.
     */
    private void parsePicPreSize() {
        String pictureSize = getIntent().getStringExtra("picture_size");
        String previewSize = getIntent().getStringExtra("preview_size");
        if (!"default".equals(pictureSize)) {
            mPictureSize = Size.parseSize(pictureSize);
        }

        if (!"default".equals(previewSize)) {
            mPreviewSize = Size.parseSize(previewSize);
        }
    }

    /**
     * init camera IDs
     */
    private void initCameraId() {
        // Type 0 leaves both sub ids at -1; types 1 and 2 give one sub camera id 2 (back or
        // front); type 3 gives both.
        switch (mCameraHolder.mType) {
            case 1:
                CAMERA_BACK_SUB = 2;
                break;

            case 2:
                CAMERA_FRONT_SUB = 2;
                break;

            case 3:
                CAMERA_BACK_SUB = 2;
                CAMERA_FRONT_SUB = 3;
                break;

            default:
                break;
        }
    }

    /**
     * Each list matches the cameras that initCameraId enables for its type. Type 0,
     * {3,5,3,5,4,6,4,6}, runs main back photo, main back record, the same again, then the front
     * pair twice. Types 1 to 3 add sub back photo (7), sub front photo (8) or sub front record
     * (14).
     */
    private void initDefaultTestItem() {
        switch (mCameraHolder.mType) {
            case 0:
                mTestItem = new int[]{3, 5, 3, 5, 4, 6, 4, 6};
                break;

            case 1:
                mTestItem = new int[]{4, 6, 4, 6, 3, 5, 3, 5, 7, 7};
                break;

            case 2:
                mTestItem = new int[]{4, 6, 4, 6, 8, 14, 8, 14, 3, 5, 3, 5};
                break;

            case 3:
                mTestItem = new int[]{4, 6, 4, 6, 8, 14, 8, 14, 3, 5, 3, 5, 7, 7};
                break;

            // For a type outside 0 to 3, mTestItem stays unset; onCreate has already stopped on
            // type 4.
            default:
                break;
        }
    }

    private void initView() {
        mCurBandInfo = (TextView) findViewById(R.id.cur_band_info);
        mCurExecTimes = (TextView) findViewById(R.id.cur_exec_times);
        FrameLayout previewFrame = (FrameLayout) findViewById(R.id.camera_preview);
        mFrameLayout = (FrameLayout) findViewById(R.id.framelayout);
        // The sub preview is built here, but controlSubSurfaceView only attaches it to
        // mFrameLayout during dual items; setZOrderOnTop keeps its surface above the main one.
        mMainSurfaceView = new CameraPreview(this,0);
        mSubSurfaceView = new CameraPreview(this,1);

        previewFrame.addView(mMainSurfaceView);
        mSubSurfaceView.setZOrderOnTop(true);
        mCurBandInfo.setTextColor(Color.WHITE);
        mCurExecTimes.setTextColor(Color.WHITE);

    }

    /**
     * Sizing waits for focus because mFrameLayout has real dimensions only after layout; the sub
     * preview gets half the width and half the height in the bottom-right corner, e.g. 1080x2160
     * gives 540x1080.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        LogUtil.d(TAG, "onWindowFocusChanged, hasFocus: " + hasFocus);
        if (hasFocus) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(mFrameLayout.getWidth() / 2,
                    mFrameLayout.getHeight() / 2);
            lp.gravity = (Gravity.BOTTOM | Gravity.RIGHT);
            mSubSurfaceView.setLayoutParams(lp);
        }
    }

    /**
     * Wraps info in a pooled Message; Handler.sendMessage may be called from worker threads, and
     * delivery happens on the main looper.
     */
    protected void sendMessage(int what, String info) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = info;
        mHandler.sendMessage(msg);
    }


    /**
     * Returns true when at least one broadcast receiver is registered for the action. It reads
     * mContext, which is set in onCreate, so it must not run before onCreate.
     */
    private boolean isSupportMtkPaTest() {
        Intent intent = new Intent();
        intent.setAction("com.mediatek.engineermode.rfdesenseServiceStart");
        List<ResolveInfo> mResolveInfos = mContext.getPackageManager().queryBroadcastReceivers(intent,
                0);
        if (mResolveInfos == null || mResolveInfos.isEmpty()) {
            return false;
        } else {
            return true;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtil.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        getWindow().addPrivateFlags(AppFeature.FLAG_HOMEKEY_DISPATCHED);
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        setContentView(R.layout.camera_main);
        // The handler is created before any step that can post MSG_ERROR or start a worker.
        mHandler = new Handler(getMainLooper(), this);
        mContext = this;
        initView();

        mProductModel = SystemProperties.get("ro.vivo.product.model", " ");

        mCameraHolder = new CameraHolder(this);
        // Type 4 ends the activity through MSG_ERROR and returns before mCameras is filled or any
        // thread starts.
        if (mCameraHolder.mType == 4) {
            sendMessage(MSG_ERROR, "Unknown cameraholder type!");
            return;
        }
        mCameras = mCameraHolder.getAllCameras();

        initCameraId();
        // Runs after CameraHolder exists, because the default list depends on mType; both threads
        // start only after mTestItem and the sizes are set.
        parseTestItem();
        parsePicPreSize();

        ScreenManagerUtil.wakeup(this);

        LogUtil.d(TAG, "Current recycle: " + mCurrentCycle);
        mCurExecTimes.setText(R.string.rf_send_begin);
        new Thread(mCameraBandNegotiate).start();
        new Thread(mDeleteFileRegular).start();
    }

    @Override
    protected void onResume() {
        super.onResume(); 
        	// The property is "true" only while the activity is in the foreground; onPause sets it
        	// back to "false".
        	SystemUtil.setSystemProperty("persist.vivo.menu.skip", "true");
    }

    @Override
    protected void onPause() {
        super.onPause(); 	
        	SystemUtil.setSystemProperty("persist.vivo.menu.skip", "false");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "onDestroy");
        // Setting these flags first stops the chain: a worker that finishes later returns from
        // switchToNextItem without posting, and its remaining sleeps are skipped.
        mTestExit = true;
        mDelete = false;
        mCameraHolder.releaseAllCameras();
    }

    /**
     * Called from worker threads once an item's cameras are closed. On the last index it releases
     * every camera and finishes after 3000 ms. Otherwise it records the current code in
     * mLastTestItem for controlSubSurfaceView and posts the next code after 100 ms.
     */
    private void switchToNextItem() {
        if (mTestExit) {
            return;
        }

        if (mTestItemIndex == mTestItem.length - 1) {
            mCameraHolder.releaseAllCameras();
            mHandler.sendEmptyMessageDelayed(MSG_FINISHED, 3000);
        } else {
            mLastTestItem = mTestItem[mTestItemIndex];
            ++mTestItemIndex;
            mTestItemIndex = mTestItemIndex % mTestItem.length;

            mHandler.sendEmptyMessageDelayed(mTestItem[mTestItemIndex], 100);
        }
    }

    /**
     * Works on its own thread, because the open, wait and sleep calls block. The camera stays in
     * preview for PHOTO_TAKEN_INTERVAI (10 s) and is closed before the next item is posted. A sub
     * id still at -1 makes the array index throw, and the catch then ends the activity through
     * MSG_ERROR.
     */
    private void singleCameraTakePicture(final int cameraId) {

        new Thread(new Runnable() {
            public void run() {
                try {
                    mCameras[cameraId].open();

                    if (mPictureSize != null) {
                        mCameras[cameraId].setPictureSize(mPictureSize.getWidth(), mPictureSize.getHeight());
                    }

                    if (mPreviewSize != null) {
                        mCameras[cameraId].setPreviewSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
                    }

                    // Preview starts only after the main surface exists; the same surface is
                    // reused by every single-camera item.
                    mCameras[cameraId].waitForSurfaceCreated(mMainSurfaceView);
                    mCameras[cameraId].startPreview(mMainSurfaceView);
                    mCameras[cameraId].setFocusMode();

                    setThreadSleepTime(PHOTO_TAKEN_INTERVAI);
                    mCameras[cameraId].close();

                    switchToNextItem();
                } catch (Exception e) {
                    e.printStackTrace();
                    sendMessage(MSG_ERROR, e.getMessage());
                }
            }
        }).start();
    }

    /**
     * PD1710 camera ratio 4:3
     */
    private void singleCameraTakePictureForPD1710(final int cameraId) {

        // Unlike singleCameraTakePicture, this path ignores the intent's sizes: it asks for a 4:3
        // ratio, lets the camera pick the matching picture size and turns ZSL mode on before
        // preview.
        new Thread(new Runnable() {
            public void run() {
                try {
                    mCameras[cameraId].open();

                    mCameras[cameraId].setPictureRatio(4.0 / 3);
                    mCameras[cameraId].setOptimalPictureSize();
                    mCameras[cameraId].setZSLMode("on");
                    mCameras[cameraId].waitForSurfaceCreated(mMainSurfaceView);
                    mCameras[cameraId].startPreview(mMainSurfaceView);
                    mCameras[cameraId].setFocusMode();

                    setThreadSleepTime(PHOTO_TAKEN_INTERVAI);

                    mCameras[cameraId].close();

                    switchToNextItem();
                } catch (Exception e) {
                    e.printStackTrace();
                    sendMessage(MSG_ERROR, e.getMessage());
                }
            }
        }).start();
    }

    /**
     * One model code always opens the sub camera first. Three others do so only when sys.ov_camera
     * reads "1" (default "0"); every other model opens the main camera first.
     */
    private boolean isSubcameraOpenFirst() {
        if("PD1730F_EX".equals(mProductModel)) {
            return true;
        } else if("PD1730BF_EX".equals(mProductModel)
                || "PD1730".equals(mProductModel)
                || "PD1730E".equals(mProductModel)) {
                String is16M = SystemProperties.get("sys.ov_camera", "0");
                LogUtil.d(TAG, "sys.ov_camera: " + is16M);
                if(is16M.equals("1")) {
                    return true;
                } else {
                    return false;
                }
        } else {
            return false;
        }
    }

    // 主摄与副摄同时预览
    private void dualCameraTakePictureForCommon(int orientation) {
        // orientation 1 (DUAL_BACK) pairs the back main and back sub ids; any other value pairs
        // the front ids.
        final int finalOrientation = orientation;
        new Thread(new Runnable() {
            public void run() {
                final int mainCamera;
                if (finalOrientation == DUAL_BACK) {
                    mainCamera = CAMERA_BACK_MAIN;
                } else {
                    mainCamera = CAMERA_FRONT_MAIN;
                }

                final int subCamera;
                if (finalOrientation == DUAL_BACK) {
                    subCamera = CAMERA_BACK_SUB;
                } else {
                    subCamera = CAMERA_FRONT_SUB;
                }

                try {
                    // Both branches apply the same steps to each camera; only the order of opening
                    // differs, as isSubcameraOpenFirst decides.
                    if(isSubcameraOpenFirst()) {
                        // open sub camera preview
                        mCameras[subCamera].open();
                        mCameras[subCamera].setZSLMode("on");
                        mCameras[subCamera].waitForSurfaceCreated(mSubSurfaceView);
                        mCameras[subCamera].startPreview(mSubSurfaceView);
                        mCameras[subCamera].setFocusMode();

                        // open main camera preview
                        mCameras[mainCamera].open();
                        mCameras[mainCamera].setZSLMode("on");
                        mCameras[mainCamera].waitForSurfaceCreated(mMainSurfaceView);
                        mCameras[mainCamera].startPreview(mMainSurfaceView);
                        mCameras[mainCamera].setFocusMode();
                    } else {
                        // open main camera preview
                        mCameras[mainCamera].open();
                        mCameras[mainCamera].setZSLMode("on");
                        mCameras[mainCamera].waitForSurfaceCreated(mMainSurfaceView);
                        mCameras[mainCamera].startPreview(mMainSurfaceView);
                        mCameras[mainCamera].setFocusMode();

                        // open sub camera preview
                        mCameras[subCamera].open();
                        mCameras[subCamera].setZSLMode("on");
                        mCameras[subCamera].waitForSurfaceCreated(mSubSurfaceView);
                        mCameras[subCamera].startPreview(mSubSurfaceView);
                        mCameras[subCamera].setFocusMode();
                    }

                    // Both previews run together for 10 s; the sub camera closes first and the
                    // main one 50 ms later.
                    setThreadSleepTime(PHOTO_TAKEN_INTERVAI);
                    mCameras[subCamera].close();

                    // close main camera 50ms after sub camera
                    setThreadSleepTime(50);
                    mCameras[mainCamera].close();

                    switchToNextItem();
                } catch (Exception e) {
                    e.printStackTrace();
                    sendMessage(MSG_ERROR, e.getMessage());
                }
            }
        }).start();
    }

    // 新双摄启动双摄拍照
    private void dualCameraTakePictureForPD1818(int orientation) {
        // Always opens the sub camera first and sets the same scene mode on both cameras, after
        // saving each camera's current mode.
        final int finalOrientation = orientation;
        new Thread(new Runnable() {
            public void run() {
                final int mainCamera;
                if (finalOrientation == DUAL_BACK) {
                    mainCamera = CAMERA_BACK_MAIN;
                } else {
                    mainCamera = CAMERA_FRONT_MAIN;
                }

                final int subCamera;
                if (finalOrientation == DUAL_BACK) {
                    subCamera = CAMERA_BACK_SUB;
                } else {
                    subCamera = CAMERA_FRONT_SUB;
                }

                String originMainSceneMode = "";
                String originSubSceneMode;
                try {
                    // 打开副摄
                    mCameras[subCamera].open();
                    // 保存并设置副摄的场景模式
                    originSubSceneMode = mCameras[subCamera].getSceneMode();
                    mCameras[subCamera].setSceneMode("vivo-aperture");
                    mCameras[subCamera].setZSLMode("on");
                    mCameras[subCamera].waitForSurfaceCreated(mSubSurfaceView);
                    mCameras[subCamera].startPreview(mSubSurfaceView);
                    mCameras[subCamera].setFocusMode();

                    mCameras[mainCamera].open();
                    // 保存并设置主摄的场景模式
                    originMainSceneMode = mCameras[mainCamera].getSceneMode();
                    mCameras[mainCamera].setSceneMode("vivo-aperture");
                    mCameras[mainCamera].setZSLMode("on");
                    mCameras[mainCamera].waitForSurfaceCreated(mMainSurfaceView);
                    mCameras[mainCamera].startPreview(mMainSurfaceView);
                    mCameras[mainCamera].setFocusMode();

                    setThreadSleepTime(PHOTO_TAKEN_INTERVAI);
                    // The saved scene modes are restored while the cameras are still open, before
                    // either is closed.
                    mCameras[subCamera].setSceneMode(originSubSceneMode);
                    mCameras[mainCamera].setSceneMode(originMainSceneMode);
                    mCameras[subCamera].close();
                    // close main camera 50ms after sub camera
                    setThreadSleepTime(50);
                    mCameras[mainCamera].close();
                    switchToNextItem();
                } catch (Exception e) {
                    e.printStackTrace();
                    sendMessage(MSG_ERROR, e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Four exact model codes use the scene-mode variant; every other model uses the common dual
     * path.
     */
    private void dualCameraTakePicture(int orientation) {
        if ("PD1818".equals(mProductModel)
                || "PD1818F_EX".equals(mProductModel)
                || "PD1818BF_EX".equals(mProductModel)
                || "PD1818EF_EX".equals(mProductModel)) {
            dualCameraTakePictureForPD1818(orientation);
        } else {
            dualCameraTakePictureForCommon(orientation);
        }
    }

    /**
     * Records from the given camera into the main surface for VIDEO_RECORD_TIME (10 s), then stops
     * recording before closing so the camera is released only after the recording ends.
     */
    private void recordVideo(final int cameraId) {

        new Thread(new Runnable() {
            public void run() {
                try {
                    mCameras[cameraId].open();
                    mCameras[cameraId].waitForSurfaceCreated(mMainSurfaceView);
                    mCameras[cameraId].startRecord(mMainSurfaceView);
                    mCameras[cameraId].setFocusMode();
                    // set the initial value of flash light to false
                    mCameras[cameraId].setFlashlight(false);
                    setThreadSleepTime(VIDEO_RECORD_TIME);
                    // The flashlight is set off again before stopRecord, so each recording item
                    // both starts and ends with it off.
                    mCameras[cameraId].setFlashlight(false);
                    mCameras[cameraId].stopRecord();
                    mCameras[cameraId].close();

                    switchToNextItem();
                } catch (Exception e) {
                    e.printStackTrace();
                    sendMessage(MSG_ERROR, e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Returns at once after onDestroy, so pending steps skip their waits. An interrupt is
     * swallowed, which only shortens that one wait.
     */
    private void setThreadSleepTime(int time) {
        if (mTestExit) {
            return;
        }

        try {
            Thread.sleep(time);
        } catch (InterruptedException e1) {
        }
    }


    /**
     * Keeps at most FILE_NUMBER_RESERVERD entries in the folder and deletes the surplus from the
     * start of the array, in whatever order listFiles returns. A missing folder or a null listing
     * does nothing, and exceptions are only logged.
     */
    private void deleteMediaFile(String path) {
        File mediafolder = new File(path);
        File[] files = null;
        try {
            if (mediafolder.exists()) {
                files = mediafolder.listFiles();
                if (files != null) {
                    if (files.length > FILE_NUMBER_RESERVERD) {
                        // Example: 130 entries give 130 - 100 = 30 deletions, indices 0 to 29.
                        for (int i = 0; i < (files.length - FILE_NUMBER_RESERVERD); i++) {
                            files[i].delete();
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.d(TAG, "deleteMediaFile Exception", e);
        }

    }

    /**
     * Assigned to this activity in onCreate; isSupportMtkPaTest reads it.
     */
    private Context mContext = null;
    /**
     * Starts the item chain only after PaTestManager stops band sending, so the camera items do
     * not begin while sending is in progress.
     */
    private Runnable mCameraBandNegotiate = new Runnable() {

        @Override
        public void run() {
            LogUtil.d(TAG, " mCameraBandNegotiate  wait band send over");
            // Polls every 100 ms on this background thread; if sending never stops, the first item
            // is never posted.
            while (PaTestManager.getInstance(CameraActivity.this).isBandSending()) {
                SystemClock.sleep(100);
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The text view is changed on the UI thread, because this runnable runs on its
                    // own thread.
                    mCurExecTimes.setText(R.string.rf_send_end);
                }
            });
            setThreadSleepTime(100);
            LogUtil.d(TAG, "mCameraBandNegotiate Start send msg");
            // Posts the first code directly; later items are posted only by switchToNextItem, so
            // an empty mTestItem would throw here.
            mHandler.sendEmptyMessageDelayed(mTestItem[0], 50);
            LogUtil.d(TAG, "mCameraBandNegotiate  send msge completed");
        }

    };

    /*
     * Periodically trims the picture and video folders down to FILE_NUMBER_RESERVERD files
     */
    private Runnable mDeleteFileRegular = new Runnable() {
        // The first cleanup happens one full interval after start. After onDestroy clears mDelete,
        // a sleep already under way still runs to its end, and the loop then exits at its next
        // check.
        public void run() {
            LogUtil.d(TAG, "Delete file regular");
            setThreadSleepTime(FILE_DELETE_INTERVAL);
            while (mDelete) {
                LogUtil.d(TAG, "Start delete file");
                deleteMediaFile(CameraDevice.PICTURE_PATH);
                deleteMediaFile(CameraDevice.VIDEO_PATH);
                LogUtil.d(TAG, "Delete file completed");
                setThreadSleepTime(FILE_DELETE_INTERVAL);
            }

        }
    };
}
