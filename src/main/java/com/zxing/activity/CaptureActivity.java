package com.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * QR code scanner, started for a result. It shows the back camera's preview and decodes each
 * preview frame; the first code read is returned as RESULT_OK with the text in the extra
 * "qrCodeInfo". When no code is read within a minute it returns RESULT_CODE_SCAN_TIME_OUT. With
 * the extra "disableKey" the back key does not leave the scanner.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback,
        Camera.PreviewCallback {

    private static final String TAG = "CaptureActivity";

    public static final int RESULT_CODE_SCAN_TIME_OUT = 11;
    private static final long SCAN_TIME_OUT = 60 * 1000;

    private SurfaceView mPreview;
    private Camera mCamera = null;
    private int mPreviewWidth;
    private int mPreviewHeight;
    private boolean mHasSurface = false;
    private boolean mDisableKey = false;
    private final QRCodeReader mReader = new QRCodeReader();
    private final Handler mHandler = new Handler();

    private final Runnable mTimeOut = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "scan time out");
            setResult(RESULT_CODE_SCAN_TIME_OUT);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreview = new SurfaceView(this);
        setContentView(mPreview);
        mPreview.getHolder().addCallback(this);
        mDisableKey = getIntent().getBooleanExtra("disableKey", false);
        mHandler.postDelayed(mTimeOut, SCAN_TIME_OUT);
    }

    @Override
    protected void onPause() {
        super.onPause();
        closeCamera();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mHasSurface) {
            openCamera();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacks(mTimeOut);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mDisableKey && keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHasSurface = true;
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHasSurface = false;
        closeCamera();
    }

    private void openCamera() {
        if (mCamera != null) {
            return;
        }
        try {
            mCamera = Camera.open();
            mCamera.setPreviewDisplay(mPreview.getHolder());
            Camera.Size size = mCamera.getParameters().getPreviewSize();
            mPreviewWidth = size.width;
            mPreviewHeight = size.height;
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "open camera failed: " + e);
            closeCamera();
        }
    }

    private void closeCamera() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Each frame is an NV21 image of the preview size; its luminance plane is searched for a QR
     * code.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (data == null || isFinishing()) {
            return;
        }
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, mPreviewWidth,
                    mPreviewHeight, 0, 0, mPreviewWidth, mPreviewHeight, false);
            Result result = mReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            Log.d(TAG, "decoded: " + result.getText());
            Intent intent = new Intent();
            intent.putExtra("qrCodeInfo", result.getText());
            setResult(RESULT_OK, intent);
            closeCamera();
            finish();
        } catch (ReaderException | IllegalArgumentException e) {
            // no code in this frame
        } finally {
            mReader.reset();
        }
    }
}
