/*
 * Enumerates every camera the platform CameraManager reports, keeps those that
 * CameraUtil.isSupportCamera accepts, and wraps each kept one in a CameraSensor tagged with its
 * type string and whether it faces front. The constructor does all discovery; callers then check
 * initCameraFlag and read getAllCameras(). releaseAllCameras() closes every sensor and drops the
 * array, after which getAllCameras() returns null.
 */
package com.cymerio.engineermode.verifytest.interference.camera2;

import android.app.Activity;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.SystemClock;

import com.cymerio.engineermode.camera.CameraUtil;
import com.cymerio.engineermode.utils.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CameraHolder {
    private final String TAG = "CameraHolder";

    private CameraSensor[] mCameras;
    /**
     * True once enumeration finishes. False when a CameraAccessException aborts it, leaving
     * mCameras null or still untrimmed with null slots.
     */
    public boolean initCameraFlag;

    /**
     * Vendor characteristic read per camera; its bytes become the type string given to CameraUtil
     * and CameraSensor.
     */
    public static final CameraCharacteristics.Key<byte[]>
            VIVO_CAMERA_TYPE =
            new CameraCharacteristics.Key<>("com.vivo.chi.override.CameraType", byte[].class);

    private List<IntfCameraConfig> mIntfCameraConfigList = new ArrayList<IntfCameraConfig>();

    public CameraHolder(Activity context) {
        try {
            CameraManager cm = (CameraManager) context.getSystemService(
                    Context.CAMERA_SERVICE);
            int totalNumberOfCameras = cm.getCameraIdList().length;
            mCameras = new CameraSensor[totalNumberOfCameras];

            LogUtil.d(TAG, "totalNumberOfCameras = " + totalNumberOfCameras);

            int i = 0;
            for (String cameraId : cm.getCameraIdList()) {
                CameraCharacteristics characteristics = cm.getCameraCharacteristics(cameraId);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                byte[] rawCameraType = characteristics.get(VIVO_CAMERA_TYPE);
                // A missing key gives an empty type. Otherwise the bytes are decoded with the
                // default charset, and trim removes leading and trailing characters up to space,
                // NUL padding included.
                String cameraType = rawCameraType == null ? "" : new String(rawCameraType).trim();

                LogUtil.d(TAG, "cameraId = " + cameraId + ", facing = " + facing +
                        " cameraType = " + cameraType);
                // LENS_FACING value 0 is LENS_FACING_FRONT, so the first argument is true for
                // front cameras.
                boolean match = CameraUtil.isSupportCamera(facing == 0, cameraType);
                LogUtil.d(TAG, "match = " + match);
                if (match) {
                    mCameras[i] = new CameraSensor(context, cameraId);
                    mCameras[i].setType(cameraType);
                    mCameras[i].setFront(facing == 0);
                    i++;
                }
            }

            // Accepted sensors were packed from index 0, so keeping the first i slots drops the
            // unused tail; for example, 4 IDs with 2 accepted shrinks a length-4 array to 2.
            mCameras = Arrays.copyOf(mCameras, i);
            LogUtil.d(TAG, "final need test camera = " + mCameras.length);
        } catch (CameraAccessException e) {
            LogUtil.d(TAG, "CameraAccessException", e);
            initCameraFlag = false;
            return;
        }
        initCameraFlag = true;
        LogUtil.d(TAG,"initCameraFlag: " +initCameraFlag);
    }

    public CameraSensor[] getAllCameras() {
        return mCameras;
    }

    public void releaseAllCameras() {
        if (mCameras != null) {
            LogUtil.d(TAG, "Release all cameras");
            for (int i = 0; i < mCameras.length; i++) {
                if (mCameras[i] != null) {
                    mCameras[i].close();
                    mCameras[i] = null;
                    // Spaces successive closes 50 ms apart on the calling thread.
                    SystemClock.sleep(50);
                }
            }
            mCameras = null;
        }
    }
}
