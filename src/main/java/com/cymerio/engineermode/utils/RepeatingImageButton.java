package com.cymerio.engineermode.utils;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

/**
 * An image button that, while it is held down past a long press, calls its RepeatListener every
 * interval ms with the time held and the number of calls so far. A short tap is a plain click.
 */
public class RepeatingImageButton extends ImageButton {
    private RepeatListener mListener;
    private long mInterval = 500;
    private long mStartTime;
    private int mRepeatCount;

    public interface RepeatListener {
        void onRepeat(View v, long duration, int repeatCount);
    }

    public RepeatingImageButton(Context context) {
        this(context, null);
    }

    public RepeatingImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        setLongClickable(true);
    }

    public void setRepeatListener(RepeatListener listener, long interval) {
        mListener = listener;
        mInterval = interval;
    }

    @Override
    public boolean performLongClick() {
        // The long press starts the repeats in place of a long click.
        mStartTime = SystemClock.elapsedRealtime();
        mRepeatCount = 0;
        post(mRepeater);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            removeCallbacks(mRepeater);
        }
        return super.onTouchEvent(event);
    }

    private final Runnable mRepeater = new Runnable() {
        public void run() {
            if (mListener != null) {
                mListener.onRepeat(RepeatingImageButton.this,
                        SystemClock.elapsedRealtime() - mStartTime, mRepeatCount++);
            }
            if (isPressed()) {
                postDelayed(this, mInterval);
            }
        }
    };
}
