/*
 * Sends a "brightness_test" request while forcing the display to manual mode at zero brightness.
 * onCreate saves the current brightness mode and float brightness before overwriting them, and
 * onDestroy writes the saved values back. On resume, and again on pause, a runnable sends the
 * request through AppFeature.sendMessage and shows save_nv_error on a null or "error" reply.
 * onPause then finishes the activity, which leads on to the restore in onDestroy.
 */
package com.cymerio.engineermode;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.Toast;

import com.cymerio.engineermode.utils.LogUtil;

public class DualChargingLightsTest extends Activity {
    private static final String TAG = "DualChargingLightsTest";

    public static final String RED_LIGHT_PATH = "/sys/class/leds/red/brightness";
    public static final String GREEN_LIGHT_PATH = "/sys/class/leds/green/brightness";

    private Handler mHandler = new Handler();
    /**
     * -1 means nothing was saved. If reading the settings throws, both fields stay -1 and
     * onDestroy skips the restore.
     */
    private int  mSystemMode = -1;
    private float mSystemBlight = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        try{
            mSystemMode  = android.provider.Settings.System.getInt(getContentResolver(), "screen_brightness_mode");
            mSystemBlight = android.provider.Settings.System.getFloat(getContentResolver(), "screen_brightness_float",0);
            LogUtil.d(TAG,"mSystemMode:" + mSystemMode + ", mSystemBlight:" + mSystemBlight);
            // Mode 0 is Android's manual brightness mode, so automatic brightness cannot override
            // the zero level written next.
            android.provider.Settings.System.putInt(getContentResolver(), "screen_brightness_mode", 0);
            android.provider.Settings.System.putFloat(getContentResolver(), "screen_brightness_float", 0);
        }catch(Exception e){
            LogUtil.e(TAG,"get system setting Exception:" + e.getMessage());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(null != mHandler){
            // The Handler was created with the activity on the main thread, so the runnable,
            // including the sendMessage call, runs on the main thread.
            mHandler.post(mRunnnable);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(null != mHandler){
            mHandler.post(mRunnnable);
        }
        LogUtil.d(TAG, "onPause()");
        // Calling finish() right after posting means any pause ends the test and leads to
        // onDestroy.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "onDestroy()");
        try{
            if(mSystemMode != -1 && mSystemBlight != -1){
                android.provider.Settings.System.putInt(getContentResolver(), "screen_brightness_mode", mSystemMode);
                android.provider.Settings.System.putFloat(getContentResolver(), "screen_brightness_float", mSystemBlight);
                LogUtil.d(TAG,"mSystemMode:" + mSystemMode + ", mSystemBlight:" + mSystemBlight);
                // Resetting both fields to -1 keeps a later call from writing the saved values
                // again.
                mSystemBlight = -1;
                mSystemMode = -1;
            }
        }catch(Exception e){
            LogUtil.e(TAG,"setBrightness Exception:" + e.getMessage());
        }

    }

    Runnable mRunnnable = new Runnable() {
        @Override
        public void run() {
            String msg = "brightness_test";
			String rsp = AppFeature.sendMessage(msg);
            if (rsp == null || rsp.equals("error")) {
            runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                    Toast.makeText(DualChargingLightsTest.this,
                                    R.string.save_nv_error, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    };
}
