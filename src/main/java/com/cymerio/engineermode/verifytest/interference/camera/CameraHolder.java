/*
 * Creates a CameraDevice and reads a Camera.CameraInfo for every camera index. It then sorts the
 * back and front counts into one of five layout codes stored in mType. Index i in both arrays
 * refers to the same camera id. releaseAllCameras closes each device in turn when the caller is
 * done.
 */
package com.cymerio.engineermode.verifytest.interference.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.SystemClock;

import com.cymerio.engineermode.utils.LogUtil;

public class CameraHolder {
    private final String TAG = "CameraHolder";
    private CameraDevice[] mCameras;
    private Camera.CameraInfo[] mCameraInfos;
    /**
     * Layout codes for mType; any mix of counts other than the four listed pairs maps to
     * UNKNOWN_TYPE.
     */
    public static final int ONE_BACK_ONE_FRONT = 0;
    public static final int TWO_BACK_ONE_FRONT = 1;
    public static final int ONE_BACK_TWO_FRONT = 2;
    public static final int TWO_BACK_TWO_FRONT = 3;
    public static final int UNKNOWN_TYPE = 4;
    public int mType;

    public CameraHolder(Context context) {
        int numOfCameras = Camera.getNumberOfCameras();
        int numOfFrontCamera = 0;
        int numOfBackCamera = 0;
        LogUtil.d(TAG, "numberOfCameras: " + numOfCameras);
        mCameras = new CameraDevice[numOfCameras];
        mCameraInfos = new Camera.CameraInfo[numOfCameras];
        for (int i = 0; i < numOfCameras; i++) {
            mCameras[i] = new CameraDevice(context, i);
            mCameraInfos[i] = new Camera.CameraInfo();
            Camera.getCameraInfo(i, mCameraInfos[i]);
            // Any camera that does not report back-facing is counted as front, so the two counts
            // always sum to numOfCameras.
            if (mCameraInfos[i].facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                numOfBackCamera++;
            } else {
                numOfFrontCamera++;
            }
        }
        LogUtil.d(TAG, "numberOfCameras: " + numOfCameras + ", numberOfBackCameras: " + numOfBackCamera + ", numberOfFrontCameras: " + numOfFrontCamera);
        // For example, three cameras with two back and one front give TWO_BACK_ONE_FRONT, while
        // three back and one front, or no cameras at all, give UNKNOWN_TYPE.
        if (numOfBackCamera == 1 && numOfFrontCamera == 1) {
            mType = ONE_BACK_ONE_FRONT;
        } else if (numOfBackCamera == 2 && numOfFrontCamera == 1) {
            mType = TWO_BACK_ONE_FRONT;
        } else if (numOfBackCamera == 1 && numOfFrontCamera == 2) {
            mType = ONE_BACK_TWO_FRONT;
        } else if (numOfBackCamera == 2 && numOfFrontCamera == 2) {
            mType = TWO_BACK_TWO_FRONT;
        } else {
            mType = UNKNOWN_TYPE;
        }
        LogUtil.d(TAG, "Cameraholder type: " + mType);
    }

    /**
     * Returns the held array itself, not a copy, so callers see the same entries that
     * releaseAllCameras closes.
     */
    public CameraDevice[] getAllCameras() {
        return mCameras;
    }

    public Camera.CameraInfo[] getAllCameraInfos() {
        return mCameraInfos;
    }

    public int getNumberOfCameras() {
        return mCameras.length;
    }

    public void releaseAllCameras() {
        LogUtil.d(TAG, "Release all cameras");
        if (mCameras != null) {
            for (int i = 0; i < mCameras.length; i++) {
                if (mCameras[i] != null) {
                    mCameras[i].close();
                    // Waits 50 ms after each close before moving to the next device.
                    SystemClock.sleep(50);
                }
            }
        }
    }
}
