/*
 * Shows a preference screen inflated from the gyroscope_check2 resource, with no behaviour of its
 * own beyond that.
 */
package com.cymerio.engineermode.sensor;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.cymerio.engineermode.R;

public class GyroscopeCheck2 extends PreferenceActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.layout.gyroscope_check2);

    }
}
