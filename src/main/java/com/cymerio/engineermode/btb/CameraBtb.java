/*
 * Base for the camera connector test, holding the context, the handler, the shared camera list and
 * a stop flag that subclasses read. Its default hooks report no cameras, zero errors and a
 * connected state, and subclasses override them to do real checks.
 */
package com.cymerio.engineermode.btb;

import android.content.Context;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.cymerio.engineermode.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class CameraBtb {
    private static final String TAG = "CameraBtb";
    protected Context mContext;
    protected Handler mHandler;
    protected SurfaceHolder mSurfaceHolder;
    protected WindowManager mWindowManager;
    protected FrameLayout mLayout;
    /**
     * An AtomicBoolean because it is set by exitTest and read from worker threads and handler
     * callbacks.
     */
    private AtomicBoolean mIsStop = new AtomicBoolean(false);
    /**
     * Filled by subclasses; each item's list position matches its Index, and its ErrorTimes counts
     * failures.
     */
    protected List<CameraItem> mCameraList = new ArrayList<CameraItem>();

    public CameraBtb(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
    }

    protected int getCameraNumber(boolean back) {
        return 0;
    }

    protected int getErrorTime(boolean back, int index) {
        return 0;
    }

    protected CameraItem getCameraItem(boolean back, int index) {
        return null;
    }

    /**
     * Total of ErrorTimes across every item, or 0 when the list is empty.
     */
    protected int getErrorTime() {
        int Count = 0;
        if (mCameraList == null || mCameraList.size() == 0) {
            return 0;
        }
        for (CameraItem iCameraItem : mCameraList) {
            Count += iCameraItem.ErrorTimes;
        }
        return Count;
    }

    protected boolean checkCameraDeviceConnect() {
        return true;
    }

    protected void initSurfaceLayout() {
    }

    protected void startTest() {
        LogUtil.d(TAG, "startTest");
    }

    /**
     * Sets the stop flag, which subclasses check so that they stop opening or using a camera.
     */
    protected void exitTest() {
        LogUtil.d(TAG, "exitTest");
        setmIsStop(true);
    }

    /**
     * Remembers the holder and sends message 7 one second after the surface is created.
     */
    protected SurfaceHolder.Callback mSurfaceHolderCallback = new SurfaceHolder.Callback() {
        public void surfaceCreated(SurfaceHolder holder) {
            LogUtil.d(TAG, "surfaceCreated");
            mSurfaceHolder = holder;
            mHandler.sendMessageDelayed(mHandler.obtainMessage(7), 1000);
        }

        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                   int height) {
            LogUtil.d(TAG, "surfaceChanged: width = " + width + ", height = "
                    + height);
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
            LogUtil.d(TAG, "surfaceDestroyed");
        }

    };

    public boolean ismIsStop() {
        return mIsStop.get();
    }

    public void setmIsStop(boolean mIsStop) {
        this.mIsStop.set(mIsStop);
    }
}
