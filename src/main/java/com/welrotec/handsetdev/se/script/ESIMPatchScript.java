package com.welrotec.handsetdev.se.script;

import com.welrotec.handsetdev.se.core.ILogPatcher;

import java.util.ArrayList;
import java.util.List;

/**
 * The {@code ESIMPatchScript} class is the container of all information about the script.
 */
public class ESIMPatchScript
{
    // ----------------------------------------------------------------------------------------------------------------
    // - Field(s)
    // ----------------------------------------------------------------------------------------------------------------
    private List<ESIMPatchScriptSequence> _eSIMPatchScriptSequenceList = null;
    private String _patchDescription = null;
    private ESIMPatchScriptInit _eSIMPatchScriptInit = null;
    private ESIMPatchScriptContext _patchScriptContext = null;
    private ILogPatcher _logPatcher = null;

    // ----------------------------------------------------------------------------------------------------------------
    // - Methods
    // ----------------------------------------------------------------------------------------------------------------
    /**
     * @brief {@brief Set logging strategy}
     * @param logPatcher : input logging strategy
     * @return {@link void}
     */
    public void setLogPatcher(ILogPatcher logPatcher)
    {
        // The logger may stay null, and then dumpIntoLogPatcher writes nothing.
        _logPatcher = logPatcher;
    }

    /**
     * @brief {@brief Set Patch Script Sequence List}
     * @param scriptSequencesList : Sequence List
     * @return {@link void}
     */
    public void setPatchScriptSequenceList(List<ESIMPatchScriptSequence> scriptSequencesList)
    {
        // Stores the caller's list itself, so later changes to that list show up here. Null is
        // accepted and counts as zero sequences.
        _eSIMPatchScriptSequenceList = scriptSequencesList;
    }

    /**
     * @brief {@brief Set Patch Script Sequence}
     * @param scriptSequence : Script Sequence
     * @return {@link void}
     */
    public void setPatchScriptSequence(ESIMPatchScriptSequence scriptSequence)
    {
        // Replaces any existing list with a new one-element list; it does not append.
        List<ESIMPatchScriptSequence> scriptSequencesList = new ArrayList<>();
        scriptSequencesList.add(scriptSequence);
        setPatchScriptSequenceList(scriptSequencesList);
    }

    /**
     * @brief {@brief Get Script Sequence List}
     * @return List<ESIMPatchScriptSequence>
     */
    public List<ESIMPatchScriptSequence> getPatchScriptSequenceList()
    {
        return(_eSIMPatchScriptSequenceList);
    }

    /**
     * @brief {@brief Get the count of Script Sequence}
     * @return int
     */
    public int getCountScriptSequence()
    {
        // A null list counts as 0, the same as an empty list.
        return((_eSIMPatchScriptSequenceList == null) ? 0 : _eSIMPatchScriptSequenceList.size());
    }

    /**
     * @brief {@brief Set Patch description}
     * @param patchDescription : Patch Description
     * @return {@link void}
     */
    public void setPatchDescription(String patchDescription)
    {
        _patchDescription = patchDescription;
    }

    /**
     * @brief {@brief Set Patch Context}
     * @param patchScriptContext : Patch Context
     * @return {@link void}
     */
    public void setPatchScriptContext(ESIMPatchScriptContext patchScriptContext)
    {
        _patchScriptContext = patchScriptContext;
    }

    /**
     * @brief {@brief Get Patch Context}
     * @return ESIMPatchScriptContext
     */
    public ESIMPatchScriptContext getPatchScriptContext()
    {
        return(_patchScriptContext);
    }

    /**
     * @brief {@brief Set Patch Script Init}
     * @param patchScriptInit : Patch Script Init
     * @return {@link void}
     */
    public void setPatchScriptInit(ESIMPatchScriptInit patchScriptInit)
    {
        _eSIMPatchScriptInit = patchScriptInit;
    }

    /**
     * @brief {@brief Get Patch Script Init}
     * @return ESIMPatchScriptInit
     */
    public ESIMPatchScriptInit getPatchScriptInit()
    {
        return(_eSIMPatchScriptInit);
    }

    /**
     * @brief {@brief Dump information of the script into the log patcher}
     * @return {@link void}
     */
    public void dumpIntoLogPatcher()
    {
        // Without a logger the dump is skipped silently.
        if(_logPatcher != null){
            _logPatcher.writeDebug("Dumping Script component ...");
            
            _logPatcher.writeDebug("_patchDescription='" + ((_patchDescription != null) ? _patchDescription : "N/A") + "'");
            _logPatcher.writeDebug("_eSIMPatchScriptInit => " + ((_eSIMPatchScriptInit != null) ? "defined" : "null"));
            _logPatcher.writeDebug("_eSIMPatchScriptSequenceList => " + ((_eSIMPatchScriptSequenceList != null) ? _eSIMPatchScriptSequenceList.size() + " items" : "null"));

            _logPatcher.writeDebug("Dumping terminated");
        }
    }
    
    /**
     * @brief {@brief Check if all information are presents}
     * @return boolean
     */
    public boolean isMinimalDataPresent()
    {
        // Requires a description, at least one sequence and a complete init part; the script
        // context is not checked. The order matters: a count above zero means the list is non-null
        // for the loop below, and the init null check guards its isMinimalDataPresent call.
        boolean isMinimalDataPresent = ((_patchDescription != null) &&
                                        (getCountScriptSequence() > 0) &&
                                        (_eSIMPatchScriptInit != null) &&
                                        (_eSIMPatchScriptInit.isMinimalDataPresent()));
                                    
        if(isMinimalDataPresent){
            for(ESIMPatchScriptSequence scriptSequence : _eSIMPatchScriptSequenceList){
                // The &= does not short-circuit, so every sequence is checked even after one
                // fails. A null entry in the list throws NullPointerException here.
                isMinimalDataPresent &= scriptSequence.isMinimalDataPresent();
            }
        }
        
        return(isMinimalDataPresent);
    }
}
