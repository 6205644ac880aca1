/*
 * Operations a camera implementation exposes: open and close, DSP, ZSL and flash settings, and
 * preview, still capture and recording onto a CameraPreview.
 */
package com.cymerio.engineermode.verifytest.interference.camera;

public interface ICamera {
    void open() throws Exception;
    void close();
    void setDSPMode(String mode);
    void setZSLMode(String mode);
    void setFlashlight(boolean open);
    void startPreview(CameraPreview surface) throws Exception;
    void takePicture() throws Exception;
    void startRecord(CameraPreview surface) throws Exception;
    void stopRecord();
}
