/*
 * A SurfaceView that registers itself as its own holder's callback and records whether its surface
 * currently exists, so camera code can check isSurfaceCreated before using it. The type value only
 * tags log lines.
 */
package com.cymerio.engineermode.verifytest.interference.camera;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.cymerio.engineermode.utils.LogUtil;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback{

    private static final String TAG = "CameraPreview";
    private SurfaceHolder mHolder;
    private boolean mSurfaceCreated = false;
    private int mType;

    public CameraPreview(Context context, int type) {
        super(context);
        mType = type;
        mHolder = getHolder();
        mHolder.addCallback(this);
    }

    public void surfaceCreated(SurfaceHolder holder) {
        // The flag is set here and cleared in surfaceDestroyed, and it stays false until the first
        // creation callback arrives.
        mSurfaceCreated = true;
        LogUtil.d(TAG, "surfaceCreated: " + mType);
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceCreated = false;
        LogUtil.d(TAG, "surfaceDestroyed: " + mType);
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        LogUtil.d(TAG, "surfaceChanged: " + mType);
    }

    public boolean isSurfaceCreated() {
        return mSurfaceCreated;
    }
}
