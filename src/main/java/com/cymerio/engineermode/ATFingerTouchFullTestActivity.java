/*
 * Runs a full-screen touch test: the screen is tiled with a grid of rectangles sized from its
 * physical dimensions, and the test passes once touches have landed in every rectangle.
 * onNewIntent reads the launch extras, builds the FingerTouchView, saves smartkey_shot_switch and
 * sets it to 0; onStop writes the saved value back and re-enables the gestures and navigation that
 * onCreate disabled. Each touch event updates per-finger paths, marks rectangles under the fingers
 * and invalidates the view, and onDraw records success on the first draw where all rectangles are
 * hit. Back or Home ends the test early, and so does releasing Volume Up after a long hold.
 */
package com.cymerio.engineermode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.PropertiesUtil;
import com.cymerio.engineermode.utils.SystemUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class ATFingerTouchFullTestActivity extends Activity {
    private final String TAG = "ATFingerTouchFullTestActivity";
    /**
     * Region taken from the "face" extra and compared with lastDisplayRegion to decide whether
     * distinguishBundle must build a new view; both start as "unknown", which forces a rebuild.
     */
    String displayRegion = "unknown";
    String lastDisplayRegion = "unknown";
    FingerTouchView mFingerTouchView;
    PropertiesUtil mPropertiesUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SystemUtil.disableDownSlide(this);
        SystemUtil.disableNavigation(this);
        SystemUtil.disableUpSlide(this);
        // Used only by the view's onDraw to write the success property.
        mPropertiesUtil = PropertiesUtil.getLastInstance();

        // The launch intent takes the same path as later intents, so without extras no content
        // view is set and the setting is left unchanged.
        onNewIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        LogUtil.d(TAG, "onNewIntent");
        Bundle bundle;
        bundle = intent.getExtras();
        if (bundle == null) {
            LogUtil.d(TAG, "do nothing.");
            return;
        }

        distinguishBundle(bundle);
        // The flag makes only the first intent after each stop save the current value; a second
        // intent would otherwise save the 0 written below, and onStop would then restore 0. If the
        // setting is missing, the field keeps its initial 1.
        if (!mSmartKeyShotSaved) {
            try {
                defaultSmartKeyShot = android.provider.Settings.System.getInt(getContentResolver(), SMARTKEY_SHOT_SWITCH);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            mSmartKeyShotSaved = true;
        }
        android.provider.Settings.System.putInt(getContentResolver(), SMARTKEY_SHOT_SWITCH, 0);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on every focus change, gain or loss, so the immersive flags and cutout mode are
        // applied again after focus returns.
        setFullScreenWithoutNavigationBar();
    }

    private void setFullScreenWithoutNavigationBar() {
        // 5894 = FullScreenWithoutNavigationBar
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        getWindow().getDecorView().setSystemUiVisibility(flags);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Short-edges mode lets the window extend into a display cutout, matching the real display
        // metrics the grid is built from.
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        getWindow().setAttributes(lp);
    }

    private synchronized void distinguishBundle(Bundle mBundle) {
        if (mBundle == null) {
            LogUtil.d(TAG, "do nothing.");
            return;
        }

        String eigenvalueFace = mBundle.getString("face");
        if ("open".equals(eigenvalueFace)) {
            displayRegion = "all";
        } else if ("allCheck".equals(eigenvalueFace)) {
            displayRegion = "all";
        }
        // Keeps the current view, and so its hit progress, only when a view exists and the region
        // is unchanged and known; a second "open" intent keeps the view, while an intent that
        // leaves the region "unknown" builds a fresh one.
        if (null != mFingerTouchView && lastDisplayRegion.equals(displayRegion) && (!"unknown".equals(lastDisplayRegion))) {
            lastDisplayRegion = displayRegion;
        } else {
            mFingerTouchView = new FingerTouchView(this);
            setContentView(mFingerTouchView);
            lastDisplayRegion = displayRegion;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mFingerTouchView != null) {
            mFingerTouchView.invalidate();
        }
        LogUtil.d(TAG, "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.d(TAG, "onPause");
    }

    /**
     * onNewIntent forces this system setting to 0 while the test runs, and onStop writes the saved
     * value back.
     */
    String SMARTKEY_SHOT_SWITCH = "smartkey_shot_switch";
    int defaultSmartKeyShot = 1;
    boolean mSmartKeyShotSaved = false;

    @Override
    protected void onStop() {
        super.onStop();
        android.provider.Settings.System.putInt(getContentResolver(), SMARTKEY_SHOT_SWITCH, defaultSmartKeyShot);
        // Clearing the flag lets the next onNewIntent read the setting again.
        mSmartKeyShotSaved = false;
        LogUtil.d(TAG, "onStop: defaultSmartKeyShot=" + defaultSmartKeyShot);
        SystemUtil.enableDownSlide(this);
        SystemUtil.setDefaultNavigation(this);
        SystemUtil.enableUpSlide(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "onDestroy");
    }

    boolean mLongPressKey = false;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume Up counts as long-pressed once the key has auto-repeated more than 30 times;
        // returning false leaves the key to default handling.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (event.getRepeatCount() > 30) {
                mLongPressKey = true;
            }
        }
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back or Home consumes the key and reports through EngineerTestBase.returnResult(this,
        // true, false) rather than calling finish here.
        if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_BACK) {
            EngineerTestBase.returnResult(this, true, false);
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // Releasing Volume Up finishes without a result, but only after a long press was seen.
            if (mLongPressKey) {
                finish();
            }
        }
        return false;
    }

    /**
     * The rectangle list is built once in the constructor and its hit flags only accumulate, so
     * creating a new view restarts the test.
     */
    private class FingerTouchView extends View {
        private ArrayList<RectData> mRectList = new ArrayList<RectData>();
        private boolean mRectSuccessFlag = false;
        /**
         * Fingers currently down, in the order they were added; mPathList holds strokes of lifted
         * fingers.
         */
        ArrayList<FingerTouch> mFingerTouchList = new ArrayList<FingerTouch>();
        private Paint mCanvasPaint;
        private Paint mRectPaint;
        ArrayList<Path> mPathList = new ArrayList<Path>();

        public FingerTouchView(Context c) {
            super(c);

            setBackgroundColor(Color.WHITE);
            mCanvasPaint = new Paint();
            mCanvasPaint.setAntiAlias(true);
            mCanvasPaint.setColor(0xFF000000);
            mCanvasPaint.setStyle(Paint.Style.STROKE);
            mCanvasPaint.setStrokeJoin(Paint.Join.ROUND);
            mCanvasPaint.setStrokeCap(Paint.Cap.ROUND);
            mCanvasPaint.setStrokeWidth(4);

            mRectPaint = new Paint();
            mRectPaint.setAntiAlias(true);
            mRectPaint.setStrokeJoin(Paint.Join.ROUND);
            mRectPaint.setStrokeCap(Paint.Cap.ROUND);
            mRectPaint.setStrokeWidth(0.5f);

            // Real metrics give the full physical display, including areas the system bars
            // normally use, so the grid covers the whole panel.
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getRealMetrics(displayMetrics);
            int mScreenWidth = displayMetrics.widthPixels;
            int mScreenHeight = displayMetrics.heightPixels;
            float ROW_SIDE = (float) 0.20593618;
            float COL_SIDE = (float) 0.23307121;
            float mScreenWidthInches = displayMetrics.widthPixels / displayMetrics.xdpi;
            float mScreenHeightInches = displayMetrics.heightPixels / displayMetrics.ydpi;
            // Dividing the physical size in inches by the two constants gives fractional row and
            // column counts; note that rows use COL_SIDE and columns use ROW_SIDE.
            float ROW_LINES_NUM = mScreenHeightInches / COL_SIDE;
            float COL_LINES_NUM = mScreenWidthInches / ROW_SIDE;
            float mRectWidth = mScreenWidth / COL_LINES_NUM;
            // The grid is paintRow - 1 full rows plus one half-height row, hence the 0.5 taken off
            // the count.
            float mRectHeight = mScreenHeight / (ROW_LINES_NUM - (float) 0.5);
            float mRectHeight_2 = mRectHeight / 2;
            int paintRow;
            float mAroundRectWidth;
            float mAroundRectHeight;
            // Math.round equals Math.floor only when the fraction is below 0.5. For 10.3 rows,
            // paintRow is 10 and the top margin is 0.3 * mRectHeight / 2; for 10.7, paintRow is 11
            // with no margin and mRectHeight = mScreenHeight / 10.5, so 10 full rows plus a half
            // row fill the height.
            if (Math.round(ROW_LINES_NUM) == Math.floor(ROW_LINES_NUM)) {
                paintRow = (int) Math.floor(ROW_LINES_NUM);
                mAroundRectHeight = (ROW_LINES_NUM - (float) Math.floor(ROW_LINES_NUM)) * mRectHeight / 2;
            } else {
                paintRow = ((int) Math.floor(ROW_LINES_NUM)) + 1;
                mAroundRectHeight = 0;
                mRectHeight = mScreenHeight / ((float) paintRow - (float) 0.5);
                mRectHeight_2 = mRectHeight / 2;
                LogUtil.d(TAG, "mScreenHeight = " + mScreenHeight + ";paintRow = " + paintRow + ";mRectHeight = " + mRectHeight + ";ROW_LINES_NUM = " + ROW_LINES_NUM);
            }

            int paintCol;
            // Same rounding for columns: 5.2 gives 5 columns with a side margin of 0.1 of a width,
            // and 5.8 gives 6 columns of mScreenWidth / 6 each.
            if (Math.round(COL_LINES_NUM) == Math.floor(COL_LINES_NUM)) {
                paintCol = (int) Math.floor(COL_LINES_NUM);
                mAroundRectWidth = (COL_LINES_NUM - (float) Math.floor(COL_LINES_NUM)) * mRectWidth / 2;
            } else {
                paintCol = ((int) Math.floor(COL_LINES_NUM)) + 1;
                mAroundRectWidth = 0;
                mRectWidth = mScreenWidth / (float) paintCol;
            }
            // Columns are offset by half a cell, so a half-width first and last column plus
            // paintCol - 1 full columns span paintCol widths; 6 becomes 7 columns covering 0.5 + 5
            // + 0.5 = 6 widths.
            paintCol += 1;

            for (int i = 0; i < paintRow; i++) {
                for (int j = 0; j < paintCol; j++) {
                    RectData mRectData = new RectData();
                    // The last row is half height and omits both edge columns, so it holds
                    // paintCol - 2 rectangles; with 11 rows and 7 columns the list has 10 * 7 + 5
                    // = 75 entries.
                    if (i == paintRow - 1) {
                        if (j == 0) {
                            continue;
                        }
                        if (j == paintCol - 1) {
                            continue;
                        }
                        mRectData.mRect.left = mAroundRectWidth + j * mRectWidth - mRectWidth / 2;
                        mRectData.mRect.top = mAroundRectHeight + i * mRectHeight;
                        mRectData.mRect.right = mRectData.mRect.left + mRectWidth;
                        mRectData.mRect.bottom = mRectData.mRect.top + mRectHeight_2;
                    } else if (j == 0) {
                        // Left edge column: half a width wide, starting at the margin.
                        mRectData.mRect.left = mAroundRectWidth + j * mRectWidth;
                        mRectData.mRect.top = mAroundRectHeight + i * mRectHeight;
                        mRectData.mRect.right = mRectData.mRect.left + mRectWidth / 2;
                        mRectData.mRect.bottom = mRectData.mRect.top + mRectHeight;
                    } else if (j == paintCol - 1) {
                        // Right edge column: starts half a cell left of its slot and is half a
                        // width wide.
                        mRectData.mRect.left = mAroundRectWidth + j * mRectWidth - mRectWidth / 2;
                        mRectData.mRect.top = mAroundRectHeight + i * mRectHeight;
                        mRectData.mRect.right = mRectData.mRect.left + mRectWidth / 2;
                        mRectData.mRect.bottom = mRectData.mRect.top + mRectHeight;
                    } else {
                        mRectData.mRect.left = mAroundRectWidth + j * mRectWidth - mRectWidth / 2;
                        mRectData.mRect.top = mAroundRectHeight + i * mRectHeight;
                        mRectData.mRect.right = mRectData.mRect.left + mRectWidth;
                        mRectData.mRect.bottom = mRectData.mRect.top + mRectHeight;
                    }
                    mRectList.add(mRectData);
                }
            }
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // Only logs the size; the grid is not rebuilt.
            LogUtil.e(TAG, "SizeChanged" + w + "," + h);
        }

        @Override
        public void onDraw(Canvas canvas) {

            int mRectNum = mDraw(canvas, mRectList);
            int mRectListNum = mRectList.size();
            // The test passes when every rectangle is hit; mRectSuccessFlag limits the property
            // write and returnResult to the first such draw, since every touch redraws.
            if ((mRectNum == mRectListNum) && (mRectNum > 0) && (!mRectSuccessFlag)) {
                mRectSuccessFlag = true;
                mPropertiesUtil.writeString("handWriteall", "success");
                LogUtil.d(TAG, "onDraw: success");
                EngineerTestBase.returnResult(ATFingerTouchFullTestActivity.this, true, "auto_hand_write_full_test", 1);
            }

            try {
                // Live strokes use each finger's 10-pixel paint, finished strokes the 4-pixel
                // mCanvasPaint.
                if (!mFingerTouchList.isEmpty()) {
                    for (int i = 0; i < mFingerTouchList.size(); i++) {
                        canvas.drawPath(mFingerTouchList.get(i).path, mFingerTouchList.get(i).paint);
                    }
                }
                if (!mPathList.isEmpty()) {
                    for (int i = 0; i < mPathList.size(); i++) {
                        canvas.drawPath(mPathList.get(i), mCanvasPaint);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Fills hit rectangles green and outlines every rectangle in black, returning the hit
         * count; colour and style are set again for each rectangle because one Paint serves both
         * passes.
         */
        private int mDraw(Canvas canvas, ArrayList<RectData> mRectDataList) {
            int mAroundRectNum = 0;
            for (RectData mRectData : mRectDataList) {
                if (mRectData.mIsHit) {
                    mRectPaint.setColor(0xff00ff00);
                    mRectPaint.setStyle(Paint.Style.FILL);
                    canvas.drawRect(mRectData.mRect, mRectPaint);
                    mAroundRectNum++;
                }
                mRectPaint.setColor(0xff000000);
                mRectPaint.setStyle(Paint.Style.STROKE);
                canvas.drawRect(mRectData.mRect, mRectPaint);
            }
            return mAroundRectNum;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            final int mGetPointerCount = event.getPointerCount();
            // Each tracked finger's end point is refreshed by its pointer id and hit-tested before
            // the action is handled, so rectangles are marked only at sampled positions, not along
            // the stroke between samples. When the list is shorter than the pointer count, as on
            // ACTION_POINTER_DOWN before the new finger is added, get throws and the catch ends
            // the loop.
            if (!mFingerTouchList.isEmpty()) {
                for (int i = 0; i < mGetPointerCount; i++) {
                    try {
                        int id = event.findPointerIndex(mFingerTouchList.get(i).pointId);
                        mFingerTouchList.get(i).endX = (int) event.getX(id);
                        mFingerTouchList.get(i).endY = (int) event.getY(id);
                        hitTest(mFingerTouchList.get(i).endX, mFingerTouchList.get(i).endY, mRectList);
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                }
            }
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    LogUtil.d(TAG, "MotionEvent.ACTION_DOWN " + event.getActionIndex());
                    int index = event.getActionIndex();
                    int id = event.getPointerId(index);
                    // The first finger's path starts at the touch point.
                    FingerTouch fingerTouch = new FingerTouch(index, (int) event.getX(), (int) event.getY(), id);
                    mFingerTouchList.add(fingerTouch);
                    break;
                }

                case MotionEvent.ACTION_MOVE:
                    for (int i = 0; i < event.getPointerCount(); i++) {
                        FingerTouch fingerTouch = mFingerTouchList.get(i);
                        // Extends the stroke with a quadratic curve from the last drawn point to
                        // the latest end point, which then becomes the next start; list entries
                        // are matched to pointer indices by position.
                        fingerTouch.path.quadTo(fingerTouch.preX, fingerTouch.preY, fingerTouch.endX, fingerTouch.endY);
                        fingerTouch.preX = fingerTouch.endX;
                        fingerTouch.preY = fingerTouch.endY;
                    }
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    LogUtil.d(TAG, "MotionEvent.ACTION_POINTER_DOWN " + event.getActionIndex());
                    int index = event.getActionIndex();
                    int id = event.getPointerId(index);
                    FingerTouch multiFingerTouch = new FingerTouch(index, (int) event.getX(index), (int) event.getY(index), id);
                    mFingerTouchList.add(multiFingerTouch);
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    LogUtil.d(TAG, "MotionEvent.ACTION_POINTER_UP " + event.getActionIndex());
                    int pointIdRemove = event.getPointerId(event.getActionIndex());
                    // The break right after remove matters: going on with the for-each after the
                    // list changed could throw ConcurrentModificationException.
                    for (FingerTouch ft : mFingerTouchList) {
                        if (ft.pointId == pointIdRemove) {
                            mPathList.add(ft.path);
                            mFingerTouchList.remove(ft);
                            break;
                        }
                    }
                    break;

                case MotionEvent.ACTION_CANCEL:
                    break;

                case MotionEvent.ACTION_UP:
                    // The last finger is up: its path is kept as a finished stroke, and removeAll
                    // over a view of the list itself empties it.
                    mPathList.add(mFingerTouchList.get(0).path);
                    mFingerTouchList.removeAll(Collections.unmodifiableList(mFingerTouchList));
                    break;
            }
            // Every event triggers a redraw, and the redraw is where completion is checked.
            invalidate();
            return true;
        }

        /**
         * Bounds are inclusive, so a point on a shared edge marks both neighbours; rectangles
         * already hit are skipped and are never unmarked.
         */
        private void hitTest(float x, float y, ArrayList<RectData> mRectDataList) {
            for (RectData mRectData : mRectDataList) {
                if (mRectData.mIsHit) {
                    continue;
                }
                if (mRectData.mRect.left <= x && mRectData.mRect.right >= x && mRectData.mRect.top <= y && mRectData.mRect.bottom >= y) {
                    mRectData.mIsHit = true;
                }
            }
        }

        /**
         * One finger's stroke: preX/preY is the last point added to path, endX/endY the latest
         * position read from the event, and pointId the id used to find it in later events.
         */
        private class FingerTouch {
            int index;
            int preX;
            int preY;
            int endX;
            int endY;
            int pointId;
            Path path;
            Paint paint;

            FingerTouch(int index, int x, int y, int id) {
                paint = new Paint();
                paint.setColor(0xff000000);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(10);
                this.index = index;
                path = new Path();
                preX = x;
                preY = y;
                path.moveTo(x, y);
                pointId = id;
            }
        }
    }

    /**
     * A grid cell, plus whether any sampled touch point has fallen inside it.
     */
    public static class RectData {
        RectF mRect = new RectF();
        boolean mIsHit = false;

        RectData() {}
    }
}
