/*
 * Runs a floating overlay that polls battery and direct-charge sysfs nodes once a second, logs
 * them as CSV rows under external storage, and drives charging stress tests whose outcomes are
 * tallied in StatisticsRate counters. onStartCommand calls start(), which builds the column list
 * and CSV header, opens the log, creates the overlay and registers a battery-changed receiver
 * before kicking the main-thread update loop. Blocking work such as firmware burns, row logging
 * and charging toggles runs on a HandlerThread. mTestMode, mChgSwitch, mDchg and the counters are
 * shared between that thread, the update loop and the receiver, and stop() undoes start().
 */
package com.cymerio.engineermode.batterydebug;

import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.charge.ChargerWorker;
import com.cymerio.engineermode.utils.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * Service whose working state exists only between start() and stop(); bound clients reach this
 * instance through MBinder, and the settings activity is reached through the static handler given
 * to setHandler.
 */
public class BatteryDebugService extends Service {

    private static final String TAG = "BatteryDebug";
    /**
     * Handler supplied by the settings activity; the select button sends it message 1 only while
     * BatteryDebug reports itself created, and launches the activity otherwise.
     */
    private static Handler mBDHandler = null;
    /**
     * Debounced copy of chg_enable kept by showFloatView; "1" means direct charging, and
     * StatisticsRate both classifies and judges each attempt from it. Only refreshed while the
     * battery status reads Charging.
     */
    private String mDchg = "0";
    /**
     * Last cable_matched reading taken while charging; "1" puts an attempt in the matched bucket
     * when direct charging is off.
     */
    private String mMatched = "0";
    /**
     * Normalised power_usbsel value shown on the overlay: "0x11", "0x10", "0x01" or "0x00".
     */
    private String mUsbsel = "0x00";
    /**
     * Fuel-gauge current_now divided by 1000 with truncation, e.g. -1523456 becomes -1523; a
     * negative value puts an attempt in the pmichg bucket.
     */
    private int mIcurrent = 0;
    private int mStatus = 0;
    /**
     * Plugged extra from the last battery broadcast; 0 means unplugged, and the receiver compares
     * it with its previous value to find edges.
     */
    private int mPluged = 0;
    /**
     * Charger type last seen while plugged in, reset to 0 on each plug-in; at unplug any value
     * other than 5 counts as a charger-type error.
     */
    public int mChgType;
    /**
     * mChgTypeAmount counts unplugs after sessions longer than 6 s, mChgTypeErr those among them
     * with a wrong type, and mChgTypeRate caches the "errors/total" suffix built from both.
     */
    public int mChgTypeAmount;
    public int mChgTypeErr;
    public String mChgTypeRate;
    /**
     * Running test, 0 when idle; the update loop, the receiver and the background handler all
     * branch on it.
     */
    private int mTestMode = 0;
	/**
	 * Battery level read from the capacity node on every battery broadcast and compared with the
	 * thresholds below.
	 */
	private int mCapacity = 0;
    /**
     * Edge flag for I2C faults: cleared when the fuel-gauge state first leaves "1", so one CSV row
     * is written per fault episode, and set again once the state returns to "1".
     */
    private boolean mI2cUpdate = true;
    /**
     * Lets the charging-process test count only the first time the battery reaches full while
     * charging; start() re-arms it.
     */
    private boolean mOneRound = true;

    private static final int CHARGING_PROCESS_TEST = 5;
    private static final int CHARGING_LOOP_TEST = 4;
    private static final int ADAPTER_MCU_CYLE_TEST = 3;
    private static final int PHONE_MCU_CYLE_TEST = 2;
    private static final int HOT_PLUG_CYLE_TEST = 1;

    /**
     * Hysteresis for the loop tests: charging is switched off at 95 or more and back on at 30 or
     * less, so the battery cycles between the two levels. FULL_POINT is the level that completes a
     * charging-process run.
     */
    private static final int FULL_POINT = 100;
    private static final int DISCHARGING_POINT = 95;
    private static final int RECHARGING_POINT = 30;

    /**
     * Manual chg_switch state used only when the battery_debug property is "switch"; true means
     * charging was last switched off by the button.
     */
    private boolean mTestSwitch = false;
    /**
     * Whether the tests currently leave charging enabled through chg_switch; loopChargingSwitch
     * writes the node without touching this flag, so callers set both together.
     */
    private boolean mChgSwitch = true;

    private static StringBuffer mSs;
    /**
     * Log directory paths and the CSV header are all set in start(); mItem is written again at the
     * top of a log file that SaveSummary has to recreate.
     */
    private static String mBbklogPath;
    private static String mSavePath;
    private static String mItem;

    /**
     * Detail visibility toggled by ending a touch on the title bar; each new TextInfo takes its
     * initial state from it.
     */
    private boolean mShow = true;
    /**
     * False only when persist.sys.battery_debug is "1" at start(): the buttons then perform single
     * burns and switches, otherwise they start and stop the cycle tests.
     */
    private boolean mBdCylemode = true;
    /**
     * True between start() and stop(); the update loop and the background handler check it so work
     * that outlives stop() goes no further.
     */
    private boolean mCreate = false;
    /**
     * Set by the hot-plug button in cycle mode and not cleared afterwards; with it the receiver
     * also toggles charging during the hot-plug test and counts only sessions run with charging
     * enabled.
     */
    private boolean mAutoHotPlugCycleDebug = false;

    /**
     * Update-loop tick counter: every tenth tick logs a CSV row, and after SAVE_MAX ticks the log
     * file is rotated; at one tick per second, 80000 ticks is roughly 22 hours per file.
     */
    private static int mRunCount = 0;
    private static final int SAVE_MAX = 80000;

    /**
     * Standard power_supply nodes; status is compared with "Charging", capacity and current feed
     * the tests and the overlay.
     */
    private static final String CHARGING_STATUS = "/sys/class/power_supply/battery/status";
    private static final String CHG_TYPE = "/sys/class/power_supply/battery/chg_type";
    private static final String BATTERY_CAPACITY = "/sys/class/power_supply/battery/capacity";
    private static final String FG_CURRENT = "/sys/class/power_supply/battery/current_now";

    /**
     * System property read at start() and on each hot-plug button press: "1" selects burn mode,
     * and "switch" makes that button toggle chg_switch instead of power_usbsel.
     */
    private static final String KEY_BATTERY_DEBUG = "persist.sys.battery_debug";
    /**
    * STM direct charge node paths and burn commands start
    */
    private static final String POWER_USBSEL = AppFeature.getStmDirPath() + "power_usbsel";
    private static final String DCHG_STATE = AppFeature.getStmDirPath() + "chg_enable";
    private static final String CABLE_MATCHED = AppFeature.getStmDirPath() + "cable_matched";
    private static final String DCHG_CURRENT = AppFeature.getStmDirPath() + "ibus";
    private static final String DCHG_VOLTAGE = AppFeature.getStmDirPath() + "vbus";
    private static final String BATTERY_VOLTAGE = AppFeature.getStmDirPath() + "vbat";

    private static final String IN_VERSION = AppFeature.getStmDirPath() + "in_version";
    private static final String OUT_VERSION = AppFeature.getStmDirPath() + "out_version";
    /**
     * Read each tick; "1" is shown as normal, anything else as an error with its raw value.
     */
    private static final String I2C_STATE = "/sys/class/power_supply/bq_bms/ex_fg_state";

    /**
     * Receives the single-byte burn commands and the firmware image from burnFw.
     */
    private static final String BURN_CTL = AppFeature.getStmDirPath() + "burn_ctl";
    /**
     * Polled by burnFw once a second until it reads "1".
     */
    private static final String BURN_CTL_RESULT = AppFeature.getStmDirPath() + "burn_ctl_result";
    private static final String CHG_SWITCH = AppFeature.getStmDirPath() + "chg_switch";
    /**
     * Success node for the loop, hot-plug and charging-process rates, where "1" counts as success.
     */
    private static final String DCHG_EXIT_EVENT = AppFeature.getStmDirPath() + "dchg_exit_event";
    /**
     * Success node for both burn rates; a StatisticsRate built on it applies the burn rule.
     */
    private static final String BURN_SUCCESS = AppFeature.getStmDirPath() + "burn_success";
    private static final String HANDSHAKE_SUCCESS = AppFeature.getStmDirPath() + "handshake_success";
    /**
     * Firmware file path from chooseFireware; while null, burnFw sends no image and burn mode
     * hides the burn buttons.
     */
    private static String mChoose = null;

    /**
     * Opcodes written as single bytes to burn_ctl in the order burnFw sends them.
     */
    private static final int BURN_CMD_UPDATE = 0x5a;
    private static final int BURN_CMD_CRC = 0x09;
    private static final int BURN_CMD_JUMP = 0x06;
    private static final int BURN_CMD_WRITE = 0x03;
    private static final int BURN_CMD_ERASE = 0x04;
    private static final int BURN_CMD_APP_UPDATE = 0xA5;
    private static final int BURN_CMD_BOOT_VERSION = 0x0C;
    private static final int BURN_CMD_APP_VERSION = 0xA6;

    /**
     * Transport selector sent first by burnFw: the I2C one for the phone MCU, the serial one for
     * the adapter.
     */
    private static final int BURN_CMD_TYPE_SERIAL = 0xB1;
    private static final int BURN_CMD_TYPE_I2C = 0xB0;

    private static final int TEST_DIRECT_CHARGE_SWITCH = 0xC0;
    private static final int TEST_SET_VOLTAGE = 0xC1;
    private static final int TEST_SET_CURRENT = 0xC2;
    private static final int TEST_SET_IMPEDANCE = 0xC3;
    /**
    * STM direct charge node paths and burn commands end
    */
    private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy.MM.dd_HH.mm.ss");
    /**
     * Row timestamp format; DATE_FORMAT above, without colons, is used for log file names.
     */
    private static SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("yyyy.MM.dd_HH:mm:ss");
    /**
     * Overlay window manager, its layout parameters (moved while dragging the title) and the
     * inflated root view.
     */
    WindowManager mWindowManager;
    WindowManager.LayoutParams wmParams;
    LinearLayout mFloatLayout;

//button definition start
    public Button mTitle;
    /**
     * Overlay buttons bound in createFloatView; their labels and visibility are reset by
     * showFloatView on each tick according to mBdCylemode and mTestMode.
     */
    public Button mClose;
    public Button mSelect;
    public Button mInsideBurn;
    public Button mOutsideBurn;
    public Button mUsbselSwitch;
    public Button mChgProcTest;
//button definition end

//statistics section: nochg|pmichg|matched|dchg|success/total
    public StatisticsRate mInsideBurnRate;
    /**
     * The node each rate watches is set in createFloatView: both burn rates use burn_success, the
     * phone one also in_version, and the other three use dchg_exit_event.
     */
    public StatisticsRate mOutsideBurnRate;
    public StatisticsRate mLoopChgRate;
    public StatisticsRate mUsbselSwitchRate;
    public StatisticsRate mChgProcRate;
//statistics section end


//inside view start
    public TextInfo mDChgState;
    public TextInfo mCableMatched;
    public TextInfo mDChgCurrent;
    public TextInfo mDChgVoltage;
    public TextInfo mBatteryVoltage;
    public TextInfo mInsideMcuVersion;
    public TextInfo mOutsideMcuVersion;
    public TextInfo mUsbSelSwitchState;
    public TextInfo mI2cState;
    public TextInfo mChgTypeState;

    /**
     * Test-result lines shown only while their test runs; they are not in mTSList, so the title
     * toggle switches them one by one.
     */
    public TextInfo mChgProcState;
    public TextInfo mHotPlugRate;
    public TextInfo mHotPlugState;
    public TextInfo mPhoneBurnRate;
    public TextInfo mAdapterBurnRate;
//inside view end

    private SaveSummary mSummary;
    /**
     * Set in onCreate; used for receiver registration and MediaStore inserts.
     */
    private Context mContext;
    /**
     * Handler on the bd_thread HandlerThread created in start(); null after stop().
     */
    private BatteryDebugHandler mDBSHandler;

    /*Base monitor interval in ms*/
    private static final long MONITOR_TRACKER_DELAY = 1000;
    /**
     * Partial wake lock held during the phone MCU burn cycle so the CPU keeps running through long
     * unattended burns.
     */
    private PowerManager.WakeLock mWakeLock = null;
    /**
     * Uptime of the last plug-in edge seen by the receiver; unplug counting and the hot-plug state
     * line measure from it.
     */
    private long insertTime = 0;
    /**
     * Set when charging is re-enabled while still plugged in during the auto hot-plug test, so the
     * following unplug is not counted; cleared on every unplug.
     */
    private static boolean mReChgDurningPluged = false;

    /**
     * Creates and acquires a lock only when this service holds none, so repeated calls do not
     * stack acquisitions.
     */
    private void acquireWakeLock(Context ctx) {
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager)ctx.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"BatteryDebugService");
            mWakeLock.acquire();
            LogUtil.d(TAG, "acquire BatteryDebugService wake lock");
        }
    }

    /**
     * Drops the reference after releasing so a later acquireWakeLock makes a fresh lock.
     */
    private void releaseWakeLock() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
            mWakeLock = null;
            LogUtil.d(TAG, "release BatteryDebugService wake lock");
        }
    }

    /**
     * Listens for sticky ACTION_BATTERY_CHANGED broadcasts, so it fires once on registration with
     * the current state and then on each battery update; it finds plug and unplug edges and drives
     * the test state machines.
     */
    private BroadcastReceiver mChargerStatusReceiver = new BroadcastReceiver() {
        // Plugged value from the previous broadcast, 0 at first, so a phone already plugged in at
        // registration is seen as a plug-in.
        public int last = 0;
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            long curtime;

            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                curtime = SystemClock.uptimeMillis();
                mStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                mPluged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                mCapacity = Integer.parseInt(readFileByLine(BATTERY_CAPACITY));

                // Plug-in edge: clear the recorded charger type so this session's own type is
                // judged, and start timing the session.
                if (last == 0 && mPluged != 0) {
                    mChgType = 0;
                    insertTime = curtime;
                }

                // Unplug edge: only sessions longer than 6000 ms count; e.g. plugged at uptime
                // 10000 and unplugged at 15000 gives 5000, which is only logged.
                if (last != 0 && mPluged == 0) {
                    if (curtime - insertTime > MONITOR_TRACKER_DELAY * 6) {
                        getChgTypeRate(true);
                        if (HOT_PLUG_CYLE_TEST == mTestMode) {
                            // In auto mode only sessions that started with charging enabled and
                            // were not re-enabled mid-session are counted.
                            if (true == mAutoHotPlugCycleDebug) {
                                if (mChgSwitch && !mReChgDurningPluged) mUsbselSwitchRate.updateRate();
                            } else {
                                mUsbselSwitchRate.updateRate();
                            }
                        }
                    } else {
                        LogUtil.d(TAG, "curtime="+curtime+", insertTime="+insertTime);
                    }
                    // Hide the hot-plug state line until the next session passes its delay.
                    mHotPlugState.showEnable(false);
                    mReChgDurningPluged = false;
                }

                // Auto hot-plug: on plug-in, charging is switched off once capacity reaches 95 and
                // written off again if already off; on any other broadcast it is re-enabled at 30
                // or below.
                if (HOT_PLUG_CYLE_TEST == mTestMode && true == mAutoHotPlugCycleDebug) {
                    if (last == 0 && mPluged != 0) {
                        if (mChgSwitch && mCapacity >= DISCHARGING_POINT) {
                            mChgSwitch = false;
                            loopChargingSwitch(false);
                        } else if (!mChgSwitch) {
                            loopChargingSwitch(false);
                        }
                    } else {
                        // Re-enable at the low threshold; if still plugged in, flag the session so
                        // its unplug is excluded.
                        if (!mChgSwitch && mCapacity <= RECHARGING_POINT) {
                            if (mPluged != 0) {
                                mReChgDurningPluged = true;
                            } else {
                                mReChgDurningPluged = false;
                            }
                            mChgSwitch = true;
                            loopChargingSwitch(true);
                        }
                    }
                }

                // Charging-loop test: crossing 95 with charging on ends a cycle and disables
                // charging, counting it only when more than 300000 ms (5 minutes) have passed
                // since the last plug-in; charging resumes at 30 or below.
                if (CHARGING_LOOP_TEST == mTestMode) {
                    if (mChgSwitch && mCapacity >= DISCHARGING_POINT) {
                        if ((curtime - insertTime) > 5 * MONITOR_TRACKER_DELAY * 60) {
                            mLoopChgRate.updateRate();
                        }
                        mChgSwitch = false;
                        loopChargingSwitch(false);
                    } else if (!mChgSwitch && mCapacity <= RECHARGING_POINT) {
                        mChgSwitch = true;
                        loopChargingSwitch(true);
                    }
                }

                // Charging-process test: counts a single run the first time a charging broadcast
                // reports capacity 100.
                if (mOneRound && BatteryManager.BATTERY_STATUS_CHARGING == mStatus
                    && CHARGING_PROCESS_TEST == mTestMode
                    && FULL_POINT == mCapacity) {
                    mOneRound = false;
                    mChgProcRate.updateRate();
                }

                // Stored last so the next broadcast compares against this one.
                last = mPluged;
            }
        }
    };

    /**
     * Resets the charger-type counters; start() calls it before createFloatView, which creates
     * mChgTypeState again, so the null set here does not reach the overlay.
     */
    private void chgTypeRateInit() {
        mChgTypeState = null;
        mChgTypeRate = null;
        mChgTypeAmount = 0;
        mChgTypeErr = 0;
        mChgType = 0;
    }

    /**
     * Turns chg_type into a label plus "errors/total"; an unreadable node reads as 0. With trigger
     * it scores the finished session: a recorded mChgType other than 5 is an error and gets a CSV
     * row. showFloatView calls this every tick with false, which keeps mChgType current while
     * plugged. Example: ticks read 5 during a session, then the unplug call with trigger adds no
     * error and shows 0/1.
     */
    private String getChgTypeRate(boolean trigger) {
        int chgtype = 0;
        String result, tmp = readFileByLine(CHG_TYPE);

        if (null != tmp) {
            chgtype = Integer.parseInt(tmp);
        }
        switch (chgtype) {
        case 8:
            result = "HVDCP";
            break;
        case 6:
            result = "CDP";
            break;
        case 5:
            result = "DCP";
            break;
        case 4:
            result = "USB";
            break;
        case 20:
            result = "FLOATED";
            break;
        case 0:
            result = "NON";
            break;
        default:
            result = Integer.toString(chgtype);
        }

        if (trigger) {
            mChgTypeAmount++;
            if (5 != mChgType) {
                String s = TIME_FORMAT.format(new Date()) + ",chgtype err:" + mChgType + "\n";
                mSummary.save(s);
                mChgTypeErr++;
            }
            mChgTypeRate = "  失效率:"+mChgTypeErr+"/"+mChgTypeAmount;
        } else {
            // Built on first use so the overlay shows 0/0 before any session ends.
            if (null == mChgTypeRate) mChgTypeRate = "  失效率:"+mChgTypeErr+"/"+mChgTypeAmount;
        }

        // Skipped at unplug because mPluged is 0 then, so the value scored above is the one seen
        // during the session.
        if ((0 != mPluged) && (0 != chgtype)) {
            mChgType = chgtype;
        }

        return result+mChgTypeRate;
    }

    /**
     * Static, so the handler is shared by every instance of the service.
     */
    public static void setHandler(Handler h) {
        mBDHandler = h;
    }

    /**
     * Takes effect on the next burn and on the next overlay refresh.
     */
    public static void chooseFireware(String mesg) {
        BatteryDebugService.mChoose = mesg;
    }

    /**
     * Main-thread handler: MSG_UPDATE refreshes the overlay and reposts itself every 1000 ms only
     * while mCreate holds, so stop() ends the loop.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Iterator<TextShow> it;
            switch (msg.what) {
            case MSG_UPDATE:
                if (mCreate) {
                    showFloatView(true);
                    // Post-increment: the tick that finds the count at 80000 requests rotation
                    // (MSG_DBS_SAVE resets it to 0); otherwise a row is requested when the
                    // incremented count is a multiple of 10, e.g. counts 10, 20, 30, about every
                    // 10 s.
                    if (mRunCount++ >= SAVE_MAX) {
                        mDBSHandler.sendMessage(mDBSHandler.obtainMessage(MSG_DBS_SAVE));
                    } else if (mRunCount % 10 == 0) {
                        mDBSHandler.sendMessage(mDBSHandler.obtainMessage(MSG_DBS_READ));
                    }
                    sendMessageDelayed(obtainMessage(MSG_UPDATE), MONITOR_TRACKER_DELAY);
                }
                break;

            // Burn started: blank every registered readout and show the wait label with the button
            // disabled. vHandlerMsg removed the pending update, so the loop stays paused until the
            // background handler restarts it after the burn.
            case MSG_PHONE_MCU_UPDATE:
            case MSG_ADAPTER_MCU_UPDATE:
                it = mTSList.iterator();
                while(it.hasNext()) {
                    TextShow ts = it.next();
                    ts.showInfo(null);
                }
                if (msg.what == MSG_PHONE_MCU_UPDATE) {
                    mInsideBurn.setText(R.string.dchg_phone_wait);
                    mInsideBurn.setClickable(false);
                } else {
                    mOutsideBurn.setText(R.string.dchg_adapter_wait);
                    mOutsideBurn.setClickable(false);
                }
                break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Cancels any pending MSG_UPDATE before sending msg, so only one update chain exists: sending
     * MSG_UPDATE restarts it with an immediate tick, while other messages pause it.
     */
    public void vHandlerMsg(int msg) {
        if (BatteryDebugService.this.mHandler.hasMessages(MSG_UPDATE)) {
            BatteryDebugService.this.mHandler.removeMessages(MSG_UPDATE);
        }

        Message m = BatteryDebugService.this.mHandler.obtainMessage(msg);
        BatteryDebugService.this.mHandler.sendMessage(m);
    }

    /**
     * Clears queued burn and hot-plug repeats, including delayed ones, before sending msg, so a
     * stop or new command ends the previous repeating chain; a burn already running is not
     * interrupted.
     */
    public void bdsHandlerMsg(int msg) {
        if (BatteryDebugService.this.mDBSHandler.hasMessages(MSG_DBS_ADAPTER_MCU_UPDATE)) {
            BatteryDebugService.this.mDBSHandler.removeMessages(MSG_DBS_ADAPTER_MCU_UPDATE);
        }
        if (BatteryDebugService.this.mDBSHandler.hasMessages(MSG_DBS_PHONE_MCU_UPDATE)) {
            BatteryDebugService.this.mDBSHandler.removeMessages(MSG_DBS_PHONE_MCU_UPDATE);
        }
        if (BatteryDebugService.this.mDBSHandler.hasMessages(MSG_DBS_HOT_PLUG)) {
            BatteryDebugService.this.mDBSHandler.removeMessages(MSG_DBS_HOT_PLUG);
        }

        Message m = BatteryDebugService.this.mDBSHandler.obtainMessage(msg);
        BatteryDebugService.this.mDBSHandler.sendMessage(m);
    }

    /**
     * Shared click handler for the overlay buttons. In cycle mode a test button either starts its
     * test by setting mTestMode, or stops it by resetting the mode to 0, restoring charging
     * through MSG_DBS_STOP and restarting the update loop.
     */
    private class ButtonClick implements View.OnClickListener {
        public void onClick(View v) {
            // Stopping the service leads to onDestroy, which calls stop().
            if (v == mClose) {
                Intent serviceIntent = new Intent(BatteryDebugService.this, BatteryDebugService.class);
                stopService(serviceIntent);
            } else if (v == mUsbselSwitch) {
                if (mBdCylemode) {
                    mAutoHotPlugCycleDebug = true;
                    LogUtil.d(TAG,"update mAutoHotPlugCycleDebug="+mAutoHotPlugCycleDebug);
                    if (HOT_PLUG_CYLE_TEST == mTestMode) {
                        mTestMode = 0;
                        bdsHandlerMsg(MSG_DBS_STOP);
                        vHandlerMsg(MSG_UPDATE);
                    } else
                        mTestMode = HOT_PLUG_CYLE_TEST;
                } else {
                    // In burn mode this button toggles chg_switch or flips power_usbsel, chosen by
                    // the property value.
                    if (SystemProperties.get(KEY_BATTERY_DEBUG, "0").equals("switch")) {
                        if (mTestSwitch) {
                            mTestSwitch = false;
                            loopChargingSwitch(true);
                        } else {
                            mTestSwitch = true;
                            loopChargingSwitch(false);
                        }
                    } else
                        powerUsbselSwitch();
                }
            } else if (v == mChgProcTest) {
                // The charging-process test needs no background work; the receiver does the
                // counting.
                if (CHARGING_PROCESS_TEST == mTestMode) {
                    mTestMode = 0;
                    bdsHandlerMsg(MSG_DBS_STOP);
                    vHandlerMsg(MSG_UPDATE);
                } else
                    mTestMode = CHARGING_PROCESS_TEST;
            }else if (v == mSelect) {
                // Asks the open activity to react via message 1, otherwise launches it; starting
                // an activity from a service context needs FLAG_ACTIVITY_NEW_TASK.
                if (BatteryDebug.getCreateState() && mBDHandler != null) {
                    Message m = mBDHandler.obtainMessage(1);
                    mBDHandler.sendMessage(m);
                } else {
                    try {
                        Intent ints = new Intent(BatteryDebugService.this.mContext, BatteryDebug.class);
                        ints.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        BatteryDebugService.this.startActivity(ints);
                    } catch (ActivityNotFoundException anfe) {
                        LogUtil.d(TAG, "No activity found for intent " + anfe);
                    }
                }
            } else if (v == mInsideBurn) {
                // The phone burn cycle holds the wake lock while it runs; in burn mode the button
                // starts a single burn.
                if (mBdCylemode) {
                    if (PHONE_MCU_CYLE_TEST == mTestMode) {
                        releaseWakeLock();
                        mTestMode = 0;
                        bdsHandlerMsg(MSG_DBS_STOP);
                        vHandlerMsg(MSG_UPDATE);
                    } else {
                        acquireWakeLock(BatteryDebugService.this);
                        mTestMode = PHONE_MCU_CYLE_TEST;
                        bdsHandlerMsg(MSG_DBS_PHONE_MCU_UPDATE);
                    }
                } else
                    bdsHandlerMsg(MSG_DBS_PHONE_MCU_UPDATE);
            } else if (v == mOutsideBurn) {
                // In cycle mode this button runs the charging-loop test; in burn mode it starts
                // one adapter burn, which does not repeat because mBdCylemode is false.
                if (mBdCylemode) {
                    if (CHARGING_LOOP_TEST == mTestMode) {
                        mTestMode = 0;
                        bdsHandlerMsg(MSG_DBS_STOP);
                        vHandlerMsg(MSG_UPDATE);
                    } else {
                        mTestMode = CHARGING_LOOP_TEST;
                        bdsHandlerMsg(MSG_DBS_CHARGING_LOOP);
                    }
                } else
                    bdsHandlerMsg(MSG_DBS_ADAPTER_MCU_UPDATE);
            }
        }
    }

    /**
     * CSV columns: each entry is "path,column", or "directory,leaf,typeFile" to add one column per
     * subdirectory named by its typeFile. createNodes splits on commas, so paths must not contain
     * them, and the order here sets the column order.
     */
    private static String[] mNodeLine = {
        "/sys/class/power_supply/battery/status,status",
        "/sys/class/power_supply/battery/capacity,capacity",
        "/sys/class/power_supply/battery/current_now,fg_current",
        "/sys/class/power_supply/battery/voltage_now,fg_voltage",
        "/sys/class/power_supply/cms/lcm_temp,lcm_temp",
        AppFeature.getStmDirPath()+"ibus,ibus",
        AppFeature.getStmDirPath()+"vbus,vbus",
        AppFeature.getStmDirPath()+"vbat,vbat",
        AppFeature.getStmDirPath()+"cable_mohm,cable_mohm",
        AppFeature.getStmDirPath()+"bat_temp,bat_temp",
        AppFeature.getStmDirPath()+"bat_conn_temp,bat_conn_temp",
        AppFeature.getStmDirPath()+"pcb_conn_temp,pcb_conn_temp",
        AppFeature.getStmDirPath()+"usb_conn_temp,usb_conn_temp",
        AppFeature.getStmDirPath()+"adapter_temp,adapter_temp",
        AppFeature.getStmDirPath()+"adapter_conn_temp,adapter_conn_temp",
        AppFeature.getStmDirPath()+"dp,dp",
        AppFeature.getStmDirPath()+"dm,dm",
        AppFeature.getStmDirPath()+"cable_matched,cable_matched",
        AppFeature.getStmDirPath()+"chg_enable,chg_enable",
        AppFeature.getStmDirPath()+"req_ibus,req_ibus",
        AppFeature.getStmDirPath()+"ldo_count,ldo_count",
        AppFeature.getStmDirPath()+"ptmValue,ptmValue",
        AppFeature.getStmDirPath()+"adjust_stop,adjust_stop",
        AppFeature.getStmDirPath()+"is_ldo,is_ldo",
        "/sys/class/thermal/,temp,type",
    };

    /**
     * Filled in start() and cleared in stop(); the header and every row walk it in the same order
     * so values line up with their columns.
     */
    public static ArrayList<ReadAble> mReadList = new ArrayList<ReadAble>();
    /**
     * One CSV column: a node path plus its header text. Columns whose name contains "temp" are
     * read as integers and divided by 10.
     */
    private class NodeStruct implements ReadAble {
        public String nodePath;
        public String nodeItem;
        public boolean is_temperature;

        public NodeStruct(String path, String item) {
            this.nodePath = path;
            // A null name comes from an unreadable typeFile; the column then gets a placeholder
            // header.
            if (item == null) {
                this.nodeItem = " ... ,";
            } else {
                this.nodeItem = item+",";
            }
            if (item != null && item.contains("temp")) {
                is_temperature = true;
            } else {
                is_temperature = false;
            }
        }

        public void itemRead(StringBuffer item) {
            item.append(this.nodeItem);
        }

        /**
         * Appends the value and a comma; an unreadable node writes the placeholder so the column
         * count stays fixed. Temperatures divide with truncation, e.g. 325 becomes 32.
         */
        public void contentRead(StringBuffer mContent) {
            String str = readFileByLine(this.nodePath);

            if (str == null) {
                mContent.append(" ... ,");
            } else if (is_temperature) {
                int temp = Integer.parseInt(str);
                if (temp != 0)
                    temp /= 10;
                mContent.append(temp+",");
            } else {
                mContent.append(str+",");
            }
        }

        public void release() {
            this.nodePath = null;
            this.nodeItem = null;
        }
    }

    /**
     * Builds one CSV row: time, mode, then either exce or every column value in list order. The
     * row is dropped when the log is null, as after stop().
     */
    private void readSummary(SaveSummary mSS, ArrayList<ReadAble> mList, String exce, String mMode) {
        StringBuffer line = new StringBuffer();

        line.append(TIME_FORMAT.format(new Date())+","+mMode+",");
        if (exce != null) {
            line.append(exce);
        } else {
            for (ReadAble ra : mList) {
                ra.contentRead(line);
            }
        }
        line.append("\n");
        if (line.length() > 0 && null != mSS) {
            LogUtil.d(TAG, "readSummary:" + line.toString());
            mSS.save(line.toString());
        }
    }

    /**
     * Returns only the first line of the file, or null when it is empty or cannot be read; callers
     * treat null as no value.
     */
    public String readFileByLine(String path) {
        File tmpfile;
        String buffer = null, tmp;
        BufferedReader tmps;

        try {
            tmpfile = new File(path);
            tmps = new BufferedReader(new FileReader(tmpfile));
            while((tmp = tmps.readLine()) != null) {
                buffer = tmp;
                break;
            }
            tmps.close();
        } catch (IOException e) {
            buffer = null;
            LogUtil.d(TAG, "readLine " + path + " error:" + e.getMessage());
        }

        return buffer;
    }

    /**
     * Writes the low 8 bits as one byte, e.g. 0x1A5 is sent as 0xA5; a null stream or a write
     * error skips the byte with a log line.
     */
    public void sendCmd(OutputStream fos, int cmd) {
        byte buffer[] = new byte[1];

        buffer[0] = (byte)(cmd & 0xff);
        if (null != fos) {
            try {
                fos.write(buffer,0,1);
            } catch (IOException e) {
                LogUtil.d(TAG, "send cmd fail:"+e.getMessage());
            }
        }
    }

    /**
     * Toggles power_usbsel through AppFeature's write_policy_file command: any reading containing
     * "1", such as "10" or "01", writes 0, otherwise 1 is written.
     */
    public void powerUsbselSwitch() {
        if (readFileByLine(POWER_USBSEL).contains("1")) {
            AppFeature.sendMessage("write_policy_file:0:"+POWER_USBSEL);
        } else {
            AppFeature.sendMessage("write_policy_file:1:"+POWER_USBSEL);
        }
    }
    /**
     * Writes 1 to enable or 0 to disable chg_switch through the same command; mChgSwitch is left
     * to the caller.
     */
    public void loopChargingSwitch(boolean n) {
        if (n) {
            AppFeature.sendMessage("write_policy_file:1:"+CHG_SWITCH);
        } else {
            AppFeature.sendMessage("write_policy_file:0:"+CHG_SWITCH);
        }
    }

    /**
     * Writes the first size bytes of array; nothing is written if either argument is null.
     */
    public void writeFileByByte(OutputStream fos, byte[] array, int size) {
        if ((null != fos) && (null != array)) {
            try {
                fos.write(array,0,size);
            } catch (IOException e) {
                LogUtil.d(TAG, "write string fail:"+e.getMessage());
            }
        }
    }

    /**
     * Size as reported by available() on a freshly opened stream; 0 when the file is missing or
     * unreadable, which makes burnFw send the erase opcode without a length.
     */
    public int getFileSize(String path) {
        int size = 0;

        try {
            FileInputStream fis = new FileInputStream(path);
            try {
                size = fis.available();
                fis.close();
            } catch (IOException e) {
                LogUtil.d(TAG, "readfile size error:"+e.getMessage());
            }
        } catch (FileNotFoundException e) {
            LogUtil.d(TAG, "file not found fail:"+e.getMessage());
        }

        return size;
    }
    /**
     * Copies the whole file to fos through one read into a buffer sized by available().
     */
    public void writeFileByFile(OutputStream fos, String path) {
         try {
            FileInputStream fis = new FileInputStream(path);
            try {
                int length = fis.available();
                byte [] buffer = new byte[length];

                LogUtil.d(TAG, "read "+path+" size:"+length);

                fis.read(buffer);
                fis.close();
                if (null != fos) {
                    fos.write(buffer,0,length);
                }
            } catch (IOException e) {
                LogUtil.d(TAG, "write fail:"+e.getMessage());
            }
        } catch (FileNotFoundException e) {
            LogUtil.d(TAG, "write file fail:"+e.getMessage());
        }
    }

    /**
     * Full burn over burn_ctl: transport selector (the serial path adds the app-update opcode),
     * update opcode, then either erase plus image or erase and write opcodes. It then polls
     * burn_ctl_result for "1" once a second, up to 300 times (about 5 minutes), and sends the CRC,
     * boot-version and jump opcodes whether or not the poll saw "1". It blocks, so it is run from
     * the background handler.
     */
    public void burnFw(int type) {
        int count;

        try {
            OutputStream fos = new FileOutputStream(BURN_CTL);
            if (BURN_CMD_TYPE_I2C == type) {
                sendCmd(fos, BURN_CMD_TYPE_I2C);
            } else {
                sendCmd(fos, BURN_CMD_TYPE_SERIAL);
                sendCmd(fos, BURN_CMD_APP_UPDATE);
            }
            sendCmd(fos, BURN_CMD_UPDATE);
            if (null != mChoose) {
                // Erase opcode followed by the image size in 4 little-endian bytes, e.g. 70000
                // (0x00011170) becomes 70 11 01 00 hex; a zero size sends the opcode alone.
                byte[] array = new byte[5];
                int len = 1, size = getFileSize(mChoose);

                array[0] = (byte)BURN_CMD_ERASE;
                if (size > 0) {
                    len = 5;
                    array[1] = (byte)(size & 0xff); //size
                    array[2] = (byte)((size >> 8) & 0xff);
                    array[3] = (byte)((size >> 16) & 0xff);
                    array[4] = (byte)((size >> 24) & 0xff);
                }
                writeFileByByte(fos, array, len);
                writeFileByFile(fos, mChoose);
            } else {
                sendCmd(fos, BURN_CMD_ERASE);
                sendCmd(fos, BURN_CMD_WRITE); //write bin
            }
            for (count = 0; count < 300; count++) {
                if (readFileByLine(BURN_CTL_RESULT).equals("1")) {
                    break;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    //ignore
                }
            }
            sendCmd(fos, BURN_CMD_CRC);
            sendCmd(fos, BURN_CMD_BOOT_VERSION);
            sendCmd(fos, BURN_CMD_JUMP); //run app
            try {
                fos.close();
            } catch (IOException e) {
                LogUtil.d(TAG, "close error:" + e.getMessage());
            }
        } catch (FileNotFoundException e) {
            LogUtil.d(TAG, "opend fail:" + e.getMessage());
        }
    }

    /**
     * Registers the path in the external MediaStore files table so it appears in media listings;
     * any failure is only logged.
     */
    public void insertSingleToMediaStore(Context cxt, String path){
        try{
            ContentValues cv = new ContentValues();
            cv.put( MediaStore.MediaColumns.DATA, path);
            Uri newUri = MediaStore.Files.getContentUri("external");
            cxt.getContentResolver().insert( newUri, cv );
        } catch(Exception e) {
            LogUtil.d(TAG, "sync fail:"+e.getMessage());
        }
    }

    // Entries are "path,item", or "dir,node,typeNode" to add one node per subdirectory
    public void createNodes(String node, ArrayList<ReadAble> mList) {
        // Entries with other than two or three comma-separated parts are logged and ignored.
        String[] tmp = null;
        tmp = node.split(",");

        if ( tmp.length == 2) {
            mList.add(new NodeStruct(tmp[0], tmp[1]));
        } else if ( tmp.length == 3) {
            // Each subdirectory of the named directory adds directory/sub/leaf under the first
            // line of directory/sub/typeFile; e.g. "/sys/class/thermal/,temp,type" adds every
            // zone's temp node under its type text.
            File f = new File(tmp[0]);
            File[] files = null;

            if (f.exists() && f.isDirectory()) {
                files = f.listFiles();
                // A null or empty listing is treated as a permission problem and adds no columns.
                if (files == null || files.length == 0) {
                    LogUtil.d(TAG, "directory access permission err");
                    return;
                }

                for (File file : files) {
                    if (file.isDirectory()) {
                        String path = file.getAbsolutePath() + "/";
                        String type;
                        type = readFileByLine(path+tmp[2]);
                        mList.add(new NodeStruct(path+tmp[1], type));
                    }
                }
            } else {
                LogUtil.d(TAG, "creat NodeStruct args err : " + node);
            }
        } else {
            LogUtil.d(TAG, "NodeStruct args err : " + node);
        }
    }

    /**
     * Direct charging counts as supported for a fixed set of product models (one matched by
     * substring) or, failing that, when the supported-adapter node reads "1", "2", "4" or "5";
     * onStartCommand starts nothing otherwise.
     */
    boolean isDchgSupported() {
        String supportedAdapter;
        String mproduct_model = AppFeature.getProductModel();
        boolean support_list = mproduct_model.equals("PD1619")
             || mproduct_model.equals("PD1610_DTD")
             || mproduct_model.equals("PD1710")
             || mproduct_model.equals("PD1710F_EX")
             || mproduct_model.equals("TD1703")
             || mproduct_model.equals("TD1704")
             || mproduct_model.contains("PD1805")
             || mproduct_model.equals("PD1806");

        if (!support_list) {
            supportedAdapter = AppFeature.readFileByLine(SUPPORTED_ADAPTER);
            if (supportedAdapter != null) {
                LogUtil.d(TAG, "supported_adapter:" + supportedAdapter);
                if ("1".equals(supportedAdapter) || "2".equals(supportedAdapter)
                    || "4".equals(supportedAdapter) || "5".equals(supportedAdapter)) {
                    support_list = true;
                }
            }
        }

        return support_list;
    }

    private static final String mBuildType =
           SystemProperties.get("ro.build.type", "");
    /**
     * Node path from ChargerWorker.getChargeDev, read by isDchgSupported.
     */
    private static final String SUPPORTED_ADAPTER =
           ChargerWorker.getChargeDev(8);

    /**
     * Owns the CSV log stream, written to <save dir>/<key>_<time>.csv. init creates the
     * directories when storage is mounted and opens the file, truncating it; close registers the
     * file with MediaStore. MSG_DBS_SAVE calls flush, close and init to start a new file.
     */
    private class SaveSummary {
        private OutputStream mfos = null;
        private String mfileName;
        private String mkey;

        public SaveSummary(String key) {
            LogUtil.d(TAG, "SaveSummary new");
            mkey = key;
            init();
        }

        public void init() {
            LogUtil.d(TAG, "SaveSummary init");
            File mf;
            // The directories are only created with external storage mounted; the file open below
            // is tried either way, and a failure leaves no stream.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                mf = new File(mBbklogPath);
                if (!mf.exists()) {
                    mf.mkdir();
                }
                mf = new File(mSavePath);
                if (!mf.exists()) {
                    mf.mkdir();
                    // A newly created directory is registered so it appears in media listings.
                    insertSingleToMediaStore(mContext, mSavePath);
                }
            }
            mfileName = mSavePath + mkey + "_" + DATE_FORMAT.format(new Date());
            mfileName += ".csv";
            try {
                try {
                    mf = new File(mfileName);
                    if (!mf.exists()) {
                        mf.createNewFile();
                    }
                } catch (IOException e) {
                    LogUtil.d(TAG, mkey + " create fail!");
                }
                mfos = new FileOutputStream(mfileName);
            } catch (FileNotFoundException e) {
                LogUtil.d(TAG, mkey + " opend fail!");
            }
        }

        /**
         * If the file has disappeared, a new one is opened and the header mItem goes in first.
         * While no stream is open, as after close(), rows are dropped with a log line.
         */
        public void save(String str) {
            try {
                File mf = new File(mfileName);
                if (!mf.exists()) {
                    init();
                    if (null != mfos) {
                        mfos.write(mItem.getBytes(), 0, mItem.length());
                    }
                }
                if (null != mfos) {
                    mfos.write(str.getBytes(), 0, str.length());
                } else {
                    LogUtil.d(TAG, mkey + "not file, save fail!");
                }
            } catch (IOException e) {
                LogUtil.d(TAG, mkey + " save fail!");
            }
        }

        /**
         * Nulls the stream so later saves fail softly until init runs again.
         */
        public void close() {
            try {
                if (null != mfos) {
                    mfos.close();
                    insertSingleToMediaStore(mContext, mfileName);
                    mfos = null;
                }
            } catch (IOException e) {
                LogUtil.d(TAG, mkey + " close fail!");
            }
        }

        public void flush() {
            try {
                if (null != mfos) {
                    mfos.flush();
                }
            } catch (IOException e) {
                LogUtil.d(TAG, mkey + " flush fail!");
            }
        }
    }

    /**
     * Tallies attempts of one test. Each attempt lands in one bucket, by precedence dchg, matched,
     * negative current (pmichg), else nochg, using the values from the latest tick; success is
     * judged separately from the result nodes.
     */
    private class StatisticsRate {
        public long totle;
        public long success;
        public long nochg;
        public long pmichg;
        public long dchg;
        public long matched;
        /**
         * True when either node is burn_success; switches getSuccessState to the burn rule.
         */
        public boolean is_burn;
        public String result;
        public String result2;

        public StatisticsRate(String result1) {
            this.result = result1;
            if (result1.equals(BURN_SUCCESS)) {
                is_burn = true;
            } else {
                is_burn = false;
            }
            init();
        }

        public StatisticsRate(String result1, String result2) {
            this.result = result1;
            this.result2 = result2;
            if (result1.equals(BURN_SUCCESS) || this.result2.equals(BURN_SUCCESS)) {
                is_burn = true;
            } else {
                is_burn = false;
            }
            init();
        }

        public void init() {
            totle = 0;
            success = 0;
            dchg = 0;
            matched = 0;
            pmichg = 0;
            nochg = 0;
        }

        /**
         * Counts one attempt; callers invoke it when an attempt ends: unplug, capacity crossing,
         * full charge, or around a burn.
         */
        public void updateRate() {
            totle++;

            if (mDchg.equals("1")) {
                dchg++;
            } else if (mMatched.equals("1")) {
                matched++;
            } else if (mIcurrent < 0) {
                LogUtil.d(TAG, "PMI CHARGING");
                pmichg++;
            } else {
                LogUtil.d(TAG, "NO CHARGING");
                nochg++;
            }
            if (getSuccessState()) {
                success++;
            }
        }
        /**
         * Success whenever direct charging is active. Otherwise a non-burn rate succeeds when its
         * node reads "1", and a burn rate needs burn_success "1" and a second-node value of at
         * least 1, e.g. burn_success 1 with in_version 3 succeeds, with in_version 0 fails. Each
         * failure writes a CSV row with the readings.
         */
        public boolean getSuccessState() {
            String res;
            int val = 0;

            res = readFileByLine(this.result);
            if (this.result2 != null) {
                val = Integer.parseInt(readFileByLine(this.result2));
                LogUtil.d(TAG, this.result + "=" + res + ", " + this.result2 + "=" + val);
            }
            if (!mDchg.equals("1") && (is_burn || !res.equals("1")) && !(is_burn && res.equals("1") && val >= 1)) {
                String s = " DCHG=" + mDchg + ", MATCH=" +
                    mMatched + ", " + result + "=" + res;

                if (this.result2 != null) {
                    s += ", " + this.result2 + "=" + val;
                }
                s = TIME_FORMAT.format(new Date()) + "," + s + "\n";
                mSummary.save(s);
                LogUtil.d(TAG, "!"+s);
                return false;
            }

            return true;
        }
        /**
         * Example: "0|1|0|3|3/4" means one attempt on the regular charging path, three in direct
         * charging, and three successes out of four.
         */
        public String getRateString() {
            String s = nochg + "|" + pmichg + "|" +
                matched + "|" + dchg + "|" + success + "/" + totle;

            return s;
        }
    }

    /**
     * Overlay readout shown as prefix plus value. While hidden it ignores new values;
     * showEnable(true) only re-arms it, so the text comes back on the next showInfo.
     */
    private class TextInfo implements TextShow {
        public TextView tv;
        public String fmt;
        public boolean show;
        public TextInfo(TextView v, String s) {
            show = mShow;
            tv = v;
            fmt = s;
        }

        public void showInfo(String s) {
            if (show) {
                tv.setText(fmt + s);
                tv.setVisibility(View.VISIBLE);
            } else {
                tv.setVisibility(View.GONE);
            }
        }
        /**
         * The color is applied even when the readout is hidden.
         */
        public void showInfo(String s, int color) {
            showInfo(s);
            tv.setTextColor(color);
        }

        public void showEnable(boolean show) {
            this.show = show;
            if (!show) {
                tv.setVisibility(View.GONE);
            }
        }

        public void release() {
            tv = null;
            fmt = null;
            show = false;
        }
    }

    /**
     * One update tick: refreshes mDchg, mMatched, current and usbsel from sysfs, logs I2C faults
     * and shows the hot-plug state line. With details shown it refreshes the readouts and lays out
     * buttons for mBdCylemode and mTestMode; hidden, it hides all buttons. The getChgTypeRate call
     * here also records the session's charger type.
     */
    private void showFloatView(boolean show) {
        long curtime = SystemClock.uptimeMillis();
        String dchg = readFileByLine(DCHG_STATE);
        String matched = readFileByLine(CABLE_MATCHED);
        String i2cState = readFileByLine(I2C_STATE);
        String i2c = "";

        if (null != i2cState) {
            if (i2cState.equals("1"))
                i2c = "normal";
            else i2c = "error:" + i2cState;

            if (mI2cUpdate && !i2cState.equals("1")) {
                LogUtil.d(TAG, "trigger i2c " + i2c);
                mI2cUpdate = false;
                i2c = TIME_FORMAT.format(new Date()) + "," + i2c + "\n";
                mSummary.save(i2c);
            } else if (!mI2cUpdate && i2cState.equals("1")) {
                LogUtil.d(TAG, "resume i2c");
                mI2cUpdate = true;
            }
        }

        // Charging state is only refreshed while the battery reports Charging; otherwise the
        // previous values stay and feed StatisticsRate.
        if (readFileByLine(CHARGING_STATUS).equals("Charging")) {
            // A drop of chg_enable from "1" is accepted only on the second consecutive tick:
            // readings 1, 0, 0 keep mDchg at "1" after the first 0 and set "0" on the second. A
            // null or "1" reading, or a previous value other than "1", is taken at once.
            if (null == dchg || dchg.equals("1") || !mDchg.equals("1")) {
                mExitDchgCount = 0;
                mDchg = dchg;
            } else if (mExitDchgCount ++ > 0) {
                mDchg = dchg;
                mExitDchgCount = 0;
                LogUtil.d(TAG, "EXIT DCHG");
            }

            if (!matched.equals("1") && mMatched.equals("1")) {
                LogUtil.d(TAG, "EXIT CABLE MATCHED");
            }

            mMatched = matched;
        }

        // While plugged in during the hot-plug test, the state line appears after 15 s, or after 3
        // s once direct charging is up.
        if (0 != mPluged && HOT_PLUG_CYLE_TEST == mTestMode) {
            if (curtime - insertTime > MONITOR_TRACKER_DELAY * 15
                || (mDchg.equals("1") && curtime - insertTime > MONITOR_TRACKER_DELAY * 3)
                ) {
                mHotPlugState.showEnable(true);
                mHotPlugState.showInfo(getString(R.string.hot_plug_state));
            }
        } else {
            mHotPlugState.showEnable(false);
        }

        String tmp = readFileByLine(FG_CURRENT);
        if( null != tmp) {
            // Truncating division; a 0 reading skips it, and an unreadable node keeps the previous
            // value.
            mIcurrent = Integer.parseInt(tmp);
            if (mIcurrent != 0) {
                mIcurrent = mIcurrent / 1000;
            }
        }

        tmp = readFileByLine(POWER_USBSEL);
        if( null != tmp) {
            // First match wins, checked from "11" down; any other reading shows "0x00", and a null
            // reading keeps the previous value.
            if (tmp.contains("11"))
                mUsbsel = "0x11";
            else if (tmp.contains("10"))
                mUsbsel = "0x10";
            else if (tmp.contains("01"))
                mUsbsel = "0x01";
            else
                mUsbsel = "0x00";
        }

        if (show && mShow) {
            mDChgState.showInfo(dchg);
            mCableMatched.showInfo(matched);
            mDChgCurrent.showInfo(Integer.toString(mIcurrent));
            mDChgVoltage.showInfo(readFileByLine(DCHG_VOLTAGE));
            mBatteryVoltage.showInfo(readFileByLine(BATTERY_VOLTAGE));
            mInsideMcuVersion.showInfo(readFileByLine(IN_VERSION));
            mOutsideMcuVersion.showInfo(readFileByLine(OUT_VERSION));
            mI2cState.showInfo(i2c);
            mUsbSelSwitchState.showInfo(mUsbsel);
            mChgTypeState.showInfo(getChgTypeRate(false));

            // Cycle mode shows only the running test's stop button and result line, or all four
            // start buttons when idle; the select button stays hidden.
            if (mBdCylemode) {
                switch (mTestMode) {
                case CHARGING_PROCESS_TEST:
                    mChgProcTest.setText(R.string.test_stop);
                    mChgProcTest.setVisibility(View.VISIBLE);

                    mUsbselSwitch.setVisibility(View.GONE);
                    mInsideBurn.setVisibility(View.GONE);
                    mOutsideBurn.setVisibility(View.GONE);
                    mChgProcState.showEnable(true);
                    mChgProcState.showInfo(mChgProcRate.getRateString());
                    mHotPlugRate.showEnable(false);
                    mPhoneBurnRate.showEnable(false);
                    mAdapterBurnRate.showEnable(false);
                    break;
                case CHARGING_LOOP_TEST:
                    mOutsideBurn.setText(R.string.test_stop);
                    mOutsideBurn.setVisibility(View.VISIBLE);

                    mUsbselSwitch.setVisibility(View.GONE);
                    mInsideBurn.setVisibility(View.GONE);
                    mChgProcTest.setVisibility(View.GONE);
                    mAdapterBurnRate.showEnable(true);
                    mAdapterBurnRate.showInfo(mLoopChgRate.getRateString(), Color.BLUE);
                    mHotPlugRate.showEnable(false);
                    mPhoneBurnRate.showEnable(false);
                    mChgProcState.showEnable(false);
                    break;
                case ADAPTER_MCU_CYLE_TEST:
                    mOutsideBurn.setText(R.string.test_stop);
                    mOutsideBurn.setClickable(true);
                    mOutsideBurn.setVisibility(View.VISIBLE);

                    mUsbselSwitch.setVisibility(View.GONE);
                    mInsideBurn.setVisibility(View.GONE);
                    mChgProcTest.setVisibility(View.GONE);
                    mAdapterBurnRate.showEnable(true);
                    mAdapterBurnRate.showInfo(mOutsideBurnRate.getRateString());
                    mHotPlugRate.showEnable(false);
                    mPhoneBurnRate.showEnable(false);
                    mChgProcState.showEnable(false);
                    break;
                case PHONE_MCU_CYLE_TEST:
                    mInsideBurn.setText(R.string.test_stop);
                    mInsideBurn.setClickable(true);
                    mInsideBurn.setVisibility(View.VISIBLE);

                    mUsbselSwitch.setVisibility(View.GONE);
                    mOutsideBurn.setVisibility(View.GONE);
                    mChgProcTest.setVisibility(View.GONE);
                    mPhoneBurnRate.showEnable(true);
                    mPhoneBurnRate.showInfo(mInsideBurnRate.getRateString());
                    mHotPlugRate.showEnable(false);
                    mAdapterBurnRate.showEnable(false);
                    mChgProcState.showEnable(false);
                    break;
                case HOT_PLUG_CYLE_TEST:
                    mUsbselSwitch.setText(R.string.test_stop);
                    mUsbselSwitch.setVisibility(View.VISIBLE);

                    mInsideBurn.setVisibility(View.GONE);
                    mOutsideBurn.setVisibility(View.GONE);
                    mChgProcTest.setVisibility(View.GONE);
                    mHotPlugRate.showEnable(true);
                    mHotPlugRate.showInfo(mUsbselSwitchRate.getRateString() + (mChgSwitch?"":"  [disable]"));
                    mPhoneBurnRate.showEnable(false);
                    mAdapterBurnRate.showEnable(false);
                    mChgProcState.showEnable(false);
                    break;
                default:
                    mUsbselSwitch.setText(R.string.test_switch);
                    mInsideBurn.setText(R.string.test_burn_phone);
                    mOutsideBurn.setText(R.string.test_loop_chg);
                    mChgProcTest.setText(R.string.test_charging);

                    mUsbselSwitch.setVisibility(View.VISIBLE);
                    mInsideBurn.setVisibility(View.VISIBLE);
                    mOutsideBurn.setVisibility(View.VISIBLE);
                    mChgProcTest.setVisibility(View.VISIBLE);

                    break;
                }
                mSelect.setVisibility(View.GONE);
            } else {
                // Burn mode: the burn buttons need a chosen firmware file, and the adapter burn
                // also needs cable_matched to contain "1".
                mUsbselSwitch.setText(R.string.bat_switch);
                if (null != mChoose) {
                    mSelect.setText(mChoose);
                    mInsideBurn.setText(R.string.bat_burn_phone);
                    if (matched.contains("1")) {
                        mOutsideBurn.setText(R.string.bat_burn_adapter);
                        mOutsideBurn.setVisibility(View.VISIBLE);
                        mOutsideBurn.setClickable(true);
                    } else {
                        mOutsideBurn.setVisibility(View.GONE);
                    }
                    mInsideBurn.setVisibility(View.VISIBLE);
                    mInsideBurn.setClickable(true);
                } else {
                    mInsideBurn.setVisibility(View.GONE);
                    mOutsideBurn.setVisibility(View.GONE);
                }

                mHotPlugRate.showEnable(false);
                mPhoneBurnRate.showEnable(false);
                mAdapterBurnRate.showEnable(false);
                mSelect.setVisibility(View.VISIBLE);
                mUsbselSwitch.setVisibility(View.VISIBLE);
                mChgProcTest.setVisibility(View.GONE);
            }
        } else {
            // Details hidden: all buttons go; the title handler already hid the readouts.
            mSelect.setVisibility(View.GONE);
            mInsideBurn.setVisibility(View.GONE);
            mOutsideBurn.setVisibility(View.GONE);
            mUsbselSwitch.setVisibility(View.GONE);
            mChgProcTest.setVisibility(View.GONE);
        }
    }

    /**
     * Consecutive ticks seen with chg_enable down while mDchg is still "1"; reset whenever a
     * reading is accepted.
     */
    private static int mExitDchgCount = 0;
    /**
     * Builds the overlay: a TYPE_PHONE window anchored top-left, not focusable and not touch modal
     * so touches outside it reach the app below. It binds the buttons, creates the five rate
     * trackers and the readouts, then wires the title drag and toggle and the shared click
     * handler.
     */
    private void createFloatView() {
        LogUtil.d(TAG, "createFloatView");
        mWindowManager = (WindowManager)getApplication().getSystemService(getApplication().WINDOW_SERVICE);
        wmParams = new WindowManager.LayoutParams();
        wmParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        wmParams.format = PixelFormat.RGBA_8888;
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        wmParams.gravity = Gravity.LEFT | Gravity.TOP;
        wmParams.x = 0;
        wmParams.y = 0;
        wmParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        wmParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        mFloatLayout = (LinearLayout)LayoutInflater.from(getApplication()).inflate(R.layout.battery_float, null);
        mWindowManager.addView(mFloatLayout, wmParams);
        mFloatLayout.measure(View.MeasureSpec.makeMeasureSpec(0,
                         View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                         .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        mTitle = (Button) mFloatLayout.findViewById(R.id.title);
        mClose = (Button) mFloatLayout.findViewById(R.id.close);
        mSelect = (Button) mFloatLayout.findViewById(R.id.select);
        mInsideBurn = (Button) mFloatLayout.findViewById(R.id.inside_burn);
        mOutsideBurn = (Button) mFloatLayout.findViewById(R.id.outside_burn);
        mUsbselSwitch = (Button) mFloatLayout.findViewById(R.id.usbsel_switch);
        mChgProcTest = (Button) mFloatLayout.findViewById(R.id.charging_test);

        mInsideBurnRate = new StatisticsRate(BURN_SUCCESS, IN_VERSION);
        mOutsideBurnRate = new StatisticsRate(BURN_SUCCESS);
        mLoopChgRate = new StatisticsRate(DCHG_EXIT_EVENT);
        mUsbselSwitchRate = new StatisticsRate(DCHG_EXIT_EVENT);
        mChgProcRate = new StatisticsRate(DCHG_EXIT_EVENT);

        mDChgState = new TextInfo((TextView)mFloatLayout.findViewById(
             R.id.dchg_state), getString(R.string.dchg_state));
        mTSList.add(mDChgState);
        mCableMatched = new TextInfo((TextView)mFloatLayout.findViewById(
             R.id.cable_matched), getString(R.string.cable_matched));
        mTSList.add(mCableMatched);
        mDChgCurrent = new TextInfo((TextView)mFloatLayout.findViewById(
             R.id.dchg_current), getString(R.string.dchg_current));
        mTSList.add(mDChgCurrent);
        mDChgVoltage = new TextInfo((TextView)mFloatLayout.findViewById(
             R.id.dchg_voltage), getString(R.string.dchg_voltage));
        mTSList.add(mDChgVoltage);
        mBatteryVoltage = new TextInfo((TextView)mFloatLayout.findViewById(
             R.id.battery_voltage), getString(R.string.battery_voltage));
        mTSList.add(mBatteryVoltage);
        mInsideMcuVersion = new TextInfo((TextView)mFloatLayout.findViewById(
             R.id.in_mcu_version), getString(R.string.in_mcu_version));
        mTSList.add(mInsideMcuVersion);
        mOutsideMcuVersion = new TextInfo((TextView)mFloatLayout.findViewById(
             R.id.out_mcu_version), getString(R.string.out_mcu_version));
        mTSList.add(mOutsideMcuVersion);
        mI2cState = new TextInfo((TextView)mFloatLayout.findViewById(
             R.id.i2c_state), getString(R.string.i2c_state));
        mTSList.add(mI2cState);
        mUsbSelSwitchState = new TextInfo((TextView)mFloatLayout.findViewById(
             R.id.usbsel_state), getString(R.string.usbsel_switch));
        mTSList.add(mUsbSelSwitchState);
        mChgTypeState = new TextInfo((TextView)mFloatLayout.findViewById(
             R.id.chg_type_rate), getString(R.string.chg_type));
        mTSList.add(mChgTypeState);
        mChgProcState = new TextInfo((TextView)mFloatLayout.findViewById(
             R.id.chg_proc_rate), getString(R.string.chg_proc_rate));
        mHotPlugRate = new TextInfo((TextView)mFloatLayout.findViewById(
             R.id.hot_plug_rate), getString(R.string.hot_plug_rate));
        mHotPlugState = new TextInfo((TextView)mFloatLayout.findViewById(
             R.id.hot_plug_state), "  ");
        mPhoneBurnRate = new TextInfo((TextView)mFloatLayout.findViewById(
             R.id.inside_burn_rate), getString(R.string.inside_burn_rate));
        mAdapterBurnRate = new TextInfo((TextView)mFloatLayout.findViewById(
             R.id.outside_burn_rate), getString(R.string.loop_chg_rate));

        // Dragging puts the window's top-left corner at the raw touch point. Releasing or
        // cancelling, including at the end of a drag, flips mShow, applies it to every readout and
        // result line, and redraws at once.
        mTitle.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_MOVE:
                    wmParams.x = (int)event.getRawX();
                    wmParams.y = (int)event.getRawY();
                    mWindowManager.updateViewLayout(mFloatLayout, wmParams);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (mShow) {
                        mShow = false;
                    } else
                        mShow = true;

                    Iterator<TextShow> it = mTSList.iterator();
                    while (it.hasNext()) {
                        TextShow ts = it.next();
                        ts.showEnable(mShow);
                    }
                    mHotPlugRate.showEnable(mShow);
                    mPhoneBurnRate.showEnable(mShow);
                    mAdapterBurnRate.showEnable(mShow);
                    mChgProcState.showEnable(mShow);

                    showFloatView(mShow);
                    break;
                }
                // Returning false leaves the event unconsumed, so the title button's own touch
                // handling still runs.
                return false;
            }
        });

        mClose.setOnClickListener(new ButtonClick());
        mSelect.setOnClickListener(new ButtonClick());
        mInsideBurn.setOnClickListener(new ButtonClick());
        mOutsideBurn.setOnClickListener(new ButtonClick());
        mUsbselSwitch.setOnClickListener(new ButtonClick());
        mChgProcTest.setOnClickListener(new ButtonClick());
    }
    /**
     * Messages for mHandler; MSG_STOP has no case there, so sending it through vHandlerMsg just
     * cancels the update loop.
     */
    public static final int MSG_UPDATE = 0x1;
    public static final int MSG_SAVE = 0x2;
    public static final int MSG_PHONE_MCU_UPDATE = 0x3;
    public static final int MSG_ADAPTER_MCU_UPDATE = 0x4;
    public static final int MSG_STOP = 0x5;

    /**
     * Messages for the background handler. MSG_DBS_STOP has the same value as MSG_STOP, so stop()
     * sending MSG_STOP there runs the charging-restore case.
     */
    public static final int MSG_DBS_HOT_PLUG = 1;
    public static final int MSG_DBS_PHONE_MCU_UPDATE = 2;
    public static final int MSG_DBS_ADAPTER_MCU_UPDATE = 3;
    public static final int MSG_DBS_CHARGING_LOOP = 4;
    public static final int MSG_DBS_STOP = 5;
    public static final int MSG_DBS_READ = 6;
    public static final int MSG_DBS_SAVE = 7;
    /**
     * Readouts refreshed and toggled together; static, so shared by every instance.
     */
    public static ArrayList<TextShow> mTSList = new ArrayList<TextShow>();

    /**
     * Calls stop() first, which clears mCreate, so each start rebuilds everything. Order matters:
     * paths before SaveSummary, the column list before the header, chgTypeRateInit before
     * createFloatView, and the receiver last because it uses fields the overlay setup creates.
     */
    public void start() {
        LogUtil.d(TAG, "Start .");
        stop();
        if (!mCreate) {
            HandlerThread bdThread;

            mBbklogPath = Environment.getExternalStorageDirectory().getPath()+"/bbklog";
            mSavePath = mBbklogPath+"/dchg_log/";
            mSs = new StringBuffer();
            mSummary = new SaveSummary("Dchg");
            bdThread = new HandlerThread("bd_thread");
            bdThread.start();
            mDBSHandler = new BatteryDebugHandler(bdThread.getLooper());

            if(mNodeLine.length > 0) {
                for (int i = 0; i < mNodeLine.length; i++) {
                    createNodes(mNodeLine[i], mReadList);
                }
            }
            StringBuffer csvItems = new StringBuffer();

            csvItems.append("time,mode,");
            for (ReadAble ra : mReadList) {
                ra.itemRead(csvItems);
            }
            csvItems.append("\n");
            mItem = csvItems.toString();
            // The header becomes the first line of the log file.
            mSummary.save(mItem);

            if (SystemProperties.get(KEY_BATTERY_DEBUG, "0").equals("1")) {
                mBdCylemode = false;
            } else {
                mBdCylemode = true;
            }
            mRunCount = 0;
            mCreate = true;
            mChgSwitch = true;
            mOneRound = true;
            mI2cUpdate = true;
            chgTypeRateInit();
            createFloatView();
            mContext.registerReceiver(
                mChargerStatusReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }

        // Starts the update loop with an immediate tick.
        vHandlerMsg(MSG_UPDATE);
    }
    /**
     * Unregisters the receiver first so no broadcast touches the fields nulled below. The stop
     * message is queued before quitSafely, which still delivers messages already due, so charging
     * is re-enabled if chg_switch was left at 0; a burn in progress runs to its end.
     */
    public void stop() {
        if (mCreate) {
            LogUtil.d(TAG, "Stop .");
            mCreate = false;
            mContext.unregisterReceiver(mChargerStatusReceiver);
            bdsHandlerMsg(MSG_STOP);
            vHandlerMsg(MSG_STOP);
            mDBSHandler.getLooper().quitSafely();
            mDBSHandler = null;
            if (mFloatLayout != null)
                mWindowManager.removeView(mFloatLayout);
            for (ReadAble rand : mReadList) {
                rand.release();
            }
            if (!mReadList.isEmpty()) {
                mReadList.clear();
            }
            if (mSummary != null) {
                mSummary.flush();
                mSummary.close();
                mSummary = null;
            }

            mDChgState = null;
            mCableMatched = null;
            mDChgCurrent = null;
            mDChgVoltage = null;
            mBatteryVoltage = null;
            mInsideMcuVersion = null;
            mOutsideMcuVersion = null;
            mUsbSelSwitchState = null;
            mI2cState = null;

            mChgProcState = null;
            mHotPlugRate = null;
            mPhoneBurnRate = null;
            mAdapterBurnRate = null;

            mInsideBurnRate = null;
            mOutsideBurnRate = null;
            mLoopChgRate = null;
            mUsbselSwitchRate = null;
            mChgProcRate = null;

            mSs = null;

            releaseWakeLock();
        }
    }

    /**
     * Runs on bd_thread so blocking burns, log writes and charging commands stay off the main
     * thread; repeating tests repost themselves with a delay.
     */
    final class BatteryDebugHandler extends Handler {

        public BatteryDebugHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Adapter burn: the attempt is counted before burning, from the nodes as they read at
            // that moment; the overlay pauses, the serial burn runs, the loop resumes, and in
            // cycle mode the burn repeats every 20 s.
            case MSG_DBS_ADAPTER_MCU_UPDATE:
                mOutsideBurnRate.updateRate();
                vHandlerMsg(MSG_ADAPTER_MCU_UPDATE);
                burnFw(BURN_CMD_TYPE_SERIAL);
                vHandlerMsg(MSG_UPDATE);
                if (mBdCylemode)
                    sendMessageDelayed(obtainMessage(MSG_DBS_ADAPTER_MCU_UPDATE), 20000);
                break;
            // Restores charging only when chg_switch reads 0.
            case MSG_DBS_STOP:
                String s = readFileByLine(CHG_SWITCH);

                if (null != s && s.equals("0")) {
                    mChgSwitch = true;
                    loopChargingSwitch(true);
                }
                break;
            // Starting the loop disables charging at once if capacity is already 95 or more, then
            // sends a debug command through AppFeature; the receiver does the rest.
            case MSG_DBS_CHARGING_LOOP:
                if (mCapacity >= DISCHARGING_POINT) {
                    mChgSwitch = false;
                    loopChargingSwitch(false);
                } else {
                    mChgSwitch = true;
                }
                AppFeature.sendMessage("executeCmd echo no-chg-timeout > "+AppFeature.getCmsDebugDirPath()+"debug");
                break;
            // Phone burn over I2C, blocking for up to about 5 minutes. If stop() ran meanwhile
            // nothing is counted; otherwise the result is counted, the overlay resumes, and the
            // next burn is queued 20 s later while the test is still selected.
            case MSG_DBS_PHONE_MCU_UPDATE:
                vHandlerMsg(MSG_PHONE_MCU_UPDATE);
                burnFw(BURN_CMD_TYPE_I2C);
                if (!mCreate)
                    break;
                mInsideBurnRate.updateRate();
                vHandlerMsg(MSG_UPDATE);
                if (mBdCylemode && PHONE_MCU_CYLE_TEST == mTestMode)
                    sendMessageDelayed(obtainMessage(MSG_DBS_PHONE_MCU_UPDATE), 20000);
                break;
            // Rotation: a new timestamped file is opened, and the tick counter is reset here on
            // this thread.
            case MSG_DBS_SAVE:
                mRunCount = 0;
                if (mSummary != null) {
                    mSummary.flush();
                    mSummary.close();
                    mSummary.init();
                }
                break;
            // Builds the mode column as mode:test:details:rate, e.g.
            // "4:charging_loop_test:true:0|0|0|2|2/2", then logs one row with every column.
            case MSG_DBS_READ:
                if (!mCreate)
                    break;
                String mMode = Integer.toString (mTestMode);
                switch (mTestMode) {
                case HOT_PLUG_CYLE_TEST:
                    mMode += ":plug_cycle_test:" + mAutoHotPlugCycleDebug + ":" +
                            mChgSwitch + ":" + mUsbselSwitchRate.getRateString();
                    break;
                case PHONE_MCU_CYLE_TEST:
                    mMode += ":phone_mcu_cycle_test:" + mInsideBurnRate.getRateString();
                    break;
                case ADAPTER_MCU_CYLE_TEST:
                    mMode += ":adapter_mcu_cycle_test:" + mOutsideBurnRate.getRateString();
                    break;
                case CHARGING_LOOP_TEST:
                    mMode += ":charging_loop_test:" + mChgSwitch + ":" + mLoopChgRate.getRateString();
                    break;
                case CHARGING_PROCESS_TEST:
                    mMode += ":charging_process_test:" + mChgProcRate.getRateString();
                    break;
                default:
                    break;
                }
                readSummary(mSummary, mReadList, null, mMode);
                break;
            // Re-enables charging every 10 s while in cycle mode; bdsHandlerMsg cancels this
            // repetition.
            case MSG_DBS_HOT_PLUG:
                if (mBdCylemode) {
                    loopChargingSwitch(true);
                    sendMessageDelayed(obtainMessage(MSG_DBS_HOT_PLUG), 10000);
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Lets bound clients call methods on the running service.
     */
    public class MBinder extends Binder {
        BatteryDebugService getService() {
            LogUtil.d(TAG, "getService MBinder");
            return BatteryDebugService.this;
        }
    }
    /**
     * Returns a new binder per bind; binding does not call start().
     */
    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.d(TAG, "onBind called");
        return new MBinder();
    }
    /**
     * mContext must be set before any start() uses it.
     */
    @Override
    public void onCreate() {
        LogUtil.d(TAG, "onCreate called");
        mContext = this;
        super.onCreate();
    }
    /**
     * A null intent or an unsupported device skips start().
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.d(TAG, "onStartCommand called");
        if (intent != null) {
            if (isDchgSupported()) {
                start();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * stop() does nothing unless start() ran.
     */
    @Override
    public void onDestroy() {
        LogUtil.d(TAG, "onDestroy called");
        stop();
        super.onDestroy();
    }

    /**
     * Tears down the overlay, logging and tests, but the service itself keeps running.
     */
    @Override
    public void onLowMemory() {
        LogUtil.d(TAG, "onLowMemory called");
        stop();
        super.onLowMemory();
    }

    /**
     * Readouts driven in bulk through mTSList.
     */
    public interface TextShow {
        void release();

        void showEnable(boolean show);

        void showInfo(String info);
    }

    /**
     * One CSV column: itemRead appends its header and contentRead its value, each ending in a
     * comma; both must be called over the list in the same order.
     */
    public interface ReadAble {
        void contentRead(StringBuffer content);

        void itemRead(StringBuffer item);

        void release();
    }
}
