/*
 * Runs an accelerometer self-test and, where the feature flags allow, one or two magnetometer
 * self-tests on a background thread, then shows pass or fail for each on screen. The button
 * listener starts a worker only when none exists and posts a message that clears the old results.
 * The worker fills three shared result strings, then posts a message. The handler, on the main
 * thread, writes those strings into the text views and drops the worker reference. Compass rows
 * turned off by feature flags are hidden in onCreate, and their results are preset to the success
 * text.
 */
package com.cymerio.engineermode.sensor;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;
import com.quaveria.EngineerSensorTestResult;
import com.quaveria.EngineerVivoSensorTest;

public class GSensorSelfCheck extends Activity {
    private final String TAG = "GSensorSelfCheck";

    private TextView g_self_check;
    private TextView elec_cmps_self_check;
    private TextView elec_cmps_2_self_check;
    private Button button_sc;
    private int x;
    
    private EngineerVivoSensorTest mEngineerVivoSensorTest = null;
    /**
     * Output buffers for getAllTestResult, shared by all three tests, so after a run they hold the
     * values of whichever test ran last; they are only logged, never shown.
     */
    private float TestVal[] = new float[3];
    private float DefBase[] = new float[3];
    private float MinBase[] = new float[3];
    private float MaxBase[] = new float[3];

    private Thread mThread;
    private MyHandler mHandler;
    private final int MSG_UPDATE_SELF_CHECK_RET = 1;
    private final int CLEAN_LAST_RESULT = 2;

    /**
     * Result text per sensor, written by the worker thread and read by the handler when it
     * refreshes the views.
     */
    private String mGsSelfCheckRet = "";
    private String mCompassSelfCheckRet = "";
    private String mCompass2SelfCheckRet = "";	
    /***用于消息处理***/
    private class MyHandler extends Handler {
	@Override
	public void handleMessage(Message msg) {
	    switch (msg.what) {
	    // Posted by the worker after all enabled tests: appends each stored result to its label,
	    // then clears mThread so the button can start a new run.
	    case MSG_UPDATE_SELF_CHECK_RET:
                g_self_check.setText(getString(R.string.g_self_check)+mGsSelfCheckRet);
                elec_cmps_self_check.setText(getString(R.string.elec_cmps_self_check)+mCompassSelfCheckRet);
                elec_cmps_2_self_check.setText(getString(R.string.elec_cmps_2_self_check)+mCompass2SelfCheckRet);
		mThread.interrupt();
		mThread = null;
		break;
            // Posted right after a new worker starts, so the labels show bare titles while the run
            // is in progress.
            case CLEAN_LAST_RESULT:
                g_self_check.setText(getString(R.string.g_self_check));
                elec_cmps_self_check.setText(getString(R.string.elec_cmps_self_check));
                elec_cmps_2_self_check.setText(getString(R.string.elec_cmps_2_self_check));
                break;
	    default:
	        break;
	    }
	}
    }
    private View.OnClickListener zcalibration_start = new View.OnClickListener() {
	public void onClick(View v) {
	    // mThread doubles as a busy flag: it is non-null from here until the update message is
	    // handled, so a second tap during a run is only logged.
	    if (null == mThread) {
		mThread = new Thread(GSensorSelfCheck_2);
		mThread.start();
		mHandler.sendEmptyMessage(CLEAN_LAST_RESULT);
	    } else {
		LogUtil.d(TAG, "mThread is not null yet!");
	    }
	}
    };
    
    /**用于执行G_Sensor自检的线程**/
    public Runnable GSensorSelfCheck_2 = new Runnable() {
	
	public void run() {
    try{
	    LogUtil.d(TAG," GSensorSelfCheck run ");
	    EngineerSensorTestResult result = new EngineerSensorTestResult();
	    EngineerSensorTestResult result_mag = new EngineerSensorTestResult();
	    int ret;
	    int ret1;
	    // Each test call receives this one-element array holding 1, with a count of 1.
	    int[] arg = new int[1];
	    arg[0] = 1;
	    mEngineerVivoSensorTest = EngineerVivoSensorTest.getInstance();
	    //G_Sensor自检
	    mEngineerVivoSensorTest.engineerVivoSensorTest(EngineerVivoSensorTest.GS_SELFTEST,
		    result, arg, 1);
	    // A return of 1 counts as pass; any other value counts as fail.
	    ret = result.getAllTestResult(TestVal, DefBase, MinBase, MaxBase);
	    LogUtil.d(TAG,"GS_SELFTEST ret=" + ret);
	    LogUtil.d(TAG,"TestVal=[" + TestVal[0] + "," + TestVal[1] + "," + TestVal[2] + "]" 
		    +" DefBase=[" + DefBase[0] + "," + DefBase[1] + "," + DefBase[2] + "]" 
		    +" MinBase=[" + MinBase[0] + "," + MinBase[1] + "," + MinBase[2] + "]"
		    +" MaxBase=[" + MaxBase[0] + "," + MaxBase[1] + "," + MaxBase[2] + "]");
	    if (ret == 1) {
                mGsSelfCheckRet = getResources().getString(R.string.test_success);
	    } else {
                mGsSelfCheckRet = getResources().getString(R.string.test_fail);
	    }

	    // Waits half a second between the accelerometer test and the compass tests; an
	    // interruption is only logged and the run continues.
	    try {
		Thread.sleep(500);
	    } catch (Exception e) {
		LogUtil.d(TAG, "the sleep thread is:" + e.getMessage());
	    }
	    
	    // 磁场自检
	    if (AppFeature.BBK_ELECTRONIC_COMPASS_SUPPORT) {
	        mEngineerVivoSensorTest.engineerVivoSensorTest(
	        EngineerVivoSensorTest.MAG_SELFTEST_TEST, result_mag, arg, 1);
	        ret1 = result_mag.getAllTestResult(TestVal, DefBase, MinBase, MaxBase);
	        LogUtil.d(TAG,"MAG_SELFTEST_TEST ret1=" + ret1);
	        LogUtil.d(TAG,"TestVal=[" + TestVal[0] + "," + TestVal[1] + "," + TestVal[2] + "]"
				+ " DefBase=[" + DefBase[0] + "," + DefBase[1] + "," + DefBase[2] + "]"
				+ " MinBase=[" + MinBase[0] + "," + MinBase[1] + "," + MinBase[2] + "]"
				+ " MaxBase=[" + MaxBase[0] + "," + MaxBase[1] + "," + MaxBase[2] + "]");
	        if (ret1 == 1) {
                    mCompassSelfCheckRet = getResources().getString(R.string.test_success);
	        } else {
                    mCompassSelfCheckRet = getResources().getString(R.string.test_fail);
	        }
	    } 
	    // 第二磁场自检
	    if (AppFeature.BBK_ELECTRONIC_COMPASS_2_SUPPORT) {
	        mEngineerVivoSensorTest.engineerVivoSensorTest(
	        EngineerVivoSensorTest.MAG_SELFTEST_2_TEST, result_mag, arg, 1);
	        // Reuses result_mag and the shared arrays from the first compass test, and logs under
	        // the same tag text as the first compass.
	        ret1 = result_mag.getAllTestResult(TestVal, DefBase, MinBase, MaxBase);
	        LogUtil.d(TAG,"MAG_SELFTEST_TEST ret1=" + ret1);
	        LogUtil.d(TAG,"TestVal=[" + TestVal[0] + "," + TestVal[1] + "," + TestVal[2] + "]"
				+ " DefBase=[" + DefBase[0] + "," + DefBase[1] + "," + DefBase[2] + "]"
				+ " MinBase=[" + MinBase[0] + "," + MinBase[1] + "," + MinBase[2] + "]"
				+ " MaxBase=[" + MaxBase[0] + "," + MaxBase[1] + "," + MaxBase[2] + "]");
	        if (ret1 == 1) {
                    mCompass2SelfCheckRet = getResources().getString(R.string.test_success);
	        } else {
                    mCompass2SelfCheckRet = getResources().getString(R.string.test_fail);
	        }
	    }
	    // Sent only after every enabled test returns; a Throwable thrown above is caught below,
	    // and then this message is not sent.
	    mHandler.sendEmptyMessage(MSG_UPDATE_SELF_CHECK_RET);
    } catch(Throwable e) {

    }
	}
    }; 
    
    @Override
    protected void onCreate(Bundle icicle) {
	super.onCreate(icicle);
        setTitle(R.string.self_check); 	
	setContentView(R.layout.gsensor_selfcheck_screen); 
	button_sc = (Button) findViewById(R.id.Button_sc); 
	g_self_check = (TextView) findViewById(R.id.G_self_check);
	elec_cmps_self_check = (TextView) findViewById(R.id.Elec_cmps_self_check);
	elec_cmps_2_self_check = (TextView) findViewById(R.id.Elec_cmps_2_self_check);
	button_sc.setOnClickListener(zcalibration_start);
        // Preset to success, but the worker overwrites it on every run before the handler shows
        // it.
        mGsSelfCheckRet = getResources().getString(R.string.test_success);
	// Without a compass the row is hidden and its result is preset to success, because the worker
	// never writes it in that case.
	if (!AppFeature.BBK_ELECTRONIC_COMPASS_SUPPORT) {
	    elec_cmps_self_check.setVisibility(View.GONE);
            mCompassSelfCheckRet = getResources().getString(R.string.test_success);
	} 
	if (!AppFeature.BBK_ELECTRONIC_COMPASS_2_SUPPORT){
	    elec_cmps_2_self_check.setVisibility(View.GONE);
            mCompass2SelfCheckRet = getResources().getString(R.string.test_success);
	}
	mThread = null;	
	// The no-argument Handler binds to the main thread's looper here, so its messages run where
	// the views may be touched.
	mHandler = new MyHandler();
	LogUtil.d(TAG, "onCreate");
    }
}
