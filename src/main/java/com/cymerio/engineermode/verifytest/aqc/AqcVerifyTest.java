/*
 * Runs a checklist of device checks in which each list row opens a settings screen, another app or
 * an in-app test, and each row's pass or fail result is kept in the private "AQCTest" preferences
 * file. initData is a hook that fills the rows through initArrayListData, and the adapter wraps
 * that same mListData list. A row click saves the row index and an in-progress flag, then starts
 * the target for a result. Most rows come back with INTENT_DIALOG_REQUEST, which opens a
 * normal/wrong dialog whose answer is written to preferences and shown as a row icon. The
 * "aqc_other" row starts a chain through mListDataOther with INTENT_NO_DIALOG_REQUEST, and each
 * returned "aqc_result" extra moves the chain one step.
 */
package com.cymerio.engineermode.verifytest.aqc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.BatteryTestScreen;
import com.cymerio.engineermode.CalibrationsTest;
import com.cymerio.engineermode.DoubleFlashLightTest;
import com.cymerio.engineermode.ElectricTorchTestActivity;
import com.cymerio.engineermode.FingerTouchActivity;
import com.cymerio.engineermode.OtgTest;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.audio.ElectricSoundTest;
import com.cymerio.engineermode.audio.MainEchoTest;
import com.cymerio.engineermode.audio.MultiMicTest;
import com.cymerio.engineermode.coollight.CoolLightActivity;
import com.cymerio.engineermode.keycode.AqcButtonTest;
import com.cymerio.engineermode.motor.MotorTestScreen;
import com.cymerio.engineermode.nfc.NfcNormalTest;
import com.cymerio.engineermode.sensor.GyroscopeOISTestTab;
import com.cymerio.engineermode.sensor.GyroscopeTestTab;
import com.cymerio.engineermode.sensor.cct.CctTest;
import com.cymerio.engineermode.sensor.laser.LaserFocusTest;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.verifytest.lcm.LcmChooseTest;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is also the dialog's button listener, so the result dialog from showDialog reports
 * back to onClick here.
 */
public class AqcVerifyTest extends Activity implements DialogInterface.OnClickListener {

    private static final String TAG = "AqcVerifyTest";

    /**
     * Result codes are stored as ints under each item's key: 0 shows no icon, 1 shows the pass
     * icon and 2 shows the fail icon.
     */
    private static final int TEST_RESULT_DEFAULT = 0;
    private static final int TEST_RESULT_PASS = 1;
    private static final int TEST_RESULT_FAIL = 2;

    private ListView mListView;
    private ListItemAdapter mListItemAdapter;

    private AlertDialog mAlertDialog;

    /**
     * Rows shown in the list, in display order, and mCurrentTest indexes into this list.
     */
    private List<ItemInfo> mListData = new ArrayList<ItemInfo>();

    /**
     * -1 means no row has been chosen yet. showDialog checks for this value before indexing
     * mListData.
     */
    private int mCurrentTest = -1;
    /**
     * Step index into mListDataOther for the chained tests. handleItemClick sets it to 0 for the
     * "aqc_other" row, and onActivityResult moves it by one step on each return.
     */
    private int mCurrentOtherTest = -1;

    /**
     * Keys used in this file are "is_aqc_testing", "current_aqc_test", "current_test" and each
     * item's mItemString, which holds that item's result.
     */
    private SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor mEditor;

    /**
     * In-memory copy of the "is_aqc_testing" preference. It is always written to the editor and
     * committed together with the preference.
     */
    private boolean mAQCIsTesting;

    public static final int INTENT_DIALOG_REQUEST = 1;
    public static final int INTENT_NO_DIALOG_REQUEST = 2;

    /**
     * Chained tests reached only through the "aqc_other" flow. They are never shown in the list.
     */
    private List<ItemInfo> mListDataOther = new ArrayList<ItemInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aqc_verify_screen);

        mListView = (ListView) findViewById(R.id.aqc_list_view);

        // A private preferences file survives restarts, so results and the in-progress flag carry
        // over between launches.
        mSharedPreferences = getSharedPreferences("AQCTest", Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();

        // initData runs before the adapter is built, so the rows it adds are present at the first
        // draw.
        initData();

        mListItemAdapter = new ListItemAdapter(this, R.layout.list_item, mListData);
        mListView.setAdapter(mListItemAdapter);

        mListView.setOnItemClickListener(mOnItemClickListener);

        LogUtil.d(TAG, "onCreate debug version : 1.09 ");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The row index saved by the click listener is read back, so a recreated activity still
        // knows which row was last launched.
        mCurrentTest = mSharedPreferences.getInt("current_aqc_test", -1);
        LogUtil.d(TAG, "onResume mCurrentTest = " + mCurrentTest);
        // 1、查询是否在测试中退出
        if (mSharedPreferences.getBoolean("is_aqc_testing", false)
                && (mCurrentTest < mListData.size() - 1) && (mCurrentTest != -1)) {
            // The dialog is reshown only when the flag is still set and the index is between 0 and
            // size-2. For example, with 5 rows an index of 4 or -1 gets no dialog. On a normal
            // return, onActivityResult runs before onResume and clears the flag, so this branch
            // does not prompt twice.
            showDialog();
        }

        // The flag is cleared on every resume, so the reminder dialog appears at most once for an
        // interrupted test.
        mAQCIsTesting = false;
        mEditor.putBoolean("is_aqc_testing", mAQCIsTesting);
        mEditor.commit();

        // 2、读取测试项状态
        for (int i = 0; i < mListData.size(); i++) {
            ItemInfo itemInfo = mListData.get(i);
            // Each row's result is loaded using its mItemString as the key. Items that were never
            // tested have no key, so they fall back to 0 and show no icon.
            itemInfo.mTestResult = mSharedPreferences.getInt(itemInfo.mItemString,
                    TEST_RESULT_DEFAULT);
            mListData.set(i, itemInfo);
        }
        mListItemAdapter.notifyDataSetChanged();
    }

    /**
     * Maps an item key to the Intent that the click listener launches. A key that matches no
     * branch returns a blank Intent with no action or target.
     */
    protected Intent handleItemClick(String itemString) {
        Intent intent = new Intent();
        if ("aqc_about_phone".equals(itemString)) {
            intent.setAction(Settings.ACTION_DEVICE_INFO_SETTINGS);
        }else if ("aqc_phone".equals(itemString)) {
            intent = new Intent(Intent.ACTION_CALL_BUTTON);
        }else if ("aqc_file_manager".equals(itemString)) {
            // getLaunchIntentForPackage returns null when the package has no launcher activity,
            // which triggers the fallback chain below.
            intent = getPackageManager().getLaunchIntentForPackage("com.android.filemanager");
            if (intent == null) {
                // 兼容google device
                LogUtil.d(TAG, "use : com.google.android.apps.nbu.files");
                intent = new Intent();
                intent = getPackageManager().getLaunchIntentForPackage("com.google.android.apps.nbu.files");
                if (intent == null) {
                    intent = new Intent();
                    // This last fallback carries only a package name. If nothing resolves, the
                    // ActivityNotFoundException catch in the click listener absorbs the failure.
                    intent.setPackage("com.google.android.apps.nbu.files");
                }
            }
            // Launch intents include FLAG_ACTIVITY_NEW_TASK, and startActivityForResult with that
            // flag delivers a cancelled result at once. Removing the flag keeps the result, and so
            // the dialog, from arriving before the user has tested.
            intent.removeFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }else if ("aqc_music".equals(itemString)) {
            intent = getPackageManager().getLaunchIntentForPackage("com.android.bbkmusic");
            if (intent == null) {
                intent = new Intent();
                intent.setPackage("com.android.bbkmusic");
            }
        }else if ("aqc_video".equals(itemString)) {
            intent = getPackageManager().getLaunchIntentForPackage("com.android.VideoPlayer");
            if (intent == null) {
                intent = new Intent();
                intent.setPackage("com.android.VideoPlayer");
            }else {
                intent.removeFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }else if ("aqc_radio".equals(itemString)) {
            intent = getPackageManager().getLaunchIntentForPackage("com.vivo.FMRadio");
            if (intent == null) {
                intent = new Intent();
                intent.setPackage("com.vivo.FMRadio");
            }else {
                intent.removeFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }else if ("aqc_compass".equals(itemString)) {
            intent = getPackageManager().getLaunchIntentForPackage("com.vivo.compass");
            if (intent == null) {
                intent = new Intent();
                intent.setPackage("com.vivo.compass");
            }else {
                intent.removeFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }else if ("aqc_camera".equals(itemString)) {
            intent.setAction(android.provider.MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
        }else if ("aqc_blue_tooth".equals(itemString)) {
            intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
        }else if ("aqc_wifi".equals(itemString)) {
            intent.setAction(Settings.ACTION_WIFI_SETTINGS);
        } else if ("aqc_fingerprint".equals(itemString)) {
            // A vendor action is tried first. isHaveActivity checks whether any activity resolves
            // it, and if none does, the standard fingerprint settings action is used instead.
            intent.setAction("android.intent.vivo.VivoTempSecurity");
            if (!isHaveActivity(intent)) {
                LogUtil.d(TAG, "set action : android.settings.FINGERPRINT_SETTINGS");
                intent.setAction("android.settings.FINGERPRINT_SETTINGS");
            }
        }else if ("aqc_side_key".equals(itemString)) {
            // Explicit package and class target. If that app is absent, launching it fails into
            // the listener's catch.
            ComponentName componentName = new ComponentName("com.ndt.sidekey",
                    "com.ndt.sidekey.demo.core.DemoDisplayActivity");
            intent.setClassName(componentName.getPackageName(), componentName.getClassName());
        } else if ("aqc_flash_light".equals(itemString)) {
            // A build feature flag chooses between the two-light flash test and the single torch
            // test.
            if (AppFeature.BBK_DOUBLE_FLASH_LIGHT) {
                intent.setClass(this, DoubleFlashLightTest.class);
            } else {
                intent.setClass(this, ElectricTorchTestActivity.class);
            }
        }else if ("aqc_brightness".equals(itemString)) {
            intent.setAction(Settings.ACTION_DISPLAY_SETTINGS);
        } else if ("aqc_nfc".equals(itemString)) {
            intent.setClass(this, NfcNormalTest.class);
        } else if ("cct_test".equals(itemString)) {
            intent.setClass(this, CctTest.class);
        } else if ("aqc_other".equals(itemString)) {
            // AqcButtonTest is launched directly as step 0 of the chain. The first RESULT_OK
            // return then advances to index 1 of mListDataOther.
            mCurrentOtherTest = 0;
            intent.setClass(this, AqcButtonTest.class);
        }
        return intent;
    }

    /**
     * Reports whether the package manager knows pkgName. A null or empty name, or a
     * NameNotFoundException, yields false.
     */
    protected boolean checkAppInstalled(Context mContext, String pkgName) {
        if (pkgName == null || pkgName.isEmpty()) {
            return false;
        }
        PackageInfo packageInfo;
        try {
            packageInfo = mContext.getPackageManager().getPackageInfo(pkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            packageInfo = null;
            e.printStackTrace();
        }
        if (packageInfo == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns true when at least one activity resolves the intent, so the caller can switch to a
     * fallback action before launching.
     */
    private boolean isHaveActivity(Intent intent) {
        if (intent == null) {
            return false;
        }
        LogUtil.d(TAG, "isHaveActivity action = " + intent.getAction());
        PackageManager pm = getPackageManager();
        List<ResolveInfo> actList = pm.queryIntentActivities(intent, 0);
        if (actList.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Hook for filling the rows. Here it only logs, and rows are added through initArrayListData.
     */
    protected void initData() {
        LogUtil.d(TAG, "initData");
    }

    /**
     * Pairs keys with string resource ids by index, so each id list must be at least as long as
     * its key list, or get(i) throws. A null list in either pair skips that pair. Items are
     * appended, never cleared, so calling this twice duplicates rows.
     */
    protected void initArrayListData(List<String> stringArrayList,
                                     List<Integer> arrayList, List<String> stringArrayListOther, List<Integer> arrayListOther) {
        if (stringArrayList != null && arrayList != null) {
            for (int i = 0; i < stringArrayList.size(); i++) {
                ItemInfo itemInfo = new ItemInfo();
                itemInfo.mItemString = stringArrayList.get(i);
                // The resource id becomes the display name here. An invalid id makes getString
                // throw Resources.NotFoundException.
                itemInfo.mItemName = getResources().getString(arrayList.get(i));
                // Every item starts untested. onResume later replaces this value with the stored
                // result.
                itemInfo.mTestResult = TEST_RESULT_DEFAULT;
                mListData.add(itemInfo);
            }
        }
        if (stringArrayListOther != null && arrayListOther != null) {
            for (int i = 0; i < stringArrayListOther.size(); i++) {
                ItemInfo itemInfo = new ItemInfo();
                itemInfo.mItemString = stringArrayListOther.get(i);
                itemInfo.mItemName = getResources().getString(arrayListOther.get(i));
                itemInfo.mTestResult = TEST_RESULT_DEFAULT;
                mListDataOther.add(itemInfo);
            }
        }
        for (ItemInfo itemInfo : mListData) {
            LogUtil.d(TAG, "mListData = " + itemInfo.mItemName + " result = " + itemInfo.mTestResult);
        }

        for (ItemInfo itemInfo : mListDataOther) {
            LogUtil.d(TAG, "mListDataOther = " + itemInfo.mItemName);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.d(TAG, "onActivityResult : requestCode = " + requestCode + "  resultCode=" + resultCode + "  intent=" + data);
        // Dialog tests always prompt, whatever resultCode the launched screen returned, because
        // many of them are plain system screens that set no result.
        if (requestCode == INTENT_DIALOG_REQUEST) {
            //弹出dialog
            showDialog();
            // Clearing the flag here, before onResume runs, stops onResume from showing a second
            // dialog for the same return.
            mAQCIsTesting = false;
            mEditor.putBoolean("is_aqc_testing", mAQCIsTesting);
            mEditor.commit();
        } else if (requestCode == INTENT_NO_DIALOG_REQUEST) {
            // Only RESULT_OK continues the chain. A cancelled return, such as pressing back, ends
            // it at the current step.
            if (resultCode == RESULT_OK) {
                LogUtil.d(TAG, "onActivityResult info : " + data.getStringExtra("aqc_result"));
                String intent = data.getStringExtra("aqc_result");
                if (intent != null) {
                    // "previous" steps back and any other non-null value steps forward. A null
                    // extra leaves the index unchanged, so the same step is launched again.
                    if (intent.equals("previous")) {
                        mCurrentOtherTest--;
                    } else {
                        mCurrentOtherTest++;
                    }
                }
                // Worked example: with 3 chained items at index 2, a forward result gives 3, which
                // fails this check and shows "The last one".
                if (mCurrentOtherTest < mListDataOther.size() && mCurrentOtherTest >= 0) {
                    // The flag is set again for each chained step, because onResume clears it
                    // whenever this activity regains focus.
                    mAQCIsTesting = true;
                    mEditor.putBoolean("is_aqc_testing", mAQCIsTesting);
                    mEditor.commit();
                    Intent intentSelect = new Intent();
                    // Tells the started test that it is running inside this flow.
                    intentSelect.putExtra("is_aqc_testing", true);
                    String itemString = mListDataOther.get(mCurrentOtherTest).mItemString;
                    LogUtil.d(TAG, "itemString = " + itemString + ",mCurrentOtherTest = " + mCurrentOtherTest);
                    // 按键测试
                    if ("aqc_key_button".equals(itemString)) {
                        intentSelect.setClass(this, AqcButtonTest.class);
                        // 酷灯光
                    } else if ("aqc_cool_light".equals(itemString)) {
                        intentSelect.setClass(this, CoolLightActivity.class);

                        // 指示灯测试
                    } else if ("aqc_indicator_light".equals(itemString)) {
                        intentSelect.setClass(this, AqcIndicatorLight.class);

                        // 前置+闪光灯
                    } else if ("aqc_front_camera_light".equals(itemString)) {
                        intentSelect.setClass(this, AqcTelesCameraCoolLight.class);

                        // calibrations
                    } else if ("aqc_calibrations_check".equals(itemString)) {
                        intentSelect.setClass(this, CalibrationsTest.class);
                        // 电池测试
                    } else if ("aqc_battery_test".equals(itemString)) {
                        intentSelect.setClass(this, BatteryTestScreen.class);
                    } else if ("aqc_lcm_three_base_color".equals(itemString)) {
                        intentSelect.setClass(this, LcmChooseTest.class);
                    } else if ("aqc_tp_test".equals(itemString)) {
                        intentSelect.setClass(this, FingerTouchActivity.class);
                    } else if ("aqc_otg_test".equals(itemString)) {
                        intentSelect.setClass(this, OtgTest.class);
                    } else if ("aqc_motor_test".equals(itemString)) {
                        intentSelect.setClass(this, MotorTestScreen.class);

                    } else if ("aqc_gyroscope".equals(itemString)) {
                        intentSelect.setClass(this, GyroscopeTestTab.class);

                    } else if ("aqc_echo".equals(itemString)) {
                        LogUtil.d(TAG, "aqc_echo sleep");
                        AppFeature.sleep(600);
                        intentSelect.setClass(this, MainEchoTest.class);
                    } else if ("aqc_electric_sound".equals(itemString)) {
                        LogUtil.d(TAG, "aqc_electric_sound sleep");
                        AppFeature.sleep(500);
                        intentSelect.setClass(this, ElectricSoundTest.class);
                    } else if ("aqc_sim_hotplug".equals(itemString)) {
                        intentSelect.setClass(this, PreventMissingPullOutSim.class);

                    } else if ("aqc_restore".equals(itemString)) {
                        intentSelect.setClass(this, AqcPCBAndRestore.class);
                        // 激光对焦
                    } else if ("aqc_laser_test_TMF8801".equals(itemString)) {
                        // Both laser items open the same activity and differ only in the
                        // sensor_type extra. The distance extra is fixed at "10cm".
                        intentSelect.putExtra("distance", "10cm");
                        intentSelect.putExtra("sensor_type", "TMF8801");
                        intentSelect.setClass(this, LaserFocusTest.class);
                    } else if ("aqc_laser_test_VL53L3".equals(itemString)) {
                        intentSelect.putExtra("distance", "10cm");
                        intentSelect.putExtra("sensor_type", "VL53L3");
                        intentSelect.setClass(this, LaserFocusTest.class);
                    }else if ("aqc_gyroscope2".equals(itemString)) {
                        intentSelect.setClass(this, GyroscopeOISTestTab.class);
                    } else if ("aqc_multi_mic".equals(itemString)) {
                        intentSelect.setClass(this, MultiMicTest.class);
                    }
                    LogUtil.d(TAG, "will start = " + itemString);
                    // Chained steps reuse INTENT_NO_DIALOG_REQUEST, so each return comes back to
                    // this branch rather than to the dialog.
                    startActivityForResult(intentSelect, INTENT_NO_DIALOG_REQUEST);
                } else {
                    // An index that has left the range stays out of range, and no activity starts.
                    // The next click on "aqc_other" resets it to 0.
                    if (mCurrentOtherTest < 0) {
                        Toast.makeText(this, "The first one", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(this, "The last one", Toast.LENGTH_LONG).show();
                    }

                }

            }
        }
    }

    /**
     * Builds the normal/wrong dialog for the row at mCurrentTest. It returns without showing
     * anything when no row has been chosen.
     */
    private void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.select_result);
        if (-1 == mCurrentTest) {
            LogUtil.d(TAG, "mCurrentTest is not Initialization");
            return;
        }
        // The message joins the row's display name with the question resource, separated by a
        // colon.
        builder.setMessage(mListData.get(mCurrentTest).mItemName +
                ":" + getResources().getString(R.string.is_test_result_normal));
        // Both buttons call this activity's onClick, which tells them apart by the which argument.
        builder.setPositiveButton(R.string.normal, this);
        builder.setNegativeButton(R.string.wrong, this);
        mAlertDialog = builder.create();
        mAlertDialog.show();
    }

    /**
     * 当测试结果（测试正常、测试异常）
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // mCurrentTest is valid here, because showDialog never builds the dialog while it is -1.
        ItemInfo itemInfo = mListData.get(mCurrentTest);
        switch (which) {
            case AlertDialog.BUTTON_NEGATIVE:
                // The result is saved before the in-memory item changes, so the stored value and
                // the icon agree after a restart.
                writeToSharedPreference(TEST_RESULT_FAIL);
                itemInfo.mTestResult = TEST_RESULT_FAIL;
                break;
            case AlertDialog.BUTTON_POSITIVE:
                writeToSharedPreference(TEST_RESULT_PASS);
                itemInfo.mTestResult = TEST_RESULT_PASS;
                break;
            default:
                break;
        }
        mListData.set(mCurrentTest, itemInfo);
        try {
            Thread.sleep(100);
        } catch (Exception e) {
            LogUtil.d(TAG, "the sleep thread is:" + e.getMessage());
        }
        mListItemAdapter.notifyDataSetChanged();
    }

    /**
     * Stores the result under the current item's key and the index under "current_test". commit
     * writes synchronously before returning.
     */
    private void writeToSharedPreference(int result) {
        mEditor.putInt(mListData.get(mCurrentTest).mItemString, result);
        mEditor.putInt("current_test", mCurrentTest);
        mEditor.commit();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LogUtil.d(TAG, "onConfigurationChanged = " + newConfig);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.d(TAG, "onPause");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogUtil.d(TAG, "intent = " + intent);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtil.d(TAG, "onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "onDestroy");
    }

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // The index is recorded first, so a later showDialog or onClick targets this row.
            mCurrentTest = position;
            String selectedItemString = mListData.get(position).mItemString;
            LogUtil.d(TAG, "selectedItemString: " + selectedItemString);

            Intent intent = handleItemClick(selectedItemString);

            // The flag and index are committed before launching, so onResume can detect a test
            // that was left mid-run even if this activity is recreated.
            mAQCIsTesting = true;
            mEditor.putBoolean("is_aqc_testing", mAQCIsTesting);
            mEditor.putInt("current_aqc_test", mCurrentTest);
            mEditor.commit();
            intent.putExtra("is_aqc_testing", true);

            try {
                if (position < mListData.size()) {
                    // The chained tests open only when every other row is already PASS. For
                    // example, if any other row is FAIL or untested, only a reminder toast
                    // appears.
                    if ("aqc_other".equals(selectedItemString)) {
                        boolean isAllTestPass = true;
                        for(int i = 0; i < mListData.size(); i++) {
                           ItemInfo itemInfo = mListData.get(i);
                            if (!"aqc_other".equals(itemInfo.mItemString) && itemInfo.mTestResult != TEST_RESULT_PASS) {
                                isAllTestPass = false;
                                break;
                            }
                        }

                        if (isAllTestPass) {
                             startActivityForResult(intent, INTENT_NO_DIALOG_REQUEST);
                           } else {
                             Toast.makeText(AqcVerifyTest.this, getResources().getString(R.string.other_test_remind), Toast.LENGTH_LONG).show();
                           }
                    } else if ("oqc_factory_reset".equals(selectedItemString)) {
                        boolean isAllTestPass = true;
                        for(int i = 0; i < mListData.size(); i++) {
                            ItemInfo itemInfo = mListData.get(i);
                            if(!"oqc_factory_reset".equals(itemInfo.mItemString) && itemInfo.mTestResult != TEST_RESULT_PASS) {
                                isAllTestPass = false;
                                break;
                            }
                        }

                        if (isAllTestPass) {
                            startActivityForResult(intent, INTENT_NO_DIALOG_REQUEST);
                        } else {
                            Toast.makeText(AqcVerifyTest.this, getResources().getString(R.string.oqc_restore_test_remind), Toast.LENGTH_LONG).show();
                        }

                    } else {
                        // Every other row comes back through the INTENT_DIALOG_REQUEST branch,
                        // which asks for a result.
                        startActivityForResult(intent, INTENT_DIALOG_REQUEST);
                    }
                }
            } catch (ActivityNotFoundException e) {
                LogUtil.d(TAG, "ActivityNotFoundException");
            }
        }
    };

    /**
     * Binds each ItemInfo to a row showing its name and a pass or fail icon, reusing recycled
     * views through ViewHolder.
     */
    private class ListItemAdapter extends ArrayAdapter<ItemInfo> {
        private int mResource;
        private Context mContext = null;
        private LayoutInflater mInflater;

        public ListItemAdapter(Context context, int resource,
                               List<ItemInfo> objects) {
            super(context, resource, objects);
            this.mContext = context;
            this.mResource = resource;
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView,
                            ViewGroup parent) {
            LogUtil.d(TAG, "position = " + position + "    mCurrentTest = " + mCurrentTest);
            View view = convertView;
            ItemInfo mItemInfo = getItem(position);
            ViewHolder mViewHolder;
            if (view == null) {
                // A new row is inflated only when there is no recycled view. Its holder is stored
                // as the view tag so later calls skip findViewById.
                view = mInflater.inflate(mResource, null);
                mViewHolder = new ViewHolder();
                mViewHolder.mText = (TextView) view.findViewById(R.id.item_name);
                mViewHolder.mIcon = (ImageView) view.findViewById(R.id.item_icon);
                view.setTag(mViewHolder);
            } else {
                mViewHolder = (ViewHolder) view.getTag();
            }

            if (mItemInfo != null) {
                // update current list item information
                mViewHolder.mText.setText(mItemInfo.mItemName);
                int result = mItemInfo.mTestResult;
                // 显示当前选中项
                if (mCurrentTest == position) {
                    view.setBackgroundResource(R.drawable.list_item_selector);
                } else {
                    view.setBackgroundResource(R.drawable.list_item_normal_selector);
                }

                if (position >= mListData.size()) {
                    mViewHolder.mText.setTextColor(Color.BLUE);
                }

                if (result == TEST_RESULT_PASS) {
                    mViewHolder.mIcon.setImageResource(R.drawable.pass);
                    mViewHolder.mIcon.setVisibility(View.VISIBLE);
                } else if (result == TEST_RESULT_FAIL) {
                    mViewHolder.mIcon.setImageResource(R.drawable.fail);
                    mViewHolder.mIcon.setVisibility(View.VISIBLE);
                } else {
                    // 不显示状态图标
                    mViewHolder.mIcon.setVisibility(View.INVISIBLE);
                }
            }
            return view;
        }
    }

    /**
     * Caches a row's text and icon views between getView calls on a recycled view.
     */
    private class ViewHolder {
        public TextView mText;
        public ImageView mIcon;
    }

    /**
     * mItemString is both the dispatch key in handleItemClick and the preferences key for the
     * result. mItemName is the displayed text, and mTestResult holds 0, 1 or 2.
     */
    private class ItemInfo {
        public String mItemName;
        public String mItemString;
        public int mTestResult;
    }
}
