package com.welrotec.handsetdev.se.multiscript;

/**
 * Per-script metadata: version and description strings plus three nested objects. These are the
 * reset flags for before and after execution, the needed NVM and RAM amounts, and the origin's
 * platform, patch version and customer.
 */
public interface IMultiscriptPatchScriptMetadata {

	public void setScriptVersion(String scriptVersion);
	
	public String getScriptVersion();
	
	public void setScriptDescription(String scriptDescription);
	
	public String getScriptDescription();
	
	public void setSEResetConstraint(IPatchScriptSEResetConstraint seResetConstraint);
	
	public IPatchScriptSEResetConstraint getSEResetConstraint();
	
	public void setMemoryConstraint(IPatchScriptMemoryConstraint memoryConstraint);
	
	public IPatchScriptMemoryConstraint getMemoryConstraint();
	
	public void setSEOrigin(IMultiscriptPatchSEOrigin seOrigin);
	
	public IMultiscriptPatchSEOrigin getSEOrigin();
	
}
