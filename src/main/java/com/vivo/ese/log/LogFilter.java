/*
 * Mutable holder for a filter condition, a tag to show and a status int. It has plain getters and
 * setters and no logic of its own.
 */
package com.vivo.ese.log;

/**
 * 日志过滤器
 */

public class LogFilter {
    /**
     * 日志过滤条件
     */
    private String logFilterTag;
    /**
     * 显示的日志tag
     */
    private String logShowTag;
    /**
     * 过滤器工作状态
     */
    private int status;

    public String getLogShowTag() {
        return logShowTag;
    }

    public void setLogShowTag(String logShowTag) {
        this.logShowTag = logShowTag;
    }

    public String getLogFilterTag() {
        return logFilterTag;
    }

    public void setLogFilterTag(String logFilterTag) {
        this.logFilterTag = logFilterTag;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
