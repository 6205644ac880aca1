/*
 * Builds this screen's verification items from a fixed key array. Every key keeps its slot, and
 * unavailable items are marked hidden through isHide instead of being removed. Items hide based on
 * feature flags, file existence, system properties or values stored through PropertiesUtil, and a
 * few get a summary line from string resources. onStart fills mShowItem first and then passes it
 * to the base class.
 */
package com.cymerio.engineermode.verifytest;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.PropertiesUtil;
import com.cymerio.engineermode.utils.SystemUtil;

public class EngineerVerifyTest3 extends EngineerVerifyTestBase {
    public static final String TAG = "EngineerVerifyTest3";

    public static final String[] mTestItemString = {
            "quality_cts_check_key",
            "quality_cts_key",
            "quality_auto_test_key",
            "quality_oled_hbm_key",
            "quality_battery_debug_key",
            "quality_battery_temperature_protect_key",
            "quality_high_temperature_protect_key",
            "quality_debug_port_key",
            "quality_5g_debug_port_key",
            "quality_keep_screen_bright",
            "headphone_liquid_detect_key",
            "quality_high_usb_current_mode"
    };
    /**
     * Holds one VerifyItem per key at the same index as mTestItemString. The slots stay null until
     * getShowItems runs.
     */
    public VerifyItem[] mShowItem = new VerifyItem[mTestItemString.length];;

    @Override
    public void onStart() {
        super.onStart();
        LogUtil.d(TAG, "onStart");
        getShowItems();
        // This call must come after getShowItems so the base class receives filled items rather
        // than null slots.
        setmDefaultItemString(mShowItem);
    }

    void getShowItems() {
        for(int i = 0; i < mTestItemString.length; i++) {
            // Each start replaces every slot with a fresh item, so hide flags and summaries from
            // an earlier start do not carry over.
            mShowItem[i] = new VerifyItem();
            mShowItem[i].itemString = mTestItemString[i];
            mShowItem[i].itemShowName = mVerifyStringTable.get(mTestItemString[i]);
            mShowItem[i].isHide = false;
            // Every item on this screen is shown with a checkbox.
            mShowItem[i].needCheckBox = true;
            if ("quality_engineermode_reversed".equals(mShowItem[i].itemString)) {
                if (!SystemUtil.isSupportMultiDisplay(mActivity)) {
                    mShowItem[i].isHide = true;
                }
            }
            if ("lcm_test".equals(mShowItem[i].itemString)) {
                if(!"persist.sys.bbkem".equals("yes")) {
                    mShowItem[i].isHide = true;
                }
            }
            if ("quality_5g_debug_port_key".equals(mShowItem[i].itemString)){
                // The 5G debug port item is visible only when the feature flag is set.
                if (!AppFeature.BBK_5G_DIAG_SOCKET_SUPPORT) {
                    mShowItem[i].isHide = true;
                }
            }
            // PropertiesUtil is fetched on each iteration, but only the three stored-value keys
            // below read from it.
            PropertiesUtil util = PropertiesUtil.getLastInstance();
            if ("quality_cts_key".equals(mShowItem[i].itemString)) {
                // The default "0" means a key with no stored value hides the item, the same as a
                // stored "0". Any other stored value leaves it visible.
                String value1 = util.readString("quality_cts_key", "0");
                if (value1.equals("0")) {
                    mShowItem[i].isHide = true;
                }
            }
            if ("quality_cts_check_key".equals(mShowItem[i].itemString)) {
                String value1 = util.readString("quality_cts_check_key", "0");
                if (value1.equals("0")) {
                    mShowItem[i].isHide = true;
                }
            }
            if ("quality_battery_temperature_protect_key".equals(mShowItem[i].itemString)) {
                String value1 = util.readString("quality_battery_temperature_protect_key", "0");
                if (value1.equals("0")) {
                    mShowItem[i].isHide = true;
                }
            }
            if ("quality_high_temperature_protect_key".equals(mShowItem[i].itemString)){
                // The summary is only text and does not affect visibility.
                mShowItem[i].summaryString = getString(R.string.disable_high_temperature_protect_sub);
            }
            if ("quality_oled_hbm_key".equals(mShowItem[i].itemString)) {
                // The item is shown only when this sysfs node exists.
                if (!(AppFeature.isFileExist("/sys/lcm/oled_hbm"))) {
                    mShowItem[i].isHide = true;
                }
            }
            if ("quality_keep_screen_bright".equals(mShowItem[i].itemString)) {
                mShowItem[i].summaryString = getString(R.string.invalid_after_phone_restart);
            }
            if ("quality_high_usb_current_mode".equals(mShowItem[i].itemString)) {
                mShowItem[i].summaryString = getString(R.string.high_usb_current_mode_note);
                // The item is hidden unless the property is exactly "yes", and the default "no"
                // hides it when the property is unset. The summary is set before this check, so a
                // hidden item still carries its note.
                String flag = SystemUtil.getSystemProperty("sys.engineermode.authorized", "no");
                if (!flag.equals("yes")) {
                    mShowItem[i].isHide = true;
                }
            }
        }
    }

}
