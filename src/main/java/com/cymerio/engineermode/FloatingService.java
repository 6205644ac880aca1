/*
 * Keeps a draggable engineer-mode icon over the home screen while the device is in factory mode,
 * and starts and stops the helper services tied to that mode. onCreate builds the overlay and
 * starts a HandlerThread whose handler adds, removes or repositions the overlay and runs a delayed
 * USB check. It also registers a process observer that adds the icon when the home screen comes to
 * the front and removes it when another app does, then posts the rest of the setup to run four
 * seconds later. onStartCommand either moves the service to the foreground or stops it when the
 * factory-mode property reads "no". A drag moves the icon, a quick tap opens the test activity,
 * and a 2.5 second hold asks whether to leave factory mode; onDestroy undoes the registrations.
 */
package com.cymerio.engineermode;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemProperties;
import android.provider.Settings;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cymerio.engineermode.keycode.AIKeyUtil;
import com.cymerio.engineermode.socketcommand.TraceInformation;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.PropertiesUtil;
import com.cymerio.engineermode.utils.ScreenManagerUtil;
import com.cymerio.engineermode.utils.SystemUtil;
import com.cymerio.engineermode.verifytest.LcmChooseManager;
import com.cymerio.engineermode.verifytest.UsbHightCurrentModeService;
import com.cymerio.engineermode.verifytest.interference.AutoTestHelper;
import com.cymerio.engineermode.verifytest.interference.IntfReceiver;

import java.io.File;
import java.io.FileFilter;

public class FloatingService extends Service {
    private final static String TAG = "FloatingService";
    /**
     * Gates every message sent through log(); LogUtil calls made directly are not affected.
     */
    private static Boolean DEBUG = true;

    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    /**
     * Inflated once in onCreate and reused for every add and remove, so its parent window is only
     * ever the one this service adds.
     */
    private View view;
    private Context mContext;
    private ImageView mEmIconIv;
    private int statusBarHeight = 0;
    /**
     * True while view is attached to windowManager; updateView and removeView check it so addView
     * runs at most once per attachment and removeView never runs on a detached view.
     */
    private boolean viewAdded = false;
    /**
     * The what codes handled by mHandler on the HandlerThread.
     */
    private final int UPDATE_VIEW = 1;
    private final int REMOVE_VIEW = 2;
    private final int MSG_USB_STATE = 3;

    private int posX = 0;
    private int posY = 0;
    /**
     * Touch point inside the icon at ACTION_DOWN, subtracted from raw screen coordinates so the
     * icon keeps its grip point under the finger while dragging.
     */
    private float offsetPosX = 0;
    private float offsetPosY = 0;
    private float movePosX = 0;
    private float movePosY = 0;
    /**
     * Raw screen position at ACTION_DOWN, used to measure how far the finger has travelled before
     * the drag counts as a move.
     */
    private float startPosX = 0;
    private float startPosY = 0;
    private long systemTimeDown = 0;
    private long systemTimeUp = 0;
    /**
     * Set once a drag passes 20dp, after which the long-press runnable is no longer pending.
     */
    private boolean isMoved;
    /**
     * Built during field initialisation, so it is tied to the looper of the thread that constructs
     * the service (the main thread for an Android service); it carries the long-press timer and
     * the dialog auto-cancel.
     */
    private Handler handler = new Handler();
    private Runnable mLongPressRunnable;

    private HandlerThread mHT;
    private TextView mEmmcView, mAuthorizedText;
    /**
     * Bound to mHT's looper in onCreate, so overlay changes requested by the process observer and
     * the USB check run off the main thread.
     */
    private Handler mHandler;
    private ProcessObserver mProcessObserver;

    private final static String NOTIFY_CHANNEL_ID = "ForegroundService_CHANNEL_ID";
    private final static String NOTIFY_CHANNEL_NAME = "ForegroundService_CHANNEL_NAME";
    private final static int NOTIFY_ID = 111;

    /**
     * The factory-mode property as read by the USB receiver, which acts only on "yes", while
     * onStartCommand treats any value other than "no" as factory mode.
     */
    private final String KEY_FACTORY_MODE = "persist.sys.factory.mode";
    private final String KEY_USB_CONFIG = "sys.usb.config";
    private final String ACTION_USB_STATE = "android.hardware.usb.action.USB_STATE";

    private LcmChooseManager mLcmChooseManager = null;
    /**
     * Created lazily in initNotification with the overlay view, and released in onDestroy.
     */
    FloatingServiceNotify mNotify = null;
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        log("onCreate");
        // Inflated with no parent because the view is attached straight to the WindowManager, not
        // to a layout.
        view = LayoutInflater.from(this).inflate(R.layout.floating, null);

        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Wrap-content system dialog window that takes no focus and lets touches outside it pass
        // to the apps underneath.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_DIALOG,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSPARENT);
        // Top-left gravity makes layoutParams.x and y absolute offsets from the top-left corner,
        // which the drag maths relies on.
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        mEmIconIv = (ImageView) view.findViewById(R.id.float_image);
        // Must run after mEmIconIv is found, since setEmIcon and detectTestRecord write to it.
        setEmIcon();

        // The touch listener decides whether a gesture also becomes a click: returning false on a
        // short ACTION_UP lets the click listener below fire.
        mEmIconIv.setOnTouchListener(mViewOnTouchListener);
        mEmIconIv.setOnClickListener(mImageOnClickListener);

        // The application context is used from here on so the callbacks and the later services are
        // not tied to this service's context.
        mContext = this.getApplication();

        mAuthorizedText = view.findViewById(R.id.floating_authorized);
        String isEMAuthorized;
        // Authorized text is chosen once at creation; a later change to
        // sys.engineermode.authorized is not reflected until the service is recreated.
        if ("yes".equals(SystemUtil.getSystemProperty("sys.engineermode.authorized", "no"))) {
            isEMAuthorized = getString(R.string.engineer_authorized_yes);
        } else {
            isEMAuthorized = getString(R.string.engineer_authorized_no);
        }
        mAuthorizedText.setText(isEMAuthorized);
        mAuthorizedText.setVisibility(View.VISIBLE);

        mEmmcView = view.findViewById(R.id.floating_text);
        String diskInfo = SystemUtil.getDiskManufacturer(mContext);
        mEmmcView.setText(diskInfo);
        mEmmcView.setVisibility(View.VISIBLE);

        // Dedicated thread for the UPDATE_VIEW, REMOVE_VIEW and MSG_USB_STATE work; it is quit in
        // onDestroy.
        mHT = new HandlerThread("FloatingServiceHT");
        mHT.start();

        mHandler = new Handler(mHT.getLooper()) {
            public void handleMessage(Message msg) {
                switch(msg.what) {
                    case UPDATE_VIEW:
                        updateView();
                        break;
                    case REMOVE_VIEW:
                        removeView();
                        break;
                    case MSG_USB_STATE:
                        checkUsbState();
                        break;
                }
            }
        };

        // Runs on each foreground activity change and reads persist.sys.bbkem every time; the
        // default " " never equals "1", so a missing property stops the service just as "0" does.
        mProcessObserver = new ProcessObserver() {
            public void onForegroundActivitiesChanged(int pid, int uid, boolean foregroundActivities) {
                super.onForegroundActivitiesChanged(pid, uid, foregroundActivities);
                boolean mIsHome = AppFeature.isHome(mContext);
                String bbkem = SystemProperties.get("persist.sys.bbkem", " ");
                log("mIsHome=" + mIsHome + "  viewAdded =" + viewAdded +"  bbkem = "+bbkem);
                if (bbkem.equals("1")) {
                    // The viewAdded checks keep repeated callbacks from queuing a second add or
                    // remove for the same state.
                    if (mIsHome && !viewAdded) {
                        mHandler.sendEmptyMessage(UPDATE_VIEW);
                    } else if (!mIsHome && viewAdded) {
                        mHandler.sendEmptyMessage(REMOVE_VIEW);
                    }
                } else {
                    LogUtil.i(TAG, "stopSelf()");
                    stopSelf();
                }

            }
        };
        mProcessObserver.register();

        EngineerMode.socketConnect();

        // Fires only if a touch stays down 2.5 seconds without moving 20dp and without an
        // ACTION_UP, both of which remove it from handler.
        mLongPressRunnable = new Runnable() {
            public void run() {
                LogUtil.i(TAG, "mLongPressRunnable excuted");
               // Skipped under monkey testing so random touches cannot open the exit-factory-mode
               // dialog.
               if (ActivityManager.isUserAMonkey()) {
                    return;
               }
                removeFloating();
            }
        };

        // Marks factory mode in global settings; removeFloating writes 0 here when the user
        // confirms leaving.
        Settings.Global.putInt(mContext.getContentResolver(),
            "persist_factory_mode", 1);
       // Defers the heavier setup four seconds and runs it on the HandlerThread; onDestroy removes
       // it if it has not run yet.
       mHandler.postDelayed(mInitRunnable, 4000);
       //start the interference receiver if an auto test is running
       startBootCheck();
    }

    /**
     * Deferred setup that runs on mHT after the four second delay in onCreate.
     */
    Runnable mInitRunnable = new Runnable() {

        @Override
        public void run() {
            boolean isInfoNumberExist = TraceInformation.isInfoNumberExist("isExist");
            LogUtil.d(TAG, "isInfoNumberExist = " + isInfoNumberExist);
            if (isInfoNumberExist) {
                // Starts TraceInfoService only when its static instance is null, so a running
                // instance is not started a second time.
                if (TraceInfoService.mInstance == null) {
                    Intent i = new Intent(mContext, TraceInfoService.class);
                    i.putExtra("from", "FloatingService");
                    i.putExtra("showPosition", "0");
                    mContext.startService(i);
                }
            }
            boolean mIsHome = AppFeature.isHome(mContext);
            // Same home-screen check as the process observer, covering the case where the home
            // screen is already in front and no foreground change has happened yet.
            if (mIsHome && !viewAdded) {
                updateView();
            }
            //start dpdt
            dpdtFloating();
            //start lcm choose
            lcmChooseInit();
            //init floatingservice notify
            initNotification();
            BootSet.init(mContext);
            //restore adb port
            restoreUsbDebugPort();
            //record boot completion time
            SystemProperties.set("sys.boot_completed.time", String.valueOf(System.currentTimeMillis()/1000));
            AIKeyUtil.setJoviKeyFunction(mContext, true);
        }
    };

    /**
     * Any persist.sys.factory.mode value other than "no", including a missing one read as "no",
     * decides between running in the foreground and stopping straight away.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        log("onStartCommand");
        if (!SystemProperties.get("persist.sys.factory.mode", "no").equals("no")) {
            startForegroudService();
            startLCMRateService();
            startHighUsbCurrentModeService();
            // Returns the Service default start mode, so the service may be restarted after being
            // killed while in factory mode.
            return super.onStartCommand(intent, flags, startId);
        } else {
            LogUtil.i(TAG, "stopSelf() not in factory mode");
            stopSelf();
            return START_NOT_STICKY;
        }
    }

    /**
     * Tears down in reverse of setup: overlay first, then the observer so it cannot queue more
     * work, then the pending init and the HandlerThread, then the optional helpers.
     */
    public void onDestroy() {
        log("onDestroy");
        super.onDestroy();
        removeView();
        // Unregistering before mHandler is cleared matters because the observer callback calls
        // mHandler.sendEmptyMessage.
        mProcessObserver.unregister();
        if (mHandler != null) {
            mHandler.removeCallbacks(mInitRunnable);
            mHandler = null;
        }
        if (mHT != null) {
            mHT.quitSafely();
            mHT = null;
        }
        lcmChooseDeInit();
        deinitNotification();
        closeAtcidSocket();
        // The flag is set only in restoreUsbDebugPort, so a service destroyed before the init
        // runnable ran skips an unregister that would fail.
        if (mUSBStateReceiverRegistered) {
            unregisterReceiver(mUSBStateReceiver);
        }
        if (TraceInfoService.mInstance != null) {
            TraceInfoService.mInstance.stopSelf();
        }
        stopForegroudService();
    }

    /**
     * Called while dragging with raw screen coordinates; y is shifted up by the status bar height
     * because the window's y is measured below it.
     */
    public void updateView(int x, int y) {
        layoutParams.x = x;
        layoutParams.y = y - getStatusBarHeight();
        updateView();
    }

    private void updateView() {
        // Refreshes the icon from the test report folder each time the overlay is shown or moved.
        detectTestRecord();
        // A status bar height of 0 means no position has been computed yet, so the icon is placed
        // at the right edge, one third down the screen; e.g. width 1080 and height 2400 give
        // x=1080 and y=800 minus the status bar height.
        if (statusBarHeight == 0) {
            int screenWidth = windowManager.getDefaultDisplay().getWidth();
            int screenHeight = windowManager.getDefaultDisplay().getHeight();
            layoutParams.x = screenWidth;
            layoutParams.y = screenHeight / 3 - getStatusBarHeight();
        }
        log("updateView layoutParams.x=" + layoutParams.x + "  layoutParams.y="
                + layoutParams.y + " statusBarHeight=" + statusBarHeight);

        // viewAdded chooses between moving the attached window and attaching it for the first
        // time.
        if (viewAdded) {
            windowManager.updateViewLayout(view, layoutParams);
        } else {
            windowManager.addView(view, layoutParams);
            viewAdded = true;
        }
    }

    public void removeView() {
        log("removeView");
        if (viewAdded) {
            windowManager.removeView(view);
            viewAdded = false;
        }
    }

    /**
     * Caches the top of the visible display frame as the status bar height; if that top is 0 the
     * cache stays empty and it is measured again on the next call.
     */
    private int getStatusBarHeight() {
        if (statusBarHeight == 0) {
            View rootView = view.getRootView();
            Rect rect = new Rect();
            rootView.getWindowVisibleDisplayFrame(rect);
            statusBarHeight = rect.top;
        }
        return statusBarHeight;
    }

    private View.OnClickListener mImageOnClickListener = new View.OnClickListener() {

        // Opens the engineer test tab activity; NEW_TASK is needed because the start comes from a
        // service, not an activity.
        public void onClick(View view) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClassName("com.cymerio.engineermode",
                    "com.cymerio.engineermode.EngineerTestTabActivity");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    };

    private View.OnTouchListener mViewOnTouchListener = new View.OnTouchListener() {

        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                // Records the grip point, start position and press time, clears isMoved and arms
                // the 2.5 second long-press timer.
                case MotionEvent.ACTION_DOWN:
                    offsetPosX = event.getX();
                    offsetPosY = event.getY();
                    log("offsetPosX=" + offsetPosX);
                    log("offsetPosY=" + offsetPosY);
                    startPosX = event.getRawX();
                    startPosY = event.getRawY();
                    systemTimeDown = System.currentTimeMillis();
                    log("systemTimeDown="+systemTimeDown);
                    isMoved = false;
                    handler.postDelayed(mLongPressRunnable, 2500);
                    LogUtil.d(TAG, "post delayed 2500ms");
                    break;
                case MotionEvent.ACTION_MOVE:
                    movePosX = event.getRawX();
                    movePosY = event.getRawY();
                    log("movePosX=" + movePosX);
                    log("movePosY=" + movePosY);
                    // New window origin is the finger's raw position minus the grip point; e.g.
                    // raw (500, 800) with a grip at (30, 40) gives (470, 760) before the status
                    // bar shift in updateView(int, int).
                    posX = (int) (movePosX - offsetPosX);
                    posY = (int) (movePosY - offsetPosY);
                    log("posX=" + posX);
                    log("posY=" + posY);
                    updateView(posX, posY);
                    // Until the drag passes the threshold, each move is consumed and checked
                    // against 20dp; e.g. at density 3.0 the finger must travel 60 pixels on either
                    // axis before the long press is cancelled.
                    if (!isMoved) {
                        final float offsetX = event.getRawX() - startPosX;
                        final float offsetY = event.getRawY() - startPosY;
                        float density = mContext.getResources().getDisplayMetrics().density;
                        LogUtil.d(TAG, "offsetX=" + offsetX + "  offsetY=" + offsetY);
                        //20dp
                        if (Math.abs(offsetX) >= 20 * density || Math.abs(offsetY) >= 20 * density) {
                            isMoved = true;
                            handler.removeCallbacks(mLongPressRunnable);
                            LogUtil.d(TAG, "action_move remove call back");
                        }
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Any release cancels a pending long press, whatever its duration.
                    handler.removeCallbacks(mLongPressRunnable);
                    LogUtil.d(TAG, "action_up remove call back");
                    systemTimeUp = System.currentTimeMillis();
                    log("time="+(systemTimeUp - systemTimeDown));
                    //a touch of 200ms or longer consumes the event, so no click
                    return (systemTimeUp - systemTimeDown >= 200);
                default:
                    break;
            }
          return false;
        }
    };

    /**
     * Hides the overlay and shows a non-cancelable system alert asking whether to leave factory
     * mode; the dialog cancels itself after 10 seconds if nobody answers.
     */
    private void removeFloating() {
        LogUtil.d(TAG, "removeFloating");
        removeView();
        final AlertDialog mDialog = new AlertDialog.Builder(this)
        .setIconAttribute(android.R.attr.alertDialogIcon)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            // On confirm, shuts down the factory-mode helpers, then asks through
            // AppFeature.sendMessage for "acm_flag 0"; only an "ok" reply resets the USB config,
            // persist.sys.bbkem and persist.sys.factory.mode.
            public void onClick(DialogInterface dialog, int which) {
                stopHighUsbCurrentModeService();
                AIKeyUtil.setJoviKeyFunction(mContext, false);
                Intent fastNetShowIntent = new Intent();
                fastNetShowIntent.addFlags(0x01000000);
                fastNetShowIntent.setAction("com.android.phone.fastSearchNet.FastSearchNetService");
                fastNetShowIntent.putExtra("status", "0");
                mContext.sendBroadcast(fastNetShowIntent);
                //stop dpdt
                String DpdtOnOffProp = SystemProperties.get("sys.dpdt.floating", "0");
                SharedPreferences pref = getSharedPreferences        ("com.cymerio.engineermode", MODE_PRIVATE);
                boolean dpdtOnOff = pref.getBoolean("dpdt_floating", false);
                // Mirrors dpdtFloating: DpdtService is stopped when either the saved preference or
                // the system property turned it on.
                if (dpdtOnOff || DpdtOnOffProp.equals("1")) {
                    Intent dpdtShowIntent = new Intent();
                    dpdtShowIntent.setClassName("com.cymerio.engineermode",
                        "com.cymerio.engineermode.DpdtService");
                    mContext.stopService(dpdtShowIntent);
                }
                String ret = AppFeature.sendMessage("acm_flag 0");
                if ("ok".equals(ret)) {
                    SystemProperties.set("sys.usb.config", "charging");
                    SystemProperties.set("persist.sys.bbkem", "0");
                    SystemProperties.set("persist.sys.factory.mode", "no");
                    ScreenManagerUtil.resetScreenOn(mContext, true, 30 * 1000);
                } else {
                    Toast.makeText(mContext, R.string.save_nv_error,
                            Toast.LENGTH_LONG).show();
                }
                // These two settings are written whether or not the "acm_flag 0" request
                // succeeded.
                Settings.Global.putInt(mContext.getContentResolver(),
                        "persist_factory_mode", 0);
                Settings.System.putInt(mContext.getContentResolver(),
                        "bbk_keep_screen_enable_setting", 1);
            }
        })
        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Cancel only dismisses; the overlay removed above is not put back here.
                dialog.dismiss();
            }
        })
        .setTitle(R.string.close_adb_title)
        .setMessage(getString(R.string.close_adb_msg))
        .create();

        // Not cancelable, so only the two buttons or the 10 second timer below close the dialog.
        mDialog.setCancelable(false);
        // System alert type lets a dialog owned by a service show over other apps.
        mDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        mDialog.show();
        // Runs on the main-looper handler; the exception is caught so the timer does not crash
        // when cancel fails.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    mDialog.cancel();
                    LogUtil.i(TAG, "mDialog.cancel()");
                } catch (Exception ep) {
                    LogUtil.d(TAG, "mDialog.cancel Exception:" + ep.getMessage());
                }
            }
        }, 10000);
    }

    private void log(String msg) {
        if (DEBUG) {
            LogUtil.d(TAG, msg);
        }
    }

    //start DpdtService when dpdt floating is enabled
    private void dpdtFloating() {
        // DpdtService starts when either the saved preference or sys.dpdt.floating set to "1"
        // enables it.
        SharedPreferences pref = getSharedPreferences("com.cymerio.engineermode", MODE_PRIVATE);
        String OnOffProp = SystemProperties.get("sys.dpdt.floating", "0");
        if (pref.getBoolean("dpdt_floating", false) || OnOffProp.equals("1")) {
            Intent intent = new Intent();
            intent.setClassName("com.cymerio.engineermode",
                "com.cymerio.engineermode.DpdtService");
            startService(intent);
        }
    }

    private void lcmChooseInit() {
        String inch_file = SystemProperties.get("persist.sys.em.lcm_choose", "0");
        // The null check keeps a second init from registering screen events twice.
        if ("1".equals(inch_file) && mLcmChooseManager == null) {
            mLcmChooseManager = new LcmChooseManager(mContext);
            mLcmChooseManager.registerScreenEvent();
        }
    }

    private void lcmChooseDeInit() {
        if (null != mLcmChooseManager) {
            mLcmChooseManager.unregisterScreenEvent();
            mLcmChooseManager = null;
        }
    }

    private void initNotification() {
        if (null == mNotify) {
            mNotify = new FloatingServiceNotify(mContext,view);
        }
    }

    /**
     * Releases the notify helper; onDestroy is the only caller.
     */
    private void deinitNotification() {
        if (null != mNotify) {
            mNotify.release();
        }
    }

    /**
     * Exceptions are swallowed so a failing stopService cannot break the rest of onDestroy.
     */
    private void closeAtcidSocket() {
        try {
            Intent intent = new Intent();
            intent.setClassName("com.cymerio.engineermode",
                "com.cymerio.engineermode.wifi.AtcidSocketService");
            mContext.stopService(intent);
        } catch (Exception e) {

        }
    }

    private boolean mUSBStateReceiverRegistered = false;
    private void restoreUsbDebugPort() {
        mUSBStateReceiverRegistered = true;
        IntentFilter usbstatefilter = new IntentFilter(ACTION_USB_STATE);
        registerReceiver(mUSBStateReceiver, usbstatefilter);
    }

    /**
     * Schedules a USB debug port check after each disconnect while persist.sys.factory.mode is
     * exactly "yes".
     */
    private BroadcastReceiver mUSBStateReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            if (null ==  intent) {
                return ;
            }
            String action = intent.getAction();

            if (null == action) {
                return;
            }

            if (ACTION_USB_STATE.equals(action)) {
                String factoryMode =  SystemUtil.getSystemProperty(KEY_FACTORY_MODE, "no");

                if(!"yes".equals(factoryMode)) {
                    return ;
                }

                Bundle mBundle = intent.getExtras();
                if (null == mBundle) {
                    LogUtil.i(TAG, "mBundle null");
                    return;
                }

                // Every USB_STATE broadcast clears a pending check first, so only the most recent
                // disconnect can lead to a check.
                mHandler.removeMessages(MSG_USB_STATE);
                // A missing "connected" extra counts as connected, which cancels the check without
                // scheduling a new one.
                boolean USBConnected = mBundle.getBoolean("connected", true);
                if (USBConnected) return;
                Message msg = mHandler.obtainMessage(MSG_USB_STATE);
                //delay 5s
                mHandler.sendMessageDelayed(msg, 5*1000);
            }
        }
    };

    /**
     * Runs on mHT five seconds after a USB disconnect and switches sys.usb.config to the debug
     * port config only when its current value is one of the six listed and the USB supply looks
     * absent.
     */
    private void checkUsbState() {
        try {
        String curUsb = SystemUtil.getSystemProperty(KEY_USB_CONFIG, "null");
        if ("mtp,adb".equals(curUsb) ||
           "ptp,adb".equals(curUsb) ||
           "charging,adb".equals(curUsb) ||
           "mtp,vusbd".equals(curUsb) ||
           "ptp,vusbd".equals(curUsb) ||
           "charging,vusbd".equals(curUsb)) {
                String usbstate = AppFeature.readFileByLine("/sys/class/power_supply/usb/online");
                // Power supply online means the cable is back, so the config is left alone.
                if (null != usbstate && usbstate.equals("1")) {
                    LogUtil.i(TAG, "USB connected");
                    return;
                } else {
                    // The raw voltage_now value is compared with 3000000; a reading above it also
                    // counts as still connected.
                    int voltage_now = SystemUtil.string2Int(AppFeature.readFileByLine("/sys/class/power_supply/usb/voltage_now"));
                    //> 3.0v
                    if (voltage_now > 3000000) {
                        LogUtil.i(TAG, "voltage_now=" + voltage_now);
                        return;
                    }
                }
                //5G platform uses its own debug port config
                if (AppFeature.getPlatform().equals("SM8250")){
                    SystemUtil.setSystemProperty(KEY_USB_CONFIG, AppFeature.BBK_5G_DEBUG_PORT_CONFIG);
                } else {
                    SystemUtil.setSystemProperty(KEY_USB_CONFIG, AppFeature.BBK_DEBUG_PORT_CONFIG);
                }
                LogUtil.i(TAG, "restore USB debug port, sys.usb.config: " + SystemUtil.getSystemProperty(KEY_USB_CONFIG, "null"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //notify the interference receiver when an auto test is running at boot
    private void startBootCheck() {
        boolean rfTesting = AutoTestHelper.getRunningState();
        LogUtil.d(TAG, "startBootCheck rfTesting = " + rfTesting);
        if (rfTesting) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(getApplicationContext(), IntfReceiver.class));
            sendBroadcast(intent);
        }
    }

    /**
     * Picks an icon from the BSP test state (0 fail, 1 success, anything else default), then calls
     * detectTestRecord, which resets the icon to default and sets the fail icon if a station
     * report fails.
     */
    private void setEmIcon (){
        int bspState = PropertiesUtil.getBSPTestState();
        switch (bspState) {
            case 0:
                mEmIconIv.setImageResource(R.drawable.floating_bsptest_fail);
                break;
            case 1:
                mEmIconIv.setImageResource(R.drawable.floating_bsptest_success);
                break;
            case -1:
            default:
                mEmIconIv.setImageResource(R.drawable.floating_default);
                break;
        }
        detectTestRecord();

    }
    /**
     * Scans /sdcard/testreport for one directory per station and shows the fail icon as soon as
     * any station's latest result name contains "fail"; it returns early with the default icon if
     * the folder cannot be made readable or has no subdirectories.
     */
    private void detectTestRecord() {
        log("detectTestRecord");
        mEmIconIv.setImageResource(R.drawable.floating_default);
        File file = new File("/sdcard/testreport");
        if (file.exists()) {
            // set readable permission on dir
            if (!file.canRead()) {
                boolean readable = file.setReadable(true);
                if (!readable) {
                    LogUtil.d(TAG, "set readable failed");
                    Toast.makeText(this,"can not read " + file,Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    LogUtil.d(TAG, "set readable success");
                }
            }
            // one sub directory per station
            File[] stationNames = file.listFiles(
                new FileFilter() {

                    @Override
                    public boolean accept(File pathname) {
                        if (pathname.isDirectory()) {
                            return true;
                        } else {
                            return false;
                        }
                    }

                });
            if (stationNames == null || stationNames.length == 0){
                LogUtil.d(TAG, "empty stationNames!");
                return;
            }

            for (File stationName: stationNames) {
                // _PASS or _FAIL files
                String [] passOrFailFiles = stationName.list();
                String file_findByName = maxStationFile(passOrFailFiles);
                // Case-insensitive match, so names with "FAIL" or "Fail" both count.
                if (file_findByName.toLowerCase().contains("fail")) {
                    log(stationName.getName() + "failure!");
                    mEmIconIv.setImageResource(R.drawable.floating_bsptest_fail);
                    break;
                }
            }
        }
    }

    /**
     * Returns the name whose text after its last underscore sorts highest as a string, with later
     * entries winning ties, and "" for a null or empty list; e.g. {"a_FAIL", "b_PASS"} compares
     * "FAIL" to "PASS" and returns "b_PASS".
     */
    private String maxStationFile(String[] files) {
        if (files == null || files.length == 0) {
            return "";
        }
        String temp = files[0];
        if (files.length >= 2) {
            for (int i = 1; i < files.length; i++) {
                // Names without an underscore give lastIndexOf -1, so the whole name is compared.
                String t = temp.substring(temp.lastIndexOf("_") + 1);
                String f = files[i].substring(files[i].lastIndexOf("_") + 1);
                if (t.compareTo(f) <= 0) {
                    temp = files[i];
                }
            }
        }
        return temp;
    }

    private void startLCMRateService(){
        final WindowManager mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        final Display mDisplay = mWindowManager.getDefaultDisplay();
        Display.Mode[] mDisplayModes = mDisplay.getSupportedModes();

        // The refresh-rate service starts only when the display reports more than one mode.
        if (mDisplayModes != null && mDisplayModes.length > 1) {
            Intent intent = new Intent(mContext, LcmRateShowService.class);
            startService(intent);
        }
    }

    private void startHighUsbCurrentModeService(){
        String states = SystemProperties.get("persist.vendor.usb.highcurrentmode", "");
        LogUtil.d(TAG, "get persist.vendor.usb.highcurrentmode:" + states);
        // Starts the high current service only when the property is exactly "on"; the empty
        // default leaves it off.
        if (states.equals("on")){
            Intent intent = new Intent(mContext, UsbHightCurrentModeService.class);
            startService(intent);
            LogUtil.i(TAG, "startHighUsbCurrentModeService");
        }
    }

    private void stopHighUsbCurrentModeService() {
        LogUtil.i(TAG, "stopHighUsbCurrentModeService");
        Intent intent = new Intent(mContext, UsbHightCurrentModeService.class);
        stopService(intent);
    }

    /**
     * Creates the notification channel before building the notification, because the builder
     * refers to it by NOTIFY_CHANNEL_ID.
     */
    private void startForegroudService(){
        LogUtil.d(TAG, "startForegroudService");
        NotificationChannel channel = new NotificationChannel(
            NOTIFY_CHANNEL_ID, NOTIFY_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);

        Notification notification = new Notification.Builder(this,NOTIFY_CHANNEL_ID)
            .setContentTitle("")
            .setSmallIcon(R.drawable.floating_default)
            .setWhen(System.currentTimeMillis())
            .setContentText(getString(R.string.factory_mode_running))
            .build();
        startForeground(NOTIFY_ID, notification);
    }

    /**
     * Cancels the foreground notification by NOTIFY_ID; onDestroy is its only caller.
     */
    private void stopForegroudService(){
        LogUtil.d(TAG, "stopForegroudService");
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(NOTIFY_ID);
    }
}
