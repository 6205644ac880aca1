/*
 * Lets an operator pick an RF band from a list and start or stop sending on it through the
 * PaTestManager singleton. The band list is loaded by a BaseBandInfo from PaFactory into gData,
 * which a single-choice ArrayAdapter shows. The button starts or stops sending depending on
 * whether RfBandStateService is running, and it also starts or stops that service. A main-looper
 * Handler polls each second until the band opens or 20 polls pass, and retries a failed stop.
 * While the button is disabled, Back and Home key-ups are swallowed.
 */
package com.cymerio.engineermode.verifytest.interference;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.FileUtil;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.SystemUtil;

import java.util.ArrayList;
import java.util.List;

public class RfBandSetActivity extends Activity implements Handler.Callback {

    private static final String TAG = "RfBandSetActivity";

    /**
     * Message codes handled by handleMessage: this one retries a failed stop.
     */
    private static final int WHAT_STOP_TEST = 2;

    /**
     * Posted once a second while waiting for the started band to report open.
     */
    private static final int WHAT_START_WAITING = 3;

    /**
     * Decremented on each failed stop and never reset. From 5, the fifth failure brings it to 0,
     * so at most five stop attempts are made per activity instance before the button stays
     * disabled.
     */
    public int exitFtmRetryTimes = 5;

    /* Number of one-second checks before starting the band times out */
    private static final int TIME_OUT_START = 20;

    public TextView mEmptyView;

    public ListView mListView;

    /**
     * The adapter holds this same list object, so resultCallBack clears and refills it in place
     * for notifyDataSetChanged to show the new bands.
     */
    List<String> gData = new ArrayList<String>();

    public Button startBtn;

    public ArrayAdapter<String> adapter;
    
    private CheckBox mSwitchDpdtCheckBox;

    Context mContext = null;

    PaTestManager mPaTestManager = null;

    protected Handler mHandler;

    // The time counter of start band time out
    private int time_counter = 0;
    
    /**
     * Last value read from vendor.mtk.md1.status. It is null until the first read.
     */
    private String mMtkModemState = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rf_band_set);
        mContext = getApplicationContext();

        mPaTestManager = PaTestManager.getInstance(mContext);

        // Bound to the main looper, so handleMessage can update views directly.
        mHandler = new Handler(this.getMainLooper(), this);

        // initViews must run before loadBandInfo, because the callback uses adapter and
        // mEmptyView.
        initTestFlags();

        initViews();

        loadBandInfo();

    }

    private View.OnClickListener mStartTestListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Disabled at once. It is re-enabled only when the band opens, when the start times
            // out, or when a stop succeeds.
            startBtn.setEnabled(false);
            // The choice depends on whether RfBandStateService is running, not on PaTestManager
            // state.
            if (isBandSendOn()) {
                stopBandSend();
                notifyServiceChanged(false);
            } else {
                // With nothing selected, ListView returns INVALID_POSITION (-1), and that value is
                // passed on unchanged.
                int posistion = mListView.getCheckedItemPosition();
                LogUtil.d(TAG, "onClick, getCheckedItemPosition = " + posistion);
                startBandSend(posistion);
                notifyServiceChanged(true);
            }
        }
    };
    
    /**
     * Saves the index, selects antenna 1 when the DPDT box is checked and 0 otherwise, starts the
     * band, and schedules the first open check one second later.
     */
    private void startBandSend(int position) {
        mPaTestManager.saveCurrentBandIndex(position);
        if (mSwitchDpdtCheckBox.isChecked()) {
            mPaTestManager.setAntenna(1);
        } else {
            mPaTestManager.setAntenna(0);
        }
        
        mPaTestManager.startTestCurBand();
        time_counter = 0;
        mHandler.sendEmptyMessageDelayed(WHAT_START_WAITING, 1000);
    }

    private void stopBandSend() {
        // True re-enables the button and deletes the current-test preference. False posts
        // WHAT_STOP_TEST to try again after one second, until exitFtmRetryTimes reaches 0.
        mPaTestManager.stopBandAndExitFtm(new PaTestManager.OnFtmExitCallBack() {
            @Override
            public void onResult(boolean result) {
                if (result) {
                    startBtn.setEnabled(true);
                    startBtn.setText(R.string.start_test);
                    AutoTestItemParameters.deleteCurrentPreference(mContext);
                } else {
                    LogUtil.d(TAG,
                            "stopBandSend failed, retried : " + exitFtmRetryTimes);
                    exitFtmRetryTimes--;
                    if (exitFtmRetryTimes == 0) {
                        LogUtil.d(TAG, "stopBandSend failed, retried 5 times!");
                        return;
                    }
                    mHandler.sendEmptyMessageDelayed(WHAT_STOP_TEST, 1000);
                }
            }
        });
    }
        
    /**
     * View updates are posted with runOnUiThread, while gData is changed on the calling thread. A
     * null or empty list shows rf_band_not_found and leaves gData empty. In every case gData is
     * then handed to PaTestManager.addBandAll.
     */
    private BaseBandInfo.ResultCallBack resultCallBack = new BaseBandInfo.ResultCallBack() {
        @Override
        public void onResult(List<String> list) {
            gData.clear();
            if (list == null || list.size() == 0) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        mEmptyView.setText(R.string.rf_band_not_found);
                    }
                });
            } else {
                gData.addAll(list);
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
            mPaTestManager.addBandAll(gData);
        }
    };

    /**
     * Uses an explicit component intent. Closing stops the service only if it is running. Opening
     * is called after startBandSend has saved the index, and passes getCurrentBand as the "band"
     * extra.
     */
    private void notifyServiceChanged(boolean aOpen) {
        Intent intent = new Intent();
        intent.setClassName("com.cymerio.engineermode",
                "com.cymerio.engineermode.verifytest.interference.RfBandStateService");

        if (!aOpen && isBandSendOn())// case: close band
            stopService(intent);

        if (aOpen) // case: open band
        {
            intent.putExtra("band", mPaTestManager.getCurrentBand());
            startService(intent);
        }
    }

    /**
     * A running RfBandStateService is the flag that a band is sending. It survives this activity,
     * which is why onResume checks it.
     */
    private boolean isBandSendOn() {
        return SystemUtil.isServiceWork(
                "com.cymerio.engineermode.verifytest.interference.RfBandStateService", mContext);
    }

    /**
     * Splits on commas, so "B1,B3" gives two entries. It assigns a new list to gData instead of
     * refilling the existing one.
     */
    public List<String> getData(String bandinfo) {
        gData = new ArrayList<String>();
        String[] bands = bandinfo.split(",");
        for (String band : bands) {
            gData.add(band);
        }
        return gData;
    }

    /**
     * Returns false unless the solution is "MTK". Otherwise it returns true whenever the property
     * differs from the last value read, including the first non-null read when the stored state is
     * still null. Example: "ready" then "ready" gives true then false.
     */
    private boolean mtkModemRebooting() {
        if (!"MTK".equals(AppFeature.getSolution())) {
            return false;
        }
        String current = SystemProperties.get("vendor.mtk.md1.status");
        if (current != null && !current.equals(mMtkModemState)) {
            mMtkModemState = current;
            return true;
        }
        mMtkModemState = current;
        return false;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returns true, so every message counts as handled. While the band is not open, each poll
        // increments time_counter, and a modem status change resets it to 0. After 20 polls with
        // no change, the button is re-enabled with its start text unchanged.
        switch (msg.what) {
        case WHAT_STOP_TEST:
            stopBandSend();
            break;
        case WHAT_START_WAITING:
            if (mPaTestManager.isBandOpened()) {
                startBtn.setText(R.string.stop_test);
                startBtn.setEnabled(true);
            } else {
                time_counter ++;
                if (mtkModemRebooting()) {
                    LogUtil.d(TAG, "Modem rebooting, waiting...");
                    Toast.makeText(mContext, "Modem rebooting, waiting...", Toast.LENGTH_SHORT).show();
                    time_counter = 0;
                }
                if (time_counter < TIME_OUT_START) {
                    mHandler.sendEmptyMessageDelayed(WHAT_START_WAITING, 1000);
                } else {
                    LogUtil.d(TAG, "start band time out " + time_counter);
                    Toast.makeText(mContext, R.string.band_start_timeout, Toast.LENGTH_SHORT).show();
                    startBtn.setEnabled(true);
                }
            }
            break;
        }
        return true;
    }

    /**
     * Rebuilds the button text from the service state on every resume, so returning while a band
     * is sending shows Stop.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (isBandSendOn()) {
            restoreBandStateOfRunning();
        } else {
            startBtn.setText(R.string.start_test);
        }
    }

    /**
     * If the current test is running, restore its state in the UI.
     */
    private void restoreBandStateOfRunning() {
        startBtn.setText(R.string.stop_test);
        // Reads current_band_index from prefs_intf_current to re-check the running band's row.
        int index = FileUtil.getPrefsInt(mContext, "prefs_intf_current", "current_band_index");
        mListView.setItemChecked(index, true);
        // Checks the DPDT box when persist.sys.rfdpdt is "down"; otherwise the box is left as it
        // is.
        String dpdt = SystemUtil.getSystemProperty("persist.sys.rfdpdt", "");
        if (dpdt.equals("down")) {
            mSwitchDpdtCheckBox.setChecked(true);
        }
    }

    /**
     * Empties the local list and the manager's band list. It does not stop a band that is sending.
     */
    @Override
    protected void onDestroy() {
        LogUtil.d(TAG, "onDestroy");
        gData.clear();
        mPaTestManager.clearBandList();
        super.onDestroy();
    }

    /**
     * While the button is disabled during a start or stop, Home and Back key-ups are consumed so
     * these keys cannot leave the screen.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        LogUtil.d(TAG, " onKeyUp keyCode=" + keyCode);
        if ((keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_BACK)
                && !startBtn.isEnabled()) {
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    private void initTestFlags() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (AppFeature.getPlatform()
                .equals("QCOM8976") && Integer.valueOf(Build.VERSION.SDK) < 23) {
            getWindow().addPrivateFlags(AppFeature.FLAG_HOMEKEY_DISPATCHED_QCOM8976);
        } else {
            getWindow().addPrivateFlags(AppFeature.FLAG_HOMEKEY_DISPATCHED);
        }
    }

    /**
     * The empty view shows the loading text until resultCallBack runs. Single-choice mode is what
     * lets the start button read getCheckedItemPosition.
     */
    private void initViews() {
        mSwitchDpdtCheckBox = (CheckBox) findViewById(R.id.bandset_switch_dpdt);
        mEmptyView = (TextView) findViewById(R.id.bandset_empty);
        mListView = (ListView) findViewById(R.id.bandset_bandList);
        startBtn = (Button) findViewById(R.id.bandSet_start);
        startBtn.setOnClickListener(mStartTestListener);
        mEmptyView.setText(R.string.rf_band_loading);
        adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_single_choice, gData);
        mListView.setEmptyView(mEmptyView);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setAdapter(adapter);
    }

    /**
     * PaFactory picks the BaseBandInfo implementation, and the band list comes back through
     * resultCallBack.
     */
    private void loadBandInfo() {
        BaseBandInfo bandInfo = PaFactory.createBandInfo(mContext);
        bandInfo.getBandInfo(resultCallBack);
    }
}
