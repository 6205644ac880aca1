/*
 * Needed NVM and RAM amounts. They use Integer rather than int, so either amount can be null.
 */
package com.welrotec.handsetdev.se.multiscript;

public interface IPatchScriptMemoryConstraint {
	
	public void setNeededNVMMemory(Integer memory);
	
	public Integer getNeededNVMMemory();
	
	public void setNeededRAMMemory(Integer memory);
	
	public Integer getNeededRAMMemory();
}
