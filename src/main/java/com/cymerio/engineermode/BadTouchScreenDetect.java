/*
 * Runs a touchscreen sensor self-test and reports pass or fail. A worker thread started in
 * onCreate reads the touch panel device list from sysfs. It then asks AppFeature.sendMessage to
 * write a test value to the sensor test node, with a different value for the back display, and
 * reads the result back. It posts a pass or fail message to mhandler, which colors the screen and,
 * after a delay, posts HANDLER_FINISH. HANDLER_FINISH sends the outcome to one of three
 * destinations chosen from the launching intent's extras.
 */
package com.cymerio.engineermode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cymerio.engineermode.utils.FileUtil;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.verifytest.lcm.TouchLcmTest;

public class BadTouchScreenDetect extends Activity {
    /**
     * Message codes shared by the worker thread and mhandler.
     */
    private static final int HANDLER_RETURN_TRUE = 0;
    private static final int HANDLER_RETURN_FALSE = 1;
    private static final int HANDLER_FINISH = 2;
    private static final int HANDLER_DELAYED_TIME = 2000;
    private static final String TOUCHPANEL_DEVICES = "/sys/touchscreen/touchpanel_devices";
    private static final String SENSOR_TEST = "/sys/touchscreen/at_sensor_test";
    private final String TAG = "BadTouchScreenDetect";
    private TextView mTestResult;
    private boolean mState = false;
    private String fromTouchLcmTest = "";
    private LinearLayout mLinearLayout;
    private boolean isTouchLcmTest = false;
    private boolean mIsBackDisplay = false;

    Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HANDLER_RETURN_TRUE:
                    mLinearLayout.setBackgroundColor(Color.GREEN);
                    mTestResult.setText(msg.obj + " ");
                    mState = true;
                    // The green pass screen stays for HANDLER_DELAYED_TIME (2000 ms) before
                    // finishing; the red fail screen below stays for 5000 ms.
                    mhandler.sendEmptyMessageDelayed(HANDLER_FINISH, HANDLER_DELAYED_TIME);
                    break;
                case HANDLER_RETURN_FALSE:
                    mLinearLayout.setBackgroundColor(Color.RED);
                    mTestResult.setTextSize(16);
                    mTestResult.setText(msg.obj + " ");
                    mState = false;
                    mhandler.sendEmptyMessageDelayed(HANDLER_FINISH, 5000);
                    break;
                case HANDLER_FINISH:
                    // When launched by TouchLcmTest, the result is written to its static field as
                    // "pass" or "fail". When IsMultiRateBadScreenTest is set, it goes back as an
                    // activity result. Otherwise EngineerTestBase.returnResult reports it.
                    if (isTouchLcmTest) {
                        if (mState) {
                            TouchLcmTest.touchLcmTestResult = "pass";
                        } else {
                            TouchLcmTest.touchLcmTestResult = "fail";
                        }
                        BadTouchScreenDetect.this.finish();
                    } else {
                        Intent mIntent1 = getIntent();
                        boolean IsMultiRateBadScreenTest =
                                mIntent1.getBooleanExtra("IsMultiRateBadScreenTest", false);
                        if ( IsMultiRateBadScreenTest ) {
                            LogUtil.d(TAG, "IsMultiRateBadScreenTest result =" + mState);
                            // The target class is never launched; the intent only carries the
                            // result extra back through setResult.
                            Intent mIntent = new Intent(BadTouchScreenDetect.this, MultipleRateTouchScreen.class);
                            mIntent.putExtra("multiRateBadScreen_result", mState);
                            setResult(Activity.RESULT_OK, mIntent);
                            finish();
                        } else {
                            EngineerTestBase.returnResult(BadTouchScreenDetect.this, true, mState);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bad_touch_screen);
        LogUtil.d(TAG, "onCreate");

        /* show above the lock screen */
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        mLinearLayout = (LinearLayout) findViewById(R.id.bad_screen_layout);
        mTestResult = (TextView) findViewById(R.id.test_result);
        Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra can return null; calling equals on the literal avoids a
            // NullPointerException in that case.
            fromTouchLcmTest = intent.getStringExtra("TouchLcmTest");
            if ("getResultCode".equals(fromTouchLcmTest)) {
                isTouchLcmTest = true;
            }
            int displayId = intent.getIntExtra("display_id", 0);
            // Display id 4096 selects the back-display path, which changes the value written to
            // the sensor test node.
            if (4096 == displayId) {
                // back display
                mIsBackDisplay = true;
            }
        }
        mLinearLayout.setBackgroundColor(Color.WHITE);
        mTestResult.setText(R.string.bad_screen_checking);

        LogUtil.d(TAG, "mRunnable.start()");
        new Thread(mRunnable).start();
    }

    private Runnable mRunnable = new Runnable() {

        @Override
        public void run() {
            Message msg = new Message();
            String touchPanelDevices = FileUtil
                    .readFileByLine(TOUCHPANEL_DEVICES);
            LogUtil.d(TAG, "touchPanelDevices=" + touchPanelDevices);
            // The write is sent before the read below, so the read returns the node's state after
            // this run's write.
            if (mIsBackDisplay) {
                AppFeature.sendMessage("write_policy_file:168:" + SENSOR_TEST);
            } else {
                AppFeature.sendMessage("write_policy_file:166:" + SENSOR_TEST);
            }
            String test_result = AppFeature.sendMessage("read_policy_file " + SENSOR_TEST);
            // Pass needs a non-null reply that contains "Pass" and a readable device list. A null
            // reply produces the text "Failed\nnull".
            if (test_result != null && test_result.contains("Pass") && touchPanelDevices != null) {
                msg.what = HANDLER_RETURN_TRUE;
                msg.obj = "Pass";
            } else {
                msg.what = HANDLER_RETURN_FALSE;
                msg.obj = "Failed\n" + test_result;
            }
            mhandler.sendMessage(msg);
        }
    };
}
