/*
 * Lets the user tick any of four refresh rates (60, 90, 120 and 144 Hz) and enter a whole-number
 * time, then starts or stops LcmDynRefeshRateService with those choices. The ticks live in a
 * static array of 0/1 flags, so they survive the activity being recreated within the same process.
 * The start button stays disabled until at least one rate is ticked. On creation the activity asks
 * ActivityManager whether the service is already running; if it is, the button shows the stop
 * label and the check boxes are locked.
 */
package com.cymerio.engineermode.verifytest.lcm;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;

import java.util.List;

public class LcmDynRefeshRateActivity extends Activity {

    private static final String TAG = "LcmDynRefeshRateActivity";

    /**
     * Index 0 is 60 Hz, 1 is 90 Hz, 2 is 120 Hz and 3 is 144 Hz. A slot is 1 when ticked, and the
     * array itself is sent to the service as the "rate" extra.
     */
    private static int[] mCheckList = {0, 0, 0, 0};
    /**
     * True while the button acts as stop; the click handler toggles it, and onCreate sets it when
     * the service is found running.
     */
    private boolean mRunning = false;
    CheckBox HyBird60Hz,HyBird90Hz,HyBird120Hz,HyBird144Hz;
    EditText mEditTextTime;
    Button mButtonStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lcm_dyn_refesh_rate);

        HyBird60Hz =  (CheckBox) findViewById(R.id.check_box_60);
        HyBird90Hz =   (CheckBox) findViewById(R.id.check_box_90);
        HyBird120Hz =  (CheckBox) findViewById(R.id.check_box_120);
        HyBird144Hz =  (CheckBox) findViewById(R.id.check_box_144);

        HyBird90Hz.setText("90Hz");
        HyBird60Hz.setText("60Hz");
        HyBird120Hz.setText("120Hz");
        HyBird144Hz.setText("144Hz");

        mEditTextTime = (EditText) findViewById(R.id.check_box_auto_time);
        mButtonStart = (Button) findViewById(R.id.button_start);

        // Check states are restored from mCheckList before the listeners are attached, so
        // restoring them does not invoke mOnCheckedChangeListener.
        HyBird90Hz.setChecked(mCheckList[1] == 0 ? false : true);
        HyBird60Hz.setChecked(mCheckList[0] == 0 ? false : true);
        HyBird120Hz.setChecked(mCheckList[2] == 0 ? false : true);
        HyBird144Hz.setChecked(mCheckList[3] == 0 ? false : true);

        // The sum counts the ticked rates: {1, 0, 1, 0} gives 2 and enables start, while all zeros
        // disables it.
        int enable = (mCheckList[0] + mCheckList[1] + mCheckList[2] + mCheckList[3]);
        if (enable > 0) {
            mButtonStart.setEnabled(true);
        } else {
            mButtonStart.setEnabled(false);
        }

        // The name must match the service's full class name exactly, because isServiceWork
        // compares it with getClassName.
        if (isServiceWork("com.cymerio.engineermode.verifytest.lcm.LcmDynRefeshRateService")) {
            mButtonStart.setText(R.string.lcm_dyn_refesh_stop);
            setAllCheckBoxEnable(false);
            mRunning = true;
        }

        HyBird90Hz.setOnCheckedChangeListener(mOnCheckedChangeListener);
        HyBird60Hz.setOnCheckedChangeListener(mOnCheckedChangeListener);
        HyBird120Hz.setOnCheckedChangeListener(mOnCheckedChangeListener);
        HyBird144Hz.setOnCheckedChangeListener(mOnCheckedChangeListener);

        mButtonStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRunning) {
                    stoptServer();
                    mRunning = false;
                    mButtonStart.setText(R.string.lcm_dyn_refesh_start);
                    setAllCheckBoxEnable(true);
                } else {
                    String time = mEditTextTime.getText().toString();
                    // Empty input or a value below 1 shows a toast and leaves the state unchanged;
                    // for example "0" is rejected and "5" starts the service with a time of 5.
                    if (null == time || time.length() < 1 || Integer.parseInt(time) < 1) {
                        Toast.makeText(LcmDynRefeshRateActivity.this, "Time error!", Toast.LENGTH_SHORT).show();
                    } else {
                        mRunning = true;
                        startServer(Integer.parseInt(time));
                        mButtonStart.setText(R.string.lcm_dyn_refesh_stop);
                        setAllCheckBoxEnable(false);
                    }
                }
            }
        });
    }

    private void setAllCheckBoxEnable(boolean state) {
        HyBird90Hz.setEnabled(state);
        HyBird60Hz.setEnabled(state);
        HyBird120Hz.setEnabled(state);
        HyBird144Hz.setEnabled(state);
    }

    private boolean isServiceWork(String serviceName) {
        ActivityManager myManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Asks for at most 200 running services, scans the list from last to first, and stops at
        // the first matching class name.
        List<ActivityManager.RunningServiceInfo> mList = myManager.getRunningServices(200);
        if (null == mList) {
            LogUtil.v(TAG, "service list null");
            return false;
        }
        LogUtil.v(TAG, "List.size():" + mList.size());
        for (int i = mList.size() - 1; i >= 0; i--) {
            if (serviceName.equals(mList.get(i).service.getClassName())) {
                LogUtil.v(TAG, "position:" + i);
                return true;
            }
        }
        return false;
    }

    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            LogUtil.i(TAG, "check_box_Id:" + buttonView.getId() + ",Checked:" + isChecked);

            // Maps the changed box to its slot by view ID, then recomputes whether start is
            // allowed after every change.
            if (buttonView.getId() == R.id.check_box_60) {
                mCheckList[0] = isChecked ? 1 : 0;
            } else if (buttonView.getId() == R.id.check_box_90) {
                mCheckList[1] = isChecked ? 1 : 0;
            } else if (buttonView.getId() == R.id.check_box_120) {
                mCheckList[2] = isChecked ? 1 : 0;
            } else if (buttonView.getId() == R.id.check_box_144) {
                mCheckList[3] = isChecked ? 1 : 0;
            }

            int enable = (mCheckList[0] + mCheckList[1] + mCheckList[2] + mCheckList[3]);
            if (enable > 0) {
                mButtonStart.setEnabled(true);
            } else {
                mButtonStart.setEnabled(false);
            }
        }
    };

    private void startServer(int time) {
        try {
            Intent intent = new Intent(this, LcmDynRefeshRateService.class);
            // The 0/1 array is sent in slot order 60, 90, 120, 144 Hz, and the time goes as an int
            // extra.
            intent.putExtra("rate", mCheckList);
            intent.putExtra("time", time);
            startService(intent);
        } catch (Exception e) {
            LogUtil.i(TAG, "startServer Exception:" + e);
        }
    }

    private void stoptServer() {
        try {
            Intent intent = new Intent(this, LcmDynRefeshRateService.class);
            // Exceptions from stopping the service or from the one-second sleep are only logged;
            // the click handler resets the button and check boxes afterwards in either case.
            stopService(intent);
            Thread.sleep(1000);
        } catch (Exception e) {
            LogUtil.i(TAG, "stoptServer Exception:" + e);
        }
    }
}
