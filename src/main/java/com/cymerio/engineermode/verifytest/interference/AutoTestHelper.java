/*
 * Keeps a process-wide, ordered list of test item tags and maps an item's position to the
 * preference key its result is stored under. The running and paused flags are not held in memory.
 * They live in persist.sys system properties, written as the "1" or "0" markers through
 * SystemUtil, so they can be read back after the process or device restarts. AutoTestItems fills
 * the list, and callers walk it by index, using getLastIndex and getItemFromIndex for bounds.
 */
package com.cymerio.engineermode.verifytest.interference;

import com.cymerio.engineermode.utils.SystemUtil;

import java.util.ArrayList;

public class AutoTestHelper {
    public final static String STATE_RF_TESTING = "1";
    public final static String STATE_RF_FINISHED = "0";
    public final static int REQUEST_CODE = 1001;
    public final static int RESULT_CODE_COMPLETE = 1002;
    public final static int RESULT_CODE_CANCEL = 1003;
    public static final String REBOOT_START_TYPE = "reboot_start_type";

    public static final String TEST_TYPE = "test_type";
    public static final int TYPE_ALL = 0;
    public static final int TYPE_SENSOR_RF_A = 1;
    public static final int TYPE_SENSOR_RF_B = 2;
    public static final String TYPE_LOW_POWER_REBOOT = "low_power_reboot";
    public static final String TYPE_UNKNOWN_REBOOT = "unknown_reboot";
    public static final String TYPE_REBOOT = "reboot";

    public static final String TAG_INTF_CAMERA = "intf_camera";
    public static final String TAG_INTF_SENSOR = "intf_sensor";
    public static final String TAG_INTF_BAD_SCREEN = "intf_bad_screen";
    public static final String TAG_INTF_REBOOT = "intf_reboot";

    /**
     * Static, so its contents are shared by every caller in the process until resetItemsQueue
     * clears them; setItems drops null or empty tags, so every entry is a non-empty string.
     */
    public static ArrayList<String> mTestItemsQueue = new ArrayList<String>();

    /**
     * Returns size minus one, e.g. 2 for three items, or -1 for an empty queue so callers can tell
     * there is nothing to run.
     */
    public static int getLastIndex() {
        int size = mTestItemsQueue.size();
        if (size > 0) {
            return size - 1;
        } else {
            return -1;
        }
    }

    public static void resetItemsQueue() {
        mTestItemsQueue.clear();
    }

    public static void setItems(String item) {
        if (item != null && !item.isEmpty()) {
            mTestItemsQueue.add(item);
        }
    }

    /**
     * An unset property falls back to the finished marker "0", which the endsWith check against
     * "1" rejects, so a device that never started a run reads as not running.
     */
    public static boolean getRunningState() {
        String state = SystemUtil.getSystemProperty("persist.sys.rf_test.state", STATE_RF_FINISHED);
        return STATE_RF_TESTING.endsWith(state);
    }

    public static void setRunningState(boolean isRunning) {
        if (isRunning) {
            SystemUtil.setSystemProperty("persist.sys.rf_test.state", STATE_RF_TESTING);
        } else {
            SystemUtil.setSystemProperty("persist.sys.rf_test.state", STATE_RF_FINISHED);
        }
    }

    /**
     * Same marker scheme as the running state, but kept under its own property so pausing does not
     * touch the running flag.
     */
    public static boolean isTestPaused() {
        String state = SystemUtil.getSystemProperty("persist.sys.rf_test.pause", STATE_RF_FINISHED);
        return STATE_RF_TESTING.endsWith(state);
    }

    public static void shouldPauseTest(boolean isPaused) {
        if (isPaused) {
            SystemUtil.setSystemProperty("persist.sys.rf_test.pause", STATE_RF_TESTING);
        } else {
            SystemUtil.setSystemProperty("persist.sys.rf_test.pause", STATE_RF_FINISHED);
        }
    }

    public static String getItemFromIndex(int index) {
        String item = null;
        int size = mTestItemsQueue.size();
        if (index >= 0 && index < size) {
            item = mTestItemsQueue.get(index);
        }

        return item;
    }

    /**
     * The four known tags map to fixed result keys, so "intf_camera" gives "result_camera" rather
     * than "result_intf_camera"; any other tag gets "result_" prefixed, e.g. "foo" becomes
     * "result_foo".
     */
    public static String getItemResultKeyFromIndex(int index) {
        String itemResultKey = null;
        String item = getItemFromIndex(index);
        if (TAG_INTF_BAD_SCREEN.equals(item)) {
            itemResultKey = AutoTestItemParameters.KEY_RESULT_BAD_SCREEN;
        } else if (TAG_INTF_CAMERA.equals(item)) {
            itemResultKey = AutoTestItemParameters.KEY_RESULT_CAMERA;
        } else if (TAG_INTF_SENSOR.equals(item)) {
            itemResultKey = AutoTestItemParameters.KEY_RESULT_SENSOR;
        } else if (TAG_INTF_REBOOT.equals(item)) {
            itemResultKey = AutoTestItemParameters.KEY_RESULT_REBOOT;
        } else {
            itemResultKey = "result_" + item;
        }
        return itemResultKey;
    }

}
