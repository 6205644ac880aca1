/*
 * Numeric result codes that the NFC code stores in SeResult and SeCardException, plus message
 * texts and secure element status words kept as strings.
 */
package com.cymerio.engineermode.nfc;

public class ErrCode {
    public static final int SUCCESS = 0;

    public static final int EXCEPTION_ERROR = 499999;

    public static final String EXCEPTION_ERROR_MSG = "异常错误";
    public static final int NFC_CHANNEL_READER_NULL = 400950;
    public static final int NFC_CHANNEL_CHANNEL_NULL = 400954;
    public static final int NFC_CHANNEL_CHANNEL_OPEN_EXCEPTION = 400953;

    public static final int NFC_SESSION_OPEN_EXCEPTION = 400957;

    /**
     * processAPDU calls release() when a result carries this code or
     * NFC_SERVICE_NOT_CONNECTED_TO_SYSTEM.
     */
    public static final int NFC_BASIC_CHANNEL_IN_USE = 400903;
    public static final String NFC_BASIC_CHANNEL_IN_USE_MSG = "basic nfc channel in use";

    public static final int NFC_APDU_EXECUTE_ERROR = 400902;
    public static final String NFC_APDU_EXECUTE_ERROR_MSG = "apdu execute error";

    public static final int NFC_SERVICE_NOT_CONNECTED_TO_SYSTEM = 400925;

    public static final int ERR_APDU_EMPTY = 410000;

    public static final int ERR_APDU_TRANSMIT = 410001;
    public static final String ERR_SW_6A81 = "6A81";
    public static final String ERR_SW_6A82 = "6A82";
    public static final String ERR_SW_6985 = "6985";
    public static final String ERR_SW_6999 = "6999";
}
