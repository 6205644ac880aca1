package com.welrotec.handsetdev.se.core.semedia;

import com.welrotec.handsetdev.se.core.ESIMPatchScriptException;

/**
 * Class for exception relatives to ISEMedia activity   
 * @see ISEMedia
 *
 */
public class SEMediaException extends ESIMPatchScriptException {
	/**
	 * Inherits from ESIMPatchScriptException, so handlers of script errors also catch media
	 * errors.
	 */
	public SEMediaException(String message) {
		super(message);
	}
	
	public SEMediaException(String message, Exception e) {
		super(message, e);
	}
}
