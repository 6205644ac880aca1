package com.cymerio.engineermode;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cymerio.engineermode.aftersale.sda.SdaStateManager;
import com.cymerio.engineermode.camera.CameraSocketClient;
import com.cymerio.engineermode.camera.CameraUtil;
import com.cymerio.engineermode.fingerprint.FingerPrintUtil;
import com.cymerio.engineermode.utils.CalibrateTestRecovery;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.OtgDataCopy;
import com.cymerio.engineermode.utils.OtgOemCopy;
import com.cymerio.engineermode.utils.OtgUpdate;
import com.cymerio.engineermode.utils.SystemRestore;
import com.cymerio.engineermode.utils.SystemUpdate;
import com.cymerio.engineermode.utils.SystemUtil;
import com.cymerio.engineermode.verifytest.aqc.QcVerifyTest;
import com.cymerio.engineermode.wifi.AtcidSocketService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * The list screen that the item lists extend: one row per key of setDefaultItemString with its
 * title and its last result, a tap opens the key's screen. Results are kept per key in the
 * TestResult preferences (calibration items in CalibrateTestRecovery, as FloatingServiceNotify
 * reads them): 1 pass, 2 fail, 3 not testable, 0 or none untested.
 */
public class EngineerTestBase extends Activity {
    private static final String TAG = "EngineerTestBase";
    private static final String PACKAGE = "com.cymerio.engineermode";
    private static final String RECOVERY_TEST_RESULT = "/cache/recovery/last_test_result.xml";

    public static final int RESULT_PASS = 1;
    public static final int RESULT_FAIL = 2;
    public static final int RESULT_NOT_TESTABLE = 3;

    /** Request codes (TouchScreenTest uses 3 on this activity, FingerPrintUtil 0x08). */
    private static final int REQUEST_TEST = 1;
    private static final int REQUEST_CAMERA = 7;
    private static final int REQUEST_FINGERPRINT = 0x08;
    private static final int REQUEST_CAMERA_SALE = 9;

    /** Follows the authorization property; nothing here sets it. */
    public static boolean mIsEMAuthorized = "yes".equals(
            SystemUtil.getSystemProperty("sys.engineermode.authorized", "no"));

    /** Key of the screen opened last: returnResult records under it. */
    private static String mTestItemName = null;
    private static SharedPreferences sTestResult = null;

    /** Key to title; CameraUtil.configOldCameraItemName overrides some camera titles. */
    protected Hashtable<String, Integer> mStringTable = new Hashtable<String, Integer>();
    private String[] mItemString = new String[0];
    private BaseAdapter mAdapter;
    private CalibrateTestRecovery mCalibrateTest;
    private ItemsAfterSale.CamAfterSaleUtil mCamAfterSaleUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIsEMAuthorized = "yes".equals(SystemUtil.getSystemProperty("sys.engineermode.authorized", "no"));
        mCalibrateTest = new CalibrateTestRecovery(this);
        sTestResult = getSharedPreferences(AppFeature.EM_TEST_RESULT_FILE_NAME, MODE_PRIVATE);
        setContentView(R.layout.engineer_test_list);
        ListView listView = (ListView) findViewById(R.id.engineer_test_listview);
        mAdapter = new ItemAdapter();
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String key = mItemString[position];
                if (isLocked(key)) {
                    Toast.makeText(EngineerTestBase.this, R.string.calibration_locked, Toast.LENGTH_SHORT).show();
                    return;
                }
                startTest(key);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAdapter.notifyDataSetChanged();
    }

    public void setDefaultItemString(String[] items) {
        mItemString = items;
        mStringTable.clear();
        for (String key : items) {
            int id = getResources().getIdentifier(key, "string", getPackageName());
            if (id != 0) {
                mStringTable.put(key, id);
            }
        }
        CameraUtil.configOldCameraItemName(mStringTable);
        mAdapter.notifyDataSetChanged();
    }

    public static void setmTestItemName(String name) {
        mTestItemName = name;
    }

    /** finish: close the calling screen after recording; result: pass or fail. */
    public static void returnResult(Context context, boolean finish, boolean result) {
        returnResult(context, finish, mTestItemName, result ? RESULT_PASS : RESULT_FAIL);
    }

    public static void returnResult(Context context, boolean finish, int result) {
        returnResult(context, finish, mTestItemName, result);
    }

    public static void returnResult(Context context, boolean finish, String itemName, int result) {
        LogUtil.d(TAG, "returnResult " + itemName + "=" + result + " finish=" + finish);
        if (itemName != null) {
            CalibrateTestRecovery calibrateTest = new CalibrateTestRecovery();
            if (calibrateTest.exist(itemName)) {
                calibrateTest.setValue(itemName, result);
            } else {
                context.getSharedPreferences(AppFeature.EM_TEST_RESULT_FILE_NAME, Context.MODE_PRIVATE)
                        .edit().putInt(itemName, result).commit();
            }
        }
        // In after-sale mode the server reads the verdict of the test it started.
        if (AppFeature.BBK_ENGINEER_AFTER_SALE_RUNNING) {
            SdaStateManager.saveTestResult(result == RESULT_PASS ? 0 : (result == RESULT_NOT_TESTABLE ? 1 : -1),
                    result == RESULT_NOT_TESTABLE ? "Not Support" : "", "");
        }
        if (finish && context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    /** Keeps the results over a factory reset: AppFeature restores the copy at start. */
    public static void copyFile2Recovery() {
        if (AppFeature.EM_ABSOLUTE_TEST_RESULT == null) {
            return;
        }
        InputStream in = null;
        FileOutputStream out = null;
        try {
            File target = new File(RECOVERY_TEST_RESULT);
            target.getParentFile().mkdirs();
            in = new FileInputStream(AppFeature.EM_ABSOLUTE_TEST_RESULT);
            out = new FileOutputStream(target);
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (Exception e) {
            LogUtil.d(TAG, "copyFile2Recovery", e);
        } finally {
            AppFeature.closeQuietly(in);
            AppFeature.closeQuietly(out);
        }
    }

    public static void ClearTestResult() {
        new File(RECOVERY_TEST_RESULT).delete();
        if (AppFeature.EM_ABSOLUTE_TEST_RESULT != null) {
            new File(AppFeature.EM_ABSOLUTE_TEST_RESULT).delete();
        }
        // The preferences already loaded would write the old results back.
        if (sTestResult != null) {
            sTestResult.edit().clear().commit();
        }
    }

    private int getResult(String key) {
        if (mCalibrateTest.exist(key)) {
            return mCalibrateTest.getValue(key);
        }
        return sTestResult.getInt(key, 0);
    }

    /** A calibration marked done ("dark") may run again only where calibration is allowed. */
    private boolean isLocked(String key) {
        return mCalibrateTest.isDark(key) && !mCalibrateTest.allow();
    }

    private class ItemAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mItemString.length;
        }

        @Override
        public Object getItem(int position) {
            return mItemString[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(EngineerTestBase.this).inflate(R.layout.list_multi_item, parent, false);
            }
            String key = mItemString[position];
            TextView title = (TextView) view.findViewById(R.id.item_name);
            Integer titleId = mStringTable.get(key);
            title.setText(titleId != null ? getString(titleId) : key);
            title.setEnabled(!isLocked(key));
            TextView result = (TextView) view.findViewById(R.id.sub_item_name);
            switch (getResult(key)) {
                case RESULT_PASS:
                    result.setText(R.string.pass);
                    result.setTextColor(getColor(R.color.color_green));
                    result.setVisibility(View.VISIBLE);
                    break;
                case RESULT_FAIL:
                    result.setText(R.string.fail);
                    result.setTextColor(getColor(R.color.color_red));
                    result.setVisibility(View.VISIBLE);
                    break;
                case RESULT_NOT_TESTABLE:
                    result.setText(R.string.not_testable);
                    result.setTextColor(Color.GRAY);
                    result.setVisibility(View.VISIBLE);
                    break;
                default:
                    result.setVisibility(View.GONE);
                    break;
            }
            return view;
        }
    }

    /** Dialogs need the tab host's window when the list is a tab. */
    private Activity getDialogContext() {
        return getParent() != null ? getParent() : this;
    }

    private void startTest(String key) {
        LogUtil.d(TAG, "startTest: " + key);
        setmTestItemName(key);
        Intent intent = new Intent();
        switch (key) {
            // item lists
            case "calibrations_test":
                intent.setClassName(PACKAGE, PACKAGE + ".CalibrationsTest");
                break;
            case "calibrations_test_back":
                intent.setClassName(PACKAGE, PACKAGE + ".CalibrationsTest2");
                break;
            case "items_camera":
                intent.setClassName(PACKAGE, PACKAGE + ".ItemsCamera");
                intent.putExtra("testPage", ItemsCamera.TEST_PAGE_ENGINEERTEST_2);
                break;
            case "items_camera_calibration":
                intent.setClassName(PACKAGE, PACKAGE + ".ItemsCameraCalibration");
                break;
            case "items_motor":
                intent.setClassName(PACKAGE, PACKAGE + ".motor.ItemsMotor");
                break;
            case "items_analyze":
                intent.setClassName(PACKAGE, PACKAGE + ".ItemsAnalyze");
                break;
            case "items_after_sale":
                intent.setClassName(PACKAGE, PACKAGE + ".ItemsAfterSale");
                break;
            case "items_engineer_debug":
                intent.setClassName(PACKAGE, PACKAGE + ".ItemsEngineerDebug");
                break;

            // board-to-board
            case "btb_vibrate_test":
                intent.setClassName(PACKAGE, PACKAGE + ".btb.BtbDetectActivity");
                intent.putExtra("test_item", "manual_btb_vibrate");
                break;
            case "btb_fall_test":
                intent.setClassName(PACKAGE, PACKAGE + ".btb.BtbDetectActivity");
                intent.putExtra("test_item", "manual_btb_fall");
                break;
            case "sim1_btb_test":
                intent.setClassName(PACKAGE, PACKAGE + ".btb.BtbDetectActivity");
                intent.putExtra("test_item", "sim1_btb_fall");
                break;
            case "sim2_btb_test":
                intent.setClassName(PACKAGE, PACKAGE + ".btb.BtbDetectActivity");
                intent.putExtra("test_item", "sim2_btb_fall");
                break;
            case "tf_btb_test":
                intent.setClassName(PACKAGE, PACKAGE + ".btb.TFBtb");
                break;

            // charging, battery, motors
            case "charge_test":
                intent.setClassName(PACKAGE, PACKAGE + ".charge.ChargerTestScreen");
                break;
            case "low_voltage_charge":
                intent.setClassName(PACKAGE, PACKAGE + ".LowVoltageCharge");
                break;
            case "charge_test_new":
                intent.setClassName(PACKAGE, PACKAGE + ".charge.ChargerTestScreenNew");
                break;
            case "wireless_charge_test":
                intent.setClassName(PACKAGE, PACKAGE + ".charge.WirelessChargerTest");
                break;
            case "reverse_wireless_charge_test":
                intent.setClassName(PACKAGE, PACKAGE + ".charge.ReverseWirelssChargerTest");
                break;
            case "charger_ic_reset":
                intent.setClassName(PACKAGE, PACKAGE + ".charge.ChargerIcReset");
                break;
            case "sbu_voltage_test":
                intent.setClassName(PACKAGE, PACKAGE + ".charge.SbuVoltageTest");
                break;
            case "typec_display_port":
                intent.setClassName(PACKAGE, PACKAGE + ".charge.TypeCUsb3DisplayPort");
                break;
            case "otg_test":
                intent.setClassName(PACKAGE, PACKAGE + ".OtgTest");
                break;
            case "volt_current":
                intent.setClassName(PACKAGE, PACKAGE + ".BatteryTestScreen");
                break;
            case "fan_test":
                intent.setClassName(PACKAGE, PACKAGE + ".Fantest");
                break;
            case "motor":
            case "motor_2":
                intent.setClassName(PACKAGE, PACKAGE + ".motor.MotorTestScreen");
                break;
            case "linear_motor_test":
            case "linear_motor_2_test":
                intent.setClassName(PACKAGE, PACKAGE + ".motor.LinearMotorTest");
                intent.putExtra("testItem", key);
                break;
            case "linear_motor_cali":
            case "linear_motor_2_cali":
                intent.setClassName(PACKAGE, PACKAGE + ".motor.LinearMotorCalibration");
                intent.putExtra("testItem", key);
                break;

            // light, proximity and colour sensors
            case "light_sensor":
                intent.setClassName(PACKAGE, PACKAGE + ".sensor.LightSensorTest");
                break;
            case "light_sensor_leak":
                intent.setClassName(PACKAGE, PACKAGE + ".sensor.LightSensorTest");
                intent.putExtra("key", "leak");
                break;
            case "dark_light_sensor":
                intent.setClassName(PACKAGE, PACKAGE + ".sensor.LightSensorTest");
                intent.putExtra("key", "dark");
                break;
            case "bright_light_sensor":
                intent.setClassName(PACKAGE, PACKAGE + ".sensor.LightSensorTest");
                intent.putExtra("key", "bright");
                break;
            case "light_sensor_angle":
                intent.setClassName(PACKAGE, PACKAGE + ".sensor.LightSensorTest");
                intent.putExtra("key", "angle");
                break;
            case "light_sensor_back":
                intent.setClassName(PACKAGE, PACKAGE + ".sensor.LightSensorTestBack");
                break;
            case "light_sensor_cali":
                intent.setClassName(PACKAGE, PACKAGE + ".sensor.LightSensorCalibration");
                break;
            case "dark_light_sensor_cali":
                intent.setClassName(PACKAGE, PACKAGE + ".sensor.LightSensorCalibration");
                intent.putExtra("key", "dark");
                break;
            case "bright_light_sensor_cali":
                intent.setClassName(PACKAGE, PACKAGE + ".sensor.LightSensorCalibration");
                intent.putExtra("key", "bright");
                break;
            case "top_light_sensor_cali":
                intent.setClassName(PACKAGE, PACKAGE + ".sensor.LightSensorCalibration");
                intent.putExtra("key", "top");
                break;
            case "light_sensor_cali_back":
                intent.setClassName(PACKAGE, PACKAGE + ".sensor.LightSensorCalibrationBack");
                break;
            case "infrared":
                intent.setClassName(PACKAGE, PACKAGE + ".sensor.InfraredTestTab");
                break;
            case "under_infrared_test":
                intent.setClassName(PACKAGE, PACKAGE + ".sensor.InfraredTest");
                intent.putExtra("infrared_type", 1);
                break;
            case "touch_infrared":
                intent.setClassName(PACKAGE, PACKAGE + ".sensor.InfraredTest");
                intent.putExtra("infrared_type", 2);
                break;
            case "under_infrared_low_test":
                intent.setClassName(PACKAGE, PACKAGE + ".sensor.InfraredTestLow");
                break;
            case "infrared_back":
                intent.setClassName(PACKAGE, PACKAGE + ".sensor.InfraredTestBack");
                break;
            case "double_under_infrared_high_test":
                intent.setClassName(PACKAGE, PACKAGE + ".sensor.DoubleInfraredTestHigh");
                break;
            case "double_under_infrared_low_test":
                intent.setClassName(PACKAGE, PACKAGE + ".sensor.DoubleInfraredTestLow");
                break;
            case "under_infrared_twinkle":
                intent.setClassName(PACKAGE, PACKAGE + ".sensor.UnderInfraredTwinkle");
                break;
            case "ps_wave_test":
                intent.setClassName(PACKAGE, PACKAGE + ".sensor.InfraredWaveTest");
                break;
            case "infrared_calibration":
                intent.setClassName(PACKAGE, PACKAGE + ".sensor.InfraredCalibration");
                break;
            case "under_infrared_cali":
                intent.setClassName(PACKAGE, PACKAGE + ".sensor.InfraredCalibration");
                intent.putExtra("infrared_type", 1);
                break;
            case "under_infrared_low_cali":
                intent.setClassName(PACKAGE, PACKAGE + ".sensor.InfraredCalibrationLow");
                break;
            case "infrared_calibration_back":
                intent.setClassName(PACKAGE, PACKAGE + ".sensor.InfraredCalibrationBack");
                break;
            case "double_under_infrared_high_cali":
                intent.setClassName(PACKAGE, PACKAGE + ".sensor.DoubleInfraredCaliHigh");
                break;
            case "double_under_infrared_low_cali":
                intent.setClassName(PACKAGE, PACKAGE + ".sensor.DoubleInfraredCaliLow");
                break;
            case "cct_test":
                intent.setClassName(PACKAGE, PACKAGE + ".sensor.cct.CctTest");
                break;
            case "cct_angle_test":
                intent.setClassName(PACKAGE, PACKAGE + ".sensor.cct.CctAngleTest");
                break;
            case "cct_cali":
                intent.setClassName(PACKAGE, PACKAGE + ".sensor.cct.CctCali");
                break;

            // motion and environment sensors
            case "gsensor":
                intent.setClassName(PACKAGE, PACKAGE + ".sensor.GSensorTestTab");
                break;
            case "gsensor_rotate":
                intent.setClassName(PACKAGE, PACKAGE + ".sensor.GSensorRotateTest");
                break;
            case "gsensor_calibration":
                intent.setClassName(PACKAGE, PACKAGE + ".sensor.GSensorxyCalibration");
                break;
            case "gyroscope":
                intent.setClassName(PACKAGE, PACKAGE + ".sensor.GyroscopeTestTab");
                break;
            case "gyroscope_ois":
            case "gyroscope_ois_b":
                intent.setClassName(PACKAGE, PACKAGE + ".sensor.GyroscopeOISTestTab");
                intent.putExtra("testItem", key);
                break;
            case "gyroscope_calibration":
                intent.setClassName(PACKAGE, PACKAGE + ".sensor.GyroscopeCalibration");
                intent.putExtra("key", "gyroscope");
                break;
            case "gyroscope_ois_calibration":
                intent.setClassName(PACKAGE, PACKAGE + ".sensor.GyroscopeCalibration");
                intent.putExtra("key", "gyroscope_ois");
                break;
            case "electronic_compass":
            case "electronic_compass_2":
                intent.setClassName(PACKAGE, PACKAGE + ".sensor.ElectronicCompassTest");
                intent.putExtra("testItem", key);
                break;
            case "sar_test":
                intent.setClassName(PACKAGE, PACKAGE + ".sensor.sar.SarReduceTest");
                break;
            case "senor_barometer_test":
                intent.setClassName(PACKAGE, PACKAGE + ".sensor.barometer.BarometerTest");
                break;
            case "senor_barometer_cali":
                intent.setClassName(PACKAGE, PACKAGE + ".sensor.barometer.BarometerCalibration");
                break;
            case "gravity_direction_test":
                intent.setClassName(PACKAGE, PACKAGE + ".GravityDirectionTestActivity");
                break;
            case "laser_focus_10cm_precision_test_TMF8801":
            case "laser_focus_60cm_precision_test_TMF8801":
            case "laser_focus_10cm_precision_test_VL53L3":
            case "laser_focus_60cm_precision_test_VL53L3":
                intent.setClassName(PACKAGE, PACKAGE + ".sensor.laser.LaserFocusTest");
                intent.putExtra("distance", key.contains("_10cm_") ? "10cm" : "60cm");
                intent.putExtra("sensor_type", key.endsWith("TMF8801") ? "TMF8801" : "VL53L3");
                break;
            case "laser_focus_offset_cali_VL53L3":
            case "laser_focus_crosstalk_cali_VL53L3":
            case "laser_focus_crosstalk_cali_TMF8801":
                intent.setClassName(PACKAGE, PACKAGE + ".sensor.laser.LaserFocusCali");
                intent.putExtra("cali_type", key.contains("_offset_") ? "offset" : "crosstalk");
                intent.putExtra("sensor_type", key.endsWith("TMF8801") ? "TMF8801" : "VL53L3");
                break;
            case "laser_focus_clock_cali_TMF8801":
                intent.setClassName(PACKAGE, PACKAGE + ".sensor.laser.TMF8801ClockCali");
                break;

            // touch panel and keys
            case "bad_screen":
            case "lcm_noise":
            case "bad_screen_back":
            case "lcm_noise_back":
                if (key.endsWith("_back")) {
                    intent.putExtra("display_id", SystemUtil.DISPLAY_ID_SECONDARY);
                }
                new TouchScreenTest(this, intent, key.replace("_back", "")).entryTouchScreenTest();
                return;
            case "multi_rate_bad_screen":
                intent.setClassName(PACKAGE, PACKAGE + ".MultipleRateTouchScreen");
                break;
            case "virtual_key":
                intent.setClassName(PACKAGE, PACKAGE + ".VirtualKeyDetect");
                break;
            case "hand_write":
            case "hand_write_back":
                intent.setClassName(PACKAGE, PACKAGE + ".FingerTouchActivity");
                break;
            case "auto_hand_write_full_test":
                intent.setClassName(PACKAGE, PACKAGE + ".ATFingerTouchFullTestActivity");
                break;
            case "button":
                intent.setClassName(PACKAGE, PACKAGE + ".keycode.ButtonTestScreen");
                break;
            case "button2":
                intent.setClassName(PACKAGE, PACKAGE + ".keycode.ButtonTestScreen");
                intent.putExtra("buttonType", 2);
                break;
            case "AI_test":
                intent.setClassName(PACKAGE, PACKAGE + ".keycode.AITouchActivity");
                break;
            case "sidekey_self_check":
                intent.setClassName("com.ndt.sidekey", "com.ndt.sidekey.hwtest.core.HwTestActivity");
                break;
            case "sidekey_test_right":
                intent.setClassName("com.ndt.sidekey", "com.ndt.sidekey.demo.core.DemoDisplayActivity");
                break;
            case "sidekey_cali_right":
                intent.setClassName("com.ndt.sidekey", "com.ndt.sidekey.calibration.core.CalibrateActivity");
                break;

            // display
            case "lcm_three_base_color":
            case "lcm_three_base_color_back":
                intent.setClassName(PACKAGE, PACKAGE + ".LcmTestScreen");
                break;
            case "lcm_low_brightness":
                intent.setClassName(PACKAGE, PACKAGE + ".LcmLowLightTest");
                break;
            case "lcm_watermark_test":
                intent.setClassName(PACKAGE, PACKAGE + ".LcmWatermarkActivity");
                break;
            case "back_light_setting":
            case "back_light_setting_back":
                intent.setClassName(PACKAGE, PACKAGE + ".BackLightSettingActivity");
                break;
            case "high_rate_shadow_test":
                intent.setClassName(PACKAGE, PACKAGE + ".HighRateShadowTest");
                break;
            case "wakeup":
            case "wakeup_back":
                intent.setClassName(PACKAGE, PACKAGE + ".WakeupTest");
                break;
            case "lcm_color_temp_test":
            case "lcm_color_temp_test_back":
                intent.setClassName(PACKAGE, PACKAGE + ".LcmColorTempTest");
                break;
            case "lcm_color_temp_cali":
            case "lcm_color_temp_cali_back":
                intent.setClassName(PACKAGE, PACKAGE + ".LcmColorTempCalibration");
                break;
            case "lcm_color_temp_picture":
                intent.setClassName(PACKAGE, PACKAGE + ".LcmColorTempPciture");
                break;
            case "lcm_refresh_rate_test":
                intent.setClassName(PACKAGE, PACKAGE + ".LcmRefreshRateActivity");
                break;
            case "lcm_configure_rate_test":
                intent.setClassName(PACKAGE, PACKAGE + ".LcmConfigureRateActivity");
                break;
            case "lcm_verify_test":
                intent.setClassName(PACKAGE, PACKAGE + ".LcmVerifyScreen");
                break;
            case "lcm_display_mode_test":
                intent.setClassName(PACKAGE, PACKAGE + ".LcmDisplayMode");
                break;
            case "lcm_rate_for_uefi":
                intent.setClassName(PACKAGE, PACKAGE + ".engineerdebug.LcmRateForUefi");
                break;
            case "ring_light_test":
                intent.setClassName(PACKAGE, PACKAGE + ".ringlight.RingLightTest");
                break;
            case "ring_light_cali":
                intent.setClassName(PACKAGE, PACKAGE + ".ringlight.RingLightCalibrate");
                break;
            case "dual_lights":
                intent.setClassName(PACKAGE, PACKAGE + ".DualChargingLightsTest");
                break;
            case "button_light":
                intent.setClassName(PACKAGE, PACKAGE + ".ButtonLightTestScreen");
                break;

            // audio, FM and video
            case "music":
                intent.setClassName(PACKAGE, PACKAGE + ".audio.AudioPlayerActivity");
                break;
            case "hifi":
                intent.setClassName(PACKAGE, PACKAGE + ".audio.AudioPlayerActivity");
                intent.putExtra("hifi", 1);
                break;
            case "simulate_call":
                intent.setClassName(PACKAGE, PACKAGE + ".audio.SimulateCallTest");
                break;
            case "simulate_call2":
                intent.setClassName(PACKAGE, PACKAGE + ".audio.SimulateCallTest");
                intent.putExtra("simulate_call", false);
                break;
            case "receiver_simulate_call":
            case "receiver_simulate_call_back":
                intent.setClassName(PACKAGE, PACKAGE + ".audio.SimulateCallTestByScreen");
                break;
            case "fm":
                intent.setClassName(PACKAGE, PACKAGE + ".FmTestScreen");
                break;
            case "sound_recoder":
                intent.setClassName(PACKAGE, PACKAGE + ".audio.SoundRecordTest");
                break;
            case "electric_sound":
                intent.setClassName(PACKAGE, PACKAGE + ".audio.ElectricSoundTest");
                break;
            case "main_echo":
                intent.setClassName(PACKAGE, PACKAGE + ".audio.MainEchoTest");
                break;
            case "sub_echo":
                intent.setClassName(PACKAGE, PACKAGE + ".audio.SubEchoTest");
                break;
            case "main_air_tightness_test":
            case "sub_air_tightness_test":
            case "third_air_tightness_test":
                intent.setClassName(PACKAGE, PACKAGE + ".AirTightnessActivity");
                intent.putExtra("micType", key.substring(0, key.indexOf('_')));
                break;
            case "multi_mic_echo":
                intent.setClassName(PACKAGE, PACKAGE + ".audio.MultiMicTest");
                break;
            case "multi_mic_test_after_sale":
                intent.setClassName(PACKAGE, PACKAGE + ".aftersale.MultiMicTestAfterSale");
                break;
            case "ktv_sound":
                intent.setClassName(PACKAGE, PACKAGE + ".audio.KTVSoundTest");
                break;
            case "left_speaker":
                intent.setClassName(PACKAGE, PACKAGE + ".audio.LeftSpeakerTest");
                break;
            case "right_speaker":
                intent.setClassName(PACKAGE, PACKAGE + ".audio.RightSpeakerTest");
                break;
            case "smart_amplifier_mtp_restore":
                intent.setClassName(PACKAGE, PACKAGE + ".audio.SmartAmplifierMTPRestor");
                break;
            case "double_speaker":
                intent.setClassName(PACKAGE, PACKAGE + ".audio.DoubleSpeaker");
                break;
            case "film":
                intent.setClassName(PACKAGE, PACKAGE + ".VideoRecorder");
                break;
            case "ultra_sound_test":
                intent.setClassName(PACKAGE, PACKAGE + ".audio.UltraSoundTest");
                break;
            case "ultra_sound_submic_test":
                intent.setClassName(PACKAGE, PACKAGE + ".audio.UltraSoundSubMicTest");
                break;
            case "ultra_sound_shake_test":
                intent.setClassName(PACKAGE, PACKAGE + ".audio.UltraSoundShakeTest");
                break;
            case "voice_wakeup":
                intent.setClassName(PACKAGE, PACKAGE + ".audio.VoiceWakeup");
                break;
            case "speaker_thd_test":
                intent.setClassName(PACKAGE, PACKAGE + ".audio.SpeakerTHDTest");
                break;
            case "diff_db_sound_test":
                intent.setClassName(PACKAGE, PACKAGE + ".DiffDbTestActivity");
                break;
            case "smart_speaker_amplifier_cali":
                intent.setClassName(PACKAGE, PACKAGE + ".audio.SmartAmplifierCalibration");
                break;
            case "smart_speaker_amplifier2_cali":
                intent.setClassName(PACKAGE, PACKAGE + ".audio.SmartAmplifierCalibration");
                intent.putExtra("subSpeaker", true);
                break;

            // cameras with a screen of their own, flash and cool light
            case "pop_camera_noise_test_2":
                intent.setClassName(PACKAGE, PACKAGE + ".camera.others.PopCameraNoiseTest");
                break;
            case "camera_temperature":
                intent.setClassName(PACKAGE, PACKAGE + ".camera.others.CameraTemperatureTest");
                break;
            case "camera_material_code":
                intent.setClassName(PACKAGE, PACKAGE + ".camera.others.CameraMaterialCode");
                break;
            case "camera_optimize":
                intent.setClassName(PACKAGE, PACKAGE + ".camera.others.CameraOptimize");
                break;
            case "front_camera_light_leak_test":
                intent.setClassName(PACKAGE, PACKAGE + ".camera.frontcamera.FrontCamLightLeakTest");
                break;
            case "front_double_fill_light":
                intent.setClassName(PACKAGE, PACKAGE + ".camera.FrontDoubleFillLightTest");
                break;
            case "camera_pop_fluency_test":
                intent.setClassName(PACKAGE, PACKAGE + ".cameramotor.engineer.popupcamera.CameraPopFluencyTest");
                break;
            case "camera_pop_test":
                intent.setClassName(PACKAGE, PACKAGE + ".cameramotor.engineer.popupcamera.CameraPopTest");
                break;
            case "camera_pop_rc_test":
                intent.setClassName(PACKAGE, PACKAGE + ".cameramotor.engineer.popupcamera.CameraPopRCTest");
                break;
            case "camera_pop_calibration":
                intent.setClassName(PACKAGE, PACKAGE + ".cameramotor.engineer.popupcamera.CameraPopCalibration");
                break;
            case "rotary_camera_bsp":
                intent.setClassName(PACKAGE, PACKAGE + ".cameramotor.engineer.rotarycamera.RotaryCameraBsp");
                break;
            case "rotary_camera_fluency_test":
                intent.setClassName(PACKAGE, PACKAGE + ".cameramotor.engineer.rotarycamera.RotaryCameraFluencyTest");
                break;
            case "rotary_camera_test":
                intent.setClassName(PACKAGE, PACKAGE + ".cameramotor.engineer.rotarycamera.RotaryCameraTest");
                break;
            case "rotary_camera_pop_cali":
                intent.setClassName(PACKAGE, PACKAGE + ".cameramotor.engineer.rotarycamera.RotaryCameraPopCali");
                break;
            case "rotary_camera_rotary_cali":
                intent.setClassName(PACKAGE, PACKAGE + ".cameramotor.engineer.rotarycamera.RotaryCameraRotaryCali");
                break;
            case "double_flashlight":
                intent.setClassName(PACKAGE, PACKAGE + ".DoubleFlashLightTest");
                break;
            case "electric_torch_test":
                intent.setClassName(PACKAGE, PACKAGE + ".ElectricTorchTestActivity");
                break;
            case "cool_light":
                intent.setClassName(PACKAGE, PACKAGE + ".coollight.CoolLightActivity");
                break;
            case "telescopic_camera_transparent_block_test":
                intent.setClassName(PACKAGE, PACKAGE + ".coollight.TelesCameraCoolLightTest");
                break;
            case "teles_cmera_cool_light_cali":
                intent.setClassName(PACKAGE, PACKAGE + ".coollight.TelesCameraCoolLightCalibration");
                break;
            case "infrared_fill_light":
                intent.setComponent(new ComponentName("com.vivo.irledtest", "com.vivo.irledtest.IRActivity"));
                break;
            case "camera_one_click_sale":
                if (ItemsAfterSale.getCamItemSale(this).length == 0) {
                    Toast.makeText(this, R.string.project_not_support_tips, Toast.LENGTH_SHORT).show();
                    return;
                }
                mCamAfterSaleUtil = new ItemsAfterSale.CamAfterSaleUtil(this);
                startCameraSale();
                return;

            // fingerprint engineer app
            case "fingerprint_test":
            case "fingerquality_test":
            case "fingercoverage_test":
            case "ultrasonic_fp_test":
            case "udfp_calibration":
            case "udfp_spi":
            case "udfp_snr":
            case "ultrasonic_rubber_head_bound_show":
            case "udfp_rubber_head_bound_show":
            case "udfp_3d_rubber_head_bound_show":
                FingerPrintUtil.startFingerprintEngApk(this, key);
                return;

            // SIM, TF, NFC
            case "card_slot":
                intent.setClassName(PACKAGE, PACKAGE + ".CardSlotDetectActivity");
                break;
            case "siminout_test":
                intent.setClassName(PACKAGE, PACKAGE + ".SimDetectActivity");
                break;
            case "esim_test":
                intent.setClassName(PACKAGE, PACKAGE + ".ESimTestActivity");
                break;
            case "nfc_uicc_check":
                intent.setClassName(PACKAGE, PACKAGE + ".UICCTestActivity");
                break;
            case "nfc_cplc_check":
                intent.setClassName(PACKAGE, PACKAGE + ".CplcTestActivity");
                break;
            case "nfc_lpcd_check":
                intent.setClassName(PACKAGE, PACKAGE + ".nfc.LPCDTestActivity");
                break;
            case "nfc_test":
                intent.setClassName(PACKAGE, PACKAGE + ".nfc.NfcNormalTest");
                break;
            case "nfc_read_test":
                intent.setClassName(PACKAGE, PACKAGE + ".nfc.NfcReaderTest");
                break;
            case "virtual_sim1":
            case "virtual_sim2":
            case "open_camera_eeprom_permission":
            case "close_camera_eeprom_permission":
                sendCommand(key);
                return;

            // tools
            case "show_test_record":
                intent.setClassName(PACKAGE, PACKAGE + ".TestRecordActivity");
                break;
            case "go_back_home":
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                break;
            case "debug_log_switch":
                intent.setClassName(PACKAGE, PACKAGE + ".MTKLogSreen");
                break;
            case "Quick_sampling":
                setmTestItemName("unknow");
                intent.setClass(this, QcVerifyTest.class);
                break;
            case "diag_socket":
                startSocketAction("startATM");
                return;
            case "diag_socket_5g":
                startSocketAction("start5GATM");
                return;
            case "startQrcode_bssid":
                startSocketAction(key);
                return;
            case "updatesw":
                intent.setClassName(PACKAGE, PACKAGE + ".utils.SystemUpdateEngineer");
                break;
            case "update_sw_productline":
                if (SystemUtil.isKeyguardSecure(this)) {
                    intent.setClass(this, ClearLockActivity.class);
                    intent.putExtra("intent_type", 2);
                    break;
                }
                new SystemUpdate(getDialogContext()).update();
                return;
            case "restore":
                if (SystemUtil.isKeyguardSecure(this)) {
                    intent.setClass(this, ClearLockActivity.class);
                    intent.putExtra("intent_type", 1);
                    break;
                }
                new SystemRestore(getDialogContext(), false).restore();
                return;
            case "otg_update_sw":
                new OtgUpdate(getDialogContext()).confirmDialog();
                return;
            case "otg_data_copy":
                new OtgDataCopy(getDialogContext()).confirmDialog();
                return;
            case "otg_oem_copy":
                new OtgOemCopy(getDialogContext()).confirmDialog();
                return;
            case "imei":
                intent.setClassName(PACKAGE, PACKAGE + ".ImageImeiInfo");
                break;
            case "set_language":
                intent.setClassName(PACKAGE, PACKAGE + ".SetLanguageActivity");
                break;
            case "engineer_debug":
                intent.setClassName(PACKAGE, PACKAGE + ".KernelDebuggingActivity");
                break;

            // keys whose screen is not in this build
            case "tfinout_test":
            case "lcm_screen_appearance_detection":
            case "als_wave_test":
                Toast.makeText(this, R.string.project_not_support_tips, Toast.LENGTH_SHORT).show();
                return;

            // every other key is a test of the engineer camera app
            default:
                startCameraTest(key);
                return;
        }
        try {
            startActivityForResult(intent, REQUEST_TEST);
        } catch (Exception e) {
            LogUtil.d(TAG, "start " + key + " failed", e);
            Toast.makeText(this, R.string.project_not_support_tips, Toast.LENGTH_SHORT).show();
        }
    }

    /** A camera item is a message to the camera service or an index of its engineer mode. */
    private void startCameraTest(final String key) {
        if (ItemsCamera.getCamInterfaceType(key) == ItemsCamera.TEST_CAM_INTERFACE_TYPE_MSG) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String rsp = CameraSocketClient.sendMessageToCamera(
                            ItemsCamera.getCameraTestMsg(key), EngineerTestBase.this);
                    returnResult(EngineerTestBase.this, false, key,
                            rsp.contains("success") ? RESULT_PASS : RESULT_FAIL);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }).start();
            return;
        }
        int index = ItemsCamera.getCameraTestIndex(key);
        ItemsAfterSale.CamAfterSaleUtil sale = new ItemsAfterSale.CamAfterSaleUtil(this);
        if (index < 0 && sale.exsit(key)) {
            index = sale.getEngTestIndex(key);
        }
        if (index < 0) {
            Toast.makeText(this, R.string.project_not_support_tips, Toast.LENGTH_SHORT).show();
            return;
        }
        startCameraIndex(index, REQUEST_CAMERA);
    }

    private void startCameraIndex(int index, int requestCode) {
        Intent intent = new Intent("vivo.intent.action.camera.ENGINEER_MODE");
        SystemUtil.enterEnginCamForAction(intent);
        intent.putExtra("eng_test_index", index);
        try {
            startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            LogUtil.d(TAG, "engineer camera not found", e);
            Toast.makeText(this, R.string.project_not_support_tips, Toast.LENGTH_SHORT).show();
        }
    }

    /** One-click after-sale calibration: each supported camera item in turn. */
    private void startCameraSale() {
        String item = mCamAfterSaleUtil.getCurTestItem();
        setmTestItemName(item);
        if (mCamAfterSaleUtil.exsit(item)) {
            startCameraIndex(mCamAfterSaleUtil.getEngTestIndex(item), REQUEST_CAMERA_SALE);
        } else {
            returnResult(this, false, item, RESULT_NOT_TESTABLE);
            onCameraSaleResult();
        }
    }

    private void onCameraSaleResult() {
        if (mCamAfterSaleUtil.isTestOver()) {
            setmTestItemName("camera_one_click_sale");
            mCamAfterSaleUtil = null;
        } else {
            mCamAfterSaleUtil.nextTest();
            startCameraSale();
        }
    }

    /** The factory Wi-Fi link service in the mode the key names. */
    private void startSocketAction(String action) {
        Intent service = new Intent(this, AtcidSocketService.class);
        service.putExtra("socketAction", action);
        startService(service);
    }

    /** Device actions that the HAL carries out; its reply tells whether it took them. */
    private void sendCommand(String command) {
        String reply = AppFeature.sendMessage(command);
        if (reply == null || reply.startsWith("error")) {
            Toast.makeText(this, R.string.save_nv_error, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, R.string.write_success, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.d(TAG, "onActivityResult " + requestCode + " " + resultCode + " " + mTestItemName);
        if (requestCode == REQUEST_FINGERPRINT) {
            if (data != null && data.hasExtra("testResult")) {
                String testResult = data.getStringExtra("testResult");
                returnResult(this, false, testResult != null && testResult.contains("ok"));
            }
        } else if (data != null && (data.hasExtra("eng_test_result") || data.hasExtra("result"))) {
            // The camera app answers in "eng_test_result" with camera 2.0, else in "result".
            returnResult(this, false, data.hasExtra("eng_test_result")
                    ? data.getBooleanExtra("eng_test_result", false) : data.getBooleanExtra("result", false));
        } else if (resultCode == RESULT_CANCELED && data != null && data.getBooleanExtra("hasError", false)) {
            returnResult(this, false, false);
        } else if (requestCode == REQUEST_CAMERA || requestCode == REQUEST_CAMERA_SALE) {
            returnResult(this, false, false);
        }
        if (requestCode == REQUEST_CAMERA_SALE && mCamAfterSaleUtil != null) {
            onCameraSaleResult();
        }
        mAdapter.notifyDataSetChanged();
    }
}
