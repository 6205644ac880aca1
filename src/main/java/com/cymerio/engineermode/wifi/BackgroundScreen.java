/*
 * Shows a full-screen black view that keeps the display on, and stays open only while it was
 * started with an intent carrying an "action" extra. onCreate builds the screen first and then
 * passes its own launch intent to onNewIntent, so the first launch and later intents to a running
 * instance go through the same check.
 */
package com.cymerio.engineermode.wifi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.cymerio.engineermode.utils.LogUtil;

public class BackgroundScreen extends Activity {
    private static final String TAG = "BackgroundScreen";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d(TAG, "onCreate");
        initScreen();
        onNewIntent(this.getIntent());

    }

    @Override
    public void onNewIntent(Intent intent) {
        LogUtil.d(TAG, "onNewIntent");
        // Only the presence of the extra is checked and its value is not read. A later intent
        // without it finishes a screen that is already showing.
        if (intent == null || !intent.hasExtra("action")) {
            LogUtil.d(TAG, "goto finish");
            finish();
        }
    }

    public void initScreen() {
        // The current visibility is read first so the OR below keeps any bits that are already
        // set.
        int flags = getWindow().getDecorView().getSystemUiVisibility();
        // full screen, hidden navigation, immersive sticky
        flags |= 5894;
        getWindow().getDecorView().setSystemUiVisibility(flags);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        LinearLayout mLinearLayout = new LinearLayout(this);
        ViewGroup.LayoutParams rp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mLinearLayout.setLayoutParams(rp);
        mLinearLayout.setBackgroundColor(Color.BLACK);
        setContentView(mLinearLayout);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "onDestroy()");
    }

}
