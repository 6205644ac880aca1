/*
 * Custom view that paints the lower half of a ring on black. It fills a half disc of the outer
 * radius in one color or in four colored sectors, then covers the inner radius with black, leaving
 * a 15 px band. RingLightTest sets the colors through the two setters. onDraw ends with
 * invalidate, so it redraws every frame and a new color shows even though the setters do not
 * invalidate.
 */
package com.cymerio.engineermode.ringlight;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.cymerio.engineermode.R;

public class RingView extends View {

    public static String TAG = "RingView";

    private Paint mPaint;

    private int mRingColor;
    private int[] mRingMultiColor;

    //  坐标系如下图所示，顺时针自0度开始
    //  .------>x
    //  |
    //  |
    //  y

    // R = 170 px;
    // width = 15 px;
    // H = R * sin15
    private final int mCenter = 538;
    private final int mRadius = 170;
    private final int mThickness = 15;
    /**
     * Circle center y: 170 * sin 15° is about 43.99, truncated to 43, so the center sits 43 px
     * above the view's top edge.
     */
    private final int mBottom = 0 - (int) (mRadius * Math.sin(Math.toRadians(15)));

    private final int ARC_SINGLE_COLOR = 0;
    private final int ARC_MULTIPLE_COLOR = 1;

    private int mArcType = ARC_SINGLE_COLOR;

    public RingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        mRingColor = getResources().getColor(R.color.ringlight);
    }

    public void setRingColor(int type, int ringColor) {
        mArcType = type;
        mRingColor = ringColor;
    }

    /**
     * The array is kept by reference and must hold at least four colors, read from index 3 down to
     * 0.
     */
    public void setRingMultiColor(int type, int[] ringColor) {
        mArcType = type;
        mRingMultiColor = ringColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(0xFF000000);

        drawOuterArc(mArcType, canvas);
        drawInnerArc(canvas);

        invalidate();
    }

    private void drawOuterArc(int type, Canvas canvas) {
        // Outer bounds use radius 185, giving x 353 to 723 and y -228 to 142.
        RectF outRectF = new RectF(mCenter - (mRadius + mThickness), mBottom - mRadius - mThickness, mCenter
                + (mRadius + mThickness), mBottom + mRadius + mThickness);
        if (type == ARC_MULTIPLE_COLOR) {
            // 自0度顺时针每45°一种颜色，依次为[3]到[0]
            mPaint.setColor(mRingMultiColor[3]);
            mPaint.setShader(null);
            // The third argument of drawArc is a sweep, not an end angle, so the sectors cover
            // 0–45, 45–135, 90–225 and 135–315. Each later one overdraws the overlap, leaving 45°
            // visible for [3], [2] and [1] and the rest for [0].
            canvas.drawArc(outRectF, 0, 45, true, mPaint);
            mPaint.setColor(mRingMultiColor[2]);
            mPaint.setShader(null);
            canvas.drawArc(outRectF, 45, 90, true, mPaint);
            mPaint.setColor(mRingMultiColor[1]);
            mPaint.setShader(null);
            canvas.drawArc(outRectF, 90, 135, true, mPaint);
            mPaint.setColor(mRingMultiColor[0]);
            mPaint.setShader(null);
            canvas.drawArc(outRectF, 135, 180, true, mPaint);
        } else {
            mPaint.setColor(mRingColor);
            mPaint.setShader(null);
            canvas.drawArc(outRectF, 0, 180, true, mPaint);
        }
    }

    private void drawInnerArc(Canvas canvas) {

        // Drawn after the outer arc so black covers radius 170, leaving the 15 px band between 170
        // and 185.
        RectF innerRectF = new RectF(mCenter - mRadius, mBottom - mRadius, mCenter + mRadius, mBottom + mRadius);
        mPaint.setColor(0xFF000000);
        mPaint.setShader(null);
        canvas.drawArc(innerRectF, 0, 180, true, mPaint);
    }

}
