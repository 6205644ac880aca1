/*
 * Plain mutable holder for a numeric camera id, a position string and a module type string, with
 * no validation.
 */
package com.cymerio.engineermode.verifytest.interference.camera2;

public class IntfCameraConfig {
    private int mCameraId;
    private String mPosition;
    private String mModuleType;

    public int getmCameraId() {
        return mCameraId;
    }

    public void setmCameraId(int mCameraId) {
        this.mCameraId = mCameraId;
    }

    public String getmPosition() {
        return mPosition;
    }

    public void setmPosition(String mPosition) {
        this.mPosition = mPosition;
    }

    public String getmModuleType() {
        return mModuleType;
    }

    public void setmModuleType(String mModuleType) {
        this.mModuleType = mModuleType;
    }
}
