/*
 * Drives a RecyclerView list of VerifyItem rows for engineering verification tests, where each row
 * is looked up and dispatched by its itemString key. A plain row, when clicked, builds an Intent
 * for the test screen that matches its key and launches it, unless the case did its own work. A
 * checkbox row instead runs an action when toggled: it sets system properties, starts or stops
 * services, or runs a background thread that sends text commands through AppFeature.sendMessage.
 * Those threads post their results to mHandler on the caller's Looper. The handler writes the
 * device state back into the item, closes the wait dialog opened before the thread started, and
 * refreshes the list. The item list belongs to the caller and is changed in place, so every flag
 * change here must be followed by notifyDataSetChanged before a row is redrawn.
 */
package com.cymerio.engineermode.verifytest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RecoverySystem;
import android.os.SystemProperties;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.ClearLockActivity;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.TouchScreenTest;
import com.cymerio.engineermode.batterydebug.BatteryDebugService;
import com.cymerio.engineermode.socketcommand.SystemRestoreService;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.PropertiesUtil;
import com.cymerio.engineermode.utils.SystemUpdate;
import com.cymerio.engineermode.utils.SystemUtil;
import com.cymerio.engineermode.verifytest.EngineerVerifyTestBase.VerifyItem;

import java.io.File;
import java.util.ArrayList;

/**
 * The adapter stores the caller's list reference rather than a copy, so flags it sets and rows it
 * removes are seen by the list's owner, and changes the owner makes are seen here on the next
 * bind.
 */
public class EngineerVerifyTestBaseAdapter extends RecyclerView.Adapter<EngineerVerifyTestBaseAdapter.ViewHolder>{
    private final String TAG = "EngineerVerifyAdapter";
    /**
     * Passed unchanged as the first argument to SelfDialog.showDialog when the auto-test checkbox
     * is turned on.
     */
    private final String AUTO_TEST_INDEX = "147";
    private static final String PROPERTY_MTBF = "persist.sys.mtbf.test";

    /**
     * Holds the wait dialog from showDialog and is null when none is open. closeDialog dismisses
     * it and clears the field, so a second closeDialog call does nothing.
     */
    private AlertDialog mAlertDialog;
    /**
     * Replaced on every showDialog call, and only used there to build mAlertDialog.
     */
    private AlertDialog.Builder builder;
    Activity mActivity;
    /**
     * Created in the constructor on the supplied Looper. It receives the results of the CTS, OLED
     * HBM and headphone-liquid threads.
     */
    Handler mHandler;
    Looper mLooper;
    private ViewHolder currHolder;
    /**
     * Set to the item whose checkbox last changed. The what==0 branch of the handler writes the
     * restored cts state into it, so the CTS toggle must still be the latest checkbox change when
     * that reply arrives.
     */
    private VerifyItem currVerifyItem;
    private SelfDialog selfDialog;

    /**
     * Does a linear search that returns the first item whose itemString equals the key, or null if
     * none does. The key must not be null, because equals is called on it. It is static so
     * disableCameraTest can use it on any list without an adapter instance.
     */
    public static EngineerVerifyTestBase.VerifyItem queryItems(ArrayList<EngineerVerifyTestBase.VerifyItem> verifyItems, String item) {
        for (EngineerVerifyTestBase.VerifyItem it : verifyItems) {
            if (item.equals(it.itemString)) {
                return it;
            }
        }
        return null;
    }

    ArrayList<VerifyItem> verifyItems;
    /**
     * Each holder is reused for many positions. mItem is swapped on every bind, and the click
     * listener reads it at click time, so a click always acts on the row currently shown.
     */
    class ViewHolder extends RecyclerView.ViewHolder{
        VerifyItem mItem;
        Drawable defaultBackground;

        public ViewHolder(View itemView) {
            super(itemView);
            // Recorded once, before any bind, so that a recycled holder that was greyed for an
            // unclickable item can get its original background back when it later shows a
            // clickable one.
            defaultBackground = itemView.getBackground();
        }
    }

    /**
     * A single listener is shared by every checkbox row and branches on the key that
     * onBindViewHolder copied into the checkbox. It is attached only after the bound state has
     * been applied, so it runs for user toggles and not for rebinds.
     */
    CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Intent intent = new Intent();
            MyCheckBox checkBox = (MyCheckBox)buttonView;
            // The item is found by its key, not by adapter position, so the lookup is unaffected
            // when rows have been removed from the list. It returns null when no item carries the
            // key.
            currVerifyItem = getCurrItemFromCheckBox(checkBox);
            LogUtil.d(TAG, "onClick checkBox: " + checkBox.checkBoxString);
            // The new state is stored before the action runs, so any redraw shows it at once. For
            // the CTS, HBM and headphone keys, the handler later overwrites it with the state read
            // back from the device.
            currVerifyItem.isChecked = isChecked;
            switch (checkBox.checkBoxString) {
                // The wait dialog blocks the screen until the handler receives the what==3 reply
                // from the thread started here, and that handler call dismisses it.
                case "headphone_liquid_detect_key":
                    showDialog();
                    startHeadphoneliquidDetect(isChecked?1:0);
                    break;
                // Starts mRunnnable, which flips the cts adb state based on the current property
                // and not on isChecked. Its reply comes back as what==0 and closes this dialog.
                case "quality_cts_key":
                    showDialog();
                    new Thread(mRunnnable).start();
                    break;
                // Runs on the UI thread without a dialog. It sets the property and also writes a
                // matching "1" or "0" value through the last PropertiesUtil instance.
                case "quality_cts_check_key":
                    if (isChecked) {
                        //开启cts检查服务
                        SystemProperties.set("persist.vivo.cts.check.enable", "yes");
                        PropertiesUtil mProperties = PropertiesUtil.getLastInstance();
                        mProperties.writeString("quality_cts_check_value", "1");
                    } else {
                        //关闭cts检查服务
                        SystemProperties.set("persist.vivo.cts.check.enable", "no");
                        PropertiesUtil mProperties = PropertiesUtil.getLastInstance();
                        mProperties.writeString("quality_cts_check_value", "0");
                    }
                    break;
                case "quality_auto_test_key":
                // Turning the item on opens a SelfDialog. Turning it off skips the dialog and
                // calls the static controlBSPService with false for the same item.
                if(isChecked) {
                    selfDialog = new SelfDialog(mActivity);
                    selfDialog.showDialog(AUTO_TEST_INDEX, currVerifyItem);
                }else {

                    SelfDialog.controlBSPService(false, currVerifyItem);
                }
                    break;
                // The OLED HBM thread reports the value it reads back as what==1, and the handler
                // sets the checkbox from that value. A write that did not take effect therefore
                // shows as unchecked.
                case "quality_oled_hbm_key":
                    showDialog();
                    startOledHBMRunnnableThread(isChecked?1:0);
                    break;
                case "quality_battery_debug_key":
                    // Only checking starts the service. Unchecking stops nothing here and only
                    // clears the stored flag.
                    if (isChecked) {
                        Intent batterydebugIntent = new Intent(mActivity, BatteryDebugService.class);
                        mActivity.startService(batterydebugIntent);
                    }
                    break;
                case "quality_battery_temperature_protect_key":
                    // The protection is turned off when the box is checked and back on when it is
                    // cleared. Each command runs on a new thread, so this callback returns without
                    // waiting for the reply.
                    if(isChecked) {
                        new Thread(disableHighTempProtect).start();
                    }
                    else{
                        new Thread(enableHighTempProtect).start();
                    }
                    break;
                case "quality_high_temperature_protect_key":
                    // Sends the toggle state both as a broadcast extra and as the "1"/"0" value of
                    // a runtime property.
                    LogUtil.d(TAG, "highTempProtect:"+isChecked);
                    intent.setAction("android.engineMode.closehighprotect.action");
                    intent.putExtra("highprotect", isChecked);
                    mActivity.sendBroadcast(intent);
                    SystemProperties.set("sys.high.protect",(isChecked == false) ? "0" : "1");
                    break;

                case "quality_debug_port_key":
                    // The order matters here: auth is set first, then waiteUsbState drops the USB
                    // config to "none" and waits for the state to follow, and only then is the new
                    // config written. The modem log level call does nothing unless the solution
                    // check in setModemLogLevel passes.
                    if(isChecked) {
                        LogUtil.d(TAG, "open debug port");
                        SystemProperties.set("sys.adb.auth", "1");
                        waiteUsbState();
                        SystemProperties.set("sys.usb.config", AppFeature.BBK_DEBUG_PORT_CONFIG);
                        SystemProperties.set("persist.sys.bbkem", "1");
                        setModemLogLevel(1);
                    }else {
                        SystemProperties.set("sys.adb.auth", "0");
                        waiteUsbState();
                        SystemProperties.set("sys.usb.config", "charging");
                        SystemProperties.set("persist.sys.bbkem", "0");
                        SystemProperties.set("persist.sys.factory.mode", "no");
                        LogUtil.d(TAG, "close debug port");
                        setModemLogLevel(0);
                    }
                    // Both port modes write the same sys.usb.config property, so toggling either
                    // one clears the other row's flag. The refresh then redraws that row as
                    // unchecked. This happens even when the current row is being turned off.
                    final VerifyItem item =  queryItems(verifyItems, "quality_5g_debug_port_key");
                    if(item != null) {
                        item.isChecked = false;
                    }
                    notifyDataSetChanged();
                    break;
                case "quality_5g_debug_port_key":
                        // This mirrors the normal debug port case but writes its own USB config
                        // value. It does not wait for the USB state to reach "none" and does not
                        // change the modem log level.
                        if(isChecked) {
                            LogUtil.d(TAG, "open debug 5G port");
                            SystemProperties.set("sys.adb.auth", "1");
                            SystemProperties.set("sys.usb.config", AppFeature.BBK_5G_DEBUG_PORT_CONFIG);
                            SystemProperties.set("persist.sys.bbkem", "1");
                        }else {
                            SystemProperties.set("sys.adb.auth", "0");
                            SystemProperties.set("sys.usb.config", "charging");
                            SystemProperties.set("persist.sys.bbkem", "0");
                            SystemProperties.set("persist.sys.factory.mode", "no");
                            LogUtil.d(TAG, "close debug 5G port");
                        }
                        final VerifyItem item1 =  queryItems(verifyItems, "quality_debug_port_key");
                        if(item1 != null) {
                            item1.isChecked = false;
                        }
                        notifyDataSetChanged();
                    break;
                case "quality_keep_screen_bright":
                    // Each branch builds a new explicit Intent for the same service, and
                    // stopService matches on that component.
                    if(isChecked) {
                        LogUtil.d(TAG, "ready to start keepScreenOnService");
                        Intent openScreenOnService = new Intent(mActivity, KeepScreenOnService.class);
                        mActivity.startService(openScreenOnService);
                    }else {
                        LogUtil.d(TAG, "ready to stop keepScreenOnService");
                        Intent closeScreenOnService = new Intent(mActivity, KeepScreenOnService.class);
                        mActivity.stopService(closeScreenOnService);
                    }
                    break;
                case "quality_high_usb_current_mode":
                    // A single explicit Intent serves both branches, because starting and stopping
                    // only need the service component.
                    Intent UsbHightCurrentModeIntent = new Intent(mActivity, UsbHightCurrentModeService.class);
                    if(isChecked) {
                        LogUtil.d(TAG, "ready to start UsbHightCurrentModeService");
                        mActivity.startService(UsbHightCurrentModeIntent);
                    }else {
                        LogUtil.d(TAG, "ready to stop UsbHightCurrentModeService");
                        mActivity.stopService(UsbHightCurrentModeIntent);
                    }
                    break;
            }
        }
    };

    /**
     * Turns high-temperature charging protection off by sending a shell-style "executeCmd" string
     * through AppFeature.sendMessage. When the solution string matches the first value tested, it
     * writes 1 to charge_protection if that node exists and otherwise writes 0 to CHR_WorkMode.
     * For every other solution it writes 40 to fixed_temp. The reply is only logged.
     */
    private Runnable disableHighTempProtect = new Runnable() {
        @Override
        public void run() {
            String result = "";
            if(AppFeature.getSolution().equals("MTK")) {
                if (AppFeature.isFileExist("/sys/devices/platform/battery/charge_protection")) {
                    result = AppFeature.sendMessage("executeCmd echo 1 > /sys/devices/platform/battery/charge_protection");
                } else {
                    result = AppFeature.sendMessage("executeCmd echo 0 > /sys/devices/platform/battery/CHR_WorkMode");
                }
            }else {
                result = AppFeature.sendMessage("executeCmd echo 40 > /sys/class/power_supply/battery/fixed_temp");
            }
            LogUtil.d(TAG, "disable high temp protect rsp:"+result);
        }
    };

    /**
     * Undoes disableHighTempProtect on the same nodes with the opposite values: 0 to
     * charge_protection, 1 to CHR_WorkMode, or 0 to fixed_temp. As before, the existence check
     * decides which of the first two nodes is used.
     */
    private Runnable enableHighTempProtect = new Runnable() {
        @Override
        public void run() {
            String result = "";
            if(AppFeature.getSolution().equals("MTK")) {
                if (AppFeature.isFileExist("/sys/devices/platform/battery/charge_protection")) {
                    result = AppFeature.sendMessage("executeCmd echo 0 > /sys/devices/platform/battery/charge_protection");
                } else {
                    result = AppFeature.sendMessage("executeCmd echo 1 > /sys/devices/platform/battery/CHR_WorkMode");
                }
            }else {
                result = AppFeature.sendMessage("executeCmd echo 0 > /sys/class/power_supply/battery/fixed_temp");
            }
            LogUtil.d(TAG, "enable high temp protect rsp:"+result);
        }
    };

    /**
     * Does nothing unless the solution equals the single value compared here. Otherwise it sends a
     * broadcast restricted to the com.android.phone package that carries the level, which is 1
     * when the debug port opens and 0 when it closes.
     */
    private void setModemLogLevel(int level) {
        if(!"SAMSUNG".equals(AppFeature.getSolution())) {
            return;
        }

        LogUtil.d(TAG, "set cp_level_558="+level);
        final Intent intent = new Intent();
        intent.setPackage("com.android.phone");
        intent.setAction("vivo.action.cp_log.level");
        intent.putExtra("cp_level_558", level);
        mActivity.sendBroadcast(intent);
    }

    /**
     * Writes "none" to sys.usb.config, then polls sys.usb.state every 100 ms and stops as soon as
     * it reads "none". With 20 tries the wait is about 2000 ms at most; if the state reads "none"
     * on the third poll, it returns after about 300 ms. The sleeps run on the calling thread. A
     * timeout or exception is only logged, and the caller goes on to write the next config either
     * way.
     */
    private void waiteUsbState() {
        String state = null;
        try {
            SystemProperties.set("sys.usb.config", "none");
            int retry = 20;
            while (retry > 0) {
                Thread.sleep(100);
                state = SystemProperties.get("sys.usb.state", "0");
                if ("none".equals(state)) {
                    break;
                }
                retry--;
            }
            LogUtil.d(TAG, "waiteUsbState=" + state);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The handler runs on the given Looper and branches on msg.what: 0 is the CTS reply, 1 is the
     * OLED HBM read-back, and 3 (MSG_HEADPHOONE_LIQUID_DETEC) is the headphone-liquid property
     * value.
     */
    public EngineerVerifyTestBaseAdapter(Activity activity, ArrayList<VerifyItem> item, Looper looper) {
        mActivity = activity;
        verifyItems = item;
        mLooper = looper;

        mHandler = new Handler(mLooper) {
            @Override
            public void handleMessage(Message msg) {
                LogUtil.d(TAG, "handleMessage, msg.what=" + msg.what);
                if(msg.what == 0) {
                    String rsp = msg.obj == null ? null : msg.obj.toString();
                    // A null reply or the exact string "error" counts as failure. Any other reply
                    // is accepted, and the flag already set by the checkbox is left alone.
                    if(rsp==null || rsp.equals("error")) {
                        String cstState = SystemProperties.get("persist.vivo.cts.adb.enable", "no");
                        //恢复状态
                        currVerifyItem.isChecked = cstState.equals("yes");
                        Toast.makeText(mActivity ,R.string.save_nv_error, Toast.LENGTH_LONG).show();
                    }
                } else if (msg.what == 1) {
                    VerifyItem item = getItemFromtestString("quality_oled_hbm_key");
                    if(item != null) {
                        String buf = msg.obj == null ? "" : msg.obj.toString();
                        // Only the read-back strings "1" and "01" mean on. For example, a reply of
                        // "01" checks the row, while "0", "10" or an empty reply, which is what a
                        // null obj becomes, clears it.
                        item.isChecked = buf.equals("1") || buf.equals("01");
                    }
                }else if(msg.what == MSG_HEADPHOONE_LIQUID_DETEC) {
                    VerifyItem item = getItemFromtestString("headphone_liquid_detect_key");
                    if(item != null) {
                        // An arg1 of 1 or 0 sets the flag. Any other value removes the row from
                        // the caller's list entirely, so a property read back as 2 would make the
                        // headphone row disappear after the refresh.
                        if(msg.arg1 ==1)
                            item.isChecked = true;
                        else if(msg.arg1 ==0)
                            item.isChecked = false;
                        else
                            verifyItems.remove(item);
                    }
                }
                // These run for every message, including an unrecognised what. closeDialog ignores
                // the case where no dialog is open.
                closeDialog();
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LogUtil.d(TAG, "onCreateViewHolder");
        View view = LayoutInflater.from(mActivity).inflate(R.layout.verify_list_item, parent, false);
        ViewHolder holder = new ViewHolder(view);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currHolder = holder;
                Intent intent = new Intent();
                // Cases that launch something themselves, show a dialog or only send a command set
                // this to false. For every other case, the intent built in the switch is started
                // after it. A key with no case leaves the intent without a target, which fails to
                // resolve, and that exception is caught below.
                boolean needRunActivity = true;
                LogUtil.d(TAG, "onClick: " + holder.mItem.itemString);
                switch (holder.mItem.itemString) {
                    case "quality_save_log_key":
                        // The log screen is chosen in two steps. Two solution values use one
                        // activity, and for any other solution the platform string picks between
                        // two further log components.
                        if(AppFeature.getSolution().equals("QCOM") || AppFeature.getSolution().equals("SAMSUNG")){
                            intent.setClassName("com.android.bbklog", "com.android.bbklog.BbkLogActivity");
                        }else {   //平台不是MTK6763或MTK6750，拉起原生日志
                            String buildPlatform = SystemUtil.getPlatform();
                            if (buildPlatform.equals("MTK6763") || buildPlatform.equals("MTK6750")) {
                                intent.setComponent(new ComponentName("com.android.vivo.mtklog", "com.android.vivo.mtklog.MTKLogSreen"));
                            } else {
                                intent.setComponent(new ComponentName("com.android.bbklog", "com.android.bbklog.MtkActivity"));
                            }
                        }
                        break;

                    case "quality_engineermode_reversed":
                        // This opens the app's tab activity with is_reversed set to true, so that
                        // screen can tell it was opened from here.
                        intent.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.EngineerTestTabActivity");
                        intent.putExtra("is_reversed", true);
                        break;
                    case "quality_full_dump":
                        // No activity is launched. writeFullDump only opens a confirmation dialog,
                        // and the work happens in its OK handler.
                        needRunActivity = false;
                        writeFullDump();
                        break;

                    case "flash_read_write_test":
                        intent.setAction("android.androidlog.FLASHTEST");
                        intent.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.verifytest.FlashReadWriteTest");
                        break;


                    case "quality_lcm_tests_key":
                        // Group rows such as lcm, tp, slide, camera, sensor_running, sensor and
                        // interference all open EngineerVerifySkipActivity. Only the "from" extra
                        // differs, and it tells that screen which group to show.
                        intent.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.verifytest.EngineerVerifySkipActivity");
                        intent.putExtra("from", "lcm");
                        break;

                    case "quality_screen_lcm_key":
                        intent.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.verifytest.lcm.LcmRefreshTest");
                        break;

                    case "quality_lcm_a_block_key":
                        intent.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.verifytest.lcm.LcmABlockTest");
                     break;

                    case "quality_lcm_syn_refesh_key":
                        intent.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.verifytest.lcm.LcmDynRefeshRateActivity");
                        break;
                    case "quality_lcm_syn_config_key":
                        intent.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.verifytest.lcm.LcmDynConfigureRateActivity");
                        break;
                    case "quality_lcm_shadow_test_key":
                        intent.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.verifytest.lcm.LcmShadowTest");
                        break;
                    case "quality_lcm_choose_test_key":
                        intent.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.verifytest.lcm.LcmChooseTest");
                        break;
                    case "quality_lcm_reload_flash_test_key":
                        intent.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.verifytest.lcm.LcmReloadRefreshTest");
                        break;

                    case "quality_lcm_reload_dot_key":
                        intent.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.verifytest.lcm.LcmReloadDot");
                        break;

                    case "quality_lcm_reload_pix_key":
                        intent.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.verifytest.lcm.LcmReloadPix");
                        break;

                    case "lcm_mipi_clk":
                        intent.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.verifytest.lcm.LcmMipiClk");
                        break;

                    case "quality_touch_lcm_key":
                        intent.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.verifytest.lcm.TouchLcmTest");
                        break;

                    case "quality_lcm_splash_key":
                        intent.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.verifytest.lcm.LcmSplashTest");
                        break;

                    case "quality_lcm_mipi_test_key":
                        intent.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.verifytest.lcm.LcmMipiTest");
                        break;

                    case "quality_tp_tests_key":
                        intent.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.verifytest.EngineerVerifySkipActivity");
                        intent.putExtra("from", "tp");
                        break;
                    case "quality_touchpaint_test_key":
                        intent.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.verifytest.tp.TouchPaintTest");
                        break;
                    case "quality_screen_press_count_key":
                        intent.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.verifytest.tp.ScreenPressCountActivity");
                        break;
                    case "quality_multi_point_key":
                        intent.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.verifytest.tp.MultiPointTouchActivity");
                        break;
                    case "quality_tp_rawdata_key":
                        needRunActivity = false;
                        // Runs only if the project supports the rawdata test. The TouchScreenTest
                        // receives the intent as it stands, still with no target set here.
                        if (TouchScreenTest.isSupportTest("rawdata_test")) {
                            TouchScreenTest touchTest = new TouchScreenTest(mActivity, intent, "rawdata_test");
                            touchTest.entryTouchScreenTest();
                        } else {
                            Toast.makeText(mActivity, R.string.project_not_support_tips, Toast.LENGTH_LONG).show();
                        }
                        break;
                    case "quality_bandset_key":
                        intent.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.verifytest.interference.RfBandSetActivity");
                        break;
                    case "quality_tp_slide_key":
                        intent.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.verifytest.EngineerVerifySkipActivity");
                        intent.putExtra("from", "slide");
                        break;
                    case "quality_tp_vertical_slide_key":
                        // The three slide rows share TouchScreenSlide, and the direction is passed
                        // in the slide_type extra.
                        intent.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.verifytest.tp.TouchScreenSlide");
                        intent.putExtra("slide_type", "vertical");
                        break;
                    case "quality_tp_horizontal_slide_key":
                        intent.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.verifytest.tp.TouchScreenSlide");
                        intent.putExtra("slide_type", "horizontal");
                        break;
                    case "quality_tp_diagonal_slide_key":
                        intent.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.verifytest.tp.TouchScreenSlide");
                        intent.putExtra("slide_type", "diagonal");
                        break;
                    case "quality_camera_tests_key":
                        intent.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.verifytest.EngineerVerifySkipActivity");
                        intent.putExtra("from", "camera");
                        break;
                    case "quality_flashlight_test_key":
                        // Marks all four single-camera rows unclickable in the shared list before
                        // the test opens. The rows only turn grey at their next bind, and this
                        // adapter never passes false to undo it.
                        disableCameraTest(verifyItems,true);
                        intent.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.verifytest.camera.FlashlightTest");
                        break;
                    case "quality_main_cameralife_test_key":
                        disableCameraTest(verifyItems, true);
                        intent.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.verifytest.camera.CameraLifeTest");
                        intent.putExtra("cameraType", "main");
                        break;
                    case "quality_sub_cameralife_test_key":
                        disableCameraTest(verifyItems, true);
                        intent.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.verifytest.camera.CameraLifeTest");
                        intent.putExtra("cameraType", "sub");
                        break;
                    case "quality_focus_test_key":
                        disableCameraTest(verifyItems, true);
                        intent.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.verifytest.AutoFocusTest");
                        break;
                    case "quality_camera_life_test":
                        intent.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.verifytest.camera.MultipleCameraLifeTest");
                        break;
                    case "quality_sensor_runintest_key":
                        intent.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.verifytest.EngineerVerifySkipActivity");
                        intent.putExtra("from", "sensor_running");
                        break;
                    case "sensor_rf_a_key":
                        intent.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.verifytest.interference.SensorRuninTestActivity");
                        // Both RF rows open the same activity, which is told apart by test_type: 1
                        // for the A row and 2 for the B row.
                        intent.putExtra("test_type", 1);
                        break;
                    case "sensor_rf_b_key":
                        intent.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.verifytest.interference.SensorRuninTestActivity");
                        intent.putExtra("test_type", 2);
                        break;
                    case "sensor_settings_key":
                        intent.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.verifytest.interference.SensorSettingsActivity");
                        break;
                    case "quality_sensor_tests_key":
                        intent.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.verifytest.EngineerVerifySkipActivity");
                        intent.putExtra("from", "sensor");
                        break;
                    case "quality_gyroscope_shake_key":
                        intent.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.sensor.GyroscopeShakeTest");
                        break;
                    case "quality_gsensor_lock_test_key":
                        intent.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.verifytest.sensor.GSensorLockTest");
                        break;
                    case "quality_infrared_lamp_key":
                        intent.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.verifytest.sensor.InfraredLampFlicker");
                        break;
                    case "quality_fingerprint_key":
                        intent.setClassName("com.vivo.fingerprint.engineer", "com.vivo.fingerprint.engineer.MainActivity");

                        break;
                    case "linear_motor_consumption_key":
                        intent.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.verifytest.sensor.LinearMotorConsumption");
                        break;
                    case "quality_interference_test_key":
                        intent.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.verifytest.EngineerVerifySkipActivity");
                        intent.putExtra("from", "interference");
                        break;
                    case "quality_band_interference_test_key":
                        // Only this row is marked unclickable, and the change is visible after its
                        // next bind.
                        holder.mItem.viewUnClickable = true;
                        intent.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.verifytest.interference.InterferenceActivity");
                        break;
                    case "qi_settings_key":
                        intent.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.verifytest.interference.IntfSettingsActivity");
                        break;


                    case "quality_lcm_size_test_key":
                        intent.setAction("android.intent.action.MAIN");
                        intent.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.verifytest.LcmSizeTest");
                        break;
                    case "quality_wifi_and_bt_key":
                        intent.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.WlanAndBtTestScreen");
                        break;
                    case "quality_ageing_test_key":
                        // The activity is started here inside its own try block so that a launch
                        // failure can show a specific toast. That is also why the shared launch
                        // below is turned off.
                        needRunActivity = false;
                        LogUtil.v(TAG,"start BSPTest");
                        try {
                            intent.setClassName("com.vivo.bsptest", "com.vivo.bsptest.BSPTestActivity");
                            mActivity.startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(mActivity, R.string.start_bsptest_fail_tips, Toast.LENGTH_LONG).show();
                        }
                        break;
                    case "quality_mit_test_key":
                        needRunActivity = false;
                        MitTest test = new MitTest(mActivity);
                        test.launchTest();
                    case "quality_rfRes_detect_key":
                        intent.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.verifytest.SpeakerLeakDetect");
                        break;
                    case "quality_camera_dump_log_switch":
                        intent.setClassName("com.vivo.engineercamera","com.vivo.debug.MainSettingsActivity");
                        break;
                    //added for hands-free echo test
                    case "quality_hands_free_echo_key":
                        intent.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.verifytest.HandsFreeEchoTest");
                        break;

                    case "quality_nfc_test_key":
                        intent.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.nfc.NfcHardwareTest");
                        break;
                    case "quality_root_integrity_checky":
                        intent.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.verifytest.RootIntegrityCheck");
                        break;
                    case "quality_update_sw_key":
                        // OK starts the update and Cancel just closes the dialog. The check on
                        // which only passes for the positive button, which is the only button with
                        // a listener.
                        needRunActivity = false;
                        AlertDialog.Builder upgradeAlert;
                        upgradeAlert = new AlertDialog.Builder(mActivity);
                        upgradeAlert.setTitle(R.string.update_sw);
                        upgradeAlert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    startSystemUpdate();
                                }
                            }
                        });
                        upgradeAlert.setNegativeButton(android.R.string.cancel, null);
                        upgradeAlert.create();
                        upgradeAlert.show();
                        LogUtil.d(TAG, "UPDATE_SW_ID");
                        break;
                    case "quality_reset_reserve_oem_key":
                        needRunActivity = false;
                        AlertDialog.Builder resetReserveOemAlert;
                        // The dialog theme is passed as the literal value 1. OK starts the master
                        // clear service, and Cancel does nothing.
                        resetReserveOemAlert = new AlertDialog.Builder(mActivity, 1);

                        resetReserveOemAlert.setTitle(R.string.reset_reverse_oem);
                        resetReserveOemAlert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    startMasterClear();
                                }
                            }
                        });
                        resetReserveOemAlert.setNegativeButton(android.R.string.cancel, null);
                        resetReserveOemAlert.create();
                        resetReserveOemAlert.show();
                        LogUtil.d(TAG, "RESET_RESERVE_OEM_KEY");
                        break;
                    case "quality_key_hit_test_key":
                        intent.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.keycode.KeyHitTest");
                        break;
                    case "qaulity_engineermode_5g_test_key":
                        intent.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.verifytest.EngineerMode5GTest");
                        break;
                    case "quality_fingerprint_payment_tests":
                        intent.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.fingerprint.FingerprintPaymentTest");
                        break;
                    case "quality_hot_start_tests_key":
                        intent.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.verifytest.sensor.HotStartTest");
                        break;

                    case "qaulity_fingerprint_engineer":
                        launchFingerprintEngineer();
                        break;
                    case "quality_battery_capacity_limitation":
                        intent.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.verifytest.BatteryCapacityLimitation");
                        break;
                    case "bad_screen_current":
                        // Returns at once, skipping the shared launch block, and leaves the launch
                        // to TouchScreenTest, which gets lcm_rate_set set to "current".
                        intent.putExtra("lcm_rate_set" ,"current");
                        TouchScreenTest touchTest = new TouchScreenTest(mActivity, intent, "bad_screen");
                        touchTest.entryTouchScreenTest();
                        return;
                    case "quality_camera_polling_test":
                        intent.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.verifytest.camera.CameraPollingTest");
                        break;
                    case "quality_set_valid_sim_key":
                        needRunActivity = false;
                        //发送"set_invalid_sim 0"指令给后台。
                        String reply;
                        // The command is sent on the UI thread, and the toast waits for the reply.
                        // A null reply, or one starting with "error", counts as a failure.
                        String msg = "set_invalid_sim 0";
                        reply = AppFeature.sendMessage(msg);
                        if (reply != null && !reply.startsWith("error")) {
                            Toast.makeText(mActivity, R.string.set_valid_sim_succeed, Toast.LENGTH_LONG).show();
                        }else {
                            Toast.makeText(mActivity, R.string.save_nv_error, Toast.LENGTH_LONG).show();
                        }
                        break;
                    case "quality_dpdt_switch_key":
                        // The four platform strings listed here select the four-antenna DPDT
                        // screen, and every other platform gets the standard one.
                        if (AppFeature.getPlatform().equals("SM8250") || AppFeature.getPlatform().equals("SM7250")
                                || AppFeature.getPlatform().equals("SM8350") || AppFeature.getPlatform().equals("SM4350")) {
                            intent.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.DpdtTestFourAntenna");
                        } else {
                            intent.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.DpdtTest");
                        }
                        break;
                    case "quality_sidekey_verify_key":
                        intent.setClassName("com.ndt.sidekey","com.ndt.sidekey.customtest.core.CustomTestActivity");
                        break;
                    case "quality_reduce_SAR_key":
                        intent.setClassName("com.cymerio.engineermode","com.cymerio.engineermode.verifytest.ReduceSarSwitch");
                        break;
                    case "quality_SAR_aide_test_key":
                        intent.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.verifytest.SarAideTest");
                        break;
                    case "quality_color_temperature_key":
                        intent.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.verifytest.ColorTemperatureActivity");
                        break;
                    case "quality_adb_wifi_key":
                        intent.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.wifi.AdbWifiActivity");
                        break;
                    case "linear_motor_life_test_key":
                        intent.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.motor.LinearMotorLifeTest");
                        break;
                    case "quality_cmapi_st_type_test":
                        intent.setClassName("com.cymerio.engineermode","com.cymerio.engineermode.verifytest.CmapiStTypeTest");
                        break;
                    case "FpScreenInfraredWakeTest":
                        intent.setClassName("com.cymerio.engineermode","com.cymerio.engineermode.verifytest.lcm.FpScreenInfraredWakeTest");
                        break;
                    case "lcmWechatColorCastTest":
                        intent.setClassName("com.cymerio.engineermode","com.cymerio.engineermode.verifytest.lcm.LcmWechatColorCastTest");
                        break;
                }

                // Rows with a checkbox are driven by their toggle, so a click on the row itself
                // launches nothing even when the switch built an intent.
                if (needRunActivity && !holder.mItem.needCheckBox) {
                    try {
                        mActivity.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        LogUtil.d(TAG, "onBindViewHolder");
        holder.mItem =verifyItems.get(position);
        TextView titleTextView = (TextView) holder.itemView.findViewById(R.id.verify_item_name);
        titleTextView.setText(mActivity.getString(holder.mItem.itemShowName));
        MyCheckBox checkBox = (MyCheckBox)holder.itemView.findViewById(R.id.verify_checkbox);
        LogUtil.d(TAG, "item: " + holder.mItem.itemString + "  needCheckBox: " + holder.mItem.needCheckBox
        + "  isChecked: "+holder.mItem.isChecked);
        if(holder.mItem.needCheckBox) {
            checkBox.setVisibility(View.VISIBLE);
            // The listener is detached before setChecked. Otherwise restoring the stored state on
            // a recycled holder would fire the toggle action as if the user had tapped it.
            checkBox.setOnCheckedChangeListener(null);
            // The key is copied into the checkbox so that the shared listener can find the item
            // without knowing the position.
            checkBox.checkBoxString = holder.mItem.itemString;
            if(holder.mItem.isChecked)
                checkBox.setChecked(true);
            else
                checkBox.setChecked(false);
            checkBox.setOnCheckedChangeListener(listener);
        } else {
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setVisibility(View.GONE);
        }

        TextView sumTextView = (TextView) holder.itemView.findViewById(R.id.verify_item_summary);
        // INVISIBLE rather than GONE keeps the summary's space in the layout. Rows without a
        // summary therefore keep the same height as rows with one.
        if (holder.mItem.summaryString != null) {
            sumTextView.setVisibility(View.VISIBLE);
            sumTextView.setText(holder.mItem.getSummaryString());
        } else {
            sumTextView.setText("");
            sumTextView.setVisibility(View.INVISIBLE);
        }

        // Disabled rows lose click handling and turn grey. Otherwise the background captured when
        // the holder was created is restored, because the holder may have been grey for an earlier
        // item.
        if (holder.mItem.viewUnClickable) {
            holder.itemView.setClickable(false);
            holder.itemView.setBackgroundColor(Color.GRAY);
        } else {
            holder.itemView.setClickable(true);
            holder.itemView.setBackground(holder.defaultBackground);
        }
    }

    @Override
    public int getItemCount() {
        return verifyItems.size();
    }

    /**
     * Performs the same first-match search as queryItems, but keyed by the checkbox's stored
     * string. It logs the miss and returns null when no item matches.
     */
    public VerifyItem getCurrItemFromCheckBox(MyCheckBox checkBox) {
        for(int i = 0; i< verifyItems.size(); i++) {
            if(checkBox.checkBoxString.equals(verifyItems.get(i).itemString)) {
                return verifyItems.get(i);
            }
        }
        LogUtil.d(TAG,"null exception");
        return null;
    }

    /**
     * Used by the handler to find the HBM and headphone rows by key. It returns null when a row is
     * not in the list, for example after it was removed.
     */
    public VerifyItem getItemFromtestString(String item) {
        for(int i = 0; i< verifyItems.size(); i++) {
            if(item.equals(verifyItems.get(i).itemString)) {
                return verifyItems.get(i);
            }
        }
        return null;
    }

    /**
     * With a secure keyguard the lock must be cleared first, so ClearLockActivity is opened with
     * intent_type 2. Otherwise the update starts directly through SystemUpdate.
     */
    private void startSystemUpdate() {
        if (SystemUtil.isKeyguardSecure(mActivity)){
            Intent intent = new Intent(mActivity, ClearLockActivity.class);
            intent.putExtra("intent_type", 2);
            mActivity.startActivity(intent);
        } else {
            SystemUpdate sw = new SystemUpdate(mActivity);
            sw.update();
        }
    }

    /**
     * On OK, this scans only the top level of external storage for the first regular file whose
     * path contains "dp-info.zip". It hands that file to RecoverySystem.installPackage, which
     * reboots into recovery to install it. For example, with a.txt and x-dp-info.zip present, the
     * second file is chosen. The loop stops at the first match even if the install throws.
     * listFiles returning null, no match and a failed install all end with the not-exist toast.
     */
    private void writeFullDump() {
        AlertDialog.Builder fullDumpAlert;
        fullDumpAlert = new AlertDialog.Builder(mActivity);

        fullDumpAlert.setTitle(R.string.full_dump);
        fullDumpAlert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean ret = false;
                if (which == DialogInterface.BUTTON_POSITIVE) {

                    File exitDir = Environment.getExternalStorageDirectory();
                    File[] files = exitDir.listFiles();
                    if (files != null) {
                        loop:
                        for (File file : files) {
                            if (file.isFile()) {
                                if (file.toString().contains("dp-info.zip")){
                                    LogUtil.d(TAG, "dp-file: "+file.toString());
                                    try {
                                        RecoverySystem.installPackage(mActivity, file);
                                        ret = true;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break loop;
                                }
                            }
                        }
                    }
                    if(ret) {
                        Toast.makeText(mActivity, R.string.write_success, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(mActivity, R.string.full_dump_not_exist, Toast.LENGTH_LONG).show();
                    }

                }
            }
        });
        fullDumpAlert.setNegativeButton(android.R.string.cancel, null);
        fullDumpAlert.create();
        fullDumpAlert.show();
    }

    /**
     * Sets the unclickable flag on each of the four single-camera items that is present in the
     * list and skips any that are missing. It only changes the model, and the rows change at their
     * next bind.
     */
    public static void disableCameraTest(ArrayList<VerifyItem> items, boolean disable) {
        VerifyItem cameraItem = queryItems(items,"quality_flashlight_test_key");
        if(cameraItem != null) cameraItem.viewUnClickable = disable;

        cameraItem = queryItems(items,"quality_main_cameralife_test_key");
        if(cameraItem != null) cameraItem.viewUnClickable = disable;

        cameraItem = queryItems(items,"quality_sub_cameralife_test_key");
        if(cameraItem != null) cameraItem.viewUnClickable = disable;

        cameraItem = queryItems(items,"quality_focus_test_key");
        if(cameraItem != null) cameraItem.viewUnClickable = disable;

    }

    /**
     * Builds a wait dialog holding a spinner. It cannot be cancelled by the user, and its window
     * keeps the screen on while a thread runs. Only the handler's closeDialog call removes it.
     */
    private void showDialog() {
        builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.please_wait);
        ProgressBar progressBar = new ProgressBar(mActivity);
        builder.setView(progressBar);
        builder.setCancelable(false);
        mAlertDialog = builder.create();
        mAlertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mAlertDialog.show();
    }

    private void closeDialog() {
        if(mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
    }


    /**
     * Switches the cts adb state relative to the property's current value. "no", which is also the
     * default when the property is unset, sends "cts_flag 1", and any other value sends "cts_flag
     * 0". The raw reply is posted as what==0 with a 500 ms delay, and the handler then decides
     * whether to restore the flag.
     */
    private Runnable mRunnnable = new Runnable() {
        @Override
        public void run() {
            String cmd = null;
            String cstState = SystemProperties.get("persist.vivo.cts.adb.enable", "no");
            if(cstState.equals("no"))
                cmd = "cts_flag 1";
            else
                cmd = "cts_flag 0";

            String rsp = AppFeature.sendMessage(cmd);
            Message msg = new Message();
            msg.what = 0;
            msg.obj = rsp;
            mHandler.removeCallbacks(mRunnnable);
            mHandler.sendMessageDelayed(msg, 500);
        }
    };

    /**
     * 启动清除数据服务
     */
    private void startMasterClear() {
        // Nothing is cleared here. The service is started with the command string in the msg
        // extra.
        Intent serviceIntent = new Intent(mActivity,
                SystemRestoreService.class);
        serviceIntent.putExtra("msg", "system_restore 2");
        mActivity.startService(serviceIntent);
    }

    /**
     * Each call starts a separate thread. A pending result from an earlier call is dropped by
     * removeMessages before the new result is posted.
     */
    public  void startHeadphoneliquidDetect(int cmd) {
        Thread HeadphoneliquidDetectThread = new HeadphoneliquidDetect(cmd);
        HeadphoneliquidDetectThread.start();
    }

    void startOledHBMRunnnableThread(int cmd) {
        Thread OledHBMRunnnableTest = new OledHBMRunnnable(cmd);
        OledHBMRunnnableTest.start();
    }


    /**
     * Sends the enable command for cmd 0 or 1 and mirrors the value into PROPERTY_HPLD. Any other
     * cmd sends nothing. It then reads the property back and passes it as arg1 of a what==3
     * message. For example, cmd 1 stores "1", arg1 becomes 1, and the handler checks the row.
     */
    private class HeadphoneliquidDetect extends Thread {
        static final String PROPERTY_HPLD = "persist.sys.hpld.flag";
        int cmd = 0;
        HeadphoneliquidDetect(int a) {
            cmd = a;
        }

        public void run() {
            try {
                if(cmd == 0){
                    AppFeature.sendMessage("headset_liquid_enable 0");
                    SystemUtil.setSystemProperty(PROPERTY_HPLD, "0");
                }
                else if(cmd == 1) {
                    AppFeature.sendMessage("headset_liquid_enable 1");
                    SystemUtil.setSystemProperty(PROPERTY_HPLD, "1");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            Message msg = new Message();
            msg.what = 3;
            // The property is read back rather than taken from cmd, so a failed set shows its real
            // value. The property defaults to "0" when unset.
            msg.arg1 = Integer.valueOf(SystemUtil.getSystemProperty(PROPERTY_HPLD, "0"));
            // Clears any earlier result that is still queued, so two quick toggles deliver only
            // the latest value.
            mHandler.removeMessages(MSG_HEADPHOONE_LIQUID_DETEC);
            mHandler.sendMessageDelayed(msg, 500);
        }
    }

    /**
     * For cmd 1, brightness is switched to manual and set to full before the HBM node is written,
     * with one second left between the two steps. cmd 0 writes the node without touching
     * brightness. In both cases the node's permissions are widened, the value is written, and the
     * value is read back. The result is posted as what==1.
     */
    private class OledHBMRunnnable extends Thread {
        int cmd = 0;

        OledHBMRunnnable(int a) {
            cmd = a;
        }

        public void run() {
            // This stays "0" if an exception stops the thread before the read-back, so the handler
            // then draws the row unchecked.
            String rsp = "0";
            try {
                if(cmd == 0) {
                    AppFeature.sendMessage("executeCmd chmod 777 " + HBM_PATH);
                    AppFeature.sendMessage("write_policy_file:" + "0" + ":" + HBM_PATH);
                }
                else if(cmd == 1){
                    Settings.System.putInt(mActivity.getContentResolver(),Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                    Settings.System.putFloat(mActivity.getContentResolver(), "screen_brightness_float", 1.0f);
                    sleep(1000);
                    AppFeature.sendMessage("executeCmd chmod 777 " + HBM_PATH);
                    AppFeature.sendMessage("write_policy_file:" + "1" + ":" + HBM_PATH);
                }
                rsp = AppFeature.sendMessage("read_policy_file" + " " + HBM_PATH);
            } catch (Exception e) {
                e.printStackTrace();
            }

            Message msg = new Message();
            msg.what = 1;
            msg.obj = rsp;
            // Drops any HBM result that is still queued before the new one is posted 500 ms later.
            mHandler.removeMessages(1);
            mHandler.sendMessageDelayed(msg, 500);
        }
    }

    private static final String KEY_USB_CONFIG = "sys.usb.config";
    private static final String HEADPHONE_LIQUID_DETECT_DEV = "/sys/bus/spmi/drivers/wcd-spmi-core/hp_ld_dev";
    /**
     * The same value as the literal 3 that HeadphoneliquidDetect sets as msg.what, so the
     * handler's branch and removeMessages both match that message.
     */
    private static final int MSG_HEADPHOONE_LIQUID_DETEC = 3;

    /**
     * Public, and read by OledHBMRunnnable for the chmod, write and read-back commands.
     */
    public static final String HBM_PATH = "/sys/lcm/oled_hbm";
    private final String MTK_BATTERY_HIGH_TEMP_PROTECT = "/sys/devices/platform/battery/CHR_WorkMode";
    private final String MTK_BATTERY_HIGH_TEMP_PROTECT_new = "/sys/devices/platform/battery/charge_protection";
    private final String QCOM_BATTERY_HIGH_TEMP_PROTECT = "/sys/class/power_supply/battery/fixed_temp";


    /**
     * Checks first that the target package is installed, and shows a separate toast when it is
     * not. If it is installed, it starts the entry activity by action, and a launch exception
     * shows the failure toast instead of being thrown.
     */
    private void launchFingerprintEngineer(){
        if (SystemUtil.isAppInstalled(mActivity, "com.vivo.fingerprintengineer")) {
            try {
                Intent intent = new Intent("com.vivo.fingerprintengineer.ENTRY");
                mActivity.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(mActivity, R.string.start_fp_engineer_test_fail_tips,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(mActivity, R.string.fp_engineer_test_apk_not_exist_tips,
                    Toast.LENGTH_LONG).show();
        }
    }
}
