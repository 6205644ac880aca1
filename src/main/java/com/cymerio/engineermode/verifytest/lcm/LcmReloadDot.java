/*
 * Displays a full-screen bitmap whose pixels come from LcmDotAndPixView.getColors with the dot
 * argument true, sized to the display's real resolution. onCreate sets up an immersive, always-on
 * window with a LinearLayout that also fills the cutout area, then posts DOT_ID to MyHandler. When
 * the handler runs, it builds the bitmap through createBitmap and sets it as the layout
 * background. mBitmap holds the one live bitmap so createBitmap and onDestroy can recycle it.
 * onResume and onPause turn the navigation_gesture_on secure setting off and back.
 */
package com.cymerio.engineermode.verifytest.lcm;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.cymerio.engineermode.LcmTestScreen;
import com.cymerio.engineermode.utils.LogUtil;

public class LcmReloadDot extends Activity {
    private static String TAG = "LcmReloadDot";
    private LinearLayout layout;
    private MyHandler mHandler;
    private ViewGroup.LayoutParams params;
    private Bitmap mBitmap = null;
    private int mDefaultGesture;
    private static final String NAVIGATION_GESTURE = "navigation_gesture_on";
    private static final int NAVIGATION_GESTURE_OFF = 0;
    private static final int NAVIGATION_GESTURE_ON = 1;
    private static final int NAVIGATION_GESTURE_TEMP_ON = 2;
    public static final int NAVIGATION_GESTURE_ON_HOME_INDICATOR = 3;

    private final int DOT_ID = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LcmTestScreen.immersive_mode_confirmations(this, true);
        getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView()
                .getSystemUiVisibility() | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        getWindow().setAttributes(lp);

        layout = new LinearLayout(this);

        params = new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(params);
        setContentView(layout);

        mHandler = new MyHandler();
        // Posting instead of drawing directly defers the bitmap work until the main looper handles
        // the message, after onCreate has returned.
        mHandler.sendEmptyMessage(DOT_ID);
    }

    protected void onResume() {
        super.onResume();
        try {
            mDefaultGesture = Settings.Secure.getInt(getContentResolver(), NAVIGATION_GESTURE,
                NAVIGATION_GESTURE_ON);
            LogUtil.d(TAG, "mDefaultGesture:" + mDefaultGesture);
            Settings.Secure.putInt(getContentResolver(), NAVIGATION_GESTURE,
                NAVIGATION_GESTURE_OFF);
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtil.d(TAG, "Resume");
    }

    protected void onPause() {
        super.onPause();
        Settings.Secure.putInt(getContentResolver(), NAVIGATION_GESTURE, mDefaultGesture);
        LogUtil.d(TAG, "onPause()");
    }
    protected void onDestroy() {
        super.onDestroy();
        // Frees the bitmap's pixel memory as the screen goes away; recycleBitmap does nothing if
        // mBitmap is already null.
        recycleBitmap();
    }

    private class MyHandler extends Handler {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOT_ID:
                    // The drawable is drawn over the layout's bounds, which were sized to
                    // MATCH_PARENT.
                    BitmapDrawable localBitmapDrawable = new BitmapDrawable(createBitmap(true));
                    layout.setBackground(localBitmapDrawable);
                    break;
                default:
                    break;
            }
        }
    }

    private void recycleBitmap() {
        try {
            if (mBitmap != null) {
                mBitmap.recycle();
                mBitmap = null;
            }
        } catch (Exception localException) {
            localException.printStackTrace();
        }
    }

    /**
     * Recycles any previous bitmap first, reads the physical pixel size with getRealMetrics (which
     * counts areas behind system bars), and wraps getColors' array as an ARGB_8888 bitmap of that
     * size. The array must hold at least width × height entries; for 1080 × 2400 that is 2,592,000
     * ints, about 10 MB of pixels.
     */
    private Bitmap createBitmap(boolean dot) {
        int bitmapWidth, bitmapHeight;
        int[] arrayOfPixel;
        Bitmap tempBmp;
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
        DisplayMetrics localDisplayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(localDisplayMetrics);
        int width = localDisplayMetrics.widthPixels;
        int height = localDisplayMetrics.heightPixels;
        LcmDotAndPixView localLCM = new LcmDotAndPixView();
        arrayOfPixel = localLCM.getColors(dot, width, height);
        bitmapWidth = width;
        bitmapHeight = height;
        tempBmp = Bitmap.createBitmap(arrayOfPixel, bitmapWidth, bitmapHeight,
            Bitmap.Config.ARGB_8888);
        // Kept so the next call or onDestroy can recycle it.
        mBitmap = tempBmp;
        return tempBmp;
    }
}
