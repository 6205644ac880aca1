/*
 * Holder for a signature's algorithm and value. Both are null until setSignature runs, and calling
 * it again overwrites both, unlike the set-once signature on MultiscriptPatch.
 */
package com.welrotec.handsetdev.se.multiscript;

public class MultiscriptPatchCustomerSignature implements IMultiscriptPatchCustomerSignature {
	
	private String _signatureAlgo = null;
	private String _signatureValue = null;
	
	
	public void setSignature(String signatureAlgo, String signatureValue)
	{
		_signatureAlgo = signatureAlgo;
		_signatureValue = signatureValue;
	}
	
	public String getSignatureAlgo() 
	{
		return _signatureAlgo;
	}
	
	
	public String getSignatureValue()
	{
		return _signatureValue;
	}
	
}
