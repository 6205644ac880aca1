/*
 * Lets the user pick one LTE option and one NR option from a ten-row checklist, then sends a
 * single dpdt command built from the pair. updateDate fills the list from two parallel arrays and
 * checks the rows whose keys were saved in SharedPreferences. The item click listener keeps one
 * checked row in the group that was clicked and records its key. On confirm, each key becomes a
 * status number from 0 to 4, the pair is mapped to a flag from 134 to 158 and sent through
 * AppFeature.sendMessage, the keys are saved, and the screen finishes 200 ms later.
 */
package com.cymerio.engineermode;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cymerio.engineermode.utils.LogUtil;

import java.io.Serializable;
import java.util.ArrayList;

public class DpdtNsaSettings extends Activity {

    private final String TAG = "DpdtNsaSettings";
    private ListView mListView;
    private Button mConfirmBtn;
    private Handler mHandler;
    private MyAdapter mAdapter;
    private ArrayList<Items> mList;

    private SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor mEditor;

    /**
     * Keys of the currently chosen LTE and NR rows. updateDate seeds them from preferences, where
     * they are empty if nothing was saved, and each click replaces the key of its group.
     */
    private String mCurrentLteKeyName;
    private String mCurrentNrKeyName;

    /**
     * Rows 0 to 4 form the LTE group and rows 5 onward the NR group. Both the click listener and
     * the order of the arrays below depend on this split.
     */
    private final static int LTE_SETTINGS_COUNT = 5;

    /**
     * Parallel to mItemTitleIds: index i gives the preference key and the title of row i, so both
     * arrays must keep the same order and length.
     */
    private String[] mItemKeyNames = new String[]{
            "nsa_lte_lock_config0",
            "nsa_lte_lock_config1",
            "nsa_lte_lock_config2",
            "nsa_lte_lock_config3",
            "nsa_lte_free",
            "nsa_nr_lock_config0",
            "nsa_nr_lock_config1",
            "nsa_nr_lock_config2",
            "nsa_nr_lock_config3",
            "nsa_nr_free",
    };

    private int[] mItemTitleIds = new int[]{
            R.string.lte_lock_config0,
            R.string.lte_lock_config1,
            R.string.lte_lock_config2,
            R.string.lte_lock_config3,
            R.string.lte_free,
            R.string.nr_lock_config0,
            R.string.nr_lock_config1,
            R.string.nr_lock_config2,
            R.string.nr_lock_config3,
            R.string.nr_free
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dpdt_nsa_settings);
        initView();
        // mList is created before the adapter because MyAdapter keeps this same list object, and
        // updateDate adds the rows to it later.
        mHandler = new Handler();
        mList = new ArrayList<>();
        // Mode 0 is Context.MODE_PRIVATE. The same file holds the nsa_lte_selected_key and
        // nsa_nr_selected_key entries that are written on confirm.
        mSharedPreferences = this.getSharedPreferences("com.cymerio.engineermode", 0);
        mEditor = mSharedPreferences.edit();
        mAdapter = new MyAdapter(mList, DpdtNsaSettings.this);
        mListView.setAdapter(mAdapter);
        // The checkboxes are drawn from the Items flags in getView, not from the ListView's own
        // checked state.
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mListView.setOnItemClickListener(mListViewItemClickListener);
        updateDate();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initView() {
        mListView = (ListView) findViewById(R.id.dpdt_nsa_set_list);
        mConfirmBtn = (Button) findViewById(R.id.dpdt_nsa_set_confirm);
        mConfirmBtn.setOnClickListener(mConfirmBtnClickListener);
    }

    /**
     * 前5项为LTE的选项，其余为nr的选项，
     * 每组只保留一个选中的条目
     */
    AdapterView.OnItemClickListener mListViewItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The group reset below sets the clicked row checked again after this toggle. A click
            // therefore always leaves its row checked, and clicking a checked row does not clear
            // it.
            if (mList.get(position).isChecked()) {
                mList.get(position).setChecked(false);
            } else {
                mList.get(position).setChecked(true);
            }

            // Example: clicking row 2 clears rows 0 to 4, checks row 2 and stores
            // nsa_lte_lock_config2. Clicking row 7 clears rows 5 to 9 and stores
            // nsa_nr_lock_config2.
            if (position < LTE_SETTINGS_COUNT) {
                for (int i = 0; i < LTE_SETTINGS_COUNT; i++) {
                    mList.get(i).setChecked(false);
                }
                mList.get(position).setChecked(true);
                mCurrentLteKeyName = mList.get(position).getKeyName();
                LogUtil.d(TAG, "LTE onItemClick:" + mCurrentLteKeyName);
            } else {
                for (int i = LTE_SETTINGS_COUNT; i < mList.size(); i++) {
                    mList.get(i).setChecked(false);
                }
                mList.get(position).setChecked(true);
                mCurrentNrKeyName = mList.get(position).getKeyName();
                LogUtil.d(TAG, "NR onItemClick:" + mCurrentNrKeyName);
            }
            mAdapter.notifyDataSetChanged();
        }
    };

    private View.OnClickListener mConfirmBtnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            LogUtil.d(TAG, "OnClickListener: mCurrentLteKeyName = " + mCurrentLteKeyName
                    + ";mCurrentNrKeyName = " + mCurrentNrKeyName);
            // A key is still empty only when no row of its group has been clicked and none was
            // saved, so both groups need a choice before anything is sent.
            if ("".equals(mCurrentLteKeyName) || "".equals(mCurrentNrKeyName)) {
                Toast.makeText(DpdtNsaSettings.this, "pls choose more than two items", Toast.LENGTH_SHORT).show();
            } else {
                //set NSA status
                int lteStatusNumber = getLteStatusNumber(mCurrentLteKeyName);
                // The same lookup serves both groups because the NR keys have their own cases.
                // Each valid key yields 0 for its free option or 1 to 4 for lock configs 0 to 3.
                int nrStatusNumber = getLteStatusNumber(mCurrentNrKeyName);
                // -1 means a key matched no case; then nothing is sent or saved.
                if (lteStatusNumber != -1 && nrStatusNumber != -1) {
                    setNsaStatus(lteStatusNumber, nrStatusNumber);
                    // setNsaStatus only logs the device reply, so the keys are saved whatever the
                    // answer was. updateDate reads them back the next time the screen opens.
                    mEditor.putString("nsa_lte_selected_key", mCurrentLteKeyName);
                    mEditor.putString("nsa_nr_selected_key", mCurrentNrKeyName);
                    mEditor.commit();
                    // mHandler was created on the main thread in onCreate, so finish runs there
                    // after the 200 ms delay.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LogUtil.d(TAG, "Runnable: will finish");
                            finish();
                        }
                    }, 200);
                } else {
                    LogUtil.d(TAG, "getLteStatusNumber error");
                }
            }
        }
    };

    /**
     * Builds all ten rows in array order and checks each row whose key equals a saved key. A group
     * with no saved key shows no checked row.
     */
    private void updateDate() {
        String lteSelectedKey = mSharedPreferences.getString("nsa_lte_selected_key", "");
        String nrSelectedKey = mSharedPreferences.getString("nsa_nr_selected_key", "");
        LogUtil.d(TAG, "lteSelectedKey = " + lteSelectedKey
                + ";nrSelectedKey = " + nrSelectedKey);
        // Seeding the current keys here means that confirming without any click resends the saved
        // pair.
        mCurrentLteKeyName = lteSelectedKey;
        mCurrentNrKeyName = nrSelectedKey;
        Items intems = null;
        for (int i = 0; i < mItemKeyNames.length; i++) {
            intems = new Items(getResources().getString(mItemTitleIds[i]));
            intems.setKeyName(mItemKeyNames[i]);
            if (lteSelectedKey.equals(mItemKeyNames[i]) || nrSelectedKey.equals(mItemKeyNames[i])) {
                LogUtil.d(TAG, "initDate:setChecked: " + mItemKeyNames[i]);
                intems.setChecked(true);
            } else {
                intems.setChecked(false);
            }
            mList.add(intems);
        }
        mAdapter.notifyDataSetChanged();
    }

    //get lte/nr status number
    private int getLteStatusNumber(String statusString) {
        // LTE and NR keys share one numbering: free gives 0 and lock_configN gives N+1, e.g.
        // nsa_nr_lock_config2 gives 3. Any other string leaves -1.
        int result = -1;
        switch (statusString) {
            case "nsa_lte_free":
                result = 0;
                break;
            case "nsa_lte_lock_config0":
                result = 1;
                break;
            case "nsa_lte_lock_config1":
                result = 2;
                break;
            case "nsa_lte_lock_config2":
                result = 3;
                break;
            case "nsa_lte_lock_config3":
                result = 4;
                break;
            case "nsa_nr_lock_config0":
                result = 1;
                break;
            case "nsa_nr_lock_config1":
                result = 2;
                break;
            case "nsa_nr_lock_config2":
                result = 3;
                break;
            case "nsa_nr_lock_config3":
                result = 4;
                break;
            case "nsa_nr_free":
                result = 0;
                break;
            default:
                break;
        }
        LogUtil.d(TAG, "getLteStatusNumber: " + result);
        return result;
    }

    /**
     * Maps the pair to a flag: LTE 0 with NR n gives 134 for n=0 and 138+n otherwise, and NR 0
     * with LTE m gives 134+m. When both are 1 to 4 the flag is 143+4(m-1)+(n-1); e.g. LTE 2 and NR
     * 3 give 143+4+2=149. Values outside 0 to 4 send nothing.
     */
    private void setNsaStatus(int lteStatus, int nrStatus) {
        LogUtil.d(TAG, "setNsaStatus: lteStatus = "
                + lteStatus + ";nrStatus = " + nrStatus);
        switch (lteStatus) {
            case 0:
                switch (nrStatus) {
                    case 0:
                        setNsaStatusByFlag(134);
                        break;
                    case 1:
                        setNsaStatusByFlag(139);
                        break;
                    case 2:
                        setNsaStatusByFlag(140);
                        break;
                    case 3:
                        setNsaStatusByFlag(141);
                        break;
                    case 4:
                        setNsaStatusByFlag(142);
                        break;
                }
                break;
            case 1:
                switch (nrStatus) {
                    case 0:
                        setNsaStatusByFlag(135);
                        break;
                    case 1:
                        setNsaStatusByFlag(143);
                        break;
                    case 2:
                        setNsaStatusByFlag(144);
                        break;
                    case 3:
                        setNsaStatusByFlag(145);
                        break;
                    case 4:
                        setNsaStatusByFlag(146);
                        break;
                }
                break;
            case 2:
                switch (nrStatus) {
                    case 0:
                        setNsaStatusByFlag(136);
                        break;
                    case 1:
                        setNsaStatusByFlag(147);
                        break;
                    case 2:
                        setNsaStatusByFlag(148);
                        break;
                    case 3:
                        setNsaStatusByFlag(149);
                        break;
                    case 4:
                        setNsaStatusByFlag(150);
                        break;
                }
                break;
            case 3:
                switch (nrStatus) {
                    case 0:
                        setNsaStatusByFlag(137);
                        break;
                    case 1:
                        setNsaStatusByFlag(151);
                        break;
                    case 2:
                        setNsaStatusByFlag(152);
                        break;
                    case 3:
                        setNsaStatusByFlag(153);
                        break;
                    case 4:
                        setNsaStatusByFlag(154);
                        break;
                }
                break;
            case 4:
                switch (nrStatus) {
                    case 0:
                        setNsaStatusByFlag(138);
                        break;
                    case 1:
                        setNsaStatusByFlag(155);
                        break;
                    case 2:
                        setNsaStatusByFlag(156);
                        break;
                    case 3:
                        setNsaStatusByFlag(157);
                        break;
                    case 4:
                        setNsaStatusByFlag(158);
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sends the flag as "dpdt <flag>", e.g. "dpdt 149". The reply is only logged and is not
     * returned to the caller.
     */
    private void setNsaStatusByFlag(int flag) {
        LogUtil.d(TAG, "setNsaStatusByFlag:flag = " + flag);
        String rsp = AppFeature.sendMessage("dpdt " + flag);
        LogUtil.d(TAG, "setNsaStatusByFlag:rsp = " + rsp);
    }

    /**
     * One list row: the title shown, the preference key the row stands for, and the checked flag
     * that getView copies into the checkbox.
     */
    class Items implements Serializable {

        public String getKeyName() {
            return keyName;
        }

        public void setKeyName(String keyName) {
            this.keyName = keyName;
        }

        private String keyName;

        private String title;
        private boolean isChecked;

        public Items(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public boolean isChecked() {
            return isChecked;
        }

        public void setChecked(boolean checked) {
            isChecked = checked;
        }
    }

    /**
     * Shows the activity's own mList, so changes the click listener makes to the Items appear
     * after notifyDataSetChanged.
     */
    class MyAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;
        private Context context;
        private ArrayList<Items> list;

        public MyAdapter(ArrayList<Items> list, Context context) {
            this.context = context;
            this.list = list;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row reuses the ViewHolder stored in its tag. The text and the checkbox
            // are therefore set on every call, so a reused view never keeps the state of the row
            // it showed before.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.dpdt_nsa_settings_item, null);
                holder.tv = (TextView) convertView.findViewById(R.id.nsa_item_tv);
                holder.cb = (CheckBox) convertView.findViewById(R.id.nsa_item_cb);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.tv.setText(list.get(position).getTitle());
            if (list.get(position).isChecked()) {
                LogUtil.d(TAG, "set checkbox checked");
                holder.cb.setChecked(true);
            } else {
                holder.cb.setChecked(false);
            }
            return convertView;
        }

        public class ViewHolder {
            TextView tv;
            CheckBox cb;
        }
    }
}
