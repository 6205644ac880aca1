/*
 * Shows a floating status panel for the interference test and refreshes it every two seconds while
 * it is attached and its window is visible. A Timer thread gathers four values: the antenna
 * position from a system property, the band and module from properties files, and the elapsed time
 * from stored start timestamps. It packs them into a TestInfo and posts it to a Handler, which
 * writes the four TextViews. The visibility flag is written by window callbacks and read by the
 * timer thread. Attaching starts the timer and detaching cancels it.
 */
package com.cymerio.engineermode.verifytest.interference;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.FileUtil;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.PropertiesUtil;
import com.cymerio.engineermode.utils.SystemUtil;
import com.cymerio.engineermode.utils.TimeUtils;

import java.util.Timer;
import java.util.TimerTask;

public class IntfLinearLayout extends LinearLayout {
    private static final String TAG = "IntfLinearLayout";
    private TextView mDpdtStatus = null;
    private TextView mBandStatus = null;
    private TextView mTestModule = null;
    private TextView mTestedTimeDisplay = null;
    private View mFloatLayout;
    private static final int MSG_UPDATE = 0;
    private Context mContext;
    /**
     * The timer thread reads this flag to skip polling while the window is hidden; it starts
     * false, so nothing is read until a VISIBLE callback arrives.
     */
    private boolean visible = false;

    public IntfLinearLayout(Context context) {
        this(context, null);
    }

    public IntfLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IntfLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public IntfLinearLayout(Context context, AttributeSet attrs, int defStyleAttr,
                            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.mContext = context;
        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // Inflating with this view as root adds the layout's children to this LinearLayout and
        // returns this view, so the lookups below search those children.
        mFloatLayout = inflater.inflate(R.layout.intf_view, this);
        mDpdtStatus = (TextView) mFloatLayout.findViewById(R.id.dpdt_cur_status);
        mBandStatus = (TextView) mFloatLayout.findViewById(R.id.current_band_status);
        mTestModule = (TextView) mFloatLayout.findViewById(R.id.current_module_status);
        mTestedTimeDisplay = (TextView) mFloatLayout.findViewById(R.id.tested_time_display);
    }

    private Timer mTimer = null;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The null check stops a repeated attach from starting a second timer; the first refresh
        // runs at once (delay 0) and then every 2000 ms.
        if (mTimer == null) {
            mTimer = new Timer();
            RefreshTask refreshTask = new RefreshTask();
            mTimer.schedule(refreshTask, 0, 2000);
        }
        LogUtil.d(TAG, " onAttachedToWindow : ");
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mTimer != null) {
            // A cancelled Timer cannot schedule again, so it is cleared here and the next attach
            // builds a fresh one.
            mTimer.cancel();
            mTimer = null;
        }
        LogUtil.d(TAG, " onDetachedFromWindow");
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // INVISIBLE or GONE pauses refreshes without stopping the timer.
        visible = visibility == View.VISIBLE;
        LogUtil.d(TAG, " onWindowVisibilityChanged visibility = " + visibility);
    }

    /**
     * Built with the no-argument constructor, so it runs on the Looper of the thread that
     * constructs the view; the TextViews are touched here, not on the timer thread.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_UPDATE:
                    LogUtil.d(TAG, " MSG_UPDATE");
                    final TestInfo status = (TestInfo) msg.obj;
                    // Any value other than up or down, such as an unset property, leaves the
                    // antenna text as it was.
                    if (status.status.equals("up")) {
                        mDpdtStatus.setText(mContext.getString(R.string.antenna_up));
                    } else if (status.status.equals("down")) {
                        mDpdtStatus.setText(mContext.getString(R.string.antenna_down));
                    }
                    mBandStatus.setText(status.band);
                    mTestModule.setText(status.module);
                    mTestedTimeDisplay.setText(status.testedTime);
                    break;
                default:
                    break;
            }
        }
    };

    private class RefreshTask extends TimerTask {
        @Override
        public void run() {
            LogUtil.d(TAG, " RefreshTask run()");
            // The timer stays scheduled on this early return, so polling resumes on the first
            // 2-second tick after the window becomes visible.
            if (!visible) {
                return;
            }
            TestInfo status = new TestInfo();
            status.status = SystemUtil.getSystemProperty("persist.sys.rfdpdt", "");
            status.band = readCurrenBand();
            status.module = readCurrentModule();
            status.testedTime = getTestedTimeDisplay();
            Message msg = new Message();
            msg.obj = status;
            msg.what = MSG_UPDATE;
            mHandler.sendMessage(msg);
        }

    }

    /**
     * Each tick builds a new holder and hands it from the timer thread to the Handler through
     * Message.obj.
     */
    private class TestInfo {
        public String status;
        public String band;
        public String module;
        public String testedTime;
    }

    /**
     * Test types 1 and 2 use rf_a_testStartTime, or rf_b_testStartTime when that is 0; any other
     * type uses testStartTime. For example, type 2 with rf_a at 0 and rf_b set 90000 ms ago
     * displays 90000 ms. A start time of 0 returns 00:00:00.
     */
    private String getTestedTimeDisplay() {
        int antennaTestType = FileUtil.getPrefsInt(mContext, "prefs_intf_current",
                "sensor_rt_test_type");
        long testStartTime = AutoTestItemParameters.getLongParameter("rf_a_testStartTime", 0);
        if ((antennaTestType == 1) || (antennaTestType == 2)) {
            // Fall back to the second antenna's start time when the first is unset
            if (testStartTime == 0) {
                testStartTime =
                        AutoTestItemParameters.getLongParameter("rf_b_testStartTime", 0);
            }
        } else {
            testStartTime = AutoTestItemParameters.getLongParameter("testStartTime", 0);
        }
        if (testStartTime == 0) {
            return "00:00:00";
        } else {
            // testStartTime now holds the elapsed milliseconds, not the start.
            testStartTime = System.currentTimeMillis() - testStartTime;
            return TimeUtils.getDisplayTime(testStartTime);
        }
    }

    /**
     * Reads bandinfo from the intf_test_band properties under /data/vendor/engineermode, with a
     * single space as the default.
     */
    private String readCurrenBand() {
        PropertiesUtil bandPro =
                PropertiesUtil.getCommonInstance("/data/vendor/engineermode", "intf_test_band");
        String bandinfo = bandPro.readString("bandinfo", " ");
        return bandinfo;
    }

    /**
     * Same store directory as the band, but the intf_test_module properties and the testModule
     * key.
     */
    private String readCurrentModule() {
        PropertiesUtil modulePro =
                PropertiesUtil.getCommonInstance("/data/vendor/engineermode", "intf_test_module");
        String module = modulePro.readString("testModule", " ");
        return module;
    }
}
