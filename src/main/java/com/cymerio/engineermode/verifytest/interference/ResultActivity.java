/*
 * Shows the outcome of an interference auto-test run that was saved in the "prefs_intf_result"
 * preferences. onCreate loads every entry, and initList turns each "result_" entry into TestResult
 * rows through AutoTestItemParameters.getTestResults. ResultAdapter then draws mList, with green
 * rows for groups that passed and red rows for items that failed. The screen keeps itself in
 * front: it shows over the keyguard, holds a partial wake lock, swallows Back, Menu and Home, and
 * onDestroy relaunches it. The relaunch is skipped only after a confirmed exit or reboot dialog
 * sets canFinish and resetStatus clears the queued test state.
 */
package com.cymerio.engineermode.verifytest.interference;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.FileUtil;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.ScreenManagerUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class ResultActivity extends Activity {

    private static final String TAG = "interference.ResultActivity";

    private LayoutInflater mInflater;

    private Context mAppContext;

    /**
     * Snapshot of every entry in prefs_intf_result, read once in onCreate. A null or empty map
     * makes initList report FAIL.
     */
    private Map<String, Object> mResults = null;
    private LinearLayout mLayoutResult;

    private TextView mTVResult;
    private TextView mTVTestTime;
    private TextView mTVIdleTime;
    private TextView mTVBsn;
    private TextView mChargeState;
    private TextView mBatteryLevel;

    private ListView mListView;
    private ResultAdapter mResultAdapter;

    private Button mBtnExit;
    private Button mBtnReboot;

    /**
     * Rows shown by ResultAdapter: every failed TestResult from each group, plus one passing
     * summary row per group with no failures. initList clears and rebuilds it.
     */
    private ArrayList<TestResult> mList = new ArrayList<TestResult>();

    /**
     * These ids only select which confirmation dialog showDialogCustom builds. They are not handed
     * to the framework dialog API.
     */
    private static final int EXIT_DIALOG_ID = 10000;
    private static final int REBOOT_DIALOG_ID = 10001;

    /**
     * Partial wake lock held from onCreate until onDestroy, so the CPU keeps running while the
     * result is up.
     */
    private PowerManager.WakeLock mWakeLock = null;

    /**
     * Set only by a dialog's positive button. onDestroy reads it to decide whether to start the
     * screen again.
     */
    private boolean canFinish = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d(TAG, "onCreate");

        setContentView(R.layout.activity_result);

        mLayoutResult = (LinearLayout) findViewById(R.id.layout_result);

        // Lets the result appear over the lock screen and dismisses the keyguard, so it is visible
        // without unlocking.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        // Picks between two AppFeature private window flags. The QCOM8976 variant is used only
        // when the platform string matches and Build.VERSION.SDK parses to a number below 23.
        if (AppFeature.getPlatform()
                .equals("QCOM8976") && Integer.valueOf(Build.VERSION.SDK) < 23) {
            getWindow().addPrivateFlags(AppFeature.FLAG_HOMEKEY_DISPATCHED_QCOM8976);
        } else {
            getWindow().addPrivateFlags(AppFeature.FLAG_HOMEKEY_DISPATCHED);
        }

        ScreenManagerUtil.wakeup(this);

        mAppContext = getApplicationContext();
        mInflater = LayoutInflater.from(this);

        // Must run before initList on the following lines, which reads mResults to build the rows
        // and the verdict.
        mResults = FileUtil.loadAllFromPrefs(getApplicationContext(), "prefs_intf_result");

        mTVResult = (TextView) findViewById(R.id.tv_result);
        mTVTestTime = (TextView) findViewById(R.id.tv_testTime);
        mTVIdleTime = (TextView) findViewById(R.id.tv_idleTime);
        mTVBsn = (TextView) findViewById(R.id.tv_bsn);
        mChargeState = (TextView) findViewById(R.id.tv_chargestate);
        mBatteryLevel = (TextView) findViewById(R.id.tv_batterylevel);

        // Runs after the text views are found because displayTestResult writes to mTVResult, and
        // before the adapter is set so the first layout already sees the rows.
        initList();
        mListView = (ListView) findViewById(R.id.list_result);
        mResultAdapter = new ResultAdapter();
        mListView.setAdapter(mResultAdapter);

        mBtnExit = (Button) findViewById(R.id.btn_exit);
        mBtnExit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDialogCustom(EXIT_DIALOG_ID);
            }
        });
        mBtnReboot = (Button) findViewById(R.id.btn_reboot);
        mBtnReboot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogCustom(REBOOT_DIALOG_ID);
            }
        });
        // Acquired with the application context. releaseWakeLock in onDestroy is its only release.
        acquireWakeLock(mAppContext);
    }

    /**
     * Fills the list with the failed items of each result group, or a single
     * passing entry for a group without failures, and shows the overall result.
     */
    private void initList() {

        // Starts true and turns false on any failing group or a null or empty map. Keys without
        // the "result_" prefix are skipped, so a non-empty map with no such keys still yields
        // PASS.
        boolean mSuccessed = true;
        mList.clear();
        if (mResults != null) {
            Set<String> sets = mResults.keySet();
            if (sets.size() > 0) {
                for (String key : sets) {
                    LogUtil.d(TAG, "initList key = " + key);
                    if (key != null && key.startsWith("result_")) {
                        // String.valueOf turns a null value into the text "null" before it is
                        // parsed.
                        String value = String.valueOf(mResults.get(key));
                        LogUtil.d(TAG, "initList value = " + value);
                        ArrayList<TestResult> result = AutoTestItemParameters
                                .getTestResults(value);
                        LogUtil.d(TAG, "initList result size = " + result.size());
                        // checkResult appends the failing items to mList itself; only a fully
                        // passing group gets one summary row here. Example: a group of 3 items
                        // with 1 failure adds one red row, no green row, and makes the verdict
                        // FAIL.
                        boolean check = checkResult(key, result);
                        if (check) {
                            mList.add(new TestResult(getDisplayNameFromKey(key)));
                            continue;
                        }
                        mSuccessed = false;
                    }
                }
            } else {
                mSuccessed = false;
            }
        } else {
            mSuccessed = false;
        }

        displayTestResult(mSuccessed);
        LogUtil.d(TAG, " mSuccessed: " + mSuccessed);
    }

    /**
     * Returns true when no item fails, which includes an empty list, so an empty group still gets
     * a passing row. As a side effect, each failing item is renamed to the group's display name
     * and appended to mList.
     */
    private boolean checkResult(String key, ArrayList<TestResult> results) {

        boolean mChecked = true;
        for (int i = 0; i < results.size(); i++) {
            TestResult result = results.get(i);
            if (!result.testSuccess()) {
                mChecked = false;
                result.setItemName(getDisplayNameFromKey(key));
                mList.add(result);
            }
        }
        return mChecked;
    }

    /**
     * Maps the four known group keys to localized titles. Any other key is shown unchanged,
     * including its "result_" prefix.
     */
    private String getDisplayNameFromKey(String key) {

        String result = "";

        if ("result_camera".equals(key)) {
            result = getString(R.string.camera_tests);
        } else if ("result_sensor".equals(key)) {
            result = getString(R.string.sensor_tests);
        } else if ("result_bad_screen".equals(key)) {
            result = getString(R.string.tp_tests);
        } else if ("result_reboot".equals(key)) {
            result = getString(R.string.intf_reboot);
        } else {
            result = key;
        }
        return result;
    }

    /**
     * On failure, checks the low_power_reboot_runing flag in prefs_intf_current. When it is set,
     * the tip is appended to FAIL and the flag is cleared, so a later display shows plain FAIL.
     */
    private void displayTestResult(boolean result) {
        if (result) {
            mTVResult.setText(getString(R.string.pass));
            mTVResult.setTextColor(Color.GREEN);
        } else {
            boolean lowPowerReboot = FileUtil.getPrefsBool(getApplicationContext(),
                    "prefs_intf_current", "low_power_reboot_runing");
            if (lowPowerReboot) {
                LogUtil.d(TAG, " displayTestResult: reboot low power");
                mTVResult.setText(getString(R.string.fail) + "\n"
                        + getString(R.string.intf_low_power_reboot_tips));
                FileUtil.setPrefsBool(getApplicationContext(), "prefs_intf_current",
                        "low_power_reboot_runing", false);
            } else {
                mTVResult.setText(getString(R.string.fail));
            }
            mTVResult.setTextColor(Color.RED);
        }
    }

    /** Method for showing Dialog */
    private void showDialogCustom(int id) {
        // Both positive handlers set canFinish before acting, so the onDestroy that follows does
        // not relaunch. The negative handlers do nothing and leave the screen up.
        switch (id) {
        case EXIT_DIALOG_ID:
            TwoButtonDialogUtils.showDialogCustom(this, R.string.dialog_exit, 0,
                    new TwoButtonDialogUtils.OnDialogClicked() {
                        @Override
                        public void onPositiveClicked() {
                            canFinish = true;
                            exit();
                        }

                        @Override
                        public void onNegativeClicked() {
                        }
            });
            break;
        case REBOOT_DIALOG_ID:
            TwoButtonDialogUtils.showDialogCustom(this, R.string.dialog_reboot, 0,
                    new TwoButtonDialogUtils.OnDialogClicked() {
                        @Override
                        public void onPositiveClicked() {
                            canFinish = true;
                            reboot();
                        }

                        @Override
                        public void onNegativeClicked() {
                        }
            });
            break;
        }
    }

    /**
     * resetStatus runs before finish, so the queue and current-test preference are cleared before
     * onDestroy.
     */
    private void exit() {
        LogUtil.d(TAG, " exit");
        resetStatus();
        finish();
    }

    /**
     * Clears state first, then asks PowerManager to reboot with a reason string. If the service is
     * null, nothing else happens and the screen stays.
     */
    private void reboot() {
        LogUtil.d(TAG, " reboot");
        resetStatus();
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            pm.reboot("intf_result_reboot");
        }
    }

    /**
     * Empties the auto-test item queue and deletes the current-test preference. Both exit paths
     * call it.
     */
    protected void resetStatus() {
        AutoTestHelper.resetItemsQueue();
        AutoTestItemParameters.deleteCurrentPreference(getApplicationContext());
    }

    // List Adapter

    private class ResultAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            if (mList != null) {
                return mList.size();
            } else {
                return 0;
            }
        }

        @Override
        public Object getItem(int position) {

            // Positions at or past the end return null instead of reading the list.
            if (mList != null && position < mList.size()) {
                return mList.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {

            // Row ids are simply list positions.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Hold hold;
            if (convertView == null) {
                hold = new Hold();
                // Inflated with no parent, so the row's own layout params from the resource are
                // not applied against the ListView.
                convertView = mInflater.inflate(R.layout.result_item, null);
                hold.tvKey = (TextView) convertView.findViewById(R.id.text_title);
                hold.tvBand = (TextView) convertView.findViewById(R.id.text_band);
                hold.tvResult = (TextView) convertView.findViewById(R.id.text_result);
                convertView.setTag(hold);
            } else {
                // A recycled view that still has a parent is detached from it before being reused.
                ViewGroup v = (ViewGroup) convertView.getParent();
                if (v != null) {
                    v.removeView(convertView);
                }
                hold = (Hold) convertView.getTag();
            }
            TestResult result = (TestResult) mList.get(position);
            hold.tvKey.setText(result.getItemName());
            // Background, band visibility and text are set on every call, because a recycled row
            // keeps the colours and visibility of whatever it last showed. Passing rows show the
            // literal PASS on green; failing rows show band and reason on red.
            if (result.testSuccess()) {
                hold.tvBand.setVisibility(View.GONE);
                hold.tvResult.setText("PASS");
                convertView.setBackgroundColor(getResources().getColor(R.color.color_green));
            } else {
                hold.tvBand.setVisibility(View.VISIBLE);
                hold.tvBand.setText(result.getBand());
                hold.tvResult.setText(result.getReason());
                convertView.setBackgroundColor(getResources().getColor(R.color.color_red));
            }
            return convertView;
        }
    }

    /**
     * Caches the three row TextViews in the row's tag, so findViewById runs only when a row is
     * first inflated.
     */
    private class Hold {
        TextView tvKey;
        TextView tvBand;
        TextView tvResult;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LogUtil.d(TAG, "onKeyDown====");
        // Switches on event.getKeyCode rather than the keyCode argument. Back opens the exit
        // dialog, Menu and Home are consumed, and all other keys get the default handling.
        switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_BACK:
            showDialogCustom(EXIT_DIALOG_ID);
            return true;
        case KeyEvent.KEYCODE_MENU:
            return true;
        case KeyEvent.KEYCODE_HOME:
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Releases the wake lock. Then, unless a dialog confirmed exit or reboot, it starts a fresh
     * ResultActivity in a new task from a background thread, so the screen returns whenever it is
     * destroyed any other way.
     */
    @Override
    protected void onDestroy() {
        LogUtil.d(TAG, "onDestroy");
        super.onDestroy();
        releaseWakeLock();
        if (!canFinish) {
            new Thread() {
                @Override
                public void run() {
                    LogUtil.d(TAG, "Don't exit. restart");
                    Intent mIntent = new Intent("android.intent.action.MAIN");
                    mIntent.setClass(ResultActivity.this, ResultActivity.class);
                    mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ResultActivity.this.startActivity(mIntent);
                }
            }.start();
        }
    }

    /**
     * Creates and acquires the lock only while mWakeLock is null, so repeated calls do not stack
     * acquisitions.
     */
    private void acquireWakeLock(Context context) {
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ResultActivity");
            mWakeLock.acquire();
            LogUtil.d(TAG, "acquire wake lock");
        }
    }

    /**
     * Releases only a lock that is held, then nulls the field so a later acquire builds a new one.
     */
    private void releaseWakeLock() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
            mWakeLock = null;
            LogUtil.d(TAG, "release wake lock");
        }
    }

}
