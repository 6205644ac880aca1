package com.welrotec.handsetdev.se.script;

/**
 * One entry of a switch command's response list. Pairs an expected status word with the sequence
 * name to run on a match. Both fields stay null until set.
 */
public class ESIMPatchScriptSwitchCommandResponse {

    private String _responseExpected = null;
    private String _onMatchSequence = null;

    /**
     * Set the expected response/status word for a Switch Command - Open.
     *
     * @param responseExpected string (HEX String), example "9000", "6282"
     */
    public void setResponseExpected(String responseExpected) { _responseExpected = responseExpected; }

    /**
     * Get the expected response/status word for a Switch Command - Open
     *
     * @return string (HEX String)
     */
    public String getResponseExpected() {
        return _responseExpected;
    }

    /**
     * Set the sequence to use in case of the response/status word is matching with responseExpected for a Switch Command - Open.
     *
     * @param onMatchSequence string
     */
    public void setOnMatchSequence(String onMatchSequence) {
        _onMatchSequence = onMatchSequence;
    }

    /**
     * Get the sequence to use in case of the response/status word is matching with responseExpected for a Switch Command - Open.
     *
     * @return string
     */
    public String getOnMatchSequence() {
        return _onMatchSequence;
    }
}
