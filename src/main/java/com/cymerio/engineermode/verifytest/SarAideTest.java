/*
 * Runs an interactive SAR sensor screen: it puts audio into in-call mode with the speaker on and
 * the ringer silenced, then polls one or two SAR sensors for per-channel diff, offset and status
 * values. A background thread runs from onResume to onPause. It reads the sensor values into
 * fields, then posts messages to MyHandler on the main thread, which copies those fields into the
 * text views. Buttons send a calibration command, and one second later a result query fills a
 * label. A broadcast receiver keeps the mobile and Wi-Fi labels current, and a checkbox starts or
 * stops a separate overlay service.
 */
package com.cymerio.engineermode.verifytest;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.SystemUtil;
import com.quaveria.EngineerSensorTestResult;
import com.quaveria.EngineerVivoSensorTest;

/**
 * Activity whose state is mostly plain fields written by the polling thread and read by MyHandler.
 * onCreate must finish before onResume starts that thread, because the thread posts to mHandler.
 */
public class SarAideTest extends Activity {
    private static final String TAG = "SarAideTest";
    /**
     * Sleep in milliseconds after each full polling pass. With SAR B support, one pass sleeps 50 +
     * 50 + 400 = 500 ms, plus the time the sensor calls take.
     */
    public static final int INTERVAL = 400;

    private final Object LOCK = new Object();
    private final int MSG_CALI_RET_SAR_A = 3;
    private final int MSG_REFRESH_SAR_A = 4;
    private final int MSG_CALI_RET_SAR_B = 7;
    private final int MSG_REFRESH_SAR_B = 8;
    private final int MSG_UPDATE_UI = 9;
    private String mdefStatus;
    private String mDsiValueVal;
    private int mSarADiffCs0Val;
    private int mSarADiffCs1Val;
    private int mSarADiffCs2Val;
    private int mSarADiffCs3Val;
    private int mSarADiffCs4Val;
    private int mSarAOffsetCs0Val;
    private int mSarAOffsetCs1Val;
    private int mSarAOffsetCs2Val;
    private int mSarAOffsetCs3Val;
    private int mSarAOffsetCs4Val;
    private TextView mSarADiffCs0TV;
    private TextView mSarADiffCs1TV;
    private TextView mSarADiffCs2TV;
    private TextView mSarADiffCs3TV;
    private TextView mSarADiffCs4TV;
    private TextView mSarAOffsetCs0TV;
    private TextView mSarAOffsetCs1TV;
    private TextView mSarAOffsetCs2TV;
    private TextView mSarAOffsetCs3TV;
    private TextView mSarAOffsetCs4TV;
    private TextView mSarACaliResultTV;
    private int mSarBDiffCs0Val;
    private int mSarBDiffCs1Val;
    private int mSarBDiffCs2Val;
    private int mSarBDiffCs3Val;
    private int mSarBDiffCs4Val;
    private int mSarBOffsetCs0Val;
    private int mSarBOffsetCs1Val;
    private int mSarBOffsetCs2Val;
    private int mSarBOffsetCs3Val;
    private int mSarBOffsetCs4Val;
    private TextView mSarBDiffCs0TV;
    private TextView mSarBDiffCs1TV;
    private TextView mSarBDiffCs2TV;
    private TextView mSarBDiffCs3TV;
    private TextView mSarBDiffCs4TV;
    private TextView mSarBOffsetCs0TV;
    private TextView mSarBOffsetCs1TV;
    private TextView mSarBOffsetCs2TV;
    private TextView mSarBOffsetCs3TV;
    private TextView mSarBOffsetCs4TV;
    private TextView mSarBCaliResultTV;
    private TextView mDsiStatus;
    private TextView mWwanStatus;
    private TextView mWifiStatus;
    private TextView mEarpieceStatusTV;
    private TextView mSarASensorStatusTV;
    private TextView mSarBSensorStatusTV;
    private RelativeLayout mSarASensorStatusContainer;
    private RelativeLayout mSarBSensorStatusContainer;
    private CheckBox mEarpieceSwitch;
    private CheckBox mWindowSwitch;
    private AudioManager mAudioManager;
    /**
     * Overwritten with the real ringer mode in initSarAideStatus. If that never ran, onDestroy
     * restores this normal-mode default.
     */
    private int mSavedRingerMode = AudioManager.RINGER_MODE_NORMAL;
    private ConnectionReceiver mConnectionReceiver;
    private EngineerVivoSensorTest mEngineerVivoSensorTest = null;
    private MyHandler mHandler;
    private Button mSarACali;
    private Button mSarBCali;
    /**
     * Loop condition for mBackRunnable. It is set before the thread is interrupted, so the loop
     * sees it once the interrupt breaks a sleep.
     */
    private boolean isPause = false;
    /**
     * getSarAValues and getSarBValues switch this to 5 when the packed channel field reads 4.
     * Nothing sets it back to 3, so one 5-channel reading from either sensor keeps the wide layout
     * for the rest of the activity's life.
     */
    private int mChannelNumber = 3;  //3:old sar;5:new sar
    private static final int TYPE_NONE = 0;
    private static final int TYPE_MOBILE = 1;
    private static final int TYPE_WIFI = 2;
    /**
     * Command codes passed to engineerVivoSensorTest: one read command, calibrate command,
     * calibration-result query and near/far test per sensor. The near/far codes are not sent
     * anywhere in this class.
     */
    private static final int SAR_A_TYPE = 0x400;
    private static final int SAR_B_TYPE = 0x409;
    private static final int SAR_A_CALI = 0x406;
    private static final int SAR_B_CALI = 0x40F;
    private static final int SAR_A_CALI_RET = 0x407;
    private static final int SAR_B_CALI_RET = 0x411;
    private static final int SAR_A_NEAR_FAR_TEST = 0x404;
    private static final int SAR_B_NEAR_FAR_TEST = 0x40D;

    /**
     * Start nonzero, so each DIFF label is drawn red until a sensor read reports status 0 for that
     * channel.
     */
    private int mSarAStatusCs0Val = 0x05;
    private int mSarAStatusCs1Val = 0x05;
    private int mSarAStatusCs2Val = 0x05;
    private int mSarAStatusCs3Val = 0x05;
    private int mSarAStatusCs4Val = 0x05;
    private int mSarBStatusCs0Val = 0x05;
    private int mSarBStatusCs1Val = 0x05;
    private int mSarBStatusCs2Val = 0x05;
    private int mSarBStatusCs3Val = 0x05;
    private int mSarBStatusCs4Val = 0x05;

    /**
     * Non-null only between onResume and onPause or onDestroy. This stops onResume from starting a
     * second poller.
     */
    private Thread testThread = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sar_aide_screen);
        LogUtil.d(TAG,"onCreate");
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Window flags are set before the views and audio are touched. initView must run before
        // initSarAideStatus, because initSarAideStatus writes to mEarpieceStatusTV and the
        // connection labels.
        initFlags();
        initView();
        mConnectionReceiver = new ConnectionReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mConnectionReceiver, intentFilter);
        // Created on the main thread, so the no-argument Handler binds to the main looper. That
        // lets the poller's messages update views safely.
        mHandler = new MyHandler();
        initSarAideStatus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.d(TAG,"onResume");
        isPause = false;
        // The poller is started here rather than in onCreate, so it stops and restarts with each
        // pause and resume.
        if (testThread == null) {
            testThread = new Thread(mBackRunnable);
            testThread.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.d(TAG,"onPause");
        // The flag is set before the interrupt. If the thread were interrupted while the flag was
        // still false, it would catch the exception and keep looping.
        isPause = true;
        if (testThread != null) {
            testThread.interrupt();
            testThread = null;
        }
        if (mHandler != null) {
            // Drops refresh messages and any pending delayed calibration-result message, so no
            // view update arrives while paused.
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    private void initView() {
        mEarpieceStatusTV = (TextView) findViewById(R.id.sar_aide_earpiece_status);

        mSarASensorStatusContainer = (RelativeLayout) findViewById(R.id.sar_aide_sensor_status_container);
        mSarASensorStatusTV = (TextView) findViewById(R.id.sar_aide_sensor_status);
        mSarADiffCs0TV = (TextView) findViewById(R.id.sar_aide_sensor_status_cs0);
        mSarADiffCs1TV = (TextView) findViewById(R.id.sar_aide_sensor_status_cs1);
        mSarADiffCs2TV = (TextView) findViewById(R.id.sar_aide_sensor_status_cs2);
        mSarADiffCs3TV = (TextView) findViewById(R.id.sar_aide_sensor_status_cs3);
        mSarADiffCs4TV = (TextView) findViewById(R.id.sar_aide_sensor_status_cs4);
        mSarAOffsetCs0TV = (TextView) findViewById(R.id.sar_aide_sensor_status_offset_cs0);
        mSarAOffsetCs1TV = (TextView) findViewById(R.id.sar_aide_sensor_status_offset_cs1);
        mSarAOffsetCs2TV = (TextView) findViewById(R.id.sar_aide_sensor_status_offset_cs2);
        mSarAOffsetCs3TV = (TextView) findViewById(R.id.sar_aide_sensor_status_offset_cs3);
        mSarAOffsetCs4TV = (TextView) findViewById(R.id.sar_aide_sensor_status_offset_cs4);
        mSarACaliResultTV = (TextView) findViewById(R.id.sar_aide_sensor_status_cali_ret);

        mSarBSensorStatusContainer = (RelativeLayout) findViewById(R.id.sar_aide_sensor_status_2nd_container);
        mSarBSensorStatusTV = (TextView) findViewById(R.id.sar_aide_sensor_status_2nd);
        mSarBDiffCs0TV = (TextView) findViewById(R.id.sar_aide_sensor_status_2nd_cs0);
        mSarBDiffCs1TV = (TextView) findViewById(R.id.sar_aide_sensor_status_2nd_cs1);
        mSarBDiffCs2TV = (TextView) findViewById(R.id.sar_aide_sensor_status_2nd_cs2);
        mSarBDiffCs3TV = (TextView) findViewById(R.id.sar_aide_sensor_status_2nd_cs3);
        mSarBDiffCs4TV = (TextView) findViewById(R.id.sar_aide_sensor_status_2nd_cs4);
        mSarBOffsetCs0TV = (TextView) findViewById(R.id.sar_aide_sensor_status_2nd_offset_cs0);
        mSarBOffsetCs1TV = (TextView) findViewById(R.id.sar_aide_sensor_status_2nd_offset_cs1);
        mSarBOffsetCs2TV = (TextView) findViewById(R.id.sar_aide_sensor_status_2nd_offset_cs2);
        mSarBOffsetCs3TV = (TextView) findViewById(R.id.sar_aide_sensor_status_2nd_offset_cs3);
        mSarBOffsetCs4TV = (TextView) findViewById(R.id.sar_aide_sensor_status_2nd_offset_cs4);
        mSarBCaliResultTV = (TextView) findViewById(R.id.sar_aide_sensor_status_2nd_cali_ret);

        mWwanStatus = (TextView) findViewById(R.id.sar_aide_wwan_status);
        mWifiStatus = (TextView) findViewById(R.id.sar_aide_wifi_status);
        mDsiStatus = (TextView) findViewById(R.id.sar_aide_dsi_status);
        mEarpieceSwitch = (CheckBox) findViewById(R.id.sar_aide_earpiece_switch);
        mSarACali = (Button) findViewById(R.id.sar_aide_sensor_status_cali);
        mSarBCali = (Button) findViewById(R.id.sar_aide_sensor_status_2nd_cali);
        mWindowSwitch = (CheckBox) findViewById(R.id.sar_aide_window_switch);

        mWindowSwitch.setOnCheckedChangeListener(mCheckChangeListener);
        mEarpieceSwitch.setOnCheckedChangeListener(mCheckChangeListener);

        mSarACali.setOnClickListener(mSarACaliClickListener);
        mSarBCali.setOnClickListener(mSarBCaliClickListener);
        // The SAR B block is hidden without SAR B support, and the poller then never reads SAR B
        // either.
        if(!AppFeature.BBK_SAR_B_SUPPORT) {
            mSarBSensorStatusContainer.setVisibility(View.GONE);
        }
        if(!AppFeature.BBK_SENSOR_SAR_REDUCE) {
            mWindowSwitch.setVisibility(View.GONE);
        }
        // The listener is already attached, so checking the box here calls showWindow(true) and
        // starts the already-running service again.
        if(isWindowShow() == true) {
            mWindowSwitch.setChecked(true);
        }
    }

    private CompoundButton.OnCheckedChangeListener mCheckChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Checked means earpiece on, so the speakerphone is turned off, and unchecked turns it
            // back on. MSG_UPDATE_UI later re-syncs the box from the actual speakerphone state.
            if(buttonView.getId() == (R.id.sar_aide_earpiece_switch)) {
                if (isChecked == true) {
                    mAudioManager.setSpeakerphoneOn(false);
                    mEarpieceStatusTV.setText("ON");
                } else {
                    mAudioManager.setSpeakerphoneOn(true);
                    mEarpieceStatusTV.setText("OFF");
                }
            } else if (buttonView.getId() == (R.id.sar_aide_window_switch)) {
                if (isChecked == true) {
                    showWindow(true);
                } else {
                    showWindow(false);
                }
            }
        }
    };

    private View.OnClickListener mSarACaliClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            EngineerSensorTestResult result = new EngineerSensorTestResult();
            int [] arg = new int [1];
            float [] TestVal = new float [3];
            float [] DefBase = new float [3];
            float [] MinBase = new float [3];
            float [] MaxBase = new float [3];
            arg[0] = 1;
            mEngineerVivoSensorTest = EngineerVivoSensorTest.getInstance();
            // This runs on the main thread. The returned code only picks the toast: 1 shows
            // success, and any other value shows failure.
            mEngineerVivoSensorTest.engineerVivoSensorTest(SAR_A_CALI, result, arg, 1);
            int ret =  result.getAllTestResult(TestVal,DefBase,MinBase,MaxBase);
            LogUtil.d(TAG, "SAR_A_CALI ret = " + ret);
            // The label is filled one second later from a separate result query through
            // getCaliResult. The toast and the label therefore come from two different sensor
            // calls and can disagree.
            mHandler.sendEmptyMessageDelayed(MSG_CALI_RET_SAR_A, 1000);

            if(ret != 1) {
                LogUtil.d(TAG, "SAR_A_CALI fail");
                Toast.makeText(SarAideTest.this, "SAR cali fail", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(SarAideTest.this, "SAR cali success", Toast.LENGTH_SHORT).show();
            }
        }
    };

    private View.OnClickListener mSarBCaliClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            EngineerSensorTestResult result = new EngineerSensorTestResult();
            int [] arg = new int [1];
            float [] TestVal = new float [3];
            float [] DefBase = new float [3];
            float [] MinBase = new float [3];
            float [] MaxBase = new float [3];
            arg[0] = 1;
            mEngineerVivoSensorTest = EngineerVivoSensorTest.getInstance();
            // Same flow as SAR A, using the SAR B calibrate command and the SAR B result message.
            mEngineerVivoSensorTest.engineerVivoSensorTest(SAR_B_CALI, result, arg, 1);
            int ret =  result.getAllTestResult(TestVal,DefBase,MinBase,MaxBase);
            LogUtil.d(TAG, "SAR_B_CALI ret = " + ret);
            mHandler.sendEmptyMessageDelayed(MSG_CALI_RET_SAR_B, 1000);

            if(ret != 1) {
                LogUtil.d(TAG, "SAR_B_CALI fail");
                Toast.makeText(SarAideTest.this, "SAR cali fail", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(SarAideTest.this, "SAR cali success", Toast.LENGTH_SHORT).show();
            }
        }
    };

    private void initSarAideStatus() {
        // In-call mode with the speaker on matches the earpiece box starting unchecked and the
        // label reading OFF. onDestroy undoes all three audio changes.
        mAudioManager.setMode(AudioManager.MODE_IN_CALL);
        mAudioManager.setSpeakerphoneOn(true);
        mEarpieceStatusTV.setText("OFF");
        // The ringer mode is read before silencing, so the saved value is the user's mode and not
        // silent.
        mSavedRingerMode = mAudioManager.getRingerMode();
        mAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // Marks in a system property that this test has run. onDestroy does not clear it.
        SystemUtil.setSystemProperty("sys.vivo.sar_tested", "1");
        updateConnectionStatus();
    }

    private void updateConnectionStatus() {
        LogUtil.d(TAG, "updateConnectionStatus = " + getNetWorkStates());
        // Each branch calls getNetWorkStates again, so the connectivity service is queried anew. A
        // value other than the three known types leaves both labels unchanged.
        if(getNetWorkStates() == TYPE_NONE) {
            mWwanStatus.setText(getResources().getString(R.string.sar_unconnected));
            mWifiStatus.setText(getResources().getString(R.string.sar_unconnected));
        } else if (getNetWorkStates() == TYPE_MOBILE) {
            mWwanStatus.setText(getResources().getString(R.string.sar_connected));
            mWifiStatus.setText(getResources().getString(R.string.sar_unconnected));
        } else if (getNetWorkStates() == TYPE_WIFI) {
            mWwanStatus.setText(getResources().getString(R.string.sar_unconnected));
            mWifiStatus.setText(getResources().getString(R.string.sar_connected));
        }
    }

    /**
     * Maps the active network to one of the local TYPE_ codes. No active network, a network not
     * connected, or any type other than mobile or Wi-Fi (for example Ethernet) all give TYPE_NONE.
     */
    public final int getNetWorkStates() {
        ConnectivityManager connectMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo info = connectMgr.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            int type = info.getType();
            switch (type) {
            case ConnectivityManager.TYPE_MOBILE:
                return TYPE_MOBILE;
            case ConnectivityManager.TYPE_WIFI:
                return TYPE_WIFI;
            default:
                break;
            }
        }

        return TYPE_NONE;
    }

    class ConnectionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered only for CONNECTIVITY_ACTION in onCreate and unregistered in onDestroy,
            // so labels keep updating while the activity is paused.
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                updateConnectionStatus();
            }
        }
    }

    /**
     * Runs on the main thread and only reads values the poller last stored in fields; it does no
     * sensor reads except the calibration-result queries.
     */
    private class MyHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_CALI_RET_SAR_A:
                // A return code of 1 from the result query counts as success; anything else,
                // including errors, shows failure.
                if(getCaliResult(SAR_A_CALI_RET) != 1) {
                    mSarACaliResultTV.setText(getResources().getString(R.string.calibration_failure));
                } else {
                    mSarACaliResultTV.setText(getResources().getString(R.string.calibration_success));
                }
                break;
            case MSG_REFRESH_SAR_A:
                mSarADiffCs0TV.setText("DIFF CS0: " + mSarADiffCs0Val);
                mSarADiffCs1TV.setText("DIFF CS1: " + mSarADiffCs1Val);
                mSarADiffCs2TV.setText("DIFF CS2: " + mSarADiffCs2Val);
                // In 3-channel mode the CS3 and CS4 rows are hidden instead of showing zeros.
                // Nothing here makes them visible again.
                if(mChannelNumber == 5) {
                    mSarADiffCs3TV.setText("DIFF CS3: " + mSarADiffCs3Val);
                    mSarADiffCs4TV.setText("DIFF CS4: " + mSarADiffCs4Val);
                } else {
                    mSarADiffCs3TV.setVisibility(View.GONE);
                    mSarADiffCs4TV.setVisibility(View.GONE);
                }

                mSarAOffsetCs0TV.setText("OFFSET CS0: " + mSarAOffsetCs0Val);
                mSarAOffsetCs1TV.setText("OFFSET CS1: " + mSarAOffsetCs1Val);
                mSarAOffsetCs2TV.setText("OFFSET CS2: " + mSarAOffsetCs2Val);
                if(mChannelNumber == 5) {
                    mSarAOffsetCs3TV.setText("OFFSET CS3: " + mSarAOffsetCs3Val);
                    mSarAOffsetCs4TV.setText("OFFSET CS4: " + mSarAOffsetCs4Val);
                } else {
                    mSarAOffsetCs3TV.setVisibility(View.GONE);
                     mSarAOffsetCs4TV.setVisibility(View.GONE);
                }

                // Status 0 draws the DIFF value green, and any other value draws it red. In
                // 5-channel mode each status is one 4-bit field unpacked in getSarAValues.
                if (mSarAStatusCs0Val == 0) {
                    mSarADiffCs0TV.setTextColor(Color.GREEN);
                } else {
                    mSarADiffCs0TV.setTextColor(Color.RED);
                }

                if (mSarAStatusCs1Val == 0) {
                    mSarADiffCs1TV.setTextColor(Color.GREEN);
                } else {
                    mSarADiffCs1TV.setTextColor(Color.RED);
                }

                if (mSarAStatusCs2Val == 0) {
                    mSarADiffCs2TV.setTextColor(Color.GREEN);
                } else {
                    mSarADiffCs2TV.setTextColor(Color.RED);
                }
                if(mChannelNumber == 5) {
                    if (mSarAStatusCs3Val == 0) {
                        mSarADiffCs3TV.setTextColor(Color.GREEN);
                    } else {
                        mSarADiffCs3TV.setTextColor(Color.RED);
                    }

                    if (mSarAStatusCs4Val == 0) {
                        mSarADiffCs4TV.setTextColor(Color.GREEN);
                    } else {
                        mSarADiffCs4TV.setTextColor(Color.RED);
                    }
                }
                break;
            case MSG_REFRESH_SAR_B:
                // Same layout and colour rules as SAR A, using the SAR B fields.
                mSarBDiffCs0TV.setText("DIFF CS0: " + mSarBDiffCs0Val);
                mSarBDiffCs1TV.setText("DIFF CS1: " + mSarBDiffCs1Val);
                mSarBDiffCs2TV.setText("DIFF CS2: " + mSarBDiffCs2Val);
                if(mChannelNumber == 5) {
                    mSarBDiffCs3TV.setText("DIFF CS3: " + mSarBDiffCs3Val);
                    mSarBDiffCs4TV.setText("DIFF CS4: " + mSarBDiffCs4Val);
                } else {
                    mSarBDiffCs3TV.setVisibility(View.GONE);
                    mSarBDiffCs4TV.setVisibility(View.GONE);
                }

                mSarBOffsetCs0TV.setText("OFFSET CS0: " + mSarBOffsetCs0Val);
                mSarBOffsetCs1TV.setText("OFFSET CS1: " + mSarBOffsetCs1Val);
                mSarBOffsetCs2TV.setText("OFFSET CS2: " + mSarBOffsetCs2Val);
                if(mChannelNumber == 5) {
                    mSarBOffsetCs3TV.setText("OFFSET CS3: " + mSarBOffsetCs3Val);
                    mSarBOffsetCs4TV.setText("OFFSET CS4: " + mSarBOffsetCs4Val);
                } else {
                    mSarBOffsetCs3TV.setVisibility(View.GONE);
                     mSarBOffsetCs4TV.setVisibility(View.GONE);
                }

                if (mSarBStatusCs0Val == 0) {
                    mSarBDiffCs0TV.setTextColor(Color.GREEN);
                } else {
                    mSarBDiffCs0TV.setTextColor(Color.RED);
                }

                if (mSarBStatusCs1Val == 0) {
                    mSarBDiffCs1TV.setTextColor(Color.GREEN);
                } else {
                    mSarBDiffCs1TV.setTextColor(Color.RED);
                }

                if (mSarBStatusCs2Val == 0) {
                    mSarBDiffCs2TV.setTextColor(Color.GREEN);
                } else {
                    mSarBDiffCs2TV.setTextColor(Color.RED);
                }
                if(mChannelNumber == 5) {
                    if (mSarBStatusCs3Val == 0) {
                        mSarBDiffCs3TV.setTextColor(Color.GREEN);
                    } else {
                        mSarBDiffCs3TV.setTextColor(Color.RED);
                    }

                    if (mSarBStatusCs4Val == 0) {
                        mSarBDiffCs4TV.setTextColor(Color.GREEN);
                    } else {
                        mSarBDiffCs4TV.setTextColor(Color.RED);
                    }
                }
                break;
            case MSG_CALI_RET_SAR_B:
                if(getCaliResult(SAR_B_CALI_RET) != 1) {
                    mSarBCaliResultTV.setText(getResources().getString(R.string.calibration_failure));
                } else {
                    mSarBCaliResultTV.setText(getResources().getString(R.string.calibration_success));
                }

                break;
            // Posted once per polling pass after getDsi, so the DSI text lags the property by at
            // most one pass.
            case MSG_UPDATE_UI:
                mDsiStatus.setText(mDsiValueVal);
                // The earpiece box is driven from the real speakerphone state. setChecked fires
                // the listener only when the checked state changes, and then it sets the same
                // speaker state again.
                boolean state = mAudioManager.isSpeakerphoneOn();
                LogUtil.d(TAG, "audio state = " + state);
                if(state == true) {
                    mEarpieceStatusTV.setText("OFF");
                    mEarpieceSwitch.setChecked(false);
                } else {
                    mEarpieceStatusTV.setText("ON");
                    mEarpieceSwitch.setChecked(true);
                }
                break;
            }
        }
    }

    /**
     * Sends a single-argument command for sarType and returns the code from getAllTestResult. The
     * callers treat 1 as success.
     */
    private int getCaliResult(int sarType) {
        EngineerSensorTestResult result = new EngineerSensorTestResult();
        int [] arg = new int [1];
        float [] TestVal = new float [3];
        float [] DefBase = new float [3];
        float [] MinBase = new float [3];
        float [] MaxBase = new float [3];
        arg[0] = 1;
        mEngineerVivoSensorTest = EngineerVivoSensorTest.getInstance();
        mEngineerVivoSensorTest.engineerVivoSensorTest(sarType, result, arg, 1);
        int ret = result.getAllTestResult(TestVal,DefBase,MinBase,MaxBase);
        LogUtil.d(TAG, "getCaliResult ret = " + ret);
        return ret;
    }

    /**
     * Each pass reads SAR A, then SAR B if supported, then the DSI property, and posts one message
     * after each read. The field writes therefore happen before the handler that reads them.
     */
    private Runnable mBackRunnable = new Runnable() {
        @Override
        public void run() {
            // An interrupt during a sleep is caught and the loop checks isPause again. onPause and
            // onDestroy set isPause before interrupting, so the thread ends within one pass.
            while (!isPause) {
                try {
                    getSarAValues();
                    mHandler.sendEmptyMessage(MSG_REFRESH_SAR_A);
                    Thread.sleep(50);
                    if(AppFeature.BBK_SAR_B_SUPPORT) {
                        getSarBValues();
                        mHandler.sendEmptyMessage(MSG_REFRESH_SAR_B);
                        Thread.sleep(50);
                    }
                    getDsi();
                    mHandler.sendEmptyMessage(MSG_UPDATE_UI);
                    Thread.sleep(INTERVAL);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Reads SAR A through its read command and maps the four result arrays to fields: DefBase
     * holds the diffs, TestVal the offsets and MinBase the statuses for CS0 to CS2. The return
     * code is only logged, so the fields are updated whatever it is.
     */
    private void getSarAValues() {
        EngineerSensorTestResult result = new EngineerSensorTestResult();
        int [] arg = new int [1];
        float [] TestVal = new float [3];
        float [] DefBase = new float [3];
        float [] MinBase = new float [3];
        float [] MaxBase = new float [3];
        arg[0] = 1;
        mEngineerVivoSensorTest = EngineerVivoSensorTest.getInstance();
        mEngineerVivoSensorTest.engineerVivoSensorTest(SAR_A_TYPE, result, arg, 1);
        int ret =  result.getAllTestResult(TestVal,DefBase,MinBase,MaxBase);
        LogUtil.d(TAG, "SAR_A_TYPE ret : " + ret);
        result.showTestResult();
        mSarADiffCs0Val = (int)DefBase[0];
        mSarADiffCs1Val = (int)DefBase[1];
        mSarADiffCs2Val = (int)DefBase[2];

        mSarAOffsetCs0Val = (int)TestVal[0];
        mSarAOffsetCs1Val = (int)TestVal[1];
        mSarAOffsetCs2Val = (int)TestVal[2];

        mSarAStatusCs0Val = (int)MinBase[0];
        mSarAStatusCs1Val = (int)MinBase[1];
        mSarAStatusCs2Val = (int)MinBase[2];

        // Bits 16 to 19 of MinBase[1] give the channel field. For example, MinBase[1] = 0x41234
        // gives (0x41234 & 0xF0000) >> 16 = 4, which selects the 5-channel layout.
        int channel = (mSarAStatusCs1Val & 0xf0000) >> 16;
        LogUtil.d(TAG, "MinBase[1] : " + MinBase[1] + ", channel = " + channel);
        if(channel == 4) {
            mChannelNumber = 5;
            // In 5-channel form MinBase[1] packs four 4-bit statuses. For 0x41234, CS1 = 4, CS2 =
            // 3, CS3 = 2 and CS4 = 1, which replaces the raw values read above. CS0 keeps
            // MinBase[0].
            int temp = (int) MinBase[1];
            mSarAStatusCs1Val = temp & 0xf;
            mSarAStatusCs2Val = (temp & 0xf0) >> 4;
            mSarAStatusCs3Val = (temp & 0xf00) >> 8;
            mSarAStatusCs4Val = (temp & 0xf000) >> 12;

            // In this layout the spare slots carry the extra channels: MinBase[2] is the CS3 diff,
            // MaxBase[1] the CS4 diff, and MaxBase[0] and MaxBase[2] the CS3 and CS4 offsets.
            mSarADiffCs3Val = (int) MinBase[2];
            mSarADiffCs4Val = (int) MaxBase[1];

            mSarAOffsetCs3Val =  (int)MaxBase[0];
            mSarAOffsetCs4Val = (int)MaxBase[2];
        }
    }

    /**
     * Same decoding as getSarAValues, using the SAR B read command and fields. The shared
     * mChannelNumber can be switched to 5 by either sensor.
     */
    private void getSarBValues() {
        EngineerSensorTestResult result = new EngineerSensorTestResult();
        int [] arg = new int [1];
        float [] TestVal = new float [3];
        float [] DefBase = new float [3];
        float [] MinBase = new float [3];
        float [] MaxBase = new float [3];
        arg[0] = 1;
        mEngineerVivoSensorTest = EngineerVivoSensorTest.getInstance();
        mEngineerVivoSensorTest.engineerVivoSensorTest(SAR_B_TYPE, result, arg, 1);
        int ret =  result.getAllTestResult(TestVal,DefBase,MinBase,MaxBase);
        LogUtil.d(TAG, "SAR_B_TYPE ret : " + ret);
        result.showTestResult();
        mSarBDiffCs0Val = (int)DefBase[0];
        mSarBDiffCs1Val = (int)DefBase[1];
        mSarBDiffCs2Val = (int)DefBase[2];

        mSarBOffsetCs0Val = (int)TestVal[0];
        mSarBOffsetCs1Val = (int)TestVal[1];
        mSarBOffsetCs2Val = (int)TestVal[2];

        mSarBStatusCs0Val = (int)MinBase[0];
        mSarBStatusCs1Val = (int)MinBase[1];
        mSarBStatusCs2Val = (int)MinBase[2];

        int channel = (mSarBStatusCs1Val & 0xf0000) >> 16;
        if(channel == 4) {
            mChannelNumber = 5;
            int temp = (int) MinBase[1];
            mSarBStatusCs1Val = temp & 0xf;
            mSarBStatusCs2Val = (temp & 0xf0) >> 4;
            mSarBStatusCs3Val = (temp & 0xf00) >> 8;
            mSarBStatusCs4Val = (temp & 0xf000) >> 12;

            mSarBDiffCs3Val = (int) MinBase[2];
            mSarBDiffCs4Val = (int) MaxBase[1];

            mSarBOffsetCs3Val =  (int)MaxBase[0];
            mSarBOffsetCs4Val = (int)MaxBase[2];
        }
    }

    /**
     * Stores the raw property text for MSG_UPDATE_UI. When the property is unset, the literal text
     * "null" is shown.
     */
    private void getDsi() {
        mDsiValueVal = SystemProperties.get("sys.sar.dsi", "null");
    }

    /**
     * Restores normal audio mode and the saved ringer mode, and turns the speaker off. The system
     * property set in initSarAideStatus is left as it is. Also stops the poller and
     * the receiver in case onPause did not run first.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG,"onDestroy");
        // The ringer mode restored here is the one saved in initSarAideStatus.
        if(mAudioManager != null) {
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
            mAudioManager.setSpeakerphoneOn(false);
            mAudioManager.setRingerMode(mSavedRingerMode);
        }
        // Repeats the poller stop from onPause in the same order, with the flag set before the
        // interrupt.
        isPause = true;
        if (testThread != null) {
            testThread.interrupt();
            testThread = null;
        }
        if (mConnectionReceiver != null) {
            unregisterReceiver(mConnectionReceiver);
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Consumes the home key's key-up event when the window flag from initFlags delivers it here.
     * Every other key goes to the default handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        LogUtil.d(TAG," onKeyUp keyCode=" + keyCode);
        switch (keyCode) {
        case KeyEvent.KEYCODE_HOME:
            LogUtil.d(TAG,"ignore home key");
            return true;
        default:
            break;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Keeps the screen on during the test and adds a private window flag from AppFeature. The flag
     * is chosen by platform name, and by whether the SDK level parsed from Build.VERSION.SDK is
     * below M.
     */
    private void initFlags() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (AppFeature.getPlatform().equals("QCOM8976") && (Integer.valueOf(Build.VERSION.SDK) < Build.VERSION_CODES.M)) {
            getWindow().addPrivateFlags(AppFeature.FLAG_HOMEKEY_DISPATCHED_QCOM8976);
        } else {
            getWindow().addPrivateFlags(AppFeature.FLAG_HOMEKEY_DISPATCHED);
        }
    }

    /**
     * Starts or stops the overlay service by explicit class name. Unchecking stops it only if
     * isWindowShow reports it running.
     */
    private void showWindow(boolean isShowed) {
        Intent intent = new Intent();
        intent.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.verifytest.SarAideTestService");
        if (isShowed == false && (isWindowShow() == true)) {
            stopService(intent);
        }
        if (isShowed == true) {
            startService(intent);
        }
    }

    /**
     * Asks SystemUtil whether a service with this class name is running in this context. The
     * result is used both to restore the checkbox and to guard stopService.
     */
    private boolean isWindowShow() {
        return SystemUtil.isServiceWork("com.cymerio.engineermode.verifytest.SarAideTestService", this);
    }

}
