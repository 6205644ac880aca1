/*
 * Answers the "CameraConnect" command with a bitmask of the camera directions present, as a
 * decimal string, or "error" for any other command or an exception.
 */
package com.cymerio.engineermode.socketcommand;

import android.content.Context;
import android.hardware.Camera;

import com.cymerio.engineermode.camera.CameraUtil;
import com.cymerio.engineermode.utils.LogUtil;

public class CameraConnect {
    private static final String TAG = CameraConnect.class.getSimpleName();
    private Context mContext;

    public CameraConnect(Context context) {
        mContext = context;
    }

    public String command(String command) {
        try {
            LogUtil.d(TAG, "CameraConnect()");
            if ("CameraConnect".equals(command)) {
                int value = checkCameraDeviceConnect();
                return value + "";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "error";
    }

    /**
     * Bit 0 is set for a back camera and bit 1 for a front camera; one of each gives 3, a back
     * camera alone gives 1, and no cameras give 0.
     */
    public int checkCameraDeviceConnect() {
        int checkCameraDeviceStatus = 0;
        android.hardware.Camera.CameraInfo cameinfo = new android.hardware.Camera.CameraInfo();
        LogUtil.v(TAG, "checkCameraDeviceConnect");
        int mCameraNumbers = Camera.getNumberOfCameras();
        LogUtil.d(TAG, "kjt test cameranumbers=" + mCameraNumbers);
        for (int i = 0; i < mCameraNumbers; i++) {
            Camera.getCameraInfo(i, cameinfo);
            LogUtil.d(TAG, "kjt test cameinfo.facing=" + cameinfo.facing);
            if (cameinfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                checkCameraDeviceStatus |= (1 << 0); // back camera
            } else if (cameinfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                checkCameraDeviceStatus |= (1 << 1); // front camera
            }
        }
        LogUtil.v(TAG, "status: " + checkCameraDeviceStatus);

        // A device without front-camera support that reports only a back camera is given 3, so it
        // reads the same as a device with both cameras.
        if ((CameraUtil.isSupportFrontCamera() != true) && (checkCameraDeviceStatus == 0x01)) {
            /* The project only has the rear camera */
            checkCameraDeviceStatus = 0x03;
        }
        // The mask keeps only the two camera bits, so the result is always between 0 and 3.
        return (checkCameraDeviceStatus & 0x03);
    }
}
