package com.welrotec.handsetdev.se.script;

/**
 * APDU transmit command: the command, the expected response, a repeat count and whether the
 * verdict applies.
 */
public class ESIMPatchScriptCommandTransmitApdu implements IESIMPatchScriptCommand
{
    // ----------------------------------------------------------------------------------------------------------------
    // - Field(s)
    // ----------------------------------------------------------------------------------------------------------------
    private String _scriptCommandDescription = null;
    private String _apduCommand = null;
    private String _expectedApduResponse = null;
    /**
     * The default 0 fails isMinimalDataPresent, so a complete command needs the loop counter set
     * to at least 1.
     */
    private int _loopCounter = 0;
    /**
     * The verdict applies by default unless setApplyVerdict turns it off.
     */
    private boolean _applyVerdict = true;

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
        return((_apduCommand != null) &&
               (_expectedApduResponse != null) &&
               (_scriptCommandDescription != null) &&
               (_loopCounter > 0));
    }

    /**
     * @brief {@brief Set APDU command}
     * @param apduCommand : APDU command in hexadecimal string format
     * @return {@link void}
     */
    public void setApduCommand(String apduCommand)
    {
        _apduCommand = apduCommand;
    }

    /**
     * @brief {@brief Get APDU command}
     * @return String
     */
    public String getApduCommand()
    {
        return(_apduCommand);
    }

    /**
     * @brief {@brief Set Expected response}
     * @param expectedApduResponse : Expected response in hexadecimal string format
     * @return {@link void}
     */
    public void setExpectedApduResponse(String expectedApduResponse)
    {
        _expectedApduResponse = expectedApduResponse;
    }

    /**
     * @brief {@brief Get Expected response}
     * @return String
     */
    public String getExpectedApduResponse()
    {
        return(_expectedApduResponse);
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
        // Unlike the other commands, this result depends on setApplyVerdict.
        return(_applyVerdict);
    }

    /**
     * @brief {@brief Set the transmission loop for the command}
     * @param loopCounter : number of loop to transmit the APDU
     * @return {@link void}
     */
    public void setLoopCounter(int loopCounter)
    {
        // Stored without a range check; zero or negative values are caught only by
        // isMinimalDataPresent.
        _loopCounter = loopCounter;
    }
    
    /**
     * @brief {@brief Get the transmission loop for the command (expressed in number of loop)}
     * @return int
     */
    public int getLoopCounter()
    {
        return(_loopCounter);
    }
    
    /**
     * @brief {@brief Set the apply verdict}
     * @param applyVerdict : apply verdict value
     * @return void
     */
    public void setApplyVerdict(boolean applyVerdict)
    {
        _applyVerdict = applyVerdict;
    }
}
