/*
 * Hosts the gyroscope OIS checks as two tabs, a self-check and a test activity, each started from
 * an intent that forwards this activity's "testItem" extra. onCreate builds the tabs and then sets
 * the text size of every tab title. Child tabs call aqcTest, aqcPreviousTest and aqcShowDialog,
 * and each of these does nothing unless this activity's intent has is_aqc_testing set. In that
 * mode, finishing with RESULT_OK and an "aqc_result" extra tells the caller whether the item
 * passed or the user went back.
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
import com.cymerio.engineermode.verifytest.aqc.AqcVerifyTest;
import com.cymerio.engineermode.verifytest.interference.TwoButtonDialogUtils;

public class GyroscopeOISTestTab extends TabActivity {
    private TabHost mTabHost;
    private String mTestItem = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.engineer_test_tab_screen);
        // Read before any tab is added, because addToTabWidget copies this value into every tab
        // intent.
        mTestItem = getIntent().getStringExtra("testItem");
        // tab widget
        mTabHost = getTabHost();
        // Set the tab view
        View dqrcod_tabs = (View) findViewById(R.id.dqrcod_tabs);// casting as a view
        // The dqrcod_tabs view is detached from its parent only if it has one.
        ViewGroup dqrcod_tabContainer = (ViewGroup) dqrcod_tabs.getParent();
        if (dqrcod_tabContainer != null) {
            dqrcod_tabContainer.removeView(dqrcod_tabs);
        }

        final String engineer_test = getString(R.string.engineer_test);
        final String self_check = getString(R.string.self_check);
        final String test = getString(R.string.test);

        // Create an Intent to launch an Activity for the tab (to be reused)
        addToTabWidget(self_check, GyroscopeOISSelfCheck.class);
        // Tabs appear in the order they are added, so the self-check tab added just above comes
        // first and this one second.
        addToTabWidget(test, GyroscopeOISOffsetCheck.class);
        TextView textView;
        TabWidget tabWidget = (TabWidget) findViewById(android.R.id.tabs);
        LogUtil.d("GyroscopeOISTestTab", "count=" + tabWidget.getChildCount());
        // One child per added tab, so this loop sets the title size on both tabs.
        int count = tabWidget.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = tabWidget.getChildAt(i);
            textView = (TextView) view.findViewById(android.R.id.title);
            textView.setTextSize(AppFeature.TABWIDGET_TEXT_SIZE);
        }
    }

    /**
     * The title serves as both the tab's tag and its indicator label, so two tabs with the same
     * title would share a tag.
     */
    private void addToTabWidget(String title, Class<?> cls) {
        TabHost.TabSpec mTabSpec;
        mTabSpec = mTabHost.newTabSpec(title);
        mTabSpec.setIndicator(title);
        Intent intent = new Intent();
        // Forwarded as is, even when null.
        intent.putExtra("testItem", mTestItem);
        intent.setClass(GyroscopeOISTestTab.this, cls);
        mTabSpec.setContent(intent);
        mTabHost.addTab(mTabSpec);
    }

    /**
     * The intent goes only into setResult as result data and is not started; "aqc_result" names
     * this item as passed before the activity finishes.
     */
    public void aqcTest() {
        boolean isaqc = getIntent().getBooleanExtra("is_aqc_testing", false);
        LogUtil.d("GyroscopeOISTestTab", "isaqc = " + isaqc);
        if (isaqc) {
            Intent intent = new Intent(this, AqcVerifyTest.class);
            intent.putExtra("aqc_result", "GyroscopeOISTestTab");
            this.setResult(RESULT_OK, intent);
            this.finish();
        }
    }

    public void aqcPreviousTest() {
        boolean isaqc = getIntent().getBooleanExtra("is_aqc_testing", false);
        LogUtil.d("GyroscopeOISTestTab", "isaqc = " + isaqc);
        if (isaqc) {
            Intent intent = new Intent(this, AqcVerifyTest.class);
            // "previous" asks the caller to step back to the earlier test instead of recording a
            // pass.
            intent.putExtra("aqc_result", "previous");
            this.setResult(RESULT_OK, intent);
            this.finish();
        }
    }

    /**
     * The positive button finishes this activity without setting a result here; the negative
     * button leaves the test running.
     */
    public void aqcShowDialog() {
        boolean isaqc = getIntent().getBooleanExtra("is_aqc_testing", false);
        LogUtil.d("GyroscopeOISTestTab", "aqcShowDialog = " + isaqc);
        if (isaqc) {
            // aqc test, user click home key, show dialog to stop test item
            TwoButtonDialogUtils.showDialogCustom(this, R.string.dialog_exit,
                    R.string.test_running, new TwoButtonDialogUtils.OnDialogClicked() {
                        @Override
                        public void onPositiveClicked() {
                            GyroscopeOISTestTab.this.finish();
                        }

                        @Override
                        public void onNegativeClicked() {
                            // do nothing
                        }
                    });
        }
    }
}
