package com.zxing.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.cymerio.engineermode.utils.LogUtil;

/**
 * QRCodeView is a precise view to drawing encode QRCode Bitmap object.
 */
public final class QRCodeView extends View {

  private static final String TAG = "QRCodeView";

  private Bitmap resultBitmap;
  private final Paint paint;

  // This constructor is used when the class is built from an XML resource.
  public QRCodeView(Context context, AttributeSet attrs) {
    super(context, attrs);
    paint = new Paint();
  }

  /**
   * The bitmap is drawn unscaled from the top-left corner. A larger bitmap is clipped, and a
   * smaller one leaves the rest blank. Nothing is drawn until drawResultBitmap supplies a bitmap.
   */
  @Override
  public void onDraw(Canvas canvas) {
    int width = canvas.getWidth();
    int height = canvas.getHeight();

    Rect rect = new Rect(0, 0, width, height);

    LogUtil.d(TAG, "width: " + width + " height: " + height);

    if(resultBitmap != null){
        LogUtil.d(TAG, "getWidth: " + resultBitmap.getWidth() + " getHeight: " + resultBitmap.getHeight());
        canvas.drawBitmap(resultBitmap,0, 0, paint);
    }
  }

  /**
   * invalidate schedules onDraw, so call this on the UI thread. Passing null clears the view at
   * the next draw.
   */
  public void drawResultBitmap(Bitmap barcode) {
      resultBitmap = barcode;
      invalidate();
  }

}
