/*
 * Shows a small draggable overlay window that reports antenna switch status and refreshes it every
 * two seconds. onCreate inflates the layout, adds it through WindowManager and starts a shared
 * Timer. On each tick, RefreshTask queries AppFeature.sendMessage on the timer thread, stores the
 * raw replies in fields, then posts to the main-thread Handler. That posted code either redraws
 * through updateView(), which parses the stored replies into display text, or removes the overlay
 * when AppFeature.isHome is false. Dragging rewrites the layout params' x and y, and onDestroy
 * sets mDestroyed, detaches the view and cancels the timer.
 */
package com.cymerio.engineermode;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.SystemUtil;

import java.util.Timer;
import java.util.TimerTask;

public class DpdtService extends Service {
    private static final String TAG = "DpdtService";
    WindowManager mWindowManager;
    LinearLayout mFloatLayout;
    WindowManager.LayoutParams wmParams;
    private int statusBarHeight = 0;
    private TextView mDpdtStatus = null;
    private TextView mDpdtSwitch = null;
    private TextView mAntennaCurrent = null;
    private Handler mHandler = new Handler();

    private long systemTimeDown = 0;
    private long systemTimeUp = 0;

    private float startPosX = 0;
    private float startPosY = 0;
    private float movePosX = 0;
    private float movePosY = 0;
    private int posX = 0;
    private int posY = 0;
    private float offsetPosX = 0;
    private float offsetPosY = 0;

    private Context mContext;
    /**
     * Static, so one timer is shared by all instances; createFloatView schedules only while it is
     * null, and onDestroy cancels and nulls it so a later instance can start a new one.
     */
    private static Timer mTimer = null;
    /**
     * Tracks whether mFloatLayout is attached to the WindowManager; removeView and updateView use
     * it to choose between removing, updating or re-adding the window.
     */
    private boolean viewAdded = false;
    /**
     * Set in onDestroy so a runnable already queued on mHandler does nothing once the service is
     * gone.
     */
    private boolean mDestroyed = false;

    /**
     * Raw replies are written on the timer thread and read on the main thread by updateView;
     * mAntennaOn holds the finished switch text ("On", "Off" or "error").
     */
    private String dpdt4 = "";
    private String mAntennaOn = "";

    /**
     * True only when the platform string equals one of the four listed values; it selects which
     * commands are queried, the window height and whether the antenna current row is shown.
     */
    static final boolean NSA_SOLUTION = AppFeature.getPlatform().equals("SM8250") || AppFeature.getPlatform().equals("SM7250") || AppFeature.getPlatform().equals("SM4350")
            || AppFeature.getPlatform().equals("SM8350");
    private String nsa_dpdt159 = "";
    private String nsa_dpdt8 = "";

    private View.OnTouchListener mViewOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            switch (action) {
            case MotionEvent.ACTION_DOWN:
                // getX/getY are relative to the view, so the window is later placed at the raw
                // finger position minus this grab offset, keeping the touched point under the
                // finger.
                offsetPosX = event.getX();
                offsetPosY = event.getY();
                systemTimeDown = System.currentTimeMillis();
                startPosX = event.getRawX();
                startPosY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                movePosX = event.getRawX();
                movePosY = event.getRawY();
                // Example: raw x 300 with a grab offset of 40 puts the window's left edge at x =
                // 260.
                posX = (int) (movePosX - offsetPosX);
                posY = (int) (movePosY - offsetPosY);
                updateView(posX, posY);
                break;
            case MotionEvent.ACTION_UP:
                systemTimeUp = System.currentTimeMillis();
                LogUtil.d(TAG, "time=" + (systemTimeUp - systemTimeDown));
                // A press held longer than 500 ms is consumed by returning true; shorter ones fall
                // through and return false.
                if ((systemTimeUp - systemTimeDown) > 500) {
                    float offsetX = event.getRawX() - startPosX;
                    float offsetY = event.getRawY() - startPosY;
                    float density = mContext.getResources().getDisplayMetrics().density;
                    LogUtil.d(TAG, "offsetX=" + offsetX + "  offsetY=" + offsetY);
                    if (Math.abs(offsetX) < (density * 20)) {
                        Math.abs(offsetY);
                    }
                    return true;
                }
                break;
            }
            return false;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The application context is used for the window manager, the inflater and resources for
        // the whole service lifetime.
        mContext = getApplication();
        createFloatView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LogUtil.d(TAG, "onConfigurationChanged");
        // Re-sets the label texts so they are reloaded from resources for the new configuration.
        if (mFloatLayout != null) {
            ((TextView) mFloatLayout.findViewById(R.id.antenna_current)).setText(R.string.antenna_status);
            ((TextView) mFloatLayout.findViewById(R.id.antenna_switch)).setText(R.string.antenna_switch);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.d(TAG, "onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    private void createFloatView() {
        if (!viewAdded) {
            wmParams = new WindowManager.LayoutParams();
            mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            // A system alert window draws over other apps, and FLAG_NOT_FOCUSABLE leaves key input
            // to the window underneath.
            wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            wmParams.gravity = Gravity.LEFT | Gravity.TOP;
            int width = mWindowManager.getDefaultDisplay().getWidth();
            // Example: a 1080 px wide display gives a 540 px wide window, 270 px tall with
            // NSA_SOLUTION and 180 px otherwise.
            wmParams.width = width / 2;
            if (NSA_SOLUTION) {
                wmParams.height = wmParams.width / 2;
            } else {
                wmParams.height = wmParams.width / 3;
            }

            wmParams.x = 0;
            wmParams.y = 0;
            LayoutInflater inflater = LayoutInflater.from(mContext);
            mFloatLayout = (LinearLayout) inflater.inflate(R.layout.dpdt_view, null);
            mWindowManager.addView(mFloatLayout, wmParams);
            mFloatLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            mDpdtStatus = (TextView) mFloatLayout.findViewById(R.id.dpdt_status);
            mDpdtSwitch = (TextView) mFloatLayout.findViewById(R.id.antenna_switch_value);
            mAntennaCurrent = (TextView) mFloatLayout.findViewById(R.id.antenna_current);
            mFloatLayout.setOnTouchListener(mViewOnTouchListener);
            if (NSA_SOLUTION) {
                mAntennaCurrent.setVisibility(View.GONE);
            }
            // The first refresh runs immediately (delay 0), then every 2000 ms.
            if (mTimer == null) {
                mTimer = new Timer();
                mTimer.schedule(new RefreshTask(), 0, 2000);
            }
            viewAdded = true;
        }
    }

    /**
     * Does nothing while viewAdded is false, so a second call after the view is gone has no
     * effect.
     */
    public void removeView() {
        if (viewAdded) {
            LogUtil.d(TAG, "removeView");
            mWindowManager.removeView(mFloatLayout);
            viewAdded = false;
        }
    }

    /**
     * Raw touch y is in screen coordinates, so the status bar height is subtracted to get the
     * window's layout y.
     */
    public void updateView(int x, int y) {
        wmParams.x = x;
        wmParams.y = y - getStatusBarHeight();
        updateView();
    }

    public void updateView() {
        // While no status bar height has been cached, the window is moved to x = screen width and
        // a third of the way down the screen; getStatusBarHeight then caches the inset, and if
        // that inset is still 0 this repositioning happens again on the next call.
        if (statusBarHeight == 0) {
            int width = mWindowManager.getDefaultDisplay().getWidth();
            int height = mWindowManager.getDefaultDisplay().getHeight();
            wmParams.x = width;
            wmParams.y = (height / 3) - getStatusBarHeight();
        }
        // After removeView has detached the overlay, the next refresh re-adds it here, which is
        // how it reappears.
        if (viewAdded) {
            mWindowManager.updateViewLayout(mFloatLayout, wmParams);
        } else {
            mWindowManager.addView(mFloatLayout, wmParams);
            viewAdded = true;
        }
        try {
            if (NSA_SOLUTION) {
                // Replies look like "ok 3": substring(3) skips "ok " and leaves the integer; a
                // non-numeric tail throws and the catch below shows "error".
                if (nsa_dpdt159 != null && nsa_dpdt159.startsWith("ok")) {
                    int valueNsa = Integer.parseInt(nsa_dpdt159.substring(3));
                    // Values 0 and 255 get fixed NSA text; any other value is passed to
                    // DpdtUtils.getSummaryForNSA, and in all three cases the 2/3/4G line comes
                    // from nsa_dpdt8.
                    if (valueNsa == 0) {
                        String StrNas = "NSA:" + getString(R.string.lte_free_nr_free);
                        String Str234G = DpdtUtils.setSummaryFor234G(nsa_dpdt8, getApplicationContext());
                        mDpdtStatus.setText(Str234G + "\n" + StrNas);
                    } else if (valueNsa == 255) {
                        String StrNas = "NSA:" + "null";
                        String Str234G = DpdtUtils.setSummaryFor234G(nsa_dpdt8, getApplicationContext());
                        mDpdtStatus.setText(Str234G + "\n" + StrNas);
                    } else {
                        String StrNas = DpdtUtils.getSummaryForNSA(valueNsa, this.getApplicationContext());
                        String Str234G = DpdtUtils.setSummaryFor234G(nsa_dpdt8, getApplicationContext());
                        mDpdtStatus.setText(Str234G + "\n" + StrNas);
                    }
                } else {
                    mDpdtStatus.setText("error");
                }
            } else {
                // If this reply is null or does not start with "ok", the status text is left as it
                // was.
                if (dpdt4 != null && dpdt4.startsWith("ok")) {
                    int valueStatus = Integer.parseInt(dpdt4.substring(3));
                    // Only the lowest bit decides: "ok 5" gives 5 & 1 = 1 and shows antenna_down,
                    // while "ok 4" gives 0 and shows antenna_up.
                    int result = valueStatus & 1;
                    if (result == 0) {
                        mDpdtStatus.setText(getString(R.string.antenna_up));
                    } else if (result == 1) {
                        mDpdtStatus.setText(getString(R.string.antenna_down));
                    }
                }
            }
        } catch (Exception e) {
            mDpdtStatus.setText("error");
        }
        if (mDpdtSwitch != null) {
            mDpdtSwitch.setText(mAntennaOn);
        }
    }

    private int getStatusBarHeight() {
        //before call updateView(), we have to make sure the dpdt_flaotview is added to WindowManager.
        if (statusBarHeight == 0) {
            // Caches the top of the visible display frame of the overlay's root view; a cached 0
            // is recomputed on every call.
            View view = (View) mFloatLayout.getRootView();
            Rect frame = new Rect();
            view.getWindowVisibleDisplayFrame(frame);
            statusBarHeight = frame.top;
        }
        return statusBarHeight;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "onDestory");
        mDestroyed = true;
        // The view is removed and the timer cancelled after mDestroyed is set, so any runnable
        // still queued sees the flag and returns.
        removeView();
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Runs on the Timer thread and only assigns fields; all view work is posted to mHandler, which
     * was created with the service on the main thread.
     */
    class RefreshTask extends TimerTask {
        @Override
        public void run() {
            if (viewAdded) {
                if (NSA_SOLUTION) {
                    nsa_dpdt159 = AppFeature.sendMessage("dpdt 159");
                    nsa_dpdt8 = AppFeature.sendMessage("dpdt 8");
                    String nsa_dpdt131 = AppFeature.sendMessage("dpdt 131");
                    LogUtil.d(TAG, "nsa_dpdt8=" + nsa_dpdt8 + ",nsa_dpdt159=" + nsa_dpdt159 + ",dpdt131="+nsa_dpdt131);
                    // A null reply or anything other than "ok -1" or "ok 0" is shown as "error".
                    if (nsa_dpdt131 != null && nsa_dpdt131.equals("ok -1")) {
                        mAntennaOn = "Off";
                    } else if (nsa_dpdt131 != null && nsa_dpdt131.equals("ok 0")) {
                        mAntennaOn = "On";
                    } else {
                        mAntennaOn = "error";
                    }
                } else {
                    dpdt4 = AppFeature.sendMessage("dpdt 4");
                    String dpdt8 = AppFeature.sendMessage("dpdt 8");
                    LogUtil.d(TAG, "dpdt8=" + dpdt8 + ",dpdt4=" + dpdt4);
                    if (dpdt8 != null && dpdt8.startsWith("ok")) {
                        try {
                            int valueSwitch = Integer.parseInt(dpdt8.substring(3));
                            // The two lowest bits decide: "ok 5" gives 1 and "On", while "ok 6"
                            // gives 2 and "error".
                            int result = valueSwitch & 3;
                            LogUtil.d(TAG, "dpdt antennaSwitch = " + result);
                            if (result == 0) {
                                mAntennaOn = "Off";
                            } else if (result == 1) {
                                mAntennaOn = "On";
                            } else {
                                mAntennaOn = "error";
                            }
                        } catch (RuntimeException e) {
                            mAntennaOn = "error";
                        }
                    } else {
                        mAntennaOn = "error";
                    }
                }
            }
            // Checked on every tick, even while the view is detached, so the overlay can be
            // re-added when this becomes true again.
            final boolean mIsHome = AppFeature.isHome(mContext);
            LogUtil.d(TAG, "mIsHome=" + mIsHome + "  viewAdded =" + viewAdded);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mDestroyed) {
                        return;
                    }
                    if (mIsHome) {
                        updateView();
                    } else {
                        // When not at home, the service stops itself only if the named package is
                        // among the top activities; in every non-home case the overlay is removed.
                        if (SystemUtil.isTopActivityContained(mContext, "com.vivo.bsptest")) {
                            stopSelf();
                            LogUtil.d(TAG, "bsptest testing, stopSelf");
                        }
                        removeView();
                    }
                }
            });
        }
    }
}
