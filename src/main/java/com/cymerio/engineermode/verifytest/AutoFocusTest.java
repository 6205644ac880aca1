/*
 * Runs a back-camera autofocus and capture test. The surface callbacks open the camera and start a
 * preview. A capture can be started by the dialog's OK button, the menu key or a broadcast, or it
 * starts automatically when the activity is launched with one of the two factory-test actions. The
 * capture runs on a worker thread that arms autofocus, waits in takePicture until
 * AutoFocusCallback sets mIsFocused, then takes a picture whose JpegPictureCallback writes the
 * file and clears mIsCapture; afterwards it registers the JPEG with MediaStore and opens the
 * ShowLastPhoto activity. The volatile flags mIsFocused and mIsCapture hand results from the
 * camera callbacks to the worker thread, while mAutoFocusFlag decides whether each focus result
 * ends the wait or re-arms autofocus.
 */
package com.cymerio.engineermode.verifytest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemProperties;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.ImageColumns;
import android.text.format.DateFormat;
import android.view.Display;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import android.widget.Toast;

import com.cymerio.engineermode.R;
import com.cymerio.engineermode.VideoPreview;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.StorageManagerHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public class AutoFocusTest extends Activity implements SurfaceHolder.Callback {
    private final String TAG = "AutoFocusTest";
    private VideoPreview mVideoPreview;
    private int mPrvH;
    private int mPrvW;
    private Camera mCamera;
    private RawCaptureThread mRawCaptureThread;
    private Camera.Parameters mCameraParam;

    /**
     * Wall-clock milliseconds recorded at capture start and by the shutter, raw, JPEG and focus
     * callbacks; the shown code only logs them.
     */
    private long mShutterCallbackTime;
    private long mRawPictureCallbackTime;
    private long mJpegPictureCallbackTime;
    private long mCaptureStartTime;
    private long mFocusCallbackTime;
    /**
     * Path prefix with no extension, set on the capture thread before the shot. It is shared by
     * the raw file name handed to the camera, by storeImage and by the MediaStore row.
     */
    private String mRawCaptureFileName;
    /**
     * Public static; overwritten on each completed capture with the saved JPEG path, and below
     * with the content URI returned by the MediaStore insert.
     */
    public static String filepath = null;
    public static Uri uri = null;

    // flashlight
    private final String FLASHLIGHT_INNEED = "flashlight";
    /**
     * Value of the "flashlight" extra from a factory-test intent. In auto-and-flash mode, "1"
     * turns on torch mode before the shot and sets flash to auto afterwards.
     */
    private String flashlight_inneed;
    private String internalStoragepath = null;
    /**
     * Capture directory under internal storage's DCIM folder; it stays null when no internal
     * storage path is returned.
     */
    private String imageFilePath = null;
    /**
     * Either action marks an automated run (mIsAT), which captures as soon as the surface is
     * ready; only the second one also sets isAutoAndFlash.
     */
    private final String AT_PHOTO = "android.factorytest.AT_PHOTO";
    private final String AT_PHOTO2 ="android.factorytest.AT_PHOTO2";

    /**
     * Enables the fixed at_bbk file name, autofocus mode when supported, and the flashlight
     * handling driven by flashlight_inneed.
     */
    private boolean isAutoAndFlash = false;

    private boolean mIsAT = false;
    /**
     * Set only in onCreate, when external storage is mounted; while it is false, CapturePicture
     * shows the unmounted dialog instead of capturing.
     */
    private boolean mIssdcardExist = false;
    /**
     * Guards against a second capture thread while one runs. CapturePicture sets it, the thread
     * clears it, and onResume resets it.
     */
    private boolean mIsTest = false;

    private final AutoFocusCallback mAutoFocusCallback = new AutoFocusCallback();
    private final ShutterCallback mShutterCallback = new ShutterCallback();
    private final RawPictureCallback mRawPictureCallback = new RawPictureCallback();

    /**
     * Becomes 1 when a focus result should end the wait in takePicture. It is volatile because the
     * camera callback writes it while the capture thread polls it.
     */
    private volatile int mIsFocused = 0;
    /**
     * False from the moment autofocus is armed until the capture finishes; during that time the
     * back key event is also consumed.
     */
    private boolean mCanBack = true;
    /**
     * 1 while takePicture waits for the JPEG callback, which resets it to 0.
     */
    private volatile int mIsCapture = 0;

    /**
     * When 1, each focus callback re-arms autofocus; when 0, the next callback releases the
     * capture. Being static, it keeps its value across instances of this activity within the
     * process.
     */
    public static int mAutoFocusFlag = 0;
    /**
     * Number of re-armed autofocus rounds; a toast shows it every 20 rounds, i.e. at 20, 40, 60
     * and so on.
     */
    public int mCount = 0;

    private BroadcastReceiver mReceiver = null;
    /**
     * Built once on first start and reused on each later onStart.
     */
    private AlertDialog mAskAutoFocusDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The display size in pixels sets the aspect ratio for picture and preview size selection;
        // for example, 1080×1920 gives 0.5625.
        Display display = getWindowManager().getDefaultDisplay();
        mPrvW = display.getWidth();
        mPrvH = display.getHeight();
        setContentView(R.layout.camera_preview);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // This function is used to judge which strorage is selected
        internalStoragepath = StorageManagerHandler.getInternalStorageDirectory(this);
        if (internalStoragepath != null) {
            imageFilePath = internalStoragepath + "/DCIM/CameraFactoryMode/";
        }
        Intent intent = getIntent();
        LogUtil.d(TAG, "getAction:" + intent.getAction());
        LogUtil.d(TAG, "imageFilePath:" + imageFilePath);
        // Either factory-test action makes surfaceChanged start a capture without waiting for any
        // user input.
        if (intent.getAction() != null
                && (intent.getAction().equals(AT_PHOTO) || intent.getAction().equals(AT_PHOTO2))) {
            LogUtil.d(TAG, "getAction:" + intent.getAction());
            if (intent.getAction().equals(AT_PHOTO2)) {
                isAutoAndFlash = true;
            }
            LogUtil.d(TAG, "getAction:" + intent.getAction());
            flashlight_inneed = intent.getExtras().getString("flashlight");
            LogUtil.d(TAG, "flashlight_inneed:" + flashlight_inneed);
            mIsAT = true;
        }

        // Creates the capture directory when it is missing and records that storage is available;
        // without mounted storage, no capture can start.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File mp = new File(imageFilePath);
            if (!mp.isDirectory()) {
                LogUtil.d(TAG, "imageFilePath:" + imageFilePath);
                mp.mkdirs();
            }
            mIssdcardExist = true;
        }
        // checkCameraDeviceConnect looks only for a back-facing camera, which matches
        // Camera.open() in openCamera, since that opens the first back-facing camera.
        if (!checkCameraDeviceConnect()) {
            Toast.makeText(this, "Camera Error", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.d(TAG, "onResume");
        // The camera lifecycle follows the surface: surfaceCreated opens the camera,
        // surfaceChanged starts the preview and surfaceDestroyed releases it.
        mVideoPreview = (VideoPreview) findViewById(R.id.camera_preview);
        mVideoPreview.setAspectRatio(mPrvW, mPrvH);
        SurfaceHolder holder = mVideoPreview.getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // Clears the capture guard so a new capture can start after returning to this activity.
        mIsTest = false;

        // A system property is held at "true" while the activity is in the foreground and set back
        // to "false" in onPause, alongside the broadcast receiver registered next.
        SystemProperties.set("persist.vivo.menu.skip", "true");
        registerRecentKey();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The dialog is dismissed on pause and shown again by onStart.
        dismissAutoFocusDialog();

        SystemProperties.set("persist.vivo.menu.skip", "false");

        unregisterRecentKey();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        LogUtil.i(TAG, "surfaceChanged width is : " + width);
        LogUtil.i(TAG, "surfaceChanged height is : " + height);
        // Any failure while starting the preview or the capture releases the camera and ends the
        // test.
        try {
            startPreview();
            // Automated runs capture as soon as the preview is running; the mIsTest check in
            // CapturePicture stops a repeated surfaceChanged from starting a second capture while
            // one runs.
            if (mIsAT)
                CapturePicture();
        } catch (Exception e) {
            closeCamera();
            e.printStackTrace();
            finish();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        LogUtil.d(TAG, "surfaceCreated");
        // Camera.open() throws a RuntimeException when the camera is unavailable; mCamera then
        // stays null and startPreview returns early.
        try {
            openCamera();
        } catch (RuntimeException ex) {
            closeCamera();
            LogUtil.i(TAG, "surfaceCreated closeCamera ");
        }
        try {
            // The preview display must be set before surfaceChanged calls startPreview, or frames
            // do not reach this surface.
            if (null != mCamera) {
                mCamera.setPreviewDisplay(holder);
            }
        } catch (IOException exception) {
            closeCamera();
            LogUtil.i(TAG, "surfaceCreated closeCamera ");
        }
    }

    /**
     * Opens only when no camera is held, so a repeated surfaceCreated reuses the existing
     * instance.
     */
    private void openCamera() {
        LogUtil.d(TAG, "openCamera");
        if (mCamera == null) {
            mCamera = Camera.open();
            LogUtil.i(TAG, "Enter openCamera to init the mCamera.");
            if (mCamera == null) {
                LogUtil.i(TAG, "init the mCamera is null.");
            }
        }
    }

    /**
     * Setting mCamera to null after release is what the wait loop in takePicture watches for to
     * stop waiting.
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
        // Releasing the camera here also ends a pending wait for focus in takePicture.
        stopPreview();
        closeCamera();
        LogUtil.i(TAG, "surfaceDestroyed closeCamera ");
    }

    private void stopPreview() {
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }

    /**
     * Picks the preview and picture sizes closest to the display's aspect ratio and height,
     * applies two extra parameter keys and starts the preview; it does nothing when the camera
     * failed to open.
     */
    private void startPreview() {
        if (mCamera == null) {
            return;
        }
        // Cached parameters; the capture thread later edits and reapplies this same object.
        mCameraParam = mCamera.getParameters();

        // The target ratio is the display width over height written into this Size; for example,
        // 720×1280 gives 0.5625.
        android.hardware.Camera.Size pictureSize = mCameraParam.getPictureSize();
        pictureSize.width = mPrvW;
        pictureSize.height = mPrvH;

        List<Size> sizes = mCameraParam.getSupportedPreviewSizes();
        Size optimalPreviewSize = getOptimalPreviewSize(sizes,
                (double) pictureSize.width / pictureSize.height);
        if (null != optimalPreviewSize) {
            mCameraParam.setPreviewSize(optimalPreviewSize.width, optimalPreviewSize.height);
        }
        // Picture size goes through the same selection over the supported picture sizes, so the
        // saved image matches the display's shape when such a size exists.
        optimalPreviewSize = getOptimalPreviewSize(mCameraParam.getSupportedPictureSizes(),
                (double) pictureSize.width / pictureSize.height);
        if (null != optimalPreviewSize) {
            mCameraParam.setPictureSize(optimalPreviewSize.width, optimalPreviewSize.height);
        }

        // Raw string keys passed unchanged to the camera driver.
        mCameraParam.set("fps-mode", 0);
        mCameraParam.set("cam-mode", 0);

        if (mCamera != null) {
            mCamera.setParameters(mCameraParam);
            mCamera.startPreview();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always finishes the activity; while a capture is in progress (mCanBack false), the
        // event is also consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            if (!mCanBack) {
                LogUtil.v(TAG, "Key Event back key is clicked!");
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_FOCUS) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            CapturePicture();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            mAutoFocusFlag = 1;
            LogUtil.d(TAG, "Key Event KEYCODE_VOLUME_UP key is clicked!");
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Each storage problem shows its own dialog and returns, so only a capture with mounted,
     * writable external storage reaches the thread start.
     */
    private void CapturePicture() {
        LogUtil.d(TAG, "CapturePicture");
        dismissAutoFocusDialog();

        if (!mIssdcardExist) {
            AlertDialog.Builder builder = new AlertDialog.Builder(AutoFocusTest.this);
            builder.setTitle(R.string.sdcard_umounted);
            builder.setMessage(R.string.sdcard_insert);
            builder.setPositiveButton(android.R.string.ok, null);
            builder.create().show();
            return;
        }
        LogUtil.d(TAG, "CapturePicture Environment.getExternalStorageState :"
                + Environment.getExternalStorageState());
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_SHARED)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(AutoFocusTest.this);
            builder.setTitle(R.string.sdcard_busy);
            builder.setMessage(R.string.sdcard_busy_hint);
            builder.setPositiveButton(android.R.string.ok, null);
            builder.create().show();
            return;
        }
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(AutoFocusTest.this);
            builder.setTitle(R.string.sdcard_readonly);
            builder.setMessage(R.string.sdcard_readonly_hint);
            builder.setPositiveButton(android.R.string.ok, null);
            builder.create().show();
            return;
        }
        // The check and set happen under one lock, so triggers that arrive together (dialog, key,
        // broadcast, surfaceChanged) start only one capture thread.
        synchronized (this) {
            if (!mIsTest) {
                mIsTest = true;
                RawCapture();
            }
        }
    }

    /**
     * Camera callbacks arrive on the thread that opened the camera, here the main thread via
     * surfaceCreated, so the blocking waits in takePicture must run on a separate thread.
     */
    private void RawCapture() {
        LogUtil.i(TAG, "Enter RawCapture function.");
        mRawCaptureThread = new RawCaptureThread();
        mRawCaptureThread.start();
    }

    class RawCaptureThread extends Thread {
        @Override
        public void run() {
            LogUtil.i(TAG, "RawCaptureThread");
            mCanBack = true;
            mIsTest = true;

            // Also covers a capture requested before surfaceChanged has loaded mCameraParam.
            if (mCamera == null || mCameraParam == null) {
                mCanBack = true;
                mIsTest = false;
                return;
            }
            // Driver-specific keys; rawfname receives the capture prefix plus ".raw".
            mCameraParam.set("rawsave-mode", "on");
            final long dateTaken = System.currentTimeMillis();
            // The name comes from createName. In auto-and-flash mode a fixed at_bbk name is used
            // instead, and any earlier at_bbk.jpg is deleted so each run replaces it.
            mRawCaptureFileName = imageFilePath + createName(dateTaken);
            if (isAutoAndFlash) {
                mRawCaptureFileName = imageFilePath + "at_bbk";
                File mp = new File(imageFilePath);
                File mpath = new File(mp, "at_bbk.jpg");
                if (mpath.exists())
                    mpath.delete();
            }
            mCameraParam.set("rawfname", mRawCaptureFileName + ".raw");
            LogUtil.v(TAG, "mRawCaptureFileName = " + mRawCaptureFileName + ".raw");

            if (isAutoAndFlash) {
                List<String> focusmodes = mCameraParam.getSupportedFocusModes();
                LogUtil.d(TAG, "RawCaptureThread" + focusmodes);
                if (focusmodes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    mCameraParam.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    LogUtil.d(TAG, "RawCaptureThread Autofocus mode is supported ");
                }
                List<String> flashmodes = mCameraParam.getSupportedFlashModes();
                LogUtil.d(TAG, "RawCaptureThread" + flashmodes);
                if (flashmodes != null) {
                    LogUtil.d(TAG, "RawCaptureThread flashmod mode is supported ");
                }
            }
            // The parameters, including the focus mode, are applied before autofocus is armed.
            mCamera.setParameters(mCameraParam);
            // Reset before arming, so a focus result left over from an earlier run cannot release
            // this wait.
            mIsFocused = 0;
            LogUtil.d(TAG, "mIsFocused = " + mIsFocused + "mAutoFocusFlag = " + mAutoFocusFlag);
            // Kept so the check after takePicture can tell whether the camera was released or
            // replaced in the meantime.
            final Camera camera = mCamera;
            mCamera.autoFocus(mAutoFocusCallback);
            mCanBack = false;

            takePicture();
            // takePicture returned early because the camera went away; no JPEG was stored, so the
            // MediaStore and viewer steps are skipped.
            if (mCamera != camera) {
                mCanBack = true;
                return;
            }
            // flashlight test
            if (isAutoAndFlash && flashlight_inneed.equals("1")) {
                List<String> flashmodes = mCameraParam.getSupportedFlashModes();
                LogUtil.d(TAG, "RawCaptureThread" + flashmodes);
                if (flashmodes != null) {
                    LogUtil.v(TAG, "---setflashlight off ");
                    mCameraParam.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                    try {
                        mCamera.setParameters(mCameraParam);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Seven columns are put below. The title comes from createName(dateTaken) even in
            // auto-and-flash mode, while DATA points at the actual file, such as the at_bbk.jpg
            // path.
            ContentValues values = new ContentValues(7);
            String title = createName(dateTaken);
            String filename = title + ".jpg";

            filepath = mRawCaptureFileName + ".jpg";
            File file = new File(filepath);
            // Read only after takePicture returns, when JpegPictureCallback has already run;
            // length() gives 0 if the file was never written or was deleted.
            long filesize = file.length();

            values.put(ImageColumns.TITLE, title);
            values.put(ImageColumns.DISPLAY_NAME, filename);
            values.put(ImageColumns.DATE_TAKEN, dateTaken);
            values.put(ImageColumns.MIME_TYPE, "image/jpeg");
            values.put(ImageColumns.ORIENTATION, 0);
            values.put(ImageColumns.DATA, filepath);
            values.put(ImageColumns.SIZE, filesize);

            // The result goes into the static uri. The viewer is started with request code 1, and
            // onActivityResult decides whether this activity finishes.
            uri = getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, values);
            Intent intent = new Intent();
            intent.setClassName("com.cymerio.engineermode",
                    "com.cymerio.engineermode.verifytest.ShowLastPhoto");
            startActivityForResult(intent, 1);

            mCanBack = true; // 当camera可以objectpicture时，可以执行按键事件
            mIsTest = false;

            // Keeps the thread alive for 2000 ms after the viewer starts; mIsTest is already
            // cleared, so another capture can begin during this time.
            Sleep(2 * 1000);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.d(TAG, "onActivityResult");
        if (ShowLastPhoto.backEngineerMode) {
            finish();
            ShowLastPhoto.backEngineerMode = false;
        } else if (mIsAT) {
            finish();
        }
    }

    /**
     * The argument is in milliseconds and goes straight to Thread.sleep; an interruption is logged
     * and cuts the wait short.
     */
    private void Sleep(long second) {
        try {
            Thread.sleep(second);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * The resulting names contain spaces and dots; for example, a capture at 14:05:09 gets a name
     * ending in "14.05.09".
     */
    private static String createName(long dateTaken) {
        return DateFormat.format("yyyy-MM-dd kk.mm.ss", dateTaken).toString();
    }

    /**
     * Returns only after the JPEG callback clears mIsCapture, or returns early if the camera is
     * released or replaced while waiting for focus.
     */
    private void takePicture() {
        // Blocks the capture thread until AutoFocusCallback sets mIsFocused to 1, which happens
        // only on a callback that finds mAutoFocusFlag at 0, or until the camera is released.
        // While the flag is 1, each callback
        // re-arms autofocus instead. So after the OK button or volume-up, the picture is taken
        // only once the 300000-round loop ends: at least 300000 × 100 ms = 30000 s of focusing.
        Camera camera = mCamera;
        while (mIsFocused == 0 && camera != null && mCamera == camera) {
            Sleep(100);
        }
        if (camera == null || mCamera != camera) {
            return;
        }
        // Set before takePicture is called, so the JPEG callback's reset to 0 cannot happen before
        // the loop below starts waiting.
        mIsCapture = 1;
        mCaptureStartTime = System.currentTimeMillis();
        LogUtil.v(TAG, "mCaptureStartTime = " + mCaptureStartTime);

        // flashlight test
        if (isAutoAndFlash && flashlight_inneed.equals("1")) {
            List<String> flashmodes = mCameraParam.getSupportedFlashModes();
            LogUtil.d(TAG, "RawCaptureThread" + flashmodes);
            if (flashmodes != null) {
                LogUtil.v(TAG, "---setflashlight on ");
                mCameraParam.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                try {
                    mCamera.setParameters(mCameraParam);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
        // A new JpegPictureCallback is created for each shot; the shutter and raw callbacks only
        // record times.
        mCamera.takePicture(mShutterCallback, mRawPictureCallback, new JpegPictureCallback());
        // Waits until JpegPictureCallback has stored the file, so the caller can read its length.
        while (mIsCapture == 1) {
            Sleep(100);
        }
    }

    private final class ShutterCallback implements android.hardware.Camera.ShutterCallback {
        @Override
        public void onShutter() {
            mShutterCallbackTime = System.currentTimeMillis();
            LogUtil.v(TAG, "mShutterCallbackTime = " + mShutterCallbackTime);
        }
    }

    private final class RawPictureCallback implements Camera.PictureCallback {
        @Override
        public void onPictureTaken(byte[] rawData, Camera camera) {
            mRawPictureCallbackTime = System.currentTimeMillis();
            LogUtil.v(TAG, "mRawPictureCallbackTime = " + mRawPictureCallbackTime);
        }
    }

    private final class JpegPictureCallback implements Camera.PictureCallback {
        @Override
        public void onPictureTaken(byte[] jpegData, Camera camera) {
            mJpegPictureCallbackTime = System.currentTimeMillis();
            LogUtil.v(TAG, "mJpegPictureCallbackTime = " + mJpegPictureCallbackTime);
            // mIsCapture is cleared even when no JPEG data arrives, so takePicture still returns;
            // in that case no file is written.
            if (jpegData != null) {
                storeImage(jpegData);
            }
            mIsCapture = 0;
        }
    }

    /**
     * Writes to the prefix the capture thread computed. On any write error the file is deleted, so
     * the MediaStore row then records size 0.
     */
    private void storeImage(byte[] jpegData) {
        String filepath = mRawCaptureFileName + ".jpg";
        File file = new File(filepath);
        try {
            OutputStream bos = new FileOutputStream(file);
            bos.write(jpegData);
            bos.close();
            long storeImageTime = System.currentTimeMillis();
            LogUtil.v(TAG, "storeImageTime = " + storeImageTime);

        } catch (Exception exception) {
            file.delete();
        }
    }

    /**
     * Works in two passes. The first keeps sizes within 0.05 of targetRatio and picks the one
     * whose height is nearest the shorter display side; if none qualify, the second picks the
     * nearest height among all sizes. For example, with ratio 1.78 and targetHeight 1080,
     * 1920×1080 (difference 0) beats 1280×720 (difference 360).
     */
    private Size getOptimalPreviewSize(List<Size> sizeList, double targetRatio) {
        if (sizeList == null)
            return null;

        final double aspectTolerance = 0.05;
        Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;
        Display display = getWindowManager().getDefaultDisplay();
        // Uses the shorter display side, so the choice does not depend on orientation.
        int targetHeight = Math.min(display.getHeight(), display.getWidth());

        // Fallback for when the display reports a non-positive size.
        if (targetHeight <= 0) {
            WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
            display = wm.getDefaultDisplay();
            targetHeight = display.getHeight();
        }
        // Try to find an size match aspect ratio and size
        for (Size size : sizeList) {
            double ratio = (double) size.width / size.height;
            // The strict ">" still accepts a ratio exactly 0.05 away from the target.
            if (Math.abs(ratio - targetRatio) > aspectTolerance)
                continue;
            // The strict "<" keeps the first size in list order among sizes that are equally
            // close.
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }
        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null) {
            LogUtil.v(TAG, "No preview size match the aspect ratio");
            minDiff = Double.MAX_VALUE;
            for (Size size : sizeList) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }
        return optimalSize;
    }

    /**
     * Registered in onResume and unregistered in onPause; the null check prevents a second
     * registration. Each matching broadcast calls CapturePicture on the main thread.
     */
    private void registerRecentKey() {
        if (mReceiver == null) {
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    LogUtil.d(TAG, "Action: " + intent.getAction());
                    CapturePicture();
                }
            };
            registerReceiver(mReceiver, new IntentFilter("vivo.intent.action.RECENT_KEY_TEST"));
        }
    }

    /**
     * Nulled after unregistering so that the next onResume registers again.
     */
    private void unregisterRecentKey() {
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    @SuppressWarnings("deprecation")
	private boolean checkCameraDeviceConnect() {
        android.hardware.Camera.CameraInfo cameraInfo = new android.hardware.Camera.CameraInfo();
        int mCameraNumber = android.hardware.Camera.getNumberOfCameras();
        LogUtil.v(TAG, "mCameraNumber:" + mCameraNumber);
        for (int i = 0; i < mCameraNumber; i++) {
            android.hardware.Camera.getCameraInfo(i, cameraInfo);
            LogUtil.v(TAG, "facing:" + cameraInfo.facing);
            if (cameraInfo.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onStart() {
        // The start dialog is shown on every start, before the superclass call.
        askToAutoFocusTest();
        super.onStart();
    }

    private void askToAutoFocusTest() {
        if (mAskAutoFocusDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(AutoFocusTest.this);
            builder.setTitle(R.string.auto_focus_test);
            builder.setMessage(R.string.click_to_start_auto_focus_test);
            // OK selects repeated-focus mode before capturing, so a capture started here runs the
            // repeated autofocus loop rather than a single focus.
            builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mAutoFocusFlag = 1;
                            AutoFocusTest.this.CapturePicture();
                        }
                    });

            mAskAutoFocusDialog = builder.create();
        }
        mAskAutoFocusDialog.show();
    }

    /**
     * The checks let this run before the dialog exists or while it is hidden.
     */
    private void dismissAutoFocusDialog() {
        if (mAskAutoFocusDialog != null && mAskAutoFocusDialog.isShowing()) {
            mAskAutoFocusDialog.dismiss();
        }
    }

    /**
     * Each focus result either releases the capture (flag 0) or waits 100 ms and re-arms autofocus
     * (flag 1). The focused argument is not read, so a failed focus releases the wait too.
     */
    private final class AutoFocusCallback implements Camera.AutoFocusCallback {
        @Override
        public void onAutoFocus(boolean focused, Camera camera) {
            mFocusCallbackTime = System.currentTimeMillis();
            if (mAutoFocusFlag == 0) {
                mIsFocused = 1;
            }
            if (mAutoFocusFlag == 1) {
                mIsFocused = 0;
                // Sleeps on the thread that delivers this callback, which is the main thread here,
                // before re-arming.
                Sleep(100);
                mCamera.autoFocus(AutoFocusTest.this.mAutoFocusCallback);
                mCount++;
                if (mCount % 20 == 0) {
                    Toast.makeText(AutoFocusTest.this, "" + mCount, Toast.LENGTH_SHORT).show();
                }
                LogUtil.d(TAG, "" + mCount);
                // After the 300000th round the flag returns to 0, so the next callback sets
                // mIsFocused and the capture proceeds; the static flag then stays 0 until it is
                // set again.
                if (mCount == 300000) {
                    mAutoFocusFlag = 0;
                }
            }
            LogUtil.i(TAG, "mFocusCallbackTime is " + mFocusCallbackTime);
        }
    }
}
