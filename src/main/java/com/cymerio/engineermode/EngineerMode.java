/*
 * Shows the engineer-mode menu as a RecyclerView list and routes each tapped entry to a test
 * screen, a dialog or a system-property change. onCreate closes the activity unless the welcome
 * screen was skipped or completed, then binds an adapter to the shared testItems list; in factory
 * mode it saves and turns off sound effects, which onDestroy puts back. Every onResume rebuilds
 * the fixed nine-entry array, copies the visible entries into testItems and refreshes the adapter,
 * then may show the privacy dialog. Clicks are dispatched on each entry's itemString key.
 */
package com.cymerio.engineermode;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemProperties;
import android.provider.Settings;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.cymerio.engineermode.utils.FileUtils;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.SystemRestore;
import com.cymerio.engineermode.utils.SystemUtil;
import com.cymerio.engineermode.verifytest.EngineerVerifyTest;
import com.cymerio.engineermode.verifytest.aqc.QcVerifyTest;

import java.util.ArrayList;

public class EngineerMode extends Activity {
	private final String TAG = "EngineerMode";
	
	private static final String MTBF_FLAG = "persist.sys.mtbf.test";
	private static final String MTBF_NEED_BOOT = "sys.mtbf.needboot";
	/**
	 * Sound-effects setting saved in onCreate and restored in onDestroy; if the read throws, it
	 * keeps its earlier value, which is 0 before any successful read.
	 */
	private static int mSoundEffects;
	private boolean mIsFactoryMode = false;
	SharedPreferences preferences = null;
	SharedPreferences.Editor editor = null;
	RecyclerView recyclerView;
	EngineerModeAdapter mAdapter;
	private ArrayList<Item> testItems = new ArrayList<Item>();
	/**
	 * Fixed slots read by index elsewhere: 4 is MTBF, 6 is the test record and 7 is the privacy
	 * entry, which private_statement_dialog also checks.
	 */
	Item[] item = new Item[9];
	AlertDialog mDialog;
	/**
	 * One menu entry: itemString is the key the click switch matches, itemShowName is a string
	 * resource id, and a null summaryString hides the subtitle row.
	 */
	public class Item {
		String itemString;
		int itemShowName;
		boolean isHide;
		String summaryString;
		void setItem(String itemString, int itemShowName, boolean isHide) {
			this.itemString = itemString;
			this.itemShowName = itemShowName;
			this.isHide = isHide;
		}
		
		public boolean isHideItem(){
		    return isHide;
		}

		public void setSummary(String string) {
			summaryString = string;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.v(TAG, "  onCreate ");
		// Returning right after finish() skips the layout and adapter setup for this instance.
		boolean hasCompletedWelcomeScreen = SystemUtil.skipedWelcome(EngineerMode.this);
		if (!hasCompletedWelcomeScreen) {
			finish();
			return;
		}
		setContentView(R.layout.engineermode_layout);
		getWindow().getDecorView()
				.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		mIsFactoryMode = SystemProperties.get("persist.sys.factory.mode", "no")
				.equals("yes");
		recyclerView = (RecyclerView) findViewById(R.id.engineermode_recyclerview);
		mAdapter = new EngineerModeAdapter(EngineerMode.this, testItems);
		recyclerView.setAdapter(mAdapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
		if (mIsFactoryMode) {
			try {
				mSoundEffects = Settings.System.getInt(getContentResolver(),
					Settings.System.SOUND_EFFECTS_ENABLED);
			} catch (Exception e) {
				e.printStackTrace();
			}
			LogUtil.d(TAG, "off SOUND_EFFECTS_ENABLED");
			Settings.System.putInt(getContentResolver(),
					Settings.System.SOUND_EFFECTS_ENABLED, 0);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		LogUtil.v("BBKEngineerMode", "  onResume ");
		// initTestItems must run before private_statement_dialog, because the dialog reads
		// item[7].isHide.
		initTestItems();
		updateTestItems();
		private_statement_dialog();
		// On PD1969 models, any reply other than "0" to the vendor-property query shows a camera
		// mismatch toast.
		if(AppFeature.getProductModel().startsWith("PD1969")) {
			String ret = AppFeature
	    			.sendMessage("get_vendor_prop vendor.camera.rear_camera_macro_otp_status null");
			if(!ret.equals("0")) {
				LogUtil.d(TAG, ret + " is wrong");
				Toast.makeText(this, R.string.camera_type_mismatch, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent carrying the boolean extra "finish" set to true closes an instance that is
        // already running.
        if (null != intent) {
            boolean finish = intent.getBooleanExtra("finish", false);
            if (finish) {
                finish();
            }
        }
    }

	@Override
	protected void onStop() {
		super.onStop();
		// Because the privacy dialog cannot be cancelled and the agreement is not saved here, it
		// is shown again on the next onResume.
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.cancel();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mIsFactoryMode) {
			LogUtil.d(TAG, "restore SOUND_EFFECTS_ENABLED");
			Settings.System.putInt(getContentResolver(),
					Settings.System.SOUND_EFFECTS_ENABLED, mSoundEffects);
		}
	}

	/**
	 * Upper-cases the operator-entry property and matches it against four values; the default
	 * "null" becomes "NULL", so an unset property returns false.
	 */
	public static boolean isMTBF() {
	    
		String vivoop = SystemProperties.get("ro.vivo.op.entry", "null").toUpperCase();
		if (vivoop.equals("FULL_CMCC_RWA") || vivoop.equals("CMCC_RWA")
		        || vivoop.equals("CMCC_RWB") || vivoop.equals("CMCC"))
			return true;
		else
			return false;
	}

	/**
	 * Makes fresh Item objects on every call, so hide flags and summaries follow the current
	 * properties on each resume.
	 */
	private void initTestItems() {
		for (int i = 0; i < item.length; i++){
			item[i] = new Item();
		}
		item[0].setItem("engineer_test", R.string.engineer_test, false);
		item[1].setItem("engineer_verify_test", R.string.engineer_verify_test, false);		// verify test
		item[2].setItem("imei_query", R.string.imei_query, false);
		item[3].setItem("reset", R.string.reset, false);
		item[4].setItem("mtbf_set", R.string.mtbf_set, false);
		item[5].setItem("iqoo_software_info", R.string.iqoo_software_info, false);
		item[6].setItem("test_record", R.string.test_record, false);
		item[7].setItem("about", R.string.about, false);
		item[8].setItem("qc", R.string.qc_test, false);

		item[4].isHide = !isMTBF();

		// MTBF summary: flag "1" with needboot "false" reads open; flag "1" with any other
		// needboot value reads open-and-reset; any other flag value reads closed.
		if (!item[4].isHide) {
			String mtbfFlag = SystemProperties.get(MTBF_FLAG, "0");
			if (mtbfFlag.equals("1")) {
				String needBoot = SystemProperties.get(MTBF_NEED_BOOT, "false");
				if ("false".equals(needBoot)) {
					item[4].setSummary(getString(R.string.mtbf_state_open));
				} else {
					item[4].setSummary(getString(R.string.mtbf_state_open_and_reset));
				}
			} else {
				item[4].setSummary(getString(R.string.mtbf_state_close));
			}
		}

		if (!mIsFactoryMode) {
		    item[6].isHide = true;
		}
		
		// The about/privacy entry appears only outside factory mode on GDPR projects.
		if (mIsFactoryMode || !FileUtils.isGDPRProject()) {
		    item[7].isHide = true;
        }
	}

	Runnable set_invalid_sim = new Runnable() {
		@Override
		public void run() {
			String ret = "";
			String msg = "";
			// Runs on a new thread, so a Looper must be prepared before Toast can be used here;
			// loop() then processes that thread's messages so the toast can be shown.
			Looper.prepare();
			String platPlat = SystemProperties.get("ro.vivo.product.platform", "");
			LogUtil.d(TAG, "platPlat:" + platPlat + "\r\n");

			// Only the two listed platforms send the message; on others the thread just enters the
			// loop.
			if (platPlat.equals("QCOM8916") || platPlat.equals("QCOM8939")) {
				msg = "set_invalid_sim 1";
				ret = AppFeature.sendMessage(msg);
				if (ret.equals("error")) {
					Toast.makeText(EngineerMode.this, R.string.save_nv_error, Toast.LENGTH_LONG).show();
				}
			}
			Looper.loop();

		}
	};
	public static void socketConnect() {
	}
	/**
	 * Refills the same list object the adapter holds, so notifyDataSetChanged is enough to redraw;
	 * array order is kept, so hidden slots just drop out.
	 */
	private void updateTestItems(){
		testItems.clear();
		for(int i = 0 ; i < item.length ; i++){
			if(!item[i].isHide){
				testItems.add(item[i]);
			}
		}
		mAdapter.notifyDataSetChanged();
	}
	class EngineerModeAdapter extends
			RecyclerView.Adapter<EngineerModeAdapter.ViewHolder> {

		ArrayList<Item> mItems;
		Context mContext;

		public EngineerModeAdapter(Context context, ArrayList<Item> items) {
			mContext = context;
			mItems = items;
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(mContext).inflate(R.layout.list_multi_item, parent, false);
			final ViewHolder holder = new ViewHolder(view);
			// The listener reads holder.item at click time, so it acts on whichever entry
			// onBindViewHolder last bound to this recycled view.
			holder.itemView.setOnClickListener(new View.OnClickListener() {  
				@Override  
				public void onClick(View v) {
					Intent intent = new Intent();
					switch (holder.item.itemString) {
					case "engineer_test":
						intent.setAction(Intent.ACTION_MAIN);
						intent.setClass(mContext, EngineerTestTabActivity.class);
						startActivity(intent);
						break;
					case "engineer_verify_test":
						intent.setAction(Intent.ACTION_MAIN);
						intent.setClass(mContext, EngineerVerifyTest.class);
						startActivity(intent);
						break;
					case "imei_query":
						new ImeiUtils(EngineerMode.this).showImei();
						break;
					case "reset":
						AlertDialog.Builder builder = new AlertDialog.Builder(EngineerMode.this, AlertDialog.THEME_TRADITIONAL);
						builder.setTitle(R.string.reset);
						builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// With a secure keyguard the lock is handled first in
								// ClearLockActivity (intent_type 1); otherwise the restore starts
								// directly.
								if (SystemUtil.isKeyguardSecure(getApplicationContext())) {
									Intent intent = new Intent(EngineerMode.this, ClearLockActivity.class); 
									intent.putExtra("intent_type", 1);
									startActivity(intent);
								} else {
									SystemRestore sr = new SystemRestore(EngineerMode.this, false);
									sr.restore();
								}
							}
						});
						builder.setNegativeButton(android.R.string.cancel, null);
						LogUtil.d(TAG, "RESTORE_DIALOG_ID");
						AlertDialog dialog = builder.create();
						dialog.show();
						// Width is 90% of the screen, applied after show(): a 1080-pixel-wide
						// screen gives 972 pixels.
						int width=(int)(EngineerMode.this.getResources().getDisplayMetrics().widthPixels*0.9);
						dialog.getWindow().setLayout(width,ViewGroup.LayoutParams.WRAP_CONTENT);				
						break;
					case "mtbf_set":
						// This entry only switches MTBF on; when the flag already reads "1", the
						// tap does nothing.
						String mtbfFlag = SystemProperties.get(MTBF_FLAG, "0");
						boolean TestFlag = "1".equals(mtbfFlag);
						if (!TestFlag) {
							SystemProperties.set(MTBF_FLAG,
									"1");
							// Reads the property back and continues only if the write took effect.
							if (SystemProperties.get(MTBF_FLAG, "0").equals(
									"1")) {
								// Only the visible subtitle changes; the Item's summary is rebuilt
								// from the properties on the next resume.
								TextView textViewSub = (TextView) holder.itemView.findViewById(R.id.sub_item_name);
								textViewSub.setText(getString(R.string.mtbf_state_open_and_reset));
								SystemProperties.set(MTBF_NEED_BOOT, "true");
								new Thread(set_invalid_sim).start();
							}
						}
						break;
					case "iqoo_software_info":
						intent.setAction(Intent.ACTION_MAIN);
						intent.setClass(mContext, IqooSoftwareInfo.class);
						startActivity(intent);
						break;
					case "test_record":
							intent.setAction(Intent.ACTION_MAIN);
							intent.setClass(mContext, TestRecordActivity.class);
							startActivity(intent);
						break;
					case "about":
						intent.setAction(Intent.ACTION_MAIN);
						intent.setClass(mContext, AboutPrivacy.class);
						startActivity(intent);
						break;
					case "qc":
					    EngineerTestBase.setmTestItemName("unknow");
                        intent.setAction(Intent.ACTION_MAIN);
                        intent.setClass(mContext, QcVerifyTest.class);
                        startActivity(intent);
					default:
						break;
					}
				}
			});	 
			return holder;
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			// Storing the Item on the holder is what lets the click listener find its entry.
			holder.item = mItems.get(position);
			TextView textView = (TextView) holder.itemView.findViewById(R.id.item_name);
			textView.setText(getString(holder.item.itemShowName));
			TextView textViewSub = (TextView) holder.itemView.findViewById(R.id.sub_item_name);
			if (holder.item.summaryString != null) {
				textViewSub.setText(holder.item.summaryString);
				textViewSub.setVisibility(View.VISIBLE);
			} else {
				textViewSub.setVisibility(View.GONE);
			}
		}

		@Override
		public int getItemCount() {
			return mItems.size();
		}

		class ViewHolder extends RecyclerView.ViewHolder {
			Item item;
			public ViewHolder(View itemView) {
				super(itemView);
			}
			
		}

	}

	/**
	 * Searches only the visible entries in testItems, so a hidden or unknown key returns null; a
	 * null argument throws NullPointerException.
	 */
	public Item findItemByString(String itemString) {
		for (Item i : testItems) {
			if (itemString.equals(i.itemString)) {
				return i;
			}
		}
		return null;
	}
	
	private void private_statement_dialog(){
		/*
		 * Do not show "private statement" in factory mode or when the about item is hidden
		 */
    	if (mIsFactoryMode || item[7].isHide) {
    		return;
    	}
    	
		// The saved "agree" flag keeps the dialog from appearing again once the user has accepted.
		preferences = getSharedPreferences("private_state", MODE_PRIVATE);
    	Boolean isAgree = preferences.getBoolean("agree", false);
   		if (isAgree) {
   			return;
   		}
   		
   		AlertDialog.Builder builder = new AlertDialog.Builder(this, 3);
   		View titleView = LayoutInflater.from(this).inflate(R.layout.privacy_state_title, null);
   		builder.setCustomTitle(titleView);
		builder.setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Agreeing stores true locally and records 1 through AboutPrivacy.putIntoDatabase.
				editor = preferences.edit();
				editor.putBoolean("agree", true);
				editor.apply();
				AboutPrivacy.putIntoDatabase(EngineerMode.this, 1);
			}
		});
		builder.setNegativeButton(R.string.disagree, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Disagreeing stores false, records 0 and closes the activity, so the dialog
				// returns on the next launch.
				editor = preferences.edit();
				editor.putBoolean("agree", false);
				editor.apply();
				AboutPrivacy.putIntoDatabase(EngineerMode.this, 0);
				finish();
			}
		});
		// Back and outside taps cannot dismiss it; only the two buttons close it.
		builder.setCancelable(false);
		mDialog = builder.create();
		mDialog.getWindow().setGravity(Gravity.BOTTOM);
		View view = LayoutInflater.from(this).inflate(R.layout.layout_private_state, null);
		TextView textView = (TextView) view.findViewById(R.id.private_statement);
		AboutPrivacy.setTextNew(textView, this);
		mDialog.setView(view);
		mDialog.show();
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getRealMetrics(metric);
		WindowManager.LayoutParams params = mDialog.getWindow().getAttributes();
		// Height is 60% of the real display height: 2340 pixels gives 1404.
		params.height = (int) (metric.heightPixels * 0.6);
		mDialog.getWindow().setAttributes(params);
		CheckBox privateCheckBox = (CheckBox) view.findViewById(R.id.private_state_checkbox);
		privateCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (privateCheckBox.isChecked()) {
					mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
				} else {
					mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
				}
			}
			});
		// getButton returns the button only after show(), so Agree is disabled here and enabled
		// only while the checkbox is ticked.
		mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
		return;
	}
}
