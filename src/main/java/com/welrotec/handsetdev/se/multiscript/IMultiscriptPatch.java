/*
 * Contract for a patch model. init sets the format and version and must run before scripts are
 * added. Scripts are read back by zero-based index, and in MultiscriptPatch the description and
 * customer signature can each be set only once.
 */
package com.welrotec.handsetdev.se.multiscript;

public interface IMultiscriptPatch {
	
	public void init(MultiscriptPatchFileFormat multiscriptPatchFileFormat, String version) throws MultiscriptPatchException;
	
	public MultiscriptPatchFileFormat getFormat();
	
	public String getVersion();
	
	public void setDescription(String description) throws MultiscriptPatchException;
	
	public String getDescription();
	
	public void addScript(IMultiscriptPatchScript script) throws MultiscriptPatchException;
	
	public int getCountScript();
	
	public IMultiscriptPatchScript getScript(int scriptIndex) throws MultiscriptPatchException;
	
	public void setCustomerSignature(IMultiscriptPatchCustomerSignature customerSignature) throws MultiscriptPatchException;
	
	public IMultiscriptPatchCustomerSignature getCustomerSignature();
	
	
}
