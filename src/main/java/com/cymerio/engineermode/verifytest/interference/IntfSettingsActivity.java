/*
 * Shows the interference-test settings screen from an XML preference resource and keeps it in step
 * with stored values and with a battery high-temperature protection switch held in a sysfs file.
 * onCreate reads the current protection state from the kernel file and sets the checkbox. onResume
 * fills the numeric preferences' summaries from stored values or resource defaults and starts
 * listening for preference changes; onPause stops listening. The listener refreshes summaries and
 * keeps two charging checkboxes opposite to each other. When the protection switch flips, the
 * listener writes the new state on a background thread by sending a shell echo command through
 * AppFeature.
 */
package com.cymerio.engineermode.verifytest.interference;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;

public class IntfSettingsActivity extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = "interference.IntfSettingsActivity";

    private Context mAppContext;
    /**
     * Resource defaults, reloaded on every onResume and used as fallback summary text when no
     * value has been stored for a key.
     */
    private int defaultCameraNum;
    private int defaultPhotoPreviewDuration;
    private int defaultRecoderPreviewDuration;
    private int defaultSensorDuration;
    private int defaultI2cTimeOut;
    private int defaultBadScreenNum;
    private int defaultBadScreenDuration;
    private String defaultBadScreenThresholdPer;
    /**
     * Three sysfs files for the protection switch. For the solution string checked in
     * isHighTempProtected, the first or second file is used depending on whether the newer
     * charge_protection file exists; every other solution uses the third. Each file has its own
     * encoding, and isHighTempProtected and the two runnables must agree on it.
     */
    private final String MTK_BATTERY_HIGH_TEMP_PROTECT = "/sys/devices/platform/battery/CHR_WorkMode";
    private final String MTK_BATTERY_HIGH_TEMP_PROTECT_new = "/sys/devices/platform/battery/charge_protection";
    private final String QCOM_BATTERY_HIGH_TEMP_PROTECT = "/sys/class/power_supply/battery/fixed_temp";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The preferences must be inflated before findPreference can return the checkbox below.
        addPreferencesFromResource(R.xml.intf_settings);
        mAppContext = getApplicationContext();

        // The box reflects the kernel file, not the stored preference. The change listener is only
        // registered in onResume, so persisting this value here does not start a write thread.
        CheckBoxPreference cb = (CheckBoxPreference) findPreference("intf_high_temperature_protect_switch");
        cb.setChecked(isHighTempProtected());

    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-read on every resume, so the summaries show values that changed while the screen was
        // hidden.
        loadDefaultDisplay();

        SharedPreferences mSharePref = PreferenceManager
                .getDefaultSharedPreferences(mAppContext);
        // Paired with the unregister call in onPause, so stored changes only reach this activity's
        // handlers while it is in the foreground.
        mSharePref.registerOnSharedPreferenceChangeListener(this);

        // 屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences mSharePref = PreferenceManager
                .getDefaultSharedPreferences(mAppContext);
        mSharePref.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {
        // Null for keys that are not on this screen. The instanceof test below is false for null,
        // so such keys only go through the string checks.
        Preference pref = findPreference(key);

        // The bad-screen switch is mirrored into the intf_dpdt_options box, which is forced to the
        // same boolean.
        if (key.equalsIgnoreCase("intf_bad_screen_switch")) {
            CheckBoxPreference cb = (CheckBoxPreference) findPreference("intf_dpdt_options");
            cb.setChecked(AutoTestItemParameters.getBoolParameter(key, false));
        }
    	// Edit-text summaries show the raw stored string, or an empty string if nothing is stored.
    	if (pref instanceof EditTextPreference) {
            pref.setSummary(AutoTestItemParameters.getStringParameter(key, ""));
        }
        // A new thread is started for each flip. The sendMessage response is only logged, and the
        // box is synced from the file again in the next onCreate.
        if (key.equalsIgnoreCase("intf_high_temperature_protect_switch")) {
            boolean enable = AutoTestItemParameters.getBoolParameter(key, false);
            if (enable) {
                new Thread(enableHighTempProtect).start();
            } else {
                new Thread(disableHighTempProtect).start();
            }
        }
        // Keeps the charge-controller and allow-full-power boxes opposite. Example: charge
        // controller turns true, so full power is set to false. That persisted change fires this
        // callback for the other key, which sets charge controller to !false = true, its existing
        // value, so the pair settles instead of looping.
        if (key.equalsIgnoreCase("intf_charge_controller_switch")) {

            CheckBoxPreference cb = (CheckBoxPreference) findPreference("intf_charge_controller_switch");
            cb.setChecked(AutoTestItemParameters.getBoolParameter(key, false));

            cb = (CheckBoxPreference) findPreference("intf_allow_full_power_switch");
            cb.setChecked(!AutoTestItemParameters.getBoolParameter(key, false));
        }
        // The same as the branch above, with the two boxes' roles swapped.
        if (key.equalsIgnoreCase("intf_allow_full_power_switch")) {

            CheckBoxPreference cb = (CheckBoxPreference) findPreference("intf_allow_full_power_switch");
            cb.setChecked(AutoTestItemParameters.getBoolParameter(key, false));

            cb = (CheckBoxPreference) findPreference("intf_charge_controller_switch");
            cb.setChecked(!AutoTestItemParameters.getBoolParameter(key, false));
        }

    }

    /**
     * return true if high temperature protect in open status
     */
    private boolean isHighTempProtected() {
        // Each file encodes the state differently. The legacy file reads "0" for off and the newer
        // file reads "1" for off. When the legacy or other-solution file reads null, the method
        // reports true. On the newer-file path a null also yields true, because "1".equals(null)
        // is false.
        if (AppFeature.getSolution().equals("MTK")) {
        	if (!AppFeature.isFileExist(MTK_BATTERY_HIGH_TEMP_PROTECT_new)) {
                String value = AppFeature.readFileByLine(MTK_BATTERY_HIGH_TEMP_PROTECT);
                if (value == null) {
                    LogUtil.d(TAG, "mtk both null, not support!");
                    return true;
                }
                return !("0".equals(value));
			} else {
                String value = AppFeature.readFileByLine(MTK_BATTERY_HIGH_TEMP_PROTECT_new);
                return !("1".equals(value));
			}
        } else {
            String value = AppFeature.readFileByLine(QCOM_BATTERY_HIGH_TEMP_PROTECT);
            if (value == null) {
                LogUtil.d(TAG, "qcom null, not support!");
                return true;
            }
            // This is a string comparison, not a numeric one: "39" returns true and "40" returns
            // false.
            return (value.compareTo("40") < 0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Writes the off value to whichever file isHighTempProtected would read, so a later read
     * reports false: 0 to the legacy file, 1 to the newer file and 40 to the other solution's
     * file.
     */
    private Runnable disableHighTempProtect = new Runnable() {
        @Override
        public void run() {
            String rsp = null;
            if (AppFeature.getSolution().equals("MTK")) {
            	if (!AppFeature.isFileExist(MTK_BATTERY_HIGH_TEMP_PROTECT_new)) {
                    rsp = AppFeature.sendMessage("executeCmd echo 0 > "+MTK_BATTERY_HIGH_TEMP_PROTECT);
				} else {
                    rsp = AppFeature.sendMessage("executeCmd echo 1 > "+MTK_BATTERY_HIGH_TEMP_PROTECT_new);
				}
            } else {
                rsp = AppFeature.sendMessage("executeCmd echo 40 > "+QCOM_BATTERY_HIGH_TEMP_PROTECT);
            }

            LogUtil.d(TAG, "disable high temp protect rsp:" + rsp);
        }
    };

    /**
     * The inverse of disableHighTempProtect: 1 to the legacy file, 0 to the newer file and 0 to
     * the other file, each of which reads back as on.
     */
    private Runnable enableHighTempProtect = new Runnable() {
        @Override
        public void run() {
            String rsp = null;
            if (AppFeature.getSolution().equals("MTK")) {
            	if (!AppFeature.isFileExist(MTK_BATTERY_HIGH_TEMP_PROTECT_new)) {
                    rsp = AppFeature.sendMessage("executeCmd echo 1 > "+MTK_BATTERY_HIGH_TEMP_PROTECT);
				} else {
                    rsp = AppFeature.sendMessage("executeCmd echo 0 > "+MTK_BATTERY_HIGH_TEMP_PROTECT_new);
				}
            } else {
                rsp = AppFeature.sendMessage("executeCmd echo 0 > "+QCOM_BATTERY_HIGH_TEMP_PROTECT);
            }

            LogUtil.d(TAG, "enable high temp protect rsp:" + rsp);
        }
    };

    /**
     * The fallbacks become strings through "" + value. For example, a default_camera_num of 2
     * shows as "2" when nothing is stored under intf_camera_num.
     */
    private void loadDefaultDisplay() {
        defaultCameraNum = getResources().getInteger(
                R.integer.default_camera_num);
        defaultPhotoPreviewDuration = getResources().getInteger(
                R.integer.default_photo_preview_duration);

        defaultRecoderPreviewDuration = getResources().getInteger(
                R.integer.default_recoder_preview_duration);
        defaultSensorDuration = getResources().getInteger(
                R.integer.default_sensor_duration);

        defaultI2cTimeOut = getResources().getInteger(
                R.integer.default_i2c_timeout);
        defaultBadScreenNum = getResources().getInteger(
                R.integer.default_bad_screen_num);
        defaultBadScreenDuration = getResources().getInteger(
                R.integer.default_bad_screen_duration);
        defaultBadScreenThresholdPer = getResources().getString(
                R.string.default_bad_screen_threshold_per);

        // Each key here matches the one onSharedPreferenceChanged uses for its summary, so both
        // paths show the same text for a preference.
        Preference et = findPreference("intf_camera_num");
        et.setSummary(AutoTestItemParameters.getStringParameter(
                "intf_camera_num", "" + defaultCameraNum));

        et = findPreference("intf_photo_preview_duration");
        et.setSummary(AutoTestItemParameters.getStringParameter(
                "intf_photo_preview_duration", "" + defaultPhotoPreviewDuration));

        et = findPreference("intf_recoder_preview_duration");
        et.setSummary(AutoTestItemParameters.getStringParameter(
                "intf_recoder_preview_duration", "" + defaultRecoderPreviewDuration));

        et = findPreference("intf_sensor_duration");
        et.setSummary(AutoTestItemParameters.getStringParameter(
                "intf_sensor_duration", "" + defaultSensorDuration));

        et = findPreference("intf_i2c_timeout");
        et.setSummary(AutoTestItemParameters.getStringParameter(
                "intf_i2c_timeout", "" + defaultI2cTimeOut));

        et = findPreference("intf_bad_screen_num");
        et.setSummary(AutoTestItemParameters.getStringParameter(
                "intf_bad_screen_num", "" + defaultBadScreenNum));
        et = findPreference("intf_bad_screen_duration");
        et.setSummary(AutoTestItemParameters.getStringParameter(
                "intf_bad_screen_duration", "" + defaultBadScreenDuration));
        et = findPreference("intf_bad_screen_threshold_per");
        et.setSummary(AutoTestItemParameters.getStringParameter(
                "intf_bad_screen_threshold_per", "" + defaultBadScreenThresholdPer));
    }
}
