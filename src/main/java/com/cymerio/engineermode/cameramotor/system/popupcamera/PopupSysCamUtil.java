/*
 * Opens and closes a front camera through camera2 on a private looper thread, then waits for a
 * result code in a system property. The constructor finds the camera id and starts the looper
 * thread, blocking up to about a second for its handler. operateSystemCamera resets the property
 * to -1, posts an open or close message to that handler, and starts a poll thread that calls the
 * listener once the property shows the end state for that direction, or after four seconds.
 * mCameraDevice is shared between the handler and the state callback, and the callback runs on the
 * handler the caller passes in.
 */
package com.cymerio.engineermode.cameramotor.system.popupcamera;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.ScreenManagerUtil;
import com.cymerio.engineermode.utils.SystemUtil;

public class PopupSysCamUtil {
    private static final String TAG = PopupSysCamUtil.class.getSimpleName();
    private Context mContext = null;
    /**
     * Static so the static findCameraId can reach it; each new instance replaces it, so a
     * constructor must run before any lookup.
     */
    private static CameraManager sCameraManager = null;
    /**
     * Id of the front camera whose type string is "Master", or null if none matched; every open in
     * the handler uses it.
     */
    private String mPopCameraId = null;
    /**
     * Set only by onOpened and cleared by the close paths; the retract message closes whatever is
     * held here.
     */
    private CameraDevice mCameraDevice = null;
    /**
     * Created on the background looper thread and null until that thread runs, so callers check it
     * before posting.
     */
    private PopupSysCamHandler mSysPopCamHandler = null;
    /**
     * Given to openCamera, so the state callbacks run on this handler's looper.
     */
    private Handler mMainHandler;
    private PowerManager mPowerManager = null;
    /**
     * Milliseconds the poll thread waits for an end state; with 200 ms sleeps that is about 20
     * checks.
     */
    public static final long CameraRunningTimeOut = 4000;
    /**
     * Reset to -1 before each operation and read back by getSysCameraState, which compares its
     * integer value with the MSG_POLL_STATUS codes.
     */
    public static final String PROP_SYS_CAM_STATE = "sys.vibhall.status";
    /**
     * Timing shared by all instances: start is stamped when the handler takes a message, stop when
     * the listener fires, and used is their difference in ms.
     */
    public static long timeCamStart = 0;
    public static long timeCamStop = 0;
    public static long timeCamUsed = 0;

    /**
     * Codes read from the state property; POPUP_OK or POPUP_JAMMED end a pop wait, and PUSH_OK or
     * PUSH_JAMMED end a retract wait.
     */
    public static final int MSG_POLL_STATUS_INVALID = -1;
    public static final int MSG_POLL_STATUS_CANCELED = 0;
    public static final int MSG_POLL_STATUS_PUSH_OK = 1;
    public static final int MSG_POLL_STATUS_POPUP_OK = 2;
    public static final int MSG_POLL_STATUS_PUSH_JAMMED = 3;
    public static final int MSG_POLL_STATUS_POPUP_JAMMED = 4;
    public static final int MSG_POLL_STATUS_PRESSED = 5;

    /**
     * Characteristic whose bytes, read as a trimmed string, give the camera type that findCameraId
     * matches.
     */
    public static final CameraCharacteristics.Key<byte[]> VIVO_CAMERA_TYPE = new CameraCharacteristics.Key<>(
            "com.vivo.chi.override.CameraType", byte[].class);

    /**
     * Message codes for the looper thread; only POP_ALL and RETRACT_ALL lead to any action.
     */
    private static final int MSG_SYS_CAM_POP_ALL = 10;
    private static final int MSG_SYS_CAM_POP_BOTTOM_TO_HALF = 11;
    private static final int MSG_SYS_CAM_POP_HALF_TO_TOP = 12;
    private static final int MSG_SYS_CAM_RETRACT_ALL = 13;
    private static final int MSG_SYS_CAM_RETRACT_TOP_TO_HALF = 14;
    private static final int MSG_SYS_CAM_RETRACT_HALF_TO_BOTTOM = 15;

    public PopupSysCamUtil(Context context, Handler handler) {
        mContext = context;
        mMainHandler = handler;
        // Must be set before getPopCameraId, which reads the static manager.
        sCameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        mPopCameraId = getPopCameraId();
        mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        // Cleared so that a zero timeCamStart means no handler message has run since construction.
        timeCamStart = 0;
        timeCamStop = 0;
        timeCamUsed = 0;

        // A dedicated looper thread owns the handler, so openCamera and close run off the caller's
        // thread.
        if (null == mSysPopCamHandler) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (null == Looper.myLooper()) {
                        Looper.prepare();
                    }
                    mSysPopCamHandler = new PopupSysCamHandler(Looper.myLooper());
                    Looper.loop();
                }
            }).start();
        }

        long mBeginTime;
        long mCurTime;
        mBeginTime = System.currentTimeMillis();
        mCurTime = mBeginTime;
        // Waits for that thread to create the handler, for at most about one second in 100 ms
        // sleeps (about ten checks); on timeout the handler is still null and operateSystemCamera
        // only logs.
        while (mSysPopCamHandler == null && mCurTime - mBeginTime <= 1000l) {
            mCurTime = System.currentTimeMillis();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

    public class PopupSysCamHandler extends Handler {

        public PopupSysCamHandler(android.os.Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Every message, including the codes that do nothing, stamps the start time, so timing
            // begins when the looper picks up the request.
            timeCamStart = System.currentTimeMillis();
            LogUtil.d(TAG, "timeCamStart = " + timeCamStart + "; camera start time format:" + SystemUtil.timeMillisFomat(timeCamStart));

            switch (msg.what) {
                case MSG_SYS_CAM_POP_ALL:
                    LogUtil.d(TAG, "SystemCameraHandler() : msg = MSG_SYS_CAM_POP_ALL");
                    try {
                        // A pop request consists of opening the device; the outcome arrives in
                        // mStateCallback on mMainHandler.
                        sCameraManager.openCamera(mPopCameraId, mStateCallback, mMainHandler);
                    } catch (CameraAccessException e) {
                        LogUtil.d(TAG, "openCamera exception!!");
                        e.printStackTrace();
                    }
                    break;
                case MSG_SYS_CAM_RETRACT_ALL:
                    LogUtil.d(TAG, "SystemCameraHandler() : msg = MSG_SYS_CAM_RETRACT_ALL");

                    try {
                        // Closing a held device completes the retract; the field is cleared at
                        // once, so a repeated message does not close it twice.
                        if (mCameraDevice != null) {
                            mCameraDevice.close();
                            mCameraDevice = null;
                            LogUtil.d(TAG, "mCameraDevice.close");
                        } else {
                            // With no device held, open it and queue the same message again; a
                            // later pass closes the device once onOpened has stored it.
                            LogUtil.d(TAG, "mCameraDevice = null, need to get it again!!");
                            try {
                                sCameraManager.openCamera(mPopCameraId, mStateCallback, mMainHandler);
                            } catch (CameraAccessException e) {
                                LogUtil.d(TAG, "openCamera exception!!");
                                e.printStackTrace();
                            }
                            mSysPopCamHandler.sendEmptyMessage(MSG_SYS_CAM_RETRACT_ALL);
                        }
                    } catch (Exception e) {
                        LogUtil.d(TAG, "mCameraDevice.close() Exception", e);
                    }
                    break;
                // Codes for partial travel are accepted but do nothing.
                case MSG_SYS_CAM_POP_BOTTOM_TO_HALF:
                case MSG_SYS_CAM_POP_HALF_TO_TOP:
                case MSG_SYS_CAM_RETRACT_HALF_TO_BOTTOM:
                case MSG_SYS_CAM_RETRACT_TOP_TO_HALF:
                default:
                    break;
            }
        }
    }

    /**
     * Keeps mCameraDevice in step with the device's lifecycle; these run on mMainHandler, while
     * the retract branch reads the field on the looper thread.
     */
    private final CameraDevice.StateCallback mStateCallback =
            new CameraDevice.StateCallback() {

                @Override
                public void onOpened(CameraDevice camera) {
                    // Storing the device here lets a later retract message close it.
                    mCameraDevice = camera;
                    LogUtil.d(TAG, "StateCallback onOpened():cameraId = " + camera.getId());
                }

                @Override
                public void onClosed(CameraDevice camera) {
                    // Logs only if a device was still tracked; the field is cleared either way.
                    if (mCameraDevice != null) {
                        LogUtil.d(TAG, "StateCallback onClosed():cameraId = " + camera.getId());
                    }
                    mCameraDevice = null;

                    return;
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    LogUtil.d(TAG, "StateCallback onDisconnected()");
                    // The device is closed only while one is tracked, then dropped, so a retract
                    // reopens instead of closing a dead device.
                    if (mCameraDevice != null) {
                        camera.close();
                        mCameraDevice = null;
                    }
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    LogUtil.d(TAG, "StateCallback onError()");
                    if (mCameraDevice != null) {
                        camera.close();
                        mCameraDevice = null;
                    }
                }
            };

    /**
     * A flag other than "pop_all" or "retract_all" returns after the wake and the property reset,
     * and then the listener is never called; the same holds when the handler is missing.
     */
    public void operateSystemCamera(final String flag, final CameraPopStopListener stopListener) {
        // Wakes the screen and drops the keyguard first if the screen is off.
        boolean isScreenOn = mPowerManager.isScreenOn();
        if (!isScreenOn) {
            ScreenManagerUtil.wakeup(mContext);
            ScreenManagerUtil.disableKeyguard(mContext, false);
        }

        LogUtil.d(TAG, "flag = " + flag);
        // Resets the property to -1 before posting, so a result left from the last run cannot end
        // the new wait.
        SystemUtil.setSystemProperty(PROP_SYS_CAM_STATE, String.valueOf(MSG_POLL_STATUS_INVALID));

        if (mSysPopCamHandler != null) {
            if (flag.equals("pop_all")) {
                mSysPopCamHandler.sendEmptyMessage(MSG_SYS_CAM_POP_ALL);
            } else if (flag.equals("retract_all")) {
                mSysPopCamHandler.sendEmptyMessage(MSG_SYS_CAM_RETRACT_ALL);
            } else {
                LogUtil.d(TAG, "falg error!!");
                return;
            }

            // The listener is called on this poll thread, not the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    long beginTime = System.currentTimeMillis();
                    long endTime = beginTime;
                    while (true) {
                        endTime = System.currentTimeMillis();
                        // Exits after 4000 ms, or when the property holds 2 or 4 for pop, or 1 or
                        // 3 for retract; for example, a pop whose property is still -1 at 4001 ms
                        // stops on timeout. Each check reads the property again.
                        if (endTime - beginTime > CameraRunningTimeOut
                                || (flag.equals("pop_all")
                                        && (MSG_POLL_STATUS_POPUP_OK == PopupSysCamUtil.getSysCameraState()
                                                || MSG_POLL_STATUS_POPUP_JAMMED == PopupSysCamUtil
                                                        .getSysCameraState()))
                                || (flag.equals("retract_all")
                                        && (MSG_POLL_STATUS_PUSH_OK == PopupSysCamUtil.getSysCameraState()
                                                || MSG_POLL_STATUS_PUSH_JAMMED == PopupSysCamUtil.getSysCameraState()))) {
                            break;
                        }
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Called once per operation; the base implementation fills in timeCamUsed.
                    stopListener.onCameraPopStop();
                }
            }).start();
        } else {
            LogUtil.d(TAG, "Exception : mSysPopCamHandler = null!!");
        }
    }

    public void operateEngineerCamera(final String flag, final CameraPopStopListener stopListener) {

    }

    /**
     * An inner class, so instances need an enclosing PopupSysCamUtil; an override that skips super
     * loses the timing update.
     */
    public abstract class CameraPopStopListener {
        public void onCameraPopStop() {
            timeCamStop = System.currentTimeMillis();
            // Waits 100 ms once in case the looper thread has not yet stamped the start time; it
            // does not check again afterwards.
            if (timeCamStart == 0) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            LogUtil.d(TAG, "timeCamStop = " + timeCamStop + "; camera stop time format:" + SystemUtil.timeMillisFomat(timeCamStop));

            // For example, start 1000 and stop 3500 give 2500 ms.
            timeCamUsed = timeCamStop - timeCamStart;
            LogUtil.d(TAG, "onCameraPopStop() : cameraState = " + getSysCameraState()
                    + " timeCamUsed = " + timeCamUsed);
        }
    }

    /**
     * Looks up a front-facing camera whose type string is "Master" and returns null when none
     * matches.
     */
    public static String getPopCameraId() {
        String FrontMainCameraId = findCameraId("Master",
                Integer.valueOf(CameraCharacteristics.LENS_FACING_FRONT));
        return FrontMainCameraId;
    }

    /**
     * Scans every camera id and returns the first whose facing and trimmed type string both match.
     * Any exception, including one from a null static manager, is logged and gives null.
     */
    public static String findCameraId(String CameraType, Integer Facing) {
        try {
            String[] iCameraIdList;

            iCameraIdList = sCameraManager.getCameraIdList();

            if (iCameraIdList == null || CameraType == null) {
                return null;
            }

            for (final String Id : iCameraIdList) {
                CameraCharacteristics characteristics = sCameraManager
                        .getCameraCharacteristics(Id);
                Integer ifacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                byte[] rawType = characteristics.get(VIVO_CAMERA_TYPE);
                // A camera without the characteristic gets an empty type string.
                String Type = rawType == null ? "" : new String(rawType).trim();

                if (Facing == ifacing && CameraType.equals(Type)) {
                    return Id;
                }
            }
        } catch (Exception e) {
            LogUtil.d(TAG, "findCameraId exception");
        }
        LogUtil.d(TAG, "not found CameraType:" + CameraType + ",Facing:" + Facing);
        return null;
    }

    /**
     * Reads the property with -1 as the default and also maps an empty value to -1; a non-numeric
     * value makes Integer.valueOf throw NumberFormatException.
     */
    public static int getSysCameraState() {
        String state = SystemUtil.getSystemProperty(PROP_SYS_CAM_STATE,
                String.valueOf(MSG_POLL_STATUS_INVALID));
        if ("".equals(state)) {
            state = "-1";
        }
        LogUtil.d(TAG, "getSysCameraState():" + state);
        return Integer.valueOf(state);
    }

}
