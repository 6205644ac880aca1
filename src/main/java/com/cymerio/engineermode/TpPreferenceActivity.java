/*
 * Mirrors a persistent system property onto one checkbox preference. onResume copies the property
 * into the checkbox, and toggling the checkbox writes "1" or "0" back to the property.
 */
package com.cymerio.engineermode;

import android.os.Bundle;
import android.os.SystemProperties;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class TpPreferenceActivity extends PreferenceActivity implements
        Preference.OnPreferenceChangeListener {
    private static final String TAG = "TpPreferenceActivity";
    /**
     * Looked up by key in onCreate and used by both onResume and onPreferenceChange, so it is null
     * until onCreate has run.
     */
    private CheckBoxPreference tpDoubleTouchTest;
    /**
     * Persistent system property holding the flag; properties under persist. keep their value
     * across reboots.
     */
    private static final String KEY_TP_DOUBLE_TOUCH_CHECK = "persist.sys.tp_dbcc";
    private static final String PREFERENCE_TP_DOUBLE_TOUCH_KEY = "preference_tp_double_touch";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.tp_preference_activity);
        // The cast assumes the preference XML declares a CheckBoxPreference under this key.
        tpDoubleTouchTest = (CheckBoxPreference) findPreference(PREFERENCE_TP_DOUBLE_TOUCH_KEY);
        tpDoubleTouchTest.setOnPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on every resume so the checkbox follows the property even if something else
        // changed it meanwhile. A missing property reads as "0", and any value ending in "1"
        // checks the box.
        if(SystemProperties.get(KEY_TP_DOUBLE_TOUCH_CHECK, "0").endsWith("1")){
            tpDoubleTouchTest.setChecked(true);
        }else{
            tpDoubleTouchTest.setChecked(false);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        String value;
        // CheckBoxPreference reports its new state as a Boolean, which this cast relies on.
        boolean status = (Boolean) newValue;

        if (preference == tpDoubleTouchTest) {
            value = SystemProperties.get(KEY_TP_DOUBLE_TOUCH_CHECK , "0");
            if(status){
                SystemProperties.set(KEY_TP_DOUBLE_TOUCH_CHECK , "1");
            }else{
                SystemProperties.set(KEY_TP_DOUBLE_TOUCH_CHECK , "0");
            }
            // Returning true lets the checkbox keep its new state; any other preference gets
            // false, so its change is rejected.
            return true;
        }
        return false;

    }

}
