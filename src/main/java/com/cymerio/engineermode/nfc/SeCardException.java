/*
 * Checked exception that carries a numeric result code and an optional extra message alongside the
 * usual message and cause.
 */
package com.cymerio.engineermode.nfc;

import com.cymerio.engineermode.utils.LogUtil;

/**
 * SE异常
 * 
 */
public class SeCardException extends Exception {

    private static final String TAG = "SeCardException";

    /**
     * Stays 0 unless it is set by the code constructor, the message-only constructor or the
     * setter.
     */
    private int result_code = 0;
    private String extraMsg = "";

    public SeCardException() {
    }


    /**
     * Logs the code and message as the exception is built.
     */
    public SeCardException(int code, String message) {
        super(message);
        result_code = code;
        LogUtil.d( TAG, "set code is " + getResult_code() + "message is " + getMessage());
    }


    /**
     * A message given without a code gets the fixed fallback code 499999.
     */
    public SeCardException(String detailMessage) {
        super(detailMessage);
        result_code = 499999;
    }

    /**
     * The constructors that take a cause leave the code at 0.
     */
    public SeCardException(String detailMessage, Throwable cause) {
        super(detailMessage, cause);
    }

    public SeCardException(Throwable cause) {
        super(cause);
    }

    public int getResult_code() {
        return result_code;
    }

    public void setResult_code(int result_code) {
        this.result_code = result_code;
    }

    public String getExtraMsg() {
        return extraMsg;
    }

    public void setExtraMsg(String extraMsg) {
        this.extraMsg = extraMsg;
    }

}
