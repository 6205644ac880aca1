/*
 * Two boolean flags for an SE reset before and after the script runs.
 */
package com.welrotec.handsetdev.se.multiscript;

public interface IPatchScriptSEResetConstraint {
	
	public void setSEResetBeforeExecution(boolean seResetBeforeExecution);
	
	public boolean getSEResetBeforeExecution();

	public void setSEResetAfterExecution(boolean seResetAfterExecution);
	
	public boolean getSEResetAfterExecution();
}
