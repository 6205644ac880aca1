/*
 * Runs a board-connection check on one camera through the legacy android.hardware.Camera API.
 * checkCameraDeviceConnect fills the inherited mCameraList with one item per camera, and
 * initSurfaceLayout puts a small overlay surface on screen. startTest then opens the camera chosen
 * by BtbDetectActivity.mCameraIdIndex on a worker thread. The worker waits on mPreviewLock until
 * the preview callback flags the first frame, then posts a result message to mHandler or adds an
 * error to the matching CameraItem. exitTest removes the overlay and releases the camera.
 */
package com.cymerio.engineermode.btb;

import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.cymerio.engineermode.utils.LogUtil;

import java.util.concurrent.atomic.AtomicBoolean;

public class CameraApi1Btb extends CameraBtb {
    private static final String TAG = "CameraApi1Btb";

    private Camera mCamera = null;
    /**
     * Monitor that the worker thread waits on and the preview callback notifies.
     */
    private Object mPreviewLock = new Object();
    /**
     * Set true by the first preview frame and reset to false by releaseCamera, so each run waits
     * for a frame of its own.
     */
    private AtomicBoolean mIsPreviewCallback = new AtomicBoolean(false);

    public CameraApi1Btb(Context context, Handler handler) {
        super(context, handler);
    }

    @Override
    protected int getCameraNumber(boolean back) {
        if (mCameraList == null || mCameraList.size() == 0) {
            return 0;
        }

        int backFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
        int index = 0;
        int lensType;

        // Counts the items whose facing matches the side asked for, e.g. facings [back, front,
        // back] with back=true gives 2.
        for (CameraItem iCameraItem : mCameraList) {
            lensType = iCameraItem.Facing;
            if (!back && lensType == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                index++;
                continue;
            }
            if (back && lensType == backFacing) {
                index++;
            }
        }

        return index;
    }

    @Override
    protected int getErrorTime(boolean back, int camera) {
        if (mCameraList == null || mCameraList.size() == 0) {
            return 0;
        }

        int backFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Starts at -1 so the first matching camera gets index 0, which makes camera a zero-based
        // position among cameras of that side.
        int index = -1;
        int lensType;

        for (CameraItem iCameraItem : mCameraList) {
            lensType = iCameraItem.Facing;
            if (!back && lensType == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                index++;
            } else if (back && lensType == backFacing) {
                index++;
            }

            // Example: facings [front, back, back], back=true, camera=1: item 0 leaves index at
            // -1, item 1 makes it 0, and item 2 makes it 1, so item 2's ErrorTimes is returned.
            if (index == camera) {
                return iCameraItem.ErrorTimes;
            }
        }

        return 0;
    }

    @Override
    protected boolean checkCameraDeviceConnect() {
        super.checkCameraDeviceConnect();

        // One CameraInfo is reused; getCameraInfo overwrites its fields for each id.
        Camera.CameraInfo mCameraInfo = new Camera.CameraInfo();
        int mCameraNumber = Camera.getNumberOfCameras();
        LogUtil.d(TAG, "mCameraNumber:" + mCameraNumber);
        // Rebuilds the list from scratch, so repeated checks do not duplicate items and error
        // counts start again.
        mCameraList.clear();
        for (int i = 0; i < mCameraNumber; i++) {
            Camera.getCameraInfo(i, mCameraInfo);
            LogUtil.d(TAG, i + " facing:" + mCameraInfo.facing);
            CameraItem iCameraItem = new CameraItem(i + "", i, mCameraInfo.facing, "null");
            mCameraList.add(iCameraItem);
        }
        // True only when the device reports at least one camera.
        return mCameraList.size() > 0;
    }

    @Override
    protected void initSurfaceLayout() {
        super.initSurfaceLayout();

        LogUtil.d(TAG, "initSurfaceLayout");
        SurfaceView sv = new SurfaceView(mContext);
        mSurfaceHolder = sv.getHolder();
        mSurfaceHolder.addCallback(mSurfaceHolderCallback);
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        FrameLayout fl = new FrameLayout(mContext);
        // The preview needs a real surface, so a 70x70 view sits in the top-right corner and takes
        // no touch or focus.
        FrameLayout.LayoutParams svlp = new FrameLayout.LayoutParams(70, 70);

        fl.addView(sv);

        mLayout = new FrameLayout(mContext);
        mLayout.addView(fl, svlp);
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.width = 70;
        lp.height = 70;
        lp.gravity = Gravity.TOP | Gravity.RIGHT;
        lp.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
        lp.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        lp.format = PixelFormat.TRANSLUCENT;
        // If the window cannot be added, the stack trace is printed and setup carries on without
        // the overlay.
        try {
            mWindowManager.addView(mLayout, lp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void startTest() {
        super.startTest();
        if (ismIsStop()) {
            return;
        }
        // Camera.open and the wait for a frame block for up to several seconds, so they run off
        // the calling thread.
        Thread mThread = new Thread(new CameraRunnale());
        mThread.start();
    }

    @Override
    protected void exitTest() {
        super.exitTest();

        if (mWindowManager != null && mLayout != null) {
            try {
                mWindowManager.removeView(mLayout);
            } catch (Exception e) {
                LogUtil.d(TAG, "onDestroy removeView: got exception:" + e);
            }
        }

        // The overlay is removed before the camera is released, and the surface callback is
        // detached last.
        releaseCamera();
        if (mSurfaceHolder != null) {
            mSurfaceHolder.removeCallback(mSurfaceHolderCallback);
        }
    }

    private void releaseCamera() {
        LogUtil.d(TAG, "releaseCamera");
        // Cleared first, so a later run does not see a frame from this one.
        mIsPreviewCallback.set(false);
        if (mCamera != null) {
            // Kept apart from release so that release still runs if stopPreview throws.
            try {
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                mCamera.release();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Nulling the field makes a second call to releaseCamera do nothing.
                mCamera = null;
            }
        }
    }

    private class CameraRunnale implements Runnable {

        @Override
        public void run() {
            try {
                LogUtil.d(TAG, "Camera.open:" + BtbDetectActivity.mCameraIdIndex);
                mCamera = Camera.open(BtbDetectActivity.mCameraIdIndex);
                mCamera.setPreviewDisplay(mSurfaceHolder);
                mCamera.setPreviewCallback(mPreviewCallback);
                mCamera.startPreview();

                synchronized (mPreviewLock) {
                    // Wait for the first preview frame to arrive
                    mPreviewLock.wait(6000L);

                    if (mIsPreviewCallback.get()) {
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(7),
                                3000L);
                    } else {
                        // A stopped test produces neither a timeout nor an error count.
                        if (ismIsStop()) {
                            return;
                        }
                        LogUtil.d(TAG, "PreviewCallback onPreviewFrame timeout!!!");
                        // Posted rather than run here, so the error count changes on the handler's
                        // thread.
                        mHandler.post(mCameraPreviewTimeout);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (mCameraList == null || mCameraList.size() == 0) {
                    LogUtil.d(TAG, "unknown camera id exception", e);
                    return;
                }

                // Any failure while opening or previewing adds one error to the item whose Index
                // matches the chosen id, then sends message 3 with arg1 7 after 3 s.
                for (CameraItem iCameraItem : mCameraList) {
                    if (BtbDetectActivity.mCameraIdIndex == iCameraItem.Index) {
                        iCameraItem.ErrorTimes++;
                        LogUtil.d(TAG, "ccm" + BtbDetectActivity.mCameraIdIndex + " btb error " + iCameraItem.ErrorTimes);
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(3, 7, -1)
                                , 3000L);
                        return;
                    }
                }
                LogUtil.d(TAG, "unknown camera id exception", e);
            } finally {
                // Runs on every path, so the camera is freed as soon as the first frame arrives,
                // the wait times out, or an exception is thrown.
                releaseCamera();
            }
        }
    }

    private Runnable mCameraPreviewTimeout = new Runnable() {
        @Override
        public void run() {
            LogUtil.d(TAG, "mCameraPreviewTimeout,mCameraIdIndex:" + BtbDetectActivity.mCameraIdIndex);
            if (mCameraList == null || mCameraList.size() == 0) {
                LogUtil.d(TAG, "timeout unknown camera id exception");
                return;
            }

            // Adds one timeout error to the chosen camera and sends the same delayed message 3
            // that the exception path sends.
            for (CameraItem iCameraItem : mCameraList) {
                if (BtbDetectActivity.mCameraIdIndex == iCameraItem.Index) {
                    iCameraItem.ErrorTimes++;
                    LogUtil.d(TAG, "ccm" + BtbDetectActivity.mCameraIdIndex + " btb error " + iCameraItem.ErrorTimes);
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(3, 7, -1)
                            , 3000L);
                    return;
                }
            }
            LogUtil.d(TAG, "timeout unknown camera id exception");
        }
    };

    private Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // Only the first frame wakes the worker; every later frame returns here until
            // releaseCamera clears the flag.
            if (mIsPreviewCallback.get()) {
                return;
            }
            LogUtil.d(TAG, "onPreviewFrame,mCameraIdIndex:" + BtbDetectActivity.mCameraIdIndex);
            synchronized (mPreviewLock) {
                // The flag is set under the lock before notifyAll, so the woken worker reads true.
                mIsPreviewCallback.set(true);
                mPreviewLock.notifyAll();
            }
        }
    };
}
