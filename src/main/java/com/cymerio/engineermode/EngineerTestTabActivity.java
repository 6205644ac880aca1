/*
 * Hosts the engineer-test pages as tabs, choosing which pages to show from the focused display id
 * and the optional is_reversed intent extra. Each tab launches one page activity. After the tabs
 * are added, their title sizes are set and, in factory mode, a button is laid out that starts
 * AtcidSocketService with the startQrcode action.
 */
package com.cymerio.engineermode;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemProperties;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.SystemUtil;
import com.cymerio.engineermode.wifi.AtcidSocketService;

public class EngineerTestTabActivity extends TabActivity {
    private final String TAG = "EngineerTestTabActivity";
    private TabHost mTabHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.engineer_test_tab_screen);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        boolean isReversed;
        // If reading the extra throws, onCreate returns before any tab is added, leaving an empty
        // tab host.
        try {
            isReversed = getIntent().getBooleanExtra("is_reversed", false);
        } catch (Exception e) {
            LogUtil.d(TAG, "onCreate get intent error");
            return;
        }
        int lcmId = SystemUtil.getFocusedDisplayId(this);
        LogUtil.d(TAG, "MULTI_DISPLAY id: " + lcmId);
        mTabHost = getTabHost();
        String prefix = getString(R.string.engineer_test);

        // Pages one to three appear when the id is not 4096 and not reversed, or when it is 4096
        // and reversed; the other two combinations show pages four and five.
        if (4096 != lcmId) {//current display is primary
            LogUtil.d(TAG, "current display id is Primary");
            if (isReversed) {
                LogUtil.d(TAG, "reverse display widget");
                addToTabWidget(prefix + "4", EngineerTest4.class);
                addToTabWidget(prefix + "5", EngineerTest5.class);
            } else {
                addToTabWidget(prefix + "1", EngineerTest1.class);
                addToTabWidget(prefix + "2", EngineerTest2.class);
                addToTabWidget(prefix + "3", EngineerTest3.class);
            }
        } else { //current display is second
            LogUtil.d(TAG, "current display id is Secondary");
            if (isReversed) {
                LogUtil.d(TAG, "reverse display widget");
                addToTabWidget(prefix + "1", EngineerTest1.class);
                addToTabWidget(prefix + "2", EngineerTest2.class);
                addToTabWidget(prefix + "3", EngineerTest3.class);
            } else {
                addToTabWidget(prefix + "4", EngineerTest4.class);
                addToTabWidget(prefix + "5", EngineerTest5.class);
            }
        }

        // Runs after the tabs exist, since each indicator view and its title TextView are created
        // by addTab.
        TabWidget tabWidget = (TabWidget) findViewById(android.R.id.tabs);
        int count = tabWidget.getChildCount();
        for (int i = 0; i < count; i++) {
            TextView textView = (TextView) tabWidget.getChildAt(i).findViewById(android.R.id.title);
            textView.setTextSize(AppFeature.TABWIDGET_TEXT_SIZE);
        }
        // Needs at least one tab, because it sizes the button from the last tab's layout params.
        initQrCodeView();

    }

    /**
     * The same string serves as the tab's tag and label; its content is a new activity of the
     * given class.
     */
    private void addToTabWidget(String name, Class<?> clss) {
        TabHost.TabSpec mTabSpec = mTabHost.newTabSpec(name);
        mTabSpec.setIndicator(name);
        mTabSpec.setContent(new Intent(this, clss));
        mTabHost.addTab(mTabSpec);
    }

    private void initQrCodeView() {
        Button dqrcod_tabs = (Button) findViewById(R.id.dqrcod_tabs);

        // 非工厂模式下隐藏二维码按钮
        if (SystemProperties.get("persist.sys.factory.mode", "no").equals("no")) {
            dqrcod_tabs.setVisibility(View.GONE);
            return;
        }
        TabWidget tabWidget = (TabWidget) findViewById(android.R.id.tabs);

        // 设置二维码的位置和宽度
        final int tableCount = tabWidget.getChildCount();
        final int height = tabWidget.getChildAt(tableCount - 1).getLayoutParams().height;
        final int width = tabWidget.getChildAt(tableCount - 1).getLayoutParams().width;
        LogUtil.d(TAG, "height:" + height + "width:" + width);
        // The button gets half the layout height of the last tab.
        dqrcod_tabs.getLayoutParams().height = height / 2;

        DisplayMetrics metric = new DisplayMetrics();
        WindowManager mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        mWindowManager.getDefaultDisplay().getRealMetrics(metric);
        // Width is the full real screen width split evenly by tab count, e.g. 1080 px with three
        // tabs gives 360 px.
        dqrcod_tabs.getLayoutParams().width = (metric.widthPixels) / tableCount;
        dqrcod_tabs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.d(TAG, "start AtcidSocketService");
                Intent intent = new Intent();
                intent.setClass(EngineerTestTabActivity.this, AtcidSocketService.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The startQrcode action in socketAction tells the service what to do; nothing
                // else is passed.
                intent.putExtra("socketAction", "startQrcode");
                startService(intent);
            }
        });

    }

}
