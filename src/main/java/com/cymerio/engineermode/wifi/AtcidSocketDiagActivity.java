/*
 * Screen for a Wi-Fi diagnostic session, started and restarted by intents that carry a "netInfo"
 * command string. updateCmd parses that string and opens the diag link through AtcidDiagUtil. A
 * background thread polls sys.diag.socket every 200 ms and posts status text to mHandler. A
 * one-second timer makes the same handler redraw the Wi-Fi and accelerometer lines, using
 * QrCodeParameters and the values stored by the sensor listener. A "test_ok" state reboots the
 * device, and onDestroy stops the polling and closes the link.
 */
package com.cymerio.engineermode.wifi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogManager;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.ScreenManagerUtil;
import com.cymerio.engineermode.wifi.QrCode.QrCodeParameters;

import java.util.Timer;
import java.util.TimerTask;

public class AtcidSocketDiagActivity extends Activity {

    private static final String TAG = "AtcidSocketDiagActivity";

    private TextView mTextViewState = null;
    private TextView mTextViewSSID = null;
    private TextView mTextViewSignal = null;
    private TextView mTextViewIp = null;
    private TextView mTextViewWifiState = null;
    private TextView mTextViewMac = null;
    private TextView mTextViewGsensor = null;
    /**
     * Read by the polling thread on each pass; cleared in onDestroy to end its loop.
     */
    private boolean isCheckResultRun = true;
    private Button mButtonQuit = null;
    /**
     * Message codes for mHandler: 0 carries status text in obj, 1 only asks for a refleshSignal
     * redraw.
     */
    private final static int MESSAGE_UPDATE_CONNECTION_STATE = 0;
    private final static int MESSAGE_UPDATE_WIFI_STATE = 1;
    private Timer runTimer;
    private String mIp;
    private int mPort;
    /**
     * Set by the first netInfo field; passed to openDiagSocket to pick the 5G command form.
     */
    private boolean is5gDiag = false;
    private SensorManager mSensorManager;
    /**
     * Accelerometer readings in thousandths of g, written by gSensorLister and compared against
     * the QrCodeParameters ranges in refleshSignal.
     */
    private int mGsensorX = 0;
    private int mGsensorY = 0;
    private int mGsensorZ = 0;
    /**
     * Keeps openNonSignalingLog to one call per activity instance, even when onNewIntent delivers
     * more commands.
     */
    private boolean mOpenLog = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d(TAG, "onCreate");
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_qr_diag_socket);
        // Must run before initView, which builds the first status line from mIp and mPort; in the
        // other order it would read "ip:null[port:0]".
        updateCmd(getIntent());
        initView();
        // Resets the status property after updateCmd's open request, replacing the "enter" written
        // on QCOM. The polling thread started next therefore never acts on a leftover value such
        // as "test_ok".
        SystemProperties.set("sys.diag.socket", "null");
        // start the threads to test
        (new CheckTestResultTask()).start();
        initQrCodeInfo();
        ScreenManagerUtil.wakeup(this);
        ScreenManagerUtil.disableKeyguard(this, false);
    }

    private void initView() {
        LogUtil.d(TAG, "initView");
        mTextViewState = (TextView) findViewById(R.id.diag_socket1);
        mTextViewState.setText(getText(R.string.atcid_socket_connect) + "\nip:" + mIp
                + "[port:" + mPort + "]");
        mTextViewSSID = (TextView) findViewById(R.id.dqrcod_textview1);
        mTextViewSignal = (TextView) findViewById(R.id.dqrcod_textview2);
        mTextViewIp = (TextView) findViewById(R.id.dqrcod_textview3);
        mTextViewWifiState = (TextView) findViewById(R.id.dqrcod_textview4);
        mTextViewMac = (TextView) findViewById(R.id.dqrcod_textview5);
        mTextViewGsensor = (TextView) findViewById(R.id.dqrcod_textview6);

        mButtonQuit = (Button) findViewById(R.id.diag_button1);
        mButtonQuit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LogUtil.d(TAG, "mButtonQuit");
                finish();
            }
        });
    }

    private void initQrCodeInfo() {
        // Accelerometer events at SENSOR_DELAY_NORMAL feed the mGsensor fields; the listener is
        // unregistered in onDestroy.
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // 注册SensorEventListener，指定划重点的传感器类型和传感器更新速率
        mSensorManager.registerListener(gSensorLister, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);

        // The task fires at once and then every 1000 ms on the Timer's own thread. It only posts a
        // message, so refleshSignal and its TextView updates run on the main thread through
        // mHandler.
        runTimer = new Timer();
        TimerTask timer = new TimerTask() {
            @Override
            public void run() {
                mHandler.sendEmptyMessage(MESSAGE_UPDATE_WIFI_STATE);
            }
        };
        runTimer.schedule(timer, 0, 1000);
    }

    /**
     * Rebuilds all info lines from the static QrCodeParameters fields and the latest accelerometer
     * values; called from mHandler on each timer tick.
     */
    private void refleshSignal() {
        mTextViewSSID.setText(getString(R.string.qrcod_ssid_name) + QrCodeParameters.mQrCodeSSID);

        mTextViewSignal.setText(getString(R.string.qrcod_ssid_signal) + "("
                + QrCodeParameters.mQrCodeWifiLevelMin + "," + QrCodeParameters.mQrCodeWifiLevelMax + ")"
                + QrCodeParameters.mQrCodeWifiSignal);

        mTextViewIp.setText(getString(R.string.qrcod_ssid_ip) + QrCodeParameters.mQrCodeIp);

        if (QrCodeParameters.mQrCodeConnected)
            mTextViewWifiState.setText(getString(R.string.qrcod_ssid_state) + getString(R.string.qrcod_ssid_state_connected));
        else
            mTextViewWifiState.setText(getString(R.string.qrcod_ssid_state) + getString(R.string.qrcod_ssid_state_unconnected));
        mTextViewWifiState.append("," + QrCodeParameters.mQrCodeWifiChannel);
        mTextViewWifiState.append("," + QrCodeParameters.getGHzWifi(QrCodeParameters.mQrCodeWifiChannel));

        mTextViewMac.setText(getString(R.string.qrcod_ssid_mac) + QrCodeParameters.mQrCodeBSSID);

        // All three axes must lie within their inclusive [min,max] ranges for green. E.g. ranges
        // [-200,200],[-200,200],[800,1200] with readings 10,-5,990 give green; a Z of 700 gives
        // black.
        boolean GsengorCondition = true;
        if (mGsensorX < QrCodeParameters.mQrCodeGsensorXMin || mGsensorX > QrCodeParameters.mQrCodeGsensorXMax) {
            GsengorCondition = false;
        }
        if (mGsensorY < QrCodeParameters.mQrCodeGsensorYMin || mGsensorY > QrCodeParameters.mQrCodeGsensorYMax) {
            GsengorCondition = false;
        }
        if (mGsensorZ < QrCodeParameters.mQrCodeGsensorZMin || mGsensorZ > QrCodeParameters.mQrCodeGsensorZMax) {
            GsengorCondition = false;
        }
        String Gsensor = getString(R.string.qrcod_ssid_gsensor_title);
        Gsensor += "[" + QrCodeParameters.mQrCodeGsensorXMin + "," + QrCodeParameters.mQrCodeGsensorXMax + "]";
        Gsensor += "[" + QrCodeParameters.mQrCodeGsensorYMin + "," + QrCodeParameters.mQrCodeGsensorYMax + "]";
        Gsensor += "[" + QrCodeParameters.mQrCodeGsensorZMin + "," + QrCodeParameters.mQrCodeGsensorZMax + "]";
        String GsensorValue = mGsensorX + "," + mGsensorY + "," + mGsensorZ;
        if (GsengorCondition) {
            Gsensor += "<font color='#00FF00'>" + GsensorValue + "</font>";
        } else {
            Gsensor += "<font color='#000000'>" + GsensorValue + "</font>";
        }
        // Html.fromHtml is needed so the font colour tag renders instead of showing as text.
        mTextViewGsensor.setText(Html.fromHtml("6." + Gsensor));
    }

    private void updateCmd(Intent intent) {
        if (intent == null) {
            return;
        }

        if (intent.hasExtra("netInfo")) {
            if (!mOpenLog) {
                LogManager.get(this).openNonSignalingLog();
                mOpenLog = true;
            }
            String netInfo = intent.getStringExtra("netInfo");
            LogUtil.d(TAG, "netInfo:" + netInfo);
            String[] parm = netInfo.split(",");
            if (parm.length == 3) {
                if ("start5GATM".equals(parm[0].trim())) {
                    is5gDiag = true;
                    setTitle(getString(R.string.diag_socket_title_5g));
                } else {
                    is5gDiag = false;
                    setTitle(getString(R.string.diag_socket_title));
                }
                mIp = parm[1].trim();
                // A port that is not numeric leaves mIp already updated but skips openDiagSocket,
                // so no link is opened for that command.
                try {
                    mPort = Integer.parseInt(parm[2].trim());
                    AtcidDiagUtil.openDiagSocket(QrCodeParameters.mQrCodeIp, mIp, mPort, is5gDiag);
                } catch (NumberFormatException e) {
                    LogUtil.d(TAG, "NumberFormatException:" + e.toString());
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Packs the text into a message for mHandler so that TextView writes happen on the main
     * thread; obj stays null when no text is given.
     */
    private void HandlerUpdateUi(int what, CharSequence Text) {
        Message msg = new Message();
        msg.what = what;
        if (Text != null) {
            msg.obj = Text;
        }
        mHandler.sendMessage(msg);
    }

    /**
     * Acts only when the property value differs from the last one seen, so each state is handled
     * once per change. The first pass always acts because stateOld starts as null.
     */
    private class CheckTestResultTask extends Thread {
        private String stateOld = null;

        public void flushState() {
            stateOld = null;
        }

        public void run() {
            try {
                stateOld = null;
                while (isCheckResultRun) {
                    Thread.sleep(200);

                    String state = SystemProperties.get("sys.diag.socket", "null");
                    if (stateOld != null && stateOld.equals(state)) {
                        continue;
                    }
                    stateOld = state;
                    // On "test_ok" the QCOM FTM exit is sent, then the device reboots with reason
                    // "engineermode-diag"; PowerManager.reboot needs the REBOOT permission.
                    if ("test_ok".equals(state)) {
                        LogUtil.d(TAG, "CheckTestResultTask:" + state);
                        // reboot
                        AtcidDiagUtil.QcomExitFtm();
                        LogUtil.d(TAG, "reboot.");
                        PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(
                                Context.POWER_SERVICE);
                        powerManager.reboot("engineermode-diag");
                    } else if ("test_fail".equals(state)) {
                        LogUtil.d(TAG, "CheckTestResultTask:" + state);

                    } else if ("connected".equals(state)) {
                        LogUtil.d(TAG, "CheckTestResultTask:" + state);
                        HandlerUpdateUi(MESSAGE_UPDATE_CONNECTION_STATE,
                                getText(R.string.atcid_socket_success) + "\nip:" + mIp
                                        + "[port:" + mPort + "]");
                    } else if ("diag error".equals(state)) {
                        LogUtil.d(TAG, "CheckTestResultTask:" + state);
                        HandlerUpdateUi(MESSAGE_UPDATE_CONNECTION_STATE,
                                getText(R.string.atcid_socket_error) + "\nip:" + mIp
                                        + "[port:" + mPort + "]");
                    } else if ("test_fatal".equals(state)) {
                        LogUtil.d(TAG, "CheckTestResultTask:" + state);
                        HandlerUpdateUi(
                                MESSAGE_UPDATE_CONNECTION_STATE,
                                getText(R.string.diag_socket_wifi_error));
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Created with the activity on the main thread, so its messages run there. It serves both the
     * polling thread and the timer.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case MESSAGE_UPDATE_CONNECTION_STATE:
                    mTextViewState.setText((String) msg.obj);
                    break;
                case MESSAGE_UPDATE_WIFI_STATE: {
                    refleshSignal();
                }
                    break;
            }
        };
    };

    private final SensorEventListener gSensorLister = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            int mSensorType = event.sensor.getType();

            switch (mSensorType) {
                case Sensor.TYPE_ACCELEROMETER:
                    // Converts m/s² to thousandths of g and truncates toward zero: 9.80665 becomes
                    // 1000, and 0.0049 becomes 0.
                    mGsensorX = (int) (1000 * event.values[SensorManager.DATA_X] / 9.80665f);
                    mGsensorY = (int) (1000 * event.values[SensorManager.DATA_Y] / 9.80665f);
                    mGsensorZ = (int) (1000 * event.values[SensorManager.DATA_Z] / 9.80665f);
                    break;
            }
        }
    };

    /**
     * A new command on an existing instance reopens the link with the new target. The status line
     * keeps the old ip and port until the poller posts a new state.
     */
    @Override
    public void onNewIntent(Intent intent) {
        LogUtil.d(TAG, "onNewIntent");
        updateCmd(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        LogUtil.d(TAG, "onDestroy");
        super.onDestroy();
        // The flag is cleared first so the poller stops. Then the link is closed, the sensor is
        // released and the timer is cancelled. Queued redraw messages are dropped so refleshSignal
        // does not run after destruction.
        isCheckResultRun = false;
        AtcidDiagUtil.closeDiagSocket();
        mSensorManager.unregisterListener(gSensorLister);
        runTimer.cancel();
        mHandler.removeMessages(MESSAGE_UPDATE_WIFI_STATE);
    }

}
