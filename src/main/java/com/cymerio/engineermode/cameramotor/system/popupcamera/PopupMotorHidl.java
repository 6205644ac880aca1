package com.cymerio.engineermode.cameramotor.system.popupcamera;

import com.cymerio.engineermode.utils.LogUtil;

import vendor.hardware.vibhall.V1_0.IVibHall;
import vendor.hardware.vibhall.V1_0.IVibHallCallback;

/**
 * Wrapper over the pop-up camera's step-motor HAL. initVibHallWrapper registers the handler and
 * the stop listener; when the motor stops, sTimeCameraUsed holds the time it ran, the handler gets
 * a message whose what is the motor status, and the listener is called with the status.
 */
public class PopupMotorHidl {
    private static final String TAG = PopupMotorHidl.class.getSimpleName();

    public static long sTimeCameraUsed;

    private static PopupMotorHidlUtil.CameraStatusHandler sHandler;
    private static CameraPopStopListener sListener;

    public static abstract class CameraPopStopListener {
        public void onCameraPopStop(int motorStatus) {
            LogUtil.d(TAG, "onCameraPopStop: motorStatus = " + motorStatus
                    + ", timeUsed = " + sTimeCameraUsed);
        }
    }

    private static final IVibHallCallback sCallback = new IVibHallCallback() {
        @Override
        public void onStepVibratorStop(int cookie, int status, long timeUsed) {
            LogUtil.d(TAG, "onStepVibratorStop: cookie = " + cookie);
            sTimeCameraUsed = timeUsed;
            if (sHandler != null) {
                sHandler.obtainMessage(status).sendToTarget();
            }
            if (sListener != null) {
                sListener.onCameraPopStop(status);
            }
        }
    };

    public static void initVibHallWrapper(PopupMotorHidlUtil.CameraStatusHandler handler,
            CameraPopStopListener listener) {
        sHandler = handler;
        sListener = listener;
        IVibHall.getService().setCallback(sCallback);
    }

    public static void openStepVibrator(int cookie) {
        IVibHall.getService().openStepVibrator(cookie);
    }

    public static void closeStepVibrator(int cookie) {
        IVibHall.getService().closeStepVibrator(cookie);
    }
}
