/*
 * Full-screen activity that shows a QR code of the eMMC ID and gates a factory reset on SIM state.
 * The reset button is enabled only after no SIM is reported and the card slot is found inserted.
 * onCreate sets the starting state, a SIM_STATE_CHANGED receiver repeats the same check, and a
 * background runnable polls the slot while it is missing. Confirming the reset dialog re-checks
 * slot and SIM. It then opens ClearLockActivity when a secure lock is set, or otherwise runs
 * SystemRestore.
 */
package com.cymerio.engineermode.verifytest.aqc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.SystemProperties;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.ClearLockActivity;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.SimDetectActivity;
import com.cymerio.engineermode.socketcommand.SimState;
import com.cymerio.engineermode.utils.FileUtil;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.SystemRestore;
import com.cymerio.engineermode.utils.SystemUtil;
import com.zxing.encoding.EncodingHandler;

public class OqcFactoryReset extends Activity {
    private static final String TAG = "OqcFactoryReset";

    private MyBroadcastReceiver mBroadCastReceiver = null;
    private Button mButton;
    private ImageView mImageView;
    private Bitmap mEmmcidBitmap;
    private TextView mSimTipTv;
    private TextView mCardSoltTipTv;
    /**
     * Set on the main thread by the receiver and read by the polling thread to choose which tip to
     * show after its wait.
     */
    private boolean mIsSimInserted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // ORs the immersive and full-screen flags into the current visibility instead of replacing
        // it.
        getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        setContentView(R.layout.oqc_factory_reset);
        mButton = (Button) findViewById(R.id.oqc_factory_reset);
        mImageView = (ImageView) findViewById(R.id.oqc_reset_qrcode);
        mSimTipTv = (TextView) findViewById(R.id.oqc_sim_tips);
        mCardSoltTipTv = (TextView) findViewById(R.id.oqc_card_slot_tips);
        mButton.setOnClickListener(mRestoreOnClickListener);
        // Starts disabled; only the no-SIM, slot-inserted path enables it.
        mButton.setEnabled(false);
        setQRImage();
        // for checking SIM card status
        if (new SimState(this).command(null).contains("SIM")) {
            mSimTipTv.setText(getString(R.string.aqc_sim_hotplug_tip1));
        } else {
            mIsSimInserted = false;
            // for checking SIM card slot is plug
            if (SimDetectActivity.isSlotInserted()) {
                mSimTipTv.setText(getString(R.string.aqc_sim_hotplug_tip2));
                mCardSoltTipTv.setText(getString(R.string.oqc_card_slot_tip_ok));
                mButton.setEnabled(true);
            } else {
                mSimTipTv.setText(getString(R.string.aqc_sim_hotplug_tip2));
                mCardSoltTipTv.setText(getString(R.string.aqc_card_slot_tip1));
                // Slot missing: poll for it off the main thread.
                new Thread(mCardSoltRunnable).start();
            }
        }

        // register SIM state receiver
        registerSimCard();
    }

    private void setQRImage() {
        String barcode = FileUtil.getEmmcId();
        // A missing ID is encoded as the text "null", so a QR image is still drawn; only an empty
        // ID skips encoding.
        if (barcode == null) {
            barcode = "null";
        }

        if (null != barcode && barcode.length() > 0) {
            try {
                // Failures while encoding or setting the image are printed and leave the view
                // without the QR background.
                mEmmcidBitmap = EncodingHandler.createQRImage(barcode, 500);
                mImageView.setBackground(new BitmapDrawable(getResources(), mEmmcidBitmap));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void registerSimCard() {
        mBroadCastReceiver = new MyBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter(
                "android.intent.action.SIM_STATE_CHANGED");
        registerReceiver(mBroadCastReceiver, intentFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mBroadCastReceiver != null) {
            unregisterReceiver(mBroadCastReceiver);
            // Nulled after unregistering so the guard above skips it on any later call.
            mBroadCastReceiver = null;
        }
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread and can update views
     * directly.
     */
    class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtil.d(TAG, "action: " + action);

            if (null == action) {
                return;
            }

            if (action.equals("android.intent.action.SIM_STATE_CHANGED")) {
                String prop = new SimState(OqcFactoryReset.this).command(null);
                LogUtil.v(TAG, "satus: " + prop);
                // Read only for logging; the decision below uses the SimState reply.
                String simstate = SystemProperties.get("gsm.sim.state", "ABSENT,ABSENT");
                LogUtil.d(TAG, "gsm.sim.state: " + simstate);
                // Same branching as onCreate, except a detected SIM also sets mIsSimInserted;
                // nothing here disables the button again once enabled.
                if (prop.contains("SIM")) {
                    mIsSimInserted = true;
                    mSimTipTv.setText(getString(R.string.aqc_sim_hotplug_tip1));
                } else {
                    mIsSimInserted = false;
                    // for checking SIM card slot is plug
                    if (SimDetectActivity.isSlotInserted()) {
                        mSimTipTv.setText(getString(R.string.aqc_sim_hotplug_tip2));
                        mCardSoltTipTv.setText(getString(R.string.oqc_card_slot_tip_ok));
                        mButton.setEnabled(true);
                    } else {
                        mSimTipTv.setText(getString(R.string.aqc_sim_hotplug_tip2));
                        mCardSoltTipTv.setText(getString(R.string.aqc_card_slot_tip1));
                        // Each such broadcast with the slot missing starts another polling thread.
                        new Thread(mCardSoltRunnable).start();
                    }
                }
            }
        }

    }

    private View.OnClickListener mRestoreOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AlertDialog.Builder builder = new AlertDialog.Builder(OqcFactoryReset.this);
            builder.setTitle(R.string.reset);
            builder.setPositiveButton(android.R.string.ok, mPositiveButtonListener);
            builder.setNegativeButton(android.R.string.cancel, mNegativeButtonListener);
            LogUtil.d(TAG, "RESTORE_DIALOG_ID");
            AlertDialog dialog = builder.create();
            // A touch outside the dialog does not close it.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    };

    private DialogInterface.OnClickListener mPositiveButtonListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // Slot and SIM are checked again at confirm time, since either may have changed after
            // the button was enabled. No slot, or a SIM present, shows a toast and nothing is
            // reset.
            if (SimDetectActivity.isSlotInserted()) {
                if (new SimState(OqcFactoryReset.this).command(null).contains("SIM")) {
                    Toast.makeText(OqcFactoryReset.this, R.string.aqc_sim_hotplug_tip1, 500).show();
                } else {
                    // With a secure keyguard, ClearLockActivity opens with intent_type 1 instead
                    // of restoring directly.
                    if (SystemUtil.isKeyguardSecure(getApplicationContext())) {
                        Intent intent1 = new Intent(OqcFactoryReset.this, ClearLockActivity.class);
                        intent1.putExtra("intent_type", 1);
                        startActivity(intent1);
                    } else {
                        SystemRestore sr = new SystemRestore(OqcFactoryReset.this, false);
                        sr.restore();
                    }
                }
            } else {
                Toast.makeText(OqcFactoryReset.this, R.string.diag_socket_slot_tip, 500).show();
            }
        }
    };

    private DialogInterface.OnClickListener mNegativeButtonListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            if (dialogInterface != null) {
                dialogInterface.dismiss();
            }
        }
    };

    /**
     * Runs on a worker thread. It polls the slot every 500 ms, waits 6 s, then checks again before
     * enabling reset. For example, a slot inserted 1.2 s after start is seen at about the 1.5 s
     * poll, and the button is enabled at about 7.5 s. UI changes go through runOnUiThread.
     */
    Runnable mCardSoltRunnable = new Runnable() {
        public void run() {
            while (true) {
                if (SimDetectActivity.isSlotInserted()) {
                    LogUtil.d(TAG, "mCardSoltRunnable: SLOT_INSERTED");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mCardSoltTipTv.setText(getString(R.string.aqc_card_slot_tip3));
                        }
                    });
                    break;
                }
                AppFeature.sleep(500);
            }

            AppFeature.sleep(6 * 1000);
            // Read off the main thread; when set, only the SIM tip is shown and the button is left
            // as it is.
            if (mIsSimInserted) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSimTipTv.setText(getString(R.string.aqc_sim_hotplug_tip1));
                    }
                });
            } else {
                // for checking SIM card slot is plug
                if (SimDetectActivity.isSlotInserted()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mSimTipTv.setText(getString(R.string.aqc_sim_hotplug_tip2));
                            mCardSoltTipTv.setText(getString(R.string.oqc_card_slot_tip_ok));
                            mButton.setEnabled(true);
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mSimTipTv.setText(getString(R.string.aqc_sim_hotplug_tip2));
                            mCardSoltTipTv.setText(getString(R.string.aqc_card_slot_tip1));
                        }
                    });
                    // Slot gone again after the wait: a fresh thread runs this same runnable, so
                    // polling restarts from the top.
                    new Thread(mCardSoltRunnable).start();
                }
            }

        }
    };
}
