/*
 * Watermark test screen: a full-screen layout of eight buttons that closes itself once every
 * button has been tapped. Each tap hides its button and counts once; isFinsh finishes the activity
 * when the count reaches eight. Back key-ups are swallowed, so tapping all the buttons is the way
 * out. The navigation_gesture_on secure setting is saved and set to 0 in onCreate, and written
 * back in onDestroy, so it stays off for the whole life of the screen.
 */
package com.cymerio.engineermode;

import android.app.Activity;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.cymerio.engineermode.utils.LogUtil;

public class LcmWatermarkActivity extends Activity implements View.OnClickListener {
    private Button mLcmWatermarkBtn1;
    private Button mLcmWatermarkBtn2;
    private Button mLcmWatermarkBtn3;
    private Button mLcmWatermarkBtn4;
    private Button mLcmWatermarkBtn5;
    private Button mLcmWatermarkBtn6;
    private Button mLcmWatermarkBtn7;
    private Button mLcmWatermarkBtn8;
    /**
     * Buttons tapped so far; reset in initView and compared with 8 in isFinsh.
     */
    private int mPressCount;

    private static final String TAG = "LcmWatermarkActivity";
    private int mDefaultGesture;

    private static final String NAVIGATION_GESTURE = "navigation_gesture_on";
    private static final int NAVIGATION_GESTURE_OFF = 0;
    private static final int NAVIGATION_GESTURE_ON = 1;
    public static final int NAVIGATION_GESTURE_ON_HOME_INDICATOR = 3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //全屏
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addPrivateFlags(AppFeature.FLAG_HOMEKEY_DISPATCHED);
        //隐藏底部导航栏
        int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
        uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        // The layout must be set before initView looks up the eight button ids.
        setContentView(R.layout.lcm_watermark_test);
        //刘海
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        getWindow().setAttributes(lp);
        try {
            // Defaults to 1 when the setting is absent. A failure is only printed, which leaves
            // mDefaultGesture at 0 for onDestroy to write.
            mDefaultGesture = Settings.Secure.getInt(getContentResolver(), NAVIGATION_GESTURE, NAVIGATION_GESTURE_ON);
            LogUtil.d(TAG, "mDefaultGesture:" + mDefaultGesture);
            Settings.Secure.putInt(getContentResolver(), NAVIGATION_GESTURE, NAVIGATION_GESTURE_OFF);
        } catch (Exception e) {
            e.printStackTrace();
        }
        initView();
    }

    protected void onResume() {
        super.onResume();
        LogUtil.d(TAG, "Resume");
    }

    protected void onPause(){
        super.onPause();
        LogUtil.d(TAG, "onPause()");
    }

    private void initView() {
        mPressCount = 0;

        mLcmWatermarkBtn1 = (Button) this.findViewById(R.id.lcm_watermark_btn1);
        mLcmWatermarkBtn1.setOnClickListener(this);

        mLcmWatermarkBtn2 = (Button) this.findViewById(R.id.lcm_watermark_btn2);
        mLcmWatermarkBtn2.setOnClickListener(this);

        mLcmWatermarkBtn3 = (Button) this.findViewById(R.id.lcm_watermark_btn3);
        mLcmWatermarkBtn3.setOnClickListener(this);

        mLcmWatermarkBtn4 = (Button) this.findViewById(R.id.lcm_watermark_btn4);
        mLcmWatermarkBtn4.setOnClickListener(this);

        mLcmWatermarkBtn5 = (Button) this.findViewById(R.id.lcm_watermark_btn5);
        mLcmWatermarkBtn5.setOnClickListener(this);

        mLcmWatermarkBtn6 = (Button) this.findViewById(R.id.lcm_watermark_btn6);
        mLcmWatermarkBtn6.setOnClickListener(this);

        mLcmWatermarkBtn7 = (Button) this.findViewById(R.id.lcm_watermark_btn7);
        mLcmWatermarkBtn7.setOnClickListener(this);

        mLcmWatermarkBtn8 = (Button) this.findViewById(R.id.lcm_watermark_btn8);
        mLcmWatermarkBtn8.setOnClickListener(this);
    }

    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.lcm_watermark_btn1:
            // An INVISIBLE view no longer receives touches, so each button adds at most one to the
            // count and eight presses means all eight buttons.
            mLcmWatermarkBtn1.setVisibility(View.INVISIBLE);
            mPressCount++;
            isFinsh();
            break;

        case R.id.lcm_watermark_btn2:
            mLcmWatermarkBtn2.setVisibility(View.INVISIBLE);
            mPressCount++;
            isFinsh();
            break;

        case R.id.lcm_watermark_btn3:
            mLcmWatermarkBtn3.setVisibility(View.INVISIBLE);
            mPressCount++;
            isFinsh();
            break;

        case R.id.lcm_watermark_btn4:
            mLcmWatermarkBtn4.setVisibility(View.INVISIBLE);
            mPressCount++;
            isFinsh();
            break;

        case R.id.lcm_watermark_btn5:
            mLcmWatermarkBtn5.setVisibility(View.INVISIBLE);
            mPressCount++;
            isFinsh();
            break;

        case R.id.lcm_watermark_btn6:
            mLcmWatermarkBtn6.setVisibility(View.INVISIBLE);
            mPressCount++;
            isFinsh();
            break;

        case R.id.lcm_watermark_btn7:
            mLcmWatermarkBtn7.setVisibility(View.INVISIBLE);
            mPressCount++;
            isFinsh();
            break;

        case R.id.lcm_watermark_btn8:
            mLcmWatermarkBtn8.setVisibility(View.INVISIBLE);
            mPressCount++;
            isFinsh();
            break;

        default:
            break;
        }

    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Returning true keeps Activity's default key-up handling from acting on back, so back
        // does not close the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    private void isFinsh() {
        // Exactly eight counted taps finish the activity; fewer leave it open.
        if (mPressCount == 8) {
            finish();
        }
    }

    protected void onDestroy(){
        super.onDestroy();
        LogUtil.d(TAG, "onDestroy");
        // Restores the value saved in onCreate; this write is not wrapped in a try.
        Settings.Secure.putInt(getContentResolver(), NAVIGATION_GESTURE, mDefaultGesture);
    }
}
