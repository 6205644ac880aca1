/*
 * Shows the after-sale preference screen inflated from the engineer_mode_aftersale XML resource;
 * apart from that, its lifecycle callbacks only log.
 */
package com.cymerio.engineermode.aftersale;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;

public class TestFragment extends PreferenceFragment {
    private final String TAG = "TestFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.engineer_mode_aftersale);
        LogUtil.d(TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "onDestory");
    }
}
