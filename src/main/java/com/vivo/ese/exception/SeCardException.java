/*
 * Checked exception that pairs a numeric result code with a message, and logs both through LogUtil
 * as soon as it is built.
 */
package com.vivo.ese.exception;

import com.vivo.ese.util.LogUtil;

public class SeCardException extends Exception {
    private int result_code = 0;
    public SeCardException(int result_code, String detailMessage) {
        super(detailMessage);
        this.result_code = result_code;
        LogUtil.log("set code is "+getResult_code() + "message is "+getMessage());
    }
    public int getResult_code() {
        return result_code;
    }
}
