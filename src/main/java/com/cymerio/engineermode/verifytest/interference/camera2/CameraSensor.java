package com.cymerio.engineermode.verifytest.interference.camera2;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.CamcorderProfile;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Size;
import android.view.Surface;

import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.verifytest.interference.camera.CameraException;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Drives one camera through camera2 for the camera load of the interference test: a preview on
 * the AutoFitTextureView given to setTextureView, JPEG pictures under PICTURE_PATH and
 * recordings under VIDEO_PATH. CameraHolder sets the type ("main", "wide", "tele", "periscope",
 * "rtb") and the facing. Each step blocks until the camera has done it, or throws a
 * CameraException after TIMEOUT seconds, as TofCameraSensor does.
 */
public class CameraSensor {

    private static final String TAG = "CameraSensor";

    /**
     * In seconds; waitCondition turns it into milliseconds.
     */
    private static final int TIMEOUT = 20;

    /**
     * The folders of the camera1 test (CameraDevice), which CameraActivity trims to 100 files.
     */
    public static final String PICTURE_PATH = com.cymerio.engineermode.verifytest.interference.camera.CameraDevice.PICTURE_PATH;
    public static final String VIDEO_PATH = com.cymerio.engineermode.verifytest.interference.camera.CameraDevice.VIDEO_PATH;

    private Activity mContext;
    private String mCameraId;
    private String mCameraName;
    private String mType;
    private boolean mFront;
    private AutoFitTextureView mTextureView;
    private Handler mBackgroundHandler;
    private HandlerThread mBackgroundThread;
    private CameraDevice mCameraDevice;
    private CameraCaptureSession mCameraCaptureSession;
    private boolean mSessionFailed = false;
    private CaptureRequest.Builder mPreviewRequestBuilder;
    private ImageReader mImageReader;
    private MediaRecorder mMediaRecorder;
    private boolean mPictureSaved = false;

    public CameraSensor(Activity context, String cameraId) {
        mContext = context;
        mCameraId = cameraId;
        mCameraName = "camera" + cameraId;
    }

    public String getmCameraId() {
        return mCameraId;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public boolean isFront() {
        return mFront;
    }

    public void setFront(boolean front) {
        mFront = front;
    }

    public void setTextureView(AutoFitTextureView textureView) {
        mTextureView = textureView;
    }

    public synchronized void open() throws CameraException {
        startBackgroundThread();
        CameraManager manager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
        LogUtil.d(TAG, "open " + mCameraName);
        try {
            manager.openCamera(mCameraId, mCameraDeviceStateCallback, mBackgroundHandler);
        } catch (CameraAccessException e) {
            throw new CameraException(mCameraName + " open exception: " + e.getMessage());
        }
        if (!waitCondition(new Condition() {
            @Override
            public boolean isSatisfied() {
                return mCameraDevice != null;
            }
        })) {
            throw new CameraException(mCameraName + " opens timeout");
        }
        LogUtil.d(TAG, mCameraName + " opened");
    }

    /**
     * Previews on the texture view and readies the JPEG reader that takePicture captures into.
     * Does nothing while the camera is not open.
     */
    public synchronized void startPreview() throws CameraException {
        if (null == mCameraDevice) {
            return;
        }
        LogUtil.d(TAG, mCameraName + " start preview");
        Surface preview = getPreviewSurface();
        Size pictureSize = getLargestSize(getStreamConfigurationMap().getOutputSizes(ImageFormat.JPEG));
        mImageReader = ImageReader.newInstance(pictureSize.getWidth(), pictureSize.getHeight(),
                ImageFormat.JPEG, /*maxImages*/ 2);
        mImageReader.setOnImageAvailableListener(mPictureAvailableListener, mBackgroundHandler);
        startSession(CameraDevice.TEMPLATE_PREVIEW, Arrays.asList(preview, mImageReader.getSurface()),
                preview);
    }

    /**
     * Captures one JPEG while the preview runs and waits until it is saved.
     */
    public synchronized void takePicture() throws CameraException {
        if (null == mCameraCaptureSession || null == mImageReader) {
            return;
        }
        LogUtil.d(TAG, mCameraName + " take picture");
        mPictureSaved = false;
        try {
            CaptureRequest.Builder builder =
                    mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(mImageReader.getSurface());
            mCameraCaptureSession.capture(builder.build(), null, mBackgroundHandler);
        } catch (CameraAccessException e) {
            throw new CameraException(mCameraName + " take picture exception: " + e.getMessage());
        }
        if (!waitCondition(new Condition() {
            @Override
            public boolean isSatisfied() {
                return mPictureSaved;
            }
        })) {
            throw new CameraException(mCameraName + " picture timeout");
        }
    }

    /**
     * Records into a new file of VIDEO_PATH (the low-quality camcorder profile, as the camera1
     * test records) while previewing. Does nothing while the camera is not open.
     */
    public synchronized void startRecordingVideo() throws CameraException {
        if (null == mCameraDevice) {
            return;
        }
        LogUtil.d(TAG, mCameraName + " start recording");
        Surface preview = getPreviewSurface();
        try {
            mMediaRecorder = new MediaRecorder();
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mMediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_LOW));
            File videoFile = getStorageFile(VIDEO_PATH, ".mp4");
            if (videoFile != null) {
                mMediaRecorder.setOutputFile(videoFile.toString());
            }
            mMediaRecorder.prepare();
        } catch (Exception e) {
            throw new CameraException(mCameraName + " preparing MediaRecorder exception: " + e.getMessage());
        }
        Surface recorder = mMediaRecorder.getSurface();
        startSession(CameraDevice.TEMPLATE_RECORD, Arrays.asList(preview, recorder), preview, recorder);
        mMediaRecorder.start();
    }

    public synchronized void stopRecordingVideo() {
        if (null == mMediaRecorder) {
            return;
        }
        LogUtil.d(TAG, mCameraName + " stop recording");
        closeSession();
        try {
            mMediaRecorder.stop();
        } catch (RuntimeException e) {
            LogUtil.d(TAG, "Stop MediaRecorder exception: " + e.getMessage());
        }
        mMediaRecorder.reset();
        mMediaRecorder.release();
        mMediaRecorder = null;
    }

    /**
     * Releases the recorder, the session, the reader and the device, then ends the background
     * thread; every field is cleared so that a later open starts from scratch.
     */
    public synchronized void close() {
        LogUtil.d(TAG, "close " + mCameraName);
        stopRecordingVideo();
        closeSession();
        if (null != mImageReader) {
            mImageReader.close();
            mImageReader = null;
        }
        if (null != mCameraDevice) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
        stopBackgroundThread();
    }

    private StreamConfigurationMap getStreamConfigurationMap() throws CameraException {
        try {
            CameraManager manager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
            return manager.getCameraCharacteristics(mCameraId)
                    .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        } catch (CameraAccessException e) {
            throw new CameraException(mCameraName + " characteristics exception: " + e.getMessage());
        }
    }

    private static Size getLargestSize(Size[] sizes) {
        Size largest = sizes[0];
        for (Size size : sizes) {
            if (size.getWidth() * size.getHeight() > largest.getWidth() * largest.getHeight()) {
                largest = size;
            }
        }
        return largest;
    }

    /**
     * Waits for the texture view's surface, sized to the largest preview size the camera gives
     * that is not larger than 1920x1080.
     */
    private Surface getPreviewSurface() throws CameraException {
        if (!waitCondition(new Condition() {
            @Override
            public boolean isSatisfied() {
                return mTextureView != null && mTextureView.isSurfaceTextureAvailable();
            }
        })) {
            throw new CameraException(mCameraName + " preview surface timeout");
        }
        List<Size> fitting = new ArrayList<Size>();
        for (Size size : getStreamConfigurationMap().getOutputSizes(SurfaceTexture.class)) {
            if (size.getWidth() <= 1920 && size.getHeight() <= 1080) {
                fitting.add(size);
            }
        }
        Size previewSize = getLargestSize(fitting.toArray(new Size[0]));
        SurfaceTexture texture = mTextureView.getSurfaceTexture();
        texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
        return new Surface(texture);
    }

    /**
     * Opens a capture session on the outputs and repeats a request of the template to the targets.
     */
    private void startSession(int template, List<Surface> outputs, Surface... targets)
            throws CameraException {
        closeSession();
        mSessionFailed = false;
        try {
            mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(template);
            for (Surface target : targets) {
                mPreviewRequestBuilder.addTarget(target);
            }
            mCameraDevice.createCaptureSession(outputs, mSessionStateCallback, mBackgroundHandler);
        } catch (CameraAccessException e) {
            throw new CameraException(mCameraName + " create session exception: " + e.getMessage());
        }
        if (!waitCondition(new Condition() {
            @Override
            public boolean isSatisfied() {
                return mCameraCaptureSession != null || mSessionFailed;
            }
        }) || mSessionFailed) {
            throw new CameraException(mCameraName + " session configure failed");
        }
        try {
            mCameraCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), null,
                    mBackgroundHandler);
        } catch (CameraAccessException e) {
            throw new CameraException(mCameraName + " repeating request exception: " + e.getMessage());
        }
    }

    private void closeSession() {
        if (null != mCameraCaptureSession) {
            mCameraCaptureSession.close();
            mCameraCaptureSession = null;
        }
    }

    private void startBackgroundThread() {
        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        if (mBackgroundThread != null) {
            mBackgroundThread.quitSafely();
            try {
                mBackgroundThread.join();
                mBackgroundThread = null;
                mBackgroundHandler = null;
            } catch (InterruptedException e) {
                LogUtil.d(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Named like the camera1 test's files, e.g. "camera0_20200101_120000.jpg"; null when the
     * folder cannot be made.
     */
    private File getStorageFile(String path, String suffix) {
        File dir = new File(path);
        if (!dir.exists() && !dir.mkdirs()) {
            LogUtil.d(TAG, "Failed to create " + path);
            return null;
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        return new File(dir, mCameraName + "_" + timeStamp + suffix);
    }

    private final CameraDevice.StateCallback mCameraDeviceStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice cameraDevice) {
            LogUtil.d(TAG, "onOpened");
            mCameraDevice = cameraDevice;
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            LogUtil.d(TAG, "onDisconnected");
            cameraDevice.close();
            mCameraDevice = null;
        }

        @Override
        public void onError(CameraDevice cameraDevice, int error) {
            LogUtil.d(TAG, "onError, error code: " + error);
            cameraDevice.close();
            mCameraDevice = null;
        }
    };

    private final CameraCaptureSession.StateCallback mSessionStateCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(CameraCaptureSession cameraCaptureSession) {
            LogUtil.d(TAG, mCameraName + " onConfigured");
            mCameraCaptureSession = cameraCaptureSession;
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
            LogUtil.d(TAG, mCameraName + " onConfigureFailed");
            mSessionFailed = true;
        }
    };

    private final ImageReader.OnImageAvailableListener mPictureAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            Image image = reader.acquireNextImage();
            if (image == null) {
                return;
            }
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] data = new byte[buffer.remaining()];
            buffer.get(data);
            image.close();
            File pictureFile = getStorageFile(PICTURE_PATH, ".jpg");
            if (pictureFile != null) {
                try (FileOutputStream fos = new FileOutputStream(pictureFile)) {
                    fos.write(data);
                    LogUtil.d(TAG, mCameraName + " saved picture");
                } catch (Exception e) {
                    LogUtil.d(TAG, "Error accessing file: " + e.getMessage(), e);
                }
            }
            mPictureSaved = true;
        }
    };

    /**
     * Polls every 10 ms until the condition holds or TIMEOUT seconds pass.
     */
    private boolean waitCondition(Condition condition) {
        long timeout = System.currentTimeMillis() + TIMEOUT * 1000;
        while (!condition.isSatisfied() && System.currentTimeMillis() < timeout) {
            SystemClock.sleep(10);
        }
        return condition.isSatisfied();
    }

    interface Condition {
        boolean isSatisfied();
    }
}
