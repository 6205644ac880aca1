/*
 * Drives a Wi-Fi radio test screen. Spinners pick bandwidth, frequency band, standard, emit mode,
 * channel, rate and power, and four buttons send text commands built from those picks through
 * AppFeature.sendMessage on worker threads. The band, channel-type and standard listeners update
 * the shared fields band, channelType and wifiType and then call setParameter, which swaps
 * prebuilt adapters into the channel, rate and power spinners. The listeners on those three
 * spinners store the chosen item text in channel, rate and power. onResume sends "wifi_init" only
 * when Wi-Fi is disabled and Bluetooth was off at creation; otherwise it shows a dialog that
 * closes the screen.
 */
package com.cymerio.engineermode;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.SystemProperties;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cymerio.engineermode.utils.LogUtil;

public class WLANTestScreen extends Activity{
	private final String TAG = "WLANTestScreen";
	/**
	 * Current standard. It starts as "11b" to match the rate_b and power_b adapters installed in
	 * onCreate, and every band, channel-type and standard listener passes it to setParameter.
	 */
	private String wifiType = "11b";
	/**
	 * emitMode, channel, rate and power hold the text last chosen in their spinners and stay null
	 * until the matching listener first fires. The emit and receive buttons read them on worker
	 * threads.
	 */
	private String emitMode = null;
	private String channel = null;
	private String rate = null;
	private String power = null;
	private final String WIFI_STATE = "init.svc.wpa_supplicant";
	private final String BT_STATE = "init.svc.bluetoothd";
	private final String RESULT_FILE_PATH = "/data/wifi_test_result";
	
	private Spinner  bandTypeSetting, channelTypeSetting ,wifiTypeSetting, emitModeSetting, channelSetting, rateSetting, powerSetting;
	private Button btn_emit, btn_emit_stop,btn_receive, btn_receive_stop;
	private TextView receive_text;
	private WifiManager mWifiManager;
	private BluetoothAdapter sAdater;
	/**
	 * Bluetooth enabled state, read once in onCreate. onResume uses this snapshot rather than a
	 * fresh query when deciding whether the test may start.
	 */
	private boolean mstate;
	/**
	 * band is the bandwidth in MHz (20, 40 or 80), and channelType is 24 for 2.4 GHz or 5 for 5
	 * GHz. The starting values 20 and 24 match the channel_20_2_4 list first shown in the channel
	 * spinner.
	 */
	private int band=20,channelType=24;
	/**
	 * Property strings read in onCreate with default "no". isOversea, mProductName and
	 * isNetEntryTest are read again on every setParameter call, while isNet and
	 * isForOverseaNetEntryTest keep their onCreate values.
	 */
	private String isNet = null;
	private String isOversea = null;
	private String isNetEntryTest = null;
    private String mProductName = null;
    private String isForOverseaNetEntryTest = null;
        
	/**
	 * Adapters are built once in onCreate. setParameter only swaps these instances into the
	 * channel, rate and power spinners, so switching standards never reloads resources.
	 */
	ArrayAdapter<CharSequence> adapter_band_type;
	ArrayAdapter<CharSequence> adapter_channel_type;
	ArrayAdapter<CharSequence> adapter_wifi_type;
	ArrayAdapter<CharSequence> adapter_emit_mode;
	
	ArrayAdapter<CharSequence> adapter_channel;
	ArrayAdapter<CharSequence> adapter_channel_5_for_net_entry_test;
	ArrayAdapter<CharSequence> adapter_channel_20_5_11a_for_net_entry_test;
	ArrayAdapter<CharSequence> adapter_channel_20_2_4;
	ArrayAdapter<CharSequence> adapter_channel_20_5;
	ArrayAdapter<CharSequence> adapter_channel_40_2_4;
	ArrayAdapter<CharSequence> adapter_channel_40_5;
	ArrayAdapter<CharSequence> adapter_channel_80_5;
	
	/**
	 * Rate lists per standard; 11n and 11ac have a separate list for each bandwidth.
	 */
	ArrayAdapter<CharSequence> adapter_rate_b;
	ArrayAdapter<CharSequence> adapter_rate_g;
	ArrayAdapter<CharSequence> adapter_rate_n;
	ArrayAdapter<CharSequence> adapter_rate_n_20m;
	ArrayAdapter<CharSequence> adapter_rate_n_40m;
	ArrayAdapter<CharSequence> adapter_rate_ac_20m;
	ArrayAdapter<CharSequence> adapter_rate_ac_40m;
	ArrayAdapter<CharSequence> adapter_rate_ac_80m;
	ArrayAdapter<CharSequence> adapter_rate_a;
	
	/**
	 * Power lists per standard; setParameter installs adapter_power_n for both 11n and 11ac.
	 */
	ArrayAdapter<CharSequence> adapter_power_b;
	ArrayAdapter<CharSequence> adapter_power_g;
	ArrayAdapter<CharSequence> adapter_power_n;
	ArrayAdapter<CharSequence> adapter_power_a;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wlan_test_screen);
		// Keeps the display on for the length of a test run.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		sAdater = BluetoothAdapter.getDefaultAdapter();
		
		// Each property falls back to "no" when unset. The equals checks below therefore treat a
		// missing property like a disabled flag, and "no" never matches ID_3G or ID_4G.
		isNet = SystemProperties.get("ro.product.net.entry.bbk", "no");
        isOversea = SystemProperties.get("ro.vivo.product.overseas", "no");
        mProductName = AppFeature.getProductModel();
        isNetEntryTest = SystemProperties.get("ro.vivo.net.entry", "no");
        isForOverseaNetEntryTest = SystemProperties.get("ro.build.net.entry.oversea", "no");
        LogUtil.d(TAG, "isForOverseaNetEntryTest: " + isForOverseaNetEntryTest);
        
        // Without either service the screen cannot check radio state, so it finishes before any
        // view is bound. Returning here also skips the mstate read, which would dereference the
        // null adapter.
        if (mWifiManager == null || sAdater == null) {
			LogUtil.d(TAG, "getSystemService wifi or bt fail\n");
			finish();
			return;
		}
        
        mstate = sAdater.isEnabled();
        LogUtil.d(TAG, "mstate:"+mstate);
        
		bandTypeSetting = (Spinner)findViewById(R.id.band_type);
		// Four product models combined with an ID_3G or ID_4G net-entry property get the reduced
		// band_type_only_ID list. Both other branches load the full band_type list.
		if ((mProductName.equals("PD1628F_EX")||mProductName.equals("PD1621F_EX")||mProductName.equals("PD1613BF_EX")||mProductName.equals("PD1630F_EX"))&&
				(isForOverseaNetEntryTest.equals("ID_3G")||isForOverseaNetEntryTest.equals("ID_4G"))) {
			adapter_band_type = ArrayAdapter.createFromResource(this,
					R.array.band_type_only_ID,android.R.layout.simple_spinner_item);
		} else if (mProductName.equals("PD1624F_EX")&&isForOverseaNetEntryTest.equals("ID_4G")) {
			adapter_band_type = ArrayAdapter.createFromResource(this,
					R.array.band_type,android.R.layout.simple_spinner_item);
		} else {
			adapter_band_type = ArrayAdapter.createFromResource(this,
					R.array.band_type,android.R.layout.simple_spinner_item);
		}
		// Dropdown rows use the app's own layout, while the closed spinner uses the platform
		// simple_spinner_item.
		adapter_band_type.setDropDownViewResource(R.layout.
				simple_spinner_dropdown_item);
		bandTypeSetting.setAdapter(adapter_band_type);
		
		channelTypeSetting = (Spinner)findViewById(R.id.channel_type);
		// The same product test as above chooses between channel_type_only_ID and channel_type.
		if ((mProductName.equals("PD1628F_EX")||mProductName.equals("PD1621F_EX")||mProductName.equals("PD1613BF_EX")||mProductName.equals("PD1630F_EX"))&&
				(isForOverseaNetEntryTest.equals("ID_3G")||isForOverseaNetEntryTest.equals("ID_4G"))) {
			adapter_channel_type = ArrayAdapter.createFromResource(this,
					R.array.channel_type_only_ID,android.R.layout.simple_spinner_item);
		} else if (mProductName.equals("PD1624F_EX")&&isForOverseaNetEntryTest.equals("ID_4G")) {
			adapter_channel_type = ArrayAdapter.createFromResource(this,
					R.array.channel_type,android.R.layout.simple_spinner_item);
		} else {
			adapter_channel_type = ArrayAdapter.createFromResource(this,
					R.array.channel_type,android.R.layout.simple_spinner_item);
		}
		adapter_channel_type.setDropDownViewResource(R.layout.
				simple_spinner_dropdown_item);
		channelTypeSetting.setAdapter(adapter_channel_type);
		
		wifiTypeSetting = (Spinner)findViewById(R.id.wifi_type);
		// Unlike the two lists above, the standard list has three outcomes: wifi_type_only for the
		// four models, wifi_type_only_ID for the single model with ID_4G, and wifi_type otherwise.
		// getWifiType maps positions by index, so each array must list its standards in the order
		// 11b, 11g, 11n, 11a, 11ac, as far as it goes.
		if ((mProductName.equals("PD1628F_EX")||mProductName.equals("PD1621F_EX")||mProductName.equals("PD1613BF_EX")||mProductName.equals("PD1630F_EX"))&&
				(isForOverseaNetEntryTest.equals("ID_3G")||isForOverseaNetEntryTest.equals("ID_4G"))) {
			adapter_wifi_type = ArrayAdapter.createFromResource(this,
					R.array.wifi_type_only,android.R.layout.simple_spinner_item);	
		} else if (mProductName.equals("PD1624F_EX")&&isForOverseaNetEntryTest.equals("ID_4G")) {
			adapter_wifi_type = ArrayAdapter.createFromResource(this,
					R.array.wifi_type_only_ID,android.R.layout.simple_spinner_item);	
		} else {
			adapter_wifi_type = ArrayAdapter.createFromResource(this,
					R.array.wifi_type,android.R.layout.simple_spinner_item);
		}
		adapter_wifi_type.setDropDownViewResource(R.layout.
				simple_spinner_dropdown_item);
		wifiTypeSetting.setAdapter(adapter_wifi_type);
		
		emitModeSetting = (Spinner)findViewById(R.id.emit_mode);
		adapter_emit_mode = ArrayAdapter.createFromResource(this,
				R.array.emit_mode,android.R.layout.simple_spinner_item);
		adapter_emit_mode.setDropDownViewResource(R.layout.
				simple_spinner_dropdown_item);
		emitModeSetting.setAdapter(adapter_emit_mode);
		
		// The first channel, rate and power lists match the default state of 20 MHz, 2.4 GHz, 11b.
		// adapter_channel is installed only here; every later swap comes from setParameter.
		channelSetting = (Spinner)findViewById(R.id.channel);
		adapter_channel = ArrayAdapter.createFromResource(this,
				R.array.channel_20_2_4,android.R.layout.simple_spinner_item);		
		adapter_channel.setDropDownViewResource(R.layout.
				simple_spinner_dropdown_item);
		channelSetting.setAdapter(adapter_channel);
		
		rateSetting = (Spinner)findViewById(R.id.rate);
		adapter_rate_b = ArrayAdapter.createFromResource(this,
				R.array.rate_b,android.R.layout.simple_spinner_item);		
		adapter_rate_b.setDropDownViewResource(R.layout.
				simple_spinner_dropdown_item);
		rateSetting.setAdapter(adapter_rate_b);
		
		powerSetting = (Spinner)findViewById(R.id.power);
		adapter_power_b = ArrayAdapter.createFromResource(this,
				R.array.power_b,android.R.layout.simple_spinner_item);		
		adapter_power_b.setDropDownViewResource(R.layout.
				simple_spinner_dropdown_item);
		powerSetting.setAdapter(adapter_power_b);
		
		// These two lists are used only by setParameter, on the path for the single overseas
		// product with ID_4G, for 11n and 11a.
		adapter_channel_5_for_net_entry_test = ArrayAdapter.createFromResource(this,
				R.array.channel_5_for_net_entry_test,android.R.layout.simple_spinner_item);
		adapter_channel_20_5_11a_for_net_entry_test = ArrayAdapter.createFromResource(this,
				R.array.channel_20_5_11a_for_net,android.R.layout.simple_spinner_item);
		adapter_channel_5_for_net_entry_test.setDropDownViewResource(R.layout.
				simple_spinner_dropdown_item);
		
		// The 20 MHz 2.4 GHz channel list switches to the for_net array when either the net-entry
		// property or the overseas property is "yes". The 5 GHz lists below depend on the
		// net-entry property alone.
		if(isNet.equals("yes")){
			adapter_channel_20_2_4 = ArrayAdapter.createFromResource(this,
			R.array.channel_20_2_4_for_net,android.R.layout.simple_spinner_item);
		} else if(isOversea.equals("yes")) {
			adapter_channel_20_2_4 = ArrayAdapter.createFromResource(this,
					R.array.channel_20_2_4_for_net,android.R.layout.simple_spinner_item);
		} else {
			adapter_channel_20_2_4 = ArrayAdapter.createFromResource(this,
					R.array.channel_20_2_4,android.R.layout.simple_spinner_item);
		}
		adapter_channel_20_2_4.setDropDownViewResource(R.layout.
				simple_spinner_dropdown_item);
		
		if(isNet.equals("yes")){
			adapter_channel_20_5 = ArrayAdapter.createFromResource(this,
			R.array.channel_20_5_for_net,android.R.layout.simple_spinner_item);	
		} else {
			adapter_channel_20_5 = ArrayAdapter.createFromResource(this,
					R.array.channel_20_5,android.R.layout.simple_spinner_item);
		}
		adapter_channel_20_5.setDropDownViewResource(R.layout.
				simple_spinner_dropdown_item);
		
		adapter_channel_40_2_4 = ArrayAdapter.createFromResource(this,
				R.array.channel_40_2_4,android.R.layout.simple_spinner_item);
		adapter_channel_40_2_4.setDropDownViewResource(R.layout.
				simple_spinner_dropdown_item);
		
		if(isNet.equals("yes")){
			adapter_channel_40_5 = ArrayAdapter.createFromResource(this,
			R.array.channel_40_5_for_net,android.R.layout.simple_spinner_item);	
		} else {
			adapter_channel_40_5 = ArrayAdapter.createFromResource(this,
					R.array.channel_40_5,android.R.layout.simple_spinner_item);
		}
		
		// The 80 MHz list has a single version and is installed only by the 11ac branch of
		// setParameter.
		adapter_channel_80_5 = ArrayAdapter.createFromResource(this,
				R.array.channel_80_5,android.R.layout.simple_spinner_item);
		adapter_channel_40_5.setDropDownViewResource(R.layout.
				simple_spinner_dropdown_item);
		
		adapter_rate_g = ArrayAdapter.createFromResource(this,
				R.array.rate_g,android.R.layout.simple_spinner_item);		
		adapter_rate_g.setDropDownViewResource(R.layout.
				simple_spinner_dropdown_item);
		
		adapter_rate_n = ArrayAdapter.createFromResource(this,
				R.array.rate_n,android.R.layout.simple_spinner_item);		
		adapter_rate_n.setDropDownViewResource(R.layout.
				simple_spinner_dropdown_item);
		
		adapter_rate_n_20m = ArrayAdapter.createFromResource(this,
				R.array.rate_11n_20m,android.R.layout.simple_spinner_item);		
		adapter_rate_n_20m.setDropDownViewResource(R.layout.
				simple_spinner_dropdown_item);
		
		adapter_rate_n_40m = ArrayAdapter.createFromResource(this,
				R.array.rate_11n_40m,android.R.layout.simple_spinner_item);		
		adapter_rate_n_40m.setDropDownViewResource(R.layout.
				simple_spinner_dropdown_item);
		
		adapter_rate_ac_20m = ArrayAdapter.createFromResource(this,
				R.array.rate_ac_20m,android.R.layout.simple_spinner_item);		
		adapter_rate_ac_20m.setDropDownViewResource(R.layout.
				simple_spinner_dropdown_item);
		
		adapter_rate_ac_40m = ArrayAdapter.createFromResource(this,
				R.array.rate_ac_40m,android.R.layout.simple_spinner_item);		
		adapter_rate_ac_40m.setDropDownViewResource(R.layout.
				simple_spinner_dropdown_item);
		
		adapter_rate_ac_80m = ArrayAdapter.createFromResource(this,
				R.array.rate_ac_80m,android.R.layout.simple_spinner_item);		
		adapter_rate_ac_80m.setDropDownViewResource(R.layout.
				simple_spinner_dropdown_item);
		
		adapter_rate_a = ArrayAdapter.createFromResource(this,
				R.array.rate_a,android.R.layout.simple_spinner_item);		
		adapter_rate_a.setDropDownViewResource(R.layout.
				simple_spinner_dropdown_item);
		
		adapter_power_g = ArrayAdapter.createFromResource(this,
				R.array.power_g,android.R.layout.simple_spinner_item);		
		adapter_power_g.setDropDownViewResource(R.layout.
				simple_spinner_dropdown_item);
		
		adapter_power_n = ArrayAdapter.createFromResource(this,
				R.array.power_n,android.R.layout.simple_spinner_item);		
		adapter_power_n.setDropDownViewResource(R.layout.
				simple_spinner_dropdown_item);
		
		adapter_power_a = ArrayAdapter.createFromResource(this,
				R.array.power_a,android.R.layout.simple_spinner_item);		
		adapter_power_a.setDropDownViewResource(R.layout.
				simple_spinner_dropdown_item);
		
		// Listeners are attached only after every adapter exists, because the band, channel-type
		// and standard listeners call setParameter, which may install any of them. A Spinner
		// reports its initial selection to its listener after layout, and that report is what
		// first fills emitMode, channel, rate and power.
		bandTypeSetting.setOnItemSelectedListener(getBandType);
		channelTypeSetting.setOnItemSelectedListener(getChannelType);
		wifiTypeSetting.setOnItemSelectedListener(getWifiType);
		emitModeSetting.setOnItemSelectedListener(getEmitMode);
		channelSetting.setOnItemSelectedListener(getChannel);
		rateSetting.setOnItemSelectedListener(getRate);
		powerSetting.setOnItemSelectedListener(getPower);
		
		// Emit and receive lock each other out: each start disables the other mode's controls and
		// leaves its own stop button usable.
		btn_emit = (Button)this.findViewById(R.id.btn_emit);
		btn_emit_stop = (Button)this.findViewById(R.id.btn_emit_stop);
		btn_receive = (Button)this.findViewById(R.id.btn_receive);
		btn_receive_stop = (Button)this.findViewById(R.id.btn_receive_stop);
		receive_text = (TextView)this.findViewById(R.id.receive_text);
		btn_emit.setOnClickListener(emit_start);
		btn_emit_stop.setOnClickListener(emit_stop);
		btn_receive.setOnClickListener(receive_start);
		btn_receive_stop.setOnClickListener(receive_stop);

	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// The test starts only when Wi-Fi is fully disabled and Bluetooth was off at creation. The
		// "wifi_init" message is sent from a worker thread so that sendMessage runs off the UI
		// thread.
		if(mWifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED&&
				!mstate){
			Toast.makeText(this, R.string.hint_wifi, Toast.LENGTH_LONG).show();
			new Thread(new Runnable() {
				public void run() {
					AppFeature.sendMessage("wifi_init");
				}
			}).start();
		} else {
			// Any other state shows a dialog whose OK button finishes the activity, sending the
			// user out of the screen rather than into the test.
			AlertDialog.Builder builder = new AlertDialog.Builder(WLANTestScreen.this);
			builder.setTitle(R.string.notice);
			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							if (whichButton == DialogInterface.BUTTON_POSITIVE) {
								WLANTestScreen.this.finish();
							}
						}
					});
			// Messages are tried in order: Wi-Fi not disabled with Bluetooth on, then Wi-Fi
			// enabled or enabling, then Bluetooth on. If Wi-Fi is in another state, such as
			// disabling, and Bluetooth was off, no branch matches and the dialog shows only its
			// title.
			if (mWifiManager.getWifiState() != WifiManager.WIFI_STATE_DISABLED&&
					mstate) {
				LogUtil.d(TAG, "WIFI and BT is Enable\n");
				builder.setMessage(R.string.notice_wifi_and_bt);
			} else if((mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED||
					mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING)) {
				LogUtil.d(TAG, "WIFI is Enable\n");
				builder.setMessage(R.string.notice_wifi);
			} else if(mstate) {
				LogUtil.d(TAG, "BT is Enable\n");
				builder.setMessage(R.string.notice_bt);
			}
			builder.show();
		}
		LogUtil.d(TAG, "onResume()");	
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		// Leaving the screen for any reason sends "exit_wifi_test" and finishes the activity. A
		// later visit therefore creates a new instance, which runs onCreate and the onResume
		// checks again.
		new Thread(new Runnable() {
			public void run() {
				AppFeature.sendMessage("exit_wifi_test");
			}
		}).start();
		finish();
	}
	
	@Override
	protected void onStop(){
		super.onStop();
		LogUtil.d(TAG, "onStop");
	}

	/**
	 * Starting emission leaves only emit_stop enabled among the four buttons. The worker thread
	 * builds "emit <second word of channel> <rate> <power> <emitMode>"; for a channel item "A B"
	 * with rate R, power P and mode normal, the message is "emit B R P normal".
	 */
	private Button.OnClickListener emit_start = new View.OnClickListener() {
		public void onClick(View v) {
			receive_text.setText(" ");
			btn_emit.setEnabled(false);
			btn_receive.setEnabled(false);
			btn_receive_stop.setEnabled(false);
			new Thread(new Runnable() {
				public void run() {
					// Only the token after the first space of the channel item is sent, so the
					// item text must contain a space.
					String[] temp =channel.split(" ");
					String s = temp[1];
					String msg = "emit " + temp[1] + " " + rate + " " + power + " " ;
					msg += emitMode;
					AppFeature.sendMessage(msg);
				}
			}).start();
		}
	};
    
	/**
	 * Stopping emission re-enables the controls emit_start disabled and clears the result text
	 * before sending "emit_stop".
	 */
	private Button.OnClickListener emit_stop = new View.OnClickListener() {
		public void onClick(View v) {
			receive_text.setText(" ");
			btn_emit.setEnabled(true);
			btn_receive.setEnabled(true);
			btn_receive_stop.setEnabled(true);
			new Thread(new Runnable() {
				public void run() {
					String msg = "emit_stop";
					AppFeature.sendMessage(msg);
				}
			}).start();
		}
	};
	
	/**
	 * Receiving disables emitting and emit_stop, leaving receive_stop enabled. It sends "receive"
	 * followed by the same channel token that emit uses.
	 */
	private Button.OnClickListener receive_start = new View.OnClickListener() {
		public void onClick(View v) {
			receive_text.setText(" ");
			btn_emit.setEnabled(false);
			btn_receive.setEnabled(false);
			btn_emit_stop.setEnabled(false);
			new Thread(new Runnable() {
				public void run() {
					String[] temp =channel.split(" ");
					String msg = "receive " + temp[1];
					AppFeature.sendMessage(msg);	
				}
			}).start();
		}
	};
	
	/**
	 * Re-enables the controls receive_start disabled. The received-packet result is fetched only
	 * after the stop command has been sent.
	 */
	private Button.OnClickListener receive_stop = new View.OnClickListener() {
		public void onClick(View v) {
			btn_emit.setEnabled(true);
			btn_receive.setEnabled(true);
			btn_emit_stop.setEnabled(true);
			new Thread(new Runnable() {
				public void run() {
					// sendMessage returns before the runnable is posted, so the property read
					// below happens after the stop command on this worker thread.
					String msg = "receive_stop";
					AppFeature.sendMessage(msg);
				    // The result is shown through runOnUiThread because Android views may only be
				    // changed on the UI thread. It is the persist.sys.wifipck property, shown as
				    // "0" when the property is unset.
				    runOnUiThread(new Runnable() {
						public void run() {				
							String receive_result = SystemProperties.get("persist.sys.wifipck", "0");
							LogUtil.d(TAG, "receive_result:"+receive_result);
							receive_text.setText(receive_result);
							LogUtil.d(TAG, "receive stop:");
						}
					});	    
				}
			}).start();								
		}
	};
    
	/**
	 * Positions 0, 1 and 2 map to 20, 40 and 80 MHz. Each choice rebuilds the dependent spinners
	 * through setParameter with the current channelType and wifiType; for example, position 1
	 * while on 2.4 GHz 11n installs the 40 MHz 2.4 GHz channel and rate lists.
	 */
	public OnItemSelectedListener getBandType = new OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			switch(parent.getSelectedItemPosition()) {
				case 0:
					LogUtil.d(TAG, "Case 20MHz");
					band=20;
					setParameter(band,channelType,wifiType);
					break;
				case 1:
					LogUtil.d(TAG, "Case 40MHz");
					band=40;
					setParameter(band,channelType,wifiType);
					break;
				case 2:
					LogUtil.d(TAG, "Case 80MHz");
					band=80;
					setParameter(band,channelType,wifiType);
					break;
				default:
					break;
			}
		}
		public void onNothingSelected(AdapterView<?> parent) {		
		}
	};
	
	/**
	 * Position 0 sets channelType to 24 and position 1 sets it to 5. These are the codes
	 * setParameter compares against, not frequencies written in GHz.
	 */
	public OnItemSelectedListener getChannelType = new OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			switch(parent.getSelectedItemPosition()) {
				case 0:
					LogUtil.d(TAG, "Case 2.4G");
					channelType=24;
					setParameter(band,channelType,wifiType);
					break;
				case 1:
					LogUtil.d(TAG, "Case 5G");
					channelType=5;
					setParameter(band,channelType,wifiType);
					break;
				default:
					break;
			}			
		}
		public void onNothingSelected(AdapterView<?> parent) {		
		}
	};
	
	/**
	 * Stores the standard string that setParameter matches exactly. A position outside 0 to 4 only
	 * logs, leaving wifiType and the dependent spinners unchanged.
	 */
	public OnItemSelectedListener getWifiType = new OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			switch(parent.getSelectedItemPosition()) {
			case 0:
				LogUtil.d(TAG, "======11bBand:"+band+",channelType:"+channelType);
				wifiType = "11b";
				setParameter(band,channelType,wifiType);
				break;
			case 1:
				LogUtil.d(TAG, "======11gBand:"+band+",channelType:"+channelType);
				wifiType = "11g";
				setParameter(band,channelType,wifiType);
				break;
			case 2:
				LogUtil.d(TAG, "======11nBand:"+band+",channelType:"+channelType);
				wifiType = "11n";
				setParameter(band,channelType,wifiType);
				break;
			case 3:
				LogUtil.d(TAG, "======11aBand:"+band+",channelType:"+channelType);	
				LogUtil.d(TAG, "====== 11a band type========");
				wifiType = "11a";
				setParameter(band,channelType,wifiType);
				break;
			case 4:
				LogUtil.d(TAG, "======11acBand:"+band+",channelType:"+channelType);
				wifiType = "11ac";
				setParameter(band,channelType,wifiType);
				break;
			default:
				LogUtil.d(TAG, "====== unknown band type========");
				break;
			}
		}
		public void onNothingSelected(AdapterView<?> parent) {		
		}
	};
    
	/**
	 * Maps position 0 to "normal" and position 1 to "cw", which become the last word of the emit
	 * message. Any other position keeps the previous value.
	 */
	private OnItemSelectedListener getEmitMode = new OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			switch(parent.getSelectedItemPosition()) {
			case 0:
				emitMode = "normal";
				break;
			case 1:
				emitMode = "cw";
				break;
			default:
				break;
			}
		}
		public void onNothingSelected(AdapterView<?> parent) {		
		}
	};
	
	/**
	 * Keeps the whole item text; the emit and receive handlers later split it on spaces.
	 */
	private OnItemSelectedListener getChannel = new OnItemSelectedListener() {

		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			channel = parent.getItemAtPosition(position).toString();
			LogUtil.d(TAG, "========channel:"+channel);
		}
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};
	
	/**
	 * Rate and power are sent exactly as their item text appears in the spinner.
	 */
	private OnItemSelectedListener getRate = new OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			rate = parent.getItemAtPosition(position).toString();
			LogUtil.d(TAG, "========rate:"+rate);
		}
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};
	
	private OnItemSelectedListener getPower = new OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			power = parent.getItemAtPosition(position).toString();
			LogUtil.d(TAG, "========power:"+power);			
		}
		public void onNothingSelected(AdapterView<?> parent) {		
		}
	};
    
	/**
	 * Picks the channel, rate and power lists for a standard, bandwidth and band. The int
	 * parameter named channel carries channelType (24 or 5) and shadows the field holding the
	 * selected channel text. Example: 11n at 40 MHz on 2.4 GHz with the overseas property "no"
	 * installs adapter_channel_40_2_4, adapter_rate_n_40m and adapter_power_n.
	 */
	public void setParameter(int band,int channel,String type){
		LogUtil.d(TAG, "========Band:"+band+",channel:"+channel+",type:"+type);
		// These properties are read again on each call, but isForOverseaNetEntryTest keeps its
		// onCreate value.
		isOversea = SystemProperties.get("ro.vivo.product.overseas", "no");
		mProductName = AppFeature.getProductModel();
		isNetEntryTest = SystemProperties.get("ro.vivo.net.entry", "no");
		
		// 11b and 11g ignore band and channel type. Every branch installs the 20 MHz 2.4 GHz
		// channel list together with that standard's own rate and power lists.
		if(type.equals("11b")) {
			if (isOversea.equals("no")) {
				channelSetting.setAdapter(adapter_channel_20_2_4);
				rateSetting.setAdapter(adapter_rate_b);
				powerSetting.setAdapter(adapter_power_b);
			} else {
				if ((mProductName.equals("PD1624F_EX")&&isForOverseaNetEntryTest.equals("ID_4G"))) {
					channelSetting.setAdapter(adapter_channel_20_2_4);
					rateSetting.setAdapter(adapter_rate_b);
					powerSetting.setAdapter(adapter_power_b);
				} else {
					channelSetting.setAdapter(adapter_channel_20_2_4);
					rateSetting.setAdapter(adapter_rate_b);
					powerSetting.setAdapter(adapter_power_b);
				}
			}
		} else if(type.equals("11g")) {
			if (isOversea.equals("no")) {
				channelSetting.setAdapter(adapter_channel_20_2_4);
				rateSetting.setAdapter(adapter_rate_g);
				powerSetting.setAdapter(adapter_power_g);
			} else {
				if ((mProductName.equals("PD1624F_EX")&&isForOverseaNetEntryTest.equals("ID_4G"))) {
					channelSetting.setAdapter(adapter_channel_20_2_4);
					rateSetting.setAdapter(adapter_rate_g);
					powerSetting.setAdapter(adapter_power_g);
				} else {
					channelSetting.setAdapter(adapter_channel_20_2_4);
					rateSetting.setAdapter(adapter_rate_g);
					powerSetting.setAdapter(adapter_power_g);
				}
			}
		} else if(type.equals("11n")) {
			// 11n chooses by both bandwidth and channel type. A combination outside the four
			// listed, such as 80 MHz, leaves the channel and rate spinners as they were and
			// replaces only the power list.
			if (isOversea.equals("no")) {
				if(band == 40 && channel == 24) {
					channelSetting.setAdapter(adapter_channel_40_2_4);
					rateSetting.setAdapter(adapter_rate_n_40m);
				} else if(band == 20 && channel == 24) {
					channelSetting.setAdapter(adapter_channel_20_2_4);
					rateSetting.setAdapter(adapter_rate_n_20m);
				}else if(band == 40 && channel == 5) {
					channelSetting.setAdapter(adapter_channel_40_5);
					rateSetting.setAdapter(adapter_rate_n_40m);
				} else if(band == 20 && channel == 5) {
					channelSetting.setAdapter(adapter_channel_20_5);
					rateSetting.setAdapter(adapter_rate_n_20m);
				}
				powerSetting.setAdapter(adapter_power_n);
			} else {
				// For this model with ID_4G, any 5 GHz choice uses the net-entry 5 GHz list with
				// the 40 MHz 11n rates, whatever the bandwidth. 80 MHz on 2.4 GHz again matches no
				// branch.
				if ((mProductName.equals("PD1624F_EX")&&isForOverseaNetEntryTest.equals("ID_4G"))) {
					if(band == 40 && channel == 24) {
						channelSetting.setAdapter(adapter_channel_40_2_4);
						rateSetting.setAdapter(adapter_rate_n_40m);
					} else if(band == 20 && channel == 24) {
						channelSetting.setAdapter(adapter_channel_20_2_4);
						rateSetting.setAdapter(adapter_rate_n_20m);
					}else if(channel == 5) {
						channelSetting.setAdapter(adapter_channel_5_for_net_entry_test);
						rateSetting.setAdapter(adapter_rate_n_40m);
					}
					powerSetting.setAdapter(adapter_power_n);
				} else {
					if(band == 40 && channel == 24) {
						channelSetting.setAdapter(adapter_channel_40_2_4);
						rateSetting.setAdapter(adapter_rate_n_40m);
					} else if(band == 20 && channel == 24) {
						channelSetting.setAdapter(adapter_channel_20_2_4);
						rateSetting.setAdapter(adapter_rate_n_20m);
					}else if(band == 40 && channel == 5) {
						channelSetting.setAdapter(adapter_channel_40_5);
						rateSetting.setAdapter(adapter_rate_n_40m);
					} else if(band == 20 && channel == 5) {
						channelSetting.setAdapter(adapter_channel_20_5);
						rateSetting.setAdapter(adapter_rate_n_20m);
					}
					powerSetting.setAdapter(adapter_power_n);
				}
			}
		} else if(type.equals("11a")) {
			// 11a always uses 5 GHz lists: the 40 MHz list only for 40 MHz on 5 GHz, and the 20
			// MHz list otherwise. So 80 MHz, or a 2.4 GHz channel type, also yields the 20 MHz 5
			// GHz channels.
			if (isOversea.equals("no")) {
				if(band == 40 && channel == 5) {
					channelSetting.setAdapter(adapter_channel_40_5);
				} else {
					channelSetting.setAdapter(adapter_channel_20_5);
				}
				rateSetting.setAdapter(adapter_rate_a);
				powerSetting.setAdapter(adapter_power_a);	
			} else {
				// For this model with ID_4G, channel type 5 gives the net-entry 5 GHz list and
				// channel type 24 gives the 11a net list, regardless of bandwidth.
				if ((mProductName.equals("PD1624F_EX")&&isForOverseaNetEntryTest.equals("ID_4G"))) {
					if(channel == 5){
						channelSetting.setAdapter(adapter_channel_5_for_net_entry_test);
					} else {
						channelSetting.setAdapter(adapter_channel_20_5_11a_for_net_entry_test);
					}
					rateSetting.setAdapter(adapter_rate_a);
					powerSetting.setAdapter(adapter_power_a);
				} else {
					if(band == 40 && channel == 5) {
						channelSetting.setAdapter(adapter_channel_40_5);
					} else {
						channelSetting.setAdapter(adapter_channel_20_5);
					}
					rateSetting.setAdapter(adapter_rate_a);
					powerSetting.setAdapter(adapter_power_a);
				}					
			}
		} else if(type.equals("11ac")) {
			// 11ac does not check the overseas property, and every branch uses adapter_power_n.
			// Only 20 or 40 MHz on 5 GHz get their own lists; every other case installs the 80 MHz
			// channel and rate lists. Example: band 20 with channelType 24 fails both tests and
			// lands in the last branch.
			if (band == 20 && channel == 5) {
				channelSetting.setAdapter(adapter_channel_20_5);
				rateSetting.setAdapter(adapter_rate_ac_20m);
				powerSetting.setAdapter(adapter_power_n);
			} else if (band == 40 && channel == 5){
				channelSetting.setAdapter(adapter_channel_40_5);
				rateSetting.setAdapter(adapter_rate_ac_40m);
				powerSetting.setAdapter(adapter_power_n);
			} else {
				channelSetting.setAdapter(adapter_channel_80_5);
				rateSetting.setAdapter(adapter_rate_ac_80m);	
				powerSetting.setAdapter(adapter_power_n);
			} 
		}
	}
}
