/*
 * Checked exception carrying only a message, thrown when secure-channel or script steps fail.
 */
package com.vivo.ese.exception;

public class GPError extends Exception {

	public GPError(String msg) {
		super(msg);
	}

}
