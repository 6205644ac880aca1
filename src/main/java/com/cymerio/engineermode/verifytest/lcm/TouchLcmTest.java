/*
 * Hub screen for a combined touch and display check. One button launches a touch screen test
 * through TouchScreenTest, and another opens LcmChooseTest for a result. The touch outcome arrives
 * through the static touchLcmTestResult; onActivityResult reads it to show PASS or FAIL, and it
 * also decides how the back and volume keys behave. onDestroy clears it so that the next visit
 * starts blank.
 */
package com.cymerio.engineermode.verifytest.lcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cymerio.engineermode.R;
import com.cymerio.engineermode.TouchScreenTest;
import com.cymerio.engineermode.utils.LogUtil;

public class TouchLcmTest extends Activity {

    public static final String TAG = "TouchLcmTest";
    private Intent lcmIntent;
    /**
     * Shared static result; only "pass" and "fail" are acted on, and any other value, including
     * the initial empty string, counts as no result yet.
     */
    public static String touchLcmTestResult = "";

    private TextView touchTestResultBt;
    private Button touchLcmBt;
    private Button lcmSimpleBt;

    private BroadcastReceiver mBroadcastReceiver = null;

    /**
     * Request codes: BAD_SCREEN is the only one onActivityResult handles, and LCM_SIMPLE results
     * are only logged.
     */
    public static final int BAD_SCREEN = 3;
    public static final int LCM_SIMPLE = 2;

    /**
     * Set in onCreate to the most recently created instance.
     */
    public static TouchLcmTest sInstance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lcm_touch_layout);
        LogUtil.d(TAG, "onCreate");

        sInstance = this;
        touchTestResultBt = (TextView) findViewById(R.id.touch_test_result);
        touchLcmBt = (Button) findViewById(R.id.touch_lcm_button);
        lcmSimpleBt = (Button) findViewById(R.id.lcm_simple_button);

        lcmIntent = new Intent(this, LcmChooseTest.class);
        // The extra keyed by TAG marks the launch as the simple variant; the volume keys in
        // onKeyDown reuse this same intent.
        lcmIntent.putExtra(TAG, "simple");

        touchLcmBt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent touchScreenTestIntent = new Intent();
                // This intent and the "bad_screen" string are handed to TouchScreenTest, which
                // runs the test from entryTouchScreenTest.
                touchScreenTestIntent.putExtra(TAG, "getResultCode");
                final TouchScreenTest touchScreenTest =  new TouchScreenTest(
                        TouchLcmTest.this,touchScreenTestIntent,"bad_screen");
                touchScreenTest.entryTouchScreenTest();
            }
        });

        lcmSimpleBt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivityForResult(lcmIntent, LCM_SIMPLE);
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.d(TAG, "onActivityResult requestCode:" + requestCode);
        switch (requestCode) {
            case BAD_SCREEN:
                // The outcome is read from the static field, not from resultCode or data; if it is
                // neither value, the label stays unchanged.
                if (touchLcmTestResult.equals("pass")) {
                    touchTestResultBt.setText("PASS!");
                    touchTestResultBt.setTextSize(16);
                    touchTestResultBt.setBackgroundColor(Color.GREEN);
                } else if (touchLcmTestResult.equals("fail")) {
                    touchTestResultBt.setText("FAIL!");
                    touchTestResultBt.setTextSize(16);
                    touchTestResultBt.setBackgroundColor(Color.RED);
                }
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LogUtil.e(TAG, "keyCode = " + keyCode);
        // Until a touch result exists, every key gets default handling; afterwards back finishes
        // the activity and either volume key opens LcmChooseTest without a result callback.
        if (touchLcmTestResult.equals("pass") || touchLcmTestResult.equals("fail")) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    finish();
                    return true;

                case KeyEvent.KEYCODE_VOLUME_DOWN:
                case KeyEvent.KEYCODE_VOLUME_UP:
                    startActivity(lcmIntent);
                    return true;

                default:
                    return super.onKeyDown(keyCode, event);
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Reset so that a new instance does not show or act on the result of the previous run.
        touchLcmTestResult = "";
    }
}
