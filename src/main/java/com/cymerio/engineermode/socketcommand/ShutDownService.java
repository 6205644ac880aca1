package com.cymerio.engineermode.socketcommand;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemProperties;

import com.cymerio.engineermode.utils.LogUtil;

/**
 * this service used for broadcastreceiver, and it used when shutdown phone
 */
public class ShutDownService extends Service {

    private static String TAG = "ShutDownService";

	/**
	 * Handles two actions: device shutdown and USB state changes.
	 */
	final BroadcastReceiver usBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
    	{
    		if (null == intent)
    			return;
            String action = intent.getAction();
            if (null == action)
                return;
            
            if (action.equals(Intent.ACTION_SHUTDOWN))
            {
                LogUtil.d(TAG, "set usb.config charging");
                // On shutdown, persistent properties set USB to charging and bbkem to 0.
                SystemProperties.set("persist.sys.usb.config", "charging");
                // disconnect
                SystemProperties.set("persist.sys.bbkem", "0");
            }

            else if (UsbManager.ACTION_USB_STATE.equals(action))
	        {
                Bundle mBundle = intent.getExtras();
                
                if (null == mBundle)
                    return;
                
                // A missing USB_CONNECTED extra defaults to true, so only an explicit disconnect
                // triggers shutdown.
                boolean connected = mBundle.getBoolean(UsbManager.USB_CONNECTED, true);

                LogUtil.i(TAG,"connected:" + connected);

                if (!connected)
                {
                	// Pulling the USB cable shuts the device down.
                	ProcessCommonCmd.callShutdown();
                }
	        }
    	}
	    
	};

    @Override
    public void onCreate() {
    	super.onCreate();
        LogUtil.i(TAG, " start onCreate");
   
		IntentFilter filter = new IntentFilter(Intent.ACTION_SHUTDOWN);
		filter.addAction(UsbManager.ACTION_USB_STATE);

        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the service.
        registerReceiver(usBroadcastReceiver, filter);
   	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.i(TAG, " start ShutDownService");
        // START_STICKY lets the system restart the service after it is killed, and onCreate then
        // registers the receiver again.
        return START_STICKY;
    }

	@Override
	public void onDestroy() {
    	LogUtil.i(TAG, "onDestroy");
		super.onDestroy();
        unregisterReceiver(usBroadcastReceiver);
	}

}
