/*
 * Runs a touchscreen coverage test. A full-screen view lays out target rectangles along the four
 * edges and two diagonals, and the test passes once a finger path has touched every one. The view
 * queues touch events on the UI thread into a shared list. A background task, started in onResume
 * and stopped in onPause, drains that list, extends the drawn path, marks hit rectangles and
 * requests redraws; the list and the view serve as the two locks between these threads. When every
 * rectangle is hit, onDraw shows a pass image and reports the result, either back to the AQC flow
 * or through EngineerTestBase.
 */
package com.cymerio.engineermode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.verifytest.aqc.AqcVerifyTest;
import com.cymerio.engineermode.verifytest.interference.TwoButtonDialogUtils;

import java.util.ArrayList;

public class FingerTouchActivity extends Activity {
    private final String TAG = "FingerTouchActivity";
    private Bitmap mBitmap = null;
    private Bitmap mPassBitmap = null;
    /**
     * Loop condition for the background task; it is set true in onResume before the task starts
     * and false in onPause, which is what ends the loop.
     */
    private boolean mUpdateTaskRunning = false;
    private UpdateTask mUpdateTask = null;
    /**
     * Touch samples queued by onTouchEvent and drained by UpdateTask; access is synchronized on
     * this list in both places.
     */
    private ArrayList<updatePoint> mUpdatePoint = new ArrayList<updatePoint>();
    private FingerTouchView mFingerTouchView;
    /**
     * Inclusive range of top-row column indices moved down one row; both stay -1 unless
     * isShowBangs sets them while the view is constructed.
     */
    private int mRemoveObjecStartIndex = -1;
    private int mRemoveObjectEndIndex = -1;
    /**
     * Relative path read once in the view constructor to size the grid.
     */
    private final String SENSOR_RX_TX_FILE = "sys/touchscreen/sensor_rx_tx";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on for the whole test so it doesn't time out while the user is tracing.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setFullScreenWithoutNavigationBar();
        // AQC mode is chosen by this intent extra; onKeyUp and onDraw read it again to decide how
        // the result is reported.
        boolean isAqcTesting = getIntent().getBooleanExtra("is_aqc_testing", false);
        if (isAqcTesting) {
            getWindow().addPrivateFlags(AppFeature.FLAG_HOMEKEY_DISPATCHED);
        }
        mFingerTouchView = new FingerTouchView(this);
        setContentView(mFingerTouchView);
    }

    @Override
    public void onNewIntent(Intent intent) {
        LogUtil.d(TAG, "onNewIntent()");
        Bundle data = intent.getExtras();
        if (data != null) {
            if (data.containsKey("finish") && data.getBoolean("finish")) {
                LogUtil.i(TAG, "onNewIntent().finish()");
                finish();
            }
        }
    }

    protected void onResume() {
        super.onResume();
        LogUtil.d(TAG, "onResume");
        // The flag must be true before the task starts, or the loop in doInBackground would exit
        // at once. A new task is made on each resume because an AsyncTask instance can only
        // execute once.
        mUpdateTaskRunning = true;
        mUpdateTask = new UpdateTask();
        mUpdateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplies the immersive flags each time focus changes so the bars are hidden again when
        // focus returns.
        setFullScreenWithoutNavigationBar();
    }

    @SuppressWarnings("deprecation")
    private void setFullScreenWithoutNavigationBar() {
        int uiflags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.STATUS_BAR_DISABLE_EXPAND;
        this.getWindow().getDecorView().setSystemUiVisibility(uiflags);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Short-edges mode lets the window extend into a display cutout, so the grid measured from
        // real metrics covers that area too.
        lp.layoutInDisplayCutoutMode  = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        getWindow().setAttributes(lp);
    }

    protected void onPause() {
        super.onPause();
        LogUtil.d(TAG, "onPause");
        // Clearing the flag is what stops the loop; cancel(true) alone would not, because
        // doInBackground never checks isCancelled.
        mUpdateTaskRunning = false;
        if (mUpdateTask != null && !mUpdateTask.isCancelled()) {
            mUpdateTask.cancel(true);
            mUpdateTask = null;
            LogUtil.d(TAG, "cancel()");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mPassBitmap != null) {
            mPassBitmap.recycle();
        }

        if (mBitmap != null) {
            mBitmap.recycle();
        }

        LogUtil.d(TAG, "onDestroy");
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_HOME:
        case KeyEvent.KEYCODE_BACK:
            // In AQC mode both Home and Back ask for confirmation and only finish on the positive
            // button; the key is consumed either way.
            boolean isAqcTesting = getIntent().getBooleanExtra("is_aqc_testing", false);
            if (isAqcTesting) {
                TwoButtonDialogUtils.showDialogCustom(this, R.string.dialog_exit, R.string.test_running, new TwoButtonDialogUtils.OnDialogClicked() {

                    @Override
                    public void onPositiveClicked() {
                        finish();
                    }

                    @Override
                    public void onNegativeClicked() {
                    }

                });
                return true;
            }
            // Outside AQC, Back reports through the same helper that onDraw uses on success, but
            // with false as the third argument; Home falls through to the default handling.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                EngineerTestBase.returnResult(FingerTouchActivity.this, true, false);
                return true;
            }
            break;
        case KeyEvent.KEYCODE_VOLUME_UP:
            isAqcTesting = getIntent().getBooleanExtra("is_aqc_testing", false);
            if (isAqcTesting) {
                // Volume up in AQC mode returns the string "previous" as the aqc_result extra
                // instead of this test's class name.
                Intent intent = new Intent(this, AqcVerifyTest.class);
                intent.putExtra("aqc_result", "previous");
                setResult(Activity.RESULT_OK, intent);
                finish();
                return true;
            }
            break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * One queued touch sample: view coordinates plus the raw value of MotionEvent.getAction().
     */
    public class updatePoint {
        float x;
        float y;
        int action;

        public updatePoint(float x, float y, int action) {
            this.x = x;
            this.y = y;
            this.action = action;
        }
    }

    final class UpdateTask extends AsyncTask<Void, Void, Void> {

        public Void doInBackground(Void... unused) {
            LogUtil.d(TAG, "mUpdateThread start()" + mUpdateTaskRunning);
            // Discards any samples queued while no task was running, so a path never starts from a
            // stale touch.
            mUpdatePoint.clear();
            while (mUpdateTaskRunning) {
                ArrayList<updatePoint> mlist = null;
                // The list lock is held only long enough to copy and empty the list, so the path
                // and hit work below runs without blocking onTouchEvent.
                synchronized (mUpdatePoint) {
                    if (mUpdatePoint.size() <= 0) {
                        continue;
                    }
                    mlist = (ArrayList<updatePoint>) mUpdatePoint.clone();
                    mUpdatePoint.clear();
                }
                // The path and hit flags change under the view's lock, the same lock onDraw takes,
                // so a frame never sees a half-applied batch.
                synchronized (mFingerTouchView) {
                    for (updatePoint temp : mlist) {

                        // Only exact DOWN, MOVE and UP values are handled; any other action value,
                        // such as a cancel or a second pointer going down, is dropped. Up does no
                        // hit test, since the preceding down or move already tested that point.
                        if (temp.action == MotionEvent.ACTION_DOWN) {
                            mFingerTouchView.touch_start(temp.x, temp.y);
                            mFingerTouchView.hitTest(temp.x, temp.y);
                            mFingerTouchView.postInvalidate();
                        } else if (temp.action == MotionEvent.ACTION_MOVE) {
                            mFingerTouchView.touch_move(temp.x, temp.y);
                            mFingerTouchView.hitTest(temp.x, temp.y);
                            mFingerTouchView.postInvalidate();
                        } else if (temp.action == MotionEvent.ACTION_UP) {
                            mFingerTouchView.touch_up();
                            mFingerTouchView.postInvalidate();
                        }
                    }
                }
            }
            LogUtil.d(TAG, "mUpdateThread end()" + mUpdateTaskRunning);
            return null;
        }
    }

    /**
     * One target cell: its bounds in screen pixels and whether the path has passed through it;
     * once set, mIsHit is never cleared.
     */
    public class RectData {
        RectF mRect = new RectF();
        boolean mIsHit = false;
    }

    public class FingerTouchView extends View {
        /**
         * Grid divisions, kept as floats so the cell sizes below use float division. The defaults
         * stay when the sensor file yields null or fails to parse.
         */
        private float ROW_LINES_NUM = 24;
        private float COL_LINES_NUM = 13;
        private Paint mRectPaint = null;
        private Paint mCanvasPaint;
        private Path mPath;
        private Canvas mCanvas;
        private float mX, mY;
        private ArrayList<RectData> mRectList = new ArrayList<RectData>();
        private int mScreenWidth = 0;
        private int mScreenHeight = 0;

        public FingerTouchView(Context context) {
            super(context);
            try {
                String result = AppFeature.readFileByLine(SENSOR_RX_TX_FILE);
                LogUtil.d(TAG, "SENSOR_RX_TX_FILE: " + result);
                if (result != null) {
                    // The value packs both counts: bits above the low byte give the row count and
                    // the low byte gives the column count. For example, 6157 is 24*256+13, giving
                    // 24 rows and 13 columns. Non-numeric text throws, and the catch restores the
                    // defaults.
                    int TEMP_VALUE = Integer.parseInt(result);
                    ROW_LINES_NUM = (TEMP_VALUE >> 8);
                    COL_LINES_NUM = (TEMP_VALUE & 0xFF);
                    LogUtil.d(TAG, "TEMP_VALUE is " + TEMP_VALUE + " ROW_LINES_NUM is " + ROW_LINES_NUM
                            + " COL_LINES_NUM is " + COL_LINES_NUM);
                }
            } catch (Exception e) {
                ROW_LINES_NUM = 24;
                COL_LINES_NUM = 13;
                LogUtil.d(TAG, "Exception:" + e.getMessage());
            }
            mPath = new Path();
            mPassBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.hw_pass);
            setBackgroundColor(Color.WHITE);

            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            // Real metrics include the system bar areas, matching the full-screen layout, so the
            // grid spans the whole physical screen.
            display.getRealMetrics(outMetrics);
            mScreenWidth = outMetrics.widthPixels;
            mScreenHeight = outMetrics.heightPixels;

            LogUtil.d(TAG, "mScreenWidth is " + mScreenWidth + " mScreenHeight is " + mScreenHeight);

            mCanvasPaint = new Paint();
            mCanvasPaint.setAntiAlias(true);
            mCanvasPaint.setColor(Color.BLACK);
            mCanvasPaint.setStyle(Paint.Style.STROKE);
            mCanvasPaint.setStrokeJoin(Paint.Join.ROUND);
            mCanvasPaint.setStrokeCap(Paint.Cap.ROUND);
            mCanvasPaint.setStrokeWidth(4);

            mRectPaint = new Paint();
            mRectPaint.setAntiAlias(true);
            mRectPaint.setStrokeJoin(Paint.Join.ROUND);
            mRectPaint.setStrokeCap(Paint.Cap.ROUND);
            mRectPaint.setStrokeWidth(0.5f);

            // Must run before the loop below, since it fills the index range that loop reads.
            boolean removeCenterRect = isShowBangs();
            // Top and bottom edges skip the first and last column, which the side edges cover.
            // Example with 1080x2400, 13 columns and 24 rows: cells are about 83.1 by 100 pixels,
            // and i runs 1 to 11, giving 11 full-height top cells and 11 half-height bottom cells.
            for (int i = 1; i < COL_LINES_NUM - 1; i++) {
                float tempWidth = mScreenWidth / COL_LINES_NUM;
                float tempHeight = mScreenHeight / ROW_LINES_NUM;
                RectData tempTopRect = new RectData();
                tempTopRect.mRect.left = i * tempWidth;
                tempTopRect.mRect.top = 0;
                tempTopRect.mRect.right = tempTopRect.mRect.left + tempWidth;
                tempTopRect.mRect.bottom = tempTopRect.mRect.top + tempHeight;
                tempTopRect.mIsHit = false;
                // On listed projects, top cells in the index range move to the second row instead
                // of being dropped, so the cell count is unchanged.
                if (removeCenterRect && i >= mRemoveObjecStartIndex && i <= mRemoveObjectEndIndex) {
                    tempTopRect.mRect.top = tempHeight;
                    tempTopRect.mRect.bottom = tempTopRect.mRect.top + tempHeight;
                    mRectList.add(tempTopRect);
                } else {
                    mRectList.add(tempTopRect);
                }

                tempHeight = (mScreenHeight / ROW_LINES_NUM) / 2;
                RectData tempBottomRect = new RectData();
                tempBottomRect.mRect.left = i * tempWidth;
                tempBottomRect.mRect.top = mScreenHeight - tempHeight;
                tempBottomRect.mRect.right = tempBottomRect.mRect.left + tempWidth;
                tempBottomRect.mRect.bottom = mScreenHeight;
                tempBottomRect.mIsHit = false;
                mRectList.add(tempBottomRect);

            }

            // Side edges skip the first and last row; with 24 rows that is rows 1 to 22, each cell
            // half a column wide, giving 22 cells per side.
            for (int i = 1; i < ROW_LINES_NUM - 1; i++) {
                float tempWidth = (mScreenWidth / COL_LINES_NUM) / 2;
                float tempHeight = mScreenHeight / ROW_LINES_NUM;
                RectData tempLeftRect = new RectData();
                tempLeftRect.mRect.left = 0;
                tempLeftRect.mRect.top = i * tempHeight;
                tempLeftRect.mRect.right = tempLeftRect.mRect.left + tempWidth;
                tempLeftRect.mRect.bottom = tempLeftRect.mRect.top + tempHeight;
                tempLeftRect.mIsHit = false;
                mRectList.add(tempLeftRect);

                RectData tempRightRect = new RectData();
                tempRightRect.mRect.left = mScreenWidth - tempWidth;
                tempRightRect.mRect.top = i * tempHeight;
                tempRightRect.mRect.right = mScreenWidth;
                tempRightRect.mRect.bottom = tempRightRect.mRect.top + tempHeight;
                tempRightRect.mIsHit = false;
                mRectList.add(tempRightRect);
            }

            float tempWidth = mScreenWidth / COL_LINES_NUM;
            float tempHeight = mScreenHeight / ROW_LINES_NUM;

            // Builds two diagonals of 2*ROW-4 cells each, one from the top left and one mirrored
            // from the top right, each cell stepping down half a row and across by distance. With
            // the example numbers, i runs 0 to 43, distance is (1080-166.2)/43, about 21.3, and
            // the last cell spans y 2250 to 2300; the whole grid then has 22+44+88 = 154 cells.
            for (int i = 0; i <= 2 * ROW_LINES_NUM - 5; i++) {
                float distance = (mScreenWidth - 2 * tempWidth) / (2 * ROW_LINES_NUM - 5);
                RectData tempLeftRect = new RectData();
                tempLeftRect.mRect.left = tempWidth / 2 + i * distance;
                tempLeftRect.mRect.top = tempHeight + i * tempHeight / 2;
                tempLeftRect.mRect.right = tempLeftRect.mRect.left + tempWidth;
                tempLeftRect.mRect.bottom = tempLeftRect.mRect.top + tempHeight / 2;
                tempLeftRect.mIsHit = false;
                mRectList.add(tempLeftRect);

                RectData tempRightRect = new RectData();
                // Mirror of the left cell: its right edge sits at mScreenWidth - tempWidth/2 -
                // i*distance.
                tempRightRect.mRect.left = mScreenWidth - tempWidth - tempWidth / 2 - i * distance;
                tempRightRect.mRect.top = tempHeight + i * tempHeight / 2;
                tempRightRect.mRect.right = tempRightRect.mRect.left + tempWidth;
                tempRightRect.mRect.bottom = tempRightRect.mRect.top + tempHeight / 2;
                tempRightRect.mIsHit = false;
                mRectList.add(tempRightRect);
            }
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            LogUtil.e(TAG, "SizeChanged(" + w + "," + h + ")");
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Counts hit cells while drawing. Every cell gets a black outline, and hit cells are
            // first filled green.
            int mPassItems = 0;
            synchronized (this) {
                for (RectData temp : mRectList) {
                    if (temp.mIsHit) {
                        mRectPaint.setColor(Color.GREEN);
                        mRectPaint.setStyle(Paint.Style.FILL);
                        canvas.drawRect(temp.mRect, mRectPaint);
                        mPassItems++;
                    }

                    mRectPaint.setColor(Color.BLACK);
                    mRectPaint.setStyle(Paint.Style.STROKE);
                    canvas.drawRect(temp.mRect, mRectPaint);
                }
                canvas.drawPath(mPath, mCanvasPaint);
            }
            // With all cells hit, the pass image is centered by integer division and framed with a
            // rectangle drawn in mCanvasPaint.
            if (mPassItems == mRectList.size()) {
                canvas.drawBitmap(mPassBitmap, (mScreenWidth - mPassBitmap.getWidth()) / 2,
                        (mScreenHeight - mPassBitmap.getHeight()) / 2, null);
                canvas.drawRect((mScreenWidth - mPassBitmap.getWidth()) / 2, (mScreenHeight - mPassBitmap.getHeight()) / 2, (mScreenWidth - mPassBitmap.getWidth()) / 2 + mPassBitmap.getWidth(), (mScreenHeight - mPassBitmap.getHeight()) / 2 + mPassBitmap.getHeight(), mCanvasPaint);
                LogUtil.d(TAG, "onDraw() set pass!");
                boolean isAqcTesting = getIntent().getBooleanExtra("is_aqc_testing", false);
                if (isAqcTesting) {
                    // AQC mode returns this class's simple name as aqc_result and finishes;
                    // otherwise the result goes through EngineerTestBase with true as the third
                    // argument.
                    Intent intent = new Intent(FingerTouchActivity.this, AqcVerifyTest.class);
                    intent.putExtra("aqc_result", FingerTouchActivity.class.getSimpleName());
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else {
                    EngineerTestBase.returnResult(FingerTouchActivity.this, true, true);
                }
            }
            super.onDraw(canvas);
        }

        private void touch_start(float x, float y) {
            mPath.moveTo(x, y);
            mX = x;
            mY = y;
        }

        private void touch_move(float x, float y) {
            // The previous point is used as the control point, and each segment ends exactly at
            // the new sample.
            mPath.quadTo(mX, mY, x, y);
            mX = x;
            mY = y;
        }

        private void touch_up() {
            // Ends the stroke at the last recorded point; the next down starts a new subpath with
            // moveTo.
            mPath.lineTo(mX, mY);
        }

        /**
         * Bounds are inclusive, so a point on a shared edge marks both neighbours; cells already
         * hit are skipped.
         */
        private void hitTest(float x, float y) {
            for (RectData temp : mRectList) {
                if (!temp.mIsHit) {
                    if (temp.mRect.left <= x && temp.mRect.right >= x && temp.mRect.top <= y
                            && temp.mRect.bottom >= y) {
                        temp.mIsHit = true;
                    }
                }
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            synchronized (mUpdatePoint) {
                // Only queues the sample; UpdateTask does all path and hit work. Returning true
                // keeps this view receiving the rest of the gesture.
                mUpdatePoint.add(new updatePoint(event.getX(), event.getY(), event.getAction()));
            }
            return true;
        }
    }

    // For projects with a notch, top-row rects in the given index range are moved down one row.
    private boolean isShowBangs() {
        // Sets the removal range as a side effect before returning true; the default case leaves
        // the range at -1 and returns false, so the caller ignores it.
        int projectNum = AppFeature.getProjectNum();
        switch (projectNum) {
            case 1730:
                mRemoveObjecStartIndex = 7;
                mRemoveObjectEndIndex = 10;
                return true;
            case 1728:
            case 1801:
                mRemoveObjecStartIndex = 6;
                mRemoveObjectEndIndex = 9;
                return true;
            case 173:
            case 1803:
                mRemoveObjecStartIndex = 6;
                mRemoveObjectEndIndex = 11;
                return true;
            case 2020:
            case 2072:
            case 2080:
                mRemoveObjecStartIndex = 6;
                mRemoveObjectEndIndex = 8;
                return true;
            case 2039:
            case 2048:
                mRemoveObjecStartIndex = 7;
                mRemoveObjectEndIndex = 7;
                return true;
            default:
                return false;
        }
    }
}
