/*
 * Holds the NVM and RAM amounts a script needs, each as a nullable Integer.
 */
package com.welrotec.handsetdev.se.multiscript;

public class PatchScriptMemoryConstraint implements IPatchScriptMemoryConstraint {

	/**
	 * Integer rather than int, so null can mean the amount was not given; unboxing an unset value
	 * into an int throws NullPointerException.
	 */
	private Integer _neededNVMMemory = null;
	private Integer _neededRAMMemory = null;
	
	public PatchScriptMemoryConstraint () {
		
	}
	
	public void setNeededNVMMemory (Integer neededNVMMemory) {
		_neededNVMMemory = neededNVMMemory;
	}
	
	public void setNeededRAMMemory (Integer neededRAMMemory) {
		_neededRAMMemory = neededRAMMemory;
	}
	
	public Integer getNeededNVMMemory () {
		return _neededNVMMemory;
	}
	
	public Integer getNeededRAMMemory () {
		return _neededRAMMemory;
	}

}
