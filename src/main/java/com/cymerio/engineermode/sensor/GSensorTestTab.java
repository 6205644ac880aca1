/*
 * Builds a tab screen holding the accelerometer check and self-check activities, plus the
 * step-counter screen only when its sysfs file exists, then resizes every tab title. Each tab
 * hosts its activity through an Intent, and uses the title string as both its tag and its label.
 */
package com.cymerio.engineermode.sensor;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;

public class GSensorTestTab extends TabActivity {
    private TabHost mTabHost;
    
    @Override
    protected void onCreate(Bundle icicle) {
	super.onCreate(icicle);
	setContentView(R.layout.engineer_test_tab_screen);
	mTabHost = getTabHost();
	// Detaches the dqrcod_tabs view from its parent so it does not show on this screen; with a
	// null parent the view is left as it is.
	View view = findViewById(R.id.dqrcod_tabs);
	ViewGroup parentViewGroup = (ViewGroup) view.getParent();
	if (parentViewGroup != null) {
	    parentViewGroup.removeView(view);
	}
	getString(R.string.engineer_test);
	addToTabWidget(getString(R.string.check), GSensorCheck.class);
	addToTabWidget(getString(R.string.self_check), GSensorSelfCheck.class);
	if (AppFeature.isFileExist(GSensorStepCounter.STEP_COUNTER)) {
            addToTabWidget(getString(R.string.step_counter), GSensorStepCounter.class);
	}
	TabWidget tabWidget = (TabWidget) findViewById(android.R.id.tabs);
	LogUtil.d("GSensorTestTab", "count="+ tabWidget.getChildCount());
	int mChildCount = tabWidget.getChildCount();
	TextView tv;
	// Runs after all tabs are added, so the title TextView of each indicator gets the size from
	// AppFeature.
	for (int i = 0; i < mChildCount; i++) {
	    tv = (TextView) tabWidget.getChildAt(i).findViewById(android.R.id.title);
            tv.setTextSize(AppFeature.TABWIDGET_TEXT_SIZE);
	}
    }
    
    private void addToTabWidget(String title, Class<?> className){
	TabHost.TabSpec mTabSpec = mTabHost.newTabSpec(title);
	mTabSpec.setIndicator(title);
	mTabSpec.setContent(new Intent(this, className));
	mTabHost.addTab(mTabSpec);
    }
}
