package com.welrotec.handsetdev.se.script;

/**
 * Delay command holding one integer duration.
 */
public class ESIMPatchScriptCommandDelay implements IESIMPatchScriptCommand
{
    // ----------------------------------------------------------------------------------------------------------------
    // - Field(s)
    // ----------------------------------------------------------------------------------------------------------------
    private int _duration = 0;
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
        // Any non-negative duration is valid, including the default 0, so an unset duration
        // passes. Only a negative value fails.
        return(_duration >= 0);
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

    /**
     * @brief {@brief Set the delay of the command}
     * @param duration : timeout as delay for the command
     * @return {@link void}
     */
    public void setDuration(int duration)
    {
        // No range check is made here. A negative value is kept and is only rejected by
        // isMinimalDataPresent.
        _duration = duration;
    }
    
    /**
     * @brief {@brief Get the delay of the command}
     * @return int
     */
    public int getDuration()
    {
        return(_duration);
    }
}
