/*
 * Mutable holder for one script of a multiscript patch: its name, its metadata, and its content
 * bytes with their type and compression flag.
 */
package com.welrotec.handsetdev.se.multiscript;

public class MultiscriptPatchScript implements IMultiscriptPatchScript {
	
	private String _scriptName = null;
	private ScriptType _scriptType = ScriptType.UNKNOWN;
	private boolean _isScriptCompressed = false;
	private byte[] _scriptContent = null;
	private IMultiscriptPatchScriptMetadata _metadata = null;
	
	public MultiscriptPatchScript () {
		
	}
	
	/**
	 * Resets every other field to its default, so an instance reused for a new script carries no
	 * type, content or metadata over from the previous one.
	 */
	public void initScript (String scriptName) {
		_scriptName = scriptName;
		_scriptType = ScriptType.UNKNOWN;
		_isScriptCompressed = false;
		_scriptContent = null;
		_metadata = null;
	}
	
	public String getScriptName () {
		return _scriptName;
	}
	
	public void setScriptMetadata (IMultiscriptPatchScriptMetadata metadata) {
		_metadata = metadata;
	}
	
	public IMultiscriptPatchScriptMetadata getMetadata () {
		return _metadata;
	}
	
	/**
	 * Type, compression flag and bytes are set together, so the flag always describes the array
	 * stored with it.
	 */
	public void setScriptContent (ScriptType scriptType, boolean isCompressed, byte[] scriptContent) {
		_scriptType = scriptType;
		_isScriptCompressed = isCompressed;
		_scriptContent = scriptContent;
	}
	
	public ScriptType getScriptType () {
		return _scriptType;
	}
	
	public boolean isScriptCompressed () {
		return _isScriptCompressed;
	}
	
	/**
	 * Returns the stored array itself, so changes made by the caller show in this script.
	 */
	public byte[] getScriptContent () {
		return _scriptContent;
	}
}
