/*
 * Service that shows a draggable floating window with four live values: the SAR-reduction
 * property, the sys.sar.dsi property, whether an earpiece call is active, and which SAR sensors
 * report near. A Timer fires every 300 ms, reads the sensors on its own thread and posts the text
 * and position refresh to mHandler on the main thread. The touch listener moves the window with
 * the finger. onDestroy removes the window, cancels the shared static timer and clears pending
 * handler work, in that order.
 */
package com.cymerio.engineermode.verifytest;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemProperties;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.sensor.barometer.SensorTestBaseUtil;
import com.cymerio.engineermode.sensor.sar.SarSensorUtil;
import com.cymerio.engineermode.utils.LogUtil;

import java.util.Timer;
import java.util.TimerTask;

public class SarAideTestService extends Service {
    private static final String TAG = "SarAideTestService";

    private AudioManager mAudioManager;
    private Context mContext;
    /**
     * Static, so a single refresh timer exists across instances while it is set; createFloatView
     * schedules only when it is null, and onDestroy cancels and clears it.
     */
    private static Timer mTimer = null;

    /**
     * Cached status bar height; 0 means no nonzero height has been measured yet.
     */
    private int statusBarHeight = 0;
    private TextView mSarReduceTv = null;
    private TextView mDsiTv = null;
    private TextView mReceiverTv = null;
    private TextView mSarTypeSTv = null;

    private long systemTimeDown = 0;
    private long systemTimeUp = 0;

    /**
     * Drag state: the offsets are the touch point inside the view at ACTION_DOWN, so a move places
     * the window's top-left that far behind the finger; e.g. a press at (40,20) in the view and a
     * finger at raw (300,800) give posX 260 and posY 780.
     */
    private float startPosX = 0;
    private float startPosY = 0;
    private float movePosX = 0;
    private float movePosY = 0;
    private int posX = 0;
    private int posY = 0;
    private float offsetPosX = 0;
    private float offsetPosY = 0;

    /**
     * True while the overlay is attached; RefreshTask skips sensor reads when it is false.
     */
    private boolean viewAdded = false;

    private Handler mHandler = new Handler();

    private SensorTestBaseUtil mSensorUtil = null;
    private SarSensorUtil mSarUtil = null;
    private boolean isSarANear = false;
    private boolean isSarBNear = false;

    private View.OnTouchListener mViewOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    offsetPosX = event.getX();
                    offsetPosY = event.getY();
                    systemTimeDown = System.currentTimeMillis();
                    startPosX = event.getRawX();
                    startPosY = event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    movePosX = event.getRawX();
                    movePosY = event.getRawY();
                    posX = (int)(movePosX - offsetPosX);
                    posY = (int)(movePosY - offsetPosY);
                    updateView(posX, posY);
                    break;
                case MotionEvent.ACTION_UP:
                    systemTimeUp = System.currentTimeMillis();
                    LogUtil.d(TAG, "time=" + (systemTimeUp - systemTimeDown));
                    // Only a press held longer than 500 ms consumes the up event by returning
                    // true; a shorter one falls through and returns false, like down and move
                    // events.
                    if (systemTimeUp - systemTimeDown > 500) {
                        float offsetX = event.getRawX() - startPosX;
                        float offsetY = event.getRawY() - startPosY;
                        float scale = mContext.getResources().getDisplayMetrics().density;
                        LogUtil.d(TAG, "offsetX=" + offsetX + "  offsetY=" + offsetY);
                        if (Math.abs(offsetX) < 20 * scale && Math.abs(offsetY) < 20 * scale) {
                        }
                        return true;
                    }
            }
            return false;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mSensorUtil = new SensorTestBaseUtil();
        mSarUtil = new SarSensorUtil();
        createFloatView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LogUtil.d(TAG,"onConfigurationChanged");
    }

    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.d(TAG, "onStartCommand");
        // A null intent makes the service stop itself and ask not to be recreated.
        if (intent == null) {
            LogUtil.e(TAG, "intent is null");
            stopSelf();
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Sets TextViews, so it must run on the main thread; RefreshTask posts it through mHandler.
     * The earpiece line reads on only in MODE_IN_CALL with the speakerphone off.
     */
    private void updateText() {
        String sarpowerVal = SystemProperties.get("persist.vivo.phone.sarpower", "0");
        if ("Have_sarpower".equals(sarpowerVal)) {
            mSarReduceTv.setText("on");
        } else {
            mSarReduceTv.setText("off");
        }

        String mDsiVal = SystemProperties.get("sys.sar.dsi", "null");
        mDsiTv.setText(mDsiVal);

        boolean isSpeakerphoneOn = mAudioManager.isSpeakerphoneOn();
        if (mAudioManager.getMode() == AudioManager.MODE_IN_CALL && !isSpeakerphoneOn) {
            mReceiverTv.setText("on");
        } else {
            mReceiverTv.setText("off");
        }

        // Both near gives AB, one alone gives A or B, and neither gives None.
        if (isSarANear && isSarBNear) {
            mSarTypeSTv.setText("AB");
        } else if (isSarANear) {
            mSarTypeSTv.setText("A");
        } else if (isSarBNear) {
            mSarTypeSTv.setText("B");
        } else {
            mSarTypeSTv.setText("None");
        }
    }

    LinearLayout mFloatLayout;  //定义悬浮球控件布局
    WindowManager.LayoutParams wmParams;  //布局的参数
    WindowManager mWindowManager;  //窗口管理者
    private void createFloatView() {
        // The guard keeps a repeat call from adding a second overlay.
        if (!viewAdded) {
            mFloatLayout = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.sar_aide_window, null);
            //获取WindowManager  
            mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            //设置LayoutParams(全局变量）相关参数
            wmParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
    
            wmParams.gravity = Gravity.LEFT | Gravity.TOP; //调整悬浮窗口至左上角
    
            DisplayMetrics metric = new DisplayMetrics();
            mWindowManager.getDefaultDisplay().getRealMetrics(metric);
    
            //以屏幕左上角为原点，设置x、y初始值，相对于gravity  
            wmParams.x = metric.widthPixels;
            wmParams.y = metric.heightPixels / 3 - getStatusBarHeight();
    
            // The window is attached before its text views are looked up, and viewAdded is set
            // before the timer starts, so the first refresh already finds the views and proceeds.
            mWindowManager.addView(mFloatLayout, wmParams);  //创建View
            mSarReduceTv = (TextView) mFloatLayout.findViewById(R.id.saraide_enable_value);
            mDsiTv = (TextView) mFloatLayout.findViewById(R.id.saraide_dsi_value);
            mReceiverTv = (TextView) mFloatLayout.findViewById(R.id.saraide_receiver_value);
            mSarTypeSTv = (TextView) mFloatLayout.findViewById(R.id.saraide_type_value);
            mFloatLayout.setOnTouchListener(mViewOnTouchListener);
            viewAdded = true;
    
            if (mTimer == null) {
                mTimer = new Timer();
                // First refresh immediately, then every 300 ms on the timer thread.
                mTimer.schedule(new RefreshTask(), 0, 300);
            }
        }
    }
    
    public void removeView() {
        if (mFloatLayout != null) {
            if (viewAdded) {
                LogUtil.d(TAG, "removeView");
                mWindowManager.removeView(mFloatLayout);
                viewAdded = false;
            }
        }
    }
    
    public void updateView(int x, int y) {
        wmParams.x = x;
        // Raw touch coordinates include the status bar, so its height is taken off y.
        wmParams.y = y - getStatusBarHeight();
        updateView();
    }
    
    public void updateView() {
        // While no nonzero status bar height is cached, every refresh puts the window back at the
        // default spot (x at screen width, y at a third of the height less the status bar height),
        // so a drag sticks only once a nonzero height has been measured.
        if (statusBarHeight == 0) {
            int mScreenWidth = mWindowManager.getDefaultDisplay().getWidth();
            int mScreenHeight = mWindowManager.getDefaultDisplay().getHeight();
            wmParams.x = mScreenWidth;
            wmParams.y = mScreenHeight / 3 - getStatusBarHeight();
        }
        if (viewAdded) {
            mWindowManager.updateViewLayout(mFloatLayout, wmParams);
        } else {
            // If the overlay is not attached, it is added again here.
            mWindowManager.addView(mFloatLayout, wmParams);
            viewAdded = true;
        }
    }

    /**
     * Measures the top of the root view's visible display frame and caches it; a result of 0 is
     * not kept, so the next call measures again.
     */
    private int getStatusBarHeight() {
        if (statusBarHeight == 0) {
            View v1 = mFloatLayout.getRootView();
            Rect r = new Rect();
            v1.getWindowVisibleDisplayFrame(r);
            statusBarHeight = r.top;
        }
        return statusBarHeight;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG,"onDestory");
        // Removing the view first sets viewAdded false, which makes any later timer run return
        // before reading the sensors.
        removeView();

        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mHandler != null) {
            // Drops refresh runnables already posted, and the null check in RefreshTask stops new
            // ones.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }

    /**
     * Runs on the Timer thread: sensor reads happen here, and only the UI refresh is posted to the
     * main thread.
     */
    class RefreshTask extends TimerTask {
        @Override
        public void run() {
            if (!viewAdded) {
                return;
            }
            readSarValue();
            if (mHandler != null)
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateText();
                        updateView();
                    }
            });
        }
    }

    /**
     * Each read runs the sensor test and then fills the shared result arrays; a DefBase[0] of 0 or
     * 1 marks the sensor near. A and B use the same arrays, so B's read overwrites A's values.
     * Without BBK_SAR_B_SUPPORT, isSarBNear keeps its last value, which starts false.
     */
    private void readSarValue() {
        //sar A
        mSensorUtil.mEngineerVivoSensorTest.engineerVivoSensorTest(1028,
                mSensorUtil.mVivoSensorResult, mSensorUtil.arg, 1);
        int ret = mSensorUtil.mVivoSensorResult.getAllTestResult(mSensorUtil.TestVal,
                mSensorUtil.DefBase, mSensorUtil.MinBase, mSensorUtil.MaxBase);
        LogUtil.d(TAG, "sar A : ret = " + ret);

        if (mSensorUtil.DefBase[0] == 0 || mSensorUtil.DefBase[0] == 1) {
            isSarANear = true;
        } else {
            isSarANear = false;
        }

        if (AppFeature.BBK_SAR_B_SUPPORT) {
            mSensorUtil.mEngineerVivoSensorTest.engineerVivoSensorTest(1037,
                    mSensorUtil.mVivoSensorResult, mSensorUtil.arg, 1);
            ret = mSensorUtil.mVivoSensorResult.getAllTestResult(mSensorUtil.TestVal,
                    mSensorUtil.DefBase, mSensorUtil.MinBase, mSensorUtil.MaxBase);
            LogUtil.d(TAG, "sar B : ret = " + ret);
            if (mSensorUtil.DefBase[0] == 0 || mSensorUtil.DefBase[0] == 1) {
                isSarBNear = true;
            } else {
                isSarBNear = false;
            }
        }
    }
}
