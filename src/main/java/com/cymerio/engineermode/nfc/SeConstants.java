/*
 * Shared constants for the NFC code; SeCardSdk passes CPLC as the first Content argument when
 * reading CPLC.
 */
package com.cymerio.engineermode.nfc;

public class SeConstants {
    public static final String APDU_EXECUTE_SUCESS = "9000";
    public static final String AID_FOR_APDULIST_PREFIX = "00A40400";
    public static final String _ESE_TERMINAL = "eSE";
    public static final String CPLC = "cplc";
    public static final int CHANNEL_OMA = 0;
}
