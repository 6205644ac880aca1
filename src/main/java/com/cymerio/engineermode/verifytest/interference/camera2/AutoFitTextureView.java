/*
 * A TextureView that can shrink its measured size to a requested aspect ratio and, when built with
 * a type, listens to its own SurfaceTexture to report whether it is available. setAspectRatio
 * stores the ratio and requests layout, which makes onMeasure recompute the size. The listener
 * callbacks set and clear the availability flag.
 */
package com.cymerio.engineermode.verifytest.interference.camera2;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

import com.cymerio.engineermode.utils.LogUtil;

//A {@link TextureView} that can be adjusted to a specified aspect ratio.
public class AutoFitTextureView extends TextureView implements TextureView.SurfaceTextureListener {

    /**
     * Type values for the preview; in this class the type only appears in log messages.
     */
    public static final int MAIN_PREVIEW = 0;
    public static final int SUB_PREVIEW = 1;

    private static final String TAG = "AutoFitTextureView";

    /**
     * Zero in either field means no ratio, and onMeasure then keeps the full measure-spec size.
     */
    private int mRatioWidth = 0;
    private int mRatioHeight = 0;
    private int mType;
    private boolean mSurfaceTextureAvailable = false;

    public AutoFitTextureView(Context context) {
        this(context, null);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitTextureView(Context context, int type) {
        this(context);
        mType = type;
        // Only this constructor registers the listener, so views built through the others never
        // change mSurfaceTextureAvailable from false.
        setSurfaceTextureListener(this);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        LogUtil.d(TAG, "preview" + mType + " onSurfaceTextureAvailable, width: " + width + ", height: " + height);
        mSurfaceTextureAvailable = true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        LogUtil.d(TAG, "preview" + mType + " onSurfaceTextureSizeChanged");
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        LogUtil.d(TAG, "preview" + mType + " onSurfaceTextureDestroyed");
        mSurfaceTextureAvailable = false;
        // Returning true tells TextureView to release the SurfaceTexture itself after this
        // callback.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    public boolean isSurfaceTextureAvailable() {
        return mSurfaceTextureAvailable;
    }

    public void setAspectRatio(int width, int height) {
        // Zero is allowed and switches fitting off.
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        mRatioWidth = width;
        mRatioHeight = height;
        requestLayout();
    }

    //Fits the measured size to the aspect ratio set by setAspectRatio, keeping the available width or height.
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (mRatioWidth == 0 || mRatioHeight == 0) {
            setMeasuredDimension(width, height);
        } else {
            // Uses integer math. For example, 1080x1920 with ratio 3:4 gives 1920*3/4 = 1440,
            // which exceeds 1080, so the width stays and the height becomes 1080*4/3 = 1440.
            if (width < height * mRatioWidth / mRatioHeight) {
                setMeasuredDimension(width, width * mRatioHeight / mRatioWidth);
            } else {
                setMeasuredDimension(height * mRatioWidth / mRatioHeight, height);
            }
        }
    }
}
