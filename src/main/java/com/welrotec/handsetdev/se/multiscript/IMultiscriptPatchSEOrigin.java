/*
 * Getter and setter pairs for the platform id, patch version and customer id that a script's
 * metadata records as its origin.
 */
package com.welrotec.handsetdev.se.multiscript;

public interface IMultiscriptPatchSEOrigin {
	
	public void setPlatformId(String platformId);
	
	public String getPlatformId();
	
	public void setPatchVersion(String patchVersion);
	
	public String getPatchVersion();

	public void setCustomerId(String customerId);
	
	public String getCustomerId();
	
	
}
