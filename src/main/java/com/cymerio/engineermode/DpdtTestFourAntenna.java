/*
 * An engineering-mode screen that shows and changes antenna switch settings by sending text
 * commands through AppFeature.sendMessage and reading replies such as "ok 0". onCreate builds a
 * list of CommonItem rows, shows them in a RecyclerView through DpdtAdapter, and drops the rows
 * not shown on this device. Each onResume posts mRunnable, which queries several "dpdt" commands
 * and rewrites the row summaries. Row clicks, dialog choices and checkbox changes in the adapter
 * send set commands, and most of them re-post mRunnable 100 ms later so the rows show the queried
 * state. Each refresh also saves the current NSA state code to shared preferences as a pair of
 * LTE/NR key names.
 */
package com.cymerio.engineermode;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.verifytest.MyCheckBox;

import java.util.ArrayList;
import java.util.List;

public class DpdtTestFourAntenna extends Activity {

    private static final String TAG = "DpdtTestFourAntenna";

    /**
     * Rows in display order, filled by initTestItems and trimmed in onCreate; DpdtAdapter is built
     * over this same list reference.
     */
    ArrayList<CommonItem> mItems = new ArrayList<>();
    RecyclerView recyclerView;
    DpdtAdapter mAdapter;

    private final String CommonItem_FLOATING_SWITCH_KEY = "CommonItem_floating_switch_key";
    private final String CommonItem_ANTENNA_ON_KEY = "CommonItem_antenna_on_key";
    private final String CommonItem_TUNER_STATE_KEY = "CommonItem_tuner_state_key";

    private final String CommonItem_ANTENNA_DEFAULT_KEY = "CommonItem_antenna_default_key";
    private final String CommonItem_ANTENNA_CURRENT_KEY = "CommonItem_antenna_current_key";

    private CommonItem floatingSwitchCommonItem;
    private CommonItem antennaOnCommonItem;
    private CommonItem antennaDefaultCommonItem;
    private CommonItem antennaCurrentCommonItem;
    private CommonItem tunerStateCommonItem;

    private String mCurrent = null;
    private String mDefault = null;

    private SharedPreferences mSharedPref;
    private SharedPreferences.Editor mEditor;
    /**
     * True only on the PD1728F_EX model; mRunnable updates the tuner summary only when this is
     * set.
     */
    private boolean isTunerSupport = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.engineermode_layout);
        recyclerView = findViewById(R.id.engineermode_recyclerview);

        mAdapter = new DpdtAdapter(this, mItems);
        recyclerView.setAdapter(mAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        initTestItems();
        // The current-antenna row is built but taken out of the list, so it is not shown. The
        // field still holds the object and mRunnable keeps writing its summary, so initTestItems
        // must run before any refresh.
        mItems.remove(antennaCurrentCommonItem);
        // Only PD1728F_EX keeps the tuner row; on every other model it is removed and tuner
        // replies are ignored.
        if ("PD1728F_EX".equals(AppFeature.getProductModel())) {
            isTunerSupport = true;
        } else {
            mItems.remove(tunerStateCommonItem);
        }

        // The Handler is created on the main thread, so mRunnable and every command it sends run
        // there. It must exist before onResume posts to it.
        mHandler = new Handler();
    }

    private Handler mHandler;

    @Override
    protected void onResume() {
        super.onResume();

        LogUtil.d(TAG, "onResume");
        // mEditor is used by updateSharedPref, which mRunnable calls, so the preferences must be
        // opened before the post below.
        mSharedPref = getSharedPreferences("com.cymerio.engineermode", MODE_PRIVATE);
        mEditor = mSharedPref.edit();

        // The floating-switch checkbox mirrors whether DpdtService is found among the running
        // services, not the stored "dpdt_floating" flag.
        boolean serviceState = isServiceWork("com.cymerio.engineermode.DpdtService");
        floatingSwitchCommonItem.setChecked(serviceState);

        // A zero delay still defers the refresh until onResume has returned and the looper reaches
        // the message.
        mHandler.postDelayed(mRunnable, 0);

    }

    /**
     * Asks ActivityManager for up to 200 running services and returns true on the first one whose
     * class name equals serviceName. It returns false when the list is null or nothing matches.
     */
    private boolean isServiceWork(String serviceName) {

        boolean isWork = false;
        ActivityManager myManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningService = myManager.getRunningServices(200);

        if (runningService == null) {
            LogUtil.v(TAG, "service list null");
            return false;
        } else {
            LogUtil.v(TAG, "List.size():" + runningService.size());
        }

        // Scanning from the end does not change the result, because the loop stops at the first
        // match in either direction.
        for (int i = runningService.size() - 1; i >= 0; i--) {
            if (serviceName.equals(runningService.get(i).service.getClassName())) {
                isWork = true;
                LogUtil.v(TAG, "position:" + i);
                break;
            }
        }

        return isWork;
    }

    /**
     * Sends five query commands one after another, logs the raw replies, then maps each reply to a
     * row summary. A null or unexpected reply shows "error".
     */
    Runnable mRunnable = new Runnable() {

        @Override
        public void run() {
            final String current = AppFeature.sendMessage("dpdt 4");
            final String nsa_dpdt8 = AppFeature.sendMessage("dpdt 8");
            final String nsa_dpdt159 = AppFeature.sendMessage("dpdt 159");
            final String tunerMAAT = AppFeature.sendMessage("dpdt 123");
            final String toggleSwitch = AppFeature.sendMessage("dpdt 131");

            LogUtil.d(TAG, "current: " + current + " nsa_dpdt8: " + nsa_dpdt8 + " tunerMAAT:" + tunerMAAT
                    + " nsa_dpdt159: " + nsa_dpdt159 + " toggleSwitch: " + toggleSwitch);
            // mRunnable already runs on the main thread through mHandler, so this block runs at
            // once rather than being queued.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The reply to "dpdt 4" maps "ok 0" to up-lock and "ok 1" to down-lock;
                    // anything else, including null, shows "error".
                    if (current != null && current.equals("ok 0")) {
                        antennaCurrentCommonItem.setSummary(getString(R.string.antenna_up_lock));
                    } else if (current != null && current.equals("ok 1")) {
                        antennaCurrentCommonItem.setSummary(getString(R.string.antenna_down_lock));
                    } else {
                        antennaCurrentCommonItem.setSummary("error");
                    }

                    // "ok -1" means off and "ok 0" means on. On an error reply only the summary
                    // changes, and the checkbox keeps its last state.
                    if (toggleSwitch != null && toggleSwitch.equals("ok -1")) {
                        antennaOnCommonItem.setSummary("Off");
                        antennaOnCommonItem.setChecked(false);
                    } else if (toggleSwitch != null && toggleSwitch.equals("ok 0")) {
                        antennaOnCommonItem.setSummary("On");
                        antennaOnCommonItem.setChecked(true);
                    } else {
                        antennaOnCommonItem.setSummary("error");
                    }

                    // A null result from parsing the "dpdt 159" reply shows "error" on the default
                    // row and skips the preference update.
                    final Integer parsedNsaState = DpdtUtils.parseOkNumber(nsa_dpdt159);
                    if (parsedNsaState != null) {
                        int NsaNasState = parsedNsaState;
                        final String StrNas;
                        final String Str234G;
                        // Code 0 reads as free and 0xFF (255) as "NSA:null"; any other code goes
                        // to DpdtUtils.getSummaryForNSA. In every branch, the line built from the
                        // "dpdt 8" reply comes first and the NSA line second.
                        if (NsaNasState == 0) {
                            StrNas = "NSA:" + getString(R.string.lte_free_nr_free);
                            Str234G = DpdtUtils.setSummaryFor234G(nsa_dpdt8, DpdtTestFourAntenna.this);
                            antennaDefaultCommonItem.setSummary(Str234G + "\n" + StrNas);
                        } else if (NsaNasState == 0xFF) {
                            StrNas = "NSA:null";
                            Str234G = DpdtUtils.setSummaryFor234G(nsa_dpdt8, DpdtTestFourAntenna.this);
                            antennaDefaultCommonItem.setSummary(Str234G + "\n" + StrNas);
                        } else {
                            StrNas = DpdtUtils.getSummaryForNSA(NsaNasState, DpdtTestFourAntenna.this);
                            Str234G = DpdtUtils.setSummaryFor234G(nsa_dpdt8, DpdtTestFourAntenna.this);
                            antennaDefaultCommonItem.setSummary(Str234G + "\n" + StrNas);
                        }
                        // The same code is saved on every refresh; for example, 255 stores "null"
                        // for both keys.
                        updateSharedPref(NsaNasState);
                    } else {
                        antennaDefaultCommonItem.setSummary("error");
                    }

                    if (isTunerSupport) {
                        // "ok 6" means the tuner is on and "ok 2" means it is off; any other reply
                        // shows "error".
                        if (tunerMAAT != null && tunerMAAT.equals("ok 6")) {
                            tunerStateCommonItem.setSummary(getString(R.string.tuner_state_on));
                        } else if (tunerMAAT != null && tunerMAAT.equals("ok 2")) {
                            tunerStateCommonItem.setSummary(getString(R.string.tuner_state_off));
                        } else {
                            tunerStateCommonItem.setSummary("error");
                        }
                    }

                    // A single rebind after all the summaries have been set, so the list redraws
                    // once per refresh.
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Builds the dialog choices. The two lock entries are always present, and four more are added
     * only when DpdtService.NSA_SOLUTION is set. Positions must line up with the switch cases in
     * showDefaultAntennaSelectDialog, so without NSA only cases 0 and 1 can be chosen.
     */
    private String[] initAntennaList() {
        ArrayList<String> listItemArray = new ArrayList<String>();
        listItemArray.add(getString(R.string.antenna_up_lock));
        listItemArray.add(getString(R.string.antenna_down_lock));
        if (DpdtService.NSA_SOLUTION) {
            listItemArray.add(getString(R.string.antenna_config2));
            listItemArray.add(getString(R.string.antenna_config3));
            listItemArray.add(getString(R.string.open_antenna_switch));
            listItemArray.add(getString(R.string.nsa_antenna_switch_test));
        }

        String[] mlist = new String[listItemArray.size()];
        for (int i = 0; i < listItemArray.size(); i++) {
            mlist[i] = listItemArray.get(i);
        }
        return mlist;
    }

    private void showDefaultAntennaSelectDialog() {
        final String[] selectAntennaList = initAntennaList();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(selectAntennaList, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String response = null;
                switch (which) {
                    case 0:
                        // On models whose name contains "PD1950" the up and down commands are
                        // swapped: up sends "dpdt 7" here and down sends "dpdt 6".
                        if (AppFeature.getProductModel().contains("PD1950")) {
                            response = AppFeature.sendMessage("dpdt 7");
                        } else {
                            response = AppFeature.sendMessage("dpdt 6");
                        }
                        // The summary changes only on a reply starting with "ok"; on failure the
                        // old text stays until the next refresh.
                        if (response != null && response.startsWith("ok")) {
                            antennaDefaultCommonItem.setSummary(getString(R.string.antenna_up_lock));
                        }
                        break;
                    case 1:
                        if (AppFeature.getProductModel().contains("PD1950")) {
                            response = AppFeature.sendMessage("dpdt 6");
                        } else {
                            response = AppFeature.sendMessage("dpdt 7");
                        }
                        if (response != null && response.startsWith("ok")) {
                            antennaDefaultCommonItem.setSummary(getString(
                                    R.string.antenna_down_lock));
                        }
                        break;
                    case 2:
                        response = AppFeature.sendMessage("dpdt 132");
                        if (response != null && response.startsWith("ok")) {
                            antennaDefaultCommonItem.setSummary(getString(
                                    R.string.antenna_config2));
                        }
                        break;
                    case 3:
                        response = AppFeature.sendMessage("dpdt 133");
                        if (response != null && response.startsWith("ok")) {
                            antennaDefaultCommonItem.setSummary(getString(R.string.antenna_config3));
                        }
                        break;
                    case 4:
                        // Sends the same command as checking the antenna-on box, and changes the
                        // on/off row, not the default row.
                        response = AppFeature.sendMessage("dpdt 1");
                        if (response != null && response.startsWith("ok")) {
                            antennaOnCommonItem.setSummary(getString(R.string.open_antenna_switch));
                            antennaOnCommonItem.setChecked(true);
                        }
                        break;
                    case 5:
                        // Opens DpdtNsaSettings without sending any command.
                        Intent intent = new Intent(DpdtTestFourAntenna.this, DpdtNsaSettings.class);
                        startActivity(intent);
                        break;
                }

                // Runs after every choice, so the query 100 ms later replaces the summaries set
                // above with the reported state.
                mHandler.postDelayed(mRunnable, 100);
            }
        });
        builder.setCancelable(true);
        builder.create().show();
    }

    // Maps the NSA state code to the selected LTE/NR preference keys.
    private void updateSharedPref(int value) {
        // Codes not handled by the switch leave both keys as empty strings, and those empty
        // strings are what gets saved.
        String keyLte = "";
        String keyNr = "";

        LogUtil.d(TAG, "setSummaryForNSA : " + value);

        // Each code selects one LTE key and one NR key. For example, 231 selects
        // "nsa_lte_lock_config0" with "nsa_nr_lock_config3", and 0 selects both free keys.
        switch (value) {
            case 176:
                keyLte = "nsa_lte_lock_config2";
                keyNr = "nsa_nr_free";
                break;
            case 208:
                keyLte = "nsa_lte_lock_config1";
                keyNr = "nsa_nr_free";
                break;
            case 231:
                keyLte = "nsa_lte_lock_config0";
                keyNr = "nsa_nr_lock_config3";
                break;
            case 224:
                keyLte = "nsa_lte_lock_config0";
                keyNr = "nsa_nr_free";
                break;
            case 219:
                keyLte = "nsa_lte_lock_config1";
                keyNr = "nsa_nr_lock_config2";
                break;
            case 237:
                keyLte = "nsa_lte_lock_config0";
                keyNr = "nsa_nr_lock_config1";
                break;
            case 222:
                keyLte = "nsa_lte_lock_config1";
                keyNr = "nsa_nr_lock_config0";
                break;
            case 215:
                keyLte = "nsa_lte_lock_config1";
                keyNr = "nsa_nr_lock_config3";
                break;
            case 183:
                keyLte = "nsa_lte_lock_config2";
                keyNr = "nsa_nr_lock_config3";
                break;
            case 119:
                keyLte = "nsa_lte_lock_config3";
                keyNr = "nsa_nr_lock_config3";
                break;
            case 126:
                keyLte = "nsa_lte_lock_config3";
                keyNr = "nsa_nr_lock_config0";
                break;
            case 235:
                keyLte = "nsa_lte_lock_config0";
                keyNr = "nsa_nr_lock_config2";
                break;
            case 123:
                keyLte = "nsa_lte_lock_config3";
                keyNr = "nsa_nr_lock_config2";
                break;
            case 221:
                keyLte = "nsa_lte_lock_config1";
                keyNr = "nsa_nr_lock_config1";
                break;
            case 190:
                keyLte = "nsa_lte_lock_config2";
                keyNr = "nsa_nr_lock_config0";
                break;
            case 187:
                keyLte = "nsa_lte_lock_config2";
                keyNr = "nsa_nr_lock_config2";
                break;
            case 125:
                keyLte = "nsa_lte_lock_config3";
                keyNr = "nsa_nr_lock_config1";
                break;
            case 238:
                keyLte = "nsa_lte_lock_config0";
                keyNr = "nsa_nr_lock_config0";
                break;
            case 189:
                keyLte = "nsa_lte_lock_config2";
                keyNr = "nsa_nr_lock_config1";
                break;
            case 255:  // nsa null
                keyLte = "null";
                keyNr = "null";
                break;
            case 0:
                keyLte = "nsa_lte_free";
                keyNr = "nsa_nr_free";
                break;
            case 7:
                keyLte = "nsa_lte_free";
                keyNr = "nsa_nr_lock_config3";
                break;
            case 14:
                keyLte = "nsa_lte_free";
                keyNr = "nsa_nr_lock_config0";
                break;
            case 13:
                keyLte = "nsa_lte_free";
                keyNr = "nsa_nr_lock_config1";
                break;
            case 11:
                keyLte = "nsa_lte_free";
                keyNr = "nsa_nr_lock_config2";
                break;
            case 112:
                keyLte = "nsa_lte_lock_config3";
                keyNr = "nsa_nr_free";
                break;
        }
        LogUtil.d(TAG, "updateSharedPref: lteKeyName = " + keyLte + ";nrKeyName = " + keyNr);
        // Both keys are written together on every refresh, so a reader always sees a pair from the
        // same code.
        mEditor.putString("nsa_lte_selected_key", keyLte);
        mEditor.putString("nsa_nr_selected_key", keyNr);
        // commit writes synchronously, so this disk write happens on the main thread during each
        // refresh.
        mEditor.commit();
    }

    /**
     * Creates the five rows in display order. Only the floating-switch and antenna-on rows get
     * checkboxes, and these are the rows handled by onPreferenceChangeListener. The row fields are
     * set here and read by mRunnable and the adapter, so this must run before either of them.
     */
    void initTestItems() {
        floatingSwitchCommonItem = new CommonItem(
                "preference_floating_switch_key",
                R.string.dpdt_switch);
        floatingSwitchCommonItem.setNeedCheckBox(true);
        mItems.add(floatingSwitchCommonItem);

        antennaOnCommonItem = new CommonItem(
                "preference_antenna_on_key",
                R.string.antenna_on);
        antennaOnCommonItem.setNeedCheckBox(true);
        mItems.add(antennaOnCommonItem);

        antennaDefaultCommonItem = new CommonItem(
                "preference_antenna_default_key",
                R.string.antenna_default);
        mItems.add(antennaDefaultCommonItem);

        antennaCurrentCommonItem = new CommonItem(
                "preference_antenna_current_key",
                R.string.antenna_current);
        mItems.add(antennaCurrentCommonItem);

        tunerStateCommonItem = new CommonItem(
                "preference_tuner_state_key",
                R.string.tuner_state);
        mItems.add(tunerStateCommonItem);
    }

    /**
     * An inner class that reaches the activity's row fields, mHandler and mSharedPref directly. It
     * routes row clicks and checkbox changes to device commands.
     */
    class DpdtAdapter extends CommonAdapter {

        public DpdtAdapter(Context context, ArrayList<CommonItem> mItems) {
            super(context, mItems);
        }

        /**
         * Rows are matched by identity against the activity's fields, so clicks on any other row
         * only trigger the rebind at the end.
         */
        @Override
        public void onClickCallBack(CommonItem curItem) {
            LogUtil.d(TAG, "  clicked: " + getString(curItem.itemShowName));
            String response = null;
            if (curItem == antennaDefaultCommonItem) {
                showDefaultAntennaSelectDialog();
            } else if (curItem == antennaCurrentCommonItem) {
                // Toggles on the shown text: down-lock sends "dpdt 2" and shows up-lock, and
                // up-lock sends "dpdt 3" and shows down-lock. If the summary is "error" or null,
                // nothing is sent.
                CharSequence current = antennaCurrentCommonItem.getSummary();
                if (current != null && current.toString().equals(getString(R.string.antenna_down_lock))) {
                    response = AppFeature.sendMessage("dpdt 2");
                    if (response != null && response.startsWith("ok")) {
                        antennaCurrentCommonItem.setSummary(getString(R.string.antenna_up_lock));
                    }
                } else if (current != null && current.toString().equals(getString(R.string.antenna_up_lock))) {
                    response = AppFeature.sendMessage("dpdt 3");
                    if (response != null && response.startsWith("ok")) {
                        antennaCurrentCommonItem.setSummary(getString(R.string.antenna_down_lock));
                    }
                }
            }  else if (curItem == tunerStateCommonItem) {
                // The same toggle pattern for the tuner: from on it sends "dpdt 122", and from off
                // it sends "dpdt 121".
                CharSequence current = tunerStateCommonItem.getSummary();
                if (current != null && current.toString().equals(getString(R.string.tuner_state_on))) {
                    response = AppFeature.sendMessage("dpdt 122");
                    if (response != null && response.startsWith("ok")) {
                        tunerStateCommonItem.setSummary(getString(R.string.tuner_state_off));
                    }
                } else if (current != null && current.toString().equals(getString(R.string.tuner_state_off))) {
                    response = AppFeature.sendMessage("dpdt 121");
                    if (response != null && response.startsWith("ok")) {
                        tunerStateCommonItem.setSummary(getString(R.string.tuner_state_on));
                    }
                }
            }

            // Unlike the dialog and the checkboxes, this path does not re-post mRunnable. The
            // shown text stays as set here until the next refresh.
            notifyDataSetChanged();
        }

        @Override
        public void onPreferenceChangeListener(MyCheckBox key, boolean status1) {
            String response = null;
            Intent mIntent = new Intent();
            boolean status = Boolean.valueOf(status1);

            // The changed checkbox is identified by comparing its checkBoxString with each row's
            // item string.
            if (key.checkBoxString.equals(floatingSwitchCommonItem.getItemString())) {
                // The service is named by an explicit package and class. The "dpdt_floating" flag
                // is saved before the service is started or stopped.
                mIntent.setClassName("com.cymerio.engineermode", "com.cymerio.engineermode.DpdtService");
                floatingSwitchCommonItem.setChecked(status);
                if (status) {
                    mSharedPref.edit().putBoolean("dpdt_floating", true).commit();
                    startService(mIntent);
                } else {
                    mSharedPref.edit().putBoolean("dpdt_floating", false).commit();
                    stopService(mIntent);
                }
            } else if (key.checkBoxString.equals(antennaOnCommonItem.getItemString())) {
                LogUtil.d(TAG, "status: " + status);
                // The checkbox takes the new state before the command is sent. If the reply is not
                // "ok...", the box keeps that state, the summary is not updated and no refresh is
                // posted.
                antennaOnCommonItem.setChecked(status);
                if (status) {
                    // Checking the box sends "dpdt 1" and unchecking sends "dpdt 0". Each success
                    // schedules a refresh after 100 ms.
                    response = AppFeature.sendMessage("dpdt 1");
                    if (response != null && response.startsWith("ok")) {
                        antennaOnCommonItem.setSummary("On");
                        mHandler.postDelayed(mRunnable, 100);
                    }
                } else {
                    response = AppFeature.sendMessage("dpdt 0");
                    if (response != null && response.startsWith("ok")) {
                        antennaOnCommonItem.setSummary("Off");
                        mHandler.postDelayed(mRunnable, 100);
                    }
                }
            }
        }
    }
}
