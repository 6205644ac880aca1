/*
 * Holds two flags saying whether the SE must be reset before a script runs and after it runs.
 */
package com.welrotec.handsetdev.se.multiscript;

public class PatchScriptSEResetConstraint implements IPatchScriptSEResetConstraint  {

	/**
	 * Both flags default to false, so no reset is requested unless a setter turns it on.
	 */
	private boolean _SEResetBeforeExecution = false;
	private boolean _SEResetAfterExecution = false;
	
	public PatchScriptSEResetConstraint () {
		
	}
	
	public void setSEResetBeforeExecution (boolean resetNeeded) {
		_SEResetBeforeExecution = resetNeeded;
	}
	
	public void setSEResetAfterExecution (boolean resetNeeded) {
		_SEResetAfterExecution = resetNeeded;
	}
	
	public boolean getSEResetBeforeExecution () {
		return _SEResetBeforeExecution;
	}
	
	public boolean getSEResetAfterExecution () {
		return _SEResetAfterExecution;
	}

}
