/*
 * Shows an engineering screen for antenna-related "dpdt" settings as a list of items whose
 * summaries are built from text replies to AppFeature.sendMessage commands. onCreate builds the
 * list and removes the items this product does not show. onResume restores the floating-switch
 * checkbox from shared preferences, then starts a thread that queries three states and writes them
 * into the items on the UI thread. The adapter callbacks turn taps and checkbox changes into more
 * commands, and each item is updated only when the reply starts with "ok".
 */
package com.cymerio.engineermode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Toast;

import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.SystemUtil;
import com.cymerio.engineermode.verifytest.MyCheckBox;

import java.util.ArrayList;

public class DpdtTest extends Activity {
    private final String TAG = "DpdtTest";
    private final String CommonItem_FLOATING_SWITCH_KEY = "CommonItem_floating_switch_key";
    private final String CommonItem_ANTENNA_ON_KEY = "CommonItem_antenna_on_key";
    private final String CommonItem_TUNER_STATE_KEY = "CommonItem_tuner_state_key";
    private final String CommonItem_ANTENNA_DEFAULT_KEY = "CommonItem_antenna_default_key";
    private final String CommonItem_ANTENNA_CURRENT_KEY = "CommonItem_antenna_current_key";

    /**
     * The items are kept in fields so the callbacks can identify them by reference (curItem ==
     * ...) and the query thread can update them, even after they are removed from mItems.
     */
    private CommonItem floatingSwitchCommonItem;
    private CommonItem antennaOnCommonItem;
    private CommonItem tunerStateCommonItem;
    private CommonItem antennaDefaultCommonItem;
    private CommonItem antennaCurrentCommonItem;

    RecyclerView recyclerView;
    DpdtAdapter mAdapter;

    private Handler mHandler = new Handler();
    private SharedPreferences mSharedPref;
    private String mCurrent = null;
    private String mDefault = null;
    /**
     * Set only in onCreate for product PD1728F_EX. It decides whether the query result for the
     * tuner item is written, because that item is off the list on other products.
     */
    private boolean isTunerSupport = false;

    /**
     * The adapter gets this same list, so removing an item here takes it off the screen while its
     * field still points to it.
     */
    ArrayList<CommonItem> mItems = new ArrayList<CommonItem>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.engineermode_layout);
        recyclerView = (RecyclerView) findViewById(R.id.engineermode_recyclerview);
        mAdapter = new DpdtAdapter(this, mItems);
        recyclerView.setAdapter(mAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        initTestItems();
        // The current-antenna item is always removed. The query thread still sets its summary,
        // which is harmless because the object is still held in its field.
        mItems.remove(antennaCurrentCommonItem);
        if (!"PD1728F_EX".equals(AppFeature.getProductModel())) {
            mItems.remove(tunerStateCommonItem);
        } else {
            isTunerSupport = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.d(TAG, "onResume");
        // The preferences handle is set here, not in onCreate, so onPreferenceChangeListener
        // depends on onResume having run first.
        mSharedPref = getSharedPreferences("com.cymerio.engineermode", MODE_PRIVATE);
        boolean status = mSharedPref.getBoolean("dpdt_floating", false);
        floatingSwitchCommonItem.setChecked(status);
        // Each resume starts a new thread so the sendMessage round trips do not block the UI
        // thread. The results come back through runOnUiThread.
        new Thread(mRunnable).start();
    }

    Runnable mRunnable = new Runnable() {

        @Override
        public void run() {
            // The three queries run one after another on the background thread. Any reply may be
            // null; the checks below turn null into "error".
            final String current = AppFeature.sendMessage("dpdt 4");
            final String def = AppFeature.sendMessage("dpdt 8");
            final String tunerMAAT = AppFeature.sendMessage("dpdt 123");
            LogUtil.d(TAG, "current: " + current + " def: " + def + " tunerMAAT:" + tunerMAAT);


            // View state must be changed on the UI thread, so every summary update is posted here
            // as one block.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Only the exact replies "ok 0" and "ok 1" are recognised; null or any other
                    // text shows "error".
                    if (current != null && current.equals("ok 0")) {
                        antennaCurrentCommonItem.setSummary(getString(R.string.antenna_up));
                    } else if (current != null && current.equals("ok 1")) {
                        antennaCurrentCommonItem.setSummary(getString(R.string.antenna_down));
                    } else {
                        antennaCurrentCommonItem.setSummary("error");
                    }

                    final Integer parsedState = DpdtUtils.parseOkNumber(def);
                    if (parsedState != null) {
                        // The reply is expected as "ok <n>". The digits start at index 3. A bare
                        // "ok" or a non-numeric tail shows "error", like any other bad reply.
                        int state = parsedState;
                        // Bits 2-3 of the reported number choose the default-antenna text. For
                        // example, "ok 5" gives state 5 (binary 101): (5 >> 2) & 3 = 1, which
                        // shows antenna_down on most models and antenna_up on PD1950.
                        if (((state >> 2) & 0x03) == 0) {
                            // TD1703 uses the double-dpdt passthrough/swap strings, and PD1950
                            // reverses the up/down mapping. The first check reads the model from
                            // SystemUtil, the second from AppFeature.
                            if (SystemUtil.getProductModel().contains("TD1703")) {
                                antennaDefaultCommonItem
                                        .setSummary(getString(R.string.double_dpdt_passthrough));
                            } else {
                                if (AppFeature.getProductModel().contains("PD1950")) {
                                    antennaDefaultCommonItem
                                            .setSummary(getString(R.string.antenna_down));
                                } else {
                                    antennaDefaultCommonItem.setSummary(getString(R.string.antenna_up));
                                }
                            }
                        } else if (((state >> 2) & 0x03) == 0x01) {
                            if (SystemUtil.getProductModel().contains("TD1703")) {
                                antennaDefaultCommonItem.setSummary(getString(R.string.double_dpdt_swap));
                            } else {
                                if (AppFeature.getProductModel().contains("PD1950")) {
                                    antennaDefaultCommonItem.setSummary(getString(R.string.antenna_up));
                                } else {
                                    antennaDefaultCommonItem
                                            .setSummary(getString(R.string.antenna_down));
                                }
                            }
                        } else {
                            // A value of 2 or 3 in bits 2-3 has no mapping.
                            antennaDefaultCommonItem.setSummary("error");
                        }

                        // Bits 0-1 give the on/off state. With "ok 5", 5 & 3 = 1 shows "On" and
                        // ticks the box. A value of 2 or 3 shows "error" and leaves the checkbox
                        // as it was.
                        if ((state & 0x03) == 0) {
                            antennaOnCommonItem.setSummary("Off");
                            antennaOnCommonItem.setChecked(false);
                        } else if ((state & 0x03) == 0x01) {
                            antennaOnCommonItem.setSummary("On");
                            antennaOnCommonItem.setChecked(true);
                        } else {
                            antennaOnCommonItem.setSummary("error");
                        }
                    } else {
                        antennaOnCommonItem.setSummary("error");
                        antennaDefaultCommonItem.setSummary("error");
                    }

                    // tuner state
                    if (isTunerSupport) {
                        // Only "ok 6" and "ok 2" are mapped to tuner text; anything else shows
                        // "error".
                        if (tunerMAAT != null && tunerMAAT.equals("ok 6")) {
                            tunerStateCommonItem.setSummary(getString(R.string.tuner_state_on));
                        } else if (tunerMAAT != null && tunerMAAT.equals("ok 2")) {
                            tunerStateCommonItem.setSummary(getString(R.string.tuner_state_off));
                        } else {
                            tunerStateCommonItem.setSummary("error");
                        }
                    }
                    // One refresh after all summaries are set redraws every item at once.
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    };

    /**
     * Items appear in the order they are added. onCreate removes some of them afterwards, so it
     * must call this first.
     */
    void initTestItems() {
        floatingSwitchCommonItem = new CommonItem("preference_floating_switch_key", R.string.dpdt_switch);
        // Items with a checkbox report changes through onPreferenceChangeListener; the others
        // report taps through onClickCallBack.
        floatingSwitchCommonItem.setNeedCheckBox(true);
        mItems.add(floatingSwitchCommonItem);

        antennaOnCommonItem = new CommonItem("preference_antenna_on_key", R.string.antenna_on);
        antennaOnCommonItem.setNeedCheckBox(true);
        mItems.add(antennaOnCommonItem);

        antennaDefaultCommonItem = new CommonItem("preference_antenna_default_key", R.string.antenna_default);
        mItems.add(antennaDefaultCommonItem);

        antennaCurrentCommonItem = new CommonItem("preference_antenna_current_key", R.string.antenna_current);
        mItems.add(antennaCurrentCommonItem);

        tunerStateCommonItem = new CommonItem("preference_tuner_state_key", R.string.tuner_state);
        mItems.add(tunerStateCommonItem);
    }

    /**
     * Inner class so the callbacks can reach the activity's item fields and shared preferences
     * directly.
     */
    class DpdtAdapter extends CommonAdapter {

        public DpdtAdapter(Context context, ArrayList<CommonItem> mItems) {
            super(context, mItems);
        }

        @Override
        public void onClickCallBack(CommonItem curItem) {
            LogUtil.d(TAG, "  clicked: " + curItem.itemShowName);
            String response;
            Toast.makeText(DpdtTest.this, curItem.getItemShowName(), Toast.LENGTH_SHORT).show();
            // Each toggle reads the item's current summary and sends the command for the opposite
            // state. If the summary matches neither string (for example "error"), nothing is sent.
            // The summary changes only when the reply starts with "ok", so a failed command leaves
            // the display unchanged.
            if (curItem == antennaDefaultCommonItem) {
                CharSequence desc = antennaDefaultCommonItem.getSummary();
                // TD1703 alternates between swap ("dpdt 6") and passthrough ("dpdt 7").
                if (SystemUtil.getProductModel().contains("TD1703")) {
                    if (desc != null && desc.toString().equals(getString(R.string.double_dpdt_swap))) {
                        response = AppFeature.sendMessage("dpdt 6");
                        if (response != null && response.startsWith("ok")) {
                            antennaDefaultCommonItem.setSummary(getString(R.string.double_dpdt_passthrough));
                        }
                    } else if (desc != null && desc.toString().equals(getString(R.string.double_dpdt_passthrough))) {
                        response = AppFeature.sendMessage("dpdt 7");
                        if (response != null && response.startsWith("ok")) {
                            antennaDefaultCommonItem.setSummary(getString(R.string.double_dpdt_swap));
                        }
                    }
                } else {
                    // PD1950 sends "dpdt 7" where other models send "dpdt 6", matching its
                    // reversed up/down display in the query code. For example, on a non-PD1950
                    // model, a summary of antenna_down sends "dpdt 6" and, after an ok reply,
                    // shows antenna_up.
                    if (desc != null && desc.toString().equals(getString(R.string.antenna_down))) {
                        if (AppFeature.getProductModel().contains("PD1950")) {
                            response = AppFeature.sendMessage("dpdt 7");
                        } else {
                            response = AppFeature.sendMessage("dpdt 6");
                        }
                        if (response != null && response.startsWith("ok")) {
                            antennaDefaultCommonItem.setSummary(getString(R.string.antenna_up));
                        }
                    } else if (desc != null && desc.toString().equals(getString(R.string.antenna_up))) {
                        if (AppFeature.getProductModel().contains("PD1950")) {
                            response = AppFeature.sendMessage("dpdt 6");
                        } else {
                            response = AppFeature.sendMessage("dpdt 7");
                        }
                        if (response != null && response.startsWith("ok")) {
                            antennaDefaultCommonItem.setSummary(getString(R.string.antenna_down));
                        }
                    }
                }
            } else if (curItem == antennaCurrentCommonItem) {
                CharSequence desc = antennaCurrentCommonItem.getSummary();
                if (desc != null && desc.toString().equals(getString(R.string.antenna_down))) {
                    response = AppFeature.sendMessage("dpdt 2");
                    if (response != null && response.startsWith("ok")) {
                        antennaCurrentCommonItem.setSummary(getString(R.string.antenna_up));
                    }
                } else if (desc != null && desc.toString().equals(getString(R.string.antenna_up))) {
                    response = AppFeature.sendMessage("dpdt 3");
                    if (response != null && response.startsWith("ok")) {
                        antennaCurrentCommonItem.setSummary(getString(R.string.antenna_down));
                    }
                }

            } else if (curItem == tunerStateCommonItem) {
                // The tuner item is on the list only on PD1728F_EX, so this branch can only be
                // reached there.
                CharSequence desc = tunerStateCommonItem.getSummary();
                if (desc != null && desc.toString().equals(getString(R.string.tuner_state_on))) {
                    response = AppFeature.sendMessage("dpdt 122");
                    if (response != null && response.startsWith("ok")) {
                        tunerStateCommonItem.setSummary(getString(R.string.tuner_state_off));
                    }
                } else if (desc != null && desc.toString().equals(getString(R.string.tuner_state_off))) {
                    response = AppFeature.sendMessage("dpdt 121");
                    if (response != null && response.startsWith("ok")) {
                        tunerStateCommonItem.setSummary(getString(R.string.tuner_state_on));
                    }
                }
            }
            // The list is refreshed after every tap, even when no summary changed.
            notifyDataSetChanged();
        }

        @Override
        public void onPreferenceChangeListener(MyCheckBox preference, boolean newValue) {
            String response;
            Intent intent = new Intent();
            boolean state = Boolean.valueOf(newValue);

            // The floating switch writes "dpdt_floating", the key onResume reads back, and starts
            // or stops DpdtService by explicit class name. commit writes the value before the
            // service call.
            if (preference.checkBoxString.equals(floatingSwitchCommonItem.getItemString())) {
                intent.setClassName("com.cymerio.engineermode",
                        "com.cymerio.engineermode.DpdtService");
                floatingSwitchCommonItem.setChecked(state);
                if (state) {
                    mSharedPref.edit().putBoolean("dpdt_floating", true).commit();
                    startService(intent);
                } else {
                    mSharedPref.edit().putBoolean("dpdt_floating", false).commit();
                    stopService(intent);
                }
            } else if (preference.checkBoxString.equals(antennaOnCommonItem.getItemString())) {
                LogUtil.d(TAG, "status: " + state);
                // The checked state is stored before the command is sent. If the reply is not ok,
                // the box keeps its new state while the summary keeps its old text until the next
                // query in onResume.
                antennaOnCommonItem.setChecked(state);
                if (state) {
                    response = AppFeature.sendMessage("dpdt 1");
                    if (response != null && response.startsWith("ok")) {
                        antennaOnCommonItem.setSummary("On");
                        notifyDataSetChanged();
                    }
                } else {
                    response = AppFeature.sendMessage("dpdt 0");
                    if (response != null && response.startsWith("ok")) {
                        antennaOnCommonItem.setSummary("Off");
                        notifyDataSetChanged();
                    }
                }
            }
        }

    }
}
