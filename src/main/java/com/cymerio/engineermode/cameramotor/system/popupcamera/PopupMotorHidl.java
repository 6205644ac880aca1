package com.cymerio.engineermode.cameramotor.system.popupcamera;

/**
 * The pop-up camera motor HAL wrapper. (Skeleton: the camera part P10 gives it its working form.)
 */
public class PopupMotorHidl {
    public static long sTimeCameraUsed;

    public static abstract class CameraPopStopListener {
        public void onCameraPopStop(int motorStatus) {
        }
    }

    public static void initVibHallWrapper(PopupMotorHidlUtil.CameraStatusHandler handler,
            CameraPopStopListener listener) {
    }

    public static void openStepVibrator(int cookie) {
    }

    public static void closeStepVibrator(int cookie) {
    }
}
