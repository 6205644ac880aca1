/*
 * Runs a socket-driven USB OTG test that ends with a write and read-back on a USB disk, and
 * records progress under the "otg_test" key through SocketDispatcher. The command "otg_udrw_test
 * 0" switches host mode on and starts a polling thread. Once that thread sees OTG attached, it
 * registers a broadcast receiver and records "otg:1,udisk:0". The receiver waits for a volume to
 * mount, finds its USB-disk path, writes a fixed value and reads it back, then records
 * "otg:1,udisk:1" on a match and unregisters itself. The command "otg_udrw_test 1" returns
 * whatever string is currently recorded, so the caller polls it for progress.
 */
package com.cymerio.engineermode.socketcommand;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.storage.DiskInfo;
import android.os.storage.StorageManager;
import android.os.storage.VolumeInfo;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.utils.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.List;

public class OtgUdrwTest {
    private static final String TAG = "OtgUdrwTest";
    /**
     * Used to read and write the recorded result and to register and unregister the USB receiver.
     */
    private Context mContext;

    /**
     * Non-null only while a detection thread runs; both the detection path and the timeout path
     * reset it to null, so a later start command can create a new thread.
     */
    private Thread mThread = null;
    /**
     * Remaining polling budget in milliseconds; it is static, so every instance of this class
     * shares one countdown.
     */
    private static int mSeconds = 0;

    public OtgUdrwTest(Context context) {
        mContext = context;
    }

    /**
     * Returns "ok" for the start command, the recorded status for "1", a removable volume path or
     * null for get_external_storage_path, and "error command!" for anything else.
     */
    public String command(String cmd) {
        String ret = "ok";
        // Uses contains rather than equals, so any text holding this command starts the test;
        // reissuing it while a thread runs only resets the budget to 100000 ms and starts no
        // second thread.
        if (cmd.contains("otg_udrw_test 0")) {
            mSeconds = 100000;
            if (!OtgUtils.getOtgState()) {
                OtgUtils.setOtgState(true);
            }

            // The status is reset to "otg:0,udisk:0" only when a new thread starts, so a reissued
            // command keeps the earlier result.
            if (mThread == null) {
                SocketDispatcher.putMMICmdTestString(mContext,
                        "otg_test", "otg:0,udisk:0");
                mThread = new OtgDetectedThread();
                mThread.start();
            }
        } else if (cmd.equals("otg_udrw_test 1")) {
            ret = SocketDispatcher.getMMICmdTestString(mContext,
                    "otg_test");
        } else if (cmd.equals("otg_udrw_test get_external_storage_path")) {
            Environment.getExternalStorageState();
            StorageManager mStorageManager = (StorageManager)mContext.getSystemService(Context.STORAGE_SERVICE);
            try {
                String path;
                boolean isRemovable;
                Object storageVlumeObj;
                // StorageVolume is hidden API, so it is reached through reflection
                Class<?> storagevolumeClazz = Class.forName("android.os.storage.StorageVolume");
                Method getVolumeList = mStorageManager.getClass().getMethod("getVolumeList");
                Method getPath = storagevolumeClazz.getMethod("getPath");
                Method isRemovableMethod = storagevolumeClazz.getMethod("isRemovable");
                Object result = getVolumeList.invoke(mStorageManager);
                int length = Array.getLength(result);
                for (int i = 0; i < length; i++) {
                    storageVlumeObj = Array.get(result, i);
                    path = (String) getPath.invoke(storageVlumeObj);
                    isRemovable = (boolean)isRemovableMethod.invoke(storageVlumeObj);
                    LogUtil.d(TAG, i + " path === " + path + " removable == " + isRemovable);
                    if (isRemovable) {
                        return path;
                    } else {
                        LogUtil.d(TAG, path + " is not removable");
                    }
                }
            } catch (Exception e) {
                LogUtil.d(TAG, "error=" + e.getMessage());
            }
            return null;
        } else {
            ret ="error command!";
        }
        return ret;
    }

    /**
     * Called from the polling thread once OTG is seen; because the receiver is registered here,
     * volume mounts are only checked after that point.
     */
    private void detectedOTG() {
        initUsb();
        String value = "otg:1,udisk:0";
        SocketDispatcher.putMMICmdTestString(mContext,
                "otg_test", value);
        // Cleared before the thread's loop breaks, so a new start command may create a fresh
        // thread.
        mThread = null;
        LogUtil.d(TAG, "otg_success");
    }

    private class OtgDetectedThread extends Thread {
        public void run() {
            // Chooses the source once per run: either the Type-C mode file, looking for "Sink
            // attached", or the platform's OTG mode file, looking for "host".
            boolean mIsTypecMode = OtgUtils.isTypeCMode();
            while (true) {
                if (mIsTypecMode) {
                    String result = AppFeature.readFileByLine(OtgUtils.FILE_OTG_TYPEC_MODE);
                    if (result != null && result.contains("Sink attached")) {
                        detectedOTG();
                        break;
                    }
                } else {
                    String filePath = OtgUtils.getOtgPath();
                    // Derives the mode file from the host_mode path; for example,
                    // "/sys/devices/platform/mt_usb/host_mode" becomes
                    // "/sys/devices/platform/mt_usb/otg_mode".
                    filePath = filePath.replace("host_mode", "otg_mode");
                    String str = AppFeature.readFileByLine(filePath);
                    if (str != null && str.contains("host")) {
                        detectedOTG();
                        break;
                    }
                }
                LogUtil.d(TAG, "mSeconds=" + mSeconds);
                // The budget starts at 100000 and drops by 200 per sleep, so it reaches 0 after
                // 500 sleeps and the 501st check times out after about 100 s; an interrupted sleep
                // skips the decrement and adds an extra pass.
                if (mSeconds <= 0) {
                    LogUtil.d(TAG, "timeout");
                    mThread = null;
                    break;
                }
                try {
                    sleep(200);
                    mSeconds -= 200;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Attach and detach actions are registered but do nothing; only a volume state change to
     * mounted or mounted read-only (2 or 3) runs the read-back check.
     */
    private BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "onReceive: " + intent);
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            switch (action) {
                case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                    break;
                case UsbManager.ACTION_USB_DEVICE_DETACHED:
                    break;
                case EXTRA_VOLUME_STATE_CHANGED:
                    int newState = intent.getIntExtra(EXTRA_VOLUME_STATE, -1);
                    if (newState == STATE_MOUNTED || newState == STATE_MOUNTED_READ_ONLY) {
                        StorageManager mStorageManager = context.getSystemService(StorageManager.class);
                        List<VolumeInfo> volumes = mStorageManager.getVolumes();
                        String otgPath = null;
                        // Takes the first volume whose type equals volType and whose disk is USB;
                        // volumes of other types, or on non-USB disks, are skipped.
                        for (VolumeInfo vol : volumes) {
                            if (vol.getType() != volType) {
                                continue;
                            }
                            int volumeState = vol.getState();
                            File f = vol.getPath();
                            LogUtil.d(TAG, "volumeState=" + volumeState + ", getPath=" + f.getPath());
                            DiskInfo diskInfo = vol.getDisk();
                            if (diskInfo != null && diskInfo.isUsb()) {
                                otgPath = f.getPath();
                                LogUtil.d(TAG, "find otgPath:" + otgPath);
                                break;
                            }
                        }
                        // On no match or a read-back mismatch, the receiver stays registered and
                        // the status stays "otg:1,udisk:0", so a later mount event can retry.
                        if (otgPath == null) {
                            LogUtil.e(TAG, "not found otg path");
                            return;
                        }

                        // write a known value to the USB disk and read it back
                        String filetext = "46578913";
                        String desPath = otgPath + "/otg_udrw_test";
                        writeFile(desPath, filetext);
                        String readtext = readFile(desPath);
                        if (!filetext.equals(readtext)) {
                            LogUtil.e(TAG, "error!! readValue=" + readtext);
                            return;
                        } else {
                            LogUtil.i(TAG, "otg_udrw_test pass!");
                            String itemKey = "otg_test";
                            String value = "otg:1,udisk:1";
                            SocketDispatcher.putMMICmdTestString(mContext, itemKey, value);
                            // Unregistering only after a pass ends the test, so later mounts no
                            // longer reach this receiver.
                            deInitUsb();
                        }
                    }
                    break;
            }
        }
    };

    private void initUsb() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(EXTRA_VOLUME_STATE_CHANGED);
        mContext.registerReceiver(mUsbReceiver, filter);
    }

    /**
     * unregisterReceiver throws IllegalArgumentException when the receiver is not registered; that
     * exception is caught here and only printed.
     */
    private void deInitUsb() {
        try {
            mContext.unregisterReceiver(mUsbReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Deletes any old file first so the file holds only filetext, encoded with the platform
     * default charset; failures are only printed, and readFile then finds no matching text.
     */
    private void writeFile(String path, String filetext) {
        FileOutputStream fs = null;
        try {
            File iFile = new File(path);
            iFile.delete();
            fs = new FileOutputStream(path);
            byte[] buffer = filetext.getBytes();
            fs.write(buffer);
            fs.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            AppFeature.closeQuietly(fs);
        }
    }

    /**
     * Reads up to 256 bytes in a single read and deletes the file once read, before decoding. Any
     * exception, including a failed open, yields null, which never equals the expected text.
     */
    private String readFile(String path) {
        InputStream inStream = null;
        String readtext = null;
        try {
            inStream = new FileInputStream(path);
            byte[] buffer = new byte[256];
            int byteread = inStream.read(buffer);
            LogUtil.i(TAG, "byteread=" + byteread);
            File iFile = new File(path);
            iFile.delete();
            readtext = new String(buffer, 0, byteread);

            return readtext;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            AppFeature.closeQuietly(inStream);
        }
        return readtext;
    }

    /**
     * Compared with VolumeInfo.getType() to choose which volumes the receiver examines.
     */
    private static final int volType = 0;
    /**
     * The broadcast action and its extra key are given as string literals; initUsb registers the
     * action, and the receiver reads the new state from the extra.
     */
    private static final String EXTRA_VOLUME_STATE = "android.os.storage.extra.VOLUME_STATE";
    private static final String EXTRA_VOLUME_STATE_CHANGED = "android.os.storage.action.VOLUME_STATE_CHANGED";
    private static final int STATE_MOUNTED = 2;
    private static final int STATE_UNMOUNTED = 0;
    private static final int STATE_BAD_REMOVAL = 8;
    private static final int STATE_MOUNTED_READ_ONLY = 3;
}
