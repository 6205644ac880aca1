/*
 * Service that connects the vendor HIDL interface IVivoEm to SocketDispatcher. On create it
 * registers an EmCallback under the name "EngineerMode" and starts listening for USB state
 * broadcasts. Each message arriving through callbackEngineerMode goes to a fresh SocketDispatcher,
 * and the reply string goes back to the HAL. mUsbConnected, written by the receiver, decides
 * whether the sys.qrcode.view property is cleared first. Binding is not supported.
 */
package com.cymerio.engineermode.socketcommand;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.IBinder;
import android.os.SystemProperties;

import com.cymerio.engineermode.utils.LogUtil;

import vendor.factory.hardware.vivoem.V1_0.IEmCallback;
import vendor.factory.hardware.vivoem.V1_0.IVivoEm;

public class SocketReceiverService extends Service {
    private static String TAG = "SocketReceiverService";

    /**
     * Stays false until the first USB state broadcast arrives.
     */
    private boolean mUsbConnected = false;

    @Override
    public void onCreate() {
        super.onCreate();
        initIVivoEm();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UsbManager.ACTION_USB_STATE);
        registerReceiver(usBroadcastReceiver, intentFilter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        LogUtil.d(TAG, "onDestroy");
        unregisterReceiver(usBroadcastReceiver);
    }

         /**
          * Registered in onCreate and unregistered in onDestroy, so it lives exactly as long as
          * the service.
          */
         final BroadcastReceiver usBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null)
                return;
                if (UsbManager.ACTION_USB_STATE.equals(intent.getAction())) {
                // A missing "connected" extra reads as false.
                mUsbConnected = intent.getExtras().getBoolean("connected");
                LogUtil.i(TAG, "mUsbConnected:" + mUsbConnected);
            }
        }
    };

    /**
     * Failures are only logged: the service keeps running but then receives no commands.
     */
    private void initIVivoEm() {
        try {
            LogUtil.d(TAG, "HidlInit");
            IVivoEm mIVivoEm = IVivoEm.getService();
            if (mIVivoEm != null) {
                EmCallback mIEmCallback = new EmCallback();
                mIVivoEm.setServerCallback(mIEmCallback, "EngineerMode");
            } else {
                LogUtil.d(TAG, "IVivoEm is null");
            }
        } catch (Exception e) {
            LogUtil.d(TAG, "initIVivoEm Exception", e);
        }
    }

    class EmCallback extends IEmCallback.Stub {
        @Override
        public boolean callbackToClient(String where, String what, String number, String data) {
            LogUtil.i(TAG, "callbackToClient:" + where);
            return false;
        }

        @Override
        public String callbackEngineerMode(String msg) {
            LogUtil.i(TAG, "callbackToClient:" + msg);
            // Returned unchanged if dispatching throws.
            String response = "error";
            try {
                if (mUsbConnected){
                    // Set to "0" only while USB is connected; nothing here restores it.
                    SystemProperties.set("sys.qrcode.view","0");
                    LogUtil.d(TAG, "SystemProperties:" + SystemProperties.get("sys.qrcode.view","n"));
                }
                SocketDispatcher socketDispatcher = new SocketDispatcher();
                // The service itself is the Context handed to the dispatcher and then to the
                // handler constructor.
                response = socketDispatcher.processRequest(msg, SocketReceiverService.this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }
    }
}
