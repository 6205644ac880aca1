/*
 * Displays the photo saved by AutoFocusTest at reduced size. On the menu key it sends that photo's
 * URI to an external gallery activity and finishes itself once that activity returns.
 */
package com.cymerio.engineermode.verifytest;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.cymerio.engineermode.R;

public class ShowLastPhoto extends Activity {
    private final String REVIEW_ACTION = "com.vivo.engineercamera.action.REVIEW";
    public static boolean backEngineerMode = false;
    public static final int INTENT_REQUEST = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_photo);
        ImageView photo = (ImageView) findViewById(R.id.photo);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Decodes at half width and height, so a 4000x3000 image becomes 2000x1500 and uses a
        // quarter of the pixel memory.
        opts.inSampleSize = 2;
        // decodeFile returns null when the file cannot be decoded, which leaves the ImageView
        // empty.
        Bitmap bit = BitmapFactory.decodeFile(AutoFocusTest.filepath, opts);
        photo.setImageBitmap(bit);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // A static flag that other classes can read; it is set before the gallery launches and
            // is never reset here.
            backEngineerMode = true;
            Intent mIntent = new Intent();
            mIntent.setAction(REVIEW_ACTION);
            mIntent.setClassName("com.vivo.gallery",
                    "com.android.gallery3d.app.Gallery");
            mIntent.setDataAndType(AutoFocusTest.uri, "imag/*");
            startActivityForResult(mIntent, INTENT_REQUEST);
        }
        // The menu key is still passed to super after the gallery launch.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result, whatever its request or result code, closes this screen.
        finish();
    }
}
