/*
 * Logging sink used during patch handling. The priority constants copy the android.util.Log
 * levels, so a priority passed to write means the same as it does there.
 */
package com.welrotec.handsetdev.se.multiscript;

public interface IMultiscriptLogger {

	static final int VERBOSE = android.util.Log.VERBOSE;
	static final int DEBUG = android.util.Log.DEBUG;
	static final int INFO = android.util.Log.INFO;
	static final int WARN = android.util.Log.WARN;
	static final int ERROR = android.util.Log.ERROR;
	
	
	public void write(int priority, String msg);
	
}
