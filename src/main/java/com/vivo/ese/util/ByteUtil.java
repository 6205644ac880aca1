package com.vivo.ese.util;

import java.security.SecureRandom;

/**
 * Hex text and byte conversions for APDUs: two upper-case hex digits a byte.
 */
public class ByteUtil {
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Null gives null, so callers can tell a missing response from an empty one.
     */
    public static String toHexString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Throws IllegalArgumentException for an odd length or a character that is no hex digit.
     */
    public static byte[] toByteArray(String hex) {
        if (hex == null || hex.length() % 2 != 0) {
            throw new IllegalArgumentException("invalid hex: " + hex);
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("invalid hex: " + hex);
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }

    /**
     * length random bytes as hex, e.g. the 8-byte host challenge of a secure channel.
     */
    public static String genRandom(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return toHexString(bytes);
    }

    /**
     * The value preceded by its length in bytes: "A000000151000000" gives "08A000000151000000".
     */
    public static String LV(String value) {
        return int2Hex(value.length() / 2) + value;
    }

    /**
     * One byte as two hex digits: 8 gives "08".
     */
    public static String int2Hex(int value) {
        return String.format("%02X", value & 0xFF);
    }
}
