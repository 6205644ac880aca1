/*
 * Builds the outgoing quality-check list and turns each tapped entry into an Intent for a system
 * settings screen, an installed app or one of this package's test activities. initData keeps one
 * list of item keys and one of string resource ids, drops the radio, music and video entries when
 * their package is not installed, and passes both lists to the parent's initArrayListData.
 * handleItemClick maps a key back to an Intent and returns it to the parent class. The lifecycle
 * overrides only call through to the parent and log.
 */
package com.cymerio.engineermode.verifytest.aqc;

import android.content.Intent;
import android.content.res.Configuration;
import android.provider.Settings;

import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OqcVerifyTest extends AqcVerifyTest {
    private static final String TAG = "OqcVerifyTest";
    /**
     * Entry i here pairs with entry i of mItemNameArray, and removals below are made from both
     * lists by value, so the two arrays must name the same items in the same order.
     */
    private String[] mItemStringArray = {"aqc_about_phone", "aqc_file_manager"
            , "aqc_music", "aqc_video", "aqc_radio", "aqc_blue_tooth"
            , "oqc_read_imei", "oqc_factory_reset"};
    private int[] mItemNameArray = {R.string.aqc_about_phone, R.string.aqc_file_manager, R.string.aqc_music
            , R.string.aqc_video, R.string.aqc_radio, R.string.aqc_blue_tooth, R.string.oqc_read_imei, R.string.oqc_factory_reset};

    @Override
    protected void initData() {
        LogUtil.d(TAG, "initData");
        List<String> tempSysAppStringList = Arrays.asList(mItemStringArray);
        // Arrays.asList returns a fixed-size list whose remove throws
        // UnsupportedOperationException, so it is copied into an ArrayList before entries are
        // dropped.
        List<String> sysAppStringArrayList = new ArrayList<String>(tempSysAppStringList);
        List<Integer> sysAppNameArrayList = new ArrayList<Integer>();
        for (int id : mItemNameArray) {
            sysAppNameArrayList.add(id);
        }
        // Items whose app is not installed are removed from the list
        if (!checkAppInstalled(this, "com.vivo.FMRadio")) {
            sysAppStringArrayList.remove("aqc_radio");
            // The Integer cast selects remove(Object); with a bare int, remove(int index) would
            // treat the resource id as a position and throw IndexOutOfBoundsException.
            sysAppNameArrayList.remove((Integer) R.string.aqc_radio);
        }

        if (!checkAppInstalled(this, "com.android.bbkmusic")) {
            sysAppStringArrayList.remove("aqc_music");
            sysAppNameArrayList.remove((Integer) R.string.aqc_music);
        }

        if (!checkAppInstalled(this, "com.android.VideoPlayer")) {
            sysAppStringArrayList.remove("aqc_video");
            sysAppNameArrayList.remove((Integer) R.string.aqc_video);
        }

        initArrayListData(sysAppStringArrayList, sysAppNameArrayList, null, null);
    }

    @Override
    protected Intent handleItemClick(String itemString) {
        Intent intent = new Intent();
        if ("aqc_about_phone".equals(itemString)) {
            intent.setAction(Settings.ACTION_DEVICE_INFO_SETTINGS);
        } else if ("aqc_file_manager".equals(itemString)) {
            // Tries the first file manager's launcher Intent, then a second package's, and if both
            // are missing falls back to a bare Intent that only names a package, with no action or
            // component.
            intent = getPackageManager().getLaunchIntentForPackage("com.android.filemanager");
            if (intent == null) {
                LogUtil.d(TAG, "use : " + "com.google.android.apps.nbu.files");
                intent = new Intent();
                intent = getPackageManager().getLaunchIntentForPackage("com.google.android.apps.nbu.files");
                if (intent == null) {
                    intent = new Intent();
                    intent.setPackage("com.android.filemanager");
                }
            }
            // getLaunchIntentForPackage sets FLAG_ACTIVITY_NEW_TASK, and clearing it stops the app
            // being forced into a new task when it is launched from this screen.
            intent.removeFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else if ("aqc_music".equals(itemString)) {
            intent = getPackageManager().getLaunchIntentForPackage("com.android.bbkmusic");
            if (intent == null) {
                intent = new Intent();
                intent.setPackage("com.android.bbkmusic");
            }
        } else if ("aqc_video".equals(itemString)) {
            intent = getPackageManager().getLaunchIntentForPackage("com.android.VideoPlayer");
            if (intent == null) {
                intent = new Intent();
                intent.setPackage("com.android.VideoPlayer");
            } else {
                intent.removeFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        } else if ("aqc_radio".equals(itemString)) {
            intent = getPackageManager().getLaunchIntentForPackage("com.vivo.FMRadio");
            if (intent == null) {
                intent = new Intent();
                intent.setPackage("com.vivo.FMRadio");
            } else {
                intent.removeFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        } else if ("aqc_blue_tooth".equals(itemString)) {
            intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
        } else if ("oqc_read_imei".equals(itemString)) {
            intent.setClass(this, IMEIInfoActivity.class);
        } else if ("oqc_factory_reset".equals(itemString)) {
            intent.setClass(this, OqcFactoryReset.class);
        }
        // For a key that matches no branch this is an empty Intent with no action, class or
        // package.
        return intent;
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

}
