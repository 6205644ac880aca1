/*
 * Draws a QR code for a text as the foreground image and, optionally, a square outline with a
 * filled top-right block as the background. Sizes and positions are given in tenths of a
 * millimetre and converted to pixels through the display's real DPI. setBackground recycles the
 * previous bitmaps, builds new ones, and moves the whole layout so its centre sits at the
 * requested offset from the screen centre. recycle frees both bitmaps when the view is no longer
 * needed.
 */
package com.cymerio.engineermode.wifi.QrCode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;
import com.zxing.encoding.EncodingHandler;

public class QrcodeArrowView extends RelativeLayout {
    private static final String TAG = "QrcodeArrowView";
    protected Context mContext;
    private Bitmap mBitmapBg;
    private Bitmap mBitmapFg;
    private ImageView mImageBg;
    private ImageView mImageFg;
    /**
     * Set only by the two-argument constructor, to twice the platform status bar height. It stays
     * 0 with the other constructors and is added to the Y position.
     */
    private int statusBarHeight = 0;

    public QrcodeArrowView(Context context) {
        super(context);
        mContext = context;
        initView();
    }

    public QrcodeArrowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initView();
        statusBarHeight = getStateBarHeight(context) * 2;
    }

    public QrcodeArrowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initView();
    }

    /**
     * Looks up the platform status_bar_height dimension by name and returns 0 when that resource
     * is absent.
     */
    private int getStateBarHeight(Context context) {
        int Height = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height","dimen", "android");
        if (resourceId > 0) {
             Height = context.getResources().getDimensionPixelSize(resourceId);
        }
        return Height;
    }

    private void initView() {
        LayoutInflater.from(mContext).inflate(R.layout.qrcode_arrow_view, this, true);
        mImageBg = (ImageView) findViewById(R.id.qrcod_arrow_bg);
        mImageFg = (ImageView) findViewById(R.id.qrcod_arrow_fg);
    }

    /**
     * Safe to call repeatedly, since each bitmap is nulled after being recycled.
     */
    public void recycle() {
        if(mBitmapBg != null) {
            mBitmapBg.recycle();
            mBitmapBg = null;
        }
        if(mBitmapFg != null) {
            mBitmapFg.recycle();
            mBitmapFg = null;
        }
    }

    public void setQrcodeVisibility(int visibility) {
        mImageFg.setVisibility(visibility);
    }

    public void setBackground(String code, int HeightQrcode, int xQrcode, int yQrcode, boolean arrow) {
        try {
            recycle();
            DisplayMetrics metric = new DisplayMetrics();
            WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getRealMetrics(metric);

            // Texts shorter than two characters are replaced, so the encoder always gets a visible
            // placeholder instead.
            if(code == null || code.length() < 2) {
                code = "error code!!!";
                LogUtil.e(TAG, "error code!!!");
            }
            // sizes are in tenths of a millimetre, 254 of them per inch
            int heightQrcode = (int)((HeightQrcode * metric.ydpi) / 254);

            mBitmapFg = EncodingHandler.createQRImage(code, heightQrcode);
            Drawable drawableFg = new BitmapDrawable(mContext.getResources(), mBitmapFg);
            mImageFg.setBackground(drawableFg);

            // A 10 mm margin: at 400 dpi, 40000 / 254 = 157 px, so heightBg is 283 + 157 = 440.
            // Centring uses heightBg even when no background is drawn.
            int heightMargin = (int)((100 * metric.ydpi) / 254);
            int heightBg = heightQrcode + heightMargin;
            if(arrow) {
                // A 3 mm corner block: at 400 dpi, 12000 / 254 = 47 px.
                int heightArrow = (int) ((30 * metric.ydpi) / 254);
                int[] colors = new int[heightBg * heightBg];
                setArrowColors(colors, heightBg, heightBg,heightArrow,heightArrow);
                mBitmapBg = Bitmap.createBitmap(colors, heightBg,heightBg, Bitmap.Config.ARGB_8888);
                Drawable drawableBg = new BitmapDrawable(mContext.getResources(), mBitmapBg);
                mImageBg.setBackground(drawableBg);
                mImageBg.setVisibility(VISIBLE);
            } else {
                mImageBg.setVisibility(INVISIBLE);
            }

            // A positive xQrcode moves right, and a positive yQrcode moves up because it is
            // subtracted. For example, with heightPixels 2400, yQrcode 0 and heightBg 440, Y is
            // 1200 - 220 = 980 before the status bar offset.
            int X = (int)(metric.widthPixels / 2 + (xQrcode * metric.xdpi) / 254 - heightBg / 2);
            int Y = (int)(metric.heightPixels / 2 - (yQrcode * metric.ydpi) / 254 - heightBg / 2);
            setX(X);
            setY(statusBarHeight + Y);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Draws a one-pixel black border around a width by height array and fills a divideWidth by
     * divideHeight block at the top-right. Untouched entries stay 0, which is fully transparent in
     * ARGB_8888. Callers pass equal width and height, which the index arithmetic relies on.
     */
    private void setArrowColors(int[] colors, int width, int height, int divideWidth, int divideHeight) {
        for(int y = 0; y < height; y++) {
            colors[y * width] = Color.BLACK;
            colors[y * width + width - 1] = Color.BLACK;
        }
        for(int x = 0; x < width; x++) {
            colors[x] = Color.BLACK;
            colors[(width - 1) * height + x] = Color.BLACK;
        }
        for(int y = 0; y < divideHeight; y++) {
            for(int x = width - divideWidth; x < width; x++) {
                colors[y * height + x] = Color.BLACK;
            }
        }
    }
}
