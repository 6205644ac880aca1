/*
 * Entry screen for the quality checks: it shows a guide layout with a QR code built from the eMMC
 * id, and the start button swaps that layout for a category layout. The FQC and OQC buttons in
 * that layout each open their own test-list activity. The QR bitmap is made once in onCreate and
 * recycled in onDestroy.
 */
package com.cymerio.engineermode.verifytest.aqc;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.FileUtil;
import com.zxing.encoding.EncodingHandler;

public class QcVerifyTest extends Activity implements OnClickListener {

    private static final String TAG = "QcVerifyTest";
    /**
     * onClick hides mGuideLayout and shows mQCCategoryLayout, and nothing switches them back.
     */
    private RelativeLayout mGuideLayout,mQCCategoryLayout;
    private Button mStartTest;
    private Button mFQCButton;
    private Button mOQCButton;

    /**
     * Kept as a field so onDestroy can recycle the bitmap.
     */
    private Bitmap mEmmcidBitmap;
    private ImageView mImageView;

    /*
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qc_verify_screen);
        mStartTest = (Button) findViewById(R.id.start_test);
        mStartTest.setOnClickListener(this);
        mFQCButton = (Button) findViewById(R.id.fqc_bt);
        mFQCButton.setOnClickListener(this);
        mOQCButton = (Button) findViewById(R.id.oqc_bt);
        mOQCButton.setOnClickListener(this);

        mGuideLayout = (RelativeLayout) findViewById(R.id.qc_guide_layout);
        mQCCategoryLayout = (RelativeLayout) findViewById(R.id.qc_category_layout);
        mImageView = (ImageView) findViewById(R.id.qc_qrcode);
        setQRImage();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.start_test) {
            mGuideLayout.setVisibility(View.GONE);
            mQCCategoryLayout.setVisibility(View.VISIBLE);
        } else if (id == R.id.fqc_bt) {
            Intent fqcintent = new Intent();
            // The explicit class set next decides which activity opens; the MAIN action is carried
            // along with it.
            fqcintent.setAction("android.intent.action.MAIN");
            fqcintent.setClass(this, FqcVerifyTest.class);
            startActivity(fqcintent);
        } else if (id == R.id.oqc_bt) {
            Intent oqcintent = new Intent();
            oqcintent.setAction("android.intent.action.MAIN");
            oqcintent.setClass(this, OqcVerifyTest.class);
            startActivity(oqcintent);
        }
    }

    private void setQRImage() {
        String emmcId = FileUtil.getEmmcId();
        // A null id becomes the literal text "null", so a QR code is still drawn; after this only
        // an empty string leaves isComplete false and skips the image.
        if (emmcId == null) {
            emmcId = "null";
        }

        boolean isComplete;
        if (emmcId != null && emmcId.length() > 0) {
            isComplete = true;
        } else {
            isComplete = false;
        }
        if (isComplete) {
            try {
                // Any exception from encoding or drawing is printed and leaves the ImageView
                // without a background, and mEmmcidBitmap may stay null.
                mEmmcidBitmap = EncodingHandler.createQRImage(emmcId, 500);
                mImageView.setBackground(new BitmapDrawable(getResources(), mEmmcidBitmap));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /*
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /*
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /*
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        super.onStop();
    }

    /*
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Recycling frees the bitmap's pixel memory; the null and isRecycled checks cover a failed
        // encode and a repeated destroy.
        if (mEmmcidBitmap != null && !mEmmcidBitmap.isRecycled()) {
            mEmmcidBitmap.recycle();
        }
    }
}
