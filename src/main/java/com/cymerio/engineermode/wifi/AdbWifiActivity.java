/*
 * Shows live light-sensor and Wi-Fi readings, plus a status line, all supplied by AdbWifiService,
 * and lets the user send light-switch and backlight commands back to it. On create the activity
 * starts the service if it is not already running. It binds to the service in onResume and unbinds
 * in onPause, and while bound it talks to the service through the returned AdbWifiBinder. The
 * service pushes changes through the IUpdateUI callbacks, which post messages to mHandler so that
 * every view write happens in handleMessage. Pressing back unbinds, stops the service and
 * finishes; leaving the screen any other way leaves the started service running.
 */
package com.cymerio.engineermode.wifi;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.SystemUtil;

/**
 * Implements IUpdateUI so that the service can call updateWiFiUI and updateStatus once
 * onServiceConnected registers this activity through setUpdateUIObj.
 */
public class AdbWifiActivity extends Activity implements AdbWifiService.IUpdateUI {

    private static final String TAG = "AdbWifiActivity";
    private Context mContext;
    private TextView mTextViewLight;
    private TextView mTextViewWifi;
    private TextView mTextViewRemark;
    private Switch mStLight;
    private TextView mTextViewState;
    private Button mButtonSetBacklight;
    /**
     * Assigned in onServiceConnected and set to null only in onServiceDisconnected, so it is null
     * until the first connection completes; listeners and several status cases check it before
     * use.
     */
    private AdbWifiService.AdbWifiBinder adbWifiBinder = null;
    /**
     * Set to true right after bindService is called, before the connection completes, so each bind
     * is matched by exactly one unbindService.
     */
    private boolean isServiceBinded = false;
    private static final int MESSAGE_UPDATE_TEXTVIEW = 0;
    private static final int MESSAGE_UPDATE_WIFI = 1;
    private Button mButtonSetWallpaper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.adb_wifi_activity);
        mContext = this;
        mTextViewLight = (TextView) findViewById(R.id.adb_wifi_text1);
        mTextViewWifi = (TextView) findViewById(R.id.adb_wifi_text2);
        mTextViewRemark = (TextView) findViewById(R.id.adb_wifi_text12);
        mStLight = (Switch) findViewById(R.id.adb_wifi_sw1);
        mTextViewState = (TextView) findViewById(R.id.adb_wifi_text3);
        mTextViewRemark.setText(R.string.adb_wifi_remark);
        mTextViewState.setText(R.string.socket_wifi_match);
        mButtonSetBacklight = (Button) findViewById(R.id.adb_wifi_button1);
        mButtonSetWallpaper = (Button) findViewById(R.id.adb_wifi_button2);
        // Toggles made before the binder is connected are not forwarded. The setChecked call in
        // onServiceConnected also fires this listener, sending the service's own value back to it.
        mStLight.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (adbWifiBinder != null) {
                    adbWifiBinder.setLightSwitchOn(isChecked);
                }
            }
        });
        mButtonSetBacklight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adbWifiBinder != null) {
                    adbWifiBinder.setBackLights();
                }
            }
        });
        mButtonSetWallpaper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setWallpaper();
            }
        });
        // The service is started, not only bound, so it keeps running when onPause unbinds.
        startAdbWifiService();
    }

    private void startAdbWifiService() {
        // Skips startService when the service is already running, so the start extra is not
        // delivered again on every create.
        boolean isWorked = SystemUtil.isServiceWork("com.cymerio.engineermode.wifi.AdbWifiService", this);
        if (isWorked == false) {
            Intent intent = new Intent();
            intent.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.wifi.AdbWifiService");
            // The start command always carries value 0 under this extra key.
            intent.putExtra("extra_adb_wifi_cmd", 0);
            startService(intent);
        }
    }

    private void stopAdbWifiService() {
        Intent intent = new Intent();
        intent.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.wifi.AdbWifiService");
        stopService(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binding here and unbinding in onPause limits the binder connection to the time the
        // screen is in the foreground.
        bindAdbWifiService();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unbindAdbWifiService();
    }

    @Override
    public void onDestroy() {
        LogUtil.d(TAG, "onDestroy");
        super.onDestroy();
    }

    private void setWallpaper() {
        Intent chooseIntent = new Intent(Intent.ACTION_SET_WALLPAPER);
        startActivity(chooseIntent);
    }

    /**
     * Built with no Looper argument, so it uses the looper of the thread that constructs the
     * activity; both the Wi-Fi refresh and the status text are applied here.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_UPDATE_TEXTVIEW) {
                mTextViewState.setText("" + msg.obj);
            } else if (msg.what == MESSAGE_UPDATE_WIFI) {
                // Reads the binder without a null check; MESSAGE_UPDATE_WIFI is only sent from
                // updateWiFiUI, the service callback registered through the connected binder.
                int lval = adbWifiBinder.getLightSensorValue();
                int lmax = adbWifiBinder.getMaxLightSensorValue();
                boolean lstate = adbWifiBinder.getLightSwitch();
                int wifiLevel = adbWifiBinder.getWifiLevel();
                String ssid = adbWifiBinder.getWiFiSSID();
                mTextViewLight.setText("" + mContext.getText(R.string.diag_socket_light) + lval);
                mTextViewLight.append("" + mContext.getText(R.string.diag_socket_range) + lmax + ")");

                // Black only when the switch is on and the reading exceeds the maximum. For
                // example, lval 300 with lmax 200 turns black with the switch on and stays green
                // with it off.
                if (lval > lmax && lstate) {
                    mTextViewLight.setTextColor(android.graphics.Color.BLACK);
                } else {
                    mTextViewLight.setTextColor(android.graphics.Color.GREEN);
                }
                // -1234 marks an invalid wifi level
                if (wifiLevel == -1234) {
                    // The SSID is still shown, with the no-signal text in place of the level.
                    mTextViewWifi.setText(ssid + ":" + mContext.getText(R.string.adb_wifi_no_signal));
                    mTextViewWifi.setTextColor(android.graphics.Color.BLACK);
                } else {
                    mTextViewWifi.setText(ssid + ":" + wifiLevel);
                    mTextViewWifi.setTextColor(android.graphics.Color.GREEN);
                }
            }
        }
    };

    /**
     * Wraps the status text in a message so that it reaches mTextViewState through the same
     * handler as the Wi-Fi refresh.
     */
    private void handleUpdateUi(CharSequence cs) {
        Message msg = new Message();
        msg.what = MESSAGE_UPDATE_TEXTVIEW;
        msg.obj = cs;
        mHandler.sendMessage(msg);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent msg) {
        LogUtil.d(TAG, " onKeyUp keyCode=" + keyCode);
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                LogUtil.d(TAG, " pressed back key to exit");
                // Unbinding comes before stopService because a service that still has a
                // BIND_AUTO_CREATE binding is not destroyed by stopService.
                unbindAdbWifiService();
                stopAdbWifiService();
                finish();
                return true;
            default:
                return super.onKeyUp(keyCode, msg);
        }
    }

    private void bindAdbWifiService() {
        LogUtil.d(TAG, " bindAdbWifiService ");
        if (isServiceBinded == false) {
            Intent intent = new Intent(this, AdbWifiService.class);
            bindService(intent, connection, Context.BIND_AUTO_CREATE);
            isServiceBinded = true;
        }
    }

    private void unbindAdbWifiService() {
        LogUtil.d(TAG, " unbindAdbWifiService ");
        if (isServiceBinded == true) {
            unbindService(connection);
            isServiceBinded = false;
        }
    }

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            LogUtil.d(TAG, " onServiceConnected ");
            // The cast assumes the service returns its own AdbWifiBinder within the same process.
            adbWifiBinder = (AdbWifiService.AdbWifiBinder) service;
            // Registers for callbacks, then copies the service's current switch state and status,
            // so the screen matches the service as soon as it connects.
            adbWifiBinder.setUpdateUIObj(AdbWifiActivity.this);
            mStLight.setChecked(adbWifiBinder.getLightSwitch());
            updateStatus(adbWifiBinder.getStatus());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtil.d(TAG, " onServiceDisconnected ");
            adbWifiBinder = null;
        }
    };

    @Override
    public void updateWiFiUI() {
        mHandler.sendEmptyMessage(MESSAGE_UPDATE_WIFI);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // When the activity is delivered a new intent, it repeats the start check in case the
        // service has stopped since onCreate.
        super.onNewIntent(intent);
        LogUtil.d(TAG, " onNewIntent ");
        startAdbWifiService();
    }

    @Override
    public void updateStatus(int status) {
        // Maps service status codes to text. Codes -1 and 3 share the match message. Codes 6 to 9
        // need the binder and show nothing if it is null. Any code not listed, such as 1, leaves
        // the previous text. Status 8, for example, shows the connected text, then SSID[MAC], then
        // an IP line.
        switch (status) {
            case -1:
            case 3:
                handleUpdateUi(getText(R.string.socket_wifi_match));
                break;
            case 0:
                handleUpdateUi(getText(R.string.diag_socket_wifi_error));
                break;
            case 2:
                handleUpdateUi(getText(R.string.adb_wifi_status_no));
                break;
            case 4:
                handleUpdateUi(getText(R.string.socket_wifi_open_error));
                break;
            case 5:
                handleUpdateUi(getText(R.string.socket_wifi_open));
                break;
            case 6:
                if (adbWifiBinder != null) {
                    handleUpdateUi(getText(R.string.diag_socket_wifi_connect)
                            + ":" + adbWifiBinder.getWiFiSSID());
                }
                break;
            case 7:
                if (adbWifiBinder != null) {
                    handleUpdateUi(getText(R.string.atcid_socket_connect) + "\n" +
                            adbWifiBinder.getWiFiSSID() + "[" + adbWifiBinder.getMacAddress() + "]");
                }
                break;
            case 8:
                if (adbWifiBinder != null) {
                    handleUpdateUi(getText(R.string.adb_wifi_status_yes) + "\n" +
                            adbWifiBinder.getWiFiSSID() + "[" + adbWifiBinder.getMacAddress() + "]\n" +
                            "IP:" + adbWifiBinder.getIpAddress());
                }
                break;
            case 10:
                // Codes 10 and 11 show fixed English text rather than string resources.
                handleUpdateUi("Test PASS!");
                break;
            case 11:
                handleUpdateUi("Test NG!");
                break;
            case 9:
                if (adbWifiBinder != null) {
                    handleUpdateUi(getText(R.string.atcid_socket_error) + "\n" +
                            adbWifiBinder.getWiFiSSID() + "[" + adbWifiBinder.getMacAddress() + "]");
                }
                break;
        }
    }
}
