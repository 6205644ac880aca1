/*
 * An engineering test screen that steps the default display through each refresh rate it reports,
 * over a full-screen gray-scale pattern, and then puts back the rate it started with. onCreate
 * records the starting rate, builds the rate list and spinner labels, then wires the views. The
 * start button checks a 1–5 second interval, swaps in the pattern layout and starts a background
 * thread that requests each rate in turn and messages MyHandler. A self-reposting runnable, first
 * posted in onResume, refreshes the rate labels on the main thread. The back button and onDestroy
 * stop the thread through isPause and interrupt, and onDestroy also clears queued handler work and
 * requests the starting rate again.
 */
package com.cymerio.engineermode;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.ArraySet;
import android.view.Display;
import android.view.Display.Mode;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cymerio.engineermode.utils.LogUtil;

import java.util.ArrayList;
import java.util.Collections;

public class LcmRefreshRateActivity extends Activity {

    private static final String TAG = "LcmRefreshRateActivity";
    /**
     * Created in onCreate on the main thread, so every message it handles and every runnable
     * posted to it runs there and may touch views.
     */
    private MyHandler mHandler;
    private Button mStartButton;
    private RelativeLayout mRelativeLayoutFront;
    private RelativeLayout mRelativeLayoutBlack;
    private Button mBackBtn;

    /**
     * Sent by updateRunnable every 300 ms, while MSG_UPDATE_BACK_BUTTON is sent by the switch
     * thread after each rate it requests.
     */
    private static final int MSG_UPDATE_UI = 0x00;
    private static final int MSG_UPDATE_BACK_BUTTON = 0x01;
    /**
     * Loop condition of mSwitchRunnable: start sets it false, while the back button and onDestroy
     * set it true.
     */
    private boolean isPause = false;
    /**
     * True only while the pattern layout is shown, and onKeyDown then swallows Back.
     */
    private boolean isGrayScaleScreen = false;
    /**
     * The rate last requested by the switch thread, written on that thread and compared by
     * MyHandler with the final list entry.
     */
    private float mSetRefreshRate;

    /**
     * Null whenever no cycle is running, and start only creates a thread when it is null.
     */
    private Thread mRefreshThread = null;
    /**
     * Seconds each rate is held, and start admits only 1–5, so 3 gives a 3000 ms sleep.
     */
    private int mIntervalTime;
    /**
     * Distinct rates in the order the cycle visits them, and its last entry marks the end of a
     * pass.
     */
    private ArrayList<Float> mSupportedRate = new ArrayList<>();
    /**
     * Rate read before anything changes, so onDestroy can request it again.
     */
    private float mInitialLcmRate;

    private EditText mEditText;
    private TextView mCurrentRateTv;
    private TextView mCurrentRateBlcakTv;

    private Spinner mGrayScaleSpinner;
    /**
     * Left at 0, which is GRAY_SCALE_16, until the spinner reports a selection.
     */
    private int mSelectedGrayScale;
    private String[] mSpinnerStr;
    /**
     * These values equal the spinner positions and the indices of mSpinnerStr.
     */
    private static final int GRAY_SCALE_16 = 0;
    private static final int GRAY_SCALE_8 = 1;
    private static final int GRAY_SCALE_4 = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passing the same bits as value and mask turns on both full screen and keep-screen-on, so
        // the display stays lit while rates cycle.
        getWindow().setFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,  WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addPrivateFlags(AppFeature.FLAG_HOMEKEY_DISPATCHED);
        // Immersive sticky mode hides the status and navigation bars, which come back only for a
        // moment when swiped in.
        getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        setContentView(R.layout.activity_lcm_refresh_rate);
        mInitialLcmRate = RefreshRateRequester.getRefreshRate(this);
        LogUtil.d(TAG, "mInitialLcmRate = " + mInitialLcmRate);
        mHandler = new MyHandler();
        // initData has to come first, because initView builds the spinner adapter from
        // mSpinnerStr, which would otherwise still be null.
        initData();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first update fires after 500 ms, and it then reposts itself until onDestroy removes
        // the handler's callbacks.
        startUpdateCurrentRate();
    }

    private void initView() {
        mEditText = (EditText) this.findViewById(R.id.lcm_refresh_rate_time);

        mStartButton = (Button) this.findViewById(R.id.lcm_refresh_rate_start);
        mCurrentRateTv = (TextView) this.findViewById(R.id.lcm_refresh_rate_value);
        mRelativeLayoutFront = (RelativeLayout) this.findViewById(R.id.lcm_refresh_rate_container);
        mRelativeLayoutBlack = (RelativeLayout) this.findViewById(R.id.lcm_refresh_rate_container_black);
        mCurrentRateBlcakTv = (TextView) this.findViewById(R.id.lcm_refresh_rate_black_value);
        mBackBtn = (Button) this.findViewById(R.id.lcm_refresh_rate_black_back);
        mGrayScaleSpinner = (Spinner) this.findViewById(R.id.lcm_refresh_rate_gray_scale);

        // Shows the rate straight away, before the first MSG_UPDATE_UI arrives.
        mCurrentRateTv.setText(getActualRefreshRate(this) + "HZ");

        mStartButton.setOnClickListener(mStartButtonOnClickListener);
        mBackBtn.setOnClickListener(mBackBtnClickListener);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, mSpinnerStr);
        mGrayScaleSpinner.setAdapter(adapter);
        mGrayScaleSpinner.setOnItemSelectedListener(mGrayScaleSpinnerItemSelectedListener);
    }

    private void initData() {
        float[] mRefreshRateList = getSupportedRefreshRate(this);
        for (float temp : mRefreshRateList) {
            mSupportedRate.add(temp);
        }

        // Flips the order returned by getSupportedRefreshRate, which decides the cycle order and
        // which rate counts as last.
        Collections.reverse(mSupportedRate);

        // The three labels sit at the indices the spinner positions and GRAY_SCALE_* constants
        // use.
        mSpinnerStr = new String[3];
        mSpinnerStr[0] = getString(R.string.lcm_gray_scale16);
        mSpinnerStr[1] = getString(R.string.lcm_gray_scale8);
        mSpinnerStr[2] = getString(R.string.lcm_gray_scale4);
    }

    /**
     * Reads the rate the default display reports as in effect, unlike mSetRefreshRate, which only
     * holds what was requested.
     */
    public static float getActualRefreshRate(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        float refreshRate = display.getRefreshRate();
        LogUtil.d(TAG, "current refreshRate = " + refreshRate);
        return refreshRate;
    }

    /**
     * Several modes can share a rate at different resolutions, so the ArraySet keeps one copy
     * each, for example modes at 60, 60 and 120 Hz give {60, 120}.
     */
    public static float[] getSupportedRefreshRate(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        ArraySet<Float> rates = new ArraySet<Float>();
        Mode[] modes = display.getSupportedModes();
        for (int i = modes.length - 1; i >= 0; i--) {
            final Mode mode = modes[i];
            rates.add(mode.getRefreshRate());
        }

        // Unboxes into an array sized to the number of distinct rates.
        float[] result = new float[rates.size()];
        int i = 0;
        for (final float item : rates) {
            result[i++] = item;
            LogUtil.d(TAG, "support refreshRate = " + item);
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "onDestroy");
        // Stops the cycle before removing handler work and before the starting rate is requested
        // again.
        isPause = true;
        if (mRefreshThread != null) {
            mRefreshThread.interrupt();
            mRefreshThread = null;
        }
        if (mHandler != null) {
            // A null token removes every pending message and runnable, which ends the
            // updateRunnable loop.
            mHandler.removeCallbacksAndMessages(null);
        }
        resetLcmRate();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the pattern is shown, Back is consumed, so only mBackBtn can leave, and it is
        // enabled only after the last rate of a pass.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (isGrayScaleScreen) {
                LogUtil.d(TAG, "GrayScaleScreen KEYCODE_BACK");
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);

    }

    private AdapterView.OnItemSelectedListener mGrayScaleSpinnerItemSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                int position, long id) {
            // Any position outside 0–2 leaves the earlier selection unchanged.
            switch (position) {
            case 0:
                mSelectedGrayScale = GRAY_SCALE_16;
                break;
            case 1:
                mSelectedGrayScale = GRAY_SCALE_8;
                break;
            case 2:
                mSelectedGrayScale = GRAY_SCALE_4;
                break;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    private OnClickListener mStartButtonOnClickListener =new OnClickListener() {
        public void onClick(View v) {
            if (TextUtils.isEmpty(mEditText.getText())) {
                Toast.makeText(LcmRefreshRateActivity.this, "input null", Toast.LENGTH_SHORT).show();
            } else {
                mIntervalTime = Integer.valueOf(mEditText.getText().toString());
                LogUtil.d(TAG, "set mIntervalTime : " + mIntervalTime);
                // The range is inclusive, so 0 or 6 only shows a toast and nothing starts.
                if (mIntervalTime < 1 || mIntervalTime > 5) {
                    Toast.makeText(LcmRefreshRateActivity.this, "input 1-5", Toast.LENGTH_SHORT).show();
                } else {
                    mRelativeLayoutFront.setVisibility(View.GONE);
                    mRelativeLayoutBlack.setVisibility(View.VISIBLE);
                    // MyHandler enables the button again once the last rate in the list has been
                    // set.
                    mBackBtn.setEnabled(false);
                    isGrayScaleScreen = true;
                    LogUtil.d(TAG, "mStartButtonOnClickListener: mSelectedGrayScale = " + mSelectedGrayScale);
                    switch (mSelectedGrayScale) {
                    case GRAY_SCALE_16:
                        mRelativeLayoutBlack.setBackground(getDrawable(R.drawable.ic_gray_scale16));
                        break;
                    case GRAY_SCALE_8:
                        mRelativeLayoutBlack.setBackground(getDrawable(R.drawable.ic_gray_scale8));
                        break;
                    case GRAY_SCALE_4:
                        mRelativeLayoutBlack.setBackground(getDrawable(R.drawable.ic_gray_scale4));
                        break;
                    }
                    // Hides the soft keyboard left open by the interval field so it does not cover
                    // the pattern.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
                    // Cleared before the thread starts so the while condition passes.
                    isPause = false;
                    // Keeps to a single cycle thread, since a second press while running starts
                    // nothing new.
                    if (null == mRefreshThread) {
                        mRefreshThread = new Thread(mSwitchRunnable);
                        mRefreshThread.start();
                    }

                }
            }
        }
    };

    private OnClickListener mBackBtnClickListener =new OnClickListener() {
        public void onClick(View v) {
            mRelativeLayoutFront.setVisibility(View.VISIBLE);
            mRelativeLayoutBlack.setVisibility(View.GONE);
            // Setting isPause before the interrupt makes the while condition false once the
            // interrupted sleep lands in the catch, so run returns instead of starting another
            // pass.
            isPause = true;
            isGrayScaleScreen = false;
            if (null != mRefreshThread) {
                mRefreshThread.interrupt();
                mRefreshThread = null;
            }
        }
    };

    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
                // Runs on the main thread and schedules itself again, giving a 300 ms refresh of
                // both labels.
                mHandler.sendEmptyMessage(MSG_UPDATE_UI);
                mHandler.postDelayed(updateRunnable, 300);
            }
    };

    // Cycles through all supported refresh rates, holding each for mIntervalTime seconds, until paused
    private Runnable mSwitchRunnable = new Runnable() {
        @Override
        public void run() {
            // Each pass walks mSupportedRate in order, so three rates at 2 seconds take about 6
            // seconds per pass.
            while (!isPause) {
                try {
                    for (int i = 0; i < mSupportedRate.size(); i++) {
                        RefreshRateRequester.setRefreshRate(getContentResolver(),
                                mSupportedRate.get(i));
                        // Recorded after the request so MyHandler compares against a rate that has
                        // already been asked for.
                        mSetRefreshRate = mSupportedRate.get(i);
                        LogUtil.d(TAG, "lcm refresh rate set = :" + mSetRefreshRate
                                + "; actually refreshRate = " + getActualRefreshRate(LcmRefreshRateActivity.this));
                        // Sent after every rate, and MyHandler decides whether it was the last
                        // one.
                        mHandler.sendEmptyMessage(MSG_UPDATE_BACK_BUTTON);
                        Thread.sleep(mIntervalTime * 1000);
                    }
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        }
    };

    private void startUpdateCurrentRate() {
        mHandler.postDelayed(updateRunnable, 500);
    }

    private void resetLcmRate() {
        LogUtil.d(TAG, "resetLcmRate mInitialLcmRate = " + mInitialLcmRate);
        RefreshRateRequester.setRefreshRate(getContentResolver(), mInitialLcmRate);
    }

    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_UPDATE_UI) {
                // Both labels are written so whichever layout is visible shows the current rate.
                mCurrentRateTv.setText(getActualRefreshRate(LcmRefreshRateActivity.this) + "HZ");
                mCurrentRateBlcakTv.setText(getActualRefreshRate(LcmRefreshRateActivity.this) + "HZ");
            } else if (msg.what == MSG_UPDATE_BACK_BUTTON) {
                // The back button becomes usable once the last rate of the cycle has been set
                int lastIndex = mSupportedRate.size() - 1;
                // For rates [120, 90, 60], lastIndex is 2, so the button is enabled once 60 has
                // been set.
                if (mSetRefreshRate ==
                        mSupportedRate.get(lastIndex)) {
                    mBackBtn.setEnabled(true);
                }
            }
        }
    }
}
