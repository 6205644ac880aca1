/*
 * Runs a SIM removal check: the activity finishes with RESULT_OK only once no SIM is reported and
 * the card slot is detected. The SIM state is read in onCreate and again on every
 * SIM_STATE_CHANGED broadcast. When no SIM is found, a detected slot starts mRunnable, which
 * finishes after 2 s, while a missing slot starts mCardSoltRunnable, which polls until the slot
 * appears. mIsSimInserted is set on the main thread and read by that polling thread. While
 * is_aqc_testing is set, volume up returns "previous" and back or home asks before leaving.
 */
package com.cymerio.engineermode.verifytest.aqc;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemProperties;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.SimDetectActivity;
import com.cymerio.engineermode.socketcommand.SimState;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.verifytest.interference.TwoButtonDialogUtils;

public class PreventMissingPullOutSim extends Activity {
    private static final String TAG = "PreventMissingPullOutSim";
    private MyBroadcastReceiver mBroadCastReceiver = null;
    private TextView mTextView;
    private TextView mCardSoltTip;
    /**
     * Defaults to false, and onCreate never sets it true even when a SIM is present; only the
     * broadcast receiver records an inserted card.
     */
    private boolean mIsSimInserted;
    /**
     * Polls every 500 ms with no timeout until the slot is detected and shows tip3. It then waits
     * 6 s and checks mIsSimInserted: if a SIM arrived meanwhile it shows tip1 and does not finish,
     * otherwise it shows tip2 and starts mRunnable.
     */
    Runnable mCardSoltRunnable = new Runnable() {
        @Override
        public void run() {
            while(!SimDetectActivity.isSlotInserted()) {
                AppFeature.sleep(500);//检测到slot才往下走
            }
            LogUtil.d(TAG, "mCardSoltRunnable: SLOT_INSERTED");
            // This runs on a worker thread, so every TextView update is posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mCardSoltTip.setText(getString(R.string.aqc_card_slot_tip3));
                }
            });
            AppFeature.sleep(6000);
            if (mIsSimInserted) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mTextView.setText(getString(R.string.aqc_sim_hotplug_tip1));
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mTextView.setText(getString(R.string.aqc_sim_hotplug_tip2));
                        mCardSoltTip.setText(getString(R.string.aqc_card_slot_tip2));
                    }
                });
                new Thread(mRunnable).start();
            }
        }
    };
    /**
     * Waits 2 s, then returns RESULT_OK with aqc_result set to "PreventMissingPullOutSim" to the
     * caller and finishes; the class named in the Intent does not start anything because the
     * Intent is only used as result data.
     */
    Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Intent intent = new Intent(PreventMissingPullOutSim.this, AqcVerifyTest.class);
            intent.putExtra("aqc_result", "PreventMissingPullOutSim");
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };

    /*
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must come before any content is set, so it runs before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // The new flags are OR-ed into the current visibility so existing flags are kept.
        getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        if (getIntent().getBooleanExtra("is_aqc_testing", false)) {
            getWindow().addPrivateFlags(AppFeature.FLAG_HOMEKEY_DISPATCHED);
        }
        setContentView(R.layout.aqc_prevent_missing_pull_out_sim);
        mTextView = (TextView) findViewById(R.id.aqc_sim_tips);
        mCardSoltTip =  (TextView) findViewById(R.id.aqc_card_slot_tips);
        SimState simState = new SimState(this);
        // A status string containing "SIM" counts as a card present; anything else is treated as
        // no card.
        String status = simState.command(null);
        if (status.contains("SIM")) {
            mTextView.setText(getString(R.string.aqc_sim_hotplug_tip1));
        } else {
            mIsSimInserted = false;
            if(SimDetectActivity.isSlotInserted()) {//检测到slot
                mTextView.setText(getString(R.string.aqc_sim_hotplug_tip2));
                mCardSoltTip.setText(getString(R.string.aqc_card_slot_tip2));
                new Thread(mRunnable).start();
            } else {//未检测到slot
                mTextView.setText(getString(R.string.aqc_sim_hotplug_tip2));
                mCardSoltTip.setText(getString(R.string.aqc_card_slot_tip1));
                new Thread(mCardSoltRunnable).start();
            }
        }
        // Registered after the first check, so only later state changes reach the receiver; it is
        // unregistered in onDestroy.
        registerSimCard();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The field is cleared after unregistering so a second pass cannot unregister the same
        // receiver again.
        if (mBroadCastReceiver != null) {
            unregisterReceiver(mBroadCastReceiver);
            mBroadCastReceiver = null;
        }
    }

    private void registerSimCard() {
        mBroadCastReceiver = new MyBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter(
                "android.intent.action.SIM_STATE_CHANGED");
        registerReceiver(mBroadCastReceiver, intentFilter);
    }

    class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            LogUtil.d(TAG, "action: " + action);
            if (action == null) {
                return;
            }

            if (action.equals("android.intent.action.SIM_STATE_CHANGED")) {
                SimState simState = new SimState(PreventMissingPullOutSim.this);
                String status = simState.command(null);
                LogUtil.v(TAG, "satus: " + status);
                // The gsm.sim.state value is read only for the log line.
                String sim_state = SystemProperties.get("gsm.sim.state", "ABSENT,ABSENT");
                LogUtil.d(TAG, "gsm.sim.state: " + sim_state);
                // Same decision as onCreate, except that it also sets mIsSimInserted, which
                // mCardSoltRunnable reads after its 6 s wait. Each broadcast that finds no SIM
                // starts a new thread.
                if (status.contains("SIM")) {
                    mIsSimInserted = true;
                    mTextView.setText(getString(R.string.aqc_sim_hotplug_tip1));
                } else {
                    mIsSimInserted = false;
                    if(SimDetectActivity.isSlotInserted()) {//检测到slot
                        mTextView.setText(getString(R.string.aqc_sim_hotplug_tip2));
                        mCardSoltTip.setText(getString(R.string.aqc_card_slot_tip2));
                        new Thread(mRunnable).start();
                    } else {//未检测到slot
                        mTextView.setText(getString(R.string.aqc_sim_hotplug_tip2));
                        mCardSoltTip.setText(getString(R.string.aqc_card_slot_tip1));
                        new Thread(mCardSoltRunnable).start();
                    }
                }
            }

        }
    }
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Volume up, home and back are handled only when is_aqc_testing is true; otherwise they
        // fall through to the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (getIntent().getBooleanExtra("is_aqc_testing", false)) {
                    Intent intent = new Intent(this, AqcVerifyTest.class);
                    intent.putExtra("aqc_result", "previous");
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_BACK:
                if (getIntent().getBooleanExtra("is_aqc_testing", false)) {
                    TwoButtonDialogUtils.showDialogCustom(this, R.string.dialog_exit, R.string.test_running, new TwoButtonDialogUtils.OnDialogClicked() {
                        @Override
                        public void onPositiveClicked() {
                            // Finishing here sets no result, so the caller gets whatever result
                            // was set earlier, or RESULT_CANCELED.
                            finish();
                        }

                        @Override
                        public void onNegativeClicked() {}
                    });
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onKeyUp(keyCode, event);
    }
}
