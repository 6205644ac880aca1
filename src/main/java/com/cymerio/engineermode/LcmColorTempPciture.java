/*
 * Shows a white full-screen layout holding a CircleView, which draws a red circle outline 8 pixels
 * wide with a 10 mm radius at the centre of the display. Each draw measures the real display size
 * and density, so the centre comes from the whole screen's pixels, including system-bar areas, and
 * not from the view's own size.
 */
package com.cymerio.engineermode;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.cymerio.engineermode.utils.LogUtil;

public class LcmColorTempPciture extends Activity {
    private final String TAG = "LcmColorTempPciture";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout ll = new LinearLayout(LcmColorTempPciture.this);
        ViewGroup.LayoutParams wrapContent = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ll.setLayoutParams(wrapContent);
        ll.setBackgroundColor(Color.WHITE);
        setContentView(ll);
        LogUtil.d(TAG, "create");
        CircleView iCircleView = new CircleView(this);
        ll.addView(iCircleView);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public class CircleView extends View {
        Paint paint;
        public CircleView(Context context) {
            super(context);
        }

        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);
            // The paint is rebuilt on every draw.
            paint = new Paint();
            paint.setColor(Color.RED);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(8);
            DisplayMetrics metric = new DisplayMetrics();
            // getRealMetrics reports the full display size without subtracting decor areas such as
            // the navigation bar.
            getWindowManager().getDefaultDisplay().getRealMetrics(metric);
            int width = metric.widthPixels;
            int height = metric.heightPixels;
            int xCircle = width / 2;
            int yCircle = height / 2;
            // radius of 10 mm expressed in pixels (xdpi per 25.4 mm)
            int radiusCircle = (int) (metric.xdpi * 100 / 254);
            LogUtil.d(TAG, "centerX:" + xCircle);
            LogUtil.d(TAG, "centerY:" + yCircle);
            LogUtil.d(TAG, "radius:" + radiusCircle);
            // Example: a 1080x2400 display with xdpi 480 gives centre (540, 1200) and radius
            // 48000/254 = 188.97, truncated to 188 px.
            canvas.drawCircle(xCircle, yCircle, radiusCircle, paint);
        }
    }
}
