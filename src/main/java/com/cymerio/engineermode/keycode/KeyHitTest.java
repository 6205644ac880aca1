/*
 * Counts key presses for a key test (volume up, volume down, key code 308 and power), shows each
 * count after its label, and keeps the counts in private shared preferences between visits.
 * onResume sets a system property flag to "1", registers a broadcast receiver and reloads the
 * counts; onPause reverses both and writes the counts back. Volume counts come from onKeyUp, the
 * power count only from a broadcast, and the key-308 count from onKeyUp or, on multi-display
 * devices, also from a broadcast. Without multi-display support, setJoviKeyFunction(true) runs on
 * resume and setJoviKeyFunction(false) on pause.
 */
package com.cymerio.engineermode.keycode;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemProperties;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.SystemUtil;

public class KeyHitTest extends Activity {
    private final String TAG = "KeyHitTest";
    /**
     * Set to "1" while this screen is in the foreground and back to "0" in onPause.
     */
    private final String BUTTON_TEST_ENABLE_FLAG = "sys.engineermode.key_test";
    private SharedPreferences mSharedPreferences;
    private static final String SHARED_NAME = "KeyHitTest";
    /**
     * One editor is shared by the reset button and onPause; commit writes synchronously before
     * returning.
     */
    private SharedPreferences.Editor mEditor;
    private static final String KEY_VOL_UP = "key_vol_up";
    private static final String KEY_VOL_DOWN = "key_vol_down";
    private static final String KEY_AI = "key_ai";
    private static final String KEY_POWER = "key_power";
    /**
     * These counters live in memory while resumed and reach preferences only through reset or
     * onPause; onResume reloads them.
     */
    private int mKeyHitVolUpCount;
    private int mKeyHitVolDownCount;
    private int mKeyHitAICount;
    private int mKeyHitPowerCount;
    private TextView mVolumeUpTextView;
    private TextView mVolumeDownTextView;
    private TextView mAITextView;
    private TextView mPowerTextView;
    private Button mDataClaerBtn;
    /**
     * Read once in onCreate, so the choices made in onResume and onPause stay paired: either the
     * extra broadcast action is registered or setJoviKeyFunction is toggled.
     */
    private boolean mIsSupportMultiDisplay = false;
    /**
     * Not a KeyEvent constant, so it is matched by its raw value in both key handlers and in
     * StatisticsAndShowHitsNumber.
     */
    private static final int KEYCODE_AI = 308;
    /**
     * Created and registered in onResume, then unregistered and nulled in onPause, so only one
     * registration exists per resume.
     */
    private ObservedPowerKey mObservedPowerKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on and shows over the lock screen so keys can be pressed without
        // unlocking.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        setContentView(R.layout.activity_key_hit_test);
        mSharedPreferences = getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();
        mVolumeUpTextView = (TextView) findViewById(R.id.key_hit_vol_up);
        mVolumeDownTextView = (TextView) findViewById(R.id.key_hit_vol_down);
        mAITextView = (TextView) findViewById(R.id.key_hit_ai);
        mPowerTextView = (TextView) findViewById(R.id.key_hit_power);
        mDataClaerBtn = (Button) findViewById(R.id.key_hit_reset);
        mIsSupportMultiDisplay = SystemUtil.isSupportMultiDisplay(KeyHitTest.this);
        
        mDataClaerBtn.setOnClickListener(mDataClaerBtnClickListener);
    }

    /**
     * Zeroes all four counters, redraws every label and commits the zeros at once instead of
     * waiting for onPause.
     */
    private View.OnClickListener mDataClaerBtnClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            mKeyHitVolUpCount = 0;
            mKeyHitVolDownCount = 0;
            mKeyHitAICount = 0;
            mKeyHitPowerCount = 0;
            
            mVolumeUpTextView.setText(getResources().getString(
                    R.string.key_hit_tv_vol_up) + mKeyHitVolUpCount);
            mVolumeDownTextView.setText(getResources().getString(
                    R.string.key_hit_tv_vol_down) + mKeyHitVolDownCount);
            mAITextView.setText(getResources().getString(
                    R.string.key_hit_tv_ai) + mKeyHitAICount);
            mPowerTextView.setText(getResources().getString(
                    R.string.key_hit_tv_power) + mKeyHitPowerCount);
            mEditor.putInt(KEY_VOL_UP, mKeyHitVolUpCount);
            mEditor.putInt(KEY_VOL_DOWN, mKeyHitVolDownCount);
            mEditor.putInt(KEY_AI, mKeyHitAICount);
            mEditor.putInt(KEY_POWER, mKeyHitPowerCount);
            mEditor.commit();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        SystemProperties.set(BUTTON_TEST_ENABLE_FLAG, "1");
        mObservedPowerKey = new ObservedPowerKey();
        IntentFilter intentFilter = new IntentFilter();
        // Power presses are counted only through this broadcast, because onKeyUp consumes the
        // power key without counting it.
        intentFilter.addAction("vivo.intent.action.POWER_KEY_AUTO_TEST");

        // On multi-display devices the key-308 count can also arrive by broadcast; otherwise
        // setJoviKeyFunction is called with true here and false in onPause.
        if (mIsSupportMultiDisplay) {
            intentFilter.addAction("vivo.intent.action.AI_KEY_AUTO_TEST");
        } else {
            setJoviKeyFunction(this, true);
        }
        registerReceiver(mObservedPowerKey, intentFilter);
        // On first run nothing is stored, so each counter starts at 0.
        mKeyHitVolUpCount = mSharedPreferences.getInt(KEY_VOL_UP, 0);
        mKeyHitVolDownCount = mSharedPreferences.getInt(KEY_VOL_DOWN, 0);
        mKeyHitAICount = mSharedPreferences.getInt(KEY_AI, 0);
        mKeyHitPowerCount = mSharedPreferences.getInt(KEY_POWER, 0);
        mVolumeUpTextView.setText(getResources().getString(
                R.string.key_hit_tv_vol_up) + mKeyHitVolUpCount);
        mVolumeDownTextView.setText(getResources().getString(
                R.string.key_hit_tv_vol_down) + mKeyHitVolDownCount);
        mAITextView.setText(getResources().getString(
                R.string.key_hit_tv_ai) + mKeyHitAICount);
        mPowerTextView.setText(getResources().getString(
                R.string.key_hit_tv_power) + mKeyHitPowerCount);
    }

    /**
     * Returning true for these four keys stops the activity's default handling, such as changing
     * the volume; counting is done on key up.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                return true;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return true;

            case KeyEvent.KEYCODE_POWER:
                return true;

            case KEYCODE_AI:
                return true;

            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        LogUtil.d(TAG, "keycode = " + keyCode);
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                // A canceled key-up is logged but not counted, yet the label is still redrawn with
                // the unchanged count.
                if (event.isCanceled()) {
                    LogUtil.d(TAG, "keycode = " + keyCode
                            + " KEYCODE_VOLUME_UP had been canceled");
                } else {
                    mKeyHitVolUpCount++;
                }
                StatisticsAndShowHitsNumber(KeyEvent.KEYCODE_VOLUME_UP);
                return true;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (event.isCanceled()) {
                    LogUtil.d(TAG, "keycode = " + keyCode
                            + " KEYCODE_VOLUME_DOWN had been canceled");
                } else {
                    mKeyHitVolDownCount++;
                }
                StatisticsAndShowHitsNumber(KeyEvent.KEYCODE_VOLUME_DOWN);
                return true;

            // Consumed without counting; the power count comes from ObservedPowerKey.
            case KeyEvent.KEYCODE_POWER:
                return true;

            case KEYCODE_AI:
                // Unlike the volume keys, this key is counted without checking isCanceled.
                mKeyHitAICount++;
                StatisticsAndShowHitsNumber(KEYCODE_AI);
                return true;

            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * Redraws only the label for the given key as its string resource plus the current count, for
     * example the volume-up label followed by 3; any other key code changes nothing.
     */
    private void StatisticsAndShowHitsNumber(int keycode) {
        switch (keycode) {
        case KeyEvent.KEYCODE_VOLUME_UP:
            mVolumeUpTextView.setText(getResources().getString(
                    R.string.key_hit_tv_vol_up) + mKeyHitVolUpCount);
            break;
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            mVolumeDownTextView.setText(getResources().getString(
                    R.string.key_hit_tv_vol_down) + mKeyHitVolDownCount);
            break;
        case KEYCODE_AI:
            mAITextView.setText(getResources().getString(
                    R.string.key_hit_tv_ai) + mKeyHitAICount);
            break;
        case KeyEvent.KEYCODE_POWER:
            mPowerTextView.setText(getResources().getString(
                    R.string.key_hit_tv_power) + mKeyHitPowerCount);
            break;
        }        
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread, the same thread as the
     * key handlers that change these counters.
     */
    public class ObservedPowerKey extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "Action:" + intent.getAction());
            if (intent.getAction().equals("vivo.intent.action.POWER_KEY_AUTO_TEST")) {
                mKeyHitPowerCount++;
                StatisticsAndShowHitsNumber(KeyEvent.KEYCODE_POWER);
            } else if (intent.getAction().equals("vivo.intent.action.AI_KEY_AUTO_TEST")) {
                mKeyHitAICount++;
                StatisticsAndShowHitsNumber(KEYCODE_AI);
            }
        }
    }

    /**
     * Always passes the flag to AIKeyUtil.setJoviKeyFunction; only when off is true does it also
     * disable the named component of another package, and with flags 0 that package's process may
     * be stopped.
     */
    private void setJoviKeyFunction(final Context context, final boolean off) {
        LogUtil.d(TAG, "setJoviKeyFunction:" + off);
        AIKeyUtil.setJoviKeyFunction(context, off);
        if (off) {
            // Any exception, such as a missing package or a denied permission, is printed and
            // ignored so the key test still runs.
            try {
                PackageManager mIpm = context.getPackageManager();
                ComponentName comName = new ComponentName("com.vivo.vtouch",
                        "com.vivo.touchscan.ui.FirstGuideActivity");
                mIpm.setComponentEnabledSetting(comName,
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);

            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }

    @Override
    protected void onPause() {
    	LogUtil.d(TAG, "onPause");
        // Cleanup mirrors onResume: flag back to "0", receiver removed, setJoviKeyFunction(false)
        // when it was set, then counts saved before super.onPause.
        SystemProperties.set(BUTTON_TEST_ENABLE_FLAG, "0");
        if (mObservedPowerKey != null) {
            unregisterReceiver(mObservedPowerKey);
            mObservedPowerKey = null;
        }
        if (!mIsSupportMultiDisplay) {
            setJoviKeyFunction(this, false);
        }
        // commit blocks until the counts are written, so onResume reads the same values next time.
        mEditor.putInt(KEY_VOL_UP, mKeyHitVolUpCount);
        mEditor.putInt(KEY_VOL_DOWN, mKeyHitVolDownCount);
        mEditor.putInt(KEY_AI, mKeyHitAICount);
        mEditor.putInt(KEY_POWER, mKeyHitPowerCount);
        mEditor.commit();
        super.onPause();
    }
}
