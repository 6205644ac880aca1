/*
 * Shows one button for each refresh rate returned by
 * LcmRefreshRateActivity.getSupportedRefreshRate, plus a label with the actual refresh rate
 * refreshed every 500 ms while the screen is in the foreground. onCreate fills
 * mConfigureRefreshRateList before initView builds the buttons from it, so that order is required.
 * onResume starts the self-repeating updateRunnable on myHandler. onPause removes all of its
 * callbacks and messages and calls RefreshRateRequester.restoreRefreshRate, so a rate picked by a
 * button applies only while the screen is visible.
 */
package com.cymerio.engineermode;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cymerio.engineermode.utils.LogUtil;

import java.util.ArrayList;
import java.util.Locale;

public class LcmConfigureRateActivity extends Activity {
    private final String TAG = "LcmConfigureRate";
    private TextView mTxtLcmRateOnTime;
    private LinearLayout mLinearLayout;
    private MyHandler myHandler;

    /**
     * Boxed copy of the supported rates; an empty array leaves the container without buttons.
     */
    private ArrayList<Float> mConfigureRefreshRateList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lcm_configure_rate);
        myHandler = new MyHandler();
        initData();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startTest();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopTest();
    }

    private void initView() {
        mTxtLcmRateOnTime = (TextView) findViewById(R.id.id_lcm_rate_on_time);
        mLinearLayout = (LinearLayout) findViewById(R.id.lcm_configure_rate_container);
        for (int i = 0; i < mConfigureRefreshRateList.size(); i++) {
            LogUtil.d(TAG, "mConfigureRefreshRateList = " + String.valueOf(mConfigureRefreshRateList.get(i)));
            Button button = new Button(this);
            // Example: a rate of 60f gives the tip text followed by "60.00HZ"; Locale.ENGLISH
            // keeps a dot as the decimal separator.
            String StrTemp = getResources().getString(R.string.lcm_configure_rate_tip) + String.format(Locale.ENGLISH,"%.2f", mConfigureRefreshRateList.get(i)) + "HZ";
            button.setText(StrTemp);
            button.setOnClickListener(new ButtonOnClickListener(mConfigureRefreshRateList.get(i)));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(20, 50, 20, 50);
            mLinearLayout.addView(button, params);
        }
    }

    private void initData() {
        float [] mRefreshRateList = LcmRefreshRateActivity.getSupportedRefreshRate(this);
        for (float temp : mRefreshRateList) {
            mConfigureRefreshRateList.add(temp);
        }
    }

    /**
     * Each run queues one message to refresh the label and schedules itself again, so the chain
     * runs until removeCallbacksAndMessages(null) clears it.
     */
    private Runnable updateRunnable = new Runnable() {
        public void run() {
            Message msg = myHandler.obtainMessage();
            msg.obj = "updateLcmRateOnTime";
            myHandler.sendMessage(msg);
            myHandler.postDelayed(updateRunnable, 500);
        }
    };

    private void startTest() {
        // The first refresh comes 500 ms after resume, and onPause ends the chain, so only one
        // chain is running at a time.
        myHandler.postDelayed(updateRunnable, 500);
    }

    private void stopTest() {
        // A null token removes every pending runnable and message on this handler, including the
        // next scheduled updateRunnable.
        myHandler.removeCallbacksAndMessages(null);
        RefreshRateRequester.restoreRefreshRate();
    }

    public String getStrLcmRateOntime() {
        String str = getResources().getString(R.string.lcm_rate_on_time)
                + LcmRefreshRateActivity.getActualRefreshRate(this) + "HZ";
        return str;
    }

    /**
     * The message content is ignored; any message re-reads the actual rate into the label.
     */
    class MyHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            mTxtLcmRateOnTime.setText(getStrLcmRateOntime());
        }
    }

    class ButtonOnClickListener implements View.OnClickListener {
        /**
         * Each button keeps its own rate, taken from the list when the buttons are built.
         */
        private float mSetRefreshRate;

        public ButtonOnClickListener(float setRate) {
            mSetRefreshRate = setRate;
        }

        @Override
        public void onClick(View v) {
            LogUtil.d(TAG, "mSetRefreshRate = " + mSetRefreshRate);
            RefreshRateRequester.setRefreshRate(getContentResolver(), mSetRefreshRate);
        }
    }
}
