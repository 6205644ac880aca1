/*
 * Shows the display's real pixel size, its x/y density and its physical size in inches, computed
 * from those metrics, as text in a layout built in code.
 */
package com.cymerio.engineermode.verifytest;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.LogUtil;

public class LcmSizeTest extends Activity {

    private final static String TAG = "LcmSizeTest";
    private LinearLayout layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layout = new LinearLayout(this);
        android.view.ViewGroup.LayoutParams params = new android.view.ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(params);

        TextView mTextView = new TextView(this);
        DisplayMetrics metric = new DisplayMetrics();
        // getRealMetrics gives the full panel resolution, including areas covered by system bars.
        getWindowManager().getDefaultDisplay().getRealMetrics(metric);

        LogUtil.d(TAG, "width: " + metric.widthPixels + ", height: "
                + metric.heightPixels);
        mTextView.setText(getString(R.string.lcm_size_pixel)
                + metric.widthPixels + " x " + metric.heightPixels + "\n");

        LogUtil.d(TAG, "xdpi: " + metric.xdpi + ", ydpi: " + metric.ydpi);
        mTextView.append(getString(R.string.lcm_size_density) + metric.xdpi
                + " x " + metric.ydpi + "\n");

        // Pixels divided by dots-per-inch gives inches per side, e.g. 1080 px / 400 dpi = 2.7 and
        // 2400 px / 400 dpi = 6.0.
        float widthTemp = metric.widthPixels / metric.xdpi;
        float heightTemp = metric.heightPixels / metric.ydpi;
        // Pythagoras gives the diagonal: sqrt(2.7² + 6.0²) = sqrt(43.29) ≈ 6.58 in.
        double inch = Math.sqrt(widthTemp * widthTemp + heightTemp * heightTemp);
        mTextView.append(getString(R.string.lcm_size_inch) + widthTemp + " x "
                + heightTemp + "\n");
        // The diagonal is shown unrounded.
        mTextView.append(inch + "\n");

        mTextView.setTextSize(20);
        layout.addView(mTextView);
        setContentView(layout);

    }
}
