/*
 * Shows one button per supported display refresh rate and, while the screen is in the foreground,
 * updates a label with the actual panel rate every 500 ms. Tapping a rate button starts
 * LcmDynConfigureRateService with that rate as a float "currentRate" extra, and the stop button
 * stops that service. onCreate must fill the rate list before it builds the views. Polling starts
 * in onResume and is cancelled in onPause, so it runs only while the screen is visible.
 */
package com.cymerio.engineermode.verifytest.lcm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cymerio.engineermode.LcmRefreshRateActivity;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;

import java.util.ArrayList;
import java.util.Locale;

public class LcmDynConfigureRateActivity extends Activity {
    private final String TAG = "LcmDynConfigureRateActivity";
    private TextView  mTxtLcmRateOnTime;
    private Button mStopBtn;
    private LinearLayout mLinearLayout;
    /**
     * Filled once by initData from the supported-rate array, in the same order; each entry becomes
     * one button in the container.
     */
    private ArrayList<Float> mConfigureRefreshRateList =new ArrayList<Float>();
    private MyHandler myHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lcm_configure_rate);
        myHandler = new MyHandler();
        // initData must run before initView, because initView creates its buttons from
        // mConfigureRefreshRateList; in the other order the list would still be empty and no rate
        // buttons would appear.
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

    private void initView(){
        mTxtLcmRateOnTime = (TextView) findViewById(R.id.id_lcm_rate_on_time);
        mLinearLayout = (LinearLayout) findViewById(R.id.lcm_configure_rate_container);
        mStopBtn = (Button) findViewById(R.id.lcm_configure_rate_stop);
        mStopBtn.setVisibility(View.VISIBLE);
        for (int i=0;i<mConfigureRefreshRateList.size();i++){
            LogUtil.d(TAG,"mConfigureRefreshRateList = "+mConfigureRefreshRateList.get(i));
            Button button = new Button(this);
            String StrTemp = getResources().getString(R.string.lcm_configure_rate_tip);
            // The label is the tip text, then the rate with two decimals, then "HZ": 59.94 becomes
            // "59.94HZ" and 60 becomes "60.00HZ". Locale.ENGLISH keeps a dot as the decimal
            // separator whatever the device locale is.
            StrTemp = StrTemp+String.format(Locale.ENGLISH,"%.2f",mConfigureRefreshRateList.get(i))+"HZ";
            button.setText(StrTemp);
            // Each listener keeps its own copy of the rate, so a button always requests the value
            // printed on it.
            button.setOnClickListener(new ButtonOnClickListener(mConfigureRefreshRateList.get(i)));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(20 , 50 , 20 , 50);
            mLinearLayout.addView(button, params);
        }
        mStopBtn.setOnClickListener(mStopBtnClickListener);
    }

    private void initData() {
        float[] mRefreshRateList = LcmRefreshRateActivity.getSupportedRefreshRate(this);
        for (float temp : mRefreshRateList) {
            mConfigureRefreshRateList.add(temp);
        }
    }

    private void startTest(){
        myHandler.postDelayed(updateRunnable , 500 ); // here the runnable gets executed one time every 500ms

    }

    private void stopTest(){
        // A null token removes every pending callback and message, so both the self-rescheduling
        // updateRunnable and any label update still in the queue are dropped.
        myHandler.removeCallbacksAndMessages(null);
    }

    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            // Each run queues one label update and then reposts itself, so the refresh repeats
            // every 500 ms until stopTest clears the queue; MyHandler does not read the obj
            // string.
            Message msg = myHandler.obtainMessage();
            msg.obj = "updateLcmRateOnTime";
            myHandler.sendMessage(msg);
            myHandler.postDelayed(updateRunnable, 500);
        }
    };

    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // The handler is built in onCreate, so it is bound to the main thread's looper and may
            // touch the TextView here.
            mTxtLcmRateOnTime.setText(getStrLcmRateOntime());
        }
    }
    public String getStrLcmRateOntime(){
        String str = getResources().getString(R.string.lcm_rate_on_time);
        str = str+LcmRefreshRateActivity.getActualRefreshRate(this)+"HZ";
        return str;
    }

    private void startServer(float rate) {
        try {
            Intent intent = new Intent(this, LcmDynConfigureRateService.class);
            // The service reads this float under the key "currentRate"; an intent without that
            // extra makes the service stop itself.
            intent.putExtra("currentRate", rate);
            startService(intent);
        } catch (Exception e) {
            LogUtil.i(TAG, "startServer Exception:" + e);
        }
    }

    private void stoptServer() {
        // Exceptions from stopping the service or from the one-second sleep are only logged, never
        // rethrown.
        try {
            Intent intent = new Intent(this, LcmDynConfigureRateService.class);
            stopService(intent);
            Thread.sleep(1000);
        } catch (Exception e) {
            LogUtil.i(TAG, "stoptServer Exception:" + e);
        }
    }

    private View.OnClickListener mStopBtnClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View view){
            stoptServer();
        }
    };

    class ButtonOnClickListener implements View.OnClickListener {
        private float mSetRefreshRate;
        public ButtonOnClickListener(float rate){
            mSetRefreshRate = rate;
        }
        @Override
        public void onClick(View v) {
            LogUtil.d(TAG,"mSetRefreshRate = "+mSetRefreshRate);
            startServer(mSetRefreshRate);
        }
    }
}
