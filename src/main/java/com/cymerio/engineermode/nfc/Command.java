package com.cymerio.engineermode.nfc;

/**
 * One APDU of a Content: the command in hex, an optional checker (a regex the whole response must
 * match instead of ending in 9000), and the response once it has been sent.
 */
public class Command {
    private String command;
    private String checker;
    private String result;
    /**
     * The command's place in its Content; the progress a Content reaches when this command passes.
     */
    private int index;

    public Command(String command) {
        this.command = command;
    }

    public Command(String command, String checker) {
        this.command = command;
        this.checker = checker;
    }

    public String getCommand() {
        return command;
    }

    public String getChecker() {
        return checker;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public int getProgress() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
