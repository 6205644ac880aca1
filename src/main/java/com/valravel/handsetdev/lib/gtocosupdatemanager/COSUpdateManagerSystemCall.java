/*
 * Supplies the Base64 decoding that the multiscript patch component requests through its
 * system-call interface, by delegating to Android's Base64 class.
 */
package com.valravel.handsetdev.lib.gtocosupdatemanager;

import android.util.Base64;

import com.welrotec.handsetdev.se.multiscript.IMultiscriptPatchSystemCall;

/**
 * The <code>IMultiscriptPatchSystemCall</code> implementation of the COSUpdateManager library.
 */
public class COSUpdateManagerSystemCall implements IMultiscriptPatchSystemCall {

	//#################################
	// IMultiscriptPatchSystemCall interface functions
	//#################################
	@Override
	public byte[] base64Decode(String data) {
		// With the DEFAULT flag, malformed input makes Android's decode throw
		// IllegalArgumentException.
		return Base64.decode(data, Base64.DEFAULT);
	}
}
