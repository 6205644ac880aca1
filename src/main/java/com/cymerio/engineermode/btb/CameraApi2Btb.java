/*
 * Checks each camera over the camera2 API, one camera at a time, and counts failures for each
 * camera. The camera list comes from a feature XML; if that yields fewer than two entries, it
 * comes from the IDs that CameraManager reports. Control runs from startTest to CameraRunnale on a
 * worker thread, then openCamera, mStateCallback.onOpened, startPreview and finally the
 * ImageReader listener, with every callback delivered on mHandler. A 3-second
 * mCameraPreviewTimeout is armed before opening and again before capturing, and unless a non-empty
 * frame cancels it first, it calls sendErrorMessage. The selected camera is the shared static
 * BtbDetectActivity.mCameraIdIndex, and the CAMERA_PROP_VIBHALL property is held at 1 while an
 * open is pending.
 */
package com.cymerio.engineermode.btb;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemProperties;
import android.util.Size;
import android.view.Surface;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.camera.CameraUtil;
import com.cymerio.engineermode.utils.FeatureParser;
import com.cymerio.engineermode.utils.FileUtil;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.SystemUtil;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class CameraApi2Btb extends CameraBtb {
    private static final String TAG = "CameraApi2Btb";

    /**
     * Set in onOpened and cleared to null by onDisconnected, onError and releaseCamera, so null
     * means no camera is currently open.
     */
    protected CameraDevice mCameraDevice;
    private CaptureRequest.Builder mCaptureRequestBuilder = null;
    private CameraCaptureSession mCameraCaptureSession = null;
    private CameraManager mCameraManager;
    /**
     * Created fresh in each startPreview and closed in releaseCamera; it is the only capture
     * target.
     */
    ImageReader mImageReader = null;

    /**
     * Set to 1 just before openCamera and back to 0 once the open resolves or the test exits with
     * no open pending.
     */
    private final String CAMERA_PROP_VIBHALL = "sys.camera.vibhall";
    /**
     * True from just before openCamera until a StateCallback fires; exitTest uses it to decide who
     * restores CAMERA_PROP_VIBHALL.
     */
    private boolean mIsPrepareOpen = false;

    /**
     * Custom characteristic whose bytes, turned into a String and trimmed, give the camera type
     * matched against the XML entries.
     */
    public static final CameraCharacteristics.Key<byte[]> VIVO_CAMERA_TYPE = new CameraCharacteristics.Key<byte[]>("com.vivo.chi.override.CameraType", byte[].class);
    /**
     * Custom request key, set to 10001 on the preview request only when AppFeature.getSolution()
     * equals the matching solution string.
     */
    public static final CaptureRequest.Key<Integer> VIVO_CURRENT_UI_MODULE = new CaptureRequest.Key<Integer>("vivo.current_ui_module", Integer.class);

    public CameraApi2Btb(Context context, Handler handler) {
        super(context, handler);
        mCameraManager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
    }

    /**
     * Counts list items with the requested facing; items with any other facing value are ignored.
     */
    @Override
    protected int getCameraNumber(boolean back) {
        int Count = 0;
        if (mCameraList == null || mCameraList.size() == 0) {
            return 0;
        }
        for (CameraItem iCameraItem : mCameraList) {
            int facing = iCameraItem.Facing;
            if (!back && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                Count++;
            } else if (back && facing == CameraCharacteristics.LENS_FACING_BACK) {
                Count++;
            }
        }
        return Count;
    }

    /**
     * Returns the index-th item among those with the requested facing. For example, with [back,
     * front, back], back=true and index=1, Count becomes 0 at the first item, stays 0 at the front
     * item and reaches 1 at the third, which is returned; an out-of-range index gives null.
     */
    @Override
    protected CameraItem getCameraItem(boolean back, int index) {
        int Count = -1;
        if (mCameraList == null || mCameraList.size() == 0) {
            return null;
        }
        for (CameraItem iCameraItem : mCameraList) {
            int facing = iCameraItem.Facing;
            if (!back && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                Count++;
            } else if (back && facing == CameraCharacteristics.LENS_FACING_BACK) {
                Count++;
            }
            if (Count == index) {
                return iCameraItem;
            }
        }

        return null;
    }

    /**
     * Uses the same facing-filtered walk as getCameraItem but returns that item's ErrorTimes, or 0
     * when the index is not reached.
     */
    @Override
    protected int getErrorTime(boolean back, int index) {
        int Count = -1;
        if (mCameraList == null || mCameraList.size() == 0) {
            return 0;
        }
        for (CameraItem iCameraItem : mCameraList) {
            int facing = iCameraItem.Facing;
            if (!back && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                Count++;
            } else if (back && facing == CameraCharacteristics.LENS_FACING_BACK) {
                Count++;
            }
            if (Count == index) {
                return iCameraItem.ErrorTimes;
            }
        }
        return 0;
    }

    /**
     * Tries the XML-driven list first and keeps it when it has more than one entry. Otherwise it
     * rebuilds the list directly from CameraManager, taking up to 5 cameras that report a facing.
     */
    @Override
    protected boolean checkCameraDeviceConnect() {
        super.checkCameraDeviceConnect();
        boolean ret = false;

        try {
            loadeCameraFeatures();
            if (mCameraList != null && mCameraList.size() > 1) {
                LogUtil.d(TAG, "already check");
                return true;
            }
            int cameraIdIndex = 0;
            int maxCameraNum = 5;

            int cameraNum = mCameraManager .getCameraIdList().length;
            LogUtil.d(TAG, "getCameraIdList:" + cameraNum);
            if (mCameraList == null) {
                LogUtil.d(TAG, "mCameraList is null");
                return false;
            }
            // Any XML-built entries (at most one at this point) are discarded, so the rebuilt list
            // is purely device-reported.
            mCameraList.clear();
            for (String id : mCameraManager.getCameraIdList()) {
                CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(id);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                String ccmtype = new String(characteristics.get(VIVO_CAMERA_TYPE)).trim();
                LogUtil.d(TAG, "cameraId:" + id + ", facing:" + facing + ", cameraType:" + ccmtype);
                // A camera with no facing value is skipped and does not use up an index, so
                // indexes stay contiguous from 0.
                if (facing != null) {
                    CameraItem iCameraItem = new CameraItem(id, cameraIdIndex, facing, ccmtype);
                    mCameraList.add(iCameraItem);
                    cameraIdIndex++;
                }
                if (cameraIdIndex >= maxCameraNum) {
                    break;
                }
            }
        } catch (Exception e) {
            ret = false;
            LogUtil.d(TAG, "checkCameraDeviceConnect Exception", e);
        }
        // The result depends only on the list being non-empty, so entries added before an
        // exception still count as connected.
        if (mCameraList.size() > 0) {
            ret = true;
        }
        return ret;
    }

    /**
     * Builds mCameraList from the camera_type entry of /etc/em_features.xml: back types first,
     * then front types, each given the next sequential index. Per-device rules drop or rename some
     * back types before each one is resolved to a camera ID. It returns false only when the XML
     * value or its back list is missing; an exception during building is logged and true is still
     * returned.
     */
    protected boolean loadeCameraFeatures() {
        boolean success = true;
        try {
            String values = FeatureParser.getValueFromXml("/etc/em_features.xml", "camera_type");
            if (values == null) {
                LogUtil.d(TAG, "read camera_type parameters failed");
                return false;
            }

            String[] backList = FeatureParser.getTagValue(values, "back");
            String[] frontList = FeatureParser.getTagValue(values, "front");
            if (backList == null || backList.length < 1) {
                LogUtil.d(TAG, "camera_type parameters error");
                return false;
            }
            // The list is cleared only after the XML has been validated, so the early false
            // returns leave the previous contents in place.
            mCameraList.clear();
            String[] cameraIdList = mCameraManager.getCameraIdList();
            // This loop only logs every reported camera; it does not add anything to the list.
            for (String id : cameraIdList) {
                CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(id);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                byte[] rawType = characteristics.get(VIVO_CAMERA_TYPE);
                String ccmtype = rawType == null ? "" : new String(rawType).trim();
                LogUtil.d(TAG, "getCameraIdList cameraId:" + id + ", facing:" + facing + ", cameraType:" + ccmtype);
            }
            int index = 0;
            String id;

            String board_ver = SystemProperties.get("ro.vendor.vivo.board_version", "unknown");
            // The rules run in order, so a rename feeds the later checks. For example, a Tele
            // entry renamed to Periscope can then be dropped by the next Periscope skip, or turned
            // into Tele5x when AppFeature.isAboveEqualPD(2005) holds.
            for (String cameraType : backList) {
                if ("Periscope".equals(cameraType) && AppFeature.getHardwareVersion().startsWith("PD1938")
                        && (board_ver.startsWith("G") || board_ver.startsWith("E") || board_ver.startsWith("J"))) {
                    continue;
                }
                // startsWith("0", 2) tests the third character of the board version string.
                if ("Wide".equals(cameraType) && AppFeature.getHardwareVersion().startsWith("PD1987")
                        && board_ver.startsWith("0", 2)) {
                    continue;
                }
                // PD2024 board version 0 tests its Tele camera as Periscope
                if ("Tele".equals(cameraType) && AppFeature.isHardwareBoardVersion("PD2024", 0, "0")) {
                    cameraType = "Periscope";
                }
                // PD2047 board version 0 has no Periscope camera
                if ("Periscope".equals(cameraType) && AppFeature.isHardwareBoardVersion("PD2047", 0, "0")) {
                    continue;
                }
                // PD2038: skip Macro/Wide when the camera is not supported
                if (AppFeature.getProductModel().contains("PD2038")
                        && (cameraType.equals("Macro") || cameraType.equals("Wide"))
                        && !CameraUtil.isSupportCamera(false, cameraType)) {
                    continue;
                }
                // PD2060 with 32 GB storage has no Macro camera
                if (AppFeature.getProductModel().contains("PD2060")
                        && cameraType.equals("Macro")
                        && FileUtil.getRomTotalSize(Environment.getExternalStorageDirectory().getPath()) == 32) {
                    continue;
                }
                if ("Wide".equals(cameraType) && AppFeature.isHardwareBoardVersion("PD2044", 2, "0")) {
                    cameraType = "RTBOnly";
                }
                if ("Wide".equals(cameraType) && AppFeature.isHardwareBoardVersion("PD2050", 0, "AC")) {
                    cameraType = "RTBOnly";
                }
                if ("Wide".equals(cameraType) && AppFeature.isHardwareBoardVersion("PD2050", 0, "AD")) {
                    cameraType = "RTBOnly";
                }
                if ("Wide".equals(cameraType) && AppFeature.isHardwareBoardVersion("PD2050", 0, "BA")) {
                    cameraType = "RTBOnly";
                }
                if ("Wide".equals(cameraType) && AppFeature.isHardwareBoardVersion("PD2050", 0, "BB")) {
                    cameraType = "RTBOnly";
                }
                if ("Wide".equals(cameraType) && AppFeature.isHardwareBoardVersion("PD2050", 0, "BC")) {
                    cameraType = "RTBOnly";
                }
                if (AppFeature.isAboveEqualPD(2005) && "Periscope".equals(cameraType)) {
                    cameraType = "Tele5x";
                }
                // TD2004: skip the Periscope camera
                if ("Periscope".equals(cameraType) && AppFeature.getProductModel().equals("TD2004")) {
                    LogUtil.d(TAG, "TD2004, return Periscope...");
                    continue;
                }
                // The ID may be null when no camera matches. The item is still added so that
                // indexes follow XML order, and startTest later counts it as an error.
                id = findCameraId(cameraIdList, cameraType, CameraCharacteristics.LENS_FACING_BACK);
                CameraItem iCameraItem = new CameraItem(id, index, CameraCharacteristics.LENS_FACING_BACK,
                        cameraType);
                mCameraList.add(iCameraItem);
                index++;
            }

            // The front list is optional, and its indexes continue after the back ones; for
            // example, 3 back and 2 front entries give front indexes 3 and 4.
            if (frontList != null) {
                for (String cameraType : frontList) {
                    id = findCameraId(cameraIdList, cameraType, CameraCharacteristics.LENS_FACING_FRONT);
                    CameraItem iCameraItem = new CameraItem(id, index, CameraCharacteristics.LENS_FACING_FRONT,
                            cameraType);
                    mCameraList.add(iCameraItem);
                    index++;
                }
            }

            for (CameraItem iCameraItem : mCameraList) {
                LogUtil.d(TAG, "mCameraList:" + iCameraItem.toString());
            }
        } catch (Exception e) {
            LogUtil.d(TAG, "checkCameraDeviceConnect exception", e);
        }
        return success;
    }

    /**
     * Returns the first ID whose facing and trimmed custom type both match, or null when none does
     * or when reading the characteristics throws.
     */
    private String findCameraId(String[] cameraIdList, String CameraType, Integer Facing) {
        if (cameraIdList == null || CameraType == null) {
            return null;
        }
        try {
            for (String Id : cameraIdList) {
                CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(Id);
                Integer iFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                byte[] rawType = characteristics.get(VIVO_CAMERA_TYPE);
                String Type = rawType == null ? "" : new String(rawType).trim();
                if (Facing == iFacing && CameraType.equals(Type)) {
                    return Id;
                }
            }
        } catch (Exception e) {
            LogUtil.d(TAG, "findCameraId exception", e);
        }
        LogUtil.d(TAG, "not found CameraType:" + CameraType + ",Facing:" + Facing);
        return null;
    }

    @Override
    protected void initSurfaceLayout() {
        super.initSurfaceLayout();
        LogUtil.d(TAG, "initSurfaceLayout");
        // Sends message 7 at once; the base class sends the same message one second after the
        // surface is created.
        mHandler.obtainMessage(7).sendToTarget();
    }

    /**
     * Validates the selected item and then hands opening to a worker thread, because CameraRunnale
     * sleeps for a second and releases the camera first.
     */
    @Override
    protected void startTest() {
        super.startTest();
        // An index past the end wraps back to 0 before it is used.
        if (BtbDetectActivity.mCameraIdIndex >= mCameraList.size()) {
            BtbDetectActivity.mCameraIdIndex = 0;
        }
        String cameraId = mCameraList.get(BtbDetectActivity.mCameraIdIndex).Id;
        // Both a null ID and the literal text "null" count as an unresolved camera and are
        // recorded as an error instead of being opened.
        if (cameraId == null || "null".equals(cameraId)) {
            LogUtil.d(TAG, "Not found camera index:" + BtbDetectActivity.mCameraIdIndex);
            sendErrorMessage();
            return;
        }
        Thread t = new Thread(new CameraRunnale());
        t.start();
    }

    /**
     * Finds the item whose Index equals the selected index, which is also its list position
     * because both builders number items from 0 in insertion order. It increments that item's
     * ErrorTimes once and notifies the handler with what=3, arg1=7, arg2=-1.
     */
    private void sendErrorMessage() {
        if (mCameraList == null || mCameraList.size() == 0) {
            LogUtil.d(TAG, "mCameraList is null");
            return;
        }
        for (CameraItem iCameraItem : mCameraList) {
            if (BtbDetectActivity.mCameraIdIndex == iCameraItem.Index) {
                iCameraItem.ErrorTimes++;
                LogUtil.d(TAG, "ccm" + BtbDetectActivity.mCameraIdIndex + " Type:" + iCameraItem.Type + " btb error "
                        + iCameraItem.ErrorTimes);
                mHandler.sendMessage(mHandler.obtainMessage(3, 7, -1));
                return;
            }
        }
        LogUtil.d(TAG, "sendErrorMessage not found mCameraIdIndex:" + BtbDetectActivity.mCameraIdIndex);
    }

    /**
     * Opens the selected camera off the handler thread; the result arrives later through
     * mStateCallback.
     */
    private class CameraRunnale implements Runnable {
        @Override
        public void run() {
            try {
                // The previous session, device and reader are released, followed by a one-second
                // pause, before a new open is attempted.
                releaseCamera();
                Thread.sleep(1000);
                // If exitTest ran during the pause, the open is abandoned before the property is
                // touched.
                if (ismIsStop()) {
                    LogUtil.d(TAG, "CameraRunnale stop");
                    return;
                }
                SystemUtil.setSystemProperty(CAMERA_PROP_VIBHALL, "1");

                // The index is wrapped again because the shared static may have changed since
                // startTest checked it.
                if (BtbDetectActivity.mCameraIdIndex >= mCameraList.size()) {
                    BtbDetectActivity.mCameraIdIndex = 0;
                }
                String cameraType = mCameraList.get(BtbDetectActivity.mCameraIdIndex).Type;
                LogUtil.d(TAG, "Camera.open:" + BtbDetectActivity.mCameraIdIndex + " Id:"
                        + mCameraList.get(BtbDetectActivity.mCameraIdIndex).Id + " Type:" + cameraType);
                // On matching models, a Macro camera whose OTP status query does not return "0" is
                // counted as an error, but the open still goes ahead.
                if (AppFeature.getProductModel().startsWith("PD1969")) {
                    if (cameraType != null && cameraType.equals("Macro")) {
                        String result = AppFeature.sendMessage("get_vendor_prop vendor.camera.rear_camera_macro_otp_status null");
                        if (!result.equals("0")) {
                            LogUtil.d(TAG, cameraType + " is wrong");
                            sendErrorMessage();
                        }
                    }
                }

                mIsPrepareOpen = true;
                mHandler.removeCallbacks(mCameraPreviewTimeout);
                // Arms the timeout before openCamera, so a camera that never opens still produces
                // an error after 3 seconds.
                mHandler.postDelayed(mCameraPreviewTimeout, 3000);

                // Callbacks run on mHandler, so onOpened and the timeout runnable share one
                // thread.
                mCameraManager.openCamera(mCameraList.get(BtbDetectActivity.mCameraIdIndex).Id, mStateCallback,
                        mHandler);
            } catch (Exception e) {
                LogUtil.d(TAG, "CameraRunnale exception", e);
            }
        }
    }

    /**
     * Every outcome resets the property and mIsPrepareOpen; disconnect and error also close the
     * device and drop the reference.
     */
    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            mCameraDevice = camera;
            LogUtil.d(TAG, "StateCallback onOpened:" + camera.getId());
            SystemUtil.setSystemProperty(CAMERA_PROP_VIBHALL, "0");
            mIsPrepareOpen = false;
            // exitTest may have run while the open was pending, in which case the new device is
            // released instead of used.
            if (ismIsStop()) {
                releaseCamera();
            } else {
                startPreview();
            }
        }

        @Override
        public void onClosed(CameraDevice camera) {
            LogUtil.d(TAG, "StateCallback onClosed:" + camera.getId());
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            camera.close();
            LogUtil.d(TAG, "StateCallback onDisconnected");
            SystemUtil.setSystemProperty(CAMERA_PROP_VIBHALL, "0");
            mIsPrepareOpen = false;
            mCameraDevice = null;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            camera.close();
            LogUtil.d(TAG, "StateCallback onError");
            SystemUtil.setSystemProperty(CAMERA_PROP_VIBHALL, "0");
            mIsPrepareOpen = false;
            mCameraDevice = null;
        }
    };

    /**
     * Fires 3 seconds after the last arming unless a non-empty frame removed it first, and then
     * records one error for the selected camera.
     */
    private Runnable mCameraPreviewTimeout = new Runnable() {
        public void run() {
            LogUtil.d(TAG, "mCameraPreviewTimeout");
            sendErrorMessage();
        }
    };

    /**
     * Captures a single full-size YUV frame so that the listener can confirm image data actually
     * flows from the camera.
     */
    private void startPreview() {
        LogUtil.d(TAG, "startPreview");
        try {
            // Re-arming restarts the full 3 seconds from this point for the capture stage.
            mHandler.removeCallbacks(mCameraPreviewTimeout);
            mHandler.postDelayed(mCameraPreviewTimeout, 3000);

            mCaptureRequestBuilder = mCameraDevice.
                    createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            if ("SAMSUNG".equals(AppFeature.getSolution())) {
                mCaptureRequestBuilder.set(VIVO_CURRENT_UI_MODULE, 10001);
            }

            CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(mCameraDevice.getId());
            StreamConfigurationMap map = characteristics.get(
                    CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map == null) {
                LogUtil.d(TAG, "map error");
            }

            // Chooses the largest YUV_420_888 output size by pixel area, using CompareSizesByArea.
            Size largest = Collections.max(
                    Arrays.asList(map.getOutputSizes(ImageFormat.YUV_420_888)),
                       new CompareSizesByArea());
            LogUtil.d(TAG, "getWidth: "+largest.getWidth() + "getHeight: " + largest.getHeight());

            // Allows at most 2 images to be held by the reader at once.
            mImageReader = ImageReader.newInstance(largest.getWidth(), largest.getHeight(), ImageFormat.YUV_420_888, 2 /*maxImages*/);
            mImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    int size = 0;
                    try {
                        // Only the remaining byte count of plane 0 is checked. Any exception
                        // leaves size at 0, so the timeout stays armed and later records an error.
                        Image image = reader.acquireLatestImage();
                        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                        size = buffer.remaining();
                        image.close();
                    } catch (Exception e) {
                        LogUtil.d(TAG, "onImageAvailable exception", e);
                    }
                    LogUtil.i(TAG, "onImageAvailable:" + size);
                    // A non-empty frame cancels the timeout and sends message 7 as the success
                    // signal.
                    if (size > 0) {
                        mHandler.removeCallbacks(mCameraPreviewTimeout);
                        mHandler.obtainMessage(7).sendToTarget();
                    }
                }
            }, mHandler);

            Surface surface = mImageReader.getSurface();
            mCaptureRequestBuilder.addTarget(surface);

            // The session has just the one reader surface, so the request targets only that
            // reader.
            mCameraDevice.createCaptureSession(Arrays.asList(surface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                    LogUtil.d(TAG, "cameraCaptureSession");
                    try {
                        mCameraCaptureSession = cameraCaptureSession;
                        // A single capture rather than a repeating request, so at most one frame
                        // is expected per open.
                        cameraCaptureSession.capture(
                                mCaptureRequestBuilder.build(), null, mHandler);
                    } catch (Exception e) {
                        LogUtil.d(TAG, "setRepeatingRequest exception", e);
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
                    LogUtil.d(TAG, "onConfigureFailed");
                }
            }, mHandler);
        } catch (Exception e) {
            LogUtil.d(TAG, "startPreview exception", e);
        }
    }

    /**
     * Marks the test stopped through the base class, then releases the camera on a separate
     * thread.
     */
    @Override
    protected void exitTest() {
        super.exitTest();
        LogUtil.d(TAG, "exitTest");

        new Thread() {
            public void run() {
                releaseCamera();
            }
        }.start();

        // While an open is pending, the StateCallback resets the property itself; otherwise it is
        // reset here right away.
        if (mIsPrepareOpen) {
            LogUtil.d(TAG, "restore '" + CAMERA_PROP_VIBHALL + "' automatically by CameraDevice.StateCallback");
        } else {
            SystemUtil.setSystemProperty(CAMERA_PROP_VIBHALL, "0");
        }
    }

    /**
     * Closes the session, the device and then the reader, each in its own try block so that one
     * failure does not skip the rest; each reference is nulled after closing.
     */
    private void releaseCamera() {
        LogUtil.d(TAG, "releaseCamera");
        try {
            if (mCameraCaptureSession != null) {
                mCameraCaptureSession.stopRepeating();
                mCameraCaptureSession.close();
                LogUtil.d(TAG, "stopRepeating");
                mCameraCaptureSession = null;
            }
        } catch (Exception e) {
            LogUtil.d(TAG, "stopRepeating Exception", e);
        }

        try {
            if (this.mCameraDevice != null) {
                mCameraDevice.close();
                LogUtil.d(TAG, "mCameraDevice.close");
                mCameraDevice = null;
            }
        } catch (Exception e) {
            LogUtil.d(TAG, "mCameraDevice.close() Exception", e);
        }
        try {
            if (mImageReader != null) {
                mImageReader.close();
                mImageReader = null;
            }
        } catch (Exception e) {
            LogUtil.d(TAG, "imageReader close Exception", e);
        }

    }

    /**
     * Orders sizes by width times height.
     */
    static class CompareSizesByArea implements Comparator<Size> {
        @Override
        public int compare(Size lhs, Size rhs) {
            // We cast here to ensure the multiplications won't overflow
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() -
                    (long) rhs.getWidth() * rhs.getHeight());
        }
    }
}
