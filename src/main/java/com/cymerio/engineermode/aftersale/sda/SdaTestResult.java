package com.cymerio.engineermode.aftersale.sda;

/**
 * The result of one after-sale test, as the server gets it: state 0 pass, -1 fail, 1 not
 * supported; content and suggest are free text.
 */
public class SdaTestResult {

    private String id;
    private int state;
    private String content;
    private String suggest;

    public SdaTestResult(String id, int state, String content, String suggest) {
        this.id = id;
        this.state = state;
        this.content = content;
        this.suggest = suggest;
    }

    public String getId() {
        return id;
    }

    public int getState() {
        return state;
    }

    public String getContent() {
        return content;
    }

    public String getSuggest() {
        return suggest;
    }

    @Override
    public String toString() {
        return "SdaTestResult{id=" + id + ", state=" + state + ", content=" + content
                + ", suggest=" + suggest + "}";
    }
}
