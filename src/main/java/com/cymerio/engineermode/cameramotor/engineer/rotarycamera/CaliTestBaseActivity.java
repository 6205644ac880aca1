/*
 * Provides a base activity for calibration and test screens. onCreate builds the shared handler
 * before it calls the subclass's initOnCreate, and every onResume calls initWidgets. Subclasses
 * post MSG_SUCCESS or MSG_FAIL to the handler. The handler sets both result flags together and
 * then queues MSG_UPDATE_SCREEN, so the redraw through updateScreen happens in a later handler
 * pass. isCalibrated reads a system property and accepts only the exact value "1".
 */
package com.cymerio.engineermode.cameramotor.engineer.rotarycamera;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.SystemUtil;

/**
 * 该类完成
 * 1.公共变量
 * 2.消息通知
 * 3.抽象方法
 */
public abstract class CaliTestBaseActivity extends Activity {
    private static final String TAG = "CaliTestBaseActivity";

    /**
     * The three codes are negative, and the handler ignores any other what value.
     */
    protected static final int MSG_UPDATE_SCREEN = -1;
    protected static final int MSG_SUCCESS = -2;
    protected static final int MSG_FAIL = -3;

    protected boolean mIsCaliSuccess = false;
    protected boolean mIsTestSuccess = false;

    protected BaseHandler mBaseHandler = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before initOnCreate so subclass setup can already post to it; a Handler built
        // with no looper here binds to the main thread, so handleMessage and updateScreen run on
        // the UI thread.
        mBaseHandler = new BaseHandler();
        initOnCreate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only the first, so subclasses look up their views again each
        // time the activity returns.
        initWidgets();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    protected abstract void initOnCreate();
    protected abstract void initWidgets();
    protected abstract void startCalibration(String msg);
    protected abstract void startTest(String msg);
    protected abstract void updateScreen(String msg);

    protected class BaseHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_SCREEN:
                    // Passes null, so updateScreen has to draw from member state rather than from
                    // its argument.
                    updateScreen(null);
                    break;

                case MSG_SUCCESS:
                    mIsCaliSuccess = true;
                    mIsTestSuccess = true;
                    // The redraw is queued as its own message rather than called directly, so it
                    // runs after this message returns.
                    mBaseHandler.sendEmptyMessage(MSG_UPDATE_SCREEN);
                    break;

                case MSG_FAIL:
                    mIsCaliSuccess = false;
                    mIsTestSuccess = false;
                    mBaseHandler.sendEmptyMessage(MSG_UPDATE_SCREEN);
                    break;
            }
        }
    }

    protected boolean isCalibrated(String key) {
        // An unset key falls back to "0" and reads as not calibrated; only "1" passes, so "2" or
        // "" also return false.
        String caliFlag = SystemUtil.getSystemProperty(key, "0");
        if (!"1".equals(caliFlag)) {
            LogUtil.d(TAG, "not calibrated, current CaliFlag: " + caliFlag);
            return false;
        }
        return true;
    }
}
