package com.welrotec.handsetdev.se.script;

/**
 * Close command with no parameters. It always passes the minimal-data check and always applies the
 * verdict.
 */
public class ESIMPatchScriptCommandClose implements IESIMPatchScriptCommand
{
    // ----------------------------------------------------------------------------------------------------------------
    // - Field(s)
    // ----------------------------------------------------------------------------------------------------------------
    private String _scriptCommandDescription = null;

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
        // The description is not required here, unlike for the open and transmit commands.
        return(true);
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
        return(true);
    }
}
