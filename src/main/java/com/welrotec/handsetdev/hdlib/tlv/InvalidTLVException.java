package com.welrotec.handsetdev.hdlib.tlv;

/**
 * @brief Exception raised when a TLV cannot be parsed. 
 *
 */
public class InvalidTLVException extends Exception {
	/**
	 * Constructor. 
	 * @param msg Short description of the error
	 */
	public InvalidTLVException(String msg) {
		// This is checked, so callers of TLVParser.getTLV must handle malformed containers.
		super(msg);
	}
}
