/*
 * Shows a manually stepped series of full-screen test images for checking display shadowing: five
 * solid colors, a black and white checkerboard, two fixed grays and a bitmap loaded from a system
 * image file. The volume keys move an index through the nine message codes in a wrapping cycle and
 * post it to a Handler on the main thread, which sets the layout background. onCreate builds the
 * window, starts on red and prepares both bitmaps once. onResume and onPause pair a wake lock and
 * the navigation gesture setting, and onDestroy recycles the bitmaps.
 */
package com.cymerio.engineermode.verifytest.lcm;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.cymerio.engineermode.LcmTestScreen;
import com.cymerio.engineermode.utils.LogUtil;

public class LcmShadowTest extends Activity {

    private static final String TAG = "LcmShadowTest";
    private LinearLayout layout;

    private MyHandler mHandler;
    /**
     * The message codes are also the index that curColor steps through, so they must stay
     * contiguous from 0 to COLOR_TOTAL.
     */
    private static final int RED_ID = 0;
    private static final int GREEN_ID = 1;
    private static final int BLUE_ID = 2;
    private static final int BLACK_ID = 3;
    private static final int WHITE_ID = 4;
    private static final int GRID_ID = 5;
    private static final int BLACK48_ID = 6;
    private static final int BLACK127_ID = 7;
    private static final int SELECT_ID = 8;

    /**
     * Highest index, not a count: there are COLOR_TOTAL + 1 = 9 images, indices 0 to 8.
     */
    private static final int COLOR_TOTAL = SELECT_ID;

    /**
     * Index of the image on screen; starts at 0 to match the RED_ID message posted in onCreate.
     */
    private int curColor = 0;
    private Bitmap mbitmap;
    private Bitmap selectBitmap;

    private PowerManager.WakeLock mCpuWakeLock;
    private int mDefaultGesture;
    private static final int NAVIGATION_GESTURE_OFF = 0;
    private static final int NAVIGATION_GESTURE_ON = 1;
    private static final int NAVIGATION_GESTURE_TEMP_ON = 2;
    public static final int NAVIGATION_GESTURE_ON_HOME_INDICATOR = 3;
    /**
     * Secure-settings integer key; onResume saves its value (1 if absent) and writes
     * NAVIGATION_GESTURE_OFF, and onPause writes the saved value back.
     */
    private static final String NAVIGATION_GESTURE = "navigation_gesture_on";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LcmTestScreen.immersive_mode_confirmations(this,true);
        int uiflag = getWindow().getDecorView().getSystemUiVisibility(); // 隐藏导航栏|全屏
        uiflag |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        uiflag |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        uiflag |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        uiflag |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        uiflag |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        uiflag |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(uiflag);

        android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        getWindow().setAttributes(lp);

        layout = new LinearLayout(this);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(params);
        setContentView(layout);

        mHandler = new MyHandler();
        // Queued before the bitmaps are built; it is handled after onCreate returns, and red needs
        // no bitmap.
        mHandler.sendEmptyMessage(RED_ID);

        DisplayMetrics metric = new DisplayMetrics();
        // Real metrics give the full physical resolution, so the checkerboard also covers the
        // areas under the hidden system bars.
        getWindowManager().getDefaultDisplay().getRealMetrics(metric);
        int width = metric.widthPixels;
        int height = metric.heightPixels;
        LogUtil.d(TAG, "width: " + width + ", height: " + height);

        int[] colors = getBlackWhiteColors(width, height);
        // Built once and reused on every GRID_ID step: width*height ARGB_8888 pixels, about 10 MB
        // at 1080x2400.
        mbitmap = Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
        // decodeFile returns null if the file is missing or cannot be decoded, which the null
        // check in onDestroy allows for.
        selectBitmap = BitmapFactory.decodeFile("/system/res/ic_select.bmp");

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // FULL_WAKE_LOCK keeps the screen at full brightness, and ACQUIRE_CAUSES_WAKEUP turns the
        // screen on when the lock is acquired; it is acquired in onResume and released in onPause.
        mCpuWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "debug");
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        mbitmap.recycle();
        if (selectBitmap != null) {
            selectBitmap.recycle();
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // Balanced by the release in onPause; each resume acquires the lock once.
        mCpuWakeLock.acquire();
        try {
            mDefaultGesture = Settings.Secure.getInt(getContentResolver(),NAVIGATION_GESTURE,1);
            LogUtil.d(TAG, "mDefaultGesture:" + mDefaultGesture);
            Settings.Secure.putInt(getContentResolver(), NAVIGATION_GESTURE,NAVIGATION_GESTURE_OFF);
        }catch (Exception e){
            e.printStackTrace();
        }
        LogUtil.d(TAG, "Resume");
    }

    @Override protected void onPause() {
        super.onPause();
        mCpuWakeLock.release();
        Settings.Secure.putInt(getContentResolver(), NAVIGATION_GESTURE,mDefaultGesture);
        LogUtil.d(TAG, "onPause()");
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back moves the task to the background and finishes the activity, consuming the
                // key.
                moveTaskToBack(false);
                finish();
                return true;
                
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // Steps backward with wraparound: from 0 it goes to COLOR_TOTAL, which is 8, the
                // selected bitmap.
                curColor -= 1;
                if (curColor < 0)
                    curColor = COLOR_TOTAL;
                mHandler.sendEmptyMessage(curColor);
                return true;

            case KeyEvent.KEYCODE_VOLUME_UP:
                // Steps forward modulo 9: from 8 it goes to (8 + 1) % 9 = 0, back to red.
                curColor = (curColor + 1) % (COLOR_TOTAL + 1);
                mHandler.sendEmptyMessage(curColor);
                return true;

            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    private class MyHandler extends Handler {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case RED_ID:
                    layout.setBackgroundColor(Color.RED);
                    break;

                case GREEN_ID:
                    layout.setBackgroundColor(Color.GREEN);
                    break;

                case BLUE_ID:
                    layout.setBackgroundColor(Color.BLUE);
                    break;

                case BLACK_ID:
                    layout.setBackgroundColor(Color.BLACK);
                    break;

                case WHITE_ID:
                    layout.setBackgroundColor(Color.WHITE);
                    break;

                case GRID_ID:
                    BitmapDrawable bd = new BitmapDrawable(mbitmap);
                    layout.setBackground(bd);
                    break;

                case BLACK48_ID:
                    // Opaque gray with 0x30 = 48 in each color channel.
                    int black48 = 0xff303030;
                    layout.setBackgroundColor(black48);
                    break;

                case BLACK127_ID:
                    // Opaque gray with 0x7f = 127 in each color channel.
                    int black127 = 0xff7f7f7f;
                    layout.setBackgroundColor(black127);
                    break;

                case SELECT_ID:
                    BitmapDrawable selectbd = new BitmapDrawable(selectBitmap);
                    layout.setBackground(selectbd);
                    break;
            }
        }
    }

    /**
     * Builds a checkerboard whose square side is width / 7 + 1, so a row holds at most seven
     * squares and the last one is cut short. The color follows parity: if the block row i / side
     * and the block column j / side are both even or both odd, the pixel is black, otherwise
     * white, so the top-left square is black. For a width of 1080 the side is 155, which gives six
     * full columns and a final column 150 pixels wide.
     */
    private int[] getBlackWhiteColors(int width, int height) {
        int id = 0;
        int pixels_vertical = width / 7 + 1;
        // Row-major order: pixel (row i, column j) is at i * width + j, the layout
        // Bitmap.createBitmap expects when the stride equals the width.
        int[] colors = new int[width * height];
        LogUtil.d(TAG, "width:" + width + ", height:" + height);
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                id = i / pixels_vertical;
                int gg = j / pixels_vertical;
                if (id % 2 == 0) {
                    if (gg % 2 == 0)
                        colors[i * width + j] = Color.BLACK;
                    else
                        colors[i * width + j] = Color.WHITE;
                } else {
                    if (gg % 2 == 0)
                        colors[i * width + j] = Color.WHITE;
                    else
                        colors[i * width + j] = Color.BLACK;
                }
            }
        }
        return colors;
    }

}
