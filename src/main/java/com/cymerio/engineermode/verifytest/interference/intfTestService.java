/*
 * Shows a draggable floating overlay with antenna (DPDT) state, band, test module and elapsed test
 * time, kept current while the service runs. onCreate builds the window once, then a shared static
 * Timer reads the "persist.sys.rfdpdt" property right away and every 2000 ms, and posts a refresh
 * to the main-thread Handler. The refresh repositions or re-adds the window and refills each value
 * from properties, property files and stored test parameters. A background thread started at
 * creation queries "dpdt 4" once and writes the antenna state into the same property the timer
 * reads. onDestroy removes the window, cancels the timer and drops pending handler work.
 */
package com.cymerio.engineermode.verifytest.interference;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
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
import com.cymerio.engineermode.utils.FileUtil;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.PropertiesUtil;
import com.cymerio.engineermode.utils.SystemUtil;
import com.cymerio.engineermode.utils.TimeUtils;

import java.util.Timer;
import java.util.TimerTask;

public class intfTestService extends Service {
    private static final String TAG = "intfTestService";
    LinearLayout mFloatLayout;
    WindowManager.LayoutParams wmParams;
    WindowManager mWindowManager;
    /**
     * Cached top of the visible display frame; 0 means not yet measured, so getStatusBarHeight
     * measures again on each call until it gets a non-zero value.
     */
    private int statusBarHeight = 0;
    /**
     * Static, so it is shared by every instance of the service: createFloatView schedules only
     * while it is null, and onDestroy cancels it and sets it back to null so the next creation
     * starts a fresh timer.
     */
    private static Timer mTimer = null;
    private Context mContext;
    private TextView mDpdtStatus = null;
    private TextView mBandStatus = null;
    private TextView mTestModule = null;
    private TextView mTestedTimeDisplay = null;
    private Handler mHandler = new Handler();
    private long systemTimeDown = 0;
    private long systemTimeUp = 0;
    /**
     * Raw screen position at ACTION_DOWN, compared with the raw position at ACTION_UP to measure
     * how far a long press moved.
     */
    private float startPosX = 0;
    private float startPosY = 0;
    private float movePosX = 0;
    private float movePosY = 0;
    private int posX = 0;
    private int posY = 0;
    /**
     * Touch point inside the view; subtracting it from the raw position keeps the grabbed spot
     * under the finger while dragging.
     */
    private float offsetPosX = 0;
    private float offsetPosY = 0;
    /**
     * Guards addView and removeView so the window manager never receives the same view twice, or a
     * removal of a view it does not hold.
     */
    private boolean viewAdded = false;
    /**
     * Written on the timer thread and read on the main thread in updateView; only "up" and "down"
     * change the displayed text.
     */
    private String mStatus = "";
    private String mdefStatus = "";
    private String mAntennaOn = "";

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        createFloatView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LogUtil.d(TAG, "onConfigurationChanged");
        // Labels are re-read from resources so they follow a locale change; status values wait for
        // the next timer tick.
        if (mFloatLayout != null) {
            ((TextView) mFloatLayout.findViewById(R.id.antenna_current_status))
                    .setText(R.string.antenna_status);
            ((TextView) mFloatLayout.findViewById(R.id.current_band))
                    .setText(R.string.current_band_status);
            ((TextView) mFloatLayout.findViewById(R.id.current_module))
                    .setText(R.string.current_test_mode);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.d(TAG, "onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    private void createFloatView() {
        if (!viewAdded) {
            mFloatLayout = (LinearLayout) LayoutInflater
                    .from(mContext).inflate(R.layout.intf_view, null);
            mWindowManager = (WindowManager) mContext
                    .getSystemService(Context.WINDOW_SERVICE);
            // TYPE_PHONE makes an overlay window, and the two flags let key input and touches
            // outside the overlay reach whatever lies beneath it.
            wmParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSPARENT);
            wmParams.gravity = Gravity.LEFT | Gravity.TOP;
            DisplayMetrics metric = new DisplayMetrics();
            mWindowManager.getDefaultDisplay().getRealMetrics(metric);
            int screenWidth = metric.widthPixels;
            int screenHeight = metric.heightPixels;
            // With top-left gravity, x and y are offsets from the screen corner: on a 1080x2400
            // display with a 60 px status bar, x=1080 and y=2400/3-60=740.
            wmParams.x = screenWidth;
            wmParams.y = screenHeight / 3 - getStatusBarHeight();

            mWindowManager.addView(mFloatLayout, wmParams);
            mDpdtStatus = (TextView) mFloatLayout.findViewById(R.id.dpdt_cur_status);
            mBandStatus = (TextView) mFloatLayout.findViewById(R.id.current_band_status);
            mTestModule = (TextView) mFloatLayout.findViewById(R.id.current_module_status);
            mTestedTimeDisplay = (TextView) mFloatLayout.findViewById(R.id.tested_time_display);

            mFloatLayout.setOnTouchListener(mViewOnTouchListener);
            if (mTimer == null) {
                mTimer = new Timer();
                // Delay 0 makes the first refresh run immediately, then one runs every 2000 ms.
                mTimer.schedule(new RefreshTask(), 0, 2000);
            }
            viewAdded = true;
            // The "dpdt 4" query runs off the main thread and only once per view creation; its
            // result reaches the overlay through the property that RefreshTask reads.
            new Thread(mCheckDefRunnable).start();
        }
    }

    public void removeView()
    {
        if (viewAdded) {
            LogUtil.d(TAG, "removeView");
            mWindowManager.removeView(mFloatLayout);
            viewAdded = false;
        }
    }

    /**
     * Raw screen y includes the status bar, so it is subtracted: a finger at raw y 500 grabbing 20
     * px into the view gives y=480, and with a 60 px bar the window goes to 420.
     */
    public void updateView(int x, int y) {
        wmParams.x = x;
        wmParams.y = y - getStatusBarHeight();
        updateView();
    }

    public void updateView() {
        // While the status bar height is still unmeasured, every refresh puts the window back at
        // its default spot, even after a drag.
        if (statusBarHeight == 0) {
            int screenWidth = mWindowManager.getDefaultDisplay()
                    .getWidth();
            int screenHeight = mWindowManager.getDefaultDisplay()
                    .getHeight();
            wmParams.x = screenWidth;
            wmParams.y = screenHeight / 3 - getStatusBarHeight();
        }
        // A removed window is added back here, so any refresh brings the overlay back.
        if (viewAdded) {
            mWindowManager.updateViewLayout(mFloatLayout, wmParams);
        } else {
            mWindowManager.addView(mFloatLayout, wmParams);
            viewAdded = true;
        }
        // An empty or unknown value leaves the previous antenna text in place.
        if (mStatus != null) {
            try {
                if (mStatus.equals("up")) {
                    mDpdtStatus.setText(getString(R.string.antenna_up));
                } else if (mStatus.equals("down")) {
                    mDpdtStatus.setText((getString(R.string.antenna_down)));
                }
            } catch (Exception e) {
                mDpdtStatus.setText("error");
            }
        }
        if (mBandStatus != null) {
            mBandStatus.setText(readCurrenBand());
        }
        if (mTestModule != null) {
            mTestModule.setText(readCurrentModule());
        }
        if (mTestedTimeDisplay != null) {
            mTestedTimeDisplay.setText(getTestedTimeDisplay());
        }
    }

    private int getStatusBarHeight() {
        if (statusBarHeight == 0) {
            // The visible frame's top edge is taken as the status bar height and cached once
            // non-zero.
            View rootView = mFloatLayout.getRootView();
            Rect rect = new Rect();
            rootView.getWindowVisibleDisplayFrame(rect);
            statusBarHeight = rect.top;
        }
        return statusBarHeight;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "onDestory");
        removeView();
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mHandler != null) {
            // Removes every queued refresh Runnable, because a null token matches all callbacks
            // and messages.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }

    /**
     * Runs on the Timer thread: the property is read here, but view updates are posted to the
     * Handler, since views may only be changed on the thread that created them.
     */
    class RefreshTask extends TimerTask {
        @Override
        public void run() {
            // While the window is not added, the last status is kept.
            if (viewAdded) {
                mStatus = SystemUtil.getSystemProperty("persist.sys.rfdpdt", "");
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Both branches make the same updateView call, so the home check does not
                    // change the result.
                    boolean mIsHome = AppFeature.isHome(mContext);
                    if (mIsHome) {
                        updateView( );
                    } else {
                        updateView( );
                    }
                }
            });
        }
    }

    /**
     * Reads "bandinfo" from the "intf_test_band" properties under /data/vendor/engineermode,
     * falling back to a single space.
     */
    public  String readCurrenBand(){
        return PropertiesUtil.getCommonInstance(
                "/data/vendor/engineermode", "intf_test_band")
                .readString("bandinfo", " ");
    }

    /**
     * Same lookup as readCurrenBand, for the "testModule" key of "intf_test_module".
     */
    public  String readCurrentModule(){
        return PropertiesUtil.getCommonInstance(
                "/data/vendor/engineermode", "intf_test_module")
                .readString("testModule", " ");
    }

    private String getTestedTimeDisplay (){
        // Test types 1 and 2 use the rf_a start time, falling back to rf_b when it is 0; any other
        // type uses the plain "testStartTime" value.
        int testType = FileUtil.getPrefsInt(mContext, "prefs_intf_current", "sensor_rt_test_type");
        long testStartTime = AutoTestItemParameters.getLongParameter("rf_a_testStartTime", 0);
        if((testType == 1) || (testType == 2)) {
            if(testStartTime == 0){
                testStartTime = AutoTestItemParameters.getLongParameter("rf_b_testStartTime", 0);
            }
        }else {
            testStartTime = AutoTestItemParameters.getLongParameter("testStartTime", 0);
        }
        // A start time of 0 means no recorded start; otherwise the elapsed time is formatted, e.g.
        // a start 90000 ms ago passes 90000 to TimeUtils.getDisplayTime.
        if(testStartTime == 0){
            return "00:00:00";

        }else {
            return TimeUtils.getDisplayTime(System.currentTimeMillis() - testStartTime);
        }
    }

    private View.OnTouchListener mViewOnTouchListener = new View.OnTouchListener() {
        public boolean onTouch(final View v, MotionEvent event) {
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
                    // Example: raw x 700 with the finger 40 px into the view moves the window's
                    // left edge to 660.
                    posX = (int) (movePosX - offsetPosX);
                    posY = (int) (movePosY - offsetPosY);
                    updateView(posX, posY);
                    break;
                case MotionEvent.ACTION_UP:
                    systemTimeUp = System.currentTimeMillis();
                    LogUtil.d(TAG, "time=" + (systemTimeUp - systemTimeDown));
                    // A press held over 500 ms consumes the up event by returning true; pixX turns
                    // 20 dp into pixels (60 px at density 3), and staying under that on both axes
                    // counts as a press without dragging.
                    if (systemTimeUp - systemTimeDown > 500) {
                        float offsetX = event.getRawX() - startPosX;
                        float offsetY = event.getRawY() - startPosY;
                        float targetPix = 20;
                        float pixX = targetPix
                                * mContext.getResources().getDisplayMetrics().density;
                        LogUtil.d(TAG, "offsetX=" + offsetX + "  offsetY=" + offsetY);
                        if (Math.abs(offsetX) < pixX && Math.abs(offsetY) < pixX) {
                            // a long press without dragging triggers nothing
                        }
                        return true;
                    }
                    break;
                default:
                    break;
            }
            // Returning false lets the view's own touch handling run as well.
            return false;
        }
    };

    Runnable mCheckDefRunnable = new Runnable() {

        @Override
        public void run() {
            // The reply is processed on this background thread, and the property it sets is picked
            // up by the next RefreshTask run.
            mdefStatus = AppFeature.sendMessage("dpdt 4");
            // A reply of 3 characters or fewer, or one without a number after the prefix (the
            // HAL's "error"), leaves the property unchanged.
            if (TextUtils.isEmpty(mdefStatus) || mdefStatus.length() <= 3) {
                return;
            }
            try{
                // Only bit 0 of the number after the first three characters decides the state: 6
                // has bit 0 clear and gives "up", 7 gives "down".
                int mState = Integer.parseInt(mdefStatus.substring(3));
                if ((mState & 0x01) == 0) {
                    SystemUtil.setSystemProperty("persist.sys.rfdpdt", "up");
                } else {
                    SystemUtil.setSystemProperty("persist.sys.rfdpdt", "down");
                }
            }catch (StringIndexOutOfBoundsException | NumberFormatException e) {
                e.printStackTrace();
            }

        }
    };
}
