package com.welrotec.handsetdev.se.script;

import com.welrotec.handsetdev.se.core.ESIMPatchScriptException;

/**
 * <b>Role: ESIMXMLPatchScriptDuplicateSequenceNameException.</b>
 * <ul>
 * <li> Exception generated in case of Duplicate SequenceName.</li>
 * </ul>
 * <br/><br/>
 */
public class ESIMXMLPatchScriptDuplicateSequenceNameException extends ESIMPatchScriptException {
    /**
     * Constructor
     */
    public ESIMXMLPatchScriptDuplicateSequenceNameException(String message) {
        // Message-only form; the message is expected to name the repeated sequence.
        super(message);
    }

    /**
     * Constructor
     */
    public ESIMXMLPatchScriptDuplicateSequenceNameException(String message, Exception innerException) {
        // Keeps the inner exception as the cause, so the original failure stays attached to the
        // duplicate-name error.
        super(message, innerException);
    }
}
