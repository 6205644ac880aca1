/*
 * Runs the infrared fill light check when a socket command asks for it. It dims the screen and
 * launches the IR LED test activity, then blocks until a broadcast reports the test finished or
 * 10.5 seconds pass. It returns whatever result the broadcast stored through SocketDispatcher.
 * MyReceiver and command share mIRLedMsg and mLock: the receiver records the outcome and wakes the
 * waiting thread. The receiver is registered once, in the constructor, and unregisters itself
 * after the first finished broadcast, while the brightness read before the test is put back
 * afterwards.
 */
package com.cymerio.engineermode.socketcommand;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;

import com.cymerio.engineermode.utils.FileUtil;
import com.cymerio.engineermode.utils.LogUtil;

public class InfraredFillLightForAT {
    private static final String TAG = "InfraredFillLightForAT";
    /**
     * Monitor that command waits on and MyReceiver notifies when the test reports it has finished.
     */
    private final Object mLock = new Object();
    /**
     * Brightness saved before the test so it can be restored; if reading the setting throws, it
     * keeps its earlier value, 0 at first.
     */
    private float mSystemBlight = 0;
    private static final String ACTION_IR_LED_TEST_FINISHED = "vivo.intent.action.IR_LED_TEST_FINISHED";
    private Context mContext;
    private MyReceiver mReceiver;
    private final int MAX_TIMEOUT = 6*1500 + 500;
    /**
     * Message from the last finished broadcast, prefixed with "error" on failure; it keeps its
     * earlier value when the wait times out, and is written to RESULT_MSG_FILE either way.
     */
    private String mIRLedMsg = "null";
    private final String RESULT_MSG_FILE = "/data/engineermode/infrared_fill_light_msg";

    public InfraredFillLightForAT(Context context){        
        mContext = context;
        registerReceiver();
    }

    /**
     * Accepts only the exact string "infrared_fill_light 1"; any other text, including extra
     * spaces or a different digit, yields "error command!".
     */
    public String command(String msg){
        String resp;
        LogUtil.d(TAG, "msg: " + msg);
        if(msg.equals("infrared_fill_light 1")){
            try {
                mSystemBlight = Settings.System.getFloat(mContext.getContentResolver(), "screen_brightness_float", 0);
                LogUtil.d(TAG, "current Settings SCREEN_BRIGHTNESS: "+mSystemBlight+", set brightness "+6);
                Settings.System.putFloat(mContext.getContentResolver(),"screen_brightness_float", 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Holding this serializes overlapping command calls, so only one test run is launched
            // and waited on at a time.
            synchronized (this) {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName("com.vivo.irledtest", "com.vivo.irledtest.IRActivity"));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("mmi_command", true);
                mContext.startActivity(intent);
                synchronized (mLock) {
                    try {
                        LogUtil.d(TAG, "start wait");
                        // Woken by MyReceiver once the IR LED test reports it has finished
                        mLock.wait(10500L);
                        LogUtil.d(TAG, "end wait, mIRLedMsg:" + mIRLedMsg);
                    }catch (InterruptedException e) {
                        e.printStackTrace();
                    } finally {
                        // Placed in finally so the message file is written on timeout or
                        // interruption as well as on a normal wake-up.
                        FileUtil.writeToFile(mIRLedMsg, RESULT_MSG_FILE);
                    }
                }
                // Reads the value MyReceiver stored under this key: "ok", "error" plus the
                // message, or "testing" if only progress broadcasts arrived before the wait ended.
                resp = SocketDispatcher.getMMICmdTestString(mContext, "infrared_fill_light");
            }
            // Runs after the wait whatever its outcome, so brightness is restored even when the
            // test timed out.
            try {
                LogUtil.d(TAG, "restore Settings SCREEN_BRIGHTNESS: "+mSystemBlight);
                Settings.System.putFloat(mContext.getContentResolver(),"screen_brightness_float", mSystemBlight);
            } catch (Exception e) {
                e.printStackTrace();
            }            
        }else{
            resp = "error command!";
        }
        LogUtil.d(TAG, "resp: " + resp);
        return resp;
    }

    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_IR_LED_TEST_FINISHED);
        mReceiver = new MyReceiver();
        mContext.registerReceiver(mReceiver, intentFilter);
    }
    
    private void unregisterReceiver() {
        mContext.unregisterReceiver(mReceiver);
        mReceiver = null;
    }

    private final class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtil.i(TAG, "onReceive: action = " + action);
            if (ACTION_IR_LED_TEST_FINISHED.equals(action)) {
                // Missing extras default to false, so a broadcast without "finish" is treated as a
                // progress update and reported as "testing".
                boolean ok = intent.getBooleanExtra("ok", false);
                boolean finish = intent.getBooleanExtra("finish", false);
                mIRLedMsg = intent.getStringExtra("msg");
                LogUtil.i(TAG, "onReceive: msg = " + mIRLedMsg + ", ok = " + ok + ", finish = " + finish);
                if(finish) {
                    String value;
                    if(ok) {
                        value = "ok";
                    }else {
                        // Example: ok false with msg "timeout" stores "errortimeout" both as the
                        // socket reply value and as the message later written to the file.
                        value = "error" +mIRLedMsg;
                        mIRLedMsg = value;
                    }
                    SocketDispatcher.putMMICmdTestString(mContext, "infrared_fill_light", value);
                    synchronized (mLock) {
                        LogUtil.d(TAG, "start notifyAll");
                        mLock.notifyAll();
                        LogUtil.d(TAG, "end notifyAll");
                    }
                    // After this, further finished broadcasts are no longer received by this
                    // instance.
                    unregisterReceiver();
                } else {
                    SocketDispatcher.putMMICmdTestString(mContext, "infrared_fill_light", "testing");
                }
            }
        }
    }
}
