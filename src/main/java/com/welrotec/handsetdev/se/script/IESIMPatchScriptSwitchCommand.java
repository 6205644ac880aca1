package com.welrotec.handsetdev.se.script;

/**
 * Package-private, so only types in this package implement it. ESIMPatchScriptUtil tells
 * implementations apart with instanceof and follows the Open and TransmitApdu kinds.
 */
interface IESIMPatchScriptSwitchCommand {

    /**
     * This is not intended as a public API
     *
     * @hide
     *
     * Check if the minimal data is present.
     *
     * @return true is the information is present, false if not
     */
    boolean isMinimalDataPresent();

    /**
     * This is not intended as a public API
     *
     * @hide
     *
     * Set the description of the script command
     *
     * @param scriptSwitchCommandDescription    string
     */
    void setDescription(String scriptSwitchCommandDescription);

    /**
     * This is not intended as a public API
     *
     * @hide
     *
     * Get the description to use in logs for the script switch command
     *
     * @return string
     */
    String getDescription();

}
