/*
 * Builds the test queue in AutoTestHelper from the stored item switches and the cycle count.
 */
package com.cymerio.engineermode.verifytest.interference;

import android.content.Context;

import com.cymerio.engineermode.utils.LogUtil;

public class AutoTestItems {
    private static final String TAG = "interference.AutoTestItems";

    /**
     * Appends one cycle of enabled items in the fixed order camera, sensor, bad screen, reboot; on
     * first read the first three default to on and reboot to off, and getBoolParameter stores
     * those defaults.
     */
    private static void initIntFTestQueue() {
        boolean cameraSwitch = AutoTestItemParameters.getBoolParameter(AutoTestItemParameters.KEY_ITEM_CAMERA_SWITCH,
                true);
        boolean sensorSwitch = AutoTestItemParameters.getBoolParameter(AutoTestItemParameters.KEY_ITEM_SENSOR_SWITCH,
                true);
        boolean badScreenSwitch = AutoTestItemParameters.getBoolParameter(
                AutoTestItemParameters.KEY_ITEM_BAD_SCREEN_SWITCH, true);
        boolean rebootSwitch = AutoTestItemParameters.getBoolParameter(AutoTestItemParameters.KEY_ITEM_REBOOT_SWITCH,
                false);
        if (cameraSwitch) {
            AutoTestHelper.setItems(AutoTestHelper.TAG_INTF_CAMERA);
        }

        if (sensorSwitch) {
            AutoTestHelper.setItems(AutoTestHelper.TAG_INTF_SENSOR);
        }

        if (badScreenSwitch) {
            AutoTestHelper.setItems(AutoTestHelper.TAG_INTF_BAD_SCREEN);
        }
        if (rebootSwitch) {
            AutoTestHelper.setItems(AutoTestHelper.TAG_INTF_REBOOT);
        }
    }

    public static void initQueue(Context context) {
        int num = 0;

        // Reset first so a rebuild does not append to an old queue; each cycle repeats the same
        // items, e.g. a count of 2 with the default switches gives camera, sensor, bad screen
        // twice (six entries), and a count of 0 or less leaves the queue empty.
        AutoTestHelper.resetItemsQueue();
        num = AutoTestItemParameters.getIntParameter(AutoTestItemParameters.KEY_MAX_CYCLE_COUNT,
                AutoTestItemParameters.DEFAULT_NUM_CYCLE);
        for (int i = 0; i < num; i++) {
            initIntFTestQueue();
        }
        LogUtil.d(TAG, " AutoTestHelper.mTestItemsQueue.size()" + AutoTestHelper.mTestItemsQueue.size());
    }
}
