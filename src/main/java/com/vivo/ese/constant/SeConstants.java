/*
 * Shared secure element constants: the 9000 success status, the SELECT header, a terminal name,
 * AIDs and regular expressions over hex identifiers.
 */
package com.vivo.ese.constant;

/**
 * se通用常量
 */
public class SeConstants {


    public static final String APDU_EXECUTE_SUCESS = "9000";
    public static final String AID_FOR_APDULIST_PREFIX = "00A40400";
    public static final String ESE_FACTOR = "ab37d0825bd25f69";
    /**
     * CosUpdateUtils passes this as the readerName prefix that picks the OMAPI reader.
     */
    public static final String _ESE_TERMINAL = "eSE";
    public static final String ISD = "A000000151000000";
    public static final String AMSD = "A0000003330053440121561126241000";
    public static final int CHANNEL_OMA=0;
    /**
     * Each pattern needs a 4790 or 4250 prefix; for example, REGEX_SN110T matches any string that
     * starts with 4790 and ends with 355834.
     */
    public static final String REGEX_PN80T = "^4790.*545633$";
    public static final String REGEX_SN110T = "^4790.*355834$";
    public static final String REGEX_SN100T = "^4790.*354647$";
    public static final String REGEX_SAMSUNG = "^4250.*";
    public static final String REGEX_SAMSUNG_UPDATECOS = "^4250.*0001$";
}
