/*
 * Interprets text commands shaped like name?key=value&key=value and keeps a table from test id
 * strings to SdaTestItem entries, built once in the constructor from device features. processCmd
 * chooses by prefix among checkbegin, check, check_state, check_result and checkend. None of these
 * prefixes is a prefix of another, so the order of the tests does not change the outcome. It
 * records progress through SdaStateManager and returns a JSON reply echoing the messageid, or null
 * for no reply. A check command launches a test through doTest and startTest. These either start
 * an activity from EngineerAfterSale.mInstance or hand off to SdaApkTest or SdaBackgroudTest.
 */
package com.cymerio.engineermode.aftersale.sda;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.aftersale.EngineerAfterSale;
import com.cymerio.engineermode.fingerprint.FingerPrintUtil;
import com.cymerio.engineermode.utils.FeatureParser;
import com.cymerio.engineermode.utils.LogUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SdaSocketDispatcher {

    private final String TAG = "SdaSocketDispatcher";
    private HashMap<String, SdaTestItem> testItems = null;
    /**
     * Static, so every dispatcher instance shares it. doTest clears it before a launch and sets it
     * after.
     */
    public static boolean isTestStarted = false;

    public SdaSocketDispatcher() {
        initTestItems();
    }

    /**
     * Which ids exist depends on AppFeature flags, fingerprint support, a sysfs file and the back
     * camera count. An id left out here makes a check command record Not Support.
     */
    private void initTestItems() {
        testItems = new HashMap<String, SdaTestItem>();

        testItems.put("926",
                new SdaTestItem(R.string.light_calibration, 
                0, 
                "com.cymerio.engineermode.sensor.LightSensorCalibration", 
                "com.cymerio.engineermode", 
                null, null, false));

        // The infrared entry carries infrared_type 1 or 0, chosen by BBK_UNDER_INFRARED. The entry
        // itself is registered only when BBK_DOUBLE_UNDER_INFRARED is off.
        Bundle infraredCaliExtras = new Bundle();
        if (AppFeature.BBK_UNDER_INFRARED) {
            infraredCaliExtras.putInt("infrared_type", 1);
        } else {
            infraredCaliExtras.putInt("infrared_type", 0);
        }

        if (!AppFeature.BBK_DOUBLE_UNDER_INFRARED) {
            testItems.put("925",
                    new SdaTestItem(R.string.infrared_calibration, 
                    0, 
                    "com.cymerio.engineermode.sensor.InfraredCalibration", 
                    "com.cymerio.engineermode", 
                    null, infraredCaliExtras, false));
        }

        if (AppFeature.BBK_CAMERA_POP_CLIB) {
            testItems.put("924",
                    new SdaTestItem(R.string.camera_pop_calibration, 
                    0, 
                    "com.cymerio.engineermode.cameramotor.engineer.popupcamera.CameraPopCalibration", 
                    "com.cymerio.engineermode", 
                    null, null, false));
        }

        if (AppFeature.BBK_IS_SUPPRT_SIDEKEY) {
            testItems.put("933",
                    new SdaTestItem(R.string.sidekey_cali_right, 
                    1, 
                    "com.ndt.sidekey.calibration.core.CalibrateActivity", 
                    "com.ndt.sidekey", 
                    null, null, true));

        }

        // Id 914 maps to different entries by sensor kind. Capacitive or side sensors win over
        // optical, and id 923 is added only in the optical branch.
        if (FingerPrintUtil.isSupportFingerPrint(EngineerAfterSale.mInstance)) {
            if (FingerPrintUtil.isSupportCapacitiveFp(EngineerAfterSale.mInstance) ||
                    FingerPrintUtil.isSupportSideFp(EngineerAfterSale.mInstance)) {
                testItems.put("914",
                        new SdaTestItem(R.string.fingerprint_test,
                        8,
                        null, null, null, null, true));
            } else if (FingerPrintUtil.isSupportOpticalFp(EngineerAfterSale.mInstance)) {
                testItems.put("914",
                        new SdaTestItem(R.string.udfp_title2,
                        6,
                        null, null, null, null, true));
                testItems.put("923",
                        new SdaTestItem(R.string.udfp_title1,
                        7,
                        null, null, null, null, true));
            }
        } else {
            LogUtil.d(TAG, "sda fingerprint test not support");
        }

        testItems.put("902",
                new SdaTestItem(R.string.bad_screen,
                    3,
                    null, null, null, null, true));

        // Id 903 is offered only when this touchscreen node exists on the device.
        if (AppFeature.isFileExist("/sys/touchscreen/virtual_key/key_sensor_test")) {
            testItems.put("903",
                new SdaTestItem(R.string.virtual_key_test,
                0,
                "com.cymerio.engineermode.VirtualKeyDetect",
                "com.cymerio.engineermode",
                null, null, false));
        }

        testItems.put("919",
                new SdaTestItem(R.string.lcm_three_base_color, 
                    0, 
                    "com.cymerio.engineermode.LcmTestScreen", 
                    "com.cymerio.engineermode", 
                    null, null, false));

        // The three camera entries use the same action and differ only in the eng_test_index
        // extra.
        Bundle bCameraExtras = new Bundle();
        bCameraExtras.putInt("eng_test_index", 11);
        testItems.put("904",
                new SdaTestItem(R.string.back_camera, 
                    2, 
                    null, null, 
                    "vivo.intent.action.camera.ENGINEER_MODE", 
                    bCameraExtras, false));

        Bundle bCameraSubExtras = new Bundle();
        bCameraSubExtras.putInt("eng_test_index", 13);
        // Id 905 needs more than one back camera. getBackCameraNums returns 0 on any failure, so a
        // missing feature file drops it.
        if (getBackCameraNums() > 1) {
            testItems.put("905",
                    new SdaTestItem(R.string.back_camera_sub, 
                        2, 
                        null, null, 
                        "vivo.intent.action.camera.ENGINEER_MODE", 
                        bCameraSubExtras, false));
        }

        Bundle fCameraExtras = new Bundle();
        fCameraExtras.putInt("eng_test_index", 12);
        testItems.put("906",
                new SdaTestItem(R.string.front_camera, 
                    2, 
                    null, null, 
                    "vivo.intent.action.camera.ENGINEER_MODE", 
                    fCameraExtras, false));

        testItems.put("901",
                new SdaTestItem(R.string.motor, 
                    0, 
                    "com.cymerio.engineermode.motor.MotorTestScreen", 
                    "com.cymerio.engineermode", 
                    null, null, false));

        testItems.put("911",
                new SdaTestItem(R.string.button, 
                    0, 
                    "com.cymerio.engineermode.keycode.ButtonTestScreen", 
                    "com.cymerio.engineermode", 
                    null, null, true));

        testItems.put("929",
                new SdaTestItem(R.string.light_sensor, 
                    0, 
                    "com.cymerio.engineermode.aftersale.LightSensorTestAfterSale", 
                    "com.cymerio.engineermode", 
                    null, null, true));

        if (AppFeature.BBK_AI_KEY) {
            testItems.put("928",
                    new SdaTestItem(R.string.AI_test, 
                        0, 
                        "com.cymerio.engineermode.keycode.AITouchActivity", 
                        "com.cymerio.engineermode", 
                        null, null, true));
        }

        testItems.put("921",
                new SdaTestItem(R.string.wifi_test, 
                    0, 
                    "com.cymerio.engineermode.aftersale.WLANTestAfterSale", 
                    "com.cymerio.engineermode", 
                    null, null, true));

        testItems.put("922",
                new SdaTestItem(R.string.bt_test, 
                    0, 
                    "com.cymerio.engineermode.aftersale.BTTestAfterSale", 
                    "com.cymerio.engineermode", 
                    null, null, true));

        testItems.put("920",
                new SdaTestItem(R.string.simulate_call, 
                    0, 
                    "com.cymerio.engineermode.audio.SimulateCallTest",
                    "com.cymerio.engineermode",
                    null, null, false));

        testItems.put("930",
                new SdaTestItem(R.string.headset_test, 
                    0, 
                    "com.cymerio.engineermode.aftersale.HeadSetTestAfterSale",
                    "com.cymerio.engineermode",
                    null, null, false));

        if (AppFeature.BBK_IS_SUPPRT_SIDEKEY) {
            testItems.put("931",
                    new SdaTestItem(R.string.sidekey_self_check, 
                        4, 
                        null, null, null, null, true));
        }

        testItems.put("103",
                new SdaTestItem(R.string.imei_query,
                        5,
                        null, null, null, null, true));
    }
    
    /**
     * Called from the socket reader thread with each received chunk. The returned string, if any,
     * is sent back to the server.
     */
    public String processCmd(String msg, Handler handler) {
        LogUtil.d(TAG, "processCmd = " + msg);
        String response = null;

        // The state becomes 1 even when itemcount is missing, but a reply is built only when
        // itemcount is present.
        if (msg.startsWith("checkbegin?")) {
            String itemcount = parseParam(msg, "itemcount");
            String msgId = parseParam(msg, "messageid");
            LogUtil.d(TAG, "itemcount = " + itemcount + ", messageid = " + msgId);
            if (itemcount != null) {
                response = getResponseStrWithMsgId("checkbegin", 0, msgId);
            }
            SdaStateManager.setTestState(1);

        } else if (msg.startsWith("check?")) {
            String id = parseParam(msg, "id");
            String msgId = parseParam(msg, "messageid");
            LogUtil.d(TAG, "id = " + id + ", messageid = " + msgId);

            if (id != null) {
                // The id is stored before the lookup. A later check_state is therefore compared
                // against it even when the id turns out unsupported.
                SdaStateManager.setTestId(id);

                boolean found = false;
                for (Map.Entry<String, SdaTestItem> entry : testItems.entrySet()) {
                    if (entry.getKey().equals(id)) {
                        found = true;
                        LogUtil.d(TAG, "found key: " + entry.getKey() + ", value: " + entry.getValue());
                        SdaStateManager.setTestState(2);
                        doTest(entry.getValue(), handler);
                        break;
                    }
                }

                if (!found) {
                    // An unknown id still gets the normal reply below. Its failure is recorded as
                    // a result with state 1 and the text Not Support.
                    SdaStateManager.saveTestResult(1, "Not Support", "");
                }

                // The reply to check reuses the key checkbegin with value 0.
                response = getResponseStrWithMsgId("checkbegin", 0, msgId);
            }

        } else if (msg.startsWith("check_state?")) {
            String id = parseParam(msg, "id");
            String msgId = parseParam(msg, "messageid");
            LogUtil.d(TAG, "id = " + id + ", messageid = " + msgId);

            // A matching id in the foreground gets the stored state, and a different id gets 6.
            // When makeSureActivityRunning returns false, the stored state is sent unchanged.
            if (id != null) {
                String currentTestId = SdaStateManager.getTestId();
                if (makeSureActivityRunning()) {
                    if (currentTestId.equalsIgnoreCase(id)) {
                        int testState = SdaStateManager.getTestState();
                        response = getResponseStrWithMsgId("status", testState, msgId);
                    } else {
                        response = getResponseStrWithMsgId("status",
                                6, msgId);
                    }

                } else {
                    LogUtil.d(TAG, "check_state activity is not in foreground");
                    int testState = SdaStateManager.getTestState();
                    response = getResponseStrWithMsgId("status", testState, msgId);
                }
            }

        } else if (msg.startsWith("check_result?id")){
            String id = parseParam(msg, "id");
            String msgId = parseParam(msg, "messageid");
            SdaTestResult testResult = SdaStateManager.getTestResult(id);
            LogUtil.d(TAG, "id = " + id + ", messageid = " + msgId + ", testResult = " + testResult);

            if (id != null && testResult != null) {
                response = getResultResponseStrMessageId(testResult, msgId);

                // Any result whose state is not 1 is also posted to the Handler with what 7 and
                // the SdaTestResult as obj.
                if (testResult.getState() != 1) {
                    Message resultMsg = handler.obtainMessage();
                    resultMsg.what = 7;
                    resultMsg.obj = testResult;
                    handler.sendMessage(resultMsg);
                }
            }

        } else if (msg.startsWith("checkend")) {
            // checkend takes no ? part, so parseParam finds no messageid here and the reply holds
            // only checkend.
            String msgId = parseParam(msg, "messageid");
            response = getResponseStrWithMsgId("checkend", 0, msgId);

            notifyTestOver();
        }

        return response;
    }

    /**
     * Posts what 5 with the test's title string to the Handler before launching the test.
     */
    private void doTest(SdaTestItem testItem, Handler handler) {

        Message stateMsg = handler.obtainMessage();
        stateMsg.what = 5;
        stateMsg.obj = EngineerAfterSale.mInstance.getString(testItem.getTitleResId());
        handler.sendMessage(stateMsg);

        // The flag is set back to true after startTest returns, including when startTest returned
        // early or failed to launch.
        isTestStarted = false;
        startTest(testItem);
        isTestStarted = true;
    }

    /**
     * Types 0 and 1 start an explicit component, and type 1 also adds FLAG_ACTIVITY_NEW_TASK. Type
     * 2 starts by action only. Types 3 to 8 hand off to helper classes and return before any state
     * is set here.
     */
    private void startTest(SdaTestItem item) {
        Intent testIntent = new Intent();

        switch (item.getType()) {

            case 0:
                testIntent.setClassName(item.getPackageName(), item.getClassName());
                break;

            case 1:
                testIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                testIntent.setClassName(item.getPackageName(), item.getClassName());
                break;

            case 2:
                testIntent.setAction(item.getAction());
                break;

            case 3:
                SdaApkTest badScreenTest = new SdaApkTest(EngineerAfterSale.mInstance);
                badScreenTest.badScreenTest();
                return;

            case 4:
                SdaApkTest sideKeyTest = new SdaApkTest(EngineerAfterSale.mInstance);
                sideKeyTest.sideKeySelfCheck();
                return;

            case 5:
                SdaBackgroudTest.doBackgroundTest(EngineerAfterSale.mInstance, item);
                return;

            case 6:
                SdaApkTest udfpSPITest = new SdaApkTest(EngineerAfterSale.mInstance);
                udfpSPITest.sdaFingerprintTest("udfp_spi");
                return;

            case 7:
                SdaApkTest udfpCaliTest = new SdaApkTest(EngineerAfterSale.mInstance);
                udfpCaliTest.sdaFingerprintTest("udfp_calibration");
                return;

            case 8:
                SdaApkTest capacitiveTest = new SdaApkTest(EngineerAfterSale.mInstance);
                capacitiveTest.sdaFingerprintTest("fingerprint_test");
                return;

            default:
                SdaStateManager.setTestState(6);
                break;
        }

        // Extras, such as the camera index or infrared type, are added only for the intent paths
        // that reach here.
        if (item.getExtras() != null) {
            testIntent.putExtras(item.getExtras());
        }

        try {
            if (EngineerAfterSale.mInstance != null) {
                // State 3 is set before the launch. If no activity matches, it stays 3 while a Not
                // Support result is saved in the catch below.
                SdaStateManager.setTestState(3);
                if (item.isAutoTest()) {
                    EngineerAfterSale.mInstance.startActivityForResult(testIntent, 3);
                } else {
                    EngineerAfterSale.mInstance.startActivityForResult(testIntent, 2);
                }
            } else {
                SdaStateManager.setTestState(6);
            }

        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            SdaStateManager.saveTestResult(1, "Not Support", "");
            LogUtil.d(TAG, "startTest no found target class");
        }
    }

    /**
     * Builds a two-key JSON object. For example, key status, value 2 and msgId 7 give
     * {"status":2,"messageid":"7"}. JSONObject.put with a null value drops the key, so a missing
     * messageid is left out.
     */
    private String getResponseStrWithMsgId(String key, Object value, String msgId) {
        JSONObject response = new JSONObject();

        try {
            response.put(key, value);
            response.put("messageid", msgId);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return response.toString();
    }

    private String getResultResponseStrMessageId(SdaTestResult result, String msgId) {
        JSONObject response = new JSONObject();

        try {
            response.put("id", result.getId());
            response.put("messageid", msgId);
            response.put("state", result.getState());
            response.put("content", result.getContent());
            response.put("suggest", result.getSuggest());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return response.toString();
    }

    /**
     * For check?id=926&messageid=5, splitting on ? gives check and id=926&messageid=5. Splitting
     * on & and then = finds id=926, and 926 is returned. Keys match without regard to case. A pair
     * such as messageid= splits into one part, so it is skipped and null is returned.
     */
    private String parseParam(String msg, String key) {
        String[] msgArray = getValuesBySign(msg, "\\?");

        if (msgArray != null) {
            String s = msgArray[0];
            String params = msgArray[1];

            String[] pArray = params.split("\\&");

            if (pArray != null) {
                for (int i = 0; i < pArray.length; i++) {
                    String[] keyValues = getValuesBySign(pArray[i], "\\=");

                    if (keyValues != null) {
                        String pKey = keyValues[0];
                        String pValue = keyValues[1];

                        if (key.equalsIgnoreCase(pKey)) {
                            return pValue;
                        }
                    }
                }
            } else {
                LogUtil.d(TAG, "invalid parameter");
            }
        } else {
            LogUtil.d(TAG, "invalid method");
        }

        return null;
    }

    /**
     * Accepts only exactly two parts. For example, a?b?c splits into three and gives null, and a
     * text without the sign gives one part and null. Trailing empty parts are dropped by split.
     */
    private String[] getValuesBySign(String msg, String sign) {
        String[] msgArray = msg.split(sign);

        if (msgArray != null && msgArray.length == 2) {
            return msgArray;
        } else {
            LogUtil.d(TAG, "invalid parameter");
        }

        return null;
    }

    // If the test has fallen back to Home, record an error and bring this activity back to the front.
    private boolean makeSureActivityRunning() {
        // With no activity instance, it returns false without saving an error or relaunching.
        if (EngineerAfterSale.mInstance == null) return false;

        if (AppFeature.isHome(EngineerAfterSale.mInstance)) {
            LogUtil.d(TAG, "error: test jump to the home");
            SdaStateManager.saveTestResult(1, "Test not in foreground", "");

            Intent i = new Intent(Intent.ACTION_MAIN);
            i.setClass(EngineerAfterSale.mInstance, EngineerAfterSale.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("restart", "1");
            EngineerAfterSale.mInstance.startActivity(i);

            return false;
        }

        return true;
    }

    private void notifyTestOver() {
        // Sent through LocalBroadcastManager, so only receivers registered with it in this process
        // get the state value 17.
        Intent testOverIntent = new Intent("com.cymerio.action.sda.update.state");
        testOverIntent.putExtra("_extra_state", 17);
        LocalBroadcastManager.getInstance(EngineerAfterSale.mInstance).sendBroadcast(testOverIntent);
    }

    /**
     * Reads camera_type from /etc/em_features.xml and counts the values FeatureParser finds for
     * the back tag. It returns 0 for a missing or empty value, a null array or any exception.
     */
    private int getBackCameraNums() {
        try {
            String FEACTURE = "/etc/em_features.xml";
            String CAMERA_TYPE = "camera_type";
            String all_types = FeatureParser.getValueFromXml(FEACTURE, CAMERA_TYPE);

            if (all_types != null && !all_types.equals("")) {
                String face = "back";
                String[] face_types = FeatureParser.getTagValue(all_types, face);
                return face_types == null ? 0 : face_types.length;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }
}
