/*
 * Test screen that passes when the assistant hardware key is released or, on devices that support
 * multiple displays, when an auto-test broadcast arrives. While in front it keeps the screen on,
 * keeps its content out of screenshots with FLAG_SECURE, and consumes most hardware keys so they
 * lose their usual effect. Results go to EngineerTestBase.returnResult. The broadcast receiver is
 * registered in onResume and removed in onPause, and it relies on mContext, which onCreate sets
 * first.
 */
package com.cymerio.engineermode.keycode;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.EngineerTestBase;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.SystemUtil;

public class AITouchActivity extends Activity {
    private static final String TAG = "AITouchActivity";
    private static final int KEYCODE_AI_KEY0 = 0;
    private static final int KEYCODE_AI_KEY = 308;
    TextView AIText;
    private static Context mContext = null;
    private static String mJoviKeyFunction = null;
    /**
     * Static and checked for null, so a second registration is skipped while one is live; cleared
     * after unregistering so that the next onResume registers again.
     */
    private static BroadcastReceiver mReceiver = null;
    private boolean mIsSupportMultiDisplay = false;

        @Override
        protected void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);
            Window window = AITouchActivity.this.getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Only in the after-sale build does the window also show over the lock screen and wake
            // the display.
            if(AppFeature.BBK_ENGINEER_AFTER_SALE_RUNNING) {
                window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            }
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            setContentView(R.layout.activity_aitouch);
            AIText = (TextView) findViewById(R.id.ai_test_text);
            mContext = this;
            mIsSupportMultiDisplay = SystemUtil.isSupportMultiDisplay(this);
        }


        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {

            LogUtil.d(TAG, " onKeyDown keyCode=" + keyCode);

            // Key-down for these codes is consumed so the default handling in super doesn't run;
            // the test result is decided on key-up instead.
            switch (keyCode) {
                case KEYCODE_AI_KEY:
                case KEYCODE_AI_KEY0:
                case KeyEvent.KEYCODE_ENDCALL:
                case KeyEvent.KEYCODE_POWER:
                    return true;
                case KeyEvent.KEYCODE_HOME:
                case KeyEvent.KEYCODE_MUTE:
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                case KeyEvent.KEYCODE_VOLUME_UP:
                    return true;

                case KeyEvent.KEYCODE_BACK:
                    return true;
                case KeyEvent.KEYCODE_MENU:
                    return true;

                default:
                    return super.onKeyDown(keyCode, event);
            }
        }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        LogUtil.d(TAG, "onKeyUp ,keyCode:" + keyCode);
        // Releasing either AI key code reports with both flags true, and Back reports with the
        // last flag false; other keys fall through to super.
        switch (keyCode) {
            case KEYCODE_AI_KEY:
            case KEYCODE_AI_KEY0:
                EngineerTestBase.returnResult(this, true, true);
                return true;

            case KeyEvent.KEYCODE_BACK:
                EngineerTestBase.returnResult(this, true, false);
                return true;

            default:
                return super.onKeyUp(keyCode, event);
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.d(TAG, "Resume");
        if (mIsSupportMultiDisplay) {
            registerAIKey();
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.d(TAG, "Pause");
        if (mIsSupportMultiDisplay) {
            unregisterAIKey();
        }
    }

    private void registerAIKey() {
        if (mReceiver == null) {
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    LogUtil.d(TAG, "Action: " + intent.getAction());
                    // Any matching broadcast counts as a pass, the same as releasing the key.
                    if (intent.getAction().equals("vivo.intent.action.AI_KEY_AUTO_TEST")) {
                        EngineerTestBase.returnResult(AITouchActivity.this, true, true);
                    }
                }
            };
            IntentFilter mFilter = new IntentFilter();
            mFilter.addAction("vivo.intent.action.AI_KEY_AUTO_TEST");
            mContext.registerReceiver(mReceiver, mFilter);
        }
    }

    private void unregisterAIKey() {
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }
}
