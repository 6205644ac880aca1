/*
 * Hex-encoded AID strings that name security domains on the secure element; ISD and AID_ISD_65T
 * hold the same value.
 */
package com.vivo.ese.constant;

/**
 * aid集合
 */
public class AidConstants {
    public static final String ISD = "A000000151000000";
    public static final String AID_ISD_65T = "A000000151000000";
    public static final String AID_ISD_650 = "A000000003000000";
    public static final String AMSD_VIVO = "A000005649564F5F414D53443000";
    public static final String AMSD_SNB = "A0000003B0414D53442053425400";
}
