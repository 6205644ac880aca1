package com.welrotec.handsetdev.se.script;

/**
 * Contract for script commands: a minimal-data check, a description used in logs, and whether the
 * operator verdict applies.
 */
public interface IESIMPatchScriptCommand {

    /**
     * Check if the minimal data is present.
     *
     * @return true is the information is present, false if not
     */
    boolean isMinimalDataPresent();

    /**
     * Set the description of the script command
     *
     * @param scriptCommandDescription    string
     */
    void setDescription(String scriptCommandDescription);

    /**
     * Get the description to use in logs for the script command
     *
     * @return string
     */
    String getDescription();

    /**
     * Get if the operator verdict must be used
     *
     * @return boolean
     */
    boolean isApplyVerdict();
}
