/*
 * Integer error codes for the NFC and common modules, plus string status codes that card and
 * server responses are compared against.
 */
package com.vivo.ese.constant;

/**
 * 错误码集合
 * 数字都是六位数，假设为AABBCC:
 * 其中AA表示的是模块：
 *      40=NFCLib
 *      41=公共组件
 * BB表示的是流程段
 * CC表示的是具体方法
 *
 */

public class ErrCode {
    //成功
    public static final int SUCCESS = 0;
    /**
     * Read by the AABBCC scheme, 400902 splits into module 40 (NFCLib), process stage 09 and
     * method 02.
     */
    public static final int NFC_APDU_EXECUTE_ERROR = 400902;
    public static final int NFC_BASIC_CHANNEL_IN_USE = 400903;
    /**
     * 传入的APDU列表为空
     */
    public static final int ERR_APDU_EMPTY = 410000;
    /**
     * 传输失败
     */
    public static final int ERR_APDU_TRANSMIT = 410001;
    /**
     * 服务端成功
     */
    public static final String SERVER_SUCESS = "0000";
    /**
     * Card status words kept as four-character hex text, the same form as SERVER_SUCESS and the
     * 9000 success word in SeConstants.
     */
    public static final String ERR_SW_6A81 = "6A81";
    public static final String ERR_SW_6A82 = "6A82";
    public static final String ERR_SW_6985 = "6985";
    public static final String ERR_SW_6999 = "6999";
    public static final int NFC_SERVICE_NOT_CONNECTED_TO_SYSTEM = 400925;

    /**
     * openSE()：nfc服务异常
     */
    public static final int NFC_CHANNEL_READER_NULL = 400950;

    /**
     * 连接器重叠或不可用
     */
    public static final int NFC_CHANNEL_CHANNEL_NULL = 400954;

    /**
     * nfc服务异常
     */
    public static final int NFC_CHANNEL_CHANNEL_OPEN_EXCEPTION = 400953;

    /**
     * openSession()
     * 异常
     */
    public static final int NFC_SESSION_OPEN_EXCEPTION = 400957;

    /**
     * 异常错误
     */
    public static final int EXCEPTION_ERROR = 499999;

    /**
     * 异常错误信息
     */
    public static final String EXCEPTION_ERROR_MSG = "异常错误";
}
