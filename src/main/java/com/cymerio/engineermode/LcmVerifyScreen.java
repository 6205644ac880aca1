/*
 * Shows eight full-screen test patterns for checking the display, and the volume keys step through
 * them. onCreate reads the real display size and builds all eight views. Each view draws its
 * pattern once, in its constructor, into its own bitmap of that size. onDraw then only fills a
 * background and copies that bitmap. Switching patterns means sending an index to MyHandler, which
 * makes that view the content view. onResume saves the navigation_gesture_on secure setting and
 * writes 0, onPause writes the saved value back, and onDestroy recycles every bitmap.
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
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.cymerio.engineermode.utils.LogUtil;

public class LcmVerifyScreen extends Activity {
    /**
     * Number of patterns; it bounds the index check in MyHandler and the wrap-around in onKeyDown,
     * so it must match the number of views built in onCreate.
     */
    private final int SIZE = 8;
    private PaintView mPaintView[];
    /**
     * Index of the pattern on screen, kept in 0..SIZE-1 by onKeyDown.
     */
    private int currentId = 0;
    /**
     * Real display size in pixels. PaintView's field initializers read these to size every bitmap,
     * so they must be set before any view is built.
     */
    private int mWidth;
    private int mHeight;
    private MyHandler mHandler;
    private final String TAG = "LcmVerifyScreen";

    /**
     * The gesture setting read in onResume, written back in onPause.
     */
    private int mDefaultGesture;

    private static final String NAVIGATION_GESTURE = "navigation_gesture_on";
    private static final int NAVIGATION_GESTURE_OFF = 0;
    private static final int NAVIGATION_GESTURE_ON = 1;
    private static final int NAVIGATION_GESTURE_TEMP_ON = 2;
    public static final int NAVIGATION_GESTURE_ON_HOME_INDICATOR = 3;

    /**
     * Created on the main thread, so each message is handled there later, not during the call that
     * sends it.
     */
    private class MyHandler extends Handler {
        public void handleMessage(Message msg) {
            LogUtil.d(TAG, "PaintView_ID:" + msg.what);
            // Indexes at or above SIZE are ignored, leaving the current view on screen.
            if (msg.what < SIZE) {
                setContentView(mPaintView[msg.what]);
            }
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //沉浸式状态栏
        LcmTestScreen.immersive_mode_confirmations(this, true);
        //隐藏底部导航栏
        int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
        uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        //刘海
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        getWindow().setAttributes(lp);
        DisplayMetrics metric = new DisplayMetrics();
        // The real metrics include the areas taken by the system bars, so each pattern covers the
        // whole panel once the bars are hidden.
        getWindowManager().getDefaultDisplay().getRealMetrics(metric);
        mWidth = metric.widthPixels;
        mHeight = metric.heightPixels;
        // Each constructor below allocates a full-screen bitmap and draws into it at once. Because
        // mWidth and mHeight are set above, this order matters; a zero size would make
        // Bitmap.createBitmap throw.
        mPaintView = new PaintView[SIZE];

        mPaintView[0] =  new PaintWindowView(this);
        // Padding ratios decide the box size: on a 1080x2400 panel, /8 gives a black box from
        // (135,300) to (945,2100), and /3 gives a white box from (360,800) to (720,1600).
        mPaintView[1] =  new PaintBoxView(this, true, mWidth/8, mHeight/8);
        mPaintView[2] = new PaintBoxView(this, false, mWidth/3, mHeight/3);
        mPaintView[3] = new PaintCheckBoardView(this, true, 8, 8);
        mPaintView[4] = new PaintCheckBoardView(this, false, 8, 8);
        mPaintView[5] = new PaintSnakeView(this, true, mWidth/3, mHeight/12);
        mPaintView[6] = new PaintSnakeView(this, false, mWidth/3, mHeight/12);
        // 256 bands share the full height: 2400/256f gives 9.375 px per band.
        mPaintView[7] = new PaintGrayLevelView(this, mHeight/256f);
        mHandler = new MyHandler();
        // Shows pattern 0 through the handler queue, so it appears only after onCreate has
        // returned.
        mHandler.sendEmptyMessage(currentId);
    }

    protected void onResume() {
        super.onResume();
        try {
            // If the setting is missing, getInt returns 1. Any exception is only printed, so the
            // pause code still runs and writes mDefaultGesture back.
            mDefaultGesture = Settings.Secure.getInt(getContentResolver(), NAVIGATION_GESTURE, NAVIGATION_GESTURE_ON);
            Settings.Secure.putInt(getContentResolver(), NAVIGATION_GESTURE, NAVIGATION_GESTURE_OFF);
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtil.d("LcmTestScreen", "Resume");
    }

    protected void onPause(){
        super.onPause();
        // Not wrapped in a try, unlike the write in onResume.
        Settings.Secure.putInt(getContentResolver(), NAVIGATION_GESTURE, mDefaultGesture);
        LogUtil.d("LcmTestScreen", "onPause()");
    }

    protected void onDestroy(){
        super.onDestroy();
        // Null entries are skipped; each non-null view releases its bitmap.
        for(int i = 0; i < mPaintView.length; i++){
            if(mPaintView[i] != null){
                mPaintView[i].recycleBitmap();
            }
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
        case KeyEvent.KEYCODE_BACK:
            // Back sends the task to the background and then finishes the activity.
            moveTaskToBack(false);
            finish();
            break;
        case KeyEvent.KEYCODE_VOLUME_UP:
            // Going up from pattern 0 wraps to SIZE-1, which is 7.
            currentId--;
            if (currentId < 0) {
                currentId = SIZE-1;
            }
            mHandler.sendEmptyMessage(currentId);
            break;
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            currentId++;
            // Going down from 7 gives 8 % 8 = 0, which wraps back to the first pattern.
            currentId %= SIZE;
            mHandler.sendEmptyMessage(currentId);
            break;
        default:
            return super.onKeyDown(keyCode, event);
        }
        // Handled keys return true, so volume presses change the pattern and not the volume.
        return true;
    }
    public class PaintView extends View{
        /**
         * Pixels of a new ARGB_8888 bitmap start transparent, so whatever a subclass leaves
         * undrawn shows the background colour of its onDraw. On a 1080x2400 panel each bitmap
         * takes 1080*2400*4 = 10,368,000 bytes, and eight views take about 83 MB.
         */
        protected Bitmap mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        protected Canvas  mCanvas = new Canvas(mBitmap);
        protected Paint   mBitmapPaint = new Paint(Paint.DITHER_FLAG);
        public PaintView(Context context) {
            super(context);
        }
        /**
         * Private, but the enclosing activity can still call it from onDestroy. Failures are
         * printed, not thrown.
         */
        private void recycleBitmap(){
            try {
                if (mBitmap != null){
                    mBitmap.recycle();
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Draws a one-pixel frame: white top and bottom rows, a green left column and a blue right
     * column, with black filling everything inside.
     */
    public class PaintWindowView extends PaintView{
        private Paint mRectPaint = new Paint();
        private Rect mRect;

        public PaintWindowView(Context c) {
            super(c);
            mRectPaint.setStyle(Paint.Style.FILL);
            mRectPaint.setARGB(0xFF, 0xFF, 0xFF, 0xFF);
            mRect = new Rect(0, 0, mWidth, 1);
            mCanvas.drawRect(mRect, mRectPaint);
            mRectPaint.setARGB(0xFF, 0x00, 0xFF, 0x00);
            mRect = new Rect(0, 0, 1, mHeight);
            // Later rectangles overwrite earlier ones, so corner (0,0) ends green, bottom-left
            // ends white and both right corners end blue.
            mCanvas.drawRect(mRect, mRectPaint);
            mRectPaint.setARGB(0xFF, 0xFF, 0xFF, 0xFF);
            mRect = new Rect(0,mHeight-1, mWidth, mHeight);
            mCanvas.drawRect(mRect, mRectPaint);
            mRectPaint.setARGB(0xFF, 0x00, 0x00, 0xFF);
            mRect = new Rect(mWidth-1, 0, mWidth, mHeight);
            mCanvas.drawRect(mRect, mRectPaint);
            mRectPaint.setARGB(0xFF, 0x00, 0x00, 0x00);
            // Fills only the inside, from (1,1) to (w-1,h-1), so the four edges drawn above stay
            // visible.
            mRect = new Rect(1, 1, mWidth-1, mHeight-1);
            mCanvas.drawRect(mRect, mRectPaint);
        }
        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(mBitmap, 0f, 0f, mBitmapPaint);
        }
    }

    public class PaintBoxView extends PaintView{
        private Paint mRectPaint;
        private Rect mRect;
        private boolean is_white;
        public PaintBoxView(Context c, boolean white, int paddingWidth, int paddingHeight) {
            super(c);
            is_white = white;
            mRectPaint = new Paint();
            mRectPaint.setStyle(Paint.Style.FILL);
            if(is_white){
                mRectPaint.setARGB(0xFF, 0x00, 0x00, 0x00);
            } else {
                mRectPaint.setARGB(0xFF, 0xFF, 0xFF, 0xFF);
            }
            // The box is inset by the same padding on opposite sides. The area around it stays
            // transparent and shows the colour drawn in onDraw.
            mRect = new Rect(paddingWidth, paddingHeight, mWidth-paddingWidth, mHeight-paddingHeight);

            mCanvas.drawRect(mRect,  mRectPaint);
        }
        @Override
        protected void onDraw(Canvas canvas){
            if(is_white){
                canvas.drawColor(Color.WHITE);
            } else {
                // Mid-grey background around the white box, used when the box is not on white.
                canvas.drawColor(0xFF7F7F7F);
            }
            canvas.drawBitmap(mBitmap, 0f, 0f, mBitmapPaint);
        }
    }

    public class PaintCheckBoardView extends PaintView{
        private Paint mRectPaintBlack;
        private Paint mRectPaintWhite;
        private int mRectWidth, mRectHeight;
        private Rect mRectBlack, mRectWhite;

        public PaintCheckBoardView(Context c, boolean is_w_b, int w, int h) {
            super(c);
            // Integer division; any remainder leaves a strip at the right or bottom that stays
            // transparent and shows white. For example, a width of 1084 gives 135 px cells and a 4
            // px strip.
            mRectWidth = mWidth/w;
            mRectHeight = mHeight/h;
            mRectPaintWhite = new Paint();
            mRectPaintWhite.setStyle(Paint.Style.FILL);
            mRectPaintBlack = new Paint();
            mRectPaintBlack.setStyle(Paint.Style.FILL);
            if(is_w_b){
                mRectPaintWhite.setARGB(0xFF, 0xFF, 0xFF, 0xFF);
                mRectPaintBlack.setARGB(0xFF, 0x00, 0x00, 0x00);
            } else {
                mRectPaintWhite.setARGB(0xFF, 0x00, 0x00, 0x00);
                mRectPaintBlack.setARGB(0xFF, 0xFF, 0xFF, 0xFF);
            }

            // Even cell rows: even columns use the first paint and odd columns the second. With i
            // and j up to 7 the cell indices reach 15, but cells past index 7 lie outside the
            // bitmap and are clipped.
            for(int j = 0; j < w ; j++){
                for(int i = 0; i < h ; i++){
                    mRectWhite = new Rect(
                            mRectWidth*i*2,
                            mRectHeight*j*2,
                            mRectWidth*(i*2+1),
                            mRectHeight*(j*2+1)
                            );
                    mRectBlack = new Rect(
                            mRectWidth*(i*2+1),
                            mRectHeight*j*2,
                            mRectWidth*(i*2+2),
                            mRectHeight*(j*2+1)
                            );
                    mCanvas.drawRect(mRectWhite,  mRectPaintWhite);
                    mCanvas.drawRect(mRectBlack,  mRectPaintBlack);
                }
            }
            // Odd cell rows swap the paints, giving the alternating board. When is_w_b is false
            // the paints are swapped, so the top-left cell is black instead of white.
            for(int j = 0 ; j < w ; j++){
                for(int i = 0 ; i < h ; i++){
                    mRectBlack = new Rect(
                            mRectWidth*i*2,
                            mRectHeight*(j*2+1),
                            mRectWidth*(i*2+1),
                            mRectHeight*(j*2+2)
                            );
                    mRectWhite = new Rect(
                            mRectWidth*(i*2+1),
                            mRectHeight*(j*2+1),
                            mRectWidth*(i*2+2),
                            mRectHeight*(j*2+2)
                            );
                    mCanvas.drawRect(mRectWhite,  mRectPaintWhite);
                    mCanvas.drawRect(mRectBlack,  mRectPaintBlack);
                }
            }
        }
        @Override
        protected void onDraw(Canvas canvas){
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(mBitmap, 0f, 0f, mBitmapPaint);
        }
    }

    public class PaintSnakeView extends PaintView{
        private Paint mRectPaint = new Paint();
        private Rect mRect;

        public PaintSnakeView(Context c, boolean is_w_b, int recWidth, int recHeight) {
            super(c);
            mRectPaint.setStyle(Paint.Style.FILL);
            mRectPaint.setARGB(0xFF, 0x00, 0x00, 0x00);

            // Black bars, each one twelfth of the height, on white. Bars spanning two thirds of
            // the width alternate between the left side (from x 0) and the right side (from
            // recWidth). On a 2400 px panel the true case fills rows 0-200, 600-800, 1200-1400 and
            // 1800-2000.
            if(is_w_b){
                mRect = new Rect(0, 0, mWidth, recHeight);
                mCanvas.drawRect(mRect,  mRectPaint);
                mRect = new Rect(0, recHeight*3, recWidth*2, recHeight*4);
                mCanvas.drawRect(mRect,  mRectPaint);
                mRect = new Rect(recWidth, recHeight*6, mWidth, recHeight*7);
                mCanvas.drawRect(mRect,  mRectPaint);
                mRect = new Rect(0, recHeight*9, recWidth*2, recHeight*10);
                mCanvas.drawRect(mRect,  mRectPaint);
            } else {
                mRect = new Rect(0, recHeight*2, recWidth*2, recHeight*3);
                mCanvas.drawRect(mRect,  mRectPaint);
                mRect = new Rect(recWidth, recHeight*5, mWidth, recHeight*6);
                mCanvas.drawRect(mRect,  mRectPaint);
                mRect = new Rect(0, recHeight*8, recWidth*2, recHeight*9);
                mCanvas.drawRect(mRect,  mRectPaint);
                // The final bar runs to mHeight, not recHeight*12, so pixels lost to the integer
                // division of the height are also covered.
                mRect = new Rect(0, recHeight*11, mWidth, mHeight);
                mCanvas.drawRect(mRect,  mRectPaint);
            }
        }

        @Override
        protected void onDraw(Canvas canvas){
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
        }
    }

    public class PaintGrayLevelView extends PaintView {
        private Paint mRectPaint = new Paint();
        private Rect mRect;

        public PaintGrayLevelView(Context c, float recHeight) {
            super(c);
            mRectPaint.setStyle(Paint.Style.FILL);

            for (int i = 0; i < 256; i++) {
                // Band i uses level 255-i, going from white at the top (i=0) to black at the
                // bottom (i=255).
                mRectPaint.setARGB(0xFF,0xFF - i,0xFF - i,0xFF - i);
                if (i == 255) {
                    // The last band is anchored to the bottom edge so truncation cannot leave the
                    // bottom rows empty. With 9.375 px bands, band 254 ends at row 2390 and this
                    // band starts at 2391, so row 2390 stays transparent and shows the black drawn
                    // in onDraw.
                    mRect = new Rect(0, mHeight - (int)recHeight, mWidth, mHeight);
                } else {
                    mRect = new Rect(0, (int)(i * recHeight), mWidth, (int)((i + 1)* recHeight));
                }
                mCanvas.drawRect(mRect, mRectPaint);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(Color.BLACK);
            canvas.drawBitmap(mBitmap, 0f, 0f, mBitmapPaint);
        }
    }
}
