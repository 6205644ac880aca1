/*
 * In-memory patch model. init sets the format and version, clears the description and creates an
 * empty script list; after that, addScript appends scripts and getScript reads them back by index.
 * The description and customer signature are each accepted once. init resets the description and
 * scripts but keeps any signature already set. The logger is optional and is used only through
 * logMessage, which does nothing when it is null.
 */
package com.welrotec.handsetdev.se.multiscript;

import java.util.ArrayList;
import java.util.List;

public class MultiscriptPatch implements IMultiscriptPatch {

	private IMultiscriptLogger _multiscriptLogger = null;
	
	private List<IMultiscriptPatchScript> _scriptList = null;
	private IMultiscriptPatchCustomerSignature _customerSignature = null;
	
	private String _version = null;
	private String _description = null;
	
	/**
	 * Until init runs, the format reads as UNKNOWN_FORMAT and the version and description read as
	 * null.
	 */
	private MultiscriptPatchFileFormat _multiscriptPatchFileFormat = MultiscriptPatchFileFormat.UNKNOWN_FORMAT;
	
	
	
	/**
	 * Create a new instance of MultiscriptPatch
	 * @param multiscriptLogger
	 */
	public MultiscriptPatch(IMultiscriptLogger multiscriptLogger) {
		_multiscriptLogger = multiscriptLogger;
	}
	
	/**
	 * initialize the MultiscriptPatch
	 */
	public void init(MultiscriptPatchFileFormat multiscriptPatchFileFormat, String version) 
	{
		_multiscriptPatchFileFormat = multiscriptPatchFileFormat;
		_version = version;
		_description = null;
		
		_scriptList = new ArrayList<IMultiscriptPatchScript>() ;
	}
	
	public MultiscriptPatchFileFormat getFormat() 
	{
		return _multiscriptPatchFileFormat;
	}
	
	
	
	public String getVersion() 
	{
		return _version;
	}
	
	
	
	public void setDescription(String description) throws MultiscriptPatchException 
	{
		// Only a non-null value counts as already defined, so setting null first does not block a
		// later real description.
		if (_description != null) {
			throw new MultiscriptPatchException("Description already defined");
		}
		
		_description = description;
	}
	
	public String getDescription() 
	{
		return _description;
	}
	
	

	public void addScript(IMultiscriptPatchScript script) throws MultiscriptPatchException
	{
		// The list exists only after init, so adding a script before init fails. Rejecting null
		// here means the list holds only non-null scripts.
		if (_scriptList == null) {
			throw new MultiscriptPatchException("List of script component not initialized");
		}
		if (script == null ) {
			throw new MultiscriptPatchException("Script component not initialized");
		}
		_scriptList.add(script);
	}
	
	public int getCountScript()
	{
		// Returns 0 before init instead of throwing, so callers can loop over the scripts without
		// checking init first.
		return (_scriptList != null ? _scriptList.size() : 0); 
	}
	
	
	public IMultiscriptPatchScript getScript(int scriptIndex) throws MultiscriptPatchException{
		if (_scriptList == null) {
			throw new MultiscriptPatchException("Script component not initialized");
		}
		// For example, with 2 scripts, index 1 returns the second script and index 2 raises
		// MultiscriptPatchException.
		if (scriptIndex >= _scriptList.size()) {
			throw new MultiscriptPatchException("Invalid Script index");
		}
		
		return _scriptList.get(scriptIndex);
	}
	
	
	
	public void setCustomerSignature(IMultiscriptPatchCustomerSignature customerSignature) throws MultiscriptPatchException
	{
		if (_customerSignature != null) {
			throw new MultiscriptPatchException("CustomerSignature already defined");
		}		
		
		_customerSignature = customerSignature;
	}
	
	
	
	public IMultiscriptPatchCustomerSignature getCustomerSignature() 
	{
		return _customerSignature;
	}
	
	
	
	
	private void logMessage(int priority, String msg)
	{
		if (_multiscriptLogger != null) {
			_multiscriptLogger.write(priority, msg);
		}
	}
		
}
