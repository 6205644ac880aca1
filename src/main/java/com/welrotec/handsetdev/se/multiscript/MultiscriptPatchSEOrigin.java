/*
 * Plain mutable holder for three strings describing where a patch script comes from: platform id,
 * patch version and customer id. Each stays null until its setter is called, and each getter
 * returns whatever was last set, null included.
 */
package com.welrotec.handsetdev.se.multiscript;

public class MultiscriptPatchSEOrigin implements IMultiscriptPatchSEOrigin {

	private String _platformId = null;
	private String _patchVersion = null;
	private String _customerId = null;
	
	public MultiscriptPatchSEOrigin () {
		
	}
	
	public void setPlatformId (String platformId) {
		_platformId = platformId;
	}
	
	public void setPatchVersion (String patchVersion) {
		_patchVersion = patchVersion;
	}
	
	public void setCustomerId (String customerId) {
		_customerId = customerId;
	}
	
	public String getPlatformId () {
		return _platformId;
	}
	
	public String getPatchVersion () {
		return _patchVersion;
	}
	
	public String getCustomerId () {
		return _customerId;
	}
	
}
