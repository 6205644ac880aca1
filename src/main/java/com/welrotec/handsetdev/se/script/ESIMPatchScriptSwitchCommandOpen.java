package com.welrotec.handsetdev.se.script;

import java.util.List;

/**
 * The {@code ESIMPatchScriptSwitchCommandOpen} class is used to store Switch command open for selecting target SIM
 */
public class ESIMPatchScriptSwitchCommandOpen implements IESIMPatchScriptSwitchCommand
{
    // ----------------------------------------------------------------------------------------------------------------
    // - Field(s)
    // ----------------------------------------------------------------------------------------------------------------
    private String _aid = null;
    private String _scriptSwitchCommandDescription = null;

    /**
     * Responses expected after the open; the list must hold at least one entry for the command to
     * be complete.
     */
    private List<ESIMPatchScriptSwitchCommandResponse> _responseList = null;

    // ----------------------------------------------------------------------------------------------------------------
    // - Methods
    // ----------------------------------------------------------------------------------------------------------------
    /**
     * @brief {@brief Set Patch Script Switch Command decription}
     * @param scriptSwitchCommandDescription : script switch command description
     * @return {@link void}
     */
    @Override
    public void setDescription(String scriptSwitchCommandDescription)
    {
        _scriptSwitchCommandDescription = scriptSwitchCommandDescription;
    }


    /**
     * @brief {@brief Get Patch Script Switch Command description}
     * @return String
     */
    @Override
    public String getDescription()
    {
        return(_scriptSwitchCommandDescription);
    }

    /**
     * @brief {@brief Set AID (expressed in hexadecimal format)}
     * @param aid : AID
     * @return {@link void}
     */
    public void setAID(String aid)
    {
        // Stored without any hex format check.
        _aid = aid;
    }

    /**
     * @brief {@brief Get AID (expressed in hexadecimal format)}
     * @return String
     */
    public String getAID()
    {
        return(_aid);
    }

    /**
     * @brief {@brief Set Response Table}
     * @param responseList : list of response
     * @return {@link void}
     */
    public void setResponseList(List<ESIMPatchScriptSwitchCommandResponse> responseList)
    {
        // Stores the caller's list itself, so later changes to it affect this command.
        _responseList = responseList;
    }
    
    /**
     * @brief {@brief Get Response List}
     * @return List<ESIMPatchScriptSwitchCommandResponse>
     */
    public List<ESIMPatchScriptSwitchCommandResponse> getResponseList()
    {
        return(_responseList);
    }
    
    /**
     * @brief {@brief Check if all information are present}
     * @return boolean
     */
    @Override
    public boolean isMinimalDataPresent()
    {
        // Needs an AID, a description and a non-empty response list. The responses themselves are
        // not checked, so null entries pass, and only null is tested, so an empty AID string
        // passes.
        return((_aid != null) &&
               (_scriptSwitchCommandDescription != null) &&
               (_responseList != null) &&
               (_responseList.size() > 0));
    }
}
