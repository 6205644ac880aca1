/*
 * Shows a single checkbox that mirrors the system property persist.sys.mtbf.test. onResume reads
 * the property into the checkbox each time the screen returns, and onPreferenceChange writes the
 * user's choice back as "1" or "0". The property stays the source of truth, not the stored
 * preference.
 */
package com.cymerio.engineermode;

import android.os.Bundle;
import android.os.SystemProperties;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.cymerio.engineermode.utils.LogUtil;

public class MtbfTest extends PreferenceActivity implements
        Preference.OnPreferenceChangeListener {
    private final String TAG = "MtbfTest";
    private CheckBoxPreference mtbfTest;
    private final String MTBF_TEST_KEY = "mtbf_test_key";
    private final String MTBF_PROP = "persist.sys.mtbf.test";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.mtbf_test);

        mtbfTest = (CheckBoxPreference) findPreference(MTBF_TEST_KEY);
        mtbfTest.setOnPreferenceChangeListener(this);
        LogUtil.d(TAG,"======onCreate\r\n");
    }

    protected void onResume() {
        super.onResume();
        // The default " " makes an unset property count as unchecked; only the exact value "1"
        // checks the box.
        boolean isMtbfTest = SystemProperties.get(MTBF_PROP, " ").equals("1");
        LogUtil.d(TAG, "=======isMtbfTest:" + isMtbfTest + "\r\n");
        mtbfTest.setChecked(isMtbfTest);
        LogUtil.d(TAG,"======onResume\r\n");
    }

    protected void onStop() {
        super.onStop();
        LogUtil.d(TAG,"======onStop\r\n");
    }

    protected void onPause(){
        super.onPause();
        LogUtil.d(TAG,"======onPause\r\n");
    }
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG,"======onDestroy\r\n");
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference == mtbfTest) {
            LogUtil.d(TAG, "========mtbfTest\r\n");
            boolean status = (Boolean) newValue;
            LogUtil.d(TAG, "========status:" + status + "\r\n");

            if (status) {
                SystemProperties.set(MTBF_PROP, "1");
            } else {
                SystemProperties.set(MTBF_PROP, "0");
            }
            // Returning true lets the checkbox keep its new state after the property is written.
            return true;
        }

        // Changes to any other preference are rejected.
        return false;
    }

}
