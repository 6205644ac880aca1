package com.welrotec.handsetdev.se.script;

/**
 * Open command for an AID, with the response expected once it is opened.
 */
public class ESIMPatchScriptCommandOpen implements IESIMPatchScriptCommand
{
    // ----------------------------------------------------------------------------------------------------------------
    // - Field(s)
    // ----------------------------------------------------------------------------------------------------------------
    private String _scriptCommandDescription = null;
    private String _aid = null;
    private String _expectedResponse = null;

    // ----------------------------------------------------------------------------------------------------------------
    // - Methods
    // ----------------------------------------------------------------------------------------------------------------
    /**
     * @brief {@brief Check if all information are present}
     * @return boolean
     */
    @Override
    public boolean isMinimalDataPresent()
    {
        // All three values must be set, the description included. Only null is tested, so empty
        // strings pass.
        return((_aid != null) &&
               (_expectedResponse != null) &&
               (_scriptCommandDescription != null));
    }

    /**
     * @brief {@brief Set Patch Script Command decription}
     * @param scriptCommandDescription : script command decription
     * @return {@link void}
     */
    @Override
    public void setDescription(String scriptCommandDescription)
    {
        _scriptCommandDescription = scriptCommandDescription;
    }

    /**
     * @brief {@brief Get Patch Script Command description}
     * @return String
     */
    @Override
    public String getDescription()
    {
        return(_scriptCommandDescription);
    }

    /**
     * @brief {@brief Check if the command need to apply the verdict}
     * @return boolean
     */
    @Override
    public boolean isApplyVerdict()
    {
        // Always applies the verdict; unlike the transmit command, there is no setter to change
        // this.
        return(true);
    }

    /**
     * @brief {@brief Set the AID to open}
     * @param aid : AID in hexadecimal string format
     * @return {@link void}
     */
    public void setAID(String aid)
    {
        // Stored as given; no hex format or length check is made.
        _aid = aid;
    }

    /**
     * @brief {@brief Get the AID to open}
     * @return String
     */
    public String getAID()
    {
        return(_aid);
    }

    /**
     * @brief {@brief Set the Expected caracteristic response to check after open command accomplished}
     * @param expectedResponse : response that contain hexadecimal string format
     * @return {@link void}
     */
    public void setExpectedResponse(String expectedResponse)
    {
        _expectedResponse = expectedResponse;
    }

    /**
     * @brief {@brief Get the Expected caracteristic response}
     * @return String
     */
    public String getExpectedResponse()
    {
        return(_expectedResponse);
    }
}
