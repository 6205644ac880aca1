/*
 * Runs an engineer-mode screen that switches the device between a physical SIM and an eSIM by
 * sending AT commands, and shows the current mode and the eSIM's EID. The screen closes at once
 * unless a system property authorizes it. Each resume reads the mode from a status file and shows
 * it. Each button starts one worker thread that sends commands and posts result codes to mHandler.
 * The handler dismisses the progress dialog and updates the status label on the UI thread, and it
 * is the only place the label changes.
 */
package com.cymerio.engineermode;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.cymerio.engineermode.utils.ATcommand;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.SystemUtil;

public class ESimTestActivity extends Activity {

    private static final String TAG = "ESimTestActivity";

    private Button simSwitchBt;
    private Button esimSwitchBt;
    private TextView currStatusTv;

    private static final int STATUS_SIM = 101;
    private static final int STATUS_ESIM = 102;
    private static final int STATUS_UNKNOWN = 100;
    /**
     * Static, so all instances share it and it outlives a recreated activity; onResume overwrites
     * it from getCurrentStatus each time.
     */
    private static int CURR_STATUS = STATUS_UNKNOWN;

    private static final int ESIM_SWITCH_SUCCEED = 1;
    private static final int ESIM_SWITCH_FAILED = 2;
    private static final int SIM_SWITCH_SUCCEED = 3;
    private static final int SIM_SWITCH_FAILED = 4;
    private static final int GET_CUR_STATUS_FAILED = 5;
    private static final int READ_EID_FAILED = 6;
    private static final int READ_EID_SUCCEED = 7;

    private ProgressDialog mProgressDialog;

    /**
     * Starts as a thread that is never started, so isAlive() is false and the first click goes
     * through; each click then replaces it with the running worker.
     */
    Thread mThread = new Thread();

    private static final String ESIM_STATUS_PATH = "/sys/devices/soc1/esim";

    /**
     * Written by the worker thread before it posts READ_EID_SUCCEED, and read by the handler when
     * that message arrives.
     */
    private String EID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_esim_test);
        LogUtil.d(TAG, "onCreate");

        simSwitchBt = (Button) findViewById(R.id.switch_to_sim_id);
        esimSwitchBt = (Button) findViewById(R.id.switch_to_esim_id);
        currStatusTv = (TextView) findViewById(R.id.current_sim_status_id);

        mProgressDialog = new ProgressDialog(this);
        // With cancel disabled the dialog stays up until handleMessage dismisses it after a result
        // comes back.
        mProgressDialog.setCancelable(false);

        String flag = SystemUtil.getSystemProperty(
                "sys.engineermode.authorized", "0");
        // Any value other than exactly "yes" closes the screen, including an unset property, which
        // yields the default "0".
        if (!"yes".equals(flag)) {
            Toast.makeText(
                    this,
                    getString(R.string.engineer_authorized_no),
                    Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.d(TAG, "onResume");

        // Rather than setting the label directly, the initial state is shown by posting the same
        // codes the switch threads use, so one handler path draws every state.
        CURR_STATUS = getCurrentStatus();
        if (CURR_STATUS == STATUS_UNKNOWN) {
            LogUtil.d(TAG, "get sim status failed!");
            Toast.makeText(this, getString(R.string.get_sim_status_failed), Toast.LENGTH_SHORT).show();
            mHandler.sendEmptyMessage(GET_CUR_STATUS_FAILED);
        } else if (CURR_STATUS == STATUS_ESIM) {
            mHandler.sendEmptyMessage(ESIM_SWITCH_SUCCEED);
        } else {
            mHandler.sendEmptyMessage(SIM_SWITCH_SUCCEED);
        }

        // The listeners are set again on every resume, and each new one replaces the one before.
        esimSwitchBt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only one switch may run at a time; a click while a worker is alive shows a toast
                // and starts nothing.
                if (mThread.isAlive()) {
                    Toast.makeText(ESimTestActivity.this,
                            getString(R.string.switching_please_wait), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!mProgressDialog.isShowing()) {
                    mProgressDialog.setMessage(getString(R.string.switching_please_wait));
                    mProgressDialog.show();
                }
                mThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String result = new ATcommand().send("AT+BK_ESIM=1");
                        LogUtil.d(TAG, "switch to esim, result1: " + result);
                        // A switch counts as done only when the reply is non-null and contains
                        // "ATOK"; a null reply or any other text is a failure.
                        if (result != null && result.contains("ATOK")) {
                            // Posted before the EID is read, so the dialog closes and the label
                            // shows eSIM while the read goes on; mThread is still alive, so clicks
                            // are still refused.
                            mHandler.sendEmptyMessage(ESIM_SWITCH_SUCCEED);
                            //read EID
                            result = new ATcommand().send("AT+BK_ESIM=2");
                            LogUtil.d(TAG, "state: " + result);
                            if (result != null && result.contains("ATOK")) {
                                try {
                                    // The EID is the text between the first and second double
                                    // quote: a reply a"b"c splits into [a, b, c] and gives "b". A
                                    // reply with no quote yields one element, so temps[1] throws
                                    // and the catch posts READ_EID_FAILED.
                                    String[] temps = result.split("\"");
                                    EID = temps[1];
                                    LogUtil.d(TAG, "EID: " + EID);
                                    mHandler.sendEmptyMessage(READ_EID_SUCCEED);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    LogUtil.e(TAG, "read EID exception!");
                                    mHandler.sendEmptyMessage(READ_EID_FAILED);
                                }
                            } else {
                                mHandler.sendEmptyMessage(READ_EID_FAILED);
                            }
                        } else {
                            mHandler.sendEmptyMessage(ESIM_SWITCH_FAILED);
                        }
                    }
                });
                mThread.start();
            }
        });

        simSwitchBt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mThread.isAlive()) {
                    Toast.makeText(ESimTestActivity.this,
                            getString(R.string.switching_please_wait),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!mProgressDialog.isShowing()) {
                    mProgressDialog.setMessage(getString(R.string.switching_please_wait));
                    mProgressDialog.show();
                }
                mThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String result = new ATcommand().send("AT+BK_ESIM=3");
                        LogUtil.d(TAG, "switch to sim, result: " + result);
                        if (result != null && result.contains("ATOK")) {
                            // Unlike the eSIM path, no EID is read here, so the label ends at
                            // plain "SIM".
                            mHandler.sendEmptyMessage(SIM_SWITCH_SUCCEED);
                        } else {
                            mHandler.sendEmptyMessage(SIM_SWITCH_FAILED);
                        }
                    }
                });
                mThread.start();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "onDestroy");
        if (mThread.isAlive()) {
            mThread.interrupt();
            mThread = null;
        }
        if (mHandler != null) {
            // Clears any result still queued, so no label update is handled for a destroyed
            // activity.
            mHandler.removeCallbacksAndMessages(null);
        }
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        if (mProgressDialog != null) {
            mProgressDialog = null;
        }
    }

    /**
     * Built with the no-argument constructor while the activity is created on the main thread, so
     * handleMessage runs on the UI thread and worker threads may safely post to it.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            LogUtil.d(TAG, "what: " + msg.what);
            // onDestroy sets the dialog to null, so a message that arrives later is dropped here
            // before any view is touched.
            if (mProgressDialog == null) {
                return;
            }
            // Every code closes the dialog, including the ones posted from onResume when no dialog
            // is showing.
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            switch (msg.what) {
                case ESIM_SWITCH_SUCCEED:
                    currStatusTv.setText(getString(R.string.current_status) + ": eSIM");
                    currStatusTv.setBackgroundColor(getResources().getColor(R.color.color_green));
                    break;

                case ESIM_SWITCH_FAILED:
                    LogUtil.d(TAG, "switch to esim failed!");
                    currStatusTv.setText(getString(R.string.switch_to_esim_failed));
                    currStatusTv.setBackgroundColor(getResources().getColor(R.color.color_red));
                    break;

                case SIM_SWITCH_SUCCEED:
                    currStatusTv.setText(getString(R.string.current_status) + ": SIM");
                    currStatusTv.setBackgroundColor(getResources().getColor(R.color.color_green));
                    break;

                case SIM_SWITCH_FAILED:
                    LogUtil.d(TAG, "switch to sim failed!");
                    currStatusTv.setText(getString(R.string.switch_to_sim_failed));
                    currStatusTv.setBackgroundColor(getResources().getColor(R.color.color_red));
                    break;

                case GET_CUR_STATUS_FAILED:
                    currStatusTv.setText(getString(R.string.get_sim_status_failed));
                    currStatusTv.setBackgroundColor(getResources().getColor(R.color.color_red));
                    break;

                case READ_EID_FAILED:
                    currStatusTv.setText(getString(R.string.get_eid_failed));
                    currStatusTv.setBackgroundColor(getResources().getColor(R.color.color_red));
                    break;

                case READ_EID_SUCCEED:
                    // Replaces the plain eSIM text posted earlier by the same worker with the mode
                    // and the parsed EID.
                    currStatusTv.setText(getString(R.string.current_status) + ": eSIM" + "\n  EID: " + EID);
                    currStatusTv.setBackgroundColor(getResources().getColor(R.color.color_green));
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Maps the reply: "1" gives STATUS_ESIM, null or "error" gives STATUS_UNKNOWN, and any other
     * text, such as "0" or "", gives STATUS_SIM.
     */
    private int getCurrentStatus() {
        int status = STATUS_UNKNOWN;
        String result = AppFeature.sendMessage("read_policy_file "+ ESIM_STATUS_PATH);
        LogUtil.d(TAG, "sim status: " + result);
        if (result != null && !"error".equals(result)) {
            if ("1".equals(result)) {
                status = STATUS_ESIM;
            } else {
                status = STATUS_SIM;
            }
        }
        return status;
    }
}
