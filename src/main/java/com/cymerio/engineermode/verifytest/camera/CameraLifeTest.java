/*
 * Runs a camera aging test: opens either the default camera or camera 1, depending on the
 * "cameraType" intent extra, and keeps its preview running on a VideoPreview surface with the
 * screen held on. onCreate records the display size and camera type, and onResume registers this
 * activity with the surface holder. The SurfaceHolder callbacks then drive the camera:
 * surfaceCreated opens it and attaches the surface, surfaceChanged configures and starts the
 * preview, and surfaceDestroyed stops and releases it. mCamera is the shared state, and every step
 * checks it for null, so a failed open leaves the later steps doing nothing.
 */
package com.cymerio.engineermode.verifytest.camera;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import android.widget.Toast;

import com.cymerio.engineermode.R;
import com.cymerio.engineermode.VideoPreview;
import com.cymerio.engineermode.utils.LogUtil;

import java.io.IOException;
import java.util.List;

/**
 * 摄像头老化测试
 */
public class CameraLifeTest extends Activity implements SurfaceHolder.Callback {
    private final String TAG = "CameraLifeTest";

    /**
     * Display width and height in pixels from onCreate. They set the preview view's aspect ratio
     * and give the target ratio when a preview size is chosen.
     */
    private int mPrvW;
    private int mPrvH;

    private VideoPreview mVideoPreview;
    private Camera mCamera;
    private Camera.Parameters mCameraParam;
    /**
     * Overwritten in onCreate by the intent extra. Any value other than "main" or "sub" opens no
     * camera.
     */
    public String mCameraType = "main"; //  默认是返回主摄像头
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d(TAG, "onCreate");

        Display display = getWindowManager().getDefaultDisplay();
        mPrvW = display.getWidth();
        mPrvH = display.getHeight();
        setContentView(R.layout.camera_preview);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mCameraType = getIntent().getStringExtra("cameraType");   //  传进来的相机类型
        LogUtil.d(TAG, "mCameraType:"+mCameraType);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.d(TAG, "onResume");

        // The camera is not opened here. That work happens in the SurfaceHolder callbacks
        // registered below, once the surface exists.
        mVideoPreview = (VideoPreview) findViewById(R.id.camera_preview);
        mVideoPreview.setAspectRatio(mPrvW, mPrvH);
        SurfaceHolder holder = mVideoPreview.getHolder();
        holder.addCallback(this);
        // Push-buffer surfaces are what older platform releases require for a camera preview.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        LogUtil.d(TAG, "surfaceChanged");

        // surfaceChanged follows surfaceCreated, so the camera is already open here if opening
        // succeeded. Otherwise startPreview does nothing.
        startPreview();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        LogUtil.d(TAG, "surfaceCreated");
        // Camera.open throws a RuntimeException when the camera cannot be opened. The exception is
        // swallowed and any held camera is released, which leaves mCamera null.
        try {
            openCamera();
        }catch (RuntimeException e){
            closeCamera();
            LogUtil.i(TAG,"surfaceCreated closeCamera ");
        }
        try {
            if (mCamera != null) {                       //  show it on the layout
                mCamera.setPreviewDisplay(holder);
            }
        } catch (IOException exception) {
            closeCamera();
            LogUtil.i(TAG,"surfaceCreated closeCamera ");
        }
    }

    /**
     * Computes the clockwise rotation for setDisplayOrientation from the sensor mounting angle and
     * the display rotation in degrees. Front cameras are mirrored, so the two angles are added and
     * then reversed: sensor 270 with display 90 gives (270+90)%360=0, then (360-0)%360=0. Back
     * cameras subtract instead: sensor 90 with display 0 gives (90-0+360)%360=90.
     */
    public static int getDisplayOrientation(int degrees, int cameraId) {
        // See android.hardware.Camera.setDisplayOrientation for
        // documentation.
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int result;
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    result = (info.orientation + degrees) % 360;
                    result = (360 - result) % 360;
                } else {
                    result = (info.orientation - degrees + 360) % 360;
                }
        return result;
    }

    /**
     * Maps the Surface.ROTATION_* constants to degrees. Any other value yields 0.
     */
    public static int getDisplayRotation(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0: 
                return 0;
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180: 
                return 180;
            case Surface.ROTATION_270:
                return 270;
        }
        return 0;
    }

    /**
     * 根据相机类型打开
     */
    private void openCamera() {
        LogUtil.d(TAG, "openCamera");
        if (mCamera == null) {
            if (mCameraType.equals("main")) {
                mCamera = Camera.open();
                Toast.makeText(this, getString(R.string.main_cameralife_test), Toast.LENGTH_LONG).show();
            } else if (mCameraType.equals("sub")) {
                mCamera = Camera.open(1);
                int camera_id = 1;
                Toast.makeText(this, getString(R.string.sub_cameralife_test), Toast.LENGTH_LONG).show();

                int displayRotation = getDisplayRotation(this);
                int cameraDisplayOrientation = getDisplayOrientation(displayRotation, camera_id);
                mCamera.setDisplayOrientation(cameraDisplayOrientation);
            }
            LogUtil.i(TAG, "Enter openCamera to init the mCamera.");
            // Camera.open() returns null on a device without a back-facing camera. That case is
            // only logged here, and later steps skip it through their null checks.
            if(mCamera == null) {
                LogUtil.i(TAG, "init the mCamera is null.");
            }
        }
    }

    /**
     * 关闭相机
     */
    private void closeCamera() {
        LogUtil.d(TAG, "closeCamera");
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        LogUtil.d(TAG, "surfaceDestroyed");
        // The preview is stopped before the camera is released. Afterwards mCamera is null, so a
        // later surfaceCreated opens a fresh camera.
        stopPreview();
        closeCamera();
        LogUtil.i(TAG,"surfaceDestroyed closeCamera ");
    }

    private void stopPreview() {
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }

    /**
     * Reads the current parameters and picks the supported preview size closest to the display's
     * aspect ratio. It then sets two driver keys, applies the parameters and starts the preview.
     */
    private void startPreview() {
        if (mCamera != null) {
            mCameraParam = mCamera.getParameters();
            Camera.Size size = mCameraParam.getPictureSize();
            // The Size from getPictureSize only carries the display dimensions into the ratio
            // below. For example, 1080 and 2340 give a target of about 0.46.
            size.width = mPrvW;
            size.height = mPrvH;

            // get optimal size for preview
            List<Camera.Size> sizes = mCameraParam.getSupportedPreviewSizes();
            Camera.Size optimalSize = getOptimalPreviewSize(sizes, (double) size.width / size.height);
            if (optimalSize != null) {
                mCameraParam.setPreviewSize(optimalSize.width, optimalSize.height);
                LogUtil.d(TAG, "optimalSize.width : " + optimalSize.width + " optimalSize.height : " + optimalSize.height);
            }
            // These key/value pairs go to the camera driver as given and are applied together with
            // the preview size by setParameters.
            mCameraParam.set("fps-mode", 0);
            mCameraParam.set("cam-mode", 0);
            mCamera.setParameters(mCameraParam);

            mCamera.startPreview();
        }
    }
    /**
     * The first pass keeps only sizes whose width/height ratio lies within 0.05 of targetRatio and
     * picks the one whose height is nearest the shorter display side. If none fit, a second pass
     * drops the ratio test. Example, with target 1.333 and shorter side 1080: 1440x1080 (diff 0)
     * beats 1280x960 (diff 120), and 1920x1080 (ratio 1.778) is skipped. The result is null only
     * for a null or empty list.
     */
    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, double targetRatio) {
        final double ASPECT_TOLERANCE = 0.05;
        if (sizes == null) {
            return null;
        }
        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;
        // get min size
        Display display = getWindowManager().getDefaultDisplay();
        int targetHeight = Math.min(display.getHeight(), display.getWidth());
        // If the display reports a zero or negative size, the height from the window service's
        // display is used instead.
        if (targetHeight <= 0) {
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            targetHeight = windowManager.getDefaultDisplay().getHeight();
        }
        // find preview size which has smallest height difference
        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
                continue;
            // Because the comparison is strict, the first size with a given difference wins a tie.
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }
        // Cannot find preview size that match the aspect ratio, ignore the requirement
        if (optimalSize == null) {
            LogUtil.v(TAG, "No preview size match the aspect ratio");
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
}
