/*
 * Wraps the pop-up camera motor's asynchronous HIDL calls in blocking methods. popUpCamMotor sends
 * an open or close command with a fresh cookie and then waits on a shared static lock. It resumes
 * when the stop listener records the motor status and wakes it, or after 5000 ms.
 * getMotorPopupTime and boolPopupCamera build on that call to extract the elapsed time or a
 * success flag.
 */
package com.cymerio.engineermode.cameramotor.system.popupcamera;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.cymerio.engineermode.utils.LogUtil;

public class PopupMotorHidlUtil {
    public final String TAG = PopupMotorHidlUtil.class.getSimpleName();
    private Context mContext;
    private final int mMotorPopTimeOut = 5000;
    private static Object sLock;
    private int cookies = 1000;
    /**
     * Starts at -1 and is written only by the stop listener and by boolPopupCamera's reset.
     */
    public int mMotorStatus = -1;
    public CameraStatusHandler mHandler = new CameraStatusHandler();
    public final PopupMotorHidl.CameraPopStopListener cameraPopStopListener = new PopupMotorHidl.CameraPopStopListener() {
        @Override
        public void onCameraPopStop(int motorStatus) {
            super.onCameraPopStop(motorStatus);
            mMotorStatus = motorStatus;
            synchronized (sLock){
                sLock.notifyAll();
                LogUtil.d(TAG, "mLock.notifyAll...");
            }
        }
    };

    /**
     * @param context context
     */
    public PopupMotorHidlUtil(Context context) {
        LogUtil.d(TAG, "constructor !!");
        mContext = context;
        // The lock is static, so every instance and every listener it registers waits and notifies
        // on the same object.
        if(null == sLock) {
            sLock = new Object();
        }

        PopupMotorHidl.initVibHallWrapper(mHandler,cameraPopStopListener);
    }

    /**
     * This method can pop up or retract camera motor.
     * @param isPopUp true to pop up, false to retract
     * @return result, e.g : 2#3565
     *         2: the status of the motor
     *         3565:timeUsed
     */
    public String popUpCamMotor(boolean isPopUp) {
        LogUtil.d(TAG, "popUpCamMotor... BGEIN");
        try {
            // The command is sent while holding the lock. A listener on another thread therefore
            // cannot enter its synchronized block and notify until wait() releases the lock, so
            // the wake-up is not lost.
            synchronized (sLock) {
                LogUtil.d(TAG, "popUpCamMotor... wait...");
                if(isPopUp){
                    PopupMotorHidl.openStepVibrator(selfAddCookie());
                }else{
                    PopupMotorHidl.closeStepVibrator(selfAddCookie());
                }
                // A timeout raises no exception, and mMotorStatus keeps whatever value it held
                // before.
                sLock.wait(mMotorPopTimeOut);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Built as status#time, for example 2#3565; getMotorPopupTime splits on '#' to read the
        // time.
        String result = String.valueOf(mMotorStatus) + "#" + String.valueOf(PopupMotorHidl.sTimeCameraUsed);
        LogUtil.d(TAG, "popUpCamMotor... END !! result = " + result);
        return String.valueOf(result);
    }

    /**
     * Cookies start at 1001 and rise by one per command.
     */
    private int selfAddCookie() {
        cookies++;
        return cookies;
    }

    /**
     * getMotorPopupTime
     * @return timeUsed, -1 if the result has no time part
     */
    public int getMotorPopupTime(boolean isPopUp) {
        String result = popUpCamMotor(isPopUp);
        int timeUsed = -1;
        String[] arrays = result.split("#");
        if (arrays != null && arrays.length == 2) {
            timeUsed = Integer.valueOf(arrays[1]);
        }
        LogUtil.d(TAG, "getMotorPopupTime... timeUsed = " + timeUsed);
        return timeUsed;
    }

    public boolean boolPopupCamera(boolean isPopUp){
        // Resetting first makes a timed-out call report false instead of reusing an earlier
        // status; only statuses 1 and 2 count as success.
        mMotorStatus = -1;
        popUpCamMotor(isPopUp);
        if(mMotorStatus == 2 || mMotorStatus == 1){
            return true;
        }else {
            return false;
        }
    }

    public void destroy() {
        if (mHandler != null) {
            // Drops queued messages so none are handled after the owner is destroyed.
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    public class CameraStatusHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            LogUtil.d(TAG, "msg.what = " + msg.what);
            long timeCameraUsed = PopupMotorHidl.sTimeCameraUsed;
            switch (msg.what) {
                default:
                    break;
            }
        }
    }
}
