/*
 * Runs an OTG check screen. A background thread polls a sysfs file once a second for host mode or
 * an attached Type-C sink, then classifies the attached device and posts the result to mHandler,
 * which updates the two text views and reports it through EngineerTestBase. onResume switches OTG
 * on if it is off, and onDestroy stops the thread through mThreadExit and an interrupt. When the
 * intent has is_aqc_testing set, the thread never flags a device; mouse touches and certain keys
 * end the screen with a result for AqcVerifyTest instead.
 */
package com.cymerio.engineermode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.cymerio.engineermode.socketcommand.OtgUtils;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.verifytest.aqc.AqcVerifyTest;
import com.cymerio.engineermode.verifytest.interference.TwoButtonDialogUtils;

import java.util.HashMap;
import java.util.Iterator;

public class OtgTest extends Activity {

    public static final String TAG = "OtgTest";

    /**
     * Holds the state read in onResume; it is used only to decide whether OTG must be switched on.
     */
    private boolean mOtgState = false;
    private Thread mThread = null;
    /**
     * Set by onDestroy and checked by the polling thread after each sleep and file read.
     */
    private boolean mThreadExit = false;
    /**
     * Set in onCreate after the thread has started; the thread reads it only after its first
     * one-second sleep.
     */
    private boolean mIsTypecMode = false;

    private TextView mTextViewOtgType = null;
    private TextView mTextViewPass = null;
    /**
     * Runs on the main thread. Message 0 carries the getOtgType result in arg1: 0 and 1 pass, and
     * any other value, including -1, fails.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                int otgType = msg.arg1;
                LogUtil.d(TAG, "otgType:" + otgType);
                if (otgType == 0) {
                    mTextViewOtgType.setText(R.string.otg_type_storage);
                    mTextViewPass.setText("pass");
                    mTextViewPass.setTextColor(Color.GREEN);
                    EngineerTestBase.returnResult(OtgTest.this, false, true);
                } else if (otgType == 1) {
                    mTextViewOtgType.setText(R.string.otg_type_mouse);
                    mTextViewPass.setText("pass");
                    mTextViewPass.setTextColor(Color.GREEN);
                    EngineerTestBase.returnResult(OtgTest.this, false, true);
                } else {
                    mTextViewOtgType.setText(R.string.otg_type_othor);
                    mTextViewPass.setText("fail");
                    mTextViewPass.setTextColor(Color.RED);
                    EngineerTestBase.returnResult(OtgTest.this, false, false);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only AQC runs get this window flag, which goes with onKeyUp handling KEYCODE_HOME
        // itself.
        if (getIntent().getBooleanExtra("is_aqc_testing", false)) {
            getWindow().addPrivateFlags(AppFeature.FLAG_HOMEKEY_DISPATCHED);
        }
        LogUtil.d(TAG, "onCreate");

        setContentView(R.layout.otg_test);
        setTitle(R.string.otg_test);

        mTextViewOtgType = (TextView) findViewById(R.id.otg_test_title);
        mTextViewPass = (TextView) findViewById(R.id.otg_test_state);
        // Reports an initial result with false as its last argument, the same value the handler
        // uses for a failure, before any device is found.
        EngineerTestBase.returnResult(OtgTest.this, false, false);
        
        // The null guard keeps a second polling thread from starting while one is already held.
        if (mThread == null) {
            mThread = new OtgCheckThread();
            mThreadExit = false;
            mThread.start();
        }
        if (OtgUtils.isTypeCMode()) {
            mIsTypecMode = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.v(TAG, "onResume");
        
        // OTG is switched on when it is off, but it is never switched back off in this activity.
        mOtgState = OtgUtils.getOtgState();
        if (mOtgState == false) {
            OtgUtils.setOtgState(true);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        LogUtil.d(TAG, "onTouchEvent");
        event.getDevice();
        LogUtil.d(TAG, "getAction: " + event.getAction() + " getSource: "
                + event.getSource());
        // In AQC runs every touch is consumed, and only a mouse ACTION_DOWN ends the screen, with
        // aqc_result "OtgTest".
        if (getIntent().getBooleanExtra("is_aqc_testing", false)) {
            if (event.getAction() == MotionEvent.ACTION_DOWN
                    && event.getSource() == InputDevice.SOURCE_MOUSE) {
                Intent intent = new Intent(OtgTest.this, AqcVerifyTest.class);
                intent.putExtra("aqc_result", "OtgTest");
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        InputDevice device = event.getDevice();
        if (device != null) {
            LogUtil.d(TAG, "onKeyUp.device(): " + device.toString());
            // The AQC key handling needs a non-null device, so keys without one go to super.
            // Volume-up returns "previous", HOME and BACK ask for confirmation before finishing,
            // and every key is consumed.
            if (getIntent().getBooleanExtra("is_aqc_testing", false)) {
                if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                    Intent intent = new Intent(OtgTest.this,
                            AqcVerifyTest.class);
                    intent.putExtra("aqc_result", "previous");
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
                
                if (KeyEvent.KEYCODE_HOME == keyCode || KeyEvent.KEYCODE_BACK == keyCode) {
                    TwoButtonDialogUtils.showDialogCustom(OtgTest.this, R.string.dialog_exit,
                            R.string.test_running, new TwoButtonDialogUtils.OnDialogClicked() {
                                @Override
                                public void onPositiveClicked() {
                                    finish();
                                }

                                @Override
                                public void onNegativeClicked() {
                                }
                            });
                }
                LogUtil.d(TAG, "is_aqc_testing");
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "onDestroy()");
        if (mThread != null) {
            // The flag is set before the interrupt, so the thread sees it on its next pass and
            // exits.
            mThreadExit = true;
            mThread.interrupt();
            mThread = null;
        }
    }

    /**
     * Returns 1 for a mouse and 0 for USB storage. It returns -1 when neither is found or when any
     * exception occurs. Input devices are checked first, then the interfaces of each USB device.
     */
    private int getOtgType() {
        try {
            int[] deviceIds = InputDevice.getDeviceIds();
            for (int i = 0; i < deviceIds.length; i++) {
                InputDevice di = InputDevice.getDevice(deviceIds[i]);
                if (di == null) {
                    // A null device stops the input-device scan, and any later ids are skipped;
                    // control moves on to the USB scan.
                    break;
                }
                // Virtual devices are skipped, and the name match is case-sensitive.
                if (!di.isVirtual() && di.getName().contains("Mouse")) {
                    LogUtil.d(TAG, "InputDevice Mouse");
                    return 1;
                } else {
                    LogUtil.d(TAG, "InputDevice :" + di.getName());
                }
            }

            UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            int deviceCount = deviceList.size();

            // With no USB devices attached, the method returns -1 without scanning.
            if (deviceCount < 1) {
                LogUtil.d(TAG, "getDeviceList empty!");
                return -1;
            }

            Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
            while (deviceIterator.hasNext()) {
                UsbDevice usbDevice = deviceIterator.next();
                int count = usbDevice.getInterfaceCount();
                // The first hub or storage interface found decides the result; with several
                // devices, HashMap value order decides which one is seen first.
                for (int i = 0; i < count; i++) {
                    UsbInterface usbInterface = usbDevice.getInterface(i);
                    int classType = usbInterface.getInterfaceClass();
                    // A hub interface is reported as 1, the same value as a mouse.
                    if (classType == UsbConstants.USB_CLASS_HUB) {
                        LogUtil.d(TAG, "mouse classType:" + classType);
                        return 1;
                    } else if (classType == UsbConstants.USB_CLASS_MASS_STORAGE) {
                        LogUtil.d(TAG, "usb storage classType:" + classType);
                        return 0;
                    } else {
                        LogUtil.d(TAG, "unkonw classType:" + usbDevice.toString());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        LogUtil.d(TAG, "not found storage or mouse");
        return -1;
    }

    /**
     * Loops forever: it sleeps one second, reads the mode file, then either exits or classifies
     * the device and posts the result.
     */
    private class OtgCheckThread extends Thread {
        @Override
        public void run() {
            String otgMode;
            while (true) {
                try {
                    Thread.sleep(1000);
                    boolean DeviceFound = false;
                    // In Type-C mode, a device counts when typec_mode contains "Sink attached";
                    // otherwise it counts when the otg_mode file contains "host".
                    if (mIsTypecMode) {
                        otgMode = AppFeature.readFileByLine("/sys/class/power_supply/usb/typec_mode");
                        if (otgMode != null && otgMode.contains("Sink attached")) {
                             // In AQC runs DeviceFound stays false, so the thread only logs and
                             // keeps polling until onDestroy.
                             if (getIntent().getBooleanExtra("is_aqc_testing", false)) {
                                 LogUtil.d(TAG, "aqc test Typec");
                             } else {
                                 DeviceFound = true;
                             }
                        }
                    } else {
                        // A path ending in host_mode becomes the same path ending in otg_mode.
                        String path = OtgUtils.getOtgPath().replace("host_mode", "otg_mode");
                        otgMode = AppFeature.readFileByLine(path);
                        if (otgMode != null && otgMode.contains("host")) {
                             if (getIntent().getBooleanExtra("is_aqc_testing", false)) {
                                LogUtil.d(TAG, "aqc test not Typec");
                            } else {
                                DeviceFound = true;
                            }
                        }
                    }
                    
                    // The exit check comes after the sleep and the read, so one more poll runs
                    // after onDestroy sets the flag.
                    if (mThreadExit) {
                        LogUtil.d(TAG, "exit OtgCheckThread");
                        break;
                    } else if (DeviceFound) {
                        int otgType = getOtgType();
                        
                        Message msgMesage = mHandler.obtainMessage(0);
                        msgMesage.arg1 = otgType;
                        mHandler.sendMessage(msgMesage);

                        // Only a mouse (1) ends the thread. Storage (0) and -1 keep polling and
                        // post a new message every second.
                        if (otgType > 0) {
                            LogUtil.d(TAG, "pass exit OtgCheckThread");
                            break;
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
