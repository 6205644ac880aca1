/*
 * Shows a floating overlay, inflated from rf_band_state, that displays a band string passed in the
 * start intent and an antenna up/down label taken from the persist.sys.rfdpdt system property.
 * onCreate builds and attaches the overlay once, and each onStartCommand then refreshes its two
 * text views, so those views must already exist. A touch listener drags the overlay by recomputing
 * the window position from raw screen coordinates, and onDestroy detaches it. The status bar
 * height is measured lazily from the overlay's visible frame, cached in statusBarHeight and
 * subtracted from every y position.
 */
package com.cymerio.engineermode.verifytest.interference;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.SystemUtil;

public class RfBandStateService extends Service {
    private static final String TAG = "RfBandStateService";
    private Context mContext;
    /**
     * Cached top of the visible display frame; 0 means not yet measured, and getStatusBarHeight
     * fills it on demand.
     */
    private int statusBarHeight = 0;
    LinearLayout mFloatLayout;
    WindowManager mWindowManager;
    WindowManager.LayoutParams wmParams;
    private TextView mDpdtStatus = null;
    private TextView mBandStatus = null;

    /**
     * Timestamps of ACTION_DOWN and ACTION_UP, compared on release against the 500 ms hold
     * threshold.
     */
    private long systemTimeDown = 0;
    private long systemTimeUp = 0;

    private float startPosX = 0;
    private float startPosY = 0;

    private float movePosX = 0;
    private float movePosY = 0;

    private int posX = 0;
    private int posY = 0;

    /**
     * Finger position inside the overlay at ACTION_DOWN, subtracted during moves so the overlay
     * keeps the same point under the finger instead of jumping its corner there.
     */
    private float offsetPosX = 0;
    private float offsetPosY = 0;

    /**
     * Guards addView and removeView so the window manager is not asked to add an attached view or
     * remove a detached one.
     */
    private boolean viewAdded = false;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        // The overlay is built here, before any onStartCommand, because onStartCommand writes into
        // mBandStatus and mDpdtStatus.
        createFloatView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LogUtil.d(TAG, "onConfigurationChanged");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.d(TAG, "onStartCommand");
        // The platform passes a null intent when it restarts the service on its own; there is
        // nothing to show then, so the service stops and asks not to be restarted.
        if (null == intent) {
            LogUtil.e(TAG, "intent is null");
            stopSelf();
            return START_NOT_STICKY;
        } else {
            String band = intent.getStringExtra("band");
            if (band != null) {
                mBandStatus.setText(band);
            }

            // The empty default keeps equals() off null; any value other than up or down leaves
            // the antenna label as it was.
            String dpdtStatus = SystemUtil.getSystemProperty("persist.sys.rfdpdt", "");
            if (dpdtStatus.equals("up")) {
                mDpdtStatus.setText(getString(R.string.antenna_up));
            } else if (dpdtStatus.equals("down")) {
                mDpdtStatus.setText(getString(R.string.antenna_down));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void createFloatView() {
        if (!viewAdded) {
            mFloatLayout = (LinearLayout) LayoutInflater.from(mContext).inflate(
                    R.layout.rf_band_state, null);
            mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            // TYPE_PHONE draws above ordinary apps, FLAG_NOT_FOCUSABLE leaves key input to the
            // window underneath, and FLAG_NOT_TOUCH_MODAL passes touches outside the overlay to
            // windows behind it.
            wmParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSPARENT);
            // 调整悬浮窗显示的停靠位置为左侧置顶
            wmParams.gravity = Gravity.LEFT | Gravity.TOP;
            // 以屏幕左上角为原点，设置x、y初始值，相对于gravity
            DisplayMetrics metric = new DisplayMetrics();
            mWindowManager.getDefaultDisplay().getRealMetrics(metric);
            // Example: a 1080x2340 real display with a 63 px status bar gives x=1080 and
            // y=2340/3-63=717.
            wmParams.x = metric.widthPixels;
            wmParams.y = metric.heightPixels / 3 - getStatusBarHeight();

            mWindowManager.addView(mFloatLayout, wmParams);

            mDpdtStatus = (TextView) mFloatLayout.findViewById(R.id.bandstate_dpdt_status);
            mBandStatus = (TextView) mFloatLayout.findViewById(R.id.bandstate_band_status);
            // The listener goes on the whole layout, so dragging works from any point of the
            // overlay.
            mFloatLayout.setOnTouchListener(mViewOnTouchListener);
            viewAdded = true;
        }
    }

    /**
     * After the first removal viewAdded is false, so repeated calls do nothing.
     */
    public void removeView() {
        if (null != mFloatLayout && viewAdded) {
            LogUtil.d(TAG, "removeView");
            mWindowManager.removeView(mFloatLayout);
            viewAdded = false;
        }
    }

    /**
     * Converts a raw screen y into window y; raw y 500 with a 63 px bar gives 437.
     */
    public void updateView(int x, int y) {
        wmParams.x = x;
        wmParams.y = y - getStatusBarHeight();
        updateView();
    }

    public void updateView() {
        // While the bar height is still unmeasured, the given position is replaced by the default
        // right-edge, one-third-down position.
        if (statusBarHeight == 0) {
            int screenWidth = mWindowManager.getDefaultDisplay().getWidth();
            int screenHeight = mWindowManager.getDefaultDisplay().getHeight();
            wmParams.x = screenWidth;
            wmParams.y = screenHeight / 3 - getStatusBarHeight();
        }

        // Re-attaches the overlay if removeView detached it earlier.
        if (viewAdded) {
            mWindowManager.updateViewLayout(mFloatLayout, wmParams);
        } else {
            mWindowManager.addView(mFloatLayout, wmParams);
            viewAdded = true;
        }
    }

    /**
     * Measures once and caches; if the measured top is 0 the cache stays empty and the next call
     * measures again.
     */
    private int getStatusBarHeight() {
        if (statusBarHeight == 0) {
            View v = mFloatLayout.getRootView();
            Rect r = new Rect();
            v.getWindowVisibleDisplayFrame(r);
            statusBarHeight = r.top;
        }
        return statusBarHeight;
    }

    private View.OnTouchListener mViewOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // getX/getY are relative to the overlay, while getRawX/getRawY are screen
                // coordinates.
                offsetPosX = event.getX();
                offsetPosY = event.getY();

                systemTimeDown = System.currentTimeMillis();

                startPosX = event.getRawX();
                startPosY = event.getRawY();

                break;
            case MotionEvent.ACTION_MOVE:

                movePosX = event.getRawX();
                movePosY = event.getRawY();

                // Example: raw finger 400,900 with in-view offset 30,20 places the overlay at
                // 370,880 before the status bar adjustment.
                posX = (int) (movePosX - offsetPosX);
                posY = (int) (movePosY - offsetPosY);
                updateView(posX, posY);
                break;
            case MotionEvent.ACTION_UP:
                systemTimeUp = System.currentTimeMillis();
                LogUtil.d(TAG, "time=" + (systemTimeUp - systemTimeDown));
                // Only presses held over 500 ms reach the drift check and return true; shorter
                // ones continue to the default branch and return false.
                if (systemTimeUp - systemTimeDown > 500) {
                    float offsetX = event.getRawX() - startPosX;
                    float offsetY = event.getRawY() - startPosY;
                    // Density turns the 20 dp tolerance into pixels, e.g. 60 px at density 3.
                    DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
                    float density = dm.density;
                    LogUtil.d(TAG, "offsetX=" + offsetX + "  offsetY=" + offsetY);
                    if (Math.abs(offsetX) < 20 * density) {
                        if (Math.abs(offsetY) < 20 * density) {
                        }
                    }

                    return true;
                }
            default:
                break;
            }
            return false;
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "onDestory");
        // Detaches the overlay so the window does not outlive the service.
        removeView();
    }

}
