/*
 * Hex APDU command strings; APDU_SELECT_AID is a SELECT header followed by a #(aid) placeholder
 * where an AID belongs.
 */
package com.vivo.ese.constant;

/**
 * apdu指令
 */
public class ApduConstants {
    public static final String COMMAND_UID = "FFFFFFFFFF";
    public static final String APDU_SELECT_AID = "00A40400#(aid)";
    public static final String APDU_SCP02COUNT = "80CA00C1";
    public static final String APDU_SDCOUNT = "80CAFF2100";
    public static final String APDU_CPLC = "80CA9F7F00";
}
