/*
 * Runs a pass/fail check of the virtual key sensor by reading a sysfs node on a worker thread. The
 * worker started in onCreate reads the node and sends mhandler a pass or fail message. The handler
 * paints the screen green or red, stores the outcome in mState and schedules a finish message,
 * which reports mState through EngineerTestBase.returnResult. The finish delay is 2 seconds after
 * a pass and 5 seconds after a failure.
 */
package com.cymerio.engineermode;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cymerio.engineermode.utils.LogUtil;

public class VirtualKeyDetect  extends Activity {
    private final String TAG = "VirtualKeyDetect";
    private LinearLayout mLinearLayout;
    private TextView     mTestResult;
    /**
     * Any text in this node containing Pass counts as success.
     */
    private static final String SENSOR_TEST = "/sys/touchscreen/virtual_key/key_sensor_test";
    
    private static final int HANDLER_RETURN_TRUE = 0;
    private static final int HANDLER_RETURN_FALSE = 1;
    private static final int HANDLER_FINISH = 2;
    private static final int HANDLER_DELAYED_TIME = 2 * 1000;
    
    /**
     * The outcome to report; it stays false until a pass message arrives.
     */
    private boolean mState = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bad_touch_screen);
        LogUtil.d(TAG, "onCreate");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        
        mLinearLayout = (LinearLayout) findViewById(R.id.bad_screen_layout);
        mTestResult = (TextView) findViewById(R.id.test_result);
        
        mLinearLayout.setBackgroundColor(Color.WHITE);
        mTestResult.setText(R.string.virtual_key_checking); 
        
        LogUtil.d(TAG, "mRunnable.start()");
        // The file read runs off the main thread, and results reach the views only through
        // mhandler.
        new Thread(mRunnable).start();
        
        
    }

   
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            Message msg = new Message();
            String sensorTest = AppFeature.readFileByMutilLine(SENSOR_TEST);
            
            LogUtil.d(TAG, "sensorTest = " + sensorTest);
            
            if (null != sensorTest && sensorTest.contains("Pass")) { // 该节点只返回 “Pass”证明成功
                msg.what = HANDLER_RETURN_TRUE;
                msg.obj = "Pass";
            } else {
                msg.what = HANDLER_RETURN_FALSE;
                // A null read shows as the text null below Failed.
                msg.obj = "Failed" + "\n" + sensorTest;
            }
            
            mhandler.sendMessage(msg);
        }
    };
    /**
     * Created during field setup on the main thread, so handleMessage runs there and may touch the
     * views.
     */
    Handler mhandler =new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HANDLER_RETURN_TRUE:
                    mLinearLayout.setBackgroundColor(Color.GREEN);
                    mTestResult.setText(msg.obj + " ");
                    mState = true;
                    mhandler.sendEmptyMessageDelayed(HANDLER_FINISH, HANDLER_DELAYED_TIME);
                    break;
                case HANDLER_RETURN_FALSE:
                    mLinearLayout.setBackgroundColor(Color.RED);
                    // The smaller text leaves room for the node's content shown after Failed.
                    mTestResult.setTextSize(16);
                    mTestResult.setText(msg.obj + " ");
                    mState = false;
                    mhandler.sendEmptyMessageDelayed(HANDLER_FINISH, 5000);
                    break;
                case HANDLER_FINISH:
                    EngineerTestBase.returnResult(VirtualKeyDetect.this, true, mState);
                    break;
                default:
                    break;
            }
        }
    };
    

}
