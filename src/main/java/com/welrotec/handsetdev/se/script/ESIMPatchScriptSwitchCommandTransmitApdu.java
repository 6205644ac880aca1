package com.welrotec.handsetdev.se.script;

import java.util.List;

/**
 * Switch command that sends one APDU. Its response list gives the sequence to pick, based on the
 * returned status word.
 */
public class ESIMPatchScriptSwitchCommandTransmitApdu implements IESIMPatchScriptSwitchCommand {

    private String              _scriptSwitchCommandDescription         = null;
    private String              _apduCommand                            = null;
    private List<ESIMPatchScriptSwitchCommandResponse> _responseList = null;

    @Override
    public boolean isMinimalDataPresent() {

        // Description and APDU must both be set. An empty response list also counts as missing
        // data, so a command with no possible outcome is rejected.
        if ((_apduCommand != null) && (_scriptSwitchCommandDescription != null)) {
            if ((_responseList != null) && (_responseList.size() > 0)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void setDescription(String scriptSwitchCommandDescription) { _scriptSwitchCommandDescription = scriptSwitchCommandDescription; }

    @Override
    public String getDescription() {
        return _scriptSwitchCommandDescription;
    }

    /**
     * Set the ApduCommand used for a Switch Command TransmitApdu.
     *
     * @param apduCommand string
     */
    public void setApduCommand(String apduCommand) { _apduCommand = apduCommand; }

    /**
     * Get the ApduCommand used for a Switch Command TransmitApdu.
     *
     * @return string
     */
    public String getApduCommand() {
        return _apduCommand;
    }

    /**
     * Set the response list for the operation TransmitApdu.
     *
     * @param responseList list of the ESIMPatchScriptSwitchCommandResponse objects to use
     */
    public void setResponseList(List<ESIMPatchScriptSwitchCommandResponse> responseList) {
        // Keeps the caller's list itself, not a copy, so later changes to that list show up here.
        _responseList = responseList;
    }

    /**
     * Get the response list for the operation TransmitApdu.
     *
     * @return list of the ESIMPatchScriptSwitchCommandResponse objects
     */
    public List<ESIMPatchScriptSwitchCommandResponse> getResponseList() { return _responseList; }
}
