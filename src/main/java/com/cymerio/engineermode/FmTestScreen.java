/*
 * Shows three preference entries from the fm_test_screen XML and, when one is tapped, launches an
 * FM factory activity by intent action with a fixed value under the EM_FREQUENCY extra for that
 * entry. onCreate must run first, because it caches the three Preference objects that
 * onPreferenceClick compares by identity to pick the value. Whatever result the launched activity
 * returns, this screen then closes itself.
 */
package com.cymerio.engineermode;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.cymerio.engineermode.utils.LogUtil;

/**
 * The Class FmTestScreen is the FM radio test screen of engineering mode.
 */
public class FmTestScreen extends PreferenceActivity
        implements Preference.OnPreferenceClickListener {
    
    /** The Constant PREFENENCE_CHANNEL1_KEY. */
    private final  String PREFENENCE_CHANNEL1_KEY = 
            "preference_channel1_key"; 
    
    /** The Constant PREFENENCE_CHANNEL2_KEY. */
    private final  String PREFENENCE_CHANNEL2_KEY = 
            "preference_channel2_key"; 
    
    /** The Constant PREFENENCE_CHANNEL3_KEY. */
    private final  String PREFENENCE_CHANNEL3_KEY = 
            "preference_channel3_key"; 
    
    /** The Constant INTENT_ACTION_FM. */
    private final String INTENT_ACTION_FM = 
            "com.quicinc.fmradio.FMRADIO_FACTORY_ACTIVITY";
    /** The Constant INTENT_EXTRA_KEY. */
    private final String INTENT_EXTRA_KEY = 
            "EM_FREQUENCY";
    /** The Constant EXTRA_CHANNEL1_VALUE. */
    private final int EXTRA_CHANNEL1_VALUE = 
            87500;
    /** The Constant EXTRA_CHANNEL2_VALUE. */
    private final int EXTRA_CHANNEL2_VALUE = 
            101000;
    /** The Constant EXTRA_CHANNEL3_VALUE. */
    private final  int EXTRA_CHANNEL3_VALUE = 
            108000;
    /** channel 1. */
    private Preference Channel1;
    
    /** channel 2. */
    private Preference Channel2;
    
    /** channel 3. */
    private Preference Channel3;
    
    /*
     * (non-Javadoc)
     * 
     * @see android.preference.PreferenceActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.fm_test_screen);
        // findPreference returns null for a key not present in the XML, so each key must match the
        // resource or the listener calls below throw a NullPointerException.
        Channel1 = findPreference(PREFENENCE_CHANNEL1_KEY);
        Channel2 = findPreference(PREFENENCE_CHANNEL2_KEY);
        Channel3 = findPreference(PREFENENCE_CHANNEL3_KEY);
        Channel1.setOnPreferenceClickListener(this);
        Channel2.setOnPreferenceClickListener(this);
        Channel3.setOnPreferenceClickListener(this);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.preference.Preference.OnPreferenceClickListener#onPreferenceClick
     * (android.preference.Preference)
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Starts as handled; only an unrecognized preference sets it to false, which both skips
        // the launch and tells the framework the click was not consumed.
        boolean handledItem = true;
        Intent intent = new Intent(INTENT_ACTION_FM);
        // Reference equality works here because these are the same Preference instances cached in
        // onCreate.
        if (preference == Channel1) {
            intent.putExtra(INTENT_EXTRA_KEY, EXTRA_CHANNEL1_VALUE);
        } else if (preference == Channel2) {
            intent.putExtra(INTENT_EXTRA_KEY, EXTRA_CHANNEL2_VALUE);
        } else if (preference == Channel3) {
            intent.putExtra(INTENT_EXTRA_KEY, EXTRA_CHANNEL3_VALUE);
        } else {
            handledItem = false;
        }

        if (handledItem) {
            try {
                // Request code 0 is never checked in onActivityResult, so any returned result
                // finishes this screen.
                startActivityForResult(intent, 0);
            } catch (ActivityNotFoundException e) {
                // A missing FM activity is only logged, and the click is still reported as
                // handled.
                LogUtil.d("EngineerMode","ActivityNotFoundException: " +
                        e.getMessage());
            }
        }

        return handledItem;
    }
    
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode,
            int resultCode, Intent data) {
        // Runs for any request and result code, including cancellation, so coming back from the FM
        // activity closes the test screen.
        FmTestScreen.this.finish();
    }
}
