/*
 * Status-word regexes for RPDU, ending in 9000, 6A88 or 6985, plus key version 21.
 */
package com.vivo.ese.gp.constants;

public class SeConstant {
    public static final String REGEX_9000_6A88 = ".*(9000|6A88)$";
    public static final String REGEX_UNLOCK_REGEX = ".*(9000|6A88|6985)$";
    public static final String KEYVER_ISD = "21";
}
