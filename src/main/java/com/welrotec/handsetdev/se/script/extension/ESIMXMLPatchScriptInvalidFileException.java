package com.welrotec.handsetdev.se.script.extension;

import com.welrotec.handsetdev.se.core.ESIMPatchScriptException;

/**
 * <b>Role: ESIMXMLPatchScriptInvalidFileException.</b>
 * <ul>
 * <li> Exception generated in case of invalid provided XML.</li>
 * </ul>
 * <br/><br/>
 */
public class ESIMXMLPatchScriptInvalidFileException extends ESIMPatchScriptException {
    /**
     * Constructor
     */
    public ESIMXMLPatchScriptInvalidFileException(String message) {
        // Message-only form, for a provided XML rejected without an underlying exception.
        super(message);
    }

    /**
     * Constructor
     */
    public ESIMXMLPatchScriptInvalidFileException(String message, Exception innerException) {
        // Keeps the inner exception, such as a parser error, as the cause so the original failure
        // stays attached.
        super(message, innerException);
    }
}
