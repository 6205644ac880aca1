package com.valravel.handsetdev.lib.gtocosupdatemanager;

import com.welrotec.handsetdev.se.multiscript.IMultiscriptLogger;

/**
 * Hands the multiscript loader's log to the COSUpdateManager log; both use Log priorities.
 */
class MultiscriptLoggerWrapper implements IMultiscriptLogger {
	private ICOSUpdateManagerLog _COSUpdateManagerLog = null;

	MultiscriptLoggerWrapper(ICOSUpdateManagerLog COSUpdateManagerLog) {
		_COSUpdateManagerLog = COSUpdateManagerLog;
	}

	@Override
	public void write(int priority, String msg) {
		if (_COSUpdateManagerLog != null) {
			_COSUpdateManagerLog.writeLogMessage(priority, msg);
		}
	}
}
