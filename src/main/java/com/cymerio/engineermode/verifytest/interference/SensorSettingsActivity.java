/*
 * Shows the sensor run-in settings screen and keeps each preference summary showing the value
 * stored through AutoTestItemParameters. On every resume, loadDefaultDisplay fills the summaries,
 * falling back to resource defaults. While the screen is resumed, a listener on the default
 * SharedPreferences refreshes the summary of any edited text or list preference. The listener is
 * registered in onResume and removed in onPause, so values changed while paused appear after the
 * next resume reloads them.
 */
package com.cymerio.engineermode.verifytest.interference;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.WindowManager.LayoutParams;

import com.cymerio.engineermode.R;

public class SensorSettingsActivity extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = "interference.SensorSettingsActivity";
    /**
     * Set in onCreate and used by onResume and onPause to reach the default SharedPreferences.
     */
    private Context mAppContext = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.sensor_settings);
        mAppContext = getApplicationContext();
    }

    @Override
    public void onResume() {
        super.onResume();
        loadDefaultDisplay();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);
        prefs.registerOnSharedPreferenceChangeListener(this);
        getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onPause() {
        super.onPause();
        PreferenceManager.getDefaultSharedPreferences(mAppContext)
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference pref = findPreference(key);
        if (pref instanceof EditTextPreference || pref instanceof ListPreference) {
            String value = AutoTestItemParameters.getStringParameter(key, "");
            pref.setSummary(value);
        }
    }

    /**
     * Hours defaults come from string resources, while duration and I2C timeout defaults are
     * integers turned into strings; both timeout summaries share one default. Every key looked up
     * here must be declared in sensor_settings, because setSummary is called on the result
     * directly.
     */
    private void loadDefaultDisplay() {
        String defaultSensorRfHoursOfA = getResources().getString(
                R.string.default_sensor_rf_a_hours);
        String defaultSensorRfHoursOfB = getResources().getString(
                R.string.default_sensor_rf_b_hours);
        int defaultSensorRfDurationOfA = getResources().getInteger(
                R.integer.default_sensor_rf_a_duration);
        int defaultSensorRfDurationOfB = getResources().getInteger(
                R.integer.default_sensor_rf_b_duration);
        int defaultI2CTimeOutRunintest = getResources().getInteger(
                R.integer.default_i2c_timeout_runnintest);
        findPreference("sensor_rf_a_hours").setSummary(
                AutoTestItemParameters.getStringParameter("sensor_rf_a_hours",
                        defaultSensorRfHoursOfA));
        findPreference("sensor_rf_a_duration").setSummary(
                AutoTestItemParameters.getStringParameter(
                        "sensor_rf_a_duration", "" + defaultSensorRfDurationOfA));
        findPreference("sensor_rf_a_i2c_timeout").setSummary(
                AutoTestItemParameters.getStringParameter(
                        "sensor_rf_a_i2c_timeout", "" + defaultI2CTimeOutRunintest));
        findPreference("sensor_rf_b_hours").setSummary(
                AutoTestItemParameters.getStringParameter("sensor_rf_b_hours",
                        defaultSensorRfHoursOfB));
        findPreference("sensor_rf_b_duration").setSummary(
                AutoTestItemParameters.getStringParameter(
                        "sensor_rf_b_duration", "" + defaultSensorRfDurationOfB));
        findPreference("sensor_rf_b_i2c_timeout").setSummary(
                AutoTestItemParameters.getStringParameter(
                        "sensor_rf_b_i2c_timeout", "" + defaultI2CTimeOutRunintest));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
