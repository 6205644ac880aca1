/*
 * Keeps a draggable floating window on screen that lists the lines of
 * /cache/recovery/last_saveInfo, with lines starting with "A" and "B" shown in separate text
 * views. onStartCommand posts mInitRunnable, which turns the screen off and on again, reads the
 * "showPosition" and "from" extras and starts mRunnable. mRunnable then repeats every 700 ms and
 * adds, moves or removes the window depending on persist.sys.bbkem, the home check and
 * screenStatus. screenStatus is kept by a screen broadcast receiver, and a process observer also
 * removes the window when the foreground changes away from home. onDestroy unregisters both
 * listeners, removes the window and cancels both runnables.
 */
package com.cymerio.engineermode;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import com.cymerio.engineermode.socketcommand.TraceInformation;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.ScreenManagerUtil;
import com.cymerio.engineermode.wifi.QrCode.QrCodeFloatingView;

import java.util.List;

public class TraceInfoService extends Service {
    private static final String TAG = "TraceInfoService";

    private WindowManager windowManager;
    private Context mContext;
    private View view;
    private WindowManager.LayoutParams layoutParams;
    TextView infoTextA;// infos starting with "A"
    TextView infoTextB;// infos starting with "B"
    /**
     * "0", "1" or "2" (null becomes "0") and chooses on which screen states the window may appear
     * and with which window type.
     */
    public String showPosition;
    /**
     * Position used at the previous update; when it differs from showPosition the window is
     * removed and added again.
     */
    public String lastPosition;
    HandlerThread mHanderThread;
    private Intent mIntent;
    private String fromWhere;
    /**
     * Window type before the current update; a changed type makes updateView remove the window so
     * that the following addView uses the new type.
     */
    private int lastLayoutType;
    Handler mHandler;
    /**
     * Static handle to the running service, set in onCreate and cleared in quitSafely.
     */
    public static TraceInfoService mInstance = null;
    /**
     * Lock object, created fresh on each start command, whose waiters are woken when the user
     * unlocks the device.
     */
    private Object mObject;
    /**
     * Tracks whether the view is attached, so addView and removeView are each called only in the
     * matching state.
     */
    private boolean viewAdded = false;
    private ScreenBroadcastReceiver mScreenReceiver;// broadcast
    private ProcessObserver mProcessObserver;// register process observer
    private final int SCREEN_OFF = 0;
    private final int SCREEN_ON = 1;
    private final int SCREEN_USER_PRESENT = 2;
    /**
     * Stays -1, which matches none of the three states, until the first screen broadcast arrives.
     */
    private int screenStatus = -1;
    /**
     * Cached status bar height; 0 means not measured yet, and it also triggers the default
     * placement in updateView.
     */
    private int statusBarHeight = 0;
    private int posX = 0;
    private int posY = 0;
    /**
     * Touch point inside the view at ACTION_DOWN, subtracted while dragging so the grabbed point
     * stays under the finger.
     */
    private float offsetPosX = 0;
    private float offsetPosY = 0;
    private float movePosX = 0;
    private float movePosY = 0;
    private long systemTimeDown = 0;
    private long systemTimeUp = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.d(TAG, "onCreate");
        mInstance = this;
        mContext = getApplication();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // A keyguard dialog window that is not focusable and not touch modal, so key input stays
        // with other windows and touches outside it pass to the windows behind.
        layoutParams = new WindowManager.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                LayoutParams.TYPE_KEYGUARD_DIALOG,
                LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSPARENT);

        // Top-left gravity makes x and y offsets from the screen's top-left corner.
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.x = 20;
        layoutParams.y = 200;
        lastLayoutType = layoutParams.type;
        view = LayoutInflater.from(this).inflate(R.layout.view_info_trace, null);
        view.setOnTouchListener(mViewOnTouchListener);
        infoTextA = (TextView) view.findViewById(R.id.infoA_tv);
        infoTextB = (TextView) view.findViewById(R.id.infoB_tv);

        mScreenReceiver = new ScreenBroadcastReceiver();
        startScreenBroadcastReceiver();

        mHandler = new Handler();

        // register process observer
        mProcessObserver = new ProcessObserver() {
            @Override
            public void onForegroundActivitiesChanged(int pid, int uid, boolean foregroundActivities) {
                super.onForegroundActivitiesChanged(pid, uid, foregroundActivities);
                if (!AppFeature.isHome(mContext) && screenStatus != SCREEN_ON) {
                    removeView();
                }
            }
        };
        mProcessObserver.register();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Kept for mInitRunnable, which reads the extras three seconds later.
        mIntent = intent;
        mObject = new Object();
        mHandler.postDelayed(mInitRunnable, 3000); // delay 3s to execute mInitRunnable
        return super.onStartCommand(intent, flags, startId);
    }

    Runnable mInitRunnable = new Runnable() {
        @Override
        public void run() {
            LogUtil.d(TAG, "mInitRunnable");
            //go to sleep, then wake up again
            ScreenManagerUtil.goToSleep(mContext);
            if (mIntent != null) {
                showPosition = mIntent.getStringExtra("showPosition");
                fromWhere = mIntent.getStringExtra("from");
            }
            // lastPosition starts equal to showPosition so the first update does not treat it as a
            // position change; a null intent or a missing extra falls back to "0".
            lastPosition = showPosition;
            if (showPosition == null) {
                showPosition = "0";
                lastPosition = "0";
            }
            // SystemClock.sleep blocks the handler thread for one second before the wakeup, so the
            // first mRunnable tick comes about one second after the screen is woken.
            mHandler.postDelayed(mRunnable, 2000);
            SystemClock.sleep(1000);
            ScreenManagerUtil.wakeup(mContext);
        }
    };

    Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            boolean mIsHome = false;
            mIsHome = AppFeature.isHome(mContext);
            // Only "1" or "2" enables the window; the default " " or any other value keeps it
            // removed on every tick.
            String bbkem = SystemProperties.get("persist.sys.bbkem", " ");
            LogUtil.d(TAG, "screenStatus: " + screenStatus + "   isHome: " + mIsHome + "   viewAdded: " + viewAdded);
            if (bbkem.equals("1") || bbkem.equals("2")) {
                // Shown when the home check passes or the screen is on but not yet unlocked.
                if (mIsHome || screenStatus == SCREEN_ON) {
                    updateView();
                } else {
                    removeView();
                }
             } else {
                 removeView();
            }

            // Reposts itself on every run, so ticks continue until quitSafely removes the
            // callback; stopSelf in updateView leads to onDestroy, which does that.
            mHandler.postDelayed(mRunnable, 700);
        }
    };

    private void updateView() {
        // Both factory mode and an existing info entry are required; otherwise the whole service
        // stops instead of just hiding the window.
        if (!SystemProperties.get("persist.sys.factory.mode", "no").equals("yes")
                || !TraceInformation.isInfoNumberExist("isExist")) {
            stopSelf();
            return;
        }

        if (QrCodeFloatingView.isEngineerModeApkTesting(mContext)) {
            removeView();
            return;
        }

        // Removed here and added again at the end of this method with the new position's settings.
        if (viewAdded && !lastPosition.equals(showPosition)) {
            removeView();
        }
        lastPosition = showPosition;
        lastLayoutType = layoutParams.type;
        // "1" always uses TYPE_SEARCH_BAR, "2" uses it only once the user has unlocked, and every
        // other case uses TYPE_KEYGUARD_DIALOG.
        if ("1".equals(showPosition)) {
            layoutParams.type = LayoutParams.TYPE_SEARCH_BAR;
        } else if ("2".equals(showPosition) && screenStatus == SCREEN_USER_PRESENT) {
            layoutParams.type = LayoutParams.TYPE_SEARCH_BAR;
        } else {
            layoutParams.type = LayoutParams.TYPE_KEYGUARD_DIALOG;
        }
        LogUtil.d(TAG, "layoutParams.type: " + layoutParams.type);
        LogUtil.d(TAG, "showPosition = " + showPosition);

        // With position "0" the window is dropped after unlock; with "1" it is dropped while the
        // screen is on but still locked.
        if (showPosition.equals("0") && screenStatus == SCREEN_USER_PRESENT) {
            LogUtil.d(TAG, "remove view beyond lock screen");
            removeView();
            return;
        }
        if (showPosition.equals("1") && screenStatus == SCREEN_ON) {
            LogUtil.d(TAG, "remove view on lock screen");
            removeView();
            return;
        }

        //on lock screen and you need view on it
        //modify the layoutparams type to LayoutParams.TYPE_SEARCH_BAR
        //or it will over EngineerMode mark(the floating window)
        if (showPosition.equals("2") && screenStatus == SCREEN_USER_PRESENT) {
            layoutParams.type = LayoutParams.TYPE_SEARCH_BAR;
            if (lastLayoutType != layoutParams.type) {
                removeView();
                LogUtil.d(TAG, "on lock screen, modify view type, " +
                        "to avoid the information over the engineermode mark");
            }
        }

        if (lastLayoutType != layoutParams.type) {
            //If layoutParams.type is not the same after update, must remove view then addView.
            LogUtil.d(TAG, "view type changed， remove view and add it again");
            removeView();
        }

        //get infos which has been written into the file.
        String seriesInfoA = "";
        String seriesInfoB = "";
        // Each line is routed by its first character, and lines starting with anything else are
        // not shown; for example "A1\nB2\nC3" gives "A1\n" for A and "B2\n" for B.
        String infoNumbers = AppFeature.readFileByMutilLine("/cache/recovery/last_saveInfo");
        LogUtil.d(TAG, "infoNumbers: " + infoNumbers);
        //require infos start with char "A" and infos start with char "B" to be displayed separately
        String[] infos = infoNumbers.split("\n");
        for (String info : infos) {
            if (info.startsWith("A")) {
                seriesInfoA += info + "\n";
            } else if (info.startsWith("B")) {
                seriesInfoB += info + "\n";
            }
        }
        infoTextA.setText(seriesInfoA);
        infoTextB.setText(seriesInfoB);
        //set the position xy
        if (statusBarHeight == 0) {
            int screenWidth = windowManager.getDefaultDisplay().getWidth();
            int screenHeight = windowManager.getDefaultDisplay().getHeight();
            layoutParams.x = screenWidth;
            layoutParams.y = screenHeight / 3 - getStatusBarHeight();
        }
        // updateViewLayout applies the new position and type to an attached view; otherwise the
        // view is attached now.
        if (viewAdded) {
            windowManager.updateViewLayout(view, layoutParams);
        } else {
            windowManager.addView(view, layoutParams);
            viewAdded = true;
        }
    }

    public boolean isEngineerModeTesting() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // getRunningTasks(1) returns at most the top task, and index 0 is the task currently in
        // front.
        List<ActivityManager.RunningTaskInfo> rti = manager.getRunningTasks(1);
        LogUtil.d(TAG, "top Activity: " + rti.get(0).topActivity.getPackageName());

        if ("com.cymerio.engineermode".equals(rti.get(0).topActivity.getPackageName())) {
            return true;
        }
        return false;
    }

    /**
     * Drag path: y arrives in raw screen coordinates and has the status bar height subtracted; the
     * full updateView then runs, which re-reads the info file on every move.
     */
    public void updateView(int x, int y) {
        layoutParams.x = x;
        layoutParams.y = y - getStatusBarHeight();
        updateView();
    }

    private int getStatusBarHeight() {
        if (statusBarHeight == 0) {
            // Measured as the top of the visible display frame of the view's root window, then
            // cached for later calls.
            View rootView = view.getRootView();
            Rect rect = new Rect();
            rootView.getWindowVisibleDisplayFrame(rect);
            statusBarHeight = rect.top;
        }
        return statusBarHeight;
    }

    public void removeView() {
        LogUtil.d(TAG, "removeView");
        // Calling this when the view is not attached does nothing, so callers need not check
        // first.
        if (viewAdded) {
            windowManager.removeView(view);
            viewAdded = false;
        }
    }

    private View.OnTouchListener mViewOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // getX and getY are relative to the view, giving the grab offset inside it.
                    offsetPosX = event.getX();
                    offsetPosY = event.getY();
                    LogUtil.d(TAG, "offsetPosX=" + offsetPosX);
                    LogUtil.d(TAG, "offsetPosY=" + offsetPosY);
                    systemTimeDown = System.currentTimeMillis();
                    LogUtil.d(TAG, "systemTimeDown=" + systemTimeDown);
                    break;
                case MotionEvent.ACTION_MOVE:
                    movePosX = event.getRawX();
                    movePosY = event.getRawY();
                    LogUtil.d(TAG, "movePosX=" + movePosX);
                    LogUtil.d(TAG, "movePosY=" + movePosY);
                    // Raw finger position minus the grab offset; for example grabbing at (30, 10)
                    // with the finger at (500, 900) puts the window at (470, 890) before the
                    // status bar correction.
                    posX = (int) (movePosX - offsetPosX);
                    posY = (int) (movePosY - offsetPosY);
                    LogUtil.d(TAG, "posX=" + posX);
                    LogUtil.d(TAG, "posY=" + posY);
                    updateView(posX, posY);
                    return true;
                case MotionEvent.ACTION_UP:
                    LogUtil.d(TAG, "action_up remove call back");

                    systemTimeUp = System.currentTimeMillis();
                    LogUtil.d(TAG, "time=" + (systemTimeUp - systemTimeDown));
                    // Presses held for 200 ms or longer are consumed; shorter ones return false so
                    // the event is not marked as handled.
                    if (systemTimeUp - systemTimeDown >= 200) {
                        return true;
                    } else {
                        return false;
                    }
                default:
                    break;
            }
            return false;
        }
    };

    private void startScreenBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        // Registered on the application context, and quitSafely unregisters it from that same
        // context.
        mContext.registerReceiver(mScreenReceiver, filter);
    }

    /**
     * Turns the three screen broadcasts into screenStatus values, which mRunnable, updateView and
     * the process observer read on their next pass.
     */
    private class ScreenBroadcastReceiver extends BroadcastReceiver {
        private String action = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            action = intent.getAction();
            LogUtil.d(TAG, "intent Action: " + intent.getAction());
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                screenStatus = SCREEN_ON;
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                screenStatus = SCREEN_OFF;
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                // Unlocking also wakes any thread waiting on mObject; the null check covers
                // broadcasts that arrive before the first start command.
                screenStatus = SCREEN_USER_PRESENT;
                if (mObject != null) {
                    synchronized (mObject) {
                        mObject.notifyAll();
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started service only; binding is refused.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "onDestroy");
        quitSafely();
    }

    /**
     * Listeners are unregistered before the view is removed so they stop calling removeView, and
     * both runnables are cancelled so mRunnable stops reposting itself.
     */
    private void quitSafely() {
        //unregister the process observer
        mProcessObserver.unregister();
        //unregister the screen receiver
        mContext.unregisterReceiver(mScreenReceiver);
        if (viewAdded) {
            windowManager.removeView(view);
            viewAdded = false;
        }
        if (mInstance != null) {
            mInstance = null;
        }

        if (mHandler != null) {
            mHandler.removeCallbacks(mInitRunnable);
            mHandler.removeCallbacks(mRunnable);   //remove message in mRunnable queue
        }

        if (mHanderThread != null) {
            mHanderThread.quitSafely();
        }

    }
}
