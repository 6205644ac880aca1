package com.welrotec.handsetdev.se.script;

import java.util.List;

/**
 * The {@code ESIMPatchScriptInit} class is used to store switch SIM command(s) and Command(s) to execute after switch sim
 */
public class ESIMPatchScriptInit
{
    // ----------------------------------------------------------------------------------------------------------------
    // - Field(s)
    // ----------------------------------------------------------------------------------------------------------------
    private IESIMPatchScriptSwitchCommand _switchCommand = null;
    /**
     * Commands to run after the switch; this may stay null.
     */
    private List<IESIMPatchScriptCommand> _commandList = null;

    // ----------------------------------------------------------------------------------------------------------------
    // - Methods
    // ----------------------------------------------------------------------------------------------------------------
    /**
     * @brief {@brief Set Switch SIM Script command}
     * @param command : Script command
     * @return {@link void}
     */
    public void setSwitchCommand(IESIMPatchScriptSwitchCommand command)
    {
        _switchCommand = command;
    }

    /**
     * @brief {@brief Get Switch SIM Script command}
     * @return IESIMPatchScriptSwitchCommand
     */
    public IESIMPatchScriptSwitchCommand getSwitchCommand()
    {
        return(_switchCommand);
    }

    /** 
     * @brief {@brief Check if minimal information are present}
     * @return boolean
     */
    public boolean isMinimalDataPresent()
    {
        // Only the switch command is checked. The command list may be null, empty or hold
        // incomplete commands and still pass.
        return((_switchCommand != null) &&
                _switchCommand.isMinimalDataPresent());
    }
    
    /**
     * @brief {@brief Set Script command list}
     * @param scriptCommandList : Script command list
     * @return {@link void}
     */
    public void setCommandList(List<IESIMPatchScriptCommand> scriptCommandList)
    {
        // Stores the caller's list itself, without a copy.
        _commandList = scriptCommandList;
    }

    /**
     * @brief {@brief Get Script command list}
     * @return List<IESIMPatchScriptCommand>
     */
    public List<IESIMPatchScriptCommand> getCommandList()
    {
        return(_commandList);
    }
}
