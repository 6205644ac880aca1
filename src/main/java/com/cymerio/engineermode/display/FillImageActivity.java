/*
 * Full-screen display test screen driven by intent extras. A start request puts the window into
 * sticky immersive mode, keeps the screen on, and swaps in a white full-screen LinearLayout. It
 * then switches system brightness to manual at a level taken from the "brightness" extra, and can
 * add a stretched image decoded from a file path. onStop writes brightness 0.5 and automatic mode
 * back, so leaving the screen undoes the brightness change. initScreen must run before fillImg,
 * because fillImg adds its view to the mLinearLayout that initScreen creates.
 */
package com.cymerio.engineermode.display;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cymerio.engineermode.utils.DisplayUtil;
import com.cymerio.engineermode.utils.LogUtil;

/**
 * Full-screen activity that shows an image file named in the latest intent that started it. Any
 * intent whose "action" extra is not "start" closes it.
 */
public class FillImageActivity extends Activity {
    public static final String TAG = FillImageActivity.class.getSimpleName();

    /**
     * Null until the first start intent; each start replaces it with a new layout.
     */
    public LinearLayout mLinearLayout = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d(TAG, "onCreate...");
    }

    @Override
    protected void onResume() {
        LogUtil.d(TAG, "onResume...");
        super.onResume();
        // onResume replays the latest start intent (onNewIntent keeps it) through onNewIntent, so
        // every return to the foreground rebuilds the screen from that intent or finishes.
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);

        String action = intent.getStringExtra("action");

        LogUtil.d(TAG,"onNewIntent...  action = " + action);
        // Calling equalsIgnoreCase on the literal means an intent with no "action" extra (null)
        // finishes the activity instead of throwing.
        if ("start".equalsIgnoreCase(action)) {
            // Order matters: initScreen builds mLinearLayout before fillImg adds to it. Each start
            // also calls setContentView again, so an image from an earlier start is dropped.
            initScreen();
            fillImg(intent);
        } else {
            finish();
        }
    }

    public void initScreen() {

        // set immersion
        int flag = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide navigation bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN;	// hide status bar

        // The new flags are ORed with the current visibility, so flags that are already set are
        // kept.
        getWindow().getDecorView().setSystemUiVisibility(flag | getWindow().getDecorView().getSystemUiVisibility());

        // FLAG_KEEP_SCREEN_ON
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mLinearLayout = new LinearLayout(this);
        ViewGroup.LayoutParams lparams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mLinearLayout.setLayoutParams(lparams);
        mLinearLayout.setBackgroundColor(Color.WHITE);
        setContentView(mLinearLayout);
    }

    public void fillImg(Intent it) {
        // The level defaults to the settings maximum, which writes 1.0. The int is cast to float
        // before dividing; integer division would give 0 for any level below the maximum. For
        // example, a level of 128 with a maximum of 255 gives about 0.502. Levels above the
        // maximum give values above 1.0, because nothing clamps them.
        int level = it.getIntExtra("brightness",DisplayUtil.getSettingsMaxBrightness());
        // Manual mode is set before the float level is written, so automatic adjustment does not
        // take over the value.
        Settings.System.putInt(getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        Settings.System.putFloat(getContentResolver(),
                "screen_brightness_float", (float) level / DisplayUtil.getSettingsMaxBrightness());

        String type = it.getStringExtra("res_type");

        // Only "JpgFile" adds a view. Any other type, or none, leaves the plain white layout.
        if (type == null) {
            return;
        }
        switch (type) {
            case "JpgFile":
                String filePath = it.getStringExtra("JpgFile");
                LogUtil.d(TAG, "fillImg...JpgFile: filePath = " + filePath);
                ImageView iv = new ImageView(this);
                // FIT_XY stretches the bitmap to the full screen without keeping its aspect ratio.
                iv.setScaleType(ImageView.ScaleType.FIT_XY);
                // decodeFile returns null when the path is missing or cannot be decoded, so the
                // ImageView shows nothing and the white background stays visible.
                Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                iv.setImageBitmap(bitmap);
                // -1 is the MATCH_PARENT value, so the image fills the layout in both directions.
                WindowManager.LayoutParams imageParams = new WindowManager.LayoutParams(-1, -1);
                imageParams.gravity = Gravity.CENTER;
                mLinearLayout.addView(iv,imageParams);
                break;
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtil.d(TAG,"onStop...");
        // The reset runs on every stop, so the brightness settings are rewritten even when the
        // activity only goes to the background.
        resetScreen();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG,"onDestroy...");
    }

    public void resetScreen() {
        LogUtil.d(TAG, "resetScreen...");
        // This half-of-maximum level is only logged; the stored setting is the fixed float 0.5.
        int level = (int)(DisplayUtil.getSettingsMaxBrightness() * 0.5);
        Settings.System.putFloat(getContentResolver(),
                "screen_brightness_float",0.5F);
        Settings.System.putInt(getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        LogUtil.d(TAG, "setScreenMode : " + "manual_mode" + "; setScreenBrightness : " + level);
    }
}
