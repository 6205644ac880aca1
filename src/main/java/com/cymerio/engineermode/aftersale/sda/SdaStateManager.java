package com.cymerio.engineermode.aftersale.sda;

import android.content.Context;
import android.content.SharedPreferences;

import com.cymerio.engineermode.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * State of the after-sale session, shared by the screen, the connect service and the command
 * dispatcher and kept in a preference file, so that init must come before any other call.
 * Connect state: 1 connected to the server, 0 not. Test state: 1 session begun, 2 test found,
 * 3 test started, 5 result saved, 6 error. Results are kept per test id: state 0 pass, -1 fail,
 * 1 not supported.
 */
public class SdaStateManager {

    private static final String TAG = "SdaStateManager";

    private static final String PREF_NAME = "sda_state";
    private static final String KEY_CONNECT_STATE = "connect_state";
    private static final String KEY_TEST_STATE = "test_state";
    private static final String KEY_TEST_ID = "test_id";
    private static final String KEY_RESULT = "result_";

    private static final int TEST_STATE_RESULT_SAVED = 5;

    private static SharedPreferences sPrefs = null;

    public static void init(Context context) {
        sPrefs = context.getApplicationContext().getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
    }

    public static int getConnectState() {
        return sPrefs.getInt(KEY_CONNECT_STATE, 0);
    }

    public static void setConnectState(int state) {
        LogUtil.d(TAG, "setConnectState " + state);
        sPrefs.edit().putInt(KEY_CONNECT_STATE, state).apply();
    }

    public static int getTestState() {
        return sPrefs.getInt(KEY_TEST_STATE, 0);
    }

    public static void setTestState(int state) {
        LogUtil.d(TAG, "setTestState " + state);
        sPrefs.edit().putInt(KEY_TEST_STATE, state).apply();
    }

    public static String getTestId() {
        return sPrefs.getString(KEY_TEST_ID, "");
    }

    /**
     * A new test of an id drops the result of its last run.
     */
    public static void setTestId(String id) {
        LogUtil.d(TAG, "setTestId " + id);
        sPrefs.edit().putString(KEY_TEST_ID, id).remove(KEY_RESULT + id).apply();
    }

    /**
     * Saves the result of the current test and marks it as done.
     */
    public static void saveTestResult(int state, String content, String suggest) {
        String id = getTestId();
        LogUtil.d(TAG, "saveTestResult id = " + id + ", state = " + state + ", content = " + content);
        JSONObject result = new JSONObject();
        try {
            result.put("state", state);
            result.put("content", content);
            result.put("suggest", suggest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sPrefs.edit().putString(KEY_RESULT + id, result.toString())
                .putInt(KEY_TEST_STATE, TEST_STATE_RESULT_SAVED).apply();
    }

    /**
     * Null when the id has no result yet.
     */
    public static SdaTestResult getTestResult(String id) {
        String saved = sPrefs.getString(KEY_RESULT + id, null);
        if (saved == null) {
            return null;
        }
        try {
            JSONObject result = new JSONObject(saved);
            return new SdaTestResult(id, result.getInt("state"), result.optString("content"),
                    result.optString("suggest"));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
