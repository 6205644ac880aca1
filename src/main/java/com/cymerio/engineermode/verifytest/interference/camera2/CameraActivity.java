/*
 * Runs the camera part of an interference auto test: it waits until PaTestManager stops sending
 * its band, then works through each camera from CameraHolder in turn, running a fixed list of
 * preview, photo and video steps chosen by that camera's type. Steps move along through messages
 * to a main-looper Handler: MSG_SWITCH_CAMERA picks a camera and its step list, MSG_START_TEST
 * sends out the current step, and each step runs on its own thread and calls switchToNextItem when
 * it ends. The camera and step indexes, the step list and the volatile exit flag are shared
 * between the UI thread and these worker threads. A background thread trims stored pictures and
 * videos every eight minutes. The run ends by returning a TestResult, or a cancel code if the user
 * confirms leaving.
 */
package com.cymerio.engineermode.verifytest.interference.camera2;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.PropertiesUtil;
import com.cymerio.engineermode.utils.ScreenManagerUtil;
import com.cymerio.engineermode.verifytest.interference.AutoTestHelper;
import com.cymerio.engineermode.verifytest.interference.AutoTestItemParameters;
import com.cymerio.engineermode.verifytest.interference.PaTestManager;
import com.cymerio.engineermode.verifytest.interference.TestResult;
import com.cymerio.engineermode.verifytest.interference.TwoButtonDialogUtils;

import java.io.File;

/**
 * For camera interference.(Camera auto test Interface API)
 *
 */

public class CameraActivity extends Activity implements Handler.Callback {
    private final String TAG = "CameraActivity";
    /**
     * Set by onDestroy and read by the worker, cleanup and band-wait threads, so it is volatile;
     * once true, no further step is scheduled and those loops stop.
     */
    private volatile boolean mTestExit = false;
    //拍照的次数
    private final int PHOTO_TAKEN_TIMES = 3;
    //拍照的时间间隔 单位：ms
    private final int PHOTO_TAKEN_INTERVAI = 10000;
    //删除拍照和录像文件保留文件数
    private final int FILE_NUMBER_RESERVERD = 100;
    //删除拍照文件的轮询时间
    private final int FILE_DELETE_INTERVAL = 480000;

    private static final int MSG_ERROR = 1;
    private static final int MSG_FINISHED = 2;
    private static final int MSG_PREVIEW = 3;
    private static final int MSG_PHOTO = 4;
    private static final int MSG_RECORD = 5;
    private static final int MSG_SWITCH_CAMERA = 6;
    private static final int MSG_START_TEST = 7;
    private Context mContext = null;
    private int mCameraTestNum = 0;
    protected Handler mHandler;
    private TestResult mTestResult = new TestResult();
    private int mPhotoPreviewDuration = 0;
    private int mRecoderPreviewDuration = 0;
    private AutoFitTextureView mTextureView;
    private ImageView mPreviewImage;
    private CameraSensor mCameras[];
    private CameraHolder mCameraHolder;
    private int mCurrentCameraIndex = 0;
    private int mCurrentItemIndex = 0; //预览、拍照、录像 序列

    private TextView mTopTipTextView; //顶部tips显示

    /**
     * Step order for "Master"/"main" cameras. With the default 10 s durations this is preview 10
     * s, video 10 s, photo about 40 s, video 10 s.
     */
    private static final int ITEM_LIST_MAIN[] = {MSG_PREVIEW, MSG_RECORD, MSG_PHOTO, MSG_RECORD};
    /**
     * Step order for "wide", "tele", "periscope" and "rtb" cameras; any other type gets the
     * one-step preview list made in initItemList.
     */
    private static final int ITEM_LIST_OTHER[] = {MSG_PREVIEW, MSG_PHOTO, MSG_PREVIEW, MSG_PHOTO};
    /**
     * Replaced by initItemList for each camera and read by the step handlers; mCurrentItemIndex
     * indexes into it.
     */
    private int[] currentItemList = {MSG_PREVIEW};


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d(TAG, "onCreate");
        // Under the monkey test tool the activity returns before setting a layout or creating
        // mHandler, so onDestroy's null checks are what keep it from crashing.
        if (ActivityManager.isUserAMonkey()) {
            LogUtil.d(TAG, "!!! User is a monkey !!!");
            return;
        }
        setContentView(R.layout.camera_main);

        getWindow().addPrivateFlags(AppFeature.FLAG_HOMEKEY_DISPATCHED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        mContext = this;
        mTestExit = false;
        // The Handler runs on the main looper with this activity as its callback, so every step
        // message reaches handleMessage on the UI thread, even when a worker thread sends it.
        mHandler = new Handler(getMainLooper(), this);

        initView();

        mCameraHolder = new CameraHolder(CameraActivity.this);
        // Without a usable holder an error reason is recorded and the result is returned at
        // once. No camera item is ever started.
        if (!mCameraHolder.initCameraFlag) {
            sendMessage(MSG_ERROR, "Unknown cameraholder type!");
            mHandler.sendEmptyMessage(MSG_FINISHED);
            return;
        }

        mCameras = mCameraHolder.getAllCameras();

        // Read with defaults: the durations are in seconds and are later multiplied by 1000, so
        // the default 10 gives 10000 ms sleeps.
        mCameraTestNum = AutoTestItemParameters.getIntParameter("intf_camera_num", 0);
        mPhotoPreviewDuration = AutoTestItemParameters.getIntParameter("intf_photo_preview_duration", 10);
        mRecoderPreviewDuration = AutoTestItemParameters.getIntParameter("intf_recoder_preview_duration", 10);

        ScreenManagerUtil.wakeup(this);
        // The band-wait thread is what sends the first MSG_SWITCH_CAMERA, so no camera step starts
        // until it finishes.
        new Thread(mCameraBandNegotiate).start();
        new Thread(mDeleteFileRegular).start();
        if (AppFeature.getPlatform().equals("QCOM8976") && Integer.valueOf(Build.VERSION.SDK).intValue() < 23) { // QCOM8976平台且低于android6时使用另一个私有标志
            getWindow().addPrivateFlags(AppFeature.FLAG_HOMEKEY_DISPATCHED_QCOM8976);
        } else {
            getWindow().addPrivateFlags(AppFeature.FLAG_HOMEKEY_DISPATCHED);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "onDestroy");
        // Raising the flag first stops switchToNextItem and the background loops. Removing every
        // pending message then keeps any queued step from opening a camera after release.
        mTestExit = true;
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        if (mCameraHolder != null) {
            mCameraHolder.releaseAllCameras();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        LogUtil.d(TAG, " onKeyUp keyCode=" + keyCode);
        // HOME and BACK are consumed and ask for confirmation instead of leaving straight away;
        // other keys take the default path.
        if (KeyEvent.KEYCODE_HOME == keyCode
                || KeyEvent.KEYCODE_BACK == keyCode) {
            showCancelDialog();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Called from worker threads when a step ends, whether it passed or failed. Past the last step
     * it moves to the next camera after 50 ms, and otherwise it asks for the next step. Nothing is
     * scheduled once exit is set.
     */
    private void switchToNextItem() {
        if (!mTestExit) {
            mCurrentItemIndex++;
            LogUtil.d(TAG, "switchToNextItem  mCurrentItemIndex = " + mCurrentItemIndex);
            if (mCurrentItemIndex >= currentItemList.length) {
                mCurrentCameraIndex++;
                mCurrentItemIndex = 0;
                LogUtil.d(TAG, "switchToNextItem  mCurrentCameraIndex = " + mCurrentCameraIndex);
                mHandler.sendEmptyMessageDelayed(MSG_SWITCH_CAMERA, 50);
            } else {
                mHandler.sendEmptyMessage(MSG_START_TEST);
            }
        }
    }


    /**
     * Runs on the UI thread. Null entries in mCameras are skipped by advancing the index and
     * recursing, so an array of only nulls goes straight to completion.
     */
    private void switchToNextCamera() {
        // Once every camera has run, or when none is supported, it releases all cameras and
        // returns the result 3 s later.
        if (mCurrentCameraIndex >= mCameras.length) {
            mTopTipTextView.setText(R.string.text_complete);
            mCameraHolder.releaseAllCameras();
            // The 3 s delay leaves the "complete" tip on screen before doComplete finishes the
            // activity.
            mHandler.sendEmptyMessageDelayed(MSG_FINISHED, 3000);
            return;
        }
        CameraSensor cur = mCameras[mCurrentCameraIndex];
        if (cur != null) {
            LogUtil.d(TAG, "current cameraSensor type = " + cur.getType());
            initItemList(cur);
            mHandler.sendEmptyMessage(MSG_START_TEST);
        } else {
            this.mCurrentCameraIndex++;
            switchToNextCamera();
        }
    }

    /**
     * Type names are compared ignoring case. For example, a camera of type "TELE" gets
     * ITEM_LIST_OTHER, and the step index is reset to 0 so its list starts at the first step.
     */
    private void initItemList(CameraSensor mCurrentCamera) {
        if ("Master".equalsIgnoreCase(mCurrentCamera.getType()) || "main".equalsIgnoreCase(mCurrentCamera.getType())) {
            currentItemList = ITEM_LIST_MAIN;
        } else if ("wide".equalsIgnoreCase(mCurrentCamera.getType()) ||
                "tele".equalsIgnoreCase(mCurrentCamera.getType()) ||
                "periscope".equalsIgnoreCase(mCurrentCamera.getType()) ||
                "rtb".equalsIgnoreCase(mCurrentCamera.getType())) {
            currentItemList = ITEM_LIST_OTHER;
        } else {
            currentItemList = new int[]{MSG_PREVIEW};
        }
        mCurrentItemIndex = 0;

    }

    @Override
    public boolean handleMessage(Message msg) {
        // Every message is consumed (returns true). The step cases only start a worker thread and
        // return, so the UI thread is not blocked for a step's length.
        switch (msg.what) {
            case MSG_ERROR: { // 设置测试结果
                LogUtil.d(TAG, "Test error");
                // Each error overwrites the reason through setReason, so the result carries
                // whatever reason was set last.
                mTestResult.setReason((String) msg.obj);
            }
            break;
            case MSG_FINISHED: { //完成
                LogUtil.d(TAG, "Test finished");
                doComplete();
            }
            break;
            case MSG_PREVIEW: { //单个摄像头预览测试，打开关闭流程完成后 ，切换到下个item继续执行下个摄像头的相应测试
                updateCurrentTextTip();
                singleCameraPreview();
                // Sleeps on the UI thread for 100 ms after the tip is updated. The preview itself
                // runs on its own thread.
                SystemClock.sleep(100);
            }
            break;
            case MSG_PHOTO: { //拍照测试，打开-预览-拍照-关闭 流程完成后，切换到下个item继续执行下个摄像头的相应测试
                updateCurrentTextTip();
                singleCameraTakePicture();
            }
            break;
            case MSG_RECORD: { // 摄像测试，打开-录像-关闭 流程完成后，切换到下个item继续执行下个摄像头的相应测试
                updateCurrentTextTip();
                recordVideo();
            }
            break;
            //执行下个cammrai流程
            case MSG_SWITCH_CAMERA: {
                switchToNextCamera();
            }
            break;
            //执行下个item
            case MSG_START_TEST: {
                // The bounds check keeps a stale MSG_START_TEST from indexing past the list. The
                // 50 ms delay spaces out closing one step and opening the next.
                if (currentItemList != null && mCurrentItemIndex < currentItemList.length) {
                    mHandler.sendEmptyMessageDelayed(currentItemList[mCurrentItemIndex], 50);
                }
            }
            break;
            default:
                break;
        }
        return true;
    }

    /**
     * Picks the tip string from the camera type, lens facing and current step. Types that match no
     * branch leave the previous tip shown. mCameras[mCurrentCameraIndex] must be in range;
     * switchToNextCamera ensures this before any step message is sent.
     */
    private void updateCurrentTextTip() {
        CameraSensor socket = mCameras[mCurrentCameraIndex];
        if (socket != null) {
            switch (currentItemList[mCurrentItemIndex]) {
                case MSG_PREVIEW:
                    if ("Master".equalsIgnoreCase(socket.getType()) || "main".equalsIgnoreCase(socket.getType())) {
                        mTopTipTextView.setText(socket.isFront() ? R.string.main_front_camera_preview : R.string.main_back_camera_preiview);
                    } else if ("wide".equalsIgnoreCase(socket.getType())) {
                        mTopTipTextView.setText(socket.isFront() ? R.string.wide_angle_front_camera_preview : R.string.wide_angle_back_camera_preview);
                    } else if ("tele".equalsIgnoreCase(socket.getType())) {
                        mTopTipTextView.setText(socket.isFront() ? R.string.tele_front_camera_preview : R.string.tele_back_camera_preview);
                    } else if ("periscope".equalsIgnoreCase(socket.getType())) {
                        mTopTipTextView.setText(socket.isFront() ? R.string.periscope_front_camera_preview : R.string.periscope_back_camera_preview);
                    } else if ("rtb".equalsIgnoreCase(socket.getType())) {
                        mTopTipTextView.setText(socket.isFront() ? R.string.rtb_front_camera_preview : R.string.rtb_back_camera_preview);
                    }
                    break;
                case MSG_PHOTO:
                    if ("Master".equalsIgnoreCase(socket.getType()) || "main".equalsIgnoreCase(socket.getType())) {
                        mTopTipTextView.setText(socket.isFront() ? R.string.main_front_camera_photo : R.string.main_back_camera_photo);
                    } else if ("wide".equalsIgnoreCase(socket.getType())) {
                        mTopTipTextView.setText(socket.isFront() ? R.string.wide_angle_front_camera_photo : R.string.wide_angle_back_camera_photo);
                    } else if ("tele".equalsIgnoreCase(socket.getType())) {
                        mTopTipTextView.setText(socket.isFront() ? R.string.tele_front_camera_pphoto : R.string.tele_back_camera_photo);
                    } else if ("periscope".equalsIgnoreCase(socket.getType())) {
                        mTopTipTextView.setText(socket.isFront() ? R.string.periscope_front_camera_photo : R.string.periscope_back_camera_photo);
                    } else if ("rtb".equalsIgnoreCase(socket.getType())) {
                        mTopTipTextView.setText(socket.isFront() ? R.string.rtb_front_camera_photo : R.string.rtb_back_camera_photo);
                    }
                    break;
                case MSG_RECORD:
                    if ("Master".equalsIgnoreCase(socket.getType()) || "main".equalsIgnoreCase(socket.getType())) {
                        mTopTipTextView.setText(socket.isFront() ? R.string.main_front_camera_record : R.string.main_back_camera_record);
                    } else if ("wide".equalsIgnoreCase(socket.getType())) {
                        mTopTipTextView.setText(socket.isFront() ? R.string.wide_angle_front_camera_record : R.string.wide_angle_back_camera_record);
                    } else if ("tele".equalsIgnoreCase(socket.getType())) {
                        mTopTipTextView.setText(socket.isFront() ? R.string.tele_front_camera_record : R.string.tele_back_camera_record);
                    } else if ("periscope".equalsIgnoreCase(socket.getType())) {
                        mTopTipTextView.setText(socket.isFront() ? R.string.periscope_front_camera_record : R.string.periscope_back_camera_record);
                    } else if ("rtb".equalsIgnoreCase(socket.getType())) {
                        mTopTipTextView.setText(socket.isFront() ? R.string.rtb_front_camera_record : R.string.rtb_back_camera_record);
                    }
                    break;
            }
        }
    }


    /**
     * RESULT_CODE_COMPLETE marks a completed run and RESULT_CODE_CANCEL a cancelled one. The band defaults to " "
     * when no bandinfo is stored.
     */
    private void doComplete() {
        // The preference name and item name label this result for the caller that receives it
        // through setResult.
        mTestResult.setPrefName("result_camera");
        mTestResult.setItemName("intf_camera");
        // The band is read from the "intf_test_band" properties under /data/vendor/engineermode.
        PropertiesUtil band_info = PropertiesUtil.getCommonInstance("/data/vendor/engineermode", "intf_test_band");
        mTestResult.setBand(band_info.readString("bandinfo", " "));
        Intent intent = new Intent();
        intent.putExtra("testResult", mTestResult);
        setResult(AutoTestHelper.RESULT_CODE_COMPLETE, intent);
        finish();
    }

    private void initView() {
        mTopTipTextView = (TextView) findViewById(R.id.cur_exec_times);
        mPreviewImage = (ImageView) findViewById(R.id.image_view);
        FrameLayout mPreview = (FrameLayout) findViewById(R.id.camera_preview);
        // One AutoFitTextureView is shared by every camera; each step hands it to the current
        // sensor through setTextureView before opening.
        mTextureView = new AutoFitTextureView(this, 0);
        mPreview.addView(mTextureView);
        mTopTipTextView.setText(R.string.rf_send_begin);
    }

    protected void sendMessage(int what, String msg) {
        // Message.obtain reuses pooled messages. The string travels in obj, which MSG_ERROR casts
        // back to a String.
        Message m = Message.obtain();
        m.what = what;
        m.obj = msg;
        mHandler.sendMessage(m);
    }


    /**
     * When exit is already set, it returns at once without sleeping. An interrupt is logged and
     * otherwise ignored.
     */
    private void setThreadSleepTime(int time) {
        if (mTestExit) return;
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void singleCameraPreview() {
        // The open, preview and sleep run off the UI thread because the sleep lasts the whole
        // preview time.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String s = mCameras[mCurrentCameraIndex].getmCameraId();
                    LogUtil.d(TAG, "singleCameraPreview cameraId = " + s);
                    mCameras[mCurrentCameraIndex].setTextureView(mTextureView);
                    mCameras[mCurrentCameraIndex].open();
                    mCameras[mCurrentCameraIndex].startPreview();
                    // With the default of 10 the preview stays open for 10000 ms. This sleep does
                    // not check mTestExit, so it always runs its full length.
                    SystemClock.sleep(mPhotoPreviewDuration * 1000);
                    mCameras[mCurrentCameraIndex].close();
                    switchToNextItem();
                } catch (final Exception e) {
                    e.printStackTrace();
                    sendMessage(MSG_ERROR, e.getMessage());
                    try {
                        mCameras[mCurrentCameraIndex].close();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    switchToNextItem();
                }
            }
        }).start();
    }

    private void singleCameraTakePicture() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String s = mCameras[mCurrentCameraIndex].getmCameraId();
                    LogUtil.d(TAG, "singleCameraTakePicture cameraId = " + s);
                    mCameras[mCurrentCameraIndex].setTextureView(mTextureView);
                    mCameras[mCurrentCameraIndex].open();
                    mCameras[mCurrentCameraIndex].startPreview();
                    SystemClock.sleep(mPhotoPreviewDuration * 1000);
                    // Takes PHOTO_TAKEN_TIMES (3) shots 10000 ms apart, after the preview time: 10
                    // s + 3 × 10 s = about 40 s with defaults. After exit the remaining shots are
                    // skipped, but the camera is still closed.
                    for (int i = 0; i < PHOTO_TAKEN_TIMES; i++) {
                        if (!mTestExit) {
                            mCameras[mCurrentCameraIndex].takePicture();
                            SystemClock.sleep(PHOTO_TAKEN_INTERVAI);
                        }
                    }
                    mCameras[mCurrentCameraIndex].close();
                    switchToNextItem();
                } catch (final Exception e) {
                    e.printStackTrace();
                    sendMessage(MSG_ERROR, e.getMessage());
                    try {
                        mCameras[mCurrentCameraIndex].close();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    switchToNextItem();
                }
            }
        }).start();
    }

    /**
     * Unlike the other steps, this one builds its own TofCameraSensor for the current camera id
     * and draws frames into mPreviewImage, which stays visible only while it runs.
     */
    private void tofCameraStartPreview() {
        mPreviewImage.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String s = mCameras[mCurrentCameraIndex].getmCameraId();
                    LogUtil.d(TAG, "tofCameraStartPreview cameraId = " + s);
                    TofCameraSensor camera = new TofCameraSensor(CameraActivity.this, s);
                    camera.setPreviewIamge(mPreviewImage);
                    camera.open();
                    camera.startPreview();
                    SystemClock.sleep(mPhotoPreviewDuration * 1000);
                    camera.close();
                    // Visibility must be changed on the UI thread, so it is posted rather than set
                    // from this worker.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mPreviewImage.setVisibility(View.INVISIBLE);
                        }
                    });
                    switchToNextItem();
                } catch (final Exception e) {
                    e.printStackTrace();
                    // On failure here only the error reason is sent.
                    sendMessage(MSG_ERROR, e.getMessage());
                }
            }
        }).start();
    }

    private void recordVideo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The video runs between startRecordingVideo and stopRecordingVideo for
                    // mRecoderPreviewDuration seconds, 10000 ms by default.
                    LogUtil.d(TAG, "recordVideo cameraId = " + mCameras[mCurrentCameraIndex].getmCameraId());
                    mCameras[mCurrentCameraIndex].setTextureView(mTextureView);
                    mCameras[mCurrentCameraIndex].open();
                    mCameras[mCurrentCameraIndex].startRecordingVideo();
                    SystemClock.sleep(mRecoderPreviewDuration * 1000);
                    mCameras[mCurrentCameraIndex].stopRecordingVideo();
                    mCameras[mCurrentCameraIndex].close();
                    switchToNextItem();
                } catch (final Exception e) {
                    e.printStackTrace();
                    // As with the other steps, the error is recorded, a close is attempted, and
                    // the next step follows.
                    sendMessage(MSG_ERROR, e.getMessage());
                    try {
                        mCameras[mCurrentCameraIndex].close();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    switchToNextItem();
                }
            }
        }).start();
    }

    /**
     * The first cleanup happens only after a full 480000 ms (8 min) wait. Exit is checked only
     * between sleeps, so the thread may outlive the activity by up to one interval.
     */
    private Runnable mDeleteFileRegular = new Runnable() {
        @Override
        public void run() {
            SystemClock.sleep(FILE_DELETE_INTERVAL);
            while (!mTestExit) {
                LogUtil.d(TAG, "Delete file begin");
                deleteMediaFile(CameraSensor.PICTURE_PATH);
                deleteMediaFile(CameraSensor.VIDEO_PATH);
                LogUtil.d(TAG, "Delete file completed");
                SystemClock.sleep(FILE_DELETE_INTERVAL);
            }
        }
    };

    /**
     * 删除存储的文件
     *
     * @param path 文件路径
     */
    private void deleteMediaFile(String path) {
        // Keeps at most FILE_NUMBER_RESERVERD (100) entries. For example, 130 files gives
        // deleteLen 30, and the first 30 in the order listFiles returns are deleted.
        File pictureDir = new File(path);
        try {
            if (pictureDir.exists()) {
                File[] files = pictureDir.listFiles();
                // listFiles may return null, for example when the path is not a directory; that
                // case, and 100 or fewer files, deletes nothing.
                if (files != null && files.length > FILE_NUMBER_RESERVERD) {
                    int deleteLen = files.length - FILE_NUMBER_RESERVERD;
                    for (int i = 0; i < deleteLen; i++) {
                        files[i].delete();
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, such as a security denial, is logged and the cleanup loop keeps
            // running.
            LogUtil.d(TAG, "deleteMediaFile Exception", e);
        }
    }


    private Runnable mCameraBandNegotiate = new Runnable() {
        @Override
        public void run() {
            // Runs on its own thread from onCreate. It is the only place that sends the first
            // MSG_SWITCH_CAMERA, so camera testing waits for it.
            LogUtil.d(TAG, " mCameraBandNegotiate  wait band send over");
            // Polls every 100 ms until PaTestManager reports that band sending has ended or exit
            // is requested. There is no timeout.
            while (!mTestExit && PaTestManager.getInstance(CameraActivity.this).isBandSending()) {
                SystemClock.sleep(100);
            }
            // The tip is changed through runOnUiThread because this code runs on a background
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTopTipTextView.setText(R.string.rf_send_end);
                }
            });
            setThreadSleepTime(100);
            LogUtil.d(TAG, "mCameraBandNegotiate Start send msg");
            // The posted runnable checks exit again when it runs, so a destroy during the 100 ms
            // sleep or 50 ms delay does not start a camera.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!mTestExit) {
                        mHandler.sendEmptyMessage(MSG_SWITCH_CAMERA);
                    }
                }
            }, 50);
            LogUtil.d(TAG, "mCameraBandNegotiate  send msge completed");
        }
    };

    private void showCancelDialog() {
        // The dialog only asks; the test keeps running on its threads until the user confirms.
        TwoButtonDialogUtils.showDialogCustom(this,
                R.string.dialog_exit, R.string.test_running, new TwoButtonDialogUtils.OnDialogClicked() {
                    @Override
                    public void onPositiveClicked() {
                        // A confirmed cancel returns RESULT_CODE_CANCEL with no result data.
                        // Declining leaves the running test untouched.
                        setResult(AutoTestHelper.RESULT_CODE_CANCEL);
                        finish();
                    }

                    @Override
                    public void onNegativeClicked() {
                    }
                });
    }


}
