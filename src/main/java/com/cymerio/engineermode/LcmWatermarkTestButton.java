/*
 * A button that always measures as a square one third of the screen width, ignoring the size its
 * parent asks for.
 */
package com.cymerio.engineermode;

import android.content.Context;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.Button;

public class LcmWatermarkTestButton extends Button {

    private int mScreenWidth;

    public LcmWatermarkTestButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        WindowManager wm = (WindowManager) getContext()
                .getSystemService(Context.WINDOW_SERVICE);
        mScreenWidth = wm.getDefaultDisplay().getWidth();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
         // A 1080 px wide screen gives a 360x360 button, read once in the constructor.
         setMeasuredDimension(mScreenWidth/3, mScreenWidth/3);
    }
}
