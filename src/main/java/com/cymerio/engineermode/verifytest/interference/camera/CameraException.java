package com.cymerio.engineermode.verifytest.interference.camera;

/**
 * A camera step that failed; the message says which camera and why.
 */
public class CameraException extends Exception {
    public CameraException(String detailMessage) {
        super(detailMessage);
    }
}
