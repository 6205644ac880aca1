/*
 * Runs a repeating flash capture loop on the default camera for as long as the preview surface
 * exists. The surface callbacks drive the camera's life: surfaceCreated opens the camera and binds
 * it to the surface. surfaceChanged sets preview size, picture size and flash-on parameters, then
 * schedules the first cycle one second later. surfaceDestroyed cancels pending cycles and releases
 * the camera. Each cycle, run from mHandler, restarts the preview, waits half a second and takes a
 * JPEG picture, and the picture callback posts the next cycle 1.5 seconds later; the picture data
 * is not kept, only a running count is shown as a toast.
 */
package com.cymerio.engineermode.verifytest.camera;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import android.widget.Toast;

import com.cymerio.engineermode.R;
import com.cymerio.engineermode.VideoPreview;
import com.cymerio.engineermode.utils.LogUtil;

import java.io.IOException;
import java.util.List;

public class FlashlightTest extends Activity implements SurfaceHolder.Callback {
    private final String TAG = "FlashlightTest";
    /**
     * Null whenever no camera is held; the methods that use it check this first, except
     * startPreview, which is only reached from surfaceChanged after a null check.
     */
    private Camera mCamera;
    /**
     * Display size read once in onCreate; it sets both the preview view's aspect ratio and the
     * target ratio used when picking a preview size.
     */
    private int mPrvW;
    private int mPrvH;
    private VideoPreview mVideoPreview;
    private Camera.Parameters mCameraParam;
    /**
     * Number of capture cycles started by this activity instance; it is never reset, so it keeps
     * counting across surface recreation.
     */
    private int mCount = 0;
    /**
     * Every message, whatever its what, runs one capture cycle. Pending messages are removed in
     * surfaceDestroyed, and the null check still keeps a late message from touching a released
     * camera.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mCamera != null) {
                flashlightTest();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d(TAG, "onCreate");
        Display display = getWindowManager().getDefaultDisplay();
        // Width and height follow the current orientation, so in portrait mPrvW is the smaller
        // side.
        mPrvW = display.getWidth();
        mPrvH = display.getHeight();
        setContentView(R.layout.camera_preview);
        // keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.d(TAG, "onResume");
        mVideoPreview = (VideoPreview) findViewById(R.id.camera_preview);
        mVideoPreview.setAspectRatio(mPrvW, mPrvH);
        SurfaceHolder holder = mVideoPreview.getHolder();
        // Registering the callback here means the camera is opened from surfaceCreated rather than
        // from onResume, so it is only held while the surface exists.
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public void surfaceCreated(SurfaceHolder holder) {
        LogUtil.d(TAG, "surfaceCreated");
        // Camera.open throws RuntimeException when the camera is unavailable; the catch leaves
        // mCamera null, so surfaceChanged skips the preview and no capture cycle is ever
        // scheduled.
        try {
            openCamera();
        } catch (RuntimeException e) {
            closeCamera();
            LogUtil.i(TAG, "surfaceCreated closeCamera ");
        }
        try {
            if (mCamera != null) {
                mCamera.setPreviewDisplay(holder);
            }
        } catch (IOException e) {
            // A failed bind releases the camera, which again keeps the cycle from starting.
            closeCamera();
            LogUtil.i(TAG, "surfaceCreated closeCamera ");
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        LogUtil.d(TAG, "surfaceChanged");
        if (mCamera != null) {
            startPreview();
        }
    }

    private void openCamera() {
        LogUtil.d(TAG, "openCamera");
        if (mCamera == null) {
            // Camera.open with no argument opens the first back-facing camera and returns null
            // when the device has none; that null is only logged here.
            mCamera = Camera.open();
            LogUtil.i(TAG, "Enter openCamera to init the mCamera.");
            if (mCamera == null) {
                LogUtil.i(TAG, "init the mCamera is null.");
            }
        }
    }

    private void closeCamera() {
        LogUtil.d(TAG, "closeCamera");
        if (mCamera != null) {
            // The handler and the surface callbacks test for null, so clearing the field must
            // follow release.
            mCamera.release();
            mCamera = null;
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        LogUtil.d(TAG, "surfaceDestroyed");
        // Dropping queued cycles keeps a scheduled capture from firing after release; a JPEG
        // callback already under way can still post one, which the handler's null check then
        // ignores.
        mHandler.removeCallbacksAndMessages(null);
        stopPreview();
        closeCamera();
        LogUtil.i(TAG, "surfaceDestroyed closeCamera ");
    }

    private void stopPreview() {
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }

    private void startPreview() {
        LogUtil.d(TAG, "startPreview begin");
        // The current parameters are read, edited, and written back in the single setParameters
        // call at the end of this method.
        mCameraParam = mCamera.getParameters();
        // The returned Size is only used to carry the display dimensions; its fields are
        // overwritten at once.
        android.hardware.Camera.Size result = mCameraParam.getPictureSize();
        result.width = mPrvW;
        result.height = mPrvH;

        List<Camera.Size> mSupportPreviewSizes = mCameraParam.getSupportedPreviewSizes();
        // Target ratio is display width over height: a 1080 by 2340 portrait display gives about
        // 0.46, so a 1920 by 1080 size (ratio 1.78) falls outside the 0.05 tolerance.
        Camera.Size optimalSize = getOptimalPreviewSize(mSupportPreviewSizes,
                (double) result.width / result.height);
        // Null only when the camera reports no preview sizes; the camera's current preview size
        // then stays.
        if (optimalSize != null) {
            mCameraParam.setPreviewSize(optimalSize.width, optimalSize.height);
        }

        Camera.Size previewSize = mCameraParam.getPictureSize();
        previewSize.height = 1080;
        previewSize.width = 1920;
        List<Camera.Size> pictureSizes = mCameraParam.getSupportedPictureSizes();
        // Camera.Size equality compares width and height, so indexOf finds 1920 by 1080 by value;
        // if it is not listed the camera's current picture size stays.
        if (isSupported(previewSize, pictureSizes)) {
            LogUtil.d(TAG, "setPictureSize width=" + previewSize.width + " height="
                    + previewSize.height);
            mCameraParam.setPictureSize(previewSize.width, previewSize.height);
        }
        // These two keys are set to 0 as plain string parameters; they have no constants in
        // Camera.Parameters and are sent along with the rest.
        mCameraParam.set("fps-mode", 0);
        mCameraParam.set("cam-mode", 0);
        // Flash on makes the flash fire on each takePicture, which is what every cycle exercises.
        mCameraParam.setFlashMode(Camera.Parameters.FLASH_MODE_ON);

        mCamera.setParameters(mCameraParam);
        // Starts the loop: the first cycle runs one second after the parameters are applied.
        mHandler.sendEmptyMessageDelayed(0, 1000); // takePicture after 1s
    }

    /**
     * Picks the size whose ratio is within 0.05 of targetRatio and whose height is closest to the
     * display's shorter side, else the closest height alone; ties keep the earlier size since only
     * a strictly smaller difference replaces it. Example: shorter side 1080 with 1920x1080 and
     * 1280x720 both in range gives 1920x1080 (difference 0 against 360).
     */
    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, double targetRatio) {
        if (sizes == null) {
            return null;
        }

        final double ASPECT_TOLERANCE = 0.05;
        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        Display display = getWindowManager().getDefaultDisplay();
        int targetHeight = Math.min(display.getHeight(), display.getWidth());
        // A zero or negative size falls back to the display from the window service, using its
        // height alone.
        if (targetHeight <= 0) {
            WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
            display = windowManager.getDefaultDisplay();
            targetHeight = display.getHeight();
        }

        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
                continue;
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }

        // Cannot find the one match the aspect ratio, ignore the requirement.
        if (optimalSize == null) {
            LogUtil.v(TAG, "No preview size match the aspect ratio");
            // The second pass starts with a fresh minDiff; it returns null only for an empty list.
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }
        return optimalSize;
    }

    /**
     * One capture cycle: bumps and shows the count, restarts the preview that takePicture leaves
     * stopped, then shoots with the flash parameters set in startPreview.
     */
    private void flashlightTest() {
        LogUtil.d(TAG, "flashlightTest");

        if (mCamera == null) {
            Toast.makeText(FlashlightTest.this, "Camera not ready",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        mCount++;
        Toast.makeText(FlashlightTest.this, "" + mCount, Toast.LENGTH_SHORT).show();

        mCamera.startPreview();
        try {
            // mHandler is created on the main thread, so this sleep blocks it for half a second
            // while the restarted preview runs before the shot.
            Thread.sleep(500);  // add some delay
        } catch (Exception e) {
            LogUtil.d("FlashlightTestScreen", "the sleep thread is:"
                    + e.getMessage());
        }
        // Only the JPEG callback is given; shutter, raw and postview are skipped, and the next
        // cycle is chained from the JPEG callback.
        mCamera.takePicture(null, null, null, new JpegPictureCallback());
    }

    private class JpegPictureCallback implements Camera.PictureCallback {
        public void onPictureTaken(byte[] jpegData, Camera camera) {
            LogUtil.d(TAG, "JpegPictureCallback");
            // The JPEG bytes are discarded; the next cycle runs 1.5 seconds later, so cycles
            // repeat until surfaceDestroyed removes the pending message.
            mHandler.sendEmptyMessageDelayed(0, 1500);
        }
    };

    private static boolean isSupported(Camera.Size value, List<Camera.Size> supported) {
        // A null list counts as unsupported.
        return supported == null ? false : supported.indexOf(value) >= 0;
    }
}
