package com.cymerio.engineermode.verifytest.tp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.SystemUtil;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Touch slide test: a cursor moves between two black lines at a speed the user enters. Every extra
 * finger put down counts as a fail. A screen-record service runs for the life of the screen.
 */
public class TouchScreenSlide extends Activity implements View.OnClickListener {

    private static final String TAG = "TouchScreenSlide";
    private RelativeLayout mRelativeLayout;
    private LinearLayout mCursor;
    private EditText mEditText;
    private Button mStartBtn;
    private Button mStopBtn;
    private EditText mRepeatEditText;
//游标移动量
    private float mXSpacing;
    private float mYSpacing;
    private TextView mFailCount;
    private int mErrorCount;
//屏幕逻辑分辨率
    private int mWidth;
    private int mHeight;
    private float mStartLineX;
    private float mStartLineY;
    private float mEndLineX;
    private float mEndLineY;
    private float mCursorLineX;
    private float mCursorLineY;
//光标移动范围
    private double mSpacingPixel;
    private int mLineWidth;
    private int mLineHeight;
//光标样式：顶边、竖边、斜边
    private String mSlideType;
    private TranslateAnimation translateAnimation;
//比对显示字符串
    private TextView mTitle;
    private int mSideMargin;
    private boolean mIsSliding;
    private Intent mIntent;
    private double mAngle1;
    private double mAngle2;
    private double mRatio1;
    private double mRatio2;
    private double mIntersectionX;
    private double mIntersectionY;
    private Timer mTimer;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // expand to status bar
        int uiFlags = getWindow().getDecorView().getSystemUiVisibility();
        // Sticky immersive fullscreen hides the status and navigation bars, so the full real
        // resolution read below is usable.
        uiFlags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(uiFlags);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        setContentView(R.layout.activity_vertical_slide);
        mRelativeLayout = (RelativeLayout) findViewById(R.id.vertical_slide);
        mCursor = (LinearLayout) findViewById(R.id.tp_slide_cursor);
        mEditText = (EditText) findViewById(R.id.tp_slide_edit_speed);
        mStartBtn = (Button) findViewById(R.id.tp_slide_start);
        mTitle = (TextView) findViewById(R.id.tp_slide_title);
        mFailCount = (TextView) findViewById(R.id.tp_slide_fail_count);
        mRepeatEditText = (EditText) findViewById(R.id.tp_slide_edit_repeat_count);
        mStopBtn = (Button) findViewById(R.id.tp_slide_stop);
        // Only "vertical", "horizontal" and "diagonal" are handled. Any other value finishes the
        // activity before the views and buttons are set up.
        mSlideType = getIntent().getStringExtra("slide_type");
//分辨率获取
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getRealMetrics(metrics);
        mWidth = metrics.widthPixels;
        mHeight = metrics.heightPixels;
//绘图参数值设定
        if (mSlideType.equals("vertical")) {
            // Pixels in 100 mm. At ydpi 400 this is 400 * 100 / 25.4 ≈ 1575 px. The two 400 px
            // lines are centred horizontally, and they are placed this far apart, centred
            // vertically.
            mSpacingPixel = metrics.ydpi * 100 / 25.4;
            mSideMargin = (mWidth - 200)/2;
            mStartLineX = (mWidth - 400)/2 ;
            mStartLineY = ((float) (mHeight - mSpacingPixel)) / 2;
            mEndLineX = (mWidth - 400)/2;
            mEndLineY = mHeight - ((float) (mHeight - mSpacingPixel)) / 2;
            mCursorLineX = (mWidth - 200)/2;
            mCursorLineY = (float) ((mHeight - mSpacingPixel) / 2);
            mXSpacing = 0;
            mYSpacing = (float)mSpacingPixel;
            mLineWidth = 400;
            mLineHeight = 10;
        } else if (mSlideType.equals("horizontal")) {
            // The lines sit 5 mm in from each side, so the travel is the width less 10 mm. At a
            // width of 1080 and ydpi 400 this gives a margin of 78 px and a travel of about 922
            // px. Vertical dpi is used for these horizontal distances.
            mSpacingPixel = mWidth - metrics.ydpi * 10 / 25.4;
            mSideMargin = (int) (metrics.ydpi * 5 / 25.4);
            mStartLineX = (float) mSideMargin;
            mStartLineY = (mHeight - 400)/2;
            mEndLineX = mWidth - mSideMargin;
            mEndLineY = (mHeight - 400)/2;
            mCursorLineX = (float) mSideMargin;
            mCursorLineY = (mHeight - 200)/2;
            mXSpacing = (float)mSpacingPixel;
            mYSpacing = 0;
            mLineWidth = 10;
            mLineHeight = 400;
        } else if (mSlideType.equals("diagonal")) {
            // mAngle2 = atan(w / h) is the tilt of the screen diagonal from vertical. For 1080 x
            // 2400 it is about 24.2°. Lines and cursor are rotated by -mAngle2.
            mRatio1 = ((double) mHeight) / mWidth;
            mRatio2 = ((double) mWidth) / mHeight;
            mAngle1 =  (Math.atan(mRatio1) * 180) / Math.PI;
            mAngle2 =  (Math.atan(mRatio2) * 180) / Math.PI;
            // sin(mAngle1) * 100 mm is the vertical extent of 100 mm along the diagonal. Halving
            // what is left centres it. Scaling by w / h keeps the point on the diagonal.
            mIntersectionY = (mHeight - Math.sin(Math.PI * mAngle1 / 180) * 100 * metrics.ydpi / 25.4) / 2;
            mIntersectionX = mIntersectionY * mRatio2;
            mStartLineX =  (float)(mIntersectionX - Math.cos(Math.PI * mAngle2 / 180) * 200) ;
            mStartLineY =  (float)(mIntersectionY + Math.sin(Math.PI * mAngle2 / 180) * 200);
            mEndLineX = (float) (mWidth - (mIntersectionX + Math.cos(Math.PI * mAngle2 / 180) * 200));
            mEndLineY = (float) (mHeight - (mIntersectionY - Math.sin(Math.PI * mAngle2 / 180) * 200));
            mCursorLineX = (float) (mIntersectionX - Math.cos(Math.PI * mAngle2 / 180) * 100);
            mCursorLineY = (float) (mIntersectionY + Math.sin(Math.PI * mAngle2 / 180) * 200);
            // The cursor moves 100 mm along the diagonal: its x and y parts are the sin and cos of
            // mAngle2.
            mXSpacing = (float) (Math.sin(Math.PI * mAngle2 / 180) * 100 * metrics.ydpi / 25.4);
            mYSpacing = (float) (Math.cos(Math.PI * mAngle2 / 180) * 100 * metrics.ydpi / 25.4);
            mLineWidth = 400;
            mLineHeight = 10;
        } else {
            TouchScreenSlide.this.finish();
            return;
        }
        LogUtil.e(TAG, "height2 = " + mHeight + "---Width2 = " + mWidth + "---mSpacingPixel = " + mSpacingPixel);
        initViews(mLineWidth, mLineHeight);
        mStartBtn.setOnClickListener(this);
        mStopBtn.setOnClickListener(this);
        String className = "com.vivo.smartshot.ui.service.MainFloatWindowService";
        boolean b = SystemUtil.isServiceWork(className, this);
        LogUtil.e(TAG, "is smratshot service running = " + b);
        mTimer = new Timer();
        // Recording is started 1 s after creation on a Timer thread. onDestroy sends the matching
        // stop.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
            command("start");
            }
        }, 1000);
    }

    private void initViews(int widthPadding, int heightPadding) {
        LinearLayout startLine = new LinearLayout(this);
        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(widthPadding,heightPadding);
        startLine.setLayoutParams(lineParams);
        startLine.setBackgroundColor(Color.BLACK);
        startLine.setX(mStartLineX);
        startLine.setY(mStartLineY);
        if(mSlideType.equals("diagonal")) {
            startLine.setRotation((float) -mAngle2);
        }
        mRelativeLayout.addView(startLine);
        LinearLayout endLine = new LinearLayout(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(widthPadding,heightPadding);
        endLine.setLayoutParams(params);
        endLine.setBackgroundColor(Color.BLACK);
        endLine.setX(mEndLineX);
        endLine.setY(mEndLineY);
        if(mSlideType.equals("diagonal")) {
            endLine.setRotation((float) -mAngle2);
        }
        mRelativeLayout.addView(endLine);
        if(mSlideType.equals("horizontal")) {
            ViewGroup.LayoutParams linParams = mCursor.getLayoutParams();
            linParams.height = 200;
            linParams.width = 30;
            mCursor.setLayoutParams(linParams);
        } else if(mSlideType.equals("diagonal")) {
            ViewGroup.LayoutParams linParams = mCursor.getLayoutParams();
            linParams.height = 30;
            linParams.width = 200;
            mCursor.setLayoutParams(linParams);
            mCursor.setRotation((float) -mAngle2);
        }
        mCursor.setX(mCursorLineX);
        mCursor.setY(mCursorLineY);
        mCursor.setVisibility(View.VISIBLE);
    }

    /**
     * The last two arguments are the distance the cursor moves from where it stands, not a start
     * point. The cursor runs repeatCount + 1 times.
     */
    private void startCursorAnimation(final long duration, int repeatCount,float fromXDelta,float fromYDelta) {
        AnimationSet animationSet = null;
        animationSet = new AnimationSet(true);//true表示用Animation默认的插值器
        translateAnimation = new TranslateAnimation(0, fromXDelta, 0, fromYDelta);
        translateAnimation.setDuration(duration);
        animationSet.setFillBefore(true);
        animationSet.addAnimation(translateAnimation);
        translateAnimation.setRepeatMode(Animation.RESTART);
        translateAnimation.setRepeatCount(repeatCount);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mIsSliding = true;
                LogUtil.d(TAG, "onAnimationStart");
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                LogUtil.d(TAG, "onAnimationEnd");
                mCursor.setX(mCursorLineX);
                mCursor.setY(mCursorLineY);
                mIsSliding = false;
                // Resets the offset set on repeat, so the next Start is not delayed, and puts the
                // cursor back at its start position.
                animation.setStartOffset(0);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
                LogUtil.d(TAG, "onAnimationRepeat");
                // Every later cycle waits one duration before it moves again.
                animation.setStartOffset(duration);
            }
        });
        mCursor.startAnimation(animationSet);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mTitle.setText("("+event.getX() + "," + event.getY()+")");
                break;
            // A second finger down during the test counts as one fail.
            case MotionEvent.ACTION_POINTER_DOWN:
                mErrorCount++;
                LogUtil.e(TAG, "point");
                mFailCount.setText("Fail: " + mErrorCount);
                break;
            case MotionEvent.ACTION_MOVE:
                // Shows the first pointer's position only.
                mTitle.setText("("+event.getX() + "," + event.getY()+")");
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tp_slide_start:
                if(TextUtils.isEmpty(mEditText.getText()) && TextUtils.isEmpty(mRepeatEditText.getText())) {
                    Toast.makeText(this, "Please input the speed and repeat", Toast.LENGTH_LONG).show();
                } else if(!TextUtils.isEmpty(mEditText.getText()) && TextUtils.isEmpty(mRepeatEditText.getText()))
                {
                    Toast.makeText(this, "Please input the repeat", Toast.LENGTH_LONG).show();
                } else if(TextUtils.isEmpty(mEditText.getText()) && !TextUtils.isEmpty(mRepeatEditText.getText())){
                    Toast.makeText(this, "Please input the speed", Toast.LENGTH_LONG).show();
                }else {
                    int inputSpeed = Integer.valueOf(mEditText.getText().toString());
                    int repeat = Integer.valueOf(mRepeatEditText.getText().toString());
                    Display display = getWindowManager().getDefaultDisplay();
                    DisplayMetrics metrics = new DisplayMetrics();
                    display.getRealMetrics(metrics);
                    if(inputSpeed != 0) {
                        if (mSlideType.equals("vertical")) {
                            // Speed is in cm/s: 10 cm takes 10000 / speed ms, so 20 gives 500 ms.
                            // Integer division truncates, so 3 gives 3333.
                            startCursorAnimation(10000 / inputSpeed, repeat, mXSpacing, mYSpacing);
                        } else if (mSlideType.equals("horizontal")) {
                            // Travel in mm * 100 / speed gives ms. A travel of 922 px at ydpi 400
                            // is about 58.6 mm, so speed 10 gives about 586 ms.
                            startCursorAnimation((long) (mSpacingPixel * 100 / ((inputSpeed * metrics.ydpi) / 25.4)), repeat, mXSpacing, mYSpacing);
                        } else if (mSlideType.equals("diagonal")) {
                            // The cursor travels 100 mm along the diagonal, as in vertical, so
                            // speed 10 gives 1000 ms.
                            startCursorAnimation(10000 / inputSpeed, repeat, mXSpacing, mYSpacing);
                        }
                    } else {
                        Toast.makeText(this, "Speed can not be 0", Toast.LENGTH_LONG).show();
                    }
                }
                // This runs after every Start click, including the ones rejected by a toast.
                mErrorCount = 0;
                mFailCount.setText("Fail: " + mErrorCount );
                break;
            case R.id.tp_slide_stop:
                if(translateAnimation != null) {
                    translateAnimation.cancel();
                }
                break;
                default:
                    break;
        }
    }
    Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            LogUtil.d(TAG, "mRunnable :");
            startService(mIntent);
        }
    };

    /**
     * "start" asks the service to record with its button hidden and to keep recording when the
     * screen is off. "stop" asks it to stop. Any other action sends no action extra. The service
     * is started on a new thread.
     */
    public void command(String action) {
        mIntent = new Intent();
        mIntent.setComponent(new ComponentName("com.vivo.smartshot",
                "com.vivo.smartshot.ui.service.MainFloatWindowService"));
        Bundle data = new Bundle();
        data.putString("send_package_name_intent", "com.cymerio.engineermode");
        if (action.equals("start")) {
            LogUtil.d(TAG, "isNumeric");
            data.putString("action_intent", "launch_screen_record");
            data.putBoolean("hide_screen_record_button_intent",true);
            data.putBoolean("keep_recording_when_screen_off",true);
        } else if (action.equals("stop")) {
            data.putString("action_intent", "stop_screen_record");
        }
        mIntent.putExtras(data);
        IntentFilter filter = new IntentFilter();
        filter.addAction("vivo.action.RECORD_STATUS");
        ScreenRecordBroadcastReceiver receiver = new ScreenRecordBroadcastReceiver();
        registerReceiver(receiver, filter);
        new Thread(mRunnable).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mTimer != null) {
            mTimer.cancel();
        }
        command("stop");
    }

    class ScreenRecordBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String flag = intent.getAction();
            LogUtil.d(TAG, "screenRecordAction: " + flag);
            if ("vivo.action.RECORD_STATUS".equals(flag)) {
                Bundle extras = intent.getExtras();
                String status = extras.getString("status");
                LogUtil.d(TAG, "status result: " + status);

                if ("record_start_successful".equals(status)) {
                    LogUtil.d(TAG, "screenRecordAction: " + status);
                } else if ("record_stop_successful".equals(status)) {
                    LogUtil.d(TAG, "screenRecordAction: " + status);
                } else {
                    LogUtil.d(TAG, "screenRecordAction: Error");
                }
            }
        }
    }


}
