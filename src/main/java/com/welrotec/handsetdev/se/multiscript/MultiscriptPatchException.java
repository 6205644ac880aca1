/*
 * Checked exception for patch errors. The second constructor keeps the underlying exception as its
 * cause.
 */
package com.welrotec.handsetdev.se.multiscript;

public class MultiscriptPatchException extends Exception {

	public MultiscriptPatchException(String message) {
		super(message);
	}
	
	public MultiscriptPatchException(String message, Exception e) {
		super(message, e);
	}
	
}
