/*
 * Runs a SIM tray test: the operator inserts the card or cards, then removes the tray, and the
 * outcome is reported through EngineerTestBase.returnResult. onCreate first reports (false,
 * false). It stops early with (true, false) if a tray or SIM is already present, and otherwise
 * registers a receiver for SIM state changes. Once every slot named in the SimState status has
 * been seen, the receiver starts MyThread, which polls isSlotInRemoved every 500 ms and reports
 * (true, true) on removal. onDestroy stops the thread and unregisters the receiver.
 */
package com.cymerio.engineermode;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.telephony.ITelephony;
import com.android.internal.telephony.TelephonyIntents;
import com.android.internal.telephony.VivoTelephonyApiParams;
import com.cymerio.engineermode.socketcommand.SimState;
import com.cymerio.engineermode.utils.ATcommand;
import com.cymerio.engineermode.utils.AndroidVersionControlUtils;
import com.cymerio.engineermode.utils.LogUtil;

public class SimDetectActivity extends Activity {
    private static final String TAG = "SimDetectActivity";

    private TextView mTextView;

    private int mStep = 1;

    /**
     * Each slot flag is set once by the receiver and never cleared, so later state broadcasts are
     * ignored once the needed slots have been seen.
     */
    private boolean mSim1Detected = false;

    private boolean mSim2Detected = false;

    /**
     * Created up front so the receiver can start it; onDestroy interrupts it and nulls the field.
     */
    private MyThread mThread = new MyThread();

    /**
     * Stays null when onCreate returns early, so onDestroy skips unregistering a receiver that was
     * never registered.
     */
    private MyBroadcastReceiver mBroadCastReceiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.siminout_detect);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mTextView = (TextView) findViewById(R.id.siminout_detect_textview);

        // Called before any check, so every exit path, including leaving the screen early, has
        // reported at least this (false, false) result.
        EngineerTestBase.returnResult(this, false, false);
        // An inserted tray means the test cannot watch an insertion happen, so it warns, reports
        // (true, false) and returns without registering the receiver.
        if (isSlotInserted()) {
            Toast.makeText(SimDetectActivity.this, R.string.sim_detect_alert,
                    Toast.LENGTH_LONG).show();
            EngineerTestBase.returnResult(this, true, false);
            return;
        }
        SimState simState = new SimState(this);
        String status = simState.command(null);
        // Any status containing "SIM" means a card is already present, so the test stops the same
        // way before registering.
        if (status.contains("SIM")) {
            Toast.makeText(SimDetectActivity.this, R.string.sim_status_alert,
                    Toast.LENGTH_LONG).show();
            EngineerTestBase.returnResult(this, true, false);
            return;
        }

        registerSimCard();
        LogUtil.d(TAG, "onCreate");
    }

    private void registerSimCard() {
        mBroadCastReceiver = new MyBroadcastReceiver();
        IntentFilter iF = new IntentFilter();
        iF.addAction(TelephonyIntents.ACTION_SIM_STATE_CHANGED);
        registerReceiver(mBroadCastReceiver, iF);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mThread != null) {
            mThread.interrupt();
            mThread = null;
        }
        if (mBroadCastReceiver != null) {
            unregisterReceiver(mBroadCastReceiver);
        }
        LogUtil.d(TAG, "onDestroy");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LogUtil.d(TAG, "onConfigurationChanged");
    }

    class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtil.d(TAG, "action: " + action);
            if (action == null) {
                return;
            }
            if (action.equals(TelephonyIntents.ACTION_SIM_STATE_CHANGED)) {
                SimState simState = new SimState(SimDetectActivity.this);
                String state = simState.command(null);
                LogUtil.v(TAG, "satus: " + state);
                // This value is only logged; all decisions below use the SimState status string.
                String simState1 = SystemProperties.get("gsm.sim.state", "ABSENT,ABSENT");
                LogUtil.d(TAG, "gsm.sim.state: " + simState1);
                // A comma in the status is taken to mean a dual-slot device, and each slot is
                // recognised by SIM1 or SIM2 in the text. For example, a status naming both slots
                // sets sim1_ok, then sim2_ok, and finally the step-two text.
                if (state.contains(",")) {// two slots
                    // Both slots were already seen and the thread was started, so later broadcasts
                    // change nothing.
                    if (mSim1Detected && mSim2Detected) {
                        return;
                    }
                    if (state.contains("SIM1")) {
                        mTextView.setText(getString(R.string.sim1_ok));
                        mSim1Detected = true;
                    }
                    if (state.contains("SIM2")) {
                        mTextView.setText(getString(R.string.sim2_ok));
                        mSim2Detected = true;
                    }
                    if (mSim1Detected && mSim2Detected) {
                        mTextView.setText(getString(R.string.sim_detect_step2));
                        LogUtil.d(TAG, "sim1 and sim2 detect OK");
                        if (mThread != null) {// start detect removed
                            mThread.start();
                        }
                    }
                } else if (state.contains("SIM1")) { // one slot for sim1
                    if (mSim1Detected) {
                        return;
                    }
                    mSim1Detected = true;
                    mTextView.setText(getString(R.string.sim_detect_step2));
                    LogUtil.d(TAG, "sim detect OK");
                    if (mThread != null) {// start detect removed
                        mThread.start();
                    }
                }
            }
        }
    }

    class MyThread extends Thread {
        /**
         * Marked volatile because interrupt() sets it on the UI thread while run() reads it on the
         * worker thread.
         */
        private volatile boolean isStop = false;

        @Override
        public void interrupt() {
            isStop = true;
            super.interrupt();
        }

        @Override
        public void run() {
            while (!isStop) {
                if (isSlotInRemoved()) {
                    break;
                }
                try {
                    sleep(500);
                    LogUtil.d(TAG, "sleep 500ms");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Separates a loop that ended because the tray was removed (isStop false) from one
            // stopped by onDestroy, which must not report success.
            if (isStop == false) {
                EngineerTestBase.returnResult(SimDetectActivity.this, true, true);
                LogUtil.d(TAG, "detect removed");
            }
        }
    }

    /**
     * Asks the hardware whether the tray is inserted, by one of three routes chosen from
     * AppFeature. The first is an AT command whose reply must contain OK. The second, for one
     * platform, is the telephony query in isCardSlotDetected. The third is a policy-file read
     * whose reply must equal OK exactly. Any other reply, including null, gives false.
     */
    public static boolean isSlotInserted() {
        boolean result = false;
        if ("SAMSUNG".equals(AppFeature.getSolution())
                || AppFeature.getProductModel().startsWith("PD1969")) {
            ATcommand at = new ATcommand();
            String ret = at.send("AT+BKTS=1");
            if (ret != null && ret.contains("OK")) {
                result = true;
            }
        } else {
            if (AppFeature.getPlatform().equals("SM8250")) {
                return isCardSlotDetected();
            } else {
            String v = AppFeature.sendMessage("read_policy_file /sys/devs_list/card_slot_inserted_check");
            if ("OK".equals(v)) {
                result = true;
            }
            }
        }
        return result;
    }

    /**
     * Mirrors isSlotInserted using the removal queries. Unlike it, the AT route is chosen by the
     * solution value alone, without the product-model check.
     */
    public static boolean isSlotInRemoved() {
        boolean result = false;
        if ("SAMSUNG".equals(AppFeature.getSolution())) {
            ATcommand at = new ATcommand();
            String ret = at.send("AT+BKTS=0");
            if (ret != null && ret.contains("OK")) {
                result = true;
            }
        } else if (AppFeature.getPlatform().equals("SM8250")) {
            // Removal is the negation of detection, so a failed telephony query, which returns
            // false, counts as removed.
            return !isCardSlotDetected();
        } else {
            String v = AppFeature.sendMessage("read_policy_file /sys/devs_list/card_slot_removed_check");
            if ("OK".equals(v)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Sends misc-info command 0x56 for phone 0 through the telephony API wrapper. The tray counts
     * as present only when the response contains "SIM1:1;SIM2:1". Any exception, including one
     * from a null response, yields false.
     */
    public static boolean isCardSlotDetected() {
        boolean result = false;
        try {
            ITelephony iTelephony = ITelephony.Stub.asInterface(ServiceManager.getService(Context.TELEPHONY_SERVICE));
            VivoTelephonyApiParams params = new VivoTelephonyApiParams("API_TAG_sendMiscInfo");
            params.put("phoneId", 0);
            String buffer = "0";
            params.put("commandId", 0x56);
            params.put("buffer", buffer);
            String value = AndroidVersionControlUtils.telephony_vivoTelephonyApi(params).getAsString("response");
            LogUtil.d(TAG,"result: "+value);
            if (value.contains("SIM1:1;SIM2:1")) {// two slots
                result = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return result;
        }
        return result;
    }
}
