/*
 * Base for ISEMedia implementations. It answers isInitialized and isConnected from two flags that
 * subclasses must set, and sends each level-specific log call through one helper to the optional
 * ILogPatcher.
 */
package com.welrotec.handsetdev.se.core.semedia;

import com.welrotec.handsetdev.se.core.ILogPatcher;

public abstract class AbstractSEMedia implements ISEMedia {
	
	private ILogPatcher _logPatcher = null;
	
	/* Useful flags to avoid sending illegal commands */
	protected boolean _isConnected = false;
	/**
	 * Nothing in this class sets either flag, so both stay false until a subclass changes them.
	 */
	protected boolean _isInitialized = false;
	
	
	protected AbstractSEMedia(ILogPatcher patcher) {
		_logPatcher = patcher;
	}
	/*==========================================
	 * ISEMedia implementation
	 *==========================================
	 */
	@Override
	public boolean isInitialized() {
		return _isInitialized;
	}

	@Override
	public boolean isConnected() {
		return _isConnected;
	}
	
	/*==========================================
	 * Internal Logging
	 *==========================================
	 */
	private void writeLog(int priority, String msg) {
		// When no patcher was supplied, every log call is silently dropped.
		if(_logPatcher != null) _logPatcher.write(priority, msg);
	}

	/**
	 * Final, unlike the other levels, so a subclass cannot suppress verbose output.
	 */
	protected final void writeVerbose(String msg) {
		writeLog(ILogPatcher.VERBOSE, msg);
	}
	
	/**
	 * Override this method to prevent debug logging.
	 * @param msg the message to log
	 */
	protected void writeDebug(String msg) {
		writeLog(ILogPatcher.DEBUG, msg);
	}

	protected void writeInfo(String msg) {
		writeLog(ILogPatcher.INFO, msg);
	}
	
	protected void writeWarning(String msg) {
		writeLog(ILogPatcher.WARN, msg);
	}
	
	protected void writeError(String msg) {
		writeLog(ILogPatcher.ERROR, msg);
	}

}
