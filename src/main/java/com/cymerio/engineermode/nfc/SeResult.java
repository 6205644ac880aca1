/*
 * Generic carrier that pairs a payload with an integer result code and a message. A code of 0
 * means success, which is what isSuc tests. A new instance starts at 499999 with an empty message,
 * so it counts as failed until something sets 0. suc and err build finished results, and err
 * always leaves the data null.
 */
package com.cymerio.engineermode.nfc;

public class SeResult<T> {
    private T data;
    private int result_code = 499999;
    private String result_msg = "";

    public static <T> SeResult<T> err(int err_code, String err_msg) {
        SeResult<T> result = new SeResult<T>();
        result.setData(null);
        result.setResult_code(err_code);
        result.setResult_msg(err_msg);
        return result;
    }

    public static <T> SeResult<T> suc(T data) {
        SeResult<T> result = new SeResult<T>();
        result.setData(data);
        result.setResult_code(0);
        return result;
    }

    public static <T> SeResult<T> err(int err_code) {
        return err(err_code, "");
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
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
}
