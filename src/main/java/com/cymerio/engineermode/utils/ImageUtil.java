package com.cymerio.engineermode.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class ImageUtil {
    
    /**
     * Throws ClassCastException if the view's drawable is not a BitmapDrawable, and
     * NullPointerException if the view has no drawable.
     */
    public static String transferImgToString(ImageView imageView) {
        //Convert image to bitmap
        Bitmap bitmap = ((BitmapDrawable)imageView.getDrawable()).getBitmap();
        return transferBitmapToString(bitmap);
    }
    
    public static String transferBitmapToString(Bitmap bitmap) {
        // PNG is lossless, so the quality argument of 50 has no effect on the output.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        //Compress the bitmap as PNG into the byte stream
        bitmap.compress(Bitmap.CompressFormat.PNG, 50, bytes);
        //Transfer byte stream into base64 string
        String imgBase64Code = new String(Base64.encode(bytes.toByteArray(), Base64.DEFAULT));
        return imgBase64Code;
    }
    
    /**
     * Base64.decode throws IllegalArgumentException on malformed input. decodeStream returns null
     * when the bytes are not a decodable image.
     */
    public static Bitmap transferStringToBitmap(String imgBase64Code) {
        //Get the byte stream of picture according to base64 string
        byte[] byte64 = Base64.decode(imgBase64Code, Base64.DEFAULT);
        ByteArrayInputStream bais = new ByteArrayInputStream(byte64);
        //Generate picture according to byte stream
        Bitmap bitmap = BitmapFactory.decodeStream(bais);
        return bitmap;
    }

}
