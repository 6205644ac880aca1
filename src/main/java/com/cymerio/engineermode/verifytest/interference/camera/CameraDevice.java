/*
 * Wraps one legacy android.hardware.Camera, chosen by id, for an interference test: it opens the
 * camera, runs a preview, saves JPEG pictures and records low-quality video with MediaRecorder,
 * and changes camera parameters such as focus, sizes, scene, flash and vendor keys. Three flags
 * are shared between the caller's thread and camera callbacks. mPreviewRunning is set by a
 * one-shot preview callback, mPictureCallbackReturned by the picture callback, and mWait is
 * cleared by close() to end the polling waits early. The expected order is constructor, open(),
 * startPreview() once the surface exists, waitForPreviewCallbackReturn(), then any takePicture()
 * or startRecord()/stopRecord() calls, and finally close().
 */
package com.cymerio.engineermode.verifytest.interference.camera;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.view.Surface;
import android.view.WindowManager;

import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.SystemUtil;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class CameraDevice implements ICamera {
    private final String TAG = "CameraDevice";

    private Context mContext;
    /**
     * Resolved once when the class loads; pictures and videos go to separate folders under the
     * external storage root.
     */
    public static final String EXTERNAL_STORAGE_DIRECTORY = Environment.getExternalStorageDirectory().getAbsolutePath();
    public static final String PICTURE_PATH = EXTERNAL_STORAGE_DIRECTORY + "/interference/camera_test/picture";
    public static final String VIDEO_PATH = EXTERNAL_STORAGE_DIRECTORY + "/interference/camera_test/video";
    /**
     * Type codes accepted by getStorageFile; any other value makes it return null.
     */
    public static final int MEDIA_TYPE_IMAGE = 0;
    public static final int MEDIA_TYPE_VIDEO = 1;

    private Camera mCamera;
    private CameraPreview mSurfaceView;
    private MediaRecorder mMediaRecorder;

    private int mCameraId;
    private CameraInfo mCameraInfo = new CameraInfo();

    /**
     * Target width/height ratio, about 1.778, that setOptimalPictureSize and setOptimalPreviewSize
     * match against; the setters below only affect later calls to those methods.
     */
    private double mPictureRatio = (16d / 9d);
    private double mPreviewRatio = (16d / 9d);
    /**
     * Becomes true when the first preview frame after setPreviewCallback arrives, and is cleared
     * by refreshCamera and close; takePicture refuses to run while it is false.
     */
    private boolean mPreviewRunning = false;
    /**
     * Set by mPictureCallback on every path, even when saving fails, and cleared again by
     * waitForPictureCallbackReturn once polling ends.
     */
    private boolean mPictureCallbackReturned = false;

    /**
     * Set true by open() and false by close(); every polling loop stops early when it sees false.
     */
    private boolean mWait = true;

    /**
     * A null argument is ignored and close errors are printed, not rethrown, so the finally block
     * in the picture callback cannot throw.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives the JPEG bytes from takePicture and writes them to a new timestamped file. The flag
     * is set even when no file could be created or writing fails, so the waiting thread resumes at
     * once instead of polling until the timeout.
     */
    private PictureCallback mPictureCallback = new PictureCallback() {

        public void onPictureTaken(byte[] data, Camera camera) {
            LogUtil.d(TAG, "Camera" + mCameraId + " onPictureTaken");
            File pictureFile = getStorageFile(MEDIA_TYPE_IMAGE);
            if (pictureFile == null) {
                LogUtil.d(TAG, "pictureFile is null");
                mPictureCallbackReturned = true;
                return;
            }

            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(pictureFile);
                fos.write(data);
                fos.flush();
                LogUtil.d(TAG, "Camera" + mCameraId + " saved picture");
            } catch (FileNotFoundException e) {
                LogUtil.d(TAG, "File not found: " + e.getMessage(), e);
            } catch (IOException e) {
                LogUtil.d(TAG, "Error accessing file: " + e.getMessage(), e);
            } finally {
                closeQuietly(fos);
            }
            // Set only after the stream is closed, so a waiter never sees the flag while the file
            // is still open.
            mPictureCallbackReturned = true;
        }
    };

    /**
     * Only reads the static CameraInfo (facing and sensor orientation) for this id; the camera
     * itself is not opened until open().
     */
    public CameraDevice (Context context, int cameraId) {
        this.mContext = context;
        this.mCameraId = cameraId;
        Camera.getCameraInfo(cameraId, mCameraInfo);
    }

    /**
     * After a capture the preview is stopped and restarted unless either ZSL key reads "on", in
     * which case it is left running. mPreviewRunning is cleared and the one-shot callback
     * re-armed, so the next takePicture needs a fresh frame. The torch is then switched off, which
     * only has an effect on camera 0. Any failure is wrapped in a CameraException.
     */
    private void refreshCamera() throws CameraException {
        if (this.mCamera == null) {
            return;
        }
        try {
            if (!isZSLModeOn()) {
                mPreviewRunning = false;
                mCamera.stopPreview();
                setPreviewCallback();
                mCamera.startPreview();
            }

            setFlashlight(false);
        } catch (Exception e) {
            throw new CameraException("refreshCamera Exception: " + e.getMessage());
        }
        LogUtil.d(TAG, "Camera" + mCameraId + " PictureCallback return");
    }

    public void setPreviewRatio(double ratio) {
        mPreviewRatio = ratio;
    }

    public void setPictureRatio(double ratio) {
        mPictureRatio = ratio;
    }

    public Camera getCamera() {
        return mCamera;
    }

    @Override
    public synchronized void open() throws CameraException {
        if (!isCameraAvailable()) {
            throw new CameraException("Camera is unavailable!");
        }

        try {
            this.mCamera = Camera.open(this.mCameraId);
            if (this.mCamera == null) {
                throw new CameraException("Open camera" + mCameraId + " null!");
            }

            LogUtil.d(TAG, "Open camera: " + getCameraName() + " cameraId: " + this.mCameraId);

            mWait = true;
            setDisplayOrientation();
        } catch (Exception e) {
            throw new CameraException("Open camera" + mCameraId + " exception: " + e.getMessage());
        }
    }

    @Override
    public synchronized void startPreview(CameraPreview surfaceView) throws CameraException {
        if (this.mCamera == null) {
            return;
        }

        this.mSurfaceView = surfaceView;

        LogUtil.d(TAG, "Camera" + mCameraId + " start preview");

        try {
            mCamera.setPreviewDisplay(mSurfaceView.getHolder());
            setPreviewCallback();
            mCamera.startPreview();
        } catch (Exception e) {
            throw new CameraException("Camera" + mCameraId + " start preview exception: " + e.getMessage());
        }
    }

    /**
     * Polls every 10 ms for at most 20000 / 10 = 2000 rounds, about 20 s. A break leaves i below
     * 2000, so only a loop that runs out reaches the timeout throw. If close() cleared mWait, the
     * method returns quietly with no surface.
     */
    public void waitForSurfaceCreated(CameraPreview cameraPreview) throws CameraException {
        LogUtil.d(TAG, "Camera" + mCameraId + " waitForSurfaceCreated");
        int i = 0;
        final int DELAY = 10;
        final int TIMEOUT = 20000;
        for (i = 0; i < TIMEOUT / DELAY; i++) {
            if (cameraPreview.isSurfaceCreated()) {
                break;
            } else if (!mWait) {
                return;
            }

            SystemClock.sleep(DELAY);
        }

        if (i == TIMEOUT / DELAY) {
            LogUtil.d(TAG, "Camera" + mCameraId + " surface create timeout!");
            throw new CameraException("Camera" + mCameraId + " surface create timeout!");
        }
    }

    /**
     * Uses the same 2000-round polling as above; a cleared mWait also ends the loop without an
     * error. The flag is reset whether the callback arrived or the wait timed out, so each capture
     * waits for its own callback.
     */
    public void waitForPictureCallbackReturn() throws CameraException {
        LogUtil.d(TAG, "Camera" + mCameraId + " waitForPictureCallbackReturn");
        int i = 0;
        final int DELAY = 10;
        final int TIMEOUT = 20000;
        for (i = 0; i < TIMEOUT / DELAY; i++) {
            if (mPictureCallbackReturned) {
                break;
            } else if (!mWait) {
                break;
            }

            SystemClock.sleep(DELAY);
        }

        mPictureCallbackReturned = false;

        if (i == TIMEOUT / DELAY) {
            LogUtil.d(TAG, "Camera" + mCameraId + " PictureCallback return timeout!");
            throw new CameraException("Camera" + mCameraId + " PictureCallback return timeout!");
        }
    }

    /**
     * Unlike the picture wait, it does not reset mPreviewRunning, which only refreshCamera and
     * close clear.
     */
    public void waitForPreviewCallbackReturn() throws CameraException {
        LogUtil.d(TAG, "Camera" + mCameraId + " waitForPreviewCallbackReturn");
        int i = 0;
        final int DELAY = 10;
        final int TIMEOUT = 20000;
        for (i = 0; i < TIMEOUT / DELAY; i++) {
            if (mPreviewRunning) {
                break;
            } else if (!mWait) {
                break;
            }

            SystemClock.sleep(DELAY);
        }

        if (i == TIMEOUT / DELAY) {
            LogUtil.d(TAG, "Camera" + mCameraId + " PreviewCallback return timeout!");
            throw new CameraException("Camera" + mCameraId + " PreviewCallback return timeout!");
        }
    }

    @Override
    public synchronized void takePicture() throws CameraException {
        if (this.mCamera == null) {
            return;
        }

        if (!mPreviewRunning) {
            throw new CameraException("Camera" + mCameraId + " preview blocked! Stop taking picture!");
        }

        LogUtil.d(TAG, "Camera" + mCameraId + " take picture");
        mCamera.takePicture(null, null, mPictureCallback);

        waitForPictureCallbackReturn();

        refreshCamera();
    }

    @Override
    public synchronized void startRecord(CameraPreview surfaceView) throws CameraException {
        if (this.mCamera == null) {
            return;
        }

        LogUtil.d(TAG, "Start record");

        this.mSurfaceView = surfaceView;
        try {
            mMediaRecorder = new MediaRecorder();
            Parameters cameraParamters = mCamera.getParameters();
            cameraParamters.setRecordingHint(true);
            mCamera.setParameters(cameraParamters);
            mCamera.unlock();
            mMediaRecorder.setCamera(mCamera);

            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mMediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_LOW));

            File videoFile = getStorageFile(MEDIA_TYPE_VIDEO);
            if (videoFile != null) {
                mMediaRecorder.setOutputFile(videoFile.toString());
            }
            mMediaRecorder.setPreviewDisplay(mSurfaceView.getHolder().getSurface());

            mMediaRecorder.prepare();
            mMediaRecorder.start();
        } catch (IllegalStateException e) {
            throw new CameraException("Preparing MediaRecorder IllegalStateException: " + e.getMessage());
        } catch (IOException e) {
            throw new CameraException("Preparing MediaRecorder IOException: " + e.getMessage());
        } catch (Exception e) {
            throw new CameraException("Start MediaRecorder exception: " + e.getMessage());
        }
    }

    @Override
    public synchronized void stopRecord() {
        if (mMediaRecorder != null) {
            LogUtil.d(TAG, "Stop record");
            try {
                // stop throws IllegalStateException if recording never started, and RuntimeException
                // if no valid data arrived. Both are caught so reset, release and the relock still run.
                mMediaRecorder.stop();
            } catch (RuntimeException e) {
                LogUtil.d(TAG, "Stop MediaRecorder RuntimeException: " + e.getMessage());
            }

            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;
            if (mCamera != null) {
                mCamera.lock();
            }
        }
    }

    @Override
    public synchronized void close() {
        if (this.mCamera == null) {
            return;
        }

        LogUtil.d(TAG, "Close camera: " + getCameraName() + " cameraId: "
                + this.mCameraId);
        mPreviewRunning = false;
        mPictureCallbackReturned = false;
        mWait = false;

        stopRecord();

        mCamera.setPreviewCallback(null);
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
    }

    @Override
    public synchronized void setZSLMode(String value) {
        if (mCamera == null) {
            return;
        }

        if (!SystemUtil.isQcomDevice()) {
            return;
        }
        LogUtil.d(TAG, "setZSLMode: " + value);

        Parameters cameraParamters = mCamera.getParameters();
        cameraParamters.set("zsl", value);
        cameraParamters.set("zsd-mode", value);
        mCamera.setParameters(cameraParamters);
    }

    /**
     * Needs an open camera; its only caller, refreshCamera, checks for null first.
     */
    private boolean isZSLModeOn() {
        Camera.Parameters params = mCamera.getParameters();
        return ("on".equals(params.get("zsl")) || "on".equals(params.get("zsd-mode")));
    }

    @Override
    public synchronized void setDSPMode(String value) {
        if (mCamera == null) {
            return;
        }

        LogUtil.d(TAG, "setDSPMode: " + value);

        Parameters cameraParamters = mCamera.getParameters();
        cameraParamters.set("dsp_mode", value);
        mCamera.setParameters(cameraParamters);
    }

    /**
     * Not synchronized, unlike most setters here; the value goes to Parameters.setSceneMode
     * unchecked.
     */
    public void setSceneMode(String value) {
        if (this.mCamera == null) {
            return;
        }

        LogUtil.d(TAG, "setSceneMode: " + value);

        Parameters cameraParamters = mCamera.getParameters();
        cameraParamters.setSceneMode(value);
        mCamera.setParameters(cameraParamters);
    }

    /**
     * Returns an empty string when the camera is not open; Parameters.getSceneMode returns null
     * when scene modes are not supported.
     */
    public String getSceneMode() {
        if (mCamera == null) {
            return "";
        }

        Parameters cameraParamters = mCamera.getParameters();
        String sceneMode = cameraParamters.getSceneMode();
        LogUtil.d(TAG, "getSceneMode: " + sceneMode);

        return sceneMode;
    }

    @Override
    public synchronized void setFlashlight(boolean isTurnOn) {
        if (mCameraId == 0) {//back camera
            Parameters cameraParamters = mCamera.getParameters();
            cameraParamters.setFlashMode(isTurnOn ? Parameters.FLASH_MODE_TORCH
                    : Parameters.FLASH_MODE_OFF);
            mCamera.setParameters(cameraParamters);
        }
    }

    private boolean isCameraAvailable() {
        PackageManager pm = mContext.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * Picks the first supported mode in the order continuous video, continuous picture, auto, then
     * whatever the list has first. For example, the list [auto, macro, continuous-picture] yields
     * continuous-picture. With no supported modes the parameters are left as they are.
     */
    public synchronized void setFocusMode() {
        if (mCamera == null) {
            return;
        }

        Parameters cameraParamters = mCamera.getParameters();
        List<String> focusModes = cameraParamters.getSupportedFocusModes();
        if (focusModes == null || focusModes.size() == 0) {
            return;
        }

        if (focusModes.contains(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            LogUtil.d(TAG, "setFocusMode: " + Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            cameraParamters.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        } else if (focusModes.contains(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            LogUtil.d(TAG, "setFocusMode: " + Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            cameraParamters.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else if (focusModes.contains(Parameters.FOCUS_MODE_AUTO)) {
            LogUtil.d(TAG, "setFocusMode: " + Parameters.FOCUS_MODE_AUTO);
            cameraParamters.setFocusMode(Parameters.FOCUS_MODE_AUTO);
        } else {
            LogUtil.d(TAG, "setFocusMode: " + focusModes.get(0));
            cameraParamters.setFocusMode(focusModes.get(0));
        }
        mCamera.setParameters(cameraParamters);
    }

    /**
     * Applies the value only when the camera lists it as supported; otherwise it just logs,
     * without throwing.
     */
    public synchronized void setFocusMode(String value) {
        if (mCamera == null) {
            return;
        }

        Parameters cameraParamters = mCamera.getParameters();
        List<String> focusModes = cameraParamters.getSupportedFocusModes();
        if (focusModes == null || focusModes.size() == 0) {
            return;
        }

        if (focusModes.contains(value)) {
            LogUtil.d(TAG, "setFocusMode: " + value);
            cameraParamters.setFocusMode(value);
            mCamera.setParameters(cameraParamters);
        } else {
            LogUtil.d(TAG, "Focusmode: " + value + " is not supported!");
        }
    }

    /**
     * Converts the Surface rotation constant to degrees; an unexpected value is treated as 0.
     */
    private  int getDisplayRotation(){
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        int rotation = wm.getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0: return 0;
            case Surface.ROTATION_90: return 90;
            case Surface.ROTATION_180: return 180;
            case Surface.ROTATION_270: return 270;
        }
        return 0;
    }

    /**
     * The front camera's result is mirrored. For a front sensor at 270 with the display at 90,
     * (270 + 90) % 360 = 0 and (360 - 0) % 360 = 0. For a back sensor at 90 with the display at 0,
     * (90 - 0 + 360) % 360 = 90.
     */
    private int getDisplayOrientation(int degrees) {
        int result;

        if (mCameraInfo.facing ==  CameraInfo.CAMERA_FACING_FRONT) {
            result = (mCameraInfo.orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            result = (mCameraInfo.orientation - degrees + 360) % 360;
        }

        return result;
    }

    /**
     * Runs once, in open(); it rotates only the preview display, not the bytes handed to the
     * picture callback.
     */
    private void setDisplayOrientation() {
        LogUtil.d(TAG, "setDisplayOrientation");
        int displayRotation = getDisplayRotation();
        int cmaeraDisplayOrientation = getDisplayOrientation(displayRotation);
        mCamera.setDisplayOrientation(cmaeraDisplayOrientation);
    }

    /**
     * Requires an exact width and height match among the supported sizes; otherwise it throws
     * before any parameter changes. Needs an open camera.
     */
    public void setPictureSize(int width, int height) throws CameraException {
        LogUtil.d(TAG, "Set picture size: " + width + "x" + height);

        Parameters cameraParamters = mCamera.getParameters();
        List<Size> pictureSizes = cameraParamters.getSupportedPictureSizes();
        boolean isSizeSupported = false;
        for (Size size : pictureSizes) {
            if (size.width == width && size.height == height) {
                isSizeSupported = true;
                break;
            }
        }

        if (!isSizeSupported) {
            throw new CameraException("Picture size: " + width + "x" + height + " is not supported!");
        }

        cameraParamters.setPictureSize(width, height);
        mCamera.setParameters(cameraParamters);
    }

    /**
     * Same exact-match rule as setPictureSize, applied to the supported preview sizes.
     */
    public void setPreviewSize(int width, int height) throws CameraException {
        LogUtil.d(TAG, "Set preview size: " + width + "x" + height);

        Parameters cameraParamters = mCamera.getParameters();
        List<Size> previewSizes = cameraParamters.getSupportedPreviewSizes();
        boolean isSizeSupported = false;
        for (Size size : previewSizes) {
            if (size.width == width && size.height == height) {
                isSizeSupported = true;
                break;
            }
        }

        if (!isSizeSupported) {
            throw new CameraException("Preview size: " + width + "x" + height + " is not supported!");
        }

        cameraParamters.setPreviewSize(width, height);
        mCamera.setParameters(cameraParamters);
    }

    /**
     * Chooses among supported picture sizes with getOptimalRatioSize against mPictureRatio.
     */
    public void setOptimalPictureSize() {
        Parameters cameraParamters = mCamera.getParameters();
        List<Size> pictureSizes = cameraParamters.getSupportedPictureSizes();

        Size size = getOptimalRatioSize(pictureSizes, mPictureRatio);
        cameraParamters.setPictureSize(size.width, size.height);
        mCamera.setParameters(cameraParamters);
        LogUtil.d(TAG, "Set optimal picture size: " + size.width + "x" + size.height);
    }

    /**
     * Same as setOptimalPictureSize, but uses the preview sizes and mPreviewRatio.
     */
    public void setOptimalPreviewSize() {
        Parameters cameraParamters = mCamera.getParameters();
        List<Size> previewSizes = cameraParamters.getSupportedPreviewSizes();

        Size size = getOptimalRatioSize(previewSizes, mPreviewRatio);
        cameraParamters.setPreviewSize(size.width, size.height);
        mCamera.setParameters(cameraParamters);
        LogUtil.d(TAG, "Set optimal preview size: " + size.width + "x" + size.height);
    }

    /**
     * Sorts the given list in place by width, widest first, and then logs each entry.
     */
    private void displayAllCameraSizes(List<Size> sizes) {
        Collections.sort(sizes, new Comparator<Size>() {
            public int compare(final Camera.Size lhs, final Camera.Size rhs) {
                return rhs.width - lhs.width;
            }
        });
        for (Size size : sizes) {
            LogUtil.d(TAG, "width: " + size.width + "  height: " + size.height);
        }
    }

    /**
     * Each call installs a fresh callback. The callback removes itself on the first frame, so it
     * fires once per arming and later frames cost nothing.
     */
    private void setPreviewCallback() {
        if (mCamera == null) {
            return;
        }
        mCamera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] bytes, Camera camera) {
                mCamera.setPreviewCallback(null);
                LogUtil.d(TAG, "Camera" + mCameraId + " onPreviewFrame");
                mPreviewRunning = true;
            }
        });
    }

    public boolean isPreviewRunning() {
        return mPreviewRunning;
    }

    /**
     * Keeps sizes whose ratio is within 0.05 of the target and picks the widest of them; on equal
     * widths the first one is kept. With a target of 16/9 and sizes 1440x1080 (1.333), 1280x720
     * (1.778) and 1920x1080 (1.778), it picks 1920x1080. A null list returns null.
     */
    private Size getOptimalRatioSize(List<Size> sizes, double targetRatio) {
        if (sizes == null) {
            return null;
        }

        Size optimalSize = null;
        double minDiff = 0.05f;
        double ratio;
        for (Size size : sizes) {
            ratio = (double) size.width / (double) size.height;
            if (Math.abs(ratio - targetRatio) <= minDiff) {
                if (optimalSize == null || (size.width > optimalSize.width)) {
                    optimalSize = size;
                }
            }
        }

        // no size matches the ratio: fall back to the widest one
        if (optimalSize == null) {
            for (Size size : sizes) {
                if (optimalSize == null || (size.width > optimalSize.width)) {
                    optimalSize = size;
                }
            }
        }

        return optimalSize;
    }

    /**
     * Does nothing for the model strings checked below. "0" restores continuous-picture focus and
     * "Far" sets a fixed far position; any other value must parse as an integer, or
     * Integer.valueOf throws NumberFormatException, which is not caught here.
     */
    public synchronized void setManualFocus(String value) {
        if (mCamera == null) {
            return;
        }

        // A single space is the default when the property is unset, so neither model check
        // matches.
        String model = SystemProperties.get("ro.vivo.product.model", " ");
        if (model.contains("PD1635")
                || model.contains("TD1608")) {
            return;
        }

        LogUtil.d(TAG, "setManualFocus: " + value);

        Parameters cameraParamters = mCamera.getParameters();
        if (SystemUtil.isQcomDevice()) {
            // Here manual positions use position type 0. "Far" maps to position 50, and other
            // values are used as given after negatives are clamped to 0, so "-5" becomes "0".
            if (value.equals("0")) {
                cameraParamters.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else {
                if (value.equals("Far")) {
                    cameraParamters.setFocusMode("manual");
                    cameraParamters.set("manual-focus-pos-type", String.valueOf(0));
                    cameraParamters.set("manual-focus-position", String.valueOf(Integer.valueOf(50)));
                } else {
                    cameraParamters.setFocusMode("manual");
                    int value_int;
                    value_int = Integer.valueOf(value);
                    if (value_int < 0) {
                        value_int = 0;
                    }

                    value = String.valueOf(value_int);
                    cameraParamters.set("manual-focus-pos-type", String.valueOf(0));
                    cameraParamters.set("manual-focus-position", String.valueOf(Integer.valueOf(value)));
                }
            }
        } else {
            // Here a lens-position key is used: -1 goes with continuous focus and 0 means far, and
            // other values are inverted as 51 minus the value, so "20" gives 31.
            if (value.equals("0")) {
                cameraParamters.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                cameraParamters.set("bbk-manual-len-pos", -1);
            } else {
                cameraParamters.setFocusMode("manual");
                cameraParamters.setAutoExposureLock(false);
                if (value.equals("Far")) {
                    cameraParamters.set("bbk-manual-len-pos", 0);
                } else {
                    cameraParamters.set("bbk-manual-len-pos", (51 - Integer.valueOf(value)));
                }
            }
        }
        mCamera.setParameters(cameraParamters);
    }

    /**
     * Ids 0, 1 and 3 are named directly, while id 2 takes its name from its facing. Any other id
     * is "UnknownCamera". The name prefixes saved file names and log lines.
     */
    public String getCameraName() {
        String cameraName;

        if (mCameraId == 0) {
            cameraName = "Back1";
        } else if (mCameraId == 1) {
            cameraName = "Front1";
        } else if (mCameraId == 2 && mCameraInfo.facing == CameraInfo.CAMERA_FACING_BACK) {
            cameraName = "Back2";
        } else if (mCameraId == 2 && mCameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
            cameraName = "Front2";
        } else if (mCameraId == 3) {
            cameraName = "Front2";
        } else {
            cameraName = "UnknownCamera";
        }

        return cameraName;
    }

    /**
     * Both folders are created on every call, whatever the type, and a failure to create either
     * one returns null. Names follow cameraName_yyyyMMdd_HHmmss with .jpg or .mp4, and an unknown
     * type returns null. Any exception is logged and leaves the result null.
     */
    private File getStorageFile(int type) {
        File storageFile = null;

        File pictureDir = new File(PICTURE_PATH);
        File videoDir = new File(VIDEO_PATH);

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

        try {
            if (!pictureDir.exists()) {
                if (!pictureDir.mkdirs()) {
                    LogUtil.d(TAG, "Failed to create " + PICTURE_PATH);
                    return null;
                }
            }

            if (!videoDir.exists()) {
                if (!videoDir.mkdirs()) {
                    LogUtil.d(TAG, "Failed to create " + VIDEO_PATH);
                    return null;
                }
            }

            if (type == MEDIA_TYPE_IMAGE) {
                storageFile = new File(pictureDir.getPath() + File.separator + getCameraName()
                        + "_" + timeStamp + ".jpg");
            } else if (type == MEDIA_TYPE_VIDEO) {
                storageFile =  new File(videoDir.getPath() + File.separator + getCameraName()
                        + "_" + timeStamp + ".mp4");
            } else {
                return null;
            }
        } catch (Exception e) {
            LogUtil.d(TAG, "getStorageFile Exception", e);
        }

        return storageFile;
    }
}
