/*
 * Client-side wrapper that binds to FMService and forwards radio commands over the FMInterface
 * AIDL proxy. fmOn binds and blocks up to 2.8 s on mLock until onServiceConnected stores the
 * proxy, then asks the service to enable the radio. fmOff disables the radio and unbinds. tune and
 * getRssi simply forward calls while the proxy is set.
 */
package com.cymerio.engineermode.fm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.cymerio.engineermode.utils.LogUtil;

public class FmRadio {

	private static final String TAG = "FmRadio";
	
	/**
	 * Monitor that fmOn waits on and that onServiceConnected signals once the proxy is available.
	 */
	private final Object mLock = new Object();

	private Context mContext;
	
	/**
	 * Non-null only between a successful bind and stopFMService; every command method checks it
	 * first.
	 */
	private FMInterface mFMInterface = null;  
	private FMServiceConnection mFMServiceConnection = null;  
	
	public FmRadio(Context context, int frequency) {
		mContext = context;
	}
	
	public boolean fmOn() {
		LogUtil.d(TAG,"fmOn()");
		boolean bStatus = false;
		// A second fmOn while still bound returns true without calling sFmOn again.
		if(mFMInterface != null)  
        {  
			LogUtil.d(TAG,"already");
            return true;  
        }  
		startFMService();
		synchronized (mLock) {  
            try {  
            	LogUtil.d(TAG,"wait..");
                // If the connection arrives before this wait starts, the notify is lost, but the
                // null check after the timeout still sees the stored proxy.
                mLock.wait(2800);  
            } catch ( InterruptedException e )  
            {  
            	LogUtil.e(TAG,"waitException", e);  
            }  
        }
		// A bind that does not connect within the timeout is undone here, so a later fmOn starts
		// from a clean state.
		if (mFMInterface == null) {  
            LogUtil.d(TAG, "startFMService faid");
            stopFMService();
            return false;  
        } else {  
        	LogUtil.d(TAG, "startFMService sucess");  
        }
		try {
			// The result comes from the service's initFm. A remote exception is logged and leaves
			// the result false.
			bStatus = mFMInterface.sFmOn();
		} catch (Exception e) {
			LogUtil.d(TAG, "fmOnException:", e);
		}
		return bStatus;
	}
	
	public boolean fmOff() {
		boolean bStatus = false;
		try {
			if(mFMInterface != null) {
				bStatus = mFMInterface.sFmOff();
			}
		} catch (Exception e) {
			LogUtil.d(TAG, "fmOffException:", e);
		}
		// Unbinding happens whether or not sFmOff succeeded or threw, so the wrapper is always
		// left unbound.
		stopFMService();
		return bStatus;
	}
	
	public boolean tune(int frequency) {
		boolean bCommandSent = false;
		try {
			if(mFMInterface != null) {
				bCommandSent = mFMInterface.sTune(frequency);
			}
        } catch (Exception e) {
        	LogUtil.d(TAG, "tuneException:", e);
        }
        return bCommandSent;
	}

	public int getRssi() {
		// This value is returned unchanged when no proxy is bound or the remote call throws. The
		// service itself reports -1 when no reading arrives.
		int rssi = 1111111;
		try {
			if(mFMInterface != null) {
				rssi = mFMInterface.sGetRssi();
			}
		} catch (Exception e) {
			LogUtil.d(TAG, "getRssiException:", e);
		}
		return rssi;
	}
	
	void startFMService() {
		Intent intent = new Intent();  
        intent.setClass(mContext, FMService.class);  
        mFMServiceConnection = new FMServiceConnection();
        LogUtil.d(TAG, "startFMService:");
        // BIND_AUTO_CREATE creates the service if needed. The proxy arrives later on the
        // connection callback, not as a result of this call.
        mContext.bindService(intent, mFMServiceConnection, Context.BIND_AUTO_CREATE);
	}
	
	void stopFMService() {
		try
	    {  
			if( mFMServiceConnection != null) {  
				LogUtil.d(TAG, "stopFMService:" + mFMServiceConnection);  
				mContext.unbindService( mFMServiceConnection );  
				// Clearing both fields lets the next fmOn bind again instead of returning early.
				mFMServiceConnection=null;  
				mFMInterface =null;  
			}  
		}  
		catch ( Exception e )  
		{  
			LogUtil.e(TAG, "Exception", e);  
		} 
	}

	class FMServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			LogUtil.d(TAG, "onServiceConnected:" + name); 
			LogUtil.d(TAG, "onServiceConnected:" + service); 
			try  
            {  
                // The proxy is stored before notifyAll, so a waiting fmOn sees it as soon as it
                // wakes.
                mFMInterface = FMInterface.Stub.asInterface( service );  
                  
                synchronized ( mLock )  
                {  
                    mLock.notifyAll();  
                }  
            }  
            catch ( Exception e )  
            {  
            	LogUtil.e( TAG, "Exception", e );  
            }  
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only logs and leaves mFMInterface as it is; only stopFMService clears it.
			LogUtil.d(TAG, "onServiceDisconnected:" + name);
		}
	}

}
