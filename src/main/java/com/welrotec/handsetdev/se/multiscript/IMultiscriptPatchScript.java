package com.welrotec.handsetdev.se.multiscript;

/**
 * One script in a patch. initScript names it, metadata is attached separately, and the script type
 * and compression flag are set in the same call as the content bytes.
 */
public interface IMultiscriptPatchScript {
		
	public void initScript(String scriptName);
	
	public String getScriptName();
	
	public void setScriptMetadata(IMultiscriptPatchScriptMetadata metadata);
	
	public IMultiscriptPatchScriptMetadata getMetadata();
	
	public void setScriptContent(ScriptType scriptType, boolean isScriptCompressed, byte[] scriptContent);
	
	public ScriptType getScriptType();
	
	public boolean isScriptCompressed();
	
	public byte[] getScriptContent();

	
}
