/*
 * Shows a full-screen gray ramp, white at the top and black at the bottom, at maximum window
 * brightness, and lets the volume keys cycle the panel through display modes written to the HBM
 * sysfs node. onCreate builds the ramp view and a centered mode label, then posts mode 0 to
 * MyHandler. Each volume press moves currentId and posts it again. The handler starts an
 * oledHBMRunnnable thread that hands the write commands to AppFeature.sendMessage, and it updates
 * the label. onResume saves the navigation gesture setting and turns it off, onPause writes the
 * saved value back, and onDestroy writes mode 0 again and frees the ramp bitmap.
 */
package com.cymerio.engineermode;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cymerio.engineermode.utils.LogUtil;

public class LcmDisplayMode extends Activity {

    /**
     * Sysfs node that selects the mode; its existence is checked before each mode change, and
     * without it the volume keys only show a toast.
     */
    private static final String HBM_PATH = "/sys/lcm/oled_hbm";

    private static final String NAVIGATION_GESTURE = "navigation_gesture_on";
    private static final int NAVIGATION_GESTURE_OFF = 0;
    private static final int NAVIGATION_GESTURE_ON = 1;
    private static final int NAVIGATION_GESTURE_TEMP_ON = 2;
    public  static final int NAVIGATION_GESTURE_ON_HOME_INDICATOR = 3;

    private PaintView mPaintView = null;
    private TextView modeText;
    private int mWidth, mHeight;
    private Context mContext;
    /**
     * Gesture setting read in onResume and written back in onPause; it keeps its last value
     * (initially 0) if the read throws.
     */
    private int mDefaultGesture;
    /**
     * Number of selectable modes: 2 (Normal, HBM) by default, raised to 3 in onCreate for one
     * product model prefix so HBM-H becomes reachable; currentId stays within 0..SIZE-1.
     */
    private int SIZE=2;
    private MyHandler mHandler;
    private int currentId=0;
    private final String TAG= "LcmDisplayMode";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LcmTestScreen.immersive_mode_confirmations(LcmDisplayMode.this,true);
        // Adds these flags to the existing ones rather than replacing them, which hides the status
        // and navigation bars; with sticky immersive, the bars reappear on a swipe and hide again.
        int flags = getWindow().getDecorView().getSystemUiVisibility();
        flags |= (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        getWindow().getDecorView().setSystemUiVisibility(flags);

        DisplayMetrics metric = new DisplayMetrics();
        // getRealMetrics gives the full panel size including the bar areas, so the ramp bitmap
        // covers the whole screen, e.g. 1080x2400.
        getWindowManager().getDefaultDisplay().getRealMetrics(metric);
        mWidth = metric.widthPixels;
        mHeight = metric.heightPixels;
        mContext = this;
        if (AppFeature.getProductModel().startsWith("PD1969")) {
            SIZE=3;
        }
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // 1 is the maximum window brightness, and it overrides the system level while this window
        // is shown.
        lp.screenBrightness = 1;
        getWindow().setAttributes(lp);
        setContentView(R.layout.lcm_display_mode);
        FrameLayout layout = (FrameLayout) findViewById(R.id.paintView);
        FrameLayout modemLayout = (FrameLayout) findViewById(R.id.modemView);
        // Band height is the screen height divided by 256 gray levels; with mHeight 2400 each band
        // is 9.375 px.
        mPaintView = new PaintGrayLevelView(mContext, (float)mHeight/256);
        modeText = new TextView(mContext);
        // Label box is half the screen in each dimension, centered in the mode layer above the
        // ramp.
        FrameLayout.LayoutParams textLayout = new FrameLayout.LayoutParams(mWidth/2,mHeight/2);
        textLayout.gravity = Gravity.CENTER;
        modeText.setLayoutParams(textLayout);
        modeText.setText("Normal");
        modeText.setTextSize(40);
        modeText.setTextColor(Color.WHITE);
        modeText.setVisibility(View.VISIBLE);
        layout.addView(mPaintView);
        modemLayout.addView(modeText);
        mHandler = new MyHandler();
        // Posts mode 0 so the node is set to Normal on entry, matching the initial label text.
        mHandler.sendEmptyMessage(currentId);
    }

    protected void onResume() {
        super.onResume();

        try {
            // ON is the default when the setting is absent.
            mDefaultGesture = Settings.Secure.getInt(getContentResolver(),
                      NAVIGATION_GESTURE, NAVIGATION_GESTURE_ON);
            Settings.Secure.putInt(getContentResolver(), NAVIGATION_GESTURE,
                    NAVIGATION_GESTURE_OFF);
        }catch (Exception e){
            e.printStackTrace();
        }
        LogUtil.d("LcmTestScreen","Resume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Settings.Secure.putInt(getContentResolver(), NAVIGATION_GESTURE,
                mDefaultGesture);
        LogUtil.d("LcmTestScreen","onPause()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (AppFeature.isFileExist(HBM_PATH)) {
             // Writes mode 0 on a background thread so that leaving the test returns the panel to
             // Normal.
             Thread mThread = new oledHBMRunnnable(0);
             mThread.start();
        }
        if (mPaintView != null) {
            mPaintView.recycleBitmap();
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch(keyCode){
            case KeyEvent.KEYCODE_BACK:
                moveTaskToBack(false);
                finish();
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (!AppFeature.isFileExist(HBM_PATH)) {
                    Toast.makeText(mContext, "this product not support HBM", Toast.LENGTH_SHORT).show();
                    return true;
                }
                // Volume up steps backward with wrap: with SIZE 2, 0 becomes -1 and wraps to 1;
                // with SIZE 3, 0 goes to 2.
                if(--currentId<0){
                    currentId = SIZE-1;
                }
                mHandler.sendEmptyMessage(currentId);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (!AppFeature.isFileExist(HBM_PATH)) {
                    Toast.makeText(mContext, "this product not support HBM", Toast.LENGTH_SHORT).show();
                    return true;
                }
                // Volume down steps forward modulo SIZE: with SIZE 3 the sequence is 0, 1, 2, 0.
                mHandler.sendEmptyMessage(currentId = (++currentId)%SIZE);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            LogUtil.d(TAG,"PaintView_ID:"+msg.what);
            // Ids at or above SIZE are ignored, so mode 2 only applies when SIZE is 3.
            if (msg.what < SIZE) {
                String modeStr = " ";
                if (msg.what==0)
                    modeStr="Normal";
                else if(1 == msg.what)
                    modeStr="HBM";
                else if(2 == msg.what)
                    modeStr="HBM-H";
                // The label changes only when the node exists; the write runs on its own thread,
                // so the label may update before the write completes.
                if (AppFeature.isFileExist(HBM_PATH)) {
                    Thread mThread = new oledHBMRunnnable(msg.what);
                    mThread.start();
                    modeText.setText(modeStr);
                } else {
                    Toast.makeText(mContext, "this product not support HBM", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    public class PaintView extends View {
        protected Bitmap mBitmap;
        protected Paint  mBitmapPaint;
        protected Canvas mCanvas;
        public PaintView(Context context) {
            super(context);
            // Bitmap matches the full real screen size, so onCreate must set mWidth and mHeight
            // before this view is constructed.
            mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mBitmap);
            mBitmapPaint = new Paint(Paint.DITHER_FLAG);
        }
        public void drawText(String mds){

        }
        /**
         * Called from onDestroy; any exception from recycle is printed and ignored.
         */
        private void recycleBitmap(){
            try{
                if (mBitmap != null) {
                    mBitmap.recycle();
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }

    }

    public class PaintGrayLevelView extends PaintView {
        private Paint mRectPaint;
        private Rect mRect;
        private Paint mTextPaint;

        public PaintGrayLevelView(Context c, float f) {
            super(c);
            int color = 255;
            mRectPaint = new Paint();
            mRectPaint.setStyle(Paint.Style.FILL);
            // Band i gets gray 255-i, so band 0 is white and band 255 is black.
            for (int i = 0; i < 256; i++) {
                mRectPaint.setARGB(255, color-i, color-i, color-i);
                // The last band is anchored to the bottom edge so that truncating i*f cannot leave
                // an unpainted strip; with f 9.375 and height 2400 it spans 2391 to 2400.
                if (i == 255) {
                    mRect = new Rect(0, mHeight - ((int) f), mWidth, mHeight);
                }else{
                    mRect = new Rect(0, (int) ((float) i * f), mWidth, (int) ((float) (i + 1) * f));
                }
                mCanvas.drawRect(mRect, mRectPaint);
            }

        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Clears to black, then copies the prebuilt ramp; the ramp is drawn once, in the
            // constructor, and never redrawn.
            canvas.drawColor(Color.BLACK);
            canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
        }
    }
    class oledHBMRunnnable extends Thread {
        int cmd = 0;
        oledHBMRunnnable(int num) {
            cmd = num;
        }

        public void run() {
            try {
                // Each known mode sends a permission change and a write of its digit to the node,
                // then reads the node back; an unknown cmd only reads it.
                if (cmd == 0) {
                    AppFeature.sendMessage("executeCmd chmod 777 /sys/lcm/oled_hbm");
                    AppFeature.sendMessage("executeCmd echo \"0\" > /sys/lcm/oled_hbm");
                }else if(cmd == 1){
                    AppFeature.sendMessage("executeCmd chmod 777 /sys/lcm/oled_hbm");
                    AppFeature.sendMessage("executeCmd echo \"1\" > /sys/lcm/oled_hbm");
                }else if(cmd == 2){
                    AppFeature.sendMessage("executeCmd chmod 777 /sys/lcm/oled_hbm");
                    AppFeature.sendMessage("executeCmd echo \"2\" > /sys/lcm/oled_hbm");
                }
                AppFeature.sendMessage("executeCmd cat /sys/lcm/oled_hbm");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
