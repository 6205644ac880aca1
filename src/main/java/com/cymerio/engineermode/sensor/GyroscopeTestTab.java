/*
 * Hosts four gyroscope test screens as tabs, each tab running its own activity through an Intent.
 * When started with the is_aqc_testing extra, the window also gets a private home-key flag, and
 * the three aqc methods can return a result and finish or ask before finishing. Without that
 * extra, those methods only log. onCreate must run before addToTabWidget, since the tabs are added
 * through mTabHost.
 */
package com.cymerio.engineermode.sensor;

import android.app.Activity;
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

public class GyroscopeTestTab extends TabActivity {

    private TabHost mTabHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean isAqcTesting = getIntent().getBooleanExtra("is_aqc_testing", false);
        if (isAqcTesting) {// let the home key be dispatched to this window during AQC testing
            LogUtil.d("GyroscopeTestTab", "aqc = FLAG_HOMEKEY_DISPATCHED");
            getWindow().addPrivateFlags(AppFeature.FLAG_HOMEKEY_DISPATCHED);
        }

        setContentView(R.layout.engineer_test_tab_screen);
        mTabHost = getTabHost();
        // The dqrcod_tabs view from the shared layout is detached so it is not shown on this
        // screen; the null check covers a view with no parent.
        View dqrcod_tabs = findViewById(R.id.dqrcod_tabs);
        ViewGroup parent = (ViewGroup) dqrcod_tabs.getParent();
        if (parent != null) {
            parent.removeView(dqrcod_tabs);
        }

        getString(R.string.engineer_test);
        // Tabs appear in the order they are added, so the self check comes first and then the
        // three numbered checks.
        addToTabWidget(getString(R.string.self_check),
                GyroscopeSelfCheck.class);
        addToTabWidget(getString(R.string.test1), GyroscopeCheck.class);
        addToTabWidget(getString(R.string.test2), GyroscopeCheck2.class);
        addToTabWidget(getString(R.string.test3), GyroscopeCheck3.class);

        final TabWidget tabWidget = (TabWidget) findViewById(android.R.id.tabs);
        LogUtil.d("GyroscopeTestTab", "count=" + tabWidget.getChildCount());
        // Runs after every tab is added, so every indicator exists. The cast requires each
        // indicator's android.R.id.title view to be a TextView.
        final int count = tabWidget.getChildCount();
        for (int i = 0; i < count; i++) {
            final TextView textView = (TextView) tabWidget.getChildAt(i).findViewById(
                    android.R.id.title);
            textView.setTextSize(AppFeature.TABWIDGET_TEXT_SIZE);

        }
    }

    /**
     * The same string serves as both the tab tag and its visible label. The tab's content is a new
     * Intent for cls, hosted inside this activity.
     */
    private void addToTabWidget(final String name, final Class<?> cls) {
        final TabHost.TabSpec mTabSpec = mTabHost.newTabSpec(name);
        mTabSpec.setIndicator(name);
        mTabSpec.setContent(new Intent(this, cls));
        mTabHost.addTab(mTabSpec);
    }

    /**
     * In AQC testing, returns RESULT_OK with aqc_result set to "GyroscopeTestTab" and closes the
     * screen.
     */
    public void aqcTest() {
        final boolean isaqc = getIntent().getBooleanExtra("is_aqc_testing", false);
        LogUtil.d("GyroscopeTestTab", "isaqc = " + isaqc);
        if (isaqc) {

            final Intent i = new Intent(GyroscopeTestTab.this, AqcVerifyTest.class);
            i.putExtra("aqc_result", "GyroscopeTestTab");
            setResult(Activity.RESULT_OK, i);
            finish();
        }
    }

    /**
     * Works like aqcTest, but aqc_result is "previous" instead of the screen name.
     */
    public void aqcPreviousTest() {
        final boolean isaqc = getIntent().getBooleanExtra("is_aqc_testing", false);
        LogUtil.d("GyroscopeTestTab", "isaqc = " + isaqc);
        if (isaqc) {
            final Intent i = new Intent(GyroscopeTestTab.this, AqcVerifyTest.class);
            i.putExtra("aqc_result", "previous");
            setResult(Activity.RESULT_OK, i);
            finish();
        }
    }

    /**
     * Confirming the dialog finishes the screen without setting a result; cancelling leaves it
     * open. Outside AQC testing, this method only logs.
     */
    public void aqcShowDialog() {
        final boolean isaqc = getIntent().getBooleanExtra("is_aqc_testing", false);
        LogUtil.d("GyroscopeTestTab", "aqcShowDialog = " + isaqc);

        if (isaqc) {
            TwoButtonDialogUtils.showDialogCustom(GyroscopeTestTab.this,
                    R.string.dialog_exit, R.string.test_running,
                    new TwoButtonDialogUtils.OnDialogClicked() {
                        @Override
                        public void onPositiveClicked() {
                            finish();
                        }


                        @Override
                        public void onNegativeClicked() {
                        }
                    });
        }
    }
}
