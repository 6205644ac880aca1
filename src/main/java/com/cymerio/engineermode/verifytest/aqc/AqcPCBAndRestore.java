/*
 * Shows a QR code of the value returned by FileUtil.getEmmcId and offers a restore button, as one
 * screen of the AQC sequence. onCreate sets up a full-screen layout and draws the QR image once.
 * The restore button opens a confirmation dialog, and its OK path either runs SystemRestore at
 * once or, when the keyguard is secure, opens ClearLockActivity instead. The screen never returns
 * a success result of its own: volume up returns "previous" and back or home asks before
 * finishing, both only in AQC mode.
 */
package com.cymerio.engineermode.verifytest.aqc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cymerio.engineermode.AppFeature;
import com.cymerio.engineermode.ClearLockActivity;
import com.cymerio.engineermode.R;
import com.cymerio.engineermode.utils.FileUtil;
import com.cymerio.engineermode.utils.LogUtil;
import com.cymerio.engineermode.utils.SystemRestore;
import com.cymerio.engineermode.utils.SystemUtil;
import com.cymerio.engineermode.verifytest.interference.TwoButtonDialogUtils;
import com.zxing.encoding.EncodingHandler;

public class AqcPCBAndRestore extends Activity {

    private static final String TAG = "AqcPCBAndRestore";
    private TextView mTextView;
    private ImageView mImageView;
    private Button mButton;
    /**
     * Kept as a field so onDestroy can recycle it. It stays null if encoding threw or was skipped.
     */
    private Bitmap mEmmcidBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before any content is added, which is why it comes ahead
        // of super.onCreate and setContentView. Calling it after setContentView throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
        int newUiOptions = uiOptions | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
        boolean isAqcTesting = getIntent().getBooleanExtra("is_aqc_testing", false);
        if (isAqcTesting) {
            getWindow().addPrivateFlags(AppFeature.FLAG_HOMEKEY_DISPATCHED);
        }
        setContentView(R.layout.aqc_pcb_and_restore);
        mTextView = (TextView) findViewById(R.id.aqc_pcb_title);
        mImageView = (ImageView) findViewById(R.id.aqc_pcb_QRcode);
        mButton = (Button) findViewById(R.id.aqc_restore);

        // This runs after findViewById, so mImageView is already set. It runs only once, so the
        // code shown does not change while the screen is open.
        setQRImage();
        mButton.setOnClickListener(mRestoreOnClickListener);

    }

    private void setQRImage() {
        String emmcid = FileUtil.getEmmcId();
        // A null id is replaced by the literal text "null", so a QR code is still drawn and the
        // null check below always passes. Only an empty string skips the image.
        if (emmcid == null) {
            emmcid = "null";
        }
        if (emmcid != null && emmcid.length() > 0) {
            try {
                // 300 is passed to EncodingHandler as the size. The bitmap is set as the view's
                // background, not its image source, so it stretches to fill the view's bounds.
                mEmmcidBitmap = EncodingHandler.createQRImage(emmcid, 300);
                mImageView.setBackground(new BitmapDrawable(getResources(), mEmmcidBitmap));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private View.OnClickListener mRestoreOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // A new dialog is built on every tap. setCanceledOnTouchOutside(false) means only OK,
            // cancel or the back key closes it.
            AlertDialog.Builder mBuilder = new AlertDialog.Builder(AqcPCBAndRestore.this);
            mBuilder.setTitle(R.string.reset);
            mBuilder.setPositiveButton(android.R.string.ok, mPositiveButtonListener);
            mBuilder.setNegativeButton(android.R.string.cancel, mNegativeButtonListener);
            LogUtil.d(TAG, "RESTORE_DIALOG_ID");
            AlertDialog dialog = mBuilder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    };

    private DialogInterface.OnClickListener mPositiveButtonListener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Without a secure lock, restore starts at once. With one, ClearLockActivity
                    // is opened with intent_type 1, and this activity is not finished, so it stays
                    // in the back stack.
                    if (!SystemUtil.isKeyguardSecure(AqcPCBAndRestore.this.getApplicationContext())) {
                        SystemRestore sr = new SystemRestore(AqcPCBAndRestore.this, false);
                        sr.restore();
                    } else {
                        Intent i = new Intent(AqcPCBAndRestore.this, ClearLockActivity.class);
                        i.putExtra("intent_type", 1);
                        AqcPCBAndRestore.this.startActivity(i);
                    }

                }
            };

    private DialogInterface.OnClickListener mNegativeButtonListener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling only dismisses the dialog and leaves the screen as it was.
                    if (dialog != null)
                        dialog.dismiss();
                }
            };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // recycle frees the pixel memory now instead of waiting for garbage collection. The
        // isRecycled check prevents a second recycle, and the null check covers a skipped or
        // failed encoding.
        if (mEmmcidBitmap != null && !mEmmcidBitmap.isRecycled()) {
            mEmmcidBitmap.recycle();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_POWER:
                // power button
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // volume down
                break;
            // Volume up returns "previous" so the AQC caller can step back. Returning true
            // consumes the key.
            case KeyEvent.KEYCODE_VOLUME_UP:
                // volume up
                if (getIntent().getBooleanExtra("is_aqc_testing", false)) {
                    Intent i = new Intent(AqcPCBAndRestore.this, AqcVerifyTest.class);
                    i.putExtra("aqc_result", "previous");
                    setResult(RESULT_OK, i);
                    finish();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_HOME:
            // Exiting through the dialog finishes without setResult, so the caller gets
            // RESULT_CANCELED.
            case KeyEvent.KEYCODE_BACK:
                if (getIntent().getBooleanExtra("is_aqc_testing", false)) {
                    TwoButtonDialogUtils.showDialogCustom(AqcPCBAndRestore.this,
                            R.string.dialog_exit, R.string.test_running, new TwoButtonDialogUtils.OnDialogClicked() {

                                @Override
                                public void onPositiveClicked() {
                                    finish();
                                }

                                @Override
                                public void onNegativeClicked() {
                                }
                            });
                    return true;
                }
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

}
