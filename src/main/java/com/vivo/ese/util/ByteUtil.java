package com.vivo.ese.util;

import com.welrotec.handsetdev.hdlib.convertor.DatatypeConverter;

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
        return bytes == null ? null : DatatypeConverter.printHexBinary(bytes);
    }

    /**
     * Throws IllegalArgumentException for null, an odd length or a character that is no hex digit.
     */
    public static byte[] toByteArray(String hex) {
        return DatatypeConverter.parseHexBinary(hex);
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
