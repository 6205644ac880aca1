package com.welrotec.handsetdev.se.multiscript;

/**
 * Base64 decoding is reached through this interface.
 */
public interface IMultiscriptPatchSystemCall {

	/**
	 * Decodes an encoded string encoded in Base64
	 * @param encodedValue
	 * @return byte[] 
	 */
	public byte[] base64Decode(String encodedValue);
	
}
