/*
 * A slide-to-unlock control: dragging the inflated button sideways moves it with the finger and
 * fades the label. Releasing near the right edge fires CallBack.onUnlock; otherwise the button
 * animates back. The touch listener keeps drag state in mDownX, mLastX and mMoveDistance across
 * the down, move and up events of one gesture. setonUnlock must be called for the unlock to reach
 * anyone.
 */
package com.cymerio.engineermode.wifi;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;

public class SlideView extends RelativeLayout {

    private static final String TAG = "SlideView";

    private Button mSlideButton;
    private CallBack mCallBack;
    private TextView mSlideText;
    private int mDownX;
    private int mLastX;
    /**
     * Duration in milliseconds of the slide-back animation.
     */
    private static final long DANIMATOR_DURATIN_TIME = 200;
    /**
     * Raw distance from the touch-down point; only positive values, meaning right of the start,
     * change the label.
     */
    private int mMoveDistance;
    protected Context mContext = null;

    public SlideView(Context context) {
        super(context);
        mContext = context;
        initView();
    }

    public SlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initView();
    }

    public SlideView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initView();
    }

    public void setButtonText(int resid) {
        mSlideButton.setText(resid);
    }

    protected void initView() {
        LayoutInflater.from(mContext).inflate(R.layout.slide_view_layout, this, true);
        mSlideButton = (Button) findViewById(R.id.slide_button);
        mSlideText = (TextView) findViewById(R.id.slide_text);
        // Returns true for every event, so the button consumes the whole gesture and never sees a
        // separate click.
        mSlideButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mLastX = (int) event.getRawX();
                        mDownX = (int) event.getRawX();
                        LogUtil.d(TAG, "mActionDownX:" + mDownX);
                        mSlideButton.setPressed(true);
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // Moves by the change since the last event rather than from the down
                        // point, so the button tracks the finger from wherever it currently sits.
                        int dX = (int) event.getRawX() - mLastX;
                        float nextX = v.getX() + dX;

                        v.setX(nextX);
                        mLastX = (int) event.getRawX();
                        mMoveDistance = (int) event.getRawX() - mDownX;
                        if (mMoveDistance > 0) {
                            setTextViewAlpha(mMoveDistance);
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        int parrentWidth = getWidth();
                        int l = (int) v.getX();
                        int width = v.getWidth();
                        LogUtil.d(TAG, "MotionEvent.ACTION_UP:" + l + "," + width + ", " + parrentWidth);
                        // Unlocks when the button's right edge is within a quarter of its width of
                        // the parent's right edge. With a parent of 800 and a button of 200 the
                        // threshold is 750, so any left position of 550 or more unlocks.
                        if (l + width >= parrentWidth - width/ 4) {
                            triggerCallBack();
                        } else {
                            scrollView(v, l, 0);
                        }
                        mMoveDistance = 0;
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Alpha falls linearly to zero over half the view's width: with a width of 800, a 100-pixel
     * drag gives 1 - 100/400 = 0.75, and 400 or more gives 0.
     */
    private void setTextViewAlpha(int distance) {
        int width = getWidth();
        width /= 2;
        if (Math.abs(distance) >= width) {
            mSlideText.setAlpha(0.0f);
        } else {
            mSlideText.setAlpha(1 - Math.abs(distance) * 1.0f / Math.abs(width));
        }
    }

    /**
     * Snaps the button back to x 0 and restores the label before calling the listener; with no
     * listener set, only the reset happens.
     */
    private void triggerCallBack() {
        mSlideButton.setPressed(false);
        mSlideButton.setX(0);
        mSlideText.setAlpha(1.0f);
        if (null != mCallBack) {
            mCallBack.onUnlock();
        }
    }

    /**
     * Animates translationX from the release position to the target over DANIMATOR_DURATIN_TIME,
     * and restores the pressed state and label only when the animation ends.
     */
    private void scrollView(final View v, int from, int to) {
        LogUtil.d(TAG, "scrollView:" + from + " > " + to);
        ObjectAnimator xTranslate = ObjectAnimator
                .ofFloat(v, "translationX", from, to);
        xTranslate.setDuration(DANIMATOR_DURATIN_TIME);
        xTranslate.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                mSlideButton.setPressed(false);
                mSlideText.setAlpha(1.0f);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        xTranslate.start();
    }

    public void setonUnlock(CallBack callBack) {
        this.mCallBack = callBack;
    }

    /**
     * Receives the unlock event once for each slide that passes the release threshold.
     */
    public interface CallBack {
        void onUnlock();
    }
}
