package com.vivo.ese.util;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesUtil {
    private static final String TAG = "AesUtil";

    /**
     * AES (ECB, PKCS5 padding) with the characters of key as the key bytes, so a 16-character key
     * is AES-128: with Cipher.DECRYPT_MODE, as its callers pass it, the hex data turns back into
     * its text. Returns null when the key, the data or the mode is not valid.
     */
    public static String des(String data, String key, int mode) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            return new String(cipher.doFinal(ByteUtil.toByteArray(data)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            LogUtil.loge(TAG, "des fail:" + e);
            return null;
        }
    }
}
