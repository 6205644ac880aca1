/*
 * Stores test settings and results in Android SharedPreferences. Settings go through one static
 * handle on the app's default preferences, and initDefaultPreference must set it before any get or
 * save call; until then getters return their defaults and saves do nothing. Each getter also
 * writes its default back when the key is absent, so the first read seeds the stored
 * configuration. Integers and longs are stored as strings and parsed on read. Results are kept
 * apart in the named result file as one JSON array per key, appended by saveTestResult and parsed
 * back by getTestResults. That file and the current-progress file can be wiped by deleting them
 * outright.
 */
package com.cymerio.engineermode.verifytest.interference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.cymerio.engineermode.utils.LogUtil;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoTestItemParameters {
    private final static String TAG = "AutoTestItemParameters";
    // 防干扰测试相关开关
    public final static String PREFS_NAME_BANDS = "prefs_intf_bands";
    /**
     * Names of separate preference files opened with Context.getSharedPreferences; the delete
     * methods rebuild each file's XML path under the data directory from these names.
     */
    public final static String PREFS_NAME_CURRENT = "prefs_intf_current";
    public final static String PREFS_NAME_RESULT = "prefs_intf_result";

    public static final int DEFAULT_NUM_CYCLE = 1;// 默认执行1次循环测试
    public static final long TIME_DELEY_ITEM_TEST = 30 * 1000; // 两个测试项目的间隔时间

    public static final String KEY_MAX_CYCLE_COUNT = "max_cycle_count";
    public static final String KEY_BANDS_ALL = "bands_all";
    public static final String KEY_BANDS_SELECTED = "bands_selected";
    public static final String KEY_CURRENT_BAND_INDEX = "current_band_index";
    public static final String KEY_CURRENT_ITEM_INDEX = "current_item_index";
    public static final String KEY_ITEM_CAMERA_SWITCH = "intf_camera_switch_key";
    public static final String KEY_ITEM_SENSOR_SWITCH = "int_sensor_switch_key";
    public static final String KEY_ITEM_BAD_SCREEN_SWITCH = "intf_bad_screen_switch";
    public static final String KEY_ITEM_REBOOT_SWITCH = "intf_reboot_switch";

    public final static String TEST_START_TIME = "testStartTime";
    public final static String TEST_END_TIME = "endStartTime";

    public final static String RF_TEST_A_START_TIME = "rf_a_testStartTime";
    public final static String RF_TEST_A_END_TIME = "rf_a_testEndTime";
    public final static String RF_TEST_B_START_TIME = "rf_b_testStartTime";
    public final static String RF_TEST_B_END_TIME = "rf_b_testEndTime";

    // 摄像头测试配置
    public static final String ITEM_PHOTO_PREVIEW_DURATION = "intf_photo_preview_duration";
    public static final String ITEM_RECODER_PREVIEW_DURATION = "intf_recoder_preview_duration";
    public static final String ITEM_CAMERA_NUM = "intf_camera_num";

    // 传感器测试配置
    public static final String ITEM_SENSOR_DURATION = "intf_sensor_duration";
    public static final String ITEM_I2C_TIMEOUT = "intf_i2c_timeout";

    // 电子测试配置
    public static final String ITEM_SENSOR_RF_A_HOURS = "sensor_rf_a_hours";
    public static final String ITEM_SENSOR_RF_A_DURATION = "sensor_rf_a_duration";
    public static final String ITEM_SENSOR_RF_A_I2C_TIMEOUT = "sensor_rf_a_i2c_timeout";
    public static final String ITEM_SENSOR_RF_B_HOURS = "sensor_rf_b_hours";
    public static final String ITEM_SENSOR_RF_B_DURATION = "sensor_rf_b_duration";
    public static final String ITEM_SENSOR_RF_B_I2C_TIMEOUT = "sensor_rf_b_i2c_timeout";

    // 显示屏测试配置
    public static final String ITEM_BAD_SCREEN_NUM = "intf_bad_screen_num";
    public static final String ITEM_BAD_SCREEN_DURATION = "intf_bad_screen_duration";
    public static final String ITEM_BAD_SCREEN_THRESHOLD_PER = "intf_bad_screen_threshold_per";

    // 电子测试开关
    public static final String KEY_OPTIONS_DPDT_STATUS = "intf_dpdt_options";
    public static final String KEY_OPTIONS_PAUSE_WHEN_FAIL = "intf_pause_when_fail_options";
    public static final String KEY_SENSOR_RT_TEST_TYPE = "sensor_rt_test_type"; // 1为传感器A测试，2为传感器B测试

    public static final String KEY_INTF_REBOOT_RUNNING = "intf_reboot_runing";
    public static final String KEY_SENSOR_REBOOT_RUNNING = "sensor_reboot_runing";
    public static final String KEY_ALLOW_FULL_POWER_SWITCH = "intf_allow_full_power_switch";
    public static final String KEY_LOW_POWER_REBOOT_RUNNING = "low_power_reboot_runing";
    // 高温保护
    public static final String KEY_HIGH_TEMPERATURE_PROTECT_SWITCH = "intf_high_temperature_protect_switch";
    // 打开充电控制
    public static final String KEY_CHARGE_CONTROLLER_SWITCH = "intf_charge_controller_switch";
    // 打开低功耗切换
    public static final String KEY_ALLOW_LOW_POWER_SWITCH = "intf_allow_low_power_switch";

    public static final String KEY_RESULT_CAMERA = "result_camera";
    public static final String KEY_RESULT_BAD_SCREEN = "result_bad_screen";
    public static final String KEY_RESULT_SENSOR = "result_sensor";
    public static final String KEY_RESULT_REBOOT = "result_reboot";

    /**
     * Null until initDefaultPreference runs; every typed get and save method checks it and falls
     * back to the default or skips the write when it is null.
     */
    private static SharedPreferences mPreferences = null;

    /**
     * Only the first successful call sets the handle, so later calls with another Context keep the
     * original one; a failure is logged and leaves the handle null.
     */
    public static void initDefaultPreference(Context context) {
        try {
            if (mPreferences == null) {
                mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "e = " + e);
        }
    }

    public static void deleteCurrentPreference(Context context) {
        if (context != null) {
            LogUtil.d(TAG, " deleteCurrentPreference ");
            final String filePath = context.getDataDir().getPath() + "/shared_prefs/" + PREFS_NAME_CURRENT + ".xml";
            // Clearing through the editor first empties the copy the framework keeps in memory for
            // this name, which deleting the XML file alone would leave holding the old values;
            // commit finishes the write before the file is removed.
            context.getSharedPreferences(PREFS_NAME_CURRENT, Context.MODE_PRIVATE).edit().clear().commit();

            // delete this preferences file
            deleteFile(filePath);
        }
    }

    /**
     * A missing file is skipped, the outcome of delete is only logged, and any exception is caught
     * here, so a failed delete never reaches the caller.
     */
    private static void deleteFile(String filePath) {
        try {
            final File file = new File(filePath);
            if (file.exists()) {
                LogUtil.d(TAG, "delete " + file.getName() + ":" + file.delete());
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "delete error:", e);
            e.printStackTrace();
        }
    }

    /**
     * Same clear-then-delete sequence as deleteCurrentPreference, applied to the result file so
     * results from an earlier run are gone.
     */
    public static void deleteTestResult(Context context) {
        if (context != null) {
            LogUtil.e(TAG, "deleteTestResult on test start");
            final String filePath = context.getDataDir().getPath() + "/shared_prefs/" + PREFS_NAME_RESULT + ".xml";
            context.getSharedPreferences(PREFS_NAME_RESULT, Context.MODE_PRIVATE).edit().clear().commit();

            // delete this preferences file
            deleteFile(filePath);
        }
    }

    public static boolean getBoolParameter(String key, boolean defValue) {
        boolean value = defValue;
        if (mPreferences != null && null != key) {
            if (mPreferences.contains(key)) {
                value = mPreferences.getBoolean(key, defValue);
            } else {
                // Seeds the stored default so the key exists from the first read; a later call
                // with a different default still returns the stored value.
                mPreferences.edit().putBoolean(key, defValue).commit();
            }
        }
        return value;
    }

    public static int getIntParameter(String key, int defValue) {
        int value = defValue;
        if (mPreferences != null && null != key) {
            if (mPreferences.contains(key)) {
                // Values are held as strings, so reading the key with getInt would throw
                // ClassCastException; an empty string or a parse failure such as "abc" leaves the
                // default, while "12" yields 12.
                String str = mPreferences.getString(key, "");
                if (str != null && !str.isEmpty()) {
                    try {
                        value = Integer.parseInt(str);
                    } catch (Exception e) {
                        LogUtil.e(TAG, "getIntParameter parse integer error");
                        e.printStackTrace();
                    }
                }
            } else {
                // Written as a string to match how saveIntParameter stores values, so the next
                // read takes the parse branch.
                mPreferences.edit().putString(key, String.valueOf(defValue)).commit();
            }
        }
        return value;
    }

    /**
     * Mirrors getIntParameter with Long.parseLong, so values beyond the int range, e.g.
     * 3000000000, read back intact.
     */
    public static long getLongParameter(String key, long defValue) {
        long value = defValue;
        if (mPreferences != null && null != key) {
            if (mPreferences.contains(key)) {
                String str = mPreferences.getString(key, "");
                if (str != null && !str.isEmpty()) {
                    try {
                        value = Long.parseLong(str);
                    } catch (Exception e) {
                        LogUtil.e(TAG, "getLongParameter parse integer error");
                        e.printStackTrace();
                    }
                }
            } else {
                mPreferences.edit().putString(key, String.valueOf(defValue)).commit();
            }
        }
        return value;
    }

    public static String getStringParameter(String key, String defValue) {
        String value = defValue;
        if (mPreferences != null && null != key) {
            if (mPreferences.contains(key)) {
                value = mPreferences.getString(key, defValue);
            } else {
                mPreferences.edit().putString(key, defValue).commit();
            }
        }
        return value;
    }

    /**
     * A JSONException stops the loop and returns the entries parsed so far, so a malformed element
     * keeps the ones before it and unparseable text gives an empty list.
     */
    public static ArrayList<TestResult> getTestResults(String data) {
        ArrayList<TestResult> list = new ArrayList<TestResult>();
        try {
            JSONArray array = new JSONArray(data);
            int len = array.length();
            for (int i = 0; i < len; i++) {
                JSONObject object = array.getJSONObject(i);
                TestResult result = new TestResult();
                // optString yields an empty string for a missing field, so incomplete entries
                // still become TestResult objects.
                result.setBand(object.optString("band"));
                result.setItemName(object.optString("item"));
                result.restoreReason(object.optString("reason"));
                list.add(result);
            }
        } catch (JSONException e) {
            LogUtil.e(TAG, " getTestResults JSONException : " + e);
            e.printStackTrace();
        }
        return list;
    }

    public static void saveBoolParameter(String key, boolean value) {
        if (mPreferences != null && null != key) {
            // commit blocks until the value is written, so a read right after sees it.
            mPreferences.edit().putBoolean(key, value).commit();
        }
    }

    public static void saveIntParameter(String key, int value) {
        if (mPreferences != null && null != key) {
            // Stored as a string so getIntParameter and getLongParameter can parse it back.
            mPreferences.edit().putString(key, String.valueOf(value)).commit();
        }
    }

    public static void saveLongParameter(String key, long value) {
        if (mPreferences != null && null != key) {
            mPreferences.edit().putString(key, String.valueOf(value)).commit();
        }
    }

    public static void saveStringParameter(String key, String value) {
        if (mPreferences != null && null != key) {
            mPreferences.edit().putString(key, value).commit();
        }
    }

    /**
     * Writes to the result file through the given Context, not the default handle, so it works
     * whether or not initDefaultPreference has run.
     */
    public static void saveTestResult(Context context, TestResult result) {
        if (context != null && result != null) {
            SharedPreferences sp = context.getSharedPreferences(PREFS_NAME_RESULT, Context.MODE_PRIVATE);
            try {
                // Reads the existing array for this result's key, starting from an empty one,
                // appends one object and writes the whole array back; e.g. two saves under the
                // same key leave a two-element array, and any error is logged and dropped.
                String old = sp.getString(result.getPrefName(), "[]");
                JSONArray array = new JSONArray(old);
                JSONObject object = new JSONObject();
                object.put("item", result.getItemName());
                object.put("band", result.getBand());
                object.put("reason", result.getReason());
                array.put(object);
                sp.edit().putString(result.getPrefName(), array.toString()).commit();
            } catch (Exception e) {
                LogUtil.e(TAG, "saveTestResult error:", e);
                e.printStackTrace();
            }
        } else {
            LogUtil.d(TAG, " saveTestResult failed context : " + context + ", testResult: " + result);
        }
    }
}
