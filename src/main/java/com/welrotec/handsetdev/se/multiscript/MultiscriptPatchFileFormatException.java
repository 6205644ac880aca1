/*
 * Format-violation exception that passes its message and optional cause straight to
 * MultiscriptPatchException, so handlers of that parent also catch it.
 */
package com.welrotec.handsetdev.se.multiscript;

public class MultiscriptPatchFileFormatException extends MultiscriptPatchException {
	public MultiscriptPatchFileFormatException(String desc) {
		super(desc);
	}
	public MultiscriptPatchFileFormatException(String desc, Exception e) {
		super(desc, e);
	}
}
