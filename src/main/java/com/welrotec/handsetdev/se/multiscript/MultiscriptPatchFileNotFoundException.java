/*
 * Exception subtype that forwards its message and optional cause to MultiscriptPatchException, so
 * catching the parent also catches it.
 */
package com.welrotec.handsetdev.se.multiscript;

public class MultiscriptPatchFileNotFoundException extends MultiscriptPatchException {
	public MultiscriptPatchFileNotFoundException(String desc) {
		super(desc);
	}
	public MultiscriptPatchFileNotFoundException(String desc, Exception e) {
		super(desc, e);
	}
}
