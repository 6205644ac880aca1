/*
 * Checks APDU responses for the 9000 status word and builds a SELECT-by-AID command.
 */
package com.vivo.ese.util;

public class ApduUtil {
    public static boolean execSuc(String rsp) {
        return !ValueUtil.isEmpty(rsp) && rsp.endsWith("9000");
    }

    public static boolean execSuc(byte[] rsp) {
        String sRsp = ByteUtil.toHexString(rsp);
        return execSuc(sRsp);
    }

    //通过aid生成apdu
    public static String selectAid(String targetAid) {
        // Halving the hex length gives the AID's byte count, so 16 hex characters give 8; an odd
        // length rounds down.
        int aidLen = targetAid.length() / 2;
        String aidSegment = ByteUtil.int2Hex(aidLen);
        return "00A40400#(aid)".replace("#", aidSegment).replace("(aid)", targetAid);
    }

}
