package com.welrotec.handsetdev.se.script;

/**
 * The {@code ESIMPatchScriptContext} class is used to
 * store context information for the script
 */
public class ESIMPatchScriptContext
{
    // ----------------------------------------------------------------------------------------------------------------
    // - Field(s)
    // ----------------------------------------------------------------------------------------------------------------
    public static final int DEFAULT_MAX_EXECUTION_SEQUENCE = 3;

    /**
     * Defaults to 3 executions per sequence when no other value is set.
     */
    private int _maxExecutionSequence = DEFAULT_MAX_EXECUTION_SEQUENCE;
    /**
     * Starts as UNKNOWN rather than null, but the setter accepts null.
     */
    private ESIMPatchScriptProtocol _scriptProtocol = ESIMPatchScriptProtocol.UNKNOWN;

    // ----------------------------------------------------------------------------------------------------------------
    // - Methods
    // ----------------------------------------------------------------------------------------------------------------
    /**
     * @brief {@brief Set Script protocol}
     * @param scriptProtocol : Script protocol
     * @return {@link void}
     */
    public void setScriptProtocol(ESIMPatchScriptProtocol scriptProtocol)
    {
        _scriptProtocol=scriptProtocol;
    }
    
    /**
     * @brief {@brief Get Script protocol}
     * @return ESIMPatchScriptProtocol
     */
    public ESIMPatchScriptProtocol getScriptProtocol()
    {
        return(_scriptProtocol);
    }

    /**
     * @brief {@brief Set Max number of execution of a sequence}
     * @param maxExecutionSequence : Max number of execution of a sequence
     * @return {@link void}
     */
    public void setMaxExecutionSequence(int maxExecutionSequence)
    {
        // No range check is made; zero or negative values are stored as given.
        _maxExecutionSequence=maxExecutionSequence;
    }

    /**
     * @brief {@brief Get Max number of execution of a sequence}
     * @return int
     */
    public int getMaxExecutionSequence()
    {
        return(_maxExecutionSequence);
    }
}
