package com.cymerio.engineermode.verifytest.tp;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;

import com.cymerio.engineermode.utils.LogUtil;

/**
 * Touch paint test: a grid of 20 px squares is drawn once into an offscreen bitmap, and every
 * finger stroke is painted over it in red.
 */
public class TouchPaintTest extends Activity {

	private static String TAG = "TouchPaintTest";

	/* Canvas */
	private MyView mView;

	private Paint mPaint;

	private Rect mRectBlue;
	private Paint mRectPaintBlue;

	private Rect mRectYellow;
	private Paint mRectPaintYellow;

	/* screen parameter */
	private int mWidth;
	private int mHeight;

	/* single rect parameter */
	private final int mRectWidth = 20;
	private final int mRectHeight = 20;

	/* amounts of the rect */
	private int hCount;
	private int vCount;;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Display display = getWindowManager().getDefaultDisplay();
		mWidth = display.getWidth();
		mHeight = display.getHeight();
		// Number of blue/yellow pairs per row, rounded up to even. For a width of 1080: 1080 / 20
		// = 54, halved to 27, raised to 28, so 28 pairs of 40 px span 1120 px and cover the whole
		// width.
		hCount = (mWidth / mRectWidth) / 2;
		vCount = (mHeight / mRectHeight) / 2;
		if (hCount % 2 != 0) {
			hCount += 1;
		}
		if (vCount % 2 != 0) {
			vCount += 1;
		}
		LogUtil.d(TAG, "mWidth:  " + mWidth + " mHeight" + mHeight);
		LogUtil.d(TAG, "hCount:  " + hCount + " vCount" + vCount);
		// The view's constructor reads mWidth, mHeight, hCount and vCount, so they must be set
		// before this line. mPaint is set afterwards but is only read when drawing or touching.
		setContentView(mView = new MyView(this));
		// Paint
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setColor(Color.RED);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);// round
		mPaint.setStrokeCap(Paint.Cap.ROUND);// round
		mPaint.setStrokeWidth(12);
	}

	public class MyView extends View {
		private static final float MIN_POINT_SIZE = (float) 0.25;
		private static final float MAX_POINT_SIZE = (float) 0.75;
		private static final float TOUCH_TOLERANCE = 4;

		private float mX;
		private float mY;
		private float nX;
		private float nY;
		private Path mPath;
		private Paint mBitmapPaint;
		private Bitmap mBitmap;
		private Canvas mCanvas;

		public MyView(Context c) {
			super(c);
			// board
			mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
			mCanvas = new Canvas(mBitmap);
			mPath = new Path();
			mBitmapPaint = new Paint(Paint.DITHER_FLAG);
			// rect init
			mRectPaintBlue = new Paint();
			mRectPaintBlue.setARGB(128, 0, 0, 255);
			mRectPaintBlue.setStyle(Paint.Style.FILL);

			mRectPaintYellow = new Paint();
			mRectPaintYellow.setARGB(128, 255, 255, 0);
			mRectPaintYellow.setStyle(Paint.Style.FILL);

			// Even rows are filled blue then yellow. The next loop fills odd rows yellow then
			// blue, which gives a checkerboard. Alpha 128 keeps both colours half transparent.
			for (int j = 0; j < vCount; j++) {
				for (int i = 0; i < hCount; i++) {
					mRectBlue = new Rect(i * mRectWidth * 2, j * mRectHeight * 2, (i * 2 + 1) * mRectWidth, (j * 2 + 1)
							* mRectHeight);
					mRectYellow = new Rect((i * 2 + 1) * mRectWidth, j * mRectHeight * 2, (i * 2 + 2) * mRectWidth,
							(j * 2 + 1) * mRectHeight);
					mCanvas.drawRect(mRectBlue, mRectPaintBlue);
					mCanvas.drawRect(mRectYellow, mRectPaintYellow);
				}
			}

			for (int j = 0; j < vCount; j++) {
				for (int i = 0; i < hCount; i++) {
					mRectYellow = new Rect(i * mRectWidth * 2, (j * 2 + 1) * mRectHeight, (i * 2 + 1) * mRectWidth,
							(j * 2 + 2) * mRectHeight);
					mRectBlue = new Rect((i * 2 + 1) * mRectWidth, (j * 2 + 1) * mRectHeight, (i * 2 + 2) * mRectWidth,
							(j * 2 + 2) * mRectHeight);
					mCanvas.drawRect(mRectBlue, mRectPaintBlue);
					mCanvas.drawRect(mRectYellow, mRectPaintYellow);
				}
			}

		}

		public void clear() {
			// The new bitmap is empty, so this also removes the grid, not just the strokes.
			mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
			mCanvas = new Canvas(mBitmap);
			invalidate();
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// White goes down first so the half-transparent grid shows against white. The live
			// path is drawn last, on top, until touch_up commits it to the bitmap.
			canvas.drawColor(0xFFFFFFFF);
			canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
			canvas.drawPath(mPath, mPaint);
		}

		private void touch_start(float x, float y) {
			mPath.reset();
			mPath.moveTo(x, y);
			mX = x;
			nX = x;
			mY = y;
			nY = y;
		}

		private void touch_move(float x, float y) {
			float dx = Math.abs(x - nX);
			float dy = Math.abs(y - nY);
			// Moves under 4 px on both axes are ignored. Each accepted point ends a quadratic
			// curve at the midpoint from the last point, which smooths the stroke.
			if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
				mPath.quadTo(nX, nY, (x + nX) / 2, (y + nY) / 2);
				nX = x;
				nY = y;
			}
		}

		private void touch_up() {
			mPath.lineTo(nX, nY);
			// commit the path to our offscreen
			mCanvas.drawPath(mPath, mPaint);
			// kill this so we don't double draw
			mPath.reset();
			// nX only changes on an accepted move, so an equal X is treated as a tap and leaves a
			// small blue dot. Only X is compared.
			if (mX == nX) {
				mCanvas.drawCircle(mX, mY, MIN_POINT_SIZE, mRectPaintBlue);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX();
			float y = event.getY();

			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					touch_start(x, y);
					invalidate();
					break;
				case MotionEvent.ACTION_MOVE:
					touch_move(x, y);
					invalidate();
					break;
				case MotionEvent.ACTION_UP:
					touch_up();
					invalidate();
					break;
			}
			// Returning true keeps the MOVE and UP events of the gesture coming to this view.
			return true;
		}
	}
}
