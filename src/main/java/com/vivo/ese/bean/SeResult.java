/*
 * Generic outcome wrapper: result code 0 means success (isSuc) and any other code is an error,
 * with an optional message and payload. Because a fresh instance starts at 499999, it counts as
 * failed until its code is set to 0.
 */
package com.vivo.ese.bean;

public class SeResult<T> {

    private int result_code = 499999;
    private String result_msg = "";
    private T data;

    public SeResult() {
    }

    public static <T> SeResult<T> err(int code){
        return err(code, "");
    }

    /**
     * Sets code 0 so isSuc is true; the message stays "".
     */
    public static <T> SeResult<T> suc(T data){
        SeResult<T> result = new SeResult<T>();
        result.setData(data);
        result.setResult_code(0);
        return result;
    }

    /**
     * Always clears data, so callers of an error result get a null payload.
     */
    public static <T> SeResult<T> err(int code ,String msg){
        SeResult<T> result = new SeResult<T>();
        result.setData(null);
        result.setResult_code(code);
        result.setResult_msg(msg);
        return result;
    }

    public int getResult_code() {
        return result_code;
    }

    public void setResult_code(int result_code) {
        this.result_code = result_code;
    }

    public boolean isSuc() {
        return result_code == 0;
    }

    public String getResult_msg() {
        return result_msg;
    }

    public void setResult_msg(String result_msg) {
        this.result_msg = result_msg;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

}
