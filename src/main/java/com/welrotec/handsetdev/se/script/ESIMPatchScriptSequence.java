package com.welrotec.handsetdev.se.script;

import java.util.List;

/**
 * The {@code ESIMPatchScriptSequence} class is used to store SIM Commands to execute sequentially
 * {@code ESIMPatchScript} class is an aggregation (1:n) of {@code ESIMPatchScriptSequence}
 */
public class ESIMPatchScriptSequence
{
    // ----------------------------------------------------------------------------------------------------------------
    // - Field(s)
    // ----------------------------------------------------------------------------------------------------------------
    private List<IESIMPatchScriptCommand> _sequenceCommandList = null;
    private String _sequenceName = null;
    /**
     * Names of the sequences that follow on success or on error. Nothing here checks that they
     * name an existing sequence.
     */
    private String _onSuccesSequenceName = null;
    private String _onErrorSequenceName = null;

    // ----------------------------------------------------------------------------------------------------------------
    // - Methods
    // ----------------------------------------------------------------------------------------------------------------
    /**
     * @brief {@brief Set Sequence Command List}
     * @param sequenceCommandList : Script Commands List
     * @return {@link void}
     */
    public void setSequenceCommandList(List<IESIMPatchScriptCommand> sequenceCommandList)
    {
        // Stores the caller's list itself, without a copy.
        _sequenceCommandList = sequenceCommandList;
    }

    /**
     * @brief {@brief Set Sequence name of On Success name sequence}
     * @param sequenceName : Sequence name to jump to when this sequence is succeseded
     * @return {@link void}
     */
    public void setOnSuccessSequenceName(String sequenceName)
    {
        _onSuccesSequenceName = sequenceName;
    }

    /**
     * @brief {@brief Get Sequence name of On Success name sequence}
     * @return String
     */
    public String getOnSuccessSequenceName()
    {
        return(_onSuccesSequenceName);
    }
    
    /**
     * @brief {@brief Set Sequence name of On error name sequence}
     * @param sequenceName : Sequence name to jump to when this sequence is failure
     * @return {@link void}
     */
    public void setOnErrorSequenceName(String sequenceName)
    {
        _onErrorSequenceName = sequenceName;
    }
    
    /**
     * @brief {@brief Get Sequence name of On error name sequence}
     * @return String
     */
    public String getOnErrorSequenceName()
    {
        return(_onErrorSequenceName);
    }

    /**
     * @brief {@brief Get Sequence Command List}
     * @return List<IESIMPatchScriptCommand>
     */
    public List<IESIMPatchScriptCommand> getSequenceCommandList()
    {
        return(_sequenceCommandList);
    }

    /**
     * @brief {@brief Check if all information are present}
     * @return boolean
     */
    public boolean isMinimalDataPresent()
    {
        // A null command list fails, but an empty list passes because the loop never runs.
        boolean result = false;
        if(_sequenceCommandList != null){
            result = true;
            for(IESIMPatchScriptCommand sequenceCommand : _sequenceCommandList){
                // A null entry fails the check instead of throwing. Every command is visited,
                // since &= does not short-circuit.
                result &= ((sequenceCommand != null) && sequenceCommand.isMinimalDataPresent());
            }
        }
        return(result);
    }
    /**
     * @brief {@brief Set sequence name value}
     * @param sequenceName : sequence name
     * @return {@link void}
     */
    public void setSequenceName(String sequenceName)
    {
        // The name is not part of the minimal-data check and may stay null.
        _sequenceName = sequenceName;
    }

    /**
     * @brief {@brief Get sequence name}
     * @return String
     */
    public String getSequenceName()
    {
        return(_sequenceName);
    }
}
