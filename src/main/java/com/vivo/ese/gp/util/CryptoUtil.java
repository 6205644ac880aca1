/*
 * Hex-string wrappers around JCE triple-DES in ECB or CBC mode without padding, plus a byte-wise
 * hex XOR. Each public encrypt method normalizes the key, then calls doCrpytECB or doCrpytCBC.
 * Those methods decode hex through ByteUtil, build a DESede key, run the cipher and hex-encode the
 * result. A key length other than 32 or 48 hex chars returns null, and so does any exception in
 * the cipher path. Content must decode to a multiple of 8 bytes because NoPadding is used.
 */
package com.vivo.ese.gp.util;

import com.vivo.ese.util.ByteUtil;

import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CryptoUtil {

    public enum DesMode {
        DES,
        DESEDE
    }

    /**
     * 3des加密
     *
     * @param key     3des密钥(32或48位十六进制字符串)
     * @param content 需要加密的内容(8字节的倍数)
     * @return 返回值为加密后的结果
     */
    public static String encryptByECB3Des(String key, String content) {

        // A 32-char (16-byte) key K1K2 becomes K1K2K1 by appending its first 16 chars, giving the
        // 24 bytes DESedeKeySpec needs.
        if (key.length() == 32) {
            String tmp = key.substring(0, 16);
            key = key.concat(tmp);
        } else if (key.length() != 48) {
            return null;
        }

        return doCrpytECB(key, content, Cipher.ENCRYPT_MODE, DesMode.DESEDE);
    }

    /**
     * 3des加密 cbc模式
     *
     * @param key           3des密钥(32或48位十六进制字符串)
     * @param content       需要加密的内容(8字节的倍数)
     * @return 返回值为加密后的结果
     */
    public static String encryptByCBC3Des(String key, String content) {

        // Uses an IV of eight zero bytes.
        return encryptByCBC3Des(key, content, "0000000000000000");
    }

    /**
     * 3des加密cbc模式
     *
     * @param key            3des密钥(32或48位十六进制字符串)
     * @param content        需要加密的内容(8字节的倍数)
     * @param initialVector 初始向量
     * @return 返回值为加密后的结果
     */
    public static String encryptByCBC3Des(String key, String content, String initialVector) {
        // Uses the same key expansion as the ECB variant. An IV that does not decode to 8 bytes
        // makes cipher init fail, which yields null.
        if (key.length() == 32) {
            String tmp = key.substring(0, 16);
            key = key.concat(tmp);
        } else if (key.length() != 48) {
            return null;
        }
        return doCrpytCBC(key, content, initialVector, Cipher.ENCRYPT_MODE, DesMode.DESEDE);
    }

    /**
     * 按位异或
     *
     * @param s1 参与异或运算的一个十六进制字符串
     * @param s2 参与异或运算的另一个十六进制字符串
     * @return 异或结果的十六进制字符串,长度不同时返回null
     */
    public static String strXor(String s1, String s2) {

        // Returns null on unequal hex lengths. Otherwise it XORs byte by byte into bs2, so 0x0F
        // with 0xFF gives 0xF0.
        if (s1.length() != s2.length()) {
            return null;
        }

        byte[] bs1 = ByteUtil.toByteArray(s1);
        byte[] bs2 = ByteUtil.toByteArray(s2);
        for (int i = 0; i < bs2.length; i++) {
            bs2[i] = (byte) ((int) bs1[i] ^ (int) bs2[i]);
        }

        return ByteUtil.toHexString(bs2);
    }

    /**
     * ECB模式运算,失败时返回null
     */
    static private String doCrpytECB(String key, String content, int cipherMode, DesMode desMode ) {

        try {
            byte[] keybyte = ByteUtil.toByteArray(key);

            String cipherInstance = null;
            KeySpec keyspec = null;
            SecretKeyFactory keyfactory = null;

            // Only DESEDE is handled. With DES, keyfactory stays null, and the resulting exception
            // is caught, so the method returns null.
            switch (desMode) {


                case DESEDE: {
                    keyspec = new DESedeKeySpec(keybyte);
                    keyfactory = SecretKeyFactory.getInstance("DESede");

                    cipherInstance = "DESede/ECB/NoPadding";
                    break;
                }
            }

            // DESedeKeySpec needs at least 24 key bytes, and the caller's expansion guarantees
            // this.
            SecretKey deskey = keyfactory.generateSecret(keyspec);
            Cipher cipher = Cipher.getInstance(cipherInstance);
            cipher.init(cipherMode, deskey);
            byte[] data = ByteUtil.toByteArray(content);
            byte[] encryptedBytes = cipher.doFinal(data);

            return ByteUtil.toHexString(encryptedBytes);
        } catch (Exception e) {
            e.printStackTrace();

        }
        return null;

    }


    /**
     * CBC模式运算,失败时返回null
     */
    static private String doCrpytCBC(String key, String content, String initialVector, int mode, DesMode desMode) {

        // The IV is decoded outside the try block, so exceptions thrown here reach the caller
        // instead of becoming null.
        byte[] vectorArray = ByteUtil.toByteArray(initialVector);

        IvParameterSpec zeroIv = new IvParameterSpec(vectorArray);
        AlgorithmParameterSpec ivSpec = zeroIv;
        try {

            byte[] keybyte = ByteUtil.toByteArray(key);

            String cipherInstance = null;
            KeySpec keyspec = null;
            SecretKeyFactory keyfactory = null;

            switch (desMode) {


                case DESEDE: {
                    keyspec = new DESedeKeySpec(keybyte);
                    keyfactory = SecretKeyFactory.getInstance("DESede");

                    cipherInstance = "DESede/CBC/NoPadding";
                    break;
                }
            }

            Key deskey = keyfactory.generateSecret(keyspec);

            Cipher cipher = Cipher.getInstance(cipherInstance);

            cipher.init(mode, deskey, ivSpec);

            byte[] data = ByteUtil.toByteArray(content);

            byte[] encryptedBytes = cipher.doFinal(data);

            return ByteUtil.toHexString(encryptedBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;

    }


}
