/*
 * Mutable holder for the data attached to a script: version string, description, SE origin, memory
 * constraint and SE reset constraint.
 */
package com.welrotec.handsetdev.se.multiscript;

public class MultiscriptPatchScriptMetadata implements IMultiscriptPatchScriptMetadata {
	
	/**
	 * Every field starts null, and a getter returns null for anything never set. Callers must
	 * check before dereferencing the origin or constraint objects.
	 */
	private String _scriptVersion = null;
	private IMultiscriptPatchSEOrigin _SEOrigin  = null;
	private String _scriptDescription = null;
	private IPatchScriptMemoryConstraint _patchScriptMemoryConstraint = null;
	private IPatchScriptSEResetConstraint _patchScriptSEResetConstraint = null;
	
	public MultiscriptPatchScriptMetadata () {
		
	}
	
	public void setScriptVersion (String scriptVersion) {
		_scriptVersion = scriptVersion;
	}
	
	public String getScriptVersion () {
		return _scriptVersion;
	}
	
	public void setScriptDescription (String scriptDescription) {
		_scriptDescription = scriptDescription;
	}
	
	public String getScriptDescription () {
		return _scriptDescription;
	}
	
	/**
	 * Stores the reference, so later changes through the origin object's setters show through
	 * getSEOrigin.
	 */
	public void setSEOrigin (IMultiscriptPatchSEOrigin SEOrigin) {
		_SEOrigin = SEOrigin;
	}
	
	public IMultiscriptPatchSEOrigin getSEOrigin () {
		return _SEOrigin;
	}
	
	public void setMemoryConstraint (IPatchScriptMemoryConstraint patchScriptMemoryConstraint) {
		_patchScriptMemoryConstraint = patchScriptMemoryConstraint;
	}
	
	public IPatchScriptMemoryConstraint getMemoryConstraint () {
		return _patchScriptMemoryConstraint;
	}
	
	public void setSEResetConstraint (IPatchScriptSEResetConstraint patchScriptSEResetConstraint) {
		_patchScriptSEResetConstraint = patchScriptSEResetConstraint;
	}
	
	public IPatchScriptSEResetConstraint getSEResetConstraint () {
		return _patchScriptSEResetConstraint;
	}
}
