/*
 * Drives one depth camera through camera2: open() starts a private handler thread, creates 640x480
 * RAW_SENSOR and DEPTH16 image readers and blocks until the device callback delivers the device.
 * startPreview() then builds a preview request targeting both readers, opens a capture session and
 * blocks until a capture completes. When the session is configured, two vendor request keys are
 * set to 1 and the request repeats. Each depth frame becomes an opaque gray bitmap posted to the
 * ImageView from setPreviewIamge, while raw frames are only drained. Callbacks run on the handler
 * thread and reach the blocking methods through mCameraDevice and mPreviewUpdated, which
 * waitCondition polls.
 */
package com.cymerio.engineermode.verifytest.interference.camera2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.widget.ImageView;

import com.cymerio.engineermode.utils.LogUtil;

import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class TofCameraSensor {

    private static final String TAG = "TofCameraSensor";

    /**
     * In seconds; waitCondition multiplies by 1000, so both waits give up after 20 s.
     */
    private static final int TIMEOUT = 20;
    class CameraException extends Exception {
        public CameraException(String detailMessage) {
            super(detailMessage);
        }
    }

    private Activity mContext;
    private Handler mBackgroundHandler;
    private HandlerThread mBackgroundThread;
    private CameraDevice mCameraDevice;
    private CaptureRequest.Builder mPreviewRequestBuilder;
    private CameraCaptureSession mCameraCaptureSession;
    private String mCameraId;
    private String mCameraName;
    /**
     * Set by each completed capture and cleared by stopPreview, which only stops repeating while
     * this is true.
     */
    private boolean mPreviewUpdated = false;
    private ImageReader mRawReader;
    private ImageReader mDepthReader;
    /**
     * Must be set before depth frames arrive, because the depth listener dereferences it on the UI
     * thread.
     */
    private ImageView mPreviewImage;

    public TofCameraSensor(Activity context, String cameraId) {
        mContext = context;
        mCameraId = cameraId;
        mCameraName = "camera" + cameraId;
    }

    public void setPreviewIamge(ImageView imageView) {
        mPreviewImage = imageView;
    }

    /**
     * Builds a CaptureRequest.Key for a tag name by reflecting on the key class's (String, Class)
     * constructor; any reflection failure is logged and null is returned.
     */
    private CaptureRequest.Key createCaptureRequestKey(String key, Class cls) {
        CaptureRequest.Key keyObj = null;
        Class<?> keyClass = null;
        try {
            Constructor cs;
            if (Build.VERSION.SDK_INT >= 21) {
                keyClass = CaptureRequest.Key.class;
            }
            cs = keyClass.getDeclaredConstructor(String.class, Class.class);
            keyObj = (CaptureRequest.Key) cs.newInstance(key, cls);
        } catch (Exception e) {
            LogUtil.d(TAG, e.getMessage(), e);
        }
        return keyObj;
    }

    /**
     * The handler thread must exist before the readers register listeners on it and before
     * openCamera posts callbacks to it. An access exception from openCamera is only printed, so
     * the call then ends in the 20 s timeout exception.
     */
    public synchronized void open() throws CameraException {
        startBackgroundThread();

        setUpCameraOutputs();

        CameraManager manager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
        LogUtil.d(TAG, "open " +mCameraName);
        try {
            // Asynchronous; the device arrives later through mCameraDeviceStateCallback.onOpened
            // on the background thread.
            manager.openCamera(mCameraId, mCameraDeviceStateCallback, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

        waitCameraOpened();
    }

    private void waitCameraOpened() throws CameraException {
        // Polls inside the synchronized open(); the state callback runs on the background thread
        // without taking this lock, so it can set mCameraDevice meanwhile.
        boolean isOK = waitCondition(new Condition() {
            @Override
            public boolean isSatisfied() {
                return mCameraDevice != null;
            }
        }, TIMEOUT);
        if (!isOK) {
            throw new CameraException(mCameraName + " opens timeout");
        }

        LogUtil.d(TAG, mCameraName + " opened");
    }

    private void waitPreviewUpdated() throws CameraException {
        boolean isOK = waitCondition(new Condition() {
            @Override
            public boolean isSatisfied() {
                // Stays unsatisfied if onDisconnected or onError cleared the device, so such a
                // loss ends in the timeout exception.
                return mPreviewUpdated && mCameraDevice != null;
            }
        }, TIMEOUT);
        if (!isOK) {
            throw new CameraException(mCameraName + " preview updates timeout");
        }

        LogUtil.d(TAG, mCameraName + " preview updated");
    }


    /**
     * Each released reference is nulled, so a repeated call skips parts already torn down.
     */
    public synchronized void close() {
        LogUtil.d(TAG, "close " + mCameraName);
        stopBackgroundThread();
        stopPreview();
        closeImageReader();
        if (null != mCameraCaptureSession) {
            if (Build.VERSION.SDK_INT >= 21) {
                mCameraCaptureSession.close();
            }
            mCameraCaptureSession = null;
        }
        if (null != mCameraDevice) {
            if (Build.VERSION.SDK_INT >= 21) {
                mCameraDevice.close();
            }
            mCameraDevice = null;
        }
    }

    private void closeImageReader() {
        if (null != mRawReader) {
            if (Build.VERSION.SDK_INT >= 19) {
                mRawReader.close();
            }
            mRawReader = null;
        }
        if (null != mDepthReader) {
            if (Build.VERSION.SDK_INT >= 19) {
                mDepthReader.close();
            }
            mDepthReader = null;
        }
    }

    private synchronized void stopPreview() {
        // A session that never completed a capture is closed later without stopRepeating or
        // abortCaptures.
        if (null != mCameraCaptureSession && mPreviewUpdated) {
            LogUtil.d(TAG, "stopPreview");
            if (Build.VERSION.SDK_INT >= 21) {
                try {
                    mCameraCaptureSession.stopRepeating();
                    mCameraCaptureSession.abortCaptures();
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
            }
            mPreviewUpdated = false;
        }
    }

    private void startBackgroundThread() {
        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        if (mBackgroundHandler != null || mBackgroundThread != null) {
            if (Build.VERSION.SDK_INT >= 18) {
                // quitSafely lets messages already queued run before the looper stops, and join
                // then waits for the thread to end.
                mBackgroundThread.quitSafely();
            }
            try {
                mBackgroundThread.join();
                // Fields are cleared only after join returns; an interrupt leaves both set.
                mBackgroundThread = null;
                mBackgroundHandler = null;
            } catch (InterruptedException e) {
                LogUtil.d(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Each reader holds at most two images, so every listener must close what it acquires or
     * acquireNextImage fails once two are outstanding. The fixed 640x480 size matches the bitmap
     * size the depth listener uses. An exception is logged and leaves any reader not yet created
     * null.
     */
    private void setUpCameraOutputs() {
        try {
            int rawwidth = 640;
            int rawheight = 480;

            if (Build.VERSION.SDK_INT >= 19) {
                mRawReader = ImageReader.newInstance(rawwidth, rawheight,
                        ImageFormat.RAW_SENSOR, /*maxImages*/2);
                mRawReader.setOnImageAvailableListener(mRawImageAvailableListener, mBackgroundHandler);

                mDepthReader = ImageReader.newInstance(rawwidth, rawheight,
                        ImageFormat.DEPTH16, /*maxImages*/ 2);
                mDepthReader.setOnImageAvailableListener(mDepthImageAvailableListener, mBackgroundHandler);
            }
        } catch (Exception e) {
            LogUtil.d(TAG, e.getMessage(), e);
        }
    }

    private final CameraDevice.StateCallback mCameraDeviceStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice cameraDevice) {
            LogUtil.d(TAG, "onOpened");
            // Published for waitCameraOpened, which polls this field.
            mCameraDevice = cameraDevice;
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            LogUtil.d(TAG, "onDisconnected");
            if (Build.VERSION.SDK_INT >= 21) {
                cameraDevice.close();
            }
            // With the field cleared, a later startPreview returns early and a pending
            // waitPreviewUpdated cannot succeed.
            mCameraDevice = null;
        }
        @Override
        public void onError(CameraDevice cameraDevice, int error) {
            LogUtil.d(TAG, "onError, error code: " + error);
            if (Build.VERSION.SDK_INT >= 21) {
                cameraDevice.close();
            }
            mCameraDevice = null;
        }
    };

    public synchronized void startPreview() throws CameraException {
        // Without an opened device this returns silently instead of throwing.
        if (null == mCameraDevice) {
            return;
        }
        LogUtil.d(TAG, mCameraName + " start preview");

        if (Build.VERSION.SDK_INT >= 21) {
            try {
                mPreviewRequestBuilder = mCameraDevice.
                        createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

                // The request targets the same two surfaces the session is created over; a request
                // may only target surfaces its session was configured with.
                mPreviewRequestBuilder.addTarget(mRawReader.getSurface());
                mPreviewRequestBuilder.addTarget(mDepthReader.getSurface());

                mCameraDevice.createCaptureSession(Arrays.asList(mRawReader.getSurface(),
                        mDepthReader.getSurface()), mSessionStateCallback, mBackgroundHandler);

                // Returns once onCaptureCompleted sets mPreviewUpdated, which needs onConfigured
                // to have started the repeating request; a failed configuration ends in the
                // timeout exception.
                waitPreviewUpdated();
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
    }

    private final CameraCaptureSession.StateCallback mSessionStateCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(CameraCaptureSession cameraCaptureSession) {
            LogUtil.d(TAG, mCameraName + " onConfigured");
            mCameraCaptureSession = cameraCaptureSession;
            // Both keys are created on each configuration and set to 1 on the preview request
            // before it starts repeating.
            CaptureRequest.Key engineer = createCaptureRequestKey("vivo.control.tof.engineer", Integer.class);
            CaptureRequest.Key tofconfig = createCaptureRequestKey("vivo.control.tofconfig", Integer.class);

            if (Build.VERSION.SDK_INT >= 21) {
                mPreviewRequestBuilder.set(engineer, 1);
                mPreviewRequestBuilder.set(tofconfig, 1);
                try {
                    // Repeats on the background handler; every completed frame sets
                    // mPreviewUpdated.
                    mCameraCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
            LogUtil.d(TAG, mCameraName + " onConfigureFailed");
        }
    };

    private final CameraCaptureSession.CaptureCallback mPreviewCaptureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
            LogUtil.d(TAG, "onCaptureFailed");
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            mPreviewUpdated = true;
        }
    };

    private final ImageReader.OnImageAvailableListener mRawImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            LogUtil.d(TAG, "onImageAvailable raw");
            if (Build.VERSION.SDK_INT >= 19) {
                Image image = reader.acquireNextImage();
                if (image == null) {
                    return;
                }
                // Plane 0 holds the sample data; after copying it, closing the image returns its
                // slot to the reader's two-image queue.
                ByteBuffer rawbuff = image.getPlanes()[0].getBuffer();
                byte[] rawarr = new byte[rawbuff.remaining()];
                rawbuff.get(rawarr, 0, rawbuff.remaining());
                image.close();
            }
        }
    };

    private final ImageReader.OnImageAvailableListener mDepthImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            LogUtil.d(TAG, "onImageAvailable depth");
            if (Build.VERSION.SDK_INT >= 19) {
                Image image = reader.acquireNextImage();
                if (image == null) {
                    return;
                }
                // DEPTH16 stores a 16-bit sample per pixel, so a 640x480 frame gives the converter
                // 614400 bytes.
                ByteBuffer rawbuff = image.getPlanes()[0].getBuffer();
                byte[] rawarr = new byte[rawbuff.remaining()];
                rawbuff.get(rawarr, 0, rawbuff.remaining());
                // The bitmap is built on the background thread and only handed to the UI thread,
                // since views may only be touched there.
                final Bitmap argbBmp = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
                argbBmp.copyPixelsFromBuffer(ByteBuffer.wrap(convertBinToArgb(rawarr, 640, 480)));

                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mPreviewImage.setImageBitmap(argbBmp);
                    }
                });
                // Safe to close after posting, because the bitmap holds its own copy of the
                // pixels.
                image.close();
            }
        }
    };

    /**
     * Produces width*height*4 bytes, one 4-byte pixel per 16-bit input sample: three equal gray
     * bytes then 0xFF, matching the R, G, B, A memory order Bitmap.copyPixelsFromBuffer reads for
     * ARGB_8888. Input must hold at least width*height*2 bytes.
     */
    public byte[] convertBinToArgb(byte[] gry16build, int width, int height) {
        byte[] argb = new byte[(width * height * 4)];
        for (int pixel = 0; pixel < width * height; pixel++) {
            // little-endian 16-bit sample, shifted down to an 8-bit gray value
            short high = (short) ((gry16build[(pixel * 2) + 1] & 255) << 8);
            // Example: low byte 0x40 and high byte 0x01 give 0x0140 = 320, shifted to 80. The byte
            // cast keeps only the low 8 bits, so a sample of 1100 shifts to 275 and stores 19.
            byte gray = (byte) ((short) ((gry16build[pixel * 2] & 255) | high) >> 2);
            argb[pixel * 4] = gray;
            argb[(pixel * 4) + 1] = gray;
            argb[(pixel * 4) + 2] = gray;
            // -1 is 0xFF, fully opaque alpha.
            argb[(pixel * 4) + 3] = -1;
        }
        return argb;
    }

    /**
     * Polls every 10 ms until the condition holds or the wall-clock deadline passes, then checks
     * once more so a condition met at the deadline still reports success.
     */
    private boolean waitCondition(Condition condition, int timeoutSecond) {
        long timeout = System.currentTimeMillis() + timeoutSecond * 1000;
        while (!condition.isSatisfied() && System.currentTimeMillis() < timeout) {
            SystemClock.sleep(10);
        }
        return condition.isSatisfied();
    }

    interface Condition {
        boolean isSatisfied();
    }
}
