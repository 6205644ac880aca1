/*
 * Holds a signature algorithm name and its value, which are set together.
 */
package com.welrotec.handsetdev.se.multiscript;

public interface IMultiscriptPatchCustomerSignature {
	
	public void setSignature(String signatureAlgo, String signatureValue);
	
	public String getSignatureAlgo();
	
	public String getSignatureValue();
	
}
