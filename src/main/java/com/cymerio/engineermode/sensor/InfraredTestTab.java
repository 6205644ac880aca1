/*
 * Hosts the infrared test as the single tab of a TabActivity, launching InfraredTest as the tab
 * content. It then resizes the title text of every tab indicator to
 * AppFeature.TABWIDGET_TEXT_SIZE.
 */
package com.cymerio.engineermode.sensor;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;

public class InfraredTestTab extends TabActivity {

    private static final String TAG = "InfraredTestTab";
    private TabHost mTabHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.engineer_test_tab_screen);
        // Must be assigned before initTabSpec, because addToTabWidget uses mTabHost.
        mTabHost = getTabHost();
        initTabSpec();
        LogUtil.d(TAG, "onCreate");
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.d(TAG, "onResume");

    }

    private void initTabSpec() {
        addToTabWidget(getString(R.string.test), InfraredTest.class);
        TabWidget tabWidget = (TabWidget) findViewById(android.R.id.tabs);
        LogUtil.d("GyroscopeTestTab", "count=" + tabWidget.getChildCount());
        // Runs after the tab is added, so the widget already has its indicator child. Each
        // indicator is expected to contain an android.R.id.title view.
        for (int i = 0, count = tabWidget.getChildCount(); i < count; i++) {
            View rlBackground = tabWidget.getChildAt(i);
            TextView txtTitle = (TextView) rlBackground.findViewById(android.R.id.title);
            txtTitle.setTextSize(AppFeature.TABWIDGET_TEXT_SIZE);
        }
    }

    private void addToTabWidget(String label, Class<?> intentClass) {
        // The label serves as both the tab tag and the indicator text.
        TabHost.TabSpec mSpec = mTabHost.newTabSpec(label);
        mSpec.setIndicator(label);
        // Intent content makes the tab run intentClass as an embedded activity.
        mSpec.setContent(new Intent(this, intentClass));
        mTabHost.addTab(mSpec);
    }

}
